/*
 * Keeps favourite item ids in the shared database's favorites table, with at most one row per id.
 * Checks and counts use DatabaseUtils counting queries. Adds ignore duplicates, and removes delete
 * by id.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Ids of the favourite items, in the order they were added.
 */
public class FavoriteDao {

    private final SQLiteDatabase db;

    public FavoriteDao(Context context) {
        db = DbHelper.get(context).getWritableDatabase();
    }

    /** Column 0: item id. */
    public Cursor getFavorites() {
        return db.rawQuery("SELECT item_id FROM favorites ORDER BY rowid", null);
    }

    public int getFavoriteCount() {
        return (int) DatabaseUtils.queryNumEntries(db, "favorites");
    }

    public boolean isFavorite(int itemId) {
        // Counts matching rows. At most one can exist because item_id is UNIQUE.
        return DatabaseUtils.queryNumEntries(db, "favorites", "item_id = ?", new String[]{String.valueOf(itemId)}) > 0;
    }

    public void addFavorite(int itemId) {
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        // CONFLICT_IGNORE keeps the existing row, so adding an id twice leaves one row at its
        // first position.
        db.insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeFavorite(int itemId) {
        db.delete("favorites", "item_id = ?", new String[]{String.valueOf(itemId)});
    }

    public void deleteAll() {
        db.delete("favorites", null, null);
    }
}
