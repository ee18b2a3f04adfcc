/*
 * Loads text packs and looks up their strings, runs an on-screen profiler, reads and writes
 * one-record RMS stores, keeps solid-colour tiles for filling rectangles, and formats numbers with
 * thousands separators. All of it is static and works on shared fields of GameLoopBase, with
 * behaviour switched by Settings flags. Text goes from loadTextPackSelect through loadTextPack or
 * loadTextPackFromRms, which free old data, let readTextPack fill an offset table and a byte
 * buffer, and may then precache or set up a string pool that getString uses. Profiler rows in
 * timingTable are filled by markProfileStart and endProfileSection, rolled by updateProfiler, and
 * shown by drawProfiler. drawTiledRegion paints with the tile that the latest cacheTile call
 * selected, so cacheTile has to run first.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Has no fields of its own; every method reads or writes static state in GameLoopBase, so the
 * calls interact through those fields.
 */
public class TextCache
{
  /**
   * getString asserts that this name is set and passes it to the String constructor, so call this
   * before any lookup; only the exact name "UTF-8" sends decoding to decodeUtf8 when the internal
   * decoder is on.
   */
  static final void setEncoding(String encoding)
  {
    GameLoopBase.textEncoding = encoding;
  }

  /**
   * Row 0 of timingTable is the frame-rate row and the other rows are sections fed by
   * markProfileStart and endProfileSection. For row 0, column 5 holds the last timestamp, 6 the ms
   * in the open one-second window, 2 all frames, 3 frames in the window, 7 and 8 the min and max
   * per window, 10 the last window count and 9 the average FPS. For section rows, 6 is the ms
   * spent this frame and 3 the calls this frame.
   */
  static void updateProfiler()
  {
    if (!Settings.useProfiler) {
      return;
    }
    // When tracking is off nothing is accumulated, so the stats stay frozen for display.
    if ((!GameLoopBase.trackingFlag) || (GameLoopBase.frameCounterA <= 0)) {
      return;
    }
    for (int i = GameLoopBase.frameCounterA - 1; i >= 0; i--) {
      if (GameLoopBase.keyNames[i] != null) {
        if (i == 0)
        {
          long now = System.currentTimeMillis();
          // The first call seeds the timestamp one ms back, so the first delta is 1 rather than
          // the whole clock value.
          if (GameLoopBase.timingTable[i][5] == 0L) {
            GameLoopBase.timingTable[i][5] = (now - 1L);
          }
          GameLoopBase.timingTable[i][6] += now - GameLoopBase.timingTable[i][5];
          GameLoopBase.timingTable[i][5] = now;

          GameLoopBase.timingTable[i][2] += 1L;
          GameLoopBase.timingTable[i][3] += 1L;
          // A window closes after more than a second. Example: 30 frames over 1010 ms gives column
          // 10 = 30 and adds 1010 to column 1, and column 9 becomes total frames * 1000 / total
          // ms.
          if (GameLoopBase.timingTable[i][6] > 1000L)
          {
            if (GameLoopBase.timingTable[i][3] < GameLoopBase.timingTable[i][7]) {
              GameLoopBase.timingTable[i][7] = GameLoopBase.timingTable[i][3];
            }
            if (GameLoopBase.timingTable[i][3] > GameLoopBase.timingTable[i][8]) {
              GameLoopBase.timingTable[i][8] = GameLoopBase.timingTable[i][3];
            }
            GameLoopBase.timingTable[i][10] = GameLoopBase.timingTable[i][3];
            GameLoopBase.timingTable[i][3] = 0L;

            GameLoopBase.timingTable[i][1] += GameLoopBase.timingTable[i][6];
            GameLoopBase.timingTable[i][6] = 0L;

            // Column 1 cannot be zero here, because more than 1000 ms were just added to it.
            GameLoopBase.timingTable[i][9] = (GameLoopBase.timingTable[i][2] * 1000L / GameLoopBase.timingTable[i][1]);
          }
        }
        else
        {
          // Column 11 counts the frames in which the section ran at least once, and is the divisor
          // for column 14.
          if (GameLoopBase.timingTable[i][3] > 0L) {
            GameLoopBase.timingTable[i][11] += 1L;
          }
          // Min and max in columns 7 and 8 are taken over per-frame totals, whereas
          // endProfileSection keeps per-call min and max in columns 12 and 13.
          if (GameLoopBase.timingTable[i][6] < GameLoopBase.timingTable[i][7]) {
            GameLoopBase.timingTable[i][7] = GameLoopBase.timingTable[i][6];
          }
          if (GameLoopBase.timingTable[i][6] > GameLoopBase.timingTable[i][8]) {
            GameLoopBase.timingTable[i][8] = GameLoopBase.timingTable[i][6];
          }
          GameLoopBase.timingTable[i][1] += GameLoopBase.timingTable[i][6];
          GameLoopBase.timingTable[i][10] = GameLoopBase.timingTable[i][6];
          GameLoopBase.timingTable[i][6] = 0L;
          // Column 9 is the average ms per call (total ms / total calls), guarded against a zero
          // call count.
          GameLoopBase.timingTable[i][9] = (GameLoopBase.timingTable[i][2] > 0L ? GameLoopBase.timingTable[i][1] / GameLoopBase.timingTable[i][2] : 0L);

          // Column 4 keeps the call count of the frame that just ended, and drawProfilerText shows
          // it as Exec Count.
          GameLoopBase.timingTable[i][4] = GameLoopBase.timingTable[i][3];
          GameLoopBase.timingTable[i][3] = 0L;
          // Column 14 is the average ms per frame in which the section ran. Example: 120 ms over
          // 40 active frames gives 3.
          GameLoopBase.timingTable[i][14] = (GameLoopBase.timingTable[i][11] > 0L ? GameLoopBase.timingTable[i][1] / GameLoopBase.timingTable[i][11] : 0L);
        }
      }
    }
  }

  /**
   * Two separate mechanisms. One queries a special system property so an emulator can mark the
   * event, and asserts when the query returns null. The other pushes the event onto an in-memory
   * stack: slot pendingCountA gets the name and start time, pendingShortsA records the nesting
   * depth, and pendingShortsB maps that depth back to the slot so endNamedEvent can find it.
   */
  static void beginNamedEvent(String eventName)
  {
    if (GameLoopBase.emulatorEndEvent == true)
    {
      String toto = System.getProperty("EMU://BeginNamedEvent:" + eventName);
      if (toto == null) {
        GameDebug.assertCondition(false, "Failed to call BeginNamedEvent");
      }
    }
    if (GameLoopBase.profilingEnabled)
    {
      // Capacity is maxTextLength; an event past it is logged and dropped.
      if (GameLoopBase.pendingCountA >= GameLoopBase.maxTextLength)
      {
        GameDebug.logLine("Profiler: Too many events " + GameLoopBase.pendingCountA);
        return;
      }
      GameLoopBase.pendingStrings[GameLoopBase.pendingCountA] = eventName;
      GameLoopBase.pendingTimesA[GameLoopBase.pendingCountA] = GameLoopBase.currentTime();

      GameLoopBase.pendingShortsA[GameLoopBase.pendingCountA] = ((short)GameLoopBase.pendingCountB);
      // Example: begin A puts A in slot 0 at depth 0, and a nested begin B puts B in slot 1 at
      // depth 1, so pendingShortsB = {0, 1}.
      GameLoopBase.pendingShortsB[GameLoopBase.pendingCountB] = ((short)GameLoopBase.pendingCountA);

      GameLoopBase.pendingCountA += 1;
      GameLoopBase.pendingCountB += 1;
    }
  }

  /**
   * Decodes one-, two- and three-byte UTF-8 sequences. Any other lead byte, a truncated sequence
   * or a bad continuation byte makes the whole result "", and four-byte sequences land there too.
   * The output array is sized numBytes because each char takes at least one input byte.
   */
  static String decodeUtf8(byte[] buff, int pos, int numBytes)
  {
    char[] output = new char[numBytes];
    int decodedPos = 0;

    for (int i = pos; i < pos + numBytes; i++)
    {
      // Bytes below 0x80 map straight to a char.
      if ((buff[i] & 0x80) == 0)
      {
        output[(decodedPos++)] = ((char)buff[i]);
      }
      else if (((buff[i] & 0xE0) == 224) && (i + 2 < pos + numBytes) && ((buff[(i + 1)] & 0xC0) == 128) && ((buff[(i + 2)] & 0xC0) == 128))
      {
        // Example: E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
        output[(decodedPos++)] = ((char)((buff[i] & 0xF) << 12 | (buff[(i + 1)] & 0x3F) << 6 | buff[(i + 2)] & 0x3F));
        // Skips the two continuation bytes; the loop's own increment then moves past the sequence.
        i += 2;
      }
      else if (((buff[i] & 0xC0) == 192) && (i + 1 < pos + numBytes) && ((buff[(i + 1)] & 0xC0) == 128))
      {
        // Reached only for lead bytes 110xxxxx, because the three-byte test above runs first and
        // 1110xxxx would also pass the 0xC0 mask. Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
        output[(decodedPos++)] = ((char)((buff[i] & 0x1F) << 6 | buff[(i + 1)] & 0x3F));
        i++;
      }
      else
      {
        return "";
      }
    }
    // Only the filled part is used, since multi-byte sequences leave decodedPos below numBytes.
    return new String(output, 0, decodedPos);
  }

  /**
   * Rows are matched by reference (==), not equals, so start and end calls must pass the same
   * String instance, such as a shared constant. Row 0 is never searched or claimed here. If the
   * name has no row yet, the free row with the lowest index is claimed, because the downward loop
   * keeps overwriting emptySlot; with rows 2 and 3 free, row 2 is taken.
   */
  static void markProfileStart(String sectionName)
  {
    if (!Settings.useProfiler) {
      return;
    }
    if ((!GameLoopBase.trackingFlag) || (GameLoopBase.frameCounterA <= 0)) {
      return;
    }
    int emptySlot = -1;
    for (int i = GameLoopBase.frameCounterA - 1; i > 0; i--)
    {
      if (GameLoopBase.keyNames[i] == sectionName)
      {
        long now = System.currentTimeMillis();
        // Column 5 holds the start time that endProfileSection subtracts from.
        GameLoopBase.timingTable[i][5] = now;
        return;
      }
      if (GameLoopBase.keyNames[i] == null) {
        emptySlot = i;
      }
    }
    if (emptySlot == -1)
    {
      GameDebug.logLine("NO MORE EMPTY SLOTS FOR PROFILER!");
      return;
    }
    GameLoopBase.keyNames[emptySlot] = sectionName;
    long now = System.currentTimeMillis();
    GameLoopBase.timingTable[emptySlot][5] = now;
    // slotIndexA counts the claimed rows and sets the list height used by adjustQuality and
    // updateProfilerInput.
    GameLoopBase.slotIndexA += 1;
  }

  /**
   * Scrolls the stats list on its own when its height (slotIndexA rows times 6 lines of slotIndexC
   * pixels) is taller than the screen. Once a second the y offset slotIndexB moves by one line,
   * bouncing between screenHeight - height and 0. Example: screen 320, 10 rows, 12 px lines gives
   * height 720, so the offset goes down toward -400 and then climbs back to 0.
   */
  static void adjustQuality()
  {
    if (!Settings.useProfiler) {
      return;
    }
    if (GameLoopBase.slotIndexA * (6 * GameLoopBase.slotIndexC) > GameLoopBase.getScreenHeight())
    {
      long t = System.currentTimeMillis();
      if (GameLoopBase.timeStampA == 0L) {
        // Same seeding as in updateProfiler, so the first delta is 1 ms.
        GameLoopBase.timeStampA = (t - 1L);
      }
      GameLoopBase.timeStampB += t - GameLoopBase.timeStampA;
      GameLoopBase.timeStampA = t;
      if (GameLoopBase.timeStampB > 1000L)
      {
        GameLoopBase.profileFlagFirst = true;
        GameLoopBase.timeStampB = 0L;
      }
      // Flips the direction once the offset passes the lower limit, and flips back once it rises
      // above 0.
      if ((GameLoopBase.profileFlagSecond == false) && (GameLoopBase.slotIndexB < GameLoopBase.getScreenHeight() - GameLoopBase.slotIndexA * (6 * GameLoopBase.slotIndexC)))
      {
        GameLoopBase.profileFlagSecond = true;
      }
      else if ((GameLoopBase.profileFlagSecond == true) && (GameLoopBase.slotIndexB > 0))
      {
        GameLoopBase.profileFlagSecond = false;
      }
      if (GameLoopBase.profileFlagFirst)
      {
        if (GameLoopBase.profileFlagSecond)
        {
          GameLoopBase.slotIndexB += GameLoopBase.slotIndexC;
        }
        else
        {
          GameLoopBase.slotIndexB -= GameLoopBase.slotIndexC;
        }
        GameLoopBase.profileFlagFirst = false;
      }
    }
  }

  /**
   * Pops one nesting level and stamps the end time on the event that was opened at that depth. In
   * the example under beginNamedEvent, the first end closes B in slot 1 and the next closes A in
   * slot 0. An end without a matching begin makes the depth negative and triggers the assertion.
   */
  static void endNamedEvent()
  {
    if (GameLoopBase.emulatorEndEvent == true)
    {
      String toto = System.getProperty("EMU://EndNamedEvent");
      if (toto == null) {
        GameDebug.assertCondition(false, "Failed to call EndNamedEvent");
      }
    }
    if (GameLoopBase.profilingEnabled)
    {
      GameLoopBase.pendingCountB -= 1;
      if ((GameLoopBase.pendingCountB < 0) || (GameLoopBase.pendingCountB >= GameLoopBase.maxTextLength)) {
        GameDebug.assertCondition(false, "Profiler: Begin/End event match problem");
      }
      GameLoopBase.pendingTimesB[GameLoopBase.pendingShortsB[GameLoopBase.pendingCountB]] = GameLoopBase.currentTime();
    }
  }

  /**
   * Keeps up to tileCacheSize solid-colour tiles of tileSize by tileSize pixels, found by RGB
   * value, and leaves profileCounter on the slot for rgbValue so drawTiledRegion paints with it.
   * The tables are allocated on the first call. A colour not found replaces the slot after the
   * current one.
   */
  static void cacheTile(int rgbValue)
  {
    if (GameLoopBase.scratchIntsA == null)
    {
      GameLoopBase.scratchIntsA = new int[Settings.tileCacheSize];
      GameLoopBase.scratchIntMatrix = new int[Settings.tileCacheSize][];
      if (Settings.useTileImages) {
        GameLoopBase.imageCache = new Image[Settings.tileCacheSize];
      }
    }
    int index = findCachedTile(rgbValue);
    if ((index == -1) || ((Settings.useTileImages) && (GameLoopBase.imageCache == null)) || ((!Settings.useTileImages) && (GameLoopBase.scratchIntMatrix == null)))
    {
      // Round-robin replacement: pre-increment then wrap, e.g. size 4 and slot 3 gives 0. Because
      // profileCounter is set to the last used slot at the end, the next eviction follows the
      // most recently drawn colour.
      index = ++GameLoopBase.profileCounter % Settings.tileCacheSize;
      GameLoopBase.scratchIntsA[index] = rgbValue;
      // When the tile fits in Sprite.rgbBuffer, that buffer is used as the pixel source for
      // building the Image instead of a new array for this slot.
      if ((Settings.useTileImages) && (Settings.tileSize * Settings.tileSize < Settings.pixelBufferSize)) {
        GameLoopBase.scratchIntMatrix[index] = Sprite.rgbBuffer;
      }
      if (GameLoopBase.scratchIntMatrix[index] == null) {
        GameLoopBase.scratchIntMatrix[index] = new int[Settings.tileSize * Settings.tileSize];
      }
      // The decrement sits in the body and the store in the update clause, so indexes tileSize²-1
      // down to 0 are written. Example: tileSize 2 writes 3, 2, 1, 0 and then stops when i reaches
      // 0.
      for (int i = Settings.tileSize * Settings.tileSize; i > 0; GameLoopBase.scratchIntMatrix[index][i] = rgbValue) {
        i--;
      }
      if (Settings.useTileImages) {
        GameLoopBase.imageCache[index] = DrawUtil.createRgbImage(GameLoopBase.scratchIntMatrix[index], Settings.tileSize, Settings.tileSize, true);
      }
    }
    // Selects the slot for the next drawTiledRegion calls, and also sets where the next
    // replacement goes.
    GameLoopBase.profileCounter = index;
  }

  /**
   * Reads the record for this name, passing "" as the second argument.
   */
  static byte[] readRecord(String currentKeyPrefix)
  {
    return GameLoopBase.loadRmsText(currentKeyPrefix, "");
  }

  /**
   * Picks the view. With tracking off, only the frozen mode (renderSkipped) draws: a full-screen
   * backdrop with the list. With tracking on, the full list is shown unless profilerActive is set,
   * in which case only the FPS line is drawn.
   */
  static void drawProfiler()
  {
    if (!Settings.useProfiler) {
      return;
    }
    if (GameLoopBase.frameCounterA <= 0) {
      return;
    }
    if (!GameLoopBase.trackingFlag)
    {
      if (GameLoopBase.renderSkipped)
      {
        drawProfilerBackground();
      }
      return;
    }
    if (!GameLoopBase.profilerActive)
    {
      drawProfilerText();
    }
    else
    {
      drawFpsOverlay();
    }
  }

  /**
   * index is the pack slot given to loadTextPack; textFlags maps it to the cache slot read from
   * the pack header, and -1 means nothing is loaded. Releases that slot's offsets, bytes and
   * precached strings, then marks the pack slot empty.
   */
  static void freeTextPack(int index)
  {
    if (!Settings.useMultipleTextPacks)
    {
      GameDebug.assertCondition(false, "Warning! Trying to call Text_FreeIndex(int) when GLLibConfig.text_useMultipleTextPacks is false!");
    }
    else
    {
      if (GameLoopBase.textFlags == null) {
        // textFlags stays null until the first multi-pack load, so there is nothing to free yet.
        return;
      }
      int cacheIndex = GameLoopBase.textFlags[index];
      if (cacheIndex == -1) {
        return;
      }
      if (Settings.precacheStrings)
      {
        if (GameLoopBase.stringCache[cacheIndex] != null)
        {
          // Entries are nulled before the array itself is dropped.
          for (int i = 0; i < GameLoopBase.textCounts[cacheIndex]; i++) {
            GameLoopBase.stringCache[cacheIndex][i] = null;
          }
          GameLoopBase.stringCache[cacheIndex] = null;
        }
      }
      GameLoopBase.textCacheIndex[cacheIndex] = null;
      GameLoopBase.textCache[cacheIndex] = null;
      GameLoopBase.textCounts[cacheIndex] = 0;

      GameLoopBase.textFlags[index] = -1;
    }
  }

  /**
   * In multi-pack mode every pack slot is freed one by one. In single-pack mode the decoded
   * strings, offsets and bytes are dropped and the string count goes back to 0.
   */
  static void freeAllTextPacks()
  {
    if (Settings.useMultipleTextPacks)
    {
      for (int i = 0; i < Settings.maxTextPacks; i++) {
        freeTextPack(i);
      }
    }
    else
    {
      if (GameLoopBase.textStrings != null)
      {
        for (int i = 0; i < GameLoopBase.packOffset; i++) {
          GameLoopBase.textStrings[i] = null;
        }
        GameLoopBase.textStrings = null;
      }
      GameLoopBase.textOffsets = null;
      GameLoopBase.textBuffer = null;
      GameLoopBase.packOffset = 0;
    }
  }

  /**
   * Linear search that returns the first slot holding rgbValue, or -1. Slots never filled still
   * hold 0.
   */
  static int findCachedTile(int rgbValue)
  {
    for (int i = 0; i < GameLoopBase.scratchIntsA.length; i++)
    {
      if (GameLoopBase.scratchIntsA[i] == rgbValue) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Fills the rectangle with the tile last selected by cacheTile, drawing only inside the
   * intersection of the rectangle and the current clip, and restores the caller's clip at the end.
   */
  static void drawTiledRegion(Graphics g, int x, int y, int w, int h)
  {
    if ((Settings.useScaling) && (Sprite.initDoneFlag))
    {
      x = BufferUtil.scaleWidth(x);
      y = BufferUtil.scaleHeight(y);
      w = BufferUtil.scaleWidth(w);
      h = BufferUtil.scaleHeight(h);
    }
    int oldClipX = GameLoopBase.getClipX(g);
    int oldClipY = GameLoopBase.getClipY(g);
    int oldClipW = GameLoopBase.getClipWidth(g);
    int oldClipH = GameLoopBase.getClipHeight(g);

    // The right and bottom edges are taken as minima first and then turned back into sizes.
    // Example: x 5, w 20 against clip x 0, w 10 gives clipX 5, right edge min(25, 10) = 10, width
    // 5.
    int clipX = x > oldClipX ? x : oldClipX;
    int clipY = y > oldClipY ? y : oldClipY;
    int clipW = x + w < oldClipX + oldClipW ? x + w : oldClipX + oldClipW;
    int clipH = y + h < oldClipY + oldClipH ? y + h : oldClipY + oldClipH;

    clipW -= clipX;
    clipH -= clipY;
    // No overlap means nothing is drawn and the clip is never changed.
    if ((clipW <= 0) || (clipH <= 0)) {
      return;
    }
    GameLoopBase.setClipRect(g, clipX, clipY, clipW, clipH);
    if (Settings.useRotatedCoordinates)
    {
      // map the region into the rotated display's coordinates
      int swap = clipX;
      // Example: screen height 320, region y 10, h 30 gives rotated x = 280, and the rotated y is
      // the old x.
      clipX = GameLoopBase.getScreenHeight() - clipY - clipH;
      clipY = swap;
      swap = clipW;
      clipW = clipH;
      clipH = swap;
    }
    // Whole tiles are stepped across the region and the clip trims the overhang. The single-call
    // branch covers a region smaller than one tile, whose clipW*clipH pixels fit inside the
    // tileSize² buffer when clipW is used as the scan length. Anchor 20 is Graphics.TOP |
    // Graphics.LEFT.
    if ((Settings.useTileImages) || (clipW * clipH >= Settings.tileSize * Settings.tileSize)) {
      for (int i = clipX; i < clipX + clipW; i += Settings.tileSize) {
        for (int j = clipY; j < clipY + clipH; j += Settings.tileSize) {
          if (Settings.useTileImages)
          {
            if (Settings.useRotatedCoordinates) {
              GameLoopBase.drawImageAnchoredOriented(g, GameLoopBase.imageCache[GameLoopBase.profileCounter], i, j, 20, false);
            } else {
              GameLoopBase.drawImageAnchored(g, GameLoopBase.imageCache[GameLoopBase.profileCounter], i, j, 20);
            }
          }
          else if (Settings.useRotatedCoordinates) {
            GameLoopBase.drawRgbFull(g, GameLoopBase.scratchIntMatrix[GameLoopBase.profileCounter], 0, Settings.tileSize, i, j, Settings.tileSize, Settings.tileSize, true, true, 0, -1, false);
          } else {
            DrawUtil.drawRgb(g, GameLoopBase.scratchIntMatrix[GameLoopBase.profileCounter], 0, Settings.tileSize, i, j, Settings.tileSize, Settings.tileSize, true);
          }
        }
      }
    } else {
      if (Settings.useRotatedCoordinates)
      {
        GameLoopBase.drawRgbFull(g, GameLoopBase.scratchIntMatrix[GameLoopBase.profileCounter], 0, clipW, clipX, clipY, clipW, clipH, true, true, 0, -1, false);
      }
      else {
        DrawUtil.drawRgb(g, GameLoopBase.scratchIntMatrix[GameLoopBase.profileCounter], 0, clipW, clipX, clipY, clipW, clipH, true);
      }
    }
    // Restores the clip saved before drawing.
    GameLoopBase.setClipRect(g, oldClipX, oldClipY, oldClipW, oldClipH);
  }

  /**
   * Frees the target pack (or all text), opens the pack file and positions on the entry, then
   * reads it. If compressedFlag is set, the whole entry is first read as bytes; otherwise
   * readTextPack streams from resourceStream, which selectEntry has positioned. In multi-pack mode
   * the slot id from the entry header is stored in textFlags[index], and getString takes that id
   * from the upper bits of a string id.
   */
  static void loadTextPack(String fileName, int index)
  {
    if (Settings.useMultipleTextPacks) {
      freeTextPack(index);
    } else {
      freeAllTextPacks();
    }
    GameLoopBase.openPack(fileName);
    GameLoopBase.selectEntry(index);

    if (Settings.useMultipleTextPacks)
    {
      if (GameLoopBase.textFlags == null)
      {
        // Lazy setup of the per-pack tables, with -1 marking empty pack slots.
        GameLoopBase.textFlags = new int[Settings.maxTextPacks];
        for (int i = 0; i < Settings.maxTextPacks; i++) {
          GameLoopBase.textFlags[i] = -1;
        }
        GameLoopBase.textCache = new byte[Settings.maxTextPacks][];
        GameLoopBase.textCacheIndex = new int[Settings.maxTextPacks][];
        GameLoopBase.textCounts = new int[Settings.maxTextPacks];
        if (Settings.precacheStrings) {
          GameLoopBase.stringCache = new String[Settings.maxTextPacks][];
        }
      }
      if ((Settings.useTextPackData) && (GameLoopBase.compressedFlag))
      {
        byte[] temp = GameLoopBase.readEntry(index);
        ByteArrayInputStream bais = new ByteArrayInputStream(temp);
        GameLoopBase.textFlags[index] = readTextPack(bais);
        // Drops the local references so the entry bytes can be collected.
        temp = null;
        bais = null;
      }
      else
      {
        GameLoopBase.textFlags[index] = readTextPack(GameLoopBase.resourceStream);
      }
      // The pack is closed before caching, since caching only works from the loaded buffers.
      GameLoopBase.closePack();
      if (Settings.precacheStrings) {
        GameLoopBase.buildStringCache(GameLoopBase.textFlags[index]);
      }
    }
    else
    {
      if ((Settings.useTextPackData) && (GameLoopBase.compressedFlag))
      {
        byte[] temp = GameLoopBase.readEntry(index);
        ByteArrayInputStream bais = new ByteArrayInputStream(temp);
        readTextPack(bais);
        temp = null;
        bais = null;
      }
      else
      {
        readTextPack(GameLoopBase.resourceStream);
      }
      GameLoopBase.closePack();
      if (Settings.precacheStrings) {
        cacheAllStrings();
      } else if (Settings.useStringCachePool) {
        initStringCache();
      }
    }
  }

  /**
   * Paints the screen black and draws the list in white (0xFFFFFF), then restores the colour field
   * so the normal view keeps its own colour.
   */
  static void drawProfilerBackground()
  {
    if (!Settings.useProfiler) {
      return;
    }
    if (GameLoopBase.frameCounterA <= 0) {
      return;
    }
    DrawUtil.setColor(0);
    DrawUtil.fillRectangle(0, 0, GameLoopBase.getScreenWidth(), GameLoopBase.getScreenHeight());

    int before = GameLoopBase.slotIndexD;
    GameLoopBase.slotIndexD = 16777215;
    drawProfilerText();
    GameLoopBase.slotIndexD = before;
  }

  /**
   * Holding key 16 for more than two seconds steps the mode: off goes to tracking with the stats
   * reset, tracking goes to frozen (renderSkipped). In frozen mode a fresh press of key 16 turns
   * everything off at once. While frozen, other keys scroll the list by hand.
   */
  static void updateProfilerInput()
  {
    if (!Settings.useProfiler) {
      return;
    }
    if (GameLoopBase.frameCounterA <= 0) {
      return;
    }
    if (GameDebug.isKeyPressed(16))
    {
      // Restarts the hold timer on a new press, so the time held is measured from this moment.
      GameLoopBase.timeStampD = System.currentTimeMillis();
      if ((!GameLoopBase.trackingFlag) && (GameLoopBase.renderSkipped))
      {
        GameLoopBase.renderSkipped = false;
        GameLoopBase.trackingFlag = false;
        GameLoopBase.timeStampC = 0L;

        return;
      }
    }
    int lastKeyDown = GameDebug.getHighestPressedKey();
    if (lastKeyDown == 16)
    {
      long now = System.currentTimeMillis();
      // Adds the time since the last poll, so the count only grows while the key stays down.
      GameLoopBase.timeStampC += now - GameLoopBase.timeStampD;
      GameLoopBase.timeStampD = now;
      // holding the key for two seconds cycles the profiler display mode
      if (GameLoopBase.timeStampC > 2000L)
      {
        if ((!GameLoopBase.trackingFlag) && (!GameLoopBase.renderSkipped))
        {
          GameLoopBase.trackingFlag = true;
          resetProfilerStats();
        }
        else if ((GameLoopBase.trackingFlag) && (!GameLoopBase.renderSkipped))
        {
          GameLoopBase.renderSkipped = true;

          GameLoopBase.trackingFlag = false;
        }
        GameLoopBase.timeStampC = 0L;
        return;
      }
    }
    else if (GameLoopBase.timeStampC != 0L)
    {
      // Letting go resets the hold time, so a switch needs one continuous two-second hold.
      GameLoopBase.timeStampC = 0L;
    }
    // Keys 1 and 8 raise the offset by 3 while it is below 0, and keys 2 and 14 lower it by 3
    // while it is above screenHeight minus the list height; these are the same bounds
    // adjustQuality uses.
    if (GameLoopBase.renderSkipped)
    {
      if (lastKeyDown == 1)
      {
        if (GameLoopBase.slotIndexB < 0)
        {
          GameLoopBase.slotIndexB += 3;
          return;
        }
      }
      else if (lastKeyDown == 8)
      {
        if (GameLoopBase.slotIndexB < 0)
        {
          GameLoopBase.slotIndexB += 3;
          return;
        }
      }
      else if (lastKeyDown == 2)
      {
        if (GameLoopBase.slotIndexB > GameLoopBase.getScreenHeight() - GameLoopBase.slotIndexA * (6 * GameLoopBase.slotIndexC))
        {
          GameLoopBase.slotIndexB -= 3;
          return;
        }
      }
      else if (lastKeyDown == 14)
      {
        if (GameLoopBase.slotIndexB > GameLoopBase.getScreenHeight() - GameLoopBase.slotIndexA * (6 * GameLoopBase.slotIndexC))
        {
          GameLoopBase.slotIndexB -= 3;
          return;
        }
      }
    }
  }

  /**
   * The field is cleared even when closing fails, so the next open starts from scratch.
   */
  static void closeRecordStore()
  {
    if (GameLoopBase.recordStore == null) {
      return;
    }
    try
    {
      GameLoopBase.recordStore.closeRecordStore();
    }
    catch (RecordStoreException e)
    {
      GameDebug.logLine("ERROR! Failed closing RMS: " + e);
    }
    GameLoopBase.recordStore = null;
  }

  /**
   * Uses a single record with id 1 per store. The store is opened on each call and closed
   * afterwards; a RecordStoreException gives null. Decryption runs only when encryptRms is set and
   * a key is given. The close comes after the catch, so it also runs after that exception.
   */
  static byte[] readRmsRecord(String _id, byte[] key)
  {
    byte[] result = null;
    try
    {
      openRecordStore(_id);
      if (GameLoopBase.recordStore.getNumRecords() > 0) {
        result = GameLoopBase.recordStore.getRecord(1);
      }
    }
    catch (RecordStoreException e)
    {
      GameDebug.logLine("ERROR! Failed reading from RMS: " + e);
      result = null;
    }
    if ((Settings.encryptRms) && (key != null)) {
      result = GameLoopBase.decryptBytes(result, key);
    }
    closeRecordStore();

    return result;
  }

  /**
   * In single-pack mode every string is decoded once into textStrings. Then the offsets and raw
   * bytes are dropped so that getString serves only from the array. textStrings is assigned after
   * the loop on purpose: getString still sees it as null and decodes from the buffer, which must
   * stay loaded until then. The warning uses 2 bytes per char and fires above 15360 bytes.
   */
  static void cacheAllStrings()
  {
    if (Settings.useMultipleTextPacks)
    {
      for (int i = 0; i < Settings.maxTextPacks; i++) {
        GameLoopBase.buildStringCache(i);
      }
    }
    else
    {
      int charCount = 0;
      String[] mem = new String[GameLoopBase.packOffset];
      for (int i = 0; i < GameLoopBase.packOffset; i++)
      {
        mem[i] = getString(i);
        if (mem[i] != null) {
          charCount += mem[i].length();
        }
      }
      GameLoopBase.textStrings = mem;
      GameLoopBase.textOffsets = null;
      GameLoopBase.textBuffer = null;

      GameLoopBase.freeMemory();

      int memUsage = 2 * charCount;
      if (memUsage > 15360) {
        GameDebug.logWarning("you are caching " + getStringCount() + " string, " + "this comsume " + memUsage + " byte of memory, " + "you may consider dividing your text in smaller text package");
      }
    }
  }

  /**
   * Wraps the stored bytes in a stream and keeps them in rmsBuffer; returns null when the record
   * is missing or reading threw.
   */
  static InputStream openRmsStream(String id)
  {
    GameLoopBase.rmsBuffer = null;
    try
    {
      GameLoopBase.rmsBuffer = readRecord(id);
    }
    catch (Exception e)
    {
      GameDebug.logLine("   Exception while reading from rms : " + id);
    }
    if (GameLoopBase.rmsBuffer != null) {
      return new ByteArrayInputStream(GameLoopBase.rmsBuffer);
    }
    return null;
  }

  /**
   * With encryption on, the encrypted array replaces the input and numBytes becomes its full
   * length. Record 1 is overwritten if the store has one; otherwise a record is added, and RMS
   * gives the first record id 1. Failures are only logged, and the store is closed either way.
   */
  static void writeRmsRecord(String _id, byte[] record, int offset, int numBytes, byte[] key)
  {
    if ((Settings.encryptRms) && (key != null))
    {
      record = GameLoopBase.encryptBytes(record, key);
      numBytes = record.length;
    }
    try
    {
      openRecordStore(_id);
      if (GameLoopBase.recordStore.getNumRecords() > 0) {
        GameLoopBase.recordStore.setRecord(1, record, offset, numBytes);
      } else {
        GameLoopBase.recordStore.addRecord(record, offset, numBytes);
      }
    }
    catch (RecordStoreException e)
    {
      GameDebug.logLine("ERROR! Failed writing into RMS: " + e);
    }
    closeRecordStore();
  }

  /**
   * Reads the whole pack entry into a byte array, always, and parses it from memory; the pack is
   * closed only after caching. The text tables are set up and freed the same way as in
   * loadTextPack.
   */
  static void loadTextPackFromRms(String zipName, int index)
  {
    if (Settings.useMultipleTextPacks) {
      freeTextPack(index);
    } else {
      freeAllTextPacks();
    }
    if ((Settings.useMultipleTextPacks) && (GameLoopBase.textFlags == null))
    {
      GameLoopBase.textFlags = new int[Settings.maxTextPacks];
      for (int i = 0; i < Settings.maxTextPacks; i++) {
        GameLoopBase.textFlags[i] = -1;
      }
      GameLoopBase.textCache = new byte[Settings.maxTextPacks][];
      GameLoopBase.textCacheIndex = new int[Settings.maxTextPacks][];
      GameLoopBase.textCounts = new int[Settings.maxTextPacks];
      if (Settings.precacheStrings) {
        GameLoopBase.stringCache = new String[Settings.maxTextPacks][];
      }
    }
    GameLoopBase.openPack(zipName);
    byte[] data = GameLoopBase.readEntry(index);
    ByteArrayInputStream bais = new ByteArrayInputStream(data);

    int cacheIndex = readTextPack(bais);
    if (Settings.useMultipleTextPacks)
    {
      GameLoopBase.textFlags[index] = cacheIndex;
      if (Settings.precacheStrings) {
        GameLoopBase.buildStringCache(GameLoopBase.textFlags[index]);
      }
    }
    else if (Settings.precacheStrings)
    {
      cacheAllStrings();
    }
    else if (Settings.useStringCachePool)
    {
      initStringCache();
    }
    GameLoopBase.closePack();
  }

  /**
   * Sets up a round-robin pool of decoded strings for single-pack mode. textRaw maps a string
   * index to its pool slot as a byte, with -1 meaning not pooled, and textLengths maps a slot back
   * to its string index. The slot is stored in a byte and read with & 0xFF, which is why the size
   * is capped at 255.
   */
  static void initStringCache()
  {
    if (Settings.stringCachePoolSize > 255) {
      GameDebug.assertCondition(false, new StringBuffer().append("text_stringCachePoolSize is ").append(Settings.stringCachePoolSize).append(" but should be ").append("<= 255").toString());
    }
    if (GameLoopBase.textLabels == null)
    {
      GameLoopBase.textLabels = new String[Settings.stringCachePoolSize];
      GameLoopBase.textLengths = new int[Settings.stringCachePoolSize];
    }
    // The index map is reused if it is large enough, and then fully reset, because slot numbers
    // from an earlier pack would be wrong now.
    if ((GameLoopBase.textRaw == null) || (GameLoopBase.textRaw.length < GameLoopBase.packOffset)) {
      GameLoopBase.textRaw = new byte[GameLoopBase.packOffset];
    }
    for (int i = 0; i < GameLoopBase.textLengths.length; i++) {
      GameLoopBase.textLengths[i] = -1;
    }
    for (int i = 0; i < GameLoopBase.textRaw.length; i++) {
      GameLoopBase.textRaw[i] = -1;
    }
    GameLoopBase.textIndex = 0;
  }

  /**
   * Finds the row by reference, like markProfileStart, and does nothing if the section was never
   * started. Columns 12 and 13 keep the per-call min and max; the elapsed time is added to the
   * per-frame total in column 6, and both call counters go up.
   */
  static void endProfileSection(String sectionName)
  {
    if (!Settings.useProfiler) {
      return;
    }
    if ((!GameLoopBase.trackingFlag) || (GameLoopBase.frameCounterA <= 0)) {
      return;
    }
    for (int i = GameLoopBase.frameCounterA - 1; i > 0; i--)
    {
      if (GameLoopBase.keyNames[i] == sectionName)
      {
        long now = System.currentTimeMillis();
        long elapsed = now - GameLoopBase.timingTable[i][5];
        if (elapsed < GameLoopBase.timingTable[i][12]) {
          GameLoopBase.timingTable[i][12] = elapsed;
        }
        if (elapsed > GameLoopBase.timingTable[i][13]) {
          GameLoopBase.timingTable[i][13] = elapsed;
        }
        GameLoopBase.timingTable[i][6] += elapsed;
        GameLoopBase.timingTable[i][2] += 1L;
        GameLoopBase.timingTable[i][3] += 1L;
        return;
      }
    }
  }

  /**
   * Multi-pack format: one byte for the slot id, an int count, count ints of end offsets, then the
   * string bytes. A leading 0 is kept in the offset table, so string i spans table[i] to table[i +
   * 1]. Example: count 2 with offsets 3 and 7 gives {0, 3, 7} and a 7-byte buffer. Returns the
   * slot id in that mode; single-pack mode has no slot byte and returns approximate bytes used.
   */
  static int readTextPack(InputStream is)
  {
    int cacheIndex = 0;
    if (Settings.useMultipleTextPacks)
    {
      try
      {
        if (GameLoopBase.textCounts == null) {
          GameDebug.assertCondition(false, "Text_LoadTextFromStream: text_multiple_nbStrings is null");
        }
        cacheIndex = DrawUtil.readStreamByte(is);
        if (cacheIndex >= Settings.maxTextPacks) {
          GameDebug.assertCondition(false, "Text_LoadTextFromStream: Trying to load a tab higher than GLLibConfig.text_maxPacks!");
        }
        GameLoopBase.textCounts[cacheIndex] = DrawUtil.readStreamInt(is);
        // A string id keeps only textPackIndexShift bits for the string part, so extra strings
        // would be unreachable; the count is clamped.
        if (GameLoopBase.textCounts[cacheIndex] > 1 << Settings.textPackIndexShift)
        {
          // A string id keeps only textPackIndexShift bits for the string, so strings past that
          // count could never be addressed.
          GameDebug.assertCondition(false, new StringBuffer().append("WARNING! You are loading a text pack with more than ").append(1 << Settings.textPackIndexShift).append(" strings! ").append("All extras will be ignored").toString());

          GameLoopBase.textCounts[cacheIndex] = (1 << Settings.textPackIndexShift);
        }
        GameLoopBase.textCacheIndex[cacheIndex] = new int[GameLoopBase.textCounts[cacheIndex] + 1];
        for (int i = 1; i < GameLoopBase.textCounts[cacheIndex] + 1; i++) {
          GameLoopBase.textCacheIndex[cacheIndex][i] = DrawUtil.readStreamInt(is);
        }
        // The last end offset is the total byte length of the strings.
        GameLoopBase.textCache[cacheIndex] = new byte[GameLoopBase.textCacheIndex[cacheIndex][GameLoopBase.textCounts[cacheIndex]]];

        GameLoopBase.readFully(is, GameLoopBase.textCache[cacheIndex], 0, GameLoopBase.textCache[cacheIndex].length);
      }
      catch (Exception r)
      {
        GameDebug.logLine(new StringBuffer().append("exception during loading ").append(r).toString());
      }
      return cacheIndex;
    }
    try
    {
      // Exceptions in this branch are swallowed silently, leaving whatever was read so far.
      GameLoopBase.packOffset = DrawUtil.readStreamInt(is);
      GameLoopBase.textOffsets = new int[GameLoopBase.packOffset + 1];
      for (int i = 1; i < GameLoopBase.packOffset + 1; i++) {
        GameLoopBase.textOffsets[i] = DrawUtil.readStreamInt(is);
      }
      GameLoopBase.textBuffer = new byte[GameLoopBase.textOffsets[GameLoopBase.packOffset]];

      GameLoopBase.readFully(is, GameLoopBase.textBuffer, 0, GameLoopBase.textBuffer.length);
    }
    catch (Exception e) {}
    // Addition binds tighter than <<, so this is buffer length + 4 * (count + 1). Example: 2
    // strings, 7 bytes gives 7 + 12 = 19.
    return (GameLoopBase.textBuffer == null ? 0 : GameLoopBase.textBuffer.length) + (GameLoopBase.packOffset + 1 << 2);
  }

  /**
   * Totals the counts of all pack slots in multi-pack mode; otherwise returns the single pack's
   * count.
   */
  static final int getStringCount()
  {
    if (Settings.useMultipleTextPacks)
    {
      if (GameLoopBase.textCounts == null)
      {
        GameDebug.logLine("No strings loaded!");
        return 0;
      }
      int nMax = 0;
      for (int i = 0; i < Settings.maxTextPacks; i++) {
        nMax += GameLoopBase.textCounts[i];
      }
      return nMax;
    }
    return GameLoopBase.packOffset;
  }

  /**
   * Writes the record under this name, passing "" as the third argument.
   */
  static void writeRecord(String _id, byte[] record)
  {
    GameLoopBase.saveRmsText(_id, record, "");
  }

  /**
   * Draws from y = slotIndexB down, one slotIndexC-high line per entry, with names at x 10 and
   * values at x 20; anchor 20 is top-left. Row 0 shows its four FPS values. Other rows show frame
   * ms and the last frame's call count, plus per-call values only when the last frame had more
   * than one call.
   */
  static void drawProfilerText()
  {
    if (!Settings.useProfiler) {
      return;
    }
    if (GameLoopBase.frameCounterA <= 0) {
      return;
    }
    int screenMargin = GameLoopBase.slotIndexB;

    DrawUtil.setColor(GameLoopBase.slotIndexD);
    for (int i = 0; i < GameLoopBase.frameCounterA; i++)
    {
      int xPos = 10;
      if (GameLoopBase.keyNames[i] != null)
      {
        DrawUtil.drawString(GameLoopBase.keyNames[i], xPos, screenMargin, 20);
        screenMargin += GameLoopBase.slotIndexC;
        xPos += 10;
        if (i == 0)
        {
          DrawUtil.drawString("Cur FPS " + GameLoopBase.timingTable[i][10], xPos, screenMargin, 20);
          screenMargin += GameLoopBase.slotIndexC;

          DrawUtil.drawString("AVG FPS " + GameLoopBase.timingTable[i][9], xPos, screenMargin, 20);
          screenMargin += GameLoopBase.slotIndexC;

          DrawUtil.drawString("Min FPS " + GameLoopBase.timingTable[i][7], xPos, screenMargin, 20);
          screenMargin += GameLoopBase.slotIndexC;

          DrawUtil.drawString("Max FPS " + GameLoopBase.timingTable[i][8], xPos, screenMargin, 20);
          screenMargin += GameLoopBase.slotIndexC;
        }
        else
        {
          DrawUtil.drawString("Cur Frame MS " + GameLoopBase.timingTable[i][10], xPos, screenMargin, 20);
          screenMargin += GameLoopBase.slotIndexC;

          DrawUtil.drawString("AVG Frame MS " + GameLoopBase.timingTable[i][14], xPos, screenMargin, 20);
          screenMargin += GameLoopBase.slotIndexC;

          DrawUtil.drawString("Min Frame MS " + GameLoopBase.timingTable[i][7], xPos, screenMargin, 20);
          screenMargin += GameLoopBase.slotIndexC;

          DrawUtil.drawString("Max Frame MS " + GameLoopBase.timingTable[i][8], xPos, screenMargin, 20);
          screenMargin += GameLoopBase.slotIndexC;

          DrawUtil.drawString("Exec Count " + GameLoopBase.timingTable[i][4], xPos, screenMargin, 20);
          screenMargin += GameLoopBase.slotIndexC;
          if (GameLoopBase.timingTable[i][4] > 1L)
          {
            DrawUtil.drawString("AVG Exec MS " + GameLoopBase.timingTable[i][9], xPos, screenMargin, 20);
            screenMargin += GameLoopBase.slotIndexC;

            DrawUtil.drawString("Min Exec MS " + GameLoopBase.timingTable[i][12], xPos, screenMargin, 20);
            screenMargin += GameLoopBase.slotIndexC;

            DrawUtil.drawString("Max Exec MS " + GameLoopBase.timingTable[i][13], xPos, screenMargin, 20);
            screenMargin += GameLoopBase.slotIndexC;
          }
        }
      }
    }
    // Auto-scroll runs only outside frozen mode, where the keys scroll instead.
    if (!GameLoopBase.renderSkipped) {
      adjustQuality();
    }
  }

  /**
   * Groups digits in threes. The format code picks the separator: comma, period, the caller's
   * separator, or the caller's separator or period only from 10000 up. Values under 1000 and
   * unknown codes come back as plain digits. Example: 1234567 with format 0 gives "567", then
   * ",567", then "234,567", then "1,234,567".
   */
  static String formatNumber(int number, int format, String separator)
  {
    if (number < 1000) {
      return new StringBuffer().append("").append(number).toString();
    }
    String sep = "";
    switch (format)
    {
    case 0: 
    case 7: 
    case 8: 
    case 9: 
    case 15: 
    case 17: 
      sep = ",";
      break;
    case 1: 
    case 3: 
    case 5: 
    case 16: 
      sep = ".";
      break;
    case 2: 
    case 4: 
    case 6: 
    case 10: 
      // With these codes 1000 to 9999 get an empty separator. Example: 5000 gives "000" and then
      // "5000".
      if (number >= 10000) {
        sep = separator;
      }
      break;
    case 11: 
    case 14: 
      if (number >= 10000) {
        sep = ".";
      }
      break;
    case 12: 
    case 13: 
      sep = separator;
      break;
    default: 
      return new StringBuffer().append("").append(number).toString();
    }
    String finalNumber = "";
    int val1 = number % 1000;
    if (val1 < 0) {
      val1 = -val1;
    }
    int val2 = number / 1000;
    while ((val1 != 0) || (val2 != 0)) {
      if (val1 < 10) {
        // Lower groups are zero-padded to three digits, so 1005 comes out as 1 + sep + "005".
        finalNumber = new StringBuffer().append("00").append(val1 < 0 ? -val1 : val1).append(finalNumber).toString();
      } else if (val1 < 100) {
        finalNumber = new StringBuffer().append("0").append(val1 < 0 ? -val1 : val1).append(finalNumber).toString();
      } else {
        finalNumber = new StringBuffer().append("").append(val1 < 0 ? -val1 : val1).append(finalNumber).toString();
      }
      val1 = val2 % 1000;
      val2 /= 1000;
      if (val2 != 0)
      {
        finalNumber = new StringBuffer().append(sep).append(finalNumber).toString();
      }
      else if (val1 != 0)
      {
        // The top group is written unpadded and val1 is cleared, which ends the loop.
        finalNumber = new StringBuffer().append(val1).append(sep).append(finalNumber).toString();
        val1 = 0;
      }
    }
    return finalNumber;
  }

  static void resetProfilerStats()
  {
    if (!Settings.useProfiler) {
      return;
    }
    for (int i = GameLoopBase.frameCounterA - 1; i >= 0; i--) {
      // Fifteen columns are reset per row. Columns 7 and 12 hold minima and start high, so the
      // first real sample replaces them.
      for (int j = 0; j < 15; j++)
      {
        GameLoopBase.timingTable[i][j] = 0L;
        if ((j == 7) || (j == 12)) {
          GameLoopBase.timingTable[i][j] = 99999999L;
        }
      }
    }
  }

  /**
   * When openRmsBySuite is set and both vendor and suite names are known, the three-argument MIDP
   * form opens that suite's store by name; otherwise the app's own store is opened and created if
   * it is missing. The caller owns the open store and has to close it with closeRecordStore.
   */
  static void openRecordStore(String id)
    throws RecordStoreException
  {
    if ((!Settings.openRmsBySuite) || (GameLoopBase.rmsKeyPrefix == null) || (GameLoopBase.lastRmsKey == null))
    {
      GameDebug.logLine(new StringBuffer().append(" Open recordstore : ").append(id).toString());
      GameLoopBase.recordStore = RecordStore.openRecordStore(id, true);
    }
    else
    {
      GameDebug.logLine(new StringBuffer().append(" Open recordstore with name : ").append(id).append(", vendor : ").append(GameLoopBase.rmsKeyPrefix).append(", suite : ").append(GameLoopBase.lastRmsKey).toString());
      GameLoopBase.recordStore = RecordStore.openRecordStore(id, GameLoopBase.rmsKeyPrefix, GameLoopBase.lastRmsKey);
    }
  }

  /**
   * Shows only the current FPS: a black strip across the left half of the screen, one line tall
   * below a 5 px margin, with row 0, column 10 drawn in white on it.
   */
  static void drawFpsOverlay()
  {
    if (!Settings.useProfiler) {
      return;
    }
    if ((!GameLoopBase.profilerActive) || (!GameLoopBase.trackingFlag) || (GameLoopBase.frameCounterA <= 0)) {
      return;
    }
    int xPos = 10;
    int screenMargin = 5;
    DrawUtil.setColor(0);
    DrawUtil.fillRectangle(0, 0, GameLoopBase.getScreenWidth() >> 1, screenMargin + GameLoopBase.slotIndexC);

    DrawUtil.setColor(16777215);
    DrawUtil.drawString("Cur FPS " + GameLoopBase.timingTable[0][10], xPos, screenMargin, 20);
  }

  /**
   * useDirectTextLoad picks the reader that always loads the whole entry into memory; otherwise
   * loadTextPack decides between memory and streaming.
   */
  static void loadTextPackSelect(String zipName, int index)
  {
    if (Settings.useDirectTextLoad) {
      loadTextPackFromRms(zipName, index);
    } else {
      loadTextPack(zipName, index);
    }
  }

  /**
   * In single-pack mode the lookup order is the precached array, then a pool hit, then decoding
   * from the byte buffer, which also stores the result in the pool. A string of zero bytes returns
   * null. An encoding failure asserts and then returns null.
   */
  static String getString(int index)
  {
    if (GameLoopBase.textEncoding == null) {
      GameDebug.assertCondition(false, "Text_GetString.current text encoding is not set, use Text_SetEncoding()");
    }
    if (Settings.useMultipleTextPacks)
    {
      // upper bits select the pack, lower bits the string inside it
      int cache = index >> Settings.textPackIndexShift;
      // Example with textPackIndexShift 10: index 2051 is pack 2, string 3.
      index &= (1 << Settings.textPackIndexShift) - 1;
      // Precached strings are used only once buildStringCache has filled this pack's array.
      if ((Settings.precacheStrings) && (GameLoopBase.stringCache != null) && (GameLoopBase.stringCache[cache] != null)) {
        return GameLoopBase.stringCache[cache][index];
      }
      try
      {
        // Adjacent offsets give the byte length, using the leading 0 that readTextPack puts in the
        // table.
        int slen = GameLoopBase.textCacheIndex[cache][(index + 1)] - GameLoopBase.textCacheIndex[cache][index];
        if (slen == 0) {
          return null;
        }
        if (Settings.useInternalUtf8Decoder)
        {
          // The internal decoder is used only for the exact name "UTF-8"; any other encoding goes
          // to the platform.
          if (!GameLoopBase.textEncoding.equals("UTF-8")) {
            return new String(GameLoopBase.textCache[cache], GameLoopBase.textCacheIndex[cache][index], slen, GameLoopBase.textEncoding);
          }
          return decodeUtf8(GameLoopBase.textCache[cache], GameLoopBase.textCacheIndex[cache][index], slen);
        }
        return new String(GameLoopBase.textCache[cache], GameLoopBase.textCacheIndex[cache][index], slen, GameLoopBase.textEncoding);
      }
      catch (Exception e)
      {
        GameDebug.assertCondition(false, "Text_GetString.unable to create string, might try another encoding." + e);
      }
      return null;
    }
    if ((Settings.precacheStrings) && (GameLoopBase.textStrings != null)) {
      return GameLoopBase.textStrings[index];
    }
    // On a pool hit the stored slot byte is read as unsigned and the pooled String is returned
    // without decoding.
    if ((Settings.useStringCachePool) && (GameLoopBase.textRaw[index] != -1)) {
      return GameLoopBase.textLabels[(GameLoopBase.textRaw[index] & 0xFF)];
    }
    try
    {
      int slen = GameLoopBase.textOffsets[(index + 1)] - GameLoopBase.textOffsets[index];
      if (slen == 0) {
        return null;
      }
      String temp = null;
      if (Settings.useInternalUtf8Decoder)
      {
        if (!GameLoopBase.textEncoding.equals("UTF-8")) {
          temp = new String(GameLoopBase.textBuffer, GameLoopBase.textOffsets[index], slen, GameLoopBase.textEncoding);
        } else {
          temp = decodeUtf8(GameLoopBase.textBuffer, GameLoopBase.textOffsets[index], slen);
        }
      }
      else {
        temp = new String(GameLoopBase.textBuffer, GameLoopBase.textOffsets[index], slen, GameLoopBase.textEncoding);
      }
      if (Settings.useStringCachePool)
      {
        // Overwrites slot textIndex and clears the map entry of the string that was there, so that
        // string gets decoded again next time. Example with pool size 3: strings 5, 9, 2 fill
        // slots 0 to 2; then asking for 7 reuses slot 0, so textRaw[5] becomes -1 and textRaw[7]
        // becomes 0.
        GameLoopBase.textLabels[GameLoopBase.textIndex] = temp;
        if (GameLoopBase.textLengths[GameLoopBase.textIndex] != -1) {
          GameLoopBase.textRaw[GameLoopBase.textLengths[GameLoopBase.textIndex]] = -1;
        }
        GameLoopBase.textRaw[index] = ((byte)GameLoopBase.textIndex);
        GameLoopBase.textLengths[GameLoopBase.textIndex] = index;
        GameLoopBase.textIndex += 1;
        if (GameLoopBase.textIndex >= Settings.stringCachePoolSize) {
          GameLoopBase.textIndex = 0;
        }
      }
      return temp;
    }
    catch (Exception e)
    {
      GameDebug.assertCondition(false, "Text_GetString.unable to create string, might try another encoding." + e);
    }
    return null;
  }
}
