/*
 * Checks the reader's clock against a target time and sets it only when the two differ by more
 * than five seconds. adjustSystemClock registers the timeout listener, opens a transaction and
 * asks the reader for its date and time. onEvent takes each card response and routes the
 * solicited, non-error ones by the shared state field: first to handleDateResponse, then, after a
 * set request, to completeService. Every request schedules the default timeout. Each ending path
 * stops the transaction and cancels timeouts before the listener hears of completion, a 1006
 * invalid-response error or a 1005 timeout error.
 */
package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.mintpayments.mintegrate.deviceconnections.Connector;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.request.DateTimeRequest;
import com.cyvenia.mintegrate.chipandpin.driver.response.CardResponse;
import com.cyvenia.mintegrate.chipandpin.driver.util.DriverLog;
import com.cyvenia.mintegrate.chipandpin.driver.util.ThreadUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.TimerManager;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MIURAAdjustSystemClockService extends BaseTransactionService implements TimerManager.TimerListener {
    private final String logTag = MIURAAdjustSystemClockService.class.getSimpleName();
    /**
     * Static, so one value is shared by every instance. The constructor and each step overwrite
     * it, and onEvent reads it to decide what a reply means.
     */
    private static AdjustSystemClockState state;
    private MIURAAdjustSystemClockServiceListener listener;
    /**
     * Set by adjustSystemClock before the first request. It is compared with the reader's time
     * and, when outside the window, sent as the new time.
     */
    private Calendar targetTime;


    //<editor-fold desc="-----ENUMERATION--------------------------">
    private enum AdjustSystemClockState {
        MIURAAdjustSystemClockServiceInitial,
        MIURAAdjustSystemClockServiceStateGetDate,
        MIURAAdjustSystemClockServiceStateSetDate,
        MIURAAdjustSystemClockServiceStateComplete,
    }
    //</editor-fold>


    //<editor-fold desc="-----INTERFACES--------------------------">
    public interface MIURAAdjustSystemClockServiceListener extends BaseDriverListener{
        /**
         * When Adjustment done
         *
         */
        void onSystemClockServiceCompletion();
    }
    //</editor-fold>


    //<editor-fold desc="-----CREATORS--------------------------">
    public MIURAAdjustSystemClockService(MIURAAdjustSystemClockServiceListener listener, Connector connector) {
        super(connector);
        state = AdjustSystemClockState.MIURAAdjustSystemClockServiceInitial;
        this.listener = listener;
    }
    //</editor-fold>

    public void closeAdjustSystemClockService() {
        // Stops the transaction and drops every pending timeout, so no 1005 error follows a close.
        // The state field is left as it was.
        stopTransaction();
        TimerManager.cancelAllTimers();
    }

    public void adjustSystemClock(Calendar deviceTime) {
        // Registering here makes onTimerComplete the handler for the default timeouts that each
        // request below schedules.
        TimerManager.setListener(this);
        startTransaction(100);
        // Stored before the get-date request goes out, so it is in place when handleDateResponse
        // compares the reply against it.
        targetTime = deviceTime;
        startGetDate();
    }

    //<editor-fold desc="-----REQUEST SEND METHODS--------------------------">
    private void startGetDate() {
        state = AdjustSystemClockState.MIURAAdjustSystemClockServiceStateGetDate;
        sendGetDateRequest();
    }

    @Override
    public void onTimerComplete() {
        // Runs when a scheduled timeout fires. All timers are cleared and the transaction stopped
        // before error 1005 goes to the listener, which is called directly rather than through
        // ThreadUtil.runOnMain.
        DriverLog.logDebug(logTag, "Timeout occured");
        TimerManager.cancelAllTimers();
        stopTransaction();

        MIURAError driverError = new MIURAError();
        driverError.setErrorCode(1005);
        driverError.setErrorMessage("Transaction cancelled due to timeout.");
        listener.onError(driverError);
    }

    private void sendGetDateRequest() {
        DateTimeRequest packet = new DateTimeRequest();
        // The default-built packet serves as the get-date query whose reply handleDateResponse
        // parses. The set request is built from targetTime instead.
        packet.buildDefault();
        if (connector != null) {
            connector.sendCommand(packet.toBytes());
        }
        // Scheduled even when there is no connector, so a run without one ends in the 1005 timeout
        // error.
        TimerManager.scheduleDefaultTimeout();
    }
    //</editor-fold>


    @Override
    public void onEvent(CardResponse response) {
        DriverLog.logDebug(logTag, "onEvent: ");
        if (response instanceof CardResponse) {
            //No outside events accepted while we are here...
            EventBus.getDefault().cancelEventDelivery(response);
            if (response.getTagValueList() != null && response.getTagValueList().getValues() != null) {
                //Extra Logging...
                DriverLog.logDebug(logTag, "MIURABERTLVEvent received: " + response.getTagValueList().getValues().toString());
            }
            //Return if non-SOLICITED
            if (!response.isSolicited()) {
                // Delivery was already cancelled above, before this check, so unsolicited
                // responses stop here and are ignored.
                return;
            }
            if (!response.isError()) {
                // In GetDate the reply carries the reader's time. In SetDate any non-error reply
                // is taken as confirmation. Replies in Initial or Complete are dropped.
                switch (state) {
                    case MIURAAdjustSystemClockServiceStateGetDate:
                        handleDateResponse(response);
                        break;
                    case MIURAAdjustSystemClockServiceStateSetDate:
                        state = AdjustSystemClockState.MIURAAdjustSystemClockServiceStateComplete;
                        completeService();
                        break;
                    default:
                        //Do Nothing
                        break;
                }
            } else {
                // An error reply in any state, Initial and Complete included, ends the run with
                // error 1006.
                failInvalidResponse();
            }
        }
    }


    //<editor-fold desc="-----READER RESPONSE HANDLING METHODS--------------------------">
    private void handleDateResponse(CardResponse response) {
        if (response != null && response.getTagValueList() != null && response.getTagValueList().getValues() != null) {
            ArrayList<String> responses = response.getTagValueList().getValues();
            // An empty or missing value list returns without action, leaving the pending timeout
            // to fire.
            if (responses.size() > 0) {
                int indexOfDateTag = -1;
                int indexOfTimeTag = -1;

                String date = null;
                String time = null;

                // Each tag's value is the entry right after it in the flat tag/value list. 9A
                // supplies the yyMMdd part and 9F21 the HHmmss part of the pattern below.
                indexOfDateTag = responses.indexOf("9A");
                if (indexOfDateTag != -1) {
                    date = responses.get(indexOfDateTag + 1);
                }
                indexOfTimeTag = responses.indexOf("9F21");
                if (indexOfTimeTag != -1) {
                    time = responses.get(indexOfTimeTag + 1);
                }

                if (indexOfDateTag != -1 && indexOfTimeTag != -1) {
                    String currentTime = String.format("%s %s", date, time);

                    //Cancel timer
                    TimerManager.cancelOldestTimer();

                    try {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd HHmmss", Locale.US);
                        Date dt = formatter.parse(currentTime);
                        // Both times are cut to whole seconds before subtracting, and the reader's
                        // time is parsed in the default time zone. Example: a target of 1000 s and
                        // a reader time of 994 s gives 6, outside the window, so a set request
                        // follows; 995 s gives 5 and the run finishes with no change.
                        long timeDiff = (targetTime.getTimeInMillis() / 1000) - (dt.getTime() / 1000);
                        if (timeDiff < -5 || timeDiff > 5) {
                            //Set new date to MIURA emulating device
                            sendSetDateRequest();
                        } else {
                            //Finish with no changes to MIURA emulating device
                            completeService();
                        }
                    } catch (ParseException e) {
                        // A parse failure is reported to the listener as an invalid response.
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

    private void sendSetDateRequest() {
        // The state moves to SetDate before sending, so the next non-error reply is routed to
        // completion.
        state = AdjustSystemClockState.MIURAAdjustSystemClockServiceStateSetDate;
        DateTimeRequest packet = new DateTimeRequest();
        packet.buildWithDateTime(targetTime);
        if (connector != null) {
            connector.sendCommand(packet.toBytes());
        }
        TimerManager.scheduleDefaultTimeout();
    }

    private void completeService() {
        // Cancels the oldest pending timeout and stops the transaction. Only then is the listener
        // called, through ThreadUtil.runOnMain, unlike the error paths.
        TimerManager.cancelOldestTimer();
        stopTransaction();

        ThreadUtil.runOnMain(new ThreadUtil.Task() {
            @Override
            public void execute() {
                listener.onSystemClockServiceCompletion();
            }
        });
    }

    private void failInvalidResponse() {
        // Returning to Initial means later non-error replies for this run fall to the default
        // branch and are ignored.
        state = AdjustSystemClockState.MIURAAdjustSystemClockServiceInitial;
        stopTransaction();
        TimerManager.cancelAllTimers();
        MIURAError driverError = new MIURAError();
        driverError.setErrorCode(1006);
        driverError.setErrorMessage("Invalid response packet.");
        listener.onError(driverError);
    }
    //</editor-fold>
}
