/*
 * Tests ImitoDecoder and ImitoBridge on strips built with ImitoStrip. validate is checked with one
 * broken rule per strip, each named by its reason string. Fed frames must change heartbeat to warm
 * up, and state goes stale when ticks pass without a change. Records are staged across frames and
 * replaced when the layout, epoch or a newer generation changes, with the generation count
 * wrapping. The bridge picks the first valid row among several, falls back to a broken candidate's
 * reason, keeps state when only the window moves, and restarts when the size changes.
 */
package pt.almelor.imito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The strip's rules: validation, warm-up, stale heartbeat, staged records and generations. */
public class ImitoDecoderTest {

    /**
     * A strip holding one control record: id 17 at (100, 400) in 0..511 units with scale code 0.
     */
    private static ImitoStrip strip() {
        return new ImitoStrip().control(17, 100, 400, 0);
    }

    @Test
    public void validateNamesTheBrokenRule() {
        // A well-formed strip returns null, meaning no broken rule.
        assertNull(ImitoDecoder.validate(strip().build()));
        assertEquals("short-row", ImitoDecoder.validate(null));
        int[] c = strip().build();
        // 9 does not fit in a 3-bit cell, whose values run 0..7.
        c[5] = 9;
        assertEquals("color", ImitoDecoder.validate(c));
        c = strip().build();
        c[100] = 1; // a padding cell: caught by the CRC first
        assertEquals("crc", ImitoDecoder.validate(c));
        ImitoStrip s = strip();
        // 40 is rejected where the default 100 passes.
        s.touchScale = 40;
        assertEquals("scale", ImitoDecoder.validate(s.build()));
        s = strip();
        s.generation = 0;
        assertEquals("generation", ImitoDecoder.validate(s.build()));
        // A second record with id 17 repeats the first.
        assertEquals("record-duplicate", ImitoDecoder.validate(strip().control(17, 1, 1, 0).build()));
        // Id 35 alone is rejected as a record.
        assertEquals("record", ImitoDecoder.validate(new ImitoStrip().control(35, 1, 1, 0).build()));
    }

    @Test
    public void aChangingHeartbeatWarmsUpAndAStillOneGoesStale() {
        ImitoDecoder d = new ImitoDecoder();
        ImitoStrip s = strip();
        // The first frame can only warm up.
        assertEquals("warming-up", d.feed(s.build(), 0).reason);
        assertFalse(d.feed(s.build(), 100).valid); // the same heartbeat again
        s.heartbeat = 2;
        // The heartbeat changed, so the strip turns valid at 200.
        ImitoDecoder.State state = d.feed(s.build(), 200);
        assertTrue(state.valid);
        assertTrue(state.movementControls);
        // The last change was at 200: 1100 ms later the state is still valid, but 1300 ms later it
        // is stale.
        assertTrue(d.tick(1300).valid);
        assertEquals("stale-heartbeat", d.tick(1500).reason);
        assertFalse(d.current().valid);
        // After going stale, the decoder has to warm up again.
        assertEquals("warming-up", d.feed(s.build(), 1600).reason);
        // a broken strip resets with its reason
        int[] c = s.build();
        c[0] = 0;
        // Zeroing cell 0 breaks the strip's opening marker, which resets the state with the reason
        // "magic".
        assertEquals("magic", d.feed(c, 1700).reason);
    }

    /**
     * The ids of the staged control records.
     */
    private static Set<Integer> ids(ImitoDecoder.State s) {
        return new HashSet<>(s.controls.keySet());
    }

    @Test
    public void recordsAreStagedAcrossFramesUntilTheLayoutChanges() {
        ImitoDecoder d = new ImitoDecoder();
        d.feed(strip().build(), 0);
        ImitoStrip s = new ImitoStrip().control(18, 200, 400, 0);
        s.heartbeat = 2;
        // The record for 18 joins the staged 17, so both appear.
        ImitoDecoder.State state = d.feed(s.build(), 100);
        assertEquals(Set.of(17, 18), ids(state));
        assertNull(state.rowStick); // only this frame's control 17
        s = new ImitoStrip().control(18, 201, 400, 0); // control 18 moved
        // A changed record for a staged id drops the records of earlier frames.
        assertEquals(Set.of(18), ids(d.feed(s.build(), 200)));
        s = new ImitoStrip().control(1, 300, 300, 0);
        s.epoch = 8; // another layout
        assertEquals(Set.of(1), ids(d.feed(s.build(), 300)));
    }

    @Test
    public void anOlderGenerationKeepsTheStagedLayoutAndANewerOneReplacesIt() {
        ImitoDecoder d = new ImitoDecoder();
        ImitoStrip s = strip();
        s.generation = 5;
        d.feed(s.build(), 0);
        ImitoStrip older = new ImitoStrip().control(18, 1, 1, 0);
        older.generation = 4;
        // Generation 4 is older than the staged 5, so its record is ignored.
        assertEquals(Set.of(17), ids(d.feed(older.build(), 100)));
        ImitoStrip newer = new ImitoStrip().control(18, 1, 1, 0);
        newer.generation = 6;
        // Generation 6 is newer and replaces the layout.
        assertEquals(Set.of(18), ids(d.feed(newer.build(), 200)));
        // the count wraps at 511: in a new epoch at 510, 2 comes after it
        newer.generation = 510;
        newer.epoch = 9;
        d.feed(newer.build(), 300);
        ImitoStrip wrapped = new ImitoStrip().control(1, 1, 1, 0);
        wrapped.generation = 2;
        wrapped.epoch = 9;
        // Generation 2 is accepted as newer than 510 in the same epoch 9.
        assertEquals(Set.of(1), ids(d.feed(wrapped.build(), 400)));
    }

    @Test
    public void theBridgeDecodesTheFirstValidRowAndFallsBackToACandidate() {
        ImitoBridge bridge = ImitoBridge.get();
        // The bridge is a singleton shared across tests, so it is restarted first.
        bridge.restart();
        int w = 800;
        int[] black = new int[w];
        int[] broken = strip().row(w);
        broken[w / 2] = 0xFF00FF00; // a padding cell turned green
        // The returned index is that of the first valid row, here 2.
        assertEquals(2, bridge.onRows(new int[][]{black, broken, strip().row(w)}, w, 0, 0, w, 450, 1000));
        // With no valid row, the broken row at index 1 is returned as the candidate, and its
        // failure reason becomes the state.
        assertEquals(1, bridge.onRows(new int[][]{black, broken}, w, 0, 0, w, 450, 1100));
        assertEquals("crc", bridge.state().reason);

        ImitoStrip s = strip();
        bridge.onRows(new int[][]{s.row(w)}, w, 0, 0, w, 450, 1200);
        s.heartbeat = 2;
        // Only the window's position changes, to (10, 20), and the size stays the same.
        bridge.onRows(new int[][]{s.row(w)}, w, 10, 20, w, 450, 1300);
        assertTrue(bridge.state().valid); // a moved viewport keeps the state
        assertEquals(10, bridge.winX());
        s.heartbeat = 3;
        // The height changes from 450 to 400, so the decoder starts over.
        bridge.onRows(new int[][]{s.row(w)}, w, 0, 0, w, 400, 1400);
        assertEquals("warming-up", bridge.state().reason); // a new size starts over
        s.heartbeat = 4;
        bridge.onRows(new int[][]{s.row(w)}, w, 0, 0, w, 400, 1500);
        assertTrue(bridge.recentlyValid(1500, 0));
        // A row with no strip returns -1.
        assertEquals(-1, bridge.onRows(new int[][]{black}, w, 0, 0, w, 400, 2800));
        assertEquals("no-strip", bridge.state().reason);
    }
}
