/*
 * Feeds a ListView of past chats from three lists that are read by the same index: ids, names and
 * image paths. Only id decides the count and the item returned. Each row shows the name and loads
 * the image from a local file with Picasso, so name and image must each be at least as long as id
 * or getView throws IndexOutOfBoundsException.
 */
package com.renbetor.wifichatnew.Wifi;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.renbetor.wifichatnew.R;

import java.io.File;
import java.util.ArrayList;

class Activity_old_chat_Adepter extends BaseAdapter {
    Activity activity;
    /**
     * Item i of id, name and image describes the same chat.
     */
    ArrayList<String> id;
    ArrayList<String> name;
    ArrayList<String> image;

    Activity_old_chat_Adepter(Activity activity, ArrayList<String> id, ArrayList<String> name, ArrayList<String> image) {
        this.activity = activity;
        this.id = id;
        this.name = name;
        this.image = image;
    }

    public int getCount() {
        return id.size();
    }

    public Object getItem(int position) {
        return id.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a fresh row on every call instead of reusing the view passed in.
        view = inflater.inflate(R.layout.row_old_chat, null);
        ImageView imageView = view.findViewById(R.id.row_old_chat_img);
        TextView textView = view.findViewById(R.id.row_old_chat_txt);
        textView.setText(name.get(position));
        File imgFile = new File(image.get(position));
        Picasso.get().load(imgFile).into(imageView);
        return view;
    }
}
