package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/** Stand-in for the support library's NotificationCompat: holds the notification builder. */
public class NotificationCompat {

    /** Stand-in for NotificationCompat.Builder: wraps the framework Notification.Builder. */
    public static class Builder {

        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Small icon. */
        public Builder a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Title. */
        public Builder a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public Builder b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Whether a tap removes the notification. */
        public Builder a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        public Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        /** Adds extras. */
        public Builder a(Bundle extras) {
            builder.addExtras(extras);
            return this;
        }

        /** Priority. */
        public Builder b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Category. */
        public Builder a(String category) {
            builder.setCategory(category);
            return this;
        }

        /** Intent sent on a tap. */
        public Builder a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Notification channel id. */
        public Builder b(String channelId) {
            builder.setChannelId(channelId);
            return this;
        }

        /** Accent colour. */
        public Builder c(int color) {
            builder.setColor(color);
            return this;
        }

        /** Builds the notification. */
        public Notification b() {
            return builder.build();
        }
    }
}
