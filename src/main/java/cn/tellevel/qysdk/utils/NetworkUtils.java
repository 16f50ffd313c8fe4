/*
 * Reports the device's IP address as text, either from the Wi-Fi connection info or by scanning
 * every network interface.
 */
package cn.tellevel.qysdk.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {
    /**
     * 获取Wifi  IP address
     *
     * @return IP address
     */
    public static String getWiFiIPAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int wifiIpAddress = wifiInfo.getIpAddress();

        return Formatter.formatIpAddress(wifiIpAddress);
    }

    public static String getDeviceIPAddress(boolean useWifi, Context context){
        try {
            String ipAddrString="";
            if(useWifi){
                ipAddrString = getWiFiIPAddress(context);
            }else {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                // Later matches overwrite earlier ones, so the result is the last non-loopback
                // address seen, which may be IPv6 or link-local. If there is none it stays "".
                for (NetworkInterface intf : interfaces) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            ipAddrString = addr.getHostAddress();
                        }
                    }
                }
            }
            return ipAddrString;
        } catch (Exception e) {
            FLogUtils.getInstance().e( "getDeviceIPAddress error", e);
        }
        // Reached only after an exception, so "Unavailable" signals failure, while "" means no
        // address was found.
        return "Unavailable";
    }
}
