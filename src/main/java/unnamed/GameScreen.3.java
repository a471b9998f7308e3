package unnamed;
import javax.microedition.lcdui.Image;

/**
 * Race screen that advances the world each frame, places bonuses and hazards ahead of the player,
 * and builds the per-row road curve and background scroll. Positions and speeds are 16.16 fixed
 * point, so G is 1.0.
 */
final class GameScreen extends BaseCanvas {
    private static final int[] scratchA = new int[4];
    private static final int[] scratchC = new int[2];

    private static final int STYLE_SHELL = 7;
    private static final int STYLE_FAKEITEM = 6;

    private static final int STATE_START = 102;
    private static final int MODE_CONSTRAINED = 6;
    private static final int MODE_BALLOON = 7;

    private static final int[] angleTableA = {
            -0x7333,
            -0x5999,
            0x7333,
            0xA666,
    };

    private static final int[] angleTableB = {
            -0x5999,
            -0x4000,
            0x5999,
            0x4000,
    };

    private static RandomSource matrixStack = new RandomSource();
    private static int frameTick;

    private int elapsedMillis;

    private static short[] sinTable;
    private static final int curveScale = MathUtil.fixedDiv(1 << 16, MathUtil.fixedMul(131, 1 << 22));
    private static int frameCounter;

    private static int centerScaleY;
    private static final int G = 0x10000;

    private static final short[] downKeyCodes = { 0xF0, 0xE9, 0xE2, 0xDB, 0x113, 0xF7, 0xFE, 0x105,
            0x10C };

    private static final short[] medalLabels = { 0xF2, 0xEB, 0xE4, 0xDD, 0x115, 0xF9, 0x100, 0x107,
            0x10E };

    private static final short[] fireKeyCodes = { 0xEE, 0xE7, 0xE0, 0xD9, 0x111, 0xF5, 0xFC, 0x103,
            0x10A };

    private static final int[][] colorTable = {
            { 0x759FF4, 0x6B9CF1, 0x5D97EE, 0x5994EC, 0x578FE3, 0x5388D7 },
            { 0x6D9CE8, 0x6695E0, 0x6590E0, 0x5986DA, 0x497AD5, 0x3A6CC9 },
            { 0xEFA789, 0xE59E87, 0xD69587, 0xC48B87, 0xAE8288, 0xA07E86 }
    };

    private int boostTimer2, cameraTilt;
    private int[] cellStates;
    private int baseLevel;
    private short[] cellFlagValues;

    private int selectedIndex = -1;
    private Image backLayer;
    private int backScroll = 0;
    private Image cursorImage;
    private int bgOffsetY = 0;
    private int delayCounter = 0;
    private Sprite currentMenu;
    private int activeSlot, cellWidth, bodyDistance, bottom;
    private int pendingAction = 0;
    private int moveStep = 0;
    private Sprite buttonUp;
    private Sprite flagWidget;

    private Sprite buttonFire;

    private static int resetCounter;
    private static int ampScale;
    private int mode;
    private int[] itemCounters;
    private int[] offsets = { 0, 0, 0 };
    private Body player;
    private int introTimer, deadline, rivalTimeout;
    private Body activeOverlay;
    private TrackData track;
    private int hitCount;
    private int offsetY = 0;
    private int recoveryTimer = 0;
    private byte animState = -1;
    private Sprite animator;
    private int animProgress;
    private int shakeTimer;
    private int hazardFlags;
    private int hazardTimerA, hazardTimerB, hazardDistA, hazardDistB;
    private boolean bossActive;
    private int midSplit, lowSplit, highSplit;
    private int lateralPenalty, extraCount, bonusLevel, boostPhase,
            boostCooldown, collisionCooldown;

    private void setSteerBias(int bias) {
        offsetY = Math.min(bias, 100 << 16);
        offsetY = Math.max(offsetY, -(100 << 16));
        recoveryTimer = 3000;
    }

    private void updatePhysics(int dt) {
        // The overlay animation goes rising (0), held (1), falling (2), then idle (-1). The world
        // only updates while it is idle or falling.
        if (animState != -1) {
            switch (animState) {
                case 0: // rising
                    animProgress += dt;
                    if (animProgress > 1250) {
                        animProgress = 1250;
                        animState = 1;
                    }
                    break;
                case 1: // held
                    if (animator.isPlaying())
                        animator.advance(dt);
                    else {
                        animState = 2;
                        this.menu.setState(102);
                    }
                    break;
                case 2: // falling
                    animProgress -= dt;
                    if (animProgress < 0) {
                        animProgress = 0;
                        animState = -1;
                    }
                    break;
            }
            if (animState != 2)
                return; // freeze the world while the animation plays
        }
        if (collisionCooldown > 0)
            collisionCooldown -= dt;
        // The sign of introTimer records the direction. It counts up while direction is 0 and down
        // otherwise, and restarts from zero when the direction flips.
        if (player.direction() == 0) {
            if (introTimer < 0)
                introTimer = 0;
            introTimer += dt;
        } else {
            if (introTimer > 0)
                introTimer = 0;
            introTimer -= dt;
        }
        // Spawning and everything after it run only in menu states 102 and 118.
        if (menu.state != STATE_START && menu.state != 118)
            return;

        if (mode == MODE_CONSTRAINED && boostPhase == 1) {
            if (boostCooldown > 0)
                boostCooldown -= dt;
            else {
                int p0 = player.position();
                int p1 = player.getTrack().findIndex(
                        p0 + canvas.randomInRange(655360, 2621440));
                pickCell(p1);
            }
        }

        if (mode != MODE_BALLOON) {
            int g = dt << 6;
            int dist = MathUtil.fixedMul(player.speed(), g);
            // Spawns are placed 10.0 units (655360) ahead, and only in cells whose flag bit 2 is
            // clear while no boss is active.
            int wrapZ = player.position() + 655360;
            int wrapIdx = player.getTrack().findIndex(wrapZ);
            int flg = player.getTrack().valueAt(player.getTrack().indexOfCell(wrapIdx));
            boolean clear = !bossActive && (flg & 2) == 0;
            midSplit -= dist;
            if (clear && player.speed() > 100 << 12 && !canvas.isRaceMode()) {
                int bin = bonusLevel + extraCount;
                int cap = canvas.baseCapacity() + canvas.extraCapacity();
                // Bonus share of the occupied slots, in 16.16. For example, bonusLevel 1 and
                // extraCount 3 give 16384 (0.25). It is 0 when nothing is placed, which also
                // avoids dividing by zero.
                int freq = bin > 0 ? (bonusLevel << 16) / bin : 0;
                boolean placed = false;
                if (midSplit <= 0) {
                    if (bin < cap && (short) (this.hitCount) > 0) {
                        if (canvas.currentSpeed() < 60) {
                            // The side is picked at random, and a larger offsetY makes true more
                            // likely.
                            boolean side = canvas.randomInRange(-100 << 16, 100 << 16) < offsetY;
                            int id = 23;
                            // Item 24 is possible only from level 7 upward with offsetY above
                            // 25.0, and its chance grows as offsetY nears 100.0.
                            if (canvas.currentLevel() >= 7 && offsetY > 25 << 16)
                                if (canvas.randomInRange(25 << 16, 100 << 16) < offsetY)
                                    id = 24;
                            spawnBonus(wrapIdx, id, side);
                            placed = true;
                        } else if (this.extraCount < canvas.extraCapacity()) {
                            spawnBlock(wrapIdx);
                            placed = true;
                        } else if (this.bonusLevel < canvas.baseCapacity()) {
                            spawnMark(wrapIdx);
                            placed = true;
                        }
                    } else if (this.bonusLevel < canvas.baseCapacity()
                            && freq <= 65536 - lateralPenalty) {
                        if (this.hazardTimerB < 2000 || this.hazardDistB < G * 6) {
                            spawnMark(wrapIdx);
                            placed = true;
                        }
                    } else if (this.extraCount < canvas.extraCapacity()) {
                        spawnBlock(wrapIdx);
                        placed = true;
                    }
                    // A placement restarts both the lane-B hazard countdowns and the gap before
                    // the next placement.
                    if (placed) {
                        hazardTimerB = nextHazardTime();
                        hazardDistB = nextHazardDistance(G * 12, 5324800);
                        midSplit = splitGap(lowSplit, highSplit);
                        sortQueue();
                    }
                }
            }
            g = dt << 6;
            dist = MathUtil.fixedMul(player.speed(), g);
            wrapZ = player.position() + 655360;
            wrapIdx = player.getTrack().findIndex(wrapZ);
            flg = player.getTrack().valueAt(player.getTrack().indexOfCell(wrapIdx));
            clear = !bossActive && (flg & 2) == 0;
            // Below speed 2.5 (163840) the hazard countdowns run on time, and above it they run on
            // distance. Whichever runs out first fires.
            if ((hazardFlags & 1) == 0 && clear) {
                if (player.speed() < 163840) hazardTimerA -= dt;
                else hazardDistA -= dist;
                if (hazardTimerA <= 0 || hazardDistA <= 0) {
                    // Shells land between about -1.1 and -0.3 lateral. Fake items at 227 use the
                    // mirrored positive range.
                    int atOffset = -72089 + canvas.randomInRange(0, 52428);
                    spawnObstacle(STYLE_SHELL, -1, wrapIdx, atOffset);
                    hazardTimerA = nextHazardTime();
                    hazardDistA = nextHazardDistance(G * 12, 5324800);
                }
                // Fake items appear only above speed 6.25 (100 << 12).
                if (player.speed() > 100 << 12) {
                    if (player.speed() < 163840) hazardTimerB -= dt;
                    else hazardDistB -= dist;
                    if (hazardTimerB <= 0 || hazardDistB <= 0) {
                        int atOffset = 72089 - canvas.randomInRange(0, 52428);
                        spawnObstacle(STYLE_FAKEITEM, -1, wrapIdx, atOffset);
                        hazardTimerB = nextHazardTime();
                        hazardDistB = nextHazardDistance(G * 12, 5324800);
                    }
                }
                sortQueue();
            }
        }

        updateKart(dt);

        int a = MathUtil.fixedMul(dt << 16, 65);
        // The background is scrolled with the previous frame's level, because computeLevel
        // replaces it just below.
        if (baseLevel != 0 && player.speed() > 0) {
            int d = MathUtil.fixedMul(baseLevel << 12, player.steerFactor());
            d = MathUtil.fixedMul(d, a);
            scrollBackground(d);
        }
        baseLevel = computeLevel();
        buildColumnOffsets();
        cameraTilt = interpolatePosition();
        updateEffects(dt);

        int g = dt << 6;
        // A shake starts at 0.5 (32768) and loses dt * 64 per frame, so at dt 16 it lasts 32
        // frames.
        if (shakeTimer > 0) {
            shakeTimer -= g;
            shakeTimer = Math.max(0, shakeTimer);

            int i = MathUtil.lerp(0, 8 << 12, shakeTimer);
            for (int k = 0; k < 3; k++)
                offsets[k] = canvas.randomInRange(-i >> 13, i >> 13);
        }

        updateBoard();

        if (rivalTimeout > 0) {
            rivalTimeout -= dt;
            if (rivalTimeout < 0) {
                activeOverlay = null;
                rivalTimeout = 0;
                deadline = 1;
            }
        }
    }

    private void resetTrackIndex() {
        TrackData trk = this.track;
        // The level window starts 0.8 units behind the player and wraps to the track end when that
        // falls below zero.
        pendingAction = player.position() - 52428;
        if (pendingAction < 0)
            pendingAction += trk.length();
        moveStep = player.segmentIndex();
    }

    private void scrollBackground(int dt){
        backScroll += dt;
        // Both layers wrap into [0, width) in 16.16. Each image must have a width above zero, or
        // these loops never end.
        int w = backLayer.getWidth()<<16;
        while (backScroll < 0) backScroll += w;
        while (backScroll >= w) backScroll -= w;
        // The second layer moves 1.25 times (81920) as far as the first.
        bgOffsetY += MathUtil.fixedMul(dt, 81920);
        int h = cursorImage.getWidth() << 16;
        while (bgOffsetY < 0) bgOffsetY += h;
        while (bgOffsetY >= h) bgOffsetY -= h;
    }

    private void buildColumnOffsets() {
        int q1 = baseLevel;
        // Adding G / 2 before the shift rounds to nearest instead of truncating.
        int i1 = MathUtil.fixedMul(MathUtil.fixedMul(player.angle(), sinTable[32] << 15) + G / 2, 52428) >> 16;
        int i2 = ampScale * i1;
        for (int i3 = 0; i3 < 64; i3++) {
            int i4 = 0;
            if (i1 != 0)
                i4 = MathUtil.fixedMul((64 - i3) * i2, curveScale) >> 16;
            cellStates[i3] = (q1 >> 4) + i4;
            // The level decays to 7/8 per row, rounded down. For example, 4096 becomes 3584.
            q1 = (q1 >> 1) + (q1 >> 2) + (q1 >> 3);
        }
    }

    /**
     * Sums the segment weights over the 10.0 units ahead of pendingAction, each weighted by its
     * length. The step is shifted right 11 to keep the product inside int range.
     */
    private int computeLevel() {
        TrackData trk = this.track;
        int total = 0;
        int span = 655360;
        int pos = pendingAction;
        int seg = moveStep;
        int last = trk.lastIndex();
        int gap;
        if ((gap = trk.pointAt(seg + 1) - pos) < 0)
            gap += trk.length();
        while (gap < span) {
            int step;
            if ((step = trk.pointAt(seg + 1) - pos) < 0)
                step += trk.length();
            int weight = trk.weightAt(seg);
            span -= step;
            total += weight * (step >> 11);
            pos += step;
            // Passing the last segment wraps both the segment index and the position back around
            // the track.
            if (++seg > last) {
                seg -= last;
                pos -= trk.length();
            }
            if ((gap = trk.pointAt(seg + 1) - pos) < 0)
                gap += trk.length();
        }
        return total + trk.weightAt(seg) * (span >> 11);
    }

    private void updateEffects(int dt) {
        // Kart and fire animations advance only while the player is moving forward or is airborne.
        if (!player.isIdle() || player.speed() != 0) {
            if (player.isAirborne() || player.speed() > 0) {
                currentMenu.advance(dt);
                buttonFire.advance(dt);
            }
        }
        if (buttonUp.isPlaying())
            buttonUp.advance(dt);
        if (flagWidget.isPlaying())
            flagWidget.advance(dt);
    }

    /**
     * Returns a fresh array, so callers may change it. Items 23 and 24 use the wider table A.
     */
    private static int[] angleSetFor(int style) {
        int[] is = new int[4];
        switch (style) {
            case 23:
            case 24:
                is[0] = angleTableA[0];
                is[1] = angleTableA[1];
                is[2] = angleTableA[2];
                is[3] = angleTableA[3];
                break;
            default:
                is[0] = angleTableB[0];
                is[1] = angleTableB[1];
                is[2] = angleTableB[2];
                is[3] = angleTableB[3];
                break;
        }
        return is;
    }

    private void computeCorners(Body body, int[] out) {
        int h1 = track.offsetFor(body.trackPos());
        int i1 = body.angle();
        int[] is1;
        if (body.hasFlag(1))
            is1 = canvas.offsetsFor(body.skinIndex());
        else
            is1 = angleSetFor(body.styleId());
        // Indices 1 and 3 are track-offset bounds, and 0 and 2 are angle bounds.
        out[1] = h1 + is1[1];
        out[3] = h1 + is1[3];
        out[2] = i1 + is1[2];
        out[0] = i1 + is1[0];
    }
    
    private void triggerShake() {
        // A shake already running is not restarted.
        if (shakeTimer > 0)
            return;
        shakeTimer = 8 << 12;
    }
}
