package com.obnodor.online.obnodor24.common.android.modules.AndroidCallsDatabase;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;

import dev.gardetia.lib.util.Logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the system call log. Every query holds one static lock, so queries from all instances run
 * one at a time.
 */
public class AndroidCallsDatabase {
  private static final Uri URI = CallLog.Calls.CONTENT_URI;
  private static final Object lock = new Object();

  /*
  *
  * Columns
  *
  * */

  private String[] projectionCall = new String[] {
      CallLog.Calls._ID,
      CallLog.Calls.CACHED_NAME,
      CallLog.Calls.NUMBER,
      CallLog.Calls.DATE,
      CallLog.Calls.DURATION,
      CallLog.Calls.TYPE,
  };


  /*
  *
  * Dependencies
  *
  * */
  private Context context;

  public AndroidCallsDatabase(Context ctx) {
    this.context = ctx;

    // PHONE_ACCOUNT_ID exists only from API 21. It is fetched, but cursor2AndroidCallInfo never
    // reads it.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
      projectionCall = new String[] {
          CallLog.Calls._ID,
          CallLog.Calls.CACHED_NAME,
          CallLog.Calls.NUMBER,
          CallLog.Calls.DATE,
          CallLog.Calls.DURATION,
          CallLog.Calls.TYPE,
          CallLog.Calls.PHONE_ACCOUNT_ID,
      };
    }
  }

  /*
  *
  * Queries
  *
  * */
  public AndroidCallInfo getLastCall() {
    synchronized (lock) {
      // Highest _ID first, meaning the most recently inserted row, which is not necessarily the
      // latest by DATE.
      final String cSortOrder = CallLog.Calls._ID + " DESC";
      Cursor cursor = context.getContentResolver().query(URI, projectionCall, null, null, cSortOrder);

      // Returns null when the provider gives no cursor. loadCalls returns an empty list in that
      // case instead.
      if (cursor == null) return null;

      AndroidCallInfo call = null;
      if (cursor.moveToNext()) {
        call = cursor2AndroidCallInfo(cursor);
      }

      cursor.close();
      return call;
    }
  }

  /**
   * limit counts returned rows. A limit of 0 or less never equals i, so every row is read.
   */
  public ArrayList<AndroidCallInfo> getLastAddedCalls(int limit) {
    synchronized (lock) {
      final String cSortOrder = CallLog.Calls._ID + " DESC";

      int i = 0;
      ArrayList<AndroidCallInfo> ret = new ArrayList<AndroidCallInfo>();

      Cursor cursor = context.getContentResolver().query(URI, projectionCall, null, null, cSortOrder);

      // A missing cursor gives null here, but no matching rows gives an empty list.
      if (cursor == null) return null;

      while (cursor.moveToNext()) {
        i++;
        AndroidCallInfo pcall = cursor2AndroidCallInfo(cursor);
        ret.add(pcall);
        if (i == limit) {
          break;
        }
      }

      cursor.close();
      return ret;
    }
  }

  public AndroidCallInfo getCallById(long id) {
    synchronized (lock) {
      final String cSelection = CallLog.Calls._ID + " = ?"; // not CALL_ID
      final String[] cSelectArgs = {id + ""};
      Cursor cursor = context.getContentResolver().query(URI, projectionCall, cSelection, cSelectArgs, null);
      AndroidCallInfo call = null;

      if (cursor == null) return null;

      // No row with this id gives null.
      if (cursor.moveToFirst()) {
        call = cursor2AndroidCallInfo(cursor);
      } else {
        cursor.close();
        return null;
      }
      cursor.close();
      return call;
    }
  }

  public List<AndroidCallInfo> loadCalls() {
    synchronized (lock) {
      final String cSortOrder = CallLog.Calls.DATE + " ASC";

      Cursor cursor = context.getContentResolver().query(URI, projectionCall, null, null, cSortOrder);

      if (cursor == null) {
        return new ArrayList<AndroidCallInfo>(0);
      }

      List<AndroidCallInfo> calls = createArrayListOfCalls(cursor);
      cursor.close();
      return calls;
    }
  }

  public List<AndroidCallInfo> loadCallsWithQuery(Long parSince, int limit){
    return loadCallsWithQuery(parSince, limit, false);
  }

  public List<AndroidCallInfo> loadCallsWithQuery(Long parSince, int limit, boolean greater) {
    synchronized (lock){
      // parSince must not be null, because comparing it to 0L unboxes it. A value of 0 means no
      // date filter: an empty selection and no arguments. Otherwise greater selects calls after
      // parSince, else calls before it.
      final String cSelection = parSince == 0L ? "" : greater ? CallLog.Calls.DATE + " > ?" : CallLog.Calls.DATE + " < ?";
      final String[] cSelectionArgs = parSince == 0 ? new String[0] : new String[]{ String.valueOf(parSince) };

      // A limit of 0 adds no LIMIT clause. A limit of 50 gives "date DESC LIMIT 50".
      final String cSortOrder = CallLog.Calls.DATE + " DESC " + (limit == 0 ? "" : ("LIMIT " + limit ));

      /*
      *
      * On Android O and newer the selection and limit are passed as query arguments
      *
      * */

      Cursor cursor = null;
      try{
        // From API 26 the Bundle form is used, with the same order and, for a limit other than
        // 0, the same limit.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
          Bundle queryArgs = new Bundle();
          queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, cSelection);
          queryArgs.putStringArray(
              ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
              cSelectionArgs
          );
          queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, CallLog.Calls.DATE + " DESC");
          if (limit != 0) queryArgs.putInt(
              ContentResolver.QUERY_ARG_LIMIT,
              limit
          );
          cursor = this.context.getContentResolver().query(
              URI,
              projectionCall,
              queryArgs,
              null
          );
        }else{
          cursor = context.getContentResolver().query(URI, projectionCall, cSelection, cSelectionArgs, cSortOrder);
        }

      }catch(Exception ex){
        // Any query failure is logged and ends in an empty list.
        Logger.e(ex);
      }

      if (cursor == null) {
        return new ArrayList<AndroidCallInfo>(0);
      }

      List<AndroidCallInfo> calls = createArrayListOfCalls(cursor);
      cursor.close();

      return calls;
    }
  }

  public List<AndroidCallInfo> getCallsByNumber(String number) {
    synchronized (lock) {
      String normalizedNumberWithoutCountry;
      String normalizedNumberWithPlus;

      // Also match the number written with or without the +38 country prefix
      String cSelection = CallLog.Calls.NUMBER + " = ? or " + CallLog.Calls.NUMBER + " = ?";
      // The second argument matches the other spelling of the number. 10 digits "0123456789" also
      // matches "+380123456789". 12 digits "380123456789" matches "+380123456789". 13 characters
      // "+380123456789" matches "0123456789". Any other length compares against "". number must
      // not be null.
      normalizedNumberWithoutCountry = number.length() == 10 ? "+38" + number : "";
      normalizedNumberWithPlus = number.length() == 12 ? "+" + number : normalizedNumberWithoutCountry;

      final String[] cSelectArgs = {
          number,
          number.length() == 13 ? number.substring(3) : normalizedNumberWithPlus
      };

      Cursor cursor = null;
      try{
        cursor = context.getContentResolver().query(URI, projectionCall, cSelection, cSelectArgs, CallLog.Calls._ID + " DESC");
      }catch (SecurityException securityException){
        Logger.e(securityException);
      }

      if (cursor == null) {
        return new ArrayList<AndroidCallInfo>(0);
      }

      List<AndroidCallInfo> calls = createArrayListOfCalls(cursor);
      cursor.close();

      return calls;
    }
  }

  /**
   * A row that fails to convert is logged and skipped, and the remaining rows are still returned.
   */
  private List<AndroidCallInfo> createArrayListOfCalls(Cursor cursor) {
    List<AndroidCallInfo> returnCalls = new ArrayList<>();

    if (cursor != null && cursor.moveToFirst()) {
      do {
        try{
          AndroidCallInfo call = cursor2AndroidCallInfo(cursor);
          returnCalls.add(call);
        }catch (Exception ex){
          Logger.e(ex);
        }
      } while (cursor.moveToNext());
    }

    return returnCalls;
  }

  /*
  *
  * Utils
  *
  * */
  AndroidCallInfo cursor2AndroidCallInfo(Cursor cursor) {
    long info_id = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));
    String info_cached_name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
    String info_number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
    long info_date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
    long info_duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
    int info_type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));

    // Removes every non-digit, so "+38 (012) 345" becomes "38012345". A null NUMBER throws here,
    // and createArrayListOfCalls skips that row.
    info_number = info_number.replaceAll("[^0-9]+", "");
    // A missing contact name falls back to the digits-only number, so cachedName is never null.
    if(info_cached_name == null) info_cached_name = info_number;

    return new AndroidCallInfo(
        info_id,
        info_cached_name,
        info_number,
        info_date,
        info_duration,
        info_type
    );
  }
}
