import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 9: the packs the started game opens hold every entry and every text the code asks for. */
public class PacksTest {

	/** Text ids the code reads with a literal (GuiElements.getText(n), GameState.getText(n, pack)) */
	static final int[] TEXTS = { 0, 21, 23, 24, 36, 65, 139, 140, 141, 142, 144, 145, 146, 169, 269, 272, 273, 281, 309,
			310, 311, 313, 314, 318, 321, 342, 372, 373, 406, 407, 414, 415, 416, 417, 418, 425, 510, 513, 517, 576, 577,
			578, 595, 600, 610, 614, 615, 616, 618, 642, 648, 649, 650, 651, 656, 657, 660, 662, 664, 665, 666, 667, 668,
			10254, 10255, 10266, 10267, 10304, 10305, 10320, 10394 };

	@BeforeClass
	public static void startGame() throws Exception {
		Emu.start();
		for (int t = 0; t < 20000 && GameState.currentState < 3; t += 50) {
			Thread.sleep(50);
		}
	}

	/** Opens a pack as the game does and returns its entry count */
	static int entries(String pack) {
		GameLoopBase.openPack(pack);
		int n = GameLoopBase.recordCount - 1;
		GameLoopBase.closePack();
		return n;
	}

	@Test
	public void packsHoldEveryEntryTheGameAsksFor() throws Exception {
		Emu.pause();
		try {
			assertEquals(7, entries("/EN"));
			assertTrue(entries("/7") >= 67);
			assertTrue(entries("/4") >= 31);
			assertTrue(entries("/0") >= 0);
			assertTrue(entries("/1") >= 203);
			for (int i = 0; i < 67; i++) {
				assertNotNull("layout " + i, GameState.initialElements[i]);
			}
			// sprites 0..200 by id, the font 201 and its char map 202
			for (int id = 0; id < 201; id++) {
				assertTrue("sprite " + id, GameState.loadSprite(id, -1, 0, 0, false, false).getAnimCount() > 0);
			}
			assertNotNull(GameState.fonts[1]);
			assertTrue(Sprite.sharedPixels.length >= 256);
			// "/6": 30 achievement rewards (GuiHandlers.grantAchievementReward), goal rows up to 26 (checkAchievement)
			assertEquals(30, GameState.achievRewards.length);
			assertTrue(GameState.achievGoals.length >= 27);
			for (int s = 0; s < 31; s++) {
				assertTrue("sound " + s, FrameRenderer.sounds[s].length > 0);
			}
		} finally {
			Emu.resume();
		}
	}

	@Test
	public void everyTextTheCodeOrALayoutNamesIsThere() {
		for (int id : TEXTS) {
			String s = GuiElements.getText(id);
			assertTrue("text " + id, s != null && s.length() > 0);
		}
		for (int l = 0; l < 67; l++) {
			for (short[] e : GameState.initialElements[l]) {
				int id = e[0] == 2 ? e[17] : e[0] == 6 ? e[24] : -1;
				assertTrue("layout " + l + " text " + id, id == -1 || GuiElements.getText(id).length() > 0);
			}
		}
	}
}
