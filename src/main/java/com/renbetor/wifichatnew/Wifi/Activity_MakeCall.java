/*
 * Screen for placing an outgoing voice call over UDP. onCreate reads the caller name, contact
 * name, contact IP and avatar path from the intent. It starts a listener thread on port 1500 and
 * sends "CAL:" plus the caller name to the contact on port 1800. The listener acts on the first
 * four characters of each datagram. "ACC:" from the contact's address starts an AudioCall and a
 * one-second timer, "REJ:" or "END:" ends the call, and 15 seconds of silence before acceptance
 * also ends it. endCall stops the loop, stops the timer, ends the audio, tells the peer "END:" and
 * finishes.
 */
package com.renbetor.wifichatnew.Wifi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renbetor.wifichatnew.R;
import com.renbetor.wifichatnew.Util.AudioCall;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class Activity_MakeCall extends AppCompatActivity {
    /**
     * Static so the static sendMessage can target it; each new instance overwrites it in onCreate.
     */
    public static String contactIp;
    private static final String LOG_TAG = "MakeCall";
    /**
     * Volatile because the UI thread (via endCall) and the listener thread both write these flags,
     * and the listener loop reads them.
     */
    private volatile boolean LISTEN = true;
    private volatile boolean IN_CALL = false;
    private AudioCall call;
    private String contactName;
    private String displayName;
    private final static int BUF_SIZE = 1024;
    private final static int BROADCAST_PORT = 1500;
    private TextView txt_time;
    private Runnable runnable_time;
    private long time = 0;
    /**
     * Created on the main thread together with the activity, so the timer runnable runs on the UI
     * thread and may touch txt_time.
     */
    private Handler handler_time = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_makecall);
        imageView = findViewById(R.id.activity_make_call_img);
        Intent intent = getIntent();
        displayName = intent.getStringExtra("name");
        contactName = intent.getStringExtra("receivername");
        contactIp = intent.getStringExtra("ip");
        String resources = intent.getStringExtra("res");
        // A missing "res" extra makes new File(null) throw here.
        Glide.with(getApplicationContext()).load(new File(resources)).apply(RequestOptions.circleCropTransform()).into(imageView);
        TextView callingText = findViewById(R.id.textViewCalling);
        txt_time = findViewById(R.id.activity_make_call_time);
        String callingString = "Calling: " + contactName;
        callingText.setText(callingString);

        startListener();
        makeCall();

        ImageButton cancelButton = findViewById(R.id.buttonEndCall);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCall();
            }
        });
    }

    private void makeCall() {
        // The call request goes to port 1800, while replies are expected on BROADCAST_PORT 1500.
        sendMessage("CAL:" + displayName, 1800);
    }

    /**
     * Called both from the button on the UI thread and from the listener thread. It sends "END:"
     * even when the peer has already sent REJ: or END:.
     */
    private void endCall() {
        stopListener();
        handler_time.removeCallbacks(runnable_time);
        if (IN_CALL) {
            call.endCall();
        }
        sendMessage("END:", BROADCAST_PORT);
        finish();
    }

    private void startListener() {
        LISTEN = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If port 1500 cannot be bound, the SocketException handler at the bottom ends
                    // the call at once.
                    DatagramSocket socket = new DatagramSocket(BROADCAST_PORT);
                    // Each receive waits at most 15 seconds. Before acceptance a timeout ends the
                    // call; after acceptance it only loops again, so LISTEN is rechecked at least
                    // every 15 seconds.
                    socket.setSoTimeout(15000);
                    byte[] buffer = new byte[BUF_SIZE];
                    DatagramPacket packet = new DatagramPacket(buffer, BUF_SIZE);

                    while (LISTEN) {
                        try {
                            Log.i(LOG_TAG, "Listening for packets");
                            socket.receive(packet);
                            // Decodes only the bytes of this datagram, in the platform default
                            // charset.
                            String data = new String(buffer, 0, packet.getLength());
                            Log.i(LOG_TAG, "Packet received from " + packet.getAddress() + " with contents: " + data);
                            // "CAL:Ann" gives "CAL:", while a payload shorter than four
                            // characters, such as "OK", is used whole.
                            String action = data.length() >= 4 ? data.substring(0, 4) : data;

                            // Acceptance counts only from the dialed address, which is resolved
                            // again for each packet.
                            if (action.equals("ACC:") && packet.getAddress().equals(InetAddress.getByName(contactIp))) {
                                call = new AudioCall(packet.getAddress(), Activity_MakeCall.this);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        txt_time.setVisibility(View.VISIBLE);
                                    }
                                });
                                // Reposts itself every 1000 ms on handler_time. For example, time
                                // 75 becomes 75000 ms and then "00 : 01 : 15".
                                runnable_time = new Runnable() {
                                    public void run() {
                                        time = time + 1;
                                        txt_time.setText(formatMilliSecondsToTime(time * 1000));
                                        handler_time.postDelayed(runnable_time, 1000);
                                    }
                                };
                                handler_time.post(runnable_time);
                                // IN_CALL is set only after startCall returns, so endCall skips
                                // call.endCall() if it runs before then.
                                call.startCall();
                                IN_CALL = true;
                            } else if (action.equals("REJ:")) {
                                // Unlike ACC:, REJ: and END: are accepted from any sender address.
                                endCall();
                            } else if (action.equals("END:")) {
                                endCall();
                            } else {
                                Log.w(LOG_TAG, packet.getAddress() + " sent invalid message: " + data);
                            }
                        } catch (SocketTimeoutException e) {
                            if (!IN_CALL) {
                                Log.i(LOG_TAG, "No reply from contact. Ending call");
                                // The socket is closed here because return skips the close after
                                // the loop.
                                socket.close();
                                endCall();
                                return;
                            }
                        } catch (IOException e) {
                            // keep listening
                        }
                    }

                    // Reached once stopListener has cleared LISTEN and the current receive has
                    // returned or timed out.
                    Log.i(LOG_TAG, "Listener ending");
                    socket.disconnect();
                    socket.close();

                } catch (SocketException e) {
                    Log.e(LOG_TAG, "SocketException in Listener");
                    endCall();
                }
            }
        }).start();
    }

    private void stopListener() {
        LISTEN = false;
    }

    /**
     * Each send runs on a new thread with its own unbound socket, and try-with-resources closes
     * it. Sends do not wait for each other, so their order is not guaranteed.
     */
    public static void sendMessage(final String message, final int port) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    InetAddress address = InetAddress.getByName(contactIp);
                    byte[] buffer = message.getBytes();
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, port);
                    socket.send(packet);
                } catch (UnknownHostException e) {
                    Log.e(LOG_TAG, "Failure. UnknownHostException in sendMessage: " + contactIp);
                } catch (SocketException e) {
                    Log.e(LOG_TAG, "Failure. SocketException in sendMessage: " + e);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Failure. IOException in sendMessage: " + e);
                }
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Hata", "Onpause");
        onRestart();
    }

    private ImageView imageView;

    /**
     * The hour wraps at 24. For example, 3725000 ms is 3725 s, which gives "01 : 02 : 05".
     */
    private String formatMilliSecondsToTime(long milliseconds) {
        long seconds = milliseconds / 1000;
        long second = seconds % 60;
        long minute = (seconds / 60) % 60;
        long hour = (seconds / (60 * 60)) % 24;
        return twoDigitString(hour) + " : " + twoDigitString(minute) + " : " + twoDigitString(second);
    }

    /**
     * Pads values below 10 to two digits: 7 becomes "07" and 0 becomes "00". Values of 10 and up
     * are returned as is.
     */
    private String twoDigitString(long number) {
        if (number == 0) {

            return "00";

        }
        if (number / 10 == 0) {
            return "0" + number;
        }
        return String.valueOf(number);
    }
}
