/*
 * Stores several picks of a list preference as one string. When the dialog is built, the stored
 * value is split into a checked flag per entry value, and clicks update those flags. On OK the
 * checked values are joined back in entry order and saved if the change listener accepts them.
 */
package com.lorrato.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.quavilio.commons.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list preference whose dialog allows several entries; its value is the chosen entry values
 * joined by "|", e.g. "2|4".
 */
public class MultipleChoiceListPreference extends ListPreference {

	private static final String SEPARATOR = "|";

	private boolean[] checked;

	public MultipleChoiceListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] values = getEntryValues();
		// The "|" is escaped because split takes a regex; with no stored value, nothing starts
		// checked.
		List<String> chosen = (getValue() != null) ? Arrays.asList(getValue().split("\\|")) : new ArrayList<String>();

		checked = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			checked[i] = chosen.contains(values[i].toString());
		}

		builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			CharSequence[] values = getEntryValues();
			List<CharSequence> chosen = new ArrayList<CharSequence>();
			// Walks in entry order, not stored order: with entry values 1 to 4 and a stored "4|2",
			// pressing OK without changes saves "2|4".
			for (int i = 0; i < values.length; i++) {
				if (checked[i]) {
					chosen.add(values[i]);
				}
			}

			String value = StringUtils.join(chosen, SEPARATOR);
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}

}
