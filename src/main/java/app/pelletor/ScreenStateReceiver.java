/*
 * Receives the time and screen broadcasts that ClockService registers it for and refreshes the
 * floating clock.
 */
package app.pelletor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ScreenStateReceiver extends BroadcastReceiver {
    public final PelleTor overlay;

    public ScreenStateReceiver(PelleTor overlay) {
        this.overlay = overlay;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        overlay.refresh();
    }
}
