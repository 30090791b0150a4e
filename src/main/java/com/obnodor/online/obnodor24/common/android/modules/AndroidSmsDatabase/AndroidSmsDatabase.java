package com.obnodor.online.obnodor24.common.android.modules.AndroidSmsDatabase;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import dev.gardetia.lib.util.Logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's SMS inbox.
 */
public class AndroidSmsDatabase {

  /**
   * Received messages, oldest first, so a caller keeping the last match keeps the newest. Without
   * the READ_SMS permission the list is empty.
   */
  public List<AndroidSmsInfo> getSmsHistory(Context ctx) {
    List<AndroidSmsInfo> result = new ArrayList<>();
    Cursor cursor = null;
    try {
      cursor = ctx.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
          new String[]{Telephony.Sms.BODY, Telephony.Sms.DATE}, null, null, Telephony.Sms.DATE + " ASC");
    } catch (SecurityException e) {
      Logger.e(e);
    }

    if (cursor == null) return result;

    while (cursor.moveToNext()) {
      AndroidSmsInfo sms = new AndroidSmsInfo();
      sms.body = cursor.getString(0);
      sms.date = cursor.getLong(1);
      result.add(sms);
    }

    cursor.close();
    return result;
  }
}
