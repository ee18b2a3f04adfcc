/* Stand-in for the BlackBerry device API (net.rim.*), which no registry serves: only the members the game calls. */
package net.rim.device.api.system;

/** The running application: listeners are accepted and never called, since MIDP delivers keys to the Canvas itself. */
public class Application {
    private static final Application instance = new Application();

    public static Application getApplication() {
        return instance;
    }

    public void addKeyListener(KeyListener listener) {
    }

    public void addTrackwheelListener(TrackwheelListener listener) {
    }

    public void addSystemListener(SystemListener listener) {
    }

    public void addGlobalEventListener(GlobalEventListener listener) {
    }

    /** Under MicroEmulator the MIDlet is always the foreground application. */
    public boolean isForeground() {
        return true;
    }

    public void requestBackground() {
    }
}
