package com.obnodor.online.obnodor24.core.database.tables;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnodor.online.obnodor24.core.callslog.CommentInfo;
import com.obnodor.online.obnodor24.core.database.MyDatabaseHandler;

public class CommentsTable {
	private final MyDatabaseHandler handler;
	private final Object lock;

	public CommentsTable(MyDatabaseHandler handler, Context ctx) {
		this.handler = handler;
		// The same monitor as CallsTable and IgnoresTable.
		this.lock = handler.database;
	}

	// By the local call's _id, stored in "uid".
	public CommentInfo getOnlyCommentByCallId(long id) {
		return getOnlyComment("uid", id);
	}

	// By the call-log id, stored in "aid", for a call without a local row.
	public CommentInfo getOnlyCommentByAndroidId(long id) {
		return getOnlyComment("aid", id);
	}

	// The latest comment of the call, or null when it has none. CallsTable calls this while its
	// own cursor is open on the shared database, so the database is not closed here.
	private CommentInfo getOnlyComment(String column, long id) {
		synchronized (lock) {
			SQLiteDatabase db = handler.database.getReadableDatabase();
			Cursor c = db.query("comments", new String[]{"body"}, column + " = ?", new String[]{"" + id},
					null, null, "_id DESC", "1");
			CommentInfo comment = null;
			if (c.moveToFirst()) {
				comment = new CommentInfo();
				comment.body = c.getString(0);
			}
			c.close();
			return comment;
		}
	}
}
