/*
 * Runs a virtual-terminal payment or refund as a chain of asynchronous steps driven by publish and
 * the PaymentState field. The first publish(null) moves from INITIAL to PROCESS_MAC and starts an
 * access-control check. A successful check stores the URL later used as the page's base and
 * advances to GET_TOKEN. A 200 token response then loads a VirtualTerminalFragment into the host
 * activity's container. The fragment's events come back through fragmentListener, which forwards
 * progress and errors to the VTPaymentCallback. On completion it sets COMPLETED and re-publishes
 * the response, which publish passes on to onCompletion. Failures along the way are posted through
 * MintegrateError.postErrorMessage.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.cyvenia.mintegrate.core.handlers.RequestHandle;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError.DebugDetails.OriginStates;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.SubmitVTPaymentRequest;
import com.cyvenia.mintegrate.core.responses.SubmitPaymentResponse;
import com.cyvenia.mintegrate.core.responses.TransactionTokenResponse;
import com.cyvenia.mintegrate.core.responses.ValidationResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.dto.GatewayConfigRegistry;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;
import com.cyvenia.mintegrate.sdk.validations.TransactionTokenRequest;
import com.cyvenia.mintegrate.sdk.validations.Validation;
import com.cyvenia.mintegrate.sdk.vtpage.VirtualTerminalFragment;

/**
 * One instance handles one request; the state field decides which step publish runs next.
 */
@SuppressWarnings("ALL")
public class VirtualPaymentHandler implements RequestHandle {


    private Session session;

    private Activity activity;

    private SubmitVTPaymentRequest request;

    /**
     * Ordinals run INITIAL=0, PROCESS_MAC=1, GET_TOKEN=2 and so on; GET_TOKEN's ordinal is passed
     * as the error state value for token failures.
     */
    private PaymentState state = PaymentState.INITIAL;

    private VirtualTerminalFragment paymentFragment;

    /**
     * Empty until the access-control response arrives; it is then set as the fragment's base URL.
     */
    private String cnpUrl = "";

    private SubmitVTPaymentRequest.VTPaymentCallback paymentCallback;

    /**
     * execute receives activity, request and callback, so if any is null a MintegrateException is
     * thrown before a field is assigned. The container ID must be positive because the payment
     * fragment is added into that container.
     */
    public VirtualPaymentHandler(SubmitVTPaymentRequest request, final SubmitVTPaymentRequest.VTPaymentCallback callback, Session session, Activity activity) throws MintegrateException {
        execute(activity, request, callback);
        this.paymentCallback = callback;
        this.request = request;
        this.session = session;
        this.activity = activity;
        if (request.getContainerResID() <= 0)
            throw new IllegalArgumentException("Please set the container ID for Virtual Payment page");
    }


    /**
     * Checks that no passed object is null and that the region configuration exists.
     */

    @Override
    public void execute(Object... data) throws MintegrateException {
        // Any single null among the arguments fails the whole call; an empty argument list passes
        // this loop.
        for (Object item : data) {
            if (item == null) {
                throw new MintegrateException("Object passed to Mintegrate SDK is null");
            }
        }

        //check if config object is present. If no then internally initialised failed.
        GatewayConfigRegistry config = GatewayConfigRegistry.getInstance();
        // A missing region configuration raises IllegalArgumentException rather than
        // MintegrateException.
        if (config.getConfig(SessionStore.getRegionCode()) == null)
            throw new IllegalArgumentException("failed to initialise region configuration");
    }

    @Override
    public void publish(Object extraData) {

        // Only INITIAL, PROCESS_MAC, GET_TOKEN and COMPLETED have a case, so publish in any other
        // state does nothing.
        switch (state) {
            case INITIAL:
                setState(PaymentState.PROCESS_MAC);
                // The recursive call runs the PROCESS_MAC case at once, so one publish(null) from
                // INITIAL starts the access-control check.
                publish(null);
                break;
            case PROCESS_MAC:
                checkAccessControl();
                break;
            case GET_TOKEN:
                requestTransactionToken();
                break;
            case COMPLETED:
                // In COMPLETED, only a SubmitPaymentResponse is forwarded; publish(null) in this
                // state has no effect.
                if (extraData instanceof SubmitPaymentResponse)
                    if (paymentCallback != null)
                        paymentCallback.onCompletion(session, (SubmitPaymentResponse) extraData);
                break;
        }
    }

    private void requestTransactionToken() {

        TransactionTokenRequest ttr = new TransactionTokenRequest();
        ttr.setAuthToken(request.getAuthToken());
        ttr.requestTransactionToken(new TransactionTokenRequest.TransactionTokenListener() {
            @Override
            public void onSuccess(TransactionTokenResponse response) {

                // A null response or response code posts an error with state value 2 (GET_TOKEN's
                // ordinal) and leaves the state unchanged.
                if (response == null || response.getResponseCode() == null) {
                    MintegrateError.postErrorMessage(paymentCallback, session, 0, "failed on getting transaction token", 0,
                            PaymentState.GET_TOKEN.ordinal(), OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
                } else {
                    // Only a "200" code, compared ignoring case, moves to LOADING_PAGE and loads
                    // the page; any other non-null code leads to no further action here.
                    if (response.getResponseCode().compareToIgnoreCase("200") == 0) {
                        setState(PaymentState.LOADING_PAGE);
                        loadPaymentPage(response.getTransactionToken());
                    }
                }
            }

            @Override
            public void onError(ErrorHolder holder) {
                // The state is set to COMPLETED before the error is posted, so a later
                // publish(null) does nothing.
                setState(PaymentState.COMPLETED);
                MintegrateError.postErrorMessage(paymentCallback,
                        session,
                        holder.getInternalError(),
                        holder.getInternalErrorMessage(),
                        holder.getExternalError(),
                        PaymentState.GET_TOKEN.ordinal(), OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
            }
        });
    }

    @Override
    public void start() {
        // start only sets COMPLETED; the flow itself begins with publish(null) from INITIAL.
        setState(PaymentState.COMPLETED);
    }

    @Override
    public void cancel() {
        // Detaching the listener stops later fragment events from reaching this handler or its
        // callback. Clearing the reference does not remove the fragment from the activity here.
        setState(PaymentState.COMPLETED);
        if (paymentFragment != null) {
            paymentFragment.setListener(null);
            paymentFragment = null;
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
    private void setState(PaymentState state) {
        this.state = state;
    }

    private void checkAccessControl() {
        // A refund request is checked as "SUBMIT_REFUND" and anything else as "SUBMIT_PAYMENT",
        // together with the app's package name.
        String type = "";
        if (request.isRefund())
            type = "SUBMIT_REFUND";
        else
            type = "SUBMIT_PAYMENT";

        String packageName = SessionStore.getAppContext().getPackageName();
        Validation valid = new Validation(packageName, type);
        valid.validate(new Validation.Listener() {
            @Override
            public void onSuccess(ValidationResponse response) {
                // The response code is parsed with Integer.valueOf, so a non-numeric code throws
                // NumberFormatException. A success that arrives once the state has left
                // PROCESS_MAC, for example after cancel, is ignored.
                if (Integer.valueOf(response.getResponseCode()) == 200)
                    if (state == PaymentState.PROCESS_MAC) {
                        cnpUrl = response.getCnpUrl();
                        setState(PaymentState.GET_TOKEN);
                        publish(null);
                    }
            }

            @Override
            public void onError(ErrorHolder holder) {
                // Access-control errors are posted with state value 0 and the access-control
                // server as origin; the state is left as it was.
                MintegrateError.postErrorMessage(paymentCallback,
                        session,
                        holder.getInternalError(),
                        holder.getInternalErrorMessage(),
                        holder.getExternalError(),
                        0, OriginStates.MARK_ORIGIN_AS_ACCESS_CONTROL_SERVER);
            }
        });
    }

    private void loadPaymentPage(String transactionToken) {
        paymentFragment = new VirtualTerminalFragment();
        // The listener is attached before the fragment is added, so page events reach
        // fragmentListener from the start.
        paymentFragment.setListener(fragmentListener);
        paymentFragment.setBaseUrl(this.cnpUrl);
        Bundle arguments = new Bundle();
        // The fragment receives the request under the key "SubmitVTPaymentRequest", the class's
        // simple name, and the token under "token".
        arguments.putParcelable(SubmitVTPaymentRequest.class.getSimpleName(), request);
        arguments.putString("token", transactionToken);
        paymentFragment.setArguments(arguments);

        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        // The fragment is added rather than replaced into the request's container; commit
        // schedules the transaction instead of running it immediately.
        transaction.add(request.getContainerResID(), paymentFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    private enum PaymentState {
        INITIAL, PROCESS_MAC, GET_TOKEN, LOADING_PAGE, PAGE_LOADED, SEND_RECEIPT, COMPLETED;

        /**
         * Returns a fresh copy of the constants, so callers cannot alter the array that values()
         * is built from.
         */
        public static PaymentState[] copyValues() {
            return values().clone();
        }

        public static PaymentState fromString(String name) {
            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for null.
            return valueOf(PaymentState.class, name);
        }
    }

    /**
     * Progress, load and error events are forwarded only when a callback exists. onCompleted sets
     * COMPLETED and re-publishes, so completion reaches the callback through publish.
     */
    final VirtualTerminalFragment.VtListener fragmentListener = new VirtualTerminalFragment.VtListener() {
        @Override
        public void onPageLoaded() {
            if (paymentCallback != null)
                paymentCallback.onPageLoaded();
        }

        @Override
        public void onError(MintegrateError.Error holder) {
            if (paymentCallback != null)
                paymentCallback.onError(session, holder);
        }

        @Override
        public void onCompleted(SubmitPaymentResponse response) {
            setState(PaymentState.COMPLETED);
            publish(response);
        }

        @Override
        public void onProgress() {
            if (paymentCallback != null)
                paymentCallback.onPaymentProgress();
        }
    };
}
