/*
 * Receives Firebase data messages and turns them into local notifications. onMessageReceived
 * dispatches on the payload's "type". A "splash" message first asks the server for the splash
 * banner through ApiClient, and it posts a notification only when that call reports code 200,
 * saving the returned banner data in the shared "prefs" file. An "order_change_status" message
 * posts a tappable notification that opens NotiActivity and records the same id, type and title in
 * NotificationDao as unread. Both notification builders read the user's vibrate setting from
 * "prefs"; the order path also reads the chosen ringtone.
 */
package kg.app21;

import cz.msebera.android.httpclient.Header;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import app.db.NotificationDao;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Opened in onCreate on the same "prefs" file that holds the notification settings; the splash
     * callback writes "has_banner" through it.
     */
    private SharedPreferences prefs;
    private NotificationManager notificationManager;


    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        prefs = getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        // Any other type value falls through both branches and produces no notification.
        if(data.get("type").equals("splash")) {
            showSplash(data.get("title"), data.get("body"));
        }
        else if(data.get("type").equals("order_change_status")) {
            showOrderNotification(data.get("id"), data.get("type"), data.get("title"));

            NotificationDao store = new NotificationDao(this);
            // The timestamp is stored in whole seconds (milliseconds divided by 1000) with a read
            // flag of 0, so NotiActivity lists the entry as unread until NotiDetails marks it
            // read.
            store.insertNotification(data.get("id"), data.get("type"), data.get("title"),
                    Calendar.getInstance().getTimeInMillis() / 1000, 0);
        }
    }

    private void showSplash(final String title, final String body) {
        // The notification waits for the server's answer; every failure callback is empty, so a
        // failed request leaves no notification and no prefs change.
        ApiClient.get("splash", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("onSuccess", response.toString());
                try {
                    // The notification is posted before the banner data is saved, and a
                    // JSONException from either read is only printed.
                    if(response.getInt("error_code") == 200) {
                        showNotification(title, body);
                        prefs.edit().putString("has_banner", response.getString("data")).apply();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Uses the fixed notification id 1 and request code 1, so a newer splash replaces one still on
     * screen rather than stacking beside it.
     */
    private void showNotification(String title, String messageBody) {
        Intent nextIntent = new Intent(this, MainActivity.class);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once; tapping opens MainActivity,
        // reusing it if it is already on top.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, nextIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getIconResource())
                .setContentTitle(getString(R.string.app_name) + " - " + title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setVibrate(new long [] { 500, 500 })
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        boolean vibrate = prefs.getBoolean("settings_noti_order_vibrate", true);
        // A vibrate pattern alternates wait and buzz times in milliseconds: {500, 500} waits half
        // a second and then buzzes for half a second, while {0, 0} buzzes for nothing. A missing
        // key counts as vibration on.
        if(vibrate) {
            notificationBuilder.setVibrate(new long[] { 500, 500 });
        } else {
            notificationBuilder.setVibrate(new long[] { 0, 0 });
        }

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setChannelId("test_app_notification");
        notificationBuilder.setColor(Color.rgb(214, 10, 37));

        notificationManager.notify(1, notificationBuilder.build());
    }

    private void showOrderNotification(String id, String type, String title) {
        // Casting the millisecond clock to int keeps only its low 32 bits. The value serves as
        // both request code and notification id, so each order update gets its own entry and its
        // own intent extras instead of replacing the previous one.
        int requestCode = (int)System.currentTimeMillis();

        Intent nextIntent = new Intent(this, NotiActivity.class);
        nextIntent.putExtra("id", id);
        nextIntent.putExtra("type", type);
        nextIntent.putExtra("title", title);

        nextIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, nextIntent, PendingIntent.FLAG_ONE_SHOT);

        // The same id, type and title are attached to the notification itself as extras, in
        // addition to the tap intent.
        Bundle data = new Bundle();
        data.putString("id", id);
        data.putString("type", type);
        data.putString("title", title);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getIconResource())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(title)
                .setExtras(data)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVibrate(new long [] { 500, 500 })
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        SharedPreferences sharedPrefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // The only caller passes a type already checked to be "order_change_status", so this
        // branch is taken on every call from this class; any other type would build a notification
        // that is never posted.
        if(type.equals("order_change_status")) {
            boolean vibrate = sharedPrefs.getBoolean("settings_noti_order_vibrate", true);

            if(vibrate) {
                notificationBuilder.setVibrate(new long[] { 500, 500 });
            } else {
                notificationBuilder.setVibrate(new long[] { 0, 0 });
            }
            // When the user has saved a ringtone URI, it is parsed and used; otherwise the system
            // default notification sound plays.
            if(sharedPrefs.contains("settings_noti_order_ringtone_uri")) {
                String uriString = sharedPrefs.getString("settings_noti_order_ringtone_uri", "");
                notificationBuilder.setSound(Uri.parse(uriString));
            }
            else {
                notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            }
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setChannelId("test_app_notification");
            notificationBuilder.setColor(Color.rgb(214, 10, 37));

            notificationManager.notify(requestCode, notificationBuilder.build());
        }
    }

    private int getIconResource() {
        // From Lollipop on, the white drawable is used as the small icon; older versions get the
        // launcher mipmap.
        boolean useWhiteIcons = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return useWhiteIcons ? R.drawable.ic_notification_white : R.mipmap.ic_launcher;
    }
}
