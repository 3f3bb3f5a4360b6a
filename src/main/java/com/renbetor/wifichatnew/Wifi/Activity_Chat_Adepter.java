/*
 * Feeds a ListView with chat rows built from MessageClass.Message objects. setMessages swaps in
 * the backing list, and getCount, getItem and getItemId read that list by position. getView picks
 * one of four row layouts from two things: whether the message belongs to the current user, and
 * its data_type, which is either "msg" or one of nine file tags. It then fills in the text, time
 * and, for received rows, the sender's avatar and nickname. File rows get a click handler on their
 * lower text that opens the path held in the message text with an ACTION_VIEW intent, or shows
 * that path in a toast.
 */
package com.renbetor.wifichatnew.Wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.renbetor.wifichatnew.R;
import com.renbetor.wifichatnew.Util.MessageClass;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Activity_Chat_Adepter extends BaseAdapter {
    /**
     * Starts as an empty list so getCount returns 0 before setMessages is ever called.
     */
    List<MessageClass.Message> messages = new ArrayList<>();
    Activity context;

    public Activity_Chat_Adepter(Activity context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list itself rather than a copy. It does not call notifyDataSetChanged, so
     * the ListView redraws only when something else triggers it.
     */
    public void setMessages(List<MessageClass.Message> messages) {
        this.messages = messages;
    }

    public int getCount() {
        return messages.size();
    }

    public Object getItem(int position) {
        return messages.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when items are inserted or removed.
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {


        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Declared final so the anonymous click listeners below can capture it.
        final MessageClass.Message message = messages.get(position);
        // Sent rows show no avatar or name; received rows read both from getMemberData().
        if (message.isBelongsToCurrentUser()) {
            // equals is called on the returned tag, so a message with a null data_type throws
            // here.
            if (message.getData_type().equals("msg")) {
                // A new row is inflated on every call, so the recycled view passed in is never
                // reused. A null parent means the root's layout params from XML are not applied.
                view = inflater.inflate(R.layout.row_send_message, null);
                TextView nameText = view.findViewById(R.id.row_send_message_text_message_body);
                TextView timeText = view.findViewById(R.id.row_send_message_text_message_time);
                nameText.setText(message.getText());
                timeText.setText(String.valueOf(message.getCreatedAt()));
            } else if (message.getData_type().equals("img") || message.getData_type().equals("mp4") || message.getData_type().equals("mp3") || message.getData_type().equals("pdf")
                    || message.getData_type().equals("word") || message.getData_type().equals("excel")
                    || message.getData_type().equals("powerpoint") || message.getData_type().equals("rar") || message.getData_type().equals("zip")) {
                view = inflater.inflate(R.layout.row_send_file, null);
                TextView type_top = view.findViewById(R.id.row_send_file_text_message_body_one);
                TextView type_bottom = view.findViewById(R.id.row_send_file_text_message_body_two);
                TextView time = view.findViewById(R.id.row_send_file_text_message_time);
                // The raw tag is shown first and then always replaced below, because every tag
                // accepted by the condition above has a label. For example, "mp4" becomes "Video
                // File" and "zip" becomes "Document File".
                type_top.setText(message.getData_type());
                time.setText(message.getCreatedAt());
                if (message.getData_type().equals("mp3"))
                    type_top.setText("Audio File");
                else if (message.getData_type().equals("mp4"))
                    type_top.setText("Video File");
                else if (message.getData_type().equals("img"))
                    type_top.setText("Image File");
                else if (message.getData_type().equals("pdf") || message.getData_type().equals("word") || message.getData_type().equals("excel")
                        || message.getData_type().equals("powerpoint") || message.getData_type().equals("rar") || message.getData_type().equals("zip"))
                    type_top.setText("Document File");

                // Only the lower text view reacts to taps, not the whole row.
                type_bottom.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (message.getData_type().equals("img")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(message.getText())), "image/*");
                            context.startActivity(intent);

                        } else if (message.getData_type().equals("mp3")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(message.getText())), "audio/*");
                            context.startActivity(intent);

                        } else if (message.getData_type().equals("mp4")) {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // This branch uses the exact type video/mp4 instead of a wildcard, so
                            // only apps that declare that type are offered.
                            intent.setDataAndType(Uri.fromFile(new File(message.getText())), "video/mp4");
                            context.startActivity(intent);

                        } else if (message.getData_type().equals("pdf")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(message.getText())), "application/pdf");
                            // setFlags replaces all flags. NO_HISTORY keeps the PDF viewer out of
                            // the back stack once the user leaves it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            context.startActivity(intent);
                        } else if (message.getData_type().equals("word") || message.getData_type().equals("excel")
                                || message.getData_type().equals("powerpoint") || message.getData_type().equals("rar") || message.getData_type().equals("zip")) {
                            // No viewer is launched for office or archive files. The user only
                            // sees where the file is stored.
                            Toast.makeText(context.getApplicationContext(), "Path : " + message.getText(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

        } else {
            // Received rows show who sent the message, read from getMemberData().
            if (message.getData_type().equals("msg")) {
                view = inflater.inflate(R.layout.row_receiver_message, null);
                final ImageView imageView = view.findViewById(R.id.row_receiver_message_image_message_profile);
                TextView nameText = view.findViewById(R.id.row_receiver_message_text_message_name);
                TextView body = view.findViewById(R.id.row_receiver_message_text_message_body);
                TextView time = view.findViewById(R.id.row_receiver_message_text_message_time);
                // The avatar is read from a local file path in the member data, and Picasso loads
                // it into the view asynchronously.
                Picasso.get().load(new File(message.getMemberData().img)).into(imageView);
                body.setText(message.getText());
                nameText.setText(message.getMemberData().nickname);
                time.setText(String.valueOf(message.getCreatedAt()));
            } else if (message.getData_type().equals("img") || message.getData_type().equals("mp4") || message.getData_type().equals("mp3") || message.getData_type().equals("pdf")
                    || message.getData_type().equals("word") || message.getData_type().equals("excel")
                    || message.getData_type().equals("powerpoint") || message.getData_type().equals("rar") || message.getData_type().equals("zip")) {
                view = inflater.inflate(R.layout.row_receiver_file, null);
                final ImageView profile = view.findViewById(R.id.row_receiver_file_image_message_profile);
                TextView name = view.findViewById(R.id.row_receiver_file_text_message_name);
                TextView type_top = view.findViewById(R.id.row_receiver_file_text_message_body_txt_one);
                TextView time = view.findViewById(R.id.row_receiver_file_text_message_time);
                TextView type_bottom = view.findViewById(R.id.row_receiver_file_text_message_body_txt_two);
                Picasso.get().load(new File(message.getMemberData().img)).into(profile);
                name.setText(message.getMemberData().nickname);
                // The raw tag is never shown here; it is mapped straight to the same four labels
                // used for sent rows.
                time.setText(String.valueOf(message.getCreatedAt()));
                if (message.getData_type().equals("mp3"))
                    type_top.setText("Audio File");
                else if (message.getData_type().equals("mp4"))
                    type_top.setText("Video File");
                else if (message.getData_type().equals("img"))
                    type_top.setText("Image File");
                else if (message.getData_type().equals("pdf") || message.getData_type().equals("word") || message.getData_type().equals("excel")
                        || message.getData_type().equals("powerpoint") || message.getData_type().equals("rar") || message.getData_type().equals("zip"))
                    type_top.setText("Document File");

                // Same tag-to-action dispatch as for sent file rows.
                type_bottom.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (message.getData_type().equals("img")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(message.getText())), "image/*");
                            context.startActivity(intent);
                        } else if (message.getData_type().equals("mp3")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(message.getText())), "audio/*");
                            context.startActivity(intent);
                        } else if (message.getData_type().equals("mp4")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(message.getText())), "video/mp4");
                            context.startActivity(intent);
                        } else if (message.getData_type().equals("pdf")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(message.getText())), "application/pdf");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            context.startActivity(intent);
                        } else if (message.getData_type().equals("word") || message.getData_type().equals("excel")
                                || message.getData_type().equals("powerpoint") || message.getData_type().equals("rar") || message.getData_type().equals("zip")) {
                            Toast.makeText(context.getApplicationContext(), "Path : " + message.getText(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
        // If data_type matched none of the checked tags, no layout was inflated and the view
        // passed in is returned unchanged.
        return view;
    }
}
