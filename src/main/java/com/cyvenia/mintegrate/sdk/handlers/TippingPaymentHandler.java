/*
 * Extends the chip-and-pin payment flow with an optional tip entered on the reader. The inherited
 * global state drives it: when onUpdateCompleted is called with tipping on, the handler enters
 * state 5, starts a MIURATippingService with the current amount and routes reader bytes to it. An
 * entered tip is added to the amount and reported to the caller, and the flow goes on in the base
 * publish at state 6. Cancel closes the tipping service, and resume in state 5 closes it and posts
 * an error. The purchase request built here is a V3 request carrying the surcharge, the tipping
 * flag and the tip amount.
 */
package com.cyvenia.mintegrate.sdk.handlers;

import android.app.Activity;

import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.services.MIURATippingService;
import com.cyvenia.mintegrate.core.PaymentCallback;
import com.cyvenia.mintegrate.core.Session;
import com.cyvenia.mintegrate.core.exceptions.MintegrateError;
import com.cyvenia.mintegrate.core.exceptions.MintegrateException;
import com.cyvenia.mintegrate.core.requests.SubmitPaymentRequest;
import com.cyvenia.mintegrate.core.responses.TippingResponse;
import com.cyvenia.mintegrate.sdk.reader.ReaderController;
import com.cyvenia.mintegrate.sdk.utils.AmountUtils;
import com.cyvenia.mintegrate.sdk.validations.PurchaseRequest;
import com.cyvenia.mintegrate.sdk.validations.PurchaseV3Request;

import java.math.BigInteger;

public class TippingPaymentHandler extends ChipAndPinSubmitHandler {

    private static final String TAG = TippingPaymentHandler.class.getName();

    /**
     * Read only by onUpdateCompleted; buildRequest uses the request's own flag instead.
     */
    private boolean tippingEnabled = false;
    private MIURATippingService tippingService;

    private PaymentCallback callback;
    private SubmitPaymentRequest request;

    public TippingPaymentHandler(SubmitPaymentRequest paymentRequest, PaymentCallback callback, Session session, Activity activity) throws MintegrateException {
        super(paymentRequest, activity, session );
        this.callback = callback;
        this.request = paymentRequest;
        // The amount is replaced by the AmountUtils calculation before any publish, so tipping
        // starts from the calculated amount.
        request.setAmount(AmountUtils.calculateAmount(paymentRequest));
        publish(request);
        // The flag is set after the first publish, so tipping decisions read it only from
        // onUpdateCompleted onward.
        this.tippingEnabled = paymentRequest.isTippingEnabled();
        setTransactionCallback(callback);
        publish(callback);

        // Null checks on activity, request and callback run only after both publishes.
        execute(activity, request, callback);
    }

    @Override
    public void publish(Object object) {
        switch (getGlobalState()) {
            // waiting for the tip to be entered on the reader
            case 5:
                // Registered here so reader bytes arrive at onDataReceived, which forwards them to
                // the tipping service while the state stays 5.
                ReaderController.getInstance().addListener(this);
                tippingService = new MIURATippingService(ReaderController.getInstance().getConnector());
                // Tipping starts from the amount as it stands, before any tip is added.
                tippingService.startTipping(request.getAmount(), new MIURATippingService.MIURATippingListener() {
                    @Override
                    public void onTipEntered(String amount) {
                        // The service is closed before anything else, because applyTip changes
                        // the state away from 5.
                        tippingService.close();
                        request.setTipAmount(amount);
                        applyTip(amount);
                    }

                    @Override
                    public void onError(MIURAError error) {
                        tippingService.close();
                        // Reader tipping errors are posted through the inherited postError with
                        // code 10035 and an empty message; the reader's own error details are not
                        // passed on.
                        postError(callback, session, 0, "", 10035, 0, MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);
                    }
                });
                TippingResponse response1 = new TippingResponse();
                response1.setTippingState(TippingResponse.TippingState.WaitForTipping);
                // The caller learns that the reader is waiting for a tip only after the service
                // has been started.
                callback.onAddOnFeatureStateChanged(response1);
                break;
            default:
                super.publish(object);
                break;
        }
    }

    @Override
    protected void notifyDuplicate() {
        callback.onDuplicateTransactionFound(session);
    }

    @Override
    protected PurchaseRequest buildRequest() {
        PurchaseV3Request purchaseV3Request = new PurchaseV3Request();
        // EMV data comes from the inherited transactionData.
        purchaseV3Request.setEmvData(transactionData.getEmvData());
        purchaseV3Request.setSurcharge(request.getSurchargeAmount());
        purchaseV3Request.setTipEnabled(request.isTippingEnabled());

        // A null or empty tip is sent as "0"; otherwise the string from the reader goes through
        // unchanged.
        String tip = request.getTipAmount();
        if(tip != null && !tip.equals("")) {
            purchaseV3Request.setTipAmount(tip);
        }else{
            purchaseV3Request.setTipAmount("0");
        }
        return purchaseV3Request;
    }

    private void applyTip(String tipAmount) {
        // With no callback, the tip is neither reported nor added, and the flow stays in state 5.
        if (callback != null) {
            TippingResponse response = new TippingResponse();
            response.setTippingState(TippingResponse.TippingState.Complete);
            response.setTipAmount(tipAmount);
            callback.onAddOnFeatureStateChanged(response);
            // The tip is added before the state change, so the base flow at state 6 sees the
            // tipped amount.
            this.request.setAmount(addTipToAmount(tipAmount));
            setGlobalState(6);
            publish(null);
        }
    }

    private String addTipToAmount(String tipAmount) {
        // Both values are parsed as whole numbers, e.g. "1000" plus "150" gives "1150"; a decimal
        // string such as "1.50" throws NumberFormatException.
        return new BigInteger(request.getAmount()).add(new BigInteger(tipAmount)).toString();
    }

    @Override
    public void onUpdateCompleted() {

        // With tipping on, the tip is taken before the base processing step, and flow continues
        // from state 6 once a tip is entered.
        if (tippingEnabled) {
            setGlobalState(5);
            publish(null);
        } else {
            super.onUpdateCompleted();
        }
    }

    @Override
    public void onDataReceived(byte[] data) {
        switch (getGlobalState()) {
            case 5:
                // In state 5 every byte goes to the tipping service and none to the base handler.
                tippingService.onDataReceived(data);
                break;
            default:
                super.onDataReceived(data);
        }
    }

    @Override
    public void cancel() {
        // Only state 5 has an open tipping session; the base cancel runs in every state.
        if (getGlobalState() == 5) {
            closeTippingService();
        }
        super.cancel();
    }


    @Override
    public void resume() {
        super.resume();
        // A tip prompt does not survive the app going to the background: the service is closed,
        // the state set to 7, and error 10001 posted with the ordinal from getState().
        if (getGlobalState() == 5) {
            closeTippingService();

            setGlobalState(7);
            postError(callback, session, 0, null, 10001, getState().ordinal(), MintegrateError.DebugDetails.OriginStates.MARK_ORIGIN_AS_OTHER);

        }
    }

    private void closeTippingService() {
        if (tippingService != null) {
            tippingService.close();
        }
    }
}
