/*
 * Keeps each live world object in two structures at once. The first is a doubly linked list sorted
 * by getSortOrder, normally the y coordinate. The second is a byte grid of 128-pixel cells, whose
 * entries chain the nodes sharing a cell through pool slots. insert and remove update the pool,
 * the count, the cell chain and the list together, and updatePosition keeps both structures in
 * step when a node moves. Positions are packed fixed-point longs from AppTHQswfb, at 2048 units to
 * a pixel and 262144 to a cell. destroy also settles Actor's static counters for several node
 * types, and collision checks walk a single cell's chain.
 */
package com.solsaria.swfplayer;

class SpatialNode {
    /**
     * Row-major grid with gridWidth entries per row. A negative byte is the negated pool slot of
     * the first node in that cell, and zero or above means the cell is empty.
     */
    static byte[] cells;
    static int nodeCount;
    static SpatialNode head;
    static int activeSlots;
    static int zeroSlots;
    /**
     * Index 0 is never handed out, so a stored slot is always negative and 64 nodes fit.
     */
    private static SpatialNode[] pool;
    private static byte nextPoolSlot;
    /**
     * True between activate and deactivate. getNext and getPrev skip nodes where it is false.
     */
    boolean linked;
    long position;
    byte poolSlot;
    boolean collidable;
    private SpatialNode prev;
    private SpatialNode next;
    /**
     * Negated pool slot of the next node in the same cell, or 0 at the end of the chain.
     */
    private byte linkIndex;
    /**
     * Three values, -1 when empty, filled and scanned from index 2 down to 0.
     */
    public int[] slots;
    int priority;
    protected int type;

    static {
        pool = new SpatialNode[65];
        nextPoolSlot = (byte) 1;
    }

    SpatialNode(int type) {
        this.slots = new int[3];
        this.priority = 1;
        this.type = type;
        // Passing false and type -1 empties all slots without touching any counter.
        resetSlots(false, -1);
    }

    static final int toFixed(int pixels) {
        // One pixel is 2048 fixed units, so 3 pixels give 6144. The product stays within int only
        // for magnitudes below 8192 pixels.
        return (262144 * pixels) / 128;
    }

    static final int screenX(long position) {
        // The result is in pixels relative to gridOriginX.
        return toPixel(AppTHQswfb.unpackX(position)) - AppTHQswfb.gridOriginX;
    }

    static final long packPosition(int gridX, int gridY) {
        return AppTHQswfb.pack(cellCenter(gridX), cellCenter(gridY));
    }

    static final SpatialNode nodeAt(byte negatedSlot) {
        return pool[-negatedSlot];
    }

    static final void releaseAll() {
        // Each destroy unlinks the head and moves head forward, so the loop ends when the list is
        // empty. destroy(true) skips the sound events and the type-18 score handling.
        while (head != null) {
            head.destroy(true);
        }
    }

    private static final void setGridSlot(int gridX, int gridY, byte slot) {
        // Callers must pass in-bounds coordinates, because only nodeInCell checks inBounds.
        cells[(AppTHQswfb.gridWidth * gridY) + gridX] = slot;
    }

    static final void insert(SpatialNode spatialNode) {
        // A slot is freed first when 64 nodes exist. The node then claims a pool slot, joins its
        // cell chain and the sorted list from head, and only after that is marked linked.
        reclaimIfFull();
        assignPoolSlot(spatialNode);
        nodeCount++;
        placeInGrid(spatialNode);
        insertSorted(spatialNode, null, head);
        spatialNode.activate();
    }

    private static final void detachFromCell(SpatialNode node, int gridX, int gridY) {
        // Walks the chain looking for node, then splices it out by pointing the cell, or node's
        // predecessor, at node's successor.
        SpatialNode headNode = nodeInCell(gridX, gridY);
        if (headNode != null) {
            SpatialNode prevNode = null;
            while (headNode != node && headNode != null) {
                SpatialNode nextNode = headNode.getLinkedNode();
                prevNode = headNode;
                headNode = nextNode;
            }
            if (prevNode == null) {
                setGridSlot(gridX, gridY, node.getLinkIndex());
            } else {
                prevNode.setLinkIndex(node.getLinkIndex());
            }
            node.setLinkIndex((byte) 0);
            node.onCellChanged(gridX, gridY);
        }
    }

    /**
     * Takes the node's previous position. When that cell differs from the cell of the current
     * position, the node is detached from the old cell and pushed onto the current one.
     */
    static final void moveTo(SpatialNode node, long position) {
        int newGridX = toGrid(AppTHQswfb.unpackX(position));
        int oldGridX = node.getGridX();
        int newGridY = toGrid(AppTHQswfb.unpackY(position));
        int oldGridY = node.getGridY();
        if (oldGridX != newGridX || oldGridY != newGridY) {
            detachFromCell(node, newGridX, newGridY);
            placeInGrid(node);
        }
    }

    private static final void linkPair(SpatialNode a, SpatialNode b) {
        if (a != null) {
            a.setNext(b);
        }
        if (b != null) {
            b.setPrev(a);
        }
    }

    /**
     * Walks forward from nextNode past smaller orders, then back past larger ones, so a start near
     * the right spot costs few steps. Inserting order 25 from head into 10, 20, 30 stops at 30 and
     * links 20, 25, 30. A node left with no predecessor becomes head.
     */
    static final void insertSorted(SpatialNode node, SpatialNode prevNode, SpatialNode nextNode) {
        int order = node.getSortOrder();
        SpatialNode curNode = nextNode;
        SpatialNode curPrev = prevNode;
        while (curNode != null && curNode.getSortOrder() < order) {
            SpatialNode ahead = curNode.getNext();
            curPrev = curNode;
            curNode = ahead;
        }
        while (curPrev != null && curPrev.getSortOrder() > order) {
            SpatialNode behind = curPrev.getPrev();
            curNode = curPrev;
            curPrev = behind;
        }
        linkPair(curPrev, node);
        linkPair(node, curNode);
        if (curPrev == null) {
            head = node;
        }
    }

    static final boolean isInView(long position, int margin) {
        // Grows the view rectangle by margin on every side. Left and top are inclusive, and right
        // and bottom are exclusive.
        boolean inside = AppTHQswfb.unpackX(position) >= AppTHQswfb.viewLeft - margin && AppTHQswfb.unpackX(position) < AppTHQswfb.viewRight + margin;
        return inside && AppTHQswfb.unpackY(position) >= AppTHQswfb.viewTop - margin && AppTHQswfb.unpackY(position) < AppTHQswfb.viewBottom + margin;
    }

    static final int toPixel(int fixed) {
        // Inverse of toFixed, truncating toward zero, so 6144 gives 3. The product overflows once
        // a coordinate reaches 16777216 units, which is 64 cells.
        return fixed * 128 / 262144;
    }

    static final int screenY(long position) {
        return toPixel(AppTHQswfb.unpackY(position)) - AppTHQswfb.gridOriginY;
    }

    static final SpatialNode getHead() {
        return head;
    }

    static final void remove(SpatialNode spatialNode) {
        // Undoes insert in reverse order. deactivate clears prev but keeps next, so a walk such as
        // updateAllNodes that is standing on this node can still step forward with getNext.
        detachFromCell(spatialNode, spatialNode.getGridX(), spatialNode.getGridY());
        releasePoolSlot(spatialNode);
        nodeCount--;
        unlink(spatialNode);
        spatialNode.deactivate();
    }

    static final boolean inBounds(int gridX, int gridY) {
        return gridX >= 0 && gridX < AppTHQswfb.gridWidth && gridY >= 0 && gridY < AppTHQswfb.gridHeight;
    }

    // one grid cell spans 262144 fixed-point units; rounds toward negative infinity for negative coordinates
    static final int toGrid(int fixed) {
        return fixed >= 0 ? fixed / 262144 : (fixed / 262144) - 1;
    }

    static final SpatialNode nodeInCell(int gridX, int gridY) {
        if (!inBounds(gridX, gridY)) {
            return null;
        }
        byte value = cellValue(gridX, gridY);
        return value >= 0 ? null : nodeAt(value);
    }

    static final void updateAllNodes() {
        SpatialNode cur = head;
        while (cur != null) {
            cur.onUpdate();
            // getNext is read after onUpdate returns, so it reflects any change the hook made to
            // the list.
            cur = cur.getNext();
        }
    }

    static final void unlink(SpatialNode spatialNode) {
        if (spatialNode == head) {
            head = spatialNode.getNext();
        }
        linkPair(spatialNode.getPrev(), spatialNode.getNext());
    }

    static final boolean isOnMap(long position) {
        // In fixed units the map spans gridWidth by gridHeight cells from 0, with the upper bounds
        // excluded.
        boolean onMap = AppTHQswfb.unpackX(position) >= 0 && AppTHQswfb.unpackX(position) < AppTHQswfb.gridWidth * 262144;
        return onMap && AppTHQswfb.unpackY(position) >= 0 && AppTHQswfb.unpackY(position) < AppTHQswfb.gridHeight * 262144;
    }

    static final int cellCenter(int cell) {
        // This is the fixed-point centre of the cell, half a cell of 131072 units past its edge.
        // Cell 2 gives 655360.
        return (262144 * cell) + 131072;
    }

    private static final byte cellValue(int gridX, int gridY) {
        return cells[(AppTHQswfb.gridWidth * gridY) + gridX];
    }

    private static final void assignPoolSlot(SpatialNode spatialNode) {
        // Probes round-robin from the last slot and wraps past 64 back to 1, so every slot 1
        // through 64 is reached. The loop spins forever if all of those are taken.
        while (pool[nextPoolSlot] != null) {
            nextPoolSlot = (byte) (nextPoolSlot + 1);
            if (nextPoolSlot == 65) {
                nextPoolSlot = (byte) 1;
            }
        }
        pool[nextPoolSlot] = spatialNode;
        spatialNode.poolSlot = (byte) (-nextPoolSlot);
    }

    private static final void releasePoolSlot(SpatialNode spatialNode) {
        pool[-spatialNode.poolSlot] = null;
    }

    private static final void placeInGrid(SpatialNode spatialNode) {
        int gridX = spatialNode.getGridX();
        int gridY = spatialNode.getGridY();
        // Pushes the node onto the front of its cell's chain: the node takes the old first entry
        // as its link, and the cell takes the node's slot.
        spatialNode.setLinkIndex(cellValue(gridX, gridY));
        setGridSlot(gridX, gridY, spatialNode.poolSlot);
        spatialNode.onMoved(gridX, gridY);
    }

    private static final void reclaimIfFull() {
        // At 64 nodes, destroys the first reclaimable node in list order without effects. If none
        // can be reclaimed, nothing is freed.
        if (nodeCount >= 64) {
            SpatialNode cur = getHead();
            while (cur != null) {
                if (cur.canReclaim()) {
                    cur.destroy(true);
                    break;
                } else {
                    cur = cur.getNext();
                }
            }
        }
    }

    final void destroy(boolean skipEffect) {
        // The node leaves the world first, and then the per-type counters on Actor are settled.
        // Types other than 1, 7, 8, 13, 14, 15 and 18 need nothing more.
        remove(this);
        if (this.type == 1) {
            Actor actor = (Actor) this;
            // An enemy gives back its lane and global counts, then the counts that depend on its
            // slots, state and flag, and finally cancels its scheduled effect.
            Actor.laneEnemies[actor.lane]--;
            Actor.enemyCount--;
            if (actor.hasSlotValue(0)) {
                Actor.zeroSlotCount--;
            }
            if (actor.state == 13 || actor.state == 54) {
                Actor.chainCount--;
            }
            if (actor.aggressive) {
                Actor.aggressiveCount--;
            }
            ScheduledAction.cancel(actor.effectHandle);
            return;
        }
        if (this.type == 8) {
            Actor.shieldHealth = -1;
            // The sound event plays only when effects are wanted and enemies remain.
            if (!skipEffect && Actor.enemyCount > 0) {
                AppTHQswfb.playEvent(149, -1, true);
            }
            return;
        }
        if (this.type == 7) {
            Actor.shotCount--;
            return;
        }
        if (this.type == 15) {
            Actor.dodgeCount--;
            return;
        }
        if (this.type == 13 || this.type == 14) {
            Actor.specialCount--;
            AppTHQswfb.onNodeRemoved(this);
            // Event 150 or 151, chosen by type, plays only when the last of these specials goes
            // while enemies remain.
            if (!skipEffect && Actor.specialCount == 0 && Actor.enemyCount > 0) {
                AppTHQswfb.playEvent(this.type == 13 ? 150 : 151, -1, true);
            }
            return;
        }
        if (this.type == 18 && !skipEffect) {
            Actor actor = (Actor) this;
            // The high 16 bits of timerLimit hold the popup slot, which indexes both owner arrays;
            // baseY holds the amount in its high half and the streak, its multiplier, in its low.
            int popupSlot = actor.timerLimit >> 16;
            AppTHQswfb.slotOwnerA[popupSlot] = null;
            int amount = actor.baseY >> 16;
            AppTHQswfb.slotOwnerB[popupSlot] = null;
            // With baseY 0x00050003, amount 5 and streak 3 add 15 to the score.
            AppTHQswfb.addScore((actor.baseY & 0xFFFF) * amount);
        }
    }

    final void resetSlots(boolean clearFlag, int nodeType) {
        for (int i = 2; i >= 0; i--) {
            clearSlot(clearFlag, i, nodeType);
        }
    }

    final void clearSlot(boolean always, int slot, int nodeType) {
        // The boss's type, 8, also releases the app-level slot while phaseCounter is positive.
        if (nodeType == 8 && Actor.phaseCounter > 0) {
            AppTHQswfb.releaseSlot(slot);
        }
        if (always) {
            int oldValue = this.slots[slot];
            this.slots[slot] = -1;
            // Keeps zeroSlotCount balanced with setSlot: losing a 0 value decrements it only for
            // an enemy, type 1.
            if (oldValue == 0 && nodeType == 1) {
                Actor.zeroSlotCount--;
            }
            return;
        }
        this.slots[slot] = -1;
    }

    final void setSlot(boolean linked, int slot, int newValue, int nodeType) {
        // Mirrors clearSlot(true, ...): only a linked write of 0 on an enemy, type 1, raises
        // zeroSlotCount.
        this.slots[slot] = newValue;
        if (linked && newValue == 0 && nodeType == 1) {
            Actor.zeroSlotCount++;
        }
    }

    final boolean spawnFromSlot(int digit, boolean trigger, boolean bonusFlag) {
        int childCount = 0;
        // Returns true when any slot holds digit, whether or not a child is spawned. For an enemy,
        // type 1, the first child sits at offsetY 143 plus the parent's offsetY.
        for (int i = 2; i >= 0; i--) {
            int slotVal = this.slots[i];
            if (slotVal != -1) {
                if (slotVal == digit) {
                    // Only the first slot matching digit is cleared. Each earlier filled slot
                    // raises childCount, which stacks the child's offset 34 units further.
                    clearSlot(true, i, this.type);
                    if (trigger) {
                        // setPosition both stores the position and inserts the child into the
                        // world.
                        Actor child = new Actor(bonusFlag ? 11 : 10);
                        child.timerLimit = digit;
                        child.setPosition(this.position);
                        child.offsetY = -computeSlotOffset(childCount);
                        if (this instanceof Actor) {
                            child.offsetY += ((Actor) this).offsetY;
                        }
                        child.baseY = child.offsetY;
                    }
                    return true;
                }
                childCount++;
            }
        }
        return false;
    }

    final boolean hasOtherAt(int playerSlot, long position) {
        // Only the cell holding position is searched, so nodes in neighbouring cells are not
        // checked.
        SpatialNode cur = nodeInCell(toGrid(AppTHQswfb.unpackX(position)), toGrid(AppTHQswfb.unpackY(position)));
        while (cur != null) {
            // canInteract runs onCollide, so this search can apply hits as it goes. The base
            // onCollide always returns false.
            if (cur instanceof Actor && ((Actor) cur).slot != playerSlot && canInteract(cur, position)) {
                return true;
            }
            cur = cur.getLinkedNode();
        }
        return false;
    }

    final boolean overlaps(SpatialNode other, long selfPos, int selfRadius) {
        if (!other.linked) {
            return false;
        }
        long selfBox = getBoxSize();
        long otherBox = other.getBoxSize();
        int dx = AppTHQswfb.unpackX(other.position) - AppTHQswfb.unpackX(selfPos);
        int dy = AppTHQswfb.unpackY(other.position) - AppTHQswfb.unpackY(selfPos);
        // getBoxSize packs a box size in its x and y fields, and overlap needs centre distance
        // below the mean size on both axes. Because the base returns 0, a non-overriding node
        // never overlaps.
        int halfW = (AppTHQswfb.unpackX(selfBox) + AppTHQswfb.unpackX(otherBox)) / 2;
        int halfH = (AppTHQswfb.unpackY(selfBox) + AppTHQswfb.unpackY(otherBox)) / 2;
        return AppTHQswfb.abs(dx) < halfW && AppTHQswfb.abs(dy) < halfH;
    }

    final void setLinkIndex(byte b) {
        this.linkIndex = b;
    }

    /**
     * Spawns a child for each filled slot in turn and clears it. The linked flag selects the bonus
     * child type.
     */
    final void releaseSlots(boolean linked) {
        for (int i = 2; i >= 0; i--) {
            int slotVal = this.slots[i];
            if (slotVal != -1) {
                spawnFromSlot(slotVal, true, linked);
            }
        }
    }

    final boolean canInteract(SpatialNode other, long selfPos) {
        if (!other.isCollidable()) {
            return false;
        }
        if (overlaps(other, selfPos, 0)) {
            return onCollide(other);
        }
        return false;
    }

    final SpatialNode getPrev() {
        if (this.prev == null) {
            return null;
        }
        // Recurses past unlinked nodes, so a deactivated neighbour still reachable through prev is
        // skipped.
        return this.prev.linked ? this.prev : this.prev.getPrev();
    }

    void onMoved(int gridX, int gridY) {
    }

    final void setPosition(long position) {
        // On a node not yet linked, updatePosition only stores the position, and insert then
        // registers the node.
        updatePosition(position);
        insert(this);
    }

    final void setNext(SpatialNode spatialNode) {
        this.next = spatialNode;
    }

    final SpatialNode getNext() {
        if (this.next == null) {
            return null;
        }
        return this.next.linked ? this.next : this.next.getNext();
    }

    void onCellChanged(int gridX, int gridY) {
    }

    final void updatePosition(long position) {
        // An unchanged position does nothing. A linked node is re-sorted before its cell is fixed,
        // and moveTo is given the old position.
        if (this.position != position) {
            long oldPos = this.position;
            this.position = position;
            if (this.linked) {
                fixOrder();
                moveTo(this, oldPos);
            }
        }
    }

    final void setPrev(SpatialNode spatialNode) {
        this.prev = spatialNode;
    }

    final boolean hasSlotValue(int value) {
        for (int i = 2; i >= 0; i--) {
            if (this.slots[i] == value) {
                return true;
            }
        }
        return false;
    }

    final int getGridX() {
        return toGrid(AppTHQswfb.unpackX(this.position));
    }

    final void addSlot(int value) {
        for (int i = 2; i >= 0; i--) {
            if (this.slots[i] == -1) {
                setSlot(true, i, value, this.type);
                return;
            }
        }
    }

    boolean onCollide(SpatialNode other) {
        // Handles a shot against a hero or an enemy in either argument order. A shot whose
        // isTarget is set never hits a hero, and the method always returns false.
        if (this.collidable && other.collidable) {
            if (other.type == 0) {
                if (this.type == 7 && !((Actor) this).isTarget) {
                    Actor.shotHitsHero((Actor) other, (Actor) this);
                }
            } else if (other.type == 1) {
                if (this.type == 7) {
                    Actor.shotHitsEnemy((Actor) other, (Actor) this);
                }
            } else if (other.type == 7) {
                if (this.type == 0 && !((Actor) other).isTarget) {
                    Actor.shotHitsHero((Actor) this, (Actor) other);
                } else if (this.type == 1) {
                    Actor.shotHitsEnemy((Actor) this, (Actor) other);
                }
            }
        }
        return false;
    }

    final int getGridY() {
        return toGrid(AppTHQswfb.unpackY(this.position));
    }

    final int computeSlotOffset(int index) {
        int baseOffset;
        switch (this.type) {
            case 0:
                baseOffset = -120;
                break;
            case 1:
                baseOffset = -124;
                break;
            case 8:
                baseOffset = -AppTHQswfb.bonusOffset;
                break;
            case 14:
                return -72;
            case 15:
                baseOffset = -72;
                break;
            case 16:
                return 0;
            default:
                baseOffset = -45;
                break;
        }
        // (31 * 5) / 8 is 19 in integer arithmetic. For type 0 with index 1, this gives -120 - 19 -
        // 34 = -173. Types 14 and 16 return fixed values without the per-index step.
        return (baseOffset - ((31 * 5) / 8)) - (index * 34);
    }

    final SpatialNode getLinkedNode() {
        return this.linkIndex >= 0 ? null : nodeAt(this.linkIndex);
    }

    final byte getLinkIndex() {
        return this.linkIndex;
    }

    final void activate() {
        this.linked = true;
        onActivate();
    }

    final void deactivate() {
        this.linked = false;
        this.prev = null;
        onDeactivate();
    }

    protected final void fixOrder() {
        SpatialNode prevNode = getPrev();
        SpatialNode nextNode = getNext();
        int order = getSortOrder();
        // When the node is already in order against both neighbours, nothing moves. Otherwise
        // re-insertion starts from the old neighbours, so a small move costs few steps.
        if ((nextNode == null || nextNode.getSortOrder() >= order) && (prevNode == null || prevNode.getSortOrder() <= order)) {
            return;
        }
        unlink(this);
        insertSorted(this, prevNode, nextNode);
    }

    final boolean isPickup() {
        return this.type >= 2 && this.type <= 5;
    }

    final void countSlots() {
        // Results go to the shared statics zeroSlots and activeSlots, which each call overwrites.
        zeroSlots = 0;
        activeSlots = 0;
        for (int i = 2; i >= 0; i--) {
            int slotVal = this.slots[i];
            if (slotVal == 0) {
                zeroSlots++;
            } else if (slotVal != -1) {
                activeSlots++;
            }
        }
    }

    final int getActiveSlot() {
        // Returns the filled slot with the highest index, or -1 when all are empty.
        for (int i = 2; i >= 0; i--) {
            int slotVal = this.slots[i];
            if (slotVal != -1) {
                return slotVal;
            }
        }
        return -1;
    }

    boolean isCollidable() {
        return this.collidable;
    }

    long getBoxSize() {
        return 0;
    }

    boolean canReclaim() {
        return false;
    }

    void onActivate() {
        // Runs on every activate, so any collidable value set before insert is cleared here.
        this.collidable = false;
    }

    void onDeactivate() {
    }

    int getSortOrder() {
        // Type 18 sorts as Integer.MAX_VALUE, after every node whose y is smaller. Other nodes
        // sort by y.
        return this.type == 18 ? Integer.MAX_VALUE : AppTHQswfb.unpackY(this.position);
    }

    void onUpdate() {
    }
}
