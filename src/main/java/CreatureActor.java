/**
 * Keeps scene actors in eight static doubly linked lists, called slots, each ordered by sort key.
 * updateSlot and drawSlot walk a slot from head to tail once per frame, unless flag value 1 or 4
 * is set for that slot. The kind field picks the behaviour. Kind 22 moves a sprite along a Bezier
 * curve and fades it over 1200 ms; kind 43, made by spawn, shows a sprite or one frame until its
 * animation ends or its duration passes. Kind 42 is a creature built from 11 FrameRenderer parts.
 * Its live appearance sits in values, two stored blocks sit in GameState.partData, values[44]
 * picks the live block, and everything is mirrored into Rules record fields.
 */
class CreatureActor implements DirectionOffsets {
	/**
	 * Head of each slot's list, indexed by slot id 0 to 7; null when the slot is empty.
	 */
	static CreatureActor[] slotHeads;
	/**
	 * Last actor of each slot, kept in step with slotHeads by addToSlot and unlink.
	 */
	static CreatureActor[] slotTails;
	/**
	 * Per-slot switches: value 1 makes updateSlot skip the slot and value 4 makes drawSlot skip
	 * it; other bits are not tested here.
	 */
	static int[] slotFlags;
	/**
	 * Index of the slot list holding this actor, or -1 when it is in none; addToSlot and unlink
	 * both branch on it.
	 */
	int slot;
	int kind;
	int posX;
	int posY;
	/**
	 * Ordering key returned by getSortKey; lower keys sit nearer the head and are drawn first by
	 * drawSlot.
	 */
	int sortKey;
	/**
	 * Kind 43 only: milliseconds added up by updateMovement and compared with the duration in
	 * values[4].
	 */
	int elapsed;
	/**
	 * Draw position. Kind 42 derives it in computeScreenPos; kind 43 gets it from spawn and may
	 * refresh it each update.
	 */
	int screenX;
	int screenY;
	/**
	 * Copy of getSortKey() taken when the actor is inserted; it is the value compared against the
	 * keys of the actors already in the list.
	 */
	int sortValue;
	/**
	 * Bit value 131072 (1 << 17) stops draw from drawing anything; bit value 1048576 (1 << 20)
	 * stops update from advancing sprite.
	 */
	int flags;
	/**
	 * Kind 22: palette index picked at random in init and reselected on the sprite every update.
	 */
	int animIndex;
	CreatureActor prevInSlot;
	CreatureActor nextInSlot;
	/**
	 * Layout depends on kind: 7 entries for kind 22, 45 for kind 42 and 9 for kind 43, each filled
	 * by the matching setup path.
	 */
	int[] values;

	int[] extents = new int[4];
	/**
	 * Kind 42 only: 11 renderers, one per body part, positioned by the rows of
	 * DirectionOffsets.deltasA with the same index.
	 */
	FrameRenderer[] parts;
	/**
	 * Set to -1 by kind 42 init and to 0 by activate; while -1, tickParts and drawParts return
	 * without touching parts.
	 */
	int animState;
	int depth;
	int[] scratch = new int[33];
	int offsetX;
	int offsetY;
	/**
	 * Row of GameState.creatureTable copied in kind 42 init; also named in the accessory marker
	 * assertions.
	 */
	int petId;
	/**
	 * Single renderer used by kind 22 and by kind 43 when values[3] is set; kind 42 draws through
	 * parts instead.
	 */
	FrameRenderer sprite;
	/**
	 * Last actor built by spawn; each call overwrites it.
	 */
	public static CreatureActor spawned;

	static {
		slotHeads = new CreatureActor[8];
		slotTails = new CreatureActor[8];
		slotFlags = new int[8];
	}

	CreatureActor() {
		// Starting at -1 makes unlink a no-op on a fresh actor and keeps addToSlot from treating
		// it as already in slot 0.
		slot = -1;
	}

	static void updateSlot(int slotId) {
		// The next link is read before update because update may unlink cur, which clears
		// cur.nextInSlot and would end the walk early.
		if ((slotFlags[slotId] & 1) == 0) {
			CreatureActor cur = slotHeads[slotId];
			CreatureActor next = null;
			while (cur != null) {
				next = cur.nextInSlot;
				cur.update();
				cur = next;
			}
		}
	}

	static void drawSlot(int slotId) {
		// Unlike updateSlot, the next link is read after draw, which never unlinks the actor.
		if ((slotFlags[slotId] & 4) == 0) {
			CreatureActor cur = slotHeads[slotId];
			while (cur != null) {
				cur.draw();
				cur = cur.nextInSlot;
			}
		}
	}

	static void processAllSlots() {
		// Starts at 1, so actors in slot 0 are left in place.
		for (int i = 1; i < 8; i++) {
			drainSlot(i);
		}
	}

	static void drainSlot(int slotId) {
		// Each unlink removes the current head and promotes its successor, so the loop ends once
		// the list is empty; every removed actor ends with slot -1 and null links.
		while (slotHeads[slotId] != null) {
			slotHeads[slotId].unlink();
		}
	}

	// Inserts the actor into the slot's list, kept ordered by ascending sort key.
	static void addToSlot(CreatureActor actor, int slotId) {
		// A repeat call for the same slot returns at once, so a changed sort key takes effect only
		// after unlink and a fresh add.
		if (actor.slot == slotId) {
			return;
		}
		actor.slot = slotId;
		actor.sortValue = actor.getSortKey();
		CreatureActor prev = null;
		CreatureActor cur = slotHeads[slotId];
		// The walk stops at the first actor whose key is not smaller, so a new actor goes before
		// existing equal keys. For keys 1, 3, 3, 5, inserting a 3 places it between 1 and the
		// first 3.
		while (cur != null && actor.sortValue > cur.getSortKey()) {
			prev = cur;
			cur = cur.nextInSlot;
		}
		actor.prevInSlot = prev;
		actor.nextInSlot = cur;
		// A null prev means the walk never advanced, so the actor becomes the new head.
		if (prev == null) {
			slotHeads[slotId] = actor;
		} else {
			prev.nextInSlot = actor;
		}
		// A null cur means the walk ran off the end, so the actor becomes the new tail.
		if (cur != null) {
			cur.prevInSlot = actor;
		} else {
			slotTails[slotId] = actor;
		}
	}

	/**
	 * Removes the actor from its slot, patching the neighbours or the slot's head and tail arrays,
	 * and returns at once when the actor is in no slot.
	 */
	void unlink() {
		if (slot == -1) {
			return;
		}
		if (prevInSlot != null) {
			prevInSlot.nextInSlot = nextInSlot;
		} else {
			slotHeads[slot] = nextInSlot;
		}
		if (nextInSlot != null) {
			nextInSlot.prevInSlot = prevInSlot;
		} else {
			slotTails[slot] = prevInSlot;
		}
		// Links and slot are cleared so a later addToSlot starts from a detached actor and a
		// second unlink does nothing.
		slot = -1;
		nextInSlot = null;
		prevInSlot = null;
	}

	/**
	 * Fills per-kind state from args; kinds other than 22 and 42 leave everything but kind
	 * unchanged and never read args, so args may be null for them.
	 */
	public void init(int kindId, int[] args) {
		kind = kindId;
		switch (kind) {
			case 22:
				// Kind 22 args: x, y, sort key, spriteBank index, then the two bounds used to pick
				// the animation.
				posX = args[0];
				posY = args[1];
				sortKey = args[2];
				// values[0] to values[5] are the curve points that update passes to
				// computeBezierPoint, and values[6] is elapsed milliseconds; init leaves all of
				// them at 0.
				values = new int[7];
				Sprite spr = GameState.spriteBank[args[3]];
				// Random palette from 0 to paletteCount - 1 of the chosen sprite, kept in
				// animIndex and reapplied every update.
				animIndex = GameDebug.randomRange(0, spr.paletteCount - 1);
				int animId = GameDebug.randomRange(args[4], args[5] + 1);
				sprite = new FrameRenderer(spr, posX, posY);
				// The sprite starts on a random animation between args[4] and args[5] + 1, with -1
				// as the second setAnimation argument.
				sprite.setAnimation(animId, -1);
				sprite.start();
				break;
			case 42:
				values = new int[45];
				// values[41] holds facing: 1 is normal and -1 is mirrored; setFlipped and
				// isFlipped depend on those exact values.
				values[41] = 1;
				values[44] = 0;
				values[41] = 1;
				values[42] = 0;
				values[43] = 0;
				values[40] = 0;
				values[39] = -4;
				// Copies creatureTable columns 1-4, 6-12, 14, 16, 18, 20, 22, 24 and 25-38 into
				// the same values indices; values[5] and the odd slots 13 to 23 stay 0.
				petId = args[0];
				values[0] = 0;
				values[1] = GameState.creatureTable[petId][1];
				values[2] = GameState.creatureTable[petId][2];
				values[3] = GameState.creatureTable[petId][3];
				values[4] = GameState.creatureTable[petId][4];
				values[7] = GameState.creatureTable[petId][7];
				values[8] = GameState.creatureTable[petId][8];
				values[9] = GameState.creatureTable[petId][9];
				values[10] = GameState.creatureTable[petId][10];
				values[11] = GameState.creatureTable[petId][11];
				values[12] = GameState.creatureTable[petId][12];
				values[25] = GameState.creatureTable[petId][25];
				values[26] = GameState.creatureTable[petId][26];
				values[27] = GameState.creatureTable[petId][27];
				values[28] = GameState.creatureTable[petId][28];
				values[29] = GameState.creatureTable[petId][29];
				values[30] = GameState.creatureTable[petId][30];
				values[31] = GameState.creatureTable[petId][31];
				values[32] = GameState.creatureTable[petId][32];
				values[33] = GameState.creatureTable[petId][33];
				values[34] = GameState.creatureTable[petId][34];
				values[35] = GameState.creatureTable[petId][35];
				values[36] = GameState.creatureTable[petId][36];
				values[37] = GameState.creatureTable[petId][37];
				values[38] = GameState.creatureTable[petId][38];
				values[6] = GameState.creatureTable[petId][6];
				values[18] = GameState.creatureTable[petId][18];
				values[20] = GameState.creatureTable[petId][20];
				values[14] = GameState.creatureTable[petId][14];
				values[16] = GameState.creatureTable[petId][16];
				values[22] = GameState.creatureTable[petId][22];
				values[24] = GameState.creatureTable[petId][24];
				// The creature starts at the centre of the screen; draw turns this into screenX
				// and screenY through computeScreenPos.
				posX = ScreenConstants.halfScreenWidth;
				posY = ScreenConstants.halfScreenHeight;
				flags = 0;
				// Parts stay inactive until activate; only then does setupParts give them sprites.
				animState = -1;
				// Each part starts as an empty renderer; setupParts later assigns sprite,
				// animation and palette.
				parts = new FrameRenderer[11];
				for (int i = 0; i < parts.length; i++) {
					parts[i] = new FrameRenderer();
				}
				break;
		}
	}

	void update() {
		// The shared sprite animates by the frame time unless flag bit 1 << 20 is set; kind 42 has
		// no sprite and uses tickParts.
		if (sprite != null && (flags & 1048576) == 0) {
			sprite.advanceAnimation(GameLoopBase.frameDeltaMs);
		}
		switch (kind) {
			case 22:
				// values[6] adds up frame time, and once it passes 1200 ms the actor unlinks
				// itself and skips positioning for that frame.
				values[6] += GameLoopBase.frameDeltaMs;
				if (values[6] > 1200) {
					unlink();
					break;
				}
				// t is the elapsed share of 1200 ms in GameLoopBase's fixed-point scale, and it
				// grows with values[6]. At 1200 ms it equals toFixedPoint(1200) / 1200.
				int t = GameLoopBase.toFixedPoint(values[6]) / 1200;
				// The new position is read from GameLoopBase.pendingFrame and pendingFrameCount
				// right after this call.
				GameDebug.computeBezierPoint(values[0], values[1], values[4], values[5], values[2], values[3], t);
				posX = GameLoopBase.pendingFrame;
				posY = GameLoopBase.pendingFrameCount;
				// The palette is selected on the shared Sprite before each draw so that this
				// actor's random colour is used.
				sprite.getSprite().selectPalette(animIndex);
				sprite.setPosition(posX, posY);
				break;
			case 42:
				tickParts();
				break;
			case 43:
				updateMovement();
				break;
		}
	}

	public void draw() {
		// Bit 1 << 17 hides the actor without removing it from its slot.
		if ((flags & 131072) == 0) {
			int t;
			switch (kind) {
				case 22:
					// Uses the same t as update, so the fade follows the curve's progress.
					t = GameLoopBase.toFixedPoint(values[6]) / 1200;
					PixelEffects.startEffect(13);
					// When t is 0 the effect parameters are 200 and 255. Both drop in proportion
					// to t, and reach 100 and 0 at 1200 ms provided fromFixedPoint undoes
					// toFixedPoint.
					int param1 = 200 - GameLoopBase.fromFixedPoint(t * 100);
					int param2 = 255 - GameLoopBase.fromFixedPoint(t * 255);
					PixelEffects.setParam(13, 1, param1);
					PixelEffects.setParam(13, 2, param2);
					sprite.render();
					// Parameter 2 is set back to 100 and the active flags are cleared straight
					// after this one render.
					PixelEffects.setParam(13, 2, 100);
					PixelEffects.clearActiveFlags();
					break;
				case 42:
					// The screen position is recomputed every draw so the parts follow posX and
					// posY.
					computeScreenPos();
					drawParts();
					break;
				case 43:
					drawMovement();
					break;
			}
		}
	}

	/**
	 * screenX and screenY are the world position minus the origin that FrameRenderer reports for
	 * index 0.
	 */
	void computeScreenPos() {
		screenX = posX - FrameRenderer.getOriginX(0);
		screenY = posY - FrameRenderer.getOriginY(0);
	}

	int getSortKey() {
		return sortKey;
	}

	/**
	 * Enables tickParts and drawParts, then assigns sprites to the parts from the current values;
	 * call it after values hold a valid appearance.
	 */
	public void activate() {
		animState = 0;
		setupParts();
	}

	public void setDepth(int value) {
		depth = value;
	}

	public int getDepth() {
		return depth;
	}

	/**
	 * Advances all 11 part animations by the frame time, but only after activate.
	 */
	public void tickParts() {
		if (animState == -1) {
			return;
		}
		for (int i = 0; i < 11; i++) {
			parts[i].advanceAnimation(GameLoopBase.frameDeltaMs);
		}
	}

	/**
	 * Each part's flip bit (value 1 of flipBits) is inverted, so calls must come in step with
	 * changes to values[41] or parts and facing disagree.
	 */
	void toggleParts() {
		for (int i = 0; i < 11; i++) {
			FrameRenderer fr = parts[i];
			fr.flipBits ^= 1;
		}
	}

	/**
	 * Parts are toggled only when the facing really changes. Two setFlipped(true) calls therefore
	 * flip the bits once, moving values[41] from 1 to -1 and then leaving it alone.
	 */
	public void setFlipped(boolean val) {
		if (val) {
			if (values[41] != -1) {
				values[41] = -1;
				toggleParts();
			}
		} else if (values[41] != 1) {
			values[41] = 1;
			toggleParts();
		}
	}

	public boolean isFlipped() {
		return values[41] == -1;
	}

	/**
	 * Draws parts 0 to 10 in index order, each at screenX/screenY plus its deltasA offset with x
	 * mirrored when flipped. Part 10 gets clipping, and accessories are drawn after parts 9 and 10
	 * when their sprite index in values is not negative.
	 */
	public void drawParts() {
		if (animState == -1) {
			return;
		}
		FrameRenderer fr = null;
		int tmpIdx = 0;
		for (int i = 0; i < 11; i++) {
			fr = parts[i];
			int x = DirectionOffsets.deltasA[i][0];
			int y = DirectionOffsets.deltasA[i][1];
			if (isFlipped()) {
				x = -x;
			}
			fr.setPosition(screenX + x, screenY + y);
			// A part with flipBits bit 1 << 23 set is skipped, together with any accessory that
			// follows it.
			if ((fr.flipBits & 8388608) == 0) {
				// When the accessory on part 10 is present, part 10 is clipped against the
				// accessory's anchor. The anchor is part 7's marker plus part 7's deltasA offset
				// plus marker 0 of the accessory sprite's frame 0.
				if (i == 10 && values[37] >= 0) {
					int[] tmp = { 0, 0 };
					int[] off = { 0, 0 };
					int[] marker = parts[7].getMarkers();
					int[] offA = GameState.spriteBank[100 + values[37]].getFrameMarkers(0);
					x = DirectionOffsets.deltasA[7][0];
					y = DirectionOffsets.deltasA[7][1];
					if (isFlipped()) {
						x = -x;
					}
					int[] boxB = { 0, 0, 0, 0 };
					int[] boxTmp = { 0, 0, 0, 0 };
					// The current clip is saved so it can be restored exactly after part 10 is
					// drawn.
					boxB[0] = DrawUtil.getClipX();
					boxB[1] = DrawUtil.getClipY();
					boxB[2] = DrawUtil.getClipWidth();
					boxB[3] = DrawUtil.getClipHeight();
					// Restrict drawing of this part to the area beyond the accessory's marker, then restore.
					if (isFlipped()) {
						// When flipped, the x values are mirrored and the box runs from the clip's
						// left edge to the anchor. With clip (0,0,240,320), screen (100,150),
						// marker (5,-20), offset (3,4) and offA (2,1), the box is (0,135,90,185).
						marker[0] = -marker[0];
						offA[0] = -offA[0];
						boxTmp[0] = boxB[0];
						boxTmp[1] = screenY + marker[1] + y + offA[1];
						boxTmp[2] = screenX + marker[0] + x + offA[0] - boxTmp[0];
						boxTmp[3] = boxB[1] + boxB[3] - boxTmp[1];
					} else {
						// When not flipped, the box runs from the anchor to the clip's right and
						// bottom edges. The same numbers give x 110 and y 135, with width 240 -
						// 110 = 130 and height 320 - 135 = 185.
						boxTmp[0] = screenX + marker[0] + x + offA[0];
						boxTmp[1] = screenY + marker[1] + y + offA[1];
						boxTmp[2] = boxB[0] + boxB[2] - boxTmp[0];
						boxTmp[3] = boxB[1] + boxB[3] - boxTmp[1];
					}
					int clipXc = boxTmp[0];
					int clipYc = boxTmp[1];
					int clipWc = boxTmp[2];
					int clipHc = boxTmp[3];
					DrawUtil.setClip(clipXc, clipYc, clipWc, clipHc);
					fr.render();
					DrawUtil.setClip(boxB[0], boxB[1], boxB[2], boxB[3]);
				} else if (GameState.currentState == 13) {
					if (i == 9 || i == 10 || i == 12 || GameState.hideOverlay) {
						if (GameState.hideOverlay && (i == 9 || i == 10 || i == 12)) {
							fr.render();
						}
					} else {
						fr.render();
					}
				} else {
					fr.render();
				}
				// The accessory in values[35] (spriteBank 88 + values[35], palette values[36])
				// sits at part 9's current marker. x is already mirrored for part 9 here.
				if (i == 9 && values[35] >= 0) {
					int[] marker2 = parts[9].getMarkers();
					GameDebug.assertCondition((marker2 != null),
							"CreatureDrawAccesories(): no marker for current frame for petID ." + petId);
					int flags = 0;
					if (isFlipped()) {
						// Draw flag 0x1 is passed when flipped, and the marker's x is negated to
						// match.
						flags |= 0x1;
						marker2[0] = -marker2[0];
					}
					GameState.spriteBank[88 + values[35]].selectPalette(values[36]);
					GameState.spriteBank[88 + values[35]].drawFrame(GameLoopBase.currentGraphics, 0,
							screenX + marker2[0] + x, screenY + marker2[1] + y, flags);
				}
				// The accessory in values[37] (spriteBank 100 + values[37], palette values[38]) is
				// anchored to part 7's marker and offset. It is drawn after part 10 so that it
				// covers part 10's clipped edge.
				if (i == 10 && values[37] >= 0) {
					x = DirectionOffsets.deltasA[7][0];
					y = DirectionOffsets.deltasA[7][1];
					int[] marker3 = parts[7].getMarkers();
					GameDebug.assertCondition((marker3 != null),
							"CreatureDrawAccesories(): no marker for current frame for petID ." + petId);
					int flags2 = 0;
					if (isFlipped()) {
						flags2 |= 0x1;
						marker3[0] = -marker3[0];
						x = -x;
					}
					GameState.spriteBank[100 + values[37]].selectPalette(values[38]);
					GameState.spriteBank[100 + values[37]].drawFrame(GameLoopBase.currentGraphics, 0,
							screenX + marker3[0] + x, screenY + marker3[1] + y, flags2);
				}
			}
		}
	}

	public void notify(int state, boolean all) {
	}

	/**
	 * Every sprite index used here is a base plus a value from values. Those values must keep the
	 * index inside GameState.spriteBank.
	 */
	public void setupParts() {
		// Parts 0, 2 and 3 share bank 113 with animations 0, 2 and 1; parts 1 and 7 share bank
		// 159. Parts 4, 5 and 6 pick from banks starting at 167.
		parts[0].setSprite(GameState.spriteBank[113]);
		parts[0].setAnimation(0, -1);
		parts[0].setPalette(values[4]);
		parts[1].setSprite(GameState.spriteBank[159]);
		parts[1].setAnimation(1, -1);
		parts[1].setPalette(values[6]);
		parts[7].setSprite(GameState.spriteBank[159]);
		// Part 7 is the only part whose animation comes from values (values[1]); every other part
		// uses a fixed animation number.
		parts[7].setAnimation(values[1], -1, false);
		parts[7].setPalette(values[2]);
		parts[8].setSprite(GameState.spriteBank[160 + values[9]]);
		parts[8].setAnimation(0, -1);
		parts[8].setPalette(values[10]);
		parts[9].setSprite(GameState.spriteBank[114 + values[7]]);
		parts[9].setAnimation(0, -1);
		parts[9].setPalette(values[8]);
		parts[10].setSprite(GameState.spriteBank[136 + values[11]]);
		parts[10].setAnimation(0, -1);
		parts[10].setPalette(values[12]);
		parts[2].setSprite(GameState.spriteBank[113]);
		parts[2].setAnimation(2, -1);
		parts[2].setPalette(values[14]);
		parts[4].setSprite(GameState.spriteBank[167 + values[27]]);
		parts[4].setAnimation(2, -1);
		parts[4].setPalette(values[28]);
		parts[5].setSprite(GameState.spriteBank[167 + values[25]]);
		parts[5].setAnimation(0, -1);
		parts[5].setPalette(values[26]);
		parts[3].setSprite(GameState.spriteBank[113]);
		parts[3].setAnimation(1, -1);
		parts[3].setPalette(values[16]);
		parts[6].setSprite(GameState.spriteBank[167 + values[29]]);
		parts[6].setAnimation(1, -1);
		parts[6].setPalette(values[30]);
	}

	/**
	 * Resets the live values to creatureTable row 0 in mode 0. It then fills the mode 1 block from
	 * row secondaryPreset and the mode 0 block from row primaryPreset, and saves. The partData
	 * index is the table column - 1, plus 38 for the B block; for example, column 25 goes to
	 * partData[24] and partData[62].
	 */
	public void loadDefaults() {
		values[0] = 0;
		values[1] = GameState.creatureTable[0][1];
		values[2] = GameState.creatureTable[0][2];
		values[3] = GameState.creatureTable[0][3];
		values[4] = GameState.creatureTable[0][4];
		values[7] = GameState.creatureTable[0][7];
		values[8] = GameState.creatureTable[0][8];
		values[9] = GameState.creatureTable[0][9];
		values[10] = GameState.creatureTable[0][10];
		values[11] = GameState.creatureTable[0][11];
		values[12] = GameState.creatureTable[0][12];
		values[25] = GameState.creatureTable[0][25];
		values[26] = GameState.creatureTable[0][26];
		values[27] = GameState.creatureTable[0][27];
		values[28] = GameState.creatureTable[0][28];
		values[29] = GameState.creatureTable[0][29];
		values[30] = GameState.creatureTable[0][30];
		values[31] = GameState.creatureTable[0][31];
		values[32] = GameState.creatureTable[0][32];
		values[33] = GameState.creatureTable[0][33];
		values[34] = GameState.creatureTable[0][34];
		values[35] = GameState.creatureTable[0][35];
		values[36] = GameState.creatureTable[0][36];
		values[37] = GameState.creatureTable[0][37];
		values[38] = GameState.creatureTable[0][38];
		// values[44] = 0 makes later setPart, storeMode and loadMode calls use the first partData
		// block.
		values[44] = 0;
		GameState.partData[38] = GameState.creatureTable[GameState.secondaryPreset][1];
		GameState.partData[39] = GameState.creatureTable[GameState.secondaryPreset][2];
		GameState.partData[40] = GameState.creatureTable[GameState.secondaryPreset][3];
		GameState.partData[41] = GameState.creatureTable[GameState.secondaryPreset][4];
		GameState.partData[44] = GameState.creatureTable[GameState.secondaryPreset][7];
		GameState.partData[45] = GameState.creatureTable[GameState.secondaryPreset][8];
		GameState.partData[46] = GameState.creatureTable[GameState.secondaryPreset][9];
		GameState.partData[47] = GameState.creatureTable[GameState.secondaryPreset][10];
		GameState.partData[48] = GameState.creatureTable[GameState.secondaryPreset][11];
		GameState.partData[49] = GameState.creatureTable[GameState.secondaryPreset][12];
		GameState.partData[62] = GameState.creatureTable[GameState.secondaryPreset][25];
		GameState.partData[63] = GameState.creatureTable[GameState.secondaryPreset][26];
		GameState.partData[64] = GameState.creatureTable[GameState.secondaryPreset][27];
		GameState.partData[65] = GameState.creatureTable[GameState.secondaryPreset][28];
		GameState.partData[66] = GameState.creatureTable[GameState.secondaryPreset][29];
		GameState.partData[67] = GameState.creatureTable[GameState.secondaryPreset][30];
		GameState.partData[68] = GameState.creatureTable[GameState.secondaryPreset][31];
		GameState.partData[69] = GameState.creatureTable[GameState.secondaryPreset][32];
		GameState.partData[70] = GameState.creatureTable[GameState.secondaryPreset][33];
		GameState.partData[71] = GameState.creatureTable[GameState.secondaryPreset][34];
		GameState.partData[72] = GameState.creatureTable[GameState.secondaryPreset][35];
		GameState.partData[73] = GameState.creatureTable[GameState.secondaryPreset][36];
		GameState.partData[74] = GameState.creatureTable[GameState.secondaryPreset][37];
		GameState.partData[75] = GameState.creatureTable[GameState.secondaryPreset][38];
		GameState.partData[43] = GameState.creatureTable[GameState.secondaryPreset][6];
		GameState.partData[0] = GameState.creatureTable[GameState.primaryPreset][1];
		GameState.partData[1] = GameState.creatureTable[GameState.primaryPreset][2];
		GameState.partData[2] = GameState.creatureTable[GameState.primaryPreset][3];
		GameState.partData[3] = GameState.creatureTable[GameState.primaryPreset][4];
		GameState.partData[6] = GameState.creatureTable[GameState.primaryPreset][7];
		GameState.partData[7] = GameState.creatureTable[GameState.primaryPreset][8];
		GameState.partData[8] = GameState.creatureTable[GameState.primaryPreset][9];
		GameState.partData[9] = GameState.creatureTable[GameState.primaryPreset][10];
		GameState.partData[10] = GameState.creatureTable[GameState.primaryPreset][11];
		GameState.partData[11] = GameState.creatureTable[GameState.primaryPreset][12];
		GameState.partData[24] = GameState.creatureTable[GameState.primaryPreset][25];
		GameState.partData[25] = GameState.creatureTable[GameState.primaryPreset][26];
		GameState.partData[26] = GameState.creatureTable[GameState.primaryPreset][27];
		GameState.partData[27] = GameState.creatureTable[GameState.primaryPreset][28];
		GameState.partData[28] = GameState.creatureTable[GameState.primaryPreset][29];
		GameState.partData[29] = GameState.creatureTable[GameState.primaryPreset][30];
		GameState.partData[30] = GameState.creatureTable[GameState.primaryPreset][31];
		GameState.partData[31] = GameState.creatureTable[GameState.primaryPreset][32];
		GameState.partData[32] = GameState.creatureTable[GameState.primaryPreset][33];
		GameState.partData[33] = GameState.creatureTable[GameState.primaryPreset][34];
		GameState.partData[34] = GameState.creatureTable[GameState.primaryPreset][35];
		GameState.partData[35] = GameState.creatureTable[GameState.primaryPreset][36];
		GameState.partData[36] = GameState.creatureTable[GameState.primaryPreset][37];
		GameState.partData[37] = GameState.creatureTable[GameState.primaryPreset][38];
		GameState.partData[5] = GameState.creatureTable[GameState.primaryPreset][6];
		// Both partData blocks and the live values are written to the record fields. The parts
		// keep their current sprites until setupParts or loadMode runs.
		saveValues();
	}

	public void loadAll() {
		// Delegates to loadValues; the flag passed is not read there.
		loadValues(false);
	}

	public void loadValues(boolean b) {
		// Every key maps back to the values index or partData index that saveValues writes it
		// from. values[5], the odd values 13 to 23 and values[44] are read here too.
		values[1] = Rules.getRecordValue(GameState.keyIA);
		values[2] = Rules.getRecordValue(GameState.keyIB);
		values[3] = Rules.getRecordValue(GameState.keyIC);
		values[4] = Rules.getRecordValue(GameState.keyID);
		values[5] = Rules.getRecordValue(GameState.keyIE);
		values[6] = Rules.getRecordValue(GameState.keyIF);
		values[7] = Rules.getRecordValue(GameState.keyIG);
		values[8] = Rules.getRecordValue(GameState.keyIH);
		values[9] = Rules.getRecordValue(GameState.keyII);
		values[10] = Rules.getRecordValue(GameState.keyIJ);
		values[11] = Rules.getRecordValue(GameState.keyIK);
		values[12] = Rules.getRecordValue(GameState.keyIL);
		values[13] = Rules.getRecordValue(GameState.keyIM);
		values[14] = Rules.getRecordValue(GameState.keyIN);
		values[15] = Rules.getRecordValue(GameState.keyIO);
		values[16] = Rules.getRecordValue(GameState.keyIP);
		values[17] = Rules.getRecordValue(GameState.keyIQ);
		values[18] = Rules.getRecordValue(GameState.keyIR);
		values[19] = Rules.getRecordValue(GameState.keyIS);
		values[20] = Rules.getRecordValue(GameState.keyIT);
		values[21] = Rules.getRecordValue(GameState.keyIU);
		values[22] = Rules.getRecordValue(GameState.keyIV);
		values[23] = Rules.getRecordValue(GameState.keyIW);
		values[24] = Rules.getRecordValue(GameState.keyIX);
		values[25] = Rules.getRecordValue(GameState.keyIY);
		values[26] = Rules.getRecordValue(GameState.keyIZ);
		values[27] = Rules.getRecordValue(GameState.keyJa);
		values[28] = Rules.getRecordValue(GameState.keyJb);
		values[29] = Rules.getRecordValue(GameState.keyJc);
		values[30] = Rules.getRecordValue(GameState.keyJd);
		values[31] = Rules.getRecordValue(GameState.keyJe);
		values[32] = Rules.getRecordValue(GameState.keyJf);
		values[33] = Rules.getRecordValue(GameState.keyJg);
		values[34] = Rules.getRecordValue(GameState.keyJh);
		values[35] = Rules.getRecordValue(GameState.keyJi);
		values[36] = Rules.getRecordValue(GameState.keyJj);
		values[37] = Rules.getRecordValue(GameState.keyJk);
		values[38] = Rules.getRecordValue(GameState.keyJl);
		values[44] = Rules.getRecordValue(GameState.keyJm);
		// The first block's pairs are restored, but only the odd entries 13 to 23 of its 12 to 23
		// range. Entries 4, 12, 14, 16, 18, 20 and 22 keep whatever partData already holds; the
		// second block follows the same pattern at 51 to 61.
		GameState.partData[0] = Rules.getRecordValue(GameState.keyJn);
		GameState.partData[1] = Rules.getRecordValue(GameState.keyJo);
		GameState.partData[2] = Rules.getRecordValue(GameState.keyJp);
		GameState.partData[3] = Rules.getRecordValue(GameState.keyJq);
		GameState.partData[6] = Rules.getRecordValue(GameState.keyJr);
		GameState.partData[7] = Rules.getRecordValue(GameState.keyJs);
		GameState.partData[8] = Rules.getRecordValue(GameState.keyJt);
		GameState.partData[9] = Rules.getRecordValue(GameState.keyJu);
		GameState.partData[10] = Rules.getRecordValue(GameState.keyJv);
		GameState.partData[11] = Rules.getRecordValue(GameState.keyJw);
		GameState.partData[24] = Rules.getRecordValue(GameState.keyJx);
		GameState.partData[25] = Rules.getRecordValue(GameState.keyJy);
		GameState.partData[26] = Rules.getRecordValue(GameState.keyJz);
		GameState.partData[27] = Rules.getRecordValue(GameState.keyJA);
		GameState.partData[28] = Rules.getRecordValue(GameState.keyJB);
		GameState.partData[29] = Rules.getRecordValue(GameState.keyJC);
		GameState.partData[30] = Rules.getRecordValue(GameState.keyJD);
		GameState.partData[31] = Rules.getRecordValue(GameState.keyJE);
		GameState.partData[32] = Rules.getRecordValue(GameState.keyJF);
		GameState.partData[33] = Rules.getRecordValue(GameState.keyJG);
		GameState.partData[34] = Rules.getRecordValue(GameState.keyJH);
		GameState.partData[35] = Rules.getRecordValue(GameState.keyJI);
		GameState.partData[36] = Rules.getRecordValue(GameState.keyJJ);
		GameState.partData[37] = Rules.getRecordValue(GameState.keyJK);
		GameState.partData[13] = Rules.getRecordValue(GameState.keyJL);
		GameState.partData[15] = Rules.getRecordValue(GameState.keyJM);
		GameState.partData[17] = Rules.getRecordValue(GameState.keyJN);
		GameState.partData[19] = Rules.getRecordValue(GameState.keyJO);
		GameState.partData[21] = Rules.getRecordValue(GameState.keyJP);
		GameState.partData[23] = Rules.getRecordValue(GameState.keyJQ);
		GameState.partData[5] = Rules.getRecordValue(GameState.keyJR);
		GameState.partData[38] = Rules.getRecordValue(GameState.keyJS);
		GameState.partData[39] = Rules.getRecordValue(GameState.keyJT);
		GameState.partData[40] = Rules.getRecordValue(GameState.keyJU);
		GameState.partData[41] = Rules.getRecordValue(GameState.keyJV);
		GameState.partData[44] = Rules.getRecordValue(GameState.keyJW);
		GameState.partData[45] = Rules.getRecordValue(GameState.keyJX);
		GameState.partData[46] = Rules.getRecordValue(GameState.keyJY);
		GameState.partData[47] = Rules.getRecordValue(GameState.keyJZ);
		GameState.partData[48] = Rules.getRecordValue(GameState.keyKa);
		GameState.partData[49] = Rules.getRecordValue(GameState.keyKb);
		GameState.partData[62] = Rules.getRecordValue(GameState.keyKc);
		GameState.partData[63] = Rules.getRecordValue(GameState.keyKd);
		GameState.partData[64] = Rules.getRecordValue(GameState.keyKe);
		GameState.partData[65] = Rules.getRecordValue(GameState.keyKf);
		GameState.partData[66] = Rules.getRecordValue(GameState.keyKg);
		GameState.partData[67] = Rules.getRecordValue(GameState.keyKh);
		GameState.partData[68] = Rules.getRecordValue(GameState.keyKi);
		GameState.partData[69] = Rules.getRecordValue(GameState.keyKj);
		GameState.partData[70] = Rules.getRecordValue(GameState.keyKk);
		GameState.partData[71] = Rules.getRecordValue(GameState.keyKl);
		GameState.partData[72] = Rules.getRecordValue(GameState.keyKm);
		GameState.partData[73] = Rules.getRecordValue(GameState.keyKn);
		GameState.partData[74] = Rules.getRecordValue(GameState.keyKo);
		GameState.partData[75] = Rules.getRecordValue(GameState.keyKp);
		GameState.partData[51] = Rules.getRecordValue(GameState.keyKq);
		GameState.partData[53] = Rules.getRecordValue(GameState.keyKr);
		GameState.partData[55] = Rules.getRecordValue(GameState.keyKs);
		GameState.partData[57] = Rules.getRecordValue(GameState.keyKt);
		GameState.partData[59] = Rules.getRecordValue(GameState.keyKu);
		GameState.partData[61] = Rules.getRecordValue(GameState.keyKv);
		GameState.partData[43] = Rules.getRecordValue(GameState.keyKw);
		// Runs after every key is read, so the preset check sees the freshly loaded second block.
		checkEmpty();
	}

	public static void checkEmpty() {
		// Checks 24 second-block entries: 38-41, 44-49 and 62-75.
		// ShopTutorialLogic.applyColorPresets runs only when every one of them is zero; one
		// nonzero entry skips it.
		if (GameState.partData[38] == 0 && GameState.partData[39] == 0 && GameState.partData[40] == 0
				&& GameState.partData[41] == 0 && GameState.partData[44] == 0 && GameState.partData[45] == 0
				&& GameState.partData[46] == 0 && GameState.partData[47] == 0 && GameState.partData[48] == 0
				&& GameState.partData[49] == 0 && GameState.partData[62] == 0 && GameState.partData[63] == 0
				&& GameState.partData[64] == 0 && GameState.partData[65] == 0 && GameState.partData[66] == 0
				&& GameState.partData[67] == 0 && GameState.partData[68] == 0 && GameState.partData[69] == 0
				&& GameState.partData[70] == 0 && GameState.partData[71] == 0 && GameState.partData[72] == 0
				&& GameState.partData[73] == 0 && GameState.partData[74] == 0 && GameState.partData[75] == 0) {
			ShopTutorialLogic.applyColorPresets();
		}
	}

	public void saveValues() {
		// Writes the live values first and then both partData blocks. Each key matches the slot
		// that loadValues reads it into, so a save followed by loadValues restores those entries.
		Rules.setRecordField(GameState.keyIA, values[1]);
		Rules.setRecordField(GameState.keyIB, values[2]);
		Rules.setRecordField(GameState.keyIC, values[3]);
		Rules.setRecordField(GameState.keyID, values[4]);
		Rules.setRecordField(GameState.keyIG, values[7]);
		Rules.setRecordField(GameState.keyIH, values[8]);
		Rules.setRecordField(GameState.keyII, values[9]);
		Rules.setRecordField(GameState.keyIJ, values[10]);
		Rules.setRecordField(GameState.keyIK, values[11]);
		Rules.setRecordField(GameState.keyIL, values[12]);
		Rules.setRecordField(GameState.keyIY, values[25]);
		Rules.setRecordField(GameState.keyIZ, values[26]);
		Rules.setRecordField(GameState.keyJa, values[27]);
		Rules.setRecordField(GameState.keyJb, values[28]);
		Rules.setRecordField(GameState.keyJc, values[29]);
		Rules.setRecordField(GameState.keyJd, values[30]);
		Rules.setRecordField(GameState.keyJe, values[31]);
		Rules.setRecordField(GameState.keyJf, values[32]);
		Rules.setRecordField(GameState.keyJg, values[33]);
		Rules.setRecordField(GameState.keyJh, values[34]);
		Rules.setRecordField(GameState.keyJi, values[35]);
		Rules.setRecordField(GameState.keyJj, values[36]);
		Rules.setRecordField(GameState.keyJk, values[37]);
		Rules.setRecordField(GameState.keyJl, values[38]);
		Rules.setRecordField(GameState.keyIN, values[14]);
		Rules.setRecordField(GameState.keyIP, values[16]);
		Rules.setRecordField(GameState.keyIR, values[18]);
		Rules.setRecordField(GameState.keyIT, values[20]);
		Rules.setRecordField(GameState.keyIV, values[22]);
		Rules.setRecordField(GameState.keyIX, values[24]);
		Rules.setRecordField(GameState.keyIF, values[6]);
		Rules.setRecordField(GameState.keyJm, values[44]);
		Rules.setRecordField(GameState.keyJn, GameState.partData[0]);
		Rules.setRecordField(GameState.keyJo, GameState.partData[1]);
		Rules.setRecordField(GameState.keyJp, GameState.partData[2]);
		Rules.setRecordField(GameState.keyJq, GameState.partData[3]);
		Rules.setRecordField(GameState.keyJr, GameState.partData[6]);
		Rules.setRecordField(GameState.keyJs, GameState.partData[7]);
		Rules.setRecordField(GameState.keyJt, GameState.partData[8]);
		Rules.setRecordField(GameState.keyJu, GameState.partData[9]);
		Rules.setRecordField(GameState.keyJv, GameState.partData[10]);
		Rules.setRecordField(GameState.keyJw, GameState.partData[11]);
		Rules.setRecordField(GameState.keyJx, GameState.partData[24]);
		Rules.setRecordField(GameState.keyJy, GameState.partData[25]);
		Rules.setRecordField(GameState.keyJz, GameState.partData[26]);
		Rules.setRecordField(GameState.keyJA, GameState.partData[27]);
		Rules.setRecordField(GameState.keyJB, GameState.partData[28]);
		Rules.setRecordField(GameState.keyJC, GameState.partData[29]);
		Rules.setRecordField(GameState.keyJD, GameState.partData[30]);
		Rules.setRecordField(GameState.keyJE, GameState.partData[31]);
		Rules.setRecordField(GameState.keyJF, GameState.partData[32]);
		Rules.setRecordField(GameState.keyJG, GameState.partData[33]);
		Rules.setRecordField(GameState.keyJH, GameState.partData[34]);
		Rules.setRecordField(GameState.keyJI, GameState.partData[35]);
		Rules.setRecordField(GameState.keyJJ, GameState.partData[36]);
		Rules.setRecordField(GameState.keyJK, GameState.partData[37]);
		Rules.setRecordField(GameState.keyJL, GameState.partData[13]);
		Rules.setRecordField(GameState.keyJM, GameState.partData[15]);
		Rules.setRecordField(GameState.keyJN, GameState.partData[17]);
		Rules.setRecordField(GameState.keyJO, GameState.partData[19]);
		Rules.setRecordField(GameState.keyJP, GameState.partData[21]);
		Rules.setRecordField(GameState.keyJQ, GameState.partData[23]);
		Rules.setRecordField(GameState.keyJR, GameState.partData[5]);
		Rules.setRecordField(GameState.keyJS, GameState.partData[38]);
		Rules.setRecordField(GameState.keyJT, GameState.partData[39]);
		Rules.setRecordField(GameState.keyJU, GameState.partData[40]);
		Rules.setRecordField(GameState.keyJV, GameState.partData[41]);
		Rules.setRecordField(GameState.keyJW, GameState.partData[44]);
		Rules.setRecordField(GameState.keyJX, GameState.partData[45]);
		Rules.setRecordField(GameState.keyJY, GameState.partData[46]);
		Rules.setRecordField(GameState.keyJZ, GameState.partData[47]);
		Rules.setRecordField(GameState.keyKa, GameState.partData[48]);
		Rules.setRecordField(GameState.keyKb, GameState.partData[49]);
		Rules.setRecordField(GameState.keyKc, GameState.partData[62]);
		Rules.setRecordField(GameState.keyKd, GameState.partData[63]);
		Rules.setRecordField(GameState.keyKe, GameState.partData[64]);
		Rules.setRecordField(GameState.keyKf, GameState.partData[65]);
		Rules.setRecordField(GameState.keyKg, GameState.partData[66]);
		Rules.setRecordField(GameState.keyKh, GameState.partData[67]);
		Rules.setRecordField(GameState.keyKi, GameState.partData[68]);
		Rules.setRecordField(GameState.keyKj, GameState.partData[69]);
		Rules.setRecordField(GameState.keyKk, GameState.partData[70]);
		Rules.setRecordField(GameState.keyKl, GameState.partData[71]);
		Rules.setRecordField(GameState.keyKm, GameState.partData[72]);
		Rules.setRecordField(GameState.keyKn, GameState.partData[73]);
		Rules.setRecordField(GameState.keyKo, GameState.partData[74]);
		Rules.setRecordField(GameState.keyKp, GameState.partData[75]);
		Rules.setRecordField(GameState.keyKq, GameState.partData[51]);
		Rules.setRecordField(GameState.keyKr, GameState.partData[53]);
		Rules.setRecordField(GameState.keyKs, GameState.partData[55]);
		Rules.setRecordField(GameState.keyKt, GameState.partData[57]);
		Rules.setRecordField(GameState.keyKu, GameState.partData[59]);
		Rules.setRecordField(GameState.keyKv, GameState.partData[61]);
		Rules.setRecordField(GameState.keyKw, GameState.partData[43]);
	}

	public void setPart(int which, int one, int two) {
		// Sets one part/palette pair. For which 0 to 10, the pair is the one setupParts reads for
		// parts[which]; 11 and 12 are the accessories drawn after parts 9 and 10.
		switch (which) {
			case 0: {
				values[3] = one;
				values[4] = two;
				// The same pair is written into the block values[44] selects, at the values index
				// minus 1, plus 38 in mode 1. For which 4, mode 0 writes partData[26] and [27] and
				// mode 1 writes [64] and [65].
				if (values[44] == 0) {
					GameState.partData[2] = one;
					GameState.partData[3] = two;
					break;
				}
				GameState.partData[40] = one;
				GameState.partData[41] = two;
				break;
			}
			case 1: {
				values[5] = one;
				values[6] = two;
				if (values[44] == 0) {
					GameState.partData[4] = one;
					GameState.partData[5] = two;
					break;
				}
				GameState.partData[42] = one;
				GameState.partData[43] = two;
				break;
			}
			case 2: {
				values[13] = one;
				values[14] = two;
				if (values[44] == 0) {
					GameState.partData[12] = one;
					GameState.partData[13] = two;
					break;
				}
				GameState.partData[50] = one;
				GameState.partData[51] = two;
				break;
			}
			case 3: {
				values[15] = one;
				values[16] = two;
				if (values[44] == 0) {
					GameState.partData[14] = one;
					GameState.partData[15] = two;
					break;
				}
				GameState.partData[52] = one;
				GameState.partData[53] = two;
				break;
			}
			case 4: {
				values[27] = one;
				values[28] = two;
				if (values[44] == 0) {
					GameState.partData[26] = one;
					GameState.partData[27] = two;
					break;
				}
				GameState.partData[64] = one;
				GameState.partData[65] = two;
				break;
			}
			case 5: {
				values[25] = one;
				values[26] = two;
				if (values[44] == 0) {
					GameState.partData[24] = one;
					GameState.partData[25] = two;
					break;
				}
				GameState.partData[62] = one;
				GameState.partData[63] = two;
				break;
			}
			case 6: {
				values[29] = one;
				values[30] = two;
				if (values[44] == 0) {
					GameState.partData[28] = one;
					GameState.partData[29] = two;
					break;
				}
				GameState.partData[66] = one;
				GameState.partData[67] = two;
				break;
			}
			case 7: {
				values[1] = one;
				values[2] = two;
				if (values[44] == 0) {
					GameState.partData[0] = one;
					GameState.partData[1] = two;
					break;
				}
				GameState.partData[38] = one;
				GameState.partData[39] = two;
				break;
			}
			case 8: {
				values[9] = one;
				values[10] = two;
				if (values[44] == 0) {
					GameState.partData[8] = one;
					GameState.partData[9] = two;
					break;
				}
				GameState.partData[46] = one;
				GameState.partData[47] = two;
				break;
			}
			case 9: {
				values[7] = one;
				values[8] = two;
				if (values[44] == 0) {
					GameState.partData[6] = one;
					GameState.partData[7] = two;
					break;
				}
				GameState.partData[44] = one;
				GameState.partData[45] = two;
				break;
			}
			case 10: {
				values[11] = one;
				values[12] = two;
				if (values[44] == 0) {
					GameState.partData[10] = one;
					GameState.partData[11] = two;
					break;
				}
				GameState.partData[48] = one;
				GameState.partData[49] = two;
				break;
			}
			case 11: {
				values[35] = one;
				values[36] = two;
				if (values[44] == 0) {
					GameState.partData[34] = one;
					GameState.partData[35] = two;
					break;
				}
				GameState.partData[72] = one;
				GameState.partData[73] = two;
				break;
			}
			case 12: {
				values[37] = one;
				values[38] = two;
				if (values[44] == 0) {
					GameState.partData[36] = one;
					GameState.partData[37] = two;
					break;
				}
				GameState.partData[74] = one;
				GameState.partData[75] = two;
				break;
			}
		}
	}

	/**
	 * Returns {0, values[4]}, the palette of part 0 with a zero first entry; toggleMode uses it to
	 * look up shop section 4.
	 */
	public int[] getBaseOffset() {
		int[] vals = new int[2];
		vals[0] = 0;
		vals[1] = values[4];
		return vals;
	}

	public int[] getPart(int which) {
		int[] vals = new int[2];
		// Uses the same which-to-pair mapping as setPart and returns {0, 0} for an unknown which;
		// a new array is built on every call.
		switch (which) {
			case 0:
				vals[0] = values[3];
				vals[1] = values[4];
				break;
			case 1:
				vals[0] = values[5];
				vals[1] = values[6];
				break;
			case 2:
				vals[0] = values[13];
				vals[1] = values[14];
				break;
			case 3:
				vals[0] = values[15];
				vals[1] = values[16];
				break;
			case 4:
				vals[0] = values[27];
				vals[1] = values[28];
				break;
			case 5:
				vals[0] = values[25];
				vals[1] = values[26];
				break;
			case 6:
				vals[0] = values[29];
				vals[1] = values[30];
				break;
			case 7:
				vals[0] = values[1];
				vals[1] = values[2];
				break;
			case 8:
				vals[0] = values[9];
				vals[1] = values[10];
				break;
			case 9:
				vals[0] = values[7];
				vals[1] = values[8];
				break;
			case 10:
				vals[0] = values[11];
				vals[1] = values[12];
				break;
			case 11:
				vals[0] = values[35];
				vals[1] = values[36];
				break;
			case 12:
				vals[0] = values[37];
				vals[1] = values[38];
				break;
		}
		GameDebug.logLine("cActor_Creature.h:3004:Creature_GetPart() ret: " + vals[0] + ", " + vals[1]);
		return vals;
	}

	public void toggleMode() {
		// The live pairs are stored into the current block before values[44] flips, so edits are
		// kept in the block being left. loadMode then fills values from the other block and
		// rebuilds the parts.
		storeMode();
		if (values[44] == 0) {
			values[44] = 1;
		} else {
			values[44] = 0;
		}
		loadMode();
		// Of buttons 17 and 18 on screen 61, the one matching the now-active mode is disabled and
		// the other is enabled.
		if (values[44] == 0) {
			GuiElements.setButtonDisabled(61, 17, true);
			GuiElements.setButtonDisabled(61, 18, false);
		} else {
			GuiElements.setButtonDisabled(61, 17, false);
			GuiElements.setButtonDisabled(61, 18, true);
		}
		// Each shop section is re-equipped with the item matching the new pairs. Sections 0, 1, 2,
		// 3, 5 and 6 come from parts 12, 11, 5, 10, 9 and 8, and section 4 comes from
		// getBaseOffset.
		int[] parts = getPart(12);
		ShopTutorialLogic.equipItem(0, ShopTutorialLogic.findSectionItemIndex(0, parts[0], parts[1]));
		parts = getPart(11);
		ShopTutorialLogic.equipItem(1, ShopTutorialLogic.findSectionItemIndex(1, parts[0], parts[1]));
		int[] itr = getPart(5);
		ShopTutorialLogic.equipItem(2, ShopTutorialLogic.findSectionItemIndex(2, itr[0], itr[1]));
		parts = getPart(10);
		ShopTutorialLogic.equipItem(3, ShopTutorialLogic.findSectionItemIndex(3, parts[0], parts[1]));
		parts = getPart(9);
		ShopTutorialLogic.equipItem(5, ShopTutorialLogic.findSectionItemIndex(5, parts[0], parts[1]));
		parts = getPart(8);
		ShopTutorialLogic.equipItem(6, ShopTutorialLogic.findSectionItemIndex(6, parts[0], parts[1]));
		parts = getBaseOffset();
		ShopTutorialLogic.equipItem(4, ShopTutorialLogic.findSectionItemIndex(4, parts[0], parts[1]));
		// Section 7 is looked up by GameState.selectedCat with 0 as the second value, not by a
		// creature pair.
		ShopTutorialLogic.equipItem(7,
				ShopTutorialLogic.findSectionItemIndex(7, GameState.selectedCat, 0));
		// The mode change in values[44] is persisted together with the rest.
		saveValues();
	}

	public void loadMode() {
		// Copies entries 0-37 or 38-75 of partData into values[1..38] by values[44], then
		// setupParts rebuilds the renderers. Parts that have not been activated still stay hidden.
		if (values[44] == 0) {
			values[1] = GameState.partData[0];
			values[2] = GameState.partData[1];
			values[3] = GameState.partData[2];
			values[4] = GameState.partData[3];
			values[5] = GameState.partData[4];
			values[6] = GameState.partData[5];
			values[7] = GameState.partData[6];
			values[8] = GameState.partData[7];
			values[9] = GameState.partData[8];
			values[10] = GameState.partData[9];
			values[11] = GameState.partData[10];
			values[12] = GameState.partData[11];
			values[13] = GameState.partData[12];
			values[14] = GameState.partData[13];
			values[15] = GameState.partData[14];
			values[16] = GameState.partData[15];
			values[17] = GameState.partData[16];
			values[18] = GameState.partData[17];
			values[19] = GameState.partData[18];
			values[20] = GameState.partData[19];
			values[21] = GameState.partData[20];
			values[22] = GameState.partData[21];
			values[23] = GameState.partData[22];
			values[24] = GameState.partData[23];
			values[25] = GameState.partData[24];
			values[26] = GameState.partData[25];
			values[27] = GameState.partData[26];
			values[28] = GameState.partData[27];
			values[29] = GameState.partData[28];
			values[30] = GameState.partData[29];
			values[31] = GameState.partData[30];
			values[32] = GameState.partData[31];
			values[33] = GameState.partData[32];
			values[34] = GameState.partData[33];
			values[35] = GameState.partData[34];
			values[36] = GameState.partData[35];
			values[37] = GameState.partData[36];
			values[38] = GameState.partData[37];
		} else {
			values[1] = GameState.partData[38];
			values[2] = GameState.partData[39];
			values[3] = GameState.partData[40];
			values[4] = GameState.partData[41];
			values[5] = GameState.partData[42];
			values[6] = GameState.partData[43];
			values[7] = GameState.partData[44];
			values[8] = GameState.partData[45];
			values[9] = GameState.partData[46];
			values[10] = GameState.partData[47];
			values[11] = GameState.partData[48];
			values[12] = GameState.partData[49];
			values[13] = GameState.partData[50];
			values[14] = GameState.partData[51];
			values[15] = GameState.partData[52];
			values[16] = GameState.partData[53];
			values[17] = GameState.partData[54];
			values[18] = GameState.partData[55];
			values[19] = GameState.partData[56];
			values[20] = GameState.partData[57];
			values[21] = GameState.partData[58];
			values[22] = GameState.partData[59];
			values[23] = GameState.partData[60];
			values[24] = GameState.partData[61];
			values[25] = GameState.partData[62];
			values[26] = GameState.partData[63];
			values[27] = GameState.partData[64];
			values[28] = GameState.partData[65];
			values[29] = GameState.partData[66];
			values[30] = GameState.partData[67];
			values[31] = GameState.partData[68];
			values[32] = GameState.partData[69];
			values[33] = GameState.partData[70];
			values[34] = GameState.partData[71];
			values[35] = GameState.partData[72];
			values[36] = GameState.partData[73];
			values[37] = GameState.partData[74];
			values[38] = GameState.partData[75];
		}
		setupParts();
	}

	public void storeMode() {
		// The reverse of loadMode: values[1..38] go into the block values[44] selects, and then
		// everything is saved.
		if (values[44] == 0) {
			GameState.partData[0] = values[1];
			GameState.partData[1] = values[2];
			GameState.partData[2] = values[3];
			GameState.partData[3] = values[4];
			GameState.partData[4] = values[5];
			GameState.partData[5] = values[6];
			GameState.partData[6] = values[7];
			GameState.partData[7] = values[8];
			GameState.partData[8] = values[9];
			GameState.partData[9] = values[10];
			GameState.partData[10] = values[11];
			GameState.partData[11] = values[12];
			GameState.partData[12] = values[13];
			GameState.partData[13] = values[14];
			GameState.partData[14] = values[15];
			GameState.partData[15] = values[16];
			GameState.partData[16] = values[17];
			GameState.partData[17] = values[18];
			GameState.partData[18] = values[19];
			GameState.partData[19] = values[20];
			GameState.partData[20] = values[21];
			GameState.partData[21] = values[22];
			GameState.partData[22] = values[23];
			GameState.partData[23] = values[24];
			GameState.partData[24] = values[25];
			GameState.partData[25] = values[26];
			GameState.partData[26] = values[27];
			GameState.partData[27] = values[28];
			GameState.partData[28] = values[29];
			GameState.partData[29] = values[30];
			GameState.partData[30] = values[31];
			GameState.partData[31] = values[32];
			GameState.partData[32] = values[33];
			GameState.partData[33] = values[34];
			GameState.partData[34] = values[35];
			GameState.partData[35] = values[36];
			GameState.partData[36] = values[37];
			GameState.partData[37] = values[38];
		} else {
			GameState.partData[38] = values[1];
			GameState.partData[39] = values[2];
			GameState.partData[40] = values[3];
			GameState.partData[41] = values[4];
			GameState.partData[42] = values[5];
			GameState.partData[43] = values[6];
			GameState.partData[44] = values[7];
			GameState.partData[45] = values[8];
			GameState.partData[46] = values[9];
			GameState.partData[47] = values[10];
			GameState.partData[48] = values[11];
			GameState.partData[49] = values[12];
			GameState.partData[50] = values[13];
			GameState.partData[51] = values[14];
			GameState.partData[52] = values[15];
			GameState.partData[53] = values[16];
			GameState.partData[54] = values[17];
			GameState.partData[55] = values[18];
			GameState.partData[56] = values[19];
			GameState.partData[57] = values[20];
			GameState.partData[58] = values[21];
			GameState.partData[59] = values[22];
			GameState.partData[60] = values[23];
			GameState.partData[61] = values[24];
			GameState.partData[62] = values[25];
			GameState.partData[63] = values[26];
			GameState.partData[64] = values[27];
			GameState.partData[65] = values[28];
			GameState.partData[66] = values[29];
			GameState.partData[67] = values[30];
			GameState.partData[68] = values[31];
			GameState.partData[69] = values[32];
			GameState.partData[70] = values[33];
			GameState.partData[71] = values[34];
			GameState.partData[72] = values[35];
			GameState.partData[73] = values[36];
			GameState.partData[74] = values[37];
			GameState.partData[75] = values[38];
		}
		saveValues();
	}

	public static CreatureActor createActor(int slotId) {
		// init has no case for kind 43, so the null args array is never read; a slot id of -1
		// leaves the actor in no list.
		return newActor(43, slotId, null);
	}

	/**
	 * Builds a kind 43 actor in slotId and fills its 9-entry values array from the flags and
	 * numbers given; the actor is also left in spawned.
	 */
	public static CreatureActor spawn(int posX, int posY, int sortKey, int spriteSet,
			int spriteId, boolean isEffect, int slotId, int offsetX, int offsetY,
			boolean isLooping, int lifetimeOrThreshold, int duration, boolean hasLifetime,
			boolean useSprite, int spriteIndex, boolean offsetEnabled) {
		spawned = createActor(slotId);
		spawned.posX = posX;
		spawned.posY = posY;
		spawned.sortKey = sortKey;
		// Effect actors start with elapsed at 1 and others at 0.
		spawned.elapsed = isEffect ? 1 : 0;
		// Layout: 0 sprite set, 1 sprite or frame id, 2 looping, 3 use a FrameRenderer, 4 duration
		// in ms, 5 hasLifetime, 6 lifetimeOrThreshold, 7 end with the animation, 8 follow the
		// creature position.
		spawned.values = new int[9];
		spawned.values[2] = isLooping ? 1 : 0;
		spawned.values[1] = spriteId;
		spawned.values[0] = spriteSet;
		spawned.values[3] = isEffect ? 1 : 0;
		spawned.values[4] = duration;
		spawned.values[5] = hasLifetime ? 1 : 0;
		spawned.values[6] = lifetimeOrThreshold;
		spawned.values[7] = useSprite ? 1 : 0;
		spawned.values[8] = offsetEnabled ? 1 : 0;
		// A FrameRenderer is made only for effects; otherwise drawMovement draws frame values[1]
		// of spriteBank[values[0]] directly.
		if (spawned.values[3] > 0) {
			spawned.sprite = new FrameRenderer(GameState.spriteBank[spriteSet], spawned.posX, spawned.posY);
			spawned.sprite.setAnimation(spriteId, spriteIndex);
		}
		spawned.offsetX = offsetX;
		spawned.offsetY = offsetY;
		// The starting screen position is posX/posY plus the offset, without the origin that
		// computeScreenPos subtracts.
		spawned.screenX = spawned.posX;
		spawned.screenY = spawned.posY;
		spawned.screenX += spawned.offsetX;
		spawned.screenY += spawned.offsetY;
		return spawned;
	}

	void updateMovement() {
		if (values[2] > 0) {
		}
		// An animated actor with values[7] set is removed when its animation reports done. Any
		// other actor with a positive duration is removed once elapsed passes it; with neither, it
		// stays until unlinked from outside.
		if (values[3] > 0 && values[7] > 0) {
			if (sprite.isDone()) {
				unlink();
			}
		} else if (values[4] > 0) {
			// With duration 100 and 40 ms frames, elapsed goes 0, 40, 80, 120, so the actor
			// unlinks on the third update.
			elapsed += GameLoopBase.frameDeltaMs;
			if (elapsed > values[4]) {
				unlink();
			}
		}
		// With values[8] set, the screen position is rebuilt each update from posX/posY minus the
		// FrameRenderer origin, plus the fixed offset.
		if (values[8] != 0) {
			computeScreenPos();
			screenX += offsetX;
			screenY += offsetY;
		}
		// The renderer's position is synced here and again in drawMovement, so a position change
		// made between the two calls is still drawn.
		if (values[3] > 0) {
			sprite.setPosition(screenX, screenY);
		}
	}

	void drawMovement() {
		if (values[3] > 0) {
			sprite.setPosition(screenX, screenY);
			sprite.render();
		} else {
			// Frame values[1] of spriteBank[values[0]] is drawn with flags 0, so this path never
			// mirrors.
			GameState.spriteBank[values[0]].drawFrame(GameLoopBase.currentGraphics, values[1], screenX,
					screenY, 0);
		}
	}

	public static CreatureActor newActor(int typeId, int initOption, int[] params) {
		CreatureActor actor = new CreatureActor();
		// kind is set before init, which sets it again and runs the kind-specific setup from
		// params.
		actor.kind = typeId;
		actor.init(typeId, params);
		// Only a slot id of 0 or more inserts the actor, and it must be below 8 to fit the slot
		// arrays; -1 returns a detached actor.
		if (initOption > -1) {
			addToSlot(actor, initOption);
		}
		return actor;
	}

}
