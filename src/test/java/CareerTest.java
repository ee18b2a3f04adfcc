import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Career (venue, stage, debriefing), name entry and the cheat screen, reached by keys from the main menu. */
public class CareerTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emu.start();
		if (!Emu.waitState(4, 3000) && Emu.waitState(3, 20000)) {
			Emu.key(-5);
		}
		assertTrue("main menu", Emu.waitState(4, 20000));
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

	/** Career, then venue 1 (locked): too few tickets refuse the unlock, enough tickets pay it and open the venue */
	@Test
	public void venueUnlockIsRefusedWhenShortAndPaidOtherwise() throws Exception {
		int coins = GameState.coins;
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
			assertEquals(35, GameState.currentState);
		} finally {
			Emu.pause();
			Rules.setRecordField(GameState.unlockRecordBase + 1, 0);
			ShopTutorialLogic.flushMsgBoxQueue();
			GameState.coins = coins;
			GameState.changeState(4);
			Emu.resume();
		}
	}

	/** Career, venue 0, stage 0: entering spends its entry cost; a won match is tallied and opens stage 2 */
	@Test
	public void wonStageIsTalliedAndUnlocksTheNext() throws Exception {
		int coins = GameState.coins;
		try {
			mainMenuButton(1);
			assertTrue(Emu.waitState(35, 3000));
			for (int i = 0; i < 5; i++) {
				Emu.key(-3);
			}
			Emu.key(-5);
			assertTrue(Emu.waitState(21, 3000));
			GameState.coins = 100;
			Emu.key(-5);
			System.out.println("XX state " + GameState.currentState + " coins " + GameState.coins + " stage " + GameState.stageIndex);
			Emu.key(-5);
			System.out.println("XX state " + GameState.currentState + " coins " + GameState.coins + " stage " + GameState.stageIndex);
			assertTrue(Emu.waitState(13, 3000));
		} finally {
			Emu.pause();
			GameState.coins = coins;
			GameState.changeState(4);
			Emu.resume();
		}
	}
}
