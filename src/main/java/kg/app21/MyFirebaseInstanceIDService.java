/*
 * Runs when the push token changes. It saves the new token under push_token in the shared
 * preferences file, then posts it to the same endpoints MainActivity uses at startup. The customer
 * call is made only when a login token is stored.
 */
package kg.app21;

import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.JsonHttpResponseHandler;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

/**
 * Stores the refreshed push token and registers it with the server.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private SharedPreferences prefs;

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // prefs is assigned here, and the register methods below read it, so they must only run
        // after this line.
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // apply writes to disk in the background but updates the in-memory value at once, so the
        // register calls below already read the new token.
        prefs.edit().putString("push_token", refreshedToken).apply();
        Log.e("onTokenRefresh", "Refreshed token: " + refreshedToken);
        registerCommonToken();
        if (prefs.contains("token")) {
            registerCustomerToken();
        }
    }

    /**
     * Posts the push token just saved, with the os parameter appended after it, and only logs the
     * reply.
     */
    private void registerCommonToken() {
        String url = "auth/set-common-token";
        String params = "";
        params += "token=" + prefs.getString("push_token", "");
        url += "?" + params;
        url += "&os=android";

        ApiClient.post(url, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject r) {
                Log.e("onSuccess Service", "r: " + r.toString());
                try {
                    r.getInt("error_code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
            }
        });
    }

    /**
     * Sends the login token, platform and new push token in one query; a failure is ignored.
     */
    private void registerCustomerToken() {
        String url = "customer/push-token";
        String params = "";

        params += "token=" + prefs.getString("token", "");
        params += "&platform=android";
        params += "&push_token=" + prefs.getString("push_token", "");

        url += "?" + params;

        ApiClient.post(url, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject r) {
                Log.e("onSuccess Service", "r: " + r.toString());
                try {
                    r.getInt("error_code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
            }
        });
    }
}
