package pt.almelor.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import pt.almelor.xserver.Pointer;
import pt.almelor.xserver.XServer;

/**
 * Stand-in for the emulator host's touchpad: a view over the game screen that maps view and X
 * screen coordinates and moves the X pointer with the finger. A drag holds the right button
 * (looking around) when drag-to-look is on, the left one when drag-pointer is on; a tap clicks.
 */
public class TouchpadView extends View {
    private final XServer xServer;
    private boolean dragToLook, dragPointer;
    private Pointer.Button held;

    public TouchpadView(Context context, XServer xServer) {
        super(context);
        this.xServer = xServer;
    }

    private float scaleX() {
        return getWidth() > 0 ? (float) xServer.screenWidth / getWidth() : 1f;
    }

    private float scaleY() {
        return getHeight() > 0 ? (float) xServer.screenHeight / getHeight() : 1f;
    }

    /** View coordinates to X screen coordinates. */
    public float[] toScreen(float x, float y) {
        return new float[]{x * scaleX(), y * scaleY()};
    }

    /** X screen coordinates to view coordinates. */
    public float[] fromScreen(float x, float y) {
        return new float[]{x / scaleX(), y / scaleY()};
    }

    public void setDragToLook(boolean on) {
        dragToLook = on;
    }

    public void setDragPointer(boolean on) {
        dragPointer = on;
    }

    public void resetTouchState() {
        if (held != null) xServer.injectPointerButtonRelease(held);
        held = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float[] p = toScreen(e.getX(), e.getY());
        xServer.injectPointerMove((int) p[0], (int) p[1]);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                held = dragToLook ? Pointer.Button.BUTTON_RIGHT
                        : dragPointer ? Pointer.Button.BUTTON_LEFT : null;
                if (held != null) xServer.injectPointerButtonPress(held);
                break;
            case MotionEvent.ACTION_UP:
                if (held == null) { // a tap
                    xServer.injectPointerButtonPress(Pointer.Button.BUTTON_LEFT);
                    xServer.injectPointerButtonRelease(Pointer.Button.BUTTON_LEFT);
                }
                resetTouchState();
                break;
            case MotionEvent.ACTION_CANCEL:
                resetTouchState();
                break;
        }
        return true;
    }
}
