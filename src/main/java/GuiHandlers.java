import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GuiHandlers {

    /**
     * Maps a character message box button to a callback result: OK, YES and the network YES give
     * 0, while NO and the network NO give 1. Any other id is ignored.
     */
    static void handleMsgBoxCharacterKeys(int id) {
        Util.log("cGame_GUI_MsgboxCharacter.h:136:k_MsgBox_Char_Button_OK:6");
        final int GUI_MSGBOXS_CHAR_BUTTON_OK = 6;
        Util.log("cGame_GUI_MsgboxCharacter.h:137:k_MsgBox_Char_Button_Yes:5");
        final int GUI_MSGBOXS_CHAR_BUTTON_YES = 5;
        Util.log("cGame_GUI_MsgboxCharacter.h:138:k_MsgBox_Char_Button_No:4");
        final int GUI_MSGBOXS_CHAR_BUTTON_NO = 4;
        Util.log("cGame_GUI_MsgboxCharacter.h:139:MSGBOX_YES:2980");
        final int GUI_MSGBOXS_CHAR_BUTTON_NETBOX_YES = 2980;
        Util.log("cGame_GUI_MsgboxCharacter.h:140:MSGBOX_NO:2981");
        final int GUI_MSGBOXS_CHAR_BUTTON_NETBOX_NO = 2981;

        switch (id) {
            case GUI_MSGBOXS_CHAR_BUTTON_OK:
            case GUI_MSGBOXS_CHAR_BUTTON_YES:
            case GUI_MSGBOXS_CHAR_BUTTON_NO:
            case GUI_MSGBOXS_CHAR_BUTTON_NETBOX_YES:
            case GUI_MSGBOXS_CHAR_BUTTON_NETBOX_NO:
                // The network YES/NO ids (2980, 2981) count only when flag bit 4 is set; the other
                // three always count.
                if ((GuiSupport.msgBoxFlags() & 4)
                        != 0 || ((id != GUI_MSGBOXS_CHAR_BUTTON_NETBOX_YES)
                        && (id != GUI_MSGBOXS_CHAR_BUTTON_NETBOX_NO))) {
                    Gui.setResult(39, 1);

                    // The callback runs only while one is registered (id ≥ 0) and is cleared
                    // afterwards, so a second press cannot run it again.
                    if (GuiSupport.callbackId() >= 0) {

                        // this method converts YES/NO panels to true/false result
                        int result = (id == GUI_MSGBOXS_CHAR_BUTTON_YES)
                                || (id == GUI_MSGBOXS_CHAR_BUTTON_OK)
                                || (id == GUI_MSGBOXS_CHAR_BUTTON_NETBOX_YES) ? 0 : 1;
                        Util.log(new StringBuffer().append("cGame_GUI_MsgboxCharacter.h:200:Sending callback action :").append(result).append(
                                "     elemID:").append(id).toString());
                        GuiSupport.runCallback(result);
                    }

                    Gui.setResult(39, 1);
                    GuiSupport.setNetState(3);

                    GuiSupport.clearCallback();
                    // The NO buttons play sound 14 and the others sound 15.
                    if (GUI_MSGBOXS_CHAR_BUTTON_NETBOX_NO != id
                            && GUI_MSGBOXS_CHAR_BUTTON_NO != id) {
                        Game.playSound(15, false);
                    } else {
                        Game.playSound(14, false);
                    }
                }
                break;
        }

    }

    /**
     * Advances one stack card's timed state by Engine.deltaTime and chains to the next state when
     * its timer runs out. State 1 counts 500→0 then goes to 6. State 2 counts 300→0 then 5. State
     * 4 counts 450→0 then 6. State 5 counts 0→1500 then 7. State 7 counts 0→500 then 0. State 8
     * counts from its negative start up to 300 then 0. State 3 counts up to computeStackDelay()
     * then 9. setCardStateType sets the start times.
     */
    static void updateCardState(int index) {
        // Card slots, as used by setCardStateType, initStackCard and drawCard: 0/1 are the screen
        // position and 2/3 the row and column. 4 is the frame offset, 5 the palette plus one, 6
        // the state and 7 the cursor flag. 8 is the state time in ms, and 9/10 the start position
        // of a flight.
        int[] card = Game.stackCards[index];
        switch (card[6]) {
            case 1:
                card[8] = (card[8] - Engine.deltaTime);
                // card[8] is clamped here because setCardStateType(…, 6) leaves the time slot
                // untouched. The card would otherwise keep a negative time.
                if (card[8] < 0) {
                    card[8] = 0;
                    setCardStateType(index, 6);
                    Game.postEvent(5,
                            1268);

                }
                Game.cardsMoving = true;
                break;
            case 2:
                card[8] = (card[8] - Engine.deltaTime);
                if (card[8] < 0) {
                    card[8] = 0;
                    setCardStateType(index, 5);
                    Game.postEvent(5,
                            1269);

                }
                // State 2 discards any select press every frame. A press made while a card is in
                // this state is never applied to the card under the cursor.
                Game.selectPressed = false;
                Game.cardsMoving = true;
                break;
            case 7:
                card[8] = (card[8] + Engine.deltaTime);
                if (card[8] > 500) {
                    card[8] = 500;
                    setCardStateType(index, 0);
                    Game.postEvent(5,
                            1270);

                }
                Game.cardsMoving = true;
                break;
            case 4:
                card[8] = (card[8] - Engine.deltaTime);
                if (card[8] < 0) {
                    card[8] = 0;
                    setCardStateType(index, 6);
                }
                Game.cardsMoving = true;
                break;
            case 5:
                card[8] = (card[8] + Engine.deltaTime);
                if (card[8] > 1500) {
                    card[8] = 1500;
                    setCardStateType(index, 7);
                }
                Game.cardsMoving = true;
                break;
            case 3: {
                card[8] = (card[8] + Engine.deltaTime);
                int t;
                // The target is recomputed every frame, so a change of stackLevel during a flight
                // moves the landing time. card[8] is clamped to it, so the time never overshoots
                // the target.
                if (card[8] >= (t = computeStackDelay())) {
                    card[8] = t;
                    setCardStateType(index, 9);

                    // drawCursor paints Game.landedCard as the pile top. Its position slots
                    // already hold the pile centre set by setCardStateType(…, 3).
                    Game.landedCard = card;
                    Game.postEvent(5,
                            1270);

                }
                // Runs every frame of the flight. It starts at the current column, so the cursor
                // stays there when the card above (now in state 1) can take it. Otherwise it wraps
                // to the next column with a card in state 6 or 1.
                moveCursorToNextCard();
                break;
            }
            case 8:
                card[8] = (card[8] + Engine.deltaTime);
                if (card[8] > 300) {
                    card[8] = 300;
                    setCardStateType(index, 0);
                }
                // Each frame of state 8 re-seeks the cursor row in its column. findCardInColumn
                // leaves cursorRow unchanged if nothing there is in state 6 or 1.
                findCardInColumn(Game.cursorColumn);
                break;
            case 6:
                boolean active;
                // A card is active when its index equals row × columns + column. For example, with
                // 4 columns, row 2 column 1 is index 9.
                active = ((index
                        == (Game.cursorRow
                        * Game.stackGrid[1]
                        + Game.cursorColumn)));
                card[7] = (active) ? 1 : 0;
                // Only a select press aimed at this card is consumed here. Otherwise the break
                // leaves selectPressed set for the matching card's update.
                if (((!Game.selectPressed)
                        || ((index
                        != (Game.cursorRow
                        * Game.stackGrid[1])
                        + Game.cursorColumn)))) {
                    break;
                }
                // A playable card scores 2, becomes the new discard top and starts its flight. The
                // card one row up in the same column (index − columns) starts uncovering. Cards in
                // the top row (index < columns) have no card above.
                if ((GameFlow.canPlay(Game.discardTop, card))) {
                    Game.playSound(24,
                            false);
                    Game.stackScore += 2;
                    GameFlow.onCardPlayed();
                    Game.discardTop = card;
                    // Event ids from 1188 are per card index: card 5 posts 1193.
                    Game.postEvent(5, 1188 + index);
                    setCardStateType(index, 3);
                    if (index >= Game.stackGrid[1]) {
                        setCardStateType(index - Game.stackGrid[1], 1);
                    }
                } else {
                    Game.playSound(13, false);
                    // A refused card only shakes (state 4, 450 ms) and then returns to state 6.
                    // The discard top stays unchanged.
                    setCardStateType(index, 4);
                }
                Game.selectPressed = false;
                break;
        }
    }

    static void drawBoardBackground() {
        if (!Game.titleShown) {
            Game.showTitleText(0, Gui.getString(318), 20);
        }
        Engine.setClip(Game.boardGraphics, 0, 0,
                ScreenSize.width,
                ScreenSize.height);
        Game.drawVenueBackground(MatchInfo.venueIndex, Game.boardGraphics);
        short areaX = Gui.getProp(56,
                0, 2);
        short areaY = Gui.getProp(56,
                0, 3);
        short areaW, areaH;
        areaW = Gui.getProp(56,
                0, 5);
        areaH = Gui.getProp(56,
                0, 6);
        Platform.setColor(0x70000000);
        Platform.fillRect(Game.boardGraphics, areaX, areaY, areaW, areaH);
        Game.hintY = -1;
        // The hint arrow is cleared so it shows only where a card sets it this frame.
        Game.hintX = -1;
    }

    public static void handleMinigameStackEvent(int eventType, int param) {

        if (eventType == 0) {
            Gui.preloadScreen();
        }
        if (eventType == 5) {
            switch (param) {
                case 3:
                    Util.log("cGame_GUI_Minigame_Stack.h:19:k_MatchScore_Button_Details PRESSED!");
                    if (Game.isStackDetailsAvailable()) {
                        Game.postEvent(5, 1271);
                    }
                    break;
                default:
                    break;
            }
        }

        // Paint order matters for overlap. The pile top comes first, then resting cards, then
        // flying cards so they pass over the rest. After them come the hint arrow, effects and
        // animations, then the text over cards, and last the OK focus arrow.
        if (eventType == 4) {
            int w = Game.stackGrid[0] * Game.stackGrid[1];

            drawCursor();

            int i;

            // First all cards with no move....
            for (i = (0); i < w; ++i) {
                if (isCardPending(i)) {
                    continue;
                }

                drawCard(i);
            }

            // .. and later the moving ones
            for (i = (0); i < w; ++i) {
                if (!isCardPending(i)) {
                    continue;
                }

                drawCard(i);
            }

            // hintX is reset after drawing, so the arrow shows only in frames where drawCard sets
            // it again.
            if ((Game.hintX) != (-1)) {
                GameUtil.drawFocusArrow(-1, -1, 54, 9, Game.hintX, Game.hintY);
                Game.hintY = -1;
                Game.hintX = -1;
            }

            for (i = (0); i < 2; ++i) {
                if (Game.stackEffects[i] != null && Game.stackEffects[i].getCount() > 0) {
                    Game.stackEffects[i].paint(Engine.graphics, Game.sprites[71], 1, 0, 0, false);
                }

                if (Game.stackAnimations[i] != null && Game.stackAnimations[i].getFrame() >= 0) {
                    // Each animation is drawn before it is advanced, so the frame shown is the one
                    // reached in the previous update.
                    Game.stackAnimations[i].draw();

                    Game.stackAnimations[i].update(Engine.deltaTime);
                }
            }

            for (i = (0); i < w; ++i) {
                drawCardExtras(i);
            }

            if (Game.okFocused) {
                GameUtil.drawFocusArrow(56, 3, 54, 9, -20, 0);
            }
        }
    }

    public static void handleNavigationEvent(int eventType, int param) {

        if (eventType == 0) {
            Gui.preloadScreen();
        }
        if (eventType == 5) {
            switch (param) {
                case 2:
                    Util.log("cGame_GUI_Navigation.h:80:k_Navigation_Button_OK PRESSED!");
                    Game.postEvent(5, 0);
                    Game.playSound(16, false);
                    break;
                case 5:
                    Util.log("cGame_GUI_Navigation.h:87:k_Navigation_Button_Back PRESSED!");
                    Game.postEvent(5, 1);
                    Game.playSound(14, false);
                    break;
                case 1:
                    Util.log("cGame_GUI_Navigation.h:95:k_Navigation_Button_Quit PRESSED!");
                    Game.postEvent(5, 2);
                    Game.playSound(15, false);
                    break;
                case 4:
                    Util.log("cGame_GUI_Navigation.h:108:k_Navigation_Button_SKIP PRESSED!");
                    Game.postEvent(5, 3);
                    Game.playSound(15, false);
                    break;
                case 0:
                    Util.log("cGame_GUI_Navigation.h:115:k_Navigation_Button_Options PRESSED!");
                    Game.postEvent(5, 4);
                    Game.playSound(16, false);
                    break;
                case 3:
                    Util.log("cGame_GUI_Navigation.h:122:k_Navigation_Button_Next PRESSED!");
                    Game.postEvent(5, 5);
                    Game.playSound(16, false);
                    break;
                case 7:
                    Util.log("cGame_GUI_Navigation.h:129:k_Navigation_Button_Pause PRESSED!");
                    Game.postEvent(5, 6);
                    Game.playSound(15, false);
                    break;
                case 8:
                    Util.log("cGame_GUI_Navigation.h:152:CHEAT PRESSED");
                    // Toggles the cheat state 47. Leaving it either switches to or pushes
                    // previousState, depending on cheatReturnsToState.
                    Game.cheatActive = !Game.cheatActive;
                    if (Game.cheatActive) {
                        GameFlow.pushState(47);
                    } else {
                        if (Game.cheatReturnsToState) {
                            GameFlow.changeState((Game.previousState));
                        } else {
                            GameFlow.pushState((Game.previousState));
                        }
                    }
                    break;
                case 6:
                    Game.playSound(16, false);
                    // Screen 7 toggles. An open screen that is not already sliding out (slide
                    // state 2) is closed; anything else is opened.
                    if (Gui.isOpen(7)
                            && Gui.getSlideState(7) != 2) {
                        Game.setScreenActive(7,
                                false, true);
                    } else {
                        Game.setScreenActive(7,
                                true, true);
                    }
                    break;

            }
        }
    }

    /**
     * Popups are skipped entirely in touch mode. s must be 0–3; any other value still plays the
     * sound but shows nothing. Each popup lasts 2000 ms, counted down in drawPlayerPopups.
     */
    static void showTimedPopup(int s, int value1) {
        if (GuiSupport.isTouchMode()) {
            return;
        }
        Game.playSound(11,
                false);
        switch (s) {
            case 0:
                Game.popup0Visible = true;
                Game.popup0Text = value1;
                Game.popup0Timer = 2000;
                break;
            case 1:
                Game.popup1Visible = true;
                Game.popup1Text = value1;
                Game.popup1Timer = 2000;
                break;
            case 2:
                Game.popup2Visible = true;
                Game.popup2Text = value1;
                Game.popup2Timer = 2000;
                break;
            case 3:
                Game.popup3Visible = true;
                Game.popup3Text = value1;
                Game.popup3Timer = 2000;
                break;
        }
    }

    public static void handleHelpEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            Gui.preloadMsgBox();
            Gui.initScreen(49);
            Gui.setSlideState(49, (byte) 0);
        }

        if (eventType == 5) {

            // Every input plays sound 15, including ids that no case handles.
            Game.playSound(15,
                    false);

            switch (eventParam) {
                case 4:
                    Util.log("cGame_GUI_Help.h:77:k_Help_Button_Chat pressed");
                    openHelpSubScreen(3);
                    GameFlow.changeState(45);

                    break;
                case 0:
                    Util.log("cGame_GUI_Help.h:50:k_Help_Button_PlayTutorials pressed");
                    // The tutorials button runs the registered callback with 0 instead of opening
                    // a help page.
                    GuiSupport.runCallback(0);
                    break;
                case 3:
                    Util.log("cGame_GUI_Help.h:70:k_Help_Button_CustomRules pressed");
                    openHelpSubScreen(1);
                    GameFlow.changeState(45);

                    break;
                case 6:
                    Util.log("cGame_GUI_Help.h:98:k_Help_Button_Career pressed");
                    openHelpSubScreen(7);
                    GameFlow.changeState(45);

                    break;
                case 7:
                    Util.log("cGame_GUI_Help.h:91:k_Help_Button_Controls pressed");
                    openHelpSubScreen(5);
                    GameFlow.changeState(45);

                    break;
                case 1:
                    Util.log("cGame_GUI_Help.h:56:k_Help_Button_ActionsCards pressed");
                    openHelpSubScreen(0);
                    GameFlow.changeState(45);

                    break;
                case 5:
                    Util.log("cGame_GUI_Help.h:84:k_Help_Button_Powers pressed");
                    openHelpSubScreen(4);
                    GameFlow.changeState(45);

                    break;
                case 2:
                    Util.log("cGame_GUI_Help.h:63:k_Help_Button_Scoring pressed");
                    openHelpSubScreen(2);
                    GameFlow.changeState(45);

                    break;

            }
        }
        if (eventType == 1) {
            int screenId = Gui.getScreenId(Game.currentMsgBox);
            Game.setScreenActive(screenId, false, false);
        }
    }

    /**
     * Paints Game.landedCard, the last card to finish its flight, at its stored position.
     * landedCard must be set before the first paint event of this screen.
     */
    static void drawCursor() {
        Sprite sprite = (Game.sprites[70]);
        int frame = 15 + Game.landedCard[4];
        sprite.setPalette((Game.landedCard[5] - 1));
        sprite.paintFrame(Engine.graphics, frame, Game.landedCard[0], Game.landedCard[1], 0);
    }

    public static void handleProfileEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            Gui.preloadMsgBox();
            Gui.initScreen(47);
            Gui.setSlideState(47, (byte) 0);
            Gui.setChecked(35, 7, GameUtil.getProfileValue(3) == 1);
        }

        if (eventType == 4) {
            Game.widgets[0].paint();

            // Element 2 is shown only around the scrollTo call and is hidden again in the same
            // paint.
            Gui.setElemShown(35, 2, true);
            Gui.scrollTo(35, 2, 0, 0);
            Gui.setElemShown(35, 2, false);
        }

        if (eventType == 5) {
            Game.playSound(15,
                    false);

            switch (eventParam) {
                case 5:
                    Util.log("cGame_GUI_Profile.h:87:k_Profile_Button_Leadership pressed");
                    GameFlow.changeState(40);

                    break;
                case 4:
                    Util.log("cGame_GUI_Profile.h:63:k_Profile_Button_Achievements pressed");
                    GameFlow.changeState(50);

                    break;
                case 6:
                    Util.log("cGame_GUI_Profile.h:70:InputMsg.NameChange!");
                    GameFlow.changeState(49);
                    break;
                case 7:
                    Util.log("cGame_GUI_Profile.h:81:InputMsg.GLLIVE!");
                    GameFlow.changeState(28);
                    break;

            }
        }
        if (eventType == 1) {
            int screenId = Gui.getScreenId(Game.currentMsgBox);
            Game.setScreenActive(screenId, false, false);
        }

    }

    /**
     * Stores the game flags and opens screen 8. Bit 0x80 marks a network game and enables button 7
     * of screen 0; button 8 mirrors muteAll.
     */
    static void setFlagsAndStartState(int gameFlags) {
        final int GAME_FLAGS_IS_NETWORK_GAME = 0x80;
        Game.gameFlags = (gameFlags);
        Gui.initScreen(8);
        Game.setScreenActive(8,
                true, false);
        if (0 != (gameFlags & (GAME_FLAGS_IS_NETWORK_GAME))) {
            GameUtil.setButtonEnabled(0,
                    7, true);
        }

        GameUtil.setButtonEnabled(0,
                8, Game.muteAll);
    }

    // time a card takes to reach the pile, shorter the more cards were stacked
    static int computeStackDelay() {
        // Game.stackLevel must stay between 0 and 50. The loop reads ADDITIONAL_DELAY[n / 5] and
        // the table has 10 entries, so n reaching 50 would index past its end.
        final int CARDS_PER_DELAY_STEP = 5;
        final int[] ADDITIONAL_DELAY = {9, 8, 7, 6, 5, 5, 4, 3, 2, 1};

        final int START_STACK_TIME = 650;
        final int DELAY_REDUCTION_PER_CARD = 5;
        // Worked numbers: stackLevel 0 gives 650. stackLevel 7 gives 650 - 35 + (5 × 9 + 2 × 8) =
        // 676. stackLevel 50 gives 400 + 5 × 50 = 650.
        int delay = START_STACK_TIME - Game.stackLevel * DELAY_REDUCTION_PER_CARD;

        // Each stacked card adds the entry for its group of five: cards 0–4 add 9 each, cards 5–9
        // add 8 each, and so on down to 1 for cards 45–49.
        for (int n = (0); n < (Game.stackLevel); ++n) {
            delay += ADDITIONAL_DELAY[n / CARDS_PER_DELAY_STEP];
        }
        return delay;
    }

    static void paintScreen(Graphics graphics) {
        Game.paintOverlay(graphics, 0, 0);
    }

    public static void handleTallyEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            Gui.preloadScreen();
        }

        if (eventType == 5) {
            switch (eventParam) {
                case 25:
                    Game.playSound(14, false);
                    Util.log("cGame_GUI_TallyBar.h:22:k_Tally_Button_OK PRESSED!");
                    Game.postEvent(5, 1280);

                    break;
                case 26:
                    Game.playSound(15, false);
                    Util.log("cGame_GUI_TallyBar.h:29:k_Tally_Button_Next PRESSED!");

                    int t2[] = null;
                    // The venue's setting is cleared to −1 before nextTally() picks the next
                    // entry.
                    GameUtil.setSetting(Game.tallyKeyBase + MatchInfo.venueIndex,
                            -1);
                    t2 = MenuLogic.nextTally();
                    MenuLogic.startTally(t2[0], t2[1]);

                    break;
            }
        }
    }

    static void setHudModeNormal() {
        Game.helpTitle = Gui.getString(414);
        Game.helpNameBase = (10266);
        Game.helpDescBase = (10267);
        Game.helpItems = Game.helpActionsItems;
        Game.helpMode = (0);
    }

    /**
     * Points every stacked state's back target at lastBaseState.
     */
    static void restorePreviousStates() {
        for (int i = (0); i < (Game.stackedStates.length); ++i) {
            Game.navigationBack[Game.stackedStates[i]] = (Game.lastBaseState);
        }
    }

    public static void handleVenueSlideEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            Gui.preloadScreen();

        }
        if (eventType
                == 5) {
            switch (eventParam) {
                case -3:
                    if (Game.touchedList == 25) {
                        // touchedItem is 1-based and each venue item spans 9 elements. touchedItem
                        // 12 gives item 1, element 2, and posts 1169.
                        int iItemIndex = ((Game.touchedItem - 1) / 9);
                        int iItemGUIElem = ((Game.touchedItem - 1) % 9);
                        Util.log(new StringBuffer().append("cGame_GUI_VenueSelect_Slide.h:23:Venue item PRESSED!! - iItemIndex:").append(iItemIndex).append("   iItemGUIElem:").append(iItemGUIElem).toString());

                        switch (iItemGUIElem) {

                            case 2:
                                Game.postEvent(5, 1168 + iItemIndex);
                                break;
                            case 5:
                                Game.playSound(17,
                                        false);
                                Game.postEvent(5, 1178 + iItemIndex);
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unpauses only if the box paused on opening (flag bit 1).
     */
    static void exitSelectScreen() {
        Game.setScreenActive(Gui.getScreenId(Game.currentMsgBox), false, false);
        Gui.setModal(Gui.getScreenId(Game.currentMsgBox), false);
        int param = GuiSupport.msgBoxFlags();
        if ((param & 1) != 0) {
            Game.paused = false;
        }
    }

    static boolean isCardPending(int i) {
        return (Game.stackCards[i][6] == 3);
    }

    static void setHudModeShop() {
        Game.helpItems = (Game.helpControlsItems);
        Game.helpTitle = Gui.getString(417);
        Game.helpNameBase = (10254);
        Game.helpDescBase = (10255);
        Game.helpMode = (5);
    }

    /**
     * Counts types 0–29 only.
     */
    public static int countUnlockedAchievements() {
        int u = 0;

        for (int i = 0; i < 30; ++i) {
            if (isAchievementUnlocked(i)) {
                ++u;
            }
        }

        return u;
    }

    public static void handleTopbarEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            Gui.preloadScreen();
            Gui.setChecked(14, 11, true);
            Gui.setElemShown(14, 14, false);

            refreshDisplay();
        }

        if (eventType == 5) {

            switch (eventParam) {
                case 0:
                    Util.log("cGame_GUI_Menu_Topbar.h:99:k_Menu_Topbar_Button_Stats PRESSED!");
                    GameFlow.changeState(39);
                    Game.playSound(16, false);
                    break;
                case 12:
                    Util.log("cGame_GUI_Menu_Topbar.h:68:k_Menu_Topbar_Button_Shop PRESSED!");
                    GameFlow.changeState(26);
                    Game.playSound(16, false);
                    break;
                case 19:
                    Util.log("cGame_GUI_Menu_Topbar.h:52:k_Menu_Topbar_Button_Options PRESSED!");
                    GameFlow.changeState(8);
                    Game.playSound(15, false);
                    break;
                case 11:
                    Util.log("cGame_GUI_Menu_Topbar.h:92:k_Menu_Topbar_Button_Tickets PRESSED!");
                    break;
            }
        }
        if (eventType == 4
                && Game.currentState == 4) {
            // Widget 0 is clipped to 30 px below element 3 of screen 14. The full clip is restored
            // before the sprite is drawn.
            DataUtil.setClip(0, 0, ScreenSize.width,
                    Gui.getProp(14, 3, 3) + 30);
            final int mnu_bg_offset_x = 1;
            Game.widgets[0].paint();
            DataUtil.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            (Game.sprites[53]).paintFrame(Engine.graphics, mnu_bg_offset_x,
                    Gui.getProp(14, 3, 2),
                    Gui.getProp(14, 3, 3), 0);
        }
    }

    public static void handleOptionsEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            Gui.preloadMsgBox();
        }
        if (eventType == 4) {
            noOpHandler();
        }
        if (eventType == 5) {
            handleMsgboxSmallKeys(eventParam);
        }
        if (eventType == 6) {
            enterOptionsScreen();
        }
        if (eventType == 1) {
            Game.setScreenActive(2, false, false);
            Gui.setModal(2,
                    false);
        }

    }

    /**
     * Row i's background is element achievFirstElem + 2 + 5i, so first element 10 and row 3 give
     * 27. Only property 7 is changed.
     */
    public static void highlightAchievementRow(int index) {
        final int backgroundAllAchievIDs = 5;
        int startElemID;
        //compute the row's corresponding GUI element ID
        startElemID = (Game.achievFirstElem + 2
                + (index) * backgroundAllAchievIDs);
        Util.log(new StringBuffer().append("cGame_Achievements.h:196:change the iItemFirstGUIID's pallete id:").append(startElemID).toString());
        //only change its pallete id
        Gui.setProp(60, startElemID, 7, 2);


    }

    /**
     * Stores w and h at slots 4 and 5, and the centre of element 2 of screen 56 at slots 0 and 1.
     * Left 100 and width 40 give x 120.
     */
    static void setCardArea(int idx, int w, int h) {
        final int AREA_WIDTH = 4;

        int[] area = Game.stackAreas[idx];
        area[AREA_WIDTH] = (w);
        area[AREA_WIDTH + 1] = (h);
        area[0] = (Gui.getProp(56,
                2, 2) + (Gui.getProp(56,
                2, 5)) / 2);
        area[1] = (Gui.getProp(56,
                2, 3) + (Gui.getProp(56,
                2, 6)) / 2);
    }

    static void startSlide5() {
        Gui.setSlideState(5, (byte) 1);
        Game.slideState[5][2] = (-Engine.toFixed(300));
    }

    public static void handleScrollEvent(int eventType, int eventParam) {

        if (eventType == 2) {
            updateStackPanel5();
        }
        if (eventType == 6) {
            startSlide5();
        }
        if (eventType == 7) {
            stopSlide5();
        }
    }

    /**
     * Scans the column from the bottom row up and puts the cursor on the lowest card in state 6 or
     * 1. With 3 rows of 4 columns, column 2 checks indices 10, 6, 2. Returns false, and leaves
     * cursorRow unchanged, if no card qualifies.
     */
    static boolean findCardInColumn(int column) {

        for (int n = (Game.stackGrid[0]) - 1; n >= 0; --n) {
            int i = (n * Game.stackGrid[1] + column);
            int state = Game.stackCards[i][6];
            if ((state == 6
                    || state == 1)) {
                Game.cursorRow = (n);
                return true;
            }
        }
        return false;
    }

    /**
     * Built once. −1 means no fixed back target, so getBackNavigationState returns previousState.
     * −2 marks states that resetGameBoardState leaves out of the bookkeeping. The size 53 covers
     * state ids 0–52. Later lines win, so state 12 ends at −2.
     */
    static void initStateBackTable() {
        if (Game.navigationBack == null) {
            Game.navigationBack = new int[53];
            for (int i = 0; i < (Game.navigationBack.length); ++i) {
                Game.navigationBack[i] = -1;
            }

            Game.navigationBack[26] = 4;
            Game.navigationBack[20] = 4;
            Game.navigationBack[8] = 4;
            Game.navigationBack[39] = 4;
            Game.navigationBack[35] = 4;
            Game.navigationBack[12] = 4;
            Game.navigationBack[4] = 4;
            Game.navigationBack[35] = 4;
            Game.navigationBack[21] = 35;
            Game.navigationBack[31] = 4;
            Game.navigationBack[32] = 31;
            Game.navigationBack[40] = 39;
            Game.navigationBack[41] = 39;
            Game.navigationBack[45] = 44;
            Game.navigationBack[49] = 39;
            Game.navigationBack[50] = 39;
            Game.navigationBack[12] = -2;
            Game.navigationBack[0] = -2;
            Game.navigationBack[1] = -2;
            Game.navigationBack[2] = -2;
            Game.navigationBack[3] = -2;
            Game.navigationBack[18] = -2;
            Game.navigationBack[29] = -2;
        }
    }

    public static void handleMsgboxTutorialEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            Gui.preloadMsgBox();
            Game.tutorialTime = 0;
            if (GuiSupport.isTouchMode() && Game.pendingTutorial != -1) {
                GameUtil.showTutorial(Game.pendingTutorial);
            }
        }
        if (eventType == 2) {
            updateStackSlide();
        }
        if (eventType == 6) {
            startSlide3();
        }
        if (eventType == 7) {
            Gui.setSlideState(3,
                    (byte) 2);
            Game.slideState[3][2] = 0;
        }
        if (eventType == 1) {
            closeTutorialMsgBox();
        }
    }

    /**
     * Slide 3 keeps its position in fixed point in slot 2 and in pixels in slot 0. Sliding in
     * (state 1) moves toward 0 and stops there. Sliding out (state 2) deactivates the screen once
     * it reaches −700 px, the start offset set in startSlide3.
     */
    static void updateStackSlide() {
        final int slideId = 3;
        Game.tutorialTime += Engine.deltaTime;
        switch (Gui.getSlideState(3)) {
            case 1:
                // tutorialSlideSpeed is per second, applied as speed × deltaTime / 1000. The
                // product must fit in an int.
                Game.slideState[slideId][2]
                        += Game.tutorialSlideSpeed
                        * Engine.deltaTime
                        / 1000;
                Game.slideState[slideId][0]
                        = Engine.fromFixed(Game.slideState[slideId][2]);

                if (Game.slideState[slideId][0] >= 0) {
                    Game.slideState[slideId][0] = 0;
                    Gui.setSlideState(3, (byte) 0);
                }
                break;
            case 2:
                Game.slideState[slideId][2]
                        -= Game.tutorialSlideSpeed
                        * Engine.deltaTime
                        / 1000;

                Game.slideState[slideId][0]
                        = Engine.fromFixed(Game.slideState[slideId][2]);
                if (Game.slideState[slideId][0] <= -700) {
                    Game.setScreenActive(3,
                            false, false);
                }
                break;
        }
    }

    /**
     * State 12 is answered first. From the stacked chain (inStackedState) it returns to options
     * (8), and from help sub-screen 45 to the main menu (4). Otherwise it returns to
     * lastBaseState.
     */
    static int getBackNavigationState() {
        if ((Game.currentState) == 12) {
            if (Game.inStackedState) {
                return 8;
            }
            if ((Game.previousState) == 45) {
                return 4;
            }

            if ((Game.lastBaseState) == 4) {
                Game.igpReturned = (true);
            }
            return (Game.lastBaseState);

        }

        // Entries −1 and −2 both fall back to previousState.
        if ((Game.navigationBack[Game.currentState]) != (-1)
                && (Game.navigationBack[Game.currentState]) != (-2)) {
            Util.log(new StringBuffer().append("cGame_GUI_Menu_Topbar.h:523:return s_navigationBackArray[").append(stateName(Game.currentState)).append("]: ").append(stateName(Game.navigationBack[Game.currentState])).toString());
            return (Game.navigationBack[Game.currentState]);
        } else {
            Util.log("cGame_GUI_Menu_Topbar.h:518:navigate to last state");
            return (Game.previousState);
        }

    }

    /**
     * Flag bit 1 pauses the game until the box closes. Bit 2 enables no buttons; otherwise bit 4
     * enables the two-answer pair (4, 5) and its absence the single button 3.
     */
    static void enterOptionsScreen() {
        Gui.initScreen(2);
        Gui.setModal(Gui.getScreenId(Game.currentMsgBox), true);
        int param = GuiSupport.msgBoxFlags();
        int elemID = 2;
        Gui.setVisible(12, elemID, true);
        Gui.setText(12, elemID,
                Game.msgBoxText);
        if ((param & 1) != 0) {
            Game.paused = true;
        }
        if ((param & 2) == 0) {
            if ((param & 4) != 0) {
                GameUtil.setButtonEnabled(12,
                        4, (true));
                GameUtil.setButtonEnabled(12,
                        5, (true));
            } else {
                GameUtil.setButtonEnabled(12,
                        3, (true));
            }
        }
        Gui.setSlideState(2, (byte) 0);
    }

    /**
     * Achievement types map to bits. Types up to 31 are bit n of achievedLow, and types above 31
     * are bit n − 31 of achievedHigh, so 32 maps to bit 1. The assert requires a type below 30.
     */
    static void unlockAchievement(int iAchievType) {
        Util.assertTrue(iAchievType < 30,
                new StringBuffer().append(" param error iAchievType ").append(iAchievType).toString());

        final int NUM_ACHIEV_PER_WORD = 31;
        int iWords = -1;
        int iBits = -1;
        int iNewJ;
        // Types 30 and 31 fall in the low word as bits 30 and 31. Bit 31 is the int sign bit, so
        // achievedLow becomes negative once type 31 is set.
        if (iAchievType > NUM_ACHIEV_PER_WORD) {
            iWords = Game.achievedHigh;
            iBits = (1 << (iAchievType - NUM_ACHIEV_PER_WORD));
        } else {
            iWords = Game.achievedLow;
            iBits = (1 << iAchievType);
        }
        iNewJ = iWords | iBits;

        // queue the achievement only when its bit was not set yet
        if (iAchievType > NUM_ACHIEV_PER_WORD) {
            if (iNewJ != (Game.achievedHigh)) {
                queueAchievement(iAchievType);
            }
        } else {
            if (iNewJ != (Game.achievedLow)) {
                queueAchievement(iAchievType);
            }
        }
        // The word is stored only after the comparison above. Storing it first would make every
        // unlock look like a repeat, and nothing would be queued.
        if (iAchievType > NUM_ACHIEV_PER_WORD) {
            Game.achievedHigh = (iNewJ);
        } else {
            Game.achievedLow = (iNewJ);
        }
    }

    public static void handleMatchBackEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            Gui.preloadScreen();
        }
        if (eventType == 5) {

            switch (eventParam) {
                case 0:
                    Util.log("cGame_GUI_Match_Back.h:23:k_Match_Back_Button_Jumpin PRESSED!");
                    Game.postEvent(5, 1158);

                    break;
                case 2:
                    Util.log("cGame_GUI_Match_Back.h:17:k_Match_Back_Button_UNO PRESSED!");
                    Game.postEvent(5, 1155);

                    break;
            }
        }
        if (eventType == 4) {
            switch (Game.activeScreen) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    MenuLogic.updateMatchBack();

                    // repaintFrames counts down toward 0 only on the listed screens.
                    if (Game.repaintFrames > 0) {
                        --Game.repaintFrames;
                    }
                    break;
                default:
                    break;
            }
            Game.fullRepaint = false;
            if (GuiSupport.isTouchMode()) {
                Game.sprites[16].paintFrame(Engine.graphics, 0,
                        Gui.getProp(31, 2, 2),
                        Gui.getProp(31, 2, 3), 0);
            }
        }
    }

    public static void handleMainMenuEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            Gui.preloadScreen();

            if (Game.accountAvailable) {
                GameUtil.setButtonEnabled(1,
                        10, (true));
                Gui.setElemShown(1,
                        6, (true));
            } else {
                GameUtil.setButtonEnabled(1,
                        10, (false));
                Gui.setElemShown(1,
                        6, (false));
            }
        }
        if (eventType == 5) {
            switch (eventParam) {
                case 13:
                    Util.log("cGame_GUI_Menu_Main.h:34:k_Menu_Main_Button_QuickGame PRESSED!");
                    Game.postEvent(5, 1000);

                    break;
                case 11:
                    Util.log("cGame_GUI_Menu_Main.h:50:k_Menu_Main_Button_Story PRESSED!");
                    Game.postEvent(5, 1001);

                    break;
                case 12:
                    Util.log("cGame_GUI_Menu_Main.h:57:k_Menu_Main_Button_Online PRESSED!");
                    Game.postEvent(5, 1012);

                    break;
                case 8:
                    Util.log("cGame_GUI_Menu_Main.h:65:k_Menu_Main_Button_DailyScratch PRESSED!");
                    Game.postEvent(5, 1004);

                    break;
                case 9:
                    Util.log("cGame_GUI_Menu_Main.h:72:k_Menu_Main_Button_DailyScratch PRESSED!");
                    Game.postEvent(5, 1024);

                    break;
                case 14:
                    Util.log("cGame_GUI_Menu_Main.h:146:k_Menu_Main_Button_IGP PRESSED!");
                    Game.postEvent(5, 1010);

                    break;
                case 10:
                    Game.openAccount = (true);
                    Game.postEvent(5, 1010);

                    break;
                case 23:
                    GameFlow.changeState(26);
                    Game.playSound(15, false);
                    break;
            }
        }
        if (eventType == 4) {
            Game.postEvent(5, 1002);
        }
    }

    static void setHudModeTally() {
        Game.helpItems = (Game.helpScoringItems);
        Game.helpTitle = Gui.getString(415);
        Game.helpNameBase = (10304);
        Game.helpDescBase = (10305);
        Game.helpMode = (2);
    }

    /**
     * Pages with an animation (slot 0 above −1) get the icon gap above the text; pages without one
     * move the text up by that gap and double its height. Name and description strings are
     * interleaved at base + page × 2, so base 10254 and page 3 give 10260.
     */
    static void updateStageInfo() {
        Game.helpSprite = Game.sprites[Game.helpItems[Game.helpPage][2]];
        if (Game.helpItems[Game.helpPage][0] > -1) {
            Gui.setProp(55,
                    3, 6, Game.helpIconOffset);

            if (Game.helpMode == (4)) {
                // helpMode 4 places the text at helpTextY / 1.2, so 120 gives 100.
                Gui.setProp(55,
                        3,
                        3, (int) (Game.helpTextY / 1.2));
            } else {
                Gui.setProp(55,
                        3,
                        3, Game.helpTextY);

            }
        } else {
            Gui.setProp(55,
                    3, 3,
                    Game.helpTextY - Game.helpIconOffset);
            Gui.setProp(55,
                    3, 6,
                    Game.helpIconOffset * 2);
        }

        Game.helpAnim = (Game.helpItems[Game.helpPage][0]);
        Game.helpFrame = (Game.helpItems[Game.helpPage][1]);

        Gui.setText(55,
                2, (Game.getText(((Game.helpNameBase)
                        + (Game.helpPage) * 2), (5))));
        // Only the last page of the helpControlsItems set appends string 10394 after a blank line.
        if ((Game.helpDescBase) == (10255)
                && (Game.helpPage) == ((Game.helpItems.length) - 1)) {
            Gui.setText(55,
                    3,
                    new StringBuffer().append((Game.getText(((Game.helpDescBase)
                            + (Game.helpPage) * 2), (5)))).append("\n\n").append((Game.getText(((10394)), (5)))).toString());
        } else {
            Gui.setText(55,
                    3,
                    (Game.getText(((Game.helpDescBase)
                            + (Game.helpPage) * 2), (5))));
        }
    }

    /**
     * Zeroes every achievement word and counter and empties the queue by writing −1 to every slot.
     */
    static void resetAchievements() {
        loadAchievementData();
        final int no_achievements = 0;
        Game.achievedLow = (no_achievements);
        Game.achievedHigh = (no_achievements);
        Game.achievStat03 = (no_achievements);
        Game.achievStat04 = (no_achievements);
        Game.achievStat05 = (no_achievements);
        Game.achievStat06 = (no_achievements);
        Game.achievStat07 = (no_achievements);
        Game.achievStat08 = (no_achievements);
        Game.achievStat09 = (no_achievements);
        Game.achievStat10 = (no_achievements);
        Game.achievStat11 = (no_achievements);
        Game.achievStat12 = (no_achievements);
        Game.achievStat13 = (no_achievements);
        Game.achiev26Progress = (no_achievements);
        Game.achievStat15 = (no_achievements);

        Game.modePlayed1 = (no_achievements);
        Game.modePlayed2 = (no_achievements);
        Game.modePlayed3 = (no_achievements);
        Game.modePlayed4 = (no_achievements);
        Game.modePlayed5 = (no_achievements);
        Game.achiev29Flags = (no_achievements);
        Game.achievStat22 = (no_achievements);
        Game.rankValue = (no_achievements);
        Game.achiev27Progress = (no_achievements);

        Game.achievQueueSize = (0);

        for (int i = (0); i < (Game.achievQueue.length); ++i) {
            Game.achievQueue[i] = (-1);
        }

        incrementAchievementCounter();
    }

    /**
     * Same flag rules as the options box, on screen 11: bit 4 enables 5 and 6, otherwise 4 is
     * enabled.
     */
    static void enterTutorialScreen() {
        Gui.initScreen(1);
        Gui.setModal(Gui.getScreenId(Game.currentMsgBox), true);
        int param = GuiSupport.msgBoxFlags();
        int elemID = 2;
        Gui.setVisible(11, elemID, true);
        Gui.setText(11, elemID,
                Game.msgBoxText);
        if ((param & 1) != 0) {
            Game.paused = true;
        }
        if ((param & 2) == 0) {
            if ((param & 4) != 0) {
                GameUtil.setButtonEnabled(11,
                        5, (true));
                GameUtil.setButtonEnabled(11,
                        6, (true));
            } else {
                GameUtil.setButtonEnabled(11,
                        4, (true));
            }
        }
        Gui.setSlideState(1, (byte) 0);
    }

    static void startSlideIn6() {
        Gui.setSlideState(6,
                (byte) 1);
        Game.slideState[6][2] = (-Engine.toFixed(300));
    }

    public static void handleDebriefEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            Gui.preloadScreen();
        }
        if (eventType == 5) {
            int newLabel = -1;
            MenuLogic.selectItem(eventParam);
            switch (newLabel = MenuLogic.getSelectedAction(true)) {
                case 3:
                    GameFlow.changeState(44);
                    break;
                case 15:
                    Game.soundOn = false;
                    GameUtil.setProfileValue(32, 0);
                    // Each toggle swaps its menu item for the opposite one (15 for 16 here), so
                    // the menu shows the action that undoes it.
                    MenuLogic.swapItem(15, 16);
                    GameUtil.setChannelEnabled(1, false);
                    GameUtil.stopChannel(1);
                    break;
                case 16:
                    Game.soundOn = true;
                    GameUtil.setProfileValue(32, 1);
                    MenuLogic.swapItem(16, 15);
                    GameUtil.setChannelEnabled(1, true);
                    // Turning sound on plays a sample. Sound 0 plays outside the in-game menu, the
                    // debrief tally and a running match; sound 1 plays inside them.
                    if (Game.previousState != 17
                            && Game.lastBaseState != 42
                            && !Game.matchRunning) {
                        Game.playSound(0, false);
                    } else {
                        Game.playSound(1, false);
                    }
                    break;
                case 17:
                    Game.musicOn = false;
                    GameUtil.setProfileValue(33, 0);
                    MenuLogic.swapItem(17, 18);
                    GameUtil.setChannelEnabled(0, false);
                    GameUtil.stopChannel(0);
                    break;
                case 18:
                    GameUtil.resumeMusic();
                    Game.musicOn = true;
                    GameUtil.setProfileValue(33, 1);
                    MenuLogic.swapItem(18, 17);
                    GameUtil.setChannelEnabled(0, true);
                    break;
                case 36:
                    openHelpSubScreen(6);
                    GameFlow.changeState(45);
                    break;
                case 37:
                    Game.showMessageBox(0, Gui.getString(24), 2, 4);
                    break;
                case 58:
                    Game.postEvent(5, 1);
                    break;
                case 59:
                    Game.postEvent(5, 1025);
                    break;
                case 121:
                    MenuLogic.swapItem(121, 122);
                    Game.profileOption35 = false;
                    GameUtil.setSetting(35, 0);
                    break;
                case 122:
                    MenuLogic.swapItem(122, 121);
                    Game.profileOption35 = true;
                    GameUtil.setSetting(35, 1);
                    break;
                case 123:
                    MenuLogic.swapItem(123, 124);
                    Game.profileOption36 = false;
                    GameUtil.setSetting(36, Game.profileOption36 ? 1 : 0);
                    break;
                case 124:
                    MenuLogic.swapItem(124, 123);
                    Game.profileOption36 = true;
                    GameUtil.setSetting(36, Game.profileOption36 ? 1 : 0);
                    break;
                case 132:
                    GameFlow.changeState(39);
                    break;
                case 184:
                    MenuLogic.swapItem(184, 185);
                    Game.vibrationOn = false;
                    GameUtil.setProfileValue(34, Game.vibrationOn ? 1 : 0);
                    break;
                case 185:
                    MenuLogic.swapItem(185, 184);
                    Game.vibrationOn = true;
                    // A short vibration confirms that vibration is now on.
                    GameUtil.vibrate(200);
                    GameUtil.setProfileValue(34, Game.vibrationOn ? 1 : 0);
                    break;
                case 271:
                    Game.showMessageBox(0, Gui.getString(272), 8, 4);
                    break;
                case 422:
                    Game.muteAll = !Game.muteAll;
                    GameUtil.setButtonEnabled(0, 8, Game.muteAll);
                    break;
                case 509:
                    GameFlow.changeState(12);
                    break;
                case 582:
                    GameFlow.changeState(51);
                    break;
                case 620:
                    Game.confirmAction();
                    break;
                default:
                    break;
            }
            // Toggles 15, 16 and 17 play no click. 18 (music back on) forces the click, and every
            // other action plays sound 15.
            if ((newLabel) == 18) {
                GameUtil.playSoundForced(15, false, true);
            } else if ((newLabel) != 17
                    && (newLabel) != 15
                    && (newLabel) != 16) {
                Game.playSound(15,
                        false);
            }
        }
    }

    /**
     * A text waits out its delay before its time starts counting. The delay may go below zero on
     * its last step, which only ends the wait.
     */
    static void updateFloatingTexts() {
        for (int i = (0); i < 30; ++i) {

            if ((Game.floatTime[i]) > 0) {

                if ((Game.floatDelay[i]) > 0) {

                    Game.floatDelay[i] -= Engine.deltaTime;
                } else {

                    // the text stays visible until its time is over
                    Game.floatTime[i] -= Engine.deltaTime;

                    // position
                    int fspeed_x = (Game.floatSpeedX[i]);
                    int fspeed_y = (Game.floatSpeedY[i]);

                    // Example: with vx 60, a 50 ms frame adds toFixed(50) × 60 / 1000, which is 3
                    // pixels in fixed point.
                    Game.floatX[i] += fspeed_x * Engine.toFixed(Engine.deltaTime) / 1000;
                    Game.floatY[i] += fspeed_y * Engine.toFixed(Engine.deltaTime) / 1000;
                }
            }
        }
    }

    /**
     * Takes the first of 30 slots whose time is used up (≤ 0). It returns false and drops the text
     * when all slots are busy. Positions are stored in fixed point, and vx and vy are per second.
     */
    static boolean addFloatingText(String msg, final int time, final int delay,
                                   int x, int y, int vx, int vy, Sprite img,
                                   int explodeMsgID) {
        for (int i = (0); i < 30; ++i) {

            if ((Game.floatTime[i]) <= 0) {

                Game.floatText[i] = (msg);
                Game.floatTime[i] = ((time));

                Game.floatDelay[i] = ((delay));
                Game.floatX[i] = (Engine.toFixed(x));
                Game.floatY[i] = (Engine.toFixed(y));
                Game.floatSpeedX[i] = ((vx));
                Game.floatSpeedY[i] = ((vy));
                Game.floatSprite[i] = ((img));

                Game.floatExplodeId[i] = ((explodeMsgID));

                return true;
            }
        }

        Util.log("WARNING: No Space for a new Floating Combo Point Text. Increase FLOATING_TEXT_CONF.MAX_DATA");
        return false;
    }

    public static void handleMsgboxCharacterEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            Gui.preloadMsgBox();
        }
        if (eventType == 2) {
            noOpHook4();
        }
        if (eventType == 5) {
            handleMsgBoxCharacterKeys(eventParam);
        }
        if (eventType == 6) {
            enterCharacterScreen();
        }
        if (eventType == 1) {
            leaveCharacterLoginScreen();
        }
    }

    /**
     * Works like slide 3 for screen 5, with 300 px of travel. While fully shown (state 0) it stays
     * up for comboDuration ms.
     */
    static void updateStackPanel5() {
        final int stack_game_counter_id = 5;

        switch (Gui.getSlideState(5)) {
            case 0:

                Game.comboTime += Engine.deltaTime;
                if (Game.comboTime >= Game.comboDuration) {
                    Game.setScreenActive(5, false, true);
                }

                break;

            case 1:

                Game.slideState[stack_game_counter_id][2] += Game.comboSpeed * Engine.deltaTime / 1000;
                Game.slideState[stack_game_counter_id][0] = Engine.fromFixed(Game.slideState[stack_game_counter_id][2]);

                if (Game.slideState[stack_game_counter_id][0] >= 0) {
                    Game.slideState[stack_game_counter_id][0] = 0;
                    Gui.setSlideState(5, (byte) 0);

                    Gui.getProp(42, 3, 2);
                    int posY = Gui.getProp(42, 3, 3) + 50;
                    int target = Game.slideTargets[stack_game_counter_id];
                }

                break;

            case 2:
                Game.slideState[stack_game_counter_id][2] -= Game.comboSpeed * Engine.deltaTime / 1000;
                Game.slideState[stack_game_counter_id][0] = Engine.fromFixed(Game.slideState[stack_game_counter_id][2]);
                if (Game.slideState[stack_game_counter_id][0] <= -300) {
                    Game.setScreenActive(5, false, false);
                }
                break;
        }

    }

    /**
     * The character box both enables one button set and disables the other, so a box reopened with
     * different flags does not keep stale buttons.
     */
    static void enterCharacterScreen() {
        Gui.initScreen(4);
        Gui.setModal(Gui.getScreenId(Game.currentMsgBox), true);
        int param = GuiSupport.msgBoxFlags();
        int elemID = 3;
        Gui.setVisible(39,
                elemID, true);
        Gui.setText(39,
                elemID, Game.msgBoxText);
        if ((param & 1) != 0) {
            Game.paused = true;
        }
        if ((param & 2) == 0) {
            if ((param & 4) != 0) {
                GameUtil.setButtonEnabled(39,
                        5, (true));
                GameUtil.setButtonEnabled(39,
                        4, (true));
                GameUtil.setButtonEnabled(39,
                        6, (false));
            } else {
                GameUtil.setButtonEnabled(39,
                        6, (true));
                GameUtil.setButtonEnabled(39,
                        5, (false));
                GameUtil.setButtonEnabled(39,
                        4, (false));
            }
        }
        Gui.setSlideState(4, (byte) 0);
    }

    public static void handleLoadEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            Game.loadingActive = true;
            Gui.setModal(Gui.getScreenId(Game.currentMsgBox), true);
            Gui.setDimmed(Gui.getScreenId(Game.currentMsgBox), true);
            Game.startLoading();
        }

        if (eventType == 2) {
            Game.updateLoading();
        }

        if (eventType == 1) {
            Game.endLoading();
        }
    }

    static void setHudModeStandard() {
        Game.helpTitle = Gui.getString(416);
        Game.helpNameBase = (10240);
        Game.helpDescBase = (10241);
        Game.helpItems = Game.helpCustomRulesItems;
        Game.helpMode = (1);
    }

    static void setHudModeAlt() {
        Game.helpItems = Game.helpCareerItems;
        Game.helpTitle = Gui.getString(0);
        Game.helpNameBase = (10372);
        Game.helpDescBase = (10373);
        Game.helpMode = (7);

    }

    static String stateName(int s) {
        switch (s) {
            case 0:
                return "ks_init";
            case 1:
                return "ks_loading";
            case 2:
                return "ks_publisher_logo";
            case 3:
                return "ks_splash";
            case 4:
                return "ks_menu_main";
            case 5:
                return "ks_menu_single_player";
            case 6:
                return "ks_menu_customization";
            case 7:
                return "ks_menu_tournament";
            case 8:
                return "ks_menu_option";
            case 9:
                return "ks_menu_reward_cups";
            case 10:
                return "ks_menu_multiplay";
            case 11:
                return "ks_menu_statistics";
            case 12:
                return "ks_igp";
            case 13:
                return "ks_gameplay";
            case 14:
                return "ks_carrerMenu";
            case 15:
                return "ks_debriefing";
            case 16:
                return "ks_debriefing_detail";
            case 17:
                return "ks_menu_ingame";
            case 18:
                return "ks_copyRight";
            case 19:
                return "ks_cutscene";
            case 20:
                return "ks_venue_select";
            case 21:
                return "ks_stage_select_compact";
            case 22:
                return "ks_connection";
            case 23:
                return "ks_lottery";
            case 24:
                return "ks_objectives";
            case 25:
                return "ks_shop";
            case 26:
                return "ks_newShop";
            case 27:
                return "ks_online_test";
            case 28:
                return "ks_login_gllive";
            case 29:
                return "ks_connecting";
            case 30:
                return "ks_login_guest";
            case 31:
                return "ks_login_selectaccount";
            case 32:
                return "ks_lobby";
            case 33:
                return "ks_tally";
            case 34:
                return "ks_levelup";
            case 35:
                return "ks_venue_select_slide";
            case 36:
                return "ks_minigame_memory";
            case 37:
                return "ks_minigame_connect";
            case 38:
                return "ks_minigame_stack";
            case 39:
                return "ks_profile";
            case 40:
                return "ks_online_ranking";
            case 41:
                return "ks_update_leaderboard";
            case 42:
                return "ks_debriefing_tally";
            case 43:
                return "ks_battleBanner";
            case 44:
                return "ks_help";
            case 45:
                return "ks_help_subScreen";
            case 47:
                return "ks_cheat";
            case 48:
                return "ks_achievement_complete";
            case 49:
                return "ks_enter_name";
            case 50:
                return "ks_achievements";
            case 51:
                return "ks_language_selection";
            case 52:
                return "ks_hotseat_menu";
        }
        return (new StringBuffer().append("------------------------------UNKNOWN STATE: ").append(s)).toString();
    }

    static void initFloatingComboPoints() {
        Util.log("Initializating Floating Combo Points");
        for (int i = (0); i < (30); ++i) {
            Game.floatTime[i] = (0);
        }

    }

    /**
     * Works like screen 5, but keeps its pixel offset in slot 1 and focuses slideTargets[6] on
     * arrival.
     */
    static void updateCardFlip() {
        final int stack_card_id = 6;

        switch (Gui.getSlideState(6)) {
            case 0:
                Game.cardFlipTime += Engine.deltaTime;
                if (Game.cardFlipTime >= Game.cardFlipDuration) {
                    Game.setScreenActive(6, false, true);
                }

                break;

            case 1:
                Game.slideState[stack_card_id][2] += Game.cardFlipSpeed * Engine.deltaTime / 1000;
                Game.slideState[stack_card_id][1] = Engine.fromFixed(Game.slideState[stack_card_id][2]);

                if (Game.slideState[stack_card_id][1] >= 0) {
                    Game.slideState[stack_card_id][1] = 0;
                    Gui.setSlideState(6, (byte) 0);
                    Gui.focusScreen(Game.slideTargets[6]);
                }

                break;

            case 2:
                Game.slideState[stack_card_id][2] -= Game.cardFlipSpeed * Engine.deltaTime / 1000;
                Game.slideState[stack_card_id][1] = Engine.fromFixed(Game.slideState[stack_card_id][2]);
                if (Game.slideState[stack_card_id][1] <= -300) {
                    Game.setScreenActive(6, false, false);
                }
                break;
        }
    }

    static void stopSlide5() {
        Gui.setSlideState(5, (byte) 2);
        Game.slideState[5][2] = 0;
    }

    /**
     * States listed here count as a base for stacked navigation in resetGameBoardState.
     */
    static boolean isOverlayState(int state) {
        return state == 21
                || state == 35
                || state == 4
                || state == 36
                || state == 37
                || state == 38
                || state == 42
                || state == 13
                || state == 3;
    }

    public static void handleCheatEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            Gui.preloadScreen();
        }

        if (eventType == 5) {
            switch (eventParam) {
                default:
                    break;
            }
        }
    }

    /**
     * Writes xi to slot 4 and yi to slot 5, which drawCard reads as the frame offset and the
     * palette plus one.
     */
    static void setCardPosition(int i, int xi, int yi) {
        final int CARD_FRAME = 4;
        final int CARD_PALETTE = 5;

        int[] card = Game.stackCards[i];
        card[CARD_FRAME] = (xi);
        card[CARD_PALETTE] = ((yi));
    }

    public static void handleMsgboxSmallKeysEvent2(int eventType, int eventParam) {

        if (eventType == 0) {
            Gui.preloadScreen();
        }

        if (eventType == 5) {
            switch (eventParam) {
                case 13:
                case 16:
                case 19:
                case 22:
                case 25:
                case 28:
                case 31:
                case 34:
                    // Buttons 13, 16, …, 34 are three ids apart and map to consecutive events
                    // 1133–1140; 22 gives 1136.
                    Game.postEvent(5, 1133
                            + (eventParam
                            - 13) / 3);
                    break;
            }
        }
        if (eventType == 4) {

            MenuLogic.drawKeyOptions();
        }
    }

    public static void handleShopEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            Gui.preloadMsgBox();
            Gui.initScreen(35);
            Gui.setSlideState(35, (byte) 0);
            Gui.setElemShown(61, 19, (false));
        }

        if (eventType == 4) {
            DataUtil.setClip(0, 0, ScreenSize.width,
                    Gui.getProp(61,
                            1, 3) + 70);
            Game.widgets[0].paint();
            DataUtil.setClip(0, 0, ScreenSize.width, ScreenSize.height);

            Gui.setElemShown(61,
                    3,
                    true);

            Gui.scrollTo(61,
                    3,
                    0, 0);

            Gui.setElemShown(61,
                    3,
                    false);

            if (Gui.hasElem(61, 15)) {
                int pX, pY;
                Gui.getElemArea(Game.elemRect,
                        61,
                        16);

                // Shift binds after addition, so this is the midpoint (a + b) / 2: 40 and 200 give
                // 120.
                pX = (Game.elemRect[2]) + (Game.elemRect[0])
                        >> (1);
                pY = (Game.elemRect[3]) + (Game.elemRect[1])
                        >> (1);
                int offsetX = -Gui.getProp(61, 15, 16);
                int offsetY = -Gui.getProp(61, 15, 12);

                // Left/right arrows visibility check
                if (Game.shopPages > 1) {
                    GuiSupport.drawPageIndicator(pX, pY,
                            offsetX, offsetY, Game.shopPages,
                            10, true);

                    int iColumn = 0;
                    // Guards the division when the offset is 0.
                    if (offsetY != 0) {
                        iColumn = Game.shopPages * offsetX / offsetY;
                    }

                    // The first page shows only element 20 and the last only element 19; pages in
                    // between show both.
                    if (iColumn == 0) {
                        Gui.setElemShown(61, 19, (false));
                        Gui.setElemShown(61, 20, (true));
                    } else if (iColumn >= (Game.shopPages - 1)) {
                        Gui.setElemShown(61, 19, (true));
                        Gui.setElemShown(61, 20, (false));
                    } else {
                        Gui.setElemShown(61, 19, (true));
                        Gui.setElemShown(61, 20, (true));
                    }
                } else {
                    Gui.setElemShown(61, 19, (false));
                    Gui.setElemShown(61, 20, (false));
                }
            }
        }

        if (eventType == 5) {
            switch (eventParam) {
                case -3:
                    if (Game.touchedList == 62) {
                        // Shop items span 8 elements. touchedItem 20 gives item 2, element 3, and
                        // posts 1605.
                        int iItemIndex = (Game.touchedItem - 1) / 8;
                        int iItemGUIElem = (Game.touchedItem - 1) % 8;
                        Util.log(new StringBuffer().append("cGame_GUI_NewShop.h:156:Shop item PRESSED!! - iItemIndex:").append(iItemIndex).append("   iItemGUIElem:").append(iItemGUIElem).toString());
                        if (iItemGUIElem == 0) {
                            Game.postEvent(5, 1503 + iItemIndex);
                        } else if (iItemGUIElem == 3) {
                            Game.postEvent(5, 1603 + iItemIndex);
                        }
                    }
                    Game.playSound(16, false);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    Util.log("cGame_GUI_NewShop.h:104:k_Shop_Button_Cathegory PRESSED!");
                    Game.postEvent(5, 1703
                            + (eventParam - 5));
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    Util.log("cGame_GUI_NewShop.h:118:k_Shop_Button_Subcathegory PRESSED!");
                    Game.postEvent(5, 1713
                            + (eventParam - 10));
                    Game.playSound(16, false);
                    break;
                case 17:
                    GuiSupport.scrollShop(0);

                    // After scrolling, 1723 is posted and the widget reset. Then the current
                    // category event (1703 + shopCategory) is posted again.
                    Game.postEvent(5, 1723);
                    Game.widgets[0].reset();

                    Game.postEvent(5, (1703)
                            + Game.shopCategory);
                    break;
                case 18:
                    GuiSupport.scrollShop(1);

                    Game.postEvent(5, 1723);
                    Game.widgets[0].reset();

                    Game.postEvent(5, (1703)
                            + Game.shopCategory);
                    break;
            }
        }

        if (eventType == 1) {
            int screenId = Gui.getScreenId(Game.currentMsgBox);
            Game.setScreenActive(screenId,
                    false, false);
        }
    }

    /**
     * Reads one key per update. selectPressed is cleared first, so a fire press lives only until
     * the next call here.
     */
    static void handleCardNavigation() {
        Game.selectPressed = false; // reset the click command
        if (GameUtil.isLeftPressed()) {
            if (!Game.okFocused) {
                // Left and right jump to the nearest column in that direction that still has a
                // card in state 6 or 1. If there is none, the cursor stays.
                for (int i = Game.cursorColumn - 1; i >= 0; --i) {
                    if (findCardInColumn(i)) {
                        Game.cursorColumn = i;
                        return;
                    }
                }
            }
        } else if (GameUtil.isRightPressed()) {
            if (!Game.okFocused) {
                for (int i = Game.cursorColumn + 1; i < Game.stackGrid[1]; ++i) {
                    if (findCardInColumn(i)) {
                        Game.cursorColumn = i;
                        return;
                    }
                }
            }
        } else if (GameUtil.isUpPressed()) {

            // Up always returns focus to the cards.
            Game.okFocused = false;
        } else if (GameUtil.isDownPressed()
                && GameUtil.isElemEnabled(56, 3)) {
            // Down focuses the OK button only while element 3 of screen 56 is enabled.
            Game.okFocused = true;
        } else if (GameUtil.isFirePressed()) {
            // With OK focused, fire is turned into a touch on that button instead of a card
            // select.
            if (!Game.okFocused) {
                Game.selectPressed = true;
            } else {
                // simulate a touch on the focused button
                Game.simulateTouch(56,
                        5, 3);
            }
        } else if ((Util.isKeyPressed(18))
                || (Util.isKeyPressed(19))) {
            Game.simulateTouch(0,
                    5,
                    7);
        }

        // Runs after every key branch, so focus cannot stay on the OK button once it becomes
        // disabled.
        if (!GameUtil.isElemEnabled(56,
                3)) {
            Game.okFocused = false;
        }
    }

    public static void handleMsgboxStandardEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            Gui.preloadMsgBox();
        }
        if (eventType == 2) {
            blinkContinuePrompt();
        }
        if (eventType == 5) {
            handleMsgboxStandardKeys(eventParam);
        }
        if (eventType == 6) {
            enterTutorialScreen();
        }
        if (eventType == 1) {
            exitSelectScreen();
        }
    }

    /**
     * The sound is chosen before the id is checked, so any input plays a click. Here 4, 5 and 2980
     * give result 0, and 6 and 2981 give 1.
     */
    static void handleMsgboxStandardKeys(int eventParam) {

        if (eventParam == 6) {
            Game.playSound(14, false);
        } else {
            Game.playSound(15, false);
        }

        switch (eventParam) {
            case 4:
            case 5:
            case 6:
            case 2980:
            case 2981:
                if ((GuiSupport.msgBoxFlags() & 4)
                        != 0 || ((eventParam != 2980)
                        && (eventParam != 2981))) {
                    Gui.setResult(11, 1);

                    if (GuiSupport.callbackId() >= 0) {

                        // this method converts YES/NO panels to true/false result
                        int result = (eventParam == 4)
                                || (eventParam == 5)
                                || (eventParam == 2980) ? 0 : 1;
                        Util.log(new StringBuffer().append("cGame_GUI_MsgboxStandard.h:193:Sending callback action :").append(result).append("     elemID:").append(eventParam).toString());
                        GuiSupport.runCallback(result);
                    }

                    Gui.setResult(11, 1);
                    GuiSupport.setNetState(3);

                    GuiSupport.clearCallback();
                }
                break;

        }
    }

    static boolean containsState(int stateId) {
        for (int i = (0); i < (Game.stackedStates.length); ++i) {
            if ((Game.stackedStates[i]) == stateId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Input is switched off here. The icon gap is twice the icon width, so each icon takes three
     * widths of height.
     */
    static void initLevelSelect() {
        Gui.setInputEnabled(false);

        Gui.initScreen(19);
        Game.setScreenActive(19,
                true, false);

        // The unlocked flags are snapshotted before layoutAchievementList and drawAchievementRow
        // read them.
        Game.achievUnlocked = new boolean[30];
        for (int i = (0); i < 30; ++i) {
            Game.achievUnlocked[i] = isAchievementUnlocked(i);
        }

        Gui.attachScroll(59,
                1,
                60);
        layoutAchievementList();

        Game.scrollAreaHeight = (Gui.getProp(59,
                1,
                6));

        Game.scrollItemHeight = (Gui.getProp(60,
                0,
                6));

        Game.iconWidth = (Game.sprites[10].getFrameWidth(34));
        Game.iconGap = (Game.iconWidth * 2);
        // Example: visible height 300 and icon width 20 give 300 / 60 = 5 icons. The used height
        // is then 5 × 60 − 40 = 260, so scrollTop is 20 below the area top.
        Game.visibleIcons = (Game.scrollAreaHeight / (Game.iconWidth + Game.iconGap)) / 1
                - (0);

        int usedHeight = Game.visibleIcons * (Game.iconWidth
                + Game.iconGap) - Game.iconGap;
        Game.scrollTop = (((Game.scrollAreaHeight - usedHeight) / 2)
                + Gui.getProp(59, 4,
                        3));

        Game.scrollLeft = (Gui.getProp(59, 4, 2));
        // With 30 achievements and 5 icons this gives 30 / 5 − 2 = 4. visibleIcons must not be 0,
        // which needs a visible height of at least three icon widths; otherwise this division
        // throws.
        Game.maxScrollRows = ((Game.achievUnlocked.length / Game.visibleIcons) / 1
                - 2);

        setFlagsAndStartState(2);
        Game.focusedElem = 0;
    }

    public static void handleMenuSelectEvent(int eventType, int eventParam) {


        if (eventType == 0) {
            Gui.preloadScreen();
        }

        if (eventType == 5) {

            MenuLogic.selectItem(eventParam);

            Game.playSound(15, false);

            switch (MenuLogic.getSelectedAction((true))) {
                case 2:
                    Game.returnState = Game.currentState;
                    GameFlow.changeState(8);
                    break;
                case 3:
                    Game.returnState = Game.currentState;
                    GameFlow.changeState(44);
                    break;
                case 36:
                    openHelpSubScreen(6);
                    GameFlow.changeState(45);
                    break;
                case 37:
                    Game.showMessageBox(0, Gui.getString(24), 2, 12);
                    break;
                case 42:
                    Game.returnState = Game.currentState;
                    break;
                case 58:
                    MenuLogic.resumeGame();
                    Game.ingameMenuOpen = false;
                    break;
                case 59:
                    Game.postEvent(5, 1025);
                    break;
                case 422:
                    Game.muteAll = !Game.muteAll;
                    GameUtil.setButtonEnabled(0,
                            8, (Game.muteAll));
                    break;
                case 574:
                    final int tutorialValue = Game.getTutorialValue();
                    // States 36–38 are the minigames and use string 660. Other states use 656 or
                    // 595, depending on the input mode.
                    if ((Game.lastBaseState != 36) && (Game.lastBaseState != 37) && (Game.lastBaseState != 38)) {
                        if (MatchInfo.inputMode() == 1) {
                            Game.showMessageBox(0,
                                    Gui.format(Gui.getString(656), tutorialValue), 5, 12);
                        } else {
                            Game.showMessageBox(0,
                                    Gui.format(Gui.getString(595), tutorialValue), 5, 12);
                        }
                    } else {
                        Game.showMessageBox(0,
                                Gui.format(Gui.getString(660), tutorialValue), 5, 12);
                    }
                    break;
                case 620:
                    Game.confirmAction();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets card i's state and its start time. 1 starts at 500, 2 at 300, 4 at 450, and 5 and 7 at
     * 0. 3 starts at 0 plus a flight from the current position to the pile. 8 starts at a random
     * negative time between 0 and −1000, so cards begin at staggered moments. States 0, 6 and 9
     * keep whatever time they had.
     */
    static void setCardStateType(int i, final int type) {

        final int CARD_STATE = 6;// card current state
        final int CARD_STATE_TIME = 8;// state time
        final int CARD_STATE_POSITION_X = 0;// screen position x
        final int CARD_STATE_POSITION_Y = 1;// screen position y
        final int CARD_STATE_POSITION_FROM_X = 9;// screen position from x
        final int CARD_STATE_POSITION_FROM_Y = 10;// screen position from y

        int[] card = Game.stackCards[i];
        card[CARD_STATE] = type;

        switch (type) {
            case 1:
                card[CARD_STATE_TIME] = 500;
                break;

            case 2:
                card[CARD_STATE_TIME] = 300;
                card[CARD_STATE_POSITION_X] = Gui.getProp(56, 2, 2) + Gui.getProp(56, 2, 5) / 2;
                card[CARD_STATE_POSITION_Y] = Gui.getProp(56, 2, 3) + Gui.getProp(56, 2, 6) / 2;
                Util.log("cGame_Minigame_Stack_Card.h:111:STACK_CARD_STATE.UNCOVERING_HINT");
                Game.playSound(20, false);
                break;

            case 3:
                // The current position must be copied to slots 9/10 before it is overwritten with
                // the pile centre, since drawCard interpolates from 9/10.
                card[CARD_STATE_POSITION_FROM_X] = card[CARD_STATE_POSITION_X];
                card[CARD_STATE_POSITION_FROM_Y] = card[CARD_STATE_POSITION_Y];

                // The pile centre is element 2 of screen 56, taken as left + width/2 and top +
                // height/2. Left 100 and width 40 give x 120.
                card[CARD_STATE_POSITION_X] = Gui.getProp(56, 2, 2) + Gui.getProp(56, 2, 5) / 2;
                card[CARD_STATE_POSITION_Y] = Gui.getProp(56, 2, 3) + Gui.getProp(56, 2, 6) / 2;
                card[CARD_STATE_TIME] = 0;
                break;

            case 4:
                card[CARD_STATE_TIME] = 450;
                break;

            case 5:
                card[CARD_STATE_TIME] = 0;
                break;

            case 7:
                card[CARD_STATE_TIME] = 0;
                Util.log("cGame_Minigame_Stack_Card.h:119:STACK_CARD_STATE.COVERING");
                Game.playSound(20, false);
                break;

            case 8:
                card[CARD_STATE_TIME] = -Util.random(0, 1000);
                break;

        }
    }

    static void stopSlide6() {
        Gui.setSlideState(6, (byte) 2);
        Game.slideState[6][2] = 0;
    }

    public static void handleMatchEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            Gui.preloadScreen();
        }
        if (eventType == 5) {
            switch (eventParam) {
                case 22:
                    Util.log("cGame_GUI_Match.h:57:k_Match_Button_Ch_Draw PRESSED!");
                    Game.postEvent(5, 1160);
                    break;

                case 24:
                    Util.log("cGame_GUI_Match.h:63:k_Match_Button_Ch_Play PRESSED!");
                    Game.postEvent(5, 1161);

                    break;
                case 23:
                    Util.log("cGame_GUI_Match.h:69:k_Match_Button_Dr_Pass PRESSED!");
                    Game.postEvent(5, 1162);
                    Game.playSound(14, false);
                    break;
                case 25:
                    Util.log("cGame_GUI_Match.h:76:k_Match_Button_Dr_Play PRESSED!");
                    Game.postEvent(5, 1163);

                    break;
                case 19:
                    Util.log("cGame_GUI_Match.h:17:k_Match_Draw_Pile PRESSED!");
                    Game.postEvent(5, 1154);
                    break;

                case 26:
                    Util.log("cGame_GUI_Match.h:82:k_Match_Button_Color_Blue PRESSED!");
                    Game.postEvent(5, 1164);
                    GuiSupport.setNetState((9));
                    break;
                case 27:
                    Util.log("cGame_GUI_Match.h:89:k_Match_Button_Color_Green PRESSED!");
                    Game.postEvent(5, 1165);
                    GuiSupport.setNetState((9));
                    break;
                case 28:
                    Util.log("cGame_GUI_Match.h:96:k_Match_Button_Color_Red PRESSED!");
                    Game.postEvent(5, 1166);
                    GuiSupport.setNetState((9));
                    break;
                case 29:
                    Util.log("cGame_GUI_Match.h:103:k_Match_Button_Color_Yellow PRESSED!");
                    Game.postEvent(5, 1167);
                    GuiSupport.setNetState((9));
                    break;
            }
        }

        if (eventType == 4) {
            switch (Game.activeScreen) {
                case 0:

                    if (MatchInfo.matchState == (2)
                            && Game.playerUnlocks[0] == 0
                            && Game.playerUnlocks[1] == 0
                            && Game.playerUnlocks[2] == 0
                            && Game.playerUnlocks[3] == 0
                            && MatchInfo.pendingRewards == (0)) {

                        Platform.setColor(0XAF000000);

                        Platform.fillRect((Engine.graphics), 0, 0,
                                ScreenSize.width, ScreenSize.height);

                        String chnLocks = (Gui.getString(169));
                        Game.textArgs[0] = (new StringBuffer().append("\\2").append(Game.colorNames[2]).append("\\0").toString());
                        String chnDescLock = (Gui.replaceArgs(chnLocks, Game.textArgs, '#'));

                        // The text wraps at three quarters of the screen width, so 240 gives 180.
                        Game.drawWrappedText(1, chnDescLock,
                                (GameUtil.wrapText(1, chnDescLock, (ScreenSize.width - (ScreenSize.width >> 2)), 30)),
                                (ScreenSize.centerX), (ScreenSize.centerY),
                                0, -1, 3, chnDescLock.length(), -1);

                        if ((Game.players[0].character.getId())
                                == (Game.expectedCharacters[0])
                                && (Game.players[1].character.getId())
                                == (Game.expectedCharacters[1])
                                && (Game.players[2].character.getId())
                                == (Game.expectedCharacters[2])
                                && (Game.players[3].character.getId())
                                == (Game.expectedCharacters[3])) {
                            Game.drawSoftkeys(1,
                                    1, (Layout.softkeyY - 30), 3);
                        }
                    }
                    break;

            }
            if (MatchInfo.matchType
                    == (3)
                    && (Game.matchPhase)
                    == (2)) {

                Platform.setColor(0XAF000000);

                Platform.fillRect((Engine.graphics), 0, 0,
                        ScreenSize.width, ScreenSize.height);

                // Render the blinking prompt
                if (0 != (System.currentTimeMillis() & 512)) {
                    Game.drawText(1,
                            Gui.getTableString(10, 31),
                            (ScreenSize.centerX), (ScreenSize.centerY) - 30,
                            3, 0);
                    Game.drawText(1,
                            Gui.getString(23),
                            (ScreenSize.centerX), (ScreenSize.centerY) + 30,
                            3, 0);
                }
            }


            GuiSupport.drawMatchOverlay();
        }
    }

    static void enterLevelSelectCells() {
        Game.resultPoints[0] = (Game.earnedPoints);
        MenuLogic.setResult((Game.resultStates[0]));
        GameFlow.changeState(42);
    }

    public static void handleScoreEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            Gui.preloadScreen();
            Gui.setText(33,
                    4, (Gui.formatNumber(
                            Game.earnedPoints)));
            Gui.setText(33,
                    3, (Gui.formatTime(
                            Game.elapsedTime)));
        }

        if (eventType == 5) {
            switch (eventParam) {
                default:
                    break;
            }
        }
        if (eventType == 2) {
            Gui.setText(33,
                    3, (Gui.formatTime(
                            Game.elapsedTime)));
        }

        if (eventType == 4) {

            final int w = Game.discardGrid[0] * Game.discardGrid[1];
            int i;

            // First all discarded cards
            for (i = (0); i < w; ++i) {
                drawDiscardedCard(i);
            }
            paintScreen(Engine.graphics);

        }
    }

    /**
     * Cards with a non-zero slot 10 and cards in state 4 are not drawn. s is card[8] in halves of
     * a percent, reaching 100 at card[8] 200. State 1 uses it directly and state 3 uses 100 minus
     * it.
     */
    static void drawDiscardedCard(int i) {
        int[] card = Game.discardCards[i];
        int s = 100;
        if (card[10] == 0 && card[6] != 4) {
            if (card[6] == 1) {
                s = card[8] * 100 / 200;
            }
            if (card[6] == 3) {
                s = 100 - card[8] * 100 / 200;
            }
            if (s != 100) {
                Palette.begin(13);
                Palette.set(13, 1, s);
                Palette.set(13, 3, 100);
                Palette.set(13, 4, 100);
            }
            Sprite sprite = Game.sprites[70];
            int frame = 15 + card[4];
            sprite.setPalette(card[5] - 1);
            // Discard slots are indexed row × discardColumns + column, taken from card slots 2 and
            // 3.
            int[] slot = Game.discardSlots[card[2] * Game.discardColumns + card[3]];
            if (card[6] == 2) {
                int fromY = Game.discardCards[i][11];
                int toY = slot[1];
                // State 2 slides vertically, from card[11] at time 200 to the slot y at time 0.
                // With card[11] 0, slot y 100 and card[8] 50 this gives 100 − 100 × 50 / 200 = 75.
                int y = toY - (toY - fromY) * Game.discardCards[i][8] / 200;
                sprite.paintFrame(Engine.graphics, frame, slot[0], y, 0);
            } else {
                sprite.paintFrame(Engine.graphics, frame, slot[0], slot[1], 0);
                if (card[7] == 1) {
                    Game.sprites[57].paintFrame(Engine.graphics, 3, slot[0], slot[1], 0);
                    if (i == Game.discardRow * Game.discardColumns + Game.discardColumn) {
                        Game.hintX = slot[0] - 20;
                        Game.hintY = slot[1];
                    }
                }
            }
            if (s != 100) {
                Palette.end(13);
            }
        }
    }

    /**
     * Uses the same bit mapping as unlockAchievement. It must stay in step with it, or saved
     * unlocks read back as different types.
     */
    static boolean isAchievementUnlocked(int iAchievType) {
        Util.assertTrue((iAchievType < 30), new StringBuffer().append(" param error iAchievType ").append(iAchievType).toString());
        final int NUM_ACHIEV_PER_WORD = 31;
        int iWords = -1;
        int iBits = -1;

        int iCompJ = 0;

        if (iAchievType > NUM_ACHIEV_PER_WORD) {
            iWords = Game.achievedHigh;
            iBits = (1 << (iAchievType - NUM_ACHIEV_PER_WORD));
        } else {
            iWords = Game.achievedLow;
            iBits = (1 << iAchievType);
        }
        iCompJ = iWords & iBits;

        return (iCompJ != 0);
    }

    /**
     * Here 3, 4 and 2980 give result 0, and 5 and 2981 give 1. The click plays only when a
     * callback is registered.
     */
    static void handleMsgboxSmallKeys(int id) {
        switch (id) {
            case 3:
            case 4:
            case 5:
            case 2980:
            case 2981:
                if ((GuiSupport.msgBoxFlags() & 4)
                        != 0 || ((id != 2980)
                        && (id != 2981))) {
                    Gui.setResult(12, 1);
                    if (GuiSupport.callbackId() >= 0) {

                        int result;
                        if (id != 3 && id != 4 && id != 2980) {
                            Game.playSound(14, false);
                            result = 1;
                        } else {
                            Game.playSound(15, false);
                            result = 0;
                        }

                        Util.log(new StringBuffer().append("cGame_GUI_MsgboxSmall.h:167:Sending callback action :").append(result).append("     elemID:").append(id).toString());
                        GuiSupport.runCallback(result);
                    }

                    Gui.setResult(12, 1);
                    GuiSupport.setNetState((3));

                    GuiSupport.clearCallback();
                }

                break;

        }
    }

    /**
     * Only keyboard context 0 is accepted. x and y are passed to Gui.setText as its first two
     * arguments.
     */
    static void showKeyboardEntry(int x, int y, int w, String description) {
        int inputChars = GuiSupport.keyboardContext();
        if (inputChars == 0) {
            Game.keyboardText = description;
            Gui.setText((x), (y), (Game.keyboardText));
        } else {
            Util.assertTrue((false), new StringBuffer().append("state_login_Guest - Input msg VKEYBOARD_ENTRY_DONE - Unexpected keyb context (").append(inputChars).append(")").toString());
        }
    }

    static void drawSpecialScoreScreen() {
        Util.log("cGame_Help_SubScreen.h:315:help_subScreen_paintSpecialScoreScreen");

        Gui.setText(55,
                20, (Game.getText(
                        (10321), (5))));
        // Lines 21 and 22 reuse one format string, filled with 20 and 50.
        Gui.setText(55,
                21, Gui.format(
                        Game.getText((10320), (5)), 20));
        Gui.setText(55,
                22, Gui.format(
                        Game.getText((10320), (5)), 50));

        for (int i = (0); i < (3); ++i) {
            Gui.setVisible(55,
                    (20 + i), (true));
            Game.refreshElement(55, (20 + i));
        }

        Game.helpSprite = Game.sprites[70];
        Game.helpSprite.setPalette((2));

        short cardX, cardY;
        cardX = Gui.getProp((55),
                (8), 2);
        cardY = Gui.getProp((55),
                (8), 3);
        Game.helpSprite.paintFrame(Engine.graphics, 9, cardX, cardY,
                0);
        Game.helpSprite.setPalette((1));

        cardX = Gui.getProp((55),
                (9), 2);
        cardY = Gui.getProp((55),
                (9), 3);
        Game.helpSprite.paintFrame(Engine.graphics, 10, cardX, cardY,
                0);
        Game.helpSprite.setPalette((3));

        cardX = Gui.getProp((55),
                (11), 2);
        cardY = Gui.getProp((55),
                (11), 3);
        Game.helpSprite.paintFrame(Engine.graphics, 11, cardX, cardY,
                0);
        Game.helpSprite.setPalette((2));

        cardX = Gui.getProp((55),
                (10), 2);
        cardY = Gui.getProp((55),
                (10), 3);
        Game.helpSprite.paintFrame(Engine.graphics, 12, cardX, cardY,
                0);

        Game.helpSprite = Game.sprites[59];
        Game.helpSprite.setPalette((0));

        cardX = Gui.getProp((55),
                (13), 2);
        cardY = Gui.getProp((55),
                (13), 3);
        Game.helpSprite.paintFrame(Engine.graphics, 0, cardX, cardY,
                0);

        cardX = Gui.getProp((55),
                (12), 2);
        cardY = Gui.getProp((55),
                (12), 3);
        Game.helpSprite.paintFrame(Engine.graphics, 1, cardX, cardY,
                0);

        // hide the placeholder elements the icons were drawn over
        for (int i = (0); i < (6); ++i) {
            Gui.setElemShown(55,
                    (8 + i), (false));
        }
    }

    /**
     * −2 closes screen 6 only after its slide-in has finished.
     */
    static void handleMsgBoxSpecial(int elemID) {

        switch (elemID) {
            case -2:
                if (Gui.getSlideState(6) == 0) {
                    Game.setScreenActive(6,
                            false, true);

                }
                break;


        }

    }

    static void startSlide3() {
        Gui.setSlideState(3,
                (byte) 1);
        Game.slideState[3][2]
                = (-Engine.toFixed(700));
        Game.tutorialSliding = (true);
    }

    /**
     * Unpauses only for flag bit 1, and always ends the tutorial slide.
     */
    static void closeTutorialMsgBox() {
        Game.setScreenActive(Gui.getScreenId(Game.currentMsgBox),
                false, false);
        Gui.setModal(Gui.getScreenId(Game.currentMsgBox), false);

        int param = GuiSupport.msgBoxFlags();
        Util.log("cGame_GUI_Msgbox_Tutorial.h:226:gui_MsgBoxTutorial_Close()");
        if ((param & 1) != 0) {
            Util.log("cGame_GUI_Msgbox_Tutorial.h:231:gui_MsgBoxTutorial_Close() - UNPAUSING");
            Game.paused = false;
        }
        Game.tutorialSliding = false;
    }

    /**
     * Draws text over cards that are flying (state 3) or in state 5. The flying text rises by up
     * to 30 px over the flight as d = card[8] × 30 / delay; 325 of 650 ms gives 15.
     */
    static void drawCardExtras(int i) {
        int[] card = Game.stackCards[i];
        switch (card[6]) {
            case 3: {

                int t = computeStackDelay();

                if (card[8] < t) {
                    int d = card[8] * 30 / t;
                    Game.fonts[1].setPalette(0);
                    // With dualHighlight set, the text is drawn only for the two cards in
                    // highlightedCards, each shifted by its own offset. Other flying cards get no
                    // text then.
                    if (Game.dualHighlight) {
                        for (int p = (0); p
                                < (2); ++p) {
                            if (i
                                    == (Game.highlightedCards[p])) {
                                Game.drawText(1, Gui.getString(281),
                                        card[0], card[1] - d + Game.highlightOffsets[p], 3, 0);
                            }
                        }
                    } else {
                        Game.drawText(1,
                                Gui.getString(281),
                                card[0], card[1] - d, 3, 0);
                    }
                }
            }

            break;


            case 5: {

                // State 5 lasts 1500 ms. Its text starts a quarter card height above the card and
                // rises 30 px more by the end.
                int d = Game.cardHeight / 4 + card[8] * 30 / 1500;
                Game.fonts[1].setPalette(0);

                Game.drawText(1, Gui.getString(321),
                        card[0], card[1] - d, 3, 0);


                break;
            }
        }
    }

    /**
     * Draws one stack card. s is the scale percent for palette 13's zoom effect; 100 means no
     * effect and skips Palette.begin/end. faceUp 0 draws the deck back from sprite 84. faceUp 1
     * draws the face from sprite 70, frame 15 + card[4].
     */
    static void drawCard(int i) {
        final int ANIMATION_SCALE_TIME = 250;

        int[] card = Game.stackCards[i];
        int s, offX, offY;

        s = 100;

        int visible = 0;
        int faceUp = 1;
        int selected = 0;
        int tick = 0;

        offX = 0;
        offY = 0;

        // State 9 cards have finished their flight. drawCursor shows the last of them as the pile
        // top.
        if (card[6] == 9) {
            return;
        }

        switch (card[6]) {
            case 0:
                faceUp = 0;
                visible = (card[7] == (1)) ? 1 : 0;
                break;
            case 1:
            case 7:
                tick = card[8];
                // States 1 and 7 share one 500 ms flip. From 500 down to 250 the back is drawn and
                // shrinks; below 250 the face grows again. State 1 counts down: tick 500 gives the
                // back at 100, 375 gives 50 and 250 gives 0. Then tick 125 gives the face at 50,
                // and 0 gives it at 100. State 7 counts up and runs the flip the other way.
                if (tick >= ANIMATION_SCALE_TIME) {
                    faceUp = 0;
                    s = (tick - ANIMATION_SCALE_TIME) * 100 / ANIMATION_SCALE_TIME;
                    break;
                }
                faceUp = 1;
                s = (ANIMATION_SCALE_TIME - tick) * 100 / ANIMATION_SCALE_TIME;
                break;
            case 2:
                tick = card[8];
                faceUp = 1;
                // State 2 counts 300→0, so the face grows from 0 at tick 300 to 100 at tick 0.
                // Tick 150 gives 50.
                s = (300 - tick) * 100 / 300;
                break;
            case 3: {

                // move card from its previous position to the pile
                faceUp = 1;
                visible = 0;
                int animTime = computeStackDelay();
                // offX/offY are the remaining distance back to the start position and shrink to 0
                // as card[8] nears animTime. Example: start x 40, pile x 120, animTime 650 and
                // card[8] 325 give offX = −80 × 325 / 650 = −40, so the card is drawn at x 80.
                if (card[8] >= animTime) {
                    // Reached only if card[8] is already at or past the delay while the state is
                    // still 3. This happens when computeStackDelay() drops because stackLevel
                    // changed.
                    offX = 500;
                    offY = 500;
                } else {
                    offX = (card[9] - card[0]) * (animTime - card[8]) / animTime;
                    offY = (card[10] - card[1]) * (animTime - card[8]) / animTime;
                }
                break;
            }
            case 4:
                faceUp = 1;
                visible = 0;
                // State 4 gets a new random jitter of up to 4 px each way every frame.
                offX = Util.random(-4, 4);
                offY = Util.random(-4, 4);
                break;
            case 5:
                faceUp = 1;
                Game.sprites[70].getFrameRect(new int[4], 15 + card[4], card[0] + offX, card[1] + offY, 0);
                break;
            case 6:
                faceUp = 1;
                selected = card[7] == 1 && i == Game.cursorRow * Game.stackGrid[1] + Game.cursorColumn ? 1 : 0;
                break;
            case 8:
                tick = card[8];
                // State 8 starts at a negative time, which is clamped to 0, so the card is drawn
                // at scale 0 until its time passes 0. It then grows to 100 at 300.
                if (tick < 0) {
                    tick = 0;
                }
                faceUp = 0;
                s = tick * 100 / 300;
                break;
            default:
                break;
        }

        //adjust palette ZOOM effect if necessary
        if (s != (100)) {
            Palette.begin(13);
            Palette.set(13, 1, s);
            Palette.set(13, 3, 100);
            Palette.set(13, 4, 100);
        }


        if (faceUp != 0) {
            Sprite sprite = (Game.sprites[70]);

            int posX = (15 + card[4]);
            // Slot 5 is stored one higher than the sprite palette; a stored 1 selects palette 0.
            sprite.setPalette(card[5] - 1);
            sprite.paintFrame(Engine.graphics, posX, card[0] + offX,
                    card[1] + offY, 0);

            if (visible != 0 && card[7] == (1)) {
                Game.sprites[57].paintFrame(Engine.graphics, 3, card[0] + offX,
                        card[1] + offY, 0);
            }

            // The hint arrow goes 20 px left of the selected card unless the OK button holds
            // focus. The paint pass draws it after all cards and then resets hintX to −1.
            if (selected != 0 && card[7] == (1) && !Game.okFocused) {
                Game.hintX = card[0] + offX - 20;
                Game.hintY = card[1] + offY;
            }


        } else {
            Sprite sprite = (Game.sprites[84]);


            sprite.setPalette(Game.deckStyle);
            sprite.paintFrame(Engine.graphics, 60, card[0] + offX,
                    card[1] + offY, 0);

            if (visible != 0 && card[7] == (1)) {
                Game.sprites[57].paintFrame(Engine.graphics, 3, card[0] + offX,
                        card[1] + offY, 0);
            }
        }

        if (s != (100)) {
            Palette.end(13);
        }
    }

    public static void handleLevelUpEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            Gui.preloadScreen();
        }
        if (eventType == 5) {
            Util.log("cGame_GUI_LevelUp.h:13:LEVELUP START_GUI_MESSAGE_HANDLER(GUI_MESSAGE_INPUT_EVENT)");
            switch (eventParam) {
                default:
                    break;
            }
        }
    }

    /**
     * There is no bound check here: achievQueueSize must be below achievQueue.length before the
     * call. unlockAchievement queues a type at most once, since it queues only when the bit is
     * new.
     */
    static void queueAchievement(int iAchievIndex) {
        Game.achievQueue[Game.achievQueueSize] = (iAchievIndex);
        Game.achievQueueSize++;
    }

    /**
     * Callers must check achievQueueSize > 0 first. Entries shift down one place and the last slot
     * keeps its old value, so only the first achievQueueSize entries hold meaning.
     */
    static int popAchievementQueue() {
        int iReturn = Game.achievQueue[0];
        for (int i = (1); i < (Game.achievQueue.length); ++i) {
            (Game.achievQueue)[i - 1] = (Game.achievQueue)[i];
        }
        Game.achievQueueSize--;
        return iReturn;
    }

    public static void handleSlideEvent(int eventType, int eventParam) {

        if (eventType == 2) {
            updateCardFlip();
        }

        if (eventType == 5) {
            handleMsgBoxSpecial(eventParam);
        }
        if (eventType == 6) {
            startSlideIn6();
        }
        if (eventType == 7) {
            stopSlide6();
        }
    }

    /**
     * Reads the record written by saveAchievements; a missing record resets everything to zero.
     * The queue part is read with the current achievQueue.length, so a record written with another
     * length does not line up.
     */
    public static void loadAchievements() {
        byte buf[];
        int pos = 0;


        loadAchievementData();
        buf = Platform.loadRecord("ACHIEVEMENTS");

        if (buf == (null)) {
            // resetAchievements also marks the data dirty, so the zeroed state is written at the
            // next flush. A successful load marks nothing.
            resetAchievements();
        } else {
            // skip the stored version bytes
            pos += 4;
            Game.achievedLow = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.achievedHigh = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.achievStat03 = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.achievStat04 = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.achievStat05 = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.achievStat06 = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.achievStat07 = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.achievStat08 = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.achievStat09 = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.achievStat10 = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.achievStat11 = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.achievStat12 = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.achievStat13 = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.achiev26Progress = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.achievStat15 = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.modePlayed1 = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.modePlayed2 = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.modePlayed3 = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.modePlayed4 = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.modePlayed5 = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.achiev29Flags = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.achievStat22 = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.rankValue = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.achievQueueSize = DataUtil.readInt(buf, pos);
            pos += 4;
            Game.achiev27Progress = DataUtil.readInt(buf, pos);
            pos += 4;

            for (int i = (0); i < ((Game.achievQueue).length);
                 ++i) {
                Game.achievQueue[i] = DataUtil.readInt(buf, pos);
                pos += 4;
            }
        }
    }

    static void loadAchievementData() {
        Resources.open("/6");

        Game.achievRewards = ((int[][]) (int[][]) Resources.readObject(25));
        Game.achievGoals = ((int[][]) (int[][]) Resources.readObject(26));

        Game.achievRewards = Gui.unpackTable(Game.achievRewards);
        Game.achievGoals = Gui.unpackTable(Game.achievGoals);

        Resources.close();
    }

    /**
     * Turns MIDlet-Version "a.b.c" into {0, a, b, c}, so "1.2.3" gives {0, 1, 2, 3}. The attribute
     * must be present and have three numeric parts. Each part is cast to a byte, so 200 is stored
     * as −56.
     */
    public static byte[] getVersionBytes() {
        byte[] version = new byte[4];

        String is = ((MIDlet) GloftUNO3.instance).getAppProperty("MIDlet-Version");
        String iz2 = is.substring((0),
                is.indexOf('.'));
        String iz3 = is.substring(is.indexOf('.')
                + 1, is.lastIndexOf('.'));
        String iz4 = is.substring(is.lastIndexOf('.') + 1);

        version[0]
                = ((byte) (0));
        version[1] = (byte) Integer.parseInt(iz2);
        version[2] = (byte) Integer.parseInt(iz3);
        version[3] = (byte) Integer.parseInt(iz4);

        return version;
    }

    /**
     * Saves at most once per call, however many changes were counted.
     */
    static void flushAchievementsIfDirty() {
        if ((Game.achievDirty) > 0) {
            Game.achievDirty = (0);
            saveAchievements();
        }
    }

    static void incrementAchievementCounter() {
        Game.achievDirty++;
    }

    /**
     * Lays out one row per achievement by copying the five template elements of the first row,
     * each copy moved down by the row spacing. All rows sit in one column, since iItemIndex % 1 is
     * always 0.
     */
    static void layoutAchievementList() {
        int iNum = Game.achievUnlocked.length;

        int iItemHeight = 0;
        int iItemWidth = 0;

        int iItemLeftY = 0;
        int iItemLeftX = 0;
        int iYOffset = 0;
        int iXOffset = 0;


        Gui.resetScroll(60);
        Gui.getElemBounds(Game.elemRect, 60, Game.achievFirstElem + 2);
        iItemLeftX = (Game.elemRect[0]);
        iItemLeftY = (Game.elemRect[1]);
        // Bounds are inclusive, hence the + 1: left 10 and right 49 give width 40.
        iItemHeight = ((Game.elemRect[3]) - iItemLeftY) + 1;
        iItemWidth = ((Game.elemRect[2]) - iItemLeftX) + 1;

        Util.log(new StringBuffer().append("cGame_Achievements.h:72:iItemLeftY:").append(iItemLeftY).append("  iItemHeight:").append(iItemHeight).toString());
        Gui.getElemArea(Game.elemRect, 60, 0);
        //default spacing is the item size
        iYOffset = ((Game.elemRect[3]) - (iItemLeftY));
        iXOffset = ((Game.elemRect[2]) - (iItemLeftX));
        iYOffset += 0;
        Game.achievItemSpacing = (iYOffset);


        //force load widgets
        int pos = Gui.getElemCount(60);
        Gui.setElemCount(60,
                Gui.getElemCount(60) + 5 * ((iNum) - 1));

        int iScrollHeight = iItemLeftY - Gui.getProp(59,
                1,
                3);
        int iDeltaLeftY = 0;
        int iDeltaLeftX = 0;
        int iTotalHeight = 2
                * iScrollHeight
                + iItemHeight;
        for (int iItemIndex = (0); iItemIndex < iNum; ++iItemIndex) {

            int iColumn = iItemIndex % 1;


            if (iItemIndex > 0) //copy from the first item
            {
                // Copies for row i are offset i × spacing from the template, because iDeltaLeftY
                // grows by one spacing at the end of each earlier row.
                for (int e = (0); e < 5; ++e) {

                    Gui.copyElem(60, (Game.achievFirstElem + e), pos);

                    Gui.setProp(60,
                            pos, 3, Gui.getProp(60,
                            Game.achievFirstElem + e, 3) + iDeltaLeftY);
                    Gui.setProp(60, pos, 2, Gui.getProp(60, Game.achievFirstElem + e, 2) + iDeltaLeftX);

                    ++pos;
                }
            }

            // Row i's text uses strings 437 + i and 476 + i.
            Gui.setText(60, 4 + iItemIndex * 5,
                    Gui.getString(437 + iItemIndex));
            Gui.setText(60,
                    5 + iItemIndex * 5,
                    Gui.getString(476 + iItemIndex));

            if (iColumn == (0)) {
                iTotalHeight += iYOffset;
                iDeltaLeftY += iYOffset;
                iDeltaLeftX = 0;

            } else {
                iDeltaLeftX += iXOffset;
            }
        }
        // The scroll range is twice the gap above the first row, plus one item, plus all rows,
        // less one spacing and the visible height. Example: gap 10, item 40, spacing 50, 30 rows
        // and visible height 300 give 20 + 40 + 1500 − 50 − 300 = 1210, so content scrolls from 0
        // to −1210.
        iScrollHeight = iTotalHeight - iYOffset - Gui.getProp(59,
                1,
                6);
        Gui.setScrollArea(59,
                1, 0, -iScrollHeight, 0, 0);
        Util.log(new StringBuffer().append("cGame_Achievements.h:144:iScrollAreaHeight:").append(iScrollHeight).append("  iItemDistanceY:").append(iYOffset).toString());
        Gui.setProp(59,
                1,
                17,
                0);

        for (int j = (0); j < iNum; ++j) {
            drawAchievementRow(j);
        }
    }

    /**
     * Switches to state 48 only while something is queued.
     */
    static void showAchievementPrompt() {
        if ((Game.achievQueueSize) > 0) {
            GameFlow.changeState(48);
        }
    }

    /**
     * Runs before each state change to pick the menu sound and record back targets in
     * navigationBack.
     */
    static void resetGameBoardState() {

        Util.log(new StringBuffer().append("cGame_GUI_Menu_Topbar.h:303:s_game_prev_state = ").append(Game.previousState).toString());
        Util.log(new StringBuffer().append("cGame_GUI_Menu_Topbar.h:304:s_game_state = ").append(Game.currentState).toString());
        Util.log(new StringBuffer().append("cGame_GUI_Menu_Topbar.h:305:s_game_next_state = ").append(Game.nextState).toString());

        // Sound 0 plays when going to the main menu (4) from a plain state, meaning not stacked,
        // not an overlay, and not 12, 48, 32 or 52. It also plays when the previous state was 17
        // or 42.
        if (((Game.nextState) == 4
                && !(containsState(Game.currentState))
                && !(isOverlayState(Game.currentState))
                && (Game.currentState) != 12 && Game.currentState != 48 && Game.currentState != 32 && Game.currentState != 52
        ) || ((Game.nextState) == 4
                && (Game.previousState) == 17)
                || ((Game.nextState) == 4
                && (Game.previousState) == 42)) {
            Game.playSound(0, false);
        }
        boolean bGoToMatchDebugMode = (Game.debugGoToMatch == 1) ? true : false;

        // States marked −2, and the starting state −1, record no back target.
        if (Game.currentState != -1 && Game.navigationBack != null && Game.navigationBack[Game.currentState] != -2) {
            // Leaving an overlay state makes it the new base. If the next state is a stacked one,
            // its back target becomes that base and nothing else is recorded.
            if (isOverlayState(Game.currentState)) {
                Game.lastBaseState = (Game.currentState);
                Game.inStackedState = (false);
                if (containsState(Game.nextState)) {
                    Game.navigationBack[Game.nextState] = (Game.lastBaseState);
                    return;
                }
            }
            // Leaving a stacked state remembers it in lastStackedState. In debug match mode, every
            // stacked state gets lastBaseState as its back target instead.
            if (containsState(Game.currentState)) {
                if (bGoToMatchDebugMode) {
                    restorePreviousStates();
                    return;
                }
                Game.lastStackedState = (Game.currentState);
                Game.inStackedState = (true);
            }

            switch (Game.nextState) {
                case 4:
                case 21:
                case 29:
                case 31:
                case 35:
                    break;
                // Options (8) returns to the in-game menu when opened from 17 and to the last
                // stacked state when opened inside the stack, never to itself. Otherwise it
                // returns to the base state.
                case 8:
                    if (Game.currentState == (17)) {
                        Game.navigationBack[8] = 17;
                    } else if (Game.inStackedState) {
                        if ((Game.lastStackedState) != 8) {
                            Game.navigationBack[8] = (Game.lastStackedState);
                        }
                    } else {
                        Game.navigationBack[8] = (Game.lastBaseState);
                    }
                    break;
                // Help (44) returns to options when opened from 8. From any other state except its
                // sub-screen 45, it returns to the in-game menu 17 and channel 1 is stopped.
                case 44:
                    if ((Game.currentState) == 8) {
                        Game.navigationBack[44] = 8;
                    } else if ((Game.currentState) != 45) {
                        GameUtil.stopChannel(1);
                        Game.navigationBack[44] = 17;
                    }
                    break;
                default:
                    if ((Game.nextState) >= (0)) {
                        if (containsState(Game.nextState)) {
                            if (containsState(Game.nextState)
                                    && containsState(Game.currentState)) {
                                if (bGoToMatchDebugMode) {
                                    Game.navigationBack[Game.currentState] = (Game.lastBaseState);
                                    Game.navigationBack[Game.nextState] = (Game.currentState);
                                } else if (containsState(Game.previousState)) {
                                    if (bGoToMatchDebugMode) {
                                        Game.navigationBack[Game.nextState] = (Game.lastBaseState);
                                    } else {
                                        Game.navigationBack[Game.currentState] = (Game.lastBaseState);
                                        Game.navigationBack[Game.nextState] = (Game.currentState);
                                    }
                                } else if ((Game.previousState) == (Game.nextState)) {
                                    if ((Game.navigationBack[Game.currentState]) != (Game.previousState)) {
                                        Game.navigationBack[Game.currentState] = (Game.lastBaseState);
                                        Game.navigationBack[Game.nextState] = (Game.currentState);
                                    }
                                } else {
                                    // When moving between two stacked states, the next one returns
                                    // to the current one, or to the base when leaving options (8).
                                    // The current one inherits previousState.
                                    Game.navigationBack[Game.nextState] =
                                            ((Game.currentState) == 8) ?
                                                    (Game.lastBaseState)
                                                    : (Game.currentState);
                                    Game.navigationBack[Game.currentState] = (Game.previousState);
                                }
                            }
                        } else {
                            // A state outside the stack gets the current state as its back target.
                            Game.navigationBack[Game.nextState] = (Game.currentState);
                        }
                    }
                    break;
            }
        }
    }

    static void s_unlockPackCustomizationState() {
    }

    static void resetGameBoardStateFrom(int iState) {
        Game.selectPressed = false;
        Game.cardsMoving = false;

        Game.okFocused = (false);
        // cursorRow takes the given value, and the cursor column and OK focus are reset.
        Game.cursorRow = (iState);
        Game.cursorColumn = (0);
    }

    /**
     * Unlocked rows get palette 44 and locked rows 45. The state is read from achievUnlocked,
     * which initLevelSelect fills before layout.
     */
    static void drawAchievementRow(int iItemRow) {
        final int iTotalAchievements = 5;
        int iFromAchievID;
        iFromAchievID = (Game.achievFirstElem
                + iItemRow * iTotalAchievements);

        //compute the GUI toggle element's pallete
        int iRwPallete = Game.achievUnlocked[iItemRow] ? 44 : 45;

        // draw top and botom lines
        Gui.setProp(60,
                iFromAchievID + 2, 5,
                47);
        Gui.setProp(60,
                iFromAchievID + 1, 5,
                47);

        Gui.setProp(60,
                iFromAchievID + 1, 6,
                iRwPallete);

        Gui.setProp(60,
                iFromAchievID + 2, 6,
                Game.achievPalettes[iItemRow]);
    }

    /**
     * Slot 0 of the reward row is a credit amount; zero or less grants nothing. Credit
     * achievements 23–25 are checked after the credits change, so they see the new total.
     */
    static void grantAchievementReward(int iAchievIndex) {
        // Give award(s)
        int iType = Game.achievRewards[iAchievIndex][0];
        if (iType > 0) {
            Game.credits += iType;
            GameUtil.setProfileValue(Game.creditsKey, Game.credits);
        }

        checkAchievement(23, Game.credits);
        checkAchievement(24, Game.credits);
        checkAchievement(25, Game.credits);

        Game.lastAchievement = (iAchievIndex);
        Gui.pushScreen(18, true);
    }

    /**
     * Record layout, shared with loadAchievements: 4 version bytes, 25 ints (100 bytes), then one
     * int per queue slot. The fixed part is 4 + 100 = 104 bytes, so a 10-slot queue gives a
     * 144-byte record.
     */
    static void saveAchievements() {
        byte buf[];

        int pos = 0;
        byte[] version = getVersionBytes();

        buf = new byte[104 + Game.achievQueue.length * 4];

        // The field order below must match loadAchievements read for read. Adding or moving a
        // field breaks records already stored.
        pos = DataUtil.writeByte(buf, pos, version[0]);
        pos = DataUtil.writeByte(buf, pos, version[1]);
        pos = DataUtil.writeByte(buf, pos, version[2]);
        pos = DataUtil.writeByte(buf, pos, version[3]);
        pos = DataUtil.writeInt(buf, pos, Game.achievedLow);
        pos = DataUtil.writeInt(buf, pos, Game.achievedHigh);
        pos = DataUtil.writeInt(buf, pos, Game.achievStat03);
        pos = DataUtil.writeInt(buf, pos, Game.achievStat04);
        pos = DataUtil.writeInt(buf, pos, Game.achievStat05);
        pos = DataUtil.writeInt(buf, pos, Game.achievStat06);
        pos = DataUtil.writeInt(buf, pos, Game.achievStat07);
        pos = DataUtil.writeInt(buf, pos, Game.achievStat08);
        pos = DataUtil.writeInt(buf, pos, Game.achievStat09);
        pos = DataUtil.writeInt(buf, pos, Game.achievStat10);
        pos = DataUtil.writeInt(buf, pos, Game.achievStat11);
        pos = DataUtil.writeInt(buf, pos, Game.achievStat12);
        pos = DataUtil.writeInt(buf, pos, Game.achievStat13);
        pos = DataUtil.writeInt(buf, pos, Game.achiev26Progress);
        pos = DataUtil.writeInt(buf, pos, Game.achievStat15);
        pos = DataUtil.writeInt(buf, pos, Game.modePlayed1);
        pos = DataUtil.writeInt(buf, pos, Game.modePlayed2);
        pos = DataUtil.writeInt(buf, pos, Game.modePlayed3);
        pos = DataUtil.writeInt(buf, pos, Game.modePlayed4);
        pos = DataUtil.writeInt(buf, pos, Game.modePlayed5);
        pos = DataUtil.writeInt(buf, pos, Game.achiev29Flags);
        pos = DataUtil.writeInt(buf, pos, Game.achievStat22);
        pos = DataUtil.writeInt(buf, pos, Game.rankValue);
        pos = DataUtil.writeInt(buf, pos, Game.achievQueueSize);
        pos = DataUtil.writeInt(buf, pos, Game.achiev27Progress);

        // for each entry
        for (int i = (0); i < ((Game.achievQueue).length); ++i) {
            pos = DataUtil.writeInt(buf, pos, Game.achievQueue[i]);
        }
        //write to file
        Platform.saveRecord(("ACHIEVEMENTS"), buf);
    }

    static void leaveCharacterLoginScreen() {
        Game.setScreenActive(Gui.getScreenId(Game.currentMsgBox),
                false, false);
        Gui.setModal(Gui.getScreenId(Game.currentMsgBox), false);

        int param = GuiSupport.msgBoxFlags();
        if ((param & 1) != 0) {
            Game.paused = false;
        }
    }

    /**
     * Each call may unlock its type, and always marks the achievement data dirty. The next
     * flushAchievementsIfDirty therefore writes the record even if nothing changed.
     */
    static void checkAchievement(int iAchievType, int value) {
        Util.log(new StringBuffer().append("cGame_AchievementMgr.h:253:Checking achievement ").append(iAchievType).append(":")
                .append(value).toString());
        switch (iAchievType) {
            case 0:
                Util.log(new StringBuffer().append("cGame_AchievementMgr.h:260:isVenueUnlocked(1):").append(Gui.isVenueUnlocked(1))
                        .toString());
                // Unlocks when the total points reach the venue's threshold or the venue is
                // already unlocked. It is skipped only when both fail.
                if (Gui.getTotalPoints() < Game.venueUnlockPoints[1][0] && !Gui.isVenueUnlocked(1)) {
                    break;
                }
                unlockAchievement(iAchievType);
                break;
            case 1:
                Util.log(new StringBuffer().append("cGame_AchievementMgr.h:271:isVenueUnlocked(2):").append(Gui.isVenueUnlocked(2))
                        .toString());
                if (Gui.getTotalPoints() < Game.venueUnlockPoints[2][0] && !Gui.isVenueUnlocked(2)) {
                    break;
                }
                unlockAchievement(iAchievType);
                break;
            case 2:
                if (Gui.getTotalPoints() < Game.venueUnlockPoints[3][0] && !Gui.isVenueUnlocked(3)) {
                    break;
                }
                unlockAchievement(iAchievType);
                break;
            case 3:
                if (Gui.getTotalPoints() < Game.venueUnlockPoints[4][0] && !Gui.isVenueUnlocked(4)) {
                    break;
                }
                unlockAchievement(iAchievType);
                break;
            case 4:
                if (Gui.getTotalPoints() < Game.venueUnlockPoints[5][0] && !Gui.isVenueUnlocked(5)) {
                    break;
                }
                unlockAchievement(iAchievType);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                unlockAchievement(iAchievType);
                break;
            // Types 12–19 compare value against goal rows 0–7; types 20–25 use rows 11–16.
            case 12:
                if (value >= Game.achievGoals[0][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 13:
                if (value >= Game.achievGoals[1][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 14:
                if (value >= Game.achievGoals[2][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 15:
                if (value >= Game.achievGoals[3][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 16:
                if (value >= Game.achievGoals[4][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 17:
                if (value >= Game.achievGoals[5][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 18:
                if (value >= Game.achievGoals[6][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 19:
                if (value >= Game.achievGoals[7][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 20:
                if (value >= Game.achievGoals[11][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 21:
                if (value >= Game.achievGoals[12][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 22:
                if (value >= Game.achievGoals[13][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 23:
                if (value >= Game.achievGoals[14][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 24:
                if (value >= Game.achievGoals[15][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 25:
                if (value >= Game.achievGoals[16][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 26:
                // The progress counter stops at the goal. Each call adds one until the goal is
                // reached, and the unlock fires on the call that reaches it. value is ignored
                // here.
                if (Game.achiev26Progress < Game.achievGoals[20][0]) {
                    Game.achiev26Progress++;
                    if ((Game.achiev26Progress) >= (Game.achievGoals[20][0])) {
                        unlockAchievement(iAchievType);
                    }
                }
                break;
            case 27:
                if (Game.achiev27Progress < Game.achievGoals[21][0]) {
                    Game.achiev27Progress++;
                    if ((Game.achiev27Progress) >= (Game.achievGoals[21][0])) {
                        unlockAchievement(iAchievType);
                    }
                }
                break;
            case 28:
                // Once all five modes are marked, nothing more happens. Values 1 to 5 mark one
                // mode each; other values only recheck.
                if (Game.modePlayed1 != 0 && Game.modePlayed2 != 0 && Game.modePlayed3 != 0
                        && Game.modePlayed4 != 0 && Game.modePlayed5 != 0) {
                    break;
                }
                switch (value) {
                    case 1:
                        Game.modePlayed1 = 1;
                        break;
                    case 2:
                        Game.modePlayed2 = 1;
                        break;
                    case 3:
                        Game.modePlayed3 = 1;
                        break;
                    case 4:
                        Game.modePlayed4 = 1;
                        break;
                    case 5:
                        Game.modePlayed5 = 1;
                        break;
                    default:
                        break;
                }
                if (Game.modePlayed1 == 1 && Game.modePlayed2 == 1 && Game.modePlayed3 == 1
                        && Game.modePlayed4 == 1 && Game.modePlayed5 == 1) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 29:
                // Value 3 sets bit 2 and value 4 sets bit 1. The unlock needs both, set in any
                // order and in any calls. The flags never exceed 3, and the check stays open while
                // they are below goal row 23.
                if (Game.achiev29Flags < Game.achievGoals[23][0]) {
                    if (value == 3) {
                        Game.achiev29Flags |= 2;
                    }
                    if (value == 4) {
                        Game.achiev29Flags |= 1;
                    }
                    if ((Game.achiev29Flags & 2) != 0 && (Game.achiev29Flags & 1) != 0) {
                        unlockAchievement(iAchievType);
                    }
                }
                break;
            case 30:
                // The two comparisons together mean rankValue must equal the goal exactly.
                if (Game.rankValue <= Game.achievGoals[24][0] && Game.rankValue >= Game.achievGoals[24][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 31:
                if (Game.rankValue <= Game.achievGoals[25][0] && Game.rankValue >= Game.achievGoals[25][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 32:
                if (Game.rankValue <= Game.achievGoals[26][0] && Game.rankValue >= Game.achievGoals[26][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            default:
                Util.assertTrue(false, new StringBuffer().append(" Unknown type ").append(iAchievType).toString());
                break;
        }
        incrementAchievementCounter();
    }

    public static void restartNetGame_afterLoose() {
    }

    public static void enableShop_afterExitingShop() {
    }

    public static void idlePublicHook() {
    }

    static void noOpHandler() {
    }

    static void noOpHook4() {
    }

    public static void handleEmptyScreenEvent(int eventType, int eventParam) {
    }

    static void logDebugText(String text) {
    }

    static void refreshDisplay() {
        Game.updateTopbar(false);
    }

    /**
     * The start position doubles as the flight start in slots 9 and 10. The card begins face down
     * (state 0) with time 0 and no cursor flag.
     */
    static void initStackCard(int index, int row, int column, int x, int y, int frame, int palette) {
        int[] card = Game.stackCards[index];
        card[0] = x;
        card[1] = y;
        card[9] = card[0];
        card[10] = card[1];
        card[2] = row;
        card[3] = column;
        card[4] = frame;
        card[5] = palette;
        card[8] = 0;
        card[6] = 0;
        card[7] = 0;
    }

    static void setHelpLabelsVisible(boolean visible) {
        for (int i = 0; i < 3; i++) {
            Gui.setVisible(55, 20 + i, visible);
        }
        for (int i = 0; i < 6; i++) {
            Gui.setProp(55, 14 + i, 7, 0);
        }
    }

    /**
     * Within each 500 ms, the text is blank for the first 200 ms and shown for the remaining 300.
     */
    static void blinkContinuePrompt() {
        if (Gui.isShown(11, 3)) {
            if (Engine.time % 500 >= 200) {
                Gui.setText(11, 3, Gui.getString(23));
            } else {
                Gui.setText(11, 3, null);
            }
        }
    }

    /**
     * Counts of 6 and more switch the counter's properties to the alternate set. The combo
     * achievements 20–22 are checked only offline, in match type 0.
     */
    static void showComboCounter(int count, int duration) {
        Game.comboCount = count;
        Game.comboDuration = duration;
        Game.comboTime = 0;
        Game.setScreenActive(5, true, true);
        Gui.setText(42, 2, Gui.format(Gui.getString(618), Game.comboCount));
        if (Game.showMultiplier) {
            Gui.setVisible(42, 1, true);
            Gui.setText(42, 1, new StringBuffer().append(Gui.getString(616)).append(Gui.formatNumber(100 * Game.players[0].scoreRatio)).toString());
            Game.showMultiplier = false;
        }
        if (count >= 6) {
            Gui.setProp(42, 0, 6, 2);
            Gui.setProp(42, 0, 8, 1);
            Gui.setProp(42, 3, 8, 3);
            Gui.setProp(42, 2, 8, 3);
            Gui.setProp(42, 1, 8, 3);
        } else {
            Gui.setProp(42, 0, 6, 0);
            Gui.setProp(42, 0, 8, 0);
            Gui.setProp(42, 3, 8, 0);
            Gui.setProp(42, 2, 8, 0);
            Gui.setProp(42, 1, 8, 0);
        }
        if (MatchInfo.gameMode != 6 && MatchInfo.gameMode != 7 && MatchInfo.gameMode != 11) {
            Game.playSound(24, false);
        }
        if (!Game.networkGame && MatchInfo.matchType == 0) {
            checkAchievement(20, count);
            checkAchievement(21, count);
            checkAchievement(22, count);
        }
    }

    static void openHelpSubScreen(int page) {
        switch (page) {
            case 0:
                setHudModeNormal();
                break;
            case 1:
                setHudModeStandard();
                break;
            case 2:
                setHudModeTally();
                break;
            case 3:
                Game.setupChatHelp();
                break;
            case 4:
                setHudModeProfile();
                break;
            case 5:
                setHudModeShop();
                break;
            case 6:
                setHudModeStatus();
                break;
            case 7:
                setHudModeAlt();
                break;
            default:
                break;
        }
    }

    /**
     * i starts at 0, so the current column is tried first, then the columns to its right, wrapping
     * round. With 4 columns and the cursor on 2 the order is 2, 3, 0, 1. If no column qualifies
     * the cursor stays where it is.
     */
    static void moveCursorToNextCard() {
        for (int i = 0; i < Game.stackGrid[1]; i++) {
            int column = (i + Game.cursorColumn) % Game.stackGrid[1];
            if (findCardInColumn(column)) {
                Game.cursorColumn = column;
                return;
            }
        }
    }

    public static void handleMinigameMemoryEvent(int eventType, int eventParam) {
        if (eventType == 0) {
            Gui.preloadScreen();
            Game.memoryRows = 2;
            Game.memoryColumns = 4;
            // stageKey is venue × 5 + stage, so venue 2 stage 3 gives 13; stage must stay below 5
            // for keys to stay distinct. The 2 × 4 grid is kept only for venue 0 until the stage
            // has a stored value above 0.
            int stageKey = MatchInfo.venueIndex * 5 + Game.stageIndex;
            if (GameUtil.getProfileValue(Game.memoryKeyBase + stageKey) > 0 || MatchInfo.venueIndex != 0) {
                Game.memoryRows = Game.memoryGrid[0];
                Game.memoryColumns = Game.memoryGrid[1];
            }
        }
        if (eventType == 5) {
            switch (eventParam) {
                default:
                    break;
            }
        }
        if (eventType == 4) {
            int count = Game.memoryRows * Game.memoryColumns;
            for (int i = 0; i < count; i++) {
                GuiSupport.drawMemoryCard(i);
            }
            for (int i = 0; i < 2; i++) {
                if (Game.memoryEffects[i] != null && Game.memoryEffects[i].getCount() > 0) {
                    Game.memoryEffects[i].paint(Engine.graphics, Game.sprites[71], 1, 0, 0, false);
                }
                if (Game.memoryAnimations[i] != null && Game.memoryAnimations[i].getFrame() >= 0) {
                    Game.memoryAnimations[i].draw();
                    Game.memoryAnimations[i].update(Engine.deltaTime);
                }
            }
            // memoryHover is cleared before the extras pass.
            Game.memoryHover = -1;
            for (int i = 0; i < count; i++) {
                GuiSupport.drawMemoryCardExtras(i);
            }
        }
    }

    static void hidePopup0() {
        Game.popup0Visible = false;
    }

    static void hidePopup1() {
        Game.popup1Visible = false;
    }

    static void hidePopup2() {
        Game.popup2Visible = false;
    }

    static void hidePopup3() {
        Game.popup3Visible = false;
    }

    /**
     * A popup whose timer runs out this frame is hidden but still drawn once more. Each one sits
     * at a fixed offset from its player's widget.
     */
    static void drawPlayerPopups() {
        if (Game.popup0Visible) {
            Game.popup0Timer -= Engine.deltaTime;
            if (Game.popup0Timer <= 0) {
                hidePopup0();
            }
            int x = Game.widgets[Game.getPlayerSlot(0)].posX + 150;
            int y = Game.widgets[Game.getPlayerSlot(0)].posY - 170;
            Gui.setProp(37, 0, 5, 2);
            Gui.setProp(37, 0, 6, 13);
            Gui.setText(37, 1, Gui.getString(Game.popup0Text));
            Game.drawScreenAt(37, x, y);
        }
        if (Game.popup2Visible) {
            Game.popup2Timer -= Engine.deltaTime;
            if (Game.popup2Timer <= 0) {
                hidePopup2();
            }
            int x = Game.widgets[Game.getPlayerSlot(2)].posX - 140;
            int y = Game.widgets[Game.getPlayerSlot(2)].posY + 50;
            Gui.setProp(37, 0, 5, 2);
            Gui.setProp(37, 0, 6, 10);
            Gui.setText(37, 1, Gui.getString(Game.popup2Text));
            Game.drawScreenAt(37, x, y);
        }
        if (Game.popup1Visible) {
            Game.popup1Timer -= Engine.deltaTime;
            if (Game.popup1Timer <= 0) {
                hidePopup1();
            }
            int x = Game.widgets[Game.getPlayerSlot(1)].posX + 130;
            int y = Game.widgets[Game.getPlayerSlot(1)].posY + 50;
            Gui.setProp(37, 0, 5, 2);
            Gui.setProp(37, 0, 6, 11);
            Gui.setText(37, 1, Gui.getString(Game.popup1Text));
            Game.drawScreenAt(37, x, y);
        }
        if (Game.popup3Visible) {
            Game.popup3Timer -= Engine.deltaTime;
            if (Game.popup3Timer <= 0) {
                hidePopup3();
            }
            int x = Game.widgets[Game.getPlayerSlot(3)].posX - 170;
            int y = Game.widgets[Game.getPlayerSlot(3)].posY - 20;
            Gui.setProp(37, 0, 5, 2);
            Gui.setProp(37, 0, 6, 10);
            Gui.setText(37, 1, Gui.getString(Game.popup3Text));
            Game.drawScreenAt(37, x, y);
        }
    }

    static void setHudModeProfile() {
        Game.helpItems = (Game.helpPowersItems);
        Game.helpTitle = Gui.getString(418);
        Game.helpNameBase = (10284);
        Game.helpDescBase = (10285);
        Game.helpMode = (4);
    }

    static void setHudModeStatus() {
        Game.helpItems = (Game.helpSpecialItems);
        Game.helpTitle = Gui.getString(36);
        Game.helpNameBase = (10322);
        Game.helpDescBase = (10323);
        Game.helpMode = (6);
    }
}
