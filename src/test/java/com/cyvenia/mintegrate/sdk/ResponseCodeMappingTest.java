/*
 * Checks how Validation turns a gateway reply into an ErrorHolder, using a local com.sun
 * HttpServer that answers every path with the status and JSON body the current case has set.
 * validationError sets those two fields, points a new Validation at the server's port and waits up
 * to 10 seconds for onError. The cases expect responseCode 1028 to become 70000 and 1027 to become
 * 70002, both keeping the gateway code as the internal error. An unlisted code such as 100004 is
 * passed on as the external code together with its message, and HTTP 500 becomes 70004.
 */
package com.cyvenia.mintegrate.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.example.Host;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.validations.Validation;
import com.sun.net.httpserver.HttpServer;

/**
 * The validation every request starts with: the gateway's responseCode (or HTTP failure) becomes
 * the SDK's external error code.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseCodeMappingTest {

    private HttpServer server;
    /**
     * Volatile because the test thread writes these fields while the server's handler reads them
     * on the server's own threads.
     */
    private volatile int status;
    private volatile String body;

    @Before
    public void setUp() throws Exception {
        // Sets the SDK's credentials before any Validation is created in a case.
        Mintegrate.setApiKeyClientSecretKey("test-api-key", "test-secret", "AU");
        // a gateway that answers what each case asks for
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is the UTF-8 byte count, not the character count, so the declared
            // Content-Length matches what is written.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops the server with no delay, releasing the port after each test.
        server.stop(0);
    }

    private ErrorHolder validationError(int httpStatus, String responseCode, String message) throws Exception {
        status = httpStatus;
        // The message is inserted without escaping, so a case's message must not contain quotes or
        // backslashes.
        body = "{\"responseCode\":\"" + responseCode + "\",\"errorMessage\":\"" + message + "\"}";
        Validation validation = new Validation("com.example.host", "LOGIN");
        // The server was bound to port 0, so the system chose a free port, which is read back
        // here.
        validation.setEndpoint("http://127.0.0.1:" + server.getAddress().getPort());
        // A one-element array lets the anonymous listener hand its result back to the waiting test
        // thread.
        final ErrorHolder[] error = new ErrorHolder[1];
        validation.validate(new Validation.Listener() {
            public void onSuccess(ValidationResponse response) {
            }

            public void onError(ErrorHolder errorHolder) {
                error[0] = errorHolder;
            }
        });
        // Fails with "no error reported" if onError is not called within 10000 ms, for example
        // when onSuccess fires instead.
        assertTrue("no error reported", Host.await(() -> error[0] != null, 10000));
        return error[0];
    }

    @Test
    public void serverResponseCodeBecomesTheExternalErrorCode() throws Exception {
        ErrorHolder unsupported = validationError(200, "1028", "SDK version not supported");
        assertEquals(70000, unsupported.getExternalError());
        assertEquals(1028, unsupported.getInternalError());

        ErrorHolder other = validationError(200, "1027", "Invalid integrator API key");
        assertEquals(70002, other.getExternalError());
        assertEquals(1027, other.getInternalError());

        ErrorHolder passedOn = validationError(200, "100004", "Integrator suspended");
        assertEquals(100004, passedOn.getExternalError());
        assertEquals("Integrator suspended", passedOn.getInternalErrorMessage());
    }

    @Test
    public void httpFailureBecomes70004() throws Exception {
        assertEquals(70004, validationError(500, "500", "Server error").getExternalError());
    }
}
