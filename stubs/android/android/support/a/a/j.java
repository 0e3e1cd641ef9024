package android.support.a.a;

import android.app.Activity;

/** Stand-in for the support library's fragment activity: a plain framework Activity. */
public class j extends Activity {
}
