package pt.almelor.xserver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Stand-in for the emulator host's X server: it keeps a record of the injected keys, the pointer
 * position and buttons, and hands the game window's frames (RGBA, 4 bytes a pixel) to a listener.
 */
public class XServer {
    /** Receives each frame of the game window. */
    public interface FrameListener {
        void onFrame(ByteBuffer rgba, int width, int height, boolean unstable);
    }

    public final Pointer pointer = new Pointer();
    public final int screenWidth, screenHeight;
    private final EnumSet<XKeycode> keysDown = EnumSet.noneOf(XKeycode.class);
    /** Every key event in order: "+KEY_W" for a press, "-KEY_W" for a release. */
    private final List<String> keyEvents = new ArrayList<>();
    private FrameListener frameListener;

    public XServer(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public synchronized void injectKeyPress(XKeycode key) {
        keysDown.add(key);
        keyEvents.add("+" + key.name());
    }

    public synchronized void injectKeyRelease(XKeycode key) {
        keysDown.remove(key);
        keyEvents.add("-" + key.name());
    }

    public synchronized boolean isKeyPressed(XKeycode key) {
        return keysDown.contains(key);
    }

    public synchronized List<String> keyEvents() {
        return new ArrayList<>(keyEvents);
    }

    public void injectPointerMove(int x, int y) {
        pointer.moveTo(Math.max(0, Math.min(screenWidth - 1, x)),
                Math.max(0, Math.min(screenHeight - 1, y)));
    }

    public void injectPointerButtonPress(Pointer.Button button) {
        pointer.setButton(button, true);
    }

    public void injectPointerButtonRelease(Pointer.Button button) {
        pointer.setButton(button, false);
    }

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    /** A frame of the game window, as the renderer would hand it over. */
    public void submitFrame(ByteBuffer rgba, int width, int height, boolean unstable) {
        FrameListener listener = frameListener;
        if (listener != null) listener.onFrame(rgba, width, height, unstable);
    }
}
