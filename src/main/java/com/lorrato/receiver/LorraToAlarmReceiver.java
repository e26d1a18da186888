/*
 * Schedules and cancels wake-up alarms that start LorraToAlarmService under a wake lock when they
 * fire. setAlarms first clears the old alarms. It then sets either one weekly repeating alarm per
 * listed weekday, using the weekday number as the PendingIntent request code, or one single alarm
 * for the next occurrence of the chosen time. LorraToAlarmBootReceiver is enabled after scheduling
 * and disabled on cancel.
 */
package com.lorrato.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.lorrato.service.LorraToAlarmService;

import java.util.Calendar;
import java.util.Date;

public class LorraToAlarmReceiver extends WakefulBroadcastReceiver { 
	
    private AlarmManager alarmMgr;
    
    /**
     * Hands the work to the service through startWakefulService, so the device stays awake until
     * the service calls completeWakefulIntent.
     */
    public void onReceive(Context context, Intent intent) {
        Intent startServiceIntent = new Intent(context, LorraToAlarmService.class);
        startWakefulService(context, startServiceIntent);
    }
    
    /**
     * Clears the alarms with request codes 1 to 7 and disables the boot receiver.
     */
    public void cancelAlarms(Context context) {
    	alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	if (alarmMgr!= null) {
    	    Intent intent = new Intent(context, LorraToAlarmReceiver.class);
    	    // Calendar.SUNDAY to SATURDAY are 1 to 7, which covers every weekday request code and
    	    // also code 1 of the single alarm. The intent must match the one used when scheduling,
    	    // or cancel finds nothing.
    	    for (int i=Calendar.SUNDAY; i<=Calendar.SATURDAY; i++) {
	    		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    		alarmMgr.cancel(alarmIntent);
	    		alarmIntent.cancel();
    	    }
    	}
    	
    	ComponentName receiver = new ComponentName(context, LorraToAlarmBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
    
	public void setAlarms(Context context, long time, String days) {
	
	    alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    
	    // Clearing first means a changed day list leaves no alarms behind for days no longer
	    // chosen. It also disables the boot receiver, which is enabled again at the end.
	    cancelAlarms(context);    
	    	
	    Intent intent = new Intent(context, LorraToAlarmReceiver.class);
	    String alarmDaysValues[] = null;
	    if (days != null) {
	    	// Days come as Calendar weekday numbers separated by pipes, e.g. "2|4" for Monday and
	    	// Wednesday. Each entry must parse as an integer, or parseInt throws.
	    	alarmDaysValues = days.trim().split("\\|");
	    }
	    
	    Calendar timeCal = Calendar.getInstance();
	    timeCal.setTimeInMillis(time);	    
	    
	    // A null or blank days string gives a one-off alarm instead. Splitting an empty string
	    // yields one empty element, which is why the first entry is checked.
	    if (alarmDaysValues != null && alarmDaysValues.length > 0 && !"".equals(alarmDaysValues[0])) {
	    	
	    	for (int i = 0; i<alarmDaysValues.length; i++) {
	    		
	    		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, Integer.parseInt(alarmDaysValues[i]), intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    		
			    Calendar calendar = Calendar.getInstance();
			    calendar.setTimeInMillis(System.currentTimeMillis());
			    calendar.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
			    calendar.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
			    calendar.set(Calendar.SECOND, 0);
			    calendar.set(Calendar.MILLISECOND, 0);
			    // Moves the date to the given weekday within the current week, so a day already
			    // past lands in the past and is pushed a week ahead. For example, on a Thursday a
			    // Monday target falls three days back and becomes next Monday.
			    calendar.set(Calendar.DAY_OF_WEEK, Integer.parseInt(alarmDaysValues[i]));
			    if(calendar.getTime().before( new Date() ) ) {
			        calendar.add(Calendar.DATE, 7);
			    }
			    alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
			    		AlarmManager.INTERVAL_DAY * 7, alarmIntent);
	    	}
	    	
	    } else {
	    	
	    	PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
	    	
	    	Calendar calendar = Calendar.getInstance();
		    calendar.setTimeInMillis(time);
		    calendar.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
		    calendar.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
		    calendar.set(Calendar.SECOND, 0);
		    calendar.set(Calendar.MILLISECOND, 0);
		    // If the chosen time has already passed today, the single alarm fires tomorrow at that
		    // time.
		    if(calendar.getTime().before( new Date() ) ) {
		        calendar.add(Calendar.DATE, 1);
		    }
		    alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
	    }
        
	    ComponentName receiver = new ComponentName(context, LorraToAlarmBootReceiver.class);
	    PackageManager pm = context.getPackageManager();
	
	    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	
	}
}
