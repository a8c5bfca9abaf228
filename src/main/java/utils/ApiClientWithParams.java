package utils;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class ApiClientWithParams {

    /**
     * One shared client for all calls; each method sets its 60-second timeout on it before
     * sending.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, JsonHttpResponseHandler responseHandler) {
        client.setTimeout(60000);
        // Query left out of the log: it carries the auth token
        Log.e("url", buildUrl(url).split("\\?")[0]);
        client.get(buildUrl(url), responseHandler);
    }

    public static void get(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
        Log.e("url", buildUrl(url).split("\\?")[0]);
        client.setTimeout(60000);
        client.get(buildUrl(url), params, responseHandler);
    }

    public static void post(String url, JsonHttpResponseHandler responseHandler) {
        Log.e("url", buildUrl(url).split("\\?")[0]);
        client.setTimeout(60000);
        client.post(buildUrl(url), responseHandler);
    }

    /** Sends the params in the request body, so that none of them shows in the URL. */
    public static void post(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
        Log.e("url", buildUrl(url).split("\\?")[0]);
        client.setTimeout(60000);
        client.post(buildUrl(url), params, responseHandler);
    }

    private static String buildUrl(String url) {
        // Paths are appended to the base URL and must not start with a slash.
        return ApiClient.baseUrl() + url;
    }
}
