package com.prinemex.floatingclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import license.LicenseChecker;

import stubs.LicenseServerStub;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

/** Puts the host in the state a test needs, with the refusing licence server on this machine. */
final class TestHosts {
    static {
        try {
            System.setProperty(LicenseChecker.SERVER_PROPERTY,
                    "http://localhost:" + LicenseServerStub.start(0).getAddress().getPort());
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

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
