/*
 * Discovers peers on the local network over UDP broadcast on port 50001 and keeps a map of the
 * peers currently announced. The constructor starts two background threads at once: one listens
 * for packets and updates the map, the other announces this device every two seconds. Packets are
 * text of the form HEADER/ip/name. ADD: adds or overwrites an entry keyed by the announced ip, and
 * BYE: removes it. bye sends a single BYE: packet, and the volatile flags let stopBroadcasting and
 * stopListening end the loops from another thread.
 */
package com.renbetor.wifichatnew.Util;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;

public class ContactManager {

    /**
     * Keyed by the ip string carried inside the packet, not by the sender's source address; a
     * repeated ADD: for the same ip replaces the earlier entry.
     */
    private HashMap<String, Contact_Info_Class.Contact_info> contacts;
    private String tcp_IP_adress;

    private InetAddress broadcastIP;

    private static final String LOG_TAG = "ContactManager";

    public static final int BROADCAST_PORT = 50001;
    private static final int BROADCAST_INTERVAL = 2000; // milliseconds
    private static final int BROADCAST_BUF_SIZE = 1024;

    /**
     * volatile so the loop threads see writes made by the stop methods without other
     * synchronization.
     */
    private volatile boolean BROADCAST = true;
    private volatile boolean LISTEN = true;

    /**
     * Read again on every broadcast iteration, so setting it after construction takes effect from
     * the next packet; until it is set, the text null is sent in its place.
     */
    public static String Myname ;

    public HashMap<String, Contact_Info_Class.Contact_info> getContacts() {
        return contacts;
    }
    public ContactManager(InetAddress broadcastIP , String ip){

        contacts = new HashMap<String, Contact_Info_Class.Contact_info>();
        this.broadcastIP = broadcastIP;
        tcp_IP_adress = ip;

        // The listener thread is started before the first announcement goes out.
        listen();
        broadcastName(broadcastIP ,tcp_IP_adress);

    }

    public void addContact(String user_name, String key, InetAddress udp_adress) {

        Contact_Info_Class.Contact_info contact_info = new Contact_Info_Class.Contact_info();

        contact_info.udp_adress = udp_adress;
        contact_info.user_name = user_name;

        contacts.put(key, contact_info);

    }

    public void removeContact(String contact_ip) {

        if (contacts.containsKey(contact_ip))
            contacts.remove(contact_ip);

    }




    public void bye(final String name){
        new Thread(new Runnable(){
            public void run() {

                try (DatagramSocket ds = new DatagramSocket()) {

                    String data = "BYE:/" + tcp_IP_adress + "/" + name;
                    byte[] buf = data.getBytes();

                    // Broadcast must be enabled on the socket before it can send to a broadcast
                    // address.
                    ds.setBroadcast(true);

                    ds.send(new DatagramPacket(buf, buf.length, broadcastIP, BROADCAST_PORT));

                } catch (Exception e) {

                }

            }
        }).start();

    }

    public void broadcastName(final InetAddress broadcastIP ,final String ip){

        new Thread(new Runnable(){

            public void run() {

                try (DatagramSocket ds = new DatagramSocket()) {
                    ds.setBroadcast(true);

                    while(BROADCAST){

                        String data = "ADD:/" + ip + "/" + Myname;
                        byte[] buf = data.getBytes();

                        ds.send(new DatagramPacket(buf, buf.length, broadcastIP, BROADCAST_PORT));

                        // Sets the gap between announcements. An interruption or a send failure
                        // ends the loop silently through the catch.
                        Thread.sleep(BROADCAST_INTERVAL);

                    }

                } catch (Exception e) {

                }

            }

        }).start();

    }
    public void stopBroadcasting(){

        BROADCAST = false;

    }
    public void listen(){

        new Thread(new Runnable(){

            public void run() {

                DatagramSocket ds;

                try {
                    // Binding the fixed port fails if another socket already holds it, and the
                    // thread then exits without listening.
                    ds = new DatagramSocket(BROADCAST_PORT);
                } catch (Exception e) {
                    return;
                }

                byte[] buf = new byte[BROADCAST_BUF_SIZE];

                while(LISTEN){
                    listen(ds,buf);
                }

                ds.disconnect();
                ds.close();

            }
            public void listen(DatagramSocket ds, byte[] buf){

                try {
                    DatagramPacket dp = new DatagramPacket(buf, BROADCAST_BUF_SIZE);
                    // The receive times out after 15 s so the loop can re-check LISTEN, which
                    // means stopListening can take up to that long to end the thread. The timeout
                    // exception is swallowed by the catch below.
                    ds.setSoTimeout(15000);
                    ds.receive(dp);

                    // Only dp.getLength() bytes are decoded, because buf is reused across packets
                    // and may still hold bytes from a longer earlier one.
                    String data = new String(buf, 0, dp.getLength());

                    String[] info = data.split("/", 3);
                    String header = info[0];
                    String contact_ip = info[1];
                    String user_name = info[2];

                    if(header.equals("ADD:")){
                        // The packet's source address is stored together with the announced name.
                        addContact(user_name,contact_ip,dp.getAddress());
                    }
                    else if(header.equals("BYE:")){
                        removeContact(contact_ip);
                    }else{
                        Log.e("Hata"  ,  "diger");
                    }

                } catch (Exception e) {}

            }

        }).start();

    }
    public void stopListening(){

        LISTEN = false;

    }




}
