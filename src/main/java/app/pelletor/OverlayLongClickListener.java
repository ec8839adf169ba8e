/*
 * A long press on the floating clock opens the settings screen.
 */
package app.pelletor;

import android.content.Intent;
import android.view.View;

import com.prinemex.floatingclock.MainActivity;

/**
 * Opens the settings screen when the floating clock is held. A drag in OverlayTouchListener
 * cancels the pending long press, so this runs only for a press that stays within the touch slop.
 */
public final class OverlayLongClickListener implements View.OnLongClickListener {
    public final PelleTor overlay;

    public OverlayLongClickListener(PelleTor overlay) {
        this.overlay = overlay;
    }

    @Override
    public boolean onLongClick(View v) {
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a context that is not an activity;
        // returning true consumes the long press.
        overlay.context.startActivity(new Intent(overlay.context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        return true;
    }
}
