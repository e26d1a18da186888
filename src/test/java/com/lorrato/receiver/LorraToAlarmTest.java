/*
 * Checks the wake-up alarm end to end: the alarm settings screen schedules and cancels
 * AlarmManager alarms, a firing alarm leads through the receiver and service to the home activity
 * playing live, and boot schedules the saved alarm again. Settings live in the lorrato_settings
 * preferences, and the boot receiver component is enabled while an alarm is set and disabled once
 * it is cancelled. Each test reads the shadow AlarmManager and PackageManager state afterwards.
 */
package com.lorrato.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TimePicker;

import com.lorrato.Feed;
import com.lorrato.R;
import com.lorrato.activity.LorraToHomeActivity;
import com.lorrato.activity.LorraToHomeActivityTest;
import com.lorrato.fragment.LorraToPrefsFragment;
import com.lorrato.service.LorraToAlarmService;
import com.lorrato.stub.FeedServer;
import com.quavilio.commons.HttpRobolectricRunner;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(HttpRobolectricRunner.class)
public class LorraToAlarmTest {

	/**
	 * One week in milliseconds, the interval of each day's repeating alarm.
	 */
	private static final long WEEK = 7 * 24 * 60 * 60 * 1000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private int bootReceiverState() {
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, LorraToAlarmBootReceiver.class));
	}

	/**
	 * Ticks the given list positions in the latest dialog, confirms with the positive button, then
	 * idles so the choice is saved and the alarms rescheduled.
	 */
	private static void clickDialog(int... items) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int item : items) {
			dialog.getListView().performItemClick(null, item, item);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsScheduleWeeklyAlarmsAndCancelThem() throws Exception {
		// The feed server has to run because start waits for the recents list to fill.
		FeedServer server = Feed.serve(folder.getRoot(), null);
		try {
			LorraToHomeActivity activity = LorraToHomeActivityTest.start(null);
			shadowOf(activity).clickMenuItem(R.id.action_alarms);
			shadowOf(Looper.getMainLooper()).idle();
			LorraToPrefsFragment prefs = (LorraToPrefsFragment) activity.getSupportFragmentManager()
					.findFragmentById(R.id.content_container);
			ListView list = prefs.getListView();

			// Ticking the enable item, position 0, schedules one alarm at once, before any time or
			// day is chosen.
			list.performItemClick(null, 0, 0);
			assertEquals(1, alarms().size());

			list.performItemClick(null, 1, 1);
			// The time item opens a dialog whose custom view holds the TimePicker as its first
			// child.
			TimePicker picker = (TimePicker) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog()
					.findViewById(android.R.id.custom)).getChildAt(0);
			picker.setHour(7);
			picker.setMinute(30);
			clickDialog();
			list.performItemClick(null, 2, 2);
			// Position 2 opens the day choices; ticking positions 1 and 3 stores 2|4, the values
			// of Calendar.MONDAY and Calendar.WEDNESDAY.
			clickDialog(1, 3);

			assertEquals("2|4", app.getSharedPreferences("lorrato_settings", 0).getString("alarm_pref_days", null));
			List<ShadowAlarmManager.ScheduledAlarm> weekly = alarms();
			// One alarm per chosen day replaces the single one; their order is not fixed, so the
			// first may be either day.
			assertEquals(2, weekly.size());
			Calendar first = Calendar.getInstance();
			first.setTimeInMillis(weekly.get(0).triggerAtTime);
			assertTrue(first.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || first.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY);
			assertEquals(7, first.get(Calendar.HOUR_OF_DAY));
			assertEquals(30, first.get(Calendar.MINUTE));
			assertEquals(WEEK, weekly.get(0).interval);
			assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());

			// Unticked on a later visit of the screen
			activity.onBackPressed();
			shadowOf(activity).clickMenuItem(R.id.action_alarms);
			shadowOf(Looper.getMainLooper()).idle();
			prefs = (LorraToPrefsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_container);
			// Unticking cancels both alarms, saves the flag as false and disables the boot
			// receiver.
			prefs.getListView().performItemClick(null, 0, 0);
			assertEquals(0, alarms().size());
			assertFalse(app.getSharedPreferences("lorrato_settings", 0).getBoolean("alarm_pref_enabled", true));
			assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
		} finally {
			server.stop();
		}
	}

	@Test
	public void alarmStartsTheHomeActivityPlayingLive() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LorraToHomeActivityTest.LIVE),
				new ShadowMediaPlayer.MediaInfo(3600000, 100));
		// The receiver hands off to the service, whose intent handling is run directly here; the
		// service in turn starts the home activity with the alarm extra.
		new LorraToAlarmReceiver().onReceive(app, new Intent());
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(LorraToAlarmService.class, service).create().handleIntent();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertTrue(started.getBooleanExtra("alarm", false));

		LorraToHomeActivity activity = Robolectric.buildActivity(LorraToHomeActivity.class, started).setup().get();
		// 100 ms is the live stream's preparation delay, so after it the stream plays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(activity.findViewById(R.id.play_btn).isSelected());
		// Started from the alarm, the window also asks to turn the screen on.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
	}

	@Test
	public void bootSetsTheAlarmAgainOnceWhenNoDayIsChosen() {
		// Today's 6:45 may already be past when the test runs; the scheduled trigger must still
		// lie in the future and keep 6:45.
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, 6);
		time.set(Calendar.MINUTE, 45);
		// An empty days string means no chosen day, so boot schedules a single alarm with interval
		// 0 rather than weekly ones.
		app.getSharedPreferences("lorrato_settings", 0).edit().putBoolean("alarm_pref_enabled", true)
				.putLong("alarm_pref_time", time.getTimeInMillis()).putString("alarm_pref_days", "").commit();

		new LorraToAlarmBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		List<ShadowAlarmManager.ScheduledAlarm> once = alarms();
		assertEquals(1, once.size());
		assertEquals(0, once.get(0).interval);
		assertTrue(once.get(0).triggerAtTime > System.currentTimeMillis());
		time.setTimeInMillis(once.get(0).triggerAtTime);
		assertEquals(6, time.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, time.get(Calendar.MINUTE));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
	}

}
