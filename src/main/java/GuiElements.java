/*
 * Keeps GUI layers whose elements live in GameState as short arrays, each paired with a flag byte
 * and a text, and handles their loading, resetting, field access, animation, bounds and drawing.
 * initGuiSystem must run first: it allocates the per-layer arrays and calls loadLayerData, which
 * parses each layer into initialElements and then calls resetLayerElements to copy them into the
 * live elements. Each element's field 0 holds a type code, and the drawing, bounds and visibility
 * helpers read different fixed fields depending on that type. Separate per-slot arrays hold the
 * active flag, flag bits, state and offsets, and mode changes are forwarded to GameState by layer
 * type. Text helpers, plus career and menu unlock checks over record values, share the same
 * GameState tables.
 */
import javax.microedition.lcdui.Graphics;

public class GuiElements {
  /**
   * Rebuilds the live arrays only when the live element count differs from the initial count. Each
   * element then gets a fresh zeroed array sized like its initial element, and the flags and texts
   * arrays are resized to match. When the counts already match, the existing arrays are kept, and
   * resetLayerElements overwrites their contents.
   */
  static void allocElementArrays(int gameLayer) {
    if (GameState.elements[gameLayer].length != GameState.initialElements[gameLayer].length) {
      for (int i = 0; i < GameState.elements[gameLayer].length; ++i)
        GameState.elements[gameLayer][i] = null;
      GameState.elements[gameLayer] = (short[][]) null;
      GameState.elementFlags[gameLayer] = (byte[]) null;
      GameState.elementTexts[gameLayer] = (String[]) null;
      GameState.elements[gameLayer] = new short[GameState.initialElements[gameLayer].length][];
      for (int i = 0; i < GameState.initialElements[gameLayer].length; ++i)
        GameState.elements[gameLayer][i] = new short[(GameState.initialElements[gameLayer][i]).length];
      GameState.elementFlags[gameLayer] = new byte[GameState.elements[gameLayer].length];
      GameState.elementTexts[gameLayer] = new String[GameState.elements[gameLayer].length];
    }
  }
  
  static boolean isLayerActive(int gameLayer) {
    // The assertion checks only the upper bound against layerCount.
    GameDebug.assertCondition((gameLayer < GameState.layerCount), "guiMgr_GetLayerActiveState() - Layer " + gameLayer + " out of bounds");
    return GameState.layerActive[gameLayer];
  }
  
  /**
   * Field 0 holds the type code. The assertions in this class use 1 for GraphItem, 2 for TextArea,
   * 3 for RectArea, 6 for Button and 101 for ScrollWindow; handleElementInput also handles 4, 5
   * and 7, and loadLayerData handles 102.
   */
  static int getElementType(int gameLayer, int elem) {
    return GameState.elements[gameLayer][elem][0];
  }
  
  /**
   * Each listed accented letter becomes its plain letter. Every replacement swaps one character
   * for one, so the length l and the index i stay valid while the string is rebuilt. For example,
   * "Été" becomes "Ete". The lowercase cases cover more variants than the uppercase ones, and all
   * other characters pass through unchanged.
   */
  public static final String removeAccents(String str) {
    int l = str.length();
    for (int i = 0; i < l; ++i) {
      switch (str.charAt(i)) {
        default:
          break;
        case 'À':
        case 'Â':
          str = str.substring(0, i) + 'A' + str.substring(i + 1, l);
          break;
        case 'Ç':
          str = str.substring(0, i) + 'C' + str.substring(i + 1, l);
          break;
        case 'È':
        case 'É':
        case 'Ê':
        case 'Ë':
          str = str.substring(0, i) + 'E' + str.substring(i + 1, l);
          break;
        case 'Î':
        case 'Ï':
          str = str.substring(0, i) + 'I' + str.substring(i + 1, l);
          break;
        case 'Ô':
          str = str.substring(0, i) + 'O' + str.substring(i + 1, l);
          break;
        case 'Ù':
        case 'Û':
          str = str.substring(0, i) + 'U' + str.substring(i + 1, l);
          break;
        case 'à':
        case 'á':
        case 'â':
        case 'ã':
        case 'ä':
        case 'å':
          str = str.substring(0, i) + 'a' + str.substring(i + 1, l);
          break;
        case 'è':
        case 'é':
        case 'ê':
        case 'ë':
          str = str.substring(0, i) + 'e' + str.substring(i + 1, l);
          break;
        case 'ì':
        case 'í':
        case 'î':
        case 'ï':
          str = str.substring(0, i) + 'i' + str.substring(i + 1, l);
          break;
        case 'ò':
        case 'ó':
        case 'ô':
        case 'õ':
        case 'ö':
          str = str.substring(0, i) + 'o' + str.substring(i + 1, l);
          break;
        case 'ù':
        case 'ú':
        case 'û':
        case 'ü':
          str = str.substring(0, i) + 'u' + str.substring(i + 1, l);
          break;
      } 
    } 
    return str;
  }
  
  /**
   * Only the first '@' is replaced by strNum, and any later '@' stays. For example, "@ of @" with
   * "3" gives "3 of @". A string without '@' is returned unchanged.
   */
  public static String replaceAtSymbol(String str, char replacement, String strNum) {
    String tempString = str;
    int atIndex;
    if ((atIndex = tempString.indexOf('@')) != -1)
      tempString = tempString.substring(0, atIndex) + strNum + tempString.substring(atIndex + 1); 
    return tempString;
  }
  
  static void setLayerActive(int gameLayer, boolean active) {
    GameDebug.assertCondition((gameLayer < GameState.layerCount), "guiMgr_SetLayerActiveState() - Layer " + gameLayer + " out of bounds");
    GameState.layerActive[gameLayer] = active;
  }
  
  /**
   * Closes a slot at once, without its slide-out. The timed message box closes its slot this way
   * after 2 s.
   */
  static void closeScreen(int gameLayer) {
    GameState.setScreenActive(gameLayer, false, false);
  }
  
  static void setGraphItemVisible(int gameLayer, int graphItemIdx, boolean visible) {
    // GraphItems keep their visibility in field 10. isGraphItemVisible, updateLayerAnimations and
    // handleElementInput read that field.
    GameDebug.assertCondition((GameState.elements[gameLayer][graphItemIdx][0] == 1) ? true : false, "SetGraphItemVisibility() - Item is not a GraphItem!!");
    (GameState.elements[gameLayer][graphItemIdx])[10] = (short)(visible ? 1 : 0);
  }
  
  static void setScrollRange(int gameLayer, int scrollWindowIdx, int xMin, int yMin, int xMax, int yMax) {
    // Fields 12 to 15 hold the minimum x, minimum y, maximum x and maximum y that scrollElement
    // clamps the scroll position (fields 16 and 17) into. Each value is truncated to a short.
    GameDebug.assertCondition((GameState.elements[gameLayer][scrollWindowIdx][0] == 101) ? true : false, "ScrollWindow_SetRange() - Item is not a ScrollWindow!!");
    (GameState.elements[gameLayer][scrollWindowIdx])[12] = (short)xMin;
    (GameState.elements[gameLayer][scrollWindowIdx])[13] = (short)yMin;
    (GameState.elements[gameLayer][scrollWindowIdx])[14] = (short)xMax;
    (GameState.elements[gameLayer][scrollWindowIdx])[15] = (short)yMax;
  }
  
  /**
   * Mode codes used by this class: 0 on initialize, 2 on input update, 3 and 4 around the offset
   * copy in showLayer, 6 for an outro and 7 for an intro. The third argument is always 0.
   */
  public static void setLayerMode(int layer, int state) {
    GameState.setLayerState(layer, state, 0);
  }
  
  /**
   * Clears the six unlock flags, then sets the first one again, so menu 0 stays unlocked, as
   * isMenuUnlocked(0) also assumes.
   */
  static void resetMenuFlags() {
    for (int i = 0; i < 6; ++i)
      GameState.menuUnlocked[i] = false; 
    GameState.menuUnlocked[0] = true;
  }
  
  /**
   * The 15-entry queue (5 ints each) and its 15 texts are allocated only once. Later calls keep
   * those arrays but zero the count and focus and drop the current text, so the queue reads as
   * empty.
   */
  static void initMenuBuffers() {
    if (GameState.msgBoxQueue == null)
      GameState.msgBoxQueue = new int[15][5]; 
    if (GameState.msgBoxTexts == null)
      GameState.msgBoxTexts = new String[15]; 
    GameState.currentMsgBoxText = null;
    GameState.msgBoxCount = 0;
    GameState.msgBoxFocus = 0;
  }
  
  /**
   * Scans GameState.currentText for '^' followed by a two-digit number. For each marker it fills
   * one triple in a 15-slot array pre-set to -1: the number, buffer[0] from the wrap buffer, and
   * an x value. It also rewrites currentText so that the marker becomes padding. Digits that fail
   * to parse give -1 as the number. Triples are written at indexes 0, 3, 6, and so on.
   */
  static int[] layoutCaretMarkers(Sprite font, int maxWidth, int maxLines) {
    int numMarkers = 5;
    short[] buffer = null;
    int infoLength = 3;
    int[] resultInfo = new int[infoLength * numMarkers];
    for (int i = 0; i < infoLength * numMarkers; ++i)
      resultInfo[i] = -1; 
    int iMarkersFound = 0;
    int iPos = 0;
    for (iPos = 0; iPos < GameState.currentText.length(); ++iPos) {
      if (GameState.currentText.charAt(iPos) == '^') {
        int iLine = 0;
        try {
          iLine = Integer.parseInt(GameState.currentText.substring(iPos + 1, iPos + 3));
        } catch (NumberFormatException e) {
          iLine = -1;
        } 
        // The padding width uses the screen width, not maxWidth. It is a ceiling division by the
        // scaled line height, plus two. For example, with a width of 240 and a line height of 20,
        // that is 12 + 2 = 14 characters, or 280 px.
        int iTxtWidth = ScreenConstants.screenWidth;
        int iTxtWidthChars = iTxtWidth / font.getScaledLineHeight();
        if (iTxtWidth % font.getScaledLineHeight() != 0)
          iTxtWidthChars += 1; 
        iTxtWidthChars += 2;
        int iTxtWidthPx = iTxtWidthChars * font.getScaledLineHeight();
        String sSubstring = GameState.currentText.substring(0, iPos);
        for (int iSpaces = 0; iSpaces < iTxtWidthChars; ++iSpaces)
          sSubstring = sSubstring + '\u00a0'; 
        buffer = font.wrapTextDefault(sSubstring, maxWidth, maxLines);
        resultInfo[iMarkersFound] = iLine;
        resultInfo[iMarkersFound + 1] = buffer[0];
        // The x value is the wrap buffer entry at index buffer[0]*2 minus half the padding width.
        // In the example above, that entry minus 140.
        resultInfo[iMarkersFound + 2] = buffer[buffer[0] * 2] - (iTxtWidthPx >> 1);
        iMarkersFound += infoLength;
        // The three marker characters are replaced by the padding. The loop then resumes on the
        // first padding character, so the same marker is never seen again.
        GameState.currentText = sSubstring + GameState.currentText.substring(iPos + 3);
      } 
    } 
    return resultInfo;
  }
  
  /**
   * Advances the frames of visible GraphItems. Field 5 selects the sprite in spriteBank, field 6
   * is the current frame, field 7 is the animation id (carrying bits 0x200/0x400 set by
   * loadLayerData), and field 12 is the timer. The first pass runs on every call and adds
   * frameDeltaMs. The second pass runs only when the layer's update stamp differs from the current
   * frame counter.
   */
  static void updateLayerAnimations(int gameLayer) {
    for (int i = 0; i < (GameState.elements[gameLayer]).length; ++i) {
      short[] element = GameState.elements[gameLayer][i];
      if (element[0] == 1) {
        if (isGraphItemVisible(gameLayer, i)) {
          int hwnd = element[7];
          // startIndex keeps only bits 0x200 and 0x400. The next line clears them to get the
          // animation id. A negative field 7 stays negative after the mask, so items without an
          // animation skip the update.
          int startIndex = hwnd & 0x600;
          hwnd &= 0xFFFFF9FF;
          int tagStart = element[6];
          if (hwnd >= 0) {
            short ID = element[5];
            Sprite font = GameState.spriteBank[ID];
            if (font != null) {
              int idle = element[12];
              idle += GameLoopBase.frameDeltaMs;
              int animCount = font.getAnimModuleCount(hwnd);
              // The frame lasts its module value times animSpeed. For example, a module value of 3
              // with animSpeed 50 means 150 ms.
              if (idle >= font.getModuleType(hwnd, tagStart) * GameState.animSpeed) {
                // Any of the two bits marks the item in elementFlags with 0x40 once its frame time
                // has elapsed.
                if (startIndex != 0)
                  GameState.elementFlags[gameLayer][i] = (byte)(GameState.elementFlags[gameLayer][i] | 0x40); 
                // When exactly 0x200 is set, the frame is held and the timer is not reset. The
                // item is then marked again on every later call. With 0x400, or with no bits, the
                // frame advances and wraps.
                if (startIndex != 512) {
                  idle = 0;
                  element[6] = (short)((tagStart + 1) % animCount);
                } 
              } 
              element[12] = (short)idle;
            } 
          } 
        } 
      } 
    } 
    // The stored stamp is a byte, compared against the int frame counter. The stamp is rewritten
    // before the second pass runs.
    if (GameState.layerUpdateStamp[gameLayer] == GameLoopBase.frameCounter)
      return; 
    GameState.layerUpdateStamp[gameLayer] = (byte)GameLoopBase.frameCounter;
    for (int i = 0; i < (GameState.elements[gameLayer]).length; ++i) {
      short[] element = GameState.elements[gameLayer][i];
      if (element[0] == 1 && isGraphItemVisible(gameLayer, i)) {
        short spriteId = element[5];
        Sprite sprite = GameState.spriteBank[spriteId];
        short frame = element[6];
        short anim = element[7];
        if (anim >= 0 && sprite != null) {
          int timer = element[12];
          // In timerMode 1000 the timer counts passes, one per run, instead of milliseconds.
          if (GameTiming.timerMode == 1000) {
            timer++;
          } else {
            timer += GameLoopBase.frameDeltaMs;
          } 
          // animations flagged with 0x600 stay on their last frame instead of looping
          if ((anim & 0x600) != 0) {
            int animId = anim & ~0x600;
            int animCount = sprite.getAnimModuleCount(animId);
            // Advances only while the frame is before the last one. With 4 frames it goes 0, 1, 2,
            // 3 and then stays on 3.
            if (frame < animCount - 1) {
              if (timer >= sprite.getModuleType(animId, frame) * GameState.animSpeed) {
                timer = 0;
                element[6] = (short)((frame + 1) % animCount);
              } 
            } else {
              element[12] = 1;
            } 
          } else {
            int animCount = sprite.getAnimModuleCount(anim);
            // Looping case: with 4 frames, frame 3 wraps to (3 + 1) % 4 = 0 and the timer restarts
            // from 0.
            if (timer >= sprite.getModuleType(anim, frame) * GameState.animSpeed) {
              timer = 0;
              element[6] = (short)((frame + 1) % animCount);
            } 
          } 
          element[12] = (short)timer;
        } 
      } 
    } 
  }
  
  /**
   * True only when the field equals exactly 1. Any other nonzero value counts as not set.
   */
  final static boolean isItemFlagSet(int gameLayer, int itemID, int itemFlag) {
    return (GameState.elements[gameLayer][itemID][itemFlag] == 1);
  }
  
  /**
   * Layer flag bits used here: 0x1 locked (isLayerLocked), 0x2 input blocked (stops
   * drawLayersUntilModal), and 0x4 paint blocked. The AND mask clears only bit 0x4.
   */
  static void setLayerPaintBlocked(int gameLayer, boolean paintBlocked) {
    GameDebug.assertCondition((gameLayer < GameState.layerCount), "guiMgr_SetLayerPaintBlockState() - Layer " + gameLayer + " out of bounds");
    if (paintBlocked) {
      GameState.layerFlags[gameLayer] = GameState.layerFlags[gameLayer] | 0x4;
    } else {
      GameState.layerFlags[gameLayer] = GameState.layerFlags[gameLayer] & 0xFFFFFFFB;
    } 
  }
  
  /**
   * Replaces only the listed uppercase accented letters. Lowercase ones are left as they are,
   * unlike removeAccents. When at least one replacement happened, the resulting string is logged.
   */
  public static final String stripAccentsLogged(String str) {
    boolean bEnd = false;
    int l = str.length();
    for (int i = 0; i < l; ++i) {
      switch (str.charAt(i)) {
        default:
          break;
        case 'À':
        case 'Â':
          str = str.substring(0, i) + 'A' + str.substring(i + 1, l);
          bEnd = true;
          break;
        case 'Ç':
          str = str.substring(0, i) + 'C' + str.substring(i + 1, l);
          bEnd = true;
          break;
        case 'È':
        case 'É':
        case 'Ê':
        case 'Ë':
          str = str.substring(0, i) + 'E' + str.substring(i + 1, l);
          bEnd = true;
          break;
        case 'Î':
        case 'Ï':
          str = str.substring(0, i) + 'I' + str.substring(i + 1, l);
          bEnd = true;
          break;
        case 'Ô':
          str = str.substring(0, i) + 'O' + str.substring(i + 1, l);
          bEnd = true;
          break;
        case 'Ù':
        case 'Û':
          str = str.substring(0, i) + 'U' + str.substring(i + 1, l);
          bEnd = true;
          break;
      } 
    } 
    if (bEnd)
      GameDebug.logLine("cGame_Text.h:652:stripFrenchAccents() - Modified string **" + str + "**"); 
    return str;
  }
  
  /**
   * Raw write with no type check. The value is truncated to a short, so 70000 is stored as 4464.
   */
  static void setElementField(int gameLayer, int itemID, int fieldIdx, int value) {
    (GameState.elements[gameLayer][itemID])[fieldIdx] = (short)value;
  }
  
  static void setTextAreaVisible(int gameLayer, int itemIndex, boolean visible) {
    // TextAreas keep their visibility in field 18. handleElementInput draws one only when that
    // field is nonzero and its text is non-null.
    GameDebug.assertCondition((GameState.elements[gameLayer][itemIndex][0] == 2) ? true : false, "SetTextAreaVisibility() - Item is not a TextArea!!");
    (GameState.elements[gameLayer][itemIndex])[18] = (short)(visible ? 1 : 0);
  }
  
  /**
   * Font ids 0, 1 and 2 all return fonts[1]. Any other id fails the assertion and returns null,
   * which drawTextBlock treats as nothing to draw.
   */
  public static Sprite getGuiFont(int iFont) {
    if (iFont != 2 && iFont != 0 && iFont != 1) {
      GameDebug.assertCondition(false, "getGUIFont() - Invalid font:" + iFont);
      return null;
    } 
    return GameState.fonts[1];
  }
  
  static void setTextAreaText(int gameLayer, int itemIndex, String text) {
    GameDebug.assertCondition((GameState.elements[gameLayer][itemIndex][0] == 2) ? true : false, " Item is not a TextArea!!");
    GameState.elementTexts[gameLayer][itemIndex] = text;
  }
  
  final static short getElementField(int gameLayer, int itemID, int idx) {
    return (GameState.elements[gameLayer][itemID])[idx];
  }
  
  static void setCurrentLayer(int gameLayer) {
    // previousLayer changes only on a real switch, so setting the same layer twice keeps the
    // earlier previous layer.
    if (gameLayer != GameState.currentLayer) {
      GameState.previousLayer = GameState.currentLayer;
      GameState.currentLayer = gameLayer;
    } 
  }
  
  /**
   * Adds the stars of the venue's five stages. getTotalMenuCount sums this over six venues for the
   * menu unlock thresholds.
   */
  static int sumStageScores(int venue) {
    int menuScore = 0;
    for (int i = 0; i < 5; ++i)
      menuScore += GameFlow.getStageStars(venue, i); 
    return menuScore;
  }
  
  /**
   * The pack name comes from getLanguagePackName, which gives "/EN" for every code. The code is
   * recorded in languageCode only after TextCache has loaded the pack into the given store index.
   */
  public static void loadTextPackage(int iLangCode, int iStoreIndex) {
    String zPackName = "";
    int iFile = 0;
    GameDebug.logLine("cGame_Text.h:162:loadText() - _iLangCode:" + iLangCode + "  _iStoreIndex:" + iStoreIndex);
    GameDebug.logLine("cGame_Text.h:166:Language EN found!");
    zPackName = getLanguagePackName(iLangCode);
    iFile = 0;
    GameDebug.logLine("cGame_Text.h:204:zPackName:" + zPackName);
    GameDebug.logLine("cGame_Text.h:216:Loading text package '" + zPackName + "'    fileId:" + iFile + "    _iStoreIndex:" + iStoreIndex);
    TextCache.loadTextPackSelect(zPackName, iStoreIndex);
    GameState.languageCode = iLangCode;
  }
  
  /**
   * Integer division drops the milliseconds. Minutes are not padded and may exceed 59, while
   * seconds below 10 get a leading "0". For example, 125999 ms gives 125 s, which is 2 min 5 s,
   * shown as "2", the separator from text 615, then "05".
   */
  static String formatTime(int timeInMillis) {
    String timeStr = "";
    int minutes = 0, seconds = 0;
    int timeSeconds = timeInMillis / 1000;
    minutes = timeSeconds / 60;
    seconds = timeSeconds % 60;
    if (seconds >= 10) {
      timeStr = timeStr + minutes + getText(615) + seconds;
    } else {
      timeStr = timeStr + minutes + getText(615) + "0" + seconds;
    } 
    return timeStr;
  }
  
  static void setButtonDisabled(int gameLayer, int buttonIndex, boolean disabled) {
    GameDebug.assertCondition((GameState.elements[gameLayer][buttonIndex][0] == 6) ? true : false, "SetButtonDisabled() - Item is not a Button!!");
    // Button flag bits in elementFlags: 0x1 active, 0x2 selected/highlighted, 0x4 disabled. Only
    // bit 0x4 changes here.
    if (disabled) {
      GameState.elementFlags[gameLayer][buttonIndex] = (byte)(GameState.elementFlags[gameLayer][buttonIndex] | 0x4);
    } else {
      GameState.elementFlags[gameLayer][buttonIndex] = (byte)(GameState.elementFlags[gameLayer][buttonIndex] & 0xFFFFFFFB);
    } 
  }
  
  /**
   * Stages 0 and 1 are always open. Stage s requires at least s-1 of stages 0 to s-1 to have a
   * record value (at careerRecordBase + venue*5 + stage) that reaches that stage's threshold in
   * careerStages field 27. For example, stage 3 needs 2 of stages 0, 1 and 2.
   */
  static boolean isStageUnlocked(int iVenue, int iStage) {
    GameDebug.logLine("cGame_Career.h:109:isStageUnlocked() - _iVenue:" + iVenue + "    _iStage:" + iStage);
    if (iStage == 0 || iStage == 1)
      return true; 
    int iUnlockedPrevStages = 0;
    int iNeededBeatenStagesToUnlock = 0;
    iNeededBeatenStagesToUnlock = iStage - 1;
    for (int i = 0; i < iStage; ++i) {
      int prevStage1D = iVenue * 5 + i;
      int prevStageHighscore = Rules.getRecordValue(GameState.careerRecordBase + prevStage1D);
      GameDebug.logLine("cGame_Career.h:142:isStageUnlocked() - prev iStage1D:" + prevStage1D + "    prev iStageHighscore:" + prevStageHighscore);
      GameDebug.logLine("cGame_Career.h:143:isStageUnlocked() - unlocked:" + (prevStageHighscore >= GameState.careerStages[iVenue][i][27]));
      if (prevStageHighscore >= GameState.careerStages[iVenue][i][27])
        iUnlockedPrevStages++; 
    } 
    GameDebug.logLine("cGame_Career.h:151:isStageUnlocked - iUnlockedPrevStages:" + iUnlockedPrevStages + "   iNeededBeatenStagesToUnlock:" + iNeededBeatenStagesToUnlock);
    return (iUnlockedPrevStages >= iNeededBeatenStagesToUnlock);
  }
  
  /**
   * Copies elem1's fields, flag byte and text into a new array for elem2 in the same layer. The
   * new array is sized from initialElements[elem1]. When elem1 has no text, elem2 keeps whatever
   * text it had.
   */
  static void cloneElement(int layer, int elem1, int elem2) {
    GameDebug.assertCondition((elem1 < (GameState.elements[layer]).length), "ResetElementData() - Error cloning elem1=" + elem1 + " to elem2=" + elem2 + " in layer " + layer + ": elem1 is greater than number of elements in layer (" + (GameState.initialElements[layer]).length + ")");
    GameDebug.assertCondition((elem2 < (GameState.elements[layer]).length), "ResetElementData() - Error cloning elem1=" + elem1 + " to elem2=" + elem2 + " in layer " + layer + ": elem2 is greater than number of elements in layer (" + (GameState.initialElements[layer]).length + ")");
    GameState.elements[layer][elem2] = null;
    GameState.elements[layer][elem2] = new short[(GameState.initialElements[layer][elem1]).length];
    for (int k = 0; k < (GameState.elements[layer][elem1]).length; ++k)
      GameState.elements[layer][elem2][k] = GameState.elements[layer][elem1][k]; 
    GameState.elementFlags[layer][elem2] = GameState.elementFlags[layer][elem1];
    if (GameState.elementTexts[layer][elem1] != null)
      GameState.elementTexts[layer][elem2] = new String(GameState.elementTexts[layer][elem1]); 
  }
  
  /**
   * disableLayerButtons skips layers whose element arrays are null, so unloaded layers are safe to
   * pass here.
   */
  static void resetAllLayerButtons() {
    for (int i = 0; i < GameState.elements.length; ++i)
      disableLayerButtons(i); 
  }
  
  static boolean isButtonDisabled(int gameLayer, int buttonIndex) {
    GameDebug.assertCondition((GameState.elements[gameLayer][buttonIndex][0] == 6) ? true : false, "IsButtonDisabled() - Item is not a Button!!");
    return ((GameState.elementFlags[gameLayer][buttonIndex] & 0x4) != 0);
  }
  
  /**
   * Both the 0 case and the default case give "/EN", so every language code maps to the same pack.
   */
  public static String getLanguagePackName(int iLangCode) {
    String zPackName = null;
    GameDebug.logLine("cGame_Text.h:353:getPackNameFromLanguage() - _iLangCode:" + iLangCode);
    switch (iLangCode) {
      case 0:
        zPackName = "/EN";
        break;
      default:
        zPackName = "/EN";
        break;
    } 
    return zPackName;
  }
  
  /**
   * Walks down from menuNum while menus are locked, adding venueTable field 5 of each, and stops
   * at the first unlocked menu. Menu 0 is always unlocked, so the walk ends by index 0. For
   * example, if menus 3 and 2 are locked and 1 is open, this sums rows 3 and 2. An unlocked
   * menuNum gives 0.
   */
  static int sumMenuHeights(int menuNum) {
    int iOffset = 0;
    for (int i = menuNum; i >= 0 && 
      !isMenuUnlocked(i); 
      
      --i)
      iOffset += GameState.venueTable[i][5]; 
    return iOffset;
  }
  
  /**
   * Picks the module in this order: when disabled, field 12 (or field 6 if 12 is -1); when
   * selected and field 10 is not -1, field 10; otherwise field 8 if active and field 6 if not. The
   * bounds are taken at origin 0,0, unlike paintButtonRect, which places them at the button's
   * position.
   */
  static void paintButton(int[] bounds, int gameLayer, int buttonIndex) {
    GameDebug.assertCondition((GameState.elements[gameLayer][buttonIndex][0] == 6) ? true : false, "SetGraphItemVisibility() - Item is not a Button!!");
    boolean bIsActive = ((GameState.elementFlags[gameLayer][buttonIndex] & 0x1) != 0);
    boolean bIsSelected = ((GameState.elementFlags[gameLayer][buttonIndex] & 0x2) != 0);
    boolean bIsDisabled = ((GameState.elementFlags[gameLayer][buttonIndex] & 0x4) != 0);
    short[] elem = GameState.elements[gameLayer][buttonIndex];
    short sprIndex = elem[5];
    Sprite spr = GameState.spriteBank[sprIndex];
    int moduleId = 0;
    if (spr == null) {
      GameDebug.assertCondition((spr != null) ? true : false, " Sprite used for this button(" + sprIndex + ") is null. gameLayer: " + gameLayer + "; buttonIdx: " + buttonIndex);
      return;
    } 
    if (bIsDisabled) {
      if (elem[12] != -1) {
        moduleId = elem[12];
      } else {
        moduleId = elem[6];
      } 
    } else if (bIsSelected && elem[10] != -1) {
      moduleId = elem[10];
    } else {
      moduleId = bIsActive ? elem[8] : elem[6];
    } 
    spr.getBounds(bounds, moduleId, 0, 0, 0);
  }
  
  /**
   * Counts the leading run of unlocked stages, up to 5, and stops at the first locked one. Stages
   * 0 and 1 always pass, so the result is at least 2.
   */
  static int getUnlockedLevelCount(int career) {
    GameDebug.logLine("cGame_Career.h:84:getNumberOfUnlockedLevelsInVenue() - venueNumber:" + career);
    int lastUnlocked = 0;
    while (lastUnlocked < 5 && 
      isStageUnlocked(career, lastUnlocked))
      ++lastUnlocked; 
    return lastUnlocked;
  }
  
  static void setScrollWindowVisible(int gameLayer, int scrollWindowIdx, boolean visible) {
    // ScrollWindows keep their visibility in field 7.
    GameDebug.assertCondition((GameState.elements[gameLayer][scrollWindowIdx][0] == 101) ? true : false, "SetScrollWindowVisibility() - Item is not a ScrollWindow!!");
    (GameState.elements[gameLayer][scrollWindowIdx])[7] = (short)(visible ? 1 : 0);
  }
  
  /**
   * Each entry of layerTypes is used as an index into elements. Every Button (type 6) found there
   * has its pressed state cleared through Rules.
   */
  static void disableAllButtons() {
    for (int i = 0; i < GameState.layerTypes.length; ++i) {
      if (GameState.elements[GameState.layerTypes[i]] != null)
        for (int j = 0; j < (GameState.elements[GameState.layerTypes[i]]).length; ++j) {
          if (getElementType(GameState.layerTypes[i], j) == 6)
            Rules.setButtonPressed(GameState.layerTypes[i], j, false); 
        }  
    } 
  }
  
  static boolean isLayerLocked(int gameLayer) {
    GameDebug.assertCondition((gameLayer < GameState.layerCount), "guiMgr_GetLayerLockState() - Layer " + gameLayer + " out of bounds");
    // Bit 0x1 is the lock bit. updateLayerInput skips locked layers.
    return ((GameState.layerFlags[gameLayer] & 0x1) != 0);
  }
  
  /**
   * Adds the offsets to the scroll position in fields 16 and 17, then clamps it into the range in
   * fields 12 to 15. The maximum is checked first, so if min exceeds max the minimum wins. For
   * example, position 10 with offset -30 and range 0..100 gives -20, which is clamped to 0. Field
   * 23 is then set when the position differs from the one stored in fields 21 and 22.
   */
  static void scrollElement(int gameLayer, int scrollWindowIdx, int offsetX, int offsetY) {
    short[] scrollWindow = GameState.elements[gameLayer][scrollWindowIdx];
    int ex = 0, ey = 0;
    ex += offsetX;
    ey += offsetY;
    scrollWindow[16] = (short)(scrollWindow[16] + ex);
    scrollWindow[17] = (short)(scrollWindow[17] + ey);
    if (scrollWindow[16] > scrollWindow[14]) {
      scrollWindow[16] = scrollWindow[14];
    } else if (scrollWindow[16] < scrollWindow[12]) {
      scrollWindow[16] = scrollWindow[12];
    } 
    if (scrollWindow[17] > scrollWindow[15]) {
      scrollWindow[17] = scrollWindow[15];
    } else if (scrollWindow[17] < scrollWindow[13]) {
      scrollWindow[17] = scrollWindow[13];
    } 
    setElementActiveFlag(gameLayer, scrollWindowIdx, (scrollWindow[21] != scrollWindow[16] || scrollWindow[22] != scrollWindow[17]));
  }
  
  public static String replaceHashSymbol(String str, int strNum) {
    return GameState.replaceSymbolWithNumber(str, '#', strNum);
  }
  
  /**
   * Keeps the first min(old, n) entries. New slots get null element arrays, zero flags and null
   * texts, so callers must fill them before getElementType reads them. Once the count no longer
   * matches initialElements, a later allocElementArrays call through resetLayerElements rebuilds
   * the whole layer at its initial size.
   */
  static void resizeElementArrays(int layer, int n) {
    if (n == (GameState.elements[layer]).length)
      return; 
    short[][] new_elements = new short[n][];
    byte[] new_elementFlags = new byte[n];
    String[] new_elementTexts = new String[n];
    for (int i = 0; i < (GameState.elements[layer]).length && i < n; ++i) {
      new_elements[i] = GameState.elements[layer][i];
      new_elementFlags[i] = GameState.elementFlags[layer][i];
      new_elementTexts[i] = GameState.elementTexts[layer][i];
    } 
    GameState.elements[layer] = new_elements;
    GameState.elementFlags[layer] = new_elementFlags;
    GameState.elementTexts[layer] = new_elementTexts;
  }
  
  /**
   * Field 5 selects the sprite, field 6 is the frame, and field 7 is the animation. With an
   * animation of 0 or more, the bounds come from that animation's frame (flag bits 0x600 stripped)
   * at the item position in fields 2 and 3. Otherwise field 6 is used as a module id.
   */
  static void paintGraphItem(int[] bb, int gameLayer, int graphItemIdx) {
    short[] gfxItem = GameState.elements[gameLayer][graphItemIdx];
    short sprIndex = gfxItem[6];
    int hwnd = gfxItem[7];
    short gfxItemImageId = gfxItem[5];
    Sprite gfxImg = GameState.spriteBank[gfxItemImageId];
    if (gfxImg == null) {
      GameDebug.assertCondition((gfxImg != null) ? true : false, " Sprite used for this item is null. gameLayer: " + gameLayer + "; graphItemIdx: " + graphItemIdx);
      return;
    } 
    if (hwnd >= 0) {
      gfxImg.getAFrameBounds(bb, hwnd & 0xFFFFF9FF, sprIndex, gfxItem[2], gfxItem[3], 0);
    } else {
      gfxImg.getBounds(bb, sprIndex, gfxItem[2], gfxItem[3], 0);
    } 
  }
  
  static boolean isButtonHighlighted(int gameLayer, int buttonIndex) {
    GameDebug.assertCondition((GameState.elements[gameLayer][buttonIndex][0] == 6) ? true : false, "IsButtonHighlighted() - Item is not a Button!!");
    return ((GameState.elementFlags[gameLayer][buttonIndex] & 0x2) != 0);
  }
  
  /**
   * Returns the first slot whose layer type matches, or -1 when none does.
   */
  static int findLayerOfType(int iWhichLayer) {
    for (int i = 0; i < GameState.layerCount; ++i) {
      if (getLayerType(i) == iWhichLayer)
        return i; 
    } 
    return -1;
  }
  
  /**
   * Each sepChar is replaced, in order, by the next entry of fillStrings. Extra entries are
   * ignored. For example, "# of #" with {"2","5"} and '#' gives "2 of 5". Having more separators
   * than entries runs past the end of the array.
   */
  static String fillPlaceholders(String str, String[] fillStrings, char sepChar) {
    int idx = 0;
    int i = 0;
    String outString = "";
    for (i = 0; i < str.length(); ++i) {
      if (str.charAt(i) == sepChar) {
        outString = outString + fillStrings[idx];
        ++idx;
      } else {
        outString = outString + str.charAt(i);
      } 
    } 
    return outString;
  }
  
  public static final String replaceSpacesBeforePunct(String str) {
    int l = str.length();
    int i = 1;
    while (i < l) {
      switch (str.charAt(i)) {
        case '!':
        case '%':
        case '+':
        case ',':
        case '-':
        case '.':
        case ':':
        case ';':
        case '?':
          if (str.charAt(i - 1) == ' ')
            str = str.substring(0, i - 1) + '\u00a0' + str.substring(i, l); 
      } 
      ++i;
    } 
    return str;
  }
  
  /**
   * Menu 0 is always open, and a record value of exactly 1 at unlockRecordBase + menu keeps a menu
   * open (updateMenuCursor writes it). Otherwise the stars summed over all venues must reach
   * venueTable field 0 of that menu.
   */
  static boolean isMenuUnlocked(int menuNum) {
    if (menuNum == 0)
      return true; 
    int menuUnlocked = Rules.getRecordValue(GameState.unlockRecordBase + menuNum);
    if (menuUnlocked == 1)
      return true; 
    int menuTotalScore = getTotalMenuCount();
    int menuNeededScore = 0;
    menuNeededScore = GameState.venueTable[menuNum][0];
    return (menuTotalScore >= menuNeededScore);
  }
  
  static boolean isScrollWindowVisible(int gameLayer, int scrollWindowIdx) {
    GameDebug.assertCondition((GameState.elements[gameLayer][scrollWindowIdx][0] == 101) ? true : false, "IsScrollWindowVisible() - Item is not a ScrollWindow!!");
    return (getElementField(gameLayer, scrollWindowIdx, 7) != 0);
  }
  
  public static final String getText(int iTextIdx) {
    return GameState.getText(iTextIdx, 0);
  }
  
  /**
   * textHAlign picks the y anchor (top, middle or bottom of the box) and textVAlign picks the x
   * anchor. The align values equal the Graphics constants TOP, VCENTER, BOTTOM, LEFT, HCENTER and
   * RIGHT. An unknown value leaves that coordinate at 0 and adds no bit. The scroll value selects
   * the drawing mode: 1 chooses between 2 and 4, 2 draws wrapped lines, 3 hands off to
   * drawTextInLayer, 4 scrolls in a loop, and anything else draws one line.
   */
  static void drawTextBlock(Graphics g, String text, int dstX, int dstY, int dstW, int dstH, int textHAlign, int textVAlign, int textFont, int textCol, int scroll) {
    int textAlign = 0;
    int n = 0;
    int ty = 0, tx = 0;
    if (text == null)
      return; 
    switch (textHAlign) {
      case 0:
        textAlign = 16;
        ty = dstY;
        break;
      case 1:
        textAlign = 2;
        ty = dstY + (dstH >> 1);
        break;
      case 2:
        textAlign = 32;
        ty = dstY + dstH;
        break;
    } 
    switch (textVAlign) {
      case 0:
        textAlign |= 0x4;
        tx = dstX;
        break;
      case 1:
        textAlign |= 0x1;
        tx = dstX + (dstW >> 1);
        break;
      case 2:
        textAlign |= 0x8;
        tx = dstX + dstW;
        break;
    } 
    short[] wrappedInfo = null;
    GameState.currentText = text;
    Sprite font = getGuiFont(textFont);
    if (font == null)
      return; 
    // The font's palette is saved here and restored at the end, in every mode that reaches the
    // drawing step.
    int currentColor = font.getCurrentPalette();
    if (textCol >= 0)
      font.selectPalette(textCol); 
    if (scroll == 2 || scroll == 4 || scroll == 1) {
      wrappedInfo = font.wrapText(GameState.currentText, dstW, dstH, false);
      // n is the wrapped line count times iLineWidth, which is compared with the box height. For
      // example, 6 lines times (12 + 2) gives 84, which exceeds 60, so mode 1 becomes 4.
      int iLineWidth = font.getScaledTotalWidth() + font.getScaledAvgWidth();
      n = wrappedInfo[0] * iLineWidth;
      // mode 1 picks scrolling only when the wrapped text does not fit
      if (scroll == 1)
        if (n > dstH) {
          scroll = 4;
        } else {
          scroll = 2;
        }  
    } 
    if (scroll == 2) {
      // layoutCaretMarkers rewrites GameState.currentText, replacing each '^' marker with padding,
      // before that text is drawn with the wrap buffer computed above.
      layoutCaretMarkers(font, dstW, dstH);
      font.drawLines(g, GameState.currentText, wrappedInfo, tx, ty, 0, -1, textAlign);
    } else if (scroll == 3) {
      GameState.drawTextInLayer(g, textFont, GameState.currentText, dstX, dstY, dstW, dstH, textHAlign, textVAlign);
      GameState.releaseFont(textFont);
    } else if (scroll == 4) {
      int iLineWidth = font.getScaledTotalWidth() + font.getScaledAvgWidth();
      // The loop length is the wrapped height plus half the box height. For example, 10 lines
      // times 14 plus 80/2 gives 180. A second copy is drawn one loop length below once the end
      // comes into view, so the text repeats without a gap.
      int iTotalHeight = wrappedInfo[0] * iLineWidth;
      int iHalfScreenHeight = dstH >> 1;
      iTotalHeight += iHalfScreenHeight;
      DrawUtil.setClip(dstX, dstY, dstW, dstH);
      font.drawLines(g, GameState.currentText, wrappedInfo, tx, ty - GameState.scrollPos, 0, -1, textAlign);
      if (GameState.scrollPos < iTotalHeight && GameState.scrollPos + dstH >= iTotalHeight)
        font.drawLines(g, GameState.currentText, wrappedInfo, tx, ty + iTotalHeight - GameState.scrollPos, 0, -1, textAlign); 
      // resetScroll is called when the next 3 px step would reach the loop length, 177 or more in
      // the example above.
      if (GameState.scrollPos + 3 >= iTotalHeight)
        GameState.resetScroll(); 
      // The first calls only count up scrollSteps. Once it exceeds 1, each call moves scrollPos by
      // 3 px.
      if (GameState.scrollSteps > 1) {
        GameState.scrollPos = GameState.scrollPos + 3;
      } else {
        ++GameState.scrollSteps;
      } 
      // Restores a full-screen clip, not the clip that was active before the call.
      DrawUtil.setClip(0, 0, GameLoopBase.getScreenWidth(), GameLoopBase.getScreenHeight());
    } else {
      layoutCaretMarkers(font, dstW, dstH);
      font.drawString(g, GameState.currentText, tx, ty, textAlign);
    } 
    font.selectPalette(currentColor);
  }
  
  static void setGuiLayerState(int gameLayer, byte state) {
    GameDebug.assertCondition((gameLayer < GameState.layerCount), "guiMgr_SetGUILayerState() - Layer " + gameLayer + " out of bounds");
    GameState.layerState[gameLayer] = state;
  }
  
  static int getDefaultRowHeight() {
    return 90;
  }
  
  /**
   * The mode is applied to the slot's layer type: 6 when an outro plays, 7 otherwise.
   */
  static void initGuiLayerIntroOutro(int gameLayer, boolean isOutroPlaying) {
    GameDebug.assertCondition((gameLayer < GameState.layerCount), "guiMgr_InitGUILayerIntroOutro() - _iLayer " + gameLayer + " out of bounds");
    int iLayerType = getLayerType(gameLayer);
    if (isOutroPlaying) {
      setLayerMode(iLayerType, 6);
    } else {
      setLayerMode(iLayerType, 7);
    } 
  }
  
  /**
   * Counts the leading run of unlocked menus, up to six, and stops at the first locked one. Menu 0
   * is always open, so the count is at least 1.
   */
  static int countUnlockedMenus() {
    int unlockedCount = 0;
    for (int i = 0; i < 6 && 
      isMenuUnlocked(i); 
      
      ++i)
      ++unlockedCount; 
    return unlockedCount;
  }
  
  /**
   * Updates slots from index 0 upward and stops after the first active slot with the input-block
   * bit 0x2. That slot is itself updated, but the slots after it are not.
   */
  static void drawLayersUntilModal() {
    for (int i = 0; i < GameState.layerCount; ++i) {
      updateLayerInput(i);
      if (GameState.layerActive[i] && (GameState.layerFlags[i] & 0x2) != 0)
        break; 
    } 
  }
  
  /**
   * allocElementArrays runs first so that every live element has an array. Field 4 holds the
   * payload length, so the copy covers the 5 header fields plus the payload. Flags are cleared,
   * and the default text comes from the text id in field 17 (TextArea) or field 24 (Button) when
   * that id is 0 or more.
   */
  static void resetLayerElements(int iLayer) {
    allocElementArrays(iLayer);
    for (int i = (GameState.initialElements[iLayer]).length; --i >= 0;) {
      int iElemLen = (GameState.initialElements[iLayer][i])[4];
      for (int j = 5 + iElemLen - 1; j >= 0; --j)
        (GameState.elements[iLayer][i])[j] = (GameState.initialElements[iLayer][i])[j]; 
      GameState.elementFlags[iLayer][i] = 0;
      if ((GameState.elements[iLayer][i])[0] == 2 && (GameState.elements[iLayer][i])[17] >= 0) {
        GameState.elementTexts[iLayer][i] = getText((GameState.elements[iLayer][i])[17]);
      } else if ((GameState.elements[iLayer][i])[0] == 6 && (GameState.elements[iLayer][i])[24] >= 0) {
        GameState.elementTexts[iLayer][i] = getText((GameState.elements[iLayer][i])[24]);
      } else {
        GameState.elementTexts[iLayer][i] = null;
      } 
    } 
  }
  
  static void emptyLayerHook(int gameLayer) {}
  
  /**
   * Delegates with zero extra offsets.
   */
  static void paintElement(int[] bb, int gameLayer, int elemIdx) {
    GameState.paintElementRaw(bb, gameLayer, elemIdx, 0, 0);
  }
  
  static String getLocalizedText(int textIdx) {
    return TextCache.formatNumber(textIdx, GameState.languageCode, "\u00a0");
  }
  
  /**
   * The primary and secondary colors are built as ARGB from fields 9 to 12 and 13 to 16, keeping
   * the low 8 bits of each. For example, 255, 255, 0, 0 gives 0xFFFF0000. When both alphas are 255
   * the element is drawn as an image region; otherwise a gradient is used.
   */
  static void paintElementRect(int gameLayer, int elemIdx, int offsetX, int offsetY) {
    int pX = 0, pY = 0;
    int pAlpha = 255;
    int pColor = 0;
    int sAlpha = 255;
    int sColor = 0;
    short[] data = GameState.elements[gameLayer][elemIdx];
    pX = data[2] + offsetX;
    pY = data[3] + offsetY;
    short spriteID = data[5];
    short frameID = data[6];
    pAlpha = data[9] & 0xFF;
    pColor = pAlpha << 24 | (data[10] & 0xFF) << 16 | (data[11] & 0xFF) << 8 | data[12] & 0xFF;
    sAlpha = data[13] & 0xFF;
    sColor = sAlpha << 24 | (data[14] & 0xFF) << 16 | (data[15] & 0xFF) << 8 | data[16] & 0xFF;
    int align = 16;
    // Field 8 maps to an anchor: 0 gives 16, 1 gives 32, 2 gives 4 and 3 gives 8. Any other value
    // keeps 16.
    switch (data[8]) {
      case 0:
        align = 16;
        break;
      case 1:
        align = 32;
        break;
      case 2:
        align = 4;
        break;
      case 3:
        align = 8;
        break;
    } 
    if (pAlpha == 255 && sAlpha == 255) {
      PfxEffects.drawImageRegion(pX, pY, spriteID, frameID, pColor, sColor, align);
    } else {
      PfxEffects.drawAlphaGradientRect(pX, pY, spriteID, frameID, pColor, sColor, align);
    } 
  }
  
  static boolean isGraphItemVisible(int layer, int graphItemIdx) {
    GameDebug.assertCondition((GameState.elements[layer][graphItemIdx][0] == 1) ? true : false, "GetGraphItemVisibility() - Item is not a GraphItem!!");
    return (getElementField(layer, graphItemIdx, 10) != 0);
  }
  
  static int getLayerElementCount(int gameLayer) {
    return (GameState.elements[gameLayer]).length;
  }
  
  /**
   * Inclusive box from fields 2, 3, 5 and 6: x, y, x+w-1, y+h-1. For example, x 10 and w 20 give a
   * right edge of 29.
   */
  static void getRectAreaBounds(int[] bb, int gameLayer, int rectAreaIdx) {
    GameDebug.assertCondition((GameState.elements[gameLayer][rectAreaIdx][0] == 3) ? true : false, "GetRectAreaOffset() - Item is not a RectArea!!");
    short[] rectArea = GameState.elements[gameLayer][rectAreaIdx];
    bb[0] = rectArea[2];
    bb[1] = rectArea[3];
    bb[2] = rectArea[2] + rectArea[5] - 1;
    bb[3] = rectArea[3] + rectArea[6] - 1;
  }
  
  /**
   * Walks down from the venue while menus are locked, writing unlock record 1 and zeroing the
   * stage score record for each one, and stops at the first unlocked menu. Achievements 0 to 4 are
   * then checked with -1.
   */
  static void updateMenuCursor(int iCurrentVenue) {
    for (int i = iCurrentVenue; i >= 0 && 
      !isMenuUnlocked(i); 
      
      --i) {
      Rules.setRecordField(GameState.unlockRecordBase + i, 1);
      Rules.setRecordValue(GameState.stageScoreBase + i, 0);
    } 
    GuiHandlers.checkAchievement(0, -1);
    GuiHandlers.checkAchievement(1, -1);
    GuiHandlers.checkAchievement(2, -1);
    GuiHandlers.checkAchievement(3, -1);
    GuiHandlers.checkAchievement(4, -1);
  }
  
  static int getLayerType(int lay) {
    GameDebug.assertCondition((lay < GameState.layerCount), "guiMgr_GetLayerType() - Layer " + lay + " out of bounds");
    return GameState.layerTypes[lay];
  }
  
  static void showLayer(int sourceLayer, boolean justShowTween, int state) {
    // Acts only when the slot is active or justShowTween is set. The slot's x and y offsets are
    // copied to its layer type between modes 3 and 4.
    if (GameState.layerActive[sourceLayer] || justShowTween) {
      int newGameLayer = getLayerType(sourceLayer);
      setLayerMode(newGameLayer, 3);
      GameState.setLayerOffset(newGameLayer, GameState.layerOffsets[sourceLayer][0], GameState.layerOffsets[sourceLayer][1], state);
      setLayerMode(newGameLayer, 4);
    } 
  }
  
  /**
   * Draws one element according to its type code, after checking that type's visibility field: 1
   * uses field 10, 2 uses field 18 and a non-null text, 4 always draws, 5 uses field 7, 6 uses
   * field 14 and 101 uses field 7. Type 7 only sets the clip and is the only case that returns
   * true. Unknown types draw nothing.
   */
  static boolean handleElementInput(int gameLayer, int itemIndex, int ox, int oy) {
    boolean bStopInputLoop = false;
    short[] item = GameState.elements[gameLayer][itemIndex];
    switch (item[0]) {
      case 1:
        if (item[10] != 0)
          GameState.drawGraphItem(gameLayer, itemIndex, ox, oy); 
        break;
      case 2:
        if (GameState.elementTexts[gameLayer][itemIndex] != null && 
          item[18] != 0)
          GameState.drawTextArea(GameState.elementTexts[gameLayer][itemIndex], gameLayer, itemIndex, ox, oy); 
        break;
      case 4:
        drawGuiElement(gameLayer, itemIndex, ox, oy);
        break;
      case 5:
        if (item[7] != 0)
          paintElementRect(gameLayer, itemIndex, ox, oy); 
        break;
      case 6:
        if (item[14] != 0)
          drawLayerElement(gameLayer, itemIndex, ox, oy); 
        break;
      case 7:
        bStopInputLoop = true;
        setClipToElement(gameLayer, itemIndex);
        break;
      case 101:
        if (item[7] != 0)
          paintScrollWindow(gameLayer, itemIndex, ox, oy); 
        break;
    } 
    return bStopInputLoop;
  }
  
  /**
   * Uses the same module choice as paintButton, but places the bounds at the button position in
   * fields 2 and 3 plus the given offset.
   */
  static void paintButtonRect(int[] bb, int gameLayer, int buttonIndex, int ox, int oy) {
    GameDebug.assertCondition((GameState.elements[gameLayer][buttonIndex][0] == 6) ? true : false, "GetButtonRectOffset() - Item is not a Button!!");
    boolean bIsActive = ((GameState.elementFlags[gameLayer][buttonIndex] & 0x1) != 0);
    boolean bIsSelected = ((GameState.elementFlags[gameLayer][buttonIndex] & 0x2) != 0);
    boolean bIsDisabled = ((GameState.elementFlags[gameLayer][buttonIndex] & 0x4) != 0);
    int moduleId = 0;
    short[] btn = GameState.elements[gameLayer][buttonIndex];
    short sprIndex = btn[5];
    Sprite spr = GameState.spriteBank[sprIndex];
    if (spr == null) {
      GameDebug.assertCondition((spr != null) ? true : false, " Sprite used for this button (" + sprIndex + ") is null. gameLayer: " + gameLayer + "; buttonIdx: " + buttonIndex);
      return;
    } 
    if (bIsDisabled) {
      if (btn[12] != -1) {
        moduleId = btn[12];
      } else {
        moduleId = btn[6];
      } 
    } else if (bIsSelected && btn[10] != -1) {
      moduleId = btn[10];
    } else {
      moduleId = bIsActive ? btn[8] : btn[6];
    } 
    spr.getBounds(bb, moduleId, btn[2] + ox, btn[3] + oy, 0);
  }
  
  static void activateLayerNoInit(int iLayer) {
    GameDebug.assertCondition((iLayer < GameState.layerCount), "guiMgr_ActivateGUILayer_NoInit() - Layer " + iLayer + " out of bounds");
    GameState.activateLayer(iLayer, 0);
  }
  
  /**
   * Field 23 is the active flag that scrollElement sets when the scroll position has moved.
   */
  static void setElementActiveFlag(int gameLayer, int elemIdx, boolean active) {
    (GameState.elements[gameLayer][elemIdx])[23] = (short)(active ? 1 : 0);
  }
  
  static void drawLayerElement(int gameLayer, int buttonIndex, int ox, int oy) {
    GameState.paintElementGfx(GameLoopBase.currentGraphics, gameLayer, buttonIndex, ox, oy);
  }
  
  static void setScrollTargetLayer(int gameLayer, int scrollWindowIdx, int targetImgId) {
    // Field 11 is the scroll target. paintScrollWindow draws nothing while it is negative.
    GameDebug.assertCondition((GameState.elements[gameLayer][scrollWindowIdx][0] == 101) ? true : false, "ScrollWindow_SetTargetLayer() - Item is not a ScrollWindow!!");
    (GameState.elements[gameLayer][scrollWindowIdx])[11] = (short)targetImgId;
  }
  
  /**
   * Elements are reset for the slot's layer type, while the offsets and flags are cleared for the
   * slot itself. That removes the lock, input and paint bits. Offset column 2 is not cleared.
   */
  static void resetGuiLayer(int gameLayer) {
    GameDebug.assertCondition((gameLayer < GameState.layerCount), "guiMgr_ResetGUILayer() - Layer " + gameLayer + " out of bounds");
    resetLayerElements(GameState.layerTypes[gameLayer]);
    GameState.layerOffsets[gameLayer][0] = 0;
    GameState.layerOffsets[gameLayer][1] = 0;
    GameState.layerFlags[gameLayer] = 0;
  }
  
  /**
   * The four per-slot arrays are sized to layerCount on the first call only. Later calls reuse
   * them and just zero their values, leaving offset column 2 as it is.
   */
  static void initGuiLayers() {
    if (GameState.layerActive == null)
      GameState.layerActive = new boolean[GameState.layerCount]; 
    if (GameState.layerFlags == null)
      GameState.layerFlags = new int[GameState.layerCount]; 
    if (GameState.layerState == null)
      GameState.layerState = new int[GameState.layerCount]; 
    if (GameState.layerOffsets == null)
      GameState.layerOffsets = new int[GameState.layerCount][3]; 
    for (int i = 0; i < GameState.layerCount; ++i) {
      GameState.layerActive[i] = false;
      GameState.layerFlags[i] = 0;
      GameState.layerState[i] = 0;
      GameState.layerOffsets[i][0] = 0;
      GameState.layerOffsets[i][1] = 0;
    } 
    setAllLayersState(false);
  }
  
  static void clearGuiLayerStack() {
    GameState.resetLayerStack(0);
  }
  
  /**
   * Parses a layer entry into element arrays in two passes. Each item is made of shorts, with the
   * fifth one (byte offset 8) holding a payload length L. The item takes 2*(5+L) bytes; for
   * example, L = 3 gives 16 bytes, which is 8 shorts.
   */
  static void loadLayerData(int gameLayer) {
    byte[] data = GameLoopBase.readEntry(gameLayer);
    int nItems = 0;
    int dataOffset = 0;
    int i = 0;
    // each item: 8 header bytes, then (payload length + 1) shorts
    while (i < data.length) {
      nItems++;
      i += 8;
      i += ((DrawUtil.readShort(data, i)) + 1) << 1;
    } 
    GameState.elements[gameLayer] = new short[nItems][];
    GameState.initialElements[gameLayer] = new short[nItems][];
    GameState.elementFlags[gameLayer] = new byte[nItems];
    GameState.elementTexts[gameLayer] = new String[nItems];
    for (i = 0; i < nItems; ++i) {
      // The length short sits at byte offset 8 of the item, which is short index 4. The same index
      // is read as field 4 by resetLayerElements.
      int currentItemLength = 5 + DrawUtil.readShort(data, dataOffset + 8);
      GameState.initialElements[gameLayer][i] = new short[currentItemLength];
      GameState.elements[gameLayer][i] = new short[currentItemLength];
      GameState.elementTexts[gameLayer][i] = null;
      short[] pItem = GameState.initialElements[gameLayer][i];
      int j;
      for (j = 0; j < currentItemLength; ++j) {
        pItem[j] = DrawUtil.readShort(data, dataOffset);
        dataOffset += 2;
      } 
      // For GraphItems with an animation, the -3 and -2 markers in field 6 become bits 0x400 and
      // 0x200 of field 7, and field 6 is reset to frame 0. updateLayerAnimations reads those bits.
      if (pItem[0] == 1) {
        j = pItem[7];
        if (j >= 0) {
          switch (pItem[6]) {
            case -3:
              j |= 0x400;
              break;
            case -2:
              j |= 0x200;
              break;
          } 
          pItem[6] = 0;
          pItem[7] = (short)j;
        } 
      } 
      // Type 102 marks the layer in animFlags.
      if (pItem[0] == 102)
        GameState.animFlags[gameLayer] = true; 
    } 
    // Copies the parsed initial data into the live elements and sets the default texts.
    resetLayerElements(gameLayer);
  }
  
  static String getTextAreaText(int gameLayer, int itemIndex) {
    GameDebug.assertCondition((GameState.elements[gameLayer][itemIndex][0] == 2) ? true : false, " Item is not a TextArea!!");
    return GameState.elementTexts[gameLayer][itemIndex];
  }
  
  static void drawGuiElement(int gameLayer, int guiElementIdx, int ox, int oy) {
    GameState.drawGuiElementGfx(GameLoopBase.currentGraphics, gameLayer, guiElementIdx, ox, oy);
  }
  
  /**
   * Drops every row whose first value is -1 and keeps the rest in order. For example, 4 rows with
   * row 1 disabled become 3 rows. When none are disabled, the same array is returned; otherwise a
   * new one is built with the width of row 0.
   */
  static int[][] removeDisabledRows(int[][] venues) {
    int count = 0;
    for (int venue = 0; venue < venues.length; ++venue) {
      if (venues[venue][0] == -1)
        count++; 
    } 
    int[][] actualVenues = null;
    if (count > 0) {
      actualVenues = new int[venues.length - count][venues[0].length];
      int actualVenue = 0;
      for (int venue = 0; venue < venues.length; ++venue) {
        if (venues[venue][0] != -1) {
          int actualField = 0;
          for (int field = 0; field < venues[venue].length; ++field) {
            actualVenues[actualVenue][actualField] = venues[venue][field];
            actualField++;
          } 
          actualVenue++;
        } 
      } 
    } else {
      actualVenues = venues;
    } 
    return actualVenues;
  }
  
  static void setAllLayersState(boolean active) {
    for (int i = 0; i < GameState.layerCount; ++i)
      setLayerActive(i, active); 
  }
  
  static void updateLayerInput(int iLayer) {
    // Only active, unlocked slots switch their layer type to mode 2.
    if (GameState.layerActive[iLayer] && !isLayerLocked(iLayer)) {
      int type = getLayerType(iLayer);
      setLayerMode(type, 2);
    } 
  }
  
  /**
   * Allocates per-layer tables for 67 layers. Each layer's update stamp starts at frameCounter -
   * 1, so the first comparison in updateLayerAnimations does not match. The pack "/7" is opened
   * for the duration of the loads, and layers that are skipped or already loaded are not read.
   */
  static void initGuiSystem() {
    GameState.elements = new short[67][][];
    GameState.initialElements = new short[67][][];
    GameState.layerUpdateStamp = new byte[67];
    GameState.elementFlags = new byte[67][];
    GameState.elementTexts = new String[67][];
    GameState.animFlags = new boolean[67];
    for (int i = 0; i < 67; ++i) {
      GameState.elements[i] = (short[][]) null;
      GameState.initialElements[i] = (short[][]) null;
      GameState.layerUpdateStamp[i] = (byte)(GameLoopBase.frameCounter - 1);
      GameState.elementFlags[i] = (byte[]) null;
      GameState.elementTexts[i] = (String[]) null;
      GameState.animFlags[i] = false;
    } 
    GameLoopBase.openPack("/7");
    for (int i = 0; i < 67; ++i) {
      if (!GameState.isLayerSkipped(i) && GameState.initialElements[i] == null)
        loadLayerData(i); 
    } 
    GameLoopBase.closePack();
  }
  
  static void initLayerPosition(int iGUILayer) {
    GameState.setLayerOffset(iGUILayer, 0, 0, 0);
  }
  
  static int getGuiLayerState(int gameLayer) {
    GameDebug.assertCondition((gameLayer < GameState.layerCount), "guiMgr_GetGUILayerState() - Layer " + gameLayer + " out of bounds");
    return GameState.layerState[gameLayer];
  }
  
  final static short getInitialElementField(int gameLayer, int itemID, int idx) {
    return (GameState.initialElements[gameLayer][itemID])[idx];
  }
  
  static void resetElementData(int gameLayer, int elemIdx) {
    // The assertion catches elements beyond the initial count, such as those added by
    // resizeElementArrays.
    GameDebug.assertCondition((elemIdx < (GameState.initialElements[gameLayer]).length), "ResetElementData() - Error resetting elem." + elemIdx + " in layer " + gameLayer + ": element ID is greater than number of initial elements (" + (GameState.initialElements[gameLayer]).length + ") (was this element added manually?)");
    int iElemLen = (GameState.initialElements[gameLayer][elemIdx])[4];
    for (int j = 5 + iElemLen - 1; j >= 0; --j)
      (GameState.elements[gameLayer][elemIdx])[j] = (GameState.initialElements[gameLayer][elemIdx])[j]; 
    GameState.elementFlags[gameLayer][elemIdx] = 0;
    GameState.elementTexts[gameLayer][elemIdx] = null;
    // Unlike resetLayerElements, any text id other than -1 is looked up here.
    if ((GameState.elements[gameLayer][elemIdx])[0] == 2 && (GameState.elements[gameLayer][elemIdx])[17] != -1) {
      GameState.elementTexts[gameLayer][elemIdx] = getText((GameState.elements[gameLayer][elemIdx])[17]);
    } else if ((GameState.elements[gameLayer][elemIdx])[0] == 6 && (GameState.elements[gameLayer][elemIdx])[24] != -1) {
      GameState.elementTexts[gameLayer][elemIdx] = getText((GameState.elements[gameLayer][elemIdx])[24]);
    } else {
      GameState.elementTexts[gameLayer][elemIdx] = null;
    } 
  }
  
  static void setLayerShownOld(int gameLayer, boolean justShowTween) {
    GameState.showLayerFull(gameLayer, justShowTween, false, 0);
  }
  
  static void setGraphItemValue(int gameLayer, int graphItemIdx, int value) {
    GameDebug.assertCondition((GameState.elements[gameLayer][graphItemIdx][0] == 1) ? true : false, "Item is not a GraphItem!!");
    // For a GraphItem, the value goes into field 6, its current frame.
    setElementField(gameLayer, graphItemIdx, 6, value);
  }
  
  /**
   * Clips to the element's box from fields 2, 3, 5 and 6, with no layer offset applied. When the
   * width or height is 0 or less, the clip falls back to the full screen.
   */
  static void setClipToElement(int gameLayer, int elemIdx) {
    int px, py, pw, ph;
    short[] item = GameState.elements[gameLayer][elemIdx];
    if (item[5] > 0 && item[6] > 0) {
      px = item[2];
      py = item[3];
      pw = item[5];
      ph = item[6];
      DrawUtil.setClip(px, py, pw, ph);
    } else {
      DrawUtil.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
    } 
  }
  
  /**
   * Bit 0x2 is the input-block bit. drawLayersUntilModal stops after the first active slot that
   * has it.
   */
  static void setLayerInputBlocked(int gameLayer, boolean blockedInput) {
    GameDebug.assertCondition((gameLayer < GameState.layerCount), "guiMgr_SetLayerInputBlockState() - Layer " + gameLayer + " out of bounds");
    if (blockedInput) {
      GameState.layerFlags[gameLayer] = GameState.layerFlags[gameLayer] | 0x2;
    } else {
      GameState.layerFlags[gameLayer] = GameState.layerFlags[gameLayer] & 0xFFFFFFFD;
    } 
  }
  
  /**
   * Button presses are cleared in every layer, then the slot is reset, and only then is mode 0
   * sent for its type.
   */
  static void initGuiLayerInitialize(int iLayer) {
    GameDebug.assertCondition((iLayer < GameState.layerCount), "guiMgr_InitGUILayerInitialize() - _iLayer " + iLayer + " out of bounds");
    int type = getLayerType(iLayer);
    disableAllButtons();
    resetGuiLayer(iLayer);
    setLayerMode(type, 0);
  }
  
  /**
   * Total stars over six venues of five stages each, compared by isMenuUnlocked with each menu's
   * threshold.
   */
  static int getTotalMenuCount() {
    int totalCount = 0;
    for (int i = 0; i < 6; ++i)
      totalCount += sumStageScores(i); 
    return totalCount;
  }
  
  static void paintScrollWindow(int gameLayer, int scrollWindowIdx, int offsetX, int offsetY) {
    GameDebug.assertCondition((GameState.elements[gameLayer][scrollWindowIdx][0] == 101) ? true : false, "PaintScrollWindow() - Item is not a ScrollWindow!!");
    short[] scrollWindow = GameState.elements[gameLayer][scrollWindowIdx];
    // With a target of 0 or more, the current clip is saved, the clip is narrowed to the window
    // rect plus offset, and the target is drawn shifted by the scroll position in fields 16 and
    // 17. The clip is then restored.
    if (scrollWindow[11] >= 0) {
      int iClipX = DrawUtil.getClipX();
      int iClipW = DrawUtil.getClipWidth();
      int iClipH = DrawUtil.getClipHeight();
      int iClipY = DrawUtil.getClipY();
      DrawUtil.setClip(scrollWindow[2] + offsetX, scrollWindow[3] + offsetY, scrollWindow[5], scrollWindow[6]);
      GameState.drawScrollTarget(scrollWindow[11], offsetX + scrollWindow[16], offsetY + scrollWindow[17]);
      DrawUtil.setClip(iClipX, iClipY, iClipW, iClipH);
    } 
  }
  
  /**
   * Loads stores 0 to 6 for the same language. When record 4 is 0, the title comes from text 65.
   * The title is then written to the save slot, and the language is stored in its record.
   */
  static void initLanguageAndText(int _iTargetLanguage) {
    loadTextPackage(_iTargetLanguage, 0);
    loadTextPackage(_iTargetLanguage, 1);
    loadTextPackage(_iTargetLanguage, 2);
    loadTextPackage(_iTargetLanguage, 3);
    loadTextPackage(_iTargetLanguage, 4);
    loadTextPackage(_iTargetLanguage, 5);
    loadTextPackage(_iTargetLanguage, 6);
    if (Rules.getRecordValue(4) == 0)
      GameState.recordTitle = getText(65); 
    Rules.writeRecordTitle(GameState.saveSlot, GameState.recordTitle);
    Rules.setRecordField(GameState.languageRecord, _iTargetLanguage);
  }
  
  static void disableLayerButtons(int gameLayer) {
    // Skips unloaded layers and clears the pressed state of every Button (type 6).
    if (GameState.elements[gameLayer] != null)
      for (int j = 0; j < (GameState.elements[gameLayer]).length; ++j) {
        if (getElementType(gameLayer, j) == 6)
          Rules.setButtonPressed(gameLayer, j, false); 
      }  
  }
  
  static boolean isTextAreaVisible(int i, int textAreaIdx) {
    GameDebug.assertCondition((GameState.elements[i][textAreaIdx][0] == 2) ? true : false, "IsTextAreaVisible() - Item is not a TextArea!!");
    return (getElementField(i, textAreaIdx, 18) != 0);
  }
}
