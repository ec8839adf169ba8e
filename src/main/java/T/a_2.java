/*
 * An immutable pair: screen sizes and x/y positions.
 */
package T;

public final class a_2<A, B> {
    public final A a;
    public final B b;

    public a_2(A a, B b) {
        this.a = a;
        this.b = b;
    }
}
