/*
 * Shows the caller's photo and name from the intent extras and offers Accept and Reject. Accepting
 * sends "ACC:", starts an AudioCall to the caller and leaves only the End button. Reject and End
 * send "REJ:" or "END:" and then call close, and an "END:" from the caller heard by the listener
 * thread also leads to close. close ends the audio if it started, closes the listening socket so
 * that thread stops, and finishes the screen.
 */
package com.renbetor.wifichatnew.Wifi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renbetor.wifichatnew.R;
import com.renbetor.wifichatnew.Util.AudioCall;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The answering side of a call that Activity_MakeCall placed: accept, reject, or end it. Replies
 * go to the caller's UDP 1500; the caller's "END:" arrives on this side's UDP 1500.
 */
public class ReceiverCallActivity extends AppCompatActivity {
    private static final String LOG_TAG = "ReceiverCall";
    private static final int BROADCAST_PORT = 1500;
    private static final int BUF_SIZE = 1024;
    private AudioCall call;
    /**
     * Set only once AudioCall started without an exception; it is read and written only on the UI
     * thread.
     */
    private boolean IN_CALL = false;
    /**
     * Volatile because the listener thread assigns it and close, on the UI thread, closes it.
     */
    private volatile DatagramSocket socket;
    private Button bt_accept, bt_reject, bt_end;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_receiver_call);
        Intent intent = getIntent();
        // Stored in Activity_MakeCall's static field before any button can be pressed, because
        // acceptCall reads it back to address the audio.
        Activity_MakeCall.contactIp = intent.getStringExtra("ip");
        ImageView imageView = findViewById(R.id.activity_receiver_call_img);
        // "res" holds a file path, and the photo is cropped to a circle.
        Glide.with(getApplicationContext()).load(new File(intent.getStringExtra("res"))).apply(RequestOptions.circleCropTransform()).into(imageView);
        TextView txt_name = findViewById(R.id.activity_receiver_call_name);
        txt_name.setText(intent.getStringExtra("name"));
        bt_accept = findViewById(R.id.activity_receiver_call_accept);
        bt_reject = findViewById(R.id.activity_receiver_call_reject);
        bt_end = findViewById(R.id.activity_receiver_call_end);

        bt_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptCall();
            }
        });
        bt_reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_MakeCall.sendMessage("REJ:", BROADCAST_PORT);
                // Before an accept there is no audio to end, so close here only closes the socket
                // and finishes.
                close();
            }
        });
        bt_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_MakeCall.sendMessage("END:", BROADCAST_PORT);
                close();
            }
        });
        startListener();
    }

    private void acceptCall() {
        // ACC: is sent even if starting the audio below fails; that failure is only logged and the
        // buttons still switch to End.
        Activity_MakeCall.sendMessage("ACC:", BROADCAST_PORT);
        try {
            call = new AudioCall(InetAddress.getByName(Activity_MakeCall.contactIp), ReceiverCallActivity.this);
            call.startCall();
            IN_CALL = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
        bt_accept.setVisibility(View.GONE);
        bt_reject.setVisibility(View.GONE);
        bt_end.setVisibility(View.VISIBLE);
    }

    /** Ends the audio, stops listening and closes the screen. */
    private void close() {
        // Guards against End or a caller's END: arriving when no audio was started, for example
        // after a failed accept.
        if (IN_CALL) {
            call.endCall();
            IN_CALL = false;
        }
        if (socket != null) {
            // Closing makes the listener's blocked receive throw, so its thread ends through the
            // catch.
            socket.close();
        }
        finish();
    }

    private void startListener() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If port 1500 is already bound, the catch below ends the thread at once and a
                    // caller's END: is never heard.
                    socket = new DatagramSocket(BROADCAST_PORT);
                    byte[] buffer = new byte[BUF_SIZE];
                    // Datagrams longer than 1024 bytes are cut to that size; only the start of
                    // each is checked.
                    DatagramPacket packet = new DatagramPacket(buffer, BUF_SIZE);
                    while (true) {
                        socket.receive(packet);
                        // Any message that does not start with "END:" is ignored, and the loop
                        // waits for the next.
                        if (new String(buffer, 0, packet.getLength()).startsWith("END:")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // close touches views and IN_CALL, so it runs on the UI
                                    // thread.
                                    close();
                                }
                            });
                            // Ends the thread right away; close then closes the socket.
                            return;
                        }
                    }
                } catch (Exception e) {
                    // closed, or the port is taken
                    Log.i(LOG_TAG, "Listener ending: " + e);
                }
            }
        }).start();
    }
}
