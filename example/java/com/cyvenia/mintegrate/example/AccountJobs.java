package com.cyvenia.mintegrate.example;

import com.cyvenia.mintegrate.core.DefaultCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.models.UserSetting;
import com.cyvenia.mintegrate.core.requests.ForgotPINRequest;
import com.cyvenia.mintegrate.core.requests.SubmitLoginRequest;
import com.cyvenia.mintegrate.core.requests.SubmitLogoutRequest;
import com.cyvenia.mintegrate.core.responses.LoginResponse;
import com.cyvenia.mintegrate.core.utils.SharedPreferencesUtil;
import com.cyvenia.mintegrate.sdk.Mintegrate;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/** Example jobs of the user's account: initialise, keys and region, login, logout, forgot PIN, version. */
public final class AccountJobs {

    private AccountJobs() {
    }

    /**
     * Returns true when the job is one of this class's, so runJob stops there; false lets the next
     * job class try the name.
     */
    static boolean run(ExampleActivity host, String job, Properties inputs) throws Exception {
        if ("initialise".equals(job)) {
            // runJob has called Mintegrate.initialise(activity) already.
            String pin = SharedPreferencesUtil.getPin(host);
            // A null and an empty PIN both count as none stored.
            host.say("initialise: done, " + (pin == null || pin.isEmpty() ? "no PIN stored" : "a PIN is stored (encrypted)"));
            return true;
        }
        if ("keys".equals(job)) {
            // runJob has called setApiKeyClientSecretKey with these inputs; a refused one throws there.
            host.say("keys: API key, secret and region " + inputs.getProperty("region", "AU") + " stored");
            return true;
        }
        if ("login".equals(job)) {
            login(host, inputs.getProperty("muid"), inputs.getProperty("pin"), inputs);
            return true;
        }
        if ("logout".equals(job)) {
            // Logout first logs in with the default user to get a token; if that login fails
            // nothing is sent, and the job still counts as handled.
            LoginResponse user = login(host, inputs);
            if (user != null) {
                logout(host, user.getAuthToken());
                // Logout has no callback: the gateway stand-in's log shows what became of it.
                Host.await(() -> Host.gateway().requests().toString().contains("DELETE /authentication/v1/authTokens"), 10000);
                // The wait above returns false after 10 s without throwing; then no DELETE line is
                // found and nothing is printed.
                for (String call : Host.gateway().requests()) {
                    if (call.startsWith("DELETE /authentication/v1/authTokens")) {
                        host.say("gateway: " + call);
                    }
                }
            }
            return true;
        }
        if ("forgotPin".equals(job)) {
            forgotPin(host, inputs.getProperty("muid"));
            return true;
        }
        if ("version".equals(job)) {
            host.say("version: " + Mintegrate.getMintegrateVersionNumber());
            return true;
        }
        return false;
    }

    /** Logs in the user of the inputs muid and pin (default user1@test.local / 1357), as login below. */
    public static LoginResponse login(ExampleActivity host, Properties inputs) throws Exception {
        return login(host, inputs.getProperty("muid", "user1@test.local"), inputs.getProperty("pin", "1357"), inputs);
    }

    /**
     * Logs the user in, answering the SDK's prompts as a user would: terms accepted, the activation
     * code and the new PIN from the inputs. Closes the session at the end. Returns the response, or
     * null after onError.
     */
    public static LoginResponse login(final ExampleActivity host, String muid, String pin, final Properties inputs) throws Exception {
        // Holds the LoginResponse or the Error, whichever callback comes first; null means no
        // answer yet.
        final AtomicReference<Object> result = new AtomicReference<Object>();
        SubmitLoginRequest request = new SubmitLoginRequest();
        request.setUserID(muid);
        request.setUserPin(pin);
        Mintegrate.submitLogin(request, new SubmitLoginRequest.LoginCallback() {
            @Override
            public void onWaitForTerms(Session session) {
                host.say("onWaitForTerms: accepted");
                session.next();
            }

            @Override
            public void onWaitForUserActivation(Session session) {
                host.say("onWaitForUserActivation: code given");
                // Without an activationCode input the SDK is given an empty string, not null.
                session.nextWithParameter(inputs.getProperty("activationCode", ""));
            }

            @Override
            public void onWaitForChangePIN(Session session) {
                host.say("onWaitForChangePIN: new PIN given");
                session.nextWithParameter(inputs.getProperty("newPin", ""));
            }

            @Override
            public void onCompletion(Session session, LoginResponse response) {
                host.say("onCompletion: user " + response.getUserID() + ", token " + response.getAuthToken()
                        + ", settings " + settingNames(response.getUserSettings()));
                // The session is closed before the result is published, so a caller that returns
                // once it sees the result never leaves it open.
                session.close();
                result.set(response);
            }

            @Override
            public void onError(Session session, MintegrateError.Error error) {
                result.set(Host.error(host, session, error));
            }
        });
        Host.await(() -> result.get() != null, 30000);
        // An Error and a 30 s wait with no answer both give null, so callers cannot tell them
        // apart.
        return result.get() instanceof LoginResponse ? (LoginResponse) result.get() : null;
    }

    private static String settingNames(List<UserSetting> settings) {
        StringBuilder names = new StringBuilder();
        if (settings != null) {
            for (UserSetting setting : settings) {
                // Puts a comma before every name but the first, e.g. "[a,b]"; a null list prints
                // "[]".
                names.append(names.length() == 0 ? "" : ",").append(setting.getProperty());
            }
        }
        return "[" + names + "]";
    }

    /** Logs the token out; logout has no callback, so the app only knows it was sent. */
    public static void logout(ExampleActivity host, String authToken) throws Exception {
        SubmitLogoutRequest request = new SubmitLogoutRequest();
        request.setAuthToken(authToken);
        Mintegrate.submitLogout(request);
        host.say("logout: sent");
    }

    /** Asks for a PIN reset of the MUID. Returns null on onCompletion, else the error. */
    public static MintegrateError.Error forgotPin(final ExampleActivity host, String muid) throws Exception {
        // Holds TRUE after onCompletion or the Error after onError.
        final AtomicReference<Object> result = new AtomicReference<Object>();
        ForgotPINRequest request = new ForgotPINRequest();
        request.setMuid(muid);
        Mintegrate.forgotPin(request, new DefaultCallback() {
            @Override
            public void onCompletion(Session session) {
                host.say("onCompletion: PIN reset requested for " + muid);
                session.close();
                result.set(Boolean.TRUE);
            }

            @Override
            public void onError(Session session, MintegrateError.Error error) {
                result.set(Host.error(host, session, error));
            }
        });
        Host.await(() -> result.get() != null, 30000);
        // A wait that ends with no answer also returns null, the same as onCompletion.
        return result.get() instanceof MintegrateError.Error ? (MintegrateError.Error) result.get() : null;
    }
}
