package androidx.fragment.app;

import android.app.Activity;

/** Stand-in for the fragment library's manager of an activity: h() returns that activity. */
public class e_2 {
    private final Activity activity;

    public e_2(Activity activity) {
        this.activity = activity;
    }

    public Activity h() {
        return activity;
    }
}
