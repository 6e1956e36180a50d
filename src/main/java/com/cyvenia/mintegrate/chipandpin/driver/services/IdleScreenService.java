package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.mintpayments.mintegrate.deviceconnections.Connector;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetIdleScreenRequest;

/**
 * Service to handle the Set Idle Screen Command
 * This resets the device idle screen.
 */
public class IdleScreenService extends BaseTransactionService {

    public IdleScreenService(Connector connector) {
        super(connector);
    }

    /**
     * Method to send the Set Idle Screen command
     */
    public void showIdleScreen() {
        // Sends nothing and reports nothing when the service has already been closed.
        SetIdleScreenRequest request = new SetIdleScreenRequest();
        if (connector != null) {
            connector.sendCommand(request.toBytes());
        }
    }
}
