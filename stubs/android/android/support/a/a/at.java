package android.support.a.a;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

/** Stand-in for the support library's task stack builder: hands each call to the framework's
 * TaskStackBuilder. */
public class at {
    private final TaskStackBuilder builder;

    private at(TaskStackBuilder builder) {
        this.builder = builder;
    }

    public static at a(Context context) { return new at(TaskStackBuilder.create(context)); }

    public at a(Class<?> activity) { builder.addParentStack(activity); return this; }

    public at a(Intent next) { builder.addNextIntent(next); return this; }

    public PendingIntent a(int requestCode, int flags) { return builder.getPendingIntent(requestCode, flags); }
}
