/*
 * Represents one piece held in a doubly linked NodeList, placed in a hand fanned along a screen
 * edge or in a central pile, then moved there in fixed per-call steps and drawn. enter starts a
 * move: it calls layout, which walks the list to find this piece's target and then calls
 * computeSteps. update advances the move each frame and, once duration runs out, falls through to
 * setting the resting position for the given side. updateIcon chooses the image and frame and
 * creates the renderer; setPosition, enter and paint use sprite or image without null checks, so
 * updateIcon must run first. Static fields shared by every piece hold the item sizes, the count of
 * running moves, the union of their swept rectangles and the pile slots in pool.
 */
import javax.microedition.lcdui.Graphics;

class Piece implements LayoutConstants, ScreenConstants {

    /**
     * Neighbours in the owning NodeList; layout walks next from the list head to add up the gaps
     * before this piece.
     */
    public Piece prev;

    public Piece next;

    /**
     * Kinds up to 9 count as compact in isCompact and kinds above 9 as large; updateIcon uses kind
     * directly as the frame of spriteBank[70] and kind minus 13 as the frame of spriteBank[59].
     */
    public int kind;

    /**
     * Zero selects the spriteBank[59] image in updateIcon; a nonzero value selects palette variant
     * minus one in advanceFrame and paint. advanceFrame forces it back to zero for kinds 13 and 14
     * shown on side 0 or 4.
     */
    public int variant;

    /**
     * Position within the hand, compared with the selected index in update and getOffset, and
     * matched in layout to find this piece's node.
     */
    public int index;

    /**
     * When set, paint skips the normal render and draws only the overlay frames from
     * spriteBank[193].
     */
    public boolean dimmed;

    /**
     * Added to the side's 15-frame block for the directional image, and used as the frame of
     * spriteBank[85] for pieces lower in the centre pile.
     */
    public int iconOffset;

    /**
     * paint draws the spriteBank[57] marker only while this is not 1.
     */
    public int state;

    public int x;

    public int y;

    /**
     * Destination chosen by layout; update's side 5 case reuses it as the resting spot of a
     * compact piece when both coordinates are nonzero.
     */
    public int targetX;

    public int targetY;

    /**
     * Per-call movement computed by computeSteps and cleared when the move ends.
     */
    public int stepX;

    public int stepY;

    /**
     * Width and height of frame 0 of spriteBank[70], filled lazily by updateIcon; they stay zero
     * until then, so layout spacing depends on updateIcon having run once.
     */
    public static int itemWidth;

    public static int itemHeight;

    /**
     * Set in updateIcon to a third of itemWidth and a quarter of that, e.g. itemWidth 60 gives 20
     * and 5; they serve as the wide and narrow gaps on hands other than mode 0 and as the lift of
     * the selected piece.
     */
    public static int slotWidth;

    public static int slotHeight;

    public int lastFrame = -1;

    /**
     * When true, update eases side 0 pieces toward their places over several calls instead of
     * snapping them.
     */
    public static boolean scrolling;

    public static boolean flagged = false;

    /**
     * Pile slot from 0 to 5 set by layout: scattered compact pieces use spawnCount mod 5, a large
     * piece uses 5; it indexes pool.
     */
    public int slotIndex;

    /**
     * Cleared when a later piece takes the same pool slot.
     */
    public boolean moving;

    /**
     * Created lazily in updateIcon; setPosition, enter and paint dereference it without a null
     * check.
     */
    FrameRenderer sprite;

    /**
     * Image last chosen by updateIcon; advanceFrame selects palettes on it.
     */
    Sprite image;

    public boolean animating;

    /**
     * One-shot animation started by enter, or -1 when none; update switches to the resting icon
     * once it has played.
     */
    public int frameIndex = -1;

    /**
     * Frames left in the current move; update decrements it once per call.
     */
    public int duration;

    /**
     * Calls to wait before a move starts; while it is positive, each update call only counts it
     * down.
     */
    public int delay;

    /**
     * Number of pieces currently animating, shared by all pieces; enter increments it and update
     * decrements it when a move ends.
     */
    public static int activeCount;

    /**
     * Scatter offsets for compact pieces in the centre pile, indexed by spawnCount mod 5 so five
     * successive pieces land in distinct spots.
     */
    static final int[] offsetsX = {-9, -3, 7, 12, 2};

    static final int[] offsetsY = {-10, 3, -14, -3, -7};

    /**
     * Last piece placed in each pile slot: slots 0 to 4 for scattered pieces and 5 for the centred
     * spot.
     */
    public static Piece[] pool = new Piece[6];

    /**
     * Counts compact pieces sent to the pile and picks the next scatter offset.
     */
    public static int spawnCount;

    /**
     * Rectangle swept by this piece's current move; both maxima are extended by itemHeight.
     */
    int minX;

    int minY;

    int maxX;

    int maxY;

    /**
     * Union of the rectangles swept by all running moves, reset to the screen centre point when
     * activeCount drops to zero.
     */
    public static int boundLeft = ScreenConstants.halfScreenWidth;

    public static int boundTop = ScreenConstants.halfScreenHeight;

    public static int boundRight = ScreenConstants.halfScreenWidth;

    public static int boundBottom = ScreenConstants.halfScreenHeight;

    public Piece() {
    }

    /**
     * Starts showing this piece in a hand or the pile. It records whether the piece animates,
     * computes the target and steps through layout, then picks the sprite and one-shot animation
     * from playerIdx and the list's mode. sprite must already exist. An animating piece is counted
     * in activeCount before layout runs, so computeSteps sees 1 for the first piece of a batch and
     * replaces the shared bounds.
     */
    public void enter(boolean isAnimated, int dur, int playerIdx,
                      NodeList listContext) {
        animating = isAnimated;
        if (animating) {
            activeCount++;
        }
        duration = dur;
        layout(listContext);
        int mode = listContext.mode;
        // spriteBank[84] is the default; the branches below swap in spriteBank[60] only for some
        // combinations.
        sprite.setSprite(GameState.spriteBank[84]);
        // For playerIdx 4 only mode 0 gets an animation; in other modes the sprite stays
        // spriteBank[84] and no animation is set here.
        if (playerIdx == 4) {
            if (mode == 0) {
                sprite.setSprite(GameState.spriteBank[60]);
                frameIndex = variant + 5;
                frameIndex = 5;
                sprite.setAnimation(frameIndex, 1);
                sprite.setPalette(variant);
            }
        } else if (mode == 5) {
            // In the pile, playerIdx 1 to 3 play frames 0 to 2 of spriteBank[60]; playerIdx 0 sets
            // the sprite but starts no animation.
            sprite.setSprite(GameState.spriteBank[60]);
            if (playerIdx != 0) {
                frameIndex = 0 + (playerIdx - 1);
                sprite.setAnimation(frameIndex, 1);
                sprite.setPalette(variant);
            }
        } else {
            // playerIdx 0 going to modes 1 to 3 plays frame 4; for any other mode frameIndex keeps
            // its previous value, which is still -1 on a fresh piece.
            if (playerIdx == 0) {
                sprite.setSprite(GameState.spriteBank[60]);
                switch (mode) {
                    case 1:
                        frameIndex = 4;
                        break;
                    case 2:
                        frameIndex = 4;
                        break;
                    case 3:
                        frameIndex = 4;
                        break;
                }
            } else if (mode == 0) {
                sprite.setSprite(GameState.spriteBank[60]);
                switch (playerIdx) {
                    case 1:
                        frameIndex = 5;
                        break;
                    case 2:
                        frameIndex = variant + 5;
                        frameIndex = 5;
                        break;
                    case 3:
                        frameIndex = variant + 5;
                        frameIndex = 5;
                        break;
                }
            } else if (playerIdx == 1 && mode == 2) {
                frameIndex = 66;
            } else if (playerIdx == 2 && mode == 1) {
                frameIndex = 68;
            } else if (playerIdx == 2 && mode == 3) {
                frameIndex = 69;
            } else if (playerIdx == 3 && mode == 2) {
                frameIndex = 70;
            } else if (playerIdx == 1 && mode == 3) {
                frameIndex = 67;
            } else if (playerIdx == 3 && mode == 1) {
                frameIndex = 71;
            }
            sprite.setAnimation(frameIndex, 1);
            sprite.setPalette(variant);
        }
    }

    /**
     * Draws the piece for side x; the parameter hides the field, which is reached as this.x. When
     * layersUI is false the drawing goes to GameState.boardGraphics and the previous target is
     * restored at the end, so both steps must stay paired. The side 0 offsets of 30, 38 or 40 are
     * applied only to the sprite position, not to the y field, so they are recomputed on every
     * paint.
     */
    public void paint(int x, boolean layersUI) {
        // Selects the palette first; this may also reset variant for kinds 13 and 14.
        advanceFrame(x);
        Graphics savedGraphics = GameLoopBase.currentGraphics;
        if (Cursor.debugMode) {
            sprite.setPosition(this.x + GameState.debugOffsetX,
                               y + GameState.debugOffsetY);
        } else {
            sprite.setPosition(this.x, y);
        }
        if (!layersUI) {
            GameLoopBase.currentGraphics = GameState.boardGraphics;
        }
        // A nonzero variant maps to palette variant - 1 on spriteBank[70]; directional and
        // spriteBank[51] images share one palette from GameState.
        if (sprite.getSprite().equals(GameState.spriteBank[70])) {
            sprite.setPalette(variant - 1);
        } else if (sprite.getSprite().equals(
                                   GameState.spriteBank[GameState.directionSpriteIndex])
                   || sprite.getSprite()
                   .equals(GameState.spriteBank[51])) {
            sprite.setPalette(GameState.directionPalette);
        }
        if (!dimmed) {
            // For side 0 these offsets replace the debug position set above whenever they apply;
            // the third test is separate, but it can hold only when the second did not.
            if (!GameState.tableView && x == 0
                && GameState.currentPlayer != 0) {
                sprite.setPosition(this.x, y + 30);
            } else if (GameState.tableView && x == 0
                       && GameState.hudExpanded) {
                sprite.setPosition(this.x, y + 40);
            }
            if (GameState.tableView && x == 0
                && !GameState.hudExpanded) {
                sprite.setPosition(this.x, y + 38);
            }
            sprite.render();
        }
        // The spriteBank[57] marker goes over face images on side 0 when record 35 is positive and
        // state is not 1, using the same vertical offsets as the render.
        if (x == 0
            && (sprite.getSprite().equals(GameState.spriteBank[70])
                || sprite.getSprite().equals(
                                          GameState.spriteBank[59]))) {
            int recordFlag = Rules.getRecordValue(35) > 0
                       ? 1
                       : 0;
            if (state != 1 && recordFlag != 0) {
                int frame = 0;
                if (Cursor.debugMode) {
                    GameState.spriteBank[57].drawFrame(
                            GameLoopBase.currentGraphics, frame,
                            this.x + GameState.debugOffsetX,
                            y + GameState.debugOffsetY, 0);
                } else if (!GameState.tableView && x == 0
                           && GameState.currentPlayer != 0) {
                    GameState.spriteBank[57].drawFrame(
                            GameLoopBase.currentGraphics, frame,
                            this.x, y + 30, 0);
                } else if (GameState.tableView && x == 0
                           && GameState.hudExpanded) {
                    GameState.spriteBank[57].drawFrame(
                            GameLoopBase.currentGraphics, frame,
                            this.x, y + 40, 0);
                } else if (GameState.tableView && x == 0
                           && !GameState.hudExpanded) {
                    GameState.spriteBank[57].drawFrame(
                            GameLoopBase.currentGraphics, frame,
                            this.x, y + 38, 0);
                } else {
                    GameState.spriteBank[57].drawFrame(
                            GameLoopBase.currentGraphics, frame,
                            this.x, y, 0);
                }
            } else {
                int frame = 1;
            }
        }
        // Dimmed face images on side 0 get frame 23 of spriteBank[193]; only the non-table offset
        // of 30 is applied here.
        if (dimmed && x == 0
            && (sprite.getSprite().equals(GameState.spriteBank[70])
                || sprite.getSprite().equals(GameState.spriteBank[59]))) {
            if (!GameState.tableView && x == 0
                && GameState.currentPlayer != 0) {
                GameState.spriteBank[193].drawFrame(
                        GameLoopBase.currentGraphics, 23, this.x,
                        y + 30, 0);
            } else {
                GameState.spriteBank[193].drawFrame(
                        GameLoopBase.currentGraphics, 23, this.x, y,
                        0);
            }
        }
        // Dimmed pieces on sides 1 to 3 that still show spriteBank[84] get frame 25, 26 or 27 to
        // match the side.
        if (dimmed && x != 0
            && sprite.getSprite().equals(GameState.spriteBank[84])) {
            int marker = 0;
            if (x == 1) {
                GameState.spriteBank[193].drawFrame(
                        GameLoopBase.currentGraphics, 25, this.x, y,
                        0);
            } else if (x == 2) {
                GameState.spriteBank[193].drawFrame(
                        GameLoopBase.currentGraphics, 26, this.x, y,
                        0);
            }
            if (x == 3) {
                GameState.spriteBank[193].drawFrame(
                        GameLoopBase.currentGraphics, 27, this.x, y,
                        0);
            }
        }
        if (!layersUI) {
            GameLoopBase.currentGraphics = savedGraphics;
        }
    }

    /**
     * Draws frame 4 of spriteBank[34] behind a spriteBank[70] image, then the piece itself. The
     * table view with an expanded HUD has no branch here, so it uses the plain y while paint uses
     * y + 40.
     */
    public void paintHighlighted(int x, boolean layersUI) {
        if (sprite.getSprite().equals(GameState.spriteBank[70])) {
            if (!GameState.tableView && x == 0
                && GameState.currentPlayer != 0) {
                GameState.spriteBank[34].drawFrame(
                        GameLoopBase.currentGraphics, 4, this.x,
                        y + 30, 0);
            } else if (GameState.tableView && x == 0
                       && !GameState.hudExpanded) {
                GameState.spriteBank[34].drawFrame(
                        GameLoopBase.currentGraphics, 4, this.x,
                        y + 38, 0);
            } else {
                GameState.spriteBank[34].drawFrame(
                        GameLoopBase.currentGraphics, 4, this.x, y,
                        0);
            }
        }
        paint(x, layersUI);
    }

    /**
     * Called each frame with the side, a coordinate along that side and the selected index. While
     * animating it handles delay, one-shot frames and stepping; once duration reaches zero it
     * finishes the move and falls through to the switch, which sets the resting position for the
     * side: 0 bottom hand, 1 left, 2 top and 3 right at 30 pixels beyond the edge, 4 the centre of
     * a GUI element, 5 the central pile.
     */
    public void update(int side, int coord, int selected) {
        if (animating) {
            // Pieces freeze while the effect renderer plays and GameRules.fired is set; nothing
            // advances, not even delay.
            if (GameState.effectRenderer.getAnimation() >= 0 && GameRules.fired) {
                return;
            }
            if (delay > 0) {
                if (delay == 1) {
                }
                --delay;
                return;
            }
            // The one-shot animation from enter has played out, so the resting icon is chosen.
            if (sprite.getAnimation() == frameIndex && sprite.isDone()) {
                frameIndex = -1;
                updateIcon(side);
            }
            // Steps happen only while duration stays positive after this decrement, so a duration
            // of 10 gives 9 steps; the resting placement below then puts the piece in its final
            // place.
            --duration;
            if (duration <= 0) {
                animating = false;
                // Side 0 needs no seat redraw; sides 1 to 3 mark their seat through seatOf.
                if (side >= 0 && side <= 3) {
                    if (side != 0) {
                        GameState.redraw[GameState.seatOf(side)] =
                                true;
                    }
                    GameState.lastSide = ((byte) side);
                }
                --activeCount;
                // The last running move resets the shared bounds to the centre point and reports
                // tutorial event 2.
                if (activeCount == 0) {
                    GameState.needsRepaint = true;
                    boundLeft = ScreenConstants.halfScreenWidth;
                    boundTop = ScreenConstants.halfScreenHeight;
                    boundRight = ScreenConstants.halfScreenWidth;
                    boundBottom =
                            ScreenConstants.halfScreenHeight;
                    ShopTutorialLogic.onTutorialEvent(2);
                }
                stepX = 0;
                stepY = 0;
                duration = 0;
                if (this == GameState.activeCard) {
                    GameState.activeCard = null;
                }
                updateIcon(side);
                // Only the tail of the discard list triggers handlePowerup and claims its pool
                // slot, clearing moving on the piece it displaces.
                if (this == GameState.discardList.tail) {
                    GameFlow.handlePowerup(kind, variant, this);
                    if (pool[slotIndex] != null) {
                        pool[slotIndex].moving = false;
                    }
                    pool[slotIndex] = this;
                }
            } else {
                setPosition(x + stepX, y + stepY);
            }
            if (sprite != null) {
                sprite.advanceAnimation(GameLoopBase.frameDeltaMs);
            }
            // Mid-move the resting placement is skipped; after the last step execution falls
            // through to it.
            if (duration > 0) {
                return;
            }
        }
        switch (side) {
            case 0: {
                // Outside table view the bottom hand follows coord horizontally, and the selected
                // piece sits slotWidth higher than the rest.
                if (!GameState.tableView) {
                    if (Piece.scrolling) {
                        if (selected == index) {
                            // The selected piece rises by half of slotWidth per call, then is
                            // clamped to the raised row screenHeight - itemHeight - slotWidth.
                            if (y
                                > ScreenConstants.screenHeight + 0 - Piece.itemHeight - Piece.slotWidth) {
                                setPosition(x, y - Piece.slotWidth / 2);
                                GameState.needsRepaint = true;
                            }
                            if (y
                                <= ScreenConstants.screenHeight + 0 - Piece.itemHeight - Piece.slotWidth) {
                                setPosition(x,
                                            (ScreenConstants.screenHeight + 0 - Piece.itemHeight) - Piece.slotWidth);
                            }
                        } else {
                            // The resting row forms an arch. Java precedence makes this
                            // ((itemHeight >> 2) - distance of the piece centre from the screen
                            // centre) >> 2. With itemHeight 80, a centred piece gives 20 >> 2 = 5
                            // and rests 5 pixels higher; one 100 pixels off centre gives -80 >> 2
                            // = -20 and rests 20 pixels lower.
                            int restY = (ScreenConstants.screenHeight + 0 - Piece.itemHeight)
                                     - ((Piece.itemHeight >> 2)
                                        - Math.abs(
                                                                   ScreenConstants.halfScreenWidth
                                                                   - (x
                                                                      + (Piece.itemWidth >> 1)))
                                        >> 2);
                            if (y < restY) {
                                setPosition(x, y + Piece.slotWidth / 2);
                                GameState.needsRepaint = true;
                            }
                            if (y >= restY) {
                                setPosition(x, restY);
                            }
                        }
                        // x moves 20 pixels per call toward coord and snaps once within 20; the
                        // field changes directly and the sprite catches up through setPosition or
                        // paint.
                        if (x < coord) {
                            x += 20;
                            GameState.needsRepaint = true;
                        } else if (x > coord) {
                            x -= 20;
                            GameState.needsRepaint = true;
                        }
                        if (GameLoopBase.abs(x
                                              - coord) < 20) {
                            setPosition(coord, y);
                        }
                    } else if (selected == index) {
                        setPosition(coord,
                                    (ScreenConstants.screenHeight + 0 - Piece.itemHeight) - Piece.slotWidth);
                    } else {
                        setPosition(coord,
                                    ScreenConstants.screenHeight + 0 - Piece.itemHeight);
                        alignToSide(side);
                    }
                } else if (GameState.players[GameState.currentPlayer].playerIndex
                           == side
                           && !GameState.players[GameState.currentPlayer]
                           .canAct
                           && !GameState.players[GameState.currentPlayer]
                           .canCancelLeft
                           && !GameState.players[GameState.currentPlayer]
                           .canCancelRight
                           && !GameState.players[GameState.currentPlayer]
                           .blockedByCancel) {
                    if (Piece.scrolling) {
                        if (selected == index) {
                            if (y
                                > ScreenConstants.screenHeight + 0 - Piece.itemHeight - Piece.slotWidth) {
                                setPosition(x, y - Piece.slotWidth / 2);
                            }
                            if (y
                                <= ScreenConstants.screenHeight + 0 - Piece.itemHeight - Piece.slotWidth) {
                                setPosition(x,
                                            (ScreenConstants.screenHeight + 0 - Piece.itemHeight) - Piece.slotWidth);
                            }
                        } else {
                            if (y
                                < ScreenConstants.screenHeight + 0 - Piece.itemHeight) {
                                setPosition(x, y + Piece.slotWidth / 2);
                            }
                            if (y
                                >= ScreenConstants.screenHeight + 0 - Piece.itemHeight) {
                                setPosition(x,
                                            ScreenConstants.screenHeight + 0 - Piece.itemHeight);
                            }
                        }
                        if (x < coord) {
                            x += 20;
                        } else if (x > coord) {
                            x -= 20;
                        }
                        if (GameLoopBase.abs(x
                                              - coord) < 20) {
                            setPosition(coord, y);
                        }
                        // alignToSide replaces the y eased above with the arched row, and a player
                        // layout of 1 moves the row down by a quarter of the screen height.
                        alignToSide(side);
                        if (GameState.playerLayout[GameState.currentPlayer] == 1) {
                            setPosition(x,
                                        y
                                        + (ScreenConstants.halfScreenHeight >> 1));
                        }
                    } else {
                        if (selected == index) {
                            setPosition(coord,
                                        (ScreenConstants.screenHeight + 0 - Piece.itemHeight) - Piece.slotWidth);
                        } else {
                            setPosition(coord,
                                        ScreenConstants.screenHeight + 0 - Piece.itemHeight);
                        }
                        alignToSide(side);
                        if (GameState.playerLayout[GameState.currentPlayer] == 1) {
                            setPosition(x,
                                        y
                                        + (ScreenConstants.halfScreenHeight >> 1));
                        }
                    }
                } else {
                    setPosition(coord,
                                ScreenConstants.screenHeight + 0 - Piece.itemHeight);
                    alignToSide(side);
                    if (GameState.playerLayout[GameState.seatOf(side)]
                        == 1) {
                        setPosition(x,
                                    y + (ScreenConstants.halfScreenHeight >> 1));
                    }
                }
                break;
            }
            case 1: {
                // Side hands sit 30 pixels beyond the left, top or right edge at coord;
                // alignToSide then sets their distance from the edge.
                setPosition(-30, coord);
                alignToSide(side);
                updateIcon(side);
                break;
            }
            case 2: {
                setPosition(coord, -30);
                alignToSide(side);
                updateIcon(side);
                break;
            }
            case 3: {
                setPosition(ScreenConstants.screenWidth + 30, coord);
                alignToSide(side);
                updateIcon(side);
                break;
            }
            case 4: {
                // The position is field 2 plus half of field 5 horizontally and field 3 plus half
                // of field 6 vertically, read from GUI element (10, 19).
                int[] bounds = new int[4];
                bounds[0] =
                        GuiElements.getElementField(10, 19, 2);
                bounds[1] =
                        GuiElements.getElementField(10, 19, 3);
                bounds[2] =
                        GuiElements.getElementField(10, 19, 5);
                bounds[3] =
                        GuiElements.getElementField(10, 19, 6);
                setPosition(bounds[0] + (bounds[2] >> 1),
                            bounds[1] + (bounds[3] >> 1));
                updateIcon(side);
                break;
            }
            case 5: {
                // A compact piece goes to its scattered target from layout unless a target
                // coordinate is zero; any other piece is centred on screen.
                if (targetX != 0 && targetY != 0 && isCompact()) {
                    setPosition(targetX + 0, targetY + 0);
                } else {
                    setPosition((ScreenConstants.screenWidth
                                 - Piece.itemWidth
                                 >> 1)
                                + 0,
                                (ScreenConstants.screenHeight - Piece.itemHeight
                                 >> 1) + 0);
                }
                updateIcon(side);
                break;
            }
        }
        if (sprite != null) {
            sprite.advanceAnimation(GameLoopBase.frameDeltaMs);
        }
    }

    /**
     * Sets the distance from the edge for a hand piece and keeps its coordinate along the edge.
     * Each side starts from a GUI element field and moves by a quarter of the piece's distance
     * from the screen centre, so the hand curves; pieces of a seat that is not current are pushed
     * a third of an item further out.
     */
    public void alignToSide(int side) {
        switch (side) {
            case 0:
                // Bottom: with itemHeight 80 and a centred piece, (40 - 0) >> 2 = 10 lifts it 10
                // pixels above field (10, 1, 3); far from the centre the term turns negative and
                // lowers it. Mode 3 lifts the whole row by a further 30.
                int bottomY = GuiElements.getElementField(10, 1, 3)
                     - ((Piece.itemHeight >> 1)
                        - Math.abs(
                                                            ScreenConstants.halfScreenWidth
                                                            - (x
                                                               + (Piece.itemWidth >> 1)))
                        >> 2);
                if (GameRules.mode == 3) { bottomY -= 30; }
                setPosition(x, bottomY);
                break;
            case 1:
                // Left: a piece 40 pixels from the vertical centre moves 10 further left, plus a
                // fixed 30.
                int leftX =
                        GuiElements.getElementField(10, 2, 2)
                        - (Math.abs(
                                                    ScreenConstants.halfScreenHeight
                                                    - y) >> 2) - 30;
                if (GameState.currentPlayer != GameState.seatOf(1)) {
                    leftX -= Piece.itemWidth / 3;
                }
                setPosition(leftX, y);
                break;
            case 2:
                int topY =
                        GuiElements.getElementField(10, 3, 3)
                        - (Math.abs(
                                                    ScreenConstants.halfScreenWidth
                                                    - x) >> 2) - 30;
                if (GameState.currentPlayer != GameState.seatOf(2)) {
                    topY -= Piece.itemHeight / 3;
                }
                setPosition(x, topY);
                break;
            case 3:
                // Right starts from the field plus itemHeight and moves outward by the same
                // quarter distance plus 30.
                int rightX =
                        ((GuiElements.getElementField(10, 4, 2)
                          + Piece.itemHeight) + (Math.abs(
                                ScreenConstants.halfScreenHeight
                                - y) >> 2)) + 30;
                if (GameState.currentPlayer != GameState.seatOf(3)) {
                    rightX += Piece.itemWidth / 3;
                }
                setPosition(rightX, y);
                break;
        }
    }

    /**
     * Picks the image and animation frame for side playerIdx and creates the renderer on first
     * use. Sides 0 and 5 show face images, side 4 shows spriteBank[51] and drives the hint
     * renderer, and the other cases, including side 0 during its own active turn, show a
     * directional image. At the end it fills the static size fields from spriteBank[70] once.
     */
    public void updateIcon(int playerIdx) {
        // Lets a one-shot animation from enter finish; update calls back here when it is done.
        if (animating && frameIndex >= 0 && !sprite.isDone()) {
            return;
        }
        // Side 0 shows its face only when the current player is not seat 0 or has turnState 0;
        // otherwise it falls to the last branch and shows the directional image.
        if (playerIdx == 0
            && (GameState.players[GameState.currentPlayer].playerIndex != 0
                || GameState.players[GameState.currentPlayer].turnState == 0)) {
            if (variant == 0) {
                image = GameState.spriteBank[59];
                if (image != null && sprite == null) {
                    sprite =
                            new FrameRenderer(image, x, y);
                }
                sprite.setSprite(image);
                sprite.setAnimation(kind - 13, -1);
            } else {
                image = GameState.spriteBank[70];
                if (image != null && sprite == null) {
                    sprite =
                            new FrameRenderer(image, x, y);
                }
                sprite.setSprite(image);
                sprite.setAnimation(kind, -1);
            }
        } else if (playerIdx == 5) {
            if (variant == 0) {
                image = GameState.spriteBank[59];
                if (image != null && sprite == null) {
                    sprite =
                            new FrameRenderer(image, x, y);
                }
                sprite.setSprite(image);
                sprite.setAnimation(kind - 13, -1);
            } else if (GameState.discardList.tail != this
                       && (GameState.discardList.tail
                           != next
                           || next
                           == null
                           || !GameState.discardList.tail
                           .animating)
                       && !animating) {
                image = GameState.spriteBank[85];
                if (image != null && sprite == null) {
                    sprite =
                            new FrameRenderer(image, x, y);
                }
                sprite.setSprite(image);
                sprite.setAnimation(iconOffset, -1);
            } else {
                image = GameState.spriteBank[70];
                if (image != null && sprite == null) {
                    sprite =
                            new FrameRenderer(image, x, y);
                }
                sprite.setSprite(image);
                sprite.setAnimation(kind, -1);
            }
        } else if (playerIdx == 4) {
            image = GameState.spriteBank[51];
            // Unlike the other branches, this builds a fresh renderer whenever the current one
            // shows a different image.
            if (image != null
                && (sprite == null || sprite != null && !sprite.getSprite()
                    .equals(image))) {
                sprite =
                        new FrameRenderer(image, x, y);
                sprite.setSprite(image);
            }
            // A nonzero turnState hides the hint; with noMatchFound, hint animation 13 is shown
            // only in phase 1 with no pending choice, no active piece, zero matches and no open
            // dialog.
            if (GameState.players[GameState.currentPlayer] != null
                && GameState.players[GameState.currentPlayer]
                .turnState != 0) {
                sprite.setAnimation(0, -1);
                if (GameState.hintRenderer != null) {
                    GameState.hintRenderer.setAnimation(-1, -1);
                }
            } else if (GameState.players[GameState.currentPlayer] != null
                       && GameState.players[GameState.currentPlayer]
                       .noMatchFound) {
                if (GameState.phase == 1
                    && !GameState.players[GameState.currentPlayer]
                    .canAct
                    && !GameState.players[GameState.currentPlayer]
                    .blockedByCancel
                    && !GameState.players[GameState.currentPlayer]
                    .canCancelLeft
                    && !GameState.players[GameState.currentPlayer]
                    .canCancelRight
                    && !GameState.players[GameState.currentPlayer]
                    .forceRandomMove && GameState.activeCard == null
                    && GameState.players[GameState.currentPlayer]
                    .matchCount == 0) {
                    if (GameState.players[GameState.currentPlayer]
                        .noMatchFound) {
                        sprite.setAnimation(0, -1);
                        if (GameState.activeDialog == null) {
                            if (GameState.hintRenderer != null) {
                                GameState.hintRenderer.setAnimation(13,
                                                                                  -1);
                            }
                            GameState.hintVisible = true;
                        }
                    }
                } else {
                    GameState.hintVisible = false;
                    sprite.setAnimation(0, -1);
                    if (!GameState.hintVisible
                        && GameState.hintRenderer != null) {
                        GameState.hintRenderer.setAnimation(-1, -1);
                    }
                }
            } else {
                sprite.setAnimation(0, -1);
                if (GameState.hintRenderer != null) {
                    GameState.hintRenderer.setAnimation(-1, -1);
                }
            }
            int[] bounds = new int[4];
            GameState.spriteBank[23].getBounds(
                    bounds, 0,
                    GuiElements.getElementField(10, 19, 2),
                    GuiElements.getElementField(10, 19, 3), 0);
        } else {
            image = GameState.spriteBank[GameState.directionSpriteIndex];
            if (image != null && sprite == null) {
                sprite =
                        new FrameRenderer(image, x, y);
            }
            sprite.setSprite(image);
            // 60 directional frames, 15 per side
            int frame = (15 * playerIdx) + iconOffset;
            if (frame < 0) {
                frame += 60;
            } else if (frame >= 60) {
                frame -= 60;
            }
            // While animating, the frame snaps to the start of the nearest 15-frame block: 37
            // (remainder 7) becomes 30, 38 becomes 45, and 58 becomes 60, which wraps to 0.
            if (animating) {
                int remainder = frame % 15;
                if (remainder <= 7) {
                    frame -= remainder;
                } else {
                    frame = (15 * ((frame / 15) + 1)) % 60;
                }
            }
            // Animation indexes are offset by 2, so directional frames use indexes 2 to 61.
            sprite.setAnimation(frame + 2, -1);
        }
        // The sizes are taken once, while still zero, which needs spriteBank[70] to be loaded.
        if (Piece.itemWidth == 0
            || Piece.itemHeight == 0) {
            Piece.itemWidth =
                    GameState.spriteBank[70].getFrameWidth(0);
            Piece.itemHeight =
                    GameState.spriteBank[70].getFrameHeight(0);
            Piece.slotWidth = Piece.itemWidth / 3;
            Piece.slotHeight = Piece.slotWidth >> 2;
        }
    }

    /**
     * Selects the palette on image for side x: sides 0 and 5 use variant - 1 when variant is
     * nonzero and otherwise keep the current palette, while other sides use palette 0. image must
     * already be set by updateIcon. Kinds 13 and 14 lose their variant for good once shown on side
     * 0 or 4.
     */
    public void advanceFrame(int x) {
        if ((kind == 13 || kind == 14)
            && variant != 0 && (x == 0 || x == 4)) {
            variant = 0;
        }
        if (x == 0) {
            if (variant != 0) {
                image.selectPalette(variant - 1);
            }
        } else if (x == 5) {
            if (variant != 0) {
                image.selectPalette(variant - 1);
            }
        } else {
            image.selectPalette(0);
        }
    }

    /**
     * Keeps the fields and the renderer position in step; sprite must already exist.
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        sprite.setPosition(this.x,
                                this.y);
    }

    /**
     * Computes targetX and targetY for this piece, then the steps toward them. For a hand in modes
     * 0 to 3 it finds a start that centres the hand's span on its edge, then adds the gap of each
     * node from the list head up to the node whose index equals this piece's (subtracting for
     * modes 2 and 3). For the pile in mode 5 it picks a scatter spot or the centre and claims a
     * pool slot.
     */
    public void layout(NodeList listContext) {
        int mode = listContext.mode;
        if (mode != 5) {
            int size = listContext.getSize();
            int selected = listContext.owner.selectedIndex;
            int shift = 0;
            int start;
            // Mode 0 uses 20-pixel wide gaps and 6-pixel narrow ones, matching getOffset with
            // verticalMode true. With itemWidth 60 and 8 pieces for another player the span is 60
            // + 80 + 6 * 3 = 158; seat 0 reserves 20 more.
            if (mode == 0) {
                int span;
                if (size > 5) {
                    if (GameState.currentPlayer == 0) {
                        span = Piece.itemWidth + 100
                               + (6 * (size - 5));
                    } else {
                        span = Piece.itemWidth + 80
                               + (6 * (size - 5));
                    }
                } else if (GameState.currentPlayer == 0) {
                    span = Piece.itemWidth + (size * 20);
                } else {
                    span = Piece.itemWidth
                           + ((size - 1) * 20);
                }
                // Java precedence makes this (screenWidth - span) >> 1; the hand is then moved
                // left so its right end does not pass x = 600.
                start = ScreenConstants.screenWidth - span >> 1;
                if (start + span > 600) {
                    start = 600 - span;
                }
            } else {
                // Other hands use slotWidth for the four gaps around the selection and slotHeight
                // for the rest, as getOffset does.
                int span;
                if (size > 5) {
                    span = Piece.itemWidth
                           + (Piece.slotWidth * 4)
                           + (Piece.slotHeight * (size - 5));
                } else {
                    span = Piece.itemWidth
                           + (Piece.slotWidth * (size - 1));
                }
                // Mode 2 starts at its right end and mode 3 at its bottom end because the walk
                // below subtracts for them; mode 1 starts at the top and adds. Modes 1 and 3 take
                // 20 pixels off the height.
                if (mode == 2) {
                    start = ((ScreenConstants.screenWidth
                             + span) >> 1)
                           - Piece.itemWidth;
                } else if (mode == 1) {
                    start = ScreenConstants.screenHeight
                           - span - 20 >> 1;
                } else {
                    start = (((ScreenConstants.screenHeight
                              + span) - 20) >> 1)
                           - Piece.itemWidth;
                }
            }
            // Each gap added is that of the node just stepped onto, so the head contributes none;
            // the walk stops at the node matching index.
            Piece node = listContext.head;
            while (node != null) {
                if (node.index == index) {
                    switch (mode) {
                        case 0: {
                            targetX = start;
                            targetY =
                                    ScreenConstants.screenHeight + 0 - Piece.itemHeight;
                            break;
                        }
                        case 1: {
                            targetX = -30;
                            targetY = start;
                            break;
                        }
                        case 2: {
                            targetX = start;
                            targetY = -30;
                            break;
                        }
                        case 3: {
                            targetX =
                                    (ScreenConstants.screenWidth - Piece.itemHeight)
                                    + 30;
                            targetY = start;
                            break;
                        }
                    }
                    break;
                }
                node = node.next;
                if (node != null) {
                    // On seat 0's bottom hand, the piece right after the selected one moves 45
                    // pixels instead of its normal gap, opening room beside the raised piece.
                    if (mode == 0 && node.index == (selected + 1)
                        && GameState.currentPlayer == 0) {
                        start += 45;
                        continue;
                    }
                    if (mode != 0 && mode != 1) {
                        start -= node.getOffset(selected, size, mode
                                                                     == 0);
                        continue;
                    }
                    start += node.getOffset(selected, size, mode == 0);
                }
            }
        } else if (isCompact()) {
            // With spawnCount 7 entry 2 is used, so the piece lands 7 pixels right of and 14 above
            // the centred spot and takes pool slot 2.
            targetX = (ScreenConstants.screenWidth - Piece.itemWidth >> 1)
                      + offsetsX[Piece.spawnCount % 5] * 1;
            targetY = (ScreenConstants.screenHeight + 0 - Piece.itemHeight >> 1)
                      + offsetsY[Piece.spawnCount % 5] * 1;
            slotIndex = (Piece.spawnCount % 5);
            moving = true;
            ++Piece.spawnCount;
        } else {
            targetX = ScreenConstants.screenWidth - Piece.itemWidth >> 1;
            targetY = ScreenConstants.screenHeight + 0 - Piece.itemHeight >> 1;
            moving = true;
            slotIndex = 5;
        }
        // computeSteps treats the current x and y as the start, so the piece must already be at
        // its starting point.
        computeSteps();
    }

    /**
     * Splits the move into per-call steps and grows the shared redraw rectangle. When the distance
     * divides evenly by duration the step is distance / duration, otherwise distance / (duration -
     * 1): 100 over 10 gives 10, and 95 over 10 gives 95 / 9 = 10. A duration of 1 always divides
     * evenly, so the second form never divides by zero; a duration of zero leaves steps and bounds
     * untouched.
     */
    public void computeSteps() {
        if (duration != 0) {
            stepX = (targetX - x) % duration == 0
                    ? (targetX - x) / duration
                    : (targetX - x) / (duration - 1);
            stepY = (targetY - y) % duration == 0
                    ? (targetY - y) / duration
                    : (targetY - y) / (duration - 1);
            minX = targetX < x ? targetX : x;
            minY = targetY < y ? targetY : y;
            maxX = (targetX > x ? targetX
                    : x) + Piece.itemHeight;
            maxY = (targetY > y ? targetY
                    : y) + Piece.itemHeight;
            // The first animating piece replaces the shared bounds outright. Later ones pass their
            // swept rectangle and the current bounds to GameFlow.unionRect and store the
            // result. update resets the bounds to the screen centre when the last animation ends.
            if (Piece.activeCount == 1) {
                Piece.boundLeft = minX;
                Piece.boundTop = minY;
                Piece.boundRight = maxX;
                Piece.boundBottom = maxY;
            } else {
                int[] merged = GameFlow.unionRect(
                                     minX, minY, maxX, maxY,
                                     Piece.boundLeft, Piece.boundTop,
                                     Piece.boundRight,
                                     Piece.boundBottom);
                Piece.boundLeft = merged[0];
                Piece.boundTop = merged[1];
                Piece.boundRight = merged[2];
                Piece.boundBottom = merged[3];
            }
        }
    }

    /**
     * The wide gap: 20 pixels when verticalMode is true, slotWidth otherwise.
     */
    public int getSlotWidth(boolean verticalMode) {
        return verticalMode ? 20 : Piece.slotWidth;
    }

    /**
     * The narrow gap: 6 pixels when verticalMode is true, slotHeight otherwise.
     */
    public int getSlotHeight(boolean verticalMode) {
        return verticalMode ? 6 : Piece.slotHeight;
    }

    /**
     * Returns the gap before this node when activeIndex is selected in a hand of nodeCount: up to
     * four wide gaps around the selection and narrow ones elsewhere, so a crowded hand keeps the
     * selected piece readable.
     */
    public int getOffset(int activeIndex, int nodeCount,
                         boolean verticalMode) {
        int result = 0;
        int range = 2;
        if (nodeCount <= 5) {
            getSlotWidth(verticalMode);
        }
        // Selection in the middle, with more than 2 nodes on each side: indexes activeIndex - 1 to
        // activeIndex + 2 are wide. With 10 nodes and activeIndex 5, nodes 4 to 7 get wide gaps.
        if (nodeCount - 1 - activeIndex > range
            && activeIndex > range) {
            if (index <= activeIndex
                && index + range > activeIndex) {
                return getSlotWidth(
                                verticalMode);
            }
            if (index > activeIndex
                && activeIndex + range >= index) {
                return getSlotWidth(
                                verticalMode);
            }
            return getSlotHeight(
                            verticalMode);
        }
        // Near the start nodes 0 to 4 are wide; near the end the last four nodes are. In a hand of
        // five or fewer every gap layout uses is wide: 5 nodes with activeIndex 3 make indexes
        // above 0 wide, and the head's gap is never used.
        if (activeIndex <= range) {
            if (index < 5) {
                return getSlotWidth(
                                verticalMode);
            }
            return getSlotHeight(
                            verticalMode);
        }
        if (index > nodeCount - 5) {
            return getSlotWidth(verticalMode);
        }
        return getSlotHeight(verticalMode);
    }

    public boolean isCompact() {
        // Kinds 0 to 9 are compact; they scatter in the pile and may rest at their target.
        return kind <= 9;
    }

    public void randomizeKind() {
        // Kinds 10 to 12 get a new kind from randomRange(0, 10); kinds 13 and 14 get one from
        // randomRange(0, 6) and a variant of 1 plus randomRange(0, 4); other kinds are unchanged.
        switch (kind) {
            case 10:
            case 11:
            case 12: {
                kind = GameDebug.randomRange(0, 10);
                break;
            }
            case 13:
            case 14: {
                kind = 0 + GameDebug.randomRange(0, 6);
                variant = 1
                          + GameDebug.randomRange(0, 4);
                break;
            }
        }
    }

    public void dim() {
        dimmed = true;
    }

    public void undim() {
        dimmed = false;
    }

    public boolean isLarge() {
        // The complement of isCompact: kinds above 9.
        return kind > 9;
    }
}
