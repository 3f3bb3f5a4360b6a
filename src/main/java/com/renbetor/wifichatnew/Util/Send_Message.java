/*
 * Sends one text string to a host over a new TCP connection, off the UI thread, through AsyncTask.
 * The constructor stores the destination, the text and a context. doInBackground resolves the
 * host, connects to port 8080, writes the text's bytes and then closes everything in finally.
 * Nothing is read back and nothing is returned to the caller.
 */
package com.renbetor.wifichatnew.Util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class Send_Message extends AsyncTask<Void, Void, Void> {
    String dstAddress;
    String msgToServer;
    final int MESSAGE_PORT = 8080;
    /**
     * Set to true only after write() returns without throwing, so any failure during lookup,
     * connect or write leaves it false.
     */
    boolean message_state = false;

    Context main_context;

    public Send_Message(String dstAddress, String msgTo, Context context) {
        this.dstAddress = dstAddress;
        this.msgToServer = msgTo;
        this.message_state = false;
        this.main_context = context;
    }

    @Override
    protected Void doInBackground(Void... arg0) {

        Socket socket = null;
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;

        try {
            InetAddress send_addres = InetAddress.getByName(dstAddress);
            socket = new Socket(send_addres, MESSAGE_PORT);
            dataInputStream = new DataInputStream(socket.getInputStream());
            dataOutputStream = new DataOutputStream(socket.getOutputStream());

            if (msgToServer != null) {
                // Writes the raw bytes in the platform default charset with no length prefix or
                // terminator, so the end of the message is marked only by the connection closing.
                dataOutputStream.write(msgToServer.getBytes());
                message_state = true;
            }
        } catch (Exception e) {
            // a failed send leaves message_state false
        } finally {

            // Closing the socket also closes its input and output streams; the stream closes below
            // are then applied to streams that are already closed.
            if (socket != null) {
                try {
                    socket.close();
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
