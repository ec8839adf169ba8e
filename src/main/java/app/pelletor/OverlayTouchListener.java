/*
 * Drags the floating clock: the window follows the finger from where it was pressed, and on
 * release the position is clamped on screen and saved. A press that does not move is left to the
 * view, so its long-click still fires.
 */
package app.pelletor;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

public final class OverlayTouchListener implements View.OnTouchListener {
    public final PelleTor overlay;
    public final WindowManager.LayoutParams params;
    private int startX;
    private int startY;
    private float downRawX;
    private float downRawY;
    private boolean dragging;

    public OverlayTouchListener(PelleTor overlay, WindowManager.LayoutParams params) {
        this.overlay = overlay;
        this.params = params;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = params.x;
                startY = params.y;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                int dx = Math.round(event.getRawX() - downRawX);
                int dy = Math.round(event.getRawY() - downRawY);
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                if (!dragging && Math.abs(dx) <= slop && Math.abs(dy) <= slop) {
                    return false;
                }
                dragging = true;
                v.cancelLongPress();
                params.x = startX + dx;
                params.y = startY + dy;
                try {
                    overlay.windowManager.updateViewLayout(v, params);
                } catch (Throwable ignored) {
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                new ClampRunnable(overlay, v, 0).run();
                return true;
            default:
                return false;
        }
    }
}
