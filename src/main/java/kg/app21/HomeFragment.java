/*
 * Builds a home screen with a row of categories read from a local table and a grid of featured
 * items from the server. Each part is drawn first from local data and then refreshed:
 * fetchCategories stores its response through a background task that redraws the row, and
 * fetchFeatured caches the array in preferences before showing it. A swipe reruns both requests,
 * which share one refresh indicator. The options menu shows a notifications icon whose badge holds
 * the unread count from NotificationDao, recounted whenever onResume invalidates the menu.
 */
package kg.app21;

import cz.msebera.android.httpclient.Header;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.JsonHttpResponseHandler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.AppUtils;
import common.PrefKeys;

import app.db.CategoryDao;
import app.db.NotificationDao;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import utils.MenuBadgeUtils;

public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Holds one inflated row_category view per stored category. showCategories clears and refills
     * it.
     */
    private LinearLayout categoriesLayout;
    private GridView gridView;

    private View rootView;
    private SwipeRefreshLayout swipeRefresh;

    private Context context;
    private SharedPreferences prefs;
    private CategoryDao categoriesDb;
    private NotificationDao notifications;

    /**
     * The fragment shares this list with FeaturedAdapter as the same object; showFeatured refills
     * it and then notifies the adapter.
     */
    private ArrayList<FeaturedItem> featuredItems = new ArrayList<>();
    private FeaturedAdapter adapter;


    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true); //for action bar menu

        rootView =  inflater.inflate(R.layout.fragment_home, container, false);
        gridView = rootView.findViewById(R.id.gridview);
        categoriesLayout = rootView.findViewById(R.id.layout_categories);

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.primary_text);
        swipeRefresh.setOnRefreshListener(this);

        context = getActivity();
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        adapter = new FeaturedAdapter(featuredItems, context);
        gridView.setAdapter(adapter);

        categoriesDb = new CategoryDao(context);
        notifications = new NotificationDao(context);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes featuredItems directly, because the grid draws the list in
                // order.
                FeaturedItem item = featuredItems.get(i);

                Intent intent = new Intent(context, ItemDetailsActivity.class);
                intent.putExtra("subcategory_id", item.subcategoryId);
                intent.putExtra("subcategory_name", item.subcategoryName);
                intent.putExtra("category_name", item.categoryName);
                intent.putExtra("item_id", item.itemId);
                intent.putExtra("title", item.title);
                intent.putExtra("desc", item.description);
                intent.putExtra("price", item.price);
                intent.putExtra("discount_percent", item.discountPercent);
                intent.putExtra("discount_price", item.discountPrice);
                intent.putExtra("img", item.image);
                intent.putExtra("images", item.images);
                intent.putExtra("videos", item.videos);
                startActivity(intent);
            }
        });

        // The stored table is drawn at once, so the row is not empty while the request runs. The
        // response then rewrites the table and the row is drawn again.
        showCategories();
        fetchCategories();

        // The cached featured items stay on screen until fetchFeatured's response replaces them.
        loadCachedCategories();
        fetchFeatured();

        trackScreen(R.string.main);
        return rootView;
    }

    private void loadCachedCategories() {
        // The contains check draws nothing on first launch, before any response has been cached.
        // The "[]" default is never used because the key is known to exist.
        if (prefs.contains(PrefKeys.FEATURED_ITEMS)) {
            try {
                // Malformed cached text is caught below and leaves the grid as it was.
                JSONArray data = new JSONArray(prefs.getString(PrefKeys.FEATURED_ITEMS, "[]"));
                showFeatured(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Invalidating the menu makes the activity call onCreateOptionsMenu again, so the unread
        // badge is recounted each time the screen returns, for example from the notifications
        // screen.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onRefresh() {
        // Both requests start together and share one indicator. Whichever onFinish runs first
        // turns it off while the other request may still be running.
        fetchCategories();
        fetchFeatured();
    }

    // Rebuilds the category row from the locally stored categories.
    private void showCategories() {
        Cursor cursor = categoriesDb.getCategories();

        // When the table is empty, the views already in the row are kept instead of cleared.
        if (cursor.getCount() != 0) {
            categoriesLayout.removeAllViews();

            if (cursor.moveToFirst()) {
                do {
                    // Columns are read by position: 0 is the category id, 1 the name and 2 the
                    // icon url.
                    final int categoryId = cursor.getInt(0);
                    final String categoryName = cursor.getString(1);
                    String iconUrl = cursor.getString(2);

                    // Passing the parent gives the row its layout params, while attachToRoot false
                    // leaves adding it to addView below.
                    LinearLayout categoryLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.row_category, categoriesLayout, false);
                    // An empty icon url skips the image load, so the row shows only its text.
                    if (!iconUrl.equals("")) {
                        Picasso.with(context).load(iconUrl)
                                .into((ImageView)categoryLayout.findViewById(R.id.image));
                    }
                    ((TextView)categoryLayout.findViewById(R.id.text_1)).setText(categoryName);

                    // categoryId and categoryName are final locals, so each row's listener
                    // captures that row's own values.
                    categoryLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, SubCategoriesActivity.class);
                            intent.putExtra("category_id", categoryId);
                            intent.putExtra("category_name", categoryName);
                            startActivity(intent);
                        }
                    });

                    categoriesLayout.addView(categoryLayout);
                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        adapter.notifyDataSetChanged();
    }

    private void storeCategories(JSONArray data) {
        CategoriesLoadTask loadTask = new CategoriesLoadTask();
        loadTask.execute(data);
    }

    // Replaces the stored categories with the received ones off the main thread.
    private class CategoriesLoadTask extends AsyncTask<JSONArray, Void, Integer> {
        @Override
        protected Integer doInBackground(JSONArray... jsonArrays) {
            // The table is emptied first, so it holds only the latest response. A JSONException
            // part-way leaves only the rows inserted before it.
            categoriesDb.clearCategories();
            try {
                for (int i = 0; i < jsonArrays[0].length(); i++) {
                    JSONObject object = jsonArrays[0].getJSONObject(i);

                    JSONArray childArray = object.getJSONArray("child_categories");
                    // One row is written per child category, and each row repeats its parent's id,
                    // name, icon and total. A parent with three children writes three rows, and a
                    // parent with none writes no row.
                    for (int j = 0; j < childArray.length(); j++) {
                        JSONObject childObject = childArray.getJSONObject(j);
                        categoriesDb.insertCategory(object.getInt("id"), object.getString("name"),
                                object.getString("icon_url"), object.getInt("items_total"),
                                childObject.getInt("id"), childObject.getString("name"),
                                childObject.getString("desc"), childObject.getInt("items_total"),
                                childObject.getString("icon_url"));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The result is always null, and finishLoading does not use it.
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            finishLoading(integer);
        }

        protected void finishLoading(Integer result) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            // This runs on the main thread after doInBackground has finished, so it reads the
            // table just written.
            showCategories();
        }
    }

    private void fetchCategories() {

        ApiClient.get("categories", new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                // The handler's onStart turns the indicator on once the request actually begins.
                swipeRefresh.setRefreshing(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int errorCode = response.getInt("error_code");
                    // A body with error_code 200 hands its data array to the background task. Any
                    // other code offers a retry with the server's message.
                    if (errorCode == 200) {
                        storeCategories(response.getJSONArray("data"));
                    } else {
                        showRetrySnackbar(response.getString("error_msg"), true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showRetrySnackbar(context.getString(R.string.error_data), true);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showRetrySnackbar(context.getString(R.string.error_network), true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showRetrySnackbar(context.getString(R.string.error_network), true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                showRetrySnackbar(context.getString(R.string.error_network), true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // A body that is a bare JSON array is stored as category data directly, without
                // any error_code check.
                storeCategories(response);
            }

            @Override
            public void onFinish() {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void showRetrySnackbar(String msg, boolean isError) {
        // The guard returns early when the view or context has not been set, so the snackbar is
        // never built without an anchor.
        if (rootView == null || context == null) {
            return;
        }
        // The retry action repeats only the categories request.
        Snackbar.make(rootView, msg, Snackbar.LENGTH_LONG)
                .setAction(context.getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fetchCategories();
                    }
                }).show();
    }

    public class FeaturedAdapter extends BaseAdapter {

        private ArrayList<FeaturedItem> items;
        private LayoutInflater inflater;

        public FeaturedAdapter(ArrayList<FeaturedItem> items, Context context) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        public class FeaturedViewHolder {
            public ImageView image;
            public TextView price;
            public TextView title;
        }

        /**
         * As in the favorites adapter, one holder field is reassigned on every getView call before
         * it is used.
         */
        private FeaturedViewHolder holder;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                holder = new FeaturedViewHolder();
                convertView = inflater.inflate(R.layout.row_featured_item, parent, false);
                holder.image = convertView.findViewById(R.id.image);
                holder.price = convertView.findViewById(R.id.text_1);
                holder.title = convertView.findViewById(R.id.text_2);
                convertView.setTag(holder);
            } else {
                holder = (FeaturedViewHolder) convertView.getTag();
            }

            FeaturedItem item = items.get(position);
            // A non-zero discountPrice is shown instead of price. For example, price 900 with
            // discountPrice 0 shows the formatted 900 followed by " с.".
            if (item.discountPrice != 0) {
                holder.price.setText(AppUtils.formatPrice(item.discountPrice) + " с.");
            } else {
                holder.price.setText(AppUtils.formatPrice(item.price) + " с.");
            }

            // An empty image url means the item had no images, so no load is started.
            if (!item.image.isEmpty()) {
                Picasso.with(context).load(item.image)
                        .placeholder(R.drawable.placeholder_small)
                        .into(holder.image);
            }

            holder.title.setText(item.title);

            return convertView;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, so it changes whenever the list is refilled.
            return i;
        }
    }

    public class FeaturedItem {
        public int itemId;
        public String title;
        public String description;
        public String categoryName;
        public int subcategoryId;
        public String subcategoryName;
        public int price;
        public int discountPercent;
        public int discountPrice;
        public String image;
        public String images;
        public String videos;

        public FeaturedItem(int itemId, String title, String description, String categoryName, int subcategoryId,
                            String subcategoryName, int price, int discountPercent, int discountPrice, String image,
                            String images, String videos) {
            this.itemId = itemId;
            this.title = title;
            this.description = description;
            this.categoryName = categoryName;
            this.subcategoryId = subcategoryId;
            this.subcategoryName = subcategoryName;
            this.price = price;
            this.discountPercent = discountPercent;
            this.discountPrice = discountPrice;
            this.image = image;
            this.images = images;
            this.videos = videos;
        }
    }

    private void showFeatured(JSONArray data) {
        // The indicator stops here as well, so showing the cached copy also ends a spinner that is
        // already running.
        swipeRefresh.setRefreshing(false);

        try {
            featuredItems.clear();
            // A JSONException ends the loop at the bad entry. Entries parsed before it remain and
            // are shown.
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);

                String iconUrl = "";
                // The first image becomes the grid thumbnail. An empty images array leaves "",
                // which the adapter skips.
                if (obj.getJSONArray("images").length() > 0) {
                    iconUrl = obj.getJSONArray("images").getString(0);
                }

                FeaturedItem item = new FeaturedItem(
                        obj.getInt("id"),
                        obj.getString("title"),
                        obj.getString("desc"),
                        obj.getString("category_name"),
                        obj.getInt("subcategory_id"),
                        obj.getString("subcategory_name"),
                        obj.getInt("price"),
                        obj.getInt("corp_discount_percent"),
                        obj.getInt("discount_price"),
                        iconUrl,
                        obj.getJSONArray("images").toString(),
                        obj.getJSONArray("videos").toString()
                );
                featuredItems.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        adapter.notifyDataSetChanged();
    }

    private void fetchFeatured() {
        swipeRefresh.setRefreshing(true);

        // The query asks for the first 30 featured items, starting at offset 0.
        ApiClient.get("items/filter?limit=30&offset=0&featured=1", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int errorCode = response.getInt("error_code");
                    if (errorCode == 200) {
                        JSONArray data = response.getJSONArray("data");
                        // The array is cached before it is shown, so loadCachedCategories can draw
                        // it the next time the view is created. apply() writes in the background.
                        prefs.edit().putString(PrefKeys.FEATURED_ITEMS, data.toString()).apply();
                        showFeatured(data);
                    } else {
                        // A non-200 error_code shows the server's message and keeps whatever the
                        // grid already shows.
                        AppUtils.showError(context, response.getString("error_msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showDataError(context);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AppUtils.showNetworkError(context);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                AppUtils.showNetworkError(context);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.showNetworkError(context);
            }

            @Override
            public void onFinish() {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);

        MenuItem itemCount = menu.findItem(R.id.action_noti);
        // The badge gets the white notifications icon, white text and a fixed background colour.
        MenuBadgeUtils.setupBadge(getActivity(), itemCount, new MenuBadgeUtils.BadgeStyle()
                .setIcon(ContextCompat.getDrawable(context, R.drawable.ic_notifications_white_48dp))
                .setIconColor(Color.WHITE)
                .setBackgroundColor(Color.parseColor("#EF4738"))
                .setTextColor(Color.WHITE));

        // A positive count shows the number on the badge. Zero hides it with INVISIBLE, which
        // keeps its space in the layout.
        int count = notifications.getUnreadCount();
        if (count > 0) {
            MenuBadgeUtils.getBadgeView(itemCount).setVisibility(View.VISIBLE);
            MenuBadgeUtils.getBadgeView(itemCount).setBadgeCount(count);
        } else {
            MenuBadgeUtils.getBadgeView(itemCount).setVisibility(View.INVISIBLE);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the notifications item opens a screen. Returning true for every item marks any
        // selection as handled.
        if (id == R.id.action_noti) {
            Intent intent = new Intent(context, NotiActivity.class);
            startActivity(intent);
        }

        return true;
    }

    // Reports a screen view named after the given string resource.
    private void trackScreen(int title) {
        // As in the other screens, the tracker comes from the application, and getActivity() is
        // non-null because this runs during onCreateView.
        MyApp application = (MyApp) getActivity().getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.setScreenName(getString(title));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
