/*
 * Shows a paged news list with pull-to-refresh. loadNews fetches the first page from news/list and
 * replaces the list, and scrolling near the end calls loadMoreNews with the server-given
 * next_page_url to append. Both paths read the same envelope (error_code, data.data,
 * data.next_page_url) and pass the array to showNews, which fills the newsItems list that
 * NewsAdapter renders. The loading flag makes the scroll listener start at most one page request
 * at a time, and an empty nextPageUrl stops paging. Errors appear in a Snackbar whose retry
 * repeats the kind of request that failed.
 */
package kg.app21;

import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClientWithParams;

public class NewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private Context context;
    private ListView listView;
    private NewsAdapter adapter;
    private View rootView;
    private SmoothProgressBar moreProgress;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * This same list instance is handed to NewsAdapter, so it is changed in place by clear and add
     * rather than reassigned.
     */
    private ArrayList<NewsItem> newsItems = new ArrayList<>();
    /**
     * Starts true so scroll events during the first load cannot start paging. showNews and the
     * request callbacks clear it.
     */
    private boolean loading = true;
    /**
     * How many rows before the end of the list the next page is requested.
     */
    private int visibleThreshold = 3;
    /**
     * Empty means there is no further page. It is set from next_page_url and reset to empty when
     * the server sends null.
     */
    private String nextPageUrl = "";

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.listview_refreshable,container,false);
        listView = (ListView) rootView.findViewById(R.id.listview);
        moreProgress = (SmoothProgressBar) rootView.findViewById(R.id.more_progress);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.primary_text);
        swipeRefresh.setOnRefreshListener(this);
        // context is set before loadNews runs below, because the adapter and the error handlers
        // use it.
        context = getActivity();

        adapter = new NewsAdapter(newsItems, context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes newsItems directly, since no header rows are added to
                // this list.
                NewsItem item = newsItems.get(position);
                Intent intent = new Intent(context, NewsDetailsActivity.class);
                intent.putExtra("id", item.id);
                intent.putExtra("title", item.title);
                intent.putExtra("desc", item.description);
                intent.putExtra("date", item.date);
                intent.putExtra("img", item.imageUrl);
                startActivity(intent);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page when the end of the list comes near
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    // The check above passes, for example, with 50 rows, 8 visible and the first
                    // visible at 39: 50 - 8 = 42 and 39 + 3 = 42. A next page also needs at least
                    // 50 loaded items and a non-empty nextPageUrl.
                    if (newsItems.size() >= 50 && !nextPageUrl.isEmpty()) {
                        // loading is raised before the request so the many onScroll calls that
                        // follow do not start a second one.
                        loading = true;
                        loadMoreNews();
                    }
                }
            }
        });

        loadNews();
        return rootView;
    }

    @Override
    public void onRefresh() {
        // A pull reloads only the first page, which replaces every appended page.
        loadNews();
    }

    /**
     * clear is true for the first page and false for appended pages. A row that fails to parse is
     * skipped, and the remaining rows still load.
     */
    private void showNews(JSONArray items, boolean clear) {
        if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
        hideMoreProgress();
        if (clear) newsItems.clear();
        JSONObject item;
        for (int i = 0; i< items.length(); i++) {
            try {
                item = items.getJSONObject(i);
                newsItems.add(new NewsItem(
                        item.getInt("id"),
                        item.getString("title"),
                        item.getString("content"),
                        item.getString("created_at_formatted"),
                        item.getString("image")
                ));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.notifyDataSetChanged();
        // Only a fresh first page scrolls back to the top, so appended pages keep the user's
        // position.
        if (clear) listView.smoothScrollToPosition(0);
        loading = false;
    }

    private void loadNews() {
        ApiClientWithParams.get(getNewsUrl(), new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // loading stays true from here until onFinish, which runs after success and after
                // failure.
                loading = true;
                swipeRefresh.setRefreshing(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                swipeRefresh.setRefreshing(false);
                try {
                    if (response.getInt("error_code") == 200) {
                        JSONObject data = response.getJSONObject("data");
                        // A JSON null for next_page_url marks the last page. It is stored as an
                        // empty string so the scroll listener stops paging.
                        if (!data.isNull("next_page_url"))
                            nextPageUrl = data.getString("next_page_url");
                        else
                            nextPageUrl = "";

                        // true replaces the current rows instead of appending to them.
                        showNews(data.getJSONArray("data"), true);
                    } else {
                        showError(response.getString("error_msg"), true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError(context.getString(R.string.data_error), true);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                swipeRefresh.setRefreshing(false);
                showError(context.getString(R.string.network_error), true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                swipeRefresh.setRefreshing(false);
                showError(context.getString(R.string.network_error), true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                swipeRefresh.setRefreshing(false);
                showError(context.getString(R.string.network_error), true);
            }

            @Override
            public void onFinish() {
                loading = false;
            }
        });
    }

    /**
     * Nothing is shown while rootView or context is null. firstPage decides which request the
     * Retry action repeats.
     */
    private void showError(String msg, final boolean firstPage) {
        if (rootView == null || context == null)
            return;
        Snackbar
            .make(rootView, msg, Snackbar.LENGTH_LONG)
            .setAction(context.getString(R.string.retry), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (firstPage) loadNews();
                    else loadMoreNews();
                }
            }).show();
    }

    private void loadMoreNews() {
        // nextPageUrl is passed exactly as the server returned it. This handler has no onFinish,
        // so each callback clears loading itself.
        ApiClientWithParams.get(nextPageUrl, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                showMoreProgress();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // An error answer ends the request as well, so paging is not left blocked.
                hideMoreProgress();
                loading = false;
                try {
                    if (response.getInt("error_code") == 200) {
                        JSONObject data = response.getJSONObject("data");
                        if (!data.isNull("next_page_url"))
                            nextPageUrl = data.getString("next_page_url");
                        else
                            nextPageUrl = "";

                        showNews(data.getJSONArray("data"), false);
                    } else {
                        showError(response.getString("error_msg"), false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError(context.getString(R.string.data_error), false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                hideMoreProgress();
                loading = false;
                showError(context.getString(R.string.network_error), false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideMoreProgress();
                loading = false;
                showError(context.getString(R.string.network_error), false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                hideMoreProgress();
                loading = false;
                showError(context.getString(R.string.network_error), false);
            }
        });
    }

    private void showMoreProgress() {
        // The bar is made visible only when it is fully gone.
        if (moreProgress.getVisibility() == View.GONE) {
            moreProgress.setVisibility(View.VISIBLE);
        }
    }

    private void hideMoreProgress() {
        // Called from showNews and from each failure callback, so the bar is hidden however a page
        // request ends.
        moreProgress.setVisibility(View.GONE);
    }

    private String getNewsUrl() {
        return "news/list";
    }

    /**
     * Holds one row's data, built from a news JSON object in showNews.
     */
    public class NewsItem {
        public int id;
        public String title;
        public String description;
        public String date;
        public String imageUrl = "";

        public NewsItem(int id, String title, String description, String date, String imageUrl) {
            this.id = id;
            this.title = title;
            // Only these six tag forms are removed, and the result is trimmed. For example, "<p>Hi
            // <strong>you</strong></p>" becomes "Hi you". Any other markup stays in the text and
            // is rendered by Html.fromHtml in the adapter.
            this.description = description.replaceAll("(<p>|<strong>|<span>|</p>|</strong>|</span>)", "").trim();
            this.date = date;
            this.imageUrl = imageUrl;
        }
    }

    /**
     * Renders rows from the fragment's own newsItems list using the view-holder pattern, so
     * notifyDataSetChanged in showNews is enough to refresh it.
     */
    public class NewsAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private ArrayList<NewsItem> newsItems;
        private NewsViewHolder holder;

        public NewsAdapter(ArrayList<NewsItem> newsItems, Context context) {
            this.newsItems = newsItems;
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return newsItems.size();
        }

        @Override
        public Object getItem(int position) {
            return newsItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is only the position and changes after a refresh, so clicks read the item
            // from newsItems by position instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and its views looked up once. Recycled rows take their holder
            // back from the view's tag.
            if (convertView == null) {
                holder = new NewsViewHolder();
                convertView = inflater.inflate(R.layout.row_news,parent,false);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.extraText = (TextView) convertView.findViewById(R.id.txt_extra);
                holder.titleText = (TextView) convertView.findViewById(R.id.txt_title);
                holder.introText = (TextView) convertView.findViewById(R.id.txt_intro);
                convertView.setTag(holder);
            } else {
                holder = (NewsViewHolder) convertView.getTag();
            }

            NewsItem item = newsItems.get(position);
            holder.titleText.setText(item.title);
            holder.extraText.setText(item.date);
            holder.introText.setText(Html.fromHtml(item.description));

            // org.json's getString returns the text "null" for a JSON null, so that string is
            // treated like a missing URL. The image view is then hidden rather than loaded.
            if (item.imageUrl != null && !item.imageUrl.equals("null") && !item.imageUrl.isEmpty()) {
                holder.image.setVisibility(View.VISIBLE);
                Picasso.with(context).load(item.imageUrl).placeholder(R.drawable.placeholder).into(holder.image);
            } else {
                holder.image.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Caches the four views of a row so that recycled rows skip findViewById.
         */
        public class NewsViewHolder {
            public ImageView image;
            public TextView extraText;
            public TextView titleText;
            public TextView introText;
        }
    }
}
