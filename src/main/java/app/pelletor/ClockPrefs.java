/*
 * Reads and writes clock settings in the "clock" SharedPreferences file, always through the
 * application context so every caller's Context reaches the same file. Each getter supplies its
 * own default, and the writers use apply, so the values reach disk asynchronously. isDarkColor is
 * pure arithmetic used by the overlay and the widget to pick a background base.
 */
package app.pelletor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import types.IntPair;

public abstract class ClockPrefs {

    /**
     * ARGB ints; the first two are opaque white and black, and the rest are parsed from hex strings
     * when the class loads.
     */
    public static final int[] PRESET_COLORS = {Color.WHITE, Color.BLACK, Color.parseColor("#00E5FF"), Color.parseColor("#FFC107"), Color.parseColor("#69F0AE")};


    // ====== Prefs readers ======
     public static boolean showSeconds(Context context) {
        Context applicationContext = context.getApplicationContext();
        return applicationContext.getSharedPreferences("clock", Context.MODE_PRIVATE).getBoolean("show_seconds", true);
    }
     public static boolean showDate(Context context) {
        Context applicationContext = context.getApplicationContext();
        return applicationContext.getSharedPreferences("clock", Context.MODE_PRIVATE).getBoolean("show_date", false);
    }
     public static boolean use24Hour(Context context) {
        Context applicationContext = context.getApplicationContext();
        return applicationContext.getSharedPreferences("clock", Context.MODE_PRIVATE).getBoolean("use_24h", true);
    }
     public static int getTextColor(Context context) {
        Context applicationContext = context.getApplicationContext();
        return applicationContext.getSharedPreferences("clock", Context.MODE_PRIVATE).getInt("text_color", Color.WHITE);
    }
    public static int getTextSize(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Stored as an int number of sp; callers widen it to float for setTextSize.
        return applicationContext.getSharedPreferences("clock", Context.MODE_PRIVATE).getInt("text_size_sp", 24);
    }
    public static int getBgAlphaPercent(Context context) {
        Context applicationContext = context.getApplicationContext();
        // A percentage whose default is 55; callers scale it to a 0–255 alpha byte.
        return applicationContext.getSharedPreferences("clock", Context.MODE_PRIVATE).getInt("bg_alpha_percent", 55);
    }

    /**
     * Uses the Rec. 601 luma weights and counts anything below 128 as dark. Pure white gives 255
     * (light), while pure red gives 255*0.299 ≈ 76.2 (dark).
     */
    public static boolean isDarkColor(int color) {
        return (Color.blue(color) * 0.114d) + ((Color.green(color) * 0.587d) + (Color.red(color) * 0.299d)) < 128.0d;
    }

    public static void setOverlayEnabled(Context context, boolean enabled) {
        Context applicationContext = context.getApplicationContext();
        applicationContext.getSharedPreferences("clock", Context.MODE_PRIVATE).edit().putBoolean("overlay_enabled", enabled).apply();
    }

     public static boolean isOverlayEnabled(Context context) {
        Context applicationContext = context.getApplicationContext();
        return applicationContext.getSharedPreferences("clock", Context.MODE_PRIVATE).getBoolean("overlay_enabled", false);
    }

     public static boolean isLocked(Context context) {
        Context applicationContext = context.getApplicationContext();
        return applicationContext.getSharedPreferences("clock", Context.MODE_PRIVATE).getBoolean("locked", false);
    }

    public static IntPair getSavedPosition(Context context) {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("clock", Context.MODE_PRIVATE);
        // Without a saved position, the defaults are x 32 and y 120.
        return new IntPair(sharedPreferences.getInt("pos_x", 32), sharedPreferences.getInt("pos_y", 120));
    }

    public static void savePosition(Context context, int x, int y) {
        Context applicationContext = context.getApplicationContext();
        applicationContext.getSharedPreferences("clock", Context.MODE_PRIVATE).edit().putInt("pos_x", x).putInt("pos_y", y).apply();
    }
}
