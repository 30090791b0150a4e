package com.obnodor.online.obnodor24.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obnodor.online.obnodor24.R;

public class DialogOnTopActivity extends FragmentActivity {

    public DialogOnTopActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_on_top);

        // Работает для новых андроидов
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // turn the screen on and show over the lock screen
            this.setTurnScreenOn(true);
            this.setShowWhenLocked(true);

            // finish the activity
            finish();
        }
    }
}
