/*
 * Robolectric tests of the cart, checkout, login, sign-up, profile and order history screens, run
 * against the server from AppTestBase. Each test seeds state through the DAOs, shared preferences
 * or direct server calls, then launches a screen and drives its views and dialogs. It then checks
 * what is shown, what was stored, and which requests the server recorded. The helpers read view
 * text, collect each TextInputLayout's error and count recorded requests, so one step's effects
 * can be told apart from the next.
 */
package kg.app21;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;

import app.db.CartDao;
import app.db.FavoriteDao;
import app.db.ItemDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CartAccountTest extends AppTestBase {

    /**
     * The error text a required field shows when it is left empty.
     */
    private static final String EMPTY = "Заполните это поле";

    /**
     * Opens MainActivity on the drawer section whose menu id is passed as the redirect extra.
     */
    private MainActivity main(int redirect) {
        return launch(MainActivity.class, intent(MainActivity.class).putExtra("redirect", redirect));
    }

    /** The intent the app started last, checked to be for this screen. */
    private Intent started(Class<?> screen) {
        // Takes the next started intent off Robolectric's queue, so each call consumes one start.
        // A null intent fails here at getComponent.
        Intent next = nextActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    /**
     * Clicks the first TextView under the content view with exactly this label, then runs the
     * looper so the click's work is done before the next check.
     */
    private static void tap(Activity activity, String label) {
        findText(content(activity), label).performClick();
        idle();
    }

    /** The row at this adapter position, as laid out on screen. */
    private static View row(ListView list, int position) {
        // ListView has children only for rows on screen. The method therefore scrolls the row into
        // view, lets it lay out, and turns the adapter position into a child index.
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Each field's error: its text while shown, else null. */
    private static String[] errors(View root, int... tils) {
        String[] out = new String[tils.length];
        for (int i = 0; i < tils.length; i++) {
            TextInputLayout til = root.findViewById(tils[i]);
            // A field with no error shown reads null, matching an unset slot in the expected
            // array.
            out[i] = til.getError() == null ? null : til.getError().toString();
        }
        return out;
    }

    private static void expectOnly(View root, int[] tils, int field, String error) {
        // Every slot stays null except the one given field, so the assertion also proves that no
        // other field shows an error.
        String[] expected = new String[tils.length];
        expected[field] = error;
        assertArrayEquals(expected, errors(root, tils));
    }

    /**
     * Counts recorded requests whose text starts with start, such as "GET orders", and contains
     * part. An empty part counts all of them.
     */
    private static long sent(String start, String part) {
        return server.requests().stream().filter(r -> r.startsWith(start) && r.contains(part)).count();
    }

    /**
     * Clicks a button of the latest dialog, such as DialogInterface.BUTTON_POSITIVE, then runs the
     * looper.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** The user's orders at the server; call() cannot read them, its "data" being an array. */
    private static JSONArray orders(String token) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "orders?token=" + token).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data");
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static View bar(Activity activity) {
        // The checkout bar is the parent of the total's text view; its visibility and clicks are
        // checked as a whole.
        return (View) activity.findViewById(R.id.text_btn).getParent();
    }

    private static String freshEmail() {
        return UUID.randomUUID().toString().substring(0, 8) + "@mail.kg";
    }

    @Test
    public void cartListsRowsWithDiscountedTotalsAndDeletesThemToEmpty() {
        // Seeds item 101 with quantity 2 and item 102 with quantity 1. The screen fills its rows
        // only after loading, hence the wait.
        CartDao cart = new CartDao(app);
        cart.addToCart(101, 2);
        cart.addToCart(102, 1);
        MainActivity main = main(R.id.nav_cart);
        ListView list = main.findViewById(R.id.listview);
        waitUntil("the cart rows", () -> list.getAdapter().getCount() == 2);

        View first = row(list, 0);
        assertEquals("Смартфон Галактика A5", text(first, R.id.text_1));
        // Item 101's discounted price is 13 500 (15 000 less 10%), so two make 27 000. With 102 at
        // 22 000, the bar's total is 27 000 + 22 000 = 49 000.
        assertEquals("2 шт.  *  13 500 c.  =  ", text(first, R.id.text_2));
        assertEquals("27 000 c.", text(first, R.id.text_3));
        assertEquals("1 шт.  *  22 000 c.  =  ", text(row(list, 1), R.id.text_2));
        assertEquals("Оформить заказ (49 000 сом)", text(content(main), R.id.text_btn));

        // A reload tells the list at once that its rows are gone
        pull(main.findViewById(R.id.swipe_refresh_layout));
        assertEquals(0, list.getCount());
        // After the reload, the same two rows are read back from the database.
        waitUntil("the rows again", () -> list.getAdapter().getCount() == 2);

        // layout_2 in a row opens the removal dialog, which names the item.
        row(list, 0).findViewById(R.id.layout_2).performClick();
        assertEquals("Удалить из корзины?", dialogText(android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("Смартфон Галактика A5", dialogText(android.R.id.message));
        press(DialogInterface.BUTTON_POSITIVE);
        // Waits for both the list and the bar: with 101 removed only 102 remains, so the total
        // drops to 22 000.
        waitUntil("one row left", () -> list.getAdapter().getCount() == 1
                && text(content(main), R.id.text_btn).equals("Оформить заказ (22 000 сом)"));
        assertEquals(0, cart.getQuantity(101));

        row(list, 0).findViewById(R.id.layout_2).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Removing the last row empties the table and replaces the list with the empty layout,
        // hiding the checkout bar.
        assertEquals(0, cart.getTotalQuantity());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_empty).getVisibility());
        assertEquals(View.GONE, bar(main).getVisibility());
    }

    @Test
    public void checkoutAsksLoggedOutUserToLogInAndPlacesLoggedInUsersOrder() throws Exception {
        // Item 104 is stored while logged out and stays in the cart for the logged-in half of the
        // test.
        new CartDao(app).addToCart(104, 1);
        MainActivity guest = main(R.id.nav_cart);
        waitUntil("the checkout bar", () -> bar(guest).getVisibility() == View.VISIBLE);
        // With no token stored, clicking the bar shows a prompt instead of starting checkout. Its
        // positive button opens the profile section with the login form.
        bar(guest).performClick();
        assertEquals("Чтобы оформить заказ, войдите в свой профиль", dialogText(android.R.id.message));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Профиль", guest.getSupportActionBar().getTitle());
        assertTrue(findText(guest.findViewById(R.id.container), "Войти") != null);

        // logIn stores a token, so a new MainActivity treats the user as logged in.
        String token = logIn();
        CartDao cart = new CartDao(app);
        cart.addToCart(101, 2);
        MainActivity main = main(R.id.nav_cart);
        // The cart now holds 104 once (2 800) and 101 twice (2 × 13 500), so the total is 2 800 +
        // 27 000 = 29 800.
        waitUntil("the total", () -> text(content(main), R.id.text_btn).equals("Оформить заказ (29 800 сом)"));
        bar(main).performClick();
        Intent checkout = started(OrderActivity.class);
        int[] ids = checkout.getIntArrayExtra("cart_items_ids");
        int[] qtys = checkout.getIntArrayExtra("cart_items_qtys");
        // Compared as maps, because each id must keep its own quantity while the order of the ids
        // is free.
        assertEquals(Map.of(101, 2, 104, 1), Map.of(ids[0], qtys[0], ids[1], qtys[1]));
        assertEquals(29800, checkout.getIntExtra("order_sum", 0));
        // order_items_num is the sum of the quantities, 1 + 2 = 3, not the number of rows.
        assertEquals(3, checkout.getIntExtra("order_items_num", 0));

        OrderActivity order = launch(OrderActivity.class, checkout);
        assertEquals("3", text(content(order), R.id.text_1));
        assertEquals("29 800 сом", text(content(order), R.id.text_2));
        // The name field starts filled with the stored user_name.
        assertEquals("Айбек", text(content(order), R.id.edit_1));
        type(order.drawerLayout, R.id.edit_2, "0555123456");
        type(order.drawerLayout, R.id.edit_3, "Бишкек, ул. Токтогула 1");
        tap(order, "Подтвердить заказ");
        waitUntil("the success dialog", () -> dialog() != null && dialog().isShowing() && "Спасибо!".equals(dialogText(android.support.v7.appcompat.R.id.alertTitle)));

        JSONArray placed = orders(token);
        assertEquals(1, placed.length());
        assertEquals(29800, placed.getJSONObject(0).getInt("total"));
        assertEquals(2, placed.getJSONObject(0).getJSONArray("items").length());
        // Exactly one order went out as a GET to orders, with the address URL-encoded in the
        // request text.
        assertEquals(1, sent("GET orders", "address=" + enc("Бишкек, ул. Токтогула 1")));
        // A placed order empties the local cart. The dialog's positive button then finishes
        // OrderActivity and starts MainActivity.
        assertEquals(0, cart.getTotalQuantity());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(order.isFinishing());
        started(MainActivity.class);
    }

    @Test
    public void loginFromDrawerStoresProfileAndShowsIt() throws Exception {
        String email = freshEmail();
        String token = register("Бакыт", email, "pass1");
        // Calling the profile endpoint with name, phone and address sets those fields at the
        // server, so the login answer has values to store.
        call("customer/profile?token=" + token + "&name=" + enc("Бакыт") + "&phone=0700111222&address=" + enc("Ош, ул. Ленина 5"));

        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        openFromDrawer(main, "Профиль");
        View form = main.findViewById(R.id.container);
        type(form, R.id.edit_1, email);
        type(form, R.id.edit_2, "pass1");
        // btn_1 on the login form submits the e-mail and password.
        form.findViewById(R.id.btn_1).performClick();
        waitUntil("the stored login", () -> token.equals(prefs.getString("token", null)));
        // The stored token proves that a login was made, while no recorded login request may
        // contain the password text.
        assertEquals(0, sent("POST auth/login", "pass1"));

        assertEquals(email, prefs.getString("user_email", null));
        assertEquals("Бакыт", prefs.getString("user_name", null));
        // Phone and address were never typed; they come from the server's profile, so a login
        // stores more than its own two fields.
        assertEquals("0700111222", prefs.getString("phone", null));
        assertEquals("Ош, ул. Ленина 5", prefs.getString("address", null));
        View profile = main.findViewById(R.id.container);
        assertEquals("Бакыт", text(profile, R.id.text_1));
        assertEquals(email, text(profile, R.id.text_2));
        assertEquals("Ош, ул. Ленина 5", text(profile, R.id.text_4));
        assertEquals("Профиль", main.getSupportActionBar().getTitle());
        // After login, the app registers a push token for this customer at the server.
        waitUntil("the profile's push token", () -> server.customerPushTokens().containsKey(token));
    }

    @Test
    public void signUpFromLoginScreenRegistersStoresLoginAndFinishes() throws Exception {
        MainActivity main = main(R.id.nav_profile);
        // btn_2 on the login form starts SignUpActivity. Robolectric only records the start, so
        // the intent is launched here by hand.
        main.findViewById(R.id.btn_2).performClick();
        SignUpActivity signUp = launch(SignUpActivity.class, started(SignUpActivity.class));
        String email = freshEmail();
        View form = signUp.drawerLayout;
        // Fields in order: name, phone, address, e-mail, password and the repeated password.
        type(form, R.id.edit_1, "Эльмира");
        type(form, R.id.edit_2, "0700555444");
        type(form, R.id.edit_3, "Ош, ул. Курманжан Датки 7");
        type(form, R.id.edit_4, email);
        type(form, R.id.edit_5, "qwerty");
        type(form, R.id.edit_6, "qwerty");
        tap(signUp, "Зарегистрироваться");
        waitUntil("the sign-up to finish", signUp::isFinishing);
        // As with login, the password must not appear in any recorded register request.
        assertEquals(0, sent("POST auth/register", "qwerty"));

        assertEquals("Регистрация прошла успешно", ShadowToast.getTextOfLatestToast());
        assertEquals(email, prefs.getString("user_email", null));
        assertEquals("Эльмира", prefs.getString("user_name", null));
        // Phone and address were sent with the registration, as the server's profile shows.
        JSONObject profile = call("customer/profile?token=" + prefs.getString("token", ""));
        assertEquals("Эльмира", profile.getString("name"));
        assertEquals("0700555444", profile.getString("phone"));
        assertEquals("Ош, ул. Курманжан Датки 7", profile.getString("address"));
    }

    @Test
    public void profileRefreshesEditsAndLogsOut() throws Exception {
        String token = logIn();
        call("customer/profile?token=" + token + "&name=" + enc("Нурлан") + "&phone=0555000111&address=" + enc("Бишкек"));
        new CartDao(app).addToCart(101, 1);
        new FavoriteDao(app).addFavorite(104);
        ItemDao items = new ItemDao(app);
        items.insertItem(101, "Смартфон", "", "Электроника", 11, "Смартфоны", 15000, 10, 13500, "", "[]", "[]");
        MainActivity main = main(R.id.nav_profile);
        View profile = main.findViewById(R.id.container);
        // Right after logIn no phone is stored, so the field shows the not-set text.
        assertEquals("Не задано", text(profile, R.id.text_3));
        // A pull refreshes the profile from the server and also overwrites the stored address.
        pull(main.findViewById(R.id.swipe_refresh_layout));
        waitUntil("the server profile", () -> text(profile, R.id.text_3).equals("0555000111"));
        assertEquals("Нурлан", text(profile, R.id.text_1));
        assertEquals("Бишкек", text(profile, R.id.text_4));
        assertEquals("Бишкек", prefs.getString("address", null));

        profile.findViewById(R.id.btn_1).performClick();
        EditProfileActivity edit = launch(EditProfileActivity.class, started(EditProfileActivity.class));
        // The edit form starts with the values that the refresh stored.
        assertEquals("Нурлан", text(edit.drawerLayout, R.id.edit_1));
        type(edit.drawerLayout, R.id.edit_2, "0777999888");
        type(edit.drawerLayout, R.id.edit_3, "Каракол");
        tap(edit, "Сохранить");
        waitUntil("the save to finish", edit::isFinishing);
        // Saving sends the changes to the server and stores the new address locally before the
        // screen finishes.
        assertEquals("Данные сохранены", ShadowToast.getTextOfLatestToast());
        JSONObject saved = call("customer/profile?token=" + token);
        assertEquals("0777999888", saved.getString("phone"));
        assertEquals("Каракол", saved.getString("address"));
        assertEquals("Каракол", prefs.getString("address", null));

        idle();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_logout, 0);
        idle();
        assertEquals("Вы действительно хотите выйти?", dialogText(android.R.id.message));
        press(DialogInterface.BUTTON_POSITIVE);
        // Logging out removes the login and profile keys, empties the cart, favourites and cached
        // items, and shows the login form again, whose edit_2 is the password field.
        assertFalse(prefs.contains("token"));
        assertFalse(prefs.contains("phone"));
        assertFalse(prefs.contains("address"));
        assertEquals(0, new CartDao(app).getTotalQuantity());
        assertEquals(0, new FavoriteDao(app).getFavoriteCount());
        assertEquals(0, items.getItemsBySubcategory(11).getCount());
        assertTrue(main.findViewById(R.id.container).findViewById(R.id.edit_2) != null);
        waitUntil("the profile's push token", () -> server.customerPushTokens().containsKey(token));
    }

    @Test
    public void orderHistoryListsServerOrdersNewestFirstAndOpensDetails() throws Exception {
        String token = logIn();
        // Orders are placed directly at the server: item[id]=qty parameters choose the items, and
        // the other parameters fill the required fields.
        String order = "orders?token=" + token + "&name=A&phone=1&address=B";
        call(order + "&item[104]=1");
        // The second, newer order's hash is kept so it can be found on screen.
        String hash = call(order + "&item[101]=1&item[102]=1").getString("hash");
        MainActivity main = main(R.id.nav_orders);
        ListView list = main.findViewById(R.id.listview);
        waitUntil("the orders", () -> list.getAdapter().getCount() == 2);

        // Newest first: row 0 is the 101 + 102 order, 13 500 + 22 000 = 35 500, and row 1 is the
        // single 104 at 2 800.
        View newest = row(list, 0);
        assertEquals("№ заказа: " + hash, text(newest, R.id.text_1));
        assertEquals("35 500 сом", text(newest, R.id.text_3));
        assertEquals("2 товара", text(newest, R.id.text_4));
        assertEquals("Новый заказ", text(newest, R.id.text_5));
        assertEquals("1 товар", text(row(list, 1), R.id.text_4));
        assertEquals("2 800 сом", text(row(list, 1), R.id.text_3));

        // Clicking a row starts the details screen for that order.
        list.performItemClick(newest, 0, 0);
        MyOrderDetailsActivity details = launch(MyOrderDetailsActivity.class, started(MyOrderDetailsActivity.class));
        ListView lines = details.findViewById(R.id.listview);
        // Row 0 of the details list repeats the order header, so the order's lines start at row 1.
        View header = row(lines, 0);
        assertEquals("№ заказа: " + hash, text(header, R.id.text_1));
        assertEquals("35 500 сом", text(header, R.id.text_3));
        assertEquals("2 товара", text(header, R.id.text_4));
        assertEquals("Новый заказ", text(header, R.id.text_5));
        View phone = row(lines, 1);
        assertEquals("Смартфон Галактика A5", text(phone, R.id.text_1));
        assertEquals("Количество: 1", text(phone, R.id.text_2));
        assertEquals("Сумма: 15 000 сом", text(phone, R.id.text_3));
        // Item 101 shows its full 15 000 and the price after its 10% discount.
        assertEquals("Сумма со скидкой (-10%): 13 500 сом", text(phone, R.id.text_4));
        assertEquals(View.VISIBLE, phone.findViewById(R.id.text_4).getVisibility());
        assertEquals("Смартфон Нова 8", text(row(lines, 2), R.id.text_1));
        // Item 102 has no discount, so its discounted line is hidden.
        assertEquals(View.GONE, row(lines, 2).findViewById(R.id.text_4).getVisibility());
    }

    @Test
    public void loginFormChecksFieldsInOrderAndShowsServersRefusal() throws Exception {
        String email = freshEmail();
        register("Айдар", email, "right");
        // Logins recorded before this screen opens, so the final count isolates this test's one
        // request.
        long logins = sent("POST auth/login", "");
        MainActivity main = main(R.id.nav_profile);
        View form = main.findViewById(R.id.container);
        int[] tils = {R.id.til_1, R.id.til_2};
        View login = form.findViewById(R.id.btn_1);

        // With both fields empty, only the password's empty error shows.
        login.performClick();
        expectOnly(form, tils, 1, EMPTY);
        // Once a password is typed, the empty e-mail is reported instead.
        type(form, R.id.edit_2, "wrong");
        login.performClick();
        expectOnly(form, tils, 0, EMPTY);
        // A value without an @ fails the e-mail format check.
        type(form, R.id.edit_1, "aidar.mail.kg");
        login.performClick();
        expectOnly(form, tils, 0, "Неверный адрес e-mail");

        type(form, R.id.edit_1, email);
        login.performClick();
        // A form that passes the local checks reaches the server. The refusal for a wrong password
        // arrives as a toast and clears the field errors.
        waitUntil("the refusal", () -> "Неверный e-mail или пароль".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(new String[2], errors(form, tils));
        assertFalse(prefs.contains("token"));
        // No token is stored and the login form stays in place.
        assertTrue(main.findViewById(R.id.container).findViewById(R.id.btn_2) != null);
        assertEquals(logins + 1, sent("POST auth/login", ""));
    }

    @Test
    public void signUpFormChecksEachFieldInOrderAndShowsServersRefusal() throws Exception {
        String taken = freshEmail();
        register("Айдар", taken, "pw");
        // Counted after the direct registration, so only the app's own request is compared.
        long registrations = sent("POST auth/register", "");
        SignUpActivity signUp = launch(SignUpActivity.class, intent(SignUpActivity.class));
        View form = signUp.drawerLayout;
        int[] tils = {R.id.til_1, R.id.til_2, R.id.til_3, R.id.til_4, R.id.til_5, R.id.til_6};
        // Each step gives the field to type (0 with a null value types nothing), its value, the
        // index of the one field expected in error, and that error's text. Empty phone and address
        // are never reported: after the name, the next error is the e-mail's.
        Object[][] steps = {
                {0, null, 0, EMPTY},
                {R.id.edit_1, "Эльмира", 3, EMPTY},
                {R.id.edit_4, "elmira.mail.kg", 3, "Неверный адрес e-mail"},
                {R.id.edit_4, taken, 4, EMPTY},
                {R.id.edit_5, "pw", 5, EMPTY},
                {R.id.edit_6, "pw2", 5, "Пароли не совпадают"},
        };
        for (Object[] step : steps) {
            if (step[1] != null) {
                type(form, (int) step[0], (String) step[1]);
            }
            tap(signUp, "Зарегистрироваться");
            expectOnly(form, tils, (int) step[2], (String) step[3]);
        }

        // Matching passwords with an e-mail already taken pass every local check, so the server
        // refuses and the screen stays open.
        type(form, R.id.edit_6, "pw");
        tap(signUp, "Зарегистрироваться");
        waitUntil("the refusal", () -> "Пользователь с таким e-mail уже зарегистрирован"
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signUp.isFinishing());
        assertFalse(prefs.contains("token"));
        assertEquals(registrations + 1, sent("POST auth/register", ""));
    }

    @Test
    public void profileAndOrderFormsNeedEveryFieldAndShowServersRefusal() {
        int[] tils = {R.id.til_1, R.id.til_2, R.id.til_3};
        int[] edits = {R.id.edit_1, R.id.edit_2, R.id.edit_3};
        Intent checkout = intent(OrderActivity.class)
                .putExtra("cart_items_ids", new int[]{104}).putExtra("cart_items_qtys", new int[]{1})
                .putExtra("order_sum", 2800).putExtra("order_items_num", 1);
        // Nothing stored yet: both forms start empty and ask for the first field
        EditProfileActivity blank = launch(EditProfileActivity.class, intent(EditProfileActivity.class));
        tap(blank, "Сохранить");
        // With nothing stored, both forms report the first field, the name, as empty.
        expectOnly(blank.drawerLayout, tils, 0, EMPTY);
        OrderActivity blankOrder = launch(OrderActivity.class, checkout);
        tap(blankOrder, "Подтвердить заказ");
        expectOnly(blankOrder.drawerLayout, tils, 0, EMPTY);

        // A token the server does not know, together with a full stored profile that prefills both
        // forms.
        prefs.edit().putString("token", "stale").putString("user_name", "Айбек").putString("phone", "0555")
                .putString("address", "Бишкек").apply();
        EditProfileActivity edit = launch(EditProfileActivity.class, intent(EditProfileActivity.class));
        for (int i = 0; i < 3; i++) {
            // Spaces alone count as empty. Each field in turn is blanked, reported, and then
            // refilled.
            type(edit.drawerLayout, edits[i], "  ");
            tap(edit, "Сохранить");
            expectOnly(edit.drawerLayout, tils, i, EMPTY);
            type(edit.drawerLayout, edits[i], "Новое " + i);
        }
        tap(edit, "Сохранить");
        // The server refuses the unknown token, the screen stays open, and the stored address
        // keeps its old value.
        waitUntil("the profile refusal", () -> "Неизвестный токен, войдите снова".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        assertEquals("Бишкек", prefs.getString("address", null));
        // Only the final save reached the server; the saves blocked by field errors sent nothing.
        assertEquals(1, sent("GET customer/profile?token=stale", "name="));

        new CartDao(app).addToCart(104, 1);
        // Clears earlier toasts so the wait sees the order's own refusal, whose text is the same
        // as the profile's.
        ShadowToast.reset();
        OrderActivity order = launch(OrderActivity.class, checkout);
        for (int i = 0; i < 3; i++) {
            // Each prefilled value is saved, cleared to check its error, then restored.
            String kept = text(order.drawerLayout, edits[i]);
            type(order.drawerLayout, edits[i], "");
            tap(order, "Подтвердить заказ");
            expectOnly(order.drawerLayout, tils, i, EMPTY);
            type(order.drawerLayout, edits[i], kept);
        }
        tap(order, "Подтвердить заказ");
        waitUntil("the order refusal", () -> "Неизвестный токен, войдите снова".equals(ShadowToast.getTextOfLatestToast()));
        // A refused order leaves the cart as it was.
        assertEquals(1, new CartDao(app).getTotalQuantity());
        assertEquals(1, sent("GET orders", "token=stale"));
    }

    @Test
    public void orderTextsFollowPluralStatusAndDiscountRules() throws Exception {
        OrdersFragment fragment = new OrdersFragment();
        // Noun forms by count: 1 takes the singular, 2 to 4 the few form, and 5, 11 and also 21
        // the many form.
        String[][] counts = {{"1", "1 товар"}, {"2", "2 товара"}, {"4", "4 товара"}, {"5", "5 товаров"},
                {"11", "11 товаров"}, {"21", "21 товаров"}};
        for (String[] c : counts) {
            assertEquals(c[1], fragment.new Order("h", "d", 0, c[0], "new", "{}").itemCount);
        }
        String[][] statuses = {{"new", "Новый заказ"}, {"in_work", "Заказ обрабатывается"},
                {"complete", "Заказ завершён"}, {"canceled", "Заказ отменён"}, {"returned", "returned"}};
        for (String[] s : statuses) {
            assertEquals(s[1], fragment.new Order("h", "d", 0, "1", s[0], "{}").status);
        }
        // Constructor arguments: title (the hash), date, total, item count as text, status and the
        // items JSON.
        OrdersFragment.Order order = fragment.new Order("a1", "01.02.2024", 1250, "1", "new", "{}");
        assertEquals("1 250 сом", order.total);

        // One line at 1 250 with 15% off, under the key "discont": 1 250 × 0.85 = 1 062.5, shown
        // as 1 063.
        String data = new JSONObject().put("items", new JSONArray().put(new JSONObject()
                .put("title", "Футболка").put("qty", 1).put("price", 1250).put("discont", 15))).toString();
        // The extras are filled from the Order built above, in the shape the details screen reads.
        MyOrderDetailsActivity details = launch(MyOrderDetailsActivity.class, intent(MyOrderDetailsActivity.class)
                .putExtra("data", data).putExtra("item_id", order.title).putExtra("date", order.date)
                .putExtra("order_sum", order.total).putExtra("num", order.itemCount).putExtra("status", order.status));
        assertEquals("Сумма со скидкой (-15%): 1 063 сом", text(row(details.findViewById(R.id.listview), 1), R.id.text_4));
    }
}
