package pt.almelor.xserver;

import java.util.EnumSet;

/** Stand-in for the X server's pointer: its position and the buttons held. */
public class Pointer {
    public enum Button { BUTTON_LEFT, BUTTON_RIGHT }

    private final EnumSet<Button> pressed = EnumSet.noneOf(Button.class);
    private int x, y;

    public synchronized boolean isButtonPressed(Button button) {
        return pressed.contains(button);
    }

    synchronized void setButton(Button button, boolean down) {
        if (down) pressed.add(button); else pressed.remove(button);
    }

    synchronized void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public synchronized int getX() { return x; }

    public synchronized int getY() { return y; }
}
