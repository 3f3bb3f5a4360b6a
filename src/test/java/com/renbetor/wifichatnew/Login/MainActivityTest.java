/*
 * Checks which screen the launcher activity opens. Each test builds MainActivity, asserts that it
 * finishes, and reads the class of the activity it started. Before that, each test calls
 * Device.start() and sets up state through Device to choose the branch: with nothing registered it
 * opens Register, with a registered user it opens WifiActivity, and with a user who has a friend
 * it opens Activity_old_chat.
 */
package com.renbetor.wifichatnew.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.renbetor.wifichatnew.Device;
import com.renbetor.wifichatnew.Wifi.Activity_old_chat;
import com.renbetor.wifichatnew.Wifi.WifiActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Device.start();
    }

    /**
     * Returns the class name of the first activity MainActivity started during setup; if it
     * started none, the null intent fails the test with a NullPointerException.
     */
    private static String nextScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstRunTurnsWifiOnAndOpensRegister() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Wifi is switched off first so the test can see that the first-run path turns it back on.
        wifi.setWifiEnabled(false);
        assertEquals(Register.class.getName(), nextScreen());
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void registeredUserWithoutFriendsGoesToWifiActivity() throws Exception {
        Device.register();
        assertEquals(WifiActivity.class.getName(), nextScreen());
    }

    @Test
    public void userWithFriendsGoesToOldChats() throws Exception {
        Device.register();
        // A single friend is enough to move the target from WifiActivity to the old-chat list.
        Device.friend("BOB1", "Bob Stone");
        assertEquals(Activity_old_chat.class.getName(), nextScreen());
    }
}
