/*
 * Guards a refund submit by looking up the original transaction before the base chip-and-PIN flow
 * continues. When the shared global state is 2, publish hands off to a RefundValidator built from
 * the request's amount and auth token and the subclass's source transaction ID. The validator's
 * callback picks one of three outcomes. An approved refund either waits in state 3 for a merchant
 * signature with a 60-second timeout, or moves to state 4 and re-publishes so the base handler
 * carries on. A rejected refund is marked completed and an error is posted.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import android.app.Activity;

import com.cyvenia.mintegrate.core.RefundCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError.DebugDetails.OriginStates;
import com.cyvenia.mintegrate.core.requests.GetTransactionDetailsRequest;
import com.cyvenia.mintegrate.core.requests.SubmitRequestBase;
import com.cyvenia.mintegrate.core.responses.GetTransactionDetailsResponse;
import com.cyvenia.mintegrate.core.responses.GetTransactionsResponse;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.sdk.dto.GatewayConfigRegistry;
import com.cyvenia.mintegrate.sdk.refund.RefundValidator;
import com.cyvenia.mintegrate.sdk.utils.SessionStore;

/**
 * Submit handler for refunds; checks the original transaction before the refund is submitted.
 */
public abstract class RefundHandler extends ChipAndPinSubmitHandler {

    /**
     * Fixed in the constructor from the current region's configuration, so the signature decision
     * holds for this handler's whole lifetime.
     */
    private boolean signatureRequired = false;

    /**
     * Kept here as well as being handed to the base handler, so the validator callback can call
     * the refund-only method onWaitForMerchantSignature and route errors to it.
     */
    private RefundCallback refundCallback;

    /**
     * Supplies the amount and auth token for the transaction-details lookup.
     */
    private SubmitRequestBase request;


    public RefundHandler(SubmitRequestBase request, RefundCallback callback, Activity activity, Session session) {
        super(request, activity, session);
        setTransactionCallback(callback);
        this.request = request;
        this.refundCallback = callback;
        // Reads the configuration for SessionStore's region code at construction time, so a later
        // change to the region configuration does not affect this handler.
        signatureRequired = GatewayConfigRegistry.getInstance()
                .getConfig(SessionStore.getRegionCode()).isMerchantSignatureRequired();
    }

    @Override
    public void publish(Object data) {
        // Only global state 2 is intercepted. Every other state goes to the base handler,
        // including state 4, which is set after a successful check.
        switch (getGlobalState()) {
            case 2:
                requestTransactionDetails();
                break;

            default:
                super.publish(data);
                break;
        }
    }

    private void requestTransactionDetails() {

        GetTransactionDetailsRequest getTransactionDetailsRequest = new GetTransactionDetailsRequest();
        GetTransactionsResponse.TransactionSummary transactionSummary = new GetTransactionsResponse.TransactionSummary();
        // The ID of the transaction to refund comes from the subclass.
        transactionSummary.setTransactionRequestID(getSourceTransactionRequestId());
        // The refund amount travels in the summary so the validator has it alongside the original
        // transaction's ID.
        transactionSummary.setAmount(request.getAmount());
        getTransactionDetailsRequest.setAuthToken(request.getAuthToken());
        getTransactionDetailsRequest.setTransactionSummary(transactionSummary);

        RefundValidator validator = new RefundValidator(getTransactionDetailsRequest);
        //make this optional in configuration???
        validator.setExactAmount(false);
        validator.validate(new RefundValidator.RefundCheckCallback() {
            @Override
            public void onRefundChecked(GetTransactionDetailsResponse response, boolean canRefund, ErrorHolder errorDetails) {
                if (canRefund) {
                    if (signatureRequired) {
                        setGlobalState(3);
                        if (refundCallback != null)
                            try {
                                refundCallback.onWaitForMerchantSignature(session, response);
                                // 60 * 1000 = 60000 ms, or 60 seconds. The timeout is scheduled
                                // only after the signature callback returns, and only when a
                                // refund callback exists.
                                scheduleTimeout(60 * 1000);
                            } catch (ClassCastException ex) {
                                throw new ClassCastException(com.cyvenia.mintegrate.core.RefundCallback.class.getName()
                                        + " must be implemented ");
                            }
                    } else {
                        // With the state now 4 rather than 2, the nested publish(null) falls
                        // through to super.publish and continues the base submit flow.
                        setGlobalState(4);
                        publish(null);
                    }
                } else {
                    // On a rejected refund, the handler is marked completed first. The validator's
                    // error details are then posted with state value 2 and the payment server as
                    // origin.
                    setState(ChipAndPinSubmitHandler.ChipAndPinState.ChipAndPinSubmitHandlerStateCompleted);
                    postError(refundCallback,
                            session,
                            0,
                            errorDetails.getInternalErrorMessage(),
                            errorDetails.getExternalError(), 2, OriginStates.MARK_ORIGIN_AS_PAYMENT_SERVER);
                }
            }
        });
    }

    /**
     * Whether the region configuration asks for the merchant's signature, read once in the
     * constructor.
     */
    protected boolean isMerchantSignatureRequired() {
        return signatureRequired;
    }

    /**
     * Subclasses return the request ID of the transaction being refunded; it becomes the summary's
     * transaction request ID in the lookup.
     */
    protected abstract String getSourceTransactionRequestId();
}
