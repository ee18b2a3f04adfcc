import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameFlow's match jobs in the started game: the deal of a quick game, a played card, the round's scores. */
public class MatchFlowTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emu.startPastLoading();
	}

	interface Until {
		boolean done();
	}

	/** Runs game frames as the loop does (keys, update, paint, which moves the cards), one loop frame long each, until done, at most 400 */
	static void frames(Until until) throws Exception {
		Graphics g = Image.createImage(480, 360).getGraphics();
		for (int i = 0; i < 400 && !until.done(); i++) {
			Emu.frame(g);
		}
	}

	static int count;

	/** Presses and releases a key, one frame each */
	static void key(int code) throws Exception {
		GloftUNO3.canvas.keyPressed(code);
		count = 0;
		frames(() -> count++ == 1);
		GloftUNO3.canvas.keyReleased(code);
		count = 0;
		frames(() -> count++ == 1);
	}

	/**
	 * Starts a quick game as the main menu's button does and runs it until the deal is done (action 1) and the first
	 * turn waits for its player (the start card has landed, the last-card call window is over)
	 */
	static void startQuickGame() throws Exception {
		GameState.changeState(4);
		GloftUNO3.canvas.updateFrame();
		GameState.postEvent(5, 1029);
		GloftUNO3.canvas.updateFrame();
		frames(() -> GameState.phase == 1);
		frames(() -> GameState.turnCounter <= 0 && (GameState.activeCard == null || !GameState.activeCard.animating));
	}

	/** Index of the local player's first playable card that asks no colour, or -1 */
	static int playableCard() {
		int i = 0;
		for (Piece p = GameState.handLists[0].head; p != null; p = p.next, i++) {
			if (p.state > 0 && !p.dimmed && p.kind < 13) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void quickGameIsDealtAndPlayedAndScored() throws Exception {
		Emu.pause();
		try {
			int index = -1;
			for (int deal = 0; deal < 10 && index < 0; deal++) {
				startQuickGame();
				assertEquals(13, GameState.currentState);
				int[][] plates = { { 379, 334 }, { 119, 214 }, { 379, 54 }, { 339, 214 } };
				for (int seat = 0; seat < 4; seat++) {
					assertEquals("hand " + seat, 7, GameState.handLists[seat].getSize());
					// its avatar, at which its panel (power meter, turn marker) is drawn, stands by its name plate, set up to be drawn
					CreatureActor a = GameState.avatars[seat];
					assertArrayEquals(new int[] { plates[seat][0], plates[seat][1], 0 }, new int[] { a.posX, a.posY, a.animState });
				}
				assertEquals(1, GameState.discardList.getSize());
				assertEquals(108 - 28 - 1, GameState.drawPile.getSize());
				assertEquals(0, GameState.currentPlayer);
				index = playableCard();
			}
			assertTrue(index >= 0);

			// right moves the cursor over the hand from its first card, fire plays the card under it
			Piece card = GameState.handLists[0].getNodeAt(index);
			for (int i = 0; i < index; i++) {
				key(-4);
			}
			key(-5);
			frames(() -> GameState.currentPlayer != 0);
			assertNotEquals(0, GameState.currentPlayer);
			assertSame(card, GameState.discardList.tail);
			assertEquals(6, GameState.handLists[0].getSize());

			// the round's end adds the cards left in each hand to the scores and ranks the lowest first
			int[] expected = GameState.scores.clone();
			int best = 0;
			for (int seat = 0; seat < 4; seat++) {
				for (Piece p = GameState.handLists[seat].head; p != null; p = p.next) {
					expected[seat] += GameFlow.cardScore(p.kind) + 1;
				}
				best = expected[seat] < expected[best] ? seat : best;
			}
			GameState.roundWinner = GameState.players[0];
			GameFlow.computeRoundScores();
			assertArrayEquals(expected, GameState.scoresAfterHands);
			assertEquals(1, GameState.finalPlaces[best]);
		} finally {
			// back to the main menu (a state kept from the start may be one a pending change was leaving)
			GameState.changeState(4);
			GloftUNO3.canvas.updateFrame();
			Emu.resume();
		}
	}
}
