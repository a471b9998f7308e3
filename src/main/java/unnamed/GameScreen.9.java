package unnamed;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas {
    private static final int[] spawnX = new int[4];
    private static final int[] spawnY = new int[4];
    private static final int[] baseAngle = new int[2];
    private static RandomSource rng = new RandomSource();
    private int score;
    private int coins;
    private static short[] laneYs;
    private static short[] laneXs;
    private static int difficulty;
    private static int level;
    private static final short[] keysAction = {293, 292, 291, 290, 288, 294, 295, 296, 297};
    private static final short[] keys0 = {243, 236, 229, 222, 278, 250, 257, 264, 271};
    private static final short[] keys1 = {240, 233, 226, 219, 275, 247, 254, 261, 268};
    private static final short[] keys2 = {242, 235, 228, 221, 277, 249, 256, 263, 270};
    private static final short[] keys3 = {238, 231, 224, 217, 273, 245, 252, 259, 266};
    private static final short[] keys4 = {239, 232, 225, 218, 274, 246, 253, 260, 267};
    private static final short[] keys5 = {241, 234, 227, 220, 276, 248, 255, 262, 269};
    private static final short[] keys6 = {282, 281, 280, 279, 287, 283, 284, 285, 286};
    private int timeTaken;
    private Image splashLogo;
    private int progress;
    private int depth;
    private int[] grid;
    private int[] currentScore;
    private int[] scores;
    private int[] progressTimes;
    private int[] cells;
    private int startSegment;
    private short[] queue;
    private int slotCount;
    private int[] middleY;
    private int pendingFirst = -1;
    private int pendingLast = -1;
    private int scrollX = 0;
    private int scrollY = 0;
    private int scrollStep = 0;
    private Sprite overlay;
    private short[] frameIds;
    private short[] sequenceIds;
    private int bandLow;
    private int bandMid;
    private int bandHigh;
    private int bandTop;
    private int frameCount;
    private int holdTimer = 0;
    private int releaseTimer = 0;
    private Sprite bestTile;
    private Sprite currentTile;
    private Sprite targetTile;
    private Sprite hitA;
    private Sprite hitB;
    private Sprite hitC;
    private int phase;
    private Body focusedBody;
    private int mode;
    private byte flags;
    private int startPos;
    private int startCell;
    private int endPos;
    private int endCell;
    private boolean raceFinished;
    private int[] columns;
    private int[] cellColumns;
    private int[] cellStack;
    private int columnStep;
    private int startDelay;
    private int delay;
    private int[] lapMarks = new int[4];
    private int[] starCounts = {0, 0, 0};
    private Body player;
    private Body[] tiles;
    private int[][] slotTable;
    private Body[] drawOrder;
    private Body[] hazards;
    private int limitDistance;
    private boolean eventsPaused;
    private int bonusTimer;
    private int bonusTotal;
    private boolean firstFrame;
    private int streak;
    private int multiplier;
    private TrackData track;
    private int[] laneOffsets;
    private int[] laneTargets;
    private boolean[] checkpointFlags;
    private int checkpointCount;
    private int lapCount;
    private int lapTime;
    private int topSpeed;
    private int topSpeedInverse;
    private int accel;
    private int speedRange;
    private int brake;
    private int[] gearThresholds;
    private int idleTime;
    private int collisions = 0;
    private int nearMisses = 0;
    private Replay replay;
    private int replayFrame;
    private int menuRow;
    private int menuColumn;
    private int resultAction;
    private boolean exitRequested = false;
    private boolean quitting;
    private boolean quitHandled;
    private byte startStage = -1;
    private Sprite startSign;
    private Sprite finishSign;
    private int startTimer;
    private boolean outOfTrack;
    private boolean brakingHeld;
    private int obstacleCount;
    private int obstacleStep;
    private int obstaclesLeft;
    private int obstacleLimit;
    private int obstacleSideA;
    private int obstacleSideB;
    private int obstacleDistanceA;
    private int obstacleDistanceB;
    private boolean obstacleVisible;
    private int pickupSpacing;
    private int pickupSpacingMin;
    private int pickupSpacingMax;
    private int rightPickupRatio;
    private int collected;
    private int spawnedExtras;
    private Body lockedTarget;
    private int passed;
    private int resourceLeft;
    private int resourceMax;
    private int bestLap = -1;
    private int lapIndex;
    private int catchCount;
    private int penalty;
    private int bumps;
    private int boostLevel;
    private boolean paused;
    private int overtakes;
    private int overtaken;
    private int startRank;
    private int reward;
    private int rewardBonus;
    private boolean abandoned;
    private boolean finished;

    /**
     * Dispatches numeric commands. Command 101 sets up a full round: grid, rivals, obstacles,
     * pickups, speeds and gears.
     */
    public final void handleCommand(int cmd) {
        GameCanvas owner = this.canvas;
        // Flushes before every command, including 98, which otherwise does nothing.
        renderQueue.flush();
        switch (cmd) {
            // Drops the per-round arrays and the replay, then hands control back to the menu.
            case 97:
                {
                    resultAction = -1;
                    this.screenId = 0;
                    this.menuColumn = 0;
                    this.menuRow = 0;
                    this.cells = null;
                    this.grid = null;
                    this.currentScore = null;
                    this.progressTimes = null;
                    this.scores = null;
                    if (this.replay != null) {
                        this.replay = null;
                    }
                    this.canvas.setIdle(true);
                    owner.returnToMenu();
                    return;
                }
            case 98:
                return;
            case 99:
                // Acts only when an exit was requested on screen 100. Clearing the request makes
                // it fire once. Setting quitting makes mapKeyAction return -1 for the posted key
                // 122.
                if (exitRequested && screenId == 100) {
                    exitRequested = false;
                    quitting = true;
                    input.postKey(122);
                    return;
                }
                break;
            case 100:
                for (int i = this.tiles.length - 1; i >= 0; i--) {
                    this.tiles[i].setStopped(false);
                }
                // Starts the start sequence at stage 0, with every tile set moving again.
                startStage = 0;
                startTimer = 0;
                startSign.setSequence(298, 16);
                markDirty();
                return;
            case 101:
                {
                    input.postKey(98);
                    // Autoplay is on only when the canvas is neither waiting nor loading.
                    this.canvas.setAutoPlay(!this.canvas.isWaiting() && !this.canvas.isLoading());
                    if (this.canvas.isMultiplayer()) {
                        ServerRequest.useEnergy();
                    }
                    resetRound();
                    this.setStage(0);
                    this.collisions = 0;
                    this.nearMisses = 0;
                    this.bestLap = -1;
                    this.lapIndex = 0;
                    this.catchCount = 0;
                    this.collected = 0;
                    this.spawnedExtras = 0;
                    this.penalty = 0;
                    this.rewardBonus = 0;
                    GameCanvas game = this.canvas;
                    Body[] bodies = this.tiles;
                    // Walks a fixed 30 entries, so tiles must hold at least 30 bodies.
                    for (int i = 0; i < 30; i++) {
                        if (bodies[i].isEnabled()) {
                            bodies[i].reset();
                        }
                    }
                    int currentMode = this.mode;
                    this.obstacleCount = game.getObstacleCount();
                    this.obstaclesLeft = this.obstacleLimit = game.getObstacleLimit();
                    this.passed = 0;
                    int[] rivalKinds;
                    int rivals = (rivalKinds = game.getRivalKinds()).length;
                    int start = this.startPos;
                    // Grid positions in 16.16 fixed point: two lanes, two rows
                    int[] gridX = {26214, -26214, 26214, -26214};
                    // The second row is 78643 behind the start, 1.2 units in 16.16. The lanes sit
                    // at +0.4 and -0.4 units (26214).
                    int[] gridY = {start, start, start - 78643, start - 78643};
                    // The player takes grid slot 0 in race mode and slot 1 otherwise. The rivals
                    // fill the other slots in order, skipping the player's. With four grid slots,
                    // at most three rivals fit.
                    int playerSlot = this.canvas.isRaceMode() ? 0 : 1;
                    int playerX = gridX[playerSlot];
                    int playerY = gridY[playerSlot];
                    switch (currentMode) {
                        case 5:
                            // Mode 5 moves the player one unit (65536) forward and races a single
                            // rival. Modes 6 and 7 have no rivals.
                            playerY += 65536;
                            rivals = 1;
                            break;
                        case 6:
                        case 7:
                            rivals = 0;
                            break;
                        default:
                            break;
                    }
                    // createSprite takes Y before X here and in the rival and extra calls below.
                    // Keep that order when adding calls.
                    this.player = this.createSprite(0, -1, playerY, playerX);
                    game.clearGhosts();
                    if ((this.flags & 2) != 0) {
                        this.player.setLocked();
                    }
                    if (rivals > 0) {
                        int[] groups = new int[rivals];
                        int[] kinds = new int[rivals];
                        if (rivals > 1) {
                            for (int i = 0; i < rivals; i++) {
                                groups[i] = -1;
                            }
                            int group = game.getSeedBase();
                            // Java binds subtraction tighter than shift, so the divisor is (rivals
                            // - 1) << 16, not rivals - (1 << 16). Rival groups then run in equal
                            // steps from the seed base.
                            int step = MathUtil.ratio(game.getSeedLimit() - group, rivals - 1 << 16);
                            for (int i = 0; i < rivals; i++) {
                                // Each pass fills exactly one slot, and fewer slots are filled
                                // than there are rivals. So the probe below always finds a free
                                // slot and ends.
                                int slot = game.randomInRange(0, rivals - 1);
                                // Take the next free slot after the random one
                                while (groups[slot] != -1) {
                                    if (++slot == rivals) {
                                        slot = 0;
                                    }
                                }
                                groups[slot] = group;
                                kinds[slot] = rivalKinds[i];
                                group += step;
                            }
                        } else {
                            // A lone rival takes the seed limit rather than the base.
                            groups[0] = game.getSeedLimit();
                            kinds[0] = rivalKinds[0];
                        }
                        int gridSlot = 0;
                        int i = 0;
                        while (i < rivals) {
                            if (gridSlot == playerSlot) {
                                gridSlot++;
                            }
                            Body rival;
                            if ((rival = this.createSprite(3, kinds[i], gridY[gridSlot], gridX[gridSlot])) != null) {
                                rival.setGroup(groups[i]);
                                if (this.mode == 5) {
                                    rival.setVx(409600);
                                    rival.setVy(409600);
                                }
                            }
                            if ((this.flags & 2) != 0) {
                                rival.setLocked();
                            }
                            i++;
                            gridSlot++;
                        }
                        // Allocated only while null, with one slot more than this round's rival
                        // count, then kept for later rounds.
                        if (this.hazards == null) {
                            this.hazards = new Body[rivals + 1];
                        }
                    }
                    if (currentMode == 4) {
                        // Mode 4 adds one extra body two units (131072) behind the player, at x
                        // 0.8 (52428).
                        Body extra = this.createSprite(4, -1, playerY - 131072, 52428);
                        this.spawnedExtras++;
                        extra.setState((short) 3);
                        extra.setVx(655360);
                        extra.setVy(655360);
                    }
                    TrackData trackData = this.track;
                    this.startCell = trackData.cellAt(trackData.indexOf(this.startPos));
                    this.endCell = trackData.cellAt(trackData.indexOf(this.endPos));
                    if (this.obstacleCount > 0) {
                        this.obstacleStep = MathUtil.ratio(65536, this.obstacleCount);
                        this.obstacleSideA = this.randomSide();
                        // Distance bounds are 12.0 and 81.25 in 16.16.
                        this.obstacleDistanceA = this.randomDistance(786432, 5324800);
                        this.obstacleSideB = this.randomSide();
                        this.obstacleDistanceB = this.randomDistance(786432, 5324800);
                    } else {
                        // With no obstacles, the limit and remaining count are still forced to 3.
                        this.obstacleLimit = 3;
                        this.obstaclesLeft = 3;
                    }
                    int trackLength = this.endPos - this.startPos;
                    int pickups;
                    if ((pickups = game.getLeftCount() + game.getRightCount()) > 0) {
                        int spacing;
                        // Pickups are spaced over pickups + 2 intervals, with a spread of plus or
                        // minus a quarter. For example, a length of 1000 with 3 pickups gives
                        // spacing 200, spread 50, range 150 to 250.
                        int spread = (spacing = trackLength / (pickups + 2)) >> 2;
                        this.pickupSpacingMin = spacing - spread;
                        this.pickupSpacingMax = spacing + spread;
                        this.pickupSpacing = this.randomSpacing(this.pickupSpacingMin, this.pickupSpacingMax);
                        if (pickups > 0) {
                            // Share of right-side pickups as a 16.16 fraction. For example, 1
                            // right out of 4 gives 16384 (0.25).
                            this.rightPickupRatio = (game.getRightCount() << 16) / pickups;
                        } else {
                            this.rightPickupRatio = 0;
                        }
                    }
                    int[][] table;
                    // The table is allocated once and reused across rounds. Only the first and
                    // last entry of each row is reset to -1. The middle entries keep earlier
                    // values.
                    if ((table = this.slotTable) == null) {
                        table = new int[100][10];
                        this.slotTable = table;
                    }
                    for (int i = 0; i < 100; i++) {
                        table[i][0] = -1;
                        table[i][9] = -1;
                    }
                    this.slotCount = 0;
                    this.resetTrackIndex();
                    this.score = 0;
                    this.focusedBody = null;
                    this.phase = 0;
                    if (this.cellColumns != null) {
                        GameCanvas.fill(this.cellColumns, 0);
                        GameCanvas.fill(this.cellStack, 0);
                    }
                    this.columnStep = 0;
                    this.resourceLeft = this.canvas.getResource();
                    this.resourceMax = this.canvas.getResourceMax();
                    this.lockedTarget = null;
                    this.startStage = -1;
                    // 6553600 is 100.0 in 16.16.
                    this.limitDistance = 6553600;
                    this.eventsPaused = false;
                    this.bonusTimer = 0;
                    this.firstFrame = true;
                    this.outOfTrack = false;
                    this.streak = 0;
                    this.multiplier = 1;
                    GameCanvas.fill(this.checkpointFlags, false);
                    this.checkpointCount = 0;
                    this.lapCount = 0;
                    this.lapTime = 0;
                    this.delay = 0;
                    this.idleTime = 0;
                    this.replayFrame = 0;
                    this.canvas.attachReplay(0, this.replay);
                    this.bestTile.setActive(false);
                    this.hitB.setSequence(this.sequenceIds[4], 20);
                    this.hitC.setActive(false);
                    this.currentTile.setActive(false);
                    this.targetTile.setActive(false);
                    this.hitA.setActive(false);
                    if (this.mode == 7 && this.phase == 9) {
                        this.beginChase();
                    }
                    Body driver = this.player;
                    this.topSpeed = game.getTopSpeed();
                    int boost = ServerRequest.factor(2, 2, 78643);
                    if (this.canvas.hasSpeedBoost()) {
                        this.topSpeed = MathUtil.adjust(this.topSpeed, boost);
                    }
                    // This is computed after the speed boost is applied, so it matches the boosted
                    // top speed. The same boost factor also scales the speed range.
                    this.topSpeedInverse = MathUtil.ratio(65536, this.topSpeed);
                    this.accel = game.getAcceleration();
                    this.speedRange = game.getSpeedRange();
                    if (this.canvas.hasSpeedBoost()) {
                        this.speedRange = MathUtil.adjust(this.speedRange, boost);
                    }
                    this.brake = game.getBrake();
                    // 45875 is 0.7 in 16.16.
                    this.accel = MathUtil.adjust(this.accel, 45875);
                    // The speed bands sit at 1, 3, 7 and 11 thirty-seconds of the speed range. For
                    // example, a range of 32000 gives 1000, 3000, 7000 and 11000.
                    int band = this.speedRange >> 5;
                    this.bandLow = band;
                    this.bandMid = this.bandLow + (band << 1);
                    this.bandHigh = this.bandMid + (band << 2);
                    this.bandTop = this.bandHigh + (band << 2);
                    int[] thresholds;
                    (thresholds = new int[game.getGearCount()])[0] = 0;
                    thresholds[1] = 0;
                    for (int i = 2; i < thresholds.length; i++) {
                        thresholds[i] = driver.getGearThreshold(i - 2);
                    }
                    this.gearThresholds = thresholds;
                    int[] gearScale = new int[game.getGearCount()];
                    for (int i = 0; i < gearScale.length; i++) {
                        gearScale[i] = MathUtil.ratio(65536, driver.getGearThreshold(i) - this.gearThresholds[i]);
                    }
                    // This must run after gearThresholds is assigned above.
                    this.shiftGear(0);
                    int hazardCount = 0;
                    // drawOrder gets the tiles in reverse order and must be at least as long as
                    // tiles. Hazards are collected in that same order, then both lists are sorted
                    // below.
                    for (int i = 0; i < this.tiles.length; i++) {
                        Body body = this.tiles[this.tiles.length - i - 1];
                        this.drawOrder[i] = body;
                        if (this.hazards != null && body.isHazard()) {
                            this.hazards[hazardCount] = body;
                            hazardCount++;
                        }
                    }
                    this.sortBodies();
                    if (this.hazards != null) {
                        this.sortHazards();
                    }
                    for (int i = 0; i < this.tiles.length; i++) {
                        Body body;
                        if ((body = this.tiles[i]).isEnabled()) {
                            body.setPhase(0);
                        }
                    }
                    // This overrides the zero set earlier, so the round starts with startDelay.
                    this.delay = this.startDelay;
                    this.brakingHeld = false;
                    this.bumps = 0;
                    this.overtaken = 0;
                    this.overtakes = 0;
                    this.resetBoost();
                    this.boostLevel = 0;
                    this.setTimeScale(-1);
                    this.setCameraShift(0);
                    this.refreshHud();
                    this.player.prepare();
                    this.raceFinished = false;
                    this.initCamera();
                    this.startSegment = this.findStartSegment();
                    this.initBackground();
                    this.frameCount = 0;
                    // Sleeps 500 ms on the calling thread before the score is set. A quit
                    // requested meanwhile suppresses the score.
                    if (this.screenId == 100) {
                        this.canvas.getMenu().reset();
                        try {
                            Thread.sleep(500L);
                        } catch (Exception ignored) {}
                        if (!this.quitting) {
                            this.canvas.setScore(this.computeScore());
                        }
                    }
                    this.canvas.clearUnlocked(5);
                    this.canvas.clearUnlocked(4);
                    this.startRank = this.getTierIndex();
                    if (this.canvas.isInMenu()) {
                        this.player.release();
                        return;
                    }
                    break;
                }
            case 102:
                // 131072 is a time scale of 2.0.
                setTimeScale(131072);
                markDirty();
                return;
            case 103:
                abandoned = false;
                applyFlags();
                refreshHud();
                // In mode 6, single player sends 433. Multiplayer sends 365 when advancing is
                // allowed and 364 otherwise. Other modes send nothing.
                if (mode == 6) {
                    if (!this.canvas.isMultiplayer()) {
                        sendCommand(433, true, false);
                        return;
                    }
                    if (canAdvance()) {
                        sendCommand(365, true, false);
                        return;
                    }
                    sendCommand(364, true, false);
                    return;
                }
                break;
            case 104:
                abandoned = false;
                applyFlags();
                refreshHud();
                if (mode == 5) {
                    sendCommand(432, true, false);
                    return;
                }
                if (mode == 2) {
                    sendCommand(425, true, false);
                    return;
                }
                break;
            case 105:
                {
                    // Set before applyFlags and refreshHud so both run with the abandoned state.
                    abandoned = true;
                    applyFlags();
                    refreshHud();
                    sendCommand(420, true, false);
                    this.canvas.addEvent(2097152, 1);
                    return;
                }
            // Commands 106 to 108 settle the round. The reward is clamped at zero before any
            // boost, and progress is saved on every path.
            case 106:
            case 107:
            case 108:
                {
                    GameCanvas game = this.canvas;
                    this.canvas.setBusy(false);
                    if (game.hasSpecial()) {
                        byte levelId = game.getLevelId();
                        byte tierIndex = this.getTierIndex();
                        this.reward = Math.max(0, game.computeEarnings(levelId, tierIndex) + this.rewardBonus);
                        if (this.canvas.hasEarningsBoost()) {
                            // 131072 is 2.0 in 16.16.
                            int doubler = ServerRequest.factor(3, 2, 131072);
                            this.reward = MathUtil.adjust(this.reward, doubler);
                        }
                        game.addEarnings(this.reward);
                        if (this.canAdvance()) {
                            game.markCompleted(this.canvas.getLevelId());
                        }
                        game.recordPosition(tierIndex);
                        game.recordResult(levelId, this.getPlacing());
                        game.updateStats(tierIndex);
                        game.updateRecords(tierIndex);
                        // Abandoned rounds skip recording time and bonus but still record
                        // distance.
                        if (!this.abandoned) {
                            game.recordTime(this.getCurrentSpeed());
                            game.recordBonus(this.bonusTotal);
                        }
                        game.recordDistance(this.getCurrentSpeed());
                        switch (this.mode) {
                            case 3:
                                game.recordLaps(this.getLapCount());
                                break;
                            case 6:
                                game.recordCatches(this.catchCount);
                                break;
                            default:
                                break;
                        }
                    } else if (!this.canvas.isWaiting()) {
                        // Outside multiplayer, earnings use level id 25 instead of the game's
                        // level.
                        byte levelId = 25;
                        if (this.canvas.isMultiplayer()) {
                            levelId = game.getLevelId();
                        }
                        this.reward = Math.max(0, game.computeEarnings(levelId, this.getTierIndex()) + this.rewardBonus);
                        if (this.canvas.hasEarningsBoost()) {
                            int doubler = ServerRequest.factor(3, 2, 131072);
                            this.reward = MathUtil.adjust(this.reward, doubler);
                        }
                        game.addEarnings(this.reward);
                    }
                    game.saveProgress();
                    break;
                }
            default:
                break;
        }
    }

    public final void onKeyReleased(int key) {
        // Releasing any key the input knows stops the flashing that pauseGame starts.
        if (input.findKey(key) != -1) {
            setFlashing(false);
        }
        if (key == 122) {
            quitHandled = true;
        }
    }

    public final void onPause() {}

    /**
     * Actions 19, 24 and 34 clear keyPressed. Every other action sets it.
     */
    public final void updateKeyMode(int keyCode) {
        switch (input.getAction(keyCode)) {
            case 19:
            case 24:
            case 34:
                input.keyPressed = false;
                return;
            default:
                input.keyPressed = true;
                return;
        }
    }

    /**
     * 97 maps to -4, and 98, 100 and 102 map to -1. Everything else maps to -2.
     */
    public final int mapKeyAction(int keyCode) {
        switch (keyCode) {
            case 97:
                return -4;
            case 98:
            case 100:
            case 102:
                return -1;
            case 122:
                // Key 122 is the one posted by command 99. While quitting, it maps to -1 instead
                // of -2.
                if (quitting) {
                    return -1;
                }
                break;
            default:
                break;
        }
        return -2;
    }

    public final int mapSoftKey(int key) {
        // On touch input every key maps to -5, before the key is examined.
        if (input.isTouch()) {
            return -5;
        }
        switch (key) {
            case 98:
            case 100:
            case 102:
                return -1;
            default:
                return -3;
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void pauseGame() {
        setFlashing(true);
    }
}
