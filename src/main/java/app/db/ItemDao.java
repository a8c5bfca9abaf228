/*
 * Caches item rows by subcategory in the items table, keeping the image and video lists as the
 * JSON text the caller passes. A subcategory's rows are replaced by calling
 * deleteItemsBySubcategory and then inserting again. Reads return the rows in insertion order,
 * with the columns in insertItem's parameter order.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The stored first page of each subcategory's items.
 */
public class ItemDao {

    private final SQLiteDatabase db;

    public ItemDao(Context context) {
        db = DbHelper.get(context).getWritableDatabase();
    }

    public void insertItem(int itemId, String title, String description, String categoryName, int subcategoryId,
                           String subcategoryName, int price, int discountPercent, int discountPrice,
                           String imageUrl, String imagesJson, String videosJson) {
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        values.put("title", title);
        values.put("description", description);
        values.put("category_name", categoryName);
        values.put("subcategory_id", subcategoryId);
        values.put("subcategory_name", subcategoryName);
        values.put("price", price);
        values.put("discount_percent", discountPercent);
        values.put("discount_price", discountPrice);
        values.put("image_url", imageUrl);
        values.put("images", imagesJson);
        values.put("videos", videosJson);
        // A plain insert with no unique key, so inserting an item that is already stored adds a
        // second row.
        db.insert("items", null, values);
    }

    /** The 12 columns in insertItem's order. */
    public Cursor getItemsBySubcategory(int subcategoryId) {
        // Price is column 6, discount percent 7 and discount price 8. Images and videos, columns
        // 10 and 11, come back as the stored JSON text.
        return db.rawQuery("SELECT item_id, title, description, category_name, subcategory_id, subcategory_name,"
                + " price, discount_percent, discount_price, image_url, images, videos FROM items"
                + " WHERE subcategory_id = ? ORDER BY rowid", new String[]{String.valueOf(subcategoryId)});
    }

    public void deleteItemsBySubcategory(int subcategoryId) {
        db.delete("items", "subcategory_id = ?", new String[]{String.valueOf(subcategoryId)});
    }

    public void deleteAll() {
        // Clears the rows of every subcategory at once.
        db.delete("items", null, null);
    }
}
