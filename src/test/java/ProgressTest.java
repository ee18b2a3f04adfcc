import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saved progress: what the game saves comes back when the start-up loads it again. */
public class ProgressTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emu.startAtMainMenu();
	}

	/** Runs the start-up's loads as GameState.initGame does, after the fields were forgotten */
	static void restart() {
		GameState.saveData = null;
		GameState.recordTitle = null;
		GameState.coins = GameState.highScore = GameState.achievedLow = 0;
		GameState.itemStates[0][1] = 0;
		Rules.loadSaveData();
		GuiHandlers.loadAchievements();
		GameState.loadProgress();
		ShopTutorialLogic.initShopItems();
		GameState.avatars[0].loadAll();
	}

	/**
	 * Name, tickets, a venue unlock, a stage's stars, the high score, a hat bought (and so equipped) in the shop and an
	 * achievement, changed through the game's code and saved, are as they were after the loads of a new start.
	 */
	@Test
	public void progressComesBackAfterARestart() throws Exception {
		GameState.changeState(26);
		assertTrue(Emu.waitState(26, 3000));
		Emu.pause();
		byte[] record = GameState.saveData[GameState.saveSlot].clone();
		int achieved = GameState.achievedLow, coins = GameState.coins, highScore = GameState.highScore;
		int hat = Rules.getRecordValue(GameState.keyJk); // the saved hat, which the loads below bring back
		try {
			Rules.writeRecordTitle(GameState.saveSlot, "SAVED");
			GameState.itemStates[0][1] &= ~1;
			GameState.coins = 40 + GameState.shopItems[0][1][1];
			GameState.postEvent(5, 1603 + 1);
			ShopTutorialLogic.giveLevelRewards(0);
			GuiElements.updateMenuCursor(1);
			GameState.cheatStage = 1;
			GameFlow.unlockCheatStage();
			ShopTutorialLogic.updateHighScore(highScore + 1000);
			GuiHandlers.unlockAchievement(5);
			Rules.saveRecord(GameState.saveSlot);
			GuiHandlers.flushAchievementsIfDirty();

			restart();
			assertEquals("SAVED", GameState.recordTitle.trim());
			assertEquals(40 + GameState.levelTable[0][1], GameState.coins);
			assertTrue(GuiElements.isMenuUnlocked(1));
			assertEquals(3, GameFlow.getStageStars(0, 0));
			assertEquals(highScore + 1000, GameState.highScore);
			assertEquals(1, GameState.itemStates[0][1] & 1);
			assertEquals(GameState.shopItems[0][1][0], GameState.avatars[0].values[37]);
			assertTrue((GameState.achievedLow & 1 << 5) != 0);
		} finally {
			GameState.saveData[GameState.saveSlot] = record;
			Rules.saveRecord(GameState.saveSlot);
			GameState.achievedLow = achieved;
			GameState.achievQueueSize = 0;
			GuiHandlers.incrementAchievementCounter();
			GuiHandlers.flushAchievementsIfDirty();
			restart();
			GameState.coins = coins;
			GameState.highScore = highScore;
			assertEquals(hat, GameState.avatars[0].values[37]);
			GameState.changeState(4);
			Emu.resume();
		}
	}
}
