/*
 * Builds a JSON body that names the reader model and serial from SessionStore and carries the four
 * files given to setKeyData. It posts that body through a Retrofit service and turns the reply or
 * the failure into exactly one listener call. setKeyData must run before start, because org.json
 * drops null values and the file keys would be left out. A failure whose text names an
 * EOFException restarts the whole call, and retryCount is shared across those attempts.
 */
package com.cyvenia.mintegrate.sdk.validations;

import com.cyvenia.mintegrate.core.responses.KeyInjectionResponse;
import com.cyvenia.mintegrate.sdk.deserializers.KeyInjectionResponseDeserializer;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.utils.ErrorFactory;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodes;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedString;

/**
 * Remote key injection: posts the four Base64 files read from the reader to the RKI server and
 * hands the key files of the reply to a KeyInjectionListener.
 */
public class KeyInjector extends BaseRequest {

    private MintegrateApi.KeyInjectionService keyInjectionService;
    private String prodSignCert;
    private String suggestedIksn;
    private String tempKeyloadCert;
    private String terminalCert;
    /**
     * Counts the posts made in the current run; it is raised before each post and reset to 0 on
     * any success callback or final failure.
     */
    private int retryCount = 0;

    public KeyInjector() {
        super(SessionStore.getRkiUrl(), "/injection/injectKeys/v2");
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(KeyInjectionResponse.class, new KeyInjectionResponseDeserializer())
                .create();
        // Replaces the base converter so that replies are decoded through
        // KeyInjectionResponseDeserializer.
        this.converter = new GsonConverter(gson);
    }

    /**
     * The reader's files in the order KeyInjectionHandler receives them: prod-sign.crt,
     * suggested-iksn.txt, temp-keyload.crt, terminal.crt.
     */
    public void setKeyData(String prodSignCert, String suggestedIksn, String tempKeyloadCert, String terminalCert) {
        this.prodSignCert = prodSignCert;
        this.suggestedIksn = suggestedIksn;
        this.tempKeyloadCert = tempKeyloadCert;
        this.terminalCert = terminalCert;
    }

    public void start(final KeyInjectionListener listener) {
        if (SessionStore.getMockMode()) {
            // Mock mode is only switched on here; start never turns it off.
            mockMode = true;
        }

        // The adapter and the service are rebuilt on every start, retries included.
        initRestAdapter();
        keyInjectionService = getRestAdapter().create(MintegrateApi.KeyInjectionService.class);

        JSONObject body = new JSONObject();
        try {
            body.put("device", "MIURA");
            body.put("model", SessionStore.getDeviceType());
            body.put("serialNumber", SessionStore.getReaderSerialNumber());
            JSONObject files = new JSONObject();
            files.put("prod_sign_crt", prodSignCert);
            files.put("suggested_iksn_txt", suggestedIksn);
            files.put("temp_keyload_crt", tempKeyloadCert);
            files.put("terminal_crt", terminalCert);
            body.put("keyInjectionFiles", files);
        } catch (JSONException e) {
            e.printStackTrace();
            // A body that cannot be built ends the run before any attempt is counted.
            listener.onError(ErrorFactory.createError(e.getMessage(), 0, 45006));
            return;
        }

        retryCount++;

        keyInjectionService.injectKeys(new TypedString(body.toString()), new Callback<KeyInjectionResponse>() {
            @Override
            public void success(KeyInjectionResponse keyInjectionResponse, Response response) {
                retryCount = 0;
                if (keyInjectionResponse == null) {
                    // An empty reply body reports the HTTP status as the internal code.
                    listener.onError(ErrorFactory.createError("", response.getStatus(), 45006));
                    return;
                }
                // A missing or non-numeric responseCode parses as 0, so it goes to onError.
                int statusCode = ResponseCodes.parseCode(keyInjectionResponse.getResponseCode());
                if (statusCode == 200) {
                    listener.onSuccess(keyInjectionResponse);
                } else {
                    listener.onError(ErrorFactory.createError(keyInjectionResponse.getErrorMessage(), statusCode, 45006));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Trace: the first post sets retryCount to 1, and EOF failures at 1 and 2 restart
                // the call, raising it to 2 and then 3. An EOF failure at 3 reports the error, so
                // at most three posts are made.
                if (error.toString().contains("java.io.EOFException") && retryCount <= 2) {
                    start(listener);
                } else {
                    retryCount = 0;
                    // Uses the cause's message when there is one, or a fixed text otherwise.
                    String errorMessage = error.getCause() != null ? error.getCause().getMessage() : "KeyInjection Network Failed";
                    listener.onError(ErrorFactory.createError(errorMessage, 0, ErrorFactory.getErrorCode(error)));
                }
            }
        });
    }

    public interface KeyInjectionListener {
        void onSuccess(KeyInjectionResponse response);

        void onError(ErrorHolder errorHolder);
    }
}
