// Stand-in for the support library's NotificationCompat (stubs/): the Builder hands each call on
// to the framework's Notification.Builder and a() builds a real Notification.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

public final class NotificationCompat {
    public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;

    public static final class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, byte unused) {
            builder = new Notification.Builder(context);
        }

        /** The title. */
        public Builder a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** The small icon. */
        public Builder a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** The content view. */
        public Builder a(RemoteViews views) {
            builder.setContent(views);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}
