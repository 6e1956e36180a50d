// Stand-in for the payment gateway's HTTP API, which can't be had here: a small working gateway on
// 127.0.0.1 (JDK com.sun.net.httpserver) serving the endpoints the SDK's jobs call, with its data
// in stubs/gateway/ (users.json, cards.json, tms/).
package stubs.gateway;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The gateway stand-in. {@code GatewayServer.start(port)} serves on http://127.0.0.1:port (port 0 picks
 * a free one, see {@link #port()}); every service URL the validation call hands out points back to it.
 * {@code main} starts it on its own: {@code java stubs.gateway.GatewayServer [port] [dataDir]}, port
 * 18155 by default. The data folder is the given one, else the system property gateway.data, else
 * stubs/gateway found from the working directory upwards.
 */
public final class GatewayServer {

    public static final int DEFAULT_PORT = 18155;

    interface Endpoint {
        void handle(GatewayState state, GatewayCall call) throws IOException;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final GatewayState state;
    private final Map<String, Endpoint> routes = new LinkedHashMap<String, Endpoint>();
    private final List<String> log = new ArrayList<String>();

    private GatewayServer(int port, File dataDir) throws IOException {
        state = new GatewayState(dataDir);
        route("GET", "/mintegrate/validate/v4", AuthApi::validate);
        route("POST", "/authentication/v1/authTokens", AuthApi::login);
        route("DELETE", "/authentication/v1/authTokens", AuthApi::logout);
        route("POST", "/authentication/v1/activation", AuthApi::activate);
        route("PUT", "/authentication/v1/pin", AuthApi::changePin);
        route("DELETE", "/authentication/v1/pin", AuthApi::forgotPin);
        route("GET", "/settings/v1/user", AuthApi::settings);
        route("POST", "/authService/getTransactionToken", AuthApi::transactionToken);
        route("POST", "/payments/submitPurchase/v3", PaymentApi::purchase);
        route("POST", "/payments/submitRefund/v3", PaymentApi::refund);
        route("POST", "/payments/submitVoid", PaymentApi::voidPurchase);
        route("POST", "/payments/submitCancel", PaymentApi::cancel);
        route("POST", "/payments/signatureConfirmation", PaymentApi::confirmSignature);
        route("POST", "/payments/updateTransactionStatus", PaymentApi::updateStatus);
        route("GET", "/transactions/getTransactionHistory/v3", ReportApi::history);
        route("GET", "/transactions/getTransactionDetail/v3", ReportApi::detail);
        route("GET", "/notifications/v1/receipts", ReportApi::sendReceipt);
        route("GET", "/receipt/getuserreceipt", ReportApi::receipt);
        route("POST", "/v1/receipts", ReportApi::receipt);
        route("PUT", "/devices/register", ReaderApi::register);
        route("POST", "/terminal_services/v1/upgrade", ReaderApi::upgrade);
        route("POST", "/terminal_services/v2/upgrade", ReaderApi::upgrade);
        route("GET", "/terminal_services/v1/file", ReaderApi::file);
        route("POST", "/injection/injectKeys/v2", ReaderApi::injectKeys);
        route("POST", "/api/v1/virtualterminal", VirtualTerminalApi::page);
        route("POST", VirtualTerminalApi.SUBMIT_PATH, VirtualTerminalApi::submit);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "gateway-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
    }

    /** Starts the stand-in on 127.0.0.1:port with the data folder found as described above. */
    public static GatewayServer start(int port) throws IOException {
        return start(port, defaultDataDir());
    }

    public static GatewayServer start(int port, File dataDir) throws IOException {
        GatewayServer gateway = new GatewayServer(port, dataDir);
        gateway.server.start();
        return gateway;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port, the value of every service URL the validation call returns. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The calls served so far, one "METHOD /path -> HTTP status [responseCode]" line each. */
    public List<String> requests() {
        synchronized (state) {
            return new ArrayList<String>(log);
        }
    }

    /** Recorded status of a transaction (APPROVED, DECLINED, CANCELLED, PENDING_SIGNATURE), or null. */
    public String transactionStatus(String transactionId) {
        synchronized (state) {
            Transaction t = state.transactions.get(transactionId);
            return t == null ? null : t.status;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = args.length > 1 ? new File(args[1]) : defaultDataDir();
        GatewayServer gateway = start(port, dir);
        System.out.println("Gateway stand-in on " + gateway.baseUrl() + " (data " + dir.getAbsolutePath() + ")");
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            gateway.stop();
        }
    }

    static File defaultDataDir() {
        String configured = System.getProperty("gateway.data");
        if (configured != null && !configured.isEmpty()) {
            return new File(configured);
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            File candidate = new File(dir, "stubs" + File.separator + "gateway");
            if (new File(candidate, "users.json").isFile()) {
                return candidate;
            }
            dir = dir.getParentFile();
        }
        return new File("stubs" + File.separator + "gateway");
    }

    private void route(String method, String path, Endpoint endpoint) {
        routes.put(method + " " + path, endpoint);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            GatewayCall call = new GatewayCall(exchange);
            Endpoint endpoint = routes.get(call.method + " " + call.path);
            synchronized (state) {
                if (endpoint == null) {
                    boolean known = false;
                    for (String key : routes.keySet()) {
                        known |= key.endsWith(" " + call.path);
                    }
                    call.send(known ? 405 : 404, "application/json; charset=utf-8", GatewayCall.GSON.toJson(
                            GatewayCall.reply(known ? "405" : "404", "No such service: " + call.method + " " + call.path))
                            .getBytes("UTF-8"));
                } else {
                    endpoint.handle(state, call);
                }
                log.add(call.method + " " + call.path + " -> " + call.status() + lastCode(call));
            }
        } catch (RuntimeException e) {
            JsonObject reply = GatewayCall.reply("500", "Gateway stand-in failure: " + e);
            byte[] bytes = GatewayCall.GSON.toJson(reply).getBytes("UTF-8");
            try {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(500, bytes.length);
                exchange.getResponseBody().write(bytes);
            } catch (IOException ignored) {
                // headers already sent
            }
            synchronized (state) {
                log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> 500 " + e);
            }
        } finally {
            exchange.close();
        }
    }

    private static String lastCode(GatewayCall call) {
        return call.lastCode == null ? "" : " [" + call.lastCode + "]";
    }
}
