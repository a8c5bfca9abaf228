package utils;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

public class ApiClient {

    public static final String BASE_URL_PROPERTY = "kg.app21.api_base_url";

    /**
     * Separate shared client from ApiClientWithParams, with the same base path and 60-second
     * timeout per call.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, JsonHttpResponseHandler responseHandler) {
        client.setTimeout(60000);
        // Query left out of the log: it carries the auth token
        Log.e("url", buildUrl(url).split("\\?")[0]);
        client.get(buildUrl(url), responseHandler);
    }

    public static void post(String url, JsonHttpResponseHandler responseHandler) {
        Log.e("url", buildUrl(url).split("\\?")[0]);
        client.setTimeout(60000);
        client.post(buildUrl(url), responseHandler);
    }

    private static String buildUrl(String url) {
        return baseUrl() + url;
    }

    /**
     * The API base both clients append their paths to: the system property BASE_URL_PROPERTY
     * when set (a run or a test points it at a local server), else the shop's address.
     */
    public static String baseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, "https://store.example/api/v1/");
    }

}
