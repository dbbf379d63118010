package pt.almelor.imito;

/** Writes the Imito colour strip (144 cells of 3 bits) that the addon draws, for the tests. */
public final class ImitoStrip {
    public final int[] cells = new int[144];
    public int mode = 1, flags = 1, heartbeat = 1, generation = 1, touchScale = 100, headerFlags, bank = 1;
    public long epoch = 7;
    private int count;

    private void set(int cell, int value) {
        cells[cell - 1] = value;
    }

    private void digits(int start, int n, long value) {
        for (int i = 0; i < n; i++, value /= 8) set(start + i, (int) (value % 8));
    }

    /** A control record: id, position in 0..511 units, scale code. */
    public ImitoStrip control(int id, int x, int y, int scaleCode) {
        int o = 65 + count++ * 9;
        digits(o, 3, id + scaleCode * 64);
        digits(o + 3, 3, x);
        digits(o + 6, 3, y);
        return this;
    }

    /** A rectangle (x, y, w, h in 1/512) from cell o: the extension's at 11, the tutorial's at 53. */
    public ImitoStrip rect(int o, int x, int y, int w, int h) {
        int[] r = {x, y, w, h};
        for (int i = 0; i < 4; i++) digits(o + i * 3, 3, r[i]);
        return this;
    }

    public ImitoStrip extension(int kind) {
        set(10, kind);
        return this;
    }

    /** The cells with the header, checksums and markers filled in. */
    public int[] build() {
        set(1, 5);
        set(2, 6);
        set(3, mode);
        digits(4, 3, flags);
        digits(7, 2, heartbeat);
        int x = 5;
        for (int i = 3; i <= 8; i++) x ^= cells[i - 1];
        set(9, x);
        int e = 3;
        for (int i = 10; i <= 22; i++) e ^= cells[i - 1];
        set(23, e);
        set(24, 2); set(25, 5); set(26, 3); set(27, 2);
        digits(28, 8, epoch);
        set(36, cells[6]);
        set(37, cells[7]);
        digits(41, 3, generation);
        digits(44, 3, touchScale);
        digits(47, 3, headerFlags);
        set(50, bank);
        digits(51, 2, count);
        digits(137, 6, ImitoDecoder.crc(cells));
        set(143, 6);
        set(144, 1);
        return cells.clone();
    }

    /** One row of a game window this wide, its pixels painted with the cells' colours. */
    public int[] row(int width) {
        int[] c = build(), row = new int[width];
        for (int x = 0; x < width; x++) {
            int cell = (int) ((long) x * 1672 / width / 8);
            int v = cell < 144 ? c[cell] : 0;
            row[x] = 0xFF000000 | ((v & 1) != 0 ? 0xFF0000 : 0) | ((v & 2) != 0 ? 0xFF00 : 0) | ((v & 4) != 0 ? 0xFF : 0);
        }
        return row;
    }
}
