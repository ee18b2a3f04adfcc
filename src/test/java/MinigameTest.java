import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tutorial as the first quick game offers it, and a minigame entered from its career stage, played by keys. The
 * connect stage runs first, in a game just started (each test class has its own run): the first minigame of a start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emu.startPastLoading();
	}

	interface Until {
		boolean done();
	}

	/** Runs game frames as the loop does (keys, update, paint), 50 ms each, until done, at most n */
	static void frames(int n, Until until) throws Exception {
		Graphics g = Image.createImage(480, 360).getGraphics();
		for (int i = 0; i < n && !until.done(); i++) {
			Emu.frame(g);
		}
	}

	/** Presses and releases a key, two frames each */
	static void key(int code) throws Exception {
		GloftUNO3.canvas.keyPressed(code);
		frames(2, () -> false);
		GloftUNO3.canvas.keyReleased(code);
		frames(2, () -> false);
	}

	/**
	 * Quick game before the tutorial was seen: the box offers it, yes starts the tutorial match (2 seats, tutorial
	 * deck) with the pointer on the deck. The player tries the deck (refused: a card plays), closes the box, plays
	 * the wild and picks the one colour its wheel offers, plays on with the confirm key, calls the last card and
	 * empties the hand; the round's end ends the tutorial, which goes back to the main menu and is not offered again.
	 * Asked for again, it runs to its end as well when the player plays the wild at once, leaving the deck untried.
	 */
	@Test
	public void firstQuickGameOffersTheTutorialWhichRunsToItsEnd() throws Exception {
		int seen = Rules.getRecordValue(31);
		Emu.pause();
		try {
			Rules.setRecordField(31, 0);
			GameState.changeState(4);
			frames(3, () -> false);
			GameState.postEvent(5, 1000);
			assertEquals(0, ShopTutorialLogic.getMsgBoxCallbackId());
			java.io.PrintStream out = System.out;
			java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
			System.setOut(new java.io.PrintStream(log, true));
			try {
				key(-5);
				frames(400, () -> GameState.tutorialPointerActive);
			} finally {
				System.setOut(out);
			}
			assertFalse("the GUI's element checks hold (the deck highlight reads a rect area)", log.toString().contains("ERROR ."));
			assertEquals(13, GameState.currentState);
			assertEquals(GameRules.MODE_TUTORIAL, GameRules.mode);
			assertEquals(5, GameState.handLists[0].getSize());
			assertEquals(0, GameState.handLists[1].getSize());
			frames(60, () -> false); // the dealt cards land
			key(-1);
			key(-5);
			assertEquals(26, ShopTutorialLogic.getMsgBoxCallbackId());
			key(-5);
			key(-2);
			key(-5);
			frames(100, () -> GameState.tutorialStep == 8);
			assertFalse(GuiElements.isButtonDisabled(10, 26));
			assertTrue(GuiElements.isButtonDisabled(10, 27));
			key(-5);
			frames(100, () -> GameState.currentPlayer != 0);
			assertEquals(10, GameState.tutorialStep); // the colour picked, waiting for the turn
			assertEquals(1, GameState.targetVariant); // blue
			for (int i = 0; i < 40 && GameState.handLists[0].getSize() > 1; i++) {
				key(-5);
				frames(100, () -> GameState.currentPlayer == 0 && GameState.pendingAction < 0);
			}
			assertEquals(17, GameState.tutorialStep); // waits for the call, whose window stays open
			key(-5);
			frames(100, () -> GameState.tutorialStep > 17);
			for (int i = 0; i < 40 && GameState.tutorialActive; i++) {
				key(-5);
				frames(100, () -> GameState.currentPlayer == 0 && GameState.pendingAction < 0);
			}
			assertFalse(GameState.tutorialActive);
			assertEquals(GameState.tutorialScript.length, GameState.tutorialStep);
			frames(3, () -> false);
			assertEquals(4, GameState.currentState);
			assertEquals(1, Rules.getRecordValue(31));
			GameState.postEvent(5, 1000);
			assertFalse(ShopTutorialLogic.hasQueuedMsgBoxes());
			ShopTutorialLogic.startTutorial();
			frames(400, () -> GameState.tutorialPointerActive);
			frames(60, () -> false);
			for (int i = 0; i < 40 && GameState.tutorialActive; i++) {
				key(-5);
				frames(100, () -> GameState.currentPlayer == 0 && GameState.pendingAction < 0);
			}
			assertFalse(GameState.tutorialActive);
			frames(3, () -> false);
			assertEquals(4, GameState.currentState);
		} finally {
			Rules.setRecordField(31, seen);
			GameState.tutorialActive = false;
			ShopTutorialLogic.flushMsgBoxQueue();
			GameState.changeState(4);
			frames(3, () -> false);
			Emu.resume();
		}
	}

	interface Play {
		void run() throws Exception;
	}

	/**
	 * Enters career stage s of venue 0 from the paused loop, with tickets enough, and plays it; then puts back the
	 * stage's score, the experience, the stage type and the avatar the tally placed
	 */
	static void playStage(int s, Play play) throws Exception {
		int coins = GameState.coins, xp = GameState.xpGained, stageType = GameRules.spareCounter;
		CreatureActor avatar = GameState.avatars[0];
		int x = avatar.posX, y = avatar.posY;
		Emu.pause();
		byte[] record = GameState.saveData[GameState.saveSlot].clone();
		try {
			GameState.coins = 1000;
			GameFlow.tryEnterStage(0, s);
			frames(3, () -> false);
			play.run();
		} finally {
			GameState.saveData[GameState.saveSlot] = record;
			Rules.saveRecord(GameState.saveSlot);
			Emu.restoreProgress(coins, xp);
			GameRules.spareCounter = stageType;
			avatar.posX = x;
			avatar.posY = y;
			GameState.changeState(4);
			frames(3, () -> false);
			Emu.resume();
		}
	}

	/**
	 * Career stage 3 is the connect minigame: confirm starts a chain at the cursor, right adds the matching
	 * neighbour, confirm breaks it for (1 + 2) x the rate, whose floating texts end; when the time is up the
	 * debriefing tallies that score.
	 */
	@Test
	public void connectStageIsPlayedByKeysAndTallied() throws Exception {
		playStage(3, () -> {
			assertEquals(37, GameState.currentState);
			int cols = GameState.connectCols;
			for (int i = 0; i < GameState.connectRows * cols; i++) {
				ShopTutorialLogic.setCellData(i, i / cols, i % cols, i % 10, 1 + i % 4);
			}
			ShopTutorialLogic.setCellData(1, 0, 1, 5, 1);
			key(-5);
			key(-4);
			assertEquals(2, GameState.chainLength);
			key(-5);
			frames(400, () -> GameState.connectPhase == 0);
			int score = 3 * GameState.connectConfig[5];
			assertEquals(score, GameState.connectScore);
			frames(25, () -> false);
			assertTrue("the +10/+20 texts end", java.util.Arrays.stream(GameState.floatTime).allMatch(t -> t <= 0));
			GameState.elapsedTime = 1;
			frames(400, () -> GameState.currentState == 42);
			assertEquals(42, GameState.currentState);
			assertEquals(score, GameFlow.getStagePoints());
		});
	}

	/**
	 * Career stage 4 is the stack minigame: once its title is confirmed the bottom row turns up; the confirm key plays the
	 * cursor's card onto a pile top of its face (the card above turns up) and shakes one that matches nothing; OK
	 * turns the next pile card, and OK with the pile used up ends the game: the debriefing tallies the cards played, and
	 * its OK goes back to the stage select.
	 */
	@Test
	public void stackStageIsPlayedByKeysAndTallied() throws Exception {
		playStage(4, () -> {
			assertEquals(38, GameState.currentState);
			int cols = GameState.stackGrid[1];
			int[][] cards = GameState.stackCards;
			int bottom = cards.length - cols;
			key(-5);
			frames(200, () -> cards[bottom][6] == 6 && cards[bottom + 1][6] == 6 && !GameState.memoryAnimating);
			cards[bottom][4] = GameState.discardTop[4];
			key(-5);
			frames(100, () -> cards[bottom][6] == 9 && cards[bottom - cols][6] == 6);
			assertSame(cards[bottom], GameState.discardTop);
			assertEquals(6, cards[bottom - cols][6]);
			cards[bottom + 1][4] = (cards[bottom][4] + 1) % 10;
			cards[bottom + 1][5] = cards[bottom][5] % 4 + 1;
			key(-4);
			assertEquals(1, GameState.cursorCol);
			key(-5);
			frames(100, () -> !GameState.memoryAnimating);
			assertEquals(6, cards[bottom + 1][6]);
			assertSame(cards[bottom], GameState.discardTop);
			key(-2);
			key(-5);
			assertEquals(2, GameState.stackExtraCount);
			assertSame(GameState.stackExtraCards[1], GameState.discardTop);
			GameState.stackExtraCount = GameState.stackGrid[2];
			key(-5);
			frames(100, () -> GameState.currentState == 42);
			assertEquals(42, GameState.currentState);
			assertEquals(2 + GameState.stackGrid[8], GameFlow.getStagePoints());
			frames(600, () -> GameState.tallyStep == 9 && GameState.currentState == 42);
			GameState.roundWinner = null; // as at a start with no match played yet
			key(-7); // the tally's OK: back to the stage select
			assertEquals(21, GameState.currentState);
		});
	}

	/** The colour at the middle of a face-down card's back (card[0], card[1] its top left) in the next frame drawn */
	static int backAt(int[] card) throws Exception {
		Image image = Image.createImage(480, 360);
		Emu.frame(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, card[0] + 24, card[1] + 36, 1, 1);
		return rgb[0];
	}

	/**
	 * The deck equipped in the shop (the 100-ticket one, blue) gives the memory and the stack cards' backs its colour,
	 * the free deck again the slate ones
	 */
	@Test
	public void equippedDeckColoursTheMinigamesCardBacks() throws Exception {
		int owned = GameState.itemStates[8][1];
		int[] backs = new int[3];
		Emu.pause();
		try {
			GameState.changeState(26);
			frames(3, () -> false);
			GameState.postEvent(5, 1703 + 3); // the Decks tab
			GameState.itemStates[8][1] |= 1;
			GameState.postEvent(5, 1503 + 1);
			assertEquals(1, Rules.getRecordValue(49));
			playStage(2, () -> {
				frames(100, () -> GameState.memoryCells[0][6] == 0);
				backs[0] = backAt(GameState.memoryCells[0]);
			});
			playStage(4, () -> backs[1] = backAt(GameState.stackCards[0]));
			Emu.pause();
			ShopTutorialLogic.equipItem(8, 0);
			playStage(2, () -> {
				frames(100, () -> GameState.memoryCells[0][6] == 0);
				backs[2] = backAt(GameState.memoryCells[0]);
			});
		} finally {
			Emu.pause();
			ShopTutorialLogic.equipItem(8, 0);
			GameState.itemStates[8][1] = owned;
			Emu.resume();
		}
		assertEquals(0xFF2860D0, backs[0]);
		assertEquals(0xFF2860D0, backs[1]);
		assertEquals(0xFF506080, backs[2]);
	}
}
