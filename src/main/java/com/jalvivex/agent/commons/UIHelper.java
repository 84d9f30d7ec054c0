/*
 * Static helpers for the agent app's screens: they start activities with fixed flags and extra
 * keys, open URLs, pass dialing and email to Utils, and show yes/no dialogs that report to an
 * OnAlertEventListener. They also queue tracking tasks for MyService through ServiceHelper and map
 * an urgency string to color and background resources. The methods share no state; each call
 * builds its own intent, dialog or request.
 */
package com.jalvivex.agent.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.jalvivex.agent.R;
import com.jalvivex.agent.activity.ContactReminderActivity;
import com.jalvivex.agent.activity.HomeActivity;
import com.jalvivex.agent.activity.LoginActivity;
import com.jalvivex.agent.activity.SaveNoteActivity;
import com.jalvivex.agent.activity.SearchClientActivity;
import com.jalvivex.agent.activity.UpdateUsActivity;
import com.jalvivex.agent.datas.JalvivexAgentAPI;
import com.jalvivex.agent.model.Client;
import com.jalvivex.agent.model.ClientInfo;
import com.jalvivex.agent.model.MessageType;
import com.jalvivex.agent.services.MyService;
import com.jalvivex.agent.tasks.TaskId;
import com.jalvivex.framework.service.ServiceHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UIHelper {
	public static void OpenSearchClient(Context context, @Nullable String sourceTag) {
		Intent intent = new Intent();
		intent.setClass(context, SearchClientActivity.class);
		// When no tag is given, the extra is absent rather than null.
		if (sourceTag != null) {
			intent.putExtra("NotificationManagerActivity",sourceTag);
		}
		// NEW_TASK with CLEAR_TASK discards the current task so the search screen becomes its only
		// activity, and also lets this be started from a non-Activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	public static void OpenClientProfile(Context context, Client.ClientList cl) {
		Intent intent = new Intent();
		intent.setClass(context, HomeActivity.class);
		// cl must implement Parcelable or the cast throws ClassCastException. HomeActivity starts
		// as the root of a fresh task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra(
                "HomeActivity.CLIENT_LIST_KEY", (Parcelable) cl);
		context.startActivity(intent);
	}

	public static final void backToHome(Context context) {
		backToHome(context, null);
	}

	/**
	 * All extras of b are copied in. Passing null, as the one-argument overload does, opens home
	 * with no extras.
	 */
	public static final void backToHome(Context context, Bundle b) {
		Intent intent = new Intent();
		intent.setClass(context, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (b != null) {
			intent.putExtras(b);
		}
		context.startActivity(intent);
	}

	/**
	 * With no task flags, the screen opens on top of the caller's task. The type is sent as its
	 * getCode() value, so it must be non-null. The three extra keys are shared with the save-note
	 * and contact-reminder launchers.
	 */
	public static void enterUpdateUsActivity(Context context, ClientInfo info, MessageType type,boolean notificationManagerActivity) {
		Intent intent = new Intent();
		intent.setClass(context, UpdateUsActivity.class);
		intent.putExtra("com.jalvivex.agent.model.clientinfo", info);
		intent.putExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", type.getCode());
		intent.putExtra("com.jalvivex.agent.NotificationManagerActivity",notificationManagerActivity);
		context.startActivity(intent);
	}

	public static void enterSaveNoteActivity(Context context, ClientInfo info, int eventCode,MessageType type,boolean notificationManagerActivity) {
		Intent intent = new Intent();
		intent.setClass(context, SaveNoteActivity.class);
		intent.putExtra("com.jalvivex.agent.model.clientinfo", info);
		// Only this launcher adds the event code extra.
		intent.putExtra("com.jalvivex.agent.EventCode", eventCode);
		intent.putExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", type.getCode());
		intent.putExtra("com.jalvivex.agent.NotificationManagerActivity",notificationManagerActivity);
		context.startActivity(intent);
	}

	public static void enterContactReminderActivity(Context context, ClientInfo info, MessageType type,boolean notificationManagerActivity) {
		Intent intent = new Intent();
		intent.setClass(context, ContactReminderActivity.class);
		intent.putExtra("com.jalvivex.agent.model.clientinfo", info);
		intent.putExtra("com.jalvivex.agent.Notifications.MESSAGE_TYPE", type.getCode());
		intent.putExtra("com.jalvivex.agent.NotificationManagerActivity",notificationManagerActivity);
		context.startActivity(intent);
	}

	/**
	 * gotoDial reports only the positive choice, while confirmBeforeQuitActivity reports both.
	 */
	public interface OnAlertEventListener {
		public void onPositiveBtnClicked();

		public void onNegativeBtnClicked();
	}

	public static void gotoDial(final Activity activity, final String phoneNum, final OnAlertEventListener listener) {
		new AlertDialog.Builder(activity).setTitle(phoneNum)
				.setPositiveButton("Call", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The listener hears the choice before dialing, so it is told even when no
						// dialer exists. On ActivityNotFoundException a toast is shown and the
						// explicit dismiss is skipped.
						if (listener != null) {
							listener.onPositiveBtnClicked();
						}
						try {
							Utils.Call(activity, phoneNum);
							dialog.dismiss();
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(activity, "You can't dial on this device", Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	@Deprecated
	static final public void openClientDetail(Context context, String clientId, String agentId) {
		// Nulls become empty strings because String.format renders a null argument as the text
		// null. clientId is passed before agentId to the template.
		if (agentId == null) {
			agentId = "";
		}
		if (clientId == null) {
			clientId = "";
		}
		Intent urlIntent = new Intent(
				Intent.ACTION_VIEW,
                Uri.parse(String.format(JalvivexAgentAPI.updateUrl, clientId, agentId)));
		context.startActivity(urlIntent);
	}

	@Deprecated
	static final public void goToJalvivex(Context context, String token) {
		// Same null-to-empty rule for the token before it is built into the URL.
		if (token == null) {
			token = "";
		}
		Intent urlIntent = new Intent(
				Intent.ACTION_VIEW,
                Uri.parse(JalvivexAgentAPI.getInstance().gotoJalvivex(token)));
		context.startActivity(urlIntent);
	}

	static final public void openEmail(Context context, String email) {
		Utils.Email(context, email, false);
	}

	static final public void requestAfterCallNotification(Context context, String clientId, String agentId) {
		// Each tracker queues its task for MyService with the same trailing 0L. The after-call and
		// call builders take agentId before clientId, but trackEmail's takes clientId first, so
		// keep each call's argument order when editing.
		ServiceHelper.getInstance(context).Request(TaskId.RESERVE_AFTER_CALL_TASK, TaskId.getReserveNotificationAfterCall(context, agentId, clientId),
				MyService.class, 0L);
	}

	static final public void trackCall(Context context, String clientId, String agentId, String phoneNumber) {
		ServiceHelper.getInstance(context).Request(TaskId.TRACK_CALL_TASK,
				TaskId.getTrackCall(context, agentId, clientId, phoneNumber), MyService.class, 0L);
	}

	static final public void trackEmail(Context context, String clientId, String agentId, String email) {
		ServiceHelper.getInstance(context).Request(TaskId.TRACK_EMAIL_TASK, TaskId.getTrackEmail(context, clientId, agentId, email),
				MyService.class, 0L);
	}

	/**
	 * SMS tracking passes no agent id.
	 */
	public static void trackSms(Context context, String clientId, String sms) {
		ServiceHelper.getInstance(context).Request(TaskId.TRACK_SMS_TASK, TaskId.trackSMS(context, clientId, sms),
				MyService.class, 0L);
	}

	public static AlertDialog confirmBeforeQuitActivity(final Activity activity, int title, int msg,
			final OnAlertEventListener listener) {
		AlertDialog dialog = null;
		// Returns null without showing anything when activity is null or finishing, so callers
		// must check the result.
		if (activity != null && !activity.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// A resource id of zero or less leaves out the title or message.
			if (title > 0) {
				builder.setTitle(title);
			}
			if (msg > 0) {
				builder.setMessage(msg);
			}

			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The listener is called unconditionally, so it must not be null.
					listener.onPositiveBtnClicked();
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onNegativeBtnClicked();
				}
			});
			// Back and outside touches cannot close the dialog, so the user has to pick Yes or No.
			builder.setCancelable(false);
			dialog = builder.create();
			dialog.show();
		} else {
			dialog = null;
		}

		return dialog;

	}

	public static void backConfirm(final Activity context, boolean isHomePage) {
		// Yes clears the task and opens home. No has no listener, so the dialog just closes.
		new AlertDialog.Builder(context).setTitle(R.string.back_alert_title).setMessage(R.string.back_alert_msg)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						backToHome(context);
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	public static void OpenLogin(Context context, Bundle b) {
		Intent intent = new Intent().setClass(context, LoginActivity.class).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// An empty bundle is treated like null, so the login screen gets no extras.
		if (b != null && b.size() > 0) {
			intent.putExtras(b);
		}
		context.startActivity(intent);
	}

	/**
	 * Returns {color resource, drawable resource}, and the whole string must be digits. "3" gives
	 * the type-3 pair, while "0" or "7" match no case and leave both entries at 0. "", "3a" or "
	 * 3" get black with the npcr background. A null urgency makes matcher throw
	 * NullPointerException.
	 */
	public static int[] FormatUrgency(String urgency) {
		int[] ret = new int[2];
		Pattern pattern = Pattern.compile("[0-9]+");
		Matcher matcher = pattern.matcher(urgency);
		if (matcher.matches()) {
			// A digit string beyond int range, such as "3000000000", passes the pattern but makes
			// Integer.valueOf throw NumberFormatException.
			int level = Integer.valueOf(urgency);
			switch (level) {
			case 1:
				ret[0] = R.color.client_type_1;

				ret[1] = R.drawable.bg_client_type_1;
				break;
			case 2:
				ret[0] = R.color.client_type_2;

				ret[1] = R.drawable.bg_client_type_2;
				break;
			case 3:
				ret[0] = R.color.client_type_3;

				ret[1] = R.drawable.bg_client_type_3;
				break;
			case 4:
				ret[0] = R.color.client_type_4;

				ret[1] = R.drawable.bg_client_type_4;
				break;
			case 5:
				ret[0] = R.color.client_type_5;

				ret[1] = R.drawable.bg_client_type_5;
				break;
			}
		} else {
			ret[0] = R.color.black;
			ret[1] = R.drawable.bg_client_type_npcr;
		}
		return ret;
	}
}
