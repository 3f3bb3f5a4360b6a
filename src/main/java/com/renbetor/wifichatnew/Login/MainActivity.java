/*
 * Launcher screen that switches Wi-Fi on if it is off, resets the static chat state held in
 * Database, and routes to the next screen using the stored first-run status. Status 0 opens
 * Register. Any other value, including -1 from an empty start table, opens Activity_old_chat when
 * saved friends exist and WifiActivity otherwise. Each branch finishes the task, so Back does not
 * return to this screen.
 */
package com.renbetor.wifichatnew.Login;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.renbetor.wifichatnew.Db.Database;
import com.renbetor.wifichatnew.R;
import com.renbetor.wifichatnew.Wifi.Activity_old_chat;
import com.renbetor.wifichatnew.Wifi.WifiActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        boolean wifiEnabled = wifiManager.isWifiEnabled();

        if(!wifiEnabled){

            // The result of setWifiEnabled is ignored, so the flow continues even if Wi-Fi stays
            // off.
            wifiManager.setWifiEnabled(true);

        }

        Database database = new Database(getApplicationContext());

        // Static state outlives the activity within the same process, so it is reset here before
        // any screen reads it.
        database.getMessageClasses().clear();

        database.friend_name = "";
        database.friend_image = "";
        database.friend_id = "";

        database.receiver_ip = "";

        database.send_ip = "";

        try {

            int status = database.getStatus();

            if(status!=0){
                // Fills the static oldchat lists; their size then decides which screen opens.
                database.getFriendOldChat();

                if(database.getOldchat_id().size() > 0 ){

                    Intent intent1 = new Intent(MainActivity.this ,Activity_old_chat.class);
                    startActivity(intent1);

                    // finishAffinity needs API 16; on older devices only this activity is
                    // finished.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity();
                    } else {
                        finish();
                    }

                }else {
                    Intent intent1 = new Intent(MainActivity.this ,WifiActivity.class);

                    startActivity(intent1);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity();
                    } else {
                        finish();
                    }

                }
            }

            if (status == 0) {

                Intent intent = new Intent(MainActivity.this, Register.class);

                startActivity(intent);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    finishAffinity();
                } else {
                    finish();
                }

            }

        } catch (Exception ex) {
            // Any exception raised while reading the database is shown as a toast, and the app
            // then stays on this screen.
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();

        }





    }


}
