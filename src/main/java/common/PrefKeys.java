package common;

/**
 * Keys of the "prefs" preferences: HomeFragment keeps its last featured items under FEATURED_ITEMS.
 */
public class PrefKeys {

    /** The last featured items list, as JSON array text. */
    public static final String FEATURED_ITEMS = "featured_items";
}
