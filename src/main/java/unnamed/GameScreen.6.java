package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas {
    private static final int[] scratchA = new int[4];
    private static final int[] scratchB = new int[4];
    private static final int[] scratchC = new int[2];
    private static RandomSource matrixStack = new RandomSource();
    private static int frameTick;
    private static short[] sinTable;
    private static short[] curveIndexTable;
    private static final int curveScale = HashUtil.combine(65536, HashUtil.mix(131, 4194304));
    private static int frameCounter;
    private static int centerScaleY;
    private static final short[] keyRowA = {293, 292, 291, 290, 288, 294, 295, 296, 297};
    private static final short[] frameRow1 = {243, 236, 229, 222, 278, 250, 257, 264, 271};
    private static final short[] downKeyCodes = {240, 233, 226, 219, 275, 247, 254, 261, 268};
    private static final short[] frameRow3 = {242, 235, 228, 221, 277, 249, 256, 263, 270};
    private static final short[] fireKeyCodes = {238, 231, 224, 217, 273, 245, 252, 259, 266};
    private static final short[] extraKeyCodes = {282, 281, 280, 279, 287, 283, 284, 285, 286};
    private static final int[][] colorTable = {{7708660, 7052529, 6133742, 5870828, 5738467, 5474519}, {7183592, 6723040, 6656224, 5867226, 4815573, 3828937}, {15705993, 15048327, 14062983, 12880775, 11436680, 10518150}};
    private int accumulatedTime;
    private Image backImage;
    private int[] cellX;
    private int[] cellY;
    private int baseLevel;
    private short[] cellFlagValues;
    private int cursorPos;
    private int selectedIndex = -1;
    private int hoverIndex = -1;
    private Image backLayer;
    private Image cursorImage;
    private int nearestEffect = 0;
    private int delayCounter = 0;
    private int[] limits = null;
    private int cellWidth;
    private int cellWidth2;
    private int bodyDistance;
    private int bottom;
    private int pendingAction = 0;
    private Sprite cardWidget;
    private Sprite buttonFire;
    private static int resetCounter;
    private int currentState;
    private boolean gameOver;
    private Body activeCell;
    private int mode;
    private byte columns;
    private byte flags;
    private int hintX2;
    private int hintCell;
    private int bottomBound;
    private int hintCol;
    private int[] pointBuffer = new int[4];
    private Body player;
    private Body[] bodies;
    private int[][] gridCells;
    private Body[] karts;
    private Body[] bonusSprites;
    private int bestLapScore;
    private int deadline;
    private TrackData track;
    private int[] pieceLeftBounds;
    private int[] pieceRightBounds;
    private short[] groups;
    private byte[] frameBytes;
    private boolean[] flagArray;
    private int inputMask;
    private int finishFlag;
    private boolean mirrored = false;
    private Sprite bonusEffect;
    private boolean hasBonus;
    private int idleDelay;
    private int currentRows;
    private int extraCount;
    private int bonusLevel;
    private int pushCount;
    private int countX;
    private int bombLeft;
    private int lastPick = -1;
    private final int canvasWidth = canvas.getWidthValue();
    private final int canvasHeight = canvas.getHeightValue();
    private int boardBase;

    public final void tickWait() {
        this.pushCount--;
        // pushCount keeps decreasing; every call at or below zero resets currentRows.
        if (this.pushCount <= 0) {
            this.currentRows = this.idleDelay;
        }
    }

    private Body pickCell(int lane) {
        Body b = null;
        int[] indices;
        int count;
        if ((count = (indices = this.canvas.getAvailableSlots()).length) > 0) {
            int idx = indices[0];
            if (count > 1) {
                // avoid picking the same slot twice in a row
                do
                    idx = indices[this.canvas.randomInRange(0,count - 1)];
                while (idx == this.lastPick && this.lastPick != -1);
            }

            int offset = this.canvas.randomInRange(0, 52428);
            if ((b = createBody(3, idx, lane, offset)) != null) {
                int minLane = this.canvas.getMinLane();
                int maxLane = this.canvas.getMaxLane();
                int newLane = this.canvas.randomInRange(minLane, maxLane);
                b.setLane(newLane);
                b.init();
                this.lastPick = idx;
            }
        }

        return b;
    }

    private Body spawnMark(int lane) {
        int offset = this.canvas.randomInRange(0, 52428);
        Body b = createBody(4, -1, lane, offset);
        // Counted with extraCount against the slot limit in spawnBonus.
        ++this.bonusLevel;
        return b;
    }

    private Body spawnBlock(int lane) {
        boolean dir = this.canvas.randomInRange(0, 1) == 1;
        // Placed on a random side at a fixed distance.
        int offset = dir ? 72089 : -72089;
        Body b = createBody(5, -1, lane, offset);
        b.setFrame((short)1);
        ++this.extraCount;
        return b;
    }

    private void spawnBonus(int lane, int type, boolean cursorExtra) {
        GameCanvas c = this.canvas;
        boolean dir = c.randomInRange(0, 1) == 1;
        // Type 23 goes farther from the centre (32768 to 52428) than other types (16384 to 32768);
        // the sign follows the chosen side.
        int pos = dir ?
                (type == 23 ? c.randomInRange(32768, 52428) : c.randomInRange(16384, 32768)) :
                (type == 23 ? -c.randomInRange(32768, 52428) : -c.randomInRange(16384, 32768));
        // Drop the extra block when the marks and blocks on track plus these two new ones would
        // exceed the slot count plus free slots.
        if (this.bonusLevel + this.extraCount + 2 > c.getSlotCount() + c.getFreeSlots()) {
            cursorExtra = false;
        }

        Body sign = createBody(5, -1, lane, pos);
        sign.setFrame((short)1);
        int[] bb1 = c.getTrackSpan(sign.getId());
        int[] thresholds = angleSetFor(type);
        // Width of the sign's span, from its bounding values at index 1 and 3.
        int w1 = bb1[3] - bb1[1];
        int w2 = thresholds[2] - thresholds[0];
        // The gap from the sign to the bonus is the sign width plus half the bonus angle span.
        // With pos 40000, w1 10000 and w2 6000, the sign sits at 45000 and the bonus at 32000.
        int sepBase = (w1 + (w2 >> 1));
        if (dir) {
            pos += w1 >> 1;
            sign.setX(pos);
            pos -= sepBase;
        } else {
            pos -= w1 >> 1;
            sign.setX(pos);
            pos += sepBase;
        }

        // With the numbers above, the extra block lands at 19000 and pos returns to 32000 before
        // the bonus is created.
        if (cursorExtra) {
            // an extra block placed one step further out; the bonus position stays the same
            pos += dir ? -sepBase : sepBase;
            Body curveSign = createBody(5, -1, lane, pos);
            curveSign.setFrame((short)1);
            ++this.extraCount;
            pos += dir ? sepBase : -sepBase;
        }

        // Counts the sign block; the extra block was counted when it was made.
        ++this.extraCount;
        if (type == 24) {
            sendCommand(440, true,true);
        } else if (type == 23) {
            sendCommand(439, true, true);
        }

        // Re-sort karts so the new body takes its place in sortKey order.
        this.activeCell = createBody(type, -1, lane, pos);
        sortQueue();
    }

    private void queueRing(int innerType, int outerType, int posA, int posB, int posC, int leftAngle, int rightAngle, int col) {
        this.queueEntry(innerType, true, posA, leftAngle, col);
        this.queueEntry(outerType, true, posA, rightAngle, col);
        this.queueEntry(outerType, true, posB, leftAngle, col);
        this.queueEntry(innerType, true, posB, rightAngle, col);
        this.queueEntry(innerType, true, posC, leftAngle, col);
        this.queueEntry(outerType, true, posC, rightAngle, col);
    }

    private void queueEntry(int type, boolean priority, int pos, int lane, int col) {
        if (this.cursorPos < 100) {
            int[][] cellArray = this.gridCells;
            // entries are filled from the end of the 100-slot table
            int[] entry = cellArray[99 - this.cursorPos];
            entry[0] = type;
            entry[1] = priority ? 1 : 0;
            entry[2] = pos;
            entry[3] = lane;
            // Slots 4 to 8 are filled later by updateCells; slot 9 holds the segment that owns the
            // entry so it can be cleared.
            entry[4] = 0;
            entry[5] = 0;
            entry[6] = 0;
            entry[7] = 0;
            entry[8] = 0;
            entry[9] = col;
            this.cursorPos++;
        }
    }

    private void updateCells(int idx, int yOffset, int baseX, int baseY, int bottomY, int screenX, int screenY, int[] ampTable) {
        int start;
        int i = start = this.nearestEffect;
        int[][] lanes;
        int[] lane = (lanes = this.gridCells)[start];
        // Per-index values from the shared tables; idx must be a valid index into both sinTable
        // and ampTable.
        int amp = sinTable[idx] << 15;
        int phase = ampTable[idx];
        int delta;
        // The walk only starts if the entry at the saved index is within limits[0].
        if ((delta = ringDistance(screenY, lane[2])) < this.limits[0]) {
            // walk the ring buffer backwards while entries fall in the visible range
            while (delta > baseY && delta <= bottomY) {
                int angleMod = HashUtil.mix(lane[3], amp);
                int lerpVal = HashUtil.mix(angleMod, 52428) >> 16;
                lane[7] = baseX + lerpVal + phase;
                lane[8] = yOffset;
                lane[6] = delta;
                lane[5] = screenX;
                lane[4] = idx;
                // Wrap from 0 back to 99.
                if (--i < 0) {
                    i += 100;
                }

                // Stop after one full lap so a table that is all in range cannot loop forever.
                if (start == i) {
                    break;
                }

                lane = lanes[i];
                delta = ringDistance(screenY, lane[2]);
            }
        }

        // The next call resumes from where this walk stopped.
        this.nearestEffect = i;
    }

    private void sortQueue() {
        Body[] bodies;
        // Bubble sort by ascending sortKey. The flag is true when a pass made no swap, which ends
        // the loop; each pass settles the largest key at the end, so the range shrinks. Empty or
        // single arrays finish after one pass.
        int i = (bodies = this.karts).length;
        boolean swapped = false;
        --i;

        while (!swapped) {
            swapped = true;

            for (int j = 0; j < i; ++j) {
                int keyA = bodies[j].getSortKey();
                int keyB = bodies[j + 1].getSortKey();
                if (keyB < keyA) {
                    Body temp = bodies[j];
                    bodies[j] = bodies[j + 1];
                    bodies[j + 1] = temp;
                    swapped = false;
                }
            }

            --i;
        }
    }

    private void sortDrawOrder() {
        Body[] list;
        int count = (list = this.bonusSprites).length;
        boolean swapped = false;
        int limit = count - 1;
        while (!swapped) {
            swapped = true;
            for (int i = 0; i < limit; ++i) {
                int keyA = list[i].getSortKey();
                int keyB = list[i + 1].getSortKey();
                int orderA = list[i].getOrder();
                int orderB = list[i + 1].getOrder();
                boolean flyA = list[i].isFlying();
                boolean flyB = list[i + 1].isFlying();
                boolean needSwap = false;
                boolean flyingPassedB = (flags & 1) != 0;
                // Flying bodies always move behind non-flying ones. Among bodies of the same kind,
                // flag bit 0 orders by getOrder and then by sortKey, otherwise by sortKey alone.
                if (flyA && !flyB) {
                    needSwap = true;
                } else if (!flyA && flyB) {
                    needSwap = false;
                } else if (flyingPassedB) {
                    if (orderB < orderA) {
                        needSwap = true;
                    } else if (orderA == orderB && keyB < keyA) {
                        needSwap = true;
                    } else {
                        needSwap = false;
                    }
                } else if (keyB < keyA) {
                    needSwap = true;
                } else {
                    needSwap = false;
                }

                if (needSwap) {
                    Body temp = list[i];
                    list[i] = list[i + 1];
                    list[i + 1] = temp;
                    swapped = false;
                }
            }

            --limit;
        }

        int oldRank = player.getRank();
        for (int j = 0; j < count; ++j) {
            // Ranks count down, so the last body in the list gets rank 0.
            list[j].setRank(count - j - 1);
        }

        // Board flags are refreshed only when the player's rank actually changed.
        if (oldRank != player.getRank()) {
            setFlags(boardBase);
        }
    }

    private void updateBoard() {
        TrackData t = track;
        int playerScore = player.getSortKey();
        // Look up the segment just behind the player (52428 back) and one 655360 ahead.
        int piece1 = t.cellAt(playerScore - 52428);
        int piece2 = t.cellAt(playerScore - 52428 + 655360);
        int span1 = t.laneOf(piece1);
        int span2 = t.laneOf(piece2);
        int row1 = t.rowOf(span1);
        int row2 = t.rowOf(span2);
        boolean frontChanged = false;
        int center;
        if (row1 != this.selectedIndex) {
            // the segment behind the player changed: drop what belonged to the old one
            frontChanged = true;
            center = this.selectedIndex;

            int i;
            Body b;
            short row;
            for (i = 0; i < this.bodies.length; ++i) {
                row = (b = this.bodies[i]).getTrackIndex();
                // Release only active bodies with flag 16 whose group was the old rear segment; a
                // negative track index means no group.
                if (b.isActive() && b.hasFlag(16) && row >= 0 && this.groups[row] == center) {
                    b.release();
                }
            }

            // selectedIndex starts at -1, so nothing is cleared on the first call.
            if (center >= 0) {
                int[][] cellArray = this.gridCells;
                i = this.cursorPos;

                for (int j = 0; j < 100; ++j) {
                    int[] entry = cellArray[j];
                    if (entry[9] == center) {
                        // Position 0 sends the freed entry to the low end when the table is
                        // re-sorted.
                        entry[0] = -1;
                        entry[2] = 0;
                        entry[9] = -1;
                        --i;
                    }
                }

                this.cursorPos = i;
            }
        }

        this.selectedIndex = row1;
        if (row2 != this.hoverIndex) {
            // the segment ahead changed: spawn its pickups and scenery
            frontChanged = true;
            center = this.pieceLeftBounds.length;

            for (int j = 0; j < center; ++j) {
                Body b;
                if (this.groups[j] == row2) {
                    // Skip tiles with flag 16. Types 4 and 5 spawn only while not yet marked in
                    // flagArray. Types 11 and 12 need a non-negative left bound.
                    if ((this.canvas.getTileFlags(this.frameBytes[j]) & 16) == 0 && (this.frameBytes[j] != 4 && this.frameBytes[j] != 5 || !this.flagArray[j]) && (this.frameBytes[j] != 11 && this.frameBytes[j] != 12 || this.pieceLeftBounds[j] >= 0)) {
                        int piece = this.frameBytes[j];
                        if ((b = createBody(piece, -1, this.pieceRightBounds[j], this.pieceLeftBounds[j])) != null) {
                            b.setSlot((short)j);
                            // Marks the piece so types 4 and 5 are not spawned again.
                            this.flagArray[j] = true;
                        }
                    }
                }
            }

            if (this.karts != null && this.karts[0] != null) {
                sortQueue();
            }

            TrackData td = this.track;
            byte segs = this.columns;
            short[] flagValues = this.cellFlagValues;
            int outerLeft;
            // Each bias is the negated outer value, so a pair mirrors the same distance on both
            // sides.
            int leftBias = -(outerLeft = HashUtil.mix(91749, 91750));
            int outerRight;
            int rightBias = -(outerRight = HashUtil.mix(91749, 131072));
            boolean reversed = 1 == this.canvas.getDirection(this.canvas.getCurrentTrack());
            int base = td.offsetOf(row2);
            // On a reversed track the segment ends where the previous one starts, not the next.
            int end = reversed ? td.offsetOf((row2 + segs - 1) % segs) : td.offsetOf((row2 + 1) % segs);
            int span = end - base;
            // A negative span means the segment runs past the track end. With length 1000, base
            // 900 and end 100, span becomes 100.
            if (span < 0) {
                span = td.getLength() - base;
            }

            // Entries are placed at the start, quarter, middle and three-quarter points of the
            // segment.
            int mid = base + (span >> 1);
            int q1 = base + (span >> 2);
            int q3 = mid + (span >> 2);
            short pieceFlags = flagValues[row2];
            int k1;
            int k2;
            if ((pieceFlags & 1) != 0) {
                switch (this.canvas.getCurrentCarClass()) {
                    case 1:
                        this.queueEntry(302, true, q1, rightBias,
                                row2);
                        this.queueEntry(302, true, q3, outerRight,
                                row2);
                        break;
                    case 2:
                        k1 = 302;
                        k2 = 303;
                        this.queueEntry(302, true, base, outerRight,
                                row2);
                        this.queueEntry(303, true, q1, rightBias,
                                row2);
                        // Odd segments swap the kinds at the middle and three-quarter points.
                        if ((row2 & 1) != 0) {
                            k1 = 304;
                            k2 = 302;
                        }

                        this.queueEntry(k1, true, mid, outerRight,
                                row2);
                        this.queueEntry(k2, true, q3, rightBias,
                                row2);
                        break;
                    default:
                }
            }

            if ((pieceFlags & 2) != 0) {
                switch (this.canvas.getCurrentCarClass()) {
                    case 0 -> {
                        // Even segments place all four on the outer side, odd ones on the mirrored
                        // side.
                        int opp = (row2 & 1) == 0 ? outerLeft : leftBias;
                        this.queueEntry(315, true, base, opp, row2);
                        this.queueEntry(315, true, q1, opp, row2);
                        this.queueEntry(315, true, mid, opp, row2);
                        this.queueEntry(315, true, q3, opp, row2);
                    }
                    case 1 -> this.queueRing(315, 315, q1 - 78643, mid - 78643, q3 - 78643, leftBias, outerLeft, row2);
                    case 2 -> this.queueRing(305, 305, q1 - 78643, mid - 78643, q3 - 78643, leftBias, outerLeft, row2);
                }
            }

            if ((pieceFlags & 4) != 0) {
                byte carClass = this.canvas.getCurrentCarClass();
                if (carClass == 2 || carClass == 1) {
                    int position = base;

                    // Eight entries, one every 65536 from base+65536 to base+524288.
                    for (int k = 0; k < 8; ++k) {
                        position += 65536;
                        this.queueEntry(312, true, position, leftBias, row2);
                    }
                }
            }

            if ((pieceFlags & 8) != 0) {
                k1 = 301;
                switch (this.canvas.getCurrentCarClass()) {
                    case 0 -> k1 = 318;
                    case 1 -> k1 = 319;
                    case 2 -> k1 = 317;
                }

                this.queueEntry(k1, false, base,
                        leftBias, row2);
                this.queueEntry(k1, false, q3, outerLeft, row2);
                if ((row2 & 1) == 0) {
                    this.queueEntry(k1, false, q1, outerLeft, row2);
                    this.queueEntry(k1, false, mid,
                            leftBias, row2);
                }

                // The middle entry is queued again when row2 is not a multiple of 4, and twice on
                // segments that are even but not multiples of 4.
                if ((row2 & 3) != 0) {
                    this.queueEntry(k1, false, mid, leftBias, row2);
                }
            }

            if ((pieceFlags & 0x10) != 0) {
                if (this.canvas.getCurrentCarClass() == 0) {
                    // Segment parity swaps which side gets each kind, so consecutive segments
                    // alternate.
                    if ((row2 & 1) == 0) {
                        this.queueEntry(309, true, q1, leftBias, row2);
                        this.queueEntry(310, true, q3, outerLeft, row2);
                    } else {
                        this.queueEntry(309, true, q1, outerLeft, row2);
                        this.queueEntry(310, true, q3, leftBias, row2);
                    }
                } else if ((row2 & 1) == 0) {
                    this.queueEntry(313, true, q1, leftBias, row2);
                    this.queueEntry(314, true, q3, outerLeft, row2);
                } else {
                    this.queueEntry(313, true, q1, outerLeft, row2);
                    this.queueEntry(314, true, q3, leftBias, row2);
                }
            }

            if ((pieceFlags & 0x20) != 0) {
                if ((row2 & 1) == 0) {
                    this.queueEntry(308, true, q1, leftBias, row2);
                    this.queueEntry(308, true, q3, outerLeft, row2);
                } else {
                    this.queueEntry(308, true, q1, outerLeft, row2);
                    this.queueEntry(308, true, q3, leftBias, row2);
                }
            }

            if ((pieceFlags & 0x40) != 0) {
                this.queueRing(329, 329, q1 - 78643, mid - 78643, q3 - 78643, leftBias, outerLeft, row2);
            }

            if (this.mode != 6) {
                int hintPos = -1;
                // -1 means no hint; the first hint wins, the second only applies when its bound is
                // not the track length.
                if (this.hintCell == row2 && (this.flags & 2) == 0 && this.player.isReady()) {
                    hintPos = this.hintX2;
                } else if (this.hintCol == row2 && this.bottomBound != this.track.getLength()) {
                    hintPos = this.bottomBound;
                }
                if (hintPos != -1) {
                    this.queueEntry(320, true, hintPos, 0, row2);
                }
            }
        }

        this.hoverIndex = row2;
        if (frontChanged) {
            // keep the entry table ordered by track position
            boolean sorted = false;
            int[][] cells = this.gridCells;

            while (!sorted) {
                sorted = true;

                for (int j = 0; j < 99; ++j) {
                    int[] entryA = cells[j];
                    int[] entryB = cells[j + 1];
                    if (entryA[2] > entryB[2]) {
                        int[] tmp = entryA;
                        cells[j] = entryB;
                        cells[j + 1] = tmp;
                        sorted = false;
                    }
                }
            }
        }

    }

    public final void drawField(Graphics g) {
        // States 98 and 101 draw nothing.
        switch (this.menu.state) {
            case 98:
            case 101:
                return;
            default:
                this.menu.draw(g, 0, 0, this.canvasWidth, this.canvasHeight);
                // The covering layer stays on top until fadeTicks reaches 100.
                if (this.fadeTicks < 100) {
                    this.resources.drawLayer(g, 67, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                }

        }
    }

    public final void handleInput(int deltaTime, int[] keys) {
        this.menu.handleKeys(0, keys);
        if (!this.menu.isClosed()) {
            int held = keys[1];
            int pressed = keys[0];
            switch (this.menu.state) {
                case 97:
                case 98:
                default:
                    break;
                case 102:
                case 118:
                    Body p = this.player;
                    if (!p.isDone()) {
                        p.clear();
                        p.setHeld(false);
                        // The mask is rebuilt from held keys every frame; nothing carries over.
                        this.inputMask = 0;
                        if (hasBit(32784, held)) {
                            this.inputMask |= 1;
                        }

                        if (hasBit(65600, held)) {
                            this.inputMask |= 2;
                        }

                        // Drift needs bestLapScore above 1310720, a positive finishFlag, the race
                        // menu state, ground contact and canMove.
                        if (this.checkInput(held, pressed, 8196, 0) && this.bestLapScore > 1310720 && this.finishFlag > 0 && (this.menu.state == 102 || this.menu.state == 118) && !p.isAirborne() && this.canMove()) {
                            p.setDrift(true);
                            // In mode 7, drifting during state 11 ends that step.
                            if (this.mode == 7 && this.currentState == 11) {
                                this.gameOver = true;
                            }
                        }

                        if (hasBit(16640, held)) {
                            if (p.getScore() >> 12 > 0) {
                                this.canvas.setMode(7);
                            }

                            p.setHeld(true);
                        }

                        if (this.canvas.isRaceMode() && this.player.hasFlag(2097152)) {
                            // In mode 7 a bonus can only be used in its own state: 32 for type 23,
                            // 34 for type 24.
                            if (this.checkInput(held, pressed, 2, 0) && (this.mode != 7 || this.currentState == 32) && this.countX > 0) {
                                // Stock is taken before the spawn, so a spawn that places nothing
                                // still costs one.
                                --this.countX;
                                this.spawnBonus(this.nextSpawnPos(), 23, false);
                            }

                            if (this.checkInput(held, pressed, 8, 0) && (this.mode != 7 || this.currentState == 34) && this.bombLeft > 0) {
                                --this.bombLeft;
                                this.spawnBonus(this.nextSpawnPos(), 24, false);
                            }
                        }
                    }

                    // This runs even when the player is done.
                    if (this.mode == 7) {
                        switch (currentState) {
                            case 5:
                                if (hasBit(98640,held)) {
                                    endGame();
                                }

                                return;
                            default:
                                return;
                        }
                    }
                    break;
                case 108:
                    if (this.checkInput(held, pressed, 4128, 1)) {
                        this.handleStateChange();
                    }

                    return;
            }

        }
    }

    /**
     * True when c and k share any set bit.
     */
    private static boolean hasBit(int c, int k) {
        return (c & k) != 0;
    }

    private boolean canMove() {
        // In mode 7 movement is allowed only in states 11 to 23; other modes always allow it.
        return !(this.mode == 7 && (this.currentState < 11 || this.currentState >= 24));
    }
}
