/*
 * Owns the app's SQLite database file. Nested constant classes name each table and column, and the
 * CREATE statements are built from those names. The framework calls onCreate or onUpgrade when it
 * opens the file. getInstance hands out a shared instance built on the application context. The
 * constructor also records the data directory, so getDBPath works only after an instance exists. A
 * schema change needs DB_VERSION raised, a matching onUpgrade step, and the CREATE string updated
 * for fresh installs.
 */
package com.obnodor.online.obnodor24.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ObnodorDatabase extends SQLiteOpenHelper {

	private static final String DB_NAME = "callslog";
	
	//Should be increased when database is updated
	private static final int DB_VERSION = 9;

	/**
	 * Each setting is its own column of the PREFERENCES table rather than a key/value row, so
	 * adding a setting means adding a column through both the CREATE string and an upgrade step.
	 */
	public static class PREFERENCES {
		public static final String TABLE_NAME = "PREFERENCES";
		public static final String ID = "_id";
		public static final String PREF_CURRENT_BUILD = "currentBuild";
		public static final String PREF_USERNAME = "username";
		public static final String PREF_IS_WIFI_ONLY = "bWifiOnly";
		public static final String PREF_IS_OBNODOR_SYNC_ENABLED = "bObnodorSyncEnabled";
		public static final String PREF_OBNODOR_LOGIN = "obnodorLogin";
		public static final String PREF_OBNODOR_PASS = "obnodorPass";
		public static final String PREF_OBNODOR_SERVER_DOMAIN = "obnodorDomain";
		public static final String PREF_OBNODOR_ADDITIONAL_SERVER_DOMAIN = "obnodorAdditionalDomain";
		public static final String PREF_OBNODOR_APIKEY = "obnodorApikey";
		public static final String PREF_OBNODOR_APIKEY_USER = "obnodorApikeyUser";
		public static final String PREF_OBNODOR_PBX_KEY = "obnodorPbxKey";
		public static final String PREF_OBNODOR_CALL_CONFIRMATION = "obnodorCallConfirmation";
		public static final String PREF_OBNODOR_SHOW_NOTIFICATION = "obnodorShowNotification";
		public static final String PREF_OBNODOR_DESKTOP_NOTIFICATION = "obnodorDesktopNotification";
		public static final String PREF_OBNODOR_DEBUG = "obnodorDebug";
		public static final String PREF_OBNODOR_SMS_CONFIRMATION = "obnodorSmsConfirmation";
		public static final String PREF_OBNODOR_CLOUD_PBX = "obnodorCloudPbx";
		public static final String PREF_SYNC_SHOWED = "syncShowed";
		public static final String PREF_SYNC_LAST_UPLOADED_CALL =
				"syncLastUploadedCall";
		public static final String PREF_SYNC_LAST_UPLOADED_SMS =
				"syncLastUploadedSms";
		public static final String PREF_FCM_TOKEN = "fcmToken";
		public static final String PREF_FCM_ID = "fcmId";

		public static final String PREF_CONFIG_CLOUD_ITEM = "configCloudItem";

		public static final String PREF_RECORD_CAPTURE_VOICE_CALLS = "recordCaptureCalls";
		public static final String PREF_RECORD_AUDIO_SOURCE = "recordAudioSource";
		public static final String PREF_RECORD_CONFIGURATION_TYPE = "recordConfigurationType";
		public static final String PREF_RECORD_OUTPUT_FORMAT = "recordOutputFormat";
		public static final String PREF_RECORD_INCREASE_VOLUME = "recordIncreaseVolume";
		public static final String PREF_RECORD_IS_USE_DIFFERENT_PROGRAM = "recordUseDifferentProgram";
		public static final String PREF_RECORD_DIFFERENT_PROGRAM_PATH = "recordDifferentProgramPath";
	}

	/**
	 * Note that ANDROID_ID is stored in the column "uid", the same column name COMMENTS uses for
	 * CALL_ID.
	 */
	public static class CALLS {
		public static final String TABLE_NAME = "calls";

		public static final String ID = "_id";
		public static final String PSEUDO_ID = "pid";
		public static final String ANDROID_ID = "uid";
		public static final String REC_FILE = "filePath";
		public static final String IS_IGNORED = "bIgnored";
		public static final String ADDED_TO_REPORT = "bAddedToReport";

		public static final String UPLOAD_ATTEMPTS = "uploadAttempts";
		public static final String ERRORS = "errors";

		public static final String AUDIO_SENT_TO_OBNODOR = "bSentToObnodor";
		public static final String AUDIO_OBNODOR_LINK = "sAudioObnodorLink";

		public static final String AUDIO_SENT_TO_DROPBOX = "bSentToDropbox";
		public static final String AUDIO_DROPBOX_LINK = "audio_dropbox_link";

		public static final String AUDIO_SENT_TO_GDRIVE = "bSentToGdrive";
		public static final String AUDIO_GDRIVE_LINK = "audio_gdrive_link";

		public static final String CONTACT_OBNODOR_NAME = "contact_obnodor_name";
		public static final String CONTACT_OBNODOR_LINK = "contact_obnodor_link";

		public static final String SIM_SLOT_INDEX = "simSlotIndex";
		public static final String SIM_CARRIER_NAME = "simCarrierName";
		public static final String SIM_NUMBER = "simNumber";
	}

	public static class COMMENTS {
		public static final String TABLE_NAME = "comments";

		public static final String ID = "_id";
		public static final String PSEUDO_ID = "pid";
		public static final String CALL_ID = "uid";
		public static final String ANDROID_CALL_ID = "aid";
		public static final String BODY = "body";
		public static final String ADDED_TO_REPORT = "bAddedToReport";
	}

	/**
	 * The table name is "ignoredCalls", while the columns are "ignoreName" and "ignoreNumber".
	 */
	public static class IGNORES {
		public static final String TABLE_NAME = "ignoredCalls";

		public static final String ID = "_id";
		public static final String NAME = "ignoreName";
		public static final String NUMBER = "ignoreNumber";
	}
	
	/**
	 * A fresh install puts errors before uploadAttempts. A table upgraded from version 5 gets the
	 * same two columns appended by onUpgrade in the reverse order, so code must read these columns
	 * by name, not by position.
	 */
	private static final String CREATE_CALLS_TABLE = "create table " + CALLS.TABLE_NAME + " (" 
			+ CALLS.ID + " integer primary key autoincrement, "
			+ CALLS.PSEUDO_ID + " integer, "
			+ CALLS.ANDROID_ID + " integer, "
			+ CALLS.REC_FILE + " text, "
			+ CALLS.IS_IGNORED + " boolean, "
			+ CALLS.ADDED_TO_REPORT + " boolean, "
			+ CALLS.AUDIO_SENT_TO_OBNODOR + " boolean," 
			+ CALLS.AUDIO_OBNODOR_LINK + " text, "
			+ CALLS.AUDIO_SENT_TO_DROPBOX + " boolean, "
			+ CALLS.AUDIO_DROPBOX_LINK + " text, "
			+ CALLS.AUDIO_SENT_TO_GDRIVE + " boolean, "
			+ CALLS.AUDIO_GDRIVE_LINK + " text, "
			+ CALLS.CONTACT_OBNODOR_NAME + " text,"
			+ CALLS.CONTACT_OBNODOR_LINK + " text, "
			+ CALLS.SIM_SLOT_INDEX + " integer,"
			+ CALLS.SIM_CARRIER_NAME + " text,"
			+ CALLS.SIM_NUMBER + " text,"
			+ CALLS.ERRORS + " text,"
			+ CALLS.UPLOAD_ATTEMPTS + " integer"
			+ ");";

	private static final String CREATE_CALLS_TABLE_IGNORE = "create table " + IGNORES.TABLE_NAME + " (" 
			+ IGNORES.ID + " integer primary key autoincrement, "
			+ IGNORES.NAME + " text, "
			+ IGNORES.NUMBER + " text " 
			+ ");";

	private static final String CREATE_COMMENTS_TABLE = "create table " + COMMENTS.TABLE_NAME + " (" 
			+ COMMENTS.ID + " integer primary key autoincrement, "
			+ COMMENTS.ANDROID_CALL_ID + " integer, "
			+ COMMENTS.CALL_ID + " integer, "
			+ COMMENTS.PSEUDO_ID + " integer, "
			+ COMMENTS.BODY + " text, " 
			+ COMMENTS.ADDED_TO_REPORT + " boolean " 
			+ ");";

	/**
	 * Already holds the additional server domain column, which is why upgrades from below 8 need
	 * no separate ALTER for it.
	 */
	private static final String CREATE_PREFERENCES_TABLE = "create table "
			+ PREFERENCES.TABLE_NAME + " ("
			+ PREFERENCES.ID + " integer primary key autoincrement, "
			+ PREFERENCES.PREF_CURRENT_BUILD + " integer, "
			+ PREFERENCES.PREF_USERNAME + " text, "
			+ PREFERENCES.PREF_IS_WIFI_ONLY + " boolean, "
			+ PREFERENCES.PREF_IS_OBNODOR_SYNC_ENABLED + " boolean, "
			+ PREFERENCES.PREF_OBNODOR_LOGIN + " text, "
			+ PREFERENCES.PREF_OBNODOR_PASS + " text, "
			+ PREFERENCES.PREF_OBNODOR_SERVER_DOMAIN + " text, "
			+ PREFERENCES.PREF_OBNODOR_ADDITIONAL_SERVER_DOMAIN + " text, "
			+ PREFERENCES.PREF_OBNODOR_APIKEY + " text, "
			+ PREFERENCES.PREF_OBNODOR_APIKEY_USER + " text, "
			+ PREFERENCES.PREF_OBNODOR_PBX_KEY + " text, "
			+ PREFERENCES.PREF_OBNODOR_CALL_CONFIRMATION + " boolean, "
			+ PREFERENCES.PREF_OBNODOR_SHOW_NOTIFICATION + " boolean, "
			+ PREFERENCES.PREF_OBNODOR_DESKTOP_NOTIFICATION + " boolean, "
			+ PREFERENCES.PREF_OBNODOR_DEBUG + " boolean, "
			+ PREFERENCES.PREF_OBNODOR_SMS_CONFIRMATION + " boolean, "
			+ PREFERENCES.PREF_OBNODOR_CLOUD_PBX + " boolean, "
			+ PREFERENCES.PREF_SYNC_SHOWED + " boolean, "
			+ PREFERENCES.PREF_SYNC_LAST_UPLOADED_CALL + " integer, "
			+ PREFERENCES.PREF_SYNC_LAST_UPLOADED_SMS + " integer, "
			+ PREFERENCES.PREF_FCM_TOKEN + " text, "
			+ PREFERENCES.PREF_FCM_ID + " text, "
			+ PREFERENCES.PREF_CONFIG_CLOUD_ITEM + " integer, "
			+ PREFERENCES.PREF_RECORD_CAPTURE_VOICE_CALLS + " boolean, "
			+ PREFERENCES.PREF_RECORD_AUDIO_SOURCE + " integer, "
			+ PREFERENCES.PREF_RECORD_CONFIGURATION_TYPE + " integer, "
			+ PREFERENCES.PREF_RECORD_OUTPUT_FORMAT + " integer, "
			+ PREFERENCES.PREF_RECORD_INCREASE_VOLUME + " boolean, "
			+ PREFERENCES.PREF_RECORD_IS_USE_DIFFERENT_PROGRAM + " boolean, "
			+ PREFERENCES.PREF_RECORD_DIFFERENT_PROGRAM_PATH + " text "
			+ ");";


	private static ObnodorDatabase sInstance;
	/**
	 * Static and filled in by the constructor, so every instance overwrites it with the same
	 * directory. Until one is built, getDBPath sees null.
	 */
	private static String DB_PATH;

	public ObnodorDatabase(Context context) {

		// Passing the name and version lets SQLiteOpenHelper compare the stored version with
		// DB_VERSION when the file is opened, and call onCreate or onUpgrade as needed.
		super(context, DB_NAME, null, DB_VERSION);
		DB_PATH = context.getApplicationInfo().dataDir +  "/databases/";

	}

	/**
	 * Wraps the argument's application context, so whichever caller comes first fixes the context
	 * for the shared instance.
	 */
	public static ObnodorDatabase getInstance( Context context ) {
		if( sInstance == null ) {
			sInstance = new ObnodorDatabase(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Runs only when no database file exists, and creates all four tables directly at the current
	 * schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(CREATE_CALLS_TABLE);
		db.execSQL(CREATE_CALLS_TABLE_IGNORE);
		db.execSQL(CREATE_COMMENTS_TABLE);

		db.execSQL(CREATE_PREFERENCES_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion)
	{
		// Schemas older than 5 are not migrated. The calls, comments and ignores tables are
		// dropped along with their rows, and onCreate rebuilds all four tables, including
		// PREFERENCES, which those versions never had.
		if(oldVersion<5)
		{		
			db.execSQL("DROP TABLE IF EXISTS " + CALLS.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + COMMENTS.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + IGNORES.TABLE_NAME);
			onCreate(db);
		}
		else {

			// Runs for an upgrade from 5.
			if (oldVersion < 6) {
				db.execSQL("ALTER TABLE " + CALLS.TABLE_NAME + " ADD "
						+ CALLS.UPLOAD_ATTEMPTS + " integer");
				db.execSQL("ALTER TABLE " + CALLS.TABLE_NAME + " ADD "
						+ CALLS.ERRORS + " text");
			}

			// Runs for an upgrade from below 8. The table is built with the column of version 9.
			if (oldVersion < 8) {
				db.execSQL(CREATE_PREFERENCES_TABLE);
			}

			// Runs for an upgrade from 8, whose PREFERENCES table lacks the additional domain.
			if (oldVersion == 8) {
				// Tested with == rather than < because a version below 8 has just received the
				// full PREFERENCES table, and adding the column again would fail as a duplicate.
				db.execSQL("ALTER TABLE " + PREFERENCES.TABLE_NAME + " ADD "
						+ PREFERENCES.PREF_OBNODOR_ADDITIONAL_SERVER_DOMAIN + " text");
			}
		}
	}

	/**
	 * Joins the recorded directory with the database name to give the file's full path.
	 */
	public static String getDBPath( ) {
		return DB_PATH + DB_NAME;
	}
}
