/*
 * Lists the notifications stored in NotificationDao, showing unread ones with a highlighted
 * background and a bold title. The list is rebuilt from the database in every onResume, so read
 * flags that NotiDetails changed appear when the user comes back. Tapping a row opens NotiDetails
 * with that row's id, type, title and formatted date, and the menu opens the notification settings
 * screen.
 */
package kg.app21;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.db.NotificationDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NotiActivity extends AppCompatActivity {
    private Context context = this;
    private ListView listView;
    private NotiAdapter adapter;
    private NotificationDao store;
    private ArrayList<NotiItem> items = new ArrayList<NotiItem>();
    /**
     * Created in onCreate and used by every NotiItem constructor, so it must exist before
     * loadNotifications runs; onResume follows onCreate in the activity lifecycle, which keeps
     * that order.
     */
    SimpleDateFormat dateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_divider);

        bindViews();

        setTitle(R.string.notifications);

        adapter = new NotiAdapter(items);
        listView.setAdapter(adapter);

        store = new NotificationDao(context);

        // date & time format
        dateFormat = new SimpleDateFormat("dd MMMM, HH:mm");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header view, so the click position indexes items directly.
                NotiItem item = (NotiItem)items.get(position);

                Intent i = new Intent(context, NotiDetails.class);
                // The id is put as an int, matching the getInt that NotiDetails uses to read it
                // back.
                i.putExtra("id", item.id);
                i.putExtra("type", item.type);
                i.putExtra("title", item.title);
                i.putExtra("date", item.date);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadNotifications();
    }

    private void loadNotifications() {
        // Cleared first so that each resume replaces the rows rather than appending to them; the
        // adapter shares this list.
        items.clear();
        Cursor c = store.getNotifications();
        // On an empty result moveToFirst returns false, so the loop is skipped and the list stays
        // empty.
        if(c.moveToFirst()) {
            do {
                // Columns are read by position, in the order id, type, title, time, read, so they
                // must match the column order of the DAO's query.
                items.add(new NotiItem(c.getInt(0), c.getString(1), c.getString(2),
                        c.getLong(3), c.getInt(4)));
            } while (c.moveToNext());
        }
        // Closed once every row has been copied into plain NotiItem values.
        c.close();

        adapter.notifyDataSetChanged();
    }

    private void bindViews() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        listView = (ListView)findViewById(R.id.listview);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.noti_settings, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) finish();

        if (id == R.id.action_settings) {
            Intent i = new Intent(context, NotiSettingsAcitivty.class);
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    private class NotiItem {
        int id;
        int read;
        String title, type, date;

        public NotiItem(int id, String type, String title, long time, int read) {
            this.id = id;
            this.title = title;
            // Stored times are whole seconds, so they are scaled to milliseconds for Date: a
            // stored 90 becomes 90000.
            date = dateFormat.format(new Date(time * 1000));
            this.type = type;
            this.read = read;
        }
    }

    private class NotiAdapter extends BaseAdapter {
        private ViewHolder holder;
        private LayoutInflater inflater;
        private ArrayList<NotiItem> items;

        public NotiAdapter(ArrayList<NotiItem> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // inflate only if no view to reuse
            if (v == null) {
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.row_noti, parent, false);
                holder.layout = (LinearLayout)v.findViewById(R.id.layout_1);
                holder.titleView = (TextView)v.findViewById(R.id.text_1);
                holder.dateView = (TextView)v.findViewById(R.id.text_2);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // row content
            NotiItem item = items.get(position);
            holder.titleView.setText(item.title);
            holder.dateView.setText(item.date);

            // A read value of 0 means unread; any other value is styled as read.
            if(item.read == 0) {
                holder.layout.setBackgroundColor(getResources().getColor(R.color.unread_noti_bg));
                holder.titleView.setTypeface(holder.titleView.getTypeface(), Typeface.BOLD);
            }
            else {
                holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
                // Typeface.create with NORMAL derives a plain face from the current one, undoing
                // the bold that a recycled unread row may still carry.
                holder.titleView.setTypeface(Typeface.create(holder.titleView.getTypeface(), Typeface.NORMAL));
            }

            return v;
        }

        public class ViewHolder {
            public LinearLayout layout;
            public TextView titleView;
            public TextView dateView;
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
            return position;
        }
    }
}
