/*
 * Wraps an Android Cursor so callers can read columns by index or by name and get a fallback value
 * instead of an exception for a null cursor or an unknown column. The cursor is supplied with
 * setCursor, read after moveToFirst and moveToNext, and released with close.
 */
package com.up.ads.db.cursor;

import android.database.Cursor;

public class CursorReader {

    private Cursor cursor;

    public CursorReader() {

    }

    /**
     * Returns missing for a null cursor or an index outside the column range; getIntAt(0, 0) on a
     * null cursor yields 0.
     */
    public int getIntAt(int index, int missing) {
        if (this.cursor == null || index < 0 || index >= this.cursor.getColumnCount()) {
            return missing;
        }

        return this.cursor.getInt(index);
    }

    /**
     * -1 stands for a missing cursor or column.
     */
    public int getIntByName(String name) {
        return this.getIntByName(name, -1);
    }

    public int getIntByName(String name, int missing) {
        if (this.cursor != null && name != null) {

            int index = this.cursor.getColumnIndex(name);

            if (index >= 0) {
                return this.cursor.getInt(index);
            }
        }

        return missing;
    }

    /**
     * Returns null for a missing cursor or column.
     */
    public String getStringByName(String name) {
        if (this.cursor != null && name != null) {

            int index = this.cursor.getColumnIndex(name);

            if (index >= 0) {
                return this.cursor.getString(index);
            }
        }

        return null;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Also returns true for a null or closed cursor, not only for an unread position; if the check
     * throws, the reader is closed and the error is rethrown unchecked.
     */
    public boolean hasRows() {
        try {
            return cursor == null || cursor.isClosed() || !cursor.isAfterLast();

        } catch (Throwable e) {

            this.close();

            throw new RuntimeException(e);
        }
    }

    /**
     * The reference is dropped even when the cursor was already closed or close throws, so later
     * calls see a null cursor.
     */
    public void close() {

        if (this.cursor != null) {

            try {

                if (this.cursor.isClosed()) {
                    return;
                }

                this.cursor.close();

            } catch (Exception e) {

            } finally {
                this.cursor = null;
            }
        }
    }

    public void moveToNext() {

        if (this.cursor != null) {
            this.cursor.moveToNext();
        }
    }

    public void moveToFirst() {

        if (this.cursor != null) {
            this.cursor.moveToFirst();
        }
    }
}
