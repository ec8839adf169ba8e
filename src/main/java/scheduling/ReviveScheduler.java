/*
 * Arms and cancels the keep-alive alarm that sends ReviveReceiver its broadcast.
 */
package scheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.prinemex.floatingclock.ReviveReceiver;

public final class ReviveScheduler {
    /** How long after arming the next keep-alive check runs. */
    public static final long INTERVAL_MILLIS = 15 * 60 * 1000L;

    private ReviveScheduler() {
    }

    /**
     * A one-shot alarm, not a repeating one, so it must be armed again to keep checking. Arming
     * replaces any earlier alarm with the same PendingIntent, so at most one is pending.
     */
    public static void schedule(Context context) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL_MILLIS, revivePendingIntent(context));
    }

    /**
     * Cancels the alarm and then the PendingIntent itself, leaving no scheduled alarm behind.
     */
    public static void cancel(Context context) {
        PendingIntent pending = revivePendingIntent(context);
        context.getSystemService(AlarmManager.class).cancel(pending);
        pending.cancel();
    }

    /**
     * The same receiver and the same reviveRequestCode every time, so schedule and cancel always
     * refer to one PendingIntent.
     */
    private static PendingIntent revivePendingIntent(Context context) {
        Intent intent = new Intent(context, ReviveReceiver.class);
        return PendingIntent.getBroadcast(context, ReviveReceiver.reviveRequestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
