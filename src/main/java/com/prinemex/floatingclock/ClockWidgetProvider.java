/*
 * Updates each home-screen clock widget through ClockWidgetUpdater when the system asks for an
 * update. It also shows a short tip when a WIDGET_PINNED broadcast arrives.
 */
package com.prinemex.floatingclock;

import app.pelletor.ClockWidgetUpdater;

import runtime.Checks;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Home-screen clock widget provider.
 */
public final class ClockWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Checks.checkParam("context", context);
        Checks.checkParam("appWidgetManager", appWidgetManager);
        Checks.checkParam("appWidgetIds", appWidgetIds);
        // Updates each ID in turn; an empty array updates nothing.
        for (int appWidgetId : appWidgetIds) {
            ClockWidgetUpdater.updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Checks.checkParam("context", context);
        Checks.checkParam("intent", intent);
        // The base class turns the standard widget broadcasts into calls such as onUpdate, so it
        // runs first for every intent.
        super.onReceive(context, intent);

        // The base class does not handle this action, so it is checked here.
        if (Checks.equal(intent.getAction(), "com.example.floatingclock.action.WIDGET_PINNED")) {
            Toast.makeText(context, R.string.clock_widget_tip, Toast.LENGTH_SHORT).show();
        }
    }
}
