/*
 * Builds and shows an AlertDialog with a title, a centred message, a positive button and an
 * optional negative button, running the caller's Runnable when a button is pressed. The dialog is
 * kept in a static field, so dismissDialog and isDialogShowing act on whichever dialog showDialog
 * created last.
 */
package com.cyvenia.mintegrate.chipandpin.driver.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

public class DialogHelper {
	
	/**
	 * Only the most recent dialog is held; each showDialog call overwrites it, so an earlier
	 * dialog still on screen is no longer reached by dismissDialog or isDialogShowing.
	 */
	private static AlertDialog dialog;
	
	public static void showDialog(Context context, String title, String message, String textPositive, String textNegative, 
			final Runnable actionPositive, final Runnable actionNegative) {
		// Delegates with cancelable set to true, so the back key can cancel the dialog without
		// running either action.
		showDialog(context, title, message, textPositive, textNegative, actionPositive, actionNegative, true);
	}
	
	public static void showDialog(Context context, String title, String message, String textPositive, String textNegative, 
			final Runnable actionPositive, final Runnable actionNegative,
			boolean cancelable) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		
		builder.setPositiveButton(textPositive, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A null actionPositive makes the button only close the dialog.
				if (actionPositive != null) {
					actionPositive.run();
				}
				
			}
		});
		
		// With null textNegative no negative button is added, giving a one-button dialog.
		if (textNegative != null) {
			builder.setNegativeButton(textNegative, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (actionNegative != null) {
						actionNegative.run();
					}
					
					dialog.dismiss();
					
				}
			});
		}
		
		dialog = builder.create();
		dialog.setCancelable(cancelable);
		dialog.show();
		
		// Looked up after show(), because the message view exists only once the dialog's content
		// has been created.
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}
	
	public static void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	public static boolean isDialogShowing() {
		return dialog != null && dialog.isShowing();
	}

}
