/*
 * Tests the app's widget and broadcast entry points under Robolectric, setting state through the
 * "clock" preferences. The widget is built through the shadow AppWidgetManager and its views are
 * inspected. Boot and the keep-alive alarm are driven by sending the broadcast or the alarm's
 * PendingIntent and then idling the main looper; the next started service shows whether the clock
 * was started. TestHosts.freshInstall keeps the trial active unless a test ages the install.
 */
package com.prinemex.floatingclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import scheduling.ReviveScheduler;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private Application app;
    private SharedPreferences clock;

    @Before
    public void setUp() {
        app = TestHosts.freshInstall();
        clock = app.getSharedPreferences("clock", 0);
    }

    @Test
    public void widgetIsDrawnFromPrefsAndOpensSettings() {
        // With seconds off the widget uses an HH:mm format, and the colour is opaque red.
        clock.edit().putBoolean("show_date", true).putBoolean("show_seconds", false)
                .putInt("text_color", 0xFFFF0000).commit();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(ClockWidgetProvider.class, R.layout.clock_widget);
        View widget = shadowOf(manager).getViewFor(id);
        TextClock time = widget.findViewById(R.id.clock_widget_clock);
        assertEquals("HH:mm", time.getFormat24Hour().toString());
        assertEquals(0xFFFF0000, time.getCurrentTextColor());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.clock_widget_date).getVisibility());
        View container = widget.findViewById(R.id.clock_widget_container);
        // No background alpha preference is set, so this checks the default: white with alpha
        // 0x8C, which is 140 of 255.
        assertEquals(0x8CFFFFFF, ((ColorDrawable) container.getBackground()).getColor());

        // Tapping the container launches MainActivity.
        container.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Receivers run on the main looper, so idling delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the keep-alive alarm as the system would. */
    private void fire(PendingIntent operation) throws Exception {
        // send() delivers the saved intent as if the alarm had gone off.
        operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsClockOnlyWhenOverlayAndAppAreOn() {
        // With overlay_enabled unset, boot starts nothing.
        boot();
        assertNull(shadowOf(app).getNextStartedService());

        clock.edit().putBoolean("overlay_enabled", true).commit();
        boot();
        assertEquals("com.example.floatingclock.action.SHOW", shadowOf(app).getNextStartedService().getAction());

        // An install time of 1 ms ends the trial, so boot starts nothing even though the overlay
        // is on.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 1L;
        boot();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void keepAliveRestartsStoppedClockAndRearmsOrCancels() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Schedules the alarm; its PendingIntent targets ReviveReceiver with ReviveReceiver's
        // request code.
        ReviveScheduler.schedule(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReviveReceiver.class.getName(), sent.getComponent().getClassName());
        assertEquals(ReviveReceiver.reviveRequestCode, shadowOf(alarm.operation).getRequestCode());

        clock.edit().putBoolean("overlay_enabled", true).commit();
        // With the overlay on, firing the alarm restarts the clock and leaves exactly one alarm
        // scheduled.
        fire(alarm.operation);
        assertEquals("com.example.floatingclock.action.SHOW", shadowOf(app).getNextStartedService().getAction());
        assertEquals(1, alarms.getScheduledAlarms().size());

        clock.edit().putBoolean("overlay_enabled", false).commit();
        // With the overlay off, firing the alarm starts nothing and leaves no alarm scheduled.
        fire(alarm.operation);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
