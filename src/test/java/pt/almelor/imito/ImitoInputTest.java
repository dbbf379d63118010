/*
 * Drives ImitoInput with a real TouchpadView and XServer under Robolectric, and records the Host
 * callbacks in a list. Each test first shows a strip through the ImitoBridge singleton with
 * show(), then sends touches in the strip's 0..511 units. It checks the key and pointer events
 * that XServer records and the engage and keyboard calls the Host receives. The main looper's
 * clock is advanced by hand, so the input's ticks and timeouts run at set times.
 */
package pt.almelor.imito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.almelor.widget.TouchpadView;
import pt.almelor.xserver.Pointer;
import pt.almelor.xserver.XServer;

/** ImitoInput: which control a touch takes, keys, pointer clicks, toggles and the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class ImitoInputTest {
    private static final int W = 1672, H = 941; // the native window: control radii unscaled
    /**
     * Each Host callback appends one entry, so tests can check their order.
     */
    private final List<String> host = new ArrayList<>();
    private XServer x;
    private ImitoInput input;

    @Before
    public void attach() {
        // A real activity supplies the view and the touchpad with a context.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(a);
        a.setContentView(view);
        x = new XServer(W, H);
        input = new ImitoInput(view, x, new TouchpadView(a, x), new ImitoInput.Host() {
            @Override public void engagedChanged(boolean on) { host.add("engaged " + on); }
            @Override public void showKeyboard() { host.add("keyboard"); }
            @Override public void hideKeyboard() { host.add("no keyboard"); }
            @Override public boolean defaultDragToLook() { return true; }
        });
        // Started before each test, so ticks run once the looper idles.
        input.start();
    }

    private static void idle(int ms) {
        // Advances the main looper's clock and runs whatever becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Two frames of the strip with a new heartbeat each, then a tick of the input. */
    private void show(ImitoStrip s) {
        // Two frames with different heartbeats, because the decoder's first frame only warms up.
        for (int i = 0; i < 2; i++) {
            // Kept under 64, the range of the strip's two 3-bit heartbeat digits.
            s.heartbeat = (s.heartbeat + 1) % 64;
            ImitoBridge.get().onRows(new int[][]{s.row(W)}, W, 0, 0, W, H, SystemClock.uptimeMillis());
            idle(60);
        }
        idle(100);
    }

    private void touch(int action, float ux, float uy) {
        long now = SystemClock.uptimeMillis();
        // Converts units to pixels: ux 300 gives 300 / 511 * 1672 ≈ 981.6 px.
        MotionEvent e = MotionEvent.obtain(now, now, action, ux / 511f * W, uy / 511f * H, 0);
        // Every touch must be reported as consumed, including one that ends up with the touchpad.
        assertTrue(input.onTouchEvent(e));
        e.recycle();
    }

    @Test
    public void theNearestControlRelativeToItsSizeTakesTheTouchAndHoldsItsKey() {
        show(new ImitoStrip().control(17, 450, 450, 0).control(1, 100, 100, 0).control(2, 130, 100, 0));
        // Showing a strip that includes control 17 engages the pad.
        assertEquals(Arrays.asList("engaged true"), host);
        // 53 px from control 1 (radius 73) beats 45 px from control 2 (radius 54)
        touch(MotionEvent.ACTION_DOWN, 116.2f, 100);
        // Relative to radius, 53/73 ≈ 0.73 beats 45/54 ≈ 0.83, so control 1 takes the touch and
        // presses F1.
        assertEquals(Arrays.asList("+KEY_F1"), x.keyEvents());
        touch(MotionEvent.ACTION_UP, 116.2f, 100);
        // Lifting releases the key that was held.
        assertEquals(Arrays.asList("+KEY_F1", "-KEY_F1"), x.keyEvents());
        // far from every control: left to the touchpad
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_UP, 300, 300);
        // No key is sent, so the count stays at 2.
        assertEquals(2, x.keyEvents().size());
        // the strip gone for 6 s: the pad lets go
        idle(6100);
        // The pad's release is the last Host call.
        assertEquals("engaged false", host.get(host.size() - 1));
        assertFalse(input.isEngaged());
    }

    @Test
    public void aPointerControlClicksWhereTouchedUnlessAButtonIsHeld() {
        // Id 26 is the pointer control, placed under the touch.
        show(new ImitoStrip().control(17, 450, 450, 0).control(26, 300, 300, 0));
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        assertTrue(x.pointer.isButtonPressed(Pointer.Button.BUTTON_LEFT));
        // 981.6 px truncated to 981.
        assertEquals(981, x.pointer.getX());
        touch(MotionEvent.ACTION_UP, 300, 300);
        assertFalse(x.pointer.isButtonPressed(Pointer.Button.BUTTON_LEFT));

        x.injectPointerButtonPress(Pointer.Button.BUTTON_RIGHT);
        // With the right button already held, a second finger does not press the left button.
        touch(MotionEvent.ACTION_POINTER_DOWN, 300, 300);
        assertFalse(x.pointer.isButtonPressed(Pointer.Button.BUTTON_LEFT));
    }

    @Test
    public void togglesTellTheTutorialAndWalkingCancelsAutorun() {
        // Three controls, plus a tutorial rectangle starting at cell 53.
        ImitoStrip s = new ImitoStrip().control(17, 100, 400, 0).control(18, 300, 400, 0)
                .control(31, 400, 400, 0).rect(53, 480, 0, 30, 30);
        s.headerFlags = 64; // the tutorial is on
        show(s);
        touch(MotionEvent.ACTION_DOWN, 300, 400);
        touch(MotionEvent.ACTION_UP, 300, 400);
        // A tap on control 18 sends KP_MULTIPLY, then tells the tutorial with F2 under Ctrl and
        // Shift, releasing in reverse order.
        assertEquals(Arrays.asList("+KEY_KP_MULTIPLY", "-KEY_KP_MULTIPLY", "+KEY_CTRL_L", "+KEY_SHIFT_L",
                "+KEY_F2", "-KEY_F2", "-KEY_SHIFT_L", "-KEY_CTRL_L"), x.keyEvents());
        // the stick pushed forward: W, and autorun is off (F4 to the tutorial)
        touch(MotionEvent.ACTION_DOWN, 100, 400);
        // The move goes from 400 to 380 units, toward the top of the screen.
        touch(MotionEvent.ACTION_MOVE, 100, 380);
        List<String> events = x.keyEvents();
        // The first eight events are those of the tap above.
        assertEquals(Arrays.asList("+KEY_W", "+KEY_CTRL_L", "+KEY_SHIFT_L", "+KEY_F4", "-KEY_F4",
                "-KEY_SHIFT_L", "-KEY_CTRL_L"), events.subList(8, events.size()));
        touch(MotionEvent.ACTION_UP, 100, 380);
        // W is released when the finger lifts.
        assertFalse(x.isKeyPressed(pt.almelor.xserver.XKeycode.KEY_W));
        // Run/Walk
        touch(MotionEvent.ACTION_DOWN, 400, 400);
        touch(MotionEvent.ACTION_UP, 400, 400);
        assertTrue(x.keyEvents().contains("+KEY_F3"));

        // a text field in the game opens the keyboard
        s.flags = 1 | 32;
        // The new flags reach the input only once they are shown, after which the Host is asked
        // for the keyboard.
        show(s);
        assertTrue(host.contains("keyboard"));
    }
}
