/*
 * Foreground service that keeps a floating clock view drawn over other apps, plus an ongoing
 * notification with lock and stop actions. onCreate builds the PelleTor holder and the
 * notification channel and sets isRunning. onStartCommand then branches on the intent action: STOP
 * tears everything down; REPOSITION clamps the view back on screen; TOGGLE_LOCK flips the lock;
 * any other start checks the app switch and the overlay permission before attaching the view once
 * and arming the keep-alive. onDestroy hides the overlay and clears isRunning, which
 * ReviveReceiver reads to decide whether to restart the service.
 */
package com.prinemex.floatingclock;

import app.pelletor.ClampRunnable;
import app.pelletor.PelleTor;
import app.pelletor.ClockPrefs;
import app.pelletor.ForegroundNotifier;
import app.pelletor.OverlayLongClickListener;
import app.pelletor.OverlayTouchListener;
import app.pelletor.ScreenStateReceiver;

import config.AppConfig;

import types.Failure;
import types.IntPair;

import runtime.Checks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import scheduling.PendingIntents;
import scheduling.ReviveScheduler;

public final class ClockService extends Service {
    /** True only while the service is actually running, used by the revive path. */
    public static volatile boolean isRunning = false;

    /**
     * Used both when creating the channel and when building the notification, so the two must stay
     * identical or the notification posts to a channel that does not exist.
     */
    private static final String CHANNEL_ID = "floating_clock";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Holds the view, layout params, window manager, context and receiver flag. It is created in
     * onCreate, so it is non-null in every onStartCommand and in onDestroy.
     */
    private PelleTor overlay;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        overlay = new PelleTor(this);
        // Creating a channel whose ID already exists only updates its name and description, so
        // doing this on every onCreate is harmless.
        createChannel();
        isRunning = true;
    }

    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.clock_channel_name),
                NotificationManager.IMPORTANCE_MIN
        );
        channel.setShowBadge(false);
        channel.setDescription(getString(R.string.clock_channel_desc));
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    /**
     * Build and show the foreground notification according to the current prefs:
     * - tapping the body opens the app;
     * - the Lock/Unlock action toggles the lock;
     * - the Stop action hides the clock and shuts the service down.
     */
    private void pushNotification() {
        // Lock state is read once, so the body text and the action label always agree. For
        // example, locked = true shows the locked text with an Unlock action.
        boolean locked = ClockPrefs.isLocked(this);

        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_clock_placeholder)
                .setContentTitle(getString(R.string.clock_notification_title))
                .setContentText(getString(locked ? R.string.clock_notification_locked : R.string.clock_notification_unlocked))
                .setContentIntent(PendingIntent.getActivity(
                        this,
                        10,
                        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                ))
                .setOngoing(true)
                .setOnlyAlertOnce(true)     // post once; later re-posts never ring or vibrate
                .setShowWhen(false)
                .addAction(new Notification.Action.Builder(
                        NO_ICON,
                        getString(locked ? R.string.clock_action_unlock : R.string.clock_action_lock),
                        PendingIntents.service(this, "com.example.floatingclock.action.TOGGLE_LOCK", 11))
                        .build())
                .addAction(new Notification.Action.Builder(
                        NO_ICON,
                        getString(R.string.clock_action_stop),
                        PendingIntents.service(this, "com.example.floatingclock.action.STOP", 12))
                        .build())
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundNotifier.startForegroundCompat(this, notification);
        } else {
            // Starting foreground again with the same ID updates the existing notification rather
            // than adding a second one.
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates a START_STICKY service, and that case
        // falls through to the normal start path.
        String action = intent != null ? intent.getAction() : null;
        // STOP is checked before pushNotification, so stopping never re-posts the notification.
        // Clearing the overlay flag also stops BootReceiver and ReviveReceiver from bringing the
        // clock back.
        if (Checks.equal(action, "com.example.floatingclock.action.STOP")) {
            ClockPrefs.setOverlayEnabled(this, false);
            ReviveScheduler.cancel(this);
            // STOP_FOREGROUND_REMOVE removes the notification as well.
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // Every start other than STOP re-posts, so repositioning and lock toggles also keep the
        // service in the foreground with labels that match the current lock state.
        pushNotification();

        if (action != null) {
            switch (action) {
                case "com.example.floatingclock.action.REPOSITION": {
                    View view = overlay.overlayView;
                    // With no view or params the overlay is not attached yet, so there is nothing
                    // to move and nothing is saved.
                    if (view == null) {
                        return Service.START_STICKY;
                    }
                    WindowManager.LayoutParams params = overlay.layoutParams;
                    if (params == null) {
                        return Service.START_STICKY;
                    }
                    Context overlayContext = overlay.context;
                    IntPair saved = ClockPrefs.getSavedPosition(overlayContext);
                    int savedX = saved.first;
                    int savedY = saved.second;
                    // Keep the saved position inside the current screen bounds.
                    IntPair clamped = overlay.clampPosition(view, savedX, savedY);
                    int x = clamped.first;
                    int y = clamped.second;
                    params.x = x;
                    params.y = y;
                    try {
                        // updateViewLayout throws when the view is not attached to the window
                        // manager. That error is ignored, and a changed position is still saved.
                        overlay.windowManager.updateViewLayout(view, params);
                    } catch (Throwable ignored) {
                    }
                    // Writes only when clamping actually moved the view, so unchanged positions
                    // cause no preference writes.
                    if (x != savedX || y != savedY) {
                        ClockPrefs.savePosition(overlayContext, x, y);
                    }
                    return Service.START_STICKY;
                }
                case "com.example.floatingclock.action.TOGGLE_LOCK":
                    // currentLocked holds the flipped value. It is written directly to the "clock"
                    // preferences under "locked", and apply updates the in-memory preferences at
                    // once. ClockPrefs.isLocked, called by refresh and pushNotification, must read
                    // that same file and key, or the overlay and notification will show the old
                    // state.
                    boolean currentLocked = !ClockPrefs.isLocked(this);
                    getApplicationContext().getSharedPreferences("clock", Context.MODE_PRIVATE).edit().putBoolean("locked", currentLocked).apply();
                    overlay.refresh();
                    pushNotification();
                    return Service.START_STICKY;
            }
        }

        // Stop the service and its keep-alive when the app switch is off.
        if (!AppConfig.isAppEnabled(this)) {
            ClockPrefs.setOverlayEnabled(this, false);
            ReviveScheduler.cancel(this);
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // Without overlay permission, addView cannot succeed, so the service disables itself
        // instead of running without a view.
        if (!Settings.canDrawOverlays(overlay.context)) {
            ClockPrefs.setOverlayEnabled(this, false);
            ReviveScheduler.cancel(this);
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // Marking the overlay enabled lets the boot and revive paths restart it later.
        ClockPrefs.setOverlayEnabled(this, true);
        // Create and attach the floating view on first start.
        if (overlay.overlayView == null) {
            Context overlayContext = overlay.context;
            if (Settings.canDrawOverlays(overlayContext)) {
                View view = LayoutInflater.from(overlayContext).inflate(R.layout.floating_clock, null);
                IntPair position = ClockPrefs.getSavedPosition(overlayContext);
                int x = position.first;
                int y = position.second;
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        ClockPrefs.isLocked(overlayContext) ? 792 : 776,   // locked adds FLAG_NOT_TOUCHABLE
                        PixelFormat.TRANSLUCENT
                );
                // TOP|START gravity makes params.x and params.y offsets from the top-left corner,
                // the same coordinates that are saved and clamped.
                params.gravity = Gravity.TOP | Gravity.START;
                params.x = x;
                params.y = y;
                // The clock views are assigned before refresh runs, since refresh works on the
                // overlay's fields.
                overlay.hourClock = view.findViewById(R.id.clock_primary);
                overlay.dateClock = view.findViewById(R.id.clock_secondary);
                view.setOnLongClickListener(new OverlayLongClickListener(overlay));
                view.setOnTouchListener(new OverlayTouchListener(overlay, params));
                // view and params are stored before addView, so the listeners and later REPOSITION
                // starts see the attached values.
                overlay.overlayView = view;
                overlay.layoutParams = params;
                overlay.windowManager.addView(view, params);
                // Posted to the view's queue so the clamp runs after addView has taken effect, not
                // during this call.
                view.post(new ClampRunnable(overlay, view, 1));
                // The flag prevents registering the same receiver twice if the view is attached
                // again.
                if (!overlay.receiverRegistered) {
                    IntentFilter filter = new IntentFilter();
                    // TIME_TICK is delivered only to receivers registered at runtime, so the
                    // minute updates depend on this registration.
                    filter.addAction("android.intent.action.TIME_TICK");
                    filter.addAction("android.intent.action.SCREEN_ON");
                    filter.addAction("android.intent.action.USER_PRESENT");
                    filter.addAction("android.intent.action.TIME_SET");
                    filter.addAction("android.intent.action.TIMEZONE_CHANGED");
                    Object result;
                    try {
                        ScreenStateReceiver receiver = overlay.screenReceiver;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // RECEIVER_NOT_EXPORTED, available from API 33, keeps other apps from
                            // sending broadcasts to this receiver.
                            result = overlayContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            result = overlayContext.registerReceiver(receiver, filter);
                        }
                    } catch (Throwable e) {
                        // A throw is recorded as a Failure, which leaves receiverRegistered false
                        // so a later attach tries again.
                        result = new Failure(e);
                    }
                    if (!(result instanceof Failure)) {
                        overlay.receiverRegistered = true;
                    }
                }
                overlay.refresh();
            }
        }
        overlay.refresh();
        // Re-arms the keep-alive on each normal start; ReviveReceiver re-arms it as well after
        // each check.
        ReviveScheduler.schedule(this);
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // After this, isRunning is false, so a later revive broadcast restarts the service if both
        // enable flags are still on.
        overlay.hide();
        isRunning = false;
        super.onDestroy();
    }

    /** Null icon passed to the notification actions. */
    private static final Icon NO_ICON = null;
}
