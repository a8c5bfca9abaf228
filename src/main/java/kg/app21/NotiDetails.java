/*
 * Shows one stored notification. The date and title come from the launching intent, while the
 * message text is fetched from the server at "notify/<id>/get" using the saved token. loadDetails
 * is the single entry point, called on create, on swipe-to-refresh and from the retry snackbar,
 * and its callbacks drive the refresh spinner. Only a response with error_code 200 displays the
 * message and marks the notification read in NotificationDao, so failed loads leave it unread.
 */
package kg.app21;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import app.db.NotificationDao;

import common.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClientWithParams;

public class NotiDetails extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private Context context = this;
    private NotificationDao store;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout container;
    private TextView titleView, messageView, dateView;
    private Bundle extras;
    private int notiId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noti_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.notifications);

        extras = getIntent().getExtras();

        bindViews();

        swipeRefresh.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.primary_text);
        swipeRefresh.setOnRefreshListener(this);

        // Read with getInt, so the caller must put the id as an int; a missing extra or one of
        // another type yields 0.
        notiId = extras.getInt("id");
        dateView.setText(extras.getString("date"));
        titleView.setText(extras.getString("title"));

        store = new NotificationDao(context);

        loadDetails();
    }

    private void loadDetails() {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // Example: id 7 with a saved token t builds "notify/7/get?token=t".
        String api_url = "notify/" + notiId + "/get?";
        api_url += "token=" + prefs.getString("token", "");

        ApiClientWithParams.get(api_url, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // onStart and onFinish bracket every request, so the spinner shows for the whole
                // call whether it succeeds or fails.
                swipeRefresh.setRefreshing(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("onSuccess", "r: " + response.toString());
                try {
                    if(response.getInt("error_code") == 200) {
                        showMessage(response.getJSONObject("data"));
                    } else {
                        // A code other than 200 shows the server's error_msg, and the notification
                        // stays unread.
                        AppUtils.showError(context, response.getString("error_msg"));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();

                    // A success body missing the expected fields is reported as a network error,
                    // without offering the retry snackbar.
                    AppUtils.showNetworkError(context);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // All three failure variants show the same retry snackbar, whatever body came
                // back.
                showRetrySnackbar(context.getString(R.string.error_network));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                showRetrySnackbar(context.getString(R.string.error_network));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showRetrySnackbar(context.getString(R.string.error_network));
            }

            @Override
            public void onFinish() {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void showMessage(JSONObject response) throws JSONException {
        messageView.setText(response.getString("message"));
        // Marked read only after the message text is set; if "message" is missing, getString
        // throws first and the notification stays unread.
        store.markAsRead(notiId);
    }

    // handle failed connection
    private void showRetrySnackbar(String text) {
        // Without a bound container there is no view to anchor the snackbar, so nothing is shown.
        if(container == null || context == null) return;
        Snackbar.make(container, text, Snackbar.LENGTH_LONG)
                .setAction(context.getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry reruns the whole request, spinner included.
                        loadDetails();
                    }
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    private void bindViews() {
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        container = (LinearLayout)findViewById(R.id.layout_1);

        dateView = (TextView)findViewById(R.id.text_1);
        titleView = (TextView)findViewById(R.id.text_2);
        messageView = (TextView)findViewById(R.id.text_3);
    }

    @Override
    public void onRefresh() {
        // The swipe gesture reloads the message the same way as the initial load.
        loadDetails();
    }
}
