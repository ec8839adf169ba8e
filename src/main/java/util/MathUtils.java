package util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class MathUtils {
    private MathUtils() {
    }

    /** Returns value limited to the range min..max. */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Writes every entry of values as a string into the named SharedPreferences file. */
    public static void saveMap(Context context, String preference, Map<String, String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(preference, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }
}
