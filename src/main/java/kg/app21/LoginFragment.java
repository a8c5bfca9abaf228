/*
 * Validates an email and password form and posts the credentials to auth/login. On success it
 * saves the returned token and profile fields in the "prefs" store and swaps the container to
 * ProfileFragment. onStart reads the same store, so a saved token skips the form. attemptLogin
 * runs its checks synchronously. Only when all of them pass does login() start the asynchronous
 * request, and its handler shows a non-cancelable progress dialog from onStart until onFinish.
 */
package kg.app21;

import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import common.AppUtils;
import utils.ApiClientWithParams;

public class LoginFragment extends Fragment {

    private Context context;
    private SharedPreferences prefs;
    private View rootView;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private TextInputEditText emailInput;
    private TextInputEditText passwordInput;
    private String email;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_login,container,false);
        context = getActivity();
        // The "token" key in this "prefs" file is what onStart checks to decide whether the form
        // is needed at all.
        prefs = context.getSharedPreferences("prefs",Context.MODE_PRIVATE);
        emailLayout = (TextInputLayout) rootView.findViewById(R.id.til_1);
        passwordLayout = (TextInputLayout) rootView.findViewById(R.id.til_2);
        emailInput = (TextInputEditText) rootView.findViewById(R.id.edit_1);
        passwordInput = (TextInputEditText) rootView.findViewById(R.id.edit_2);

        rootView.findViewById(R.id.btn_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        rootView.findViewById(R.id.btn_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second button leaves this screen for registration without validating
                // anything.
                Intent intent = new Intent(context, SignUpActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Already logged in: show the profile instead
        if (prefs.contains("token")) {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, ProfileFragment.newInstance()).commit();
        }
    }

    /**
     * Checks run in a fixed order: password first, then empty email, then email format. The first
     * failure sets its message, focuses that field and returns, so at most one error shows at a
     * time. For example, an empty password together with a malformed email shows only the password
     * error.
     */
    public void attemptLogin() {
        // Both error states are cleared first, so a field the user has corrected does not keep its
        // old message.
        emailLayout.setErrorEnabled(false);
        passwordLayout.setErrorEnabled(false);
        email = emailInput.getText().toString().trim();

        if (passwordInput.getText().toString().isEmpty()) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.validation_empty_field));
            passwordInput.requestFocus();
            return;
        }

        if (email.isEmpty()) {
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(getString(R.string.validation_empty_field));
            emailInput.requestFocus();
            return;
        }

        if (!AppUtils.isValidEmail(email)) {
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(getString(R.string.validation_wrong_email));
            emailInput.requestFocus();
            return;
        }

        // The keyboard is hidden only once every check has passed, just before the request starts.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordLayout.getWindowToken(), 0);

        login();
    }

    private void login() {
        // The email is URL-encoded so characters like & or + cannot split the query string. For
        // example, "a&b" becomes "a%26b". The password goes in the request body, out of the URL.
        String url = "auth/login?email=" + encodeParam(email);
        RequestParams params = new RequestParams();
        params.put("password", passwordInput.getText().toString().trim());

        ApiClientWithParams.post(url, params, new JsonHttpResponseHandler() {
            ProgressDialog progressDialog;

            @Override
            public void onStart() {
                // progressDialog is assigned only here, and onFinish() below dismisses it.
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(LoginFragment.this.getResources().getString(R.string.authorization));
                progressDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject r) {
                // optInt gives 0 for a missing key, so this log line cannot throw, unlike the
                // getInt call below.
                Log.e("onSuccess", "r: "+ r.optInt("error_code"));
                try {
                    // Success is read from error_code in the JSON body, not from the HTTP status.
                    // A missing key makes getInt throw, which lands in the data-error branch.
                    if (r.getInt("error_code") == 200) {
                        JSONObject data = r.getJSONObject("data");

                        // Every getString runs before apply(). A response missing any of these
                        // keys throws before apply, so no partial profile is saved.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("token", data.getString("token"));
                        editor.putString("user_email", email);
                        editor.putString("user_name", data.getString("name"));
                        editor.putString("phone", data.getString("phone"));
                        editor.putString("address", data.getString("address"));
                        editor.apply();

                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, ProfileFragment.newInstance()).commit();
                    } else {
                        AppUtils.showError(context, r.getString("error_msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showDataError(context);
                }
            }

            // Both failure overloads, the one for a text body and the one for a JSON body, show
            // the same network error.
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
                // onFinish runs after success and after failure, so the dialog opened in onStart
                // is closed on every path.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Every Java platform must support UTF-8, so this checked exception is not expected and is
     * rethrown unchecked.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
