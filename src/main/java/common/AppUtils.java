/*
 * Static helpers shared by the screens: price text with space-separated thousands, long toasts for
 * errors, and an e-mail format check.
 */
package common;

import android.content.Context;
import android.util.Patterns;
import android.widget.Toast;

import java.util.Locale;

import kg.app21.R;

/**
 * Price formatting, the messages shown to the user and the e-mail check.
 */
public class AppUtils {

    /** Groups thousands with a space: 1500 gives "1 500". */
    public static String formatPrice(int price) {
        // Locale.US fixes the separator as a comma before it is swapped. 29800 gives "29,800" and
        // then "29 800"; values under 1000 have no separator.
        return String.format(Locale.US, "%,d", price).replace(',', ' ');
    }

    public static void showError(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /** An answer that could not be read. */
    public static void showDataError(Context context) {
        // The message text comes from string resources, so it follows the app's language.
        showError(context, context.getString(R.string.error_data));
    }

    /** A request that did not get through. */
    public static void showNetworkError(Context context) {
        showError(context, context.getString(R.string.error_network));
    }

    public static boolean isValidEmail(String email) {
        // The whole string must match Android's e-mail pattern, so "aidar.mail.kg" fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
