/*
 * Shows one catalog item with its title, description, price, image pager and optional video link,
 * and lets the user pick a quantity, add the item to or remove it from the local cart, and mark it
 * as a favorite. Item data comes either from the launching intent's extras, when they carry a
 * "price", or from a server request keyed by "item_id". Both paths end in bindDetails, which fills
 * the views and rebuilds the image pager. A "qty" extra switches the screen into cart-edit mode:
 * the quantity starts from it, the footer button deletes the item, and plus and minus write
 * straight to the cart. Pull-to-refresh and the server path share loadItemFromServer.
 */
package kg.app21;

import cz.msebera.android.httpclient.Header;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.JsonHttpResponseHandler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.CartDao;
import app.db.FavoriteDao;

import common.AppUtils;

import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClientWithParams;

/**
 * Registers itself as the swipe layout's refresh listener, so a pull-down calls onRefresh and
 * reloads the item from the server.
 */
public class ItemDetailsActivity extends BaseDrawerActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefresh;

    private ViewPager viewPager;
    private ItemPagerAdapter pagerAdapter;
    CirclePageIndicator pageIndicator;
    TextView titleText, descText, priceText, oldPriceText, quantityText, totalText, videoLinkText, cartButton;
    LinearLayout videoLayout;
    /**
     * Read throughout the activity, and every cart and favorite call keys on its "item_id" int
     * rather than on details.id.
     */
    Bundle extras;
    CartDao cartDb;

    Context context = this;
    /**
     * Stays null until either the extras or the server answer have been turned into an
     * ItemDetails, so anything that reads it must check for null first.
     */
    ItemDetails details;
    /**
     * Starts as a single empty URL so the adapter always reports at least one page, even before
     * any data is bound.
     */
    private String[] imageUrls = new String[]{""};
    /**
     * An empty id means there is no video, and the video layout stays hidden.
     */
    private String videoId = "";
    private boolean isFavorite = false;
    FavoriteDao favorites;
    /**
     * Never drops below 1, because clickMinus stops there; in cart mode it is replaced by the
     * "qty" extra.
     */
    int quantity = 1;
    SharedPreferences prefs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.item_details);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary,
                R.color.primary_text);
        swipeRefresh.setOnRefreshListener(this);

        prefs = context.getSharedPreferences("prefs", MODE_PRIVATE);

        extras = getIntent().getExtras();
        trackScreen(R.string.item_details);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        titleText = (TextView) findViewById(R.id.text_1);
        descText = (TextView) findViewById(R.id.text_2);
        priceText = (TextView) findViewById(R.id.text_3);
        oldPriceText = (TextView) findViewById(R.id.text_4);
        quantityText = (TextView) findViewById(R.id.text_5);
        totalText = (TextView) findViewById(R.id.text_6);
        videoLinkText = (TextView) findViewById(R.id.text_7);
        videoLayout = (LinearLayout) findViewById(R.id.layout_video);
        cartButton = (TextView) findViewById(R.id.text_btn);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        favorites = new FavoriteDao(context);
        cartDb = new CartDao(context);
        // The favorite state is read once here; after that the menu actions keep the flag in step
        // with the database.
        isFavorite = favorites.isFavorite(extras.getInt("item_id"));

        // Pull-to-refresh only while the pager is idle
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {}

            @Override
            public void onPageScrollStateChanged(int state) {
                swipeRefresh.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
            }
        });

        // Opening from the cart passes "qty", which seeds the counter and relabels the footer
        // button as delete.
        if (extras.containsKey("qty")) {
            quantity = extras.getInt("qty");
            cartButton.setText(R.string.delete_from_cart);
        }

        // A "price" extra means the caller sent the whole item, so no request is made. Note that
        // the extras use "discount_percent" while the server path uses "corp_discount_percent".
        if (extras.containsKey("price")) {
            details = new ItemDetails(extras.getInt("item_id"),
                    extras.getString("title"),
                    extras.getString("desc"),
                    extras.getString("category_name"),
                    extras.getInt("subcategory_id"),
                    extras.getString("subcategory_name"),
                    extras.getInt("price"),
                    extras.getInt("discount_percent"),
                    extras.getInt("discount_price"),
                    extras.getString("img"),
                    extras.getString("images"),
                    extras.getString("videos"));
            bindDetails();
        } else {
            loadItemFromServer();
        }

    }

    /**
     * Fills the text views, parses the images and videos JSON array strings, and installs a new
     * pager adapter. It is called from onCreate and from handleItemResponse, and it needs details
     * to be non-null.
     */
    private void bindDetails() {
        titleText.setText(details.title);
        descText.setText(details.desc);

        priceText.setText(AppUtils.formatPrice(details.price) + " сом");
        // A discountPrice of 0 means no discount. Otherwise the regular price is struck through
        // and the discount price and percent go into oldPriceText; for example, price 1000 with
        // discount 800 shows 1000 crossed out and 800 beside it.
        if (details.discountPrice != 0) {
            priceText.setPaintFlags(priceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            oldPriceText.setText(AppUtils.formatPrice(details.discountPrice) + " сом (" + details.discountPercent + "% скидка)");
        }

        // An empty array falls back to one empty URL so the pager keeps one page; if parsing
        // throws, imageUrls keeps its previous value.
        try {
            JSONArray images = new JSONArray(details.images);
            if (images.length() == 0) {
                imageUrls = new String[]{""};
            } else {
                imageUrls = new String[images.length()];
                for (int i = 0; i < imageUrls.length; i++)
                    imageUrls[i] = images.getString(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the first video's "video_id" is used; an empty array leaves videoId as it was
        // before.
        try {
            JSONArray videos = new JSONArray(details.videos);
            if (videos.length() != 0) {
                videoId = videos.getJSONObject(0).getString("video_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The layout is only ever made visible here and is never hidden again by this code.
        if (!videoId.equals("")) {
            videoLayout.setVisibility(View.VISIBLE);
            videoLinkText.setText("https://youtu.be/" + videoId);
        }

        // A fresh adapter makes the pager and indicator pick up the new imageUrls length after a
        // reload.
        pagerAdapter = new ItemPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager);

        updateTotals();
    }

    /**
     * Deletes the cart row first, then shows a dialog that cannot be cancelled, whose OK button
     * closes the activity.
     */
    private void removeFromCart() {
        cartDb.removeFromCart(extras.getInt("item_id"));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Товар удален из корзины");
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    private void addToCart() {
        // A stored quantity of 0 is treated as not in the cart. Otherwise the chosen amount is
        // added on top, so a cart holding 2 plus a chosen 3 becomes 5.
        int q = cartDb.getQuantity(extras.getInt("item_id"));
        if (q != 0) {
            cartDb.updateQuantity(extras.getInt("item_id"), quantity + q);
        } else {
            cartDb.addToCart(extras.getInt("item_id"), quantity);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.attention);
        builder.setMessage(R.string.item_added_cart);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
                dialog.dismiss();
            }
        });
        // Opens MainActivity with a "redirect" extra set to the cart navigation id; this activity
        // is not finished on this path.
        builder.setNeutralButton("Перейти в корзину", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("redirect", R.id.nav_cart);
                startActivity(intent);
            }
        });
        builder.create().show();
    }


    /**
     * There is no upper limit on the count, and each change also refreshes the total and, in cart
     * mode, the stored quantity.
     */
    public void clickPlus(View v) {
        quantity++;
        updateTotals();
        saveCartQuantity();
    }


    public void clickMinus(View v) {
        // Keeps the quantity at a minimum of 1.
        if (quantity == 1) return;
        quantity--;
        updateTotals();
        saveCartQuantity();
    }


    /**
     * Only cart mode writes on every change; otherwise the chosen quantity is stored only when
     * addToCart runs.
     */
    private void saveCartQuantity() {
        if (extras.containsKey("qty")) {
            cartDb.updateQuantity(extras.getInt("item_id"), quantity);
        }
    }


    /**
     * The total uses the discount price when one is set, and the regular price otherwise. For
     * example, quantity 3 with price 1000 and discount 800 gives 2400; with no discount it gives
     * 3000.
     */
    private void updateTotals() {
        quantityText.setText(String.valueOf(quantity) + " шт. ");
        // Until the server's answer arrives there is no price; the answer shows the total.
        if (details == null) return;
        if (details.discountPrice == 0) {
            totalText.setText("(всего " + AppUtils.formatPrice(quantity * details.price) + " сом)");
        } else {
            totalText.setText("(всего " + AppUtils.formatPrice(quantity * details.discountPrice) + " сом)");
        }
    }


    @Override
    public void onRefresh() {
        loadItemFromServer();
    }


    /**
     * Sends a GET to "items/<id>/show". onStart and onFinish show and hide the refresh spinner,
     * and both failure overloads report a network error.
     */
    private void loadItemFromServer() {
        ApiClientWithParams.get("items/" + extras.getInt("item_id") + "/show", new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                swipeRefresh.setRefreshing(true);
            }

            @Override
            public void onFinish() {
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                try {
                    // Success is decided by the "error_code" in the body, not by the HTTP status.
                    // Any code other than 200 shows the server's "error_msg", and a malformed body
                    // or missing field shows a data error.
                    int errorCode = responseObject.getInt("error_code");
                    if (errorCode == 200) {
                        handleItemResponse(responseObject.getJSONObject("data"));
                    } else {
                        AppUtils.showError(context, responseObject.getString("error_msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showDataError(context);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.showNetworkError(context);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AppUtils.showNetworkError(context);
            }
        });
    }


    /**
     * Maps the server fields into ItemDetails, taking img from the first image or "" when there
     * are none. Images and videos are turned back into JSON text so bindDetails parses them the
     * same way it parses the extras. A missing field throws, and onSuccess catches it.
     */
    private void handleItemResponse(JSONObject obj) throws JSONException {

        String img = (obj.getJSONArray("images").length() > 0) ? obj.getJSONArray("images").getString(0) : "";
        details = new ItemDetails(
                obj.getInt("id"),
                obj.getString("title"),
                obj.getString("desc"),
                obj.getString("category_name"),
                obj.getInt("subcategory_id"),
                obj.getString("subcategory_name"),
                obj.getInt("price"),
                obj.getInt("corp_discount_percent"),
                obj.getInt("discount_price"),
                img,
                obj.getJSONArray("images").toString(),
                obj.getJSONArray("videos").toString());

        bindDetails();
        updateTotals();
    }


    /**
     * In cart mode, deletion needs a confirmation first; otherwise the item is added to the cart
     * right away with the current quantity.
     */
    public void clickFooterBtn(View v) {
        if (extras.containsKey("qty")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Вы действительно хотите удалить этот товар из корзины?");
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    removeFromCart();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            addToCart();
        }
    }

    /**
     * Builds the same URL that bindDetails shows in videoLinkText and hands it to any app that
     * handles ACTION_VIEW.
     */
    public void clickOpenVideo(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/" + videoId)));
    }


    /**
     * Shows exactly one of the add and remove favorite actions, chosen by isFavorite. This runs
     * again after each supportInvalidateOptionsMenu call.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favorites, menu);

        if (isFavorite) {
            menu.findItem(R.id.action_add_fav).setVisible(false);
            menu.findItem(R.id.action_remove_fav).setVisible(true);
        } else {
            menu.findItem(R.id.action_add_fav).setVisible(true);
            menu.findItem(R.id.action_remove_fav).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Home closes the screen. Each favorite action updates the database and the flag, then asks
     * for the menu to be rebuilt so the visible action swaps.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }

        if (item.getItemId() == R.id.action_add_fav) {
            favorites.addFavorite(extras.getInt("item_id"));
            isFavorite = true;
            supportInvalidateOptionsMenu();
            return true;
        }
        if (item.getItemId() == R.id.action_remove_fav) {
            favorites.removeFavorite(extras.getInt("item_id"));
            isFavorite = false;
            supportInvalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Names the screen from the string resource and sends one screen-view hit through the
     * application's shared tracker.
     */
    private void trackScreen(int titleId) {
        Tracker t = ((MyApp) getApplication()).getTracker();
        t.setScreenName(getString(titleId));
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }


    /**
     * Creates one ImageFragment per URL, each given the whole array and its own position; the page
     * count follows imageUrls at the time it is read.
     */
    public class ItemPagerAdapter extends FragmentPagerAdapter {

        public ItemPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return new ImageFragment(context, imageUrls, position);
        }

        @Override
        public int getCount() {
            return imageUrls.length;
        }
    }


    /**
     * A plain holder for one item. Prices are whole ints, and images and videos stay as JSON array
     * text until bindDetails parses them.
     */
    public class ItemDetails {
        public int id;
        public String title;
        public String desc;
        public String categoryName;
        public int subcategoryId;
        public String subcategoryName;
        public int price;
        public int discountPercent;
        public int discountPrice;
        public String img;
        public String images;
        public String videos;

        public ItemDetails(int id, String title, String desc, String categoryName,
                           int subcategoryId, String subcategoryName,
                           int price, int discountPercent, int discountPrice,
                           String img, String images, String videos) {
            this.id = id;
            this.title = title;
            this.desc = desc;
            this.categoryName = categoryName;
            this.subcategoryId = subcategoryId;
            this.subcategoryName = subcategoryName;
            this.price = price;
            this.discountPercent = discountPercent;
            this.discountPrice = discountPrice;
            this.img = img;
            this.images = images;
            this.videos = videos;
        }
    }

}
