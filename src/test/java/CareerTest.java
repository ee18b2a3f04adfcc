import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Career (venue, stage, debriefing), name entry and the cheat screen, reached by keys from the main menu. */
public class CareerTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emu.startAtMainMenu();
	}

	static int achievedLow, achievedHigh;

	/** Keeps the achievements, which the tests' unlocks and rewards add to */
	static void keepAchievements() {
		achievedLow = GameState.achievedLow;
		achievedHigh = GameState.achievedHigh;
	}

	/** Puts the kept achievements back, with none left to announce */
	static void restoreAchievements() {
		GameState.achievedLow = achievedLow;
		GameState.achievedHigh = achievedHigh;
		GameState.achievQueueSize = 0;
	}

	/** Opens the main menu afresh (its highlight on the first button) and presses its button n (0 = Quick game) */
	static void mainMenuButton(int n) throws Exception {
		GameState.changeState(4);
		assertTrue(Emu.waitState(4, 3000));
		Thread.sleep(200);
		for (int i = 0; i < n; i++) {
			Emu.key(-2);
		}
		Emu.key(-5);
	}

	/** Once the deal is done and seat 0 is to play, seat 0 gets rid of its hand: it wins the round */
	static void winRound() throws Exception {
		emptyHands(0);
	}

	/** Once the deal is done and seat 0 is to play, the seats get rid of their hands */
	static void emptyHands(int... seats) throws Exception {
		for (int t = 0; t < 20000 && !(GameState.phase == 1 && GameState.currentPlayer == 0 && GameState.turnCounter <= 0
				&& GameState.pendingAction < 0 && Rules.isHandReady(3) && (GameState.activeCard == null || !GameState.activeCard.animating)); t += 20) {
			Thread.sleep(20);
		}
		Emu.pause();
		for (int seat : seats) {
			while (GameState.handLists[seat].getSize() > 0) {
				NodeList.moveNode(GameState.handLists[seat], 0, GameState.drawPile, GameState.drawPile.getSize());
			}
		}
		Emu.resume();
	}

	/** Career, then venue 1 (locked): too few tickets refuse the unlock, enough tickets pay it and open the venue */
	@Test
	public void venueUnlockIsRefusedWhenShortAndPaidOtherwise() throws Exception {
		int coins = GameState.coins;
		keepAchievements();
		try {
			mainMenuButton(1);
			assertTrue(Emu.waitState(35, 3000));
			Emu.key(-4);
			assertEquals(1, GameRules.groupIndex);
			assertFalse(GuiElements.isMenuUnlocked(1));
			int cost = GameState.venueTable[1][1];
			GameState.coins = cost - 1;
			Emu.key(-5);
			assertEquals(5, GameState.msgBoxQueue[0][1]);
			Emu.key(-5);
			assertEquals(cost - 1, GameState.coins);
			assertFalse(GuiElements.isMenuUnlocked(1));
			Emu.key(-5);
			assertEquals(0, GameState.msgBoxCount);

			GameState.coins = cost + 5;
			Emu.key(-5);
			Emu.key(-5);
			assertTrue(GameState.coins < cost);
			assertTrue(GuiElements.isMenuUnlocked(1));
			// an achievement popup over the venue select: closed, the select shows the venue still selected
			GuiHandlers.queueAchievement(0);
			assertTrue(Emu.waitState(48, 3000));
			for (int t = 0; t < 20 && GameState.currentState != 35; t++) {
				Emu.key(-5);
				Thread.sleep(300);
			}
			assertEquals(35, GameState.currentState);
			assertEquals(-240, GuiElements.getElementField(24, 1, 17));
		} finally {
			Emu.pause();
			Rules.setRecordField(GameState.unlockRecordBase + 1, 0);
			ShopTutorialLogic.flushMsgBoxQueue();
			GameState.coins = coins;
			restoreAchievements();
			GameState.changeState(4);
			Emu.resume();
		}
	}

	/** Career from the main menu, venue 0 (left from any venue), its stage s entered with 100 tickets: the match */
	static void enterStage(int s) throws Exception {
		mainMenuButton(1);
		assertTrue(Emu.waitState(35, 3000));
		for (int i = 0; i < 5; i++) {
			Emu.key(-3);
		}
		Emu.key(-5);
		assertTrue(Emu.waitState(21, 3000));
		GameState.coins = 100;
		for (int i = 0; i < s; i++) {
			Emu.key(-4);
		}
		Emu.key(-5);
		assertTrue(Emu.waitState(13, 3000));
	}

	/**
	 * Waits until the tally in state has counted everything, closing the level up or achievement popups on the way (the
	 * achievements queued show once it has)
	 */
	static void untilTallyDone(int state) throws Exception {
		for (int t = 0; t < 20000 && (GameState.tallyStep != 9 || GameState.currentState != state
				|| GameState.achievQueueSize > 0); t += 100) {
			if (GameState.currentState == 34 || GameState.currentState == 48) {
				Emu.key(-5);
			}
			Thread.sleep(100);
		}
	}

	/** Puts back the scores of stages 0 and 1, the tickets, the experience and the achievements a stage changed */
	static void leaveStage(int coins, int xp) throws Exception {
		Emu.pause();
		Rules.setRecordValue(GameState.careerRecordBase, 0);
		Rules.setRecordValue(GameState.careerRecordBase + 1, 0);
		Emu.restoreProgress(coins, xp);
		GameState.avatars[0].animState = -1;
		restoreAchievements();
		GameState.changeState(4);
		Emu.resume();
	}

	/** Career, venue 0, stage 1 (Quick): entering spends its entry cost; a won match is tallied, opens stage 2 and the pet */
	@Test
	public void wonStageIsTalliedAndUnlocksTheNext() throws Exception {
		int coins = GameState.coins;
		int xp = GameState.xpGained;
		Rules.setRecordValue(GameState.careerRecordBase, 0);
		Rules.setRecordValue(GameState.careerRecordBase + 1, 0);
		int wins = Rules.getRecordValue(138);
		keepAchievements();
		try {
			assertFalse(GuiElements.isStageUnlocked(0, 2));
			enterStage(1);
			assertEquals(100 - GameState.careerStages[0][1][17], GameState.coins);
			assertEquals(1, GameRules.mode);

			winRound();
			assertTrue(Emu.waitState(42, 20000));
			Thread.sleep(200); // the state is set before its entry runs
			// the tally: stars of the stage points, the tickets they win, the experience and its level up popup
			int points = GameFlow.getStagePoints();
			assertTrue(points >= GameState.careerStages[0][1][27]);
			assertEquals(points, Rules.getRecordValue(GameState.careerRecordBase + 1));
			assertTrue(GameFlow.getStageStars(0, 1) > 0);
			assertTrue(GameState.coins >= 70 + GameState.careerStages[0][1][20]);
			assertEquals(points, GameState.xpGained);
			assertTrue(GuiHandlers.isAchievementUnlocked(6)); // venue 1's pet opens in the shop
			assertEquals(wins + 1, Rules.getRecordValue(138)); // Stats' Wins
			// a score line counts up to its points: part way, it shows part of them
			for (int t = 0; t < 20000 && !(GameState.tallyStep == 4 && GameState.tallyTarget > 0 && GameState.tallyTimer > 100
					&& GameState.tallyTimer < 800); t += 10) {
				Thread.sleep(10);
			}
			Emu.pause();
			int line = GameState.tallyPhase == 0 && GameRules.spareCounter != 6 && GameRules.spareCounter != 7 ? 21 : 17;
			String shown = GuiElements.getTextAreaText(40, line), all = GuiElements.getLocalizedText(GameState.tallyTarget);
			int step = GameState.tallyStep;
			Emu.resume();
			assertEquals(4, step);
			assertNotEquals(all, shown);
			assertTrue(Emu.waitState(34, 20000));
			Emu.key(-5);
			untilTallyDone(42);
			assertEquals(42, GameState.currentState);
			Emu.key(-7);
			assertTrue(Emu.waitState(21, 3000));
			assertTrue(GuiElements.isStageUnlocked(0, 2));
		} finally {
			leaveStage(coins, xp);
		}
	}

	/**
	 * Venue 1's pet, open once its Quick match stage is won, bought in the shop arms the player's power (token type 0) in
	 * the next career match and spends one of its tokens; venue 6's (type 5) arms a random power.
	 */
	@Test
	public void boughtPetArmsThePlayersPowerInTheNextMatch() throws Exception {
		int coins = GameState.coins;
		int xp = GameState.xpGained;
		keepAchievements();
		try {
			for (int pet : new int[] { 1, 6 }) {
				GameState.achievedLow |= 1 << 5 + pet;
				GameState.changeState(26);
				assertTrue(Emu.waitState(26, 3000));
				Emu.pause();
				GameState.coins = GameState.shopItems[7][pet][1];
				GameState.postEvent(5, 1703 + 2);
				GameState.postEvent(5, 1603 + pet);
				assertEquals(0, GameState.coins);
				Emu.resume();
				enterStage(0);
				for (int t = 0; t < 3000 && GameState.catCounters[pet - 1] == 5; t += 20) {
					Thread.sleep(20);
				}
				assertEquals(4, GameState.catCounters[pet - 1]);
				Cursor p = GameState.players[0];
				assertTrue(pet == 1 ? p.activePower == 0 : p.powerRepeats && p.activePower >= 0 && p.activePower < 5);
				leaveStage(coins, xp);
			}
		} finally {
			Emu.pause();
			ShopTutorialLogic.equipItem(7, 0); // no pet
			leaveStage(coins, xp);
		}
	}

	/** Career, venue 0, stage 0 lost, the computer seats holding fewer card points: not a win; the tally, then the stage select */
	@Test
	public void lostStageIsTallied() throws Exception {
		int coins = GameState.coins;
		int xp = GameState.xpGained;
		int wins = Rules.getRecordValue(138);
		keepAchievements();
		try {
			enterStage(0);
			emptyHands(1, 2, 3);
			assertTrue(Emu.waitState(42, 20000));
			assertEquals(wins, Rules.getRecordValue(138));
			untilTallyDone(42);
			Emu.key(-7);
			assertTrue(Emu.waitState(21, 3000));
		} finally {
			leaveStage(coins, xp);
		}
	}

	/** Career, venue 3 and venue 4 stage 1 (best of three): three rounds, every seat dealt; two won: the tally's 2nd place */
	@Test
	public void bestOfThreePlaysThreeRoundsAndPlacesByRoundsWon() throws Exception {
		int coins = GameState.coins;
		int xp = GameState.xpGained;
		keepAchievements();
		try {
			for (int venue = 2; venue < 4; venue++) {
				GameState.changeState(4);
				assertTrue(Emu.waitState(4, 3000));
				Thread.sleep(200); // the state is set before its entry runs, which draws the venue's background
				GameRules.groupIndex = venue; // its stage select, which loads the venue's background
				GameState.changeState(21);
				assertTrue(Emu.waitState(21, 3000));
				Emu.pause();
				GameState.coins = 100;
				GameFlow.tryEnterStage(venue, 0);
				Emu.resume();
				for (int round = 0; round < 3; round++) {
					for (int t = 0; t < 20000 && GameRules.resultCode < round; t += 20) {
						Thread.sleep(20);
					}
					assertTrue(Emu.waitState(13, 3000));
					emptyHands(round < 2 ? new int[] {0} : new int[] {1, 2, 3});
					assertEquals(4, GameRules.countBlocked());
					for (int t = 0; t < 20000 && GameState.phase != 2; t += 20) {
						Thread.sleep(20);
					}
					assertTrue(GameState.transitionMs < 4000); // each round's result shows for its 4 s
					String result = GameState.elementTexts[41][1]; // over the table (GameFlow.renderState), naming the winner
					assertTrue(result, result.startsWith(round < 2 ? "YOU WIN" : GameState.playerNames[GameState.roundWinner.playerIndex].toUpperCase()));
				}
				assertTrue(Emu.waitState(42, 20000));
				Thread.sleep(200); // the state is set before its entry runs
				assertEquals(GuiElements.getText(290), GameState.elementTexts[40][3]);
				untilTallyDone(42);
			}
		} finally {
			Rules.setRecordValue(GameState.careerRecordBase + 10, 0);
			Rules.setRecordValue(GameState.careerRecordBase + 15, 0);
			leaveStage(coins, xp);
		}
	}

	/** A won quick game's tally ends with OK alone (Next is the career's next stage), and OK leads to the main menu */
	@Test
	public void quickGameTallyOffersOkBackToTheMenu() throws Exception {
		int coins = GameState.coins;
		int xp = GameState.xpGained;
		keepAchievements();
		try {
			GameState.changeState(4);
			assertTrue(Emu.waitState(4, 3000));
			GameState.postEvent(5, 1029);
			winRound();
			assertTrue(Emu.waitState(15, 20000));
			untilTallyDone(15);
			assertTrue(Rules.isButtonVisible(40, 25));
			assertFalse(Rules.isButtonVisible(40, 26));
			Emu.key(-7);
			assertTrue(Emu.waitState(4, 3000));
		} finally {
			Emu.pause();
			Emu.restoreProgress(coins, xp);
			restoreAchievements();
			GameState.changeState(4);
			Emu.resume();
		}
	}

	/**
	 * Job 9: top bar Stats, the profile's Change name; digits type letters, the clear key deletes; Enter refuses a name of two
	 * letters and saves one of three
	 */
	@Test
	public void nameEntryRefusesAShortNameAndSavesAValidOne() throws Exception {
		String name = GameState.recordTitle;
		try {
			GameState.changeState(4);
			assertTrue(Emu.waitState(4, 3000));
			Thread.sleep(200);
			Emu.key(-4);
			Emu.key(-5);
			assertTrue(Emu.waitState(39, 3000));
			Emu.key(-2);
			Emu.key(-2);
			Emu.key(-5);
			assertTrue(Emu.waitState(49, 3000));
			// the state is set before its entry runs, which drops a key typed so far
			Thread.sleep(150);
			Emu.key('5');
			Emu.key('8');
			Emu.key(-5);
			assertEquals("JT", GameState.nameText);
			assertEquals(49, GameState.currentState);
			Emu.key(-8);
			assertEquals("J", GameState.nameText);
			Emu.key('6');
			Emu.key('8');
			Emu.key(-5);
			assertTrue(Emu.waitState(39, 3000));
			assertEquals("JMT", GameState.recordTitle);
			assertEquals("JMT", Rules.readRecordTitle(GameState.saveSlot).trim());
		} finally {
			Emu.pause();
			GameState.recordTitle = name;
			Rules.writeRecordTitle(GameState.saveSlot, name);
			GameState.changeState(4);
			Emu.resume();
		}
	}

	/**
	 * Job 12: the options' Cheats item enables the navigation's CHEAT button, which the left soft key presses: the
	 * cheat screen; its OK gives the last open stage a 3-star score, so the next one opens; the right soft key leaves.
	 */
	@Test
	public void cheatScreenOpensTheNextStage() throws Exception {
		Rules.setRecordValue(GameState.careerRecordBase, 0);
		Rules.setRecordValue(GameState.careerRecordBase + 1, 0);
		try {
			GameState.changeState(8);
			assertTrue(Emu.waitState(8, 3000));
			Thread.sleep(200);
			for (int i = 0; i < 7; i++) {
				Emu.key(-2);
			}
			Emu.key(-5);
			assertTrue(GameState.muteAll);
			Emu.key(-6);
			assertTrue(Emu.waitState(47, 3000));
			Thread.sleep(200);
			assertEquals(2, GameState.cheatStage);
			assertFalse(GuiElements.isStageUnlocked(0, 2));
			Emu.key(-5);
			assertTrue(GuiElements.isStageUnlocked(0, 2));
			assertEquals(3, GameFlow.getStageStars(0, 1));
			Emu.key(-7);
			assertTrue(Emu.waitState(8, 3000));
			assertFalse(GameState.cheatActive);
		} finally {
			Emu.pause();
			Rules.setRecordValue(GameState.careerRecordBase + 1, 0);
			GameState.muteAll = GameState.cheatActive = false;
			GameState.changeState(4);
			Emu.resume();
		}
	}

	/** Job 12, its other half: holding '#' two seconds shows the debug console; holding it again hides it */
	@Test
	public void debugConsoleKeyHeldTwoSecondsTogglesTheConsole() throws Exception {
		boolean shown = GameLoopBase.loadingFlag;
		for (int i = 0; i < 2; i++) {
			GloftUNO3.canvas.keyPressed(35);
			Thread.sleep(2500);
			GloftUNO3.canvas.keyReleased(35);
			Thread.sleep(200);
			assertEquals(i == 0 != shown, GameLoopBase.loadingFlag);
		}
	}
}
