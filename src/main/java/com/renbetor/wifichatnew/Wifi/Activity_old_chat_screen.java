/*
 * Shows the stored conversation with one peer, chosen by the "id" intent extra, and lets the user
 * copy a message or open the Wi-Fi screen. onCreate clears the message list held by Database and
 * binds the adapter to it. It then fills the header and the peer's name, image path and profile id
 * from the old-chat lists, and starts background_work. That task reads the peer's stored rows off
 * the main thread and turns each supported row into a MessageClass.Message marked as the user's
 * own or the peer's. It appends them on the main thread while a blocking progress dialog is up.
 * The long-click handler indexes the same list by row position, so the list and the adapter must
 * stay in step.
 */
package com.renbetor.wifichatnew.Wifi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.renbetor.wifichatnew.Db.Database;
import com.renbetor.wifichatnew.R;
import com.renbetor.wifichatnew.Util.MessageClass;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Activity_old_chat_screen extends AppCompatActivity {
    private Database db;
    private String id;
    private ListView listView;
    private Activity_old_chat_screen_adepter adepter;
    private Button bt_wifi;
    private TextView txt_name;
    private ImageView img;
    /**
     * myname, mypath and myprofileid describe the local user, taken from Database.myInfo.
     * img_path, name and profileid describe the peer and stay null when no old-chat entry matches
     * id.
     */
    private String myname;
    private String mypath;
    private String myprofileid;
    private String img_path, name, profileid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_old_chat_screen);
        // id selects the peer. It is matched against getOldchat_id below and passed to
        // getMessageReceiver in the background task. It is null when the extra is absent.
        id = getIntent().getStringExtra("id");
        db = new Database(getApplicationContext());
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        listView = findViewById(R.id.activity_old_chat_screen_message_list);
        // ALWAYS_SCROLL moves the list to its last row whenever the data changes, so the newest
        // message shows after the background load notifies the adapter.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        bt_wifi = findViewById(R.id.activity_oldchatscreen_img_wifi_discovery);
        txt_name = findViewById(R.id.activity_oldchatscreen_name);
        img = findViewById(R.id.activity_oldchatscreen_img);

        // Clearing first keeps rows from an earlier visit out of the list, which Database holds
        // rather than this screen. The background task appends to it later.
        db.getMessageClasses().clear();
        db.getFriendOldChat();


        // myInfo is read by position: index 0 is the profile id, 1 the name and 2 the image path.
        // A list with fewer than three entries throws here, outside the try.
        ArrayList<String> myInfo = db.myInfo();
        myprofileid = myInfo.get(0);
        myname = myInfo.get(1);
        mypath = myInfo.get(2);

        try {

            // The adapter keeps this list object and reads it on every getCount and getView.
            // Additions to it therefore appear after notifyDataSetChanged without rebinding.
            List<MessageClass.Message> ml = db.getMessageClasses();
            adepter = new Activity_old_chat_screen_adepter(Activity_old_chat_screen.this, ml);
            listView.setAdapter(adepter);
        } catch (Exception e) {
            Log.e("Hata", e.toString());
        }
        // Linear search over the parallel old-chat lists. The first index whose id equals the
        // extra supplies the header text, the avatar and the peer fields used for incoming
        // messages. With no match, the header keeps its layout defaults and the peer fields stay
        // null.
        for (int i = 0; i < db.getOldchat_id().size(); i++) {
            if (db.getOldchat_id().get(i).equals(id)) {
                txt_name.setText(db.getOldchat_name().get(i));
                Picasso.get().load(new File(db.getOldchat_image().get(i))).into(img);
                img_path = db.getOldchat_image().get(i);
                name = db.getOldchat_name().get(i);
                profileid = db.getOldchat_id().get(i);
                break;
            }
        }
        // Started only after the peer fields are set, because doInBackground copies img_path, name
        // and profileid into every incoming message.
        new background_work(this).execute();
        bt_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_old_chat_screen.this, WifiActivity.class);
                startActivity(intent);
            }
        });

        // position indexes Database.getMessageClasses() directly, the same way the adapter's
        // getView(position) does. For a file message, getText() is the file path, so the path is
        // what gets copied. Returning false leaves the long press unconsumed.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData
                        .newPlainText(
                                "Source Text",
                                Database.getMessageClasses().get(position).getText());
                clipboard.setPrimaryClip(clip);
                // The toast text is read back from the clipboard rather than taken from the
                // message.
                Toast.makeText(getApplicationContext(), "The message has been copied.\nMessage : " + clipboard.getPrimaryClip().getItemAt(0).getText().toString(), Toast.LENGTH_LONG).show();
                return false;
            }
        });
    }

    /**
     * Loads the stored rows for the peer id. An indeterminate, non-cancelable progress dialog
     * covers the whole run: it is created in onPreExecute and dismissed in onPostExecute, both on
     * the main thread.
     */
    private class background_work extends AsyncTask<Void, Void, Void> {

        Activity activity;
        ProgressDialog progress;

        public background_work(Activity activity) {
            this.activity = activity;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progress.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(Activity_old_chat_screen.this);
            progress.setMessage("Please Wait....");
            progress.setCancelable(false);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setIndeterminate(true);
            progress.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Called first. The loop then reads several lists by the same index i: userid for the
            // count, message_receiver_user for the sender flag, and data, data type and date for
            // the message itself.
            db.getMessageReceiver(id);
            final List<MessageClass.Message> loaded = new ArrayList<>();
            for (int i = 0; i < db.getMessage_receiver_userid().size(); i++) {
                // Boolean.valueOf is true only for the text "true" in any letter case, and false
                // for anything else, including null. For example, "TRUE" yields a sent row built
                // with the local user, while "1" or "false" yields a received row built with the
                // peer fields.
                if (Boolean.valueOf(Database.message_receiver_user.get(i))) {
                    // Only these ten types become rows; any other type at index i is skipped. The
                    // list can therefore be shorter than the stored rows.
                    if (db.getMessage_receiver_data_type().get(i).equals("msg") ||
                            db.getMessage_receiver_data_type().get(i).equals("img") ||
                            db.getMessage_receiver_data_type().get(i).equals("mp4") ||
                            db.getMessage_receiver_data_type().get(i).equals("mp3") ||
                            db.getMessage_receiver_data_type().get(i).equals("pdf") ||
                            db.getMessage_receiver_data_type().get(i).equals("word") ||
                            db.getMessage_receiver_data_type().get(i).equals("excel") ||
                            db.getMessage_receiver_data_type().get(i).equals("powerpoint") ||
                            db.getMessage_receiver_data_type().get(i).equals("rar") ||
                            db.getMessage_receiver_data_type().get(i).equals("zip")) {
                        MessageClass.User user = new MessageClass.User();
                        user.img = mypath;
                        user.nickname = myname;
                        user.profileid = myprofileid;
                        // The fourth argument, true, is what the adapter reads through
                        // isBelongsToCurrentUser to choose the sent layouts.
                        MessageClass.Message message = new MessageClass.Message(db.getMessage_receiver_data().get(i), db.getMessage_receiver_data_type().get(i), user, true, db.getMessage_receiver_date().get(i));
                        // Kept aside: the list the adapter is bound to changes only on the main
                        // thread, once the loop ends.
                        loaded.add(message);
                    }

                } else {
                    if (db.getMessage_receiver_data_type().get(i).equals("msg") ||
                            db.getMessage_receiver_data_type().get(i).equals("img") ||
                            db.getMessage_receiver_data_type().get(i).equals("mp4") ||
                            db.getMessage_receiver_data_type().get(i).equals("mp3") ||
                            db.getMessage_receiver_data_type().get(i).equals("pdf") ||
                            db.getMessage_receiver_data_type().get(i).equals("word") ||
                            db.getMessage_receiver_data_type().get(i).equals("excel") ||
                            db.getMessage_receiver_data_type().get(i).equals("powerpoint") ||
                            db.getMessage_receiver_data_type().get(i).equals("rar") ||
                            db.getMessage_receiver_data_type().get(i).equals("zip")) {
                        MessageClass.User user = new MessageClass.User();
                        user.img = img_path;
                        user.nickname = name;
                        user.profileid = profileid;
                        // false marks the message as the peer's, which selects the receiver
                        // layouts that show the nickname and avatar set just above.
                        MessageClass.Message message = new MessageClass.Message(db.getMessage_receiver_data().get(i), db.getMessage_receiver_data_type().get(i), user, false, db.getMessage_receiver_date().get(i));
                        loaded.add(message);
                    }

                }
            }
            // Adapter changes must be made and signalled on the main thread.
            Activity_old_chat_screen.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    db.getMessageClasses().addAll(loaded);
                    adepter.notifyDataSetChanged();
                }
            });
            // The runnable is queued to the main thread before this return, so it is posted ahead
            // of onPostExecute, which dismisses the dialog.
            return null;
        }
    }

}
