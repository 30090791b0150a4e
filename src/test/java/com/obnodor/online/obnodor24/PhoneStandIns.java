package com.obnodor.online.obnodor24;

import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import org.robolectric.Robolectric;

import stubs.CallLogProvider;
import stubs.ContactsProvider;
import stubs.SmsProvider;

/** Registers the stand-ins of the phone's call log, contacts and SMS providers, empty. */
public final class PhoneStandIns {
  private PhoneStandIns() {}

  public static void install() {
    Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    Robolectric.setupContentProvider(SmsProvider.class, Telephony.Sms.CONTENT_URI.getAuthority());
  }
}
