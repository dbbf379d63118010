package pt.almelor.marble;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

/** FrameFilter: black and partly black frames after a lit one, unstable frames, and patience. */
public class FrameFilterTest {
    private static final int W = 80, H = 50; // the smallest frame the 40x25 grid samples

    /** A grey frame whose top pixel rows up to blackRows are black. */
    private static ByteBuffer frame(int blackRows) {
        ByteBuffer b = ByteBuffer.allocate(W * H * 4);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                byte v = (byte) (y < blackRows ? 0 : 0x80);
                b.put(v).put(v).put(v).put((byte) 0xFF);
            }
        }
        b.rewind();
        return b;
    }

    @Test
    public void aBlackFrameAfterALitOneIsHeldForItsPatience() {
        FrameFilter f = new FrameFilter();
        assertTrue(f.check(frame(0), W, H, false, 1000));
        assertFalse(f.check(frame(H), W, H, false, 1100));
        assertFalse(f.check(frame(H), W, H, false, 1599));
        assertTrue(f.check(frame(H), W, H, false, 1600));
    }

    @Test
    public void aPartlyBlackFrameAndAnUnstableOneAreHeldShorter() {
        FrameFilter f = new FrameFilter();
        assertTrue(f.check(frame(0), W, H, false, 1000));
        assertFalse(f.check(frame(10), W, H, false, 1100)); // a fifth of the cells went black
        assertTrue(f.check(frame(10), W, H, false, 1250));
        assertTrue(f.check(frame(0), W, H, false, 2000));
        assertTrue(f.check(frame(2), W, H, false, 2010));   // a twentieth: not enough
        assertFalse(f.check(frame(0), W, H, true, 2020));
        assertTrue(f.check(frame(0), W, H, true, 2160));
    }

    @Test
    public void nothingIsHeldBeforeALitFrameOrOnATooSmallFrame() {
        FrameFilter f = new FrameFilter();
        assertTrue(f.check(frame(H), W, H, true, 1000));
        assertTrue(f.check(frame(H), W, H, false, 1010));
        assertTrue(f.check(ByteBuffer.allocate(40 * 40 * 4), 40, 40, true, 1020));
        assertTrue(f.check(null, W, H, true, 1030));
    }
}
