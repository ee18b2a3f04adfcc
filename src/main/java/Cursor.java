/**
 * Holds one seat's lane of pieces and its turn state, and runs that seat's side of play against
 * the shared static GameState, GameRules and Rules. A turn opens with beginTurn, which resets the
 * per-turn flags, counts down the slow and shield timers and calls updateMoveFlags to mark which
 * pieces may be played. releaseTurn closes the turn by rerunning that scan with waitingForMove
 * cleared. Pieces enter the lane through placePiece, used by playMoves and playUntilEnd, which
 * takes them off GameState.drawPile; they leave through applyMove onto GameState.discardList.
 * chooseMove weighs the lane against seat 0's hand and the neighbours' counts to pick a lane
 * position, and each applied move feeds powerProgress until checkPowerTrigger fires the armed
 * power on the other seats.
 */
class Cursor implements LayoutConstants, ScreenConstants {

    /**
     * This seat's pieces; every scan, draw and play in this class reads or changes it, and
     * chooseMove reports its pick through lane.cursor.
     */
    public NodeList lane;
    public boolean hasMoved = false;
    /**
     * playMoves and playUntilEnd add to GameState.moveCounter only while this is 0, and the power
     * methods pass over any seat whose value is 2.
     */
    public int turnState;
    /**
     * Index into GameState.players and GameState.redraw; only seat 0 gets the turn sound, the
     * first-piece selection after drawing, and icon refreshes in updateMoveFlags.
     */
    public int playerIndex;
    /**
     * Avatar index, used only by playMoves for its single-draw notice.
     */
    public int slotIndex;
    /**
     * Set by beginTurn and cleared by releaseTurn; the ordinary branch of updateMoveFlags marks
     * pieces playable only while it is set, so the scan in releaseTurn leaves that branch with
     * every piece at state 0.
     */
    public boolean waitingForMove;
    /**
     * True when the lane held fewer than two pieces right after a draw; startPowerup also sets it.
     */
    public boolean lastMoveWasShort;
    public boolean turnStarted = false;
    /**
     * Cleared in beginTurn outside mode 2 and after each applyMove in mode 2; for seat 0 in mode 2
     * a set value keeps beginTurn from enabling Rules button 32.
     */
    public boolean hintShown;
    /**
     * While this or either cancel flag is set, the ordinary branch of updateMoveFlags marks
     * nothing playable.
     */
    public boolean blockedByCancel;
    /**
     * Under marked rules a pending left cancel makes chooseMove spend the flag and search for kind
     * 12, checked before the right flag, which searches for kind 14.
     */
    public boolean canCancelLeft;
    public boolean wasFrozen;
    /**
     * When set, the marked-rules branch of updateMoveFlags leaves every piece unplayable.
     */
    public boolean lockedTarget;
    public boolean canCancelRight;
    /**
     * Set by chooseMove when the lane has no piece of the requested variant; it then lets kind 14
     * be picked without the weightsMidB roll.
     */
    public boolean forcedMove;
    public boolean canAct;
    public boolean canSkip;
    /**
     * Set by GameState.applyCard when this seat plays a wild draw four: true when the hand held no
     * card of the colour in play, so a challenge against it fails.
     */
    public boolean legalWildPlay;
    /**
     * Lane position of the highlighted piece, -1 when none; kept by setSelected through
     * lane.indexOf.
     */
    public int selectedIndex;
    /**
     * Lane position of the node that applyMove removes; beginTurn resets it to -1.
     */
    public int lastIndex;
    /**
     * Number of pieces the last updateMoveFlags marked with state 1.
     */
    public int matchCount;
    /**
     * Starts true on each scan and is cleared only by a match in the moved or marked branch, or by
     * skipScan; beginTurn reacts to a true value by calling onPowerEnd(3).
     */
    public boolean noMatchFound;
    public boolean skipScan;
    /**
     * Set by beginTurn so the next scan also picks a selection; that scan clears it, so selection
     * is chosen once per turn.
     */
    public boolean needsRescan;
    /**
     * Plays made this turn, counted by applyMove and folded into maxTurnMoves by endTurnCount.
     */
    public int turnMoveCount;
    public int maxTurnMoves;
    /**
     * Variant from 1 to 4 that chooseMove picks alongside a kind 13 or 14 piece; reset to 0 at the
     * start of each call.
     */
    public int chosenIndex;
    public int[] pointBuckets = new int[5];
    public boolean[] bucketFlags = new boolean[5];
    /**
     * Meter filled by addRandomPoints; activePower -1 means no power is armed, and powerRepeats
     * makes a fresh power be drawn with randomRange(0, 5) each time one fires.
     */
    public int powerProgress;
    public int activePower = -1;
    public boolean powerRepeats = false;
    /**
     * While above 0, the freeze, rush, blind and steal powers pass over this seat and show pile
     * sprite 0 instead; beginTurn lowers it after its scan.
     */
    public int freezeTurns;
    /**
     * Set to 3 by the freeze power after lane.blockAll; tickFreeze lowers it each beginTurn and
     * calls lane.resetNodes when it reaches 0, so the third turn start after the freeze frees the
     * lane.
     */
    public int slowTurns;
    /**
     * Index 0 to 2 into the three-entry weight tables below.
     */
    public int difficulty;
    /**
     * Makes updateMoveFlags mark every piece playable and lets chooseMove fall back to a random
     * lane position instead of -1.
     */
    public boolean forceRandomMove;
    public int rewardA;
    public int rewardB;
    public int rewardC;
    public int rewardD;
    public int rewardE;
    public int rewardF;
    public int rewardG;
    int laneLimitA = 5;
    int laneLimitB = 5;
    /** Score multiplier shown in percent on the tally while GameState.showMultiplier is set */
    int scoreRatio;
    public boolean paused = false;
    public boolean ready;
    /**
     * Percent chances per difficulty level, compared in chooseMove against
     * GameDebug.randomRange(0, 100).
     */
    static final int[] weightsSafe = {0, 40, 100};
    static final int[] weightsMixed = {50, 30, 0};
    static final int[] weightsHigh = {50, 80, 100};
    static final int[] weightsBalanced = {20, 70, 100};
    static final int[] weightsLowA = {0, 40, 100};
    static final int[] weightsLowB = {100, 0, 0};
    static final int[] weightsMidA = {50, 80, 100};
    static final int[] weightsMidB = {60, 50, 30};
    static final int[] weightsUpA = {0, 70, 100};
    static final int[] weightsUpB = {90, 0, 0};
    static final int[] weightsMidC = {60, 30, 10};
    static final int[] weightsTop = {100, 70, 30};
    public static boolean debugMode = false;

    public Cursor() {

    }

    /**
     * Counts the lane's nodes, by getSize for seat 0 and by walking the linked list from head for
     * every other seat.
     */
    public int countPieces() {
        int count = 0;
        if (this.playerIndex != 0) {
            for (Piece head = this.lane.head; head != null; head = head.next) {
                count++;
            }
        } else {
            count = this.lane.getSize();
        }
        return count;
    }

    /**
     * Ends this seat's turn: restores the avatar's depth to the seat icon unless startPowerup has
     * pinned it at 11, clears waitingForMove before rescanning so no piece stays marked playable
     * by the ordinary rules, stops scrolling and clears GameRules.spareFlag.
     */
    public void releaseTurn() {
        if (GameState.avatars[GameState.seatOf(playerIndex)].getDepth() != 11) {
            GameState.avatars[GameState.seatOf(playerIndex)].setDepth(GameState.seatIcons[GameState.seatOf(playerIndex)]);
        }
        this.waitingForMove = false;
        updateMoveFlags(GameState.targetKind, GameState.targetVariant);
        Piece.scrolling = false;
        GameState.redraw[this.playerIndex] = true;
        if (GameRules.spareFlag) {

        }
        GameRules.spareFlag = false;

    }

    /**
     * Opens this seat's turn. tickFreeze runs before the scan so a lane unblocked this turn is
     * scanned afresh, the per-turn flags are reset before updateMoveFlags so the ordinary branch
     * can mark pieces, and freezeTurns is lowered only after the scan.
     */
    public void beginTurn() {
        GameState.turnCounter++;
        // Depth 11 is left alone, as in releaseTurn, so a seat set up by startPowerup keeps it.
        if (GameState.avatars[GameState.seatOf(playerIndex)].getDepth() != 11) {
            GameState.avatars[GameState.seatOf(playerIndex)].setDepth(4);
        }
        tickFreeze();
        this.turnStarted = false;
        this.waitingForMove = true;
        this.needsRescan = true;
        this.skipScan = false;
        this.canAct = false;
        this.canSkip = false;
        this.noMatchFound = false;
        if (!GameRules.isMode2()) {
            this.hintShown = false;
        }
        this.lastIndex = -1;
        updateMoveFlags(GameState.targetKind, GameState.targetVariant);
        if (this.noMatchFound) {
            onPowerEnd(3);
        }
        if (GameState.fastMode) {
            GameState.needsRepaint = true;
        } else {
            GameState.redraw[this.playerIndex] = true;
        }
        // Seat 0 gets the turn sound outside mode 3; in mode 2 it also clears spareFlag2 and
        // re-enables button 32 unless spareFlag or hintShown holds, while other seats in mode 2
        // re-enable it only while spareFlag2 is clear.
        if (playerIndex == 0) {
            if (GameRules.mode != 3) {
                GameState.playSound(29, false);
            }
            if (GameRules.isMode2()) {
                GameRules.spareFlag2 = false;
            }
            if (GameRules.isMode2() && !GameRules.spareFlag && !this.hintShown) {
                Rules.setButtonEnabled(32, 0, true);
                Rules.setLayerVisibleRaw(32, 1, false);
            }
        }
        else if ((GameRules.isMode2()) && !GameRules.spareFlag2) {
            Rules.setButtonEnabled(32, 0, true);
        }
        if (this.freezeTurns > 0) {
            this.freezeTurns--;
            // The 2 set by activateShieldPower lasts through two of this seat's turn starts; on
            // reaching 0 the hint animation is cleared only if it is still 18 + playerIndex.
            if (this.freezeTurns == 0 && GameState.hints[this.playerIndex].getAnimation() == 18 + playerIndex) {
                GameState.hints[this.playerIndex].setAnimation(-1, -1);
            }
        }
    }

    /**
     * Draws count pieces into the lane, one placePiece call each with its place in the batch so
     * the animations stagger, and returns the last piece drawn, or the lane's first node when
     * count is 0. Two or more draws show an effect sprite and, for seat 0 with nothing selected,
     * select and scroll to the first piece; exactly one draw notifies avatar slotIndex.
     */
    public Piece playMoves(int count) {
        Piece piece = this.lane.getNodeAt(0);

        for (int idx = 0; idx < count; idx++) {
            piece = placePiece(this.lane, idx);
            // A draw adds to moveCounter only outside mode 3, on a seat whose turnState is 0, and
            // once phase has left 0.
            if (GameRules.mode != 3 && this.turnState == 0) {
                if (GameState.phase != 0) {
                    GameState.moveCounter++;
                }
            }
        }

        this.lastMoveWasShort = this.lane.getSize() < 2;

        if (count >= 2) {
            Rules.showEffectSprite(this.playerIndex, count);

            if (this.playerIndex == 0 && this.selectedIndex == -1) {
                selectPiece(this.lane.getNodeAt(0));
            }
        }
        this.lane.computeOffsets();
        if (count == 1) {
            GameState.avatars[this.slotIndex].notify(20, false);
        }
        return piece;
    }

    /**
     * Draws one piece at a time until the drawn piece can be played and returns it; unlike
     * playMoves it counts moves without checking GameState.phase.
     */
    public Piece playUntilEnd() {
        int count = 0;
        Piece piece;
        // Keep drawing until a piece that can be played comes up
        do {
            piece = placePiece(this.lane, count);
            if (GameRules.mode != 3 && this.turnState == 0) {
                GameState.moveCounter++;
            }
            count++;
        } while (!NodeList.sameValue(piece.kind, GameState.targetKind) && piece.variant != GameState.targetVariant && piece.kind != 13 && piece.kind != 14);

        this.lastMoveWasShort = this.lane.getSize() < 2;
        // The do-while runs at least once, so count is at least 1 here.
        if (count >= 1) {
            if (this.playerIndex == 0 && this.selectedIndex == -1) {
                selectPiece(this.lane.getNodeAt(0));
            }
        }
        this.lane.computeOffsets();
        GameState.redraw[this.playerIndex] = true;
        return piece;

    }

    /**
     * Moves one piece from the draw pile, at the position Rules.findPlayableIndex gives, into the
     * given lane and starts its entry animation.
     */
    public static Piece placePiece(final NodeList lane, int index) {
        final int playable = Rules.findPlayableIndex(false);

        final Piece piece = GameState.drawPile.getNodeAt(playable);

        // The result is not used; the call is made for the lane.cursor it leaves, which becomes
        // the insertion point.
        lane.containsId(piece.kind, piece.variant);
        final int cursor = lane.cursor;

        NodeList.moveNode(GameState.drawPile, playable, lane, cursor);
        if (GameState.phase != 0) {
            // Delay grows by 7 per place in the batch: index 0 gives 1, index 2 gives 15. In phase
            // 0 the delay is left as it was.
            piece.delay = 7 * index + 1;
        }

        if (GameState.skipAnim) {
            piece.enter(true, 6, GameState.drawPile.mode, lane);
        } else {
            piece.enter(true, 7, GameState.drawPile.mode, lane);
        }
        GameState.activeCard = piece;
        // The pile's last piece was just taken, so the discard pile below its top goes back to it.
        if (GameState.drawPile.head == null) {
            GameFlow.moveDiscardToDrawPile();
        }
        return piece;
    }

    /**
     * Picks the lane position to play on the given kind and variant, returning lane.cursor after a
     * successful lane search, since the searches leave their find there, or -1 when nothing fits
     * and forceRandomMove is off. Rolls use the weight tables at this seat's difficulty.
     */
    public int chooseMove(int kind, int variant) {
        int n3 = 0;
        this.chosenIndex = 0;
        this.forcedMove = !this.lane.hasTypeAt(variant, 0, false);
        int n = 0;

        // A pending cancel under marked rules overrides every other choice: the left flag is spent
        // first and searches kind 12, otherwise the right flag searches kind 14.
        if (GameRules.isMarked() && (this.canCancelLeft || this.canCancelRight)) {
            if (this.canCancelLeft) {
                this.canCancelLeft = false;
                this.lane.hasIdAt(12, 0, true);
            } else if (this.canCancelRight) {
                this.canCancelRight = false;
                this.lane.hasIdAt(14, 0, true);
            }
            return this.lane.cursor;
        }

        // Under moved rules the move state is reset and only an exact match of the target's kind
        // and variant is searched.
        if (GameRules.isMoved()) {
            GameRules.resetMove();
            this.lane.hasExactMatch(GameState.targetKind, GameState.targetVariant, true);
            return this.lane.cursor;
        }

        // Looks for a seat with fewer pieces than the forward neighbour by stepping three seats on
        // from it in the current direction. Each candidate is compared with n3, the forward
        // neighbour's count, not with the best so far, so with counts 5, then 3, 4, 6 the seat
        // with 4 is kept.
        int neighborForward = GameRules.neighborForward();
        int candidate = GameRules.neighborForward();
        n3 = GameState.players[neighborForward].lane.getSize();
        for (int i = 0; i < 3; ++i) {
            candidate = GameRules.nextIndex(candidate, GameRules.clockwise);
            if (GameState.players[candidate].lane.getSize() < n3) {
                neighborForward = candidate;
            }
        }

        // b2 marks the forward neighbour as holding the fewest pieces, subject to a weightsLowA
        // roll, and a weightsLowB roll clears it when that neighbour is seat 0; b3 is built the
        // same way for the backward neighbour.
        boolean b2 = neighborForward == GameRules.neighborForward() && GameDebug.randomRange(0, 100) < weightsLowA[this.difficulty];
        if (GameRules.neighborForward() == 0 && GameDebug.randomRange(0, 100) < weightsLowB[this.difficulty]) {
            b2 = false;
        }
        boolean b3 = neighborForward == GameRules.neighborBackward() && GameDebug.randomRange(0, 100) < weightsLowA[this.difficulty];
        if (GameRules.neighborBackward() == 0 && GameDebug.randomRange(0, 100) < weightsLowB[this.difficulty]) {
            b3 = false;
        }

        // Per-variant counts: pointBuckets counts every piece in the lane and pointBuckets2 only
        // those the last scan marked playable. The local pointBuckets hides the field of that
        // name.
        final int[] pointBuckets = new int[5];
        final int[] pointBuckets2 = new int[5];

        int n4 = -1;
        int n5 = 1;
        int n6 = 1;
        for (Piece piece2 = this.lane.head; piece2 != null; piece2 = piece2.next) {
            if (piece2.state > 0) {
                ++pointBuckets2[piece2.variant];
            }
            ++pointBuckets[piece2.variant];
        }
        // n5 becomes the variant with most playable pieces, n6 the variant held most, ties going
        // to the higher variant through >=, and n4 the playable variant held most. With held
        // counts 2, 3, 3, 0 and playable counts 0, 1, 0, 0 for variants 1 to 4, n6 is 3 and n5 and
        // n4 are both 2. Index 0 is counted but never chosen.
        for (int n7 = 1; n7 < 5; ++n7) {
            if (pointBuckets2[n7] >= pointBuckets2[n5]) {
                n5 = n7;
            }
            if (pointBuckets[n7] >= pointBuckets[n6]) {
                n6 = n7;
            }
            if (pointBuckets2[n7] > 0 && n4 == -1) {
                n4 = n7;
            } else if (pointBuckets2[n7] > 0 && pointBuckets[n7] >= pointBuckets[n4]) {
                n4 = n7;
            }
        }
        final int[] pointBuckets3 = new int[5];

        int n8 = 1;
        int n9 = -1;
        // Same count over seat 0's lane: n8 is the variant seat 0 holds most, and n9 the variant
        // playable here that seat 0 holds most, the first one winning a tie.
        for (Piece piece3 = GameState.players[0].lane.head; piece3 != null; piece3 = piece3.next) {
            ++pointBuckets3[piece3.variant];
        }
        for (int n10 = 1; n10 < 5; ++n10) {
            if (pointBuckets3[n10] >= pointBuckets3[n8]) {
                n8 = n10;
            }
            if (n9 == -1) {
                if (pointBuckets2[n10] > 0 && pointBuckets3[n10] > 0) {
                    n9 = n10;
                }
            } else if (pointBuckets2[n10] > 0 && pointBuckets3[n10] > pointBuckets3[n9]) {
                n9 = n10;
            }
        }
        // n5 holds the largest playable count, so zero there means no variant 1 to 4 is playable
        // and both n4 and n9 drop to -1.
        if (0 == pointBuckets2[n5]) {
            int n11 = -1;
            n4 = (n11 = -1);
            n9 = n11;
        }
        // b4 turns on play aimed at seat 0's variants; it comes from a weightsLowB roll, or is
        // forced in mode 1 with groupIndex and blockCount both 0.
        boolean b4 = GameDebug.randomRange(0, 100) < weightsLowB[this.difficulty];
        if (GameRules.mode == 1 && GameRules.groupIndex == 0 && GameState.blockCount == 0) {
            b4 = true;
        }
        // Tries a piece of variant n9: a sorted match when n9 is the requested variant, otherwise
        // the requested kind in variant n9 unless that kind is 11 or 12. Failing that, kind 13, or
        // kind 14 when the forward neighbour is not seat 0 and forcedMove or a weightsMidB roll
        // allows, is picked with chosenIndex set to n9.
        if (b4 && n9 != -1) {
            if (n9 == variant) {
                if (this.lane.hasMatchSorted(n9, 0, true)) {
                    return this.lane.cursor;
                }
            } else if (kind != 12 && kind != 11 && this.lane.containsId(kind, n9)) {
                return this.lane.cursor;
            }
            if (this.lane.hasIdAt(13, 0, false)) {
                if (pointBuckets3[n9] > 0) {
                    this.chosenIndex = n9;
                } else if (n6 != -1) {
                    this.chosenIndex = n6;
                } else {
                    this.chosenIndex = GameDebug.randomRange(1, 5);
                }
                return this.lane.cursor;
            } else if (GameRules.neighborForward() != 0 && (this.forcedMove || GameDebug.randomRange(n, 100) < weightsMidB[this.difficulty]) && this.lane.hasIdAt(14, 0, false)) {
                if (pointBuckets3[n9] > 0) {
                    this.chosenIndex = n9;
                } else if (n6 != -1) {
                    this.chosenIndex = n6;
                } else {
                    this.chosenIndex = GameDebug.randomRange(1, 5);
                }
                return this.lane.cursor;
            }
        }
        // No playable variant: kind 13 is taken on a weightsMidC roll or when the lane has no kind
        // 14, otherwise kind 14. With b4 and a weightsUpB roll the chosen variant is seat 0's
        // favourite n8 when this lane also holds it, else this lane's n6.
        if (n4 == -1) {
            if ((GameDebug.randomRange(0, 100) < weightsMidC[this.difficulty] || !this.lane.hasIdAt(14, 0, false)) && this.lane.hasIdAt(13, 0, false)) {
                if (b4 && GameDebug.randomRange(0, 100) < weightsUpB[this.difficulty] && pointBuckets[n8] > 0) {
                    this.chosenIndex = n8;
                } else if (n6 != -1) {
                    this.chosenIndex = n6;
                } else {
                    this.chosenIndex = GameDebug.randomRange(1, 5);
                }
                return this.lane.cursor;
            }
            if (this.lane.hasIdAt(14, 0, false)) {
                if (b4 && GameDebug.randomRange(0, 100) < weightsUpB[this.difficulty] && pointBuckets[n8] > 0) {
                    this.chosenIndex = n8;
                } else if (n6 != -1) {
                    this.chosenIndex = n6;
                } else {
                    this.chosenIndex = GameDebug.randomRange(1, 5);
                }
                return this.lane.cursor;
            }
        } else if (GameRules.isKind3()) {
            if (GameDebug.randomRange(0, 100) < weightsUpA[this.difficulty]) {
                if (GameDebug.randomRange(0, 100) < weightsTop[this.difficulty] && this.lane.hasMatchSorted(n4, 0, true)) {
                    return this.lane.cursor;
                }
                if (this.lane.hasTypeAt(n4, 0, true)) {
                    return this.lane.cursor;
                }
            }
            if (GameDebug.randomRange(0, 100) < weightsTop[this.difficulty] && this.lane.hasMatchSorted(variant, 0, true)) {
                return this.lane.cursor;
            }
            if (this.lane.hasIdAt(kind, 0, true)) {
                return this.lane.cursor;
            }
            if (this.lane.hasTypeAt(variant, 0, true)) {
                return this.lane.cursor;
            }
            if (this.lane.hasIdAt(13, 0, false)) {
                if (GameDebug.randomRange(0, 100) < weightsUpA[this.difficulty]) {
                    this.chosenIndex = n6;
                } else {
                    this.chosenIndex = GameDebug.randomRange(1, 5);
                }
                return this.lane.cursor;
            }
            if (this.lane.hasIdAt(14, 0, false)) {
                if (GameDebug.randomRange(0, 100) < weightsUpA[this.difficulty]) {
                    this.chosenIndex = n6;
                } else {
                    this.chosenIndex = GameDebug.randomRange(1, 5);
                }
                return this.lane.cursor;
            }
        } else {
            // With b2 set, kind 14 comes first, then kinds 12, 11 and 10, each tried first in
            // variant n4 when that piece is playable and not dimmed and then in any variant.
            if (b2) {
                if ((this.forcedMove || GameDebug.randomRange(n, 100) < weightsMidB[this.difficulty]) && this.lane.hasIdAt(14, 0, false)) {
                    if (GameDebug.randomRange(0, 100) < weightsUpA[this.difficulty]) {
                        this.chosenIndex = n6;
                    } else {
                        this.chosenIndex = GameDebug.randomRange(1, 5);
                    }
                    return this.lane.cursor;
                }
                if (this.lane.containsId(12, n4) && this.lane.getNodeAt(this.lane.cursor).state > 0 && !this.lane.getNodeAt(this.lane.cursor).dimmed) {
                    return this.lane.cursor;
                }
                if (this.lane.hasIdAt(12, 0, true)) {
                    return this.lane.cursor;
                }
                if (this.lane.containsId(11, n4) && this.lane.getNodeAt(this.lane.cursor).state > 0 && !this.lane.getNodeAt(this.lane.cursor).dimmed) {
                    return this.lane.cursor;
                }
                if (this.lane.hasIdAt(11, 0, true)) {
                    return this.lane.cursor;
                }
                if (this.lane.containsId(10, n4) && this.lane.getNodeAt(this.lane.cursor).state > 0 && !this.lane.getNodeAt(this.lane.cursor).dimmed) {
                    return this.lane.cursor;
                }
                if (this.lane.hasIdAt(10, 0, true)) {
                    return this.lane.cursor;
                }
            }
            // With b3 set and a kind 14 in the lane, kind 10 is tried, again preferring variant
            // n4.
            if (b3 && this.lane.hasIdAt(14, 0, false)) {
                if (this.lane.containsId(10, n4) && this.lane.getNodeAt(this.lane.cursor).state > 0 && !this.lane.getNodeAt(this.lane.cursor).dimmed) {
                    return this.lane.cursor;
                }
                if (this.lane.hasIdAt(10, 0, true)) {
                    return this.lane.cursor;
                }
            }
            // The rest follows the kind-3 order except that the requested variant is tried before
            // the requested kind, and b3 skips the weightsTop roll before the sorted matches.
            if (GameDebug.randomRange(0, 100) < weightsUpA[this.difficulty]) {
                if ((b3 || GameDebug.randomRange(0, 100) < weightsTop[this.difficulty]) && this.lane.hasMatchSorted(n4, 0, true)) {
                    return this.lane.cursor;
                }
                if (this.lane.hasTypeAt(n4, 0, true)) {
                    return this.lane.cursor;
                }
            }
            if ((b3 || GameDebug.randomRange(0, 100) < weightsTop[this.difficulty]) && this.lane.hasMatchSorted(variant, 0, true)) {
                return this.lane.cursor;
            }
            if (this.lane.hasTypeAt(variant, 0, true)) {
                return this.lane.cursor;
            }
            if (this.lane.hasIdAt(kind, 0, true)) {
                return this.lane.cursor;
            }
            if (this.lane.hasIdAt(13, 0, false)) {
                if (GameDebug.randomRange(0, 100) < weightsUpA[this.difficulty]) {
                    this.chosenIndex = n6;
                } else {
                    this.chosenIndex = GameDebug.randomRange(1, 5);
                }
                return this.lane.cursor;
            }
            if (this.lane.hasIdAt(14, 0, false)) {
                if (GameDebug.randomRange(0, 100) < weightsUpA[this.difficulty]) {
                    this.chosenIndex = n6;
                } else {
                    this.chosenIndex = GameDebug.randomRange(1, 5);
                }
                return this.lane.cursor;
            }
        }
        // With no pick, forceRandomMove returns a random lane position; otherwise -1 signals that
        // no piece was chosen.
        if (this.forceRandomMove) {
            this.lane.cursor = GameDebug.randomRange(0, this.lane.getSize());
            return this.lane.cursor;
        }
        return -1;
    }

    /**
     * Puts the node at lastIndex on the end of the discard list; activeCard is only animated and
     * recorded, so it should be that same node. Kinds 0 to 9 and 10 to 14 send different avatar
     * notices, then the move feeds the power meter, which may fire a power before the lane is
     * relaid and the play counted.
     */
    public void applyMove(final Piece activeCard) {
        if (GameState.fastMode) {
            GameState.needsRepaint = true;
        } else {
            GameState.redraw[this.playerIndex] = true;
        }
        if (GameState.skipAnim) {
            activeCard.enter(true, 4, this.lane.mode, GameState.discardList);
        } else {
            activeCard.enter(true, 7, this.lane.mode, GameState.discardList);
        }

        NodeList.moveNode(this.lane, this.lastIndex, GameState.discardList, GameState.discardList.getSize());

        GameState.activeCard = activeCard;
        switch (activeCard.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                GameState.avatars[GameState.currentPlayer].notify(9, false);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                GameState.avatars[GameState.currentPlayer].notify(5, false);
                break;
        }
        this.addRandomPoints(activeCard);
        this.checkPowerTrigger();
        this.lane.computeOffsets();
        GameState.playSound(20, false);
        ++this.turnMoveCount;
        if (GameRules.isMode2()) {
            this.hintShown = false;
        }
    }

    /**
     * Keeps the longest turn in maxTurnMoves: turns of 2, then 3, then 1 plays leave 3. The
     * counter restarts at 0 for the next turn.
     */
    public void endTurnCount() {
        if (this.turnMoveCount > this.maxTurnMoves) {
            this.maxTurnMoves = this.turnMoveCount;
        }
        this.turnMoveCount = 0;
    }

    /**
     * Gain comes from tokenMeterMax[0] and [1]; thresholds sit at tokenMeterMax[2 + activePower], so
     * with powers 0 to 4 the array needs at least 7 entries.
     */
    public void addRandomPoints(final Piece piece) {
        // With tokenMeterMax[0] at 2 and [1] at 5 this draws randomRange(2, 6) and adds it to the
        // meter.
        int n = GameDebug.randomRange(GameState.tokenMeterMax[0], GameState.tokenMeterMax[1] + 1);
        this.powerProgress += n;
    }

    /**
     * Fires the armed power once powerProgress reaches tokenMeterMax[2 + activePower], zeroing the
     * meter before the power runs. With activePower 1 and tokenMeterMax[3] at 30, progress 32
     * fires activateFreezePower and restarts at 0.
     */
    public void checkPowerTrigger() {
        if (this.activePower != -1 && this.powerProgress >= GameState.tokenMeterMax[2 + this.activePower]) {
            this.powerProgress = 0;
            switch (this.activePower) {
                case 0:
                    this.activateShieldPower();
                    break;
                case 1:
                    this.activateFreezePower();
                    break;
                case 2:
                    this.activateStealPower();
                    break;
                case 3:
                    this.activateRushPower();
                    break;
                case 4:
                    this.activateBlindPower();
                    break;
            }
            // Without powerRepeats the same power stays armed for the next fill.
            if (this.powerRepeats) {
                this.activePower = GameDebug.randomRange(0, 5);
            }
        }
    }

    /**
     * For each seat not in turnState 2, other than the current player and other than its opposite
     * seat when GameRules.spareCounter is 2, blocks the lane for three turn starts through
     * slowTurns; a seat with freezeTurns above 0 shows pile sprite 0 instead. The current player
     * only gets an avatar notice, and the loop index serves as both player and avatar index.
     */
    public void activateFreezePower() {
        for (int i = 0; i < 4; i = i + 1) {
            if (GameState.players[i].turnState != 2) {
                if (i == GameState.currentPlayer) {
                    GameState.avatars[i].notify(5, false);
                } else {
                    if (GameRules.spareCounter != 2 || i != GameRules.opposite(GameState.currentPlayer)) {
                        if (GameState.players[i].freezeTurns > 0) {
                            Rules.setPileSprite(i, 0);
                            GameState.avatars[i].notify(14, false);
                        } else {
                            GameState.avatars[i].setDepth(GameState.seatIcons[this.playerIndex]);
                            GameState.avatars[i].notify(12, true);
                            final Cursor cursor = GameState.players[i];
                            cursor.lane.blockAll();
                            Rules.setPileSprite(i, 1);
                            GameState.players[i].slowTurns = 3;
                            GameState.stateChanged = true;
                        }
                    }
                }
            }
        }
        GameDebug.logLine("cPlayer.java:1006:activateFreezePower");
        GameState.playSound(8, false);
        Rules.showSpecialMessage(1);
        return;
    }

    public void tickFreeze() {
        if (this.slowTurns > 0) {
            this.slowTurns--;
            if (this.slowTurns == 0) {
                this.lane.resetNodes();
                Rules.setReactionSprite(this.playerIndex, 1);
            }
        }
    }

    /**
     * Same seat selection as activateFreezePower, but each affected seat draws two pieces through
     * its own playMoves.
     */
    public void activateRushPower() {
        for (int i = 0; i < 4; i = i + 1) {
            if (GameState.players[i].turnState != 2) {
                if (i == GameState.currentPlayer) {
                    GameState.avatars[i].notify(18, false);
                } else {
                    if (GameRules.spareCounter != 2 || i != GameRules.opposite(GameState.currentPlayer)) {
                        if (GameState.players[i].freezeTurns > 0) {
                            Rules.setPileSprite(i, 0);
                            GameState.avatars[i].notify(14, false);
                        } else {
                            GameState.players[i].playMoves(2);
                            Rules.setPileSprite(i, 3);
                            GameState.avatars[i].setDepth(GameState.seatIcons[this.playerIndex]);
                            GameState.avatars[i].notify(7, true);
                        }
                    }
                }
            }
        }
        Rules.showSpecialMessage(3);
        return;
    }

    /**
     * Shields GameState.currentPlayer, which need not be this seat, for two of its turn starts.
     */
    public void activateShieldPower() {
        GameState.players[GameState.currentPlayer].freezeTurns = 2;
        Rules.setPileSprite(GameState.currentPlayer, 0);
        Rules.showSpecialMessage(0);
        GameState.avatars[GameState.currentPlayer].notify(14, false);
    }

    /**
     * Same seat selection as activateFreezePower, but each affected lane is shuffled by
     * randomizeHalf.
     */
    public void activateBlindPower() {
        for (int i = 0; i < 4; i = i + 1) {
            if (GameState.players[i].turnState != 2) {
                if (i == GameState.currentPlayer) {
                    GameState.avatars[i].notify(29, true);
                } else {
                    if (GameRules.spareCounter != 2 || i != GameRules.opposite(GameState.currentPlayer)) {
                        if (GameState.players[i].freezeTurns > 0) {
                            Rules.setPileSprite(i, 0);
                            GameState.avatars[i].notify(14, false);
                        } else {
                            GameState.players[i].lane.randomizeHalf();
                            Rules.setPileSprite(i, 4);
                            GameState.avatars[i].notify(8, false);
                        }
                    }
                }
            }
        }
        Rules.showSpecialMessage(4);
        return;
    }

    /**
     * Chooses one target among the seats the other powers would reach and makes it draw four,
     * unless its freezeTurns is above 0. The first eligible seat replaces the current player, a
     * later seat with a smaller handLists count replaces it, and an equal count replaces it on a
     * coin flip; with no eligible seat only the message is shown.
     */
    public void activateStealPower() {
        int minIndex = GameState.currentPlayer;
        for (int i = 0; i < 4; i = i + 1) {
            if (GameState.players[i].turnState != 2 && i != GameState.currentPlayer) {
                if (GameRules.spareCounter != 2 || i != GameRules.opposite(GameState.currentPlayer)) {
                    if (GameState.handLists[i].getSize() >= GameState.handLists[minIndex].getSize() && minIndex != GameState.currentPlayer) {
                        if (GameState.handLists[i].getSize() == GameState.handLists[minIndex].getSize() && GameDebug.randomRange(0, 2) == 0) {
                            minIndex = i;
                        }
                    } else {
                        minIndex = i;
                    }
                }
            }
        }
        if (minIndex != GameState.currentPlayer) {
            if (GameState.players[minIndex].freezeTurns > 0) {
                Rules.setPileSprite(minIndex, 0);
                GameState.avatars[minIndex].notify(14, false);
            } else {
                GameState.players[minIndex].playMoves(4);
                Rules.setPileSprite(minIndex, 2);
                GameState.avatars[minIndex].setDepth(GameState.seatIcons[this.playerIndex]);
                GameState.avatars[minIndex].notify(28, true);
            }
        }
        Rules.showSpecialMessage(2);
        return;
    }

    /**
     * Sets each piece's state to 1 when it may be played on the given kind and variant and to 0
     * otherwise, counting the marks in matchCount. The first rule that applies decides:
     * forceRandomMove marks all, moved rules need an exact kind-and-variant match, marked rules
     * with the matching cancel pending need the same value, and otherwise a piece needs the same
     * value, the same variant or kind 13 or 14, and must not be dimmed.
     */
    public void updateMoveFlags(int kind, int variant) {
        this.matchCount = 0;
        this.noMatchFound = true;
        for (Piece piece = this.lane.head; piece != null; piece = piece.next) {
            if (forceRandomMove) {
                matchCount = matchCount + 1;
                piece.state = 1;
            } else if (GameRules.isMoved()) {
                NodeList nodes = this.lane;
                if (NodeList.sameValue(kind, piece.kind) && piece.variant == variant) {
                    matchCount = matchCount + 1;
                    piece.state = 1;
                    this.noMatchFound = false;
                } else {
                    piece.state = 0;
                }
            } else if (GameRules.isMarked() && (kind == 14 && this.canCancelRight || kind == 12 && this.canCancelLeft)) {
                NodeList nodes = this.lane;
                if (NodeList.sameValue(kind, piece.kind) && !this.lockedTarget && !piece.dimmed) {
                    matchCount = matchCount + 1;
                    piece.state = 1;
                    this.noMatchFound = false;
                } else {
                    piece.state = 0;
                }
            } else {
                NodeList nodes = this.lane;
                if (!NodeList.sameValue(piece.kind, kind) && piece.variant != variant && piece.kind != 13 && piece.kind != 14 || piece.dimmed) {
                    piece.state = 0;
                } else if (!this.blockedByCancel && !this.canCancelLeft && !this.canCancelRight && this.waitingForMove) {
                    // Under lockMode 0 a kind 14 is held back while the lane still has a piece of
                    // the variant.
                    if (piece.kind == 14 && GameState.lockMode == 0 && this.lane.hasTypeAt(variant, 0, false)) {
                        piece.state = 0;
                    } else if (!piece.dimmed) {
                        matchCount = matchCount + 1;
                        piece.state = 1;
                    } else {
                        piece.state = 0;
                    }
                    if (GameState.hintLevel == 0 && piece.kind != 14 && piece.kind != 13) {
                    }
                } else {
                    piece.state = 0;
                }
            }

            if (this.playerIndex == 0) {
                piece.updateIcon(0);
            }
        }
        if (this.skipScan) {
            this.noMatchFound = false;
        }
        // When Rules.isSoundActive(), the first piece is selected if none is, then the selection
        // moves past leading pieces that are unplayable or kind 13 and up; if all are skipped the
        // head is kept only when its kind is 13 or up. Otherwise an unselected lane gets its
        // middle piece: 5 pieces give position 2.
        if (this.needsRescan) {
            // Selection is skipped only when no match was found on a seat whose turnState is
            // nonzero.
            if (!this.noMatchFound || this.turnState == 0) {
                if (Rules.isSoundActive()) {
                    if (this.selectedIndex < 0) {
                        setSelected(this.lane.getNodeAt(0));
                    }
                    int matchIdx = 0;
                    for (Piece scan = this.lane.head; scan != null && (scan.state == 0 || scan.kind >= 13); scan = scan.next) {
                        matchIdx = matchIdx + 1;
                    }
                    if (matchIdx > 0 && matchIdx < this.lane.getSize()) {
                        setSelected(this.lane.getNodeAt(matchIdx));
                    } else if (this.lane.head.kind >= 13) {
                        setSelected(this.lane.getNodeAt(0));
                    }
                } else if (this.selectedIndex == -1) {
                    setSelected(this.lane.getNodeAt(this.lane.getSize() / 2));
                }
            }
            this.needsRescan = false;
        }
    }

    public void onTurnStart() {
    }

    /**
     * Empty here; beginTurn calls it with 3 after a scan that leaves noMatchFound set, and
     * startPowerup calls it with 0.
     */
    public void onPowerEnd(int status) {
    }

    /**
     * moveForward, showLane and refreshLane touch the lane only outside phase 8, or in phase 8
     * when screenState is 4 or 0.
     */
    public void moveForward() {
        if (GameState.phase != 8 || GameState.screenState == 4 || GameState.screenState == 0) {
            this.lane.layoutNodes();
        }
    }

    public void showLane(boolean visible) {
        if (GameState.phase != 8 || GameState.screenState == 4 || GameState.screenState == 0) {
            this.lane.refreshNodes(visible);
        }
    }

    /**
     * Runs refreshNodes with false and then with true, so both passes happen.
     */
    public void refreshLane() {
        if (GameState.phase != 8 || GameState.screenState == 4 || GameState.screenState == 0) {
            this.lane.refreshNodes(false);
            this.lane.refreshNodes(true);
        }
    }

    /**
     * Resets the board and sets this seat's avatar, and the opposite one when spareCounter is 2,
     * to depth 11, which beginTurn and releaseTurn then leave alone. It also records the badge's
     * sprite bounds in spriteBounds[4] and marks the turn as started.
     */
    public void startPowerup() {
        GameState.resetBoard();
        this.onPowerEnd(0);
        GameState.badges[this.playerIndex].setAnimation(0, 1);
        GameState.avatars[GameState.seatOf(this.playerIndex)].setDepth(11);
        GameState.avatars[GameState.seatOf(this.playerIndex)].notify(11, true);
        if (GameRules.spareCounter == 2) {
            GameState.avatars[GameRules.opposite(GameState.seatOf(this.playerIndex))].setDepth(11);
            GameState.avatars[GameRules.opposite(GameState.seatOf(this.playerIndex))].notify(11, true);
        }

        GameState.spriteBounds[4] = GameFlow.getSpriteBounds(GameState.badges[this.playerIndex]);
        this.lastMoveWasShort = true;
        this.turnStarted = true;
        Rules.resetSound();
        GameState.playSound(28, false);

    }

    /**
     * Selects the piece and turns on Piece.scrolling, which releaseTurn turns off.
     */
    public void selectPiece(Piece piece) {
        this.setSelected(piece);
        Piece.scrolling = true;
    }

    /**
     * Moves the highlight: null sets selectedIndex to -1, otherwise the previous piece's lastFrame
     * goes to -1 and the new one's to 0. Piece.flagged is cleared in every case.
     */
    public void setSelected(Piece piece) {
        if (GameState.currentPlayer == 0) {
        }

        if (piece == null) {
            this.selectedIndex = -1;
            Piece.flagged = false;
            return;
        }
        if (this.selectedIndex != -1) {
            Piece previous = this.lane.getNodeAt(this.selectedIndex);
            if (previous != null) {
                previous.lastFrame = -1;
                Piece.flagged = false;
            }
        }
        this.selectedIndex = this.lane.indexOf(piece);
        piece.lastFrame = 0;
        Piece.flagged = false;
    }
}
