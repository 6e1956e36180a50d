/*
 * Saves the signature-verification settings carried by a configure request and then reports
 * completion. The constructor rejects a null request or callback. A later publish call, in the
 * Initial state, encrypts a non-empty PIN with CryptoHelper and stores it, and stores the
 * verification flag when one is given. Both values go to shared preferences under the SessionStore
 * application context, and then the callback's onCompletion receives the session. The other
 * lifecycle methods do nothing here.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import com.cyvenia.mintegrate.core.DefaultCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.handlers.RequestHandle;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.ConfigureRequest;
import com.cyvenia.mintegrate.sdk.utils.CryptoHelper;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.core.utils.SharedPreferencesUtil;

/**
 * @brief Configure Handler
 * 
 * @par Description: 
 *      A simple handler which is used to save the signature verification status and 
 *      signature verification pin.
 * 
 */

@SuppressWarnings("WeakerAccess")
public class ConfigureHandler implements RequestHandle {
    /**
     * Lifecycle states that publish switches on; only Initial does any work.
     */
    private enum ConfigureState {
        Initial,
        Completed,
        Cancelled,
        ;

        /**
         * Returns a copy of the constants, so a caller cannot change the enum's own array.
         */
        public static ConfigureState[] all() {
            return values().clone();
        }

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for a null one.
         */
        public static ConfigureState parse(final String name) {
            return Enum.valueOf(ConfigureState.class, name);
        }
    }

    private static final String TAG = "ConfigureHandler";

    private ConfigureRequest request;

    private ConfigureState state = ConfigureState.Initial;

    private DefaultCallback callback;

    private Session session;

    /**
     * execute runs before any field is set, so a null request or callback throws
     * MintegrateException and no handler is built.
     */
    public ConfigureHandler(ConfigureRequest request, DefaultCallback callback, Session session) throws MintegrateException {
        this.request = request;
        execute(request, callback);
        state = ConfigureState.Initial;
        this.callback = callback;
        this.session = session;
    }

    @Override
    public void publish(final Object err) {
        switch (state) {
            case Initial:

                // A null or empty PIN leaves whatever PIN is already stored in place.
                if (request.getSignatureVerificationPIN() != null && !request.getSignatureVerificationPIN().isEmpty()) {
                    String encreyptedPin = CryptoHelper.getInstance().encrypt(request.getSignatureVerificationPIN());
                    SharedPreferencesUtil.savePin(encreyptedPin, SessionStore.getAppContext());
                }

                // The flag is a nullable object; null means the stored status stays unchanged.
                if (request.isEnableSignatureVerification() != null) {
                    SharedPreferencesUtil.saveSignatureStatus(request.isEnableSignatureVerification(), SessionStore.getAppContext());
                }
                // Completion is reported only after both optional saves have run.
                callback.onCompletion(session);
                break;
            case Cancelled:
                break;
            case Completed:
                break;
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void cancel() {

    }

    @Override
    public void execute(Object... obj) throws MintegrateException {
        for(Object o: obj){
            if (o == null)
                throw new MintegrateException("Object passed to Mintegrate SDK is null");
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
