/*
 * Lists the friends with earlier chats from the Database's old-chat lists, which the adapter and
 * both click handlers read by position. A tap opens Activity_old_chat_screen with that friend's
 * id. A long press asks for confirmation and then deletes the friend through DeletePerson. The
 * button opens WifiActivity to find a new peer.
 */
package com.renbetor.wifichatnew.Wifi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.renbetor.wifichatnew.Db.Database;
import com.renbetor.wifichatnew.R;

/**
 * The friends of earlier chats: a tap opens the history, a long press deletes the chat, and the
 * button starts a new one on the Wi-Fi screen.
 */
public class Activity_old_chat extends AppCompatActivity {
    private Database db;
    private Activity_old_chat_Adepter adepter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_chat);
        db = new Database(getApplicationContext());
        // Loads the old-chat lists before the getters below hand them to the adapter.
        db.getFriendOldChat();
        adepter = new Activity_old_chat_Adepter(this, db.getOldchat_id(), db.getOldchat_name(), db.getOldchat_image());
        ListView list = findViewById(R.id.activity_old_chat_list);
        list.setAdapter(adepter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Activity_old_chat.this, Activity_old_chat_screen.class);
                // The row position indexes the same id list the adapter was built from.
                intent.putExtra("id", db.getOldchat_id().get(position));
                startActivity(intent);
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder al = new AlertDialog.Builder(Activity_old_chat.this);
                al.setTitle("Delete Chat");
                al.setMessage("Do you want to delete the chat with " + db.getOldchat_name().get(position) + "?");
                al.setNegativeButton("No", null);
                al.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        db.DeletePerson(db.getOldchat_id().get(position));
                        // Reloads the lists after the delete, then asks the list to redraw.
                        db.getFriendOldChat();
                        adepter.notifyDataSetChanged();
                    }
                });
                al.show();
                // Returning true consumes the long press, so the tap handler does not also open
                // the chat.
                return true;
            }
        });

        Button bt_new = findViewById(R.id.activity_old_chat_new);
        bt_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished, so Back from WifiActivity returns here.
                startActivity(new Intent(Activity_old_chat.this, WifiActivity.class));
            }
        });
    }
}
