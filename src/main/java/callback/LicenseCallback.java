/*
 * Told when a LicenseCheckTask has finished, whether or not its work succeeded.
 */
package callback;

public interface LicenseCallback {
    void onComplete();
}
