/*
 * The install's identity and build facts, the trial rule that switches the app on or off, and the
 * cipher that a_2 stores its values with.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AppConfig {
    /** Trial length used until the licence server sends another. */
    public static final int TRIAL_DAYS = 7;

    private static final String STORE_KEY = "com.prinemex.floatingclock.store";
    private static final int IV_LENGTH = 12;

    private AppConfig() {
    }

    /** The identity the licence server knows this install by: the device's ANDROID_ID. */
    public static String getLicenseKey(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The package's first install time, or 0 when it cannot be read. */
    public static long getInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            return 0L;
        }
    }

    public static boolean isTestBuild(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * True when the install is unlocked or while the trial runs: from trial_start (default the
     * install time) for trial_days days (default TRIAL_DAYS), as LicenseCheckTask writes them.
     */
    public static boolean isAppEnabled(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("license", 0);
        if (prefs.getBoolean("unlocked", false)) {
            return true;
        }
        long trialStart = prefs.getLong("trial_start", getInstallTime(context));
        int trialDays = prefs.getInt("trial_days", TRIAL_DAYS);
        return System.currentTimeMillis() < trialStart + trialDays * 86_400_000L;
    }

    public static String key() {
        return STORE_KEY;
    }

    /** AES-GCM under the SHA-256 of key; the result is Base64 of a random IV and the cipher text. */
    public static String encrypt(String key, String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String key, String text) throws Exception {
        byte[] in = Base64.getDecoder().decode(text);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
