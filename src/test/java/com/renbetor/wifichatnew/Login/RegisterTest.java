/*
 * Drives the registration form. setUp reaches Register the way the app does, through the intent
 * MainActivity starts on first run. The tests fill the three text fields, pick a photo through the
 * file chooser dialog and press the register button. The outcome is read back from the Database
 * returned by Device.db(), from the WifiChat storage folders and from the activity Register starts
 * next.
 */
package com.renbetor.wifichatnew.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import com.renbetor.wifichatnew.Db.Database;
import com.renbetor.wifichatnew.Device;
import com.renbetor.wifichatnew.R;
import com.renbetor.wifichatnew.Wifi.WifiActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private Register register;

    @Before
    public void setUp() throws Exception {
        Device.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Right after Device.start() no user is stored, so MainActivity's next intent targets
        // Register; building from that intent keeps whatever extras it carries.
        Intent next = shadowOf(main).getNextStartedActivity();
        register = Robolectric.buildActivity(Register.class, next).setup().get();
    }

    /**
     * Writes straight into the EditTexts by id; an empty string stands for a missing field.
     */
    private void fill(String name, String surname, String country) {
        ((EditText) register.findViewById(R.id.activity_register_name)).setText(name);
        ((EditText) register.findViewById(R.id.activity_register_surname)).setText(surname);
        ((EditText) register.findViewById(R.id.activity_register_country)).setText(country);
    }

    @Test
    public void registersTheUserAndOpensWifiActivity() throws Exception {
        // Read access to shared storage is granted before the photo button is pressed, since the
        // photo is picked from DCIM.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File photo = Device.photo("DCIM/me.jpg");
        fill("Ada", "Lovelace", "UK");
        register.findViewById(R.id.activity_register_photo).performClick();
        // The dialog is added asynchronously, so the test polls until the fragment tagged
        // SimpleFileChooserDialog exists before choosing entries.
        Device.until(() -> register.getFragmentManager().findFragmentByTag("SimpleFileChooserDialog") != null);
        // Folders are chosen by their listed name with a trailing slash, and files by their plain
        // name.
        Device.choose(register, "DCIM/");
        Device.choose(register, "me.jpg");
        register.findViewById(R.id.activity_register_button).performClick();

        Database db = Device.db();
        ArrayList<String> info = db.myInfo();
        // myInfo() returns the id, the full name and the photo path in that order; the id must
        // already be upper case, whatever its value.
        assertEquals(info.get(0).toUpperCase(), info.get(0));
        // Name and surname are joined with a single space.
        assertEquals("Ada Lovelace", info.get(1));
        assertEquals(photo.getAbsolutePath(), info.get(2));
        // Status 1 marks a registered user; refusesAnEmptyFieldOrNoPhoto expects 0 when
        // registration is refused.
        assertEquals(1, db.getStatus());
        // Each media folder under WifiChat must exist after registration; the folder name serves
        // as the failure message.
        for (String folder : new String[]{"profile", "ImageMessage", "VideoMessage", "AudioMessage", "DocumentMessage"}) {
            assertTrue(folder, Device.storage("WifiChat/" + folder).isDirectory());
        }
        assertEquals(WifiActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertTrue(register.isFinishing());
    }

    @Test
    public void refusesAnEmptyFieldOrNoPhoto() {
        // Fields are checked before the photo: a blank surname gives the surname toast even though
        // no photo has been chosen either.
        fill("Ada", "", "UK");
        register.findViewById(R.id.activity_register_button).performClick();
        assertEquals("Your surname is missing.", ShadowToast.getTextOfLatestToast());
        // With every field filled, the missing photo is the next thing refused.
        fill("Ada", "Lovelace", "UK");
        register.findViewById(R.id.activity_register_button).performClick();
        assertEquals("Your photo is missing.", ShadowToast.getTextOfLatestToast());
        // Neither refusal may store anything or move to another screen.
        assertEquals(0, Device.db().getStatus());
        assertTrue(Device.db().myInfo().isEmpty());
        assertNull(shadowOf(register).getNextStartedActivity());
    }
}
