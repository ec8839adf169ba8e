/*
 * Posted by PelleTor.refresh: puts the floating clock back on screen if it was detached.
 */
package app.pelletor;

public final class ClockRefreshTask implements Runnable {
    public final int mode;
    public final PelleTor overlay;

    public ClockRefreshTask(int mode, PelleTor overlay) {
        this.mode = mode;
        this.overlay = overlay;
    }

    @Override
    public void run() {
        PelleTor.reattachOverlay(overlay);
    }
}
