/*
 * Runs a one-to-one chat screen with a peer on the local network, whose address is held in
 * db.receiver_ip. onCreate starts three things: a background task that loads the stored
 * conversation, a TCP listener on port 9514 for the peer's "CLS" disconnect notice, and a UDP
 * listener on port 1800 for incoming "CAL:" call requests. It also wires the buttons that send
 * text, send files or start a call. Background threads reach the UI mainly through flags: they set
 * close or db.state_change, and a Runnable reposted every second reads those flags on the main
 * thread to refresh the list or show the disconnect dialog. Outgoing text and files go out as JSON
 * with data_format and data keys, and each is also appended to db's message list and stored
 * through db.addMessageList. onDestroy stops the poller and closes both listening sockets so the
 * blocked threads end.
 */
package com.renbetor.wifichatnew.Wifi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.renbetor.wifichatnew.Db.Database;
import com.renbetor.wifichatnew.Login.MainActivity;
import com.renbetor.wifichatnew.R;
import com.renbetor.wifichatnew.Util.FileChooser;
import com.renbetor.wifichatnew.Util.MessageClass;
import com.renbetor.wifichatnew.Util.Receiver_Message;
import com.renbetor.wifichatnew.Util.Send_File;
import com.renbetor.wifichatnew.Util.Send_Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Chat extends AppCompatActivity {
    // Receiver
    private Receiver_Message rec;
    /**
     * Holds the most recent Send_Message task; each press of the send button replaces it with a
     * new one.
     */
    private Send_Message send;
    private Activity_Chat_Adepter adepter;
    /**
     * The peer fields name, profileid and img_path are filled in onCreate from the stored chat
     * list, the my* fields come from db.myInfo() at indexes 0, 1 and 2, and id is the raw intent
     * extra.
     */
    private String name,profileid,img_path,id,myname,myprofileid,mypath;
    private ImageView imageView;
    private TextView textView;
    private ImageButton file_share,file_share_up,call;
    public ListView list_chat;
    private Database db;
    /**
     * Becomes true once the peer's profile picture exists on storage; from then on the poller
     * stops checking the file and leaves the send button enabled.
     */
    private boolean look_file=false;
    /**
     * close is set by the disconnect listener thread when "CLS" arrives, and view_close makes the
     * disconnect dialog appear at most once. LISTEN_CALL keeps the UDP loop in callListener
     * running while true. IN_CALL is set whenever a call screen is started.
     */
    private boolean IN_CALL=false,LISTEN_CALL=false,close=false,view_close=false;
    private Handler handler;
    private Runnable runnable;
    private disconnectListener disconnectListener;
    /**
     * Kept in a field and closed in onDestroy; closing it makes the blocked accept() in
     * disconnectListener throw, and that exception ends the thread.
     */
    private static ServerSocket disconnect_socket;
    /**
     * UDP socket bound to port 1800 by callListener; closing it in onDestroy makes receive()
     * throw, which ends the listening thread through its catch.
     */
    public static DatagramSocket call_socket=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_chat);
        db=new Database(getApplicationContext());
        try {
            // The chat partner's id comes from the launching intent and is upper-cased below
            // before it is compared with stored chat ids.
            id=getIntent().getStringExtra("id");
            disconnectListener = new disconnectListener();
            rec=new Receiver_Message(Activity_Chat.this,db);
            adepter = new Activity_Chat_Adepter(Activity_Chat.this);
            // Both listener threads and the call listener start before the views are looked up, so
            // messages can arrive while the screen is still being built.
            disconnectListener.start();
            rec.start();
            callListener();
            list_chat =  findViewById(R.id.activity_chat_reyclerview_message_list);
            // ALWAYS_SCROLL keeps the newest row in view each time the adapter reports new data.
            list_chat.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            final EditText txt_msg = findViewById(R.id.activity_chat_edittext_chatbox);
            final Button bt_Send = findViewById(R.id.activity_chat_button_chatbox_send);
            imageView=findViewById(R.id.activity_chatscreen_img);
            textView=findViewById(R.id.activity_chatscreen_name);
            file_share=findViewById(R.id.activity_chat_file_share);
            file_share_up=findViewById(R.id.activity_chat_share_up);
            call=findViewById(R.id.activity_chat_voice_call);
            // The message list held by db is emptied so that background_worker can rebuild it from
            // storage without duplicating rows.
            db.getMessageClasses().clear();
            db.getFriendOldChat();
            ArrayList<String> d=db.myInfo();
            myprofileid=d.get(0);
            myname=d.get(1);
            mypath=d.get(2);

            // Finds the peer in the stored chat list, reading the three getOldchat lists at the
            // same index, so they must stay parallel. Ids are compared upper-case: an intent id
            // "ab12" matches a stored "AB12". If nothing matches, name, img_path and profileid
            // stay null.
            for (int i=0;i<db.getOldchat_id().size();i++)
            {
                if (db.getOldchat_id().get(i).equals(id.toUpperCase()))
                {
                    img_path=db.getOldchat_image().get(i);
                    name=db.getOldchat_name().get(i);
                    profileid=db.getOldchat_id().get(i);
                    break;
                }
            }
            textView.setText(name);
            list_chat.setAdapter(adepter);
            // Picasso loads the peer's stored picture file asynchronously into the header image.
            Picasso.get().load(new File(img_path)).into(imageView);
            // History loads off the main thread behind a progress dialog; when it finishes it only
            // raises db.state_change, and the poller below performs the actual list refresh.
            new background_worker().execute();

            bt_Send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new task is created on every tap because an AsyncTask instance can be
                    // executed only once.
                    new background_send_message(txt_msg).execute();
                }
            });

            file_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both share buttons start the same file-chooser flow.
                    new background_send_file().execute();
                }
            });
            file_share_up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new background_send_file().execute();
                }
            });

            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // IN_CALL marks that a call screen was opened; the intent carries the peer's
                    // displayed name, the peer's address, our own name and the peer's picture
                    // path.
                    IN_CALL=true;
                    Intent call=new Intent(Activity_Chat.this,Activity_MakeCall.class);
                    call.putExtra("receivername",textView.getText().toString());
                    call.putExtra("ip",db.receiver_ip);
                    call.putExtra("name",myname);
                    call.putExtra("res",img_path);
                    startActivity(call);
                }
            });

            handler = new Handler();
            // Main-thread poller that reposts itself every 1000 ms. Flags set by background
            // threads turn into UI changes here: adapter refresh, the disconnect dialog and the
            // send button state.
            runnable=new Runnable() {
                @Override
                public void run() {
                    try {
                        System.gc();
                        // Flag raised when the message list changed, for example by
                        // background_worker or the file-send path; resetting it right after
                        // notifyDataSetChanged gives one refresh per batch of changes.
                        if (db.state_change==true)
                        {
                            if (adepter != null) {
                                adepter.notifyDataSetChanged();
                            }
                            db.setState_change(false);
                        }


                        // close comes from disconnectListener; view_close is set right after
                        // show() so the next tick, one second later, does not stack a second
                        // dialog.
                        if (close==true && view_close==false)
                        {
                            AlertDialog.Builder al=new AlertDialog.Builder(Activity_Chat.this);
                            al.setIcon(android.R.drawable.ic_dialog_alert);
                            al.setTitle("Disconnection Chat");
                            al.setCancelable(false);
                            al.setMessage("Unfortunately, the other party is disconnected.");
                            al.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Starts MainActivity, then finishes the whole task affinity
                                    // on API 16 and up, or only this activity below that, so the
                                    // chat is not left on the back stack.
                                    Intent back=new Intent(Activity_Chat.this,MainActivity.class);
                                    startActivity(back);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    { finishAffinity();}
                                    else
                                    { finish();}
                                }
                            });
                            al.show();
                            view_close=true;
                        }


                        // Until the peer's picture exists at WifiChat/profile/<friend_id>.jpg on
                        // external storage, sending stays disabled and a waiting hint is shown.
                        // The file's arrival is taken as the sign that the peer's information was
                        // received. Once the file is found, look_file stops further checks.
                        if (look_file==false)
                        {
                            String path=(Environment.getExternalStorageDirectory().toString()+"/WifiChat/profile/"+db.friend_id+".jpg");
                            File file=new File(path);
                            if (!file.exists())
                            {
                                txt_msg.setHint("Waiting, retrieving the other party's information.");
                                bt_Send.setEnabled(false);
                            }
                            else
                            {
                                txt_msg.setHint("Enter message");
                                bt_Send.setEnabled(true);
                                look_file=true;
                            }
                        }

                    }
                    catch (Exception ex)
                    {
                        // An error in one tick is shown as a toast; the repost below still runs,
                        // so the poller keeps going.
                        Toast.makeText(getApplicationContext(),"Error : "+ex.toString(),Toast.LENGTH_LONG).show();
                    }
                    // Posted after the try/catch so a failing tick cannot stop the loop; onDestroy
                    // removes this callback.
                    handler.postDelayed(this,1000);
                }
            };
            // The first tick runs directly inside onCreate, so the send button state is set before
            // the screen is first drawn.
            runnable.run();

            list_chat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Uses the long-pressed row's position as an index into
                    // db.getMessageClasses(), which relies on the adapter rows being in the same
                    // order as that list.
                    clipboard.setPrimaryClip(ClipData.newPlainText("Source Text",db.getMessageClasses().get(position).getText()));
                    Toast.makeText(getApplicationContext(),"The message has been copied.\nMessage : "+clipboard.getPrimaryClip().getItemAt(0).getText().toString(),Toast.LENGTH_LONG).show();
                    // Returning false leaves the long-click unconsumed.
                    return false;
                }
            });

        }
        catch (Exception ex)
        {
            // Any failure during setup is shown as a toast and logged; the activity stays open
            // with whatever was set up before the failure.
            Toast.makeText(getApplicationContext(),ex.toString(),Toast.LENGTH_LONG).show();
            Log.e("Hata",ex.toString());
        }
    }

    /**
     * Starts a thread that waits for UDP datagrams on port 1800 and opens ReceiverCallActivity for
     * each datagram that begins with "CAL:". The loop runs while LISTEN_CALL is true. Because
     * receive() blocks, the thread in practice stops when onDestroy closes call_socket and the
     * resulting exception is logged.
     */
    private void callListener()
    {
        LISTEN_CALL=true;
        Thread t=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DatagramPacket dp;
                    call_socket=new DatagramSocket(1800);
                    // One reusable 1024-byte buffer; only dp.getLength() bytes of the latest
                    // datagram are decoded, so leftover bytes from a longer earlier packet are
                    // ignored.
                    byte[] buffer = new byte[1024];
                    dp = new DatagramPacket(buffer, buffer.length);
                    while (LISTEN_CALL==true)
                    {
                        call_socket.receive(dp);
                        String in = new String(buffer, 0, dp.getLength());
                        String ip="";
                        // A packet "CAL:bob" splits into ["CAL", "bob"], so tok[1] is the caller's
                        // name.
                        if (in.substring(0,4).equals("CAL:"))
                        {
                            ip=dp.getAddress().toString();
                            String[] tok=in.split(":");
                            Intent call=new Intent(Activity_Chat.this,ReceiverCallActivity.class);
                            call.putExtra("name",tok[1]);
                            call.putExtra("ip",ip.substring(1,ip.length()));
                            // The incoming-call screen shows the current chat partner's picture,
                            // not one looked up from the caller's address.
                            call.putExtra("res",img_path);
                            IN_CALL=true;
                            startActivity(call);
                        }
                    }
                    call_socket.disconnect();
                    call_socket.close();
                } catch (Exception ex) {
                    Log.e("Hata Listen",ex.toString());
                }
            }
        });
        t.start();
    }

    /**
     * Compresses the bitmap as JPEG at quality 100 and returns the bytes as Base64; Base64.DEFAULT
     * inserts a line break every 76 output characters.
     */
    public String getStringImage(Bitmap bmp){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder al=new AlertDialog.Builder(Activity_Chat.this);
        al.setTitle("Disconnection Chat");
        al.setMessage("Do you want to Exit Chat?");
        al.setNegativeButton("No",null);
        al.setIcon(android.R.drawable.ic_dialog_info);
        al.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Confirming sends "CLS" to the peer's port 9514, so the peer's disconnectListener
                // sets its close flag and its poller shows the disconnect dialog. The send runs as
                // an AsyncTask, and this screen finishes without waiting for it.
                String ip=db.receiver_ip;
                Context context = getApplicationContext();
                new sendDisconnect(ip,"CLS",context).execute();
                Intent back=new Intent(Activity_Chat.this,MainActivity.class);
                startActivity(back);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                { finishAffinity();}
                else
                { finish();}
            }
        });
        al.show();
    }

    @Override
    protected void onDestroy()
    {
        // Stopping the poller first keeps it from touching views after the activity is destroyed.
        if (handler != null)
        { handler.removeCallbacks(runnable);}
        // Interrupts the Receiver_Message thread started in onCreate.
        rec.interrupt();
        // Closing the two listening sockets makes accept() and receive() throw, which is how both
        // listener threads end; closeQuietly ignores null sockets and close errors.
        IOUtils.closeQuietly(disconnect_socket);
        IOUtils.closeQuietly(call_socket);
        super.onDestroy();
    }

    /**
     * Returns the text after the last dot in lower case, or null when there is no dot or the only
     * dot is the first character. For example, "/a/Report.DOCX" gives "docx" and ".nomedia" alone
     * gives null.
     */
    public String getExt(String path)
    {
        String ext=null;
        int i=path.lastIndexOf(".");
        if (i>0)
        {
            ext=path.substring(i+1).toLowerCase();
        }
        return ext;
    }

    /**
     * Reads the whole file and returns it Base64-encoded with Base64.DEFAULT, or "" if the file
     * cannot be opened or read. The buffer is sized to the file length, so one read normally fills
     * it, and the loop handles short reads.
     */
    public String getStringFile(File f)
    {
        InputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(f.getAbsolutePath());
            byte[] buffer = new byte[(int)f.length()];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output64.write(buffer, 0, bytesRead);
            }
            // Closing output64 before output.toString() flushes the final partial Base64 group and
            // its padding into output.
            output64.close();
            return output.toString();
        }
        catch (FileNotFoundException e1)
        {
            e1.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            IOUtils.closeQuietly(inputStream);
        }

        return "";
    }

    /**
     * Rebuilds the chat history. It asks db for the stored rows of this peer, turns each row into
     * a MessageClass.Message attributed either to the local user or to the peer, and adds it to
     * db's message list. The progress dialog is created in onPreExecute and dismissed in
     * onPostExecute, both on the main thread.
     */
    private class background_worker extends AsyncTask<Void,Void,Void>
    {
        ProgressDialog progress;

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // Dismissed after doInBackground returns, including when it caught and logged an
            // exception.
            progress.dismiss();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progress=new ProgressDialog(Activity_Chat.this);
            progress.setMessage("Please Wait....");
            progress.setCancelable(false);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setIndeterminate(true);
            progress.show();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Fills the parallel message_receiver lists (sender flag, data, data type, date) for
            // the upper-cased peer id; all of them are read at index i below, so they must have
            // the same length.
            db.getMessageReceiver(id.toUpperCase());
            try
            {
                // Message Sender
                for (int i=0;i<db.getMessage_receiver_userid().size();i++)
                {
                    // The stored flag is the text "true" for messages this device sent;
                    // Boolean.valueOf treats any other value, including null, as false, so those
                    // rows are drawn as received from the peer.
                    if (Boolean.valueOf(db.message_receiver_user.get(i)))
                    {
                        // Rows whose type is neither "msg" nor one of the listed file types are
                        // skipped and never shown. For file rows sent from here, the stored data
                        // is the local file path.
                        if (db.getMessage_receiver_data_type().get(i).equals("msg"))
                        {
                            MessageClass.User user=new MessageClass.User();
                            user.img=mypath;
                            user.nickname=myname;
                            user.profileid=myprofileid;
                            // The fourth argument true marks the row as outgoing and uses our own
                            // name, picture and id; received rows below pass false with the peer's
                            // details.
                            MessageClass.Message m=new MessageClass.Message(db.getMessage_receiver_data().get(i),db.getMessage_receiver_data_type().get(i),user,true,db.getMessage_receiver_date().get(i));
                            db.addMessageClasses(m);
                        }
                        else if (db.getMessage_receiver_data_type().get(i).equals("img") ||
                                db.getMessage_receiver_data_type().get(i).equals("mp4") ||
                                db.getMessage_receiver_data_type().get(i).equals("mp3") ||
                                db.getMessage_receiver_data_type().get(i).equals("pdf") ||
                                db.getMessage_receiver_data_type().get(i).equals("word") ||
                                db.getMessage_receiver_data_type().get(i).equals("excel") ||
                                db.getMessage_receiver_data_type().get(i).equals("powerpoint") ||
                                db.getMessage_receiver_data_type().get(i).equals("rar") ||
                                db.getMessage_receiver_data_type().get(i).equals("zip"))
                        {
                            MessageClass.User user=new MessageClass.User();
                            user.img=mypath;
                            user.nickname=myname;
                            user.profileid=myprofileid;
                            MessageClass.Message m=new MessageClass.Message(db.getMessage_receiver_data().get(i),db.getMessage_receiver_data_type().get(i),user,true,db.getMessage_receiver_date().get(i));
                            db.addMessageClasses(m);
                        }
                    }
                    // Message Receiver
                    else
                    {
                        if (db.getMessage_receiver_data_type().get(i).equals("msg"))
                        {
                            MessageClass.User user1=new MessageClass.User();
                            user1.img=img_path;
                            user1.nickname=name;
                            user1.profileid=profileid;
                            MessageClass.Message m=new MessageClass.Message(db.getMessage_receiver_data().get(i),db.getMessage_receiver_data_type().get(i),user1,false,db.getMessage_receiver_date().get(i));
                            db.addMessageClasses(m);
                        }
                        else if (db.getMessage_receiver_data_type().get(i).equals("img") ||
                                db.getMessage_receiver_data_type().get(i).equals("mp4") ||
                                db.getMessage_receiver_data_type().get(i).equals("mp3") ||
                                db.getMessage_receiver_data_type().get(i).equals("pdf") ||
                                db.getMessage_receiver_data_type().get(i).equals("word") ||
                                db.getMessage_receiver_data_type().get(i).equals("excel") ||
                                db.getMessage_receiver_data_type().get(i).equals("powerpoint") ||
                                db.getMessage_receiver_data_type().get(i).equals("rar") ||
                                db.getMessage_receiver_data_type().get(i).equals("zip"))
                        {
                            MessageClass.User user1=new MessageClass.User();
                            user1.img=img_path;
                            user1.nickname=name;
                            user1.profileid=profileid;
                            MessageClass.Message m=new MessageClass.Message(db.getMessage_receiver_data().get(i),db.getMessage_receiver_data_type().get(i),user1,false,db.getMessage_receiver_date().get(i));
                            db.addMessageClasses(m);
                        }
                    }

                }
                // The adapter gets the rebuilt list. Because this method runs off the UI thread,
                // setting state_change leaves the notifyDataSetChanged call to the main-thread
                // poller.
                adepter.setMessages(db.getMessageClasses());
                db.setState_change(true);
            }
            catch (Exception ex)
            {
                Log.e("Hata",ex.toString());
            }
            return null;
        }
    }

    /**
     * Opens a file chooser, then for the chosen file encodes it, adds it to the list, stores it
     * and sends it to the peer. All of this is posted back to the main thread, because the chooser
     * is a dialog fragment shown through getFragmentManager().
     */
    private class background_send_file extends AsyncTask<Void,Void,Void>
    {

        @Override
        protected Void doInBackground(Void... voids)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final FileChooser fileChooser = new FileChooser();
                    // Without storage permission the chooser is not shown; permission is requested
                    // instead, and the user must tap share again after granting it.
                    if(FileChooser.isPermissionGranted(Activity_Chat.this))
                    {
                        fileChooser.setOnChosenListener(new FileChooser.FileChooserListener() {
                            @Override
                            public void onDirectoryChosen(File file) {

                            }

                            @Override
                            public void onFileChosen(File file) {
                                try
                                {
                                    Date date = new Date();
                                    // Uses the same yyyy-MM-dd HH:mm:ss pattern in the device's
                                    // time zone as background_send_message, so both kinds of
                                    // stored rows share one date format.
                                    final String message_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                                    JSONObject jsonObject = new JSONObject();
                                    String ext= getExt(file.getAbsolutePath());
                                    // Extensions map to the data_format names that
                                    // background_worker recognises: png or jpg become "img",
                                    // doc/docx "word", xls/xlsx "excel" and ppt/pptx "powerpoint",
                                    // while the rest keep their own name. Any other extension
                                    // leaves data_format unset, so getString below throws and the
                                    // catch shows the failure toast.
                                    if (ext.equals("png") || ext.equals("jpg"))
                                    {
                                        // The whole file is Base64-encoded in memory by
                                        // getStringFile; a read failure yields an empty data
                                        // string rather than an exception.
                                        String data =getStringFile(file);
                                        jsonObject.put("data_format","img");
                                        jsonObject.put("data",data);
                                    }
                                    else if (ext.equals("mp4"))
                                    {
                                        String data =getStringFile(file);
                                        jsonObject.put("data_format","mp4");
                                        jsonObject.put("data",data);
                                    }
                                    else if (ext.equals("mp3"))
                                    {
                                        String data =getStringFile(file);
                                        jsonObject.put("data_format","mp3");
                                        jsonObject.put("data",data);
                                    }
                                    else if (ext.equals("pdf"))
                                    {
                                        String data =getStringFile(file);
                                        jsonObject.put("data_format","pdf");
                                        jsonObject.put("data",data);
                                    }
                                    else if (ext.equals("doc") || ext.equals("docx"))
                                    {
                                        String data =getStringFile(file);
                                        jsonObject.put("data_format","word");
                                        jsonObject.put("data",data);
                                    }
                                    else if (ext.equals("xls") || ext.equals("xlsx"))
                                    {
                                        String data =getStringFile(file);
                                        jsonObject.put("data_format","excel");
                                        jsonObject.put("data",data);
                                    }
                                    else if (ext.equals("ppt") || ext.equals("pptx"))
                                    {
                                        String data =getStringFile(file);
                                        jsonObject.put("data_format","powerpoint");
                                        jsonObject.put("data",data);
                                    }
                                    else if (ext.equals("rar"))
                                    {
                                        String data =getStringFile(file);
                                        jsonObject.put("data_format","rar");
                                        jsonObject.put("data",data);
                                    }
                                    else if (ext.equals("zip"))
                                    {
                                        String data =getStringFile(file);
                                        jsonObject.put("data_format","zip");
                                        jsonObject.put("data",data);
                                    }

                                    MessageClass.User user=new MessageClass.User();
                                    ArrayList<String> d=db.myInfo();
                                    user.profileid=d.get(0);
                                    user.nickname=d.get(1);
                                    // The list row and the stored row keep the file's path, not
                                    // its Base64 content; only the JSON sent to the peer carries
                                    // the encoded bytes.
                                    MessageClass.Message m=new MessageClass.Message(file.getAbsolutePath(),jsonObject.getString("data_format"),user,true,message_time);
                                    db.addMessageClasses(m);
                                    adepter.setMessages(db.getMessageClasses());
                                    adepter.notifyDataSetChanged();
                                    ArrayList<String> a=new ArrayList<>();
                                    a.add(myprofileid);
                                    a.add(message_time);
                                    a.add(file.getAbsolutePath());
                                    a.add(jsonObject.getString("data_format"));
                                    a.add(db.friend_id);
                                    a.add("true");
                                    // Stored row order is sender profile id, time, data,
                                    // data_format, peer id, then the "true" sender flag that
                                    // background_worker later reads back through Boolean.valueOf.
                                    db.addMessageList(a);
                                    db.setState_change(true);
                                    String ip=db.receiver_ip;
                                    String msgToServer =jsonObject.toString();
                                    Context context = getApplicationContext();
                                    // Send_File delivers the JSON to the peer's address; the toast
                                    // below appears once the task has been started, not after
                                    // delivery.
                                    new Send_File(ip,msgToServer,Activity_Chat.this,context).execute();
                                    Toast.makeText(getApplicationContext(),"File Sent.",Toast.LENGTH_LONG).show();
                                }
                                catch (Exception ex)
                                {
                                    Toast.makeText(getApplicationContext(),"The file could not be sent.\nError : "+ex.toString(),Toast.LENGTH_LONG).show();
                                }

                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        fileChooser.setShowHidden(false);
                        fileChooser.show(getFragmentManager(), "SimpleFileChooserDialog");
                    }
                    else
                    {
                        fileChooser.requestPermission(Activity_Chat.this);
                    }
                }
            });
            return null;
        }
    }

    /**
     * Sends the chat box text as a "msg" row. It adds the row to the list, refreshes the adapter
     * on the main thread, sends JSON through Send_Message, stores the row and finally clears the
     * box.
     */
    private class background_send_message extends AsyncTask<Void,Void,Void>
    {
        TextView txt_msg;

        public background_send_message(TextView txt_msg)
        {
            this.txt_msg=txt_msg;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            Date date = new Date();
            MessageClass.User user=new MessageClass.User();
            // Sender identity comes from db.myInfo() at indexes 0 and 1; unlike the rows built by
            // background_worker, no picture path is set on this message.
            ArrayList<String> d=db.myInfo();
            user.profileid=d.get(0);
            user.nickname=d.get(1);
            final String message_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
            // The box is cleared only in the last step, after the text has also been read for the
            // JSON and the stored row.
            String message =txt_msg.getText().toString();
            MessageClass.Message m=new MessageClass.Message(message,"msg",user,true,message_time);
            db.addMessageClasses(m);
            adepter.setMessages(db.getMessageClasses());

            // notifyDataSetChanged must run on the main thread, so it is posted there.
            Activity_Chat.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adepter.notifyDataSetChanged();
                }
            });
            JSONObject jsonObject = new JSONObject();
            try
            {
                jsonObject.put("data_format","msg");
                jsonObject.put("data",txt_msg.getText().toString());
                // Send_Message gets the peer's address and JSON such as
                // {"data_format":"msg","data":"hi"}; an empty box still produces a message, since
                // the text length is not checked.
                send=new Send_Message(db.receiver_ip,jsonObject.toString(),getApplicationContext());
                send.execute();
                ArrayList<String> a=new ArrayList<>();
                a.add(myprofileid);
                a.add(message_time);
                a.add(txt_msg.getText().toString());
                a.add("msg");
                a.add(db.friend_id);
                a.add("true");
                // Uses the same stored-row layout as the file path in background_send_file, with
                // the text as data and "msg" as type.
                db.addMessageList(a);

            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
            Activity_Chat.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txt_msg.setText("");
                }
            });
            return null;
        }
    }

    /**
     * Accepts one TCP connection at a time on port 9514 and reads it to the end of the stream. A
     * body of exactly "CLS" sets close, which the poller turns into the disconnect dialog; any
     * other body is read and ignored. The loop ends only when accept() throws, for example after
     * onDestroy closes disconnect_socket.
     */
    private class disconnectListener extends Thread
    {
        final int LISTENER_PORT=9514;
        DataInputStream dataInputStream=null;
        Socket socket=null;

        private disconnectListener()
        {
        }

        @Override
        public void run()
        {
            try
            {
                disconnect_socket = new ServerSocket(LISTENER_PORT);
                while (true)
                {
                    System.gc();
                    socket=disconnect_socket.accept();
                    dataInputStream = new DataInputStream(socket.getInputStream());
                    // IOUtils.toString reads until the sender closes its side, so the text is
                    // complete only once the peer's sendDisconnect has closed the socket.
                    String receiver=IOUtils.toString(dataInputStream);
                    socket.close();
                    if (receiver.equals("CLS"))
                    {
                        close=true;
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * One-shot client for the disconnect notice: it connects to the peer on port 9514, writes the
     * message bytes and closes, and the close marks end of stream for the peer's listener.
     * Failures to resolve or connect are swallowed, so the caller gets no sign that the peer was
     * not reached.
     */
    private class sendDisconnect extends AsyncTask<Void, Void, Void>
    {
        final int dis_PORT=9514;
        String dstAddress;
        boolean message_state=false;
        Context main_context;
        String msgToServer;

        public sendDisconnect(String dstAddress,String msgToServer,Context c)
        {
            this.dstAddress = dstAddress;
            this.msgToServer=msgToServer;
            message_state=false;
            main_context=c;
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            Socket socket = null;
            DataInputStream dataInputStream = null;
            DataOutputStream dataOutputStream = null;

            try
            {
                InetAddress dstAddress = InetAddress.getByName(this.dstAddress);
                socket = new Socket(dstAddress, dis_PORT);
                dataInputStream = new DataInputStream(socket.getInputStream());
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                if (this.msgToServer!=null)
                {
                    // String.getBytes encodes with the platform default charset, and the
                    // listener's IOUtils.toString without a charset argument also decodes with the
                    // default.
                    dataOutputStream.write(this.msgToServer.getBytes());
                    message_state=true;
                }
            }
            catch (Exception ex)
            {

            }
            finally
            {
                // Closing the socket ends the connection, which lets the peer's read-to-end
                // return; the socket's streams are closed afterwards as well.
                if (socket != null)
                {
                    try
                    {
                        socket.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                if (dataInputStream != null)
                {
                    try
                    {
                        dataInputStream.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                if (dataOutputStream != null)
                {
                    try
                    {
                        dataOutputStream.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

    }
}
