package unnamed;
import javax.microedition.lcdui.Image;

/**
 * Distances, speeds and the gauge read as 16.16 fixed point, with 65536 as one unit. So 6553600 is
 * 100, 5898240 is 90, 655360 is 10 and 131072 is 2.
 */
final class GameScreen extends BaseCanvas {
    private static final int[] scratchFour = new int[4];
    private static final int[] spareFour = new int[4];
    private static final int[] pairBuffer = new int[2];
    private static RandomSource randomSource = new RandomSource();
    private static int tick;
    private int count;
    private int elapsedMillis;
    private static short[] shortTable;
    private static short[] shortBuffer;
    private static short[] shortCache;
    private static final int unitScale = MathUtil.divFixed(65536, MathUtil.mulFixed(131, 4194304));
    private static int cameraX;
    private static int cameraY;
    private static final short[] iconTable = {293, 292, 291, 290, 288, 294, 295, 296, 297};
    private static final short[] frameTable = {237, 230, 223, 216, 272, 244, 251, 258, 265};
    private static final short[] shadeTable = {243, 236, 229, 222, 278, 250, 257, 264, 271};
    private static final short[] glowTable = {240, 233, 226, 219, 275, 247, 254, 261, 268};
    private static final short[] trimTable = {242, 235, 228, 221, 277, 249, 256, 263, 270};
    private static final short[] markTable = {239, 232, 225, 218, 274, 246, 253, 260, 267};
    private static final short[] tintTable = {241, 234, 227, 220, 276, 248, 255, 262, 269};
    private static final short[] badgeTable = {282, 281, 280, 279, 287, 283, 284, 285, 286};
    private static final short[] descendingIds = {122, 121, 120, 119, 118, 117, 116, 115};
    private int[] rowValues;
    private int rowCount;
    private int[] columnValues;
    private int columnCount;
    private int[] cellValues;
    private int cellCount;
    private int[] extraValues;
    private int selectedIndex = -1;
    private int targetIndex = -1;
    private Image backgroundImage;
    private Image overlayImage;
    private int scrollX = 0;
    private int scrollY = 0;
    private int scrollDepth = 0;
    private int[] markers = null;
    private Anim mainAnim;
    private short[] animFrames;
    private int angleBucket;
    private int spanStart;
    private int spanEnd;
    private int spanSize;
    private int frameCounter = 0;
    private Anim effectAnim;
    private short effectFrame;
    private static int sharedTimer;
    private int stage;
    private boolean started;
    private Body blockingBody;
    private int mode;
    private byte finishFlags;
    private int finishPosition;
    private boolean chasing;
    private int[] checkpointIndices;
    private int[] checkpointTimes;
    private int[] splitTimes;
    private int splitCount;
    private int checkpointTimer = 0;
    private int trackAngle;
    private int viewAngle;
    private int[] cornerValues = new int[4];
    private Body player;
    private Body[] bodies;
    private Body[] lapLeaders;
    private Body nearestAhead;
    private Body nearestBehind;
    private Body rivalAhead;
    private Body rivalBehind;
    private int bestLap;
    private byte lapCount;
    private boolean ready;
    private int reward;
    private Path track;
    private int[] checkpointPositions;
    private int targetOffset;
    private int currentOffset;
    private static int[][] matrix = new int[4][4];
    private int pursuerCount;
    private short messageId;
    private int gauge = 0;
    private int pendingTime = 0;
    private byte lastEvent = -1;
    private Anim hudAnim;
    private boolean cuePlayed = false;
    private boolean pending;
    private int difficultyScale;
    private int eventFlags;
    private boolean nearTarget;
    private int rivalCount;
    private int boostCount;
    private Body spawnAnchor;
    private int pushCount;
    private int cooldown = -1;
    private int jamTime;
    private int timeLeft;
    private int storedTime;
    private int endTimer;
    private TextBuffer statusText;
    private static final TextBuffer placeholderText = new TextBuffer("XXX");

    // Eases the camera offset toward its target and recomputes the view angle.
    private void setBack(int steps) {
        Body player = this.player;
        int[] my = this.track.directionAt(player.trackOffset());
        this.trackAngle = MathUtil.wrapAngle(MathUtil.angleOf(my[0], my[2]));
        int z = this.targetOffset - this.currentOffset;
        // The step rate is 200 per step while the offset is still exactly zero and 80 once it has
        // moved, with the sign taken from the remaining gap.
        int i = this.currentOffset != 0 ? 80 : 200;
        if (z < 0) {
            i = -i;
        }
        // With 16.16 multiply this is i * steps, so 20 steps at rate 80 move the offset by 1600.
        int angleDelta = MathUtil.mulFixed(i, steps << 16);
        // The step is clamped so the offset lands exactly on the target and never overshoots. A
        // zero gap gives a positive rate, so the step clamps to 0.
        if (i > 0 && angleDelta > z || i < 0 && angleDelta < z) {
            angleDelta = z;
        }
        this.currentOffset += angleDelta;
        int aim = this.currentOffset + player.headingOffset();
        this.viewAngle = MathUtil.wrapAngle(this.trackAngle + aim);
        this.angleBucket = bucketDistance(MathUtil.wrapAngle(this.trackAngle - this.viewAngle));
        // cuePlayed lets sound 7 play only while the flag is still false. Once set here it stays
        // set.
        if (isHeld(1)) {
            if (!this.cuePlayed) {
                menu.playSound(7);
            }
            this.cuePlayed = true;
        } else if (isHeld(2)) {
            if (!this.cuePlayed) {
                menu.playSound(7);
            }
            this.cuePlayed = true;
        }
    }

    public final void clearPending() {
        this.pending = false;
    }

    // Takes the first free body slot and sets it up for the given kind.
    private Body getBody(int kind, int param, int x, int delay) {
        Body result = null;
        int i = 0;
        int free;
        while (true) {
            // Only the first dead slot is tried. If it does not fit the kind, the result is null
            // even when a later free slot would fit. With no free slot at all, the result is also
            // null.
            if (i >= this.bodies.length) {
                free = -1;
                break;
            }
            if (!this.bodies[i].isAlive()) {
                free = i;
                break;
            }
            i++;
        }
        int slot = free;
        if (free != -1 && bodies[slot].fits(kind)) {
            result = bodies[slot];
            // A param of -1 keeps the body's current lane.
            if (param != -1) {
                result.setLane(param);
            }
            Body body = result;
            BaseCanvas base = this;
            // The player's car takes the player's stats. Other flag-1 bodies take the stats stored
            // for their own kind.
            if (body.isCar()) {
                Body carBody = body;
                GameCanvas canvas = base.menu;
                carBody.setPerformance(canvas.playerPerformance());
                carBody.setHandling(canvas.playerHandling());
                carBody.setTuning(canvas.playerTuning());
                carBody.setStyle(canvas.playerStyle());
            } else if (body.hasFlag(1)) {
                Body carBody = body;
                GameCanvas canvas = base.menu;
                int version = carBody.kind();
                carBody.setPerformance(canvas.performanceOf(version));
                carBody.setHandling(canvas.handlingOf(version));
                carBody.setTuning(canvas.tuningOf(version));
                carBody.setStyle(canvas.styleOf(version));
            }
            result.place(x, delay);
            Body body2 = result;
            switch (kind) {
                case 5:
                    body2.setTier((short) 1);
                    break;
                default:
                    break;
            }
            if (result.isRacer() && x >= 0) {
                result.explode();
            }
        }
        return result;
    }

    private final int randomDelay() {
        // Picks a value in 4000..15000 and scales it by difficultyScale, where 65536 leaves it
        // unchanged.
        return MathUtil.mulFixed(menu.randomBetween(4000, 15000), this.difficultyScale);
    }

    private final int scaledRandom(int a, int b) {
        return MathUtil.mulFixed(menu.randomBetween(a, b), this.difficultyScale);
    }

    private int rawRandom(int a, int b) {
        return menu.randomBetween(a, b);
    }

    // Advances all bodies, handles lap and checkpoint crossings and updates the gauge for the current mode.
    private final void updateBodies(int px) {
        Body a = null;
        Body b = null;
        Body c = null;
        Body d = null;
        // These sentinels pair with the null checks below. a and c take the smallest non-negative
        // speed value, and b and d take the negative value closest to zero.
        int x = Integer.MAX_VALUE;
        int y = Integer.MIN_VALUE;
        int z = Integer.MAX_VALUE;
        int w = Integer.MIN_VALUE;
        this.nearTarget = false;
        int i = 0;
        while (i < this.bodies.length) {
            Body body = this.bodies[i];
            if (body.isAlive()) {
                int prevX = body.lastPos();
                // While the player boosts, other bodies whose speed value is below about -0.8
                // (52428 / 65536) are not advanced this step.
                if (!this.player.isBoosting() || body == this.player || body.speed() >= -52428) {
                    body.advanceBy(px);
                    // advanceBy can kill the body, so aliveness is checked again before it is
                    // used.
                    if (body.isAlive()) {
                        int curX = body.trackPosition();
                        if (this.screens.currentScreen == 102) {
                            Body mover = body;
                            GameScreen canvas = this;
                            // Flag bit 1 counts a lap when a moving racer's position wraps
                            // (previous above current). Bit 2 counts it on reaching
                            // finishPosition.
                            if (canvas.lapCount > 0 && mover.isRacer() && !mover.isBoosting()
                                    && ((canvas.finishFlags & 1) != 0 && mover.isMoving() && prevX > curX
                                    || (canvas.finishFlags & 2) != 0 && curX >= canvas.finishPosition)) {
                                mover.finishLap();
                                mover.setRunning(false);
                                int mode = canvas.mode;
                                int lap = mover.lapsDone();
                                boolean isPlayer = mover == canvas.player;
                                // In mode 2, lap n is settled when the mover's rank equals
                                // lapLeaders.length - n - 1. The leader stored for that lap then
                                // either ends the race (a car) or is removed.
                                if (mode == 2 && lap > 0) {
                                    int threshold = canvas.lapLeaders.length - lap;
                                    if (mover.rank() == threshold - 1) {
                                        Body b2 = canvas.lapLeaders[lap - 1];
                                        if (b2.isCar()) {
                                            canvas.finishRace();
                                        } else {
                                            b2.remove();
                                            if (canvas.boostCount > 1) {
                                                TextBuffer buf = canvas.texts.newBuffer();
                                                int[] args = ArrayPool.instance().take(1);
                                                args[0] = canvas.boostCount;
                                                TextBuffer orig = canvas.texts.text(435);
                                                canvas.texts.format(buf, orig, args);
                                                ArrayPool.instance().release();
                                                canvas.showMessage(buf, false);
                                            }
                                        }
                                    }
                                }
                                int angle = mover.lapTime();
                                // The first crossing (lap 0) only starts timing. Later laps add
                                // the lap time to the total before resetting it.
                                if (lap > 0) {
                                    mover.setTotalTime(mover.totalTime() + angle);
                                    mover.resetLapTime();
                                }
                                // Mode 6 never finishes a body on lap count.
                                if (canvas.mode != 6 && lap >= canvas.lapCount) {
                                    mover.finish();
                                }
                                if (isPlayer && lap != 0 && mode != 5) {
                                    // A bestLap of zero or less means no lap is recorded yet.
                                    if (canvas.bestLap <= 0 || angle < canvas.bestLap) {
                                        canvas.bestLap = angle;
                                    }
                                    if (mover.isBoosting()) {
                                        canvas.endTimer = 0;
                                        canvas.stopTimers();
                                        canvas.finishRace();
                                    }
                                    if (mode == 1) {
                                        TextBuffer next = canvas.texts.newBuffer();
                                        // On the second-to-last lap text 363 is appended;
                                        // otherwise the item menu is shown. No message is shown
                                        // for a boosting mover.
                                        if (lap == canvas.lapCount - 1) {
                                            canvas.texts.appendText(363);
                                        } else {
                                            next = canvas.buildItemMenu();
                                        }
                                        if (!mover.isBoosting()) {
                                            canvas.showMessage(next, false);
                                        }
                                    } else if (mode == 3) {
                                        if (canvas.getTierIndex() == -1) {
                                            canvas.screens.show(104);
                                        } else {
                                            canvas.screens.show(103);
                                        }
                                    } else if (mode == 4) {
                                        if (canvas.getTierIndex() == -1) {
                                            canvas.showText(428, true, false);
                                        } else {
                                            canvas.showText(431, true, false);
                                        }
                                    }
                                }
                                // In mode 5, any other racer completing a lap drops the gauge to
                                // -100 and shows screen 104.
                                if (!isPlayer && mode == 5) {
                                    canvas.setGauge(-6553600);
                                    canvas.screens.show(104);
                                }
                            }
                            // A previous position above twice the current one is taken as a wrap,
                            // and the mover explodes. It also explodes on every step while finish
                            // flag bit 2 is set.
                            if (prevX > curX << 1 || (canvas.finishFlags & 2) != 0) {
                                mover.explode();
                            }
                            if (!mover.isMoving() && mover.isWaiting() && mover.waitCount() > 2) {
                                mover.setRunning(true);
                            }
                        }
                        if (body.isCar()) {
                            if (this.checkpointIndices != null) {
                                this.checkpointTimer += px;
                                int totalRaw = this.checkpointTimer;
                                // The timer wraps to -200 once it passes 200.
                                boolean totalOver = totalRaw > 200;
                                this.checkpointTimer = totalOver ? -200 : totalRaw;
                                int[] covered = this.checkpointTimes;
                                for (int i2 = 0; i2 < this.checkpointIndices.length; i2++) {
                                    // A checkpoint with a stored time above zero is done and is
                                    // skipped, so each checkpoint records at most once.
                                    if (covered[i2] > 0) {
                                        continue;
                                    }
                                    // Text 446 is shown on crossing the point 20 units (1310720)
                                    // before the checkpoint.
                                    int lanBound = this.checkpointPositions[this.checkpointIndices[i2]] - 1310720;
                                    if (prevX < lanBound && curX >= lanBound) {
                                        this.showText(446, true, false);
                                    }
                                    // The time is recorded on crossing 2 units (131072) before the
                                    // checkpoint.
                                    int mid = this.checkpointPositions[this.checkpointIndices[i2]] - 131072;
                                    if (prevX >= mid || curX < mid) {
                                        continue;
                                    }
                                    int speed = body.velocity();
                                    int lapIdx = i2;
                                    int raw = speed;
                                    int result = raw >> 12;
                                    boolean hasMore = result > 0;
                                    // The time is velocity >> 12 with a floor of 1, so a recorded
                                    // checkpoint never reads as uncovered. For example, 8192 gives
                                    // 2 and 4000 gives 1.
                                    int lapTime = hasMore ? result : 1;
                                    this.checkpointTimes[lapIdx] = lapTime;
                                    this.splitTimes[this.splitCount] = lapTime;
                                    this.splitCount += 1;
                                    TextBuffer lap = this.texts.newBuffer();
                                    this.texts.appendChars(GameCanvas.formatTime(lapTime));
                                    this.texts.append(new TextBuffer(" "));
                                    boolean fast = GameCanvas.useShortFormat();
                                    if (fast) {
                                        TextBuffer next = this.texts.text(409);
                                        this.texts.append(next);
                                    } else {
                                        TextBuffer next = this.texts.text(410);
                                        this.texts.append(next);
                                    }
                                    this.storedTime = 0;
                                    this.showMessage(lap, false);
                                    boolean zeroLap = this.menu.hasSeenHint(8);
                                    // Hint 8 is marked only at tier index 3, and only on a
                                    // checkpoint other than the last.
                                    if (!zeroLap && lapIdx < this.checkpointIndices.length - 1) {
                                        int lapCount = this.getTierIndex();
                                        if (lapCount == 3) {
                                            this.menu.markHint(8);
                                        }
                                    }
                                }
                            }
                            setBack(px);
                            body.syncCamera();
                        } else {
                            int speed = body.speed();
                            int str = Math.abs(body.steer());
                            if (!body.isGroundFixed()) {
                                // Bodies that are not ground-fixed count as grounded while their
                                // absolute steer is under 10 units.
                                body.setGrounded(str < 655360);
                            }
                            if (body.hasFlag(4)) {
                                if (speed >= 0 && (speed < x || a == null)) {
                                    a = body;
                                    x = speed;
                                } else if (speed < 0 && (speed > y || b == null)) {
                                    b = body;
                                    y = speed;
                                }
                            }
                            if (body.isRacer()) {
                                if (speed >= 0 && (speed < z || c == null)) {
                                    c = body;
                                    z = speed;
                                } else if (speed < 0 && (speed > w || d == null)) {
                                    d = body;
                                    w = speed;
                                }
                            }
                            if (body.hasFlag(1) && speed > 0) {
                                int target = speed - 655360;
                                // nearTarget is set when a flag-1 body's positive speed value is
                                // within 2 units of 10.
                                if (Math.abs(target) < 131072) {
                                    this.nearTarget = true;
                                }
                            }
                            // blockingBody is cleared before removal so that it never points at a
                            // removed body.
                            if ((body.hasFlag(Integer.MIN_VALUE) || body.category() == 4 && body.state() == 1) && speed < -1310720) {
                                if (this.blockingBody == body) {
                                    this.blockingBody = null;
                                }
                                body.remove();
                            }
                            if (!this.player.isDisabled()) {
                                boolean canScore = !this.menu.isChallengeMode();
                                if (canScore && body.hasFlag(Integer.MIN_VALUE) && speed < 0) {
                                    boolean laneOk = body.hasBit(536870912);
                                    if (laneOk) {
                                        // A bonus is paid only for bodies that already carry bit
                                        // 536870912, and only after elapsedMillis exceeds 250.
                                        if (this.elapsedMillis > 250) {
                                            if (body.category() == 24) {
                                                this.menu.addBonus(33554432, 1);
                                            } else {
                                                boolean isPipe = body.category() == 23;
                                                if (isPipe) {
                                                    this.menu.addBonus(16777216, 1);
                                                }
                                            }
                                        }
                                        body.setBit(536870912);
                                    }
                                }
                            }
                        }
                        body.setVisible(false);
                    }
                }
            }
            i++;
        }
        if (this.screens.currentScreen == 102) {
            if (!this.menu.isChallengeMode()) {
                if (this.pursuerCount <= 0) {
                    if (this.chasing) {
                        this.chasing = false;
                    }
                } else {
                    int speed = this.menu.speedFor(this.menu.currentLevel());
                    // A level speed of 0 falls back to 6 units (393216).
                    if (speed == 0) {
                        speed = 393216;
                    }
                    Body tgt = null;
                    // The target is whichever of a and b has the smaller absolute speed value.
                    if (b != null && a != null) {
                        if (Math.abs(b.speed()) < Math.abs(a.speed())) {
                            tgt = b;
                        } else {
                            tgt = a;
                        }
                    } else if (b != null) {
                        tgt = b;
                    } else {
                        tgt = a;
                    }
                    if (tgt != null) {
                        gaugeUpdate: {
                            if (tgt != null) {
                                Body player = this.player;
                                Body target = tgt;
                                boolean close;
                                // Closeness needs at least one car, a distance of at most 1.5
                                // units (98304) and, unless that car has flag 2048, an absolute
                                // angle of at most 65536.
                                if (!player.isCar() && !target.isCar()) {
                                    close = false;
                                } else {
                                    Body car = player.isCar() ? player : target;
                                    close = Math.abs(player.distanceTo(target)) > 98304 ? false
                                            : !car.hasFlag(2048) && Math.abs(player.angleTo(target)) > 65536 ? false : true;
                                }
                                if (close) {
                                    // The gauge rises by px * speed / 1000. For example, px 50 at
                                    // 393216 adds 19660.
                                    this.adjustGauge(px * speed / 1000);
                                    break gaugeUpdate;
                                }
                            }
                            if (this.mode != 4) {
                                int m1 = a != null ? x : 0;
                                int m2 = b != null ? -y : 0;
                                int dist = Math.max(m1, m2);
                                if (dist < 524288) {
                                    // Within 8 units (524288) a negative gauge is lifted back to
                                    // zero and a positive one is left alone.
                                    this.adjustGauge(-Math.min(0, this.gauge));
                                } else {
                                    dist -= 524288;
                                    // Past 8 units the drain grows linearly over the next 4 units
                                    // (262144) up to 16 units (1048576) per 1000 px. At 10 units
                                    // the factor is 0.5, giving 524288 per 1000 px.
                                    int factor = MathUtil.divFixed(dist, 262144);
                                    factor = Math.min(65536, factor);
                                    this.adjustGauge(-(px * (0 + MathUtil.mulFixed(factor, 1048576)) / 1000));
                                }
                                // While within 18 units (1179648), the gauge is floored at -90.
                                if (this.gauge < -5898240 && dist < 1179648) {
                                    this.adjustGauge(-5898240 - this.gauge);
                                }
                            }
                        }
                        this.setFocus(isClose(this.player, tgt));
                        // Mode 7 keeps the gauge within plus or minus 90, so the plus or minus 100
                        // thresholds below are never reached in that mode.
                        if (this.mode == 7) {
                            this.setGauge(Math.min(this.gauge, 5898240));
                            this.setGauge(Math.max(this.gauge, -5898240));
                        }
                        // When both the player and the target are slow, the gauge rises at double
                        // the rate (/500).
                        if (this.player.velocity() < 163840 && Math.abs(tgt.speed()) < 524288) {
                            this.adjustGauge(px * speed / 500);
                        }
                        if (this.gauge >= 6553600) {
                            this.screens.show(105);
                        } else if (this.gauge <= -6553600) {
                            this.handleSpin();
                        }
                        if (this.pursuerCount >= 2) {
                            for (int i3 = 0; i3 < this.bodies.length; i3 += 1) {
                                Body other = this.bodies[i3];
                                // With two or more pursuers, flag-4 bodies more than 18 units
                                // behind are removed, except b when there is no a.
                                boolean same = other == b && a == null;
                                if (other.isAlive() && other.hasFlag(4) && other.speed() < -1179648 && !same && this.mode != 4) {
                                    this.detach(other);
                                    other.remove();
                                }
                            }
                        }
                    }
                }
            } else if (this.mode == 5) {
                // rivalAhead still holds the previous step's value here, because it is reassigned
                // only at the end of this method.
                if (this.player.hasBit(2097152) && c != null && this.rivalAhead == null) {
                    this.chase(c);
                }
                int speed = this.menu.speedFor(this.menu.currentLevel());
                if (speed == 0) {
                    // In mode 5 a level speed of 0 falls back to 20 units (1310720).
                    speed = 1310720;
                }
                Body player = this.player;
                if (d != null && isTouching(player, d)) {
                    this.adjustGauge(px * speed / 1000);
                } else if (c != null && isTouching(player, c)) {
                    this.adjustGauge(px * speed / 1000);
                } else {
                    int m1 = c != null ? z : 0;
                    int m2 = d != null ? -w : 0;
                    int dist = Math.max(m1, m2);
                    if (dist < 262144) {
                        // Within 4 units the drain is a constant 6553 (about 0.1 unit) per 1000
                        // px.
                        this.adjustGauge(-(px * 6553 / 1000));
                    } else {
                        int excess = dist - 262144;
                        // Past 4 units the drain grows over 6 more units (393216) up to 6553 +
                        // 255591 = 262144 (4 units) per 1000 px.
                        int factor = MathUtil.divFixed(excess, 393216);
                        factor = Math.min(65536, factor);
                        this.adjustGauge(-(px * (6553 + MathUtil.mulFixed(factor, 255591)) / 1000));
                    }
                }
                this.setFocus(isClose(this.player, d != null ? d : c));
                if (this.gauge >= 6553600) {
                    this.completeDuel();
                } else if (this.gauge <= -6553600) {
                    this.showText(432, true, false);
                    this.screens.show(104);
                }
            } else if (this.mode == 6 || this.mode == 7) {
                if (this.player.hasBit(2097152)) {
                    if (c != null && c.hasBit(32) && Math.abs(c.speed()) < 262144) {
                        this.chase(c);
                    }
                } else if (this.cooldown >= 0) {
                    // The cooldown counts down only while the player lacks bit 2097152. When it
                    // expires, the player is reset and any stored time is restored into
                    // pendingTime.
                    this.cooldown -= px;
                    if (this.cooldown < 0) {
                        this.cooldown = -1;
                        this.player.resetBit(2097152);
                        this.player.reset();
                        if (this.storedTime > 0) {
                            this.pendingTime = this.storedTime;
                        }
                    }
                }
                GameScreen canvas = this;
                boolean active = false;
                if (canvas.player.hasFlag(2097152)) {
                    int baseSpeed = canvas.menu.speedFor(canvas.menu.currentLevel());
                    // In modes 6 and 7 a level speed of 0 falls back to 35 units (2293760).
                    int spd = baseSpeed != 0 ? baseSpeed : 2293760;
                    Body p = canvas.player;
                    if (d != null && isTouching(p, d)) {
                        canvas.adjustGauge(px * spd / 1000);
                        active = true;
                    } else if (c != null && isTouching(p, c)) {
                        canvas.adjustGauge(px * spd / 1000);
                        active = true;
                    } else {
                        int m1 = c != null ? z : 0;
                        int m2 = d != null ? -w : 0;
                        int dist = Math.max(m1, m2);
                        // Within 10 units the gauge is left unchanged.
                        if (dist < 655360) {
                            canvas.adjustGauge(0);
                        } else {
                            int excess = dist - 655360;
                            // Past 10 units the drain grows over 10 more units up to 15 units
                            // (983040) per 1000 px.
                            int factor = MathUtil.divFixed(excess, 655360);
                            factor = Math.min(65536, factor);
                            canvas.adjustGauge(-(px * (0 + MathUtil.mulFixed(factor, 983040)) / 1000));
                        }
                    }
                    if (canvas.mode == 7) {
                        // In mode 7 the upper clamp at 90 applies only while stage is below 36, so
                        // later stages can reach 100.
                        if (canvas.stage < 36) {
                            canvas.setGauge(Math.min(canvas.gauge, 5898240));
                        }
                        canvas.setGauge(Math.max(canvas.gauge, -5898240));
                    }
                    if (canvas.gauge < 6553600) {
                        if (canvas.gauge <= -6553600) {
                            // A cooldown of 1 ends on the next step with a positive px in which
                            // the player lacks bit 2097152.
                            canvas.cooldown = 1;
                            Body dest = c != null ? c : d;
                            if (dest != null) {
                                dest.resetBit(32);
                                canvas.showText(431, true, false);
                                dest.remove();
                                int jamTime = canvas.menu.randomBetween(1000, 5000);
                                canvas.jamTime = jamTime;
                            }
                        }
                    } else {
                        Body tgt2 = c != null ? c : d;
                        if (tgt2 != null && !tgt2.isDisabled()) {
                            // The target plays action 13 or 14, each chosen about half the time.
                            int action = canvas.menu.randomPercent() < 50 ? 13 : 14;
                            tgt2.playAction(action);
                        }
                    }
                }
                canvas.setFocus(active);
                // Mode 7 has no countdown. In the other modes timeLeft drops by px, and the round
                // ends at zero or, from tier index 3 up, once the menu reports it is out of time.
                if (canvas.screens.currentScreen == 102 && canvas.mode != 7) {
                    canvas.timeLeft -= px;
                    if (canvas.timeLeft <= 0 || (canvas.getTierIndex() >= 3 && canvas.menu.isOutOfTime())) {
                        System.out.println("time up");
                        canvas.timeLeft = 0;
                        canvas.player.resetBit(2097152);
                        canvas.player.reset();
                        canvas.screens.show(103);
                    }
                }
            }
        }
        // These are stored for the next step, where rivalAhead is read before being replaced.
        this.nearestAhead = a;
        this.nearestBehind = b;
        this.rivalAhead = c;
        this.rivalBehind = d;
    }

    // Track position a little ahead of the spawn anchor, kept clear of the blocking body.
    private int spawnPosition() {
        int pC = this.spawnAnchor.trackPosition();
        Path path = this.spawnAnchor.path();
        // The candidate spawn point is 10 units (655360) ahead of the anchor, wrapped onto the
        // looped path.
        final int cX0 = path.wrap(pC + 655360);
        final Body body = this.blockingBody;
        if (body != null && body.isAlive()) {
            final int length = path.length();
            final int other = body.trackPosition();
            int n = cX0 - other;
            // n is brought into the range -length/2 to length/2, the signed shortest gap around
            // the loop. For example, with length 100, candidate 2 and blocker 98, n is -96 + 100 =
            // 4.
            if (n > length / 2) {
                n -= length;
            } else if (n < -length / 2) {
                n += length;
            }
            // A candidate less than 7 units (458752) past the blocker, or behind it, moves to 7
            // units past the blocker. In the example above that is wrap(105) = 5.
            if (n < 458752) {
                return path.wrap(other + 458752);
            }
        }
        return cX0;
    }

    public final void addRival() {
        this.rivalCount += 1;
    }

    public final void removeRival() {
        this.rivalCount -= 1;
    }

    public final void boostUp() {
        this.boostCount += 1;
    }

    public final void boostDown() {
        this.boostCount -= 1;
    }

    public final void markPushed() {
        this.pushCount += 1;
        this.eventFlags |= 1;
    }
}
