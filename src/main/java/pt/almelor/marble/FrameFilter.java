package pt.almelor.marble;

import java.nio.ByteBuffer;

/**
 * Decides whether a captured frame should be passed on.
 *
 * The filter samples a 40x25 grid of cell centers over the frame. After a
 * lit frame, a frame that turns fully black, or in which enough formerly lit
 * cells went black, is held back for a short while; frames flagged unstable
 * by the caller are held as well. Each hold type has its own patience, after
 * which frames pass again.
 */
public final class FrameFilter {

    private static final int GX = 40, GY = 25;
    private static final int CELLS = GX * GY;
    private static final long HOLD_UNSTABLE_MS = 150L; // unstable frame only
    private static final long HOLD_BLACK_MS = 600L;    // whole grid black
    private static final long HOLD_PARTIAL_MS = 250L;  // many lit cells went black

    // sparse-grid indices, built lazily once per read geometry
    private final int[] index = new int[CELLS];
    private int indexStride = -1, indexHeight = -1, indexCapacity = -1;
    // sampled cell brightness of the previous and the current frame
    private final byte[] prev = new byte[CELLS];
    private final byte[] cur = new byte[CELLS];

    private boolean hasPrev;
    private int prevLit;  // lit cell count of the last frame that passed
    private long lastGoodTime; // time of the last frame passed without a hold

    public int statBlack;
    public int statPartial;
    public int statUnstable;
    public int statHeld;

    public void reset() {
        hasPrev = false;
        prevLit = 0;
        lastGoodTime = 0;
        indexStride = -1;
    }

    private static boolean buildIndex(int[] out, int stride, int height, int imageCapacity) {
        // Each cell needs at least 2 pixels each way, so cell centers fall on distinct rows and
        // columns.
        if (stride < GX * 2 || height < GY * 2) return false;
        for (int ty = 0; ty < GY; ty++) {
            // Row of the cell center; a height of 1000 gives y = 20 for the first row.
            int y = (int) ((long) height * (2 * ty + 1) / (2L * GY));
            for (int tx = 0; tx < GX; tx++) {
                // Stride is in pixels, so 800 gives x = 10 for the first column; offsets below
                // assume 4 bytes per pixel.
                long x = (int) ((2 * tx + 1) * (long) stride / (2L * GX));
                long offset = (y * (long) stride + x) * 4;
                // Every sampled pixel's 4 bytes must lie inside the buffer; otherwise the filter
                // is disabled and frames pass.
                if (offset < 0 || offset + 4 > imageCapacity) return false;
                out[ty * GX + tx] = (int) offset;
            }
        }
        return true;
    }

    /**
     * Returns true when the frame should be passed on.
     */
    public boolean check(ByteBuffer buffer, int stride, int height, boolean unstable,
            long nowMs) {
        if (buffer == null) return true;
        int imageCapacity = buffer.capacity();
        // A new geometry or buffer size rebuilds the index and drops the previous samples, which
        // no longer line up.
        if (stride != indexStride || height != indexHeight || imageCapacity != indexCapacity) {
            if (!buildIndex(index, stride, height, imageCapacity)) {
                reset();
                return true;
            }
            indexStride = stride;
            indexHeight = height;
            indexCapacity = imageCapacity;
            hasPrev = false;
            prevLit = 0;
        }
        int lit = 0, dark = 0, dropped = 0;
        for (int i = 0; i < CELLS; i++) {
            int base = index[i];
            int r = buffer.get(base) & 0xff;
            int g = buffer.get(base + 1) & 0xff;
            int b = buffer.get(base + 2) & 0xff;
            int value = Math.max(r, Math.max(g, b));
            cur[i] = (byte) value;
            // 24 and up counts as lit; only an exact 0 counts as black.
            if (value >= 24) lit++;
            if (value == 0) {
                dark++;
                // lit in the previous frame, black now
                if (hasPrev && (prev[i] & 0xff) >= 24) dropped++;
            }
        }

        // The previous passed frame must have had at least 100 of the 1000 cells lit.
        boolean wasLit = hasPrev && prevLit >= CELLS / 10;
        boolean black = dark == CELLS && wasLit;
        // With 300 lit cells before, 30 of them turning black is enough.
        boolean partial = !black && wasLit && dropped * 10 >= prevLit;

        boolean hold = unstable || black || partial;
        if (black) statBlack++;
        else if (partial) statPartial++;
        else if (unstable) statUnstable++;

        // never pause past the patience for the current hold type
        long patience = black ? HOLD_BLACK_MS : partial ? HOLD_PARTIAL_MS : HOLD_UNSTABLE_MS;
        // Nothing is held before the first unheld frame, or when the clock went backwards. Held
        // frames leave prev untouched, so comparison stays against the last passed frame.
        if (hold && lastGoodTime != 0
                && nowMs - lastGoodTime >= 0 && nowMs - lastGoodTime < patience) {
            statHeld++;
            return false;
        }

        System.arraycopy(cur, 0, prev, 0, CELLS);
        prevLit = lit;
        hasPrev = true;
        // A held-type frame let through after its patience does not refresh lastGoodTime, so a
        // lasting hold keeps passing.
        if (!hold) lastGoodTime = nowMs;
        return true;
    }
}
