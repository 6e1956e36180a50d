package com.cyvenia.mintegrate.example;

import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.requests.SubmitLoginRequest;
import com.cyvenia.mintegrate.core.responses.LoginResponse;
import com.cyvenia.mintegrate.sdk.Mintegrate;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/** Example jobs of the user's account: login, logout, forgot PIN, version. */
final class AccountJobs {

    private AccountJobs() {
    }

    static boolean run(ExampleActivity host, String job, Properties inputs) throws Exception {
        if ("login".equals(job)) {
            login(host, inputs.getProperty("muid"), inputs.getProperty("pin"), inputs);
            return true;
        }
        return false;
    }

    /**
     * Logs the user in, answering the SDK's prompts as a user would: terms accepted, the activation
     * code and the new PIN from the inputs. Returns the response, or null after onError.
     */
    static LoginResponse login(final ExampleActivity host, String muid, String pin, final Properties inputs) throws Exception {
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
                session.nextWithParameter(inputs.getProperty("activationCode", ""));
            }

            @Override
            public void onWaitForChangePIN(Session session) {
                host.say("onWaitForChangePIN: new PIN given");
                session.nextWithParameter(inputs.getProperty("newPin", ""));
            }

            @Override
            public void onCompletion(Session session, LoginResponse response) {
                host.say("onCompletion: user " + response.getUserID() + ", token " + response.getAuthToken());
                result.set(response);
            }

            @Override
            public void onError(Session session, MintegrateError.Error error) {
                host.say("onError: " + error.getCode() + " " + error.getMessage());
                result.set(error);
            }
        });
        Host.await(() -> result.get() != null, 30000);
        return result.get() instanceof LoginResponse ? (LoginResponse) result.get() : null;
    }
}
