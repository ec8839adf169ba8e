/*
 * An immutable value holding a trial start time, an unlocked flag and a trial length.
 * LicenseChecker.fetchRemoteState returns it and LicenseCheckTask copies it into preferences.
 * equals, hashCode and toString all cover the same three fields.
 */
package app.pelletor;

public final class RemoteLicenseState {
    public final long trialStart;
    public final boolean unlocked;
    public final int trialDays;

    public RemoteLicenseState(long trialStart, boolean unlocked, int trialDays) {
        this.trialStart = trialStart;
        this.unlocked = unlocked;
        this.trialDays = trialDays;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteLicenseState)) {
            return false;
        }
        RemoteLicenseState remoteState = (RemoteLicenseState) obj;
        if (this.trialStart != remoteState.trialStart) {
            return false;
        }
        if (this.unlocked != remoteState.unlocked) {
            return false;
        }
        return this.trialDays == remoteState.trialDays;
    }

    @Override
    public final int hashCode() {
        // Combines the fields as (hash(trialStart)*31 + hash(unlocked))*31 + trialDays, so states
        // that are equal give equal hashes.
        int result = java.lang.Long.hashCode(this.trialStart) * 31;
        int result2 = (Boolean.hashCode(this.unlocked) + result) * 31;
        return Integer.hashCode(this.trialDays) + result2;
    }

    @Override
    public final String toString() {
        return "Remote(trialStart=" + this.trialStart + ", unlocked=" + this.unlocked + ", trialDays=" + this.trialDays + ")";
    }
}
