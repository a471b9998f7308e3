package unnamed;

/**
 * One car, traffic car, police car or object in the race. The race screen keeps a pool of them
 * and sets one up with fits(kind) and place(position, lateral).
 * <p>
 * Positions, speeds and sizes are 16.16. A track position runs along the track (0 to its
 * length), a lateral offset across it (right of travel positive; the road edges are at about
 * 1.1). Speeds are track units per second; ms is a time step in milliseconds, and a 16.16 time
 * t is seconds (ms &lt;&lt; 6 is about ms / 1000).
 * <p>
 * The kind given to fits indexes the object table (/objects.bin, GameCanvas.getEffectType/Value/
 * Duration): the type the body is drawn and tested as, its mass in 1/256 (collision factor,
 * weight, hit score) and its flags. Flags (hasFlag) describe the body: 1 car, 2 racer, 4 police,
 * 8 traffic, 16 static object, 1024 held at the start, 2048 off the road (the screen sets it),
 * 32 locked as the pursuit target and 0x200000 pursuing (the screen sets both), 0x800000 bursts
 * tyres, 0x1000000 scores when bumped, 0x80000000 is dropped once far behind. State bits
 * (hasBit) are the race's: 32 wanted suspect, 0x200000 the cop player on duty, 0x20000000 passed.
 * <p>
 * States (getState): 0 driving, 1 police waiting, 3 police chasing, 6 shaken by a hit,
 * 8 crashed, 9 pulled over.
 */
public final class Body {
    private static final int CAR = 1;
    private static final int RACER = 2;
    private static final int POLICE = 4;
    private static final int STATIC = 16;
    private static final int HELD = 1024;
    private static final int OFF_ROAD = 2048;
    private static final int LOCKED = 32;
    private static final int PURSUIT = 0x200000;
    private static final int WANTED = 32;
    private static final int ON_DUTY = 0x200000;

    private static final int DRIVING = 0;
    private static final int WAITING = 1;
    private static final int CHASING = 3;
    private static final int SHAKEN = 6;
    private static final int CRASHED = 8;
    private static final int PULLED_OVER = 9;

    /**
     * Shared by every body: updateWorldPosition fills it and reads it within the same call, so
     * nothing may hold on to it between calls.
     */
    private static final int[] point = new int[3];

    private final GameScreen screen;
    private final Sprite anim = new Sprite();
    private final ShapeSet shape = new ShapeSet();
    private final short[] marker = new short[10];

    private int index;
    private boolean active;
    private boolean visible;
    private int model;
    private int type;
    private int mass;
    private int flags;
    private int bits;
    private int direction;

    private int position;
    private int previousPosition;
    private int lateral;
    private int targetLateral;
    private int minBound;
    private int maxBound;
    private int spin;
    private int impulse;
    private int worldX;
    private int worldZ;

    private int speed;
    private int highestSpeed;
    private int topSpeed;
    private int handling;
    private int acceleration;
    private int braking;
    private int pace;
    private int minSpeed;
    private boolean boosting;
    private boolean braked;
    private boolean driven;
    private boolean throttle;
    private boolean stopped;
    private boolean stopsAtEnd;

    private int state;
    private int stateTime;
    private int recoverTime;
    private int frame;
    private boolean colliding;
    private boolean grounded;
    private boolean tracked;
    private boolean pendingClear;

    private int lap;
    private int lapTime;
    private int totalTime;
    private boolean finished;
    private int rank;
    private boolean armed;
    private int waitCount;
    private short slot;

    private int screenX;
    private int screenY;
    private int depth;
    private int height;

    private int distanceDriven;
    private int boostDistance;

    private Body aheadBody;
    private Body alongside;
    private Body partner;

    public Body(GameScreen screen) {
        this.screen = screen;
        shape.setPolygons(new short[][] {marker}, new int[] {0xff0000});
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Sets the body up as the given kind and reports whether it can take it: police only come in
     * events with police. Cars get their model: the player's car, the police car (8) for police,
     * a traffic car for traffic.
     */
    public boolean fits(int kind) {
        GameCanvas canvas = screen.canvas;
        // Kind 4 is the police car; an event whose getPolice is 0 or less turns it away before any
        // field is changed.
        if (kind == 4 && canvas.getPolice() <= 0) {
            return false;
        }
        type = canvas.getEffectType(kind);
        mass = canvas.getEffectValue(kind);
        flags = canvas.getEffectDuration(kind);
        // Kind 7 drives against the track.
        direction = kind == 7 ? 1 : 0;
        switch (kind) {
            case 0:
                model = canvas.isRaceMode() ? 8 : canvas.getCarIndex();
                break;
            case 4:
                model = 8;
                break;
            case 6:
            case 7:
                model = canvas.nextShuffled();
                break;
            default:
                model = 0;
                break;
        }
        return true;
    }

    /**
     * Puts the body on the track at a position and lateral offset and starts it. A position
     * before the start of a looped track counts as one lap short.
     */
    public void place(int pos, int lateral) {
        TrackData track = getTrack();
        GameCanvas canvas = screen.canvas;
        active = true;
        visible = false;
        // Tested before wrap, which turns a negative position into one near the end of the track.
        // Bit 0 of the car class marks a looped track, where that car starts at lap -1.
        lap = pos < 0 && (screen.getCarClass() & 1) != 0 ? -1 : 0;
        position = track.wrap(pos);
        previousPosition = position;
        this.lateral = lateral;
        targetLateral = lateral;
        // The full int range clamps nothing until a contact pass narrows the bounds.
        minBound = Integer.MIN_VALUE;
        maxBound = Integer.MAX_VALUE;
        spin = 0;
        impulse = 0;
        highestSpeed = 0;
        boosting = false;
        braked = false;
        driven = false;
        throttle = false;
        stopped = false;
        stopsAtEnd = false;
        // Police wait until the player comes near (drive) before chasing.
        state = hasFlag(POLICE) ? WAITING : DRIVING;
        stateTime = 0;
        recoverTime = 0;
        frame = 0;
        colliding = false;
        grounded = true;
        tracked = false;
        pendingClear = false;
        lapTime = 0;
        totalTime = 0;
        finished = false;
        armed = true;
        waitCount = 0;
        slot = -1;
        distanceDriven = 0;
        boostDistance = 0;
        aheadBody = null;
        alongside = null;
        partner = null;
        bits = 0;
        minSpeed = 0;
        // A car that gets no pace of its own (setPace) drives at the event's weakest pace.
        pace = canvas.getSeedBase();
        if (hasFlag(8)) {
            // Traffic (flag 8) cruises at a random 0.45 to 0.6 of its top speed (29491 / 65536 to
            // 39321 / 65536).
            pace = canvas.randomInRange(29491, 39321);
        }
        // Traffic is moving from the first step, so its top speed has to be set before place;
        // every other body starts at rest.
        speed = hasFlag(8) ? MathUtil.multiply(topSpeed, pace) : 0;
        if (isRacer()) {
            screen.addRacer();
            if (!isLocalPlayer() && canvas.isRaceMode()) {
                // When isRaceMode holds, every computer racer is marked a wanted suspect.
                setBit(WANTED);
            }
        }
        if (type == 7) {
            screen.addRival();
        }
        anim.setActive(false);
        anim.setLoop(hasFlag(POLICE));
        // Only computer racers and police cars show a marker on the map.
        shape.setVisible(hasFlag(CAR) && !isLocalPlayer() && (isRacer() || hasFlag(POLICE)));
        updateWorldPosition();
    }

    /**
     * Gets a car ready to drive: the cop player goes on duty, any other car starts at its
     * cruising speed.
     */
    public void prepare() {
        if (isLocalPlayer()) {
            if (screen.canvas.isRaceMode()) {
                setBit(ON_DUTY);
            }
        } else if (hasFlag(CAR)) {
            // 52428 is 0.8 of the cruising speed; a higher speed set earlier (setStartSpeed) is
            // kept.
            speed = Math.max(speed, MathUtil.multiply(cruiseSpeed(), 52428));
        }
    }

    /**
     * Back to the start of a round. The player's car keeps its place: its pursuit, hit or crash
     * state and what it knows of its neighbours are cleared, and the cop player goes back on
     * duty. Any other body is taken off the track, as each round places its own.
     */
    public void reset() {
        if (!isLocalPlayer()) {
            remove();
            return;
        }
        clearFlag(PURSUIT);
        // Waiting and chasing survive a reset; a hit, crash or pull-over goes back to driving, and
        // stateTime is cleared so no old timer ends the new state.
        if (state != WAITING && state != CHASING) {
            state = DRIVING;
        }
        stateTime = 0;
        impulse = 0;
        frame = 0;
        aheadBody = null;
        alongside = null;
        partner = null;
        if (screen.canvas.isRaceMode()) {
            setBit(ON_DUTY);
        }
    }

    /**
     * Takes the body off the track and out of the screen's counts. When it was the cop player's
     * locked target, the player goes off duty until the screen puts it back (reset).
     */
    public void remove() {
        // A second remove changes nothing, so the screen's counts only drop once.
        if (!active) {
            return;
        }
        active = false;
        visible = false;
        stopChase();
        // LOCKED and WANTED are both 32, but one is tested in the flags and the other in the state
        // bits.
        if (hasFlag(LOCKED)) {
            clearFlag(LOCKED);
            Body player = screen.getPlayer();
            if (player != null) {
                player.resetBit(ON_DUTY);
            }
        }
        if (isRacer()) {
            screen.removeRacer();
        }
        if (type == 7) {
            screen.removeRival();
        }
        shape.setVisible(false);
    }

    /**
     * false takes the body off the track like remove().
     */
    public void setActive(boolean active) {
        if (active) {
            this.active = true;
        } else {
            remove();
        }
    }

    public boolean isActive() {
        return active;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getType() {
        return type;
    }

    /**
     * The car model (an index into the car tables).
     */
    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public boolean isLocalPlayer() {
        return type == 0;
    }

    public boolean isRacer() {
        return hasFlag(CAR) && (type == 0 || hasFlag(RACER));
    }

    public boolean isCollidable() {
        // A body of mass 0 never collides; nor does a pulled-over car.
        return active && mass > 0 && state != PULLED_OVER;
    }

    public boolean isHeavy() {
        // 160 / 256 is 0.625.
        return mass >= 160;
    }

    /**
     * Police cars: ramming one counts in the ram booster's battles.
     */
    public boolean isPolice() {
        return hasFlag(POLICE);
    }

    public boolean isDisabled() {
        return state == CRASHED || state == PULLED_OVER;
    }

    public boolean isStatic() {
        return hasFlag(STATIC);
    }

    /**
     * 0 drives with the track, 1 against it (oncoming traffic).
     */
    public int getDirection() {
        return direction;
    }

    /**
     * The mass as a 16.16 fraction.
     */
    public int getWeight() {
        // Mass in 1/256 shifted by 8 gives 16.16: a mass of 256 gives 65536, 1.0.
        return mass << 8;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public void setFlag(int flag) {
        flags |= flag;
    }

    public void clearFlag(int flag) {
        flags &= ~flag;
    }

    public boolean hasBit(int bit) {
        return (bits & bit) != 0;
    }

    public void setBit(int bit) {
        bits |= bit;
    }

    public void resetBit(int bit) {
        bits &= ~bit;
    }

    public int getState() {
        return state;
    }

    public boolean isInState(int state) {
        return this.state == state;
    }

    /**
     * A police car told to chase starts its pursuit of the player at once.
     */
    public void setState(int state) {
        this.state = state;
        stateTime = 0;
        if (state == CHASING) {
            startChase();
        }
    }

    /**
     * Sets a state for the given number of seconds; 0 keeps it until it is changed.
     */
    public void setState(int state, int seconds) {
        this.state = state;
        // In milliseconds; advanceBy counts it down and calls endState once it reaches zero.
        stateTime = seconds * 1000;
    }

    /**
     * Plays a car's action: 11 crashes it, 13 and 14 pull it over to the left or right.
     */
    public void playAction(int action) {
        switch (action) {
            case 11:
                state = CRASHED;
                // Two seconds of crash, then endState gives 1.5 seconds of recovery.
                stateTime = 2000;
                frame = 1;
                spark();
                break;
            case 13:
            case 14:
                state = PULLED_OVER;
                stateTime = 2500;
                // 85196 is 1.3, beyond the road edge at about 1.1.
                targetLateral = action == 13 ? -85196 : 85196;
                break;
            default:
                break;
        }
    }

    /**
     * A contact: 0 to 2 glancing side hits of rising strength, 5 to 7 knocks from behind, 11 a
     * crash. side 1 pushes the body to the left, 0 to the right.
     */
    public void applyHit(int hit, int side) {
        int push = side == 1 ? -1 : 1;
        switch (hit) {
            case 0:
                addImpulse(push * 32768);
                break;
            case 1:
                addImpulse(push * 65536);
                // Hits 1 and 2 push at 1.0 and 1.5 a second (hit 0 at 0.5) and cut the speed to
                // 0.9 (58982) and 0.75 (49152); knocks from behind cut it to 0.95 (62259).
                speed = MathUtil.multiply(speed, 58982);
                setState(SHAKEN, 1);
                break;
            case 2:
                addImpulse(push * 98304);
                speed = MathUtil.multiply(speed, 49152);
                setState(SHAKEN, 1);
                break;
            case 5:
            case 6:
            case 7:
                speed = MathUtil.multiply(speed, 62259);
                break;
            case 11:
                playAction(11);
                break;
            default:
                break;
        }
        // Every hit sparks, even an unknown code; spark only shows on the player's car.
        spark();
    }

    /**
     * A static object hit by a car is knocked over. In the tutorial the suspect reaching the
     * spike strip (23) of its spike step or the roadblock (24) of its roadblock step ends the step.
     */
    public void onHit() {
        frame = 1;
        // && binds before ||, so each object type is tested against its own step.
        if (type == 23 && screen.isInBonus() || type == 24 && screen.isInFinale()) {
            screen.endGame();
        }
    }

    /**
     * A pursuer that follows the player off the road loses control.
     */
    public void setDriftFlag() {
        playAction(11);
        // When the crash ends, endState hands this on to screen.clearPending once.
        pendingClear = true;
    }

    private void spark() {
        if (isLocalPlayer()) {
            anim.setAnimation(11, 16);
        }
    }

    public boolean isSpinning() {
        return state == SHAKEN;
    }

    public boolean isCrashing() {
        return state == CRASHED;
    }

    public boolean isRecovering() {
        return recoverTime > 0;
    }

    /**
     * While it recovers from a crash the body takes no further hits.
     */
    public boolean isProtected() {
        return recoverTime > 0;
    }

    /**
     * Objects show their second picture (knocked over, or the variant set by setFrame).
     */
    public boolean isFlipped() {
        return frame != 0;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setColliding(boolean colliding) {
        this.colliding = colliding;
    }

    public void setPartnerA(Body partner) {
        this.partner = partner;
    }

    public Body getAheadBody() {
        return aheadBody;
    }

    public void setAheadBody(Body body) {
        aheadBody = body;
    }

    public Body getAlongside() {
        return alongside;
    }

    public void setAlongside(Body body) {
        alongside = body;
    }

    /**
     * A racer's pace: its cruising speed as a 16.16 share of its top speed.
     */
    public void setPace(int pace) {
        this.pace = pace;
    }

    /**
     * Starting speed.
     */
    public void setStartSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * The car keeps at least this speed while it drives.
     */
    public void setMinSpeed(int speed) {
        minSpeed = speed;
    }

    /**
     * For a track with a start and a finish: the car stops at the end of the track instead of
     * going round to its start, and it counts as held at the start until setStopped(false).
     */
    public void setLocked() {
        stopsAtEnd = true;
        setFlag(HELD);
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        if (!stopped) {
            clearFlag(HELD);
        }
    }

    /**
     * Marker number of the track file that placed the body; -1 for none.
     */
    public void setSlot(int slot) {
        this.slot = (short) slot;
    }

    public short getSlot() {
        return slot;
    }

    public int getTrackPosition() {
        return position;
    }

    public void setTrackPosition(int pos) {
        position = getTrack().wrap(pos);
    }

    /**
     * Track position before the last advanceBy.
     */
    public int lastPos() {
        return previousPosition;
    }

    public int segmentIndex() {
        return getTrack().indexOf(position);
    }

    public TrackData getTrack() {
        return screen.getMap();
    }

    /**
     * Distance along the track from the player to this body, ahead positive, the shorter way
     * round.
     */
    public int getOffset() {
        Body player = screen.getPlayer();
        return player == null ? 0 : player.trackDistanceTo(this);
    }

    /**
     * Distance along the track from this body to the other, ahead positive, the shorter way
     * round.
     */
    public int trackDistanceTo(Body other) {
        int length = getTrack().getLength();
        int gap = other.position - position;
        // Example on a track of length 100: this at 90 and the other at 10 give gap -80, below
        // -50, so 100 is added and the other is 20 ahead.
        if (gap > length >> 1) {
            gap -= length;
        } else if (gap < -(length >> 1)) {
            gap += length;
        }
        return gap;
    }

    public int lateralDistanceTo(Body other) {
        return other.lateral - lateral;
    }

    public static boolean isBehind(Body first, Body second) {
        // true when second is ahead of first, that is, first is behind.
        return first.trackDistanceTo(second) > 0;
    }

    public static boolean isSameDirection(Body first, Body second) {
        return first.direction == second.direction;
    }

    public int getLateral() {
        return lateral;
    }

    /**
     * Sets the lateral offset, kept within 1.6 of the centre line.
     */
    public void setLateral(int lateral) {
        // 104857 is 1.6 in 16.16.
        this.lateral = MathUtil.clamp(-104857, 104857, lateral);
    }

    public int getTargetLateral() {
        return targetLateral;
    }

    public void setTargetLateral(int lateral) {
        targetLateral = lateral;
    }

    /**
     * Sideways speed from knocks; it dies away over about half a second.
     */
    public int getImpulse() {
        return impulse;
    }

    public void addImpulse(int amount) {
        impulse += amount;
    }

    /**
     * Sideways speed from steering.
     */
    public int getSpin() {
        return spin;
    }

    public void setSpin(int spin) {
        this.spin = spin;
    }

    public int getMinBound() {
        return minBound;
    }

    public void setMinBound(int bound) {
        minBound = bound;
    }

    public int getMaxBound() {
        return maxBound;
    }

    public void setMaxBound(int bound) {
        maxBound = bound;
    }

    /**
     * How hard the track bends where the body is: -3 (left) to 3 (right).
     */
    public int getTrackBend() {
        TrackData track = getTrack();
        return MathUtil.clamp(-3, 3, track.weightAt(track.indexOf(position)));
    }

    /**
     * Height above the road; the tracks have no jumps.
     */
    public int getAltitude() {
        return 0;
    }

    public boolean isGrounded() {
        return grounded;
    }

    public void setGrounded(boolean grounded) {
        this.grounded = grounded;
    }

    public boolean isAirborne() {
        return !grounded;
    }

    public int getWorldX() {
        return worldX;
    }

    public int getWorldZ() {
        return worldZ;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getTopSpeed() {
        return topSpeed;
    }

    public void setTopSpeed(int topSpeed) {
        this.topSpeed = topSpeed;
    }

    public void setHandling(int handling) {
        this.handling = handling;
    }

    public void setAcceleration(int acceleration) {
        this.acceleration = acceleration;
    }

    public void setBraking(int braking) {
        this.braking = braking;
    }

    /**
     * Highest speed reached.
     */
    public int getHighestSpeed() {
        return highestSpeed;
    }

    public void setHighestSpeed(int speed) {
        highestSpeed = speed;
    }

    /**
     * Speed as a 16.16 share of the top speed.
     */
    public int getGearRatio() {
        // A negative speed counts as 0, and a top speed of 0 gives 0 rather than dividing by zero.
        return topSpeed > 0 ? MathUtil.divide(Math.max(speed, 0), topSpeed) : 0;
    }

    /**
     * The speed at which the given gear ends (the player's car).
     */
    public int getGearThreshold(int gear) {
        return screen.canvas.getCurrentGearSpeeds()[gear];
    }

    /**
     * The gear the player's car is in.
     */
    public int getGear() {
        int[] gears = screen.canvas.getCurrentGearSpeeds();
        int gear = 0;
        // A speed equal to a threshold is already in the next gear, and the last gear is never
        // passed: with {10, 20, 30} a speed of 20 gives gear 2.
        while (gear < gears.length - 1 && speed >= gears[gear]) {
            gear++;
        }
        return gear;
    }

    /**
     * Drives the car forward for t (16.16 seconds) towards its top speed, which the boost raises
     * by a quarter and the verge lowers to three quarters.
     */
    public void accelerate(int t) {
        int limit = topSpeed;
        int rate = acceleration;
        if (boosting) {
            limit += limit >> 2;
            rate += rate >> 1;
        }
        if (hasFlag(OFF_ROAD)) {
            // Applied after the boost, so boosting on the verge allows 1.25 × 0.75 = 0.9375 of the
            // top speed.
            limit = MathUtil.multiply(limit, 49152);
        }
        throttle = true;
        if (speed < limit) {
            speed = Math.min(limit, speed + MathUtil.multiply(rate, t));
        } else {
            // Above the limit, as after a boost or on leaving the road, the car slows at half its
            // braking and never below the limit.
            speed = Math.max(limit, speed - MathUtil.multiply(braking >> 1, t));
        }
    }

    public void brake(int t) {
        // Stops at 0; braking never makes the car reverse.
        speed = Math.max(0, speed - MathUtil.multiply(braking, t));
    }

    public boolean isBoosting() {
        return boosting;
    }

    /**
     * Starts or ends the boost. The end of the player's boost can close a step of the tutorial.
     */
    public void setBoosting(boolean boosting) {
        // Only a change from on to off counts as an end.
        boolean ended = this.boosting && !boosting;
        this.boosting = boosting;
        if (ended && isLocalPlayer()) {
            screen.finishIfReady();
        }
    }

    /**
     * The brake pedal of the player's car.
     */
    public void setBrakePressed(boolean held) {
        braked = held;
    }

    /**
     * The brake lights are on.
     */
    public boolean isBraking() {
        return braked;
    }

    /**
     * Starts a frame of driver input: the pedals are released and the car drives itself from
     * the pedals until the next frame.
     */
    public void clear() {
        braked = false;
        driven = true;
    }

    public boolean isIdle() {
        return speed == 0 && !throttle;
    }

    /**
     * The screen steers the player's car itself; its lateral bounds last until the next contact
     * pass.
     */
    public void setChargeFlag() {
        driven = true;
    }

    /**
     * Moves the body on by ms milliseconds: speed, position, the lap clock and the timers of its
     * state.
     */
    public void advanceBy(int ms) {
        // 16 ms gives t = 1024, 1/64 of a second.
        int t = ms << 6;
        previousPosition = position;
        // Cleared every step; accelerate sets it again, so isIdle only sees this step's input.
        throttle = false;
        if (stateTime > 0) {
            stateTime -= ms;
            // A stateTime of 0 marks an untimed state, which this never ends.
            if (stateTime <= 0) {
                stateTime = 0;
                endState();
            }
        }
        if (recoverTime > 0) {
            recoverTime -= ms;
        }
        // A stopped car stays put whatever its state.
        if (stopped) {
            speed = 0;
        } else if (state == CRASHED || state == PULLED_OVER) {
            brake(t);
        } else if (isLocalPlayer()) {
            // The pedals are only read in a step after clear or setChargeFlag; a step without
            // either leaves the player's speed as it was.
            if (driven) {
                if (braked) {
                    brake(t);
                } else {
                    accelerate(t);
                }
                driven = false;
            }
        } else if (hasFlag(CAR)) {
            drive(t);
        }
        if (!hasFlag(STATIC)) {
            int step = MathUtil.multiply(speed, t);
            TrackData track = getTrack();
            // Only a car driving with the track stops at the end; length - 1 keeps its position
            // inside the track.
            if (stopsAtEnd && direction == 0 && position + step >= track.getLength()) {
                position = track.getLength() - 1;
                speed = 0;
            } else {
                position = track.wrap(direction == 0 ? position + step : position - step);
            }
            distanceDriven += Math.abs(step);
            if (boosting) {
                boostDistance += Math.abs(step);
            }
        }
        if (impulse != 0) {
            if (!isLocalPlayer()) {
                // Knocks do not move the player's lateral here, but its impulse still dies away
                // below.
                lateral = MathUtil.clamp(-104857, 104857, lateral + MathUtil.multiply(impulse, t));
            }
            // The share removed is 2t, capped at all of it: a 16 ms step removes 1/32, a step of
            // 512 ms or more removes the whole impulse.
            impulse -= MathUtil.multiply(impulse, Math.min(65536, t << 1));
        }
        // The lap clock only runs for a racer that has neither finished nor been stopped.
        if (isRacer() && !finished && !stopped) {
            lapTime += ms;
        }
        if (!armed) {
            waitCount++;
        }
        if (speed > highestSpeed) {
            highestSpeed = speed;
        }
        anim.advance(ms);
        updateWorldPosition();
    }

    /**
     * Cars of the computer: speed towards the car's own target, police after the player,
     * steering towards the target lateral.
     */
    private void drive(int t) {
        Body player = screen.getPlayer();
        int target = cruiseSpeed();
        if (state == WAITING) {
            target = 0;
            // 196608 is 3.0; when isRaceMode holds, waiting police never start a chase here.
            if (player != null && !screen.canvas.isRaceMode() && Math.abs(getOffset()) < 196608) {
                setState(CHASING);
            }
        } else if (state == CHASING && player != null) {
            int gap = getOffset();
            // Behind the player the police aim 3.0 faster than it, ahead 1.0 slower, and never
            // above an eighth over their top speed.
            target = player.speed + (gap < 0 ? 196608 : -65536);
            target = Math.min(target, topSpeed + (topSpeed >> 3));
            targetLateral = player.lateral;
            // Falling more than 30.0 behind (1966080) ends the chase; the state is set directly,
            // so no timer is started.
            if (gap < -1966080) {
                state = WAITING;
                stopChase();
            }
        }
        // The minimum speed wins even over a waiting police car's target of 0.
        target = Math.max(target, minSpeed);
        if (speed < target) {
            speed = Math.min(target, speed + MathUtil.multiply(acceleration, t));
        } else {
            speed = Math.max(target, speed - MathUtil.multiply(braking, t));
        }
        // A quarter of the handling: 4.0 steers across at 1.0 a second.
        int steer = MathUtil.multiply(handling >> 2, t);
        if (lateral < targetLateral) {
            lateral = Math.min(targetLateral, lateral + steer);
        } else if (lateral > targetLateral) {
            lateral = Math.max(targetLateral, lateral - steer);
        }
    }

    private int cruiseSpeed() {
        // Has a side effect: while the screen is transitional, computer racers steer to the
        // screen's target offset; MIN_VALUE means there is none.
        if (screen.isTransitional() && !isLocalPlayer() && hasFlag(RACER)) {
            int target = screen.getTargetOffset();
            if (target != Integer.MIN_VALUE) {
                targetLateral = target;
            }
        }
        return MathUtil.multiply(topSpeed, pace);
    }

    private void endState() {
        switch (state) {
            case SHAKEN:
                state = DRIVING;
                break;
            case CRASHED:
                // Police go back to waiting; 1.5 seconds of recovery keeps further hits off.
                state = hasFlag(POLICE) ? WAITING : DRIVING;
                frame = 0;
                recoverTime = 1500;
                if (pendingClear) {
                    pendingClear = false;
                    screen.clearPending();
                }
                break;
            case PULLED_OVER:
                // The pulled-over car leaves the track before the screen is told.
                remove();
                screen.onFire();
                break;
            default:
                break;
        }
    }

    private void startChase() {
        // The tracked flag keeps addTrackedBody and removeTrackedBody paired, whatever the number
        // of calls.
        if (!tracked) {
            tracked = true;
            screen.addTrackedBody(this);
            screen.markPushed();
        }
    }

    private void stopChase() {
        if (tracked) {
            tracked = false;
            screen.removeTrackedBody(this);
            screen.tickWait();
        }
    }

    /**
     * After the contact pass: a body pushed by a contact keeps within its lateral bounds, and
     * a car of the computer gets round a slower car ahead. What the body learnt of its
     * neighbours is dropped.
     */
    public void postUpdate() {
        if (colliding) {
            // The bounds only clamp in a step where the contact pass has set colliding; otherwise
            // they are opened again.
            lateral = MathUtil.clamp(minBound, maxBound, lateral);
        } else {
            minBound = Integer.MIN_VALUE;
            maxBound = Integer.MAX_VALUE;
        }
        // Only within 2.0 (131072) behind or ahead, going the same way, and faster than the car
        // ahead.
        if (!isLocalPlayer() && hasFlag(CAR) && aheadBody != null && state == DRIVING
                && isSameDirection(this, aheadBody) && aheadBody.speed < speed
                && Math.abs(trackDistanceTo(aheadBody)) < 131072) {
            // 45875 is 0.7: pass on the side away from the car ahead, to its left when it is right
            // of centre.
            int side = aheadBody.lateral > 0 ? -45875 : 45875;
            // When the car alongside sits within 0.7 of that lane, the car falls in behind at the
            // other's speed instead of passing.
            if (alongside == null || Math.abs(alongside.lateral - (aheadBody.lateral + side)) > 45875) {
                targetLateral = aheadBody.lateral + side;
            } else {
                speed = aheadBody.speed;
            }
        }
        // Cleared every step, so the next contact pass has to set them again.
        colliding = false;
        aheadBody = null;
        alongside = null;
        partner = null;
    }

    public void finishLap() {
        lap++;
    }

    /**
     * Laps completed (-1 before a car on the second row of a looped track first crosses the
     * line).
     */
    public int getLap() {
        return lap;
    }

    public int getLapTime() {
        return lapTime;
    }

    public void resetLapTime() {
        lapTime = 0;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int time) {
        totalTime = time;
    }

    public void finish() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * The finish line counts the body's next crossing.
     */
    public boolean isFinishArmed() {
        return armed;
    }

    public void setFinishArmed(boolean armed) {
        this.armed = armed;
        waitCount = 0;
    }

    /**
     * The body is in the first half of the track, clear of the line it crossed.
     */
    public boolean isWaiting() {
        // Example: on a track of length 100, positions 0 to 49.
        return position < getTrack().getLength() >> 1;
    }

    /**
     * Frames since the finish line was last crossed.
     */
    public int waitCount() {
        return waitCount;
    }

    /**
     * Takes the current position as the one before the step, so the next step sees no line
     * crossing from where the body was before it was placed or wrapped.
     */
    public void clearCrossing() {
        previousPosition = position;
    }

    /**
     * Works out the body's place in the world and its marker on the map from its track
     * position.
     */
    public void updateWorldPosition() {
        TrackData track = getTrack();
        track.evaluate(position, point, null, null);
        int[] forward = track.directionAt(position);
        // Moves the centre-line point across the track at right angles to the direction (fx, fz),
        // along (fz, -fx), by the lateral offset.
        worldX = point[0] + MathUtil.multiply(forward[2], lateral);
        worldZ = point[2] - MathUtil.multiply(forward[0], lateral);
        // The integer part of the 16.16 position.
        short x = (short) (worldX >> 16);
        short z = (short) (worldZ >> 16);
        // A closed square two units wide around the body: (5, 7) gives corners from (4, 6) to (6,
        // 8), and the fifth point repeats the first.
        marker[0] = (short) (x - 1);
        marker[1] = (short) (z - 1);
        marker[2] = (short) (x + 1);
        marker[3] = (short) (z - 1);
        marker[4] = (short) (x + 1);
        marker[5] = (short) (z + 1);
        marker[6] = (short) (x - 1);
        marker[7] = (short) (z + 1);
        marker[8] = marker[0];
        marker[9] = marker[1];
    }

    public ShapeSet getShape() {
        return shape;
    }

    public int getScreenX() {
        return screenX;
    }

    public void setScreenX(int x) {
        screenX = x;
    }

    public int getScreenY() {
        return screenY;
    }

    /**
     * Sets the screen row; the body is then on screen until the next update hides it.
     */
    public void setScreenY(int y) {
        screenY = y;
        visible = true;
    }

    /**
     * Distance from the camera, set while the road is drawn.
     */
    public int getDistance() {
        return depth;
    }

    public void setDistance(int depth) {
        this.depth = depth;
    }

    /**
     * Height in pixels of the road that hides the body's lower part.
     */
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The body's effect sprite: sparks on the player's car, the lights of a police car.
     */
    public Sprite getAnim() {
        return anim;
    }

    /**
     * Width across the track, from the car's bounds or the object's size.
     */
    public int getWidth() {
        if (hasFlag(CAR)) {
            int[] bounds = screen.canvas.getBounds(model);
            return bounds[2] - bounds[0];
        }
        // 58982 is 0.9 and 45875 0.7; for the length below, 65535 is just under 1.0 and 32768 is
        // 0.5.
        return type == 23 || type == 24 ? 58982 : 45875;
    }

    /**
     * Length along the track, from the car's bounds or the object's size.
     */
    public int getLength() {
        if (hasFlag(CAR)) {
            int[] bounds = screen.canvas.getBounds(model);
            return bounds[3] - bounds[1];
        }
        return type == 23 || type == 24 ? 65535 : 32768;
    }

    /**
     * Distance driven.
     */
    public int getDistanceDriven() {
        return distanceDriven;
    }

    /**
     * Distance driven with the boost on.
     */
    public int getBoostDistance() {
        return boostDistance;
    }
}
