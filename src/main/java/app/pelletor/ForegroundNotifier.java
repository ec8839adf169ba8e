/*
 * Promotes ClockService to the foreground with notification id 1 and the special-use service type.
 */
package app.pelletor;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.prinemex.floatingclock.ClockService;

public abstract class ForegroundNotifier {
    public static void startForegroundCompat(ClockService service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
