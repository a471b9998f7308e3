package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The main race screen: steps through loading, runs the scripted mode-7
 * sequence and advances the timers every frame.
 */
final class GameScreen extends BaseCanvas {

    /**
     * Shared by all instances. scratchA holds one transformed point (x, y, z, w) during the
     * segment loop, and later the marker position from fillBounds.
     */
    private static final int[] scratchA = new int[4];
    private static final int[] scratchB = new int[4];
    private static final int[] scratchC = new int[2];
    private static RandomSource matrixStack = new RandomSource();

    private static int frameTick;

    private int elapsedMillis;
    private int lapTimer;
    private static short[] sinTable;
    private static short[] curveIndexTable;
    private static int frameCounter;
    private static int centerScaleY;

    private static final short[] frameRow3 = {242, 235, 228, 221, 277, 249, 256, 263, 270};
    private static final short[] fireKeyCodes = {238, 231, 224, 217, 273, 245, 252, 259, 266};
    private static final short[] bombKeyCodes = {239, 232, 225, 218, 274, 246, 253, 260, 267};
    private static final short[] keyFlagsB = {122, 121, 120, 119, 118, 117, 116, 115};

    private int accumulatedTime;
    private int boostTimer2;
    private int[] hitIdsA;
    private int[] cellY;

    private int[] rowOffsets;
    private int[] colOffsets;
    private int cameraTilt;
    private int[] cellStates;
    private int baseLevel;
    private int[] frameIndexes;
    private short[] cellFlagValues;
    private int[] checkpointTimes;
    private int cursorPos;
    private int[] curveValues;
    private int selectedIndex = -1;
    private int backScroll = 0;

    private int bgOffsetY = 0;
    private int nearestUnit = 0;
    private int delayCounter = 0;
    private Sprite currentMenu;
    private short[] frameSeqA;
    private short[] frameSeqB;
    private int activeSlot;
    private int bodyDistance;
    private int horizonY;
    private int cellLimit;
    private int damageLevel;

    private int pendingAction = 0;
    private boolean hasDialog = false;

    private Sprite buttonUp;
    private Sprite badgeWidget;
    private Sprite airborneTimer;
    private Sprite cardWidget;
    private Sprite flagWidget;
    private Sprite buttonRight;
    private Sprite buttonFire;
    private Sprite buttonBomb;

    private short leftKey;
    private short itemSlot;

    private static int resetCounter;
    private int currentState;
    private Body playerBody;
    private Body leadKart;
    private int progress;
    private int rollCount;
    private int mode;
    private byte columns;
    private byte flags;
    private int hintX2;
    private int bottomBound;
    private int[] checkpointIndices;
    private int[] checkpointTimesA;
    private int[] checkpointTimesB;
    private int lapCounter = 0;
    private Body player;
    private int bestLapScore;
    private byte columnCount;
    private int boostTimer;
    private int deadline;
    private TrackData track;
    private Zone[] trackPieces;
    private int[] pieceLeftBounds;
    private int[] pieceRightBounds;
    private short[] groups;
    private byte[] frameBytes;
    private boolean[] flagArray;
    private int[] baseAngles;
    /**
     * Four corner points, each x, y, z, w, reused for every piece's footprint.
     */
    private static int[][] transformScratch = new int[4][4];
    private int hitCount;

    private int offsetY = 0;
    private int shakeTimer2 = 0;
    private int recoveryTimer = 0;
    private TextBuffer cameraRig;
    private long sessionStartNanos;
    private int bonusCount;
    private int lastEvent;
    private int finishFlag;
    private boolean mirrored = false;
    private boolean exitRequested;
    private boolean finishTriggered = false;

    private Sprite animator;
    private Sprite firstEntry;
    private Sprite bonusEffect;

    private int totalRoadPieces;
    private int rivalCount;
    private boolean pitRequested;
    private boolean collisionFlag = false;
    private int landedCount;
    private int hudTimer;

    private int lastCommand;
    private boolean finished;
    private int endDelay;

    private int blinkTimer;
    private TextBuffer leftTyreTexture;
    private TextBuffer leftText;
    private int defaultStateCode;
    private int defaultGearCode;
    private int flashTimer2;

    private boolean finished2;

    @Override
    public final void advance(int delta) {
        GameCanvas game = this.game;

        input.advance(delta);

        // The key is cleared once, on the frame flashTimer2 reaches zero with finished2 set. After
        // that the timer stops counting because it is no longer positive.
        if (flashTimer2 > 0) {
            flashTimer2 -= delta;
            if (flashTimer2 <= 0 && finished2) {
                input.clearKey();
                finished2 = false;
            }
        }

        // Keys 102 and 118 are remapped. Unlock 4 takes precedence and sends 103. Otherwise unlock
        // 5 sends 105 in mode 4 and 104 in other modes. With neither unlock, the key stays as it
        // is.
        if (input.keyCode == 102 || input.keyCode == 118) {
            if (game.isUnlocked(4)) {
                input.setKey(103);
            } else if (game.isUnlocked(5)) {
                input.setKey(mode == 4 ? 105 : 104);
            }
        }

        // A pending pit request is taken by the first frame whose key is 99, 102 to 105, or 118.
        // It hands currentCode() to the game as the menu code and clears both request flags. Any
        // other key leaves it pending.
        if (pitRequested) {
            switch (input.keyCode) {
                case 99:
                case 102:
                case 103:
                case 104:
                case 105:
                case 118:
                    this.game.setMenuCode(currentCode());
                    pitRequested = false;
                    exitRequested = false;
                    break;
                default:
                    break;
            }
        }

        switch (input.keyCode) {
            case 97:
                // Loading runs only below screenState 100 and while the key is not held. Audio
                // still advances on every frame under this key.
                if (screenState < 100 && !input.isHeld()) {
                    GameScreen self = this;
                    GameCanvas canvas = self.game;
                    prepareBaseTick();
                    // One loading step per frame
                    switch (self.lastEvent) {
                        case 0:
                            self.cameraRig = self.text.nextBuffer();
                            self.screenState = 3;
                            self.lastEvent++;
                            break;
                        case 1:
                            self.screenState = 10;
                            self.lastEvent++;
                            break;
                        case 2: {
                            // Read the track file: pieces with their segments and bounds, then the markers
                            try {
                                short length = canvas.getCurrentTrackLength();
                                GameCanvas canvas_game;
                                AssetLoader loader = (canvas_game = self.game).getLoader();
                                self.track.reset();
                                InputStream stream = loader.openResource(length);
                                DataInputStream data = new DataInputStream(stream);
                                int[] scratch = scratchA;
                                int[][] transform = transformScratch;
                                // File layout read here: a byte piece count, then per piece int x,
                                // int z, short angle, byte shape, short type index, int frame
                                // index and short flag. After the pieces come a short marker count
                                // and, per marker, int x, int y and short type index. The reads
                                // must keep this order.
                                self.columns = data.readByte();
                                self.frameIndexes = new int[self.columns];
                                self.cellFlagValues = new short[self.columns];
                                self.checkpointTimes = new int[self.columns];
                                boolean flipped = canvas_game.getMirrorFlag(canvas_game.getTrackId()) == 1;
                                boolean flipX = canvas_game.getFlipFlag(canvas_game.getTrackId()) == 1;
                                self.trackPieces = new Zone[self.columns];
                                RandomSource matrix = matrixStack;
                                for (int idx = 0; idx < self.columns; idx++) {
                                    int px = data.readInt();
                                    int pz = data.readInt();
                                    short angle = data.readShort();
                                    byte shape = data.readByte();
                                    // Bit 0 of the shape byte mirrors the piece in X; the whole
                                    // byte is still passed on with each segment.
                                    boolean mirror = (shape & 1) != 0;
                                    short typeCode = TypeTable.codes[data.readShort()];
                                    self.checkpointTimes[idx] = typeCode;
                                    matrix.identity();
                                    GameCanvas.translate(matrix, px, pz);
                                    if (mirror) {
                                        GameCanvas.scaleXYZ(matrix, -65536, 65536, 65536);
                                    }
                                    // angle << 16 puts the file's whole-number angle into the same
                                    // fixed-point scale as 65536; it is negated before rotating.
                                    GameCanvas.rotateZ(matrix, -(angle << 16), 65536);
                                    self.frameIndexes[idx] = data.readInt();
                                    self.cellFlagValues[idx] = data.readShort();
                                    int[][] segs = canvas_game.getSegments(typeCode);
                                    for (int part = 0; part < segs.length; part++) {
                                        System.arraycopy(segs[part], 0, scratch, 0, 3);
                                        // A w of 1.0 (65536) makes the matrix apply the piece's
                                        // translation as well as its rotation.
                                        scratch[3] = 65536;
                                        GameCanvas.multiply(matrix, scratch);
                                        // Each of mirror, flipX and flipped negates the segment's
                                        // rotation, so any two of them cancel. A mirrored piece on
                                        // an X-flipped track keeps its stored sign.
                                        int rot = segs[part][3];
                                        if (mirror) {
                                            rot = -rot;
                                        }
                                        if (flipX) {
                                            scratch[0] = -scratch[0];
                                            rot = -rot;
                                        }
                                        if (flipped) {
                                            rot = -rot;
                                        }
                                        self.track.addSegment(scratch[0], scratch[1], scratch[2], rot, shape, idx);
                                    }
                                    int[] offs = canvas_game.getOffsets(typeCode);
                                    // The four corners of the type's footprint: offs[0] and
                                    // offs[2] are the X extents, offs[1] and offs[3] the Z
                                    // extents. Each corner has y 0 and w 1.0.
                                    transform[0][0] = offs[0];
                                    transform[0][1] = 0;
                                    transform[0][2] = offs[1];
                                    transform[0][3] = 65536;
                                    transform[1][0] = offs[0];
                                    transform[1][1] = 0;
                                    transform[1][2] = offs[3];
                                    transform[1][3] = 65536;
                                    transform[2][0] = offs[2];
                                    transform[2][1] = 0;
                                    transform[2][2] = offs[1];
                                    transform[2][3] = 65536;
                                    transform[3][0] = offs[2];
                                    transform[3][1] = 0;
                                    transform[3][2] = offs[3];
                                    transform[3][3] = 65536;
                                    GameCanvas.multiply(matrix, transform[0]);
                                    GameCanvas.multiply(matrix, transform[1]);
                                    GameCanvas.multiply(matrix, transform[2]);
                                    GameCanvas.multiply(matrix, transform[3]);
                                    // Negated after the transform, like segment X above, so zone
                                    // boxes and segments share the flipped frame that findZoneAt
                                    // later searches.
                                    if (flipX) {
                                        transform[0][0] = -transform[0][0];
                                        transform[1][0] = -transform[1][0];
                                        transform[2][0] = -transform[2][0];
                                        transform[3][0] = -transform[3][0];
                                    }
                                    self.trackPieces[idx] = new Zone();
                                    // Bounding box of the four transformed corners
                                    {
                                        // Taken after rotation, so the box grows to hold a turned
                                        // piece whose corners no longer line up with the axes.
                                        int minX = Math.min(Math.min(transform[0][0], transform[1][0]),
                                                Math.min(transform[2][0], transform[3][0]));
                                        int minZ = Math.min(Math.min(transform[0][2], transform[1][2]),
                                                Math.min(transform[2][2], transform[3][2]));
                                        int maxX = Math.max(Math.max(transform[0][0], transform[1][0]),
                                                Math.max(transform[2][0], transform[3][0]));
                                        int maxZ = Math.max(Math.max(transform[0][2], transform[1][2]),
                                                Math.max(transform[2][2], transform[3][2]));
                                        Zone zone = self.trackPieces[idx];
                                        int copyMaxZ = maxZ;
                                        int copyMaxX = maxX;
                                        int copyMinZ = minZ;
                                        int copyMinX = minX;
                                        Zone zone2 = zone;
                                        zone.minX = copyMinX;
                                        zone2.minZ = copyMinZ;
                                        zone2.maxX = copyMaxX;
                                        zone2.maxZ = copyMaxZ;
                                    }
                                }
                                prepareBaseTick();
                                // flags bit 1 clear passes true here; the same bit selects the
                                // marker-bounded run further down.
                                self.track.build((self.flags & 2) == 0, flipped);
                                int pieceCount = self.track.getPieceCount();
                                self.curveValues = new int[pieceCount];
                                int prev = -1;
                                int next = -1;
                                int run = 0;
                                int offset = 0;
                                for (int n = 0; n < pieceCount; n++) {
                                    if (prev != self.track.pieceIndexAt(n)) {
                                        next = ((prev = self.track.pieceIndexAt(n)) + 1) % self.columns;
                                        offset = 0;
                                        run = 0;
                                        int k = n;
                                        while (k < pieceCount && prev == self.track.pieceIndexAt(k)) {
                                            k++;
                                            run++;
                                        }
                                    }
                                    // Spreads the file's frame index linearly across each run of
                                    // built entries that share a piece, from this piece's value
                                    // toward the next piece's. (prev + 1) % columns wraps the last
                                    // piece back to the first. A run is counted from its first
                                    // entry forward, so run is at least 1 and the division never
                                    // sees zero. Example: a 4-entry run from 100 to 180 gives step
                                    // 20 and values 100, 120, 140, 160; the next piece's run then
                                    // starts at 180.
                                    int step = MathUtil.fixedDiv(self.frameIndexes[next] - self.frameIndexes[prev], run << 16);
                                    self.curveValues[n] = self.frameIndexes[prev] + step * offset;
                                    offset++;
                                }
                                short count = data.readShort();
                                int[] posOut = scratchA;
                                int[] xs = new int[count];
                                int[] ys = new int[count];
                                byte[] kinds = new byte[count];
                                short[] slots = new short[count];
                                boolean[] blocked = new boolean[count];
                                for (int j = 0; j < count; j++) {
                                    int ex = data.readInt();
                                    int ey = data.readInt();
                                    kinds[j] = (byte) TypeTable.codes[data.readShort()];
                                    // X-flipping swaps kinds 11/12 and 13/14, and the flipped flag
                                    // swaps 13/14 again. With both set, 13 and 14 keep their kind
                                    // while 11 and 12 stay swapped.
                                    if (flipX) {
                                        ex = -ex;
                                        if (kinds[j] == 11) kinds[j] = 12;
                                        else if (kinds[j] == 12) kinds[j] = 11;
                                        if (kinds[j] == 13) kinds[j] = 14;
                                        else if (kinds[j] == 14) kinds[j] = 13;
                                    }
                                    if (flipped) {
                                        if (kinds[j] == 13) kinds[j] = 14;
                                        else if (kinds[j] == 14) kinds[j] = 13;
                                    }
                                    byte zoneIdx;
                                    // ex is already negated here, which matches the flipped zone
                                    // boxes. A marker inside no piece keeps slot 0, position 0,0
                                    // and blocked false, which are the array defaults.
                                    if ((zoneIdx = self.findZoneAt(ex, ey, -1)) != -1) {
                                        slots[j] = (short) zoneIdx;
                                        // posOut aliases scratchA; the segment loop has finished
                                        // with it by this point.
                                        self.track.fillBounds(posOut, ex, ey, zoneIdx, flipped);
                                        xs[j] = posOut[0];
                                        ys[j] = posOut[1];
                                        // On an X-flipped track, side markers 11 and 12 get their
                                        // first coordinate negated once more after fillBounds.
                                        if (flipX && (kinds[j] == 11 || kinds[j] == 12)) xs[j] = -xs[j];
                                        blocked[j] = false;
                                    }
                                }
                                // The coordinates from fillBounds are stored under these two
                                // fields. groups, frameBytes and flagArray are all indexed by the
                                // same marker number.
                                self.pieceLeftBounds = xs;
                                self.pieceRightBounds = ys;
                                self.groups = slots;
                                self.frameBytes = kinds;
                                self.flagArray = blocked;
                                int startMark = 0;
                                int trackLength = self.track.getLength();
                                // With flag bit 1 set, the run is bounded by the second coordinate
                                // of the kind-18 and kind-19 markers, so both kinds are required.
                                // Otherwise it spans 0 to the built track length.
                                if ((self.flags & 2) != 0) {
                                    int startIdx = GameCanvas.findFlag(18, self.frameBytes);
                                    startMark = self.pieceRightBounds[startIdx];
                                    int endIdx = GameCanvas.findFlag(19, self.frameBytes);
                                    trackLength = self.pieceRightBounds[endIdx];
                                    self.columnCount = 1;
                                }
                                self.hintX2 = startMark;
                                self.bottomBound = trackLength;
                                int markers;
                                // Checkpoint indices are the marker numbers of every kind-21
                                // marker, in file order; each search starts one past the previous
                                // hit. With no such markers, or outside mode 3, these arrays are
                                // left as they were.
                                if (self.mode == 3 && (markers = GameCanvas.countFlag(21, self.frameBytes)) > 0) {
                                    self.checkpointIndices = new int[markers];
                                    int last = -1;
                                    for (int m = 0; m < markers; m++) {
                                        last = GameCanvas.findFlagFrom(21, self.frameBytes, last + 1);
                                        self.checkpointIndices[m] = last;
                                    }
                                    self.checkpointTimesA = new int[markers];
                                    self.checkpointTimesB = new int[markers];
                                }
                                self.totalRoadPieces = 0;
                                // Counts markers of kind 4 or 5, then adds four totals taken from
                                // the game.
                                for (int p = 0; p < self.frameBytes.length; p++) {
                                    if (self.frameBytes[p] == 4 || self.frameBytes[p] == 5) {
                                        self.totalRoadPieces++;
                                    }
                                }
                                self.totalRoadPieces += self.game.countSlots();
                                self.totalRoadPieces += self.game.countLaps();
                                self.totalRoadPieces += self.game.getBrakeWear();
                                self.totalRoadPieces += self.game.getTireWear();
                            } catch (IOException ioe) {
                            }
                            self.prepareRaceData();
                            // sinTable is static and must already hold at least 64 entries here,
                            // since loadCurveTables only runs below. frameCounter is the ratio of
                            // its first entry to its last. centerScaleY splits 1.0 minus that
                            // ratio into 63 steps, because 4128768 is 63 << 16.
                            frameCounter = MathUtil.fixedDiv(sinTable[0] << 16, sinTable[63] << 16);
                            centerScaleY = MathUtil.fixedDiv(65536 - frameCounter, 4128768);
                            self.cellStates = new int[64];
                            self.hitIdsA = new int[16];
                            self.cellY = new int[16];
                            self.colOffsets = new int[16];
                            self.rowOffsets = new int[16];
                            self.loadCurveTables();
                            self.loadRoadTables();
                            self.screenState = 35;
                            self.lastEvent++;
                            break;
                        }
                        case 3:
                            self.screenState = 40;
                            self.lastEvent++;
                            break;
                        case 4:
                            // Loading holds at this step until the countdown reports done.
                            if (self.countdownDone(delta)) {
                                self.bonusCount = Integer.MAX_VALUE;
                                self.lastEvent++;
                            }
                            break;
                        // No break: this step falls into step 6 in the same frame. lastEvent
                        // therefore advances by two, and screenState ends at 75, not 60.
                        case 5:
                            self.game.setFlag(4);
                            self.screenState = 60;
                            self.lastEvent++;
                        case 6:
                            self.finishFlag = 1;
                            self.screenState = 75;
                            self.lastEvent++;
                            break;
                        case 7:
                            self.screenState = 80;
                            self.lastEvent++;
                            break;
                        case 8:
                            self.screenState = 85;
                            self.lastEvent++;
                            break;
                        case 9:
                            self.screenState = 88;
                            self.lastEvent++;
                            break;
                        case 10: {
                            GameScreen target = self;
                            GameCanvas source;
                            // Race mode always uses row 8. Both rows need at least five entries
                            // for the [4] reads below.
                            int carIndex = (source = self.game).isRaceMode() ? 8 : source.getCarLimit();
                            target.frameSeqA = source.getRowA(carIndex);
                            target.frameSeqB = source.getRowB(carIndex);
                            target.leftKey = source.getKeyA(carIndex);
                            target.itemSlot = source.getKeyB(carIndex);
                            self.buttonUp = new Sprite();
                            self.buttonUp.setFrame(215, 16);
                            self.buttonUp.setLoop(false);
                            self.currentMenu = new Sprite();
                            self.currentMenu.setFrame(self.frameSeqA[4], 20);
                            self.buttonFire = new Sprite();
                            self.buttonFire.setFrame(self.frameSeqB[4], 20);
                            // buttonBomb is created either way, so it is never null after this
                            // step; only with bonus slots does it get a frame.
                            if (canvas.getBonusSlots() > 0) {
                                self.buttonBomb = new Sprite();
                                self.buttonBomb.setFrame(272, 20);
                                self.buttonBomb.setLoop(false);
                            } else {
                                self.buttonBomb = new Sprite();
                            }
                            self.badgeWidget = new Sprite();
                            self.badgeWidget.setFrame(214, 4);
                            self.badgeWidget.setLoop(false);
                            self.airborneTimer = new Sprite();
                            self.airborneTimer.setFrame(287, 4);
                            self.airborneTimer.setLoop(false);
                            self.buttonRight = new Sprite();
                            self.buttonRight.setFrame(288, 4);
                            self.buttonRight.setLoop(false);
                            self.cardWidget = new Sprite();
                            self.flagWidget = new Sprite();
                            self.flagWidget.setFrame(289, 4);
                            self.flagWidget.setLoop(false);
                            self.animator = new Sprite();
                            self.firstEntry = new Sprite();
                            self.bonusEffect = new Sprite();
                            self.buildShapes();
                            self.screenState = 90;
                            self.lastEvent++;
                            break;
                        }
                        case 11: {
                            self.currentCode();
                            self.screenState = 93;
                            self.lastEvent++;
                            break;
                        }
                        case 12:
                            self.screenState = 99;
                            self.lastEvent++;
                            break;
                        // screenState 100 closes the screenState < 100 gate, so loading stops.
                        // lastEvent stays at 13.
                        case 13:
                            self.screenState = 100;
                            self.handleStateChange();
                            break;
                        // Any step number outside 0 to 13 restarts loading from step 0.
                        default:
                            self.lastEvent = 0;
                            self.screenState = 0;
                            break;
                    }
                    new StringBuffer().append("updateLoadingState: (").append(self.lastEvent).append(")");
                }
                audio.advance(delta);
                break;
            case 98:
                input.setKey(99);
                break;
            case 99: {
                GameScreen self = this;
                // accumulatedTime is reset to 3000 every frame, so horizonY counts toward a fixed
                // 3000 ms. Until then, damageLevel is the clamped elapsed time scaled by 3407872
                // (52 << 16). From then on, handleStateChange runs on every frame this key stays.
                accumulatedTime = 3000;
                self.cameraTilt = self.interpolatePosition();
                self.horizonY += delta;
                if (self.horizonY < self.accumulatedTime) {
                    self.damageLevel = MathUtil.fixedMul(MathUtil.clamp(0, self.accumulatedTime, self.horizonY), 3407872);
                } else {
                    self.handleStateChange();
                }
                updateBoard();
                break;
            }
            case 100:
                updatePhysics(delta);
                break;
            case 102:
            case 118:
                // Scripted sequence of mode 7: each state waits for its condition
                if (mode == 7) {
                    // Physics is skipped only while currentState is still 0, that is, before
                    // setState below picks the opening state.
                    if (currentState != 0) {
                        updatePhysics(delta);
                    }

                    GameScreen self = this;
                    Body player = this.player;
                    // endDelay is only decremented while it is not negative, so it settles at most
                    // one delta below zero. States testing < 0 therefore wait one extra frame when
                    // it lands exactly on 0, while states testing <= 0 fire at once.
                    if (self.endDelay >= 0) {
                        self.endDelay -= delta;
                    }

                    // Race mode opens the sequence at state 24, any other mode at state 1.
                    if (self.mode == 7 && self.currentState == 0) {
                        self.setState(self.game.isRaceMode() ? 24 : 1);
                    }

                    switch (self.currentState) {
                        case 1:
                            if (player.getSpeed() >= 409600) {
                                self.setState(3);
                            }
                            break;
                        case 2:
                            if (self.endDelay <= 0) {
                                self.setState(3);
                            }
                            break;
                        case 3:
                            if (player.isGrounded() && player.getSpeed() < 245760) {
                                self.setState(4);
                            }
                            break;
                        case 4:
                            if (self.endDelay <= 0) {
                                self.setState(5);
                            }
                            break;
                        case 5:
                            if (self.finished && self.endDelay < 0) {
                                self.setState(6);
                            }
                            break;
                        case 6:
                            if (self.endDelay <= 0) {
                                self.setState(7);
                            }
                            break;
                        case 7:
                            if (self.rivalCount == 0) {
                                self.setState(8);
                            }
                            break;
                        case 8:
                            if (self.endDelay <= 0) {
                                self.setState(11);
                            }
                            break;
                        case 9:
                            if (self.finished && self.endDelay < 0) {
                                self.setState(10);
                            }
                            break;
                        case 10:
                            if (self.endDelay <= 0) {
                                self.setState(11);
                            }
                            break;
                        case 11:
                            if (self.finished && self.endDelay < 0) {
                                self.setState(12);
                            }
                            break;
                        case 12:
                            if (self.endDelay <= 0) {
                                self.setState(13);
                            }
                            break;
                        case 13:
                            // Holds while rolls remain and bestLapScore differs from 6553600.
                            // Either condition ending moves on to state 14.
                            if (self.rollCount > 0 && self.bestLapScore != 6553600) {
                                break;
                            }
                            self.setState(14);
                            break;
                        case 14:
                            if (self.playerBody.getVelocity() < 589824) {
                                self.setState(15);
                            }
                            break;
                        case 15:
                            if (self.hitCount > 0) {
                                self.setState(16);
                            }
                            break;
                        case 16:
                            if (self.endDelay <= 0) {
                                self.setState(17);
                            }
                            break;
                        case 17:
                            if (self.endDelay < 0) {
                                self.setState(18);
                            }
                            break;
                        case 18:
                            if (self.endDelay <= 0) {
                                self.setState(19);
                            }
                            break;
                        case 19:
                            if (self.endDelay < 0) {
                                self.setState(20);
                            }
                            break;
                        case 20:
                            if (self.endDelay <= 0) {
                                self.setState(21);
                            }
                            break;
                        case 21:
                            if (Math.abs(self.progress - self.player.getX()) <= 327680) {
                                self.setState(22);
                            }
                            break;
                        case 22:
                            if (self.endDelay <= 0) {
                                self.setState(23);
                            }
                            break;
                        case 23:
                            if (self.input.keyCode == 102 || self.input.keyCode == 118) {
                                self.chooseAnimation();
                            }
                            break;
                        case 24:
                            if (self.endDelay < 0) {
                                self.setState(25);
                            }
                            break;
                        case 25:
                            if (self.endDelay <= 0) {
                                self.setState(26);
                            }
                            break;
                        case 26:
                            if (Math.abs(self.leadKart.getVelocity()) < 524288) {
                                self.setState(28);
                            }
                            break;
                        case 28:
                            if (Math.abs(self.leadKart.getVelocity()) < 87381) {
                                self.setState(30);
                            }
                            break;
                        case 30:
                            if (self.offsetY > 1310720) {
                                self.setState(31);
                            }
                            break;
                        case 31:
                            if (self.leadKart.getVelocity() >= 131072) {
                                self.setState(32);
                            }
                            break;
                        case 32:
                            if (self.finished && self.endDelay < 0) {
                                self.setState(33);
                            }
                            break;
                        case 33:
                            if (self.endDelay <= 0) {
                                self.setState(34);
                            }
                            break;
                        case 34:
                            if (self.finished && self.endDelay < 0) {
                                self.setState(35);
                            }
                            break;
                        case 35:
                            if (self.endDelay <= 0) {
                                self.setState(36);
                            }
                            break;
                        case 36:
                            if (self.finished && self.endDelay < 0) {
                                self.setState(37);
                            }
                            break;
                        case 37:
                            if (self.endDelay <= 0) {
                                self.setState(38);
                            }
                            break;
                        case 38:
                            if (self.input.keyCode == 102 || self.input.keyCode == 118) {
                                self.chooseAnimation();
                                GameCanvas.enableCheats();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    updatePhysics(delta);
                }
                break;
            case 103:
            case 104:
            case 105: {
                GameScreen self = this;
                // cellLimit only grows here. For its first 4000 ms the kart is driven; after that,
                // handleStateChange runs once, guarded by finishTriggered.
                cellLimit += delta;
                if (self.cellLimit < 4000) {
                    // bucketDistance receives cellLimit times 64; for example, 1000 ms gives
                    // 64000.
                    self.activeSlot = self.bucketDistance(self.cellLimit << 6);
                    // Only mode 4 with key 103 accelerates. Every other case brakes by the same
                    // 1024.
                    if (self.mode == 4 && self.input.keyCode == 103) {
                        self.player.accelerate(1024);
                    } else {
                        self.player.brake(1024);
                    }

                    self.updateKart(delta);
                    self.updateEffects(delta);
                    self.finishTriggered = false;
                } else if (!self.finishTriggered) {
                    self.finishTriggered = true;
                    self.handleStateChange();
                }
                break;
            }
            case 113: {
                if (!input.isHeld()) {
                    GameScreen self = this;
                    // Server states -5 and -1 load the two message buffers and push 114. For -1
                    // the text comes from defaultGearCode, falling back to 125 when it is
                    // negative. State 2 pushes defaultStateCode, and any other state keeps
                    // waiting.
                    switch (ServerRequest.getState()) {
                        case -5:
                            self.leftTyreTexture =
                                    self.text.createBuffer(self.text.obtainBuffer(130).toString());
                            self.leftText =
                                    self.text.createBuffer(self.text.obtainBuffer(116).toString());
                            input.pushKey(114);
                            break;
                        case -1:
                            if (self.defaultGearCode < 0) {
                                self.defaultGearCode = 125;
                            }
                            self.leftTyreTexture =
                                    self.text.createBuffer(self.text.obtainBuffer(self.defaultGearCode).toString());
                            self.leftText =
                                    self.text.createBuffer(self.text.obtainBuffer(116).toString());
                            input.pushKey(114);
                            break;
                        case 2:
                            input.pushKey(self.defaultStateCode);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 115: {
                if (!input.isHeld()) {
                    GameScreen self = this;
                    // The notifier follows the same pattern: -1 falls back to text 128 and pushes
                    // 116, 4 pushes defaultStateCode, and other results wait.
                    switch (Notifier.poll()) {
                        case -1:
                            if (self.defaultGearCode < 0) {
                                self.defaultGearCode = 128;
                            }
                            self.leftTyreTexture =
                                    self.text.createBuffer(self.text.obtainBuffer(self.defaultGearCode).toString());
                            self.leftText =
                                    self.text.createBuffer(self.text.obtainBuffer(116).toString());
                            input.pushKey(116);
                            break;
                        case 4:
                            input.pushKey(self.defaultStateCode);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 120:
                game.refreshMenu();
                this.input.setState(0, 6);
                break;
            default:
                // Any key without its own case pauses audio.
                audio.setPaused(true);
                break;
        }

        // Key handling runs on every frame, whatever the key branch above did.
        handleKeyInput(delta);

        // Timers advance only on frames that are not soft-key frames. A soft-key frame freezes
        // them all and sets collisionFlag, and the next normal frame clears it.
        if (!isSoftKey()) {
            if (collisionFlag) {
                collisionFlag = false;
            }
            elapsedMillis += delta;
            lapTimer += delta;
            GameScreen self = this;
            // blinkTimer stops once it goes negative, and boostTimer and recoveryTimer stop once
            // they are no longer positive, so each can end up to one delta below zero. hudTimer
            // and landedCount are clamped at 0 instead.
            if (blinkTimer >= 0) {
                self.blinkTimer -= delta;
            }
            if (hudTimer > 0) {
                GameScreen self2 = this;
                hudTimer -= delta;
                if (self2.hudTimer < 0) {
                    self2.hudTimer = 0;
                }
            }
            if (landedCount > 0) {
                GameScreen self2 = this;
                landedCount -= delta;
                if (self2.landedCount < 0) {
                    self2.landedCount = 0;
                }
            }
            if (boostTimer > 0) {
                boostTimer -= delta;
            }
            GameScreen self2 = this;
            // Sawtooth: shakeTimer2 climbs by delta until it passes 300, then drops by 600 on that
            // frame without adding delta. From 310 it falls to -290, then needs about 590 ms to
            // pass 300 again.
            if (shakeTimer2 > 300) {
                self2.shakeTimer2 -= 600;
            } else {
                self2.shakeTimer2 += delta;
            }
            if (self2.recoveryTimer > 0) {
                self2.recoveryTimer -= delta;
            }
            return;
        }
        if (!collisionFlag) {
            collisionFlag = true;
        }
    }

}
