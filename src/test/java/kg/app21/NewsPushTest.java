/*
 * Robolectric tests that drive the app's news list, push notifications, notification list and
 * details, notification settings, splash banners and push-token registration against the fake
 * server in server. A push is simulated by starting MyFirebaseMessagingService with an intent
 * whose String extras become the message data, and posted notifications are read back from the
 * shadow NotificationManager. Background work is awaited by polling with waitUntil, and log lines
 * under the tags "onSuccess Service" and "url" are counted to tell whether a request was answered
 * or made at all. Steps share the app's preferences, the NotificationDao store and the server's
 * record of requests and tokens, so later asserts in a test rely on its earlier steps.
 */
package kg.app21;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.widget.SwitchCompat;

import app.db.NotificationDao;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import utils.ApiClient;
import utils.BannerDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsPushTest extends AppTestBase {

    /**
     * Every notification posted so far, read from Robolectric's shadow of the system
     * NotificationManager rather than from any app state.
     */
    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Extras come in key, value pairs, so the count must be even: push("type", "splash") puts the
     * extra type=splash, and an odd count would index past the end at extras[i + 1].
     */
    private void push(String... extras) {
        Intent intent = intent(MyFirebaseMessagingService.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // startCommand(0, 1) passes flags 0 and startId 1; the FirebaseMessagingService stub then
        // hands the String extras to onMessageReceived as the message's data.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** MainActivity on its home screen, once its catalogue and push-token requests are answered. */
    private MainActivity home() {
        // The count is taken before launching so the wait below needs a new answer from this
        // launch, not one left over from an earlier request in the same test.
        int answered = ShadowLog.getLogsForTag("onSuccess Service").size();
        MainActivity activity = launch(MainActivity.class, intent(MainActivity.class));
        LinearLayout row = activity.findViewById(R.id.layout_categories);
        GridView grid = activity.findViewById(R.id.gridview);
        // Three category views and six grid cells are the counts the home screen is expected to
        // reach with the server's catalogue.
        waitUntil("the home screen", () -> row.getChildCount() == 3 && grid.getCount() == 6
                && ShadowLog.getLogsForTag("onSuccess Service").size() > answered);
        return activity;
    }

    @Test
    public void newsListPagesOnceAndOpensDetails() {
        MainActivity main = home();
        openFromDrawer(main, "Новости и события");
        assertEquals("Новости и события", main.getSupportActionBar().getTitle());
        ListView list = main.findViewById(R.id.listview);
        // The first page holds 50 rows, newest first, so news 62 is at the top.
        waitUntil("the first page", () -> list.getCount() == 50);
        assertNotNull(findText(list, "Новость №62: Изменение графика работы"));

        list.setSelection(49);
        // Selecting the last loaded row (49) makes the list ask for page 2, which brings the total
        // to 62, so that page holds 12 rows.
        waitUntil("the second page", () -> list.getCount() == 62);
        assertTrue(server.requests().contains("GET news/list?page=2"));
        // The "url" log count taken here must stay the same after scrolling to row 61, which
        // proves no third page is requested once everything is loaded.
        int asked = ShadowLog.getLogsForTag("url").size();
        list.setSelection(61);
        idle();
        assertEquals(62, list.getCount());
        assertEquals(asked, ShadowLog.getLogsForTag("url").size());

        // Scrolling back to the top makes child 0 the first row, since getChildAt indexes only the
        // rows on screen.
        list.setSelection(0);
        idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent details = nextActivity();
        assertEquals(NewsDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Новость №62: Изменение графика работы", details.getStringExtra("title"));
        assertEquals("Изменение графика работы. Подробности в новости №62.", details.getStringExtra("desc"));
        assertEquals("30.05.2025", details.getStringExtra("date"));
        // News without a picture gets an empty img extra, and the details screen then hides its
        // image view.
        assertEquals("", details.getStringExtra("img"));
        NewsDetailsActivity screen = launch(NewsDetailsActivity.class, details);
        assertNotNull(findText(content(screen), "Новость №62: Изменение графика работы"));
        assertNotNull(findText(content(screen), "30.05.2025"));
        assertEquals(View.GONE, screen.findViewById(R.id.imageView).getVisibility());

        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent withImage = nextActivity();
        assertEquals(server.baseUrl().replace("api/v1/", "") + "img/news-60.png", withImage.getStringExtra("img"));
        assertEquals(View.VISIBLE, launch(NewsDetailsActivity.class, withImage).findViewById(R.id.imageView).getVisibility());
    }

    @Test
    public void orderPushIsPostedStoredListedAndReadInDetails() throws Exception {
        // The returned token must appear in the details request checked below.
        String token = logIn();
        push("type", "order_change_status", "id", "2", "title", "Заказ отправлен");

        assertEquals(1, posted().size());
        Notification shown = posted().get(0);
        assertEquals("Заказ отправлен", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NotiActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // From Android 8 the support library leaves sound and vibration to the notification's channel.
        assertEquals("test_app_notification", shown.getChannelId());
        // The push is stored as one unread row, which the list shows bold on the unread
        // background.
        NotificationDao store = new NotificationDao(app);
        assertEquals(1, store.getUnreadCount());

        // The controller is kept, not just the activity, so the lifecycle can be driven again
        // after the details screen marks the row read.
        ActivityController<NotiActivity> screen = Robolectric.buildActivity(NotiActivity.class, intent(NotiActivity.class)).setup();
        NotiActivity list = screen.get();
        ListView rows = list.findViewById(R.id.listview);
        View row = rows.getChildAt(0);
        TextView title = row.findViewById(R.id.text_1);
        assertEquals("Заказ отправлен", title.getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        assertEquals(list.getColor(R.color.unread_noti_bg), ((ColorDrawable) row.getBackground()).getColor());

        rows.performItemClick(row, 0, 0);
        Intent open = nextActivity();
        assertEquals(2, open.getIntExtra("id", 0));
        // Opening the details fetches the message from the server with the login token and marks
        // the row read, bringing the unread count from 1 to 0.
        NotiDetails details = launch(NotiDetails.class, open);
        TextView message = details.findViewById(R.id.text_3);
        waitUntil("the message", () -> message.length() > 0);
        assertEquals("Ваш заказ передан курьеру и будет доставлен сегодня.", message.getText().toString());
        assertEquals("Заказ отправлен", ((TextView) details.findViewById(R.id.text_2)).getText().toString());
        assertEquals(0, store.getUnreadCount());
        assertTrue(server.requests().contains("GET notify/2/get?token=" + token));

        // Cycling through pause to resume makes the list reread the store, so the same row is now
        // white and not bold.
        screen.pause().stop().restart().start().resume();
        idle();
        assertEquals(list.getColor(R.color.white), ((ColorDrawable) rows.getChildAt(0).getBackground()).getColor());
        assertEquals(Typeface.NORMAL, ((TextView) rows.getChildAt(0).findViewById(R.id.text_1)).getTypeface().getStyle());
    }

    /** Rows are id, type, title, time in seconds, read; newest first; a repeated push id is unread again. */
    @Test
    public void notificationRowsKeepColumnOrderNewestFirstAndUnreadCount() {
        // Rows are inserted out of time order (1000, 3000, 2000 seconds) with read flags 1, 0, 1,
        // so only id 3 is unread and the first cursor row being id 3 proves sorting by time, not
        // by insertion.
        NotificationDao store = new NotificationDao(app);
        store.insertNotification("1", "order_change_status", "Заказ принят", 1000, 1);
        store.insertNotification("3", "order_change_status", "Заказ выполнен", 3000, 0);
        store.insertNotification("2", "order_change_status", "Заказ отправлен", 2000, 1);
        try (Cursor c = store.getNotifications()) {
            assertArrayEquals(new String[] {"id", "type", "title", "time", "read"}, c.getColumnNames());
            c.moveToFirst();
            assertEquals(3, c.getInt(0));
            assertEquals(3000, c.getLong(3));
        }
        assertEquals(1, store.getUnreadCount());
        // A push for id 1 makes it unread again: the unread count goes from 1 to 2, while the list
        // below still has 3 rows, so the id's row is replaced, not added.
        push("type", "order_change_status", "id", "1", "title", "Заказ принят снова");
        assertEquals(2, store.getUnreadCount());

        NotiActivity list = launch(NotiActivity.class, intent(NotiActivity.class));
        ListView rows = list.findViewById(R.id.listview);
        assertEquals(3, rows.getCount());
        View first = rows.getChildAt(0), last = rows.getChildAt(2);
        // The re-pushed row comes first because it carries the push's time, later than 3000
        // seconds.
        assertEquals("Заказ принят снова", ((TextView) first.findViewById(R.id.text_1)).getText().toString());
        assertEquals("Заказ выполнен", ((TextView) rows.getChildAt(1).findViewById(R.id.text_1)).getText().toString());
        // Stored times are in seconds, so 3000 becomes new Date(3000_000L) in milliseconds,
        // formatted with the default locale and time zone.
        assertEquals(new SimpleDateFormat("dd MMMM, HH:mm").format(new Date(3000_000L)),
                ((TextView) rows.getChildAt(1).findViewById(R.id.text_2)).getText().toString());
        // The last row is id 2, stored as read, so it has the white background and a normal
        // typeface.
        assertEquals(list.getColor(R.color.white), ((ColorDrawable) last.getBackground()).getColor());
        assertEquals(Typeface.NORMAL, ((TextView) last.findViewById(R.id.text_1)).getTypeface().getStyle());
    }

    @Test
    public void notiDetailsRetriesAfterNetworkFailureAndShowsRefusal() throws Exception {
        logIn();
        NotificationDao store = new NotificationDao(app);
        store.insertNotification("3", "order_change_status", "Заказ выполнен", 3000, 0);
        // Pointing the client at a local port where nothing is expected to answer makes the load
        // fail, which shows the retry bar and leaves the row unread.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:9/api/v1/");
        NotiDetails details = launch(NotiDetails.class, intent(NotiDetails.class).putExtra("id", 3).putExtra("title", "Заказ выполнен"));
        waitUntil("the retry bar", () -> findText(content(details), "Повторить") != null);
        assertNotNull(findText(content(details), "Ошибка сети. Проверьте подключение к интернету"));
        assertEquals(1, store.getUnreadCount());

        // The retry must reach the test server, so the base URL is restored before the tap.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl());
        findText(content(details), "Повторить").performClick();
        TextView message = details.findViewById(R.id.text_3);
        waitUntil("the message", () -> message.length() > 0);
        assertEquals("Заказ доставлен. Спасибо за покупку!", message.getText().toString());
        assertEquals(0, store.getUnreadCount());

        // Id 99 is not known to the server, which answers with a refusal shown as a toast, and the
        // message view stays empty.
        NotiDetails unknown = launch(NotiDetails.class, intent(NotiDetails.class).putExtra("id", 99));
        waitUntil("the refusal", () -> "Уведомление не найдено".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((TextView) unknown.findViewById(R.id.text_3)).length());
    }

    /** The settings screen stores switches and ringtones, and shows them when opened again. */
    @Test
    public void notificationSettingsStoreSwitchesAndPickedRingtones() {
        // Both ringtone URIs get media info (1000 ms long, no preparation delay) so that a
        // MediaPlayer given either source finds it in ShadowMediaPlayer.
        Uri byDefault = Settings.System.DEFAULT_NOTIFICATION_URI;
        Uri chosen = Uri.parse("content://media/internal/audio/media/5");
        for (Uri tone : List.of(byDefault, chosen)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        NotiSettingsAcitivty settings = launch(NotiSettingsAcitivty.class, intent(NotiSettingsAcitivty.class));
        SwitchCompat order = settings.findViewById(R.id.switch_1);
        SwitchCompat others = settings.findViewById(R.id.switch_2);
        // Both switches start on when nothing is stored.
        assertTrue(order.isChecked() && others.isChecked());
        order.performClick();
        others.performClick();
        others.performClick();
        // Each getBoolean default is the opposite of the expected value, so the asserts pass only
        // if the clicks wrote the key: one click turns the order switch off, two clicks leave the
        // other switch on.
        assertFalse(prefs.getBoolean("settings_noti_order_vibrate", true));
        assertTrue(prefs.getBoolean("settings_noti_others_vibrate", false));

        TextView orderTone = settings.findViewById(R.id.text_1);
        TextView othersTone = settings.findViewById(R.id.text_2);
        pickRingtone(settings, orderTone, chosen);
        String title = RingtoneManager.getRingtone(app, chosen).getTitle(app);
        assertEquals(chosen.toString(), prefs.getString("settings_noti_order_ringtone_uri", ""));
        assertEquals(title, prefs.getString("settings_noti_order_ringtone_title", ""));
        assertEquals(title, orderTone.getText().toString());
        // Picking the default URI stores the title "По умолчанию" instead of the ringtone's own
        // title.
        Intent again = pickRingtone(settings, othersTone, byDefault);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, again.getAction());
        assertEquals(byDefault.toString(), prefs.getString("settings_noti_others_ringtone_uri", ""));
        assertEquals("По умолчанию", prefs.getString("settings_noti_others_ringtone_title", ""));
        assertEquals("По умолчанию", othersTone.getText().toString());

        // A fresh screen reads the stored switch and title back.
        NotiSettingsAcitivty reopened = launch(NotiSettingsAcitivty.class, intent(NotiSettingsAcitivty.class));
        assertFalse(((SwitchCompat) reopened.findViewById(R.id.switch_1)).isChecked());
        assertEquals(title, ((TextView) reopened.findViewById(R.id.text_1)).getText().toString());
    }

    /**
     * Clicks the row's parent, takes the picker intent it starts for a result and answers it with
     * RESULT_OK and the picked URI; the picker intent is returned so its action can be checked.
     */
    private static Intent pickRingtone(Activity settings, TextView row, Uri tone) {
        ((View) row.getParent()).performClick();
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        return picker;
    }

    @Test
    public void splashPushKeepsBannerThatMainShowsAndOpens() throws Exception {
        push("type", "splash", "title", "Скидки", "body", "Неделя скидок");
        // The notification and the stored banner may appear at different times, so the wait needs
        // both.
        waitUntil("the splash notification", () -> posted().size() == 1 && prefs.contains("has_banner"));
        // The title is "App21 - " followed by the push title.
        assertEquals("App21 - Скидки", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Неделя скидок", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
        JSONObject banner = new JSONObject(prefs.getString("has_banner", ""));
        assertEquals("Неделя скидок", banner.getString("title"));
        // Item id 101 is not among the push extras, yet it ends up in the stored banner.
        assertEquals(101, banner.getInt("item_id"));

        home();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BannerDialog && dialog.isShowing());
        assertEquals("Подробнее", ((TextView) dialog.findViewById(R.id.btn_1)).getText().toString());
        // The button of a banner of type item opens ItemDetailsActivity with its item_id, then
        // removes has_banner and dismisses the dialog, so the banner shows only once.
        dialog.findViewById(R.id.btn_1).performClick();
        Intent item = nextActivity();
        assertEquals(ItemDetailsActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(101, item.getIntExtra("item_id", 0));
        assertFalse(prefs.contains("has_banner") || dialog.isShowing());

        // Storing the same banner again with type "desc" makes the button open
        // BannerDetailsActivity instead, which shows the title and the description.
        prefs.edit().putString("has_banner", banner.put("type", "desc").toString()).apply();
        home();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_1).performClick();
        BannerDetailsActivity details = launch(BannerDetailsActivity.class, nextActivity());
        assertNotNull(findText(content(details), "Неделя скидок"));
        assertNotNull(findText(content(details), "Только до конца недели смартфон Галактика A5 продаётся со скидкой 10%."));
    }

    @Test
    public void bannerCloseClearsItAndOpensNothing() throws Exception {
        prefs.edit().putString("has_banner", new JSONObject().put("image", server.baseUrl() + "img/b.png").put("title", "Акция")
                .put("desc", "").put("link_text", "Ещё").put("type", "item").put("item_id", 101).toString()).apply();
        home();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Peeking does not consume the intent, so assertSame below proves closing the banner
        // started no activity.
        Intent before = shadowOf(app).peekNextStartedActivity();
        assertEquals("Акция", ((TextView) dialog.findViewById(R.id.text_1)).getText().toString());
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(prefs.contains("has_banner") || dialog.isShowing());
        assertSame(before, shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void tokenRefreshStoresAndRegistersTheInstanceToken() throws Exception {
        // The login returned is the key under which the server keeps this customer's push token.
        String login = logIn();
        // Starting the service calls onTokenRefresh, which stores the instance token under
        // push_token and registers it twice: as the common token and for the logged-in customer.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, prefs.getString("push_token", ""));
        waitUntil("both registrations answered", () -> ShadowLog.getLogsForTag("onSuccess Service").size() == 2);
        assertTrue(server.commonPushTokens().contains(token));
        assertEquals(token, server.customerPushTokens().get(login));
        assertTrue(server.requests().contains("POST auth/set-common-token?token=" + token + "&os=android"));
        // No request path starts with "/".
        assertTrue(server.requests().stream().noneMatch(r -> r.startsWith("POST /")));
    }

    @Test
    public void tokenRefreshWithoutLoginRegistersOnlyTheCommonToken() {
        // Without a login only the common registration is made, so exactly one answer is awaited
        // and no request carries the token as push_token.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        String token = prefs.getString("push_token", "");
        waitUntil("the common token", () -> ShadowLog.getLogsForTag("onSuccess Service").size() == 1);
        assertTrue(server.commonPushTokens().contains(token));
        assertFalse(server.customerPushTokens().containsValue(token));
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("push_token=" + token)));
    }
}
