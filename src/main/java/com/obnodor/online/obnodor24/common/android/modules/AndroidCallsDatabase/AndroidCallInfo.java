package com.obnodor.online.obnodor24.common.android.modules.AndroidCallsDatabase;

/**
 * Row from the system call log. When built by AndroidCallsDatabase, number holds digits only and
 * cachedName falls back to that number.
 */
public class AndroidCallInfo {
  public long id;
  public String cachedName;
  public String number;
  public int type;
  public long date;
  public long duration;

  public AndroidCallInfo() {
  }

  /*
  *
  * Friend Constructor
  *
  * */
  AndroidCallInfo(long id, String cachedName, String number, long date, long duration, int type) {
    this.id = id;
    this.cachedName = cachedName;
    this.number = number;
    this.date = date;
    this.duration = duration;
    this.type = type;
  }

  /**
   * Copies only id, number, type and date. The target's cachedName and duration keep their values.
   */
  public void copyTo(AndroidCallInfo target) {
    target.id = this.id;
    target.number = this.number;
    target.type = this.type;
    target.date = this.date;
  }

  @Override
  public String toString() {
    return "AndroidCallInfo{" +
        "id=" + id +
        ", cachedName='" + cachedName + '\'' +
        ", number='" + number + '\'' +
        ", type=" + type +
        ", date=" + date +
        ", duration=" + duration +
        '}';
  }
}
