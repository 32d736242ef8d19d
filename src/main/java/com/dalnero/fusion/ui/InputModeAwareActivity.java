/*
 * Base activity that switches focus handling between touch mode and remote-control mode based on
 * the latest input. onCreate initializes the mode before the superclass call, and onResume
 * reapplies the current mode to the decor view. A pointer press from a touchscreen, mouse, stylus
 * or unknown source switches to touch mode. A navigation-key press switches to control mode. Every
 * event is then passed to the normal dispatch unchanged.
 */
package com.dalnero.fusion.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dalnero.fusion.utils.TouchFocusUtils;

public abstract class InputModeAwareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TouchFocusUtils.initializeInputMode(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        View decorView = getDecorViewSafely();
        if (decorView != null) {
            // Posting defers applying the mode until the UI thread has finished the current resume
            // pass.
            decorView.post(() -> TouchFocusUtils.applyCurrentMode(decorView));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN && isDirectPointerEvent(event)) {
            TouchFocusUtils.activateTouchMode(this, getDecorViewSafely());
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        prepareInputModeForKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Protected and final so subclasses that override dispatchKeyEvent can reuse it. Only
     * ACTION_DOWN switches the mode, so the release of the same key does not trigger it again.
     */
    protected final void prepareInputModeForKeyEvent(KeyEvent event) {
        if (event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && TouchFocusUtils.isNavigationKey(event.getKeyCode())) {
            TouchFocusUtils.activateControlMode(this, getDecorViewSafely());
        }
    }

    private boolean isDirectPointerEvent(MotionEvent event) {
        int source = event.getSource();
        // A source of 0 carries no device bits and is still treated as a direct pointer, so such
        // presses also switch to touch mode.
        return source == 0
                || (source & android.view.InputDevice.SOURCE_TOUCHSCREEN) == android.view.InputDevice.SOURCE_TOUCHSCREEN
                || (source & android.view.InputDevice.SOURCE_MOUSE) == android.view.InputDevice.SOURCE_MOUSE
                || (source & android.view.InputDevice.SOURCE_STYLUS) == android.view.InputDevice.SOURCE_STYLUS;
    }

    /**
     * Returns null when the activity has no window. The touch path passes that null on, while
     * onResume skips posting.
     */
    private View getDecorViewSafely() {
        return getWindow() != null ? getWindow().getDecorView() : null;
    }
}
