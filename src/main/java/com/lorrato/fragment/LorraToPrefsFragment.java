/*
 * Loads the alarm preference screen from XML and, while the fragment is resumed, reacts to every
 * shared preference change. Each change copies the alarm on/off flag into the lorrato_settings
 * file; when alarms are on, it also copies the time and days and schedules alarms through the
 * receiver, and when the check box is turned off it cancels them. Listening starts in onResume and
 * stops in onPause, so changes are handled only between the two.
 */
package com.lorrato.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;

import com.lorrato.R;
import com.lorrato.preference.MultipleChoiceListPreference;
import com.lorrato.preference.TimeDialogPreference;
import com.lorrato.receiver.LorraToAlarmReceiver;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LorraToPrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final Logger LOG = LoggerFactory.getLogger(LorraToPrefsFragment.class);
	
	/**
	 * One receiver instance is kept for both setting and cancelling alarms.
	 */
	private LorraToAlarmReceiver alarm = new LorraToAlarmReceiver(); 

	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.alarmes_prefs);
	}

	/**
	 * (non-Javadoc)
	 * @see com.github.machinarius.preferencefragment.PreferenceFragment#onResume()
	 */
	public void onResume() {
	    super.onResume();
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}


	@Override
	public void onPause() {
	    super.onPause();
	    // Unregistering here pairs with the registration in onResume, so no change is handled
	    // while paused.
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
 
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		SharedPreferences settings = getActivity().getSharedPreferences("lorrato_settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Preference values are copied into the separate lorrato_settings file, private to the
		// app.
		editor.putBoolean("alarm_pref_enabled", ((CheckBoxPreference)findPreference("alarm_pref_enabled")).isChecked());
		// While the box is checked, a change to any key rewrites time and days and sets the alarms
		// again.
		if ( ((CheckBoxPreference)findPreference("alarm_pref_enabled")).isChecked() ) {
			editor.putLong("alarm_pref_time", ((TimeDialogPreference)findPreference("alarm_pref_time")).getTime());
			editor.putString("alarm_pref_days", ((MultipleChoiceListPreference)findPreference("alarm_pref_days")).getValue());
	        editor.apply();
			alarm.setAlarms(getActivity().getApplicationContext(), ((TimeDialogPreference)findPreference("alarm_pref_time")).getTime(), ((MultipleChoiceListPreference)findPreference("alarm_pref_days")).getValue());
		} else if (key.equals("alarm_pref_enabled")) {													// Cancel alarms when they get disabled
			// Reached only when the check box itself was turned off; a change to another key while
			// it is off applies nothing.
			editor.apply();
			alarm.cancelAlarms(getActivity().getApplicationContext());
		}
	}
	
}
