/*
 * Final checkout screen: it shows the item count and total passed in the launching intent's
 * extras, collects name, phone, address and an optional comment, and submits the order. The
 * contact fields are prefilled from the shared "prefs" file, where SignUpActivity stores
 * "user_name" and the "token" sent with the order. clickOrder validates the fields and keeps their
 * trimmed values in fields. sendOrder then builds the request from those values plus the cart id
 * and quantity arrays in the extras. A server response with error_code 200 empties the local cart
 * and shows a dialog that returns to MainActivity.
 */
package kg.app21;

import cz.msebera.android.httpclient.Header;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.JsonHttpResponseHandler;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.db.CartDao;

import common.AppUtils;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClientWithParams;

public class OrderActivity extends BaseDrawerActivity {
  private Context context = this;
  private SharedPreferences prefs;

  private TextInputEditText nameEdit;
  private TextInputEditText phoneEdit;
  private TextInputEditText addressEdit;
  private TextInputEditText commentEdit;

  private TextInputLayout nameLayout;
  private TextInputLayout phoneLayout;
  private TextInputLayout addressLayout;

  String name;
  String phone;
  String address;
  String comment;

  /**
   * Launch extras, read by both onCreate and sendOrder, which expect "order_items_num",
   * "order_sum", "cart_items_ids" and "cart_items_qtys".
   */
  Bundle extras;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_order);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    setTitle(R.string.order_confirm);

    prefs = context.getSharedPreferences("prefs", MODE_PRIVATE);

    nameLayout = (TextInputLayout) findViewById(R.id.til_1);
    phoneLayout = (TextInputLayout) findViewById(R.id.til_2);
    addressLayout = (TextInputLayout) findViewById(R.id.til_3);

    nameEdit = (TextInputEditText) findViewById(R.id.edit_1);
    phoneEdit = (TextInputEditText) findViewById(R.id.edit_2);
    addressEdit = (TextInputEditText) findViewById(R.id.edit_3);
    commentEdit = (TextInputEditText) findViewById(R.id.edit_4);

    nameEdit.setText(prefs.getString("user_name", ""));
    phoneEdit.setText(prefs.getString("phone", ""));
    addressEdit.setText(prefs.getString("address", ""));

    extras = getIntent().getExtras();

    TextView orderItems = (TextView) findViewById(R.id.text_1);
    orderItems.setText(String.valueOf(extras.getInt("order_items_num")));

    TextView orderSum = (TextView) findViewById(R.id.text_2);
    // Digits are grouped with "%,d" and the commas turned into spaces, so 1234567 is shown as "1
    // 234 567" followed by the currency suffix.
    String formatedSum = String.format("%,d", Integer.valueOf(extras.getInt("order_sum"))).replace(',', ' ');
    orderSum.setText(formatedSum + " сом");

    trackScreen(R.string.order_confirm);
  }

  public void clickOrder(View v) {
    // Clearing every error state first removes messages left by an earlier attempt. The checks
    // below then flag only the first empty required field and stop; the comment may be empty.
    nameLayout.setErrorEnabled(false);
    phoneLayout.setErrorEnabled(false);
    addressLayout.setErrorEnabled(false);

    name = nameEdit.getText().toString().trim();
    phone = phoneEdit.getText().toString().trim();
    address = addressEdit.getText().toString().trim();
    comment = commentEdit.getText().toString().trim();

    if (name.isEmpty()) {
      nameLayout.setErrorEnabled(true);
      nameLayout.setError(getString(R.string.validation_empty_field));
      nameEdit.requestFocus();
      return;
    } else if (phone.isEmpty()) {
      phoneLayout.setErrorEnabled(true);
      phoneLayout.setError(getString(R.string.validation_empty_field));
      phoneEdit.requestFocus();
      return;
    } else if (address.isEmpty()) {
      addressLayout.setErrorEnabled(true);
      addressLayout.setError(getString(R.string.validation_empty_field));
      addressEdit.requestFocus();
      return;
    } else {
      InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      // The keyboard is hidden before the blocking progress dialog appears.
      inputManager.hideSoftInputFromWindow(nameLayout.getWindowToken(), 0);
      sendOrder();
    }
  }

  private void sendOrder() {
    RequestParams params = new RequestParams();
    params.put("token", prefs.getString("token", ""));
    params.put("name", name);
    params.put("phone", phone);
    params.put("address", address);
    params.put("comment", comment);
    // The two arrays are parallel: qtys[i] is the quantity of ids[i]. For example, ids {5, 9} with
    // qtys {2, 1} become the parameters item[5]=2 and item[9]=1.
    int[] ids = extras.getIntArray("cart_items_ids");
    int[] qtys = extras.getIntArray("cart_items_qtys");
    for (int i = 0; i < ids.length; i++) {
      params.put("item[" + ids[i] + "]", String.valueOf(qtys[i]));
    }

    // Callbacks run in order: onStart, then one of onSuccess or onFailure, then onFinish, which
    // dismisses the dialog created in onStart.
    ApiClientWithParams.get("orders", params, new JsonHttpResponseHandler() {
      ProgressDialog progressDialog;

      @Override
      public void onStart() {
        progressDialog = new ProgressDialog(context);
        // The dialog cannot be cancelled, so the user cannot resubmit or leave the screen while
        // the request is running.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(OrderActivity.this.getResources().getString(R.string.sending_order));
        progressDialog.show();
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject r) {
        try {
          Log.e("onSuccess", "r: " + r.toString());
          // Success is decided by the error_code field in the body, not by the HTTP status. The
          // local cart is cleared only on this path, so a failed order keeps its items.
          if (r.getInt("error_code") == 200) {
            CartDao cartDao = new CartDao(context);
            cartDao.deleteAll();
            showSuccessDialog();
          } else {
            AppUtils.showError(context, r.getString("error_msg"));
          }
        } catch (JSONException e) {
          // A body without the expected fields is reported as a data error rather than a network
          // error.
          AppUtils.showDataError(context);
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
        Log.e("onFailure", "r: " + error.toString());
        Log.e("onFailure", "responseBody: " + responseBody);
        AppUtils.showNetworkError(context);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
        AppUtils.showNetworkError(context);
      }

      @Override
      public void onFinish() {
        progressDialog.dismiss();
      }
    });
  }

  private void showSuccessDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle("Спасибо!");
    builder.setMessage("Заказ успешно оформлен. Мы свяжемся с Вами в ближайшее время.");
    builder.setPositiveButton(R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Closes this checkout screen and starts a fresh MainActivity.
                finish();
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
              }
            });

    builder.create().show();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Reports a screen view to the analytics tracker held by MyApp, using the resolved title string
   * as the screen name.
   */
  private void trackScreen(int titleId) {
    MyApp application = (MyApp) getApplication();
    Tracker mTracker = application.getTracker();
    mTracker.setScreenName(getString(titleId));
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
  }
}
