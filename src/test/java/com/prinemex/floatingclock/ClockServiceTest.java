/*
 * Robolectric tests drive ClockService through its start intent, its notification actions, touch
 * events and system broadcasts. Each then checks the views held by the shadow WindowManager, the
 * "clock" prefs, the foreground notification and the scheduled alarms. Overlay permission is
 * granted before every test, and the static running flag is cleared after each one.
 */
package com.prinemex.floatingclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClockServiceTest {
    private Application app;
    private SharedPreferences clock;
    private ServiceController<ClockService> controller;

    @Before
    public void setUp() {
        app = TestHosts.freshInstall();
        ShadowSettings.setCanDrawOverlays(true);
        clock = app.getSharedPreferences("clock", 0);
    }

    @After
    public void tearDown() {
        // isRunning is static, so without this reset a clock left running by one test would change
        // how the next one behaves.
        ClockService.isRunning = false;
    }

    /**
     * Creates the service with the SHOW action, then idles the main looper so work posted during
     * start has run before any assertion.
     */
    private ClockService start() {
        controller = Robolectric.buildService(ClockService.class,
                new Intent(app, ClockService.class).setAction("com.example.floatingclock.action.SHOW"));
        ClockService service = controller.create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private List<View> overlays(ClockService service) {
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    /** Sends the notification action's own intent to the service, as the system would. */
    private void pressAction(ClockService service, int index) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent sent = shadowOf(notification.actions[index].actionIntent).getSavedIntent();
        assertEquals(ClockService.class.getName(), sent.getComponent().getClassName());
        service.onStartCommand(sent, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts alarms in the shadow AlarmManager; the keep-alive alarm is the one expected.
     */
    private int alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size();
    }

    @Test
    public void startFloatsStyledClockAndPostsNotification() {
        clock.edit().putBoolean("show_date", true).putBoolean("use_24h", false)
                .putInt("text_color", 0xFFFF0000).commit();
        ClockService service = start();

        View view = overlays(service).get(0);
        TextClock time = view.findViewById(R.id.clock_primary);
        TextClock date = view.findViewById(R.id.clock_secondary);
        // use_24h is false and show_seconds is not set, so the 12-hour pattern with seconds is
        // expected.
        assertEquals("h:mm:ss a", time.getFormat12Hour().toString());
        assertEquals(0xFFFF0000, time.getCurrentTextColor());
        assertEquals(View.VISIBLE, date.getVisibility());
        // 776 is the window flag set of an unlocked clock; the lock test below checks the same
        // value again after unlocking.
        assertEquals(776, params(view).flags);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Lock", notification.actions[0].title.toString());
        assertEquals("Stop", notification.actions[1].title.toString());
        assertTrue(clock.getBoolean("overlay_enabled", false));
        // Exactly one alarm, so starting arms the keep-alive once.
        assertEquals(1, alarms());
    }

    @Test
    public void startRefusesWithoutOverlayPermissionOrWhenTrialIsOver() {
        // Without permission, the service stops itself, adds no view and writes overlay_enabled as
        // false.
        ShadowSettings.setCanDrawOverlays(false);
        ClockService service = start();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(overlays(service).isEmpty());
        assertFalse(clock.getBoolean("overlay_enabled", true));

        ShadowSettings.setCanDrawOverlays(true);
        // With the install time at 1 ms and no stored trial_start, the default trial ends at 1 + 7
        // × 86,400,000 = 604,800,001 ms, long before now, so the app is off and the service
        // refuses.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 1L;
        service = start();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(overlays(service).isEmpty());
    }

    @Test
    public void lockActionTogglesTouchFlagsAndLabel() {
        ClockService service = start();
        View view = overlays(service).get(0);

        // Locking stores locked=true, changes the flags from 776 to 792 and relabels the action;
        // pressing again restores all three.
        pressAction(service, 0);
        assertTrue(clock.getBoolean("locked", false));
        assertEquals(792, params(view).flags);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Unlock", notification.actions[0].title.toString());
        assertEquals("Locked: touches pass through the clock",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        pressAction(service, 0);
        assertFalse(clock.getBoolean("locked", true));
        assertEquals(776, params(view).flags);
        assertEquals("Lock", shadowOf(service).getLastForegroundNotification().actions[0].title.toString());
    }

    @Test
    public void stopActionEndsClockAndKeepAlive() {
        ClockService service = start();
        // Action 1 is Stop: it clears overlay_enabled, cancels the keep-alive alarm and stops the
        // service.
        pressAction(service, 1);
        assertFalse(clock.getBoolean("overlay_enabled", true));
        assertEquals(0, alarms());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Stopping itself does not destroy the service here, so destroy is called to check that
        // the view is removed and the flag cleared.
        controller.destroy();
        assertFalse(ClockService.isRunning);
        assertTrue(overlays(service).isEmpty());
    }

    @Test
    public void dragMovesClockThenClampsAndSaves() {
        ClockService service = start();
        View view = overlays(service).get(0);
        // The clock starts at (32,120). The move to (110,140) gives dx=10 and dy=40, past the
        // touch slop, so the position becomes (42,160). The move to -900 gives x=32-1000=-968, and
        // release clamps that to 0 and saves (0,160).
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 110, 140, 0));
        assertEquals(42, params(view).x);
        assertEquals(160, params(view).y);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, -900, 140, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, -900, 140, 0));
        assertEquals(0, params(view).x);
        assertEquals(0, clock.getInt("pos_x", -1));
        assertEquals(160, clock.getInt("pos_y", -1));
    }

    @Test
    public void repositionClampsSavedPositionOnScreen() {
        ClockService service = start();
        View view = overlays(service).get(0);
        // An off-screen saved position is clamped when REPOSITION arrives: x -50 becomes 0, and y
        // 99999 becomes the screen height minus the view height, which is saved back.
        clock.edit().putInt("pos_x", -50).putInt("pos_y", 99999).commit();
        service.onStartCommand(new Intent(app, ClockService.class)
                .setAction("com.example.floatingclock.action.REPOSITION"), 0, 2);
        Rect screen = service.getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds();
        assertEquals(0, params(view).x);
        assertEquals(screen.height() - view.getHeight(), params(view).y);
        assertEquals(params(view).y, clock.getInt("pos_y", -1));
    }

    @Test
    public void longPressOpensSettings() {
        ClockService service = start();
        // A long press with no movement reaches OverlayLongClickListener, which must add NEW_TASK
        // because it starts from a service.
        overlays(service).get(0).performLongClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void timeAndScreenBroadcastsRefreshAndReattach() {
        ClockService service = start();
        View view = overlays(service).get(0);
        WindowManager wm = service.getSystemService(WindowManager.class);
        // For each broadcast, the view is first removed from the window; the broadcast must
        // reattach it and apply the new show_seconds=false, giving the 24-hour pattern without
        // seconds. The action is passed as the failure message so a failure names the broadcast.
        for (String action : new String[] {Intent.ACTION_TIME_TICK, Intent.ACTION_SCREEN_ON,
                Intent.ACTION_USER_PRESENT, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
            clock.edit().putBoolean("show_seconds", false).commit();
            wm.removeView(view);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(view.isAttachedToWindow());
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(action, view.isAttachedToWindow());
            assertEquals("HH:mm", ((TextClock) view.findViewById(R.id.clock_primary)).getFormat24Hour().toString());
            clock.edit().putBoolean("show_seconds", true).commit();
        }
    }
}
