/*
 * Listens on a TCP port in a background thread and turns each incoming payload into a chat message
 * from the friend currently held in db. Each connection is read fully as text. If the text is JSON
 * with a "data_format" key, file formats have their base64 "data" decoded and written to a
 * per-type folder on external storage, while "msg" keeps the text itself. Every message is then
 * stored in db, pushed into a new chat adapter and added as a six-field list row, and the db state
 * flag is raised. The loop stops once an exception occurs while the socket is closed.
 */
package com.renbetor.wifichatnew.Util;

import android.app.Activity;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.renbetor.wifichatnew.Db.Database;
import com.renbetor.wifichatnew.Wifi.Activity_Chat_Adepter;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Runs as a Thread, so once started every db, file and adapter call below happens on this worker
 * thread rather than the UI thread.
 */
public class Receiver_Message extends Thread {

    /**
     * Same value as file_PORT in Send_File, so payloads written by that task arrive at this
     * listener; binding fails if another socket already holds the port.
     */
    final int MESSAGE_PORT=8080;
    /**
     * Static, so one field is shared by all instances: a second instance's run() replaces it, and
     * interrupt() on any instance closes whichever socket was stored last.
     */
    private static ServerSocket message_socket;
    private Activity main_activity;
    private Database db;

    /**
     * Only stores references; nothing listens until the thread is started, and db supplies both
     * the sender identity and the stores every message is written to.
     */
    public Receiver_Message(Activity main_activity, Database db){
        this.main_activity=main_activity;
        this.db=db;
    }
    @Override
    public void run() {
        try{
            // If binding fails, for example because the port is already taken, the error is logged
            // and the thread ends without ever listening.
            message_socket=new ServerSocket(MESSAGE_PORT);
        }catch (Exception err){
            Log.e("Hata",err.toString());
            return;
        }
        // Each connection is read, saved and recorded in full before the next accept, so senders
        // are served one at a time.
        while (true) {
            try{
                System.gc();
                // Blocks until a client connects; once interrupt() closes the socket this throws,
                // and the outer catch ends the loop.
                Socket message_client_socket = message_socket.accept();
                DataInputStream in = new DataInputStream(message_client_socket.getInputStream());
                // A fresh adapter is built from the stored activity for every connection, and it
                // is later handed the full message list.
                Activity_Chat_Adepter mChatAdapter = new Activity_Chat_Adepter(main_activity);

                // Reads until the sender closes its side, so a payload is complete only when the
                // connection ends. The whole text, base64 included, is held in memory and decoded
                // with the platform default charset, matching getBytes() in Send_File.
                String data = IOUtils.toString(in);
                // The connection is closed before any parsing and no reply is sent, so the sender
                // learns nothing about whether the payload was stored.
                message_client_socket.close();
                // One Date feeds both the file name and the displayed time, so a saved file and
                // its message row carry the same instant.
                Date data_date=new Date();
                // No spaces or colons, so the stamp can go in a file name; the date runs straight
                // into the hour, and the millisecond field keeps closely spaced files from one
                // friend apart.
                String file_time=new SimpleDateFormat("yyyy-MM-ddHH-mm-ss-SSS").format(data_date);
                // A plain substring test gates parsing. Payloads without this text, including the
                // empty string an empty send produces, are dropped silently. Text that contains it
                // but is not valid JSON throws and is logged by the inner catch.
                if(data.indexOf("data_format")>-1){
                    try{
                        JSONObject obj = new JSONObject(data);
                        // getString throws if the key is absent; a format that matches none of the
                        // branches below is parsed and then ignored.
                        String data_format=obj.getString("data_format");
                        // Each file branch takes the same steps and differs only in folder,
                        // extension and type string: decode, write the file, store the message,
                        // refresh the adapter, add the list row, raise the flag.
                        if(data_format.equals("img")){
                            data=obj.getString("data");
                            // The sender is never read from the payload; it comes from
                            // db.friend_name and db.friend_id, so the message is credited to
                            // whichever friend db holds at that moment.
                            MessageClass.User user1 = new MessageClass.User();
                            user1.nickname=db.friend_name;
                            user1.profileid=db.friend_id;
                            // The profile picture path is built from the friend id under
                            // WifiChat/profile; whether that file exists is not checked here.
                            user1.img=Environment.getExternalStorageDirectory().toString()+"/WifiChat/profile/"+db.friend_id+".jpg";
                            // DEFAULT accepts line breaks in the text; malformed base64 throws
                            // IllegalArgumentException, which the inner catch logs before anything
                            // is written or stored.
                            byte[] b = Base64.decode(data, Base64.DEFAULT);
                            // With friend id 7, the file goes to the external storage root plus
                            // /WifiChat/ImageMessage/7_ followed by file_time and .jpg. The folder
                            // must already exist, because FileOutputStream throws
                            // FileNotFoundException otherwise and the message is dropped.
                            String path=Environment.getExternalStorageDirectory().toString()+"/WifiChat/ImageMessage/"+db.friend_id+"_"+file_time+".jpg";
                            // An existing file with the same name is truncated and overwritten.
                            FileOutputStream fos = new FileOutputStream(path);
                            fos.write(b);
                            fos.close();

                            // Display time is second-precision with a space and colons, unlike
                            // file_time.
                            String message_time=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(data_date);
                            // The content is the saved path, not the bytes; the false argument
                            // matches the "false" string stored in the list row.
                            MessageClass.Message message=new MessageClass.Message(path,"img",user1,false,message_time);
                            // Stored first, so that getMessageClasses() on the next line already
                            // includes this message when the adapter is given the whole list.
                            db.addMessageClasses(message);
                            mChatAdapter.setMessages(db.getMessageClasses());

                            //set message list
                            ArrayList<String> messageList_data=new ArrayList<String>();
                            // The row is positional: the first entry of myInfo(), display time,
                            // content path, type, friend id and "false". The order of these adds
                            // is therefore the row layout that addMessageList receives.
                            messageList_data.add(db.myInfo().get(0));
                            messageList_data.add(message_time);
                            messageList_data.add(path);
                            messageList_data.add(data_format);
                            messageList_data.add(db.friend_id);
                            messageList_data.add("false");
                            db.addMessageList(messageList_data);
                            // Raised only after both stores are updated, so anything reading the
                            // flag finds the new message in each.
                            db.setState_change(true);
                        }
                        else if(data_format.equals("pdf")){
                            data=obj.getString("data");
                            MessageClass.User user1 = new MessageClass.User();
                            user1.nickname=db.friend_name;
                            user1.profileid=db.friend_id;
                            user1.img=Environment.getExternalStorageDirectory().toString()+"/WifiChat/profile/"+db.friend_id+".jpg";
                            byte[] b = Base64.decode(data, Base64.DEFAULT);
                            // Shares the DocumentMessage folder with word, excel, powerpoint, rar
                            // and zip; only the extension tells these types apart on disk.
                            String path=Environment.getExternalStorageDirectory().toString()+"/WifiChat/DocumentMessage/"+db.friend_id+"_"+file_time+".pdf";
                            FileOutputStream fos = new FileOutputStream(path);
                            fos.write(b);
                            fos.close();

                            String message_time=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(data_date);
                            MessageClass.Message message=new MessageClass.Message(path,"pdf",user1,false,message_time);
                            db.addMessageClasses(message);
                            mChatAdapter.setMessages(db.getMessageClasses());

                            //set message list
                            ArrayList<String> messageList_data=new ArrayList<String>();
                            messageList_data.add(db.myInfo().get(0));
                            messageList_data.add(message_time);
                            messageList_data.add(path);
                            messageList_data.add(data_format);
                            messageList_data.add(db.friend_id);
                            messageList_data.add("false");
                            db.addMessageList(messageList_data);
                            db.setState_change(true);
                        }
                        else if(data_format.equals("mp4")){
                            data=obj.getString("data");
                            MessageClass.User user1 = new MessageClass.User();
                            user1.nickname=db.friend_name;
                            user1.profileid=db.friend_id;
                            user1.img=Environment.getExternalStorageDirectory().toString()+"/WifiChat/profile/"+db.friend_id+".jpg";
                            byte[] b = Base64.decode(data, Base64.DEFAULT);
                            // Videos get their own VideoMessage folder; every other step matches
                            // the image branch.
                            String path=Environment.getExternalStorageDirectory().toString()+"/WifiChat/VideoMessage/"+db.friend_id+"_"+file_time+".mp4";
                            FileOutputStream fos = new FileOutputStream(path);
                            fos.write(b);
                            fos.close();

                            String message_time=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(data_date);
                            MessageClass.Message message=new MessageClass.Message(path,"mp4",user1,false,message_time);
                            db.addMessageClasses(message);
                            mChatAdapter.setMessages(db.getMessageClasses());

                            //set message list
                            ArrayList<String> messageList_data=new ArrayList<String>();
                            messageList_data.add(db.myInfo().get(0));
                            messageList_data.add(message_time);
                            messageList_data.add(path);
                            messageList_data.add(data_format);
                            messageList_data.add(db.friend_id);
                            messageList_data.add("false");
                            db.addMessageList(messageList_data);
                            db.setState_change(true);
                        }
                        else if(data_format.equals("mp3")){
                            data=obj.getString("data");
                            MessageClass.User user1 = new MessageClass.User();
                            user1.nickname=db.friend_name;
                            user1.profileid=db.friend_id;
                            user1.img=Environment.getExternalStorageDirectory().toString()+"/WifiChat/profile/"+db.friend_id+".jpg";
                            byte[] b = Base64.decode(data, Base64.DEFAULT);
                            // Audio goes to its own AudioMessage folder with an .mp3 extension.
                            String path=Environment.getExternalStorageDirectory().toString()+"/WifiChat/AudioMessage/"+db.friend_id+"_"+file_time+".mp3";
                            FileOutputStream fos = new FileOutputStream(path);
                            fos.write(b);
                            fos.close();

                            String message_time=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(data_date);
                            MessageClass.Message message=new MessageClass.Message(path,"mp3",user1,false,message_time);
                            db.addMessageClasses(message);
                            mChatAdapter.setMessages(db.getMessageClasses());

                            //set message list
                            ArrayList<String> messageList_data=new ArrayList<String>();
                            messageList_data.add(db.myInfo().get(0));
                            messageList_data.add(message_time);
                            messageList_data.add(path);
                            // A literal stands in place of data_format, and the value is the same
                            // because this branch runs only when data_format equals "mp3".
                            messageList_data.add("mp3");
                            messageList_data.add(db.friend_id);
                            messageList_data.add("false");
                            db.addMessageList(messageList_data);
                            db.setState_change(true);
                        }
                        else if(data_format.equals("word")){
                            data=obj.getString("data");
                            MessageClass.User user1 = new MessageClass.User();
                            user1.nickname=db.friend_name;
                            user1.profileid=db.friend_id;
                            user1.img=Environment.getExternalStorageDirectory().toString()+"/WifiChat/profile/"+db.friend_id+".jpg";
                            byte[] b = Base64.decode(data, Base64.DEFAULT);
                            // Saved with a .doc extension, while the stored type string is "word".
                            String path=Environment.getExternalStorageDirectory().toString()+"/WifiChat/DocumentMessage/"+db.friend_id+"_"+file_time+".doc";
                            FileOutputStream fos = new FileOutputStream(path);
                            fos.write(b);
                            fos.close();

                            String message_time=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(data_date);
                            MessageClass.Message message=new MessageClass.Message(path,"word",user1,false,message_time);
                            db.addMessageClasses(message);
                            mChatAdapter.setMessages(db.getMessageClasses());

                            //set message list
                            ArrayList<String> messageList_data=new ArrayList<String>();
                            messageList_data.add(db.myInfo().get(0));
                            messageList_data.add(message_time);
                            messageList_data.add(path);
                            messageList_data.add(data_format);
                            messageList_data.add(db.friend_id);
                            messageList_data.add("false");
                            db.addMessageList(messageList_data);
                            db.setState_change(true);
                        }
                        else if(data_format.equals("excel")){
                            data=obj.getString("data");
                            MessageClass.User user1 = new MessageClass.User();
                            user1.nickname=db.friend_name;
                            user1.profileid=db.friend_id;
                            user1.img=Environment.getExternalStorageDirectory().toString()+"/WifiChat/profile/"+db.friend_id+".jpg";
                            byte[] b = Base64.decode(data, Base64.DEFAULT);
                            // Saved with an .xls extension, while the stored type string is
                            // "excel".
                            String path=Environment.getExternalStorageDirectory().toString()+"/WifiChat/DocumentMessage/"+db.friend_id+"_"+file_time+".xls";
                            FileOutputStream fos = new FileOutputStream(path);
                            fos.write(b);
                            fos.close();

                            String message_time=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(data_date);
                            MessageClass.Message message=new MessageClass.Message(path,"excel",user1,false,message_time);
                            db.addMessageClasses(message);
                            mChatAdapter.setMessages(db.getMessageClasses());

                            //set message list
                            ArrayList<String> messageList_data=new ArrayList<String>();
                            messageList_data.add(db.myInfo().get(0));
                            messageList_data.add(message_time);
                            messageList_data.add(path);
                            messageList_data.add(data_format);
                            messageList_data.add(db.friend_id);
                            messageList_data.add("false");
                            db.addMessageList(messageList_data);
                            db.setState_change(true);
                        }
                        else if(data_format.equals("powerpoint")){
                            data=obj.getString("data");
                            MessageClass.User user1 = new MessageClass.User();
                            user1.nickname=db.friend_name;
                            user1.profileid=db.friend_id;
                            user1.img=Environment.getExternalStorageDirectory().toString()+"/WifiChat/profile/"+db.friend_id+".jpg";
                            byte[] b = Base64.decode(data, Base64.DEFAULT);
                            // Saved with a .ppt extension, while the stored type string is
                            // "powerpoint".
                            String path=Environment.getExternalStorageDirectory().toString()+"/WifiChat/DocumentMessage/"+db.friend_id+"_"+file_time+".ppt";
                            FileOutputStream fos = new FileOutputStream(path);
                            fos.write(b);
                            fos.close();

                            String message_time=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(data_date);
                            MessageClass.Message message=new MessageClass.Message(path,"powerpoint",user1,false,message_time);
                            db.addMessageClasses(message);
                            mChatAdapter.setMessages(db.getMessageClasses());

                            //set message list
                            ArrayList<String> messageList_data=new ArrayList<String>();
                            messageList_data.add(db.myInfo().get(0));
                            messageList_data.add(message_time);
                            messageList_data.add(path);
                            messageList_data.add(data_format);
                            messageList_data.add(db.friend_id);
                            messageList_data.add("false");
                            db.addMessageList(messageList_data);
                            db.setState_change(true);
                        }
                        else if(data_format.equals("rar")){
                            // Archive branches such as this one use the format name itself as the
                            // file extension.
                            data=obj.getString("data");
                            MessageClass.User user1 = new MessageClass.User();
                            user1.nickname=db.friend_name;
                            user1.profileid=db.friend_id;
                            user1.img=Environment.getExternalStorageDirectory().toString()+"/WifiChat/profile/"+db.friend_id+".jpg";
                            byte[] b = Base64.decode(data, Base64.DEFAULT);
                            String path=Environment.getExternalStorageDirectory().toString()+"/WifiChat/DocumentMessage/"+db.friend_id+"_"+file_time+".rar";
                            FileOutputStream fos = new FileOutputStream(path);
                            fos.write(b);
                            fos.close();

                            String message_time=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(data_date);
                            MessageClass.Message message=new MessageClass.Message(path,"rar",user1,false,message_time);
                            db.addMessageClasses(message);
                            mChatAdapter.setMessages(db.getMessageClasses());

                            //set message list
                            ArrayList<String> messageList_data=new ArrayList<String>();
                            messageList_data.add(db.myInfo().get(0));
                            messageList_data.add(message_time);
                            messageList_data.add(path);
                            messageList_data.add(data_format);
                            messageList_data.add(db.friend_id);
                            messageList_data.add("false");
                            db.addMessageList(messageList_data);
                            db.setState_change(true);
                        }
                        else if(data_format.equals("zip")){
                            data=obj.getString("data");
                            MessageClass.User user1 = new MessageClass.User();
                            user1.nickname=db.friend_name;
                            user1.profileid=db.friend_id;
                            user1.img=Environment.getExternalStorageDirectory().toString()+"/WifiChat/profile/"+db.friend_id+".jpg";
                            byte[] b = Base64.decode(data, Base64.DEFAULT);
                            String path=Environment.getExternalStorageDirectory().toString()+"/WifiChat/DocumentMessage/"+db.friend_id+"_"+file_time+".zip";
                            FileOutputStream fos = new FileOutputStream(path);
                            fos.write(b);
                            fos.close();

                            String message_time=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(data_date);
                            MessageClass.Message message=new MessageClass.Message(path,"zip",user1,false,message_time);
                            db.addMessageClasses(message);
                            mChatAdapter.setMessages(db.getMessageClasses());

                            //set message list
                            ArrayList<String> messageList_data=new ArrayList<String>();
                            messageList_data.add(db.myInfo().get(0));
                            messageList_data.add(message_time);
                            messageList_data.add(path);
                            messageList_data.add(data_format);
                            messageList_data.add(db.friend_id);
                            messageList_data.add("false");
                            db.addMessageList(messageList_data);
                            db.setState_change(true);
                        }
                        else if(data_format.equals("msg")){
                            // Plain text: nothing is decoded or written to disk. The received text
                            // becomes the message content and the third field of the list row,
                            // where file branches put a path.
                            data=obj.getString("data");
                            MessageClass.User user1 = new MessageClass.User();
                            user1.nickname=db.friend_name;
                            user1.profileid=db.friend_id;
                            user1.img=Environment.getExternalStorageDirectory().toString()+"/WifiChat/profile/"+db.friend_id+".jpg";
                            String message_time=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(data_date);
                            MessageClass.Message message=new MessageClass.Message(data,"msg",user1,false,message_time);
                            db.addMessageClasses(message);
                            mChatAdapter.setMessages(db.getMessageClasses());

                            //set message list
                            ArrayList<String> messageList_data=new ArrayList<String>();
                            messageList_data.add(db.myInfo().get(0));
                            messageList_data.add(message_time);
                            messageList_data.add(data);
                            messageList_data.add(data_format);
                            messageList_data.add(db.friend_id);
                            messageList_data.add("false");
                            db.addMessageList(messageList_data);
                            db.setState_change(true);
                        }
                    }catch (Exception err){
                        // Any parse, decode, file or db failure for one payload is logged here,
                        // and the loop goes on to accept the next connection.
                        Log.e("Hata",err.toString());
                    }
                }
            }catch (Exception err){
                // Failures from accept or reading are ignored while the socket stays open. Only a
                // closed socket, as after interrupt(), ends the loop and the thread.
                if (message_socket.isClosed()) break;
            }
        }
    }

    /** Closes the listening socket, which ends run(), as Receiver_First does. */
    @Override
    public void interrupt() {
        super.interrupt();
        // closeQuietly does nothing when the field is still null because no run() has bound a
        // socket, and it swallows errors from closing.
        IOUtils.closeQuietly(message_socket);
    }

}
