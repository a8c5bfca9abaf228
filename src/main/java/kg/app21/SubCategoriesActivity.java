/*
 * Lists the subcategories of one category, read from the local category table; the category is
 * passed in the extras as category_id and category_name. On creation only the table is read.
 * Pull-to-refresh or the snackbar's retry button downloads the whole category tree, a background
 * task replaces the table with it, and the list is then read again from the table. Tapping a row
 * opens ItemsActivity with the chosen subcategory and its parent category. The drawer and the
 * speed-dial button come from BaseDrawerActivity through setContentView.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.db.CategoryDao;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClientWithParams;

public class SubCategoriesActivity extends BaseDrawerActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private SubCategoriesAdapter adapter;
    private CategoryDao dbHelper;
    private ArrayList<SubCategory> subCategories = new ArrayList<>();

    SharedPreferences prefs;
    /**
     * The activity serves as its own context; the adapter's image loading also uses this field.
     */
    Context context = this;
    /**
     * This is subtracted from the clicked position to get the list index. It stays 0 here, since
     * no header view is added.
     */
    int headerOffset = 0;   // if list view has header
    Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This goes through BaseDrawerActivity.setContentView, which wraps the layout in the
        // drawer, and it must run before the findViewById calls below.
        setContentView(R.layout.listview_divider_refreshable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // extras must be non-null and hold category_id and category_name, because the title, the
        // table query and the click handler all read them.
        extras = getIntent().getExtras();
        setTitle(extras.getString("category_name"));

        listView = (ListView) findViewById(R.id.listview);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.primary_text);
        refreshLayout.setOnRefreshListener(this);
        prefs = context.getSharedPreferences("prefs", MODE_PRIVATE);

        adapter = new SubCategoriesAdapter(subCategories, context);
        listView.setAdapter(adapter);

        dbHelper = new CategoryDao(context);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i counts list positions including any headers. With one header and headerOffset
                // 1, a tap on position 3 would pick subCategories.get(2).
                SubCategory subCategory = subCategories.get(i - headerOffset);
                Intent intent = new Intent(context, ItemsActivity.class);
                intent.putExtra("subcategory_id", subCategory.id);
                intent.putExtra("subcategory_name", subCategory.name);
                intent.putExtra("category_id", extras.getInt("category_id"));
                intent.putExtra("category_name", extras.getString("category_name"));
                startActivity(intent);
            }
        });

        // Nothing is downloaded on creation; the server is asked only on a refresh or a retry.
        loadSubCategoriesFromDb();

        trackScreen("Подкатегории");
    }

    @Override
    public void onRefresh() {
        fetchCategories();
    }

    private void loadSubCategoriesFromDb() {
        subCategories.clear();

        // The columns are read by position as id, name, description, items total and icon, the
        // order that SubCategory's constructor takes.
        Cursor cursor = dbHelper.getSubcategories(extras.getInt("category_id"));

        // An empty cursor leaves the list empty. The adapter is still notified, so rows from
        // before the clear disappear.
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            do {
                subCategories.add(new SubCategory(cursor.getInt(0), cursor.getString(1),
                        cursor.getString(2), cursor.getInt(3), cursor.getString(4)));
            } while (cursor.moveToNext());
        }

        cursor.close();
        adapter.notifyDataSetChanged();
    }

    private void saveCategories(JSONArray categories) {
        // The database write is done off the main thread by SaveCategoriesTask, and the list is
        // read again only when that task finishes.
        new SaveCategoriesTask().execute(new JSONArray[]{categories});
    }

    private void fetchCategories() {
        // The request is the same for every category: the whole tree is fetched and stored, and it
        // is filtered by category_id only when read back.
        ApiClientWithParams.get("categories", new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                refreshLayout.setRefreshing(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("response", response.toString());
                try {
                    // A JSON-object body counts as success only with error_code 200, and then its
                    // data array is saved. A bare JSON-array body is saved as it is.
                    if (response.getInt("error_code") == 200) {
                        saveCategories(response.getJSONArray("data"));
                    } else
                        showRetrySnackbar(response.getString("error_msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    showRetrySnackbar(context.getString(R.string.error_data));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                saveCategories(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                                  Throwable throwable) {
                showRetrySnackbar(context.getString(R.string.error_network));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject response) {
                showRetrySnackbar(context.getString(R.string.error_network));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONArray response) {
                showRetrySnackbar(context.getString(R.string.error_network));
            }

            @Override
            public void onFinish() {
                // This runs after success or failure, possibly before the save task ends, which is
                // why onSaved checks the spinner again.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so only the
     * table writes happen off the UI.
     */
    private class SaveCategoriesTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return saveToDb((JSONArray[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onSaved((Integer) o);
        }

        /**
         * Every stored category is cleared first, then one row is written per subcategory,
         * carrying its parent's id, name, icon and total. A category with three children gives
         * three rows, and one with none gives no row.
         */
        protected Integer saveToDb(JSONArray... params) {
            dbHelper.clearCategories();
            try {
                for (int i = 0; i < params[0].length(); i++) {
                    JSONObject category = params[0].getJSONObject(i);

                    JSONArray subCategories = category.getJSONArray("child_categories");

                    for (int k = 0; k < subCategories.length(); k++) {
                        JSONObject subCategory = subCategories.getJSONObject(k);
                        dbHelper.insertCategory(category.getInt("id"),
                                category.getString("name"),
                                category.getString("icon_url"),
                                category.getInt("items_total"),
                                subCategory.getInt("id"),
                                subCategory.getString("name"),
                                subCategory.getString("desc"),
                                subCategory.getInt("items_total"),
                                subCategory.getString("icon_url"));
                    }
                }
            } catch (JSONException e) {
                // A malformed entry ends the loop. The rows written before it stay, and the table
                // has already been cleared.
                e.printStackTrace();
            }

            // The result is not used: onSaved receives null and only re-reads the table.
            return null;
        }

        /**
         * This runs on the main thread, so the list can be read again from the table and redrawn
         * here.
         */
        protected void onSaved(Integer integer) {
            if (refreshLayout.isRefreshing())
                refreshLayout.setRefreshing(false);

            loadSubCategoriesFromDb();
        }
    }

    private void showRetrySnackbar(String message) {
        // Snackbar.make needs a view to anchor to, so nothing is shown without the list view or
        // the context.
        if (listView == null || context == null)
            return;
        Snackbar.make(listView, message, Snackbar.LENGTH_LONG)
                .setAction(context.getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry repeats the whole download and save, not only the failed step.
                        fetchCategories();
                    }
                }).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button closes the screen, and the event is still passed on to super.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void trackScreen(String screenName) {
        // Sends one screen-view hit with the given name through the application's tracker.
        Tracker tracker = ((MyApp) getApplication()).getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * One subcategory row as read back from the local table.
     */
    public class SubCategory {
        int id;
        String name;
        String description;
        int itemsTotal;
        String icon;

        public SubCategory(int id, String name, String description, int itemsTotal, String icon) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.itemsTotal = itemsTotal;
            this.icon = icon;
        }
    }

    public class SubCategoriesAdapter extends BaseAdapter {

        private ArrayList<SubCategory> subCategories;
        private LayoutInflater inflater;
        /**
         * A working variable that is reassigned on every getView call; each row keeps its own
         * holder in its view tag.
         */
        private SubCategoriesAdapter.ViewHolder holder;

        public class ViewHolder {
            public ImageView image;
            public TextView nameText;
            public TextView countText;
        }

        /**
         * Only the inflater is built from the passed context; image loading uses the activity's
         * own context field.
         */
        public SubCategoriesAdapter(ArrayList<SubCategory> subCategories, Context context) {
            this.subCategories = subCategories;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.row_subcategory_item, viewGroup, false);

                holder.image = (ImageView) view.findViewById(R.id.image);
                holder.nameText = (TextView) view.findViewById(R.id.text_1);
                holder.countText = (TextView) view.findViewById(R.id.text_2);

                view.setTag(holder);
            } else
                holder = (ViewHolder) view.getTag();

            SubCategory subCategory = subCategories.get(position);
            holder.nameText.setText(subCategory.name);
            // The count comes from the stored items total, not from counting the items.
            holder.countText.setText("Всего товаров: " + subCategory.itemsTotal);
            // icon must not be null. An empty string skips image loading and clears a reused row.
            if (!subCategory.icon.isEmpty())
                com.squareup.picasso.Picasso.with(context).load(subCategory.icon).into(holder.image);
            else {
                com.squareup.picasso.Picasso.with(context).cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
            }

            return view;
        }

        @Override
        public int getCount() {
            return subCategories.size();
        }

        @Override
        public Object getItem(int position) {
            return subCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; the click handler looks rows up by position as well.
            return position;
        }
    }
}
