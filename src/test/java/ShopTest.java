import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shop, the avatar it dresses, the minigames and the tutorial script, in the started game. */
public class ShopTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emu.startAtMainMenu();
	}

	/** Opens the shop, which shows category 1: the hats (list items 0, 1), then the glasses (2, 3) */
	static void openShop() throws Exception {
		GameState.changeState(26);
		assertTrue(Emu.waitState(26, 3000));
		Emu.pause();
		assertEquals(1, GameState.shopCategory);
	}

	/** Item 1 of each subcategory costs tickets; a tap on its buy icon posts 1603 + list item */
	@Test
	public void purchaseSpendsItsPriceOnlyWhileTheTicketsLast() throws Exception {
		openShop();
		int coins = GameState.coins;
		try {
			GameState.itemStates[0][1] &= ~1;
			GameState.itemStates[1][1] &= ~1;
			int price = GameState.shopItems[0][1][1];
			GameState.coins = price + 40;
			GameState.postEvent(5, 1603 + 1);
			assertEquals(40, GameState.coins);
			assertEquals(40, Rules.getRecordValue(GameState.coinsKey));
			assertTrue((Rules.getRecordValue(GameState.itemStatesKey + 1) & 1) != 0);

			GameState.postEvent(5, 1603 + 3);
			assertEquals(40, GameState.coins);
			assertEquals(0, GameState.itemStates[1][1] & 1);
			assertTrue(ShopTutorialLogic.hasQueuedMsgBoxes());
		} finally {
			ShopTutorialLogic.flushMsgBoxQueue();
			GameState.coins = coins;
			// no hat again: a hat on the avatar needs sprite markers the packs do not have
			GameState.postEvent(5, 1503);
			GameState.changeState(4);
			Emu.resume();
		}
	}

	/** By keys: right moves over the items, previewing each on the avatar; fire buys the one shown and equips it */
	@Test
	public void keysPreviewThenBuyAnItem() throws Exception {
		int coins = GameState.coins;
		Emu.pause();
		GameState.itemStates[0][1] &= ~1;
		GameState.coins = 150;
		Emu.resume();
		GameState.changeState(26);
		try {
			assertTrue(Emu.waitState(26, 3000));
			Thread.sleep(150);
			Emu.key(-4);
			assertEquals(-1, GameState.avatars[0].values[37]);
			Emu.key(-4);
			assertEquals(GameState.shopItems[0][1][0], GameState.avatars[0].values[37]);
			assertEquals(150, GameState.coins);
			Emu.key(-5);
			assertEquals(50, GameState.coins);
			assertTrue((GameState.itemStates[0][1] & 3) == 3);
			assertEquals(GameState.shopItems[0][1][0], Rules.getRecordValue(GameState.keyJk));
			// up: the keys on the tabs, the shown category's marked, also once a popup over the shop has closed
			Emu.key(-1);
			assertEquals(GameState.shopCategory, GameState.highlightIndex);
			GuiHandlers.queueAchievement(0);
			assertTrue(Emu.waitState(48, 3000));
			for (int t = 0; t < 20 && GameState.currentState != 26; t++) {
				Emu.key(-5);
				Thread.sleep(300);
			}
			assertEquals(GameState.shopCategory, GameState.highlightIndex);
			// a subcategory tab (the glasses) shows its items only: the keys go over those and buy the one marked
			Emu.pause();
			GameState.itemStates[1][1] &= ~1;
			GameState.coins = 150;
			GameState.postEvent(5, 1713 + 1);
			Emu.resume();
			Thread.sleep(150);
			Emu.key(-4);
			Emu.key(-4);
			assertEquals(GameState.shopItems[1][1][0], GameState.avatars[0].values[35]);
			Emu.key(-5);
			assertEquals(50, GameState.coins);
			assertTrue((GameState.itemStates[1][1] & 3) == 3);
			// the subcategory tabs are the heads' (category 1): the decks show none
			Emu.pause();
			assertTrue(Rules.isButtonVisible(61, 10));
			GameState.postEvent(5, 1703 + 3);
			assertFalse(Rules.isButtonVisible(61, 10));
		} finally {
			Emu.pause();
			GameState.coins = coins;
			GameState.postEvent(5, 1703 + 1);
			GameState.postEvent(5, 1503);
			GameState.postEvent(5, 1503 + 2);
			GameState.changeState(4);
			Emu.resume();
		}
	}

	/**
	 * Pet n (category 2, list item n) shows its goal until the Quick match stage of venue n is won (achievement 5 + n), then is
	 * bought and adds tokens of type n - 1; buying all that Bodies, Heads and Pets sell reaches achievements 26 to 28.
	 */
	@Test
	public void petsOpenWithTheirVenuesAndTheShopAchievementsAreReached() throws Exception {
		openShop();
		int coins = GameState.coins, achieved = GameState.achievedLow;
		int[] tokens = GameState.catCounters.clone();
		try {
			GameState.coins = 5000;
			GameState.achievedLow &= ~0xFC0;
			GameState.postEvent(5, 1703 + 2);
			GameState.postEvent(5, 1603 + 1);
			assertEquals(0, GameState.itemStates[7][1] & 1);
			assertTrue(ShopTutorialLogic.hasQueuedMsgBoxes());
			ShopTutorialLogic.flushMsgBoxQueue();
			GameState.achievedLow |= 0xFC0; // venues 1 to 6 won
			for (int cat = 0; cat < 3; cat++) {
				GameState.postEvent(5, 1703 + cat);
				int n = 0;
				for (int sub : GameState.categorySubcategories[cat]) {
					n += GameState.subcategoryItems[sub].length;
				}
				for (int i = 0; i < n; i++) {
					if (cat != 1 || i == 5) { // of the heads the hair (hats 0, 1, glasses 2, 3, hair 4, 5): no hat
						GameState.postEvent(5, 1603 + i);
					}
				}
			}
			for (int type = 0; type < 6; type++) {
				assertEquals(tokens[type] + 5, GameState.catCounters[type]);
			}
			for (int a = 26; a <= 28; a++) {
				assertTrue("achievement " + a, GuiHandlers.isAchievementUnlocked(a));
			}
		} finally {
			ShopTutorialLogic.flushMsgBoxQueue();
			GameState.coins = coins;
			GameState.achievedLow = achieved;
			GameState.achievQueueSize = 0;
			GameState.changeState(4);
			Emu.resume();
		}
	}

	/** Equipping the owned glasses puts them on the avatar (part 11, drawn while values[35] >= 0) and saves them */
	@Test
	public void equippingDressesTheAvatarAndIsSaved() throws Exception {
		openShop();
		try {
			GameState.postEvent(5, 1503 + 2);
			assertTrue(GameState.avatars[0].values[35] < 0);
			GameState.itemStates[1][1] |= 1;
			GameState.postEvent(5, 1503 + 3);
			assertEquals(GameState.shopItems[1][1][0], GameState.avatars[0].values[35]);
			assertEquals(GameState.shopItems[1][1][0], Rules.getRecordValue(GameState.keyJi));
			assertEquals(1, ShopTutorialLogic.findEquippedItem(1, false));
		} finally {
			GameState.postEvent(5, 1503 + 2);
			GameState.changeState(4);
			Emu.resume();
		}
	}

	/** Waits until each of the memory cells is in state, at most ms milliseconds */
	static boolean waitCells(int state, int ms, int... cells) throws InterruptedException {
		for (int t = 0; t <= ms; t += 50) {
			boolean all = true;
			for (int c : cells) {
				all &= GameState.memoryCells[c][6] == state;
			}
			if (all) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Turns a memory cell with the cursor and the fire key; the first card of a try is waited for until it is up */
	static void turn(int cell, boolean first) throws Exception {
		Emu.pause();
		GameState.cursorRow = cell / GameState.memoryColumns;
		GameState.cursorCol = cell % GameState.memoryColumns;
		Emu.resume();
		// the loop drops the keys held while it was paused
		Thread.sleep(150);
		Emu.key(-5);
		assertTrue(!first || waitCells(6, 2000, cell));
	}

	/** Memory (state 36): cards are turned face up (6) with fire; a pair stays up, two different ones go down (0) */
	@Test
	public void memoryKeepsAPairAndTurnsDifferentCardsBack() throws Exception {
		GameState.changeState(36);
		try {
			assertTrue(Emu.waitState(36, 3000));
			int n = GameState.memoryRows * GameState.memoryColumns;
			int[] all = new int[n];
			for (int i = 0; i < n; i++) {
				all[i] = i;
			}
			// the state is set a moment before its entry deals the cards (face down after a delay, two shown first)
			for (int t = 0; t < 3000 && waitCells(0, 0, all); t += 50) {
				Thread.sleep(50);
			}
			assertTrue("dealt face down", waitCells(0, 5000, all));
			int a = 0, b = 1;
			while (!GameState.areMatching(a, b)) {
				b++;
			}
			int c = a == 0 && b == 1 ? 2 : 1;
			int d = c + 1;
			while (d == b || GameState.areMatching(c, d)) {
				d++;
			}
			int pairs = GameState.memoryPairsFound;
			turn(a, true);
			turn(b, false);
			assertTrue(waitCells(3, 1000, a, b));
			assertTrue(waitCells(6, 2000, a, b));
			assertEquals(pairs + 1, GameState.memoryPairsFound);
			turn(c, true);
			turn(d, false);
			assertTrue(waitCells(0, 2000, c, d));
			assertEquals(6, GameState.memoryCells[a][6]);
			assertEquals(pairs + 1, GameState.memoryPairsFound);
		} finally {
			Emu.pause();
			GameState.changeState(4);
			Emu.resume();
		}
	}

	/**
	 * Connect (state 37): a chain of three adjacent cells of one colour along the bottom row scores (1 + 2 + 3) times
	 * the rate, breaks, and the cells above drop into its place.
	 */
	@Test
	public void connectChainScoresAndIsRemoved() throws Exception {
		GameState.changeState(37);
		try {
			assertTrue(Emu.waitState(37, 3000));
			Emu.pause();
			int cols = GameState.connectCols;
			int bottom = GameState.connectRows - 1;
			for (int i = 0; i < GameState.connectRows * cols; i++) {
				int row = i / cols;
				ShopTutorialLogic.setCellData(i, row, i % cols, row < bottom ? row : 9, row < bottom ? 1 + i % 4 : 4);
			}
			int score = GameState.connectScore;
			GameState.connectCursorRow = bottom;
			GameState.connectCursorCol = 0;
			ShopTutorialLogic.resetSelectionGridState();
			ShopTutorialLogic.addCellToChain(bottom * cols + 1);
			ShopTutorialLogic.addCellToChain(bottom * cols + 2);
			assertEquals(3, GameState.chainLength);
			ShopTutorialLogic.resetAvatarSlots();
			Emu.resume();
			for (int t = 0; t < 3000 && GameState.connectPhase != 0; t += 50) {
				Thread.sleep(50);
			}
			Emu.pause();
			assertEquals(0, GameState.connectPhase);
			assertEquals(score + 6 * GameState.connectConfig[5], GameState.connectScore);
			for (int c = 0; c < 3; c++) {
				int[] cell = GameState.connectCells[bottom * cols + c];
				assertEquals(bottom - 1, cell[4]);
				assertEquals(1 + ((bottom - 1) * cols + c) % 4, cell[5]);
			}
		} finally {
			GameState.changeState(4);
			Emu.resume();
		}
	}

	/**
	 * The tutorial script runs its steps up to the next wait; a wait goes on only on the event it waits for, a delay
	 * holds the steps after it, and the last wait ends the tutorial.
	 */
	@Test
	public void tutorialScriptAdvancesOnTheAwaitedEvents() throws Exception {
		Emu.pause();
		try {
			// as startTutorial leaves it
			GameState.tutorialActive = true;
			GameState.tutorialStep = GameState.tutorialDelay = 0;
			if (GameState.tutorialPointer == null) {
				GameState.tutorialPointer = new FrameRenderer();
			}
			ShopTutorialLogic.runTutorialScript();
			assertEquals(1, GameState.tutorialStep);
			ShopTutorialLogic.onTutorialEvent(1);
			ShopTutorialLogic.runTutorialScript();
			assertEquals(1, GameState.tutorialStep);
			ShopTutorialLogic.onTutorialEvent(0);
			ShopTutorialLogic.runTutorialScript();
			assertEquals(5, GameState.tutorialStep); // the deck pointed at, the wheel colour set, waiting for the wheel
			assertTrue(GameState.tutorialPointerActive);
			assertEquals(1, ShopTutorialLogic.getTutorialWheelColor());
			ShopTutorialLogic.onTutorialEvent(5);
			assertFalse(GameState.tutorialPointerActive);
			GameState.tutorialStep = 19; // waiting for the hand emptied
			ShopTutorialLogic.onTutorialEvent(7);
			ShopTutorialLogic.runTutorialScript();
			assertTrue(GameState.tutorialDelay > 0);
			GameState.tutorialDelay = 0;
			ShopTutorialLogic.runTutorialScript();
			assertEquals(23, GameState.tutorialStep);
			ShopTutorialLogic.onTutorialEvent(7);
			assertTrue(GameState.tutorialActive);
			ShopTutorialLogic.onTutorialEvent(10);
			assertFalse(GameState.tutorialActive);
		} finally {
			GameState.tutorialActive = false;
			Emu.resume();
		}
	}
}
