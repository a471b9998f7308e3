package unnamed;

final class GameScreen extends BaseCanvas {
    /**
     * These scratch arrays are static and shared by every instance.
     */
    private static final int[] localRect = new int[4];
    private static final int[] otherAabb = new int[4];
    private static final int[] scratch2 = new int[2];
    private static Sequencer matrixStack = new Sequencer();
    private static int frameTick;
    private int elapsedMillis;
    private int transitionTime;
    private static short[] clutTable;
    private static int frameCounter;
    private static int centerScaleY;
    /**
     * Each of these tables has nine entries, except keyCodeE with eight.
     */
    private static final short[] keyCodeLeft = {237, 230, 223, 216, 272, 244, 251,
            258, 265};
    private static final short[] keyCodeRight = {243, 236, 229, 222, 278, 250, 257,
            264, 271};
    private static final short[] keyCodeUp = {240, 233, 226, 219, 275, 247, 254,
            261, 268};
    private static final short[] keyCodeDown = {242, 235, 228, 221, 277, 249, 256,
            263, 270};
    private static final short[] keyCodeA = {238, 231, 224, 217, 273, 245, 252,
            259, 266};
    private static final short[] keyCodeB = {239, 232, 225, 218, 274, 246, 253,
            260, 267};
    private static final short[] keyCodeC = {241, 234, 227, 220, 276, 248, 255,
            262, 269};
    private static final short[] keyCodeD = {282, 281, 280, 279, 287, 283, 284,
            285, 286};
    private static final short[] keyCodeE = {122, 121, 120, 119, 118, 117, 116, 115};
    private static final int[][] colorTable = {{7708660, 7052529,
            6133742, 5870828,
            5738467, 5474519},
            {7183592, 6723040,
                    6656224, 5867226,
                    4815573, 3828937},
            {15705993, 15048327,
                    14062983, 12880775,
                    11436680, 10518150}
    };
    private int timedMode;
    private int[] worldSize;
    private int progress;
    private int minProgress;
    private int cellRetryTime;
    private int progressScale;
    private int[] cellBase;
    private int cellBaseStride;
    private int cellBaseCount;
    private int[] doorY;
    private int doorX;
    private short[] cellColW;
    private int[] cellSegment;
    private int cellIdleTimeout;
    private int[] cellCloseTime;
    private int highlightIndex = -1;
    private int pressedIndex = -1;
    private int hudOffsetX = 0;
    private int hudOffsetY = 0;
    private int hudTimer = 0;
    private int hudState = 0;
    private Sprite overlaySprite;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private int horizonY;
    private int roadTop;
    private int roadBottom;
    private int roadCenter;
    private boolean crashEffectFlip = false;
    private int crashEffectX = 0;
    private int crashEffectY = 0;
    private Sprite crashEffect;
    private Sprite badgeWidget;
    private Sprite airborneTimer;
    private Sprite cardWidget;
    private Sprite buttonBomb;
    private short bannerId;
    private static int bodyScaleSquareSum;
    private static int zoomGap;
    private int gameState;
    private boolean miniMapEnabled;
    private Body retryTimerSprite;
    private Body retrySprite;
    private int systemState;
    private ShapeSet transitionShapes;
    private int[] aabb1 = new int[4];
    private int[] aabb2 = new int[4];
    private int[] maxOffset = {0, 0, 0};
    private Body player;
    private Body[] bodies;
    private Body[] projectiles;
    private int boostEnergy;
    private boolean resounded;
    private int frameMod4;
    private int bossOscillator;
    private boolean untouched;
    private int hitCombo;
    private int hitComboTimer;
    private Body lastHitBody;
    private Track track;
    private int scrollY;
    private int steerTilt;
    private int chainTimer;
    private int gameScale;
    private int steerAccel;
    private int cellCount;
    private int accelRate;
    private int lateralSpeed;
    private int driftAnimState;
    private int hazardEffect;
    private Body[] nearbyList = new Body[4];
    private int releaseYAccum;
    private boolean systemCommand;
    private boolean isClosing = false;
    private int lastSteerInput = 0;
    private boolean inBonusSequence;
    /**
     * Indexed by the magnitude of the vertical level, 0 to 3; index 0 is never read, because level
     * 0 skips the lookup.
     */
    private static final int[] MODE_SCALE_A = {0, 65536, 78643, 91750};
    private int collisionCooldown;
    private int driftColor;
    private boolean isDragging;
    private int lastSlope;
    private int slopePushFrames;
    private int slopeFreeFrames;

    /**
     * Advances one frame for the player's kart and then resolves contacts between all bodies. Most
     * values are fixed-point ints in which 65536 counts as one.
     */
    private void updateKart(int dt) {
        Body player = this.player;
        // dtFixed is dt scaled so that dt 1024 becomes 65536, a factor of exactly one; dt 16 gives
        // 1024, or 1/64.
        int dtFixed = dt << 6;
        int gearRatio = this.player.getGearRatio();
        int accel = this.steerAccel;
        int decay = this.accelRate;
        int steerLimit = this.cellCount << 3;
        int steer = this.scrollY;
        int maxSteering;
        // A gear ratio of zero skips the division and uses the plain limit. Otherwise the limit
        // shrinks as the gear ratio rises but never exceeds cellCount × 8.
        if (gearRatio == 0) {
            maxSteering = steerLimit;
        } else {
            maxSteering = Math.min(MathUtil.divFixed(this.cellCount, gearRatio), steerLimit);
        }
        // Steering input is ignored only while flag 1024 is set and the kart is not moving.
        if (!this.player.resetTimers(1024) || this.player.getSpeed() > 0) {
            if (isInputHeld(1)) {
                steer -= MathUtil.mulFixed(accel, dtFixed);
                if (steer < -maxSteering) {
                    if (!this.isClosing) {
                        this.canvas.playSound(7);
                    }
                    this.isClosing = true;
                    steer = -maxSteering;
                }
            } else if (isInputHeld(2)) {
                steer += MathUtil.mulFixed(accel, dtFixed);
                if (steer > maxSteering) {
                    if (!this.isClosing) {
                        this.canvas.playSound(7);
                    }
                    this.isClosing = true;
                    steer = maxSteering;
                }
            } else if (steer != 0) {
                if (steer > 0) {
                    steer -= MathUtil.mulFixed(decay, dtFixed);
                    if (steer < 0) {
                        steer = 0;
                    }
                } else {
                    steer += MathUtil.mulFixed(decay, dtFixed);
                    if (steer > 0) {
                        steer = 0;
                    }
                }
            }
            // the limit sound may play again once the steering direction changes or is released
            if ((this.chainTimer > 0 && this.lastSteerInput < 0)
                    || (this.chainTimer < 0 && this.lastSteerInput > 0)
                    || this.chainTimer == 0) {
                this.isClosing = false;
            }
            this.lastSteerInput = this.chainTimer;
        }
        Body bounded = this.player;
        int angle = bounded.getAngle();
        int limitMin = bounded.getMinBound();
        int limitMax = bounded.getMaxBound();
        // Steering further past the body's angle bound is damped to 45875/65536, about 0.7.
        if (steer > 0 && angle >= limitMax || steer < 0 && angle <= limitMin) {
            steer = MathUtil.mulFixed(steer, 45875);
        }
        this.scrollY = steer;
        // For example, steer 800 gives a tilt of -100.
        this.steerTilt = -(steer >> 3);
        bounded.setChargeFlag();

        Body body = this.player;
        int gear = body.getGearRatio();
        int sideSlip = MathUtil.mulFixed(MathUtil.mulFixed(MathUtil.mulFixed(
                MathUtil.divFixed(this.scrollY, this.cellCount), gear), 131072), dtFixed);
        int slope = body.getVerticalVel();
        Body slopeBody = this.player;
        int slopeLevel = slopeBody.getVerticalVel();
        int slopePull;
        if (slopeLevel == 0) {
            slopePull = 0;
        } else {
            // slopeLevel indexes MODE_SCALE_A by magnitude, so it must stay within -3..3. The pull
            // opposes the slope's sign and grows with speed.
            int speedFactor = MathUtil.mulFixed(slopeBody.getSpeed(), 9709);
            int pull = MathUtil.mulFixed(MODE_SCALE_A[Math.abs(slopeLevel)], speedFactor);
            slopePull = slopeLevel > 0 ? -pull : pull;
        }
        int driftTarget = MathUtil.mulFixed(slopePull, dtFixed);
        // Steering into the slope scales the drift target by gameScale and then by 52428/65536,
        // about 0.8.
        if (slope < 0 && isInputHeld(1) || slope > 0 && isInputHeld(2)) {
            driftTarget = MathUtil.mulFixed(MathUtil.mulFixed(driftTarget, this.gameScale), 52428);
        }
        int driftRate;
        if (slope == 0) {
            driftRate = 14745;
        } else {
            driftRate = 49152;
        }
        // On a sign flip, drift snaps to zero instead of unwinding through the old direction.
        if (driftTarget < 0 && this.driftAnimState > 0 || driftTarget > 0 && this.driftAnimState < 0) {
            this.driftAnimState = 0;
        }
        // Drift moves toward its target by driftRate per unit of dtFixed and is clamped so it
        // never overshoots.
        if (this.driftAnimState < driftTarget) {
            this.driftAnimState += MathUtil.mulFixed(driftRate, dtFixed);
            if (this.driftAnimState > driftTarget) {
                this.driftAnimState = driftTarget;
            }
        } else if (this.driftAnimState > driftTarget) {
            this.driftAnimState -= MathUtil.mulFixed(driftRate, dtFixed);
            if (this.driftAnimState < driftTarget) {
                this.driftAnimState = driftTarget;
            }
        }
        int previousAngle = body.getAngle();
        int newAngle;
        if (body.isGrounded()) {
            // On the ground only half the side slip is applied.
            newAngle = previousAngle + (sideSlip >> 1);
        } else {
            newAngle = previousAngle + sideSlip;
        }
        newAngle = newAngle + this.driftAnimState + MathUtil.mulFixed(body.getLateral(), dtFixed);
        if (this.driftColor != 0) {
            newAngle += MathUtil.mulFixed(this.driftColor, dtFixed);
            if (this.driftColor > 0) {
                // driftColor decays toward zero by 39321 per unit of dtFixed and stops at zero.
                this.driftColor -= MathUtil.mulFixed(39321, dtFixed);
                if (this.driftColor < 0) {
                    this.driftColor = 0;
                }
            } else {
                this.driftColor += MathUtil.mulFixed(39321, dtFixed);
                if (this.driftColor > 0) {
                    this.driftColor = 0;
                }
            }
        }
        // Spin is the angle change per unit of dtFixed and is fed to the steer bias before the new
        // angle is stored.
        body.setSpin(MathUtil.divFixed(newAngle - previousAngle, dtFixed));
        setSteerBias(body.getSpin());
        body.setAngle(newAngle);
        // Beyond ±72089 the kart is off the band; the tilt logic below uses the same limit.
        boolean outOfRange = newAngle < -72089 || newAngle > 72089;
        boolean pushedBySlope = false;
        if (slope < 0 && newAngle < -32768 || slope > 0 && newAngle > 32768) {
            pushedBySlope = true;
        }
        // count the frames spent on the current slope, pushed off the line or not
        if (slope != this.lastSlope) {
            this.lastSlope = slope;
            this.slopePushFrames = 0;
            this.slopeFreeFrames = 0;
        }
        if (slope != 0) {
            if (pushedBySlope) {
                this.slopePushFrames++;
            } else {
                this.slopeFreeFrames++;
            }
        }
        if (outOfRange) {
            body.setTargetFlag(2048);
            // The first nearby body heavier than 6553 starts the bonus sequence. It starts at most
            // once until inBonusSequence is cleared.
            if (this.hazardEffect > 0 && !this.inBonusSequence) {
                for (int i = 0; i < 4; i++) {
                    Body nearby = this.nearbyList[i];
                    if (nearby != null && nearby.getWeight() > 6553) {
                        nearby.setDriftFlag();
                        this.inBonusSequence = true;
                        break;
                    }
                }
            }
        } else {
            body.clearTargetFlag(2048);
        }

        if (this.bossOscillator > 0) {
            this.bossOscillator -= dt;
            if (this.bossOscillator < 0) {
                this.bossOscillator = 0;
            }
        }
        // The start of a boost is latched by resounded, so this runs once per boost. The charge
        // level is stored so a later drop of more than one level can be reported.
        if (this.player.isBoosting() && !this.resounded && this.releaseYAccum > 0) {
            this.resounded = true;
            this.canvas.setFlag(9, true);
            this.frameMod4 = this.player.getChargeLevel();
            this.canvas.addEvent(131072, 1);
        } else if (!this.player.isBoosting()) {
            if (this.resounded) {
                this.resounded = false;
                // Shake offsets are zeroed once when a boost ends.
                for (int i = 0; i < 3; i++) {
                    this.maxOffset[i] = 0;
                }
            }
            // Energy recharges only while not boosting, and it is capped at 6553600. In timed mode
            // the rate is scaled by the returned probability.
            if (canMove() && this.boostEnergy < 6553600) {
                int energy = this.boostEnergy;
                int charged;
                if (this.canvas.isTimed()) {
                    int scale = ServerRequest.getProbability(1, 2, 98304);
                    charged = energy + MathUtil.mulFixed(MathUtil.mulFixed(36044, dtFixed), scale);
                } else {
                    charged = energy + MathUtil.mulFixed(36044, dtFixed);
                }
                if (charged > 6553600) {
                    charged = 6553600;
                }
                this.boostEnergy = charged;
            }
        } else {
            // At 1091829 per unit, a full 6553600 empties after about six units of dtFixed.
            // Running dry also ends the boost.
            this.boostEnergy -= MathUtil.mulFixed(1091829, dtFixed);
            if (this.boostEnergy < 0) {
                this.boostEnergy = 0;
                this.player.setBoosting(false);
            }
            int charge = this.player.getChargeLevel();
            if (this.frameMod4 - charge > 1) {
                this.canvas.addEvent(16, 1);
            }
        }
        int boostGear = this.player.getGearRatio();
        boolean boosting = this.player.isBoosting();
        boolean fastBoost = boosting && boostGear > 39321;
        // A sprite is started or stopped on a state change and advanced only on later frames while
        // the state holds.
        if (boosting && !this.buttonBomb.isPlaying()) {
            this.buttonBomb.setPlaying(true);
        } else if (!boosting && this.buttonBomb.isPlaying()) {
            this.buttonBomb.setPlaying(false);
        } else if (boosting) {
            this.buttonBomb.update(dt);
        }
        if (fastBoost && !this.cardWidget.isPlaying()) {
            this.cardWidget.setPlaying(true);
        } else if (!fastBoost && this.cardWidget.isPlaying()) {
            this.cardWidget.setPlaying(false);
        } else if (fastBoost) {
            this.cardWidget.update(dt);
        }
        if (boosting) {
            // screen shake grows with the kart's position value
            int shake = MathUtil.clamp(0, 12582912, this.player.getX() << 6);
            for (int i = 0; i < 3; i++) {
                this.maxOffset[i] = this.canvas.randomInRange(-(shake >> 13), shake >> 13);
            }
        }

        Body tilt = this.player;
        int tiltLevel = tilt.getVerticalVel();
        int tiltAngle = tilt.getAngle();
        boolean overCcw = false;
        boolean underCcw = false;
        boolean overCw = false;
        boolean underCw = false;
        if (!tilt.isSpinning() && !tilt.isSpunOut()) {
            if (tiltAngle >= -72089 && tiltAngle <= 72089) {
                if (tilt.isFlipped() && !tilt.isRecovering() && tilt.getGearRatio() < 13107) {
                    overCw = true;
                    underCw = true;
                } else if (tiltLevel != 0 && tilt.getSpeed() > 368640) {
                    if (tiltLevel < -1 && isInputHeld(1)) {
                        underCw = true;
                    } else if (tiltLevel > 1 && isInputHeld(2)) {
                        overCw = true;
                    }
                } else {
                    overCw = false;
                    underCw = false;
                }
            } else if (tilt.getSpeed() > 122880) {
                if (tiltAngle < -72089) {
                    int diff = -72089 - tiltAngle;
                    overCcw = true;
                    if (diff > 19660) {
                        underCcw = true;
                    }
                } else {
                    int diff = tiltAngle - 72089;
                    underCcw = true;
                    if (diff > 19660) {
                        overCcw = true;
                    }
                }
            }
        } else if (tilt.isSpunOut()) {
            overCw = true;
            underCw = true;
        }
        // underTilt wins: the badge animation plays only when overTilt holds without underTilt.
        boolean underTilt = overCcw || underCcw;
        boolean overTilt = overCw || underCw;
        if (underTilt && !this.airborneTimer.isPlaying()) {
            this.airborneTimer.setPlaying(true);
        }
        if (overTilt && !underTilt && !this.badgeWidget.isPlaying()) {
            this.badgeWidget.setPlaying(true);
        }
        if (!underTilt && this.airborneTimer.isPlaying()) {
            this.airborneTimer.setPlaying(false);
        }
        if ((!overTilt || underTilt) && this.badgeWidget.isPlaying()) {
            this.badgeWidget.setPlaying(false);
        }
        this.badgeWidget.update(dt);
        this.airborneTimer.update(dt);

        int lateral = this.lateralSpeed;
        int newLateral;
        // Reversing direction drops any opposite lateral speed before accelerating, and releasing
        // both inputs zeroes it.
        if (isInputHeld(1)) {
            if (lateral > 0) {
                lateral = 0;
            }
            newLateral = lateral - MathUtil.mulFixed(65536, dtFixed);
        } else if (isInputHeld(2)) {
            if (lateral < 0) {
                lateral = 0;
            }
            newLateral = lateral + MathUtil.mulFixed(65536, dtFixed);
        } else {
            newLateral = 0;
        }
        this.lateralSpeed = newLateral;
        int speed = player.getSpeed();
        // The speed cap records the highest speed reached, and each new maximum is reported as
        // speed >> 12.
        if (speed > player.getSpeedCap()) {
            player.setSpeedCap(speed);
            this.canvas.addEvent(32768, speed >> 12);
        }
        if (this.app.inputKey == 102 && speed == 0 && !player.resetTimers(1024)) {
            this.canvas.setFlag(7, true);
        }
        // Hysteresis: the flag is set above 589824 while not boosting and cleared only below
        // 65536.
        if (speed > 589824 && !this.systemCommand && !this.resounded) {
            this.systemCommand = true;
        } else if (this.systemCommand && speed < 65536) {
            this.systemCommand = false;
        }
        // Timers, opponents and projectiles update before the contact pass so it sees this frame's
        // positions.
        updateTimers(dt);
        updateOpponents();
        if (this.projectiles != null) {
            updateProjectiles();
        }

        GroovyCanvas gameCanvas = this.canvas;
        Body[] racers = this.bodies;
        int count = racers.length;
        // Each active body not flagged 16 tests the next three active bodies in array order,
        // wrapping round the end. postUpdate runs for every active body, flagged or not.
        for (int index = 0; index < count; index++) {
            Body body1 = racers[index];
            if (body1.isActive()) {
                if (!body1.resetTimers(16)) {
                    // test the next three active bodies for contact
                    int offset = 0;
                    int checked = 0;
                    while (checked < 3) {
                        int otherIndex = index + offset + 1;
                        if (otherIndex >= count) {
                            otherIndex -= count;
                        }
                        // With fewer than three other active bodies, the scan wraps back to this
                        // one and stops here.
                        if (otherIndex == index) {
                            break;
                        }
                        Body other = racers[otherIndex];
                        if (other.isActive()) {
                            boolean notifyPartners = true;
                            checked++;
                            boolean touching = false;
                            // Contact needs both bodies collidable and at an altitude of no more
                            // than 196608. The other body must also be 0 to 58982 ahead and within
                            // 58982 sideways before the boxes are compared.
                            if (body1.isCollidable() && other.isCollidable()
                                    && body1.getAltitude() <= 196608 && other.getAltitude() <= 196608) {
                                int ahead = body1.dotProduct(other);
                                if (ahead <= 58982 && ahead >= 0
                                        && Math.abs(body1.lateralOffsetTo(other)) <= 58982) {
                                    fillBounds(body1, this.aabb1);
                                    fillBounds(other, this.aabb2);
                                    int[] firstBox = this.aabb1;
                                    int[] secondBox = this.aabb2;
                                    // The box test treats entries 0 and 1 as lower edges and
                                    // entries 2 and 3 as upper edges. The ranges must overlap on
                                    // both axes, and touching edges count.
                                    touching = firstBox[1] <= secondBox[3] && secondBox[1] <= firstBox[3]
                                            && firstBox[0] <= secondBox[2] && secondBox[0] <= firstBox[2];
                                }
                            }
                            if (touching) {
                                if (body1.isLocalPlayer() || other.isLocalPlayer()) {
                                    gameCanvas.notifyCollision();
                                    // Any player contact starts a 500 cooldown. The near-miss
                                    // branch below only runs once the cooldown is zero or below.
                                    this.collisionCooldown = 500;
                                }
                                // When the other body carries flag 16, contact resolves only by
                                // clamping the pair, and partners are linked only under the listed
                                // conditions. Item types 23 and 24 are excluded for non-player
                                // bodies, and type 24 plays its own sound.
                                if (other.resetTimers(16)) {
                                    int itemType = other.getItemType();
                                    notifyPartners = body1.isLocalPlayer() || gameCanvas.isBattleMode()
                                            || body1.resetTimers(1) && !body1.isLocalPlayer()
                                            && itemType != 24 && itemType != 23;
                                    if (notifyPartners) {
                                        if (other.getItemType() == 24) {
                                            this.canvas.playSound(11);
                                        } else {
                                            this.canvas.playSound(10);
                                        }
                                        clampPair(body1, other);
                                    }
                                } else {
                                    Body second = other;
                                    Body first = body1;
                                    Body self = this.player;
                                    int firstWidth = first.getWidth();
                                    int firstLength = first.getLength();
                                    int secondWidth = second.getWidth();
                                    int secondLength = second.getLength();
                                    int trackLength = this.track.getLength();
                                    int lateralGap = second.getLateralPos() - first.getLateralPos();
                                    int distanceGap = second.getDistance() - first.getDistance();
                                    // the track is a loop, so take the shorter way round
                                    if (Math.abs(distanceGap) > trackLength >> 1) {
                                        if (distanceGap > 0) {
                                            distanceGap -= trackLength;
                                        } else {
                                            distanceGap += trackLength;
                                        }
                                    }
                                    boolean involvesPlayer = first == self || second == self;
                                    first.setCollided(true);
                                    second.setCollided(true);
                                    if ((first.isLocalPlayer() || second.isLocalPlayer()) && !this.crashEffect.isPlaying()) {
                                        this.crashEffectX = (first.getDrawX() + second.getDrawX()) >> 1;
                                        if (first.isLocalPlayer()) {
                                            this.crashEffectFlip = true;
                                            this.crashEffectY = second.getDrawY() - 12;
                                        } else if (second.isLocalPlayer()) {
                                            this.crashEffectFlip = false;
                                            this.crashEffectY = second.getDrawY() - 12;
                                        }
                                        this.crashEffect.setFrames(215, 16);
                                        this.crashEffect.setPlaying(true);
                                    }
                                    int hitType;
                                    collision:
                                    {
                                        // Shift binds looser than plus, so this is (firstWidth +
                                        // secondWidth) / 2. Contact counts as rear-end when the
                                        // bodies overlap sideways but their along-track gap
                                        // exceeds half their summed lengths; everything else is
                                        // side-by-side.
                                        if (Math.abs(lateralGap) < firstWidth + secondWidth >> 1
                                                && Math.abs(distanceGap) > firstLength + secondLength >> 1) {
                                            // rear-end contact
                                            int firstAngle = first.getAngle();
                                            int secondAngle = second.getAngle();
                                            int firstHit;
                                            int secondHit;
                                            int firstSide;
                                            int secondSide;
                                            if (Body.isBehind(first, second)) {
                                                firstHit = 6;
                                                if (this.canvas.getDifficulty() < 40) {
                                                    secondHit = 5;
                                                } else {
                                                    secondHit = 6;
                                                }
                                                firstSide = secondAngle > firstAngle ? 1 : 0;
                                                secondSide = firstSide;
                                                if (first.resetTimers(4)) {
                                                    if (second.getState() != 8 && second.getState() != 9
                                                            && second.getDirection() == 1 && first.getSpeed() > 491520) {
                                                        firstHit = 11;
                                                    }
                                                }
                                            } else {
                                                firstHit = 6;
                                                secondHit = 7;
                                                firstSide = secondAngle < firstAngle ? 1 : 0;
                                                secondSide = firstSide == 0 ? 1 : 0;
                                            }
                                            // A body with flag 8388608 goes through
                                            // handleExplosiveHit instead of a normal hit. Its hit
                                            // is set to -1 so applyHit is skipped for it.
                                            if (first.resetTimers(8388608) || second.resetTimers(8388608)) {
                                                if (first.resetTimers(8388608)) {
                                                    handleExplosiveHit(first, second);
                                                    firstHit = -1;
                                                }
                                                if (second.resetTimers(8388608)) {
                                                    handleExplosiveHit(second, first);
                                                    secondHit = -1;
                                                }
                                            }
                                            if (firstHit != -1) {
                                                first.applyHit(firstHit, firstSide);
                                            }
                                            if (secondHit != -1) {
                                                second.applyHit(secondHit, secondSide);
                                            }
                                            // The hit type recorded for events is taken from the
                                            // player's side; when the player is not first,
                                            // secondHit is used.
                                            hitType = first == this.player ? firstHit : secondHit;
                                            int firstSpeed = first.getSpeed();
                                            int secondSpeed = second.getSpeed();
                                            Body current = this.player;
                                            if (first == current) {
                                                if (second.getState() != 8 && second.getState() != 9
                                                        && !(this.canvas.isBoostShielded() && this.resounded)
                                                        && second.getDirection() == 1
                                                        && this.player.getSpeed() > 491520) {
                                                    this.player.setAnimation(11);
                                                    this.canvas.markEvent(8192);
                                                } else {
                                                    onPlayerHit();
                                                }
                                            }
                                            int secondNewSpeed;
                                            int firstNewSpeed;
                                            if (!first.resetTimers(8388608) && !second.resetTimers(8388608)) {
                                                if (Body.isBehind(first, second)) {
                                                    // Breaking out of the labelled block when the player
                                                    // is the body in front skips the speed exchange and
                                                    // the repositioning below, but the combo, event and
                                                    // sound handling after the block still runs.
                                                    if (second == this.player) {
                                                        break collision;
                                                    }
                                                    // The rear body keeps 19660/65536, about 0.3, of its
                                                    // speed, and the front body is set to the negated
                                                    // rear speed.
                                                    firstNewSpeed = MathUtil.mulFixed(firstSpeed, 19660);
                                                    secondNewSpeed = -MathUtil.mulFixed(firstSpeed, 65536);
                                                } else {
                                                    if (first == current) {
                                                        onPlayerHit();
                                                    }
                                                    // The front body drops to 0.9 of the rear body's
                                                    // speed, and the rear one gains about 0.05 of the
                                                    // front's speed. Both values are clamped at zero.
                                                    firstNewSpeed = Math.max(0, MathUtil.mulFixed(secondSpeed, 58982));
                                                    secondNewSpeed = secondSpeed + Math.max(0, MathUtil.mulFixed(firstSpeed, 3276));
                                                    if (second != current) {
                                                        int firstPos = first.getAngle();
                                                        int secondPos = second.getAngle();
                                                        // The push grows with the angle gap and is capped at
                                                        // one. Any gap of 19660 or more gives the full
                                                        // 216268 impulse, directed away from the first body.
                                                        int push = Math.min(MathUtil.divFixed(Math.abs(firstPos - secondPos), 19660), 65536);
                                                        if (firstPos > secondPos) {
                                                            second.applyLateralImpulse(-MathUtil.mulFixed(216268, push));
                                                        } else {
                                                            second.applyLateralImpulse(MathUtil.mulFixed(216268, push));
                                                        }
                                                    }
                                                }
                                            } else {
                                                Body bomb;
                                                Body victim;
                                                int impactSpeed;
                                                if (first.resetTimers(8388608)) {
                                                    bomb = first;
                                                    victim = second;
                                                    impactSpeed = secondSpeed;
                                                } else {
                                                    bomb = second;
                                                    victim = first;
                                                    impactSpeed = firstSpeed;
                                                }
                                                // These speeds are fractions of the impact speed:
                                                // bounce is 52428/65536, about 0.8, and carry is
                                                // 36044/65536, about 0.55. The sideways kick works
                                                // out to about 2.2 × 0.16, roughly 0.35 of the
                                                // impact speed.
                                                int bounce = MathUtil.mulFixed(impactSpeed, 52428);
                                                int carry = MathUtil.mulFixed(impactSpeed, 36044);
                                                if (Body.isBehind(bomb, victim)) {
                                                    secondNewSpeed = -bounce;
                                                } else {
                                                    secondNewSpeed = bounce + MathUtil.mulFixed(carry, 19660);
                                                }
                                                int bombPos = bomb.getAngle();
                                                int victimPos = victim.getAngle();
                                                int kick = MathUtil.mulFixed(144179, MathUtil.mulFixed(impactSpeed, 10485));
                                                if (bombPos > victimPos) {
                                                    bomb.applyLateralImpulse(kick);
                                                } else {
                                                    bomb.applyLateralImpulse(-kick);
                                                }
                                                // When the first body is the bomb, it takes the
                                                // bounce-derived speed and the victim keeps the
                                                // carry; otherwise the first body, as victim, gets
                                                // the carry.
                                                if (first == bomb) {
                                                    firstNewSpeed = secondNewSpeed;
                                                    secondNewSpeed = carry;
                                                } else {
                                                    firstNewSpeed = carry;
                                                }
                                            }
                                            // The player's own speed is only overwritten while
                                            // boost-shielded and boosting; otherwise only the
                                            // other body's speed changes.
                                            if (first != current || this.canvas.isBoostShielded() && this.resounded) {
                                                first.setSpeed(firstNewSpeed);
                                            }
                                            if (second != current || this.canvas.isBoostShielded() && this.resounded) {
                                                second.setSpeed(secondNewSpeed);
                                            }
                                            // The second body is placed just past the first's
                                            // extent plus 6553, so the pair does not register as
                                            // overlapping again next frame.
                                            second.setPosition(first.getPosition() + (first.getExtent() + 6553));
                                        } else {
                                            // side-by-side contact
                                            int firstSlope = first.getVerticalVel();
                                            int firstAngle = first.getAngle();
                                            int secondAngle = second.getAngle();
                                            int firstSpin = first.getSpin();
                                            int secondSpin = second.getSpin();
                                            int absFirst = Math.abs(firstSpin);
                                            int absSecond = Math.abs(secondSpin);
                                            int spinGap = Math.abs(firstSpin - secondSpin);
                                            Body leftBody;
                                            Body rightBody;
                                            if (firstAngle > secondAngle) {
                                                leftBody = second;
                                                rightBody = first;
                                            } else {
                                                leftBody = first;
                                                rightBody = second;
                                            }
                                            Body downhill = null;
                                            if (firstSlope > 0) {
                                                downhill = leftBody;
                                            } else if (firstSlope < 0) {
                                                downhill = rightBody;
                                            }
                                            // The spin difference picks the severity: a gap under
                                            // 65536 gives 0, under 131072 gives 1, otherwise 2.
                                            if (spinGap < 65536) {
                                                hitType = 0;
                                            } else if (spinGap < 131072) {
                                                hitType = 1;
                                            } else {
                                                hitType = 2;
                                            }
                                            int firstHit = hitType;
                                            int secondHit = hitType;
                                            if (absFirst > absSecond) {
                                                // The body spinning faster takes one level less, so
                                                // a hit of 0 can drop to -1, and -1 skips applyHit
                                                // below.
                                                firstHit--;
                                            } else if (absSecond > absFirst) {
                                                secondHit--;
                                            }
                                            // At difficulty below 40, a body on the downhill side
                                            // that is moving faster than 327680 takes the
                                            // strongest hit, 2, in a light contact.
                                            if (downhill != null && this.canvas.getDifficulty() < 40
                                                    && downhill.getSpeed() > 327680 && hitType < 2) {
                                                if (first == downhill) {
                                                    firstHit = 2;
                                                } else {
                                                    secondHit = 2;
                                                }
                                            }
                                            // The first body takes precedence: if both carry the
                                            // explosive flag, only the first one's explosion is
                                            // handled.
                                            if (first.resetTimers(8388608)) {
                                                handleExplosiveHit(first, second);
                                            } else if (second.resetTimers(8388608)) {
                                                handleExplosiveHit(second, first);
                                            } else {
                                                int firstSide;
                                                int secondSide;
                                                if (first == leftBody) {
                                                    firstSide = 1;
                                                    secondSide = 0;
                                                } else {
                                                    firstSide = 0;
                                                    secondSide = 1;
                                                }
                                                if (firstHit != -1) {
                                                    first.applyHit(firstHit, firstSide);
                                                }
                                                if (secondHit != -1) {
                                                    second.applyHit(secondHit, secondSide);
                                                }
                                            }
                                            int firstPos = first.getAngle();
                                            int secondPos = second.getAngle();
                                            Body current = this.player;
                                            Body opponent = first == current ? second : first;
                                            boolean involvesSelf = first == current || second == current;
                                            boolean heavyContact = first.isHeavy() || second.isHeavy();
                                            boolean heavyOpponent = opponent.isHeavy() && opponent.resetTimers(16777216);
                                            // A heavy contact involving the player sets
                                            // driftColor, the sideways shove on the player's
                                            // angle. It is set only above speed 122880, pointing
                                            // away from the other body, and is larger when the
                                            // opponent is heavy and flagged 16777216.
                                            if (involvesSelf && heavyContact) {
                                                int selfSpeed = current.getSpeed();
                                                int push = 98304;
                                                if (heavyOpponent) {
                                                    push = 117964;
                                                }
                                                int selfPos = first == current ? firstPos : secondPos;
                                                int otherPos = first == current ? secondPos : firstPos;
                                                if (selfSpeed > 122880) {
                                                    if (selfPos > otherPos) {
                                                        this.driftColor = push;
                                                    } else {
                                                        this.driftColor = -push;
                                                    }
                                                }
                                            }
                                            int firstHalf = firstWidth >> 1;
                                            int secondHalf = secondWidth >> 1;
                                            // The player's body is passed first unless the
                                            // opponent is heavy, which swaps them. Between two
                                            // other bodies, the one nearer the player goes first.
                                            // The flag is true exactly when the body passed first
                                            // has the smaller angle.
                                            if (firstPos < secondPos) {
                                                if (first == current) {
                                                    if (!heavyOpponent) {
                                                        separateBodies(first, firstPos, firstHalf, second, secondHalf, true);
                                                    } else {
                                                        separateBodies(second, secondPos, secondHalf, first, firstHalf, false);
                                                    }
                                                } else if (second == current) {
                                                    if (!heavyOpponent) {
                                                        separateBodies(second, secondPos, secondHalf, first, firstHalf, false);
                                                    } else {
                                                        separateBodies(first, firstPos, firstHalf, second, secondHalf, true);
                                                    }
                                                } else {
                                                    int selfPos = current.getAngle();
                                                    if (Math.abs(selfPos - firstPos) < Math.abs(selfPos - secondPos)) {
                                                        separateBodies(first, firstPos, firstHalf, second, secondHalf, true);
                                                    } else {
                                                        separateBodies(second, secondPos, secondHalf, first, firstHalf, false);
                                                    }
                                                }
                                            } else if (first == current) {
                                                if (!heavyOpponent) {
                                                    separateBodies(first, firstPos, firstHalf, second, secondHalf, false);
                                                } else {
                                                    separateBodies(second, secondPos, secondHalf, first, firstHalf, true);
                                                }
                                            } else if (second == current) {
                                                if (heavyOpponent) {
                                                    separateBodies(first, firstPos, firstHalf, second, secondHalf, false);
                                                } else {
                                                    separateBodies(second, secondPos, secondHalf, first, firstHalf, true);
                                                }
                                            } else {
                                                int selfPos = current.getAngle();
                                                if (Math.abs(selfPos - firstPos) < Math.abs(selfPos - secondPos)) {
                                                    separateBodies(first, firstPos, firstHalf, second, secondHalf, false);
                                                } else {
                                                    separateBodies(second, secondPos, secondHalf, first, firstHalf, true);
                                                }
                                            }
                                            first.setSpin(0);
                                            second.setSpin(0);
                                        }
                                    }
                                    // A new opponent adds 2 to the combo while it is below 5, and
                                    // a combo of exactly 5 restarts at 1. For example, starting at
                                    // 1, three different opponents in a row give 3, 5, then 1. The
                                    // timer restarts only when the opponent changes.
                                    if (involvesPlayer) {
                                        Body opponent = first == self ? second : first;
                                        if (opponent != this.lastHitBody) {
                                            if (this.lastHitBody != null && this.hitCombo < 5) {
                                                this.hitCombo += 2;
                                            } else if (this.hitCombo == 5) {
                                                this.hitCombo = 1;
                                            }
                                            this.hitComboTimer = 5000;
                                            this.lastHitBody = opponent;
                                        }
                                        if (!opponent.isGhost()) {
                                            if (opponent.isRival()) {
                                                onContactEvent(4, hitType);
                                            } else {
                                                onContactEvent(6, hitType);
                                            }
                                        }
                                        this.untouched = false;
                                    }
                                    if (involvesPlayer) {
                                        boolean bumpScore = false;
                                        boolean heavyHit = false;
                                        if (this.canvas.isBattleMode()) {
                                            if (first.isArmed() || second.isArmed()) {
                                                bumpScore = true;
                                                // Bump awards need transitionTime of at least 500. A
                                                // heavy hit resets it to zero, so further heavy
                                                // bumps score nothing until it climbs back.
                                                if (this.transitionTime >= 500) {
                                                    this.canvas.addEvent(512, 1);
                                                }
                                            }
                                        } else {
                                            Body heavy = first.isHeavy() ? first : second.isHeavy() ? second : null;
                                            if (heavy != null) {
                                                heavyHit = true;
                                                bumpScore = heavy.resetTimers(16777216);
                                            }
                                        }
                                        // Hit type 7 never earns a bump.
                                        if (bumpScore && this.transitionTime >= 500 && hitType != 7) {
                                            int bonus = this.canvas.getHitBonus(this.canvas.getGameMode());
                                            // A nonzero per-mode bonus wins; otherwise systemState
                                            // 6 gets the larger fixed award.
                                            if (bonus != 0) {
                                                awardBump(bonus);
                                            } else if (this.systemState == 6) {
                                                awardBump(2621440);
                                            } else {
                                                awardBump(1179648);
                                            }
                                        }
                                        if (heavyHit) {
                                            this.transitionTime = 0;
                                        }
                                    }
                                    this.canvas.playSound(8);
                                }
                                // The partner link is set in both directions.
                                if (notifyPartners) {
                                    body1.setPartnerA(other);
                                    other.setPartnerA(body1);
                                }
                            } else if (this.collisionCooldown <= 0) {
                                // near miss at speed
                                boolean nearMiss;
                                if (body1.isLocalPlayer()) {
                                    if (other.isInState(1) || other.isGhost()) {
                                        nearMiss = false;
                                    } else if (body1.getSpeed() >= 393216) {
                                        if (body1.isCollidable() && other.isCollidable()
                                                && Math.abs(body1.dotProduct(other)) <= 19660
                                                && Math.abs(body1.lateralOffsetTo(other)) <= 45875) {
                                            int closing;
                                            if (Body.isBehind(body1, other)) {
                                                closing = body1.getSpeed() + other.getSpeed();
                                            } else {
                                                closing = Math.abs(body1.getSpeed() - other.getSpeed());
                                            }
                                            nearMiss = closing > 393216;
                                        } else {
                                            nearMiss = false;
                                        }
                                    } else {
                                        nearMiss = false;
                                    }
                                } else {
                                    nearMiss = false;
                                }
                                if (nearMiss) {
                                    onContactEvent(1, 0);
                                    this.collisionCooldown = 500;
                                }
                            }
                        }
                        offset++;
                    }
                    int bestAheadGap = 0;
                    int bestSideGap = 0;
                    // A body still missing an ahead body or an alongside body searches for them.
                    // Direction 0 scans forward through the whole array until it wraps. Any other
                    // direction scans backward over at most three flagged bodies and takes the
                    // first one in range.
                    if (body1.resetTimers(1) && body1.getAltitude() < 196608
                            && (body1.getAheadBody() == null || body1.getAlongside() == null)
                            && body1.resetTimers(14)) {
                        if (body1.getDirection() == 0) {
                            int step = 0;
                            while (true) {
                                // The forward scan ends early once a flag-2 body has found
                                // something ahead.
                                if (body1.resetTimers(2) && body1.getAheadBody() != null) {
                                    break;
                                }
                                int idx = index + step + 1;
                                if (idx >= count) {
                                    idx -= count;
                                }
                                if (idx == index) {
                                    break;
                                }
                                Body candidate = racers[idx];
                                if (candidate.resetTimers(1)) {
                                    int ahead = body1.dotProduct(candidate);
                                    int side = Math.abs(candidate.lateralOffsetTo(body1));
                                    if (ahead > -58982 && ahead < 419430 && side < 52428) {
                                        if (body1.resetTimers(12)) {
                                            if (!candidate.resetTimers(12) && !candidate.isLocalPlayer()) {
                                                if (candidate.resetTimers(2)) {
                                                    int sideGap = Math.abs(body1.lateralOffsetTo(candidate));
                                                    if (body1.getAlongside() == null) {
                                                        body1.setAlongside(candidate);
                                                        // bestSideGap and bestAheadGap start at zero, so the
                                                        // first candidate is taken unconditionally, and
                                                        // later ones only replace it when closer sideways.
                                                        bestSideGap = sideGap;
                                                    } else if (sideGap < bestSideGap) {
                                                        body1.setAlongside(candidate);
                                                        bestSideGap = sideGap;
                                                    }
                                                }
                                            } else if (body1.getAheadBody() == null) {
                                                body1.setAheadBody(candidate);
                                                bestAheadGap = side;
                                            } else if (side < bestAheadGap) {
                                                body1.setAheadBody(candidate);
                                                bestAheadGap = side;
                                            }
                                        } else if (body1.resetTimers(2)) {
                                            body1.setAheadBody(candidate);
                                        }
                                    }
                                }
                                step++;
                            }
                        } else {
                            int found = 0;
                            int step = 0;
                            while (found < 3) {
                                int idx = index - (step + 1);
                                if (idx < 0) {
                                    idx += count;
                                }
                                if (idx == index) {
                                    break;
                                }
                                Body candidate = racers[idx];
                                if (candidate.resetTimers(1)) {
                                    found++;
                                    int ahead = candidate.dotProduct(body1);
                                    int side = Math.abs(candidate.lateralOffsetTo(body1));
                                    if (ahead > 0 && ahead < 419430 && side < 52428) {
                                        body1.setAheadBody(candidate);
                                        break;
                                    }
                                }
                                step++;
                            }
                        }
                    }
                }
                body1.postUpdate();
            }
        }
        // The retry pair is linked only when neither is being dragged and the first body is behind
        // the second.
        if (this.systemState == 7
                && (this.gameState == 32 || this.gameState == 34)
                && !this.isDragging
                && this.retrySprite != null
                && this.retryTimerSprite.dotProduct(this.retrySprite) < 0) {
            clampPair(this.retryTimerSprite, this.retrySprite);
            this.retryTimerSprite.setPartnerA(this.retrySprite);
            this.retrySprite.setPartnerA(this.retryTimerSprite);
        }
    }
}
