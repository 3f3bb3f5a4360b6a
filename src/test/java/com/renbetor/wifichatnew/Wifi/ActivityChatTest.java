/*
 * Exercises Activity_Chat end to end over real sockets. setUp registers the user and adds the
 * friend BOB1, each test opens the chat through Device.openChat, and tearDown calls Device.stop().
 * Incoming data is injected as JSON with data_format and data fields over TCP port 8080. Results
 * are checked in three places: the rows the chat's adapter renders, the files under the WifiChat
 * folders, and the message lists of the Database. Because the peer loops back to this device, a
 * sent text shows up as a sent row followed by a received one.
 */
package com.renbetor.wifichatnew.Wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renbetor.wifichatnew.Db.Database;
import com.renbetor.wifichatnew.Device;
import com.renbetor.wifichatnew.Login.MainActivity;
import com.renbetor.wifichatnew.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** The chat with Bob, whose address is this device's own: what it sends to Bob comes back to it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityChatTest {

    @Before
    public void setUp() throws Exception {
        Device.start();
        Device.register();
        Device.friend("BOB1", "Bob Stone");
    }

    @After
    public void tearDown() throws Exception {
        Device.stop();
    }

    /**
     * Asks the adapter to inflate the row afresh instead of reading on-screen children, so rows
     * outside the visible area can be checked too.
     */
    private static View row(Activity_Chat chat, int position) {
        return chat.list_chat.getAdapter().getView(position, null, chat.list_chat);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The Database getters are only read after getMessageReceiver("BOB1") has run, which loads
     * BOB1's messages into them and into the static message_receiver_user.
     */
    private static Database stored() {
        Database db = Device.db();
        db.getMessageReceiver("BOB1");
        return db;
    }

    @Test
    public void sendWaitsForThePeerPhotoThenSendsTheMessage() throws Exception {
        // With Bob's profile photo deleted the send button must stay disabled; writing a new photo
        // at the same path must enable it without reopening the chat, so the test polls for that.
        assertTrue(Device.storage("WifiChat/profile/BOB1.jpg").delete());
        Activity_Chat chat = Device.openChat("BOB1");
        Button send = chat.findViewById(R.id.activity_chat_button_chatbox_send);
        // The chat box must have a laid-out width, and the send button must end within the screen
        // width in pixels.
        assertTrue(chat.findViewById(R.id.activity_chat_edittext_chatbox).getWidth() > 0
                && send.getRight() <= chat.getResources().getDisplayMetrics().widthPixels);
        assertFalse(send.isEnabled());
        Device.photo("WifiChat/profile/BOB1.jpg");
        Device.until(send::isEnabled);

        ((EditText) chat.findViewById(R.id.activity_chat_edittext_chatbox)).setText("hello bob");
        send.performClick();
        // Two rows are expected: one for the sent text and one for its echo from the loopback
        // peer.
        Device.until(() -> chat.list_chat.getCount() == 2);
        assertEquals("hello bob", text(row(chat, 0), R.id.row_send_message_text_message_body));
        View received = row(chat, 1);
        assertEquals("Bob Stone", text(received, R.id.row_receiver_message_text_message_name));
        assertEquals("hello bob", text(received, R.id.row_receiver_message_text_message_body));
        Database db = stored();
        // Both copies are stored with type msg; message_receiver_user is only checked for
        // containing both values, true for the sent row and false for the received one.
        assertEquals(Arrays.asList("hello bob", "hello bob"), db.getMessage_receiver_data());
        assertEquals(Arrays.asList("msg", "msg"), db.getMessage_receiver_data_type());
        assertTrue(Database.message_receiver_user.containsAll(Arrays.asList("true", "false")));
    }

    @Test
    public void receivedFilesAreWrittenShownAndStored() throws Exception {
        Activity_Chat chat = Device.openChat("BOB1");
        // Opening and resetting a connection before any data arrives checks that the listener on
        // 8080 keeps accepting, because the two messages below must still be received.
        try (Socket dropped = new Socket("127.0.0.1", 8080)) {
            dropped.setSoLinger(true, 0); // a connection that fails: reset, not closed
        }
        byte[] pdf = "%PDF-1.4 report".getBytes();
        // The file bytes travel as Base64 text inside the JSON, with the file extension in
        // data_format.
        String message = new JSONObject().put("data_format", "pdf").put("data", Base64.encodeToString(pdf, Base64.DEFAULT)).toString();
        Device.tcp(8080, message);
        // The same message is sent twice in quick succession, so the stored file names must differ
        // even when both arrive within the same second.
        Device.tcp(8080, message);
        Device.until(() -> chat.list_chat.getCount() == 2);
        View row = row(chat, 0);
        assertEquals("Bob Stone", text(row, R.id.row_receiver_file_text_message_name));
        // A pdf is labelled as a document file in the received row.
        assertEquals("Document File", text(row, R.id.row_receiver_file_text_message_body_txt_one));
        File[] files = Device.storage("WifiChat/DocumentMessage").listFiles();
        assertEquals("one file each, in the same second too", 2, files.length);
        Arrays.sort(files);
        for (File file : files) {
            // Each name starts with the sender id and an underscore, ends with the data_format as
            // extension, and contains no colon.
            assertTrue(file.getName(), file.getName().startsWith("BOB1_") && file.getName().endsWith(".pdf") && !file.getName().contains(":"));
            assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
        }
        Database db = stored();
        // The database keeps the written file paths in the same order as the sorted names, so the
        // names must sort in arrival order.
        assertEquals(Arrays.asList(files[0].getPath(), files[1].getPath()), db.getMessage_receiver_data());
        assertEquals(Arrays.asList("pdf", "pdf"), db.getMessage_receiver_data_type());
        // Both rows are received ones, hence false for each.
        assertEquals(Arrays.asList("false", "false"), Database.message_receiver_user);
    }

    @Test
    public void reopenedChatListensAgain() throws Exception {
        // A controller is kept so the same activity can be driven through pause, stop and destroy
        // later.
        ActivityController<Activity_Chat> left = Robolectric.buildActivity(Activity_Chat.class, new Intent().putExtra("id", "BOB1")).setup();
        // Once open, the chat binds ports 8080, 9514 and 1800; destroying it must release all
        // three.
        Device.until(() -> Device.taken(8080) && Device.taken(9514) && Device.taken(1800));
        left.pause().stop().destroy();
        Device.until(() -> !Device.taken(8080) && !Device.taken(9514) && !Device.taken(1800));
        // The flag must still be true after two seconds of main looper time, which fails if
        // anything the destroyed chat scheduled resets it.
        Database.setState_change(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("the left chat polls no more", Database.state_change);

        // A new chat must bind 8080 again and show a message sent to it.
        Activity_Chat chat = Device.openChat("BOB1");
        Device.tcp(8080, new JSONObject().put("data_format", "msg").put("data", "back again").toString());
        Device.until(() -> chat.list_chat.getCount() == 1);
    }

    @Test
    public void longPressCopiesTheMessage() throws Exception {
        // The message is stored before the chat opens, so it is the only row once the history has
        // loaded.
        Device.message("BOB1", "2026-01-01 10:00:00", "copy me", "msg", true);
        Activity_Chat chat = Device.openChat("BOB1");
        Device.until(() -> chat.list_chat.getCount() == 1);
        // The listener is called directly with a null view; only the position selects the message
        // to copy.
        chat.list_chat.getOnItemLongClickListener().onItemLongClick(chat.list_chat, null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void leavingSendsCloseAndThePeerIsTold() throws Exception {
        Activity_Chat chat = Device.openChat("BOB1");
        // Back press asks for confirmation. The positive button sends a close to the peer, which
        // is this device, so after MainActivity starts a second dialog reports the disconnect.
        chat.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to Exit Chat?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.until(() -> shadowOf(chat).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // Waits for a dialog other than the confirmation one instead of a fixed delay.
        Device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        assertEquals("Unfortunately, the other party is disconnected.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void tappingAFileRowOpensItOrShowsItsPath() throws Exception {
        // Each type is stored once as sent (i from 0 to 8) and once as received (i from 9 to 17);
        // only the first four types have a viewer type, listed in the same order.
        String[] types = {"img", "mp3", "mp4", "pdf", "word", "excel", "powerpoint", "rar", "zip"};
        String[] viewers = {"image/*", "audio/*", "video/mp4", "application/pdf"};
        for (int i = 0; i < 2 * types.length; i++) {
            // The seconds value runs from 10 to 27, giving each row its own ascending time so that
            // the list order follows i.
            Device.message("BOB1", "2026-01-01 10:00:" + (10 + i), "/files/f" + i, types[i % types.length], i < types.length);
        }
        Activity_Chat chat = Device.openChat("BOB1");
        Device.until(() -> chat.list_chat.getCount() == 2 * types.length);
        for (int i = 0; i < 2 * types.length; i++) {
            // Sent and received file rows use different ids for the clickable text.
            int open = i < types.length ? R.id.row_send_file_text_message_body_two : R.id.row_receiver_file_text_message_body_txt_two;
            row(chat, i).findViewById(open).performClick();
            Intent view = shadowOf(chat).getNextStartedActivity();
            // i % 9 picks the type. For i = 12 it is 3, pdf, so an ACTION_VIEW intent with
            // application/pdf and path /files/f12 is expected; for i = 13, word, no activity
            // starts and a toast shows the path instead.
            if (i % types.length < viewers.length) {
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(types[i % types.length], viewers[i % types.length], view.getType());
                assertEquals("/files/f" + i, view.getData().getPath());
            } else {
                assertNull(view);
                assertEquals("Path : /files/f" + i, ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void sharedFilesAreSentShownAndStored() throws Exception {
        // Permission is granted here, unlike in shareAsksForStoragePermissionFirst, so the chooser
        // opens at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        byte[] pdf = "%PDF-1.4 report".getBytes();
        Device.storage("Download").mkdirs();
        Files.write(Device.storage("Download/report.pdf").toPath(), pdf);
        // A dot file at the storage root must be left out of the chooser listing.
        Files.write(Device.storage(".hidden").toPath(), pdf);
        File jpg = Device.photo("DCIM/pic.jpg");
        Activity_Chat chat = Device.openChat("BOB1");

        chat.findViewById(R.id.activity_chat_file_share).performClick();
        Device.until(() -> chat.getFragmentManager().findFragmentByTag("SimpleFileChooserDialog") != null);
        ListView entries = Device.entries(chat);
        for (int i = 0; i < entries.getCount(); i++) {
            assertNotEquals(".hidden", entries.getItemAtPosition(i));
        }
        Device.choose(chat, "DCIM/");
        // ".." goes up one level, back to the root that holds Download.
        Device.choose(chat, "..");
        Device.choose(chat, "Download/");
        Device.choose(chat, "report.pdf");
        // The copy appears in DocumentMessage once the loopback peer has received it, so the test
        // polls for it.
        Device.until(() -> Device.storage("WifiChat/DocumentMessage").list().length == 1);
        assertArrayEquals(pdf, Files.readAllBytes(Device.storage("WifiChat/DocumentMessage").listFiles()[0].toPath()));
        // Row 0 is the sender's own row for the document.
        assertEquals("Document File", text(row(chat, 0), R.id.row_send_file_text_message_body_one));

        chat.findViewById(R.id.activity_chat_share_up).performClick();
        Device.until(() -> chat.getFragmentManager().findFragmentByTag("SimpleFileChooserDialog") != null);
        Device.choose(chat, "DCIM/");
        Device.choose(chat, "pic.jpg");
        Device.until(() -> Device.storage("WifiChat/ImageMessage").list().length == 1);
        assertArrayEquals(Files.readAllBytes(jpg.toPath()), Files.readAllBytes(Device.storage("WifiChat/ImageMessage").listFiles()[0].toPath()));
        Database db = stored();
        // For sent files the database keeps the source paths in Download and DCIM, not the
        // received copies.
        assertTrue(db.getMessage_receiver_data().containsAll(Arrays.asList(Device.storage("Download/report.pdf").getPath(), jpg.getPath())));

        // A .txt file is refused; only the start of the toast is fixed, since more text may
        // follow.
        Files.write(Device.storage("Download/notes.txt").toPath(), pdf);
        chat.findViewById(R.id.activity_chat_file_share).performClick();
        Device.until(() -> chat.getFragmentManager().findFragmentByTag("SimpleFileChooserDialog") != null);
        Device.choose(chat, "Download/");
        Device.choose(chat, "notes.txt");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("The file could not be sent."));

        // With nothing listening, even a supported pdf fails. The toast comes after a send in the
        // background, so the test polls for it.
        Device.stop(); // Bob is gone
        chat.findViewById(R.id.activity_chat_file_share).performClick();
        Device.until(() -> chat.getFragmentManager().findFragmentByTag("SimpleFileChooserDialog") != null);
        Device.choose(chat, "Download/");
        Device.choose(chat, "report.pdf");
        Device.until(() -> ShadowToast.getTextOfLatestToast().startsWith("The file could not be sent."));
    }

    @Test
    public void shareAsksForStoragePermissionFirst() throws Exception {
        Activity_Chat chat = Device.openChat("BOB1");
        chat.findViewById(R.id.activity_chat_file_share).performClick();
        Device.until(() -> shadowOf(chat).getLastRequestedPermission() != null);
        // Without a prior grant, pressing share requests read and write storage together and opens
        // no chooser.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(chat).getLastRequestedPermission().requestedPermissions);
        assertNull(chat.getFragmentManager().findFragmentByTag("SimpleFileChooserDialog"));
    }
}
