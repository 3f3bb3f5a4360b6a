package com.renbetor.wifichatnew;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The host's part that Android does on a phone, for the start example and the tests. */
public final class Device {

    private Device() {
    }

    /**
     * Gives the device a loopback Wi-Fi (127.0.0.1, netmask 255.0.0.0), so that every broadcast
     * and connection stays on this machine, and creates Picasso's provider from the manifest.
     */
    public static void start() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1, in WifiInfo's byte order
        dhcp.netmask = 0x000000FF; // 255.0.0.0
        shadowOf(wifi).setDhcpInfo(dhcp);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Runs the main looper, with the clock moving, until the condition holds or ten seconds pass. */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
