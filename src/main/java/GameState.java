import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's main class: the canvas GloftUNO3 creates, its start sequence, state machine, GUI runtime and the
 * services the game-layer files call.
 */
public class GameState extends GameLoopBase {

	// ---- state machine and start ----

	/** Current state id (GuiHandlers.stateName); -1 before the first state; orig. s_game_state */
	static int currentState = -1;

	/** State left by the last transition; orig. s_game_prev_state */
	static int previousState = -1;

	/** Target of the pending transition, -1 none; orig. s_game_next_state */
	static int nextState = -1;

	/** State a screen goes back to: the loading state goes on to it, options/help/tutorial return to it */
	static int returnState = 3;

	/** Input message of the current state, read by the handlers for sub-function 5 */
	static int inputMsg;

	/** The pending transition enters with sub-function 1 (enter light) instead of 0 */
	static boolean enterLight;

	/**
	 * Sub-function the message-box callback posts the restored highlight with: one no state handler takes, as the
	 * callback's Rules.restoreHighlight has already put the focus back (with 5 the index would read as a message)
	 */
	static int menuEventType = 6;

	public GameState(MIDlet app, Display disp) {
		super(app, disp);
	}

	/**
	 * Runs the game's own start-up: the save record before the texts that read it, the texts before the GUI layouts
	 * that take their button texts, then starts the loop in state 0.
	 */
	protected void initGame() {
		TextCache.setEncoding("UTF-8");
		Rules.loadSaveData();
		loadOptions();
		GuiElements.initLanguageAndText(languageCode);
		GameFlow.initSprites();
		Sprite.sharedPixels = GameLoopBase.loadBytes(spritePack, 202, true);
		fonts[1] = loadSprite(201, -1, 0, 0, false, false);
		fonts[1].computeMetrics();
		GameFlow.createBackBuffer();
		GuiElements.initGuiLayers();
		GuiElements.initGuiSystem();
		GuiElements.initMenuBuffers();
		Rules.resetSoundAll();
		GuiHandlers.initStateBackTable();
		GuiHandlers.loadAchievements();
		loadProgress();
		ShopTutorialLogic.initShopItems();
		avatars[0].loadAll();
		changeState(0);
		super.initGame();
	}

	/** Full transition: the old state leaves with 4, the new one enters with 0 at the next update */
	static void changeState(int state) {
		nextState = state;
		enterLight = false;
		GuiHandlers.resetGameBoardState();
	}

	/** Light transition: the new state enters with 1, resuming it without re-initialising it */
	static void pushState(int state) {
		nextState = state;
		enterLight = true;
		GuiHandlers.resetGameBoardState();
	}

	/** Stores msg as the input message and runs the current state's handler with sub-function sub */
	static void postEvent(int sub, int msg) {
		inputMsg = msg;
		handler(currentState, sub);
	}

	/** Applies a pending transition, updates the current state, then runs the per-frame services */
	void updateFrame() throws Exception {
		if (nextState >= 0) {
			int state = nextState;
			handler(currentState, 4);
			previousState = currentState;
			currentState = state;
			nextState = -1;
			handler(state, enterLight ? 1 : 0);
		}
		handler(currentState, 2);
		Rules.saveIfPending();
		GuiHandlers.flushAchievementsIfDirty();
		ShopTutorialLogic.updateMsgBoxDisplay();
		CreatureActor.processAllSlots();
	}

	/** Paints the current state, then the tutorial pointer over it */
	void drawFrame() throws Exception {
		handler(currentState, 3);
		ShopTutorialLogic.tickTutorial();
	}

	/**
	 * Runs the handler of a state.
	 *
	 * @param state the state id
	 * @param sub   0 enter, 1 enter light, 2 update, 3 paint, 4 leave, 5 input
	 */
	static void handler(int state, int sub) {
		switch (state) {
			case 0: updateInit(sub); break;
			case 1: updateLoadingState(sub); break;
			case 3: GameFlow.updateSplash(sub); break;
			case 4: updateMainMenu(sub); break;
			case 8: updateOptions(sub); break;
			case 39: updateProfile(sub); break;
			case 44: updateTopLevel(sub, 49, 2); break;
			case 45: updateHelpPage(sub); break;
			case 12: GameFlow.updateIgp(sub); break;
			case 13: updateGameplay(sub); break;
			case 17: updateIngameMenu(sub); break;
			case 21: GameFlow.updateStageSelect(sub); break;
			case 26: updateShop(sub); break;
			case 34: case 48: updatePopup(sub, state == 34 ? 11 : 18); break;
			case 35: updateVenueSelect(sub); break;
			case 36: case 37: case 38: updateMinigame(sub); break;
			case 15: case 42: // 15: a quick game's or the tutorial's (its OK goes to the menu)
				GameFlow.updateDebrief(sub);
				if (sub == 4 && nextState != 34 && nextState != 48) {
					avatars[0].animState = -1; // shown on the tally only; its popups come back to it
				}
				break;
			case 47: GameFlow.processCheatState(sub); break;
			case 49: // the name entry reads the device's Enter (10) and delete (-9) keys: MicroEmulator's are fire and clear
				if (GameLoopBase.lastKeyCode == Settings.keyCodeFire) {
					GameLoopBase.lastKeyCode = 10;
					if (nameText != null && nameText.length() >= 3) { // saved: the screen it goes back to must not take the press too
						GameLoopBase.keyTimeoutMs = 300;
					}
				} else if (GameLoopBase.lastKeyCode == Settings.keyCodeClear) {
					GameLoopBase.lastKeyCode = -9;
				}
				GameFlow.updateNameEntry(sub);
				break;
			case 50: updateAchievementsState(sub); break;
			case 28: case 40: // the online sign-in and ranking, whose servers this build has not: an empty screen, Back leaves
				updateTopLevel(sub, 12, 2);
				break;
		}
	}

	/** State 0: the start-up ran in initGame; goes on to the loading state, which then shows the splash (returnState) */
	static void updateInit(int sub) {
		if (sub == 2) {
			changeState(1);
		}
	}

	/**
	 * State 1: loads the scheduled sprites, then goes on to returnState. The splash returns here with
	 * pushState(previousState); from there the start goes on to the main menu.
	 */
	static void updateLoadingState(int sub) {
		if (sub == 1) {
			changeState(4);
		}
		if (sub == 2 && nextState < 0) {
			GameFlow.clearSpriteSlots();
			changeState(returnState);
		}
	}

	/**
	 * A menu state showing one slot: it opens the slot with the key focus on enter, updates and paints the shown
	 * slots over the board image as the stage select does, runs the message-box keys, presses the navigation Back (layout 0, button 5) on the back key as
	 * GameFlow.handleStageNav does, and goes back on message 1 where navigationBack names another state.
	 */
	static void updateMenu(int sub, int screen) {
		if (sub == 0) {
			GuiElements.setAllLayersState(false);
			GuiElements.resetGuiLayer(screen);
			focusLayer = -1;
		}
		if (sub == 0 || sub == 1) {
			setScreenActive(screen, true, false);
			GuiElements.setCurrentLayer(screen);
		}
		if (sub == 2) {
			GuiElements.drawLayersUntilModal();
			if (ShopTutorialLogic.hasQueuedMsgBoxes()) {
				ShopTutorialLogic.handleMenuInput();
			} else if (Rules.isDeviceClassH()) {
				simulateTouch(0, 5, 5);
			} else if (currentState != 48 && currentState != 34) { // one popup at a time: each resumes the state under it
				GuiHandlers.showAchievementPrompt();
			}
		}
		if (sub == 3) {
			GameFlow.paintBackground(currentGraphics);
			GuiElements.clearGuiLayerStack();
			if (ShopTutorialLogic.hasQueuedMsgBoxes()) {
				Rules.showKeyHintAt(msgBoxScreens[msgBoxType], msgBoxButtons[msgBoxType], highlightIndex);
			}
		}
		if (sub == 4) {
			GuiElements.setAllLayersState(false);
		}
		if (sub == 5 && inputMsg == 1 && navigationBack[currentState] != currentState) {
			changeState(GuiHandlers.getBackNavigationState());
		}
	}

	/**
	 * A menu state of the menu tree: its slot under the top bar (slot 33) and the navigation bar with flags. While a
	 * match is paused (stageFinished) its options and help show no top bar, whose buttons would leave the match.
	 */
	static void updateTopLevel(int sub, int screen, int flags) {
		updateMenu(sub, screen);
		if (sub == 0 || sub == 1) {
			if (!stageFinished) {
				setScreenActive(33, true, false);
			}
			GuiHandlers.setFlagsAndStartState(flags);
		}
		if (sub == 2) { // the navigation's CHEAT button shows while options item 422 enables it; the left soft key presses it
			Rules.setLayerVisibleRaw(0, 8, muteAll);
			if (GameDebug.getLowestPressedKey() == 18 && muteAll) {
				simulateTouch(0, 5, 8);
			}
		}
	}

	/**
	 * State 4: the main menu (slot 38, layout 1) with the navigation bar's Quit button (flag 1 << message 2). Its
	 * back target is itself, so Back and Quit ask to quit (message-box callback 2, whose yes posts 1024); 1002,
	 * posted by the menu's paint, needs nothing here.
	 */
	static void updateMainMenu(int sub) {
		updateTopLevel(sub, 38, 4);
		if (sub == 0) { // the menus paint the back buffer: the venue, not the table of the last match
			GameLoopBase.setClipRect(boardGraphics, 0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
			drawVenueBackground(GameRules.groupIndex, boardGraphics);
		}
		if (sub == 5) {
			switch (inputMsg) {
				case 1000: // quick game: until the tutorial was seen (field 31) it is offered first (callback 0)
					if (Rules.getRecordValue(31) == 0) {
						showMessageBox(0, GuiElements.getText(594), 0, 4);
						break;
					}
				case 1029: // the tutorial declined: a new match of the quick mode, dealt from a new deck, without the
					// rules a career stage left (GameRules.enterStage, GameFlow.tryEnterStage): four seats, no stacking
					GameRules.spareCounter = 0;
					GameRules.setKind(GameRules.KIND_NORMAL);
					GameRules.setLevel(0);
					GameRules.marked = 0;
					GameRules.startMode(0);
					matchSetupNeeded = true;
					rebuildPiles = true;
					changeState(13);
					break;
				case 1001: // career: venue, then stage
					changeState(35);
					break;
				case 1:
				case 2:
					showMessageBox(0, GuiElements.getText(24), 2, 4);
					break;
				case 1010:
					changeState(12);
					break;
				case 1012: // online: the sign-in, whose server this build has not (state 28, as the profile's Online profile)
					changeState(28);
					break;
				case 1024: // quit confirmed
					quitLoop();
					break;
			}
		}
	}

	/**
	 * State 17: the in-game menu (layout 7 in slot 7) over the stopped match; finishStage stored the match state in
	 * returnState. Its Options and Help items set returnState to 17 (GuiHandlers.handleMenuSelectEvent), so coming back
	 * from them puts the stored match state back. Back resumes the match as the Resume item does.
	 */
	static void updateIngameMenu(int sub) {
		updateMenu(sub, 7);
		if (sub == 0 || sub == 1) {
			if (returnState == 17) {
				returnState = pausedState;
			}
			pausedState = returnState;
			GameFlow.initMenuFromZone(7, 0);
			GameFlow.addMenuItem(2, 0);
			GameFlow.addMenuItem(58, 0);
			GameFlow.addMenuItem(3, 0);
			GameFlow.addMenuItem(37, 0);
			GameFlow.layoutMenuEntries();
		}
		if (sub == 5) {
			switch (inputMsg) {
				case 1:
				case 1025: // resume
					GameFlow.returnFromStageEnd();
					break;
				case 1024: // quit confirmed: leave the match
					stageFinished = false;
					changeState(4);
					break;
			}
		}
	}

	/** Match state the in-game menu resumes */
	static int pausedState;

	/**
	 * State 8: the options menu (layout 6 in slot 37), one item per setting showing its current value
	 * (GuiHandlers.handleDebriefEvent swaps an item for its opposite when chosen). 1277: the progress was reset.
	 */
	static void updateOptions(int sub) {
		updateTopLevel(sub, 37, 2);
		if (sub == 0 || sub == 1) {
			GameFlow.initMenuFromZone(6, 0);
			GameFlow.addMenuItem(soundOn ? 15 : 16, 0);
			GameFlow.addMenuItem(musicOn ? 17 : 18, 0);
			GameFlow.addMenuItem(vibrationOn ? 184 : 185, 0);
			GameFlow.addMenuItem(profileOption35 ? 121 : 122, 0);
			GameFlow.addMenuItem(3, 0);
			if (!stageFinished) { // the paused match keeps its profile and progress
				GameFlow.addMenuItem(132, 0);
				GameFlow.addMenuItem(271, 0);
				GameFlow.addMenuItem(422, 0);
			}
			GameFlow.layoutMenuEntries();
		}
		if (sub == 5 && inputMsg == 1277) {
			ShopTutorialLogic.clearItemStates();
			ShopTutorialLogic.resetPlayerStats();
			ShopTutorialLogic.applyAvatarDefault(); // the looks of a new record, as loadProgress gives them
			GuiHandlers.resetAchievements();
			loadOptions();
			updateOptions(1);
		}
	}

	/** Reads the options from the save record (fields 32 sound, 33 music, 34 vibration, 35 card hints, 36) */
	static void loadOptions() {
		soundOn = Rules.getRecordValue(32) != 0;
		musicOn = Rules.getRecordValue(33) != 0;
		vibrationOn = Rules.getRecordValue(34) != 0;
		profileOption35 = Rules.getRecordValue(35) != 0;
		profileOption36 = Rules.getRecordValue(36) != 0;
		FrameRenderer.setChannelEnabled(1, soundOn);
		FrameRenderer.setChannelEnabled(0, musicOn);
	}

	/** State 39: the profile (layout 35 in slot 47) with the statistics */
	static void updateProfile(int sub) {
		updateTopLevel(sub, 47, 2);
		if (sub == 0 || sub == 1) {
			totalWins = Rules.getRecordValue(138); // the wins and losses Rules.endRound counts
			totalGames = totalWins + Rules.getRecordValue(139);
			ShopTutorialLogic.updateProfileLabels();
			placeAvatar(0, 35, 1);
		} else if (sub == 4) {
			avatars[0].animState = -1;
		}
	}

	/** State 45: a page of the help set openHelpSubScreen chose (layout 55 in slot 50); 1729 / 1730 turn pages */
	static void updateHelpPage(int sub) {
		updateTopLevel(sub, 50, 2);
		if (sub == 0) {
			helpPage = 0;
		}
		if (sub == 5 && (inputMsg == 1729 && helpPage > 0 || inputMsg == 1730 && helpPage < helpItems.length - 1)) {
			helpPage += inputMsg == 1729 ? -1 : 1;
		}
		if (sub == 0 || sub == 1 || sub == 5) {
			GuiHandlers.updateStageInfo();
		}
	}

	/**
	 * State 50: the achievement list (GuiHandlers.initLevelSelect opens it in slot 19 with the navigation bar);
	 * the back key presses the navigation Back, up and down scroll it.
	 */
	static void updateAchievementsState(int sub) {
		if (sub == 0 || sub == 1) {
			GuiHandlers.initLevelSelect();
		}
		if (sub == 4) { // the profile comes back light (pushState), which does not close the list
			setScreenActive(19, false, false);
		}
		if (sub == 2 && Rules.isDeviceClassH()) {
			simulateTouch(0, 5, 5);
		}
		if (sub == 2 && (Rules.isDeviceClassD() || Rules.isDeviceClassE())) { // up and down scroll the list a row
			GuiElements.scrollElement(59, 1, 0, Rules.isDeviceClassD() ? achievItemSpacing : -achievItemSpacing);
		}
		GameFlow.updateAchievements(sub);
	}

	/**
	 * States 34 (level up) and 48 (achievement popup): a popup over the previous state; OK (the confirm key) or Back
	 * resume it, without entering it again (the debriefing would grant its rewards twice)
	 */
	static void updatePopup(int sub, int screen) {
		updateMenu(sub, screen);
		if (sub == 2 && Rules.isDeviceClassA()) {
			postEvent(5, 0);
		}
		if (sub == 0 && currentState == 48) {
			GuiHandlers.grantAchievementReward(GuiHandlers.popAchievementQueue());
			GuiElements.setTextAreaText(44, 1, GuiElements.getText(756) + "\n" + GuiElements.getText(437 + lastAchievement));
		}
		if (sub == 5 && (inputMsg == 0 || inputMsg == 1)) {
			pushState(GuiHandlers.getBackNavigationState());
		}
	}

	/**
	 * State 35: venue select, one venue of the list at a time (GameFlow.showVenue). Left and right slide to the
	 * previous or next venue; the confirm key taps the venue's Play (item element 2) while it is open, else its Unlock
	 * (5). A venue (1168 + venue) goes on to its stage select; an unlock (1178 + venue) asks to pay its price
	 * (callback 5), which posts 1279 once paid.
	 */
	static void updateVenueSelect(int sub) {
		boolean boxOpen = ShopTutorialLogic.hasQueuedMsgBoxes();
		updateTopLevel(sub, 31, 2);
		if (sub == 0 || sub == 1) { // entered, or back from a popup
			GameFlow.showVenue(GameRules.groupIndex);
		}
		if (sub == 2 && !boxOpen) {
			int v = GameRules.groupIndex;
			if (Rules.isDeviceClassF() && v > 0 || Rules.isDeviceClassG() && v < 5) {
				GameFlow.showVenue(Rules.isDeviceClassF() ? v - 1 : v + 1);
				playSound(16, false);
			} else if (Rules.isDeviceClassA()) {
				touchedList = 25;
				touchedItem = 1 + 9 * v + (GuiElements.isMenuUnlocked(v) ? 2 : 5);
				simulateTouch(24, 5, -3);
			}
		}
		if (sub == 5 && inputMsg >= 1168 && inputMsg < 1178) {
			GameRules.groupIndex = inputMsg - 1168;
			changeState(21);
		}
		if (sub == 5 && inputMsg >= 1178 && inputMsg < 1188) {
			GameRules.groupIndex = inputMsg - 1178;
			textArgs[0] = "" + getUnlockCost();
			showMessageBox(0, GuiElements.fillPlaceholders(GuiElements.getText(761), textArgs, '#'), 5, 4);
		}
		if (sub == 5 && inputMsg == 1279) {
			GuiElements.updateMenuCursor(GameRules.groupIndex);
			GameFlow.showVenue(GameRules.groupIndex);
		}
	}

	/**
	 * State 13: the match, from GameFlow's pieces. Its buttons are the slots 39 (layout 10) and 40 (layout 32), opened
	 * before the match is set up (opening resets a layout to the pack) and shown again, as left, on the return from an
	 * overlay; they are updated and painted over the table as the menus' slots are. The keys reach them through Rules.
	 */
	static void updateGameplay(int sub) {
		if (sub == 0) {
			setScreenActive(40, true, false);
			setScreenActive(39, true, false);
			// the banned kind puts out each computer seat whose score reached targetScore (GameFlow.initPlayers) and is won
			// once all are out (checkMatchOver); at 0 all would sit out from the start
			targetScore = GameRules.isKind4() ? 100 : 0;
			GameFlow.initCardArrays();
			GameFlow.startMatch();
		}
		if (sub == 1) {
			GuiElements.setLayerActive(40, true);
			GuiElements.setLayerActive(39, true);
			if (pressedButton != -1) { // the overlay's opening released every button: the focused one again
				Rules.selectButton(pressedButton);
			}
		}
		if (sub == 2 && !ShopTutorialLogic.hasQueuedMsgBoxes() && (GameDebug.isKeyPressed(18) || GameDebug.isKeyPressed(19))) {
			simulateTouch(0, 5, 7); // the soft keys answer an open box (ShopTutorialLogic.handleMenuInput) instead
		}
		if (sub == 2) {
			GuiElements.drawLayersUntilModal();
			if (ShopTutorialLogic.hasQueuedMsgBoxes()) {
				ShopTutorialLogic.handleMenuInput();
				if (!ShopTutorialLogic.hasQueuedMsgBoxes()) { // the key that closed the box does not act on the table too
					GameDebug.resetInputState();
				}
			} else {
				Rules.updateButtonKeys();
			}
			GameFlow.updateMatchState();
		}
		if (sub == 3) {
			GameFlow.renderState();
			GuiElements.clearGuiLayerStack();
			int[] focus = pressedButton != -1 ? inputMap[pressedButton] : null; // the key focus: the arrow on its button or area
			if (focus != null && (elements[focus[0]][focus[1]][0] != 6 || Rules.isButtonVisible(focus[0], focus[1]))) {
				Rules.showKeyHintAt(focus[0], new int[] {focus[1]}, 0);
			}
		}
		if (sub == 4) {
			GuiElements.setLayerActive(39, false);
			GuiElements.setLayerActive(40, false);
		}
		if (sub == 4 && nextState != 17) {
			GameFlow.releaseCardArrays();
		}
		if (sub == 5) {
			handleMatchMessage(inputMsg);
		}
		if (sub == 5 && inputMsg == 6) { // the navigation's Pause (the soft keys press it): the in-game menu
			GameFlow.finishStage();
		}
	}

	/** States 36-38: the minigames; memory (36) deals its cards on enter, memory, connect (37) and stack (38) run their boards */
	static void updateMinigame(int sub) {
		updateMenu(sub, currentState == 38 ? 36 : currentState == 37 ? 32 : 34);
		if (sub == 0) {
			deckStyle = Rules.getRecordValue(49); // the equipped deck's colour (ShopTutorialLogic.saveEquippedDeck)
		}
		if (sub == 0 && currentState == 36) {
			ShopTutorialLogic.startMemoryGame();
		}
		if (currentState == 36) {
			updateMemoryGame(sub);
		} else if (currentState == 37) {
			updateConnectGame(sub);
		} else {
			updateStackGame(sub);
		}
		if (sub == 5 && inputMsg == 6) {
			GameFlow.finishStage();
		}
	}

	/** Sprite bank by sprite id, filled by the sprite slot loader (GameFlow.isSpriteFlagSet) */
	static Sprite[] spriteBank;

	/** Font sprites; the GUI draws every font id with fonts[1] */
	static Sprite[] fonts;

	/** Pack that holds sprite id n as entry n */
	static final String spritePack = "/1";

	/** Graphics of the board back buffer made by GameFlow.createBackBuffer */
	static Graphics boardGraphics;

	/** '#' placeholder arguments for text formatting */
	static String[] textArgs = new String[4];

	/** Language of the loaded text packs */
	static int languageCode;

	/**
	 * Loads a sprite from the sprite pack.
	 *
	 * @param id          sprite id = entry in the sprite pack
	 * @param paletteMask palettes to build
	 * @param offset      start of the sprite in the entry
	 * @param pixelSize   pixel size passed to Sprite.load
	 */
	static Sprite loadSprite(int id, int paletteMask, int offset, int pixelSize, boolean withMask, boolean withBitDepth) {
		Sprite sprite = new Sprite();
		sprite.load(GameLoopBase.loadBytes(spritePack, id, true), offset, paletteMask, pixelSize, null);
		return sprite;
	}

	/** Returns text id of text pack pack; ids that already carry their pack come back unchanged */
	static String getText(int id, int pack) {
		return TextCache.getString((pack << Settings.textPackIndexShift) | id);
	}

	/** Draws s with font font in palette palette into the current graphics */
	static void drawString(int font, String s, int x, int y, int anchor, int palette) {
		fonts[font].selectPalette(palette);
		fonts[font].drawString(GameLoopBase.currentGraphics, s, x, y, anchor);
	}

	/** Back target per state (GuiHandlers.initStateBackTable) */
	static int[] navigationBack;

	/**
	 * States of the menu stack; leaving them records back targets (GuiHandlers.containsState). Help (44, 45) is not
	 * one: it sets its own back target, and a stacked help would send options (8) back to help. Nor are the
	 * profile's screens (40, 41, 49, 50, back target 39): going back from a stacked one would send the profile back to it.
	 */
	static int[] stackedStates = {8, 26, 39, 51};

	static boolean inStackedState;
	static int lastBaseState;
	static int lastStackedState;

	/** Cheat state 47 is open; leaving it changes (true) or pushes (false) the previous state */
	static boolean cheatActive;
	static boolean cheatReturnsToState;

	/** Set when the IGP (12) returns to the main menu */
	static boolean igpReturned;

	/** 1 = debug navigation that goes straight to the match */
	static int debugGoToMatch;

	/** The game is paused while a message box is open; not GameLoopBase.paused, which stops the loop */
	static boolean msgBoxPaused;

	/** The loading box is shown */
	static boolean loadingActive;

	/** Flags given to GuiHandlers.setFlagsAndStartState */
	static int gameFlags;

	// Save record (RMS "UNO", Rules.loadSaveData / saveRecord): bytes 0-3 app version, 68-77 title, 88-104 name,
	// then one int per field id from recordDataOffset on. Field ids below 110 are used as numbers by the callers;
	// the named ids were chosen here, 25..38 and 110..399 (fields of the avatar: 400 on).

	static final int recordDataOffset = 105;
	static final int recordFieldCount = 512;
	static final int recordSize = recordDataOffset + 4 * recordFieldCount;

	static byte[][] saveData;
	static int saveSlot = -1;
	static boolean savePending;
	static String recordTitle;
	static String recordName;

	static final int sfxSetting = 110, musicSetting = 111, vibrateSetting = 112, keySetting = 113, langSetting = 114,
			fontSetting = 115, bgSetting = 116, iconSetting = 117, speedSetting = 118, skinSetting = 119;
	/** Fields 25..38 take the default of their own column: 31 tutorial seen, 32..36 the options (read by number) */
	static final int optionIndex25 = 25, optionIndex26 = 26, optionIndex27 = 27, optionIndex28 = 28,
			optionIndex29 = 29, optionIndex30 = 30, optionIndex31 = 31, optionIndex32 = 32, optionIndex33 = 33,
			optionIndex34 = 34, optionIndex35 = 35, optionIndex36 = 36, optionIndex37 = 37, optionIndex38 = 38;
	/** Fields of their own, clear of the statistics the code counts by number (135..140, 147..150) */
	static final int recordFieldA = 120, recordFieldB = 121, coinsKey = 122, highScoreKey = 123,
			languageRecord = 124, catSelectionKey = 125, newVenueFirstKey = 126, newVenueLastKey = 127, xpKey = 128;
	/** Bases of per-stage (venue * 5 + stage, 30) and per-venue (6) fields */
	static final int careerRecordBase = 160, levelStarsKey = 190, stageScoreBase = 220, unlockRecordBase = 230,
			catCountersKey = 240, itemStatesKey = 250;

	/** Default settings, row 0, columns 1..38 as Rules.applySettings reads them; sound, music, vibration, card hints on */
	static int[][] defaultSettings = new int[1][39];

	static {
		defaultSettings[0][32] = defaultSettings[0][33] = defaultSettings[0][34] = defaultSettings[0][35] = 1;
	}

	// Sound: ids 0..30 (Rules.getSoundName), one entry of pack "/4" each, played through FrameRenderer.

	/** [sound] = id, group (1 = music: 0..5, Rules.getSoundName's M_ sounds), priority 0, as Rules.findBestChannel reads them */
	static byte[][] soundTable = new byte[31][3];

	static {
		for (int i = 0; i < soundTable.length; i++) {
			soundTable[i][0] = (byte) i;
			soundTable[i][1] = (byte) (i <= 5 ? 1 : 0);
		}
	}

	static boolean soundLoaded;

	static void startLoading() {
		loadingActive = true;
	}

	/** Loads the scheduled sprites while the loading box is shown */
	static void updateLoading() {
		GameFlow.clearSpriteSlots();
	}

	static void endLoading() {
		loadingActive = false;
	}

	/** Draws the venue's background sprite into g */
	static void drawVenueBackground(int venue, Graphics g) {
		spriteBank[76 + venue].drawFrame(g, 0, 0, 0, 0);
	}

	static int getRecord(int slot, int field) {
		return Rules.readInt(saveData[slot], recordDataOffset + 4 * field);
	}

	/** Writes the field; the record is saved at the next Rules.saveIfPending */
	static void setRecord(int slot, int field, int value) {
		Rules.writeInt(saveData[slot], recordDataOffset + 4 * field, value);
		savePending = true;
	}

	/** Makes slot the record in use */
	static void loadRecord(int slot) {
		saveSlot = slot;
	}

	static void saveToStore() {
		Rules.saveRecord(saveSlot);
	}

	/**
	 * Plays music on the channel Rules.findBestChannel picks (it scans channel 0, the music channel; no channel, no
	 * sound), a sound effect on channel 1, the one the Sound option turns off
	 */
	static void playSound(int sound, boolean loop) {
		int channel = soundTable[Rules.findSoundIndex(sound)][1] == 1 ? Rules.findBestChannel(sound) : 1;
		if (channel >= 0) {
			FrameRenderer.play(channel, sound, loop, false);
		}
	}

	// ---- GameFlow ----

	/** Memory minigame pairs already found when the stage starts (preset by the stage challenge) */
	static int memoryPairsFound;
	/** Running clock in ms, used for blinking */
	static int clockMs;
	/** Mode-11 second card set, [4] face and [5] colour per card */
	static int[][] stackExtraCards;
	/** Number of entries of stackExtraCards */
	static int stackExtraCount;
	/** Mode-7 value, reset by the stage challenge */
	static int connectValue;
	/** Mode-11 challenge level (20 times the stage challenge) */
	static int stackChallengeLevel;
	/** Mode-11 count, multiplied by stackGrid[8] for the stage points */
	static int stackCount;
	/** The selected stage is a 2-player stage (column 0 == 1) */
	static boolean twoPlayerStage;
	/** The current menu zone lays its items out vertically */
	static boolean menuVertical;
	/** The splash screen's dark overlay has been drawn */
	static boolean splashOverlayDrawn;
	/** Set when the stage ends */
	static boolean stageEnded;
	/** Name entry was opened from the options (confirming goes back to the main menu) */
	static boolean nameFromOptions;
	/** Set when the name is confirmed from the options */
	static boolean nameConfirmedFromOptions;
	/** The selected stage is unlocked */
	static boolean selectedStageUnlocked;
	/** The stage info panel is shown */
	static boolean stageInfoShown;
	/** Stage select: marker over the selected stage (sprite 7) */
	static FrameRenderer stageMarker;
	/** Stage select: new-stage unlock animation */
	static FrameRenderer stageUnlockAnim;
	/** GUI element id of each stage button [5] */
	static int[] stageButtons = new int[5];
	/** The selected stage is playable and highlighted */
	static boolean stageHighlighted;
	/** Stage select sparkles */
	static ParticleEmitter stageSparkles;
	/** stageSparkles runs */
	static boolean stageSparklesActive;
	/** The unlock animation of a new stage is pending */
	static boolean stageUnlockPending;
	/** A stage was selected (the marker is shown on return) */
	static boolean stageSelected;
	/** First visible stage */
	static int firstVisibleStage;
	/** Cheat screen: stage number (1-based) */
	static int cheatStage;
	/** The stage select event is to be posted again */
	static boolean stageEventPending;
	/** Copy of the scores before the hand values are added [4] */
	static int[] scoresBeforeHands = new int[4];
	/** Forced turn score (cheat or challenge), -1 none */
	static int forcedTurnScore;
	/** Final place (1..4) of each player [4] */
	static int[] finalPlaces = new int[4];
	/** Cheat-forced stage points, -1 none */
	static int cheatStagePoints = -1;
	/** Player at each place [4] */
	static int[] placedPlayers = new int[4];
	/** Place per round [round][player] */
	static int[][] roundPlaces = new int[4][4];
	/** Cheat screen button elements (layout 57): 5 unlocks the next stage */
	static int[] cheatButtons = { 5 };
	/** The promotion screen is active */
	static boolean igpActive;
	/** Number of menu items (max 15) */
	static int menuItemCount;
	/** Result score of each player [4] */
	static int[] resultScores = new int[4];
	/** Debriefing sparkles */
	static ParticleEmitter debriefSparkles;
	/** The local player's avatar (views[0]) in the debriefing */
	static CreatureActor debriefAvatar;
	/** Result score per round [round][player] */
	static int[][] roundResultScores = new int[4][4];
	/** Score of the turn */
	static int turnScore;
	/** Debriefing avatar animation, -1 none */
	static int debriefAvatarAnim;
	/** Turn score per round */
	static int[] roundTurnScores = new int[4];
	/** Debriefing done and OK accepted */
	static boolean debriefAccepted;
	/** Debriefing done */
	static boolean debriefDone;
	/** Debriefing particle effect of a tally step */
	static ParticleEmitter tallyEffect;
	/** Debriefing particle effect of a reached tier */
	static ParticleEmitter tierEffect;
	/** Value the tally counts to */
	static int tallyTarget;
	/** Score that wins or eliminates */
	static int targetScore;
	/** Counted-up value shown by the tally */
	static int tallyShown;
	/** Second copy of the scores before the hand values are added [4] */
	static int[] scoresBeforeHands2 = new int[4];
	/** Debriefing tally step */
	static int tallyStep;
	/** Tally step timer (ms) */
	static int tallyTimer;
	/** Score copy after counting the hands [4] */
	static int[] scoresAfterHands = new int[4];
	/** Tickets the tally starts from */
	static int tallyTicketBase;
	/** Ranking used by checkWinCondition [4] */
	static int[] ranking = new int[4];
	/** Experience the tally starts from */
	static int tallyXpBase;
	/** Seat of the winner's partner */
	static int winnerPartner;
	/** Total counted by the tally */
	static int tallyTotal;
	/** Tally sub-phase */
	static int tallyPhase;
	/** Number of players shown in the debriefing */
	static int debriefPlayerCount;
	/** Tally bar x */
	static int tallyBarX;
	/** Promotion screen image (sprite 200 frame 4) */
	static Image igpSoftkeyImage;
	/** Tally bar y */
	static int tallyBarY;
	/** Promotion screen image (sprite 200 frame 3) */
	static Image igpBackImage;
	/** Tally bar filled length */
	static int tallyBarFill;
	/** Tally bar full length */
	static int tallyBarLength;
	/** Match value reset to -1 at a new match */
	static int matchValueA;
	/** Match value reset to -1 at a new match */
	static int matchValueB;
	/** Match value reset to -1 at a new match */
	static int matchValueC;
	/** Match value reset to -1 at a new match */
	static int matchValueD;
	/** Match value reset to -1 at a new match */
	static int matchValueE;
	/** Tally bar end x */
	static int tallyBarEndX;
	/** Tally bar start x */
	static int tallyBarStartX;
	/** Tally tier marker x positions, 3, 2 and 1 stars */
	static int[] tallyTierX = new int[3];
	/** The tally bar reached its end */
	static boolean tallyBarFull;
	/** Tickets won */
	static int ticketsWon;
	/** The stage ended (finishStage ran) */
	static boolean stageFinished;
	/** Tier already celebrated */
	static int tierCelebrated;
	/** Stops the debriefing repaint */
	static boolean debriefFrozen;
	/** Returned from the stage end */
	static boolean returnedFromStageEnd;
	/** A new match setup is needed */
	static boolean matchSetupNeeded;
	/** Debriefing exit pending */
	static boolean debriefExitPending;
	/** Visible menu slot count */
	static int visibleMenuSlots;
	/** Rebuild the piles at the next startMatch */
	static boolean rebuildPiles;
	/** Leave animation delay */
	static int leaveDelay;
	/** Reset at a new match */
	static int matchCounterA;
	/** Leaving player's y offset */
	static int leaveOffsetY;
	/** Leaving player's x offset */
	static int leaveOffsetX;
	/** The match has started */
	static boolean matchStarted;
	/** Speed of leaveOffsetY */
	static int leaveSpeedY;
	/** Speed of leaveOffsetX */
	static int leaveSpeedX;
	/** Redraw all player panels */
	static boolean redrawPanels;
	/** The turn order animation runs (redraw every frame) */
	static boolean turnOrderAnimating;
	/** The full background has been drawn (false on the first frame) */
	static boolean backgroundDrawn;
	/** Panels drawn this frame */
	static boolean panelsDrawn;
	/** Hot seat: seat 0 is not human */
	static boolean hotSeatNoHuman;
	/** Reset at a new match */
	static int matchCounterB;
	/** The last-card call window is finished */
	static boolean unoWindowDone;
	/** Last combo value shown */
	static int lastComboShown;
	/** Reset with lastComboShown */
	static int lastComboShown2;
	/** Achievements page dots: gap */
	static int pageDotGap;
	/** Achievements page dots: first y */
	static int pageDotY;
	/** Achievements page dots: size */
	static int pageDotSize;
	/** Achievements page dots: x */
	static int pageDotX;
	/** Turn timer (15000 ms countdown, -1500 cooldown, 0 off) */
	static int turnTimer;
	/** The turn timer expired this frame */
	static boolean turnTimerExpired;
	/** Number of achievement page dots */
	static int pageDotCount;
	/** The AI players got their tokens */
	static boolean aiTokensGiven;
	/** Best combo in this match */
	static int bestCombo;
	/** New best combo */
	static boolean newBestCombo;
	/** Back buffer of the board */
	static Image boardImage;
	/** Reset at startMatch */
	static int matchCounterC;
	/** Back buffer width */
	static int backBufferWidth = ScreenConstants.screenWidth;
	/** Back buffer height */
	static int backBufferHeight = ScreenConstants.screenHeight;
	/** Set after updateButtons */
	static boolean buttonsUpdated;
	/** Leave animation step */
	static int leaveStep;
	/** First visible menu item */
	static int firstVisibleMenuItem;
	/** The back buffer has been created */
	static boolean backBufferCreated;
	/** Card fly-in positions (x,y pairs from sprite 71) [4][] */
	static int[][] flyInPositions;
	/** Fly-in animation id */
	static int flyInAnim;
	/** Fly-in card animations [12] */
	static FrameRenderer[] flyInCards;
	/** Position used by each fly-in slot [12] */
	static int[] flyInSlot;
	/** Number of fly-in positions */
	static int flyInPositionCount;
	/** Fly-in start times [12] */
	static int[] flyInStart;
	/** Fly-in clock */
	static int flyInClock;
	/** Active fly-in count */
	static int flyInActive;
	/** The fly-in effect runs */
	static boolean flyInRunning;
	/** The fly-in repeats */
	static boolean flyInRepeat;
	/** Image slots [1] */
	static Image[] imageSlots;
	/** Sprite scheduled for load [201] */
	static boolean[] spriteScheduled;
	/** Palette mask per sprite [201] */
	static int[] spritePalette;
	/** Load option bits per sprite [201] */
	static int[] spriteLoadFlags;
	/** Colour choice animation (sprite 75) */
	static FrameRenderer colorChoiceSprite;
	/** Touch area row sizes */
	static int[] touchRowSizes;
	/** Fixed sprite slot table */
	static int[] fixedSpriteSlots = {};
	/** Touch flag (bit 1) */
	static boolean touchFlagA;
	/** Touch flag (bit 2) */
	static boolean touchFlagB;
	/** Touch area table [x, y, type, flags] */
	static int[][] touchAreas = {};
	/** Message id drawn with colorChoiceSprite */
	static int colorChoiceMessageId;
	/** Key for findSpriteIndex */
	static int touchKey;
	/** Start y of vertical menu items */
	static int menuStartY;
	/** Reset at a new match */
	static boolean matchFlagA;
	/** Power-up flash animation (sprite 195) */
	static FrameRenderer powerFlashSprite;
	/** Colour pick wheel animation (sprite 55) */
	static FrameRenderer colorWheelSprite;
	/** Match flag (reset) */
	static boolean matchFlagB;
	/** Reset at a new match */
	static boolean matchFlagC;
	/** Step of the colour pick sequence */
	static int colorPickStep;
	/** Reset in resetMatchState */
	static boolean matchFlagD;
	/** Reset in resetMatchState */
	static boolean matchFlagE;
	/** Wait counter of the colour pick sequence */
	static int colorPickWait;
	/** Colour pick delay */
	static int colorPickDelay;
	/** Waits for the flying card */
	static boolean waitFlyingCard;
	/** Reset in action 2 */
	static boolean matchFlagF;
	/** Colour picked by the local player, 0 none */
	static int pickedColor;
	/** Statistic counters (ids 0..26) */
	static int[] statCounters = new int[27];
	/** Power-up animation (rect 3, sprite 55) */
	static FrameRenderer powerSprite;
	/** Reset in resetMatchState */
	static boolean matchFlagG;
	/** Reset in resetMatchState */
	static boolean matchFlagH;
	/** One-shot flag in updateButtons */
	static boolean buttonsOneShot;
	/** Previous or union rect (dirty area) of each gameplay animation */
	static int[][] dirtyRects = new int[12][4];
	/** Control type per seat in hot-seat mode [4] */
	static int[] seatControls = new int[4];
	/** Blocks updateButtons */
	static boolean buttonsBlocked;
	/** Bit set of tokens (6 bits) */
	static int tokenBits;
	/** Bit set (16 bits) */
	static int flagBits;
	/** Play two extra rules steps after the colour pick */
	static boolean extraRulesSteps;
	/** Round end / transition timer (ms) */
	static int transitionMs;
	/** Must be non-zero for updateButtons */
	static int buttonsEnabled;
	/** Random generator for deck shuffling */
	static java.util.Random random = new java.util.Random();
	/** Start x of horizontal menu items */
	static int menuStartX;
	/** Name entry: delete allowed */
	static boolean nameDeleteAllowed;
	/** Menu centre x */
	static int menuCenterX;
	/** Menu centre y */
	static int menuCenterY;
	/** Vertical menu item spacing */
	static int menuSpacingY;
	/** Horizontal menu item spacing */
	static int menuSpacingX;
	/** Achievements page animation counter */
	static int pageDotAnim;
	/**
	 * Reward table outside the career, as the career stage columns: [1..4] tickets for 3..0 stars, [5..7] points for
	 * 3, 2, 1 stars, [8] points of the full tally bar
	 */
	static int[] rewardTable = { 0, 150, 100, 50, 0, 300, 200, 100, 400 };
	/** Points: [0] per move of the best combo, [3..6] per place 1..4, [7..10] per place 1..4 in the career */
	static int[] placePoints = { 10, 0, 0, 200, 100, 50, 0, 200, 100, 50, 0 };
	/**
	 * Token meter maximum, [2 + token type] for the types 0..5, where a power fires (Cursor.checkPowerTrigger); [0]..[1]
	 * the meter gain of a played card (Cursor.addRandomPoints). A computer seat's meter starts full, so its power fires
	 * at its first card, then about every tenth card it plays (shield, harmless to the others, every seventh; blind, whose
	 * blocked cards stay blocked, every thirteenth): once or twice in a round, which then runs about half as long again as
	 * one without powers. At 10 each power fired every third card and the hands grew faster than any emptied.
	 */
	static int[] tokenMeterMax = { 2, 4, 20, 30, 30, 30, 40, 30 };
	/** Best result (4 - place) per [venue][stage] */
	static int[][] stageStars = new int[6][5];
	/** Reset at a new match and when the debriefing ends */
	static int matchCounterD;
	/** Token reused by the later elimination rounds */
	static int reusedToken;
	/** Menu item text ids [15] */
	static int[] menuItemTexts = new int[15];
	/** Tally display start value: tickets */
	static int tallyTicketsStart;
	/** Tally display start value: experience */
	static int tallyXpStart;
	/** Tickets shown during the tally */
	static int tallyTickets;
	/** Experience shown during the tally */
	static int tallyXp;
	/** Menu slot element ids (none until a menu zone is laid out; the venue unlock's No restores their highlight) */
	static int[] menuSlots = {};
	/** Splash argument */
	static int[] splashArgs = { 3 };
	/** Debriefing pending count */
	static int debriefPending;
	/** Menu item flags [15] */
	static int[] menuItemFlags = new int[15];
	/** Level shown in the top bar */
	static int displayedLevel;
	/** GUI layer of the current menu */
	static int menuLayer;
	/** Element of the menu zone */
	static int menuZoneElement;
	/** Reset when the debriefing starts */
	static boolean debriefFlag;
	/** Scroll-up button element */
	static int scrollUpButton;
	/** Scroll-down button element */
	static int scrollDownButton;
	/** Clicked menu item element, -1 none */
	static int clickedMenuItem;

	/** Draws text area elem of layer (its element data e) into g at offset ox, oy; what flag selects is not known */
	static void drawTextAreaTo(Graphics g, short[] e, int layer, int elem, boolean flag, int ox, int oy) {
		GuiElements.drawTextBlock(g, elementTexts[layer][elem], e[2] + ox, e[3] + oy, e[5], e[6], e[7], e[8], e[9], e[10],
				e[11]);
	}

	/** Redraws the board background under seat's area (element 1 + seat of layer 10) into g */
	static void drawPlayerHand(Graphics g, int seat) {
		short[] e = elements[10][1 + seat];
		setClipRect(g, e[2], e[3], e[5], e[6]);
		spriteBank[directionSpriteIndex].drawFrame(g, 0, 0, 0, 0);
		setClipRect(g, 0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
	}

	/** Draws message id (frame id of sprite 74) centred on the animation anim, in its palette */
	static void drawSpriteMessage(FrameRenderer anim, int id) {
		Sprite words = spriteBank[74];
		words.selectPalette(anim.palette < 0 ? 0 : anim.palette);
		words.drawFrame(GameLoopBase.currentGraphics, id, anim.posX - words.getFrameWidth(id) / 2,
				anim.posY - words.getFrameHeight(id) / 2, 0);
	}

	/** Shows the typed name with its cursor in the name field */
	static void refreshNameField(int layer, int elem, int unused) {
		GuiElements.setTextAreaText(layer, elem, nameDisplayWithCursor);
	}

	/** Achievements: the page dot follows the list scroll (0..3080 gives 0..29) */
	static void updateAchievementList() {
		pageDotAnim = -GuiElements.getElementField(59, 1, 17) * 29 / 3080;
	}

	/** The cutscene state (19) has no screen in this code, so every cutscene counts as seen */
	static boolean isCutsceneSeen(int id) {
		return true;
	}

	static void startCutscene(int id) {
		changeState(19);
	}

	/**
	 * Leaves the screen (stage select 12, debriefing 5 in the career and 1 otherwise, IGP 2): the career debriefing
	 * returns to the stage select, the other debriefings to the main menu, the others to their back target
	 */
	static void setMenuReturn(int k) {
		changeState(k == 5 ? 21 : k == 1 ? 4 : GuiHandlers.getBackNavigationState());
	}

	/** Splash paint: the shown GUI screens; what n selects is not known */
	static void drawSplash(int n) {
		GuiElements.clearGuiLayerStack();
	}

	/** Hooks whose work is not known (the callers run fine without them) */
	static void startStageUnlockAnim(int stage) {
	}

	static void onStageSelectEnter() {
	}

	static void onBoardDrawn() {
	}

	static void onIgpEnter() {
	}

	static void onTurnOrderStep() {
	}

	static void updateTallyHook() {
	}

	static void drawTallyHook() {
	}

	// ---- GUI runtime (GuiElements, GuiHandlers) ----

	/** Number of GUI layer slots; the code names slots 0..50 */
	static final int layerCount = 51;

	/**
	 * Layout (element table of pack "/7") each slot shows. From the callers: 0 cheat 57, 1..4 the message boxes 11, 12,
	 * 31, 39, 5 combo counter 42, 7 in-game menu 7 (the navigation's menu button toggles slot 7; the quit box's No
	 * highlights layouts 7 and 6 for states 17 and 8), 8 navigation 0, 9 name entry 17, 19 achievements 59, 29 stage
	 * select 28, 33 top bar 14, 35 shop 61, 41 tally 40, 47 profile 35, 50 help page 55. The other screens' slots
	 * (options 37) and the layouts 24, 43, 44, 45, 53, 54 are guesses; slots no code names hold the unused layout 66.
	 */
	static final int[] layerTypes = {57, 11, 12, 31, 39, 42, 43, 7, 0, 17, 45, 53, 66, 66, 66, 66, 66, 66, 44, 59, 66,
			66, 66, 66, 66, 66, 66, 66, 66, 28, 58, 24, 33, 14, 27, 61, 56, 6, 1, 10, 32, 40, 66, 66, 66, 66, 66, 35, 66,
			54, 55};

	/**
	 * Navigation bar (layout 0) button shown for flag bit n of GuiHandlers.setFlagsAndStartState: bit n is the
	 * button that posts message n (OK, Back, Quit, Skip, Options, Next, Pause) (stage select 34 = Back and Next, name
	 * entry 32 = Next, achievements 2 = Back, cheat 256 = none); bit 7 marks a network game. The CHEAT button (8) shows
	 * and is enabled while the cheats are on (muteAll; updateTopLevel)
	 */
	static final int[] navigationButtons = {2, 5, 1, 4, 0, 3, 7, -1, -1};

	/** Per slot (GuiElements.initGuiLayers): shown, flags (0x1 locked, 0x2 modal, 0x4 not painted), slide state, offset */
	static boolean[] layerActive;
	static int[] layerFlags;
	static int[] layerState;
	static int[][] layerOffsets;

	/** Per layout (GuiElements.initGuiSystem): working and loaded elements, element flags and texts */
	static short[][][] elements;
	static short[][][] initialElements;
	static byte[][] elementFlags;
	static String[][] elementTexts;
	static boolean[] animFlags;
	static byte[] layerUpdateStamp;

	/** Milliseconds per animation time unit of the GUI sprites */
	static int animSpeed = 1000 / Settings.targetFps;

	/** Slot with the key focus (GuiElements.setCurrentLayer), -1 none, and the one before it */
	static int currentLayer = -1;
	static int previousLayer = -1;

	/** Layout whose handler runs now; its handler finds its own slot with GuiElements.findLayerOfType */
	static int currentMsgBox;

	/** Origin of the layout being painted (setLayerOffset) */
	static int paintX, paintY;

	/** Text being laid out by GuiElements.drawTextBlock, and the position of its scrolling mode */
	static String currentText;
	static int scrollPos;
	static int scrollSteps;

	/** Per slot: slide position [0] x px, [1] y px, [2] fixed point; and the slot a slide focuses on arrival */
	static int[][] slideState = new int[layerCount][3];
	static int[] slideTargets = new int[layerCount];

	/** Career data tables: [venue][stage][27] score needed; [venue][0] score to open it, [5] menu height */
	static int[][][] careerStages;
	static int[][] venueTable;
	static boolean[] menuUnlocked = new boolean[6];

	/** Message box queue: [0] type, [1] callback id, [2] flags (1 pause, 2 no buttons, 4 two buttons), [3] timed, [4] slot */
	static int[][] msgBoxQueue;
	static String[] msgBoxTexts;
	static int msgBoxCount;
	static String currentMsgBoxText;
	static int msgBoxFocus;
	static int msgBoxTimer;
	static int msgBoxType;

	/**
	 * Per box type (0 standard, 1 small, 2 timed, 3 tutorial, 4 character): layout, its Yes and No buttons, and
	 * [row][type] the blinking "press any key" text (GuiHandlers.blinkContinuePrompt: 11/3) and the OK button the
	 * confirm key presses on a box without Yes/No (GuiHandlers.handleMsgbox*Keys: 11/4, 12/3, 39/6)
	 */
	static int[] msgBoxScreens = {11, 12, 11, 31, 39};
	static int[][] msgBoxButtons = {{5, 6}, {4, 5}, {5, 6}, {}, {5, 4}};
	static int[][] msgBoxElements = {{3, 1, 3, 4, 2}, {4, 3, 4, 4, 6}};
	static int msgBoxTextRow = 0;
	static int msgBoxButtonRow = 1;

	/** Key focus over a button list (Rules' key code): focused index, pressed button, inputMap rows {layer, item, active} */
	static int highlightIndex;
	static int pressedButton = -1;
	/** Match buttons: 0 draw pile, 1/2 play/pass a drawn card, 3/4 challenge draw/play, 5-8 colours, 9 last card, 10 jump-in */
	static int[][] inputMap = { { 10, 19, 0 }, { 10, 25, 0 }, { 10, 23, 0 }, { 10, 22, 0 }, { 10, 24, 0 }, { 10, 26, 0 },
			{ 10, 27, 0 }, { 10, 28, 0 }, { 10, 29, 0 }, { 32, 2, 0 }, { 32, 0, 0 } };
	static int[] savedHighlights = new int[53];
	static int focusLayer = -1;

	/** Multi-tap text entry (Rules, ShopTutorialLogic) */
	static String[][] keyCycles;
	static int lastKeyBox;
	static int lastKeyStep;
	static long lastKeyTime;
	static String[][] keyboardKeys;
	static int keyboardCursor;
	static int keyboardPage;
	static String keyConfirm;
	static String keyDelete;
	static String keyboardText;
	static String nameText;
	static String nameDisplay;
	static String nameDisplayWithCursor;
	static boolean nameEntryOpen;
	static boolean nameMasked;
	static int nameInputLimit;
	static int nameMaxLength;
	static int nameMinLength;
	static FrameRenderer menuSprite;

	/** Screen fields of the GUI handlers */
	static boolean accountAvailable, openAccount, networkGame, ingameMenuOpen, matchRunning, fullRepaint, titleShown;
	static boolean touchMode;
	static int activeScreen, deckStyle, earnedPoints, elapsedTime, focusedElem, matchPhase, repaintFrames, pendingScreen;
	static int touchedItem, touchedList;
	static int[] rectBuffer = new int[4];
	static int[] resultPoints = new int[1];
	static int[] resultStates = new int[1];
	static int[] expectedCharacters;
	static String[] colorNames;

	/** Achievement list layout (GuiHandlers.initLevelSelect) */
	static int scrollAreaHeight, scrollItemHeight, scrollLeft, scrollTop, iconWidth, iconGap, visibleIcons, maxScrollRows;

	/** Help pages: tables [page] {animation, frame, sprite id} and the page shown */
	static int[][] helpActionsItems, helpCareerItems, helpControlsItems, helpCustomRulesItems, helpPowersItems,
			helpScoringItems, helpSpecialItems, helpChatItems, helpItems;
	static int helpAnim, helpFrame, helpDescBase, helpNameBase, helpIconOffset = 60, helpMode, helpPage, helpTextY = 165;

	/** One row per page (name and text ids base + 2 page, base + 2 page + 1 of pack 5); no page has an animation */
	static {
		int[][][] sets = new int[8][][];
		int[] pages = {9, 11, 6, 7, 10, 9, 25, 2};
		for (int i = 0; i < 8; i++) {
			sets[i] = new int[pages[i]][];
			for (int p = 0; p < pages[i]; p++) {
				sets[i][p] = new int[] {-1, 0, 70};
			}
		}
		helpActionsItems = sets[0];
		helpCareerItems = sets[1];
		helpControlsItems = sets[2];
		helpCustomRulesItems = sets[3];
		helpPowersItems = sets[4];
		helpScoringItems = sets[5];
		helpSpecialItems = sets[6];
		helpChatItems = sets[7];
		helpItems = sets[0];
	}
	static String helpTitle;
	static Sprite helpSprite;

	/**
	 * Achievements (GuiHandlers; record "ACHIEVEMENTS"): unlocked bits of types 0..31 (low) and above (high), the
	 * statistics and mode counters saved with them, the queue of unlocked ones whose popup is still to come (each of
	 * the 30 types is queued once), and the entries 25 (rewards) and 26 (goals) of pack "/6".
	 */
	static int achievedLow, achievedHigh;
	static int achievStat03, achievStat04, achievStat05, achievStat06, achievStat07, achievStat08, achievStat09,
			achievStat10, achievStat11, achievStat12, achievStat13, achievStat15, achievStat22;
	static int achiev26Progress, achiev27Progress, achiev29Flags, rankValue;
	static int modePlayed1, modePlayed2, modePlayed3, modePlayed4, modePlayed5;
	static int[] achievQueue = new int[30];
	static int achievQueueSize;
	static int[][] achievRewards, achievGoals;
	/** Changes since the last save (flushAchievementsIfDirty) and the achievement of the last popup */
	static int achievDirty, lastAchievement;
	/** Achievement list (layout 60): element 0 the list area, 1..5 the template row, rows 5 elements apart */
	static final int achievFirstElem = 1;
	static int achievItemSpacing;
	static boolean[] achievUnlocked = new boolean[30];
	/** Per row: frame of the row's element 2 (achievFirstElem + 2); nothing in the code fills it */
	static int[] achievPalettes = new int[30];

	/** Options (records 32 sound, 33 music, 34 vibration, 35, 36) and the navigation bar's mute button */
	static boolean soundOn, musicOn, vibrationOn, profileOption35, profileOption36, muteAll;

	/** Per-seat 2 s popups (GuiHandlers.showTimedPopup) */
	static boolean popup0Visible, popup1Visible, popup2Visible, popup3Visible;
	static int popup0Text, popup1Text, popup2Text, popup3Text;
	static int popup0Timer, popup1Timer, popup2Timer, popup3Timer;

	/** 30 floating texts (GuiHandlers.addFloatingText); positions in fixed point, speeds per second */
	static String[] floatText = new String[30];
	static Sprite[] floatSprite = new Sprite[30];
	static int[] floatTime = new int[30];
	static int[] floatDelay = new int[30];
	static int[] floatX = new int[30];
	static int[] floatY = new int[30];
	static int[] floatSpeedX = new int[30];
	static int[] floatSpeedY = new int[30];
	static int[] floatExplodeId = new int[30];

	/**
	 * Shows or hides a slot. Showing opens it (event 0) and, animated, slides it in (6). Hiding animated slides it out
	 * (7); a layer that does not start sliding out, and any hide without animation, closes at once (1).
	 */
	static void setScreenActive(int screen, boolean active, boolean animate) {
		if (active) {
			GuiElements.setLayerActive(screen, true);
			GuiElements.initGuiLayerInitialize(screen);
			if (animate) {
				GuiElements.initGuiLayerIntroOutro(screen, true);
			}
		} else if (GuiElements.isLayerActive(screen)) {
			if (animate) {
				GuiElements.initGuiLayerIntroOutro(screen, false);
				if (GuiElements.getGuiLayerState(screen) == 2) {
					return;
				}
			}
			GuiElements.setLayerActive(screen, false);
			if (currentLayer == screen) {
				GuiElements.setCurrentLayer(previousLayer);
			}
			GuiElements.setLayerMode(GuiElements.getLayerType(screen), 1);
		}
	}

	/** Shows a slot without opening it again, in GUI state mode */
	static void activateLayer(int layer, int mode) {
		GuiElements.setLayerActive(layer, true);
		GuiElements.setGuiLayerState(layer, (byte) mode);
	}

	/** Shows a slot, slid in when tween is set, modal or not, in GUI state state */
	static void showLayerFull(int layer, boolean tween, boolean modal, int state) {
		setScreenActive(layer, true, tween);
		GuiElements.setLayerInputBlocked(layer, modal);
		GuiElements.setGuiLayerState(layer, (byte) state);
	}

	/** Shows or hides a slot; with open it is opened or closed, without it only switched */
	static void setLayerVisibility(int layer, boolean visible, boolean animate, boolean open) {
		if (open) {
			setScreenActive(layer, visible, animate);
		} else {
			GuiElements.setLayerActive(layer, visible);
		}
	}

	/** Sets the origin the next paint of layout layer draws at; state is the slot's GUI state */
	static void setLayerOffset(int layer, int x, int y, int state) {
		paintX = x;
		paintY = y;
	}

	/**
	 * Paints the shown slots from the last one down to first, so that lower slots lie on top, each at its offset plus
	 * its slide position.
	 */
	static void resetLayerStack(int first) {
		for (int i = layerCount - 1; i >= first; i--) {
			if (layerActive[i] && (layerFlags[i] & 0x4) == 0) {
				layerOffsets[i][0] = slideState[i][0];
				layerOffsets[i][1] = slideState[i][1];
				GuiElements.showLayer(i, false, layerState[i]);
			}
		}
	}

	/**
	 * Runs an event of layout layer: 2 also runs its animations and, for the focused slot, the keys; 4 paints its
	 * elements before its handler paints.
	 */
	static void setLayerState(int layer, int event, int param) {
		int caller = currentMsgBox;
		currentMsgBox = layer;
		if (event == 2) {
			GuiElements.updateLayerAnimations(layer);
		} else if (event == 4) {
			drawScreenAt(layer, paintX, paintY);
		}
		switch (layer) {
			case 0: GuiHandlers.handleNavigationEvent(event, param); break;
			case 1: GuiHandlers.handleMainMenuEvent(event, param); break;
			case 6: GuiHandlers.handleDebriefEvent(event, param); break;
			case 7: GuiHandlers.handleMenuSelectEvent(event, param); break;
			case 10: GuiHandlers.handleMatchEvent(event, param); break;
			case 11: GuiHandlers.handleMsgboxStandardEvent(event, param); break;
			case 12: GuiHandlers.handleOptionsEvent(event, param); break;
			case 14: GuiHandlers.handleTopbarEvent(event, param); break;
			case 24: GuiHandlers.handleVenueSlideEvent(event, param); break;
			case 27: GuiHandlers.handleMinigameMemoryEvent(event, param); break;
			case 28: GuiHandlers.handleMsgboxSmallKeysEvent2(event, param); break;
			case 31: GuiHandlers.handleMsgboxTutorialEvent(event, param); break;
			case 32: GuiHandlers.handleMatchBackEvent(event, param); break;
			case 33: GuiHandlers.handleScoreEvent(event, param); break;
			case 35: GuiHandlers.handleProfileEvent(event, param); break;
			case 39: GuiHandlers.handleMsgboxCharacterEvent(event, param); break;
			case 40: GuiHandlers.handleTallyEvent(event, param); break;
			case 42: GuiHandlers.handleScrollEvent(event, param); break;
			case 43: GuiHandlers.handleSlideEvent(event, param); break;
			case 45: GuiHandlers.handleLoadEvent(event, param); break;
			case 53: GuiHandlers.handleLevelUpEvent(event, param); break;
			case 54: GuiHandlers.handleHelpEvent(event, param); break;
			case 55: ShopTutorialLogic.handleGuiMessage(event, param); break;
			case 56: GuiHandlers.handleMinigameStackEvent(event, param); break;
			case 57: GuiHandlers.handleCheatEvent(event, param); break;
			case 61: GuiHandlers.handleShopEvent(event, param); break;
			default: GuiHandlers.handleEmptyScreenEvent(event, param); break;
		}
		if (event == 2 && currentLayer >= 0 && layerTypes[currentLayer] == layer) {
			handleLayerKeys(layer);
		}
		currentMsgBox = caller;
	}

	/** Sets a button's text id (field 24, which GameFlow.getSelectedCardType reads back) and its text */
	static void setButtonTextId(int layer, int elem, int textId) {
		GuiElements.setElementField(layer, elem, 24, textId);
		Rules.setButtonText(layer, elem, GuiElements.getText(textId));
	}

	/** Presses element elem of layout layer as a touch would: runs its event (5 for a button) */
	static void simulateTouch(int layer, int event, int elem) {
		setLayerState(layer, event, elem);
	}

	/**
	 * Up and down move the highlight (Rules.showKeyHint) over the shown buttons of layout layer in screen order, top
	 * to bottom, then left to right; the confirm key presses the highlighted one. A menu built on a menu zone
	 * (GameFlow.initMenuFromZone) takes its keys from GameFlow.navigateStages. On the main menu left and right move
	 * the key focus between the menu and the top bar.
	 */
	static void handleLayerKeys(int layer) {
		if (layer == 56) { // the stack minigame's keys: GuiHandlers.handleCardNavigation
			return;
		}
		if (menuSlots.length > 0 && layer == menuLayer) {
			GameFlow.navigateStages();
			return;
		}
		if (currentState == 4 && (Rules.isDeviceClassF() || Rules.isDeviceClassG())) {
			GuiElements.disableAllButtons();
			GuiElements.setCurrentLayer(currentLayer == 33 ? 38 : 33);
			focusLayer = -1;
			GameDebug.resetInputState();
			return;
		}
		int n = 0;
		int[] items = new int[elements[layer].length];
		for (int i = 0; i < items.length; i++) {
			short[] e = elements[layer][i];
			if (e[0] == 6 && e[14] != 0) {
				int j = n++;
				for (short[] p; j > 0 && ((p = elements[layer][items[j - 1]])[3] > e[3] || p[3] == e[3] && p[2] > e[2]); j--) {
					items[j] = items[j - 1];
				}
				items[j] = i;
			}
		}
		if (n == 0) {
			return;
		}
		int[] buttons = new int[n];
		System.arraycopy(items, 0, buttons, 0, n);
		if (focusLayer != layer) {
			focusLayer = layer;
			Rules.resetHighlight(layer, buttons, -2);
		}
		if (Rules.isDeviceClassD()) {
			Rules.pressKeyUp(layer, buttons);
		} else if (Rules.isDeviceClassE()) {
			Rules.pressKeyDown(layer, buttons);
		} else if (Rules.isDeviceClassA()) {
			GameDebug.resetInputState(); // the press is used: a box it opens must not take it too
			simulateTouch(layer, 5, buttons[highlightIndex]);
			return;
		}
		Rules.showKeyHint(layer, buttons);
	}

	/** Draws the elements of layout layer at x, y, up to a clip element */
	static void drawScreenAt(int layer, int x, int y) {
		for (int i = 0; elements[layer] != null && i < elements[layer].length; i++) {
			if (GuiElements.handleElementInput(layer, i, x, y)) {
				break;
			}
		}
		DrawUtil.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
	}

	/** Draws the layout a scroll window shows, at the scroll position */
	static void drawScrollTarget(int layer, int x, int y) {
		drawScreenAt(layer, x, y);
	}

	/** Draws one element of layout layer now */
	static void refreshElement(int layer, int elem) {
		GuiElements.handleElementInput(layer, elem, 0, 0);
	}

	/** Whether initGuiSystem leaves a layout unloaded; the code names none, so every layout is loaded */
	static boolean isLayerSkipped(int layer) {
		return false;
	}

	/** Graph item: [5] sprite, [6] frame, or animation frame of [7] */
	static void drawGraphItem(int layer, int item, int ox, int oy) {
		short[] e = elements[layer][item];
		Sprite sprite = spriteBank[e[5]];
		if (sprite != null && e[7] >= 0) {
			sprite.paintAFrame(currentGraphics, e[7] & 0xFFFFF9FF, e[6], e[2] + ox, e[3] + oy, 0);
		} else if (sprite != null) {
			sprite.drawFrame(currentGraphics, e[6], e[2] + ox, e[3] + oy, 0);
		}
	}

	/** Custom element: [5] sprite, [6] frame */
	static void drawGuiElementGfx(Graphics g, int layer, int elem, int ox, int oy) {
		short[] e = elements[layer][elem];
		if (spriteBank[e[5]] != null) {
			spriteBank[e[5]].drawFrame(g, e[6], e[2] + ox, e[3] + oy, 0);
		}
	}

	/** Text area: [5], [6] size, [7] vertical and [8] horizontal alignment, [9] font, [10] palette, [11] scroll mode */
	static void drawTextArea(String s, int layer, int item, int ox, int oy) {
		short[] e = elements[layer][item];
		GuiElements.drawTextBlock(currentGraphics, s, e[2] + ox, e[3] + oy, e[5], e[6], e[7], e[8], e[9], e[10], e[11]);
	}

	/** Text mode 3 of drawTextBlock: the text wrapped in its box */
	static void drawTextInLayer(Graphics g, int font, String s, int x, int y, int w, int h, int hAlign, int vAlign) {
		GuiElements.drawTextBlock(g, s, x, y, w, h, hAlign, vAlign, font, -1, 2);
	}

	/** Scroll window field 19 (unused by the layout data) holds the scroll step */
	static void setScrollStep(int layer, int elem, int step) {
		elements[layer][elem][19] = (short) step;
	}

	/** Clamps a scroll window's position into its range again */
	static void refreshScroll(int layer, int elem) {
		GuiElements.scrollElement(layer, elem, 0, 0);
	}

	/** Restarts the scrolling text of drawTextBlock */
	static void resetScroll() {
		scrollPos = 0;
		scrollSteps = 0;
	}

	/** Button: the module of its state (disabled, selected, active, normal), its text centred on it */
	static void paintElementGfx(Graphics g, int layer, int btn, int ox, int oy) {
		short[] b = elements[layer][btn];
		int flags = elementFlags[layer][btn];
		Sprite spr = spriteBank[b[5]];
		if (spr == null) {
			return;
		}
		int module = (flags & 0x4) != 0 ? (b[12] != -1 ? b[12] : b[6])
				: (flags & 0x2) != 0 && b[10] != -1 ? b[10] : (flags & 0x1) != 0 ? b[8] : b[6];
		spr.drawFrame(g, module, b[2] + ox, b[3] + oy, 0);
		GuiElements.paintButtonRect(rectBuffer, layer, btn, ox, oy);
		GuiElements.drawTextBlock(g, elementTexts[layer][btn], rectBuffer[0], rectBuffer[1], rectBuffer[2] - rectBuffer[0],
				rectBuffer[3] - rectBuffer[1], 1, 1, 1, -1, 0);
	}

	/** Bounds {x1, y1, x2, y2} of any element at offset ox, oy */
	static void paintElementRaw(int[] bb, int layer, int elem, int ox, int oy) {
		short[] e = elements[layer][elem];
		if (e[0] == 6) {
			GuiElements.paintButtonRect(bb, layer, elem, ox, oy);
			return;
		}
		if (e[0] == 1) {
			GuiElements.paintGraphItem(bb, layer, elem);
		} else {
			bb[0] = e[2];
			bb[1] = e[3];
			bb[2] = e[2] + e[5];
			bb[3] = e[3] + e[6];
		}
		bb[0] += ox;
		bb[1] += oy;
		bb[2] += ox;
		bb[3] += oy;
	}

	/**
	 * Queues a message box and shows it when the queue was empty, keeping the state's highlight for the callback's
	 * Rules.restoreHighlight and focusing the box's first button; callbackId -1 none, param its flags
	 */
	static void showMessageBox(int type, String text, int callbackId, int param) {
		int[] box = msgBoxQueue[msgBoxCount];
		box[0] = type;
		box[1] = callbackId;
		box[2] = param;
		box[3] = 0;
		msgBoxTexts[msgBoxCount] = text;
		if (msgBoxCount++ == 0) {
			currentMsgBoxText = text;
			msgBoxType = type;
			msgBoxFocus = 0;
			Rules.saveHighlight(currentState);
			highlightIndex = 0;
			ShopTutorialLogic.showMsgBoxByType();
		}
	}

	/** Queues a box without buttons that closes by itself (type 2 after 2 s) */
	static void showPopup(int type, String text, int callbackId) {
		showMessageBox(type, text, callbackId, 0);
		msgBoxQueue[msgBoxCount - 1][3] = 1;
	}

	/** Shows the stack minigame's title box once (titleShown) */
	static void showTitleText(int type, String text, int callbackId) {
		titleShown = true;
		showPopup(type, text, callbackId);
	}

	/** Shows a text in the timed box */
	static void showText(String text, int ms) {
		showPopup(2, text, -1);
	}

	/** s with its first symbol replaced by num (GuiElements.replaceHashSymbol) */
	static String replaceSymbolWithNumber(String s, char symbol, int num) {
		int i = s.indexOf(symbol);
		return i < 0 ? s : s.substring(0, i) + num + s.substring(i + 1);
	}

	/** Draws the lines of wrap (Sprite.wrapText) of s with fonts[font]; palette -1 keeps the font's palette */
	static void drawWrappedText(int font, String s, short[] wrap, int x, int y, int firstLine, int lineCount,
			int anchor, int charOffset, int palette) {
		if (palette >= 0) {
			fonts[font].selectPalette(palette);
		}
		fonts[font].drawLines(currentGraphics, s, wrap, x, y, firstLine, lineCount, anchor, charOffset);
	}

	/** Ends the use of a GUI font by a text mode; the GUI fonts stay loaded (GuiElements.getGuiFont), nothing to free */
	static void releaseFont(int font) {
	}

	/** Menu item "confirm": the same input as the navigation OK button */
	static void confirmAction() {
		postEvent(5, 0);
	}

	/** The stack minigame's details button works only while no card moves */
	static boolean isStackDetailsAvailable() {
		return !memoryAnimating;
	}

	/** Draws the floating texts that are past their delay, at offset x, y */
	static void paintOverlay(Graphics g, int x, int y) {
		for (int i = 0; i < 30; i++) {
			if (floatTime[i] > 0 && floatDelay[i] <= 0 && floatSprite[i] != null) {
				floatSprite[i].drawString(g, floatText[i], fromFixedPoint(floatX[i]) + x, fromFixedPoint(floatY[i]) + y, 3);
			}
		}
	}

	/** Help topic Chat (help page 3): its title and pages, as the GuiHandlers.setHudMode* methods set theirs */
	static void setupChatHelp() {
		helpItems = helpChatItems;
		helpTitle = GuiElements.getText(731);
		helpNameBase = 10395;
		helpDescBase = 10396;
		helpMode = 3;
	}

	/**
	 * Refreshes the top bar's tickets: the Tickets button (element 11 of layout 14, always disabled) shows the count.
	 * The level shown is the one of the experience the tally shows.
	 */
	static void updateTopbar(boolean instant) {
		Rules.setButtonText(14, 11, GuiElements.getLocalizedText(coins));
		displayedLevel = ShopTutorialLogic.splitLevelXp(tallyXp)[0];
	}

	/**
	 * Draws the soft key labels (font, keys, y, anchor). The build has no soft key labels, so nothing is drawn.
	 */
	static void drawSoftkeys(int font, int keys, int y, int anchor) {
	}

	// ---- match (Rules, GameRules, Cursor, Piece, NodeList) ----

	/** Unused: Rules reads the turn timer's GameState.turnTimerExpired where this stood */
	static boolean pauseActive;
	/** Demo play (nothing sets it); Rules.isSoundActive */
	static boolean demoMode;
	/** Second vibration flag, Rules.vibrateAlert needs it and vibrationOn */
	static boolean vibrateEnabled;
	/** Wins counted by Rules.incrementWinCount (GameRules.mode 0 / 3), saved at recordFieldA / recordFieldB */
	static int winCountA, winCountB;
	/** Per sound channel (one): flag, sound slot (-1 free); per sound group: enabled */
	static boolean[] soundFlags = new boolean[1];
	static int[] channelSlots = new int[1];
	static boolean[] soundEnabled = new boolean[2];

	/** Cuts s from the end until it fits width pixels in fonts[font] */
	static String formatFixed(String s, int font, int width) {
		fonts[font].layoutString(s);
		while (s.length() > 0 && Sprite.getCurIndex() > width) {
			s = s.substring(0, s.length() - 1);
			fonts[font].layoutString(s);
		}
		return s;
	}

	/** Draws s with fonts[font]; palette -1 keeps the font's palette */
	static void drawTextLine(Graphics g, int font, String s, int x, int y, int anchor, int palette) {
		if (palette >= 0) {
			fonts[font].selectPalette(palette);
		}
		fonts[font].drawString(g, s, x, y, anchor);
	}

	/** Row of keyCycles for a digit key ('0'..'9'), -1 for other keys or without keyCycles */
	static int findKeyIndex(int keyCode) {
		return keyCycles != null && keyCode >= '0' && keyCode < '0' + keyCycles.length ? keyCode - '0' : -1;
	}

	/** The four seats; GameFlow.initPlayers fills them */
	static Cursor[] players = new Cursor[4];

	/** Seat whose turn it is */
	static int currentPlayer;

	/** Hand of each seat (the seat's Cursor.lane) */
	static NodeList[] handLists = new NodeList[4];

	/** Draw pile (mode 4) and discard pile (mode 5; its tail is the card in play) */
	static NodeList drawPile;
	static NodeList discardList;

	/** Card in flight, null when none */
	static Piece activeCard;

	/** Kind and colour a card must match (those of the card in play) */
	static int targetKind;
	static int targetVariant;

	/** Seat that emptied its hand, null while the round goes on */
	static Cursor roundWinner;

	/** Seat dealt to next, and the number of cards each seat is dealt */
	static int seatIndex;
	static int[] handSizes = new int[4];

	/** Accumulated score and name of each seat */
	static int[] scores = new int[4];
	static String[] playerNames = { "", "", "", "" };

	/** Character drawn for each seat (GameRules.setMode) */
	static int[] characterIds = new int[4];

	/** Cards the next seat draws for a draw-two / wild draw four stack */
	static int drawAmount;

	/** 1: drawing ends the turn, 2: draw until a card can be played, else one card and play it if it fits */
	static int drawRule;

	/** 1: a seat that misses its last-card call can be caught */
	static int gameMode;

	/** Several humans share the device and the seats rotate so the current one sits at the bottom */
	static boolean randomOrder;

	/** Shorter animations and AI thinking time */
	static boolean fastMode;

	/** Current gameplay action, the one before it, the one requested (-1 none) and the one to start after the turn passes */
	static int phase;
	static int lastAction;
	static int pendingAction = -1;
	static int actionType;

	/** Frames since the current action started */
	static int frameTick;

	/** Calls left in the last-card window; Cursor.beginTurn also adds one */
	static int turnCounter;

	/** The last-card button was pressed to catch a seat (read once by hasUnoPending) */
	static boolean unoCaught;

	static boolean unoPending;
	static boolean unoFlagAlt;
	static int unoTimer;
	static boolean timeoutPending;
	static boolean chainAvailable;
	static boolean chainPending;
	static boolean jumpInPending;
	static boolean awaitingSelection;
	static boolean turnPending;
	static boolean turnStarted;
	static boolean dealDone;
	static boolean specialFlag;
	static boolean inputLocked;
	static boolean inputPending;
	static boolean matchLost;
	static boolean flipY;
	static int keyMode;

	/** Colour chooser (action 4); unused: its step is GameFlow's colorPickStep */
	static int colorSelection;
	static int colorChooserType;
	static boolean colorPickActive;

	/** Wild draw four challenge (action 6) */
	static int challengeState;
	static boolean challengeAccepted;
	static boolean challengeDeclined;
	static boolean awaitingChallenge;

	/** AI thinking delay (action 20) and the seat rotation of action 8 */
	static int countdownTimer;
	static int countdownLimit;
	static int screenState;
	static int transitionTimer;

	static int matchesPlayed;
	static int roundCounter;
	static int roundMode;
	static int roundScore;
	static int totalScore;
	static int[] matchOpponents = new int[4];
	static int[] playerColors = new int[4];

	/**
	 * AI emotes (text ids) and the match tuning read by Rules: rows 0 and 2 the % chance of an emote of set A / B after
	 * an AI play, row 10 the hand size under which a seat may draw while it could play. Values guessed (no data holds
	 * them): emotes almost never, drawing only without a playable card.
	 */
	static int[] emotesA = new int[1];
	static int[] emotesB = new int[1];
	static boolean firstEmoteSet;
	static int[][] tuningTable = { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };

	/** Per-seat avatar state (GameFlow a.am) */
	static int[] seatIcons = new int[4];

	/** Repaint the panel of a seat / the whole table / the screen */
	static boolean[] redraw = new boolean[4];
	static boolean needsRepaint;
	static boolean needRedraw;

	/** Gameplay animations; spriteBounds holds their screen rectangles (0 hud, 1 skip, 2 effect, 4 badge, 5 last card, 6+i hints) */
	static FrameRenderer[] hints = new FrameRenderer[6];
	static FrameRenderer[] badges = new FrameRenderer[4];
	static FrameRenderer unoSprite;
	static FrameRenderer skipSprite;
	static FrameRenderer challengeSprite;
	static FrameRenderer messageSprite;
	static FrameRenderer effectSprite;
	static FrameRenderer turnIndicator;
	static FrameRenderer turnArrow;
	static FrameRenderer hud;
	static FrameRenderer effectRenderer;
	static FrameRenderer hintRenderer;
	static int[][] spriteBounds = new int[12][4];

	/** Message drawn with each animation */
	static int unoMessageId;
	static int skipMessageId;
	static int messageId;
	static int challengeOffset;

	/**
	 * Stage rules (GameRules.enterStage / setMode): optionTable[venue] has a row per stage and a last row never
	 * entered, {kind, level, label row of seat 1, 2, 3, marked, -, bonus, -, stage timer}; labelTable[row] [0] the
	 * name (text of pack 1), [40] the number of characters a quick game draws from (names 68 on of pack 0)
	 */
	static int[][][] optionTable = new int[6][6][];
	static int[][] labelTable = new int[12][41];

	static {
		for (int v = 0; v < 6; v++) {
			for (int s = 0; s < 6; s++) {
				optionTable[v][s] = new int[] { 0, s < 2 ? 0 : s < 4 ? 1 : 2, (v * 3) % 12, (v * 3 + 1) % 12, (v * 3 + 2) % 12, 0, 0, 1, 0, 0 };
			}
		}
		for (int r = 0; r < 12; r++) {
			labelTable[r][0] = r;
			labelTable[r][40] = 12;
		}
	}
	static int[] hasRecord = new int[4];
	static boolean isCustomSelection;
	static boolean newGame;
	static int selectionState;
	static int hasBonus;
	static int stageTimer;
	static int delay;
	static int bonusBase;
	static int moveDelay;
	static int sfxMode;

	/** Powers and hand layout (Cursor, Piece, NodeList); the powers' gain and thresholds are tokenMeterMax's */
	static int[] pointRanges = new int[7];
	static int blockCount;
	static int hintLevel;
	static int lockMode;
	static int moveCounter;
	static boolean skipAnim;
	static boolean stateChanged;
	static boolean hintVisible;
	static boolean hudExpanded;
	static boolean tableView;
	static boolean altLayout;
	static int layoutStyle;
	static int[] playerLayout = new int[4];
	static int directionSpriteIndex;
	static int directionPalette;
	static int debugOffsetX;
	static int debugOffsetY;
	static Object activeDialog;

	/** Last hand side whose card animation ended, -1 none */
	static int lastSide = -1;

	/**
	 * The match buttons' messages (GuiHandlers.handleMatchEvent, handleMatchBackEvent): 1154 the draw pile (focuses it
	 * when it may be drawn from, as the up key does; the confirm key draws), 1155 last card (the own call
	 * while action 5 offers it, else it catches the seat that missed its call), 1158 jump in, 1160 / 1161 take the
	 * draw / challenge it, 1162 / 1163 keep / play the drawn card, 1164-1167 the colour of buttons 26-29
	 */
	static void handleMatchMessage(int msg) {
		switch (msg) {
		case 1154:
			if (inputMap[0][2] != 0) {
				Rules.selectButton(0);
			}
			break;
		case 1155:
			if (phase == 5) {
				timeoutPending = true;
			} else {
				unoCaught = true;
			}
			break;
		case 1158:
			jumpInPending = true;
			break;
		case 1160:
			challengeDeclined = true;
			break;
		case 1161:
			challengeAccepted = true;
			break;
		case 1162: case 1163: // the drawn card's choice is made: its buttons go, as Rules.updateTurn hides them at the time-out
			Rules.handlePendingButton();
			Rules.setLayerVisibleRaw(10, 23, false);
			Rules.setLayerVisibleRaw(10, 25, false);
			Rules.setButtonActive(1, 0);
			Rules.setButtonActive(2, 0);
			if (msg == 1162) {
				turnPending = true;
			} else {
				awaitingSelection = true;
			}
			break;
		case 1164: case 1165: case 1166: case 1167:
			pickedColor = msg - 1163;
			break;
		}
	}

	/** Requests the next gameplay action; Rules.handleActionEnd starts it */
	static void setAction(int action) {
		pendingAction = action;
	}

	/** Marks the table for a repaint after an animation's message changed */
	static void refreshUi() {
		needRedraw = true;
	}

	/** True once after the last-card button was pressed to catch a seat */
	static boolean hasUnoPending() {
		boolean caught = unoCaught;
		unoCaught = false;
		return caught;
	}

	/** Seat of the player shown at position playerIndex (the seats rotate when randomOrder is set) */
	static int seatOf(int playerIndex) {
		for (int seat = 0; seat < 4; seat++) {
			if (players[seat] != null && players[seat].playerIndex == playerIndex) {
				return seat;
			}
		}
		return playerIndex;
	}

	/** Draws a random character (0 .. count - 1) for a seat and keeps it in characterIds */
	static int pickCharacter(int count, int seat) {
		characterIds[seat] = GameDebug.randomRange(0, count);
		return characterIds[seat];
	}

	/** Paints the resting top cards of the discard pile (Piece.pool) other than its tail */
	static void updateState() {
		for (int slot = 0; slot < Piece.pool.length; slot++) {
			Piece piece = Piece.pool[slot];
			if (piece != null && piece.moving && piece != discardList.tail) {
				piece.paint(discardList.mode, true);
			}
		}
	}

	/**
	 * Plays card (lane[p.lastIndex], set by the caller) onto the discard pile and applies it: its kind and colour
	 * become the target; 10 reverses the direction (with two seats left the next one is skipped); 11 skips the
	 * next seat; 12 and 14 stack their draw on the next seat, 14 also opens the challenge; 13 and 14 ask for a
	 * colour. When a seat can jump in with the same card (GameRules.tryMove) the turn goes there first and
	 * GameRules.advance applies the card.
	 *
	 * @param drawn the card was drawn this turn (Rules.updateTurn)
	 */
	static void applyCard(Cursor p, Piece card, boolean drawn) {
		int seat = 0;
		while (players[seat] != p) {
			seat++;
		}
		if (card.kind == 14) {
			p.legalWildPlay = !p.lane.hasTypeAt(targetVariant, 0, false);
		}
		p.applyMove(card);
		targetKind = card.kind;
		targetVariant = card.variant;
		if (card.kind == 12) {
			p.canCancelLeft = false;
		}
		if (GameRules.tryMove(seat)) {
			return;
		}
		Cursor next = players[GameRules.nextIndex(seat, GameRules.clockwise)];
		switch (card.kind) {
		case 10:
			GameRules.clockwise = !GameRules.clockwise;
			if (GameRules.countBlocked() == 2) {
				GameRules.stalled = true;
			}
			break;
		case 11:
			next.blockedByCancel = true;
			break;
		case 12:
			next.canCancelLeft = true;
			Rules.addDrawPenalty(discardList, 2);
			break;
		case 14:
			next.canCancelRight = true;
			Rules.addDrawPenalty(discardList, 2);
			setAction(4);
			break;
		case 13:
			setAction(4);
			break;
		}
	}

	// ---- shop, avatar, tutorial, minigames (ShopTutorialLogic, CreatureActor, ParticleEmitter) ----

	/**
	 * Avatar parts: row = preset, columns 1..38 = CreatureActor.values 1..38 (pairs of sprite variant and palette per
	 * part; 35 and 37, the glasses and the hat, -1 for none). Row 0 is the live default, primaryPreset and
	 * secondaryPreset the looks of avatar mode 0 and 1.
	 */
	static int[][] creatureTable = {
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, -1, 0 },
			{ 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, -1, 0 } };

	static int primaryPreset = 0;
	static int secondaryPreset = 1;

	/** The player's two avatar looks: 0..37 mode 0, 38..75 mode 1, index = CreatureActor.values index - 1 (+ 38) */
	static int[] partData = new int[76];

	/** The avatar of each seat; seat 0 is the player's, the one the shop dresses */
	static CreatureActor[] avatars = { CreatureActor.newActor(42, -1, new int[] { 0 }),
			CreatureActor.newActor(42, -1, new int[] { 0 }), CreatureActor.newActor(42, -1, new int[] { 0 }),
			CreatureActor.newActor(42, -1, new int[] { 0 }) };

	/** In state 13 the avatar draws parts 9, 10 and 12 only while set, the others only while clear */
	static boolean hideOverlay;

	/** Record fields of the avatar (CreatureActor.loadValues / saveValues) */
	static final int keyIA = 400, keyIB = 401, keyIC = 402, keyID = 403, keyIE = 404, keyIF = 405, keyIG = 406,
			keyIH = 407, keyII = 408, keyIJ = 409, keyIK = 410, keyIL = 411, keyIM = 412, keyIN = 413, keyIO = 414,
			keyIP = 415, keyIQ = 416, keyIR = 417, keyIS = 418, keyIT = 419, keyIU = 420, keyIV = 421, keyIW = 422,
			keyIX = 423, keyIY = 424, keyIZ = 425, keyJa = 426, keyJb = 427, keyJc = 428, keyJd = 429, keyJe = 430,
			keyJf = 431, keyJg = 432, keyJh = 433, keyJi = 434, keyJj = 435, keyJk = 436, keyJl = 437, keyJm = 438,
			keyJn = 439, keyJo = 440, keyJp = 441, keyJq = 442, keyJr = 443, keyJs = 444, keyJt = 445, keyJu = 446,
			keyJv = 447, keyJw = 448, keyJx = 449, keyJy = 450, keyJz = 451, keyJA = 452, keyJB = 453, keyJC = 454,
			keyJD = 455, keyJE = 456, keyJF = 457, keyJG = 458, keyJH = 459, keyJI = 460, keyJJ = 461, keyJK = 462,
			keyJL = 463, keyJM = 464, keyJN = 465, keyJO = 466, keyJP = 467, keyJQ = 468, keyJR = 469, keyJS = 470,
			keyJT = 471, keyJU = 472, keyJV = 473, keyJW = 474, keyJX = 475, keyJY = 476, keyJZ = 477, keyKa = 478,
			keyKb = 479, keyKc = 480, keyKd = 481, keyKe = 482, keyKf = 483, keyKg = 484, keyKh = 485, keyKi = 486,
			keyKj = 487, keyKk = 488, keyKl = 489, keyKm = 490, keyKn = 491, keyKo = 492, keyKp = 493, keyKq = 494,
			keyKr = 495, keyKs = 496, keyKt = 497, keyKu = 498, keyKv = 499, keyKw = 500;

	/** The save record was created at this start (Rules.loadSaveData): it gets the starting tickets and looks */
	static boolean newRecord;

	/**
	 * Start-up, after the save record and the achievements are loaded: a new record gets the starting tickets and the
	 * default looks; then the counts the game keeps in fields are read back from the record.
	 */
	static void loadProgress() {
		if (newRecord) {
			newRecord = false;
			ShopTutorialLogic.resetPlayerStats();
			ShopTutorialLogic.applyAvatarDefault();
		}
		coins = Rules.getRecordValue(coinsKey);
		highScore = Rules.getRecordValue(highScoreKey);
		winCountA = Rules.getRecordValue(recordFieldA);
		winCountB = Rules.getRecordValue(recordFieldB);
		xpGained = tallyXp = Rules.getRecordValue(xpKey);
		levelsGained = ShopTutorialLogic.splitLevelXp(xpGained)[0];
	}

	/** Tickets, the game's one currency */
	static int coins;
	static final int startingCoins = 500;

	/**
	 * Shop items per subcategory (0 hat, 1 glasses, 2 face, 3 part 10, 4 body, 5 part 9, 6 part 8, 7 token, 8 deck,
	 * 9 table): [0] type (part variant, token type, -1 no part, -2 no token), [1] price in tickets, [2] colour,
	 * [3] avatar mode it fits (0, 1, 2 both; a body fits one mode, ShopTutorialLogic.findSectionItemIndex), [4] unused,
	 * [5] 1 free, [6] 1 sold on screen 23. Token item n > 0 is the pet of venue n, token type n - 1.
	 */
	static int[][][] shopItems = {
			{ { -1, 0, 0, 2, 0, 1, 0 }, { 0, 100, 0, 2, 0, 0, 0 } },
			{ { -1, 0, 0, 2, 0, 1, 0 }, { 0, 100, 0, 2, 0, 0, 0 } },
			{ { 0, 0, 0, 2, 0, 1, 0 }, { 0, 100, 1, 2, 0, 0, 0 } },
			{ { 0, 0, 0, 2, 0, 1, 0 }, { 0, 100, 1, 2, 0, 0, 0 } },
			{ { 0, 0, 0, 0, 0, 1, 0 }, { 0, 0, 1, 1, 0, 1, 0 }, { 0, 100, 2, 0, 0, 0, 0 } },
			{ { 0, 0, 0, 2, 0, 1, 0 }, { 1, 100, 0, 2, 0, 0, 0 } },
			{ { 0, 0, 0, 2, 0, 1, 0 }, { 1, 100, 0, 2, 0, 0, 0 } },
			{ { -2, 0, 0, 2, 0, 1, 0 }, { 0, 100, 0, 2, 0, 0, 0 }, { 1, 100, 0, 2, 0, 0, 0 }, { 2, 100, 0, 2, 0, 0, 0 },
					{ 3, 100, 0, 2, 0, 0, 0 }, { 4, 100, 0, 2, 0, 0, 0 }, { 5, 100, 0, 2, 0, 0, 0 } },
			{ { 0, 0, 0, 2, 0, 1, 0 }, { 0, 100, 1, 2, 0, 0, 0 } },
			{ { 0, 0, 0, 2, 0, 1, 0 }, { 0, 100, 1, 2, 0, 0, 0 } } };

	/** State bits per item (ShopTutorialLogic.initShopItems) */
	static int[][] itemStates;
	static int[][] itemStats;
	static int[][] slotTable;

	/** Subcategories of each shop category (tabs 5..9), and the palette of each subcategory tab, -1 none */
	static int[][] categorySubcategories = { { 4, 2 }, { 0, 1, 3, 5, 6 }, { 7 }, { 8 }, { 9 } };
	static int[][] subcategoryColors = { { -1, -1 }, { -1, -1, -1, -1, -1 }, { -1 }, { -1 }, { -1 } };

	/** Items of each subcategory that fit the avatar mode shown (ShopTutorialLogic.buildSubcategoryLists) */
	static int[][] subcategoryItems = new int[10][];

	static {
		ShopTutorialLogic.buildSubcategoryLists(0);
	}

	static int shopCategory;
	/** Subcategory tab shown (position in categorySubcategories[shopCategory]), -1 the whole category */
	static int shopSubcategory;
	static int pageCount = 1;
	static int itemRowHeight, itemColumnWidth, cachedRowHeight, cachedColumnWidth, listContentHeight, listViewSize;

	/** Token (cat) chosen in the shop, -1 none, its shop item, and the tokens left of each type */
	static int selectedCat = -1;
	static int selectedCatItem;
	static int[] catCounters = new int[6];

	static ParticleEmitter purchaseEmitter;
	static FrameRenderer purchaseEffect;
	static boolean needsRedraw;

	/**
	 * State 26, the shop: on entry it equips the saved looks and opens category 1; item n of the list previews or
	 * equips (1503 + n) or buys (1603 + n), the tabs pick the category (1703 + c) and subcategory (1713 + s).
	 */
	static void updateShop(int sub) {
		if (sub == 2 && !ShopTutorialLogic.hasQueuedMsgBoxes()) {
			updateShopKeys();
		}
		updateTopLevel(sub, 35, 2);
		if (sub == 0) {
			shopCursor = 0;
			shopItemFocus = false;
			ShopTutorialLogic.reloadShopState();
		}
		if (sub == 0 || sub == 1) { // entered, or back from a popup
			focusLayer = 61; // the key highlight on the tab of the category shown (tabs 5.. come first in screen order)
			highlightIndex = shopItemFocus ? -1 : shopCategory;
			placeAvatar(0, 61, 1);
		} else if (sub == 4) {
			avatars[0].animState = -1; // shown only on its screens; the match places it by its plate (GameFlow.startMatch)
			avatars[0].loadAll(); // an unbought item previewed (setPart) leaves: the saved looks come back
		}
		if (sub == 3 && shopItemFocus && !ShopTutorialLogic.hasQueuedMsgBoxes()) { // a box stands over the cursor
			short[] w = elements[61][15], e = elements[62][1 + 8 * shopCursor];
			DrawUtil.setColor(0xFFFF00);
			DrawUtil.drawRectangle(w[16] + e[2], w[17] + e[3], e[5], e[6]);
		}
		if (sub == 5 && inputMsg == 1723) {
			avatars[0].toggleMode();
		} else if (sub == 5 && inputMsg >= 1503 && inputMsg < 1703) {
			ShopTutorialLogic.processItemClick((inputMsg - 1503) % 100, inputMsg < 1603);
		} else if (sub == 5 && inputMsg >= 1703 && inputMsg < 1708) {
			ShopTutorialLogic.changeCategory(inputMsg - 1703);
		} else if (sub == 5 && inputMsg >= 1713 && inputMsg < 1718) {
			ShopTutorialLogic.selectCategoryItem(inputMsg - 1713);
		}
		if (sub == 0 || sub == 1 || sub == 5 && inputMsg >= 1703 && inputMsg < 1708) { // tabs 10-14 name category 1's subcategories
			for (int j = 0; j < 5; j++) {
				Rules.setLayerVisibleRaw(61, 10 + j, shopCategory == 1);
			}
		}
	}

	/** Item of the shown category the keys are on, and whether the keys are on the items (else on the tabs) */
	static int shopCursor;
	static boolean shopItemFocus;

	/**
	 * Shop keys: left and right move over the items of the category, previewing each (as a tap on its picture); the
	 * confirm key then buys it, or equips it when owned (as a tap on its buy icon). Up and down go back to the tabs.
	 */
	static void updateShopKeys() {
		int count = ShopTutorialLogic.countShownItems(); // a subcategory tab shows its items only
		if (Rules.isDeviceClassF() || Rules.isDeviceClassG()) {
			shopCursor = !shopItemFocus ? 0 : Math.max(0, Math.min(count - 1, shopCursor + (Rules.isDeviceClassF() ? -1 : 1)));
			shopItemFocus = true;
			highlightIndex = -1; // no tab highlighted while the keys are on the items
			GuiElements.setElementField(61, 15, 16, -shopCursor / 6 * 3 * itemColumnWidth);
			postEvent(5, 1503 + shopCursor);
		} else if (shopItemFocus && (Rules.isDeviceClassD() || Rules.isDeviceClassE())) {
			shopItemFocus = false;
			highlightIndex = shopCategory; // back on the tab of the category shown
			GameDebug.resetInputState();
		} else if (shopItemFocus && Rules.isDeviceClassA()) {
			GameDebug.resetInputState();
			postEvent(5, 1603 + shopCursor);
		}
	}

	/** True when an item of avatar mode value fits filter (mode 0 or 1); value 2 fits both */
	static boolean matchesFilter(int filter, int value) {
		return value == 2 || value == filter;
	}

	/**
	 * Buys item item of subcategory sub shown in list block slot: its price comes off the tickets and the item is
	 * owned, or, with too few tickets, nothing is spent and message 614 says so.
	 */
	static void startPurchase(int sub, int item, int slot) {
		int price = shopItems[sub][item][1];
		if (coins >= price) {
			coins -= price;
			Rules.setRecordValue(coinsKey, coins);
			GuiHandlers.refreshDisplay();
			ShopTutorialLogic.unlockShopItem(sub, item, slot);
		} else {
			ShopTutorialLogic.showMessage(0, GuiElements.getText(614));
			playSound(13, false);
		}
	}

	/**
	 * Fills item block slot (elements 1 + 8 * slot.. of list 62; -1 = block item) with item item of subcategory
	 * categorySubcategories[cat][subPos]: element 1 marks it equipped, 2 shows its price until owned, 3 (buy)
	 * is shown until owned; on pet n (subcategory 7) it is the lock while achievement 5 + n (its venue's goal) is
	 * not won (ShopTutorialLogic.processItemClick).
	 */
	static void setupShopItemCell(int cat, int subPos, int item, int slot, boolean categoryList) {
		int sub = categorySubcategories[cat][subPos];
		int base = 1 + 8 * (slot < 0 ? item : slot);
		boolean owned = (itemStates[sub][item] & 1) != 0;
		GuiElements.setGraphItemVisible(62, base + 1, (itemStates[sub][item] & 2) != 0);
		GuiElements.setTextAreaText(62, base + 2, owned ? null : GuiElements.getLocalizedText(shopItems[sub][item][1]));
		GuiElements.setGraphItemVisible(62, base + 3, !owned && (sub != 7 || !GuiHandlers.isAchievementUnlocked(5 + item)));
	}

	/**
	 * Places seat's avatar at the centre of element elem (a rect or text area) of layout layer, 5 px down, as the tally
	 * does, and sets up its parts to be drawn.
	 */
	static void placeAvatar(int seat, int layer, int elem) {
		short[] area = elements[layer][elem];
		avatars[seat].posX = area[2] + (area[5] - 1) / 2;
		avatars[seat].posY = area[3] + (area[6] - 1) / 2 + 5;
		avatars[seat].setFlipped(false);
		avatars[seat].activate();
	}

	/** Avatar part each avatar subcategory 0..6 dresses */
	static final int[] subcategoryParts = { 12, 11, 5, 10, 0, 9, 8 };

	/**
	 * Dresses the player's avatar in the item shown in each avatar subcategory (the previewed one, else the equipped
	 * one); with keep the look is stored and saved. Subcategories above 6 (tokens, decks, tables) leave it alone.
	 */
	static void updateItemPreview(boolean keep, int sub) {
		if (sub > 6) {
			return;
		}
		int[][] shown = new int[7][];
		for (int s = 0; s < 7; s++) {
			int item = ShopTutorialLogic.findEquippedItem(s, true);
			shown[s] = item < 0 ? avatars[0].getPart(subcategoryParts[s])
					: new int[] { shopItems[s][item][0], shopItems[s][item][2] };
		}
		avatars[0].setPart(0, shown[4][0], shown[4][1]);
		ShopTutorialLogic.layoutRowAvatar(0, shown[3][0], shown[3][1], shown[5][0], shown[5][1], shown[6][0], shown[6][1],
				shown[4][0], shown[4][1], shown[0][0], shown[0][1], shown[1][0], shown[1][1], shown[2][0], shown[2][1]);
		if (keep) {
			avatars[0].storeMode();
		}
	}

	/** Tickets the unlock of the selected venue costs (venueTable column 1), asked with message-box callback 5 */
	static int getUnlockCost() {
		return venueTable[GameRules.groupIndex][1];
	}

	/** Selected venue's stage */
	static int stageIndex;

	/**
	 * Career: [venue][stage][0] stage type (1 two players; 6 memory, 7 connect, 11 stack: stages 2, 3, 4), [10] deck, [17] entry cost, [18..21] tickets won for 3..0
	 * stars, [22..24] token of the computer seats (-1 none), [25..27] score for 3, 2, 1 stars (GameFlow.getStageStars),
	 * [29] tally bar full score. Venues: [venue][0] stars needed to open it, [1] tickets to unlock it at once, [5] menu
	 * height.
	 * Match stages 0 and 1 of venue v are rows 2v and 2v + 1 of matchStages: {type, kind, level, stacking, bonus, stage
	 * timer, tokens of seats 1..3}; each venue v has a Quick match (type 1): its win is achievement 6 + v, which opens
	 * pet v + 1 in the shop (GameFlow). A type's kind: 1 two players is KIND_SPECIAL (isSpecial seats 0 and 2), 2 partner
	 * pairs KIND_OMEN (the partner's score, GameFlow.updateScores), 3 elimination KIND_NORMAL (initPlayers seats 4, 3
	 * then 2 by GameRules.phase only outside KIND_SPECIAL, CHALLENGE and BANNED); a minigame's kind is its type. The
	 * seat count follows the type (tryEnterStage sets GameRules.phase after enterStage's countOptions), so each row
	 * names all three computer seats: -1 would index labelTable. Nothing reads the bonus and stage timer
	 * (GameState.hasBonus, stageTimer) yet.
	 */
	static int[][] matchStages = { { 0, 0, 0, 0, 1, 0, -1, -1, -1 }, { 1, 1, 0, 1, 1, 0, -1, -1, -1 },
			{ 9, 0, 0, 0, 1, 0, -1, -1, -1 }, { 1, 1, 1, 1, 1, 0, -1, 1, -1 }, { 8, 3, 1, 0, 1, 0, 0, 2, -1 },
			{ 1, 1, 1, 1, 0, 0, -1, 3, -1 }, { 10, 4, 1, 0, 0, 0, 3, 1, -1 }, { 1, 1, 2, 1, 1, 90000, -1, 4, -1 },
			{ 1, 1, 2, 1, 0, 0, -1, 5, -1 }, { 3, 0, 2, 1, 1, 0, 4, 0, 3 }, { 2, 2, 2, 1, 0, 60000, 1, -1, 2 },
			{ 1, 1, 2, 1, 1, 60000, -1, 5, -1 } };

	static {
		careerStages = new int[6][5][30];
		venueTable = new int[6][6];
		for (int v = 0; v < 6; v++) {
			venueTable[v][0] = v * 12;
			venueTable[v][1] = v * 300;
			for (int s = 0; s < 5; s++) {
				int[] stage = careerStages[v][s];
				int[] match = matchStages[2 * v + (s < 2 ? s : 0)];
				stage[0] = s == 2 ? 6 : s == 3 ? 7 : s == 4 ? 11 : match[0];
				optionTable[v][s][0] = s < 2 ? match[1] : stage[0]; // a minigame's type is GameRules.kind too (enterStage)
				if (s < 2) {
					optionTable[v][s][1] = match[2];
					optionTable[v][s][5] = match[3];
					optionTable[v][s][7] = match[4];
					optionTable[v][s][9] = match[5];
				}
				stage[17] = 20 + 10 * s;
				stage[18] = 150;
				stage[19] = 100;
				stage[20] = 50;
				for (int seat = 0; seat < 3; seat++) {
					stage[22 + seat] = s < 2 ? match[6 + seat] : -1;
				}
				stage[25] = 300;
				stage[26] = 200;
				stage[27] = 100;
				stage[29] = 400;
			}
		}
	}

	/** XP levels: [level][0] XP the level takes, [1] tickets it gives; the last level never fills */
	static int[][] levelTable = { { 100, 100 }, { 200, 100 }, { 300, 150 }, { 400, 150 }, { 500, 200 }, { 600, 200 },
			{ 700, 250 }, { 800, 250 }, { 900, 300 }, { Integer.MAX_VALUE, 0 } };

	/** {level, XP into it, XP it takes} (ShopTutorialLogic.splitLevelXp) */
	static int[] levelProgress = new int[3];
	static int xpGained;
	static int levelsGained;
	static int highScore, totalGames, totalWins;
	static int matchCount, pairCount, chainCount, bestChain;

	/**
	 * Name entry keyboard (ShopTutorialLogic.handleKeyboardKey): one page, entry n = key 6 + n of layout 17, 31 the
	 * delete key (37), 33 confirm (39); keyCycles[d] are the letters of phone key d, in turn. Entries are matched by
	 * reference (Rules.findNameIndex), so the delete and confirm keys are strings of their own.
	 */
	static {
		keyDelete = "<DEL>";
		keyConfirm = "<OK>";
		keyboardKeys = new String[][] { { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
				"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", ".", "-", "_", "!", "?", keyDelete, " ", keyConfirm } };
		keyCycles = new String[][] { { " " }, { ".", "-", "_", "!", "?" }, { "A", "B", "C" }, { "D", "E", "F" },
				{ "G", "H", "I" }, { "J", "K", "L" }, { "M", "N", "O" }, { "P", "Q", "R", "S" }, { "T", "U", "V" },
				{ "W", "X", "Y", "Z" } };
	}

	// tutorial

	/**
	 * Tutorial steps {0, action, arg}: action 0 show text arg (pack 3), 7 hide it, 2 point at the deck, 5 at the last
	 * card button, 4 force wheel colour arg, 6 set it, 8 wait arg seconds; {1, event, 0} waits for event (0 deal done, 1
	 * player's turn, 3 box closed, 5 colour wheel, 6 last card called, 7 hand empty, 9 colour picked, 10 round end).
	 * The first turn may try the deck (refused with a playable card, Rules.handlePlayerTurn's box) and plays the wild,
	 * whose wheel offers blue (1) only; the fourth turn plays the second last card and calls. Each wait is for an
	 * event that every way through the round produces after the wait begins, as an event that passed is not kept.
	 */
	static int[][] tutorialScript = { { 0, 0, 0 }, { 1, 0, 0 }, { 0, 2, 0 }, { 0, 6, 1 }, { 0, 0, 2 }, { 1, 5, 0 },
			{ 0, 4, 1 }, { 0, 0, 3 }, { 1, 9, 0 }, { 0, 0, 4 }, { 1, 1, 0 }, { 0, 0, 5 },
			{ 1, 1, 0 }, { 0, 0, 6 }, { 1, 1, 0 }, { 0, 0, 7 }, { 0, 5, 0 }, { 1, 6, 0 }, { 0, 0, 8 }, { 1, 7, 0 },
			{ 0, 0, 9 }, { 0, 8, 2 }, { 0, 7, 0 }, { 1, 10, 0 } };

	static String[] tutorialEventNames = { "DEAL_DONE", "PLAYER_TURN", "2", "MSGBOX_CLOSED", "4", "COLOR_WHEEL",
			"UNO_CALLED", "HAND_EMPTY", "8", "COLOR_PICKED", "ROUND_END" };
	static String[] tutorialConditionNames = tutorialEventNames;

	/**
	 * Tutorial deck {kind, colour} x 3 per row: the first two pairs of every row, then the third ones. The two seats
	 * of the tutorial (0 and 2) are dealt one pair per row, the player the first card; the third ones are the start
	 * card and the pile. The player's second card, the wild (13), is the only one that plays on the green (2) start
	 * card; after it every card dealt is blue (1), so the player, who plays first, wins.
	 */
	static int[][] tutorialMarkers = { { 1, 1, 2, 1, 9, 2 }, { 13, 0, 7, 1, 7, 2 }, { 5, 1, 8, 1, 6, 4 },
			{ 4, 1, 3, 1, 2, 3 }, { 6, 1, 9, 1, 8, 2 } };

	static boolean tutorialActive, tutorialSeen, tutorialRequested, showingTutorial;
	static int tutorialStep;
	static int tutorialDelay;
	static int tutorialWheelColor = -1;
	static String tutorialMessage;
	static boolean tutorialMessageShown;
	static boolean tutorialDeckHighlighted;
	static FrameRenderer tutorialPointer;
	static boolean tutorialPointerActive;
	static int pendingTutorial = -1;
	static boolean tutorialSliding;
	static int tutorialTime;
	/** Tutorial box (slot 3) slide speed, fixed point pixels a second */
	static int tutorialSlideSpeed = GameLoopBase.toFixedPoint(2800);

	// minigames

	/** Memory: {rows, columns, time for difficulty 0, 1, 2}; the board now dealt is memoryRows x memoryColumns */
	static int[] memoryGridSize = { 3, 4, 60000, 45000, 30000 };
	static int memoryRows = 2, memoryColumns = 4;

	/** Memory cells {x, y, column, row, face, colour, state, cursor, time} */
	static int[][] memoryCells = new int[12][9];
	static int cursorRow, cursorCol;
	static boolean confirmPressed, memoryAnimating, memoryFinished, memoryWon, gameAborted;
	static int memoryTimer, memoryMoves;
	static int lastTextPlayer = -1, textLiftBase;
	static int[] playerCells = new int[2], playerTextOffsets = new int[2];

	/** Cards picked in the current try, -1 none */
	static int[] memoryPicked = { -1, -1 };

	static final int memoryCellWidth = 70, memoryCellHeight = 90;

	/** Lays the memory cells out in a centred grid, face down, cursor on the first */
	static void resetBoard() {
		for (int i = 0; i < memoryRows * memoryColumns; i++) {
			int col = i % memoryColumns;
			int row = i / memoryColumns;
			ShopTutorialLogic.initCellWithPosition(i, col, row,
					ScreenConstants.halfScreenWidth + (2 * col + 1 - memoryColumns) * memoryCellWidth / 2,
					ScreenConstants.halfScreenHeight + (2 * row + 1 - memoryRows) * memoryCellHeight / 2, 0, 0);
		}
		cursorRow = cursorCol = 0;
		memoryPicked[0] = memoryPicked[1] = -1;
		memoryPairsFound = 0;
	}

	/** Deals the faces: two cards of each {face, colour}, in random places */
	static void shuffleCards() {
		int count = memoryRows * memoryColumns;
		for (int i = 0; i < count; i++) {
			ShopTutorialLogic.setCellOffset(i, i / 2, 1 + i / 2 % 4);
		}
		for (int i = count - 1; i > 0; i--) {
			int j = GameDebug.randomRange(0, i + 1);
			int[] a = memoryCells[i];
			int[] b = memoryCells[j];
			int face = a[4];
			int colour = a[5];
			ShopTutorialLogic.setCellOffset(i, b[4], b[5]);
			ShopTutorialLogic.setCellOffset(j, face, colour);
		}
	}

	/** Two cells show the same face in the same colour */
	static boolean areMatching(int a, int b) {
		return memoryCells[a][4] == memoryCells[b][4] && memoryCells[a][5] == memoryCells[b][5];
	}

	static boolean isHardMode() {
		return GameRules.level == 2;
	}

	/** A card may be picked: nothing moves, the try has room for a card and the game goes on */
	static boolean isInputEnabled() {
		return !memoryAnimating && memoryPicked[1] < 0 && !memoryFinished && !gameAborted;
	}

	/**
	 * Memory minigame (state 36) on top of its screen: keys and cells each frame; a picked card (1188 + cell) joins
	 * the try, and once both cards of the try are turned (1268) a pair stays up, two different cards turn back.
	 */
	static void updateMemoryGame(int sub) {
		if (sub == 2) {
			memoryAnimating = false;
			ShopTutorialLogic.handleCursorInput();
			for (int i = 0; i < memoryRows * memoryColumns; i++) {
				ShopTutorialLogic.updateShopItemState(i);
			}
			memoryTimer -= frameDeltaMs;
			if ((memoryFinished || memoryTimer <= 0) && !memoryAnimating) {
				endMinigame(memoryPairsFound * 50, memoryWon);
			}
		}
		if (sub == 5 && inputMsg >= 1188 && inputMsg < 1188 + memoryRows * memoryColumns
				&& memoryCells[inputMsg - 1188][6] == 0) {
			memoryPicked[memoryPicked[0] < 0 ? 0 : 1] = inputMsg - 1188;
		}
		if (sub == 5 && inputMsg == 1268 && memoryPicked[1] >= 0 && memoryCells[memoryPicked[0]][6] == 6
				&& memoryCells[memoryPicked[1]][6] == 6) {
			int a = memoryPicked[0];
			int b = memoryPicked[1];
			boolean pair = areMatching(a, b);
			memoryPicked[0] = memoryPicked[1] = -1;
			memoryMoves++;
			ShopTutorialLogic.setCellState(a, pair ? 3 : 4);
			ShopTutorialLogic.setCellState(b, pair ? 3 : 4);
			if (pair && ++memoryPairsFound == memoryRows * memoryColumns / 2) {
				memoryFinished = memoryWon = true;
			}
		}
	}

	/** Connect: {rows, columns, time in ms, -, -, points per chain step} */
	static int[] connectConfig = { 5, 5, 60000, 0, 0, 10 };
	static int connectRows = connectConfig[0], connectCols = connectConfig[1];

	/** Connect cells {-, -, row, column, type, colour, state, marked, time, chained, cleared, drop start y} */
	static int[][] connectCells = new int[connectRows * connectCols][12];
	static int[][] cellPositions = new int[connectRows * connectCols][2];
	static int[] chain = new int[connectRows * connectCols + 1];
	static int[] connectCounters = new int[15];
	static int chainLength, chainStep, chainStepTimer, connectPhase, connectScore;
	static int connectCursorRow, connectCursorCol, pickedCell, pressedCell;
	static boolean chainLocked, connectTouching;

	static final int connectCellSize = 50;

	/**
	 * Connect minigame (state 37): on entry deals random cells in a centred grid; each frame runs the phase: 1 the
	 * chain breaks and scores, 2 cells drop, 3 new cells appear. In phase 0 the keys play it as the touch does: the
	 * arrows move the cursor, the confirm key starts a chain at the cursor cell (connectTouching), each cell the
	 * cursor then moves onto joins it (selectCellAtCursor), and the confirm key again breaks a chain of two cells or
	 * more. When the time (elapsedTime, shown by the score panel) is up the score is tallied.
	 */
	static void updateConnectGame(int sub) {
		if (sub == 0) {
			for (int i = 0; i < connectRows * connectCols; i++) {
				int row = i / connectCols;
				int col = i % connectCols;
				cellPositions[i][0] = ScreenConstants.halfScreenWidth + (2 * col + 1 - connectCols) * connectCellSize / 2;
				cellPositions[i][1] = ScreenConstants.halfScreenHeight + (2 * row + 1 - connectRows) * connectCellSize / 2;
				ShopTutorialLogic.setCellData(i, row, col, GameDebug.randomRange(0, 10), GameDebug.randomRange(1, 5));
			}
			connectCursorRow = connectCursorCol = 0;
			connectScore = 0;
			connectTouching = false;
			elapsedTime = connectConfig[2];
			ShopTutorialLogic.resetAllCellSlots();
		}
		if (sub == 2 && connectPhase == 0) {
			int cell = connectCursorRow * connectCols + connectCursorCol;
			if (Rules.isDeviceClassD() && connectCursorRow > 0) {
				connectCursorRow--;
			} else if (Rules.isDeviceClassE() && connectCursorRow < connectRows - 1) {
				connectCursorRow++;
			} else if (Rules.isDeviceClassF() && connectCursorCol > 0) {
				connectCursorCol--;
			} else if (Rules.isDeviceClassG() && connectCursorCol < connectCols - 1) {
				connectCursorCol++;
			} else if (Rules.isDeviceClassA()) {
				if (connectTouching && chainLength > 1) {
					ShopTutorialLogic.resetAvatarSlots();
				} else {
					ShopTutorialLogic.resetSelectionGridState();
				}
				connectTouching = !connectTouching && connectPhase == 0;
			}
			if (cell != connectCursorRow * connectCols + connectCursorCol) {
				if (!connectTouching) {
					ShopTutorialLogic.resetSelectionGridState();
				}
				ShopTutorialLogic.selectCellAtCursor(connectCursorRow * connectCols + connectCursorCol, 0);
			}
			elapsedTime -= frameDeltaMs;
			if (elapsedTime <= 0) {
				endMinigame(connectScore, true);
			}
		}
		if (sub == 2) {
			switch (connectPhase) {
				case 1:
					ShopTutorialLogic.updateChainTimers();
					break;
				case 2:
					ShopTutorialLogic.updateCellTimers();
					break;
				case 3:
					ShopTutorialLogic.updateCellCycle();
					break;
			}
		}
	}

	/**
	 * Ends a minigame with its score, won (first place) or not: the score panel's points (earnedPoints) and the place
	 * go to the debriefing (GuiHandlers.enterLevelSelectCells).
	 */
	static void endMinigame(int score, boolean won) {
		earnedPoints = score;
		resultStates[0] = won ? 1 : 4;
		GuiHandlers.enterLevelSelectCells();
	}

	/**
	 * Stack minigame (state 38): on entry lays the cards out face down in columns on the board (layout 56 element 0),
	 * turns the first pile card and shows the title; once its box is gone (1273) the cards are dealt and the bottom
	 * row turns up. Each frame the keys (GuiHandlers.handleCardNavigation) and the cards run: a card that matches the
	 * pile top flies onto it (1188 + card) and uncovers the card above, and cards played in a row count as a combo.
	 * The OK button (1271) turns the next pile card. All cards played win; OK with the pile used up ends the game.
	 */
	static void updateStackGame(int sub) {
		int count = stackGrid[0] * stackGrid[1];
		if (sub == 0) {
			stackCards = new int[count][11];
			stackExtraCards = new int[stackGrid[2]][6];
			int left = GuiElements.getElementField(56, 0, 2)
					+ (GuiElements.getElementField(56, 0, 5) - (stackGrid[1] - 1) * stackGrid[3] - stackGrid[5]) / 2;
			for (int i = 0; i < count; i++) {
				GuiHandlers.initStackCard(i, i / stackGrid[1], i % stackGrid[1], left + i % stackGrid[1] * stackGrid[3],
						GuiElements.getElementField(56, 0, 3) + i / stackGrid[1] * stackGrid[4], GameDebug.randomRange(0, 10),
						GameDebug.randomRange(1, 5));
			}
			stackExtraCount = stackScore = stackCount = stackLevel = 0;
			cursorRow = stackGrid[0] - 1;
			cursorCol = 0;
			okFocused = titleShown = false;
			turnPileCard();
			GuiHandlers.drawBoardBackground();
		}
		if (sub == 5 && inputMsg == 1273) {
			for (int i = 0; i < count; i++) {
				GuiHandlers.setCardStateType(i, i < count - stackGrid[1] ? 8 : 1);
			}
		}
		if (sub == 5 && inputMsg >= 1188 && inputMsg < 1188 + count && ++stackLevel > 1) {
			GuiHandlers.showComboCounter(stackLevel, 1500);
		}
		if (sub == 5 && inputMsg == 1271) {
			if (stackExtraCount < stackGrid[2]) {
				turnPileCard();
			} else {
				endMinigame(stackScore, false);
			}
		}
		if (sub == 2) {
			memoryAnimating = false;
			if (!ShopTutorialLogic.hasQueuedMsgBoxes()) {
				GuiHandlers.handleCardNavigation();
			}
			boolean cleared = true;
			for (int i = 0; i < count; i++) {
				GuiHandlers.updateCardState(i);
				cleared &= stackCards[i][6] == 9;
			}
			if (cleared && !memoryAnimating) {
				endMinigame(stackScore, true);
			}
		}
	}

	/** Turns the next pile card, of a random face and colour, onto the pile: the new top; the combo starts again */
	static void turnPileCard() {
		GuiHandlers.setCardArea(stackExtraCount, GameDebug.randomRange(0, 10), GameDebug.randomRange(1, 5));
		discardTop = landedCard = stackExtraCards[stackExtraCount++];
		stackLevel = 0;
	}

	// stack minigame (GuiHandlers) and its twins of the memory game there

	/** Stack: {rows, columns, pile cards, column and row spacing, card width, -, -, points per card played} */
	static int[] stackGrid = { 3, 6, 12, 60, 50, 48, 0, 0, 15 };
	static int[][] stackCards;
	static int[] landedCard, discardTop;
	static int stackLevel, stackScore;
	static ParticleEmitter[] stackEffects = new ParticleEmitter[2], memoryEffects = new ParticleEmitter[2];
	static FrameRenderer[] stackAnimations = new FrameRenderer[2], memoryAnimations = new FrameRenderer[2];
	static int memoryHover = -1;
	static int cardFlipDuration, cardFlipSpeed, cardFlipTime, cardHeight;
	static int comboCount, comboDuration, comboTime;
	/** Combo counter (slot 5) slide speed, fixed point pixels a second */
	static int comboSpeed = GameLoopBase.toFixedPoint(1200);
	static int hintX = -1, hintY = -1;
	static boolean okFocused, showMultiplier, dualHighlight;
	static int[] highlightedCards, highlightOffsets;
	static int[] playerUnlocks = new int[4];

}
