/*
 * Shows Android alert dialogs whose two buttons can run optional Runnable actions, and remembers
 * the last dialog shown so it can later be checked or dismissed. showDialog is
 * showCancelableDialog with cancelable set to true. Call these methods from the main thread, as
 * Android views require.
 */
package com.cyvenia.mintegrate.chipandpin.driver.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Description: Helper class to help us to use dialog
 */

public class DialogHelper {

    /**
     * Holds only the most recent dialog: showing a new one replaces the reference without closing
     * the old one, so dismissDialog closes only the newest.
     */
    private static AlertDialog dialog;

    public static void showDialog(Context context, String title,
                                  String message,
                                  String positiveBtnName,
                                  String negativeBtnName,
                                  final Runnable actionPos,
                                  final Runnable actionNeg) {
        showCancelableDialog(context, title, message,
                positiveBtnName, negativeBtnName, actionPos, actionNeg, true);
    }

    public static void showCancelableDialog(Context context, String title,
                                            String message,
                                            String positiveBtnName,
                                            String negativeBtnName,
                                            final Runnable actionPos,
                                            final Runnable actionNeg,
                                            boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // The positive button is always added; with a null actionPos it simply closes the dialog.
        builder.setPositiveButton(positiveBtnName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogI, int whichButton) {

                if (actionPos != null) {
                    actionPos.run();
                }
            }
        });
        // A null negativeBtnName leaves out the negative button entirely, so actionNeg can then
        // never run.
        if (negativeBtnName != null) {
            builder.setNegativeButton(negativeBtnName, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogI, int whichButton) {

                    if (actionNeg != null) {
                        actionNeg.run();
                    }

                    dialogI.dismiss();
                }
            });
        }
        dialog = builder.create();
        // With cancelable false, the back key and touches outside the dialog do not close it, so
        // only a button can.
        dialog.setCancelable(cancelable);
        dialog.show();
        // The message view is looked up after show, once the dialog has built its views, and its
        // text is then centered.
        TextView title_message = (TextView) dialog.findViewById(android.R.id.message);
        title_message.setGravity(Gravity.CENTER);
    }

    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static boolean isDialogShowing() {
        if (dialog != null && dialog.isShowing()) {
            return true;
        } else {
            return false;
        }
    }
}
