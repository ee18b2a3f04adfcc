import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The screen jobs of GuiElements and GuiHandlers: layouts, text areas, menu buttons, back navigation, achievements. */
public class GuiTest {

	/** Unused layout (the free slots show it); the layout tests load their own table into it and put it back */
	static final int LAYER = 66;

	@BeforeClass
	public static void startGame() throws Exception {
		Emu.startAtMainMenu();
	}

	@Before
	public void pause() throws Exception {
		Emu.pause();
	}

	@After
	public void resume() {
		Emu.resume();
	}

	/** One layout element as pack "/7" stores it: type, 0, x, y, field count, fields (little-endian shorts) */
	static void item(ByteArrayOutputStream out, int type, int x, int y, int... fields) {
		int[] head = { type, 0, x, y, fields.length };
		for (int[] part : new int[][] { head, fields }) {
			for (int v : part) {
				out.write(v);
				out.write(v >> 8);
			}
		}
	}

	/** Loads a layout with a graph item (sprite 2, frame -3, animation 5) and a text area showing text id 24 */
	static void loadTestLayer() throws Exception {
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		item(blob, 1, 10, 20, 2, -3, 5, 0, 0, 1, 0, 0);
		item(blob, 2, 30, 40, 200, 50, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 24, 1);
		byte[][] entries = new byte[LAYER + 1][];
		java.util.Arrays.fill(entries, new byte[0]);
		entries[LAYER] = blob.toByteArray();
		GameLoopBase.openPack(EngineTest.writePack("guitestpack", entries));
		GuiElements.loadLayerData(LAYER);
		GameLoopBase.closePack();
	}

	/** The game's own layout, put back after each test */
	Object[] saved = { GameState.elements[LAYER], GameState.initialElements[LAYER], GameState.elementFlags[LAYER],
			GameState.elementTexts[LAYER] };

	void restoreLayer() {
		GameState.elements[LAYER] = (short[][]) saved[0];
		GameState.initialElements[LAYER] = (short[][]) saved[1];
		GameState.elementFlags[LAYER] = (byte[]) saved[2];
		GameState.elementTexts[LAYER] = (String[]) saved[3];
	}

	@Test
	public void layerTableLoadsFromPack() throws Exception {
		try {
			loadTestLayer();
			assertEquals(2, GuiElements.getLayerElementCount(LAYER));
			assertEquals(1, GuiElements.getElementType(LAYER, 0));
			assertEquals(10, GuiElements.getElementField(LAYER, 0, 2));
			assertEquals(20, GuiElements.getElementField(LAYER, 0, 3));
			// a stored frame -3 of an animated graph item becomes flag 0x400 of its animation, frame 0
			assertEquals(0, GuiElements.getElementField(LAYER, 0, 6));
			assertEquals(0x405, GuiElements.getElementField(LAYER, 0, 7));
			assertEquals(50, GuiElements.getElementField(LAYER, 1, 6));
			assertEquals(24, GuiElements.getElementField(LAYER, 1, 17));
		} finally {
			restoreLayer();
		}
	}

	@Test
	public void textAreaShowsTheTextOfItsId() throws Exception {
		try {
			loadTestLayer();
			assertEquals("Do you really want to quit?", GuiElements.getText(24));
			assertEquals(GuiElements.getText(24), GuiElements.getTextAreaText(LAYER, 1));
			GuiElements.setTextAreaText(LAYER, 1, GuiElements.getText(37));
			assertEquals("Quit", GuiElements.getTextAreaText(LAYER, 1));
			// a reset shows the text of its id again
			GuiElements.resetLayerElements(LAYER);
			assertEquals(GuiElements.getText(24), GuiElements.getTextAreaText(LAYER, 1));
		} finally {
			restoreLayer();
		}
	}

	@Test
	public void mainMenuButtonPostsItsMessage() throws Exception {
		Emu.resume();
		assertTrue(Emu.waitState(4, 5000));
		Emu.pause();
		// the career button (11) posts 1001, on which the main menu goes to the venue select (35)
		GuiHandlers.handleMainMenuEvent(5, 11);
		assertEquals(1001, GameState.inputMsg);
		assertEquals(35, GameState.nextState);
		GameState.nextState = -1;
	}

	@Test
	public void backGoesWhereNavigationBackNames() throws Exception {
		Emu.resume();
		assertTrue(Emu.waitState(4, 5000));
		// main menu -> options -> help; Back returns to options, then to the main menu
		GameState.changeState(8);
		assertTrue(Emu.waitState(8, 5000));
		assertEquals(4, GameState.navigationBack[8]);
		GameState.changeState(44);
		assertTrue(Emu.waitState(44, 5000));
		assertEquals(8, GameState.navigationBack[44]);
		Emu.pause();
		GameState.postEvent(5, 1);
		assertEquals(8, GameState.nextState);
		Emu.resume();
		assertTrue(Emu.waitState(8, 5000));
		Emu.pause();
		GameState.postEvent(5, 1);
		assertEquals(4, GameState.nextState);
		Emu.resume();
		assertTrue(Emu.waitState(4, 5000));
	}

	@Test
	public void achievementUnlocksOnceAndIsSaved() throws Exception {
		byte[] saved = TextCache.readRecord("ACHIEVEMENTS");
		try {
			GameState.achievedLow = 0;
			GameState.achievQueueSize = 0;
			// type 12: a high score of at least goal row 0 (500)
			GuiHandlers.checkAchievement(12, 499);
			assertFalse(GuiHandlers.isAchievementUnlocked(12));
			GuiHandlers.checkAchievement(12, 500);
			GuiHandlers.checkAchievement(12, 600);
			assertTrue(GuiHandlers.isAchievementUnlocked(12));
			assertEquals(1, GameState.achievQueueSize);
			assertEquals(12, GameState.achievQueue[0]);
			GuiHandlers.flushAchievementsIfDirty();
			assertEquals(1 << 12, DrawUtil.readInt(TextCache.readRecord("ACHIEVEMENTS"), 4));
			GameState.achievedLow = 0;
			GuiHandlers.loadAchievements();
			assertTrue(GuiHandlers.isAchievementUnlocked(12));
		} finally {
			TextCache.writeRecord("ACHIEVEMENTS", saved);
			GuiHandlers.loadAchievements();
		}
	}
}
