/*
 * Base for Robolectric tests that run the app's screens against one HTTP server on 127.0.0.1. The
 * first test's setup starts the server and tunes the API clients; every test then points the app
 * at that server. Tests start activities, drive their views, and wait by idling the main looper
 * between short sleeps while answers arrive from the clients' threads. Helpers also call the
 * server directly to register customers or read data. settle runs after each test so that late
 * answers land before the next test begins.
 */
package kg.app21;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;
import utils.ApiClient;
import utils.ApiClientWithParams;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The app under Robolectric, pointed at one API server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Started by the first test's setup and then reused by every later test.
     */
    static ApiServer server;

    Application app;
    SharedPreferences prefs;

    @Before
    public void pointAtServer() throws ReflectiveOperationException {
        // Guarded by the null check, so the clients are tuned only once, together with the
        // server's first start.
        if (server == null) {
            server = ApiServer.start(0);
            // android-async-http 1.4.9 shares one HttpContext among a client's requests, so two at
            // once can pick up each other's released connection ("Connection has been shut down").
            // Each client sends one request at a time here, so that the screens' answers are certain.
            // Nor does it retry: its pause before a retry is SystemClock.sleep, which under
            // Robolectric moves the main looper's clock on and so ends a retry bar before it is seen.
            for (Class<?> api : new Class<?>[]{ApiClient.class, ApiClientWithParams.class}) {
                // Each API class keeps its AsyncHttpClient in a private static field named client,
                // which is reached by reflection.
                Field client = api.getDeclaredField("client");
                client.setAccessible(true);
                ((AsyncHttpClient) client.get(null)).setThreadPool(Executors.newSingleThreadExecutor());
                ((AsyncHttpClient) client.get(null)).setMaxRetriesAndTimeout(0, 0);
            }
        }
        // Set before each test, so the app's API classes find the server's base URL under the
        // property that ApiClient names.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is private. "prefs" is the file where logIn stores the login the way the app
        // does.
        prefs = app.getSharedPreferences("prefs", 0);
    }

    /** Lets the answers to this test's last requests arrive before the next test starts. */
    @After
    public void settle() throws InterruptedException {
        // Twelve rounds of idling, each followed by a 25 ms sleep, take about 300 ms. Answers
        // queued to the main looper in that time are handled.
        for (int i = 0; i < 12; i++) {
            idle();
            Thread.sleep(25);
        }
    }

    static void idle() {
        // Runs every task already posted to the main looper, including answer callbacks that the
        // clients' threads have queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as answers arrive from the server. */
    static void waitUntil(String what, BooleanSupplier condition) {
        // Up to 500 rounds with a 20 ms sleep, about 10 s, checking right after each idle. The
        // first true result returns at once.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the wait as a failed assertion.
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible, so its views are
        // laid out before the test touches them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    Intent intent(Class<?> type) {
        return new Intent(app, type);
    }

    /** The activity the app started last, taken off the queue. */
    Intent nextActivity() {
        // Null when nothing more was started. Each call removes the intent it returns, so
        // consecutive calls see successive starts.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The first TextView below root showing exactly this text, or null. */
    static TextView findText(View root, String text) {
        // Searches depth-first with children in index order, so the first match in layout order
        // wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger drag across the view, in the view's own coordinates. */
    static void drag(View view, float x1, float y1, float x2, float y2) {
        // Every event shares the down time t. Move events come at 20 ms steps up to t + 200, and
        // the up comes at t + 400.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten equal steps: dragging y from 5 to 900 moves 89.5 per step.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /**
     * Pulls a refreshable view down from the top. The library tells its listener when the spinner's
     * animation ends, in the spinner's View.onAnimationEnd, which Robolectric's animation runner does
     * not call: so the listener is told here, once the pull has started the refresh.
     */
    static void pull(SwipeRefreshLayout layout) {
        // Drags down the middle column from 5 px below the top to 90% of the height, which the
        // next assertion requires to start a refresh.
        drag(layout, layout.getWidth() / 2f, 5, layout.getWidth() / 2f, layout.getHeight() * 0.9f);
        assertTrue("the pull starts a refresh", layout.isRefreshing());
        try {
            // mListener is a private field of SwipeRefreshLayout, read here by reflection.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * About a second of the window's frames, the clock moving on and the window drawn each time as
     * the screen would draw it: the drawer slides as it is drawn.
     */
    static void frames(View view) {
        View root = view.getRootView();
        // Draws offscreen into one bitmap the size of the root view, reused for every frame.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            // Sixty frames of 16 ms each make 960 ms. Advancing the looper clock lets animations
            // step before each draw.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(bitmap));
        }
    }

    /** Taps the drawer's row with this title; the screen it opens is in place once the main looper has run. */
    static void openFromDrawer(Activity activity, String title) {
        ((View) findText(activity.findViewById(R.id.nav_view), title).getParent()).performClick();
        idle();
    }

    /** The dialog the app showed last (the support library's AlertDialog). */
    static AlertDialog dialog() {
        // Null before any dialog is shown. The cast fails if the latest dialog is not the support
        // library's AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The text of the last dialog's view with this id (its title or message). */
    static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** Calls the server directly (not through the app) and returns its "data". */
    static JSONObject call(String pathAndQuery) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + pathAndQuery).openStream()) {
            // Reads the whole body as UTF-8 JSON. An answer without an object named data throws
            // JSONException.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        }
    }

    /** Registers a customer at the server, the form in the body as the app sends it; his token. */
    static String register(String name, String email, String password) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + "auth/register").openConnection();
        post.setDoOutput(true);
        // The body is form-encoded. Name and e-mail are URL-encoded, and the password is written
        // as given.
        post.getOutputStream().write(("name=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&email="
                + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        try (InputStream in = post.getInputStream()) {
            // The token is read from data.token in the answer.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").getString("token");
        }
    }

    /** Registers a new customer at the server and stores the login as the app does. */
    String logIn() throws Exception {
        // Eight random characters give a new address on each call, since the server keeps its
        // customers across tests.
        String email = UUID.randomUUID().toString().substring(0, 8) + "@mail.kg";
        String token = register("Айбек", email, "secret");
        // Stores token, user_name and user_email but no phone or address. The profile shows these
        // as not set until a refresh brings the server's values.
        prefs.edit().putString("token", token).putString("user_name", "Айбек").putString("user_email", email).apply();
        return token;
    }
}
