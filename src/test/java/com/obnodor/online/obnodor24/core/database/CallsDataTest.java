/*
 * Tests the calls data layer against the phone's call log, its SMS inbox and the app's own SQLite
 * file. Before each test PhoneStandIns.install() runs, and rows are put into the providers through
 * the ContentResolver. CallsTable merges call-log rows with its local rows and comments,
 * AndroidCallsDatabase answers ordering and range queries, IgnoresTable and CallsDatabaseSingleton
 * match numbers, and ObnodorDatabase creates or upgrades the file. The upgrade test writes an
 * older file at the app's database path and reopens it, so it first closes the connection held by
 * GlobalVariables.database.
 */
package com.obnodor.online.obnodor24.core.database;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog.Calls;
import android.provider.Telephony.Sms;

import com.obnodor.online.obnodor24.AppTestCase;
import com.obnodor.online.obnodor24.PhoneStandIns;
import com.obnodor.online.obnodor24.common.android.modules.AndroidCallsDatabase.AndroidCallInfo;
import com.obnodor.online.obnodor24.common.android.modules.AndroidCallsDatabase.AndroidCallsDatabase;
import com.obnodor.online.obnodor24.common.android.modules.AndroidSmsDatabase.AndroidSmsInfo;
import com.obnodor.online.obnodor24.core.GlobalVariables;
import com.obnodor.online.obnodor24.core.callslog.CallInfo;
import com.obnodor.online.obnodor24.core.database.tables.CallsTable;
import com.obnodor.online.obnodor24.core.database.tables.IgnoresTable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CallsDataTest extends AppTestCase {

  @Before
  public void phone() {
    PhoneStandIns.install();
  }

  /**
   * Inserts one call-log row with a 30-second duration and returns the id the provider gave it,
   * the one CallInfo keeps as androidId.
   */
  private static long call(String number, String name, long date, int type) {
    ContentValues v = new ContentValues();
    v.put(Calls.NUMBER, number);
    v.put(Calls.CACHED_NAME, name);
    v.put(Calls.DATE, date);
    v.put(Calls.DURATION, 30);
    v.put(Calls.TYPE, type);
    // parseId reads the id from the last path segment of the URI that insert returns.
    return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(Calls.CONTENT_URI, v));
  }

  /**
   * Accepts both kinds of list: a CallInfo gives its androidId and anything else is cast to
   * AndroidCallInfo for its id, so a list of another type throws ClassCastException.
   */
  private static List<Long> ids(List<?> calls) {
    List<Long> ids = new ArrayList<>();
    for (Object c : calls)
      ids.add(c instanceof CallInfo ? ((CallInfo) c).androidId : ((AndroidCallInfo) c).id);
    return ids;
  }

  @Test
  public void callsListMergesLocalRowsWithTheCallLogAndTakesComments() throws Exception {
    long a = call("+380501234567", "Ann", 1000, Calls.INCOMING_TYPE);
    long b = call("0509999999", null, 2000, Calls.OUTGOING_TYPE);
    MyDatabaseHandler h = GlobalVariables.database;
    // The local row points at call a by its Android id; the returned local id is what the first
    // comment's uid refers to.
    long local = h.callsTable.insertNewCallToDb(a, 7, "/rec.mp3", 1, "Carrier", "111");
    SQLiteDatabase db = h.database.getWritableDatabase();
    // A comment keyed by uid belongs to a local call id; one keyed by aid belongs to a call-log
    // id.
    db.execSQL("insert into comments (uid, body) values (?, 'by call id')", new Object[]{local});
    db.execSQL("insert into comments (aid, body) values (?, 'by android id')", new Object[]{b});

    List<List<CallInfo>> got = new ArrayList<>();
    // The result arrives through the callback, not as a return value, so the test waits for the
    // list; it comes newest first, b (date 2000) before a (1000).
    h.callsTable.getCallsAsynchronouslyWithQuery(0L, 0, got::add);
    await(() -> !got.isEmpty());
    List<CallInfo> calls = got.get(0);
    assertEquals(asList(b, a), ids(calls));
    // Without a local row: call-log data alone, the number standing in for the missing name.
    CallInfo onlyLog = calls.get(0);
    // An id of 0 marks a call with no local row.
    assertEquals(0, onlyLog.id);
    assertEquals("0509999999", onlyLog.name);
    assertEquals("by android id", onlyLog.comment);
    // With a local row: its own fields plus the call-log ones, and its comment by call id.
    CallInfo merged = calls.get(1);
    assertEquals(local, merged.id);
    assertEquals("/rec.mp3", merged.file);
    assertEquals("Ann", merged.name);
    // The number comes back without the '+' it was stored with in the call log.
    assertEquals("380501234567", merged.number);
    assertEquals(1000, merged.dateInMillis);
    assertEquals(30, merged.durationInSec);
    assertEquals(Calls.INCOMING_TYPE, merged.type);
    assertEquals("by call id", merged.comment);
    // A call with no local row takes its comment by Android id.
    assertEquals("by android id", h.callsTable.getCallByAndroidId(b).comment);
  }

  @Test
  public void callLogQueriesAndNumberForms() {
    long a = call("+380501234567", "Ann", 3000, Calls.INCOMING_TYPE);
    long b = call("0501234567", null, 1000, Calls.OUTGOING_TYPE);
    long c = call("0671112233", null, 4000, Calls.MISSED_TYPE);
    long d = call("380931112233", null, 2000, Calls.INCOMING_TYPE);
    CallsTable t = GlobalVariables.database.callsTable;
    AndroidCallsDatabase log = t.androidCallsDatabase;

    // The local form 0501234567 finds both b and a, stored as 0501234567 and +380501234567.
    assertEquals(asList(b, a), ids(t.getCallsByNumber("0501234567")));
    // The international form without '+' finds only a, while the '+' form finds both, like the
    // local form.
    assertEquals(asList(a), ids(t.getCallsByNumber("380501234567")));
    assertEquals(asList(b, a), ids(t.getCallsByNumber("+380501234567")));
    // Nine digits alone find nothing here.
    assertEquals(asList(), ids(t.getCallsByNumber("501234567")));
    // getLastCallByNumber accepts the nine-digit tail that getCallsByNumber rejects, and it picks
    // b even though a's date 3000 is later.
    assertEquals(b, t.getLastCallByNumber("501234567").androidId);

    // getLastCall gives d, the row inserted last, not c with the latest date 4000.
    assertEquals(d, log.getLastCall().id);
    // The two rows inserted most recently, newest first: d then c.
    assertEquals(asList(d, c), ids(log.getLastAddedCalls(2)));
    assertEquals(Calls.MISSED_TYPE, log.getCallById(c).type);
    // An unknown id gives null rather than throwing.
    assertNull(log.getCallById(99));
    // loadCalls orders by date, oldest first: b 1000, d 2000, a 3000, c 4000.
    assertEquals(asList(b, d, a, c), ids(log.loadCalls()));
    // A start of 0 with count 2 gives the two newest by date, newest first: c 4000 then a 3000.
    assertEquals(asList(c, a), ids(log.loadCallsWithQuery(0L, 2)));
    // A start of 3000 gives only calls dated strictly before it, newest first: d 2000 then b 1000;
    // a at 3000 is left out, and a count of 0 still returns both.
    assertEquals(asList(d, b), ids(log.loadCallsWithQuery(3000L, 0)));
    // The extra true turns the bound round: of the calls after 1000 (d, a, c) the newest one, c,
    // is returned for count 1.
    assertEquals(asList(c), ids(log.loadCallsWithQuery(1000L, 1, true)));
  }

  @Test
  public void smsHistoryIsTheInboxOldestFirst() {
    // In the Telephony provider type 1 is an inbox message and type 2 a sent one.
    for (Object[] m : new Object[][]{{"Obnodor24: new", 2000, 1}, {"old", 1000, 1}, {"sent", 3000, 2}}) {
      ContentValues v = new ContentValues();
      v.put(Sms.BODY, (String) m[0]);
      v.put(Sms.DATE, (Integer) m[1]);
      v.put(Sms.TYPE, (Integer) m[2]);
      RuntimeEnvironment.getApplication().getContentResolver().insert(Sms.CONTENT_URI, v);
    }
    List<String> bodies = new ArrayList<>();
    for (AndroidSmsInfo s : GlobalVariables.database.callsTable.getSmsHistory())
      bodies.add(s.body + "@" + s.date);
    // The sent message is left out, and the two inbox messages come back oldest first whatever
    // order they were inserted in.
    assertEquals(asList("old@1000", "Obnodor24: new@2000"), bodies);
  }

  @Test
  public void ignoreListMatchesOnTheLastTenDigits() {
    IgnoresTable t = GlobalVariables.database.ignoresTable;
    t.insertNewIgnoreCall("Bob", "+38 (050) 123-45-67");
    t.insertNewIgnoreCall("Short", "12345");
    // The formatted number matches its digits 380501234567.
    assertTrue(t.isExistIgnoreCall("380501234567"));
    assertTrue(CallsDatabaseSingleton.isNumberInIgnoreList("050 123 45 67"));
    // +7 050 123-45-67 has the digits 70501234567, whose last ten, 0501234567, equal Bob's, so the
    // country code makes no difference.
    assertTrue(CallsDatabaseSingleton.isNumberInIgnoreList("+7 050 123-45-67"));
    // A number shorter than ten digits matches only as a whole: 12345 matches, while 012345 on the
    // next lines does not.
    assertTrue(CallsDatabaseSingleton.isNumberInIgnoreList("12345"));
    // Nine digits, 501234567, are not Bob's ten-digit tail 0501234567.
    assertFalse(CallsDatabaseSingleton.isNumberInIgnoreList("501234567"));
    assertFalse(CallsDatabaseSingleton.isNumberInIgnoreList("012345"));
    // null gives false rather than throwing.
    assertFalse(CallsDatabaseSingleton.isNumberInIgnoreList(null));
    // Deleting by the plain international number removes the entry added from the formatted input.
    t.deleteIgnoreCall("380501234567");
    assertFalse(CallsDatabaseSingleton.isNumberInIgnoreList("0501234567"));
  }

  /** Writes a file of an older version at the app's path, then opens it as the app does. */
  private static SQLiteDatabase upgrade(int version, String... sql) {
    File f = new File(ObnodorDatabase.getDBPath());
    // deleteDatabase also removes the journal files, so the old file is built from nothing.
    SQLiteDatabase.deleteDatabase(f);
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(f, null);
    for (String s : sql)
      old.execSQL(s);
    // setVersion writes the user_version that SQLiteOpenHelper compares with its own version to
    // decide whether to run onUpgrade.
    old.setVersion(version);
    old.close();
    // A new ObnodorDatabase opening the file runs the upgrade from the version set above.
    return new ObnodorDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
  }

  @Test
  public void databaseIsCreatedAndUpgraded() {
    MyDatabaseHandler h = GlobalVariables.database;
    assertEquals(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/databases/callslog",
        ObnodorDatabase.getDBPath());
    h.ignoresTable.insertNewIgnoreCall("Bob", "050-12");
    // getTableAsString writes the table name, then each row's columns as name: value lines and a
    // blank line after each row; the number 050-12 is kept as 05012.
    assertEquals("Table ignoredCalls:\n_id: 1\nignoreName: Bob\nignoreNumber: 05012\n\n",
        h.getTableAsString("ignoredCalls"));
    // Closed before the file is replaced underneath the shared handler.
    h.database.close();

    String oldCalls = "create table calls (_id integer primary key, uid integer)";
    String oldRow = "insert into calls (uid) values (5)";
    // Below 5 the tables are dropped with their rows and built at the current schema.
    SQLiteDatabase db = upgrade(4, oldCalls, oldRow, "create table comments (_id integer primary key)");
    assertEquals(0, DatabaseUtils.queryNumEntries(db, "calls"));
    // Each select throws SQLiteException if a column is absent, so running them without error
    // shows the rebuilt schema.
    db.rawQuery("select simNumber, uploadAttempts from calls", null).close();
    db.rawQuery("select aid, body from comments", null).close();
    db.rawQuery("select obnodorAdditionalDomain from PREFERENCES", null).close();
    db.close();
    // From 8 to 9 the rows stay and PREFERENCES gains the additional domain.
    db = upgrade(8, oldCalls, oldRow, "create table PREFERENCES (_id integer primary key, username text)");
    // The row inserted at version 8 is still there.
    assertEquals(1, DatabaseUtils.queryNumEntries(db, "calls"));
    db.rawQuery("select obnodorAdditionalDomain from PREFERENCES", null).close();
    db.close();
    // From 5 the rows stay, calls gains its upload columns and PREFERENCES is built.
    db = upgrade(5, oldCalls, oldRow);
    assertEquals(1, DatabaseUtils.queryNumEntries(db, "calls"));
    db.rawQuery("select uploadAttempts, errors from calls", null).close();
    db.rawQuery("select obnodorAdditionalDomain from PREFERENCES", null).close();
    db.close();
    // A database that can't be opened gives -1 for an insert.
    File f = new File(ObnodorDatabase.getDBPath());
    SQLiteDatabase.deleteDatabase(f);
    // A directory at the database path cannot be opened as a database.
    assertTrue(f.mkdir());
    // insertNewCallToDb reports that failure as -1 instead of throwing.
    assertEquals(-1, h.callsTable.insertNewCallToDb(1, 0, "/rec.mp3", 0, null, null));
    // The directory is removed so the path is free again.
    assertTrue(f.delete());
  }
}
