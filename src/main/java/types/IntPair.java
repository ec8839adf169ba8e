/*
 * An immutable pair of ints: screen sizes and x/y positions.
 */
package types;

public final class IntPair {
    public final int first;
    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
