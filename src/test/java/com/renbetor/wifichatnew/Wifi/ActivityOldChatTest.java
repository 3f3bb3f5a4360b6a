/*
 * Covers the list of past chats and the per-friend history screen. setUp stores two friends and
 * three text messages, lets MainActivity pick the old-chat list as it does for a user with
 * friends, and builds Activity_old_chat from the intent it started. Rows are inflated through the
 * adapters and read by view id. Clicks go through the ListView so that the activities' own
 * listeners run, and deletions are checked back in the Database.
 */
package com.renbetor.wifichatnew.Wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renbetor.wifichatnew.Db.Database;
import com.renbetor.wifichatnew.Device;
import com.renbetor.wifichatnew.Login.MainActivity;
import com.renbetor.wifichatnew.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityOldChatTest {
    private Activity_old_chat oldChats;
    private ListView friends;

    @Before
    public void setUp() throws Exception {
        Device.start();
        Device.register();
        Device.friend("BOB1", "Bob Stone");
        Device.friend("CAT2", "Cat Green");
        // Bob gets one sent and one received message and Cat gets one sent, so deleting Cat must
        // leave Bob's two intact.
        Device.message("BOB1", "2026-01-01 10:00:00", "hi bob", "msg", true);
        Device.message("BOB1", "2026-01-01 10:00:01", "hi ada", "msg", false);
        Device.message("CAT2", "2026-01-01 10:00:02", "hi cat", "msg", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is built from MainActivity's intent, so the friends above must exist before
        // MainActivity runs.
        oldChats = Robolectric.buildActivity(Activity_old_chat.class, shadowOf(main).getNextStartedActivity()).setup().get();
        friends = oldChats.findViewById(R.id.activity_old_chat_list);
    }

    /**
     * Inflates a fresh row for the position, so the check does not depend on what the ListView has
     * laid out.
     */
    private static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Fails with a NullPointerException if the activity started nothing.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void listsFriendsAndOpensTheHistory() throws Exception {
        // Friends are listed in the order they were added.
        assertEquals(2, friends.getCount());
        assertEquals("Bob Stone", text(friends, 0, R.id.row_old_chat_txt));
        assertEquals("Cat Green", text(friends, 1, R.id.row_old_chat_txt));
        // Position 0 is Bob, so the started intent must carry his id under the extra key id.
        friends.performItemClick(null, 0, 0);
        Intent history = shadowOf(oldChats).getNextStartedActivity();
        assertEquals("BOB1", history.getStringExtra("id"));

        Activity_old_chat_screen screen = Robolectric.buildActivity(Activity_old_chat_screen.class, history).setup().get();
        assertEquals("Bob Stone", ((TextView) screen.findViewById(R.id.activity_oldchatscreen_name)).getText().toString());
        ListView messages = screen.findViewById(R.id.activity_old_chat_screen_message_list);
        // Messages load asynchronously. The sent one renders with the send layout; the received
        // one uses the receiver layout, which also shows the friend's name.
        Device.until(() -> messages.getCount() == 2);
        assertEquals("hi bob", text(messages, 0, R.id.row_send_message_text_message_body));
        assertEquals("Bob Stone", text(messages, 1, R.id.row_receiver_message_text_message_name));
        assertEquals("hi ada", text(messages, 1, R.id.row_receiver_message_text_message_body));
        // Position 1 is the received message, so its body is what lands on the clipboard.
        messages.getOnItemLongClickListener().onItemLongClick(messages, null, 1, 1);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi ada", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Both the history screen's wifi icon and the list's new-chat button lead to WifiActivity.
        screen.findViewById(R.id.activity_oldchatscreen_img_wifi_discovery).performClick();
        assertEquals(WifiActivity.class.getName(), next(screen));
        oldChats.findViewById(R.id.activity_old_chat_new).performClick();
        assertEquals(WifiActivity.class.getName(), next(oldChats));
    }

    @Test
    public void longPressDeletesTheChatAndItsMessages() throws Exception {
        // Position 1 is Cat; the positive button of the confirmation dialog performs the delete.
        friends.getOnItemLongClickListener().onItemLongClick(friends, null, 1, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.until(() -> friends.getCount() == 1);
        assertEquals("Bob Stone", text(friends, 0, R.id.row_old_chat_txt));
        Database db = Device.db();
        // -1 means no friend with that id remains.
        assertEquals(-1, db.findFriendId("CAT2"));
        db.getMessageReceiver("CAT2");
        assertTrue(db.getMessage_receiver_data().isEmpty());
        // Bob's history keeps both of its messages.
        db.getMessageReceiver("BOB1");
        assertEquals(2, db.getMessage_receiver_data().size());
    }
}
