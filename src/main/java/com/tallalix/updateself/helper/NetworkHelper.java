/*
 * Opens HTTP connections and classifies the device's current network. The static
 * createHttpConnection overloads set connect and read timeouts, and route through the system
 * default HTTP proxy only when the active network is mobile and a proxy is set. Instance methods
 * query the ConnectivityManager on each call and map the active network to this class's own
 * integer codes and strings, which the is* checks compare against. The Wi-Fi MAC address is cached
 * in the static sWifiMac.
 */
package com.tallalix.updateself.helper;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

public final class NetworkHelper {
    private static final String TAG = "NetworkHelper";

    public static final int NETWORK_DISABLE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_CHN_UNICOM_WAP = 3;
    public static final int TYPE_WIMAX = 4;
    public static final int TYPE_UNKNOWN = 5;

    public static String CONNECTION_MOBILE_DEFAULT_HOST = "10.0.0.172";
    public static int CONNECTION_MOBILE_DEFAULT_PORT = 80;
    /**
     * Sentinel for sWifiMac: while sWifiMac holds this value, getLocalMacAddress queries the Wi-Fi
     * service again, and an empty result is reset to it.
     */
    public static final String DEFAULT_WIFI_MAC = "EXAMPLEDEFAULTWIFIMAC";
    /**
     * Milliseconds: 10000 is the 10 s connect timeout and 30000 below is the 30 s read timeout,
     * both used by the two-argument createHttpConnection.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int CONNECTION_SO_TIMEOUT = 30000;
    public static String sWifiMac = DEFAULT_WIFI_MAC;

    /**
     * getNetType compares these with the network's extra info by exact equals, so "3gwap" gives
     * TYPE_CHN_UNICOM_WAP while "3gnet" gives TYPE_MOBILE.
     */
    private static final String CHN_UNICOM_3GWAP = "3gwap";
    private static final String CHN_UNICOM_WAP = "uniwap";

    private Context mContext;
    private ConnectivityManager mConnectManager;

    public static HttpURLConnection createHttpConnection(Context context, String urlStr)
            throws MalformedURLException, IOException {
        return createHttpConnection(context, urlStr, CONNECTION_TIMEOUT, CONNECTION_SO_TIMEOUT);
    }

    /**
     * openConnection only creates the connection object; no traffic happens until the caller
     * connects or reads. A malformed urlStr throws from the URL constructor before any proxy
     * lookup.
     */
    public static HttpURLConnection createHttpConnection(Context context, String urlStr,
            int timeout, int soTimeout) throws MalformedURLException, IOException {
        URL url = new URL(urlStr);

        Proxy proxy = getProxy(context);
        HttpURLConnection conn = null;
        if (proxy != null) {
            conn = (HttpURLConnection) url.openConnection(proxy);
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }

        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(soTimeout);

        return conn;
    }

    private static Proxy getProxy(Context context) {
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivity.getActiveNetworkInfo();

        // Only an active network of plain TYPE_MOBILE uses a proxy; no active network, or any
        // other type, connects directly. An empty host or a port of -1 also yields null.
        if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
            String host = android.net.Proxy.getDefaultHost();
            int port = android.net.Proxy.getDefaultPort();

            if (!TextUtils.isEmpty(host) && (port > 0)) {
                InetSocketAddress sa = new InetSocketAddress(host, port);
                return new Proxy(Proxy.Type.HTTP, sa);
            }
        }

        return null;
    }

    public static boolean isWapConnection(Context context) {
        boolean bWap = false;
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Unlike getProxy, this inspects the mobile network whether or not it is active. The test
        // is a case-sensitive substring match, so "uniwap" gives true and "3gnet" gives false.
        NetworkInfo netInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
            String extraInfo = netInfo.getExtraInfo();
            if (extraInfo != null) {
                bWap = extraInfo.contains("wap");
            }
        }

        return bWap;
    }

    public NetworkHelper(Context context) {
        mContext = context;
        mConnectManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public int getNetType() {
        NetworkInfo info = mConnectManager.getActiveNetworkInfo();
        int netType;

        // No active network, or one reported unavailable, maps to NETWORK_DISABLE. Any type not
        // listed in the switch, such as Ethernet, falls to TYPE_UNKNOWN.
        if (info == null || !info.isAvailable()) {
            netType = NETWORK_DISABLE;
        } else {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    netType = TYPE_WIFI;
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    netType = TYPE_WIMAX;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    String extraInfo = info.getExtraInfo();
                    if (CHN_UNICOM_3GWAP.equals(extraInfo) || CHN_UNICOM_WAP.equals(extraInfo)) {
                        netType = TYPE_CHN_UNICOM_WAP;
                    } else {
                        netType = TYPE_MOBILE;
                    }
                    break;
                default:
                    netType = TYPE_UNKNOWN;
                    break;
            }
        }

        return netType;
    }

    public String getNetTypeString() {
        int type = getNetType();
        String typeName;

        switch (type) {
            case NETWORK_DISABLE:
                typeName = "none";
                break;
            case TYPE_WIFI:
                typeName = "wifi";
                break;
            case TYPE_MOBILE:
            case TYPE_CHN_UNICOM_WAP:
                typeName = "mobile";
                break;
            case TYPE_WIMAX:
                typeName = "wimax";
                break;
            default:
                typeName = "unknown";
        }

        return typeName;
    }

    public boolean isChinaUnicomWap() {
        return getNetType() == TYPE_CHN_UNICOM_WAP;
    }

    public boolean isMobileActive() {
        // Returns false for TYPE_CHN_UNICOM_WAP even though that network is mobile, so a caller
        // treating it as mobile also needs isChinaUnicomWap.
        return getNetType() == TYPE_MOBILE;
    }

    public boolean isWifiActive() {
        return getNetType() == TYPE_WIFI;
    }

    public boolean isNetEnable() {
        return getNetType() != NETWORK_DISABLE;
    }

    public static String getLocalMacAddress(Context context) {
        // Once a real address is cached, the Wi-Fi service is not queried again unless sWifiMac is
        // reset.
        if (!sWifiMac.equals(DEFAULT_WIFI_MAC)) {
            return sWifiMac;
        } else {
            try {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                // A null address, or an exception such as a missing Wi-Fi service, leaves the
                // sentinel in place. The sentinel is then returned, and the next call tries again.
                if (wifiInfo.getMacAddress() != null) {
                    sWifiMac = wifiInfo.getMacAddress();
                }
            } catch (Exception e) {
                // do nothing
            }

            if (TextUtils.isEmpty(sWifiMac)) {
                sWifiMac = DEFAULT_WIFI_MAC;
            }
            return sWifiMac;
        }
    }

    /**
     * Returns a ConnectivityManager type constant, not one of this class's codes, and only when
     * the intent's network and the active network are both connected and share a type; otherwise
     * it returns -1. Example: an intent reporting Wi-Fi while mobile is active gives -1. Missing
     * extras throw inside the try and also give -1.
     */
    public static int getAvailableNetworkType(Context context, Intent intent) {
        try {
            ConnectivityManager connetManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo intentNetworkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            boolean isIntentConnected =
                    intentNetworkInfo.getState() == NetworkInfo.State.CONNECTED ? true : false;

            NetworkInfo activeNetworkInfo = connetManager.getActiveNetworkInfo();
            boolean isActiveNetworkConnected =
                    activeNetworkInfo != null && activeNetworkInfo.isAvailable()
                            && activeNetworkInfo.isConnected() ? true : false;

            boolean isApnNetworkConnected =
                    isIntentConnected && isActiveNetworkConnected
                     && intentNetworkInfo.getType() == activeNetworkInfo.getType()
                            ? true
                            : false;

            if (isApnNetworkConnected) {
                return activeNetworkInfo.getType();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -1;
    }
}
