package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;

/** Stand-in for the lifecycle of an activity: a(observer) registers the observer with the
 * activity's application. */
public class g_2 {
    private final Activity activity;

    public g_2(Activity activity) {
        this.activity = activity;
    }

    public void a(Application.ActivityLifecycleCallbacks observer) {
        activity.getApplication().registerActivityLifecycleCallbacks(observer);
    }
}
