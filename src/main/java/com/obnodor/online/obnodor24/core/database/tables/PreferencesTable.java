package com.obnodor.online.obnodor24.core.database.tables;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnodor.online.obnodor24.core.database.MyDatabaseHandler;
import com.obnodor.online.obnodor24.core.database.ObnodorDatabase;
import com.obnodor.online.obnodor24.core.database.ObnodorDatabase.PREFERENCES;

import java.util.HashMap;
import java.util.Map;

/**
 * The PREFERENCES table, where older versions kept their settings.
 */
public class PreferencesTable {
	private final ObnodorDatabase database;

	public PreferencesTable(MyDatabaseHandler handler, Context ctx) {
		this.database = handler.database;
	}

	/**
	 * The first row's values by column name, typed by the column's declared type: Boolean for
	 * boolean, Integer for integer, String for text. _id and empty columns are left out.
	 */
	public Map<String, Object> getOldValues() {
		Map<String, Object> values = new HashMap<>();
		synchronized (database) {
			SQLiteDatabase db = database.getReadableDatabase();
			Cursor row = db.query(PREFERENCES.TABLE_NAME, null, null, null, null, null, null, "1");
			Cursor columns = db.rawQuery("PRAGMA table_info(" + PREFERENCES.TABLE_NAME + ")", null);
			boolean hasRow = row.moveToFirst();
			while (hasRow && columns.moveToNext()) {
				String name = columns.getString(columns.getColumnIndex("name"));
				String type = columns.getString(columns.getColumnIndex("type"));
				int i = row.getColumnIndex(name);
				if (name.equals(PREFERENCES.ID) || row.isNull(i)) continue;
				values.put(name, type.equalsIgnoreCase("boolean") ? (Object) (row.getInt(i) != 0)
						: type.equalsIgnoreCase("integer") ? (Object) row.getInt(i) : row.getString(i));
			}
			row.close();
			columns.close();
		}
		return values;
	}
}
