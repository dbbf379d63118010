/*
 * Keeps one shared sampler that turns captured screen rows into 144-cell colour strips and passes
 * the chosen strip to an ImitoDecoder. It publishes the resulting state and the viewport through
 * volatile fields. Callers check wantsSample before capturing rows, then call onRows with the rows
 * or noFrame when nothing was captured; both let the decoder expire a stale state.
 */
package pt.almelor.imito;

/**
 * Singleton that samples screen rows, looks for the encoded colour strip and
 * keeps the latest decoded state together with the viewport it was seen in.
 */
public final class ImitoBridge {
    private static final ImitoBridge INSTANCE = new ImitoBridge();

    private final ImitoDecoder decoder = new ImitoDecoder();
    private volatile boolean enabled = true;
    private volatile ImitoDecoder.State state = decoder.current();
    /**
     * Both start far in the past so that, for non-negative clock values, recentlyValid is false
     * and sampling stays slow until a strip is seen.
     */
    private volatile long lastValidMs = -100000;
    private volatile long lastSeenMs = -100000;
    private long nextSampleMs;

    private volatile int winX;
    private volatile int winY;
    private volatile int winW;
    private volatile int winH;

    public static ImitoBridge get() { return INSTANCE; }

    private ImitoBridge() {}

    public boolean isEnabled() { return enabled; }

    public synchronized boolean wantsSample(long nowMs) {
        if (!enabled || nowMs < nextSampleMs) return false;
        // Sampling runs every 100 ms while a strip was seen in the last 10 s, otherwise every 500
        // ms; for example, last seen at 1000 and now 5000 sets the next sample to 5100.
        nextSampleMs = nowMs + (nowMs - lastSeenMs < 10000 ? 100 : 500);
        return true;
    }

    public void noFrame(long nowMs) { state = decoder.tick(nowMs); }

    /**
     * Decodes the first row that validates, falling back to the first row that
     * only looks like a strip. Returns the index of the used row, or -1 when
     * no strip was found.
     */
    public int onRows(int[][] topRows, int gameWidth,
                      int viewportX, int viewportY,
                      int viewportW, int viewportH, long nowMs) {
        int[] winner = null;
        int winnerY = -1;
        int[] firstCandidate = null;
        int firstCandidateY = -1;
        for (int r = 0; topRows != null && r < topRows.length; r++) {
            int[] cells = cellsOf(topRows[r], gameWidth);
            if (!ImitoDecoder.looksLikeStrip(cells)) continue;
            // A null reason means full validation passed, so the first such row wins and the scan
            // stops.
            if (ImitoDecoder.validate(cells) == null) { winner = cells; winnerY = r; break; }
            if (firstCandidate == null) { firstCandidate = cells; firstCandidateY = r; }
        }
        if (winner == null) { winner = firstCandidate; winnerY = firstCandidateY; }
        if (winner == null) {
            state = decoder.tick(nowMs);
            // The lastSeenMs > 0 test waits for a first sighting; after that, an invalid state
            // with no strip for over 1200 ms (seen at 2000, now 3300) is reset.
            if (!state.valid && lastSeenMs > 0 && nowMs - lastSeenMs > 1200) {
                decoder.reset("no-strip");
                state = decoder.current();
            }
            return -1;
        }

        lastSeenMs = nowMs;
        // Only a size change clears the decoder's staged controls; moving the viewport keeps them.
        if (viewportW != winW || viewportH != winH) decoder.reset("viewport-changed");
        winX = viewportX;
        winY = viewportY;
        winW = viewportW;
        winH = viewportH;

        // A row that only looked like a strip fails validation in feed, which resets the decoder
        // with the failure reason.
        state = decoder.feed(winner, nowMs);
        if (state.valid) lastValidMs = nowMs;
        return winnerY;
    }

    private static int[] cellsOf(int[] row, int gameWidth) {
        if (row == null || gameWidth <= 0) return null;
        int[] cells = new int[144];
        for (int i = 0; i < cells.length; i++) {
            int x = ImitoDecoder.sampleX(i, gameWidth);
            cells[i] = ImitoDecoder.cellValue(row[x]);
        }
        return cells;
    }

    public void restart() {
        lastValidMs = -100000;
        lastSeenMs = -100000;
        reset("start");
    }

    public void reset(String why) {
        decoder.reset(why);
        state = decoder.current();
    }

    public ImitoDecoder.State state() { return state; }

    public boolean recentlyValid(long nowMs, long maxAgeMs) {
        return nowMs - lastValidMs <= maxAgeMs;
    }

    public int winX() { return winX; }
    public int winY() { return winY; }
    public int winW() { return winW; }
    public int winH() { return winH; }
}
