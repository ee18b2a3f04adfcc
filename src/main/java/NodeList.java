/**
 * A doubly linked list of Piece nodes whose head, tail and size are kept in step by every insert
 * and removal, plus a cursor that the search methods leave where they stopped. mode decides how
 * nodes get their icons, positions and painting, and owner's selectedIndex marks the node that
 * layout and painting treat specially. moveNode transfers a node between two lists and renumbers
 * Piece.index on both. append and insertAt do not renumber, so updateIndices must run before
 * computeOffsets, layoutNodes or refreshNodes rely on indices.
 */
class NodeList implements LayoutConstants, ScreenConstants {
    public Piece head;
    public Piece tail;
    public int size;
    /**
     * Snapshot written only by saveSize.
     */
    public int savedSize;
    /**
     * Must be set before layoutNodes runs, and before refreshNodes runs in mode 0, because both
     * read its selectedIndex.
     */
    public Cursor owner;
    /**
     * Left by the search methods on the position where they stopped; its value after a failed
     * search depends on the method.
     */
    public int cursor;
    /**
     * 0 lays nodes across screenWidth with a gap after the selected node, 2 runs backward across
     * the width, and other values run along screenHeight, forward for 1 and backward otherwise;
     * refreshEdges treats 4 specially.
     */
    public int mode;
    public boolean dirty;
    public NodeList() {}
    public final int getSize() {
        return size;
    }
    public final int getSavedSize() {
        return savedSize;
    }
    /**
     * A null piece is ignored. An empty list is detected through head, and a piece that becomes
     * the only node has both links cleared.
     */
    public void append(Piece piece) {
        if (piece == null) {
            return;
        }
        if (head != null) {
            piece.prev = tail;
            tail.next = piece;
            tail = piece;
        } else {
            tail = piece;
            head = piece;
            piece.next = null;
            piece.prev = null;
        }
        size++;
    }
    /**
     * Builds an undimmed piece with icon offset 0 and its icon set for the current mode, then
     * appends it.
     */
    public void addEntry(int kind, int variant) {
        Piece piece = new Piece();
        piece.kind = kind;
        piece.variant = variant;
        piece.dimmed = false;
        piece.iconOffset = 0;
        piece.updateIcon(mode);
        append(piece);
    }
    /**
     * Like addEntry, but the piece starts at the coordinates GuiElements.getElementField returns
     * for fields 2 and 3 and is placed at pos through insertAt.
     */
    public void insertEntry(int kind, int variant, int pos) {
        Piece piece = new Piece();
        piece.kind = kind;
        piece.variant = variant;
        piece.dimmed = false;
        piece.iconOffset = 0;
        piece.updateIcon(mode);
        piece.setPosition(GuiElements.getElementField(10, 19, 2), GuiElements.getElementField(10, 19, 3));
        insertAt(piece, pos);
    }
    /**
     * The index is clamped: 0 or less goes to the head, size or more to the tail, and otherwise
     * the walk stops on the node before index. Example: size 4, index 2 walks one step to node 1
     * and links the piece after it, at position 2.
     */
    public void insertAt(Piece piece, int index) {
        piece.updateIcon(mode);
        if (size == 0) {
            append(piece);
            return;
        }
        if (index <= 0) {
            piece.next = head;
            head.prev = piece;
            head = piece;
            size++;
        } else if (index >= size) {
            append(piece);
        } else {
            Piece node = head;
            while (index > 1) {
                index--;
                node = node.next;
            }
            Piece nextPiece = node.next;
            piece.prev = node;
            node.next = piece;
            piece.next = nextPiece;
            nextPiece.prev = piece;
            size++;
        }
    }
    /**
     * Out-of-range indices clamp rather than fail: a negative index gives head and size or more
     * gives tail; only an empty list returns null.
     */
    public Piece getNodeAt(int index) {
        if (size == 0) {
            return null;
        }
        if (index <= 0) {
            return head;
        }
        if (index >= size) {
            return tail;
        }
        Piece node = head;
        for (; index > 0; index--) {
            node = node.next;
        }
        return node;
    }
    /**
     * Unlinks the node at the clamped fromIndex, then links it into to with the same clamping as
     * insertAt, adjusting both sizes. from.size drops before to is examined, so a move within one
     * list sees the shortened list.
     */
    public static void moveNode(NodeList from, int fromIndex, NodeList to, int toIndex) {
        Piece piece = from.getNodeAt(fromIndex);
        if (piece == null) {
            return;
        }
        if (piece.prev == null) {
            if (piece.next == null) {
                from.head = null;
                from.tail = null;
            } else {
                from.head = piece.next;
                piece.next.prev = null;
                piece.next = null;
            }
        } else if (piece.next == null) {
            piece.prev.next = null;
            from.tail = piece.prev;
            piece.prev = null;
        } else {
            piece.prev.next = piece.next;
            piece.next.prev = piece.prev;
            piece.prev = null;
            piece.next = null;
        }
        from.size--;
        // Only pieces landing in GameState.discardList get a random icon offset from
        // GameDebug.randomRange(0, 4) before the icon is refreshed for the target list's mode.
        if (to == GameState.discardList) {
            piece.iconOffset = GameDebug.randomRange(0, 4);
        }
        piece.updateIcon(to.mode);
        // Each unlink branch above leaves both links of piece null, so the empty-target case needs
        // no reset.
        if (to.size == 0) {
            to.head = piece;
            to.tail = piece;
        } else if (toIndex <= 0) {
            piece.next = to.head;
            to.head.prev = piece;
            to.head = piece;
        } else if (toIndex >= to.size) {
            piece.prev = to.tail;
            to.tail.next = piece;
            to.tail = piece;
        } else {
            Piece node = to.head;
            while (toIndex > 1) {
                toIndex--;
                node = node.next;
            }
            Piece nextPiece = node.next;
            piece.prev = node;
            node.next = piece;
            piece.next = nextPiece;
            nextPiece.prev = piece;
        }
        to.size++;
        // Both lists are renumbered so that Piece.index matches positions again.
        from.updateIndices();
        to.updateIndices();
    }
    /**
     * Searches from pos to the tail, then wraps from the head up to pos - 1, for an undimmed node
     * of kind id; when flag is set the node's state must also be above 0. pos may equal size,
     * which getNodeAt clamps to the tail. On failure cursor ends equal to pos.
     */
    public boolean hasIdAt(int id, int pos, boolean flag) {
        if (pos < 0 || pos > size) {
            return false;
        }
        Piece start = getNodeAt(pos);
        cursor = pos;
        for (; start != null; start = start.next) {
            if (flag ? sameValue(start.kind, id) && start.state > 0 && !start.dimmed : sameValue(start.kind, id) && !start.dimmed) {
                return true;
            }
            cursor++;
        }
        Piece node = head;
        cursor = 0;
        for (; node != null && cursor < pos; node = node.next) {
            if (flag ? sameValue(node.kind, id) && node.state > 0 && !node.dimmed : sameValue(node.kind, id) && !node.dimmed) {
                return true;
            }
            cursor++;
        }
        return false;
    }
    /**
     * Same wrap-around search as hasIdAt, matching variant instead of kind.
     */
    public boolean hasTypeAt(int variant, int pos, boolean flag) {
        if (pos < 0 || pos > size) {
            return false;
        }
        Piece start = getNodeAt(pos);
        cursor = pos;
        for (; start != null; start = start.next) {
            if (flag ? start.variant == variant && start.state > 0 && !start.dimmed : start.variant == variant && !start.dimmed) {
                return true;
            }
            cursor++;
        }
        Piece node = head;
        cursor = 0;
        for (; node != null && cursor < pos; node = node.next) {
            if (flag ? node.variant == variant && node.state > 0 && !node.dimmed : node.variant == variant && !node.dimmed) {
                return true;
            }
            cursor++;
        }
        return false;
    }
    /**
     * As hasTypeAt, but a match must also report isCompact.
     */
    public boolean hasTypeWithFlag(int variant, int pos, boolean flag) {
        if (pos < 0 || pos > size) {
            return false;
        }
        Piece start = getNodeAt(pos);
        cursor = pos;
        for (; start != null; start = start.next) {
            if (flag ? start.variant == variant && start.isCompact() && start.state > 0 && !start.dimmed : start.variant == variant && start.isCompact() && !start.dimmed) {
                return true;
            }
            cursor++;
        }
        Piece node = head;
        cursor = 0;
        for (; node != null && cursor < pos; node = node.next) {
            if (flag ? node.variant == variant && node.isCompact() && node.state > 0 && !node.dimmed : node.variant == variant && node.isCompact() && !node.dimmed) {
                return true;
            }
            cursor++;
        }
        return false;
    }
    /**
     * Counts up to the first node equal to piece. When none is equal the result is size - 1, and
     * -1 for an empty list; for example three nodes and no match give 2.
     */
    public int indexOf(Piece piece) {
        int i = -1;
        for (Piece node = head; node != null; node = node.next) {
            i++;
            if (node.equals(piece)) {
                break;
            }
        }
        return i;
    }
    /**
     * Plain int equality; the searches compare kinds through it.
     */
    public static boolean sameValue(int a, int b) {
        if (a == b) {
            return true;
        }
        return false;
    }
    /**
     * Finds a node with both this kind and this variant, from head to tail; cursor ends on the match.
     * With flag, dimmed nodes are skipped, as in hasMatchSorted.
     */
    public boolean hasExactMatch(int kind, int variant, boolean flag) {
        // On failure cursor ends equal to size.
        cursor = 0;
        for (Piece node = head; node != null; node = node.next) {
            if (sameValue(node.kind, kind) && node.variant == variant && (!flag || !node.dimmed)) {
                return true;
            }
            cursor++;
        }
        return false;
    }
    /**
     * Counts the nodes that are not dimmed.
     */
    public int countValid() {
        int count = 0;
        for (Piece node = head; node != null; node = node.next) {
            if (!node.dimmed) {
                count++;
            }
        }
        return count;
    }
    /**
     * Passes flag false, so dimmed nodes also count as present.
     */
    public boolean containsId(int kind, int variant) {
        return hasMatchSorted(kind, variant, false);
    }
    /**
     * Relies on the nodes being ordered by ascending variant: the scan gives up at the first
     * non-matching node whose variant is above the one sought. Kinds 13 and 14 match on kind
     * alone. Example: variants 1, 3, 5 searched for 4 stop at index 2 with cursor 2, and running
     * off the end leaves cursor at size. With flag, a dimmed match is passed over and the scan
     * goes on.
     */
    public boolean hasMatchSorted(int kind, int variant, boolean flag) {
        cursor = -1;
        Piece node = head;
        int i2 = 0;
        for (; node != null; node = node.next) {
            cursor++;
            if (sameValue(node.kind, kind) && (node.variant == variant || kind == 13 || kind == 14)) {
                if (!flag || !node.dimmed) {
                    return true;
                }
            } else if (node.variant > variant) {
                return false;
            }
        }
        cursor++;
        return false;
    }
    /**
     * Writes each node's position into Piece.index, counting from 0 at the head.
     */
    public void updateIndices() {
        Piece node = head;
        int i = 0;
        while (node != null) {
            node.index = i;
            node = node.next;
            i++;
        }
    }
    /**
     * Spreads iconOffset around the middle index. mid is size / 2, the distance from it is scaled
     * by mid / max(mid, 5), and any remainder is rounded away from the middle. Example: size 6
     * gives mid 3 and div 5; index 0 gives -9 / 5 = -1 with a remainder, so -2; index 5 gives 6 /
     * 5 = 1, so 2; index 3 gives 0.
     */
    public void computeOffsets() {
        int mid = (size >> 1) + 0;
        int div = mid;
        if (div < 5) {
            div = 5;
        }
        for (Piece node = head; node != null; node = node.next) {
            node.iconOffset = (node.index - mid) * mid / div;
            if ((node.index - mid) * mid % div != 0) {
                if (node.index < mid) {
                    node.iconOffset--;
                } else {
                    node.iconOffset++;
                }
            }
        }
    }
    /**
     * Works out the total span of the row and picks a starting coordinate i1. It then walks the
     * nodes, calling update with the running coordinate and advancing it by each following node's
     * getOffset.
     */
    public void layoutNodes() {
        Piece node = head;
        int count = getSize();
        int pos = 0;
        int i1;
        if (mode == 0) {
            int span;
            // Past five nodes, each extra node adds only 6 pixels; the alternate layout or active
            // sound narrows the span by 20.
            if (count > 5) {
                if (!GameState.altLayout && !Rules.isSoundActive()) {
                    span = Piece.itemWidth + 100 + 6 * (count - 5);
                } else {
                    span = Piece.itemWidth + 80 + 6 * (count - 5);
                }
            } else if (!GameState.altLayout && !Rules.isSoundActive()) {
                span = Piece.itemWidth + 20 * count;
            } else {
                span = Piece.itemWidth + 20 * (count - 1);
            }
            // Centres the span on the screen width, then pulls it back so it ends by 600: with
            // screenWidth 960 and span 300 the start 330 would end at 630, so it becomes 300.
            i1 = screenWidth - span >> 1;
            if (i1 + span > 600) {
                i1 = 600 - span;
            }
        } else {
            int span;
            // Past five nodes, the first four steps use slotWidth and each further step uses
            // slotHeight.
            if (count > 5) {
                span = Piece.itemWidth + Piece.slotWidth * 4 + Piece.slotHeight * (count - 5);
            } else {
                span = Piece.itemWidth + Piece.slotWidth * (count - 1);
            }
            // Mode 2 starts near the far end of the width and moves backward; mode 1 starts near
            // the start of the height and moves forward; other modes start near its far end and
            // move backward.
            if (mode == 2) {
                i1 = (screenWidth + span >> 1) - (Piece.itemWidth >> 1);
            } else if (mode == 1) {
                i1 = (screenHeight - span >> 1) + (Piece.itemWidth >> 2);
            } else {
                i1 = (screenHeight + span >> 1) - (Piece.itemWidth >> 2);
            }
        }
        int lastX = 0;
        int lastY = 0;
        int lastA = 0;
        int lastB = 0;
        if (node != null) {
            int x = node.x;
            int y = node.y;
        }
        while (node != null) {
            if (mode == 0 && owner.selectedIndex == node.index) {
                node.update(mode, i1, owner.selectedIndex);
            } else {
                node.update(mode, i1, owner.selectedIndex);
            }
            node = node.next;
            if (node == null) continue;
            // In mode 0 the node right after the selected one gets a fixed 45-pixel step instead
            // of its getOffset.
            if (mode == 0 && node.index == owner.selectedIndex + 1) {
                i1 += 45;
                continue;
            }
            // Modes 0 and 1 advance forward and the rest step back, matching where i1 began.
            if (mode == 0 || mode == 1) {
                i1 += node.getOffset(owner.selectedIndex, count, mode == 0);
                continue;
            }
            i1 -= node.getOffset(owner.selectedIndex, count, mode == 0);
        }
    }
    /**
     * With flag false, only non-animating nodes in modes other than 0 are painted plain. With flag
     * true, mode 0 paints every node and other modes paint only the animating ones. So a call with
     * false plus a call with true paints each node once in modes other than 0.
     */
    public void refreshNodes(boolean flag) {
        for (Piece node = head; node != null; node = node.next) {
            if (mode == 0 && owner.selectedIndex == node.index) {
                if (flag) {
                    node.paintHighlighted(mode, true);
                    // The marker sprite under the selected node is drawn only when no action is
                    // pending and the node is not animating. It goes 60 pixels below the node when
                    // the alternate layout is off and layoutStyle is non-zero, and 55 below
                    // otherwise.
                    if (GameState.pendingAction == -1 && !node.animating) {
                        if (!GameState.altLayout && mode == 0 && GameState.layoutStyle != 0) {
                            Rules.drawSprite(-1, -1, 54, 9, node.x, node.y + 30 + 30);
                        } else {
                            Rules.drawSprite(-1, -1, 54, 9, node.x, node.y + 25 + 30);
                        }
                    }
                }
            } else if (flag) {
                if (mode == 0 || node.animating) {
                    node.paint(mode, true);
                }
            } else if (mode != 0 && !node.animating) {
                node.paint(mode, false);
            }
        }
    }
    /**
     * In mode 4 only the head is updated, painted and has its sprite advanced by the frame time.
     * Otherwise GameState is updated first, and the tail is updated and painted only while it is
     * moving, highlighted unless it is animating.
     */
    public void refreshEdges() {
        Piece node = head;
        if (node == null) {
            return;
        }
        if (mode == 4) {
            node.update(mode, -1, -1);
            node.paint(mode, false);
            node.sprite.advanceAnimation(GameLoopBase.frameDeltaMs);
        } else {
            GameState.updateState();
            if (tail != null && tail.moving) {
                tail.update(mode, -1, -1);
                if (tail.equals(tail) && !tail.animating) {
                    tail.paintHighlighted(mode, true);
                } else {
                    tail.paint(mode, true);
                }
            }
        }
    }
    /**
     * Re-runs updateIcon on every node so each icon follows the current mode.
     */
    public void applyMode() {
        for (Piece node = head; node != null; node = node.next) {
            node.updateIcon(mode);
        }
    }
    /**
     * Dims the first half of the list, rounded up: with five nodes, positions 0, 1 and 2 are
     * dimmed.
     */
    public void randomizeHalf() {
        int half = getSize() / 2;
        if (getSize() % 2 == 1) {
            half++;
        }
        pickRandomIndices(half);
        int first = 0;
        for (int idx = 0; idx < half; idx++) {
            Piece piece = getNodeAt(idx);
            piece.dim();
            piece.updateIcon(mode);
        }
    }
    /**
     * Marks the first half slots, shuffles the marks with count random swaps, and returns the
     * marked positions in ascending order; half must not exceed the size. Example: size 4, half 2
     * starts as 1, 1, 0, 0 and might end as 0, 1, 0, 1, giving 1 and 3.
     */
    public int[] pickRandomIndices(int half) {
        int count = getSize();
        int[] flags = new int[count];
        int[] picks = new int[half];
        int zero1 = 0;
        int zero2 = 0;
        int zero3 = 0;
        int pickPos = 0;
        for (int idx = 0; idx < half; idx++) {
            flags[idx] = 1;
        }
        for (int idx = half; idx < count; idx++) {
            flags[idx] = 0;
        }
        for (int idx = 0; idx < count; idx++) {
            int first = GameDebug.randomRange(0, count);
            int second = GameDebug.randomRange(0, count);
            int tmp = flags[first];
            flags[first] = flags[second];
            flags[second] = tmp;
        }
        for (int idx = 0; idx < count; idx++) {
            if (flags[idx] == 1) {
                picks[pickPos] = idx;
                pickPos++;
            }
        }
        return picks;
    }
    /**
     * Dims every node; resetNodes undoes it.
     */
    public void blockAll() {
        for (Piece node = head; node != null; node = node.next) {
            node.dim();
            node.updateIcon(mode);
        }
    }
    /**
     * Reverses blockAll: undims each node and refreshes its icon.
     */
    public void resetNodes() {
        for (Piece node = head; node != null; node = node.next) {
            node.undim();
            node.updateIcon(mode);
        }
    }
    /**
     * Only the first node that reports isLarge gets a new random kind; the loop stops there.
     */
    public void updateMatching() {
        for (Piece node = head; node != null; node = node.next) {
            if (node.isLarge()) {
                node.randomizeKind();
                node.updateIcon(mode);
                break;
            }
        }
    }
    /**
     * Records the current size for getSavedSize.
     */
    public void saveSize() {
        savedSize = size;
    }
}
