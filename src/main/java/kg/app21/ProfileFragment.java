/*
 * Shows the signed-in customer's profile from the shared preferences file "prefs". A swipe refresh
 * pulls the profile from the server, writes it back into those preferences and redraws the labels.
 * onCreateView wires the views and, each time the view is created, uploads the Firebase push token
 * and sends an analytics screen hit; onStart then fills the labels from prefs. prefs is the only
 * state shared between the server reply, this screen and the edit screen it opens, and logout
 * clears those keys and the local tables before swapping in the login fragment.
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
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.db.CartDao;
import app.db.FavoriteDao;
import app.db.ItemDao;

import common.AppUtils;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set from getActivity() in onCreateView and used later by the async callbacks and the dialog,
     * so it is null until the view has been created.
     */
    private Context context;
    private SharedPreferences prefs;

    private SwipeRefreshLayout refreshLayout;

    private TextView nameText, emailText, phoneText, addressText;

    private View rootView;

    /**
     * Takes no arguments; everything shown is read from prefs at display time.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment frag = new ProfileFragment();
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never invoked for the fragment, so the logout
        // action would not appear.
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        context = getActivity();

        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.primary_text);
        refreshLayout.setOnRefreshListener(this);

        nameText = (TextView)rootView.findViewById(R.id.text_1);
        emailText = (TextView)rootView.findViewById(R.id.text_2);
        phoneText = (TextView)rootView.findViewById(R.id.text_3);
        addressText = (TextView)rootView.findViewById(R.id.text_4);

        rootView.findViewById(R.id.btn_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, EditProfileActivity.class);
                startActivity(intent);
            }
        });

        // Runs on every view creation, so the token is sent again whenever the screen is rebuilt.
        loadPushToken();

        trackScreen(R.string.profile);

        return rootView;
    }

    private void loadPushToken() {
        String push_token = FirebaseInstanceId.getInstance().getToken();
        // putString with a null value acts as remove, so the contains() check below is false
        // exactly when Firebase has no token yet; apply() updates the in-memory map at once, so
        // the check already sees the new state.
        prefs.edit().putString("push_token", push_token).apply();
        if (!prefs.contains("push_token")) {
            Log.e("sendToken", "no push token to send");
            return;
        }

        // Both the auth token and the push token travel in the query string of a POST; the auth
        // token is empty when none is stored.
        String url = "customer/push-token?token=" + prefs.getString("token", "");
        url += "&platform=android";
        url += "&push_token=" + prefs.getString("push_token", "");
        utils.ApiClientWithParams.post(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject r) {
                Log.e("onSuccess", "r: " + r.toString());
                try {
                    r.getInt("error_code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Labels are re-read from prefs each time onStart() runs, not only when the view is created.
        showProfileInfo();
    }

    /**
     * A missing phone or address falls back to the default literal, and an empty stored one is
     * swapped for the same literal, so both cases look alike. Name and email get the literal only
     * when the key is absent, so an empty stored value shows as blank. For example, phone "" or no
     * phone key both show the literal, while "0555" shows as is.
     */
    private void showProfileInfo() {
        nameText.setText(prefs.getString("user_name", "\u041d\u0435 \u0437\u0430\u0434\u0430\u043d\u043e"));
        emailText.setText(prefs.getString("user_email", "\u041d\u0435 \u0437\u0430\u0434\u0430\u043d\u043e"));

        if (prefs.getString("phone", "\u041d\u0435 \u0437\u0430\u0434\u0430\u043d\u043e").equals(""))
            phoneText.setText("\u041d\u0435 \u0437\u0430\u0434\u0430\u043d\u043e");
        else
            phoneText.setText(prefs.getString("phone", "\u041d\u0435 \u0437\u0430\u0434\u0430\u043d\u043e"));

        if (prefs.getString("address", "\u041d\u0435 \u0437\u0430\u0434\u0430\u043d\u043e").equals(""))
            addressText.setText("\u041d\u0435 \u0437\u0430\u0434\u0430\u043d\u043e");
        else
            addressText.setText(prefs.getString("address", "\u041d\u0435 \u0437\u0430\u0434\u0430\u043d\u043e"));
    }

    @Override
    public void onRefresh() {
        // The spinner is switched off only in the handler's onFinish() override below.
        refreshLayout.setRefreshing(true);
        // fetchProfile only starts the request and returns before any data arrives.
        fetchProfile();
    }

    private void fetchProfile() {
        String url = "customer/profile?token=" + prefs.getString("token", "");
        // onFinish runs after success and after either failure, which is why the spinner is
        // cleared there and nowhere else.
        utils.ApiClientWithParams.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject r) {
                Log.e("onSuccess", "r: " + r.toString());
                try {
                    int error_code = r.getInt("error_code");
                    // Success is signalled by error_code 200 in the body, apart from the HTTP
                    // status; any other code shows the body's error_msg.
                    if (error_code == 200) {
                        JSONObject data = r.getJSONObject("data");

                        SharedPreferences.Editor editor = prefs.edit();
                        // Email is not written, so it keeps its stored value. If name, phone or
                        // address is missing, getString throws before apply() runs, so none of the
                        // three edits is saved and the data error is shown instead.
                        editor.putString("user_name", data.getString("name"));
                        editor.putString("phone", data.getString("phone"));
                        editor.putString("address", data.getString("address"));
                        editor.apply();

                        showProfileInfo();
                    } else
                        AppUtils.showError(context, r.getString("error_msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showDataError(context);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                AppUtils.showNetworkError(context);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                AppUtils.showNetworkError(context);
            }

            @Override
            public void onFinish() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true, not only logout.
        if (item.getItemId() == R.id.action_logout)
            showLogoutDialog();
        return true;
    }

    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.sure_to_logout);
        // Back presses and outside taps leave the dialog open; only its two buttons close it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.log_out, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void logout() {
        SharedPreferences.Editor editor = prefs.edit();
        // Removes the auth token and every key showProfileInfo reads, so a profile screen shown
        // later falls back to the default literal.
        editor.remove("token");
        editor.remove("user_name");
        editor.remove("user_email");
        editor.remove("phone");
        editor.remove("address");
        editor.apply();

        /*
         * Delete all previous local data
         */
        new FavoriteDao(context).deleteAll();
        new CartDao(context).deleteAll();
        new ItemDao(context).deleteAll();

        // Replaces whatever fragment sits in R.id.container, this one included, with the login
        // screen.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, LoginFragment.newInstance()).commit();
    }

    private void trackScreen(int resId) {
        // Casts the Application to MyApp to reach its analytics Tracker, so the host app must use
        // that class; the screen name is the localized string resource passed in.
        Tracker tracker = ((MyApp)getActivity().getApplication()).getTracker();
        tracker.setScreenName(getString(resId));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
