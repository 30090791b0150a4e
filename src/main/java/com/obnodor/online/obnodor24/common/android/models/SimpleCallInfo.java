package com.obnodor.online.obnodor24.common.android.models;

import com.obnodor.online.obnodor24.common.android.modules.AndroidCallsDatabase.AndroidCallInfo;

/**
 * Call record with SIM details. The SIM fields stay 0 and null unless a caller fills them.
 */
public class SimpleCallInfo{
  public long androidId;
  public String number;
  public int type;
  public long date;
  public long duration;

  public int simSlotIndex;
  public String simCarrierName;
  public String simNumber;

  public SimpleCallInfo() {}

  /*
  *
  * Friend Constructor
  *
  * */

  SimpleCallInfo(long id, String number, int type, long date, long duration,
                 int sim_slot_index, String sim_carrier_name, String sim_number) {
    this.androidId = id;
    this.number = number;
    this.type = type;
    this.date = date;
    this.duration = duration;
    this.simSlotIndex = sim_slot_index;
    this.simCarrierName = sim_carrier_name;
    this.simNumber = sim_number;
  }

  /**
   * Copies all eight fields into target. Strings are shared, not duplicated.
   */
  public void copyTo(SimpleCallInfo target) {
    target.androidId = this.androidId;
    target.number = this.number;
    target.type = this.type;
    target.date = this.date;
    target.duration = this.duration;
    target.simSlotIndex = this.simSlotIndex;
    target.simCarrierName = this.simCarrierName;
    target.simNumber = this.simNumber;
  }

  /**
   * cachedName is not carried over, and simSlotIndex, simCarrierName and simNumber keep their
   * defaults of 0 and null.
   */
  public static SimpleCallInfo fromAndroidCall(AndroidCallInfo call){
    SimpleCallInfo simpleCallInfo = new SimpleCallInfo();
    simpleCallInfo.androidId = call.id;
    simpleCallInfo.number = call.number;
    simpleCallInfo.type = call.type;
    simpleCallInfo.date = call.date;
    simpleCallInfo.duration = call.duration;
    return simpleCallInfo;
  }
}
