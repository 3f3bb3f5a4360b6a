/*
 * Robolectric tests drive WifiActivity over loopback: UDP lines on port 50001 fill and empty its
 * peer list, a tapped peer gets a JSON request on TCP port 5858, and JSON written to the
 * activity's own port 5858 either raises a yes/no dialog (kind "1") or, as a reply (kind "2") from
 * the address held in the static Database.receiver_ip, opens Activity_Chat directly. Each test
 * must call open(), which stores the controller that tearDown destroys. tearDown then waits for
 * port 50001 to be released before Device.stop, so the next test starts with the port free.
 */
package com.renbetor.wifichatnew.Wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ListView;

import com.renbetor.wifichatnew.Db.Database;
import com.renbetor.wifichatnew.Device;
import com.renbetor.wifichatnew.R;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {
    /**
     * Assigned only by open(); tearDown dereferences it, so a test that never opens the activity
     * would fail in tearDown.
     */
    private ActivityController<WifiActivity> controller;

    @Before
    public void setUp() throws Exception {
        Device.start();
        Device.register();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        Device.until(() -> !Device.taken(50001));
        Device.stop();
    }

    private WifiActivity open() {
        // setup() runs the activity through create, start and resume, so its receivers are started
        // before the test goes on.
        controller = Robolectric.buildActivity(WifiActivity.class).setup();
        return controller.get();
    }

    /** Bob's side of the handshake, as Receiver_First reads it. */
    private static String bob(String kind) throws Exception {
        return peer(kind, "BOB1", "Bob Stone", "127.0.0.2");
    }

    private static String peer(String kind, String id, String name, String address) throws Exception {
        JSONObject data = new JSONObject();
        data.put(kind, kind);
        data.put("name", name);
        data.put("id", id);
        data.put("image", Base64.encodeToString(Files.readAllBytes(Device.photo("bob.jpg").toPath()), Base64.DEFAULT));
        data.put("receiveripadress", address);
        data.put("sendipadress", "127.0.0.1");
        return data.toString();
    }

    /** Writes to this device's Receiver_First from the peer's own address. */
    private static void from(String address, String text) throws Exception {
        // Binding the local side to the given address with port 0 makes the connection arrive from
        // that loopback address, which the activity can compare with Database.receiver_ip. Closing
        // the socket ends the stream the activity reads.
        try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), 5858, InetAddress.getByName(address), 0)) {
            socket.getOutputStream().write(text.getBytes());
        }
    }

    @Test
    public void listsPeersAndSendsTheTappedOneARequest() throws Exception {
        try (ServerSocket bobReceiverFirst = new ServerSocket(5858)) {
            WifiActivity wifi = open();
            ListView peers = wifi.findViewById(R.id.activity_wifi_peer_list);
            Device.until(() -> {
                // The datagram is resent on every poll, so it still counts when an earlier one
                // went out before the activity was listening.
                Device.udp("127.255.255.255", 50001, "ADD:/127.0.0.2/Bob Stone"); // as Bob's phone does every 2 s
                return peers.getCount() == 1;
            });
            assertEquals("Bob Stone", peers.getItemAtPosition(0));

            peers.performItemClick(null, 0, 0);
            // Without the timeout, accept would block forever if the tap sent nothing.
            bobReceiverFirst.setSoTimeout(10000);
            JSONObject request;
            try (Socket client = bobReceiverFirst.accept()) {
                // IOUtils.toString reads until the activity closes its end, so the whole JSON
                // arrives before parsing.
                request = new JSONObject(IOUtils.toString(client.getInputStream(), "UTF-8"));
            }
            assertEquals("1", request.getString("1"));
            assertEquals("Ada Lovelace", request.getString("name"));
            assertEquals("ME1", request.getString("id"));
            byte[] image = Base64.decode(request.getString("image"), Base64.DEFAULT);
            assertNotNull(BitmapFactory.decodeByteArray(image, 0, image.length));
            // Relative to peer(), the two addresses are swapped: our own request names us as
            // receiveripadress and Bob as sendipadress.
            assertEquals("127.0.0.1", request.getString("receiveripadress"));
            assertEquals("127.0.0.2", request.getString("sendipadress"));
            // The tap leaves Bob's address in the static field, the same state the reply test sets
            // by hand.
            assertEquals("127.0.0.2", Database.receiver_ip);
            assertEquals("Request sent to Bob Stone", ShadowToast.getTextOfLatestToast());

            // A BYE line with the same address and name takes the row out again.
            Device.udp("127.255.255.255", 50001, "BYE:/127.0.0.2/Bob Stone");
            Device.until(() -> peers.getCount() == 0);
        }
    }

    @Test
    public void rejectedRequestOnlyClosesTheDialogAndAdmittedOneOpensTheChat() throws Exception {
        WifiActivity wifi = open();
        // Sending before the activity holds 5858 would leave nothing listening for the request.
        Device.until(() -> Device.taken(5858));
        Device.tcp(5858, "hello"); // not a request: the next one is still heard
        Device.tcp(5858, bob("1"));
        Device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to contact Bob Stone ?", shadowOf(dialog).getMessage().toString());
        // After declining, no activity is started and BOB1 is not stored, so findFriendId gives
        // -1.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.until(() -> !dialog.isShowing());
        assertNull(shadowOf(wifi).getNextStartedActivity());
        assertEquals(-1, Device.db().findFriendId("BOB1"));

        // Clearing the recorded dialog lets the wait below see only the dialog raised by the
        // second request.
        ShadowAlertDialog.reset();
        Device.tcp(5858, bob("1"));
        Device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.until(() -> shadowOf(wifi).peekNextStartedActivity() != null);
        Intent chat = shadowOf(wifi).getNextStartedActivity();
        assertEquals(Activity_Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals("BOB1", chat.getStringExtra("id"));
        // A result of 0 instead of -1 shows that accepting stored Bob, along with his picture file
        // under WifiChat/profile.
        assertEquals(0, Device.db().findFriendId("BOB1"));
        assertTrue(Device.storage("WifiChat/profile/BOB1.jpg").isFile());
        assertEquals("127.0.0.2", Database.receiver_ip);
    }

    @Test
    public void replyToOurRequestOpensTheChatWithoutAsking() throws Exception {
        open();
        Device.until(() -> Device.taken(5858));
        controller.destroy(); // left without a chat: its receiver ends with it
        Device.until(() -> !Device.taken(5858));
        WifiActivity wifi = open();
        Device.until(() -> Device.taken(5858));
        Database.receiver_ip = "127.0.0.2"; // as tapping Bob does
        from("127.0.0.3", peer("2", "CAT2", "Cat Green", "127.0.0.3")); // Cat was not asked
        from("127.0.0.2", bob("2"));
        Device.until(() -> Device.db().findFriendId("BOB1") == 0);
        assertEquals(-1, Device.db().findFriendId("CAT2"));
        Device.until(() -> shadowOf(wifi).peekNextStartedActivity() != null);
        assertEquals(Activity_Chat.class.getName(), shadowOf(wifi).getNextStartedActivity().getComponent().getClassName());
        // A reply from the expected address opens the chat without raising any dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Device.storage("WifiChat/profile/BOB1.jpg").isFile());
        assertEquals("127.0.0.2", Database.receiver_ip);

        controller.destroy(); // after the chat, a new screen's receiver hears replies again
        WifiActivity again = open();
        Device.until(() -> Device.taken(5858));
        // The same reply from Bob opens the chat again on the fresh screen.
        from("127.0.0.2", bob("2"));
        Device.until(() -> shadowOf(again).peekNextStartedActivity() != null);
    }
}
