// Host launcher (not a test): starts the API server stand-in and the app's launcher screen under Robolectric.
package stubserver;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: Robolectric is its host. Run with
 * {@code mvn -q test -Dtest=StartApp}. It points the base-URL setting at a fresh API server
 * stand-in on 127.0.0.1, launches the manifest's launcher activity, waits for the first answers
 * and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(0);
        System.setProperty(utils.ApiClient.BASE_URL_PROPERTY, server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends AppCompatActivity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(AppCompatActivity.class);
        AppCompatActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        GridView featured = activity.findViewById(kg.app21.R.id.gridview);
        LinearLayout categories = activity.findViewById(kg.app21.R.id.layout_categories);
        for (int i = 0; i < 500 && (featured.getCount() == 0 || categories.getChildCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        System.out.println("API server stand-in: " + server.baseUrl());
        System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
        System.out.println("Drawer:");
        Menu drawer = ((android.support.design.widget.NavigationView) activity.findViewById(kg.app21.R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            View count = drawer.getItem(i).getActionView();
            String badge = count instanceof TextView ? ((TextView) count).getText().toString() : "";
            System.out.println("  " + drawer.getItem(i).getTitle() + (badge.isEmpty() ? "" : " (" + badge + ")"));
        }
        System.out.println("Categories:");
        for (int i = 0; i < categories.getChildCount(); i++) {
            System.out.println("  " + ((TextView) categories.getChildAt(i).findViewById(kg.app21.R.id.text_1)).getText());
        }
        System.out.println("Featured:");
        for (int i = 0; i < featured.getCount(); i++) {
            View row = featured.getAdapter().getView(i, null, (ViewGroup) featured);
            System.out.println("  " + ((TextView) row.findViewById(kg.app21.R.id.text_2)).getText()
                    + " - " + ((TextView) row.findViewById(kg.app21.R.id.text_1)).getText());
        }
        server.stop();
    }
}
