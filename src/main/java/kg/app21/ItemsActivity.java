/*
 * Shows the items of one subcategory, given in the launching intent, as a list filled first from
 * the local item table and then from the server in pages of pageLimit rows. loadFirstPage and
 * loadNextPage each build a query with buildUrl and pass the returned JSON array to setItems.
 * setItems either replaces or extends the items list, which ItemsAdapter renders directly. The
 * loading flag and offset are shared by the scroll listener and both request handlers, and the
 * listener only starts a page request while loading is false. After a full reload parses without
 * error, SaveItemsTask rewrites the stored rows, and the next launch shows them before the server
 * answers.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import common.AppUtils;

import app.db.ItemDao;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClientWithParams;

public class ItemsActivity extends BaseDrawerActivity implements SwipeRefreshLayout.OnRefreshListener {

    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private SmoothProgressBar progressBar;
    private Context context = this;
    private ItemDao db;
    Bundle extras;
    private SharedPreferences prefs;
    int subcategoryId;
    private ItemsAdapter adapter;
    /**
     * Shared with the adapter by reference, so each add or clear here must be followed by
     * notifyDataSetChanged on the UI thread before the list redraws.
     */
    private ArrayList<Item> items = new ArrayList<>();
    // load more
    private int pageLimit = 100;
    /**
     * Index of the first row asked for. It is reset to 0 for a full reload and set to the list
     * size before a next page, so with 100 rows shown the next request asks from offset 100.
     */
    private int offset = 0;
    /**
     * Starts true, so no scroll event can ask for a next page before the first load has finished.
     * It is cleared by setItems and by each handler's onFinish.
     */
    private boolean loading = true;
    /**
     * How close to the end of the list, in rows, the scroll position must be before the next page
     * is requested.
     */
    private int visibleThreshold = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_divider_refreshable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The launching intent must carry extras. The titles, the subcategory id and so every
        // query of this screen come from them.
        extras = getIntent().getExtras();
        setTitle(extras.getString("category_name"));
        getSupportActionBar().setSubtitle(extras.getString("subcategory_name"));

        listView = (ListView) findViewById(R.id.listview);
        progressBar = (SmoothProgressBar) findViewById(R.id.more_progress);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(
                R.color.colorAccent,
                R.color.colorPrimary,
                R.color.primary_text
        );
        refreshLayout.setOnRefreshListener(this);
        // The same preferences file other screens use; buildUrl reads the login token from it.
        prefs = context.getSharedPreferences("prefs", MODE_PRIVATE);
        adapter = new ItemsAdapter(items, context);
        listView.setAdapter(adapter);

        db = new ItemDao(context);
        // Must be set before loadFromDb and loadFirstPage below, because both read it.
        subcategoryId = extras.getInt("subcategory_id");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes items directly because the adapter's rows are this list in
                // order. Every field of the row is passed on to the details screen as an extra.
                Item item = items.get(position);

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
                intent.putExtra("img", item.imageUrl);
                intent.putExtra("images", item.imagesJson);
                intent.putExtra("videos", item.videosJson);

                startActivity(intent);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Needs three things: no request in flight, a scroll position near the end, and the
                // last page asked for having come back full. A short page ends the paging.
                // Example: 100 rows total, 10 visible, first visible 87 gives 90 <= 90, so the
                // next page loads.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && items.size() >= offset + pageLimit) {
                    loading = true;
                    loadNextPage();
                }
            }
        });

        // Stored rows show at once. The first-page request that follows replaces them when the
        // server answers.
        loadFromDb();

        loadFirstPage();

        // Sends a screen-view hit named by this string resource.
        trackScreen(R.string.items_list);
    }

    /**
     * Pull-to-refresh always reloads from offset 0 and replaces the whole list.
     */
    @Override
    public void onRefresh() {
        loadFirstPage();
    }

    /**
     * Rewrites the stored rows of this subcategory from a copy of the list taken when the task is
     * made, off the UI thread. The String parameter is not read.
     */
    private class SaveItemsTask extends AsyncTask {

        /**
         * Copied when the task is built on the UI thread, so changes to items during the
         * background write do not change which rows are saved.
         */
        private final ArrayList<Item> rows = new ArrayList<>(items);

        @Override
        protected Object doInBackground(Object[] params) {
            return saveItems((String[]) params);
        }

        protected Integer saveItems(String... params) {
            // Deleting first means rows missing from the new reply also disappear from the table.
            // The task is only built after a replace, so only the first page is stored.
            db.deleteItemsBySubcategory(subcategoryId);
            for (int i = 0; i < rows.size(); i++) {
                Item item = rows.get(i);
                db.insertItem(item.itemId, item.title, item.description, item.categoryName, item.subcategoryId, item.subcategoryName,
                        item.price, item.discountPercent, item.discountPrice, item.imageUrl, item.imagesJson, item.videosJson);
            }
            return null;
        }

    }

    /**
     * Reads the stored rows of this subcategory, whose column order 0 to 11 matches the Item
     * constructor, and appends them to items. An empty result adds nothing, but the cursor is
     * still closed and the adapter is still notified.
     */
    private void loadFromDb() {
        Item itemRow;
        Cursor cursor = db.getItemsBySubcategory(subcategoryId);
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    itemRow = new Item(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getString(5),
                            cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getString(9), cursor.getString(10), cursor.getString(11));
                    items.add(itemRow);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        adapter.notifyDataSetChanged();
    }

    /**
     * Ends both the pull-to-refresh and footer progress indicators, then clears the list for a
     * full reload or appends for a next page. A missing key or wrong type stops parsing at that
     * object: objects parsed before it stay in the list, the data error is shown and the stored
     * copy is left as it was.
     */
    private void setItems(JSONArray data, boolean replace) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        hideProgress();
        if (replace) {
            items.clear();
        }
        Item itemRow;
        String imageUrl;
        JSONObject jo;
        try {
            for (int i = 0; i < data.length(); i++) {
                jo = data.getJSONObject(i);

                // An empty images array gives an empty imageUrl, which the adapter treats as no
                // picture.
                imageUrl = "";
                if (jo.getJSONArray("images").length() > 0) {
                    imageUrl = jo.getJSONArray("images").getString(0);
                }

                // The first image becomes the list thumbnail, and the full images and videos
                // arrays are kept as JSON text for the details screen.
                itemRow = new Item(jo.getInt("id"), jo.getString("title"), jo.getString("desc"), jo.getString("category_name"), jo.getInt("subcategory_id"), jo.getString("subcategory_name"),
                        jo.getInt("price"), jo.getInt("corp_discount_percent"), jo.getInt("discount_price"), imageUrl,
                        jo.getJSONArray("images").toString(), jo.getJSONArray("videos").toString());
                items.add(itemRow);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showError(context.getString(R.string.error_data), replace);
            // Turning replace off after the error is what skips the scroll to the top and the save
            // below.
            replace = false;
        }
        adapter.notifyDataSetChanged();

        if (replace) {
            listView.smoothScrollToPosition(0);

            SaveItemsTask task = new SaveItemsTask();
            // A new task instance is needed for each save because an AsyncTask can be executed
            // only once.
            task.execute(new String[]{""});
        }

        // Lets the scroll listener ask for the next page once this page is shown.
        loading = false;
    }

    private void loadFirstPage() {
        // Reset before buildUrl reads it, so a refresh after further pages asks for the first one.
        offset = 0;
        ApiClientWithParams.get(buildUrl(), new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                // Set here as well, so a pull-to-refresh also blocks scroll paging while it runs.
                loading = true;
                refreshLayout.setRefreshing(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                refreshLayout.setRefreshing(false);
                try {
                    // A JSON object reply carries error_code, and on 200 the rows are under data.
                    // Any other code shows the server's error_msg with a retry that reloads from
                    // the start.
                    int errorCode = response.getInt("error_code");
                    if (errorCode == 200) {
                        setItems(response.getJSONArray("data"), true);
                    } else {
                        showError(response.getString("error_msg"), true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError(context.getString(R.string.error_data), true);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // A bare JSON array reply is taken as the rows themselves.
                setItems(response, true);
            }

            @Override
            public void onFinish() {
                // onFinish runs after success or failure, so paging is allowed again even when the
                // reload failed.
                loading = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                // All three failure forms give the same network error, with a retry of the full
                // reload.
                refreshLayout.setRefreshing(false);
                showError(context.getString(R.string.error_network), true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                refreshLayout.setRefreshing(false);
                showError(context.getString(R.string.error_network), true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                refreshLayout.setRefreshing(false);
                showError(context.getString(R.string.error_network), true);
            }
        });
    }

    /**
     * reload chooses what the Snackbar's retry repeats: true repeats the full reload, false asks
     * for the next page from the current list size. Nothing is shown if the list view or context
     * is null.
     */
    private void showError(String message, final boolean reload) {
        if (listView != null && context != null) {
            Snackbar snackbar = Snackbar.make(listView, message, Snackbar.LENGTH_LONG)
                    .setAction(context.getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (reload) {
                                loadFirstPage();
                            } else {
                                loadNextPage();
                            }
                        }
                    });

            snackbar.show();
        }
    }

    private void loadNextPage() {
        // The current list size becomes the offset, so with 100 rows loaded the request asks for
        // rows from index 100.
        offset = items.size();
        ApiClientWithParams.get(buildUrl(), new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int errorCode = response.getInt("error_code");
                    if (errorCode == 200) {
                        setItems(response.getJSONArray("data"), false);
                    } else {
                        showError(response.getString("error_msg"), false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError(context.getString(R.string.error_data), false);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                setItems(response, false);
            }

            @Override
            public void onFinish() {
                // Hides the footer bar and clears loading after any outcome, so the Snackbar retry
                // can start another request.
                hideProgress();
                loading = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                showError(context.getString(R.string.error_network), false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showError(context.getString(R.string.error_network), false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                showError(context.getString(R.string.error_network), false);
            }
        });
    }

    private void showProgress() {
        // Only changes visibility when the bar is hidden, so a second start does not touch a bar
        // that is already shown.
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Builds the relative filter query from pageLimit, offset and subcategoryId, and adds the
     * token only when a non-empty one is stored. Example: offset 100, subcategory 7 and no token
     * give items/filter?limit=100&offset=100&subcategory_id=7.
     */
    private String buildUrl() {
        String params = "";
        String result = "";

        params += "limit=" + pageLimit;
        params += "&offset=" + offset;
        params += "&subcategory_id=" + subcategoryId;
        if (!prefs.getString("token", "").equals("")) {
            params += "&token=" + prefs.getString("token", "");
        }

        result = "items/filter?" + params;
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Renders rows straight from the list it was given, which is the activity's items, so it sees
     * every change once notified.
     */
    public class ItemsAdapter extends BaseAdapter {

        private ArrayList<Item> items;
        private Context context;
        private LayoutInflater inflater;
        /**
         * Reused across getView calls; each call assigns it before reading it.
         */
        private ViewHolder holder;

        public ItemsAdapter(ArrayList<Item> itemArray, Context context) {
            this.items = itemArray;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row inflates its views once and keeps them in the tag, and a recycled row
            // reads them back instead of searching again.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.row_item, parent, false);
                holder.image = (ImageView) view.findViewById(R.id.image);
                holder.title = (TextView) view.findViewById(R.id.text_1);
                holder.description = (TextView) view.findViewById(R.id.text_2);
                holder.price = (TextView) view.findViewById(R.id.text_3);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Item item = items.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // A discountPrice of 0 means no discount, so the normal price is shown; any other
            // value is shown in its place.
            if (item.discountPrice == 0) {
                holder.price.setText(AppUtils.formatPrice(item.price) + " с.");
            } else {
                holder.price.setText(AppUtils.formatPrice(item.discountPrice) + " с.");
            }
            // No image request is made for an empty URL, and a reused row drops its old picture.
            if (!item.imageUrl.isEmpty()) {
                Picasso.with(context)
                        .load(item.imageUrl)
                        .placeholder(R.drawable.placeholder_small)
                        .into(holder.image);
            } else {
                Picasso.with(context).cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
            }
            return view;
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
            // The position doubles as the row id.
            return i;
        }

        public class ViewHolder {
            public ImageView image;
            public TextView title;
            public TextView description;
            public TextView price;
        }

    }

    /**
     * Holds one row, with the same twelve fields in the same order as the stored table columns and
     * the extras sent to the details screen.
     */
    public class Item {
        public int itemId;
        public String title;
        public String description;
        public String categoryName;
        public int subcategoryId;
        public String subcategoryName;
        public int price;
        public int discountPercent;
        public int discountPrice;
        public String imageUrl;
        public String imagesJson;
        public String videosJson;

        public Item(int itemId, String title, String description, String categoryName, int subcategoryId, String subcategoryName,
                    int price, int discountPercent, int discountPrice, String imageUrl, String imagesJson, String videosJson) {
            this.itemId = itemId;
            this.title = title;
            this.description = description;
            this.categoryName = categoryName;
            this.subcategoryId = subcategoryId;
            this.subcategoryName = subcategoryName;
            this.price = price;
            this.discountPercent = discountPercent;
            this.discountPrice = discountPrice;
            this.imageUrl = imageUrl;
            this.imagesJson = imagesJson;
            this.videosJson = videosJson;
        }
    }

    private void trackScreen(int resId) {
        // The cast requires the application object to be MyApp, whose single tracker all screens
        // share.
        Tracker tracker = ((MyApp) getApplication()).getTracker();
        tracker.setScreenName(getString(resId));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
