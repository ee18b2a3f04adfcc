/*
 * Holds the static game-flow routines of a four-seat card game and its stage career: screen
 * drivers called with a sub-function code (0 enter, 1 light re-enter, 2 update, 3 paint, 4 leave,
 * 5 input), match setup, the per-frame match update and rendering, round scoring, the debriefing
 * tally, menu paging, a card fly-in effect and sprite load scheduling. All state lives in static
 * fields of GameState and GameRules, which these methods read and change in place. startMatch must
 * run before updateMatchState and renderState, createBackBuffer before paintBackground,
 * initCardArrays before requestTurn, and initMenuFromZone before addMenuItem and
 * layoutMenuEntries.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameFlow {

    /**
     * Resets the match state fields to their defaults and drops the references
     * to the gameplay animation sprites.
     */
    static void resetMatchState() {
        // Clearing activeCard releases updateTurnState and drawTurnAnimation, which both return
        // early while activeCard is non-null and still animating, so a new match never waits on a
        // card from the previous one.
        GameState.activeCard = null;
        GameRules.mode3 = -1;

        // startMatch only allocates a FrameRenderer when the field is null, so nulling these gives
        // the next match fresh renderers with no leftover animation. hints[4], hints[5],
        // powerSprite, powerFlashSprite and effectRenderer are not touched here; startMatch reuses
        // those objects and only resets their sprite and position.
        GameState.skipSprite = null;
        GameState.colorWheelSprite = null;
        // pickedColor 0 means no value has been picked; updateTurnState applies a pick only when
        // this is non-zero, and clears it back to 0 once applied.
        GameState.pickedColor = 0;
        GameState.effectSprite = null;
        GameState.turnIndicator = null;
        GameState.turnArrow = null;
        GameState.colorChoiceSprite = null;
        GameState.messageSprite = null;
        // badges is dropped as a whole array, so startMatch builds all four badge renderers again.
        // updateButtons, renderHud and allButtonsIdle read badges without a null check and rely on
        // startMatch running after this reset.
        GameState.badges = null;
        GameState.challengeSprite = null;
        GameState.unoSprite = null;
        GameState.hints[0] = null;
        GameState.hints[1] = null;
        GameState.hints[2] = null;
        GameState.hints[3] = null;
        GameState.hud = null;
        GameState.roundWinner = null;

        // These flags start every match false; with unoCaught false the phase 17 handler in
        // updateMatchState takes the countdown path rather than the caught branch.
        GameState.matchFlagB = false;
        GameState.chainPending = false;
        GameState.matchFlagD = false;
        GameState.matchFlagE = false;
        GameState.unoCaught = false;
        GameState.matchFlagG = false;
        GameState.matchFlagH = false;

        // Zero makes updatePlayerStats show the combo counter again as soon as the local player's
        // move count first exceeds 1 in the new match, since it only shows it when the count
        // differs from lastComboShown.
        GameState.lastComboShown = 0;
        GameState.lastComboShown2 = 0;
    }

    /**
     * Drives the cheat screen.
     *
     * @param i State sub-function (0=enter, 1=enter light, 2=update, 3=paint)
     */
    public static void processCheatState(int i) {
        // Sub-functions 0 and 1 run the same setup; only 0 clears the layer states a second time
        // after the unlocked rows are counted.
        if (i == 0) {
            GameDebug.logLine("gamestate_cheat.h:13:gamestate ks_cheat k_enter");

            GuiElements.setAllLayersState(false);
            GuiElements.resetGuiLayer(0);
            GameState.setScreenActive(0, true, true);
            GuiHandlers.setFlagsAndStartState(256);
            // cheatStage is the count returned by countUnlockedRows(true). The update step
            // re-reads it every frame and prints it in text area 4 of layer 57, and
            // unlockCheatStage turns it into a venue and a stage.
            GameState.cheatStage = ShopTutorialLogic.countUnlockedRows(true);
            GuiElements.setAllLayersState(false);

            // cheatReturnsToState false makes handleCheatInput leave through pushState until
            // unlockCheatStage sets it. cheatStagePoints -1 means no forced stage points, so
            // getStagePoints and the tally use the real scores until applyStageSettings stores a
            // value.
            GameState.cheatReturnsToState = false;
            GameState.cheatStagePoints = -1;
            GameState.forcedTurnScore = 0;
            // resetVenue schedules sprite 11 and then runs a load and free pass over every sprite
            // slot, so the sprites not scheduled at this point are released before the cheat
            // screen shows.
            resetVenue();
            // Puts the key highlight on the cheat buttons of layer 57; handleCheatInput moves it
            // with the up and down key classes and touches cheatButtons[highlightIndex] on
            // confirm.
            Rules.resetHighlight(57, GameState.cheatButtons, -2);
        }
        if (i == 1) {
            GameDebug.logLine("gamestate_cheat.h:31:gamestate ks_cheat k_enter");

            GuiElements.setAllLayersState(false);
            GuiElements.resetGuiLayer(0);
            GameState.setScreenActive(0, true, true);
            GuiHandlers.setFlagsAndStartState(256);
            GameState.cheatStage = ShopTutorialLogic.countUnlockedRows(true);

            GameState.cheatReturnsToState = false;
            GameState.cheatStagePoints = -1;
            GameState.forcedTurnScore = 0;
            resetVenue();
            Rules.resetHighlight(57, GameState.cheatButtons, -2);
        }

        if (i == 2) {
            // Re-read every update so the number shown follows unlocks made while the screen is
            // open.
            GameState.cheatStage = ShopTutorialLogic.countUnlockedRows(true);
            GuiElements.updateLayerAnimations(57);
            GuiElements.setTextAreaText(57, 4, GuiElements.getLocalizedText(GameState.cheatStage));
            handleCheatInput();
        }

        // Paint only clears the GUI layer stack, and only while cheat mode is on.
        if (i == 3 && GameState.cheatActive) {
            GuiElements.clearGuiLayerStack();
        }
    }

    /**
     * Draws the HUD panel of a player that is still in the match: the token
     * meter and, while the turn timer runs, the timer icon.
     *
     * @param iPlayerID Index of the player
     */
    static void drawPlayerPanel(int iPlayerID) {
        int iTrashPileLength;
        int iMaxTrash;

        // playerSlot is the Cursor of this seat; its lane is the seat's hand list that initPlayers
        // bound to it.
        Cursor playerSlot = GameState.players[iPlayerID];

        // Nothing is drawn for a seat whose lane is flagged dirty or that is out of the match
        // (turnState 2), so its avatar, power meter and timer icon all disappear together.
        if (playerSlot.lane.dirty || playerSlot.turnState == 2) {
            return;
        }

        // Clip to a 94 px wide strip around the avatar so draw() cannot paint over the neighbouring
        // panels. The full-screen clip is restored on the next line.
        DrawUtil.setClip(GameState.avatars[iPlayerID].posX - 51, 0, 94, GameState.avatars[iPlayerID].posY - 9);
        GameState.avatars[iPlayerID].draw();
        DrawUtil.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);

        // activePower -1 means the seat holds no power token. startMatch sets it from the token
        // the player chose for seat 0 and from the stage table for seats 1 to 3.
        if (playerSlot.activePower != -1) {
            int[] tempTimerArray;

            Sprite progressBarMeterSprite = GameState.spriteBank[194];

            int current_value = 0;
            // The meter maximum for power type p is tokenMeterMax[2 + p], the same entry
            // startMatch uses to fill an AI seat's meter at the start of the match.
            iMaxTrash = GameState.tokenMeterMax[2+playerSlot.activePower];

            // Filled width = progress * full width of frame 5 / maximum. With progress 30, a 60 px
            // frame and a maximum of 90 this gives 20 px; progress above the maximum is capped at
            // the full frame width just below.
            iTrashPileLength = playerSlot.powerProgress*GameState.spriteBank[194].getFrameWidth(5)/iMaxTrash;

            if(iTrashPileLength > GameState.spriteBank[194].getFrameWidth(5))
            {
                iTrashPileLength = GameState.spriteBank[194].getFrameWidth(5);
            }

            current_value  = playerSlot.powerProgress;

            tempTimerArray = new int[4];

            int constantOffsetX = 0;

            // A seat with turnState 0 gets its meter 32 px further right than the other seats;
            // every frame and clip below uses the same shifted X.
            if(GameState.players[iPlayerID].turnState==0)
            	constantOffsetX += 32;

            // getBounds fills tempTimerArray with the screen rectangle of frame 5 at the meter
            // position; element 0, the frame's left edge, is where the fill starts and where the
            // clip is cut.
            GameState.spriteBank[194].getBounds(tempTimerArray, 5, GameState.avatars[iPlayerID].posX + constantOffsetX, GameState.avatars[iPlayerID].posY + 5, 0);

            if(current_value > iMaxTrash){
                current_value = iMaxTrash;
            }

            // Draw order builds the meter: frame 7 as the empty bar, frame 5 clipped to left edge
            // + filled width as the fill, frame 6 as the marker at the fill's edge, then the power
            // icon frame on top. The clip goes back to full screen in between so later drawing is
            // not cut off.
            progressBarMeterSprite.drawFrame(GameLoopBase.currentGraphics, 7, GameState.avatars[iPlayerID].posX + constantOffsetX, GameState.avatars[iPlayerID].posY + 5, 0);

            DrawUtil.setClip(0, 0, tempTimerArray[0] + iTrashPileLength, ScreenConstants.screenHeight);

            progressBarMeterSprite.drawFrame(GameLoopBase.currentGraphics, 5, GameState.avatars[iPlayerID].posX + constantOffsetX, GameState.avatars[iPlayerID].posY + 5, 0);

            DrawUtil.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);

            // The edge marker is skipped at zero progress, so an empty meter shows only the bar
            // and the icon.
            if(playerSlot.powerProgress > 0){
                progressBarMeterSprite.drawFrame(GameLoopBase.currentGraphics, 6, tempTimerArray[0]+iTrashPileLength, GameState.avatars[iPlayerID].posY + 5, 0);
            }

            progressBarMeterSprite.drawFrame(GameLoopBase.currentGraphics, 0+playerSlot.activePower, GameState.avatars[iPlayerID].posX+constantOffsetX, GameState.avatars[iPlayerID].posY + 5 + (iPlayerID == 0 ? 0 : 0), 0);
        }

        // isTimerActive is true during the countdown and also during the negative cooldown, so the
        // icon stays up until the timer climbs back to exactly zero.
        if (isTimerActive()) {
            int iIndex;
            if (GameState.turnTimer <= 0){
                iIndex = 33;
            }
            else{
                // The frame index rises as time runs out: 15000 ms left gives 32 - 8 = 24, raised
                // to the minimum 25; 7500 ms gives 28; 1 ms gives 32. At zero and through the
                // cooldown the frame is 33.
                iIndex= 32 - (GameState.turnTimer * 8 / 15000);
            }

            if (iIndex > 33) {
                iIndex = 33;
            }
            if (iIndex < 25) {
                iIndex = 25;
            }
            // In the last 5 seconds the icon blinks: whenever clockMs % 500 is above 150 (349 of every
            // 500 steps) frame 33 replaces the countdown frame.
            if (GameState.turnTimer < 5000 && GameState.clockMs % 500 > 150){
                iIndex = 33;
            }

            // The chosen frame goes into field 6 of element 17 of layer 10. The item is made
            // visible only for this one draw and hidden again right after, so the regular layer
            // pass never paints it on its own.
            GuiElements.setElementField(10, 17, 6, iIndex);
            GuiElements.setGraphItemVisible(10, 17, true);
            GameState.drawGraphItem(10, 17, 0, 0);
            GuiElements.setGraphItemVisible(10, 17, false);
        }

    }

    /**
     * Drives the stage select screen: builds the stage buttons of the selected
     * venue, shows their stars and handles stage selection.
     *
     * @param i State sub-function (0=enter, 1=enter light, 2=update, 3=paint, 4=leave, 5=input)
     */
    public static void updateStageSelect(int i) {

        if (i == 0) {

            // Full entry clears the unlock animation, the marker and the selection flags, then
            // rebuilds the five stage buttons of the selected venue from scratch.
            GameState.stageUnlockAnim = null;
            GameState.stageUnlockPending = false;
            GameState.stageMarker = null;
            GameState.stageHighlighted = false;
            GameState.stageSelected = false;

            GuiElements.setAllLayersState(false);
            GuiHandlers.setFlagsAndStartState(34);
            GuiElements.resetGuiLayer(29);
            GameState.setScreenActive(29, true, false);
            GameState.setScreenActive(33, true, false);

            // Loads the selected venue's background sprite (76 + venue) and frees the other five
            // venue sprites, before drawVenueBackground at the end of this step draws into the
            // back buffer.
            initVenueMenu(GameRules.groupIndex);

            GameState.onStageSelectEnter();

            // Text area 7 gets the venue name from text 204 + venue, the same table showVenue
            // uses; text area 1 shows the two counts joined by a slash.
            GuiElements.setTextAreaText(28, 7, GuiElements.getText(204 + GameRules.groupIndex));
            GuiElements.setTextAreaText(28, 1, GuiElements.getLocalizedText(GuiElements.getTotalMenuCount()) + "/" + GuiElements.getLocalizedText(GuiElements.getDefaultRowHeight()));

            GuiElements.setElementField(28, 5, 7, 0);

            GuiHandlers.refreshDisplay();

            // a_index is read before the element arrays grow, so it points at the first new
            // element and the clones are appended after all existing ones.
            int a_index = GuiElements.getLayerElementCount(28);
            // Element 13 is stage 0's button; its fields 7 and 9 get 0 and 1 and field 13 gets 2 *
            // venue + 2, so venue 2 gives 6.
            GuiElements.setElementField(28, 13, 7, GameRules.groupIndex * 0);
            GuiElements.setElementField(28, 13, 9, GameRules.groupIndex * 0 + 1);
            GuiElements.setElementField(28, 13, 13, GameRules.groupIndex * 2 + 2);

            // Stage 0 uses the existing elements 13..15; the other four stages need 4 x 3 = 12 new
            // ones. Stage s then uses elements 13 + 3s .. 15 + 3s, as stageButtons records.
            GuiElements.resizeElementArrays(28, GuiElements.getLayerElementCount(28) + 12);
            GuiElements.setElementField(28, 2, 2, GuiElements.getElementField(28, 2, 2) + 0);
            for (int stage = 0; stage < 5; stage++) {
                GameState.stageButtons[stage] = 13 + stage * 3;
                if (stage == 0)
                    continue;
                // clone the first stage's three elements for every other stage
                for (int newElem = 0; newElem < 3; newElem++)
                {
                    // Fields 2 and 3 are the element's X and Y; each clone keeps the source's Y
                    // and gets a new X.
                    short offseta = GuiElements.getElementField(28, 13 + newElem, 2);
                    short offsetb = GuiElements.getElementField(28, 13 + newElem, 3);
                    GuiElements.cloneElement(28, 13 + newElem, a_index);
                    // X for stage s is x0 + (W - 2 * x0) * s / 4, spreading the five stages evenly
                    // from x0 to W - x0. With W 240 and x0 20, stage 2 lands at 20 + 200 * 2 / 4 =
                    // 120 and stage 4 at 220.
                    GuiElements.setElementField(28, a_index, 2, offseta + (ScreenConstants.screenWidth - 2 * offseta) * stage / 4 + stage * 0);
                    GuiElements.setElementField(28, a_index, 3, offsetb);
                    // Only the first element of each cloned triple, the stage button, gets fields
                    // 7, 9 and 13 set to 0, 1 and 1.
                    if (newElem == 0) {
                        GuiElements.setElementField(28, a_index, 7, GameRules.groupIndex * 0);
                        GuiElements.setElementField(28, a_index, 9, GameRules.groupIndex * 0 + 1);
                        GuiElements.setElementField(28, a_index, 13, GameRules.groupIndex * 0 + 1);
                    }
                    a_index++;
                }
            }

            // Highlight and first visible stage start at stage 0; showVenueInfo places the marker
            // relative to firstVisibleStage.
            GameState.firstVisibleStage = 0;
            GameState.highlightIndex = 0;
            GameState.stageEventPending = false;

            // Element 15 + 3s is stage s's star graphic, shown only for unlocked stages with the
            // earned stars as frame. Element 13 + 3s is the button, whose fields 6, 8 and 10 take
            // the stage type from column 0 when unlocked and 12 when locked.
            for (int i5 = 0; i5 < 5; i5++) {
                boolean valide = GuiElements.isStageUnlocked(GameRules.groupIndex, i5);

                GuiElements.setGraphItemVisible(28, 15 + i5 * 3, valide);
                GuiElements.setElementField(28, 15 + i5 * 3, 6, 0 + getStageStars(GameRules.groupIndex, i5));

                int updated;
                if (valide)
                    updated = GameState.careerStages[GameRules.groupIndex][i5][0];
                else
                    updated = 12;

                GuiElements.setElementField(28, 13 + i5 * 3, 6, updated);
                GuiElements.setElementField(28, 13 + i5 * 3, 8, updated);
                GuiElements.setElementField(28, 13 + i5 * 3, 10, updated);
            }

            // Releases the pressed look of the highlighted button, which is stage 0 at this point.
            Rules.setButtonPressed(28, 13 + GameState.highlightIndex * 3, false);

            // The record stageScoreBase + venue holds the stage whose unlock should be animated,
            // as awardRewards and unlockCheatStage write it; a value of -1 or lower means there is
            // none.
            int aD = Rules.getRecordValue(GameState.stageScoreBase + GameRules.groupIndex);
            GameState.stageSparklesActive = false;
            GameDebug.logLine("gamestate_stage_select_compact.h:223:needsToAnimateNewStage " + aD + " s_iSelectedVenue " + GameRules.groupIndex);
            if (aD > -1) {
                // While the unlock animation plays, the first selection event is held back through
                // stageEventPending; the update step posts it once the animation is done.
                GameState.startStageUnlockAnim(aD);
                GameState.stageEventPending = true;
            }
            else {
                // Without an animation stage highlightIndex (0) is selected at once: event 1133
                // reaches the input step, which calls showVenueInfo for it.
                GameState.postEvent(5, 1133 + GameState.highlightIndex);
            }

            GameState.selectedStageUnlocked = false;
            GameState.stageInfoShown = false;

            // The venue background is drawn once into the back buffer here; paint blits it with
            // paintBackground every frame instead of redrawing it.
            GameLoopBase.setClipRect(GameState.boardGraphics, 0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            GameState.drawVenueBackground(GameRules.groupIndex, GameState.boardGraphics);

        }

        if (i == 1) {
            GameDebug.logLine("gamestate_stage_select_compact.h:258:STAGE_SELECT_COMPACT k_enter_light");

            // Light re-entry keeps the buttons built on full entry and only reactivates layers 29
            // and 33 without resetting them.
            GameState.stageUnlockAnim = null;
            GuiElements.setAllLayersState(false);
            GuiHandlers.setFlagsAndStartState(34);
            GuiElements.activateLayerNoInit(29);
            GuiElements.activateLayerNoInit(33);

            if (GameState.stageInfoShown) {

            }

            GameState.onStageSelectEnter();
            // When a stage was selected before leaving, the marker is rebuilt on that stage's
            // button with the stage type as animation and the button's field 11 as palette.
            if (GameState.stageSelected) {

                GameState.stageMarker = new FrameRenderer(GameState.spriteBank[7], -100, -100);
                GameState.stageMarker.setAnimation(GameState.careerStages[GameRules.groupIndex][GameState.stageIndex][0], -1);
                short buttonX = GuiElements.getElementField(28, 13 + GameState.stageIndex * 3, 2);
                short buttonY = GuiElements.getElementField(28, 13 + GameState.stageIndex * 3, 3);
                GameState.stageMarker.setPosition(buttonX, buttonY);
                GameDebug.logLine("GetParamValue(k_gameStageSelect_Compact, k_StageSelect_Compact_Button_Stage1 + (s_iSelectedStage*STAGE_NUM_GUI_ELEMS), BUTTON_PALETTEHIGHLIGHTED)=" + GuiElements.getElementField(28, 13 + GameState.stageIndex * 3, 11));
                GameState.stageMarker.setPalette(GuiElements.getElementField(28, 13 + GameState.stageIndex * 3, 11));
            }

            // An unlock animation that was still pending restarts with animation 1.
            if (GameState.stageUnlockPending) {
                GameState.startStageUnlockAnim(1);
            }

            GuiElements.setTextAreaText(28, 1,
                    GuiElements.getLocalizedText(GuiElements.getTotalMenuCount())+"/"+GuiElements.getLocalizedText(GuiElements.getDefaultRowHeight()));

            GuiHandlers.refreshDisplay();
            // The highlight comes back from what restoreHighlight keeps for the current state, and
            // the held-back selection event is dropped.
            GameState.highlightIndex = Rules.restoreHighlight(GameState.currentState);
            GameState.stageEventPending = false;
            GameLoopBase.setClipRect(GameState.boardGraphics, 0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            GameState.drawVenueBackground(GameRules.groupIndex, GameState.boardGraphics);
        }

        if (i == 5) {

            // Input messages come from postEvent and GUI clicks: 1 goes back, 5 confirms the
            // selected stage, and 1133 to 1137 select stages 0 to 4.
            int iInputMsg = GameState.inputMsg;
            switch (iInputMsg) {
                case 1:
                    GameState.changeState(GuiHandlers.getBackNavigationState());
                    GameState.setMenuReturn(12);
                    break;

                case 5:
                    // tryEnterStage checks the ticket cost and either starts the stage or shows a
                    // notice; stageIndex was set by the last selection message.
                    tryEnterStage(GameRules.groupIndex, GameState.stageIndex);
                    break;

                case 1133:
                case 1134:
                case 1135:
                case 1136:
                case 1137:
                    // stageIndex = message - 1133, so message 1135 selects stage 2, and
                    // showVenueInfo fills the info panel for it.
                    GameState.stageIndex = iInputMsg - 1133;
                    GameState.stageSelected = true;
                    showVenueInfo(GameState.stageIndex);
                    break;

                default:
                    break;
            }

        }

        if (i == 2) {

            GuiElements.drawLayersUntilModal();
            // Queued message boxes take all key input while shown; stage navigation waits until
            // they are closed.
            if (ShopTutorialLogic.hasQueuedMsgBoxes()) {
                ShopTutorialLogic.handleMenuInput();
            }
            else {
                // Key navigation starts only once no unlock animation is running; the held-back
                // selection event is posted once, on the first such frame, and then cleared.
                if (GameState.stageUnlockAnim == null || (GameState.stageUnlockAnim != null && GameState.stageUnlockAnim.isDone())) {
                    if(GameState.stageEventPending){
                        GameState.postEvent(5, 1133 + GameState.highlightIndex);
                        GameState.stageEventPending = false;
                    }
                    handleStageNav();
                }
            }
            // Marker, unlock animation and sparkles advance by the frame time here;
            // drawStageSelectOverlay draws them.
            if (GameState.stageMarker != null) {
                GameState.stageMarker.advanceAnimation(GameLoopBase.frameDeltaMs);
            }

            if(GameState.stageUnlockAnim != null)
                GameState.stageUnlockAnim.advanceAnimation(GameLoopBase.frameDeltaMs);

            if(GameState.stageSparklesActive)
                GameState.stageSparkles.update(GameLoopBase.frameDeltaMs);

            // Text area 2 blinks while an unlocked stage is highlighted: it shows when fpsAccum %
            // 800 is 300 or more, so 500 of every 800 steps are visible.
            if(GameState.stageHighlighted)
                GuiElements.setTextAreaVisible(28, 2, (GameLoopBase.fpsAccum%800)>=300);
        }
        if (i == 3) {
            // The back buffer with the venue is blitted first and the GUI layers go on top; a
            // queued message box also gets its key hint.
            paintBackground(GameLoopBase.currentGraphics);
            GuiElements.clearGuiLayerStack();
            if (ShopTutorialLogic.hasQueuedMsgBoxes()) {
                Rules.showKeyHintAt(GameState.msgBoxScreens[GameState.msgBoxType], GameState.msgBoxButtons[GameState.msgBoxType], GameState.highlightIndex);
            }
        }
        if (i == 4) {
            // The unlock animation is stopped on leave so it does not keep running behind the next
            // screen.
            if (GameState.stageUnlockAnim != null) GameState.stageUnlockAnim.stop();
            GuiElements.setAllLayersState(false);
        }
    }

    /**
     * Adds the value of the cards each player still holds to the player's score
     * at the end of a round. In team mode the winner's partner gets the same score.
     */
    public static void updateScores() {
        GameDebug.logLine("gamestate_debriefing_tally.h:1149:Score_UpdateScore()");

        // The winner starts as roundWinner.playerIndex; the loop then looks for the seat whose
        // Cursor equals roundWinner and takes that seat number when found.
        int iWinnerIndex = GameState.roundWinner.playerIndex;
        GameDebug.logLine("gamestate_debriefing_tally.h:1152:Default winner: "+iWinnerIndex);
        for(int iX = 0; iX < 4; iX++)
        {
            if(GameState.roundWinner.equals(GameState.players[iX]))
            {
                GameDebug.logLine("gamestate_debriefing_tally.h:1157:Found winner: "+iX);
                iWinnerIndex = iX;
                break;
            }
        }

        // The winner's entry in scoresAfterHands is taken before any hand values are added.
        GameState.scoresAfterHands[iWinnerIndex] = GameState.scores[iWinnerIndex];

        int iWinningPlayerScore = GameState.scores[0];

        for(int iX = 0; iX < 4; iX++){

            // Both copies keep every seat's score from before this round's hand values are added.
            GameState.scoresBeforeHands[iX] = GameState.scores[iX];
            GameState.scoresBeforeHands2[iX] = GameState.scores[iX];

        }

        if(GameRules.kind == 2)
        {
            // Seats 0 and 2 are partners, as are 1 and 3: a winner in seat 0 gives winnerPartner 2, 2 gives
            // 0, 1 gives 3, and 3 gives 1.
            if(iWinnerIndex % 2 == 0)
                if(iWinnerIndex == 0)
                    GameState.winnerPartner = 2;
                else
                    GameState.winnerPartner = 0;
            else
                if(iWinnerIndex == 1)
                    GameState.winnerPartner = 3;
                else
                    GameState.winnerPartner = 1;

            // The partner takes the winner's score before the hands are counted, so both members
            // of the winning team start from the same total.
            GameState.scores[GameState.winnerPartner] = GameState.scores[iWinnerIndex];
        }

        GameDebug.logLine("gamestate_debriefing_tally.h:1187:...adding score (Winner:" + iWinnerIndex + ")");
        // Each card left in a seat's hand adds cardScore(kind) + 1. A hand holding a 7 and a type
        // 13 card adds 8 + 51 = 59; an empty hand adds nothing.
        for(int iPlayer = 0; iPlayer < 4; iPlayer++)
        {
           GameDebug.logLine("gamestate_debriefing_tally.h:1222::::player " + iPlayer + " ...");

           GameDebug.logLine("gamestate_debriefing_tally.h:1224::::CardList size " + GameState.handLists[iPlayer].getSize());
           Piece curLink = GameState.handLists[iPlayer].head;
           while(curLink != null)
           {
              GameDebug.logLine("gamestate_debriefing_tally.h:1228:...checking card...");
              GameDebug.logLine("gamestate_debriefing_tally.h:1230:...adding score for card of type " + curLink.kind);
              GameState.scores[iPlayer] += cardScore(curLink.kind);
              GameState.scores[iPlayer]++;
              GameDebug.logLine("gamestate_debriefing_tally.h:1234:...score of player: " + GameState.scores[iPlayer]);
              curLink = curLink.next;
           }

           GameState.scoresAfterHands[iPlayer] = GameState.scores[iPlayer];
        }

        // After the hands are added the partner again gets the winner's total, so in team mode the
        // partner's own hand does not change the shared score.
        if(GameRules.kind == 2)
            GameState.scores[GameState.winnerPartner] = GameState.scores[iWinnerIndex];
    }

    /**
     * Processes the virtual keyboard of the name entry screen: typed keys, the
     * enter key once 3 or more characters are typed, and the delete key.
     */
    static void processNameEntry() {
        // pollInputBox returns the index of the virtual key tapped this frame, or -1 when none
        // was.
        int iButton = Rules.pollInputBox();

        if (iButton != -1) {
            // A virtual key index maps to keyboard code 6 + index, and the entry field is redrawn
            // with the updated text.
            ShopTutorialLogic.handleKeyboardKey(6 + iButton);
            GuiHandlers.showKeyboardEntry(17, 3, -1, ShopTutorialLogic.getNameText());
            // Button 41 of layer 17 is enabled once any text exists and button 3 of layer 0 once
            // the text has at least 3 characters, the same limits updateNameEntry uses to disable
            // them on entry.
            if (GameState.nameText != null && GameState.nameText.length() != 0) {
                Rules.setButtonEnabled(17, 41, true);
            }
            if (GameState.nameText != null && GameState.nameText.length() >= 3) {
                Rules.setButtonEnabled(0, 3, true);
            }
        } else if (GameLoopBase.lastKeyCode == 10 && GameState.nameText != null && GameState.nameText.length() >= 3) {
            ShopTutorialLogic.handleKeyboardKey(39);
        }
        // Key code -9 sends code 37 when the shown name has characters or nameDeleteAllowed is
        // false, plays sound 14 while button 41 is enabled, and disables the two buttons again
        // when the text drops below their limits.
        if (GameLoopBase.lastKeyCode == -9) {
            if (GameState.nameDisplay.length() > 0 || !GameState.nameDeleteAllowed) {
                ShopTutorialLogic.handleKeyboardKey(37);
                if (!GuiElements.isButtonDisabled(17, 41)) {
                    GameState.playSound(14, false);
                }
                GuiHandlers.showKeyboardEntry(17, 3, -1, ShopTutorialLogic.getNameText());
                if (GameState.nameText != null && GameState.nameText.length() == 0) {
                    GuiElements.setButtonDisabled(17, 41, true);
                }
                if (GameState.nameText != null && GameState.nameText.length() < 3) {
                    GuiElements.setButtonDisabled(0, 3, true);
                }
            }
        } else {
            // Without that key the field is only refreshed.
            GameState.refreshNameField(17, 3, -1);
        }
        // The key code is consumed here, so one press acts on a single frame only.
        GameLoopBase.lastKeyCode = -1;
    }

    /**
     * Draws the black overlay that fades in after the first 3 seconds of the transition.
     */
    public static void drawFade() {

        int iFade;

        // The fade only starts after transitionMs reaches 3000. transitionMs 3500 gives alpha 255 * 500 / 1000 =
        // 127 (0x7F000000), and 4000 gives 255. updateRoundEndTransition caps transitionMs at 4000, which
        // keeps alpha within the top byte.
        iFade = GameState.transitionMs - 3000;

        // Layer 41's position is reset every paint, before the overlay.
        GuiElements.initLayerPosition(41);

        // Before 3000 ms iFade is negative and no overlay is drawn at all.
        if (iFade >= 0) {
            int iAlpha = 255 * iFade / 1000;
            // The mask keeps only the alpha byte, so the tile is black with that alpha.
            TextCache.cacheTile(((iAlpha << 24) & 0xFF000000));
            TextCache.drawTiledRegion(GameLoopBase.currentGraphics, 0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
        }

    }

    /**
     * Initializes the menu from a menu zone of a GUI layer: layout direction,
     * center, spacing, the scroll buttons and the list of item elements.
     *
     * @param iGuiLayer Layer index of the zone
     * @param iZoneIndex Element index of the zone
     */
    static void initMenuFromZone(int iGuiLayer, int iZoneIndex) {

        // Type 100 marks a menu zone; any other type is reported through the debug assertion.
        if (GuiElements.getElementType(iGuiLayer, iZoneIndex) != 100) {
            GameDebug.assertCondition(false,
                "menu_InitMenuFromMenuZone() : Elem " + iZoneIndex +
                " of GUI layer " + iGuiLayer + " is not a Menu Zone" +
                " (it's of type " + GuiElements.getElementType(iGuiLayer, iZoneIndex) + ")");
        }

        // The layer and zone are kept in GameState, where every later menu call (layout, click,
        // scroll, refresh) reads them.
        GameState.menuLayer = iGuiLayer;
        GameState.menuZoneElement = iZoneIndex;

        // Flag 7 of the zone chooses a vertical list; the item count and the first visible item
        // are reset, so addMenuItem starts filling from item 0.
        GameState.menuVertical = GuiElements.isItemFlagSet(iGuiLayer, iZoneIndex, 7);
        GameState.menuItemCount = 0;
        GameState.firstVisibleMenuItem = 0;

        // Fields 2, 3, 5 and 6 are the zone's X, Y, width and height, so the centre is X + width /
        // 2 and Y + height / 2. A zone at Y 100 with height 60 has its centre at Y 130.
        GameState.menuCenterY = GuiElements.getElementField(iGuiLayer, iZoneIndex, 3) + (GuiElements.getElementField(iGuiLayer, iZoneIndex, 6)/2);
        GameState.menuCenterX = GuiElements.getElementField(iGuiLayer, iZoneIndex, 2) + (GuiElements.getElementField(iGuiLayer, iZoneIndex, 5)/2);

        // Field 8 is the item spacing, stored only for the axis the list runs along.
        if(GameState.menuVertical)
            GameState.menuSpacingY = GuiElements.getElementField(iGuiLayer, iZoneIndex, 8);
        else
            GameState.menuSpacingX = GuiElements.getElementField(iGuiLayer, iZoneIndex, 8);
        GameState.clickedMenuItem = -1;

        // Fields 9 and 10 hold the IDs, compared with field 1 of each element, that mark the
        // scroll up and scroll down buttons.
        short elemID = GuiElements.getElementField(iGuiLayer, iZoneIndex, 9);
        short elemID2 = GuiElements.getElementField(iGuiLayer, iZoneIndex, 10);

        int nElem = GuiElements.getLayerElementCount(GameState.menuLayer);
        GameState.scrollUpButton = -1;
        GameState.scrollDownButton = -1;
        GameState.visibleMenuSlots = 0;
        // Up to 15 item elements fit, matching addMenuItem's limit of 15 items; a 16th throws
        // ArrayIndexOutOfBoundsException.
        int[] buffer = new int[15];
        // Every type 6 element after the zone is either a scroll button, matched by its ID, or an
        // item slot, which is hidden until layoutMenuEntries shows it. visibleMenuSlots ends as
        // the number of item slots.
        for(int currElem = GameState.menuZoneElement + 1; currElem < nElem; currElem++){
            if(GuiElements.getElementType(GameState.menuLayer, currElem) == 6)
            {
                short v = GuiElements.getElementField(GameState.menuLayer, currElem, 1);
                if (v == elemID){
                    GameState.scrollUpButton = currElem;
                }
                else
                if (v == elemID2){
                    GameState.scrollDownButton = currElem;
                }
                else{
                    buffer[GameState.visibleMenuSlots] = currElem;
                    Rules.setLayerVisibleRaw(GameState.menuLayer, currElem, false);
                    GameState.visibleMenuSlots++;
                }
            }
        }

        // menuSlots is trimmed to the slot count; slot i later shows item firstVisibleMenuItem +
        // i.
        GameState.menuSlots = new int[GameState.visibleMenuSlots];
        System.arraycopy(buffer, 0, GameState.menuSlots, 0, GameState.visibleMenuSlots);
    }

    /**
     * Drives the achievements screen.
     *
     * @param i State sub-function (0=enter, 1=enter light, 2=update, 3=paint, 4=leave, 5=input)
     */
    public static void updateAchievements(int i) {

        if (i == 0) {

            // Both entries lay out the achievement list and restart the page dot animation at 0.
            GuiHandlers.layoutAchievementList();

            GameState.pageDotAnim = 0;
        }

        if (i == 1) {
            GuiHandlers.layoutAchievementList();
            GameState.pageDotAnim = 0;
        }

        if (i == 2) {
            // Each update animates layer 59 and advances the achievement list.
            GuiElements.updateLayerAnimations(59);
            GameState.updateAchievementList();
        }

        if (i == 5) {

            int iInputMsg = GameState.inputMsg;
            GameDebug.logLine("gamestate_achievements.h:77:iInputMsg : "+iInputMsg);
            switch (iInputMsg) {

            case 1:
                // Back uses pushState here, where the stage select screen uses changeState.
                GameState.pushState(GuiHandlers.getBackNavigationState());
                break;

            // Row messages 1980 to 2020 cover 41 rows; message 1985 highlights row 5, then sound
            // group 0 stops and sound 16 plays.
            case 1980: case 1981: case 1982: case 1983: case 1984:
            case 1985: case 1986: case 1987: case 1988: case 1989:
            case 1990: case 1991: case 1992: case 1993: case 1994:
            case 1995: case 1996: case 1997: case 1998: case 1999:
            case 2000: case 2001: case 2002: case 2003: case 2004:
            case 2005: case 2006: case 2007: case 2008: case 2009:
            case 2010: case 2011: case 2012: case 2013: case 2014:
            case 2015: case 2016: case 2017: case 2018: case 2019:
            case 2020:
                GuiHandlers.highlightAchievementRow(iInputMsg - 1980);
                Rules.stopSoundGroup(0);
                GameState.playSound(16, false);
                break;

            default:
                break;
            }

        }

        if (i == 3) {

            drawVenue(GameRules.groupIndex);

            GuiElements.clearGuiLayerStack();

            // Field 17 of element 1 holds the scroll position as a negative offset, so negating it
            // gives how far the list has scrolled.
            int iScroll = -GuiElements.getElementField(59, 1, 17);

            for(int iSD = 0; iSD < GameState.pageDotCount; iSD++)
            {
                 int iSY = GameState.pageDotY+ (iSD)*(GameState.pageDotGap+GameState.pageDotSize);
                 // Highlights dot pageDotAnim / (30 / pageDotCount). With 3 dots, pageDotAnim 0..9 lights dot 0.
                 if(GameState.pageDotAnim/(30/GameState.pageDotCount) == iSD)
                     GameState.spriteBank[10].drawFrame(GameLoopBase.currentGraphics, 34, GameState.pageDotX, iSY, 0);
                 else
                     GameState.spriteBank[10].drawFrame(GameLoopBase.currentGraphics, 42, GameState.pageDotX, iSY, 0);
            }
            // Element 6 shows once the list is scrolled at all; element 5 is hidden from 3080 px
            // on.
            if(iScroll > 0){
                GuiElements.setGraphItemVisible(59, 6, true);
            }else{
                GuiElements.setGraphItemVisible(59, 6, false);
            }
            if(iScroll >= 3080)
            {
                GuiElements.setGraphItemVisible(59, 5, false);
            }else{
                GuiElements.setGraphItemVisible(59, 5, true);
            }
        }

        if (i == 4) {
            // Leaving shows element 19 of layer 14 again.
            Rules.setLayerVisibleRaw(14, 19, true);
        }

    }

    /**
     * Clears the flags of the card fly-in effect.
     */
    public static void clearPendingFlags() {
        if (GameState.flyInRunning)
            GameState.flyInRunning = false;
        if (GameState.flyInRepeat)
            GameState.flyInRepeat = false;
    }

    /**
     * Returns the stored best score for a stage of a venue.
     *
     * @param kiVenue Venue index
     * @param kiStage Stage index within the venue
     */
    static int getVenueHighScore(int kiVenue, int kiStage) {

        // Five stages per venue: venue 2, stage 3 is stored at record careerRecordBase + 13.
        int qValue = Rules.getRecordValue(GameState.careerRecordBase + (kiVenue * 5 + kiStage));

        return qValue;
    }

    /**
     * Stops the turn timer by setting it to zero.
     */
    static void disableTurnMatch() {

        GameDebug.logLine("cGame_Match.h:3680:-- Turn match DISABLED");

        // Zero is the idle value: isTimerActive is false and updateBonusTimer leaves it alone
        // until enableTurnMatch sets 15000 again.
        GameState.turnTimer = 0;
    }

    /**
     * Returns true while the card fly-in effect is running.
     */
    public static final boolean isTurnBusy() {
        return (GameState.flyInRunning == true);
    }

    /**
     * Moves the local player's card selection to the previous or next card in
     * the hand according to the pressed key.
     *
     * @param bOnlyOnOtherTurn If true, nothing happens while it is the local player's turn
     */
    static void moveSelectedCard(boolean bOnlyOnOtherTurn) {
        Cursor pPlayer;
        Piece pPrevA;

        // No selection moves in match mode 3.
        if (GameRules.mode == 3) return;
        // With bOnlyOnOtherTurn true the selection moves only while another seat has the turn;
        // phase 1 calls it that way, phases 5, 6, 15 and 17 pass false and move it on any turn.
        if(GameState.currentPlayer != 0 || !bOnlyOnOtherTurn)
        {
            pPlayer = GameState.players[0];

            // Runs only when no button is pressed and a card is selected; selectedIndex -1 means
            // no selection.
            if (GameState.pressedButton == -1 && pPlayer.selectedIndex != -1) {

                pPrevA = pPlayer.lane.getNodeAt(pPlayer.selectedIndex);
                // In every branch the newly selected piece gets lastFrame 1.
                if(Rules.isDeviceClassG() && pPlayer.selectedIndex >= 0)
                {
                    if(pPlayer.selectedIndex > 0)
                    {
                        // Class G steps back through prev; at selectedIndex 0 it wraps to tail. Class F steps
                        // forward through next; at the last index it wraps to head.
                        pPlayer.selectPiece(pPrevA.prev);
                        pPrevA.prev.lastFrame = 1;
                    }
                    else
                    {
                        pPlayer.selectPiece(pPlayer.lane.tail);
                        pPlayer.lane.tail.lastFrame = 1;
                    }
                }
                else
                {
                    if(Rules.isDeviceClassF() && pPlayer.selectedIndex <= pPlayer.lane.getSize()-1)
                    {
                        if(pPlayer.selectedIndex < pPlayer.lane.getSize()-1)
                        {
                            pPlayer.selectPiece(pPrevA.next);
                            pPrevA.next.lastFrame = 1;
                        }
                        else
                        {
                            pPlayer.selectPiece(pPlayer.lane.head);
                            pPlayer.lane.head.lastFrame = 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the 12 fly-in slots with random positions, three per group, each
     * group with its own random start delay.
     */
    static void prepareCardSlots() {

        int iRandomCardRow = 0;
        int iCardIndex = 0;
        int iSlotNum = 0;
        int iY = 0;
        int iStartTimer = 0;

        // flyInClock restarts at 0 and flyInActive counts up as slots are filled; updateCardTimers
        // compares each slot's start delay with flyInClock.
        GameState.flyInClock = 0;
        GameState.flyInActive = 0;
        clearCardSlots();
        for (int iLoop = 0; iLoop < 4; iLoop++) {

            // Group g starts after a random delay between 100g and 100g + 100 ms, shared by its
            // three slots, so group 0 starts within the first 100 ms and group 3 between 300 and
            // 400 ms.
            iStartTimer = GameDebug.randomRange(iLoop * 100, iLoop * 100 + 100);
            for (int iRows = 0; iRows < 3; iRows++) {

                GameState.flyInStart[iLoop * 3 + iRows] = iStartTimer;
            }
            iCardIndex = 0;
            // Draws until three different positions are taken in this group. This needs at least 3
            // positions per group (flyInPositionCount), or the loop never ends. clearCardSlots() above must run
            // first so isCardUsed sees no leftovers.
            do {
                iRandomCardRow = GameDebug.randomRange(0, GameState.flyInPositionCount);
                if (isCardUsed(iLoop, iRandomCardRow)) {
                    continue;
                }

                // Slot g * 3 + k stores the chosen position index; isCardUsed reads these to keep
                // the three positions of a group distinct.
                GameState.flyInSlot[iCardIndex + iLoop * 3] = iRandomCardRow;

                int iX = getCardType(iLoop, iRandomCardRow);
                iY = getCardY(iLoop, iRandomCardRow);
                // iSlotNum runs 0 to 11 in step with g * 3 + iCardIndex, so flyInCards[i] is the
                // renderer for flyInSlot[i]; it sits at the screen centre plus the position's
                // offset.
                GameState.flyInCards[iSlotNum].setAnimation(GameState.flyInAnim, 1);
                GameState.flyInCards[iSlotNum].setPosition(ScreenConstants.halfScreenWidth + iX, ScreenConstants.halfScreenHeight + iY);
                iSlotNum++;
                iCardIndex++;
                GameState.flyInActive++;
            } while (iCardIndex < 3);
        }
    }

    /**
     * Returns the points the local player earned in the stage, or the forced
     * value set by the cheat screen.
     */
    static int getStagePoints() {

        GameDebug.logLine("gamestate_debriefing_tally.h:1417:tally_getStagePoints() - s_cheats_result_order:" + GameState.cheatStagePoints);
        // A non-negative cheatStagePoints from applyStageSettings overrides every score; step 8 of
        // the tally consumes it.
        if (GameState.cheatStagePoints > -1) {
            int result;
            result = GameState.cheatStagePoints;
            GameDebug.logLine("gamestate_debriefing_tally.h:1420:tally_getStagePoints    result: " + result);
            return result;
        }

        // Memory (6) and connect (7) stages count only their result score; the stack stage (11)
        // adds the cards played times stackGrid[8].
        if (GameRules.spareCounter == 6)
            return (GameState.resultScores[0]);

        if (GameRules.spareCounter == 7)
            return (GameState.resultScores[0]);

        if (GameRules.spareCounter == 11)
            return (GameState.resultScores[0] + GameState.stackCount * GameState.stackGrid[8]);

        // The bonus comes from placePoints by the local place finalPlaces[0], which starts at 1. In mode 1,
        // place 1 reads placePoints[7] and place 4 reads placePoints[10].
        if (GameRules.spareCounter == 1)
            return (GameState.resultScores[0] + GameState.turnScore + GameState.placePoints[7 + GameState.finalPlaces[0] - 1]);

        if (GameRules.spareCounter == 2) {
            // In mode 2 places are paired by team: places 1 and 2 read placePoints[7], places 3 and 4
            // read placePoints[8].
            return (GameState.resultScores[0] + GameState.turnScore + GameState.placePoints[7 +((GameState.finalPlaces[0] - 1) >> 1)]);
        }

        // Elimination (3) and every other card type read placePoints[3 + place - 1]: place 1 reads
        // placePoints[3] and place 4 reads placePoints[6].
        if (GameRules.spareCounter == 3) {
            GameDebug.logLine("gamestate_debriefing_tally.h:1436: won elimination as s_result_score[0] = "+GameState.resultScores[0]+"s_turn_score "+GameState.turnScore);
            return (GameState.resultScores[0] + GameState.turnScore + GameState.placePoints[3 + GameState.finalPlaces[0] - 1]);
        }

        return (GameState.resultScores[0] + GameState.turnScore + GameState.placePoints[3 + GameState.finalPlaces[0] - 1]);

    }

    /**
     * Allocates and initializes the arrays of the card fly-in effect.
     */
    static void initCardArrays() {

        // flyInAnim -1 means no effect is running; requestTurn sets it from mapGuiIdToFlag.
        GameState.flyInAnim = -1;
        // Each of the four groups reads its positions from frame markers 20 to 23 of sprite 71 as
        // x, y pairs. The position count is taken from group 0 only, so every group must have at
        // least that many pairs.
        GameState.flyInPositions = new int[4][];
        for (int iCardIndex = 0; iCardIndex < 4; iCardIndex++) {
            GameState.flyInPositions[iCardIndex] = GameState.spriteBank[71].getFrameMarkers(20 + iCardIndex);
        }
        GameState.flyInPositionCount = GameState.flyInPositions[0].length / 2;
        // Twelve renderers, three per group, all on sprite 71 and idle (animation -1) until
        // prepareCardSlots starts them.
        GameState.flyInCards = new FrameRenderer[12];
        for (int iSlotNum = 0; iSlotNum < 12; iSlotNum++) {
            GameState.flyInCards[iSlotNum] = new FrameRenderer();
            GameState.flyInCards[iSlotNum].setSprite(GameState.spriteBank[71]);
            GameState.flyInCards[iSlotNum].setAnimation(-1, -1);
        }
        GameState.flyInSlot = new int[12];
        GameState.flyInStart = new int[12];
        GameState.flyInRunning = false;
        GameState.flyInRepeat = false;
    }

    /**
     * Called when a menu element is clicked. Scroll buttons scroll the menu;
     * an item click is recorded as the current selection.
     *
     * @param _iButtonGuiID GUI element ID that was clicked
     */
    static void handleMenuClick(int _iButtonGuiID) {
        GameDebug.logLine("cGame_Menu.h:330:menu_processClick() - _iButtonGuiID:" + _iButtonGuiID);
        // The previous click is cleared first, so a scroll button click leaves clickedMenuItem at
        // -1.
        GameState.clickedMenuItem = -1;
        if (_iButtonGuiID == GameState.scrollUpButton) {
            scrollItemsUp();
        }
        else if(_iButtonGuiID == GameState.scrollDownButton)
        {
            scrollItemsDown();
        }
        else
            for (int i = GameState.firstVisibleMenuItem; i < GameState.firstVisibleMenuItem+GameState.visibleMenuSlots; i++) {
                // Slots hold the visible items from firstVisibleMenuItem on, so item i is slot i - firstVisibleMenuItem.
                if (_iButtonGuiID == GameState.menuSlots[i - GameState.firstVisibleMenuItem]) {
                    GameDebug.logLine("cGame_Menu.h:350:Clicked item " + i);
                    // clickedMenuItem stores the element ID of the slot, not the item index;
                    // getSelectedCardType reads the item's value from field 24 of that element.
                    GameState.clickedMenuItem = GameState.menuSlots[i - GameState.firstVisibleMenuItem];
                }
            }
    }

    /**
     * Returns true while the turn timer is counting down or in its cooldown.
     */
    static boolean isTimerActive() {

        // True both for the positive countdown and for the negative cooldown; only 0 counts as
        // idle.
        return (GameState.turnTimer != 0);
    }

    /**
     * Returns true when none of the gameplay animation sprites is playing.
     */
    public static boolean allButtonsIdle() {

        // Every renderer read here must exist, which startMatch ensures; after resetMatchState
        // several of them are null until startMatch runs.
        return (GameState.skipSprite.getAnimation() < 0) && (GameState.effectSprite.getAnimation() < 0) && (GameState.powerSprite.getAnimation() < 0)
                && (GameState.unoSprite.getAnimation() < 0)
                && (GameState.badges[0].getAnimation() < 0)
                && (GameState.badges[1].getAnimation() < 0)
                && (GameState.badges[2].getAnimation() < 0)
                && (GameState.badges[3].getAnimation() < 0)
                && (GameState.hud.getAnimation() < 0);
    }

    /**
     * Advances the transition timer and ends the match once it reaches 800 ms.
     */
    public static void updateTransition() {
        GameState.transitionMs += GameLoopBase.frameDeltaMs;

        // The cap at 800 keeps drawFadeOverlay at full black while the match is ended. Rules.incrementWinCount() runs
        // on every path; only a lost match in GameRules.isKind3() mode also sets rebuildPiles, which makes the next
        // startMatch rebuild the piles.
        if (GameState.transitionMs > 800) {
            GameState.transitionMs = 800;
            if (GameRules.isKind3()) {
                if (checkWinCondition()) {
                    Rules.incrementWinCount();
                } else {
                    GameState.rebuildPiles = true;
                    Rules.incrementWinCount();
                }
            } else {
                Rules.incrementWinCount();
            }
        }
    }

    /**
     * Draws the gameplay background into the back buffer: venue background,
     * draw pile and the player panels that need a redraw.
     */
    public static void renderGameplay() {

        // Profiler section 5 wraps the back buffer drawing.
        beginTimedSection(5);
        // The table is redrawn only when needsRepaint is set or on the frame after
        // animateTurnOrder reset its timer, when transitionTimer equals one frame time. Otherwise
        // only element 2 of layer 32 is toggled, visible while button 9 is pressed.
        if (!GameState.needsRepaint && (!GameState.turnOrderAnimating || GameState.transitionTimer != GameLoopBase.frameDeltaMs))
        {
            Rules.setLayerVisibleRaw(32, 2, false);
            if (GameState.pressedButton == 9) {
                Rules.setLayerVisibleRaw(32, 2, true);
            }
        }
        else
        {
            // The direction sprite (83 + record 46, chosen in startMatch) gets its palette before
            // each draw.
            GameState.spriteBank[GameState.directionSpriteIndex].selectPalette(GameState.directionPalette);

            // With random seat order and no background drawn yet, the table is painted in four
            // strips around a 150 x 150 hole in the centre. On a 240 x 320 screen: top 0..85,
            // bottom 235..320, and left 0..45 and right 195..240 between them.
            if(GameState.randomOrder && GameState.backgroundDrawn == false)
            {
                // draw the background around the centre 150x150 area only
                GameLoopBase.setClipRect(GameState.boardGraphics, 0, 0, ScreenConstants.screenWidth, ScreenConstants.halfScreenHeight - 75);
                GameState.spriteBank[GameState.directionSpriteIndex].drawFrame(GameState.boardGraphics, 0, 0, 0, 0);

                GameLoopBase.setClipRect(GameState.boardGraphics, 0, ScreenConstants.halfScreenHeight + 75, ScreenConstants.screenWidth, ScreenConstants.halfScreenHeight - 75);
                GameState.spriteBank[GameState.directionSpriteIndex].drawFrame(GameState.boardGraphics, 0, 0, 0, 0);

                GameLoopBase.setClipRect(GameState.boardGraphics, 0, ScreenConstants.halfScreenHeight - 75, ScreenConstants.halfScreenWidth - 75, 150);
                GameState.spriteBank[GameState.directionSpriteIndex].drawFrame(GameState.boardGraphics, 0, 0, 0, 0);

                GameLoopBase.setClipRect(GameState.boardGraphics, ScreenConstants.halfScreenWidth + 75, ScreenConstants.halfScreenHeight - 75, ScreenConstants.halfScreenWidth - 75, 150);
                GameState.spriteBank[GameState.directionSpriteIndex].drawFrame(GameState.boardGraphics, 0, 0, 0, 0);

                GameLoopBase.setClipRect(GameState.boardGraphics, 0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);

            }
            else
            {
               GameState.spriteBank[GameState.directionSpriteIndex].drawFrame(GameState.boardGraphics, 0, 0, 0, 0);
            }
            // Element 21 of layout 10 is drawn into the buffer with element 2 of layer 32 visible,
            // and that element is hidden again right after.
            Rules.setLayerVisibleRaw(32, 2, true);
            GameState.drawGuiElementGfx(GameState.boardGraphics, 10, 21, 0, 0);
            Rules.setLayerVisibleRaw(32, 2, false);
            // The draw pile's pieces draw through currentGraphics, so it points at the back buffer
            // while they update and is cleared afterwards.
            GameLoopBase.currentGraphics = GameState.boardGraphics;
            GameState.drawPile.refreshEdges();
            for (Piece pPrevA = GameState.drawPile.head; pPrevA != null; pPrevA = pPrevA.next) {
                pPrevA.update(GameState.drawPile.mode, -1, -1);
            }
            GameLoopBase.currentGraphics = null;
            RenderTarget.setGraphics(null);
        }
        // Each active seat's panel background comes from sprite 86: frame playerIndex, or 4 +
        // playerIndex for the seat whose turn it is. Seat 0 anchors at the bottom centre, 1 at the
        // left middle, 2 at the top centre and 3 at the right middle.
        for (int i = 0; i < 4; i++) {
            if(GameState.players[i].turnState == 2)
                continue;
            if(GameState.needsRepaint || GameState.redraw[i] ||(GameState.turnOrderAnimating == true && GameState.transitionTimer == GameLoopBase.frameDeltaMs))
            {

                GameState.spriteBank[86].selectPalette(GameState.directionPalette);
                switch (GameState.players[i].playerIndex) {
                case 0:
                    if(i == GameState.currentPlayer)
                        GameState.spriteBank[86].drawFrame(GameState.boardGraphics, 4+GameState.players[i].playerIndex, ScreenConstants.halfScreenWidth, ScreenConstants.screenHeight, 0);
                    else
                        GameState.spriteBank[86].drawFrame(GameState.boardGraphics, 0+GameState.players[i].playerIndex, ScreenConstants.halfScreenWidth, ScreenConstants.screenHeight, 0);
                    break;
                case 1:
                    if(i == GameState.currentPlayer)
                        GameState.spriteBank[86].drawFrame(GameState.boardGraphics, 4+GameState.players[i].playerIndex, 0, ScreenConstants.halfScreenHeight, 0);
                    else
                        GameState.spriteBank[86].drawFrame(GameState.boardGraphics, 0+GameState.players[i].playerIndex, 0, ScreenConstants.halfScreenHeight, 0);
                    break;
                case 2:
                    if(i == GameState.currentPlayer)
                        GameState.spriteBank[86].drawFrame(GameState.boardGraphics, 4+GameState.players[i].playerIndex, ScreenConstants.halfScreenWidth, 0, 0);
                    else
                        GameState.spriteBank[86].drawFrame(GameState.boardGraphics, 0+GameState.players[i].playerIndex, ScreenConstants.halfScreenWidth, 0, 0);
                    break;
                case 3:
                    if(i == GameState.currentPlayer)
                        GameState.spriteBank[86].drawFrame(GameState.boardGraphics, 4+GameState.players[i].playerIndex, ScreenConstants.screenWidth, ScreenConstants.halfScreenHeight, 0);
                    else
                        GameState.spriteBank[86].drawFrame(GameState.boardGraphics, 0+GameState.players[i].playerIndex, ScreenConstants.screenWidth, ScreenConstants.halfScreenHeight, 0);
                    break;
                default:
                    break;
                }

                // The hand goes into the buffer with showLane(false); renderHud calls
                // showLane(true) each frame for every seat with a clean lane.
                GameState.players[i].showLane(false);
            }
        }

        // Hands and panels are not drawn into the buffer while the turn order animation runs.
        if(!GameState.turnOrderAnimating)
        {
            int switcher = 0;
            // redrawPanels, set by startMatch and at the end of animateTurnOrder, redraws every
            // ready seat; switcher records that a pass happened for the name plate step below.
            if (GameState.redrawPanels) {
                switcher = 1;
                for (int u = 0; u < 4; u++) {
                    if(GameState.players[u].turnState == 2)
                        continue;
                    if(GameState.players[u].ready)
                    {
                        GameState.drawPlayerHand(GameState.boardGraphics, u);

                        if(GameState.randomOrder == false)
                           GameState.drawTextAreaTo(GameState.boardGraphics, GameState.elements[10][13+u], 10, 13+u, false, 0, 0);

                        if(GameState.randomOrder == true)
                            GameState.panelsDrawn = false;
                        GameLoopBase.currentGraphics = GameState.boardGraphics;
                        drawPlayerPanel(u);
                        GameLoopBase.currentGraphics = null;
                        RenderTarget.setGraphics(null);
                    }

                }
            }
            else {
                // When the current seat needs a redraw, the previous seat does too: it steps back
                // one seat at a time, wrapping 0 to 3, skipping empty hands while more than two
                // seats hold cards. With current seat 0 and seat 3 empty, seat 2 is marked; if
                // lastSide is -1 seat 1 is marked as well.
                if (GameState.redraw[GameState.currentPlayer]) {
                    int num_alive = 0;
                    for(int cha = 0; cha < GameState.players.length; ++cha)
                    {
                        if(GameState.players[cha].lane.size > 0)
                        {
                            ++num_alive;
                        }
                    }
                    int prevPlayer = GameState.currentPlayer;
                    if(num_alive > 2)
                    {
                        do
                        {
                            if(--prevPlayer < 0)
                                prevPlayer = 3;
                        }
                        while(GameState.players[prevPlayer].lane.size == 0);
                    }
                    GameState.redraw[prevPlayer] = true;
                    if(GameState.lastSide == -1)
                    {
                        if(--prevPlayer < 0)
                            prevPlayer = 3;
                        GameState.redraw[prevPlayer] = true;
                    }
                } else
                if(GameState.lastSide != -1)
                {
                    byte prevPlayer = (byte)(GameState.lastSide-1);
                    if(prevPlayer < 0)
                        prevPlayer = 3;
                    GameState.redraw[prevPlayer] = true;
                    GameState.lastSide = -1;
                }

                for (int u = 0; u < 4; u++) {
                    if(GameState.players[u].turnState == 2)
                        continue;
                    // Each flagged seat is redrawn once and its flag cleared; needsRepaint redraws
                    // every ready seat regardless of flags.
                    if(GameState.players[u].ready == true && (GameState.redraw[u] || GameState.needsRepaint))
                    {
                        GameState.redraw[u] = false;
                        GameState.drawPlayerHand(GameState.boardGraphics, u);

                        if(!GameState.randomOrder)
                            GameState.drawTextAreaTo(GameState.boardGraphics, GameState.elements[10][13+u], 10, 13+u, false, 0, 0);
                        else switcher = 1;
                        GameState.panelsDrawn = false;
                        GameLoopBase.currentGraphics = GameState.boardGraphics;

                        drawPlayerPanel(u);
                        GameLoopBase.currentGraphics = null;
                        RenderTarget.setGraphics(null);
                    }
                }

            }
            // With random seat order, after any redraw pass the name plates are drawn into the
            // buffer and their text areas hidden, so the GUI pass does not draw them a second
            // time.
            if(GameState.randomOrder && switcher != 0)
            {
                for (int u = 0; u < 4; u++) {
                    if(GameState.players[u].turnState == 2)
                        continue;
                    if(GameState.players[u].ready == true)
                    {
                        GameState.drawTextAreaTo(GameState.boardGraphics, GameState.elements[10][13+u], 10, 13+u, false, 0, 0);
                        GuiElements.setTextAreaVisible(10,13+u,false);
                    }
                }
            }
        }

        // With random seat order the name plates are redrawn into the buffer every frame while
        // screenState is 0.
        if(GameState.randomOrder)
        {
            for (int u = 0; u < 4; u++) {
                if(GameState.players[u].turnState == 2)
                    continue;
                if(GameState.players[u].ready == true && GameState.screenState == 0)
                {
                    GameState.drawTextAreaTo(GameState.boardGraphics, GameState.elements[10][13+u], 10, 13+u, false, 0, 0);
                }
            }
        }

        // The flags are cleared so the next frame redraws only what new events mark.
        GameState.redrawPanels = false;
        GameState.panelsDrawn = true;
        GameState.onBoardDrawn();
        endTimedSection(5);

        beginTimedSection(6);
        endTimedSection(6);
        GameState.needsRepaint = false;
        GameState.turnOrderAnimating = false;

        // With random seat order any redraw flags still set are dropped every frame.
        if(GameState.randomOrder)
            GameState.redraw = new boolean[]{false,false,false,false};
        // The finished buffer is blitted to the current graphics; renderHud then draws the live
        // layer on top of it.
        paintBackground(GameLoopBase.currentGraphics);
    }


    /**
     * Maps an effect ID to the animation used by the card fly-in effect,
     * or -1 when the ID has none.
     *
     * @param iState Effect ID
     */
    static final int mapGuiIdToFlag(int iState) {

        // Effect IDs 10 to 12 use animation 2, 13 and 14 use 0, 1982 and 1983 use 1; any other ID
        // gives -1, which requestTurn treats as no effect.
        switch (iState) {

        case 10:
        case 11:
        case 12:
                return 2;

        case 13:
        case 14:
                return 0;

        case 1982:
        case 1983:
                return 1;

        default:
                return -1;

        }

    }

    /**
     * Returns true when the local player has won the current campaign match.
     * Sets the result marker when the local player lost.
     */
    public static boolean checkMatchOver() {

        // Only campaign matches (getMode() 1) can report a win here; every other mode returns
        // false.
        if(GameRules.getMode() != 1){
            return false;
        }

        boolean bMatchIsOver = true;

        if (GameRules.isKind3()) {
            // In kind 3 result 0 (the local player is the only one left in play) is a win and
            // result 5 (the local player is out) a loss.
            int iResult = getCurrentTurnState();
            // getMode() != 1 was handled above, so only campaign matches get here. GameRules.cursor = 10000 marks a
            // loss.
            if(iResult == 0) {
                bMatchIsOver = true;
            }
            else if(iResult == 5) {
                GameRules.cursor = 10000;
                bMatchIsOver = false;
            }
            else {
                bMatchIsOver = false;
            }
        }
        else if (GameRules.isKind4()) {

            // In kind 4 the match is won only when every opponent has reached targetScore, and the
            // local player reaching it is a loss. With target 100, scores {40, 100, 120, 100} win,
            // while {100, 100, 120, 100} lose.
            for (int i = 1; i < 4; i++) {
                if(GameState.scores[i] < GameState.targetScore) {
                    bMatchIsOver = false;
                }
            }

            if(GameState.scores[0] >= GameState.targetScore) {
                bMatchIsOver = false;
                GameRules.cursor = 10000;
            }

        }
        else {

            if (GameRules.kind != 2) {
                for( int i = 1; i < 4; i++)
                {
                    // Outside team mode the local player wins only if every active opponent holds
                    // more points (updateScores adds each seat's own hand). A tie is a loss.
                    if(GameState.players[i].turnState!=2 && GameState.scores[i] <= GameState.scores[0]) {
                        return false;
                    }
                }
                return bMatchIsOver;
            }

            // Team mode: the local side wins once seat 0 reaches targetScore, unless seat 1 has
            // reached it too, which counts as a loss.
            if(GameState.scores[0] < GameState.targetScore) {
                bMatchIsOver = false;
            }
            if(GameState.scores[1] >= GameState.targetScore)
            {
                bMatchIsOver = false;
                GameRules.cursor = 10000;
            }
        }
        return bMatchIsOver;
    }

    /**
     * Returns false when the entry's row is too short for the data its type needs.
     *
     * @param iEvent Entry index
     * @param pSet The entry table
     */
    public static boolean hasRoomForEntry(int iEvent, int[][] pSet) {
        // Column 2 holds the entry type. A row needs at least touchRowSizes[type] + 2 values; shorter rows
        // are rejected before their data is read.
        if (GameState.touchRowSizes[pSet[iEvent][2]] + 2 > pSet[iEvent].length)
            return false;

        return true;
    }

    /**
     * Clears the load flag, palette and options of a sprite slot.
     *
     * @param iPlayerSlot Sprite ID to clear
     */
    static final void clearPlayerSlot(int iPlayerSlot) {

        // With spriteScheduled false the next load pass (isSpriteFlagSet) frees this sprite,
        // unless it is sprite 200.
        GameState.spriteScheduled[iPlayerSlot] = false;
        GameState.spritePalette[iPlayerSlot] = 0;

        GameState.spriteLoadFlags[iPlayerSlot] = 0;

    }

    /**
     * Starts the selected stage if the player has enough tickets to pay for it;
     * otherwise shows a notice.
     *
     * @param iSelectedVenue Selected venue index
     * @param iSelectedStage Selected stage index within the venue
     */
    static void tryEnterStage(int iSelectedVenue, int iSelectedStage) {
        // Column 17 of the stage row is its ticket cost; the stage starts only when the coins
        // cover it, and the cost is paid and saved before anything else changes.
        if(GameState.coins >= GameState.careerStages[iSelectedVenue][iSelectedStage][17])
        {
            GameState.coins-= GameState.careerStages[iSelectedVenue][iSelectedStage][17];
            Rules.setRecordValue(GameState.coinsKey, GameState.coins);
            GuiHandlers.refreshDisplay();
            GameDebug.logLine("gamestate_debriefing_tally.h:2908:Proceeding to gameplay: Venue:" + iSelectedVenue + ", stage " + GameState.stageIndex);
            // Stage, match mode 1, a full setup and rebuilt piles are all requested before the
            // state change, so startMatch sets up a fresh match on entry.
            GameRules.enterStage(iSelectedVenue, iSelectedStage);
            GameRules.startMode(1);
            GameState.matchSetupNeeded = true;
            GameState.rebuildPiles = true;
            // Stage type 1 plays with two seats (phase 2); every other type uses phase 4.
            if(GameState.careerStages[iSelectedVenue][iSelectedStage][0] == 1)
            {
                GameState.twoPlayerStage = true;
                GameRules.phase = 2;
            }
            else
                GameRules.phase = 4;
            GameState.stageIndex = iSelectedStage;
            GameRules.groupIndex = iSelectedVenue;

            // The stage type (column 0) is the game type; types 6, 7 and 11 are the memory, connect and stack minigames.
            GameRules.spareCounter = GameState.careerStages[iSelectedVenue][iSelectedStage][0];
            // The first stage entry plays cutscene 0; after that states 36, 37 and 38 run the
            // memory, connect and stack minigames and state 13 runs the card match.
            if(!GameState.isCutsceneSeen(0))
                GameState.startCutscene(0);
            else
                GameState.changeState(GameRules.spareCounter == 6 ? 36 : GameRules.spareCounter == 7 ? 37 : GameRules.spareCounter == 11 ? 38 : 13);
        }
        else
        {

            // Not enough coins: text 269 is shown and nothing is paid or changed.
            ShopTutorialLogic.showMessage(0, GuiElements.getText(269));

            GameDebug.logLine("gamestate_debriefing_tally.h:2972:NOT ENOUGH MONEY!");
        }
    }

    /**
     * Returns the index of the row whose first two values match, or -1.
     *
     * @param iController Value expected in column 0
     * @param iRow Value expected in column 1
     * @param pKeySets Table to search in
     */
    public static int findRowIndex(int iController, int iRow, int[][] pKeySets) {
        // Returns the first matching row; an empty table or no match gives -1.
        for (int iIndex = 0; iIndex < pKeySets.length; iIndex++) {
            if(!(pKeySets[iIndex][1] == iRow && pKeySets[iIndex][0] == iController))
                continue;
            return iIndex;
        }

        return -1;
    }

    /**
     * Moves the tally to the next score line, or to the total once all lines are shown.
     */
    static void advanceTally() {

        // Memory and connect stages have a single score line, so the tally goes straight to the
        // total (step 8).
        if (GameRules.spareCounter == 6) {
            setTallyStep(8);
        }
        else if (GameRules.spareCounter == 7) {
            setTallyStep(8);
        }
        else if (GameRules.spareCounter == 11) {
            // Other types show two lines: in tallyPhase 0 the phase moves to 1 and step 4 reveals
            // the second line; after the second line the total follows.
            if(GameState.tallyPhase == 1){
                setTallyStep(8);
            }
            else{
                GameState.tallyPhase++;
                setTallyStep(4);
            }
        }
        else {
            if(GameState.tallyPhase == 1){
                setTallyStep(8);
            }
            else
            {
                GameState.tallyPhase++;
                setTallyStep(4);
            }
        }
    }

    /**
     * Puts the turn timer into its short cooldown after it expired.
     */
    static void setTimerNegative() {

        // updateBonusTimer counts this back up to 0 by the frame time, and drawPlayerPanel shows
        // frame 33 meanwhile.
        GameState.turnTimer = -1500;
    }

    /**
     * Debug helper that overrides the values of the current board or hand
     * with random ones.
     *
     * @param bTileDoesntMove If true, the first value is replaced with a random one
     * @param bDontShuffleCards If true, the second value is replaced with a random one
     */
    public static void applyVenueBonus(boolean bTileDoesntMove, boolean bDontShuffleCards) {
        // Random values for the two overrides; each flag picks between the random value and the
        // value already stored.
        int iTokenAmount = GameDebug.randomRange(1,10);
        int iColorAmount = GameDebug.randomRange(0,5);

        switch (GameRules.spareCounter) {

        case 6:

            // Memory cells: columns 4 and 5 of each cell go through setCellOffset.
            if(GameState.memoryCells != null){
                for(int i = 0; i < GameState.memoryCells.length; i++)
                {
                    ShopTutorialLogic.setCellOffset(i, bTileDoesntMove?iTokenAmount:GameState.memoryCells[i][4], bDontShuffleCards?iColorAmount:GameState.memoryCells[i][5]);
                }
            }
            break;

        case 7:
            if (GameState.connectCells != null) {

                for (int i = 0; i < GameState.connectCells.length; i++) {
                    ShopTutorialLogic.setCellTarget(i, bTileDoesntMove?iTokenAmount:GameState.connectCells[i][4], bDontShuffleCards?iColorAmount:GameState.connectCells[i][5]);

                }
            }
            break;

        case 11:

            // Stack stage: every stack card, then only the last extra card (stackExtraCount - 1).
            if (GameState.stackCards != null) {
                for (int i = 0; i < GameState.stackCards.length; i++) {

                    GuiHandlers.setCardPosition(i, bTileDoesntMove?iTokenAmount:GameState.stackCards[i][4], bDontShuffleCards?iColorAmount:GameState.stackCards[i][5]);

                }
            }
            if (GameState.stackExtraCards != null) {
                int iCurrentIndex = GameState.stackExtraCount - 1;
                GuiHandlers.setCardArea(iCurrentIndex, bTileDoesntMove?iTokenAmount:GameState.stackExtraCards[iCurrentIndex][4], bDontShuffleCards?iColorAmount:GameState.stackExtraCards[iCurrentIndex][5]);

            }
            break;

        default:
            // Card stages: every card in the local hand gets the random kind, or, when
            // bTileDoesntMove is false, the current targetVariant.
            if(GameState.players[0] != null){
                Piece curLink = GameState.players[0].lane.head;
                while(curLink != null)
                {
                    if(bTileDoesntMove)
                        curLink.kind = iTokenAmount;
                    else
                        curLink.variant = GameState.targetVariant;
                    curLink = curLink.next;
                }
            }

            break;
        }
    }

    /**
     * Parses the number that follows the first character of a string (e.g. "k12" -> 12).
     *
     * @param pStr String to parse
     */
	public static final int parseIdSuffix(String pStr) {

        // A string without digits after its first character throws NumberFormatException; an empty
        // string throws from substring.
        return Integer.parseInt(pStr.substring(1));
    }

    /**
     * Handles key input on the stage select screen: moves the selection between
     * stages, confirms, or goes back.
     */
    static void handleStageNav() {
        // Keys 3 and 10 lower the highlight, 4 and 12 raise it, 5 and 11 confirm, and 19 sends a
        // touch for element 5 of layer 0; each move plays sound 16 and selects the stage.
        int key = GameDebug.getLowestPressedKey();
        switch(key)
        {
            case 3:
            case 10:
                // highlightIndex stays within 0 .. stageButtons.length - 1, so 1133 + highlightIndex is always a valid stage
                // input ID.
                if(GameState.highlightIndex > 0)
                {
                    GameState.highlightIndex--;
                    GameState.playSound(16,false);
                    GameState.postEvent(5, 1133+GameState.highlightIndex);
                }
            break;
            case 4:
            case 12:
                if(GameState.highlightIndex < GameState.stageButtons.length-1)
                {
                    GameState.highlightIndex++;
                    GameState.playSound(16,false);
                    GameState.postEvent(5, 1133+GameState.highlightIndex);
                }
            break;
            case 5:
            case 11:
                // Confirm reselects the highlighted stage; a locked stage also plays sound 13, and
                // showVenueInfo keeps it from starting.
                GameState.postEvent(5, 1133+GameState.highlightIndex);
                if(!GuiElements.isStageUnlocked(GameRules.groupIndex, GameState.highlightIndex))
                {
                    GameState.playSound(13,false);
                }
            break;
            case 19:
                GameState.simulateTouch(0, 5, 5);
            break;
            default:
            break;
        }
    }

    /**
     * Positions and shows the menu items of the visible page, refreshes them and
     * sets the initial focus.
     */
    static void layoutMenuEntries() {
        // No more slots are used than there are items; with 2 items and 4 slots only 2 are laid
        // out and the rest stay hidden.
        GameState.visibleMenuSlots = GameState.menuItemCount < GameState.visibleMenuSlots ? GameState.menuItemCount : GameState.visibleMenuSlots;
        if (GameState.menuVertical) {
            // The first item sits so the list is centred: start = centre - (n - 1) * spacing / 2.
            // Three items 40 apart around centre 160 land at 120, 160 and 200. menuStartX holds
            // this Y start for vertical lists, menuStartY the X start for horizontal ones.
            if(GameState.visibleMenuSlots == 0)
                GameState.menuStartX = GameState.menuCenterY;
            else
                GameState.menuStartX = GameState.menuCenterY - (((GameState.visibleMenuSlots - 1) * GameState.menuSpacingY) / 2);
        }
        else
        {
            if (GameState.visibleMenuSlots == 0)
                GameState.menuStartY = GameState.menuCenterX;
            else
                GameState.menuStartY = GameState.menuCenterX - (((GameState.visibleMenuSlots - 1) * GameState.menuSpacingX) / 2);
        }

        int modifD = GameState.menuVertical ? GameState.menuStartX : GameState.menuStartY;
        for (int i = 0; i < GameState.visibleMenuSlots; i++) {
            if (GameState.menuVertical) {
                GuiElements.setElementField(GameState.menuLayer, GameState.menuSlots[i], 2, GameState.menuCenterX);
                GuiElements.setElementField(GameState.menuLayer, GameState.menuSlots[i], 3, modifD);
                modifD += GameState.menuSpacingY;
            } else {

                GuiElements.setElementField(GameState.menuLayer, GameState.menuSlots[i], 2, modifD);
                GuiElements.setElementField(GameState.menuLayer, GameState.menuSlots[i], 3, GameState.menuCenterY);
                modifD += GameState.menuSpacingX;
            }
            // Slots beyond the visible count stay hidden, as initMenuFromZone left them.
            Rules.setLayerVisibleRaw(GameState.menuLayer, GameState.menuSlots[i], true);
        }

        refreshMenuItems();
        // The first highlight depends on the state: -1 after state 8, 1 in state 17 and -2
        // otherwise, passed unchanged to resetHighlight.
        if(GameState.previousState == 8)
        {
            Rules.resetHighlight(GameState.menuLayer,GameState.menuSlots,-1);
        }
        else if(GameState.currentState == 17)
            Rules.resetHighlight(GameState.menuLayer,GameState.menuSlots,1);
        else
            Rules.resetHighlight(GameState.menuLayer,GameState.menuSlots,-2);
    }

    /**
     * Cheat helper that sets up the current stage so that the given challenge
     * result is reached, or that the stage is lost.
     *
     * @param ChallengeActive True to reach the challenge, false to lose
     * @param Challenge Challenge level
     */
    public static void applyStageSettings(boolean ChallengeActive, int Challenge) {

        int tokenAmount = GameDebug.randomRange(1, 10);
        int tokenColors = GameDebug.randomRange(0, 5);

        // Reaching challenge c forces the stage points to column 28 - c, the threshold
        // getTierForStage compares for c stars: challenge 3 reads column 25 and challenge 1 reads
        // column 27. Losing forces 0.
        GameState.cheatStagePoints = ChallengeActive == true ? GameState.careerStages[GameRules.groupIndex][GameState.stageIndex][28 - Challenge] : 0;
        switch (GameRules.spareCounter) {

            case 6:
                if (ChallengeActive)
                {
                    // A 4x4 board has 16 cells, so challenges 1, 2 and 3 set memoryPairsFound to 5, 6 and 8.
                    int boardSize = GameState.memoryGridSize[0] * GameState.memoryGridSize[1];
                    switch (Challenge) {
                        case 1:
                            GameState.memoryMoves = 0;
                            GameState.memoryPairsFound = boardSize / 2 - 3;
                            break;
                        case 2:
                            GameState.memoryMoves = 0;
                            GameState.memoryPairsFound = boardSize / 2 - 2;
                            break;
                        case 3:
                            GameState.memoryPairsFound = boardSize / 2;
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    GameState.memoryPairsFound = 0;
                    GameState.memoryMoves = 0;
                }
                // setCellState(0, 3) runs for both outcomes of the memory stage.
                ShopTutorialLogic.setCellState(0,3);
                break;
            case 7:
                // Connect stage: challenges 1, 2 and 3 force 1500, 2500 and 9000 into connectScore
                // and forcedTurnScore; challenge 0 clears them.
                switch (Challenge) {
                    case 0:
                        GameState.connectScore = 0;
                        GameState.forcedTurnScore = 0;
                        GameState.connectValue = 0;
                        break;
                    case 1:
                        GameState.connectScore = 1500;
                        GameState.forcedTurnScore = 1500;
                        GameState.connectValue = 0;
                        break;
                    case 2:
                        GameState.connectScore = 2500;
                        GameState.forcedTurnScore = 2500;
                        GameState.connectValue = 0;
                        break;
                    case 3:
                        GameState.forcedTurnScore = 9000;
                        GameState.connectScore = 9000;
                        GameState.connectValue = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 11:
            {
                // Stack stage: every card of the grid gets column 6 set to 3, and the challenge
                // level becomes 20 per level, 0 when losing.
                int maxCards = GameState.stackGrid[0] * GameState.stackGrid[1];
                for(int currCard = 0; currCard < maxCards; ++currCard)
                {
                    GameState.stackCards[currCard][6] = 3;
                }
                GameState.stackChallengeLevel = ChallengeActive == true ? 20 * Challenge : 0;
                break;
            }
            default:
                if (GameState.players == null)
                    break;
                int nType = 0;
                // Losing: opponents get 20 moves and empty hands, except seat 2 in team stages
                // (type 2), which only gets 0 moves. The local player gets 50 cards and a
                // forcedTurnScore of -200, which computeRoundScores clamps to 0.
                if(!ChallengeActive)
                {
                    for(int iPlayer = 1; iPlayer < GameState.players.length; ++iPlayer){
                        if(GameState.players[iPlayer] != null) {
                            int playerIndex = iPlayer;
                            if(GameRules.spareCounter == 2 && iPlayer == 2) {
                                GameState.players[iPlayer].turnMoveCount = nType;
                            } else {
                                GameState.players[iPlayer].turnMoveCount = 20;
                                GameState.players[iPlayer].lane.size = 0;
                            }
                        }
                        else{
                            GameDebug.logLine("gamestate_cheat.h:294:player #"+iPlayer+" is null");
                        }
                    }
                    GameState.players[0].lane.size = 50;
                    GameState.forcedTurnScore = -200;
                    GameState.players[0].turnMoveCount = nType;
                    break;
                }
                // Winning: each challenge forces a turn score and a local move count; team stages
                // (type 2) also give seat 2 a hand of 20 cards, and challenge 2 gives seat 3 a
                // hand of 1.
                switch(Challenge)
                {
                    case 1:
                        if(GameRules.spareCounter == 1){
                            GameState.forcedTurnScore = 50;
                            GameState.players[0].turnMoveCount = 1;
                        }
                        else
                        {
                            GameState.forcedTurnScore = 100;
                            GameState.players[0].turnMoveCount = 5;
                            if(GameRules.spareCounter == 2)
                                GameState.players[2].lane.size = 20;
                        }
                    break;
                    case 2:
                        if(GameRules.spareCounter == 1){
                            GameState.forcedTurnScore = 0;
                            GameState.players[0].turnMoveCount = 5;
                        }
                        else
                        {
                            if(GameRules.spareCounter == 2){
                                GameState.forcedTurnScore = 300;
                                GameState.players[0].turnMoveCount = 4;
                                GameState.players[2].lane.size = 20;
                                GameState.players[2].turnMoveCount = 0;
                                GameState.players[3].lane.size = 1;
                            }
                            else
                            {
                                GameState.forcedTurnScore = 400;
                                GameState.players[0].turnMoveCount = 7;
                            }
                        }
                    break;
                    case 3:
                        GameState.forcedTurnScore = 800;
                        GameState.players[0].turnMoveCount = 12;
                    break;
                    default:
                    break;
                }
                // The local hand is emptied in every winning case, so phase 1 of updateMatchState
                // finds it empty when it looks for the round winner.
                GameState.players[0].lane.size = 0;
            break;
        }
    }

    /**
     * Shows or hides a player's HUD panel.
     */
    static void setPlayerPanelVisible(int PlayerIdx, boolean bFlag) {
        // ready gates the seat's panel drawing in renderGameplay and renderHud; text area 13 +
        // seat of layout 10 is its name plate.
        GameState.players[PlayerIdx].ready = bFlag;
        GuiElements.setTextAreaVisible(10, 13+PlayerIdx, bFlag);

    }

    /**
     * Ends the stage once: remembers the current state and switches to state 17.
     */
    static void finishStage() {

        // Runs once per stage; returnFromStageEnd() clears stageFinished again.
        if(GameState.stageFinished != true){
            // stageEnded is set together with the guard flag; updateMatchState returns early while
            // stageFinished is true.
            GameState.stageFinished = true;
            GameState.stageEnded = true;
            GameState.returnState = GameState.currentState;
            GameState.changeState(17);
            // Both sound groups stop when the stage ends.
            Rules.stopSoundGroup(1);
            Rules.stopSoundGroup(0);

        }
    }

    /**
     * Drives the splash screen; a confirm key goes on to the main menu.
     *
     * @param i State sub-function (0=enter, 2=update, 3=paint, 4=leave)
     */
    public static void updateSplash(int i) {

        if (i == 0) {
            GuiElements.setAllLayersState(false);
            GuiElements.resetGuiLayer(30);
            GameState.setScreenActive(30, true, false);
            GuiHandlers.stateName(GameState.splashArgs[0]);
            GameState.playSound(5, false);

            // The dark tile is drawn over the current graphics once per visit; the leave step
            // clears splashOverlayDrawn so the next visit draws it again.
            if (!GameState.splashOverlayDrawn) {
                GameState.splashOverlayDrawn = true;
                Rules.setLayerVisibleRaw(0, 1, false);
                TextCache.cacheTile(0x70000000);
                TextCache.drawTiledRegion(GameLoopBase.currentGraphics, 0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            }

        }

        if (i == 2) {
            GuiElements.drawLayersUntilModal();
            // Text area 8 of layer 58 blinks with bit 512 of the system clock: about 512 ms shown,
            // then 512 ms hidden.
            GuiElements.setTextAreaVisible(58, 8, (System.currentTimeMillis()&512) !=0);

            // Device class C runs both splash confirm handlers with sound 15 and goes back to
            // previousState.
            if(Rules.isDeviceClassC())
            {
                GameState.playSound(15,false);
                GuiHandlers.onSplashConfirm();
                GuiHandlers.onSplashConfirm2();
                GameState.pushState(GameState.previousState);

            }
        }

        if (i == 3) {
            GameState.drawSplash(2);

        }

        if (i == 4) {

            GameState.splashOverlayDrawn = false;

        }

    }

    /**
     * Handles key navigation through the current menu, scrolling it when the
     * focus leaves the visible items, and confirms the focused item.
     */
    static void navigateStages() {

        // Class E moves down, class D up, class B confirms. If the key press does not move the
        // highlight, the menu scrolls one item instead and the highlight goes to the edge slot, or
        // stays where it was when that slot is disabled.
        if(Rules.isDeviceClassE())
        {
            if(GameState.highlightIndex < GameState.visibleMenuSlots-1)
            {
                int io = GameState.highlightIndex;
                Rules.pressKeyDown(GameState.menuLayer,GameState.menuSlots);
                Rules.showKeyHint(GameState.menuLayer,GameState.menuSlots);
                if(GameState.highlightIndex == io)
                {
                    scrollItemsDown();
                    Rules.resetHighlight(GameState.menuLayer,GameState.menuSlots,GuiElements.isButtonDisabled(GameState.menuLayer,GameState.menuSlots[GameState.visibleMenuSlots-1])?GameState.highlightIndex:GameState.visibleMenuSlots-1);
                }
            }
            else
            if(GameState.highlightIndex == GameState.visibleMenuSlots-1)
            {
                scrollItemsDown();
                Rules.resetHighlight(GameState.menuLayer,GameState.menuSlots,GuiElements.isButtonDisabled(GameState.menuLayer,GameState.menuSlots[GameState.highlightIndex])?GameState.highlightIndex-1:GameState.highlightIndex);
            }
        }
        else
        if(Rules.isDeviceClassD())
        {
            if(GameState.highlightIndex > 0)
            {
                int io = GameState.highlightIndex;
                Rules.pressKeyUp(GameState.menuLayer,GameState.menuSlots);
                Rules.showKeyHint(GameState.menuLayer,GameState.menuSlots);
                if(GameState.highlightIndex == io)
                {
                    scrollItemsUp();
                    Rules.resetHighlight(GameState.menuLayer,GameState.menuSlots,GuiElements.isButtonDisabled(GameState.menuLayer,GameState.menuSlots[0])?GameState.highlightIndex:0);
                }
            }
            else
            if(GameState.highlightIndex == 0)
            {
                scrollItemsUp();
                Rules.resetHighlight(GameState.menuLayer,GameState.menuSlots,GameState.highlightIndex);
            }
        }
        else
        if(Rules.isDeviceClassB() == true)
        {
            // Confirm stores the highlighted slot's element as clicked and sends a touch for it;
            // the input state is reset so the key acts only once.
            GameState.clickedMenuItem = GameState.menuSlots[GameState.highlightIndex];
            GameState.simulateTouch(GameState.menuLayer, 5, GameState.clickedMenuItem);
            GameDebug.resetInputState();
        }
    }

    /**
     * Marks all fly-in slots as empty.
     */
    static final void clearCardSlots() {

        for (int iCardSlot = 0; iCardSlot < GameState.flyInSlot.length; iCardSlot++) {
            GameState.flyInSlot[iCardSlot] = -1;
        }
    }

    /**
     * Ticks the turn timer. When it expires it enters its cooldown and flags
     * the expiry for this frame; the cooldown then counts back up to zero.
     */
    static void updateBonusTimer() {
        // turnTimerExpired is true only in the frame in which the countdown crosses zero, because it is
        // cleared again at the start of every tick.
        GameState.turnTimerExpired = false;
        // A 15000 ms countdown at 50 ms frames lasts 300 frames; on the frame it reaches zero the
        // timer switches to the -1500 cooldown.
        if (GameState.turnTimer > 0) {
            GameState.turnTimer -= GameLoopBase.frameDeltaMs;
            if (GameState.turnTimer <= 0) {
                setTimerNegative();
                GameState.turnTimerExpired = true;
            }
        }
        else if (GameState.turnTimer < 0) {
            // The cooldown climbs back by the frame time and stops at exactly 0, the idle value.
            GameState.turnTimer += GameLoopBase.frameDeltaMs;
            if (GameState.turnTimer >= 0) {
                GameState.turnTimer = 0;
            }
        }

    }

    /**
     * Stops the gameplay animation sprites that finished playing and switches
     * the looping ones to their next animation.
     */
    public static void updateButtons() {

        DrawUtil.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
        // Both branches retire finished animations. The first runs outside phases 0, 4 and 8 while
        // buttons are enabled and nothing forces a redraw; the second also clears needRedraw,
        // fires tutorial event 6 when a seat's badge ends, and lets hints 0 to 3 switch to a
        // follow-up animation.
        if (GameState.phase != 4 && GameState.phase != 0 && GameState.phase != 8
                && !GameState.needRedraw && !GameState.buttonsBlocked && GameState.buttonsEnabled != 0) {

            // buttonsOneShot lasts only until this first pass.
            if (GameState.buttonsOneShot)
                GameState.buttonsOneShot = false;
            if(GameState.hud != null && GameState.hud.getAnimation() >= 0 && GameState.hud.isDone())
                GameState.hud.setAnimation(-1, -1);
            if(GameState.skipSprite != null && GameState.skipSprite.getAnimation() >= 0 && GameState.skipSprite.isDone())
                GameState.skipSprite.setAnimation(-1, -1);
            if(GameState.effectSprite != null && GameState.effectSprite.getAnimation() >= 0 && GameState.effectSprite.isDone())
                GameState.effectSprite.setAnimation(-1, -1);
            if(GameState.powerSprite != null && GameState.powerSprite.getAnimation() >= 0 && GameState.powerSprite.isDone())
                GameState.powerSprite.setAnimation(-1, -1);
            if(GameState.powerFlashSprite != null && GameState.powerFlashSprite.getAnimation() >= 0 && GameState.powerFlashSprite.isDone())
                GameState.powerFlashSprite.setAnimation(-1, -1);
            if(GameState.messageSprite != null && GameState.messageSprite.getAnimation() >= 0 && GameState.messageSprite.isDone())
                GameState.messageSprite.setAnimation(-1, -1);
            if(GameState.effectRenderer != null && GameState.effectRenderer.getAnimation() >= 0 && GameState.effectRenderer.isDone())
                GameState.effectRenderer.setAnimation(-1, -1);
            for(int i = 0; i < GameState.badges.length; i++)
            {
                if(GameState.badges[i].getAnimation() >= 0 && GameState.badges[i].isDone())
                {
                    // A badge finishing animation 0 continues once with animation 1 + seat; after
                    // that it stops, and for a seat with turnState 0 outside random order effect 4
                    // is cleared and counter 136 updated.
                    if(GameState.badges[i].getAnimation() == 0)
                        GameState.badges[i].setAnimation(1 + i, 1);
                    else
                    {
                        GameState.badges[i].setAnimation(-1, -1);
                        if(GameState.players[i].turnState == 0 && GameState.randomOrder == false)
                        {
                            GameRules.clearEffect(4);
                            Rules.updateCounter2(136, 1);
                        }
                    }
                }
            }
            if(GameState.unoSprite.getAnimation() >= 0 && GameState.unoSprite.isDone())
                GameState.unoSprite.setAnimation(-1, -1);
            // All six hints are read without a null check; startMatch creates every one of them.
            for(int i = 0; i < 6; i++)
            {
                if(GameState.hints[i].getAnimation() >= 0 && GameState.hints[i].isDone())
                    GameState.hints[i].setAnimation(-1, -1);
            }

        } else {
            GameState.needRedraw = false;

            if(GameState.hud != null && GameState.hud.getAnimation() >= 0 && GameState.hud.isDone())
                GameState.hud.setAnimation(-1, -1);
            if(GameState.skipSprite != null && GameState.skipSprite.getAnimation() >= 0 && GameState.skipSprite.isDone())
                GameState.skipSprite.setAnimation(-1, -1);
            if(GameState.effectSprite != null && GameState.effectSprite.getAnimation() >= 0 && GameState.effectSprite.isDone())
                GameState.effectSprite.setAnimation(-1, -1);
            if(GameState.powerSprite != null && GameState.powerSprite.getAnimation() >= 0 && GameState.powerSprite.isDone())
                GameState.powerSprite.setAnimation(-1, -1);
            if(GameState.powerFlashSprite != null && GameState.powerFlashSprite.getAnimation() >= 0 && GameState.powerFlashSprite.isDone())
                GameState.powerFlashSprite.setAnimation(-1, -1);
            if(GameState.messageSprite != null && GameState.messageSprite.getAnimation() >= 0 && GameState.messageSprite.isDone())
                GameState.messageSprite.setAnimation(-1, -1);
            if(GameState.effectRenderer != null && GameState.effectRenderer.getAnimation() >= 0 && GameState.effectRenderer.isDone())
                GameState.effectRenderer.setAnimation(-1, -1);
            for(int i = 0; i < GameState.badges.length; i++)
            {
                if(GameState.badges[i].getAnimation() >= 0 && GameState.badges[i].isDone())
                {
                    if(GameState.badges[i].getAnimation() == 0)
                        GameState.badges[i].setAnimation(1 + i, 1);
                    else
                    {
                        GameState.badges[i].setAnimation(-1, -1);
                        if(GameState.players[i].turnState == 0 && GameState.randomOrder == false)
                        {
                            GameRules.clearEffect(4);
                            Rules.updateCounter2(136, 1);
                            ShopTutorialLogic.onTutorialEvent(6);
                        }
                    }
                }
            }
            if(GameState.unoSprite.getAnimation() >= 0 && GameState.unoSprite.isDone())
                GameState.unoSprite.setAnimation(-1, -1);
            for(int i = 0; i < 6; i++)
            {
                if(GameState.hints[i].getAnimation() >= 0 && GameState.hints[i].isDone())
                {
                    // A seat hint finishing animation 14 + seat switches to the looping animation
                    // 18 + seat while that seat still has freeze turns.
                    if(i < 4 && GameState.hints[i].getAnimation() == 14+i && GameState.players[i].freezeTurns > 0)
                    {
                        GameState.hints[i].setAnimation(18+i, -1);
                    }
                    else
                        GameState.hints[i].setAnimation(-1, -1);
                }

            }

        }

        // Profiler section 1 is opened and closed with nothing between.
        beginTimedSection(1);

        endTimedSection(1);

        // buttonsUpdated reports that this pass ran.
        GameState.buttonsUpdated = true;

    }

    /**
     * Sets up a new match or round: resets the turn state, creates the players,
     * deals the hands, creates the gameplay sprites and applies the stage's tokens.
     */
    static void startMatch() {

        // This part runs on every entry to the match state; everything after the matchSetupNeeded
        // check runs only for a new match or a new round.
        GameState.refreshUi();
        GameState.matchStarted = true;
        // Cheat results from a previous stage are dropped on every entry.
        GameState.cheatStagePoints = -1;
        GameState.forcedTurnScore = 0;
        // Each seat's avatar, and so its panel (drawPlayerPanel), stands by its name plate (element 13 + seat of
        // layout 10), as the player's stands on its screens.
        for (int h = 0; h < 4; h++) {
            // Avatars are placed on every entry, including a return to a running match.
            GameState.placeAvatar(h, 10, 13+h);
        }
        // Returning to a running match keeps its state; tryEnterStage and updateRoundEndTransition
        // set matchSetupNeeded when a new match or round is due.
        if (GameState.matchSetupNeeded == false)
            return;

        // rebuildPiles rebuilds the piles and clears the match counters; a round set up with only
        // matchSetupNeeded keeps the existing piles and hand lists.
        if (GameState.rebuildPiles){
            GameState.bestCombo = 0;
            GameState.newBestCombo = false;
            GameState.aiTokensGiven = false;

            GameState.matchCounterA = 0;
            GameState.matchCounterD = 0;

            // resetTurnObjects recreates the piles and the four hand lists; initPlayers below
            // binds the new players to these lists, so it must come after.
            resetTurnObjects();
            GameState.matchFlagA = false;
            GameState.chainAvailable = false;
            GameState.matchFlagB = false;
            GameState.matchFlagC = false;
            GameState.needRedraw = true;
            GameState.stageFinished = false;
            GameState.matchValueA = -1;
            GameState.matchValueB = -1;
            GameState.matchValueD = -1;
            GameState.matchValueE = -1;
            GameState.matchValueC = -1;
            GameState.screenState = 0;
            // The first turn goes to seat 0.
            GameState.currentPlayer = 0;
            GameDebug.logLine("cGame_Match.h:136:Turn:"+GameState.currentPlayer);

            GameRules.spareSlot = -1;
            GameState.matchCounterB = 0;
            // The turn timer starts idle; enableTurnMatch starts it only in network games.
            disableTurnMatch();
        }

        if(GameRules.getMode() == 1 && GameRules.cursor == 0)
        {
            for(int i = 0; i < GameState.players.length; ++i)
            {
                GameState.scores[i] = Rules.getRecordValue(98 + GameRules.groupIndex);

                GameState.scores[i] = 0;
            }
        }
        // mode2 is 1 only for campaign stages of type 9.
        GameRules.mode2 = (GameRules.getMode() == 1 && GameRules.spareCounter == 9) ? 1 : 0;

        // resetMatchState nulls the renderers that the code below recreates, so it must come
        // before them.
        resetMatchState();

        GameRules.clockwise = (true);

        // initPlayers creates new Cursors on the hand lists and sets each seat's turnState, which
        // the hand size loop below reads.
        initPlayers();
        GameRules.resetMove();
        Rules.resetDrawCount();


        GameState.matchCounterC = 0;

        int numPlayer = 0;

        GameState.needsRepaint = true;
        GameState.redrawPanels  = true;
        GameState.turnOrderAnimating = false;
        GameState.backgroundDrawn = true;
        GameState.panelsDrawn = false;

        // Records 46 and 47 choose the table sprite (83 + value) and the palette used by
        // renderGameplay and the turn indicator.
        GameState.directionSpriteIndex = 83 + Rules.getRecordValue(46);
        GameState.directionPalette = Rules.getRecordValue(47);
        // Hand sizes: 0 for seats out of play, the tutorial's filled slot count in the tutorial, 5
        // in match modes other than 0 and 3, and 7 otherwise. numPlayer counts the seats in play;
        // exactly two calls addFlags(2, false).
        for (int h = 0; h < 4; h++) {
            if(GameState.players[h].turnState == 2)
            {
                GameState.handSizes[h] = 0;
                continue;
            }
            if (ShopTutorialLogic.isTutorialActive()) {
                GameState.handSizes[h] = ShopTutorialLogic.countFilledSlots();
            } else if (GameRules.mode != 0 && GameRules.mode != 3) {
                GameState.handSizes[h] = 5;
            }
            else {
                GameState.handSizes[h] = 7;
            }
            numPlayer++;
        }

        if(numPlayer == 2)
        {
            GameRules.addFlags(2, false);
        }

        GameRules.addFlags(4, false);

        GameState.targetKind = 0;
        GameState.targetVariant = 0;

        // Each renderer is created only when missing but gets its sprite and position every time,
        // so a reused renderer picks up the current sprite bank entry.
        if (GameState.skipSprite == null) {
            GameState.skipSprite = new FrameRenderer();
        }
        GameState.skipSprite.setSprite(GameState.spriteBank[75]);

        if (GameState.effectSprite == null) {
            GameState.effectSprite = new FrameRenderer();
        }
        GameState.effectSprite.setSprite(GameState.spriteBank[56]);
        for(int i = 0; i < 4; ++i)
        {
            if(GameState.hints[i] == null)
            {
                GameState.hints[i] = new FrameRenderer();
            }
            GameState.hints[i].setSprite(GameState.spriteBank[75]);

            // Hints 0 to 3 centre on elements 1 to 4 of layout 10: X + width / 2 and Y + height /
            // 2. An element at X 10 with width 40 gives X 30.
            GameState.hints[i].setPosition(GuiElements.getElementField(10, 1+i, 2) + (GuiElements.getElementField(10, 1+i, 5)>>1),
                         GuiElements.getElementField(10, 1+i, 3) + (GuiElements.getElementField(10, 1+i, 6)>>1));

        }

        if(GameState.hints[4] == null)
        {
            GameState.hints[4] = new FrameRenderer();
        }
        GameState.hints[4].setSprite(GameState.spriteBank[195]);
        GameState.hints[4].setPosition(GuiElements.getElementField(10, 19, 2) + (GuiElements.getElementField(10, 19, 5)>>1),
               GuiElements.getElementField(10, 19, 3) + (GuiElements.getElementField(10, 19, 6)>>1));
        if(GameState.hints[5] == null)
        {
            GameState.hints[5] = new FrameRenderer();
        }
        GameState.hints[5].setSprite(GameState.spriteBank[195]);
        GameState.hints[5].setPosition(ScreenConstants.halfScreenWidth + 0, ScreenConstants.halfScreenHeight + 0);
        if (GameState.colorWheelSprite == null) {
            GameState.colorWheelSprite = new FrameRenderer();
        }

        GameState.colorWheelSprite.setSprite(GameState.spriteBank[55]);

        GameState.colorWheelSprite.setPosition(ScreenConstants.halfScreenWidth + 0, ScreenConstants.halfScreenHeight + 0);

        if (GameState.powerSprite == null) {
            GameState.powerSprite = new FrameRenderer();
        }
        GameState.powerSprite.setSprite(GameState.spriteBank[55]);
        GameState.powerSprite.setPosition(ScreenConstants.halfScreenWidth + 0, ScreenConstants.halfScreenHeight + 0);

        if (GameState.colorChoiceSprite == null) {
            GameState.colorChoiceSprite = new FrameRenderer();
        }
        GameState.colorChoiceSprite.setSprite(GameState.spriteBank[75]);

        GameState.colorChoiceSprite.setPosition(ScreenConstants.halfScreenWidth + 0, ScreenConstants.halfScreenHeight + 0);

        if(GameState.messageSprite == null) {
            GameState.messageSprite = new FrameRenderer();
        }

        GameState.messageSprite.setPosition(ScreenConstants.halfScreenWidth + 0, ScreenConstants.halfScreenHeight + 0);

        if(GameState.effectRenderer == null) {
            GameState.effectRenderer = new FrameRenderer();
        }
        GameState.effectRenderer.setSprite(GameState.spriteBank[195]);
        GameState.effectRenderer.setPosition(GuiElements.getElementField(10, 18, 2) + (GuiElements.getElementField(10, 18, 5)>>1),
                    GuiElements.getElementField(10, 18, 3) + (GuiElements.getElementField(10, 18, 6)>>1));
        // hintRenderer is a new object on every setup, centred on element 19 like hints[4].
        GameState.hintRenderer = new FrameRenderer();
        GameState.hintRenderer.setSprite(GameState.spriteBank[34]);
        GameState.hintRenderer.setPosition(GuiElements.getElementField(10, 19, 2) + (GuiElements.getElementField(10, 19, 5)>>1),
                    GuiElements.getElementField(10, 19, 3) + (GuiElements.getElementField(10, 19, 6)>>1));
        // Badges keep their renderers once created; only a null array, as resetMatchState leaves
        // it, builds four new ones on sprite 41.
        if(GameState.badges == null) {
            GameState.badges = new FrameRenderer[4];
            for(int IDS = 0; IDS < GameState.badges.length; ++IDS) {
                GameState.badges[IDS] = new FrameRenderer();
                GameState.badges[IDS].setSprite(GameState.spriteBank[41]);
                GameState.badges[IDS].setPosition(ScreenConstants.halfScreenWidth + 0, ScreenConstants.halfScreenHeight + 0);
            }
        }
        if(GameState.challengeSprite == null) {
            GameState.challengeSprite = new FrameRenderer();
        }
        GameState.challengeSprite.setSprite(GameState.spriteBank[75]);
        GameState.challengeSprite.setPosition(ScreenConstants.halfScreenWidth + 0, ScreenConstants.halfScreenHeight + 0);

        if(GameState.unoSprite == null) {
            GameState.unoSprite = new FrameRenderer();
        }
        GameState.unoSprite.setSprite(GameState.spriteBank[75]);
        GameState.unoSprite.setPosition(ScreenConstants.halfScreenWidth + 0, ScreenConstants.halfScreenHeight + 0);

        if(GameState.turnIndicator == null) {
            GameState.turnIndicator = new FrameRenderer();
        }

        GameState.turnIndicator.setSprite(GameState.spriteBank[87]);
        GameState.turnIndicator.setPalette(GameState.directionPalette);
        GameState.turnIndicator.setPosition(ScreenConstants.halfScreenWidth + 0, ScreenConstants.halfScreenHeight + 0);
        GameState.turnIndicator.setAnimation(-1,-1);
        if(GameState.turnArrow == null) {
            GameState.turnArrow = new FrameRenderer();
        }
        GameState.turnArrow.setSprite(GameState.spriteBank[34]);
        GameState.turnArrow.setPosition(ScreenConstants.halfScreenWidth + 0, ScreenConstants.halfScreenHeight + 0);
        GameState.turnArrow.setAnimation(-1,-1);

        if(GameState.powerFlashSprite == null) {
            GameState.powerFlashSprite = new FrameRenderer();
        }
        GameState.powerFlashSprite.setSprite(GameState.spriteBank[195]);
        GameState.powerFlashSprite.setPosition(ScreenConstants.halfScreenWidth + 0, ScreenConstants.halfScreenHeight + 0);
        GameState.powerFlashSprite.setAnimation(-1,-1);

        if(GameState.hud == null) {
            GameState.hud = new FrameRenderer();
        }
        GameState.hud.setSprite(GameState.spriteBank[75]);
        // Network games start with action 21, all others with action 0.
        if(GameState.networkGame) {
            GameState.setAction(21);
        } else {
            GameState.setAction(0);
        }

        // Campaign only: power tokens for the local seat and the opponents.
        if(GameRules.mode == 1)
        {

            // In elimination the token chosen in round 0 (reusedToken) is reused by the later rounds.
            if(GameRules.spareCounter == 3 && GameRules.resultCode == 0)
            {
                GameState.reusedToken = GameState.selectedCat;
                if(GameState.reusedToken <= -1)
                    GameState.reusedToken = -1;
            }
            else if(GameRules.spareCounter == 3) {
                GameState.players[0].activePower = GameState.reusedToken;
                GameState.players[0].powerProgress = 0;
            }
            else
                GameState.reusedToken = -1;

            // A selected token with stock left goes to seat 0, and one is spent and saved. When
            // the stock reaches 0 the shop item is deselected (bits 1 and 2 cleared), the
            // selection reset to item 0 and the item states saved.
            if(GameState.selectedCat >= 0)
            {
                if((GameRules.spareCounter != 3 || GameRules.resultCode == 0) && GameState.catCounters[GameState.selectedCat] > 0)
                {
                    GameState.players[0].activePower = GameState.selectedCat;
                    GameState.players[0].powerProgress = 0;

                    GameState.catCounters[GameState.selectedCat]--;
                    GameState.setRecord(GameState.saveSlot, GameState.catCountersKey+GameState.selectedCat, GameState.catCounters[GameState.selectedCat]);
                    if(GameState.catCounters[GameState.selectedCat]==0)
                    {
                        GameState.itemStates[7][GameState.selectedCatItem] &= ~1;
                        GameState.itemStates[7][GameState.selectedCatItem] &= ~2;
                        GameState.selectedCat = -1;
                        GameState.selectedCatItem = 0;
                        GameState.setRecord(GameState.saveSlot, GameState.catSelectionKey, GameState.selectedCatItem);
                        ShopTutorialLogic.saveItemStates();
                    }
                }
            }
            else
            {
                GameState.players[0].activePower = GameState.reusedToken;
                GameState.players[0].powerProgress = 0;

            }
            // Token type 5 (the pet of venue 6) is a random power, drawn again each time it fires, as for the seats below.
            if(GameState.players[0].activePower == 5)
            {
                GameState.players[0].powerRepeats = true;
                GameState.players[0].activePower = GameDebug.randomRange(0, 5);
            }

            // Seats 1 to 3 read their token from columns 22 to 24 of the stage row, and -1 clears
            // it. A fixed type also sets bucketFlags[type], and the meter starts full.
            for(int h = 1; h < 4; h++)
            {
                int iTokenType = GameState.careerStages[GameRules.groupIndex][GameState.stageIndex][22+h-1];

                if(iTokenType == -1)
                {
                    GameState.players[h].activePower = -1;
                    GameState.players[h].powerRepeats = false;
                    GameState.players[h].powerProgress = 0;
                    continue;
                }

                if(iTokenType != 5)
                    GameState.players[h].bucketFlags[iTokenType]=true;

                GameState.aiTokensGiven = true;
                GameState.players[h].activePower = GameState.careerStages[GameRules.groupIndex][GameState.stageIndex][22+h-1];
                // Type 5 means a random type 0..5; Me records that it was random. The meter starts
                // full at tokenMeterMax[2 + type].
                if(GameState.players[h].activePower == 5)
                {
                    GameState.players[h].powerRepeats = true;
                    GameState.players[h].activePower = GameDebug.randomRange(0, 5);
                }
                else
                    GameState.players[h].powerRepeats = false;
                GameState.players[h].powerProgress = GameState.tokenMeterMax[2+GameState.players[h].activePower];
            }
        }
        else
            if(GameRules.mode == 0)
            {

            }

        // Clearing matchSetupNeeded makes the next entry skip the setup; pressedButton -1 means no
        // button is held.
        GameState.matchSetupNeeded  = false;
        GameState.pressedButton = -1;

        // Random order with seat 0 set to control type 1 sets hotSeatNoHuman, which step 2 of
        // animateTurnOrder clears.
        if(GameState.randomOrder && GameState.seatControls[0] == 1)
        {
            GameState.hotSeatNoHuman = true;

        }
    }

    /**
     * Releases the arrays of the card fly-in effect.
     */
    static void releaseCardArrays() {
        // A second call returns here because flyInPositions is already null.
        if (GameState.flyInPositions == null) {
            return;
        }

        for (int iRow = 0; iRow < 4; iRow++) {
            GameState.flyInPositions[iRow] = null;
        }
        GameState.flyInPositions = null;
        GameState.flyInCards = null;
        GameState.flyInSlot = null;
        GameState.flyInStart = null;
    }

    /**
     * Starts the card fly-in effect for the given effect ID unless one is
     * already running or the ID has no animation.
     *
     * @param iEffectId Effect ID
     * @param bRepeat If true, finished cards are dealt again while the effect runs
     */
    public static void requestTurn(int iEffectId, boolean bRepeat) {
        // A running effect is never replaced; a new request is dropped.
        if(GameState.flyInRunning) return;
        GameState.flyInAnim = mapGuiIdToFlag(iEffectId);
        if(GameState.flyInAnim >= 0)
        {
            GameState.flyInRunning = true;
            GameState.flyInRepeat = bRepeat;
        }
        else
        {
            return;
        }

        // prepareCardSlots clears the slots and deals all twelve cards with fresh delays.
        prepareCardSlots();

    }

    /**
     * Advances the fly-in cards whose delay has passed and releases the finished
     * ones, dealing them again or ending the effect.
     */
    static void updateCardTimers() {
        // Nothing advances while no card is active; flyInClock keeps its value.
        if (noCardsLeft()) {
            return;
        }

        GameState.flyInClock += GameLoopBase.frameDeltaMs;
        for (int i = 0; i < 12; i++) {

            // A slot advances only once the shared timer flyInClock has passed its own start delay.
            if (GameState.flyInClock > GameState.flyInStart[i] && GameState.flyInCards[i].getAnimation() >= 0) {
                GameState.flyInCards[i].advanceAnimation(GameLoopBase.frameDeltaMs);
            }

            // A finished card is released. With repeat on it is dealt again at a new position of
            // its group while the effect runs; without repeat the effect flags clear once the last
            // card is released.
            if (GameState.flyInCards[i].getAnimation() >= 0 && GameState.flyInCards[i].isDone()) {
                releaseCardSlot(i);
                if(GameState.flyInRepeat)
                {
                    if(isTurnBusy()) {
                        dealCard(i);
                    }
                }
                else
                {
                    if(noCardsLeft()) {
                        clearPendingFlags();
                    }
                }
            }
        }
    }

    /**
     * Returns true when no fly-in card is active.
     */
    public static final boolean noCardsLeft() {
        return GameState.flyInActive <= 0;
    }

    /**
     * Shows the details of the selected stage: its name, best score and stars,
     * or the unlock hint when the stage is locked.
     *
     * @param iSelection Index of the selected stage
     */
    static void showVenueInfo(int iSelection) {

        // bUnlocked decides between the score view and the locked hint.
        boolean bUnlocked = GuiElements.isStageUnlocked(GameRules.groupIndex, iSelection);
        GameState.stageInfoShown = true;

        if(bUnlocked)
        {
            // Button 3 of layer 0 is enabled only for unlocked stages.
            Rules.setButtonEnabled(0, 3, true);
            GuiElements.setTextAreaVisible(28, 12, false);

            // Record careerRecordBase + venue * 5 + stage holds the stage's best score, as
            // getVenueHighScore reads it; column 17 is the ticket cost.
            int iCurrent = GameRules.groupIndex*5+iSelection;
            int aD = Rules.getRecordValue(GameState.careerRecordBase + iCurrent);
            int iStars = getStageStars(GameRules.groupIndex, iSelection);
            int iTargetValue = GameState.careerStages[GameRules.groupIndex][iSelection][17];

            GuiElements.setTextAreaVisible(28, 10, true);
            // Text 297 + stage type names the stage; text area 11 shows text 342 followed by the
            // best score.
            GuiElements.setTextAreaText(28, 10, GuiElements.getText(297+GameState.careerStages[GameRules.groupIndex][iSelection][0]));
            GuiElements.setTextAreaVisible(28, 11, true);
            GuiElements.setTextAreaText(28, 11, GuiElements.getText(342)+ GuiElements.getLocalizedText(aD));

            // Stars show as frame 4 + stars, only once a score above 0 is stored.
            if(aD > 0)
            {
                GuiElements.setGraphItemVisible(28, 9, true);
                GuiElements.setElementField(28, 9, 6, 4+iStars);
            }
            else {
                GuiElements.setGraphItemVisible(28, 9, false);
            }
            GuiElements.setTextAreaVisible(28, 2, true);
            GuiElements.setTextAreaText(28, 2, GuiElements.getText(510));
            GameState.stageHighlighted = true;
        }
        else
        {
            GuiElements.setButtonDisabled(0, 3, true);
            String pMsg = GuiElements.getText(664);
            // The locked hint fills its # placeholder with iSelection - 1.
            GameState.textArgs[0] = "" + (iSelection-1);

            GuiElements.setTextAreaText(28,12,GuiElements.fillPlaceholders(pMsg, GameState.textArgs, '#'));
            GuiElements.setTextAreaVisible(28,12,true);
            GuiElements.setTextAreaVisible(28,10,true);
            GuiElements.setTextAreaText(28, 10, GuiElements.getText(297+GameState.careerStages[GameRules.groupIndex][iSelection][0]));

            GuiElements.setTextAreaVisible(28, 11,false);

            GuiElements.setGraphItemVisible(28,9,false);
            GuiElements.setTextAreaVisible(28,2,false);
            GameState.stageHighlighted = false;
        }

        // This check runs before the highlights are updated below, so it sees the previous
        // highlight: selecting an already highlighted unlocked stage a second time confirms it
        // with sound 15 and event 5.
        if(GameState.stageHighlighted && GuiElements.isButtonHighlighted(28, 13+iSelection*3))
        {
            GameState.playSound(15,false);
            GameState.postEvent(5, 5);
        }

        // Exactly one of the five buttons is highlighted afterwards.
        for(int i = 0; i < 5; i++){
            Rules.setButtonHighlighted(28, 13+i*3, i == iSelection);
        }
        GuiElements.setTextAreaVisible(28, 8, false);
        GameState.selectedStageUnlocked = bUnlocked;
        // The marker is created off screen on first use, then gets the stage type as animation.
        if(GameState.stageMarker == null)
            GameState.stageMarker = new FrameRenderer(GameState.spriteBank[7], -100, -100);
        GameState.stageMarker.setAnimation(GameState.careerStages[GameRules.groupIndex][iSelection][0], -1);
        short firstX = GuiElements.getElementField(28, 13, 2);
        // The marker X uses the same spacing as the buttons: x0 + (s - firstVisibleStage) * (W - 2
        // * x0) / 4. With W 240, x0 20 and stage 3 visible from 0, X = 20 + 3 * 50 = 170.
        int offset = (ScreenConstants.screenWidth - (firstX<<1))/4;
        int posX = firstX+(iSelection-GameState.firstVisibleStage)*offset + (GameState.stageIndex*0);

        short posY = GuiElements.getElementField(28, 13 + (iSelection*3), 3);

        GameState.stageMarker.setPosition(posX, posY);

        GameState.stageMarker.setPalette(GuiElements.getElementField(28, 13 + (iSelection*3), 11));
    }

    /**
     * Returns true if the value is already used in the given group of fly-in slots.
     *
     * @param RowId Group index
     * @param iValue Value to check
     */
    static boolean isCardUsed(int RowId, int iValue) {

        // Group g uses slots 3g to 3g + 2.
        int iStart = RowId*3;
        int iEnd = iStart+3;
        for (int i = iStart; i < iEnd; i++) {
            if (iValue == GameState.flyInSlot[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts a card of the given type and color at a random position of the list.
     *
     * @param curCardList CardList to insert into
     * @param iType Card type
     * @param iColor Card color
     */
    public static void addDrawPileCard(NodeList curCardList, int iType, int iColor) {
        GameDebug.logLine("rules.h:881:addDrawPileCard() - _iCardType:"+iType+"    _iCardColor:"+iColor);

        int iCardRow;
        // The card goes to a random index 0 to size - 1; an empty list gets index 0. Math.abs
        // keeps the index non-negative, since nextInt() % size can be negative.
        if(curCardList.getSize() == 0)
            iCardRow = 0;
        else
            iCardRow = Math.abs(GameState.random.nextInt()%curCardList.getSize());
        curCardList.insertEntry(iType, iColor, iCardRow);
    }

    /**
     * Starts the 15 second turn timer when the timer is enabled for this match.
     */
    static void enableTurnMatch() {

        GameDebug.logLine("cGame_Match.h:3667:-- Turn match ENABLED");
        // The timer only starts when networkGame is set, so in every other match isTimerActive() stays
        // false and drawPlayerPanel never shows the timer icon.
        if(GameState.networkGame)
            GameState.turnTimer = 15000;
    }

    /**
     * Draws the off-screen buffer onto the given graphics once it exists.
     */
    public static void paintBackground(Graphics paintBuffer) {

        if (!GameState.backBufferCreated) {
            return;
        }
        // Draws nothing until createBackBuffer() has set backBufferCreated.
        paintBuffer.drawImage(GameState.boardImage, 0, 0, 0);

    }

    /**
     * Updates the touch flags for a touch-area entry and returns the sprite
     * index it maps to, or -1.
     *
     * @param _iAction Touch-area entry index, or -1 for none
     * @param _iCount Value to look up for image entries
     */
    public static int updateInput(int _iAction, int _iCount) {

        // -1 is returned unless the entry is of type 1 or 2.
        int iRes = -1;

        if (_iAction != -1) {
            // Type 0 entries set touchFlagA and touchFlagB from column 3 when the row is long
            // enough; a short row leaves the flags as they were.
            if (GameState.touchAreas[_iAction][2] == 0) {

                if (hasRoomForEntry(_iAction, GameState.touchAreas)) {
                    // Bit 1 of column 3 drives touchFlagA and bit 2 drives touchFlagB.
                    if (testFlag(1, GameState.touchAreas[_iAction][3])) {
                        GameState.touchFlagA = true;
                    } else {
                        GameState.touchFlagA = false;
                    }
                    if (testFlag(2, GameState.touchAreas[_iAction][3])) {
                        GameState.touchFlagB = true;
                    } else {
                        GameState.touchFlagB = false;
                    }
                }
            } else {
                // Type 1 and 2 entries clear both flags and look up the sprite with touchKey and
                // _iCount.
                if ((GameState.touchAreas[_iAction][2] == 1 || GameState.touchAreas[_iAction][2] == 2)
                        && hasRoomForEntry(_iAction, GameState.touchAreas)) {
                    GameState.touchFlagA = false;
                    GameState.touchFlagB = false;
                    iRes = findSpriteIndex(GameState.touchKey, _iCount);
                }
            }
        } else {
            // No entry clears both flags.
            GameState.touchFlagA = false;
            GameState.touchFlagB = false;
        }

        return iRes;
    }

    /**
     * Updates the match for one frame: timers, tutorial, player animations and
     * the current gameplay state.
     */
    static void updateMatchState() {
        // A finished stage stops all match updates until returnFromStageEnd clears the flag.
        if (GameState.stageFinished) {
            return;
        }

        updateBonusTimer();
        Rules.handleActionEnd();
        if (ShopTutorialLogic.isTutorialActive()) {
            // The tutorial script can end the stage, so the flag is checked again before anything
            // else runs.
            ShopTutorialLogic.runTutorialScript();
        }

        if (GameState.stageFinished) {
            return;
        }

        updateCardTimers();
        // Avatars of seats in play animate every frame except during the turn order move (phase
        // 8).
        for(int iPlayer = 0; iPlayer < 4; iPlayer++)
        {
            if(GameState.players[iPlayer].turnState != 2 && GameState.phase != 8)
            {
                GameState.avatars[iPlayer].update();
            }
        }
        // GameState.phase selects the match step: 0 starts a round, 1 is normal play, 2 the
        // end-of-round timer, 4 the value pick, 5 and 6 timeout and challenge, 8 the turn order
        // move, 15 a seat leaving, 17 the window after a call, 18 the match end fade, 19 and 20
        // turn and countdown rules.
        switch (GameState.phase) {
        case 0:
            Rules.startRound();
            break;
        case 1:
            if (GameState.roundWinner == null)
            {
                for (int iPlayer = 0; iPlayer < 4; iPlayer++)
                {
                    // The first active player with an empty hand wins. In GameRules.isKind3() mode with the
                    // local player out, the first active opponent wins instead.
                    if(GameState.players[iPlayer].turnState != 2 && GameState.players[iPlayer].lane.getSize() == 0)
                    {
                        GameState.roundWinner = GameState.players[iPlayer];
                        ShopTutorialLogic.onTutorialEvent(7);
                        break;
                    }
                }
                if(GameRules.isKind3() && GameState.players[0].turnState == 2){
                    for (int iPlayer = 1; iPlayer < 4; iPlayer++)
                    {
                        if(GameState.players[iPlayer].turnState != 2) {
                            GameState.roundWinner = GameState.players[iPlayer];
                            ShopTutorialLogic.onTutorialEvent(7);
                            break;
                        }
                    }
                }
            }
            // After winner detection the local selection moves only on other seats' turns; the
            // first rule step that returns true ends the frame, and endRound runs when none does.
            moveSelectedCard(true);
            if (Rules.updateMoveControl())
                return;
            if (Rules.isDisabled())
                return;
            if(Rules.checkUnoCall())
                return;
            Rules.endRound();
            break;

        case 2:
            GameState.matchFlagF = false;
            Rules.setLayerVisibleRaw(32, 0, false);
            Rules.setButtonEnabled(32, 0, false);
            updateRoundEndTransition();
            break;

        case 4:
            updateTurnState();
            break;

        case 5:
            moveSelectedCard(false);
            Rules.updateTimeout();
            break;

        case 6:
            moveSelectedCard(false);
            Rules.updateChallenge();
            break;

        case 8:
            animateTurnOrder();
            break;

        case 15:
            moveSelectedCard(false);
            updateStageTransition();
            break;

        // turnCounter counts frames of the window. A caught call makes the current seat play 2
        // moves and shows message 0 + seat; when the count reaches 5 the seat also plays 2 moves,
        // with sound 8 and message 20 + seat. Either case closes the window.
        case 17:
        {
            moveSelectedCard(false);
            boolean bDone = false;
            if (GameState.turnCounter > 0)
            {
                if (GameState.unoCaught) {
                    GameState.unoCaught = false;

                    GameState.players[GameState.currentPlayer].playMoves(2);
                    GameState.players[0].onPowerEnd(0);
                    GameState.players[GameState.currentPlayer].onPowerEnd(3);

                    GameState.avatars[GameState.currentPlayer].setDepth(GameState.seatIcons[GameState.currentPlayer]);
                    GameState.avatars[GameState.currentPlayer].notify(8, false);
                    if(GameRules.spareCounter == 2)
                        GameState.avatars[GameRules.opposite(GameState.currentPlayer)].notify(8, false);
                    GameState.unoSprite.setSprite(GameState.spriteBank[75]);

                    GameState.unoSprite.setAnimation(2, 1);
                    GameState.unoSprite.setPalette(GameState.currentPlayer+1);
                    GameState.unoMessageId = 0+GameState.currentPlayer;

                    GameState.refreshUi();
                    GameState.needRedraw = true;
                    GameRules.clearEffect(3);
                    Rules.updateCounter2(147, 1);
                    bDone = true;
                }
                else if (GameState.turnCounter == 5)
                {
                    GameState.players[GameState.currentPlayer].playMoves(2);
                    GameState.players[GameState.currentPlayer].endTurnCount();
                    GameState.players[GameState.currentPlayer].onPowerEnd(3);
                    GameState.avatars[GameState.currentPlayer].setDepth(GameState.seatIcons[GameState.currentPlayer]);
                    GameState.avatars[GameState.currentPlayer].notify(8, false);
                    if(GameRules.spareCounter == 2)
                        GameState.avatars[GameRules.opposite(GameState.currentPlayer)].notify(8, false);

                    GameState.playSound(8, false);

                    GameState.unoSprite.setSprite(GameState.spriteBank[75]);
                    GameState.unoSprite.setAnimation(2, 1);
                    GameState.unoSprite.setPalette(GameState.currentPlayer+1);

                    GameState.unoMessageId = 20+GameState.currentPlayer;

                    GameState.refreshUi();
                    bDone = true;
                }
                if (bDone) {
                    GameState.players[GameState.currentPlayer].hintShown = false;
                    GameState.turnCounter = 0;
                    GameState.unoPending = false;
                    GameState.setAction(1);
                }
                GameState.turnCounter--;

            } else {
                // With no count left the window closes at once.
                bDone = true;
                GameState.unoPending = false;
                GameState.players[GameState.currentPlayer].hintShown = false;
                GameState.setAction(1);
            }

            if (bDone) {
                GameState.unoCaught = false;
                GameState.unoWindowDone = true;

                // A top discard of type 13 or 14 with no move made goes to action 4; any other
                // card continues with action 1.
                if (GameState.discardList.tail.kind == 13 && !GameRules.isMoved()) {
                    GameState.setAction(4);
                    break;
                }
                if (GameState.discardList.tail.kind == 14 && !GameRules.isMoved()) {
                    GameState.setAction(4);
                    break;
                }
                GameState.setAction(1);
            }

            break;
        }

        case 18:
            updateTransition();
            break;

        case 19:
            Rules.updateTurn();
            break;
        case 20:
            Rules.updateCountdown();
            break;

        default:
            break;
        }

    }

    /**
     * Returns the screen rectangle (left, top, right, bottom) of a sprite's
     * current frame, or an empty rectangle when no animation plays.
     *
     * @param pSprite Sprite to measure
     * @return 4-element int[] with screen coordinate rect
     */
    public static int[] getSpriteBounds(FrameRenderer pSprite) {

        int iFrame, iDirection;
        int[] pRect = new int[4];
        // getAFrame gives the frame within the animation; with no animation the rectangle stays
        // all zero, which unionRect treats as empty.
        iFrame = pSprite.getAnimation();
        iDirection = pSprite.getAFrame();

        if (iFrame < 0) {

            return pRect;
        }

        Sprite pTmp = pSprite.getSprite();

        pTmp.getAFrameBounds(pRect, iFrame, iDirection, pSprite.posX, pSprite.posY, pTmp.getModuleExtra(iFrame, iDirection));

        return pRect;
    }

    /**
     * Makes the local player the winner of the round.
     */
    static void setWinnerToLocalPlayer() {

        GameState.roundWinner = GameState.players[0];
    }

    /**
     * Plays the power-up animation for a power card.
     *
     * @param _iTonkenType Card type (10, 11 or 12)
     * @param _iNumOfPowerups Number of power-ups, used as palette
     * @param _LastInserted Card that triggered the power-up
     */
    public static void handlePowerup(int _iTonkenType, int _iNumOfPowerups, Piece _LastInserted)
    {

        // A power-up is ignored while powerSprite is still playing. The palette is the count minus one.
        if (GameState.powerSprite.isDone() == false)
        {
            return;
        }

        // Type 12 uses animation 10, type 11 animation 4 with sound 18, type 10 animation 0 or 15
        // by play direction with sound 21.
        if (_iTonkenType == 12)
        {
            GameState.powerSprite.setAnimation(10, 1);

            GameState.powerSprite.setPalette(_iNumOfPowerups-1);
        }
        else if (_iTonkenType == 11)
        {
            GameState.powerSprite.setAnimation(4, 1);

            GameState.powerSprite.setPalette(_iNumOfPowerups-1);
            GameState.playSound(18, false);
        }
        else if(_iTonkenType == 10)
        {
            if(GameRules.clockwise)
            {
                GameState.powerSprite.setAnimation(0, 1);
            }
            else
            {
                GameState.powerSprite.setAnimation(15, 1);
            }

            GameState.powerSprite.setPalette(_iNumOfPowerups-1);
            GameState.playSound(21, false);
        }

        // spriteBounds[3] is the slot renderHud tracks for powerSprite, so its next dirty
        // rectangle starts from the new animation.
        GameState.spriteBounds[3] = getSpriteBounds(GameState.powerSprite);

        // Types 10 to 14 also flash powerFlashSprite.
        if(_iTonkenType >= 10 && _iTonkenType <= 14)
        {
            GameState.powerFlashSprite.setAnimation(10, 1);
        }

    }

    /**
     * Returns the venue and stage that follow the current stage.
     */
    static int[] getNextStage() {

        int[] dID = new int[2];
        // The last stage of a venue leads to stage 0 of the next venue; isNextStageUnlocked
        // returns before asking in that case.
        if (GameState.stageIndex == GameState.careerStages[GameRules.groupIndex].length - 1) {
            dID[0] = GameRules.groupIndex + 1;
            dID[1] = 0;
        }
        else {
            dID[0] = GameRules.groupIndex;
            dID[1] = GameState.stageIndex + 1;
        }
        return dID;

    }

    /**
     * Recreates the draw pile, the discard pile and the four hands for a new
     * match, then fills and prepares the draw pile.
     */
    public static void resetTurnObjects() {

        // Old lists and the piece pool are dropped first; Piece.activeCount 0 restarts the pool
        // count.
        GameState.drawPile= null;
        GameState.discardList= null;
        for(int i =0;i<4;i++)  {
            GameState.handLists[i]= null;
        }
        for(int i =0;i<Piece.pool.length;i++)  {
            Piece.pool[i]= null;
        }

        GameState.drawPile= new NodeList();
        GameState.discardList= new NodeList();
        for(int i =0;i<4;i++) {
            GameState.handLists[i]= new NodeList();
        }
        Piece.activeCount = 0;
        // Piles use modes 4 and 5; initPlayers gives the hands modes 0 to 3.
        GameState.drawPile.mode = 4;
        GameState.discardList.mode = 5;
        if (ShopTutorialLogic.isTutorialActive()) {
            // The tutorial lays out its own cards; other matches get a shuffled deck.
            ShopTutorialLogic.drawMarkers(GameState.drawPile);
        }
        else {
            fillDrawPile(GameState.drawPile);
        }

        // updateIndices runs after filling, so the indices cover every card placed.
        GameState.drawPile.updateIndices();

    }

    /**
     * Returns the value stored on the clicked menu item, or -1 when none was clicked.
     *
     * @param isPressed If true, the click is consumed
     */
    static int getSelectedCardType(boolean isPressed) {
        // -1 means no item was clicked since the last consuming read.
        if (GameState.clickedMenuItem == -1) return -1;

        // Field 24 of the clicked element holds the item's value.
        short IDt = GuiElements.getElementField(GameState.menuLayer, GameState.clickedMenuItem, 24);
        if(isPressed)
            GameState.clickedMenuItem = -1;
        return IDt;
    }

    /**
     * Returns true if the given bit of flagBits is not set.
     */
    static boolean isBitUnset(int i) {

        return (GameState.flagBits & (1 << i)) == 0;
    }

    /**
     * Drives the name entry screen with its virtual keyboard.
     *
     * @param i State sub-function (0=enter, 2=update, 3=paint, 4=leave, 5=input)
     */
    public static void updateNameEntry(int i) {

        if (i == 0) {
            GuiElements.setAllLayersState(false);
            // clearCardArrays runs a load and free pass over all sprite slots.
            clearCardArrays();
            GuiElements.resetAllLayerButtons();
            GuiElements.resetGuiLayer(9);
            GameState.setScreenActive(9, true, false);
            GuiHandlers.setFlagsAndStartState(32);
            // Opens an empty name field titled with text 513.
            ShopTutorialLogic.openNameEntry("", GuiElements.getText(513), false, 10, 3, 0);

            // After state 8 the message with text 273 is queued.
            if(GameState.previousState == 8) {
                ShopTutorialLogic.showMessage(0, GuiElements.getText(273));
            }

            // Both buttons start disabled until the text reaches the limits processNameEntry
            // checks.
            if (GameState.nameText == null || (GameState.nameText != null && GameState.nameText.length() == 0)) {
                GuiElements.setButtonDisabled(17, 41, true);
            }
            if (GameState.nameText == null || (GameState.nameText != null && GameState.nameText.length() < 3)) {
                GuiElements.setButtonDisabled(0, 3, true);
            }
            // -9999 matches neither key code processNameEntry reacts to, so the first frame only
            // refreshes the field.
            GameLoopBase.lastKeyCode = -9999;
        }

        if (i == 5) {

            int iInputMsg = GameState.inputMsg;

            // While the keyboard is open, message 1 cancels back to state 4 when entered from
            // options and to 39 otherwise; other messages go to the keyboard.
            if (ShopTutorialLogic.isNameInputOpen()) {
                if (iInputMsg == 1) {
                    ShopTutorialLogic.resetNameInput();
                    if (GameState.nameFromOptions) {
                        GameState.changeState(4);
                    } else {
                        GameState.changeState(39);
                    }
                } else {
                    ShopTutorialLogic.handleNameEntryAction(iInputMsg);
                }

            } else {

                switch (iInputMsg) {
                    // Message 1109 ends keyboard entry. Context 0 saves the name as record title
                    // with the record name and stores the records, then goes to state 26 (record 1
                    // equal to 1, or entry from options) or 39; record field 4 is set to 1
                    // afterwards.
                    case 1109:
                    {
                        int iContext = ShopTutorialLogic.getMaxInputChars();
                        String input = ShopTutorialLogic.getNameText();
                        if (iContext == 0) {
                            GameState.recordTitle = input;
                            Rules.writeRecordTitle(GameState.saveSlot, GameState.recordTitle);
                            Rules.writeRecordName(GameState.saveSlot, GameState.recordName);
                            GameState.saveToStore();
                            if(Rules.getRecordValue(1) == 1)
                                GameState.changeState(26);
                            else if(GameState.nameFromOptions) {
                                GameState.nameConfirmedFromOptions = true;
                                GameState.changeState(26);
                            } else {
                                GameState.changeState(39);
                            }

                            Rules.setRecordField(4, 1);
                            break;
                        }

                        // Any other context is only reported through the debug assertion.
                        GameDebug.assertCondition(false,
                            "state_enter_name - Input msg VKEYBOARD_ENTRY_DONE - Unexpected keyb context ("
                            + iContext + ")");
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        if (i == 2) {

            GuiElements.drawLayersUntilModal();
            // Message boxes take the key input first; the key is reset so it does not reach the
            // keyboard afterwards.
            if (ShopTutorialLogic.hasQueuedMsgBoxes()) {
                ShopTutorialLogic.handleMenuInput();
                GameLoopBase.lastKeyCode = -9999;
            } else {
                processNameEntry();
            }

        }

        if (i == 3) {

            drawVenue(GameRules.groupIndex);
            GuiElements.clearGuiLayerStack();

        }

        if (i == 4) {

            // Leaving clears the options flag and runs a sprite load and free pass.
            GameState.nameFromOptions = false;
            clearScreen();

        }

    }

    /**
     * Returns 3, 2, 1 or 0 stars for the stage score measured against the
     * current stage's thresholds.
     */
    static int getTierForStage() {

        int iScore;

        iScore = getStagePoints();
        // Columns 25, 26 and 27 are the 3, 2 and 1 star thresholds, tested from the highest down.
        // With 900, 600 and 300, a score of 650 gives 2.
        if (iScore >= GameState.careerStages[GameRules.groupIndex][GameState.stageIndex][25])
            return 3;
        if (iScore >= GameState.careerStages[GameRules.groupIndex][GameState.stageIndex][26])
            return 2;
        if (iScore >= GameState.careerStages[GameRules.groupIndex][GameState.stageIndex][27])
            return 1;

        return 0;
    }

    /**
     * Returns true when the match is over according to the match mode and the scores.
     */
    public static boolean checkWinCondition() {

        boolean bGameOver = false;

        // Mode 2 and the default share the kind 3 rule: the match is over when the local player is
        // alone (0) or out (5).
        switch (GameRules.mode) {
        case 2:
            if (GameRules.isKind3()) {
                int iResult = getCurrentTurnState();
                if(iResult != 0 && iResult != 5) {
                    break;
                }
                bGameOver = true;
                break;
            }

            // In modes other than 0, 1 and 2 the match ends when three players reach targetScore or the
            // local player does.
            if (GameRules.kind != 0 && GameRules.kind != 2 && GameRules.kind != 1) {
                int iWinCount = 0;
                for (int i2 = 0; i2 < 4; i2++) {
                    if (GameState.scores[i2] >= GameState.targetScore) {
                        iWinCount++;
                    }
                }
                if (iWinCount >= 3) {
                    bGameOver = true;
                }
                if (GameState.scores[0] >= GameState.targetScore) {
                    bGameOver = true;
                }
                break;
            }
            // Kinds 0, 1 and 2 in mode 2 end as soon as any seat reaches targetScore.
            for (int i2 = 0; i2 < 4; i2++) {
                if (GameState.scores[i2] >= GameState.targetScore) {
                    bGameOver = true;
                    return bGameOver;
                }
            }
            return bGameOver;
        case 3:
            // Mode 3 matches end after one round.
            bGameOver = true;
            break;

        default:
            if (GameRules.isKind3()) {
                int iResult = getCurrentTurnState();
                if(iResult != 0 && iResult != 5) {
                    break;
                }
                bGameOver = true;
                break;
            }
            // Other modes compare the ranking entries with targetScore.
            for (int i2 = 0; i2 < 4; i2++) {
                if (GameState.ranking[i2] >= GameState.targetScore) {
                    bGameOver = true;
                    return bGameOver;
                }
            }
            return bGameOver;
        }

        return bGameOver;
    }

    /**
     * Processes all sprite slots.
     */
    static void clearScreen() {
        clearSpriteSlots();
    }

    /**
     * Grants the stage reward tickets, stores a new best result and score,
     * starts unlock animations for newly unlocked stages or venues and updates
     * the achievements.
     *
     * @param aPlace Final place of the local player
     */
    static void awardRewards(int aPlace) {
        // Place 1 gives 3 and place 4 gives 0; the campaign keeps the best value per stage in
        // stageStars and its record.
        int iRankedTicket = 4-aPlace;

        int id = GameRules.groupIndex*5+GameState.stageIndex;

        int iReward;
        int iMax;
        if (GameRules.mode == 1) {
            if (iRankedTicket > GameState.stageStars[GameRules.groupIndex][GameState.stageIndex]) {
                GameState.stageStars[GameRules.groupIndex][GameState.stageIndex] = iRankedTicket;
                Rules.setRecordValue(GameState.levelStarsKey + id, iRankedTicket);
            }

            // The reward is column 21 - stars: 3 stars read column 18 and 0 stars column 21, the
            // same columns step 8 of the tally shows.
            iReward = GameState.careerStages[GameRules.groupIndex][GameState.stageIndex][21 - getTierForStage()];
            GameDebug.logLine("gamestate_debriefing_tally.h:2630: the player gonna win "+iReward+" tokens");
            iMax = getStagePoints();
        } else {

            // Outside the campaign rewardTable[4 - stars]: 3 stars read entry 1, 0 stars entry 4.
            iReward = GameState.rewardTable[4 - getTierForStageAlt()];
            iMax = getStagePoints();
        }

        // Unlocks follow from the stored best scores, so the unlock counts are read before and
        // after the new best is written to see what it unlocked.
        if (GameRules.getMode() == 1 && iMax > Rules.getRecordValue(GameState.careerRecordBase + id)) {
            int unlockedMenus_a, unlockedMenus_b, unlockedLevel_a, unlockedLevel_b;
            unlockedMenus_a = GuiElements.countUnlockedMenus();
            unlockedLevel_a = GuiElements.getUnlockedLevelCount(GameRules.groupIndex);
            Rules.setRecordValue(GameState.careerRecordBase + id, iMax);

            unlockedMenus_b = GuiElements.countUnlockedMenus();
            unlockedLevel_b = GuiElements.getUnlockedLevelCount(GameRules.groupIndex);

            GameDebug.logLine("gamestate_debriefing_tally.h:2672:numberOfVenuesUnlocked(before):"+unlockedMenus_a+"  numberOfVenuesUnlockedAfterHighScore:"+unlockedMenus_b);
            GameDebug.logLine("gamestate_debriefing_tally.h:2673:numberOfLevelsUnlocked(before):"+unlockedLevel_a+"  numberOfLevelsUnlockedAfterHighScore:"+unlockedLevel_b);

            if (unlockedLevel_b > unlockedLevel_a) {
                GameDebug.logLine("gamestate_debriefing_tally.h:2678:Unlocked new stage!");
                GameDebug.logLine("gamestate_debriefing_tally.h:2679:New stage unlock animation in venue "+GameRules.groupIndex+", stage "+(unlockedLevel_b-1));
                // The new stage's index is stored for the stage select screen to animate.
                Rules.setRecordField(GameState.stageScoreBase+GameRules.groupIndex, unlockedLevel_b-1);
            }

            if (unlockedMenus_b > unlockedMenus_a) {
                GameDebug.logLine("gamestate_debriefing_tally.h:2688:Unlocked new venue!");
                GameDebug.logLine("gamestate_debriefing_tally.h:2689:New stage unlock animation in venue "+(unlockedMenus_b-1)+", stage "+0);
                // A new venue animates its stage 0; the first and the last new venue to animate
                // are recorded too, the first only when none is pending (-1).
                Rules.setRecordValue(GameState.stageScoreBase+unlockedMenus_b-1, 0);
                int firstUnlockedVenue = Rules.getRecordValue(GameState.newVenueFirstKey);
                GameDebug.logLine("gamestate_debriefing_tally.h:2693:firstUnlockedVenue: "+firstUnlockedVenue);
                if (firstUnlockedVenue == -1) {
                    GameDebug.logLine("gamestate_debriefing_tally.h:2696:Set RMS_NEW_VENUE_TO_ANIMATE_FIRST to "+(unlockedMenus_b-1));
                    Rules.setRecordValue(GameState.newVenueFirstKey, unlockedMenus_b-1);
                }
                GameDebug.logLine("gamestate_debriefing_tally.h:2700:Set RMS_NEW_VENUE_TO_ANIMATE_LAST to "+(unlockedMenus_b-1));
                Rules.setRecordValue(GameState.newVenueLastKey, unlockedMenus_b-1);
            }
        }

        // tallyTickets keeps the coins from before the reward, so the tally counts up from there.
        GameState.tallyTickets = GameState.coins;
        GameState.coins+= iReward;

        Rules.setRecordValue(GameState.coinsKey, GameState.coins);

        GameDebug.logLine("gamestate_debriefing_tally.h:2712:iReward:"+iReward);
        GameDebug.logLine("gamestate_debriefing_tally.h:2713:s_player_tickets_fake:"+GameState.tallyTickets);
        GameDebug.logLine("gamestate_debriefing_tally.h:2714:s_player_tickets:"+GameState.coins);

        // Coin achievements 23 to 25 check the new total.
        GuiHandlers.checkAchievement(23, GameState.coins);
        GuiHandlers.checkAchievement(24, GameState.coins);
        GuiHandlers.checkAchievement(25, GameState.coins);
        // Game type achievements check the stage points, outside network games and mode 3.
        if(!GameState.networkGame && GameRules.mode != 3)
        {
            switch(GameRules.spareCounter)
            {
                case 0:
                    if(GameRules.mode != 0)
                        GuiHandlers.checkAchievement(12, iMax);
                    break;

                case 1:
                    GuiHandlers.checkAchievement(16, iMax);
                    break;

                case 2:
                    GuiHandlers.checkAchievement(13, iMax);
                    break;

                case 3:
                    GuiHandlers.checkAchievement(15, iMax);
                    break;

                case 6:
                    GuiHandlers.checkAchievement(17, iMax);
                    break;

                case 7:
                    GuiHandlers.checkAchievement(18, iMax);
                    break;

                case 9:
                    GuiHandlers.checkAchievement(14, iMax);
                    break;

                case 11:
                    GuiHandlers.checkAchievement(19, iMax);
                    break;

                default:
                    break;
            }
        }

        // tallyXp keeps the old experience as the count's start.
        GameState.tallyXp = GameState.xpGained;
        // The stage points are the experience won; the tally counts from tallyXp up to tallyXpStart.
        GameState.xpGained += iMax;
        Rules.setRecordValue(GameState.xpKey, GameState.xpGained);

        GameState.tallyTicketsStart = GameState.coins;
        GameState.tallyXpStart = GameState.xpGained;

        // Every level crossed gets its reward in order: going from level 2 to 4 rewards levels 2
        // and 3.
        int[] levelData = ShopTutorialLogic.splitLevelXp(GameState.xpGained);
        int oldLevel = GameState.levelsGained;
        GameState.levelsGained = levelData[0];
        if(GameState.levelsGained > oldLevel) {
            for(int i = oldLevel; i < GameState.levelsGained; i++)
            {
                ShopTutorialLogic.giveLevelRewards(i);
            }
        }

        GuiHandlers.checkAchievement(0, -1);
        GuiHandlers.checkAchievement(1, -1);
        GuiHandlers.checkAchievement(2, -1);
        GuiHandlers.checkAchievement(3, -1);
        GuiHandlers.checkAchievement(4, -1);

        // Network games move on to state 41 afterwards.
        if(GameState.networkGame)
        {
            GameState.changeState(41);
        }
    }

    /**
     * Scrolls the menu one item down and refreshes it.
     */
    static void scrollItemsDown() {

        // Scrolls only while items remain below.
        if (!isLastItemVisible()) {
            GameState.firstVisibleMenuItem++;
            refreshMenuItems();
            GameState.playSound(16, false);
        }
    }

    /**
     * Updates the stat counter with the given ID. Counters 25 and 26 are
     * recounted from their bit sets; the others only change in campaign mode.
     *
     * @param iStatId Counter ID
     * @param iValue Value to set (counter 18) or to add
     */
    public static void updateCounter(int iStatId, int iValue) {

        if (iStatId == 25) {
            // Counters 25 and 26 are rebuilt from the set bits of tokenBits (6 bits) and flagBits (16 bits)
            // in every mode. All other counters change only in campaign mode.
            GameState.statCounters[25] = 0;
            for (int i1 = 0; i1 < 6; i1++) {
                if (!isTokenUnset(i1)) {
                    GameState.statCounters[25]++;
                }
            }
        } else if (iStatId == 26) {
            GameState.statCounters[26] = 0;
            for (int i2 = 0; i2 < 16; i2++) {
                if (!isBitUnset(i2)) {
                    GameState.statCounters[26]++;
                }
            }
        }

        if (GameRules.getMode() != 1) return;

        // Counter 18 takes the value; counters below 25 add it.
        if (iStatId == 18) {
            GameState.statCounters[iStatId] = iValue;
        } else if (iStatId < 25) {
            GameState.statCounters[iStatId] += iValue;
            if (iStatId >= 0 && iStatId <= 17) {
                int iFirstId = 0;
                int iLastId = 0;
                if (iStatId <= 3) {
                    iFirstId = 0;
                    iLastId = 3;
                } else if (iStatId <= 7) {
                    iFirstId = 4;
                    iLastId = 7;
                } else if (iStatId <= 11) {
                    iFirstId = 8;
                    iLastId = 11;
                } else if (iStatId <= 15) {
                    iFirstId = 12;
                    iLastId = 15;
                }
                for (int iId = iFirstId; iId < iLastId + 1 && (iId != iFirstId || GameState.statCounters[iId] >= 100)
                        && (iId <= iFirstId || GameState.statCounters[iId] >= 20); iId++) {}
            }
        }
    }

    /**
     * Resets all players' scores and their order.
     */
    public static void resetScores()
    {
        for(int player = 0; player < 4; ++player)
        {
            // ranking[p] = p puts the seats back in seat order.
            GameState.scores[player] = 0;

            GameState.ranking[player] = player;
        }
    }

    /**
     * Fills the draw pile with the deck of the current stage, in random order.
     *
     * @param lstCurrent CardList to fill
     */
    public static void fillDrawPile(NodeList lstCurrent) {
        int iDeckType = 0;
        // Seeding with the clock makes addDrawPileCard's insert positions differ per match.
        GameState.random.setSeed(System.currentTimeMillis());
        // Campaign stages choose the deck from column 10; other matches use deck 0.
        if (GameRules.mode == 1) {
            iDeckType = GameState.careerStages[GameRules.groupIndex][GameState.stageIndex][10];
        }

        switch (iDeckType) {

        // Deck 0: per colour 1 to 4 one type 0 and two each of types 1 to 12 (25 cards), plus four
        // each of types 13 and 14: 108 cards.
        case 0:

            for (int iColor = 1; iColor < 5; iColor++) {
                addDrawPileCard(GameState.drawPile, 0, iColor);
                for (int iType = 1; iType <= 12; iType++) {
                    addDrawPileCard(GameState.drawPile, iType, iColor);
                    addDrawPileCard(GameState.drawPile, iType, iColor);
                }

            }

            for (int i2 = 0; i2 < 4; i2++) {

                addDrawPileCard(GameState.drawPile, 13, 0);
                addDrawPileCard(GameState.drawPile, 14, 0);
            }

            break;

        // Deck 1: four type 13 cards, then per colour one type 0, four each of types 1 to 5 and
        // two each of 10 to 12 (27 cards): 112 cards. Any other deck value leaves the pile empty.
        case 1:

            for (int i3 = 0; i3 < 4; i3++) {
                addDrawPileCard(GameState.drawPile, 13, 0);
            }
            for(int i4 = 1; i4 < 5; ++i4)
            {
                addDrawPileCard(GameState.drawPile, 0, i4);
                for(int i5 = 1; i5 <= 5; ++i5)
                {
                    addDrawPileCard(GameState.drawPile, i5, i4);
                    addDrawPileCard(GameState.drawPile, i5, i4);
                    addDrawPileCard(GameState.drawPile, i5, i4);
                    addDrawPileCard(GameState.drawPile, i5, i4);
                }

                for(int i5 = 10; i5 <= 12; ++i5)
                {
                    addDrawPileCard(GameState.drawPile, i5, i4);
                    addDrawPileCard(GameState.drawPile, i5, i4);
                }
            }

            break;

        default:
            break;
        }

    }

    /**
     * Returns true when the two values share at least one set bit.
     *
     * @param bitMask Bits to test
     * @param bitValue Value to test against
     */
    public static boolean testFlag(int bitMask, int bitValue) {
        return (bitMask & bitValue) != 0;
    }

    /**
     * Returns the local player's result code for the current match; 0 means
     * the local player came out on top.
     */
    public static int getCurrentTurnState() {
        int m;

        // Minigame kinds 6, 7 and 11 count as 0.
        if (GameRules.kind == 6
                || GameRules.kind == 7
                || GameRules.kind == 11) {
            return 0;
        }

        // Kind 3: 0 when the local seat is the only one in play, 4 while opponents remain, 5 when
        // the local seat is out.
        if (GameRules.isKind3()) {
            if (GameState.players[0].turnState != 2) {
                int bAlone = 1;
                for (int i2 = 1; i2 < 4; i2++) {
                    if (GameState.players[i2].turnState != 2) {
                        bAlone = 0;
                        break;
                    }
                }
                if (bAlone != 0) {
                    m = 0;
                }
                else {
                    m = 4;
                }
            }
            else {
                m = 5;
            }
        }
        else if (GameRules.kind == 2) {
            // Team mode: 0 when the round winner sits in seat 0 or 2, 5 otherwise.
            if (GameState.roundWinner.playerIndex != 0 && GameState.roundWinner.playerIndex != 2) {
                m = 5;
            }
            else {
                m = 0;
            }
        }
        else {
            // Otherwise the winner's turnState: 0 when a seat with turnState 0 won.
            m = GameState.roundWinner.turnState;
        }

        // Mode 3 reports 0 whatever the result.
        if (GameRules.mode == 3) {
            m = 0;
        }
        return m;
    }

    /**
     * Creates the off-screen back buffer and its graphics.
     */
    public static void createBackBuffer() {
        GameState.boardImage = Image.createImage(GameState.backBufferWidth, GameState.backBufferHeight);
        GameState.boardGraphics = GameState.boardImage.getGraphics();
        // backBufferCreated is set only after both the image and its graphics exist.
        GameState.backBufferCreated = true;
        // PixelEffects is initialised after the buffer exists.
        PixelEffects.init();
    }

    /**
     * Draws the given venue onto the current graphics.
     *
     * @param i Venue index
     */
    static void drawVenue(int i) {

        GameState.drawVenueBackground(i, GameLoopBase.currentGraphics);
    }


    /**
     * Drives the debriefing tally screen.
     *
     * @param i State sub-function (0=enter, 1=enter light, 2=update, 3=paint, 4=leave, 5=input)
     */
    public static void updateDebrief(int i) {

        if (i == 0) {

            // Full entry resets the flags, computes the local place for the types that need it
            // here, grants the rewards once and starts the tally at step 0.
            GameState.debriefFlag = false;
            GameState.matchStarted = false;

            GameState.tallyBarEndX = 0;

            GuiElements.setAllLayersState(false);
            GuiElements.resetGuiLayer(41);
            GameState.setScreenActive(41, true, false);
            GameState.debriefPlayerCount = 4;

            // The match's place first: the rewards and the tally's text read it.
            if (GameRules.getMode() == 1) {

                if (GameRules.spareCounter == 8) {
                    // Modes 8 and 10: place starts at 4 and improves by one per round won
                    // (roundPlaces[round][0] == 1). Two rounds won give place 2.
                    GameState.finalPlaces[0] = 4;
                    for(int iRound = 0; iRound < 3; ++iRound) {
                        if (GameState.roundPlaces[iRound][0] == 1)
                            GameState.finalPlaces[0]--;
                    }
                }
                else if (GameRules.spareCounter == 10) {
                    GameState.finalPlaces[0] = 4;
                    for(int iRound = 0; iRound < 3; ++iRound) {
                        if (GameState.roundPlaces[iRound][0] == 1)
                            GameState.finalPlaces[0]--;
                    }
                }
                else if (GameRules.spareCounter == 3) {

                    // Elimination: place = 5 - rounds played, so one round gives 4th and two
                    // rounds 3rd; three rounds give 2nd unless the player already holds 1st.
                    if( GameRules.resultCode == 3 && GameState.finalPlaces[0] == 1) {
                        GameState.finalPlaces[0] = 1;
                    }
                    else {
                        GameState.finalPlaces[0] = 5 - GameRules.resultCode;
                    }
                }

            }

            // Card matches show at most three entries, two for isSpecial; minigames show one.
            // Rewards are granted only when not coming back from state 41.
            if (GameRules.spareCounter != 6 && GameRules.spareCounter != 7 && GameRules.spareCounter != 11) {
                if (GameRules.isSpecial()) {
                    GameState.debriefPlayerCount = 2;
                }
                else if (GameRules.isPhase3()) {
                    GameState.debriefPlayerCount = 3;
                }

                if (GameState.debriefPlayerCount > 3) GameState.debriefPlayerCount = 3;

                if(GameState.previousState != 41)
                    awardRewards(GameState.finalPlaces[0]);
            }
            else {
                GameState.debriefPlayerCount = 1;
            }

            GameState.debriefAvatarAnim = -1;
            setupTallyView();

            // The sparkles spread over a 600 x 300 area around the centre; step 0 waits until they
            // are gone.
            GameState.debriefSparkles = ParticleEmitter.create(1,
                       2000,
                       500,
                       ScreenConstants.halfScreenWidth - 300,
                       ScreenConstants.halfScreenHeight - 150,
                       600, 300, -GameLoopBase.toFixedPoint(1),
                       GameLoopBase.toFixedPoint(1), -GameLoopBase.toFixedPoint(1),
                       GameLoopBase.toFixedPoint(1), 0, 0, -1, -1,
                       8);

            GameState.debriefSparkles.reset();

            GameDebug.logLine("gamestate_debriefing_tally.h:309:cRules.s_gameType:"+GameRules.kind);
            // The bases are the values before the reward; step 2 counts from them to the new
            // totals.
            GameState.tallyTicketBase = GameState.tallyTickets;
            GameState.tallyXpBase = GameState.tallyXp;

            GameDebug.logLine("gamestate_debriefing_tally.h:350:s_player_tickets_fake:"+GameState.tallyTickets);
            GameDebug.logLine("gamestate_debriefing_tally.h:351:s_player_tickets_fake_base:"+GameState.tallyTicketBase);
            GameDebug.logLine("gamestate_debriefing_tally.h:352:s_player_XP_fake:"+GameState.tallyXp);

            GameState.tallyTotal = 0;

            GameState.tallyPhase = 0;
            GameState.setScreenActive(33, true, false);

            GameState.debriefAccepted = false;
            GameState.debriefDone = false;
            GameState.updateTopbar(true);

            // Step 0 shows the sparkles and then moves to step 4 for the first score line.
            setTallyStep(0);
            GuiElements.setGraphItemVisible(14, 15, false);

            GameState.debriefFrozen = false;
            GameState.debriefExitPending = false;

        }

        if (i == 1) {
            GuiElements.setAllLayersState(false);

            GuiElements.activateLayerNoInit(41);
            GuiElements.activateLayerNoInit(33);
            GameDebug.logLine("gamestate_debriefing_tally.h:416:debriefing_iNumPlayers:"+GameState.debriefPlayerCount);

            // Minigames show one entry.
            if (GameRules.spareCounter == 6 || GameRules.spareCounter == 7 || GameRules.spareCounter == 11) {
                GameState.debriefPlayerCount = 1;
            }

            GameState.avatars[0].activate();
            setupTallyView();

            if(GameState.previousState == 34) {}

            // Re-entering after the tally finished (step 9) shows the final tickets and accepts
            // input at once.
            if(GameState.tallyStep == 9)
            {
                GameState.tallyTickets = GameState.coins;
                GameState.debriefAccepted = true;
                GameState.debriefDone = true;
            }
            else
            {
                GameState.debriefAccepted = false;
                GameState.debriefDone = false;
            }

            GameState.updateTopbar(true);
            GuiElements.setGraphItemVisible(14, 15, false);

            GameState.debriefFrozen = false;
            GameState.debriefExitPending = false;
        }

        if (i == 0 || i == 1) {
            // The back buffer, which the popups and the menu after this screen paint, gets the venue
            // in place of the last match.
            GameLoopBase.setClipRect(GameState.boardGraphics, 0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            GameState.drawVenueBackground(GameRules.groupIndex, GameState.boardGraphics);
        }

        if (i == 5) {

            switch(GameState.inputMsg)
            {
                case 1:
                case 1280:
                    // Back and message 1280 act only after the tally has finished.
                    if(GameState.debriefAccepted)
                    {
                        GameState.matchCounterD = 0;
                        if(GameRules.getMode() == 1)
                        {
                            // Winning the last stage of a venue (index 4) with cutscene 1 unseen
                            // plays the cutscene first: paint draws a last frame and starts it.
                            if(getCurrentTurnState() == 0 && GameState.stageIndex == 4 && !GameState.isCutsceneSeen(1))
                            {
                                GameState.debriefExitPending = true;
                                break;
                            }
                            // Campaign goes to menu return 5, other modes to 1.
                            GameState.setMenuReturn(5);
                            break;
                        }
                        GameState.setMenuReturn(1);
                    }
                break;

                default:
                break;
            }

        }

        if (i == 2) {

            if (GameState.avatars[0] != null) {
                GameState.avatars[0].update();
            }

            if (GameState.debriefSparkles.getAliveCount() > 0) {
                GameState.debriefSparkles.update(GameLoopBase.frameDeltaMs);
            }
            updateTallyAnimation();
            GuiElements.drawLayersUntilModal();
            GameState.updateTallyHook();
            // Device classes A and H press the visible buttons 26 and 25 of layer 40.
            if (Rules.isDeviceClassA() && Rules.isButtonVisible(40, 26))
            {
                GameState.simulateTouch(40, 5, 26);
            }
            else
            if (Rules.isDeviceClassH() && Rules.isButtonVisible(40, 25))
            {
                GameState.simulateTouch(40, 5, 25);
            }

        }

        if (i == 3) {

            // In step 9 with a pending exit or achievement popup (state 48 paints the back buffer under
            // it) the frame is drawn into the back buffer. At the end it is shown once through
            // paintBackground, and debriefFrozen stops further repaints.
            if(GameState.tallyStep == 9 && GameState.debriefFrozen == false && ( GameState.debriefExitPending||GameState.achievQueueSize>0))
            {
                GameLoopBase.setClipRect(GameState.boardGraphics, 0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
                GameLoopBase.currentGraphics = GameState.boardGraphics;
            }
            // A frozen frame is not redrawn; the back buffer keeps it.
            if(GameState.debriefFrozen == false)
            {
                drawVenue(GameRules.groupIndex);

                GuiElements.setGraphItemVisible(40, 0, true);
                GameState.drawGraphItem(40, 0, 0, 0);
                GuiElements.setGraphItemVisible(40, 0, false);

                // The avatar is clipped 50 px below the top of element 0.
                DrawUtil.setClip(0, 0, ScreenConstants.screenWidth, GuiElements.getElementField(40, 0, 3) + 50);
                if(GameState.avatars[0] != null)
                    GameState.avatars[0].draw();
                DrawUtil.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);

                GuiElements.clearGuiLayerStack();

                GameState.drawTallyHook();
                switch (GameState.tallyStep) {
                // Step 0 shows only the sparkles.
                case 0:
                    if (GameState.debriefSparkles.getAliveCount() > 0) {
                        try {
                            GameState.debriefSparkles.render(GameLoopBase.currentGraphics, GameState.spriteBank[195], 3, 0, 0, false);
                        }catch(Exception ex){
                            GameDebug.logLine("gamestate_debriefing_tally.h:641:Tally - Exception painting sparkles: " + ex.toString()+" - "+ex.toString());
                        }
                    }
                    break;

                // Steps 1, 2, 8 and 9 draw the score bar: frame 0 clipped to tallyBarEndX, an end
                // cap (frame 4 when full, frame 3 once the fill reaches 20 px) and three tier
                // markers, lit once the bar has reached them.
                case 1:

                    DrawUtil.setClip(0, 0, GameState.tallyBarEndX, ScreenConstants.screenHeight);
                    GameState.spriteBank[43].drawFrame(GameLoopBase.currentGraphics, 0, GameState.tallyBarX, GameState.tallyBarY, 0);
                    DrawUtil.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
                    if (GameState.tallyBarFull) {
                        GameState.spriteBank[43].drawFrame(GameLoopBase.currentGraphics, 4, GameState.tallyBarEndX, GameState.tallyBarY, 0);
                    } else if (GameState.tallyBarEndX - GameState.tallyBarStartX >= 20) {
                        GameState.spriteBank[43].drawFrame(GameLoopBase.currentGraphics, 3, GameState.tallyBarEndX, GameState.tallyBarY, 0);
                    }

                    for (int i2 = 0; i2 < 3; i2++) {
                        GameState.spriteBank[43].drawFrame(GameLoopBase.currentGraphics, 2, GameState.tallyTierX[i2], GameState.tallyBarY, 0);

                        if (GameRules.getMode() == 1) {
                            if (GameState.tallyTierX[i2] <= GameState.tallyBarEndX) {
                                GameState.spriteBank[11].drawFrame(GameLoopBase.currentGraphics, 8, GameState.tallyTierX[i2], GameState.tallyBarY, 0);
                            } else {
                                GameState.spriteBank[11].drawFrame(GameLoopBase.currentGraphics, 9, GameState.tallyTierX[i2], GameState.tallyBarY, 0);
                            }
                        } else if (GameState.tallyTierX[i2] <= GameState.tallyBarEndX) {
                            GameState.spriteBank[10].drawFrame(GameLoopBase.currentGraphics, 44, GameState.tallyTierX[i2], GameState.tallyBarY, 0);
                        } else {
                            GameState.spriteBank[10].drawFrame(GameLoopBase.currentGraphics, 65, GameState.tallyTierX[i2], GameState.tallyBarY, 0);
                        }
                    }
                    break;

                case 2:

                    DrawUtil.setClip(0, 0, GameState.tallyBarEndX, ScreenConstants.screenHeight);
                    GameState.spriteBank[43].drawFrame(GameLoopBase.currentGraphics, 0, GameState.tallyBarX, GameState.tallyBarY, 0);
                    DrawUtil.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
                    if (GameState.tallyBarFull) {
                        GameState.spriteBank[43].drawFrame(GameLoopBase.currentGraphics, 4, GameState.tallyBarEndX, GameState.tallyBarY, 0);
                    } else if (GameState.tallyBarEndX - GameState.tallyBarStartX >= 20) {
                        GameState.spriteBank[43].drawFrame(GameLoopBase.currentGraphics, 3, GameState.tallyBarEndX, GameState.tallyBarY, 0);
                    }

                    for (int i3 = 0; i3 < 3; i3++) {
                        GameState.spriteBank[43].drawFrame(GameLoopBase.currentGraphics, 2, GameState.tallyTierX[i3], GameState.tallyBarY, 0);

                        if (GameRules.getMode() == 1) {
                            if (GameState.tallyTierX[i3] <= GameState.tallyBarEndX) {
                                GameState.spriteBank[11].drawFrame(GameLoopBase.currentGraphics, 8, GameState.tallyTierX[i3], GameState.tallyBarY, 0);
                            } else {
                                GameState.spriteBank[11].drawFrame(GameLoopBase.currentGraphics, 9, GameState.tallyTierX[i3], GameState.tallyBarY, 0);
                            }
                        } else if (GameState.tallyTierX[i3] <= GameState.tallyBarEndX) {
                            GameState.spriteBank[10].drawFrame(GameLoopBase.currentGraphics, 44, GameState.tallyTierX[i3], GameState.tallyBarY, 0);
                        } else {
                            GameState.spriteBank[10].drawFrame(GameLoopBase.currentGraphics, 65, GameState.tallyTierX[i3], GameState.tallyBarY, 0);
                        }
                    }

                    if (GameState.tallyEffect.getAliveCount() > 0) {
                        GameState.tallyEffect.render(GameLoopBase.currentGraphics, GameState.spriteBank[71], 1, 0, 0, false);
                    }

                    if (GameState.tierEffect != null && GameState.tierEffect.getAliveCount() > 0) {
                        GameState.tierEffect.render(GameLoopBase.currentGraphics, GameState.spriteBank[10], 1, 0, 0, false);
                    }
                    break;

                // Steps 3 and 7 show only the particles.
                case 3:

                    if (GameState.tallyEffect.getAliveCount() > 0) {
                        GameState.tallyEffect.render(GameLoopBase.currentGraphics, GameState.spriteBank[71], 1, 0, 0, false);
                    }
                    break;

                case 7:

                    if (GameState.tallyEffect.getAliveCount() > 0) {
                        GameState.tallyEffect.render(GameLoopBase.currentGraphics, GameState.spriteBank[71], 1, 0, 0, false);
                    }
                    break;

                case 8:

                    DrawUtil.setClip(0, 0, GameState.tallyBarEndX, ScreenConstants.screenHeight);
                    GameState.spriteBank[43].drawFrame(GameLoopBase.currentGraphics, 0, GameState.tallyBarX, GameState.tallyBarY, 0);
                    DrawUtil.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
                    if (GameState.tallyBarFull) {
                        GameState.spriteBank[43].drawFrame(GameLoopBase.currentGraphics, 4, GameState.tallyBarEndX, GameState.tallyBarY, 0);
                    } else if (GameState.tallyBarEndX - GameState.tallyBarStartX >= 20) {
                        GameState.spriteBank[43].drawFrame(GameLoopBase.currentGraphics, 3, GameState.tallyBarEndX, GameState.tallyBarY, 0);
                    }

                    for (int i4 = 0; i4 < 3; i4++) {
                        GameState.spriteBank[43].drawFrame(GameLoopBase.currentGraphics, 2, GameState.tallyTierX[i4], GameState.tallyBarY, 0);

                        if (GameRules.getMode() == 1) {
                            if (GameState.tallyTierX[i4] <= GameState.tallyBarEndX) {
                                GameState.spriteBank[11].drawFrame(GameLoopBase.currentGraphics, 8, GameState.tallyTierX[i4], GameState.tallyBarY, 0);
                            } else {
                                GameState.spriteBank[11].drawFrame(GameLoopBase.currentGraphics, 9, GameState.tallyTierX[i4], GameState.tallyBarY, 0);
                            }
                        } else if (GameState.tallyTierX[i4] <= GameState.tallyBarEndX) {
                            GameState.spriteBank[10].drawFrame(GameLoopBase.currentGraphics, 44, GameState.tallyTierX[i4], GameState.tallyBarY, 0);
                        } else {
                            GameState.spriteBank[10].drawFrame(GameLoopBase.currentGraphics, 65, GameState.tallyTierX[i4], GameState.tallyBarY, 0);
                        }
                    }

                    if (GameState.tallyEffect.getAliveCount() > 0) {
                        GameState.tallyEffect.render(GameLoopBase.currentGraphics, GameState.spriteBank[71], 1, 0, 0, false);
                    }

                    if (GameState.tierEffect != null && GameState.tierEffect.getAliveCount() > 0) {
                        GameState.tierEffect.render(GameLoopBase.currentGraphics, GameState.spriteBank[10], 1, 0, 0, false);
                    }
                    break;

                case 9:

                    DrawUtil.setClip(0, 0, GameState.tallyBarEndX, ScreenConstants.screenHeight);
                    GameState.spriteBank[43].drawFrame(GameLoopBase.currentGraphics, 0, GameState.tallyBarX, GameState.tallyBarY, 0);
                    DrawUtil.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
                    if (GameState.tallyBarFull) {
                        GameState.spriteBank[43].drawFrame(GameLoopBase.currentGraphics, 4, GameState.tallyBarEndX, GameState.tallyBarY, 0);
                    } else if (GameState.tallyBarEndX - GameState.tallyBarStartX >= 20) {
                        GameState.spriteBank[43].drawFrame(GameLoopBase.currentGraphics, 3, GameState.tallyBarEndX, GameState.tallyBarY, 0);
                    }

                    for (int i5 = 0; i5 < 3; i5++) {
                        GameState.spriteBank[43].drawFrame(GameLoopBase.currentGraphics, 2, GameState.tallyTierX[i5], GameState.tallyBarY, 0);

                        if (GameRules.getMode() == 1) {
                            if (GameState.tallyTierX[i5] <= GameState.tallyBarEndX) {
                                GameState.spriteBank[11].drawFrame(GameLoopBase.currentGraphics, 8, GameState.tallyTierX[i5], GameState.tallyBarY, 0);
                            } else {
                                GameState.spriteBank[11].drawFrame(GameLoopBase.currentGraphics, 9, GameState.tallyTierX[i5], GameState.tallyBarY, 0);
                            }
                        } else if (GameState.tallyTierX[i5] <= GameState.tallyBarEndX) {
                            GameState.spriteBank[10].drawFrame(GameLoopBase.currentGraphics, 44, GameState.tallyTierX[i5], GameState.tallyBarY, 0);
                        } else {
                            GameState.spriteBank[10].drawFrame(GameLoopBase.currentGraphics, 65, GameState.tallyTierX[i5], GameState.tallyBarY, 0);
                        }
                    }
                    break;

                default:
                    break;
                }

                // With an exit or achievement popup pending at step 9 the softkey frames are drawn
                // and the frame darkened.
                if (GameState.tallyStep == 9 && ( GameState.debriefExitPending||GameState.achievQueueSize>0))
                {
                    GameState.spriteBank[200].drawFrame(GameLoopBase.currentGraphics, 1, ScreenConstants.screenWidth, ScreenConstants.screenHeight, 0);
                    if (Rules.isButtonVisible(40, 26))
                        GameState.spriteBank[200].drawFrame(GameLoopBase.currentGraphics, 7, ScreenConstants.screenWidth >> 1, ScreenConstants.screenHeight, 0);

                    TextCache.cacheTile(0xA0000000);
                    TextCache.drawTiledRegion(GameLoopBase.currentGraphics, 0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);

                }

            }

            // The finished frame is blitted from the back buffer once and then frozen; a pending
            // exit starts cutscene 1.
            if(GameState.tallyStep == 9 && ( GameState.debriefExitPending||GameState.achievQueueSize>0))
            {
                GameLoopBase.currentGraphics = null;
                RenderTarget.setGraphics(null);
                paintBackground(GameLoopBase.currentGraphics);
                GameState.debriefFrozen = true;
                if(GameState.debriefExitPending)
                {
                    GameState.startCutscene(1);
                }
            }
        }

        if(i == 4) {

            // Leaving marks the tally as done.
            GuiElements.setAllLayersState(false);
            GameState.debriefAccepted = true;
            GameState.debriefDone = true;

        }

    }

    /**
     * Returns true in campaign mode when the stage after the current one is unlocked.
     */
    static boolean isNextStageUnlocked() {
        // Only campaign stages have a next stage; the last stage of a venue returns false.
        if (GameRules.getMode() != 1) {
            return false;
        }
        if (GameState.stageIndex == GameState.careerStages[GameRules.groupIndex].length - 1) {
            return false;
        }
        int[] dID = getNextStage();

        return GuiElements.isStageUnlocked(dID[0], dID[1]);
    }

    /**
     * Scrolls the menu one item up and refreshes it.
     */
    static void scrollItemsUp() {
        // Scrolls only while items remain above.
        if (!noPrevItems()) {
            GameState.firstVisibleMenuItem--;
            refreshMenuItems();
            GameState.playSound(16, false);
        }
    }

    /**
     * Advances the end-of-round timer; after 4 seconds either starts the next
     * round of an elimination or best of three match or ends the match.
     */
    public static void updateRoundEndTransition() {
        GameState.transitionMs += GameLoopBase.frameDeltaMs;
        if (GameState.transitionMs > 4000) {

            GameState.transitionMs = 4000;
            if (GameRules.spareCounter == 3) {
                GameRules.resultCode++;
                // Elimination runs at most 3 rounds. After round vW the match also ends once the
                // local place reaches 5 - vW: 4th place ends it after round 1, 3rd or worse after
                // round 2. Otherwise matchSetupNeeded = true lets startMatch set up the next round.
                if(GameRules.resultCode == 3 || GameState.finalPlaces[0] >= 5 - GameRules.resultCode){

                    GameRules.phase = 4;
                    Rules.incrementWinCount();

                }
                else
                {

                    GameState.matchSetupNeeded = true;

                    // Round 2 uses phase 3 and round 3 phase 2, counting down from the phase 4
                    // that tryEnterStage set.
                    if(GameRules.resultCode == 1)
                        GameRules.phase = 3;
                    else if(GameRules.resultCode == 2)
                        GameRules.phase = 2;
                    GameState.changeState(13);

                }

            }
            else if ((GameRules.spareCounter == 8 || GameRules.spareCounter == 10) && ++GameRules.resultCode < 3) {
                // Best of three: every seat plays the next round; the tally counts the rounds won (roundPlaces).
                GameState.matchSetupNeeded = true;
                GameState.changeState(13);
            }
            else {
                if (GameRules.isKind3()) {

                    if (checkWinCondition()) {
                        Rules.incrementWinCount();
                    } else {
                        GameState.rebuildPiles = true;
                        Rules.incrementWinCount();
                    }

                }
                else {
                    Rules.incrementWinCount();
                }
            }
            // Action 22 is set on every path once the timer has passed 4000 ms.
            GameState.setAction(22);
        }
    }

    /**
     * Ticks the debriefing tally animation: reveals the score lines, then
     * fills the score bar and counts up the ticket reward.
     */
    static void updateTallyAnimation() {

        // tallyTimer counts up from 0 each time setTallyStep changes the step.
        GameState.tallyTimer += GameLoopBase.frameDeltaMs;
        switch (GameState.tallyStep) {
        case 0:

            if (GameState.debriefSparkles.getAliveCount() == 0) {
                setTallyStep(4);
            }
            break;

        case 1:
        {
            // Step 1 counts ticketsWon up over 2000 ms in text area 11, then goes to step 2.
            int iCurrentPlayerTickets = GameState.ticketsWon;
            if (GameState.tallyTimer > 2000) {
                GameState.tallyTimer = 2000;
            }
            GuiElements.setTextAreaText(40, 11,
                GuiElements.getLocalizedText(iCurrentPlayerTickets*GameState.tallyTimer/2000));

            if (GameState.tallyTimer >= 2000) {
                setTallyStep(2);
            }

            break;
        }

        case 2:
        {
            // Step 2 counts tickets and experience up over 2000 ms from the bases. With 30 tickets
            // won, 1000 ms in shows base + 15.
            int iXpWon = GameState.tallyXpStart-GameState.tallyXpBase;

            int iCurrentPlayerTickets2 = GameState.ticketsWon;

            if (GameState.tallyTimer > 2000) {
                GameState.tallyTimer = 2000;
            }

            GameState.tallyTickets = GameState.tallyTicketBase+(iCurrentPlayerTickets2*GameState.tallyTimer/2000);

            GameState.tallyXp = GameState.tallyXpBase+(iXpWon*GameState.tallyTimer/2000);

            // updateTopbar recomputes the shown level from tallyXp; a change means the count
            // crossed a level.
            int tempLvl = GameState.displayedLevel;
            GameState.updateTopbar(true);

            if(tempLvl != GameState.displayedLevel)
            {
                GameDebug.logLine("gamestate_debriefing_tally.h:2000:itopBarDisplayedLevelPrev:"+tempLvl+
                    "   s_topBar_iDisplayedLevel:"+GameState.displayedLevel);
                ShopTutorialLogic.setPendingScreen(GameState.displayedLevel);
                // When the displayed level goes up, the ticket values move up by that level's coin
                // reward, which the award (giveLevelRewards) has already added to the tickets.
                GameState.tallyTicketBase+= ShopTutorialLogic.getLevelCoinReward(GameState.displayedLevel-1);
                GameState.tallyTicketsStart+= ShopTutorialLogic.getLevelCoinReward(GameState.displayedLevel-1);
            }

            // The tally ends at step 9 once the time is up and the particles are gone.
            if (GameState.tallyTimer >= 2000 && GameState.tallyEffect.getAliveCount() == 0) {
                setTallyStep(9);
            }

            if (GameState.tallyEffect.getAliveCount() > 0) {
                GameState.tallyEffect.update(GameLoopBase.frameDeltaMs);
            }

            if (GameState.tierEffect != null && GameState.tierEffect.getAliveCount() > 0) {
                GameState.tierEffect.update(GameLoopBase.frameDeltaMs);
            }

            break;
        }

        case 3:

            // Step 3 waits 2000 ms and ends the tally.
            if (GameState.tallyTimer >= 2000) {
                ShopTutorialLogic.splitLevelXp(GameState.tallyXpBase);
                setTallyStep(9);
            }

            if (GameState.tallyEffect.getAliveCount() > 0) {
                GameState.tallyEffect.update(GameLoopBase.frameDeltaMs);
            }

            break;

        case 4:
        {
            // Step 4 counts one score line up over 1000 ms; the second line (tallyPhase 1) goes to
            // text area 17.
            int iLine = 17;

            if (GameRules.spareCounter == 6) {
                GameState.tallyTarget = GameState.resultScores[0];
            }
            else if (GameRules.spareCounter == 7) {
                GameState.tallyTarget = GameState.resultScores[0];
            }
            else if (GameRules.spareCounter == 11) {
                if (GameState.tallyPhase == 1) {
                    GameState.tallyTarget = GameState.stackCount * GameState.stackGrid[8];
                }
                else if(GameState.tallyPhase == 0) {
                    // The first line (tallyPhase 0) goes to text area 21 and the second to 17;
                    // setTallyStep(4) shows the matching pair.
                    iLine = 21;
                    GameState.tallyTarget = GameState.resultScores[0];
                }
            }
            else if(GameState.tallyPhase == 1)
            {
                GameState.tallyTarget = GameState.resultScores[0];
            }
            else if(GameState.tallyPhase == 0)
            {
                iLine = 21;
                if (GameRules.spareCounter == 1)
                {
                    GameState.tallyTarget = GameState.placePoints[7+GameState.finalPlaces[0]-1];
                }
                else if(GameRules.spareCounter == 2)
                {
                    GameState.tallyTarget = GameState.placePoints[7+((GameState.finalPlaces[0]-1)>>1)];
                }
                else
                {
                    GameState.tallyTarget = GameState.placePoints[3+GameState.finalPlaces[0]-1];
                }
            }

            // With a target of 400 and 250 ms in, 100 is shown.
            if(GameState.tallyTimer > 1000) GameState.tallyTimer = 1000;
            GameState.tallyShown = GameState.tallyTarget*GameState.tallyTimer/1000;

            GuiElements.setTextAreaText(40, iLine, GuiElements.getLocalizedText(GameState.tallyShown));

            if (GameState.tallyTimer >= 1000) {
                // The finished line adds to tallyTotal before the tally advances.
                GameState.tallyTotal+= GameState.tallyTarget;
                advanceTally();
            }
            if (GameState.tallyEffect.getAliveCount() > 0) {
                GameState.tallyEffect.update(GameLoopBase.frameDeltaMs);
            }
            break;
        }

        case 5:

            // Step 5 is a 200 ms pause before the next line.
            if(GameState.tallyTimer > 200) {
                GameState.tallyTimer = 200;
            }
            if (GameState.tallyTimer >= 200) {
                setTallyStep(4);
            }

            if (GameState.tallyEffect.getAliveCount() > 0) {
                GameState.tallyEffect.update(GameLoopBase.frameDeltaMs);
            }

            break;

        case 6:

            // Step 6 computes the same target as step 4 without showing text, then pauses at step
            // 5.
            if (GameRules.spareCounter == 6) {
                GameState.tallyTarget = GameState.resultScores[0];
            }
            else if (GameRules.spareCounter == 7) {
                GameState.tallyTarget = GameState.resultScores[0];
            }
            else if (GameRules.spareCounter == 11) {
                if(GameState.tallyPhase == 1) {
                    GameState.tallyTarget = GameState.stackCount*GameState.stackGrid[8];
                }
                else if(GameState.tallyPhase == 0) {
                    GameState.tallyTarget = GameState.resultScores[0];
                }
            }
            else if(GameState.tallyPhase == 1)
            {
                GameState.tallyTarget = GameState.resultScores[0];
            }
            else if(GameState.tallyPhase == 0)
            {
                if (GameRules.spareCounter == 1)
                {
                    GameState.tallyTarget = GameState.placePoints[7+GameState.finalPlaces[0]-1];
                }
                else if(GameRules.spareCounter == 2)
                {
                    GameState.tallyTarget = GameState.placePoints[7+((GameState.finalPlaces[0]-1)>>1)];
                }
                else
                {
                    GameState.tallyTarget = GameState.placePoints[3+GameState.finalPlaces[0]-1];
                }
            }

            if (GameState.tallyTimer > 1000) {
                GameState.tallyTimer = 1000;
            }

            GameState.tallyShown = GameState.tallyTarget*GameState.tallyTimer/1000;

            if (GameState.tallyTimer >= 1000) {
                setTallyStep(5);
            }

            if (GameState.tallyEffect.getAliveCount() > 0) {
                GameState.tallyEffect.update(GameLoopBase.frameDeltaMs);
            }
            break;

        case 7:

            // Step 7 waits 200 ms and advances the tally.
            if (GameState.tallyTimer > 200)
                GameState.tallyTimer = 200;

            if (GameState.tallyTimer >= 200)
                advanceTally();

            if (GameState.tallyEffect.getAliveCount() > 0) {
                GameState.tallyEffect.update(GameLoopBase.frameDeltaMs);
            }

            break;

        case 8:
        {
            int iPlayerTicketsWon;

            // The cheat value is consumed here: cheatStagePoints goes back to -1.
            if (GameState.cheatStagePoints > -1) {
                GameState.tallyTarget = GameState.cheatStagePoints;
                GameState.cheatStagePoints = -1;
            }
            else if (GameRules.spareCounter == 6)
            {
                GameState.tallyTarget = GameState.resultScores[0];
            }
            else if (GameRules.spareCounter == 7)
            {
                GameState.tallyTarget = GameState.resultScores[0];
            }
            else if (GameRules.spareCounter == 11)
            {
                GameState.tallyTarget = GameState.resultScores[0]+GameState.stackCount*GameState.stackGrid[8];
            }
            else if (GameRules.spareCounter == 1)
            {
                GameState.tallyTarget = GameState.resultScores[0]+GameState.turnScore+GameState.placePoints[7+GameState.finalPlaces[0]-1];
            }
            else if(GameRules.spareCounter == 2)
            {
                GameState.tallyTarget = GameState.resultScores[0]+GameState.turnScore+GameState.placePoints[7+((GameState.finalPlaces[0]-1)>>1)];
            }
            else
            {
                GameState.tallyTarget = GameState.resultScores[0]+GameState.turnScore+GameState.placePoints[3+GameState.finalPlaces[0]-1];
            }

            // Step 8 counts the total over 5000 ms in text area 15 and grows the bar at the same
            // rate.
            if(GameState.tallyTimer > 5000) GameState.tallyTimer = 5000;
            GameState.tallyShown = GameState.tallyTarget*GameState.tallyTimer/5000;

            GuiElements.setTextAreaText(40, 15, GuiElements.getLocalizedText(GameState.tallyShown));

            GameState.tallyBarX = GuiElements.getElementField(40, 6, 2);
            GameState.tallyBarY = GuiElements.getElementField(40, 6, 3);
            // The bar starts at its element's X minus half the frame 1 width.
            GameState.tallyBarStartX = GameState.tallyBarX-(GameState.spriteBank[43].getFrameWidth(1) >> 1);

            if (GameRules.mode == 1) {
                // Bar length is width * points / maximum; tallyBarFill then grows it over 5000 ms. 600 of
                // 1200 points on 200 px gives 100 px, half of which is reached after 2500 ms.
                GameState.tallyBarLength = GameState.spriteBank[43].getFrameWidth(1)*GameState.tallyTarget/GameState.careerStages[GameRules.groupIndex][GameState.stageIndex][29];
            }
            else if (GameRules.mode == 0) {
                // Outside the campaign rewardTable[8] is the bar's maximum.
                GameState.tallyBarLength = GameState.spriteBank[43].getFrameWidth(1) *GameState.tallyTarget /GameState.rewardTable[8];
            }

            GameState.tallyBarFill = GameState.tallyBarLength*GameState.tallyTimer/5000;

            GameState.tallyBarEndX = GameState.tallyBarStartX+GameState.tallyBarFill;

            // The fill stops at frame 0's width and tallyBarFull is set.
            if (GameState.tallyBarFill >= GameState.spriteBank[43].getFrameWidth(0)) {
                GameState.tallyBarEndX = GameState.tallyBarStartX+GameState.spriteBank[43].getFrameWidth(0);
                GameState.tallyBarFull = true;
            }
            else {
                GameState.tallyBarFull = false;
            }

            // Tier marker X = bar start + width * threshold / maximum. With 200 px, a 1200 maximum
            // and a 900 threshold the marker sits 150 px in.
            for (int i6 = 0; i6 < 3; i6++) {
                if (GameRules.mode == 1) {
                    GameState.tallyTierX[i6] = GameState.tallyBarStartX+
                        GameState.spriteBank[43].getFrameWidth(1)*GameState.careerStages[GameRules.groupIndex][GameState.stageIndex][25+i6]/
                        GameState.careerStages[GameRules.groupIndex][GameState.stageIndex][29];
                }
                else if (GameRules.mode == 0) {
                    GameState.tallyTierX[i6] = GameState.tallyBarStartX+
                      GameState.spriteBank[43].getFrameWidth(1)*GameState.rewardTable[5+i6]/GameState.rewardTable[8];
                }
            }
            // Markers are tested from the highest threshold down, so the best reached tier sets
            // ticketsWon.
            if (GameState.tallyTierX[0] <= GameState.tallyBarEndX) {

                if (GameRules.mode == 1) {
                    GameState.ticketsWon = GameState.careerStages[GameRules.groupIndex][GameState.stageIndex][18];
                }
                else if (GameRules.mode == 0) {
                    GameState.ticketsWon = GameState.rewardTable[1];
                }

                // Tickets count up over 5000 ms for the top tier, 3750 ms for the second and 2500
                // ms for the third; below every tier the full value shows at once.
                iPlayerTicketsWon = GameState.ticketsWon*GameState.tallyTimer/5000;

                if(GameState.tallyTimer > 5000)
                    iPlayerTicketsWon = GameState.ticketsWon;

                // tierCelebrated remembers the tier already celebrated, so the sound and particles start
                // once per tier.
                if (GameState.tierCelebrated != 1) {
                    GameState.playSound(23, false);

                    GameState.tierEffect = ParticleEmitter.create(15,
                                   200,
                                   1500,
                                   GameState.tallyTierX[0],
                                   GuiElements.getElementField(40, 6, 3),
                                   1, 1, -GameLoopBase.toFixedPoint(600),
                                   GameLoopBase.toFixedPoint(600),
                                   -GameLoopBase.toFixedPoint(300),
                                   GameLoopBase.toFixedPoint(300), 0, 0, -1, -1,
                                 8);

                    GameState.tierEffect.reset();

                    GameState.tierCelebrated = 1;
                    // Only the top tier triggers avatar animation 3.
                    GameState.debriefAvatar.notify(3, true);
                }
            }
            else if (GameState.tallyTierX[1] <= GameState.tallyBarEndX) {

                if (GameRules.mode == 1) {
                    GameState.ticketsWon = GameState.careerStages[GameRules.groupIndex][GameState.stageIndex][19];
                }
                else if (GameRules.mode == 0) {
                    GameState.ticketsWon = GameState.rewardTable[2];
                }

                iPlayerTicketsWon = GameState.ticketsWon*GameState.tallyTimer/3750;

                if(GameState.tallyTimer > 3750)
                    iPlayerTicketsWon = GameState.ticketsWon;

                if (GameState.tierCelebrated != 2) {
                    GameState.playSound(23, false);

                    GameState.tierEffect = ParticleEmitter.create(15,
                                   200,
                                   1500,
                                   GameState.tallyTierX[1],
                                   GuiElements.getElementField(40, 6, 3),
                                   1, 1, -GameLoopBase.toFixedPoint(600),
                                   GameLoopBase.toFixedPoint(600),
                                   -GameLoopBase.toFixedPoint(300),
                                   GameLoopBase.toFixedPoint(300), 0, 0, -1, -1,
                                 8);

                    GameState.tierEffect.reset();

                    GameState.tierCelebrated = 2;
                }
            }
            else if (GameState.tallyTierX[2] <= GameState.tallyBarEndX) {

                if (GameRules.mode == 1) {
                    GameState.ticketsWon = GameState.careerStages[GameRules.groupIndex][GameState.stageIndex][20];
                }
                else if (GameRules.mode == 0) {
                    GameState.ticketsWon = GameState.rewardTable[3];
                }

                iPlayerTicketsWon = GameState.ticketsWon*GameState.tallyTimer/2500;

                if(GameState.tallyTimer > 2500)
                    iPlayerTicketsWon = GameState.ticketsWon;

                if (GameState.tierCelebrated != 3) {
                    GameState.playSound(23, false);

                    GameState.tierEffect = ParticleEmitter.create(15,
                                   200,
                                   1500,
                                   GameState.tallyTierX[2],
                                   GuiElements.getElementField(40, 6, 3),
                                   1, 1, -GameLoopBase.toFixedPoint(600),
                                   GameLoopBase.toFixedPoint(600),
                                   -GameLoopBase.toFixedPoint(300),
                                   GameLoopBase.toFixedPoint(300), 0, 0, -1, -1,
                                 8);

                    GameState.tierEffect.reset();

                    GameState.tierCelebrated = 3;
                }
            }
            else {

                if (GameRules.mode == 1) {
                    GameState.ticketsWon = GameState.careerStages[GameRules.groupIndex][GameState.stageIndex][21];
                }
                else if (GameRules.mode == 0) {
                    GameState.ticketsWon = GameState.rewardTable[4];
                }

                iPlayerTicketsWon = GameState.ticketsWon;
            }

            GuiElements.setTextAreaText(40, 11, GuiElements.getLocalizedText(iPlayerTicketsWon));

            if(GameState.tallyTimer > 5000) GameState.tallyTimer = 5000;

            // At 5000 ms the tally moves to step 2.
            if (GameState.tallyTimer >= 5000) {
                setTallyStep(2);
            }

            if (GameState.tallyEffect.getAliveCount() > 0) {
                GameState.tallyEffect.update(GameLoopBase.frameDeltaMs);
            }

            if (GameState.tierEffect != null && GameState.tierEffect.getAliveCount() > 0) {
                GameState.tierEffect.update(GameLoopBase.frameDeltaMs);
            }

            break;
        }

        case 9:

            // Step 9 shows the achievement prompt each frame.
            GuiHandlers.showAchievementPrompt();

            break;

        default:
            break;
        }
    }

    /**
     * Returns true when the last menu item is visible.
     */
    static boolean isLastItemVisible() {

        // With 10 items and 4 slots the last item shows once firstVisibleMenuItem reaches 6.
        return (GameState.firstVisibleMenuItem + GameState.visibleMenuSlots) >= GameState.menuItemCount;
    }

    /**
     * Creates the four players for a match and sets their seat, panel and
     * control type (local, AI or out) according to the game mode.
     */
    public static void initPlayers() {

        // Seats 0 to 3 use characters 0 to 3; in team mode seats 2 and 3 take the characters of
        // seats 0 and 1, and GameRules.phase becomes 4.
        GameState.characterIds[0] = 0;
        GameState.characterIds[1] = 1;
        GameState.characterIds[2] = 2;
        GameState.characterIds[3] = 3;
        if(GameRules.kind == 2) {
            GameRules.phase = 4;
            GameState.characterIds[2] = GameState.characterIds[0];
            GameState.characterIds[3] = GameState.characterIds[1];
        }

        for (int h = 0; h < 4; h++) {
            // Each match gets new Cursors; the seat's hand list and the player point at each
            // other.
            GameState.players[h] = new Cursor();
            GameState.players[h].lane = GameState.handLists[h];
            GameState.handLists[h].owner = GameState.players[h];
            GameState.players[h].playerIndex = 0+h;
            GameState.players[h].slotIndex = h;
            // Hands get mode 0..3 from their seat; resetTurnObjects gives the two piles 4 and 5.
            GameState.players[h].lane.mode = GameState.players[h].playerIndex;

            // difficulty comes from GameRules.level; the move counters start at 0 and lastIndex at
            // -1.
            GameState.players[h].difficulty = GameRules.level;
            GameState.players[h].lastIndex = -1;
            GameState.players[h].turnMoveCount = 0;
            GameState.players[h].maxTurnMoves = 0;
            GameState.players[h].slowTurns = 0;
            // Network games hide the panels.
            if (GameState.networkGame) {
                setPlayerPanelVisible(h, false);
            } else {
                setPlayerPanelVisible(h, true);
            }

            // turnState 0 is the local seat, 1 an AI seat and 2 out; random order takes each
            // seat's control from seatControls.
            if(GameState.randomOrder)
            {
                GameState.players[h].turnState = GameState.seatControls[h];
            }
            else if (GameRules.isKind4()) {

                // Kind 4: opponents that already reached targetScore sit out.
                if (h == 0)
                    GameState.players[h].turnState = 0;
                else if (GameState.scores[h] >= GameState.targetScore)
                    GameState.players[h].turnState = 2;
                else
                    GameState.players[h].turnState = 1;

            }
            else if (GameRules.isKind3()) {
                if (h == 0)
                    GameState.players[h].turnState = 0;
                else
                    GameState.players[h].turnState = 1;
            }
            else if (GameRules.spareCounter == 3 && GameRules.resultCode > 0) {
                // Knockout rounds 2 and 3: the seats that placed last (computeRoundScores), those Rules.endRound named, are out.
                GameState.players[h].turnState = h == 0 ? 0 : GameState.finalPlaces[h] >= 5 - GameRules.resultCode ? 2 : 1;
            }
            else if(GameRules.isSpecial()) {
                // isSpecial: only seats 0 and 2 play.
                if (h == 0)
                    GameState.players[h].turnState = 0;
                else if (h == 2)
                    GameState.players[h].turnState = 1;
                else
                    GameState.players[h].turnState = 2;
            }
            else if (GameRules.isPhase3()) {
                // isPhase3: seat 1 sits out.
                if (h == 0)
                    GameState.players[h].turnState = 0;
                else if (h == 1)
                    GameState.players[h].turnState = 2;
                else
                    GameState.players[h].turnState = 1;
            }
            else if (h == 0)
                GameState.players[h].turnState = 0;
            else
                GameState.players[h].turnState = 1;

            // rewardC takes the character id.
            GameState.players[h].rewardC = GameState.characterIds[h];
            GameState.players[h].freezeTurns = 0;
            // Text areas 13..16 of the match layout are the seats' name plates; a seat out of play has none.
            GuiElements.setTextAreaText(10, 13+h, GameState.players[h].turnState == 2 ? null : GameState.playerNames[h]);
        }

    }

    /**
     * Updates every player still holding cards and shows the local player's
     * combo value when it changes.
     */
    public static void updatePlayerStats() {

        for (int iPlayer = 0; iPlayer < 4; iPlayer++) {
            // Every seat with a clean lane moves forward one step.
            if (!(GameState.players[iPlayer].lane.dirty)) {
                GameState.players[iPlayer].moveForward();
            }
        }

        // A combo above 1 outside mode 3 is shown for 3000 ms whenever it changes; passing
        // bestCombo sets newBestCombo.
        if (GameRules.mode != 3 && GameState.players[0].turnMoveCount > 1) {
            if (GameState.players[0].turnMoveCount > GameState.bestCombo) {
                GameState.newBestCombo = true;
            }
            if (GameState.lastComboShown != GameState.players[0].turnMoveCount) {
                GuiHandlers.showComboCounter(GameState.players[0].turnMoveCount, 3000);
                GameState.lastComboShown = GameState.players[0].turnMoveCount;
            }
        }

    }

    /**
     * Stops a fly-in slot and marks it as unused.
     *
     * @param index Index to clear
     */
    static void releaseCardSlot(int index) {
        // Animation -1, start -1 and slot -1 make the slot idle and free for isCardUsed.
        GameState.flyInCards[index].setAnimation(-1, -1);
        GameState.flyInStart[index] = -1;
        GameState.flyInSlot[index] = -1;
        // Every slot release must match one flyInActive++ from prepareCardSlots or dealCard;
        // noCardsLeft() relies on the count reaching 0.
        GameState.flyInActive--;
    }

    /**
     * Computes the round results: turn score, round points and the ranking of
     * each player, then clears the scores and updates achievements.
     */
    static void computeRoundScores() {
        // updateScores adds the hand values first, so the places below use the final round scores.
        updateScores();

        // -1 in forcedTurnScore means no turn score was set. It is consumed here (reset to -1), and a
        // negative value such as the -200 from applyStageSettings is clamped to 0.
        if (GameState.forcedTurnScore == -1) {
            GameState.turnScore = 0;
        } else {
            GameState.turnScore = GameState.forcedTurnScore;
            GameState.forcedTurnScore = -1;
        }

        if (GameState.turnScore < 0) GameState.turnScore = 0;

        // Each round's turn score is kept by round number.
        GameState.roundTurnScores[GameRules.resultCode] = GameState.turnScore;

        for (int iPlayer = 0; iPlayer < 4; iPlayer++) {
            // Places start at 1 for seats in play and at 4 for seats out.
            GameState.finalPlaces[iPlayer] = 1;

            if (GameState.players[iPlayer].turnState == 2) {
                GameState.resultScores[iPlayer] = 0;
                GameState.roundResultScores[GameRules.resultCode][iPlayer] = 0;
                GameState.finalPlaces[iPlayer] = 4;
            }
            else {
                GameState.players[iPlayer].endTurnCount();
                // A seat's result is maxTurnMoves * placePoints[0].
                GameState.resultScores[iPlayer]=(GameState.players[iPlayer].maxTurnMoves*GameState.placePoints[0]);
                GameState.roundResultScores[GameRules.resultCode][iPlayer] = GameState.resultScores[iPlayer];
                // The place starts at 1 and goes up by one for every active player with a lower
                // scores. On equal scores the player with the lower index ranks first. With scores {10,
                // 5, 10, 0} the places come out {3, 2, 4, 1}. Players with turnState == 2 never push
                // anyone down and are themselves put at 4.
                for (int i2 = 0; i2 < 4; i2++) {
                    if ((GameState.scores[iPlayer] > GameState.scores[i2] && GameState.players[i2].turnState != 2)
                        || GameState.scores[iPlayer] == GameState.scores[i2] && GameState.players[i2].turnState != 2 && i2 < iPlayer) {
                        GameState.finalPlaces[iPlayer]++;
                    }
                }
            }
        }

        // Outside mode 3 the local move count goes to the high score check.
        if (GameRules.mode != 3) ShopTutorialLogic.updateHighScore(GameState.players[0].maxTurnMoves);

        // Team stages (type 2) rewrite the places: when neither seat 0 nor 2 came first they take
        // 3 and 4 and the seat opposite the round winner takes 2; otherwise seats 0, 2, 1 and 3
        // take places 1 to 4.
        if (GameRules.spareCounter == 2) {

            if (GameState.finalPlaces[0] != 1 && GameState.finalPlaces[2] != 1) {
                GameState.finalPlaces[0] = 3;
                GameState.finalPlaces[2] = 4;

                GameState.finalPlaces[GameRules.opposite(GameState.roundWinner.playerIndex)] = 2;
            } else {
                GameState.finalPlaces[0] = 1;
                GameState.finalPlaces[2] = 2;
                GameState.finalPlaces[1] = 3;
                GameState.finalPlaces[3] = 4;
            }
        }

        for (int i2 = 0; i2 < 4; i2++) {
            GameState.roundPlaces[GameRules.resultCode][i2] = GameState.finalPlaces[i2];
            // placedPlayers is the inverse of finalPlaces: it lists the player for each place.
            GameState.placedPlayers[GameState.finalPlaces[i2]-1] = i2;
        }

        // Scores are cleared after the ranking.
        for (int i2 = 0; i2 < 4; i2++) {
            GameState.scores[i2] = 0;
        }

        if (!GameState.networkGame && GameRules.mode != 3) {
            switch (GameRules.spareCounter) {

                case 1:
                    if (getCurrentTurnState() == 0) {
                        // Winning a type 1 stage checks achievements 6 to 11 for venues 0 to 5.
                        switch (GameRules.groupIndex) {
                            case 0:
                                GuiHandlers.checkAchievement(6, -1);
                                break;
                            case 1:
                                GuiHandlers.checkAchievement(7, -1);
                                break;
                            case 2:
                                GuiHandlers.checkAchievement(8, -1);
                                break;
                            case 3:
                                GuiHandlers.checkAchievement(9, -1);
                                break;
                            case 4:
                                GuiHandlers.checkAchievement(10, -1);
                                break;
                            case 5:
                                GuiHandlers.checkAchievement(11, -1);
                                break;
                            default:
                                break;
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        if(GameRules.spareCounter == 3)
        {
            // Elimination keeps the best round result: rounds 2 and 3 never leave resultScores[0]
            // below an earlier round's.
            if(GameRules.resultCode >= 1 && GameState.resultScores[0] < GameState.roundResultScores[0][0])
                GameState.resultScores[0] = GameState.roundResultScores[0][0];
            if(GameRules.resultCode == 2 && GameState.resultScores[0] < GameState.roundResultScores[1][0])
                GameState.resultScores[0] = GameState.roundResultScores[1][0];
        }
    }

    /**
     * Returns true if the given bit of tokenBits is not set.
     *
     * @param bitIndex Bit index
     */
	static boolean isTokenUnset(int bitIndex) {

        return (GameState.tokenBits & (1 << bitIndex)) == 0;

    }

    /**
     * Updates the texts and states of the visible menu items and the
     * visibility of the scroll buttons.
     */
    static void refreshMenuItems() {

        // Slot i shows item firstVisibleMenuItem + i.
        for (int i = 0, item = GameState.firstVisibleMenuItem; i < GameState.visibleMenuSlots; i++, item++) {

            // Each slot takes the text of item firstVisibleMenuItem + i.
            GameState.setButtonTextId(GameState.menuLayer, GameState.menuSlots[i], GameState.menuItemTexts[item]);

            // Flag bits 2 or 4 highlight the item; bit 1 disables it.
            if ((GameState.menuItemFlags[item] & 6) != 0) {
                Rules.setButtonHighlighted(GameState.menuLayer, GameState.menuSlots[i], true);
            } else if ((GameState.menuItemFlags[item] & 1) != 0) {
                GuiElements.setButtonDisabled(GameState.menuLayer, GameState.menuSlots[i], true);
            } else {
                Rules.setButtonHighlighted(GameState.menuLayer, GameState.menuSlots[i], false);
                GuiElements.setButtonDisabled(GameState.menuLayer, GameState.menuSlots[i], false);
            }

            // This final call decides setButtonDisabled from bit 1 alone, whatever the branches above set.
            GuiElements.setButtonDisabled(GameState.menuLayer, GameState.menuSlots[i], (GameState.menuItemFlags[item] & 1) != 0);
        }

        // Scroll buttons show only while there is something to scroll to.
        if(GameState.scrollUpButton >=0)
            Rules.setLayerVisibleRaw(GameState.menuLayer,GameState.scrollUpButton,!noPrevItems());
        if(GameState.scrollDownButton >=0)
            Rules.setLayerVisibleRaw(GameState.menuLayer,GameState.scrollDownButton,!isLastItemVisible());

    }

    /**
     * Clears the stage-end flag and returns to the state stored by finishStage().
     */
    static void returnFromStageEnd() {

        // Clearing stageFinished lets updateMatchState run again; the stored state is pushed.
        GameState.stageFinished = false;
        GameState.returnedFromStageEnd = true;
        GameState.pushState(GameState.returnState);

    }

    /**
     * Applies an animation mode to a sprite frame and optionally caches the frame.
     *
     * @param _sprite Sprite to change
     * @param _iAnimFrame Frame index
     * @param _iMode 0 = none, 1 = stepped with _iDeltaX, 2 = one time
     * @param _iDeltaX Step value for mode 1
     * @param _iKeepOnLastFrame If true, the frame is cached
     */
    static void applySpriteAnim(Sprite _sprite, int _iAnimFrame,
             int _iMode, int _iDeltaX, boolean _iKeepOnLastFrame) {

        // Mode 1 sets the palette alpha of the frame with _iDeltaX; mode 2 derives it from the
        // last palette.
        if (_iMode != 0) {

            if (_iMode == 1) {

                _sprite.setPaletteAlpha(_iAnimFrame, _iDeltaX);

            } else if (_iMode == 2) {

                _sprite.modifyAlphaUsingLastPalette(_iAnimFrame);

            }

        }

        if (_iKeepOnLastFrame) {

            // The frame's images are cached.
            _sprite.buildCacheImages(_iAnimFrame, 0, -1, -1);

        }

    }

    /**
     * Unlocks the stage selected in the cheat screen with its best score and
     * unlocks the stage after it.
     */
    public static void unlockCheatStage() {
        // cheatStage counts from 1: cheatStage 7 gives stage 6, which is venue 1, stage 1.
        int iStage = GameState.cheatStage-1;
        // Five stages per venue: cheatStage 12 gives stage 11, which is venue 2, stage 1.
        int iVenue = iStage / 5;
        int iStageInVenue = iStage % 5;
        // The stored best equals the 3-star threshold (column 25), so getStageStars reports 3
        // stars.
        int iBestScore = GameState.careerStages[iVenue][iStageInVenue][25];
        int id = iVenue*5+iStageInVenue;

        Rules.setRecordValue(GameState.careerRecordBase+id, iBestScore);
        GameState.stageStars[iVenue][iStageInVenue] = 18;

        Rules.setRecordValue(GameState.levelStarsKey+id, 18);

        // cheatReturnsToState makes handleCheatInput leave through changeState.
        GameState.cheatReturnsToState = true;
        // This is the record updateStageSelect reads to animate an unlock: after the last stage of
        // venues 0 to 4 it names stage 0 of the next venue, otherwise the next stage.
        if(iStageInVenue==4 && iVenue < 5)
            Rules.setRecordValue(GameState.stageScoreBase+iVenue+1, 0);
        else
            Rules.setRecordValue(GameState.stageScoreBase+iVenue, iStageInVenue+1);
        GameDebug.logLine("gamestate_cheat.h:402:Cheat : Stage #"+iStageInVenue+" at venue #"+iVenue+" is unlocked now with highscore of "+iBestScore+" and "+GameState.stageStars[iVenue][iStageInVenue]+" stars.");

    }

    /**
     * Allocates the sprite arrays and initializes the sprite tables.
     */
    public static void initSprites() {
    	GameState.imageSlots = new Image[1];
    	// 201 sprite IDs, 0 to 200; sprite 200 is never freed by isSpriteFlagSet, and the IGP
    	// screen reads frames from it.
    	GameState.spriteBank = new Sprite[201];
    	GameState.fonts = new Sprite[2];
    	GameState.spriteScheduled = new boolean[201];
    	GameState.spritePalette = new int[201];
    	GameState.spriteLoadFlags = new int[201];
    	BufferUtil.initTables(countSprites());
    	// No state schedules its own sprites in this code, so every sprite is scheduled with all its palettes.
    	for(int i=0; i<GameState.spriteScheduled.length;++i) {
    	    scheduleSpriteLoad(i, -1, false, false);
    	}
    	for(int i=0; i<GameState.fixedSpriteSlots.length;++i) {
    	    BufferUtil.initSlot(i, GameState.fixedSpriteSlots[i]);
    	}
    }

    /**
     * Schedules the background sprite of the given venue and processes the
     * six venue sprite slots.
     *
     * @param s_iSelectedVenue Venue index, or a negative value for none
     */
    static void initVenueMenu(int s_iSelectedVenue) {
        // Sprites 76 to 81 hold the six venue backgrounds; all are unscheduled, then only the
        // selected one is scheduled with palette 1 and both options, so the load pass frees the
        // other five.
        for (int iSprite = 0; iSprite < 6; iSprite++){
            clearPlayerSlot(76 + iSprite);
        }
        if(s_iSelectedVenue >= 0){
            scheduleSpriteLoad(76+s_iSelectedVenue, 1, true, true);
        }

        loadSpriteSlots(76, 6);
    }

    /**
     * Venue select: fills the venue list (layout 25, item v from element 1 + 9v: name, stars, Play while open, the
     * hint and Unlock while locked) and scrolls the window of layout 24 to venue iVenue, the selected one.
     *
     * @param iVenue Venue index
     */
    static void showVenue(int iVenue) {
        GameRules.groupIndex = iVenue;
        for (int v = 0; v < 6; v++) {
            int e = 1 + 9 * v;
            boolean open = GuiElements.isMenuUnlocked(v);
            GuiElements.setTextAreaText(25, e, GuiElements.getText(204 + v));
            // Text area e + 1 shows text 763 and sumStageScores(v) out of 15.
            GuiElements.setTextAreaText(25, e + 1, GuiElements.getText(763) + GuiElements.sumStageScores(v) + "/15");
            // A locked venue shows text 762 with # replaced by venueTable[v][0]; an open one
            // clears that text. Element e + 2 shows for open venues and e + 5 for locked ones.
            GameState.textArgs[0] = "" + GameState.venueTable[v][0];
            GuiElements.setTextAreaText(25, e + 3, open ? null : GuiElements.fillPlaceholders(GuiElements.getText(762), GameState.textArgs, '#'));
            Rules.setLayerVisibleRaw(25, e + 2, open);
            Rules.setLayerVisibleRaw(25, e + 5, !open);
        }
        // Six venues 240 px apart: the scroll range runs 0 to -1200 and venue 3 sits at -720.
        GuiElements.setScrollRange(24, 1, 0, -240 * 5, 0, 0);
        GuiElements.setElementField(24, 1, 17, -240 * iVenue);
    }

    /**
     * Schedules sprite 11 and processes all sprite slots.
     */
    static void resetVenue() {
        // Sprite 11 is scheduled with palette 1 before the pass, so the pass loads it.
        scheduleSpriteLoad(11, 1, true, true);
        clearSpriteSlots();
    }

    /**
     * Renders the current gameplay state.
     */
    public static void renderState() {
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
            // Order matters: finished animations are retired, players advance, the table is drawn
            // into the buffer and blitted, then the HUD goes on top.
            updateButtons();
            updatePlayerStats();
            renderGameplay();
            renderHud();
            if (GameState.phase == 2) { // the round's end: its result (Rules.endRound, layout 41) over the fading table
                drawFade();
                GameState.drawScreenAt(41, 0, 0);
            }
            break;

        case 8:
            renderCardView();
            break;

        case 15:
        {
            updateButtons();
            updatePlayerStats();
            renderGameplay();
            renderHud();

            // Phase 15 dims the match and centres a message about the seat in spareSlot: seat 0
            // uses text 144, other seats their name followed by text 145, then text 146.
            TextCache.cacheTile(0xB8000000);
            TextCache.drawTiledRegion(GameLoopBase.currentGraphics, 0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);

            String sPausedText = GuiElements.getText(146);
            if(sPausedText == null)
                sPausedText = "";

            if(GameRules.spareSlot == 0) {
                GameState.drawString(1, GuiElements.getText(144) + sPausedText,
                    ScreenConstants.halfScreenWidth, ScreenConstants.halfScreenHeight, 3, 0);
                break;
            }
            GameState.drawString(1, GameState.playerNames[GameRules.spareSlot] + " " + GuiElements.getText(145) + sPausedText,
                ScreenConstants.halfScreenWidth, ScreenConstants.halfScreenHeight, 3, 0);
            break;
        }

        case 18:
            // Phase 18 only draws the fade overlay over the last frame.
            drawFadeOverlay();
            break;

        default:
            break;
        }

    }

    /**
     * Renders the live match layer: the turn indicator, piles, hands, player
     * panels and all gameplay animations, and tracks their screen rectangles.
     */
    public static void renderHud() {
        // The turn indicator shows in phases 1, 8, 19 and 20.
        if (GameState.phase == 1
                || GameState.phase == 8
                || GameState.phase == 19
                || GameState.phase == 20) {
            beginTimedSection(3);

            // After the one-shot animations 2 and 3 end, the indicator loops on 4 + seat or 8 +
            // seat; with no animation, or when one is done, clockwise play picks 4 + seat and the
            // other direction 8 + seat.
            if (GameState.turnIndicator.getAnimation() == 2 && GameState.turnIndicator.isDone()) {
                GameState.turnIndicator.setAnimation(4 + GameState.players[GameState.currentPlayer].playerIndex, -1);
                GameState.turnArrow.setAnimation(4 + GameState.players[GameState.currentPlayer].playerIndex, -1);
            }
            else if (GameState.turnIndicator.getAnimation() == 3 && GameState.turnIndicator.isDone()) {
                GameState.turnIndicator.setAnimation(8 + GameState.players[GameState.currentPlayer].playerIndex, -1);
                GameState.turnArrow.setAnimation(4 + GameState.players[GameState.currentPlayer].playerIndex, -1);
            }
            else if (GameState.turnIndicator.getAnimation() < 0) {
                if (GameRules.clockwise) {
                    GameState.turnIndicator.setAnimation(4 + GameState.players[GameState.currentPlayer].playerIndex, -1);
                    GameState.turnArrow.setAnimation(4 + GameState.players[GameState.currentPlayer].playerIndex, -1);
                } else {
                    GameState.turnIndicator.setAnimation(8 + GameState.players[GameState.currentPlayer].playerIndex, -1);
                    GameState.turnArrow.setAnimation(8 + GameState.players[GameState.currentPlayer].playerIndex, -1);
                }
            }
            else if (GameState.turnIndicator.isDone()) {
                if (GameRules.clockwise) {
                    GameState.turnIndicator.setAnimation(4 + GameState.players[GameState.currentPlayer].playerIndex, -1);
                    GameState.turnArrow.setAnimation(4 + GameState.players[GameState.currentPlayer].playerIndex, -1);
                } else {
                    GameState.turnIndicator.setAnimation(8 + GameState.players[GameState.currentPlayer].playerIndex, -1);
                    GameState.turnArrow.setAnimation(8 + GameState.players[GameState.currentPlayer].playerIndex, -1);
                }
            }

            GameState.turnIndicator.render();
            GameState.turnIndicator.advanceAnimation(GameLoopBase.frameDeltaMs);
            endTimedSection(3);
        }

        if ((GameState.hintRenderer != null) && (GameState.hintRenderer.getAnimation() >= 0)) {
            GameState.hintRenderer.render();
            GameState.hintRenderer.advanceAnimation(GameLoopBase.frameDeltaMs);
        }

        // Both piles refresh before the hands are shown.
        GameState.discardList.refreshEdges();
        GameState.drawPile.applyMode();

        for(int iPid = 0; iPid < 4; iPid++)
        {
            if(!(GameState.players[iPid].lane.dirty))
                GameState.players[iPid].showLane(true);
        }
        // Ready seats draw their panel; the current seat also gets frame 0 of sprite 199 above its
        // avatar and its name plate, which in random order is the plate of its playerIndex.
        for(int iPid = 0; iPid < 4; iPid++)
        {
            if(GameState.players[iPid].ready)
            {
                if(iPid == GameState.currentPlayer)
                {
                    GameState.spriteBank[199].drawFrame(GameLoopBase.currentGraphics, 0, GameState.avatars[iPid].posX+(0), GameState.avatars[iPid].posY-9, 0);
                    if(GameState.randomOrder == false)
                        GameState.drawTextAreaTo(GameLoopBase.currentGraphics, GameState.elements[10][13+iPid], 10, 13+iPid, false, 0, 0);
                    else
                        GameState.drawTextAreaTo(GameLoopBase.currentGraphics, GameState.elements[10][13+GameState.players[GameState.currentPlayer].playerIndex], 10, 13+GameState.players[GameState.currentPlayer].playerIndex, false, 0, 0);
                }
                drawPlayerPanel(iPid);
            }
        }

        // Phase 4 draws the value pick animations.
        if (GameState.phase == 4)
            drawTurnAnimation();

        if ((GameState.skipSprite != null) && (GameState.skipSprite.getAnimation() >= 0)) {
            GameState.skipSprite.render();
            GameState.drawSpriteMessage(GameState.skipSprite, GameState.skipMessageId);
            GameState.skipSprite.advanceAnimation(GameLoopBase.frameDeltaMs);
            int[] tempBounds = getSpriteBounds(GameState.skipSprite);
            // If the new bounds lie strictly inside the previous ones, dirtyRects keeps the previous
            // rectangle. Otherwise dirtyRects gets the union of old and new, so the area the sprite left
            // is covered too. spriteBounds always ends with the newest bounds.
            if (containsRect(GameState.spriteBounds[1], tempBounds)) {
                GameState.dirtyRects[1] = GameState.spriteBounds[1];
                GameState.spriteBounds[1] = tempBounds;
            } else {
                int[] newCoords = unionRect(tempBounds[0], tempBounds[1], tempBounds[2], tempBounds[3],
                        GameState.spriteBounds[1][0], GameState.spriteBounds[1][1], GameState.spriteBounds[1][2], GameState.spriteBounds[1][3]);
                GameState.spriteBounds[1] = tempBounds;
                GameState.dirtyRects[1] = newCoords;
            }
        }

        if ((GameState.effectSprite != null) && (GameState.effectSprite.getAnimation() >= 0)) {
            GameState.effectSprite.render();
            GameState.effectSprite.advanceAnimation(GameLoopBase.frameDeltaMs);

            int[] tempBounds = getSpriteBounds(GameState.effectSprite);
            int iRect = 2;

            if (containsRect(GameState.spriteBounds[iRect], tempBounds)) {
                GameState.dirtyRects[iRect] = GameState.spriteBounds[iRect];
                GameState.spriteBounds[iRect] = tempBounds;
            } else {
                int[] newCoords = unionRect(tempBounds[0], tempBounds[1], tempBounds[2], tempBounds[3],
                        GameState.spriteBounds[iRect][0], GameState.spriteBounds[iRect][1], GameState.spriteBounds[iRect][2], GameState.spriteBounds[iRect][3]);
                GameState.spriteBounds[iRect] = tempBounds;
                GameState.dirtyRects[iRect] = newCoords;
            }
        }

        if ((GameState.powerSprite != null) && (GameState.powerSprite.getAnimation() >= 0)) {
            GameState.powerSprite.render();
            GameState.powerSprite.advanceAnimation(GameLoopBase.frameDeltaMs);

            int[] tempBounds = getSpriteBounds(GameState.powerSprite);
            int iRect = 3;

            if (containsRect(GameState.spriteBounds[iRect], tempBounds)) {
                GameState.dirtyRects[iRect] = GameState.spriteBounds[iRect];
                GameState.spriteBounds[iRect] = tempBounds;
            } else {
                int[] newCoords = unionRect(tempBounds[0], tempBounds[1], tempBounds[2], tempBounds[3],
                        GameState.spriteBounds[iRect][0], GameState.spriteBounds[iRect][1], GameState.spriteBounds[iRect][2], GameState.spriteBounds[iRect][3]);
                GameState.spriteBounds[iRect] = tempBounds;
                GameState.dirtyRects[iRect] = newCoords;
            }
        }

        if ((GameState.powerFlashSprite != null) && (GameState.powerFlashSprite.getAnimation() >= 0)) {
            GameState.powerFlashSprite.render();
            GameState.powerFlashSprite.advanceAnimation(GameLoopBase.frameDeltaMs);
        }

        if ((GameState.hud != null) && (GameState.hud.getAnimation() >= 0)) {
            GameState.hud.render();
            GameState.drawSpriteMessage(GameState.hud, 33);
            GameState.hud.advanceAnimation(GameLoopBase.frameDeltaMs);
            int[] tempBounds = getSpriteBounds(GameState.hud);

            if (containsRect(GameState.spriteBounds[0], tempBounds)) {
                GameState.dirtyRects[0] = GameState.spriteBounds[0];
                GameState.spriteBounds[0] = tempBounds;
            } else {
                int[] newCoords = unionRect(tempBounds[0], tempBounds[1], tempBounds[2], tempBounds[3],
                        GameState.spriteBounds[0][0], GameState.spriteBounds[0][1], GameState.spriteBounds[0][2], GameState.spriteBounds[0][3]);
                GameState.spriteBounds[0] = tempBounds;
                GameState.dirtyRects[0] = newCoords;
            }
        }

        if ((GameState.effectRenderer != null) && (GameState.effectRenderer.getAnimation() >= 0)) {
            GameState.effectRenderer.render();
            GameState.effectRenderer.advanceAnimation(GameLoopBase.frameDeltaMs);
        }

        for(int iSprite = 0; iSprite < GameState.badges.length; ++iSprite)
        {
            if(GameState.badges[iSprite].getAnimation() >= 0)
            {
                GameState.badges[iSprite].render();
                GameState.badges[iSprite].advanceAnimation(GameLoopBase.frameDeltaMs);

                int[] tempBounds = getSpriteBounds(GameState.badges[iSprite]);
                int iRect = 4;

                if (containsRect(GameState.spriteBounds[iRect], tempBounds)) {
                    GameState.dirtyRects[iRect] = GameState.spriteBounds[iRect];
                    GameState.spriteBounds[iRect] = tempBounds;
                } else {
                    int[] newCoords = unionRect(tempBounds[0], tempBounds[1], tempBounds[2], tempBounds[3],
                            GameState.spriteBounds[iRect][0], GameState.spriteBounds[iRect][1], GameState.spriteBounds[iRect][2], GameState.spriteBounds[iRect][3]);
                    GameState.spriteBounds[iRect] = tempBounds;
                    GameState.dirtyRects[iRect] = newCoords;
                }
            }
        }

        // While the challenge sprite plays it sets needRedraw every frame.
        if(GameState.challengeSprite.getAnimation() >= 0)
        {
            GameState.needRedraw = true;
            GameState.challengeSprite.render();
            GameState.drawSpriteMessage(GameState.challengeSprite, GameState.challengeOffset);
            GameState.challengeSprite.advanceAnimation(GameLoopBase.frameDeltaMs);
        }

        if(GameState.unoSprite.getAnimation() >= 0)
        {
            GameState.unoSprite.render();
            GameState.unoSprite.advanceAnimation(GameLoopBase.frameDeltaMs);

            GameState.drawSpriteMessage(GameState.unoSprite, GameState.unoMessageId);

            int[] tempBounds = getSpriteBounds(GameState.unoSprite);
            int iRect = 5;

            if (containsRect(GameState.spriteBounds[iRect], tempBounds)) {
                GameState.dirtyRects[iRect] = GameState.spriteBounds[iRect];
                GameState.spriteBounds[iRect] = tempBounds;
            } else {
                int[] newCoords = unionRect(tempBounds[0], tempBounds[1], tempBounds[2], tempBounds[3],
                        GameState.spriteBounds[iRect][0], GameState.spriteBounds[iRect][1], GameState.spriteBounds[iRect][2], GameState.spriteBounds[iRect][3]);
                GameState.spriteBounds[iRect] = tempBounds;
                GameState.dirtyRects[iRect] = newCoords;
            }
        }

        if(GameState.messageSprite != null && GameState.messageSprite.getAnimation() >= 0)
        {
            GameState.refreshUi();

            GameState.messageSprite.render();
            GameState.drawSpriteMessage(GameState.messageSprite, GameState.messageId);
            GameState.messageSprite.advanceAnimation(GameLoopBase.frameDeltaMs);
        }

        // Hints 0 to 3 track their rectangles in slots 6 to 9; hints 4 and 5 only draw.
        for(int i = 0; i < 6; ++i)  {
            int iFirstRect = 6;
            if(GameState.hints[i] != null && GameState.hints[i].getAnimation() >= 0)
            {
                GameState.hints[i].render();
                GameState.hints[i].advanceAnimation(GameLoopBase.frameDeltaMs);

                if(i < 4)
                {
                    int[] tempBounds = getSpriteBounds(GameState.hints[i]);

                    if (containsRect(GameState.spriteBounds[iFirstRect + i], tempBounds)) {
                        GameState.dirtyRects[iFirstRect + i] = GameState.spriteBounds[iFirstRect + i];
                        GameState.spriteBounds[iFirstRect + i] = tempBounds;
                    } else {
                        int[] newCoords = unionRect(tempBounds[0], tempBounds[1], tempBounds[2], tempBounds[3],
                                GameState.spriteBounds[iFirstRect + i][0], GameState.spriteBounds[iFirstRect + i][1], GameState.spriteBounds[iFirstRect + i][2],
                                GameState.spriteBounds[iFirstRect + i][3]);
                        GameState.spriteBounds[iFirstRect + i] = tempBounds;
                        GameState.dirtyRects[iFirstRect + i] = newCoords;
                    }
                }
            }
        }

        // The chain button is enabled in phase 5 when chaining is available and no chain is
        // pending.
        if (GameState.chainAvailable && GameState.phase == 5) {
            if (GameState.phase != 4 && !GameState.chainPending) {
                Rules.setButtonEnabled(32, 2, true);
                Rules.setButtonActive(9, 1);
                Rules.selectButton(9);
            } else {
                Rules.setButtonEnabled(32, 2, false);
                Rules.setButtonActive(9, 0);
            }
        }

        if(GameState.players[GameState.currentPlayer].turnState == 0 && GameState.turnCounter <= 0){

            if (GameState.chainAvailable && !GameState.players[GameState.currentPlayer].noMatchFound && GameState.phase == 4) {
            }
            if (GameState.matchFlagB) {
            }
            if (GameRules.pendingCount > 0 && GameRules.isMoved()) {
            }
        }

        // A pending call clears outside phase 17 once the previous seat has no hint shown, made a
        // short last move or holds two or more cards; in game modes other than 1 it clears at
        // once.
        if (GameState.unoPending && GameState.phase != 17 && GameState.lastAction != 17
                    && (GameState.gameMode != 1 || !GameState.players[GameRules.neighborBackward()].hintShown ||
                     GameState.players[GameRules.neighborBackward()].lastMoveWasShort || GameState.players[GameRules.neighborBackward()].lane.getSize() >= 2)) {

            GameState.unoPending = false;
            GameState.needRedraw = true;
        }

    }

    /**
     * Loads or frees a sprite according to its load flag and the requested action.
     *
     * @param SpriteID Sprite ID
     * @param iAction 0 = load and free, 1 = free only, 2 = load only
     * @return true if the sprite was loaded or freed
     */
    static final boolean isSpriteFlagSet(int SpriteID, int iAction) {

         boolean loaded_sprite = false;
         final int spr = SpriteID;
         final int PaletteMask = GameState.spritePalette[spr];
         boolean isAlloc = false;
         boolean isUnloaded = false;

         // Actions 0 and 2 load, 0 and 1 free.
         isAlloc = iAction == 0 || iAction == 2;

         isUnloaded = iAction == 0 || iAction == 1;

         GameDebug.logLine("... ## spriteBatchLoad_executeLoadUnload() - Sprite: " + spr);

         // Scheduled sprites are loaded when missing; unscheduled ones are freed when present,
         // except sprite 200. The result is true only when a sprite was loaded or freed.
         if ( GameState.spriteScheduled[spr] ) {

             if (isAlloc && GameState.spriteBank[spr] == null) {

                 GameDebug.logLine("... ## Loading sprite " + spr + " - PaletteMask:" + GameState.spritePalette[spr] + " ##");

                 // Bit 1 of the flags is the mask option, bit 2 the bit depth option.
                 GameState.spriteBank[spr] = loadSprite(spr, GameState.spritePalette[spr], (GameState.spriteLoadFlags[spr] & 1) != 0, (GameState.spriteLoadFlags[spr] & 2) != 0);

                 loaded_sprite = true;

             }
         } else {

             if (isUnloaded
                && GameState.spriteBank[spr] != null && spr != 200 )
             {
                 GameState.spriteBank[spr].releaseBuffers();
                 GameState.spriteBank[spr] = null;

                 loaded_sprite = true;

                 GameDebug.logLine("... ## Freeing sprite " + spr + " ##");
             }
         }

         return loaded_sprite;
     }

    /**
     * Draws a fullscreen black overlay whose opacity follows the 800 ms transition timer.
     */
    public static void drawFadeOverlay() {

        int iFade;

        iFade = GameState.transitionMs;

        // Alpha follows transitionMs over 800 ms: 400 ms gives 255 * 400 / 800 = 127. updateTransition
        // caps transitionMs at 800, so alpha never exceeds 255.
        TextCache.cacheTile(((255 * iFade / 800) << 24) & 0xFF000000);
        TextCache.drawTiledRegion(GameLoopBase.currentGraphics, 0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
    }

    /**
     * Returns the number of sprite slots: the fixed ones plus the entries of type 1.
     */
    public static int countSprites() {

        int nSprites = 0;

        // Fixed slots come first; each type 1 entry adds one more.
        nSprites+= GameState.fixedSpriteSlots.length;

        // Entries of type 1 get sprite indices after the fixed fixedSpriteSlots entries. findSpriteIndex
        // numbers them in the same order, so the two must stay in step.
        for(int i = 0;i<GameState.touchAreas.length;++i) {
            if(GameState.touchAreas[i][2] == 1) ++nSprites;
        }

        return nSprites;
    }

    /**
     * Advances the animation of a player leaving the match: a delay, the
     * movement off screen, then removing the player and choosing the winner
     * when only one side remains.
     */
    static void updateStageTransition() {

        // leaveStep 0 counts leaveDelay down once per frame, step 1 moves the seat out, step 2
        // removes it.
        switch (GameState.leaveStep) {
        case 0:
            GameState.leaveDelay--;

            if (GameState.leaveDelay <= 0) {
                GameState.leaveStep = 1;
            }
            break;

        case 1:
        {
            Cursor pPlayer = GameState.players[GameRules.spareSlot];

            // The offsets grow by the speeds each frame until the seat's limit is passed.
            GameState.leaveOffsetY += GameState.leaveSpeedY;
            GameState.leaveOffsetX += GameState.leaveSpeedX;

            boolean bReset = false;
            switch (GameRules.spareSlot) {
            case 0:
                // Each seat leaves in its own direction. Seat 0 ends past 160 on leaveOffsetX, seat 2 past
                // -160, seat 1 below -180 on leaveOffsetY, and seat 3 above 180.
                if (GameState.leaveOffsetX > 160) {
                    bReset = true;
                }
                break;

            case 1:
                if (GameState.leaveOffsetY < -180) {
                    bReset = true;
                }
                break;

            case 2:
                if (GameState.leaveOffsetX < -160) {
                    bReset = true;
                }
                break;

            case 3:
                if (GameState.leaveOffsetY > 180) {
                    bReset = true;
                }
                break;

            default:
                break;
            }

            if (bReset) {
                GameState.leaveStep = 2;
            }
            break;
        }

        case 2:
            GameState.leaveOffsetY = 0;
            GameState.leaveOffsetX = 0;
            GameState.leaveSpeedY = 0;
            GameState.leaveSpeedX = 0;

            // The local seat leaving makes the first opponent still in play the winner.
            if (GameRules.spareSlot == 0) {

                GameState.players[GameRules.spareSlot].turnState = 2;

                for(int i = 1; i < 4; ++i)
                {
                    if(GameState.players[i].turnState!=2) {
                        GameState.roundWinner = GameState.players[i];
                        ShopTutorialLogic.onTutorialEvent(7);
                        break;
                    }
                }

            } else {

                // Another seat leaving makes the local player the winner when no other opponent
                // remains; the turn then moves on.
                int bOnlyLocalLeft = 1;
                for(int i = 1; i < 4; ++i)
                {
                    if(GameState.players[i].turnState!=2&&i!=GameRules.spareSlot) {
                        bOnlyLocalLeft = 0;
                        break;
                    }
                }

                GameState.players[GameRules.spareSlot].turnState = 2;

                if (bOnlyLocalLeft != 0) {
                    GameState.roundWinner = GameState.players[0];
                    ShopTutorialLogic.onTutorialEvent(7);
                }

                Rules.updateCurrentPlayer();
            }
            // Action 1 resumes play on both paths.
            GameState.setAction(1);

            break;

        default:
            break;
        }
    }

    /**
     * Handles key input on the cheat screen: moves the selection, confirms it,
     * or toggles the cheat mode.
     */
    static void handleCheatInput() {

        // Class D moves up and class E down through the cheat buttons, C touches the highlighted
        // one, H toggles cheat mode, and G and F do nothing here.
        if (Rules.isDeviceClassD()) {
            if (GameState.highlightIndex > 0) {
                Rules.pressKeyUp(57, GameState.cheatButtons);
                Rules.showKeyHint(57, GameState.cheatButtons);
            }
        } else
        if (Rules.isDeviceClassE()) {
            if (GameState.highlightIndex < GameState.cheatButtons.length - 1) {
                Rules.pressKeyDown(57, GameState.cheatButtons);
                Rules.showKeyHint(57, GameState.cheatButtons);
            }
        } else
        if (Rules.isDeviceClassG() || Rules.isDeviceClassF()) {
        } else
        if (Rules.isDeviceClassC() == true) {
            GameState.simulateTouch(57, 5, GameState.cheatButtons[GameState.highlightIndex]);
        } else
        if (Rules.isDeviceClassH() == true) {
            GameDebug.logLine("gamestate_cheat.h:452:CHEAT PRESSED");
            GameState.cheatActive = !GameState.cheatActive;
            // Turning cheat mode off goes back to previousState, through changeState when a stage was unlocked and
            // pushState otherwise.
            if(GameState.cheatActive)
                GameState.pushState(47);
            else if (GameState.cheatReturnsToState)
                GameState.changeState(GameState.previousState);
            else
                GameState.pushState(GameState.previousState);
        }

    }

    /**
     * Returns 3, 2, 1 or 0 stars for the stage score measured against the
     * thresholds used outside the campaign.
     */
    static int getTierForStageAlt() {

        int iScore;

        iScore = getStagePoints();
        // rewardTable 5 to 7 are the 3, 2 and 1 star thresholds outside the campaign, the same
        // entries the tally places its markers at.
        if (iScore >= GameState.rewardTable[5])
            return 3;
        if (iScore >= GameState.rewardTable[6])
            return 2;
        if (iScore >= GameState.rewardTable[7])
            return 1;

        return 0;

    }

    /**
     * Drives the IGP screen.
     *
     * @param i State sub-function (0=enter, 2=update, 3=paint, 4=leave)
     */
    public static void updateIgp(int i) {

        if (i == 0) {

            // Entering stops sound group 1 and opens the screen, or resumes it when returning from
            // opening an account.
            Rules.stopSoundGroup(1);

            GameState.onIgpEnter();

            GameState.igpActive = true;

            if(GameState.openAccount) {

                MoreGamesScreen.resume();

                GameState.openAccount = false;

            } else {

                // The softkey images are taken once from frames 3 and 4 of sprite 200, which
                // isSpriteFlagSet never frees.
                if (GameState.igpSoftkeyImage == null) {

                    GameState.igpBackImage = GameState.spriteBank[200].getCurrentFrame(3);

                    GameState.igpSoftkeyImage = GameState.spriteBank[200].getCurrentFrame(4);

                }

                MoreGamesScreen.setSoftkeyImages(GameState.igpSoftkeyImage, GameState.igpBackImage);

                MoreGamesScreen.setIcons(null, null, GameState.igpSoftkeyImage);

                MoreGamesScreen.open(GuiElements.getText(21), 0);

            }

        }

        if (i == 2) {

            // Sound group 1 is stopped again whenever channel 0 plays; an exception is only
            // logged.
            try {
                if(FrameRenderer.isChannelPlaying(0))
                    Rules.stopSoundGroup(1);
            }
            catch(Exception ex) {
                GameDebug.logLine("gamestate_igp.h:89:coud not dedicated whether the music is playing or not. Exeption "+ex.toString());
            }

            int iSoftKey = GameDebug.getLowestPressedKey();
            int iElem = 0;

            switch(iSoftKey)
            {
                case 1:
                case 8:
                    iElem = 21;
                break;

                case 2:
                case 14:
                    iElem = 32;
                break;

                case 3:
                case 10:
                    iElem = 23;
                break;

                case 4:
                case 12:
                    iElem = 24;
                break;

                case 5:
                case 11:
                    iElem = 25;
                break;

                case 19:
                    iElem = 26;
                break;

                default:
                break;
            }

            // update returns true when the screen is done; the render target is restored and menu
            // return 2 set.
            if(MoreGamesScreen.update(iElem))
            {
                RenderTarget.restore();
                GameState.setMenuReturn(2);
            }

        }

        if (i == 3) {

            MoreGamesScreen.paint(GameLoopBase.currentGraphics);

        }

        if (i == 4) {

            // Leaving records that the screen was shown.
            GameState.igpActive = false;

            GameState.igpReturned = true;

        }

    }

    /**
     * Returns the score value of a card type: its number up to 9, 20 for
     * types 10 to 12, 50 for types 13 and 14.
     *
     * @param pCard Card type
     */
    public static int cardScore(int pCard)
    {
        int iScore = 0;
        // A 7 scores 7, type 11 scores 20, type 14 scores 50; types above 14 score 0.
        if(pCard <= 9)  iScore = pCard;

        else if(pCard <= 12) iScore = 20;
        else if(pCard <= 14)  iScore = 50;

        return iScore;
    }

    /**
     * Returns true when the menu is scrolled to its first item.
     */
    static boolean noPrevItems() {

        return GameState.firstVisibleMenuItem <= 0;

    }

    /**
     * Returns the X offset of a fly-in position.
     *
     * @param cRow Group index
     * @param cCol Position index
     */
    static final int getCardType(int cRow, int cCol) {

        // Positions are stored as x, y pairs: position k's X is at 2k and its Y at 2k + 1.
        return GameState.flyInPositions[cRow][cCol*2];
    }

    /**
     * Advances the sequence that picks the value of the current turn: a short
     * wait, the local player's input or the AI's choice, then the two animations
     * before moving to the next gameplay state.
     */
    public static void updateTurnState() {

        // The pick waits while a card is in flight.
        if (GameState.activeCard != null && GameState.activeCard.animating) {
            return;
        }

        if (GameState.waitFlyingCard && GameState.activeCard == null) {
            GameState.waitFlyingCard = false;
        }

        switch (GameState.colorPickStep) {

        // Step 0 waits 11 frames as colorPickWait counts 0 to 10; seat 0, whose hand has mode 0,
        // first clears its choice and sets colorPickDelay 24.
        case 0:

            if (GameState.players[GameState.currentPlayer].lane.mode == 0) {
                GameState.players[GameState.currentPlayer].chosenIndex = 0;
                GameState.colorPickDelay = 24;
            }
            if (GameState.colorPickWait++ >= 10) {
                GameState.colorPickStep = 1;
                GameState.colorPickWait = 0;
            }
            break;

        case 1:

            // The local seat waits for a pick; an expired timer picks for it and shows text 373
            // for 3000 ms.
            if (GameState.players[GameState.currentPlayer].turnState == 0) {

                if (GameState.turnTimerExpired) {

                    // When the timer runs out the local player gets a random value 1..5; it is
                    // taken on the same frame through pickedColor.
                    GameState.pickedColor = GameDebug.randomRange(1, 5);

                    String str = GuiElements.getText(373);

                    GameState.textArgs[0] = Rules.getHintText(GameState.pickedColor);

                    GameState.showText(GuiElements.fillPlaceholders(str, GameState.textArgs, '#'), 3000);

                }
                GameDebug.getLowestPressedKey();

                // A pick stops the timer, sets the value on the top discard, hides elements 26 to
                // 29 of layout 10, switches off buttons 5 to 8 and moves to step 2.
                if (GameState.pickedColor != 0) {
                    disableTurnMatch();

                    if (GameState.colorPickDelay > 0) {
                        GameState.colorPickDelay = 0;
                    }

                    if (GameState.colorPickDelay <= 0) {
                        GameState.targetVariant = GameState.pickedColor;
                        GameState.players[GameState.currentPlayer].chosenIndex = 0;
                        GameState.colorPickStep = 2;
                        GameState.colorPickWait = 0;

                        GameState.discardList.tail.variant = GameState.targetVariant;
                        GameState.pickedColor = 0;

                        Rules.setLayerVisibleRaw(10, 26, false);
                        Rules.setLayerVisibleRaw(10, 27, false);
                        Rules.setLayerVisibleRaw(10, 28, false);
                        Rules.setLayerVisibleRaw(10, 29, false);
                        Rules.setButtonActive(5, 0);
                        Rules.setButtonActive(6, 0);
                        Rules.setButtonActive(7, 0);
                        Rules.setButtonActive(8, 0);

                        GameState.discardList.tail.updateIcon(GameState.discardList.mode);
                    }
                }
                break;
            }
            // AI seats use their chosen value, or a random one.
            if (GameState.players[GameState.currentPlayer].chosenIndex > 0) {

                GameState.targetVariant = GameState.players[GameState.currentPlayer].chosenIndex;

            }
            else {

                GameState.targetVariant = GameDebug.randomRange(1, 5);

            }

            GameState.discardList.tail.variant = GameState.targetVariant;

            GameState.colorPickStep = 2;
            GameState.colorPickWait = 0;

            break;

        case 2:
        {
            int iAnim;
            // Target kind 13 uses wheel animation 8 and any other kind 9; it starts once with
            // sound 10, and step 3 follows when it is done.
            if (GameState.targetKind == 13) {
                iAnim = 8;
            } else {
                iAnim = 9;
            }
            if (GameState.colorWheelSprite.getAnimation() != iAnim) {
                GameState.colorWheelSprite.setAnimation(iAnim, 1);
                GameState.playSound(10, false);
            }
            if (GameState.colorWheelSprite.isDone()) {
                GameState.colorPickStep = 3;
                GameState.colorPickWait = 0;
                GameState.colorWheelSprite.setAnimation(-1, -1);
            }
            break;
        }

        case 3:

            // The choice sprite starts once in the picked value's palette.
            if (GameState.colorChoiceSprite.getAnimation() < 0) {
                GameState.colorChoiceSprite.setSprite(GameState.spriteBank[75]);

                GameState.colorChoiceSprite.setPalette(GameState.targetVariant);
                GameState.colorChoiceSprite.setAnimation(1, 1);
                // colorChoiceMessageId follows the picked value: value 1 gives 24 and value 5 gives 28.
                GameState.colorChoiceMessageId = 24 + (GameState.targetVariant - 1);

                GameState.refreshUi();
            }

            if (GameState.colorChoiceSprite.isDone()) {
                GameState.colorChoiceSprite.setAnimation(-1, -1);
                GameState.needRedraw = true;

                // extraRulesSteps advances the turn two extra seats.
                if (GameState.extraRulesSteps) {
                    Rules.updateCurrentPlayer();
                    Rules.updateCurrentPlayer();

                    GameState.extraRulesSteps = false;
                }
                // With a chain available the selection is cleared and action 5 follows; otherwise
                // action 20.
                if (GameState.chainAvailable) {
                    GameState.players[GameState.currentPlayer].selectedIndex = -1;

                    GameState.setAction(5);
                    break;
                }

                GameState.setAction(20);

            }
            break;

        default:
            break;
        }

    }

    /**
     * Sets up the result part of the debriefing screen: the local player's
     * avatar, its animation and the result text.
     */
    static void setupTallyView() {

        GuiElements.setTextAreaVisible(40, 3, true);
        GuiElements.setGraphItemVisible(40, 1, true);
        // Area 4 of layer 40 is read into rectBuffer as left, top, right, bottom.
        GuiElements.getRectAreaBounds(GameState.rectBuffer, 40, 4);

        GuiElements.setGraphItemVisible(40, 2, true);

        GameState.debriefAvatar = GameState.avatars[0];

        if(GameState.avatars[0] != null)
        {
            // Centres the avatar in the rectBuffer rectangle and moves it 5 px down.
            GameState.avatars[0].posX = (GameState.rectBuffer[2]+GameState.rectBuffer[0])/2;
            GameState.avatars[0].posY = ((GameState.rectBuffer[3]+GameState.rectBuffer[1])/2)+5;
            GameState.avatars[0].setFlipped(false);
        }

        String str;

        // Card types other than 1 and 2 show the place (text 289 + place - 1) or, for minigames,
        // text 314; types 1 and 2 show text 425 on a win and 517 otherwise. Type 1 wins on 1st
        // place, type 2 when seat 0 or 2 won the round.
        if (GameRules.spareCounter != 1 && GameRules.spareCounter != 2)
        {
            if (GameRules.spareCounter != 6 && GameRules.spareCounter != 7 && GameRules.spareCounter != 11)
            {
                str = GuiElements.getText(289 + GameState.finalPlaces[0] - 1);
                GameState.debriefAvatar.setDepth(GameState.debriefAvatar.values[11]);
                GameState.debriefAvatar.notify(11, true);
            }
            else
            {
                str = GuiElements.getText(314);
                GameState.debriefAvatar.setDepth(GameState.debriefAvatar.values[11]);
                GameState.debriefAvatar.notify(11, true);
            }
        }
        else
        {
            boolean hasWon;

            if(GameRules.spareCounter == 1)
                hasWon = GameState.finalPlaces[0] == 1;
            else
                hasWon = GameState.roundWinner == GameState.players[0] || GameState.roundWinner == GameState.players[2];

            if(hasWon) {
                str = GuiElements.getText(425);
            }
            else {
                str = GuiElements.getText(517);
            }

            if(hasWon) {
                GameState.debriefAvatar.setDepth(GameState.debriefAvatar.values[13]);
                GameState.debriefAvatar.notify(13, true);
            }
            else {
                GameState.debriefAvatar.setDepth(GameState.debriefAvatar.values[1]);
                GameState.debriefAvatar.notify(24, true);
            }
        }

        // A tier animation chosen by setTallyStep(2) overrides the result animation on re-entry.
        if(GameState.debriefAvatarAnim != -1)
        {
            GameState.debriefAvatar.setDepth(GameState.debriefAvatar.values[GameState.debriefAvatarAnim]);
            GameState.debriefAvatar.notify(GameState.debriefAvatarAnim, true);
        }

        GuiElements.setTextAreaText(40, 3, str);

    }

    /**
     * Adds an item with its text ID and state flags to the menu.
     *
     * @param iTextId Text ID of the item
     * @param iFlags State flags of the item
     */
    static void addMenuItem(int iTextId, int iFlags) {

        GameDebug.assertCondition(GameState.menuItemCount < 15, "menu_addItem() - Tried to add too many items (max:15)");

        // Items are appended in call order; initMenuFromZone resets the count.
        GameState.menuItemTexts[GameState.menuItemCount] = iTextId;
        GameState.menuItemFlags[GameState.menuItemCount] = iFlags;
        GameState.menuItemCount++;

    }

    /**
     * Returns the union of two rectangles (left, top, right, bottom). An empty
     * rectangle is ignored.
     *
     * @param aX First rect left
     * @param aY First rect top
     * @param aRight First rect right
     * @param aBottom First rect bottom
     * @param bX Second rect left
     * @param bY Second rect top
     * @param bRight Second rect right
     * @param bBottom Second rect bottom
     */
    public static int[] unionRect(int aX, int aY, int aRight, int aBottom, int bX, int bY, int bRight, int bBottom) {

        int[] rect = new int[4];

        // An empty rectangle (zero width or height) is ignored: (0,0,10,10) with (0,0,0,0) gives
        // (0,0,10,10), and (0,0,10,10) with (5,5,20,8) gives (0,0,20,10).
        if (aRight == aX || aBottom == aY) {

            return new int[]{bX, bY, bRight, bBottom};

        }

        else if (bRight == bX || bBottom == bY) {

            return new int[]{aX, aY, aRight, aBottom};

        }

        rect[0] = aX < bX ? aX : bX;

        rect[1] = aY < bY ? aY : bY;

        rect[2] = aRight > bRight ? aRight : bRight;

        rect[3] = aBottom > bBottom ? aBottom : bBottom;

        return rect;
    }

    /**
     * Returns the sprite index of the image entry with the given keys, or -1.
     *
     * @param x First key
     * @param y Second key
     */
    public static int findSpriteIndex(int x, int y) {

        int index = 0;
        index+= GameState.fixedSpriteSlots.length;

        // The index of a type 1 entry is fixedSpriteSlots.length plus the count of type 1 entries before it.
        // Type 2 entries carry their sprite index in column 3 instead.
        for(int i =0; i < GameState.touchAreas.length; i++)
        {
            if(GameState.touchAreas[i][2] == 1)
            {
                if(GameState.touchAreas[i][0] == x&&GameState.touchAreas[i][1] == y) return index;
                index++;
            }
            else
            {
                if(GameState.touchAreas[i][2] == 2&&GameState.touchAreas[i][0] == x&&GameState.touchAreas[i][1] == y)
                    return GameState.touchAreas[i][3];
            }
        }

        return -1;

    }

    /**
     * Loads a sprite with the given palette and options.
     */
    static Sprite loadSprite(int _spr, int _iPaletteMask, boolean _bWithMask, boolean _bWithBitDepth) {

        return GameState.loadSprite(_spr, _iPaletteMask, 0, 0, _bWithMask, _bWithBitDepth);

    }

    /**
     * Marks a sprite to be loaded with the given palette and options.
     *
     * @param id Sprite ID to schedule
     * @param paletteMask Palette to apply
     * @param scheduleLoad Option bit 1
     * @param schedulePalette Option bit 2
     */
    static final void scheduleSpriteLoad(int id, int paletteMask, boolean scheduleLoad, boolean schedulePalette) {

        // Scheduled sprites are loaded by the next pass; the option flags go into bits 1 and 2.
        GameState.spriteScheduled[ id ] = true;
        GameState.spritePalette[ id ] = paletteMask;

        GameState.spriteLoadFlags[ id ] = 0;
        GameState.spriteLoadFlags[ id ] |=  ( scheduleLoad    ? 1 : 0 );
        GameState.spriteLoadFlags[ id ] |=  ( schedulePalette ? 2 : 0 );
    }

    /**
     * Processes all sprite slots.
     */
    static final void clearSpriteSlots() {

        // Covers every sprite slot, 0 .. spriteScheduled.length.
        loadSpriteRange(0, GameState.spriteScheduled.length, false, 0);

    }

    /**
     * Loads or frees the sprites first .. first + count - 1 as scheduled (see isSpriteFlagSet).
     *
     * @param first First sprite ID
     * @param count Number of sprites
     * @param showProgress Draw a loading bar meanwhile (no caller asks for one)
     * @param iAction 0 = load and free, 1 = free only, 2 = load only
     */
    static void loadSpriteRange(int first, int count, boolean showProgress, int iAction) {
        // Each sprite in the range is loaded or freed in ID order.
        for (int spr = first; spr < first + count; spr++) {
            isSpriteFlagSet(spr, iAction);
        }
    }

    /**
     * Loads the scheduled sprites and frees the unscheduled ones among first .. first + count - 1.
     */
    static void loadSpriteSlots(int first, int count) {
        loadSpriteRange(first, count, false, 0);
    }

    /**
     * Starts the profiler section of the given id (1, 3, 5, 6: the gameplay update and paint passes).
     */
    static void beginTimedSection(int id) {
        // intern gives one shared String per id for the start and end calls.
        TextCache.markProfileStart(Integer.toString(id).intern());
    }

    /**
     * Ends the profiler section of the given id.
     */
    static void endTimedSection(int id) {
        TextCache.endProfileSection(Integer.toString(id).intern());
    }

    /**
     * Stack minigame: a card can go onto the discard top when its face ([4]) or its colour ([5])
     * matches.
     */
    static boolean canPlay(int[] top, int[] card) {
        // Either match is enough: same face in any colour, or same colour with any face.
        return top[4] == card[4] || top[5] == card[5];
    }

    /**
     * Stack minigame: one more card went onto the discard top; stackCount counts them for the
     * stage points (stackCount * stackGrid[8]).
     */
    static void onCardPlayed() {
        GameState.stackCount++;
    }

    /**
     * Result of a minigame before the debriefing. Its only caller (GuiHandlers.enterLevelSelectCells)
     * is never called, and what the state selects is not known, so it does nothing.
     */
    static void setResult(int state) {
    }

    /**
     * Moves the players to their new seats and then shows the message naming
     * the player whose turn it is.
     */
    public static void animateTurnOrder() {

        // Step 0 moves the seats over 500 ms, step 1 picks the next seat and shows its message,
        // step 2 waits for a confirm, step 3 waits one frame, step 4 restores the plates and
        // resumes play.
        switch (GameState.screenState) {
        case 0:

            GameState.turnOrderAnimating = true;

            GameState.refreshUi();

            if (GameState.transitionTimer == 0) {

                // Targets come from pointsA and each frame moves a twentieth of the way: from 0 to
                // 100 gives 5 per frame.
                for(int i = 0; i < 4; ++i)
                {
                    // Seats are filled starting at GameRules.neighborForward(), wrapping at 4.
                    GameState.players[(GameRules.neighborForward()+i)%4].rewardF = LayoutConstants.pointsA[0+i][0];
                    GameState.players[(GameRules.neighborForward()+i)%4].rewardG = LayoutConstants.pointsA[0+i][1];
                    GameState.players[(GameRules.neighborForward()+i)%4].rewardA = (GameState.players[(GameRules.neighborForward()+i)%4].rewardF-GameState.players[(GameRules.neighborForward()+i)%4].rewardD)/20;
                    GameState.players[(GameRules.neighborForward()+i)%4].rewardB = (GameState.players[(GameRules.neighborForward()+i)%4].rewardG-GameState.players[(GameRules.neighborForward()+i)%4].rewardE)/20;
                }

            } else if(GameState.transitionTimer < 500) {

                for(int i = 0; i < 4; ++i)
                {
                    GameState.players[i].rewardD +=GameState.players[i].rewardA;
                    GameState.players[i].rewardE +=GameState.players[i].rewardB;
                }

            }
            else if (GameState.transitionTimer >= 500) {

                // At 500 ms every seat snaps to its target.
                for(int i = 0; i < 4; ++i)
                {
                    GameState.players[i].rewardD = GameState.players[i].rewardF;
                    GameState.players[i].rewardE = GameState.players[i].rewardG;
                }
                GameState.screenState++;

            }
            break;

        case 1:
        {
            GameState.turnOrderAnimating = true;
            GameState.transitionTimer = 0;

            // The turn moves on before the message names the current seat.
            Rules.updateCurrentPlayer();

            GameState.screenState++;

            GameState.onTurnOrderStep();

            for (int i = 0; i < 4; i++) {
                GuiElements.setTextAreaVisible(10, 13+i, false);
            }

            GameState.playSound(29, false);
            String pMsg = GuiElements.getText(642);
            GameState.textArgs[0] = "\\2"+GameState.playerNames[GameState.currentPlayer]+"\\0";

            GuiElements.setTextAreaText(10, 31, GuiElements.fillPlaceholders(pMsg, GameState.textArgs, '#'));

            Rules.clearButtonStates();

            break;
        }

        case 2:

            GameState.turnOrderAnimating = true;

            // Only device class C leaves step 2.
            if (Rules.isDeviceClassC() == true) {

                GuiElements.paintButtonRect(new int[4], 0, 7, 0, 0);

                if (Rules.isDeviceClassC()) {
                    GameState.playSound(16, false);
                    GameState.screenState++;
                }
            }

            if (GameState.hotSeatNoHuman == true) {
                GameState.hotSeatNoHuman = false;
            }
            break;

        case 3:

            GameState.screenState++;
            break;

        case 4:

            GuiElements.setTextAreaVisible(10, 31, false);

            for (int i = 0; i < 4; i++) {
                GuiElements.setTextAreaVisible(10, 13+i, true);
            }

            // The saved actionType resumes play and a full repaint is requested.
            GameState.setAction(GameState.actionType);
            GameState.screenState = 0;
            GameState.needsRepaint = true;
            GameState.redrawPanels  = true;
            GameState.panelsDrawn = false;
            break;

        default:
            break;
        }

        // The timer advances on every call, so after step 1 resets it, renderGameplay sees it
        // equal to one frame time on the next frame and redraws the table.
        GameState.transitionTimer +=GameLoopBase.frameDeltaMs;

    }

    /**
     * Returns the stars (0 to 3) earned by the stored best score of a stage.
     *
     * @param iID Venue index
     * @param i1 Stage index within the venue
     */
    static int getStageStars(int iID, int i1) {
        // Same thresholds as getTierForStage, measured on the stored best score.
        int pts = getVenueHighScore(iID, i1);

        if (pts >= GameState.careerStages[iID][i1][25]) {
            return 3;
        }
        if (pts >= GameState.careerStages[iID][i1][26]) {
            return 2;
        }
        if (pts >= GameState.careerStages[iID][i1][27]) {
            return 1;
        }
        return 0;
    }

    /**
     * Draws the stage select overlays: the selected stage avatar, the new
     * stage animation and the sparkles.
     */
    static void drawStageSelectOverlay() {

        // The marker follows the selected stage's button; a pressed button also gets frame 18 of
        // sprite 34.
        if (GameState.stageMarker != null && GameState.stageHighlighted) {

            int posX = GuiElements.getElementField(28, 13 + GameState.stageIndex*3, 2) + GameState.stageIndex*0;
            short posY = GuiElements.getElementField(28, 13 + GameState.stageIndex*3, 3);

            GameState.stageMarker.setPosition(posX, posY);
            GameState.stageMarker.render();

            if (Rules.isButtonPressed(28, 13 + GameState.stageIndex*3))
                GameState.spriteBank[34].drawFrame(GameLoopBase.currentGraphics, 18, GameState.stageMarker.posX, GameState.stageMarker.posY, 0);
        }

        if(GameState.stageUnlockAnim != null && !GameState.stageUnlockAnim.isDone())
            GameState.stageUnlockAnim.render();

        // When the first unlock animation ends with another pending, animation 1 starts and stage
        // 1's button (element 16) is enabled with its stage type, as full entry sets unlocked
        // buttons.
        if(GameState.stageUnlockAnim != null && GameState.stageUnlockPending && GameState.stageUnlockAnim.isDone())
        {
            GameState.stageUnlockPending = false;

            GameState.startStageUnlockAnim(1);
            int i = GameState.careerStages[GameRules.groupIndex][1][0];

            Rules.setButtonEnabled(28, 16, true);

            GuiElements.setElementField(28, 16, 6, i);
        }
        if (GameState.stageSparklesActive) {
            GameState.stageSparkles.render(GameLoopBase.currentGraphics, GameState.spriteBank[195], 8, 0, 0, false);
        }

    }

   /**
    * Processes all sprite slots.
    */
    static void clearCardArrays() {
       clearSpriteSlots();
   }

    /**
     * Renders the gameplay screen for the turn order animation and moves the
     * hands that belong to the draw pile.
     */
    public static void renderCardView() {

        // Phase 8 draws the table like normal play without the HUD; only hands of mode 0 refresh.
        updateButtons();

        updatePlayerStats();

        renderGameplay();

        GameState.discardList.refreshEdges();

        for (int h = 0; h < 4; h++) {
            if (GameState.players[h].lane.mode == 0) {
                GameState.players[h].refreshLane();
            }
        }

    }

    /**
     * Draws the animations of the value-pick sequence of the current turn.
     */
    public static void drawTurnAnimation() {

        // Nothing is drawn while a card is in flight, matching updateTurnState.
        if (GameState.activeCard != null && GameState.activeCard.animating) {
            return;
        }

        switch (GameState.colorPickStep) {

        case 0:

            if (GameState.players[GameState.currentPlayer].chosenIndex == 0) {
            }
            break;

        case 1:

            if (GameState.players[GameState.currentPlayer].turnState == 0) {

                if (GameState.players[GameState.currentPlayer].chosenIndex == 0) {
                }

                // The local seat's top card icon refreshes once a value is chosen and the delay is
                // over; AI seats refresh it every frame.
                if (GameState.colorPickDelay != 24 && GameState.players[GameState.currentPlayer].chosenIndex != 0 && GameState.colorPickDelay <= 0) {
                    GameState.discardList.tail.updateIcon(GameState.discardList.mode);
                }

            }
            else {
                GameState.discardList.tail.updateIcon(GameState.discardList.mode);
            }

            break;

        case 2:

            GameState.colorWheelSprite.render();
            GameState.colorWheelSprite.advanceAnimation(GameLoopBase.frameDeltaMs);

            break;

        case 3:

            GameState.colorChoiceSprite.render();
            if(GameState.colorChoiceSprite.getAnimation() >= 0) {
                GameState.drawSpriteMessage(GameState.colorChoiceSprite, GameState.colorChoiceMessageId);
            }
            GameState.colorChoiceSprite.advanceAnimation(GameLoopBase.frameDeltaMs);
            break;

        default:
            break;
        }

    }

    /**
     * Switches the debriefing tally to the given step and prepares its texts
     * and effects.
     *
     * @param _eI Tally step
     */
    static void setTallyStep(int _eI) {

        // Every step change restarts tallyTimer.
        GameState.tallyStep = _eI;
        GameState.tallyTimer = 0;

        switch (_eI) {

        case 1:

            // Particles burst at text area 11.
            GameState.tallyEffect = ParticleEmitter.create(15, 200, 1500, GuiElements.getElementField(40, 11, 2), GuiElements.getElementField(40, 11, 3),
                       1, 1, -GameLoopBase.toFixedPoint(600), GameLoopBase.toFixedPoint(600),
                       -GameLoopBase.toFixedPoint(300), GameLoopBase.toFixedPoint(300), 0, 0, -1, -1, 8);

            GameState.tallyEffect.reset();

            break;

        case 2:
        {
            GameState.debriefAvatarAnim = -1;

            int a_tier;
            if (GameRules.mode == 1) {
                a_tier = getTierForStage();
            }
            else {
                a_tier = getTierForStageAlt();
            }

            // Stars to avatar animation: 0 gives 23, 1 gives 6, 2 gives 3, 3 gives 13.
            switch (a_tier) {

                case 0:
                    GameState.debriefAvatarAnim = 23;
                    break;

                case 1:
                    GameState.debriefAvatarAnim = 6;
                    break;

                case 2:
                    GameState.debriefAvatarAnim = 3;
                    break;

                case 3:
                    GameState.debriefAvatarAnim = 13;
                    break;

                default:
                    break;
            }

            GameState.debriefAvatar.setDepth(GameState.debriefAvatar.values[GameState.debriefAvatarAnim]);
            GameState.debriefAvatar.notify(GameState.debriefAvatarAnim, true);

            GameState.tallyEffect = ParticleEmitter.create(15, 200, 1500, GuiElements.getElementField(40, 11, 2), GuiElements.getElementField(40, 11, 3),
                       1, 1, -GameLoopBase.toFixedPoint(600), GameLoopBase.toFixedPoint(600),
                       -GameLoopBase.toFixedPoint(300), GameLoopBase.toFixedPoint(300), 0, 0, -1, -1, 8);

            GameState.tallyEffect.reset();

            break;
        }

        case 4:

            // Step 4 reveals the line text areas: 16 and 17 for the second line, 20 and 21 for the
            // first.
            GameState.playSound(11, false);
            GuiElements.setGraphItemVisible(40, 7, true);
            GuiElements.setTextAreaVisible(40, 15, true);
            GuiElements.setTextAreaVisible(40, 14, true);

            if (GameRules.spareCounter == 6) {

                GuiElements.setTextAreaVisible(40, 16, true);
                GuiElements.setTextAreaVisible(40, 17, true);
                GuiElements.setTextAreaText(40, 16, GuiElements.getText(309));

            } else if (GameRules.spareCounter == 7) {

                GuiElements.setTextAreaVisible(40, 16, true);
                GuiElements.setTextAreaVisible(40, 17, true);
                GuiElements.setTextAreaText(40, 16, GuiElements.getText(313));

            } else if (GameRules.spareCounter == 11) {

                if (GameState.tallyPhase == 1) {

                    GuiElements.setTextAreaVisible(40, 16, true);
                    GuiElements.setTextAreaVisible(40, 17, true);
                    GuiElements.setTextAreaText(40, 16, GuiElements.getText(310));

                } else if (GameState.tallyPhase == 0) {

                    GuiElements.setTextAreaVisible(40, 20, true);
                    GuiElements.setTextAreaVisible(40, 21, true);
                    GuiElements.setTextAreaText(40, 20, GuiElements.getText(313));

                }

            } else if (GameState.tallyPhase == 1) {

                GuiElements.setTextAreaVisible(40, 16, true);
                GuiElements.setTextAreaVisible(40, 17, true);
                GuiElements.setTextAreaText(40, 16, GuiElements.getText(310));

            } else if (GameState.tallyPhase == 0) {

                GuiElements.setTextAreaVisible(40, 20, true);
                GuiElements.setTextAreaVisible(40, 21, true);
                GuiElements.setTextAreaText(40, 20, GuiElements.getText(311));

            }

            GameState.tallyEffect = ParticleEmitter.create(15, 200, 1500, GuiElements.getElementField(40, 15, 2), GuiElements.getElementField(40, 15, 3),
                       1, 1, -GameLoopBase.toFixedPoint(600), GameLoopBase.toFixedPoint(600),
                       -GameLoopBase.toFixedPoint(300), GameLoopBase.toFixedPoint(300), 0, 0, -1, -1, 8);

            GameState.tallyEffect.reset();

            break;

        case 6:

            GameState.tallyEffect = ParticleEmitter.create(15, 200, 1500, GuiElements.getElementField(40, 19, 2), GuiElements.getElementField(40, 19, 3),
                       1, 1, -GameLoopBase.toFixedPoint(600), GameLoopBase.toFixedPoint(600),
                       -GameLoopBase.toFixedPoint(300), GameLoopBase.toFixedPoint(300), 0, 0, -1, -1, 8);

            GameState.tallyEffect.reset();

            break;

        case 7:

            GameState.tallyEffect = ParticleEmitter.create(15, 200, 1500, GuiElements.getElementField(40, 15, 2), GuiElements.getElementField(40, 15, 3),
                       1, 1, -GameLoopBase.toFixedPoint(600), GameLoopBase.toFixedPoint(600),
                       -GameLoopBase.toFixedPoint(300), GameLoopBase.toFixedPoint(300), 0, 0, -1, -1, 8);

            GameState.tallyEffect.reset();

            break;

        case 8:

            // Sound 22 plays only when points were earned.
            if (getStagePoints() != 0) {
                GameState.playSound(22, false);
            }

            GuiElements.setTextAreaVisible(40, 15, true);
            GuiElements.setGraphItemVisible(40, 6, true);
            GuiElements.setGraphItemVisible(40, 5, true);
            GuiElements.setGraphItemVisible(40, 8, true);
            GuiElements.setTextAreaVisible(40, 12, true);
            GuiElements.setTextAreaVisible(40, 11, true);

            GuiElements.setTextAreaText(40, 12, "+ ");

            // tierCelebrated 4 matches none of the tiers 1 to 3, so each reached tier is
            // celebrated once.
            GameState.tierCelebrated = 4;

            GameState.tallyEffect = ParticleEmitter.create(15, 200, 1500, GuiElements.getElementField(40, 15, 2), GuiElements.getElementField(40, 15, 3),
                       1, 1, -GameLoopBase.toFixedPoint(600), GameLoopBase.toFixedPoint(600),
                       -GameLoopBase.toFixedPoint(300), GameLoopBase.toFixedPoint(300), 0, 0, -1, -1, 8);

            GameState.tallyEffect.reset();

            break;

        case 9:

            // Step 9 shows the final coins, button 25, and button 26 when the next stage is open.
            GameState.tallyTickets = GameState.coins;
            Rules.setLayerVisibleRaw(40, 25, true);

            GameState.debriefAccepted = true;
            GameState.debriefDone = true;

            GameState.updateTopbar(true);
            if (isNextStageUnlocked())
            {
                Rules.setLayerVisibleRaw(40, 26, true);
            }

            if (GuiElements.getTotalMenuCount() >= 90) {
                GuiHandlers.checkAchievement(5, -1);
            }

            break;

        default:
            break;
        }

    }

    /**
     * Returns true if the first rectangle strictly contains the second one.
     *
     * @param aBounds left, top, right, bottom of the first rect
     * @param bBounds left, top, right, bottom of the second rect
     */
    public static boolean containsRect(int[] aBounds, int[] bBounds) {
        // Strict: a shared edge fails, so (0,0,10,10) does not contain (0,0,5,5).
        if (aBounds[0] < bBounds[0] && aBounds[1] < bBounds[1] && aBounds[2] > bBounds[2]
            && aBounds[3] > bBounds[3]) return true;

        return false;

    }

    /**
     * Moves the cards of the discard pile, except its top card, back to the draw pile.
     */
    public static void moveDiscardToDrawPile() {

        // Moves the bottom card (index 0) to the front of the draw pile until only the top card is
        // left; the discard pile must hold at least one card.
        while (GameState.discardList.tail.prev != null) {

            NodeList.moveNode(GameState.discardList, 0, GameState.drawPile, 0);

        }
        GameState.needRedraw = true;

    }

    /**
     * Deals a released fly-in slot again at a new random position of its group.
     *
     * @param cardID Slot index
     */
    static void dealCard(int cardID) {

        int timerex = GameState.flyInClock;
        // The group comes from the slot index.
        int iGroup = getCardRow(cardID);
        GameState.flyInStart[cardID] = timerex;
        int k;
        // Needs a free position in the group, or the loop never ends. The delay is set to the
        // current time flyInClock, so the slot starts moving on the next tick.
        do {
            k = GameDebug.randomRange(0, GameState.flyInPositionCount);
        } while (isCardUsed(iGroup, k));
        GameState.flyInSlot[cardID] = k;
        int offsetX = getCardType(iGroup, k);
        int offsetY = getCardY(iGroup, k);
        GameState.flyInCards[cardID].setAnimation(GameState.flyInAnim, 1);
        GameState.flyInCards[cardID].setPosition(ScreenConstants.halfScreenWidth + offsetX, ScreenConstants.halfScreenHeight + offsetY);
        GameState.flyInActive++;

    }

    /**
     * Returns the Y offset of a fly-in position.
     *
     * @param cRow Group index
     * @param cCol Position index
     */
    static final int getCardY(int cRow, int cCol) {

        return GameState.flyInPositions[cRow][cCol*2+1];
    }

    /**
     * Replaces the first menu item with the given text ID and refreshes the menu.
     *
     * @param _iOldID Text ID to find
     * @param _iNewID Text ID to put in its place
     */
    static void replaceMenuItem(int _iOldID, int _iNewID) {

        // Only the first matching item changes.
        for (int i = 0; i < GameState.menuItemCount; i++) {
            if(GameState.menuItemTexts[i] != _iOldID) continue;
            GameState.menuItemTexts[i] = _iNewID;
            break;
        }

        refreshMenuItems();

    }

    /**
     * Returns the group a fly-in slot belongs to.
     */
    static final int getCardRow(int cardID) {
        // Slots 0 to 2 are group 0 and slots 9 to 11 group 3.
        return cardID / 3;
    }
}
