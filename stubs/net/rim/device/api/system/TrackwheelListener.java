/* Stand-in for the BlackBerry device API (net.rim.*), which no registry serves: only the members the game calls. */
package net.rim.device.api.system;

public interface TrackwheelListener {
    boolean trackwheelClick(int status, int time);

    boolean trackwheelRoll(int amount, int status, int time);

    boolean trackwheelUnclick(int status, int time);
}
