/*
 * Brings the card reader's clock to within five seconds of a target Calendar. adjustSystemClock
 * checks pairing, registers on the event bus, and then connects or asks at once for the reader's
 * date. Replies arrive in onEvent(ParsedResponse), which uses the static state to tell a get-date
 * reply from a set-date reply. handleDateResponse compares the reader's time with the target and
 * either sends a set-date ClockRequest or completes. Each request starts a timer, and completion
 * cancels it; a timeout, a failed reply or an unparseable date reports a MIURAError.
 */
package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.cyvenia.mintegrate.chipandpin.driver.bt.BluetoothHandler;
import com.cyvenia.mintegrate.chipandpin.driver.dto.AppState;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.request.ClockRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.ParsedResponse;
import com.cyvenia.mintegrate.chipandpin.driver.results.DriverResult;
import com.cyvenia.mintegrate.chipandpin.driver.util.LogUtils;
import com.cyvenia.mintegrate.chipandpin.driver.util.ThreadUtils;
import com.cyvenia.mintegrate.chipandpin.driver.util.TimerManager;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MIURAAdjustSystemClockService extends BaseEventService implements TimerManager.TimeoutListener {

    private MIURAAdjustSystemClockServiceListener listener;
    /**
     * This field is static, so all instances share it; the constructor resets it to Initial.
     */
    private static ClockState state;
    private BluetoothHandler bluetoothHandler;
    private Calendar targetTime;
    private final String tag = MIURAAdjustSystemClockService.class.getSimpleName();

    public MIURAAdjustSystemClockService(MIURAAdjustSystemClockServiceListener listener) {
        state = ClockState.MIURAAdjustSystemClockServiceInitial;
        this.listener = listener;
    }

    /**
     * When the connection is closed, the handler is also cleared, and the next adjustSystemClock
     * fetches it again.
     */
    public void closeAdjustSystemClockService(boolean shouldCloseConnection) {
        super.unregisterFromEventBus();
        TimerManager.cancelAllTimers();

        if (bluetoothHandler != null && shouldCloseConnection) {
            bluetoothHandler.closeBluetoothConnection();
            bluetoothHandler = null;
        }
    }

    /**
     * An unpaired reader gives 10009 before anything is registered. Registering before
     * connectToDevice lets the connection's DriverResult arrive in onEvent, where success calls
     * requestDate.
     */
    public void adjustSystemClock(Calendar targetTime) {
        bluetoothHandler = BluetoothHandler.getBluetoothHandler(AppState.getAppContext(), listener);

        if (!bluetoothHandler.isMiuraDeviceFound()) {
            MIURAError error = new MIURAError();
            error.setErrorCode(10009);
            error.setErrorMessage("Card reader not paired.");
            listener.onError(error);
            return;
        }

        TimerManager.setTimeoutListener(this);
        registerWithPriority(100);

        this.targetTime = targetTime;

        if (!bluetoothHandler.isMuiraDeviceConnected()) {
            bluetoothHandler.connectToDevice();
        } else {
            requestDate();
        }
    }

    private void requestDate() {
        state = ClockState.MIURAAdjustSystemClockServiceStateGetDate;
        sendGetDate();
    }

    /**
     * Reports 1005 and stops timers and delivery. state is left as it was, and requestDate sets it
     * again on the next run.
     */
    @Override
    public void onTimerComplete() {
        LogUtils.log(tag, "Timeout occured");

        TimerManager.cancelAllTimers();
        super.unregisterFromEventBus();

        MIURAError error = new MIURAError();
        error.setErrorCode(1005);
        error.setErrorMessage("Transaction cancelled due to timeout.");
        listener.onError(error);
    }

    /**
     * Any successful DriverResult while registered starts the date request. A failure resets state
     * and passes on the driver's own code and message.
     */
    @Override
    public void onEvent(DriverResult driverResult) {
        if (driverResult.getSuccess()) {
            requestDate();
        } else {
            super.unregisterFromEventBus();
            TimerManager.cancelAllTimers();

            state = ClockState.MIURAAdjustSystemClockServiceInitial;

            MIURAError error = new MIURAError();
            error.setErrorCode(driverResult.getErrorCode());
            error.setErrorMessage(driverResult.getMessage());
            listener.onError(error);
        }
    }

    /**
     * Sends a ClockRequest built with buildBaseRequest only, then starts the default timer.
     */
    private void sendGetDate() {
        ClockRequest clockRequest = new ClockRequest();
        clockRequest.buildBaseRequest();
        bluetoothHandler.sendCommand(clockRequest.toBytes());
        TimerManager.startDefaultTimer();
    }

    @Override
    public void onEvent(ParsedResponse response) {
        LogUtils.log(tag, "onEvent: ");

        // Only a null response fails this check, because the parameter is already a
        // ParsedResponse.
        if (!(response instanceof ParsedResponse)) {
            return;
        }

        // Delivery is cancelled before the unsolicited check, so subscribers below priority 100 do
        // not see any reply.
        EventBus.getDefault().cancelEventDelivery(response);

        if (response.getCardOutcome() != null && response.getCardOutcome().getTlvs() != null) {
            LogUtils.log(tag, "MIURABERTLVEvent received: " + response.getCardOutcome().getTlvs().toString());
        }

        // Replies that fail isBit6Clear are skipped and leave the timer running.
        if (!response.isBit6Clear()) {
            return;
        }

        if (response.isFailure()) {
            failInvalidResponse();
        } else {
            // Initial and Complete have no case here, so replies in those states are ignored.
            switch (state) {
                case MIURAAdjustSystemClockServiceStateGetDate: {
                    handleDateResponse(response);
                    break;
                }
                case MIURAAdjustSystemClockServiceStateSetDate: {
                    state = ClockState.MIURAAdjustSystemClockServiceStateComplete;
                    complete();
                    break;
                }
            }
        }
    }

    /**
     * The reply's list alternates tags and values: the value after 9A is the date and the value
     * after 9F21 is the time, joined as yyMMdd HHmmss. A null or empty list does nothing and
     * leaves the timer to expire with 1005. A list that lacks either tag fails with 1006.
     */
    private void handleDateResponse(ParsedResponse response) {
        if (response != null && response.getCardOutcome() != null && response.getCardOutcome().getTlvs() != null) {
            ArrayList<String> tlvs = response.getCardOutcome().getTlvs();

            if (tlvs.size() > 0) {
                String dateTLV = null;
                String timeTLV = null;

                int dateIndex = tlvs.indexOf("9A");
                if (dateIndex != -1) {
                    dateTLV = tlvs.get(dateIndex + 1);
                }

                int timeIndex = tlvs.indexOf("9F21");
                if (timeIndex != -1) {
                    timeTLV = tlvs.get(timeIndex + 1);
                }

                if (dateIndex != -1 && timeIndex != -1) {
                    String dateTime = String.format("%s %s", dateTLV, timeTLV);

                    // The get-date timer is cancelled here, so on the set path the oldest timer
                    // left is the one that sendSetDate starts.
                    TimerManager.cancelOldestTimer();

                    try {
                        // The pattern is parsed in the default time zone, and the result is
                        // compared with the target's epoch time.
                        Date parsedDate = new SimpleDateFormat("yyMMdd HHmmss", Locale.US).parse(dateTime);

                        // Set the reader's clock only when it is more than five seconds off the target time
                        long diffInSeconds = targetTime.getTimeInMillis() / 1000 - parsedDate.getTime() / 1000;

                        // Each side is cut to whole seconds before subtracting. A target 6 seconds
                        // ahead gives 6 and triggers a set, while 5 or -5 completes without one.
                        if (diffInSeconds < -5 || diffInSeconds > 5) {
                            sendSetDate();
                        } else {
                            complete();
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                        failInvalidResponse();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        failInvalidResponse();
                    }
                } else {
                    failInvalidResponse();
                }
            }
        }
    }

    /**
     * Sets SetDate before sending, so the reply takes the completion branch in onEvent.
     */
    private void sendSetDate() {
        state = ClockState.MIURAAdjustSystemClockServiceStateSetDate;
        ClockRequest clockRequest = new ClockRequest();
        clockRequest.buildDateTimeRequest(targetTime);
        bluetoothHandler.sendCommand(clockRequest.toBytes());
        TimerManager.startDefaultTimer();
    }

    private void complete() {
        // Only the oldest timer is cancelled. This relies on one timer being active per request.
        TimerManager.cancelOldestTimer();
        super.unregisterFromEventBus();

        // The listener is called on the main thread, whether or not the clock was changed.
        ThreadUtils.runOnMainThread(new ThreadUtils.Task() {
            @Override
            public void onComplete() {
                listener.onSystemClockServiceCompletion();
            }
        });
    }

    /**
     * Resets state to Initial, stops delivery and all timers, then reports 1006.
     */
    private void failInvalidResponse() {
        state = ClockState.MIURAAdjustSystemClockServiceInitial;
        super.unregisterFromEventBus();
        TimerManager.cancelAllTimers();

        MIURAError error = new MIURAError();
        error.setErrorCode(1006);
        error.setErrorMessage("Invalid response packet.");
        listener.onError(error);
    }

    /**
     * onSystemClockServiceCompletion follows either a matching clock or a successful set.
     */
    public interface MIURAAdjustSystemClockServiceListener extends BaseDriverListener {
        void onSystemClockServiceCompletion();
    }

    private enum ClockState {
        MIURAAdjustSystemClockServiceInitial,
        MIURAAdjustSystemClockServiceStateGetDate,
        MIURAAdjustSystemClockServiceStateSetDate,
        MIURAAdjustSystemClockServiceStateComplete;

        /**
         * Returns a copy of all constants in declaration order.
         */
        public static ClockState[] getValues() {
            return ClockState.values().clone();
        }

        /**
         * Throws IllegalArgumentException for a name that matches no constant.
         */
        public static ClockState fromName(String name) {
            return ClockState.valueOf(ClockState.class, name);
        }
    }
}
