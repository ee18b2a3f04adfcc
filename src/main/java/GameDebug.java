/*
 * Shared runtime support built on GameLoopBase state. It covers key code remapping tables, a
 * seeded random source, table-driven cosine and fixed-point maths, and an on-screen debug console
 * with touch zones. It also keeps a file log buffer and handles assert and warning output plus key
 * polling. loadMathTables must fill workBufferA before sine or lookupCosine, and seedRandom must
 * run before randomRange. The console stores its lines in stringTable with cacheHitCount as the
 * count and cacheMissCount as the first visible line; loadingFlag selects whether the lines or
 * only a banner are drawn. logLine sends each message to stdout, and optionally to the console and
 * the file buffer.
 */
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class GameDebug {

    /**
     * Maps key code i to j in the soft-key table or the key-code table, replacing any earlier
     * mapping. initCaches must have created both tables first.
     */
    public static void putDebugValue(boolean softKeys, int i, int j) {
        Integer key = new Integer(i);
        Hashtable table;
        if (softKeys) {
            table = GameLoopBase.softKeyMap;
        } else {
            table = GameLoopBase.keyCodeMap;
        }
        if (table.get(key) != null) {
            table.remove(key);
        }
        table.put(key, new Integer(j));
    }

    public static void initCaches() {
        GameLoopBase.softKeyMap = new Hashtable();
        GameLoopBase.keyCodeMap = new Hashtable();
    }

    /**
     * Creates the shared Random on first use and reseeds it afterwards, so the same seed repeats
     * the same sequence.
     */
    static final void seedRandom(long l) {
        if (GameLoopBase.random == null) {
            GameLoopBase.random = new Random(l);
        } else {
            GameLoopBase.random.setSeed(l);
        }
    }

    /**
     * For i < j the result lies in i to j-1. For example, i=3, j=7 with nextInt -10 gives 10 % 4 =
     * 2, so 5. Equal bounds return that bound. A failed check only logs, so execution continues.
     */
    static int randomRange(int i, int j) {
        if (GameLoopBase.random == null) {
            assertCondition(false, "Math_Rand.GLLib mut be initialised prior to using this function");
        }
        if (i > j) {
            assertCondition(false, "Math_Rand.a must be <= b");
        }
        if (j != i) {
            int k = GameLoopBase.random.nextInt();
            if (k < 0) {
                k *= -1;
            }
            return i + (k % (j - i));
        } else {
            return j;
        }
    }

    /**
     * Converts degrees into table angle units. For example, if fixedAngleOne were 1024, 90 degrees
     * would give 256.
     */
    static final int degreeToTableIndex(int i) {
        return i * GameLoopBase.fixedAngleOne / 360;
    }

    /**
     * Uses sin(a) = cos(90° - a), so it reads the same quarter-wave cosine table.
     */
    static final int sine(int i) {
        if (GameLoopBase.workBufferA == null) {
            assertCondition(false, "!!ERROR!! Math_Sin.s_math_cosTable is null, call Math_Init first");
        }
        return lookupCosine(GameLoopBase.angle90 - i);
    }

    /**
     * workBufferA holds only the first quadrant, indices 0 to angle90. The other quadrants come
     * from cosine symmetry, so the negation below handles negative angles because cosine is even.
     */
    static int lookupCosine(int i) {
        if (GameLoopBase.workBufferA == null) {
            assertCondition(false, "!!ERROR!! Math_Cos.s_math_cosTable is null, call Math_Init first");
        }
        if (i < 0) {
            i *= -1;
        }
        // The mask wraps the angle into one full turn, which matches a modulo when angle360 is a
        // power of two.
        i &= GameLoopBase.angle360 - 1;
        if (i <= GameLoopBase.angle90) {
            return GameLoopBase.workBufferA[i];
        }
        // Example with angle360 1024: 600 is past angle180 (512), so it returns -table[88]; 900
        // falls in the last quadrant and returns table[124].
        if (i < GameLoopBase.angle180) {
            int j = GameLoopBase.angle180 - i;
            return -GameLoopBase.workBufferA[j];
        }
        if (i <= GameLoopBase.angle270) {
            int k = i - GameLoopBase.angle180;
            return -GameLoopBase.workBufferA[k];
        } else {
            int l = GameLoopBase.angle360 - i;
            return GameLoopBase.workBufferA[l];
        }
    }

    /**
     * Sums in a long so a result above Integer.MAX_VALUE can be reported before the cast truncates
     * it.
     */
    static final int fixedAdd(int i, int j) {
        long l = i;
        l += j;
        if (l > 0x7fffffff) {
            assertCondition(false, "Math_FixedPoint_Add(): Multiplication Integer Overflow");
        }
        return (int) l;
    }

    /**
     * Opens the named pack, loads the cosine table into workBufferA and a second table into
     * workBufferB, and then closes the pack. A negative index leaves that buffer null, and sine
     * and lookupCosine then assert.
     */
    static void loadMathTables(String s, int i, int j) throws Exception {
        if (s == null) {
            assertCondition(false, "Math_Init.packName is null");
        }
        GameLoopBase.openPack(s);
        if (i >= 0) {
            GameLoopBase.workBufferA = (int[]) (int[]) GameLoopBase.loadData(i);
        } else {
            GameLoopBase.workBufferA = null;
        }
        if (j >= 0) {
            GameLoopBase.workBufferB = (int[]) (int[]) GameLoopBase.loadData(j);
        } else {
            GameLoopBase.workBufferB = null;
        }
        GameLoopBase.closePack();
    }

    /**
     * Runs k Newton steps for the square root of i² + j², starting from 1. For 3 and 4, the sum 25
     * goes 1 → 13 → 7 → 5 → 5, so k = 4 is enough there.
     */
    static int integerSqrt(int i, int j, int k) {
        int l = i * i + j * j;
        int j1 = 1;
        for (int i1 = 0; i1 < k; i1++) {
            j1 += l / j1;
            j1 >>= 1;
        }

        return j1;
    }

    static final int fixedDivide(int i, int j) {
        if (j == 0) {
            assertCondition(false, "Math_FixedPoint_Divide(): Division by Zero");
        }
        // The dividend is shifted one extra bit so adding 1 before the final >> 1 rounds. If
        // fixedPointShift were 8, 1/3 would give 512/3 = 170, then 171 >> 1 = 85, which is about
        // 0.332.
        return (int) (((long) i << Settings.fixedPointShift << 1) / j + 1L) >> 1;
    }

    /**
     * Weighted sum of three coordinates with weights i1, 2*l and j1. Each weight is a product of
     * two fixed-point values, so the division removes twice the shift.
     */
    static final int interpolate(int i, int j, int k, int l, int i1, int j1) {
        return (i * i1 + 2 * j * l + k * j1) / (1 << Settings.fixedPointShift * 2);
    }

    /**
     * Quadratic Bézier point at fixed-point t = k1 with control points (i,j), (k,l) and (i1,j1).
     * The weights are (1-t)², 2t(1-t) and t². The x result goes to pendingFrame and the y result
     * to pendingFrameCount.
     */
    static void computeBezierPoint(int i, int j, int k, int l, int i1, int j1, int k1) {
        int l1 = k1 * k1;
        int j2 = GameLoopBase.fixedOne - k1;
        int k2 = j2 * j2;
        int l2 = j2 * k1;
        GameLoopBase.pendingFrame = interpolate(i, k, i1, l2, k2, l1);
        GameLoopBase.pendingFrameCount = interpolate(j, l, j1, l2, k2, l1);
    }

    /**
     * Each rectangle is given as corner pairs x0,y0,x1,y1 with inclusive edges. It is rejected
     * only when one lies fully beyond the other on an axis.
     */
    static final boolean rectsIntersect(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        if (i > k) {
            assertCondition(false, "Math_RectIntersect. Ax0 is bigger than Ax1");
        }
        if (j > l) {
            assertCondition(false, "Math_RectIntersect. Ay0 is bigger than Ay1");
        }
        if (i1 > k1) {
            assertCondition(false, "Math_RectIntersect. Bx0 is bigger than Bx1");
        }
        if (j1 > l1) {
            assertCondition(false, "Math_RectIntersect. By0 is bigger than By1");
        }
        // Strict comparisons make touching edges count: A spanning x 0 to 10 and B spanning 10 to
        // 20 do intersect.
        if (k < i1) {
            return false;
        }
        if (i > k1) {
            return false;
        }
        if (l < j1) {
            return false;
        }
        return j <= l1;
    }

    /**
     * Allocates the line buffer, and optionally the timestamp buffer, sized by consoleCapacity,
     * and resets the count and scroll position. All logged lines are lost.
     */
    static void initConsole() {
        if (Settings.screenConsoleEnabled) {
            System.out.println("WARNING: SCREEN CONSOLE SUPPORTED!");
            GameLoopBase.stringTable = new String[Settings.consoleCapacity];
            if (Settings.consoleShowTimes) {
                GameLoopBase.timeTable = new long[Settings.consoleCapacity];
            }
            GameLoopBase.cacheMissCount = 0;
            GameLoopBase.cacheHitCount = 0;
            if (Settings.consoleTouchZones) {
                // Four 50x50 corner squares: 0 top-left toggles the console, 1 top-right scrolls
                // up, 2 bottom-right scrolls down, and 3 bottom-left clears.
                GameLoopBase.frameTable = new int[4][4];
                GameLoopBase.frameTable[0] = new int[]{0, 0, 50, 50};
                GameLoopBase.frameTable[1] = new int[]{Settings.screenWidth - 50, 0, 50, 50};
                GameLoopBase.frameTable[2] = new int[]{Settings.screenWidth - 50, Settings.screenHeight - 50, 50, 50};
                GameLoopBase.frameTable[3] = new int[]{0, Settings.screenHeight - 50, 50, 50};
            }
        }
    }

    static void initConsoleIfEnabled() {
        if (Settings.screenConsoleEnabled) {
            initConsole();
        }
    }

    /**
     * Appends one line. When the buffer is full, the console is reset before storing, so the
     * buffer starts over rather than scrolling out old lines.
     */
    static void logDebug(Object obj) {
        if (Settings.screenConsoleEnabled) {
            if (GameLoopBase.stringTable == null) {
                initConsole();
            }
            if (GameLoopBase.cacheHitCount == Settings.consoleCapacity) {
                initConsole();
            }
            if (Settings.consoleShowTimes) {
                GameLoopBase.timeTable[GameLoopBase.cacheHitCount] = System.currentTimeMillis();
            }
            GameLoopBase.stringTable[GameLoopBase.cacheHitCount++] = obj.toString();
            // Auto-scroll keeps the newest lines visible. With 10 visible lines, the 11th entry
            // moves the first visible index to 1.
            if (Settings.consoleAutoScroll && GameLoopBase.cacheHitCount - GameLoopBase.cacheMissCount > Settings.consoleVisibleLines) {
                GameLoopBase.cacheMissCount++;
            }
        }
    }

    /**
     * Sets loadingFlag, which puts the console into the state where drawDebugConsole shows the
     * logged lines.
     */
    static void setConsolePaused() {
        GameLoopBase.loadingFlag = true;
    }

    /**
     * Buffers up to 300 lines. A full buffer is flushed to a file before the next line is added.
     * The append is synchronized on the buffer array.
     */
    static void logFile(Object obj) {
        if (Settings.fileLogEnabled) {
            if (GameLoopBase.nameTable == null) {
                GameLoopBase.nameTable = new String[300];
            }
            if (GameLoopBase.tableCount == GameLoopBase.nameTable.length) {
                flushLogToFile();
            }
            synchronized (GameLoopBase.nameTable) {
                GameLoopBase.nameTable[GameLoopBase.tableCount++] = obj.toString();
            }
        }
    }

    /**
     * Writes all buffered lines to a new text file in the device photos directory, when the
     * optional FileConnection API is present. The buffer count is reset afterwards in every case,
     * so lines are dropped when the API is missing or the write fails.
     */
    static void flushLogToFile() {
        if (Settings.fileLogEnabled) {
            try {
                String s = System.getProperty("microedition.io.file.FileConnection.version");
                if (s != null) {
                    s = System.getProperty("fileconn.dir.photos");
                    FileConnection fileconnection = (FileConnection) Connector.open(s);
                    boolean dirExists;
                    try {
                        dirExists = fileconnection.exists();
                    } finally {
                        fileconnection.close();
                    }
                    if (!dirExists) {
                        logDebug("Filelog. Write to file: couldn't open photo dir");
                    } else {
                        Date date = new Date(System.currentTimeMillis());
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        // Calendar fields 1, 2, 5, 11, 12 and 13 are year, month, day, hour,
                        // minute and second. The month is zero-based, so the name shows it one
                        // lower than the calendar month.
                        s = s + "/log_" + calendar.get(1) + "." + calendar.get(2) + "." + calendar.get(5) + "_" + calendar.get(11) + "." + calendar.get(12) + "." + calendar.get(13) + ".txt";
                        // Mode 3 is Connector.READ_WRITE, which create() and openDataOutputStream
                        // both need.
                        fileconnection = (FileConnection) Connector.open(s, 3);
                        try {
                            if (!fileconnection.exists()) {
                                fileconnection.create();
                            }
                            DataOutputStream dataoutputstream = fileconnection.openDataOutputStream();
                            try {
                                for (int i = 0; i < GameLoopBase.tableCount; i++) {
                                    s = GameLoopBase.nameTable[i] + "\n";
                                    dataoutputstream.write(s.getBytes());
                                }
                            } finally {
                                dataoutputstream.close();
                            }
                        } finally {
                            fileconnection.close();
                        }
                    }
                }
            } catch (Exception exception) {
                if (Settings.screenConsoleEnabled) {
                    logDebug("Filelog. Write to file failed");
                    logDebug(exception.toString());
                    setConsolePaused();
                }
            }
            GameLoopBase.tableCount = 0;
        }
    }

    static void drawDebugConsole() {
        if (Settings.screenConsoleEnabled) {
            // When the console is hidden, only the warning banner is drawn at the top left, anchor
            // 20 being TOP|LEFT.
            if (!GameLoopBase.loadingFlag) {
                if (GameLoopBase.currentGraphics != null) {
                    String s = "WARNING: SCREEN CONSOLE SUPPORTED!";
                    DrawUtil.setColor(Settings.consoleBackgroundColor);
                    GameLoopBase.currentGraphics.fillRect(0, 0, GameLoopBase.getCurrentFont().stringWidth(s), GameLoopBase.getCurrentFont().getHeight());
                    DrawUtil.setColor(Settings.consoleTextColor);
                    DrawUtil.drawString(s, 0, 0, 20);
                }
                return;
            }
            // Visible window: from cacheMissCount up to consoleVisibleLines further, cut off at
            // the number of stored lines.
            int j = GameLoopBase.cacheMissCount;
            int k = j + Settings.consoleVisibleLines;
            if (GameLoopBase.cacheHitCount < j + Settings.consoleVisibleLines) {
                k = GameLoopBase.cacheHitCount;
            }
            // Logging here only fills the buffer; the message appears from the next frame on.
            if (GameLoopBase.cacheHitCount == 0) {
                logDebug("All debug log slots are emtpy!");
            }
            if (GameLoopBase.currentGraphics != null) {
                int l = 0;
                int i1 = 0;
                for (int i2 = j; i2 < k; i2++) {
                    String s1 = "";
                    String s2 = "[" + i2 + "]='" + GameLoopBase.stringTable[i2] + "'";
                    // Each line after the first shows the milliseconds since the previous logged
                    // line.
                    if (Settings.consoleShowTimes && i2 > 0) {
                        s2 = s2 + ",dt=" + (GameLoopBase.timeTable[i2] - GameLoopBase.timeTable[i2 - 1]) + "ms";
                    }
                    char chars[] = s2.toCharArray();
                    int j2 = 0;
                    for (int k2 = 0; k2 < chars.length; k2++) {
                        int l1 = GameLoopBase.getCurrentFont().charWidth(chars[k2]);
                        // wrap the line once it would overflow the screen width
                        if (j2 + l1 > Settings.screenWidth) {
                            DrawUtil.setColor(Settings.consoleBackgroundColor);
                            // The background strip is exactly as wide as the characters collected
                            // for this row, and each row moves down by one font height.
                            GameLoopBase.currentGraphics.fillRect(l, i1, j2, GameLoopBase.getCurrentFont().getHeight());
                            DrawUtil.setColor(Settings.consoleTextColor);
                            DrawUtil.drawString(s1, l, i1, 20);
                            i1 += GameLoopBase.getCurrentFont().getHeight();
                            j2 = 0;
                            s1 = "";
                        }
                        s1 = s1 + chars[k2];
                        j2 += l1;
                    }

                    DrawUtil.setColor(Settings.consoleBackgroundColor);
                    GameLoopBase.currentGraphics.fillRect(l, i1, j2, GameLoopBase.getCurrentFont().getHeight());
                    DrawUtil.setColor(Settings.consoleTextColor);
                    DrawUtil.drawString(s1, l, i1, 20);
                    i1 += GameLoopBase.getCurrentFont().getHeight();
                }

                if (Settings.consoleTouchZones) {
                    for (int j1 = 0; j1 < GameLoopBase.frameTable.length; j1++) {
                        int k1 = GameLoopBase.frameTable[j1][0];
                        int l2 = GameLoopBase.frameTable[j1][1];
                        int i3 = GameLoopBase.frameTable[j1][2];
                        int j3 = GameLoopBase.frameTable[j1][3];
                        DrawUtil.setColor(Settings.consoleTextColor);
                        DrawUtil.drawRectangle(k1, l2, i3, j3);
                    }
                }

            }
        }
    }

    /**
     * Logs a banner and a stack trace, and quits the loop when Settings.quitOnError is set. It
     * never throws, so the caller keeps running after a failed check.
     */
    static void assertCondition(boolean condition, String s) {
        if (!condition) {
            logLine("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            logLine("ERROR . " + s);
            logLine("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            (new Throwable()).printStackTrace();
            if (Settings.quitOnError) {
                GameLoopBase.quitLoop();
            }
        }
    }

    static void logWarning(String s) {
        logLine("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        logLine("WARNING . " + s);
        logLine("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Always prints to stdout. Console and file copies also depend on their own Settings flags.
     */
    static void logLine(String s) {
        System.out.println(s);
        if (Settings.screenConsoleEnabled && Settings.logToScreenConsole) {
            logDebug(s);
        }
        if (Settings.fileLogEnabled && Settings.logToFile) {
            logFile(s);
        }
    }

    static void ignoredDraw(Sprite sprite, int i, int j, int k, int l, int i1, boolean enabled) {
    }

    static void ignoredDrawRegion(Sprite sprite, int i, int j, int k, int l, boolean enabled) {
    }

    /**
     * Handles key 17 or the top-left zone: holding it toggles console visibility. While the
     * console is shown, it also maps keys and zones to scroll up, scroll down or clear. Missing
     * touch zones are created on demand.
     */
    static void updateConsoleInput() {
        if (Settings.screenConsoleEnabled) {
            if (Settings.consoleTouchZones && GameLoopBase.frameTable == null) {
                initConsole();
            }
            // A fresh press restarts the hold timer. While the console is hidden, the accumulated
            // hold time is also cleared.
            int i = getLowestPressedKey();
            if (Settings.consoleTouchZones && PfxEffects.isFirstPointerPressed() && GameLoopBase.isPointerInRect(GameLoopBase.frameTable[0])) {
                i = 17;
            }
            if (i == 17) {
                GameLoopBase.streamStartPos = System.currentTimeMillis();
                if (!GameLoopBase.loadingFlag) {
                    GameLoopBase.streamEndPos = 0L;
                }
            }
            // While the key is held, the elapsed time adds to streamEndPos. Past 2000 ms the
            // visibility flips and the count restarts, so a long hold toggles once per two
            // seconds. Releasing the key resets the count.
            i = getHighestPressedKey();
            if (Settings.consoleTouchZones && PfxEffects.isFirstPointerHeldDown() && GameLoopBase.isPointerInRect(GameLoopBase.frameTable[0])) {
                i = 17;
            }
            // holding the toggle key for two seconds shows or hides the console
            if (i == 17) {
                long l = System.currentTimeMillis();
                GameLoopBase.streamEndPos += l - GameLoopBase.streamStartPos;
                GameLoopBase.streamStartPos = l;
                if (GameLoopBase.streamEndPos > 2000L) {
                    boolean visible = GameLoopBase.loadingFlag;
                    GameLoopBase.loadingFlag = !visible;
                    GameLoopBase.streamEndPos = 0L;
                }
            } else {
                GameLoopBase.streamEndPos = 0L;
            }
            // lastLoadedIndex holds the console command for this frame: -1 none, 1 up, 2 down, 3
            // clear. Scrolling stops at the first line and at the last full page.
            GameLoopBase.lastLoadedIndex = -1;
            if (i == 1 || i == 8 || (Settings.consoleTouchZones && (PfxEffects.isFirstPointerPressed() || PfxEffects.isFirstPointerHeldDown()) && GameLoopBase.isPointerInRect(GameLoopBase.frameTable[1]))) {
                GameLoopBase.lastLoadedIndex = 1;
            } else if (i == 2 || i == 14 || (Settings.consoleTouchZones && (PfxEffects.isFirstPointerPressed() || PfxEffects.isFirstPointerHeldDown()) && GameLoopBase.isPointerInRect(GameLoopBase.frameTable[2]))) {
                GameLoopBase.lastLoadedIndex = 2;
            } else if (i == 3 || i == 10 || (Settings.consoleTouchZones && PfxEffects.isFirstPointerPressed() && GameLoopBase.isPointerInRect(GameLoopBase.frameTable[3]))) {
                GameLoopBase.lastLoadedIndex = 3;
            }
            if (GameLoopBase.loadingFlag) {
                if (GameLoopBase.lastLoadedIndex == 1) {
                    if (GameLoopBase.cacheMissCount > 0) {
                        GameLoopBase.cacheMissCount--;
                    }
                } else if (GameLoopBase.lastLoadedIndex == 2) {
                    if (GameLoopBase.cacheMissCount + Settings.consoleVisibleLines < GameLoopBase.cacheHitCount) {
                        GameLoopBase.cacheMissCount++;
                    }
                } else if (GameLoopBase.lastLoadedIndex == 3) {
                    initConsoleIfEnabled();
                }
            }
        }
    }

    /**
     * Scans from the top index down and returns the highest key currently held, or -1. It uses the
     * state array or the keySnapshotC bits, depending on Settings.useKeyArray.
     */
    public static int getHighestPressedKey() {
        int i = -1;
        if (Settings.useKeyArray) {
            for (int j = GameLoopBase.keyStateSize; --j >= 0;) {
                if (GameLoopBase.prevKeyStates[j] > 0) {
                    i = j;
                    break;
                }
            }

        } else {
            for (int k = GameLoopBase.keyStateSize; --k >= 0;) {
                if ((GameLoopBase.keySnapshotC & 1 << k) != 0) {
                    i = k;
                    break;
                }
            }

        }
        return i;
    }

    /**
     * Also scans from the top down, so it returns the highest key just pressed: state 1 in array
     * mode, or a bit set in keySnapshotA. It returns -1 when none is found.
     */
    public static int getLowestPressedKey() {
        int i = -1;
        if (Settings.useKeyArray) {
            for (int j = GameLoopBase.keyStateSize; --j >= 0;) {
                if (GameLoopBase.prevKeyStates[j] == 1) {
                    i = j;
                    break;
                }
            }

        } else if (GameLoopBase.keySnapshotA == 0) {
            i = -1;
        } else {
            for (int k = GameLoopBase.keyStateSize; --k >= 0;) {
                if ((GameLoopBase.keySnapshotA & 1 << k) != 0) {
                    i = k;
                    break;
                }
            }

        }
        return i;
    }

    /**
     * In bitmask mode, key 18 reports false unless GameState.currentState is one of 13, 36, 37 or
     * 38.
     */
    public static boolean isKeyPressed(int i) {
        boolean pressed = false;
        if (Settings.useKeyArray) {
            pressed = GameLoopBase.prevKeyStates[i] == 1;
        } else if (i == 18 && GameState.currentState != 13 && GameState.currentState != 36 && GameState.currentState != 37 && GameState.currentState != 38) {
            pressed = false;
        } else {
            pressed = (GameLoopBase.keySnapshotA & 1 << i) != 0;
        }
        return pressed;
    }

    /**
     * Clears both key arrays in array mode, or all six bitmasks otherwise, so no press carries
     * into the next frame.
     */
    public static void resetInputState() {
        if (Settings.useKeyArray) {
            if (GameLoopBase.prevKeyStates != null && GameLoopBase.keyStates != null) {
                for (int i = 0; i < GameLoopBase.keyStateSize; i++) {
                    GameLoopBase.prevKeyStates[i] = 0;
                    GameLoopBase.keyStates[i] = 0;
                }

            }
        } else {
            GameLoopBase.keySnapshotA = 0;
            GameLoopBase.keySnapshotB = 0;
            GameLoopBase.keySnapshotC = 0;
            GameLoopBase.heldKeyBits = 0;
            GameLoopBase.pressedKeyBits = 0;
            GameLoopBase.releasedKeyBits = 0;
        }
    }

}
