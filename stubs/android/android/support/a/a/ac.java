package android.support.a.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/** Stand-in for the support library's notification compat class: its builder hands each call to
 * the framework's Notification.Builder. */
public class ac {
    public static class d {
        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        public d a(CharSequence title) { builder.setContentTitle(title); return this; }

        public d b(CharSequence text) { builder.setContentText(text); return this; }

        public d c(CharSequence subText) { builder.setSubText(subText); return this; }

        public d a(int smallIcon) { builder.setSmallIcon(smallIcon); return this; }

        public d a(long[] vibration) { builder.setVibrate(vibration); return this; }

        public d a(long when) { builder.setWhen(when); return this; }

        public d a(Uri sound) { builder.setSound(sound); return this; }

        public d b(int priority) { builder.setPriority(priority); return this; }

        public d a(PendingIntent contentIntent) { builder.setContentIntent(contentIntent); return this; }

        public Notification a() { return builder.build(); }
    }
}
