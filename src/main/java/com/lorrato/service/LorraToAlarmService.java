/*
 * Runs when an alarm fires: it opens the home activity with the "alarm" extra set to true, then
 * releases the wake lock the receiver took. NEW_TASK is needed because the start comes from a
 * service rather than an activity, and CLEAR_TOP clears any activities above an existing home
 * instance.
 */
package com.lorrato.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorrato.activity.LorraToHomeActivity;
import com.lorrato.receiver.LorraToAlarmReceiver;

public class LorraToAlarmService extends IntentService{
	
	public LorraToAlarmService() {
		super("LorraToService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// A failure to start the activity is only printed, so completeWakefulIntent below still
		// runs.
		try {
			Intent homeIntent = new Intent(getApplicationContext(), LorraToHomeActivity.class);
			homeIntent.putExtra("alarm", true);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(homeIntent);
		} catch(Exception e){
			e.printStackTrace();
		}
		// Releases the wake lock that the receiver's startWakefulService took.
		LorraToAlarmReceiver.completeWakefulIntent(intent);
		
	}

}
