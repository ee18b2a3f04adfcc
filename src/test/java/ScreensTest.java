import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6, 7 and 10 and the in-game menu, each reached by keys from the main menu. */
public class ScreensTest {
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	@BeforeClass
	public static void startGame() throws Exception {
		Emu.start();
		assertTrue(Emu.waitState(3, 15000) || GameState.currentState >= 3);
	}

	/** Goes to the main menu, then presses the keys and waits for state */
	static void keys(int state, int... codes) throws Exception {
		if (GameState.currentState != 4) {
			GameState.changeState(4);
			assertTrue(Emu.waitState(4, 5000));
			Thread.sleep(300);
		}
		for (int code : codes) {
			Emu.key(code);
		}
		assertTrue("state " + state, Emu.waitState(state, 3000));
		Thread.sleep(300);
	}

	/** Text shown on the menu item under the key highlight */
	static String highlighted() {
		return GameState.elementTexts[GameState.menuLayer][GameState.menuSlots[GameState.highlightIndex]];
	}

	/** Job 10: the top bar's Options; sound off is saved and read back from the store; reset asks, then wipes */
	@Test
	public void optionsKeptAndReset() throws Exception {
		keys(8, RIGHT, DOWN, DOWN, FIRE);
		assertEquals("Sound: on", highlighted());
		Emu.key(FIRE);
		assertEquals("Sound: off", highlighted());
		Thread.sleep(200);
		Emu.pause();
		Rules.loadSaveData();
		GameState.loadOptions();
		assertFalse(GameState.soundOn);
		assertEquals(0, Rules.getRecordValue(32));
		Emu.resume();
		Thread.sleep(300);
		GameState.coins = 999;
		Rules.setRecordValue(GameState.coinsKey, 999);
		GameState.achievedLow = 8;
		for (int i = 0; i < 6; i++) {
			Emu.key(DOWN);
		}
		assertEquals("Reset progress", highlighted());
		Emu.key(FIRE);
		assertEquals(8, GameState.msgBoxQueue[0][1]);
		Emu.key(FIRE);
		Thread.sleep(300);
		assertEquals(0, GameState.msgBoxCount);
		assertEquals(GameState.startingCoins, GameState.coins);
		assertNotEquals(999, Rules.getRecordValue(GameState.coinsKey));
		assertEquals(0, GameState.achievedLow);
		assertEquals(3, GameState.itemStates[4][0] & 3); // the free body owned and equipped, as at a first start
		assertTrue(GameState.soundOn);
		assertEquals("Sound: on", GameState.elementTexts[6][GameState.menuSlots[0]]);
	}

	/** Job 6: Options, Help, a help set; next and previous turn its pages; back goes to the help menu, then Chat */
	@Test
	public void helpPages() throws Exception {
		keys(8, RIGHT, DOWN, DOWN, FIRE);
		for (int i = 0; i < 4; i++) {
			Emu.key(DOWN);
		}
		Emu.key(FIRE);
		assertTrue(Emu.waitState(44, 2000));
		Thread.sleep(200);
		Emu.key(DOWN);
		Emu.key(FIRE);
		assertTrue(Emu.waitState(45, 2000));
		Thread.sleep(200);
		assertEquals(0, GameState.helpPage);
		String first = GameState.elementTexts[55][2];
		Emu.key(DOWN);
		Emu.key(DOWN);
		Emu.key(FIRE);
		assertEquals(1, GameState.helpPage);
		assertNotEquals(first, GameState.elementTexts[55][2]);
		Emu.key(UP);
		Emu.key(UP);
		Emu.key(FIRE);
		assertEquals(0, GameState.helpPage);
		Emu.key(SOFT2);
		assertTrue(Emu.waitState(44, 2000));
		// Chat, opened after another topic, shows its own pages
		Thread.sleep(200);
		for (int i = 0; i < 4; i++) {
			Emu.key(DOWN);
		}
		Emu.key(FIRE);
		assertTrue(Emu.waitState(45, 2000));
		Thread.sleep(200);
		assertEquals(GuiElements.getText(10395), GameState.elementTexts[55][2]);
	}

	/** Job 7: an unlocked achievement pops up over the menu, the profile counts it, the list shows it unlocked; Back goes
	 * to the profile, then to the main menu */
	@Test
	public void achievementPopupProfileAndList() throws Exception {
		keys(4);
		GuiHandlers.unlockAchievement(5);
		assertTrue(Emu.waitState(48, 2000));
		Thread.sleep(200);
		assertTrue(GameState.elementTexts[44][1].endsWith(GuiElements.getText(442)));
		Emu.key(SOFT2);
		keys(39, RIGHT, FIRE);
		assertEquals(GuiHandlers.countUnlockedAchievements() + "/30", GameState.elementTexts[35][17]);
		Emu.key(FIRE);
		assertTrue(Emu.waitState(50, 2000));
		Thread.sleep(200);
		assertTrue(GameState.achievUnlocked[5]);
		Emu.key(SOFT2); // back to the profile, and from there to the main menu
		assertTrue(Emu.waitState(39, 2000));
		Thread.sleep(200);
		Emu.key(SOFT2);
		assertTrue(Emu.waitState(4, 2000));
	}

	/** In-game menu: the soft key pauses a quick game; Back resumes it; Quit asks and leaves to the main menu */
	@Test
	public void ingameMenu() throws Exception {
		Rules.setRecordValue(31, 1); // tutorial seen: the quick game starts without offering it
		keys(13, FIRE);
		Thread.sleep(500);
		Emu.key(SOFT1);
		assertTrue(Emu.waitState(17, 2000));
		Thread.sleep(200);
		assertEquals(GuiElements.getText(58), highlighted());
		Emu.key(FIRE);
		assertTrue(Emu.waitState(13, 2000));
		Emu.key(SOFT1);
		assertTrue(Emu.waitState(17, 2000));
		Thread.sleep(200);
		Emu.key(DOWN);
		Emu.key(DOWN);
		assertEquals(GuiElements.getText(37), highlighted());
		Emu.key(FIRE);
		assertEquals(2, GameState.msgBoxQueue[0][1]);
		Emu.key(FIRE);
		assertTrue(Emu.waitState(4, 2000));
	}
}
