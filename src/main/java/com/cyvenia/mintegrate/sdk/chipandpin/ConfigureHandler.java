/*
 * Handles a configuration request by saving the request's signature-verification PIN and on/off
 * flag to shared preferences, then reporting completion. The constructor casts the request,
 * null-checks request, callback and activity through execute, and only then stores the callback,
 * session and activity as context. A later deliver call does the saving and calls the callback
 * with no response object. The remaining RequestTask methods do nothing here.
 */
package com.cyvenia.mintegrate.sdk.chipandpin;

import android.app.Activity;
import android.content.Context;

import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.dispatch.RequestTask;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.ConfigureRequest;
import com.cyvenia.mintegrate.core.requests.RequestBase;
import com.cyvenia.mintegrate.core.utils.SharedPreferencesUtil;

public class ConfigureHandler implements  RequestTask {

    private enum ConfigureState {
        Initial,
        Completed,
        Cancelled;

        // returns a copy of all states
        public static ConfigureState[] allStates() {
            return ConfigureState.values().clone();
        }

        // convert string to enum
        public static ConfigureState fromName(String name) {
            // Throws IllegalArgumentException for a name that matches no constant and
            // NullPointerException for null, as Enum.valueOf does; the match is case-sensitive.
            return Enum.valueOf(ConfigureState.class, name);
        }
    }

    private static final String TAG = "ConfigureHandler";

    private Session session;
    private ConfigureState state = ConfigureState.Initial;

    private ConfigureRequest request;
    private RequestBase.Callback callback;
    private Context context;


    public ConfigureHandler( RequestBase request, RequestBase.Callback callback, Session session, Activity activity)
            throws MintegrateException {

        // A request of another class fails here with ClassCastException; a null request passes the
        // cast and is rejected by execute on the next line.
        this.request = (ConfigureRequest) request;
        // Only request, callback and activity are checked, so session may be null; if this throws,
        // callback, session and context are never assigned.
        execute(request, callback, activity);
        this.state = ConfigureState.Initial;

        this.callback = callback;
        this.session = session;

        this.context = activity;
    }


    @Override
    public void deliver(Object param) {

        // state is only ever assigned Initial, so every call takes the first branch and reports
        // completion again.
        switch ( state ) {

            case Initial:

                // The PIN is saved only when it is non-null and non-empty; otherwise no PIN is
                // written to preferences.
                if( request.getSignatureVerficationPIN() != null && ! request.getSignatureVerficationPIN().isEmpty())
                    SharedPreferencesUtil.savePin( request.getSignatureVerficationPIN(), context);

                // A null flag means the request did not set it, so the stored signature status is
                // left untouched.
                if(request.isEnableSignatureVerification() != null) {
                    SharedPreferencesUtil.saveSignatureStatus( request.isEnableSignatureVerification(), context);
                }
                // Completion carries a null response, so the caller learns only that configuration
                // finished.
                callback.onCompletion(session, null);
                break;

            default:
                break;
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void retry() {
    }


    @Override
    public void execute(Object... args) throws MintegrateException {
        // check all objects for null
        for (Object object : args) {
            if (object == null) {
                throw new MintegrateException("Object passed to Mintegrate SDK is null");
            }
        }
    }

    @Override
    public void finish() {

    }

    @Override
    public void abort() {
    }

    // --------------- end of base services ----------------------

}
