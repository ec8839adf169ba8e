/*
 * A Runnable with two behaviors chosen by mode. Mode 0 stores the license derived from the
 * configured key and install time. Any other mode fetches the remote state and copies selected
 * fields into the "license" preferences. Both paths swallow failures and then call the callback's
 * onComplete if one was given, so completion is signaled even when the work fails.
 */
package app.pelletor;

import android.content.Context;
import android.content.SharedPreferences;

import config.AppConfig;
import license.LicenseChecker;
import callback.LicenseCallback;

public final class LicenseCheckTask implements Runnable {
    public final int mode;
    public final LicenseCallback callback;
    public final Context context;


    public LicenseCheckTask(LicenseCallback callback, Context context, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Context followup = this.context;
                try {
                    LicenseChecker.storeLicense(
                            AppConfig.getLicenseKey(followup),
                            AppConfig.getInstallTime(followup));
                } catch (Throwable th3) {
                }
                LicenseCallback followup2 = this.callback;
                if (followup2 != null) {
                    followup2.onComplete();
                    return;
                }
                return;
            default:
                Context followup3 = this.context;
                try {
                    String key = AppConfig.getLicenseKey(followup3);
                    long installTime = AppConfig.getInstallTime(followup3);
                    boolean isTest = AppConfig.isTestBuild(followup3);
                    RemoteLicenseState rem = LicenseChecker.fetchRemoteState(key, installTime, isTest);
                    if (rem != null) {
                        SharedPreferences prefs = followup3.getApplicationContext().getSharedPreferences("license", 0);
                        try {
                            int trialDays = rem.trialDays;
                            long trialStart = rem.trialStart;
                            // A positive trialDays writes both the days and the start time.
                            // Otherwise only a start time from 1 up to, but not including, the
                            // local install time is saved: with installTime 1000, a start of 900
                            // is kept, while 1200 or 0 is ignored.
                            if (trialDays > 0) {
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putInt("trial_days", trialDays).putLong("trial_start", trialStart).apply();
                            } else if (trialStart >= 1 && trialStart < installTime) {
                                SharedPreferences.Editor edit2 = prefs.edit();
                                edit2.putLong("trial_start", trialStart).apply();
                            }
                            // unlocked is only ever written as true here, and never for test
                            // builds; this code never clears it.
                            if (rem.unlocked && !isTest) {
                                SharedPreferences.Editor edit3 = prefs.edit();
                                edit3.putBoolean("unlocked", true).apply();
                            }
                        } catch (Throwable th2) {
                            //  捕获在 prefs = ... 之后抛出的异常
                        }
                    }
                } catch (Throwable th) {
                    //  捕获在 prefs = ... 之前抛出的异常
                }
                // Runs whether the fetch succeeded, returned null or threw.
                LicenseCallback followup22 = this.callback;
                if (followup22 != null) {
                    followup22.onComplete();
                }
                return;
        }
    }
}
