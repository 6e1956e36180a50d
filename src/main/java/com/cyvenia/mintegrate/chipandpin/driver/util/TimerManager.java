package com.cyvenia.mintegrate.chipandpin.driver.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class TimerManager {
	private static final String TAG = TimerManager.class.getSimpleName();
	private static TimeoutListener listener;
	/**
	 * Tasks sit here oldest first. The list is shared by the timer threads and callers with no
	 * locking.
	 */
	private static ArrayList<TimerTask> pendingTimers=new ArrayList<TimerTask>();

	public interface TimeoutListener{
		public void onTimerComplete();
	}

	/**
	 * The same callback as TimeoutListener.
	 */
	public interface TimerListener extends TimeoutListener {
	}

	public static void setTimeoutListener(TimeoutListener listener1) {
		TimerManager.listener = listener1;
	}

	public static void setListener(TimerListener listener1) {
		setTimeoutListener(listener1);
	}

	public static void scheduleTimeout(int timeOut) {
		startTimer(timeOut);
	}

	public static void scheduleDefaultTimeout() {
		startDefaultTimer();
	}

	public static void cancelOldestTimer() {
		cancelLastTimer();
	}

	/**
	 * Use this method to start a timer with specified timeout
	 */
	public static void startTimer(int timeOut) {
		LogUtils.log(TAG, "Timer added with timeout.." + timeOut);

		// Each call makes a new Timer thread that is not cancelled after its task runs.
		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// A task fires only while some timer is still pending; cancelling all timers stops
				// callbacks. The listener must be set, or this throws.
				if(pendingTimers.size()>0) {
					pendingTimers.remove(this);
					LogUtils.log(TAG, "Timeout!!!");
					listener.onTimerComplete();
				}
			}
		};
		timer.schedule(timerTask, timeOut);
		pendingTimers.add(timerTask);
	}

	/**
	 * Use this method to start a timer with the default timeout of 30 seconds
	 */
	public static void startDefaultTimer() {
		LogUtils.log(TAG, "Timer added..");

		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				if(pendingTimers.size()>0) {
					pendingTimers.remove(this);
					LogUtils.log(TAG, "Timeout!!!");
					listener.onTimerComplete();
				}
			}
		};
		// The delay is in milliseconds, so 30000 is 30 seconds.
		timer.schedule(timerTask, 30000L);
		pendingTimers.add(timerTask);
	}

	/**
	 * Call this method to unset the oldest pending timer
	 */
	public static void cancelLastTimer() {
		// Removes index 0, the oldest timer, despite the method name.
		if(pendingTimers.size()>0){
			pendingTimers.get(0).cancel();
			pendingTimers.remove(0);
			LogUtils.log(TAG, "Timer removed..");
		}
	}

	/**
	 * Call this method to unset all timer
	 */
	public static void cancelAllTimers() {
		if(pendingTimers.size()>0){
			LogUtils.log(TAG, "All Timers removed..");
			Iterator<TimerTask> iter=pendingTimers.iterator();
			while(iter.hasNext()) {
				iter.next().cancel();
				iter.remove();
			}
		}
	}

	/**
	 * Call this method to get pending timers Count
	 */
	public  int getPendingTimerCount(){
		if(pendingTimers!=null){
            return pendingTimers.size();
		}
		return 0;
	}
}
