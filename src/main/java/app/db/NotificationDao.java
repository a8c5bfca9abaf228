/*
 * Stores notifications in the notifications table, keyed by id, so a repeated id overwrites the
 * earlier row. Reads list them with the newest time first and count the unread ones. markAsRead
 * sets one row's read flag to 1.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Notifications received by push, newest first.
 */
public class NotificationDao {

    private final SQLiteDatabase db;

    public NotificationDao(Context context) {
        db = DbHelper.get(context).getWritableDatabase();
    }

    /** time is in seconds; read is 0 for unread. */
    public void insertNotification(String id, String type, String title, long time, int read) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("type", type);
        values.put("title", title);
        values.put("time", time);
        values.put("read", read);
        // CONFLICT_REPLACE on the primary key overwrites a notification that arrives twice,
        // including its read flag.
        db.insertWithOnConflict("notifications", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Columns: 0 id, 1 type, 2 title, 3 time in seconds, 4 read. */
    public Cursor getNotifications() {
        // Rows with equal time come in reverse insertion order, the later one first.
        return db.rawQuery("SELECT id, type, title, time, read FROM notifications ORDER BY time DESC, rowid DESC", null);
    }

    public int getUnreadCount() {
        // Only read = 0 counts as unread; any other value is treated as read.
        return (int) DatabaseUtils.queryNumEntries(db, "notifications", "read = 0", null);
    }

    public void markAsRead(int id) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        db.update("notifications", values, "id = ?", new String[]{String.valueOf(id)});
    }
}
