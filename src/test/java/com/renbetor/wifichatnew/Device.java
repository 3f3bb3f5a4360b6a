package com.renbetor.wifichatnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renbetor.wifichatnew.Db.Database;
import com.renbetor.wifichatnew.Util.FileChooser;
import com.renbetor.wifichatnew.Util.Receiver_First;
import com.renbetor.wifichatnew.Util.Receiver_Message;
import com.renbetor.wifichatnew.Wifi.Activity_Chat;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
        // The bytes 7F 00 00 01 are read lowest byte first, giving 127.0.0.1. The broadcast works
        // out as 0x7F | 0xFFFFFF00 = 0xFFFFFF7F, which is 127.255.255.255.
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1, in WifiInfo's byte order
        dhcp.netmask = 0x000000FF; // 255.0.0.0
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Register's Picasso.get() needs the context that this provider records.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Runs the main looper, with the clock moving, until the condition holds or ten seconds pass. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // There are 200 rounds. Each moves the looper clock 100 ms and sleeps 50 ms of real time,
        // so the wait is about ten seconds of real time.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            // The real sleep gives the socket threads, which the looper clock does not drive, time
            // to run.
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    public static Database db() {
        // A new Database is made on each call, on the application context.
        return new Database(RuntimeEnvironment.getApplication());
    }

    public static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** Writes a small real JPEG photo at path under the external storage. */
    public static File photo(String path) throws Exception {
        File file = storage(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The state Register leaves: user ME1 "Ada Lovelace" with a photo, and the WifiChat folders. */
    public static void register() throws Exception {
        // A fixed id stands in for Register's random one, so that message rows can name ME1.
        db().setPersonSetting("ME1", "Ada", "Lovelace", photo("DCIM/me.jpg").getPath(), "UK");
        db().setStart();
        for (String folder : new String[]{"profile", "ImageMessage", "VideoMessage", "AudioMessage", "DocumentMessage"}) {
            storage("WifiChat/" + folder).mkdirs();
        }
    }

    /** A saved friend with a photo, made the chat partner at this device's own loopback address. */
    public static void friend(String id, String name) throws Exception {
        String path = photo("WifiChat/profile/" + id + ".jpg").getPath();
        db().addFriend(new ArrayList<>(Arrays.asList(id, name, path)));
        // These are static fields, so they hold for every later screen in this process until
        // changed.
        Database.friend_id = id;
        Database.friend_name = name;
        // With loopback, whatever is sent to the partner reaches this same machine's listeners.
        Database.receiver_ip = "127.0.0.1";
    }

    /** The entries of the open FileChooser dialog. */
    public static ListView entries(Activity activity) {
        // The tag must match the one Register passes to show.
        Dialog dialog = ((FileChooser) activity.getFragmentManager().findFragmentByTag("SimpleFileChooserDialog")).getDialog();
        return find(dialog.getWindow().getDecorView(), ListView.class);
    }

    /** A message_list row with a friend, as Activity_Chat stores a sent one (mine) or Receiver_Message a received one. */
    public static void message(String friend, String time, String data, String type, boolean mine) {
        // The mine flag is stored as the string "true" or "false".
        db().addMessageList(new ArrayList<>(Arrays.asList("ME1", time, data, type, friend, String.valueOf(mine))));
    }

    /** Picks the entry with this label in the open FileChooser dialog. */
    public static void choose(Activity activity, String label) {
        ListView list = entries(activity);
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) {
                // The clicked view is passed as null; FileChooser's handler uses only the
                // position.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    /** The first view of this type in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether something on this machine holds the port, for TCP or UDP. */
    public static boolean taken(int port) {
        // The port counts as free only if both binds succeed; try-with-resources releases both.
        try (ServerSocket tcp = new ServerSocket(port); DatagramSocket udp = new DatagramSocket(port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    public static void tcp(int port, String text) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(text.getBytes());
        }
    }

    public static void udp(String address, int port, String text) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            // text.length() counts chars, so the text must be single-byte, for example ASCII, for
            // the whole text to be sent.
            socket.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getByName(address), port));
        }
    }

    /** Opens the chat with a friend, and waits for its listeners on TCP 8080 and 9514 and UDP 1800. */
    public static Activity_Chat openChat(String id) throws Exception {
        Activity_Chat chat = Robolectric.buildActivity(Activity_Chat.class, new Intent().putExtra("id", id)).setup().get();
        // The listeners bind on their own threads, so openChat waits until all three ports are
        // held.
        until(() -> taken(8080) && taken(9514) && taken(1800));
        return chat;
    }

    /** Ends what the app's process takes with it on a phone: its listeners on fixed ports. */
    public static void stop() throws Exception {
        // These static fields are reached by reflection and may be null if never opened. Closing
        // them frees the fixed ports for the next test.
        close(Receiver_First.class, "message_socket");
        close(Receiver_Message.class, "message_socket");
        close(Activity_Chat.class, "disconnect_socket");
        close(Activity_Chat.class, "call_socket");
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void close(Class<?> type, String name) throws Exception {
        Closeable socket = (Closeable) field(type, name).get(null);
        if (socket != null) {
            socket.close();
        }
    }
}
