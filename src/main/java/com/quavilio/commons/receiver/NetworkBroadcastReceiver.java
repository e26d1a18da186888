package com.quavilio.commons.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavilio.commons.util.NetworkUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Broadcast receiver para controlar la disponibilidad o no de la red.
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkBroadcastReceiver.class);

    private OnNetworkListener networkListener;

    /**
     * Interface de notificação de estado da rede.
     */
    public interface OnNetworkListener {

        /**
         * Indica se a rede se encontra disponível.
         *
         * @param networkAvailable {@code true} se a rede estiver disponível.
         */
        void onNetworkAvailable(boolean networkAvailable);

        /**
         * Indica se a rede WiFi se encontra disponível.
         *
         * @param wifiAvailable {@code true} se a rede WiFi estiver disponível.
         */
        void onWifiAvailable(boolean wifiAvailable);
    }

    /**
     * A null listener is allowed, and then broadcasts are only logged.
     */
    public NetworkBroadcastReceiver(OnNetworkListener networkListener) {
        this.networkListener = networkListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        LOG.debug("onReceive");

        if (networkListener != null) {

            // Every broadcast reports both states, network first and then Wi-Fi, even if only one
            // changed. Listeners can therefore receive repeated values.
            networkListener.onNetworkAvailable(NetworkUtils.isNetworkAvailable(context));
            networkListener.onWifiAvailable(NetworkUtils.isWifiAvailable(context));
        }
    }
}
