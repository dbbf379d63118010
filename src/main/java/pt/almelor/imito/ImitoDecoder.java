/*
 * Decodes a row of 144 three-bit colour cells into a State. validate checks markers, checksums, a
 * CRC-16 and record ranges; feed then reads the header fields, merges up to eight control records
 * per frame into a staged map and derives readiness flags. Staged controls persist across frames
 * while the layout identity (epoch, generation, revision, touch scale and masked header flags)
 * stays the same. A state is valid only after two distinct heartbeat values since the last reset
 * and while the heartbeat has changed within 1200 ms; reset, tick and feed share these counters
 * under the instance lock.
 */
package pt.almelor.imito;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Decodes the 144-cell colour strip into a {@link State}, staging control
 * records across frames until the layout identity changes.
 */
public final class ImitoDecoder {
    public static final float[] SCALES = { 1f, 0.5f, 0.75f, 1.25f, 1.5f, 1.75f, 2f };

    private static int bit(int b) {
        // Channels between 64 and 191 are ambiguous and yield -1, so blended edge pixels are
        // rejected.
        if (b <= 63) return 0;
        if (b >= 192) return 1;
        return -1;
    }

    public static int cellValue(int argb) {
        int r = bit((argb >> 16) & 0xFF), g = bit((argb >> 8) & 0xFF), b = bit(argb & 0xFF);
        if (r < 0 || g < 0 || b < 0) return -1;
        // Red is bit 0, green bit 1 and blue bit 2, so 0xFFFF00FF (red and blue full) gives 1 + 4
        // = 5.
        return r + g * 2 + b * 4;
    }

    public static int sampleX(int cell, int width) {
        // Each cell is 8 units of a 1672-unit row, sampled at its centre; for width 836, cell 0
        // maps to x 2 and cell 143 to x 574.
        return Math.min(width - 1, (int) Math.floor((cell * 8 + 4) * width / 1672f));
    }

    public static boolean looksLikeStrip(int[] c) {
        // These are one-based cells 1 and 2, the same magic that validate checks.
        return c != null && c.length >= 2 && c[0] == 5 && c[1] == 6;
    }

    public static final class Control {
        public final int id, xUnits, yUnits, scaleCode;
        Control(int id, int x, int y, int sc) { this.id = id; xUnits = x; yUnits = y; scaleCode = sc; }
        /**
         * Positions are 0 to 511 units, so 511 maps to 1.0.
         */
        public float x() { return xUnits / 511f; }
        public float y() { return yUnits / 511f; }
        public float scale() { return SCALES[scaleCode]; }
        /**
         * Compares position and scale only; feed calls it on records that share an id.
         */
        boolean same(Control o) {
            return o != null && o.xUnits == xUnits && o.yUnits == yUnits && o.scaleCode == scaleCode;
        }
    }

    public static final class State {
        public boolean valid, controlsReady, movementControls, multilineEditor;
        public int flags, mode, crc16 = -1, heartbeat;
        public int headerFlags;
        /**
         * These defaults appear in every state that reset creates.
         */
        public int touchScale = 100;
        public int bank = 1;
        public int generation;
        public String reason = "";
        public float[] menuRect, editorRect, tutorialRect;
        public final Map<Integer, Control> controls = new HashMap<>();
        /** Control 17 from the current frame's records, or null. */
        public Control rowStick;
        public Control control(int id) { return controls.get(id); }
        public boolean has(int bits) { return (flags & bits) != 0; }
        public boolean header(int bits) { return (headerFlags & bits) != 0; }
    }

    private final Map<Integer, Control> staged = new HashMap<>();
    private float[] lastTutorialRect;
    private long stageEpoch = -1;
    /**
     * -1 marks that nothing is staged, so the first valid frame always counts as an identity
     * change.
     */
    private int stageFlags = -1, stageScale = -1, stageRev = -1, stageGen = -1;
    private int lastHb = -1, distinctHb;
    private long lastChangeMs = -1;
    private State current = new State();

    public State current() { return current; }

    public synchronized void reset(String why) {
        lastHb = -1;
        lastChangeMs = -1;
        distinctHb = 0;
        clearStage();
        State s = new State();
        s.reason = why;
        current = s;
    }

    private void clearStage() {
        stageEpoch = -1;
        stageFlags = stageScale = stageRev = stageGen = -1;
        staged.clear();
        lastTutorialRect = null;
    }

    /**
     * Returns null when the row is well formed, otherwise a short reason that feed stores in the
     * reset state.
     */
    public static String validate(int[] c) {
        if (c == null || c.length < 144) return "short-row";
        for (int i = 0; i < 144; i++) if (c[i] < 0 || c[i] > 7) return "color";
        if (cell(c, 1) != 5 || cell(c, 2) != 6) return "magic";
        int mode = cell(c, 3);
        if (mode < 1 || mode > 7) return "mode";
        int x = 5;
        // Base checksum: 5 XOR cells 3 to 8 must equal cell 9.
        for (int i = 3; i <= 8; i++) x ^= cell(c, i);
        if (x != cell(c, 9)) return "base-checksum";
        if (cell(c, 24) != 2 || cell(c, 25) != 5 || cell(c, 26) != 3 || cell(c, 27) != 2)
            return "batch-marker";
        if (cell(c, 143) != 6 || cell(c, 144) != 1) return "end-marker";
        // The CRC over cells 1 to 136 is stored little-endian in the six cells 137 to 142.
        if (crc(c) != digits(c, 137, 6)) return "crc";
        if (cell(c, 36) != cell(c, 7) || cell(c, 37) != cell(c, 8)) return "heartbeat-copy";
        int touchScale = (int) digits(c, 44, 3);
        if (touchScale < 50 || touchScale > 125) return "scale";
        int bank = cell(c, 50);
        if (bank < 1 || bank > 3) return "bank";
        int generation = (int) digits(c, 41, 3);
        if (generation < 1 || generation > 511) return "generation";

        int count = (int) digits(c, 51, 2);
        if (count > 8) return "count";
        Set<Integer> ids = new HashSet<>();
        for (int n = 0; n < count; n++) {
            int o = 65 + n * 9;
            int packed = (int) digits(c, o, 3);
            // The low six bits hold the id and the high three hold the scale code; packed 130
            // gives id 2, scale code 2.
            int id = packed % 64, scaleCode = packed / 64;
            if (id < 1 || id > 34 || scaleCode > 6) return "record";
            if (!ids.add(id)) return "record-duplicate";
            if (digits(c, o + 3, 3) > 511 || digits(c, o + 6, 3) > 511) return "record";
        }
        // Eight records end exactly at cell 136, and any unused record space must be zero.
        for (int i = 65 + count * 9; i <= 136; i++) if (cell(c, i) != 0) return "padding";
        return null;
    }

    private static boolean extensionOk(int[] c) {
        int x = 3;
        // Covers the extension kind in cell 10 and the rectangle in cells 11 to 22.
        for (int i = 10; i <= 22; i++) x ^= cell(c, i);
        return x == cell(c, 23);
    }

    private static float[] rect(int[] c, int o) {
        float[] r = new float[4];
        for (int i = 0; i < 4; i++) r[i] = digits(c, o + i * 3, 3) / 512f;
        // Each value is in 512ths, so 256 is 0.5; zero size or a rectangle reaching past the edge
        // by more than 0.01 is rejected.
        if (r[2] <= 0 || r[3] <= 0 || r[0] + r[2] > 1.01f || r[1] + r[3] > 1.01f) return null;
        return r;
    }

    static int crc(int[] c) {
        // CRC-16 with polynomial 0x1021 and initial value 0xFFFF, taken most significant bit
        // first, with each cell value treated as one byte.
        int crc = 0xFFFF;
        for (int b = 1; b <= 136; b++) {
            crc ^= (cell(c, b) & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                int n = crc << 1;
                if ((crc & 0x8000) != 0) n ^= 0x1021;
                crc = n & 0xFFFF;
            }
        }
        return crc;
    }

    /** One-based cell access. */
    private static int cell(int[] c, int p) { return c[p - 1]; }

    /** Little-endian base-8 number from {@code count} cells. */
    private static long digits(int[] c, int start, int count) {
        long a = 0, m = 1;
        // For example, cells 3, 1, 0 give 3 + 1*8 + 0*64 = 11.
        for (int i = 0; i < count; i++, m *= 8) a += cell(c, start + i) * m;
        return a;
    }

    public synchronized State tick(long nowMs) {
        // Only a valid state expires here; a warming-up state stays until feed or reset replaces
        // it.
        if (current.valid && lastChangeMs >= 0 && nowMs - lastChangeMs > 1200)
            reset("stale-heartbeat");
        return current;
    }

    public synchronized State feed(int[] c, long nowMs) {
        String invalid = validate(c);
        if (invalid != null) { reset(invalid); return current; }
        int flags = cell(c,4) + cell(c,5)*8 + cell(c,6)*64;
        int heartbeat = cell(c,7) + cell(c,8)*8;
        int mode = cell(c,3);
        if (heartbeat != lastHb) {
            // The first heartbeat after a reset counts as 1, so the second distinct value makes
            // the state eligible to be valid.
            distinctHb = lastHb >= 0 ? distinctHb + 1 : 1;
            lastHb = heartbeat; lastChangeMs = nowMs;
        }
        // lastChangeMs was just refreshed on any change, so this is true only when the same
        // heartbeat has repeated for over 1200 ms.
        boolean stale = lastChangeMs >= 0 && nowMs - lastChangeMs > 1200;

        long epoch = digits(c,28,8); int rev = (int) digits(c,38,3); int gen = (int) digits(c,41,3);
        int touchScale = (int) digits(c,44,3);
        int headerFlags = (int) digits(c,47,3);
        int bank = cell(c,50);
        int count = (int) digits(c,51,2);
        boolean identityChanged = epoch != stageEpoch || gen != stageGen || rev != stageRev
                || touchScale != stageScale || (headerFlags & ~3 & ~0x40) != stageFlags;
        if (identityChanged) {
            // An older generation of the same epoch keeps the staged layout and its records are skipped.
            boolean olderGeneration = epoch == stageEpoch && stageGen > 0 && gen != stageGen
                    && ((stageGen - gen + 511) % 511) > 0
                    && ((gen - stageGen + 511) % 511) > 255;
            // With staged generation 10, incoming 9 gives distances 1 and 510, so it is older and
            // its records are ignored; incoming 11 gives 510 and 1, so it restages. The staged
            // identity stays unchanged, so the next frame compares against it again.
            if (olderGeneration) {
                count = 0;
            } else {
                staged.clear(); stageEpoch = epoch; stageGen = gen; stageRev = rev;
                stageScale = touchScale; stageFlags = headerFlags & ~3 & ~0x40;
            }
        }

        State s = new State(); Control stick = null;
        for (int n = 0; n < count; n++) {
            int o = 65 + n * 9;
            int packed = (int) digits(c,o,3);
            Control control = new Control(packed % 64, (int)digits(c,o+3,3),
                    (int)digits(c,o+6,3), packed / 64);
            if (control.id == 17) stick = control;
            Control prior = staged.get(control.id);
            // A moved or rescaled control discards every staged control, and the others have to be
            // sent again.
            if (prior != null && !prior.same(control)) staged.clear();
            staged.put(control.id, control);
        }
        s.flags = flags; s.mode = mode; s.heartbeat = heartbeat; s.crc16 = (int) digits(c,137,6);
        s.headerFlags = headerFlags;
        s.touchScale = touchScale;
        s.bank = bank;
        // The staged map is copied, so later frames do not change a published state.
        s.generation = gen; s.rowStick = stick; s.controls.putAll(staged);

        int extKind = cell(c,10);
        float[] rect = rect(c, 11);
        boolean ext = extensionOk(c);
        if (ext) {
            if (extKind == 2 && (s.has(4) || mode == 6) && rect != null)
                s.menuRect = rect;
            if ((extKind == 3 || extKind == 4) && s.has(32) && rect != null) {
                s.editorRect = rect; s.multilineEditor = extKind == 4;
            }
        }
        // An unreadable tutorial rectangle keeps the last good one while bit 0x40 stays set;
        // clearing the bit drops it.
        if (s.header(0x40)) {
            float[] tutorial = rect(c,53);
            if (tutorial != null) lastTutorialRect = tutorial;
            s.tutorialRect = lastTutorialRect;
        } else {
            lastTutorialRect = null;
        }

        s.valid = distinctHb >= 2 && !stale;
        s.reason = stale ? "stale-heartbeat" : s.valid ? "" : "warming-up";
        s.controlsReady = s.valid && hasFullLayout(s);
        boolean activeUi = s.has(2 | 4 | 8 | 32 | 256);
        boolean requestedTutorialPending = s.header(64) && s.tutorialRect == null;
        // Movement needs flag 1, none of the UI flags, mode 1, no pending tutorial, low header
        // bits other than 2, and a staged control 17.
        s.movementControls = s.valid && s.has(1)
                && !activeUi && mode == 1 && !requestedTutorialPending
                && (headerFlags & 3) != 2 && s.controls.containsKey(17);
        // A stale frame publishes a fresh reset state, not the decoded one.
        if (stale) { reset("stale-heartbeat"); return current; }
        current = s;
        return s;
    }

    private boolean hasFullLayout(State s) {
        Set<Integer> ids = new HashSet<>();
        // Ids 1 to 18 are always required; header bits 8, 32, 128, 256 and 4 add their own ids.
        for (int id = 1; id <= 18; id++) ids.add(id);
        if (s.header(8))
            for (int id = 26; id <= 30; id++) ids.add(id);
        if (s.header(32)) ids.add(31);
        if (s.header(128)) ids.add(19);
        if (s.header(256)) ids.add(33);
        if (s.header(4)) ids.add(34);
        return s.controls.keySet().containsAll(ids);
    }
}
