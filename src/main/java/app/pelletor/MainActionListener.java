/*
 * Lets one listener class serve eleven different MainActivity handlers, choosing one by the action
 * index. Indexes 0–9 cast the target to MainActivity, and every other index casts it to
 * AlertDialog and dismisses through onDismissClick.
 */
package app.pelletor;

import android.app.AlertDialog;
import android.view.View;

import com.prinemex.floatingclock.MainActivity;

public final class MainActionListener implements View.OnClickListener {
    public final int action;
    /**
     * Must match the action's expected type, or the cast throws ClassCastException when the view
     * is clicked.
     */
    public final Object target;

    public MainActionListener(int index, Object target) {
        this.action = index;
        this.target = target;

    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                MainActivity.onThumbsUpClick((MainActivity) target, v);
                break;
            case 1:
                MainActivity.onFeedbackClick((MainActivity) target, v);
                break;
            case 2:
                MainActivity.onSnapTopClick((MainActivity) target, v);
                break;
            case 3:
                MainActivity.onResetPositionClick((MainActivity) target, v);
                break;
            case 4:
                MainActivity.openLink((MainActivity) target, v);
                break;
            case 5:
                MainActivity.onCustomColorClick((MainActivity) target, v);
                break;
            case 6:
                MainActivity.onRequestPinClick((MainActivity) target, v);
                break;
            case 7:
                MainActivity.onKeepAliveClick((MainActivity) target, v);
                break;
            case 8:
                MainActivity.onShareInviteClick((MainActivity) target, v);
                break;
            case 9:
                MainActivity.onInviteClick((MainActivity) target, v);
                break;
            // Any index outside 0–9, not only 10, lands here and needs an AlertDialog target.
            default:  // aka 10
                MainActivity.onDismissClick((AlertDialog) target, v);
                break;
        }
    }
}
