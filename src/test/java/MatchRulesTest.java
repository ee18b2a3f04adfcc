import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match rules (Rules, GameRules, Cursor, Piece, NodeList) in a quick game of the started program: the loop is
 * paused and its frames and key samples are run here; hands are dealt from the game's own draw pile.
 */
public class MatchRulesTest {

	static final int FIRE = -5, UP = -1;

	@BeforeClass
	public static void startGame() throws Exception {
		Emu.startPastLoading();
	}

	/** Back to the main menu, then the loop runs again */
	@AfterClass
	public static void leaveMatch() throws Exception {
		GameState.changeState(4);
		GloftUNO3.canvas.updateFrame();
		Emu.resume();
	}

	/** A quick game as the main menu starts it past the tutorial offer, run until the deal is done and seat 0 plays */
	@Before
	public void newMatch() throws Exception {
		Emu.pause();
		GameState.changeState(4);
		GloftUNO3.canvas.updateFrame();
		GameState.postEvent(5, 1029);
		frames(1);
		// until the last dealt card has landed too: one moved off its hand in flight would hold the turn for good
		for (int i = 0; i < 300 && (GameState.phase != 1 || GameState.activeCard != null && GameState.activeCard.animating); i++) {
			frames(1);
		}
		assertEquals(1, GameState.phase);
		assertEquals(0, GameState.currentPlayer);
		fixed = new boolean[4];
	}

	/**
	 * Frames as the loop runs them: update, then paint (the card moves advance in the paint), each one loop frame long
	 * (the timers, e.g. the last-card call's, count the frame time a real paint would have measured)
	 */
	static void frames(int n) throws Exception {
		if (GameLoopBase.currentGraphics == null) {
			GameLoopBase.currentGraphics = Image.createImage(480, 360).getGraphics();
		}
		for (int i = 0; i < n; i++) {
			GameLoopBase.frameDeltaMs = GameLoopBase.frameDelay;
			GloftUNO3.canvas.updateFrame();
			GloftUNO3.canvas.drawFrame();
		}
	}

	/** Runs frames until seat is to play (the player's seat: and the match waits for it), at most 400 */
	static void untilTurn(int seat) throws Exception {
		for (int i = 0; i < 400 && !(GameState.currentPlayer == seat && GameState.phase == 1
				&& (seat > 0 || GameState.turnCounter <= 0 && GameState.pendingAction < 0)); i++) {
			frames(1);
		}
		assertEquals(seat, GameState.currentPlayer);
	}

	/** A key press the way a frame samples it, then its release */
	static void key(int code) throws Exception {
		GloftUNO3.canvas.keyPressed(code);
		GloftUNO3.canvas.updateKeyState();
		frames(1);
		GloftUNO3.canvas.keyReleased(code);
		GloftUNO3.canvas.updateKeyState();
		GloftUNO3.canvas.updateKeyState();
	}

	static int find(NodeList list, int kind, int colour) {
		for (int i = 0; i < list.getSize(); i++) {
			if (list.getNodeAt(i).kind == kind && list.getNodeAt(i).variant == colour) {
				return i;
			}
		}
		return -1;
	}

	/** Seats whose hand the test has set; the others only lend cards */
	static boolean[] fixed = new boolean[4];

	/**
	 * Index of a card in the draw pile; one held elsewhere is swapped there for the pile's first card, one under the
	 * discard pile's top (the deal's first card) is put back there
	 */
	static int pull(int kind, int colour) {
		int under = find(GameState.discardList, kind, colour);
		if (find(GameState.drawPile, kind, colour) < 0 && under >= 0 && under < GameState.discardList.getSize() - 1) {
			NodeList.moveNode(GameState.discardList, under, GameState.drawPile, GameState.drawPile.getSize());
		}
		for (int seat = 0; seat < 4 && find(GameState.drawPile, kind, colour) < 0; seat++) {
			NodeList lane = GameState.handLists[seat];
			int at = find(lane, kind, colour);
			if (!fixed[seat] && at >= 0) {
				NodeList.moveNode(lane, at, GameState.drawPile, GameState.drawPile.getSize());
				Piece first = GameState.drawPile.head;
				lane.containsId(first.kind, first.variant);
				NodeList.moveNode(GameState.drawPile, 0, lane, lane.cursor);
			}
		}
		int at = find(GameState.drawPile, kind, colour);
		assertTrue(at >= 0);
		return at;
	}

	/** Gives seat a hand of (kind, colour) pairs from the draw pile, sorted in as the deal does; the old hand goes back */
	static Cursor hand(int seat, int... cards) {
		NodeList lane = GameState.handLists[seat];
		fixed[seat] = true;
		while (lane.getSize() > 0) {
			NodeList.moveNode(lane, 0, GameState.drawPile, GameState.drawPile.getSize());
		}
		for (int i = 0; i < cards.length; i += 2) {
			int at = pull(cards[i], cards[i + 1]);
			lane.containsId(cards[i], cards[i + 1]);
			NodeList.moveNode(GameState.drawPile, at, lane, lane.cursor);
		}
		Cursor p = GameState.players[seat];
		p.selectPiece(lane.getNodeAt(0));
		p.updateMoveFlags(GameState.targetKind, GameState.targetVariant);
		return p;
	}

	/** Puts a pile card on the discard pile as the card in play */
	static void top(int kind, int colour) {
		NodeList.moveNode(GameState.drawPile, pull(kind, colour), GameState.discardList,
				GameState.discardList.getSize());
		GameState.targetKind = kind;
		GameState.targetVariant = colour;
	}

	/** Seat 0 selects its card and plays it with fire */
	static Piece play(int kind, int colour) throws Exception {
		Cursor p = GameState.players[0];
		Piece card = p.lane.getNodeAt(find(p.lane, kind, colour));
		p.selectPiece(card);
		key(FIRE);
		return card;
	}

	/** Presses a button of the match layout the way the GUI reports it */
	static void button(int item) throws Exception {
		GuiHandlers.handleMatchEvent(5, item);
		frames(1);
	}

	@Test
	public void onlyMatchingColourKindOrWildPlays() throws Exception {
		top(5, 1);
		Cursor p = hand(0, 3, 2, 5, 2, 8, 1, 13, 0, 9, 4);
		untilTurn(0);
		assertTrue(p.lane.getNodeAt(find(p.lane, 5, 2)).state > 0);
		assertTrue(p.lane.getNodeAt(find(p.lane, 13, 0)).state > 0);
		Piece wrong = play(3, 2);
		assertEquals(5, p.lane.getSize());
		assertNotSame(wrong, GameState.discardList.tail);
		Piece right = play(8, 1);
		assertSame(right, GameState.discardList.tail);
		assertEquals(4, p.lane.getSize());
		assertEquals(8, GameState.targetKind);
	}

	@Test
	public void actionCardsReverseSkipAndDraw() throws Exception {
		top(7, 1);
		hand(0, 10, 1, 4, 4, 6, 4);
		hand(1, 3, 3, 6, 3);
		hand(3, 2, 2, 9, 2);
		untilTurn(0);
		play(10, 1);
		untilTurn(3);
		assertFalse(GameRules.clockwise);

		newMatch();
		top(7, 1);
		hand(0, 11, 1, 4, 4);
		Cursor skipped = hand(1, 3, 3, 6, 3);
		untilTurn(0);
		play(11, 1);
		untilTurn(2);
		assertEquals(2, skipped.lane.getSize());

		// Draw two: the next seat draws 2; where the stage allows stacking (GameRules.marked) it plays its own on
		newMatch();
		top(7, 1);
		hand(0, 12, 1, 12, 4, 4, 4);
		Cursor next = hand(1, 3, 3, 6, 3);
		untilTurn(0);
		play(12, 1);
		untilTurn(2);
		assertEquals(4, next.lane.getSize());
		int marked = GameRules.marked;
		try {
			newMatch();
			GameRules.marked = 1;
			top(7, 1);
			hand(0, 12, 1, 4, 4, 4, 3);
			Cursor stacker = hand(1, 12, 2, 6, 3);
			Cursor payer = hand(2, 3, 3, 5, 3);
			untilTurn(0);
			play(12, 1);
			untilTurn(3);
			assertEquals(1, stacker.lane.getSize());
			assertEquals(6, payer.lane.getSize());
		} finally {
			GameRules.marked = marked;
		}

		// Wild draw four (only without a card of the colour in play): the next seat draws 4 and loses its turn
		newMatch();
		top(7, 1);
		Cursor wild = hand(0, 14, 0, 4, 4, 6, 4);
		next = hand(1, 3, 3, 6, 3);
		next.difficulty = 2;
		untilTurn(0);
		play(14, 0);
		button(26);
		untilTurn(2);
		assertTrue(wild.legalWildPlay);
		assertEquals(6, next.lane.getSize());
	}

	/** Career venue 1, its second stage (two players, stacking): two hands are dealt; a draw-two on the player's adds up */
	@Test
	public void careerTwoSeatStageStacksDrawTwo() throws Exception {
		int coins = GameState.coins, xp = GameState.xpGained;
		try {
			GameState.coins = 100;
			GameFlow.tryEnterStage(0, 1);
			for (int i = 0; i < 400 && !(GameState.phase == 1 && GameState.handLists[1].getSize() == 0
					&& (GameState.activeCard == null || !GameState.activeCard.animating)); i++) {
				frames(1);
			}
			assertEquals(0, GameState.handLists[1].getSize() + GameState.handLists[3].getSize());
			assertTrue(GameState.handLists[2].getSize() > 0);
			top(7, 1);
			Cursor player = hand(0, 12, 1, 4, 4, 6, 4);
			Cursor other = hand(2, 12, 2, 3, 3);
			untilTurn(0);
			play(12, 1);
			for (int i = 0; i < 400 && player.lane.getSize() < 6; i++) {
				frames(1);
			}
			assertEquals(1, other.lane.getSize());
			assertEquals(6, player.lane.getSize());
		} finally {
			Emu.restoreProgress(coins, xp);
		}
	}

	/** A power (here freeze: the other seats' hands freeze) fires when a played card fills its meter, not before */
	@Test
	public void powerFiresAtItsThreshold() throws Exception {
		int threshold = GameState.tokenMeterMax[2 + 1];
		top(7, 1);
		Cursor p = hand(0, 4, 1, 5, 1);
		untilTurn(0);
		p.activePower = 1;
		p.powerProgress = threshold - GameState.tokenMeterMax[1] - 1;
		play(4, 1);
		frames(2);
		assertTrue(p.powerProgress > threshold - GameState.tokenMeterMax[1] - 1);
		assertEquals(0, GameState.players[3].slowTurns);

		newMatch();
		top(7, 1);
		p = hand(0, 4, 1, 5, 1);
		untilTurn(0);
		p.activePower = 1;
		p.powerProgress = threshold - GameState.tokenMeterMax[0];
		play(4, 1);
		frames(2);
		assertEquals(0, p.powerProgress);
		assertEquals(3, GameState.players[3].slowTurns);
	}

	/** The colour is picked by keys (right moves the focus from the first colour, fire takes it), twice in a row */
	@Test
	public void wildAsksForAColour() throws Exception {
		for (int pick = 0; pick < 2; pick++) {
			if (pick > 0) {
				newMatch();
			}
			top(7, 1);
			hand(0, 13, 0, 4, 4, 6, 4);
			untilTurn(0);
			play(13, 0);
			frames(1);
			assertEquals(4, GameState.phase);
			for (int i = 0; i < 20 && GameState.colorPickStep == 0; i++) {
				frames(1);
			}
			key(-4);
			String marked = GameState.elementTexts[10][GameState.inputMap[GameState.pressedButton][1]];
			key(FIRE);
			for (int i = 0; i < 100 && GameState.phase == 4; i++) {
				frames(1);
			}
			assertEquals(2, GameState.targetVariant);
			assertEquals(marked, Rules.getHintText(2));
			assertEquals(2, GameState.discardList.tail.variant);
		}
	}

	@Test
	public void drawnPlayableCardIsPlayedOrKept() throws Exception {
		for (int keep = 0; keep < 2; keep++) {
			if (keep > 0) {
				newMatch();
			}
			top(7, 1);
			Cursor p = hand(0, 3, 2, 4, 4);
			NodeList.moveNode(GameState.drawPile, pull(13, 0), GameState.drawPile, 0);
			Piece drawn = GameState.drawPile.head;
			untilTurn(0);
			key(UP);
			key(FIRE);
			frames(1);
			assertEquals(3, p.lane.getSize());
			assertEquals(19, GameState.phase);
			// the focus starts on Play; right moves it to Skip, on its right; fire presses the focused one
			int x = GameState.elements[10][GameState.inputMap[GameState.pressedButton][1]][2];
			if (keep > 0) {
				key(-4);
				assertTrue(GameState.elements[10][GameState.inputMap[GameState.pressedButton][1]][2] > x);
			}
			key(FIRE);
			for (int i = 0; i < 100 && GameState.phase == 19; i++) {
				frames(1);
			}
			assertFalse(Rules.isButtonVisible(10, 23) || Rules.isButtonVisible(10, 25));
			if (keep > 0) {
				assertTrue(p.lane.indexOf(drawn) >= 0 && p.lane.getNodeAt(p.lane.indexOf(drawn)) == drawn);
				untilTurn(1);
			} else {
				assertSame(drawn, GameState.discardList.tail);
				assertEquals(2, p.lane.getSize());
			}
		}
		// Draw rule 2 draws past a card that does not play to one that does, and offers that one
		newMatch();
		top(7, 1);
		Cursor p = hand(0, 3, 2, 4, 4);
		NodeList.moveNode(GameState.drawPile, pull(13, 0), GameState.drawPile, 0);
		Piece drawn = GameState.drawPile.head;
		int miss = 1;
		while (GameState.drawPile.getNodeAt(miss).kind == 7 || GameState.drawPile.getNodeAt(miss).variant == 1
				|| GameState.drawPile.getNodeAt(miss).kind > 12) {
			miss++;
		}
		NodeList.moveNode(GameState.drawPile, miss, GameState.drawPile, 0);
		GameState.drawRule = 2;
		try {
			untilTurn(0);
			key(UP);
			key(FIRE);
			frames(1);
			assertEquals(4, p.lane.getSize());
			assertEquals(19, GameState.phase);
			assertSame(drawn, p.lane.getNodeAt(p.selectedIndex));
		} finally {
			GameState.drawRule = 0;
		}
	}

	@Test
	public void missedLastCardCallIsCaught() throws Exception {
		top(7, 1);
		Cursor p = hand(0, 6, 1, 4, 4);
		hand(1, 9, 1, 3, 3); // a dealt reverse or skip would not pass the turn on to seat 2
		untilTurn(0);
		play(6, 1);
		lastCardThenFire(false);
		untilTurn(2);
		assertEquals(1, p.lane.getSize());
		newMatch();
		// The first career match forces one computer seat to miss its call (Rules.shouldForceMissUno)
		int mode = GameRules.mode, group = GameRules.groupIndex, played = GameState.matchesPlayed;
		try {
			GameRules.mode = 1;
			GameRules.groupIndex = 0;
			GameState.matchesPlayed = 0;
			top(7, 1);
			p = hand(0, 6, 1, 4, 4);
			Cursor ai = hand(1, 9, 1, 3, 3);
			untilTurn(0);
			play(6, 1);
			lastCardThenFire(true);
			for (int i = 0; i < 400 && GameState.currentPlayer != 2; i++) {
				frames(1);
			}
			assertEquals(1, p.lane.getSize());
			assertEquals(1, ai.lane.getSize());
			assertTrue(ai.hintShown);
			GuiHandlers.handleMatchBackEvent(5, 2);
			for (int i = 0; i < 100 && ai.lane.getSize() == 1; i++) {
				frames(1);
			}
			assertEquals(3, ai.lane.getSize());
		} finally {
			GameRules.mode = mode;
			GameRules.groupIndex = group;
			GameState.matchesPlayed = played;
		}
	}

	/**
	 * The player's last card opened the window with the key focus on its button. Once it closes, without a call (5 s)
	 * or by one (fire), the focus goes: fire while the next seat plays presses nothing (it caught the player)
	 */
	static void lastCardThenFire(boolean call) throws Exception {
		frames(1);
		assertEquals(5, GameState.phase);
		if (call) {
			key(FIRE);
		}
		untilTurn(1);
		assertEquals(-1, GameState.pressedButton);
		key(FIRE);
	}

	@Test
	public void computerSeatPlaysALegalCard() throws Exception {
		top(7, 1);
		hand(0, 6, 1, 4, 4, 5, 4);
		Cursor ai = hand(1, 3, 2, 9, 1, 5, 3, 2, 4);
		untilTurn(0);
		play(6, 1);
		untilTurn(2);
		assertEquals(3, ai.lane.getSize());
		assertEquals(9, GameState.discardList.tail.kind);
		assertEquals(1, GameState.discardList.tail.variant);
	}

	/** A jump-in stage (GameRules.mode2): the player's button plays the card identical to the one just played */
	@Test
	public void jumpInPlaysTheIdenticalCard() throws Exception {
		GameRules.mode2 = 1;
		try {
			top(3, 1);
			Cursor p = hand(0, 3, 1, 5, 1, 4, 3, 7, 2);
			Piece same = p.lane.getNodeAt(find(p.lane, 5, 1));
			hand(1, 5, 1, 9, 4);
			hand(2, 9, 2, 9, 3);
			hand(3, 8, 2, 8, 3);
			untilTurn(0);
			play(3, 1);
			for (int i = 0; i < 400 && GameState.pressedButton != 10; i++) {
				frames(1);
			}
			GuiHandlers.handleMatchBackEvent(5, 0);
			for (int i = 0; i < 100 && p.lane.getSize() > 2; i++) {
				frames(1);
			}
			assertSame(same, GameState.discardList.tail);
			assertEquals(2, p.lane.getSize());
			assertTrue(find(p.lane, 4, 3) >= 0 && find(p.lane, 7, 2) >= 0);
		} finally {
			GameRules.mode2 = 0;
		}
	}

	@Test
	public void emptyHandEndsRoundAndSavesScores() throws Exception {
		top(7, 1);
		Cursor p = hand(0, 8, 1);
		GameState.highScore = 0;
		untilTurn(0);
		play(8, 1);
		for (int i = 0; i < 20 && GameState.phase != 2; i++) {
			frames(1);
		}
		assertSame(p, GameState.roundWinner);
		assertEquals(2, GameState.phase);
		RecordStore store = RecordStore.openRecordStore("UNO", false);
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(1, Rules.readInt(saved, GameState.recordDataOffset + 4 * GameState.highScoreKey));
	}

	/**
	 * A knockout's round end (before its last round) names the seat that placed last, with the most points, and the next
	 * round is dealt without it, its place on the table empty; the other seats play on
	 */
	@Test
	public void knockoutPutsOutTheSeatItNames() throws Exception {
		int stageType = GameRules.spareCounter;
		GameRules.spareCounter = 3;
		try {
			top(7, 1);
			hand(0, 8, 1);
			GameState.scores[2] = 500;
			untilTurn(0);
			play(8, 1);
			for (int i = 0; i < 20 && GameState.phase != 2; i++) {
				frames(1);
			}
			assertEquals(GameState.playerNames[2].toUpperCase() + " IS OUT", GameState.elementTexts[41][1]);
			for (int i = 0; i < 400 && !(GameRules.resultCode == 1 && GameState.phase == 1); i++) {
				frames(1);
			}
			assertEquals(2, GameState.players[2].turnState);
			assertEquals(1, GameState.players[1].turnState);
			assertEquals(1, GameState.players[3].turnState);
			short[] plate = GameState.elements[10][13 + 2];
			int[] board = new int[plate[5] * plate[6]];
			GameState.boardImage.getRGB(board, 0, plate[5], plate[2], plate[3], plate[5], plate[6]);
			for (int i = 0; i < board.length; i++) {
				assertEquals("board at the plate of the seat out", board[0], board[i]);
			}
		} finally {
			GameRules.spareCounter = stageType;
		}
	}
}
