/*
 * Has the card reader show its tip-entry screen for a total and reports the tip keyed in. The
 * instance listens from construction until close and cancels delivery of each reply, so
 * subscribers later in EventBus order don't get it. A successful reply yields the tip from its
 * DFA208 value, decoded from hex to text; an error reply carrying command 9F41 counts as a
 * cardholder cancel.
 */
package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.mintpayments.mintegrate.deviceconnections.Connector;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.TextFormatter;
import com.cyvenia.mintegrate.chipandpin.driver.util.DriverLog;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.request.ConfigureRequest2;
import com.cyvenia.mintegrate.chipandpin.driver.request.KernelResetRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetDataRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.CardResponse;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Service to handle the (Enter Tip)).
 * This will display a device UI which asks the user to enter a tip amount.
 */
public class MIURATippingService extends BaseTransactionService {

    private static final String TAG = MIURATippingService.class.getName();

    private MIURATippingListener listener;
    private static final String CANCEL_TAG = "9F41";
    private static final String CANCEL_TAG_ALT = "9F41";
    private static final String TIP_TAG = "9F14";

    public MIURATippingService(Connector connector) {
        super(connector);
        // Subscribing here, not in startTipping, means replies are taken from construction until
        // close.
        registerEvents(DEFAULT_PRIORITY);
    }

    public void startTipping(String totalAmount, MIURATippingListener listener) {
        this.listener = listener;

        ConfigureRequest2 command = new ConfigureRequest2();
        command.setTransactionData(totalAmount);

        if (connector.isConnected()) {
            connector.sendCommand(command.toBytes());
        }
    }

    private void handleTipResponse(CardResponse response) {
        // The code expects each value to follow its tag in this list, so the tip is the element
        // right after DFA208; for a value of 3132 the decoded tip is "12".
        ArrayList<String> responseList = response.getTagValueList().getValues();

        if (responseList.contains("DFA208")) {
            int tipAmountIndex = responseList.indexOf("DFA208");
            String tipAmountHex = responseList.get(tipAmountIndex + 1);
            String tipAmount = HexUtil.bytesToAscii(HexUtil.hexToBytes(tipAmountHex));

            if (listener != null) {
                listener.onTipEntered(tipAmount);
            }
        }
    }

    @Override
    public void close() {
        KernelResetRequest command = new KernelResetRequest();

        // The kernel reset is skipped when no longer connected; the listener is cleared either way
        // before the base close.
        if (connector != null && connector.isConnected()) {
            connector.sendCommand(command.toBytes());
        }

        listener = null;
        super.close();
    }

    @Override
    public void onEvent(CardResponse response) {
        DriverLog.logResponse(TAG, response);
        EventBus.getDefault().cancelEventDelivery(response);

        MIURAError error;
        if (!response.isError()) {
            handleTipResponse(response);
        } else {
            //either cancel or error
            String tag = response.getCommandHigh() + response.getCommandLow();

            if (tag.equalsIgnoreCase(CANCEL_TAG)) {
                error = new MIURAError();
                error.setErrorMessage("User cancelled the transaction");
                // The reader is told to show User Cancelled before the listener hears of it.
                SetDataRequest command = new SetDataRequest(TextFormatter.formatLines("User Cancelled"));
                connector.sendCommand(command.toBytes());
                listener.onError(error);
            }
        }
    }

    public interface MIURATippingListener extends BaseDriverListener {
        void onTipEntered(String tipAmount);
    }
}
