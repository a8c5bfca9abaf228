/*
 * Shows one order's details. A non-selectable header is filled from intent extras (item id, date,
 * sum, number, status), and below it a list shows the line items parsed from the "items" array in
 * the JSON string passed as the "data" extra. Each item becomes an OrderItem whose discounted
 * price is computed once, at construction. OrderItemAdapter renders from the same list the
 * activity fills, so after parsing only notifyDataSetChanged is needed. The screen view is
 * reported to the analytics tracker held by MyApp.
 */
package kg.app21;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import common.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MyOrderDetailsActivity extends BaseDrawerActivity {
    Context context = this;
    SharedPreferences prefs;
    private ListView listView;
    private OrderItemAdapter adapter;
    private ArrayList<OrderItem> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_divider);
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        listView = (ListView)findViewById(R.id.listview);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.order_details);

        LinearLayout header = (LinearLayout)getLayoutInflater().inflate(R.layout.layout_header_order_details, null, false);
        // The header is attached before setAdapter, which older Android versions require; passing
        // false for isSelectable stops taps on it from counting as item clicks.
        listView.addHeaderView(header, null, false);

        // The adapter keeps a reference to the activity's items list, not a copy, so items added
        // below appear once notifyDataSetChanged runs.
        adapter = new MyOrderDetailsActivity.OrderItemAdapter(items, context);
        listView.setAdapter(adapter);

        // header
        try {
            // A JSONException from the data string or its items array jumps to the catch before
            // any header text is set, so the header stays blank as well as the list.
            JSONObject response = new JSONObject(getIntent().getStringExtra("data"));
            JSONArray data = response.getJSONArray("items");
            ((TextView)header.findViewById(R.id.text_1)).setText(getIntent().getStringExtra("item_id"));
            ((TextView)header.findViewById(R.id.text_2)).setText(getIntent().getStringExtra("date"));
            ((TextView)header.findViewById(R.id.text_3)).setText(getIntent().getStringExtra("order_sum"));
            ((TextView)header.findViewById(R.id.text_4)).setText(getIntent().getStringExtra("num"));
            ((TextView)header.findViewById(R.id.text_5)).setText(getIntent().getStringExtra("status"));

            for(int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);

                // The discount is read under the key "discont"; qty, price and discount must be
                // numbers or numeric strings for getInt, or parsing stops at that item.
                items.add(new OrderItem(item.getString("title"), item.getInt("qty"), item.getInt("price"), item.getInt("discont")));
            }

            adapter.notifyDataSetChanged();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        trackScreen(R.string.order_details);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen, returning to whatever activity opened it.
        if(item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    private class OrderItem {
        String title;
        int qty, price, discount, discountedPrice;

        public OrderItem(String title, int qty, int price, int discount) {
            this.title = title;
            this.qty = qty;
            this.price = price;
            this.discount = discount;

            // A zero discount stores 0 as the discounted price; the adapter hides the discount row
            // in that case, so this 0 is never shown.
            if(discount == 0) {
                discountedPrice = 0;
            } else {
                // Integer arithmetic truncates. Price 1500 at 15% gives 1500 - 22500/100 = 1275,
                // and price 999 at 10% gives 999 - 9990/100 = 999 - 99 = 900.
                discountedPrice = price - price * discount / 100;
            }
        }
    }

    public class OrderItemAdapter extends BaseAdapter {
        /**
         * Reassigned on every getView call to the current row's holder; it is a scratch variable,
         * not per-row state.
         */
        private ViewHolder holder;
        private LayoutInflater inflater;
        private ArrayList<OrderItem> items;

        // Constructor: keep data
        public OrderItemAdapter(ArrayList<OrderItem> items, Context ct) {
            this.items = items;
            this.inflater = LayoutInflater.from(ct);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view carries its holder as its tag, so findViewById runs only when a row
            // is first inflated.
            View v = convertView;
            // inflate only if no view to reuse
            if (v == null) {
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.row_order_detail_item, parent, false);
                holder.titleView = (TextView)v.findViewById(R.id.text_1);
                holder.qtyView = (TextView)v.findViewById(R.id.text_2);
                holder.sumView = (TextView)v.findViewById(R.id.text_3);
                holder.discountView = (TextView)v.findViewById(R.id.text_4);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // row content
            OrderItem item = items.get(position);
            holder.titleView.setText(item.title);
            holder.qtyView.setText("Количество: " + item.qty);
            holder.sumView.setText("Сумма: " + AppUtils.formatPrice(item.price) + " сом");
            // Visibility is set in both branches because a recycled row may come from an item with
            // the opposite discount state.
            if(item.discount == 0) holder.discountView.setVisibility(View.GONE);
            else {
                holder.discountView.setVisibility(View.VISIBLE);
                holder.discountView.setText("Сумма со скидкой (-" + item.discount + "%): " + AppUtils.formatPrice(item.discountedPrice) + " сом");
            }

            return v;
        }

        public class ViewHolder {
            public TextView titleView;
            public TextView qtyView;
            public TextView sumView;
            public TextView discountView;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since items have no identifier of their own.
            return position;
        }
    }

    private void trackScreen(int title) {
        // Uses the application-wide tracker; the screen name set on it is carried by the hit sent
        // right after.
        Tracker mTracker = ((MyApp)getApplication()).getTracker();
        mTracker.setScreenName(getString(title));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
