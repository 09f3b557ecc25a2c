/*
 * Tracks a Wi-Fi and a cellular Network received through a system network callback, opens URL
 * connections over one of them, and reports the active type to native code. init must run first:
 * it stores the ConnectivityManager and registers the callback, and every type check reads
 * capabilities through that manager. onAvailable stores a network by its transport, and both
 * callbacks recompute the active type, store it in the volatile field and pass its int to
 * onNetworkTypeChanged. The single instance is created before the static block runs nativeInit.
 */
package com.rennevik.legends;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class NetworkManager {
    /**
     * These ints, 0, 1 and 2, are what getNetworkType returns and what onNetworkTypeChanged
     * receives.
     */
    public enum NetworkType {
        NONE(0),
        CELLULAR(1),
        WI_FI(2);

        private final int value;

        NetworkType(int type) {
            this.value = type;
        }

        public int toInt() {
            return this.value;
        }
    }

    private static NetworkManager instance = new NetworkManager();
    private ConnectivityManager connectivityManager = null;
    /**
     * Each reference keeps the latest network of that transport seen by onAvailable; onLost does
     * not change them.
     */
    private AtomicReference<Network> wifiNetwork = new AtomicReference<>(null);
    private AtomicReference<Network> cellularNetwork = new AtomicReference<>(null);
    private AtomicBoolean cellularPermitted = new AtomicBoolean(false);
    private volatile NetworkType networkType = NetworkType.NONE;

    public static NetworkManager getInstance() {
        return instance;
    }
    private static native void nativeInit();
    public int getNetworkType() {
        return networkType.toInt();
    }

    public void init(Context context) {
        connectivityManager = context.getSystemService(ConnectivityManager.class);
        NetworkRequest netRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        connectivityManager.requestNetwork(netRequest, networkCallback);
    }

    public URLConnection openConnection(URL url) throws IOException {
        // Wi-Fi is the default. Cellular is chosen only when cellular use is permitted and the
        // active type is CELLULAR, which requires the stored Wi-Fi network to report no
        // capabilities. Example: with the Wi-Fi network reporting none, cellular up and permission
        // false, net stays the stale Wi-Fi reference, or null before any Wi-Fi was seen, which
        // throws.
        Network net = wifiNetwork.get();
        if (detectActiveNetworkType() == NetworkType.CELLULAR && cellularPermitted.get())
            net = cellularNetwork.get();
        if (net == null)
            throw new IOException("Network is null");
        return net.openConnection(url);
    }

    public void setCellularUsagePermission(boolean isAllowed) {
        cellularPermitted.set(isAllowed);
    }

    private NetworkType detectActiveNetworkType() {
        // Wi-Fi is checked first, so when both networks report capabilities the result is WI_FI.
        NetworkType wifiType = detectNetworkType(wifiNetwork.get());
        if (wifiType != NetworkType.NONE)
            return NetworkType.WI_FI;
        NetworkType cellularType = detectNetworkType(cellularNetwork.get());
        if (cellularType != NetworkType.NONE)
            return NetworkType.CELLULAR;
        return NetworkType.NONE;
    }

    /**
     * A null capabilities result gives NONE, and a network with both transports counts as WI_FI.
     */
    private NetworkType detectNetworkType(Network network) {
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        if (networkCapabilities == null)
            return NetworkType.NONE;
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            return NetworkType.WI_FI;
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            return NetworkType.CELLULAR;
        return NetworkType.NONE;
    }

    private native void onNetworkTypeChanged(int type);

    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            NetworkType type = detectNetworkType(network);
            if (type == NetworkType.WI_FI)
                wifiNetwork.set(network);
            if (type == NetworkType.CELLULAR)
                cellularNetwork.set(network);
            // The active type is recomputed from both stored networks, not from the new one alone.
            networkType = detectActiveNetworkType();
            onNetworkTypeChanged(networkType.toInt());
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
            networkType = detectActiveNetworkType();
            onNetworkTypeChanged(networkType.toInt());
        }

    };

    static {
        nativeInit();
    }
}
