/*
 * Runs a four-seat card match from shared static state. startRound deals one card per call and
 * then flips the start card. After that, handlePlayerAction settles pending skips and draw stacks
 * each frame and calls playTurn, which routes seat 0 to handlePlayerTurn and other seats to
 * playNpcTurn. A finished turn sets the seat's canAct, which updateMoveControl consumes to call
 * updateCurrentPlayer and queue the next action; handleActionEnd then applies that action. Button
 * looks are bits 1, 2 and 4 of GameState.elementFlags, while inputMap column 2 and
 * GameState.pressedButton hold which match buttons are active and focused; save data is a
 * big-endian byte buffer kept in one record store.
 */
import javax.microedition.rms.RecordStore;

/**
 * Static helpers for turn flow, button state bits, save-record encoding and sound channel choice.
 * All state lives in GameState, GameRules and the Cursor objects, so call order between these methods
 * matters.
 */
public class Rules {
    /**
     * True only when GameDebug.getLowestPressedKey returns 1 or 8. handlePlayerTurn uses it to
     * drop the card selection and hand focus to the first active match button.
     */
    public static final boolean isDeviceClassD() {
        int keyCode = GameDebug.getLowestPressedKey();
        if (keyCode != 1 && keyCode != 8) {
            return false;
        }
        return true;
    }

    /**
     * Visibility lives in element field 14, the slot setLayerVisibleRaw writes as 1 or 0, and any
     * non-zero value counts as shown. Like the other button helpers here, it first asserts that
     * column 0 of the element holds type 6.
     */
    static boolean isButtonVisible(int layer, int item) {
        GameDebug.assertCondition(GameState.elements[layer][item][0] == 6, "IsButtonVisible() - Item is not a Button!!");
        return GuiElements.getElementField(layer, item, 14) != 0;
    }

    /**
     * Returns the channel to play sound on, or -1. A free channel is taken at once for sounds
     * whose soundTable column 1 is not 1. Otherwise a busy channel is taken only when the sound
     * already in it has a larger column-2 value than bestPriority, which starts at the new sound's
     * own value. Example: new value 3 and playing value 5 give isLessThan(3, 5), so channel 0 is
     * chosen. An exception inside the loop is swallowed and the channel found so far is returned.
     */
    public static int findBestChannel(int sound) {
        int bestChannel = -1;
        // Rows are found by findSoundIndex on column 0; column 1 puts a sound in group 1 or the
        // rest, and column 2 is the value compared below.
        byte bestPriority = GameState.soundTable[findSoundIndex(sound)][2];
        int soundGroup = GameState.soundTable[findSoundIndex(sound)][1] == 1 ? 1 : 0;
        try {
            // The bound of 1 means only channel 0 is examined.
            for(int channel = 0; channel < 1; ++channel) {
                if (FrameRenderer.isChannelPlaying(channel)) {
                    if (FrameRenderer.getChannelSound(channel) < 0) {
                        // A busy channel reporting a negative sound id cannot be looked up in
                        // soundTable, so the search stops with -1 after the assertion.
                        GameDebug.assertCondition(
                                false,
                                (new StringBuffer())
                                        .append("sound_findBestChannelForSound() - Sound reported to be playing in channel ")
                                        .append(channel)
                                        .append(" but s_soundPlayingNow has invalid value (<0)")
                                        .toString()
                        );
                        return -1;
                    }

                    // This branch runs unless both the new and the playing sound are in group 1.
                    if (soundGroup == 0 || GameState.soundTable[findSoundIndex(FrameRenderer.getChannelSound(channel))][1] != 1) {
                        if (isLessThan(
                                bestPriority,
                                GameState.soundTable[findSoundIndex(FrameRenderer.getChannelSound(channel))][2]
                        )) {
                            bestPriority = GameState.soundTable[findSoundIndex(FrameRenderer.getChannelSound(channel))][2];
                            bestChannel = channel;
                        }
                    } else {
                        // With two group-1 sounds, the busy channel is handed over only when
                        // getSoundGroup, which reads column 2, is smaller for the new sound;
                        // otherwise the new sound gets no channel.
                        if (isLessThan(
                                getSoundGroup(sound),
                                getSoundGroup(FrameRenderer.getChannelSound(channel))
                        )) {
                            return channel;
                        }
                        return -1;
                    }
                } else {
                    // A free channel resets bestPriority to 0. A sound outside group 1 gets this
                    // channel straight away.
                    bestChannel = channel;
                    bestPriority = 0;
                    if (soundGroup == 0) {
                        return bestChannel;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return bestChannel;
    }

    /**
     * Plays the card chosen after a draw (GameState.awaitingSelection), or finishes a turn left pending
     * (kept card, or the turn timer ran out).
     */
    public static void updateTurn() {
        // The turn timer running out does not stop the update. It only marks the turn pending and
        // hides items 23 and 25 of layer 10.
        if (GameState.turnTimerExpired) {
            GameState.turnPending = true;
            setLayerVisibleRaw(10, 23, false);
            setLayerVisibleRaw(10, 25, false);
            GameState.showText(GuiElements.getText(372), 3000);
        }

        // Refreshes the seat's move flags against the current target kind and variant before the
        // selected card's state, dimmed and animating values are tested below.
        GameState.players[GameState.currentPlayer].updateMoveFlags(GameState.targetKind, GameState.targetVariant);
        Cursor currentPlayerObj = GameState.players[GameState.currentPlayer];
        Piece selectedPiece;
        if (GameState.awaitingSelection) {
            selectedPiece = currentPlayerObj.lane.getNodeAt(currentPlayerObj.selectedIndex);
            // Picking a card with a non-zero variant turns the turn match off through
            // GameFlow.disableTurnMatch, even when the card cannot be played yet.
            if (selectedPiece.variant != 0) {
                GameFlow.disableTurnMatch();
            }

            // A card that is not playable, is dimmed or is still animating leaves
            // awaitingSelection set, so the same test repeats on the next call until the card can
            // go.
            if (selectedPiece.state > 0 && !selectedPiece.dimmed && !selectedPiece.animating) {
                GameState.awaitingSelection = false;
                // Playing consumes an open jump-in. The state is reset and GameRules.fired is set
                // before the play is recorded.
                if (GameRules.isMoved()) {
                    GameRules.commitMove(0);
                    GameRules.fired = true;
                }

                // These are the same closing steps handlePlayerTurn takes before a play: the
                // selection ends, canCancelRight is cleared and the move state is reset, so no
                // stacking choice stays open past the play.
                GameRules.endSelection(currentPlayerObj);
                currentPlayerObj.canCancelRight = false;
                GameRules.resetMove();
                // lastIndex holds the card index only for the applyCard call. It goes back to -1
                // afterwards, the value playNpcTurn reads as no card chosen yet.
                currentPlayerObj.lastIndex = currentPlayerObj.selectedIndex;
                // Unlike playCard, which passes false, this call passes true as the third argument
                // to applyCard.
                GameState.applyCard(
                        currentPlayerObj,
                        currentPlayerObj.lane.getNodeAt(currentPlayerObj.lastIndex),
                        true
                );
                currentPlayerObj.lastIndex = -1;
                // Chain path: item 2 of layer 32 is enabled, the jump-in item 0 is disabled, and
                // button 9 is made active and selected. handleActionEnd resets GameState.unoTimer for
                // action 5.
                if (GameState.chainAvailable && GameState.pendingAction != 4) {
                    setButtonEnabled(32, 2, true);
                    setButtonActive(9, 1);
                    selectButton(9);
                    setButtonEnabled(32, 0, false);
                    currentPlayerObj.selectPiece(currentPlayerObj.lane.getNodeAt(0));
                    GameState.setAction(5);
                } else {
                    // After the play the selection moves one place left, or to the first card, or
                    // to -1 when the hand is empty. Example: playing index 3 selects the card now
                    // at index 2.
                    if (currentPlayerObj.selectedIndex > 0) {
                        currentPlayerObj.selectPiece(
                                currentPlayerObj.lane.getNodeAt(currentPlayerObj.selectedIndex - 1)
                        );
                    } else if (currentPlayerObj.lane.getSize() > 0) {
                        currentPlayerObj.selectPiece(currentPlayerObj.lane.getNodeAt(0));
                    } else {
                        currentPlayerObj.selectedIndex = -1;
                    }

                    // No action 1 is requested while pendingAction is 4, the action
                    // handleActionEnd turns into the color chooser.
                    if (GameState.pendingAction != 4) {
                        GameState.setAction(1);
                    }
                }

                // canAct is the flag updateMoveControl consumes to move play to the next seat;
                // noMatchFound is cleared with it.
                currentPlayerObj.canAct = true;
                currentPlayerObj.noMatchFound = false;
            }
        } else if (GameState.turnPending) {
            // A pending turn ends without a play: the flag is consumed, the seat's turn count ends
            // and action 1 is queued.
            GameState.turnPending = false;
            currentPlayerObj.canAct = true;
            currentPlayerObj.noMatchFound = false;
            currentPlayerObj.endTurnCount();
            GameState.setAction(1);
            GameFlow.disableTurnMatch();
        }
    }

    /**
     * Sets highlight bit 2 on the item at GameState.highlightIndex and clears it on every other item in
     * the list.
     */
    static void setButtonsPressed(int layer, int[] items) {
        for(int index = 0; index < items.length; ++index) {
            // Exactly one item gets the bit when highlightIndex lies inside the list; a
            // highlightIndex outside it leaves every item cleared.
            setButtonHighlighted(layer, items[index], index == GameState.highlightIndex);
        }
    }

    // Characters are stored as 16-bit values offset from the space character.
    static void writeString(byte[] buf, int offset, String text, int count) {
        // Each character takes two bytes, so count characters fill 2 * count bytes. Text shorter
        // than count is padded with 0 and longer text is cut. Example: "AB" with count 3 writes
        // 0x0021, 0x0022 and 0x0000, since 'A' is 65 and 65 - 32 = 33.
        for(int index = 0; index < count; offset += 2) {
            if (index >= text.length()) {
                writeShort(buf, offset, 0);
            } else {
                writeShort(buf, offset, (short) (text.charAt(index) - 32));
            }

            ++index;
        }
    }

    /**
     * Sets pressed bit 1 on the item at GameState.highlightIndex and clears it on every other item in
     * the list.
     */
    static void showKeyHint(int layer, int[] items) {
        for(int index = 0; index < items.length; ++index) {
            // Sets the pressed bit, not the highlight bit that setButtonsPressed sets. A
            // highlightIndex outside the list clears every item.
            setButtonPressed(layer, items[index], index == GameState.highlightIndex);
        }
    }

    /**
     * Returns true while GameState.turnCounter is still counting down, and decrements it once per call.
     * At 0 it clears GameState.unoPending and returns false.
     */
    public static boolean checkUnoCall() {
        if (GameState.turnCounter > 0) {
            // While the human seat (turnState 0) has the turn and the seat before it has not
            // missed its call, the window is cut to at most two more calls.
            if (GameState.players[GameState.currentPlayer].turnState == 0
                    && !GameState.players[GameRules.neighborBackward()].hintShown
                    && GameState.turnCounter > 2) {
                GameState.turnCounter = 2;
            }

            // The same cut applies while the current seat has a pending stack choice
            // (canCancelLeft) or a skip (blockedByCancel).
            if ((GameState.players[GameState.currentPlayer].canCancelLeft
                    || GameState.players[GameState.currentPlayer].blockedByCancel)
                    && !GameState.players[GameRules.neighborBackward()].hintShown
                    && GameState.turnCounter > 2) {
                GameState.turnCounter = 2;
            }

            if (GameState.hasUnoPending()) {
                GameDebug.logLine("rules.h:2623:Check UNO 3!");
                // The penalised seat defaults to the one that played before the current seat.
                int unoPlayer = GameRules.neighborBackward();
                int unoCount = 0;
                int unoIndex = 0;

                int index;
                for(index = 0; index < GameState.players.length; ++index) {
                    if (GameState.players[index].turnState == 1) {
                        ++unoCount;
                    }
                }

                if (GameState.players[GameRules.neighborBackward()].turnState == 1) {
                    unoIndex = 1;
                }

                if (GameState.players[GameRules.neighborBackward()].turnState == 0) {
                    unoIndex = 1;
                }

                // Catches the human seat missing its own call. Seat 0 becomes the penalised seat
                // when hintShown is set, its last move was not short and it holds fewer than two
                // cards. hintShown is then cleared so the penalty is applied once.
                if (GameState.players[0].hintShown
                        && !GameState.players[0].lastMoveWasShort
                        && GameState.players[0].lane.getSize() < 2) {
                    unoIndex = 1;
                    unoPlayer = 0;
                    GameState.players[0].hintShown = false;
                }

                // unoIndex is set to 1 here whatever the checks above found, so the penalty block
                // below runs on each call where hasUnoPending is true. Of those checks, only the
                // seat-0 case changes anything, through unoPlayer and hintShown.
                unoIndex = 1;
                GameDebug.logLine("rules.h:2662:Check UNO 4!");
                if (unoIndex == 1) {
                    GameDebug.logLine("rules.h:2665:Check UNO 5!");
                    GameDebug.logLine("rules.h:2671:Performing UNO miss");
                    // Record counter 137 grows only when the penalised seat's playerIndex is 0.
                    // updateTimeout adds to the same counter when the human seat lets its window
                    // close.
                    if (GameState.players[unoPlayer].playerIndex == 0) {
                        updateCounter2(137, 1);
                    }

                    GameState.playSound(8, false);
                    vibrate(500);
                    // The penalty is playMoves with a count of 2, the same call playNpcTurn logs
                    // as drawing a card when given 1; the seat's turn count then ends.
                    GameState.players[unoPlayer].playMoves(2);
                    GameState.players[unoPlayer].endTurnCount();
                    GameState.players[unoPlayer].onPowerEnd(3);
                    // With GameRules.spareCounter 2, seats play in partner pairs. Both HUD counts are
                    // refreshed only when the partner holds more than one card.
                    if (GameRules.spareCounter == 2) {
                        if (GameState.handLists[GameRules.opposite(unoPlayer)].getSize() > 1) {
                            GameState.avatars[unoPlayer].setDepth(GameState.seatIcons[unoPlayer]);
                            GameState.avatars[GameRules.opposite(unoPlayer)].setDepth(GameState.seatIcons[GameRules.opposite(unoPlayer)]);
                        }

                        GameState.avatars[GameState.currentPlayer].notify(8, false);
                        GameState.avatars[GameRules.opposite(GameState.currentPlayer)].notify(8, false);
                    } else {
                        GameState.avatars[unoPlayer].setDepth(GameState.seatIcons[unoPlayer]);
                        GameState.avatars[unoPlayer].notify(8, false);
                    }

                    // The banner's palette and message id follow the penalised seat. Example: seat
                    // 2 gets palette 3 and unoMessageId 22. The banner's bounds are cached in
                    // spriteBounds[5] after refreshUi.
                    GameState.unoSprite.setSprite(GameState.spriteBank[75]);
                    GameState.unoSprite.setAnimation(2, 1);
                    GameState.unoSprite.setPalette(unoPlayer + 1);
                    GameState.unoMessageId = 20 + unoPlayer;
                    GameState.refreshUi();
                    GameState.spriteBounds[5] = GameFlow.getSpriteBounds(GameState.unoSprite);
                    // A seat marked canSkip by a failed challenge in updateChallenge finishes its
                    // turn here.
                    if (GameState.players[GameState.currentPlayer].canSkip) {
                        GameState.players[GameState.currentPlayer].canAct = true;
                    }
                }

                // canSkip is cleared once the pending check has run, whether or not the seat had
                // it.
                GameState.players[GameState.currentPlayer].canSkip = false;
            }

            // A new window opens only when all of these hold: game mode 1, fixed seat order, and
            // the seat that just played is a computer seat. That seat must also have missed its
            // call (hintShown), not made a short last move, and hold fewer than two cards.
            if (GameState.gameMode == 1
                    && !GameState.randomOrder
                    && GameState.players[GameRules.neighborBackward()].turnState != 0
                    && GameState.players[GameRules.neighborBackward()].hintShown
                    && !GameState.players[GameRules.neighborBackward()].lastMoveWasShort
                    && GameState.players[GameRules.neighborBackward()].lane.getSize() < 2) {
                GameState.unoPending = true;
                GameState.needRedraw = true;
            }

            // Counting down after the checks means a counter of 10, as set by startRound and
            // updateCurrentPlayer, returns true on ten calls and false on the eleventh. A cut to 2
            // leaves two more true results.
            --GameState.turnCounter;
            return true;
        } else {
            if (GameState.unoPending) {
                GameState.unoPending = false;
                GameState.needRedraw = true;
            }

            return false;
        }
    }

    /**
     * Plays one computer-seat turn. Returns true when the turn is done, either because a card was
     * played or because a draw ends the turn. Returns false when the caller must call again: the
     * chosen card is still animating, or the drawn card can be played.
     */
    public static boolean playNpcTurn(Cursor player) {
        GameDebug.logLine(
                (new StringBuffer())
                        .append("rules.h:4404:chooseToPlayNPC() - player ")
                        .append(GameState.seatOf(player.playerIndex))
                        .toString()
        );
        int choice;
        // A choice is made only when none is held, so a card chosen while it was still animating
        // is kept across calls.
        if (player.lastIndex == -1) {
            GameDebug.logLine("rules.h:4409:chooseToPlayNPC() - Choosing card to play");
            player.lastIndex = player.chooseMove(GameState.targetKind, GameState.targetVariant);
        }

        if (player.lastIndex >= 0) {
            GameDebug.logLine("rules.h:4415:chooseToPlayNPC() - Has card to play");
            if (player.lane.getNodeAt(player.lastIndex).animating) {
                return false;
            } else {
                GameDebug.logLine("rules.h:4423:chooseToPlayNPC() - Not bMove");
                playCard(
                        player,
                        player.lane.getNodeAt(player.lastIndex)
                );
                GameState.redraw[GameState.seatOf(player.playerIndex)] = true;
                player.lastIndex = -1;
                // After a play the seat may show an emote popup. tuningTable[0][0] sets the odds
                // for the first emote set and tuningTable[2][0] for the other; both are compared
                // against randomRange(0, 100).
                if (GameState.firstEmoteSet && GameDebug.randomRange(0, 100) <= GameState.tuningTable[0][0]) {
                    choice = GameDebug.randomRange(0, GameState.emotesA.length);
                    GuiHandlers.showTimedPopup(player.playerIndex, GameState.emotesA[choice]);
                } else if (!GameState.firstEmoteSet && GameDebug.randomRange(0, 100) <= GameState.tuningTable[2][0]) {
                    choice = GameDebug.randomRange(0, GameState.emotesB.length);
                    GuiHandlers.showTimedPopup(
                            player.playerIndex,
                            GameState.emotesB[choice]
                    );
                }

                GameDebug.logLine(
                        (new StringBuffer())
                                .append("rules.h:4441:chooseToPlayNPC() - len: ")
                                .append(player.lane.getSize())
                                .append(" hascalluno: ")
                                .append(player.lastMoveWasShort)
                                .toString()
                );
                // With one card left and no short last move, the seat calls through startPowerup
                // with a weightsHigh[difficulty] percent chance, or every time in random order,
                // unless shouldForceMissUno holds. A miss sets hintShown, which checkUnoCall and
                // handlePlayerAction use to open the window and apply the penalty.
                if (player.lane.getSize() == 1 && !player.lastMoveWasShort) {
                    GameDebug.logLine("rules.h:4446:chooseToPlayNPC() - Need to choose if call UNO");
                    if (!shouldForceMissUno()
                            && (GameDebug.randomRange(0, 100) < Cursor.weightsHigh[player.difficulty]
                            || GameState.randomOrder)) {
                        GameDebug.logLine("rules.h:4451:chooseToPlayNPC() - Call UNO!");
                        player.startPowerup();
                    } else {
                        GameDebug.logLine("rules.h:4456:chooseToPlayNPC() - Miss UNO");
                        player.hintShown = true;
                    }
                }

                return true;
            }
        } else {
            GameDebug.logLine("rules.h:4467:chooseToPlayNPC() - Unable to play any card : will draw fro draw pile ...");
            GameState.playSound(12, false);
            // Draw rule 2 keeps drawing through playUntilEnd; any other rule draws one card.
            if (GameState.drawRule == 2) {
                player.playUntilEnd();
            } else {
                GameDebug.logLine("rules.h:4476:Drawing 1 card from draw pile...");
                player.playMoves(1);
            }

            // With spareCounter 2 the seats play as partners, and both avatar depths are refreshed
            // only when the partner holds more than one card.
            if (GameRules.spareCounter == 2) {
                if (GameState.handLists[GameRules.opposite(player.playerIndex)].getSize() > 1) {
                    GameState.avatars[GameState.seatOf(player.playerIndex)].setDepth(
                            GameState.seatIcons[GameState.seatOf(player.playerIndex)]
                    );
                    GameState.avatars[
                            GameRules.opposite(GameState.seatOf(player.playerIndex))
                            ].setDepth(
                            GameState.seatIcons[
                                    GameRules.opposite(GameState.seatOf(player.playerIndex))
                                    ]
                    );
                }
            } else {
                GameState.avatars[GameState.seatOf(player.playerIndex)].setDepth(
                        GameState.seatIcons[GameState.seatOf(player.playerIndex)]
                );
            }

            // Under draw rule 1 a draw ends the turn. Otherwise the flags are recomputed for the
            // new hand. A match returns false with lastIndex still -1, so the next call chooses
            // again and can play the drawn card.
            if (GameState.drawRule == 1) {
                return true;
            } else {
                player.updateMoveFlags(GameState.targetKind, GameState.targetVariant);
                if (player.matchCount > 0) {
                    GameDebug.logLine("rules.h:4506:chooseToPlayNPC() - Drawn card is valid (played in the next round)");
                    return false;
                } else {
                    GameDebug.logLine("rules.h:4512:chooseToPlayNPC() - Drawn card is invalid");
                    return true;
                }
            }
        }
    }

    /**
     * The name is 17 characters at byte offset 88, so it fills bytes 88 to 121. The title written
     * by writeRecordTitle sits just before it, at bytes 68 to 87.
     */
    public static void writeRecordName(int slot, String name) {
        writeString(GameState.saveData[slot], 88, name, 17);
    }

    /**
     * Releases the look of the currently pressed button and sets GameState.pressedButton to -1. Button
     * 0 is the menu sprite, button 10 is the jump-in item (layer 32, item 0), and the rest use
     * inputMap columns 0 and 1 as layer and item.
     */
    static void handlePendingButton() {
        if (GameState.pressedButton != -1) {
            if (GameState.pressedButton == 10) {
                GameDebug.logLine("cGame_Match_Button.h:108:k_Jumpin_Match_Button_ID****************");
            }

            if (GameState.pressedButton == 0) {
                if (GameState.menuSprite != null) {
                    GameState.menuSprite.setAnimation(-1, -1);
                }
            } else if (GameState.pressedButton == 10) {
                setButtonHighlighted(32, 0, false);
                // Clearing inputMap column 2 for button 10 makes highlightNext, highlightPrevious
                // and resetButtonHighlight pass over the jump-in button.
                setButtonActive(10, 0);
            } else {
                // inputMap rows hold the GUI layer in column 0, the item in column 1 and the
                // active flag in column 2.
                setButtonPressed(
                        GameState.inputMap[GameState.pressedButton][0],
                        GameState.inputMap[GameState.pressedButton][1],
                        false
                );
            }

            GameState.pressedButton = -1;
        }
    }

    /**
     * Maps a sound id to a readable name for log output. Ids with no case, such as 12, give "no
     * sound for" plus the id. The default label sits mid-switch, which does not change which case
     * matches.
     */
    public static String getSoundName(int sound) {
        switch (sound) {
            case 0:
                return "DATA.SOUND_M_TITLE";
            case 1:
                return "DATA.SOUND_M_WIN";
            case 2:
                return "DATA.SOUND_M_LOSE";
            case 3:
                return "DATA.SOUND_M_BATTLE";
            case 4:
                return "DATA.SOUND_M_CONGRATULATIONS";
            case 5:
                return "DATA.SOUND_M_ACHIEVEMENTS";
            case 6:
                return "DATA.SOUND_SFX_CARDS_DISTRIBUTION";
            case 7:
                return "DATA.SOUND_SFX_CHALLENGE";
            case 8:
                return "DATA.SOUND_SFX_CHALLENGE_FAILED";
            case 9:
                return "DATA.SOUND_SFX_CHALLENGE_SUCCESSFUL";
            case 10:
                return "DATA.SOUND_SFX_COLOR_HAS_CHANGED";
            case 11:
                return "DATA.SOUND_SFX_COLOR_SELECT_BLUE";
            default:
                return "no sound for " + sound;
            case 13:
                return "DATA.SOUND_SFX_ILLEGAL_MOVE";
            case 14:
                return "DATA.SOUND_SFX_MENU_BACK";
            case 15:
                return "DATA.SOUND_SFX_MENU_CONFIRM";
            case 16:
                return "DATA.SOUND_SFX_MENU_SELECT";
            case 17:
                return "DATA.SOUND_SFX_MENU_UNLOCK";
            case 18:
                return "DATA.SOUND_SFX_MISS_TURN";
            case 19:
                return "DATA.SOUND_SFX_MISS_TURN_REACT";
            case 20:
                return "DATA.SFX_PLAY_CARD || SFX_DRAW_CARD";
            case 21:
                return "DATA.SOUND_SFX_REVERSE";
            case 22:
                return "DATA.SOUND_SFX_SPECIAL_CARD";
            case 23:
                return "DATA.SOUND_SFX_STARS";
            case 24:
                return "DATA.SOUND_SFX_STREAK";
            case 25:
                return "DATA.SOUND_SFX_WILD_DRAW_FOUR";
            case 26:
                return "DATA.SOUND_SFX_WILD_DRAW_SIX";
            case 27:
                return "DATA.SOUND_SFX_WILD_DRAW_TWO";
            case 28:
                return "DATA.SOUND_VFX_YELL_UNO";
            case 29:
                return "DATA.SOUND_SFX_YOUR_TURN";
        }
    }

    public static void endRound() {
        // A winner outside the tutorial ends the round here. Otherwise the method runs the current
        // seat's turn through handlePlayerAction.
        if (GameState.roundWinner != null && !ShopTutorialLogic.isTutorialActive()) {
            // Random order plays sound 1. Modes with spareCounter 2 or 3 pick their sound in the
            // result-text branches below. The rest play sound 1 for a seat-0 win and sound 2
            // otherwise.
            if (GameState.randomOrder) {
                GameState.playSound(1, false);
            } else if (GameRules.spareCounter != 3 && GameRules.spareCounter != 2) {
                if (GameState.roundWinner == GameState.players[0]) {
                    GameState.playSound(1, false);
                } else {
                    GameState.playSound(2, false);
                }
            }

            if (GameState.specialFlag && GameFlow.getCurrentTurnState() == 0) {
            }

            // Action 2 is queued and the round scores are computed before any result text is
            // built.
            GameState.setAction(2);
            GameFlow.computeRoundScores();
            GameState.roundCounter = 0;
            String winnerText = "";
            GuiHandlers.setFlagsAndStartState(0);
            // With spareCounter 3, resultCode 2 means a plain win or loss for seat 0, shown with
            // text 576 or 600. Other codes look up placedPlayers[3 - resultCode]; example: code 1
            // reads index 2. A 0 there shows the loss text. Otherwise sound 5 plays and that
            // player's upper-cased name is shown, followed by text 407.
            if (GameRules.spareCounter == 3) {
                GameDebug.logLine(
                        (new StringBuffer())
                                .append("rules.h:3168:cRules.s_matchRound = ")
                                .append(GameRules.resultCode)
                                .append(" s_matchRound s_winner ")
                                .append(GameState.roundWinner)
                                .toString()
                );
                if (GameRules.resultCode == 2) {
                    if (GameState.roundWinner == GameState.players[0]) {
                        GameState.playSound(1, false);
                        GuiElements.setTextAreaText(41, 1, GuiElements.getText(576));
                    } else {
                        GameState.playSound(2, false);
                        GuiElements.setTextAreaText(41, 1, GuiElements.getText(600));
                    }
                } else if (GameState.placedPlayers[3 - GameRules.resultCode] == 0) {
                    GameState.playSound(2, false);
                    GuiElements.setTextAreaText(41, 1, GuiElements.getText(600));
                } else {
                    GameState.playSound(5, false);
                    String upperName = GameState.playerNames[
                            GameState.placedPlayers[3 - GameRules.resultCode]
                            ].toUpperCase();
                    GuiElements.setTextAreaText(
                            41,
                            1,
                            (new StringBuffer())
                                    .append(upperName)
                                    .append(GuiElements.getText(407))
                                    .toString()
                    );
                }
            } else if (GameRules.spareCounter == 2) {
                // With spareCounter 2, seats 0 and 2 form one side, so a win by either shows text
                // 577.
                if (GameState.roundWinner == GameState.players[0]
                        || GameState.roundWinner == GameState.players[2]) {
                    GameState.playSound(1, false);
                    GuiElements.setTextAreaText(41, 1, GuiElements.getText(577));
                } else {
                    GameState.playSound(2, false);
                    GuiElements.setTextAreaText(41, 1, GuiElements.getText(578));
                }
            } else if (GameRules.mode != 3 && !GameState.randomOrder) {
                // Outside partner modes, a seat-0 win shows text 576 directly, and other winners
                // are named through text 406.
                if (GameState.roundWinner == GameState.players[0]) {
                    GuiElements.setTextAreaText(41, 1, GuiElements.getText(576));
                } else {
                    int textIndex = 1;
                    // The template is laid out first so that Sprite.getCurIndex() gives the
                    // indent. The winner's name is then fitted into the text area's field-5 width
                    // minus that indent.
                    GameState.fonts[textIndex].layoutString(GuiElements.getText(406));
                    Sprite font = GameState.fonts[textIndex];
                    int indent = Sprite.getCurIndex();
                    String upperName = GameState.playerNames[GameState.roundWinner.playerIndex].toUpperCase();
                    String template = GuiElements.getText(406);
                    GameState.textArgs[0] = GameState.formatFixed(
                            upperName,
                            textIndex,
                            GuiElements.getElementField(41, 1, 5) - indent
                    );
                    GuiElements.setTextAreaText(
                            41,
                            1,
                            GuiElements.fillPlaceholders(template, GameState.textArgs, '#')
                    );
                }
            } else {
                // This branch covers mode 3 and random order, where updateCurrentPlayer renumbers
                // playerIndex. Here the winner's name index comes from seatOf(playerIndex) rather
                // than playerIndex itself.
                int textIndex = 1;
                GameState.fonts[textIndex].layoutString(GuiElements.getText(406));
                Sprite font = GameState.fonts[textIndex];
                int indent = Sprite.getCurIndex();
                String upperName = GameState.playerNames[
                        GameState.seatOf(GameState.roundWinner.playerIndex)
                        ].toUpperCase();
                String template = GuiElements.getText(406);
                GameState.textArgs[0] = GameState.formatFixed(
                        upperName,
                        textIndex,
                        GuiElements.getElementField(41, 1, 5) - indent
                );
                GuiElements.setTextAreaText(41, 1, GuiElements.fillPlaceholders(template, GameState.textArgs, '#'));
            }

            // The winner's avatar depth is refreshed from its seat icon.
            GameState.avatars[GameState.seatOf(GameState.roundWinner.playerIndex)].setDepth(GameState.seatIcons[GameState.seatOf(GameState.roundWinner.playerIndex)]);
            // The clip is widened to the whole screen before GameFlow.updateScores runs.
            DrawUtil.setClip(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
            GameFlow.updateScores();
            // clearEffect(8) runs only in round mode 0 when the winner is the human seat.
            if (GameState.roundMode == 0 && GameState.roundWinner.turnState == 0) {
                GameRules.clearEffect(8);
            }

            // In mode 1 a finished match either advances the progress record or marks the match
            // lost.
            if (GameRules.getMode() == 1) {
                if (GameFlow.checkMatchOver()) {
                    addScore(GameRules.getPlainBonus(true));
                    GameRules.clearEffect(5);
                    updateCounter2(138, 1);
                    GameRules.clearEffect(2);
                    if (GameRules.kind == 3) {
                        GameRules.clearEffect(15);
                    } else if (GameRules.kind == 2) {
                        GameRules.clearEffect(16);
                    } else if (GameRules.kind == 4) {
                        GameRules.clearEffect(17);
                    }

                    // The second-to-last entry of optionTable[groupIndex] is the final step.
                    // Example: a length of 5 makes subIndex 3 final. That stores 4 in field 92 +
                    // groupIndex and 0 in field 98 + groupIndex and adds the second bonus. The
                    // first time only, it also sets field 104 + groupIndex to 1 and clears effects
                    // 11 and 12.
                    if (GameRules.subIndex == GameState.optionTable[GameRules.groupIndex].length - 1 - 1) {
                        setRecordField(92 + GameRules.groupIndex, GameRules.subIndex + 1);
                        setRecordField(98 + GameRules.groupIndex, 0);
                        int bonusIndex = GameRules.groupIndex + 1;
                        if (GameRules.groupIndex == 2 || GameRules.groupIndex == 6) {
                            ++bonusIndex;
                        }

                        if (getRecordValue(91) < bonusIndex && bonusIndex < 12) {
                        }

                        addScore(GameRules.getPlainBonus(false));
                        if (getRecordValue(104 + GameRules.groupIndex) == 0) {
                            setRecordField(104 + GameRules.groupIndex, 1);
                            GameRules.clearEffect(11);
                            GameRules.clearEffect(12);
                        }
                    } else {
                        // A non-final step stores the next step in field 92 + groupIndex and seat
                        // 0's score in field 98 + groupIndex.
                        setRecordField(92 + GameRules.groupIndex, GameRules.subIndex + 1);
                        setRecordField(98 + GameRules.groupIndex, GameState.scores[0]);
                    }
                } else {
                    // Loss counter 139 grows only outside groups 3, 7 and 11, and only once cursor
                    // + 1 passes 4.
                    if (GameRules.groupIndex != 3
                            && GameRules.groupIndex != 7
                            && GameRules.groupIndex != 11
                            && GameRules.cursor + 1 > 4) {
                        updateCounter2(139, 1);
                    }

                    GameState.matchLost = true;
                }
            } else if (GameFlow.checkWinCondition()) {
                if (GameFlow.getCurrentTurnState() == 0) {
                    addScore(GameRules.getPlainBonus(true));
                    GameRules.clearEffect(5);
                    updateCounter2(138, 1);
                    GameRules.clearEffect(2);
                    if (GameRules.kind == 3) {
                        GameRules.clearEffect(15);
                    } else if (GameRules.kind == 2) {
                        GameRules.clearEffect(16);
                    } else if (GameRules.kind == 4) {
                        GameRules.clearEffect(17);
                    }
                } else {
                    updateCounter2(139, 1);
                }
            } else if (GameFlow.getCurrentTurnState() == 0) {
                GameRules.clearEffect(5);
            }

            // clearEffect(7) runs for each finished round outside the tutorial.
            GameRules.clearEffect(7);
        } else {
            // A tutorial win only raises tutorial event 10; the turn processing below still runs.
            if (GameState.roundWinner != null && ShopTutorialLogic.isTutorialActive()) {
                ShopTutorialLogic.onTutorialEvent(10);
            }

            GameState.players[GameState.currentPlayer].updateMoveFlags(GameState.targetKind, GameState.targetVariant);
            handlePlayerAction(
                    GameState.players[GameState.currentPlayer],
                    GameState.currentPlayer
            );
            // In GameRules.isMode2 games, seat 0 is also processed while another seat holds the turn.
            if (GameRules.isMode2() && GameState.currentPlayer != 0) {
                handlePlayerAction(GameState.players[0], GameState.currentPlayer);
            }
        }
    }

    /**
     * True only for key codes 2 and 14. handlePlayerTurn uses it to move focus from a match button
     * back to the first card.
     */
    public static final boolean isDeviceClassE() {
        int keyCode = GameDebug.getLowestPressedKey();
        if (keyCode != 2 && keyCode != 14) {
            return false;
        }
        return true;
    }

    /**
     * Returns the restored value. saveHighlight stores into the same array and
     * clearSavedHighlights zeroes it.
     */
    static int restoreHighlight(int index) {
        return GameState.highlightIndex = GameState.savedHighlights[index];
    }

    /**
     * Writes big-endian: the high byte goes first and only the low 16 bits are kept. Example:
     * 0x1234 writes 0x12 then 0x34, and -1 writes 0xFF 0xFF, which readShort returns as -1.
     */
    static void writeShort(byte[] buf, int offset, int value) {
        buf[offset + 1] = (byte) (value & 255);
        buf[offset] = (byte) (value >> 8 & 255);
    }

    /**
     * Returns true when this frame is taken up by turn handling: a card is still moving, a card
     * effect is still running, or a turn was just advanced. Returns false only while the current
     * seat has not finished (canAct false).
     */
    public static boolean updateMoveControl() {
        if (GameState.activeCard != null && GameState.activeCard.animating) {
            GameDebug.logLine(
                    "rules.h:2394:updateMoveCtrl() - RETURNING because: s_movePile != null && s_movePile.m_bMove"
            );
            return true;
        } else if (!GameFlow.allButtonsIdle()) {
            GameDebug.logLine("rules.h:2400:updateMoveCtrl() - RETURNING because: !isCardEffectOver()");
            return true;
        } else {
            // The play paths set canAct once a turn is over. Clearing it here means each finished
            // turn advances the seat once.
            if (GameState.players[GameState.currentPlayer].canAct) {
                GameState.players[GameState.currentPlayer].canAct = false;
                // A stalled state makes the next seat skip: handlePlayerAction sees
                // blockedByCancel and plays the skip animation.
                if (GameRules.stalled) {
                    GameState.players[GameRules.neighborForward()].blockedByCancel = true;
                }

                // In random order, a human next seat with no winner queues action 8 instead of
                // advancing the turn here. handleActionEnd turns action 8 into a screen
                // transition.
                if (GameState.randomOrder
                        && GameState.players[GameRules.neighborForward()].turnState == 0
                        && GameState.roundWinner == null) {
                    GameState.setAction(8);
                } else if (GameState.roundWinner == null) {
                    if (GameState.randomOrder && GameState.players[GameRules.neighborForward()].turnState != 0) {
                        GameState.redraw[GameRules.neighborForward()] = true;
                    }

                    // updateCurrentPlayer sets GameState.actionType, so setAction must come after it.
                    updateCurrentPlayer();
                    GameState.setAction(GameState.actionType);
                    // When a human turn starts in action 1 or 20, focus is released. If a jump-in
                    // move is open and item 0 of layer 32 is enabled, button 10 is made active and
                    // focused.
                    if ((GameState.actionType == 1 || GameState.actionType == 20)
                            && GameState.players[GameState.currentPlayer].turnState == 0) {
                        handlePendingButton();
                        if (GameRules.isMoved() && !GuiElements.isButtonDisabled(32, 0)) {
                            GameDebug.logLine(
                                    "rules.h:2440:*****************************************************"
                            );
                            setButtonActive(10, 1);
                            selectButton(10);
                        }

                        // Tutorial event 1 marks the start of a human turn.
                        ShopTutorialLogic.onTutorialEvent(1);
                    }
                }

                GameDebug.logLine(
                        "rules.h:2449:updateMoveCtrl() - RETURNING because: s_playerList[s_crtTurn].m_bPlayed"
                );
                return true;
            }

            return false;
        }
    }

    /**
     * Reads the 17-character name at byte offset 88 that writeRecordName stores.
     */
    public static String readRecordName(int slot) {
        return readString(GameState.saveData[slot], 88, 17);
    }

    /**
     * Writes are refused until loadSaveData has created GameState.saveData.
     */
    public static void setRecordValue(int field, int value) {
        if (GameState.saveData == null) {
            GameDebug.logLine("!!!ERROR!!! In RMS_Load(): RMS must init first !!");
        } else {
            setRecordField(field, value);
        }
    }

    /**
     * Slot n lives in record id n + 1, since record ids in a record store begin at 1. The record
     * must already exist; loadSaveData adds it on first run. A failure after opening only closes
     * the store, and nothing is reported.
     */
    public static void saveRecord(int slot) {
        if (GameState.saveData == null) {
            GameDebug.logLine("!!!ERROR!!! In RMS_Load(): RMS must init first !!");
        } else {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("UNO", true);
                store.setRecord(1 + slot, GameState.saveData[slot], 0, GameState.recordSize);
                store.closeRecordStore();
            } catch (Exception ignored) {
                closeStore(store);
            }
        }
    }

    static void resetButtonHighlight() {
        // Focus moves to the first active inputMap row in index order. With none active,
        // pressedButton stays -1.
        GameState.pressedButton = -1;

        for(int index = 0; index < GameState.inputMap.length; ++index) {
            if (GameState.inputMap[index][2] != 0) {
                selectButton(index);
                break;
            }
        }
    }

    /**
     * Adds to GameState.drawAmount based on the discard top: kind 12 adds 2, and kind 14 adds 2, 0 or 4
     * for kind 0, 1 or other. Any other top, or an empty list, resets the amount to 0. Example: an
     * amount of 4 on a kind-14 top becomes 6 with kind 0.
     */
    public static void addDrawPenalty(NodeList list, int kind) {
        if (list.tail == null) {
            resetDrawCount();
        } else if (list.tail.kind != 12 && list.tail.kind != 14) {
            resetDrawCount();
        } else {
            // A kind-12 top adds 2 whatever kind is passed. updateChallenge passes 0 after a
            // failed challenge and 1 after a successful one.
            if (list.tail.kind == 12) {
                GameState.drawAmount += 2;
            } else if (kind == 0) {
                GameState.drawAmount += 2;
            } else if (kind == 1) {
                GameState.drawAmount += 0;
            } else {
                GameState.drawAmount += 4;
            }
        }
    }

    static void resetHighlight(int layer, int[] items, int newIndex) {
        // -2 restarts from the first enabled item, -1 keeps the current highlight, and any other
        // value searches from that index on. Example: with item 2 disabled and item 3 enabled,
        // newIndex 2 gives 3. When no enabled item is found, findNextUnselected returns the
        // current highlightIndex unchanged.
        if (newIndex == -2) {
            GameState.highlightIndex = 0;
            GameState.highlightIndex = findNextUnselected(layer, items, GameState.highlightIndex);
        } else if (newIndex != -1) {
            GameState.highlightIndex = findNextUnselected(layer, items, newIndex);
        }

        GameDebug.logLine(
                (new StringBuffer())
                        .append("cGame_Key.h:188:***Reset HighLight:")
                        .append(newIndex)
                        .append(":")
                        .append(GameState.highlightIndex)
                        .toString()
        );
        // The pressed bit is then set on the chosen item and cleared on the others.
        showKeyHint(layer, items);
    }

    /**
     * Writes big-endian over eight bytes, most significant first, matching writeShort and
     * writeInt. Example: 1L writes seven 0x00 bytes and then 0x01.
     */
    static void writeLong(byte[] buf, int offset, long value) {
        buf[offset + 7] = (byte) ((int) (value & 255L));
        buf[offset + 6] = (byte) ((int) (value >> 8 & 255L));
        buf[offset + 5] = (byte) ((int) (value >> 16 & 255L));
        buf[offset + 4] = (byte) ((int) (value >> 24 & 255L));
        buf[offset + 3] = (byte) ((int) (value >> 32 & 255L));
        buf[offset + 2] = (byte) ((int) (value >> 40 & 255L));
        buf[offset + 1] = (byte) ((int) (value >> 48 & 255L));
        buf[offset] = (byte) ((int) (value >> 56 & 255L));
    }

    /**
     * Loads the profile from the record store, creating it with default settings on first run. One
     * slot is allocated, so each loop here runs once, for slot 0 held in record id 1.
     */
    public static void loadSaveData() {
        GameState.saveData = new byte[1][GameState.recordSize];
        GameState.saveSlot = -1;
        GameState.playerNames[0] = "";

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("UNO", true);
            // addRecord creates record 1 from the defaults, and setRecord then writes the same
            // bytes to it again.
            if (store.getNumRecords() < 1) {
                int slot;
                for(slot = 0; slot < 1; ++slot) {
                    applySettings(slot);
                    readAppVersion(slot);
                    store.addRecord(GameState.saveData[slot], 0, GameState.recordSize);
                    store.setRecord(1, GameState.saveData[slot], 0, GameState.recordSize);
                }

                GameState.saveSlot = 0;
                // newRecord marks that no earlier profile existed.
                GameState.newRecord = true;
            } else {
                // The enumeration's result is not kept; records are read by id.
                store.enumerateRecords(null, null, false);

                int slot;
                for(slot = 0; slot < 1; ++slot) {
                    GameState.saveData[slot] = store.getRecord(1 + slot);
                    GameState.loadRecord(slot);
                    // The version bytes are rewritten from the running MIDlet in memory only. They
                    // reach the store at the next saveRecord.
                    readAppVersion(slot);
                }

                // GameState.saveSlot starts at -1. If loading leaves it negative, slot 0 is loaded.
                if (GameState.saveSlot < 0) {
                    GameState.loadRecord(0);
                }
            }

            store.closeRecordStore();
            store = null;
            // Title and name are read only after the store is closed. A failure anywhere above
            // goes to the handler, which sets slot 0 and leaves playerNames[0] as the empty string
            // set at the start.
            GameState.recordTitle = readRecordTitle(GameState.saveSlot);
            GameState.recordName = readRecordName(GameState.saveSlot);
            // Seat 0's display name is the stored record title.
            GameState.playerNames[0] = readRecordTitle(GameState.saveSlot);
            GameState.playerNames[0] = GameState.playerNames[0].trim();
        } catch (Exception ignored) {
            closeStore(store);
            GameState.saveSlot = 0;
        }
    }

    /**
     * Accepts null so that handlers can call it when opening failed; errors while closing are
     * ignored.
     */
    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns false on every call.
     */
    public static boolean isDisabled() {
        return false;
    }

    static void clearSavedHighlights() {
        for(int index = 0; index < GameState.savedHighlights.length; ++index) {
            GameState.savedHighlights[index] = 0;
        }
    }

    /**
     * handlePlayerTurn sets lastFrame to 100 on the selected card when the confirm key is pressed,
     * so this is true only for a confirmed selection. A seat with no selection, or a missing node,
     * gives false.
     */
    public static boolean isTopCardSelected(Cursor player) {
        if (player.selectedIndex != -1) {
            Piece selected = player.lane.getNodeAt(player.selectedIndex);
            if (selected == null) {
                return false;
            } else if (selected.lastFrame == 100) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Stores the label in elementTexts; nothing is redrawn here.
     */
    static void setButtonText(int layer, int item, String text) {
        GameDebug.assertCondition(GameState.elements[layer][item][0] == 6, "SetButtonText() - Item is not a Button!!");
        GameState.elementTexts[layer][item] = text;
    }

    /**
     * Bit 2 marks the highlight, and -3 is the mask with only bit 2 clear. Example: clearing turns
     * flags 7 into 5, and setting leaves 7 as 7.
     */
    static void setButtonHighlighted(int layer, int item, boolean highlighted) {
        GameDebug.assertCondition(GameState.elements[layer][item][0] == 6, "SetButtonHighlighted() - Item is not a Button!!");
        if (highlighted) {
            GameState.elementFlags[layer][item] = (byte) (GameState.elementFlags[layer][item] | 2);
        } else {
            GameState.elementFlags[layer][item] = (byte) (GameState.elementFlags[layer][item] & -3);
        }
    }

    /**
     * True only for kinds 22 and 13.
     */
    public static boolean isSpecialCard(int kind) {
        return kind == 22 || kind == 13 || kind == 13;
    }

    /**
     * The flags are inverted for setLayerState: enabled passes 0 and disabled passes 1, while
     * pressed passes 1 and unpressed passes 0.
     */
    public static void setButtonState(int layer, boolean enabled, boolean pressed) {
        GameState.setLayerState(layer, enabled ? 0 : 1, pressed ? 1 : 0);
    }

    /**
     * Human (0) and state-2 seats move to action 1 at once. State 1 waits until
     * GameState.countdownTimer reaches countdownLimit, which handleActionEnd sets for action 20.
     */
    public static void updateCountdown() {
        switch (GameState.players[GameState.currentPlayer].turnState) {
            case 0:
            case 2:
                GameState.setAction(1);
                break;
            case 1:
                // The timer grows by the frame time on each call. Reaching the limit resets it to
                // 0, so the next countdown starts from zero.
                GameState.countdownTimer += GameLoopBase.frameDeltaMs;
                if (GameState.countdownTimer >= GameState.countdownLimit) {
                    GameState.countdownTimer = 0;
                    GameState.setAction(1);
                }
            default:
        }
    }

    /**
     * Wrapping is done by the font's wrapTextDefault for the given box.
     */
    public static final short[] getTextLayout(int font, String text, int width, int height) {
        return GameState.fonts[font].wrapTextDefault(text, width, height);
    }

    public static final void drawText(int font, String text, int x, int y, int color) {
        GameState.drawTextLine(GameLoopBase.currentGraphics, font, text, x, y, color, -1);
    }

    /**
     * Returns the font's getCurrentPalette value.
     */
    public static final int getTextWidth(int font) {
        return GameState.fonts[font].getCurrentPalette();
    }

    /**
     * Rotations of 4 and above wrap around: 6 becomes 2. Negative values are passed through
     * unchanged.
     */
    public static final void setTextRotation(int font, int rotation) {
        if (rotation >= 4) {
            rotation %= 4;
        }

        GameState.fonts[font].selectPalette(rotation);
    }

    /**
     * Runs the human seat's turn for one frame. Returns true when the turn is over: a card was
     * played, a draw ended the turn, or the timer ran out. Returns false while the player is still
     * choosing, and after a playable drawn card has queued action 19.
     */
    public static boolean handlePlayerTurn(Cursor player) {
        // When the timer ends the turn, text 372 shows for 3000 ms and the seat's turn count ends
        // without a play.
        if (GameState.turnTimerExpired) {
            GameState.showText(GuiElements.getText(372), 3000);
            player.endTurnCount();
            return true;
        } else {
            // chainAvailable is recomputed on every call. Two cards in hand with a match and no
            // open move mean a play would leave one card. A single counted piece with a chosen
            // card sets it as well.
            GameState.chainAvailable = false;
            GameState.chainPending = false;
            if (player.lane.getSize() == 2
                    && player.matchCount > 0
                    && !player.lastMoveWasShort
                    && !GameRules.isMoved()) {
                GameState.chainAvailable = true;
            }

            if (player.countPieces() == 1
                    && !player.lastMoveWasShort
                    && player.lastIndex != -1) {
                GameState.chainAvailable = true;
            }

            GameDebug.getLowestPressedKey();
            // The draw pile button 0 is active only while the seat has no match.
            setButtonActive(0, player.noMatchFound ? 1 : 0);
            int[] bounds;
            // While a jump-in move is open, card selection and drawing are skipped, and only the
            // jump-in handling further down runs.
            if (!GameRules.isMoved()) {
                if (GameState.pressedButton == -1 && player.selectedIndex != -1) {
                    Piece selected = player.lane.getNodeAt(player.selectedIndex);
                    // The selected card is reset to frame 1 on each call, so a confirm marker of
                    // 100 lasts only for the call that set it.
                    selected.lastFrame = 1;
                    // The left key (class F) moves the selection one card back and wraps from the
                    // first card to the tail. The right key (class G) moves forward and wraps from
                    // the last card to the head.
                    if (isDeviceClassF() && player.selectedIndex >= 0) {
                        if (player.selectedIndex > 0) {
                            player.selectPiece(selected.prev);
                            selected.prev.lastFrame = 1;
                        } else {
                            player.selectPiece(player.lane.tail);
                            player.lane.tail.lastFrame = 1;
                        }
                    } else if (isDeviceClassG() && player.selectedIndex <= player.lane.getSize() - 1) {
                        if (player.selectedIndex < player.lane.getSize() - 1) {
                            player.selectPiece(selected.next);
                            selected.next.lastFrame = 1;
                        } else {
                            player.selectPiece(player.lane.head);
                            player.lane.head.lastFrame = 1;
                        }
                    } else if (isDeviceClassA()) {
                        // The confirm key marks the card with 100, which isTopCardSelected reads
                        // later in this same call.
                        if (selected.lastFrame == 0 || selected.lastFrame == 1) {
                            selected.lastFrame = 100;
                            GameDebug.resetInputState();
                        }
                    } else if (isDeviceClassD() && !GameState.inputLocked || GameState.inputPending) {
                        resetButtonHighlight();
                        player.selectedIndex = -1;
                    }
                } else if (isDeviceClassE() && !GameState.inputLocked && !GameState.inputPending) {
                    if (player.lane.getSize() > 0) {
                        player.selectPiece(player.lane.getNodeAt(0));
                        handlePendingButton();
                    }
                }

                bounds = new int[4];
                GameState.spriteBank[23].getBounds(
                        bounds,
                        0,
                        GuiElements.getElementField(10, 19, 2),
                        GuiElements.getElementField(10, 19, 3),
                        0
                );
                // Handles the confirm key on the draw pile button while the seat has no match,
                // provided the tutorial allows input.
                if (isDeviceClassA() && GameState.pressedButton == 0 && player.noMatchFound && ShopTutorialLogic.isTutorialInputAllowed()) {
                    handlePendingButton();
                    GameDebug.resetInputState();
                    // Drawing is allowed when the hand is smaller than tuningTable[10][0] or the
                    // seat has no match. Otherwise action 23 and popup text 657 are shown instead.
                    if (player.lane.getSize() < GameState.tuningTable[10][0] + 0
                            || player.matchCount == 0) {
                        GameState.avatars[GameState.seatOf(player.playerIndex)].setDepth(GameState.seatIcons[GameState.seatOf(player.playerIndex)]);
                        if (GameRules.spareCounter == 2) {
                            GameState.avatars[GameRules.opposite(GameState.seatOf(player.playerIndex))].setDepth(GameState.seatIcons[GameRules.opposite(GameState.seatOf(player.playerIndex))]);
                        }

                        // drawn is the card drawn last: under draw rule 2 the playable one that
                        // ends the draw.
                        Piece drawn;
                        GameState.playSound(12, false);
                        if (GameState.drawRule == 2) {
                            drawn = player.playUntilEnd();
                        } else {
                            drawn = player.playMoves(1);
                        }

                        // Draw rule 1 ends the turn right after the draw.
                        if (GameState.drawRule == 1) {
                            GameState.chainAvailable = false;
                            return true;
                        }

                        // skipScan is set before the flags are recomputed for the new hand, and
                        // the chain check then counts the drawn card.
                        player.skipScan = true;
                        player.updateMoveFlags(GameState.targetKind, GameState.targetVariant);
                        GameState.chainAvailable = false;
                        if (player.lane.getSize() == 2
                                && player.matchCount > 0
                                && !player.lastMoveWasShort) {
                            GameState.chainAvailable = true;
                        }

                        // A playable drawn card (state above 0) waits for the player. Kinds other
                        // than 13 and 14 hide items 23 and 25 and set awaitingSelection, so
                        // updateTurn plays the card. Kinds 13 and 14 show both items with buttons
                        // 1 and 2 (button 2 inactive in the tutorial) and focus button 1.
                        if (drawn.state > 0) {
                            if (GameState.chainAvailable) {
                            }

                            if (drawn.kind != 13 && drawn.kind != 14) {
                                setLayerVisibleRaw(10, 23, false);
                                setLayerVisibleRaw(10, 25, false);
                                clearButtonStates();
                                setButtonActive(2, 0);
                                setButtonActive(1, 0);
                                GameState.awaitingSelection = true;
                            } else {
                                setLayerVisibleRaw(10, 23, true);
                                setLayerVisibleRaw(10, 25, true);
                                clearButtonStates();
                                setButtonActive(2, ShopTutorialLogic.isTutorialActive() ? 0 : 1);
                                setButtonActive(1, 1);
                                selectButton(1);
                            }

                            // Item 23 of layer 10 stays disabled while the tutorial runs.
                            GuiElements.setButtonDisabled(10, 23, ShopTutorialLogic.isTutorialActive());
                            player.selectPiece(drawn);
                            GameDebug.resetInputState();
                            GameState.setAction(19);
                            return false;
                        }

                        // An unplayable drawn card ends the turn and turns the turn match off.
                        GameFlow.disableTurnMatch();
                        player.endTurnCount();
                        return true;
                    }

                    GameState.setAction(23);
                    GameState.showPopup(0, GuiElements.getText(657), 26);
                } else if (isTopCardSelected(player)) {
                    handlePendingButton();
                    if (player.lane.getNodeAt(player.selectedIndex).state > 0
                            && !player.lane.getNodeAt(player.selectedIndex).dimmed
                            && !player.lane.getNodeAt(player.selectedIndex).animating
                            && player.lane.getNodeAt(player.selectedIndex).lastFrame != 3) {
                        // An open jump-in is committed before the play, the same step updateTurn
                        // takes.
                        if (GameRules.isMoved()) {
                            GameRules.commitMove(0);
                            GameRules.fired = true;
                        }

                        GameRules.endSelection(player);
                        player.canCancelRight = false;
                        GameRules.resetMove();
                        player.lastIndex = player.selectedIndex;
                        playCard(player, player.lane.getNodeAt(player.lastIndex));
                        player.lastIndex = -1;
                        // This is the chain path as in updateTurn, except that canAct and
                        // noMatchFound are also set here and the method returns at once.
                        if (GameState.chainAvailable && GameState.pendingAction != 4) {
                            setButtonEnabled(32, 2, true);
                            setButtonEnabled(32, 0, false);
                            setButtonActive(9, 1);
                            selectButton(9);
                            player.canAct = true;
                            player.noMatchFound = false;
                            player.selectPiece(player.lane.getNodeAt(0));
                            GameState.setAction(5);
                            return true;
                        }

                        if (player.selectedIndex > 0) {
                            player.selectPiece(player.lane.getNodeAt(player.selectedIndex - 1));
                        } else if (player.lane.getSize() > 0) {
                            player.selectPiece(player.lane.getNodeAt(0));
                        } else {
                            player.selectedIndex = -1;
                        }

                        return true;
                    }

                    // A refused card goes back to frame 1 and plays sound 13, which getSoundName
                    // lists as the illegal move. Cards at frame 3 are left as they are and make no
                    // sound.
                    if (player.lane.getNodeAt(player.selectedIndex).lastFrame != 3) {
                        player.lane.getNodeAt(player.selectedIndex).lastFrame = 1;
                        Piece.scrolling = false;
                        GameState.playSound(13, false);
                    }
                }
            }

            // A pending jump-in with no open move is dropped: the jump-in button is disabled and
            // GameRules.spareFlag2 is set.
            if (GameState.jumpInPending && !GameRules.isMoved()) {
                setButtonEnabled(32, 0, false);
                GameRules.spareFlag2 = true;
                GameState.jumpInPending = false;
            }

            // A frozen seat with pendingCount above 0 and a pending jump-in plays automatically.
            // With an open move it commits the move and finds the card with hasExactMatch on kind
            // and variant; otherwise it uses hasIdAt on kind alone. The lane's cursor then gives
            // the card index.
            if (player.wasFrozen) {
                int newCursor;
                if (GameRules.pendingCount > 0) {
                    if (GameState.jumpInPending && GameRules.isMoved()) {
                    }

                    if (GameState.jumpInPending) {
                        GameState.jumpInPending = false;
                        if (GameRules.isMoved()) {
                            GameRules.commitMove(0);
                            GameRules.fired = true;
                            player.lane.hasExactMatch(GameState.targetKind, GameState.targetVariant, true);
                            newCursor = player.lane.cursor;
                        } else {
                            setButtonEnabled(32, 0, false);
                            GameRules.spareFlag2 = true;
                            player.lane.hasIdAt(GameState.targetKind, 0, true);
                            newCursor = player.lane.cursor;
                        }

                        GameRules.endSelection(player);
                        player.canCancelRight = false;
                        GameRules.resetMove();
                        player.selectPiece(player.lane.getNodeAt(newCursor));
                        player.lastIndex = newCursor;
                        // Two cards with a match before this play open the chain path below.
                        if (player.lane.getSize() == 2 && player.matchCount > 0) {
                            GameState.chainAvailable = true;
                        }

                        playCard(player, player.lane.getNodeAt(player.lastIndex));
                        player.lastIndex = -1;
                        if (GameState.chainAvailable && GameState.pendingAction != 4) {
                            setButtonEnabled(32, 2, true);
                            setButtonActive(9, 1);
                            selectButton(9);
                            setButtonEnabled(32, 0, false);
                            player.canAct = true;
                            player.noMatchFound = false;
                            player.selectPiece(player.lane.getNodeAt(0));
                            GameState.setAction(5);
                            return true;
                        }

                        // newCursor, not selectedIndex, decides where the selection moves after
                        // the play.
                        if (newCursor > 0) {
                            player.selectPiece(player.lane.getNodeAt(newCursor - 1));
                        } else if (player.lane.getSize() > 0) {
                            player.selectPiece(player.lane.getNodeAt(0));
                        } else {
                            player.selectedIndex = -1;
                        }

                        return true;
                    }
                }

                // A frozen seat that did not play here is handed to GameRules.advance.
                if (player.wasFrozen) {
                    GameRules.advance(player);
                }
            }

            return false;
        }
    }

    /**
     * Only changes a hint sprite that is idle (animation below 0). Value 2 picks animation 24 for
     * odd seats and 23 for even ones. Value 0 picks 14 + index; example: seat 3 gets 17. Values 1,
     * 3, 4 and 99 pick 25 without resetting the palette. The bounds go to spriteBounds[6 + index].
     */
    public static void setPileSprite(int index, int value) {
        if (GameState.hints[index].getAnimation() < 0) {
            if (value == 2) {
                GameState.hints[index].setSprite(GameState.spriteBank[195]);
                GameState.hints[index].setPalette(0);
                if (index % 2 > 0) {
                    GameState.hints[index].setAnimation(24, 2);
                } else {
                    GameState.hints[index].setAnimation(23, 2);
                }
            } else if (value == 0) {
                GameState.hints[index].setSprite(GameState.spriteBank[195]);
                GameState.hints[index].setPalette(0);
                GameState.hints[index].setAnimation(14 + index, 1);
            } else if (value == 1 || value == 3 || value == 99 || value == 4) {
                GameState.hints[index].setSprite(GameState.spriteBank[195]);
                GameState.hints[index].setAnimation(25, 1);
            }

            GameState.spriteBounds[6 + index] = GameFlow.getSpriteBounds(GameState.hints[index]);
        }
    }

    /**
     * alignX and alignY stay 0. Layers 6, 7, 54 and 66 pass 15 as drawSprite's x1, the second
     * group passes 14, and other layers pass 0; x1 is handed on to drawFrame. Sprite 34 is drawn
     * at the highlighted item when no message boxes are queued, or when a message-box callback is
     * set with a parameter above 1.
     */
    static void showKeyHintAt(int layer, int[] items, int index) {
        int alignX = 0;
        int alignY = 0;
        int cellSize = 0;
        switch (layer) {
            case 6:
            case 7:
            case 54:
            case 66:
                cellSize = 15;
                break;
            case 11:
            case 12:
            case 20:
            case 31:
            case 35:
            case 39:
                cellSize = 14;
        }

        if (ShopTutorialLogic.getMsgBoxCallbackId() != -1 && ShopTutorialLogic.getMsgBoxParam() > 1
                || !ShopTutorialLogic.hasQueuedMsgBoxes()) {
            drawSprite(layer, items[index], 34, cellSize, alignX, alignY);
        }
    }

    /**
     * Forces computer seats to miss their call, through playNpcTurn, in the first match of group 0
     * in mode 1.
     */
    static boolean shouldForceMissUno() {
        boolean force = false;
        if (GameRules.groupIndex == 0 && GameState.matchesPlayed == 0 && GameRules.mode == 1) {
            force = true;
            GameDebug.logLine("rules.h:5429:FORCING MISS UNO!!");
        }

        return force;
    }

    /**
     * Deals one card per call to GameState.seatIndex in seat order, skipping seats with turnState 2.
     * When every hand is full, it flips the start card and opens the first turn.
     */
    public static void startRound() {
        boolean frameTick = false;
        int dealtCount;
        int dealtIndex;
        int drawCards;
        int previousIndex;
        Piece startCard;
        int startIndex;
        // GameState.frameTick % 1 is always 0, so a card is dealt on every call.
        if (GameState.frameTick % 1 == 0) {
            frameTick = true;
        }

        if (frameTick) {
            // Seats with turnState 2 take no cards and are passed over; isHandReady counts them as
            // ready.
            while (GameState.players[GameState.seatIndex].turnState == 2) {
                ++GameState.seatIndex;
                GameState.seatIndex %= 4;
            }

            if (GameState.players[GameState.seatIndex].lane.getSize() < GameState.handSizes[GameState.seatIndex]) {
                // The deal sound starts while seat 0 still has no cards, unless spareCounter is 1.
                // Both phase branches play sound 6.
                if (GameState.players[0].lane.getSize() == 0 && GameRules.spareCounter != 1) {
                    if (GameRules.phase < 4) {
                        GameState.playSound(6, false);
                    } else {
                        GameState.playSound(6, false);
                    }
                }

                // One card goes to this seat, and dealing passes to the next seat, wrapping after
                // seat 3.
                GameState.players[GameState.seatIndex].playMoves(1);
                ++GameState.seatIndex;
                GameState.seatIndex %= 4;
            }
        } else if (GameState.players[GameState.seatIndex].lane.getSize() >= GameState.handSizes[GameState.seatIndex]) {
            ++GameState.seatIndex;
            GameState.seatIndex %= 4;
        }

        // The deal finishes once all four seats are full or absent.
        if (isHandReady(0)
                && isHandReady(1)
                && isHandReady(2)
                && isHandReady(3)) {
            GameState.dealDone = true;
            dealtCount = 0;
            dealtIndex = 0;
            // drawCards is 1 while key 11 or 5 is held, the same keys isDeviceClassA tests.
            drawCards = !GameDebug.isKeyPressed(11)
                    && !GameDebug.isKeyPressed(5)
                    ? 0
                    : 1;
            // For GameRules.kind 2 before any score, the start card waits for that key. The method
            // returns early with dealDone already true, so later calls reach this point again
            // until the key is pressed.
            if (GameRules.kind == 2
                    && GameState.scores[0] == 0
                    && GameState.scores[1] == 0
                    && GameState.scores[2] == 0
                    && GameState.scores[3] == 0) {
                if (drawCards == 0) {
                    return;
                }

                GuiElements.paintButtonRect(new int[4], 0, 7, 0, 0);
            }

            if (drawCards != 0) {
                GameState.playSound(16, false);
            }

            previousIndex = -1;
            // The start card is the first draw-pile card with kind 9 or less. Example: kinds 12,
            // 14 and 7 from the top give index 2.
            startIndex = findPlayableIndex(true);
            startCard = GameState.drawPile.getNodeAt(startIndex);
            // The target kind and variant are taken from the start card before it moves to the end
            // of the discard list.
            GameState.targetKind = startCard.kind;
            GameState.targetVariant = startCard.variant;
            startCard.state = 1;
            startCard.dimmed = false;
            startCard.iconOffset = 0;
            NodeList.moveNode(
                    GameState.drawPile,
                    startIndex,
                    GameState.discardList,
                    GameState.discardList.getSize()
            );
            startCard.moving = true;
            Piece.pool[5] = startCard;
            GameState.needRedraw = true;
            GameState.players[GameState.currentPlayer].updateMoveFlags(GameState.targetKind, GameState.targetVariant);
            GameState.players[GameState.currentPlayer].beginTurn();
            // Allows ten calls of checkUnoCall, the same count updateCurrentPlayer sets.
            GameState.turnCounter = 10;
            GameState.setAction(1);

            // Each present seat's hand size is saved as the round starts.
            for(int index = 0; index < 4; ++index) {
                if (GameState.players[index].turnState != 2) {
                    GameState.players[index].lane.saveSize();
                }
            }

            ShopTutorialLogic.onTutorialEvent(0);
            // Flags are recomputed after tutorial event 0, and the current seat's first card is
            // selected.
            GameState.players[GameState.currentPlayer].updateMoveFlags(GameState.targetKind, GameState.targetVariant);
            GameState.players[GameState.currentPlayer].selectPiece(GameState.players[GameState.currentPlayer].lane.getNodeAt(0));
            GameRules.spareFlag = true;
            setButtonEnabled(32, 0, false);
            // hasTypeAt is called for its match result. A hand with no match for the start card
            // clears GameRules.hasOpeningMatch.
            if (!GameState.handLists[GameState.currentPlayer].hasTypeAt(GameState.targetKind, GameState.targetVariant, true)) {
                GameRules.hasOpeningMatch = false;
            }

            if (GameState.currentPlayer == 0) {
                GameFlow.enableTurnMatch();
            }
        }
    }

    /**
     * Reads from the current saveSlot, the same slot setRecordField writes.
     */
    public static int getRecordValue(int field) {
        return GameState.getRecord(GameState.saveSlot, field);
    }

    /**
     * Returns whether channel index is playing; an exception counts as false.
     */
    public static boolean isInputReady(int index) {
        boolean ready = false;

        try {
            ready = FrameRenderer.isChannelPlaying(index);
        } catch (Exception ignored) {
        }

        return ready;
    }

    /**
     * Wipes the saved progress (the options' reset): the current slot's record starts over from the default
     * settings, keeping the app version and the profile name, and is saved at once.
     */
    public static void clearProgress() {
        int slot = GameState.saveSlot;
        // Title and name are read before the buffer is replaced, since they live in it.
        String title = readRecordTitle(slot);
        String name = readRecordName(slot);
        // The new buffer is all zero, so fields that applySettings does not write start at 0.
        GameState.saveData[slot] = new byte[GameState.recordSize];
        applySettings(slot);
        readAppVersion(slot);
        writeRecordTitle(slot, title);
        writeRecordName(slot, name);
        // The record is saved first and then reloaded, so GameState's fields match the stored
        // record.
        saveRecord(slot);
        GameState.loadRecord(slot);
    }

    public static void saveIfPending() {
        // The flag is cleared before saving, so one request gives one save.
        if (GameState.savePending) {
            GameState.savePending = false;
            GameState.saveToStore();
            GameDebug.logLine("saveLoad.h:871:RMS_SaveIfPending() - Saving...");
        }
    }

    /**
     * layer is compared with the player's formatted seat. In GameRules.isMode2 games a mismatch
     * advances the current player before a penalty.
     */
    public static void handlePlayerAction(Cursor player, int layer) {
        // Handles a skip set by updateMoveControl. If the skip sprite is idle, it takes the
        // discard top's variant as its palette and message 16 + variant - 1 (example: variant 2
        // gives 17). The sprite is placed on the seat's side by playerIndex. The seat then
        // finishes without playing, and sound 19 plays.
        if (player.blockedByCancel) {
            if (GameState.skipSprite.getAnimation() < 0) {
                if (GameRules.isMode2() && GameState.seatOf(player.playerIndex) != layer) {
                    updateCurrentPlayer();
                }

                int color = GameState.discardList.tail.variant;
                GameState.skipSprite.setAnimation(2, 1);
                GameState.skipSprite.setPalette(color - 0);
                GameState.skipMessageId = 16 + (color - 1);
                GameState.refreshUi();
                if (player.playerIndex == 0) {
                    // Seat 0 is at the bottom at three quarters of the height, seat 1 on the left
                    // quarter, seat 2 at the top quarter and seat 3 on the right.
                    GameState.skipSprite.setPosition(ScreenConstants.halfScreenWidth, ScreenConstants.screenHeight * 3 / 4);
                } else if (player.playerIndex == 1) {
                    GameState.skipSprite.setPosition(ScreenConstants.screenWidth * 1 / 4 + 0, ScreenConstants.halfScreenHeight);
                } else if (player.playerIndex == 2) {
                    GameState.skipSprite.setPosition(ScreenConstants.halfScreenWidth, ScreenConstants.screenHeight / 4);
                } else if (player.playerIndex == 3) {
                    GameState.skipSprite.setPosition(ScreenConstants.screenWidth * 3 / 4 - 0, ScreenConstants.halfScreenHeight);
                }

                GameState.spriteBounds[1] = GameFlow.getSpriteBounds(GameState.skipSprite);
            }

            player.canAct = true;
            player.blockedByCancel = false;
            // GameRules.stalled is cleared together with the skip, so one stall skips one seat.
            if (GameRules.stalled) {
                GameRules.stalled = false;
            }

            GameState.players[GameState.currentPlayer].onPowerEnd(3);
            GameState.avatars[GameState.currentPlayer].notify(7, false);
            if (GameRules.spareCounter == 2) {
                GameState.avatars[GameRules.opposite(GameState.currentPlayer)].notify(7, false);
            }

            GameState.playSound(19, false);
            return;
        }

        // A pending stack of kind 12, which addDrawPenalty counts as 2, is settled here. A seat
        // that cannot add a kind 12, or is locked, draws drawAmount cards, ends its turn and plays
        // sound 27. A human seat that can add one instead gets move flags for kind 12 and a
        // selection through beginSelection(50).
        if (player.canCancelLeft && !player.wasFrozen) {
            if (!GameRules.canUse(player.lane, 12) || player.lockedTarget) {
                if (GameRules.isMode2() && GameState.seatOf(player.playerIndex) != layer) {
                    updateCurrentPlayer();
                }

                // The draw count is reset right after the draw, so the stack does not pass on to
                // the next seat.
                player.playMoves(GameState.drawAmount);
                player.endTurnCount();
                resetDrawCount();
                GameRules.setLocked(player, false);
                player.canAct = true;
                player.canCancelLeft = false;
                GameState.players[GameState.currentPlayer].onPowerEnd(3);
                if (GameRules.spareCounter == 2) {
                    if (GameState.handLists[GameRules.opposite(GameState.currentPlayer)].getSize() > 1) {
                        GameState.avatars[GameState.currentPlayer].setDepth(GameState.seatIcons[GameState.currentPlayer]);
                        GameState.avatars[GameRules.opposite(GameState.currentPlayer)].setDepth(GameState.seatIcons[GameRules.opposite(GameState.currentPlayer)]);
                    }

                    GameState.avatars[GameState.currentPlayer].notify(8, false);
                    GameState.avatars[GameRules.opposite(GameState.currentPlayer)].notify(8, false);
                } else {
                    GameState.avatars[GameState.currentPlayer].setDepth(GameState.seatIcons[GameState.currentPlayer]);
                    GameState.avatars[GameState.currentPlayer].notify(8, false);
                }

                GameState.hints[GameState.currentPlayer].setSprite(GameState.spriteBank[195]);
                GameState.hints[GameState.currentPlayer].setAnimation(2, 1);
                GameState.playSound(27, false);
                return;
            }

            if (GameState.currentPlayer == 0) {
                player.updateMoveFlags(12, -1);
                GameRules.beginSelection(50, player);
            }
        }

        // Kind-14 stacks follow the same pattern with one more rule. A computer seat also draws
        // when hasMatchSorted finds no card of the target variant, or when randomRange(0, 100)
        // reaches weightsMidB[difficulty]. Since && binds tighter than ||, these extra tests apply
        // only to computer seats. Sound 25 plays.
        if (player.canCancelRight && !player.wasFrozen) {
            if (!GameRules.canUse(player.lane, 14) || player.lockedTarget || GameState.currentPlayer != 0
                    && (!player.lane.hasMatchSorted(GameState.targetVariant, 0, false)
                    || GameDebug.randomRange(0, 100) >= Cursor.weightsMidB[player.difficulty])) {
                // unoFlagAlt is set only in isMode2 games, when the seat differs from layer.
                if (GameRules.isMode2()) {
                    if (GameState.seatOf(player.playerIndex) != layer) {
                        GameState.unoFlagAlt = true;
                    } else {
                        GameState.unoFlagAlt = false;
                    }
                } else {
                    GameState.unoFlagAlt = false;
                }

                player.playMoves(GameState.drawAmount);
                player.endTurnCount();
                resetDrawCount();
                GameRules.setLocked(player, false);
                player.canAct = true;
                player.canCancelRight = false;
                GameState.players[GameState.currentPlayer].onPowerEnd(3);
                if (GameRules.spareCounter == 2) {
                    if (GameState.handLists[GameRules.opposite(GameState.currentPlayer)].getSize() > 1) {
                        GameState.avatars[GameState.currentPlayer].setDepth(GameState.seatIcons[GameState.currentPlayer]);
                        GameState.avatars[GameRules.opposite(GameState.currentPlayer)].setDepth(GameState.seatIcons[GameRules.opposite(GameState.currentPlayer)]);
                    }

                    GameState.avatars[GameState.currentPlayer].notify(8, false);
                    GameState.avatars[GameRules.opposite(GameState.currentPlayer)].notify(8, false);
                } else {
                    GameState.avatars[GameState.currentPlayer].setDepth(GameState.seatIcons[GameState.currentPlayer]);
                    GameState.avatars[GameState.currentPlayer].notify(8, false);
                }

                GameState.playSound(25, false);
                GameDebug.logLine("rules.h:3839:play sound SFX_FAIL");
                return;
            }

            if (GameState.currentPlayer == 0) {
                player.updateMoveFlags(14, -1);
                GameRules.beginSelection(50, player);
            }
        }

        // playTurn returns true when the turn is done. An empty hand then makes the seat the round
        // winner, which endRound picks up.
        if (playTurn(player)) {
            if (player.lane.getSize() == 0) {
                GameState.roundWinner = player;
                ShopTutorialLogic.onTutorialEvent(7);
            } else {
                player.canAct = true;
                player.noMatchFound = false;
                // A computer seat that missed its call in game mode 1 with fixed order opens a
                // 30-call window through action 17 and unoPending.
                if (!GameState.randomOrder && player.turnState == 1 && player.hintShown && GameState.gameMode == 1) {
                    GameState.setAction(17);
                    GameState.turnCounter = 30;
                    GameState.unoPending = true;
                }
            }
        }
    }

    public static boolean isLessThan(int a1, int b1) {
        return a1 < b1;
    }

    /**
     * Scans column 0 in order, and the first matching row wins. A missing id asserts and gives -1.
     */
    public static int findSoundIndex(int sound) {
        int soundIndex = -1;
        int zero = 0;

        for(int index = 0; index < GameState.soundTable.length; ++index) {
            if (zero == 0 && GameState.soundTable[index][0] == sound) {
                int found = 1;
                soundIndex = index;
                break;
            }
        }

        if (soundIndex == -1) {
            GameDebug.assertCondition(false, (new StringBuffer()).append("Could Not find sound index> ").append(sound).toString());
        }

        return soundIndex;
    }

    /**
     * Only index 0 of soundFlags is cleared.
     */
    public static void clearSoundFlags() {
        for(int index = 0; index < 1; ++index) {
            GameState.soundFlags[index] = false;
        }

    }

    /**
     * turnStarted is set before dispatching. turnState 0 is the human seat and any other value is
     * a computer seat.
     */
    public static boolean playTurn(Cursor player) {
        GameState.turnStarted = true;
        return player.turnState == 0 ? handlePlayerTurn(player) : playNpcTurn(player);
    }

    /**
     * The title is 10 characters at offset 68, filling bytes 68 to 87.
     */
    public static void writeRecordTitle(int slot, String title) {
        writeString(GameState.saveData[slot], 68, title, 10);
    }

    /**
     * Applies the action queued in pendingAction. Each case prepares its screen. Then phase takes
     * the new action and lastAction the old phase, pendingAction goes back to -1 and frameTick to
     * 0. A negative pendingAction changes nothing.
     */
    static void handleActionEnd() {
        if (GameState.pendingAction < 0) {
        } else {
            switch (GameState.pendingAction) {
                case 0:
                    // Action 0 starts dealing from the current seat.
                    GameState.seatIndex = GameState.currentPlayer;
                    break;
                case 1:
                    if (GameState.players[GameState.currentPlayer].turnState == 0) {
                        if (GameState.players[GameState.currentPlayer].lane.getSize() == 2
                                && GameState.players[GameState.currentPlayer].matchCount > 0
                                && !GameState.players[GameState.currentPlayer].lastMoveWasShort
                                && !GameRules.isMoved()) {
                        }
                    }
                    break;
                case 4:
                    // Action 4 opens the color chooser, and the human seat sees items 26 to 29. A
                    // tutorial wheel color, counted from 1, leaves only that item enabled, and the
                    // others get field 13 set to 4. Example: color 3 enables item 28 only.
                    GameState.colorPickStep = 0;
                    if (GameState.players[GameState.currentPlayer].turnState == 0) {
                        GameState.colorChooserType = 0;
                        setLayerVisibleRaw(10, 26, true);
                        setLayerVisibleRaw(10, 27, true);
                        setLayerVisibleRaw(10, 28, true);
                        setLayerVisibleRaw(10, 29, true);
                        int targetIndex = ShopTutorialLogic.getTutorialWheelColor();

                        for(int index = 0; index < 4; ++index) {
                            boolean visible = targetIndex == -1 || index == targetIndex - 1;
                            setButtonEnabled(10, 26 + index, visible);
                            if (!visible) {
                                GuiElements.setElementField(10, 26 + index, 13, 4);
                            }
                        }

                        clearButtonStates();

                        // Buttons 5 to 8 mirror the chooser items: each is active only when its
                        // item is enabled, and focus goes to the first active one.
                        for(int index = 0; index < 4; ++index) {
                            setButtonActive(
                                    5 + index,
                                    GuiElements.isButtonDisabled(
                                            GameState.inputMap[5 + index][0],
                                            GameState.inputMap[5 + index][1]
                                    )
                                            ? 0
                                            : 1
                            );
                        }

                        resetButtonHighlight();
                    } else {
                        // Computer seats get chooser type 1 and no buttons.
                        GameState.colorChooserType = 1;
                    }

                    GameState.colorPickActive = true;
                    ShopTutorialLogic.onTutorialEvent(5);
                    break;
                case 5:
                    GameFlow.disableTurnMatch();
                    if (GameState.players[GameState.currentPlayer].turnState == 0) {
                    }

                    // Action 5 starts the call window that updateTimeout times, from zero.
                    GameState.unoTimer = 0;
                    break;
                case 6:
                    // Action 6 starts a challenge at state 0 in updateChallenge. The human seat
                    // gets items 22 and 24 with buttons 3 and 4, and focus goes to button 4.
                    GameState.challengeState = 0;
                    if (GameState.players[GameState.currentPlayer].turnState == 0) {
                        setLayerVisibleRaw(10, 22, true);
                        setLayerVisibleRaw(10, 24, true);
                        clearButtonStates();
                        setButtonActive(4, 1);
                        setButtonActive(3, 1);
                        selectButton(4);
                    }
                    break;
                case 8:
                    // Action 8 restarts the screen transition state and its timer.
                    GameState.screenState = 0;
                    GameState.transitionTimer = 0;
                    break;
                case 2:
                case 18:
                    // Actions 2 and 18 restart transitionMs.
                    GameState.transitionMs = 0;
                    break;
                case 20:
                    if (GameState.specialFlag) {
                        GameState.countdownLimit = 0;
                    } else if (GameState.fastMode) {
                        // NPC thinking delay in ms: 375 to 625 in fast mode, 750 to 1250
                        // otherwise, 0 when GameState.specialFlag is set.
                        GameState.countdownLimit = 500 + GameDebug.randomRange(-125, 125);
                    } else {
                        GameState.countdownLimit = 1000 + GameDebug.randomRange(-250, 250);
                    }
            }

            GameState.lastAction = GameState.phase;
            GameState.phase = GameState.pendingAction;
            GameState.pendingAction = -1;
            GameState.frameTick = 0;
        }
    }

    /**
     * Hands the turn to the next seat and stores the next action in actionType: 6 for a challenge,
     * 20 for the countdown that updateCountdown runs, and 1 otherwise. updateMoveControl passes
     * actionType to setAction right after this call.
     */
    public static void updateCurrentPlayer() {
        GameState.actionType = GameState.phase;
        GameState.turnCounter = 10;
        // The call window is 10 calls of checkUnoCall, or 30 in game mode 1 when the outgoing seat
        // missed its call.
        if (GameState.gameMode == 1 && GameState.players[GameState.currentPlayer].hintShown) {
            GameState.turnCounter = 30;
        }

        for(int index = 0; index < 4; ++index) {
            if (GameState.players[index].turnState != 2) {
                GameState.players[index].lane.saveSize();
            }
        }

        // The outgoing seat releases its turn before currentPlayer changes.
        GameState.players[GameState.currentPlayer].releaseTurn();
        // An open move sends the turn to its target instead of the next seat, and a human target
        // gets a selection at once.
        if (GameRules.isMoved()) {
            GameState.currentPlayer = GameRules.getTarget();
            if (GameState.currentPlayer == 0) {
                GameRules.beginSelection(50, GameState.players[0]);
            }
        } else {
            GameState.currentPlayer = GameRules.neighborForward();
        }

        GameState.players[GameState.currentPlayer].beginTurn();
        // A kind-14 stack leads to action 6, the challenge. The exception is a human next seat
        // that can answer with a kind 14, which handlePlayerAction then offers under action 1.
        if (GameState.players[GameState.currentPlayer].canCancelRight
                && (GameState.currentPlayer != 0 || !GameRules.canUse(GameState.handLists[GameState.currentPlayer], 14))) {
            GameState.actionType = 6;
        } else if (!GameState.players[GameState.currentPlayer].canAct
                && !GameState.players[GameState.currentPlayer].blockedByCancel
                && !GameState.players[GameState.currentPlayer].canCancelLeft
                && !GameState.players[GameState.currentPlayer].canCancelRight
                && !GameState.players[GameState.currentPlayer].forcedMove
                && GameState.activeCard == null
                && GameState.players[GameState.currentPlayer].noMatchFound) {
            GameState.actionType = 20;
        } else {
            GameState.actionType = 1;
        }

        // The turn indicator shows animation 12 + playerIndex clockwise and 16 + playerIndex the
        // other way.
        if (GameRules.clockwise) {
            GameState.turnIndicator.setAnimation(12 + GameState.players[GameState.currentPlayer].playerIndex, 1);
            GameState.turnArrow.setAnimation(-1, 1);
        } else {
            GameState.turnIndicator.setAnimation(16 + GameState.players[GameState.currentPlayer].playerIndex, 1);
            GameState.turnArrow.setAnimation(-1, 1);
        }

        int index;
        // In random order, a human current seat renumbers every seat: the current seat gets
        // playerIndex 0 and the following seats 1 to 3, and each lane takes its new index as its
        // mode. Example: currentPlayer 2 gives seats 2, 3, 0 and 1 the indexes 0, 1, 2 and 3.
        if (GameState.randomOrder && GameState.players[GameState.currentPlayer].turnState == 0) {
            for(index = 0; index < 4; ++index) {
                GameState.players[(GameState.currentPlayer + index) % 4].playerIndex = 0 + index;
                GameState.players[(GameState.currentPlayer + index) % 4].lane.mode = GameState.players[(GameState.currentPlayer + index) % 4].playerIndex;
                GameState.players[(GameState.currentPlayer + index) % 4].lane.applyMode();
            }
        }

        GameState.needRedraw = true;
        // The turn match is enabled for the human seat only when it has no pending stack choice.
        if (GameState.currentPlayer == 0
                && !GameState.players[GameState.currentPlayer].canCancelRight
                && !GameState.players[GameState.currentPlayer].canCancelLeft) {
            GameFlow.enableTurnMatch();
        }
    }

    /**
     * frame is value / 2 rounded down; example: 7 gives 3. Only an idle sprite is changed. A
     * negative layer colours it with the discard top's variant, and other layers use
     * playerColors[layer]. Seats 0 to 3 place it half an item height in from the bottom, left, top
     * or right edge; any other layer puts it in the centre. The bounds go to spriteBounds[2].
     */
    public static void showEffectSprite(int layer, int value) {
        int frame = value / 2;
        if (GameState.effectSprite.getAnimation() < 0) {
            if (layer < 0) {
                GameState.effectSprite.getSprite().selectPalette(GameState.discardList.tail.variant);
            } else {
                GameState.effectSprite.getSprite().selectPalette(GameState.playerColors[layer]);
            }

            GameState.effectSprite.setAnimation(frame, 1);
            if (layer == 0) {
                GameState.effectSprite.setPosition(ScreenConstants.halfScreenWidth, ScreenConstants.screenHeight - (Piece.itemHeight >> 1));
                GameState.effectSprite.setPalette(0);
            } else if (layer == 1) {
                GameState.effectSprite.setPosition(Piece.itemHeight >> 1, ScreenConstants.halfScreenHeight);
                GameState.effectSprite.setPalette(1);
            } else if (layer == 2) {
                GameState.effectSprite.setPosition(ScreenConstants.halfScreenWidth, Piece.itemHeight >> 1);
                GameState.effectSprite.setPalette(2);
            } else if (layer == 3) {
                GameState.effectSprite.setPosition(ScreenConstants.screenWidth - (Piece.itemHeight >> 1), ScreenConstants.halfScreenHeight);
                GameState.effectSprite.setPalette(3);
            } else {
                GameState.effectSprite.setPosition(ScreenConstants.halfScreenWidth, ScreenConstants.halfScreenHeight);
                GameState.effectSprite.setPalette(0);
            }

            GameState.spriteBounds[2] = GameFlow.getSpriteBounds(GameState.effectSprite);
        }
    }

    /**
     * True only for key codes 11 and 5, the confirm key in handlePlayerTurn and updateButtonKeys.
     */
    public static final boolean isDeviceClassA() {
        int keyCode = GameDebug.getLowestPressedKey();
        if (keyCode != 11 && keyCode != 5) {
            return false;
        }
        return true;
    }

    /**
     * Only an idle hint sprite is changed. Values 1, 2 and 0 use sprite banks 193, 55 and 55, each
     * with its own palette and animation. Values 3, 4 and 99 use bank 195 with animation 24 and
     * keep the palette. The bounds go to spriteBounds[6 + index].
     */
    public static void setReactionSprite(int index, int value) {
        if (GameState.hints[index].getAnimation() < 0) {
            if (value == 1) {
                GameState.hints[index].setSprite(GameState.spriteBank[193]);
                GameState.hints[index].setPalette(0);
                GameState.hints[index].setAnimation(2, 1);
            } else if (value == 2) {
                GameState.hints[index].setSprite(GameState.spriteBank[55]);
                GameState.hints[index].setPalette(1);
                GameState.hints[index].setAnimation(0, 1);
            } else if (value == 0) {
                GameState.hints[index].setSprite(GameState.spriteBank[55]);
                GameState.hints[index].setPalette(0);
                GameState.hints[index].setAnimation(8, 1);
            } else if (value == 3 || value == 99 || value == 4) {
                GameState.hints[index].setSprite(GameState.spriteBank[195]);
                GameState.hints[index].setAnimation(24, 1);
            }

            GameState.spriteBounds[6 + index] = GameFlow.getSpriteBounds(GameState.hints[index]);
        }
    }

    /**
     * Bit 4 marks the item disabled. Enabling clears it, using -5 as the mask without bit 4, and
     * disabling sets it.
     */
    static void setButtonEnabled(int layer, int item, boolean enabled) {
        GameDebug.assertCondition(GameState.elements[layer][item][0] == 6, "SetButtonEnabled() - Item is not a Button!!");
        if (enabled) {
            GameState.elementFlags[layer][item] = (byte) (GameState.elementFlags[layer][item] & -5);
        } else {
            GameState.elementFlags[layer][item] = (byte) (GameState.elementFlags[layer][item] | 4);
        }
    }

    /**
     * A present seat is ready only when its hand size equals handSizes exactly. An absent seat
     * (turnState 2) is ready on every call.
     */
    public static boolean isHandReady(int seat) {
        if (GameState.players[seat].lane.getSize() == GameState.handSizes[seat]
                && GameState.players[seat].turnState != 2
                || GameState.players[seat].turnState == 2) {
            return true;
        }

        return false;
    }

    /**
     * Modes 3 and 0 each add one to their own win counter, store it in their record field and
     * switch to state 15. Other modes switch to state 42 with no count.
     */
    static void incrementWinCount() {
        if (GameRules.mode == 3) {
            ++GameState.winCountB;
            setRecordField(GameState.recordFieldB, GameState.winCountB);
            GameState.changeState(15);
        } else if (GameRules.mode == 0) {
            ++GameState.winCountA;
            setRecordField(GameState.recordFieldA, GameState.winCountA);
            GameState.changeState(15);
        } else {
            GameState.changeState(42);
        }
    }

    public static void resetDrawCount() {
        GameState.drawAmount = 0;
    }

    /**
     * Bit 1 is the pressed bit that setButtonPressed sets and clears.
     */
    static boolean isButtonPressed(int layer, int item) {
        GameDebug.assertCondition(GameState.elements[layer][item][0] == 6, "IsButtonPressed() - Item is not a Button!!");
        return (GameState.elementFlags[layer][item] & 1) != 0;
    }

    /**
     * Inverse of writeInt: reads four big-endian bytes, each masked to 0 to 255 before shifting so
     * that sign bits do not spread. Example: 00 00 01 02 gives 258.
     */
    static int readInt(byte[] buf, int offset) {
        return buf[offset + 3] & 255 | (buf[offset + 2] & 255) << 8 | (buf[offset + 1] & 255) << 16 | (buf[offset] & 255) << 24;
    }

    /**
     * Moves the highlight to the next item after the current one that is enabled and visible, and
     * plays sound 16 unless keyMode is 3. It does not wrap: past the last usable item, the
     * highlight stays where it is.
     */
    static void pressKeyDown(int layer, int[] items) {
        int index = GameState.highlightIndex + 1;

        while(true) {
            while(index < items.length) {
                if (!GuiElements.isButtonDisabled(layer, items[index]) && isButtonVisible(layer, items[index])) {
                    GameState.highlightIndex = index;
                    if (GameState.keyMode != 3) {
                        GameState.playSound(16, false);
                    }

                    GameDebug.logLine(
                            (new StringBuffer()).append("cGame_Key.h:133:PRESS KEY DOWN (DONE): ").append(GameState.highlightIndex).toString()
                    );
                    break;
                }

                ++index;
            }

            return;
        }
    }

    /**
     * Returns the first enabled item from start on. With none, the current highlightIndex comes
     * back unchanged, so callers get -1 only when highlightIndex itself is -1.
     */
    static int findNextUnselected(int layer, int[] items, int start) {
        for(int index = start; index < items.length; ++index) {
            if (!GuiElements.isButtonDisabled(layer, items[index])) {
                return index;
            }
        }

        return GameState.highlightIndex;
    }

    /**
     * Vibrates only when the vibration option is on.
     */
    public static void vibrate(int duration) {
        if (GameState.vibrationOn) {
            DrawUtil.vibrate(duration);
        }

    }

    /**
     * Same key test as isDeviceClassA.
     */
    public static final boolean isDeviceClassB() {
        int keyCode = GameDebug.getLowestPressedKey();
        if (keyCode != 11 && keyCode != 5) {
            return false;
        }
        return true;
    }

    /**
     * Returns the column of name in GameState.keyboardKeys and makes its row the current category. ==
     * compares references, so only the same String instance matches.
     */
    static int findNameIndex(String name, boolean silent) {
        if (!silent) {
            // Lookups that are not silent first pass key 37 to the tutorial keyboard handler.
            ShopTutorialLogic.handleKeyboardKey(37);
        }

        for(int row = 0; row < GameState.keyboardKeys.length; ++row) {
            for(int col = 0; col < GameState.keyboardKeys[row].length; ++col) {
                if (name == GameState.keyboardKeys[row][col]) {
                    ShopTutorialLogic.advanceCategory(row);
                    return col;
                }
            }
        }

        return -1;
    }

    /**
     * Every match button becomes inactive and focus is cleared; the flag bits of the GUI items are
     * left as they are.
     */
    static void clearButtonStates() {
        for(int index = 0; index < GameState.inputMap.length; ++index) {
            GameState.inputMap[index][2] = 0;
        }

        GameState.pressedButton = -1;
    }

    /**
     * True only for key code 19.
     */
    public static final boolean isDeviceClassH() {
        return GameDebug.getLowestPressedKey() == 19;
    }

    public static void setLayerVisible(int layer, boolean visible) {
        GameState.setLayerVisibility(layer, visible, false, true);
    }

    /**
     * The previous button's look is released first, so at most one button looks focused. Button 10
     * sets the highlight bit on the jump-in item, and button 0 starts menu sprite animation 14.
     * Any other button sets its pressed bit, except button 5, which takes focus but is shown
     * unpressed.
     */
    static void selectButton(int index) {
        handlePendingButton();
        GameState.pressedButton = index;
        if (GameState.pressedButton == 10) {
            setButtonHighlighted(32, 0, true);
        } else if (index != 0) {
            setButtonPressed(
                    GameState.inputMap[index][0],
                    GameState.inputMap[index][1],
                    GameState.pressedButton != 5
            );
        } else if (GameState.menuSprite != null) {
            GameState.menuSprite.setAnimation(14, -1);
        }

    }

    /**
     * Same key test as isDeviceClassA.
     */
    public static final boolean isDeviceClassC() {
        int keyCode = GameDebug.getLowestPressedKey();
        if (keyCode != 11 && keyCode != 5) {
            return false;
        }
        return true;
    }

    /**
     * Needs both vibrationOn and vibrateEnabled, where vibrate needs only the first.
     */
    public static void vibrateAlert(int duration) {
        if (GameState.vibrationOn && GameState.vibrateEnabled) {
            DrawUtil.vibrate(duration);
            GameDebug.logLine("sound.h:967: *** BZZZZ ***  *** BZZZZ ***  *** BZZZZ *** ");
        }

    }

    /**
     * Counts items whose field 14 is non-zero, and returns -1 rather than 0 when none is shown.
     */
    static int countVisibleButtons(int layer, int[] items) {
        int count = 0;

        for(int index = 0; index < items.length; ++index) {
            if (isButtonVisible(layer, items[index])) {
                ++count;
            }
        }

        return count > 0 ? count : -1;
    }

    /**
     * Bit 1 marks the pressed look, and -2 is the mask with only bit 1 clear.
     */
    static void setButtonPressed(int layer, int item, boolean pressed) {
        GameDebug.assertCondition(
                GameState.elements[layer][item][0] == 6,
                (new StringBuffer())
                        .append("SetButtonPressed() - Item ")
                        .append(item)
                        .append("  in layer ")
                        .append(layer)
                        .append(" is not a Button!!")
                        .toString()
        );
        if (pressed) {
            GameState.elementFlags[layer][item] = (byte) (GameState.elementFlags[layer][item] | 1);
        } else {
            GameState.elementFlags[layer][item] = (byte) (GameState.elementFlags[layer][item] & -2);
        }

    }

    // Items inside the visible window are placed in a row or column; the rest are moved off screen.
    static void layoutButtons(int layer, int[] items, int start, int stepStart, int endStart, int rowBase, int colBase, int step, boolean vertical) {
        int offsetIndex = 0;

        for(int index = 0; index < items.length; ++index) {
            // The window holds endStart items beginning at index start - stepStart. Example: start
            // 5, stepStart 2 and endStart 4 place items 3 to 6 at steps 0 to 3. Horizontally,
            // field 2 is rowBase + step * k and field 3 stays colBase; vertically, the step goes
            // to field 3 instead.
            if (index >= start - stepStart && index < start + (endStart - stepStart)) {
                GuiElements.setElementField(
                        layer,
                        items[index],
                        2,
                        rowBase + (vertical ? 0 : step * offsetIndex)
                );
                GuiElements.setElementField(
                        layer,
                        items[index],
                        3,
                        colBase + (vertical ? step * offsetIndex : 0)
                );
                ++offsetIndex;
                GameDebug.logLine(
                        (new StringBuffer())
                                .append("cGame_Key.h:251:***1:")
                                .append(index)
                                .append(":")
                                .append(stepStart)
                                .append(":")
                                .append(endStart)
                                .append(":")
                                .append(start)
                                .toString()
                );
            } else {
                // Items outside the window are parked at 1000, 1000 in fields 2 and 3, the fields
                // drawSprite reads as the draw position.
                GuiElements.setElementField(layer, items[index], 2, 1000);
                GuiElements.setElementField(layer, items[index], 3, 1000);
                GameDebug.logLine(
                        (new StringBuffer())
                                .append("cGame_Key.h:256:***2:")
                                .append(index)
                                .append(":")
                                .append(stepStart)
                                .append(":")
                                .append(endStart)
                                .append(":")
                                .append(start)
                                .toString()
                );
            }
        }

    }

    /**
     * With fromTop, the result is the index of the first draw-pile card whose kind is 9 or less;
     * without it, the result is 0.
     */
    public static int findPlayableIndex(boolean fromTop) {
        int result = 0;
        int index;
        if (fromTop) {
            index = 0;
            for (Piece card = GameState.drawPile.getNodeAt(index); card.kind > 9; card = GameState.drawPile.getNodeAt(index)) {
                ++index;
            }
        } else {
            index = 0;
        }

        return index;
    }

    /**
     * Stops channel 0 and then all channels, marks slot 0 free, and sleeps 250 ms on the calling
     * thread.
     */
    public static void resetSound() {
        FrameRenderer.stopChannel(0);
        FrameRenderer.stopAllChannels();
        GameState.channelSlots[0] = -1;

        try {
            Thread.sleep(250L);
        } catch (Exception ignored) {
        }

    }

    /**
     * Hints 1 to 4 map to texts 139 to 142, and any other value gives the empty string.
     */
    static String getHintText(int hint) {
        String text = "";
        switch (hint) {
            case 1:
                text = GuiElements.getText(139);
                break;
            case 2:
                text = GuiElements.getText(140);
                break;
            case 3:
                text = GuiElements.getText(141);
                break;
            case 4:
                text = GuiElements.getText(142);
        }

        return text;
    }

    /**
     * The first argument is an inputMap row, meaning a match button id, not a GUI layer. A value
     * of 0 makes the button inactive for focus moves.
     */
    static void setButtonActive(int layer, int value) {
        GameState.inputMap[layer][2] = value;
    }

    /**
     * Draws at the element's fields 2 and 3 offset by dx and dy, or at dx, dy alone when layer or
     * item is -1. A spriteIndex of -1 takes the sprite from the element's field 5. x1 is passed to
     * drawFrame right after the graphics.
     */
    static void drawSprite(int layer, int item, int spriteIndex, int x1, int dx, int dy) {
        int drawX;
        int drawY;
        if (layer != -1 && item != -1) {
            drawX = GuiElements.getElementField(layer, item, 2) + dx;
            drawY = GuiElements.getElementField(layer, item, 3) + dy;
        } else {
            drawX = dx;
            drawY = dy;
        }

        if (layer == 54 && GameState.flipY) {
            drawY -= 0;
        }

        if (spriteIndex == -1) {
            spriteIndex = GuiElements.getElementField(layer, item, 5);
        }

        GameState.spriteBank[spriteIndex].drawFrame(GameLoopBase.currentGraphics, x1, drawX, drawY, 0, 0, 0);
    }

    /**
     * Returns column 2 of the sound's row, the same value findBestChannel compares as
     * bestPriority.
     */
    public static int getSoundGroup(int sound) {
        return GameState.soundTable[findSoundIndex(sound)][2];
    }

    /**
     * Opens the data pack, sets up 31 channels at volume 100 and loads the sound file into each
     * channel that is not yet valid. soundLoaded becomes true only if no step throws.
     */
    public static void resetSoundAll() {
        try {
            GameLoopBase.openPack("/0");
            FrameRenderer.initChannels(31);
            FrameRenderer.setVolume(100);

            for (int channel = 0; channel < 31; channel++) {
                if (!FrameRenderer.isChannelValid(channel)) {
                    FrameRenderer.loadSoundFile("/4", channel);
                }
            }

            GameState.soundLoaded = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * Inverse of writeShort; the result is signed. Example: 0xFF 0xFE gives -2.
     */
    static short readShort(byte[] buf, int offset) {
        return (short) ((buf[offset] & 255) << 8 | buf[offset + 1] & 255);
    }

    static void saveHighlight(int index) {
        GameState.savedHighlights[index] = GameState.highlightIndex;
    }

    /**
     * Stops playback when the sound on the channel belongs to group (soundTable column 1), and
     * marks the slot free. Exceptions are swallowed.
     */
    public static void stopSoundGroup(int group) {
        try {
            for(int channel = 0; channel < 1; ++channel) {
                if (FrameRenderer.isChannelPlaying(0)
                        && GameState.soundTable[findSoundIndex(FrameRenderer.getChannelSound(channel))][1] == group) {
                    FrameRenderer.stopChannel(channel);
                    FrameRenderer.stopAllChannels();
                    GameState.channelSlots[channel] = -1;
                }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Inverse of writeString: each 16-bit value plus 32 gives a character. Zero padding becomes
     * spaces, which trim removes together with any leading or trailing spaces. Example: 0x0021,
     * 0x0022, 0x0000 reads as "AB".
     */
    static String readString(byte[] buf, int offset, int count) {
        String text = "";

        for(int index = 0; index < count; offset += 2) {
            text = (new StringBuffer()).append(text).append((char)(readShort(buf, offset) + 32)).toString();
            ++index;
        }

        return text.trim();
    }

    public static String readRecordTitle(int slot) {
        return readString(GameState.saveData[slot], 68, 10);
    }

    /**
     * Moves focus to the nearest active button with a lower index. It does not wrap, and it does
     * nothing when no button has focus.
     */
    static void highlightPrevious() {
        if (GameState.pressedButton != -1) {
            for(int index = GameState.pressedButton - 1; index >= 0; --index) {
                if (GameState.inputMap[index][2] != 0) {
                    selectButton(index);
                    break;
                }
            }

        }
    }

    public static void setRecordField(int field, int value) {
        GameState.setRecord(GameState.saveSlot, field, value);
    }

    /**
     * Copies row 0 of defaultSettings into the slot's settings fields, one column per field:
     * columns 1 to 4, 7 to 12 and 25 to 38. Fields not listed keep whatever the buffer already
     * holds.
     */
    public static void applySettings(int slot) {
        GameState.setRecord(slot, GameState.sfxSetting, GameState.defaultSettings[0][1]);
        GameState.setRecord(slot, GameState.musicSetting, GameState.defaultSettings[0][2]);
        GameState.setRecord(slot, GameState.vibrateSetting, GameState.defaultSettings[0][3]);
        GameState.setRecord(slot, GameState.keySetting, GameState.defaultSettings[0][4]);
        GameState.setRecord(slot, GameState.langSetting, GameState.defaultSettings[0][7]);
        GameState.setRecord(slot, GameState.fontSetting, GameState.defaultSettings[0][8]);
        GameState.setRecord(slot, GameState.bgSetting, GameState.defaultSettings[0][9]);
        GameState.setRecord(slot, GameState.iconSetting, GameState.defaultSettings[0][10]);
        GameState.setRecord(slot, GameState.speedSetting, GameState.defaultSettings[0][11]);
        GameState.setRecord(slot, GameState.skinSetting, GameState.defaultSettings[0][12]);
        GameState.setRecord(slot, GameState.optionIndex25, GameState.defaultSettings[0][25]);
        GameState.setRecord(slot, GameState.optionIndex26, GameState.defaultSettings[0][26]);
        GameState.setRecord(slot, GameState.optionIndex27, GameState.defaultSettings[0][27]);
        GameState.setRecord(slot, GameState.optionIndex28, GameState.defaultSettings[0][28]);
        GameState.setRecord(slot, GameState.optionIndex29, GameState.defaultSettings[0][29]);
        GameState.setRecord(slot, GameState.optionIndex30, GameState.defaultSettings[0][30]);
        GameState.setRecord(slot, GameState.optionIndex31, GameState.defaultSettings[0][31]);
        GameState.setRecord(slot, GameState.optionIndex32, GameState.defaultSettings[0][32]);
        GameState.setRecord(slot, GameState.optionIndex33, GameState.defaultSettings[0][33]);
        GameState.setRecord(slot, GameState.optionIndex34, GameState.defaultSettings[0][34]);
        GameState.setRecord(slot, GameState.optionIndex35, GameState.defaultSettings[0][35]);
        GameState.setRecord(slot, GameState.optionIndex36, GameState.defaultSettings[0][36]);
        GameState.setRecord(slot, GameState.optionIndex37, GameState.defaultSettings[0][37]);
        GameState.setRecord(slot, GameState.optionIndex38, GameState.defaultSettings[0][38]);
    }

    public static void setSoundModeEnabled2(int mode, boolean enabled) {
        GameDebug.logLine(
                (new StringBuffer())
                        .append("sound.h:440:setSoundModeEnabled() - _iSoundMode:")
                        .append(mode)
                        .append("   _bEnabled:")
                        .append(enabled)
                        .append(" ============")
                        .toString()
        );
        // The flag is stored per mode, and isSoundModeEnabled reads it back.
        GameState.soundEnabled[mode] = enabled;
    }

    /**
     * Keys over the focused match button (GameState.pressedButton), once a frame in the match: left and right move
     * the focus to the previous / next active button, the confirm key presses it as a touch would, when it is active
     * and enabled. The confirm key on the draw pile (button 0) is handled by handlePlayerTurn.
     */
    static void updateButtonKeys() {
        if (GameState.pressedButton == -1) {
            return;
        }
        if (isDeviceClassF()) {
            highlightPrevious();
        } else if (isDeviceClassG()) {
            highlightNext();
        } else if (isDeviceClassA() && GameState.pressedButton != 0) {
            int[] button = GameState.inputMap[GameState.pressedButton];
            // Input state is reset before the simulated touch, and the touch happens only for a
            // button that is both active and enabled.
            GameDebug.resetInputState();
            if (button[2] != 0 && !GuiElements.isButtonDisabled(button[0], button[1])) {
                GameState.simulateTouch(button[0], 5, button[1]);
            }
        }
    }

    /**
     * Mirror of highlightPrevious, searching toward higher indexes without wrapping.
     */
    static void highlightNext() {
        if (GameState.pressedButton != -1) {
            for(int index = GameState.pressedButton + 1; index < GameState.inputMap.length; ++index) {
                if (GameState.inputMap[index][2] != 0) {
                    selectButton(index);
                    break;
                }
            }

        }
    }

    /**
     * A timeout makes the human seat call with its last card selected. After 5000 ms of
     * GameState.unoTimer the window closes as a skipped call, except in the tutorial.
     */
    public static void updateTimeout() {
        if (GameState.timeoutPending) {
            GameState.timeoutPending = false;
            GameState.chainAvailable = false;
            // The call closes the window: its button and the focus on it go, as at the time-out below.
            handlePendingButton();
            setButtonActive(9, 0);
            // Only the human seat calls here: its single card is selected first, and then
            // startPowerup makes the call.
            if (GameState.players[GameState.currentPlayer].turnState == 0) {
                if (GameState.players[GameState.currentPlayer].lane.getSize() == 1) {
                    GameState.players[GameState.currentPlayer].selectPiece(GameState.players[GameState.currentPlayer].lane.getNodeAt(0));
                }

                GameState.players[GameState.currentPlayer].startPowerup();
            }

            GameState.setAction(1);
        }

        // The timer runs on every call. With 50 ms frames the window closes after 100 calls.
        GameState.unoTimer += GameLoopBase.frameDeltaMs;
        if (GameState.unoTimer >= 5000 && !ShopTutorialLogic.isTutorialActive()) {
            handlePendingButton();
            setButtonEnabled(32, 2, false);
            setButtonActive(9, 0);
            // hintShown marks the miss, and checkUnoCall then penalises seat 0 when it holds fewer
            // than two cards.
            GameState.players[GameState.currentPlayer].hintShown = true;
            GameState.chainAvailable = false;
            GameState.setAction(1);
            updateCounter2(137, 1);
        }

    }

    public static boolean isSoundModeEnabled(int mode) {
        return GameState.soundEnabled[mode];
    }

    /**
     * Writes big-endian, high byte first. Example: 258 writes 00 00 01 02.
     */
    static void writeInt(byte[] buf, int offset, int value) {
        buf[offset + 3] = (byte) (value & 255);
        buf[offset + 2] = (byte) (value >> 8 & 255);
        buf[offset + 1] = (byte) (value >> 16 & 255);
        buf[offset] = (byte) (value >> 24 & 255);
    }

    /**
     * Writes field 14 of one button item, the value isButtonVisible reads, whatever the method
     * name suggests.
     */
    static void setLayerVisibleRaw(int layer, int item, boolean visible) {
        GameDebug.assertCondition(GameState.elements[layer][item][0] == 6, "SetButtonVisibility() - Item is not a Button!!");
        GameState.elements[layer][item][14] = (short) (visible ? 1 : 0);
    }

    /**
     * True when any item in the list is enabled.
     */
    static boolean hasUnpressedKey(int layer, int[] items) {
        for(int index = 0; index < items.length; ++index) {
            if (!GuiElements.isButtonDisabled(layer, items[index])) {
                return true;
            }
        }

        return false;
    }

    /**
     * The sound depends only on whose turn it is: 8 for a computer seat and 22 for the human seat,
     * and it plays even when the message sprite is busy. Each kind sets a palette and message id:
     * 0 gives 5 and 28, 1 gives 1 and 29, 2 gives 3 and 30, and 4 gives 2 and 32. Kind 3 gives 4
     * and 31 plus animation 22 on hint 4, and kind 99 gives palette 4 with no new message id.
     */
    public static void showSpecialMessage(int kind) {
        if (GameState.currentPlayer != 0) {
            GameState.playSound(8, false);
        } else {
            GameState.playSound(22, false);
        }

        if (GameState.messageSprite.getAnimation() < 0) {
            if (kind == 1) {
                GameState.messageSprite.setSprite(GameState.spriteBank[75]);
                GameState.messageSprite.setPalette(1);
                GameState.messageSprite.setAnimation(0, 1);
                GameState.messageId = 29;
                GameState.refreshUi();
            } else if (kind == 3) {
                GameState.messageSprite.setSprite(GameState.spriteBank[75]);
                GameState.messageSprite.setPalette(4);
                GameState.messageSprite.setAnimation(0, 1);
                GameState.messageId = 31;
                GameState.refreshUi();
                GameState.hints[4].setSprite(GameState.spriteBank[195]);
                GameState.hints[4].setPalette(0);
                GameState.hints[4].setAnimation(22, 1);
            } else if (kind == 99) {
                GameState.messageSprite.setSprite(GameState.spriteBank[75]);
                GameState.messageSprite.setPalette(4);
                GameState.messageSprite.setAnimation(0, 1);
            } else if (kind == 2) {
                GameState.messageSprite.setSprite(GameState.spriteBank[75]);
                GameState.messageSprite.setPalette(3);
                GameState.messageSprite.setAnimation(0, 1);
                GameState.messageId = 30;
                GameState.refreshUi();
            } else if (kind == 0) {
                GameState.messageSprite.setSprite(GameState.spriteBank[75]);
                GameState.messageSprite.setPalette(5);
                GameState.messageSprite.setAnimation(0, 1);
                GameState.messageId = 28;
                GameState.refreshUi();
            } else if (kind == 4) {
                GameState.messageSprite.setSprite(GameState.spriteBank[75]);
                GameState.messageSprite.setPalette(2);
                GameState.messageSprite.setAnimation(0, 1);
                GameState.messageId = 32;
                GameState.refreshUi();
            }
        }

    }

    /**
     * Moves the highlight to the nearest enabled item above the current one. Unlike pressKeyDown,
     * it does not check visibility, and it does not wrap at index 0.
     */
    static void pressKeyUp(int layer, int[] items) {
        int index = GameState.highlightIndex - 1;

        while (index >= 0) {
            if (GuiElements.isButtonDisabled(layer, items[index])) {
                --index;
                continue;
            }

            GameState.highlightIndex = index;
            if (GameState.keyMode != 3) {
                GameState.playSound(16, false);
            }

            GameDebug.logLine(
                    (new StringBuffer()).append("cGame_Key.h:110:PRESS KEY UP (DONE): ").append(GameState.highlightIndex).toString()
            );
            break;
        }
    }

    public static void saveCurrentSlot() {
        // Saves the current slot through saveRecord.
        saveRecord(GameState.saveSlot);
    }

    public static final String getTextString(int font, String text, int width) {
        return GameState.fonts[font].insertLineBreaks(text, width);
    }

    /**
     * True in demo mode or while the tutorial runs.
     */
    public static boolean isSoundActive() {
        return GameState.demoMode || ShopTutorialLogic.isTutorialActive();
    }

    /**
     * Steps a challenge through three states. State 0 decides whether to challenge, state 1 waits
     * for the challenge sprite and applies the draw, and state 2 waits for the result sprite and
     * returns to action 1.
     */
    public static void updateChallenge() {
        switch (GameState.challengeState) {
            case 0:
                if (GameState.gameMode == 0) {
                }

                // A computer seat challenges by chance: with weightsMixed[difficulty] when the
                // previous seat's legalWildPlay is set, and with weightsSafe otherwise.
                if (GameState.players[GameState.currentPlayer].turnState == 1) {
                    boolean skipped = false;
                    boolean eligible = false;
                    if (GameState.players[GameRules.neighborBackward()].legalWildPlay) {
                        eligible = GameDebug.randomRange(0, 100) < Cursor.weightsMixed[GameState.players[GameState.currentPlayer].difficulty];
                    } else {
                        eligible = GameDebug.randomRange(0, 100) < Cursor.weightsSafe[GameState.players[GameState.currentPlayer].difficulty];
                    }

                    if (true) {
                        if (eligible) {
                            GameState.challengeSprite.setSprite(GameState.spriteBank[75]);
                            GameState.challengeSprite.setAnimation(2, 1);
                            // challengeOffset is 0, 4 or 12 plus targetVariant - 1, for the
                            // challenge, success and failure banners. Example: variant 3 gives 2,
                            // 6 and 14.
                            GameState.challengeOffset = 0 + (GameState.targetVariant - 1);
                            GameState.refreshUi();
                            GameState.challengeSprite.setPalette(GameState.targetVariant);
                            GameState.needRedraw = true;
                            GameState.challengeState = 1;
                            GameState.playSound(7, false);
                        } else {
                            GameState.setAction(1);
                        }

                        GameState.needRedraw = true;
                    }
                } else {
                    // The human seat waits until challengeAccepted or challengeDeclined is set.
                    // Accepting counts in record field 150 and counter 24; declining plays sound
                    // 12 and returns to action 1.
                    GameState.awaitingChallenge = true;
                    if (GameState.challengeAccepted) {
                        GameState.challengeAccepted = false;
                        updateCounter2(150, 1);
                        GameState.awaitingChallenge = false;
                        GameState.challengeSprite.setSprite(GameState.spriteBank[75]);
                        GameState.challengeSprite.setAnimation(2, 1);
                        GameState.challengeOffset = 0 + (GameState.targetVariant - 1);
                        GameState.refreshUi();
                        GameState.challengeSprite.setPalette(GameState.targetVariant);
                        GameState.challengeState = 1;
                        GameFlow.updateCounter(24, 1);
                        GameState.playSound(7, false);
                    } else if (GameState.challengeDeclined) {
                        GameState.challengeDeclined = false;
                        GameState.playSound(12, false);
                        GameState.awaitingChallenge = false;
                        GameState.setAction(1);
                    }
                    // Answered: the challenge buttons action 6 showed go again.
                    if (!GameState.awaitingChallenge) {
                        handlePendingButton();
                        setLayerVisibleRaw(10, 22, false);
                        setLayerVisibleRaw(10, 24, false);
                        setButtonActive(3, 0);
                        setButtonActive(4, 0);
                    }

                    GameState.needRedraw = true;
                }
                break;
            case 1:
                if (GameState.challengeSprite.isDone()) {
                    // When legalWildPlay is set, the challenger loses. addDrawPenalty with kind 0
                    // adds 2 more on a kind-14 top (example: 4 becomes 6), and the challenger
                    // draws that many and ends its turn.
                    if (GameState.players[GameRules.neighborBackward()].legalWildPlay) {
                        GameDebug.logLine("rules.h:2195:challenge failed");
                        GameState.playSound(8, false);
                        GameState.players[GameState.currentPlayer].onPowerEnd(3);
                        if (GameRules.spareCounter == 2) {
                            if (GameState.handLists[GameRules.opposite(GameState.currentPlayer)].getSize() > 1) {
                                GameState.avatars[GameState.currentPlayer].setDepth(GameState.seatIcons[GameState.currentPlayer]);
                                GameState.avatars[GameRules.opposite(GameState.currentPlayer)].setDepth(GameState.seatIcons[GameRules.opposite(GameState.currentPlayer)]);
                            }

                            GameState.avatars[GameState.currentPlayer].notify(8, false);
                            GameState.avatars[GameRules.opposite(GameState.currentPlayer)].notify(8, false);
                        } else {
                            GameState.avatars[GameState.currentPlayer].setDepth(GameState.seatIcons[GameState.currentPlayer]);
                            GameState.avatars[GameState.currentPlayer].notify(8, false);
                        }

                        addDrawPenalty(GameState.discardList, 0);
                        GameState.players[GameState.currentPlayer].playMoves(GameState.drawAmount);
                        GameState.players[GameState.currentPlayer].endTurnCount();
                        GameState.players[GameState.currentPlayer].canCancelRight = false;
                        GameRules.setLocked(GameState.players[GameState.currentPlayer], false);
                        GameState.playSound(26, false);
                        GameDebug.logLine("rules.h:2229:play sound SFX_FAIL");
                        GameState.challengeSprite.setSprite(GameState.spriteBank[75]);
                        GameState.challengeSprite.setAnimation(2, 1);
                        GameState.challengeOffset = 12 + (GameState.targetVariant - 1);
                        GameState.refreshUi();
                        GameState.challengeSprite.setPalette(GameState.targetVariant);
                        GameState.challengeState = 2;
                        // If the previous seat has one valid card left, the challenger is marked
                        // canSkip so that checkUnoCall finishes its turn later. Otherwise its turn
                        // finishes now.
                        if (GameState.players[GameRules.neighborBackward()].lane.countValid() == 1) {
                            GameState.players[GameState.currentPlayer].canSkip = true;
                        } else {
                            GameState.players[GameState.currentPlayer].canAct = true;
                            GameState.players[GameState.currentPlayer].canSkip = false;
                        }
                    } else {
                        // Otherwise the previous seat draws. Kind 1 adds nothing more on a kind-14
                        // top, so it draws the amount already stacked.
                        GameDebug.logLine("rules.h:2261:challenge success");
                        GameState.playSound(9, false);
                        addDrawPenalty(GameState.discardList, 1);
                        GameState.players[GameRules.neighborBackward()].playMoves(GameState.drawAmount);
                        GameState.players[GameRules.neighborBackward()].endTurnCount();
                        GameState.players[GameState.currentPlayer].onPowerEnd(0);
                        GameState.players[GameState.currentPlayer].canCancelRight = false;
                        GameState.players[GameState.currentPlayer].updateMoveFlags(GameState.targetKind, GameState.targetVariant);
                        GameRules.setLocked(GameState.players[GameState.currentPlayer], false);
                        GameState.challengeSprite.setSprite(GameState.spriteBank[75]);
                        GameState.challengeSprite.setAnimation(2, 1);
                        GameState.challengeOffset = 4 + (GameState.targetVariant - 1);
                        GameState.refreshUi();
                        GameState.challengeSprite.setPalette(GameState.targetVariant);
                        GameState.challengeState = 2;
                        updateCounter2(148, 1);
                    }

                    // The amount is reset after either outcome.
                    resetDrawCount();
                }
                break;
            case 2:
                if (GameState.challengeSprite.isDone()) {
                    GameState.challengeSprite.setAnimation(-1, -1);
                    GameState.setAction(1);
                }
        }
    }

    /**
     * True only for key codes 4 and 12, the right key in handlePlayerTurn.
     */
    public static final boolean isDeviceClassG() {
        int keyCode = GameDebug.getLowestPressedKey();
        if (keyCode != 4 && keyCode != 12) {
            return false;
        }
        return true;
    }

    /**
     * True only for key codes 3 and 10, the left key in handlePlayerTurn.
     */
    public static final boolean isDeviceClassF() {
        int keyCode = GameDebug.getLowestPressedKey();
        if (keyCode != 3 && keyCode != 10) {
            return false;
        }
        return true;
    }

    /**
     * Plays card through applyCard with false as the third argument; updateTurn calls applyCard
     * with true instead.
     */
    public static void playCard(Cursor player, Piece card) {
        GameState.applyCard(player, card, false);
    }

    /**
     * In mode 3 only field 140 is counted. In other modes, value is added to the field in the
     * current slot.
     */
    public static void updateCounter2(int field, int value) {
        if (GameRules.getMode() == 3 && field != 140) {
        } else {
            setRecordField(field, getRecordValue(field) + value);
        }
    }

    /**
     * Adds nothing in mode 3. Otherwise both score totals grow, counter 135 gets the same amount,
     * and record field 14 takes the new roundScore.
     */
    public static void addScore(int score) {
        if (GameRules.getMode() == 3) {
        } else {
            GameState.totalScore += score;
            GameState.roundScore += score;
            updateCounter2(135, score);
            GameState.setRecord(GameState.saveSlot, 14, GameState.roundScore);
        }
    }

    // Stores the dotted MIDlet version right-aligned in the first four bytes of the record.
    public static void readAppVersion(int slot) {
        // Example: "1.2.3" gives tokens 1, 2 and 3 with tokenIndex 3, so the bytes become 0, 1, 2,
        // 3. A missing property leaves four zero bytes. Each token is cast to a byte.
        byte[] bytes = new byte[4];
        int[] tokens = new int[4];
        String appProperty = GameLoopBase.midlet.getAppProperty("MIDlet-Version");
        GameDebug.logLine((new StringBuffer()).append("saveLoad.h:812:VERSION: *").append(appProperty).append("*").toString());
        if (appProperty != null) {
            int tokenIndex = 0;
            int start = 0;
            int unusedCount = 0;

            for(int position = 0; position < appProperty.length(); ++position) {
                if (appProperty.charAt(position) == '.') {
                    tokens[tokenIndex] = Integer.parseInt(appProperty.substring(start, position));
                    GameDebug.logLine(
                            (new StringBuffer())
                                    .append("saveLoad.h:826:Token ")
                                    .append(tokenIndex)
                                    .append(": ")
                                    .append(tokens[tokenIndex])
                                    .toString()
                    );
                    start = position + 1;
                    ++tokenIndex;
                }
            }

            if (start < appProperty.length()) {
                tokens[tokenIndex] = Integer.parseInt(appProperty.substring(start, appProperty.length()));
                GameDebug.logLine(
                        (new StringBuffer())
                                .append("saveLoad.h:834:Token ")
                                .append(tokenIndex)
                                .append(": ")
                                .append(tokens[tokenIndex])
                                .toString()
                );
                ++tokenIndex;
            }

            int tokenPos = 0;

            for(int fill = 4 - tokenIndex; fill < 4; ++fill) {
                bytes[fill] = (byte) tokens[tokenPos];
                ++tokenPos;
            }
        }

        for(int index = 0; index < 4; ++index) {
            GameState.saveData[slot][index] = bytes[index];
        }

    }

    // Multi-tap text entry: repeated presses of the same key within a second cycle through its characters.
    static int pollInputBox() {
        int result = -1;
        int unusedIndex = -1;
        int keyIndex = GameState.findKeyIndex(GameLoopBase.lastKeyCode);
        if (keyIndex > -1) {
            // A press counts as a new key when it differs from the last key or more than 1000 ms
            // have passed since the last accepted character. A repeat steps through
            // keyCycles[keyIndex] and wraps. Example: three quick presses of a three-character key
            // give steps 0, 1 and 2, and a fourth gives 0.
            boolean newKey = GameState.lastKeyBox != keyIndex || GameState.lastKeyTime + 1000L < System.currentTimeMillis();
            if (newKey) {
                GameState.lastKeyBox = keyIndex;
                GameState.lastKeyStep = 0;
            } else if (++GameState.lastKeyStep >= GameState.keyCycles[keyIndex].length) {
                GameState.lastKeyStep = 0;
            }

            // When the name is full, a new key's lookup is not silent, so handleKeyboardKey(37)
            // runs. Otherwise a new key looks up silently and a repeat does not.
            if (newKey && GameState.nameText.length() == GameState.nameMaxLength) {
                int unusedRes = -1;
                result = findNameIndex(GameState.keyCycles[keyIndex][GameState.lastKeyStep], false);
            } else if (GameState.lastKeyStep < GameState.keyCycles[keyIndex].length) {
                result = findNameIndex(GameState.keyCycles[keyIndex][GameState.lastKeyStep], newKey);
            }
        }

        // lastKeyTime moves only when a character was found, so the one-second repeat window
        // counts from the last accepted character.
        if (result != -1) {
            GameState.lastKeyTime = System.currentTimeMillis();
            GameDebug.logLine((new StringBuffer()).append("UpdateInputBox.h:127:1************:").append(result).append(":").append(keyIndex).toString());
        }

        // Returns the column from findNameIndex, or -1 when the key is unknown or its character is
        // not found.
        return result;
    }
}
