/*
 * Stores the catalogue as a flat table in which each subcategory row also carries its category's
 * id, name, icon and total. Writers clear the table and then insert the rows. Readers rebuild the
 * two levels: categories by grouping on id, and one category's subcategories by filtering on it,
 * both in insertion order.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The stored catalogue tree: one row a subcategory, repeating its category's fields.
 */
public class CategoryDao {

    private final SQLiteDatabase db;

    public CategoryDao(Context context) {
        db = DbHelper.get(context).getWritableDatabase();
    }

    /**
     * Called once for each subcategory, so a category with three subcategories is written three
     * times with the same first four values.
     */
    public void insertCategory(int id, String name, String iconUrl, int itemsTotal, int subId, String subName,
                               String subDesc, int subItemsTotal, String subIconUrl) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("icon_url", iconUrl);
        values.put("items_total", itemsTotal);
        values.put("sub_id", subId);
        values.put("sub_name", subName);
        values.put("sub_desc", subDesc);
        values.put("sub_items_total", subItemsTotal);
        values.put("sub_icon_url", subIconUrl);
        db.insert("categories", null, values);
    }

    public void clearCategories() {
        db.delete("categories", null, null);
    }

    /** Each category once, in stored order. Columns: 0 id, 1 name, 2 icon URL. */
    public Cursor getCategories() {
        // Grouping collapses the repeated rows to one per category. Ordering by the smallest rowid
        // places each category where its first subcategory row was inserted. Each row repeats the
        // category's own fields, so the group's values are that category's.
        return db.rawQuery("SELECT id, name, icon_url FROM categories GROUP BY id ORDER BY MIN(rowid)", null);
    }

    /** Columns: 0 id, 1 name, 2 description, 3 items total, 4 icon URL. */
    public Cursor getSubcategories(int categoryId) {
        // An unknown categoryId gives an empty cursor.
        return db.rawQuery("SELECT sub_id, sub_name, sub_desc, sub_items_total, sub_icon_url FROM categories"
                + " WHERE id = ? ORDER BY rowid", new String[]{String.valueOf(categoryId)});
    }
}
