/*
 * Keeps a floating clock view in a WindowManager overlay and restyles it from ClockPrefs. The
 * view, its layout params and the two TextClock children are public fields that this class only
 * reads or clears, so they must be assigned before refresh or reattachOverlay will do anything.
 * refresh reformats both clocks, rebuilds the translucent rounded background, resets the window
 * flags and posts refreshTask on the main-looper handler. reattachOverlay re-adds a detached view
 * while overlay permission is held, and hide unregisters, removes and nulls everything, after
 * which the other two return early. Window-manager and receiver failures are swallowed throughout.
 */
package app.pelletor;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.TextClock;

import java.util.Locale;

import types.IntPair;
import util.MathUtils;

public final class PelleTor {
    public final Context context;
    public final WindowManager windowManager;
    /**
     * Bound to the main looper, so refreshTask runs on the UI thread whichever thread calls
     * refresh.
     */
    public final Handler handler;

    // 状态
    public View overlayView;
    public WindowManager.LayoutParams layoutParams;
    public final ClockRefreshTask refreshTask;

    public TextClock hourClock;
    public TextClock dateClock;

    /**
     * Guards the unregisterReceiver call in hide, which then sets it back to false so a second
     * hide skips unregistering.
     */
    public boolean receiverRegistered = false;
    public final ScreenStateReceiver screenReceiver;

    public PelleTor(Context context) {
        this.context = context;
        this.windowManager = context.getSystemService(WindowManager.class);
        this.handler = new Handler(Looper.getMainLooper());
        this.refreshTask = new ClockRefreshTask(0, this);
        this.screenReceiver = new ScreenStateReceiver(this);
    }

    /**
     * Does nothing if the view or params are missing, if the view is still attached, or if overlay
     * permission is not granted. Otherwise it tries removeView first, ignoring any failure, and
     * then adds the view back with the saved params.
     */
    public static final void reattachOverlay(PelleTor overlay) {
        ViewManager wm = overlay.windowManager;
        View overlayView = overlay.overlayView;
        if (overlayView == null) {
            return;
        }
        WindowManager.LayoutParams lp = overlay.layoutParams;
        if (lp == null) {
            return;
        }
        if (overlayView.isAttachedToWindow() || !Settings.canDrawOverlays(overlay.context)) {
            return;
        }
        try {
            wm.removeView(overlayView);
        } catch (Throwable throwable) {
        }
        try {
            wm.addView(overlayView, lp);
        } catch (Throwable throwable) {
        }
    }

    public final void refresh() {
        View view = overlayView;
        if (view == null) {
            return;
        }

        WindowManager.LayoutParams layoutParams = this.layoutParams;
        if (layoutParams == null) {
            return;
        }

        Locale locale = Locale.getDefault();
        Context context = this.context;
        boolean use24h = ClockPrefs.use24Hour(context);
        boolean showSeconds = ClockPrefs.showSeconds(context);
        // The same pattern is set as both the 12- and 24-hour format, so TextClock shows it
        // whatever the system 24-hour setting is. The defaults (24-hour, seconds on) give
        // "HH:mm:ss"; 12-hour without seconds gives "h:mm a".
        String timeFormat =
                use24h && showSeconds ? "HH:mm:ss" :
                        use24h ? "HH:mm" :
                                showSeconds ? "h:mm:ss a" :
                                        "h:mm a";

        String dateFormat = locale.getLanguage().equals("zh")
                ? "M月d日 EEE"  // 中文格式
                : "EEE, MMM d"; // 英文格式
        int textColor = ClockPrefs.getTextColor(context);
        float textSizeSp = ClockPrefs.getTextSize(context);
        if (hourClock != null) {
            hourClock.setFormat12Hour(timeFormat);
            hourClock.setFormat24Hour(timeFormat);
            hourClock.setTextColor(textColor);
            hourClock.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        }
        if (dateClock != null) {
            dateClock.setFormat12Hour(dateFormat);
            dateClock.setFormat24Hour(dateFormat);
            dateClock.setTextColor(textColor);
            // The date is 45% of the time size but never below 9sp: 24sp gives 10.8sp, while 16sp
            // gives 7.2sp, which is raised to 9.
            float dateText = Math.max(9f, textSizeSp * 0.45f);
            dateClock.setTextSize(TypedValue.COMPLEX_UNIT_SP, dateText);
            dateClock.setVisibility(ClockPrefs.showDate(dateClock.getContext()) ? View.VISIBLE : View.GONE);
        }
        // The percent is scaled to a 0–255 byte before MathUtils.clamp is applied; the default 55
        // gives 55*255/100 = 14025/100 = 140 in integer math.
        int alpha = MathUtils.clamp(ClockPrefs.getBgAlphaPercent(context) * 255 / 100, 0, 255);
        // The background contrasts with the text: dark text gets a white base and light text a
        // black one, so the default white text sits on black.
        int baseRgb = ClockPrefs.isDarkColor(ClockPrefs.getTextColor(context)) ? 0xFFFFFF : 0x000000;
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // 14dp is converted to pixels by screen density; for example, density 2.0 gives a 28px
        // radius.
        background.setCornerRadius(14f * context.getResources().getDisplayMetrics().density);
        background.setColor((alpha << 24) | baseRgb);

        view.setBackground(background);

        // The flags are replaced outright with one of two fixed values chosen by the locked
        // preference, so any other flag set earlier is lost.
        layoutParams.flags = ClockPrefs.isLocked(context) ? 792 : 776;
        try {
            windowManager.updateViewLayout(view, layoutParams);
        } catch (Throwable throwable) {
        }
        // Removing the callback before posting keeps repeated refresh calls from queuing more than
        // one pending refreshTask.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    /**
     * Screen size comes from window metrics on API 30+ and from display metrics below that. A view
     * that is not yet measured (width or height 0) leaves the full screen dimension as the limit.
     * For example, a 1080px-wide screen and a 300px-wide view give maxX 780, and x goes to
     * MathUtils.clamp with 0 and 780.
     */
    public final IntPair clampPosition(View view, int x, int y) {
        IntPair screenBounds;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
            screenBounds = new IntPair(bounds.width(), bounds.height());
        } else {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            screenBounds = new IntPair(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }
        int screenWidth = screenBounds.first;
        int screenHeight = screenBounds.second;

        int viewWidth = view.getWidth();
        int viewWidthInt = viewWidth > 0 ? viewWidth : 0;

        int viewHeight = view.getHeight();
        int viewHeightInt = viewHeight > 0 ? viewHeight : 0;

        // Math.max keeps the limit at 0 or more when the view is wider or taller than the screen.
        int maxX = Math.max(0, screenWidth - viewWidthInt);
        int maxY = Math.max(0, screenHeight - viewHeightInt);
        return new IntPair(
                MathUtils.clamp(x, 0, maxX),
                MathUtils.clamp(y, 0, maxY)
        );
    }

    public final void hide() {
        // Dropping queued refreshTask posts first means none stays pending after teardown.
        handler.removeCallbacks(refreshTask);
        if (receiverRegistered) {
            try {
                context.unregisterReceiver(screenReceiver);
            } catch (Throwable e) {
            }
            receiverRegistered = false;
        }
        View view = this.overlayView;
        if (view != null) {
            try {
                windowManager.removeView(view);
            } catch (Throwable throwable) {
            }
        }
        // The fields are cleared even if removeView threw, so a later refresh or reattachOverlay
        // returns early.
        this.overlayView = null;
        this.hourClock = null;
        this.dateClock = null;
        this.layoutParams = null;
    }
}
