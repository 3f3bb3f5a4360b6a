/*
 * Stand-in for the support library's AppCompatActivity (com.android.support:appcompat-v7), which
 * no registry here serves whole. The app's activities use only what android.app.Activity has, so
 * this is that; it adds no compatibility behaviour of its own.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
