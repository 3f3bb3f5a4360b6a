/*
 * Collects the user's name, surname, country and a photo picked through FileChooser. Once all four
 * are present, it saves them under a fresh upper-case UUID, creates the five WifiChat folders on
 * external storage and moves on to WifiActivity. The photo button only records the chosen file's
 * absolute path and shows a preview. The register button reads that path, so a photo has to be
 * chosen before registering can succeed.
 */
package com.renbetor.wifichatnew.Login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.renbetor.wifichatnew.Db.Database;
import com.renbetor.wifichatnew.R;
import com.renbetor.wifichatnew.Util.FileChooser;
import com.renbetor.wifichatnew.Wifi.WifiActivity;

import java.io.File;
import java.util.UUID;

/**
 * First-run screen: the user's name, surname, country and photo are saved in the setting table,
 * and the folders that received files and friends' photos go into are made.
 */
public class Register extends AppCompatActivity {

    /**
     * Each name becomes WifiChat/<name> under the external storage root; on the first pass mkdirs
     * also creates the WifiChat folder itself.
     */
    private static final String[] FOLDERS = {"profile", "ImageMessage", "VideoMessage", "AudioMessage", "DocumentMessage"};

    private EditText txt_name, txt_surname, txt_country;
    private ImageView img_photo;
    /**
     * Stays null until FileChooser reports a file; register refuses to continue while it is null.
     */
    private String photo_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        txt_name = findViewById(R.id.activity_register_name);
        txt_surname = findViewById(R.id.activity_register_surname);
        txt_country = findViewById(R.id.activity_register_country);
        img_photo = findViewById(R.id.activity_register_img);
        Button bt_photo = findViewById(R.id.activity_register_photo);
        Button bt_register = findViewById(R.id.activity_register_button);

        bt_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhoto();
            }
        });
        bt_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private void choosePhoto() {
        final FileChooser fileChooser = new FileChooser();
        // When the read permission is missing, only the request is made and no dialog opens, so
        // the user has to tap the photo button again after granting it.
        if (FileChooser.isPermissionGranted(Register.this)) {
            fileChooser.setOnChosenListener(new FileChooser.FileChooserListener() {
                @Override
                public void onDirectoryChosen(File file) {

                }

                @Override
                public void onFileChosen(File file) {
                    // The path of the file where it already lies is kept, so the photo has to stay
                    // at that place.
                    photo_path = file.getAbsolutePath();
                    Picasso.get().load(file).into(img_photo);
                }

                @Override
                public void onCancel() {

                }
            });
            fileChooser.setShowHidden(false);
            fileChooser.show(getFragmentManager(), "SimpleFileChooserDialog");
        } else {
            fileChooser.requestPermission(Register.this);
        }
    }

    private void register() {
        String name = txt_name.getText().toString().trim();
        String surname = txt_surname.getText().toString().trim();
        String country = txt_country.getText().toString().trim();
        // Checks the fields in this order and names only the first gap. For example, name "Ada"
        // with surname "  " trims to empty and gives "Your surname is missing."; input of spaces
        // only counts as empty.
        String missing = name.isEmpty() ? "name" : surname.isEmpty() ? "surname"
                : country.isEmpty() ? "country" : photo_path == null ? "photo" : null;
        if (missing != null) {
            Toast.makeText(getApplicationContext(), "Your " + missing + " is missing.", Toast.LENGTH_LONG).show();
            return;
        }
        Database db = new Database(getApplicationContext());
        // A new random id is generated on each successful registration.
        db.setPersonSetting(UUID.randomUUID().toString().toUpperCase(), name, surname, photo_path, country);
        db.setStart();
        for (String folder : FOLDERS) {
            // mkdirs returns false for a folder that already exists, and that result is ignored
            // here.
            new File(Environment.getExternalStorageDirectory(), "WifiChat/" + folder).mkdirs();
        }
        startActivity(new Intent(Register.this, WifiActivity.class));
        // finish removes this screen from the back stack, so Back from WifiActivity does not
        // return to registration.
        finish();
    }
}
