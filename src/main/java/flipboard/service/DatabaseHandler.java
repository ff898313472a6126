/*
 * Gives subclasses a table name, a SQLiteDatabase and one shared cursor, and asks each subclass to
 * do its work in populate(). rawQuery stores its result as that cursor. getBlob, getInt, getString
 * and getBoolean then read named columns from the cursor's current row, looking up each name's
 * column index once and caching it. The insert, update and delete helpers act on tableName and,
 * where it matters, report whether exactly one row was affected. closeCursor releases the cursor
 * before another query replaces it.
 */
package flipboard.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.feed.Logger;
import app.util.StringFormatter;

import java.util.HashMap;

abstract public class DatabaseHandler {

    protected String tableName;
    protected SQLiteDatabase database;
    protected Cursor cursor;

    /**
     * Created on first use with initial capacity 10 and load factor 2, so the map resizes only
     * once its entries exceed twice its bucket count.
     */
    private HashMap<String, Integer> columnIndexes;

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for an unknown column. A found index
     * is cached under its name, so later reads skip the cursor lookup.
     */
    private int getColumnIndex(String name) {
        if(columnIndexes == null) {
            columnIndexes = new HashMap<String, Integer>(10, 2f);
        }
        Integer index = columnIndexes.get(name);
        if(index == null) {
            index = cursor.getColumnIndexOrThrow(name);
            columnIndexes.put(name, index);
        }

        return index;
    }

    private void setCursor(Cursor cursor) {
        // Logs only when one non-null cursor replaces another. Setting null, as closeCursor does,
        // never logs.
        if (this.cursor != null && cursor != null) {
            Logger.MAIN.error("DatabaseHandler with existing cursor will have cursor overwritten");
        }
        this.cursor = cursor;
    }

    /**
     * Closes the cursor and sets it to null.
     */
    void closeCursor() {
        if(cursor != null) {
            cursor.close();
            setCursor(null);
        }
    }

    protected abstract void populate();

    protected boolean deleteRow(String where, String[] whereArgs) {
        int rowsAffected = database.delete(tableName, where, whereArgs);
        // Any count other than exactly one, such as 0 or 2, logs an error and returns false. Rows
        // already deleted stay deleted.
        if (rowsAffected != 1) {
            Logger.MAIN.error("FAILED TO DELETE ROW: table=%s, where=%s", tableName, where);
            return false;
        }
        return true;
    }

    protected int deleteRows(String where, String[] whereArgs) {
        return database.delete(tableName, where, whereArgs);
    }

    public byte[] getBlob(String name) {
        // An SQL NULL gives null here and in getString, and 0 in getInt.
        return (!cursor.isNull(getColumnIndex(name))) ? cursor.getBlob(getColumnIndex(name)) : null;
    }

    public boolean getBoolean(String name) {
        // Only a stored 1 counts as true. NULL reads as 0 and 2 is false.
        return getInt(name) == 1;
    }

    public int getInt(String name) {
        return (!cursor.isNull(getColumnIndex(name))) ? cursor.getInt(getColumnIndex(name)) : 0;
    }

    public String getString(String name) {
        return (!cursor.isNull(getColumnIndex(name))) ? cursor.getString(getColumnIndex(name)) : null;
    }

    protected int insertRow(ContentValues values) {
        long id = database.insert(tableName, null, values);
        // SQLiteDatabase.insert returns -1 on failure. That is logged and -1 is returned.
        if (id < 0) {
            Logger.MAIN.error("FAILED TO INSERT ROW: table=%s, values=%s", tableName, values);
        }
        // Larger ids throw rather than wrap. For example, 2147483648 would cast to -2147483648.
        if (id > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(StringFormatter.format("row id too larger for int: %d", id));
        }
        return (int) id;
    }

    protected void rawQuery(String sql, String... selectionArgs) {
        setCursor(database.rawQuery(sql, selectionArgs));
    }

    protected boolean tableExists(String tableName) {
        // Uses a local cursor that is closed before returning, so the field cursor is untouched.
        // The parameter shadows the tableName field, so any table can be checked.
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
        boolean exists = (cursor.getCount() > 0) ? true : false;
        cursor.close();
        return exists;
    }

    protected boolean updateRows(ContentValues values, String where, String[] whereArgs) {
        // True only when exactly one row was updated.
        return database.update(tableName, values, where, whereArgs) == 1;
    }
}
