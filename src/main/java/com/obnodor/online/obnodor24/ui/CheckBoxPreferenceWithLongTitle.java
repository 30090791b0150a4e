/*
 * Lets a checkbox preference's title wrap onto up to three lines instead of being cut to one, by
 * adjusting the standard title view each time the row is bound.
 */
package com.obnodor.online.obnodor24.ui;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CheckBoxPreferenceWithLongTitle extends CheckBoxPreference {

    public CheckBoxPreferenceWithLongTitle(Context context) {
        super(context);
    }

    public CheckBoxPreferenceWithLongTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreferenceWithLongTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView titleView = view.findViewById(android.R.id.title);
        titleView.setSingleLine(false);
        titleView.setMaxLines(3);
    }
}
