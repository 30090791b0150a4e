package com.obnodor.online.obnodor24.core.database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.BaseColumns;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.obnodor.online.obnodor24.common.Callback;
import com.obnodor.online.obnodor24.common.android.models.SimpleCallInfo;
import com.obnodor.online.obnodor24.common.android.modules.AndroidCallsDatabase.AndroidCallInfo;
import com.obnodor.online.obnodor24.common.android.modules.AndroidCallsDatabase.AndroidCallsDatabase;
import com.obnodor.online.obnodor24.common.android.modules.AndroidSmsDatabase.AndroidSmsDatabase;
import com.obnodor.online.obnodor24.common.android.modules.AndroidSmsDatabase.AndroidSmsInfo;
import com.obnodor.online.obnodor24.core.callslog.CallInfo;
import com.obnodor.online.obnodor24.core.callslog.CommentInfo;
import com.obnodor.online.obnodor24.core.database.MyDatabaseHandler;

import dev.gardetia.lib.util.Logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"StringConcatenationMissingWhitespace", "TypeMayBeWeakened"})
public class CallsTable {
	@SuppressWarnings("FieldCanBeLocal")
	private final MyDatabaseHandler handler;
	private final Object lock;
	private final Context ctx;

	public AndroidCallsDatabase androidCallsDatabase;
	public AndroidSmsDatabase androidSmsDatabase;

	public CallsTable(MyDatabaseHandler handler, Context ctx) {
		this.handler = handler;
		this.ctx = ctx;
		// Locks on the shared database object, the same monitor IgnoresTable uses, so reads and
		// writes from both tables never overlap within this process.
		this.lock = handler.database;

		androidCallsDatabase = new AndroidCallsDatabase(ctx);
		androidSmsDatabase = new AndroidSmsDatabase();
	}

	public SimpleCallInfo getLastCallByNumber(String number) {
		List<AndroidCallInfo> l = androidCallsDatabase.getLastAddedCalls(10);
		for (AndroidCallInfo ci : l) {
			// Only the last 10 calls are searched. contains also matches a stored number that
			// carries a prefix, e.g. stored "+15550100" matches argument "5550100". A null number
			// matches none and takes the fallback below.
			if (number != null && (ci.number.equals(number) || ci.number.contains(number)))
				return SimpleCallInfo.fromAndroidCall(ci);
		}

		Logger.e("SMTH WRONG!!!");
		Logger.e(l.toString());
		Logger.e("returning list[0]");
		// With no match, falls back to the first call returned. With no calls at all, get(0)
		// throws and an empty SimpleCallInfo with androidId 0 is returned instead of null.
		try {
			return SimpleCallInfo.fromAndroidCall(l.get(0));
		} catch (Exception e) {
			SimpleCallInfo cci = new SimpleCallInfo();
			cci.androidId = 0L;
			return cci;
		}
	}

	public CallInfo getCallByAndroidId(long id) {
		return fillCallByMyDatabase(androidCallsDatabase.getCallById(id));
	}

	public CallInfo getCallById(long id) {
		// Loads every local row, merged with Android data, to find one by _id. Returns null when
		// absent.
		for (CallInfo c : loadMyCalls()) {
			if (c.id == id)
				return c;
		}
		return null;
	}

	// A failure to start the task is only logged, and the callback is then never run.
	public void getCallsAsynchronouslyWithQuery(Long date, int callsForDownloading, Callback<List<CallInfo>> callback) {
		try {
			new LoadCallsWithQuery(date, callsForDownloading, callback).execute();
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	// The argument is handed to getCallsByNumber as a phone number.
	public void getCallsByNameAsynchronously(String name, Callback<List<CallInfo>> callback) {
		new GetCallsByNumber(name, callback).execute();
	}

	public List<CallInfo> loadCalls() {
		return fillCallsByMyDatabase(androidCallsDatabase.loadCalls());
	}

	public List<CallInfo> getNotSentCalls() {
		synchronized (lock) {
			List<CallInfo> result = new ArrayList<>();
			SQLiteDatabase db = handler.database.getReadableDatabase();
			// Selects rows not yet marked by setCallWasAddedToHistoryReport. New rows start at 0
			// in insertNewCallToDb.
			Cursor c = db.query("calls", null, "bAddedToReport = ?", new String[]{"" + 0}, null, null, null);
			if (c == null)
				return new ArrayList<>();

			if (!c.moveToFirst()) {
				c.close();
				db.close();
				return result;
			}

			do {
				try {
					// A row that fails to convert ends the scan. Rows read before it are still
					// returned.
					result.add(cursor2call(c, true));
				} catch (RuntimeException e) {
					Logger.e(e);
					break;
				}
			} while (c.moveToNext());

			c.close();
			db.close();

			// Attaches Android call-log data to the local row whose androidId matches. Rows whose
			// Android call is not in the log keep only local fields.
			for (AndroidCallInfo aci : androidCallsDatabase.loadCalls()) {
				for (CallInfo ci : result) {
					if (ci.androidId == aci.id) {
						CallInfo.appendAndroidCallToCall(aci, ci);
						break;
					}
				}

			}

			return result;
		}
	}

	public List<CallInfo> loadMyCalls() {
		synchronized (lock) {
			List<CallInfo> result = new ArrayList<>();
			SQLiteDatabase db = handler.database.getReadableDatabase();
			Cursor c = db.query("calls", null, null, null, null, null, null);

			if (c == null)
				return new ArrayList<>();

			if (!c.moveToFirst()) {
				c.close();
				db.close();
				return result;
			}

			do {
				try {
					result.add(cursor2call(c, true));
				} catch (RuntimeException e) {
					Logger.e(e);
					break;
				}
			} while (c.moveToNext());

			c.close();
			db.close();

			for (AndroidCallInfo aci : androidCallsDatabase.loadCalls()) {
				for (CallInfo ci : result) {
					if (ci.androidId == aci.id) {
						CallInfo.appendAndroidCallToCall(aci, ci);
						break;
					}
				}

			}

			return result;
		}
	}

	public List<CallInfo> loadCallsWithQuery(Long androidCallTimestamp, int size, boolean isLessThan) {
		return fillCallsByMyDatabase(androidCallsDatabase.loadCallsWithQuery(androidCallTimestamp, size, isLessThan));
	}

	public List<CallInfo> loadCallsWithQuery(Long androidCallTimestamp, int size) {
		return fillCallsByMyDatabase(androidCallsDatabase.loadCallsWithQuery(androidCallTimestamp, size));
	}

	public List<CallInfo> getCallsByNumber(String number) {
		return fillCallsByMyDatabase(androidCallsDatabase.getCallsByNumber(number));
	}

	// Reuses the batch merge for a single Android call and returns its one merged entry.
	private CallInfo fillCallByMyDatabase(AndroidCallInfo aci) {
		List<AndroidCallInfo> l = new ArrayList<>();
		l.add(aci);
		return fillCallsByMyDatabase(l).get(0);
	}

	private List<CallInfo> fillCallsByMyDatabase(List<AndroidCallInfo> aci) {
		List<Long> ids = new ArrayList<>();
		for (AndroidCallInfo a : aci)
			ids.add(a.id);

		synchronized (lock) {
			List<CallInfo> result = new ArrayList<>(aci.size());
			SQLiteDatabase db = handler.database.getReadableDatabase();
			StringBuilder detailsArray = new StringBuilder();
			detailsArray.append("uid IN (");
			// Builds a clause such as "uid IN (12,15,20)" from the Android call ids. The ids are
			// longs, so no quoting is needed. An empty input gives "uid IN ()", which SQLite
			// accepts and which matches no row.
			for (long a : ids)
				detailsArray.append(a + ",");

			String query = detailsArray.toString();
			if (query.endsWith(","))
				query = query.substring(0, query.length() - 1);

			query += ")";
			Cursor c = db.query("calls", null, query, null, null, null, null);

			if (c == null) {
				db.close();
				return new ArrayList<>();
			}

			// None of these calls has a local row, so each is built from Android data. Its comment
			// is looked up by Android id, as there is no local id.
			if (!c.moveToFirst()) {
				for (AndroidCallInfo ac : aci)
					result.add(callFromLogOnly(ac));

				c.close();
				db.close();
				return result;
			}

			List<CallInfo> cursorList = new ArrayList<>();
			do {
				try {
					cursorList.add(cursor2call(c, true));
				} catch (RuntimeException e) {
					Logger.e(e);
					break;
				}
			} while (c.moveToNext());

			c.close();
			db.close();

			// Keeps one entry per Android call. A call with a local row gets the Android fields
			// merged into that row; a call without one is built from Android data, with its comment
			// looked up by Android id.
			for (AndroidCallInfo aci2 : aci) {
				boolean isAlreadyPut = false;
				for (CallInfo ci : cursorList) {
					if (ci.androidId == aci2.id) {
						CallInfo.appendAndroidCallToCall(aci2, ci);
						result.add(ci);
						isAlreadyPut = true;
						break;
					}
				}

				if (!isAlreadyPut)
					result.add(callFromLogOnly(aci2));
			}

			if (result.size() > 1) {
				Collections.sort(result, (lhs, rhs) -> {
					if (lhs.androidId < rhs.androidId)
						return 1;
					return -1;
				});
			}

			return result;

		}
	}

	// A call with no local row, built from Android data, with its comment looked up by Android id.
	private CallInfo callFromLogOnly(AndroidCallInfo ac) {
		CallInfo ci = new CallInfo(ac);
		CommentInfo ci2 = handler.commentsTable.getOnlyCommentByAndroidId(ac.id);
		if (ci2 != null)
			ci.comment = ci2.body;
		return ci;
	}

	// Returns the new row's _id, or -1 when the insert fails. Every status flag starts at 0, so
	// the call is pending for the report and for each upload.
	public long insertNewCallToDb(long android_id, long pseudo_call_id, String filePath, int simSlotIndex, String simCarrierName, String simNumber) {
		synchronized (lock) {
			SQLiteDatabase db = null;
			long l;
			try {
				db = handler.database.getWritableDatabase();
				ContentValues contentValues = new ContentValues();
				contentValues.put("uid", android_id);
				contentValues.put("pid", pseudo_call_id);
				contentValues.put("filePath", filePath);
				contentValues.put("bIgnored", 0);
				contentValues.put("bAddedToReport", 0);
				contentValues.put("bSentToDropbox", 0);
				contentValues.put("bSentToGdrive", 0);

				contentValues.put("simSlotIndex", simSlotIndex);
				contentValues.put("simCarrierName", simCarrierName);
				contentValues.put("simNumber", simNumber);
				l = db.insert("calls", null, contentValues);
			} catch (Exception e) {
				Logger.e(e);
				l = -1;
			}
			if (db != null)
				db.close();
			return l;
		}
	}

	public void removeCall(long id) {
		synchronized (lock) {
			SQLiteDatabase db = handler.database.getWritableDatabase();
			// Keyed by the local _id, not by the Android call id stored in uid.
			db.delete("calls", "_id = ?", new String[]{"" + id});
			db.close();
		}
	}

	// Renders every row as "column: value" lines, with a blank line after each row.
	public String getTableAsString() {
		synchronized (lock) {
			SQLiteDatabase db = handler.database.getReadableDatabase();
			String tableString = String.format("Table %s:\n", "calls");
			Cursor allRows = db.rawQuery("SELECT * FROM calls", null);
			if (allRows.moveToFirst()) {
				String[] columnNames = allRows.getColumnNames();
				do {
					for (String name : columnNames) {
						tableString += String.format("%s: %s\n", name,
								allRows.getString(allRows.getColumnIndex(name)));
					}
					tableString += "\n";

				} while (allRows.moveToNext());
			}
			allRows.close();
			db.close();
			return tableString;
		}
	}

	public List<AndroidSmsInfo> getSmsHistory() {
		return androidSmsDatabase.getSmsHistory(ctx);
	}

	// Keyed by local _id. The flag and the link are written in one update, so they change
	// together.
	public void setCallWasUploadedToDropbox(long id, String link) {
		synchronized (lock) {
			SQLiteDatabase db = handler.database.getWritableDatabase();
			String whereClause = "_id" + " = ?";
			String[] whereArgs = new String[]{"" + id};
			ContentValues args = new ContentValues();
			args.put("bSentToDropbox", 1);
			args.put("audio_dropbox_link", link);
			db.update("calls", args, whereClause, whereArgs);
			db.close();
		}
	}

	public void setCallWasUploadedToGdrive(long id, String link) {
		synchronized (lock) {
			SQLiteDatabase db = handler.database.getWritableDatabase();
			String whereClause = "_id" + " = ?";
			String[] whereArgs = new String[]{"" + id};
			ContentValues args = new ContentValues();
			args.put("bSentToGdrive", 1);
			args.put("audio_gdrive_link", link);
			db.update("calls", args, whereClause, whereArgs);
			db.close();
		}
	}

	public void setCallWasUploadedToObnodor(long id, String link) {
		synchronized (lock) {
			SQLiteDatabase db = handler.database.getWritableDatabase();
			String whereClause = "_id" + " = ?";
			String[] whereArgs = new String[]{"" + id};
			ContentValues args = new ContentValues();
			args.put("bSentToObnodor", 1);
			args.put("sAudioObnodorLink", link);
			// A count of 0 means no row has that _id. This is the only setter here that checks the
			// count.
			int changed = db.update("calls", args, whereClause, whereArgs);
			if (changed == 0)
				Logger.e("Failed to write 'setCallWasUploadedToObnodor' " + link);
			db.close();
		}
	}

	public void setCallError(long id, String errors) {
		synchronized (lock) {
			SQLiteDatabase db = handler.database.getWritableDatabase();
			String whereClause = "_id" + " = ?";
			String[] whereArgs = new String[]{"" + id};
			ContentValues args = new ContentValues();
			args.put("errors", errors);
			db.update("calls", args, whereClause, whereArgs);
			db.close();
		}
	}

	public void clearCallFilePath(long id) {
		synchronized (lock) {
			SQLiteDatabase db = handler.database.getWritableDatabase();
			String whereClause = "_id" + " = ?";
			String[] whereArgs = new String[]{"" + id};
			ContentValues args = new ContentValues();
			// Stores SQL NULL, so cursor2call later reads file as null.
			args.putNull("filePath");
			db.update("calls", args, whereClause, whereArgs);
			db.close();
		}
	}

	public void setCallWasAddedToHistoryReport(long id) {
		synchronized (lock) {
			SQLiteDatabase db = handler.database.getWritableDatabase();
			String whereClause = "_id" + " = ?";
			String[] whereArgs = new String[]{"" + id};
			ContentValues args = new ContentValues();
			try {
				args.put("bAddedToReport", 1);
			} catch (Exception e) {
				Logger.e(e);
			}
			db.update("calls", args, whereClause, whereArgs);
			db.close();
		}
	}

	public void setCallWasIgnored(long id) {
		synchronized (lock) {
			SQLiteDatabase db = handler.database.getWritableDatabase();
			String whereClause = "_id" + " = ?";
			String[] whereArgs = new String[]{"" + id};
			ContentValues args = new ContentValues();
			try {
				args.put("bIgnored", 1);
			} catch (Exception e) {
				Logger.e(e);
			}
			db.update("calls", args, whereClause, whereArgs);
			db.close();
		}
	}

	public void updateCallObnodorData(long callId, String link, String name) {
		synchronized (lock) {
			SQLiteDatabase db = handler.database.getWritableDatabase();

			String whereClause = BaseColumns._ID + " = ?";
			String[] whereArgs = {String.valueOf(callId)};

			ContentValues cv = new ContentValues();
			cv.put("contact_obnodor_link", link);
			cv.put("contact_obnodor_name", name);
			db.update("calls", cv, whereClause, whereArgs);
			db.close();
		}
	}

	// Maps one row of "calls". A flag reads true only when stored as exactly 1. With
	// includeComment the comment is never null, just "" when none exists. Callers catch the
	// RuntimeException a bad row raises and stop reading at that row.
	private CallInfo cursor2call(Cursor cursor, boolean includeComment) {
		CallInfo c = new CallInfo();
		c.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		c.androidId = cursor.getLong(cursor.getColumnIndex("uid"));
		c.pseudoId = cursor.getLong(cursor.getColumnIndex("pid"));
		c.file = cursor.getString(cursor.getColumnIndex("filePath"));
		c.ignored = cursor.getInt(cursor.getColumnIndex("bIgnored")) == 1;
		c.addedToReport = cursor.getInt(cursor.getColumnIndex("bAddedToReport")) == 1;
		c.audioSentToObnodor = cursor.getInt(cursor.getColumnIndex("bSentToObnodor")) == 1;
		c.obnodorLink = cursor.getString(cursor.getColumnIndex("sAudioObnodorLink"));
		c.audioSentToDropbox = cursor.getInt(cursor.getColumnIndex("bSentToDropbox")) == 1;
		c.audioSentToGDrive = cursor.getInt(cursor.getColumnIndex("bSentToGdrive")) == 1;
		c.dropboxLink = cursor.getString(cursor.getColumnIndex("audio_dropbox_link"));
		c.gdriveLink = cursor.getString(cursor.getColumnIndex("audio_gdrive_link"));
		c.contactObnodorLink = cursor.getString(cursor.getColumnIndex("contact_obnodor_link"));
		c.contactObnodorName = cursor.getString(cursor.getColumnIndex("contact_obnodor_name"));

		c.simSlotId = cursor.getInt(cursor.getColumnIndex("simSlotIndex"));
		c.simCarrierName = cursor.getString(cursor.getColumnIndex("simCarrierName"));
		c.simNumber = cursor.getString(cursor.getColumnIndex("simNumber"));

		c.uploadAttempts = cursor.getInt(cursor.getColumnIndex("uploadAttempts"));
		c.errors = cursor.getString(cursor.getColumnIndex("errors"));

		if (includeComment) {
			CommentInfo ci = handler.commentsTable.getOnlyCommentByCallId(c.id);
			if (ci != null)
				c.comment = ci.body;
			else
				c.comment = "";
		}
		return c;
	}

	// The query runs off the main thread, and onPostExecute hands the result to callback on the
	// main thread.
	private class LoadCallsWithQuery extends AsyncTask<Void, Void, List<CallInfo>> {
		private Long timeMillis;
		private int size;
		private Callback<List<CallInfo>> callback;

		public LoadCallsWithQuery(Long timeMillis, int size, Callback<List<CallInfo>> callback) {
			this.timeMillis = timeMillis;
			this.size = size;
			this.callback = callback;
		}

		@Override
		protected List<CallInfo> doInBackground(Void... voids) {
			return loadCallsWithQuery(timeMillis, size);
		}

		@Override
		protected void onPostExecute(List<CallInfo> callInfos) {
			super.onPostExecute(callInfos);
			callback.run(callInfos);
		}
	}

	private class GetCallsByNumber extends AsyncTask<Void, Void, List<CallInfo>> {
		Callback<List<CallInfo>> callback;
		String number;

		GetCallsByNumber(String number, Callback<List<CallInfo>> callback) {
			this.number = number;
			this.callback = callback;
		}

		@Override
		protected List<CallInfo> doInBackground(Void... voids) {
			return getCallsByNumber(number);
		}

		@Override
		protected void onPostExecute(List<CallInfo> callInfos) {
			super.onPostExecute(callInfos);
			callback.run(callInfos);

		}
	}

	// Returns the active subscription whose ICC ID contains the SIM serial number; when several
	// match, the last one wins. Returns null below API 23, when no SIM is active, or when nothing
	// matches.
	public SubscriptionInfo getSimInfoByAccountId(Context context) {
		SubscriptionInfo simInfo = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
			List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = telephonyManager.getSimSerialNumber();

			// the list is null when no SIM is active
			if (subscriptionInfoList != null) {
				for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
					if (subscriptionInfo.getIccId() != null && number != null && subscriptionInfo.getIccId().contains(number)) {
						simInfo = subscriptionInfo;
					}
				}
			}
		}

		return simInfo;
	}

}
