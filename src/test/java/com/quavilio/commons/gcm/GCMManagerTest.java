/*
 * Exercises Play services registration with one listener that appends every outcome, an id, an
 * error message or "unsupported", to told. register notes the list size, starts registration,
 * idles the looper until a new entry appears and returns it. Play services count as present once
 * installPlayServices adds their package to the shadow PackageManager.
 */
package com.quavilio.commons.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.support.v4.app.FragmentActivity;

import com.quavilio.commons.HttpRobolectricRunner;
import com.quavilio.commons.MainLooper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HttpRobolectricRunner.class)
public class GCMManagerTest {

	private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	private final GCMManager gcm = new GCMManager(activity);
	private final List<String> told = new ArrayList<>();

	public GCMManagerTest() {
		gcm.setOnGCMRegisterListener(new GCMManager.OnGCMRegisterListener() {
			public void onDeviceRegistered(String id) {
				told.add(id);
			}

			public void onDeviceNotRegistered(String message) {
				told.add(message);
			}

			public void onGooglePlayServicesNotSupported() {
				told.add("unsupported");
			}
		});
	}

	private String register(String sender) throws Exception {
		int size = told.size();
		gcm.registerPlayServices(sender);
		MainLooper.idleUntil(() -> told.size() > size);
		return told.get(size);
	}

	private void installPlayServices() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	@Test
	public void registersAndReusesTheId() throws Exception {
		installPlayServices();
		String id = register("sender");
		assertTrue(id.startsWith("sender:"));
		// A second registration for the same sender gives the stored id back.
		assertEquals(id, register("sender"));
		assertEquals(id, gcm.getRegistrationId());
	}

	@Test
	public void dropsTheIdOfAnotherVersionAndReportsFailures() throws Exception {
		assertEquals("unsupported", register("sender"));
		installPlayServices();
		String id = register("sender");
		// Writes a different app version under appVersion in the preferences named after the
		// package; the stored id then reads as null.
		activity.getSharedPreferences(activity.getPackageName(), 0).edit().putInt("appVersion", 99).commit();
		assertNull(gcm.getRegistrationId());
		// An empty sender is reported through onDeviceNotRegistered with this message.
		assertEquals("Error :INVALID_SENDER", register(""));
		String again = register("sender");
		// Registering again after the version change yields a new id.
		assertNotEquals(id, again);
		assertEquals(again, gcm.getRegistrationId());
	}

}
