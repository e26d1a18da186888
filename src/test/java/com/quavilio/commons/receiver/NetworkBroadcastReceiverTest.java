/*
 * Registers a NetworkBroadcastReceiver for connectivity broadcasts, changes the shadowed
 * connectivity state three times and checks the network and Wi-Fi flags the listener hears after
 * each change.
 */
package com.quavilio.commons.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.quavilio.commons.HttpRobolectricRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(HttpRobolectricRunner.class)
public class NetworkBroadcastReceiverTest {

	@Test
	public void tellsWhetherNetworkAndWifiAreAvailable() {
		Context context = RuntimeEnvironment.getApplication();
		final List<Boolean> told = new ArrayList<>();
		// Both callbacks append to one list, so the expected list also fixes their order: network
		// first, then Wi-Fi, for each broadcast.
		context.registerReceiver(new NetworkBroadcastReceiver(new NetworkBroadcastReceiver.OnNetworkListener() {
			public void onNetworkAvailable(boolean available) {
				told.add(available);
			}

			public void onWifiAvailable(boolean available) {
				told.add(available);
			}
		}), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Idling the main looper lets the receiver handle the broadcast before the next state
		// change.
		Runnable change = () -> {
			context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
		};
		change.run();
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		change.run();
		// With no active network both flags go false, even though the Wi-Fi info stays connected.
		connectivity.setActiveNetworkInfo(null);
		change.run();
		// Pairs per broadcast: default state gives true, false; connected Wi-Fi gives true, true;
		// no active network gives false, false.
		assertEquals(Arrays.asList(true, false, true, true, false, false), told);
	}

}
