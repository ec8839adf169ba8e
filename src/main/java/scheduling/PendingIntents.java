/*
 * PendingIntents for the notification's actions: each delivers its action to
 * ClockService.onStartCommand.
 */
package scheduling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.prinemex.floatingclock.ClockService;

public final class PendingIntents {
    private PendingIntents() {
    }

    /**
     * Every PendingIntent made here starts ClockService with the given action. FLAG_IMMUTABLE
     * keeps its holder from altering the intent, and FLAG_UPDATE_CURRENT refreshes an existing one
     * with the same request code.
     */
    public static PendingIntent service(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, ClockService.class).setAction(action);
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
