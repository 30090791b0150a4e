/*
 * Shows a floating overlay window with a contact's name and phone number that slides in from the
 * left over other apps and the lock screen, and slides out when tapped. All state is static: a
 * gate flag that shouldBeShown sets, and the window manager and root view of the overlay that is
 * currently shown. showWindow builds the overlay only when the flag is set and no overlay exists.
 * closeWindowAnim plays the slide-out and then calls closeWindow, which detaches the view and
 * clears both references so that the next showWindow can build a new one.
 */
package com.obnodor.online.obnodor24.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnodor.online.obnodor24.R;

public class DialogOnTop {

    private static final String TAG = "DialogOnTop";
    /**
     * Gate for showWindow; it stays in whatever state the last shouldBeShown call left it.
     */
    private static boolean bShouldBeShown = false;

    /**
     * Null means no overlay is attached; showWindow builds one only while this is null, and
     * closeWindow sets it back to null.
     */
    private static WindowManager windowManager;
    private static ViewGroup windowLayout;


    /**
     * Only records the flag; an overlay that is already on screen stays until it is closed.
     */
    public static void shouldBeShown(boolean bIsShowing) {
        bShouldBeShown = bIsShowing;
    }

    /**
     * While an overlay is already shown, a further call does nothing, so the name and phone on
     * screen are not replaced by the new ones.
     */
    public static void showWindow(Context ctx, String contactName, String contactPhone) {
        if(!bShouldBeShown) return;

        if(windowManager == null) {
            windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);

            LayoutInflater layoutInflater = (LayoutInflater)
                    ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Делаем необходимые параметры окна
            int paramType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            // From API 26 apps must use TYPE_APPLICATION_OVERLAY for windows drawn over other
            // apps; older versions fall back to TYPE_SYSTEM_ERROR.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) paramType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    // Full width, height wraps the content
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    paramType,
                    // this window won't ever get key input so make it
                    // pass through all key input
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        // Don't let the window intercept touches outside of it
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        // Позволяет показывать окно, даже когда экран заблокирован
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT
            );
            params.gravity = Gravity.CENTER;

            // Как раз для анимации
            params.windowAnimations = android.R.style.Animation;

            // Окно
            windowLayout = (ViewGroup)layoutInflater.inflate(R.layout.dialog_window, null);
            // The inner view with id dialog_window is the one animated and clickable, while its
            // root windowLayout is what gets attached to and later removed from the window
            // manager.
            View widgetView = windowLayout.findViewById(R.id.dialog_window);

            TextView textContactName = windowLayout.findViewById(R.id.textContactName);
            textContactName.setText(contactName);

            TextView textContactNumber = windowLayout.findViewById(R.id.textContactNumber);
            textContactNumber.setText(contactPhone);

            // The view is attached before the slide-in starts, and that attached root is what
            // closeWindow later removes.
            windowManager.addView(windowLayout, params);

            widgetView.startAnimation(inFromLeftAnimation());
            // Tapping the card slides it out and removes the window once the slide ends.
            widgetView.setOnClickListener(v -> {
                closeWindowAnim();
            });
        }
    }

    /**
     * Removal is deferred: the overlay stays attached during the 500 ms slide-out, and closeWindow
     * runs from onAnimationEnd; nothing happens when no overlay exists.
     */
    public static void closeWindowAnim() {
        if(windowLayout != null) {
            LinearLayout layoutWidget = windowLayout.findViewById(R.id.dialog_window);

            Animation out = outToLeftAnimation();
            layoutWidget.startAnimation(out);

            out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    closeWindow();
                }
            });
        }
    }

    /**
     * Removes the overlay at once with no animation; clearing both fields lets the next showWindow
     * build a fresh window, and a call with nothing shown is a no-op.
     */
    public static void closeWindow() {
        if(windowLayout != null) {
            windowManager.removeView(windowLayout);
            windowManager = null;
            windowLayout = null;
        }
    }


    /**
     * Moves x from one full parent width to the right (+1.0) to the resting position (0) over 500
     * ms, accelerating as it goes.
     */
    private static Animation inFromRightAnimation() {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(500);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }
    /**
     * Starts one parent width to the left (-1.0 × width, fully off screen) and slides to 0 in 500
     * ms.
     */
    private static Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromLeft.setDuration(500);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }
    /**
     * Slides from 0 to one parent width left, accelerating, so the card speeds up as it leaves the
     * screen.
     */
    private static Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoLeft.setDuration(500);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }
    /**
     * Mirror of outToLeftAnimation, ending one parent width to the right.
     */
    private static Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoRight.setDuration(500);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }
}
