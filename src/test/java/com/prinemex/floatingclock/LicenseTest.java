/*
 * Exercises licence handling against local HTTP servers. One is the refusing server that TestHosts
 * sets up; the other is a per-test server that answers /state with a chosen JSON body.
 * LicenseCheckTask runs synchronously on the test thread, and its callback counts completions.
 * Results are read back from the "license" SharedPreferences under the keys trial_start,
 * trial_days and unlocked, and AppConfig.isAppEnabled is checked against those same keys. setUp
 * records the refusing server's address so that tearDown can restore it after fetchState has
 * repointed the property.
 */
package com.prinemex.floatingclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import app.pelletor.LicenseCheckTask;

import com.sun.net.httpserver.HttpServer;

import config.AppConfig;

import license.LicenseChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86_400_000L;

    private Application app;
    private SharedPreferences license;
    private long installTime;
    /**
     * Incremented by the completion callback on each run; tests read it to prove the callback
     * fired even when the server refuses.
     */
    private final AtomicInteger completed = new AtomicInteger();
    private HttpServer answering;
    private String refusingServer;
    private String lastQuery;

    @Before
    public void setUp() {
        app = TestHosts.freshInstall();
        license = app.getSharedPreferences("license", 0);
        installTime = AppConfig.getInstallTime(app);
        // Calling freshInstall has already run TestHosts' static initialiser, which points this
        // property at the refusing server, so this captures that address.
        refusingServer = System.getProperty(LicenseChecker.SERVER_PROPERTY);
    }

    @After
    public void tearDown() {
        // The system property is JVM-wide, and later tests expect the refusing server, so it must
        // be put back.
        System.setProperty(LicenseChecker.SERVER_PROPERTY, refusingServer);
        if (answering != null) {
            answering.stop(0);
        }
    }

    private void checkLicense(int mode) {
        // Calls run() directly instead of submitting the task, so the check and its preference
        // writes finish before the next assertion.
        new LicenseCheckTask(completed::incrementAndGet, app, mode).run();
    }

    /** Has a server on this machine answer the state request with this body, then runs mode 1. */
    private void fetchState(long trialStart, boolean unlocked, int trialDays) throws Exception {
        byte[] body = ("{\"trialStart\":" + trialStart + ",\"unlocked\":" + unlocked + ",\"trialDays\":" + trialDays + "}")
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free loopback port, which is read back below when the
        // property value is built.
        answering = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        answering.createContext("/state", exchange -> {
            // Captured so a test can check which query parameters the licence check sends.
            lastQuery = exchange.getRequestURI().getQuery();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        answering.start();
        // Pointing the property at this server makes the mode 1 run below reach it instead of the
        // refusing one.
        System.setProperty(LicenseChecker.SERVER_PROPERTY, "http://localhost:" + answering.getAddress().getPort());
        checkLicense(1);
        // Stopping the server after each call lets a test call fetchState several times; each call
        // gets a new server and port.
        answering.stop(0);
    }

    @Test
    public void refusingServerLeavesLicenceAsItWasAndStillCompletes() {
        // Seeds a single key so the test can show that a refused request neither removes it nor
        // adds others.
        license.edit().putInt("trial_days", 3).commit();
        checkLicense(0);
        checkLicense(1);
        // Both modes invoke the callback once, even though each request gets a 403.
        assertEquals(2, completed.get());
        assertEquals(1, license.getAll().size());
        assertEquals(3, license.getInt("trial_days", 0));
    }

    @Test
    public void trialRunsFromStartForItsDaysUnlessUnlocked() {
        assertTrue(AppConfig.isAppEnabled(app));
        // A start eight days ago with no trial_days set disables the app, so the trial length that
        // applies without trial_days is under eight days.
        license.edit().putLong("trial_start", System.currentTimeMillis() - 8 * DAY).commit();
        assertFalse(AppConfig.isAppEnabled(app));
        // Nine trial days cover the eight days that have passed, so the app is enabled again.
        license.edit().putInt("trial_days", 9).commit();
        assertTrue(AppConfig.isAppEnabled(app));
        // With one trial day the trial has ended, yet unlocked keeps the app enabled.
        license.edit().putInt("trial_days", 1).putBoolean("unlocked", true).commit();
        assertTrue(AppConfig.isAppEnabled(app));
    }

    @Test
    public void remoteTrialDaysWriteDaysAndStart() throws Exception {
        // The server reports a start 5 ms after install and a 30-day trial; both are stored
        // exactly as given.
        fetchState(installTime + 5, false, 30);
        // The request must carry the install time that AppConfig reports.
        assertTrue(lastQuery.contains("installTime=" + installTime));
        assertEquals(30, license.getInt("trial_days", 0));
        assertEquals(installTime + 5, license.getLong("trial_start", 0));
        assertEquals(1, completed.get());
    }

    @Test
    public void remoteStartWithoutDaysIsKeptOnlyWhenBeforeInstall() throws Exception {
        // A start equal to the install time, and then a start of 0, both with trialDays 0, are
        // ignored and leave the preferences empty.
        fetchState(installTime, false, 0);
        fetchState(0, false, 0);
        assertTrue(license.getAll().isEmpty());
        // A start one day before install is accepted and only trial_start is written; trialDays 0
        // adds no trial_days key.
        fetchState(installTime - DAY, false, 0);
        assertEquals(installTime - DAY, license.getLong("trial_start", 0));
        assertFalse(license.contains("trial_days"));
    }

    @Test
    public void remoteUnlockIsKeptExceptForTestBuilds() throws Exception {
        // With the debuggable flag set, unlocked=true from the server must not be stored.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        fetchState(0, true, 0);
        assertFalse(license.contains("unlocked"));
        // Clearing the flag lets the same answer store unlocked; the trialStart of 0 is ignored as
        // before.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        fetchState(0, true, 0);
        assertTrue(license.getBoolean("unlocked", false));
    }
}
