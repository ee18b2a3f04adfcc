/*
 * Static GUI handlers and helpers for menus, message boxes, help pages, achievements and two card
 * minigames, all reading and writing shared fields on GameState. The handle…Event methods take an
 * event type and a parameter: where handled, type 0 resets the screen's buttons, 1 closes it, 2
 * advances it by frame time, 4 paints it, 5 handles a pressed element id, and 6 and 7 start a
 * slide in or out. The stack minigame keeps each card as an int[] in GameState.stackCards;
 * setCardStateType starts a state, updateCardState advances it by frame time, and drawCard and
 * drawCardExtras paint it. Achievements are bits in achievedLow/achievedHigh plus counters, queued
 * for display and written by saveAchievements in the order loadAchievements reads back.
 * resetGameBoardState fills GameState.navigationBack, and getBackNavigationState reads it to
 * decide where Back leads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Holds no state of its own: every method is static and works on GameState, GuiElements and the
 * other static classes.
 */
public class GuiHandlers {

    /**
     * Handles a button press in the character message box that enterCharacterScreen set up. The
     * accepted ids are OK (6), Yes (5), No (4) and the two shared yes/no ids; any other id does
     * nothing. A handled press sends a 0/1 result to the pending callback if one is registered,
     * notifies the tutorial, advances the message queue and plays a click sound.
     */
    static void handleMsgBoxCharacterKeys(int id) {
        GameDebug.logLine("cGame_GUI_MsgboxCharacter.h:136:k_MsgBox_Char_Button_OK:6");
        final int GUI_MSGBOXS_CHAR_BUTTON_OK = 6;
        GameDebug.logLine("cGame_GUI_MsgboxCharacter.h:137:k_MsgBox_Char_Button_Yes:5");
        final int GUI_MSGBOXS_CHAR_BUTTON_YES = 5;
        GameDebug.logLine("cGame_GUI_MsgboxCharacter.h:138:k_MsgBox_Char_Button_No:4");
        final int GUI_MSGBOXS_CHAR_BUTTON_NO = 4;
        GameDebug.logLine("cGame_GUI_MsgboxCharacter.h:139:MSGBOX_YES:2980");
        final int GUI_MSGBOXS_CHAR_BUTTON_NETBOX_YES = 2980;
        GameDebug.logLine("cGame_GUI_MsgboxCharacter.h:140:MSGBOX_NO:2981");
        final int GUI_MSGBOXS_CHAR_BUTTON_NETBOX_NO = 2981;

        switch (id) {
            case GUI_MSGBOXS_CHAR_BUTTON_OK:
            case GUI_MSGBOXS_CHAR_BUTTON_YES:
            case GUI_MSGBOXS_CHAR_BUTTON_NO:
            case GUI_MSGBOXS_CHAR_BUTTON_NETBOX_YES:
            case GUI_MSGBOXS_CHAR_BUTTON_NETBOX_NO:
                // The two shared ids are honoured only when bit 4 of the message box parameter is
                // set, the same bit that makes enterCharacterScreen enable Yes and No; OK, Yes and
                // No themselves always pass this check.
                if ((ShopTutorialLogic.getMsgBoxParam() & 4)
                        != 0 || ((id != GUI_MSGBOXS_CHAR_BUTTON_NETBOX_YES)
                        && (id != GUI_MSGBOXS_CHAR_BUTTON_NETBOX_NO))) {
                    GuiElements.setLayerMode(39, 1);

                    // A negative callback id means no callback waits for the answer, so no result
                    // is sent; the tutorial event, queue advance and sound below still happen.
                    if (ShopTutorialLogic.getMsgBoxCallbackId() >= 0) {

                        // this method converts YES/NO panels to true/false result
                        int result = (id == GUI_MSGBOXS_CHAR_BUTTON_YES)
                                || (id == GUI_MSGBOXS_CHAR_BUTTON_OK)
                                || (id == GUI_MSGBOXS_CHAR_BUTTON_NETBOX_YES) ? 0 : 1;
                        // Example: pressing No (id 4) sends result 1, the shared yes id 2980 sends
                        // 0.
                        GameDebug.logLine(new StringBuffer().append("cGame_GUI_MsgboxCharacter.h:200:Sending callback action :").append(result).append(
                                "     elemID:").append(id).toString());
                        ShopTutorialLogic.handleMsgBoxClick(result);
                    }

                    GuiElements.setLayerMode(39, 1);
                    ShopTutorialLogic.onTutorialEvent(3);

                    // The queue advances only after the callback has run and the tutorial has been
                    // notified.
                    ShopTutorialLogic.advanceMsgQueue();
                    // The two No buttons (4 and 2981) get sound 14; every other handled button
                    // gets sound 15.
                    if (GUI_MSGBOXS_CHAR_BUTTON_NETBOX_NO != id
                            && GUI_MSGBOXS_CHAR_BUTTON_NO != id) {
                        GameState.playSound(15, false);
                    } else {
                        GameState.playSound(14, false);
                    }
                }
                break;
        }

    }

    /**
     * Advances one stack card's timed state by GameLoopBase.frameDeltaMs and chains to the next state when
     * its timer runs out. State 1 counts 500→0 then goes to 6. State 2 counts 300→0 then 5. State
     * 4 counts 450→0 then 6. State 5 counts 0→1500 then 7. State 7 counts 0→500 then 0. State 8
     * counts from its negative start up to 300 then 0. State 3 counts up to computeStackDelay()
     * then 9. setCardStateType sets the start times.
     */
    static void updateCardState(int index) {
        // Card slots used here: 6 holds the state, 7 the cursor flag, 8 the state timer in ms;
        // initStackCard lists the rest.
        int[] card = GameState.stackCards[index];
        switch (card[6]) {
            case 1:
                // Example with 40 ms frames: 500, 460, … 20, then −20, which clamps to 0 and turns
                // the card into the playable state 6.
                card[8] = (card[8] - GameLoopBase.frameDeltaMs);
                if (card[8] < 0) {
                    card[8] = 0;
                    setCardStateType(index, 6);
                    // Event 1268 is posted once, on the frame the uncover ends, after the card is
                    // already in state 6.
                    GameState.postEvent(5,
                            1268);

                }
                // memoryAnimating is raised on every frame a card is in a timed state, including
                // the frame it finishes.
                GameState.memoryAnimating = true;
                break;
            case 2:
                card[8] = (card[8] - GameLoopBase.frameDeltaMs);
                if (card[8] < 0) {
                    card[8] = 0;
                    setCardStateType(index, 5);
                    GameState.postEvent(5,
                            1269);

                }
                // Any pending confirm is cleared on every frame a card is in state 2.
                GameState.confirmPressed = false;
                GameState.memoryAnimating = true;
                break;
            case 7:
                // State 7 runs 0→500 ms and then returns the card to state 0; drawCard switches it
                // from face to back at 250 ms.
                card[8] = (card[8] + GameLoopBase.frameDeltaMs);
                if (card[8] > 500) {
                    card[8] = 500;
                    setCardStateType(index, 0);
                    GameState.postEvent(5,
                            1270);

                }
                GameState.memoryAnimating = true;
                break;
            // After the 450 ms shake the card is playable again (state 6); no event is posted.
            case 4:
                card[8] = (card[8] - GameLoopBase.frameDeltaMs);
                if (card[8] < 0) {
                    card[8] = 0;
                    setCardStateType(index, 6);
                }
                GameState.memoryAnimating = true;
                break;
            case 5:
                // The 1500 ms of state 5 are the span over which drawCardExtras raises the card's
                // label; then the card starts covering (state 7).
                card[8] = (card[8] + GameLoopBase.frameDeltaMs);
                if (card[8] > 1500) {
                    card[8] = 1500;
                    setCardStateType(index, 7);
                }
                GameState.memoryAnimating = true;
                break;
            case 3: {
                // State 3 is the flight to the pile; its end time comes from computeStackDelay,
                // which depends on stackLevel.
                card[8] = (card[8] + GameLoopBase.frameDeltaMs);
                int t;
                // The limit is re-read each frame; on arrival the timer is clamped to exactly that
                // limit so drawCardExtras sees a finished flight.
                if (card[8] >= (t = computeStackDelay())) {
                    card[8] = t;
                    setCardStateType(index, 9);

                    // drawCursor paints GameState.landedCard as the pile top. Its position slots
                    // already hold the pile centre set by setCardStateType(…, 3).
                    GameState.landedCard = card;
                    GameState.postEvent(5,
                            1270);

                }
                // Called on every flight frame: if the cursor column no longer holds a card in
                // state 6 or 1, the cursor moves to the next column that does.
                moveCursorToNextCard();
                break;
            }
            case 8:
                card[8] = (card[8] + GameLoopBase.frameDeltaMs);
                if (card[8] > 300) {
                    card[8] = 300;
                    setCardStateType(index, 0);
                }
                // While cards are dealt in, cursorRow is kept on the lowest playable card of the
                // cursor column; it stays unchanged while that column has none in state 6 or 1.
                findCardInColumn(GameState.cursorCol);
                break;
            case 6:
                boolean active;
                // Slot 7 is set only on the card at index row × columns + column; example with 5
                // columns, row 2, column 1: index 11.
                active = ((index
                        == (GameState.cursorRow
                        * GameState.stackGrid[1]
                        + GameState.cursorCol)));
                card[7] = (active) ? 1 : 0;
                // Only the card under the cursor reacts to a confirm press; other cards leave
                // confirmPressed set for it.
                if (((!GameState.confirmPressed)
                        || ((index
                        != (GameState.cursorRow
                        * GameState.stackGrid[1])
                        + GameState.cursorCol)))) {
                    break;
                }
                // GameFlow.canPlay judges the card against the current pile top,
                // GameState.discardTop.
                if ((GameFlow.canPlay(GameState.discardTop, card))) {
                    GameState.playSound(24,
                            false);
                    // A successful play adds 2 to stackScore, makes this card the pile top for the
                    // next canPlay check and posts 1188 plus the card index.
                    GameState.stackScore += 2;
                    GameFlow.onCardPlayed();
                    GameState.discardTop = card;
                    GameState.postEvent(5, 1188 + index);
                    setCardStateType(index, 3);
                    // A card in any row but 0 uncovers the card of the previous row in the same
                    // column: with 5 columns, playing index 11 starts state 1 on index 6.
                    if (index >= GameState.stackGrid[1]) {
                        setCardStateType(index - GameState.stackGrid[1], 1);
                    }
                } else {
                    // A refused card gets sound 13 and shakes in state 4 for 450 ms.
                    GameState.playSound(13, false);
                    setCardStateType(index, 4);
                }
                // The press is consumed whether the play succeeded or not.
                GameState.confirmPressed = false;
                break;
        }
    }

    /**
     * Paints the stack minigame backdrop into boardGraphics: the title text once, the venue
     * background over the whole screen, then a tiled overlay over element 0 of screen 56, whose
     * fields 2, 3, 5 and 6 give x, y, width and height. It also clears the cursor hint so no arrow
     * from an earlier frame is drawn.
     */
    static void drawBoardBackground() {
        if (!GameState.titleShown) {
            GameState.showTitleText(0, GuiElements.getText(318), 20);
        }
        // The clip is widened to the full screen first, so an earlier clip cannot cut the
        // background.
        GameLoopBase.setClipRect(GameState.boardGraphics, 0, 0,
                ScreenConstants.screenWidth,
                ScreenConstants.screenHeight);
        // GameRules.groupIndex selects which venue background is drawn.
        GameState.drawVenueBackground(GameRules.groupIndex, GameState.boardGraphics);
        short areaX = GuiElements.getElementField(56,
                0, 2);
        short areaY = GuiElements.getElementField(56,
                0, 3);
        short areaW, areaH;
        areaW = GuiElements.getElementField(56,
                0, 5);
        areaH = GuiElements.getElementField(56,
                0, 6);
        TextCache.cacheTile(0x70000000);
        TextCache.drawTiledRegion(GameState.boardGraphics, areaX, areaY, areaW, areaH);
        GameState.hintY = -1;
        GameState.hintX = -1;
    }

    /**
     * Stack minigame callback. Input from element 3 posts 1271 only when
     * GameState.isStackDetailsAvailable(). Painting layers, bottom to top: the pile top, idle
     * cards, flying cards, the cursor arrow, two particle effects and two animations, the labels
     * from drawCardExtras and, when the OK button has focus, an arrow beside it.
     */
    public static void handleMinigameStackEvent(int eventType, int param) {

        if (eventType == 0) {
            // Entry (type 0) resets every layer button.
            GuiElements.resetAllLayerButtons();
        }
        if (eventType == 5) {
            switch (param) {
                case 3:
                    GameDebug.logLine("cGame_GUI_Minigame_Stack.h:19:k_MatchScore_Button_Details PRESSED!");
                    if (GameState.isStackDetailsAvailable()) {
                        GameState.postEvent(5, 1271);
                    }
                    break;
                default:
                    break;
            }
        }

        if (eventType == 4) {
            // w is rows × columns from stackGrid[0] and stackGrid[1], the number of card slots.
            int w = GameState.stackGrid[0] * GameState.stackGrid[1];

            // The pile top comes first so every card, including those flying onto it, is painted
            // over it; landedCard must already be set.
            drawCursor();

            int i;

            // First all cards with no move....
            for (i = (0); i < w; ++i) {
                // Cards in flight are skipped here and drawn by the next loop.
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

            // drawCard sets hintX/hintY for the selected card; the arrow is drawn after all cards
            // so it lies on top, then reset so it only shows when a card sets it again on the next
            // paint.
            if ((GameState.hintX) != (-1)) {
                Rules.drawSprite(-1, -1, 54, 9, GameState.hintX, GameState.hintY);
                GameState.hintY = -1;
                GameState.hintX = -1;
            }

            // Two slots each for particle effects and animations; null slots or ones with nothing
            // alive are skipped. Animations are advanced here, during paint, by frameDeltaMs.
            for (i = (0); i < 2; ++i) {
                if (GameState.stackEffects[i] != null && GameState.stackEffects[i].getAliveCount() > 0) {
                    GameState.stackEffects[i].render(GameLoopBase.currentGraphics, GameState.spriteBank[71], 1, 0, 0, false);
                }

                if (GameState.stackAnimations[i] != null && GameState.stackAnimations[i].getAnimation() >= 0) {
                    GameState.stackAnimations[i].render();

                    GameState.stackAnimations[i].advanceAnimation(GameLoopBase.frameDeltaMs);
                }
            }

            // Labels are drawn last so they sit over every card.
            for (i = (0); i < w; ++i) {
                drawCardExtras(i);
            }

            // When the OK button has focus the arrow is drawn against element 3 of screen 56
            // instead of a card.
            if (GameState.okFocused) {
                Rules.drawSprite(56, 3, 54, 9, -20, 0);
            }
        }
    }

    /**
     * Navigation bar callback: each button posts one event 5 with parameter 0–6 and plays its
     * sound; element 8 toggles cheatActive and element 6 toggles layer 7.
     */
    public static void handleNavigationEvent(int eventType, int param) {

        if (eventType == 0) {
            GuiElements.resetAllLayerButtons();
        }
        if (eventType == 5) {
            switch (param) {
                case 2:
                    GameDebug.logLine("cGame_GUI_Navigation.h:80:k_Navigation_Button_OK PRESSED!");
                    GameState.postEvent(5, 0);
                    GameState.playSound(16, false);
                    break;
                case 5:
                    GameDebug.logLine("cGame_GUI_Navigation.h:87:k_Navigation_Button_Back PRESSED!");
                    GameState.postEvent(5, 1);
                    GameState.playSound(14, false);
                    break;
                case 1:
                    GameDebug.logLine("cGame_GUI_Navigation.h:95:k_Navigation_Button_Quit PRESSED!");
                    GameState.postEvent(5, 2);
                    GameState.playSound(15, false);
                    break;
                case 4:
                    GameDebug.logLine("cGame_GUI_Navigation.h:108:k_Navigation_Button_SKIP PRESSED!");
                    GameState.postEvent(5, 3);
                    GameState.playSound(15, false);
                    break;
                case 0:
                    GameDebug.logLine("cGame_GUI_Navigation.h:115:k_Navigation_Button_Options PRESSED!");
                    GameState.postEvent(5, 4);
                    GameState.playSound(16, false);
                    break;
                case 3:
                    GameDebug.logLine("cGame_GUI_Navigation.h:122:k_Navigation_Button_Next PRESSED!");
                    GameState.postEvent(5, 5);
                    GameState.playSound(16, false);
                    break;
                case 7:
                    GameDebug.logLine("cGame_GUI_Navigation.h:129:k_Navigation_Button_Pause PRESSED!");
                    GameState.postEvent(5, 6);
                    GameState.playSound(15, false);
                    break;
                case 8:
                    GameDebug.logLine("cGame_GUI_Navigation.h:152:CHEAT PRESSED");
                    // Turning the toggle on pushes state 47; turning it off returns to
                    // previousState, replacing the current state when cheatReturnsToState is set
                    // and pushing it otherwise.
                    GameState.cheatActive = !GameState.cheatActive;
                    if (GameState.cheatActive) {
                        GameState.pushState(47);
                    } else {
                        if (GameState.cheatReturnsToState) {
                            GameState.changeState((GameState.previousState));
                        } else {
                            GameState.pushState((GameState.previousState));
                        }
                    }
                    break;
                case 6:
                    GameState.playSound(16, false);
                    // Layer 7 closes only when it is active and not already in state 2 (sliding
                    // out); in every other case, including mid slide-out, it is opened again.
                    if (GuiElements.isLayerActive(7)
                            && GuiElements.getGuiLayerState(7) != 2) {
                        GameState.setScreenActive(7,
                                false, true);
                    } else {
                        GameState.setScreenActive(7,
                                true, true);
                    }
                    break;

            }
        }
    }

    /**
     * Shows the popup of seat s with text id value1 for 2000 ms; drawPlayerPopups counts the timer
     * down and hides it. Nothing happens while a tutorial runs, and an s outside 0–3 only plays
     * the sound.
     */
    static void showTimedPopup(int s, int value1) {
        if (ShopTutorialLogic.isTutorialActive()) {
            return;
        }
        GameState.playSound(11,
                false);
        switch (s) {
            case 0:
                GameState.popup0Visible = true;
                GameState.popup0Text = value1;
                GameState.popup0Timer = 2000;
                break;
            case 1:
                GameState.popup1Visible = true;
                GameState.popup1Text = value1;
                GameState.popup1Timer = 2000;
                break;
            case 2:
                GameState.popup2Visible = true;
                GameState.popup2Text = value1;
                GameState.popup2Timer = 2000;
                break;
            case 3:
                GameState.popup3Visible = true;
                GameState.popup3Text = value1;
                GameState.popup3Timer = 2000;
                break;
        }
    }

    /**
     * Help menu callback. Every input plays sound 15, even an unknown element. Each topic button
     * selects the help content with openHelpSubScreen before changeState(45), so the subscreen
     * finds helpItems, title and text bases already set; element 0 instead answers the pending
     * message box with result 0. Closing deactivates the screen of the current message box type.
     */
    public static void handleHelpEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            GuiElements.disableAllButtons();
            GuiElements.resetGuiLayer(49);
            GuiElements.setGuiLayerState(49, (byte) 0);
        }

        if (eventType == 5) {

            GameState.playSound(15,
                    false);

            switch (eventParam) {
                case 4:
                    GameDebug.logLine("cGame_GUI_Help.h:77:k_Help_Button_Chat pressed");
                    // Page 3 delegates to GameState.setupChatHelp instead of a setHudMode method.
                    openHelpSubScreen(3);
                    GameState.changeState(45);

                    break;
                case 0:
                    GameDebug.logLine("cGame_GUI_Help.h:50:k_Help_Button_PlayTutorials pressed");
                    // Result 0 is the value the message boxes send for OK or Yes.
                    ShopTutorialLogic.handleMsgBoxClick(0);
                    break;
                case 3:
                    GameDebug.logLine("cGame_GUI_Help.h:70:k_Help_Button_CustomRules pressed");
                    openHelpSubScreen(1);
                    GameState.changeState(45);

                    break;
                case 6:
                    GameDebug.logLine("cGame_GUI_Help.h:98:k_Help_Button_Career pressed");
                    openHelpSubScreen(7);
                    GameState.changeState(45);

                    break;
                case 7:
                    GameDebug.logLine("cGame_GUI_Help.h:91:k_Help_Button_Controls pressed");
                    openHelpSubScreen(5);
                    GameState.changeState(45);

                    break;
                case 1:
                    GameDebug.logLine("cGame_GUI_Help.h:56:k_Help_Button_ActionsCards pressed");
                    openHelpSubScreen(0);
                    GameState.changeState(45);

                    break;
                case 5:
                    GameDebug.logLine("cGame_GUI_Help.h:84:k_Help_Button_Powers pressed");
                    openHelpSubScreen(4);
                    GameState.changeState(45);

                    break;
                case 2:
                    GameDebug.logLine("cGame_GUI_Help.h:63:k_Help_Button_Scoring pressed");
                    openHelpSubScreen(2);
                    GameState.changeState(45);

                    break;

            }
        }
        if (eventType == 1) {
            // findLayerOfType maps the current message box type to its screen id.
            int screenId = GuiElements.findLayerOfType(GameState.currentMsgBox);
            GameState.setScreenActive(screenId, false, false);
        }
    }

    /**
     * Paints GameState.landedCard, the last card to finish its flight, at its stored position.
     * landedCard must be set before the first paint event of this screen.
     */
    static void drawCursor() {
        Sprite sprite = (GameState.spriteBank[70]);
        // Same frame and palette mapping as drawCard's face: frame 15 plus slot 4, palette slot 5
        // minus 1.
        int frame = 15 + GameState.landedCard[4];
        sprite.selectPalette((GameState.landedCard[5] - 1));
        sprite.drawFrame(GameLoopBase.currentGraphics, frame, GameState.landedCard[0], GameState.landedCard[1], 0);
    }

    /**
     * Profile screen callback. On entry button 7 of screen 35 is disabled when record value 3
     * equals 1. Painting draws the avatar, then shows scroll window 2, scrolls it by 0, 0 and
     * hides it again. Buttons 4–7 switch to states 50, 40, 49 and 28.
     */
    public static void handleProfileEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            GuiElements.disableAllButtons();
            GuiElements.resetGuiLayer(47);
            GuiElements.setGuiLayerState(47, (byte) 0);
            GuiElements.setButtonDisabled(35, 7, Rules.getRecordValue(3) == 1);
        }

        if (eventType == 4) {
            GameState.avatars[0].draw();

            GuiElements.setScrollWindowVisible(35, 2, true);
            GuiElements.scrollElement(35, 2, 0, 0);
            GuiElements.setScrollWindowVisible(35, 2, false);
        }

        if (eventType == 5) {
            GameState.playSound(15,
                    false);

            switch (eventParam) {
                case 5:
                    GameDebug.logLine("cGame_GUI_Profile.h:87:k_Profile_Button_Leadership pressed");
                    GameState.changeState(40);

                    break;
                case 4:
                    GameDebug.logLine("cGame_GUI_Profile.h:63:k_Profile_Button_Achievements pressed");
                    GameState.changeState(50);

                    break;
                case 6:
                    GameDebug.logLine("cGame_GUI_Profile.h:70:InputMsg.NameChange!");
                    GameState.changeState(49);
                    break;
                case 7:
                    GameDebug.logLine("cGame_GUI_Profile.h:81:InputMsg.GLLIVE!");
                    GameState.changeState(28);
                    break;

            }
        }
        if (eventType == 1) {
            int screenId = GuiElements.findLayerOfType(GameState.currentMsgBox);
            GameState.setScreenActive(screenId, false, false);
        }

    }

    /**
     * Stores gameFlags and opens screen 8, then uses the low bits as a visibility mask: bit i
     * controls navigationButtons[i], and negative entries are skipped. Bit 0x80 only ever enables
     * button 7 of layer 0; without it that button keeps its current state. Button 8 mirrors
     * muteAll.
     */
    static void setFlagsAndStartState(int gameFlags) {
        final int GAME_FLAGS_IS_NETWORK_GAME = 0x80;
        GameState.gameFlags = (gameFlags);
        GuiElements.resetGuiLayer(8);
        GameState.setScreenActive(8,
                true, false);
        // Example with 3 buttons and flags 5: buttons 0 and 2 are shown, 1 is hidden; flags 2, as
        // initLevelSelect passes, shows only button 1.
        for (int i = 0; i < GameState.navigationButtons.length; ++i) {
            if (GameState.navigationButtons[i] >= 0) {
                Rules.setLayerVisibleRaw(0, GameState.navigationButtons[i], (gameFlags & (1 << i)) != 0);
            }
        }
        if (0 != (gameFlags & (GAME_FLAGS_IS_NETWORK_GAME))) {
            Rules.setButtonEnabled(0,
                    7, true);
        }

        Rules.setButtonEnabled(0,
                8, GameState.muteAll);
    }

    // time a card takes to reach the pile, shorter the more cards were stacked
    static int computeStackDelay() {
        // GameState.stackLevel must stay between 0 and 50. The loop reads ADDITIONAL_DELAY[n / 5] and
        // the table has 10 entries, so n reaching 50 would index past its end.
        final int CARDS_PER_DELAY_STEP = 5;
        final int[] ADDITIONAL_DELAY = {9, 8, 7, 6, 5, 5, 4, 3, 2, 1};

        final int START_STACK_TIME = 650;
        final int DELAY_REDUCTION_PER_CARD = 5;
        // Base 650 ms minus 5 ms per stacked card, plus 9 down to 1 ms per card from the table,
        // one entry per 5 cards. Examples: stackLevel 0 gives 650; 7 gives 650 − 35 + 5×9 + 2×8 =
        // 676; 20 gives 700; 40 gives 685.
        int delay = START_STACK_TIME - GameState.stackLevel * DELAY_REDUCTION_PER_CARD;

        for (int n = (0); n < (GameState.stackLevel); ++n) {
            delay += ADDITIONAL_DELAY[n / CARDS_PER_DELAY_STEP];
        }
        return delay;
    }

    /**
     * Paints the overlay at offset 0, 0; handleScoreEvent calls it last so it covers the cells.
     */
    static void paintScreen(Graphics graphics) {
        GameState.paintOverlay(graphics, 0, 0);
    }

    /**
     * Tally bar callback: element 25 posts 1280; element 26 clears this group's stage score record
     * to −1 and enters the stage whose two values GameFlow.getNextStage returns.
     */
    public static void handleTallyEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            GuiElements.resetAllLayerButtons();
        }

        if (eventType == 5) {
            switch (eventParam) {
                case 25:
                    GameState.playSound(14, false);
                    GameDebug.logLine("cGame_GUI_TallyBar.h:22:k_Tally_Button_OK PRESSED!");
                    GameState.postEvent(5, 1280);

                    break;
                case 26:
                    GameState.playSound(15, false);
                    GameDebug.logLine("cGame_GUI_TallyBar.h:29:k_Tally_Button_Next PRESSED!");

                    int t2[] = null;
                    // The score record is cleared before the next stage is looked up.
                    Rules.setRecordField(GameState.stageScoreBase + GameRules.groupIndex,
                            -1);
                    t2 = GameFlow.getNextStage();
                    GameFlow.tryEnterStage(t2[0], t2[1]);

                    break;
            }
        }
    }

    /**
     * Each setHudMode… method selects one help topic: the item table, title, the text ids of the
     * first name and description, and helpMode; updateStageInfo reads them per page. Names and
     * descriptions alternate, so page p uses helpNameBase + 2p and helpDescBase + 2p.
     */
    static void setHudModeNormal() {
        GameState.helpTitle = GuiElements.getText(414);
        GameState.helpNameBase = (10266);
        GameState.helpDescBase = (10267);
        GameState.helpItems = GameState.helpActionsItems;
        GameState.helpMode = (0);
    }

    /**
     * Points the Back target of every stacked state to lastBaseState; resetGameBoardState uses it
     * on its debug match path.
     */
    static void restorePreviousStates() {
        for (int i = (0); i < (GameState.stackedStates.length); ++i) {
            GameState.navigationBack[GameState.stackedStates[i]] = (GameState.lastBaseState);
        }
    }

    /**
     * Venue slide callback; only touches on list 25 are handled. touchedItem is 1-based and each
     * venue item spans 9 elements, so (touchedItem − 1) / 9 is the venue and the remainder the
     * element within it. Example: touchedItem 21 gives venue 2, element 2, posting 1170; element 5
     * plays sound 17 and posts 1178 plus the venue.
     */
    public static void handleVenueSlideEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            GuiElements.resetAllLayerButtons();

        }
        if (eventType
                == 5) {
            switch (eventParam) {
                case -3:
                    if (GameState.touchedList == 25) {
                        int iItemIndex = ((GameState.touchedItem - 1) / 9);
                        int iItemGUIElem = ((GameState.touchedItem - 1) % 9);
                        GameDebug.logLine(new StringBuffer().append("cGame_GUI_VenueSelect_Slide.h:23:Venue item PRESSED!! - iItemIndex:").append(iItemIndex).append("   iItemGUIElem:").append(iItemGUIElem).toString());

                        switch (iItemGUIElem) {

                            case 2:
                                GameState.postEvent(5, 1168 + iItemIndex);
                                break;
                            case 5:
                                GameState.playSound(17,
                                        false);
                                GameState.postEvent(5, 1178 + iItemIndex);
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
     * Closes the standard message box: deactivates and unblocks the screen of the current box type
     * and, when bit 1 of its parameter paused the game in enterTutorialScreen, lifts the pause.
     * currentMsgBox must still hold the type the box was opened with, or another screen is
     * affected.
     */
    static void exitSelectScreen() {
        GameState.setScreenActive(GuiElements.findLayerOfType(GameState.currentMsgBox), false, false);
        GuiElements.setLayerInputBlocked(GuiElements.findLayerOfType(GameState.currentMsgBox), false);
        int param = ShopTutorialLogic.getMsgBoxParam();
        if ((param & 1) != 0) {
            GameState.msgBoxPaused = false;
        }
    }

    /**
     * True only for a card in flight (state 3); the stack paint draws these after the others so
     * they overlap idle cards.
     */
    static boolean isCardPending(int i) {
        return (GameState.stackCards[i][6] == 3);
    }

    /**
     * Controls topic, helpMode 5; updateStageInfo appends an extra text to the last page of this
     * topic, recognised by its description base 10255.
     */
    static void setHudModeShop() {
        GameState.helpItems = (GameState.helpControlsItems);
        GameState.helpTitle = GuiElements.getText(417);
        GameState.helpNameBase = (10254);
        GameState.helpDescBase = (10255);
        GameState.helpMode = (5);
    }

    /**
     * Counts achievement types 0–29 through isAchievementUnlocked; types 30 and above are not
     * counted.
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

    /**
     * Top bar callback. Entry disables button 11, hides graph item 14 and redraws the bar. Input 0
     * goes to state 39, 12 to 26 and 19 to 8, each with a sound; 11 only logs. Painting happens
     * only in state 4.
     */
    public static void handleTopbarEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            GuiElements.resetAllLayerButtons();
            GuiElements.setButtonDisabled(14, 11, true);
            GuiElements.setGraphItemVisible(14, 14, false);

            refreshDisplay();
        }

        if (eventType == 5) {

            switch (eventParam) {
                case 0:
                    GameDebug.logLine("cGame_GUI_Menu_Topbar.h:99:k_Menu_Topbar_Button_Stats PRESSED!");
                    GameState.changeState(39);
                    GameState.playSound(16, false);
                    break;
                case 12:
                    GameDebug.logLine("cGame_GUI_Menu_Topbar.h:68:k_Menu_Topbar_Button_Shop PRESSED!");
                    GameState.changeState(26);
                    GameState.playSound(16, false);
                    break;
                case 19:
                    GameDebug.logLine("cGame_GUI_Menu_Topbar.h:52:k_Menu_Topbar_Button_Options PRESSED!");
                    GameState.changeState(8);
                    GameState.playSound(15, false);
                    break;
                case 11:
                    GameDebug.logLine("cGame_GUI_Menu_Topbar.h:92:k_Menu_Topbar_Button_Tickets PRESSED!");
                    break;
            }
        }
        if (eventType == 4
                && GameState.currentState == 4) {
            // The avatar is clipped to the band above element 3's y plus 30; the full-screen clip
            // is restored before frame 1 of sprite 53 is drawn at element 3's position.
            DrawUtil.setClip(0, 0, ScreenConstants.screenWidth,
                    GuiElements.getElementField(14, 3, 3) + 30);
            final int mnu_bg_offset_x = 1;
            GameState.avatars[0].draw();
            DrawUtil.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            (GameState.spriteBank[53]).drawFrame(GameLoopBase.currentGraphics, mnu_bg_offset_x,
                    GuiElements.getElementField(14, 3, 2),
                    GuiElements.getElementField(14, 3, 3), 0);
        }
    }

    /**
     * Small message box callback: entry disables all buttons, input goes to handleMsgboxSmallKeys,
     * type 6 fills the box through enterOptionsScreen, and closing deactivates layer 2 and
     * unblocks its input.
     */
    public static void handleOptionsEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            GuiElements.disableAllButtons();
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
            GameState.setScreenActive(2, false, false);
            GuiElements.setLayerInputBlocked(2,
                    false);
        }

    }

    /**
     * Each achievement row owns 5 consecutive elements of screen 60 from achievFirstElem + 2; this
     * sets field 7 of the row's first element to 2. Example: achievFirstElem 10, row 3 gives
     * element 27.
     */
    public static void highlightAchievementRow(int index) {
        final int backgroundAllAchievIDs = 5;
        int startElemID;
        //compute the row's corresponding GUI element ID
        startElemID = (GameState.achievFirstElem + 2
                + (index) * backgroundAllAchievIDs);
        GameDebug.logLine(new StringBuffer().append("cGame_Achievements.h:196:change the iItemFirstGUIID's pallete id:").append(startElemID).toString());
        //only change its pallete id
        GuiElements.setElementField(60, startElemID, 7, 2);


    }

    /**
     * Sets one stackExtraCards entry to the centre of element 2 of screen 56, the pile, and stores
     * w and h in slots 4 and 5. Example: element x 100 and width 40 give slot 0 = 120.
     */
    static void setCardArea(int idx, int w, int h) {
        final int AREA_WIDTH = 4;

        int[] area = GameState.stackExtraCards[idx];
        area[AREA_WIDTH] = (w);
        area[AREA_WIDTH + 1] = (h);
        area[0] = (GuiElements.getElementField(56,
                2, 2) + (GuiElements.getElementField(56,
                2, 5)) / 2);
        area[1] = (GuiElements.getElementField(56,
                2, 3) + (GuiElements.getElementField(56,
                2, 6)) / 2);
    }

    /**
     * Starts the combo panel slide-in: layer 5 enters state 1 with fixed-point position −300 in
     * slideState[5][2], which updateStackPanel5 moves toward 0.
     */
    static void startSlide5() {
        GuiElements.setGuiLayerState(5, (byte) 1);
        GameState.slideState[5][2] = (-GameLoopBase.toFixedPoint(300));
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
     * Searches the column from the last row up to row 0 and puts the cursor on the first card that
     * is playable (state 6) or being uncovered (state 1). Returns false and leaves cursorRow
     * unchanged when there is none. Example with 3 rows and 5 columns, column 1: indices 11, 6 and
     * 1 are checked in that order.
     */
    static boolean findCardInColumn(int column) {

        for (int n = (GameState.stackGrid[0]) - 1; n >= 0; --n) {
            int i = (n * GameState.stackGrid[1] + column);
            int state = GameState.stackCards[i][6];
            if ((state == 6
                    || state == 1)) {
                GameState.cursorRow = (n);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the fixed Back targets once; later calls with the table present change nothing. −1
     * means no fixed target and −2 marks states that resetGameBoardState leaves alone; for both,
     * getBackNavigationState falls back to previousState.
     */
    static void initStateBackTable() {
        if (GameState.navigationBack == null) {
            GameState.navigationBack = new int[53];
            for (int i = 0; i < (GameState.navigationBack.length); ++i) {
                GameState.navigationBack[i] = -1;
            }

            // Most menu states go back to 4; sub-screens go to their parent, e.g. 40, 41, 49 and
            // 50 to 39, 21 to 35, 32 to 31, 45 to 44.
            GameState.navigationBack[26] = 4;
            GameState.navigationBack[20] = 4;
            GameState.navigationBack[8] = 4;
            GameState.navigationBack[39] = 4;
            GameState.navigationBack[35] = 4;
            GameState.navigationBack[12] = 4;
            GameState.navigationBack[4] = 4;
            GameState.navigationBack[35] = 4;
            GameState.navigationBack[21] = 35;
            GameState.navigationBack[31] = 4;
            GameState.navigationBack[32] = 31;
            GameState.navigationBack[40] = 39;
            GameState.navigationBack[41] = 39;
            GameState.navigationBack[45] = 44;
            GameState.navigationBack[49] = 39;
            GameState.navigationBack[50] = 39;
            // States 0–3, 12, 18 and 29 get −2; later writes win, so entry 12 ends at −2.
            GameState.navigationBack[12] = -2;
            GameState.navigationBack[0] = -2;
            GameState.navigationBack[1] = -2;
            GameState.navigationBack[2] = -2;
            GameState.navigationBack[3] = -2;
            GameState.navigationBack[18] = -2;
            GameState.navigationBack[29] = -2;
        }
    }

    /**
     * Tutorial message box callback on layer 3. Entry resets tutorialTime and shows the pending
     * tutorial when one is set (not −1) and a tutorial is active. Type 2 animates the slide, 6
     * starts the slide-in from −700, 7 starts the slide-out from position 0, and closing runs
     * closeTutorialMsgBox.
     */
    public static void handleMsgboxTutorialEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            GuiElements.disableAllButtons();
            GameState.tutorialTime = 0;
            if (ShopTutorialLogic.isTutorialActive() && GameState.pendingTutorial != -1) {
                ShopTutorialLogic.showTutorial(GameState.pendingTutorial);
            }
        }
        if (eventType == 2) {
            updateStackSlide();
        }
        if (eventType == 6) {
            startSlide3();
        }
        if (eventType == 7) {
            GuiElements.setGuiLayerState(3,
                    (byte) 2);
            GameState.slideState[3][2] = 0;
        }
        if (eventType == 1) {
            closeTutorialMsgBox();
        }
    }

    /**
     * Moves the tutorial box: slideState[3][2] holds the fixed-point position and [0] its integer
     * value. In state 1 it rises by tutorialSlideSpeed × frameDeltaMs / 1000 per frame and stops
     * at 0 (state 0); in state 2 it falls until −700, where the screen is deactivated.
     * tutorialTime grows in every state.
     */
    static void updateStackSlide() {
        final int slideId = 3;
        GameState.tutorialTime += GameLoopBase.frameDeltaMs;
        switch (GuiElements.getGuiLayerState(3)) {
            case 1:
                GameState.slideState[slideId][2]
                        += GameState.tutorialSlideSpeed
                        * GameLoopBase.frameDeltaMs
                        / 1000;
                GameState.slideState[slideId][0]
                        = GameLoopBase.fromFixedPoint(GameState.slideState[slideId][2]);

                // The integer position is clamped to 0, but the fixed-point value in slot 2 is
                // left as computed.
                if (GameState.slideState[slideId][0] >= 0) {
                    GameState.slideState[slideId][0] = 0;
                    GuiElements.setGuiLayerState(3, (byte) 0);
                }
                break;
            case 2:
                GameState.slideState[slideId][2]
                        -= GameState.tutorialSlideSpeed
                        * GameLoopBase.frameDeltaMs
                        / 1000;

                GameState.slideState[slideId][0]
                        = GameLoopBase.fromFixedPoint(GameState.slideState[slideId][2]);
                // The slide-out neither clamps nor changes the layer state; deactivating the
                // screen ends it.
                if (GameState.slideState[slideId][0] <= -700) {
                    GameState.setScreenActive(3,
                            false, false);
                }
                break;
        }
    }

    /**
     * Picks the Back target. State 12 goes to 8 when it was entered from a stacked state, to 4
     * when entered from 45, otherwise to lastBaseState. Any other state uses its navigationBack
     * entry unless it is −1 or −2, where previousState is used. Example: state 40 goes back to 39.
     */
    static int getBackNavigationState() {
        if ((GameState.currentState) == 12) {
            if (GameState.inStackedState) {
                return 8;
            }
            if ((GameState.previousState) == 45) {
                return 4;
            }

            // igpReturned is raised only when leaving state 12 for state 4.
            if ((GameState.lastBaseState) == 4) {
                GameState.igpReturned = (true);
            }
            return (GameState.lastBaseState);

        }

        if ((GameState.navigationBack[GameState.currentState]) != (-1)
                && (GameState.navigationBack[GameState.currentState]) != (-2)) {
            GameDebug.logLine(new StringBuffer().append("cGame_GUI_Menu_Topbar.h:523:return s_navigationBackArray[").append(stateName(GameState.currentState)).append("]: ").append(stateName(GameState.navigationBack[GameState.currentState])).toString());
            return (GameState.navigationBack[GameState.currentState]);
        } else {
            GameDebug.logLine("cGame_GUI_Menu_Topbar.h:518:navigate to last state");
            return (GameState.previousState);
        }

    }

    /**
     * Fills the small message box and picks its buttons from the box parameter: bit 1 sets
     * msgBoxPaused; bit 2 leaves every button as it was; otherwise bit 4 enables buttons 4 and 5,
     * which handleMsgboxSmallKeys maps to 0 and 1, and its absence enables button 3 alone.
     * Example: parameter 5 pauses and enables 4 and 5.
     */
    static void enterOptionsScreen() {
        GuiElements.resetGuiLayer(2);
        GuiElements.setLayerInputBlocked(GuiElements.findLayerOfType(GameState.currentMsgBox), true);
        int param = ShopTutorialLogic.getMsgBoxParam();
        int elemID = 2;
        GuiElements.setTextAreaVisible(12, elemID, true);
        GuiElements.setTextAreaText(12, elemID,
                GameState.currentMsgBoxText);
        if ((param & 1) != 0) {
            GameState.msgBoxPaused = true;
        }
        if ((param & 2) == 0) {
            if ((param & 4) != 0) {
                Rules.setButtonEnabled(12,
                        4, (true));
                Rules.setButtonEnabled(12,
                        5, (true));
            } else {
                Rules.setButtonEnabled(12,
                        3, (true));
            }
        }
        GuiElements.setGuiLayerState(2, (byte) 0);
    }

    /**
     * Sets the achievement's bit, types up to 31 in achievedLow at bit type and higher types in
     * achievedHigh at bit type − 31, and queues it for display only when the bit was clear.
     * Example: type 5 ors 1 << 5 = 32 into achievedLow; a second call finds the word unchanged and
     * queues nothing.
     */
    static void unlockAchievement(int iAchievType) {
        GameDebug.assertCondition(iAchievType < 30,
                new StringBuffer().append(" param error iAchievType ").append(iAchievType).toString());

        final int NUM_ACHIEV_PER_WORD = 31;
        int iWords = -1;
        int iBits = -1;
        int iNewJ;
        if (iAchievType > NUM_ACHIEV_PER_WORD) {
            iWords = GameState.achievedHigh;
            iBits = (1 << (iAchievType - NUM_ACHIEV_PER_WORD));
        } else {
            iWords = GameState.achievedLow;
            iBits = (1 << iAchievType);
        }
        iNewJ = iWords | iBits;

        // queue the achievement only when its bit was not set yet
        if (iAchievType > NUM_ACHIEV_PER_WORD) {
            if (iNewJ != (GameState.achievedHigh)) {
                queueAchievement(iAchievType);
            }
        } else {
            if (iNewJ != (GameState.achievedLow)) {
                queueAchievement(iAchievType);
            }
        }
        if (iAchievType > NUM_ACHIEV_PER_WORD) {
            GameState.achievedHigh = (iNewJ);
        } else {
            GameState.achievedLow = (iNewJ);
        }
    }

    /**
     * Background layer callback of a match: elements 0 and 2 post 1158 and 1155. Painting counts
     * repaintFrames down to 0 in the listed phases, clears fullRepaint on every paint and, during
     * a tutorial, draws frame 0 of sprite 16 at element 2 of screen 31.
     */
    public static void handleMatchBackEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            GuiElements.resetAllLayerButtons();
        }
        if (eventType == 5) {

            switch (eventParam) {
                case 0:
                    GameDebug.logLine("cGame_GUI_Match_Back.h:23:k_Match_Back_Button_Jumpin PRESSED!");
                    GameState.postEvent(5, 1158);

                    break;
                case 2:
                    GameDebug.logLine("cGame_GUI_Match_Back.h:17:k_Match_Back_Button_UNO PRESSED!");
                    GameState.postEvent(5, 1155);

                    break;
            }
        }
        if (eventType == 4) {
            switch (GameState.phase) {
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
                    // The table of these actions was painted under the slots by the state's paint
                    // (GameFlow.renderState); painting it again here would cover its sprites.

                    if (GameState.repaintFrames > 0) {
                        --GameState.repaintFrames;
                    }
                    break;
                default:
                    break;
            }
            GameState.fullRepaint = false;
            if (ShopTutorialLogic.isTutorialActive()) {
                GameState.spriteBank[16].drawFrame(GameLoopBase.currentGraphics, 0,
                        GuiElements.getElementField(31, 2, 2),
                        GuiElements.getElementField(31, 2, 3), 0);
            }
        }
    }

    /**
     * Main menu callback. Entry enables button 10 and shows graph item 6 only when an account is
     * available. Each button posts its own event, except that 10 and 14 both post 1010.
     */
    public static void handleMainMenuEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            GuiElements.resetAllLayerButtons();

            if (GameState.accountAvailable) {
                Rules.setButtonEnabled(1,
                        10, (true));
                GuiElements.setGraphItemVisible(1,
                        6, (true));
            } else {
                Rules.setButtonEnabled(1,
                        10, (false));
                GuiElements.setGraphItemVisible(1,
                        6, (false));
            }
        }
        if (eventType == 5) {
            switch (eventParam) {
                case 13:
                    GameDebug.logLine("cGame_GUI_Menu_Main.h:34:k_Menu_Main_Button_QuickGame PRESSED!");
                    GameState.postEvent(5, 1000);

                    break;
                case 11:
                    GameDebug.logLine("cGame_GUI_Menu_Main.h:50:k_Menu_Main_Button_Story PRESSED!");
                    GameState.postEvent(5, 1001);

                    break;
                case 12:
                    GameDebug.logLine("cGame_GUI_Menu_Main.h:57:k_Menu_Main_Button_Online PRESSED!");
                    GameState.postEvent(5, 1012);

                    break;
                case 8:
                    GameDebug.logLine("cGame_GUI_Menu_Main.h:65:k_Menu_Main_Button_DailyScratch PRESSED!");
                    GameState.postEvent(5, 1004);

                    break;
                case 9:
                    GameDebug.logLine("cGame_GUI_Menu_Main.h:72:k_Menu_Main_Button_DailyScratch PRESSED!");
                    GameState.postEvent(5, 1024);

                    break;
                case 14:
                    GameDebug.logLine("cGame_GUI_Menu_Main.h:146:k_Menu_Main_Button_IGP PRESSED!");
                    GameState.postEvent(5, 1010);

                    break;
                case 10:
                    // Button 10 differs from button 14 only by raising openAccount before the same
                    // event.
                    GameState.openAccount = (true);
                    GameState.postEvent(5, 1010);

                    break;
                case 23:
                    GameState.changeState(26);
                    GameState.playSound(15, false);
                    break;
            }
        }
        if (eventType == 4) {
            // Posted on every paint of this screen, not only once.
            GameState.postEvent(5, 1002);
        }
    }

    static void setHudModeTally() {
        GameState.helpItems = (GameState.helpScoringItems);
        GameState.helpTitle = GuiElements.getText(415);
        GameState.helpNameBase = (10304);
        GameState.helpDescBase = (10305);
        GameState.helpMode = (2);
    }

    /**
     * Lays out the current help page. helpItems[page] holds {animation, frame, sprite index}: the
     * sprite comes from spriteBank, and when the animation is below 0 the text element 3 of screen
     * 55 moves up by helpIconOffset and doubles its height (fields 3 and 6) to use the icon's
     * room. In helpMode 4 the text y is helpTextY / 1.2, e.g. 120 becomes 100.
     */
    static void updateStageInfo() {
        GameState.helpSprite = GameState.spriteBank[GameState.helpItems[GameState.helpPage][2]];
        if (GameState.helpItems[GameState.helpPage][0] > -1) {
            GuiElements.setElementField(55,
                    3, 6, GameState.helpIconOffset);

            if (GameState.helpMode == (4)) {
                GuiElements.setElementField(55,
                        3,
                        3, (int) (GameState.helpTextY / 1.2));
            } else {
                GuiElements.setElementField(55,
                        3,
                        3, GameState.helpTextY);

            }
        } else {
            GuiElements.setElementField(55,
                    3, 3,
                    GameState.helpTextY - GameState.helpIconOffset);
            GuiElements.setElementField(55,
                    3, 6,
                    GameState.helpIconOffset * 2);
        }

        GameState.helpAnim = (GameState.helpItems[GameState.helpPage][0]);
        GameState.helpFrame = (GameState.helpItems[GameState.helpPage][1]);

        // Example: name base 10266 and page 3 give name text 10272 and description 10273.
        GuiElements.setTextAreaText(55,
                2, (GameState.getText(((GameState.helpNameBase)
                        + (GameState.helpPage) * 2), (5))));
        // Only the last page of the topic with description base 10255 (setHudModeShop) gets text
        // 10394 appended after a blank line.
        if ((GameState.helpDescBase) == (10255)
                && (GameState.helpPage) == ((GameState.helpItems.length) - 1)) {
            GuiElements.setTextAreaText(55,
                    3,
                    new StringBuffer().append((GameState.getText(((GameState.helpDescBase)
                            + (GameState.helpPage) * 2), (5)))).append("\n\n").append((GameState.getText(((10394)), (5)))).toString());
        } else {
            GuiElements.setTextAreaText(55,
                    3,
                    (GameState.getText(((GameState.helpDescBase)
                            + (GameState.helpPage) * 2), (5))));
        }
    }

    /**
     * Reloads the reward and goal tables, zeros every achievement bit and counter, empties the
     * display queue (size 0, every slot −1) and marks the data dirty so flushAchievementsIfDirty
     * writes the reset state.
     */
    static void resetAchievements() {
        loadAchievementData();
        final int no_achievements = 0;
        GameState.achievedLow = (no_achievements);
        GameState.achievedHigh = (no_achievements);
        GameState.achievStat03 = (no_achievements);
        GameState.achievStat04 = (no_achievements);
        GameState.achievStat05 = (no_achievements);
        GameState.achievStat06 = (no_achievements);
        GameState.achievStat07 = (no_achievements);
        GameState.achievStat08 = (no_achievements);
        GameState.achievStat09 = (no_achievements);
        GameState.achievStat10 = (no_achievements);
        GameState.achievStat11 = (no_achievements);
        GameState.achievStat12 = (no_achievements);
        GameState.achievStat13 = (no_achievements);
        GameState.achiev26Progress = (no_achievements);
        GameState.achievStat15 = (no_achievements);

        GameState.modePlayed1 = (no_achievements);
        GameState.modePlayed2 = (no_achievements);
        GameState.modePlayed3 = (no_achievements);
        GameState.modePlayed4 = (no_achievements);
        GameState.modePlayed5 = (no_achievements);
        GameState.achiev29Flags = (no_achievements);
        GameState.achievStat22 = (no_achievements);
        GameState.rankValue = (no_achievements);
        GameState.achiev27Progress = (no_achievements);

        GameState.achievQueueSize = (0);

        for (int i = (0); i < (GameState.achievQueue.length); ++i) {
            GameState.achievQueue[i] = (-1);
        }

        incrementAchievementCounter();
    }

    /**
     * Same setup as enterOptionsScreen for the standard box: layer 1, text in element 2 of screen
     * 11; bit 4 enables buttons 5 and 6, otherwise button 4 alone. handleMsgboxStandardKeys maps 4
     * and 5 to result 0 and 6 to 1.
     */
    static void enterTutorialScreen() {
        GuiElements.resetGuiLayer(1);
        GuiElements.setLayerInputBlocked(GuiElements.findLayerOfType(GameState.currentMsgBox), true);
        int param = ShopTutorialLogic.getMsgBoxParam();
        int elemID = 2;
        GuiElements.setTextAreaVisible(11, elemID, true);
        GuiElements.setTextAreaText(11, elemID,
                GameState.currentMsgBoxText);
        if ((param & 1) != 0) {
            GameState.msgBoxPaused = true;
        }
        if ((param & 2) == 0) {
            if ((param & 4) != 0) {
                Rules.setButtonEnabled(11,
                        5, (true));
                Rules.setButtonEnabled(11,
                        6, (true));
            } else {
                Rules.setButtonEnabled(11,
                        4, (true));
            }
        }
        GuiElements.setGuiLayerState(1, (byte) 0);
    }

    /**
     * Slides layer 6 in from fixed-point −300; updateCardFlip moves it along slideState[6][1].
     */
    static void startSlideIn6() {
        GuiElements.setGuiLayerState(6,
                (byte) 1);
        GameState.slideState[6][2] = (-GameLoopBase.toFixedPoint(300));
    }

    /**
     * Menu callback: GameFlow.handleMenuClick records the click, then getSelectedCardType(true)
     * returns the chosen item's label, which picks the action. Toggles write their new value to
     * the record store and swap the menu label for its opposite: 15↔16, 17↔18, 121↔122, 123↔124
     * and 184↔185.
     */
    public static void handleDebriefEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            GuiElements.resetAllLayerButtons();
        }
        if (eventType == 5) {
            int newLabel = -1;
            GameFlow.handleMenuClick(eventParam);
            // newLabel keeps the chosen label for the sound choice after the switch.
            switch (newLabel = GameFlow.getSelectedCardType(true)) {
                case 3:
                    GameState.changeState(44);
                    break;
                case 15:
                    // Label 15 turns sound off: record 32 becomes 0 and channel 1 is disabled and
                    // stopped.
                    GameState.soundOn = false;
                    Rules.setRecordValue(32, 0);
                    GameFlow.replaceMenuItem(15, 16);
                    FrameRenderer.setChannelEnabled(1, false);
                    FrameRenderer.stopChannel(1);
                    break;
                case 16:
                    GameState.soundOn = true;
                    Rules.setRecordValue(32, 1);
                    GameFlow.replaceMenuItem(16, 15);
                    FrameRenderer.setChannelEnabled(1, true);
                    // The confirmation sound is 0 outside a match and its menus, and 1 when coming
                    // from state 17, with lastBaseState 42, or while a match runs.
                    if (GameState.previousState != 17
                            && GameState.lastBaseState != 42
                            && !GameState.matchRunning) {
                        GameState.playSound(0, false);
                    } else {
                        GameState.playSound(1, false);
                    }
                    break;
                case 17:
                    GameState.musicOn = false;
                    Rules.setRecordValue(33, 0);
                    GameFlow.replaceMenuItem(17, 18);
                    FrameRenderer.setChannelEnabled(0, false);
                    FrameRenderer.stopChannel(0);
                    break;
                case 18:
                    // Music is resumed before the flag, record 33 and channel 0 are turned back
                    // on.
                    FrameRenderer.resumeMusic();
                    GameState.musicOn = true;
                    Rules.setRecordValue(33, 1);
                    GameFlow.replaceMenuItem(18, 17);
                    FrameRenderer.setChannelEnabled(0, true);
                    break;
                case 36:
                    openHelpSubScreen(6);
                    GameState.changeState(45);
                    break;
                case 37:
                    GameState.showMessageBox(0, GuiElements.getText(24), 2, 4);
                    break;
                case 58:
                    GameState.postEvent(5, 1);
                    break;
                case 59:
                    GameState.postEvent(5, 1025);
                    break;
                case 121:
                    GameFlow.replaceMenuItem(121, 122);
                    GameState.profileOption35 = false;
                    Rules.setRecordField(35, 0);
                    break;
                case 122:
                    GameFlow.replaceMenuItem(122, 121);
                    GameState.profileOption35 = true;
                    Rules.setRecordField(35, 1);
                    break;
                case 123:
                    GameFlow.replaceMenuItem(123, 124);
                    GameState.profileOption36 = false;
                    Rules.setRecordField(36, GameState.profileOption36 ? 1 : 0);
                    break;
                case 124:
                    GameFlow.replaceMenuItem(124, 123);
                    GameState.profileOption36 = true;
                    Rules.setRecordField(36, GameState.profileOption36 ? 1 : 0);
                    break;
                case 132:
                    GameState.changeState(39);
                    break;
                case 184:
                    GameFlow.replaceMenuItem(184, 185);
                    GameState.vibrationOn = false;
                    Rules.setRecordValue(34, GameState.vibrationOn ? 1 : 0);
                    break;
                case 185:
                    GameFlow.replaceMenuItem(185, 184);
                    GameState.vibrationOn = true;
                    // Turning vibration on vibrates once for 200 ms.
                    DrawUtil.vibrate(200);
                    Rules.setRecordValue(34, GameState.vibrationOn ? 1 : 0);
                    break;
                case 271:
                    GameState.showMessageBox(0, GuiElements.getText(272), 8, 4);
                    break;
                case 422:
                    GameState.muteAll = !GameState.muteAll;
                    Rules.setButtonEnabled(0, 8, GameState.muteAll);
                    break;
                case 509:
                    GameState.changeState(12);
                    break;
                case 582:
                    GameState.changeState(51);
                    break;
                case 620:
                    GameState.confirmAction();
                    break;
                default:
                    break;
            }
            // Click sound after the action: label 18 plays through FrameRenderer.play(1, 15, …),
            // labels 15, 16 and 17 play none here, and every other label uses playSound(15).
            if ((newLabel) == 18) {
                FrameRenderer.play(1, 15, false, true);
            } else if ((newLabel) != 17
                    && (newLabel) != 15
                    && (newLabel) != 16) {
                GameState.playSound(15,
                        false);
            }
        }
    }

    /**
     * Advances the 30 floating text slots; a slot is live while floatTime > 0. Its delay runs out
     * first; after that each frame takes frameDeltaMs off its remaining time and moves its
     * fixed-point position by speed × toFixedPoint(frameDeltaMs) / 1000, so speeds are per second.
     */
    static void updateFloatingTexts() {
        for (int i = (0); i < 30; ++i) {

            if ((GameState.floatTime[i]) > 0) {

                if ((GameState.floatDelay[i]) > 0) {

                    GameState.floatDelay[i] -= GameLoopBase.frameDeltaMs;
                } else {

                    // the text stays visible until its time is over
                    GameState.floatTime[i] -= GameLoopBase.frameDeltaMs;

                    // position
                    int fspeed_x = (GameState.floatSpeedX[i]);
                    int fspeed_y = (GameState.floatSpeedY[i]);

                    // Example: speed 60 and a 50 ms frame add 60 × toFixedPoint(50) / 1000 to x.
                    GameState.floatX[i] += fspeed_x * GameLoopBase.toFixedPoint(GameLoopBase.frameDeltaMs) / 1000;
                    GameState.floatY[i] += fspeed_y * GameLoopBase.toFixedPoint(GameLoopBase.frameDeltaMs) / 1000;
                }
            }
        }
    }

    /**
     * Claims the first slot whose time is used up and fills it; x and y are stored in fixed point,
     * speeds as given. Returns false, with a log warning, when all 30 slots are live. A time of 0
     * or less leaves the slot free for the next call.
     */
    static boolean addFloatingText(String msg, final int time, final int delay,
                                   int x, int y, int vx, int vy, Sprite img,
                                   int explodeMsgID) {
        for (int i = (0); i < 30; ++i) {

            if ((GameState.floatTime[i]) <= 0) {

                GameState.floatText[i] = (msg);
                GameState.floatTime[i] = ((time));

                GameState.floatDelay[i] = ((delay));
                GameState.floatX[i] = (GameLoopBase.toFixedPoint(x));
                GameState.floatY[i] = (GameLoopBase.toFixedPoint(y));
                GameState.floatSpeedX[i] = ((vx));
                GameState.floatSpeedY[i] = ((vy));
                GameState.floatSprite[i] = ((img));

                GameState.floatExplodeId[i] = ((explodeMsgID));

                return true;
            }
        }

        GameDebug.logLine("WARNING: No Space for a new Floating Combo Point Text. Increase FLOATING_TEXT_CONF.MAX_DATA");
        return false;
    }

    public static void handleMsgboxCharacterEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            GuiElements.disableAllButtons();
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
     * Runs the combo panel on layer 5. State 0 shows it until comboTime reaches comboDuration,
     * then deactivates it with true as third argument; state 1 slides it in at comboSpeed per
     * second until 0; state 2 slides it out until −300, then deactivates it with false.
     */
    static void updateStackPanel5() {
        final int stack_game_counter_id = 5;

        switch (GuiElements.getGuiLayerState(5)) {
            case 0:

                GameState.comboTime += GameLoopBase.frameDeltaMs;
                if (GameState.comboTime >= GameState.comboDuration) {
                    GameState.setScreenActive(5, false, true);
                }

                break;

            case 1:

                GameState.slideState[stack_game_counter_id][2] += GameState.comboSpeed * GameLoopBase.frameDeltaMs / 1000;
                GameState.slideState[stack_game_counter_id][0] = GameLoopBase.fromFixedPoint(GameState.slideState[stack_game_counter_id][2]);

                if (GameState.slideState[stack_game_counter_id][0] >= 0) {
                    GameState.slideState[stack_game_counter_id][0] = 0;
                    GuiElements.setGuiLayerState(5, (byte) 0);

                    GuiElements.getElementField(42, 3, 2);
                    int posY = GuiElements.getElementField(42, 3, 3) + 50;
                    int target = GameState.slideTargets[stack_game_counter_id];
                }

                break;

            case 2:
                GameState.slideState[stack_game_counter_id][2] -= GameState.comboSpeed * GameLoopBase.frameDeltaMs / 1000;
                GameState.slideState[stack_game_counter_id][0] = GameLoopBase.fromFixedPoint(GameState.slideState[stack_game_counter_id][2]);
                if (GameState.slideState[stack_game_counter_id][0] <= -300) {
                    GameState.setScreenActive(5, false, false);
                }
                break;
        }

    }

    /**
     * Character message box setup on layer 4, text in element 3 of screen 39. Unlike the other two
     * boxes it also disables the buttons it does not use: bit 4 enables Yes (5) and No (4) and
     * disables OK (6); otherwise OK alone is enabled. Bit 2 skips all button changes.
     */
    static void enterCharacterScreen() {
        GuiElements.resetGuiLayer(4);
        GuiElements.setLayerInputBlocked(GuiElements.findLayerOfType(GameState.currentMsgBox), true);
        int param = ShopTutorialLogic.getMsgBoxParam();
        int elemID = 3;
        GuiElements.setTextAreaVisible(39,
                elemID, true);
        GuiElements.setTextAreaText(39,
                elemID, GameState.currentMsgBoxText);
        if ((param & 1) != 0) {
            GameState.msgBoxPaused = true;
        }
        if ((param & 2) == 0) {
            if ((param & 4) != 0) {
                Rules.setButtonEnabled(39,
                        5, (true));
                Rules.setButtonEnabled(39,
                        4, (true));
                Rules.setButtonEnabled(39,
                        6, (false));
            } else {
                Rules.setButtonEnabled(39,
                        6, (true));
                Rules.setButtonEnabled(39,
                        5, (false));
                Rules.setButtonEnabled(39,
                        4, (false));
            }
        }
        GuiElements.setGuiLayerState(4, (byte) 0);
    }

    /**
     * Loading screen callback: entry raises loadingActive, blocks input and painting of the
     * current message box screen and starts loading; type 2 steps it and closing ends it.
     */
    public static void handleLoadEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            GameState.loadingActive = true;
            // Both blocks target the screen of the current message box type, so currentMsgBox must
            // be set before entry.
            GuiElements.setLayerInputBlocked(GuiElements.findLayerOfType(GameState.currentMsgBox), true);
            GuiElements.setLayerPaintBlocked(GuiElements.findLayerOfType(GameState.currentMsgBox), true);
            GameState.startLoading();
        }

        if (eventType == 2) {
            GameState.updateLoading();
        }

        if (eventType == 1) {
            GameState.endLoading();
        }
    }

    static void setHudModeStandard() {
        GameState.helpTitle = GuiElements.getText(416);
        GameState.helpNameBase = (10240);
        GameState.helpDescBase = (10241);
        GameState.helpItems = GameState.helpCustomRulesItems;
        GameState.helpMode = (1);
    }

    static void setHudModeAlt() {
        GameState.helpItems = GameState.helpCareerItems;
        GameState.helpTitle = GuiElements.getText(0);
        GameState.helpNameBase = (10372);
        GameState.helpDescBase = (10373);
        GameState.helpMode = (7);

    }

    /**
     * Debug name of a state id for log lines; 46 and ids outside 0–52 get the UNKNOWN text with
     * the number.
     */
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

    /**
     * Frees all 30 floating text slots by zeroing their time; the other slot fields keep old
     * values until addFloatingText overwrites them.
     */
    static void initFloatingComboPoints() {
        GameDebug.logLine("Initializating Floating Combo Points");
        for (int i = (0); i < (30); ++i) {
            GameState.floatTime[i] = (0);
        }

    }

    /**
     * Same three-state slide as updateStackPanel5 but on layer 6, with cardFlipSpeed and
     * cardFlipDuration; when the slide-in reaches 0 the current layer becomes slideTargets[6].
     */
    static void updateCardFlip() {
        final int stack_card_id = 6;

        switch (GuiElements.getGuiLayerState(6)) {
            case 0:
                GameState.cardFlipTime += GameLoopBase.frameDeltaMs;
                if (GameState.cardFlipTime >= GameState.cardFlipDuration) {
                    GameState.setScreenActive(6, false, true);
                }

                break;

            case 1:
                GameState.slideState[stack_card_id][2] += GameState.cardFlipSpeed * GameLoopBase.frameDeltaMs / 1000;
                GameState.slideState[stack_card_id][1] = GameLoopBase.fromFixedPoint(GameState.slideState[stack_card_id][2]);

                // This slide uses slot 1 of slideState, where the combo and tutorial slides use
                // slot 0.
                if (GameState.slideState[stack_card_id][1] >= 0) {
                    GameState.slideState[stack_card_id][1] = 0;
                    GuiElements.setGuiLayerState(6, (byte) 0);
                    GuiElements.setCurrentLayer(GameState.slideTargets[6]);
                }

                break;

            case 2:
                GameState.slideState[stack_card_id][2] -= GameState.cardFlipSpeed * GameLoopBase.frameDeltaMs / 1000;
                GameState.slideState[stack_card_id][1] = GameLoopBase.fromFixedPoint(GameState.slideState[stack_card_id][2]);
                if (GameState.slideState[stack_card_id][1] <= -300) {
                    GameState.setScreenActive(6, false, false);
                }
                break;
        }
    }

    /**
     * Starts the slide-out from position 0; updateStackPanel5 then lowers it to −300.
     */
    static void stopSlide5() {
        GuiElements.setGuiLayerState(5, (byte) 2);
        GameState.slideState[5][2] = 0;
    }

    /**
     * States resetGameBoardState treats as bases: leaving one records it as lastBaseState.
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

    /**
     * Element 5 unlocks a stage through GameFlow.unlockCheatStage; any other input is ignored.
     */
    public static void handleCheatEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            GuiElements.resetAllLayerButtons();
        }

        if (eventType == 5) {
            switch (eventParam) {
                case 5:
                    GameFlow.unlockCheatStage();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes slots 4 and 5, the frame offset and palette drawCard reads (frame 15 + slot 4,
     * palette slot 5 − 1); the position slots 0 and 1 stay untouched.
     */
    static void setCardPosition(int i, int xi, int yi) {
        final int CARD_FRAME = 4;
        final int CARD_PALETTE = 5;

        int[] card = GameState.stackCards[i];
        card[CARD_FRAME] = (xi);
        card[CARD_PALETTE] = ((yi));
    }

    /**
     * Stage select callback: the eight stage buttons sit 3 elements apart from 13, so (id − 13) /
     * 3 gives 0–7 and events 1133–1140. Example: element 22 posts 1136. Painting draws GameFlow's
     * stage select overlay.
     */
    public static void handleMsgboxSmallKeysEvent2(int eventType, int eventParam) {

        if (eventType == 0) {
            GuiElements.resetAllLayerButtons();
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
                    GameState.postEvent(5, 1133
                            + (eventParam
                            - 13) / 3);
                    break;
            }
        }
        if (eventType == 4) {

            GameFlow.drawStageSelectOverlay();
        }
    }

    /**
     * Shop screen callback. Entry resets layer 35 and hides graph item 19. Painting draws the
     * avatar clipped to the top band, refreshes scroll window 3 and, while window 15 is visible,
     * lays out the page row and shows arrows 19 and 20 by page position. Touches on list 62 and
     * the category buttons post events from 1503, 1603, 1703 and 1713 upward.
     */
    public static void handleShopEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            GuiElements.disableAllButtons();
            GuiElements.resetGuiLayer(35);
            GuiElements.setGuiLayerState(35, (byte) 0);
            GuiElements.setGraphItemVisible(61, 19, (false));
        }

        if (eventType == 4) {
            // The avatar is clipped to the band above element 1's y plus 70, then the full clip is
            // restored.
            DrawUtil.setClip(0, 0, ScreenConstants.screenWidth,
                    GuiElements.getElementField(61,
                            1, 3) + 70);
            GameState.avatars[0].draw();
            DrawUtil.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);

            GuiElements.setScrollWindowVisible(61,
                    3,
                    true);

            GuiElements.scrollElement(61,
                    3,
                    0, 0);

            GuiElements.setScrollWindowVisible(61,
                    3,
                    false);

            if (GuiElements.isScrollWindowVisible(61, 15)) {
                int pX, pY;
                GuiElements.getRectAreaBounds(GameState.rectBuffer,
                        61,
                        16);

                // >> binds looser than +, so this is (x2 + x1) / 2, the centre of rect area 16;
                // the same holds for y.
                pX = (GameState.rectBuffer[2]) + (GameState.rectBuffer[0])
                        >> (1);
                pY = (GameState.rectBuffer[3]) + (GameState.rectBuffer[1])
                        >> (1);
                int offsetX = -GuiElements.getElementField(61, 15, 16);
                int offsetY = -GuiElements.getElementField(61, 15, 12);

                // Left/right arrows visibility check
                if (GameState.pageCount > 1) {
                    ShopTutorialLogic.layoutRow(pX, pY,
                            offsetX, offsetY, GameState.pageCount,
                            10, true);

                    // iColumn is pageCount × offsetX / offsetY from the negated fields of element
                    // 15; an offsetY of 0 keeps it at 0. 0 shows only arrow 20, pageCount − 1 or
                    // more only arrow 19, and any value between shows both.
                    int iColumn = 0;
                    if (offsetY != 0) {
                        iColumn = GameState.pageCount * offsetX / offsetY;
                    }

                    if (iColumn == 0) {
                        GuiElements.setGraphItemVisible(61, 19, (false));
                        GuiElements.setGraphItemVisible(61, 20, (true));
                    } else if (iColumn >= (GameState.pageCount - 1)) {
                        GuiElements.setGraphItemVisible(61, 19, (true));
                        GuiElements.setGraphItemVisible(61, 20, (false));
                    } else {
                        GuiElements.setGraphItemVisible(61, 19, (true));
                        GuiElements.setGraphItemVisible(61, 20, (true));
                    }
                } else {
                    GuiElements.setGraphItemVisible(61, 19, (false));
                    GuiElements.setGraphItemVisible(61, 20, (false));
                }
            }
        }

        if (eventType == 5) {
            switch (eventParam) {
                case -3:
                    if (GameState.touchedList == 62) {
                        // 8 elements per shop item; element 0 posts 1503 + item and element 3
                        // posts 1603 + item. Example: touchedItem 19 gives item 2, element 2,
                        // which posts nothing.
                        int iItemIndex = (GameState.touchedItem - 1) / 8;
                        int iItemGUIElem = (GameState.touchedItem - 1) % 8;
                        GameDebug.logLine(new StringBuffer().append("cGame_GUI_NewShop.h:156:Shop item PRESSED!! - iItemIndex:").append(iItemIndex).append("   iItemGUIElem:").append(iItemGUIElem).toString());
                        if (iItemGUIElem == 0) {
                            GameState.postEvent(5, 1503 + iItemIndex);
                        } else if (iItemGUIElem == 3) {
                            GameState.postEvent(5, 1603 + iItemIndex);
                        }
                    }
                    // Sound 16 plays for every list touch, even one outside list 62 or on an
                    // element that posts nothing.
                    GameState.playSound(16, false);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    GameDebug.logLine("cGame_GUI_NewShop.h:104:k_Shop_Button_Cathegory PRESSED!");
                    // Category buttons 5–9 post 1703–1707 and play no sound here.
                    GameState.postEvent(5, 1703
                            + (eventParam - 5));
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    GameDebug.logLine("cGame_GUI_NewShop.h:118:k_Shop_Button_Subcathegory PRESSED!");
                    // Subcategory buttons 10–14 post 1713–1717 and play sound 16.
                    GameState.postEvent(5, 1713
                            + (eventParam - 10));
                    GameState.playSound(16, false);
                    break;
                case 17:
                    // Buttons 17 and 18 rebuild the subcategory lists with argument 0 or 1, post
                    // 1723, activate the avatar and post the current category's event 1703 +
                    // shopCategory again.
                    ShopTutorialLogic.buildSubcategoryLists(0);

                    GameState.postEvent(5, 1723);
                    GameState.avatars[0].activate();

                    GameState.postEvent(5, (1703)
                            + GameState.shopCategory);
                    break;
                case 18:
                    ShopTutorialLogic.buildSubcategoryLists(1);

                    GameState.postEvent(5, 1723);
                    GameState.avatars[0].activate();

                    GameState.postEvent(5, (1703)
                            + GameState.shopCategory);
                    break;
            }
        }

        if (eventType == 1) {
            int screenId = GuiElements.findLayerOfType(GameState.currentMsgBox);
            GameState.setScreenActive(screenId,
                    false, false);
        }
    }

    /**
     * Input step of the stack minigame. confirmPressed is cleared first, so a press only counts on
     * a frame where Rules.isDeviceClassA() holds and OK has no focus. The checks run in order and
     * the first that holds acts: F moves the cursor to the nearest column on the left with a
     * playable card, G to the right, D drops OK focus, E gives OK focus when its button is
     * enabled, A confirms or simulates a touch on OK. Unless F or G moved the cursor, OK focus is
     * dropped whenever its button is disabled.
     */
    static void handleCardNavigation() {
        GameState.confirmPressed = false; // reset the click command
        if (Rules.isDeviceClassF()) {
            if (!GameState.okFocused) {
                // Example with the cursor in column 3: columns 2, 1 and 0 are tried; if none has a
                // card in state 6 or 1 the cursor stays.
                for (int i = GameState.cursorCol - 1; i >= 0; --i) {
                    if (findCardInColumn(i)) {
                        GameState.cursorCol = i;
                        return;
                    }
                }
            }
        } else if (Rules.isDeviceClassG()) {
            if (!GameState.okFocused) {
                for (int i = GameState.cursorCol + 1; i < GameState.stackGrid[1]; ++i) {
                    if (findCardInColumn(i)) {
                        GameState.cursorCol = i;
                        return;
                    }
                }
            }
        } else if (Rules.isDeviceClassD()) {

            GameState.okFocused = false;
        } else if (Rules.isDeviceClassE()
                && !GuiElements.isButtonDisabled(56, 3)) {
            GameState.okFocused = true;
        } else if (Rules.isDeviceClassA()) {
            if (!GameState.okFocused) {
                GameState.confirmPressed = true;
            } else {
                // simulate a touch on the focused button
                GameState.simulateTouch(56,
                        5, 3);
            }
        } else if ((GameDebug.isKeyPressed(18))
                || (GameDebug.isKeyPressed(19))) {
            // When no class matched, keys 18 or 19 simulate a touch on element 7 of screen 0.
            GameState.simulateTouch(0,
                    5,
                    7);
        }

        if (GuiElements.isButtonDisabled(56,
                3)) {
            GameState.okFocused = false;
        }
    }

    /**
     * Standard message box callback: type 2 blinks the continue text, 5 handles keys, 6 sets the
     * box up and closing runs exitSelectScreen.
     */
    public static void handleMsgboxStandardEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            GuiElements.disableAllButtons();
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
     * Handles a standard box button. Sound 14 plays for id 6 and 15 for any other id, even ones
     * not handled. Ids 4, 5 and 6 always pass; 2980 and 2981 only with bit 4 of the box parameter.
     * The result is 0 for 4, 5 and 2980 and 1 for 6 and 2981.
     */
    static void handleMsgboxStandardKeys(int eventParam) {

        if (eventParam == 6) {
            GameState.playSound(14, false);
        } else {
            GameState.playSound(15, false);
        }

        switch (eventParam) {
            case 4:
            case 5:
            case 6:
            case 2980:
            case 2981:
                if ((ShopTutorialLogic.getMsgBoxParam() & 4)
                        != 0 || ((eventParam != 2980)
                        && (eventParam != 2981))) {
                    GuiElements.setLayerMode(11, 1);

                    if (ShopTutorialLogic.getMsgBoxCallbackId() >= 0) {

                        // this method converts YES/NO panels to true/false result
                        int result = (eventParam == 4)
                                || (eventParam == 5)
                                || (eventParam == 2980) ? 0 : 1;
                        GameDebug.logLine(new StringBuffer().append("cGame_GUI_MsgboxStandard.h:193:Sending callback action :").append(result).append("     elemID:").append(eventParam).toString());
                        ShopTutorialLogic.handleMsgBoxClick(result);
                    }

                    GuiElements.setLayerMode(11, 1);
                    ShopTutorialLogic.onTutorialEvent(3);

                    ShopTutorialLogic.advanceMsgQueue();
                }
                break;

        }
    }

    /**
     * Linear search of stackedStates.
     */
    static boolean containsState(int stateId) {
        for (int i = (0); i < (GameState.stackedStates.length); ++i) {
            if ((GameState.stackedStates[i]) == stateId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the achievements list: hides every layer, shows screen 19, caches each achievement's
     * unlocked flag, lays out the list in screen 60 scrolled by screen 59 and computes the icon
     * column. Example: scroll height 300 and icon width 20 give gap 40, 300 / 60 = 5 visible
     * icons, used height 260, scrollTop 20 below element 4's y and maxScrollRows 30 / 5 − 2 = 4.
     * It ends by showing only navigation button 1 and focusing element 0.
     */
    static void initLevelSelect() {
        GuiElements.setAllLayersState(false);

        GuiElements.resetGuiLayer(19);
        GameState.setScreenActive(19,
                true, false);

        // achievUnlocked must be filled before layoutAchievementList, which sizes the list from
        // its length and styles rows by it.
        GameState.achievUnlocked = new boolean[30];
        for (int i = (0); i < 30; ++i) {
            GameState.achievUnlocked[i] = isAchievementUnlocked(i);
        }

        GuiElements.setScrollTargetLayer(59,
                1,
                60);
        layoutAchievementList();

        GameState.scrollAreaHeight = (GuiElements.getElementField(59,
                1,
                6));

        GameState.scrollItemHeight = (GuiElements.getElementField(60,
                0,
                6));

        GameState.iconWidth = (GameState.spriteBank[10].getFrameWidth(34));
        GameState.iconGap = (GameState.iconWidth * 2);
        GameState.visibleIcons = (GameState.scrollAreaHeight / (GameState.iconWidth + GameState.iconGap)) / 1
                - (0);

        int usedHeight = GameState.visibleIcons * (GameState.iconWidth
                + GameState.iconGap) - GameState.iconGap;
        GameState.scrollTop = (((GameState.scrollAreaHeight - usedHeight) / 2)
                + GuiElements.getElementField(59, 4,
                        3));

        GameState.scrollLeft = (GuiElements.getElementField(59, 4, 2));
        GameState.maxScrollRows = ((GameState.achievUnlocked.length / GameState.visibleIcons) / 1
                - 2);

        setFlagsAndStartState(2);
        GameState.focusedElem = 0;
    }

    /**
     * In-game menu callback: as in handleDebriefEvent the chosen label comes from GameFlow after
     * handleMenuClick, and sound 15 plays for every click. Labels 2 and 3 save currentState in
     * returnState before going to states 8 and 44; label 42 only saves it.
     */
    public static void handleMenuSelectEvent(int eventType, int eventParam) {


        if (eventType == 0) {
            GuiElements.resetAllLayerButtons();
        }

        if (eventType == 5) {

            GameFlow.handleMenuClick(eventParam);

            GameState.playSound(15, false);

            switch (GameFlow.getSelectedCardType((true))) {
                case 2:
                    GameState.returnState = GameState.currentState;
                    GameState.changeState(8);
                    break;
                case 3:
                    GameState.returnState = GameState.currentState;
                    GameState.changeState(44);
                    break;
                case 36:
                    openHelpSubScreen(6);
                    GameState.changeState(45);
                    break;
                case 37:
                    GameState.showMessageBox(0, GuiElements.getText(24), 2, 12);
                    break;
                case 42:
                    GameState.returnState = GameState.currentState;
                    break;
                case 58:
                    // Label 58 returns from the stage end and marks the in-game menu closed.
                    GameFlow.returnFromStageEnd();
                    GameState.ingameMenuOpen = false;
                    break;
                case 59:
                    GameState.postEvent(5, 1025);
                    break;
                case 422:
                    GameState.muteAll = !GameState.muteAll;
                    Rules.setButtonEnabled(0,
                            8, (GameState.muteAll));
                    break;
                case 574:
                    final int tutorialValue = GameState.getUnlockCost();
                    // Label 574 shows the unlock cost in a message box: text 660 when
                    // lastBaseState is 36, 37 or 38, otherwise text 656 in mode 1 and 595 in other
                    // modes, each with # replaced by the cost.
                    if ((GameState.lastBaseState != 36) && (GameState.lastBaseState != 37) && (GameState.lastBaseState != 38)) {
                        if (GameRules.getMode() == 1) {
                            GameState.showMessageBox(0,
                                    GuiElements.replaceHashSymbol(GuiElements.getText(656), tutorialValue), 5, 12);
                        } else {
                            GameState.showMessageBox(0,
                                    GuiElements.replaceHashSymbol(GuiElements.getText(595), tutorialValue), 5, 12);
                        }
                    } else {
                        GameState.showMessageBox(0,
                                GuiElements.replaceHashSymbol(GuiElements.getText(660), tutorialValue), 5, 12);
                    }
                    break;
                case 620:
                    GameState.confirmAction();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Switches a stack card to a state and sets its start values. Counting-down states start high
     * (1: 500, 2: 300, 4: 450), counting-up ones start at 0 (3, 5, 7), and 8 starts at a random
     * value between −1000 and 0 so each dealt card starts growing at a different moment. States 2
     * and 3 move the card's position to the centre of the pile, element 2 of screen 56; 3 first
     * saves the old position in slots 9 and 10 as the flight origin. Types such as 0, 6 and 9 only
     * change slot 6.
     */
    static void setCardStateType(int i, final int type) {

        final int CARD_STATE = 6;// card current state
        final int CARD_STATE_TIME = 8;// state time
        final int CARD_STATE_POSITION_X = 0;// screen position x
        final int CARD_STATE_POSITION_Y = 1;// screen position y
        final int CARD_STATE_POSITION_FROM_X = 9;// screen position from x
        final int CARD_STATE_POSITION_FROM_Y = 10;// screen position from y

        int[] card = GameState.stackCards[i];
        // Slot 6 is set before the switch, so any type, even one without a case, takes effect.
        card[CARD_STATE] = type;

        switch (type) {
            case 1:
                card[CARD_STATE_TIME] = 500;
                break;

            case 2:
                card[CARD_STATE_TIME] = 300;
                card[CARD_STATE_POSITION_X] = GuiElements.getElementField(56, 2, 2) + GuiElements.getElementField(56, 2, 5) / 2;
                card[CARD_STATE_POSITION_Y] = GuiElements.getElementField(56, 2, 3) + GuiElements.getElementField(56, 2, 6) / 2;
                GameDebug.logLine("cGame_Minigame_Stack_Card.h:111:STACK_CARD_STATE.UNCOVERING_HINT");
                GameState.playSound(20, false);
                break;

            case 3:
                card[CARD_STATE_POSITION_FROM_X] = card[CARD_STATE_POSITION_X];
                card[CARD_STATE_POSITION_FROM_Y] = card[CARD_STATE_POSITION_Y];

                card[CARD_STATE_POSITION_X] = GuiElements.getElementField(56, 2, 2) + GuiElements.getElementField(56, 2, 5) / 2;
                card[CARD_STATE_POSITION_Y] = GuiElements.getElementField(56, 2, 3) + GuiElements.getElementField(56, 2, 6) / 2;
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
                GameDebug.logLine("cGame_Minigame_Stack_Card.h:119:STACK_CARD_STATE.COVERING");
                GameState.playSound(20, false);
                break;

            case 8:
                card[CARD_STATE_TIME] = -GameDebug.randomRange(0, 1000);
                break;

        }
    }

    static void stopSlide6() {
        GuiElements.setGuiLayerState(6, (byte) 2);
        GameState.slideState[6][2] = 0;
    }

    /**
     * Match screen callback. Buttons post 1154 and 1160–1167, and the four colour buttons also
     * send tutorial event 9. Painting adds two dimmed overlays: in phase 0 the text-169 message
     * when matchState is 2, no player has an unlock and no reward is pending, and a blinking
     * prompt when GameRules.kind is 3 in matchPhase 2. The tutorial ticks after them.
     */
    public static void handleMatchEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            GuiElements.resetAllLayerButtons();
        }
        if (eventType == 5) {
            switch (eventParam) {
                case 22:
                    GameDebug.logLine("cGame_GUI_Match.h:57:k_Match_Button_Ch_Draw PRESSED!");
                    GameState.postEvent(5, 1160);
                    break;

                case 24:
                    GameDebug.logLine("cGame_GUI_Match.h:63:k_Match_Button_Ch_Play PRESSED!");
                    GameState.postEvent(5, 1161);

                    break;
                case 23:
                    GameDebug.logLine("cGame_GUI_Match.h:69:k_Match_Button_Dr_Pass PRESSED!");
                    GameState.postEvent(5, 1162);
                    GameState.playSound(14, false);
                    break;
                case 25:
                    GameDebug.logLine("cGame_GUI_Match.h:76:k_Match_Button_Dr_Play PRESSED!");
                    GameState.postEvent(5, 1163);

                    break;
                case 19:
                    GameDebug.logLine("cGame_GUI_Match.h:17:k_Match_Draw_Pile PRESSED!");
                    GameState.postEvent(5, 1154);
                    break;

                case 26:
                    GameDebug.logLine("cGame_GUI_Match.h:82:k_Match_Button_Color_Blue PRESSED!");
                    GameState.postEvent(5, 1164);
                    ShopTutorialLogic.onTutorialEvent((9));
                    break;
                case 27:
                    GameDebug.logLine("cGame_GUI_Match.h:89:k_Match_Button_Color_Green PRESSED!");
                    GameState.postEvent(5, 1165);
                    ShopTutorialLogic.onTutorialEvent((9));
                    break;
                case 28:
                    GameDebug.logLine("cGame_GUI_Match.h:96:k_Match_Button_Color_Red PRESSED!");
                    GameState.postEvent(5, 1166);
                    ShopTutorialLogic.onTutorialEvent((9));
                    break;
                case 29:
                    GameDebug.logLine("cGame_GUI_Match.h:103:k_Match_Button_Color_Yellow PRESSED!");
                    GameState.postEvent(5, 1167);
                    ShopTutorialLogic.onTutorialEvent((9));
                    break;
            }
        }

        if (eventType == 4) {
            switch (GameState.phase) {
                case 0:

                    if (GameRules.matchState == (2)
                            && GameState.playerUnlocks[0] == 0
                            && GameState.playerUnlocks[1] == 0
                            && GameState.playerUnlocks[2] == 0
                            && GameState.playerUnlocks[3] == 0
                            && GameRules.pendingRewards == (0)) {

                        TextCache.cacheTile(0XAF000000);

                        TextCache.drawTiledRegion((GameLoopBase.currentGraphics), 0, 0,
                                ScreenConstants.screenWidth, ScreenConstants.screenHeight);

                        String chnLocks = (GuiElements.getText(169));
                        // The # in text 169 is replaced by colour name 2 wrapped between the \2
                        // and \0 markers.
                        GameState.textArgs[0] = (new StringBuffer().append("\\2").append(GameState.colorNames[2]).append("\\0").toString());
                        String chnDescLock = (GuiElements.fillPlaceholders(chnLocks, GameState.textArgs, '#'));

                        // The text wraps to three quarters of the screen width and is drawn at the
                        // screen's centre point.
                        GameState.drawWrappedText(1, chnDescLock,
                                (GuiElements.getGuiFont(1).wrapText(chnDescLock, (ScreenConstants.screenWidth - (ScreenConstants.screenWidth >> 2)), 30, false)),
                                (ScreenConstants.halfScreenWidth), (ScreenConstants.halfScreenHeight),
                                0, -1, 3, chnDescLock.length(), -1);

                        // Softkeys appear only when all four seats hold their expected characters.
                        if ((GameState.characterIds[0])
                                == (GameState.expectedCharacters[0])
                                && (GameState.characterIds[1])
                                == (GameState.expectedCharacters[1])
                                && (GameState.characterIds[2])
                                == (GameState.expectedCharacters[2])
                                && (GameState.characterIds[3])
                                == (GameState.expectedCharacters[3])) {
                            GameState.drawSoftkeys(1,
                                    1, (LayoutConstants.bottomPanelY - 30), 3);
                        }
                    }
                    break;

            }
            if (GameRules.kind
                    == (3)
                    && (GameState.matchPhase)
                    == (2)) {

                TextCache.cacheTile(0XAF000000);

                TextCache.drawTiledRegion((GameLoopBase.currentGraphics), 0, 0,
                        ScreenConstants.screenWidth, ScreenConstants.screenHeight);

                // Render the blinking prompt
                if (0 != (System.currentTimeMillis() & 512)) {
                    GameState.drawString(1,
                            GuiElements.getTextAreaText(10, 31),
                            (ScreenConstants.halfScreenWidth), (ScreenConstants.halfScreenHeight) - 30,
                            3, 0);
                    GameState.drawString(1,
                            GuiElements.getText(23),
                            (ScreenConstants.halfScreenWidth), (ScreenConstants.halfScreenHeight) + 30,
                            3, 0);
                }
            }


            // The tutorial ticks on every paint, after the overlays, whatever the phase.
            ShopTutorialLogic.tickTutorial();
        }
    }

    /**
     * Stores earnedPoints as the first result score, awards rewards for the first result state,
     * and only then moves to state 42.
     */
    static void enterLevelSelectCells() {
        GameState.resultScores[0] = (GameState.earnedPoints);
        GameFlow.awardRewards((GameState.resultStates[0]));
        GameState.changeState(42);
    }

    /**
     * Connect minigame callback: entry writes the points and the time, each update refreshes the
     * time and moves floating texts, and painting draws every cell, the cursor arrow and the
     * overlay.
     */
    public static void handleScoreEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            GuiElements.resetAllLayerButtons();
            GuiElements.setTextAreaText(33,
                    4, (GuiElements.getLocalizedText(
                            GameState.earnedPoints)));
            GuiElements.setTextAreaText(33,
                    3, (GuiElements.formatTime(
                            GameState.elapsedTime)));
        }

        if (eventType == 5) {
            switch (eventParam) {
                default:
                    break;
            }
        }
        if (eventType == 2) {
            GuiElements.setTextAreaText(33,
                    3, (GuiElements.formatTime(
                            GameState.elapsedTime)));
            updateFloatingTexts();
        }

        if (eventType == 4) {

            // Cells number connectConfig[0] × connectConfig[1].
            final int w = GameState.connectConfig[0] * GameState.connectConfig[1];
            int i;

            // First all discarded cards
            for (i = (0); i < w; ++i) {
                drawDiscardedCard(i);
            }
            // the cursor arrow left of the cursor cell, set by drawDiscardedCard as the stack's drawCard does
            if (GameState.hintX != -1) {
                Rules.drawSprite(-1, -1, 54, 9, GameState.hintX, GameState.hintY);
                // Only hintX is reset; drawDiscardedCard sets both coordinates again when it draws
                // the cursor cell.
                GameState.hintX = -1;
            }
            paintScreen(GameLoopBase.currentGraphics);

        }
    }

    /**
     * Draws one connect cell; cells with slot 10 non-zero or in state 4 are skipped. The scale is
     * t × 100 / 200 in state 1 (t 50 gives 25) and 100 minus that in state 3, t being slot 8; any
     * scale other than 100 wraps the draw in effect 13.
     */
    static void drawDiscardedCard(int i) {
        int[] card = GameState.connectCells[i];
        int s = 100;
        if (card[10] == 0 && card[6] != 4) {
            if (card[6] == 1) {
                s = card[8] * 100 / 200;
            }
            if (card[6] == 3) {
                s = 100 - card[8] * 100 / 200;
            }
            if (s != 100) {
                PixelEffects.startEffect(13);
                PixelEffects.setParam(13, 1, s);
                PixelEffects.setParam(13, 3, 100);
                PixelEffects.setParam(13, 4, 100);
            }
            Sprite sprite = GameState.spriteBank[70];
            int frame = 15 + card[4];
            sprite.selectPalette(card[5] - 1);
            // Row slot 2 × connectCols + column slot 3 indexes cellPositions; e.g. row 1, column 2
            // with 6 columns gives position 8.
            int[] slot = GameState.cellPositions[card[2] * GameState.connectCols + card[3]];
            // State 2 moves y between the slot (t 0) and slot 11 (t 200): from 20, to 120 and t 50
            // give y = 120 − 100 × 50 / 200 = 95.
            if (card[6] == 2) {
                int fromY = GameState.connectCells[i][11];
                int toY = slot[1];
                int y = toY - (toY - fromY) * GameState.connectCells[i][8] / 200;
                sprite.drawFrame(GameLoopBase.currentGraphics, frame, slot[0], y, 0);
            } else {
                sprite.drawFrame(GameLoopBase.currentGraphics, frame, slot[0], slot[1], 0);
                // Flagged cells get frame 3 of sprite 57; the cursor cell also puts the arrow 20
                // pixels to its left for handleScoreEvent.
                if (card[7] == 1) {
                    GameState.spriteBank[57].drawFrame(GameLoopBase.currentGraphics, 3, slot[0], slot[1], 0);
                    if (i == GameState.connectCursorRow * GameState.connectCols + GameState.connectCursorCol) {
                        GameState.hintX = slot[0] - 20;
                        GameState.hintY = slot[1];
                    }
                }
            }
            if (s != 100) {
                PixelEffects.stopEffect(13);
            }
        }
    }

    /**
     * Reads the bit unlockAchievement sets, with the same word and bit choice; example: type 5
     * tests 32 in achievedLow.
     */
    static boolean isAchievementUnlocked(int iAchievType) {
        GameDebug.assertCondition((iAchievType < 30), new StringBuffer().append(" param error iAchievType ").append(iAchievType).toString());
        final int NUM_ACHIEV_PER_WORD = 31;
        int iWords = -1;
        int iBits = -1;

        int iCompJ = 0;

        if (iAchievType > NUM_ACHIEV_PER_WORD) {
            iWords = GameState.achievedHigh;
            iBits = (1 << (iAchievType - NUM_ACHIEV_PER_WORD));
        } else {
            iWords = GameState.achievedLow;
            iBits = (1 << iAchievType);
        }
        iCompJ = iWords & iBits;

        return (iCompJ != 0);
    }

    /**
     * Small box keys: ids 3, 4 and 5 always pass, 2980 and 2981 only with bit 4 of the parameter.
     * With a callback registered, 3, 4 and 2980 send 0 with sound 15, while 5 and 2981 send 1 with
     * sound 14; without a callback no sound plays.
     */
    static void handleMsgboxSmallKeys(int id) {
        switch (id) {
            case 3:
            case 4:
            case 5:
            case 2980:
            case 2981:
                if ((ShopTutorialLogic.getMsgBoxParam() & 4)
                        != 0 || ((id != 2980)
                        && (id != 2981))) {
                    GuiElements.setLayerMode(12, 1);
                    if (ShopTutorialLogic.getMsgBoxCallbackId() >= 0) {

                        int result;
                        if (id != 3 && id != 4 && id != 2980) {
                            GameState.playSound(14, false);
                            result = 1;
                        } else {
                            GameState.playSound(15, false);
                            result = 0;
                        }

                        GameDebug.logLine(new StringBuffer().append("cGame_GUI_MsgboxSmall.h:167:Sending callback action :").append(result).append("     elemID:").append(id).toString());
                        ShopTutorialLogic.handleMsgBoxClick(result);
                    }

                    GuiElements.setLayerMode(12, 1);
                    ShopTutorialLogic.onTutorialEvent((3));

                    ShopTutorialLogic.advanceMsgQueue();
                }

                break;

        }
    }

    /**
     * Only keyboard context 0 is accepted. x and y are passed to GuiElements.setTextAreaText as its first two
     * arguments.
     */
    static void showKeyboardEntry(int x, int y, int w, String description) {
        int inputChars = ShopTutorialLogic.getMaxInputChars();
        if (inputChars == 0) {
            GameState.keyboardText = description;
            GuiElements.setTextAreaText((x), (y), (GameState.keyboardText));
        } else {
            GameDebug.assertCondition((false), new StringBuffer().append("state_login_Guest - Input msg VKEYBOARD_ENTRY_DONE - Unexpected keyb context (").append(inputChars).append(")").toString());
        }
    }

    /**
     * Fills the special scoring help page of screen 55: labels 20–22, where 21 and 22 reuse text
     * 10320 with # as 20 and 50, then four card faces from sprite 70 and two icons from sprite 59
     * at the positions of elements 8–13.
     */
    static void drawSpecialScoreScreen() {
        GameDebug.logLine("cGame_Help_SubScreen.h:315:help_subScreen_paintSpecialScoreScreen");

        GuiElements.setTextAreaText(55,
                20, (GameState.getText(
                        (10321), (5))));
        GuiElements.setTextAreaText(55,
                21, GuiElements.replaceHashSymbol(
                        GameState.getText((10320), (5)), 20));
        GuiElements.setTextAreaText(55,
                22, GuiElements.replaceHashSymbol(
                        GameState.getText((10320), (5)), 50));

        // Labels 20–22 are shown and refreshed after their text change.
        for (int i = (0); i < (3); ++i) {
            GuiElements.setTextAreaVisible(55,
                    (20 + i), (true));
            GameState.refreshElement(55, (20 + i));
        }

        // helpSprite is reassigned here, so the page sprite chosen by updateStageInfo is replaced
        // until the next page is laid out; each palette is selected right before its frame.
        GameState.helpSprite = GameState.spriteBank[70];
        GameState.helpSprite.selectPalette((2));

        short cardX, cardY;
        cardX = GuiElements.getElementField((55),
                (8), 2);
        cardY = GuiElements.getElementField((55),
                (8), 3);
        GameState.helpSprite.drawFrame(GameLoopBase.currentGraphics, 9, cardX, cardY,
                0);
        GameState.helpSprite.selectPalette((1));

        cardX = GuiElements.getElementField((55),
                (9), 2);
        cardY = GuiElements.getElementField((55),
                (9), 3);
        GameState.helpSprite.drawFrame(GameLoopBase.currentGraphics, 10, cardX, cardY,
                0);
        GameState.helpSprite.selectPalette((3));

        cardX = GuiElements.getElementField((55),
                (11), 2);
        cardY = GuiElements.getElementField((55),
                (11), 3);
        GameState.helpSprite.drawFrame(GameLoopBase.currentGraphics, 11, cardX, cardY,
                0);
        GameState.helpSprite.selectPalette((2));

        cardX = GuiElements.getElementField((55),
                (10), 2);
        cardY = GuiElements.getElementField((55),
                (10), 3);
        GameState.helpSprite.drawFrame(GameLoopBase.currentGraphics, 12, cardX, cardY,
                0);

        GameState.helpSprite = GameState.spriteBank[59];
        GameState.helpSprite.selectPalette((0));

        cardX = GuiElements.getElementField((55),
                (13), 2);
        cardY = GuiElements.getElementField((55),
                (13), 3);
        GameState.helpSprite.drawFrame(GameLoopBase.currentGraphics, 0, cardX, cardY,
                0);

        cardX = GuiElements.getElementField((55),
                (12), 2);
        cardY = GuiElements.getElementField((55),
                (12), 3);
        GameState.helpSprite.drawFrame(GameLoopBase.currentGraphics, 1, cardX, cardY,
                0);

        // hide the placeholder elements the icons were drawn over
        for (int i = (0); i < (6); ++i) {
            GuiElements.setGraphItemVisible(55,
                    (8 + i), (false));
        }
    }

    /**
     * Element −2 closes layer 6, but only once it has finished sliding in (state 0).
     */
    static void handleMsgBoxSpecial(int elemID) {

        switch (elemID) {
            case -2:
                if (GuiElements.getGuiLayerState(6) == 0) {
                    GameState.setScreenActive(6,
                            false, true);

                }
                break;


        }

    }

    /**
     * tutorialSliding stays true until closeTutorialMsgBox clears it.
     */
    static void startSlide3() {
        GuiElements.setGuiLayerState(3,
                (byte) 1);
        GameState.slideState[3][2]
                = (-GameLoopBase.toFixedPoint(700));
        GameState.tutorialSliding = (true);
    }

    /**
     * Tutorial counterpart of exitSelectScreen that also clears tutorialSliding.
     */
    static void closeTutorialMsgBox() {
        GameState.setScreenActive(GuiElements.findLayerOfType(GameState.currentMsgBox),
                false, false);
        GuiElements.setLayerInputBlocked(GuiElements.findLayerOfType(GameState.currentMsgBox), false);

        int param = ShopTutorialLogic.getMsgBoxParam();
        GameDebug.logLine("cGame_GUI_Msgbox_Tutorial.h:226:gui_MsgBoxTutorial_Close()");
        if ((param & 1) != 0) {
            GameDebug.logLine("cGame_GUI_Msgbox_Tutorial.h:231:gui_MsgBoxTutorial_Close() - UNPAUSING");
            GameState.msgBoxPaused = false;
        }
        GameState.tutorialSliding = false;
    }

    /**
     * Draws text over cards. During a flight (state 3) text 281 rises by up to 30 pixels, d = time
     * × 30 / delay, e.g. 325 of 650 ms gives 15; with dualHighlight it is drawn only over the two
     * highlightedCards, shifted by their highlightOffsets. In state 5 text 321 starts a quarter
     * card height above the card and rises 30 more over 1500 ms.
     */
    static void drawCardExtras(int i) {
        int[] card = GameState.stackCards[i];
        switch (card[6]) {
            case 3: {

                int t = computeStackDelay();

                if (card[8] < t) {
                    int d = card[8] * 30 / t;
                    GameState.fonts[1].selectPalette(0);
                    if (GameState.dualHighlight) {
                        for (int p = (0); p
                                < (2); ++p) {
                            if (i
                                    == (GameState.highlightedCards[p])) {
                                GameState.drawString(1, GuiElements.getText(281),
                                        card[0], card[1] - d + GameState.highlightOffsets[p], 3, 0);
                            }
                        }
                    } else {
                        GameState.drawString(1,
                                GuiElements.getText(281),
                                card[0], card[1] - d, 3, 0);
                    }
                }
            }

            break;


            case 5: {

                // Example: card height 80 and 750 ms give 20 + 15 = 35 pixels above the card's y.
                int d = GameState.cardHeight / 4 + card[8] * 30 / 1500;
                GameState.fonts[1].selectPalette(0);

                GameState.drawString(1, GuiElements.getText(321),
                        card[0], card[1] - d, 3, 0);


                break;
            }
        }
    }

    /**
     * Draws one stack card. s is the scale percent for palette 13's zoom effect; 100 means no
     * effect and skips PixelEffects.startEffect/end. faceUp 0 draws the deck back from sprite 84. faceUp 1
     * draws the face from sprite 70, frame 15 + card[4].
     */
    static void drawCard(int i) {
        final int ANIMATION_SCALE_TIME = 250;

        int[] card = GameState.stackCards[i];
        int s, offX, offY;

        s = 100;

        int visible = 0;
        int faceUp = 1;
        int selected = 0;
        int tick = 0;

        offX = 0;
        offY = 0;

        // Landed cards (state 9) are drawn by drawCursor as the pile top instead.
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
                // The flip: from 250 ms up the back is drawn, below 250 the face, each scaled by
                // its distance from 250. State 1 counting 500→0 gives the back at 100 %, 20 % at
                // 300 and 0 at 250, then the face at 20 % at 200 and 100 % at 0; state 7 runs the
                // same curve the other way.
                tick = card[8];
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
                // State 2 counts 300→0, so the face grows from 0 to 100 %.
                s = (300 - tick) * 100 / 300;
                break;
            case 3: {

                // move card from its previous position to the pile
                faceUp = 1;
                visible = 0;
                // The offset from the pile toward the flight origin shrinks to 0 as the timer
                // runs: origin (40, 200), pile (120, 100), delay 650 and time 325 give offsets −40
                // and 50, drawn at (80, 150).
                int animTime = computeStackDelay();
                if (card[8] >= animTime) {
                    // At or past the delay the card is shifted by 500 on both axes.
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
                // Refused cards jitter by −4 to 4 pixels on each paint.
                offX = GameDebug.randomRange(-4, 4);
                offY = GameDebug.randomRange(-4, 4);
                break;
            case 5:
                faceUp = 1;
                GameState.spriteBank[70].getBounds(new int[4], 15 + card[4], card[0] + offX, card[1] + offY, 0);
                break;
            case 6:
                faceUp = 1;
                // selected marks the card under the cursor with slot 7 set; it only places the
                // arrow below.
                selected = card[7] == 1 && i == GameState.cursorRow * GameState.stackGrid[1] + GameState.cursorCol ? 1 : 0;
                break;
            case 8:
                tick = card[8];
                // State 8 starts negative; clamped to 0 the card is drawn at scale 0 until its
                // delay passes, then grows to 100 % at 300 ms.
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
            // The scale s is effect parameter 1, with parameters 3 and 4 at 100.
            PixelEffects.startEffect(13);
            PixelEffects.setParam(13, 1, s);
            PixelEffects.setParam(13, 3, 100);
            PixelEffects.setParam(13, 4, 100);
        }


        if (faceUp != 0) {
            Sprite sprite = (GameState.spriteBank[70]);

            int posX = (15 + card[4]);
            sprite.selectPalette(card[5] - 1);
            sprite.drawFrame(GameLoopBase.currentGraphics, posX, card[0] + offX,
                    card[1] + offY, 0);

            if (visible != 0 && card[7] == (1)) {
                GameState.spriteBank[57].drawFrame(GameLoopBase.currentGraphics, 3, card[0] + offX,
                        card[1] + offY, 0);
            }

            // The arrow is placed only while OK has no focus; handleMinigameStackEvent draws and
            // resets it.
            if (selected != 0 && card[7] == (1) && !GameState.okFocused) {
                GameState.hintX = card[0] + offX - 20;
                GameState.hintY = card[1] + offY;
            }


        } else {
            Sprite sprite = (GameState.spriteBank[84]);


            // Backs use frame 60 of sprite 84 with the palette of the current deckStyle.
            sprite.selectPalette(GameState.deckStyle);
            sprite.drawFrame(GameLoopBase.currentGraphics, 60, card[0] + offX,
                    card[1] + offY, 0);

            if (visible != 0 && card[7] == (1)) {
                GameState.spriteBank[57].drawFrame(GameLoopBase.currentGraphics, 3, card[0] + offX,
                        card[1] + offY, 0);
            }
        }

        // Each startEffect above is matched here, so the effect covers only this card.
        if (s != (100)) {
            PixelEffects.stopEffect(13);
        }
    }

    public static void handleLevelUpEvent(int eventType, int eventParam) {

        if (eventType == 0) {
            GuiElements.resetAllLayerButtons();
        }
        if (eventType == 5) {
            GameDebug.logLine("cGame_GUI_LevelUp.h:13:LEVELUP START_GUI_MESSAGE_HANDLER(GUI_MESSAGE_INPUT_EVENT)");
            switch (eventParam) {
                default:
                    break;
            }
        }
    }

    /**
     * Appends to the display queue; achievQueueSize must be below achievQueue.length, otherwise
     * the store throws ArrayIndexOutOfBoundsException.
     */
    static void queueAchievement(int iAchievIndex) {
        GameState.achievQueue[GameState.achievQueueSize] = (iAchievIndex);
        GameState.achievQueueSize++;
    }

    /**
     * Removes and returns the oldest entry by shifting every slot left; the last slot keeps its
     * value. On an empty queue it returns slot 0 as it is and achievQueueSize becomes negative.
     */
    static int popAchievementQueue() {
        int iReturn = GameState.achievQueue[0];
        for (int i = (1); i < (GameState.achievQueue.length); ++i) {
            (GameState.achievQueue)[i - 1] = (GameState.achievQueue)[i];
        }
        GameState.achievQueueSize--;
        return iReturn;
    }

    /**
     * Layer 6 callback: type 2 moves it, input handles element −2, and 6 and 7 start its slide in
     * or out.
     */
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
     * Loads the tables, then the ACHIEVEMENTS record. No record means a fresh reset, which is also
     * marked for saving. Otherwise the 4 version bytes are skipped without comparison and 25 ints
     * plus one int per queue slot are read in the order saveAchievements writes them, so both
     * methods must change together.
     */
    public static void loadAchievements() {
        byte buf[];
        int pos = 0;


        loadAchievementData();
        buf = TextCache.readRecord("ACHIEVEMENTS");

        if (buf == (null)) {
            resetAchievements();
        } else {
            // skip the stored version bytes
            pos += 4;
            GameState.achievedLow = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.achievedHigh = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.achievStat03 = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.achievStat04 = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.achievStat05 = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.achievStat06 = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.achievStat07 = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.achievStat08 = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.achievStat09 = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.achievStat10 = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.achievStat11 = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.achievStat12 = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.achievStat13 = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.achiev26Progress = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.achievStat15 = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.modePlayed1 = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.modePlayed2 = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.modePlayed3 = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.modePlayed4 = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.modePlayed5 = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.achiev29Flags = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.achievStat22 = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.rankValue = DrawUtil.readInt(buf, pos);
            pos += 4;
            // The queue size sits inside the header, before achiev27Progress, matching the write
            // order.
            GameState.achievQueueSize = DrawUtil.readInt(buf, pos);
            pos += 4;
            GameState.achiev27Progress = DrawUtil.readInt(buf, pos);
            pos += 4;

            // Reads as many queue entries as the array currently holds; the record must have been
            // written with the same length.
            for (int i = (0); i < ((GameState.achievQueue).length);
                 ++i) {
                GameState.achievQueue[i] = DrawUtil.readInt(buf, pos);
                pos += 4;
            }
        }
    }

    /**
     * Loads reward table 25 and goal table 26 from pack /6 and drops disabled rows;
     * checkAchievement and grantAchievementReward index the filtered tables. The pack is closed
     * after both loads.
     */
    static void loadAchievementData() {
        GameLoopBase.openPack("/6");

        GameState.achievRewards = ((int[][]) (int[][]) GameLoopBase.loadData(25));
        GameState.achievGoals = ((int[][]) (int[][]) GameLoopBase.loadData(26));

        GameState.achievRewards = GuiElements.removeDisabledRows(GameState.achievRewards);
        GameState.achievGoals = GuiElements.removeDisabledRows(GameState.achievGoals);

        GameLoopBase.closePack();
    }

    /**
     * Builds {0, major, minor, micro} from the MIDlet-Version property, split at the first and
     * last dot: "1.2.3" gives {0, 1, 2, 3}. Each part is cast to byte, so values above 127 wrap. A
     * version with a single dot makes the middle substring start past its end, which throws
     * StringIndexOutOfBoundsException.
     */
    public static byte[] getVersionBytes() {
        byte[] version = new byte[4];

        String is = ((MIDlet) GloftUNO3.midlet).getAppProperty("MIDlet-Version");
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
     * Writes the record only when something changed since the last flush; the counter is cleared
     * before saving.
     */
    static void flushAchievementsIfDirty() {
        if ((GameState.achievDirty) > 0) {
            GameState.achievDirty = (0);
            saveAchievements();
        }
    }

    /**
     * Marks the achievement data changed; flushAchievementsIfDirty saves once however many calls
     * came before.
     */
    static void incrementAchievementCounter() {
        GameState.achievDirty++;
    }

    /**
     * Builds the scrolling achievement list in screen 60 by cloning the first row's 5 elements
     * once per further achievement. Row i is shifted down by i × spacing and gets title text 437 +
     * i and description 476 + i in text areas 4 + 5i and 5 + 5i. The scroll range of element 1 of
     * screen 59 then covers the total height minus one row and the view height.
     */
    static void layoutAchievementList() {
        int iNum = GameState.achievUnlocked.length;

        int iItemHeight = 0;
        int iItemWidth = 0;

        int iItemLeftY = 0;
        int iItemLeftX = 0;
        int iYOffset = 0;
        int iXOffset = 0;


        GuiElements.resetLayerElements(60);
        // paintElement fills rectBuffer with inclusive bounds {x1, y1, x2, y2} of the first row's
        // element at offset 2, giving position and size; rect area 0 then gives the row spacing.
        GuiElements.paintElement(GameState.rectBuffer, 60, GameState.achievFirstElem + 2);
        iItemLeftX = (GameState.rectBuffer[0]);
        iItemLeftY = (GameState.rectBuffer[1]);
        iItemHeight = ((GameState.rectBuffer[3]) - iItemLeftY) + 1;
        iItemWidth = ((GameState.rectBuffer[2]) - iItemLeftX) + 1;

        GameDebug.logLine(new StringBuffer().append("cGame_Achievements.h:72:iItemLeftY:").append(iItemLeftY).append("  iItemHeight:").append(iItemHeight).toString());
        GuiElements.getRectAreaBounds(GameState.rectBuffer, 60, 0);
        //default spacing is the item size
        iYOffset = ((GameState.rectBuffer[3]) - (iItemLeftY));
        iXOffset = ((GameState.rectBuffer[2]) - (iItemLeftX));
        iYOffset += 0;
        GameState.achievItemSpacing = (iYOffset);


        //force load widgets
        int pos = GuiElements.getLayerElementCount(60);
        // Element arrays grow by 5 per extra row before cloning, so new rows start at the old
        // element count held in pos.
        GuiElements.resizeElementArrays(60,
                GuiElements.getLayerElementCount(60) + 5 * ((iNum) - 1));

        int iScrollHeight = iItemLeftY - GuiElements.getElementField(59,
                1,
                3);
        int iDeltaLeftY = 0;
        int iDeltaLeftX = 0;
        int iTotalHeight = 2
                * iScrollHeight
                + iItemHeight;
        for (int iItemIndex = (0); iItemIndex < iNum; ++iItemIndex) {

            // i % 1 is always 0, so every row takes the column-0 branch and the list is one column
            // wide.
            int iColumn = iItemIndex % 1;


            if (iItemIndex > 0) //copy from the first item
            {
                for (int e = (0); e < 5; ++e) {

                    // The clone of element e of row 0 goes to pos and gets its y (field 3) and x
                    // (field 2) shifted by the row's delta.
                    GuiElements.cloneElement(60, (GameState.achievFirstElem + e), pos);

                    GuiElements.setElementField(60,
                            pos, 3, GuiElements.getElementField(60,
                            GameState.achievFirstElem + e, 3) + iDeltaLeftY);
                    GuiElements.setElementField(60, pos, 2, GuiElements.getElementField(60, GameState.achievFirstElem + e, 2) + iDeltaLeftX);

                    ++pos;
                }
            }

            GuiElements.setTextAreaText(60, 4 + iItemIndex * 5,
                    GuiElements.getText(437 + iItemIndex));
            GuiElements.setTextAreaText(60,
                    5 + iItemIndex * 5,
                    GuiElements.getText(476 + iItemIndex));

            if (iColumn == (0)) {
                iTotalHeight += iYOffset;
                iDeltaLeftY += iYOffset;
                iDeltaLeftX = 0;

            } else {
                iDeltaLeftX += iXOffset;
            }
        }
        // Example: row top 40, scroll area top 30, row height 50, spacing 60, 30 rows and view
        // 300: the total starts at 2 × 10 + 50 = 70, grows to 1870, and the scroll extent is 1870
        // − 60 − 300 = 1510.
        iScrollHeight = iTotalHeight - iYOffset - GuiElements.getElementField(59,
                1,
                6);
        GuiElements.setScrollRange(59,
                1, 0, -iScrollHeight, 0, 0);
        GameDebug.logLine(new StringBuffer().append("cGame_Achievements.h:144:iScrollAreaHeight:").append(iScrollHeight).append("  iItemDistanceY:").append(iYOffset).toString());
        GuiElements.setElementField(59,
                1,
                17,
                0);

        // Rows are styled only after all clones exist.
        for (int j = (0); j < iNum; ++j) {
            drawAchievementRow(j);
        }
    }

    /**
     * Enters state 48 only while the display queue holds an entry.
     */
    static void showAchievementPrompt() {
        if ((GameState.achievQueueSize) > 0) {
            GameState.changeState(48);
        }
    }

    /**
     * Bookkeeping over currentState, previousState and nextState. It plays sound 0 when heading to
     * state 4 from a state outside stackedStates and isOverlayState and not 12, 48, 32 or 52, or
     * from 17 or 42, then records in navigationBack where Back from nextState leads. It stops
     * after the sound when the current state is −1, the table is missing, or the current entry is
     * −2.
     */
    static void resetGameBoardState() {

        GameDebug.logLine(new StringBuffer().append("cGame_GUI_Menu_Topbar.h:303:s_game_prev_state = ").append(GameState.previousState).toString());
        GameDebug.logLine(new StringBuffer().append("cGame_GUI_Menu_Topbar.h:304:s_game_state = ").append(GameState.currentState).toString());
        GameDebug.logLine(new StringBuffer().append("cGame_GUI_Menu_Topbar.h:305:s_game_next_state = ").append(GameState.nextState).toString());

        if (((GameState.nextState) == 4
                && !(containsState(GameState.currentState))
                && !(isOverlayState(GameState.currentState))
                && (GameState.currentState) != 12 && GameState.currentState != 48 && GameState.currentState != 32 && GameState.currentState != 52
        ) || ((GameState.nextState) == 4
                && (GameState.previousState) == 17)
                || ((GameState.nextState) == 4
                && (GameState.previousState) == 42)) {
            GameState.playSound(0, false);
        }
        // debugGoToMatch 1 turns on the debug match path.
        boolean bGoToMatchDebugMode = (GameState.debugGoToMatch == 1) ? true : false;

        if (GameState.currentState != -1 && GameState.navigationBack != null && GameState.navigationBack[GameState.currentState] != -2) {
            // Leaving a base state records it; if the next state is stacked it goes back to that
            // base and nothing else is updated.
            if (isOverlayState(GameState.currentState)) {
                GameState.lastBaseState = (GameState.currentState);
                GameState.inStackedState = (false);
                if (containsState(GameState.nextState)) {
                    GameState.navigationBack[GameState.nextState] = (GameState.lastBaseState);
                    return;
                }
            }
            // Leaving a stacked state remembers it as lastStackedState; on the debug match path
            // every stacked state is pointed back to the base instead and the method ends.
            if (containsState(GameState.currentState)) {
                if (bGoToMatchDebugMode) {
                    restorePreviousStates();
                    return;
                }
                GameState.lastStackedState = (GameState.currentState);
                GameState.inStackedState = (true);
            }

            // States 4, 21, 29, 31 and 35 keep their table entries.
            switch (GameState.nextState) {
                case 4:
                case 21:
                case 29:
                case 31:
                case 35:
                    break;
                case 8:
                    // State 8 goes back to 17 when opened from there, else to the last stacked
                    // state unless that is 8 itself, else to the base.
                    if (GameState.currentState == (17)) {
                        GameState.navigationBack[8] = 17;
                    } else if (GameState.inStackedState) {
                        if ((GameState.lastStackedState) != 8) {
                            GameState.navigationBack[8] = (GameState.lastStackedState);
                        }
                    } else {
                        GameState.navigationBack[8] = (GameState.lastBaseState);
                    }
                    break;
                case 44:
                    // State 44 goes back to 8 when opened from it; from any state but 45 channel 1
                    // is stopped and Back leads to 17; from 45 the entry is kept.
                    if ((GameState.currentState) == 8) {
                        GameState.navigationBack[44] = 8;
                    } else if ((GameState.currentState) != 45) {
                        FrameRenderer.stopChannel(1);
                        GameState.navigationBack[44] = 17;
                    }
                    break;
                default:
                    if ((GameState.nextState) >= (0)) {
                        // Moving between two stacked states chains them, usually next → current
                        // and current → base or previousState; moving into a state that is not
                        // stacked sets next → current, e.g. from 39 to a non-stacked 40 sets
                        // navigationBack[40] = 39.
                        if (containsState(GameState.nextState)) {
                            if (containsState(GameState.nextState)
                                    && containsState(GameState.currentState)) {
                                if (bGoToMatchDebugMode) {
                                    GameState.navigationBack[GameState.currentState] = (GameState.lastBaseState);
                                    GameState.navigationBack[GameState.nextState] = (GameState.currentState);
                                } else if (containsState(GameState.previousState)) {
                                    if (bGoToMatchDebugMode) {
                                        GameState.navigationBack[GameState.nextState] = (GameState.lastBaseState);
                                    } else {
                                        GameState.navigationBack[GameState.currentState] = (GameState.lastBaseState);
                                        GameState.navigationBack[GameState.nextState] = (GameState.currentState);
                                    }
                                } else if ((GameState.previousState) == (GameState.nextState)) {
                                    // Returning to previousState keeps the chain as it is when the
                                    // current state already points back to it.
                                    if ((GameState.navigationBack[GameState.currentState]) != (GameState.previousState)) {
                                        GameState.navigationBack[GameState.currentState] = (GameState.lastBaseState);
                                        GameState.navigationBack[GameState.nextState] = (GameState.currentState);
                                    }
                                } else {
                                    GameState.navigationBack[GameState.nextState] =
                                            ((GameState.currentState) == 8) ?
                                                    (GameState.lastBaseState)
                                                    : (GameState.currentState);
                                    GameState.navigationBack[GameState.currentState] = (GameState.previousState);
                                }
                            }
                        } else {
                            GameState.navigationBack[GameState.nextState] = (GameState.currentState);
                        }
                    }
                    break;
            }
        }
    }

    static void s_unlockPackCustomizationState() {
    }

    /**
     * Resets stack minigame input: no pending confirm, no animation flag, OK unfocused, cursor at
     * row iState and column 0.
     */
    static void resetGameBoardStateFrom(int iState) {
        GameState.confirmPressed = false;
        GameState.memoryAnimating = false;

        GameState.okFocused = (false);
        GameState.cursorRow = (iState);
        GameState.cursorCol = (0);
    }

    /**
     * Styles row iItemRow through its 5 elements from achievFirstElem + 5 × row: field 5 of
     * elements +1 and +2 becomes 47, field 6 of element +1 is 44 when unlocked and 45 when locked,
     * and field 6 of element +2 takes the row's achievPalettes entry. Example: first element 10,
     * row 2 gives elements 21 and 22.
     */
    static void drawAchievementRow(int iItemRow) {
        final int iTotalAchievements = 5;
        int iFromAchievID;
        iFromAchievID = (GameState.achievFirstElem
                + iItemRow * iTotalAchievements);

        //compute the GUI toggle element's pallete
        int iRwPallete = GameState.achievUnlocked[iItemRow] ? 44 : 45;

        // draw top and botom lines
        GuiElements.setElementField(60,
                iFromAchievID + 2, 5,
                47);
        GuiElements.setElementField(60,
                iFromAchievID + 1, 5,
                47);

        GuiElements.setElementField(60,
                iFromAchievID + 1, 6,
                iRwPallete);

        GuiElements.setElementField(60,
                iFromAchievID + 2, 6,
                GameState.achievPalettes[iItemRow]);
    }

    /**
     * Adds the reward row's coin amount when it is positive and stores the new total under
     * coinsKey, then checks the coin-total achievements 23–25, records the index and shows layer
     * 18. The coin checks run even when nothing was added.
     */
    static void grantAchievementReward(int iAchievIndex) {
        // Give award(s)
        int iType = GameState.achievRewards[iAchievIndex][0];
        if (iType > 0) {
            GameState.coins += iType;
            Rules.setRecordValue(GameState.coinsKey, GameState.coins);
        }

        checkAchievement(23, GameState.coins);
        checkAchievement(24, GameState.coins);
        checkAchievement(25, GameState.coins);

        GameState.lastAchievement = (iAchievIndex);
        GuiElements.setLayerShownOld(18, true);
    }

    /**
     * Writes the ACHIEVEMENTS record: 4 version bytes, 25 ints (100 bytes), then one int per queue
     * slot, 104 + 4 × queue length bytes in all; each write helper returns the next position.
     * loadAchievements reads the same order.
     */
    static void saveAchievements() {
        byte buf[];

        int pos = 0;
        byte[] version = getVersionBytes();

        buf = new byte[104 + GameState.achievQueue.length * 4];

        pos = DrawUtil.writeByte(buf, pos, version[0]);
        pos = DrawUtil.writeByte(buf, pos, version[1]);
        pos = DrawUtil.writeByte(buf, pos, version[2]);
        pos = DrawUtil.writeByte(buf, pos, version[3]);
        pos = DrawUtil.writeInt(buf, pos, GameState.achievedLow);
        pos = DrawUtil.writeInt(buf, pos, GameState.achievedHigh);
        pos = DrawUtil.writeInt(buf, pos, GameState.achievStat03);
        pos = DrawUtil.writeInt(buf, pos, GameState.achievStat04);
        pos = DrawUtil.writeInt(buf, pos, GameState.achievStat05);
        pos = DrawUtil.writeInt(buf, pos, GameState.achievStat06);
        pos = DrawUtil.writeInt(buf, pos, GameState.achievStat07);
        pos = DrawUtil.writeInt(buf, pos, GameState.achievStat08);
        pos = DrawUtil.writeInt(buf, pos, GameState.achievStat09);
        pos = DrawUtil.writeInt(buf, pos, GameState.achievStat10);
        pos = DrawUtil.writeInt(buf, pos, GameState.achievStat11);
        pos = DrawUtil.writeInt(buf, pos, GameState.achievStat12);
        pos = DrawUtil.writeInt(buf, pos, GameState.achievStat13);
        pos = DrawUtil.writeInt(buf, pos, GameState.achiev26Progress);
        pos = DrawUtil.writeInt(buf, pos, GameState.achievStat15);
        pos = DrawUtil.writeInt(buf, pos, GameState.modePlayed1);
        pos = DrawUtil.writeInt(buf, pos, GameState.modePlayed2);
        pos = DrawUtil.writeInt(buf, pos, GameState.modePlayed3);
        pos = DrawUtil.writeInt(buf, pos, GameState.modePlayed4);
        pos = DrawUtil.writeInt(buf, pos, GameState.modePlayed5);
        pos = DrawUtil.writeInt(buf, pos, GameState.achiev29Flags);
        pos = DrawUtil.writeInt(buf, pos, GameState.achievStat22);
        pos = DrawUtil.writeInt(buf, pos, GameState.rankValue);
        pos = DrawUtil.writeInt(buf, pos, GameState.achievQueueSize);
        pos = DrawUtil.writeInt(buf, pos, GameState.achiev27Progress);

        // for each entry
        for (int i = (0); i < ((GameState.achievQueue).length); ++i) {
            pos = DrawUtil.writeInt(buf, pos, GameState.achievQueue[i]);
        }
        //write to file
        TextCache.writeRecord(("ACHIEVEMENTS"), buf);
    }

    /**
     * Character box counterpart of exitSelectScreen.
     */
    static void leaveCharacterLoginScreen() {
        GameState.setScreenActive(GuiElements.findLayerOfType(GameState.currentMsgBox),
                false, false);
        GuiElements.setLayerInputBlocked(GuiElements.findLayerOfType(GameState.currentMsgBox), false);

        int param = ShopTutorialLogic.getMsgBoxParam();
        if ((param & 1) != 0) {
            GameState.msgBoxPaused = false;
        }
    }

    /**
     * Tests one achievement type against value or stored counters and unlocks it when its goal is
     * met; after the switch the data is marked dirty even when nothing changed. Types 0–4 need
     * enough total menus (venueTable[type + 1][0]) or that menu unlocked; 5–11 unlock at once;
     * 12–19 and 20–25 compare value with goal rows 0–7 and 11–16; 26 and 27 count calls up to goal
     * rows 20 and 21; 28 collects modes 1–5; 29 needs values 3 and 4; 30–32 need rankValue equal
     * to goal rows 24–26.
     */
    static void checkAchievement(int iAchievType, int value) {
        GameDebug.logLine(new StringBuffer().append("cGame_AchievementMgr.h:253:Checking achievement ").append(iAchievType).append(":")
                .append(value).toString());
        switch (iAchievType) {
            case 0:
                GameDebug.logLine(new StringBuffer().append("cGame_AchievementMgr.h:260:isVenueUnlocked(1):").append(GuiElements.isMenuUnlocked(1))
                        .toString());
                // Example for type 0: with 5 menus and a goal of 8 it unlocks only if menu 1 is
                // already unlocked.
                if (GuiElements.getTotalMenuCount() < GameState.venueTable[1][0] && !GuiElements.isMenuUnlocked(1)) {
                    break;
                }
                unlockAchievement(iAchievType);
                break;
            case 1:
                GameDebug.logLine(new StringBuffer().append("cGame_AchievementMgr.h:271:isVenueUnlocked(2):").append(GuiElements.isMenuUnlocked(2))
                        .toString());
                if (GuiElements.getTotalMenuCount() < GameState.venueTable[2][0] && !GuiElements.isMenuUnlocked(2)) {
                    break;
                }
                unlockAchievement(iAchievType);
                break;
            case 2:
                if (GuiElements.getTotalMenuCount() < GameState.venueTable[3][0] && !GuiElements.isMenuUnlocked(3)) {
                    break;
                }
                unlockAchievement(iAchievType);
                break;
            case 3:
                if (GuiElements.getTotalMenuCount() < GameState.venueTable[4][0] && !GuiElements.isMenuUnlocked(4)) {
                    break;
                }
                unlockAchievement(iAchievType);
                break;
            case 4:
                if (GuiElements.getTotalMenuCount() < GameState.venueTable[5][0] && !GuiElements.isMenuUnlocked(5)) {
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
            case 12:
                // Example: value 10 against goal 8 unlocks type 12; value 7 does nothing.
                if (value >= GameState.achievGoals[0][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 13:
                if (value >= GameState.achievGoals[1][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 14:
                if (value >= GameState.achievGoals[2][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 15:
                if (value >= GameState.achievGoals[3][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 16:
                if (value >= GameState.achievGoals[4][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 17:
                if (value >= GameState.achievGoals[5][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 18:
                if (value >= GameState.achievGoals[6][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 19:
                if (value >= GameState.achievGoals[7][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 20:
                if (value >= GameState.achievGoals[11][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 21:
                if (value >= GameState.achievGoals[12][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 22:
                if (value >= GameState.achievGoals[13][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 23:
                if (value >= GameState.achievGoals[14][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 24:
                if (value >= GameState.achievGoals[15][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 25:
                if (value >= GameState.achievGoals[16][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 26:
                // The counter stops at its goal, so later calls neither count nor unlock again.
                if (GameState.achiev26Progress < GameState.achievGoals[20][0]) {
                    GameState.achiev26Progress++;
                    if ((GameState.achiev26Progress) >= (GameState.achievGoals[20][0])) {
                        unlockAchievement(iAchievType);
                    }
                }
                break;
            case 27:
                if (GameState.achiev27Progress < GameState.achievGoals[21][0]) {
                    GameState.achiev27Progress++;
                    if ((GameState.achiev27Progress) >= (GameState.achievGoals[21][0])) {
                        unlockAchievement(iAchievType);
                    }
                }
                break;
            case 28:
                // Once all five modes are flagged nothing more is recorded; values outside 1–5 are
                // ignored.
                if (GameState.modePlayed1 != 0 && GameState.modePlayed2 != 0 && GameState.modePlayed3 != 0
                        && GameState.modePlayed4 != 0 && GameState.modePlayed5 != 0) {
                    break;
                }
                switch (value) {
                    case 1:
                        GameState.modePlayed1 = 1;
                        break;
                    case 2:
                        GameState.modePlayed2 = 1;
                        break;
                    case 3:
                        GameState.modePlayed3 = 1;
                        break;
                    case 4:
                        GameState.modePlayed4 = 1;
                        break;
                    case 5:
                        GameState.modePlayed5 = 1;
                        break;
                    default:
                        break;
                }
                if (GameState.modePlayed1 == 1 && GameState.modePlayed2 == 1 && GameState.modePlayed3 == 1
                        && GameState.modePlayed4 == 1 && GameState.modePlayed5 == 1) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 29:
                if (GameState.achiev29Flags < GameState.achievGoals[23][0]) {
                    // Value 3 sets bit 2 and value 4 sets bit 1; both, in either order, unlock it.
                    // The outer check compares the flags word itself with goal row 23.
                    if (value == 3) {
                        GameState.achiev29Flags |= 2;
                    }
                    if (value == 4) {
                        GameState.achiev29Flags |= 1;
                    }
                    if ((GameState.achiev29Flags & 2) != 0 && (GameState.achiev29Flags & 1) != 0) {
                        unlockAchievement(iAchievType);
                    }
                }
                break;
            case 30:
                // The two comparisons together mean rankValue equals the goal.
                if (GameState.rankValue <= GameState.achievGoals[24][0] && GameState.rankValue >= GameState.achievGoals[24][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 31:
                if (GameState.rankValue <= GameState.achievGoals[25][0] && GameState.rankValue >= GameState.achievGoals[25][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            case 32:
                if (GameState.rankValue <= GameState.achievGoals[26][0] && GameState.rankValue >= GameState.achievGoals[26][0]) {
                    unlockAchievement(iAchievType);
                }
                break;
            default:
                GameDebug.assertCondition(false, new StringBuffer().append(" Unknown type ").append(iAchievType).toString());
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

    /**
     * Hooks GameFlow.updateSplash runs when the splash is confirmed, before it leaves the splash.
     * Like the hooks above they have nothing to do in this build.
     */
    static void onSplashConfirm() {
    }

    static void onSplashConfirm2() {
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
        GameState.updateTopbar(false);
    }

    /**
     * Resets one card: slots 0/1 position, 2 row, 3 column, 4 frame offset (drawn as frame 15 +
     * it), 5 palette (used minus 1), 6 state 0, 7 flag cleared, 8 timer 0, and 9/10 the flight
     * origin, set equal to the position.
     */
    static void initStackCard(int index, int row, int column, int x, int y, int frame, int palette) {
        int[] card = GameState.stackCards[index];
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

    /**
     * Shows or hides labels 20–22 of screen 55; field 7 of elements 14–19 is set to 0 in both
     * cases.
     */
    static void setHelpLabelsVisible(boolean visible) {
        for (int i = 0; i < 3; i++) {
            GuiElements.setTextAreaVisible(55, 20 + i, visible);
        }
        for (int i = 0; i < 6; i++) {
            GuiElements.setElementField(55, 14 + i, 7, 0);
        }
    }

    /**
     * While text area 3 of screen 11 is visible, shows text 23 when resumeTime modulo 500 is 200
     * or more and clears it otherwise: 300 ms on, 200 ms off.
     */
    static void blinkContinuePrompt() {
        if (GuiElements.isTextAreaVisible(11, 3)) {
            if (GameLoopBase.resumeTime % 500 >= 200) {
                GuiElements.setTextAreaText(11, 3, GuiElements.getText(23));
            } else {
                GuiElements.setTextAreaText(11, 3, null);
            }
        }
    }

    /**
     * Opens the combo panel (layer 5) for duration ms with text 618 showing count. Counts of 6 and
     * above switch fields 6 and 8 of elements 0–3 to an alternate style. Sound 24 plays unless
     * spareCounter is 6, 7 or 11, and combo achievements 20–22 are checked only offline with
     * GameRules.kind 0.
     */
    static void showComboCounter(int count, int duration) {
        GameState.comboCount = count;
        GameState.comboDuration = duration;
        GameState.comboTime = 0;
        GameState.setScreenActive(5, true, true);
        GuiElements.setTextAreaText(42, 2, GuiElements.replaceHashSymbol(GuiElements.getText(618), GameState.comboCount));
        if (GameState.showMultiplier) {
            GuiElements.setTextAreaVisible(42, 1, true);
            // The multiplier line, text 616 followed by 100 × scoreRatio, appears once per
            // showMultiplier request and clears the flag.
            GuiElements.setTextAreaText(42, 1, new StringBuffer().append(GuiElements.getText(616)).append(GuiElements.getLocalizedText(100 * GameState.players[0].scoreRatio)).toString());
            GameState.showMultiplier = false;
        }
        if (count >= 6) {
            GuiElements.setElementField(42, 0, 6, 2);
            GuiElements.setElementField(42, 0, 8, 1);
            GuiElements.setElementField(42, 3, 8, 3);
            GuiElements.setElementField(42, 2, 8, 3);
            GuiElements.setElementField(42, 1, 8, 3);
        } else {
            GuiElements.setElementField(42, 0, 6, 0);
            GuiElements.setElementField(42, 0, 8, 0);
            GuiElements.setElementField(42, 3, 8, 0);
            GuiElements.setElementField(42, 2, 8, 0);
            GuiElements.setElementField(42, 1, 8, 0);
        }
        if (GameRules.spareCounter != 6 && GameRules.spareCounter != 7 && GameRules.spareCounter != 11) {
            GameState.playSound(24, false);
        }
        if (!GameState.networkGame && GameRules.kind == 0) {
            checkAchievement(20, count);
            checkAchievement(21, count);
            checkAchievement(22, count);
        }
    }

    /**
     * Maps a help page to its topic setup; an unknown page leaves the previous topic in place.
     */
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
                GameState.setupChatHelp();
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
     * Tries each column once, starting at the cursor column and wrapping: with 5 columns and the
     * cursor in 3 the order is 3, 4, 0, 1, 2. The first hit also sets cursorRow through
     * findCardInColumn; with no hit the cursor stays.
     */
    static void moveCursorToNextCard() {
        for (int i = 0; i < GameState.stackGrid[1]; i++) {
            int column = (i + GameState.cursorCol) % GameState.stackGrid[1];
            if (findCardInColumn(column)) {
                GameState.cursorCol = column;
                return;
            }
        }
    }

    /**
     * Memory minigame callback. Entry picks a 2 × 4 grid and switches to memoryGridSize once the
     * stage's career record is above 0 or the group is not 0; the record key is careerRecordBase +
     * group × 5 + stage, e.g. group 0, stage 2 gives base + 2. Update shows memoryTimer. Painting
     * draws cells, two effects and two animations, then resets memoryHover to −1 before drawing
     * each cell's overlay.
     */
    public static void handleMinigameMemoryEvent(int eventType, int eventParam) {
        if (eventType == 0) {
            GuiElements.resetAllLayerButtons();
            GameState.memoryRows = 2;
            GameState.memoryColumns = 4;
            int stageKey = GameRules.groupIndex * 5 + GameState.stageIndex;
            if (Rules.getRecordValue(GameState.careerRecordBase + stageKey) > 0 || GameRules.groupIndex != 0) {
                GameState.memoryRows = GameState.memoryGridSize[0];
                GameState.memoryColumns = GameState.memoryGridSize[1];
            }
        }
        if (eventType == 2) {
            GuiElements.setTextAreaText(27, 1, GuiElements.formatTime(GameState.memoryTimer));
        }
        if (eventType == 5) {
            switch (eventParam) {
                default:
                    break;
            }
        }
        if (eventType == 4) {
            int count = GameState.memoryRows * GameState.memoryColumns;
            for (int i = 0; i < count; i++) {
                ShopTutorialLogic.drawCell(i);
            }
            for (int i = 0; i < 2; i++) {
                if (GameState.memoryEffects[i] != null && GameState.memoryEffects[i].getAliveCount() > 0) {
                    GameState.memoryEffects[i].render(GameLoopBase.currentGraphics, GameState.spriteBank[71], 1, 0, 0, false);
                }
                if (GameState.memoryAnimations[i] != null && GameState.memoryAnimations[i].getAnimation() >= 0) {
                    GameState.memoryAnimations[i].render();
                    GameState.memoryAnimations[i].advanceAnimation(GameLoopBase.frameDeltaMs);
                }
            }
            GameState.memoryHover = -1;
            for (int i = 0; i < count; i++) {
                ShopTutorialLogic.drawItemOverlay(i);
            }
        }
    }

    static void hidePopup0() {
        GameState.popup0Visible = false;
    }

    static void hidePopup1() {
        GameState.popup1Visible = false;
    }

    static void hidePopup2() {
        GameState.popup2Visible = false;
    }

    static void hidePopup3() {
        GameState.popup3Visible = false;
    }

    /**
     * Draws each visible seat popup through screen 37 and counts its timer down by frameDeltaMs. A
     * popup whose timer runs out is hidden but still drawn on that frame. Popups are drawn in
     * order 0, 2, 1, 3, each rewriting fields 5 and 6 of element 0 and the text before its draw.
     */
    static void drawPlayerPopups() {
        if (GameState.popup0Visible) {
            GameState.popup0Timer -= GameLoopBase.frameDeltaMs;
            if (GameState.popup0Timer <= 0) {
                hidePopup0();
            }
            // Each popup is placed relative to the avatar of seatOf(seat): seat 0 sits 150 right
            // of and 170 above it; the other seats use their own offsets and field 6 values.
            int x = GameState.avatars[GameState.seatOf(0)].posX + 150;
            int y = GameState.avatars[GameState.seatOf(0)].posY - 170;
            GuiElements.setElementField(37, 0, 5, 2);
            GuiElements.setElementField(37, 0, 6, 13);
            GuiElements.setTextAreaText(37, 1, GuiElements.getText(GameState.popup0Text));
            GameState.drawScreenAt(37, x, y);
        }
        if (GameState.popup2Visible) {
            GameState.popup2Timer -= GameLoopBase.frameDeltaMs;
            if (GameState.popup2Timer <= 0) {
                hidePopup2();
            }
            int x = GameState.avatars[GameState.seatOf(2)].posX - 140;
            int y = GameState.avatars[GameState.seatOf(2)].posY + 50;
            GuiElements.setElementField(37, 0, 5, 2);
            GuiElements.setElementField(37, 0, 6, 10);
            GuiElements.setTextAreaText(37, 1, GuiElements.getText(GameState.popup2Text));
            GameState.drawScreenAt(37, x, y);
        }
        if (GameState.popup1Visible) {
            GameState.popup1Timer -= GameLoopBase.frameDeltaMs;
            if (GameState.popup1Timer <= 0) {
                hidePopup1();
            }
            int x = GameState.avatars[GameState.seatOf(1)].posX + 130;
            int y = GameState.avatars[GameState.seatOf(1)].posY + 50;
            GuiElements.setElementField(37, 0, 5, 2);
            GuiElements.setElementField(37, 0, 6, 11);
            GuiElements.setTextAreaText(37, 1, GuiElements.getText(GameState.popup1Text));
            GameState.drawScreenAt(37, x, y);
        }
        if (GameState.popup3Visible) {
            GameState.popup3Timer -= GameLoopBase.frameDeltaMs;
            if (GameState.popup3Timer <= 0) {
                hidePopup3();
            }
            int x = GameState.avatars[GameState.seatOf(3)].posX - 170;
            int y = GameState.avatars[GameState.seatOf(3)].posY - 20;
            GuiElements.setElementField(37, 0, 5, 2);
            GuiElements.setElementField(37, 0, 6, 10);
            GuiElements.setTextAreaText(37, 1, GuiElements.getText(GameState.popup3Text));
            GameState.drawScreenAt(37, x, y);
        }
    }

    static void setHudModeProfile() {
        GameState.helpItems = (GameState.helpPowersItems);
        GameState.helpTitle = GuiElements.getText(418);
        GameState.helpNameBase = (10284);
        GameState.helpDescBase = (10285);
        GameState.helpMode = (4);
    }

    static void setHudModeStatus() {
        GameState.helpItems = (GameState.helpSpecialItems);
        GameState.helpTitle = GuiElements.getText(36);
        GameState.helpNameBase = (10322);
        GameState.helpDescBase = (10323);
        GameState.helpMode = (6);
    }
}
