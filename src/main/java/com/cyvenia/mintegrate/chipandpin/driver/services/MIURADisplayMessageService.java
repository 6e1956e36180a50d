/*
 * Sends one text message to the reader: the text is split into lines by TextFormatter, wrapped in
 * a SetDataRequest and written to the connector. No timeout, state or reply handling is involved.
 */
package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.mintpayments.mintegrate.deviceconnections.Connector;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetDataRequest;
import com.cyvenia.mintegrate.chipandpin.driver.util.TextFormatter;
import com.cyvenia.mintegrate.sdk.reader.ReaderController;

public class MIURADisplayMessageService extends BaseTransactionService {

    //<editor-fold desc="-----CREATORS--------------------------">
    public MIURADisplayMessageService(Connector connector) {
        super(connector);
    }

    /**
     * Uses the shared reader connection.
     */
    public MIURADisplayMessageService() {
        this(ReaderController.getInstance().getConnector());
    }
    //</editor-fold>

    public void showMessage(String text) {
        SetDataRequest packet = new SetDataRequest(TextFormatter.formatLines(text));
        // With a null connector the message is dropped silently.
        if (connector != null) {
            connector.sendCommand(packet.toBytes());
        }
    }
}
