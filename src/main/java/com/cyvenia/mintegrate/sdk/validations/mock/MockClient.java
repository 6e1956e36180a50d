/*
 * Implements Retrofit's Client so requests are answered in process instead of over the network.
 * execute reads the request URL's path and picks the first matching path fragment. It then builds
 * a JSON body that always holds responseCode "200" and a null errorMessage, plus that path's
 * fields, and returns it with HTTP status 200. The setters supply the values echoed back, so they
 * must be called before the matching request. Unset values give "MOCK-null" tokens, or leave pin
 * and transactionAmount out, because org.json's put drops a key whose value is null.
 */
package com.cyvenia.mintegrate.sdk.validations.mock;

import com.cyvenia.mintegrate.sdk.handlers.UpdateFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.UUID;

import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Offline stand-in for the gateway: answers every request locally with a successful reply for its
 * path, echoing the values the request classes hand it.
 */
public class MockClient implements Client {

    /**
     * Base64 PNG (a blank 1x1 image) used as the signature image when the customer signs on paper.
     */
    private static final String APPROVE_SIGN_ON_SIGNATURE =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGP4DwABAQEAsTj2FAAAAABJRU5ErkJggg==";

    private UpdateFile transactionData;
    private String activationCode;
    private String userID;
    private String pin;
    private String amount;

    public MockClient() {
    }

    public MockClient(UpdateFile transactionData) {
        this.transactionData = transactionData;
    }

    public static String getApproveSignOnSignature() {
        return APPROVE_SIGN_ON_SIGNATURE;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setPIN(String pin) {
        this.pin = pin;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    @Override
    public Response execute(Request request) throws IOException {
        URI uri = URI.create(request.getUrl());
        // A URL without a path, such as an opaque URI, yields an empty path that matches no
        // branch, so the reply carries only the two common fields.
        String path = uri.getPath() != null ? uri.getPath() : "";
        String base = uri.getScheme() + "://" + uri.getAuthority();
        try {
            JSONObject reply = new JSONObject();
            reply.put("responseCode", "200");
            reply.put("errorMessage", JSONObject.NULL);
            // Branches are tried in order, and the first fragment found anywhere in the path wins.
            // A DELETE to the authTokens path, as LogoutSubmitter sends, matches none and gets
            // only the common fields.
            if (path.contains("/mintegrate/validate")) {
                // Every service URL is set to the base the validate request used, so each of them
                // names the same host.
                reply.put("serverUrl", base);
                reply.put("authServicesUrl", base);
                reply.put("integratedServicesUrl", base);
                reply.put("tmsUrl", base);
                reply.put("rkiUrl", base);
                reply.put("forgotPinBankUrl", base);
                reply.put("cnpUrl", base);
            } else if (path.contains("/authentication/v1/authTokens") && "POST".equals(request.getMethod())) {
                reply.put("authToken", "MOCK-" + userID);
                reply.put("isActivationRequired", false);
            } else if (path.contains("/authentication/v1/activation")) {
                reply.put("authToken", "MOCK-" + activationCode);
            } else if (path.contains("/authentication/v1/pin")) {
                reply.put("pin", pin);
            } else if (path.contains("/authService/getTransactionToken")) {
                // A new random token is made on every call, so it differs from one request to the
                // next.
                reply.put("transactionToken", "MOCK-" + UUID.randomUUID().toString());
            } else if (path.contains("/payments/")) {
                reply.put("transactionId", UUID.randomUUID().toString());
                reply.put("transactionAmount", amount);
                // 8A 02 "00": approved by the host.
                reply.put("data", "8A023030");
            } else if (path.contains("/settings/v1/user")) {
                reply.put("settings", new JSONArray());
            } else if (path.contains("/receipt/getuserreceipt") || path.contains("/v1/receipts")) {
                reply.put("receipt", APPROVE_SIGN_ON_SIGNATURE);
            } else if (path.contains("/transactions/getTransactionHistory")) {
                reply.put("total", "0");
                reply.put("transactionList", new JSONArray());
            } else if (path.contains("/transactions/getTransactionDetail")) {
                reply.put("transactionDetailList", new JSONArray());
            } else if (path.contains("/devices/register")) {
                reply.put("status", "success");
                reply.put("error_code", "0000");
                reply.put("error_message", JSONObject.NULL);
            } else if (path.contains("/terminal_services/")) {
                reply.put("data", new JSONArray());
            }
            byte[] body = reply.toString().getBytes("UTF-8");
            return new Response(request.getUrl(), 200, "OK", new ArrayList<Header>(),
                    new TypedByteArray("application/json", body));
        } catch (JSONException e) {
            // JSONException is wrapped so that it leaves through the IOException that
            // Client.execute declares.
            throw new IOException(e);
        }
    }
}
