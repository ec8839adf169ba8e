/*
 * Starts or stops ClockService by sending an intent with a SHOW or STOP action; both methods
 * swallow any Throwable, so callers never see a launch failure.
 */
package app.pelletor;

import android.content.Context;
import android.content.Intent;

import com.prinemex.floatingclock.ClockService;

public final class ClockServiceLauncher {
    public static void startClockService(Context context) {
        Intent intent = new Intent(context, ClockService.class)
                .setAction("com.example.floatingclock.action.SHOW");
        try {
            // A foreground-service start, so ClockService has to call startForeground soon after
            // it receives the intent.
            context.startForegroundService(intent);
        } catch (Throwable th) {
        }
    }

    public static void stopClockService(Context context) {
        try {
            context.startService(new Intent(context, ClockService.class).setAction("com.example.floatingclock.action.STOP"));
        } catch (Throwable th) {
        }
    }
}
