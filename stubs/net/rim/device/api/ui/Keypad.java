/* Stand-in for the BlackBerry device API (net.rim.*), which no registry serves: only the members the game calls. */
package net.rim.device.api.ui;

/** Key code helpers: on MIDP the key code already is the key, with no status bits. */
public final class Keypad {
    public static final int KEY_VOLUME_UP = 0x10000;
    public static final int KEY_VOLUME_DOWN = 0x10001;

    public static int key(int keycode) {
        return keycode;
    }

    public static char map(int keycode) {
        return (char) keycode;
    }

    public static char map(int keycode, int status) {
        return (char) keycode;
    }

    public static int status(int keycode) {
        return 0;
    }

    public static char getUnaltedChar(char c) {
        return c;
    }
}
