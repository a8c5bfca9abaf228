package kg.app21;

import cz.msebera.android.httpclient.Header;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.JsonHttpResponseHandler;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import common.AppUtils;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClientWithParams;

public class EditProfileActivity extends BaseDrawerActivity {

    /**
     * Hold the trimmed input from the last validate() call; saveProfile() and the response handler
     * read them later, and the success branch stores them.
     */
    String name;
    String phone;
    String address;
    private TextInputLayout nameLayout;
    private TextInputLayout phoneLayout;
    private TextInputLayout addressLayout;
    private TextInputEditText nameInput;
    private TextInputEditText phoneInput;
    private TextInputEditText addressInput;
    private Context context = this;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setTitle("Редактирование профиля");

        // The token read in saveProfile() and the profile keys written on success use this same
        // preferences file.
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        nameLayout = (TextInputLayout) findViewById(R.id.til_1);
        phoneLayout = (TextInputLayout) findViewById(R.id.til_2);
        addressLayout = (TextInputLayout) findViewById(R.id.til_3);

        nameInput = (TextInputEditText) findViewById(R.id.edit_1);
        phoneInput = (TextInputEditText) findViewById(R.id.edit_2);
        addressInput = (TextInputEditText) findViewById(R.id.edit_3);

        // A key never stored leaves its field empty, so `validate()` asks the user to fill it.
        nameInput.setText(prefs.getString("user_name", ""));
        phoneInput.setText(prefs.getString("phone", ""));
        addressInput.setText(prefs.getString("address", ""));

        trackScreen("Редактирование профиля");
    }

    public void validate() {
        // Errors left from an earlier attempt are cleared first, so only the field failing now
        // shows one.
        nameLayout.setErrorEnabled(false);
        phoneLayout.setErrorEnabled(false);
        addressLayout.setErrorEnabled(false);

        // Trimming means input of only spaces counts as empty, and "  Ann " is sent and stored as
        // "Ann".
        name = nameInput.getText().toString().trim();
        phone = phoneInput.getText().toString().trim();
        address = addressInput.getText().toString().trim();

        // Checks run in field order and stop at the first empty field, so with name and phone both
        // empty only name is flagged and focused.
        if (name.isEmpty()) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getString(R.string.validation_empty_field));
            nameInput.requestFocus();
            return;
        }

        if (phone.isEmpty()) {
            phoneLayout.setErrorEnabled(true);
            phoneLayout.setError(getString(R.string.validation_empty_field));
            phoneInput.requestFocus();
            return;
        }

        if (address.isEmpty()) {
            addressLayout.setErrorEnabled(true);
            addressLayout.setError(getString(R.string.validation_empty_field));
            addressInput.requestFocus();
            return;
        }

        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the window token of a view in this window; flags 0 adds no
        // conditions.
        imm.hideSoftInputFromWindow(nameLayout.getWindowToken(), 0);
        saveProfile();
    }

    private void saveProfile() {
        // The token goes both into the query string and into the parameters; an absent token gives
        // an empty string in both places.
        String url = "customer/profile?token=" + prefs.getString("token", "");
        RequestParams params = new RequestParams();
        params.put("token", prefs.getString("token", ""));
        params.put("name", name);
        params.put("phone", phone);
        params.put("address", address);
        ApiClientWithParams.get(url, params, new JsonHttpResponseHandler() {
            // `progressDialog` is set only in `onStart()`, so the dismiss in `onFinish()` needs
            // `onStart()` to have run first or it hits null.
            ProgressDialog progressDialog;
            @Override
            public void onStart() {
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(EditProfileActivity.this.getResources().getString(R.string.saving_data));
                progressDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("onSuccess", "r: " + response.toString());
                try {
                    // A successful HTTP response still carries its own status: only error_code 200
                    // counts as saved and any other value shows error_msg, while a missing key
                    // throws JSONException and shows the data error instead.
                    int errorCode = response.getInt("error_code");
                    if (errorCode == 200) {
                        Toast.makeText(context, R.string.data_is_saved, Toast.LENGTH_SHORT).show();

                        // Preferences change only after the server confirms, so the next visit
                        // prefills the saved values; apply() writes them asynchronously.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("user_name", name);
                        editor.putString("phone", phone);
                        editor.putString("address", address);
                        editor.apply();

                        EditProfileActivity.this.finish();

                    } else {
                        String errorMessage = response.getString("error_msg");
                        AppUtils.showError(context, errorMessage);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showDataError(context);
                }
            }

            // Both failure overloads, for plain-text and JSON error bodies, show the same network
            // error and ignore the status code.
            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                AppUtils.showNetworkError(context);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                AppUtils.showNetworkError(context);
            }

            @Override
            public void onFinish() {
                // onFinish runs after success or failure alike, so the dialog closes either way.
                progressDialog.dismiss();
            }
        });
    }

    public void clickSave(View v) {
        validate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends one screen-view hit under the given name through the tracker that MyApp provides.
     */
    private void trackScreen(String name) {
        Tracker mTracker;
        // Obtain the shared Tracker instance.
        MyApp application = (MyApp) getApplication();
        mTracker = application.getTracker();
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
