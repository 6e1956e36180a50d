/*
 * Moves work between threads in four ways: a thread pool, a new plain thread, and main-thread
 * delivery of either an EventBus event or a Task callback. postEvent and runOnMainThread both go
 * through a Handler on the main Looper, so the event post and onComplete run on the UI thread.
 */
package com.cyvenia.mintegrate.chipandpin.driver.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
	
	/**
	 * Message code for sendEmptyMessage; handleMessage ignores it.
	 */
	private static int messageWhat = 1;
	
	public static void runInBackground(Runnable task) {
		ExecutorService executor = Executors.newCachedThreadPool();
		executor.submit(task);
		// shutdown still lets the submitted task run; it only stops this pool from accepting more
		// work.
		executor.shutdown();
	}
	
	public static void postEvent(final Object event) {
		new Handler(Looper.getMainLooper()){
	        @Override
	        public void handleMessage(Message inputMessage){
	            EventBus.getDefault().post(event);
	        }
	    }.sendEmptyMessage(messageWhat);
	}
	
	public static void startThread(final Runnable task) {
		new Thread() {
			@Override
			public void run() {
				task.run();
			}
		}.start();
	}
	
	public static void runOnMainThread(final Task task) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
		    @Override
		    public void run() {
		        task.onComplete();
		    }
		});
	}
	
	/**
	 * onComplete has an empty default, so a Task that does not override it does nothing on the
	 * main thread.
	 */
	public abstract static class Task {
		public void onComplete() { }
	}

}
