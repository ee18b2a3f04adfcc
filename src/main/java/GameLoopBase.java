import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import net.rim.device.api.compress.GZIPInputStream;

/**
 * GLLibrary main thread and canvas handler
 */
public abstract class GameLoopBase extends DeviceCanvas implements Runnable {

	/** Current graphic context used by the library drawing functions */
	public static Graphics currentGraphics = null;

	/** The graphic context the game draws into */
	static Graphics activeGraphics = null;

	/** Holds the graphic context passed to the paint method while painting */
	public static Graphics paintGraphics = null;

	/** Indicates if the game loop is paused or not */
	static boolean paused;

	/** Loop state, -1 means quit */
	static int loopState;

	/** Time of the current frame (also set when resuming) */
	static long resumeTime;

	/** Time of the last paint call */
	static long lastCheckTime;

	/**
	 * Set by resumeGame and cleared once a paint finishes.
	 */
	static boolean repaintPending;

	static int elapsedFrames;

	/** Current screen width */
	static int screenWidth2 = Settings.screenWidth;

	/** Current screen height */
	static int screenHeight2 = Settings.screenHeight;

	/** The device's display reference. */
	static Display display;

	/** Set while a paint is in progress (and before the loop starts) */
	static boolean firstFrame;

	/** The device's midlet reference. */
	static MIDlet midlet;

	/** The delay between frames used to reach the target frame rate */
	static int frameDelay = 1000 / Settings.targetFps;

	/** The last time that a frame was finished */
	long lastTickTime;

	/** The number of milliseconds to sleep for using Thread.sleep().  Negative value indicates to not use.  0 indicates to use Thread.yield(). */
	static int sleepMillis = -1;

	/** The image used for offscreen rendering */
	static Image offscreenImage = null;

	/** The graphics of {@link #offscreenImage} */
	static Graphics offscreenGraphics = null;

	/** Whether to use the off-screen buffer for rendering */
	static boolean offscreenEnabled = true;

	/** The milliseconds elapsed from the last frame until the current one, clamped to 0..1000 */
	static int frameDeltaMs;

	/** The time at which the last frame was started */
	static long lastFrameStamp;

	/** Accumulated frame time in milliseconds */
	static int fpsAccum;

	/** The measured frame rate multiplied by 100 */
	static int fpsValue;

	/** Number of painted frames */
	static int frameCounter;

	/**
	 * This canvas, set in the constructor. Its monitor guards the paused wait in run.
	 */
	static GameLoopBase instance;

	/** Flags a pending platform request, handled in the paint call */
	static boolean platformRequestPending = false;

	/** URL used in a pending platform request */
	static String platformRequestUrl = null;

	/** Key states of the previous frame */
	static byte[] prevKeyStates;

	/** Key states: 0 nothing, positive number of frames held, negative released */
	static byte[] keyStates;

	/** The last code of the key that was pressed */
	static int lastKeyCode = -9999;

	/** The highest index of the pressed keys */
	static int highestHeldKey;

	/** The index of the key that was just pressed */
	static int justPressedKey;

	/** The time when the last key was just pressed */
	static long justPressedTime;

	/** Per-frame copies of the pressed, released and held key bits */
	static int keySnapshotA;
	static int keySnapshotB;
	static int keySnapshotC;

	/** Bits of the keys currently held */
	static int heldKeyBits;

	/** Bits of the keys pressed since the last frame */
	static int pressedKeyBits;

	/** Bits of the keys released since the last frame */
	static int releasedKeyBits;

	/** The key code currently held, -9999 for none */
	static int currentKeyCode = -9999;

	/**
	 * Input lockout in milliseconds; updateKeyState counts it down.
	 */
	static int keyTimeoutMs;

	/** Device key codes to game key codes */
	static Hashtable keyCodeMap;

	/** Device game action key codes to game key codes */
	static Hashtable softKeyMap;

	/** Size of the key state arrays */
	static int keyStateSize = 5 + 20;

	static int settingValue1 = Settings.settingValue1;
	static int settingValue2 = Settings.settingValue2;
	static int settingValue3 = Settings.settingValue3;
	static int settingValue4 = Settings.settingValue4;
	static boolean settingFlag = Settings.settingFlag;

	static boolean drawEnabled = true;

	static boolean loadingFlag;

	static String[] stringTable;

	static long[] timeTable;

	static int cacheHitCount;

	static int cacheMissCount;

	static long streamStartPos;

	static long streamEndPos;

	static int[] textOffset;

	static int lastLoadedIndex = -1;

	static int[][] frameTable;

	static String[] nameTable;

	static int tableCount;

	/** Fixed point representation of '1' */
	static final int fixedOne = 1 << Settings.fixedPointShift;

	/** Fixed point representation of '0.5' */
	static final int fixedHalf = GameLoopBase.fixedOne >> 1;

	static Random random;

	static int pendingFrame;
	static int pendingFrameCount;

	static int[] workBufferA;

	static int[] workBufferB;

	/** Fixed point representation of a single angle unit */
	static final int fixedAngleOne = 1 << Settings.angleShift;

	/** 90 degrees in angle unit */
	static final int angle90 = GameDebug.degreeToTableIndex(90);

	/** 180 degrees in angle unit */
	static final int angle180 = GameDebug.degreeToTableIndex(180);

	/** 270 degrees in angle unit */
	static final int angle270 = GameDebug.degreeToTableIndex(270);

	/** 360 degrees in angle unit */
	static final int angle360 = GameDebug.degreeToTableIndex(360);

	static final int trigConstA = 1686629713 >> (29 - Settings.fixedPointShift);
	static final int trigConstB = 1459366444 >> (29 - Settings.fixedPointShift);

	static final int trigLimitA = GameDebug.fixedDivide(180 << Settings.fixedPointShift, GameLoopBase.trigConstA);

	static final int trigLimitB = GameDebug.fixedDivide(1 << Settings.angleShift, 360);

	/** Temporary transformation matrix */
	static int[][] matrixScratch = new int[2][2];

	/** The currently open stream */
	static InputStream currentStream;

	/** Whether the open stream supports mark() */
	static boolean streamMarkSupported;

	/** The name of the currently open pack */
	static String currentStreamName;

	/** The index of the currently open pack part */
	static int currentStreamIndex;

	/** Available bytes of the pack when it was opened */
	static int currentStreamAvail;

	/** The file offsets read from the pack header */
	static int[] streamOffsets;

	static byte[][] dataChunks;

	/** The resource name last passed to {@link #openStream} */
	static String currentResourceName;

	static InputStream resourceStream;
	static int resourceLength;
	static byte[] resourceData;
	static int resourceOffset;

	/** Current read position within the open pack */
	static int bytesReadTotal;

	/** Number of files in the open pack */
	static short recordCount;

	static int[] recordOffsets;

	static short recordSizeShort;

	static short[] recordSizes;

	static int mimeIndex;
	static int mimeCode;

	static boolean compressedFlag;

	static byte[] scratchBytes;

	static byte[][] cachedPackA;

	static byte[][] cachedPackB;

	static Hashtable resourceCache;

	static Hashtable resourceCacheKeys;

	static byte[] stringBytes;

	static int stringCount;

	static long lastLoadTime;
	static long totalLoadTime;
	static int loadCounter;

	static byte[] workingBytes;
	static int workingLength;

	static short[] shortTable;

	static long lastFrameMemory;
	static int memoryCounter;

	static InputStream packStream;

	/** Total number of bytes read by {@link #readFully} */
	static int bytesReadCounter;

	static int packOffset;

	static String textEncoding = "UTF-8";

	static byte[] textBuffer;
	static int[] textOffsets;
	static String[] textStrings;
	static String[] textLabels;
	static int[] textLengths;

	static byte[] textRaw;

	static int textIndex;

	static int[] textFlags;

	/** Raw text data per text pack */
	static byte[][] textCache;
	/** Number of strings per text pack */
	static int[] textCounts;

	/** String offsets per text pack */
	static int[][] textCacheIndex;
	/** Cached strings per text pack */
	static String[][] stringCache;

	/** RMS variables */
	static RecordStore recordStore;
	static byte[] rmsBuffer;

	static String rmsKeyPrefix;
	static String lastRmsKey;
	static final int maxTextLength = Settings.textMaxLength;

	static String[] pendingStrings;

	static long[] pendingTimesA;

	static long[] pendingTimesB;

	static short[] pendingShortsA;

	static short[] pendingShortsB;

	static int pendingCountA;

	static int pendingCountB;

	/** Profiling variables */
	static boolean profilingEnabled;
	static boolean emulatorEndEvent = System.getProperty("EMU://EndNamedEvent") != null;
	static boolean trackingFlag;
	static int frameCounterA;
	static long[][] timingTable;
	static String[] keyNames;
	static int slotIndexA;
	static int slotIndexB;
	static int slotIndexC;
	static int slotIndexD;
	static boolean profileFlagFirst;
	static boolean profileFlagSecond;
	static long timeStampA;
	static long timeStampB;
	static boolean profilerActive;
	static boolean profilerOn;
	static long timeStampC;
	static long timeStampD;
	static boolean renderSkipped;
	static int profileCounter;
	static int[] scratchIntsA;
	static int[][] scratchIntMatrix;
	static Image[] imageCache;

	/******************************************************************************************************************************
	 *******************************************************  EFFECTS *************************************************************
	 ******************************************************************************************************************************/
	static final boolean hasFullScreenBuffer = Settings.useScreenBuffer && (Settings.useFullScreenEffectBlur || Settings.useFullScreenEffectBlend
			|| Settings.useFullScreenEffectAdditive || Settings.useFullScreenEffectSubtractive || Settings.useFullScreenEffectMultiplicative
			|| Settings.useEffectGlow || Settings.useSpriteEffectAdditive || Settings.useSpriteEffectMultiplicative);
	static final boolean hasSpriteBuffer = Settings.useSpriteEffectAdditive || Settings.useSpriteEffectMultiplicative
			|| Settings.useSpriteEffectGrayscale || Settings.useSpriteEffectShine || Settings.useSpriteEffectBlend
			|| Settings.useSpriteEffectScale || Settings.useSpriteEffectRotate || Settings.useSpriteEffectScaleAndGrayscale;
	static boolean fullScreenEffectActive = false;
	/** Bit mask of the enabled effects, bit N is effect N */
	static int effectMask;
	static int[][] effectParams = (int[][]) null;
	static boolean effectInterpolate;
	static int effectSrcWidth;
	static int effectSrcHeight;
	static int effectOutWidth;
	static int effectOutHeight;
	static Image fullScreenImage = null;
	static Graphics fullScreenGraphics = null;

	/** The game's own back buffer, which PFX_Init takes as the full-screen buffer when one is shared */
	static Image existingBufferImage = null;
	static Graphics existingBufferGraphics = null;
	static Image effectImage = null;
	static int effectCounter;
	static int effectFrame;
	static boolean effectStateFlag = false;

	/******************************************************************************************************************************
	 ******************************************************  POINTERS (touch screen) **********************************************
	 ******************************************************************************************************************************/
	static int pointerRotX;
	static int pointerRotY;
	static int pointerSpanA;
	static int pointerSpanB;
	static int pointerLastX;
	static int pointerState0;
	static int pointerX0;
	static int pointerY0;
	static int pointerSpanC;
	static int pointerSpanD;
	static int pointerStartX;
	static int pointerStartY;
	static boolean pointerPressed0;
	static boolean pointerReleased0;
	static boolean pointerDragged0;
	static int defaultPointerId;
	static int[] pointerXs;
	static int[] pointerYs;
	static int[] pointerPrevXs;
	static int[] pointerPrevYs;
	static int[] pointerStates;
	static int[] pointerAuxA;
	static int[] pointerAuxB;
	static boolean[] pointerPressedArr;
	static boolean[] pointerReleasedArr;
	static boolean[] pointerDraggedArr;
	static boolean assertFailed = false;

	/** Paints the game, called once per painted frame */
	abstract void drawFrame() throws Exception;

	/** Updates the game, called once per loop iteration */
	void updateFrame() throws Exception {}

	/**
	 * Initializes the hashtables, midlet reference and display, as well as other internal variables.
	 *
	 * @param app  the midlet that is calling the library
	 * @param disp the display of the midlet
	 */
	public GameLoopBase(Object app, Object disp) {
		GameDebug.logLine("GLLib.constructor");
		// The config checks run first, so assertFailed is already known when initGame starts.
		assertConfig();
		instance = this;
		// loopState stays -1 until initGame runs, which is what lets initGame start the loop
		// exactly once.
		loopState = -1;
		// Setting firstFrame to true blocks painting until run starts.
		firstFrame = true;
		midlet = (MIDlet) app;
		display = (Display) disp;
		bindDisplay();
		initKeyMaps();
		lastFrameStamp = System.currentTimeMillis();
		lastTickTime = lastFrameStamp;
	}


	/** Initializes the static variables and starts the game loop. */
	protected void initGame() {
		GameDebug.logLine("GLLib.init");
		// If the loop is already running, a second call does nothing.
		if (loopState >= 0) {
			return;
		}
		screenWidth2 = Settings.screenWidth;
		screenHeight2 = Settings.screenHeight;
		if (Settings.useExtendedKeyArray) {
			// 62 key slots instead of 25. Every index that mapKeyCode2 can return must be below
			// keyStateSize; the highest mapped here is 24.
			keyStateSize = 22 + 40;
		}
		if (Settings.useKeyArray) {
			prevKeyStates = new byte[keyStateSize];
			keyStates = new byte[keyStateSize];
		}
		if (Settings.useTouchScreen) {
			PfxEffects.initPointerArrays();
		}

		// Create the offscreen Image and Graphics if our target platform requires it
		if (Settings.useOffscreenBuffer || Settings.useRotateBuffer) {
			if (Settings.useSquareOffscreenBuffer) {
				// The square buffer is sized by the longer side, so it fits in either orientation.
				int size = getWidth() > getHeight() ? getWidth() : getHeight();
				offscreenImage = Image.createImage(size, size);
			}
			else if (Settings.useRotateBuffer) {
				// The rotate buffer uses the configured screen size, not the canvas size.
				offscreenImage = Image.createImage(screenWidth2, screenHeight2);
			} else { // Off-screen image is created with identical dimensions to the screen
				offscreenImage = Image.createImage(getWidth(), getHeight());
			}
			offscreenGraphics = offscreenImage.getGraphics();
		}
		GameDebug.seedRandom(System.currentTimeMillis());
		loopState = 0;
		// Calling quitLoop before the thread starts makes run exit at once and release everything.
		if (Settings.exitOnAssertFailure && assertFailed) {
			GameDebug.logLine("!!!!!        GLLibConfig Assert Failed: Exiting!");
			quitLoop();
		}
		if (Settings.useCallSerially) {
			// Use callSerially runnable instead of Thread to start the game
			if (display != null) {
				display.callSerially(this);
			} else {
				GameDebug.logLine("Init: useCallSerially is TRUE but the Display is NULL during Init()! Please start the callback manually!");
			}
		} else {
			// Use a Thread to run the game
			new Thread(this).start();
		}
	}

	/** Releases the buffers and caches when the loop ends */
	protected void releaseGame() {
		GameDebug.logLine("GLLib.deInit");
		if (Settings.useKeyArray) {
			prevKeyStates = null;
			keyStates = null;
		}
		if (Settings.useOffscreenBuffer || Settings.useRotateBuffer) {
			offscreenImage = null;
			offscreenGraphics = null;
		}
		cachedPackA = (byte[][]) null;
		freeMemory();
	}

	/** Pauses the game, if it is not already paused. */
	protected void pauseGame() {
		GameDebug.logLine("GLLib.Pause Call");
		// Repeated calls are ignored.
		if (!paused) {
			paused = true;
			GameDebug.logLine("GLLib.Pausing");
			FrameRenderer.stopAllChannels();
		}
	}


	/** Resumes a paused game. */
	protected void resumeGame() {
		GameDebug.logLine("GLLib.Resume Call");
		if (paused) {
			GameDebug.logLine("GLLib.Resuming");
			long now = System.currentTimeMillis();
			// All frame timers restart from now, so the paused time does not count as one long
			// frame.
			resumeTime = now;
			lastFrameStamp = now;
			lastTickTime = now;
			paused = false;
			bindDisplay();
			repaintPending = true;
			// Repaints only when the loop has started and no paint is in progress; in both other
			// cases firstFrame is true.
			if (Settings.repaintOnResume && !firstFrame) {
				repaint();
			}
			GameDebug.resetInputState();
		}
		if (Settings.useWaitWhenPaused && !Settings.useCallSerially && loopState >= 0) {
			// Wake up the loop thread waiting while paused
			synchronized (instance) {
				try {
					this.notifyAll();
				} catch (IllegalMonitorStateException e) {
					GameDebug.logLine("!!FATAL ERROR!! in cGame.Resume()." + e);
					e.printStackTrace();
				}
			}
		}
	}


	public void hideNotify() {
		pauseGame();
	}


	public void showNotify() {
		resumeGame();
	}


	/** Stores the new screen size unless the rotation options handle it themselves. */
	public void sizeChanged(int w, int h) {
		// Under the rotation options, the configured size is kept.
		if (!Settings.useRotateBuffer && !Settings.useRotatedCoordinates) {
			screenWidth2 = w;
			screenHeight2 = h;
		}
	}


	/** Sets full screen mode if allowed and makes this canvas the current displayable. */
	protected void bindDisplay() {
		if (!Settings.keepNormalScreenMode) {
			setFullScreenMode(true);
		}

		// Bind our canvas to the display unless the current Displayable is already this Canvas
		if (display != null && display.getCurrent() != this) {
			display.setCurrent(this);
		}
	}


	/** Initializes the key code Hashtables */
	protected static void initKeyMaps() {
		GameDebug.initCaches();
		// Number keys, '#' and '*'
		keyCodeMap.put(new Integer(48), new Integer(6));
		keyCodeMap.put(new Integer(49), new Integer(7));
		keyCodeMap.put(new Integer(50), new Integer(1));
		keyCodeMap.put(new Integer(51), new Integer(9));
		keyCodeMap.put(new Integer(52), new Integer(3));
		keyCodeMap.put(new Integer(53), new Integer(5));
		keyCodeMap.put(new Integer(54), new Integer(4));
		keyCodeMap.put(new Integer(55), new Integer(13));
		keyCodeMap.put(new Integer(56), new Integer(2));
		keyCodeMap.put(new Integer(57), new Integer(15));
		keyCodeMap.put(new Integer(35), new Integer(17));
		keyCodeMap.put(new Integer(42), new Integer(16));

		// Soft Keys
		if (Settings.softKeysLeftFirst) {
			keyCodeMap.put(new Integer(Settings.keyCodeSoftLeft), new Integer(18));
			keyCodeMap.put(new Integer(Settings.keyCodeSoftRight), new Integer(19));
		} else {
			keyCodeMap.put(new Integer(Settings.keyCodeSoftLeft), new Integer(19));
			keyCodeMap.put(new Integer(Settings.keyCodeSoftRight), new Integer(18));
		}
		keyCodeMap.put(new Integer(Settings.keyCodeClear), new Integer(24));

		if (Settings.useSideKeys) {
			keyCodeMap.put(new Integer(Settings.sideKeyMinusCode), new Integer(22));
			keyCodeMap.put(new Integer(Settings.sideKeyPlusCode), new Integer(23));
		}

		// Fire and directional keys
		softKeyMap.put(new Integer(Settings.keyCodeFire), new Integer(5));
		softKeyMap.put(new Integer(Settings.keyCodeUp), new Integer(1));
		softKeyMap.put(new Integer(Settings.keyCodeDown), new Integer(2));
		softKeyMap.put(new Integer(Settings.keyCodeLeft), new Integer(3));
		softKeyMap.put(new Integer(Settings.keyCodeRight), new Integer(4));
	}


	/** Sets "loopState" to EXIT so that the game loop ends. */
	protected static final void quitLoop() {
		GameDebug.logLine("GLLib.quit");
		// The loop ends at its next check; a frame already in progress still finishes.
		loopState = -1;
	}


	/** The main game loop. With callSerially each call runs one iteration and queues the next one. */
	@Override
	public void run() {
		if (!Settings.useCallSerially) {
			GameDebug.logLine("GLLib.run");
		}
		try {
			if (!Settings.useCallSerially) {
				bindDisplay();
			}
			// Clearing firstFrame lets paintFrame start drawing; until this point every paint is
			// skipped.
			firstFrame = false;
			while (loopState >= 0) {
				if (Settings.useProfiler) {
					TextCache.updateProfilerInput();
				}

				if (Settings.useDebugConsole) {
					GameDebug.updateConsoleInput();
				}

				if (!paused) {
					repaint();
					if (Settings.useServiceRepaints) {
						serviceRepaints();
					}
					if (Settings.useProfiler) {
						if (!renderSkipped) {
							if (profilerOn) {
								TextCache.markProfileStart("UPDATE");
							}
							updateFrame();
							if (profilerOn) {
								TextCache.endProfileSection("UPDATE");
							}
						}
					} else {
						updateFrame();
					}
					long now = System.currentTimeMillis();
					// If the clock went back, lastTickTime is pulled down to now. This keeps now -
					// lastTickTime from going negative, so the wait below stays at most one frame.
					lastTickTime = Math.min(lastTickTime, now);
					if (Settings.useFixedSleep && sleepMillis >= 0) {
						if (sleepMillis == 0) {
							Thread.yield();
						} else {
							Thread.sleep(sleepMillis);
						}
					} else if (Settings.useSleep) {
						// Sleep for the rest of the frame time
						Thread.sleep(Math.max(1L, frameDelay - (now - lastTickTime)));
					} else {
						// Yield to other threads until the frame time is up
						while ((now - lastTickTime) < frameDelay) {
							Thread.yield();
							now = System.currentTimeMillis();
							lastTickTime = Math.min(lastTickTime, now);
						}
					}
					// The next frame is measured from after the wait, so update and paint time
					// count toward the frame.
					lastTickTime = System.currentTimeMillis();
				} else {
					// We are paused
					if (Settings.useWaitWhenPaused && !Settings.useCallSerially) {
						// instance is this object, set in the constructor, so this wait and the
						// notifyAll in resumeGame use the same monitor. paused is rechecked under
						// the lock. resumeGame notifies only while holding the lock, so a resume
						// cannot slip in between this check and wait().
						synchronized (instance) {
							if (paused) {
								this.wait();
							}
						}
					} else {
						// While paused without waiting, lastTickTime is kept from running ahead of
						// the clock.
						lastTickTime = Math.min(lastTickTime, System.currentTimeMillis());
						if (Settings.useSleep) {
							Thread.sleep(Settings.pausedSleepMillis);
						} else {
							Thread.yield();
						}
					}
				}

				if (Settings.useProfiler) {
					TextCache.updateProfiler();
				}
				// In callSerially mode each call runs one iteration and queues the next.
				// releaseGame and notifyDestroyed only run once an iteration finds loopState below
				// 0.
				if (Settings.useCallSerially) {
					// Queue the next iteration
					display.callSerially(this);
					return;
				}
			}
		} catch (Exception e) {
			GameDebug.logLine("!!FATAL ERROR!! in cGame.run()." + e);
			e.printStackTrace();
			// Any exception ends the loop, and the same release and destroy steps then run as for
			// a normal quit.
			loopState = -1;
		}

		GameDebug.logLine("GLLib.Quitting main loop");
		releaseGame();
		if (!Settings.skipNotifyDestroyed) {
			midlet.notifyDestroyed();
		}
	}


	/**
	 * Handles a pending platform request and paints the frame.
	 *
	 * @param g the graphics context
	 */
	@Override
	public void drawFrame(Graphics g) {
		// The platform request is handled inside paint, before the frame is drawn.
		if (platformRequestPending && Settings.usePlatformRequest) {
			handlePlatformRequest();
		}
		paintFrame(g);
		// resumeGame sets this flag, and it is cleared only once the paint has finished.
		repaintPending = false;
	}


	/**
	 * Paints one frame unless the game is paused or a paint is already in progress.
	 *
	 * @param g the graphics context
	 */
	void paintFrame(Graphics g) {
		if (Settings.useProfiler && profilerOn) {
			TextCache.markProfileStart("RENDER");
		}

		paintGraphics = g;
		if (Settings.useRepaintWatchdog) {
			long previousCheckTime = lastCheckTime;
			long elapsed = System.currentTimeMillis() - lastCheckTime;
			lastCheckTime = System.currentTimeMillis();

			// A long gap between paint calls is handled as a pause followed by a resume
			if (elapsed > Settings.repaintWatchdogMillis && previousCheckTime != 0L) {
				pauseGame();
				resumeGame();
			}
		}

		if (!paused && !firstFrame) {
			// firstFrame doubles as an in-paint flag. It stays true until the end of this block,
			// so an overlapping paint is skipped.
			firstFrame = true;

			updateKeyState();
			if (Settings.useTouchScreen) {
				PfxEffects.restorePointerStates();
				PfxEffects.savePointerStates();
			}

			if (Settings.useSpriteDebugToggle && GameDebug.isKeyPressed(6)) {
				Sprite.enabledB = !Sprite.enabledB;
			}

			// updateKeyState has already run above using the previous frame's resumeTime.
			resumeTime = System.currentTimeMillis();

			if (Settings.useFrameTiming) {
				// The delta is clamped to 0..1000 ms, so a clock step or a long stall counts as at
				// most one second. fpsValue is frames per second times 100: 50 frames over 2500 ms
				// give 100000 * 50 / 2501 = 1999, about 19.99 fps. The + 1 keeps the early frames
				// from dividing by zero.
				frameDeltaMs = (int) (resumeTime - lastFrameStamp);
				if (frameDeltaMs < 0) {
					frameDeltaMs = 0;
				}
				if (frameDeltaMs > 1000) {
					frameDeltaMs = 1000;
				}
				lastFrameStamp = resumeTime;
				fpsAccum += frameDeltaMs;
				fpsValue = (int) (100000L * frameCounter / (fpsAccum + 1));
			}
			frameCounter++;

			try {
				// Renders directly when no offscreen or rotate buffer is configured, or when
				// offscreenEnabled has been cleared at run time.
				if (!Settings.useOffscreenBuffer && !Settings.useRotateBuffer || !offscreenEnabled) {
					// Direct rendering, into the full-screen effect buffer if effects are pending
					if (hasFullScreenBuffer && PixelEffects.hasPendingEffects()) {
						currentGraphics = activeGraphics = fullScreenGraphics;
					} else {
						activeGraphics = g;
						currentGraphics = g;
					}
					drawFrame();
					if (hasFullScreenBuffer && fullScreenEffectActive) {
						boolean skipDraw = false;
						if (Settings.useFullScreenEffectBlend) {
							// A nonzero effectParams[1][4] skips showing the effect buffer for
							// this frame only, because the value is cleared on every frame.
							if (effectParams[1][4] != 0) {
								skipDraw = true;
							}
							effectParams[1][4] = 0;
						}
						if (PixelEffects.hasPendingEffects()) {
							if (!skipDraw) {
								activeGraphics = g;
								currentGraphics = g;
								if (Settings.useRotatedCoordinates) {
									// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
									drawImageAnchoredOriented(g, fullScreenImage, 0, 0, 20, false);
								} else {
									drawImageAnchored(g, fullScreenImage, 0, 0, 20);
								}
							}
							effectFrame = 0;
						}
					}
				} else {
					currentGraphics = activeGraphics = offscreenGraphics;
					drawFrame();
					if (Settings.useScaledBlit) {
						BufferUtil.scaleAndBlitBuffer(g, offscreenImage);
					} else if (Settings.useRotateBuffer) {
						// Rotate the off-screen buffer onto the screen
						currentGraphics = getPaintGraphics();
						int sHe = getScreenHeight();
						int sWi = getScreenWidth();
						if (Settings.useImageSplitting) {
							int cols = Settings.rotateBufferDivisionCols;
							int rows = Settings.rotateBufferDivisionRows;
							// Tiles must have whole-pixel sizes: a width of 240 with 4 columns
							// gives 60-pixel tiles, while 7 columns fails this check.
							if (cols <= 0 || sWi % cols != 0) {
								GameDebug.assertCondition(false, "PAINTING ROTATED BUFFER DIVISIONS:  landscape_useRotateBuffer_divisionCols is zero or negative or doesn't divide the screen width evenly.");
							}
							if (rows <= 0 || sHe % rows != 0) {
								GameDebug.assertCondition(false, "PAINTING ROTATED BUFFER DIVISIONS:  landscape_useRotateBuffer_divisionRows is zero or negative or doesn't divide the screen height evenly.");
							}
							// Sub-image dimensions
							int sHeCO = sWi / cols;
							int sWiCO = sHe / rows;
							int xx = 0;
							int yy = 0;
							for (int p = 0; p < cols; p++) {
								for (int pp = 0; pp < rows; pp++) {
									if (Settings.rotateBufferClockwise) {
										DrawUtil.drawImageAlpha(offscreenImage, xx, yy, sHeCO, sWiCO, 6, yy, sWi - (sHeCO + xx), 20);
									} else {
										DrawUtil.drawImageAlpha(offscreenImage, xx, yy, sHeCO, sWiCO, 5, sHe - (yy + sWiCO), xx, 20);
									}
									yy += sWiCO;
								}
								xx += sHeCO;
								yy = 0;
							}
						} else if (Settings.rotateBufferClockwise) {
							DrawUtil.drawImageAlpha(offscreenImage, 0, 0, sWi, sHe, 6, 0, 0, 20);
						} else {
							DrawUtil.drawImageAlpha(offscreenImage, 0, 0, sWi, sHe, 5, 0, 0, 20);
						}
					} else {
						g.drawImage(offscreenImage, 0, 0, 20);
					}
				}
			} catch (Exception e) {
				GameDebug.logLine("!!FATAL ERROR!! in Game_paint()." + e);
				e.printStackTrace();
				loopState = -1;
			}
			// Memory thresholds are checked but no action is taken
			if (Settings.minFreeMemory > 0 && Settings.maxTotalMemory > 0) {
				if (Runtime.getRuntime().totalMemory() > Settings.maxTotalMemory && Runtime.getRuntime().freeMemory() < Settings.minFreeMemory) {
				}
			} else if (Settings.maxTotalMemory > 0 && Runtime.getRuntime().totalMemory() > Settings.maxTotalMemory || Settings.minFreeMemory <= 0
					|| Runtime.getRuntime().freeMemory() < Settings.minFreeMemory) {
			}
			// Cleared after drawing so the next paint can run. paintGraphics is only set while a
			// paint is in progress.
			firstFrame = false;
			paintGraphics = null;

			if (Settings.useProfiler) {
				if (profilerOn) {
					TextCache.endProfileSection("RENDER");
				}
				TextCache.drawProfiler();
			}

			if (Settings.useDebugConsole) {
				GameDebug.drawDebugConsole();
			}
		}
	}


	/** Gets the paint graphics. */
	static final Graphics getPaintGraphics() {
		// Null outside a paint.
		return paintGraphics;
	}


	/** Issues the pending platform request and optionally quits the application. */
	static final void handlePlatformRequest() {
		// Cleared first so a failing request is not retried on every paint. Exceptions from the
		// request are dropped.
		platformRequestPending = false;
		if (platformRequestUrl != null) {
			try {
				midlet.platformRequest(platformRequestUrl);
			} catch (Exception e) {
			}
		}
		if (Settings.sleepAfterPlatformRequest) {
			try {
				// Blocks the paint for two seconds.
				Thread.sleep(2000L);
			} catch (Exception e) {
			}
		}
		if (Settings.quitAfterPlatformRequest) {
			quitLoop();
			midlet.notifyDestroyed();
		}
	}


	/**
	 * Called when a key is pressed.
	 *
	 * @param keyCode the keyboard's code
	 */
	@Override
	protected void keyPressed(int keyCode) {
		int b;
		if (Settings.releasePreviousKey) {
			// Release the previously held key when another one is pressed
			if (GameLoopBase.currentKeyCode != keyCode && GameLoopBase.currentKeyCode != -9999) {
				keyReleased(GameLoopBase.currentKeyCode);
			}
			GameLoopBase.currentKeyCode = keyCode;
		}

		if (Settings.useKeyArray) {
			lastKeyCode = keyCode;
			b = mapKeyCode2(keyCode);
			// Key events that arrive before initGame allocates the arrays are dropped.
			if (keyStates == null) {
				return;
			}
			// A key that is already held is ignored, so device key repeat does not restart its
			// held count.
			if (keyStates[b] > 0) {
				return;
			}
			// A key pressed again after a release within the same frame restarts from 0. Its state
			// then becomes 1 and reads as a new press.
			if (keyStates[b] < 0) {
				keyStates[b] = 0;
			}
			// States stop at 126, so the count never wraps into a negative value that would look
			// like a release.
			if (keyStates[b] < Byte.MAX_VALUE - 1) {
				keyStates[b]++;
			}
		} else {
			lastKeyCode = keyCode;
			// In bit mode the key index is the bit position, so every mapped index must stay below
			// 32. Unmapped keys land on bit 0.
			b = 1 << mapKeyCode2(keyCode);
			pressedKeyBits |= b;
			heldKeyBits |= b;
		}
	}


	/**
	 * Called when a key is released.
	 *
	 * @param keyCode key code to be handled
	 */
	@Override
	protected void keyReleased(int keyCode) {
		int b;

		if (Settings.releasePreviousKey && keyCode == currentKeyCode) {
			currentKeyCode = -9999;
		}

		if (Settings.useKeyArray) {
			b = mapKeyCode2(keyCode);
			if (keyStates == null) {
				return;
			}
			// A negative state marks the key as released
			if (keyStates[b] > 0) {
				// A key held for 3 frames becomes -3, and updateKeyState turns it into 0 on the
				// next update, so a release is visible for exactly one frame. A state of 0 stays
				// 0.
				keyStates[b] *= -1;
			}
		} else {
			b = 1 << mapKeyCode2(keyCode);
			releasedKeyBits |= b;
			heldKeyBits &= ~b;
		}
	}


	/** Updates the key states once per frame. */
	void updateKeyState() {
		if (Settings.useKeyArray) {
			highestHeldKey = -1;
			justPressedKey = -1;
			for (int p = 0; p < keyStateSize; p++) {
				// The state is copied before it changes, so callers can compare each key's
				// previous and current state.
				prevKeyStates[p] = keyStates[p];

				if (keyStates[p] != 0) {
					// The loop runs upward, so this ends as the highest index with a nonzero
					// state, or -1 when there is none.
					highestHeldKey = p;

					if (keyStates[p] < 0) {
						keyStates[p] = 0;
					} else if (keyStates[p] < Byte.MAX_VALUE - 1) {
						// State 1 means the key was pressed since the last update. It is recorded
						// as justPressedKey with this frame's resumeTime and then moves on to 2.
						if (keyStates[p] == 1) {
							justPressedKey = p;
							justPressedTime = resumeTime;
						}
						keyStates[p]++;
						// Indices 18 and up are negated right after being counted unless
						// keepSoftKeysHeld is set, so they read as released on the following
						// update. These include the soft key mappings 18, 19 and 24 and the side
						// keys 22 and 23.
						if (!Settings.keepSoftKeysHeld && p >= 18) {
							keyStates[p] *= -1;
						}
					}
				}
			}
		} else {
			// In bit mode, the pressed and released bits collected since the last update are
			// copied and then cleared. Held bits persist until their key is released.
			keySnapshotA = pressedKeyBits;
			keySnapshotB = releasedKeyBits;
			keySnapshotC = heldKeyBits;
			pressedKeyBits = 0;
			releasedKeyBits = 0;
			justPressedTime = resumeTime;
		}

		if (keyTimeoutMs > 0) {
			// Integer.MAX_VALUE never counts down. Any other positive value drops by the frame's
			// milliseconds, and input is reset on every update while the value stays positive.
			if (Settings.useFrameTiming && keyTimeoutMs != Integer.MAX_VALUE) {
				keyTimeoutMs -= frameDeltaMs;
			}
			GameDebug.resetInputState();
		}
	}


	/**
	 * Maps the device key code to the internal key index.
	 *
	 * @param keyCode the handset's key code
	 * @return the internal key index, 0 if the key is not mapped
	 */
	byte mapKeyCode2(int keyCode) {
		// Negative codes are folded onto the positive ones before the lookup.
		if (Settings.useAbsoluteKeyCodes && keyCode < 0) {
			keyCode *= -1;
		}

		Integer ii = new Integer(keyCode);
		// Until initKeyMaps has filled the tables, every key maps to index 0.
		if (keyCodeMap == null) {
			return 0;
		}

		// keyCodeMap takes precedence over softKeyMap when a code appears in both.
		Integer code = (Integer) keyCodeMap.get(ii);
		if (code != null) {
			return code.byteValue();
		}

		Integer softCode = (Integer) softKeyMap.get(ii);
		if (softCode != null) {
			return softCode.byteValue();
		}

		// All unmapped keys share index 0.
		return 0;
	}


	/** Converts an int to a fixed point number */
	static final int toFixedPoint(int i) {
		// With a shift of 8, 3 becomes 768.
		return (i << Settings.fixedPointShift);
	}


	/** Converts a fixed point number to the nearest int */
	static final int fromFixedPoint(int theFix) {
		// Halves round up: with a shift of 8, 384 (1.5) gives 2, and -384 gives -1 because >>
		// floors.
		return (theFix + (1 << (Settings.fixedPointShift - 1))) >> Settings.fixedPointShift;
	}


	/**
	 * Opens a pack (or one of its parts) and reads its header. An already open stream of the same pack and part is reused.
	 *
	 * @param resourceName the pack name
	 * @param index        the part index, 0 for the main part
	 * @param data         stored in {@link #resourceData}
	 * @param offset       stored in {@link #resourceOffset}
	 * @return the open stream, or {@code null} if it could not be opened
	 */
	static InputStream openStream(String resourceName, int index, byte[] data, int offset) {
		currentResourceName = resourceName;
		resourceData = data;
		resourceOffset = offset;
		if (currentStream != null) {
			// For the same pack, the open stream is reused only if the part also matches. Another
			// part of the same pack releases the stream, while a different pack closes it.
			if (resourceName != null && resourceName.compareTo(currentStreamName) == 0) {
				if (currentStreamIndex == index) {
					return currentStream;
				}
				releaseStream();
			} else {
				closeStream();
			}
		}

		// Reached either when there was no stream or when it was released or closed above.
		if (currentStream == null) {
			try {
				if (index > 0) {
					// Parts after the first are separate resources named pack.1, pack.2, and so
					// on.
					resourceName = resourceName + "." + index;
				}
				InputStream tmp = openResourceStream(resourceName);
				currentStreamIndex = index;
				streamMarkSupported = tmp.markSupported();
				if (index == 0) {
					// Only part 0 sets currentStreamName, so it keeps the pack's base name while
					// later parts are open, and the comparison above still matches.
					currentStreamName = resourceName;
					currentStreamAvail = tmp.available();
					// Header: 16-bit little-endian file count followed by 32-bit little-endian offsets
					int b0 = (tmp.read() & 0xFF) + ((tmp.read() & 0xFF) << 8);
					recordCount = (short) b0;
					int tableSize = b0 << 2;
					int headerSize = 2 + tableSize;
					int remainingBytes = tmp.available() - tableSize;
					streamOffsets = new int[b0];
					for (int i = 0; i < b0; i++) {
						int tmpInt = (tmp.read() & 0xFF) + ((tmp.read() & 0xFF) << 8) +
								((tmp.read() & 0xFF) << 16) + ((tmp.read() & 0xFF) << 24);
						streamOffsets[i] = tmpInt;
					}
					// The read position starts at the first file's offset. Later parts have no
					// header and start at 0.
					bytesReadTotal = streamOffsets[0];
				} else {
					bytesReadTotal = 0;
				}
				currentStream = tmp;
			} catch (Throwable re) {
				re.printStackTrace();
			}
		}
		return currentStream;
	}


	/**
	 * Reads a file from the open pack, continuing into the following pack parts when needed.
	 *
	 * @param name      the pack name
	 * @param key       the file index within the pack
	 * @param doPrepare whether to release the stream afterwards
	 * @return the data read, or {@code null} on failure
	 */
	static byte[] loadBytes(String name, int key, boolean doPrepare) {
		byte[] data = null;
		selectResource(name);
		try {
			int sizeLeft = getResourceSize(key);
			InputStream tmp = currentStream;
			if (Settings.debugResourceLoading) {
				GameDebug.logLine("[CORE].get mime=" + mimeCode);
			}
			int availableInStream = tmp.available();
			int readCount = 0;
			int totalRead = 0;
			data = new byte[sizeLeft];
			while (sizeLeft > 0) {
				// Reads at most what the current part still holds, then continues in the next
				// part. Example: 1000 bytes wanted with 600 left in part 0 are read as 600 from
				// part 0 and 400 from part 1.
				int bytesRead = readChunk(tmp, data, totalRead, Math.min(sizeLeft, availableInStream));
				totalRead += bytesRead;
				bytesReadTotal += bytesRead;
				sizeLeft -= bytesRead;
				if (sizeLeft == 0) {
					break;
				}
				if (bytesRead != -1) {
					// Continue with the next pack part
					tmp = openNextStream(name, currentStreamIndex + 1);
					availableInStream = tmp.available();
					continue;
				}
				if (Settings.debugResourceLoading) {
					GameDebug.logLine("[CORE].get read ERROR !!!");
				}
				break;
			}
			if (Settings.debugResourceLoading) {
				GameDebug.logLine("[CORE].get sizeLeft=" + sizeLeft + " dataLen=" + data.length);
			}
		} catch (Throwable re) {
			re.printStackTrace();
		}

		// The stream is released even after a read error.
		if (doPrepare) {
			releaseStream();
		}
		// After a read error the array keeps its full size but is only partly filled.
		return data;
	}


	/** Opens a pack; its entries are then read with {@link #selectEntry}, {@link #readEntry} or {@link #loadData}. */
	static void openPack(String name) {
		openStream(name, 0, null, 0);
	}


	/** Closes the open pack. */
	static void closePack() {
		closeStream();
	}


	/** Makes {@code name} the open pack, opening its first part if needed. */
	static void selectResource(String name) {
		openStream(name, 0, resourceData, resourceOffset);
	}


	/**
	 * Positions the open pack at the first byte of entry {@code index} and makes {@link #resourceStream} read from
	 * there. Entry i holds the bytes between offsets i and i + 1. Streams only go forward, so an entry before the
	 * current position reopens the pack.
	 */
	static void selectEntry(int index) {
		int start = streamOffsets[index];
		if (currentStreamIndex != 0 || start < bytesReadTotal) {
			releaseStream();
			openStream(currentStreamName, 0, resourceData, resourceOffset);
		}
		try {
			long left = start - bytesReadTotal;
			while (left > 0) {
				long skipped = currentStream.skip(left);
				if (skipped <= 0) {
					break;
				}
				left -= skipped;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		bytesReadTotal = start;
		resourceStream = currentStream;
		resourceLength = streamOffsets[index + 1] - start;
		compressedFlag = false;
	}


	/** Positions the open pack at entry {@code key} and returns the entry's size in bytes. */
	static int getResourceSize(int key) {
		selectEntry(key);
		return resourceLength;
	}


	/** Returns the whole entry {@code index} of the open pack. */
	static byte[] readEntry(int index) {
		return loadBytes(currentStreamName, index, false);
	}


	/** Reads entry {@code index} of the open pack as an object written in the {@link DrawUtil#readArray} format. */
	static Object loadData(int index) {
		return DrawUtil.readArray(new ByteArrayInputStream(readEntry(index)));
	}


	/**
	 * Reads up to {@code length} bytes into {@code data}, stopping early at the end of the stream.
	 *
	 * @return the number of bytes read, or -1 on a read error
	 */
	static int readChunk(InputStream in, byte[] data, int offset, int length) {
		int done = 0;
		try {
			while (done < length) {
				int read = in.read(data, offset + done, length - done);
				if (read < 0) {
					break;
				}
				done += read;
			}
		} catch (Exception e) {
			return -1;
		}
		return done;
	}


	/** Opens part {@code index} of a pack. */
	static InputStream openNextStream(String name, int index) {
		return openStream(name, index, resourceData, resourceOffset);
	}


	/** Opens a resource stream through {@link #openResource}. */
	static InputStream openResourceStream(String name) {
		return instance.openResource(name);
	}


	/** Closes the stream of the current pack part; the pack header stays known. */
	static void releaseStream() {
		if (currentStream != null) {
			try {
				currentStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		currentStream = null;
		resourceStream = null;
	}


	/** Closes the open pack. */
	static void closeStream() {
		releaseStream();
		currentStreamName = null;
	}


	/**
	 * Opens a resource, wrapping it in a GZIP stream if the first attempt yields no stream.
	 */
	InputStream openResource(String resourceName) {
		InputStream stream = DeviceCanvas.gunzipStream(getClass().getResourceAsStream(resourceName));

		// Falls back to wrapping the raw resource in a GZIP stream when the first attempt gives
		// null.
		if (stream == null) {
			stream = new GZIPInputStream(getClass().getResourceAsStream(resourceName));
		}
		return stream;
	}

	/** Returns the width of the screen */
	static final int getScreenWidth() {
		return screenWidth2;
	}


	/** Returns the height of the screen */
	static final int getScreenHeight() {
		return screenHeight2;
	}


	static final int abs(int a) {
		return (a < 0) ? -a : a;
	}


	static final int min(int a, int b) {
		return (a < b) ? a : b;
	}


	static final int max(int a, int b) {
		return (a > b) ? a : b;
	}


	/** Returns the current time in milliseconds. */
	static final long currentTime() {
		return System.currentTimeMillis();
	}


	/** Asks the VM to free unused memory. */
	static final void freeMemory() {
		System.gc();
	}


	static final void setColorValue(Graphics g, int theARGB_Color) {
		if (g == null) {
			GameDebug.assertCondition(false, "setColor: Graphics parameter is null!");
		}
		g.setColor(theARGB_Color);
	}


	static final void setRgbColor(Graphics g, int r, int gr, int b) {
		if (g == null) {
			GameDebug.assertCondition(false, "setColor: Graphics parameter is null!");
		}

		if (r > 0xff) {
			GameDebug.assertCondition(false, "setColor. red is bigger than 0xFF");
		}
		if (gr > 0xff) {
			GameDebug.assertCondition(false, "setColor. green is bigger than 0xFF");
		}
		if (b > 0xff) {
			GameDebug.assertCondition(false, "setColor. blue is bigger than 0xFF");
		}

		// Each channel must be 0..255, since a larger value spills into the next channel's bits:
		// green 0x100 adds 1 to red.
		g.setColor((r << 16) | (gr << 8) | b);
	}


	/** Returns the font of {@link #currentGraphics}. */
	static final Font getCurrentFont() {
		return currentGraphics.getFont();
	}


	/**
	 * Returns the x coordinate of the current clipping area.
	 *
	 * @param g the graphics context to use
	 * @return the x coordinate of the current clipping area
	 */
	static final int getClipX(Graphics g) {
		return getClipXOriented(g, true);
	}


	/**
	 * Same as {@link #getClipX(Graphics)}, but optionally ignores the screen rotation.
	 *
	 * @param g          the graphics context to use
	 * @param isRotation whether rotated coordinates are used
	 * @return the x coordinate of the current clipping area
	 */
	static final int getClipXOriented(Graphics g, boolean isRotation) {
		if (Settings.allowPixelArrayGraphics && Sprite.scratchBuffer != null) {
			if (Settings.useRotatedCoordinates && isRotation) {
				// In the rotated view, the logical x and width are the physical y and height.
				return Sprite.pixelClipY;
			}
			return Sprite.pixelClipX;
		}
		if (Settings.useRotatedCoordinates && isRotation) {
			return g.getClipY();
		}
		return g.getClipX();
	}


	/**
	 * Returns the y coordinate of the current clipping area.
	 *
	 * @param g the graphics context to use
	 * @return the y coordinate of the clipping area
	 */
	static final int getClipY(Graphics g) {
		return getClipYOriented(g, true);
	}


	/**
	 * Same as {@link #getClipY(Graphics)}, but optionally ignores the screen rotation.
	 *
	 * @param g          the graphics context to use
	 * @param isRotation whether rotated coordinates are used
	 * @return the y coordinate of the clipping area
	 */
	static final int getClipYOriented(Graphics g, boolean isRotation) {
		if (Settings.allowPixelArrayGraphics && Sprite.scratchBuffer != null) {
			if (Settings.useRotatedCoordinates && isRotation) {
				// In the rotated view, logical y is measured back from the screen span. Example:
				// span 240 with clip x 40 and width 100 gives y = 240 - 40 - 100 = 100.
				return getScreenHeight() - Sprite.pixelClipX - Sprite.pixelClipWidth;
			}
			return Sprite.pixelClipY;
		}
		if (Settings.useRotatedCoordinates && isRotation) {
			return getScreenHeight() - g.getClipX() - g.getClipWidth();
		}
		return g.getClipY();
	}


	/**
	 * Returns the width of the clipping area.
	 *
	 * @param g the graphics context to use
	 * @return the width of the current clipping area
	 */
	static final int getClipWidth(Graphics g) {
		return getClipWidthOriented(g, true);
	}


	/**
	 * Same as {@link #getClipWidth(Graphics)}, but optionally ignores the screen rotation.
	 *
	 * @param g          the graphics context to use
	 * @param isRotation whether rotated coordinates are used
	 * @return the width of the current clipping area
	 */
	static final int getClipWidthOriented(Graphics g, boolean isRotation) {
		if (Settings.allowPixelArrayGraphics && Sprite.scratchBuffer != null) {
			if (Settings.useRotatedCoordinates && isRotation) {
				return Sprite.pixelClipHeight;
			}
			return Sprite.pixelClipWidth;
		}
		if (Settings.useRotatedCoordinates && isRotation) {
			return g.getClipHeight();
		}
		return g.getClipWidth();
	}


	/**
	 * Returns the height of the clipping area.
	 *
	 * @param g the graphics context to use
	 * @return the height of the current clipping area
	 */
	static final int getClipHeight(Graphics g) {
		return getClipHeightOriented(g, true);
	}


	/**
	 * Same as {@link #getClipHeight(Graphics)}, but optionally ignores the screen rotation.
	 *
	 * @param g          the graphics context to use
	 * @param isRotation whether rotated coordinates are used
	 * @return the height of the current clipping area
	 */
	static final int getClipHeightOriented(Graphics g, boolean isRotation) {
		if (Settings.allowPixelArrayGraphics && Sprite.scratchBuffer != null) {
			if (Settings.useRotatedCoordinates && isRotation) {
				return Sprite.pixelClipWidth;
			}
			return Sprite.pixelClipHeight;
		}
		if (Settings.useRotatedCoordinates && isRotation) {
			return g.getClipWidth();
		}
		return g.getClipHeight();
	}


	/**
	 * Intersects the current clip with the specified rectangle.
	 *
	 * @param g      the graphics context to use
	 * @param x      the x coordinate of the clip rectangle
	 * @param y      the y coordinate of the clip rectangle
	 * @param width  the width of the clip rectangle
	 * @param height the height of the clip rectangle
	 */
	static final void intersectClip(Graphics g, int x, int y, int width, int height) {
		intersectClipOriented(g, x, y, width, height, true);
	}


	/**
	 * Same as {@link #intersectClip(Graphics, int, int, int, int)}, but optionally ignores the screen rotation.
	 */
	static final void intersectClipOriented(Graphics g, int x, int y, int width, int height, boolean isRotation) {
		if (Settings.useRotatedCoordinates && isRotation) {
			// Maps logical to physical for the rotated view: x' = span - y - height, y' = x, and
			// width and height swap.
			int temp = x;
			x = getScreenHeight() - y - height;
			y = temp;
			temp = width;
			width = height;
			height = temp;
		}

		if (Settings.allowPixelArrayGraphics && Sprite.scratchBuffer != null) {
			// The clip is converted to right and bottom edges for the intersection, then back
			// again. Example: clip x 10 width 50 intersected with x 30 width 100 gives x 30 width
			// 30. Without overlap the width ends up zero or negative.
			Sprite.pixelClipWidth += Sprite.pixelClipX;
			Sprite.pixelClipHeight += Sprite.pixelClipY;
			int wi = width + x;
			int he = height + y;

			Sprite.pixelClipX = (Sprite.pixelClipX > x) ? Sprite.pixelClipX : x;
			Sprite.pixelClipY = (Sprite.pixelClipY > y) ? Sprite.pixelClipY : y;
			Sprite.pixelClipWidth = (Sprite.pixelClipWidth < wi) ? Sprite.pixelClipWidth : wi;
			Sprite.pixelClipHeight = (Sprite.pixelClipHeight < he) ? Sprite.pixelClipHeight : he;

			Sprite.pixelClipWidth -= Sprite.pixelClipX;
			Sprite.pixelClipHeight -= Sprite.pixelClipY;
		} else {
			DeviceCanvas.clipToRect(g, x, y, width, height);
		}
	}


	/**
	 * Sets the current clip to the specified rectangle.
	 *
	 * @param g      the graphics context to use
	 * @param x      the x coordinate of the new clip rectangle
	 * @param y      the y coordinate of the new clip rectangle
	 * @param width  the width of the new clip rectangle
	 * @param height the height of the new clip rectangle
	 */
	static final void setClipRect(Graphics g, int x, int y, int width, int height) {
		setClipRectOriented(g, x, y, width, height, true);
	}


	/**
	 * Same as {@link #setClipRect(Graphics, int, int, int, int)}, but optionally ignores the screen rotation.
	 */
	static final void setClipRectOriented(Graphics g, int x, int y, int width, int height, boolean isRotation) {
		if (Settings.useRotatedCoordinates && isRotation) {
			// The same rotation as in intersectClipOriented. It runs before scaling, so scaling
			// works on physical pixels.
			int temp = x;
			x = getScreenHeight() - y - height;
			y = temp;
			temp = width;
			width = height;
			height = temp;
		}

		if (Settings.useScaling && Sprite.initDoneFlag) {
			x = BufferUtil.scaleWidth(x);
			y = BufferUtil.scaleHeight(y);
			width = BufferUtil.scaleWidth(width);
			height = BufferUtil.scaleHeight(height);
		}

		if (Settings.allowPixelArrayGraphics && Sprite.scratchBuffer != null) {
			Sprite.pixelClipX = x;
			Sprite.pixelClipY = y;
			Sprite.pixelClipWidth = width;
			Sprite.pixelClipHeight = height;
		} else {
			g.setClip(x, y, width, height);

			if (Settings.useExtraClipIntersect) {
				DeviceCanvas.clipToRect(g, x, y, width, height);
			}
		}
	}


	/**
	 * Draws a line between the coordinates (x1, y1) and (x2, y2) using the current color.
	 */
	static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		if (Settings.useRotatedCoordinates) {
			int temp = x1;
			// A line has no width, so its x is span - y - 1: with span 240, y 0 maps to x 239.
			x1 = getScreenHeight() - y1 - 1;
			y1 = temp;
			temp = x2;
			x2 = getScreenHeight() - y2 - 1;
			y2 = temp;
		}

		if (Settings.allowPixelArrayGraphics && Sprite.scratchBuffer != null) {
			ClipCheck.drawPixelLine(Sprite.scratchBuffer, Sprite.screenWidth, Sprite.screenHeight, Sprite.pixelFormat, x1, y1, x2, y2, 0xFF000000 | g.getColor());
		} else {
			if (Settings.useScaling && Sprite.initDoneFlag) {
				x1 = BufferUtil.scaleWidth(x1);
				y1 = BufferUtil.scaleHeight(y1);
				x2 = BufferUtil.scaleWidth(x2);
				y2 = BufferUtil.scaleHeight(y2);
			}

			// Always draw from top to bottom
			if (Settings.drawLineTopDown && y1 > y2) {
				int unused = 0;
				int x = x1;
				x1 = x2;
				x2 = x;
				int y = y1;
				y1 = y2;
				y2 = y;
			}

			g.drawLine(x1, y1, x2, y2);
		}
	}


	/**
	 * Fills the specified rectangle with the current color.
	 */
	static final void fillRect(Graphics g, int x, int y, int width, int height) {
		if (Settings.useRotatedCoordinates) {
			int temp = x;
			// Rotated: x' = span - y - height. Example: span 240, y 10 and height 20 give x' 210.
			x = getScreenHeight() - y - height;
			y = temp;
			temp = width;
			width = height;
			height = temp;
		}

		if (Settings.useScaling && Sprite.initDoneFlag) {
			x = BufferUtil.scaleWidth(x);
			y = BufferUtil.scaleHeight(y);
			width = BufferUtil.scaleWidth(width);
			height = BufferUtil.scaleHeight(height);
		}

		if (Settings.allowPixelArrayGraphics && Sprite.scratchBuffer != null) {
			ClipCheck.fillPixelRect(Sprite.scratchBuffer, Sprite.screenWidth, Sprite.screenHeight, Sprite.pixelFormat, x, y, width, height, 0xFF000000 | g.getColor());
		} else if (Settings.fillRectViaImage) {
			// Draws through a temporary mutable image of the rectangle's size. Image.createImage
			// rejects a width or height of 0 or less.
			Image img = Image.createImage(width, height);
			Graphics dg = img.getGraphics();
			dg.setColor(g.getColor());
			dg.fillRect(0, 0, width, height);
			g.drawImage(img, x, y, 0);
		} else {
			g.fillRect(x, y, width, height);
		}
	}


	/**
	 * Draws the outline of the specified rectangle using the current color.
	 */
	static final void drawRectOutline(Graphics g, int x, int y, int width, int height) {
		if (Settings.useRotatedCoordinates) {
			int temp = x;
			// Graphics.drawRect covers width + 1 by height + 1 pixels, so the rotated x takes one
			// more pixel off.
			x = screenHeight2 - y - height - 1;
			y = temp;
			temp = width;
			width = height;
			height = temp;
		}

		if (Settings.useScaling && Sprite.initDoneFlag) {
			x = BufferUtil.scaleWidth(x);
			y = BufferUtil.scaleHeight(y);
			width = BufferUtil.scaleWidth(width);
			height = BufferUtil.scaleHeight(height);
		}

		if (Settings.allowPixelArrayGraphics && Sprite.scratchBuffer != null) {
			ClipCheck.drawPixelRect(Sprite.scratchBuffer, Sprite.screenWidth, Sprite.screenHeight, Sprite.pixelFormat, x, y, width, height, 0xFF000000 | g.getColor());
		} else {
			g.drawRect(x, y, width, height);
		}
	}


	/**
	 * Fills a circular or elliptical arc covering the specified rectangle.
	 */
	static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
		if (Settings.useRotatedCoordinates) {
			int temp = x;
			x = getScreenHeight() - y - height;
			y = temp;
			temp = width;
			width = height;
			height = temp;
			// The arc turns with the screen, so the start angle moves back 90 degrees.
			startAngle -= 90;
		}

		if (Settings.useScaling && Sprite.initDoneFlag) {
			x = BufferUtil.scaleWidth(x);
			y = BufferUtil.scaleHeight(y);
			width = BufferUtil.scaleWidth(width);
			height = BufferUtil.scaleHeight(height);
		}

		g.fillArc(x, y, width, height, startAngle, arcAngle);
	}


	/**
	 * Draws the outline of a circular or elliptical arc covering the specified rectangle.
	 */
	static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
		if (Settings.useRotatedCoordinates) {
			int temp = x;
			x = getScreenHeight() - y - height;
			y = temp;
			temp = width;
			width = height;
			height = temp;
			startAngle -= 90;
		}

		if (Settings.useScaling && Sprite.initDoneFlag) {
			x = BufferUtil.scaleWidth(x);
			y = BufferUtil.scaleHeight(y);
			width = BufferUtil.scaleWidth(width);
			height = BufferUtil.scaleHeight(height);
		}

		g.drawArc(x, y, width, height, startAngle, arcAngle);
	}


	/**
	 * Replaces VCENTER with BASELINE in an anchor.
	 *
	 * @param a the anchor
	 * @return the adjusted anchor
	 */
	static final int adjustAnchor(int a) {
		// VCENTER (2) becomes BASELINE (64), because Graphics.drawString rejects VCENTER.
		if ((a & 2) != 0) {
			int cleared = a & ~2;
			Graphics g = currentGraphics;
			a = cleared | 0x40;
		}
		return a;
	}


	/**
	 * Draws the specified image using the anchor point.
	 *
	 * @param g      the graphics context to use
	 * @param img    the image to be drawn
	 * @param x      the x coordinate of the anchor point
	 * @param y      the y coordinate of the anchor point
	 * @param anchor the alignment anchor of the image
	 */
	static final void drawImageAnchored(Graphics g, Image img, int x, int y, int anchor) {
		drawImageAnchoredOriented(g, img, x, y, anchor, true);
	}


	/**
	 * Same as {@link #drawImageAnchored} but optionally ignores the screen rotation. Large images are drawn in tiles
	 * when image splitting is enabled.
	 */
	static final void drawImageAnchoredOriented(Graphics g, Image img, int x, int y, int anchor, boolean isRotation) {
		if (img == null) {
			GameDebug.assertCondition(false, "DrawImage.data is null");
		}

		// TOP | BOTTOM | VCENTER
		if ((anchor & 0x32) == 0) {
			GameDebug.assertCondition(false, "DrawImage.anchor miss vertical positioning");
		}

		// LEFT | RIGHT | HCENTER
		if ((anchor & 0xd) == 0) {
			GameDebug.assertCondition(false, "DrawImage.anchor miss horizontal positioning");
		}

		int imgWidth = 0;
		int imgHeight = 0;
		if (Settings.useImageSplitting) {
			imgWidth = img.getWidth();
			imgHeight = img.getHeight();
		}

		if (Settings.allowPixelArrayGraphics && Sprite.scratchBuffer != null) {
			int wi = img.getWidth();
			int he = img.getHeight();

			if ((anchor & 8) == 8) {
				x -= wi;
			} else if ((anchor & 1) == 1) {
				x -= wi >> 1;
			}

			if ((anchor & 0x20) == 32) {
				y -= he;
			} else if ((anchor & 2) == 2) {
				y -= he >> 1;
			}

			int[] tmp = PixelBufferPool.getIntPixelBuffer(null);

			// Copy the image in pieces that fit into the buffer
			int pieces = tmp.length / wi;
			int wantY = 0;
			while (pieces != 0) {
				pieces = (pieces < (he - wantY)) ? pieces : (he - wantY);
				DrawUtil.getImageRgb(img, tmp, 0, wi, 0, wantY, wi, pieces);
				DrawUtil.drawRgb(g, tmp, 0, wi, x, y + wantY, wi, pieces, false);
				wantY += pieces;
			}
		}
		// Image is too big, draw it in tiles
		else if (Settings.useImageSplitting && (imgWidth > Settings.maxImageChunkWidth || imgHeight > Settings.maxImageChunkHeight)) {
			if ((anchor & 8) == 8) {
				x -= imgWidth;
			} else if ((anchor & 1) == 1) {
				x -= imgWidth >> 1;
			}

			if ((anchor & 0x20) == 32) {
				y -= imgHeight;
			} else if ((anchor & 2) == 2) {
				y -= imgHeight >> 1;
			}

			int maxTileW = Settings.maxImageChunkWidth;
			int maxTileH = Settings.maxImageChunkHeight;
			int srcW = imgWidth;
			int srcH = imgHeight;
			int srcX = 0;
			int srcY = 0;
			int dstX = x;
			int dstY = y;
			int tileW = maxTileW;
			int tileH = maxTileH;
			int clipW;
			int clipX;
			int clipY;
			int clipH;
			// With isRotation false under rotated coordinates, the clip read through the rotating
			// getters is turned back into the unrotated frame, to match x and y.
			if (Settings.useRotatedCoordinates && !isRotation) {
				clipW = getClipHeight(g);
				clipX = getScreenHeight() - getClipY(g) - clipW;
				clipY = getClipX(g);
				clipH = getClipWidth(g);
			} else {
				clipX = getClipX(g);
				clipY = getClipY(g);
				clipW = getClipWidth(g);
				clipH = getClipHeight(g);
			}

			// Clip at left
			if (clipX > dstX) {
				srcX = clipX - dstX;
				srcW -= srcX;
				dstX = clipX;
			}

			// Clip at right
			if (clipX + clipW < dstX + srcW) {
				srcW -= dstX + srcW - (clipX + clipW);
			}

			// Clip at top
			if (clipY > dstY) {
				srcY = clipY - dstY;
				srcH -= srcY;
				dstY = clipY;
			}

			// Clip at bottom
			if (clipY + clipH < dstY + srcH) {
				srcH -= dstY + srcH - (clipY + clipH);
			}

			if (srcW < tileW) {
				tileW = srcW;
			}
			if (srcH < tileH) {
				tileH = srcH;
			}

			int saveTileW = tileW;
			int saveSrcX = srcX;
			int saveSrcW = srcW;
			int saveDstX = dstX;
			while (srcH > 0) {
				while (srcW > 0) {
					// Each tile is drawn at TOP | LEFT (20), because x and y were already anchored
					// above.
					drawImageRegion(img, srcX, srcY, tileW, tileH, 0, dstX, dstY, 20, isRotation);
					srcW -= tileW;
					srcX += tileW;
					dstX += tileW;
					if (srcW < tileW) {
						tileW = srcW;
					}
				}

				srcH -= tileH;
				srcY += tileH;
				dstY += tileH;
				if (srcH < tileH) {
					tileH = srcH;
				}

				// Restore the row start
				dstX = saveDstX;
				srcX = saveSrcX;
				tileW = saveTileW;
				srcW = saveSrcW;
			}
		} else {
			try {
				if (Settings.useRotatedCoordinates && isRotation) {
					DrawUtil.drawImageAlpha(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
				} else {
					g.drawImage(img, x, y, anchor);
				}
			} catch (Exception e) {
			}
		}
	}


	/**
	 * Draws a region of an image with a transform into {@link #currentGraphics}.
	 *
	 * @param img        the image to be drawn
	 * @param x_src      the x coordinate of the region in the image
	 * @param y_src      the y coordinate of the region in the image
	 * @param width      the region's width
	 * @param height     the region's height
	 * @param transform  the transform to be applied to the image region
	 * @param x_dest     the x coordinate in the destination
	 * @param y_dest     the y coordinate in the destination
	 * @param anchor     the anchor point's origin
	 * @param isRotation whether rotated coordinates are used
	 */
	static final void drawImageRegion(Image img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor, boolean isRotation) {
		if (img == null) {
			GameDebug.assertCondition(false, "DrawRegion.src is null");
		}

		if ((anchor & 0x32) == 0) {
			GameDebug.assertCondition(false, "DrawRegion.anchor miss vertical positionning");
		}
		if ((anchor & 0xd) == 0) {
			GameDebug.assertCondition(false, "DrawRegion.anchor miss horizontal positionning");
		}
		if (transform < 0) {
			GameDebug.assertCondition(false, "DrawRegion.transform is invalid");
		}
		if (transform > 7) {
			GameDebug.assertCondition(false, "DrawRegion.transform is invalid");
		}
		if (x_src < 0) {
			GameDebug.assertCondition(false, "DrawRegion.x_src is negative");
		}
		if (y_src < 0) {
			GameDebug.assertCondition(false, "DrawRegion.y_src is negative");
		}

		if (Settings.useRotatedCoordinates && isRotation) {
			// Rotate the anchor
			int newAnchor = 0;
			if ((anchor & 4) != 0) {
				newAnchor |= 0x10;
			}
			if ((anchor & 8) != 0) {
				newAnchor |= 0x20;
			}
			if ((anchor & 0x10) != 0) {
				newAnchor |= 8;
			}
			if ((anchor & 0x20) != 0) {
				newAnchor |= 4;
			}
			if ((anchor & 1) != 0) {
				newAnchor |= 2;
			}
			if ((anchor & 2) != 0) {
				newAnchor |= 1;
			}

			// Rotate the transform
			if (transform == 0) {
				transform = 5;
			} else if (transform == 5) {
				transform = 3;
			} else if (transform == 3) {
				transform = 6;
			} else if (transform == 6) {
				transform = 0;
			} else if (transform == 2) {
				transform = 7;
			} else if (transform == 7) {
				transform = 1;
			} else if (transform == 1) {
				transform = 4;
			} else if (transform == 4) {
				transform = 2;
			}

			int tmp = x_dest;
			// No size is subtracted here, because the rotated anchor already accounts for it.
			x_dest = getScreenHeight() - y_dest;
			y_dest = tmp;

			anchor = newAnchor;
		}

		// These checks use the source region, which rotation does not change.
		if ((x_src + width) > img.getWidth()) {
			GameDebug.assertCondition(false, "DrawRegion.x_src+width is bigger than source image");
		}
		if ((y_src + height) > img.getHeight()) {
			GameDebug.assertCondition(false, "DrawRegion.x_src+height is bigger than source image");
		}
		// Shrinks the region to fit inside the image; an empty result draws nothing.
		if (Settings.clampImageRegion) {
			// Keep the region inside the image
			if (x_src < 0) {
				width += x_src;
				x_src = 0;
			}

			if ((x_src + width) >= img.getWidth()) {
				width += img.getWidth() - (x_src + width);
			}

			if (y_src < 0) {
				height += y_src;
				y_src = 0;
			}

			if ((y_src + height) >= img.getHeight()) {
				height += img.getHeight() - (y_src + height);
			}

			if (height <= 0 || width <= 0) {
				return;
			}
		}
		// Transforms that swap width and height: apply the anchor manually
		if (Settings.adjustAnchorForRotation && (transform == 5 || transform == 6 || transform == 7)) {
			int hh = height;
			int ww = width;
			if ((anchor & 8) != 0) {
				x_dest -= hh;
			} else if ((anchor & 1) != 0) {
				x_dest -= hh >> 1;
			}

			if ((anchor & 0x20) != 0) {
				y_dest -= ww;
			}
			if ((anchor & 2) != 0) {
				y_dest -= ww >> 1;
			}

			anchor = 20;
		}

		try {
			if (Settings.useImageRegionCopy) {
				// Creates a new image holding the region on every call.
				Image img2 = Image.createImage(img, x_src, y_src, width, height, transform);
				currentGraphics.drawImage(img2, x_dest, y_dest, anchor);
			} else {
				DeviceCanvas.drawRegionClipped(currentGraphics, img, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
			}
		} catch (IllegalArgumentException e) {
			GameDebug.assertCondition(false, "DrawRegion.src cannot be the current graphic context");
		} catch (Exception e) {
		}
	}


	/**
	 * Fills a triangle defined by three vertices.
	 */
	static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		if (Settings.outlineTriangles) {
			// The outline is drawn before the vertices are rotated here, because drawLine rotates
			// its own coordinates.
			drawLine(g, x1, y1, x2, y2);
			drawLine(g, x1, y1, x3, y3);
			drawLine(g, x3, y3, x2, y2);
		}
		if (Settings.useRotatedCoordinates) {
			int temp = x1;
			x1 = getScreenHeight() - y1 - 1;
			y1 = temp;
			temp = x2;
			x2 = getScreenHeight() - y2 - 1;
			y2 = temp;
			temp = x3;
			x3 = getScreenHeight() - y3 - 1;
			y3 = temp;
		}
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}


	/**
	 * Draws ARGB data.
	 *
	 * @param g            the graphics context to use
	 * @param rgb          array of ARGB color data
	 * @param offset       the position of the first element to draw
	 * @param scanlength   the distance between rows in the array
	 * @param x            the x coordinate of the region
	 * @param y            the y coordinate of the region
	 * @param width        the width of the region
	 * @param height       the height of the region
	 * @param processAlpha whether alpha values are used
	 * @param sameOpaque   passed to the pixel array blitter
	 * @param transForm    the rotation/mirroring flags
	 */
	static final void drawRgb(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean sameOpaque, int transForm) {
		drawRgbOffset(g, rgb, offset, scanlength, x, y, width, height, processAlpha, sameOpaque, transForm, -1);
	}


	/**
	 * See {@link #drawRgb(Graphics, int[], int, int, int, int, int, int, boolean, boolean, int)}
	 *
	 * @param lastWidth used with the pixel array blitter, negative for none
	 */
	static final void drawRgbOffset(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean sameOpaque, int transForm, int lastWidth) {
		drawRgbFull(g, rgb, offset, scanlength, x, y, width, height, processAlpha, sameOpaque, transForm, lastWidth, true);
	}


	static final void drawRgbFull(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean processopaque, int transForm, int lastWidth, boolean isRotation) {
		if (rgb == null) {
			GameDebug.assertCondition(false, "DrawRGB. invalid parameter: rgbData is null");
		}
		if (offset < 0) {
			GameDebug.assertCondition(false, "DrawRGB. invalid parameter: offset < 0");
		}
		if (width < 0) {
			GameDebug.assertCondition(false, "DrawRGB. invalid parameter: width < 0");
		}
		if (height < 0) {
			GameDebug.assertCondition(false, "DrawRGB. invalid parameter: height < 0");
		}
		if (scanlength <= 0) {
			GameDebug.assertCondition(false, "DrawRGB. invalid parameter: scanlength <= 0");
		}
		// The last pixel read is at offset + (height - 1) * scanlength + width - 1. Example: 10x4
		// data with scanlength 10 and offset 0 needs 40 ints.
		if (offset + width + (height - 1) * scanlength > rgb.length) {
			GameDebug.assertCondition(false, "DrawRGB. invalid parameter(s) out of array bounds");
		}
		// copyIntRegion only takes width and height, so transformed data must have packed rows,
		// with scanlength equal to width.
		if (transForm != 0 && scanlength != width) {
			GameDebug.assertCondition(false, "DrawRGB. invalid parameter mix: flags are not 0 and scanlength is not the width!");
		}
		if (Settings.useRotatedCoordinates && isRotation) {
			int tmpHeight = height;

			// Adjust the flags for the rotated screen
			if ((transForm & 4) != 0) {
				tmpHeight = width;
				int noRot = transForm & ~4;
				int flipped;
				if ((noRot & 2) != 0) {
					flipped = noRot & ~2;
				} else {
					flipped = noRot | 2;
				}
				if ((flipped & 1) != 0) {
					transForm = flipped & ~1;
				} else {
					transForm = flipped | 1;
				}
			} else {
				transForm |= 4;
			}

			int tmp = x;
			x = getScreenHeight() - y - tmpHeight;
			y = tmp;
		}

		if (Settings.allowPixelArrayGraphics && Sprite.scratchBuffer != null) {
			if (offset != 0) {
				GameDebug.assertCondition(false, "DrawRGB (graphics is pixel array): offset must be 0! Easy to add this if needed though...");
			}
			if (scanlength != width) {
				GameDebug.assertCondition(false, "DrawRGB (graphics is pixel array): scanlength must be equal to the width!");
			}

			if (Settings.useAlphaBlendOperation && lastWidth >= 0) {
				ClipCheck.drawPixelRgb(Sprite.scratchBuffer, Sprite.screenWidth, Sprite.screenHeight,
						Sprite.pixelFormat, x, y, rgb, width, height, 3, transForm, lastWidth);
			} else {
				ClipCheck.drawPixelRgb(Sprite.scratchBuffer, Sprite.screenWidth, Sprite.screenHeight,
						Sprite.pixelFormat, x, y, rgb, width, height, processAlpha ? (processopaque ? 2 : 1) : 0, transForm, -1);
			}
		} else {
			if (transForm != 0) {
				int tmpHeight = 0;
				// With bit 4, copyIntRegion gets the sizes exchanged and the data is drawn height
				// wide. height is then set back to the original width.
				if ((transForm & 4) != 0) {
					tmpHeight = width;
					width = height;
					height = scanlength;
					scanlength = width;
				}

				rgb = Sprite.copyIntRegion(rgb, width, height, transForm);

				if ((transForm & 4) != 0) {
					height = tmpHeight;
				}
			}

			if (Settings.drawRgbViaImage) {
				g.drawImage(DrawUtil.createRgbImage(rgb, width, height, processAlpha), x, y, 0);
			} else if (!Settings.useManualRgbClip && !Settings.useManualRgbClipAlt) {
				if (Settings.useTranslateFix) {
					// Draw in untranslated coordinates
					int linearTransX = g.getTranslateX();
					int linearTransY = g.getTranslateY();
					g.translate(-linearTransX, -linearTransY);
					DeviceCanvas.drawRgbOffset(g, rgb, offset, scanlength, x + linearTransX, y + linearTransY, width, height, processAlpha);
					g.translate(linearTransX, linearTransY);
				} else {
					DeviceCanvas.drawRgbOffset(g, rgb, offset, scanlength, x, y, width, height, processAlpha);
				}
			} else if (g == activeGraphics) {
				drawRgbScreen(g, rgb, scanlength, offset % scanlength, offset / scanlength,
						x, y, width, height, processAlpha, isRotation);
			} else {
				drawRgbClipped(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(),
						rgb, scanlength, offset % scanlength, offset / scanlength, x, y, width, height, processAlpha);
			}
		}
	}


	/**
	 * Draws ARGB data clipped to the screen.
	 */
	static final void drawRgbScreen(Graphics g, int[] rgb, int scanlength, int offset, int rowIndex, int x, int y, int width, int height, boolean processAlpha, boolean isRotation) {
		if (Settings.useRotatedCoordinates && isRotation) {
			drawRgbClipped(g, getScreenHeight(), getScreenWidth(), rgb, scanlength, offset, rowIndex, x, y, width, height, processAlpha);
		} else {
			drawRgbClipped(g, getScreenWidth(), getScreenHeight(), rgb, scanlength, offset, rowIndex, x, y, width, height, processAlpha);
		}
	}


	/**
	 * Draws ARGB data clipped to the area from (0, 0) to (clipMaxX, clipMaxY).
	 *
	 * @param g            the graphics context to use
	 * @param clipMaxX     the right edge of the area
	 * @param clipMaxY     the bottom edge of the area
	 * @param rgb          array of ARGB color data
	 * @param scanlength   the distance between rows in the array
	 * @param offset       the column of the first element to draw
	 * @param rowIndex     the row of the first element to draw
	 * @param x            the x coordinate of the region
	 * @param y            the y coordinate of the region
	 * @param width        the width of the region
	 * @param height       the height of the region
	 * @param processAlpha whether alpha values are used
	 */
	static final void drawRgbClipped(Graphics g, int clipMaxX, int clipMaxY, int[] rgb, int scanlength, int offset, int rowIndex, int x, int y, int width, int height, boolean processAlpha) {
		int linearTransX = 0;
		int linearTransY = 0;
		if (Settings.useTranslateFix) {
			linearTransX = g.getTranslateX();
			linearTransY = g.getTranslateY();
			g.translate(-linearTransX, -linearTransY);
			x += linearTransX;
			y += linearTransY;
		}

		// y_clip is the array index of the first pixel: the column offset plus the row times
		// scanlength.
		int y_clip = offset + rowIndex * scanlength;

		// Data entirely outside the area draws nothing.
		if (g == activeGraphics || Settings.checkNativeClip) {
			if (x >= clipMaxX || (x + width) <= 0 || y >= clipMaxY || (y + height) <= 0) {
				return;
			}
			if (Settings.checkNativeClip) {
				int pwx = DrawUtil.getClipX();
				int pwy = DrawUtil.getClipY();
				int pww = DrawUtil.getClipWidth();
				int pwh = DrawUtil.getClipHeight();
				if (pwx >= clipMaxX || (pwx + pww) <= 0 || pwy >= clipMaxY || (pwy + pwh) <= 0) {
					return;
				}
			}

			// Left edge: x = -5 with width 20 skips 5 columns, leaving width 15 at x 0.
			if (x <= 0) {
				y_clip -= x;
				width += x;
				x = 0;
			}
			if ((x + width) >= clipMaxX) {
				width = clipMaxX - x;
			}
			if ((y + height) >= clipMaxY) {
				height = clipMaxY - y;
			}
			// Top edge: y = -3 skips 3 rows, which is 3 * scanlength ints.
			if (y <= 0) {
				y_clip -= y * scanlength;
				height += y;
				y = 0;
			}
		}

		// Copy the data to the start of a buffer so that no offset is passed
		if (Settings.useDrawRGBOffsetFix && y_clip > 0) {
			int[] tmp = PixelBufferPool.getIntPixelBuffer(rgb);

			// The buffer cannot hold the rest of the data, so rows are copied and drawn in groups
			// of pieces rows.
			if (tmp.length < (rgb.length - y_clip)) {
				if (tmp.length < scanlength) {
					GameDebug.assertCondition(false, "drawPartialRGB: Buffer being used for useDrawRGBOffsetFix is not large enough for even 1 scanline! Please increase the size of the TMP buffer!");
				}
				// Draw in parts that fit into the buffer
				int pieces = tmp.length / scanlength;
				// j is the number of groups before the last one. Example: height 100 with 30 rows
				// per group gives j = 3 and a last group trimmed to 10 rows. Height 90 gives j = 2
				// and a full last group.
				int j = height / pieces + (height % pieces == 0 ? -1 : 0);
				int piece = scanlength * pieces;
				int remains = piece - (y_clip % scanlength);
				int remainY = y + height;
				while (j-- > 0) {
					System.arraycopy(rgb, y_clip, tmp, 0, remains);
					DeviceCanvas.drawRgbOffset(g, tmp, 0, scanlength, x, y, width, pieces, processAlpha);
					y += pieces;
					y_clip += piece;
				}
				// Trims the last group to the rows that remain.
				if ((y + pieces) > remainY) {
					int extra = y + pieces - remainY;
					pieces -= extra;
					remains -= scanlength * extra;
				}
				System.arraycopy(rgb, y_clip, tmp, 0, remains);
				height = pieces;
			} else {
				System.arraycopy(rgb, y_clip, tmp, 0, rgb.length - y_clip);
			}
			// From here on the data starts at index 0 of the buffer.
			rgb = tmp;
			y_clip = 0;
		}

		DeviceCanvas.drawRgbOffset(g, rgb, y_clip, scanlength, x, y, width, height, processAlpha);
		if (Settings.useTranslateFix) {
			g.translate(linearTransX, linearTransY);
		}
	}


	/**
	 * Creates an image from encoded image data.
	 */
	static final Image createImageFromBytes(byte[] b, int offset, int len) {
		if (Settings.useOpaqueImageFix) {
			return toOpaqueImage(Image.createImage(b, offset, len));
		}
		return Image.createImage(b, offset, len);
	}

	/** Redraws an image over a magenta background and returns it as an RGB image. */
	static final Image toOpaqueImage(Image src) {
		int wi = src.getWidth();
		int he = src.getHeight();
		int total = wi * he;
		Image dst = Image.createImage(wi, he);
		Graphics g = dst.getGraphics();
		// Transparent source pixels show the magenta fill. After reading back, they become magenta
		// with alpha 0, so createRGBImage treats them as transparent. Source pixels that were
		// already magenta turn transparent as well.
		g.setColor(0xFF00FF);
		g.fillRect(0, 0, wi, he);
		g.drawImage(src, 0, 0, 0);
		// Reuses the shared Sprite.rgbBuffer when it is large enough, overwriting its contents.
		int[] pixel = Sprite.rgbBuffer;
		if (pixel == null || pixel.length < total) {
			pixel = new int[wi * he];
		}
		DrawUtil.getImageRgb(dst, pixel, 0, wi, 0, 0, wi, he);
		for (int i = total - 1; i >= 0; i--) {
			if ((pixel[i] & 0xFFFFFF) == 0xFF00FF) {
				pixel[i] = 0xFF00FF;
			}
		}
		return Image.createRGBImage(pixel, wi, he, true);
	}

	/** Creates a blank mutable image. */
	static final Image createBlankImage(int width, int height) {
		return Image.createImage(width, height);
	}


	/**
	 * Reads the given number of bytes from an InputStream.
	 *
	 * @param in     the InputStream to read from
	 * @param array  the byte[] to read to
	 * @param offset the offset of the first byte to be read into
	 * @param length the length to read
	 * @return the length
	 */
	static int readFully(InputStream in, byte[] array, int offset, int length) {
		if (array == null) {
			GameDebug.assertCondition(false, "Stream_ReadFully.array is null");
		}
		if (offset < 0) {
			GameDebug.assertCondition(false, "Stream_ReadFully.offset is negative");
		}
		if (length < 0) {
			GameDebug.assertCondition(false, "Stream_ReadFully.length is negative");
		}
		if ((offset + length) > array.length) {
			GameDebug.assertCondition(false, "Stream_ReadFully.offset+length is bigger than array size");
		}
		int start = offset;
		int left = length;
		int count = 0;
		try {
			while (left > 0) {
				int read = in.read(array, start, left);
				if (read < 0) {
					GameDebug.assertCondition(false, "Pack_ReadFully.EOF");
				}
				left -= read;
				start += read;
			}
		} catch (Exception e) {
			GameDebug.assertCondition(false, "Stream_ReadFully.IO exception occured");
		}
		// Counts the requested length, as the return value also does.
		bytesReadCounter += length;
		return length;
	}


	/**
	 * Converts an int array back to bytes, least significant byte first.
	 *
	 * @param array        the int array
	 * @param containsSize whether the last int holds the byte length
	 * @param trimmedArray the target array, or null to allocate one
	 * @return the bytes, or null if the stored size is invalid
	 */
	static byte[] intsToBytes(int[] array, boolean containsSize, byte[] trimmedArray) {
		int len = array.length << 2;

		if (containsSize) {
			int recordedSize = array[array.length - 1];
			// A stored size that is negative or larger than the ints can hold gives null instead
			// of reading past the array.
			if (recordedSize > len || recordedSize < 0) {
				return null;
			}
			len = recordedSize;
		}

		if (trimmedArray == null) {
			trimmedArray = new byte[len];
		}

		for (int i = 0; i < len; i++) {
			// This is the inverse of bytesToInts: byte i is taken from bits (i % 4) * 8 upward of
			// int i / 4. A supplied target array must hold at least len bytes.
			trimmedArray[i] = (byte) (array[i >>> 2] >>> ((i & 0x03) << 3) & 0xFF);
		}
		return trimmedArray;
	}


	/**
	 * Packs bytes into ints, least significant byte first.
	 *
	 * @param array        the bytes
	 * @param containsSize whether to append the byte length as an extra int
	 * @param encodedArray the target array, or null to allocate one
	 * @return the int array
	 */
	static int[] bytesToInts(byte[] array, boolean containsSize, int[] encodedArray) {
		// Rounds up to whole ints: 5 bytes need 2 ints, and 8 bytes also need 2.
		int len = ((array.length & 0x03) == 0x00) ? array.length >>> 2 : (array.length >>> 2) + 1;

		if (containsSize) {
			if (encodedArray == null) {
				encodedArray = new int[len + 1];
			}
			encodedArray[len] = array.length;
		} else if (encodedArray == null) {
			encodedArray = new int[len];
		}

		for (int i = 0, length = array.length; i < length; i++) {
			// Bytes are ORed in, so a supplied encodedArray must start with zeros in the ints
			// being filled. Byte i goes to int i / 4 at bit (i % 4) * 8, so bytes 01 02 03 04 give
			// 0x04030201.
			encodedArray[i >>> 2] |= ((0x000000FF & (int) array[i]) << ((i & 0x0003) << 3));
		}
		return encodedArray;
	}


	/**
	 * Encrypts bytes with {@link #teaEncipher}. The original length is stored with the data.
	 *
	 * @param data the data to encrypt
	 * @param key  the key
	 * @return the encrypted data
	 */
	static byte[] encryptBytes(byte[] data, byte[] key) {
		// Empty input comes back as the same empty array, not enciphered.
		if (data.length == 0) {
			return data;
		}
		// The byte length is appended as a last int before enciphering, so decryptBytes can trim
		// the padding. Example: 5 data bytes become 2 data ints plus 1 length int, which gives 12
		// encrypted bytes.
		return intsToBytes(teaEncipher(bytesToInts(data, true, null), bytesToInts(key, false, null)), false, null);
	}


	/**
	 * Decrypts bytes encrypted by {@link #encryptBytes}.
	 *
	 * @param data the data to decrypt
	 * @param key  the key
	 * @return the decrypted data
	 */
	static byte[] decryptBytes(byte[] data, byte[] key) {
		if (data != null && data.length != 0) {
			// After deciphering, the last int holds the original byte count. intsToBytes returns
			// null when that count exceeds what the ints can hold.
			return intsToBytes(teaDecipher(bytesToInts(data, false, null), bytesToInts(key, false, null)), true, null);
		}
		return data;
	}


	/**
	 * Encrypts the array in place with the XXTEA block cipher.
	 *
	 * @param v the data
	 * @param k the key, padded to 4 ints if shorter
	 */
	static int[] teaEncipher(int[] v, int[] k) {
		int n = v.length - 1;
		// Fewer than 2 ints are returned untouched. encryptBytes always passes at least 2 for
		// non-empty data, because it appends the length int.
		if (n < 1) {
			return v;
		}

		// A key shorter than 4 ints is padded with zero ints up to 4. Longer keys only use their
		// first 4 ints, since p & 3 ^ e always stays in 0..3.
		if (k.length < 4) {
			int[] tmp = new int[4];
			System.arraycopy(k, 0, tmp, 0, k.length);
			k = tmp;
		}

		int z = v[n], y = v[0], delta = 0x9e3779b9, e;
		int sum = 0;
		// The round count shrinks as the array grows: 2 ints give 6 + 26 = 32 rounds, and 14 ints
		// give 6 + 3 = 9. teaDecipher computes q the same way from the same length, so both sides
		// must see the same number of ints.
		int q = 6 + 52 / (n + 1);

		while (q-- > 0) {
			sum += delta;
			e = sum >>> 2 & 3;

			int p;
			for (p = 0; p < n; p++) {
				y = v[p + 1];
				// v is changed in place and the same array is returned, so the caller's input ints
				// are replaced.
				z = v[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
			}

			y = v[0];
			z = v[n] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
		}
		return v;
	}


	/**
	 * Decrypts the array in place, the inverse of {@link #teaEncipher}.
	 */
	static int[] teaDecipher(int[] v, int[] k) {
		int n = v.length - 1;
		if (n < 1) {
			return v;
		}

		if (k.length < 4) {
			int[] tmp = new int[4];
			System.arraycopy(k, 0, tmp, 0, k.length);
			k = tmp;
		}

		int z = v[n], y = v[0], delta = 0x9e3779b9, e;
		int q = 6 + 52 / (n + 1);
		// The decrypt loop runs exactly q rounds. delta is odd, so q * delta only wraps to zero
		// after 2^32 rounds, and subtracting delta q times brings sum back to 0. Example: 3 ints
		// give n = 2 and q = 6 + 52 / 3 = 23 rounds.
		int sum = q * delta;

		while (sum != 0) {
			e = sum >>> 2 & 3;

			int p;
			for (p = n; p > 0; p--) {
				z = v[p - 1];
				y = v[p] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
			}

			z = v[n];
			y = v[0] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
			sum -= delta;
		}
		return v;
	}


	/**
	 * Caches all strings of a text pack and frees its raw data. Warns when the cache uses more than 15360 bytes.
	 *
	 * @param index the text pack to cache
	 */
	static void buildStringCache(int index) {
		if (!Settings.useMultipleTextPacks) {
			GameDebug.assertCondition(false, "WARNING! Trying to call buildStringCache with an index! You can only do that when text_useMultipleTextPacks is true");
		} else {
			// A pack with no strings is left untouched.
			if (textCounts[index] == 0) {
				return;
			}

			int lenk = 0;
			String[] strings = new String[textCounts[index]];
			for (int i = 0; i < textCounts[index]; i++) {
				// The global index is the pack index shifted by textPackIndexShift, plus the
				// string's own index: with a shift of 10, string 5 of pack 2 is 2053. All strings
				// are fetched before the pack's raw data is dropped below.
				strings[i] = TextCache.getString(i + (index << Settings.textPackIndexShift));
				if (strings[i] != null) {
					lenk += strings[i].length();
				}
			}

			stringCache[index] = strings;
			textCacheIndex[index] = null;
			textCache[index] = null;
			freeMemory();
			// Estimated at 2 bytes per char: 8000 chars give 16000 bytes, which is above the 15360
			// limit.
			int length = lenk * 2;
			if (length > 15360) {
				GameDebug.logWarning("you are caching " + TextCache.getStringCount() + " string, this comsume " + length
						+ " byte of memory, you may consider dividing your text in smaller text package");
			}
		}
	}


	/**
	 * Reads RMS data, passing the bytes of the given string along.
	 */
	static byte[] loadRmsText(String filename, String defaultString) {
		byte[] tmp = null;
		if (!"".equals(defaultString) && defaultString != null) {
			tmp = defaultString.getBytes();
		}
		return loadRmsBytes(filename, tmp);
	}


	/**
	 * Reads RMS data. With a maximum record size the data is read from the stores filename + 0, filename + 1, ...
	 *
	 * @param filename the record store name
	 * @param def      passed to the record reader
	 * @return the bytes read, or null if nothing was read
	 */
	static byte[] loadRmsBytes(String filename, byte[] def) {
		if (Settings.maxRecordSize > 0) {
			int done = 0;
			int storeCount = 0;
			int totalSize = 0;
			try {
				// Count the stores and their total size
				while (done == 0) {
					TextCache.openRecordStore(filename + storeCount);
					if (recordStore.getNumRecords() > 0) {
						if (recordStore.getRecordSize(1) > Settings.maxRecordSize) {
							GameDebug.logLine("Rms_Read: Using rms_maxRecordSize and while reading a records had size larger than this!");
						}
						totalSize += recordStore.getRecordSize(1);
						storeCount++;
					} else {
						done = 1;
					}
					TextCache.closeRecordStore();
				}
			} catch (Exception e) {
				GameDebug.logLine("ERROR! Failed reading from RMS: " + e);
			}
			if (totalSize > 0) {
				byte[] loadData = new byte[totalSize];
				int offset = 0;
				for (int i = 0; i < storeCount; i++) {
					byte[] data = TextCache.readRmsRecord(filename + i, def);
					System.arraycopy(data, 0, loadData, offset, data.length);
					offset += data.length;
					if (i != storeCount - 1 && data.length != Settings.maxRecordSize) {
						GameDebug.logLine("Rms_Read: Using rms_maxRecordSize and while reading a none-last records had size other than this!");
					}
				}
				return loadData;
			}
			GameDebug.logLine("ERROR! Failed reading from RMS!");
			return null;
		}
		return TextCache.readRmsRecord(filename, def);
	}


	/**
	 * Saves RMS data, passing the bytes of the given string along.
	 */
	static void saveRmsText(String filename, byte[] data, String defaultString) {
		byte[] tmp = null;
		if (!"".equals(defaultString) && defaultString != null) {
			tmp = defaultString.getBytes();
		}
		saveRmsBytes(filename, data, tmp);
	}


	/**
	 * Saves the whole array to RMS.
	 */
	static void saveRmsBytes(String filename, byte[] data, byte[] defaultString) {
		saveRmsRange(filename, data, 0, data.length, defaultString);
	}


	/**
	 * Saves RMS data. With a maximum record size the whole array is split into the stores filename + 0, filename + 1, ...
	 */
	static void saveRmsRange(String filename, byte[] data, int offset, int dataLen, byte[] defaultString) {
		if (Settings.maxRecordSize > 0) {
			// Splitting always covers the whole array; offset and dataLen only apply on the
			// single-store path. Example: 2500 bytes with maxRecordSize 1000 go to stores 0, 1 and
			// 2 as 1000, 1000 and 500 bytes.
			int maxLen = data.length;
			int p = 0;
			int q = 0;
			while (maxLen > 0) {
				TextCache.writeRmsRecord(filename + p, data, q, (Settings.maxRecordSize < maxLen) ? Settings.maxRecordSize : maxLen, defaultString);
				q += Settings.maxRecordSize;
				maxLen -= Settings.maxRecordSize;
				p++;
			}
			try {
				// Stores left over from a longer earlier save are removed, so reading stops at
				// the end of this data.
				while (true) {
					TextCache.openRecordStore(filename + p);
					boolean hasData = recordStore.getNumRecords() > 0;
					TextCache.closeRecordStore();
					if (!hasData) {
						break;
					}
					RecordStore.deleteRecordStore(filename + p);
					p++;
				}
			} catch (Exception e) {
				GameDebug.logLine("ERROR! Failed removing old RMS stores: " + e);
			}
		} else {
			TextCache.writeRmsRecord(filename, data, offset, dataLen, defaultString);
		}
	}


	/**
	 * Draws the outline of a rectangle with anti-aliased lines. The alpha is taken from the top byte of the color.
	 */
	static void drawOutlineRect(Graphics g, int x, int y, int w, int h, int c) {
		// Example: c = 0x80FF0000 draws red lines at alpha 128.
		int alpha = (c >> 24) & 0xff;
		int color = c & 0xffffff;
		drawAlphaLine(g, x + 1, y, x + w, y, color, alpha, alpha);
		drawAlphaLine(g, x, y, x, y + h, color, alpha, alpha);
		drawAlphaLine(g, x + w, y + h, x + w, y, color, alpha, alpha);
		drawAlphaLine(g, x + w + 1, y + h, x, y + h, color, alpha, alpha);
	}


	/**
	 * Rotates palette indexed pixels.
	 *
	 * @param g     the graphics context to use
	 * @param src   the palette indices
	 * @param pal   the palette
	 * @param dst   the output array
	 * @param x     the x coordinate to draw at
	 * @param y     the y coordinate to draw at
	 * @param w     the source width
	 * @param h     the source height
	 * @param angle the rotation angle
	 * @param trans the transform flags
	 * @param draw  whether to draw the result
	 * @return the output array, or null if it was drawn
	 */
	static final int[] processRotating(Graphics g, byte[] src, int[] pal, int[] dst, int x, int y, int w, int h, int angle, int trans, boolean draw) {
		if (src == null) {
			GameDebug.assertCondition(false, "PFX_ProcessRotating: src cannot be null!");
		}
		if (w < 0) {
			GameDebug.assertCondition(false, "PFX_ProcessRotating: The module source width is negative!");
		}
		if (h < 0) {
			GameDebug.assertCondition(false, "PFX_ProcessRotating: The module source height is negative!");
		}

		// A 90 degree rotation flag is added to the angle
		if ((trans & 4) != 0) {
			trans &= ~4;
			angle = GameDebug.fixedAdd(angle, GameDebug.degreeToTableIndex(90));
		}

		if (trans != 0) {
			src = Sprite.transformRGB(src, w, h, trans);
			dst = Sprite.allocIntBuffer(null, w, h);
		}

		int cosAngle = GameDebug.sine(angle);
		int sineAngle = GameDebug.lookupCosine(angle);

		// frameRectScratch serves both as the scratch of computeRotationVector and as its output.
		// This works because the corner values are copied into locals before out is written.
		computeRotationVector(cosAngle, sineAngle, w, h, Sprite.frameRectScratch);
		int outWidth = Sprite.frameRectScratch[0];
		int outHeight = Sprite.frameRectScratch[1];
		int outWidthdiv2 = outWidth >> 1;
		int outHeightdiv2 = outHeight >> 1;
		int offsetX = (outWidth - w) >> 1;
		int offsetY = (outHeight - h) >> 1;

		int dB = outHeightdiv2 * cosAngle;
		int dC = -outHeightdiv2 * sineAngle;
		int dD = outWidthdiv2 * cosAngle;
		int dE = outWidthdiv2 * sineAngle;

		// u0 and v0 move the rotation center to the source center. The output is larger than the
		// source by offsetX and offsetY on each side.
		int u0 = outWidthdiv2 - offsetX;
		int v0 = outHeightdiv2 - offsetY;

		int u = -dE;
		int v = -dD;

		// The output is filled column by column
		for (int p = 0; p < outWidth; p++) {
			int x0 = u - dB;
			int y0 = dC - v;
			int destPos = p;

			for (int rotH = 0; rotH < outHeight; rotH++) {
				int dM = u0 + fromFixedPoint(x0);
				int dM8 = v0 + fromFixedPoint(y0);

				x0 += cosAngle;
				y0 += sineAngle;

				if (dM >= 0 && dM8 >= 0 && dM < w && dM8 < h) {
					dst[destPos] = pal[src[dM8 * w + dM] & 0xFF];
				} else {
					dst[destPos] = 0;
				}

				// Moves one row down in the output.
				destPos += outWidth;
			}

			u += sineAngle;
			v += cosAngle;
		}
		effectOutWidth = outWidth;
		effectOutHeight = outHeight;
		if (draw) {
			PixelEffects.writePixelData(g, dst, 0, outWidth, x, y, outWidth, outHeight, true);
		}
		return draw ? null : dst;
	}


	/**
	 * Scales palette indexed pixels, clipped to the current clip, and draws them in batches of rows.
	 *
	 * @param g        the graphics context to use
	 * @param src      the palette indices
	 * @param pal      the palette
	 * @param dst      the output array
	 * @param x        the x coordinate to draw at
	 * @param y        the y coordinate to draw at
	 * @param w        the source width
	 * @param h        the source height
	 * @param scaleX   the horizontal scale in percent
	 * @param scaleY   the vertical scale in percent
	 * @param alpha    the alpha value, negative to copy the palette colors
	 * @param interpol the first mode flag
	 * @param trans    the second mode flag
	 * @param flags    the transform flags
	 * @param draw     whether to draw the result
	 * @return the output array, or null if it was drawn or nothing is visible
	 */
	static final int[] processScaling(Graphics g, byte[] src, int[] pal, int[] dst, int x, int y, int w, int h, int scaleX, int scaleY, int alpha, boolean interpol, boolean trans, int flags, boolean draw) {
		if (src == null) {
			GameDebug.assertCondition(false, "PFX_ProcessScaling: src cannot be null!");
		}
		int srcLength = src.length;
		int writePos = 0;
		if (w < 0) {
			GameDebug.assertCondition(false, "PFX_ProcessScaling: The module source width is negative!");
		}
		if (h < 0) {
			GameDebug.assertCondition(false, "PFX_ProcessScaling: The module source height is negative!");
		}
		if (scaleX < 0) {
			GameDebug.assertCondition(false, "PFX_ProcessScaling: The scale X is negative!");
		}
		if (scaleY < 0) {
			GameDebug.assertCondition(false, "PFX_ProcessScaling: The scale Y is negative!");
		}

		// With bit 4 set, all flags go to transformRGB and the inline mirror is turned off.
		// Otherwise bit 0 is kept for the inline mirror and the remaining bits form the transform.
		int transform = flags & ~1;
		if ((flags & 4) != 0) {
			transform = flags;
			flags = 0;
		}
		if (transform != 0) {
			if ((transform & 4) != 0) {
				// A quarter-turn transform swaps the source sides.
				effectSrcWidth = h;
				effectSrcHeight = w;
				w = effectSrcWidth;
				h = effectSrcHeight;
			}
			src = Sprite.transformRGB(src, w, h, transform);
			dst = Sprite.allocIntBuffer(null, w, h);
		}

		// The output size rounds up: 10 pixels at 150% give 15, and at 33% they give 3.3, rounded
		// up to 4.
		int outWidth = w * scaleX / 100 + (w * scaleX % 100 != 0 ? 1 : 0);
		int outHeight = h * scaleY / 100 + (h * scaleY % 100 != 0 ? 1 : 0);
		effectOutWidth = outWidth;
		effectOutHeight = outHeight;
		if (outWidth > 0 && outHeight > 0) {
			// The source step per output pixel is fixed point: 10 source pixels over 15 output
			// pixels step 2/3 of a pixel.
			int stepX = (w << Settings.fixedPointShift) / outWidth;
			int stepY = (h << Settings.fixedPointShift) / outHeight;
			int clipX = getClipXOriented(g, false);
			int clipY = getClipYOriented(g, false);
			int clipWidth = getClipWidthOriented(g, false);
			int clipHeight = getClipHeightOriented(g, false);
			int fullWidth = outWidth;
			int colStart = 0;
			int colEnd = outWidth;
			int rowStart = 0;
			int fullHeight = outHeight;
			// Clipping moves the output start and skips leading columns or rows. A side that is
			// fully clipped returns null.
			if (x < clipX) {
				outWidth -= clipX - x;
				if (outWidth <= 0) {
					return null;
				}
				colStart = clipX - x;
				x = clipX;
			}
			if (y < clipY) {
				outHeight -= clipY - y;
				if (outHeight <= 0) {
					return null;
				}
				rowStart = clipY - y;
				y = clipY;
			}
			if (x + outWidth > clipX + clipWidth) {
				outWidth = clipX + clipWidth - x;
				if (outWidth <= 0) {
					return null;
				}
				colEnd = colStart + outWidth;
			}
			if (y + outHeight > clipY + clipHeight) {
				outHeight = clipY + clipHeight - y;
				if (outHeight <= 0) {
					return null;
				}
				int rowEnd = rowStart + outHeight;
			}
			// dst holds rowsPerBatch full output rows; each full batch is drawn and the buffer is
			// reused.
			int rowsPerBatch = dst.length / outWidth;
			if (rowsPerBatch <= 0) {
				GameDebug.logLine("PFX_ProcessScaling Warning: Scale size is too big for the current buffer size: " + dst.length + " / " + outWidth + ". Effect is not performed");
				return null;
			}
			int rowsLeft = rowsPerBatch;
			int drawY = y;
			if (alpha < 0) {
				// Filled from the last row backwards
				int batchSize = rowsPerBatch * outWidth;
				int srcXStart;
				int srcXStep;
				// Mirroring reverses the source x direction. In this backward fill, the step sign
				// is the opposite of the forward paths.
				if ((flags & 1) != 0) {
					srcXStart = (fullWidth - colEnd) * stepX;
					srcXStep = stepX;
				} else {
					srcXStart = (colEnd - 1) * stepX;
					srcXStep = -stepX;
				}
				// The first batch filled is the bottom one and takes the remainder, so all later
				// batches are full. Example: 25 rows with 10 per batch give 5, then 10, then 10.
				int batchRowsLeft = outHeight - outHeight / rowsPerBatch * rowsPerBatch;
				if (batchRowsLeft == 0) {
					batchRowsLeft = rowsPerBatch;
				}
				int batchRows = batchRowsLeft;
				int pos = batchRowsLeft * outWidth;
				int batchY = y + outHeight - batchRowsLeft;
				int row = outHeight;
				int srcY = (row + rowStart) * stepY;
				while (--row >= 0) {
					srcY -= stepY;
					int srcPos = ((srcY >> Settings.fixedPointShift) * w << Settings.fixedPointShift) + srcXStart;
					int col = colEnd;
					while (--col >= colStart) {
						if (srcPos >> Settings.fixedPointShift >= srcLength) {
							GameDebug.assertCondition(false, "PFX_ProcessScaling: Source image position it's outside image range!");
						}
						pos--;
						dst[pos] = pal[src[srcPos >> Settings.fixedPointShift] & 0xff];
						srcPos += srcXStep;
					}
					if (--batchRowsLeft == 0) {
						if (draw) {
							PixelEffects.writePixelData(g, dst, 0, outWidth, x, batchY, outWidth, batchRows, interpol);
						}
						batchRows = rowsPerBatch;
						batchY -= rowsPerBatch;
						batchRowsLeft = rowsPerBatch;
						pos = batchSize;
					}
				}
			} else {
				int srcXStart;
				int srcXStep;
				if ((flags & 1) != 0) {
					srcXStart = (fullWidth - colStart - 1) * stepX;
					srcXStep = -stepX;
				} else {
					srcXStart = colStart * stepX;
					srcXStep = stepX;
				}
				boolean processAlpha;
				if (!trans && !interpol) {
					processAlpha = true;
					// Every pixel gets the given alpha, replacing the palette's own alpha.
					int alphaBits = (alpha & 0xff) << 24;
					int row = 0;
					int srcY = rowStart * stepY;
					while (row < outHeight) {
						int rowBase = (srcY >> Settings.fixedPointShift) * w;
						int col = 0;
						int srcX = srcXStart;
						while (col < outWidth) {
							int idx = rowBase + (srcX >> Settings.fixedPointShift);
							dst[writePos++] = alphaBits | pal[src[idx] & 0xff] & 0xffffff;
							col++;
							srcX += srcXStep;
						}
						if (--rowsLeft == 0) {
							if (draw) {
								PixelEffects.writePixelData(g, dst, 0, outWidth, x, drawY, outWidth, rowsPerBatch, processAlpha);
							}
							drawY += rowsPerBatch;
							rowsLeft = rowsPerBatch;
							writePos = 0;
						}
						row++;
						srcY += stepY;
					}
				} else if (!trans && interpol) {
					processAlpha = true;
					int alphaBits = (alpha & 0xff) << 24;
					int row = 0;
					int srcY = rowStart * stepY;
					while (row < outHeight) {
						int rowBase = (srcY >> Settings.fixedPointShift) * w;
						int col = 0;
						int srcX = srcXStart;
						while (col < outWidth) {
							int color = pal[src[rowBase + (srcX >> Settings.fixedPointShift)] & 0xff] & 0xffffff;
							// Magenta and black are transparent
							if (color != 0xFF00FF && color != 0) {
								dst[writePos++] = alphaBits | color;
							} else {
								dst[writePos++] = 0;
							}
							col++;
							srcX += srcXStep;
						}
						if (--rowsLeft == 0) {
							if (draw) {
								PixelEffects.writePixelData(g, dst, 0, outWidth, x, drawY, outWidth, rowsPerBatch, processAlpha);
							}
							drawY += rowsPerBatch;
							rowsLeft = rowsPerBatch;
							writePos = 0;
						}
						row++;
						srcY += stepY;
					}
				} else {
					processAlpha = true;
					int row = 0;
					int srcY = rowStart * stepY;
					while (row < outHeight) {
						int rowBase = (srcY >> Settings.fixedPointShift) * w;
						int col = 0;
						int srcX = srcXStart;
						while (col < outWidth) {
							int idx = rowBase + (srcX >> Settings.fixedPointShift);
							// Scale the pixel's own alpha
							int alphaBits = ((pal[src[idx] & 0xff] >> 24 & 0xff) * alpha >> 8 & 0xff & 0xff) << 24;
							dst[writePos++] = alphaBits | pal[src[idx] & 0xff] & 0xffffff;
							col++;
							srcX += srcXStep;
						}
						if (--rowsLeft == 0) {
							if (draw) {
								PixelEffects.writePixelData(g, dst, 0, outWidth, x, drawY, outWidth, rowsPerBatch, processAlpha);
							}
							drawY += rowsPerBatch;
							rowsLeft = rowsPerBatch;
							writePos = 0;
						}
						row++;
						srcY += stepY;
					}
				}
				// Draw the remaining rows
				if (draw && rowsLeft != rowsPerBatch) {
					PixelEffects.writePixelData(g, dst, 0, outWidth, x, drawY, outWidth, rowsPerBatch - rowsLeft, processAlpha);
				}
			}
			return draw ? null : dst;
		}
		return null;
	}

	/**
	 * Fills columns colStart..colEnd of the perspective output, one source column per output column.
	 *
	 * @return the fixed point source x position after the last column
	 */
	static int warpScanlines(int[] dst, byte[] src, int[] pal, int stride, int height, int srcW, int srcH, int srcXFixed, int colStart, int colEnd, int minY, int maxY, int topFixed, int bottomFixed, int srcXStep, int topStep, int bottomStep) {
		int srcX = srcXFixed >> Settings.fixedPointShift;
		int pos = 0;
		int unusedPos = 0;
		int top = fromFixedPoint(topFixed);
		int bottom = fromFixedPoint(bottomFixed);
		for (int col = colStart; col < colEnd; col++) {
			if (bottom >= minY && top < maxY) {
				// Clear the pixels above and below the column
				if (Settings.useRotatedCoordinates) {
					int rowBase = (col - colStart) * height;
					int p = rowBase;
					for (int k = maxY - bottom - 1; k >= 0; k--) {
						dst[p++] = 0;
					}
					pos = rowBase + height;
					for (int k = top - minY - 1; k >= 0; k--) {
						pos--;
						dst[pos] = 0;
					}
					pos--;
				} else {
					int p = col - colStart;
					for (int k = top - minY - 1; k >= 0; k--) {
						dst[p] = 0;
						p += stride;
					}
					int q = (height - 1) * stride + col - colStart;
					for (int k = maxY - bottom - 1; k >= 0; k--) {
						dst[q] = 0;
						q -= stride;
					}
				}
				if (top < bottom) {
					if (!Settings.useRotatedCoordinates) {
						pos = col - colStart;
					}
					int v = 0;
					int lastRow = 0;
					// Source rows per output row, in fixed point: 32 source rows over a 64-row
					// column step half a row.
					int vStep = toFixedPoint(srcH) / (bottom - top);
					// A column starting above minY skips the v steps of the hidden rows.
					if (top < minY) {
						v += vStep * (minY - top);
						top = minY;
					} else if (!Settings.useRotatedCoordinates) {
						pos += stride * (top - minY);
					}
					if (bottom > maxY) {
						bottom = maxY;
					}
					int color;
					if (Settings.useRotatedCoordinates) {
						int rowIdx = srcX / srcW;
						color = pal[src[(srcX - rowIdx * srcW) * srcH + (srcH - 1 - rowIdx)] & 0xff];
					} else {
						color = pal[src[srcX] & 0xff];
					}
					for (; top < bottom; top++) {
						int row = v >> Settings.fixedPointShift;
						// Moves srcX down by whole source rows as v crosses them.
						if (lastRow != row) {
							srcX += (row - lastRow) * srcW;
							if (Settings.useRotatedCoordinates) {
								int rowIdx = srcX / srcW;
								color = pal[src[(srcX - rowIdx * srcW) * srcH + (srcH - 1 - rowIdx)] & 0xff];
							} else {
								color = pal[src[srcX] & 0xff];
							}
							lastRow = row;
						}
						dst[pos] = color;
						if (Settings.useRotatedCoordinates) {
							pos--;
						} else {
							pos += stride;
						}
						v += vStep;
					}
				}
			}
			topFixed += topStep;
			bottomFixed += bottomStep;
			srcXFixed += srcXStep;
			top = topFixed >> Settings.fixedPointShift;
			bottom = bottomFixed >> Settings.fixedPointShift;
			srcX = srcXFixed >> Settings.fixedPointShift;
			// Keeps srcX within 0..srcW - 1, so the next column reads inside the source row.
			if (srcX < 0) {
				srcX = 0;
				srcXFixed = 0;
			} else if (srcX >= srcW) {
				srcX = srcW - 1;
				srcXFixed = srcX << Settings.fixedPointShift;
			}
		}
		// The returned position lets the next batch continue where this one stopped.
		return srcXFixed;
	}


	static final int[] applyGrayscaleIndexed(byte[] src, int[] pal, int[] dst, int len, int gray, int alpha, boolean interpol, boolean trans) {
		GameDebug.logLine("WARNING: GRAYSCALE effect is NOT OPTIMIZED yet for Palette Index Cache. It will get the ARGB array first and then apply the effect");
		return PixelEffects.processGrayscale(PfxEffects.applyPalette(src, pal, dst), dst, len, gray, alpha, interpol, trans);
	}


	static final int[] applyBlendIndexed(byte[] src, int[] pal, int[] dst, int len, int alpha, boolean interpol, boolean trans) {
		GameDebug.logLine("WARNING: BLEND effect is NOT OPTIMIZED yet for Palette Index Cache. It will get the ARGB array first and then apply the effect");
		return PixelEffects.setAlphaChannel(PfxEffects.applyPalette(src, pal, dst), dst, len, alpha, interpol, trans);
	}


	static final int[] applyShineIndexed(Graphics g, byte[] src, int[] pal, int[] dst, int x, int y, int w, int h, int transform, boolean trans) {
		GameDebug.logLine("WARNING: SHINE effect is NOT OPTIMIZED yet for Palette Index Cache. It will get the ARGB array first and then apply the effect");
		return PixelEffects.processShine(g, PfxEffects.applyPalette(src, pal, dst), dst, x, y, w, h, transform, trans);
	}


	static final int[] applyStencilIndexed(Graphics g, byte[] src, int[] pal, int[] dst, int len, int alpha, boolean interpol, boolean trans) {
		GameDebug.logLine("WARNING: STENCIL effect is NOT OPTIMIZED yet for Palette Index Cache. It will get the ARGB array first and then apply the effect");
		return PixelEffects.processStencil(g, PfxEffects.applyPalette(src, pal, dst), dst, len, alpha, interpol, trans);
	}


	/**
	 * Enables an effect.
	 *
	 * @param effect the effect index
	 * @param reset  whether to reset the effect parameters
	 */
	static final void enableEffect(int effect, boolean reset) {
		effectMask |= (1 << effect);
		// Full-screen effects need a screen buffer
		if (!hasFullScreenBuffer && !Settings.useNokiaUI && !Settings.allowPixelArrayGraphics && ((1 << effect) & 0x9ff) != 0) {
			GameDebug.logLine("PFX_EnableEffect: Setting a full-screen effect when neither NokiaUI is available nor a full-screen buffer!");
			effectMask &= ~0x9ff;
		}
		// Effects 0..4 also set a flag in PixelEffects.
		if (((1 << effect) & 0x1f) != 0) {
			PixelEffects.enableEffectFlag(effect);
		}

		if (effect == 14 && !Settings.useSpriteEffectStencil) {
			GameDebug.logLine("PFX_EnableEffect: Stencil Effect is not enabled, you must set pfx_useSpriteEffectStencil to TRUE!");
		} else if (effect == 13 && !Settings.useSpriteEffectScale) {
			GameDebug.logLine("PFX_EnableEffect: Scale Effect is not enabled, you must set pfx_useSpriteEffectScale to TRUE!");
		} else if (effect == 12 && !Settings.useSpriteEffectBlend) {
			GameDebug.logLine("PFX_EnableEffect: Blend Effect is not enabled, you must set pfx_useSpriteEffectBlend to TRUE!");
		} else if (effect == 9 && !Settings.useSpriteEffectGrayscale) {
			GameDebug.logLine("PFX_EnableEffect: Grayscale Effect is not enabled, you must set pfx_useSpriteEffectGrayscale to TRUE!");
		} else if (effect == 17 && !Settings.useSpriteEffectScaleAndGrayscale) {
			GameDebug.logLine("PFX_EnableEffect: Scale And Grayscale Effect is not enabled, you must set pfx_useSpriteEffectScaleAndGrayscale to TRUE!");
		} else if (effect == 10 && !Settings.useSpriteEffectShine) {
			GameDebug.logLine("PFX_EnableEffect: Shine Effect is not enabled, you must set pfx_useSpriteEffectShine to TRUE!");
		} else if (effect == 5 && !Settings.useSpriteEffectAdditive) {
			GameDebug.logLine("PFX_EnableEffect: Additive Effect is not enabled, you must set pfx_useSpriteEffectAdditive to TRUE!");
		} else if (effect == 6 && !Settings.useSpriteEffectMultiplicative) {
			GameDebug.logLine("PFX_EnableEffect: Multiplicative Effect is not enabled, you must set pfx_useSpriteEffectMultiplicative to TRUE!");
		} else if (effect == 7 && !Settings.useSpriteEffectOverlay) {
			GameDebug.logLine("PFX_EnableEffect: Overlay Effect is not enabled, you must set pfx_useSpriteEffectOverlay to TRUE!");
		} else if (effect == 8 && !Settings.useSpriteEffectColorDodge) {
			GameDebug.logLine("PFX_EnableEffect: Color Dodge Effect is not enabled, you must set pfx_useSpriteEffectColorDodge to TRUE!");
		} else if (effect == 15 && !Settings.useSpriteEffectPerspective) {
			GameDebug.logLine("PFX_EnableEffect: Perspective Effect is not enabled, you must set pfx_useSpriteEffectPerspective to TRUE!");
		}
		if (reset) {
			PixelEffects.resetParams(effect);
		}
	}


	/**
	 * Disables an effect. A running blur (effect 0) is only moved to its final pass.
	 */
	static final void disableEffect(int effect, boolean reset) {
		// The blur stage is kept in effectParams[0][3]. Stages below 2 are raised to 2 and the bit
		// stays set; only at stage 3 does this call clear it.
		if (Settings.useFullScreenEffectBlur && effect == 0 && effectParams[0][3] != 3) {
			if (effectParams[0][3] < 2) {
				effectParams[0][3] = 2;
			}
		} else {
			effectMask &= ~(1 << effect);
			if (((1 << effect) & 0x1f) != 0) {
				PixelEffects.disableEffectFlag(effect);
			}
			if (Settings.useFullScreenEffectBlend && effect == 1) {
				effectStateFlag = false;
			}
		}
		if (reset) {
			PixelEffects.resetParams(effect);
		}
	}


	/**
	 * Rotates a point, the result is stored in out[0] and out[1].
	 *
	 * @param cos the fixed point cosine
	 * @param sin the fixed point sine
	 * @param x   the x coordinate of the point
	 * @param y   the y coordinate of the point
	 * @param out the result array
	 */
	static final void rotatePoint(int cos, int sin, int x, int y, int[] out) {
		// Both products carry the fixed point scale of cos and sin, so fromFixedPoint brings the
		// result back to rounded pixels.
		out[0] = fromFixedPoint(x * sin - y * cos);
		out[1] = fromFixedPoint(y * sin + x * cos);
	}


	/**
	 * Computes the size of a rectangle after rotation.
	 *
	 * @param cosAngle the fixed point cosine
	 * @param sinAngle the fixed point sine
	 * @param width    the width of the rectangle
	 * @param height   the height of the rectangle
	 * @param out      receives the rotated width and height
	 */
	static final void computeRotationVector(int cosAngle, int sinAngle, int width, int height, int[] out) {
		rotatePoint(cosAngle, sinAngle, 0, height, Sprite.frameRectScratch);
		int aCx = Sprite.frameRectScratch[0];
		int aCy = Sprite.frameRectScratch[1];

		rotatePoint(cosAngle, sinAngle, width, height, Sprite.frameRectScratch);
		int cCx = Sprite.frameRectScratch[0];
		int cCy = Sprite.frameRectScratch[1];

		int difx0 = 0;
		int dify0 = 0;

		rotatePoint(cosAngle, sinAngle, width, 0, Sprite.frameRectScratch);
		int bCx = Sprite.frameRectScratch[0];
		int bCy = Sprite.frameRectScratch[1];

		out[0] = max(abs(cCx - difx0), abs(bCx - aCx));
		out[1] = max(abs(cCy - dify0), abs(bCy - aCy));
	}


	/*******************************************************
	 *                 RGB EFFECTS                         *
	 *******************************************************/
	static final int[] applyEffects(Graphics g, int[] src, int x, int y, int w, int h, int transform, boolean interpol, boolean trans) {
		return applyEffects(g, src, x, y, w, h, transform, interpol, trans, true);
	}

	/**
	 * Applies the first enabled sprite effect to ARGB data.
	 *
	 * @return the result, or null if it was drawn or no effect applies
	 */
	static final int[] applyEffects(Graphics g, int[] src, int x, int y, int w, int h, int transform, boolean interpol, boolean trans, boolean draw) {
		effectInterpolate = interpol;
		effectSrcWidth = w;
		effectSrcHeight = h;
		effectOutWidth = w;
		effectOutHeight = h;
		// Grayscale, shine, blend and stencil need the transform applied first
		if ((effectMask & 0x5600) != 0) {
			if ((transform & 4) != 0) {
				effectSrcWidth = h;
				effectSrcHeight = w;
				w = effectSrcWidth;
				h = effectSrcHeight;
			}
			src = Sprite.copyIntRegion(src, w, h, transform);
		}
		int[] dst = Sprite.allocIntBuffer(src, w, h);
		// Only the first enabled effect in this order runs: scale, scale with grayscale, rotate,
		// blend, grayscale, shine, additive, multiplicative, overlay, color dodge, stencil,
		// perspective. If that effect's setting is off, null is returned without trying the rest.
		if ((effectMask & 0x2000) != 0) {
			if (Settings.useSpriteEffectScale) {
				boolean merged = PfxEffects.mergeFlag(trans, effectParams[13][0]);
				return PixelEffects.processScaling(g, src, dst, x, y, w, h, PfxEffects.getSlotValueC(), PfxEffects.getSlotValueA(),
						effectParams[13][2], interpol, merged, transform, draw);
			}
		} else if ((effectMask & 0x20000) != 0) {
			if (Settings.useSpriteEffectScaleAndGrayscale) {
				boolean merged = PfxEffects.mergeFlag(trans, effectParams[17][0]);
				int[] rgb = PixelEffects.processGrayscale(src, dst, w * h, effectParams[17][5], -1, interpol, merged);
				return PixelEffects.processScaling(g, rgb, Sprite.allocIntBuffer(rgb, w, h), x, y, w, h,
						PfxEffects.getSlotValueD(), PfxEffects.getSlotValueB(), effectParams[17][2], interpol, merged, transform, draw);
			}
		} else if ((effectMask & 0x10000) != 0) {
			if (Settings.useSpriteEffectRotate) {
				return PixelEffects.processRotating(g, src, dst, x, y, w, h, PfxEffects.getSlotValueE(), transform, draw);
			}
		} else if ((effectMask & 0x1000) != 0) {
			if (Settings.useSpriteEffectBlend) {
				boolean merged = PfxEffects.mergeFlag(trans, effectParams[12][0]);
				return PixelEffects.setAlphaChannel(src, dst, w * h, effectParams[12][1], interpol, merged);
			}
		} else if ((effectMask & 0x200) != 0) {
			if (Settings.useSpriteEffectGrayscale) {
				boolean merged = PfxEffects.mergeFlag(trans, effectParams[9][0]);
				return PixelEffects.processGrayscale(src, dst, w * h, effectParams[9][2], effectParams[9][1], interpol, merged);
			}
		} else if ((effectMask & 0x400) != 0) {
			if (Settings.useSpriteEffectShine) {
				return PixelEffects.processShine(g, src, dst, x, y, w, h, transform, PfxEffects.mergeFlag(trans, effectParams[10][0]));
			}
		} else if ((effectMask & 0x20) != 0) {
			if (Settings.useSpriteEffectAdditive) {
				// effectMask & 0x1e0 passes along the bits of effects 5..8.
				return PfxEffects.drawClipped(g, src, dst, x, y, w, h, transform, effectMask & 0x1e0, effectParams[5][0], 0, true);
			}
		} else if ((effectMask & 0x40) != 0) {
			if (Settings.useSpriteEffectMultiplicative) {
				return PfxEffects.drawClipped(g, src, dst, x, y, w, h, transform, effectMask & 0x1e0, effectParams[6][0], 0, true);
			}
		} else if ((effectMask & 0x80) != 0) {
			if (Settings.useSpriteEffectOverlay) {
				return PfxEffects.drawClipped(g, src, dst, x, y, w, h, transform, effectMask & 0x1e0, effectParams[7][0], effectParams[7][1], true);
			}
		} else if ((effectMask & 0x100) != 0) {
			if (Settings.useSpriteEffectColorDodge) {
				return PfxEffects.drawClipped(g, src, dst, x, y, w, h, transform, effectMask & 0x1e0, effectParams[8][0], 0, true);
			}
		} else if ((effectMask & 0x4000) != 0) {
			if (Settings.useSpriteEffectStencil) {
				return PixelEffects.processStencil(g, src, dst, w * h, effectParams[14][0], interpol, trans);
			}
		} else if ((effectMask & 0x8000) != 0 && Settings.useSpriteEffectPerspective) {
			if (effectParams[15][0] == 1) {
				GameDebug.logLine("PFX_ProcessXPerspective not implemented yet!");
			} else {
				if (effectParams[15][0] == 2) {
					return PfxEffects.drawClippedRows(g, src, dst, x, y, w, h, effectParams[15][1], effectParams[15][2],
							effectParams[15][4], effectParams[15][6], transform);
				}
				GameDebug.logLine("PFX_ProcessSpriteEffects Perspective transformation used but type not set!");
			}
		}
		return null;
	}


	static final int[] applyEffectsIndexed(Graphics g, byte[] src, int[] pal, int x, int y, int w, int h, int transform, boolean interpol, boolean trans) {
		return applyEffectsIndexed(g, src, pal, x, y, w, h, transform, interpol, trans, true);
	}


	/**
	 * Applies the first enabled sprite effect to palette indexed data.
	 *
	 * @return the result, or null if it was drawn or no effect applies
	 */
	static final int[] applyEffectsIndexed(Graphics g, byte[] src, int[] pal, int x, int y, int w, int h, int transform, boolean interpol, boolean trans, boolean draw) {
		effectInterpolate = interpol;
		effectSrcWidth = w;
		effectSrcHeight = h;
		effectOutWidth = w;
		effectOutHeight = h;
		if ((effectMask & 0x5600) != 0) {
			if ((transform & 4) != 0) {
				effectSrcWidth = h;
				effectSrcHeight = w;
				w = effectSrcWidth;
				h = effectSrcHeight;
			}
			src = Sprite.transformRGB(src, w, h, transform);
		}
		int[] dst = Sprite.allocIntBuffer(null, w, h);
		// The same order and rules as in applyEffects.
		if ((effectMask & 0x2000) != 0) {
			if (Settings.useSpriteEffectScale) {
				boolean merged = PfxEffects.mergeFlag(trans, effectParams[13][0]);
				return processScaling(g, src, pal, dst, x, y, w, h, PfxEffects.getSlotValueC(), PfxEffects.getSlotValueA(),
						effectParams[13][2], interpol, merged, transform, draw);
			}
		} else if ((effectMask & 0x20000) != 0) {
			if (Settings.useSpriteEffectScaleAndGrayscale) {
				boolean merged = PfxEffects.mergeFlag(trans, effectParams[17][0]);
				int[] rgb = applyGrayscaleIndexed(src, pal, dst, w * h, effectParams[17][5], -1, interpol, merged);
				return PixelEffects.processScaling(g, rgb, Sprite.allocIntBuffer(rgb, w, h), x, y, w, h,
						PfxEffects.getSlotValueD(), PfxEffects.getSlotValueB(), effectParams[17][2], interpol, merged, transform, draw);
			}
		} else if ((effectMask & 0x10000) != 0) {
			if (Settings.useSpriteEffectRotate) {
				return processRotating(g, src, pal, dst, x, y, w, h, PfxEffects.getSlotValueE(), transform, draw);
			}
		} else if ((effectMask & 0x1000) != 0) {
			if (Settings.useSpriteEffectBlend) {
				boolean merged = PfxEffects.mergeFlag(trans, effectParams[12][0]);
				return applyBlendIndexed(src, pal, dst, w * h, effectParams[12][1], interpol, merged);
			}
		} else if ((effectMask & 0x200) != 0) {
			if (Settings.useSpriteEffectGrayscale) {
				boolean merged = PfxEffects.mergeFlag(trans, effectParams[9][0]);
				return applyGrayscaleIndexed(src, pal, dst, w * h, effectParams[9][2], effectParams[9][1], interpol, merged);
			}
		} else if ((effectMask & 0x400) != 0) {
			if (Settings.useSpriteEffectShine) {
				return applyShineIndexed(g, src, pal, dst, x, y, w, h, transform, PfxEffects.mergeFlag(trans, effectParams[10][0]));
			}
		} else if ((effectMask & 0x20) != 0) {
			if (Settings.useSpriteEffectAdditive) {
				return applyAdditiveIndexed(g, src, pal, dst, x, y, w, h, transform, effectMask & 0x1e0, effectParams[5][0], 0, true);
			}
		} else if ((effectMask & 0x40) != 0) {
			if (Settings.useSpriteEffectMultiplicative) {
				return applyAdditiveIndexed(g, src, pal, dst, x, y, w, h, transform, effectMask & 0x1e0, effectParams[6][0], 0, true);
			}
		} else if ((effectMask & 0x80) != 0) {
			if (Settings.useSpriteEffectOverlay) {
				return applyAdditiveIndexed(g, src, pal, dst, x, y, w, h, transform, effectMask & 0x1e0, effectParams[7][0], effectParams[7][1], true);
			}
		} else if ((effectMask & 0x100) != 0) {
			if (Settings.useSpriteEffectColorDodge) {
				return applyAdditiveIndexed(g, src, pal, dst, x, y, w, h, transform, effectMask & 0x1e0, effectParams[8][0], 0, true);
			}
		} else if ((effectMask & 0x4000) != 0) {
			if (Settings.useSpriteEffectStencil) {
				return applyStencilIndexed(g, src, pal, dst, w * h, effectParams[14][0], interpol, trans);
			}
		} else if ((effectMask & 0x8000) != 0 && Settings.useSpriteEffectPerspective) {
			if (effectParams[15][0] == 1) {
				GameDebug.logLine("PFX_ProcessXPerspective not implemented yet!");
			} else {
				if (effectParams[15][0] == 2) {
					return renderPerspective(g, src, pal, dst, x, y, w, h, effectParams[15][1], effectParams[15][2],
							effectParams[15][4], effectParams[15][6], transform);
				}
				GameDebug.logLine("PFX_ProcessSpriteEffects Perspective transformation used but type not set!");
			}
		}
		return null;
	}

	/**
	 * Draws palette indexed data as a quadrilateral with vertical left and right edges, in batches of columns.
	 *
	 * @param x           the left edge
	 * @param y           the top of the left edge
	 * @param w           the source width
	 * @param h           the source height
	 * @param rightX      the right edge
	 * @param rightTop    the top of the right edge
	 * @param rightBottom the bottom of the right edge
	 * @param leftBottom  the bottom of the left edge
	 * @param transform   the transform flags, bit 0 mirrors horizontally
	 * @return always null
	 */
	static final int[] renderPerspective(Graphics g, byte[] src, int[] pal, int[] dst, int x, int y, int w, int h, int rightX, int rightTop, int rightBottom, int leftBottom, int transform) {
		int minX = 0;
		int unusedY = 0;
		int spanW = getScreenWidth();
		int spanH = getScreenHeight();
		if (Settings.useRotatedCoordinates) {
			int tmp = w;
			w = h;
			h = tmp;
			int tmpY = y;
			y = spanH - x - h;
			x = tmpY;
		}
		// Only a quad with positive width and edges that are not inverted is drawn.
		if (rightX > x && leftBottom >= y && rightBottom >= rightTop) {
			if (rightX > minX && x < spanW) {
				int cols = rightX - x;
				int fullCols = cols;
				int srcWFixed = toFixedPoint(w);
				// Source step per output column: 64 source columns over 128 output columns is half
				// a column each.
				int srcXStep = srcWFixed / fullCols;
				int srcXFixed = 0;
				if ((transform & 1) != 0) {
					// Mirrored: starts at the last source column and walks backwards.
					srcXFixed = srcWFixed - fixedOne;
					srcXStep = -srcXStep;
				}
				int topStep = toFixedPoint(rightTop - y) / fullCols;
				int bottomStep = toFixedPoint(rightBottom - leftBottom) / fullCols;
				int colsPerRow = 0;
				if (rightTop != y) {
					// Columns per row of rise on the top edge, used to skip columns whose top lies
					// below the screen.
					colsPerRow = toFixedPoint(fullCols) / abs(rightTop - y);
				}
				int topFixed = toFixedPoint(y);
				int bottomFixed = toFixedPoint(leftBottom);
				// Clip at the left edge
				if (x < minX) {
					int skip = minX - x;
					cols -= skip;
					srcXFixed += srcXStep * skip;
					if (srcXFixed < 0 || srcXFixed >= srcWFixed) {
						return null;
					}
					int newTopFixed = topFixed + topStep * skip;
					bottomFixed += bottomStep * skip;
					y = fromFixedPoint(newTopFixed);
					leftBottom = fromFixedPoint(bottomFixed);
					x = minX;
				}
				int srcCol = fromFixedPoint(srcXFixed);
				if (srcCol >= 0 && srcCol < w && cols > 0) {
					// Clip at the right edge
					if (rightX > spanW) {
						int skip = rightX - spanW;
						cols -= skip;
						rightTop = fromFixedPoint(toFixedPoint(rightTop) - topStep * skip);
						rightBottom = fromFixedPoint(toFixedPoint(rightBottom) - bottomStep * skip);
						rightX = spanW;
					}
					if (y >= spanH) {
						int skip = fromFixedPoint((y - spanH + 1) * colsPerRow);
						cols -= skip;
						x += skip;
						srcXFixed += srcXStep * skip;
						if (srcXFixed < 0 || srcXFixed >= srcWFixed) {
							return null;
						}
						leftBottom = fromFixedPoint(bottomFixed + bottomStep * skip);
						y = spanH - 1;
						toFixedPoint(y);
					}
					if (rightTop >= spanH) {
						int skip = fromFixedPoint((rightTop - spanH + 1) * colsPerRow);
						cols -= skip;
						rightX = x + cols;
						rightBottom = fromFixedPoint(toFixedPoint(rightBottom) - bottomStep * skip);
						rightTop = spanH - 1;
					}
					if (cols <= 0) {
						return null;
					}
					int minY = Math.min(y, rightTop);
					int maxY = Math.max(rightBottom, leftBottom);
					if (maxY > spanH) {
						maxY = spanH;
					}
					int spanRows = maxY - minY;
					if (spanRows <= 0) {
						return null;
					}
					// Each batch holds as many columns as fit in dst at spanRows rows each. The
					// remaining columns are drawn after the loop.
					int colsPerBatch = dst.length / spanRows;
					int batches = (rightX - x) / colsPerBatch;
					int prevTop = y;
					int prevBottom = leftBottom;
					for (int b = 0; b < batches; b++) {
						int nextTop = y + (rightTop - y) * colsPerBatch * (b + 1) / cols;
						int nextBottom = leftBottom + (rightBottom - leftBottom) * colsPerBatch * (b + 1) / cols;
						int top = min(prevTop, nextTop);
						int bottom = max(nextBottom, prevBottom);
						if (bottom > spanH) {
							bottom = spanH;
						}
						int rows = bottom - top;
						// Each batch continues from the source x where the previous batch ended.
						srcXFixed = warpScanlines(dst, src, pal, colsPerBatch, rows, w, h, srcXFixed, x + colsPerBatch * b, x + colsPerBatch * (b + 1), top, bottom,
								toFixedPoint(prevTop), toFixedPoint(prevBottom), srcXStep, topStep, bottomStep);
						if (Settings.useRotatedCoordinates) {
							PixelEffects.writePixelData(g, dst, 0, rows, spanH - top - rows, x + colsPerBatch * b, rows, colsPerBatch, true);
						} else {
							PixelEffects.writePixelData(g, dst, 0, colsPerBatch, x + colsPerBatch * b, top, colsPerBatch, rows, true);
						}
						prevTop = nextTop;
						prevBottom = nextBottom;
					}
					int rest = cols - colsPerBatch * batches;
					if (rest > 0) {
						int nextTop = rightTop;
						int nextBottom = rightBottom;
						int top = min(prevTop, nextTop);
						int bottom = max(nextBottom, prevBottom);
						if (bottom > spanH) {
							bottom = spanH;
						}
						int rows = bottom - top;
						warpScanlines(dst, src, pal, rest, rows, w, h, srcXFixed, x + colsPerBatch * batches, rightX, top, bottom,
								toFixedPoint(prevTop), toFixedPoint(prevBottom), srcXStep, topStep, bottomStep);
						if (Settings.useRotatedCoordinates) {
							PixelEffects.writePixelData(g, dst, 0, rows, spanH - top - rows, x + colsPerBatch * batches, rows, rest, true);
						} else {
							PixelEffects.writePixelData(g, dst, 0, rest, x + colsPerBatch * batches, top, rest, rows, true);
						}
					}
					return null;
				}
				return null;
			}
			return null;
		}
		return null;
	}

	static final int[] applyAdditiveIndexed(Graphics g, byte[] src, int[] pal, int[] dst, int x, int y, int w, int h, int transform, int param1, int param2, int param3, boolean trans) {
		GameDebug.logLine("WARNING: ADDITIVE/MULTIPLICATIVE/OVERLAY effects are NOT OPTIMIZED yet for Palette Index Cache. It will get the ARGB array first and then apply the effect");
		return PfxEffects.drawClipped(g, PfxEffects.applyPalette(src, pal, dst), dst, x, y, w, h, transform, param1, param2, param3, trans);
	}

	/**
	 * Draws a rectangle with a color gradient. The direction is 4 or 8 for horizontal and 16 or 32 for vertical gradients.
	 */
	static void drawGradientRect(Graphics g, int x, int y, int w, int h, int clrStart, int clrEnd, int direction) {
		int cSHR = ((clrStart >> 16) & 0xff);
		int cSHG = ((clrStart >> 8) & 0xff);
		int cSHB = ((clrStart >> 0) & 0xff);

		int cEHR = ((clrEnd >> 16) & 0xff);
		int cEHG = ((clrEnd >> 8) & 0xff);
		int cEHB = ((clrEnd >> 0) & 0xff);

		int deltaR = cEHR - cSHR;
		int deltaG = cEHG - cSHG;
		int deltaB = cEHB - cSHB;

		int x2 = x + w - 1;
		int y2 = y + h - 1;

		// Fixed point color components
		int fR = (cSHR << 16);
		int fG = (cSHG << 16);
		int fB = (cSHB << 16);

		// Any other direction draws nothing.
		if (direction == 4) {
			// Start color on the right
			int w2 = (x2 - x);
			int dR = (deltaR << 16) / w2;
			int dG = (deltaG << 16) / w2;
			int dB = (deltaB << 16) / w2;

			for (int j = x2; j >= x; j--) {
				setRgbColor(g, fR >> 16, fG >> 16, fB >> 16);
				drawLine(g, j, y, j, y2);
				fR = fR + dR;
				fG = fG + dG;
				fB = fB + dB;
			}
		} else if (direction == 8) {
			// Start color on the left
			int w2 = (x2 - x);
			int dR = (deltaR << 16) / w2;
			int dG = (deltaG << 16) / w2;
			int dB = (deltaB << 16) / w2;

			for (int j = x; j <= x2; j++) {
				setRgbColor(g, fR >> 16, fG >> 16, fB >> 16);
				drawLine(g, j, y, j, y2);
				fR = fR + dR;
				fG = fG + dG;
				fB = fB + dB;
			}
		} else if (direction == 16) {
			// Start color at the bottom
			int h2 = (y2 - y);
			int dR = (deltaR << 16) / h2;
			int dG = (deltaG << 16) / h2;
			int dB = (deltaB << 16) / h2;

			for (int i = y2; i >= y; i--) {
				setRgbColor(g, fR >> 16, fG >> 16, fB >> 16);
				drawLine(g, x, i, x2, i);
				fR = fR + dR;
				fG = fG + dG;
				fB = fB + dB;
			}
		} else if (direction == 32) {
			// Start color at the top
			int h2 = (y2 - y);
			int dR = (deltaR << 16) / h2;
			int dG = (deltaG << 16) / h2;
			int dB = (deltaB << 16) / h2;

			for (int i = y; i <= y2; i++) {
				setRgbColor(g, fR >> 16, fG >> 16, fB >> 16);
				drawLine(g, x, i, x2, i);
				fR = fR + dR;
				fG = fG + dG;
				fB = fB + dB;
			}
		}
	}


	public void addCommand(Command cmd) {
		// With multiple pointers the "GLSetPointer" command selects the current pointer
		if (!Settings.useTouchScreen || (Settings.numPointers <= 1)
				|| !"GLSetPointer".equals(cmd.getLabel())) {
			super.addCommand(cmd);
		} else {
			PfxEffects.setCurrentPointer(cmd.getCommandType());
		}
	}


	static void pointerStateChanged(int p, int stOld, int stNew) {
		if (Settings.useTouchScreen) {
			if (p >= Settings.numPointers) {
				GameDebug.assertCondition(false, "Pointer_ChangeStateCallback: pointer ID " + p + " out of range.  Change GLLibConfig.touchScreen_numPointers.");
			}

			if (Settings.numPointers <= 1) {
				PfxEffects.setPointerPosition(stOld, stNew);
			}
		}
	}


	/**
	 * Sets a pointer to a new state.
	 */
	static void switchPointerState(int p, int st) {
		if (Settings.useTouchScreen) {
			if (p >= Settings.numPointers) {
				GameDebug.assertCondition(false, "Pointer_SwitchState: pointer ID " + p + " out of range.  Change GLLibConfig.touchScreen_numPointers.");
			}

			if (Settings.numPointers > 1) {
				// The states are 0 idle, 1 pressed, 2 released, 3 dragged and 4 down, as read by
				// the isPointer methods. Pointer 0 is mirrored into pointerState0.
				pointerStateChanged(p, pointerStates[p], st);
				pointerStates[p] = st;

				if (p == 0) {
					pointerState0 = st;
				}
			} else {
				PfxEffects.setPointerPosition(pointerState0, st);
				pointerState0 = st;
			}
		}
	}


	static void adjustPointerRotation(int p) {
		if (Settings.useTouchScreen) {
			if (p >= Settings.numPointers) {
				GameDebug.assertCondition(false, "Pointer_AdjustToRotatedCoordinates: pointer ID " + p + " out of range.  Change GLLibConfig.touchScreen_numPointers.");
			}
			if (Settings.numPointers > 1) {
				// Switch x and y
				int temp = pointerYs[p];
				// Rotated: the new x is the old y, and the new y is screen height - old x.
				// Example: height 320 turns a touch at (10, 50) into (50, 310).
				pointerYs[p] = getScreenHeight() - pointerXs[p];
				pointerXs[p] = temp;
			}
			if (p == 0) {
				int temp = pointerY0;
				pointerY0 = getScreenHeight() - pointerX0;
				pointerX0 = temp;
			}
		}
	}


	protected void pointerReleased(int x, int y) {
		handlePointerReleased(defaultPointerId, x, y);
	}


	void handlePointerReleased(int pointerId, int x, int y) {
		if (Settings.useTouchScreen) {
			if (pointerId >= Settings.numPointers) {
				GameDebug.assertCondition(false, "pointerReleased: pointer ID " + pointerId + " out of range.  Change GLLibConfig.touchScreen_numPointers.");
			}

			if (Settings.numPointers > 1) {
				if (pointerId == 0) {
					// Pointer 0 is also kept in the single-pointer fields.
					pointerX0 = x;
					pointerY0 = y;
				}
				pointerXs[pointerId] = x;
				pointerYs[pointerId] = y;

				if (Settings.useRotatedCoordinates || Settings.useRotateBuffer) {
					adjustPointerRotation(pointerId);
				}

				pointerReleasedArr[pointerId] = true;

				if (pointerId == 0) {
					pointerReleased0 = true;
				}
			} else {
				pointerX0 = x;
				pointerY0 = y;

				if (Settings.useRotatedCoordinates || Settings.useRotateBuffer) {
					PfxEffects.adjustFirstPointerRotation();
				}

				pointerReleased0 = true;
			}
		}
	}


	protected void pointerPressed(int x, int y) {
		handlePointerPressed(defaultPointerId, x, y);
	}


	void handlePointerPressed(int pointerId, int x, int y) {
		if (Settings.useTouchScreen) {
			if (pointerId >= Settings.numPointers) {
				GameDebug.assertCondition(false, "pointerPressed: pointer ID " + pointerId + " out of range.  Change GLLibConfig.touchScreen_numPointers.");
			}

			if (Settings.numPointers > 1) {
				if (pointerId == 0) {
					pointerX0 = x;
					pointerY0 = y;
				}

				pointerXs[pointerId] = x;
				pointerYs[pointerId] = y;

				if (Settings.useRotatedCoordinates || Settings.useRotateBuffer) {
					adjustPointerRotation(pointerId);
				}

				pointerPressedArr[pointerId] = true;

				if (pointerId == 0) {
					pointerPressed0 = true;
				}
			} else {
				pointerX0 = x;
				pointerY0 = y;

				if (Settings.useRotatedCoordinates || Settings.useRotateBuffer) {
					PfxEffects.adjustFirstPointerRotation();
				}

				pointerPressed0 = true;
			}
		}
	}


	protected void pointerDragged(int x, int y) {
		handlePointerDragged(defaultPointerId, x, y);
	}


	void handlePointerDragged(int pointerId, int x, int y) {
		if (Settings.useTouchScreen) {
			if (pointerId >= Settings.numPointers) {
				GameDebug.assertCondition(false, "pointerDragged: pointer ID " + pointerId + " out of range.  Change GLLibConfig.touchScreen_numPointers.");
			}

			if (Settings.numPointers > 1) {
				if (pointerId == 0) {
					pointerX0 = x;
					pointerY0 = y;
				}

				pointerXs[pointerId] = x;
				pointerYs[pointerId] = y;

				if (Settings.useRotatedCoordinates || Settings.useRotateBuffer) {
					adjustPointerRotation(pointerId);
				}

				pointerDraggedArr[pointerId] = true;

				if (pointerId == 0) {
					pointerDragged0 = true;
				}
			} else {
				pointerX0 = x;
				pointerY0 = y;

				if (Settings.useRotatedCoordinates || Settings.useRotateBuffer) {
					PfxEffects.adjustFirstPointerRotation();
				}

				pointerDragged0 = true;
			}
		}
	}


	static final boolean isPointerReleased(int p) {
		if (Settings.useTouchScreen) {
			if (p >= Settings.numPointers) {
				GameDebug.assertCondition(false, "Pointer_IsReleased: pointer ID " + p + " out of range.  Change GLLibConfig.touchScreen_numPointers.");
			}
			if (Settings.numPointers > 1) {
				return pointerStates[p] == 2;
			}
			return pointerState0 == 2;
		}
		return false;
	}


	static final boolean isPointerPressed(int p) {
		if (Settings.useTouchScreen) {
			if (p >= Settings.numPointers) {
				GameDebug.assertCondition(false, "Pointer_IsPressed: pointer ID " + p + " out of range.  Change GLLibConfig.touchScreen_numPointers.");
			}
			if (Settings.numPointers > 1) {
				return pointerStates[p] == 1;
			}
			return pointerState0 == 1;
		}
		return false;
	}


	static final boolean isPointerDragged(int p) {
		if (Settings.useTouchScreen) {
			if (p >= Settings.numPointers) {
				GameDebug.assertCondition(false, "Pointer_IsDragged: pointer ID " + p + " out of range.  Change GLLibConfig.touchScreen_numPointers.");
			}
			if (Settings.numPointers > 1) {
				return pointerStates[p] == 3;
			}
			return pointerState0 == 3;
		}
		return false;
	}


	static final boolean isPointerIdle(int p) {
		if (Settings.useTouchScreen) {
			if (p >= Settings.numPointers) {
				GameDebug.assertCondition(false, "Pointer_IsIdle: pointer ID " + p + " out of range.  Change GLLibConfig.touchScreen_numPointers.");
			}
			if (Settings.numPointers > 1) {
				return pointerStates[p] == 0;
			}
			return pointerState0 == 0;
		}
		return false;
	}


	static final boolean isPointerDown(int p) {
		if (Settings.useTouchScreen) {
			if (p >= Settings.numPointers) {
				GameDebug.assertCondition(false, "Pointer_IsDown: pointer ID " + p + " out of range.  Change GLLibConfig.touchScreen_numPointers.");
			}
			if (Settings.numPointers > 1) {
				return pointerStates[p] == 4;
			}
			return pointerState0 == 4;
		}
		return false;
	}


	/**
	 * Returns whether the pointer is pressed, down or dragged.
	 */
	static final boolean isPointerHeldDown(int p) {
		if (Settings.useTouchScreen) {
			if (p >= Settings.numPointers) {
				GameDebug.assertCondition(false, "Pointer_IsHeldDown: pointer ID " + p + " out of range.  Change GLLibConfig.touchScreen_numPointers.");
			}
			if (Settings.numPointers > 1) {
				int state = pointerStates[p];
				return state == 4 || state == 1 || state == 3;
			}
			return pointerState0 == 4 || pointerState0 == 1 || pointerState0 == 3;
		}
		return false;
	}


	/**
	 * Checks whether the first pointer is inside the rectangle {x, y, width, height}.
	 */
	static final boolean isPointerInRect(int[] rect) {
		if (Settings.useTouchScreen) {
			if (rect == null) {
				GameDebug.assertCondition(false, "Pointer_IsInRect: rect array parameter is null");
			}
			if (rect.length != 4) {
				GameDebug.assertCondition(false, "Pointer_IsInRect: rect array length must be 4 (rect[0] = x, rect[1] = y, rect[2] = width, rect[3] = height)");
			}

			return isPointerInArea(rect[0], rect[1], rect[2], rect[3]);
		}
		return false;
	}


	/**
	 * Always tests pointer 0.
	 */
	static final boolean isPointerInArea(int x, int y, int width, int height) {
		if (Settings.useTouchScreen) {
			if (Settings.numPointers > 1) {
				return isPointerInRectState(0, pointerStates[0], x, y, width, height);
			}
			return isPointerInRectState(0, pointerState0, x, y, width, height);
		}
		return false;
	}


	/**
	 * Checks whether a pointer is strictly inside the rectangle and in the given state.
	 */
	static boolean isPointerInRectState(int pointer, int state, int x, int y, int width, int height) {
		if (Settings.useTouchScreen) {
			if (pointer >= Settings.numPointers) {
				GameDebug.assertCondition(false, "Pointer_IsInRect: pointer ID " + pointer + " out of range.  Change GLLibConfig.touchScreen_numPointers.");
			}

			boolean hit = false;
			if (Settings.numPointers > 1) {
				// Edges are excluded: with x 0 and width 10, only x 1..9 hit.
				if (pointerXs[pointer] > x && pointerXs[pointer] < x + width && pointerYs[pointer] > y && pointerYs[pointer] < y + height) {
					switch (state) {
						case 0:
							hit = isPointerIdle(pointer);
							break;
						case 1:
							hit = isPointerPressed(pointer);
							break;
						case 2:
							hit = isPointerReleased(pointer);
							break;
						case 3:
							hit = isPointerDragged(pointer);
							break;
						case 4:
							hit = isPointerDown(pointer);
							break;
						default:
							break;
					}
				}
			} else if (pointerX0 > x && pointerX0 < x + width && pointerY0 > y && pointerY0 < y + height) {
				switch (state) {
					case 0:
						hit = PfxEffects.isFirstPointerIdle();
						break;
					case 1:
						hit = PfxEffects.isFirstPointerPressed();
						break;
					case 2:
						hit = PfxEffects.isFirstPointerReleased();
						break;
					case 3:
						hit = PfxEffects.isFirstPointerDragged();
						break;
					case 4:
						hit = PfxEffects.isFirstPointerDown();
						break;
					default:
						break;
				}
			}
			return hit;
		}
		return false;
	}


	/**
	 * Draws an anti-aliased line, blending the alpha from alphaStart to alphaEnd. Stops after leaving the clip.
	 */
	static void drawAlphaLine(Graphics g, int xStart, int yStart, int xEnd, int yEnd, int color, int alphaStart, int alphaEnd) {
		int dx = xEnd - xStart;
		int dy = yEnd - yStart;
		int unused = 0;

		// Steps along the longer axis one pixel at a time, so each step moves at most one pixel on
		// the other axis.
		if (((dx < 0) ? -dx : dx) > ((dy < 0) ? -dy : dy)) {
			// Always draw left to right
			if (xEnd < xStart) {
				// The alphas swap together with the endpoints, so each end keeps its own alpha.
				int tt = xStart;
				xStart = xEnd;
				xEnd = tt;
				tt = yStart;
				yStart = yEnd;
				yEnd = tt;
				tt = alphaStart;
				alphaStart = alphaEnd;
				alphaEnd = tt;
			}

			int w = xEnd - xStart;
			int h = yEnd - yStart;
			int slope = 0;
			if (w != 0) {
				slope = (h << 16) / w;
			}
			int startX = xStart;
			int startYFixed = (yStart << 16) + slope * (startX - xStart);
			int firstX = startX;
			int firstYFixed = startYFixed;
			int yFixed = startYFixed + slope;
			int lastX = xEnd;
			int lastYFixed = (yEnd << 16) + slope * (lastX - xEnd);
			int endX = lastX;
			int alphaStep = 0;
			if (w != 0) {
				alphaStep = (alphaEnd - alphaStart << 16) / w;
			}

			int[] tmp = PixelBufferPool.getIntPixelBuffer(null);

			int at = alphaStart << 16;
			int drawn = 0;
			int origin = firstX;
			// Starts at the clip's left edge, advancing y and alpha by the number of skipped
			// steps.
			int from = firstX > getClipX(g) ? firstX : getClipX(g);
			int to = endX < getClipX(g) + getClipWidth(g) ? endX : getClipX(g) + getClipWidth(g);
			int skip = from - origin;
			int yy = yFixed + slope * skip;
			int aa = at + alphaStep * skip;
			int clipBottom = getClipY(g) + getClipHeight(g);
			int clipTop = getClipY(g);

			for (int x = from; x < to; x++) {
				int y = yy >> 16;

				if (y >= clipTop && y < clipBottom) {
					drawn = 1;
					int frac = yy & 0xFFFF;
					// Two vertically adjacent pixels share the coverage
					tmp[0] = (65535 - frac >> 8) * aa & ~0xffffff | color;
					tmp[1] = (frac >> 8) * aa & ~0xffffff | color;
					DrawUtil.drawRgb(g, tmp, 0, 1, x, y, 1, 2, true);
					yy += slope;
					aa += alphaStep;
				} else {
					yy += slope;
					aa += alphaStep;
					// A straight line crosses the clip edge only once on the way out, so after
					// drawing, the first step outside means the rest is outside too.
					if (drawn != 0) {
						return;
					}
				}
			}
		} else {
			// Always draw top to bottom
			if (yEnd < yStart) {
				int tt = xStart;
				xStart = xEnd;
				xEnd = tt;
				tt = yStart;
				yStart = yEnd;
				yEnd = tt;
				tt = alphaStart;
				alphaStart = alphaEnd;
				alphaEnd = tt;
			}

			int w = xEnd - xStart;
			int h = yEnd - yStart;
			int slope = 0;
			if (h != 0) {
				slope = (w << 16) / h;
			}
			int startY = yStart;
			int startXFixed = (xStart << 16) + slope * (startY - yStart);
			int firstY = startY;
			int firstXFixed = startXFixed;
			int xFixed = startXFixed + slope;
			int lastY = yEnd;
			int lastXFixed = (xEnd << 16) + slope * (lastY - yEnd);
			int endY = lastY;
			int alphaStep = 0;
			if (h != 0) {
				alphaStep = (alphaEnd - alphaStart << 16) / h;
			}
			int at = alphaStart << 16;
			int[] alphas = Sprite.rgbBuffer;
			int drawn = 0;
			int origin = firstY;
			int from = firstY > getClipY(g) ? firstY : getClipY(g);
			int to = endY < getClipY(g) + getClipHeight(g) ? endY : getClipY(g) + getClipHeight(g);
			int skip = from - origin;
			int xx = xFixed + slope * skip;
			int aa = at + alphaStep * skip;
			int clipRight = getClipX(g) + getClipWidth(g);
			int clipLeft = getClipX(g);

			for (int y = from; y < to; y++) {
				int x = xx >> 16;

				if (x >= clipLeft && x < clipRight) {
					drawn = 1;
					int frac = xx & 0xFFFF;
					// Two horizontally adjacent pixels share the coverage
					alphas[0] = (65535 - frac >> 8) * aa & ~0xffffff | color;
					alphas[1] = (frac >> 8) * aa & ~0xffffff | color;
					DrawUtil.drawRgb(g, alphas, 0, 2, x, y, 2, 1, true);
					xx += slope;
					aa += alphaStep;
				} else {
					xx += slope;
					aa += alphaStep;
					if (drawn != 0) {
						return;
					}
				}
			}
		}
	}


	/** Checks the configuration and logs every failed requirement */
	static final void assertConfig() {
		// Reset so that each run of the checks starts clean.
		assertFailed = false;

		assertCondition(Settings.usePixelFormat1 || Settings.usePixelFormat2 || Settings.usePixelFormat3 || Settings.usePixelFormat4
						|| Settings.usePixelFormat5 || Settings.usePixelFormat6,
				"GLLibConfig Assert: Must have at least one PixelFormat enabled, see sprite_usePixelFormat*");
		assertCondition(Settings.useEncodeFormat1 || Settings.useEncodeFormat2 || Settings.useEncodeFormat3 || Settings.useEncodeFormat7
						|| Settings.useEncodeFormat4 || Settings.useEncodeFormat5 || Settings.useEncodeFormat6 || Settings.useEncodeFormat10
						|| Settings.useEncodeFormat11 || Settings.useEncodeFormat12 || Settings.useEncodeFormat8 || Settings.useEncodeFormat9,
				"GLLibConfig Assert: Must have at least one EncodeFormat enabled, see sprite_useEncodeFormat*");
		assertCondition(!Settings.useCacheFramesWithCustomBlit || Settings.allowPixelArrayGraphics,
				"GLLibConfig Assert: sprite_useCacheFramesWithCustomBlit is TRUE but sprite_allowPixelArrayGraphics is FALSE!");
		assertCondition(Settings.useCreateRGB || Settings.useNokiaUISprites || Settings.usePngBuffer,
				"GLLibConfig Assert: No way to create module, must have one of the following be true: sprite_useCreateRGB or sprite_useNokiaUI or sprite_useDynamicPng");
		assertCondition(!Settings.newTextRendering || Settings.useMultipleModuleTypes || Settings.convertMarkersToImageTypes,
				"GLLibConfig Assert: sprite_newTextRendering is TRUE but both sprite_useMultipleModuleTypes and sprite_convertMarkersToImageTypes are FALSE! Strings will not work correctly!!");
		assertCondition(!Settings.useSingleArrayForFMAF || !Settings.useFMPalette,
				"GLLibConfig Assert: sprite_useFMPalette is not supported when sprite_useSingleArrayForFMAF is true!");
		assertCondition(!Settings.useSingleArrayForFMAF || !Settings.useFMOffShort,
				"GLLibConfig Assert: sprite_useFMOffShort is not supported when sprite_useSingleArrayForFMAF is true!");
		assertCondition(!Settings.useFMOffShort || !Settings.allowFMOffShort,
				"GLLibConfig Assert: Using both sprite_useFMOffShort sprite_allowFMOffShort, can't be used together! Select one of them or none.");
		assertCondition(!Settings.usePrecomputedFrameRect || !Settings.alwaysBsSkipFrameRc || Settings.useOperationRect,
				"GLLibConfig Assert: Using sprite_usePrecomputedFrameRect, must either disable sprite_alwaysBsSkipFrameRc and not export any spirtes like this, or enable sprite_useOperationRect");
		assertCondition(!Settings.useLoadImageWithoutTransf || !Settings.useTransfRot,
				"GLLibConfig Assert: Using both sprite_useLoadImageWithoutTransf sprite_useTransfRot, can't be used together!");
		assertCondition(!Settings.useLoadImageWithoutTransf || !Settings.useTransfFlip,
				"GLLibConfig Assert: Using both sprite_useLoadImageWithoutTransf sprite_useTransfFlip, can't be used together!");
		assertCondition(!Settings.useLoadImageWithoutTransf || !Settings.useTransMappings,
				"GLLibConfig Assert: Using both sprite_useLoadImageWithoutTransf sprite_useTransMappings, can't be used together!");
		if (Settings.useSound) {
			assertCondition(!Settings.useRealizedPlayers || Settings.useCachedPlayers,
					"GLLibConfig Assert: sound_useRealizedPlayers is TRUE, you must set sound_useCachedPlayers to TRUE");
			assertCondition(!Settings.usePrefetchedPlayers || Settings.useCachedPlayers,
					"GLLibConfig Assert: sound_usePrefetchedPlayers is TRUE, you must set sound_useCachedPlayers to TRUE");
		}
		assertCondition(!Settings.useFullScreenEffectBlur || Settings.useScreenBuffer || Settings.allowPixelArrayGraphics || Settings.useNokiaUI,
				"GLLibConfig Assert: pfx_useFullScreenEffectBlur is TRUE but no way to access screen, set pfx_useScreenBuffer to TRUE!");
		assertCondition(!Settings.useFullScreenEffectBlend || Settings.useScreenBuffer || Settings.allowPixelArrayGraphics || Settings.useNokiaUI,
				"GLLibConfig Assert: pfx_useFullScreenEffectBlend is TRUE but no way to access screen, set pfx_useScreenBuffer to TRUE!");
		assertCondition(!Settings.useFullScreenEffectAdditive || Settings.useScreenBuffer || Settings.allowPixelArrayGraphics || Settings.useNokiaUI,
				"GLLibConfig Assert: pfx_useFullScreenEffectAdditive is TRUE but no way to access screen, set pfx_useScreenBuffer to TRUE!");
		assertCondition(!Settings.useFullScreenEffectSubtractive || Settings.useScreenBuffer || Settings.allowPixelArrayGraphics || Settings.useNokiaUI,
				"GLLibConfig Assert: pfx_useFullScreenEffectSubtractive is TRUE but no way to access screen, set pfx_useScreenBuffer to TRUE!");
		assertCondition(!Settings.useFullScreenEffectMultiplicative || Settings.useScreenBuffer || Settings.allowPixelArrayGraphics || Settings.useNokiaUI,
				"GLLibConfig Assert: pfx_useFullScreenEffectMultiplicative is TRUE but no way to access screen, set pfx_useScreenBuffer to TRUE!");
		assertCondition(!Settings.useEffectGlow || Settings.useScreenBuffer || Settings.allowPixelArrayGraphics || Settings.useNokiaUI,
				"GLLibConfig Assert: pfx_useEffectGlow is TRUE but no way to access screen, set pfx_useScreenBuffer to TRUE!");
		assertCondition(!Settings.useSpriteEffectAdditive || Settings.useScreenBuffer || Settings.allowPixelArrayGraphics || Settings.useNokiaUI,
				"GLLibConfig Assert: pfx_useSpriteEffectAdditive is TRUE but no way to access screen, set pfx_useScreenBuffer to TRUE!");
		assertCondition(!Settings.useSpriteEffectMultiplicative || Settings.useScreenBuffer || Settings.allowPixelArrayGraphics || Settings.useNokiaUI,
				"GLLibConfig Assert: pfx_useSpriteEffectMultiplicative is TRUE but no way to access screen, set pfx_useScreenBuffer to TRUE!");

		if (assertFailed) {
			GameDebug.logLine("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			GameDebug.logLine("!!!!!            GLLibConfig Assertions Failed                     !!!!!");
			GameDebug.logLine("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}


	/**
	 * Logs the message and sets {@link #assertFailed} if the condition is false.
	 *
	 * @param condition the condition that must hold
	 * @param msgString the message to log
	 */
	static final void assertCondition(boolean condition, String msgString) {
		if (!condition) {
			// The banner is printed once, before the first failure message.
			if (!assertFailed) {
				GameDebug.logLine("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			}
			assertFailed = true;
			GameDebug.logLine(msgString);
		}
	}

}
