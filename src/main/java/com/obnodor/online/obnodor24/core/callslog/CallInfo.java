package com.obnodor.online.obnodor24.core.callslog;

import com.obnodor.online.obnodor24.common.android.modules.AndroidCallsDatabase.AndroidCallInfo;

public class CallInfo {
    public long id;
    public long androidId;
    public long pseudoId;
    public String file;
    public boolean ignored;
    public boolean addedToReport;
    public boolean audioSentToObnodor;
    public String obnodorLink;
    public boolean audioSentToDropbox;
    public boolean audioSentToGDrive;
    public String dropboxLink;
    public String gdriveLink;
    public String contactObnodorLink;
    public String contactObnodorName;
    public int simSlotId;
    public String simCarrierName;
    public String simNumber;
    public int uploadAttempts;
    public String errors;
    public String comment;
    public String name;
    public String number;
    public long dateInMillis;
    public long durationInSec;
    public int type;

    public CallInfo() {}

    // A call known only from the call log: no local row, so id stays 0.
    public CallInfo(AndroidCallInfo call) {
        appendAndroidCallToCall(call, this);
    }

    public static CallInfo fromAndroidCall(AndroidCallInfo call) {
        return new CallInfo(call);
    }

    // Copies the call-log fields into a call read from the local table; its local fields stay.
    public static void appendAndroidCallToCall(AndroidCallInfo from, CallInfo to) {
        to.androidId = from.id;
        to.name = from.cachedName;
        to.number = from.number;
        to.dateInMillis = from.date;
        to.durationInSec = from.duration;
        to.type = from.type;
    }
}
