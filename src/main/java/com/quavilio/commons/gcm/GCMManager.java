/*
 * Registers the device with Google Cloud Messaging and caches the registration ID in
 * SharedPreferences, tied to the app's version code. registerPlayServices first checks Play
 * Services. It then reuses the stored ID for the current version or, if there is none, registers
 * on a background AsyncTask and stores the result. Each outcome is reported to the optional
 * listener. The context must be a FragmentActivity, because getGCMPreferences casts it to one.
 */
package com.quavilio.commons.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.quavilio.commons.util.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCMManager {

	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	private static final Logger LOG = LoggerFactory.getLogger(GCMManager.class);

	private OnGCMRegisterListener listener;

	private GoogleCloudMessaging gcm;
	private Context context;

	public GCMManager(Context context) {
		this.context = context;
	}

	public void setOnGCMRegisterListener(OnGCMRegisterListener listener) {
		this.listener = listener;
	}

	/**
	 * When an ID is reused or Play Services is missing, the listener is called right away on the
	 * calling thread. After a new registration it is called from onPostExecute.
	 */
	public void registerPlayServices(final String senderId) {
		if (Utils.checkPlayServices(context)) {
			gcm = GoogleCloudMessaging.getInstance(context);
			final String registrationId = getRegistrationId();

			if (!Utils.hasValue(registrationId)) {
				new AsyncTask<Void, Integer, String>() {
					// Returns an error message, or null when registration succeeded
					@Override
					protected String doInBackground(Void... params) {
						String msg = null;
						try {
							if (gcm == null) {
								gcm = GoogleCloudMessaging.getInstance(context);
							}

							String regId = gcm.register(senderId);

							LOG.info("Device registered, registration ID=" + regId);
							storeRegistrationId(regId);
						} catch (IOException e) {
							msg = "Error :" + e.getMessage();
							LOG.error(e.getMessage(), e);
						}
						return msg;
					}

					@Override
					protected void onPostExecute(String msg) {
						if (Utils.hasValue(msg)) {
							if (listener != null) {
								listener.onDeviceNotRegistered(msg);
							}
						} else {
							if (listener != null) {
								// The ID is read back from preferences instead of being passed
								// along, so the listener gets what storeRegistrationId saved for
								// the current version.
								listener.onDeviceRegistered(getRegistrationId());
							}
						}
					}
				}.execute();
			} else {
				if (listener != null) {
					listener.onDeviceRegistered(registrationId);
				}
			}
		} else {
			if (listener != null) {
				listener.onGooglePlayServicesNotSupported();
			}
		}
	}

	private void storeRegistrationId(String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// The version code is saved next to the ID so that getRegistrationId can reject the ID
		// after the app is updated.
		int appVersion = Utils.getVersionCode(context);

		LOG.info("Saving regId on app version " + appVersion);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, which is why this method is only called from the background
		// doInBackground.
		editor.commit();
	}

	public String getRegistrationId() {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, null);

		if (!Utils.hasValue(registrationId)) {
			LOG.info("Registration not found.");
			return null;
		}

		// A registration ID stored by another app version is not reused
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = Utils.getVersionCode(context);

		// For example, an ID saved at version 12 and read at version 13 gives null, so
		// registerPlayServices registers again.
		if (registeredVersion != currentVersion) {
			LOG.info("App version changed.");
			return null;
		}

		return registrationId;
	}

	private SharedPreferences getGCMPreferences(Context context) {
		// The preferences file is named after the package and is private to the app.
		return ((FragmentActivity) context).getSharedPreferences(Utils.getPackageName(context), Context.MODE_PRIVATE);
	}

	public interface OnGCMRegisterListener {

		void onDeviceRegistered(String registrationId);

		void onDeviceNotRegistered(String message);

		void onGooglePlayServicesNotSupported();

	}

}
