/*
 * On boot completion, refreshes every home-screen clock widget and, only when both the overlay
 * preference and the app-wide switch are on, starts the clock service. Broadcasts with any other
 * action are ignored.
 */
package com.prinemex.floatingclock;

import app.pelletor.ClockPrefs;
import app.pelletor.ClockServiceLauncher;
import app.pelletor.ClockWidgetUpdater;

import config.AppConfig;

import runtime.Checks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Checks.checkParam("context", context);
        Checks.checkParam("intent", intent);
        // Only the boot-completed action proceeds. Null or other actions return before the widgets
        // are touched.
        if (!Checks.equal(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            return;
        }

        // Always refresh the desktop widgets on boot.
        ClockWidgetUpdater.updateAllWidgets(context);

        // Both flags must be on. ClockService clears the overlay flag on STOP, so a clock the user
        // stopped stays off after a reboot.
        if (ClockPrefs.isOverlayEnabled(context) && AppConfig.isAppEnabled(context)) {
            ClockServiceLauncher.startClockService(context);
        }
    }
}
