/*
 * Runs a background TCP listener on port 5858 that handles one connection handshake between two
 * devices and then opens the chat screen. Each connection is read to end of stream, closed and
 * parsed as JSON: a message with key "1" is an incoming request that the user admits or rejects in
 * a dialog, and one with key "2" is the peer's reply to a request this device sent. Admitting a
 * request or accepting a valid reply stores the peer through Database, copies its addresses into
 * the shared db fields, starts Activity_Chat and interrupts this thread, which closes the socket
 * and ends the loop. The show flag keeps later requests and replies from being handled again.
 */
package com.renbetor.wifichatnew.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.renbetor.wifichatnew.Db.Database;
import com.renbetor.wifichatnew.Wifi.Activity_Chat;
import com.renbetor.wifichatnew.Wifi.WifiActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Receiver_First extends Thread {
    /**
     * Static, so every instance binds the same port, and a second instance cannot bind while the
     * first is still listening.
     */
    private static int Permisson_PORT = 5858;
    private Database db;
    /**
     * Static, so constructing a new receiver replaces the Activity that every instance uses for
     * dialogs and for starting the chat screen.
     */
    private static Activity activity;
    /**
     * Static so interrupt() closes whichever socket run() opened last; closing it makes accept()
     * throw and ends run().
     */
    private static ServerSocket message_socket;
    private Receiver_First receiver_first;
    /**
     * Read once in the constructor; the admit handler uses index 0 as this device's id, 1 as its
     * name and 2 as its profile image path.
     */
    private ArrayList<String> info;
    /**
     * Set once a request is admitted or a reply accepted; after that, new "1" requests show no
     * dialog and "2" replies are dropped.
     */
    private boolean show;
    public Receiver_First(Activity activity,Database db) {
        this.activity = activity;
        this.db = db;
        this.info = db.myInfo();
        // Kept so the Runnables posted by accept() and acceptReply() can interrupt this receiver.
        receiver_first = this;

    }

    public void run() {
        try {
            // If the port is taken, binding throws, the outer catch logs it and the thread ends
            // without listening.
            message_socket = new ServerSocket(Permisson_PORT);
            while(true)
            {
                System.gc();
                // Blocks until a peer connects; after interrupt() closes the socket this throws
                // and the outer catch ends the loop.
                Socket client = message_socket.accept();
                // Per-connection errors such as malformed JSON are logged here, so one bad message
                // does not stop the listener.
                try {
                DataInputStream in = new DataInputStream(client.getInputStream());
                // Reads until end of stream, so the sender must close or shut down its output
                // before this returns; the socket is closed before the text is parsed.
                String request_text = IOUtils.toString(in);
                client.close();
                JSONObject request = new JSONObject(request_text);

                if (request.has("1")) {
                // Once a request was admitted or a reply accepted, incoming requests are ignored
                // without any answer.
                if(!show){
                    // Dialogs must be built on the UI thread; this loop keeps accepting
                    // connections while a dialog waits, so several requests can each queue a
                    // dialog before one is admitted.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            builder.setTitle("Connection Chat");
                            // Not cancelable, so the user must press Admit it or Reject.
                            builder.setCancelable(false);
                            try {
                                // A request without "name" leaves the dialog with no message, but
                                // it is still shown.
                                builder.setMessage("Would you like to contact "+request.getString("name") +" ?");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            builder.setPositiveButton("Admit it", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // accept() only queues work on the UI thread, so it runs after
                                    // this handler returns and the reply below is built and sent
                                    // first.
                                    accept(request);
                                    show = true;
                                    try {
                                        // The reply carries key "2" with this device's id, name
                                        // and Base64 JPEG image, so the requester handles it in
                                        // acceptReply(); db.send_ip and db.receiver_ip go into
                                        // swapped field names.
                                        JSONObject data = new JSONObject();

                                        String path = info.get(2);
                                        // decodeFile returns null for an unreadable path;
                                        // getStringImage then throws, the catch below logs it, and
                                        // no reply is sent.
                                        Bitmap imagebit = BitmapFactory.decodeFile(path);
                                        String encodedImage = getStringImage(imagebit);
                                            data.put("2","2");
                                            data.put("name",info.get(1));
                                            data.put("id",info.get(0));
                                            data.put("image",encodedImage);
                                            data.put("receiveripadress",db.send_ip);
                                            data.put("sendipadress",db.receiver_ip);
                                            new WifiActivity.send(db.receiver_ip,data.toString(), activity).execute();

                                    } catch (Exception e) {
                                        Log.e("Hata_rec", e.toString());
                                    }
                                }
                            });
                            // Rejecting only closes the dialog: nothing is sent back and show
                            // stays false, so the same peer may ask again.
                            builder.setNegativeButton("Reject", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    });
                }
                }else if(request.has("2")){
                    // only the peer that this device asked (WifiActivity set receiver_ip) may answer
                    if(!show && client.getInetAddress().getHostAddress().equals(db.receiver_ip)) {
                        // getInetAddress still returns the remote address after close(), so the
                        // sender check above works on the closed socket.
                        acceptReply(request);
                        show = true;
                    }
                }
                } catch (Exception e) {
                    Log.e("Hata_rec", e.toString());
                }
            }

        } catch (Exception e) {
            // Reached when binding fails or interrupt() closes the socket; either way run()
            // returns and the thread ends.
            Log.e("Hata_rec", e.toString());
        }
    }


    /** Closes the listening socket, which ends run(): Thread.stop() is not supported. */
    @Override
    public void interrupt() {
        super.interrupt();
        // closeQuietly ignores a null socket and any close error, so this does nothing harmful if
        // run() never bound.
        IOUtils.closeQuietly(message_socket);
    }

    /**
     * Registers the requesting peer from its JSON and opens the chat with it, all on the UI
     * thread. A missing key, or an id that profileImagePath rejects, throws before the database is
     * touched and is only logged.
     */
    private void accept(JSONObject request){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String name = request.getString("name");
                    String id =  request.getString("id");
                    String receiverip =  request.getString("receiveripadress");
                    String sendip = request.getString("sendipadress");
                    String image =  request.getString("image");
                    String profilePath = profileImagePath(id);

                    // Save the friend in the database if not known yet
                    if(db.findFriendId(id) == -1){
                        // Saving the user Image to view
                        byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
                        // If the bytes are not an image, decodedByte is null and compress throws
                        // inside the catch below; the file may be left empty, and the friend is
                        // still added.
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        try {
                            FileOutputStream out = new FileOutputStream(profilePath);
                            decodedByte.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        db.friend_name = name;
                        db.friend_id = id;
                        db.friend_image = profilePath;
                        db.receiver_ip = receiverip;
                        db.send_ip = sendip;

                        // addFriend receives the id, the name and the image path in that order.
                        ArrayList<String> friend = new ArrayList<String>();
                        friend.add(id);
                        friend.add(name);
                        friend.add(profilePath);
                        db.addFriend(friend);
                    }
                    // Set the current chat partner
                    db.receiver_ip = receiverip;
                    // These run whether or not the friend was new, so an already known friend
                    // still becomes the current partner with this request's addresses.
                    db.send_ip = sendip;
                    db.friend_name = name;
                    db.friend_id = id;
                    db.friend_image = profilePath;
                    // Create the chat Activity
                    final Intent i = new Intent(activity, Activity_Chat.class);

                    // Start the Activity
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Pass the friend id
                            i.putExtra("id", db.friend_id);
                            //Start Chat Activity
                            activity.startActivity(i);
                            // Closing the listener here means no further requests or replies are
                            // received until another receiver runs.
                            receiver_first.interrupt();
                        }
                    });

                } catch (Exception e) {
                    Log.e("Hata1", e.toString());
                }
            }
        });

    }
    /**
     * Same steps as accept(), for a "2" reply from the peer this device contacted; only the log
     * tag and the Intent's context differ.
     */
    private void acceptReply(JSONObject request){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String name = request.getString("name");
                    String id =  request.getString("id");
                    String receiverip =  request.getString("receiveripadress");
                    String sendip = request.getString("sendipadress");
                    String image =  request.getString("image");
                    String profilePath = profileImagePath(id);

                    // Save the friend in the database if not known yet
                    if(db.findFriendId(id) == -1){
                        // Saving the user Image to view
                        byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        try {
                            FileOutputStream out = new FileOutputStream(profilePath);
                            decodedByte.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        db.friend_name = name;
                        db.friend_id = id;
                        db.friend_image = profilePath;
                        db.receiver_ip = receiverip;
                        db.send_ip = sendip;

                        ArrayList<String> friend = new ArrayList<String>();
                        friend.add(id);
                        friend.add(name);
                        friend.add(profilePath);
                        db.addFriend(friend);
                    }
                    // Set the current chat partner
                    db.receiver_ip = receiverip;
                    db.send_ip = sendip;
                    db.friend_name = name;
                    db.friend_id = id;
                    db.friend_image = profilePath;
                    // Create the chat Activity
                    final Intent i = new Intent(activity.getApplication(), Activity_Chat.class);

                    // Start the Activity
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Pass the friend id
                            i.putExtra("id", db.friend_id);
                            //Start Chat Activity
                            activity.startActivity(i);
                            receiver_first.interrupt();
                        }
                    });

                } catch (Exception e) {
                    Log.e("Hata2", e.toString());
                }
            }
        });

    }
    /**
     * Builds <external storage>/WifiChat/profile/<id>.jpg and checks that its canonical form stays
     * inside the profile directory. For id "abc" the path ends in profile/abc.jpg and is returned;
     * for id "../x" it resolves to WifiChat/x.jpg, outside the directory, so an IOException is
     * thrown. The directory itself is not created here.
     */
    private static String profileImagePath(String id) throws IOException {
        File base = new File(Environment.getExternalStorageDirectory(), "WifiChat/profile");
        String path = Environment.getExternalStorageDirectory().toString() + "/WifiChat/profile/"+id+".jpg";
        if (!new File(path).getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid profile id: " + id);
        }
        return path;
    }
    /**
     * Compresses to JPEG at quality 100, then Base64 with DEFAULT flags, which wraps lines;
     * accept() and acceptReply() decode with the same flags. A null bitmap throws
     * NullPointerException.
     */
    public String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }
}
