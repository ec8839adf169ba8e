/*
 * Renders every home-screen widget of ClockWidgetProvider with the same preference-driven styling
 * the overlay uses. updateAllWidgets looks up each widget id and calls updateWidget for it.
 * updateWidget builds a fresh RemoteViews with the time and date formats, the text color and size,
 * a translucent background and a tap action that opens MainActivity, then pushes it to the
 * AppWidgetManager.
 */
package app.pelletor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.prinemex.floatingclock.ClockWidgetProvider;
import com.prinemex.floatingclock.MainActivity;
import com.prinemex.floatingclock.R;

import java.util.Locale;

import util.MathUtils;

public final class ClockWidgetUpdater {
    public static void updateWidget(Context context, AppWidgetManager manager, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.clock_widget);

        Locale locale = Locale.getDefault();
        boolean use24h = ClockPrefs.use24Hour(context);
        boolean showSec = ClockPrefs.showSeconds(context);
        // Build time format
        String timeFormat = use24h && showSec ? "HH:mm:ss"
                : use24h ? "HH:mm"
                : showSec ? "h:mm:ss a"
                : "h:mm a";
        // RemoteViews calls the named TextClock setter on the clock view, so both formats get the
        // same pattern, as in the overlay.
        views.setCharSequence(R.id.clock_widget_clock, "setFormat12Hour", timeFormat);
        views.setCharSequence(R.id.clock_widget_clock, "setFormat24Hour", timeFormat);

        String dateFormat = locale.getLanguage().equals("zh")
                ? "M月d日 EEE"  // 中文格式
                : "EEE, MMM d"; // 英文格式
        views.setCharSequence(R.id.clock_widget_date, "setFormat12Hour", dateFormat);
        views.setCharSequence(R.id.clock_widget_date, "setFormat24Hour", dateFormat);
        views.setViewVisibility(R.id.clock_widget_date, ClockPrefs.showDate(context) ? View.VISIBLE : View.GONE);
        int textColor = ClockPrefs.getTextColor(context);
        float textSizeSp = ClockPrefs.getTextSize(context);

        views.setTextColor(R.id.clock_widget_clock, textColor);
        views.setTextColor(R.id.clock_widget_date, textColor);
        views.setTextViewTextSize(R.id.clock_widget_clock, TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        float dateText = Math.max(9f, textSizeSp * 0.45f);
        views.setTextViewTextSize(R.id.clock_widget_date, TypedValue.COMPLEX_UNIT_SP, dateText);
        // Same alpha math as the overlay: the default 55% gives 140.
        int alpha = MathUtils.clamp((ClockPrefs.getBgAlphaPercent(context) * 255) / 100, 0, 255);
        int baseRgb = ClockPrefs.isDarkColor(ClockPrefs.getTextColor(context)) ? 0xFFFFFF : 0x000000;
        // A plain background color, so the widget has no rounded corners, unlike the overlay.
        views.setInt(R.id.clock_widget_container, "setBackgroundColor",
                (alpha << 24) | baseRgb
        );
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+; FLAG_UPDATE_CURRENT keeps
        // request code 20 pointing at the latest intent.
        PendingIntent pending = PendingIntent.getActivity(context, 20, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.clock_widget_container, pending);
        manager.updateAppWidget(widgetId, views);
    }

    public static void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Without a manager, no widgets are updated.
        if (manager == null) {
            return;
        }
        ComponentName providerName = new ComponentName(context, ClockWidgetProvider.class);
        int[] ids = manager.getAppWidgetIds(providerName);
        // With no placed widgets the array is empty and nothing is updated.
        for (int id : ids) {
            updateWidget(context, manager, id);
        }
    }
}
