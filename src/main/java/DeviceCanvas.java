import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.rim.device.api.compress.GZIPInputStream;
import net.rim.device.api.system.Application;
import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.system.TrackwheelListener;
import net.rim.device.api.ui.Keypad;

/**
 * Canvas that adapts its drawing and key handling to specific BlackBerry
 * device models.
 */
public abstract class DeviceCanvas extends Canvas implements KeyListener,
		TrackwheelListener, GlobalEventListener, SystemListener2 {
	public static int unsetKey = 0xffffffff;

	public static boolean inputConsumed = false;

	// default behaviour before explicity setting
	public static boolean qwertyKeypad = true;

	public static boolean keypadEnabled = true;

	public static boolean trackwheelAsKeys = false;

	public static boolean useClipDraw = true;

	public static int screenHeight = 240;

	public static int screenWidth = 320;

	public static int deviceModel = 88;

	public static int deviceCode = 8800;

	public static boolean batteryStatusChanged = false;

	public static boolean batteryLow = false;

	public static boolean poweringOff = false;

	public static boolean trackwheelRolled = false;

	public static String deviceName;

	public static boolean showFps = false;

	static int logInitialSize = 4;

	/**
	 * Vector containing the lines that are printed on the screen when the FPS
	 * is shown. This can be useful for puting any extra debug information on
	 * the screen while the game is running.
	 */
	static Vector debugLines = new Vector(logInitialSize);

	/**
	 * The time that the last frame is rendered. This value is used when trying
	 * to calculat the FPS number.
	 */
	static long lastFrameTime = 0;

	// supended states to be used when handling events
	public static boolean hidePending = false;

	public static boolean showPending = false;

	public DeviceCanvas() {
		// determine and cache the device specs for controlled drawing
		deviceName = DeviceInfo.getDeviceName();
		// The first two and first four characters of the name are parsed as numbers. A name
		// shorter than four characters, or one not starting with digits, throws here.
		deviceModel = Integer.parseInt(deviceName.substring(0, 2));
		deviceCode = Integer.parseInt(deviceName.substring(0, 4));

		// Model 91 is remapped before the branches, so it takes the model 82 settings.
		if (deviceModel == 91) {
			deviceModel = 82;
		}

		// Branch order matters. The exact names "9020" and "9000" are tested before model 90, so
		// they get their own settings.
		if (deviceModel == 87) {

			// The screen size is not set in this branch, so it stays at the static 320 by 240.
			// Here and in the final branch, inputConsumed keeps its earlier value.
			qwertyKeypad = false;
			keypadEnabled = false;
			trackwheelAsKeys = false;
			useClipDraw = true;

		} else if (deviceModel == 83) {
			qwertyKeypad = true;
			keypadEnabled = true;
			trackwheelAsKeys = false;
			useClipDraw = false;
			inputConsumed = true;
		} else if (deviceModel == 81) {
			inputConsumed = true;
			screenHeight = 260;
			screenWidth = 240;
			qwertyKeypad = true;
			keypadEnabled = true;
			trackwheelAsKeys = false;
			useClipDraw = true;
		} else if (deviceName.equals("9020") || deviceModel == 97
				|| deviceCode == 9360) {
			screenHeight = 360;
			screenWidth = 480;

			qwertyKeypad = true;
			keypadEnabled = true;
			trackwheelAsKeys = false;
			useClipDraw = true;
			inputConsumed = true;
		} else if (deviceName.equals("9000")) {
			screenHeight = 320;
			screenWidth = 480;

			qwertyKeypad = true;
			keypadEnabled = true;
			trackwheelAsKeys = false;
			useClipDraw = false;
			inputConsumed = true;
		} else if (deviceModel == 90) {

			screenHeight = 320;
			screenWidth = 480;
			qwertyKeypad = false;
			keypadEnabled = true;
			trackwheelAsKeys = false;
			useClipDraw = false;
			inputConsumed = true;
		} else if (deviceModel == 89) {

			screenHeight = 360;
			screenWidth = 480;
			qwertyKeypad = true;
			keypadEnabled = true;
			trackwheelAsKeys = false;
			useClipDraw = true;
			inputConsumed = true;
		} else if (deviceModel == 82) {

			screenHeight = 320;
			screenWidth = 240;

			qwertyKeypad = true;
			keypadEnabled = true;
			trackwheelAsKeys = false;
			useClipDraw = false;
			inputConsumed = true;

		} else if (deviceModel == 96) {
			screenHeight = 360;
			screenWidth = 480;

			qwertyKeypad = true;
			keypadEnabled = true;
			trackwheelAsKeys = false;
			useClipDraw = false;
			inputConsumed = true;
		} else if (deviceModel == 85 || deviceCode == 9300) {

			screenHeight = 240;
			screenWidth = 320;
			qwertyKeypad = true;
			keypadEnabled = true;
			trackwheelAsKeys = false;
			useClipDraw = false;
			inputConsumed = true;

		} else {
			// Other models use the canvas size reported at construction.
			screenHeight = getHeight();
			screenWidth = getWidth();

			qwertyKeypad = true;
			keypadEnabled = true;
			trackwheelAsKeys = false;
			useClipDraw = true;
		}

		// The back buffer is created after the branches, so it matches the chosen screen size.
		// paint copies it to 0,0.
		backBuffer = Image.createImage(screenWidth, screenHeight);
		Application.getApplication().addKeyListener(this);
		Application.getApplication().addTrackwheelListener(this);
		Application.getApplication().addSystemListener(this);
		Application.getApplication().addGlobalEventListener(this);

	}

	// SystemListener2 methods

	public void batteryGood() {
		batteryLow = false;
	} // end batteryGood()

	public void batteryLow() {
		batteryLow = true;
	} // end batteryLow()

	public void batteryStatusChange(int status) {
		batteryStatusChanged = true;
	} // end batteryStatusChange()

	public void powerOff() {
		poweringOff = true;
	} // end powerOff()

	public void powerUp() {
		poweringOff = false;
	} // end powerUp()

	public void backlightStateChange(boolean on) {
		if (!on) {
			// hidePending makes handleSystemKey swallow the next escape press on most models.
			backlightOff = true;
			hideNotify();
			hidePending = true;
			return;
		} // end if backlight went off

		if (on)
			backlightOff = false;

		if (on && Application.getApplication().isForeground()) {
			// A positive pendingFirstKey makes keyDown drop the first escape after the canvas is
			// shown again.
			pendingFirstKey = 3;
			showPending = true;
			showNotify();
		} // end if backlight is on and application is in foreground
	} // end backlightStateChange()

	public void cradleMismatch(boolean mismatch) {
	} // end cradleMismatch

	public void fastReset() {
	} // end fastReset()

	public void powerOffRequested(int reason) {
		// Model 83 is hidden and shown again before poweringOff is set.
		if (deviceModel == 83) {
			hideNotify();
			showNotify();
		}
		poweringOff = true;
	} // end powerOffRequested()

	public void usbConnectionStateChange(int status) {
		// Only status 1 on these models triggers a hide and show, and only in the foreground.
		if ((deviceModel == 90 || deviceModel == 82 || deviceModel == 85
				|| deviceModel == 81 || deviceModel == 93)
				&& status == 1) {
			if (Application.getApplication().isForeground()) {
				hideNotify();
				showNotify();
			} // end if application is in foreground
		} // end if status is 1
	} // end usbConnectionStateChange()

	/**
	 * Renders the frame into the back buffer through drawFrame and copies it
	 * to the screen.
	 */
	public void paint(Graphics g) {

		// short pause before each frame
		try {
			// Sleeps 2 ms before every frame. Anything thrown by the sleep is ignored.
			Thread.sleep(2);
		} catch (Throwable t) {
		}

		// render the frame into the back buffer
		backGraphics = backBuffer.getGraphics();
		// drawFrame draws into the back buffer, not onto the screen.
		drawFrame(backGraphics);
		g.drawImage(backBuffer, 0, 0, 0);

		// The overlay is drawn on the screen graphics after the copy, so it sits on top of the
		// frame.
		if (showFps)
			drawFpsOverlay(g);

	} // end paint()

	protected void drawFrame(Graphics g) {

	} // end drawFrame(Graphics)

	public static long lastEventId = 0;

	public static int lastEventType = 0;

	public static int lastEventParam = 0;

	static public long showEventId = -1270659756336956134L;

	static public long hideEventId = -8246942408779309615L;

	static public long ignoreEventId = 945659952435832745L;

	public static boolean backlightOff = false;

	public Image backBuffer = null;

	public Graphics backGraphics = null;

	public void eventOccurred(long guid, int data0, int data1, Object object0,
			Object object1) {
		// The event is recorded before any filtering, so these fields hold it even when it is then
		// ignored.
		lastEventId = guid;
		lastEventType = data0;
		lastEventParam = data1;

		// On models 93 and 97, events are ignored while the backlight is off.
		if ((backlightOff) && (deviceModel == 93 || deviceModel == 97))
			return;

		if ((this.isSuspended() && !Application.getApplication().isForeground()))
			return;

		if (deviceModel == 81 && guid == 4624362102524391658L && data0 == 0
				&& data1 == 0) {
			showNotify();
			return;
		}

		// On 81 and 82, the two data values go to handleSystemEvent instead of being matched
		// against the show and hide ids.
		if (deviceModel == 81 || deviceModel == 82) {

			// events without data are ignored on these devices
			if ((guid == ignoreEventId) && (data0 == 0) && (data1 == 0))
				return;

			handleSystemEvent(data0, data1,
					Application.getApplication().isForeground());
		} else if (guid == DeviceCanvas.showEventId) {
			showNotify();
		} // end if guid is ShowEventId
		else if (guid == DeviceCanvas.hideEventId) {
			if (Application.getApplication().isForeground())
				hideNotify();
		} // end if guid is HideEventId
		else if (data0 == 1) {
			// For other models, data0 of 1 hides only in the foreground. Models 93 and 97 also
			// show only in the foreground.
			if (Application.getApplication().isForeground())
				hideNotify();
		} // end if data0 is 1
		else if (data0 == 2 || data0 == 0) {
			// on 93xx and 97xx devices only show when in foreground
			if ((deviceModel == 93 || deviceModel == 97)
					&& !(Application.getApplication().isForeground()))
				;
			else if ((deviceModel == 93 || deviceModel == 97)
					&& (Application.getApplication().isForeground()))
				showNotify();
			else
				showNotify();
		} // end if data0 is 2 or 0

	} // end eventOccurred(long,int,int,Object,Object)

	public boolean isSuspended() {
		return false;
	} // end isSuspended()

	/**
	 * Hides or shows the canvas depending on the event data.
	 */
	public void handleSystemEvent(int eventType, int eventGuid,
			boolean foreground) {

		// Event (1,0) always hides. Showing happens only on models 81 and 82, for (0,0), (2,0) or
		// (2,1), and only in the foreground.
		if (eventType == 1 && eventGuid == 0) // go to the background
			hideNotify();
		else // go back to the foreground
		{
			if (deviceModel == 81 || deviceModel == 82) {
				if (eventType == 0 && eventGuid == 0 || eventType == 2
						&& eventGuid == 0 || eventType == 2 && eventGuid == 1) {

					if (foreground)
						showNotify();
				} // end if event is one to show
				else if (eventType == 0 && eventGuid == 0 || eventType == 2
						&& eventGuid == 0) {
					if (foreground)
						showNotify();
				} // end if event is one to show
			}
		}
	} // end handleSystemEvent(int,int,boolean)

	// Trackwheel emulates number keys when enabled
	public boolean trackwheelClick(int status, int time) {
		// With trackwheelAsKeys set, a click becomes KEY_NUM5 and is always consumed. Otherwise
		// inputConsumed decides.
		if (trackwheelAsKeys) {
			keyPressed(Canvas.KEY_NUM5);

			return true;
		} else
			return inputConsumed;
	} // end trackwheelClick()

	public boolean trackwheelRoll(int amount, int status, int time) {
		if (trackwheelAsKeys) {
			// A negative amount gives KEY_NUM2 and a positive one gives KEY_NUM8, one press per
			// event whatever the size. A zero amount does nothing.
			if (amount < 0) {
				keyPressed(Canvas.KEY_NUM2);
				trackwheelRolled = true;

			} // end if amount is negative in dimension
			else if (amount > 0) {
				keyPressed(Canvas.KEY_NUM8);
				trackwheelRolled = true;
			} // end if amount is positive in dimension
		} // end if trackwheel is being handled as keys
		return inputConsumed;
	} // end trackwheelRoll()

	public boolean trackwheelUnclick(int status, int time) {
		// KEY_NUM5 is released even when trackwheelAsKeys is off.
		keyReleased(Canvas.KEY_NUM5);
		return inputConsumed;
	} // end trackwheelUnclick()

	// maps raw key codes to the codes used by the canvas
	int mapKeyCode(int keyCode) {
		// The rest of the class tests these returned codes: -7 for escape, -6 for menu, 2001 for
		// end and 2000 for send.
		int rc = Keypad.key(keyCode);
		switch (rc) {
		case 27: // escape
			return -7;
		case 18: // end
			return 2001;
		case 4098: // menu
			return -6;
		case 17: // send
			return 2000;
		}
		return rc;
	} // end mapKeyCode(int)

	/**
	 * This works on the mapped code. Each press moves the volume by 10, kept within 0 to 100; for
	 * example, 95 goes up to 100.
	 */
	public boolean handleVolumeKey(int keyCode) {
		if (keyCode == Keypad.KEY_VOLUME_UP) {
			volumeUp(10);
			return true;
		} // end if key is volume up
		else if (keyCode == Keypad.KEY_VOLUME_DOWN) {
			volumeDown(10);
			return true;
		} // end if key is volume down

		return false;

	} // end handlevolumeKey(int)

	public boolean handleSystemKey(int keyCode) {
		// Key 273 is swallowed on models 85 and 93.
		if (keyCode == 273 && deviceModel == 85
				|| keyCode == 273 && deviceModel == 93) {
			return true;
		}

		else if (keyCode == 2001) {
			// the end key sends the application to the background
			Application.getApplication().requestBackground();
			return true;
		} // end if key is the end key

		else if (keyCode == 2000) {
			return true;
		} // end if key is the send key
		else if (keyCode == -7
				&& hidePending
				&& !(deviceModel == 83 || deviceCode == 9780 || deviceModel == 97)) {
			// consume the first escape key after the backlight went off
			hidePending = false;
			return true;
		} // end if key is escape and hide is pending notify

		return false;
	} // end handleSystemKey(int)

	public boolean handleReleaseKey(int keyCode) {
		if (deviceModel == 85 && keyCode == 273) {
			hideNotify();
			showNotify();
			return true;
		} // end if key code is 273

		if (keyCode == 2001) {

			return true;

		} // end if key is the end key
		else if (keyCode == 2000) {
			return true;

		} // end if key is the send key

		return false;
	} // end handleReleaseKey(int)

	public void volumeUp(int volumeDelta) {

		volumeLevel += volumeDelta;

		if (volumeLevel > 100)
			volumeLevel = 100;

	} // end volumeUp(int)

	public void volumeDown(int volumeDelta) {

		volumeLevel -= volumeDelta;

		if (volumeLevel < 0)
			volumeLevel = 0;

	} // end volumeDown(int)

	public static int volumeLevel = 100;

	public static char lastChar;

	// time of the last multi-tap key press
	private static long lastKeyTime = 0;

	// last character produced by multi-tap
	private static char lastTapChar = '\0';

	/**
	 * Each row is found by its first entry, which must equal the character keyDown passes in for
	 * that key. First entries must differ between rows.
	 */
	static final char[][] multiTapKeys = // 15 key groups
	{ { 'Q', 'W' },
			{ 'E', 'R', '1' },
			{ 'T', 'Y', '2' },
			{ 'U', 'I', '3' },
			{ 'O', 'P' },
			{ 'A', 'S' },
			{ 'D', 'F', '4' },
			{ 'G', 'H', '5' },
			{ 'J', 'K', '6' },
			{ 'L' },
			{ 'Z', 'X' },
			{ 'C', 'V', '7' },
			{ 'B', 'N', '8' },
			{ 'M', '9' },
			{ ' ', '0' }
	};

	public static boolean newTapStarted = true;

	private static int lastTapGroup = 0;

	public static char lastKeyChar;

	public static long backPressTime = -1;

	public static boolean keyPressedFlag = false;

	/**
	 * Cycles through the characters of a multi-tap key group when the same
	 * key is pressed again within 1.5 seconds.
	 */
	private static char cycleMultiTap(char keyChar) {

		long time = System.currentTimeMillis();

		// The loop bound of 15 must match the number of rows in multiTapKeys. A group is found
		// only by its first entry.
		int groupIndex = -1;
		newTapStarted = false;

		// 15 key groups
		for (int i = 0; i < 15; i++) {
			if (keyChar == multiTapKeys[i][0]) {
				groupIndex = i;
			}
		}

		// Invalid key
		if (groupIndex == -1)
			return keyChar;

		// New state on the change of key
		if (lastTapGroup != groupIndex)
			newTapStarted = true;
		lastTapGroup = groupIndex;

		// inactivity has lapsed after 1.5s
		if (time - lastKeyTime >= 1500) {
			// After 1.5 s without a tap, the key's own character is returned and starts a new
			// cycle. Because lastKeyTime starts at 0, this also covers the very first tap.
			newTapStarted = true;

			lastTapChar = keyChar;
			lastKeyTime = time;
			return keyChar;
		} // end if idle time lapsed

		// Cycle to next available letter in group, loop back to start if
		// necessary
		else {
			// lastTapChar is matched only against positions before the last one. An unmatched
			// previous character therefore counts as the last position and wraps to index 0. For
			// {'E','R','1'}, taps of 'E' within 1.5 s give 'E', 'R', '1', 'E'. A tap on another
			// key within 1.5 s finds no match and returns that group's first character. A
			// one-entry group such as {'L'} always returns 'L'.
			int currentCharPosition = multiTapKeys[groupIndex].length - 1;
			int nextCharPosition;

			for (int i = 0; i < multiTapKeys[groupIndex].length - 1; i++) {
				if (lastTapChar == multiTapKeys[groupIndex][i]) {
					currentCharPosition = i;
					break;
				}
			}

			if (currentCharPosition >= multiTapKeys[groupIndex].length - 1) {
				nextCharPosition = 0;
			} else {
				nextCharPosition = currentCharPosition + 1;
			}

			lastTapChar = multiTapKeys[groupIndex][nextCharPosition];
			lastKeyTime = time;
			return multiTapKeys[groupIndex][nextCharPosition];
		}

	} // end cycleMultiTap(char)

	public boolean keyDown(int keyCode, int time) {
		// The raw code is recorded in the key slots before mapping. keyUp releases with the raw
		// code too, so both sides store the same character.
		pressKey(keyCode);
		lastChar = Keypad.map(keyCode);

		// With status 1, lastChar keeps the unaltered character.
		if (Keypad.status(keyCode) == 1) {
			altHeld = true;
		} // end if alternate (shifted) key is down
		else {
			altHeld = false;
		} // end alternate is not held

		if (altHeld == true) {
			lastChar = Keypad.getUnaltedChar(lastChar);
		}

		DeviceCanvas.lastKeyChar = (char) Keypad.key(keyCode);

		// On 81 and 82, repeated presses within 1.5 s cycle lastChar through its multi-tap group.
		if (deviceModel == 81 || deviceModel == 82)
			lastChar = cycleMultiTap(lastChar);

		keyCode = mapKeyCode(keyCode);

		// Any first key clears the pending state, but only an escape is dropped.
		if (pendingFirstKey > 0) {
			pendingFirstKey = 0;
			// the first escape key after showing is not passed on
			if (keyCode == -7) {
				return false;
			}
		}

		// unsetKey equals -1.
		if (keyCode != unsetKey) {
			// Cater for volume control
			if (handleVolumeKey(keyCode)) {
				try {
					// Any exception from setting the volume is ignored.
					FrameRenderer.setVolume(volumeLevel);
				} catch (Exception e) {
				}
			} // end if volume key is pressed
			else if (handleSystemKey(keyCode)) {
			} else {

				int gameKey = mapToGameKey(keyCode);

				// The press time lets keyRepeat detect an escape held longer than 1.5 s.
				if (keyCode == -7)
					backPressTime = System.currentTimeMillis();

				keyPressedFlag = true;
				keyPressed(gameKey);
				return true;
			}
		}

		return false;
	} // end keyDown(int)

	/**
	 * Any positive value arms the check, since it is only compared with 0.
	 */
	static int pendingFirstKey = 3;

	public boolean keyUp(int keyCode, int time) {
		int mappedKey = mapKeyCode(keyCode);
		if (mappedKey != unsetKey) {
			// Cater for volume control
			if (handleVolumeKey(mappedKey)) {
			} else if (handleSystemKey(mappedKey)) {
			} else {
				// Clearing backPressTime on release stops keyRepeat from sending the application
				// to the background.
				if (mappedKey == -7)
					backPressTime = -1;

				mappedKey = mapToGameKey(mappedKey);

				releaseKey(keyCode);
				keyReleased(mappedKey);
			} // end if handle keycode is generic this

			if (!handleReleaseKey(mappedKey))
				return true;

		} // end if keyCode is not -1/ unset

		return false;
	} // end keyUp(int,int)

	public static boolean altHeld = false;

	public boolean keyChar(char currentChar, int keyCode, int time) {
		return inputConsumed;
	} // end keyChar(char,int,int)

	public static int actionCode1 = 1;

	public static int actionCode2 = 2;

	public static int actionCode3 = 3;

	public static int actionCode4 = 4;

	public static int actionCode5 = 5;

	public static int actionCode6 = 6;

	public static int actionCode7 = 7;

	public static int actionCode8 = 8;

	public static boolean shiftHeld = false;

	public static long spareKeys1 = 0xFFFFFFFFFFFFFFFFL;

	public static long spareKeys2 = 0xFFFFFFFFFFFFFFFFL;

	public static long heldKeys = 0xFFFFFFFFFFFFFFFFL;

	public static long releasedKeys = 0xFFFFFFFFFFFFFFFFL;

	/**
	 * All bits set means all four 16-bit slots are free.
	 */
	public static long pressedKeys = 0xFFFFFFFFFFFFFFFFL;

	public boolean keyRepeat(int keyCode, int time) {
		// holding the escape key for more than 1.5s sends the application to
		// the background
		if (mapKeyCode(keyCode) == -7 && backPressTime != -1) {
			// For example, a press at 10000 ms and a repeat at 11600 ms give 1600, which is over
			// 1500 and requests the background.
			if (System.currentTimeMillis() - backPressTime > 1500) {
				Application.getApplication().requestBackground();
			}
		}

		return inputConsumed;
	} // end keyRepeat(int,int)

	public boolean keyStatus(int keyCode, int time) {
		return inputConsumed;
	} // end keyStatus(int,int)

	protected int mapToGameKey(int keyCode) {
		// Code 8 maps to -9 before any other check.
		if (keyCode == 8)
			return -9;

		switch (keyCode) {
		case 1:
			return Canvas.KEY_NUM2;
		case 2:
			return Canvas.KEY_NUM4;
		case 5:
			return Canvas.KEY_NUM6;
		case 6:
			return Canvas.KEY_NUM8;
		case 36:
			// Without shift, 36 falls through to the 71 case. On a non-qwerty keypad, both give
			// KEY_POUND.
			if (shiftHeld)
				return -7;
			// falls through
		case 71:
			if (!qwertyKeypad && !shiftHeld)
				return Canvas.KEY_POUND;
			break;
		default:
			break;
		}

		// map the characters of the alternate key layer
		switch (Keypad.map(keyCode, 257)) {
		// The cases below match the character Keypad.map gives for this code with status 257.
		// Digits map to the matching KEY_NUM codes. On a non-qwerty keypad without shift, '#'
		// becomes -6 and '@' becomes -7.
		case '\n':
			if (shiftHeld)
				return -6;
			break;
		case '#':
			if (!qwertyKeypad && !shiftHeld)
				return -6;
			return Canvas.KEY_POUND;
		case '*':
			return Canvas.KEY_STAR;
		case '0':
			return Canvas.KEY_NUM0;
		case '1':
			return Canvas.KEY_NUM1;
		case '2':
			return Canvas.KEY_NUM2;
		case '3':
			return Canvas.KEY_NUM3;
		case '4':
			return Canvas.KEY_NUM4;
		case '5':
			return Canvas.KEY_NUM5;
		case '6':
			return Canvas.KEY_NUM6;
		case '7':
			return Canvas.KEY_NUM7;
		case '8':
			return Canvas.KEY_NUM8;
		case '9':
			return Canvas.KEY_NUM9;
		case '@':
			if (!qwertyKeypad && !shiftHeld)
				return -7;
			return keyCode;
		default:
			break;
		}

		// Codes not matched above are returned unchanged.
		return keyCode;
	} // end mapToGameKey(int)

	public static void drawRegionClipped(Graphics g, Image src, int x_src,
			int y_src, int width, int height, int transform, int x_dest,
			int y_dest, int anchor) {
		// Without clip drawing, or with any transform, drawRegion is used directly.
		if (!DeviceCanvas.useClipDraw) {
			g.drawRegion(src, x_src, y_src, width, height, transform, x_dest,
					y_dest, anchor);

		} else if (transform == 0) {
			// The clip path works with a top-left anchor. TOP|HCENTER is converted by moving left
			// by half the region's width.
			if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
				anchor = 0;
				x_dest -= width / 2;
			}
			int clipx = g.getClipX();
			int clipy = g.getClipY();
			int clipw = g.getClipWidth();
			int cliph = g.getClipHeight();
			// The whole image is drawn shifted so that (x_src, y_src) lands on (x_dest, y_dest),
			// and the clip shows only width by height of it. The caller's clip is restored
			// afterwards.
			clipToRect(g, x_dest, y_dest, width, height);
			g.drawImage(src, x_dest - x_src, y_dest - y_src, anchor);
			g.setClip(clipx, clipy, clipw, cliph);
		} else {
			g.drawRegion(src, x_src, y_src, width, height, transform, x_dest,
					y_dest, anchor);
		}
	}

	/**
	 * Narrows the current clip to its intersection with the rectangle. For example, clip
	 * (0,0,240,320) and rect (200,10,100,50) give (200,10,40,50). With no overlap, the width or
	 * height comes out zero or negative.
	 */
	public static void clipToRect(Graphics g, int x, int y, int width,
			int height) {
		int clipx = g.getClipX();
		int clipy = g.getClipY();
		int clipw = g.getClipWidth();
		int cliph = g.getClipHeight();

		g.setClip(Math.max(clipx, x), Math.max(clipy, y), Math.min(clipx
				+ clipw, x + width)
				- Math.max(clipx, x), Math.min(clipy + cliph, y + height)
				- Math.max(clipy, y));
	}

	// Draws RGB data, translating first when the destination is negative
	public static void drawRgbOffset(Graphics g, int[] rgbData, int offset,
			int scanlength, int x, int y, int width, int height,
			boolean processAlpha) {
		// A negative x or y is applied as a translation instead of passing it to drawRGB, and the
		// translation is undone afterwards.
		if (x < 0 || y < 0) {
			g.translate(x, y);
			g.drawRGB(rgbData, offset, scanlength, 0, 0, width, height,
					processAlpha);
			g.translate(-x, -y);
		} else {
			g.drawRGB(rgbData, offset, scanlength, x, y, width, height,
					processAlpha);
		}
	}

	/**
	 * Draw the FPS on the screen.
	 * 
	 * @param g
	 *            the Graphics object on which to draw the FPS.
	 */
	public static void drawFpsOverlay(Graphics g) {
		// This is the time since the previous overlay call. The first call measures from 0.
		long thisFrame = System.currentTimeMillis() - lastFrameTime;

		// Ensure we don't get a divide by zero.
		thisFrame = thisFrame == 0 ? 1 : thisFrame;

		// Save the clipping region, Color and font so that we can reset them
		// after drawing the FPS on the screen.
		// This will make sure that none of the other drawing is affected
		// by the drawing thing that we are drawing here.
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipHeight = g.getClipHeight();
		int oldClipWidth = g.getClipWidth();
		int oldColor = g.getColor();
		Font oldFont = g.getFont();

		// We draw the FPS number using a small system font.
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		// The clip covers font height plus 2 pixels per debug line, with at least one line. The
		// full-screen fill below therefore clears only that band.
		g.setClip(0, 0, screenWidth,
				(font.getHeight() + 2)
						* (debugLines.size() == 0 ? 1 : debugLines.size()));

		// clear the area of the debug lines
		g.setColor(0x0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		g.setColor(0xffffff);
		if (debugLines.size() > 0) {
			for (int pos = 0; pos < debugLines.size(); pos++) {
				g.drawString((String) debugLines.elementAt(pos), 0,
						(font.getHeight() + 2) * pos, 0);
			}
		}

		g.setColor(0xaa);
		// For example, a width of 320 gives minX 256.
		int minX = screenWidth - screenWidth / 5;
		// last fifth of the screen
		g.fillRect(minX, 0, screenWidth, font.getHeight() + 2);
		g.setColor(0xffff00);
		// FPS is 1000 divided by the milliseconds since the last frame; 40 ms gives 25.
		g.drawString("FPS: " + (1000 / thisFrame), minX + 2, 0, 0);

		// reset the Graphics object to the original state.
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		g.setColor(oldColor);
		g.setFont(oldFont);

		// store the system time of this frame for measuring the time of
		// subsequent frames
		lastFrameTime = System.currentTimeMillis();
	} // drawFpsOverlay(Graphics)

	public int getGameAction(int keyCode) {
		// On 81 and 82, KEY_NUM0 has no game action and KEY_NUM5 is FIRE.
		if (deviceModel == 81 || deviceModel == 82) {
			if (keyCode == Canvas.KEY_NUM0)
				return 0;
			else if (keyCode == Canvas.KEY_NUM5)
				return Canvas.FIRE;
		}

		return super.getGameAction(keyCode);
	}

	public static InputStream gunzipStream(InputStream encoded) {
		InputStream clearData = null;

		try {

			// reset needs a stream that supports mark and reset. Any failure returns null and
			// leaves the stream open.
			encoded.reset();
			DataInputStream gzin = null;
			int available = 0;
			byte[] dta = null;
			gzin = new DataInputStream(new GZIPInputStream(encoded, 300000));

			// The data is read in chunks until the end of the stream.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			while ((available = gzin.read(chunk)) != -1) {
				out.write(chunk, 0, available);
			}
			dta = out.toByteArray();

			clearData = new ByteArrayInputStream(dta);
			encoded.close();
			return clearData;
		} catch (Exception e) {

			return null;

		} // end try/catch
	}

	// Up to 4 keys are stored in 16 bit slots of a long, 0xFFFF marks a free
	// slot.
	private static short findKeyIndex(char key, long mem, boolean ignoreCase) {
		// Slot i occupies bits i*16 to i*16+15. For example, slot 2 of 0xFFFF0041FFFFFFFF holds
		// 0x0041. Free slots (0xFFFF) are skipped, so a lookup never matches them. Returns the
		// slot index or -1.
		for (short i = 0; i < 4; i++) {
			if (ignoreCase) {
				if (((short) ((mem >> (i * 16)) & 0xFFFFL) != -1)
						&& (Character.toLowerCase(key) == Character
								.toLowerCase((char) ((mem >> (i * 16)) & 0xFFFFL)))) {
					return i;
				}
			} else {
				if ((((short) ((mem >> (i * 16)) & 0xFFFFL)) != -1)
						&& (key == ((char) ((mem >> (i * 16)) & 0xFFFFL)))) {
					return i;
				}
			}

		}
		return -1;
	}

	private static void pressKey(int keyCode) {
		recordKeyDown(Keypad.map(keyCode));
	}

	/**
	 * A key goes into pressedKeys only if it is absent and a slot is free. Pressing the same key
	 * twice keeps one entry, and a fifth distinct key is dropped. heldKeys is filled the same way,
	 * whether or not pressedKeys had room.
	 */
	private static void recordKeyDown(char key) {
		short rcIndex = findFreeSlot(pressedKeys);

		if (rcIndex != -1 && findKeyIndex(key, pressedKeys, false) == -1) {

			if (rcIndex == 0) {
				// The slot's 16 bits are cleared before the key is OR-ed in, so the other three
				// slots keep their values.
				pressedKeys &= 0xFFFFFFFFFFFF0000L;
				pressedKeys |= (((long) key) << 0);
			} else if (rcIndex == 1) {
				pressedKeys &= 0xFFFFFFFF0000FFFFL;
				pressedKeys |= (((long) key) << 16);

			} else if (rcIndex == 2) {
				pressedKeys &= 0xFFFF0000FFFFFFFFL;
				pressedKeys |= (((long) key) << 32);
			} else if (rcIndex == 3) {
				pressedKeys &= 0x0000FFFFFFFFFFFFL;
				pressedKeys |= (((long) key) << 48);
			}
		}

		short hIndex = findFreeSlot(heldKeys);

		if (hIndex == -1) {
			return;
		}

		if (findKeyIndex(key, heldKeys, false) == -1) {

			if (hIndex == 0) {
				heldKeys &= 0xFFFFFFFFFFFF0000L;
				heldKeys |= (((long) key) << 0);
			} else if (hIndex == 1) {
				heldKeys &= 0xFFFFFFFF0000FFFFL;
				heldKeys |= (((long) key) << 16);

			} else if (hIndex == 2) {
				heldKeys &= 0xFFFF0000FFFFFFFFL;
				heldKeys |= (((long) key) << 32);
			} else if (hIndex == 3) {
				heldKeys &= 0x0000FFFFFFFFFFFFL;
				heldKeys |= (((long) key) << 48);
			}
		}
	}

	private static void releaseKey(int keyCode) {
		recordKeyUp(Keypad.map(keyCode));
	}

	private static void recordKeyUp(char key) {
		short rcIndex = findKeyIndex(key, pressedKeys, false);

		if (rcIndex != -1) {

			// Writing 0xFFFF back frees the slot for findFreeSlot.
			if (rcIndex == 0) {
				pressedKeys &= 0xFFFFFFFFFFFF0000L;
				pressedKeys |= (0xffffL << 0);
			} else if (rcIndex == 1) {
				pressedKeys &= 0xFFFFFFFF0000FFFFL;
				pressedKeys |= (0xffffL << 16);

			} else if (rcIndex == 2) {
				pressedKeys &= 0xFFFF0000FFFFFFFFL;
				pressedKeys |= (0xffffL << 32);
			} else if (rcIndex == 3) {
				pressedKeys &= 0x0000FFFFFFFFFFFFL;
				pressedKeys |= (0xffffL << 48);

			}

		}

		// The release is recorded even for a key that was never in pressedKeys. There is no
		// duplicate check here, so each release takes a slot until all four are used.
		short releasedIndex = findFreeSlot(releasedKeys);

		if (releasedIndex == -1) {
			return;
		}

		// This runs after the slot above was freed, so it passes for a key that was just removed.
		if (findKeyIndex(key, pressedKeys, false) == -1) {

			if (releasedIndex == 0) {
				releasedKeys &= 0xFFFFFFFFFFFF0000L;
				releasedKeys |= (((long) key) << 0);
			} else if (releasedIndex == 1) {
				releasedKeys &= 0xFFFFFFFF0000FFFFL;
				releasedKeys |= (((long) key) << 16);

			} else if (releasedIndex == 2) {
				releasedKeys &= 0xFFFF0000FFFFFFFFL;
				releasedKeys |= (((long) key) << 32);
			} else if (releasedIndex == 3) {
				releasedKeys &= 0x0000FFFFFFFFFFFFL;
				releasedKeys |= (((long) key) << 48);
			}
		}
	}

	/**
	 * Returns the index 0 to 3 of the first 16-bit slot holding 0xFFFF, or -1 when all four slots
	 * are in use. The cast to short turns 0xFFFF into -1, so a key whose char value is 0xFFFF
	 * reads as a free slot.
	 */
	private static short findFreeSlot(long mem) {
		for (short i = 0; i < 4; i++) {
			if (((short) ((mem >> (i * 16)) & 0xFFFFL)) == -1) {
				return i;
			}
		}
		return -1;
	} // end findFreeSlot(long)
}
