package com.jalvivex.agent.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

/**
 * TimePickerDialog that keeps the picked time between a minimum and a maximum (inclusive, both
 * 00:00-23:59 by default). A time picked outside the range is moved back to the nearer bound, and
 * the listener is always handed a time inside it.
 */
public class RangeTimePickerDialog extends TimePickerDialog {

	private int minTime = 0;
	private int maxTime = 23 * 60 + 59;

	/** Last valid time shown, in minutes after midnight. */
	private int currentTime;

	public RangeTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener listener,
			int hourOfDay, int minute, boolean is24HourView) {
		super(context, listener, hourOfDay, minute, is24HourView);
		currentTime = hourOfDay * 60 + minute;
	}

	public void setMin(int hour, int minute) {
		minTime = hour * 60 + minute;
		updateTime(currentTime / 60, currentTime % 60);
	}

	public void setMax(int hour, int minute) {
		maxTime = hour * 60 + minute;
		updateTime(currentTime / 60, currentTime % 60);
	}

	/** Sets the picker to the given time, moved into the range first. */
	@Override
	public void updateTime(int hourOfDay, int minuteOfHour) {
		int clamped = clamp(hourOfDay * 60 + minuteOfHour);
		super.updateTime(clamped / 60, clamped % 60);
		currentTime = clamped;
	}

	/** Called by the picker on every change; a time outside the range is moved back into it. */
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		super.onTimeChanged(view, hourOfDay, minute);
		int time = hourOfDay * 60 + minute;
		if (clamp(time) != time) {
			updateTime(hourOfDay, minute);
		} else {
			currentTime = time;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE) {
			// Puts the last valid time back on the picker, which the base class reads for the listener.
			updateTime(currentTime / 60, currentTime % 60);
		}
		super.onClick(dialog, which);
	}

	private int clamp(int time) {
		return Math.min(Math.max(time, minTime), maxTime);
	}
}
