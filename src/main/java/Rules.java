import javax.microedition.rms.RecordStore;

/**
 * Static helpers for turn flow, button state bits, save-record encoding and sound channel choice.
 * All state lives in Game, Match and the Player objects, so call order between these methods
 * matters.
 */
public class Rules {
    /**
     * True only when the lowest pressed key code is 1 or 8. handlePlayerTurn uses this to clear
     * the card selection.
     */
    public static final boolean isDeviceClassD() {
        int keyCode = Utils.getLowestPressedKey();
        if (keyCode != 1 && keyCode != 8) {
            return false;
        }
        return true;
    }

    /**
     * Item type 6 marks a button. Any nonzero value in element field 14 counts as visible.
     */
    static boolean isButtonVisible(int layer, int item) {
        Utils.assertCondition(Game.itemData[layer][item][0] == 6, "IsButtonVisible() - Item is not a Button!!");
        return Layout.getElementField(layer, item, 14) != 0;
    }

    /**
     * Returns the channel to play the sound on, or -1 to skip it. soundTable rows hold the sound
     * id in column 0, a group flag in column 1 and a priority value in column 2. Only channel 0 is
     * scanned because the loop bound is 1.
     */
    public static int findBestChannel(int sound) {
        int bestChannel = -1;
        // The search starts from the requested sound's own priority, so a busy channel wins only
        // with a strictly larger value.
        byte bestPriority = Game.soundTable[findSoundIndex(sound)][2];
        // Only a column-1 value of exactly 1 puts the sound in group 1. Any other value is treated
        // as group 0.
        int soundGroup = Game.soundTable[findSoundIndex(sound)][1] == 1 ? 1 : 0;
        // Any exception ends the scan, and the channel chosen so far is returned.
        try {
            for(int channel = 0; channel < 1; ++channel) {
                if (SoundPlayer.isChannelPlaying(channel)) {
                    // A playing channel with a negative sound id makes the request fail outright
                    // rather than risk indexing soundTable with it.
                    if (SoundPlayer.getChannelSound(channel) < 0) {
                        Utils.assertCondition(
                                false,
                                (new StringBuffer())
                                        .append("sound_findBestChannelForSound() - Sound reported to be playing in channel ")
                                        .append(channel)
                                        .append(" but s_soundPlayingNow has invalid value (<0)")
                                        .toString()
                        );
                        return -1;
                    }

                    // Unless both the requested and the playing sound are in group 1, the channel
                    // goes to the sound with the largest column-2 value seen so far.
                    if (soundGroup == 0 || Game.soundTable[findSoundIndex(SoundPlayer.getChannelSound(channel))][1] != 1) {
                        if (isLessThan(
                                bestPriority,
                                Game.soundTable[findSoundIndex(SoundPlayer.getChannelSound(channel))][2]
                        )) {
                            bestPriority = Game.soundTable[findSoundIndex(SoundPlayer.getChannelSound(channel))][2];
                            bestChannel = channel;
                        }
                    } else {
                        // When both sounds are in group 1 the decision is final. getSoundGroup
                        // reads column 2, so the channel is taken only if the playing sound's
                        // value is larger.
                        if (isLessThan(
                                getSoundGroup(sound),
                                getSoundGroup(SoundPlayer.getChannelSound(channel))
                        )) {
                            return channel;
                        }
                        return -1;
                    }
                } else {
                    // A free channel resets the bar to 0, so any later busy channel with a
                    // positive value would replace it. A group-0 request takes the free channel at
                    // once.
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
     * Plays the card chosen after a draw (Game.awaitingSelection), or finishes a turn left pending
     * by the pause.
     */
    public static void updateTurn() {
        // The pause message does not stop the update. It only marks the turn pending and hides
        // items 23 and 25 of layer 10.
        if (Game.pauseActive) {
            Game.turnPending = true;
            setLayerVisibleRaw(10, 23, false);
            setLayerVisibleRaw(10, 25, false);
            Game.showText(Layout.getText(372), 3000);
        }

        // Target matching is refreshed first so that the selected card's state reflects the
        // current top kind and value.
        Game.players[Game.currentPlayer].setTarget(Game.curKind, Game.curValue);
        Player currentPlayerObj = Game.players[Game.currentPlayer];
        Card selectedPiece;
        if (Game.awaitingSelection) {
            selectedPiece = currentPlayerObj.lane.getNodeAt(currentPlayerObj.selectedIndex);
            if (selectedPiece.variant != 0) {
                GameFlow.disableTurnMatch();
            }

            // A card is played only when it is playable (state > 0) and neither dimmed nor still
            // animating. Otherwise awaitingSelection stays set and the check repeats on the next
            // call.
            if (selectedPiece.state > 0 && !selectedPiece.dimmed && !selectedPiece.animating) {
                Game.awaitingSelection = false;
                // Playing consumes an open jump-in. The state is reset and Match.fired is set
                // before the play is recorded.
                if (Match.isJumpInActive()) {
                    Match.setJumpInState(0);
                    Match.fired = true;
                }

                Match.recordPlay(currentPlayerObj);
                currentPlayerObj.canCancelRight = false;
                Match.updateJumpIn();
                // lastIndex holds the card only for the duration of applyCard. It goes back to -1,
                // which playNpcTurn reads as "no card chosen yet".
                currentPlayerObj.lastIndex = currentPlayerObj.selectedIndex;
                Game.applyCard(
                        currentPlayerObj,
                        currentPlayerObj.lane.getNodeAt(currentPlayerObj.lastIndex),
                        true
                );
                currentPlayerObj.lastIndex = -1;
                // Chain path: item 2 of layer 32 is enabled, the jump-in item 0 is disabled, and
                // button 9 is made active and selected. handleActionEnd resets Game.unoTimer for
                // action 5.
                if (Game.chainAvailable && Game.pendingAction != 4) {
                    setButtonEnabled(32, 2, true);
                    setButtonActive(9, 1);
                    selectButton(9);
                    setButtonEnabled(32, 0, false);
                    currentPlayerObj.selectPiece(currentPlayerObj.lane.getNodeAt(0));
                    Game.setAction(5);
                } else {
                    // After a play the cursor moves to the left neighbour, then to the first card.
                    // An empty hand leaves selectedIndex at -1.
                    if (currentPlayerObj.selectedIndex > 0) {
                        currentPlayerObj.selectPiece(
                                currentPlayerObj.lane.getNodeAt(currentPlayerObj.selectedIndex - 1)
                        );
                    } else if (currentPlayerObj.lane.getSize() > 0) {
                        currentPlayerObj.selectPiece(currentPlayerObj.lane.getNodeAt(0));
                    } else {
                        currentPlayerObj.selectedIndex = -1;
                    }

                    // Pending action 4 (the colour chooser set up in handleActionEnd) must not be
                    // replaced by action 1.
                    if (Game.pendingAction != 4) {
                        Game.setAction(1);
                    }
                }

                currentPlayerObj.canAct = true;
                currentPlayerObj.noMatchFound = false;
            }
        } else if (Game.turnPending) {
            Game.turnPending = false;
            currentPlayerObj.canAct = true;
            currentPlayerObj.noMatchFound = false;
            currentPlayerObj.endTurnCount();
            Game.setAction(1);
            GameFlow.disableTurnMatch();
        }
    }

    /**
     * Sets highlight bit 2 on the item at Game.highlightIndex and clears it on every other item in
     * the list.
     */
    static void setButtonsPressed(int layer, int[] items) {
        for(int index = 0; index < items.length; ++index) {
            setButtonHighlighted(layer, items[index], index == Game.highlightIndex);
        }
    }

    // Characters are stored as 16-bit values offset from the space character.
    static void writeString(byte[] buf, int offset, String text, int count) {
        // Each character takes two big-endian bytes, so count characters fill 2 × count bytes.
        // Text longer than count is cut off. Shorter text is padded with 0, which readString turns
        // back into a space and trims. Example: "AB" with count 3 writes 00 21 00 22 00 00.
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
     * Sets pressed bit 1 on the item at Game.highlightIndex and clears it on every other item in
     * the list.
     */
    static void showKeyHint(int layer, int[] items) {
        for(int index = 0; index < items.length; ++index) {
            setButtonPressed(layer, items[index], index == Game.highlightIndex);
        }
    }

    /**
     * Returns true while Game.turnCounter is still counting down, and decrements it once per call.
     * At 0 it clears Game.unoPending and returns false.
     */
    public static boolean checkUnoCall() {
        // These checks shorten the wait to 2 remaining calls when the previous player has not been
        // flagged by hintShown.
        if (Game.turnCounter > 0) {
            if (Game.players[Game.currentPlayer].turnState == 0
                    && !Game.players[Match.previousPlayer()].hintShown
                    && Game.turnCounter > 2) {
                Game.turnCounter = 2;
            }

            if ((Game.players[Game.currentPlayer].canCancelLeft
                    || Game.players[Game.currentPlayer].blockedByCancel)
                    && !Game.players[Match.previousPlayer()].hintShown
                    && Game.turnCounter > 2) {
                Game.turnCounter = 2;
            }

            if (Game.hasUnoPending()) {
                Utils.logLine("rules.h:2623:Check UNO 3!");
                // The penalty defaults to the previous player. It moves to seat 0 when that player
                // skipped the call with fewer than 2 cards, and the flag is consumed so the
                // penalty is applied once.
                int unoPlayer = Match.previousPlayer();
                int unoCount = 0;
                int unoIndex = 0;

                int index;
                for(index = 0; index < Game.players.length; ++index) {
                    if (Game.players[index].turnState == 1) {
                        ++unoCount;
                    }
                }

                if (Game.players[Match.previousPlayer()].turnState == 1) {
                    unoIndex = 1;
                }

                if (Game.players[Match.previousPlayer()].turnState == 0) {
                    unoIndex = 1;
                }

                if (Game.players[0].hintShown
                        && !Game.players[0].lastMoveWasShort
                        && Game.players[0].lane.getSize() < 2) {
                    unoIndex = 1;
                    unoPlayer = 0;
                    Game.players[0].hintShown = false;
                }

                unoIndex = 1;
                Utils.logLine("rules.h:2662:Check UNO 4!");
                if (unoIndex == 1) {
                    Utils.logLine("rules.h:2665:Check UNO 5!");
                    Utils.logLine("rules.h:2671:Performing UNO miss");
                    // The stat in record field 137 counts only misses by the player with
                    // playerIndex 0.
                    if (Game.players[unoPlayer].playerIndex == 0) {
                        updateCounter2(137, 1);
                    }

                    Game.playSound(8, false);
                    vibrate(500);
                    // A missed call costs 2 cards and ends that player's turn count.
                    Game.players[unoPlayer].drawCards(2);
                    Game.players[unoPlayer].endTurnCount();
                    Game.players[unoPlayer].onPowerEnd(3);
                    // With Match.spareCounter 2, seats play in partner pairs. Both HUD counts are
                    // refreshed only when the partner holds more than one card.
                    if (Match.spareCounter == 2) {
                        if (Game.lanes[Match.partnerOf(unoPlayer)].getSize() > 1) {
                            Game.hudBars[unoPlayer].setCount(Game.counts[unoPlayer]);
                            Game.hudBars[Match.partnerOf(unoPlayer)].setCount(Game.counts[Match.partnerOf(unoPlayer)]);
                        }

                        Game.hudBars[Game.currentPlayer].setVisibleMode(8, false);
                        Game.hudBars[Match.partnerOf(Game.currentPlayer)].setVisibleMode(8, false);
                    } else {
                        Game.hudBars[unoPlayer].setCount(Game.counts[unoPlayer]);
                        Game.hudBars[unoPlayer].setVisibleMode(8, false);
                    }

                    Game.unoSprite.setImage(Game.spriteBank[75]);
                    Game.unoSprite.setFrame(2, 1);
                    // Both the module and the message id follow the penalised seat. Example: seat
                    // 2 gives module 3 and message 22.
                    Game.unoSprite.setModule(unoPlayer + 1);
                    Game.unoMessageId = 20 + unoPlayer;
                    Game.refreshUi();
                    Game.spriteBounds[5] = GameFlow.getSpriteBounds(Game.unoSprite);
                    if (Game.players[Game.currentPlayer].canSkip) {
                        Game.players[Game.currentPlayer].canAct = true;
                    }
                }

                // canSkip is cleared after every pending check, whether or not a penalty was
                // applied.
                Game.players[Game.currentPlayer].canSkip = false;
            }

            // Raises the pending flag for the next calls when, in game mode 1 with fixed order,
            // the previous non-human seat skipped its call with fewer than 2 cards.
            if (Game.gameMode == 1
                    && !Game.randomOrder
                    && Game.players[Match.previousPlayer()].turnState != 0
                    && Game.players[Match.previousPlayer()].hintShown
                    && !Game.players[Match.previousPlayer()].lastMoveWasShort
                    && Game.players[Match.previousPlayer()].lane.getSize() < 2) {
                Game.unoPending = true;
                Game.needRedraw = true;
            }

            --Game.turnCounter;
            return true;
        } else {
            if (Game.unoPending) {
                Game.unoPending = false;
                Game.needRedraw = true;
            }

            return false;
        }
    }

    /**
     * Runs one NPC step. Returns true when the turn is finished, and false when it must be called
     * again: the chosen card is still animating, or a drawn card is playable next round.
     */
    public static boolean playNpcTurn(Player player) {
        Utils.logLine(
                (new StringBuffer())
                        .append("rules.h:4404:chooseToPlayNPC() - player ")
                        .append(Game.formatName(player.playerIndex))
                        .toString()
        );
        int choice;
        // lastIndex -1 means no card is chosen yet. A chosen index survives calls that return
        // early, so the choice is made only once.
        if (player.lastIndex == -1) {
            Utils.logLine("rules.h:4409:chooseToPlayNPC() - Choosing card to play");
            player.lastIndex = player.chooseMove(Game.curKind, Game.curValue);
        }

        if (player.lastIndex >= 0) {
            Utils.logLine("rules.h:4415:chooseToPlayNPC() - Has card to play");
            if (player.lane.getNodeAt(player.lastIndex).animating) {
                return false;
            } else {
                Utils.logLine("rules.h:4423:chooseToPlayNPC() - Not bMove");
                playCard(
                        player,
                        player.lane.getNodeAt(player.lastIndex)
                );
                // forcedTurn is indexed by the formatted seat, not by playerIndex.
                Game.forcedTurn[Game.formatName(player.playerIndex)] = true;
                player.lastIndex = -1;
                // Emote chance is a percentage roll against tuningTable row 0 or row 2, picked by
                // which emote set is active.
                if (Game.firstEmoteSet && Utils.randomRange(0, 100) <= Game.tuningTable[0][0]) {
                    choice = Utils.randomRange(0, Game.emotesA.length);
                    Emotes.showEmote(player.playerIndex, Game.emotesA[choice]);
                } else if (!Game.firstEmoteSet && Utils.randomRange(0, 100) <= Game.tuningTable[2][0]) {
                    choice = Utils.randomRange(0, Game.emotesB.length);
                    Emotes.showEmote(
                            player.playerIndex,
                            Game.emotesB[choice]
                    );
                }

                Utils.logLine(
                        (new StringBuffer())
                                .append("rules.h:4441:chooseToPlayNPC() - len: ")
                                .append(player.lane.getSize())
                                .append(" hascalluno: ")
                                .append(player.lastMoveWasShort)
                                .toString()
                );
                // With one card left and no call made, the NPC decides now. shouldForceMissUno
                // wins over the roll, and random-order games always call.
                if (player.lane.getSize() == 1 && !player.lastMoveWasShort) {
                    Utils.logLine("rules.h:4446:chooseToPlayNPC() - Need to choose if call UNO");
                    if (!shouldForceMissUno()
                            && (Utils.randomRange(0, 100) < Player.weightsHigh[player.difficulty]
                            || Game.randomOrder)) {
                        Utils.logLine("rules.h:4451:chooseToPlayNPC() - Call UNO!");
                        player.callUno();
                    } else {
                        Utils.logLine("rules.h:4456:chooseToPlayNPC() - Miss UNO");
                        // hintShown marks the skipped call. checkUnoCall and handlePlayerAction
                        // apply the penalty from it.
                        player.hintShown = true;
                    }
                }

                return true;
            }
        } else {
            // No playable card. Draw rule 2 uses playUntilEnd, and every other rule draws exactly
            // one card.
            Utils.logLine("rules.h:4467:chooseToPlayNPC() - Unable to play any card : will draw fro draw pile ...");
            Game.playSound(12, false);
            if (Game.drawRule == 2) {
                player.playUntilEnd();
            } else {
                Utils.logLine("rules.h:4476:Drawing 1 card from draw pile...");
                player.drawCards(1);
            }

            if (Match.spareCounter == 2) {
                if (Game.lanes[Match.partnerOf(player.playerIndex)].getSize() > 1) {
                    Game.hudBars[Game.formatName(player.playerIndex)].setCount(
                            Game.counts[Game.formatName(player.playerIndex)]
                    );
                    Game.hudBars[
                            Match.partnerOf(Game.formatName(player.playerIndex))
                            ].setCount(
                            Game.counts[
                                    Match.partnerOf(Game.formatName(player.playerIndex))
                                    ]
                    );
                }
            } else {
                Game.hudBars[Game.formatName(player.playerIndex)].setCount(
                        Game.counts[Game.formatName(player.playerIndex)]
                );
            }

            // Draw rule 1 always ends the turn after drawing. Other rules keep the turn when the
            // fresh target check finds a match.
            if (Game.drawRule == 1) {
                return true;
            } else {
                player.setTarget(Game.curKind, Game.curValue);
                if (player.matchCount > 0) {
                    Utils.logLine("rules.h:4506:chooseToPlayNPC() - Drawn card is valid (played in the next round)");
                    return false;
                } else {
                    Utils.logLine("rules.h:4512:chooseToPlayNPC() - Drawn card is invalid");
                    return true;
                }
            }
        }
    }

    public static void writeRecordName(int slot, String name) {
        writeString(Game.saveData[slot], 88, name, 17);
    }

    /**
     * Releases the look of the currently pressed button and sets Game.pressedButton to -1. Button
     * 0 is the menu sprite, button 10 is the jump-in item (layer 32, item 0), and the rest use
     * inputMap columns 0 and 1 as layer and item.
     */
    static void handlePendingButton() {
        if (Game.pressedButton != -1) {
            if (Game.pressedButton == 10) {
                Utils.logLine("cGame_Match_Button.h:108:k_Jumpin_Match_Button_ID****************");
            }

            if (Game.pressedButton == 0) {
                if (Game.menuSprite != null) {
                    Game.menuSprite.setFrame(-1, -1);
                }
            } else if (Game.pressedButton == 10) {
                setButtonHighlighted(32, 0, false);
                setButtonActive(10, 0);
            } else {
                setButtonPressed(
                        Game.inputMap[Game.pressedButton][0],
                        Game.inputMap[Game.pressedButton][1],
                        false
                );
            }

            Game.pressedButton = -1;
        }
    }

    /**
     * The default label sits mid-switch, which Java allows. There is no case 12, so 12 returns the
     * default text.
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

    /**
     * With a winner outside the tutorial, this sets up the result screen, scores and progress
     * records. Otherwise it runs the current player's action for this frame.
     */
    public static void endRound() {
        if (Game.roundWinner != null && !Tutorial.isTutorialActive()) {
            // Random-order games always play the win sound. Team and spareCounter-3 modes choose
            // their sounds further down.
            if (Game.randomOrder) {
                Game.playSound(1, false);
            } else if (Match.spareCounter != 3 && Match.spareCounter != 2) {
                if (Game.roundWinner == Game.players[0]) {
                    Game.playSound(1, false);
                } else {
                    Game.playSound(2, false);
                }
            }

            if (Game.specialFlag && GameFlow.getCurrentTurnState() == 0) {
            }

            Game.setAction(2);
            GameFlow.computeRoundScores();
            Game.roundCounter = 0;
            String winnerText = "";
            Emotes.setFlagsAndStartState(0);
            if (Match.spareCounter == 3) {
                Utils.logLine(
                        (new StringBuffer())
                                .append("rules.h:3168:cRules.s_matchRound = ")
                                .append(Match.resultCode)
                                .append(" s_matchRound s_winner ")
                                .append(Game.roundWinner)
                                .toString()
                );
                if (Match.resultCode == 2) {
                    if (Game.roundWinner == Game.players[0]) {
                        Game.playSound(1, false);
                        Layout.setTextAreaText(41, 1, Layout.getText(576));
                    } else {
                        Game.playSound(2, false);
                        Layout.setTextAreaText(41, 1, Layout.getText(600));
                    }
                } else if (Game.matchOpponents[3 - Match.resultCode] == 0) {
                    Game.playSound(2, false);
                    Layout.setTextAreaText(41, 1, Layout.getText(600));
                } else {
                    Game.playSound(5, false);
                    String upperName = Game.playerNames[
                            Game.matchOpponents[3 - Match.resultCode]
                            ].toUpperCase();
                    Layout.setTextAreaText(
                            41,
                            1,
                            (new StringBuffer())
                                    .append(upperName)
                                    .append(Layout.getText(407))
                                    .toString()
                    );
                }
            } else if (Match.spareCounter == 2) {
                if (Game.roundWinner == Game.players[0]
                        || Game.roundWinner == Game.players[2]) {
                    Game.playSound(1, false);
                    Layout.setTextAreaText(41, 1, Layout.getText(577));
                } else {
                    Game.playSound(2, false);
                    Layout.setTextAreaText(41, 1, Layout.getText(578));
                }
            } else if (Match.mode != 3 && !Game.randomOrder) {
                if (Game.roundWinner == Game.players[0]) {
                    Layout.setTextAreaText(41, 1, Layout.getText(576));
                } else {
                    int textIndex = 1;
                    // The template is laid out first so that BitmapFont.getCurIndex() gives the
                    // indent. The winner's name is then fitted into the text area's field-5 width
                    // minus that indent.
                    Game.fonts[textIndex].layoutString(Layout.getText(406));
                    BitmapFont font = Game.fonts[textIndex];
                    int indent = BitmapFont.getCurIndex();
                    String upperName = Game.playerNames[Game.roundWinner.playerIndex].toUpperCase();
                    String template = Layout.getText(406);
                    Game.textArgs[0] = Game.formatFixed(
                            upperName,
                            textIndex,
                            Layout.getElementField(41, 1, 5) - indent
                    );
                    Layout.setTextAreaText(
                            41,
                            1,
                            Layout.fillPlaceholders(template, Game.textArgs, '#')
                    );
                }
            } else {
                int textIndex = 1;
                Game.fonts[textIndex].layoutString(Layout.getText(406));
                BitmapFont font = Game.fonts[textIndex];
                int indent = BitmapFont.getCurIndex();
                String upperName = Game.playerNames[
                        Game.formatName(Game.roundWinner.playerIndex)
                        ].toUpperCase();
                String template = Layout.getText(406);
                Game.textArgs[0] = Game.formatFixed(
                        upperName,
                        textIndex,
                        Layout.getElementField(41, 1, 5) - indent
                );
                Layout.setTextAreaText(41, 1, Layout.fillPlaceholders(template, Game.textArgs, '#'));
            }

            Game.hudBars[Game.formatName(Game.roundWinner.playerIndex)].setCount(Game.counts[Game.formatName(Game.roundWinner.playerIndex)]);
            Platform.fillRectangle(0, 0, Screen.screenWidth, Screen.screenHeight);
            GameFlow.updateScores();
            if (Game.roundMode == 0 && Game.roundWinner.turnState == 0) {
                Match.clearEffect(8);
            }

            if (Match.getMode() == 1) {
                if (GameFlow.checkMatchOver()) {
                    addScore(Match.computeBonus(true));
                    Match.clearEffect(5);
                    updateCounter2(138, 1);
                    Match.clearEffect(2);
                    if (Match.matchType == 3) {
                        Match.clearEffect(15);
                    } else if (Match.matchType == 2) {
                        Match.clearEffect(16);
                    } else if (Match.matchType == 4) {
                        Match.clearEffect(17);
                    }

                    // levels.length - 2 is the last stage index that still leads to a final step.
                    // Reaching it stores the next stage, resets the group score in field 98+group
                    // and adds the completion bonus.
                    if (Match.tournamentStage == Game.tournamentLevels[Match.groupIndex].length - 1 - 1) {
                        setRecordField(92 + Match.groupIndex, Match.tournamentStage + 1);
                        setRecordField(98 + Match.groupIndex, 0);
                        int bonusIndex = Match.groupIndex + 1;
                        // Groups 2 and 6 add one extra to bonusIndex. Example: group 2 gives 4.
                        if (Match.groupIndex == 2 || Match.groupIndex == 6) {
                            ++bonusIndex;
                        }

                        if (getRecordValue(91) < bonusIndex && bonusIndex < 12) {
                        }

                        addScore(Match.computeBonus(false));
                        // Fields 104+group are one-time flags. Effects 11 and 12 are cleared only
                        // on the first completion.
                        if (getRecordValue(104 + Match.groupIndex) == 0) {
                            setRecordField(104 + Match.groupIndex, 1);
                            Match.clearEffect(11);
                            Match.clearEffect(12);
                        }
                    } else {
                        // Other stages store the next stage in field 92+group and the running
                        // score of seat 0 in field 98+group.
                        setRecordField(92 + Match.groupIndex, Match.tournamentStage + 1);
                        setRecordField(98 + Match.groupIndex, Game.scores[0]);
                    }
                } else {
                    // The stat in field 139 counts only when the group is not 3, 7 or 11 and at
                    // least 4 losses came before this one.
                    if (Match.groupIndex != 3
                            && Match.groupIndex != 7
                            && Match.groupIndex != 11
                            && Match.lossCount + 1 > 4) {
                        updateCounter2(139, 1);
                    }

                    Game.matchLost = true;
                }
            } else if (GameFlow.checkWinCondition()) {
                if (GameFlow.getCurrentTurnState() == 0) {
                    addScore(Match.computeBonus(true));
                    Match.clearEffect(5);
                    updateCounter2(138, 1);
                    Match.clearEffect(2);
                    if (Match.matchType == 3) {
                        Match.clearEffect(15);
                    } else if (Match.matchType == 2) {
                        Match.clearEffect(16);
                    } else if (Match.matchType == 4) {
                        Match.clearEffect(17);
                    }
                } else {
                    updateCounter2(139, 1);
                }
            } else if (GameFlow.getCurrentTurnState() == 0) {
                Match.clearEffect(5);
            }

            Match.clearEffect(7);
        } else {
            if (Game.roundWinner != null && Tutorial.isTutorialActive()) {
                Tutorial.onTutorialEvent(10);
            }

            Game.players[Game.currentPlayer].setTarget(Game.curKind, Game.curValue);
            handlePlayerAction(
                    Game.players[Game.currentPlayer],
                    Game.currentPlayer
            );
            // In Match.isMode2 games, seat 0 is also processed while another seat holds the turn.
            if (Match.isMode2() && Game.currentPlayer != 0) {
                handlePlayerAction(Game.players[0], Game.currentPlayer);
            }
        }
    }

    /**
     * True only when the lowest pressed key code is 2 or 14. handlePlayerTurn uses this to jump to
     * the first card.
     */
    public static final boolean isDeviceClassE() {
        int keyCode = Utils.getLowestPressedKey();
        if (keyCode != 2 && keyCode != 14) {
            return false;
        }
        return true;
    }

    /**
     * Returns the restored index as well as storing it.
     */
    static int restoreHighlight(int index) {
        return Game.highlightIndex = Game.savedHighlights[index];
    }

    /**
     * Big-endian. Only the low 16 bits are kept. Example: 0x1234 writes 12 then 34.
     */
    static void writeShort(byte[] buf, int offset, int value) {
        buf[offset + 1] = (byte) (value & 255);
        buf[offset] = (byte) (value >> 8 & 255);
    }

    /**
     * Returns true while a pile move, a card effect or a just-finished play is being handled.
     * Returns false when the current player has not acted yet.
     */
    public static boolean updateMoveControl() {
        if (Game.movePile != null && Game.movePile.animating) {
            Utils.logLine(
                    "rules.h:2394:updateMoveCtrl() - RETURNING because: s_movePile != null && s_movePile.m_bMove"
            );
            return true;
        } else if (!GameFlow.allButtonsIdle()) {
            Utils.logLine("rules.h:2400:updateMoveCtrl() - RETURNING because: !isCardEffectOver()");
            return true;
        } else {
            if (Game.players[Game.currentPlayer].canAct) {
                // canAct is one-shot. Clearing it here makes the turn advance exactly once per
                // play.
                Game.players[Game.currentPlayer].canAct = false;
                // A stalled match makes the next seat lose its turn through blockedByCancel.
                if (Match.stalled) {
                    Game.players[Match.nextPlayer()].blockedByCancel = true;
                }

                // In random-order games, a human next seat goes through action 8 first.
                // handleActionEnd resets the transition step and timer for it.
                if (Game.randomOrder
                        && Game.players[Match.nextPlayer()].turnState == 0
                        && Game.roundWinner == null) {
                    Game.setAction(8);
                } else if (Game.roundWinner == null) {
                    if (Game.randomOrder && Game.players[Match.nextPlayer()].turnState != 0) {
                        Game.forcedTurn[Match.nextPlayer()] = true;
                    }

                    // updateCurrentPlayer sets Game.actionType, so setAction must come after it.
                    updateCurrentPlayer();
                    Game.setAction(Game.actionType);
                    if ((Game.actionType == 1 || Game.actionType == 20)
                            && Game.players[Game.currentPlayer].turnState == 0) {
                        handlePendingButton();
                        // The jump-in button is offered only while item 0 of layer 32 is enabled.
                        if (Match.isJumpInActive() && !Layout.isButtonDisabled(32, 0)) {
                            Utils.logLine(
                                    "rules.h:2440:*****************************************************"
                            );
                            setButtonActive(10, 1);
                            selectButton(10);
                        }

                        Tutorial.onTutorialEvent(1);
                    }
                }

                Utils.logLine(
                        "rules.h:2449:updateMoveCtrl() - RETURNING because: s_playerList[s_crtTurn].m_bPlayed"
                );
                return true;
            }

            return false;
        }
    }

    public static String readRecordName(int slot) {
        return readString(Game.saveData[slot], 88, 17);
    }

    /**
     * Writes are refused until loadSaveData has created Game.saveData.
     */
    public static void setRecordValue(int field, int value) {
        if (Game.saveData == null) {
            Utils.logLine("!!!ERROR!!! In RMS_Load(): RMS must init first !!");
        } else {
            setRecordField(field, value);
        }
    }

    /**
     * Slot n is RecordStore record n + 1, because record ids start at 1. Any exception is
     * swallowed, so a failed save leaves only the in-memory copy.
     */
    public static void saveRecord(int slot) {
        if (Game.saveData == null) {
            Utils.logLine("!!!ERROR!!! In RMS_Load(): RMS must init first !!");
        } else {
            Object unused = null;

            try {
                RecordStore store = RecordStore.openRecordStore("UNO", true);
                store.setRecord(1 + slot, Game.saveData[slot], 0, Game.recordSize);
                store.closeRecordStore();
                Object released = null;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Selects the first inputMap entry whose active flag in column 2 is nonzero. If none is
     * active, pressedButton stays -1.
     */
    static void resetButtonHighlight() {
        Game.pressedButton = -1;

        for(int index = 0; index < Game.inputMap.length; ++index) {
            if (Game.inputMap[index][2] != 0) {
                selectButton(index);
                break;
            }
        }
    }

    /**
     * Adds to Game.drawAmount based on the discard top: kind 12 adds 2, and kind 14 adds 2, 0 or 4
     * for kind 0, 1 or other. Any other top, or an empty list, resets the amount to 0. Example: an
     * amount of 4 on a kind-14 top becomes 6 with kind 0.
     */
    public static void addDrawPenalty(CardList list, int kind) {
        if (list.tail == null) {
            resetDrawCount();
        } else if (list.tail.kind != 12 && list.tail.kind != 14) {
            resetDrawCount();
        } else {
            if (list.tail.kind == 12) {
                Game.drawAmount += 2;
            } else if (kind == 0) {
                Game.drawAmount += 2;
            } else if (kind == 1) {
                Game.drawAmount += 0;
            } else {
                Game.drawAmount += 4;
            }
        }
    }

    /**
     * newIndex -2 restarts from the first enabled item, -1 keeps the current highlight, and any
     * other value moves to the first enabled item at or after it.
     */
    static void resetHighlight(int layer, int[] items, int newIndex) {
        if (newIndex == -2) {
            Game.highlightIndex = 0;
            Game.highlightIndex = findNextUnselected(layer, items, Game.highlightIndex);
        } else if (newIndex != -1) {
            Game.highlightIndex = findNextUnselected(layer, items, newIndex);
        }

        Utils.logLine(
                (new StringBuffer())
                        .append("cGame_Key.h:188:***Reset HighLight:")
                        .append(newIndex)
                        .append(":")
                        .append(Game.highlightIndex)
                        .toString()
        );
        showKeyHint(layer, items);
    }

    /**
     * Big-endian, 8 bytes. The most significant byte goes to buf[offset].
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
     * Only one save slot exists. A new store gets a default record stamped with the app version.
     * An existing store reads record 1 into slot 0.
     */
    public static void loadSaveData() {
        Game.saveData = new byte[1][Game.recordSize];
        Object unused = null;
        Game.saveSlot = -1;
        Game.playerNames[0] = "";

        try {
            RecordStore store = RecordStore.openRecordStore("UNO", true);
            if (store.getNumRecords() < 1) {
                int slot;
                for(slot = 0; slot < 1; ++slot) {
                    setLayerVisible(slot, false);
                    readAppVersion(slot);
                    // addRecord followed by setRecord(1) makes sure the data ends up under record
                    // id 1, the id that saveRecord and the load path use.
                    store.addRecord(Game.saveData[slot], 0, Game.recordSize);
                    store.setRecord(1, Game.saveData[slot], 0, Game.recordSize);
                }

                Game.saveSlot = 0;
            } else {
                store.enumerateRecords(null, null, false);

                int slot;
                for(slot = 0; slot < 1; ++slot) {
                    Game.saveData[slot] = store.getRecord(1 + slot);
                    Game.loadRecord(slot);
                    // The version bytes are rewritten after loading, so the next save carries the
                    // running app version in bytes 0 to 3.
                    readAppVersion(slot);
                }

                // Game.saveSlot starts at -1. If loading leaves it negative, slot 0 is loaded.
                if (Game.saveSlot < 0) {
                    Game.loadRecord(0);
                }
            }

            store.closeRecordStore();
            Object released = null;
            Game.recordTitle = readRecordTitle(Game.saveSlot);
            Game.recordName = readRecordName(Game.saveSlot);
            Game.playerNames[0] = readRecordTitle(Game.saveSlot);
            Game.playerNames[0] = Game.playerNames[0].trim();
        } catch (Exception ignored) {
            Game.saveSlot = 0;
        }
    }

    public static boolean isDisabled() {
        return false;
    }

    static void clearSavedHighlights() {
        for(int index = 0; index < Game.savedHighlights.length; ++index) {
            Game.savedHighlights[index] = 0;
        }
    }

    /**
     * lastFrame 100 is the confirm mark that handlePlayerTurn sets on the confirm key. 1 marks a
     * hovered card and 3 blocks play.
     */
    public static boolean isTopCardSelected(Player player) {
        if (player.selectedIndex != -1) {
            Card selected = player.lane.getNodeAt(player.selectedIndex);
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

    static void setButtonText(int layer, int item, String text) {
        Utils.assertCondition(Game.itemData[layer][item][0] == 6, "SetButtonText() - Item is not a Button!!");
        Game.itemText[layer][item] = text;
    }

    /**
     * Bit value 2 is the highlight flag. & -3 clears only that bit. Example: 7 becomes 5.
     */
    static void setButtonHighlighted(int layer, int item, boolean highlighted) {
        Utils.assertCondition(Game.itemData[layer][item][0] == 6, "SetButtonHighlighted() - Item is not a Button!!");
        if (highlighted) {
            Game.itemState[layer][item] = (short) (Game.itemState[layer][item] | 2);
        } else {
            Game.itemState[layer][item] = (short) (Game.itemState[layer][item] & -3);
        }
    }

    public static boolean isSpecialCard(int kind) {
        return kind == 22 || kind == 13 || kind == 13;
    }

    /**
     * enabled maps to layer state 0 and disabled to 1.
     */
    public static void setButtonState(int layer, boolean enabled, boolean pressed) {
        Game.setLayerState(layer, enabled ? 0 : 1, pressed);
    }

    /**
     * Human (0) and state-2 seats move to action 1 at once. State 1 waits until
     * Game.countdownTimer reaches countdownLimit, which handleActionEnd sets for action 20.
     */
    public static void updateCountdown() {
        switch (Game.players[Game.currentPlayer].turnState) {
            case 0:
            case 2:
                Game.setAction(1);
                break;
            case 1:
                Game.countdownTimer += Main.frameDeltaMs;
                if (Game.countdownTimer >= Game.countdownLimit) {
                    Game.countdownTimer = 0;
                    Game.setAction(1);
                }
            default:
        }
    }

    public static final short[] getTextLayout(int font, String text, int width, int height) {
        return Game.fonts[font].wrapTextDefault(text, width, height);
    }

    public static final void drawText(int font, String text, int x, int y, int color) {
        Game.drawTextLine(Main.currentGraphics, font, text, x, y, color, -1);
    }

    public static final int getTextWidth(int font) {
        return Game.fonts[font].getCurrentPalette();
    }

    /**
     * Values of 4 or more wrap. Example: 6 becomes 2. Negative values are passed through.
     */
    public static final void setTextRotation(int font, int rotation) {
        if (rotation >= 4) {
            rotation %= 4;
        }

        Game.fonts[font].setCurrentPalette(rotation);
    }

    /**
     * Handles one frame of the human turn. Returns true when a card was played or the turn ended,
     * and false while the player is still choosing.
     */
    public static boolean handlePlayerTurn(Player player) {
        if (Game.pauseActive) {
            Game.showText(Layout.getText(372), 3000);
            player.endTurnCount();
            return true;
        } else {
            Game.chainAvailable = false;
            Game.chainPending = false;
            // The chain window opens with two cards, at least one match, no call made and no
            // jump-in. It also opens when one piece remains after a chosen play.
            if (player.lane.getSize() == 2
                    && player.matchCount > 0
                    && !player.lastMoveWasShort
                    && !Match.isJumpInActive()) {
                Game.chainAvailable = true;
            }

            if (player.countPieces() == 1
                    && !player.lastMoveWasShort
                    && player.lastIndex != -1) {
                Game.chainAvailable = true;
            }

            Utils.getLowestPressedKey();
            // Button 0 (draw) is active only after the hand was found to have no match.
            setButtonActive(0, player.noMatchFound ? 1 : 0);
            int[] bounds;
            if (!Match.isJumpInActive()) {
                if (Game.pressedButton == -1 && player.selectedIndex != -1) {
                    Card selected = player.lane.getNodeAt(player.selectedIndex);
                    selected.lastFrame = 1;
                    // Left and right keys move the cursor with wraparound: left from index 0 goes
                    // to the tail, right from the last card goes to the head.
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
                        // The confirm key marks the hovered card with 100 so that
                        // isTopCardSelected plays it below.
                        if (selected.lastFrame == 0 || selected.lastFrame == 1) {
                            selected.lastFrame = 100;
                            Utils.resetInputState();
                        }
                    } else if (isDeviceClassD() && !Game.inputLocked || Game.inputPending) {
                        resetButtonHighlight();
                        player.selectedIndex = -1;
                    }
                } else if (isDeviceClassE() && !Game.inputLocked && !Game.inputPending) {
                    if (player.lane.getSize() > 0) {
                        player.selectPiece(player.lane.getNodeAt(0));
                        handlePendingButton();
                    }
                }

                bounds = new int[4];
                Game.spriteBank[23].getBounds(
                        bounds,
                        0,
                        Layout.getElementField(10, 19, 2),
                        Layout.getElementField(10, 19, 3),
                        0
                );
                if (isDeviceClassA() && Game.pressedButton == 0 && player.noMatchFound && Tutorial.isTutorialInputBlocked()) {
                    handlePendingButton();
                    Utils.resetInputState();
                    // Drawing is allowed only with fewer cards than tuningTable[10][0] or with no
                    // match. Otherwise text 657 is shown under action 23.
                    if (player.lane.getSize() < Game.tuningTable[10][0] + 0
                            || player.matchCount == 0) {
                        Game.hudBars[Game.formatName(player.playerIndex)].setCount(Game.counts[Game.formatName(player.playerIndex)]);
                        if (Match.spareCounter == 2) {
                            Game.hudBars[Match.partnerOf(Game.formatName(player.playerIndex))].setCount(Game.counts[Match.partnerOf(Game.formatName(player.playerIndex))]);
                        }

                        // drawn starts as the selected card. Under draw rule 2 it is not replaced
                        // by a freshly drawn one.
                        Card drawn = player.lane.getNodeAt(player.selectedIndex);
                        Game.playSound(12, false);
                        if (Game.drawRule == 2) {
                            player.playUntilEnd();
                        } else {
                            drawn = player.drawCards(1);
                        }

                        // Draw rule 1 ends the turn right after drawing.
                        if (Game.drawRule == 1) {
                            Game.chainAvailable = false;
                            return true;
                        }

                        player.matchPending = true;
                        player.setTarget(Game.curKind, Game.curValue);
                        Game.chainAvailable = false;
                        if (player.lane.getSize() == 2
                                && player.matchCount > 0
                                && !player.lastMoveWasShort) {
                            Game.chainAvailable = true;
                        }

                        // A playable drawn card keeps the turn under action 19. Kinds 13 and 14
                        // show the item 23 and 25 choice, and other kinds wait for updateTurn
                        // through awaitingSelection.
                        if (drawn.state > 0) {
                            if (Game.chainAvailable) {
                            }

                            if (drawn.kind != 13 && drawn.kind != 14) {
                                setLayerVisibleRaw(10, 23, false);
                                setLayerVisibleRaw(10, 25, false);
                                clearButtonStates();
                                setButtonActive(2, 0);
                                setButtonActive(1, 0);
                                Game.awaitingSelection = true;
                            } else {
                                setLayerVisibleRaw(10, 23, true);
                                setLayerVisibleRaw(10, 25, true);
                                clearButtonStates();
                                setButtonActive(2, Tutorial.isTutorialActive() ? 0 : 1);
                                setButtonActive(1, 1);
                                selectButton(1);
                            }

                            // Item 23 stays disabled for the whole tutorial.
                            Layout.setButtonDisabled(10, 23, Tutorial.isTutorialActive());
                            player.selectPiece(drawn);
                            Utils.resetInputState();
                            Game.setAction(19);
                            return false;
                        }

                        GameFlow.disableTurnMatch();
                        player.endTurnCount();
                        return true;
                    }

                    Game.setAction(23);
                    Game.showTimedText(0, Layout.getText(657), 26);
                } else if (isTopCardSelected(player)) {
                    handlePendingButton();
                    // lastFrame 3 blocks play in the same way as dimmed or animating cards.
                    if (player.lane.getNodeAt(player.selectedIndex).state > 0
                            && !player.lane.getNodeAt(player.selectedIndex).dimmed
                            && !player.lane.getNodeAt(player.selectedIndex).animating
                            && player.lane.getNodeAt(player.selectedIndex).lastFrame != 3) {
                        if (Match.isJumpInActive()) {
                            Match.setJumpInState(0);
                            Match.fired = true;
                        }

                        Match.recordPlay(player);
                        player.canCancelRight = false;
                        Match.updateJumpIn();
                        player.lastIndex = player.selectedIndex;
                        playCard(player, player.lane.getNodeAt(player.lastIndex));
                        player.lastIndex = -1;
                        if (Game.chainAvailable && Game.pendingAction != 4) {
                            setButtonEnabled(32, 2, true);
                            setButtonEnabled(32, 0, false);
                            setButtonActive(9, 1);
                            selectButton(9);
                            player.canAct = true;
                            player.noMatchFound = false;
                            player.selectPiece(player.lane.getNodeAt(0));
                            Game.setAction(5);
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

                    // A rejected choice drops the confirm mark back to hover and stops card
                    // scrolling.
                    if (player.lane.getNodeAt(player.selectedIndex).lastFrame != 3) {
                        player.lane.getNodeAt(player.selectedIndex).lastFrame = 1;
                        Card.scrolling = false;
                        Game.playSound(13, false);
                    }
                }
            }

            // A jump-in that closed before being used is cancelled and its button disabled.
            if (Game.jumpInPending && !Match.isJumpInActive()) {
                setButtonEnabled(32, 0, false);
                Match.jumpInCancelled = true;
                Game.jumpInPending = false;
            }

            // A frozen player with an open jump-in window has its card chosen automatically. The
            // lane search sets lane.cursor, which becomes the card index.
            if (player.wasFrozen) {
                int newCursor;
                if (Match.jumpInWindow > 0) {
                    if (Game.jumpInPending && Match.isJumpInActive()) {
                    }

                    if (Game.jumpInPending) {
                        Game.jumpInPending = false;
                        if (Match.isJumpInActive()) {
                            Match.setJumpInState(0);
                            Match.fired = true;
                            player.lane.hasTypeAt(Game.curKind, Game.curValue, true);
                            newCursor = player.lane.cursor;
                        } else {
                            setButtonEnabled(32, 0, false);
                            Match.jumpInCancelled = true;
                            player.lane.hasIdAt(Game.curKind, 0, true);
                            newCursor = player.lane.cursor;
                        }

                        Match.recordPlay(player);
                        player.canCancelRight = false;
                        Match.updateJumpIn();
                        player.selectPiece(player.lane.getNodeAt(newCursor));
                        player.lastIndex = newCursor;
                        if (player.lane.getSize() == 2 && player.matchCount > 0) {
                            Game.chainAvailable = true;
                        }

                        playCard(player, player.lane.getNodeAt(player.lastIndex));
                        player.lastIndex = -1;
                        if (Game.chainAvailable && Game.pendingAction != 4) {
                            setButtonEnabled(32, 2, true);
                            setButtonActive(9, 1);
                            selectButton(9);
                            setButtonEnabled(32, 0, false);
                            player.canAct = true;
                            player.noMatchFound = false;
                            player.selectPiece(player.lane.getNodeAt(0));
                            Game.setAction(5);
                            return true;
                        }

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

                // If no automatic play happened, a frozen player only advances.
                if (player.wasFrozen) {
                    Match.advance(player);
                }
            }

            return false;
        }
    }

    /**
     * Does nothing while the sprite is still animating (current frame >= 0). Value 2 uses frame 24
     * on odd indexes and 23 on even ones. Value 0 uses frame 14 + index, for example 17 for index
     * 3.
     */
    public static void setPileSprite(int index, int value) {
        if (Game.sprites[index].getCurrentFrame() < 0) {
            if (value == 2) {
                Game.sprites[index].setImage(Game.spriteBank[195]);
                Game.sprites[index].setModule(0);
                if (index % 2 > 0) {
                    Game.sprites[index].setFrame(24, 2);
                } else {
                    Game.sprites[index].setFrame(23, 2);
                }
            } else if (value == 0) {
                Game.sprites[index].setImage(Game.spriteBank[195]);
                Game.sprites[index].setModule(0);
                Game.sprites[index].setFrame(14 + index, 1);
            } else if (value == 1 || value == 3 || value == 99 || value == 4) {
                Game.sprites[index].setImage(Game.spriteBank[195]);
                Game.sprites[index].setFrame(25, 1);
            }

            Game.spriteBounds[6 + index] = GameFlow.getSpriteBounds(Game.sprites[index]);
        }
    }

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

        // && binds tighter than ||. The hint draws when the message-box parameter is above 1 with
        // a callback set, or when no message boxes are queued.
        if (Tutorial.getMsgBoxCallbackId() != -1 && Tutorial.getMsgBoxParam() > 1
                || !Tutorial.hasQueuedMsgBoxes()) {
            drawSprite(layer, items[index], 34, cellSize, alignX, alignY);
        }
    }

    /**
     * Forces a skipped call only in group 0, mode 1, before any match has been played.
     */
    static boolean shouldForceMissUno() {
        boolean force = false;
        if (Match.groupIndex == 0 && Game.matchesPlayed == 0 && Match.mode == 1) {
            force = true;
            Utils.logLine("rules.h:5429:FORCING MISS UNO!!");
        }

        return force;
    }

    /**
     * Deals one card per call to Game.seatIndex in seat order, skipping seats with turnState 2.
     * When every hand is full, it flips the start card and opens the first turn.
     */
    public static void startRound() {
        boolean frameTick = false;
        int dealtCount;
        int dealtIndex;
        int drawCards;
        int previousIndex;
        Card startCard;
        int startIndex;
        // Game.frameTick % 1 is always 0, so a card is dealt on every call.
        if (Game.frameTick % 1 == 0) {
            frameTick = true;
        }

        if (frameTick) {
            // At least one seat must have a turnState other than 2, or this loop never ends.
            while (Game.players[Game.seatIndex].turnState == 2) {
                ++Game.seatIndex;
                Game.seatIndex %= 4;
            }

            if (Game.players[Game.seatIndex].lane.getSize() < Game.handSizes[Game.seatIndex]) {
                if (Game.players[0].lane.getSize() == 0 && Match.spareCounter != 1) {
                    if (Match.phase < 4) {
                        Game.playSound(6, false);
                    } else {
                        Game.playSound(6, false);
                    }
                }

                Game.players[Game.seatIndex].drawCards(1);
                ++Game.seatIndex;
                Game.seatIndex %= 4;
            }
        } else if (Game.players[Game.seatIndex].lane.getSize() >= Game.handSizes[Game.seatIndex]) {
            ++Game.seatIndex;
            Game.seatIndex %= 4;
        }

        if (isHandReady(0)
                && isHandReady(1)
                && isHandReady(2)
                && isHandReady(3)) {
            Game.dealDone = true;
            dealtCount = 0;
            dealtIndex = 0;
            // Key 11 or 5 starts play. In match type 2 with all scores at 0, the deal waits here
            // until one is pressed.
            drawCards = !Utils.isKeyPressed(11)
                    && !Utils.isKeyPressed(5)
                    ? 0
                    : 1;
            if (Match.matchType == 2
                    && Game.scores[0] == 0
                    && Game.scores[1] == 0
                    && Game.scores[2] == 0
                    && Game.scores[3] == 0) {
                if (drawCards == 0) {
                    return;
                }

                Layout.paintButtonRect(new int[4], 0, 7, 0, 0);
            }

            if (drawCards != 0) {
                Game.playSound(16, false);
            }

            previousIndex = -1;
            // The start card is the first pile card of kind 9 or lower. The pile must hold one,
            // because the search has no end check.
            startIndex = findPlayableIndex(true);
            startCard = Game.pileList.getNodeAt(startIndex);
            Game.curKind = startCard.kind;
            Game.curValue = startCard.variant;
            startCard.state = 1;
            startCard.dimmed = false;
            startCard.iconOffset = 0;
            CardList.moveNode(
                    Game.pileList,
                    startIndex,
                    Game.discardList,
                    Game.discardList.getSize()
            );
            startCard.moving = true;
            Card.pool[5] = startCard;
            Game.needRedraw = true;
            Game.players[Game.currentPlayer].setTarget(Game.curKind, Game.curValue);
            Game.players[Game.currentPlayer].startTurn();
            // The first turn starts with the same 10-call counter that updateCurrentPlayer uses.
            Game.turnCounter = 10;
            Game.setAction(1);

            // Hand sizes are saved only for seats in play, as in updateCurrentPlayer.
            for(int index = 0; index < 4; ++index) {
                if (Game.players[index].turnState != 2) {
                    Game.players[index].lane.saveSize();
                }
            }

            Tutorial.onTutorialEvent(0);
            Game.players[Game.currentPlayer].setTarget(Game.curKind, Game.curValue);
            Game.players[Game.currentPlayer].selectPiece(Game.players[Game.currentPlayer].lane.getNodeAt(0));
            Match.dealFinished = true;
            setButtonEnabled(32, 0, false);
            // hasTypeAt is called for its match result. A hand with no match for the start card
            // clears Match.hasOpeningMatch.
            if (!Game.lanes[Game.currentPlayer].hasTypeAt(Game.curKind, Game.curValue, true)) {
                Match.hasOpeningMatch = false;
            }

            if (Game.currentPlayer == 0) {
                GameFlow.enableTurnMatch();
            }
        }
    }

    public static int getRecordValue(int field) {
        return Game.getRecord(Game.saveSlot, field);
    }

    /**
     * Reports whether sound channel index is playing. Any exception counts as not playing.
     */
    public static boolean isInputReady(int index) {
        boolean ready = false;

        try {
            ready = SoundPlayer.isChannelPlaying(index);
        } catch (Exception ignored) {
        }

        return ready;
    }

    public static void saveIfPending() {
        if (Game.savePending) {
            Game.savePending = false;
            Game.saveToStore();
            Utils.logLine("saveLoad.h:871:RMS_SaveIfPending() - Saving...");
        }
    }

    /**
     * layer is compared with the player's formatted seat. In Match.isMode2 games a mismatch
     * advances the current player before a penalty.
     */
    public static void handlePlayerAction(Player player, int layer) {
        if (player.blockedByCancel) {
            if (Game.skipSprite.getCurrentFrame() < 0) {
                if (Match.isMode2() && Game.formatName(player.playerIndex) != layer) {
                    updateCurrentPlayer();
                }

                // The skip sprite takes its module and message from the discard colour. Example:
                // colour 2 gives module 2 and message 17.
                int color = Game.discardList.tail.variant;
                Game.skipSprite.setFrame(2, 1);
                Game.skipSprite.setModule(color - 0);
                Game.skipMessageId = 16 + (color - 1);
                Game.refreshUi();
                if (player.playerIndex == 0) {
                    // The sprite is placed toward the skipped seat: bottom, left, top or right
                    // quarter of the screen.
                    Game.skipSprite.setPosition(Screen.halfScreenWidth, Screen.screenHeight * 3 / 4);
                } else if (player.playerIndex == 1) {
                    Game.skipSprite.setPosition(Screen.screenWidth * 1 / 4 + 0, Screen.halfScreenHeight);
                } else if (player.playerIndex == 2) {
                    Game.skipSprite.setPosition(Screen.halfScreenWidth, Screen.screenHeight / 4);
                } else if (player.playerIndex == 3) {
                    Game.skipSprite.setPosition(Screen.screenWidth * 3 / 4 - 0, Screen.halfScreenHeight);
                }

                Game.spriteBounds[1] = GameFlow.getSpriteBounds(Game.skipSprite);
            }

            player.canAct = true;
            player.blockedByCancel = false;
            if (Match.stalled) {
                Match.stalled = false;
            }

            Game.players[Game.currentPlayer].onPowerEnd(3);
            Game.hudBars[Game.currentPlayer].setVisibleMode(7, false);
            if (Match.spareCounter == 2) {
                Game.hudBars[Match.partnerOf(Game.currentPlayer)].setVisibleMode(7, false);
            }

            Game.playSound(19, false);
            return;
        }

        // A pending kind-12 stack is paid in full unless the player holds a kind-12 card and is
        // not locked to a target. In that case a human seat is limited to kind 12 and shown hint
        // 50.
        if (player.canCancelLeft && !player.wasFrozen) {
            if (!Match.hasCardKind(player.lane, 12) || player.lockedTarget) {
                if (Match.isMode2() && Game.formatName(player.playerIndex) != layer) {
                    updateCurrentPlayer();
                }

                player.drawCards(Game.drawAmount);
                player.endTurnCount();
                resetDrawCount();
                Match.applyPenalty(player, false);
                player.canAct = true;
                player.canCancelLeft = false;
                Game.players[Game.currentPlayer].onPowerEnd(3);
                if (Match.spareCounter == 2) {
                    if (Game.lanes[Match.partnerOf(Game.currentPlayer)].getSize() > 1) {
                        Game.hudBars[Game.currentPlayer].setCount(Game.counts[Game.currentPlayer]);
                        Game.hudBars[Match.partnerOf(Game.currentPlayer)].setCount(Game.counts[Match.partnerOf(Game.currentPlayer)]);
                    }

                    Game.hudBars[Game.currentPlayer].setVisibleMode(8, false);
                    Game.hudBars[Match.partnerOf(Game.currentPlayer)].setVisibleMode(8, false);
                } else {
                    Game.hudBars[Game.currentPlayer].setCount(Game.counts[Game.currentPlayer]);
                    Game.hudBars[Game.currentPlayer].setVisibleMode(8, false);
                }

                Game.sprites[Game.currentPlayer].setImage(Game.spriteBank[195]);
                Game.sprites[Game.currentPlayer].setFrame(2, 1);
                Game.playSound(27, false);
                return;
            }

            if (Game.currentPlayer == 0) {
                player.setTarget(12, -1);
                Match.showHint(50, player);
            }
        }

        if (player.canCancelRight && !player.wasFrozen) {
            // Grouping is A || B || (C && (D || E)). An NPC pays when it has no card of the
            // current value or fails the weightsMidB percentage roll.
            if (!Match.hasCardKind(player.lane, 14) || player.lockedTarget || Game.currentPlayer != 0
                    && (!player.lane.hasMatchSorted(Game.curValue, 0, false)
                    || Utils.randomRange(0, 100) >= Player.weightsMidB[player.difficulty])) {
                if (Match.isMode2()) {
                    if (Game.formatName(player.playerIndex) != layer) {
                        Game.unoFlagAlt = true;
                    } else {
                        Game.unoFlagAlt = false;
                    }
                } else {
                    Game.unoFlagAlt = false;
                }

                player.drawCards(Game.drawAmount);
                player.endTurnCount();
                resetDrawCount();
                Match.applyPenalty(player, false);
                player.canAct = true;
                player.canCancelRight = false;
                Game.players[Game.currentPlayer].onPowerEnd(3);
                if (Match.spareCounter == 2) {
                    if (Game.lanes[Match.partnerOf(Game.currentPlayer)].getSize() > 1) {
                        Game.hudBars[Game.currentPlayer].setCount(Game.counts[Game.currentPlayer]);
                        Game.hudBars[Match.partnerOf(Game.currentPlayer)].setCount(Game.counts[Match.partnerOf(Game.currentPlayer)]);
                    }

                    Game.hudBars[Game.currentPlayer].setVisibleMode(8, false);
                    Game.hudBars[Match.partnerOf(Game.currentPlayer)].setVisibleMode(8, false);
                } else {
                    Game.hudBars[Game.currentPlayer].setCount(Game.counts[Game.currentPlayer]);
                    Game.hudBars[Game.currentPlayer].setVisibleMode(8, false);
                }

                Game.playSound(25, false);
                Utils.logLine("rules.h:3839:play sound SFX_FAIL");
                return;
            }

            if (Game.currentPlayer == 0) {
                player.setTarget(14, -1);
                Match.showHint(50, player);
            }
        }

        // An empty hand after the play makes this player the round winner. An NPC in game mode 1
        // that skipped its call opens a 30-call penalty window through action 17.
        if (playTurn(player)) {
            if (player.lane.getSize() == 0) {
                Game.roundWinner = player;
                Tutorial.onTutorialEvent(7);
            } else {
                player.canAct = true;
                player.noMatchFound = false;
                if (!Game.randomOrder && player.turnState == 1 && player.hintShown && Game.gameMode == 1) {
                    Game.setAction(17);
                    Game.turnCounter = 30;
                    Game.unoPending = true;
                }
            }
        }
    }

    public static boolean isLessThan(int a1, int b1) {
        return a1 < b1;
    }

    /**
     * Linear search on column 0 of soundTable. A missing id triggers the assert and returns -1.
     */
    public static int findSoundIndex(int sound) {
        int soundIndex = -1;
        int zero = 0;

        for(int index = 0; index < Game.soundTable.length; ++index) {
            if (zero == 0 && Game.soundTable[index][0] == sound) {
                int found = 1;
                soundIndex = index;
                break;
            }
        }

        if (soundIndex == -1) {
            Utils.assertCondition(false, (new StringBuffer()).append("Could Not find sound index> ").append(sound).toString());
        }

        return soundIndex;
    }

    public static void clearSoundFlags() {
        for(int index = 0; index < 1; ++index) {
            Game.soundFlags[index] = false;
        }

    }

    /**
     * turnState 0 is the human seat. Every other state takes the NPC path.
     */
    public static boolean playTurn(Player player) {
        Game.turnStarted = true;
        return player.turnState == 0 ? handlePlayerTurn(player) : playNpcTurn(player);
    }

    public static void writeRecordTitle(int slot, String title) {
        writeString(Game.saveData[slot], 68, title, 10);
    }

    /**
     * Runs once for each newly set action. It does the entry setup, then shifts the history:
     * lastAction takes prevAction and prevAction takes the new action.
     */
    static void handleActionEnd() {
        if (Game.pendingAction < 0) {
        } else {
            switch (Game.pendingAction) {
                case 0:
                    Game.seatIndex = Game.currentPlayer;
                    break;
                case 1:
                    if (Game.players[Game.currentPlayer].turnState == 0) {
                        if (Game.players[Game.currentPlayer].lane.getSize() == 2
                                && Game.players[Game.currentPlayer].matchCount > 0
                                && !Game.players[Game.currentPlayer].lastMoveWasShort
                                && !Match.isJumpInActive()) {
                        }
                    }
                    break;
                case 4:
                    Game.colorSelection = 0;
                    if (Game.players[Game.currentPlayer].turnState == 0) {
                        Game.colorChooserType = 0;
                        setLayerVisibleRaw(10, 26, true);
                        setLayerVisibleRaw(10, 27, true);
                        setLayerVisibleRaw(10, 28, true);
                        setLayerVisibleRaw(10, 29, true);
                        int targetIndex = Tutorial.getTutorialTarget();

                        // A tutorial target limits the chooser to button target - 1. The others
                        // are disabled and get 4 in element field 13.
                        for(int index = 0; index < 4; ++index) {
                            boolean visible = targetIndex == -1 || index == targetIndex - 1;
                            setButtonEnabled(10, 26 + index, visible);
                            if (!visible) {
                                Layout.setElementField(10, 26 + index, 13, 4);
                            }
                        }

                        clearButtonStates();

                        // inputMap entries 5 to 8 follow the enabled state of their chooser
                        // buttons, so focus cannot land on a disabled colour.
                        for(int index = 0; index < 4; ++index) {
                            setButtonActive(
                                    5 + index,
                                    Layout.isButtonDisabled(
                                            Game.inputMap[5 + index][0],
                                            Game.inputMap[5 + index][1]
                                    )
                                            ? 0
                                            : 1
                            );
                        }

                        resetButtonHighlight();
                    } else {
                        Game.colorChooserType = 1;
                    }

                    Game.colorPickActive = true;
                    Tutorial.onTutorialEvent(5);
                    break;
                case 5:
                    GameFlow.disableTurnMatch();
                    if (Game.players[Game.currentPlayer].turnState == 0) {
                    }

                    Game.unoTimer = 0;
                    break;
                case 6:
                    Game.challengeState = 0;
                    if (Game.players[Game.currentPlayer].turnState == 0) {
                        setLayerVisibleRaw(10, 22, true);
                        setLayerVisibleRaw(10, 24, true);
                        clearButtonStates();
                        setButtonActive(4, 1);
                        setButtonActive(3, 1);
                        selectButton(4);
                    }
                    break;
                case 8:
                    Game.transitionStep = 0;
                    Game.transitionTimer = 0;
                    break;
                case 20:
                    if (Game.specialFlag) {
                        Game.countdownLimit = 0;
                    } else if (Game.fastMode) {
                        // NPC thinking delay in ms: 375 to 625 in fast mode, 750 to 1250
                        // otherwise, 0 when Game.specialFlag is set.
                        Game.countdownLimit = 500 + Utils.randomRange(-125, 125);
                    } else {
                        Game.countdownLimit = 1000 + Utils.randomRange(-250, 250);
                    }
            }

            Game.lastAction = Game.prevAction;
            Game.prevAction = Game.pendingAction;
            Game.pendingAction = -1;
            Game.frameTick = 0;
        }
    }

    /**
     * Passes the turn. Hand sizes are saved before the old player's endTurn, and the next seat
     * comes from the jump-in player if one is active.
     */
    public static void updateCurrentPlayer() {
        Game.actionType = Game.prevAction;
        // A seat flagged with hintShown in game mode 1 gets 30 calls to be caught instead of 10.
        Game.turnCounter = 10;
        if (Game.gameMode == 1 && Game.players[Game.currentPlayer].hintShown) {
            Game.turnCounter = 30;
        }

        for(int index = 0; index < 4; ++index) {
            if (Game.players[index].turnState != 2) {
                Game.players[index].lane.saveSize();
            }
        }

        Game.players[Game.currentPlayer].endTurn();
        if (Match.isJumpInActive()) {
            Game.currentPlayer = Match.jumpInPlayer();
            if (Game.currentPlayer == 0) {
                Match.showHint(50, Game.players[0]);
            }
        } else {
            Game.currentPlayer = Match.nextPlayer();
        }

        Game.players[Game.currentPlayer].startTurn();
        // Action 6 starts a challenge (see handleActionEnd). A human seat gets it only when
        // holding no kind-14 card.
        if (Game.players[Game.currentPlayer].canCancelRight
                && (Game.currentPlayer != 0 || !Match.hasCardKind(Game.lanes[Game.currentPlayer], 14))) {
            Game.actionType = 6;
        } else if (!Game.players[Game.currentPlayer].canAct
                && !Game.players[Game.currentPlayer].blockedByCancel
                && !Game.players[Game.currentPlayer].canCancelLeft
                && !Game.players[Game.currentPlayer].canCancelRight
                && !Game.players[Game.currentPlayer].forcedMove
                && Game.movePile == null
                && Game.players[Game.currentPlayer].noMatchFound) {
            Game.actionType = 20;
        } else {
            Game.actionType = 1;
        }

        // Indicator frames are 12 + index for clockwise play and 16 + index otherwise.
        if (Match.clockwise) {
            Game.turnIndicator.setFrame(12 + Game.players[Game.currentPlayer].playerIndex, 1);
            Game.turnArrow.setFrame(-1, 1);
        } else {
            Game.turnIndicator.setFrame(16 + Game.players[Game.currentPlayer].playerIndex, 1);
            Game.turnArrow.setFrame(-1, 1);
        }

        int index;
        // In random-order games the current human seat is renumbered 0 and the others 1 to 3 in
        // turn. Example: seat 2 current gives seats 2, 3, 0 and 1 indexes 0 to 3.
        if (Game.randomOrder && Game.players[Game.currentPlayer].turnState == 0) {
            for(index = 0; index < 4; ++index) {
                Game.players[(Game.currentPlayer + index) % 4].playerIndex = 0 + index;
                Game.players[(Game.currentPlayer + index) % 4].lane.mode = Game.players[(Game.currentPlayer + index) % 4].playerIndex;
                Game.players[(Game.currentPlayer + index) % 4].lane.applyMode();
            }
        }

        Game.needRedraw = true;
        // The human's match highlighting turns on only when no draw stack is pending against that
        // seat.
        if (Game.currentPlayer == 0
                && !Game.players[Game.currentPlayer].canCancelRight
                && !Game.players[Game.currentPlayer].canCancelLeft) {
            GameFlow.enableTurnMatch();
        }
    }

    /**
     * frame is value / 2 rounded down, so 7 gives frame 3. A negative layer takes the discard
     * colour and is drawn at screen centre. Seats 0 to 3 are inset half a card height from their
     * edge.
     */
    public static void showEffectSprite(int layer, int value) {
        int frame = value / 2;
        if (Game.effectSprite.getCurrentFrame() < 0) {
            if (layer < 0) {
                Game.effectSprite.spriteData.setPalette(Game.discardList.tail.variant);
            } else {
                Game.effectSprite.spriteData.setPalette(Game.playerColors[layer]);
            }

            Game.effectSprite.setFrame(frame, 1);
            if (layer == 0) {
                Game.effectSprite.setPosition(Screen.halfScreenWidth, Screen.screenHeight - (Card.itemHeight >> 1));
                Game.effectSprite.setModule(0);
            } else if (layer == 1) {
                Game.effectSprite.setPosition(Card.itemHeight >> 1, Screen.halfScreenHeight);
                Game.effectSprite.setModule(1);
            } else if (layer == 2) {
                Game.effectSprite.setPosition(Screen.halfScreenWidth, Card.itemHeight >> 1);
                Game.effectSprite.setModule(2);
            } else if (layer == 3) {
                Game.effectSprite.setPosition(Screen.screenWidth - (Card.itemHeight >> 1), Screen.halfScreenHeight);
                Game.effectSprite.setModule(3);
            } else {
                Game.effectSprite.setPosition(Screen.halfScreenWidth, Screen.halfScreenHeight);
                Game.effectSprite.setModule(0);
            }

            Game.spriteBounds[2] = GameFlow.getSpriteBounds(Game.effectSprite);
        }
    }

    /**
     * True only when the lowest pressed key code is 11 or 5, the confirm keys used in
     * handlePlayerTurn and startRound.
     */
    public static final boolean isDeviceClassA() {
        int keyCode = Utils.getLowestPressedKey();
        if (keyCode != 11 && keyCode != 5) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing while the sprite is animating. Bounds go into spriteBounds[6 + index], the same
     * slots setPileSprite uses.
     */
    public static void setReactionSprite(int index, int value) {
        if (Game.sprites[index].getCurrentFrame() < 0) {
            if (value == 1) {
                Game.sprites[index].setImage(Game.spriteBank[193]);
                Game.sprites[index].setModule(0);
                Game.sprites[index].setFrame(2, 1);
            } else if (value == 2) {
                Game.sprites[index].setImage(Game.spriteBank[55]);
                Game.sprites[index].setModule(1);
                Game.sprites[index].setFrame(0, 1);
            } else if (value == 0) {
                Game.sprites[index].setImage(Game.spriteBank[55]);
                Game.sprites[index].setModule(0);
                Game.sprites[index].setFrame(8, 1);
            } else if (value == 3 || value == 99 || value == 4) {
                Game.sprites[index].setImage(Game.spriteBank[195]);
                Game.sprites[index].setFrame(24, 1);
            }

            Game.spriteBounds[6 + index] = GameFlow.getSpriteBounds(Game.sprites[index]);
        }
    }

    /**
     * Bit value 4 set means disabled, so enabling clears it.
     */
    static void setButtonEnabled(int layer, int item, boolean enabled) {
        Utils.assertCondition(Game.itemData[layer][item][0] == 6, "SetButtonEnabled() - Item is not a Button!!");
        if (enabled) {
            Game.itemState[layer][item] = (short) (Game.itemState[layer][item] & -5);
        } else {
            Game.itemState[layer][item] = (short) (Game.itemState[layer][item] | 4);
        }
    }

    /**
     * A seat counts as ready when its hand reached the deal size or it is out of play (turnState
     * 2).
     */
    public static boolean isHandReady(int seat) {
        if (Game.players[seat].lane.getSize() == Game.handSizes[seat]
                && Game.players[seat].turnState != 2
                || Game.players[seat].turnState == 2) {
            return true;
        }

        return false;
    }

    static void incrementWinCount() {
        if (Match.mode == 3) {
            ++Game.winCountB;
            setRecordField(Game.recordFieldB, Game.winCountB);
            Navigator.goScreen(15);
        } else if (Match.mode == 0) {
            ++Game.winCountA;
            setRecordField(Game.recordFieldA, Game.winCountA);
            Navigator.goScreen(15);
        } else {
            Navigator.goScreen(42);
        }
    }

    public static void resetDrawCount() {
        Game.drawAmount = 0;
    }

    static boolean isButtonPressed(int layer, int item) {
        Utils.assertCondition(Game.itemData[layer][item][0] == 6, "IsButtonPressed() - Item is not a Button!!");
        return (Game.itemState[layer][item] & 1) != 0;
    }

    /**
     * Big-endian. Each byte is masked with 255 to stop sign extension. Example: 00 00 01 FF reads
     * as 511.
     */
    static int readInt(byte[] buf, int offset) {
        return buf[offset + 3] & 255 | (buf[offset + 2] & 255) << 8 | (buf[offset + 1] & 255) << 16 | (buf[offset] & 255) << 24;
    }

    /**
     * Moves to the next item that is both enabled and visible. There is no wrap, so at the end the
     * highlight stays put. Key mode 3 moves silently.
     */
    static void pressKeyDown(int layer, int[] items) {
        int index = Game.highlightIndex + 1;

        while(true) {
            while(index < items.length) {
                if (!Layout.isButtonDisabled(layer, items[index]) && isButtonVisible(layer, items[index])) {
                    Game.highlightIndex = index;
                    if (Game.keyMode != 3) {
                        Game.playSound(16, false);
                    }

                    Utils.logLine(
                            (new StringBuffer()).append("cGame_Key.h:133:PRESS KEY DOWN (DONE): ").append(Game.highlightIndex).toString()
                    );
                    break;
                }

                ++index;
            }

            return;
        }
    }

    /**
     * Returns the first enabled index at or after start. If none, the current highlight is
     * returned unchanged.
     */
    static int findNextUnselected(int layer, int[] items, int start) {
        for(int index = start; index < items.length; ++index) {
            if (!Layout.isButtonDisabled(layer, items[index])) {
                return index;
            }
        }

        return Game.highlightIndex;
    }

    public static void vibrate(int duration) {
        if (Game.vibrateOn) {
            Platform.vibrate(duration);
        }

    }

    public static final boolean isDeviceClassB() {
        int keyCode = Utils.getLowestPressedKey();
        if (keyCode != 11 && keyCode != 5) {
            return false;
        }
        return true;
    }

    /**
     * Returns the column of name in Game.nameTable and makes its row the current category. ==
     * compares references, so only the same String instance matches.
     */
    static int findNameIndex(String name, boolean silent) {
        if (!silent) {
            Tutorial.handleKeyboardKey(37);
        }

        for(int row = 0; row < Game.nameTable.length; ++row) {
            for(int col = 0; col < Game.nameTable[row].length; ++col) {
                if (name == Game.nameTable[row][col]) {
                    Tutorial.setCurrentCategory(row);
                    return col;
                }
            }
        }

        return -1;
    }

    /**
     * Deactivates every inputMap entry and drops the pressed button without redrawing it.
     */
    static void clearButtonStates() {
        for(int index = 0; index < Game.inputMap.length; ++index) {
            Game.inputMap[index][2] = 0;
        }

        Game.pressedButton = -1;
    }

    public static final boolean isDeviceClassH() {
        return Utils.getLowestPressedKey() == 19;
    }

    public static void setLayerVisible(int layer, boolean visible) {
        Game.setLayerVisibility(layer, visible, false, true);
    }

    /**
     * The previous button is released before the new one is pressed. Button 5 is selected without
     * setting its pressed bit.
     */
    static void selectButton(int index) {
        handlePendingButton();
        Game.pressedButton = index;
        if (Game.pressedButton == 10) {
            setButtonHighlighted(32, 0, true);
        } else if (index != 0) {
            setButtonPressed(
                    Game.inputMap[index][0],
                    Game.inputMap[index][1],
                    Game.pressedButton != 5
            );
        } else if (Game.menuSprite != null) {
            Game.menuSprite.setFrame(14, -1);
        }

    }

    public static final boolean isDeviceClassC() {
        int keyCode = Utils.getLowestPressedKey();
        if (keyCode != 11 && keyCode != 5) {
            return false;
        }
        return true;
    }

    /**
     * Vibrates only when both vibration flags are on.
     */
    public static void vibrateAlert(int duration) {
        if (Game.vibrateOn && Game.vibrateEnabled) {
            Platform.vibrate(duration);
            Utils.logLine("sound.h:967: *** BZZZZ ***  *** BZZZZ ***  *** BZZZZ *** ");
        }

    }

    /**
     * Returns -1 rather than 0 when no item is visible.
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
     * Bit value 1 is the pressed flag. & -2 clears only that bit.
     */
    static void setButtonPressed(int layer, int item, boolean pressed) {
        Utils.assertCondition(
                Game.itemData[layer][item][0] == 6,
                (new StringBuffer())
                        .append("SetButtonPressed() - Item ")
                        .append(item)
                        .append("  in layer ")
                        .append(layer)
                        .append(" is not a Button!!")
                        .toString()
        );
        if (pressed) {
            Game.itemState[layer][item] = (short) (Game.itemState[layer][item] | 1);
        } else {
            Game.itemState[layer][item] = (short) (Game.itemState[layer][item] & -2);
        }

    }

    // Items inside the visible window are placed in a row or column; the rest are moved off screen.
    static void layoutButtons(int layer, int[] items, int start, int stepStart, int endStart, int rowBase, int colBase, int step, boolean vertical) {
        int offsetIndex = 0;

        for(int index = 0; index < items.length; ++index) {
            // The window covers endStart items starting at start - stepStart. Example: start 5,
            // stepStart 2 and endStart 4 place items 3 to 6 at offsets 0 to 3.
            if (index >= start - stepStart && index < start + (endStart - stepStart)) {
                Layout.setElementField(
                        layer,
                        items[index],
                        2,
                        rowBase + (vertical ? 0 : step * offsetIndex)
                );
                Layout.setElementField(
                        layer,
                        items[index],
                        3,
                        colBase + (vertical ? step * offsetIndex : 0)
                );
                ++offsetIndex;
                Utils.logLine(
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
                Layout.setElementField(layer, items[index], 2, 1000);
                Layout.setElementField(layer, items[index], 3, 1000);
                Utils.logLine(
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
     * fromTop skips pile cards of kind above 9. Otherwise the index is always 0.
     */
    public static int findPlayableIndex(boolean fromTop) {
        int result = 0;
        int index;
        if (fromTop) {
            index = 0;
            for (Card card = Game.pileList.getNodeAt(index); card.kind > 9; card = Game.pileList.getNodeAt(index)) {
                ++index;
            }
        } else {
            index = 0;
        }

        return index;
    }

    /**
     * Blocks the calling thread for 250 ms after stopping the channels.
     */
    public static void resetSound() {
        SoundPlayer.stopChannel(0);
        SoundPlayer.stopAllChannels();
        Game.channelSlots[0] = -1;

        try {
            Thread.sleep(250L);
        } catch (Exception ignored) {
        }

    }

    /**
     * Hints 1 to 4 map to texts 139 to 142. Any other value gives an empty string.
     */
    static String getHintText(int hint) {
        String text = "";
        switch (hint) {
            case 1:
                text = Layout.getText(139);
                break;
            case 2:
                text = Layout.getText(140);
                break;
            case 3:
                text = Layout.getText(141);
                break;
            case 4:
                text = Layout.getText(142);
        }

        return text;
    }

    static void setButtonActive(int layer, int value) {
        Game.inputMap[layer][2] = value;
    }

    /**
     * A layer or item of -1 draws at dx, dy as absolute coordinates. A sprite index of -1 reads
     * the sprite from element field 5.
     */
    static void drawSprite(int layer, int item, int spriteIndex, int x1, int dx, int dy) {
        int drawX;
        int drawY;
        if (layer != -1 && item != -1) {
            drawX = Layout.getElementField(layer, item, 2) + dx;
            drawY = Layout.getElementField(layer, item, 3) + dy;
        } else {
            drawX = dx;
            drawY = dy;
        }

        if (layer == 54 && Game.flipY) {
            drawY -= 0;
        }

        if (spriteIndex == -1) {
            spriteIndex = Layout.getElementField(layer, item, 5);
        }

        Game.spriteBank[spriteIndex].drawFrame(Main.currentGraphics, x1, drawX, drawY, 0, 0, 0);
    }

    /**
     * Reads column 2, the same column findBestChannel treats as priority.
     */
    public static int getSoundGroup(int sound) {
        return Game.soundTable[findSoundIndex(sound)][2];
    }

    /**
     * Sound is marked loaded only if channel setup and every load finish without an exception.
     */
    public static void resetSoundAll() {
        try {
            Resources.setRootPath("/0");
            SoundPlayer.initChannels(31);
            SoundPlayer.setChannelLimit(100);

            for (int channel = 0; channel < 31; channel++) {
                if (!SoundPlayer.isChannelValid(channel)) {
                    SoundPlayer.loadSoundFile("/4", channel);
                }
            }

            Game.soundLoaded = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * The cast keeps the sign, so bytes FF FF read back as -1. readString adds 32 to it.
     */
    static short readShort(byte[] buf, int offset) {
        return (short) ((buf[offset] & 255) << 8 | buf[offset + 1] & 255);
    }

    static void saveHighlight(int index) {
        Game.savedHighlights[index] = Game.highlightIndex;
    }

    public static void stopSoundGroup(int group) {
        try {
            for(int channel = 0; channel < 1; ++channel) {
                if (SoundPlayer.isChannelPlaying(0)
                        && Game.soundTable[findSoundIndex(SoundPlayer.getChannelSound(channel))][1] == group) {
                    SoundPlayer.stopChannel(channel);
                    SoundPlayer.stopAllChannels();
                    Game.channelSlots[channel] = -1;
                }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * The result is trimmed, so the zero padding from writeString and any leading or trailing
     * spaces are lost.
     */
    static String readString(byte[] buf, int offset, int count) {
        String text = "";

        for(int index = 0; index < count; offset += 2) {
            text = (new StringBuffer()).append(text).append((char)(readShort(buf, offset) + 32)).toString();
            ++index;
        }

        return text.trim();
    }

    /**
     * The title takes 10 characters (20 bytes) from byte 68. It ends at byte 88, exactly where the
     * 17-character name starts.
     */
    public static String readRecordTitle(int slot) {
        return readString(Game.saveData[slot], 68, 10);
    }

    /**
     * Moves focus to the closest earlier active button. There is no wrap.
     */
    static void highlightPrevious() {
        if (Game.pressedButton != -1) {
            for(int index = Game.pressedButton - 1; index >= 0; --index) {
                if (Game.inputMap[index][2] != 0) {
                    selectButton(index);
                    break;
                }
            }

        }
    }

    public static void setRecordField(int field, int value) {
        Game.setRecord(Game.saveSlot, field, value);
    }

    public static void applySettings(int slot) {
        Game.setRecord(slot, Game.sfxSetting, Game.defaultSettings[0][1]);
        Game.setRecord(slot, Game.musicSetting, Game.defaultSettings[0][2]);
        Game.setRecord(slot, Game.vibrateSetting, Game.defaultSettings[0][3]);
        Game.setRecord(slot, Game.keySetting, Game.defaultSettings[0][4]);
        Game.setRecord(slot, Game.langSetting, Game.defaultSettings[0][7]);
        Game.setRecord(slot, Game.fontSetting, Game.defaultSettings[0][8]);
        Game.setRecord(slot, Game.bgSetting, Game.defaultSettings[0][9]);
        Game.setRecord(slot, Game.iconSetting, Game.defaultSettings[0][10]);
        Game.setRecord(slot, Game.speedSetting, Game.defaultSettings[0][11]);
        Game.setRecord(slot, Game.skinSetting, Game.defaultSettings[0][12]);
        Game.setRecord(slot, Game.optionIndex25, Game.defaultSettings[0][25]);
        Game.setRecord(slot, Game.optionIndex26, Game.defaultSettings[0][26]);
        Game.setRecord(slot, Game.optionIndex27, Game.defaultSettings[0][27]);
        Game.setRecord(slot, Game.optionIndex28, Game.defaultSettings[0][28]);
        Game.setRecord(slot, Game.optionIndex29, Game.defaultSettings[0][29]);
        Game.setRecord(slot, Game.optionIndex30, Game.defaultSettings[0][30]);
        Game.setRecord(slot, Game.optionIndex31, Game.defaultSettings[0][31]);
        Game.setRecord(slot, Game.optionIndex32, Game.defaultSettings[0][32]);
        Game.setRecord(slot, Game.optionIndex33, Game.defaultSettings[0][33]);
        Game.setRecord(slot, Game.optionIndex34, Game.defaultSettings[0][34]);
        Game.setRecord(slot, Game.optionIndex35, Game.defaultSettings[0][35]);
        Game.setRecord(slot, Game.optionIndex36, Game.defaultSettings[0][36]);
        Game.setRecord(slot, Game.optionIndex37, Game.defaultSettings[0][37]);
        Game.setRecord(slot, Game.optionIndex38, Game.defaultSettings[0][38]);
    }

    public static void setSoundModeEnabled2(int mode, boolean enabled) {
        Utils.logLine(
                (new StringBuffer())
                        .append("sound.h:440:setSoundModeEnabled() - _iSoundMode:")
                        .append(mode)
                        .append("   _bEnabled:")
                        .append(enabled)
                        .append(" ============")
                        .toString()
        );
        Game.soundEnabled[mode] = enabled;
    }

    /**
     * Moves focus to the closest later active button. There is no wrap.
     */
    static void highlightNext() {
        if (Game.pressedButton != -1) {
            for(int index = Game.pressedButton + 1; index < Game.inputMap.length; ++index) {
                if (Game.inputMap[index][2] != 0) {
                    selectButton(index);
                    break;
                }
            }

        }
    }

    /**
     * A timeout makes the human seat call with its last card selected. After 5000 ms of
     * Game.unoTimer the window closes as a skipped call, except in the tutorial.
     */
    public static void updateTimeout() {
        if (Game.timeoutPending) {
            Game.timeoutPending = false;
            Game.chainAvailable = false;
            if (Game.players[Game.currentPlayer].turnState == 0) {
                if (Game.players[Game.currentPlayer].lane.getSize() == 1) {
                    Game.players[Game.currentPlayer].selectPiece(Game.players[Game.currentPlayer].lane.getNodeAt(0));
                }

                Game.players[Game.currentPlayer].callUno();
            }

            Game.setAction(1);
        }

        Game.unoTimer += Main.frameDeltaMs;
        if (Game.unoTimer >= 5000 && !Tutorial.isTutorialActive()) {
            setButtonEnabled(32, 2, false);
            setButtonActive(9, 0);
            Game.players[Game.currentPlayer].hintShown = true;
            Game.chainAvailable = false;
            Game.setAction(1);
            updateCounter2(137, 1);
        }

    }

    public static boolean isSoundModeEnabled(int mode) {
        return Game.soundEnabled[mode];
    }

    static void writeInt(byte[] buf, int offset, int value) {
        buf[offset + 3] = (byte) (value & 255);
        buf[offset + 2] = (byte) (value >> 8 & 255);
        buf[offset + 1] = (byte) (value >> 16 & 255);
        buf[offset] = (byte) (value >> 24 & 255);
    }

    static void setLayerVisibleRaw(int layer, int item, boolean visible) {
        Utils.assertCondition(Game.itemData[layer][item][0] == 6, "SetButtonVisibility() - Item is not a Button!!");
        Game.itemData[layer][item][14] = (short) (visible ? 1 : 0);
    }

    /**
     * True when at least one listed item is enabled.
     */
    static boolean hasUnpressedKey(int layer, int[] items) {
        for(int index = 0; index < items.length; ++index) {
            if (!Layout.isButtonDisabled(layer, items[index])) {
                return true;
            }
        }

        return false;
    }

    /**
     * The sound always plays. The sprite changes only when it is idle, and kind 99 sets no message
     * id.
     */
    public static void showSpecialMessage(int kind) {
        if (Game.currentPlayer != 0) {
            Game.playSound(8, false);
        } else {
            Game.playSound(22, false);
        }

        if (Game.messageSprite.getCurrentFrame() < 0) {
            if (kind == 1) {
                Game.messageSprite.setImage(Game.spriteBank[75]);
                Game.messageSprite.setModule(1);
                Game.messageSprite.setFrame(0, 1);
                Game.messageId = 29;
                Game.refreshUi();
            } else if (kind == 3) {
                Game.messageSprite.setImage(Game.spriteBank[75]);
                Game.messageSprite.setModule(4);
                Game.messageSprite.setFrame(0, 1);
                Game.messageId = 31;
                Game.refreshUi();
                Game.sprites[4].setImage(Game.spriteBank[195]);
                Game.sprites[4].setModule(0);
                Game.sprites[4].setFrame(22, 1);
            } else if (kind == 99) {
                Game.messageSprite.setImage(Game.spriteBank[75]);
                Game.messageSprite.setModule(4);
                Game.messageSprite.setFrame(0, 1);
            } else if (kind == 2) {
                Game.messageSprite.setImage(Game.spriteBank[75]);
                Game.messageSprite.setModule(3);
                Game.messageSprite.setFrame(0, 1);
                Game.messageId = 30;
                Game.refreshUi();
            } else if (kind == 0) {
                Game.messageSprite.setImage(Game.spriteBank[75]);
                Game.messageSprite.setModule(5);
                Game.messageSprite.setFrame(0, 1);
                Game.messageId = 28;
                Game.refreshUi();
            } else if (kind == 4) {
                Game.messageSprite.setImage(Game.spriteBank[75]);
                Game.messageSprite.setModule(2);
                Game.messageSprite.setFrame(0, 1);
                Game.messageId = 32;
                Game.refreshUi();
            }
        }

    }

    /**
     * Unlike pressKeyDown, this checks only the disabled state, not visibility.
     */
    static void pressKeyUp(int layer, int[] items) {
        int index = Game.highlightIndex - 1;

        while (index >= 0) {
            if (Layout.isButtonDisabled(layer, items[index])) {
                --index;
                continue;
            }

            Game.highlightIndex = index;
            if (Game.keyMode != 3) {
                Game.playSound(16, false);
            }

            Utils.logLine(
                    (new StringBuffer()).append("cGame_Key.h:110:PRESS KEY UP (DONE): ").append(Game.highlightIndex).toString()
            );
            break;
        }
    }

    public static void saveCurrentSlot() {
        Game.saveRecordStore(Game.saveSlot);
    }

    public static final String getTextString(int font, String text, int width) {
        return Game.fonts[font].insertLineBreaks(text, width);
    }

    public static boolean isSoundActive() {
        return Game.demoMode || Tutorial.isTutorialActive();
    }

    /**
     * Challenge state machine: 0 decides, 1 waits for the reveal animation and applies the
     * outcome, 2 waits for the result animation and returns to action 1.
     */
    public static void updateChallenge() {
        switch (Game.challengeState) {
            case 0:
                if (Game.gameMode == 0) {
                }

                if (Game.players[Game.currentPlayer].turnState == 1) {
                    boolean skipped = false;
                    boolean eligible = false;
                    // NPC challenge chance is a percentage by difficulty. weightsMixed applies
                    // when the previous wild play was legal, and weightsSafe otherwise.
                    if (Game.players[Match.previousPlayer()].legalWildPlay) {
                        eligible = Utils.randomRange(0, 100) < Player.weightsMixed[Game.players[Game.currentPlayer].difficulty];
                    } else {
                        eligible = Utils.randomRange(0, 100) < Player.weightsSafe[Game.players[Game.currentPlayer].difficulty];
                    }

                    if (true) {
                        if (eligible) {
                            Game.challengeSprite.setImage(Game.spriteBank[75]);
                            Game.challengeSprite.setFrame(2, 1);
                            // Sprite offsets are 0, 4 and 12 plus (curValue - 1). Example: value 3
                            // gives 2, 6 and 14.
                            Game.challengeOffset = 0 + (Game.curValue - 1);
                            Game.refreshUi();
                            Game.challengeSprite.setModule(Game.curValue);
                            Game.needRedraw = true;
                            Game.challengeState = 1;
                            Game.playSound(7, false);
                        } else {
                            Game.setAction(1);
                        }

                        Game.needRedraw = true;
                    }
                } else {
                    // The human seat waits here until one of the accept or decline flags is set.
                    Game.awaitingChallenge = true;
                    if (Game.challengeAccepted) {
                        Game.challengeAccepted = false;
                        updateCounter2(150, 1);
                        Game.awaitingChallenge = false;
                        Game.challengeSprite.setImage(Game.spriteBank[75]);
                        Game.challengeSprite.setFrame(2, 1);
                        Game.challengeOffset = 0 + (Game.curValue - 1);
                        Game.refreshUi();
                        Game.challengeSprite.setModule(Game.curValue);
                        Game.challengeState = 1;
                        GameFlow.updateCounter(24, 1);
                        Game.playSound(7, false);
                    } else if (Game.challengeDeclined) {
                        Game.challengeDeclined = false;
                        Game.playSound(12, false);
                        Game.awaitingChallenge = false;
                        Game.setAction(1);
                    }

                    Game.needRedraw = true;
                }
                break;
            case 1:
                if (Game.challengeSprite.isAnimationDone()) {
                    if (Game.players[Match.previousPlayer()].legalWildPlay) {
                        Utils.logLine("rules.h:2195:challenge failed");
                        Game.playSound(8, false);
                        Game.players[Game.currentPlayer].onPowerEnd(3);
                        if (Match.spareCounter == 2) {
                            if (Game.lanes[Match.partnerOf(Game.currentPlayer)].getSize() > 1) {
                                Game.hudBars[Game.currentPlayer].setCount(Game.counts[Game.currentPlayer]);
                                Game.hudBars[Match.partnerOf(Game.currentPlayer)].setCount(Game.counts[Match.partnerOf(Game.currentPlayer)]);
                            }

                            Game.hudBars[Game.currentPlayer].setVisibleMode(8, false);
                            Game.hudBars[Match.partnerOf(Game.currentPlayer)].setVisibleMode(8, false);
                        } else {
                            Game.hudBars[Game.currentPlayer].setCount(Game.counts[Game.currentPlayer]);
                            Game.hudBars[Game.currentPlayer].setVisibleMode(8, false);
                        }

                        // A failed challenge adds 2 on a kind-14 top, and the challenger draws the
                        // whole amount.
                        addDrawPenalty(Game.discardList, 0);
                        Game.players[Game.currentPlayer].drawCards(Game.drawAmount);
                        Game.players[Game.currentPlayer].endTurnCount();
                        Game.players[Game.currentPlayer].canCancelRight = false;
                        Match.applyPenalty(Game.players[Game.currentPlayer], false);
                        Game.playSound(26, false);
                        Utils.logLine("rules.h:2229:play sound SFX_FAIL");
                        Game.challengeSprite.setImage(Game.spriteBank[75]);
                        Game.challengeSprite.setFrame(2, 1);
                        Game.challengeOffset = 12 + (Game.curValue - 1);
                        Game.refreshUi();
                        Game.challengeSprite.setModule(Game.curValue);
                        Game.challengeState = 2;
                        // If the previous player has exactly one valid card left, the challenger
                        // keeps canSkip instead of acting.
                        if (Game.players[Match.previousPlayer()].lane.countValid() == 1) {
                            Game.players[Game.currentPlayer].canSkip = true;
                        } else {
                            Game.players[Game.currentPlayer].canAct = true;
                            Game.players[Game.currentPlayer].canSkip = false;
                        }
                    } else {
                        Utils.logLine("rules.h:2261:challenge success");
                        Game.playSound(9, false);
                        // A successful challenge adds nothing. The previous player draws the
                        // amount already stacked.
                        addDrawPenalty(Game.discardList, 1);
                        Game.players[Match.previousPlayer()].drawCards(Game.drawAmount);
                        Game.players[Match.previousPlayer()].endTurnCount();
                        Game.players[Game.currentPlayer].onPowerEnd(0);
                        Game.players[Game.currentPlayer].canCancelRight = false;
                        Game.players[Game.currentPlayer].setTarget(Game.curKind, Game.curValue);
                        Match.applyPenalty(Game.players[Game.currentPlayer], false);
                        Game.challengeSprite.setImage(Game.spriteBank[75]);
                        Game.challengeSprite.setFrame(2, 1);
                        Game.challengeOffset = 4 + (Game.curValue - 1);
                        Game.refreshUi();
                        Game.challengeSprite.setModule(Game.curValue);
                        Game.challengeState = 2;
                        updateCounter2(148, 1);
                    }

                    // The stack is cleared after either outcome, so it is never drawn twice.
                    resetDrawCount();
                }
                break;
            case 2:
                if (Game.challengeSprite.isAnimationDone()) {
                    Game.challengeSprite.setFrame(-1, -1);
                    Game.setAction(1);
                }
        }
    }

    /**
     * True only when the lowest pressed key code is 4 or 12. handlePlayerTurn uses this to move
     * the cursor right.
     */
    public static final boolean isDeviceClassG() {
        int keyCode = Utils.getLowestPressedKey();
        if (keyCode != 4 && keyCode != 12) {
            return false;
        }
        return true;
    }

    /**
     * True only when the lowest pressed key code is 3 or 10. handlePlayerTurn uses this to move
     * the cursor left.
     */
    public static final boolean isDeviceClassF() {
        int keyCode = Utils.getLowestPressedKey();
        if (keyCode != 3 && keyCode != 10) {
            return false;
        }
        return true;
    }

    public static void playCard(Player player, Card card) {
        Game.applyCard(player, card, false);
    }

    /**
     * In match mode 3 only field 140 is counted.
     */
    public static void updateCounter2(int field, int value) {
        if (Match.getMode() == 3 && field != 140) {
        } else {
            setRecordField(field, getRecordValue(field) + value);
        }
    }

    /**
     * In match mode 3 scores are ignored. Otherwise the round score is also written to record
     * field 14.
     */
    public static void addScore(int score) {
        if (Match.getMode() == 3) {
        } else {
            Game.totalScore += score;
            Game.roundScore += score;
            updateCounter2(135, score);
            Game.setRecord(Game.saveSlot, 14, Game.roundScore);
        }
    }

    // Stores the dotted MIDlet version right-aligned in the first four bytes of the record.
    public static void readAppVersion(int slot) {
        byte[] bytes = new byte[4];
        int[] tokens = new int[4];
        String appProperty = Main.midlet.getAppProperty("MIDlet-Version");
        Utils.logLine((new StringBuffer()).append("saveLoad.h:812:VERSION: *").append(appProperty).append("*").toString());
        if (appProperty != null) {
            int tokenIndex = 0;
            int start = 0;
            int unusedCount = 0;

            // Example: "1.2.3" gives tokens 1, 2 and 3 and stores bytes 0, 1, 2, 3. At most four
            // numeric parts are allowed. Values above 127 wrap in the byte cast, and a null
            // property stores zeros.
            for(int position = 0; position < appProperty.length(); ++position) {
                if (appProperty.charAt(position) == '.') {
                    tokens[tokenIndex] = Integer.parseInt(appProperty.substring(start, position));
                    Utils.logLine(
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
                Utils.logLine(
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
            Game.saveData[slot][index] = bytes[index];
        }

    }

    // Multi-tap text entry: repeated presses of the same key within a second cycle through its characters.
    static int pollInputBox() {
        int result = -1;
        int unusedIndex = -1;
        int keyIndex = Game.findKeyIndex(Main.lastKeyCode);
        if (keyIndex > -1) {
            // A different key, or more than 1000 ms since the last accepted press, starts a new
            // character. Otherwise the step advances and wraps to 0 after the key's last
            // character.
            boolean newKey = Game.lastKeyBox != keyIndex || Game.lastKeyTime + 1000L < System.currentTimeMillis();
            if (newKey) {
                Game.lastKeyBox = keyIndex;
                Game.lastKeyStep = 0;
            } else if (++Game.lastKeyStep >= Game.keyCycles[keyIndex].length) {
                Game.lastKeyStep = 0;
            }

            // With the buffer full, a new key still runs the lookup, but not silently.
            if (newKey && Game.nameBuffer.length() == Game.nameMaxLength) {
                int unusedRes = -1;
                result = findNameIndex(Game.keyCycles[keyIndex][Game.lastKeyStep], false);
            } else if (Game.lastKeyStep < Game.keyCycles[keyIndex].length) {
                result = findNameIndex(Game.keyCycles[keyIndex][Game.lastKeyStep], newKey);
            }
        }

        if (result != -1) {
            // The 1000 ms window is measured from the last press that matched a name entry.
            Game.lastKeyTime = System.currentTimeMillis();
            Utils.logLine((new StringBuffer()).append("UpdateInputBox.h:127:1************:").append(result).append(":").append(keyIndex).toString());
        }

        return result;
    }
}
