package com.obnodor.online.obnodor24.common.android.modules.AndroidSmsDatabase;

/**
 * One received SMS: its text and when it arrived, in milliseconds.
 */
public class AndroidSmsInfo {
  public String body;
  public long date;
}
