/*
 * Keeps the floating clock on screen: clamps the window position with PelleTor.clampPosition,
 * moves the view there and saves the position.
 */
package app.pelletor;

import android.view.View;
import android.view.WindowManager;

import types.IntPair;

public final class ClampRunnable implements Runnable {
    public final PelleTor overlay;
    public final View view;
    public final int mode;

    public ClampRunnable(PelleTor overlay, View view, int mode) {
        this.overlay = overlay;
        this.view = view;
        this.mode = mode;
    }

    @Override
    public void run() {
        WindowManager.LayoutParams params = overlay.layoutParams;
        if (params == null) {
            return;
        }
        IntPair clamped = overlay.clampPosition(view, params.x, params.y);
        params.x = clamped.first;
        params.y = clamped.second;
        try {
            overlay.windowManager.updateViewLayout(view, params);
        } catch (Throwable ignored) {
        }
        ClockPrefs.savePosition(overlay.context, params.x, params.y);
    }
}
