package com.obnodor.online.obnodor24.core.database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnodor.online.obnodor24.common.android.modules.AndroidCallsDatabase.AndroidCallsDatabase;
import com.obnodor.online.obnodor24.common.android.modules.AndroidSmsDatabase.AndroidSmsDatabase;
import com.obnodor.online.obnodor24.core.database.MyDatabaseHandler;
import com.obnodor.online.obnodor24.core.database.ObnodorDatabase;

import dev.gardetia.lib.util.Logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IgnoresTable {
	@SuppressWarnings("FieldCanBeLocal")
	private final MyDatabaseHandler handler;
	private final Object lock;
	private final ObnodorDatabase database;

	private final Context ctx;

	public AndroidCallsDatabase androidCallsDatabase;
	public AndroidSmsDatabase androidSmsDatabase;

	public IgnoresTable(MyDatabaseHandler handler, Context ctx) {
		this.handler = handler;
		this.ctx = ctx;
		this.database = handler.database;
		// Both this class and CallsTable lock on handler.database, so the two share one monitor.
		this.lock = database;

		androidCallsDatabase = new AndroidCallsDatabase(ctx);
		androidSmsDatabase = new AndroidSmsDatabase();
	}

	public void insertNewIgnoreCall(String name, String number) {
		synchronized (lock) {
			SQLiteDatabase db = database.getWritableDatabase();
			ContentValues contentValues = new ContentValues();

			contentValues.put("ignoreName", name);
			// Keeps digits only, so "+7 (999) 12-34" is stored as "79991234". Lookup and delete
			// strip numbers the same way, so formatting differences never stop a match.
			contentValues.put("ignoreNumber", number.replaceAll("[^\\d]", ""));

			db.insert("ignoredCalls", null, contentValues);
			db.close();
		}
	}

	public boolean isExistIgnoreCall(String number) {
		number = number.replaceAll("[^\\d]", "");
		synchronized (lock) {
			SQLiteDatabase db = database.getReadableDatabase();
			String query = "ignoreNumber" + " = ?";
			String[] ignoreRows = new String[]{"ignoreNumber"};

			Cursor c = db.query("ignoredCalls", ignoreRows, query, new String[]{number}, null, null, null);

			// Any matching row means the number is ignored, so duplicates from repeated inserts
			// make no difference.
			if (c != null && c.moveToFirst()) {
				c.close();
				db.close();
				return true;
			}

			if (c != null)
				c.close();

			db.close();
			return false;
		}
	}

	@SuppressWarnings("SameParameterValue")
	public void deleteIgnoreCall(String number) {
		synchronized (lock) {
			SQLiteDatabase db = database.getWritableDatabase();

			number = number.replaceAll("[^\\d]", "");
			String whereClause = "ignoreNumber" + " = ?";
			String[] whereArgs = new String[]{"" + number};

			db.delete("ignoredCalls", whereClause, whereArgs);
			db.close();
		}
	}

	public void deleteAllIgnoreCalls() {
		synchronized (lock) {
			SQLiteDatabase db = database.getWritableDatabase();
			// Empties the table but keeps it.
			db.execSQL("DELETE FROM " + "ignoredCalls");
			db.close();
		}
	}

	/**
	 * Each map holds "name" and "number". Both lists grow in the same loop, so index i pairs them.
	 * If reading fails midway, the rows read so far are still returned.
	 */
	public ArrayList<Map<String, Object>> getIgnoreCalls() {
		synchronized (lock) {
			List<String> numbers = new ArrayList<>();
			List<String> names = new ArrayList<>();
			Cursor c;
			SQLiteDatabase db = database.getReadableDatabase();

			try {
				c = db.query("ignoredCalls", null, null, null, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						do {
							names.add(c.getString(c.getColumnIndex("ignoreName")));
							numbers.add(c.getString(c.getColumnIndex("ignoreNumber")));
						} while (c.moveToNext());
					}

					c.close();
				}
			} catch (RuntimeException e) {
				Logger.e(e);
			}

			db.close();
			ArrayList<Map<String, Object>> data = new ArrayList<>(numbers.toArray().length);

			for (int i = 0; i < numbers.toArray().length; i++) {
				Map<String, Object> m;
				//Get the ignored list
				m = new HashMap<>();
				m.put("name", names.get(i));
				m.put("number", numbers.get(i));
				data.add(m);
			}

			return data;
		}
	}

}
