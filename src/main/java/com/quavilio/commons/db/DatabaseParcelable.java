/*
 * A contract for objects that are written to a database as ContentValues and rebuilt from a Cursor
 * by a Creator.
 */
package com.quavilio.commons.db;

import android.content.ContentValues;
import android.database.Cursor;

public interface DatabaseParcelable {

	ContentValues readContentValues();

	public interface Creator<T> {

		T createFromCursor(Cursor cursor);

	}

}
