/*
 * Integer clamp used for positions and alpha bytes.
 */
package Q;

public final class h_2 {
    private h_2() {
    }

    /** Returns value limited to the range min..max. */
    public static int i(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
