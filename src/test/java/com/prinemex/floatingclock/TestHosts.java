package com.prinemex.floatingclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

/** Puts the host in the state a test needs. */
final class TestHosts {
    private TestHosts() {
    }

    /** A fresh install: the trial starts now. */
    static Application freshInstall() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = System.currentTimeMillis();
        return app;
    }
}
