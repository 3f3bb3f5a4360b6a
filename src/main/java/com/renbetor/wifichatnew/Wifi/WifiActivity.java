/*
 * Finds peers on the local Wi-Fi and asks one of them to connect. onCreate works out this phone's
 * address and the subnet's broadcast address, starts a ContactManager on that broadcast address
 * and starts a Receiver_First thread. It then redraws the peer list from ContactManager's contacts
 * once a second on the main thread. Tapping a peer sends a JSON request over TCP port 5858 on a
 * background task. onDestroy stops the refresh, interrupts Receiver_First and ends ContactManager,
 * matching each start made in onCreate.
 */
package com.renbetor.wifichatnew.Wifi;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.renbetor.wifichatnew.Db.Database;
import com.renbetor.wifichatnew.R;
import com.renbetor.wifichatnew.Util.Contact_Info_Class;
import com.renbetor.wifichatnew.Util.ContactManager;
import com.renbetor.wifichatnew.Util.Receiver_First;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lists the phones on this Wi-Fi that announce themselves through ContactManager, and sends the
 * tapped one a connection request, which its Receiver_First answers.
 */
public class WifiActivity extends AppCompatActivity {
    private static final int REFRESH_INTERVAL = 1000; // milliseconds

    private Database db;
    private ContactManager contactManager;
    private Receiver_First receiver_first;
    /**
     * Read from the setting table: index 0 is the user id, 1 the name and 2 the photo path.
     */
    private ArrayList<String> myInfo;
    private String ownAddress;
    /**
     * Kept in the same order as the adapter's names, so a tapped position gives that peer's
     * address.
     */
    private final ArrayList<String> peerAddresses = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private final Handler handler = new Handler();
    private Runnable refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
        db = new Database(getApplicationContext());
        myInfo = db.myInfo();
        // Set before ContactManager is built below.
        ContactManager.Myname = myInfo.get(1);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        // Formatter takes the address int in WifiInfo's byte order, which DhcpInfo also uses.
        ownAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        db.send_ip = ownAddress;
        try {
            String broadcast = Formatter.formatIpAddress((dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask);
            // If this fails, contactManager stays null: the list stays empty and onDestroy skips
            // it.
            contactManager = new ContactManager(InetAddress.getByName(broadcast), ownAddress);
        } catch (Exception e) {
            Log.e("Hata", e.toString());
        }
        // Started here so that incoming connection requests are answered while this screen is
        // open.
        receiver_first = new Receiver_First(this, db);
        receiver_first.start();

        ListView list = findViewById(R.id.activity_wifi_peer_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connect(peerAddresses.get(position), adapter.getItem(position));
            }
        });

        refresh = new Runnable() {
            @Override
            public void run() {
                showPeers();
                // Reposts itself, so it repeats until onDestroy removes it.
                handler.postDelayed(this, REFRESH_INTERVAL);
            }
        };
        // Run once directly so the list fills without waiting a second.
        refresh.run();
    }

    private void showPeers() {
        if (contactManager == null) {
            return;
        }
        ArrayList<String> addresses = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        try {
            for (Map.Entry<String, Contact_Info_Class.Contact_info> contact : contactManager.getContacts().entrySet()) {
                // Drops this phone's own entry so that it does not list itself.
                if (!contact.getKey().equals(ownAddress)) {
                    addresses.add(contact.getKey());
                    names.add(contact.getValue().user_name);
                }
            }
        } catch (Exception e) {
            // the listener changed the contacts meanwhile: shown on the next refresh
            return;
        }
        // Compared by addresses only, so an unchanged list is not rebuilt on every tick. A changed
        // name under an unchanged address is not redrawn either.
        if (!addresses.equals(peerAddresses)) {
            peerAddresses.clear();
            peerAddresses.addAll(addresses);
            adapter.clear();
            adapter.addAll(names);
        }
    }

    private void connect(String address, String name) {
        // Stored before sending, and it stays set even if the send later fails.
        db.receiver_ip = address;
        try {
            JSONObject data = new JSONObject();
            data.put("1", "1");
            data.put("name", myInfo.get(1));
            data.put("id", myInfo.get(0));
            // The photo goes as the string Receiver_First.getStringImage makes from the bitmap
            // decoded at the saved path.
            data.put("image", receiver_first.getStringImage(BitmapFactory.decodeFile(myInfo.get(2))));
            // As the keys stand, receiveripadress carries this phone's address and sendipadress
            // the peer's.
            data.put("receiveripadress", ownAddress);
            data.put("sendipadress", address);
            new send(address, data.toString(), this).execute();
            // Shown once the task is queued, not on delivery; a failed send is only logged.
            Toast.makeText(getApplicationContext(), "Request sent to " + name, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("Hata", e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // Removed first so that no refresh runs against a ContactManager that is being stopped.
        handler.removeCallbacks(refresh);
        receiver_first.interrupt();
        if (contactManager != null) {
            contactManager.stopBroadcasting();
            contactManager.stopListening();
            contactManager.bye(myInfo.get(1)); // also wakes the listener to end
        }
        super.onDestroy();
    }

    /** Writes a connection request, or its reply, to the peer's Receiver_First. */
    public static class send extends AsyncTask<Void, Void, Void> {
        private static final int PERMISSION_PORT = 5858;
        private final String address;
        private final String data;

        public send(String address, String data, Activity activity) {
            this.address = address;
            this.data = data;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Opens one connection per request. The JSON is written with no length prefix and the
            // socket closes afterwards, so the end of the stream marks the end of the message.
            try (Socket socket = new Socket(InetAddress.getByName(address), PERMISSION_PORT);
                 DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                out.write(data.getBytes());
            } catch (Exception e) {
                Log.e("Hata", e.toString());
            }
            return null;
        }
    }
}
