/*
 * Renders one call-log entry as a list row. setCall looks up the child views and fills in the
 * name, number, time and duration, and picks a call-type icon. It shows or hides the report,
 * ignored, recording and Dropbox indicators by setting their width to 20 or 60 dp, or to zero. A
 * CRM contact line and the call comment go into the comment text. The two-argument constructor
 * reads the obnodorShowNotification setting once, and setCall uses that flag to decide whether the
 * CRM line appears. Every touch reaching the row is also fed to a gesture detector.
 */
package com.obnodor.online.obnodor24.ui;

import android.content.Context;
import android.provider.CallLog;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnodor.online.obnodor24.R;
import com.obnodor.online.obnodor24.core.MySettings;
import com.obnodor.online.obnodor24.core.callslog.CallInfo;
import com.obnodor.online.obnodor24.core.database.CallsDatabaseSingleton;

import dev.gardetia.lib.util.Logging.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Formatter;
import java.util.Locale;

public class MyListItemView extends LinearLayout {
    private TextView mTextName;
    private TextView mTextNumber;
    private TextView mTextDateTime;
    private TextView mTextDuration;
    private View mDrawType;
    private View mDrawFileExists;
    private View mDropboxFileUploaded;
    private View mObnodorFileUploaded;
    private View callIgnored;
    private View callReport;
    private TextView mTextComment;

    private GestureDetectorCompat mGestureDetector;
    private Context mContext;

    /**
     * Set only by the two-argument constructor; setCall reads it to decide whether the CRM contact
     * line is added.
     */
    private Boolean ObnoDorNotification;

    public MyListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initGestureDetector();
        // Read once here, so a change to the setting affects only rows created afterwards.
        ObnoDorNotification = MySettings.getBool(
                "obnodorShowNotification",
                false);
    }

    public MyListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initGestureDetector();
    }

    private void initGestureDetector() {
        // A fling over the row shows a short "onFling" toast; no other gesture triggers an action.
        mGestureDetector = new GestureDetectorCompat(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Toast.makeText(mContext, "onFling", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void initViews() {
        mTextName = findViewById(R.id.textName);
        mTextNumber = findViewById(R.id.textNumber);
        mTextDateTime = findViewById(R.id.textDateTime);
        mTextDuration = findViewById(R.id.textDuration);
        mDrawType = findViewById(R.id.drawType);
        mTextComment = findViewById(R.id.textComment);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every event goes to the detector first, but the interception decision stays with
        // LinearLayout's default, so children still receive the touch stream.
        mGestureDetector.onTouchEvent(event);
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Child views are looked up again on every call rather than kept from an earlier one. Returns
     * this same view after filling it.
     */
    public View setCall(CallInfo call) {
        mTextName = findViewById(R.id.textName);
        mTextNumber = findViewById(R.id.textNumber);
        mTextDateTime = findViewById(R.id.textDateTime);
        mTextDuration = findViewById(R.id.textDuration);
        mDrawType = findViewById(R.id.drawType);
        mDrawFileExists = findViewById(R.id.drawFileExists);
        mTextComment = findViewById(R.id.textComment);
        mDropboxFileUploaded = findViewById(R.id.dropboxFileUploaded);
        mObnodorFileUploaded = findViewById(R.id.obnodorFileUploaded);

        callReport  = findViewById(R.id.callReport);
        callIgnored = findViewById(R.id.callIgnored);

        try {
            if (call != null) {
                CallsDatabaseSingleton.isNumberInIgnoreList(call.number);
                // A failure in any of these four texts, such as a null name, is logged, and the
                // icons and comment are still filled.
                try {
                    // An empty name shows as "NoName" and the number "-2" shows as ten zeros.
                    mTextName.setText(call.name.equals("") ? "NoName" : call.name);
                    mTextNumber.setText(call.number.equals("-2") ? "0000000000" : call.number);
                    // "H" gives hours 0-23, so a call just after midnight shows as 0:05.
                    mTextDateTime.setText(new SimpleDateFormat("H:mm", Locale.getDefault()).format(call.dateInMillis));
                    mTextDuration.setText(formatSeconds(call.durationInSec));
                }catch (Exception e) {
                    Logger.e(e);
                }
                // Types not listed leave the icon's previous background in place.
                switch (call.type) {
                    case CallLog.Calls.INCOMING_TYPE:
                        mDrawType.setBackgroundResource(R.mipmap.sym_call_incoming);
                        break;
                    case CallLog.Calls.OUTGOING_TYPE:
                        mDrawType.setBackgroundResource(R.mipmap.sym_call_outgoing);
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        mDrawType.setBackgroundResource(R.mipmap.sym_call_missed);
                        break;
                    case CallLog.Calls.REJECTED_TYPE:
                        mDrawType.setBackgroundResource(R.drawable.ic_block_black_24dp);
                        break;
                    case 10:
                        mDrawType.setBackgroundResource(R.drawable.ic_block_black_24dp);
                        break;
                }

                File audioFile = null;
                // A null or empty path leaves audioFile null, which later counts as having no
                // recording.
                if(call.file != null && ! call.file.equals("")){
                    audioFile =  new File(call.file);
                }
                // 20 dp and 0 dp converted to pixels; at density 2.0, for example, visible is 40
                // px and hidden is 0.
                int visible = getSize(20);
                int hidden = getSize(0);

                // The icon is collapsed only in the not-added, no-errors case. There its width
                // becomes 0 while the height stays 20 dp, so it takes no horizontal space.
                if(call.addedToReport){
                    // Without errors the icon shows the layout's own background.
                    if(call.errors != null){
                        callReport.setBackgroundResource(R.mipmap.ic_sync_semi);
                    } else {
                        callReport.setBackgroundResource(android.R.drawable.stat_notify_sync);
                    }
                    callReport.setLayoutParams(
                        new LayoutParams(
                            getSize(20),
                            getSize(20)
                        )
                    );
                } else {
                    if(call.errors != null){
                        callReport.setBackgroundResource(R.mipmap.ic_sync_failed);
                        callReport.setLayoutParams(
                            new LayoutParams(
                                getSize(20),
                                getSize(20)
                            )
                        );
                    } else {
                        callReport.setLayoutParams(
                            new LayoutParams(
                                getSize(0),
                                getSize(20)
                            )
                        );
                    }
                }

                // An ignored call shows a 60 dp wide marker; otherwise the marker is collapsed to
                // zero width.
                if(call.ignored){
                    callIgnored.setLayoutParams(
                        new LayoutParams(
                                getSize(60),
                                getSize(20)
                        )
                    );
                } else {
                    callIgnored.setLayoutParams(
                            new LayoutParams(
                                    getSize(0),
                                    getSize(20)
                            )
                    );
                }

                // The recording icon shows only when the path names a file that exists on this
                // device at the moment the row is bound.
                if (audioFile != null && audioFile.exists()) {
                    mDrawFileExists.setLayoutParams(
                            new LayoutParams(
                                    visible,
                                    visible
                            )
                    );
                } else {
                    mDrawFileExists.setLayoutParams(
                            new LayoutParams(
                                    hidden,
                                    visible
                            )
                    );
                }
                // The Dropbox icon needs both the sent flag and a non-empty dropboxLink.
                if(call.audioSentToDropbox && !call.dropboxLink.equals("")){

                    mDropboxFileUploaded.setLayoutParams(
                            new LayoutParams(
                                    visible,
                                    visible
                            )
                    );
                } else {

                    mDropboxFileUploaded.setLayoutParams(
                            new LayoutParams(
                                    hidden,
                                    visible
                            )
                    );
                }
                StringBuilder sb = new StringBuilder();
                // With the flag on, a null contact name or the "$notfumname$" marker shows "---".
                // "not_found" shows the localized not-found message, and any other name shows as
                // "CRM: name".
                if (ObnoDorNotification) {
                    if(call.contactObnodorName == null || call.contactObnodorName.equals("$notfumname$")){
                        sb.append("---");
                    } else {
                        if(call.contactObnodorName.equals("not_found")){
                            sb.append(mContext.getString(R.string.pref_obnodor_contact_not_found_msg));
                        }else{
                            sb.append("CRM: " + call.contactObnodorName);
                        }
                    }
                }
                // The comment always follows a line break, so with the CRM line off the text
                // begins with an empty line.
                if(call.comment != null) sb.append("\n" + call.comment);
                mTextComment.setText(sb.toString());
            } else {
                // With no call, fixed placeholder text fills name and number and the other texts
                // are cleared; the icon views keep whatever they last showed.
                mTextName.setText("Database ");
                mTextNumber.setText("is fucking empty for this item!");
                mTextDateTime.setText("");
                mTextDuration.setText("");
                mTextComment.setText("");
            }
        } catch (NullPointerException e) {
            // A NullPointerException anywhere above stops filling at that point. It is logged, and
            // the partly filled view is still returned.
            Logger.eocf(e);
        }
        return this;
    }

    /**
     * Converts dp to whole pixels by truncation; for example, 20 dp at density 1.5 gives 30, and
     * at density 1.33 gives 26 (26.6 truncated).
     */
    private int getSize(int size){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
    }

    private float getSizeFloat(int size){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
    }

    /**
     * Formats as hours:minutes:seconds, e.g. 3725 gives 1:02:05 and 0 gives 0:00:00. Hours are not
     * wrapped, so 90000 gives 25:00:00.
     */
    private String formatSeconds(long timeInSeconds) {

        int secondsLeft = (int) (timeInSeconds % 60);
        int minutes = (int) (timeInSeconds / 60);
        int hours = minutes / 60;

        Formatter fmt = new Formatter();
        String time = fmt.format("%d:%02d:%02d", hours, minutes % 60, secondsLeft).toString();

        return time;
    }
}
