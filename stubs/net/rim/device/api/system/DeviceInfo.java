/* Stand-in for the BlackBerry device API (net.rim.*), which no registry serves: only the members the game calls. */
package net.rim.device.api.system;

/** Names a model whose screen is 480x360 with no model-specific key or event handling. */
public final class DeviceInfo {
    public static String getDeviceName() {
        return "8900";
    }
}
