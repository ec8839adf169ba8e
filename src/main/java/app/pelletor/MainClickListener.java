/*
 * Dispatches a click to one of MainActivity's four nudge handlers (left, right, up, down) chosen
 * by mode, passing the stored value and the view unchanged.
 */
package app.pelletor;

import android.view.View;

import com.prinemex.floatingclock.MainActivity;

public final class MainClickListener implements View.OnClickListener {
    /**
     * Passed unchanged to whichever nudge handler mode selects.
     */
    public final int value;
    public final MainActivity activity;
    public final int mode;

    public MainClickListener(MainActivity activity, int value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;

    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                MainActivity.onNudgeLeftClick(activity, value, v);
                break;
            case 1:
                MainActivity.onNudgeRightClick(activity, value, v);
                break;
            case 2:
                MainActivity.onNudgeUpClick(activity, value, v);
                break;
            // Any mode other than 0, 1 or 2 nudges down.
            default: // aka case 3:
                MainActivity.onNudgeDownClick(activity, value, v);
                break;
        }
    }
}
