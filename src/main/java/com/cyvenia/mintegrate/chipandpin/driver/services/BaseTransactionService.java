/*
 * Shared plumbing for reader services: each instance subscribes itself to the default EventBus for
 * CardResponse events, and subclasses override onEvent to run their own request and reply steps
 * over a shared connector. Registration takes a priority so that one service can see a reply
 * before another. close drops the connector and ends event delivery.
 */
package com.cyvenia.mintegrate.chipandpin.driver.services;

import android.bluetooth.BluetoothDevice;

import com.mintpayments.mintegrate.deviceconnections.Connector;
import com.cyvenia.mintegrate.chipandpin.driver.buffer.ResponseBuffer;
import com.cyvenia.mintegrate.chipandpin.driver.response.CardResponse;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.DriverLog;

import de.greenrobot.event.EventBus;

/**
 * Service base class providing event listeners and event bus functionality
 */
public class BaseTransactionService {

    private EventBus eventBus;
    private final String TAG = BaseTransactionService.class.getSimpleName();
    private ResponseBuffer responseBuffer;
    protected Connector<BluetoothDevice> connector;

    /**
     * EventBus delivers to higher priorities first, so FILE_TRANSFER_PRIORITY (101) gets a reply
     * before DEFAULT_PRIORITY (100).
     */
    protected final int DEFAULT_PRIORITY = 100;
    protected final int FILE_TRANSFER_PRIORITY = 101;
    protected final int requestCodeC = 110;

    protected BaseTransactionService(Connector connector) {
        this.connector = connector;
        eventBus = EventBus.getDefault();
        responseBuffer = new ResponseBuffer();
    }

    /**
     * EventBus finds this method by its onEvent name and CardResponse parameter; here a reply no
     * subclass claims is only logged.
     */
    public void onEvent(CardResponse response) {
        DriverLog.logDebug(TAG, "MIURABERTLVEvent unhandled: " + response.getClass()
                .getSimpleName());
    }

    protected void unregisterEvents() {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    protected void registerEvents() {
        // The check makes repeated calls harmless, since EventBus rejects registering the same
        // subscriber twice.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    protected void registerEvents(int priority) {
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this, priority);
        }
    }

    /**
     * Starts taking responses at the given priority; the name the subclasses use for
     * registerEvents(int).
     */
    protected void startTransaction(int priority) {
        registerEvents(priority);
    }

    protected void startTimeout(int priority) {
        registerEvents(priority);
    }

    protected void setTimeoutMillis(int priority) {
        registerEvents(priority);
    }

    /**
     * Stops taking responses; the name the subclasses use for unregisterEvents().
     */
    protected void stopTransaction() {
        unregisterEvents();
    }

    protected boolean isEventRegistered(Object o) {
        return eventBus.isRegistered(o);
    }

    protected <T> T getStickyEvent(Class<T> eventType) {
        return eventBus.getStickyEvent(eventType);
    }

    public void onDataReceived(byte[] bytes) {
        // Raw bytes are kept as hex text in this instance's ResponseBuffer.
        String hex = HexUtil.bytesToHex(bytes);
        responseBuffer.append(hex, false);
    }

    public void close() {
        // After this, subclass code must check connector for null before sending.
        connector = null;
        unregisterEvents();
    }
}
