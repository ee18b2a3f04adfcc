/**
 * Static helpers that drive several screens and share all their state through GameState fields.
 * The shop keeps owned, equipped, preview and subcategory-tag bits per item in itemStates and
 * saves them to numbered records. The other screens are a scripted tutorial, a queue of message
 * boxes, a name-entry keyboard, a card grid whose cells move through timed states, and a connect
 * grid where a chain of matching neighbours is built, broken, dropped and refilled. Per-frame
 * methods advance their timers by GameLoopBase.frameDeltaMs and hand off through setCellState,
 * changeState and postEvent. The shop needs initShopItems to allocate itemStates and
 * buildSubcategoryLists to fill subcategoryItems before its layout and equip methods run, and the
 * connect grid passes through phases 1, 2, 3 and back to 0 via resetAvatarSlots, dropCells,
 * beginResolvePhase and resetAllCellSlots.
 */
public class ShopTutorialLogic {

    // Per-frame update of the tutorial pointer while it is shown.
    static void tickTutorial() {
        // Outside the tutorial nothing is animated or drawn. Inside it, the pointer is advanced
        // and rendered only while tutorialPointerActive is set: highlightTutorialTarget sets it,
        // and onTutorialEvent clears it when the awaited event arrives, so the pointer disappears
        // once the player does what the step asked.
        if (!isTutorialActive()) {
            return;
        }

        if (GameState.tutorialPointerActive) {
            GameState.tutorialPointer.advanceAnimation(GameLoopBase.frameDeltaMs);
            GameState.tutorialPointer.render();
        }
    }

    // Shows the tutorial pointer with the given sprite and animation at a position.
    static void highlightTutorialTarget(int spriteIndex, int animation, int x, int y) {
        // Sprite, animation and position are all set before tutorialPointerActive, so the next
        // tickTutorial draws a fully set-up pointer. The runTutorialScript steps call this with
        // sprite 192 and animation 0, either centred on a rectangle or offset from a button's
        // fields.
        GameState.tutorialPointer.setSprite(GameState.spriteBank[spriteIndex]);
        GameState.tutorialPointer.setAnimation(animation, -1);
        GameState.tutorialPointer.setPosition(x, y);
        GameState.tutorialPointerActive = true;
    }
    
    static boolean hasQueuedMsgBoxes() {
        // getMsgBoxParam checks this before reading slot 0 of the queue, so with an empty queue it
        // returns 0 instead of reading that slot.
        return GameState.msgBoxCount > 0;
    }

    static boolean isTypeTwo(int type) {
        return type == 2;
    }

    // Resets the first avatar's parts and restarts its animation.
    public static void applyAvatarDefault() {
        GameState.avatars[0].loadDefaults();
        GameState.avatars[0].notify(1, true);
    }

    public static boolean isSlotFilled(int row, int col) {
        // -1 marks an empty entry of slotTable; any other value, including 0, counts as filled.
        return GameState.slotTable[row][col] != -1;
    }

    // Advances one memory cell's timer and moves it to its next state when the
    // timer runs out. In state 0 the cell under the cursor is selected on confirm.
    static void updateShopItemState(int cell) {
        // Memory cell rows keep the screen x and y in fields 0 and 1, the grid position in 2 and
        // 3, the face and color in 4 and 5, the state in 6, the cursor highlight in 7 and the
        // state timer in 8. States 1, 2 and 4 count the timer down from the start value
        // setCellState gives. States 3, 5, 7 and 8 count it up to a cap.
        int[] data = GameState.memoryCells[cell];
        int state = data[6];
        int selected = 0;
        int flag = 0;

        switch (state) {
            case 1:
                // State 1 starts at 500 ms. At 20 ms per frame, the timer drops below zero on the
                // 26th frame and is clamped to 0 before the cell moves to state 6 and event 1268
                // is posted.
                data[8] -= GameLoopBase.frameDeltaMs;
                if (data[8] < 0) {
                    data[8] = 0;
                    setCellState(cell, 6);
                    GameState.postEvent(5, 1268);
                }
                // memoryAnimating is set on every frame a cell spends in state 1, 2, 3, 4, 5 or 7,
                // but not in 0, 6 or 8. It marks that a timed change is running.
                GameState.memoryAnimating = true;
                break;

            case 2:
                // The reveal of state 2 starts at 300 ms and ends in state 5 with event 1269.
                // confirmPressed is cleared on each of its frames, so a confirm press made while a
                // card is being revealed is not taken by a state-0 cell updated after this one.
                data[8] -= GameLoopBase.frameDeltaMs;
                if (data[8] < 0) {
                    data[8] = 0;
                    setCellState(cell, 5);
                    GameState.postEvent(5, 1269);
                }
                GameState.confirmPressed = false;
                GameState.memoryAnimating = true;
                break;

            case 3: {
                data[8] += GameLoopBase.frameDeltaMs;
                // The cap depends on the mode: 1500 ms in hard mode, 1050 otherwise.
                // drawItemOverlay draws the state-3 text only while the timer is at most 1050, so
                // in hard mode the text is gone for the last 450 ms before state 6 and event 1270.
                int limit = GameState.isHardMode() ? 1500 : 1050;
                if (data[8] > limit) {
                    data[8] = limit;
                    setCellState(cell, 6);
                    GameState.postEvent(5, 1270);
                }
                GameState.memoryAnimating = true;
                break;
            }

            case 4:
                // State 4 starts at 450 ms and moves to state 7 without posting an event; drawCell
                // shakes the card face during it.
                data[8] -= GameLoopBase.frameDeltaMs;
                if (data[8] < 0) {
                    data[8] = 0;
                    setCellState(cell, 7);
                }
                GameState.memoryAnimating = true;
                break;

            case 5:
                // State 5 counts from 0 up to 1500 ms, then moves to state 7. drawItemOverlay
                // lifts its text by timer * 30 / 1500, so the text rises 30 pixels over the state,
                // for example 15 pixels at 750 ms.
                data[8] += GameLoopBase.frameDeltaMs;
                if (data[8] > 1500) {
                    data[8] = 1500;
                    setCellState(cell, 7);
                }
                GameState.memoryAnimating = true;
                break;

            case 7:
                // State 7 counts from 0 to 500 ms and then returns the cell to the idle state 0
                // with event 1270. drawCell fades the face out over the first 250 ms and the card
                // back in over the last 250.
                data[8] += GameLoopBase.frameDeltaMs;
                if (data[8] > 500) {
                    data[8] = 500;
                    setCellState(cell, 0);
                    GameState.postEvent(5, 1270);
                }
                GameState.memoryAnimating = true;
                break;

            case 8:
                // State 8 starts at a negative random delay from setCellState. The cells of a
                // fresh deal therefore count up from different points and reach 300 ms, and state
                // 0, at different times. memoryAnimating is not set here.
                data[8] += GameLoopBase.frameDeltaMs;
                if (data[8] > 300) {
                    data[8] = 300;
                    setCellState(cell, 0);
                }
                break;

            case 0:
                // Selection works only while input is enabled. The cursor cell is found row-major:
                // with 4 columns, cursor row 1 and column 2 give cell 1 * 4 + 2 = 6.
                if (GameState.isInputEnabled()) {
                    if (cell == GameState.cursorRow * GameState.memoryGridSize[1] + GameState.cursorCol) {
                        selected = 1;
                    }
                    // data[7] is rewritten on every frame, so moving the cursor away clears the
                    // highlight of the cell it left.
                    data[7] = (selected != 0) ? 1 : 0;
                    // A confirm press on the cursor cell posts event 1188 + cell and starts state
                    // 1. Clearing confirmPressed makes one press select only one cell, even though
                    // each state-0 cell runs this check.
                    if (flag != 0 || (GameState.confirmPressed && cell == GameState.cursorRow * GameState.memoryGridSize[1] + GameState.cursorCol)) {
                        GameState.postEvent(5, 1188 + cell);
                        setCellState(cell, 1);
                        GameState.confirmPressed = false;
                    }
                }
                break;

            default:
                break;
        }
    }

    // Returns the connect board to its idle phase and clears the chain and cell states.
    static void resetAllCellSlots() {
        // updateCellCycle calls this when the last cell of its chain finishes. The board then goes
        // back to phase 0 with only the cursor cell in the chain and every connect cell in state
        // 0.
        GameState.connectPhase = 0;
        resetSelectionGridState();
        for (int i = 0; i < GameState.connectRows * GameState.connectCols; i++) {
            GameState.connectCells[i][6] = 0;
        }
    }

    // Draws the rising text above a memory cell in states 3 and 5; in two-player
    // mode the text is offset per player.
    static void drawItemOverlay(int cell) {
        // Only states 3 and 5 draw text; every other state leaves the cell without an overlay.
        int[] data = GameState.memoryCells[cell];
        switch (data[6]) {
            case 3: {
                // The text is lifted by timer * 30 / 1050 pixels above data[1]: at 525 ms it sits
                // 15 pixels up, at 1050 ms 30 pixels up.
                if (data[8] <= 1050) {
                    GameState.fonts[1].layoutString(GuiElements.getText(281));
                    Sprite sprite = GameState.fonts[1];
                    // getCurIndex is static and holds the width of the text just laid out on fonts[1], so it
                    // must follow layoutString.
                    int textWidth = Sprite.getCurIndex();
                    int lift = data[8] * 30 / 1050;

                    GameState.fonts[1].selectPalette(0);
                    int dx = 0;
                    int dy = 0;
                    // Text that would cross a screen edge is shifted inward by half its width plus
                    // 2. Example: width 80 at x 30 gives 30 - 40 <= 0, so dx is 42 and the text is
                    // drawn at x 72.
                    if (data[0] - (textWidth >> 1) <= 0) {
                        dx = (textWidth >> 1) + 2;
                    } else if (data[0] + (textWidth >> 1) >= ScreenConstants.screenWidth) {
                        dx -= (textWidth >> 1) + 2;
                    }
                    // In a two-player stage the text is drawn only for the player whose
                    // playerCells entry is this cell. dy grows by 15 after each player whether or
                    // not that player drew, so player 1's text sits 15 pixels lower than player
                    // 0's, plus its playerTextOffsets entry.
                    if (GameState.twoPlayerStage) {
                        for (int k = 0; k < 2; k++) {
                            if (cell == GameState.playerCells[k]) {
                                GameState.drawString(1, GuiElements.getText(281), data[0] + dx, data[1] - lift + GameState.playerTextOffsets[k] + dy, 3, 0);
                            }
                            dy += 15;
                        }
                    } else {
                        GameState.drawString(1, GuiElements.getText(281), data[0] + dx, data[1] - lift, 3, 0);
                    }
                }
                break;
            }

            case 5: {
                // Text 321 starts textLiftBase / 4 above the cell and rises 30 pixels more over
                // 1500 ms. With a base of 40 and the timer at 750, it sits 10 + 15 = 25 pixels up.
                GameState.fonts[1].layoutString(GuiElements.getText(321));
                Sprite sprite = GameState.fonts[1];
                int textWidth = Sprite.getCurIndex();
                int lift = (GameState.textLiftBase / 4) + data[8] * 30 / 1500;

                GameState.fonts[1].selectPalette(0);
                int dx = 0;
                if (data[0] - (textWidth >> 1) <= 0) {
                    dx = (textWidth >> 1) + 2;
                } else if (data[0] + (textWidth >> 1) >= ScreenConstants.screenWidth) {
                    dx -= (textWidth >> 1);
                }
                // dy is 15 once lastTextPlayer holds a cell. This method stores the cell after
                // drawing and never sets it back to -1, so only a state-5 draw made while it is -1
                // gets no offset.
                int dy = (GameState.lastTextPlayer == -1 ? 0 : 15);
                GameState.drawString(1, GuiElements.getText(321), data[0] + dx, data[1] - lift + dy, 3, 0);
                GameState.lastTextPlayer = cell;
                break;
            }

            default:
                break;
        }
    }

    // Draws the background and darkens the area of element 0 of screen 33.
    static void drawBackdrop() {
        // The clip is opened to the whole screen first, so the background and the tiled overlay
        // are drawn in full whatever clip earlier drawing left set.
        GameLoopBase.setClipRect(GameState.boardGraphics, 0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
        GameState.drawVenueBackground(GameRules.groupIndex, GameState.boardGraphics);
        // Fields 2, 3, 5 and 6 of element 0 give the x, y, width and height of the rectangle the
        // overlay covers.
        short x = GuiElements.getElementField(33, 0, 2);
        short y = GuiElements.getElementField(33, 0, 3);
        short w = GuiElements.getElementField(33, 0, 5);
        short h = GuiElements.getElementField(33, 0, 6);
        // cacheTile must run before drawTiledRegion, which fills the rectangle with the tile
        // cached here.
        TextCache.cacheTile(0x70000000);
        TextCache.drawTiledRegion(GameState.boardGraphics, x, y, w, h);
    }

    // The item count over all subcategories of the current shop category, or over the subcategory
    // tab shown (refreshSubcategoryItems laid out its cells only).
    static int countShownItems() {
        // The sum must follow the same rule as getSectionPosition, because refreshShopLayout maps
        // each index from 0 to this count minus one through it. Example: subcategories of 3 and 5
        // items give 8 with shopSubcategory at -1, and 5 when it is 1.
        int count = 0;
        for (int i = 0; i < GameState.categorySubcategories[GameState.shopCategory].length; i++) {
            if (GameState.shopSubcategory < 0 || i == GameState.shopSubcategory)
                count += GameState.subcategoryItems[GameState.categorySubcategories[GameState.shopCategory][i]].length;
        }
        return count;
    }

    // Lays out the item slots for every subcategory of the current shop category
    // (unless skipLayout is set) and then refreshes every item cell.
    public static void refreshShopLayout(boolean skipLayout) {
        // The scroll window is made visible on every call, including the skipLayout refreshes that
        // only redraw the cells.
        GuiElements.setScrollWindowVisible(61, 15, true);
        
        int i;
        // b is the horizontal offset of the column being filled; it grows by itemColumnWidth for
        // each column used.
        int b = -1;
        // Item i of the items shown is mapped back by getSectionPosition.
        int shownCount = countShownItems();
        
        if (!skipLayout) {
            // Layer 62 is reset to its template elements before any cloning. The top of template
            // element 1 and the bottom of element 4, both read through rectBuffer, give l, the
            // height of one template item.
            GuiElements.resetLayerElements(62);
            GameState.paintElementRaw(GameState.rectBuffer, 62, 1, 0, 0);
            int top = GameState.rectBuffer[1];
            
            GameState.paintElementRaw(GameState.rectBuffer, 62, 4, 0, 0);
            int bottom = GameState.rectBuffer[3];
            
            int j = top;
            int k = bottom;
            int l = (k - j) + 1;
            
            // vlistY is the gap from the scroll window's top to the first item; listContentHeight
            // counts it twice, once above and once below the items.
            int vlistY = j - GuiElements.getElementField(61, 15, 3);
            
            GuiElements.getRectAreaBounds(GameState.rectBuffer, 62, 0);
            // The row step runs from the template's top to the bottom of rect area 0, so it
            // includes any spacing that area leaves under the item.
            GameState.itemRowHeight = (GameState.rectBuffer[3] - j);
            
            GuiElements.getElementField(61, 15, 5);
            int margin = GuiElements.getElementField(62, 1, 2) - GuiElements.getElementField(61, 15, 2);
            
            // The column width is a fixed 120 here, while refreshSubcategoryItems derives it from
            // the window width.
            GameState.itemColumnWidth = 120;
            GameState.cachedRowHeight = GameState.itemRowHeight;
            GameState.cachedColumnWidth = GameState.itemColumnWidth;
            GameDebug.logLine("cGame_NewShop.h:1147:dddddddddddddddddddddddddddddddddd**:" + GameState.cachedRowHeight + ":" + GameState.cachedColumnWidth);
            
            int surfaceId = GuiElements.getLayerElementCount(62);
            // Each item uses 8 elements, copies of template elements 1 to 8. The first item is the
            // template itself, so the arrays grow by 8 * (shownCount - 1); for example, 5 items
            // add 32 elements.
            GuiElements.resizeElementArrays(62, GuiElements.getLayerElementCount(62) + 8 * (shownCount - 1));
            
            int count = 0;
            int rowY = 0;
            GameState.listContentHeight = 2*vlistY + l;
            GuiElements.getElementField(62, 1, 3);
            b = 0;
            
            // Items are placed column by column, each column taking up to two rows. count reaches
            // shownCount after ceil(shownCount / 2) columns, and later iterations do nothing.
            // Example: 5 items fill columns 0 and 1 fully and column 2 with one item, and
            // listContentHeight grows by two row heights.
            for(int nCol = 0; nCol < shownCount; nCol++){
                if(count < shownCount){
                    if(nCol > 0)GameState.listContentHeight += GameState.itemRowHeight;
                    GuiElements.getElementField(62, 1, 2);
                    rowY = 0;

                    for(int nRow = 0; nRow < 2; nRow++){
                        if(count < shownCount){
                            count++;
                            for(int r=0;r<8;r++){
                                // Item 0 (column 0, row 0) is not cloned, because the template
                                // elements are that item.
                                if(nCol != 0 || nRow != 0){
                                    // Each clone copies template element 1 + r into the next free
                                    // slot, then moves it by the column offset b and the row
                                    // offset rowY from the template's place. Clones are appended
                                    // in item order, which matches the 1 + n * 8 that
                                    // unlockShopItem reads when the layer starts with elements 0
                                    // to 8.
                                    GuiElements.cloneElement(62, 1+r, surfaceId);
                                    
                                    short itemX_surface = GuiElements.getElementField(62, 1+r, 2);
                                    short itemY_surface = GuiElements.getElementField(62, 1+r, 3);
                                    
                                    GuiElements.setElementField(62, surfaceId, 2, itemX_surface+b);
                                    GuiElements.setElementField(62, surfaceId, 3, itemY_surface+rowY);
                                    
                                    surfaceId++;
                                }
                            }
                        }
                        // rowY advances even when the second row of a column is empty, but each
                        // new column starts again from 0.
                        rowY += GameState.itemRowHeight;
                    }
                    b += GameState.itemColumnWidth+0;
                }
            }

            // Field 5 of the scroll window, which refreshSubcategoryItems also uses as its width,
            // is the view size. The content width is b, the summed column offsets.
            GameState.listViewSize = GuiElements.getElementField(61, 15, 5);
            
            // When the content is at most twice the view (b <= 2 * view), the range is a fixed
            // -300; otherwise it is -(shownCount / 4) * 240. Example: 12 items give 6 columns and
            // b = 720; with a 240 view the range is -3 * 240 = -720.
            if (GameState.listViewSize >= b-GameState.listViewSize)
                GuiElements.setScrollRange(61, 15, -300, 0, 0, 0);
            else GuiElements.setScrollRange(61, 15, -(shownCount / 4) * (GameState.itemColumnWidth * 2) - 0, 0, 0, 0);
            
            // A step of two columns, 240 pixels, is one page of four items (two columns of two
            // rows), the same four items per page that reloadCategory counts.
            GameState.setScrollStep(61, 15, (GameState.itemColumnWidth * 2));
            GameState.refreshScroll(61, 15);
            
            // Field 16 is the window's horizontal scroll offset (unlockShopItem adds it to an
            // item's x), so a relayout starts scrolled back to the start.
            GuiElements.setElementField(61,15,16,0);
        }
        // Every shown item is refreshed, also when skipLayout skips the rebuild.
        // getSectionPosition turns the running index into a subcategory position and an item
        // index, and i is passed on as the slot.
        for (i = 0; i < shownCount; i++) {
            int[] vec = getSectionPosition(GameState.shopCategory, i);
            int t1 = vec[0];
            int t2 = vec[1];
            GameState.setupShopItemCell(GameState.shopCategory, t1, t2, i, true);
        }
    }

    // Finds the item of a subcategory matching the given type and color; returns 0
    // when nothing matches. Subcategories 5 and 6 match on the type alone.
    public static int findSectionItemIndex(int subcategory, int itemType, int itemColor) {
        GameDebug.logLine("cGame_NewShop.h:468:newShop_getSectionItemIndexFromType _iSubcategoryID:"+subcategory+"  _iItemType:"+itemType+"  _iItemColor:"+itemColor);
        // l stays -1 until a match is found. The fallback at the end turns "no match" into 0, so
        // equipItem then equips the first item of the subcategory.
        int l = -1;
        
        int[][] nx_c = GameState.shopItems[subcategory];

        for (int i = 0; i < nx_c.length; i++) {
            // Item rows keep the type in field 0 and the color in field 2. Subcategories 5 and 6
            // match on type alone; subcategory 4 also needs field 3 to equal the first avatar's
            // attribute 44; all others need both type and color. The first matching item wins.
            if(subcategory == 6 || subcategory == 5){
                if (nx_c[i][0] == itemType) {
                    l = i;
                    break;
                }
            }
            else if(subcategory == 4) {
                if (nx_c[i][0] == itemType && nx_c[i][2] == itemColor && nx_c[i][3] == GameState.avatars[0].values[ 44]) {
                    l = i;
                    break;
                }
            }
            else {
                if (nx_c[i][0] == itemType && nx_c[i][2] == itemColor) {
                    l = i;
                    break;
                }
            }
        }
        
        if(l == -1) l = 0;
        
        return l;
    }

    // Stores the equipped deck theme and color.
    static void saveEquippedDeck(int theme, int color) {
        GameDebug.logLine("cGame_NewShop.h:2183:Setting equipped deck in RMS: Theme:"+theme+"  Color:"+color);
        // Records 48 and 49 are what reloadShopState reads back to equip deck subcategory 8.
        Rules.setRecordField(48, theme);
        Rules.setRecordField(49, color);
    }

    // Clears every connect cell, then fills each one with a random type and color.
    static void resetSelectionGrid() {
        // connectConfig[0] * connectConfig[1] sets the number of cells cleared and refilled. The
        // first pass sets every type and color to -1, so the random fill starts from an empty
        // grid; each setCellTarget also puts the cell in state 0.
        int total = GameState.connectConfig[0] * GameState.connectConfig[1];
        for (int i = 0; i < total; i++) {
            setCellTarget(i, -1, -1);
        }
        for (int i = 0; i < 15; i++) {
            // All 15 connect counters are zeroed before the refill.
            GameState.connectCounters[i] = 0;
        }
        for (int i = 0; i < total; i++) {
            // Types come from randomRange(0, 10) and colors from randomRange(1, 5), the same
            // ranges randomizeCell uses.
            setCellTarget(i, GameDebug.randomRange(0, 10), GameDebug.randomRange(1, 5));
        }
    }

    // Marks an item as owned, checks the related achievements, equips it,
    // refreshes the shop and plays a particle effect at the item's slot.
    public static void unlockShopItem(int sub, int item, int slot) {
        // Bit 1 marks an owned item, bit 2 the equipped one, bit 4 the previewed one, and bits 8
        // to 4096 the subcategory tags set by initShopItems. saveItemStates drops bits 2 and 4, so
        // ownership is what persists from this line.
        GameState.itemStates[sub][item] |= 1;

        // Achievement 27 is checked for any purchase from subcategory 3. A second check follows
        // from the shop category shown: 26 for category 0, 28 with the item for category 2, and 29
        // with the category number for categories 3 and 4.
        switch (sub) {
            case 3:
                GuiHandlers.checkAchievement(27, -1);
                break;
        }

        switch (GameState.shopCategory) {
            case 0:
                GuiHandlers.checkAchievement(26, -1);
                break;

            case 2:
                GuiHandlers.checkAchievement(28, item);
                break;

            case 3:
                GuiHandlers.checkAchievement(29, 3);
                break;

            case 4:
                GuiHandlers.checkAchievement(29, 4);
                break;
        }

        equipItem(sub, item);

        // For subcategory 7, equipItem has just set selectedCat from the bought item, so the 5
        // counters go to that pet. They are saved under catCountersKey plus its number, where
        // loadItemStates reads them.
        if (sub == 7) {
            GameState.catCounters[GameState.selectedCat] += 5;
            Rules.setRecordField(GameState.catCountersKey + GameState.selectedCat, GameState.catCounters[GameState.selectedCat]);
        }

        // Both refreshes keep the current layout: the bought cell changes its look without the
        // list being rebuilt or scrolled back.
        refreshShopLayout(true);
        refreshItemList(true);

        // The slot's first element is 1 + slot * 8; for example, slot 2 is element 17. Adding the
        // scroll window's fields 16 and 17, its scroll offsets, gives the item's on-screen
        // position for the effect.
        int offset = 1 + slot * 8;
        short px = GuiElements.getElementField(62, offset, 2);
        short py = GuiElements.getElementField(62, offset, 3);
        int fx = px + GuiElements.getElementField(61, 15, 16);
        int fy = py + GuiElements.getElementField(61, 15, 17);

        // The emitter gets a velocity range of -200 to 200 on both axes, converted by
        // toFixedPoint; reset starts it right away.
        GameState.purchaseEmitter = ParticleEmitter.create(15, 200, 1500, fx, fy, 1, 1, -GameLoopBase.toFixedPoint(200), GameLoopBase.toFixedPoint(200), -GameLoopBase.toFixedPoint(200), GameLoopBase.toFixedPoint(200), 0, 0, -1, -1, 8);
        GameState.purchaseEmitter.reset();
        // purchaseEffect may be missing; it is moved to the item and set to animation 8 only when
        // it exists.
        if (GameState.purchaseEffect != null) {
            GameState.purchaseEffect.setPosition(fx, fy);
            GameState.purchaseEffect.setAnimation(8, 1);
        }

        saveItemStates();
    }

    // A part is allowed when it is 2 or matches the first avatar's attribute 44.
    public static boolean isPartAllowed(int part) {
        // Part 2 is allowed whatever attribute 44 holds; any other part is allowed only when it
        // equals that attribute.
        return (part == 2) || (GameState.avatars[0].values[ 44] == part);
    }

    static int getMaxInputChars() {
        return GameState.nameInputLimit;
    }

    /**
     * Returns 0 after stepping back, when cell is the one before the last: the last cell is
     * removed and its flags 7 and 9 are cleared. Returns -1 when cell is anywhere else in the
     * chain, and -2 when it is not in the chain or the chain has fewer than two cells. Example
     * with chain 5, 6, 7: cell 6 removes 7 and returns 0, cell 5 returns -1, cell 9 returns -2.
     */
    static int removeCellFromChain(int cell) {
        if (GameState.chainLength < 2) return -2;
        if (GameState.chain[GameState.chainLength - 2] == cell) {
            GameState.connectCells[GameState.chain[GameState.chainLength - 1]][7] = 0;
            GameState.connectCells[GameState.chain[GameState.chainLength - 1]][9] = 0;
            GameState.chain[GameState.chainLength - 1] = -1;
            GameState.chainLength--;
            return 0;
        }
        for (int i = 0; i < GameState.chainLength; i++) {
            if (GameState.chain[i] == cell) {
                return -1;
            }
        }
        return -2;
    }

    static void showMessage(int type, String text) {
        GameState.showMessageBox(type, text, -1, 0);
    }

    static void clearCellSelection(int cell) {
        // While chainLocked is set, the selection is kept as it is.
        if (!GameState.chainLocked) {
            GameState.chain[cell] = -1;
            GameState.connectCells[cell][7] = 0;
            GameState.connectCells[cell][9] = 0;
        }
    }

    static void selectCellAtCursor(int cell, int unused) {
        int[] data = GameState.connectCells[cell];
        int state = data[6];
        int row = data[3];
        int col = data[2];

        // only cells that are not cleared can be selected
        if (data[10] != 0) {
            return;
        }

        // Only the cell under the connect cursor is marked, with flags 7 and 9. While the screen
        // is touched, it is also offered to addCellToChain, which may append it, step back or
        // restart the chain.
        if (cell == GameState.connectCursorRow * GameState.connectCols + GameState.connectCursorCol) {
            data[7] = 1;
            data[9] = 1;

            if (GameState.connectTouching) {
                addCellToChain(cell);
            }
        }
    }

    // Adds the coin reward of the given level.
    static void giveLevelRewards(int level) {
        GameDebug.logLine("cGame_XP.h:93:xp_giveLevelRewards - Giving rewards for level:"+level);
        // Field 1 of the level's row is the coin reward, the same value getLevelCoinReward
        // returns. The new total is saved at once under coinsKey.
        GameState.coins += GameState.levelTable[level][1];
        Rules.setRecordValue(GameState.coinsKey, GameState.coins);
    }

    static boolean isTutorialActive() {
        return GameState.tutorialActive;
    }

    // Shows tutorial text textId (text pack 3) in the tutorial box.
    static void showTutorial(int textId) {
        // The text is kept in tutorialMessage, which runTutorialScript shows again if the message
        // panel gets closed.
        GameState.tutorialMessage = GameState.getText(textId, 3);
        GuiElements.setTextAreaText(31, 4, GameState.tutorialMessage);
    }

    // Draws a memory cell either face up or as a card back, with a fade and shake
    // depending on its state, and the cursor icon on the focused cell.
    static void drawCell(int cell) {
        // i is the fade percentage for effect 13; it stays 100 (no effect) unless the state sets
        // it. flag chooses between the face (true) and the card back (false).
        int[] data = GameState.memoryCells[cell];
        int state = data[6];
        boolean highlightID = false;
        boolean flag = true;
        int i = 100;
        int drawX = 0;
        int drawY = 0;

        switch (state) {
            case 0:
                flag = false;
                highlightID = data[7] == 1;
                break;

            // States 1 and 7 share one fade. At 250 ms or more the back is drawn at (timer - 250)
            // * 100 / 250 percent; below that the face is drawn at (250 - timer) * 100 / 250.
            // State 1 counts down from 500, so the back fades out (400 ms gives 60%) and then the
            // face fades in; state 7 counts up and does the reverse.
            case 1:
            case 7: {
                int timer = data[8];
                int alpha;
                if (timer >= 250) {
                    flag = false;
                    alpha = (timer - 250) * 100 / 250;
                    i = alpha;
                } else {
                    flag = true;
                    alpha = (250 - timer) * 100 / 250;
                    i = alpha;
                }
                break;
            }

            // State 2 counts down from 300, so the face fades in: at 150 ms it is drawn at 50%.
            case 2: {
                int timer = data[8];
                int alpha = (300 - timer) * 100 / 300;
                i = alpha;
                flag = true;
                break;
            }

            case 3:
            case 5:
                flag = true;
                highlightID = false;
                break;

            // State 4 draws the face at a random offset from randomRange(-4, 4) on each axis every
            // frame, which makes it shake.
            case 4:
                flag = true;
                highlightID = false;
                drawX = GameDebug.randomRange(-4, 4);
                drawY = GameDebug.randomRange(-4, 4);
                break;

            // State 6 shows the face; its highlight needs both the data[7] flag and the cursor on
            // this cell.
            case 6:
                flag = true;
                highlightID = (data[7] == 1) && (cell == GameState.cursorRow * GameState.memoryGridSize[1] + GameState.cursorCol);
                break;

            // The negative start delay of state 8 is treated as 0, so the back stays at 0% until
            // the delay is used up. It then fades in as timer * 100 / 300, reaching 100% at 300
            // ms.
            case 8: {
                int timer = data[8];
                if (timer < 0) {
                    timer = 0;
                }
                flag = false;
                int alpha = timer * 100 / 300;
                i = alpha;
                break;
            }

            default:
                break;
        }

        // Effect 13 wraps only the draws below. It is started and stopped under the same test, so
        // each start is paired with a stop.
        if (i != 100) {
            PixelEffects.startEffect(13);
            PixelEffects.setParam(13, 1, i);
            PixelEffects.setParam(13, 3, 100);
            PixelEffects.setParam(13, 4, 100);
        }

        if (flag) {
            Sprite sprite = GameState.spriteBank[70];
            // The face frame is 15 plus the face index, and the palette is the color minus 1,
            // since colors start at 1.
            int frame = 15 + data[4];

            sprite.selectPalette(data[5] - 1);
            sprite.drawFrame(GameLoopBase.currentGraphics, frame, data[0] + drawX, data[1] + drawY, 0);

            // The cursor icon is drawn 20 pixels left of the cell. The face branch tests the cell
            // index and the back branch tests row and column, which pick the same cell.
            if (highlightID && (data[7] == 1)) {
                if (cell == (GameState.cursorRow * GameState.memoryGridSize[1] + GameState.cursorCol)) {
                    Rules.drawSprite(-1, -1, 54, 9, data[0] + drawX - 20, data[1] + drawY);
                }
            }
        } else {
            Sprite sprite = GameState.spriteBank[84];
            // Every card back uses the deckStyle palette rather than the cell's own color.
            sprite.selectPalette(GameState.deckStyle);
            sprite.drawFrame(GameLoopBase.currentGraphics, 60, data[0] + drawX, data[1] + drawY, 0);

            if (highlightID && (data[7] == 1)) {
                int row = cell / GameState.memoryGridSize[1];
                int col = cell % GameState.memoryGridSize[1];
                if (row == GameState.cursorRow && col == GameState.cursorCol) {
                    Rules.drawSprite(-1, -1, 54, 9, data[0] + drawX - 20, data[1] + drawY);
                }
            }
        }

        if (i != 100) {
            PixelEffects.stopEffect(13);
        }
    }

    // Adds the score for a finished chain (1 + 2 + ... + chain, times the point
    // rate), updates the score label and floats the gained points above it.
    static void showComboBonus(int chain) {
        // sum is 1 + 2 + ... + chain, which equals chain * (chain + 1) / 2. A chain of 4 with a
        // rate of 10 in connectConfig[5] gives 10 * 10 = 100. The per-cell floats from
        // showChainBonus add up to the same amount, but only this method adds it to connectScore.
        int sum = 0;
        for (int k = 1; k <= chain; k++) {
            sum += k;
        }

        int bonus = sum * GameState.connectConfig[5];
        GameState.connectScore += bonus;

        GuiElements.setTextAreaText(33, 4, GuiElements.getLocalizedText(GameState.connectScore));
        // The gained points float up from 50 pixels right of and 30 pixels above the score label,
        // using the same 1000 and -60 values that showChainBonus uses.
        GuiHandlers.addFloatingText("+ " + bonus, 1000, 0, GuiElements.getElementField(33, 4, 2) + 50, GuiElements.getElementField(33, 4, 3) - 30, 0, -60, GameState.fonts[1], 1);
    }

    // Enters phase 3: every cleared cell gets a new random type and is queued
    // for its appear animation.
    static void beginResolvePhase() {
        // The step timer starts at 100, so updateCellCycle starts the first chain cell 100 ms
        // later.
        GameState.connectPhase = 3;
        GameState.chainStep = 0;
        GameState.chainStepTimer = 100;

        // resetSelectionGridState leaves the chain holding only the cursor cell. The chain built
        // here therefore starts with the cursor cell, followed by each cleared cell in index
        // order.
        resetSelectionGridState();
        for (int i = 0; i < GameState.connectRows * GameState.connectCols; i++) {
            // All timers are zeroed, so updateCellTimers leaves every cell alone. A cleared cell
            // gets its random type and color before its state is set to 4, because randomizeCell
            // puts the cell back in state 0.
            GameState.connectCells[i][8] = 0;
            if (GameState.connectCells[i][10] == 1) {
                randomizeCell(i);
                GameState.connectCells[i][10] = 0;
                GameState.connectCells[i][6] = 4;
                GameState.chain[GameState.chainLength] = i;
                GameState.chainLength++;
            }
        }
    }

    // Leaves the tutorial and returns to the previous state.
    static void endTutorial() {
        GameState.tutorialActive = false;
        // currentState is read before the change to the main menu runs.
        GameState.returnState = GameState.currentState;
        GameState.changeState(4);
        GameState.showingTutorial = false;
    }

    // Sets a connect cell's grid position, type and color and puts it in state 6.
    static void setCellData(int cell, int posX, int posY, int type, int color) {
        // Fields 2 and 3 take the grid position and fields 4 and 5 the type and color. Field 11
        // (the drop start) is set to -1, and the timer, the cleared flag and selection flag 7 are
        // set to 0. The picked and pressed cells are reset for the whole board, not only for this
        // cell.
        int[] data = GameState.connectCells[cell];
        data[2] = posX;
        data[3] = posY;
        data[4] = type;
        data[5] = color;
        data[11] = -1;
        data[8] = 0;
        data[6] = 6;
        data[10] = 0;
        data[7] = 0;
        GameState.pickedCell = -1;
        GameState.pressedCell = -1;
    }

    // Maps a running item index over all subcategories of the current shop
    // category (over the subcategory tab shown, if any) to {subcategory position, item index}.
    public static int[] getSectionPosition(int subcategory, int itemIndex) {
        // A running index i walks the items of each subcategory in order, skipping all but the
        // shown tab when shopSubcategory is set; this is the same order countShownItems counts.
        // Example: with item lists {0, 2} and {1, 3, 4}, itemIndex 3 is the second entry of the
        // second list, giving {1, 3}.
        int cat = 0;
        int first = 0;
        int i = 0;
        int[] b = new int[2];
        
        for (int s = 0; s < GameState.categorySubcategories[GameState.shopCategory].length; s++) {
            int subCat = GameState.categorySubcategories[GameState.shopCategory][s];
            if (GameState.shopSubcategory >= 0 && s != GameState.shopSubcategory) continue;
            for (int h = 0; h < GameState.subcategoryItems[subCat].length; h++) {
                if (itemIndex == i) {
                    b[0] = s;
                    b[1] = GameState.subcategoryItems[subCat][h];
                    return b;
                }
                i++;
            }
        }
        
        // An index past the last item falls back to position 0 and the first entry of
        // subcategoryItems[0].
        b[0] = cat;
        b[1] = GameState.subcategoryItems[cat][first];
        return b;
    }

    static boolean isNameEmpty() {
        return GameState.nameText.length() < 1;
    }

    static void setCellTarget(int cell, int type, int color) {
        // The state is reset to 0, so callers that need another state, such as beginResolvePhase
        // (4) and dropCells (2), set it after this call.
        int[] data = GameState.connectCells[cell];
        data[4] = type;
        data[5] = color;
        data[6] = 0;
    }

    // Moves a memory cell into a new state and sets the state's start timer.
    static void setCellState(int cell, int newState) {
        // Start timers: 500 ms for state 1 and 300 ms for state 2, both counted down and both with
        // sound 20. 450 ms for state 4, counted down. 0 for states 3, 5 and 7, counted up, with
        // sound 20 for state 7. State 8 gets a negative random delay from randomRange(0, 1000).
        // States 0 and 6 keep whatever timer the cell had.
        int[] data = GameState.memoryCells[cell];
        data[6] = newState;
        switch (newState) {
            case 1:
                data[8] = 500;
                GameState.playSound(20, false);
                break;
            case 2:
                data[8] = 300;
                GameState.playSound(20, false);
                break;
            case 3:
                data[8] = 0;
                break;
            case 4:
                data[8] = 450;
                break;
            case 5:
                data[8] = 0;
                break;
            case 7:
                data[8] = 0;
                GameState.playSound(20, false);
                break;
            case 8:
                data[8] = -GameDebug.randomRange(0, 1000);
                break;
        }
    }

    // Builds, for each of the 10 subcategories, the list of item indices that
    // pass the given filter.
    public static void buildSubcategoryLists(int filter) {
        // Two passes over the 10 subcategories: the first counts the items whose field 3
        // matchesFilter accepts and sizes each list, and the second writes their indices. Example:
        // if field 3 passes for items 0 and 2 out of 3, the list becomes {0, 2}, and the shop
        // layout then shows only those.
        int cat = 0;
        int itemCount = 0;
        int itemPos = 0;
        
        for (cat = 0; cat < 10; cat++) {
            for (int i = 0; i < GameState.shopItems[cat].length; i++) {
                if (GameState.matchesFilter(filter, GameState.shopItems[cat][i][3]))
                    itemCount++;
            }
            
            GameState.subcategoryItems[cat] = new int[itemCount];
            itemCount = 0;
        }
        
        int subShopIter = 0;
        itemPos = 0;
        for (cat = 0; cat < 10; cat++) {
            for (int i = 0; i < GameState.shopItems[cat].length; i++) {
                if (GameState.matchesFilter(filter, GameState.shopItems[cat][i][3])) {
                    GameState.subcategoryItems[subShopIter][itemPos] = i;
                    itemPos++;
                }
            }
            subShopIter++;
            itemPos = 0;
        }
    }

    // Enables the confirm button once the name is long enough and hides the
    // minimum-length hint.
    static void refreshNameField() {
        // With a minimum of 3, a two-letter name keeps the button hidden and the hint shown; a
        // third letter swaps them. The length is taken from nameDisplay, the text shown on screen.
        boolean hasName = GameState.nameDisplay.length() >= GameState.nameMinLength;
        Rules.setLayerVisibleRaw(17, 39, hasName);
        GuiElements.setTextAreaVisible(17, 5, !hasName);
    }

    // Runs the tutorial script: executes message, highlight and delay steps until
    // a step has to wait for a player action, then ends the tutorial when the
    // script is finished.
    static void runTutorialScript() {
        // Script rows hold a kind in field 0 (0 runs an action now, 1 waits for an event), the
        // action or event id in field 1, and a parameter in field 2. Actions run one after another
        // in a single call until a wait, a delay or the re-shown message stops the loop.
        while (GameState.tutorialStep < GameState.tutorialScript.length) {
            // show the tutorial message again if its panel was closed
            if (GameState.tutorialMessageShown && !GuiElements.isLayerActive(3)) {
                GameState.tutorialMessageShown = true;
                GameDebug.logLine("cGame_Tutorial.h:309:## Executing tutorial action SHOW_MSG");
                GameState.setScreenActive(3, true, true);
                GuiElements.setTextAreaVisible(31, 4, true);
                GuiElements.setTextAreaText(31, 4, GameState.tutorialMessage);
                // Reopening the panel ends this call; the next step runs on a later call.
                break;
            }

            // A pending delay is counted down by one frame and stops the loop. When it passes
            // zero, the overshoot is dropped on the next call rather than taken from the next
            // delay. For example, 2000 ms at 16 ms frames ends on the 125th frame.
            if (GameState.tutorialDelay > 0) {
                GameState.tutorialDelay -= GameLoopBase.frameDeltaMs;
                GameDebug.logLine("cGame_Tutorial.h:323:## Executing tutorial action delay");
                GameDebug.logLine("cGame_Tutorial.h:324:## DELAY: "+GameState.tutorialDelay);
                break;
            }

            if (GameState.tutorialDelay < 0) {
                GameState.tutorialDelay = 0;
            }

            // A row with kind 1 waits here; onTutorialEvent advances it when its event arrives.
            if (GameState.tutorialScript[GameState.tutorialStep][0] != 0) {
                break;
            }

            boolean advance = false;

            switch (GameState.tutorialScript[GameState.tutorialStep][1]) {
                case 0: // SHOW_MSG
                    GameState.tutorialMessageShown = true;
                    GameDebug.logLine("cGame_Tutorial.h:343:## Executing tutorial action SHOW_MSG");
                    GameState.setScreenActive(3, true, true);
                    GuiElements.setTextAreaVisible(31, 4, true);
                    GameState.tutorialMessage = GameState.getText(GameState.tutorialScript[GameState.tutorialStep][2], 3);
                    GuiElements.setTextAreaText(31, 4, GameState.tutorialMessage);
                    advance = true;
                    break;

                case 7: // HIDE_MSG
                    GameState.tutorialMessageShown = false;
                    GameDebug.logLine("cGame_Tutorial.h:360:## Executing tutorial action HIDE_MSG");
                    GameState.setScreenActive(3, false, true);
                    advance = true;
                    break;

                case 2: // HIGHLIGHT_DECK
                    GameDebug.logLine("cGame_Tutorial.h:369:## Executing tutorial action HIGHLIGHT_DECK");
                    GameState.tutorialDeckHighlighted = true;
                    GuiElements.getRectAreaBounds(GameState.rectBuffer, 10, 19);
                    // rectBuffer holds the bounds of rect area 19 of screen 10, and averaging
                    // index 0 with 2 and 1 with 3 puts the pointer at its centre.
                    // tutorialDeckHighlighted makes isTutorialInputAllowed accept input again.
                    highlightTutorialTarget(192, 0, (GameState.rectBuffer[2] + GameState.rectBuffer[0]) / 2, (GameState.rectBuffer[3] + GameState.rectBuffer[1]) / 2);
                    advance = true;
                    break;

                case 5: // FORCE_UNO_BUTTON_PRESS
                    GameDebug.logLine("cGame_Tutorial.h:384:## Executing tutorial action FORCE_UNO_BUTTON_PRESS");
                    // paintButton fills rectBuffer, which this step then ignores; the pointer goes
                    // to fields 2 and 3 of element 2 of screen 32.
                    GuiElements.paintButton(GameState.rectBuffer, 32, 2);
                    highlightTutorialTarget(192, 0, GuiElements.getElementField(32, 2, 2), GuiElements.getElementField(32, 2, 3));
                    advance = true;
                    break;

                case 4: // FORCE_COLOR_SELECTION
                    GameDebug.logLine("cGame_Tutorial.h:403:## Executing tutorial action FORCE_COLOR_SELECTION");
                    GameState.tutorialWheelColor = GameState.tutorialScript[GameState.tutorialStep][2];
                    // Color c maps to button 26 + c - 1, so color 1 is element 26; the pointer
                    // sits 35 pixels right of and 35 pixels above it. The color is also what
                    // getTutorialWheelColor returns.
                    GuiElements.paintButton(GameState.rectBuffer, 10, 26 + GameState.tutorialWheelColor - 1);
                    highlightTutorialTarget(192, 0, GuiElements.getElementField(10, 26 + GameState.tutorialWheelColor - 1, 2) + 35, GuiElements.getElementField(10, 26 + GameState.tutorialWheelColor - 1, 3) - 35);
                    advance = true;
                    break;

                case 6: // SET_WHEEL_COLOR
                    GameDebug.logLine("cGame_Tutorial.h:423:## Executing tutorial action SET_WHEEL_COLOR");
                    // Only the color is stored; no pointer is shown.
                    GameState.tutorialWheelColor = GameState.tutorialScript[GameState.tutorialStep][2];
                    advance = true;
                    break;

                case 8: // DELAY
                    GameDebug.logLine("cGame_Tutorial.h:441:## Executing tutorial action DELAY");
                    // The parameter is in seconds and delays add up: a step with 2 adds 2000 ms.
                    // The delay check at the top of the next iteration then counts it down and
                    // stops the loop.
                    GameState.tutorialDelay += GameState.tutorialScript[GameState.tutorialStep][2] * 1000;
                    GameDebug.logLine("cGame_Tutorial.h:443:## DELAY: "+GameState.tutorialDelay);
                    advance = true;
                    break;

                case 1:
                case 3:
                    // Actions 1 and 3 are logged and passed over.
                    GameDebug.logLine("cGame_Tutorial.h:434:## Executing tutorial action "+GameState.tutorialScript[GameState.tutorialStep][1]);
                    advance = true;
                    break;

                default:
                    // An unknown action leaves advance false, so the loop stops on that step and
                    // the same step is tried again on every call.
                    GameDebug.assertCondition(false, "tutorial_Advance() - Unhandled action with ID "+GameState.tutorialScript[GameState.tutorialStep][1]);
                    break;
            }

            if (!advance) {
                break;
            } else {
                GameState.tutorialStep++;
            }
        }

        // Running off the end of the script ends the tutorial here; onTutorialEvent does the same
        // after a final wait.
        if (GameState.tutorialStep >= GameState.tutorialScript.length) {
            endTutorial();
        }
    }

    // Returns the equipped item of a subcategory, or the previewed one first when
    // preferFlagged is set; -1 when there is none.
    public static int findEquippedItem(int subcategory, boolean preferFlagged) {
        // Bit 4 marks a preview and bit 2 the equipped item. With preferFlagged, a preview wins
        // even when an equipped item came first, because it overwrites l and ends the loop.
        // Otherwise the last equipped item is returned, and a second equipped item trips the
        // assertion. Returns -1 when neither is found.
        int[] nz_c = GameState.itemStates[subcategory];
        int l = -1;

        boolean found = false;
        for (int i = 0; i < nz_c.length; i++) {
            if (preferFlagged && ((nz_c[i] & 4) != 0)) {
                GameDebug.logLine("cGame_NewShop.h:526:congagagagagagagagagagaga1");
                l = i;
                break;
            }

            if ((nz_c[i] & 2) != 0) {
                GameDebug.logLine("cGame_NewShop.h:533:congagagagagagagagagagaga2"+subcategory);
                GameDebug.assertCondition(!found, "newShop_getEquippedItem() - More than one equipped item in subcategory ID "+subcategory+" - Items are:"+l+" and "+i);
                l = i;
                found = true;
            }
        }

        return l;
    }

    // Handles a key of the name-entry keyboard: delete removes a character,
    // confirm closes the entry when a name was typed, other keys append.
    static void handleKeyboardKey(int key) {
        // Key codes start at 6: key 6 is entry 0 of the current keyboard page. The checks below
        // compare with ==, so they match only when the table holds the very same String objects as
        // keyDelete and keyConfirm.
        String c = GameState.keyboardKeys[GameState.keyboardPage][key - 6];

        if (c == GameState.keyDelete) {
            deleteNameChar();
            return;
        }

        // Delete has already returned without a sound; confirm plays sound 15 and every other key
        // plays 16.
        if (c == GameState.keyConfirm) GameState.playSound(15, false);
        else GameState.playSound(16, false);

        // Confirm on an empty name only plays the sound; with a name, it closes the entry and
        // posts event 1109.
        if (c == GameState.keyConfirm) {
            if (!isNameEmpty()) {
                resetNameInput();
                GameState.postEvent(5, 1109);
            }
        } else {
            appendNameChar(c);
        }
    }

    // Previews the clicked item and equips it when owned; otherwise opens the
    // matching screen, shows a message or starts the purchase.
    public static void processItemClick(int itemIndex, boolean previewOnly) {
        int i_section = itemIndex;
        // The clicked list index is mapped back to a subcategory position and an item index;
        // cellBase is the item's first element, 1 + item * 8.
        int[] vec = getSectionPosition(GameState.shopCategory, i_section);
        int id = -1;
        
        int subcategoryPos = vec[0];
        int _iSectionItem = vec[1];
        
        int subcategory = GameState.categorySubcategories[GameState.shopCategory][subcategoryPos];
        int cellBase = 1 + (_iSectionItem*8);
        int sectionItem = _iSectionItem;
        // The preview flag is set before any branch, so the clicked item is previewed even when it
        // is not owned.
        setPreviewItem(subcategory, sectionItem);
        
        GameDebug.logLine("cGame_NewShop.h:1969:newShop_processItemClick() - _iSectionItem:"+_iSectionItem+"  _bPreviewOnly:"+previewOnly);

        // Owned items are equipped at once. Otherwise field 6 == 1 opens screen 23 before any
        // purchase path.
        if ((GameState.itemStates[subcategory][sectionItem] & 1) != 0) {
            equipItem(subcategory, sectionItem);
            GameState.updateItemPreview(true, subcategory);
        } else {
            if (GameState.shopItems[subcategory][sectionItem][6] == 1) {
                GameState.changeState(23);
            } else if (previewOnly) {
                refreshItemList(false);
            } else if (GameState.shopCategory == 2 && GuiElements.isGraphItemVisible(62, cellBase+3)) {
                showMessage(0, GuiElements.getText(482+_iSectionItem-1));
                GameState.playSound(13, false);
            } else {
                GameState.startPurchase(subcategory, sectionItem, i_section);
            }
         }
        
        // Every click refreshes the cells without a relayout.
        refreshShopLayout(true);
    }

    // Sets the preview flag (4) on one item of a subcategory and clears it on the others.
    public static void setPreviewItem(int sub, int item) {
        // Passing -1 as item clears the flag on all items, which clearEquipStates relies on.
        int[] nz_c = GameState.itemStates[sub];

        for (int i = 0; i < nz_c.length; i++) {
            if (i == item) {
                nz_c[i] |= 4;
            } else {
                nz_c[i] &= ~4;
            }
        }
    }

    // Sets a memory cell's screen position, grid position, face and color and
    // puts it in state 0.
    static void initCellWithPosition(int cell, int x1, int y1, int x2, int y2, int face, int color) {
        // x2 and y2 go to fields 0 and 1, where drawCell and drawItemOverlay draw, and x1 and y1
        // go to fields 2 and 3. The cell starts in state 0 with a zero timer and no highlight.
        int[] data = GameState.memoryCells[cell];
        data[0] = x2;
        data[1] = y2;
        data[2] = x1;
        data[3] = y1;
        data[4] = face;
        data[5] = color;
        data[8] = 0;
        data[6] = 0;
        data[7] = 0;
    }

    // Switches the name-entry keyboard page.
    static void advanceCategory(int page) {
        // A call with the page already shown does nothing. openNameEntry sets the page to -1
        // first, so its advanceCategory(0) always takes effect.
        if (page == GameState.keyboardPage) return;
        GameState.keyboardPage = page;
        refreshNameField();
    }

    // Stores the entered name and builds its displayed text; in masked mode all
    // characters are shown as '*' except a newly typed tail.
    static void updateNameInput(String input, boolean append) {
        int finish;
        int begin;

        // In masked mode, every character is a star when the text is set on opening (append) or
        // did not grow, as after a delete. When the text grew, the old length is starred and the
        // new tail stays readable. Example: "ab" to "abc" shows "**c", while "abc" to "ab" shows
        // "**".
        if (GameState.nameMasked) {
            if (append || input.length() <= GameState.nameText.length()) {
                finish = input.length();
                begin = 0;
            } else {
                finish = GameState.nameText.length();
                begin = 1;
            }

            // An empty text gives an empty display; otherwise one star plus finish - 1 more gives
            // finish stars in total.
            if (finish <= 0) {
                GameState.nameDisplay = "";
            } else {
                GameState.nameDisplay = "*";
            }

            for (int i = 1; i < finish; i++) {
                GameState.nameDisplay = GameState.nameDisplay + "*";
            }

            if (begin != 0) {
                GameState.nameDisplay = GameState.nameDisplay + input.substring(GameState.nameText.length(), input.length());
            }
        } else {
            GameState.nameDisplay = input;
        }
        // nameText is replaced only after the display is built, because the readable tail is cut
        // at the old text's length.
        GameState.nameText = input;

        // The trailing cursor shows only while there is room: with a maximum of 8, an 8-character
        // display has no cursor.
        if (GameState.nameDisplay.length() < GameState.nameMaxLength) {
            GameState.nameDisplayWithCursor = GameState.nameDisplay + "_";
        } else {
            GameState.nameDisplayWithCursor = GameState.nameDisplay;
        }
    }

    // Refreshes the item preview without a specific subcategory.
    public static void refreshItemList(boolean reset) {
        GameState.updateItemPreview(reset, -1);
    }

    static void loadItemStates() {
        // Records run from itemStatesKey in row order, so subcategories of 3 and 4 items use keys
        // K to K + 6. saveItemStates and clearItemStates walk the same order. itemStates must
        // already be allocated, as initShopItems does before calling this.
        int id = GameState.itemStatesKey;
        for (int i = 0; i < GameState.itemStates.length; i++) {
            for (int j = 0; j < GameState.itemStates[i].length; j++) {
                GameState.itemStates[i][j] = Rules.getRecordValue(id);
                id++;
            }
        }
        // The tokens left of each pet, as unlockShopItem and the match save them.
        for (int i = 0; i < GameState.catCounters.length; i++) {
            GameState.catCounters[i] = Rules.getRecordValue(GameState.catCountersKey + i);
        }
    }

    // Counts down the timers of all connect cells; a cell whose timer runs out
    // returns to state 0 and the phase end is checked.
    static void updateCellTimers() {
        // Only cells with a positive timer are updated. When one runs out, its state goes to 0 and
        // checkChainDone runs; once no cell is left in state 2, beginResolvePhase zeroes every
        // timer, so the rest of the loop skips all cells.
        for (int i = GameState.connectRows * GameState.connectCols - 1; i >= 0; i--) {
            if (GameState.connectCells[i][8] <= 0) {
                continue;
            }

            GameState.connectCells[i][8] -= GameLoopBase.frameDeltaMs;

            if (GameState.connectCells[i][8] <= 0) {
                GameState.connectCells[i][6] = 0;
                checkChainDone();
            }
        }
    }

    // Blinks the message box text element by setting and clearing its text.
    static void blinkCursor() {
        // The text shows while resumeTime % 500 is 200 or more and is cleared below that: 300 ms
        // on and 200 ms off in every 500 ms.
        if (GuiElements.isTextAreaVisible(GameState.msgBoxScreens[GameState.msgBoxType], GameState.msgBoxElements[GameState.msgBoxTextRow][GameState.msgBoxType])) {
            if (GameLoopBase.resumeTime % 500 >= 200) {
                GuiElements.setTextAreaText(GameState.msgBoxScreens[GameState.msgBoxType], GameState.msgBoxElements[GameState.msgBoxTextRow][GameState.msgBoxType], GuiElements.getText(23));
            } else {
                GuiElements.setTextAreaText(GameState.msgBoxScreens[GameState.msgBoxType], GameState.msgBoxElements[GameState.msgBoxTextRow][GameState.msgBoxType], null);
            }
        }
    }

    // Clears the preview flag on every item of every subcategory.
    public static void clearEquipStates() {
        // Every row of itemStates is cleared, not only the 10 shop subcategories.
        for (int i = 0; i < GameState.itemStates.length; i++) {
            setPreviewItem(i, -1);
        }
    }

    // Appends a character to the name; when the name is full the last
    // character is replaced instead.
    static void appendNameChar(String ch) {
        // Example with a maximum of 5: "abcde" plus "f" becomes "abcdf".
        String name = GameState.nameText + ch;

        if (name.length() <= GameState.nameMaxLength) {
            updateNameInput(name, false);
        } else {
            name = GameState.nameText.substring(0, GameState.nameMaxLength - 1) + ch;
            updateNameInput(name, false);
        }
        refreshNameField();
    }

    static void resetNameInput() {
        // Closes screen 9, unblocks the input on layer 9 that openNameEntry blocked, and shows
        // element 5 of screen 0.
        GameState.nameEntryOpen = false;
        GameState.setScreenActive(9, false, false);
        GuiElements.setLayerActive(9, false);
        GuiElements.setLayerInputBlocked(9, false);
        Rules.setLayerVisibleRaw(0, 5, true);
    }

    public static void layoutRowAvatar(int avatarIndex, int part10Id, int part10Color, int part9Id, int part9Color, int part8Id, int part8Color, int extraId, int extraColor, int hatId, int hatColor, int glassesId, int glassesColor, int skinId, int skinColor) {
        // Parts 10, 9 and 8, hat part 12 and glasses part 11 each take their own id and color.
        GameDebug.logLine("cGame_NewShop.h:2440:setAvatarParts - _iHatID:"+hatId+"  _iGlassesID:"+glassesId);
        GameState.avatars[avatarIndex].setPart(10, part10Id, part10Color);
        GameState.avatars[avatarIndex].setPart(9, part9Id, part9Color);
        GameState.avatars[avatarIndex].setPart(8, part8Id, part8Color);
        GameState.avatars[avatarIndex].setPart(12, hatId, hatColor);
        GameState.avatars[avatarIndex].setPart(11, glassesId, glassesColor);
        GameState.avatars[avatarIndex].setPart(5, skinId, skinColor);
        // Parts 4, 5 and 6 all take the skin id and color. setupParts runs only after every part
        // is set.
        GameState.avatars[avatarIndex].setPart(4, skinId, skinColor);
        GameState.avatars[avatarIndex].setPart(6, skinId, skinColor);
        GameState.avatars[avatarIndex].setupParts();
    }

    // Enters connect phase 1 and restarts the chain step timer.
    static void resetAvatarSlots() {
        // Zeroing the step and setting the timer to 100 makes the chain walk start with its first
        // cell 100 ms later, as beginResolvePhase does for phase 3.
        GameState.connectPhase = 1;
        GameState.chainStep = 0;
        GameState.chainStepTimer = 100;
    }

    // Selects another shop category tab and reloads its items.
    public static void changeCategory(int category) {
        // The old tab, element 5 + shopCategory of screen 61, is unhighlighted using the old
        // shopCategory before it is replaced.
        GameState.playSound(16, false);

        Rules.setButtonHighlighted(61, 5 + GameState.shopCategory, false);
        GameState.shopCategory = category;
        Rules.setButtonHighlighted(61, 5 + category, true);
        reloadCategory();
    }

    // Stores a new high score: the most cards player 0 played in one turn (GameFlow passes maxTurnMoves).
    static void updateHighScore(int score) {
        if (score > GameState.highScore) {
            GameState.highScore = score;
            // A score equal to the record is not saved.
            Rules.setRecordValue(GameState.highScoreKey, GameState.highScore);
        }
    }

    /**
     * Slot 0 of the queue is the box shown. Each entry keeps the type in field 0, the callback id
     * in 1, the button flags in 2, a timed flag in 3 and the layer opened in 4. The head is
     * dropped by shifting slots 1 to 14 down, so the queue uses 15 slots, and the next box is
     * opened right away. The result tells whether any boxes remain.
     */
    static boolean advanceMsgQueue() {
        if (GameState.msgBoxCount > 0) {
            for (int i = 0; i < 14; i++) {
                for (int j = 0; j < 5; j++) {
                    GameState.msgBoxQueue[i][j] = GameState.msgBoxQueue[i + 1][j];
                }
                GameState.msgBoxTexts[i] = GameState.msgBoxTexts[i + 1];
            }

            GameState.msgBoxCount--;
            GameState.currentMsgBoxText = GameState.msgBoxTexts[0];

            if (GameState.msgBoxCount > 0) {           // Show next message
                showMsgBoxByType();
            }
        }

        return GameState.msgBoxCount > 0;
    }

    // Draws a centered row or column of page dots, highlighting the one for the
    // current position (index out of count).
    static void layoutRow(int x, int y, int index, int count, int span, int spacing, boolean horizontal) {
        // The highlighted dot is span * index / count, capped at span - 1; a count of 0 highlights
        // dot 1. Example: span 5 with index 3 of 10 gives 1, the second dot.
        int start = (count == 0) ? 1 : (span * index / count);
        int px, py;

        if (start > span - 1) {
            start = span - 1;
        }

        // The dots are centred on x or y: with span 5 and spacing 10, the first dot is 20 pixels
        // before the centre.
        if (span > 1) {
            if (horizontal) {
                px = x - spacing * (span - 1) / 2;
                py = y;
            } else {
                px = x;
                py = y - spacing * (span - 1) / 2;
            }
        } else {
            px = x;
            py = y;
        }

        // Frame 34 marks the current dot and frame 42 all the others.
        for (int i = 0; i < span; i++) {
            GameState.spriteBank[10].drawFrame(GameLoopBase.currentGraphics, i == start ? 34 : 42, px, py, 0);

            if (horizontal) {
                px += spacing;
            } else {
                py += spacing;
            }
        }
    }

    // Input is allowed outside the tutorial or while the deck is highlighted.
    static boolean isTutorialInputAllowed() {
        // During the tutorial, input passes only after the deck-highlight step; onTutorialEvent
        // clears that flag again when the step advances.
        return !GameState.tutorialActive || GameState.tutorialDeckHighlighted;
    }

    // Creates the item state table, loads the saved states, marks free items as
    // owned, tags each item with its subcategory bit, equips the first item of
    // subcategories 0-6 and saves the states.
    public static void initShopItems() {
        // Rows are sized from shopItems, so the record layout of loadItemStates follows the
        // catalog sizes.
        GameState.itemStates = new int[GameState.shopItems.length][];
        for (int i = 0; i < GameState.shopItems.length; i++) {
            GameState.itemStates[i] = new int[GameState.shopItems[i].length];
        }

        loadItemStates();

        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < GameState.itemStates[i].length; ++j) {
                // Items with field 5 equal to 1 are owned from the start, whatever the saved state
                // says.
                if (GameState.shopItems[i][j][5] == 1)
                    GameState.itemStates[i][j] |= 1;

                // Subcategory i gets the tag bit 8 << i: 8 for subcategory 0, 256 for 5 and 4096
                // for 9. The tags survive saveItemStates, which drops only bits 2 and 4.
                switch (i) {
                    case 0:
                        GameState.itemStates[i][j] |= 8;
                        break;
                    case 1:
                        GameState.itemStates[i][j] |= 16;
                        break;
                    case 2:
                        GameState.itemStates[i][j] |= 32;
                        break;
                    case 3:
                        GameState.itemStates[i][j] |= 64;
                        break;
                    case 4:
                        GameState.itemStates[i][j] |= 128;
                        break;
                    case 5:
                        GameState.itemStates[i][j] |= 256;
                        break;
                    case 6:
                        GameState.itemStates[i][j] |= 512;
                        break;
                    case 7:
                        GameState.itemStates[i][j] |= 1024;
                        break;
                    case 8:
                        GameState.itemStates[i][j] |= 2048;
                        break;
                    case 9:
                        GameState.itemStates[i][j] |= 4096;
                        break;
                }
            }

            // Subcategories 0 to 6 equip their first item. Subcategories 7, 8 and 9 are set from
            // saved records instead: the pet just below, and decks and themes in reloadShopState.
            if (i == 7 || i == 8 || i == 9) continue;

            equipItem(i, 0);
        }
        // The pet chosen before, as equipItem saved it.
        equipItem(7, Rules.getRecordValue(GameState.catSelectionKey));

        saveItemStates();
    }

    // Draws the background and darkens the area of element 0 of screen 27.
    static void drawSecondaryBackdrop() {
        // Same as drawBackdrop but for element 0 of screen 27; the full-screen clip again comes
        // first.
        GameLoopBase.setClipRect(GameState.boardGraphics, 0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
        GameState.drawVenueBackground(GameRules.groupIndex, GameState.boardGraphics);
        short x = GuiElements.getElementField(27, 0, 2);
        short y = GuiElements.getElementField(27, 0, 3);
        short w = GuiElements.getElementField(27, 0, 5);
        short h = GuiElements.getElementField(27, 0, 6);
        TextCache.cacheTile(0x70000000);
        TextCache.drawTiledRegion(GameState.boardGraphics, x, y, w, h);
    }

    // Saves every item state without the equipped (2) and preview (4) flags.
    static void saveItemStates() {
        int id = GameState.itemStatesKey;
        for (int i = 0; i < GameState.itemStates.length; i++) {
            for (int j = 0; j < GameState.itemStates[i].length; j++) {
                // ~6 clears the equipped and preview bits, so 1 | 2 | 64 = 67 is saved as 65.
                // Equipped items are restored from other records, such as the avatar parts and
                // records 46 to 49, by reloadShopState.
                Rules.setRecordField(id, GameState.itemStates[i][j] & ~6);
                id++;
            }
        }
    }

    // Clears the previews, lays out the current category and recomputes the page count.
    public static void reloadCategory() {
        GameState.shopSubcategory = -1; // the whole category, no subcategory tab
        clearEquipStates();
        refreshShopLayout(false);

        int i = 0;

        // calculate max pages
        for (int s = 0; s < GameState.categorySubcategories[GameState.shopCategory].length; ++s) {
            // Each subcategory adds its length minus 1 before the division by 4 items per page:
            // lists of 5 and 3 give (4 + 2) / 4 + 1 = 2 pages.
            i += GameState.subcategoryItems[GameState.categorySubcategories[GameState.shopCategory][s]].length - 1;
        }
        GameState.pageCount = (i / 4) + 1;
        // Empty subcategories add -1 each and can push the result to 0 or below; for example, six
        // empty lists give -6 / 4 + 1 = 0. The page count never drops below 1.
        if (GameState.pageCount <= 0) {
            GameState.pageCount = 1;
        }

        refreshItemList(false);
    }

    public static void showShopCell(int sub, int item, int slot) {
        // refreshSubcategoryItems passes each position n of the shown tab as the item. The -1 and
        // false differ from refreshShopLayout's call, which passes the running slot and true.
        GameState.setupShopItemCell(sub, item, slot, -1, false);
    }

    // Two cells can be chained when they share a type or a color and are
    // neighbours, diagonals included.
    static boolean areCellsAdjacent(int cellA, int cellB) {
        int[] first = GameState.connectCells[cellA];
        int[] second = GameState.connectCells[cellB];
        // Example: cells at (2, 3) and (3, 4) with the same color chain as diagonal neighbours,
        // while (2, 3) and (2, 5) never chain, whatever they hold.
        boolean isFlag = (first[5] == second[5]) || (first[4] == second[4]);
        int ax = first[2];
        int bx = second[2];
        int ay = first[3];
        int by = second[3];
        boolean isFlag2 = (GameLoopBase.abs(ax - bx) <= 1) && (GameLoopBase.abs(ay - by) <= 1);
        return isFlag && isFlag2;
    }

    // Stores the equipped theme and color.
    static void saveEquippedTheme(int theme, int color) {
        GameDebug.logLine("cGame_NewShop.h:2193:Setting equipped theme in RMS: Theme:"+theme+"  Color:"+color);
        // Records 46 and 47 are what reloadShopState reads back for theme subcategory 9.
        Rules.setRecordField(46, theme);
        Rules.setRecordField(47, color);
    }

    static void handleCursorInput() {
        // confirmPressed lasts one call: it is cleared first and set again only by a confirm in
        // this call. Only the first matching input acts, so one call moves the cursor at most one
        // step.
        GameState.confirmPressed = false;
        
        // Device class D lowers the row index and E raises it; F and G do the same for the column.
        // Each stops at the grid edge.
        if (Rules.isDeviceClassD()) {
            if (GameState.cursorRow > 0) {
                GameState.cursorRow--;
            }
        }
        else if (Rules.isDeviceClassE()) {
            if (GameState.cursorRow < GameState.memoryGridSize[0]-1) {
                GameState.cursorRow++;
            }
        }
        else if (Rules.isDeviceClassF()) {
            if (GameState.cursorCol > 0) {
                GameState.cursorCol--;
            }
        }
        else if (Rules.isDeviceClassG()) {
            if (GameState.cursorCol < GameState.memoryGridSize[1]-1) {
                GameState.cursorCol++;
            }
        }
        else if (GameDebug.isKeyPressed(7)) {
            // Keys 7, 9, 13 and 15 move diagonally and need room on both axes: on the top row, key
            // 7 does nothing at all, not even a move left.
            if (GameState.cursorRow > 0 && GameState.cursorCol > 0) {
                GameState.cursorRow--;
                GameState.cursorCol--;
            }
        }
        else if (GameDebug.isKeyPressed(9)) {
            if (GameState.cursorRow > 0 && GameState.cursorCol < GameState.memoryGridSize[1]-1) {
                GameState.cursorRow--;
                GameState.cursorCol++;
            }
        }
        else if (GameDebug.isKeyPressed(13)) {
            if (GameState.cursorRow < GameState.memoryGridSize[0]-1 && GameState.cursorCol > 0) {
                GameState.cursorRow++;
                GameState.cursorCol--;
            }
        }
        else if (GameDebug.isKeyPressed(15)) {
            if (GameState.cursorRow < GameState.memoryGridSize[0]-1 && GameState.cursorCol < GameState.memoryGridSize[1]-1) {
                GameState.cursorRow++;
                GameState.cursorCol++;
            }
        }
        else if (Rules.isDeviceClassA()) {
            GameState.confirmPressed = true;
        }
    }

    // Handles GUI messages of the help subscreen.
    public static void handleGuiMessage(int type, int action) {
        // Type 0 resets layer 50, type 5 handles the buttons by action, and type 1 closes the
        // layer of the current message box.
        if (type == 0) {
            GuiElements.disableAllButtons();
            GuiElements.resetGuiLayer(50);
            GuiElements.setGuiLayerState(50, (byte) 0);
        }

        if (type == 5) {
            switch (action) {
                case 4:
                    GameState.postEvent(5, 1730);
                    GameState.playSound(16, false);
                    break;

                case 5:
                    GameDebug.logLine("cGame_GUI_Help_SubScreen.h:45:START_GUI_MESSAGE_HANDLER SUBSCREEN");
                    GameState.postEvent(5, 1);
                    GameState.playSound(14, false);
                    break;

                case 6:
                    GameState.postEvent(5, 1729);
                    GameState.playSound(16, false);
                    break;
            }
        }

        if (type == 1) {
            GameState.setScreenActive(GuiElements.findLayerOfType(GameState.currentMsgBox), false, false);
        }
    }

    // Stores the next-screen handoff target and asks the navigator to switch there.
    static void setPendingScreen(int screen) {
        // State 34 is entered only after pendingScreen is set, so the new state can read it.
        GameState.pendingScreen = screen;
        GameState.changeState(34);
    }

    // Clears the chain cell by cell: each step starts a cell's break animation
    // and spawns an effect; when the last cell is done the cells drop and the
    // chain score is added.
    static void updateChainTimers() {
        int t1 = GameState.connectRows * GameState.connectCols;

        // Every 100 ms, the next chain cell starts state 1 with a 200 ms timer and an effect at
        // its screen position. A chain of 4 starts its cells 100, 200, 300 and 400 ms after the
        // step timer was set.
        if (GameState.chainStep < GameState.chainLength) {
            GameState.chainStepTimer -= GameLoopBase.frameDeltaMs;

            if (GameState.chainStepTimer <= 0) {
                GameState.connectCells[GameState.chain[GameState.chainStep]][6] = 1;
                GameState.connectCells[GameState.chain[GameState.chainStep]][8] = 200;
                GameState.chainStepTimer = 100;

                // cellPositions is indexed by field 2 times connectCols plus field 3.
                int cellIdx = GameState.connectCells[GameState.chain[GameState.chainStep]][2] * GameState.connectCols + GameState.connectCells[GameState.chain[GameState.chainStep]][3];
                CreatureActor.spawn(GameState.cellPositions[cellIdx][0], GameState.cellPositions[cellIdx][1], 10, 195, 11, true, 7, 0, 0, false, -1, -1, false, true, 1, false);
                GameState.chainStep++;
            }
        }

        // Each started cell counts down its 200 ms; when done, it goes to state 0 with cleared
        // flag 10 set and floats its own bonus. Cells start in chain order with the same duration,
        // so the last one finishes last, or in the same frame and later in this loop.
        for (int i = 0; i < GameState.chainLength; i++) {
            if (GameState.connectCells[GameState.chain[i]][8] <= 0) {
                continue;
            }

            GameState.connectCells[GameState.chain[i]][8] -= GameLoopBase.frameDeltaMs;

            if (GameState.connectCells[GameState.chain[i]][8] <= 0) {
                GameState.connectCells[GameState.chain[i]][6] = 0;
                GameState.connectCells[GameState.chain[i]][10] = 1;

                showChainBonus(i);

                // the last cell
                // the chain is scored before the drop: with nothing to drop, dropCells starts the refill at once,
                // which puts the refilled cells in the chain
                if (GameState.chainLength - 1 == i) {
                    showComboBonus(GameState.chainLength);
                    dropCells();
                }
            }
        }
    }
    
    static String getNameText() {
        return GameState.nameText;
    }

    // Restarts the chain with only the cell under the cursor selected.
    static void resetSelectionGridState() {
        // chain[0] ends up holding the cursor cell: the loop clears index 0 on its first pass,
        // before the cursor cell's pass writes it. When the cursor cell is 0, the write happens in
        // that same pass, after the clearing.
        int total = GameState.connectRows * GameState.connectCols;
        GameState.chainLength = 0;

        for (int i = 0; i < total; i++) {
            if (i == (GameState.connectCursorRow * GameState.connectCols + GameState.connectCursorCol)) {
                GameState.chain[i] = -1;
                GameState.chain[GameState.chainLength] = i;
                GameState.connectCells[i][7] = 1;
                GameState.connectCells[i][9] = 1;
            } else {
                GameState.chain[i] = -1;
                GameState.connectCells[i][7] = 0;
                GameState.connectCells[i][9] = 0;
            }
        }
        GameState.chainLength = 1;
    }

    static boolean isNameInputOpen() {
        return GameState.nameEntryOpen;
    }

    // Starts the resolve phase once no cell is still dropping (state 2).
    static void checkChainDone() {
        // Any cell still in state 2 (dropping) means the drop is not finished, and nothing
        // happens.
        boolean eval = true;

        for (int i = GameState.connectRows * GameState.connectCols - 1; i >= 0; i--) {
            if (GameState.connectCells[i][6] == 2) {
                eval = false;
                return;
            }
        }

        if (eval) {
            beginResolvePhase();
        }
    }

    // Starts a memory game: sets the grid size, deals the cards, and reveals two
    // random non-matching cards.
    static void startMemoryGame() {
        GameState.gameAborted = false;
        GameState.memoryFinished = false;
        GameState.needsRedraw = true;
        GameState.playerCells[0] = 0;
        GameState.playerCells[1] = 0;
        // memoryGridSize holds the rows and columns in indices 0 and 1 and the time per level from
        // index 2 on.
        GameState.memoryTimer = GameState.memoryGridSize[2 + GameRules.level];
        GameState.memoryMoves = 0;

        int i;
        int firstCard;
        int rows = 2;
        int cols = 4;

        // The larger 3 by 4 grid is used when the stage's star record, at levelStarsKey + group *
        // 5 + stage, is above 0 or the group is not 0; for example, group 0 stage 3 reads
        // levelStarsKey + 3. Only this case writes the size to memoryGridSize.
        int loadIdx = GameRules.groupIndex * 5 + GameState.stageIndex;

        boolean isOn = (Rules.getRecordValue(GameState.levelStarsKey + loadIdx) > 0 || GameRules.groupIndex != 0);

        if (isOn) {
            GameState.memoryGridSize[0] = 3;
            GameState.memoryGridSize[1] = 4;

            rows = GameState.memoryGridSize[0];
            cols = GameState.memoryGridSize[1];
        }

        int cellCount = rows * cols;

        GameState.resetBoard();

        // Every dealt cell starts in state 8, so the cards appear one by one after their random
        // delays.
        for (i = 0; i < cellCount; ++i) {
            setCellState(i, 8);
        }

        GameState.memoryTimer = GameState.memoryGridSize[2 + GameRules.level];
        GameState.memoryMoves = 0;
        GameState.memoryWon = false;

        GameState.shuffleCards();

        int secondCard;
        // Pairs of cells are drawn until they are different and do not match. Each is announced
        // with the same event 1188 + cell that a player's selection posts, and put in state 2,
        // which reveals it for 300 ms and then moves on to state 5.
        do {
            firstCard = GameDebug.randomRange(0, cellCount);
            secondCard = GameDebug.randomRange(0, cellCount);
        } while (firstCard == secondCard || GameState.areMatching(firstCard, secondCard));

        GameState.postEvent(5, 1188 + firstCard);
        setCellState(firstCard, 2);
        GameState.postEvent(5, 1188 + secondCard);
        setCellState(secondCard, 2);

        GameState.avatars[0].notify(1, true);
    }

    // Opens the name entry with an initial text, optional prompt, masking and
    // length limits.
    static void openNameEntry(String title, String prompt, boolean masked, int maxChars, int minChars, int inputLimit) {
        // The limits are stored before updateNameInput runs, because that method reads
        // nameMaxLength for the trailing cursor.
        GameState.nameMaxLength = maxChars;
        GameState.nameMinLength = minChars;
        GameState.nameInputLimit = inputLimit;

        GameState.nameEntryOpen = true;
        GameState.nameMasked = masked;

        // The title is passed with append set, so in masked mode it shows entirely as stars.
        updateNameInput(title, true);
        GameState.keyboardCursor = 0;

        GameState.keyboardPage = -1;
        advanceCategory(0);

        GuiElements.setLayerActive(9, true);
        GuiElements.setLayerInputBlocked(9, true);

        refreshNameField();
        if (prompt != null) {
            GuiElements.setTextAreaText(17, 4, prompt);
            GuiElements.setTextAreaVisible(17, 4, true);
        }

        // Hint text 610 gets minChars in place of its hash sign, for example 3.
        GuiElements.setTextAreaText(17, 5, GuiElements.replaceHashSymbol(GuiElements.getText(610), minChars));
    }

    // Lays out the item slots of the current subcategory (unless skipLayout is
    // set) and then refreshes every item cell.
    public static void refreshSubcategoryItems(boolean skipLayout) {
        GuiElements.setScrollWindowVisible(61, 15, true);
        
        // shopSubcategory must be a valid tab position here; selectCategoryItem sets it before
        // calling.
        int subcategory = GameState.categorySubcategories[GameState.shopCategory][GameState.shopSubcategory];
        
        int count = 0;
        int i = GameState.subcategoryItems[subcategory].length;
        
        int j = 0;
        
        if (!skipLayout) {
            GuiElements.resetLayerElements(62);
            GameState.paintElementRaw(GameState.rectBuffer, 62, 1, 0, 0);
            int top = GameState.rectBuffer[1];
            GameState.paintElementRaw(GameState.rectBuffer, 62, 4, 0, 0);
            int bottom = GameState.rectBuffer[3];
            int h = top;
            int k = bottom;
            int l = (k - h) + 1;
            int vlistY = h - GuiElements.getElementField(61, 15, 3);
            GuiElements.getRectAreaBounds(GameState.rectBuffer, 62, 0);
            GameState.itemRowHeight = (GameState.rectBuffer[3] - h);
            
            // The column width is the window width minus twice the template's inset from the
            // window's left edge: a 200-pixel window with the template 10 pixels in gives 180.
            GameState.itemColumnWidth = (GuiElements.getElementField(61, 15, 5) - 2 * (GuiElements.getElementField(62, 1, 2) - GuiElements.getElementField(61, 15, 2))) / 1;
            int surfaceId = GuiElements.getLayerElementCount(62);
            GuiElements.resizeElementArrays(62, GuiElements.getLayerElementCount(62) + 8 * (i - 1));
            
            count = 0;
            int rowY = 0;
            GameState.listContentHeight = 2*vlistY + l;
            GuiElements.getElementField(62, 1, 3);
            j = 0;
            
            // Items are cloned column by column in pairs of rows, as in refreshShopLayout, with i
            // items in place of shownCount.
            for(int nCol = 0; nCol < i; nCol++){
                if(count < i){
                    if(nCol > 0)GameState.listContentHeight += GameState.itemRowHeight;
                    GuiElements.getElementField(62, 1, 2);
                    rowY = 0;

                    for(int nRow = 0; nRow < 2; nRow++){
                        if(count < i){
                            count++;
                            for(int r=0;r<8;r++){
                                if(nCol != 0 || nRow != 0){
                                    GuiElements.cloneElement(62, 1+r, surfaceId);
                                    
                                    short itemX_surface = GuiElements.getElementField(62, 1+r, 2);
                                    short itemY_surface = GuiElements.getElementField(62, 1+r, 3);
                                    
                                    GuiElements.setElementField(62, surfaceId, 2, itemX_surface+j);
                                    GuiElements.setElementField(62, surfaceId, 3, itemY_surface+rowY);
                                    
                                    surfaceId++;
                                }
                            }
                        }
                        rowY += GameState.itemRowHeight;
                    }
                    j += GameState.itemColumnWidth;
                }
            }
            // Here field 6, the window height, is the view size. The range lets the list scroll by
            // the content height minus the view, so 500 against 300 gives -200.
            GameState.listViewSize = GuiElements.getElementField(61, 15, 6);
            GuiElements.setScrollRange(61, 15, -(GameState.listContentHeight - GameState.listViewSize), 0, 0, 0);
            GuiElements.setElementField(61, 15, 16, 0);
        
        }
        
        for (int n = 0; n < i; n++) {
            showShopCell(GameState.shopCategory, GameState.shopSubcategory, n);
        }
        
    }

    static boolean isDialogShown() {
        // The flag is saved in record 31 by setTutorialFlag.
        return GameState.tutorialSeen;
    }

    static void clearItemStates() {
        // Records and memory are zeroed in the same key order that loadItemStates reads.
        int id = GameState.itemStatesKey;
        for (int i = 0; i < GameState.itemStates.length; i++) {
            for (int j = 0; j < GameState.itemStates[i].length; j++) {
                Rules.setRecordField(id, 0);
                GameState.itemStates[i][j] = 0;
                id++;
            }
        }
        // Then the state of a first start: the free items owned, the first looks and no pet equipped.
        initShopItems();
    }

    static void showMsgBoxByType() {
        // Types map to screens: types 0 and 2 open screen 1, type 1 opens screen 2, type 3 opens
        // screen 3 and type 4 opens screen 4. The screen is kept in field 4 so updateMsgBoxDisplay
        // can drop the box when its screen closes. The timer restarts so a timed box gets its full
        // two seconds.
        int msgId = GameState.msgBoxQueue[0][0];
        GameState.msgBoxTimer = 0;

        switch (msgId) {
            case 4:
                GameState.msgBoxQueue[0][4] = 4;
                GameState.setScreenActive(4, true, true);
                break;

            case 3:
                GameState.msgBoxQueue[0][4] = 3;
                GameState.setScreenActive(3, true, true);
                break;

            case 0:
                GameState.msgBoxQueue[0][4] = 1;
                GameState.setScreenActive(1, true, true);
                break;

            case 1:
                GameState.msgBoxQueue[0][4] = 2;
                GameState.setScreenActive(2, true, true);
                break;

            case 2:
                GameState.msgBoxQueue[0][4] = 1;
                GameState.setScreenActive(1, true, true);
                break;

            default:
                GameDebug.assertCondition(false, "msgBox_Update() - Unregistered msgbox type "+msgId);
                break;
        }
        // The opened box (also the next one of the queue) focuses its first button.
        GameState.msgBoxType = msgId;
        GameState.highlightIndex = 0;
        Rules.showKeyHint(GameState.msgBoxScreens[msgId], GameState.msgBoxButtons[msgId]);
    }

    public static int getItemStat(int row, int col) {
        return GameState.itemStats[row][col];
    }

    // Fills the profile screen labels: counters, unlocked count, star
    // percentage (sign placed by language) and high score.
    public static void updateProfileLabels() {
        // The values of getDefaultRowHeight and getTotalMenuCount serve as the total and current
        // star counts; 45 of 150 shows 30 percent.
        int totalAmountOfStars = GuiElements.getDefaultRowHeight();
        int currentAmountOfStars = GuiElements.getTotalMenuCount();

        GuiElements.setTextAreaText(35, 14, GuiElements.getLocalizedText(GameState.totalGames));
        GuiElements.setTextAreaText(35, 15, GuiElements.getLocalizedText(GameState.totalWins));
        // The unlocked count is shown out of 30.
        GuiElements.setTextAreaText(35, 17, GuiHandlers.countUnlockedAchievements()+"/"+30);
        GameDebug.logLine("cGame_Profile.h:34:totalAmountOfStars = "+totalAmountOfStars+" currentAmmountOfStars "+currentAmountOfStars);
        // Language 11 puts the percent sign before the number; all others put it after.
        if (GameState.languageCode == 11) {
            GuiElements.setTextAreaText(35, 16, "% "+GuiElements.getLocalizedText(currentAmountOfStars*100/totalAmountOfStars));
        }
        else GuiElements.setTextAreaText(35, 16, GuiElements.getLocalizedText(currentAmountOfStars*100/totalAmountOfStars)+" %");
        GuiElements.setTextAreaText(35, 18, GuiElements.getLocalizedText(GameState.highScore));
    }

    // Handles a button press in the current message box according to its callback id.
    static void handleMsgBoxClick(int action) {
        // Action 0 is the first button; any other value is handled as the second.
        int iCurrentCallback = GameState.msgBoxQueue[0][1];

        GameDebug.logLine("cGame_MsgBox.h:428:msgBox_ClickCallback() - iCurrentCallback:"+iCurrentCallback+"     _iAction:"+action);

        // Outside states 8 and 17, the screen's highlight is restored before the callback runs.
        if (GameState.currentState != 8 && GameState.currentState != 17) {
            Rules.restoreHighlight(GameState.currentState);
        }

        switch (iCurrentCallback) {
            case 0:
                // Callback 0: the first button starts the tutorial. The second marks the tutorial
                // seen and saved, then posts the menu event with msgBoxFocus and event 1029.
                if (action == 0) {
                    GameState.tutorialRequested = true;
                    startTutorial();
                } else {
                    setTutorialFlag();
                    GameState.postEvent(GameState.menuEventType, GameState.msgBoxFocus);
                    GameState.postEvent(5, 1029);
                }
                break;

            case 1:
                if (action == 0) {
                    GameState.postEvent(5, 1022);
                } else {
                    GameState.postEvent(5, 1023);
                }
                break;

            case 2:
                GameDebug.logLine("cGame_MsgBox.h:468:MSGBOX_CALLBACK.QUIT_GAME:");
                if (action == 0) {
                    GameState.postEvent(5, 1024);
                } else {
                    // The second button of callback 2 hands focus back according to the state:
                    // state 4 posts the restored highlight, while states 17 and 8 reset menus 7
                    // and 6.
                    if (GameState.currentState == 4) {
                        GameState.postEvent(GameState.menuEventType, Rules.restoreHighlight(GameState.currentState));
                    } else if (GameState.currentState == 17) {
                        Rules.resetHighlight(7, GameState.menuSlots, Rules.restoreHighlight(GameState.currentState));
                    } else if (GameState.currentState == 8) {
                        Rules.resetHighlight(6, GameState.menuSlots, Rules.restoreHighlight(GameState.currentState));
                    }
                }
                break;

            case 3:
                if (action == 0) {
                    GameState.postEvent(5, 1026);
                } else {
                    Rules.resetHighlight(7, GameState.menuSlots, Rules.restoreHighlight(GameState.currentState));
                }
                break;

            case 4:
                GameState.postEvent(5, 1045);
                break;

            case 5:
                if (action == 0) {
                    // Callback 5 takes getUnlockCost from the coins and saves the new total before
                    // posting 1279. With too few coins, text 614 is shown and nothing is paid.
                    int cost = GameState.getUnlockCost();

                    if (GameState.coins >= cost) {
                        GameState.coins -= cost;
                        Rules.setRecordValue(GameState.coinsKey, GameState.coins);

                        GameState.postEvent(5, 1279);
                    } else {
                        showMessage(0, GuiElements.getText(614));
                    }
                } else {
                    Rules.resetHighlight(7, GameState.menuSlots, Rules.restoreHighlight(GameState.currentState));
                }
                break;

            case 6:
                GameState.postEvent(5, 1046);
                break;

            case 7:
                if (action == 0) {
                    GameState.postEvent(5, 1276);
                }
                break;

            case 8:
                if (action == 0) {
                    // Callback 8 clears progress before posting 1277.
                    Rules.clearProgress();
                    GameState.postEvent(5, 1277);
                } else {
                    Rules.resetHighlight(6, GameState.menuSlots, 0);
                }
                break;

            case 9:
                if (action == 0) {
                    GameState.postEvent(5, 1278);
                }
                break;

            case 10:
                GameState.postEvent(5, 1272);
                break;

            case 11:
                GameState.postEvent(5, 1273);
                break;

            case 12:
                // Callback 12 shows text 662 in a popup and marks the game aborted; it ignores
                // which button was pressed.
                GameState.showPopup(0, GuiElements.getText(662), 11);
                GameState.gameAborted = true;
                break;

            case 13:
                {
                    GameFlow.startMatch();
                }
                break;

            case 14:
                if (action == 0)
                    GameState.postEvent(5, 1188);
                break;

            case 15:
                if (action == 0)
                    GameState.changeState(46);
                break;

            case 16:
                if (action == 0)
                    GameState.postEvent(5, 1038);
                break;

            case 17:
                if (action == 0)
                    GameState.postEvent(5, 1110);
                break;

            case 18:
                GameState.changeState(1);
                break;

            case 19:
                GameState.postEvent(5, 1272);
                break;

            case 20:
                GameState.postEvent(5, 1273);
                break;

            case 21:
                GameState.postEvent(5, 1273);
                break;

            case 25:
                GameState.changeState(12);
                GameState.playSound(16, false);
                break;

            case 26: // the box Rules.handlePlayerTurn showed under action 23 when a draw is refused: the turn goes on
            {
                GameState.setAction(1);
                Rules.setButtonActive(0, 1);
                Rules.selectButton(0);
            }
            break;

            default:
                // An unknown callback only trips the assertion.
                GameDebug.assertCondition(false, "msgBox_ClickCallback() - Callback ID ("+iCurrentCallback+" not handled");
                break;
        }
    }

    // Selects a subcategory of the current shop category: updates the tab row
    // (tabs are only shown when there is more than one subcategory), lays out
    // its items and recomputes the page count.
    public static void selectCategoryItem(int nf) {
        // The subcategory is stored first, because the layout and page count below read it.
        GameState.shopSubcategory = nf;
        int j = 0;

        clearEquipStates();

        // first clear all the selection states
        for (int i = 0; i < 5; ++i) {
            // All five tab elements, 10 to 14, are reset before the shown ones are set up again.
            GuiElements.resetElementData(61, 10 + i);
        }

        // With a single subcategory, j stays 0, so the loop below hides all five tabs. A tab with
        // color -1 gets field 15 set to -1; any other color is written to field 16.
        if (GameState.categorySubcategories[GameState.shopCategory].length > 1) {
            for (j = 0; j < GameState.categorySubcategories[GameState.shopCategory].length; ++j) {
                Rules.setLayerVisibleRaw(61, 10 + j, true);

                if (j == GameState.shopSubcategory) {
                    Rules.setButtonHighlighted(61, 10 + j, true);
                }

                if (GameState.subcategoryColors[GameState.shopCategory][j] == -1) {
                    GuiElements.setElementField(61, 10 + j, 15, -1);
                } else {
                    GuiElements.setElementField(61, 10 + j, 16, GameState.subcategoryColors[GameState.shopCategory][j]);
                }
            }
        }

        // disable the remaining tabs
        for (; j < 5; ++j) {
            // Unused tabs are hidden and disabled, with field 5 set to 10 and field 15 set to -1.
            Rules.setLayerVisibleRaw(61, 10 + j, false);
            GuiElements.setButtonDisabled(61, 10 + j, true);
            GuiElements.setElementField(61, 10 + j, 5, 10);
            GuiElements.setElementField(61, 10 + j, 15, -1);
        }

        refreshSubcategoryItems(false);

        // number of pages
        GameState.pageCount = (GameState.subcategoryItems[GameState.categorySubcategories[GameState.shopCategory][GameState.shopSubcategory]].length - 1) / 4 + 1;
        // Example: 9 items give (9 - 1) / 4 + 1 = 3 pages, and an empty list gives -1 / 4 + 1 = 1.
        if (GameState.pageCount <= 0) {
            GameState.pageCount = 1;
        }

        refreshItemList(false);
    }

    // Adds the positions of all tutorial markers to the list: first both point
    // pairs of each marker, then each marker's third point.
    static void drawMarkers(NodeList list) {
        int i;
        int ii;

        // Marker rows hold three points as x, y pairs in fields 0 to 5, and a negative x marks an
        // unset point. Example: marker {10, 20, -1, 0, 30, 40} adds (10, 20) in the first pass and
        // (30, 40) in the second.
        for (i = 0; i < GameState.tutorialMarkers.length; i++) {
            for (ii = 0; ii < 2; ii++) {
                if (GameState.tutorialMarkers[i][ii * 2] >= 0) {
                    list.addEntry(GameState.tutorialMarkers[i][ii * 2], GameState.tutorialMarkers[i][ii * 2 + 1]);
                }
            }
        }

        for (i = 0; i < GameState.tutorialMarkers.length; i++) {
            if (GameState.tutorialMarkers[i][4] >= 0) {
                list.addEntry(GameState.tutorialMarkers[i][4], GameState.tutorialMarkers[i][5]);
            }
        }
    }

    // Advances the tutorial when the current step waits for exactly this event.
    static void onTutorialEvent(int event) {
        // Events are ignored outside the tutorial, after the last step and while a delay runs.
        if (!isTutorialActive()) return;
        if (GameState.tutorialStep >= GameState.tutorialScript.length) return;
        if (GameState.tutorialDelay > 0) return;
        GameDebug.logLine("cGame_Tutorial.h:488:Arrived tutorial event "+GameState.tutorialEventNames[event]+" - Checking condition type "+GameState.tutorialConditionNames[GameState.tutorialScript[GameState.tutorialStep][1]]);

        // Only a wait step (kind 1) advances, and only for its own event id in field 1. Advancing
        // drops the deck highlight and the pointer, so input is blocked again and the pointer
        // stops drawing. The following action steps run on the next runTutorialScript.
        if (GameState.tutorialScript[GameState.tutorialStep][0] == 1) {
            if (event == GameState.tutorialScript[GameState.tutorialStep][1]) {
                GameDebug.logLine("cGame_Tutorial.h:496:Advanced tutorial");
                GameState.tutorialStep += 1;
                GameState.tutorialDeckHighlighted = false;
                GameState.tutorialPointerActive = false;
            }
            if (GameState.tutorialStep >= GameState.tutorialScript.length) {
                endTutorial();
            }
        }
    }

    // Iterates the level table subtracting each level's xp chunk from the bank,
    // returning {level, leftover, requiredForNext}. Stops at the first level
    // that exceeds the bank so the extra xp is what rolls over.
    static int[] splitLevelXp(int xp) {
        // Example with levels needing 100, 200 and 300: xp 350 takes 100 (250 left, level 1), then
        // 200 (50 left, level 2), then stops because 300 > 50, giving {2, 50, 300}. The result is
        // the shared levelProgress array, so the next call overwrites it.
        GameState.levelProgress[0] = -1;
        int j = 0;
        int k = xp;

        for (int i = 0; i < GameState.levelTable.length
                && k >= GameState.levelTable[i][0]; i++) {
            k -= GameState.levelTable[i][0];
            j++;
        }
        GameState.levelProgress[0] = j;
        GameState.levelProgress[1] = k;
        GameState.levelProgress[2] = GameState.levelTable[j][0];

        return GameState.levelProgress;
    }

    static void setDialogShown(boolean shown) {
        GameState.tutorialSeen = shown;
    }

    // Counts the tutorial markers whose first two points are both set.
    static int countFilledSlots() {
        int count = 0;

        // A marker counts when both its first and second points are set (x not negative); the
        // third point is ignored.
        for (int i = 0; i < GameState.tutorialMarkers.length; i++) {
            if (GameState.tutorialMarkers[i][0] >= 0
                    && GameState.tutorialMarkers[i][2] >= 0) {
                count++;
            }
        }
        return count;
    }

    // Returns the callback id of the message box currently shown.
    static int getMsgBoxCallbackId() {
        // A callback of -1 is what handleMenuInput and updateMsgBoxDisplay treat as a box without
        // a callback.
        return GameState.msgBoxQueue[0][1];
    }

    // Removes the last character of the name, if any.
    static void deleteNameChar() {
        // An empty name is left as it is.
        if (GameState.nameText.length() < 1) {
            return;
        }

        updateNameInput(GameState.nameText.substring(0, GameState.nameText.length() - 1), false);
        refreshNameField();
    }

    // Marks the tutorial as seen and saves the flag.
    static void setTutorialFlag() {
        setDialogShown(true);
        // tutorialSeen is always true at this point, so 1 is saved.
        Rules.setRecordField(31, GameState.tutorialSeen ? 1 : 0);
    }

    // Same as layoutRow, but without the guard against a zero count.
    static void layoutColumn(int x, int y, int index, int count, int span, int spacing, boolean horizontal) {
        // count must not be 0, because Java integer division by zero throws ArithmeticException.
        // Example: span 4 with index 2 of 8 gives dot 1.
        int start = span * index / count;
        int px, py;

        if (start > span - 1) {
            start = span - 1;
        }

        if (span > 1) {
            if (horizontal) {
                px = x - spacing * (span - 1) / 2;
                py = y;
            } else {
                px = x;
                py = y - spacing * (span - 1) / 2;
            }
        } else {
            px = x;
            py = y;
        }

        for (int i = 0; i < span; i++) {
            GameState.spriteBank[10].drawFrame(GameLoopBase.currentGraphics, i == start ? 34 : 42, px, py, 0);

            if (horizontal) {
                px += spacing;
            } else {
                py += spacing;
            }
        }
    }

    // Appends a cell to the chain when it can follow the last one; stepping back
    // onto the previous cell removes the last one, and revisiting an older cell
    // or picking a non-matching one restarts the chain.
    static void addCellToChain(int cell) {
        // The new cell is written at chain[chainLength] without being counted, so areCellsAdjacent
        // can compare it with the last cell. A cell that does not chain restarts the chain at the
        // cursor cell and unlocks it.
        GameState.chain[GameState.chainLength] = cell;
        if (GameState.chainLength > 0 && !areCellsAdjacent(GameState.chain[GameState.chainLength - 1], GameState.chain[GameState.chainLength])) {
            resetSelectionGridState();
            GameState.chainLocked = false;
            GameDebug.logLine("cGame_Minigame_Connect.h:234:******************:" + GameState.chainLength);
        } else {
            // The tentative entry is cleared before removeCellFromChain runs. A result of -1 means
            // an older chain cell was picked again, and the chain restarts; -2 means a new cell,
            // which is appended. Example: chain 5, 6 plus a matching 7 gives 5, 6, 7, while
            // picking 5 again instead removes 6.
            GameState.chain[GameState.chainLength] = -1;
            int result = removeCellFromChain(cell);
            if (result == -1) {
                resetSelectionGridState();
            } else if (result == -2) {
                GameState.chain[GameState.chainLength] = cell;
                GameState.chainLength++;
            }
        }
    }

    static void handleNameEntryAction(int action) {
        switch (action) {
            // Only action 2 closes the name entry; other actions are ignored.
            case 2:
                resetNameInput();
                break;
            default:
                break;
        }
    }

    static void randomizeCell(int cell) {
        // Like any setCellTarget call, this also puts the cell back in state 0.
        setCellTarget(cell, GameDebug.randomRange(0, 10), GameDebug.randomRange(1, 5));
    }

    static int getMsgBoxParam() {
        if (hasQueuedMsgBoxes()) {
            // Field 2 of the head box holds the button flags; 0 is returned when no box is queued.
            return GameState.msgBoxQueue[0][2];
        }
        return 0;
    }

    // Starts the tutorial from its first step.
    static void startTutorial() {
        // All tutorial progress is reset before the match starts, so a later run begins at step 0
        // with no pointer and no wheel color.
        GameState.tutorialActive = true;
        GameState.tutorialStep = 0;
        GameState.tutorialDeckHighlighted = false;
        GameState.tutorialPointerActive = false;
        GameState.tutorialWheelColor = -1;
        // The pointer renderer is created once and kept for later runs.
        if (GameState.tutorialPointer == null) {
            GameState.tutorialPointer = new FrameRenderer();
        }
        // The tutorial is marked as seen and saved when it starts, not when it ends.
        setTutorialFlag();
        // The tutorial is a new match (state 13) of the tutorial mode, dealt from the tutorial deck (drawMarkers).
        GameState.matchSetupNeeded = true;
        GameState.rebuildPiles = true;
        GameState.changeState(13);
        Rules.clearSavedHighlights();
        GameRules.startMode(GameRules.MODE_TUTORIAL);
        // two players, as a stage of type 1 (GameFlow.tryEnterStage): the tutorial deck deals one pair per row
        GameRules.phase = 2;
        GameRules.setLevel(1);
        GameState.tutorialDelay = 0;
    }

    // Hides the subcategory tabs and disables the item list scrolling.
    public static void hideShopTabs() {
        // Tabs 10 to 14 are hidden but not disabled, unlike the unused tabs in selectCategoryItem.
        GameState.playSound(16, false);
        for (int i = 0; i < 5; i++) {
            Rules.setLayerVisibleRaw(61, 10 + i, false);
        }
        GuiElements.setScrollWindowVisible(61, 15, false);
    }

    static int getTutorialWheelColor() {
        // Outside the tutorial, -1 is returned. Inside it, -1 remains until a wheel step sets a
        // color, since startTutorial resets it.
        if (!isTutorialActive()) {
            return -1;
        }
        return GameState.tutorialWheelColor;
    }

    // Copies the colors of the two selected presets into the avatar color table.
    static void applyColorPresets() {
        // The secondary block starts at 38 and uses the same layout: partData[38 + k] =
        // preset[k + 1], so index 44 takes preset[7]. Indices 4, 5 and 12 to 23 of each block are
        // not touched.
        GameState.partData[38] = GameState.creatureTable[GameState.secondaryPreset][1];
        GameState.partData[39] = GameState.creatureTable[GameState.secondaryPreset][2];
        GameState.partData[40] = GameState.creatureTable[GameState.secondaryPreset][3];
        GameState.partData[41] = GameState.creatureTable[GameState.secondaryPreset][4];
        GameState.partData[44] = GameState.creatureTable[GameState.secondaryPreset][7];
        GameState.partData[45] = GameState.creatureTable[GameState.secondaryPreset][8];
        GameState.partData[46] = GameState.creatureTable[GameState.secondaryPreset][9];
        GameState.partData[47] = GameState.creatureTable[GameState.secondaryPreset][10];
        GameState.partData[48] = GameState.creatureTable[GameState.secondaryPreset][11];
        GameState.partData[49] = GameState.creatureTable[GameState.secondaryPreset][12];
        GameState.partData[62] = GameState.creatureTable[GameState.secondaryPreset][25];
        GameState.partData[63] = GameState.creatureTable[GameState.secondaryPreset][26];
        GameState.partData[64] = GameState.creatureTable[GameState.secondaryPreset][27];
        GameState.partData[65] = GameState.creatureTable[GameState.secondaryPreset][28];
        GameState.partData[66] = GameState.creatureTable[GameState.secondaryPreset][29];
        GameState.partData[67] = GameState.creatureTable[GameState.secondaryPreset][30];
        GameState.partData[68] = GameState.creatureTable[GameState.secondaryPreset][31];
        GameState.partData[69] = GameState.creatureTable[GameState.secondaryPreset][32];
        GameState.partData[70] = GameState.creatureTable[GameState.secondaryPreset][33];
        GameState.partData[71] = GameState.creatureTable[GameState.secondaryPreset][34];
        GameState.partData[72] = GameState.creatureTable[GameState.secondaryPreset][35];
        GameState.partData[73] = GameState.creatureTable[GameState.secondaryPreset][36];
        GameState.partData[74] = GameState.creatureTable[GameState.secondaryPreset][37];
        GameState.partData[75] = GameState.creatureTable[GameState.secondaryPreset][38];
        // The primary block uses the same mapping from index 0: partData[k] = preset[k + 1], so
        // for example partData[24] takes preset[25].
        GameState.partData[0] = GameState.creatureTable[GameState.primaryPreset][1];
        GameState.partData[1] = GameState.creatureTable[GameState.primaryPreset][2];
        GameState.partData[2] = GameState.creatureTable[GameState.primaryPreset][3];
        GameState.partData[3] = GameState.creatureTable[GameState.primaryPreset][4];
        GameState.partData[6] = GameState.creatureTable[GameState.primaryPreset][7];
        GameState.partData[7] = GameState.creatureTable[GameState.primaryPreset][8];
        GameState.partData[8] = GameState.creatureTable[GameState.primaryPreset][9];
        GameState.partData[9] = GameState.creatureTable[GameState.primaryPreset][10];
        GameState.partData[10] = GameState.creatureTable[GameState.primaryPreset][11];
        GameState.partData[11] = GameState.creatureTable[GameState.primaryPreset][12];
        GameState.partData[24] = GameState.creatureTable[GameState.primaryPreset][25];
        GameState.partData[25] = GameState.creatureTable[GameState.primaryPreset][26];
        GameState.partData[26] = GameState.creatureTable[GameState.primaryPreset][27];
        GameState.partData[27] = GameState.creatureTable[GameState.primaryPreset][28];
        GameState.partData[28] = GameState.creatureTable[GameState.primaryPreset][29];
        GameState.partData[29] = GameState.creatureTable[GameState.primaryPreset][30];
        GameState.partData[30] = GameState.creatureTable[GameState.primaryPreset][31];
        GameState.partData[31] = GameState.creatureTable[GameState.primaryPreset][32];
        GameState.partData[32] = GameState.creatureTable[GameState.primaryPreset][33];
        GameState.partData[33] = GameState.creatureTable[GameState.primaryPreset][34];
        GameState.partData[34] = GameState.creatureTable[GameState.primaryPreset][35];
        GameState.partData[35] = GameState.creatureTable[GameState.primaryPreset][36];
        GameState.partData[36] = GameState.creatureTable[GameState.primaryPreset][37];
        GameState.partData[37] = GameState.creatureTable[GameState.primaryPreset][38];
    }

    // Removes every queued message box.
    static void flushMsgBoxQueue() {
        // The loop body is empty; the update step calls advanceMsgQueue, which drops the head and
        // opens the next box, until it reports an empty queue. With an empty queue, the single
        // call changes nothing.
        for (boolean pending = true; pending; pending = advanceMsgQueue()) {}
    }

    // Floats the points earned for one cell of the chain above that cell.
    static void showChainBonus(int chainIndex) {
        int value = 0;
        // The cell at chain position i is worth (i + 1) times the rate. With rate 10, a chain of 3
        // floats 10, 20 and 30, which add up to the 60 that showComboBonus gives for 3.
        int offset2 = chainIndex + 1;

        int bonus = offset2 * GameState.connectConfig[5];

        int cellIdx = GameState.connectCells[GameState.chain[chainIndex]][2] * GameState.connectCols + GameState.connectCells[GameState.chain[chainIndex]][3];
        int cellX = GameState.cellPositions[cellIdx][0];
        int cellY = GameState.cellPositions[cellIdx][1];

        // With a rate of 0, no text is floated.
        if (bonus > 0) {
            GuiHandlers.addFloatingText("+ " + bonus, 1000, value, cellX, cellY, 0, -60, GameState.fonts[1], 1);
        }
    }

    // Counts the completed levels of the unlocked worlds; with stopAtGap the
    // count stops at the first level that is not completed.
    static int countUnlockedRows(boolean stopAtGap) {
        int completed = 0;

        // Up to six worlds are counted, stopping at the first locked world, with five stages each.
        // Example: world 0 complete, world 1 with stages 0 and 1 then a gap, and world 2 with 3
        // stages. stopAtGap gives 7; otherwise the gap only ends world 1's count and the result is
        // 10.
        for (int y = 0; y < 6 && GuiElements.isMenuUnlocked(y); y++) {
            for (int i = 0; i < 5; i++) {
                if (GuiElements.isStageUnlocked(y, i)) {
                    completed++;
                } else if (stopAtGap) {
                    return completed;
                } else {
                    break;
                }
            }
        }

        return completed;
    }

    // Sets a memory cell's card face and color.
    static void setCellOffset(int cell, int face, int color) {
        // State and timer are untouched, so the cell keeps its animation while its face changes.
        int[] data = GameState.memoryCells[cell];
        data[4] = face;
        data[5] = color;
    }

    // Handles message box input: up and down move the button focus, fire (or key
    // 18) presses the focused or default button, back presses the second button
    // where allowed.
    static void handleMenuInput() {
        // Focus moves only on boxes with a callback and more than one button (param above 1), and
        // only within the button list.
        if (Rules.isDeviceClassD() && getMsgBoxCallbackId() != -1 && getMsgBoxParam() > 1) {
            if (GameState.highlightIndex > 0) {
                Rules.pressKeyUp(GameState.msgBoxScreens[GameState.msgBoxType], GameState.msgBoxButtons[GameState.msgBoxType]);
                Rules.showKeyHint(GameState.msgBoxScreens[GameState.msgBoxType], GameState.msgBoxButtons[GameState.msgBoxType]);
            }
        } else if (Rules.isDeviceClassE() && getMsgBoxCallbackId() != -1 && getMsgBoxParam() > 1) {
            if (GameState.highlightIndex < GameState.msgBoxButtons[GameState.msgBoxType].length - 1) {
                Rules.pressKeyDown(GameState.msgBoxScreens[GameState.msgBoxType], GameState.msgBoxButtons[GameState.msgBoxType]);
                Rules.showKeyHint(GameState.msgBoxScreens[GameState.msgBoxType], GameState.msgBoxButtons[GameState.msgBoxType]);
            }
        } else if (!Rules.isDeviceClassA() && (!GameDebug.isKeyPressed(18) || getMsgBoxCallbackId() == -1 || getMsgBoxParam() <= 1)) {
            // cancel
            if (Rules.isDeviceClassH() && GameState.currentState != 3 && GameState.currentState != 37 && GameState.currentState != 36 && GameState.currentState != 38) {
                switch (GameState.msgBoxType) {
                    case 0:
                        // Type 0 presses its second button only for callback 8; types 1 and 4 do
                        // so for any box with a callback and more than one button.
                        if (getMsgBoxCallbackId() == -1 && getMsgBoxParam() <= 1 || getMsgBoxCallbackId() != 8) {
                            break;
                        }
                        GuiHandlers.handleMsgboxStandardKeys(GameState.msgBoxButtons[GameState.msgBoxType][1]);
                        break;

                    case 1:
                        if (getMsgBoxCallbackId() != -1 && getMsgBoxParam() > 1) {
                            GuiHandlers.handleMsgboxSmallKeys(GameState.msgBoxButtons[GameState.msgBoxType][1]);
                        }
                        break;

                    case 4:
                        if (getMsgBoxCallbackId() != -1 && getMsgBoxParam() > 1) {
                            GuiHandlers.handleMsgBoxCharacterKeys(GameState.msgBoxButtons[GameState.msgBoxType][1]);
                        }
                        break;

                    default:
                        break;
                }
            }
        } else {
            // confirm
            switch (GameState.msgBoxType) {
                case 0:
                    // A plain type-0 box is closed with key 4. In state 49, pointerX0 is first set
                    // to -9999, and in state 35 the highlight is restored afterwards. Other type-0
                    // boxes press the focused button.
                    if (getMsgBoxCallbackId() == -1 && getMsgBoxParam() <= 1) {
                        if (GameState.currentState == 49) {
                            GameLoopBase.pointerX0 = -9999;
                        }
                        GuiHandlers.handleMsgboxStandardKeys(4);

                        if (GameState.currentState == 35) {
                            Rules.restoreHighlight(35);
                        }
                        break;
                    }
                    GuiHandlers.handleMsgboxStandardKeys(GameState.msgBoxButtons[GameState.msgBoxType][GameState.highlightIndex]);
                    break;

                case 1:
                    if (getMsgBoxCallbackId() != -1 && getMsgBoxParam() > 1) {
                        GuiHandlers.handleMsgboxSmallKeys(GameState.msgBoxButtons[GameState.msgBoxType][GameState.highlightIndex]);
                        break;
                    }
                    // Plain type-1 boxes use key 3, and plain type-4 boxes key 6.
                    GuiHandlers.handleMsgboxSmallKeys(3);
                    break;

                case 4:
                    if (getMsgBoxCallbackId() != -1 && getMsgBoxParam() > 1) {
                        GuiHandlers.handleMsgBoxCharacterKeys(GameState.msgBoxButtons[GameState.msgBoxType][GameState.highlightIndex]);
                        break;
                    }
                    GuiHandlers.handleMsgBoxCharacterKeys(6);
                    break;

                default:
                    break;
            }
        }
    }

    // Steps through the chain starting each cell's state-3 animation, counts
    // down their timers and resets the board.
    static void updateCellCycle() {
        int t1 = GameState.connectRows * GameState.connectCols;

        // The same step walk as updateChainTimers, over the chain that beginResolvePhase filled,
        // but cells go to state 3 and no effect or bonus is added. When the last cell ends,
        // resetAllCellSlots returns the board to phase 0.
        if (GameState.chainStep < GameState.chainLength) {
            GameState.chainStepTimer -= GameLoopBase.frameDeltaMs;

            if (GameState.chainStepTimer <= 0) {
                GameState.connectCells[GameState.chain[GameState.chainStep]][6] = 3;
                GameState.connectCells[GameState.chain[GameState.chainStep]][8] = 200;
                GameState.chainStepTimer = 100;
                GameState.chainStep++;
            }
        }

        for (int i = 0; i < GameState.chainLength; i++) {
            if (GameState.connectCells[GameState.chain[i]][8] <= 0) {
                continue;
            }

            GameState.connectCells[GameState.chain[i]][8] -= GameLoopBase.frameDeltaMs;

            if (GameState.connectCells[GameState.chain[i]][8] <= 0) {
                GameState.connectCells[GameState.chain[i]][6] = 0;
                // the last cell
                if (GameState.chainLength - 1 == i) {
                    resetAllCellSlots();
                }
            }
        }
    }

    // Equips the shop items matching the avatar's current parts, the selected
    // cat and the saved theme and deck, then opens shop category 1.
    public static void reloadShopState() {
        // Each avatar part is matched to its shop subcategory: part 12 to 0, 11 to 1, 5 to 2, 10
        // to 3, 9 to 5, 8 to 6, and the base offset to 4. The pet is matched by selectedCat with
        // color 0. A part with no matching item equips the subcategory's first item.
        int[] p12 = GameState.avatars[0].getPart(12);
        equipItem(0, findSectionItemIndex(0, p12[0], p12[1]));
        int[] p11 = GameState.avatars[0].getPart(11);
        equipItem(1, findSectionItemIndex(1, p11[0], p11[1]));
        int[] p5 = GameState.avatars[0].getPart(5);
        equipItem(2, findSectionItemIndex(2, p5[0], p5[1]));
        int[] p10 = GameState.avatars[0].getPart(10);
        equipItem(3, findSectionItemIndex(3, p10[0], p10[1]));
        int[] p9 = GameState.avatars[0].getPart(9);
        equipItem(5, findSectionItemIndex(5, p9[0], p9[1]));
        int[] p8 = GameState.avatars[0].getPart(8);
        equipItem(6, findSectionItemIndex(6, p8[0], p8[1]));
        int[] p6 = GameState.avatars[0].getBaseOffset();
        equipItem(4, findSectionItemIndex(4, p6[0], p6[1]));
        equipItem(7, findSectionItemIndex(7, GameState.selectedCat, 0));

        // The preview flags are cleared after the refresh, so nothing shows as previewed when the
        // shop opens.
        refreshItemList(false);
        clearEquipStates();

        int theme = Rules.getRecordValue(46);
        int color = Rules.getRecordValue(47);

        int index_change_theme = 9;
        GameDebug.logLine("cGame_NewShop.h:432:found theme in RMS: Theme:"+theme+"  Color:"+color);
        // Theme and deck come from records 46 to 49, written by saveEquippedTheme and
        // saveEquippedDeck.
        equipItem(index_change_theme, findSectionItemIndex(index_change_theme, theme, color));


        int deck = Rules.getRecordValue(48);
        int deckColor = Rules.getRecordValue(49);
        int index_change_deck = 8;
        GameDebug.logLine("cGame_NewShop.h:441:found deck in RMS: Theme:"+deck+"  Color:"+deckColor);
        equipItem(index_change_deck, findSectionItemIndex(index_change_deck, deck, deckColor));

        // Record 1 equal to 1 hides elements 7 to 9 of screen 61, the tabs that changeCategory
        // highlights for categories 2 to 4.
        if (Rules.getRecordValue(1) == 1) {
            Rules.setLayerVisibleRaw(61, 7, false);
            Rules.setLayerVisibleRaw(61, 8, false);
            Rules.setLayerVisibleRaw(61, 9, false);
        }

        // The look buttons: the one of the avatar mode shown is off (as CreatureActor.toggleMode leaves them).
        buildSubcategoryLists(GameState.avatars[0].values[44]);
        // The subcategory lists are filtered by attribute 44 before changeCategory lays them out.
        // Button 17 is disabled when the attribute is 0, and button 18 otherwise.
        GuiElements.setButtonDisabled(61, 17, GameState.avatars[0].values[44] == 0);
        GuiElements.setButtonDisabled(61, 18, GameState.avatars[0].values[44] != 0);
        changeCategory(1);
    }

    // Sets the equipped flag (2) on one item of a subcategory and clears it on
    // the others; cats, decks and themes also store their selection.
    public static void equipItem(int sub, int item) {
        // An item of -1 clears the equipped bit on every item, since no index matches.
        int[] nz_c = GameState.itemStates[sub];

        GameDebug.logLine("cGame_NewShop.h:574:newShop_equipItem _iSubcategoryID:"+sub+"  _iSectionItem:"+item);

        for (int i = 0; i < nz_c.length; i++) {
            if (i == item) {
                nz_c[i] |= 2;
            } else {
                nz_c[i] &= ~2;
            }
        }

        // For pets, a missing item falls back to 0. selectedCat takes the item's field 0, with -2
        // stored as -1, and the item index is saved under catSelectionKey, the key initShopItems
        // reads.
        if (sub == 7) {
            if (item < 0) // fall back to the first cat when none is equipped
            {
                item = 0;
            }

            GameState.selectedCatItem = item;
            GameState.selectedCat = GameState.shopItems[sub][item][0];

            if (GameState.selectedCat == -2) {
                GameState.selectedCat = -1;
            }
            GameState.setRecord(GameState.saveSlot, GameState.catSelectionKey, GameState.selectedCatItem);
        }

        // Decks and themes store fields 0 and 2 of the item, its type and color, in their own
        // records.
        if (sub == 8) {
            saveEquippedDeck(GameState.shopItems[sub][item][0], GameState.shopItems[sub][item][2]);
        }
        GameDebug.logLine("cGame_NewShop.h:619:s_newShopcathegory:"+GameState.shopCategory);
        if (sub == 9) {
            saveEquippedTheme(GameState.shopItems[sub][item][0], GameState.shopItems[sub][item][2]);
        }

        // Item states are saved on every call, so each equip is persisted at once, though without
        // its equipped bit.
        saveItemStates();
    }

    static int getLevelCoinReward(int level) {
        return GameState.levelTable[level][1];
    }

    // Resets the session statistics, restores the starting coins and checks the
    // coin achievements.
    static void resetPlayerStats() {
        // General stats
        GameState.matchCount = 0;
        GameState.pairCount = 0;
        GameState.chainCount = 0;
        GameState.highScore = 0; // the best chain: most cards played in one turn (updateHighScore)
        Rules.setRecordValue(GameState.highScoreKey, 0);
        // Coins go back to startingCoins and are saved, and coin achievements 23 to 25 are checked
        // with that total. The high score and xp records are zeroed too, while the match, pair and
        // chain counters are reset in memory only.
        GameState.coins = GameState.startingCoins;
        Rules.setRecordValue(GameState.coinsKey, GameState.coins);
        GuiHandlers.checkAchievement(23, GameState.coins);
        GuiHandlers.checkAchievement(24, GameState.coins);
        GuiHandlers.checkAchievement(25, GameState.coins);
        GameState.xpGained = 0;
        Rules.setRecordValue(GameState.xpKey, 0);
        GameState.levelsGained = 0;
    }

    // Drops message boxes whose panel was closed, auto-closes timed popups after
    // two seconds and shows the current box's OK or its Yes and No.
    static void updateMsgBoxDisplay() {
        // Boxes whose screen (field 4) is no longer active are dropped. Each drop opens the next
        // box, and the loop continues until the head's screen is active or the queue is empty.
        while (GameState.msgBoxCount > 0 && !GuiElements.isLayerActive(GameState.msgBoxQueue[0][4])) {
            advanceMsgQueue();
        }

        if (GameState.msgBoxCount > 0) {
            GameState.msgBoxTimer += GameLoopBase.frameDeltaMs;
            // The timer is kept to 16 bits, so it wraps at 65536 ms instead of growing without
            // end. A timed box (field 3 equal to 1) of type 2 closes screen 1 after 2000 ms, and
            // the loop above then drops it on the next update.
            GameState.msgBoxTimer &= 0xffff;

            if (GameState.msgBoxQueue[0][3] == 1) {
                if (GameState.msgBoxTimer >= 2000) {
                    switch (GameState.msgBoxQueue[0][0]) {
                        case 2:
                            GameState.setScreenActive(1, false, true);
                            break;
                        default:
                            break;
                    }
                }
            }

            // Plain boxes (param at most 1) with no callback, or with one of the listed callbacks,
            // show the blinking text row and hide the OK row, except in touch mode.
            if ((getMsgBoxCallbackId() == -1 || getMsgBoxCallbackId() == 21 || getMsgBoxCallbackId() == 11 || getMsgBoxCallbackId() == 20 || getMsgBoxCallbackId() == 10 || getMsgBoxCallbackId() == 19 || getMsgBoxCallbackId() == 9 || getMsgBoxCallbackId() == 12 || getMsgBoxCallbackId() == 25 || getMsgBoxCallbackId() == 26)
                    && getMsgBoxParam() <= 1
                    && !GameState.touchMode) {
                GuiElements.setTextAreaVisible(GameState.msgBoxScreens[GameState.msgBoxType], GameState.msgBoxElements[GameState.msgBoxTextRow][GameState.msgBoxType], true);
                GameDebug.logLine("cGame_MsgBox.h:168:****box type: ");
                blinkCursor();
                Rules.setLayerVisibleRaw(GameState.msgBoxScreens[GameState.msgBoxType], GameState.msgBoxElements[GameState.msgBoxButtonRow][GameState.msgBoxType], false);
            } else {
                // OK shows on a box with buttons (flag 2 none) but without Yes/No (flag 4).
                Rules.setLayerVisibleRaw(GameState.msgBoxScreens[GameState.msgBoxType], GameState.msgBoxElements[GameState.msgBoxButtonRow][GameState.msgBoxType], (getMsgBoxParam() & 6) == 0);
            }
            // Yes and No show only when the flags in bits 2 and 4 equal exactly 4: param 4 shows
            // them, param 0 shows OK instead, and param 2 shows neither.
            for (int i = 0; i < GameState.msgBoxButtons[GameState.msgBoxType].length; i++) {
                Rules.setLayerVisibleRaw(GameState.msgBoxScreens[GameState.msgBoxType], GameState.msgBoxButtons[GameState.msgBoxType][i], (getMsgBoxParam() & 6) == 4);
            }

        }
    }

    // Enters phase 2: each cleared cell takes the type and color of the nearest
    // remaining cell above it and starts its drop animation from there.
    static void dropCells() {
        // Cleared cells are filled bottom-up, starting from the highest index. Each takes the type
        // and color of the first uncleared cell straight above it, which is then marked cleared so
        // a higher cell fills it in turn. Example with 5 columns: if 17 and 12 are cleared and 7
        // is not, 17 takes 7's look, then 12 searches past 7 to 2.
        GameState.connectPhase = 2;

        for (int i = GameState.connectRows * GameState.connectCols - 1; i >= 0; i--) {
            if (GameState.connectCells[i][10] != 1) {
                continue;
            }

            int i1 = i - GameState.connectCols;
            boolean b = false;

            while (i1 >= 0 && !b) {
                if (GameState.connectCells[i1][10] == 0) {
                    setCellTarget(i, GameState.connectCells[i1][4], GameState.connectCells[i1][5]);
                    GameState.connectCells[i1][10] = 1;
                    GameState.connectCells[i][10] = 0;
                    GameState.connectCells[i][9] = 0;
                    GameState.connectCells[i][7] = 0;
                    // The filled cell drops (state 2) for 200 ms from the source's screen y, kept
                    // in field 11. setCellTarget has just reset the state, so state 2 must be set
                    // after that call.
                    GameState.connectCells[i][6] = 2;
                    GameState.connectCells[i][11] = GameState.cellPositions[GameState.connectCells[i1][2] * GameState.connectCols + GameState.connectCells[i1][3]][1];
                    GameState.connectCells[i][8] = 200;

                    b = true;
                }

                i1 -= GameState.connectCols;
            }
        }

        // Cells with nothing above them stay cleared; beginResolvePhase gives them random looks
        // once no cell is still dropping.
        checkChainDone();
    }
}
