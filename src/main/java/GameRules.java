/**
 * Holds, in static fields only, the rules state of a four-seat turn-based game and the steps that
 * move it along. setMode and enterStage pick mode, kind and level, fill GameState's player names
 * and reset scores; getPlainBonus then scores a round from kind and level. Turn order comes from
 * nextIndex and prevIndex, which follow clockwise and skip any seat whose turnState is 2. tryMove
 * finds the seat that can answer the discard target and records selected and target;
 * beginSelection and advance then count the cursor's taps and hand the turn on according to the
 * kind on top of the discard pile.
 */
class GameRules implements LayoutConstants, ScreenConstants {
    /**
     * Values stored in mode; getPlainBonus and setMode branch on them, and enterStage always sets
     * MODE_SKIRMISH.
     */
    static final int MODE_CAMPAIGN = 0;
    static final int MODE_SKIRMISH = 1;
    static final int MODE_ARENA = 2;
    static final int MODE_TUTORIAL = 3;
    /**
     * Values stored in kind; they also pick the row of scalePercent, so each needs a row there.
     */
    static final int KIND_NORMAL = 0;
    static final int KIND_SPECIAL = 1;
    static final int KIND_OMEN = 2;
    static final int KIND_CHALLENGE = 3;
    static final int KIND_BANNED = 4;
    /**
     * Discard-top kinds that advance treats specially; tryMove lets only seat 0 answer a target
     * kind of 10 or more.
     */
    static final int MOVE_ALT = 10;
    static final int MOVE_REGULAR = 11;
    static final int MOVE_CHALLENGE = 12;
    /**
     * Bonus getPlainBonus returns in campaign mode regardless of scores.
     */
    static final int PLAIN_BONUS = 200;
    static public int mode;
    static public int kind = KIND_NORMAL;
    static public int level;
    static public int resultCode;
    static int flags;
    /**
     * Set to 1 by enterStage when the stage row's sixth value is nonzero; isMarked and canUse test
     * it.
     */
    static int marked = 0;
    /**
     * tryMove refuses every move unless this is 1; tutorial setup sets it to 0.
     */
    static public int mode2 = 0;
    /**
     * Direction for nextIndex and prevIndex; a MOVE_ALT discard flips it in advance.
     */
    static public boolean clockwise = true;
    static public int spareCounter = 0;
    /**
     * Seat of the pending move, -1 when none; advance reads it to find the next player before
     * resetMove clears it.
     */
    static public int selected = -1;
    static int spareSlot = -1;
    static public int target = -1;
    static public int slotCounts[] = {0, 0, 0};
    static public boolean fired = false;
    static public boolean moved = false;
    static public boolean spareFlag = false;
    static public boolean spareFlag2 = false;
    static public boolean stalled = false;
    /**
     * Cleared by Rules.startRound when the first player's hand has no match for the start card.
     */
    static public boolean hasOpeningMatch = true;
    static public int groupIndex;
    static public int subIndex;
    /**
     * Set to the opponent count by enterStage, to 4 by tutorial, arena and campaign setup, and to
     * 2 by setKind for KIND_SPECIAL; isSpecial and isPhase3 test it.
     */
    static public int phase;
    /**
     * Taps left before advance acts, set by beginSelection and zeroed by endSelection.
     */
    static int pendingCount;
    static public int cursor;
    static public int mode3 = -1;
    /** Read by the match screen's locked-lobby overlay; nothing sets it */
    static int matchState;
    static int pendingRewards;
    /**
     * Row is the kind and column the level, so level must be 0 to 2; values are percentages except
     * for KIND_CHALLENGE, where getPlainBonus uses the value as a multiplier.
     */
    static final int scalePercent[][] =
            {{50, 100, 150},
                    {50, 100, 150},
                    {50, 100, 150},
                    {100, 150, 200},
                    {20, 50, 80}
            };
    static final int codeMap[] =
            {-1, -1, 1, -1, -1, 3, -1, -1, -1, -1,
                    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                    -1, -1, -1, 1, -1, -1, -1, -1, -1, -1,
                    -1
            };

    static final int entryTable[][] = {{0, 1, -1, 0, 0}, {0, 4, -1, 0, 1}, {0, 10, -1, 0, 2}, {1, 4, -1, 0, 3}, {1, 10, -1, 0, 4}, {2, 15, -1, 0, 5}, {3, 10, -1, 0, 6}, {4, 1, 2, 0, 7}, {5, 1, -1, 0, 8}, {6, 5, -1, 0, 9}, {
            7,
            5,
            -1,
            0,
            10}, {8, 5, -1, 0, 11}, {9, 4, -1, 0, 12}, {10, 1, -1, 0, 13}, {11, 1, -1, 0, 14}, {12, 1, -1, 0, 15}, {13, 1, -1, 0, 16}, {14, 1, -1, 0, 17}, {15, 1, -1, 0, 18}, {16, 1, -1, 0, 19}, {17, 1, -1, 0, 20}, {18, 1, -1, 0, 21}, {19, 8, -1, 0, 22}, {20, 1, -1, 0, 23}, {21, 20, -1, 0, 24}, {22, 300, -1, 0, 25}, {23, 5000, -1, 0, 26}, {24, 1, -1, 0, 27}, {25, 3, -1, 0, 28
    }, {
            26,
            1,
            -1,
            0,
            29
    }, {27, 5, -1, 1, 1}, {27, 10, -1, 1, 2}, {27, 15, 0, 1, 3}, {27, 15, 1, 1, 4}, {27, 15, 2, 1, 5}, {28, -1, -1, 2, -1}, {29, -1, -1, 3, -1}, {
            -1,
            -1,
            -1,
            4,
            -1
    }};

    static public void clearEffect(int effect) {
    }

    /**
     * The nested ifs bind as follows: campaign returns PLAIN_BONUS; arena, or any other mode when
     * useBase is set, scales by kind and level; skirmish without useBase returns -1; anything else
     * returns 0.
     */
    static public int getPlainBonus(boolean useBase) {
        int bonus = 0;
        if (mode == MODE_CAMPAIGN)
            bonus = PLAIN_BONUS;
        else if ((mode == MODE_ARENA) || (useBase))
        if (kind == KIND_NORMAL || kind == KIND_SPECIAL || kind == KIND_OMEN) {

            // For example, KIND_NORMAL at level 2 with a first score of 30 gives 30 * 150 / 100 =
            // 45.
            bonus = (GameState.scores[0] * scalePercent[kind][level]) / 100;
        } else if (kind == KIND_CHALLENGE)

        {
            // For example, level 1 gives 150 times bonusBase.
            bonus = scalePercent[kind][level] * GameState.bonusBase;
        } else

        {
            // The remaining case, KIND_BANNED, scales the other three seats' combined score; at
            // level 0 a total of 40 gives 8.
            bonus = ((GameState.scores[1] + GameState.scores[2] + GameState.scores[3]) * scalePercent[kind][level]) / 100;
        }

        else if (mode == MODE_SKIRMISH)

        {
            // Reached only with useBase false, so skirmish always returns -1 here.
            if (!useBase)
                bonus = -1;
        }

        return (bonus);

    }


    /**
     * Loads row subIdx of optionTable group groupIdx: row[0] is the kind, row[1] the level, row[2]
     * to row[4] label indexes for seats 1 to 3 or -1 for an empty seat, and row[5], row[7] and
     * row[9] feed marked, hasBonus and stageTimer.
     */
    static public void enterStage(int groupIdx, int subIdx) {
        int[] row;
        int d;
        mode = MODE_SKIRMISH;
        // An index at or past the group's last row restarts at 0, so the last row is never loaded.
        if (subIdx >= GameState.optionTable[groupIdx].length - 1)
            subIdx = 0;
        row = GameState.optionTable[groupIdx][subIdx];
        setLevel(row[1]);
        d = row[0];
        // Challenge stages reset bonusBase to 3, the multiplier getPlainBonus applies to
        // KIND_CHALLENGE.
        if (d == KIND_CHALLENGE)
            GameState.bonusBase = 3;
        setKind(d);
        // Runs after setKind, so it replaces the 2 that setKind gives KIND_SPECIAL with the count
        // of filled seats.
        phase = countOptions(groupIdx, subIdx);
        marked = row[5] != 0 ? 1 : 0;
        GameState.selectionState = 1;
        GameState.hasBonus = row[7] != 0 ? 1 : 0;
        GameState.stageTimer = row[9];
        groupIndex = groupIdx;
        subIndex = subIdx;
        cursor = 0;
        if (isKind4() || kind == KIND_OMEN)
            GameState.delay = 250;
        // Seat 0 takes the trimmed save-slot title; seats 1 to 3 take the first entry of their
        // label row, or an empty name.
        GameState.playerNames[0] = Rules.readRecordTitle(GameState.saveSlot);
        GameState.playerNames[0] = GameState.playerNames[0].trim();
        GameState.playerNames[1] = row[2] == -1 ? "" : GameState.getText(GameState.labelTable[row[2]][0], 1);
        GameState.playerNames[2] = row[3] == -1 ? "" : GameState.getText(GameState.labelTable[row[3]][0], 1);
        GameState.playerNames[3] = row[4] == -1 ? "" : GameState.getText(GameState.labelTable[row[4]][0], 1);
        // Scores reset only at a group's first stage, so later stages keep running totals.
        if (subIndex == 0)
            GameFlow.resetScores();
    }

    /**
     * Starts at 4 seats and drops one for each -1 among row[2] to row[4]; a row with only row[4]
     * at -1 gives 3.
     */
    static public int countOptions(int groupIdx, int subIdx) {
        int validOptions;
        int[] row;
        row = GameState.optionTable[groupIdx][subIdx];
        validOptions = 4;
        if (row[2] == -1)
            validOptions -= 1;
        if (row[3] == -1)
            validOptions -= 1;
        if (row[4] == -1)
            validOptions -= 1;
        return (validOptions);
    }


    static public void setLevel(int lvl) {
        level = lvl;
    }

    static public void startMode(int m) {
        setMode(m, false);
    }

    static public void setMode(int selectionMode, boolean isCustom) {
        mode = selectionMode;
        GameState.newGame = false;
        GameState.isCustomSelection = isCustom;

        // Only skirmish keeps its stage index, so every other mode reaches the score reset below.
        if (mode != MODE_SKIRMISH)
            subIndex = 0;

        if (mode == MODE_TUTORIAL) {
            level = 0;
            setKind(KIND_NORMAL);
            GameState.delay = 250;
            marked = 0;
            GameState.selectionState = 1;
            GameState.hasBonus = 1;
            GameState.stageTimer = 0;
            mode2 = 0;
            GameState.newGame = true;
            phase = 4;

            GameDebug.randomRange(0, 15);
            // Each seat takes one of two text entries by its hasRecord flag: 665 to 668 when the
            // flag is 0, otherwise 648 to 651.
            if (GameState.hasRecord[0] == 0)
                GameState.playerNames[0] = GuiElements.getText(665);
            else
                GameState.playerNames[0] = GuiElements.getText(648);

            GameDebug.randomRange(16, 25);
            if (GameState.hasRecord[1] == 0)
                GameState.playerNames[1] = GuiElements.getText(666);
            else
                GameState.playerNames[1] = GuiElements.getText(649);

            GameDebug.randomRange(26, 35);
            if (GameState.hasRecord[2] == 0)
                GameState.playerNames[2] = GuiElements.getText(667);
            else
                GameState.playerNames[2] = GuiElements.getText(650);

            GameDebug.randomRange(36, 49);
            if (GameState.hasRecord[3] == 0)
                GameState.playerNames[3] = GuiElements.getText(668);
            else
                GameState.playerNames[3] = GuiElements.getText(651);
        }
        if (mode == MODE_ARENA || mode == MODE_CAMPAIGN) {
            GameState.playerNames[0] = Rules.readRecordTitle(GameState.saveSlot);
            GameState.playerNames[0] = GameState.playerNames[0].trim();
            phase = 4;
            // Seats 1 to 3 get characters from pickCharacter, and each name is text 68 plus the
            // pick.
            int iRand = GameState.pickCharacter(GameState.labelTable[GameState.characterIds[1]][40], 1);
            int iNorth = iRand;
            // Draws repeat until the three picks differ, so no character appears twice.
            while (iNorth == iRand)
                iNorth = GameState.pickCharacter(GameState.labelTable[GameState.characterIds[2]][40], 2);
            int iEast = iRand;
            while (iRand == iEast || iNorth == iEast)
                iEast = GameState.pickCharacter(GameState.labelTable[GameState.characterIds[3]][40], 3);
            GameDebug.logLine("cRules.java:469:iCharacterID[WEST]:" + GameState.characterIds[1]);
            GameState.playerNames[1] = GuiElements.getText(68 + iRand);
            GameDebug.logLine("cRules.java:472:iCharacterID[NORTH]:" + GameState.characterIds[2]);
            GameState.playerNames[2] = GuiElements.getText(68 + iNorth);
            GameDebug.logLine("cRules.java:475:iCharacterID[EAST]:" + GameState.characterIds[3]);
            GameState.playerNames[3] = GuiElements.getText(68 + iEast);
        }

        // Skirmish keeps scores past its first stage; every other mode resets them.
        if (mode != MODE_SKIRMISH || subIndex == 0)
            GameFlow.resetScores();

        resultCode = 0;
    }


    static public int getMode() {
        return (mode);
    }


    static public void setKind(int k) {
        kind = k;
        if (kind == KIND_CHALLENGE) {
        }
        // KIND_SPECIAL puts phase at 2, which alone keeps isSpecial true even after kind changes.
        if (kind == KIND_SPECIAL)
            phase = 2;
        else if (kind == KIND_OMEN) {
        }
    }


    /**
     * Bits are ORed in; with flags at 1, addFlags(4, false) leaves 5 and addFlags(4, true) leaves
     * 4.
     */
    static public void addFlags(int fs, boolean isReset) {
        if (isReset) clearFlags();
        flags |= fs;
    }

    static public void clearFlags() {
        flags = 0;
    }


    static public boolean isMarked() {
        return (marked == 1);
    }

    /**
     * The list is queried only when the stage is marked, and must report id 0 at idx.
     */
    static public boolean canUse(NodeList list, int idx) {
        return (isMarked() && list.hasIdAt(idx, 0, true));
    }

    static public boolean isMode2() {
        return (mode2 == 1);
    }

    /**
     * True for KIND_SPECIAL or whenever phase is 2.
     */
    static public boolean isSpecial() {
        if (kind == KIND_SPECIAL)
            return (true);
        if (phase == 2)
            return (true);
        return (false);
    }

    /**
     * Returns how many of the four seats do not have turnState 2; with one seat out it is 3.
     */
    static public int countBlocked() {
        int towerCount = 4;
        for (int i = 0; i < 4; i++) {
            if (GameState.players[i].turnState == 2)
                towerCount--;
        }
        return (towerCount);
    }

    static public boolean isPhase3() {
        return (phase == 3);
    }

    static public boolean isKind4() {
        return (kind == KIND_BANNED);
    }

    static public boolean isKind3() {
        return (kind == KIND_CHALLENGE);
    }

    static public void setSelected(int idx) {
        selected = idx;
    }

    static public int getSelected() {
        return (selected);
    }

    static public void setTarget(int idx) {
        target = idx;
    }

    static public int getTarget() {
        return (target);
    }

    /**
     * Plays sound 10, restarts the hud sprite centred on screen with animation 2 and palette 0,
     * stores its bounds in spriteBounds[0] and clears fired.
     */
    static public void commitMove(int idx) {
        GameState.playSound(10, false);
        GameState.hud.setAnimation(-1, -1);
        GameState.hud.setAnimation(2, 1);
        GameState.hud.setPalette(0);
        GameState.hud.setPosition(ScreenConstants.halfScreenWidth, ScreenConstants.halfScreenHeight);
        GameState.spriteBounds[0] = GameFlow.getSpriteBounds(GameState.hud);
        fired = false;
    }

    /**
     * Tries the seats after idx in the current direction and idx itself last; a seat qualifies
     * when its hand has an exact match for targetKind and targetVariant, and kinds of 10 or more
     * count only for seat 0.
     */
    static public boolean tryMove(int idx) {
        int currentCell;
        int next;
        if (isMode2() == false)
            return (false);

        setSelected(idx);

        // For example, clockwise from idx 1 with all seats in play, seats 2, 3 and 0 are tried
        // before 1.
        next = nextIndex(idx, clockwise);
        currentCell = next;

        while (currentCell != idx) {
            if (GameState.handLists[currentCell].hasExactMatch(GameState.targetKind, GameState.targetVariant, true)) {
                if (GameState.targetKind < 10 || currentCell == 0) {
                    setTarget(currentCell);
                    moved = true;
                    // Seat 0 only bumps counter 149; other seats get the commit animation.
                    if (currentCell != 0)
                        commitMove(currentCell);
                    else {
                        Rules.updateCounter2(149, 1);
                    }
                    return (true);
                }
            }

            currentCell = nextIndex(currentCell, clockwise);
        }

        if (GameState.handLists[idx].hasExactMatch(GameState.targetKind, GameState.targetVariant, true)) {
            if (GameState.targetKind < 10 || idx == 0) {
                setTarget(idx);
                moved = true;
                // currentCell equals idx once the loop ends, so this tests idx.
                if (currentCell != 0)
                    commitMove(idx);
                else {
                    Rules.updateCounter2(149, 1);
                }
                return (true);
            }
        }

        return (false);
    }

    static public boolean isMoved() {
        return (moved);
    }

    static public void resetMove() {
        moved = false;
        setSelected(-1);
        setTarget(-1);
    }


    static public int neighborForward() {
        return (nextIndex(GameState.currentPlayer, clockwise));
    }

    /**
     * Steps one seat forward when direction is true or back otherwise, wrapping mod 4, then keeps
     * stepping past seats with turnState 2; for example, 3 forward gives 0, or 1 if seat 0 is out.
     */
    static public int nextIndex(int index, boolean direction) {
        int next;
        int offset;

        offset = 0;
        if (direction)
            next = (index + 1) % 4;
        else
            next = (index + 4 - 1) % 4;

        if (GameState.players[next].turnState == 2)
            next = nextIndex(next, direction);
        return (next);
    }

    static public int neighborBackward() {
        return (prevIndex(GameState.currentPlayer, clockwise));
    }

    /**
     * Mirror of nextIndex: true steps back and false forward, again skipping seats with turnState
     * 2.
     */
    static public int prevIndex(int index, boolean direction) {
        int next;
        int offset;

        offset = 0;
        if (direction == false)
            next = (index + 1) % 4;
        else
            next = (index + 4 - 1) % 4;

        if (GameState.players[next].turnState == 2)
            next = prevIndex(next, direction);
        return (next);
    }


    /**
     * Ends power 3 for the current player, arms maxTaps taps, freezes the cursor and selects the
     * lane's first piece, then selects every piece whose kind matches the discard top, also
     * requiring the variant to match once a move is pending.
     */
    static public void beginSelection(int maxTaps, Cursor cur) {
        GameState.players[GameState.currentPlayer].onPowerEnd(3);
        pendingCount = maxTaps;
        cur.wasFrozen = true;
        cur.selectPiece(cur.lane.getNodeAt(0));
        NodeList l = cur.lane;
        cur.updateMoveFlags(GameState.targetKind, GameState.targetVariant);
        for (int i = 0; i < l.getSize(); i++) {
            Piece p = l.getNodeAt(i);
            if (isMoved()) {
                if (NodeList.sameValue(p.kind, GameState.discardList.tail.kind) && p.variant == GameState.discardList.tail.variant)
                    cur.selectPiece(cur.lane.getNodeAt(p.index));
            } else if (NodeList.sameValue(p.kind, GameState.discardList.tail.kind))
                cur.selectPiece(cur.lane.getNodeAt(p.index));
        }
    }

    /**
     * Zeroes the tap count and unfreezes the cursor.
     */
    static public void endSelection(Cursor cur) {
        pendingCount = 0;
        cur.wasFrozen = false;
        NodeList l = cur.lane;
        for (int i = 0; i < l.getSize(); i++) {
            Piece p = l.getNodeAt(i);

        }
    }

    static public void setLocked(Cursor cur, boolean locked) {
        cur.lockedTarget = locked;
    }

    /**
     * Counts one tap and acts once pendingCount reaches 0: with a move pending it hands the turn
     * on by the discard top's kind, otherwise it only handles kind 14, ends the selection and
     * locks the cursor.
     */
    static public void advance(Cursor cur) {
        pendingCount--;

        if (pendingCount <= 0)

        {
            if (isMoved()) {
                // Compact tops are checked first, so they pass the turn plainly even if their kind
                // matches a later branch.
                if (GameState.discardList.tail.isCompact()) {
                    GameState.moveDelay = 10;
                    GameState.players[GameState.currentPlayer].releaseTurn();
                    // The next player comes from the selected seat, so getSelected must be read
                    // before resetMove sets it to -1.
                    GameState.currentPlayer = nextIndex(getSelected(), clockwise);
                    resetMove();

                    GameState.players[GameState.currentPlayer].beginTurn();
                } else if (GameState.discardList.tail.kind == MOVE_REGULAR) {
                    GameState.moveDelay = 10;
                    GameState.players[GameState.currentPlayer].releaseTurn();
                    GameState.currentPlayer = nextIndex(getSelected(), clockwise);
                    resetMove();

                    GameState.players[GameState.currentPlayer].beginTurn();
                    // MOVE_REGULAR hands the turn over with blockedByCancel set on the new player.
                    GameState.players[GameState.currentPlayer].blockedByCancel = true;
                } else if (GameState.discardList.tail.kind == MOVE_ALT) {
                    clockwise = !clockwise;

                    GameState.moveDelay = 10;
                    // After the direction flips, with only two seats in play the turn does not
                    // pass and stalled is set instead.
                    if (countBlocked() == 2) {
                        stalled = true;
                    } else {
                        GameState.players[GameState.currentPlayer].releaseTurn();
                        GameState.currentPlayer = nextIndex(getSelected(), clockwise);
                        resetMove();

                        GameState.players[GameState.currentPlayer].beginTurn();
                    }

                    // The indicator shows animation 2 for clockwise and 3 otherwise.
                    if (clockwise) {
                        GameState.turnIndicator.setAnimation(2, 1);
                        GameState.turnArrow.setAnimation(-1, 1);
                    } else {
                        GameState.turnIndicator.setAnimation(3, 1);
                        GameState.turnArrow.setAnimation(-1, 1);
                    }
                } else if (GameState.discardList.tail.kind == MOVE_CHALLENGE) {
                    GameState.moveDelay = 10;
                    GameState.players[GameState.currentPlayer].releaseTurn();
                    GameState.currentPlayer = nextIndex(getSelected(), clockwise);
                    resetMove();

                    GameState.players[GameState.currentPlayer].beginTurn();
                    // MOVE_CHALLENGE also lets the new player cancel left and adds a draw penalty
                    // of 2.
                    GameState.players[GameState.currentPlayer].canCancelLeft = true;
                    Rules.addDrawPenalty(GameState.discardList, 2);
                } else if (GameState.discardList.tail.kind == 13) {
                    GameState.players[GameState.currentPlayer].releaseTurn();
                    // Kinds 13 and 14 give the turn to the selected seat itself rather than the
                    // seat after it, and set action 4.
                    GameState.currentPlayer = getSelected();
                    GameState.players[GameState.currentPlayer].beginTurn();
                    resetMove();
                    GameState.setAction(4);

                    GameState.players[GameState.currentPlayer].canAct = true;
                    GameState.players[GameState.currentPlayer].noMatchFound = false;
                } else if (GameState.discardList.tail.kind == 14) {
                    GameState.players[GameState.currentPlayer].releaseTurn();
                    GameState.currentPlayer = getSelected();
                    GameState.players[GameState.currentPlayer].beginTurn();
                    resetMove();
                    GameState.setAction(4);

                    // Kind 14 also adds a draw penalty of 2 and lets the seat after the new player
                    // cancel right.
                    Rules.addDrawPenalty(GameState.discardList, 2);
                    GameState.players[nextIndex(GameState.currentPlayer, clockwise)].canCancelRight = true;
                    GameState.players[nextIndex(GameState.currentPlayer, clockwise)].updateMoveFlags(14, -1);

                    GameState.players[GameState.currentPlayer].canAct = true;
                    GameState.players[GameState.currentPlayer].noMatchFound = false;
                }
                // Runs after every branch, including tops the chain does not match, so no move
                // stays pending.
                resetMove();
                endSelection(cur);
            } else {
                // Without a move, a kind 14 top with selectionState 1 makes the current player
                // cancel right, marks no match and sets action 6; the penalty of 2 is added only
                // when sfxMode is 0.
                if (GameState.discardList.tail.kind == 14) {
                    GameState.moveDelay = 10;
                    if (GameState.selectionState == 1) {
                        GameState.players[GameState.currentPlayer].canCancelRight = true;
                        GameState.players[GameState.currentPlayer].noMatchFound = true;
                        GameState.setAction(6);

                        if (GameState.sfxMode == 0)
                            Rules.addDrawPenalty(GameState.discardList, 2);
                    }
                }
                endSelection(cur);
                setLocked(cur, true);
            }
        }
    }

    /**
     * Seat across the table, so 3 gives 1; unlike nextIndex it does not skip seats that are out.
     */
    static public int opposite(int index) {
        return ((index + 2) % 4);
    }
}
