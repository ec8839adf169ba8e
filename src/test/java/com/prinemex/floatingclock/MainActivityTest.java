/*
 * Drives MainActivity under Robolectric as a launcher start. Overlay permission is granted, and
 * TestHosts provides a fresh install, so the trial is active and licence requests are refused by
 * the local server. Clicks go through click, which idles the main looper so that posted work runs.
 * Started services and activities are read back from Robolectric's queues and matched by action or
 * data. Licence work runs on MainActivity.licenseExecutor, so tests call settleLicenseChecks
 * before checking its effects.
 */
package com.prinemex.floatingclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.pelletor.ClockPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences clock;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = TestHosts.freshInstall();
        clock = app.getSharedPreferences("clock", 0);
        // Granted before the activity is built, so the clock switch starts the service instead of
        // asking for permission.
        ShadowSettings.setCanDrawOverlays(true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.prinemex.floatingclock", MainActivity.class.getName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Lets any licence check queued during start-up finish, so its toasts and writes do not
        // land inside a test.
        settleLicenseChecks();
    }

    @After
    public void tearDown() {
        // isRunning is a static flag; a test that sets it to true would otherwise leak it into the
        // next test.
        ClockService.isRunning = false;
    }

    /** Waits for the licence checks queued so far and runs what they post to the main thread. */
    private static void settleLicenseChecks() throws Exception {
        // Waits on an empty task queued behind the earlier checks, then idles the main looper so
        // the callbacks they posted run.
        MainActivity.licenseExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs anything the click posted to the main thread before the assertions look.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextService() {
        // Each call removes one intent, so successive calls see services in start order; null
        // means none was started.
        return shadowOf(app).getNextStartedService();
    }

    private Intent nextActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherOpensSettingsScreen() {
        Switch clockSwitch = activity.findViewById(R.id.clock_switch);
        assertEquals("Show floating clock", clockSwitch.getText().toString());
        assertNotNull(activity.findViewById(R.id.custom_color));
        assertNotNull(activity.findViewById(R.id.invite));
    }

    @Test
    public void clockSwitchStartsAsksForPermissionOrStops() {
        // The first click turns the switch on, and with overlay permission the SHOW service
        // starts.
        click(R.id.clock_switch);
        Intent started = nextService();
        assertEquals(ClockService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.example.floatingclock.action.SHOW", started.getAction());

        // The second click turns the switch off and sends STOP.
        click(R.id.clock_switch);
        assertEquals("com.example.floatingclock.action.STOP", nextService().getAction());

        // Without permission, the click opens the overlay settings page for this package, sets the
        // switch back to off and starts no service.
        ShadowSettings.setCanDrawOverlays(false);
        click(R.id.clock_switch);
        Intent asked = nextActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:com.prinemex.floatingclock", asked.getDataString());
        assertFalse(((Switch) activity.findViewById(R.id.clock_switch)).isChecked());
        assertNull(nextService());
    }

    @Test
    public void paywallAfterTrialStartsNoClockWhileServerRefuses() throws Exception {
        // An install time of 1 ms after the epoch puts the install far in the past, so the trial
        // has ended and the switch shows the paywall.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 1L;
        click(R.id.clock_switch);
        AlertDialog paywall = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(paywall.isShowing());
        assertEquals(activity.getString(R.string.paywall_message), shadowOf(paywall).getMessage().toString());

        // The first button starts a licence check and disables the second button until the check
        // finishes.
        paywall.findViewById(R.id.dialog_first).performClick();
        assertFalse(paywall.findViewById(R.id.dialog_second).isEnabled());
        // After the refused check, a toast says the app is still locked, the paywall stays up, the
        // second button is enabled again and no clock starts.
        settleLicenseChecks();
        assertEquals(activity.getString(R.string.paywall_still_locked), ShadowToast.getTextOfLatestToast());
        assertTrue(paywall.isShowing());
        assertTrue(paywall.findViewById(R.id.dialog_second).isEnabled());
        assertNull(nextService());

        paywall.findViewById(R.id.dialog_close).performClick();
        assertFalse(paywall.isShowing());
    }

    @Test
    public void styleSettingsAreSavedAndApplied() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A widget exists so the test can see colour changes reaching it.
        int widget = widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget);
        // With the clock marked as running, each style change also resends SHOW.
        ClockService.isRunning = true;

        // show_seconds starts on, so one click turns it off; show_date starts off and use_24h
        // starts on, so the next two clicks flip them.
        click(R.id.show_seconds);
        assertFalse(ClockPrefs.showSeconds(app));
        assertEquals("com.example.floatingclock.action.SHOW", nextService().getAction());
        click(R.id.show_date);
        click(R.id.use_24h);
        assertTrue(ClockPrefs.showDate(app));
        assertFalse(ClockPrefs.use24Hour(app));

        ((LinearLayout) activity.findViewById(R.id.color_row)).getChildAt(2).performClick();
        // Picking the third swatch in color_row stores PRESET_COLORS[2] and repaints the widget
        // clock in that colour.
        assertEquals(ClockPrefs.PRESET_COLORS[2], ClockPrefs.getTextColor(app));
        TextView widgetClock = widgets.getViewFor(widget).findViewById(R.id.clock_widget_clock);
        assertEquals(ClockPrefs.PRESET_COLORS[2], widgetClock.getCurrentTextColor());

        EditText custom = activity.findViewById(R.id.custom_color);
        // The #AARRGGBB form is accepted: alpha 0x80 and colour 112233 give 0x80112233.
        custom.setText("#80112233");
        click(R.id.custom_color_apply);
        assertEquals(0x80112233, ClockPrefs.getTextColor(app));
        // Six digits without a leading # is rejected with a toast, and the stored colour stays
        // 0x80112233.
        custom.setText("112233");
        click(R.id.custom_color_apply);
        assertEquals(activity.getString(R.string.bad_color), ShadowToast.getTextOfLatestToast());
        assertEquals(0x80112233, ClockPrefs.getTextColor(app));

        SeekBar size = activity.findViewById(R.id.text_size);
        // The listeners are called directly with fromUser true, as a drag would call them; the
        // values 40 and 20 are stored unchanged.
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 40, true);
        SeekBar alpha = activity.findViewById(R.id.bg_alpha);
        shadowOf(alpha).getOnSeekBarChangeListener().onProgressChanged(alpha, 20, true);
        assertEquals(40, ClockPrefs.getTextSize(app));
        assertEquals(20, ClockPrefs.getBgAlphaPercent(app));
    }

    @Test
    public void positionButtonsSaveAndMoveRunningClock() {
        ClockService.isRunning = true;
        // Each row holds a button, the expected pos_x and the expected pos_y after that click.
        // Starting from 32,120, each nudge moves the clock 16 in its direction, and snap_top sets
        // y to 0.
        int[][] moves = {{R.id.nudge_left, 16, 120}, {R.id.nudge_up, 16, 104}, {R.id.nudge_right, 32, 104},
                {R.id.nudge_down, 32, 120}, {R.id.snap_top, 32, 0}};
        for (int[] move : moves) {
            click(move[0]);
            assertEquals(move[1], clock.getInt("pos_x", -1));
            assertEquals(move[2], clock.getInt("pos_y", -1));
            // Each move sends REPOSITION because the clock is marked as running.
            assertEquals("com.example.floatingclock.action.REPOSITION", nextService().getAction());
        }
        // Reset returns the clock to 32,120, where the first nudge started.
        click(R.id.reset_position);
        assertEquals(32, clock.getInt("pos_x", -1));
        assertEquals(120, clock.getInt("pos_y", -1));
    }

    @Test
    public void rateFeedbackLinkAndInviteSendTheirIntents() {
        click(R.id.rate);
        // Rating opens the store page for this package through the market scheme.
        assertEquals("market://details?id=com.prinemex.floatingclock", nextActivity().getDataString());
        click(R.id.feedback);
        Intent mail = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@prinemex.com", mail.getDataString());
        click(R.id.link);
        assertEquals("https://prinemex.com/floatingclock", nextActivity().getDataString());

        click(R.id.invite);
        AlertDialog invite = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        invite.findViewById(R.id.dialog_first).performClick();
        // The started intent carries the SEND intent in EXTRA_INTENT, as a chooser does, so the
        // share is read from there.
        Intent share = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must be invite_text filled in with the app's page link.
        assertEquals(activity.getString(R.string.invite_text, "https://prinemex.com/floatingclock"),
                share.getStringExtra(Intent.EXTRA_TEXT));
        invite.findViewById(R.id.dialog_close).performClick();
        assertFalse(invite.isShowing());
    }

    @Test
    public void pinAndKeepAliveButtons() {
        // With pinning reported as supported, the pin button shows the widget tip toast.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        click(R.id.pin_widget);
        assertEquals(activity.getString(R.string.clock_widget_tip), ShadowToast.getTextOfLatestToast());

        click(R.id.keep_alive);
        Intent asked = nextActivity();
        // Keep-alive asks the system to exempt this package from battery optimisation.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:com.prinemex.floatingclock", asked.getDataString());
    }
}
