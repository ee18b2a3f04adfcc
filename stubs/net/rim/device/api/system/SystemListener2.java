/* Stand-in for the BlackBerry device API (net.rim.*), which no registry serves: only the members the game calls. */
package net.rim.device.api.system;

public interface SystemListener2 extends SystemListener {
    void backlightStateChange(boolean on);

    void cradleMismatch(boolean mismatch);

    void fastReset();

    void powerOffRequested(int reason);

    void usbConnectionStateChange(int state);
}
