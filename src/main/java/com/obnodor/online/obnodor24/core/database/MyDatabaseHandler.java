/*
 * Bundles the shared SQLite helper with one object per table (calls, comments, ignores and
 * preferences). Each table object is constructed with this handler and the application context, so
 * the tables can reach the helper and each other through its public fields. Also dumps any table
 * as readable text.
 */
package com.obnodor.online.obnodor24.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import com.obnodor.online.obnodor24.core.database.tables.CallsTable;
import com.obnodor.online.obnodor24.core.database.tables.CommentsTable;
import com.obnodor.online.obnodor24.core.database.tables.IgnoresTable;
import com.obnodor.online.obnodor24.core.database.tables.PreferencesTable;

public class MyDatabaseHandler {

	private Context ctx;

	public ObnodorDatabase database;

	public CallsTable callsTable;
	public CommentsTable commentsTable;
	public IgnoresTable ignoresTable;

	public PreferencesTable preferencesTable;

	public MyDatabaseHandler(Context context)
	{
		// Keeps the application context, which outlives any single screen, and passes that context
		// to the helper and every table.
		ctx = context.getApplicationContext();

		database = ObnodorDatabase.getInstance(ctx);

		callsTable = new CallsTable(this, ctx);
		commentsTable = new CommentsTable(this, ctx);
		ignoresTable = new IgnoresTable(this, ctx);

		preferencesTable = new PreferencesTable(this, ctx);
	}
	


	/**
	 * Emits a "column: value" line for each column of each row, with a blank line after every row.
	 * An empty table yields only the "Table name:" header line. The name goes straight into the
	 * SQL text, so it must be a real table name.
	 */
	public String getTableAsString(String tableName) {

		String tableString = String.format("Table %s:\n", tableName);
		SQLiteDatabase db = database.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String[] columnNames = cursor.getColumnNames();
				for (String name: columnNames) {
					tableString += String.format("%s: %s\n", name, cursor.getString(cursor.getColumnIndex(name)));
				}	
				tableString += "\n";
				cursor.moveToNext();
			}
		}
		cursor.close();
		return tableString;
	}

	private static final Uri URI = CallLog.Calls.CONTENT_URI;

}
