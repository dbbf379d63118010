/*
 * Polls the shared Imito bridge every 100 ms to decide whether the overlay is engaged. While
 * engaged, touches that land on movement-pad controls become injected X key presses, a joystick
 * that holds direction keys, or left clicks, and every other touch goes to the touchpad. start()
 * must run first: it posts the ticker, whose tick() flips engaged, repaints when the pad layout
 * changes, and drives the drag modes and soft keyboard from header bits. onTouchEvent and draw do
 * nothing until engaged is set. The touches, stickKeys and stickCodes arrays record what was
 * injected, so the release paths undo exactly that.
 */
package pt.almelor.imito;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import pt.almelor.marble.L;
import pt.almelor.widget.TouchpadView;
import pt.almelor.xserver.Pointer;
import pt.almelor.xserver.XKeycode;
import pt.almelor.xserver.XServer;

/**
 * Translates our touch (when Imito's movement pad is shown) and the remote Imito state into real
 * keys/mouse, and draws the movement pad over the game.
 *
 * <p>Key-based controls hold their key only while the control is touched.
 *
 * <p>All layout/coordinates are in the <em>game window's</em> frame (winX/winY/winW/winH).
 */
public class ImitoInput {

    /** App-side callbacks. */
    public interface Host {
        /**
         * Called from tick only when the engaged flag flips, after local key, toggle and keyboard
         * state has already been reset.
         */
        void engagedChanged(boolean on);
        void showKeyboard();
        void hideKeyboard();
        boolean defaultDragToLook();
    }

    /**
     * NONE is the kind of a fresh Touch; touchUp does nothing for it and releaseGameplay skips it.
     */
    private enum Kind { NONE, STICK, KEY, POINTER }

    /**
     * One pointer bound to a control, stored in touches at its pointer id; id holds the control
     * id, not the pointer id, which afterKey uses to apply toggles on release.
     */
    private static final class Touch {
        int id;
        Kind kind = Kind.NONE;
        // STICK only
        float cx, cy, radius;
        // KEY only
        XKeycode key;
    }

    /**
     * The decoded state and window rectangle are read fresh from the bridge on every tick, touch
     * and draw rather than cached here.
     */
    private final ImitoBridge bridge = ImitoBridge.get();
    private final View view;
    private final XServer xServer;
    private final TouchpadView touchpadView;
    private final Host host;

    /**
     * True only while the bridge is enabled and its last valid state is at most 6000 ms old; it
     * gates all touch handling and drawing.
     */
    private boolean engaged;
    /**
     * Cleared by stop so that a ticker run still queued returns without posting itself again.
     */
    private boolean tickerRunning;
    private boolean autorunOn; // toggled by the autorun control (18)
    private boolean walkOn;    // Run/Walk label state, toggled by control 31
    /**
     * Compared against header bit 32 each tick so the keyboard is only shown or hidden when that
     * bit changes.
     */
    private boolean textFocus; // last pushed "wants text"
    /**
     * Set only when this class asked the host to show the keyboard, so hideKeyboard is called at
     * most once per show.
     */
    private boolean keyboardShown;

    /**
     * Indexed by pointer id; ids 10 and above never get a slot and are always passed to the
     * touchpad.
     */
    private final Touch[] touches = new Touch[10];
    private final boolean[] stickKeys = new boolean[4]; // up/right/down/left keys currently pressed
    /**
     * The key actually pressed for each direction slot, so a release sends that key even if header
     * bit 16 has flipped since the press.
     */
    private final XKeycode[] stickCodes = new XKeycode[4];
    /**
     * Written by stickMove, zeroed on stick release; draw multiplies it by the knob's travel
     * distance.
     */
    private float knobX, knobY; // stick knob offset, normalised -1..1
    private String drawnKey = ""; // last signature we invalidated for (see tick())

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Runs on the view's thread through post and reposts itself every 100 ms for as long as
     * tickerRunning stays true.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!tickerRunning) return;
            try {
                // Any exception is swallowed so the repost below still happens and polling
                // continues.
                tick();
            } catch (Throwable ignored) {
                // never let a glitch in our overlay take down the running game
            }
            view.postDelayed(this, 100); // poll the remote state at ~10Hz
        }
    };

    public ImitoInput(View view, XServer xServer, TouchpadView touchpadView, Host host) {
        this.view = view;
        this.xServer = xServer;
        this.touchpadView = touchpadView;
        this.host = host;
    }

    public boolean isEngaged() {
        return engaged;
    }

    /**
     * Calling start twice has no effect; otherwise the bridge is restarted and the first tick is
     * queued with no delay.
     */
    public void start() {
        if (tickerRunning) return;
        tickerRunning = true;
        bridge.restart();
        view.post(ticker);
    }

    public void stop() {
        // The flag is cleared before removing callbacks so a run that is still queued stops
        // without reposting, then all injected input is released.
        tickerRunning = false;
        view.removeCallbacks(ticker);
        releaseAll();
    }

    // -------------------------------------------------------------- tick

    private void tick() {
        long now = SystemClock.uptimeMillis();
        ImitoDecoder.State s = bridge.state();

        // Example: bridge enabled but the last valid state arrived 6.5 s ago, so nowEngaged is
        // false and everything is released.
        boolean nowEngaged = bridge.isEnabled() && bridge.recentlyValid(now, 6000);
        if (nowEngaged != engaged) {
            engaged = nowEngaged;
            // Both toggles reset on every change of engagement, so the pad always starts with
            // autorun off and the Run label.
            walkOn = false;
            autorunOn = false;
            if (!engaged) {
                // Disengaging releases keys and buttons, restores the host's default drag-to-look,
                // turns off drag-pointer and hides a keyboard this class showed.
                releaseAll();
                touchpadView.setDragToLook(host.defaultDragToLook());
                touchpadView.setDragPointer(false);
                if (keyboardShown) {
                    host.hideKeyboard();
                    keyboardShown = false;
                }
                textFocus = false;
            }
            host.engagedChanged(engaged);
        }
        // While disengaged the tick ends here, leaving the touchpad and keyboard as reset above.
        if (!engaged) return;

        // The signature changes only with layout, scale or window size, so the overlay is not
        // repainted every 100 ms; knob and toggle changes repaint from the touch code instead.
        String sig = drawKey(s);
        if (!sig.equals(drawnKey)) {
            drawnKey = sig;
            view.invalidate();
        }

        // Gameplay keys follow only movement visibility/touch.
        if (!s.movementControls) releaseGameplay();

        // Drag-pointer instead of drag-to-look while header bit 1 is set and the movement pad is hidden.
        boolean base = s.valid && s.has(1) && !s.movementControls;
        // Applied on every tick, so these touchpad modes follow the remote state even if something
        // else changed them in between.
        touchpadView.setDragToLook(!base && host.defaultDragToLook());
        touchpadView.setDragPointer(base);

        // Soft keyboard follows header bit 32; only act when that bit actually changes.
        boolean wantText = s.valid && s.has(32);
        // The keyboardShown checks keep show and hide calls paired even when textFocus and the
        // actual keyboard disagree.
        if (wantText != textFocus) {
            textFocus = wantText;
            if (wantText && !keyboardShown) {
                host.showKeyboard();
                keyboardShown = true;
            } else if (!wantText && keyboardShown) {
                host.hideKeyboard();
                keyboardShown = false;
            }
        }
    }

    // -------------------------------------------------------------- touch

    /**
     * Called for every raw {@link MotionEvent}. Consumes the event when it lands on an Imito control,
     * otherwise forwards it to the touchpad.
     */
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false while disengaged leaves the event for the caller to handle.
        if (!engaged) return false;
        int action = e.getActionMasked();
        int idx = e.getActionIndex();
        int pid = e.getPointerId(idx);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture first releases anything still held from the previous one before
                // the first pointer is tested.
                releaseAll();
                // fall through
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pointer is forwarded when it has no slot or touchDown rejects it; the event is
                // consumed either way.
                if (pid >= 10 || !touchDown(pid, e.getX(idx), e.getY(idx))) {
                    touchpadView.onTouchEvent(e);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                // One MOVE event carries every pointer, so it is forwarded whole when any pointer
                // is unbound, and the touchpad also sees the positions of pointers held by
                // controls.
                boolean anyPad = false;
                int n = e.getPointerCount();
                for (int i = 0; i < n; i++) {
                    int p = e.getPointerId(i);
                    // Key and pointer controls ignore movement; only the stick follows the finger.
                    Touch t = p < 10 ? touches[p] : null;
                    if (t == null) {
                        anyPad = true;
                    } else if (t.kind == Kind.STICK) {
                        stickMove(t, e.getX(i), e.getY(i));
                    }
                }
                if (anyPad) touchpadView.onTouchEvent(e);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                Touch t = pid < 10 ? touches[pid] : null;
                if (t != null) touchUp(pid, t);
                else touchpadView.onTouchEvent(e);
                // When the last finger lifts, everything is released and the touchpad state reset,
                // even for pointers whose own up was never seen.
                if (action == MotionEvent.ACTION_UP) {
                    releaseAll();
                    touchpadView.resetTouchState();
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancel releases all injected input but is still forwarded so the touchpad can
                // abort its own gesture.
                releaseAll();
                touchpadView.onTouchEvent(e);
                return true;
        }
        // Any other masked action is consumed without being forwarded.
        return true;
    }

    /** @return true when the touch landed on an Imito control (consumed), false to pass it on. */
    private boolean touchDown(int pid, float x, float y) {
        ImitoDecoder.State s = bridge.state();
        // With the movement pad hidden, no touch is claimed and all go to the touchpad.
        if (!s.movementControls) return false;

        // Maps view coordinates into the frame used by the window rectangle and by
        // injectPointerMove.
        float[] sc = touchpadView.toScreen(x, y);
        float vx = sc[0], vy = sc[1];

        int winX = bridge.winX(), winY = bridge.winY();
        int winW = bridge.winW(), winH = bridge.winH();
        // A zero-size window disables hit testing, which also avoids dividing by zero below.
        if (winW <= 0 || winH <= 0) return false;

        // Touches inside the tutorial panel go to the game.
        if (s.tutorialRect != null && inside(s.tutorialRect, (vx - winX) / winW, (vy - winY) / winH)) {
            return false;
        }

        // Controls are laid out for a 1672x941 native window; non-stick radii also use the remote scale.
        float baseScale = Math.min(winW / 1672f, winH / 941f);
        // touchScale is a percentage, so 120 becomes 1.2; the joystick (17) ignores it.
        float sm = s.touchScale / 100f;

        // Pick the nearest eligible control by distance relative to its radius.
        float bestDist = Float.MAX_VALUE;
        ImitoDecoder.Control best = null;
        float bestX = 0, bestY = 0, bestRadius = 0;
        for (ImitoDecoder.Control c : s.controls.values()) {
            float nativeRadius = baseRadius(c.id);
            // Controls with no native radius cannot be hit, and id 15 is excluded outright.
            if (nativeRadius <= 0f || c.id == 15) continue;
            // Example: control 11 has native radius 50; with baseScale 0.75, scale() 1 and
            // touchScale 120 the radius is 50 * 0.75 * 1.2 = 45 px.
            float radius = nativeRadius * baseScale * c.scale() * (c.id == 17 ? 1f : sm);
            float cx = winX + c.x() * winW;
            float cy = winY + c.y() * winH;
            float d = (float) Math.hypot(vx - cx, vy - cy);
            // A touch may land up to 15% outside a control's radius, so a 45 px control accepts
            // touches up to 51.75 px from its centre.
            if (d > radius * 1.15f) continue;
            // Scoring by d / radius lets a small control touched near its centre beat a large one
            // touched near its rim: 20 px on radius 45 scores 0.44, 60 px on radius 100 scores
            // 0.6.
            float score = d / radius;
            if (score < bestDist) {
                bestDist = score;
                best = c;
                bestX = cx; bestY = cy; bestRadius = radius;
            }
        }
        if (best == null) return false;

        Touch t = new Touch();
        // The Touch is stored in touches only by a branch that handles it; the default branch
        // drops it.
        t.id = best.id;

        // Hit-testable ids absent from this switch, such as 13, 19 to 25, 33 and 34, can still win
        // the search above and then send the touch to the touchpad.
        switch (best.id) {
            // ---- key controls ----
            case 10: return pressKey(pid, t, XKeycode.KEY_TAB);
            case 12: return pressKey(pid, t, XKeycode.KEY_F10);
            case 14: return pressKey(pid, t, XKeycode.KEY_F11);
            case 16: return pressKey(pid, t, XKeycode.KEY_F12);
            case 1:  return pressKey(pid, t, XKeycode.KEY_F1);
            case 2:  return pressKey(pid, t, XKeycode.KEY_F2);
            case 3:  return pressKey(pid, t, XKeycode.KEY_F3);
            case 4:  return pressKey(pid, t, XKeycode.KEY_F4);
            case 5:  return pressKey(pid, t, XKeycode.KEY_F5);
            case 6:  return pressKey(pid, t, XKeycode.KEY_F6);
            case 7:  return pressKey(pid, t, XKeycode.KEY_F7);
            case 8:  return pressKey(pid, t, XKeycode.KEY_F8);
            case 9:  return pressKey(pid, t, XKeycode.KEY_F9);
            case 11: return pressKey(pid, t, XKeycode.KEY_SPACE);
            case 18: return pressKey(pid, t, XKeycode.KEY_KP_MULTIPLY); // Autorun toggle
            case 31: return pressKey(pid, t, XKeycode.KEY_KP_SUBTRACT); // Run/Walk toggle

            // ---- joystick ----
            case 17:
                t.kind = Kind.STICK;
                // The hit-test centre and radius are kept so that every later move is measured
                // against the same circle.
                t.cx = bestX; t.cy = bestY; t.radius = bestRadius;
                touches[pid] = t;
                // Raw view coordinates are passed because stickMove converts them itself; this
                // applies a direction on the first contact.
                stickMove(t, x, y);
                return true;

            // ---- controls that click the left mouse button at the touch point ----
            case 26: case 27: case 28: case 29: case 30: {
                // If either button is already held, the touch goes to the touchpad instead of
                // starting a second click.
                if (xServer.pointer.isButtonPressed(Pointer.Button.BUTTON_RIGHT)
                        || xServer.pointer.isButtonPressed(Pointer.Button.BUTTON_LEFT)) return false;
                t.kind = Kind.POINTER;
                touches[pid] = t;
                // The pointer moves to the touch point before the press so the click lands there;
                // touchUp does the release.
                xServer.injectPointerMove((int) vx, (int) vy);
                xServer.injectPointerButtonPress(Pointer.Button.BUTTON_LEFT);
                return true;
            }
            default:
                // other controls are not handled here
                return false;
        }
    }

    private boolean pressKey(int pid, Touch t, XKeycode key) {
        t.kind = Kind.KEY;
        t.key = key;
        touches[pid] = t;
        // The key stays held until touchUp releases it when the finger lifts or a release path
        // runs.
        xServer.injectKeyPress(key);
        return true;
    }

    private void touchUp(int pid, Touch t) {
        // The slot is cleared first so releaseGameplay's loop will not revisit this touch.
        touches[pid] = null;
        switch (t.kind) {
            case STICK:
                // Lifting the stick releases all four direction keys and recentres the drawn knob.
                setStick(false, false, false, false);
                knobX = knobY = 0;
                view.invalidate();
                break;
            case KEY:
                xServer.injectKeyRelease(t.key);
                // Toggles and tutorial feedback take effect on release, after the key itself is
                // let go.
                afterKey(t.id);
                break;
            case POINTER:
                // The release is sent only if the button is still down, so nothing is sent when it
                // was already released.
                if (xServer.pointer.isButtonPressed(Pointer.Button.BUTTON_LEFT)) {
                    xServer.injectPointerButtonRelease(Pointer.Button.BUTTON_LEFT);
                }
                break;
            case NONE:
            default:
                break;
        }
    }

    private void afterKey(int controlId) {
        if (controlId == 18) {                       // Autorun toggle
            autorunOn = !autorunOn;
            // Turning autorun on reports F2 and turning it off reports F4.
            tutorialFeedback(autorunOn ? XKeycode.KEY_F2 : XKeycode.KEY_F4);
        } else if (controlId == 11) {                // jump
            tutorialFeedback(XKeycode.KEY_F1);
        } else if (controlId == 31) {                // Run/Walk toggle
            walkOn = !walkOn;
            tutorialFeedback(XKeycode.KEY_F3);
        }
        // Repaints so the highlighted ring and Run/Walk label reflect the new toggle state.
        view.invalidate();
    }

    /** When header bit 64 is set, reports the action to the tutorial as CTRL+SHIFT+key. */
    private void tutorialFeedback(XKeycode key) {
        ImitoDecoder.State s = bridge.state();
        if (!s.valid || !s.header(64)) return;
        // Modifiers go down before the key and come up after it, in reverse order, forming one
        // chord.
        xServer.injectKeyPress(XKeycode.KEY_CTRL_L);
        xServer.injectKeyPress(XKeycode.KEY_SHIFT_L);
        xServer.injectKeyPress(key);
        xServer.injectKeyRelease(key);
        xServer.injectKeyRelease(XKeycode.KEY_SHIFT_L);
        xServer.injectKeyRelease(XKeycode.KEY_CTRL_L);
    }

    // ---------------------------------------------------- direction stick

    private void stickMove(Touch t, float sx, float sy) {
        float[] c = touchpadView.toScreen(sx, sy);
        // Offset in units of the stick radius: with radius 100, a touch 60 px right and 80 px up
        // gives dx 0.6, dy -0.8, len 1.
        float dx = (c[0] - t.cx) / t.radius, dy = (c[1] - t.cy) / t.radius;
        float len = (float) Math.hypot(dx, dy);
        // Clamped to the unit circle, so a touch 150 px straight right yields dx 1 and the knob
        // stops at the rim.
        if (len > 1f) { dx /= len; dy /= len; len = 1f; }
        knobX = dx; knobY = dy;
        view.invalidate();

        boolean up = false, right = false, down = false, left = false;
        // Offsets shorter than 0.22 of the radius are a dead zone that presses no keys.
        if (len >= 0.22f) {
            float u = dx / len, v = dy / len;
            // Each axis needs a unit-direction component beyond 0.38: the example 0.6, -0.8
            // presses both up and right, while directions within about 22 degrees of an axis press
            // one key.
            up = v < -0.38f; down = v > 0.38f; left = u < -0.38f; right = u > 0.38f;
        }
        setStick(up, right, down, left);
    }

    /**
     * Presses/releases the stick's direction keys. Up/down are W/S; right/left are D/A when header
     * bit 16 is set, otherwise E/Q. Diagonals press two keys.
     */
    private void setStick(boolean up, boolean right, boolean down, boolean left) {
        // The header is read on every call, so the left/right key pair can change while a
        // direction is held.
        boolean wasd = bridge.state().header(16);
        XKeycode[] keys = {
                XKeycode.KEY_W,
                wasd ? XKeycode.KEY_D : XKeycode.KEY_E,
                XKeycode.KEY_S,
                wasd ? XKeycode.KEY_A : XKeycode.KEY_Q };
        boolean[] want = {up, right, down, left};
        for (int i = 0; i < 4; i++) {
            // A held key is released when it is no longer wanted or its mapping changed; for
            // example, right held as E is released and D pressed once bit 16 becomes set.
            if (stickKeys[i] && (!want[i] || stickCodes[i] != keys[i])) {
                xServer.injectKeyRelease(stickCodes[i]);
                stickKeys[i] = false;
            }
            // The wanted key is pressed only on a transition, so repeated moves in the same
            // direction send nothing.
            if (want[i] && !stickKeys[i]) {
                xServer.injectKeyPress(keys[i]);
                stickCodes[i] = keys[i];
                stickKeys[i] = true;
                // moving forward/back manually cancels autorun
                if ((i == 0 || i == 2) && autorunOn) {
                    autorunOn = false;
                    tutorialFeedback(XKeycode.KEY_F4);
                }
            }
        }
    }

    // ------------------------------------------------------------ release

    private void releaseGameplay() {
        // touchUp on each bound touch releases its key, stick or button, and key touches also
        // apply their toggles through afterKey.
        for (int i = 0; i < touches.length; i++) {
            Touch t = touches[i];
            if (t != null && t.kind != Kind.NONE) touchUp(i, t);
        }
        // Direction keys still marked held are released here even when no stick touch remains.
        setStick(false, false, false, false);
    }

    /** Releases everything we injected and forgets all touches. */
    public void releaseAll() {
        releaseGameplay();
        // touchUp already cleared the non-NONE slots; this also drops any remaining entries.
        for (int i = 0; i < touches.length; i++) touches[i] = null;
    }

    // --------------------------------------------------------------- draw

    /** Depends only on layout/scale/resolution, never transient control state. */
    private String drawKey(ImitoDecoder.State s) {
        // A hidden pad has its own signature, so showing or hiding the pad always repaints.
        if (!s.movementControls) return "-";
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{17, 18, 31}) {
            ImitoDecoder.Control c = s.control(id);
            if (c != null) {
                // The raw encoded position and scale fields are used, so only a real layout change
                // alters the signature.
                sb.append(id).append(':').append(c.xUnits).append(',').append(c.yUnits)
                        .append(',').append(c.scaleCode).append(';');
            }
        }
        // Window size is included because the drawn radii and positions scale with it.
        return sb.append(s.touchScale).append(bridge.winW()).append('x').append(bridge.winH())
                .toString();
    }

    /** Draws the movement-pad overlay. */
    public void draw(Canvas c) {
        if (!engaged) return;
        ImitoDecoder.State s = bridge.state();
        if (!s.movementControls) return;

        int winX = bridge.winX(), winY = bridge.winY();
        int winW = bridge.winW(), winH = bridge.winH();
        if (winW <= 0 || winH <= 0) return;

        float baseScale = Math.min(winW / 1672f, winH / 941f);
        float sm = s.touchScale / 100f;

        // Window corners are mapped back into view coordinates; sx and sy are view pixels per
        // window pixel on each axis.
        float[] p0 = touchpadView.fromScreen(winX, winY);
        float[] p1 = touchpadView.fromScreen(winX + winW, winY + winH);
        float sx = (p1[0] - p0[0]) / winW, sy = (p1[1] - p0[1]) / winH;

        for (int id : new int[]{17, 18, 31}) {
            ImitoDecoder.Control cc = s.control(id);
            if (cc == null) continue;
            // Same radius formula as the hit test, converted to view pixels by the smaller of the
            // two axis factors.
            float radius = baseRadius(id) * baseScale * cc.scale() * (id == 17 ? 1f : sm)
                    * Math.min(sx, sy);
            float cx = p0[0] + cc.x() * winW * sx;
            float cy = p0[1] + cc.y() * winH * sy;

            // Only the two toggles can be active; the stick ring is never highlighted.
            boolean active = (id == 18 && autorunOn) || (id == 31 && walkOn);

            // base circle + ring
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x59000000);
            c.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is at least 2 px; the stick uses a thinner ring relative to its larger
            // radius.
            paint.setStrokeWidth(Math.max(2f, radius * (id == 17 ? 0.035f : 0.08f)));
            // active toggles get a highlighted ring
            paint.setColor(active ? 0xFFFFD67B : 0xB3FFFFFF);
            c.drawCircle(cx, cy, radius, paint);

            if (id == 17) {
                // direction knob
                float knob = radius * 0.42f, track = radius - knob;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x8CFFFFFF);
                c.drawCircle(cx + knobX * track, cy + knobY * track, knob, paint);
            } else if (id == 18) {
                // autorun chevrons
                float w = radius * 0.42f, h = radius * 0.24f;
                paint.setStrokeWidth(Math.max(2f, radius * 0.12f));
                for (int k = 0; k < 2; k++) {
                    // k = 0 and 1 give two chevrons 1.5 h apart, centred slightly above the
                    // control's centre.
                    float yy = cy - h * 0.2f + (k - 0.5f) * h * 1.5f;
                    c.drawLine(cx - w, yy + h, cx, yy, paint);
                    c.drawLine(cx, yy, cx + w, yy + h, paint);
                }
            } else {
                // Run/Walk label
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setFakeBoldText(true);
                paint.setTextSize(radius * 0.5f);
                String en = walkOn ? "Walk" : "Run";
                String es = walkOn ? "Andar" : "Correr";
                // The label is chosen from walkOn and drawn slightly below centre so it looks
                // vertically centred.
                c.drawText(L.t(en, es, es), cx, cy + radius * 0.18f, paint);
            }
        }
    }

    /**
     * Inclusive on all edges; the rectangle is given as x, y, width, height in the same units as
     * the point.
     */
    private static boolean inside(float[] rectXYWH, float x, float y) {
        return x >= rectXYWH[0] && y >= rectXYWH[1]
                && x <= rectXYWH[0] + rectXYWH[2] && y <= rectXYWH[1] + rectXYWH[3];
    }

    /**
     * Native-resolution radius per control id; 0 for controls we don't handle. Hit testing and
     * drawing scale these by the window scale and the control's own scale.
     */
    static float baseRadius(int id) {
        switch (id) {
            case 1: return 73f;
            case 2: case 3: case 4: case 5: case 6: return 54f;
            case 7: case 8: return 50f;
            case 9: return 48f;
            case 10:
            case 11: return 50f;
            case 12: return 36f;
            case 13: case 14: return 36f;
            case 16: return 46f;
            case 17: return 102f;          // joystick
            case 18: return 26f;           // autorun
            case 19: case 20: case 21: case 22: case 23: case 24: case 25: return 28f;
            case 26: case 27: case 28: case 29: case 30: return 54f;
            case 31: return 30f;           // Run/Walk
            case 33: return 30f;
            case 34: return 36f;
            default: return 0f;
        }
    }
}
