/*
 * Sends one string payload to another device over TCP on port 8080 as an AsyncTask. doInBackground
 * resolves the address, connects, writes the text as bytes and then closes the socket, which marks
 * the end of the payload for the receiver. Failures are shown as a long toast on the UI thread.
 */
package com.renbetor.wifichatnew.Util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class Send_File extends AsyncTask<Void, Void, Void> {

    final int file_PORT=8080;
    String dstAddress;
    String file_data;
    private Activity main_activity;
    private Context context;

    public Send_File(String addr, String data, Activity activity, Context context){
        dstAddress = addr;
        file_data=data;
        this.main_activity=activity;
        this.context=context;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        Socket file_client = null;
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            // May perform a name lookup, which is one reason this runs in doInBackground rather
            // than on the UI thread.
            InetAddress dstAdd = InetAddress.getByName(dstAddress);
            file_client = new Socket(dstAdd, file_PORT);
            dataInputStream = new DataInputStream(file_client.getInputStream());
            dataOutputStream = new DataOutputStream(file_client.getOutputStream());
            // With null data the connection opens and closes with nothing written, and the
            // receiver reads an empty string that it drops.
            if(file_data!=null){
                dataOutputStream.write(file_data.getBytes());
            }
        } catch (final Exception e) {
            // Toasts need the UI thread, so the message is posted through the activity; e is final
            // so that the Runnable can capture it.
            main_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "The file could not be sent.\nError : " + e.toString(), Toast.LENGTH_LONG).show();
                }
            });
        }
        finally {
            // Closing the socket ends the stream, and that is what lets the receiver's read of the
            // whole payload return.
            if (file_client != null) {
                try {
                    file_client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
