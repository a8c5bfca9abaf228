/*
 * Registration form: it collects name, phone, address, email and a password with confirmation,
 * checks them locally, then posts them to auth/register. On a response with error_code 200 it
 * saves the returned name, email and token in the shared "prefs" file and closes the screen.
 * OrderActivity later reads those values for its prefilled name and for the order token.
 * Validation and the request share state through the String fields: attemptSignUp fills them and
 * register reads them, so register must only run after attemptSignUp has passed.
 */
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
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import common.AppUtils;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClientWithParams;

public class SignUpActivity extends BaseDrawerActivity {

  private Context context = this;
  private SharedPreferences prefs;

  private TextInputEditText nameEdit;
  private TextInputEditText phoneEdit;
  private TextInputEditText addressEdit;
  private TextInputEditText emailEdit;
  private TextInputEditText passwordEdit;
  private TextInputEditText confirmPasswordEdit;

  private TextInputLayout nameLayout;
  private TextInputLayout phoneLayout;
  private TextInputLayout addressLayout;
  private TextInputLayout emailLayout;
  private TextInputLayout passwordLayout;
  private TextInputLayout confirmPasswordLayout;

  /**
   * Trimmed field values from the latest attempt, read by register when it builds the request.
   */
  String name;
  String phone;
  String address;
  String email;
  String password;
  String confirmPassword;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sign_up);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    setTitle("Регистрация");

    prefs = context.getSharedPreferences("prefs", MODE_PRIVATE);

    nameLayout = (TextInputLayout) findViewById(R.id.til_1);
    phoneLayout = (TextInputLayout) findViewById(R.id.til_2);
    addressLayout = (TextInputLayout) findViewById(R.id.til_3);
    emailLayout = (TextInputLayout) findViewById(R.id.til_4);
    passwordLayout = (TextInputLayout) findViewById(R.id.til_5);
    confirmPasswordLayout = (TextInputLayout) findViewById(R.id.til_6);

    nameEdit = (TextInputEditText) findViewById(R.id.edit_1);
    phoneEdit = (TextInputEditText) findViewById(R.id.edit_2);
    addressEdit = (TextInputEditText) findViewById(R.id.edit_3);
    emailEdit = (TextInputEditText) findViewById(R.id.edit_4);
    passwordEdit = (TextInputEditText) findViewById(R.id.edit_5);
    confirmPasswordEdit = (TextInputEditText) findViewById(R.id.edit_6);

    trackScreen(R.string.sign_up);
  }

  /**
   * Checks run in a fixed order: name, email presence, email format, password, confirmation,
   * match. They stop at the first failure, marking and focusing only that field. Phone and address
   * are sent but not checked here.
   */
  public void attemptSignUp() {
    // Resets errors from the previous attempt before validating again.
    nameLayout.setErrorEnabled(false);
    phoneLayout.setErrorEnabled(false);
    addressLayout.setErrorEnabled(false);
    emailLayout.setErrorEnabled(false);
    passwordLayout.setErrorEnabled(false);
    confirmPasswordLayout.setErrorEnabled(false);

    name = nameEdit.getText().toString().trim();
    phone = phoneEdit.getText().toString().trim();
    address = addressEdit.getText().toString().trim();
    email = emailEdit.getText().toString().trim();
    // Both passwords are trimmed before comparison, so spaces around either one do not make them
    // differ.
    password = passwordEdit.getText().toString().trim();
    confirmPassword = confirmPasswordEdit.getText().toString().trim();

    if (name.isEmpty()) {
      nameLayout.setErrorEnabled(true);
      nameLayout.setError(getString(R.string.validation_empty_field));
      nameEdit.requestFocus();
      return;
    } else if (email.isEmpty()) {
      emailLayout.setErrorEnabled(true);
      emailLayout.setError(getString(R.string.validation_empty_field));
      emailEdit.requestFocus();
      return;
    } else if (!AppUtils.isValidEmail(email)) {
      emailLayout.setErrorEnabled(true);
      emailLayout.setError(getString(R.string.validation_wrong_email));
      emailEdit.requestFocus();
      return;
    } else if (password.isEmpty()) {
      passwordLayout.setErrorEnabled(true);
      passwordLayout.setError(getString(R.string.validation_empty_field));
      passwordEdit.requestFocus();
      return;
    } else if (confirmPassword.isEmpty()) {
      confirmPasswordLayout.setErrorEnabled(true);
      confirmPasswordLayout.setError(getString(R.string.validation_empty_field));
      confirmPasswordEdit.requestFocus();
      return;
    } else if (!confirmPassword.equals(password)) {
      confirmPasswordLayout.setErrorEnabled(true);
      confirmPasswordLayout.setError(getString(R.string.validation_password_is_not_matching));
      confirmPasswordEdit.requestFocus();
      return;
    } else {
      InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(nameLayout.getWindowToken(), 0);
      register();
    }
  }

  private void register() {
    RequestParams params = new RequestParams();
    params.put("name", name);
    params.put("phone", phone);
    params.put("address", address);
    params.put("email", email);
    params.put("password", password);

    // As in OrderActivity, onStart and onFinish pair up to show a non-cancelable progress dialog
    // for the whole request.
    ApiClientWithParams.post("auth/register", params, new JsonHttpResponseHandler() {

      ProgressDialog progressDialog;

      @Override
      public void onStart() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.registrating));
        progressDialog.show();
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject r) {
        try {
          // The server's error_code field decides the outcome; any value other than 200 shows the
          // server's error_msg instead.
          if (r.getInt("error_code") == 200) {
            // The user object is read from "data". If name, email or token is missing, a
            // JSONException is thrown before apply, so no partial profile is stored.
            JSONObject userObj = r.getJSONObject("data");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("user_name", userObj.getString("name"));
            editor.putString("user_email", userObj.getString("email"));
            editor.putString("token", userObj.getString("token"));
            editor.apply();
            Toast.makeText(context, R.string.registration_done, Toast.LENGTH_SHORT).show();
            // Closes the form after the profile and token are saved.
            finish();
          } else {
            AppUtils.showError(context, r.getString("error_msg"));
          }
        } catch (JSONException e) {
          e.printStackTrace();
          AppUtils.showDataError(context);
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {

        AppUtils.showNetworkError(context);

      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
        AppUtils.showNetworkError(context);
      }

      @Override
      public void onFinish() {

        // Runs after success or failure alike, so the progress dialog from onStart never stays on
        // screen.
        progressDialog.dismiss();

      }
    });
  }

  /**
   * Click entry point; all checking and sending happens in attemptSignUp.
   */
  public void clickSignUp(View v) {
    attemptSignUp();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The Up arrow closes the form without submitting; the event still reaches the superclass.
    if (id == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Reports a screen view to the analytics tracker held by MyApp, named with the resolved string
   * resource.
   */
  private void trackScreen(int title) {
    MyApp application = (MyApp) getApplication();
    Tracker mTracker = application.getTracker();
    mTracker.setScreenName(getString(title));
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
  }
}
