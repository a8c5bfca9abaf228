/*
 * Creates the app's SQLite file and gives every DAO one shared SQLiteOpenHelper. get returns the
 * cached helper while the application context stays the same, and builds a new one when a
 * different application context arrives. onCreate makes all five tables the first time the file is
 * opened at schema version 1.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one local database. Every DAO shares the helper of the running application, so
 * background writes and screen reads go through one connection pool.
 */
class DbHelper extends SQLiteOpenHelper {

    /**
     * Read and replaced only inside the synchronized get.
     */
    private static DbHelper instance;

    private final Context appContext;

    private DbHelper(Context appContext) {
        super(appContext, "app21.db", null, 1);
        this.appContext = appContext;
    }

    static synchronized DbHelper get(Context context) {
        // Keeps the application context rather than the caller's, so an activity passed in is
        // never held by the static instance.
        Context appContext = context.getApplicationContext();
        // The contexts are compared by identity: any other Application object replaces the cached
        // helper.
        if (instance == null || instance.appContext != appContext) {
            instance = new DbHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE item_id columns in cart and favorites are what the DAOs' replace and ignore
        // conflict rules act on.
        db.execSQL("CREATE TABLE cart (item_id INTEGER NOT NULL UNIQUE, qty INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE favorites (item_id INTEGER NOT NULL UNIQUE)");
        // One row a subcategory, repeating its category's fields.
        db.execSQL("CREATE TABLE categories (id INTEGER, name TEXT, icon_url TEXT, items_total INTEGER,"
                + " sub_id INTEGER, sub_name TEXT, sub_desc TEXT, sub_items_total INTEGER, sub_icon_url TEXT)");
        db.execSQL("CREATE TABLE items (item_id INTEGER, title TEXT, description TEXT, category_name TEXT,"
                + " subcategory_id INTEGER, subcategory_name TEXT, price INTEGER, discount_percent INTEGER,"
                + " discount_price INTEGER, image_url TEXT, images TEXT, videos TEXT)");
        // id INTEGER PRIMARY KEY is the table's rowid, and it is the key that NotificationDao's
        // replace matches on.
        db.execSQL("CREATE TABLE notifications (id INTEGER PRIMARY KEY, type TEXT, title TEXT, time INTEGER, read INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
