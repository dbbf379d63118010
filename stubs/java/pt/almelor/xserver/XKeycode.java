package pt.almelor.xserver;

/** Stand-in for the X server's key codes: the keys the touch controls inject. */
public enum XKeycode {
    KEY_TAB(23), KEY_SPACE(65), KEY_CTRL_L(37), KEY_SHIFT_L(50),
    KEY_W(25), KEY_E(26), KEY_Q(24), KEY_S(39), KEY_A(38), KEY_D(40),
    KEY_KP_MULTIPLY(63), KEY_KP_SUBTRACT(82),
    KEY_F1(67), KEY_F2(68), KEY_F3(69), KEY_F4(70), KEY_F5(71), KEY_F6(72),
    KEY_F7(73), KEY_F8(74), KEY_F9(75), KEY_F10(76), KEY_F11(95), KEY_F12(96);

    public final byte id;

    XKeycode(int id) {
        this.id = (byte) id;
    }
}
