package utils;

import android.util.Log;

import com.a.a.a.i;
import com.a.a.a.u;

public class ApiClient {

    /**
     * Separate shared client from ApiClientWithParams, with the same base path and 60-second
     * timeout per call.
     */
    private static u client = new u();

    public static void get(String url, i responseHandler) {
        client.a(60000);
        // Query left out of the log: it carries the auth token
        Log.e("url", buildUrl(url).split("\\?")[0]);
        client.a(buildUrl(url), responseHandler);
    }

    public static void post(String url, i responseHandler) {
        Log.e("url", buildUrl(url).split("\\?")[0]);
        client.a(60000);
        client.b(buildUrl(url), responseHandler);
    }

    private static String buildUrl(String url) {
        return "https://store.example/api/v1/" + url;
    }

}
