/*
 * Lists the user's favorite items. The ids come from a local favorites table, are sent to the
 * server in one GET request, and the returned items fill a pull-to-refresh list. Loading runs in
 * onStart and on each swipe: loadFavorites builds the query, fetchItems sends it, and showItems
 * parses the reply. The items list is one object shared with FavoritesAdapter, so the fragment
 * changes it and then calls notifyDataSetChanged. An empty table shows the empty layout instead of
 * the list, and tapping a row opens ItemDetailsActivity with every field of the item as extras.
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
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import common.AppUtils;

import app.db.FavoriteDao;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

public class FavoritesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    View rootView;
    private SwipeRefreshLayout swipeRefresh;

    private Context context;
    /**
     * The fragment owns this list and hands the same object to the adapter, so clearing or filling
     * it here changes what the adapter draws.
     */
    private ArrayList<FavoriteItem> items = new ArrayList<>();
    private FavoritesAdapter adapter;
    private ListView listView;

    SharedPreferences prefs;
    private FavoriteDao db;

    LinearLayout emptyLayout;


    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    public FavoritesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.fragment_favorites, container, false);
        context = getActivity();
        listView = rootView.findViewById(R.id.listview);

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.primary_text);
        swipeRefresh.setOnRefreshListener(this);

        adapter = new FavoritesAdapter(items, context);
        listView.setAdapter(adapter);

        // loadFavorites reads the stored "token" from these preferences.
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        emptyLayout = rootView.findViewById(R.id.layout_empty);

        // getFavorites returns a cursor whose column 0 loadFavorites reads as an item id.
        db = new FavoriteDao(context);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes items directly, because the adapter draws items in list order
                // with no header rows.
                FavoriteItem item = items.get(i);

                Intent intent = new Intent(context, ItemDetailsActivity.class);
                // These extra keys match the ones the home screen's featured grid sends, so the
                // detail screen gets the same set from both places.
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

        trackScreen(R.string.favorites);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloading in onStart picks up favorites added or removed on other screens each time the
        // fragment comes back into view.
        loadFavorites();
    }

    @Override
    public void onRefresh() {
        loadFavorites();
    }

    // Builds a query from the stored favorite ids, or shows the empty state when there are none.
    private void loadFavorites() {
        // Cleared before the query so old entries are never merged with the response. The adapter
        // is told at once, so the list never draws rows that are gone.
        items.clear();
        adapter.notifyDataSetChanged();
        Cursor cursor = db.getFavorites();
        // moveToFirst returns false when the cursor has no rows. No request follows in that case,
        // so the indicator is stopped here and the empty layout replaces the list.
        if (!cursor.moveToFirst()) {
            swipeRefresh.setRefreshing(false);
            emptyLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            cursor.close();
            return;
        }

        // Each stored id adds one item[] parameter. Ids 5 and 9 give
        // "items/scope?&item[]=5&item[]=9", where the & right after ? leaves an empty first
        // parameter.
        String url = "items/scope?";
        do {
            url += "&item[]=" + cursor.getString(0);
        } while (cursor.moveToNext());

        // The token is added only when a non-empty one is stored. A missing key reads as the ""
        // default and is skipped.
        if (!prefs.getString("token", "").equals("")) {
            url += "&token=" + prefs.getString("token", "");
        }

        // The url is already complete, so the cursor can be closed after the call. fetchItems is
        // asynchronous and returns before any response arrives.
        fetchItems(url);
        cursor.close();
    }

    public class FavoritesAdapter extends BaseAdapter {

        private ArrayList<FavoriteItem> items;
        private LayoutInflater inflater;
        private Context context;

        public FavoritesAdapter(ArrayList<FavoriteItem> items, Context context) {
            this.items = items;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        public class FavoriteViewHolder {
            public ImageView image;
            public TextView title;
            public TextView description;
            public TextView price;
        }

        /**
         * A single holder field is shared by all rows. It is reassigned at the start of each
         * getView call before it is used, so it never carries one row's views into another.
         */
        private FavoriteViewHolder holder;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A null convertView means there is no recycled row. The row is inflated and its views
            // are cached in the holder via setTag, so a reused row skips findViewById.
            if (convertView == null) {
                holder = new FavoriteViewHolder();
                convertView = inflater.inflate(R.layout.row_item, parent, false);
                holder.image = convertView.findViewById(R.id.image);
                holder.title = convertView.findViewById(R.id.text_1);
                holder.description = convertView.findViewById(R.id.text_2);
                holder.price = convertView.findViewById(R.id.text_3);
                convertView.setTag(holder);
            } else {
                holder = (FavoriteViewHolder) convertView.getTag();
            }

            FavoriteItem item = items.get(position);

            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // A non-zero discountPrice takes precedence over price, and 0 means no discount. For
            // example, price 1500 with discountPrice 1200 shows the formatted 1200 followed by "
            // с.".
            if (item.discountPrice != 0) {
                holder.price.setText(AppUtils.formatPrice(item.discountPrice) + " с.");
            } else {
                holder.price.setText(AppUtils.formatPrice(item.price) + " с.");
            }

            // An empty image means the item had no images (see showItems), so no load is started
            // and a reused row drops the picture of the item it showed before.
            if (!item.image.isEmpty()) {
                Picasso.with(context).load(item.image)
                        .placeholder(R.drawable.placeholder_small)
                        .into(holder.image);
            } else {
                Picasso.with(context).cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
            }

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
            // The id is just the position, so row ids change whenever the list is refilled.
            return i;
        }
    }

    private void showItems(JSONArray data, boolean store) {
        // The indicator is stopped before parsing, so it also ends when parsing fails part-way.
        swipeRefresh.setRefreshing(false);

        try {
            items.clear();
            // A JSONException ends the loop at the bad entry. Entries parsed before it stay in
            // items and are still shown below.
            for (int i = 0; i < data.length(); i++) {

                JSONObject obj = data.getJSONObject(i);

                String iconUrl = "";
                // The first image becomes the row thumbnail. An empty images array leaves "",
                // which getView treats as no picture.
                if (obj.getJSONArray("images").length() > 0) {
                    iconUrl = obj.getJSONArray("images").getString(0);
                }

                FavoriteItem item = new FavoriteItem(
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
                items.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        adapter.notifyDataSetChanged();

        // The list is shown even when data is empty, because only loadFavorites' no-ids path shows
        // the empty layout.
        emptyLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    public class FavoriteItem {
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

        public FavoriteItem(int itemId, String title, String description, String categoryName, int subcategoryId,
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

    private void fetchItems(String query) {

        // The indicator stays on while the request is in flight. onFinish clears it whichever
        // callback ran.
        swipeRefresh.setRefreshing(true);

        ApiClient.get(query, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    int errorCode = response.getInt("error_code");
                    // Success is reported by an error_code field in the body, with 200 meaning
                    // success. Any other value shows the server's error_msg and leaves the cleared
                    // list as it is.
                    if (errorCode == 200) {
                        JSONArray data = response.getJSONArray("data");
                        showItems(data, true);
                    } else {
                        AppUtils.showError(context, response.getString("error_msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body without error_code or data lands here and shows the generic data
                    // error.
                    AppUtils.showDataError(context);
                }
            }

            // The three failure overloads cover error bodies parsed as an object, as an array, or
            // as plain text. All three show the same network error.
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

    // Reports a screen view named after the given string resource.
    private void trackScreen(int title) {
        MyApp application = (MyApp) getActivity().getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.setScreenName(getString(title));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


}
