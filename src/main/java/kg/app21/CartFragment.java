/*
 * Shows the shopping cart. It reads item ids and quantities from the local cart table, asks the
 * server for those items' details, and lists each row with its quantity, unit price and line
 * total. reloadCart runs on every onStart, on pull-to-refresh and after a deletion: it fills
 * itemIds and itemQtys, builds the request, and fetchItems passes the server's array to
 * updateItems, which rebuilds the list and the order totals. The adapter reads itemQtys by row
 * position, so quantities are matched to server items by index. Tapping the checkout bar sends the
 * arrays and totals to OrderActivity when a token is stored, and otherwise offers sign-in.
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
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import common.AppUtils;

import app.db.CartDao;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClientWithParams;

public class CartFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    LinearLayout cartLayout;
    LinearLayout emptyLayout;
    TextView checkoutButton;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private CartAdapter adapter;
    private CartDao dbHelper;
    private ArrayList<CartItem> items = new ArrayList<>();

    private Context context;
    /**
     * The order total, as an int: the sum over rows of quantity times unit price, where the unit
     * price is the discounted price when that is non-zero. It is recomputed in updateItems.
     */
    private int orderSum = 0;
    private int orderItemsNum = 0;
    /**
     * These are parallel arrays filled from the cart cursor in row order, so itemIds[k] and
     * itemQtys[k] describe the same cart row. Both are remade on each reload and are null before
     * the first one.
     */
    private int[] itemIds;
    private int[] itemQtys;

    /**
     * Holds "token"; an empty or missing token is treated as not signed in.
     */
    SharedPreferences prefs;

    public CartFragment() {
        // Required empty public constructor
    }

    public static CartFragment newInstance() {
        CartFragment fragment = new CartFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_cart, container, false);

        context = getActivity();
        listView = (ListView) v.findViewById(R.id.listview);
        cartLayout = (LinearLayout) v.findViewById(R.id.layout_1);
        emptyLayout = (LinearLayout) v.findViewById(R.id.layout_empty);
        checkoutButton = (TextView) v.findViewById(R.id.text_btn);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.primary_text);
        refreshLayout.setOnRefreshListener(this);
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The adapter keeps this same list object, so rows change only by clearing or filling
        // items and then calling notifyDataSetChanged. Assigning a new list to items would detach
        // the adapter from it.
        adapter = new CartAdapter(items, context);
        listView.setAdapter(adapter);

        dbHelper = new CartDao(context);

        // The whole checkout bar is the click target; updateItems and the empty branch of
        // reloadCart hide it while the cart is empty.
        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prefs.getString("token", "").equals(""))    // check if not authorized
                    showAuthDialog();
                else {
                    // The extras carry the arrays and totals as they stand after the last reload
                    // and server response.
                    Intent intent = new Intent(context, OrderActivity.class);
                    intent.putExtra("cart_items_ids", itemIds);
                    intent.putExtra("cart_items_qtys", itemQtys);
                    intent.putExtra("order_sum", orderSum);
                    intent.putExtra("order_items_num", orderItemsNum);
                    startActivity(intent);
                }
            }
        });

        // A screen view is sent each time the view is created.
        trackScreen(R.string.shopping_cart);
        return v;
    }

    /**
     * Pull-to-refresh re-reads the cart table as well as calling the server.
     */
    @Override
    public void onRefresh() {
        reloadCart();
    }

    private void showAuthDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.attention);
        builder.setMessage(R.string.auth_to_order);
        builder.setPositiveButton(R.string.auth, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((MainActivity) getActivity()).selectFifthMenuItem();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cart is re-read each time the fragment starts, so changes written to the cart table
        // elsewhere show on return.
        reloadCart();
    }

    private void reloadCart() {
        items.clear();
        // The list is told at once: the arrays below are remade, and no old row may be drawn.
        adapter.notifyDataSetChanged();

        // Column 0 is read as the item id and column 1 as its quantity. The arrays are sized to
        // the row count, so index i lines up with cursor row i.
        Cursor cursor = dbHelper.getCartItems();
        itemIds = new int[cursor.getCount()];
        itemQtys = new int[cursor.getCount()];

        if (cursor.moveToFirst()) {
            int i = 0;
            // For cart rows with ids 5 and 9 the loop builds items/scope?&item[]=5&item[]=9, and
            // &token=... is appended when a token is stored.
            String url = "items/scope?";
            do {
                url += "&item[]=" + cursor.getString(0);
                itemIds[i] = cursor.getInt(0);
                itemQtys[i] = cursor.getInt(1);
                i++;
            } while (cursor.moveToNext());

            if (!prefs.getString("token", "").equals(""))
                url += "&token=" + prefs.getString("token", "");

            fetchItems(url);
        } else {
            // An empty cart sends no request, so the spinner is stopped here and the empty view is
            // shown directly.
            refreshLayout.setRefreshing(false);
            emptyLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            cartLayout.setVisibility(View.GONE);
        }

        // The cursor is closed only after every value has been copied into the arrays and the url.
        cursor.close();
    }

    private void updateItems(JSONArray itemsData) {
        // Entry i is priced with itemQtys[i], which relies on the response listing the items in
        // the cart's row order.
        refreshLayout.setRefreshing(false);

        try {
            items.clear();
            // Totals are reset with the list, so that repeated or overlapping reloads do not add up.
            orderSum = 0;
            orderItemsNum = 0;
            for (int i = 0; i < itemsData.length(); i++) {
                JSONObject item = itemsData.getJSONObject(i);

                // The first image becomes the thumbnail, and with an empty images array img stays
                // empty. The full images and videos arrays are kept as JSON text for the details
                // screen.
                String img = "";
                if (item.getJSONArray("images").length() > 0)
                    img = item.getJSONArray("images").getString(0);
                CartItem newItem = new CartItem(item.getInt("id"),
                        item.getString("title"),
                        item.getString("desc"),
                        item.getString("category_name"),
                        item.getInt("subcategory_id"),
                        item.getString("subcategory_name"),
                        item.getInt("price"),
                        item.getInt("corp_discount_percent"),
                        item.getInt("discount_price"),
                        img,
                        item.getJSONArray("images").toString(),
                        item.getJSONArray("videos").toString());

                // A discountPrice of 0 means no discount. For example, 2 units at price 500 add
                // 1000, while with discountPrice 400 they add 800. orderItemsNum counts units, not
                // rows.
                if (newItem.discountPrice == 0)
                    orderSum += itemQtys[i] * newItem.price;
                else
                    orderSum += itemQtys[i] * newItem.discountPrice;
                orderItemsNum += itemQtys[i];

                items.add(newItem);
            }
        } catch (JSONException e) {
            // A malformed entry stops the loop; the rows parsed before it stay listed and the
            // totals cover only them.
            e.printStackTrace();
        }

        adapter.notifyDataSetChanged();

        checkoutButton.setText("Оформить заказ (" + AppUtils.formatPrice(orderSum) + " сом)");

        // The empty view and the list swap visibility on the row count after parsing, not on the
        // cart table.
        if (items.size() == 0) {
            cartLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            cartLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private void fetchItems(String url) {
        // The spinner is switched on here because reloadCart calls this directly; onFinish turns
        // it off after success or any failure.
        refreshLayout.setRefreshing(true);
        ApiClientWithParams.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The body carries its own status. Only error_code 200 counts as success; any
                    // other value shows error_msg and leaves the list as reloadCart cleared it.
                    if (response.getInt("error_code") == 200) {
                        updateItems(response.getJSONArray("data"));
                    } else
                        AppUtils.showError(context, response.getString("error_msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showDataError(context);
                }
            }
            // The three failure overloads cover text, JSON-object and JSON-array error bodies, and
            // each shows the same network error.
            @Override
            public void onFailure(int statusCode, Header[] headers, String response,
                                  Throwable throwable) {
                AppUtils.showNetworkError(context);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject response) {
                AppUtils.showNetworkError(context);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONArray response) {
                AppUtils.showNetworkError(context);
            }
            @Override
            public void onFinish() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void confirmDelete(String id) {
        // id is the row-position string that getView set as a tag. The item is captured before the
        // dialog opens, and the dialog cannot be dismissed without choosing a button.
        final CartItem item = items.get(Integer.parseInt(id));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Удалить из корзины?");
        builder.setMessage(item.title);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The delete is written to the cart table first. reloadCart then re-reads the
                // table and fetches again, so the arrays and totals are rebuilt rather than
                // patched.
                dbHelper.removeFromCart(item.id);
                reloadCart();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void openItemDetails(String id) {
        // Every field of the row is passed on, together with that row's quantity taken from
        // itemQtys at the same position.
        CartItem item = items.get(Integer.parseInt(id));

        Intent intent = new Intent(context, ItemDetailsActivity.class);
        intent.putExtra("subcategory_id", item.subcategoryId);
        intent.putExtra("subcategory_name", item.subcategoryName);
        intent.putExtra("category_name", item.categoryName);
        intent.putExtra("item_id", item.id);
        intent.putExtra("title", item.title);
        intent.putExtra("desc", item.desc);
        intent.putExtra("price", item.price);
        intent.putExtra("discount_percent", item.discountPercent);
        intent.putExtra("discount_price", item.discountPrice);
        intent.putExtra("img", item.img);
        intent.putExtra("images", item.images);
        intent.putExtra("videos", item.videos);
        intent.putExtra("qty", itemQtys[Integer.parseInt(id)]);
        startActivity(intent);
    }

    private void trackScreen(int titleRes) {
        // Resolves the title from a string resource and sends one screen-view hit through the
        // application's tracker.
        Tracker tracker = ((MyApp) getActivity().getApplication()).getTracker();
        tracker.setScreenName(getString(titleRes));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * One item from the server response. discountPrice 0 means no discount, and images and videos
     * hold JSON array text.
     */
    public class CartItem {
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

        public CartItem(int id, String title, String desc, String categoryName, int subcategoryId,
                        String subcategoryName, int price, int discountPercent, int discountPrice,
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

    public class CartAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<CartItem> items;
        private LayoutInflater inflater;
        /**
         * A working variable that is reassigned on every getView call; each row keeps its own
         * holder in its view tag.
         */
        private CartAdapter.ViewHolder holder;

        public class ViewHolder {
            public LinearLayout detailsLayout;
            public LinearLayout deleteLayout;
            public TextView titleText;
            public TextView priceText;
            public TextView totalText;
        }

        public CartAdapter(ArrayList<CartItem> items, Context context) {
            this.items = items;
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            // A row and its click listeners are created only when there is no view to recycle, so
            // the listeners are attached once per inflated row.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.row_cart_item, viewGroup, false);

                holder.detailsLayout = (LinearLayout) view.findViewById(R.id.layout_1);
                holder.deleteLayout = (LinearLayout) view.findViewById(R.id.layout_2);
                holder.titleText = (TextView) view.findViewById(R.id.text_1);
                holder.priceText = (TextView) view.findViewById(R.id.text_2);
                holder.totalText = (TextView) view.findViewById(R.id.text_3);

                holder.detailsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read from the tag that is reset on every bind, so a
                        // recycled row opens the item it now shows.
                        openItemDetails(view.getTag().toString());
                    }
                });
                holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmDelete(view.getTag().toString());
                    }
                });

                view.setTag(holder);
            } else
                holder = (ViewHolder) view.getTag();

            CartItem item = items.get(position);
            int totalPrice;
            holder.titleText.setText(item.title);
            // The line total follows the same price rule as updateItems, so the rows add up to the
            // checkout total.
            if(item.discountPrice == 0) {
                holder.priceText.setText(String.valueOf(itemQtys[position]) + " шт.  *  " + AppUtils.formatPrice(item.price) + " c.  =  ");
                totalPrice = itemQtys[position] * item.price;
                holder.totalText.setText(AppUtils.formatPrice(totalPrice) + " c.");
            } else {
                holder.priceText.setText(String.valueOf(itemQtys[position]) + " шт.  *  " + AppUtils.formatPrice(item.discountPrice) + " c.  =  ");
                totalPrice = itemQtys[position] * item.discountPrice;
                holder.totalText.setText(AppUtils.formatPrice(totalPrice) + " c.");
            }
            holder.detailsLayout.setTag(String.valueOf(position));
            holder.deleteLayout.setTag(String.valueOf(position));

            return view;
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
            // The position doubles as the id, because the rows have no stable id of their own.
            return position;
        }
    }
}
