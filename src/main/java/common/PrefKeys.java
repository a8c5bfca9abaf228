package common;

/**
 * Keys of the "prefs" preferences shared by several screens.
 */
public class PrefKeys {

    /** The last featured items list, as JSON array text. */
    public static final String FEATURED_ITEMS = "featured_items";
}
