/*
 * Stores the app's local data in an SQLCipher-encrypted SQLite file and also holds static
 * in-memory state shared across screens. onCreate builds four tables and seeds start with status
 * '0'. setStart flips that status to '1', and getStatus reads it back to tell whether registration
 * has happened. Query methods such as getFriendOldChat and getMessageReceiver do not return their
 * rows; they clear and refill static parallel lists that callers then read through the getters, so
 * a query must run before its getters are read. Write methods open a writable handle, insert,
 * update or delete, then close it.
 */
package com.renbetor.wifichatnew.Db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renbetor.wifichatnew.Util.MessageClass;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public  class Database extends SQLiteOpenHelper {


    // Database Version
    private static final int DATABASE_VERSION = 1;

    /**
     * Passphrase passed to every getReadableDatabase/getWritableDatabase call; a file created with
     * it can only be reopened with the same value.
     */
    private static String password = "YOUR_DB_PASSWORD";

    /**
     * Static, so every Database instance and every caller see the same list; MainActivity clears
     * it at each launch.
     */
    public static ArrayList<MessageClass.Message> messageClasses = new ArrayList<>();

    public static ArrayList<MessageClass.Message> getMessageClasses() {
        return messageClasses;
    }

    public static boolean state_change = false ;

    /**
     * Static per-session values for the current chat partner and addresses; MainActivity resets
     * all five to empty strings at each launch.
     */
    public static String friend_name = "" ;
    public static String friend_image = "" ;
    public static String friend_id = "" ;
    public static String receiver_ip = "" ;
    public static String send_ip = "" ;

    /**
     * Filled by getFriendOldChat with one entry per frieands row in cursor order, so equal indexes
     * describe the same friend.
     */
    private static ArrayList<String> oldchat_id= new  ArrayList<>();
    private static ArrayList<String> oldchat_name= new  ArrayList<>();
    private static ArrayList<String> oldchat_adress= new  ArrayList<>();
    private static ArrayList<String> oldchat_image= new  ArrayList<>();

    /**
     * Parallel lists filled by getMessageReceiver: index i of each list comes from the same
     * message row, so they must be read together.
     */
    private static ArrayList<String> message_receiver_userid= new  ArrayList<>();
    private static ArrayList<String> message_receiver_data= new  ArrayList<>();
    private static ArrayList<String> message_receiver_date= new  ArrayList<>();
    private static ArrayList<String> message_receiver_data_type= new  ArrayList<>();
    private static ArrayList<String> message_receiver_rec_id= new  ArrayList<>();

    public static ArrayList<String> message_receiver_user= new  ArrayList<>();


    /**
     * The getters return the live static list, not a copy, so a later query changes what a caller
     * already holds.
     */
    public ArrayList<String> getOldchat_id() {
        return oldchat_id;
    }

    public ArrayList<String> getOldchat_image() {
        return oldchat_image;
    }

    public ArrayList<String> getOldchat_name() {
        return oldchat_name;
    }

    public ArrayList<String> getMessage_receiver_data() {
        return message_receiver_data;
    }

    public ArrayList<String> getMessage_receiver_data_type() {
        return message_receiver_data_type;
    }

    public ArrayList<String> getMessage_receiver_date() {
        return message_receiver_date;
    }

    public ArrayList<String> getMessage_receiver_userid() {
        return message_receiver_userid;
    }

    public static void setState_change(boolean sta) {
        state_change = sta;
    }

    public static void addMessageClasses(MessageClass.Message msg) {

        messageClasses.add(msg);

    }


    // Database Name
    private static final String DATABASE_NAME = "wifichatapp.db";



    /**
     * loadLibs loads SQLCipher's native libraries and must run before any handle is opened, which
     * is why it sits here ahead of every query method.
     */
    public Database(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        SQLiteDatabase.loadLibs(context);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // start holds one status row used as a first-run marker.
        db.execSQL("Create Table start(status TEXT)");

        db.execSQL("Create Table setting(id TEXT,name TEXT,surname TEXT,image TEXT,email TEXT,country TEXT)");

        db.execSQL("Create Table frieands(userid TEXT , nameandsurname TEXT , image TEXT)");

        // The second column is named DATETIME and has no declared type; it gets the insert time
        // only when the caller omits it.
        db.execSQL("Create Table message_list(send_id TEXT , DATETIME DEFAULT CURRENT_TIMESTAMP , data TEXT , data_type TEXT , receiver_id TEXT , belongsToCurrentUser BOOL)");

        // Seeds the status row, so getStatus returns 0 on a fresh install until setStart runs.
        db.execSQL("Insert Into start(status) values ('0')");

    }

    /**
     * Any version change discards all stored friends, messages and settings, then rebuilds the
     * empty schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drop old tables:
        db.execSQL("Drop Table IF EXISTS start");
        db.execSQL("Drop Table IF EXISTS setting");
        db.execSQL("Drop Table IF EXISTS message_list");
        db.execSQL("Drop Table IF EXISTS frieands");


        // Daha sonra tabloları tekrar oluşturalım:
        onCreate(db);

    }


    /**
     * Returns the status from the last row of start, and only one row exists after onCreate.
     * getInt converts the TEXT value, so '1' becomes 1. Returns -1 if the table is empty.
     * MainActivity treats 0 as not registered.
     */
    public int getStatus() {

        int status = -1;

        final SQLiteDatabase db = getReadableDatabase(password);

        final Cursor cursor = db.rawQuery(
                "SELECT * FROM start", null);

        if (cursor.moveToFirst()) {

            do {

                status = cursor.getInt(cursor.getColumnIndex("status"));

            } while (cursor.moveToNext());

        }

        if (cursor != null && !cursor.isClosed()) {

            cursor.close();

        }

        return status;

    }

    /**
     * Inserts a new setting row rather than replacing one, and myInfo reads only the first row, so
     * rows added by later calls are not seen there.
     */
    public void setPersonSetting(String id, String name, String surname, String image, String country) {

        final SQLiteDatabase db = getWritableDatabase(password);
        final ContentValues values = new ContentValues();

        values.put("id", id);
        values.put("name", name);
        values.put("surname", surname);
        values.put("image", image);
        values.put("country", country);

        db.insertOrThrow("setting", null, values);

        db.close();

    }


    /**
     * No where clause, so every start row is set to '1', which marks registration complete for
     * getStatus.
     */
    public void setStart() {

        final SQLiteDatabase db = getWritableDatabase(password);
        final ContentValues values = new ContentValues();

        values.put("status", "1");

        db.update("start", values, null, null);

        db.close();
    }


    /**
     * Returns 0 if at least one frieands row has this userid, otherwise -1.
     */
    public int findFriendId(String id) {

        int status = -1;

        final SQLiteDatabase db = getReadableDatabase(password);

        final Cursor cursor = db.rawQuery(
                "Select * From frieands Where userid = ? ", new String[]{String.valueOf(id)});

        if (cursor.moveToFirst()) {

            do {

                cursor.getString(cursor.getColumnIndex("userid"));

                    status = 0;



            } while (cursor.moveToNext());

        }

            if (cursor != null && !cursor.isClosed()) {

                cursor.close();

            }





        return status;

    }

    /**
     * Builds a three-item list from the first setting row: id, then name and surname joined by one
     * space, then image. With no setting row it returns an empty list, so callers that index it
     * must check its size first.
     */
    public ArrayList<String> myInfo() {

        ArrayList<String> list = new ArrayList<>();

        final SQLiteDatabase db = getReadableDatabase(password);

        final Cursor cursor = db.rawQuery(
                "Select * From setting", null);

        if (cursor.moveToFirst()) {

            list.add(cursor.getString(cursor.getColumnIndex("id")));
            // A NULL surname appears as the text null in the joined name.
            list.add(cursor.getString(cursor.getColumnIndex("name"))+ " " +cursor.getString(cursor.getColumnIndex("surname")));
            list.add(cursor.getString(cursor.getColumnIndex("image")));

        }

        if (cursor != null && !cursor.isClosed()) {

            cursor.close();

        }

        return list;

    }

    /**
     * Expects the items in the order userid, nameandsurname, image. A shorter list throws
     * IndexOutOfBoundsException, and insertOrThrow throws SQLException if the insert fails.
     */
    public void addFriend(ArrayList<String> list) {

        SQLiteDatabase db = getWritableDatabase(password);
        ContentValues values = new ContentValues();

        values.put("userid", list.get(0));
        values.put("nameandsurname", list.get(1));
        values.put("image", list.get(2));

        db.insertOrThrow("frieands", null, values);

        db.close();


    }

    /**
     * Expects six items in column order: sender id, timestamp, data, data type, receiver id and
     * the belongs-to-current-user flag. Supplying the timestamp overrides the column default, and
     * getMessageReceiver sorts on it as text, so a year-month-day format is what keeps the order
     * chronological.
     */
    public void addMessageList(ArrayList<String> list) {

        SQLiteDatabase db = getWritableDatabase(password);
        ContentValues values = new ContentValues();

        values.put("send_id", list.get(0));
        values.put("DATETIME", list.get(1));
        values.put("data", list.get(2));
        values.put("data_type", list.get(3));
        values.put("receiver_id", list.get(4));
        values.put("belongsToCurrentUser", list.get(5));

        db.insertOrThrow("message_list", null, values);

        db.close();

    }

    /**
     * Clears and refills the six message_receiver_* lists with every message whose receiver_id
     * matches, oldest DATETIME first. Callers read the results through the getters and
     * message_receiver_user, not from a return value.
     */
    public void getMessageReceiver(String receiver_id) {

        message_receiver_data.clear();
        message_receiver_data_type.clear();
        message_receiver_date.clear();
        message_receiver_userid.clear();
        message_receiver_rec_id.clear();
        message_receiver_user.clear();


        final SQLiteDatabase db = getReadableDatabase(password);

        final Cursor cursor = db.rawQuery(
                "SELECT send_id , belongsToCurrentUser , receiver_id , data , data_type , DATE(DATETIME) as date , DATETIME " +
                        "FROM message_list " +
                        "WHERE receiver_id = ? ORDER BY DATETIME ASC " , new String[]{String.valueOf(receiver_id)});

        if (cursor.moveToFirst()) {

            do {

                message_receiver_userid.add(cursor.getString(cursor.getColumnIndex("send_id")));
                message_receiver_date.add(cursor.getString(cursor.getColumnIndex("DATETIME")));
                message_receiver_data.add(cursor.getString(cursor.getColumnIndex("data")));
                message_receiver_data_type.add(cursor.getString(cursor.getColumnIndex("data_type")));
                message_receiver_rec_id.add(cursor.getString(cursor.getColumnIndex("receiver_id")));
                message_receiver_user.add(cursor.getString(cursor.getColumnIndex("belongsToCurrentUser")));

            } while (cursor.moveToNext());

        }

        if (cursor != null && !cursor.isClosed()) {

            cursor.close();

        }

    }


    /**
     * Refills oldchat_id, oldchat_name and oldchat_image from every frieands row. Returns true if
     * at least one row was found; when it returns false the lists are left empty.
     */
    public Boolean getFriendOldChat() {

        oldchat_id.clear();
        oldchat_image.clear();
        oldchat_name.clear();

        Boolean status = false;

        final SQLiteDatabase db = getReadableDatabase(password);

        final Cursor cursor = db.rawQuery(
                "SELECT * FROM " +
                        "frieands", null);

        if (cursor.moveToFirst()) {

            do {

                oldchat_id.add(cursor.getString(cursor.getColumnIndex("userid")));
                oldchat_name.add(cursor.getString(cursor.getColumnIndex("nameandsurname")));
                oldchat_image.add(cursor.getString(cursor.getColumnIndex("image")));

                status = true;

            } while (cursor.moveToNext());

        }

        if (cursor != null && !cursor.isClosed()) {

            cursor.close();

        }

        return status;

    }

    /**
     * Removes the friend row and every message in which that id is the sender or the receiver, so
     * a removed contact leaves no chat history.
     */
    public void DeletePerson(String id) {

        SQLiteDatabase db = getWritableDatabase(password);

        String[] args = new String[]{String.valueOf(id)};

        db.delete("frieands", "userid = ?", args);

        db.delete("message_list", "send_id = ?", args);

        db.delete("message_list", "receiver_id = ?", args);

        db.close();

    }

}
