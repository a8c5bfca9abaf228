/*
 * Robolectric tests that drive the catalogue screens (home, subcategories, item list, item details
 * and gallery) against the test server and the local database. They check what each screen shows,
 * which requests it sends and what it stores. A @Before step records the size of the server's
 * request log, so requestsHere and served see only the requests made since then. A tap's result is
 * read back as the next started intent, which a test can launch itself to follow the flow.
 * Pointing the API base URL property at a missing/ path makes requests fail for offline and
 * refusal cases, and the tests then set the property back.
 */
package kg.app21;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.db.CartDao;
import app.db.CategoryDao;
import app.db.FavoriteDao;
import app.db.ItemDao;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import utils.ApiClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CatalogueTest extends AppTestBase {

    /**
     * Title of item 101 as the server returns it; assertShowsPhone and the item-list tests expect
     * this text in the title view.
     */
    private static final String PHONE = "Смартфон Галактика A5";

    /**
     * Size of the server's request log when the current test began; requestsHere slices the log
     * from this index, so requests logged before the test started are not counted.
     */
    private int asked;

    @Before
    public void countRequests() {
        asked = server.requests().size();
    }

    private List<String> requestsHere() {
        List<String> all = server.requests();
        // The slice is taken again on every call, so it runs from index asked to the log's current
        // end and includes requests made since the last check.
        return all.subList(asked, all.size());
    }

    /**
     * Blocks until some request of this test starts with the given method and path, for example
     * "POST auth/set-common-token"; matching on a prefix also accepts a query string after the
     * path.
     */
    private void served(String request) {
        waitUntil(request, () -> requestsHere().stream().anyMatch(r -> r.startsWith(request)));
    }

    /**
     * Server address without its API part: a base URL ending in api/v1/ becomes the site root, and
     * the expected image URLs such as img/cat-3.png are built under it.
     */
    private static String root() {
        return server.baseUrl().replace("api/v1/", "");
    }

    private static String text(View view, int id) {
        // Fails with a cast error if the id names another kind of view, and with a null pointer if
        // no view has that id.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(content(activity), id);
    }

    /** Column id of every row of the list, as its adapter draws them. */
    private static List<String> rows(ListView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is drawn anew with no view to reuse, so the values come from the adapter's
            // binding even for rows the ListView has not laid out on screen.
            out.add(text(list.getAdapter().getView(i, null, list), id));
        }
        return out;
    }

    private static int count(Cursor cursor) {
        // The cursor is closed once its size is read, so callers can count a DAO query in one
        // expression.
        try (cursor) {
            return cursor.getCount();
        }
    }

    /** The home screen once the catalogue is shown. */
    private MainActivity home() {
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        ViewGroup row = main.findViewById(R.id.layout_categories);
        GridView grid = main.findViewById(R.id.gridview);
        // The server serves three categories for the home row and six featured grid items. The
        // token post is awaited as well, so it has happened before the caller goes on.
        waitUntil("the catalogue", () -> row.getChildCount() == 3 && grid.getCount() == 6);
        served("POST auth/set-common-token");
        return main;
    }

    /** SubCategoriesActivity's tap on a stored subcategory: the intent for ItemsActivity. */
    private Intent itemsIntent(int categoryId, String category, int subId, String sub) {
        // The subcategory is stored locally, and its screen's first row is clicked right after
        // launch. The intent that click starts is returned unlaunched, for the caller to launch.
        new CategoryDao(app).insertCategory(categoryId, category, "", 0, subId, sub, "", 0, "");
        ListView list = launch(SubCategoriesActivity.class, intent(SubCategoriesActivity.class)
                .putExtra("category_id", categoryId).putExtra("category_name", category)).findViewById(R.id.listview);
        list.performItemClick(null, 0, 0);
        return nextActivity();
    }

    private ItemDetailsActivity details(int itemId) {
        ItemDetailsActivity d = launch(ItemDetailsActivity.class, intent(ItemDetailsActivity.class).putExtra("item_id", itemId));
        // Waits for the title view to have text, which these tests take as the item being loaded.
        waitUntil("the item", () -> !text(d, R.id.text_1).isEmpty());
        return d;
    }

    private static void tap(View root, String label, int times) {
        for (int i = 0; i < times; i++) {
            // The view is looked up again by its visible label, such as "+" or "−", on every tap.
            findText(root, label).performClick();
        }
    }

    /** A row drawn for an item with a picture, then reused for one without, shows none. */
    private static void assertReusedRowDropsItsPicture(ListView list, int withPicture, int without) {
        // The row is drawn for position withPicture with no view to reuse, then passed back as the
        // reusable view for position without; its image must be cleared, not left over from the
        // first item.
        View row = list.getAdapter().getView(withPicture, null, list);
        assertNotNull(((ImageView) row.findViewById(R.id.image)).getDrawable());
        list.getAdapter().getView(without, row, list);
        assertNull(((ImageView) row.findViewById(R.id.image)).getDrawable());
    }

    private void assertShowsPhone(ItemDetailsActivity d) {
        assertEquals(PHONE, text(d, R.id.text_1));
        TextView price = d.findViewById(R.id.text_3);
        assertEquals("15 000 сом", price.getText().toString());
        // The full price is struck through and the discounted one follows: 10% off 15 000 gives 13
        // 500.
        assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("13 500 сом (10% скидка)", text(d, R.id.text_4));
        // Two pages, matching the two image URLs the gallery intent carries in the pager test.
        assertEquals(2, ((ViewPager) d.findViewById(R.id.viewpager)).getAdapter().getCount());
        View dots = d.findViewById(R.id.indicator);
        dots.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // Dots for the pager's pages: the indicator measures none without a pager.
        assertTrue(dots.getMeasuredWidth() > dots.getPaddingLeft() + dots.getPaddingRight());
        // The video block is shown, with the item's video link as its text.
        assertEquals(View.VISIBLE, d.findViewById(R.id.layout_video).getVisibility());
        assertEquals("https://youtu.be/dQw4w9WgXcQ", text(d, R.id.text_7));
    }

    @Test
    public void categoryRowOpensStoredSubcategoriesAndPullStoresTheServerCatalogue() {
        MainActivity main = home();
        ((ViewGroup) main.findViewById(R.id.layout_categories)).getChildAt(2).performClick();
        // The category row's third child was tapped. The intent is kept and launched only after
        // the store is reset, so the subcategory screen opens with exactly one stored row.
        Intent tap = nextActivity();
        CategoryDao store = new CategoryDao(app);
        // Clearing and then inserting one row makes Блокноты the only stored subcategory before
        // the screen starts.
        store.clearCategories();
        store.insertCategory(3, "Канцтовары", "Всё для школы и офиса", 5, 33, "Блокноты", "", 5, "");

        SubCategoriesActivity subs = launch(SubCategoriesActivity.class, tap);
        ListView list = subs.findViewById(R.id.listview);
        assertEquals("Канцтовары", subs.getTitle().toString());
        assertEquals(List.of("Блокноты"), rows(list, R.id.text_1));

        // A pull replaces the stored row with the server's two subcategories, and each row shows
        // its item count.
        pull(subs.findViewById(R.id.swipe_refresh_layout));
        waitUntil("the downloaded subcategories", () -> rows(list, R.id.text_1).equals(List.of("Тетради", "Ручки")));
        assertEquals("Всего товаров: 120", rows(list, R.id.text_2).get(0));
        // The last stored row must come from the download: column 0 holds 3 and column 2 holds the
        // image as a full URL under the site root.
        try (Cursor stored = store.getCategories()) {
            assertTrue(stored.moveToLast());
            assertEquals(3, stored.getInt(0));
            assertEquals(root() + "img/cat-3.png", stored.getString(2));
        }
    }

    /** A full page asks for the next one at the end; a short one ends the paging, and a pull starts over. */
    @Test
    public void notebooksListLoadsTheNextPageWhenScrolledToItsEnd() throws InterruptedException {
        // Subcategory 31 is opened through the subcategory screen, so the intent carries exactly
        // what that screen puts into it.
        ItemsActivity items = launch(ItemsActivity.class, itemsIntent(3, "Канцтовары", 31, "Тетради"));
        ListView list = items.findViewById(R.id.listview);
        // The first page holds 100 items, models 1 to 100.
        waitUntil("the first page", () -> list.getCount() == 100);
        assertEquals("Тетради", items.getSupportActionBar().getSubtitle().toString());
        assertEquals("Тетрадь в клетку, модель 100", rows(list, R.id.text_1).get(99));

        // Selecting the last row of a full page asks for offset=100, which returns 20 items: 100 +
        // 20 = 120 rows.
        list.setSelection(99);
        waitUntil("the next page", () -> list.getCount() == 120);
        assertEquals("Тетрадь в клетку, модель 101", rows(list, R.id.text_1).get(100));
        assertEquals("Тетрадь в клетку, модель 120", rows(list, R.id.text_1).get(119));
        assertEquals("278 с.", rows(list, R.id.text_3).get(119));
        // Reaching row 119 must not ask again, because 20 is fewer than a page of 100 and paging
        // has ended. Idling, waiting 300 ms and idling again gives a late request time to show up
        // before the counts below.
        list.setSelection(119);
        idle();
        Thread.sleep(300);
        idle();
        // The trailing & keeps longer offsets such as 1000 from matching.
        assertEquals(1, requestsHere().stream().filter(r -> r.contains("offset=100&")).count());
        assertTrue(requestsHere().stream().noneMatch(r -> r.contains("offset=120&")));
        // The progress view for further pages is hidden once paging ends.
        assertEquals(View.GONE, items.findViewById(R.id.more_progress).getVisibility());
        // The downloaded first page is also written to the item store under subcategory 31.
        waitUntil("the stored first page", () -> count(new ItemDao(app).getItemsBySubcategory(31)) > 0);

        list.setSelection(0);
        idle();
        // A pull starts over from offset 0, so the list goes back to the first 100 rows. Offset 0
        // has now been requested twice: once at launch and once by the pull.
        pull(items.findViewById(R.id.swipe_refresh_layout));
        waitUntil("the first page again", () -> list.getCount() == 100);
        assertEquals("Тетрадь в клетку, модель 1", rows(list, R.id.text_1).get(0));
        assertEquals(2, requestsHere().stream().filter(r -> r.contains("offset=0&")).count());
    }

    @Test
    public void itemRowOpensDetailsFromItsExtrasAndQuantityStaysAtLeastOne() {
        // Subcategory 11 yields three phones from the server.
        ItemsActivity items = launch(ItemsActivity.class, itemsIntent(1, "Электроника", 11, "Смартфоны"));
        ListView list = items.findViewById(R.id.listview);
        waitUntil("the phones", () -> list.getCount() == 3);
        // Row 0 has a picture and row 2 has none.
        assertReusedRowDropsItsPicture(list, 0, 2);
        // The details intent carries the row's data as extras, so the screen fills without
        // requesting item 101.
        list.performItemClick(null, 0, 0);

        ItemDetailsActivity d = launch(ItemDetailsActivity.class, nextActivity());
        assertShowsPhone(d);
        // The quantity starts at 1. Two taps on + give 3, and the total is 3 × 13 500 = 40 500.
        assertEquals("1 шт. ", text(d, R.id.text_5));
        tap(content(d), "+", 2);
        assertEquals("3 шт. ", text(d, R.id.text_5));
        assertEquals("(всего 40 500 сом)", text(d, R.id.text_6));
        // Three taps on − go 3 → 2 → 1 → 1: the quantity never drops below 1, and the total falls
        // back to 13 500.
        tap(content(d), "−", 3);
        assertEquals("1 шт. ", text(d, R.id.text_5));
        assertEquals("(всего 13 500 сом)", text(d, R.id.text_6));
        assertFalse(requestsHere().contains("GET items/101/show"));
        // The downloaded page is stored, with all three rows under subcategory 11.
        waitUntil("the stored phones", () -> count(new ItemDao(app).getItemsBySubcategory(11)) == 3);
    }

    /** Before the server's answer, the screen's actions already work on the item id. */
    @Test
    public void detailsByItemIdAloneLoadTheItemFromTheServer() {
        // With the base URL on a missing path the item request is refused and shown as a toast,
        // leaving the screen with only the id 101 from the intent.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl() + "missing/");
        ItemDetailsActivity d = launch(ItemDetailsActivity.class, intent(ItemDetailsActivity.class).putExtra("item_id", 101));
        waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        // One tap on + gives 2. Favouriting and the cart button then store the id and that
        // quantity although no item data has loaded.
        tap(content(d), "+", 1);
        assertEquals("2 шт. ", text(d, R.id.text_5));
        shadowOf(d).clickMenuItem(R.id.action_add_fav);
        assertTrue(new FavoriteDao(app).isFavorite(101));
        d.findViewById(R.id.text_btn).performClick();
        assertEquals(2, new CartDao(app).getQuantity(101));

        // Once the server answers, a pull loads item 101 by id. The chosen quantity 2 survives the
        // load, so the total is 2 × 13 500 = 27 000.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl());
        pull(d.findViewById(R.id.swipe_refresh_layout));
        waitUntil("the item", () -> !text(d, R.id.text_1).isEmpty());
        assertShowsPhone(d);
        assertEquals("(всего 27 000 сом)", text(d, R.id.text_6));
        assertTrue(requestsHere().contains("GET items/101/show"));
    }

    @Test
    public void addingToCartAddsToTheStoredQuantityAndDialogOpensTheCart() {
        // Two are already in the cart and the screen starts at 1, so two taps make 3. Adding sums
        // with the stored amount: 2 + 3 = 5.
        new CartDao(app).addToCart(101, 2);
        ItemDetailsActivity d = details(101);
        tap(content(d), "+", 2);
        d.findViewById(R.id.text_btn).performClick();

        AlertDialog dialog = dialog();
        assertEquals("Товар добавлен в корзину", dialogText(android.R.id.message));
        assertEquals(5, new CartDao(app).getQuantity(101));
        assertEquals("Перейти в корзину", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The dialog's neutral button returns to MainActivity with the cart's menu id as its
        // redirect extra.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent cart = nextActivity();
        assertEquals(MainActivity.class.getName(), cart.getComponent().getClassName());
        assertEquals(R.id.nav_cart, cart.getIntExtra("redirect", 0));
    }

    @Test
    public void favouriteFromDetailsIsListedUntilRemoved() {
        ItemDetailsActivity d = details(104);
        Menu menu = shadowOf(d).getOptionsMenu();
        // Before adding, only the add action is visible; afterwards the two actions swap.
        assertTrue(menu.findItem(R.id.action_add_fav).isVisible() && !menu.findItem(R.id.action_remove_fav).isVisible());
        shadowOf(d).clickMenuItem(R.id.action_add_fav);
        idle();
        assertTrue(new FavoriteDao(app).isFavorite(104));
        menu = shadowOf(d).getOptionsMenu();
        assertTrue(!menu.findItem(R.id.action_add_fav).isVisible() && menu.findItem(R.id.action_remove_fav).isVisible());

        // A second favourite, 301, is stored directly so the favourites list has two rows. The
        // drawer entry is clicked through the parent view of its label.
        new FavoriteDao(app).addFavorite(301);
        ((View) findText(d.navigationView, "Избранное").getParent()).performClick();
        MainActivity main = launch(MainActivity.class, nextActivity());
        ListView list = main.findViewById(R.id.listview);
        waitUntil("the favourites", () -> list.getCount() == 2);
        assertEquals("Наушники Бас Про", rows(list, R.id.text_1).get(0));
        assertEquals("2 800 с.", rows(list, R.id.text_3).get(0));
        assertReusedRowDropsItsPicture(list, 0, 1);

        // A refresh that the server refuses leaves no rows behind
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl() + "missing/");
        pull(main.findViewById(R.id.swipe_refresh_layout));
        waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(0, list.getCount());
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl());

        // With both favourites removed, one in the store and one through the menu, reopening the
        // screen from the drawer shows the empty layout instead of the list.
        new FavoriteDao(app).removeFavorite(301);
        shadowOf(d).clickMenuItem(R.id.action_remove_fav);
        assertFalse(new FavoriteDao(app).isFavorite(104));
        openFromDrawer(main, "Избранное");
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_empty).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.listview).getVisibility());
        // The token post of this test's home launch must have reached the server too.
        served("POST auth/set-common-token");
    }

    @Test
    public void tappedPagerImageOpensTheGalleryAtThatImage() {
        ItemDetailsActivity d = details(101);
        ViewPager pager = d.findViewById(R.id.viewpager);
        // A drag from 90% to 10% of the pager's width moves one page on, to index 1.
        drag(pager, pager.getWidth() * 0.9f, 50, pager.getWidth() * 0.1f, 50);
        assertEquals(1, pager.getCurrentItem());
        pager.getChildAt(pager.getCurrentItem()).performClick();

        // The tapped image's index and the full list of image URLs travel in the intent, and the
        // gallery opens its pager at that index.
        Intent open = nextActivity();
        assertEquals(1, open.getIntExtra("position", -1));
        assertArrayEquals(new String[]{root() + "img/item-101.png", root() + "img/item-101-2.png"},
                open.getStringArrayExtra("images"));
        GalleryActivity gallery = launch(GalleryActivity.class, open);
        ViewPager shown = gallery.findViewById(R.id.viewpager);
        assertEquals(2, shown.getAdapter().getCount());
        assertEquals(1, shown.getCurrentItem());
    }

    @Test
    public void itemsShowStoredRowsWhenRefusedAndAServerPageReplacesOnlyItsSubcategory() throws Exception {
        Intent open = itemsIntent(1, "Электроника", 11, "Смартфоны");
        ItemDao store = new ItemDao(app);
        // Expected extras, in the order they are read back below. Elements 9 to 11 are reused for
        // the insert, so the stored image, images and videos strings are exactly these.
        List<Object> old = List.of(999, "Старый телефон", "Из кэша", "Электроника", 11, "Смартфоны", 1000, 10, 900,
                root() + "img/old.png", "[\"" + root() + "img/old.png\"]", "[{\"video_id\":\"old\"}]");
        store.insertItem(999, "Старый телефон", "Из кэша", "Электроника", 11, "Смартфоны", 1000, 10, 900,
                (String) old.get(9), (String) old.get(10), (String) old.get(11));
        // A row of subcategory 12 that must survive when subcategory 11's server page is stored.
        store.insertItem(998, "Старые наушники", "", "Электроника", 12, "Наушники", 500, 0, 0, "", "[]", "[]");
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl() + "missing/");

        ItemsActivity items = launch(ItemsActivity.class, open);
        ListView list = items.findViewById(R.id.listview);
        waitUntil("the retry bar", () -> findText(content(items), "Повторить") != null);
        // Offline, the list shows only the stored row of subcategory 11, priced at its discount
        // price of 900 rather than 1000.
        assertEquals(List.of("Старый телефон"), rows(list, R.id.text_1));
        assertEquals("900 с.", rows(list, R.id.text_3).get(0));
        list.performItemClick(null, 0, 0);
        // Every stored column travels as an extra to the details screen. Comparing the extras as
        // one list checks each key's value against the stored one.
        Bundle x = nextActivity().getExtras();
        assertEquals(old, List.of(x.getInt("item_id"), x.getString("title"), x.getString("desc"),
                x.getString("category_name"), x.getInt("subcategory_id"), x.getString("subcategory_name"),
                x.getInt("price"), x.getInt("discount_percent"), x.getInt("discount_price"), x.getString("img"),
                x.getString("images"), x.getString("videos")));

        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl());
        // With the server back, Повторить replaces the rows with its three phones. The store then
        // holds three rows for subcategory 11, so the old row 999 is gone, while subcategory 12
        // keeps its one row.
        findText(content(items), "Повторить").performClick();
        waitUntil("the server page", () -> rows(list, R.id.text_1).equals(List.of(PHONE, "Смартфон Нова 8", "Смартфон Лайт")));
        waitUntil("the stored page", () -> count(store.getItemsBySubcategory(11)) == 3);
        assertEquals(1, count(store.getItemsBySubcategory(12)));

        // The server page has 3 items, fewer than a full page, so reaching its end must request
        // nothing for subcategory 11 beyond offset 0.
        list.setSelection(2);
        idle();
        Thread.sleep(300);
        idle();
        assertTrue(requestsHere().stream().noneMatch(r -> r.contains("subcategory_id=11") && !r.contains("offset=0&")));
    }

    @Test
    public void homeRowShowsEachStoredCategoryOnceInStoredOrder() {
        CategoryDao store = new CategoryDao(app);
        // Category 2 is stored twice, once per subcategory, with category 1 between them.
        store.insertCategory(2, "Одежда", "", 2, 21, "Футболки", "", 1, "");
        store.insertCategory(1, "Электроника", "", 1, 11, "Смартфоны", "", 1, "");
        store.insertCategory(2, "Одежда", "", 2, 22, "Куртки", "", 1, "");
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl() + "missing/");

        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        waitUntil("the refusals", () -> findText(content(main), "Повторить") != null && ShadowToast.getTextOfLatestToast() != null);
        ViewGroup row = main.findViewById(R.id.layout_categories);
        // The row lists each category once, in order of first stored appearance: Одежда, then
        // Электроника.
        assertEquals(2, row.getChildCount());
        assertEquals("Одежда", text(row.getChildAt(0), R.id.text_1));
        assertEquals("Электроника", text(row.getChildAt(1), R.id.text_1));
        // Even the token post went to the missing path.
        served("POST missing/auth/set-common-token");
    }
}
