/*
 * Lists the signed-in user's orders. When a token is saved in "prefs", loadOrders fetches the
 * orders with it, and populateOrders turns each JSON order into an Order of display strings and
 * switches between the list and an empty view. OrdersAdapter then renders those rows. Without a
 * token no request is made and the empty view shows. Pull-to-refresh repeats the same request, and
 * tapping a row opens MyOrderDetailsActivity with that order's strings and raw JSON. Creating the
 * view also sends an analytics screen view.
 */
package kg.app21;

import cz.msebera.android.httpclient.Header;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.JsonHttpResponseHandler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.AppUtils;
import utils.ApiClientWithParams;

public class OrdersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private Context context;
    private SharedPreferences prefs;
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private OrdersAdapter adapter;
    private View rootView;
    LinearLayout emptyView;
    /**
     * The adapter holds this same instance, so populateOrders refills it in place.
     */
    private ArrayList<Order> orders = new ArrayList<>();

    public static OrdersFragment newInstance() {
        return new OrdersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_orders, container, false);
        listView = (ListView) rootView.findViewById(R.id.listview);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.primary_text);
        swipeRefresh.setOnRefreshListener(this);
        emptyView = (LinearLayout) rootView.findViewById(R.id.layout_empty);
        context = getActivity();
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        adapter = new OrdersAdapter(orders, context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Order order = orders.get(position);
                Intent intent = new Intent(context, MyOrderDetailsActivity.class);
                // "data" carries the whole order JSON text. The other extras are the formatted
                // strings built in Order, not raw values; for example, "item_id" holds the
                // labelled title.
                intent.putExtra("data", order.details);
                intent.putExtra("item_id", order.title);
                intent.putExtra("date", order.date);
                intent.putExtra("order_sum", order.total);
                intent.putExtra("num", order.itemCount);
                intent.putExtra("status", order.status);
                startActivity(intent);
            }
        });

        // The token saved by the login screen is the only sign of a session here. If it is missing
        // or empty, the empty view shows and no request is sent.
        if (!prefs.getString("token", "").equals("")) {
            loadOrders();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        trackScreen(R.string.my_orders);
        return rootView;
    }

    /**
     * A JSONException ends the loop, so orders parsed before the bad entry are kept and the rest
     * are dropped. The view switch and the adapter refresh below run in either case.
     */
    private void populateOrders(JSONArray items) {
        orders.clear();
        try {
            JSONObject item;
            for (int i = 0; i< items.length(); i++) {
                item = items.getJSONObject(i);
                orders.add(new Order(
                        item.getString("hash"),
                        item.getString("date"),
                        item.getInt("total"),
                        String.valueOf(item.getJSONArray("items").length()),
                        item.getString("status"),
                        item.toString()
                ));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty result hides the list behind the empty view, and a non-empty one switches back,
        // so a refresh can move between the two.
        if (orders.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    private void loadOrders() {
        String url = "orders?token=" + prefs.getString("token", "");
        ApiClientWithParams.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // The spinner turned on here is turned off in onFinish, which runs after success
                // and after failure.
                swipeRefresh.setRefreshing(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Success is judged from error_code in the body. A missing key throws and
                    // leads to the data-error message.
                    if (response.getInt("error_code") == 200) {
                        populateOrders(response.getJSONArray("data"));
                    } else {
                        AppUtils.showError(context, response.getString("error_msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showDataError(context);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Both failure overloads, for a text body and for a JSON body, show the same
                // network error.
                AppUtils.showNetworkError(context);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AppUtils.showNetworkError(context);
            }

            @Override
            public void onFinish() {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onRefresh() {
        loadOrders();
    }

    /**
     * Renders Order rows with the view-holder pattern from the list instance the fragment refills.
     */
    public class OrdersAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<Order> orders;
        private OrderViewHolder holder;

        public OrdersAdapter(ArrayList<Order> orders, Context context) {
            this.orders = orders;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and its five views looked up once. Recycled rows take the
            // holder back from the tag.
            if (convertView == null) {
                holder = new OrderViewHolder();
                convertView = inflater.inflate(R.layout.row_order_item,parent,false);
                holder.orderNumberText = (TextView) convertView.findViewById(R.id.text_1);
                holder.dateText = (TextView) convertView.findViewById(R.id.text_2);
                holder.totalText = (TextView) convertView.findViewById(R.id.text_3);
                holder.itemCountText = (TextView) convertView.findViewById(R.id.text_4);
                holder.statusText = (TextView) convertView.findViewById(R.id.text_5);
                convertView.setTag(holder);
            } else {
                holder = (OrderViewHolder) convertView.getTag();
            }

            Order order = orders.get(position);
            holder.orderNumberText.setText(order.title);
            holder.dateText.setText(order.date);
            // total is already a formatted string from Order, so the CharSequence overload of
            // setText is used, not the one that takes a resource id.
            holder.totalText.setText(order.total);
            holder.itemCountText.setText(order.itemCount);
            holder.statusText.setText(order.status);

            return convertView;
        }

        public class OrderViewHolder {
            public TextView orderNumberText;
            public TextView dateText;
            public TextView totalText;
            public TextView itemCountText;
            public TextView statusText;
        }
    }

    /**
     * Holds the display strings for one order, all built once in the constructor.
     */
    public class Order {
        String title;
        String date;
        String total;
        String itemCount;
        String status;
        String details;

        public Order(String number, String date, int total, String itemCount, String status, String details) {
            this.title = "№ заказа: " + number;
            this.date = date;
            // The numeric total is formatted by AppUtils and the currency word is appended.
            this.total = AppUtils.formatPrice(total) + " сом";
            // Only the exact strings "1" to "4" get special noun forms. "1" takes the first form,
            // "2" to "4" take the second, and every other count, such as "0", "5" or "12", takes
            // the third. For example, "3" becomes "3 товара".
            if (itemCount.equals("1"))
                this.itemCount = itemCount + " товар";
            else if (itemCount.equals("2") || itemCount.equals("3") || itemCount.equals("4"))
                this.itemCount = itemCount + " товара";
            else this.itemCount = itemCount + " товаров";
            // Four known status codes map to fixed labels. Any other code is shown as received.
            if (status.equals("new"))
                this.status = "Новый заказ";
            else if (status.equals("in_work"))
                this.status = "Заказ обрабатывается";
            else if (status.equals("complete"))
                this.status = "Заказ завершён";
            else if (status.equals("canceled"))
                this.status = "Заказ отменён";
            else this.status = status;
            this.details = details;
        }
    }

    /**
     * Sends an analytics screen view named by the given string resource, using the Tracker the
     * MyApp application returns. It needs an attached activity, which it has when called from
     * onCreateView.
     */
    private void trackScreen(int screenName) {
        MyApp application = (MyApp) getActivity().getApplication();
        Tracker tracker = application.getTracker();
        tracker.setScreenName(getString(screenName));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
