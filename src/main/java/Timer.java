/*
 * A countdown clock in milliseconds of wall time. GameCanvas keeps two: playTimer, a one-hour
 * clock whose used time gives the seconds spent in a level, and levelTimer, the level countdown
 * shown in the HUD. A clock is idle until start, counts down while started, and holds its value
 * while paused. It also carries the image scaler the zoom effects use.
 */
import javax.microedition.lcdui.Image;

public final class Timer {
    /**
     * Length set by the constructor or setDuration; start and reset count down from it.
     */
    private long total;
    /**
     * Remaining time at the moment in since; the time shown is this minus the time counted
     * since then.
     */
    private long left;
    private long since;
    private boolean started;
    private boolean paused;

    /**
     * Creates an idle clock with total and remaining time both set to totalMs.
     */
    public Timer(long totalMs) {
        this.total = totalMs;
        this.left = totalMs;
    }

    /**
     * Sets total and remaining time to ms without starting or stopping the clock.
     */
    void setDuration(long ms) {
        this.total = ms;
        this.left = ms;
        this.since = System.currentTimeMillis();
    }

    /**
     * Restarts the countdown from the total and lets it run, even if it was paused.
     */
    void start() {
        this.left = this.total;
        this.since = System.currentTimeMillis();
        this.started = true;
        this.paused = false;
    }

    /**
     * Holds the remaining time. Calling it again while paused changes nothing.
     */
    void pause() {
        if (!this.paused) {
            this.left = getRemaining();
            this.since = System.currentTimeMillis();
            this.paused = true;
        }
    }

    /**
     * Lets a paused clock count again from the time it held. Calling it when not paused changes
     * nothing.
     */
    void resume() {
        if (this.paused) {
            this.since = System.currentTimeMillis();
            this.paused = false;
        }
    }

    /**
     * True while a pause is running, that is while pause holds a started clock. The pause menu
     * asks this before stop when it returns to play.
     */
    boolean isPaused() {
        return this.started && this.paused;
    }

    /**
     * Stops the running pause, so the clock counts again from the time it held; the same as
     * resume.
     */
    void stop() {
        resume();
    }

    /**
     * Starts the countdown again from the total; the same as start.
     */
    void reset() {
        start();
    }

    /**
     * Remaining milliseconds, never below 0. An idle or paused clock returns the time it holds.
     */
    long getRemaining() {
        long value = this.left;
        if (this.started && !this.paused) {
            value -= System.currentTimeMillis() - this.since;
        }
        return value < 0L ? 0L : value;
    }

    /**
     * Sets the remaining time to ms, counting on from now if the clock is running.
     */
    void setRemaining(long ms) {
        this.left = ms;
        this.since = System.currentTimeMillis();
    }

    long getTotal() {
        return this.total;
    }

    /**
     * Returns a copy of src scaled to width by height with nearest-neighbour sampling, keeping
     * transparency. Sizes below 1 are taken as 1, and sizes larger than the source enlarge it.
     */
    static Image scaleImage(Image src, int width, int height) {
        if (width < 1) {
            width = 1;
        }
        if (height < 1) {
            height = 1;
        }
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int[] srcPixels = new int[srcWidth * srcHeight];
        src.getRGB(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; ++y) {
            int row = (y * srcHeight / height) * srcWidth;
            for (int x = 0; x < width; ++x) {
                pixels[y * width + x] = srcPixels[row + x * srcWidth / width];
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }
}
