/*
 * Builds and shows alert dialogs in two ways. The static instance factories put the title,
 * message, button labels and an integer key into the fragment's arguments. onCreateDialog reads
 * them back when the dialog is created, and forwards clicks on labelled buttons to the hosting
 * activity's DialogCallback along with that key. The nested Builder instead wraps an
 * AlertDialog.Builder whose listeners are held only in memory, and hands it to
 * BuiltDialogFragment. The showError overloads and the other show helpers choose fixed string
 * resources and then take one of these two paths.
 */
package com.jalvivex.agent.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.util.Log;

import com.jalvivex.agent.Notifications;
import com.jalvivex.agent.R;
import com.jalvivex.agent.commons.Utils;
import com.jalvivex.agent.model.SimpleAPIError;
import com.jalvivex.agent.tasks.TaskId;

public class AlertDialogFragment extends DialogFragment {
	/**
	 * Key stored in the hotline dialog's arguments and passed back to DialogCallback on either of
	 * its button clicks.
	 */
	public static final int CALL_AGENT_HOTLINE = 256;
	/**
	 * Zero means "no key": the click listeners skip the callback for it. It also means "no string"
	 * in the resource-id instance overload.
	 */
	public static final int INVALID_ID = 0;

	/**
	 * Chooses the message from the exception code stored in the task result bundle. UNKNOWN and
	 * SERVICE_EXCEPTION show service_exception, TIME_OUT shows time_out. Any other code, or a null
	 * bundle, falls through to the try_again message.
	 */
	public static void showError(Context context, FragmentManager fm, Bundle data) {
		if(data != null) {
			int exception = TaskId.getException(data);
			switch(exception) {
				case TaskId.UNKNOWN:
				// Both codes share one message, and the return stops control from falling through
				// to the generic dialog below.
				case TaskId.SERVICE_EXCEPTION: {		instance(context, R.string.Oops, R.string.service_exception, INVALID_ID, R.string.OK, INVALID_ID).show(fm, null);} return;
				case TaskId.TIME_OUT: {		instance(context, R.string.Oops, R.string.time_out, INVALID_ID, R.string.OK, INVALID_ID).show(fm, null);} return;
				default:
					data.getInt(TaskId.HTTP_ERROR_CODE, Integer.MIN_VALUE);
					break;
			}
		}

		// Reached for a null bundle or any other exception code. With key INVALID_ID, the OK
		// button only closes the dialog.
		instance(context, R.string.Oops, R.string.try_again, INVALID_ID, R.string.OK, INVALID_ID)
			.show(fm, null);
	}

	/**
	 * Uses the Builder path so that real listener objects can be attached. The positive button
	 * dials the ast_phone string through Utils.Call, and the negative button runs the caller's
	 * listener.
	 */
	public static void showNotYourClientAnyMore(final Activity activity, DialogInterface.OnClickListener listener) {
		DialogFragment dialogFragment = createBuilder(activity)
				.setTitle(R.string.client_was_reassigned)
				.setMsg(R.string.client_was_reassigned_msg)
				.setOnPositiveListener(R.string.call_ast, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						Utils.Call(activity, activity.getString(R.string.ast_phone), false);
					}
				})
				.setOnNegativeListener(R.string.got_it, listener)
				.build();

		// The dialog is cancelable, so the back key can close it without running either listener.
		dialogFragment.setCancelable(true);

		dialogFragment.show(activity.getFragmentManager(), null);
	}

	/**
	 * A non-null error has its message inserted into the general_error format. A null error falls
	 * back to try_again.
	 */
	public static void showError(Context context, FragmentManager fragmentManager, SimpleAPIError error) {
		if(error != null) {
			String title = context.getString(R.string.Oops);
			String message = context.getString(R.string.general_error, error.getMessage());

			// Passing null as the positive label means no positive button is added.
			instance(title, message, null, context.getString(R.string.OK), INVALID_ID)
					.show(fragmentManager, null);
		}
		else
			instance(context, R.string.Oops, R.string.try_again, INVALID_ID, R.string.OK, INVALID_ID)
					.show(fragmentManager, null);
	}

	/**
	 * Resolves each resource id to a string, with 0 mapping to null so onCreateDialog leaves that
	 * part out. For example, yes=0 and no=R.string.OK give only a negative OK button. A null
	 * negative label still produces a plain Cancel button.
	 */
	public static AlertDialogFragment instance(Context context, int title, int msg, int yes, int no, int id) {
		return instance(
				title == 0 ? null : context.getString(title),
				msg == 0 ? null : context.getString(msg),
				yes == 0 ? null : context.getString(yes),
				no == 0 ? null : context.getString(no),
				id);
	}

	/**
	 * Everything goes into the arguments bundle rather than fields, because the framework keeps
	 * arguments when it recreates the fragment.
	 */
	public static AlertDialogFragment instance(String title, String msg, String yes, String no, int id) {
		AlertDialogFragment f = new AlertDialogFragment();

		// Supply input as an argument.
		Bundle args = new Bundle();
		args.putString("DIALOG_TITLE", title);
		args.putString("DIALOG_MSG", msg);
		args.putString("DIALOG_POSITIVE", yes);
		args.putString("DIALOG_NEGATIVE", no);
		args.putInt("DIALOG_KEY", id);

		f.setArguments(args);

		return f;
	}

	public static void showCallAgentHotLine(Context context, FragmentManager fragmentManager) {
		// The only helper here that sets both buttons and a non-zero key, so Call and Cancel both
		// reach DialogCallback with CALL_AGENT_HOTLINE.
		instance(context.getString(R.string.jalvivex_agent_hotline), context.getString(R.string.call_agent_hotline), context.getString(R.string.call), context.getString(R.string.cancel), CALL_AGENT_HOTLINE)
				.show(fragmentManager, null);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A null or empty title or message is simply not set on the builder.
		if (!Utils.isNullOrEmpty(getArguments().getString("DIALOG_TITLE")))
			builder.setTitle(getArguments().getString("DIALOG_TITLE"));
		if (!Utils.isNullOrEmpty(getArguments().getString("DIALOG_MSG")))
			builder.setMessage(getArguments().getString("DIALOG_MSG"));

		// Read once here and captured by both click listeners.
		final int key = getArguments().getInt("DIALOG_KEY", INVALID_ID);

		// positive clicks are forwarded to the activity's DialogCallback
		if (!Utils.isNullOrEmpty(getArguments().getString("DIALOG_POSITIVE")))
			builder.setPositiveButton(getArguments().getString("DIALOG_POSITIVE"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// If the activity does not implement DialogCallback, the click only logs an
					// error, and the dialog still closes.
					if (getActivity() instanceof DialogCallback) {
						if(key != INVALID_ID) ((DialogCallback) getActivity()).doPositiveClick(key);
					} else Log.e("Dialog Error", "Your activity must implement DialogCallback interface.");
				}
			});

		// negative clicks are forwarded to the activity's DialogCallback
		if (!Utils.isNullOrEmpty(getArguments().getString("DIALOG_NEGATIVE")))
			builder.setNegativeButton(getArguments().getString("DIALOG_NEGATIVE"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (getActivity() instanceof DialogCallback) {
						if(key != INVALID_ID) ((DialogCallback) getActivity()).doNegativeClick(key);
					} else Log.e("Dialog Error", "Your activity must implement DialogCallback interface.");
				}
			});
		else
			builder.setNegativeButton(R.string.cancel, null);

		// Create the AlertDialog object and return it
		return builder.create();
	}

	public static Builder createBuilder(Context context) {
		return new Builder(context);
	}

	/**
	 * Fluent wrapper whose setters forward directly to a single AlertDialog.Builder and return
	 * this, so calls can be chained.
	 */
	public static class Builder {
		Context context;
		AlertDialog.Builder builder;

		public Builder(Context context) {
			this.context = context;
			this.builder = new AlertDialog.Builder(context);
		}

		public Builder setTitle(@StringRes int title) {
			this.builder.setTitle(title);

			return this;
		}

		public Builder setTitle(String title) {
			this.builder.setTitle(title);

			return this;
		}

		public Builder setMsg(@StringRes int msg) {
			this.builder.setMessage(msg);

			return this;
		}

		public Builder setMsg(String msg) {
			this.builder.setMessage(msg);

			return this;
		}

		public Builder setOnPositiveListener(@StringRes int pos, DialogInterface.OnClickListener listener) {
			this.builder.setPositiveButton(pos, listener);

			return this;
		}

		public Builder setOnNegativeListener(@StringRes int neg, DialogInterface.OnClickListener listener) {
			this.builder.setNegativeButton(neg, listener);

			return this;
		}

		public Builder setOnPositiveListener(String pos, DialogInterface.OnClickListener listener) {
			this.builder.setPositiveButton(pos, listener);

			return this;
		}

		public Builder setOnNegativeListener(String neg, DialogInterface.OnClickListener listener) {
			this.builder.setNegativeButton(neg, listener);

			return this;
		}

		/**
		 * The new fragment receives this same builder object. Calling build twice gives two
		 * fragments that share it.
		 */
		public DialogFragment build() {
			BuiltDialogFragment dialogFragment = new BuiltDialogFragment();
			dialogFragment.builder = builder;
			return dialogFragment;
		}
	}

	/**
	 * Shows a Builder's dialog. The builder and its listeners can't be saved, so one recreated
	 * from saved state (after a rotation) shows nothing.
	 */
	public static class BuiltDialogFragment extends DialogFragment {
		/**
		 * Assigned directly by Builder.build rather than through arguments.
		 */
		AlertDialog.Builder builder;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Setting showsDialog to false before dismissing stops the fragment from calling
			// onCreateDialog, which would otherwise call create on the null builder.
			if (builder == null) {
				setShowsDialog(false);
				dismiss();
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return builder.create();
		}
	}

	/**
	 * Implemented by the activity that hosts an instance-created dialog. The id passed in is the
	 * dialog's key and is never INVALID_ID.
	 */
	public interface DialogCallback {
		void doPositiveClick(int id);

		void doNegativeClick(int id);
	}

	/**
	 * Click listener that broadcasts the removal of clientId through Notifications and then runs
	 * the activity's back handling, in that order.
	 */
	public static class onClientRemovedListener implements DialogInterface.OnClickListener {
		private Activity context;
		private String clientId;

		public onClientRemovedListener(Activity context, String clientId) {
			this.context = context;
			this.clientId = clientId;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Notifications.SendRemoveClientBroadcast(context, clientId);
			context.onBackPressed();
		}
	}
}
