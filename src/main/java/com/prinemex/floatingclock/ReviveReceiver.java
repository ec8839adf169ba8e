/*
 * Handles the keep-alive broadcast. If either the overlay flag or the app switch is off, it
 * cancels the schedule and stops. Otherwise it starts the clock service only when ClockService
 * reports it is not running, then re-arms the next check.
 */
package com.prinemex.floatingclock;

import app.pelletor.ClockPrefs;
import app.pelletor.ClockServiceLauncher;

import config.AppConfig;

import runtime.Checks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import scheduling.ReviveScheduler;

/**
 * Keep-alive receiver. If the user has the overlay enabled + the master app switch
 * enabled, bring the clock service back up; if either was turned off, cancel the keep-alive.
 * Never auto-starts the clock while the user has not enabled it.
 */
public final class ReviveReceiver extends BroadcastReceiver {
    public static final int reviveRequestCode = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        Checks.checkParam("context", context);
        // Revive only if the user has the overlay enabled AND the master switch enabled;
        // otherwise cancel the keep-alive so the clock stays off.
        if (!ClockPrefs.isOverlayEnabled(context) || !AppConfig.isAppEnabled(context)) {
            // Cancelling here ends the keep-alive chain, because the schedule is re-armed only
            // further down this method.
            ReviveScheduler.cancel(context);
            return;
        }
        // isRunning is set in ClockService.onCreate and cleared in onDestroy, so a running service
        // is not started again.
        if (!ClockService.isRunning) {
            ClockServiceLauncher.startClockService(context);
        }
        // Re-arms the next revive, so the check keeps repeating while both flags stay on.
        ReviveScheduler.schedule(context);
    }
}
