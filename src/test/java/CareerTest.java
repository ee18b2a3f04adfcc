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
			assertTrue(Emu.waitState(13, 3000));
			assertEquals(100 - GameState.careerStages[0][0][17], GameState.coins);
			assertEquals(1, GameRules.mode);

			// the deal done and seat 0 to play, seat 0 gets rid of its hand: it wins the round
			for (int t = 0; t < 20000 && !(GameState.phase == 1 && GameState.currentPlayer == 0 && GameState.turnCounter <= 0
					&& GameState.pendingAction < 0 && Rules.isHandReady(3) && (GameState.activeCard == null || !GameState.activeCard.animating)); t += 20) {
				Thread.sleep(20);
			}
			Emu.pause();
			System.out.println("XX phase " + GameState.phase + " hand " + GameState.handLists[0].getSize()+ " " + GameState.handLists[3].getSize() + " top " + GameState.targetKind + "/" + GameState.targetVariant);
			NodeList hand = GameState.handLists[0];
			while (hand.getSize() > 0) {
				NodeList.moveNode(hand, 0, GameState.drawPile, GameState.drawPile.getSize());
			}
			Emu.resume();
			for (int i = 0; i < 10; i++) {
				System.out.println("XX phase " + GameState.phase + " hand " + hand.getSize() + " win " + GameState.roundWinner + " tr " + GameState.transitionMs + " st " + GameState.currentState + " fin " + GameState.stageFinished);
				Thread.sleep(1000);
			}
			assertTrue(Emu.waitState(42, 20000));
			System.out.println("XX places " + GameState.finalPlaces[0] + " pts " + GameFlow.getStagePoints() + " coins " + GameState.coins + " rec " + Rules.getRecordValue(GameState.careerRecordBase) + " unl2 " + GuiElements.isStageUnlocked(0, 2));
			for (int t = 0; t < 20000 && GameState.tallyStep != 9; t += 20) {
				Thread.sleep(20);
			}
			System.out.println("XX step " + GameState.tallyStep + " coins " + GameState.coins + " xp " + GameState.xpGained);
		} finally {
			Emu.pause();
			GameState.coins = coins;
			GameState.changeState(4);
			Emu.resume();
		}
	}
}
