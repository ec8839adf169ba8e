/*
 * The settings screen. It switches the floating clock on and off (behind the trial's paywall and
 * the overlay permission), writes the style settings to the "clock" prefs and applies them,
 * nudges and resets the saved position, pins the widget, asks to keep running, and sends the
 * rate, feedback, link and invite intents. On opening it registers the install and fetches the
 * licence state off the main thread, as the LicenseCallback of both LicenseCheckTasks.
 */
package com.prinemex.floatingclock;

import app.pelletor.ClockPrefs;
import app.pelletor.ClockServiceLauncher;
import app.pelletor.ClockWidgetUpdater;
import app.pelletor.DialogButtonListener;
import app.pelletor.LicenseCheckTask;
import app.pelletor.MainActionListener;
import app.pelletor.MainClickListener;

import callback.LicenseCallback;

import config.AppConfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * No overview here because the first line of code is the unnumbered package line; this class is
 * the LicenseCallback that both licence tasks report to when they finish.
 */
public final class MainActivity extends Activity implements LicenseCallback {
    /** Runs the licence checks in order, off the main thread. */
    static final ExecutorService licenseExecutor = Executors.newSingleThreadExecutor();
    /** Pixels one nudge button moves the clock. */
    private static final int NUDGE_STEP = 16;

    /**
     * Bound once in onCreate; refreshUi and the listeners read and set them afterwards, so they
     * are non-null only after setContentView has run.
     */
    private Switch clockSwitch;
    private CheckBox showSeconds;
    private CheckBox showDate;
    private CheckBox use24h;
    private SeekBar textSize;
    private SeekBar bgAlpha;

    /**
     * The views are bound and filled by refreshUi before any listener is attached, so showing the
     * saved values never counts as a user change.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        clockSwitch = findViewById(R.id.clock_switch);
        showSeconds = findViewById(R.id.show_seconds);
        showDate = findViewById(R.id.show_date);
        use24h = findViewById(R.id.use_24h);
        textSize = findViewById(R.id.text_size);
        bgAlpha = findViewById(R.id.bg_alpha);
        refreshUi();

        // A click listener rather than a checked-change listener, so the setChecked calls in
        // refreshUi and onClockSwitchClick never re-enter onClockSwitchClick.
        clockSwitch.setOnClickListener(v -> onClockSwitchClick());
        showSeconds.setOnClickListener(v -> saveStyle("show_seconds", showSeconds.isChecked()));
        showDate.setOnClickListener(v -> saveStyle("show_date", showDate.isChecked()));
        use24h.setOnClickListener(v -> saveStyle("use_24h", use24h.isChecked()));
        textSize.setOnSeekBarChangeListener(new StyleSeekBarListener("text_size_sp"));
        bgAlpha.setOnSeekBarChangeListener(new StyleSeekBarListener("bg_alpha_percent"));
        LinearLayout colorRow = findViewById(R.id.color_row);
        // The loop variable is captured fresh in each lambda, so each swatch saves its own preset
        // colour; weight 1 with width 0 gives every swatch an equal share of the row.
        for (int color : ClockPrefs.PRESET_COLORS) {
            View swatch = new View(this);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(v -> saveColor(color));
            colorRow.addView(swatch, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }

        // All four nudge buttons share NUDGE_STEP and differ only by the direction code passed as
        // the last argument.
        findViewById(R.id.nudge_left).setOnClickListener(new MainClickListener(this, NUDGE_STEP, 0));
        findViewById(R.id.nudge_right).setOnClickListener(new MainClickListener(this, NUDGE_STEP, 1));
        findViewById(R.id.nudge_up).setOnClickListener(new MainClickListener(this, NUDGE_STEP, 2));
        findViewById(R.id.nudge_down).setOnClickListener(new MainClickListener(this, NUDGE_STEP, 3));
        // Each button gets its own action code; codes 8 and 10 are not bound here but are given
        // out by onInviteClick and buttonDialog.
        findViewById(R.id.rate).setOnClickListener(new MainActionListener(0, this));
        findViewById(R.id.feedback).setOnClickListener(new MainActionListener(1, this));
        findViewById(R.id.snap_top).setOnClickListener(new MainActionListener(2, this));
        findViewById(R.id.reset_position).setOnClickListener(new MainActionListener(3, this));
        findViewById(R.id.link).setOnClickListener(new MainActionListener(4, this));
        findViewById(R.id.custom_color_apply).setOnClickListener(new MainActionListener(5, this));
        findViewById(R.id.pin_widget).setOnClickListener(new MainActionListener(6, this));
        findViewById(R.id.keep_alive).setOnClickListener(new MainActionListener(7, this));
        findViewById(R.id.invite).setOnClickListener(new MainActionListener(9, this));

        // The executor has one thread, so task 0 always finishes before task 1 starts, and each
        // task calls onComplete when it ends.
        licenseExecutor.execute(new LicenseCheckTask(this, this, 0));
        licenseExecutor.execute(new LicenseCheckTask(this, this, 1));
    }

    @Override
    public void onComplete() {
        // onComplete is called on the executor thread, and views may only be touched on the UI
        // thread, so the refresh is posted there.
        runOnUiThread(this::refreshUi);
    }

    /** Shows the saved settings and whether the clock is on. */
    private void refreshUi() {
        // setChecked does not fire the click listeners. setProgress reports to
        // StyleSeekBarListener with fromUser false, so redisplaying the saved values writes
        // nothing back.
        clockSwitch.setChecked(ClockPrefs.isOverlayEnabled(this));
        showSeconds.setChecked(ClockPrefs.showSeconds(this));
        showDate.setChecked(ClockPrefs.showDate(this));
        use24h.setChecked(ClockPrefs.use24Hour(this));
        textSize.setProgress(ClockPrefs.getTextSize(this));
        bgAlpha.setProgress(ClockPrefs.getBgAlphaPercent(this));
    }

    /**
     * By the time this click handler runs, isChecked already holds the new state. The trial check
     * comes before the permission check. In each refusing branch the switch is turned back off so
     * it never shows a clock that is not running. For example, a user past the trial sees the
     * switch flip back and the paywall open.
     */
    private void onClockSwitchClick() {
        if (!clockSwitch.isChecked()) {
            ClockServiceLauncher.stopClockService(this);
        } else if (!AppConfig.isAppEnabled(this)) {
            clockSwitch.setChecked(false);
            showPaywall();
        } else if (!Settings.canDrawOverlays(this)) {
            clockSwitch.setChecked(false);
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } else {
            ClockServiceLauncher.startClockService(this);
        }
    }

    private void showPaywall() {
        // buttonDialog has already called show, which is what lets dialog.findViewById find the
        // two buttons below.
        AlertDialog dialog = buttonDialog(R.string.paywall_message, R.string.paywall_unlock, R.string.paywall_restore);
        Button unlock = dialog.findViewById(R.id.dialog_first);
        Button restore = dialog.findViewById(R.id.dialog_second);
        // One listener serves both buttons; it holds both so it can disable them together while a
        // check runs.
        DialogButtonListener listener = new DialogButtonListener(dialog, unlock, restore, this);
        unlock.setOnClickListener(listener);
        restore.setOnClickListener(listener);
    }

    /** Shows a dialog with a message, up to two buttons and a close button that dismisses it. */
    private AlertDialog buttonDialog(int message, int first, int second) {
        // The buttons layout is inflated without a parent because the dialog becomes its parent
        // through setView.
        View buttons = getLayoutInflater().inflate(R.layout.dialog_buttons, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setView(buttons).create();
        ((Button) buttons.findViewById(R.id.dialog_first)).setText(first);
        Button secondButton = buttons.findViewById(R.id.dialog_second);
        // A second-button resource of 0 means the dialog has a single button; onInviteClick passes
        // 0 to get this.
        if (second == 0) {
            secondButton.setVisibility(View.GONE);
        } else {
            secondButton.setText(second);
        }
        // Code 10 is handed the dialog rather than the activity, so the close button only
        // dismisses.
        buttons.findViewById(R.id.dialog_close).setOnClickListener(new MainActionListener(10, dialog));
        dialog.show();
        return dialog;
    }

    /**
     * apply writes to disk later, but the in-memory SharedPreferences is updated at once, so
     * applyStyle and the service read the new value straight away.
     */
    private void saveStyle(String key, boolean value) {
        getSharedPreferences("clock", MODE_PRIVATE).edit().putBoolean(key, value).apply();
        applyStyle();
    }

    private void saveColor(int color) {
        getSharedPreferences("clock", MODE_PRIVATE).edit().putInt("text_color", color).apply();
        applyStyle();
    }

    /** Redraws the widgets and restyles a running clock. */
    private void applyStyle() {
        // Widgets are redrawn even when the clock is off. The service is started again only while
        // it runs, so changing a style never switches the clock on.
        ClockWidgetUpdater.updateAllWidgets(this);
        if (ClockService.isRunning) {
            ClockServiceLauncher.startClockService(this);
        }
    }

    /**
     * Writes the bar's progress as an int under the key it was made with: text_size_sp for size
     * and bg_alpha_percent for background opacity.
     */
    private final class StyleSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        private final String key;

        StyleSeekBarListener(String key) {
            this.key = key;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Without this guard, setProgress in refreshUi would rewrite the same value and
            // restart a running clock.
            if (fromUser) {
                getSharedPreferences("clock", MODE_PRIVATE).edit().putInt(key, progress).apply();
                applyStyle();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /** Saves the position and moves a running clock there. */
    private static void moveClock(MainActivity activity, int x, int y) {
        // The position is saved unclamped. A running service reads it on REPOSITION and clamps it
        // on screen, but while the clock is off an off-screen value stays stored until it next
        // starts.
        ClockPrefs.savePosition(activity, x, y);
        if (ClockService.isRunning) {
            activity.startService(new Intent(activity, ClockService.class)
                    .setAction("com.example.floatingclock.action.REPOSITION"));
        }
    }

    private static int savedX(Context context) {
        return ClockPrefs.getSavedPosition(context).first;
    }

    private static int savedY(Context context) {
        return ClockPrefs.getSavedPosition(context).second;
    }

    public static void onNudgeLeftClick(MainActivity activity, int step, View v) {
        // For example, with the saved position (32,120) and a step of 16, left saves (16,120);
        // from x=0 it saves -16, which only the service clamps back to 0.
        moveClock(activity, savedX(activity) - step, savedY(activity));
    }

    public static void onNudgeRightClick(MainActivity activity, int step, View v) {
        moveClock(activity, savedX(activity) + step, savedY(activity));
    }

    public static void onNudgeUpClick(MainActivity activity, int step, View v) {
        moveClock(activity, savedX(activity), savedY(activity) - step);
    }

    public static void onNudgeDownClick(MainActivity activity, int step, View v) {
        moveClock(activity, savedX(activity), savedY(activity) + step);
    }

    public static void onSnapTopClick(MainActivity activity, View v) {
        // Keeps the saved x and moves the clock to the top edge.
        moveClock(activity, savedX(activity), 0);
    }

    public static void onResetPositionClick(MainActivity activity, View v) {
        // Restores the fixed starting position (32,120).
        moveClock(activity, 32, 120);
    }

    public static void onCustomColorClick(MainActivity activity, View v) {
        EditText input = activity.findViewById(R.id.custom_color);
        int color;
        try {
            // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB, and a few colour names.
            // For example, "#FF0000" gives opaque red 0xFFFF0000, the same value a red swatch
            // would save.
            color = Color.parseColor(input.getText().toString().trim());
        } catch (IllegalArgumentException e) {
            // An unknown colour shows a short message and leaves the saved colour unchanged.
            Toast.makeText(activity, R.string.bad_color, Toast.LENGTH_SHORT).show();
            return;
        }
        activity.saveColor(color);
    }

    public static void onThumbsUpClick(MainActivity activity, View v) {
        // Opens the store page for this package, found by its package name.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    public static void onFeedbackClick(MainActivity activity, View v) {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.feedback_email))));
    }

    public static void openLink(MainActivity activity, View v) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.app_link))));
    }

    public static void onInviteClick(MainActivity activity, View v) {
        // A single-button dialog: its first button is given action code 8, and its close button
        // still dismisses it.
        AlertDialog dialog = activity.buttonDialog(R.string.invite_message, R.string.share, 0);
        dialog.findViewById(R.id.dialog_first).setOnClickListener(new MainActionListener(8, activity));
    }

    public static void onShareInviteClick(MainActivity activity, View v) {
        // The shared text is the invite_text string formatted with the app link as its argument,
        // and the chooser is titled with the share string.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.invite_text, activity.getString(R.string.app_link)));
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)));
    }

    public static void onDismissClick(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    public static void onRequestPinClick(MainActivity activity, View v) {
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        Intent pinned = new Intent(activity, ClockWidgetProvider.class)
                .setAction("com.example.floatingclock.action.WIDGET_PINNED");
        // The callback broadcast reaches ClockWidgetProvider only if the user accepts the pin
        // request; request code 30 keeps this PendingIntent apart from the app's other broadcasts.
        PendingIntent callback = PendingIntent.getBroadcast(activity, 30, pinned,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.requestPinAppWidget(new ComponentName(activity, ClockWidgetProvider.class), null, callback);
    }

    public static void onKeepAliveClick(MainActivity activity, View v) {
        // Opens the system prompt that asks to exempt this package from battery optimisation, so
        // the clock and its alarm are stopped less often.
        activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * Both paywall buttons check the licence again; the clock starts only if the app is then
     * enabled, else the dialog stays with a message.
     */
    public static void onPaywallConfirmClick(Button first, Button second, MainActivity activity, AlertDialog dialog, View v) {
        // Both buttons are disabled so repeated taps cannot queue more checks while one is
        // pending; they are re-enabled whatever the outcome.
        first.setEnabled(false);
        second.setEnabled(false);
        // The lambda is the task's LicenseCallback, called on the executor thread, so it hops to
        // the UI thread. It runs after any tasks already queued from onCreate.
        licenseExecutor.execute(new LicenseCheckTask(() -> activity.runOnUiThread(() -> {
            first.setEnabled(true);
            second.setEnabled(true);
            if (AppConfig.isAppEnabled(activity)) {
                dialog.dismiss();
                // Setting the switch first makes onClockSwitchClick see it as just turned on, so
                // the overlay-permission check still runs and may send the user to that setting.
                activity.clockSwitch.setChecked(true);
                activity.onClockSwitchClick();
            } else {
                Toast.makeText(activity, R.string.paywall_still_locked, Toast.LENGTH_SHORT).show();
            }
        }), activity, 1));
    }
}
