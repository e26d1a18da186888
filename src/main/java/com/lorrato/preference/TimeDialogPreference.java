/*
 * Keeps a time of day as a long. The picker starts at the hour and minute of the stored millis. On
 * OK, the picked hour and minute are set on today's date and stored if the change listener accepts
 * them.
 */
package com.lorrato.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Chooses a time of day in a dialog and keeps it in the preferences as milliseconds.
 */
public class TimeDialogPreference extends DialogPreference {

	private TimePicker picker;

	public TimeDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		return picker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		Calendar calendar = Calendar.getInstance();
		// With nothing stored this is now, so the picker first opens at the current time.
		calendar.setTimeInMillis(getTime());
		picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			// Only hour and minute carry meaning: picking 7:30 stores today at 07:30:00.000 local
			// time, so the date part is the day the dialog closed.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
			calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			if (callChangeListener(calendar.getTimeInMillis())) {
				persistLong(calendar.getTimeInMillis());
			}
		}
	}

	/**
	 * The chosen time, or now when none has been chosen.
	 */
	public long getTime() {
		return getPersistedLong(System.currentTimeMillis());
	}

}
