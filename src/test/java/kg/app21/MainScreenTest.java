/*
 * Robolectric tests of the main screen and the navigation it shares with inner screens. They cover
 * drawer badges and menu order, the home catalogue with its stored fallback and retry bar, and the
 * notification bell. They also cover the contacts rows, the speed-dial button, the drawer hand-off
 * from an inner screen, and analytics logging. Each test launches an activity, reads its views
 * directly and follows taps through the intent started next. Server failures come from setting the
 * API base URL system property to a missing path or an unreachable address, and the property is
 * restored before any retry is checked.
 */
package kg.app21;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;

import app.db.CartDao;
import app.db.FavoriteDao;
import app.db.NotificationDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import utils.ApiClient;
import utils.MaterialBadgeTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends AppTestBase {

    /**
     * The drawer shows its counts in each menu item's action view, read here as a TextView.
     */
    private static TextView badge(MainActivity activity, int navItem) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        return (TextView) nav.getMenu().findItem(navItem).getActionView();
    }

    @Test
    public void startShowsHomeWithDrawerCountsAndRegistersPushToken() {
        // Two cart rows with quantities 2 and 1 give a badge of 3, so the badge sums quantities
        // rather than counting rows; one favourite gives 1.
        new CartDao(app).addToCart(101, 2);
        new CartDao(app).addToCart(102, 1);
        new FavoriteDao(app).addFavorite(104);
        // The push token is stored before launch, and start-up must deliver it to the server.
        prefs.edit().putString("push_token", "push-start").apply();

        MainActivity activity = launch(MainActivity.class, intent(MainActivity.class));

        assertEquals("Главная", activity.getSupportActionBar().getTitle());
        assertTrue(activity.findViewById(R.id.layout_categories).isShown());
        assertEquals("3", badge(activity, R.id.nav_cart).getText().toString());
        assertEquals("1", badge(activity, R.id.nav_favorites).getText().toString());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Home is the first drawer item and profile the fifth.
        assertEquals(R.id.nav_home, nav.getMenu().getItem(0).getItemId());
        assertEquals(R.id.nav_profile, nav.getMenu().getItem(4).getItemId());
        waitUntil("the push token at the server", () -> server.commonPushTokens().contains("push-start"));
    }

    @Test
    public void homeShowsServerCatalogueThenStoredOneAndRetryBarOnErrorAnswer() {
        MainActivity first = launch(MainActivity.class, intent(MainActivity.class));
        LinearLayout row = first.findViewById(R.id.layout_categories);
        GridView grid = first.findViewById(R.id.gridview);
        waitUntil("categories and featured items", () -> row.getChildCount() == 3 && grid.getCount() == 6);
        assertEquals("Электроника", ((TextView) row.getChildAt(0).findViewById(R.id.text_1)).getText().toString());
        // Requests logged before the pull are skipped, so the pull itself must ask for the
        // categories and for the first featured page of 30.
        int asked = server.requests().size();
        pull(first.findViewById(R.id.swipe_refresh_layout));
        waitUntil("a new catalogue request", () -> server.requests().subList(asked, server.requests().size())
                .containsAll(java.util.List.of("GET categories", "GET items/filter?limit=30&offset=0&featured=1")));

        // Every request of the next start gets an error answer: the stored catalogue still shows.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl() + "missing/");
        MainActivity next = launch(MainActivity.class, intent(MainActivity.class));
        LinearLayout storedRow = next.findViewById(R.id.layout_categories);
        GridView storedGrid = next.findViewById(R.id.gridview);
        waitUntil("the retry bar", () -> findText(content(next), "Повторить") != null);
        // The stored catalogue fills the row and the grid with the same 3 and 6 entries.
        assertEquals(3, storedRow.getChildCount());
        assertEquals(6, storedGrid.getCount());
    }

    /** The push-token registration's failure is only logged; home shows its retry bar. */
    @Test
    public void startWithServerUnreachableShowsRetryBarThatLoadsCategories() {
        // An address the test expects to be unreachable, so requests fail at the network rather
        // than with an error answer.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:9/api/v1/");
        MainActivity activity = launch(MainActivity.class, intent(MainActivity.class));
        waitUntil("the retry bar", () -> findText(content(activity), "Повторить") != null);
        // The token registration's failure appears only in the log under the onFailure tag, while
        // home shows the network error text.
        waitUntil("the token registration's failure", () -> !ShadowLog.getLogsForTag("onFailure").isEmpty());
        assertTrue(findText(content(activity), "Ошибка сети. Проверьте подключение к интернету") != null);

        // With the base URL restored, Повторить reloads the three categories in the same activity.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl());
        findText(content(activity), "Повторить").performClick();
        LinearLayout row = activity.findViewById(R.id.layout_categories);
        waitUntil("the categories", () -> row.getChildCount() == 3);
    }

    @Test
    public void bellShowsUnreadCountAndOpensNotifications() {
        NotificationDao store = new NotificationDao(app);
        // Two of the three notifications have 0 as the last argument and one has 1; the bell's
        // badge shows 2.
        store.insertNotification("1", "order_change_status", "Заказ принят", 1000, 0);
        store.insertNotification("2", "order_change_status", "Заказ отправлен", 2000, 0);
        store.insertNotification("3", "order_change_status", "Заказ доставлен", 3000, 1);

        MainActivity activity = launch(MainActivity.class, intent(MainActivity.class));
        idle();
        MenuItem bell = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_noti);
        MaterialBadgeTextView badge = bell.getActionView().findViewById(R.id.menu_badge);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        bell.getActionView().performClick();
        assertEquals(NotiActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void toolbarButtonOpensDrawerAndContactsRowsHandOff() {
        MainActivity activity = launch(MainActivity.class, intent(MainActivity.class));
        android.support.v4.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked, and one of them must open the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The drawer's state is checked only after frames has run on it.
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.START));

        // Choosing Контакты switches the title and closes the drawer.
        openFromDrawer(activity, "Контакты");
        frames(drawer);
        assertEquals("Контакты", activity.getSupportActionBar().getTitle());
        assertTrue(!drawer.isDrawerOpen(android.view.Gravity.START));

        // The three contact rows start a dial intent, an intent wrapping a mailto intent in
        // EXTRA_INTENT, and a view intent for a web link.
        activity.findViewById(R.id.layout_1).performClick();
        Intent dial = nextActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+996000000000", dial.getData().getSchemeSpecificPart());
        activity.findViewById(R.id.layout_2).performClick();
        Intent mail = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("mailto:contact@shop.example"), mail.getData());
        activity.findViewById(R.id.layout_3).performClick();
        assertEquals("https://api.whatsapp.com/send?phone=996000000000", nextActivity().getData().toString());
    }

    @Test
    public void speedDialDialsFromHomeAndFromADrawerScreen() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        tapSpeedDial(main, "Позвонить");
        // The home speed dial's call number differs from the one the contacts row dials.
        assertEquals("+10000000000", nextActivity().getData().getSchemeSpecificPart());

        SubCategoriesActivity inner = launch(SubCategoriesActivity.class,
                intent(SubCategoriesActivity.class).putExtra("category_id", 1).putExtra("category_name", "Электроника"));
        tapSpeedDial(inner, "Написать в WhatsApp");
        assertEquals("https://api.whatsapp.com/send?phone=996000000000", nextActivity().getData().toString());
    }

    private static void tapSpeedDial(android.app.Activity activity, String item) {
        ViewGroup dial = activity.findViewById(R.id.fab);
        // The last child of the speed-dial view shows its actions, and the action is then found by
        // its label inside the same view.
        dial.getChildAt(dial.getChildCount() - 1).performClick();
        findText(dial, item).performClick();
    }

    @Test
    public void drawerOfAnInnerScreenOpensTheChosenMainScreen() {
        SubCategoriesActivity inner = launch(SubCategoriesActivity.class,
                intent(SubCategoriesActivity.class).putExtra("category_id", 1).putExtra("category_name", "Электроника"));
        android.support.v4.widget.DrawerLayout drawer = inner.drawerLayout;
        // A drag from two pixels off the left edge to 70% of the width pulls the drawer open.
        drag(drawer, 2, drawer.getHeight() / 2f, drawer.getWidth() * 0.7f, drawer.getHeight() / 2f);
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.START));

        // On an inner screen a drawer choice starts MainActivity with the chosen item's id as the
        // redirect extra, and that activity opens on the cart.
        openFromDrawer(inner, "Корзина");
        Intent redirect = nextActivity();
        assertEquals(R.id.nav_cart, redirect.getIntExtra("redirect", 0));
        MainActivity main = launch(MainActivity.class, redirect);
        assertEquals("Корзина", main.getSupportActionBar().getTitle());
    }

    @Test
    public void screensReportToAnalytics() {
        launch(MainActivity.class, intent(MainActivity.class));
        launch(SubCategoriesActivity.class,
                intent(SubCategoriesActivity.class).putExtra("category_id", 1).putExtra("category_name", "Электроника"));
        // The joined log serves as the failure message, so a failing run shows what was logged
        // under the Analytics tag.
        String hits = org.robolectric.shadows.ShadowLog.getLogsForTag("Analytics").toString();
        assertTrue(hits, hits.contains("screen=Главная") && hits.contains("screen=Подкатегории"));
    }
}
