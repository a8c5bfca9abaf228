package utils;

import android.util.Log;

import com.a.a.a.i;
import com.a.a.a.q;

public class ApiClientWithParams {

    /**
     * One shared client for all calls; each method sets its 60-second timeout on it before
     * sending.
     */
    private static com.a.a.a.a_2 client = new com.a.a.a.a_2();

    public static void get(String url, i responseHandler) {
        client.a(60000);
        // Query left out of the log: it carries the auth token
        Log.e("url", buildUrl(url).split("\\?")[0]);
        client.a(buildUrl(url), responseHandler);
    }

    public static void get(String url, q params, i responseHandler) {
        Log.e("url", buildUrl(url).split("\\?")[0]);
        client.a(60000);
        client.a(buildUrl(url), params, responseHandler);
    }

    public static void post(String url, i responseHandler) {
        Log.e("url", buildUrl(url).split("\\?")[0]);
        client.a(60000);
        client.b(buildUrl(url), responseHandler);
    }

    private static String buildUrl(String url) {
        // Paths are appended to a fixed base and must not start with a slash.
        return "https://store.example/api/v1/" + url;
    }
}
