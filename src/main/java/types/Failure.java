/*
 * Marks a call that threw, holding what it threw.
 */
package types;

public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
