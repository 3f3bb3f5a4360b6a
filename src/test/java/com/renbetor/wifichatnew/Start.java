/*
 * Walks the app's launch chain without assertions. It builds MainActivity, dumps its view tree,
 * then builds whatever activity that screen started from the same intent, and repeats until a
 * screen starts nothing. print recurses through ViewGroups and writes one indented line per
 * visible TextView, adding its hint in brackets when it has one, so EditText fields and Buttons
 * appear too.
 */
package com.renbetor.wifichatnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbetor.wifichatnew.Login.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would on a phone: launches MainActivity, follows each activity it
 * starts, and prints every screen with the texts it shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Device.start();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (true) {
            System.out.println("Screen: " + activity.getClass().getName());
            print(activity.getWindow().getDecorView());
            Intent next = shadowOf(activity).getNextStartedActivity();
            // A screen that starts no activity ends the walk; the loop has no other exit.
            if (next == null) {
                return;
            }
            // The started intent names its target only by class name, so the class is loaded
            // reflectively and narrowed to Activity before it is built.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, next).setup().get();
        }
    }

    private static void print(View view) {
        // Hidden TextViews are skipped; a hidden ViewGroup is still descended, but isShown() is
        // then false for its children as well.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  " + text.getText() + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
