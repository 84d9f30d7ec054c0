/*
 * Builds and shows AlertDialogs. The showAlert overloads fill in defaults (cancelable, no
 * listener) and pass to one of two builders, one for string text and one for resource ids. Both
 * builders show a single OK button wired to the given listener. networkoffalert and woopsAlert
 * show fixed messages, but only when the activity exists and is not finishing.
 */
package com.jalvivex.agent.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalvivex.agent.R;

public class CommonAlert {

	public static void showAlert(Context context, String title, String message) {
		showAlert(context, true, title, message);
	}

	public static void showAlert(Context context, boolean isCancelable,
			String title, String message) {
		showAlert(context, isCancelable, title, message, null);
	}

	public static void showAlert(Context context, String title, String message,
			DialogInterface.OnClickListener listener) {
		showAlert(context, true, title, message, listener);
	}

	/**
	 * Offers Cancel and Call buttons; the listener is attached only to Call.
	 */
	private static void showContactAlert(Context context, String title,
			String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A null or empty title or message is left off the dialog instead of being shown blank.
		if (!com.jalvivex.framework.common.Utils.isNullOrEmpty(title)) {
			builder.setTitle(title);
		}
		if (!com.jalvivex.framework.common.Utils.isNullOrEmpty(message)) {
			builder.setMessage(message);
		}
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.call, listener);
		builder.create().show();
	}

	public static void showAlert(Context context, boolean isCancelable,
			String title, String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (!com.jalvivex.framework.common.Utils.isNullOrEmpty(title)) {
			builder.setTitle(title);
		}
		if (!com.jalvivex.framework.common.Utils.isNullOrEmpty(message)) {
			builder.setMessage(message);
		}
		// Only the non-cancelable case needs setting, because the builder is cancelable by
		// default.
		if (!isCancelable) {
			builder.setCancelable(false);
		}
		// OK sits in the negative-button slot. A null listener makes the button just dismiss the
		// dialog.
		builder.setNegativeButton(R.string.OK, listener);
		builder.create().show();
	}

	public static void showAlert(Context context, boolean isCancelable,
			int title, int message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The resource-id versions set title and message with no check, so both ids must exist.
		builder.setTitle(title);
		builder.setMessage(message);
		if (!isCancelable) {
			builder.setCancelable(false);
		}
		builder.setNegativeButton(R.string.OK, listener);
		builder.create().show();
	}

	public static void showAlert(Context context, int title, int message,
			DialogInterface.OnClickListener listener) {
		showAlert(context, true, title, message, listener);
	}

	public static void showAlert(Context context, boolean isCancelable,
			int title, int message) {
		showAlert(context, isCancelable, title, message, null);
	}

	public static void showAlert(Context context, int title, int message) {
		showAlert(context, true, title, message);
	}
	
    public static void networkoffalert(Activity context) {
    	// Skips the dialog when the activity is gone or finishing, because its window is being
    	// torn down.
    	if(context!= null &&!context.isFinishing()){
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setTitle("Internet Connection Unavailable");
	        builder.setMessage("Please connect to the internet before launching");
	        builder.setNegativeButton("OK",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
	        AlertDialog netoff = builder.create();
	        netoff.show();
    	}
    }
    public static void woopsAlert(Activity context) {
    	// Same guard as networkoffalert.
    	if(context!= null &&!context.isFinishing()){
    		new AlertDialog.Builder(context)
            .setTitle(R.string.woops)
            .setMessage(R.string.try_again)
            .setNegativeButton(R.string.OK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                                    int which) {
                                dialog.dismiss();
                        }
                    }).create().show();
    	}
    }
}
