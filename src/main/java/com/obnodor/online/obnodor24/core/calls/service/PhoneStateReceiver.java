package com.obnodor.online.obnodor24.core.calls.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;

import com.obnodor.online.obnodor24.common.android.models.SimpleCallInfo;
import com.obnodor.online.obnodor24.core.GlobalVariables;
import com.obnodor.online.obnodor24.core.MySettings;
import com.obnodor.online.obnodor24.core.calls.CallListenerManager.CallListenerManager;
import com.obnodor.online.obnodor24.core.database.CallsDatabaseSingleton;
import com.obnodor.online.obnodor24.core.database.tables.CallsTable;
import com.obnodor.online.obnodor24.ui.DialogOnTop;
import com.obnodor.online.obnodor24.ui.DialogOnTopActivity;

import dev.gardetia.lib.util.Logging.Logger;

import java.util.Date;

/**
 * Follows the phone's call state: shows the caller while it rings, snapshots the recordings
 * folder when the call starts and looks for the call's recording when it ends.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    // Android builds a new receiver for each broadcast, so the call in progress is kept here.
    private static SimpleCall call;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        Logger.i("phone state " + state);

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            // Android 9+ sends each state twice, once without the number; that copy is skipped.
            if (number == null) return;
            call = new SimpleCall();
            call.number = number;
            if (!CallsDatabaseSingleton.isNumberInIgnoreList(number)) {
                context.startActivity(new Intent(context, DialogOnTopActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                DialogOnTop.shouldBeShown(MySettings.getBool("obnodorShowNotification", false));
                DialogOnTop.showWindow(context, getContactName(context, number), number);
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            if (call == null) call = new SimpleCall(); // an outgoing call
            if (number != null) call.number = number;
            call.timeStart = new Date();
            CallListenerManager.makeSnapshot();
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            DialogOnTop.closeWindow();
            // A call that was never answered has no recording to look for.
            if (call != null && call.timeStart != null) {
                call.timeEnd = new Date();
                if (CallListenerManager.isCustomRecording())
                    CallListenerManager.onEndCall(call, new StoreCall());
            }
            call = null;
        }
    }

    private static String getContactName(Context context, String number) {
        String name = number;
        Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", new String[]{number}, null);
        if (c != null) {
            if (c.moveToFirst()) name = c.getString(0);
            c.close();
        }
        return name;
    }

    /**
     * Stores a call whose recording was found, beside its entry in the phone's call log, with the
     * active SIM's slot, carrier and number.
     */
    private static class StoreCall implements CallListenerManager.IDecision {
        @Override
        public void onAdd(SimpleCall call) {
            CallsTable table = GlobalVariables.database.callsTable;
            SimpleCallInfo info = table.getLastCallByNumber(call.number);
            SubscriptionInfo sim = table.getSimInfoByAccountId(MySettings.getContext());
            if (sim != null) {
                info.simSlotIndex = sim.getSimSlotIndex();
                info.simCarrierName = sim.getCarrierName() == null ? null : sim.getCarrierName().toString();
                info.simNumber = sim.getNumber();
            }
            long id = table.insertNewCallToDb(info.androidId, 0, call.filePath,
                    info.simSlotIndex, info.simCarrierName, info.simNumber);
            if (CallsDatabaseSingleton.isNumberInIgnoreList(call.number))
                table.setCallWasIgnored(id);
        }

        @Override
        public void onRemove(SimpleCall call) {
        }
    }
}
