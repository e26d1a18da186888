package com.lorrato.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Sets the alarms again after a reboot, from the choices LorraToPrefsFragment kept in
 * "lorrato_settings". LorraToAlarmReceiver enables it only while alarms are set.
 */
public class LorraToAlarmBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			SharedPreferences settings = context.getSharedPreferences("lorrato_settings", Context.MODE_PRIVATE);
			if (settings.getBoolean("alarm_pref_enabled", false)) {
				new LorraToAlarmReceiver().setAlarms(context, settings.getLong("alarm_pref_time", 0),
						settings.getString("alarm_pref_days", null));
			}
		}
	}

}
