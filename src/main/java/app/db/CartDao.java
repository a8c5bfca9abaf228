/*
 * Keeps the shopping cart in the shared database's cart table, with one row for each item id and
 * its quantity. Reads return cursors or sums, and writes go straight to the table. Every instance
 * opens the one database that DbHelper.get hands out, so rows written through one CartDao are seen
 * by all the others.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Cart rows: an item id and its quantity, in the order they were added.
 */
public class CartDao {

    private final SQLiteDatabase db;

    public CartDao(Context context) {
        db = DbHelper.get(context).getWritableDatabase();
    }

    /** Columns: 0 item id, 1 quantity. */
    public Cursor getCartItems() {
        // Rows are ordered by rowid. An item added again through addToCart moves to the end,
        // because the replace deletes its old row and inserts a new one.
        return db.rawQuery("SELECT item_id, qty FROM cart ORDER BY rowid", null);
    }

    public int getTotalQuantity() {
        // IFNULL turns the empty cart's NULL sum into 0. With rows (101, 2) and (102, 1), the
        // result is 3.
        return (int) DatabaseUtils.longForQuery(db, "SELECT IFNULL(SUM(qty), 0) FROM cart", null);
    }

    /** The stored quantity, 0 when the item is not in the cart. */
    public int getQuantity(int itemId) {
        // item_id is UNIQUE, so MAX sees at most one row. The aggregate always yields one row:
        // NULL when the item is missing, which IFNULL turns into 0.
        return (int) DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(qty), 0) FROM cart WHERE item_id = ?",
                new String[]{String.valueOf(itemId)});
    }

    public void addToCart(int itemId, int qty) {
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        values.put("qty", qty);
        // CONFLICT_REPLACE on the UNIQUE item_id sets an existing item's quantity to qty rather
        // than adding to it. addToCart(101, 2) followed by addToCart(101, 1) leaves a quantity of
        // 1.
        db.insertWithOnConflict("cart", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateQuantity(int itemId, int qty) {
        ContentValues values = new ContentValues();
        values.put("qty", qty);
        // Changes only a row that already exists; an item that is not in the cart stays absent.
        db.update("cart", values, "item_id = ?", new String[]{String.valueOf(itemId)});
    }

    public void removeFromCart(int itemId) {
        db.delete("cart", "item_id = ?", new String[]{String.valueOf(itemId)});
    }

    public void deleteAll() {
        db.delete("cart", null, null);
    }
}
