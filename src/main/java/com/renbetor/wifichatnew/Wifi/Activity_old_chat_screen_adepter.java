/*
 * Turns each MessageClass.Message of a shared list into one chat row, using four layouts chosen by
 * who sent the message and whether it is text or a file. The list is held by reference and drives
 * getCount, so the owning screen changes it and then calls notifyDataSetChanged. Text rows show
 * the body and time. File rows show a label for the type plus a tappable icon: it opens the path
 * in getText() with a viewer matched by MIME type, or toasts the path for office and archive
 * types. Rows from the peer also show the nickname and load the avatar from a local file.
 */
package com.renbetor.wifichatnew.Wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.renbetor.wifichatnew.R;
import com.renbetor.wifichatnew.Util.MessageClass;

import java.io.File;
import java.util.List;

/**
 * Declared over String but given no strings: the base ArrayAdapter's own list stays empty, so
 * getCount and getView are overridden to read messages instead.
 */
class Activity_old_chat_screen_adepter extends ArrayAdapter<String> {
    /**
     * The same list object the activity passes in; it is assigned, not copied, so changes made
     * through the activity show on the next layout pass.
     */
    List<MessageClass.Message> messages;

    Activity activity;

    public Activity_old_chat_screen_adepter(Activity activity, List<MessageClass.Message> messages) {
        // The layout id is stored by the base class but not used for rows, since getView inflates
        // its own.
        super(activity, R.layout.activity_old_chat_screen);
        this.messages = messages;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so a row's id changes when rows are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            MessageClass.Message message = messages.get(position);


            // The flag was set when the message was built. true selects the sent layouts, which
            // have no name or avatar; false selects the receiver layouts, which show both.
            if (message.isBelongsToCurrentUser() == true) {
                if (message.getData_type().equals("msg")) {
                    // With a null root, the row's root LayoutParams from the layout file are not
                    // applied.
                    convertView = inflater.inflate(R.layout.row_send_message, null);
                    try {
                        TextView text = convertView.findViewById(R.id.row_send_message_text_message_body);
                        TextView time = convertView.findViewById(R.id.row_send_message_text_message_time);
                        text.setText(message.getText());
                        time.setText(String.valueOf(message.getCreatedAt()));
                    } catch (Exception e) {
                        Log.e("Hata", e.toString());
                    }
                } else if (message.getData_type().equals("img") ||
                        message.getData_type().equals("mp4") ||
                        message.getData_type().equals("mp3") ||
                        message.getData_type().equals("pdf") ||
                        message.getData_type().equals("word") ||
                        message.getData_type().equals("excel") ||
                        message.getData_type().equals("powerpoint") ||
                        message.getData_type().equals("rar") ||
                        message.getData_type().equals("zip")) {
                    convertView = inflater.inflate(R.layout.row_send_file, null);
                    try {
                        TextView txt_data_name = convertView.findViewById(R.id.row_send_file_text_message_body_one);
                        TextView txt_data_icon = convertView.findViewById(R.id.row_send_file_text_message_body_two);
                        TextView txt_time = convertView.findViewById(R.id.row_send_file_text_message_time);
                        // The raw type is written first and then replaced by a label. Each of the
                        // nine types that reach this branch matches one label branch, so the raw
                        // type never remains; "word", for example, ends as Document File.
                        txt_data_name.setText(message.getData_type());
                        txt_time.setText(message.getCreatedAt());

                        if (message.getData_type().equals("mp3")) {
                            txt_data_name.setText("Audio File");

                        } else if (message.getData_type().equals("mp4")) {
                            txt_data_name.setText("Video File");

                        } else if (message.getData_type().equals("img")) {
                            txt_data_name.setText("Image File");

                        } else if (message.getData_type().equals("pdf") ||
                                message.getData_type().equals("word") ||
                                message.getData_type().equals("excel") ||
                                message.getData_type().equals("powerpoint") ||
                                message.getData_type().equals("rar") ||
                                message.getData_type().equals("zip")) {
                            txt_data_name.setText("Document File");

                        }


                        txt_data_icon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (message.getData_type().equals("img")) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);

                                    intent.setDataAndType(Uri.fromFile(new File(message.getText())), "image/*");
                                    activity.startActivity(intent);

                                } else if (message.getData_type().equals("mp3")) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(new File(message.getText())), "audio/*");
                                    activity.startActivity(intent);

                                } else if (message.getData_type().equals("mp4")) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(new File(message.getText())), "video/mp4");
                                    activity.startActivity(intent);

                                } else if (message.getData_type().equals("pdf")) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(new File(message.getText())), "application/pdf");
                                    // NO_HISTORY keeps the PDF viewer off the back stack once the
                                    // user leaves it. setFlags replaces flags, but none were set
                                    // on this intent before.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    activity.startActivity(intent);
                                } else if (message.getData_type().equals("word") ||
                                        message.getData_type().equals("excel") ||
                                        message.getData_type().equals("powerpoint") ||
                                        message.getData_type().equals("rar") ||
                                        message.getData_type().equals("zip")) {
                                    // These five types get no viewer intent; the toast only shows
                                    // where the file is stored.
                                    Toast.makeText(activity.getApplicationContext(), "Path : " + message.getText(), Toast.LENGTH_LONG).show();
                                }


                            }
                        });
                    } catch (Exception e) {
                        Log.e("Hata", e.toString());
                    }
                }
            } else {
                // Incoming text row: unlike the sent one, it also shows the peer's nickname and
                // avatar taken from getMemberData().
                if (message.getData_type().equals("msg")) {
                    convertView = inflater.inflate(R.layout.row_receiver_message, null);
                    try {
                        ImageView imageUser = convertView.findViewById(R.id.row_receiver_message_image_message_profile);
                        TextView txt_name = convertView.findViewById(R.id.row_receiver_message_text_message_name);
                        TextView txt_msg = convertView.findViewById(R.id.row_receiver_message_text_message_body);
                        TextView txt_time = convertView.findViewById(R.id.row_receiver_message_text_message_time);
                        txt_msg.setText(message.getText());
                        // nickname is the peer name copied in by the activity. A null shows as
                        // empty text, since TextView treats null as an empty string.
                        txt_name.setText(message.getMemberData().nickname);
                        txt_time.setText(String.valueOf(message.getCreatedAt()));
                        // Profile images are loaded from a local file path. A null img, which
                        // happens when the peer lookup failed, throws here, after the text is set.
                        Picasso.get().load(new File(message.getMemberData().img)).into(imageUser);
                    } catch (Exception e) {
                        Log.e("Hata", e.toString());
                    }
                } else if (message.getData_type().equals("img") ||
                        message.getData_type().equals("mp4") ||
                        message.getData_type().equals("mp3") ||
                        message.getData_type().equals("pdf") ||
                        message.getData_type().equals("word") ||
                        message.getData_type().equals("excel") ||
                        message.getData_type().equals("powerpoint") ||
                        message.getData_type().equals("rar") ||
                        message.getData_type().equals("zip")) {
                    // Incoming file row: the same type labels and tap actions as the sent file
                    // row, plus the peer's name and avatar.
                    convertView = inflater.inflate(R.layout.row_receiver_file, null);
                    try {
                        ImageView image_profile = convertView.findViewById(R.id.row_receiver_file_image_message_profile);
                        TextView txt_profile_name = convertView.findViewById(R.id.row_receiver_file_text_message_name);
                        TextView txt_data_name = convertView.findViewById(R.id.row_receiver_file_text_message_body_txt_one);
                        TextView txt_time = convertView.findViewById(R.id.row_receiver_file_text_message_time);
                        TextView txt_data_icon = convertView.findViewById(R.id.row_receiver_file_text_message_body_txt_two);
                        txt_profile_name.setText(message.getMemberData().nickname);

                        // Unlike the sent file row, the raw type is never written first. All nine
                        // types that reach here have a label branch below, so the label is always
                        // set.
                        txt_time.setText(String.valueOf(message.getCreatedAt()));

                        if (message.getData_type().equals("mp3")) {
                            txt_data_name.setText("Audio File");

                        } else if (message.getData_type().equals("mp4")) {
                            txt_data_name.setText("Video File");

                        } else if (message.getData_type().equals("img")) {
                            txt_data_name.setText("Image File");

                        } else if (message.getData_type().equals("pdf") ||
                                message.getData_type().equals("word") ||
                                message.getData_type().equals("excel") ||
                                message.getData_type().equals("powerpoint") ||
                                message.getData_type().equals("rar") ||
                                message.getData_type().equals("zip")) {
                            txt_data_name.setText("Document File");

                        }


                        // Same tap handling as the sent file row. A new type must be added to both
                        // listeners, to both label chains and to both type lists in the activity's
                        // background task, or its rows are dropped or left unlabeled.
                        txt_data_icon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (message.getData_type().equals("img")) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(new File(message.getText())), "image/*");
                                    activity.startActivity(intent);

                                } else if (message.getData_type().equals("mp3")) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(new File(message.getText())), "audio/*");
                                    activity.startActivity(intent);

                                } else if (message.getData_type().equals("mp4")) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(new File(message.getText())), "video/mp4");
                                    activity.startActivity(intent);

                                } else if (message.getData_type().equals("pdf")) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(new File(message.getText())), "application/pdf");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    activity.startActivity(intent);
                                } else if (message.getData_type().equals("word") ||
                                        message.getData_type().equals("excel") ||
                                        message.getData_type().equals("powerpoint") ||
                                        message.getData_type().equals("rar") ||
                                        message.getData_type().equals("zip")) {
                                    Toast.makeText(activity.getApplicationContext(), "Path : " + message.getText(), Toast.LENGTH_LONG).show();
                                }


                            }
                        });
                        // Last, as in the message row: a null img throws after the row is filled.
                        Picasso.get().load(new File(message.getMemberData().img)).into(image_profile);
                    } catch (Exception e) {
                        Log.e("Hata", e.toString());
                    }
                }
            }


        } catch (Exception e) {
            Log.e("Hata", e.toString());
        }
        try {
            // Returns the row built above, or the convertView passed in when no branch matched.
            return convertView;
        } catch (Exception e) {
            Log.e("Hata", e.toString());
            return convertView;
        }
    }
}
