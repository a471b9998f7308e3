package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


// Race screen.
final class GameScreen extends ScreenBase {
   private static final int[] scratchA = new int[4];
   private static final int[] scratchB = new int[4];
   private static final int[] scratchC = new int[2];
   private static SpriteDrawable matrixStack = new SpriteDrawable();
   private static int viewHeight;
   private int elapsedMillis;
   private int lapTimer;
   private static short[] sinTable;
   private static short[] laneTable;
   private static short[] cosTable;
   private static short[] curveIndexTable;
   private static final int curveScale = MathUtil.divide(65536, MathUtil.multiply(131, 4194304));
   private static final int scaleFactor = MathUtil.divide(4194304, 655360);
   private static int frameCounter;
   private static int centerScaleY;
   private static final short[] fastBoostFrames = {293, 292, 291, 290, 288, 294, 295, 296, 297};
   private static final short[] boostFramesDefault = {237, 230, 223, 216, 272, 244, 251, 258, 265};
   private static final short[] boostFramesCar6 = {243, 236, 229, 222, 278, 250, 257, 264, 271};
   private static final short[] boostFramesCar7 = {240, 233, 226, 219, 275, 247, 254, 261, 268};
   private static final short[] boostFramesCar2 = {242, 235, 228, 221, 277, 249, 256, 263, 270};
   private static final short[] boostFramesCar3 = {238, 231, 224, 217, 273, 245, 252, 259, 266};
   private static final short[] boostFramesCar5 = {239, 232, 225, 218, 274, 246, 253, 260, 267};
   private static final short[] boostFramesCar4 = {241, 234, 227, 220, 276, 248, 255, 262, 269};
   private static final short[] overTiltFrames = {209, 208, 207, 206, 214, 210, 211, 212, 213};
   private static final short[] underTiltFrames = {282, 281, 280, 279, 287, 283, 284, 285, 286};
   private static final short[] bodyEffectFrames = {122, 121, 120, 119, 118, 117, 116, 115};
   private static final int[][] colorTable = {{7708660, 7052529, 6133742, 5870828, 5738467, 5474519},
         {7183592, 6723040, 6656224, 5867226, 4815573, 3828937},
         {15705993, 15048327, 14062983, 12880775, 11436680, 10518150}};
   private int accumulatedTime;
   private Image backImage;
   private int[] paletteBuffer;
   private int mappedValue;
   private int driftLevel;
   private int groundColor;
   private int groundShadeColor;
   private int prevRegion;
   private int[] hitIdsA;
   private int[] cellY;
   private int[] rowOffsets;
   private int[] colOffsets;
   private int slipAngle;
   private int cameraTilt;
   private int[] cellStates;
   private int baseLevel;
   private int[] frameIndexes;
   private short[] pieceFlagValues;
   private int[] pieceTypes;
   private int cursorPos;
   private int[] curveValues;
   private int rearPiece = -1;
   private int frontPiece = -1;
   private Image backLayer;
   private int backScroll = 0;
   private Image cursorImage;
   private int bgOffsetY = 0;
   private int nearestUnit = 0;
   private int comboCount = 0;
   private int nearestEffect = 0;
   private int delayCounter = 0;
   private int[] limits = null;
   private Sprite carSprite;
   private short[] carFrames;
   private short[] overlayFrames;
   private int activeSlot;
   private int speedBand1;
   private int speedBand2;
   private int speedBand3;
   private int speedBand4;
   private int horizonY;
   private int cellLimit;
   private int damageLevel;
   private int pendingAction = 0;
   private int moveStep = 0;
   private boolean playerFirstInContact = false;
   private int contactX = 0;
   private int contactY = 0;
   private Sprite contactSprite;
   private Sprite overTiltSprite;
   private Sprite underTiltSprite;
   private Sprite fastBoostSprite;
   private Sprite flagWidget;
   private Sprite buttonRight;
   private Sprite overlaySprite;
   private Sprite boostSprite;
   private short crashAnimLeft;
   private short crashAnimRight;
   private static int screenWidth;
   private static int screenHeight;
   private static int screenCenterX;
   private int currentState;
   private boolean gameOver;
   private Body spawnedBlock;
   private Body tutorialSuspect;
   private Body activeCell;
   private int progress;
   private int boostAmount;
   private int stepIndex;
   private boolean fireHeld;
   private int pendingSound;
   private int soundIndex = -1;
   private static final int[] soundIds = {378, 379, 380, 381, 382, 383, 384, 385};
   private int mode;
   private byte columns;
   private byte flags;
   private int startLine;
   private int startLinePiece;
   private int finishLine;
   private int finishLinePiece;
   private ShapeSet hudLayer;
   private Transform scheduler;
   private boolean active;
   private int[] cameraMarkers;
   private int[] cameraSpeeds;
   private int[] recordedSpeeds;
   private int recordedCount;
   private int lapCounter = 0;
   private int timeLimit;
   private int timeRemaining;
   private int[] aabb1 = new int[4];
   private int[] aabb2 = new int[4];
   private int[] offsets = {0, 0, 0};
   private Body player;
   private Body[] bodies;
   private int[][] gridCells;
   private Body[] sortedBodies;
   private Body[] racers;
   private Body sideUnitLeft;
   private Body leftBody;
   private Body rearUnit;
   private Body focusBody;
   private int bestLapScore;
   private boolean inBoost;
   private int boostStartCharge;
   private int bossOscillator;
   private int angleOffset;
   private byte columnCount;
   private int rampDelay;
   private boolean untouched;
   private int introTimer;
   private int deadline;
   private int rivalTimeout;
   private Body activeOverlay;
   private TrackData track;
   private Zone[] trackPieces;
   private int[] markerLateral;
   private int[] markerPosition;
   private short[] markerPieces;
   private byte[] markerKinds;
   private boolean[] markerUsed;
   private int checkpointCount;
   private int score;
   private int scoreDisplay;
   private int topSpeed;
   private int topSpeedInverse;
   private int accel;
   private int speedRange;
   private int brake;
   private int rpm;
   private int[] gearThresholds;
   private int idleTime;
   private int inputMask;
   private int[] spriteOffset = new int[2];
   private static int[][] transformScratch = new int[4][4];
   private int hitCount;
   private short nitroCount;
   private int offsetY = 0;
   private int needleShakeTimer = 0;
   private int recoveryTimer = 0;
   private TextBuffer messageText;
   private Replay replay;
   private int replayFrame;
   private Body[] trackedBodies = new Body[4];
   private int bgmTrack = -1;
   private long featureFlags;
   private int loadDelay;
   private int loadIndex;
   private int holdCounter;
   private int finishFlag;
   private boolean mirrored = false;
   private boolean exitRequested;
   private boolean helpShown;
   private boolean finishTriggered = false;
   private byte animState = -1;
   private Sprite animator;
   private Sprite firstEntry;
   private Sprite bonusEffect;
   private int animProgress;
   private static final int[] angleTableA = {-29491, -22937, 29491, 42598};
   private static final int[] angleTableB = {-22937, -16384, 22937, 16384};
   private int airTime;
   private boolean systemCommand;
   private boolean cuePlayed = false;
   private int lastSteerInput = 0;
   private boolean inBonusSequence;
   private static final int[] speedMultipliers = {0, 65536, 78643, 91750};
   private int obstacleCount;
   private int difficultyScale;
   private int baseSpeed;
   private int hazardFlags;
   private int hazardTimerA;
   private int hazardTimerB;
   private int hazardDistA;
   private int hazardDistB;
   private boolean bossActive;
   private int midSplit;
   private int lowSplit;
   private int highSplit;
   private int weatherLevel;
   private int extraCount;
   private int bonusLevel;
   private int bonusY;
   private int bonusValue;
   private int bonusType;
   private Body lockedBody;
   private int pushCount;
   private int countX;
   private int bombLeft;
   private int lastPick = -1;
   private int delayTimer = -1;
   private int boostCooldown;
   private int timeLeft;
   private int storedTime;
   /**
    * These initializers read canvas, which they can do because field initializers run after the
    * super constructor returns.
    */
   private final int canvasWidth = canvas.getScreenWidth();
   private final int canvasHeight = canvas.getScreenHeight();
   private int landedCount;
   private int hudTimer;
   private int[] boundsBuffer = new int[4];
   private int idleTimeout = 4000;
   private int lastCommand;
   private int attemptCount;
   private boolean finished;
   private boolean demoStarted = false;
   private final TextBuffer footerText = new TextBuffer(32);
   private int endDelay;
   private final TextBuffer headerText = new TextBuffer(32);
   private int bannerValue;
   private int scoreTextValue;
   private int stuntCount;
   private int stuntTimer;
   private int stuntPoints;
   private int overtakes;
   private boolean stuntActive;
   private int overtaken;
   private static int defaultTimeout = 1000;
   private int blinkTimer;
   private int startRank;
   private int reward;
   private TextBuffer currentText;
   private int rewardBonus;
   private int recordLap;
   private int recordScore;
   private boolean hidden;
   private static final TextBuffer placeholderText = new TextBuffer("XXX");
   private TextBuffer detailText;
   private TextBuffer summaryText;
   private int defaultStateCode;
   private int defaultGearCode;
   private int actionBlinkTimer;
   private boolean clearKeyAfterBlink;

   static {
      new TextBuffer(" ");
      new TextBuffer("/");
   }

   private final void loadCurveTables() {
      try {
         InputStream stream = canvas.getResources().openStream(162);
         DataInputStream in = new DataInputStream(stream);
         // The count is a signed byte, so a negative value reads no tables.
         byte count = in.readByte();

         for (int table = 0; table < count; table++) {
            // Each table is exactly 64 big-endian shorts.
            short[] values = new short[64];

            for (int i = 0; i < 64; i++) {
               values[i] = in.readShort();
            }

            switch (table) {
            case 0:
               sinTable = values;
               break;
            case 1:
               laneTable = values;
               break;
            case 2:
               cosTable = values;
               break;
            case 3:
               curveIndexTable = values;
               break;
            // Tables past the fourth are still read, which keeps the stream position correct, but
            // they are dropped.
            default:
               break;
            }
         }
         in.close();
      } catch (IOException e) {
      }
   }

   public final int getMode() {
      return mode;
   }

   public final byte getCarClass() {
      return flags;
   }

   public final int getScore() {
      return score;
   }

   // true when the given direction bit is held and the opposite one is not
   private boolean isSoleDirection(int direction) {
      // Any direction other than 1 is checked against bit 1, so only bits 1 and 2 pair up as
      // opposites.
      int opposite = direction == 1 ? 2 : 1;
      return (inputMask & direction) != 0 && (inputMask & opposite) == 0;
   }

   private void addBias(int amount) {
      // Bias accumulates, and the steer bias is always set to the running total rather than to the
      // step.
      offsetY += amount;
      setSteerBias(offsetY);
   }

   public final int getBias() {
      return offsetY;
   }

   private void lockBody(Body lockedBody) {
      // The player is reset before it is flagged, so the reset cannot clear the new flag.
      player.reset();
      player.setFlag(2097152);
      lockedBody.setFlag(32);
      this.lockedBody = lockedBody;
      // Locking a body always clears the steer bias and its timer.
      setSteerBias(0);
      needleShakeTimer = 0;
   }

   public final void addTrackedBody(Body body) {
      boolean added = false;
      // There are at most four tracked bodies. When all slots are full the body is silently
      // ignored and the bias is not touched.
      if (hitCount < 4) {
         // This does not check for duplicates, so the same body can take two slots.
         for (int i = 0; i < 4; i++) {
            if (trackedBodies[i] == null) {
               trackedBodies[i] = body;
               hitCount++;
               added = true;
               break;
            }
         }
      }

      if (!added) {
         return;
      }

      // The bias is reset when the first body becomes tracked or when the bias is negative.
      if (offsetY < 0 || hitCount == 1) {
         setSteerBias(0);
         needleShakeTimer = 0;
      }
   }

   public final void removeTrackedBody(Body body) {
      // Only the first matching slot is cleared. A body that is not tracked leaves the count
      // unchanged.
      for (int i = 0; i < 4; i++) {
         if (trackedBodies[i] == body) {
            trackedBodies[i] = null;
            hitCount--;
            return;
         }
      }
   }

   /**
    * Every slot is released and cleared, then the count, bonus position and speed are restored to
    * their base state.
    */
   private void releaseTrackedBodies() {
      for (int i = 0; i < 4; i++) {
         if (trackedBodies[i] != null) {
            trackedBodies[i].remove();
            trackedBodies[i] = null;
         }
      }

      hitCount = 0;
      bonusLevel = 0;
      bonusY = 0;
      hazardFlags = baseSpeed;
      showText(431, true, false);
   }

   public GameScreen(GameCanvas gameCanvas, TextRenderer texts, InputState input, GameContext layouts) {
      super(gameCanvas, texts, input, layouts);
      new TextBuffer(32);
      mode = gameCanvas.getSelectedEventType();
      columnCount = gameCanvas.getSelectedLevel();
      flags = gameCanvas.getTrackClass(gameCanvas.getSelectedTrack());
      track = new TrackData();
      // bodies is an instance field that starts as null, so every new screen builds its own pool
      // of 30 bodies.
      if (bodies == null) {
         Body[] pool = new Body[30];
         for (int i = 0; i < 30; i++) {
            pool[i] = new Body(this);
            // Each body's index matches its slot in the pool.
            pool[i].setIndex(i);
         }
         bodies = pool;
         sortedBodies = new Body[30];
      }

      setSteerBias(0);
      // The screen size fields are static, so each new instance overwrites them for all instances.
      screenWidth = canvasWidth;
      screenHeight = canvasHeight;
      // Width is halved with a shift, so an odd width rounds down. For example, 175 gives 87.
      screenCenterX = screenWidth >> 1;
      fillBounds();
      viewHeight = screenHeight;
   }

   public final void onSelect() {
      // Selecting is handled exactly like a press of key 97.
      input.enterState(97);
   }

   private final int chooseBgmTrack() {
      // The track is picked once and then kept for the life of this screen.
      if (bgmTrack != -1) {
         return bgmTrack;
      }

      // Track 1 is never picked. The random values 0, 1 and 2 map to tracks 0, 3 and 2.
      switch (canvas.randomInRange(0, 2)) {
      case 0:
         bgmTrack = 0;
         break;
      case 1:
         bgmTrack = 3;
         break;
      case 2:
         bgmTrack = 2;
         break;
      default:
         bgmTrack = 0;
         break;
      }

      return bgmTrack;
   }

   private static void collectGarbage() {
      // The 100 ms pause gives the collector time to run. An interrupt just ends the pause early.
      System.gc();

      try {
         Thread.sleep(100L);
      } catch (InterruptedException e) {
      }
   }

   // The police car's images are wanted when the event has police: weatherLevel holds their
   // number until command 101 works out its share of the spawns.
   private void prepareRaceData() {
      weatherLevel = canvas.getPolice();
      buildFeatureFlags();
   }

   /**
    * This must run before loadAssets, because only table entries whose flags overlap featureFlags
    * get loaded.
    */
   private void buildFeatureFlags() {
      // Bit 4 is always set, whatever the difficulty, car or track.
      featureFlags = 4L;
      this.canvas.prepareOpponents();
      byte difficulty = canvas.getTrackType();
      paletteBuffer = new int[48];
      // A difficulty outside 0 to 2 adds no difficulty bit and leaves both ground colours
      // unchanged.
      switch (difficulty) {
      case 0:
         featureFlags |= 0x800L;
         groundColor = 14922121;
         groundShadeColor = 13804414;
         break;
      case 1:
         featureFlags |= 0x200L;
         groundColor = 6850074;
         groundShadeColor = 6389271;
         break;
      case 2:
         featureFlags |= 0x1000L;
         groundColor = 11633507;
         groundShadeColor = 9990486;
         break;
      default:
         break;
      }

      // Race mode always uses car 8 (the police car) in place of the player's car.
      int carIndex = canvas.isRaceMode() ? 8 : canvas.getCarIndex();
      featureFlags |= canvas.featureMask(carIndex);
      if (weatherLevel > 0) {
         featureFlags |= canvas.featureBit(8);
      }

      canvas.shuffleCars();
      int[] opponents = canvas.getOpponents();
      int[] segments = GameCanvas.getShuffleOrder();

      for (int i = 0; i < opponents.length; i++) {
         featureFlags |= canvas.featureBit(opponents[i]);
      }

      for (int i = 0; i < segments.length; i++) {
         featureFlags |= canvas.featureBit(segments[i]);
      }

      if (mode == 7) {
         featureFlags |= canvas.featureBit(3);
      }
   }

   // loads at most one asset per pass; returns true once loading has reached 50
   private boolean loadAssets(int elapsed) {
      ResourceBundle assets = canvas.getResources();
      if (loadDelay <= 0) {
         int loaded = 0;

         // Entries whose flag bits share nothing with featureFlags are stepped over without
         // loading, so a single pass may advance several entries but loads at most one.
         while (loaded <= 0 && loadIndex < canvas.resourceCount) {
            // resourceTable holds pairs, an id followed by its flag word, so entry n starts at index
            // 2n.
            int entry = loadIndex << 1;
            int id = (int) GameCanvas.resourceTable[entry];
            long flags = GameCanvas.resourceTable[entry + 1];
            if ((flags & featureFlags) != 0L) {
               if (id == 164) {
                  backImage = ResourceBundle.loadImage(id);
                  if (backImage != null) {
                     loaded++;
                  }
               } else if ((flags & 0x20L) != 0L) {
                  backLayer = ResourceBundle.loadImage(id);
                  if (backLayer != null) {
                     loaded++;
                  }
               } else if ((flags & 0x40L) != 0L) {
                  cursorImage = ResourceBundle.loadImage(id);
                  if (cursorImage != null) {
                     loaded++;
                  }
               } else if (Renderer.loadResource(assets, id)) {
                  loaded++;
               }
            }

            // An entry that fails to load is passed over, as one that is not needed is.
            loadIndex++;

            // Progress runs from 40 to 50 across the asset table. For example, with resourceCount 20
            // and loadIndex 10 it is 40 + 100 / 20 = 45, and it reaches 50 only when every entry
            // has been passed.
            loadProgress = 40 + 10 * loadIndex / canvas.resourceCount;
         }

         // After each loading pass, further loading waits until 64 units of elapsed time have been
         // subtracted.
         loadDelay = 64;
      } else {
         loadDelay -= elapsed;
      }

      return loadProgress == 50;
   }

   // 64 ratio samples over the angle range, stored last to first
   private void buildLimits() {
      int range = MathUtil.atan2(851968, 65536) - 17157;
      int[] table = new int[64];

      for (int i = 0; i < 64; i++) {
         // For i = 0 the angle is exactly 17157. The last sample sits one step short of the upper
         // bound.
         int angle = 17157 + i * range / 64;
         table[63 - i] = MathUtil.divide(MathUtil.sin(angle), MathUtil.cos(angle));
      }

      limits = table;
   }

   private void resetRound() {
      stuntCount = 0;
      GameCanvas.fillInts(offsets, 0);
      airTime = 0;
      score = 0;
      scoreDisplay = 0;
      // The time limit is restored for each round, while score, stunts and air time start again
      // from zero.
      timeRemaining = timeLimit;
      cellLimit = 0;
      finishTriggered = false;
      inputMask = 0;
      // Input is applied again after the mask is cleared so that no held key carries into the new
      // round.
      applyInput(0);
      // The first round of a screen has no player yet.
      if (player != null) {
         player.setActive(false);
      }
      boostSprite.setActive(false);
      overTiltSprite.setActive(false);
      underTiltSprite.setActive(false);
      buttonRight.setActive(false);
      fastBoostSprite.setActive(false);
      flagWidget.setActive(false);
   }

   // Sets the steering mask and takes every key as already held, so a key must be let go
   // before checkInput reports it again.
   private void applyInput(int mask) {
      inputMask = mask;
      inputLatch = -1;
   }

   public final void onKeyPressed() {
      // Once an exit has been requested, every further key press is ignored.
      if (exitRequested) {
         return;
      }

      canvas.setQueueEnabled(true);
      int key = input.stateId;
      // Key 97 sets the mirrored flag and then still goes through the exit check below.
      if (key == 97) {
         mirrored = true;
      }

      switch (key) {
      case 99:
      case 100:
      case 102:
      case 103:
      case 104:
      case 105:
      case 118:
         exitRequested = true;
         // Key 122 is consumed along with the exit request.
         input.enterState(122);
         break;
      default:
         break;
      }
   }

   public final void onKeyUp() {
      // Any key release marks the help as shown.
      helpShown = true;
      switch (input.stateId) {
      case 97:
         // Each release of key 97 lowers the hold count by one, and a count of 3 or less drops
         // straight to zero. For example, 5 becomes 4 but 3 becomes 0.
         if (holdCounter <= 3) {
            holdCounter = 0;
            return;
         }
         holdCounter--;
         return;
      case 117:
         canvas.playSong(bgmTrack);
         break;
      default:
         break;
      }
   }

   public final void destroy() {
      // The sound player is stopped before the sound flags change, and a music track is settled
      // before the canvas is marked as not busy.
      canvas.getSound().stop();
      GameCanvas.unloadResources(-4L, 0);
      chooseBgmTrack();
      canvas.setRefreshDelayed(false);
   }


    /**
     * The main race screen: steps through loading, runs the scripted mode-7
     * sequence and advances the timers every frame.
     */
    private int loadStep;

    private int totalRoadPieces;
    private int rivalCount;
    private boolean pitRequested;
    private boolean collisionFlag = false;

    @Override
    public final void update(int delta) {
        input.advance(delta);

        // The key is cleared once, on the frame actionBlinkTimer reaches zero with
        // clearKeyAfterBlink set. After that the timer stops counting because it is no longer
        // positive.
        if (actionBlinkTimer > 0) {
            actionBlinkTimer -= delta;
            if (actionBlinkTimer <= 0 && clearKeyAfterBlink) {
                input.clearKey();
                clearKeyAfterBlink = false;
            }
        }

        // Keys 102 and 118 are remapped. Unlock 4 takes precedence and sends 103. Otherwise unlock
        // 5 sends 105 in mode 4 and 104 in other modes. With neither unlock, the key stays as it
        // is.
        if (input.stateId == 102 || input.stateId == 118) {
            if (canvas.isUnlocked(4)) {
                input.enterState(103);
            } else if (canvas.isUnlocked(5)) {
                input.enterState(mode == 4 ? 105 : 104);
            }
        }

        // A pending pit request is taken by the first frame whose key is 99, 102 to 105, or 118.
        // It hands currentCode() to the game as the menu code and clears both request flags. Any
        // other key leaves it pending.
        if (pitRequested) {
            switch (input.stateId) {
                case 99:
                case 102:
                case 103:
                case 104:
                case 105:
                case 118:
                    this.canvas.playSong(chooseBgmTrack());
                    pitRequested = false;
                    exitRequested = false;
                    break;
                default:
                    break;
            }
        }

        switch (input.stateId) {
            case 97:
                // Loading runs only below loadProgress 100 and while the key is not held. Audio
                // still advances on every frame under this key.
                if (loadProgress < 100 && !input.isBusy()) {
                    collectGarbage();
                    // One loading step per frame
                    switch (loadStep) {
                        case 0:
                            messageText = texts.nextBuffer();
                            loadProgress = 3;
                            loadStep++;
                            break;
                        case 1:
                            // The road tables must be in place before step 2 works out
                            // frameCounter from them.
                            loadCurveTables();
                            loadProgress = 10;
                            loadStep++;
                            break;
                        case 2: {
                            // Read the track file: pieces with their segments and bounds, then the markers
                            try {
                                short trackFileId = canvas.getTrackNameId();
                                ResourceBundle loader = canvas.getResources();
                                track.reset();
                                InputStream stream = loader.openStream(trackFileId);
                                DataInputStream data = new DataInputStream(stream);
                                int[] scratch = scratchA;
                                int[][] transform = transformScratch;
                                // File layout read here: a byte piece count, then per piece int x,
                                // int z, short angle, byte shape, short type index, int frame
                                // index and short flag. After the pieces come a short marker count
                                // and, per marker, int x, int y and short type index. The reads
                                // must keep this order.
                                columns = data.readByte();
                                frameIndexes = new int[columns];
                                pieceFlagValues = new short[columns];
                                pieceTypes = new int[columns];
                                boolean flipped = canvas.getMirrorFlag(canvas.getSelectedTrack()) == 1;
                                boolean flipX = canvas.getFlipFlag(canvas.getSelectedTrack()) == 1;
                                trackPieces = new Zone[columns];
                                SpriteDrawable matrix = matrixStack;
                                for (int idx = 0; idx < columns; idx++) {
                                    int px = data.readInt();
                                    int pz = data.readInt();
                                    short angle = data.readShort();
                                    byte shape = data.readByte();
                                    // Bit 0 of the shape byte mirrors the piece in X; the whole
                                    // byte is still passed on with each segment.
                                    boolean mirror = (shape & 1) != 0;
                                    short typeCode = TypeTable.codes[data.readShort()];
                                    pieceTypes[idx] = typeCode;
                                    matrix.identity();
                                    GameCanvas.drawRect(matrix, px, pz);
                                    if (mirror) {
                                        GameCanvas.drawScaled(matrix, -65536, 65536, 65536);
                                    }
                                    // angle << 16 puts the file's whole-number angle into the same
                                    // fixed-point scale as 65536; it is negated before rotating.
                                    GameCanvas.drawAt(matrix, -(angle << 16), 65536);
                                    frameIndexes[idx] = data.readInt();
                                    pieceFlagValues[idx] = data.readShort();
                                    int[][] segs = canvas.getTierStages(typeCode);
                                    for (int part = 0; part < segs.length; part++) {
                                        System.arraycopy(segs[part], 0, scratch, 0, 3);
                                        // A w of 1.0 (65536) makes the matrix apply the piece's
                                        // translation as well as its rotation.
                                        scratch[3] = 65536;
                                        GameCanvas.drawArray(matrix, scratch);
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
                                        track.addControlPoint(scratch[0], scratch[1], scratch[2], rot, shape, idx);
                                    }
                                    int[] offs = canvas.getTierRow(typeCode);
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
                                    GameCanvas.drawArray(matrix, transform[0]);
                                    GameCanvas.drawArray(matrix, transform[1]);
                                    GameCanvas.drawArray(matrix, transform[2]);
                                    GameCanvas.drawArray(matrix, transform[3]);
                                    // Negated after the transform, like segment X above, so zone
                                    // boxes and segments share the flipped frame that findZoneAt
                                    // later searches.
                                    if (flipX) {
                                        transform[0][0] = -transform[0][0];
                                        transform[1][0] = -transform[1][0];
                                        transform[2][0] = -transform[2][0];
                                        transform[3][0] = -transform[3][0];
                                    }
                                    trackPieces[idx] = new Zone();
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
                                        Zone zone = trackPieces[idx];
                                        zone.minX = minX;
                                        zone.minZ = minZ;
                                        zone.maxX = maxX;
                                        zone.maxZ = maxZ;
                                    }
                                }
                                collectGarbage();
                                // flags bit 1 clear passes true here; the same bit selects the
                                // marker-bounded run further down.
                                track.build((flags & 2) == 0, flipped);
                                int pieceCount = track.getPointCount();
                                curveValues = new int[pieceCount];
                                int prev = -1;
                                int next = -1;
                                int run = 0;
                                int offset = 0;
                                for (int n = 0; n < pieceCount; n++) {
                                    if (prev != track.pieceIndexAt(n)) {
                                        next = ((prev = track.pieceIndexAt(n)) + 1) % columns;
                                        offset = 0;
                                        run = 0;
                                        int k = n;
                                        while (k < pieceCount && prev == track.pieceIndexAt(k)) {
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
                                    int step = MathUtil.divide(frameIndexes[next] - frameIndexes[prev], run << 16);
                                    curveValues[n] = frameIndexes[prev] + step * offset;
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
                                    if ((zoneIdx = findZoneAt(ex, ey, -1)) != -1) {
                                        slots[j] = (short) zoneIdx;
                                        // posOut aliases scratchA; the segment loop has finished
                                        // with it by this point.
                                        track.projectPoint(posOut, ex, ey, zoneIdx, flipped);
                                        xs[j] = posOut[0];
                                        ys[j] = posOut[1];
                                        // On an X-flipped track, side markers 11 and 12 get their
                                        // first coordinate negated once more after projectPoint.
                                        if (flipX && (kinds[j] == 11 || kinds[j] == 12)) xs[j] = -xs[j];
                                        blocked[j] = false;
                                    }
                                }
                                data.close();
                                // The coordinates from projectPoint are stored under these two
                                // fields. markerPieces, markerKinds and markerUsed are all indexed by the
                                // same marker number.
                                markerLateral = xs;
                                markerPosition = ys;
                                markerPieces = slots;
                                markerKinds = kinds;
                                markerUsed = blocked;
                                int startMark = 0;
                                int trackLength = track.getLength();
                                // With flag bit 1 set, the run is bounded by the second coordinate
                                // of the kind-18 and kind-19 markers, so both kinds are required.
                                // Otherwise it spans 0 to the built track length.
                                if ((flags & 2) != 0) {
                                    int startIdx = GameCanvas.indexOf(18, markerKinds);
                                    startMark = markerPosition[startIdx];
                                    int endIdx = GameCanvas.indexOf(19, markerKinds);
                                    trackLength = markerPosition[endIdx];
                                    columnCount = 1;
                                }
                                startLine = startMark;
                                finishLine = trackLength;
                                int markers;
                                // Checkpoint indices are the marker numbers of every kind-21
                                // marker, in file order; each search starts one past the previous
                                // hit. With no such markers, or outside mode 3, these arrays are
                                // left as they were.
                                if (mode == 3 && (markers = GameCanvas.countMarked(21, markerKinds)) > 0) {
                                    cameraMarkers = new int[markers];
                                    int last = -1;
                                    for (int m = 0; m < markers; m++) {
                                        last = GameCanvas.indexOf(21, markerKinds, last + 1);
                                        cameraMarkers[m] = last;
                                    }
                                    cameraSpeeds = new int[markers];
                                    recordedSpeeds = new int[markers];
                                }
                                totalRoadPieces = 0;
                                // Counts markers of kind 4 or 5, then adds four totals taken from
                                // the game.
                                for (int p = 0; p < markerKinds.length; p++) {
                                    if (markerKinds[p] == 4 || markerKinds[p] == 5) {
                                        totalRoadPieces++;
                                    }
                                }
                                totalRoadPieces += canvas.getTraffic();
                                totalRoadPieces += canvas.getPolice();
                                totalRoadPieces += canvas.getShortcuts();
                                totalRoadPieces += canvas.getObstacles();
                            } catch (IOException ioe) {
                            }
                            prepareRaceData();
                            // sinTable holds its 64 entries from step 1. frameCounter is the ratio
                            // of its first entry to its last. centerScaleY splits 1.0 minus that
                            // ratio into 63 steps, because 4128768 is 63 << 16.
                            frameCounter = MathUtil.divide(sinTable[0] << 16, sinTable[63] << 16);
                            centerScaleY = MathUtil.divide(65536 - frameCounter, 4128768);
                            cellStates = new int[64];
                            hitIdsA = new int[16];
                            cellY = new int[16];
                            colOffsets = new int[16];
                            rowOffsets = new int[16];
                            buildLimits();
                            loadProgress = 35;
                            loadStep++;
                            break;
                        }
                        case 3:
                            loadProgress = 40;
                            loadStep++;
                            break;
                        case 4:
                            // Loading holds at this step until the countdown reports done.
                            if (loadAssets(delta)) {
                                loadDelay = Integer.MAX_VALUE;
                                loadStep++;
                            }
                            break;
                        // No break: this step falls into step 6 in the same frame. loadStep
                        // therefore advances by two, and loadProgress ends at 75, not 60.
                        case 5:
                            canvas.loadGroups(4);
                            loadProgress = 60;
                            loadStep++;
                        case 6:
                            finishFlag = 1;
                            loadProgress = 75;
                            loadStep++;
                            break;
                        case 7:
                            loadProgress = 80;
                            loadStep++;
                            break;
                        case 8:
                            loadProgress = 85;
                            loadStep++;
                            break;
                        case 9:
                            loadProgress = 88;
                            loadStep++;
                            break;
                        case 10: {
                            // Race mode always uses row 8. Both rows need at least five entries
                            // for the [4] reads below.
                            int carIndex = canvas.isRaceMode() ? 8 : canvas.getCarIndex();
                            carFrames = canvas.getCurveA(carIndex);
                            overlayFrames = canvas.getCurveB(carIndex);
                            crashAnimLeft = canvas.getDriveA(carIndex);
                            crashAnimRight = canvas.getDriveB(carIndex);
                            contactSprite = new Sprite();
                            contactSprite.setAnimation(215, 16);
                            contactSprite.setLoop(false);
                            carSprite = new Sprite();
                            carSprite.setAnimation(carFrames[4], 20);
                            overlaySprite = new Sprite();
                            overlaySprite.setAnimation(overlayFrames[4], 20);
                            // boostSprite is created either way, so it is never null after this
                            // step; only with bonus slots does it get a frame.
                            if (canvas.getBonusSlots() > 0) {
                                boostSprite = new Sprite();
                                boostSprite.setAnimation(272, 20);
                                boostSprite.setLoop(false);
                            } else {
                                boostSprite = new Sprite();
                            }
                            overTiltSprite = new Sprite();
                            overTiltSprite.setAnimation(214, 4);
                            overTiltSprite.setLoop(false);
                            underTiltSprite = new Sprite();
                            underTiltSprite.setAnimation(287, 4);
                            underTiltSprite.setLoop(false);
                            buttonRight = new Sprite();
                            buttonRight.setAnimation(288, 4);
                            buttonRight.setLoop(false);
                            fastBoostSprite = new Sprite();
                            flagWidget = new Sprite();
                            flagWidget.setAnimation(289, 4);
                            flagWidget.setLoop(false);
                            animator = new Sprite();
                            firstEntry = new Sprite();
                            bonusEffect = new Sprite();
                            buildShapes();
                            loadProgress = 90;
                            loadStep++;
                            break;
                        }
                        case 11: {
                            chooseBgmTrack();
                            loadProgress = 93;
                            loadStep++;
                            break;
                        }
                        case 12:
                            loadProgress = 99;
                            loadStep++;
                            break;
                        // loadProgress 100 closes the loadProgress < 100 gate, so loading stops.
                        // loadStep stays at 13.
                        case 13:
                            loadProgress = 100;
                            handleStateChange();
                            break;
                        // Any step number outside 0 to 13 restarts loading from step 0.
                        default:
                            loadStep = 0;
                            loadProgress = 0;
                            break;
                    }
                    new StringBuffer().append("updateLoadingState: (").append(loadStep).append(")");
                }
                layouts.advance(delta);
                break;
            case 98:
                input.enterState(99);
                break;
            case 99: {
                // accumulatedTime is reset to 3000 every frame, so horizonY counts toward a fixed
                // 3000 ms. Until then, damageLevel is the clamped elapsed time scaled by 3407872
                // (52 << 16). From then on, handleStateChange runs on every frame this key stays.
                accumulatedTime = 3000;
                cameraTilt = interpolatePosition();
                horizonY += delta;
                if (horizonY < accumulatedTime) {
                    damageLevel = MathUtil.multiply(MathUtil.clamp(0, accumulatedTime, horizonY), 3407872);
                } else {
                    handleStateChange();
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

                    Body player = this.player;
                    // endDelay is only decremented while it is not negative, so it settles at most
                    // one delta below zero. States testing < 0 therefore wait one extra frame when
                    // it lands exactly on 0, while states testing <= 0 fire at once.
                    if (endDelay >= 0) {
                        endDelay -= delta;
                    }

                    // Race mode opens the sequence at state 24, any other mode at state 1.
                    if (mode == 7 && currentState == 0) {
                        setState(canvas.isRaceMode() ? 24 : 1);
                    }

                    switch (currentState) {
                        case 1:
                            if (player.getSpeed() >= 409600) {
                                setState(3);
                            }
                            break;
                        case 2:
                            if (endDelay <= 0) {
                                setState(3);
                            }
                            break;
                        case 3:
                            if (player.isGrounded() && player.getSpeed() < 245760) {
                                setState(4);
                            }
                            break;
                        case 4:
                            if (endDelay <= 0) {
                                setState(5);
                            }
                            break;
                        case 5:
                            if (finished && endDelay < 0) {
                                setState(6);
                            }
                            break;
                        case 6:
                            if (endDelay <= 0) {
                                setState(7);
                            }
                            break;
                        case 7:
                            if (rivalCount == 0) {
                                setState(8);
                            }
                            break;
                        case 8:
                            if (endDelay <= 0) {
                                setState(11);
                            }
                            break;
                        case 9:
                            if (finished && endDelay < 0) {
                                setState(10);
                            }
                            break;
                        case 10:
                            if (endDelay <= 0) {
                                setState(11);
                            }
                            break;
                        case 11:
                            if (finished && endDelay < 0) {
                                setState(12);
                            }
                            break;
                        case 12:
                            if (endDelay <= 0) {
                                setState(13);
                            }
                            break;
                        case 13:
                            // Holds while rolls remain and bestLapScore differs from 6553600.
                            // Either condition ending moves on to state 14.
                            if (boostAmount > 0 && bestLapScore != 6553600) {
                                break;
                            }
                            setState(14);
                            break;
                        case 14:
                            if (spawnedBlock.getOffset() < 589824) {
                                setState(15);
                            }
                            break;
                        case 15:
                            if (hitCount > 0) {
                                setState(16);
                            }
                            break;
                        case 16:
                            if (endDelay <= 0) {
                                setState(17);
                            }
                            break;
                        case 17:
                            if (endDelay < 0) {
                                setState(18);
                            }
                            break;
                        case 18:
                            if (endDelay <= 0) {
                                setState(19);
                            }
                            break;
                        case 19:
                            if (endDelay < 0) {
                                setState(20);
                            }
                            break;
                        case 20:
                            if (endDelay <= 0) {
                                setState(21);
                            }
                            break;
                        case 21:
                            if (Math.abs(progress - this.player.getTrackPosition()) <= 327680) {
                                setState(22);
                            }
                            break;
                        case 22:
                            if (endDelay <= 0) {
                                setState(23);
                            }
                            break;
                        case 23:
                            if (input.stateId == 102 || input.stateId == 118) {
                                chooseAnimation();
                            }
                            break;
                        case 24:
                            if (endDelay < 0) {
                                setState(25);
                            }
                            break;
                        case 25:
                            if (endDelay <= 0) {
                                setState(26);
                            }
                            break;
                        case 26:
                            if (Math.abs(tutorialSuspect.getOffset()) < 524288) {
                                setState(28);
                            }
                            break;
                        case 28:
                            if (Math.abs(tutorialSuspect.getOffset()) < 87381) {
                                setState(30);
                            }
                            break;
                        case 30:
                            if (offsetY > 1310720) {
                                setState(31);
                            }
                            break;
                        case 31:
                            if (tutorialSuspect.getOffset() >= 131072) {
                                setState(32);
                            }
                            break;
                        case 32:
                            if (finished && endDelay < 0) {
                                setState(33);
                            }
                            break;
                        case 33:
                            if (endDelay <= 0) {
                                setState(34);
                            }
                            break;
                        case 34:
                            if (finished && endDelay < 0) {
                                setState(35);
                            }
                            break;
                        case 35:
                            if (endDelay <= 0) {
                                setState(36);
                            }
                            break;
                        case 36:
                            if (finished && endDelay < 0) {
                                setState(37);
                            }
                            break;
                        case 37:
                            if (endDelay <= 0) {
                                setState(38);
                            }
                            break;
                        case 38:
                            if (input.stateId == 102 || input.stateId == 118) {
                                chooseAnimation();
                                GameCanvas.setTutorialDone();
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
                // cellLimit grows here and starts from 0 each round (resetRound). For its first
                // 4000 ms the car is driven; after that, handleStateChange runs once, guarded by
                // finishTriggered.
                cellLimit += delta;
                if (cellLimit < 4000) {
                    // bucketDistance receives cellLimit times 64; for example, 1000 ms gives
                    // 64000.
                    activeSlot = bucketDistance(cellLimit << 6);
                    // Only mode 4 with key 103 accelerates. Every other case brakes by the same
                    // 1024.
                    if (mode == 4 && input.stateId == 103) {
                        player.accelerate(1024);
                    } else {
                        player.brake(1024);
                    }

                    updatePlayerCar(delta);
                    updateEffects(delta);
                    finishTriggered = false;
                } else if (!finishTriggered) {
                    finishTriggered = true;
                    handleStateChange();
                }
                break;
            }
            case 113: {
                if (!input.isBusy()) {
                    // Server states -5 and -1 load the two message buffers and push 114. For -1
                    // the text comes from defaultGearCode, falling back to 125 when it is
                    // negative. State 2 pushes defaultStateCode, and any other state keeps
                    // waiting.
                    switch (ServerRequest.getState()) {
                        case -5:
                            detailText =
                                    texts.createBuffer(texts.obtainBuffer(130).toString());
                            summaryText =
                                    texts.createBuffer(texts.obtainBuffer(116).toString());
                            input.enterState(114);
                            break;
                        case -1:
                            if (defaultGearCode < 0) {
                                defaultGearCode = 125;
                            }
                            detailText =
                                    texts.createBuffer(texts.obtainBuffer(defaultGearCode).toString());
                            summaryText =
                                    texts.createBuffer(texts.obtainBuffer(116).toString());
                            input.enterState(114);
                            break;
                        case 2:
                            input.enterState(defaultStateCode);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 115: {
                if (!input.isBusy()) {
                    // The notifier follows the same pattern: -1 falls back to text 128 and pushes
                    // 116, 4 pushes defaultStateCode, and other results wait.
                    switch (CloudClient.poll()) {
                        case -1:
                            if (defaultGearCode < 0) {
                                defaultGearCode = 128;
                            }
                            detailText =
                                    texts.createBuffer(texts.obtainBuffer(defaultGearCode).toString());
                            summaryText =
                                    texts.createBuffer(texts.obtainBuffer(116).toString());
                            input.enterState(116);
                            break;
                        case 4:
                            input.enterState(defaultStateCode);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 120:
                canvas.syncCashDisplay();
                this.input.changeState(0, 6);
                break;
            default:
                // Any key without its own case pauses audio.
                layouts.setPaused(true);
                break;
        }

        // Key handling runs on every frame, whatever the key branch above did.
        handleKeyInput(delta);

        // Timers advance only on frames that are not in a paused state. A paused frame freezes
        // them all and sets collisionFlag, and the next normal frame clears it.
        if (!isPausedState()) {
            if (collisionFlag) {
                collisionFlag = false;
            }
            elapsedMillis += delta;
            lapTimer += delta;
            // blinkTimer stops once it goes negative, and rampDelay and recoveryTimer stop once
            // they are no longer positive, so each can end up to one delta below zero. hudTimer
            // and landedCount are clamped at 0 instead.
            if (blinkTimer >= 0) {
                blinkTimer -= delta;
            }
            if (hudTimer > 0) {
                hudTimer -= delta;
                if (hudTimer < 0) {
                    hudTimer = 0;
                }
            }
            if (landedCount > 0) {
                landedCount -= delta;
                if (landedCount < 0) {
                    landedCount = 0;
                }
            }
            if (rampDelay > 0) {
                rampDelay -= delta;
            }
            // Sawtooth: needleShakeTimer climbs by delta until it passes 300, then drops by 600 on that
            // frame without adding delta. From 310 it falls to -290, then needs about 590 ms to
            // pass 300 again.
            if (needleShakeTimer > 300) {
                needleShakeTimer -= 600;
            } else {
                needleShakeTimer += delta;
            }
            if (recoveryTimer > 0) {
                recoveryTimer -= delta;
            }
            return;
        }
        if (!collisionFlag) {
            collisionFlag = true;
        }
    }


    /**
     * Race screen that advances the world each frame, places bonuses and hazards ahead of the player,
     * and builds the per-row road curve and background scroll. Positions and speeds are 16.16 fixed
     * point, so G is 1.0.
     */
    private static final int STYLE_SHELL = 7;
    private static final int STYLE_FAKEITEM = 6;

    private static final int STATE_START = 102;
    private static final int MODE_CONSTRAINED = 6;
    private static final int MODE_BALLOON = 7;

    private static final int G = 0x10000;

    private int shakeTimer;
    private int racerCount, collisionCooldown;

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
                    if (animator.isActive())
                        animator.advance(dt);
                    else {
                        animState = 2;
                        this.input.setState(102);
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
        if (player.getDirection() == 0) {
            if (introTimer < 0)
                introTimer = 0;
            introTimer += dt;
        } else {
            if (introTimer > 0)
                introTimer = 0;
            introTimer -= dt;
        }
        // Spawning and everything after it run only in input states 102 and 118.
        if (input.stateId != STATE_START && input.stateId != 118)
            return;

        if (mode == MODE_CONSTRAINED && racerCount == 1) {
            if (boostCooldown > 0)
                boostCooldown -= dt;
            else {
                int p0 = player.getTrackPosition();
                int p1 = player.getTrack().wrap(
                        p0 + canvas.randomInRange(655360, 2621440));
                spawnOpponent(p1);
            }
        }

        if (mode != MODE_BALLOON) {
            int g = dt << 6;
            int dist = MathUtil.multiply(player.getSpeed(), g);
            // Spawns are placed 10.0 units (655360) ahead, and only in cells whose flag bit 2 is
            // clear while no boss is active.
            int wrapZ = player.getTrackPosition() + 655360;
            int wrapIdx = player.getTrack().wrap(wrapZ);
            int flg = player.getTrack().shapeAt(player.getTrack().indexOf(wrapIdx));
            boolean clear = !bossActive && (flg & 2) == 0;
            midSplit -= dist;
            if (clear && player.getSpeed() > 100 << 12 && !canvas.isRaceMode()) {
                int bin = bonusLevel + extraCount;
                int cap = canvas.getPolice() + canvas.getObstacles();
                // Bonus share of the occupied slots, in 16.16. For example, bonusLevel 1 and
                // extraCount 3 give 16384 (0.25). It is 0 when nothing is placed, which also
                // avoids dividing by zero.
                int freq = bin > 0 ? (bonusLevel << 16) / bin : 0;
                boolean placed = false;
                if (midSplit <= 0) {
                    if (bin < cap && (short) (this.hitCount) > 0) {
                        if (canvas.randomPercent() < 60) {
                            // The side is picked at random, and a larger offsetY makes true more
                            // likely.
                            boolean side = canvas.randomInRange(-100 << 16, 100 << 16) < offsetY;
                            int id = 23;
                            // Item 24 is possible only from level 7 upward with offsetY above
                            // 25.0, and its chance grows as offsetY nears 100.0.
                            if (canvas.getOpponentLevel() >= 7 && offsetY > 25 << 16)
                                if (canvas.randomInRange(25 << 16, 100 << 16) < offsetY)
                                    id = 24;
                            spawnBonus(wrapIdx, id, side);
                            placed = true;
                        } else if (this.extraCount < canvas.getObstacles()) {
                            spawnBlock(wrapIdx);
                            placed = true;
                        } else if (this.bonusLevel < canvas.getPolice()) {
                            spawnMark(wrapIdx);
                            placed = true;
                        }
                    } else if (this.bonusLevel < canvas.getPolice()
                            && freq <= 65536 - weatherLevel) {
                        if (this.hazardTimerB < 2000 || this.hazardDistB < G * 6) {
                            spawnMark(wrapIdx);
                            placed = true;
                        }
                    } else if (this.extraCount < canvas.getObstacles()) {
                        spawnBlock(wrapIdx);
                        placed = true;
                    }
                    // A placement restarts both the lane-B hazard countdowns and the gap before
                    // the next placement.
                    if (placed) {
                        hazardTimerB = randomDelay();
                        hazardDistB = scaledRandom(G * 12, 5324800);
                        midSplit = rawRandom(lowSplit, highSplit);
                        sortBodies();
                    }
                }
            }
            g = dt << 6;
            dist = MathUtil.multiply(player.getSpeed(), g);
            wrapZ = player.getTrackPosition() + 655360;
            wrapIdx = player.getTrack().wrap(wrapZ);
            flg = player.getTrack().shapeAt(player.getTrack().indexOf(wrapIdx));
            clear = !bossActive && (flg & 2) == 0;
            // Below speed 2.5 (163840) the hazard countdowns run on time, and above it they run on
            // distance. Whichever runs out first fires.
            if ((hazardFlags & 1) == 0 && clear) {
                if (player.getSpeed() < 163840) hazardTimerA -= dt;
                else hazardDistA -= dist;
                if (hazardTimerA <= 0 || hazardDistA <= 0) {
                    // Shells land between about -1.1 and -0.3 lateral. Fake items at 227 use the
                    // mirrored positive range.
                    int atOffset = -72089 + canvas.randomInRange(0, 52428);
                    getBody(STYLE_SHELL, -1, wrapIdx, atOffset);
                    hazardTimerA = randomDelay();
                    hazardDistA = scaledRandom(G * 12, 5324800);
                }
                // Fake items appear only above speed 6.25 (100 << 12).
                if (player.getSpeed() > 100 << 12) {
                    if (player.getSpeed() < 163840) hazardTimerB -= dt;
                    else hazardDistB -= dist;
                    if (hazardTimerB <= 0 || hazardDistB <= 0) {
                        int atOffset = 72089 - canvas.randomInRange(0, 52428);
                        getBody(STYLE_FAKEITEM, -1, wrapIdx, atOffset);
                        hazardTimerB = randomDelay();
                        hazardDistB = scaledRandom(G * 12, 5324800);
                    }
                }
                sortBodies();
            }
        }

        updatePlayerCar(dt);

        int a = MathUtil.multiply(dt << 16, 65);
        // The background is scrolled with the previous frame's level, because computeLevel
        // replaces it just below.
        if (baseLevel != 0 && player.getSpeed() > 0) {
            int d = MathUtil.multiply(baseLevel << 12, player.getGearRatio());
            d = MathUtil.multiply(d, a);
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
            if (rivalTimeout <= 0) {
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
        pendingAction = player.getTrackPosition() - 52428;
        if (pendingAction < 0)
            pendingAction += trk.getLength();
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
        bgOffsetY += MathUtil.multiply(dt, 81920);
        int h = cursorImage.getWidth() << 16;
        while (bgOffsetY < 0) bgOffsetY += h;
        while (bgOffsetY >= h) bgOffsetY -= h;
    }

    private void buildColumnOffsets() {
        int q1 = baseLevel;
        // Adding G / 2 before the shift rounds to nearest instead of truncating.
        int i1 = MathUtil.multiply(MathUtil.multiply(player.getLateral(), sinTable[32] << 15) + G / 2, 52428) >> 16;
        int i2 = screenCenterX * i1;
        for (int i3 = 0; i3 < 64; i3++) {
            int i4 = 0;
            if (i1 != 0)
                i4 = MathUtil.multiply((64 - i3) * i2, curveScale) >> 16;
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
            gap += trk.getLength();
        while (gap < span) {
            int step;
            if ((step = trk.pointAt(seg + 1) - pos) < 0)
                step += trk.getLength();
            int weight = trk.weightAt(seg);
            span -= step;
            total += weight * (step >> 11);
            pos += step;
            // Passing the last segment wraps both the segment index and the position back around
            // the track.
            if (++seg > last) {
                seg = 0;
                pos -= trk.getLength();
            }
            if ((gap = trk.pointAt(seg + 1) - pos) < 0)
                gap += trk.getLength();
        }
        return total + trk.weightAt(seg) * (span >> 11);
    }

    private void updateEffects(int dt) {
        // Car and overlay animations advance only while the player is moving forward or is airborne.
        if (!player.isIdle() || player.getSpeed() != 0) {
            if (player.isAirborne() || player.getSpeed() > 0) {
                carSprite.advance(dt);
                overlaySprite.advance(dt);
            }
        }
        if (contactSprite.isActive())
            contactSprite.advance(dt);
        if (flagWidget.isActive())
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
        int position = track.wrap(body.getTrackPosition());
        int lateral = body.getLateral();
        int[] bounds;
        if (body.hasFlag(1))
            bounds = canvas.getBounds(body.getModel());
        else
            bounds = angleSetFor(body.getType());
        // Indices 1 and 3 are track-offset bounds, and 0 and 2 are angle bounds.
        out[1] = position + bounds[1];
        out[3] = position + bounds[3];
        out[2] = lateral + bounds[2];
        out[0] = lateral + bounds[0];
    }
    
    private void triggerShake() {
        // A shake already running is not restarted.
        if (shakeTimer > 0)
            return;
        shakeTimer = 8 << 12;
    }

    private int steering;
    private int steerTilt;
    private int chainTimer;
    private int slopeSteerScale;
    private int steerAccel;
    private int steeringLimit;
    private int steerDecay;
    private int lateralSpeed;
    private int driftOffset;
    private int releaseYAccum;
    private int sideShove;
    private int lastSlope;
    private int slopePushFrames;
    private int slopeFreeFrames;

    /**
     * Advances one frame for the player's car and then resolves contacts between all bodies. Most
     * values are fixed-point ints in which 65536 counts as one.
     */
    private void updatePlayerCar(int dt) {
        Body player = this.player;
        // dtFixed is dt scaled so that dt 1024 becomes 65536, a factor of exactly one; dt 16 gives
        // 1024, or 1/64.
        int dtFixed = dt << 6;
        int gearRatio = player.getGearRatio();
        int accel = this.steerAccel;
        int decay = this.steerDecay;
        int steerLimit = this.steeringLimit << 3;
        int steer = this.steering;
        int maxSteering;
        // A gear ratio of zero skips the division and uses the plain limit. Otherwise the limit
        // shrinks as the gear ratio rises but never exceeds steeringLimit × 8.
        if (gearRatio == 0) {
            maxSteering = steerLimit;
        } else {
            maxSteering = Math.min(MathUtil.divide(this.steeringLimit, gearRatio), steerLimit);
        }
        // Steering input is ignored only while flag 1024 is set and the car is not moving.
        if (!player.hasFlag(1024) || player.getSpeed() > 0) {
            if (isSoleDirection(1)) {
                steer -= MathUtil.multiply(accel, dtFixed);
                if (steer < -maxSteering) {
                    if (!this.cuePlayed) {
                        this.canvas.requestSound(7);
                    }
                    this.cuePlayed = true;
                    steer = -maxSteering;
                }
            } else if (isSoleDirection(2)) {
                steer += MathUtil.multiply(accel, dtFixed);
                if (steer > maxSteering) {
                    if (!this.cuePlayed) {
                        this.canvas.requestSound(7);
                    }
                    this.cuePlayed = true;
                    steer = maxSteering;
                }
            } else if (steer != 0) {
                if (steer > 0) {
                    steer -= MathUtil.multiply(decay, dtFixed);
                    if (steer < 0) {
                        steer = 0;
                    }
                } else {
                    steer += MathUtil.multiply(decay, dtFixed);
                    if (steer > 0) {
                        steer = 0;
                    }
                }
            }
            // the limit sound may play again once the steering direction changes or is released
            if ((this.chainTimer > 0 && this.lastSteerInput < 0)
                    || (this.chainTimer < 0 && this.lastSteerInput > 0)
                    || this.chainTimer == 0) {
                this.cuePlayed = false;
            }
            this.lastSteerInput = this.chainTimer;
        }
        int angle = player.getLateral();
        int limitMin = player.getMinBound();
        int limitMax = player.getMaxBound();
        // Steering further past the body's angle bound is damped to 45875/65536, about 0.7.
        if (steer > 0 && angle >= limitMax || steer < 0 && angle <= limitMin) {
            steer = MathUtil.multiply(steer, 45875);
        }
        this.steering = steer;
        // For example, steer 800 gives a tilt of -100.
        this.steerTilt = -(steer >> 3);
        player.setChargeFlag();

        int gear = player.getGearRatio();
        int sideSlip = MathUtil.multiply(MathUtil.multiply(MathUtil.multiply(
                MathUtil.divide(this.steering, this.steeringLimit), gear), 131072), dtFixed);
        int slope = player.getTrackBend();
        int slopeLevel = player.getTrackBend();
        int slopePull;
        if (slopeLevel == 0) {
            slopePull = 0;
        } else {
            // slopeLevel indexes speedMultipliers by magnitude, so it must stay within -3..3. The pull
            // opposes the slope's sign and grows with speed.
            int speedFactor = MathUtil.multiply(player.getSpeed(), 9709);
            int pull = MathUtil.multiply(speedMultipliers[Math.abs(slopeLevel)], speedFactor);
            slopePull = slopeLevel > 0 ? -pull : pull;
        }
        int driftTarget = MathUtil.multiply(slopePull, dtFixed);
        // Steering into the slope scales the drift target by slopeSteerScale and then by 52428/65536,
        // about 0.8.
        if (slope < 0 && isSoleDirection(1) || slope > 0 && isSoleDirection(2)) {
            driftTarget = MathUtil.multiply(MathUtil.multiply(driftTarget, this.slopeSteerScale), 52428);
        }
        int driftRate;
        if (slope == 0) {
            driftRate = 14745;
        } else {
            driftRate = 49152;
        }
        // On a sign flip, drift snaps to zero instead of unwinding through the old direction.
        if (driftTarget < 0 && this.driftOffset > 0 || driftTarget > 0 && this.driftOffset < 0) {
            this.driftOffset = 0;
        }
        // Drift moves toward its target by driftRate per unit of dtFixed and is clamped so it
        // never overshoots.
        if (this.driftOffset < driftTarget) {
            this.driftOffset += MathUtil.multiply(driftRate, dtFixed);
            if (this.driftOffset > driftTarget) {
                this.driftOffset = driftTarget;
            }
        } else if (this.driftOffset > driftTarget) {
            this.driftOffset -= MathUtil.multiply(driftRate, dtFixed);
            if (this.driftOffset < driftTarget) {
                this.driftOffset = driftTarget;
            }
        }
        int previousAngle = player.getLateral();
        int newAngle;
        if (player.isGrounded()) {
            // On the ground only half the side slip is applied.
            newAngle = previousAngle + (sideSlip >> 1);
        } else {
            newAngle = previousAngle + sideSlip;
        }
        newAngle = newAngle + this.driftOffset + MathUtil.multiply(player.getImpulse(), dtFixed);
        if (this.sideShove != 0) {
            newAngle += MathUtil.multiply(this.sideShove, dtFixed);
            if (this.sideShove > 0) {
                // sideShove decays toward zero by 39321 per unit of dtFixed and stops at zero.
                this.sideShove -= MathUtil.multiply(39321, dtFixed);
                if (this.sideShove < 0) {
                    this.sideShove = 0;
                }
            } else {
                this.sideShove += MathUtil.multiply(39321, dtFixed);
                if (this.sideShove > 0) {
                    this.sideShove = 0;
                }
            }
        }
        // Spin is the angle change per unit of dtFixed and is fed to the camera shift before the
        // new angle is stored.
        player.setSpin(MathUtil.divide(newAngle - previousAngle, dtFixed));
        setCameraShift(player.getSpin());
        player.setLateral(newAngle);
        // Beyond ±72089 the car is off the band; the tilt logic below uses the same limit.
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
            player.setFlag(2048);
            // The first nearby body heavier than 6553 starts the bonus sequence. It starts at most
            // once until inBonusSequence is cleared.
            if (this.hitCount > 0 && !this.inBonusSequence) {
                for (int i = 0; i < 4; i++) {
                    Body nearby = this.trackedBodies[i];
                    if (nearby != null && nearby.getWeight() > 6553) {
                        nearby.setDriftFlag();
                        this.inBonusSequence = true;
                        break;
                    }
                }
            }
        } else {
            player.clearFlag(2048);
        }

        if (this.bossOscillator > 0) {
            this.bossOscillator -= dt;
            if (this.bossOscillator < 0) {
                this.bossOscillator = 0;
            }
        }
        // The start of a boost is latched by inBoost, so this runs once per boost. The charge
        // level is stored so a later drop of more than one level can be reported.
        if (player.isBoosting() && !this.inBoost && this.releaseYAccum > 0) {
            this.inBoost = true;
            this.canvas.playSoundEffect(9, true);
            this.boostStartCharge = player.getGear();
            this.canvas.tryAchievement(131072, 1);
        } else if (!player.isBoosting()) {
            if (this.inBoost) {
                this.inBoost = false;
                // Shake offsets are zeroed once when a boost ends.
                for (int i = 0; i < 3; i++) {
                    this.offsets[i] = 0;
                }
            }
            // Energy recharges only while not boosting, and it is capped at 6553600. In timed mode
            // the rate is scaled by the returned probability.
            if (canMove() && this.bestLapScore < 6553600) {
                int energy = this.bestLapScore;
                int charged;
                if (this.canvas.isTimed()) {
                    int scale = ServerRequest.getBoosterValue(1, 2, 98304);
                    charged = energy + MathUtil.multiply(MathUtil.multiply(36044, dtFixed), scale);
                } else {
                    charged = energy + MathUtil.multiply(36044, dtFixed);
                }
                if (charged > 6553600) {
                    charged = 6553600;
                }
                this.bestLapScore = charged;
            }
        } else {
            // At 1091829 per unit, a full 6553600 empties after about six units of dtFixed.
            // Running dry also ends the boost.
            this.bestLapScore -= MathUtil.multiply(1091829, dtFixed);
            if (this.bestLapScore < 0) {
                this.bestLapScore = 0;
                player.setBoosting(false);
            }
            int charge = player.getGear();
            if (this.boostStartCharge - charge > 1) {
                this.canvas.tryAchievement(16, 1);
            }
        }
        int boostGear = player.getGearRatio();
        boolean boosting = player.isBoosting();
        boolean fastBoost = boosting && boostGear > 39321;
        // A sprite is started or stopped on a state change and advanced only on later frames while
        // the state holds.
        if (boosting && !this.boostSprite.isActive()) {
            this.boostSprite.setActive(true);
        } else if (!boosting && this.boostSprite.isActive()) {
            this.boostSprite.setActive(false);
        } else if (boosting) {
            this.boostSprite.advance(dt);
        }
        if (fastBoost && !this.fastBoostSprite.isActive()) {
            this.fastBoostSprite.setActive(true);
        } else if (!fastBoost && this.fastBoostSprite.isActive()) {
            this.fastBoostSprite.setActive(false);
        } else if (fastBoost) {
            this.fastBoostSprite.advance(dt);
        }
        if (boosting) {
            // screen shake grows with the car's screen x: a pixel at most on a small screen
            int shake = MathUtil.clamp(0, 12582912, player.getScreenX() << 6);
            for (int i = 0; i < 3; i++) {
                this.offsets[i] = this.canvas.randomInRange(-(shake >> 13), shake >> 13);
            }
        }

        int tiltLevel = player.getTrackBend();
        int tiltAngle = player.getLateral();
        boolean overCcw = false;
        boolean underCcw = false;
        boolean overCw = false;
        boolean underCw = false;
        if (!player.isSpinning() && !player.isCrashing()) {
            if (tiltAngle >= -72089 && tiltAngle <= 72089) {
                if (player.isFlipped() && !player.isRecovering() && player.getGearRatio() < 13107) {
                    overCw = true;
                    underCw = true;
                } else if (tiltLevel != 0 && player.getSpeed() > 368640) {
                    if (tiltLevel < -1 && isSoleDirection(1)) {
                        underCw = true;
                    } else if (tiltLevel > 1 && isSoleDirection(2)) {
                        overCw = true;
                    }
                } else {
                    overCw = false;
                    underCw = false;
                }
            } else if (player.getSpeed() > 122880) {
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
        } else if (player.isCrashing()) {
            overCw = true;
            underCw = true;
        }
        // underTilt wins: the over-tilt animation plays only when overTilt holds without underTilt.
        boolean underTilt = overCcw || underCcw;
        boolean overTilt = overCw || underCw;
        if (underTilt && !this.underTiltSprite.isActive()) {
            this.underTiltSprite.setActive(true);
        }
        if (overTilt && !underTilt && !this.overTiltSprite.isActive()) {
            this.overTiltSprite.setActive(true);
        }
        if (!underTilt && this.underTiltSprite.isActive()) {
            this.underTiltSprite.setActive(false);
        }
        if ((!overTilt || underTilt) && this.overTiltSprite.isActive()) {
            this.overTiltSprite.setActive(false);
        }
        this.overTiltSprite.advance(dt);
        this.underTiltSprite.advance(dt);

        int lateral = this.lateralSpeed;
        int newLateral;
        // Reversing direction drops any opposite lateral speed before accelerating, and releasing
        // both inputs zeroes it.
        if (isSoleDirection(1)) {
            if (lateral > 0) {
                lateral = 0;
            }
            newLateral = lateral - MathUtil.multiply(65536, dtFixed);
        } else if (isSoleDirection(2)) {
            if (lateral < 0) {
                lateral = 0;
            }
            newLateral = lateral + MathUtil.multiply(65536, dtFixed);
        } else {
            newLateral = 0;
        }
        this.lateralSpeed = newLateral;
        int speed = player.getSpeed();
        // The body records the highest speed reached, and each new maximum is reported as
        // speed >> 12.
        if (speed > player.getHighestSpeed()) {
            player.setHighestSpeed(speed);
            this.canvas.tryAchievement(32768, speed >> 12);
        }
        if (this.input.stateId == 102 && speed == 0 && !player.hasFlag(1024)) {
            this.canvas.playSoundEffect(7, true);
        }
        // Hysteresis: the flag is set above 589824 while not boosting and cleared only below
        // 65536.
        if (speed > 589824 && !this.systemCommand && !this.inBoost) {
            this.systemCommand = true;
        } else if (this.systemCommand && speed < 65536) {
            this.systemCommand = false;
        }
        // Timers, opponents and projectiles update before the contact pass so it sees this frame's
        // positions.
        updateBodies(dt);
        sortBodies();
        if (this.racers != null) {
            rankRacers();
        }

        int count = this.bodies.length;
        // Each active body not flagged 16 tests the next three active bodies in array order,
        // wrapping round the end. postUpdate runs for every active body, flagged or not.
        for (int index = 0; index < count; index++) {
            Body first = this.bodies[index];
            if (first.isActive()) {
                if (!first.hasFlag(16)) {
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
                        Body second = this.bodies[otherIndex];
                        if (second.isActive()) {
                            boolean notifyPartners = true;
                            checked++;
                            boolean touching = false;
                            // Contact needs both bodies collidable and at an altitude of no more
                            // than 196608. The other body must also be 0 to 58982 ahead and within
                            // 58982 sideways before the boxes are compared.
                            if (first.isCollidable() && second.isCollidable()
                                    && first.getAltitude() <= 196608 && second.getAltitude() <= 196608) {
                                int ahead = first.trackDistanceTo(second);
                                if (ahead <= 58982 && ahead >= 0
                                        && Math.abs(first.lateralDistanceTo(second)) <= 58982) {
                                    computeCorners(first, this.aabb1);
                                    computeCorners(second, this.aabb2);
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
                                if (first.isLocalPlayer() || second.isLocalPlayer()) {
                                    this.canvas.playIfEnabled();
                                    // Any player contact starts a 500 cooldown. The near-miss
                                    // branch below only runs once the cooldown is zero or below.
                                    this.collisionCooldown = 500;
                                }
                                // When the other body carries flag 16, contact resolves only by
                                // clamping the pair, and partners are linked only under the listed
                                // conditions. Item types 23 and 24 are excluded for non-player
                                // bodies, and type 24 plays its own sound.
                                if (second.hasFlag(16)) {
                                    int itemType = second.getType();
                                    notifyPartners = first.isLocalPlayer() || this.canvas.isBoost()
                                            || first.hasFlag(1) && !first.isLocalPlayer()
                                            && itemType != 24 && itemType != 23;
                                    if (notifyPartners) {
                                        if (second.getType() == 24) {
                                            this.canvas.requestSound(11);
                                        } else {
                                            this.canvas.requestSound(10);
                                        }
                                        clampPair(first, second);
                                    }
                                } else {
                                    int firstWidth = first.getWidth();
                                    int firstLength = first.getLength();
                                    int secondWidth = second.getWidth();
                                    int secondLength = second.getLength();
                                    int trackLength = this.track.getLength();
                                    int lateralGap = second.getLateral() - first.getLateral();
                                    int distanceGap = second.getTrackPosition() - first.getTrackPosition();
                                    // the track is a loop, so take the shorter way round
                                    if (Math.abs(distanceGap) > trackLength >> 1) {
                                        if (distanceGap > 0) {
                                            distanceGap -= trackLength;
                                        } else {
                                            distanceGap += trackLength;
                                        }
                                    }
                                    boolean involvesPlayer = first == player || second == player;
                                    first.setColliding(true);
                                    second.setColliding(true);
                                    if ((first.isLocalPlayer() || second.isLocalPlayer()) && !this.contactSprite.isActive()) {
                                        this.contactX = (first.getScreenX() + second.getScreenX()) >> 1;
                                        if (first.isLocalPlayer()) {
                                            this.playerFirstInContact = true;
                                            this.contactY = second.getScreenY() - 12;
                                        } else if (second.isLocalPlayer()) {
                                            this.playerFirstInContact = false;
                                            this.contactY = second.getScreenY() - 12;
                                        }
                                        this.contactSprite.setAnimation(215, 16);
                                        this.contactSprite.setActive(true);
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
                                            int firstAngle = first.getLateral();
                                            int secondAngle = second.getLateral();
                                            int firstHit;
                                            int secondHit;
                                            int firstSide;
                                            int secondSide;
                                            if (Body.isBehind(first, second)) {
                                                firstHit = 6;
                                                if (this.canvas.randomPercent() < 40) {
                                                    secondHit = 5;
                                                } else {
                                                    secondHit = 6;
                                                }
                                                firstSide = secondAngle > firstAngle ? 1 : 0;
                                                secondSide = firstSide;
                                                if (first.hasFlag(4)) {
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
                                            if (first.hasFlag(8388608) || second.hasFlag(8388608)) {
                                                if (first.hasFlag(8388608)) {
                                                    handleExplosiveHit(first, second);
                                                    firstHit = -1;
                                                }
                                                if (second.hasFlag(8388608)) {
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
                                            hitType = first == player ? firstHit : secondHit;
                                            int firstSpeed = first.getSpeed();
                                            int secondSpeed = second.getSpeed();
                                            if (first == player) {
                                                if (second.getState() != 8 && second.getState() != 9
                                                        && !(this.canvas.isBoostShielded() && this.inBoost)
                                                        && second.getDirection() == 1
                                                        && player.getSpeed() > 491520) {
                                                    player.playAction(11);
                                                    this.canvas.tryUnlock(8192);
                                                } else {
                                                    triggerShake();
                                                }
                                            }
                                            int secondNewSpeed;
                                            int firstNewSpeed;
                                            if (!first.hasFlag(8388608) && !second.hasFlag(8388608)) {
                                                if (Body.isBehind(first, second)) {
                                                    // Breaking out of the labelled block when the player
                                                    // is the body in front skips the speed exchange and
                                                    // the repositioning below, but the combo, event and
                                                    // sound handling after the block still runs.
                                                    if (second == player) {
                                                        break collision;
                                                    }
                                                    // The rear body keeps 19660/65536, about 0.3, of its
                                                    // speed, and the front body is set to the negated
                                                    // rear speed.
                                                    firstNewSpeed = MathUtil.multiply(firstSpeed, 19660);
                                                    secondNewSpeed = -MathUtil.multiply(firstSpeed, 65536);
                                                } else {
                                                    if (first == player) {
                                                        triggerShake();
                                                    }
                                                    // The front body drops to 0.9 of the rear body's
                                                    // speed, and the rear one gains about 0.05 of the
                                                    // front's speed. Both values are clamped at zero.
                                                    firstNewSpeed = Math.max(0, MathUtil.multiply(secondSpeed, 58982));
                                                    secondNewSpeed = secondSpeed + Math.max(0, MathUtil.multiply(firstSpeed, 3276));
                                                    if (second != player) {
                                                        int firstPos = first.getLateral();
                                                        int secondPos = second.getLateral();
                                                        // The push grows with the angle gap and is capped at
                                                        // one. Any gap of 19660 or more gives the full
                                                        // 216268 impulse, directed away from the first body.
                                                        int push = Math.min(MathUtil.divide(Math.abs(firstPos - secondPos), 19660), 65536);
                                                        if (firstPos > secondPos) {
                                                            second.addImpulse(-MathUtil.multiply(216268, push));
                                                        } else {
                                                            second.addImpulse(MathUtil.multiply(216268, push));
                                                        }
                                                    }
                                                }
                                            } else {
                                                Body bomb;
                                                Body victim;
                                                int impactSpeed;
                                                if (first.hasFlag(8388608)) {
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
                                                int bounce = MathUtil.multiply(impactSpeed, 52428);
                                                int carry = MathUtil.multiply(impactSpeed, 36044);
                                                if (Body.isBehind(bomb, victim)) {
                                                    secondNewSpeed = -bounce;
                                                } else {
                                                    secondNewSpeed = bounce + MathUtil.multiply(carry, 19660);
                                                }
                                                int bombPos = bomb.getLateral();
                                                int victimPos = victim.getLateral();
                                                int kick = MathUtil.multiply(144179, MathUtil.multiply(impactSpeed, 10485));
                                                if (bombPos > victimPos) {
                                                    bomb.addImpulse(kick);
                                                } else {
                                                    bomb.addImpulse(-kick);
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
                                            if (first != player || this.canvas.isBoostShielded() && this.inBoost) {
                                                first.setSpeed(firstNewSpeed);
                                            }
                                            if (second != player || this.canvas.isBoostShielded() && this.inBoost) {
                                                second.setSpeed(secondNewSpeed);
                                            }
                                            // The second body is placed just past the first's
                                            // extent plus 6553, so the pair does not register as
                                            // overlapping again next frame.
                                            second.setTrackPosition(first.getTrackPosition() + (first.getLength() + 6553));
                                        } else {
                                            // side-by-side contact
                                            int firstSlope = first.getTrackBend();
                                            int firstAngle = first.getLateral();
                                            int secondAngle = second.getLateral();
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
                                            if (downhill != null && this.canvas.randomPercent() < 40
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
                                            if (first.hasFlag(8388608)) {
                                                handleExplosiveHit(first, second);
                                            } else if (second.hasFlag(8388608)) {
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
                                            int firstPos = first.getLateral();
                                            int secondPos = second.getLateral();
                                            Body opponent = first == player ? second : first;
                                            boolean involvesSelf = first == player || second == player;
                                            boolean heavyContact = first.isHeavy() || second.isHeavy();
                                            boolean heavyOpponent = opponent.isHeavy() && opponent.hasFlag(16777216);
                                            // A heavy contact involving the player sets
                                            // sideShove, the sideways shove on the player's
                                            // angle. It is set only above speed 122880, pointing
                                            // away from the other body, and is larger when the
                                            // opponent is heavy and flagged 16777216.
                                            if (involvesSelf && heavyContact) {
                                                int selfSpeed = player.getSpeed();
                                                int push = 98304;
                                                if (heavyOpponent) {
                                                    push = 117964;
                                                }
                                                int selfPos = first == player ? firstPos : secondPos;
                                                int otherPos = first == player ? secondPos : firstPos;
                                                if (selfSpeed > 122880) {
                                                    if (selfPos > otherPos) {
                                                        this.sideShove = push;
                                                    } else {
                                                        this.sideShove = -push;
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
                                                if (first == player) {
                                                    if (!heavyOpponent) {
                                                        separateBodies(first, firstPos, firstHalf, second, secondHalf, true);
                                                    } else {
                                                        separateBodies(second, secondPos, secondHalf, first, firstHalf, false);
                                                    }
                                                } else if (second == player) {
                                                    if (!heavyOpponent) {
                                                        separateBodies(second, secondPos, secondHalf, first, firstHalf, false);
                                                    } else {
                                                        separateBodies(first, firstPos, firstHalf, second, secondHalf, true);
                                                    }
                                                } else {
                                                    int selfPos = player.getLateral();
                                                    if (Math.abs(selfPos - firstPos) < Math.abs(selfPos - secondPos)) {
                                                        separateBodies(first, firstPos, firstHalf, second, secondHalf, true);
                                                    } else {
                                                        separateBodies(second, secondPos, secondHalf, first, firstHalf, false);
                                                    }
                                                }
                                            } else if (first == player) {
                                                if (!heavyOpponent) {
                                                    separateBodies(first, firstPos, firstHalf, second, secondHalf, false);
                                                } else {
                                                    separateBodies(second, secondPos, secondHalf, first, firstHalf, true);
                                                }
                                            } else if (second == player) {
                                                if (heavyOpponent) {
                                                    separateBodies(first, firstPos, firstHalf, second, secondHalf, false);
                                                } else {
                                                    separateBodies(second, secondPos, secondHalf, first, firstHalf, true);
                                                }
                                            } else {
                                                int selfPos = player.getLateral();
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
                                        Body opponent = first == player ? second : first;
                                        if (opponent != this.activeOverlay) {
                                            if (this.activeOverlay != null && this.deadline < 5) {
                                                this.deadline += 2;
                                            } else if (this.deadline == 5) {
                                                this.deadline = 1;
                                            }
                                            this.rivalTimeout = 5000;
                                            this.activeOverlay = opponent;
                                        }
                                        if (!opponent.isDisabled()) {
                                            if (opponent.isRacer()) {
                                                applyAction(4, hitType);
                                            } else {
                                                applyAction(6, hitType);
                                            }
                                        }
                                        this.untouched = false;
                                    }
                                    if (involvesPlayer) {
                                        boolean bumpScore = false;
                                        boolean heavyHit = false;
                                        if (this.canvas.isBoost()) {
                                            if (first.isPolice() || second.isPolice()) {
                                                bumpScore = true;
                                                // Bump awards need lapTimer of at least 500. A
                                                // heavy hit resets it to zero, so further heavy
                                                // bumps score nothing until it climbs back.
                                                if (this.lapTimer >= 500) {
                                                    this.canvas.tryAchievement(512, 1);
                                                }
                                            }
                                        } else {
                                            Body heavy = first.isHeavy() ? first : second.isHeavy() ? second : null;
                                            if (heavy != null) {
                                                heavyHit = true;
                                                bumpScore = heavy.hasFlag(16777216);
                                            }
                                        }
                                        // Hit type 7 never earns a bump.
                                        if (bumpScore && this.lapTimer >= 500 && hitType != 7) {
                                            int bonus = this.canvas.getHitBonus(this.canvas.getSelectedEventType());
                                            // A nonzero per-mode bonus wins; otherwise mode
                                            // 6 gets the larger fixed award.
                                            if (bonus != 0) {
                                                addBias(bonus);
                                            } else if (this.mode == 6) {
                                                addBias(2621440);
                                            } else {
                                                addBias(1179648);
                                            }
                                        }
                                        if (heavyHit) {
                                            this.lapTimer = 0;
                                        }
                                    }
                                    this.canvas.requestSound(8);
                                }
                                // The partner link is set in both directions.
                                if (notifyPartners) {
                                    first.setPartnerA(second);
                                    second.setPartnerA(first);
                                }
                            } else if (this.collisionCooldown <= 0) {
                                // near miss at speed
                                boolean nearMiss;
                                if (first.isLocalPlayer()) {
                                    if (second.isInState(1) || second.isDisabled()) {
                                        nearMiss = false;
                                    } else if (first.getSpeed() >= 393216) {
                                        if (first.isCollidable() && second.isCollidable()
                                                && Math.abs(first.trackDistanceTo(second)) <= 19660
                                                && Math.abs(first.lateralDistanceTo(second)) <= 45875) {
                                            int closing;
                                            if (Body.isBehind(first, second)) {
                                                closing = first.getSpeed() + second.getSpeed();
                                            } else {
                                                closing = Math.abs(first.getSpeed() - second.getSpeed());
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
                                    applyAction(1, 0);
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
                    if (first.hasFlag(1) && first.getAltitude() < 196608
                            && (first.getAheadBody() == null || first.getAlongside() == null)
                            && first.hasFlag(14)) {
                        if (first.getDirection() == 0) {
                            int step = 0;
                            while (true) {
                                // The forward scan ends early once a flag-2 body has found
                                // something ahead.
                                if (first.hasFlag(2) && first.getAheadBody() != null) {
                                    break;
                                }
                                int idx = index + step + 1;
                                if (idx >= count) {
                                    idx -= count;
                                }
                                if (idx == index) {
                                    break;
                                }
                                Body candidate = this.bodies[idx];
                                if (candidate.hasFlag(1)) {
                                    int ahead = first.trackDistanceTo(candidate);
                                    int side = Math.abs(candidate.lateralDistanceTo(first));
                                    if (ahead > -58982 && ahead < 419430 && side < 52428) {
                                        if (first.hasFlag(12)) {
                                            if (!candidate.hasFlag(12) && !candidate.isLocalPlayer()) {
                                                if (candidate.hasFlag(2)) {
                                                    int sideGap = Math.abs(first.lateralDistanceTo(candidate));
                                                    if (first.getAlongside() == null) {
                                                        first.setAlongside(candidate);
                                                        // bestSideGap and bestAheadGap start at zero, so the
                                                        // first candidate is taken unconditionally, and
                                                        // later ones only replace it when closer sideways.
                                                        bestSideGap = sideGap;
                                                    } else if (sideGap < bestSideGap) {
                                                        first.setAlongside(candidate);
                                                        bestSideGap = sideGap;
                                                    }
                                                }
                                            } else if (first.getAheadBody() == null) {
                                                first.setAheadBody(candidate);
                                                bestAheadGap = side;
                                            } else if (side < bestAheadGap) {
                                                first.setAheadBody(candidate);
                                                bestAheadGap = side;
                                            }
                                        } else if (first.hasFlag(2)) {
                                            first.setAheadBody(candidate);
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
                                Body candidate = this.bodies[idx];
                                if (candidate.hasFlag(1)) {
                                    found++;
                                    int ahead = candidate.trackDistanceTo(first);
                                    int side = Math.abs(candidate.lateralDistanceTo(first));
                                    if (ahead > 0 && ahead < 419430 && side < 52428) {
                                        first.setAheadBody(candidate);
                                        break;
                                    }
                                }
                                step++;
                            }
                        }
                    }
                }
                first.postUpdate();
            }
        }
        // The retry pair is linked only when neither is being dragged and the first body is behind
        // the second.
        if (this.mode == 7
                && (this.currentState == 32 || this.currentState == 34)
                && !this.bossActive
                && this.activeCell != null
                && this.tutorialSuspect.trackDistanceTo(this.activeCell) < 0) {
            clampPair(this.tutorialSuspect, this.activeCell);
            this.tutorialSuspect.setPartnerA(this.activeCell);
            this.activeCell.setPartnerA(this.tutorialSuspect);
        }
    }

    // Spikes burst the tyres of the car that runs over them: the car crashes and the spikes are
    // used up.
    private void handleExplosiveHit(Body bomb, Body other) {
        if (other.hasFlag(1)) {
            other.playAction(11);
        }
        bomb.remove();
    }


    /**
     * Distances, speeds and the gauge read as 16.16 fixed point, with 65536 as one unit. So 6553600 is
     * 100, 5898240 is 90, 655360 is 10 and 131072 is 2.
     */
    private int trackAngle;
    private int viewAngle;
    private int bestLap;
    private int targetOffset;
    private int currentOffset;
    private int endTimer;

    // Eases the camera offset toward its target and recomputes the view angle.
    private void setBack(int steps) {
        Body player = this.player;
        int[] my = this.track.directionAt(player.getTrackPosition());
        this.trackAngle = MathUtil.wrapAngle(MathUtil.atan2(my[0], my[2]));
        int z = this.targetOffset - this.currentOffset;
        // The step rate is 200 per step while the offset is still exactly zero and 80 once it has
        // moved, with the sign taken from the remaining gap.
        int i = this.currentOffset != 0 ? 80 : 200;
        if (z < 0) {
            i = -i;
        }
        // With 16.16 multiply this is i * steps, so 20 steps at rate 80 move the offset by 1600.
        int angleDelta = MathUtil.multiply(i, steps << 16);
        // The step is clamped so the offset lands exactly on the target and never overshoots. A
        // zero gap gives a positive rate, so the step clamps to 0.
        if (i > 0 && angleDelta > z || i < 0 && angleDelta < z) {
            angleDelta = z;
        }
        this.currentOffset += angleDelta;
        int aim = this.currentOffset + player.getSpin();
        this.viewAngle = MathUtil.wrapAngle(this.trackAngle + aim);
        this.activeSlot = bucketDistance(MathUtil.wrapAngle(this.trackAngle - this.viewAngle));
        // cuePlayed lets sound 7 play only while the flag is still false. Once set here it stays
        // set.
        if (isSoleDirection(1)) {
            if (!this.cuePlayed) {
                canvas.requestSound(7);
            }
            this.cuePlayed = true;
        } else if (isSoleDirection(2)) {
            if (!this.cuePlayed) {
                canvas.requestSound(7);
            }
            this.cuePlayed = true;
        }
    }

    public final void clearPending() {
        this.inBonusSequence = false;
    }

    // Takes the first free body slot and sets it up for the given kind.
    private Body getBody(int kind, int param, int pos, int lateral) {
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
            if (!this.bodies[i].isActive()) {
                free = i;
                break;
            }
            i++;
        }
        if (free != -1 && bodies[free].fits(kind)) {
            result = bodies[free];
            // A param of -1 keeps the body's current model.
            if (param != -1) {
                result.setModel(param);
            }
            // The player's car takes the player's stats. Other flag-1 bodies take the stats stored
            // for their own model.
            if (result.isLocalPlayer()) {
                result.setTopSpeed(canvas.getTopSpeed());
                result.setHandling(canvas.getHandling());
                result.setAcceleration(canvas.getAcceleration());
                result.setBraking(canvas.getBraking());
            } else if (result.hasFlag(1)) {
                int model = result.getModel();
                result.setTopSpeed(canvas.getCarTopSpeed(model));
                result.setHandling(canvas.getCarHandling(model));
                result.setAcceleration(canvas.getCarAcceleration(model));
                result.setBraking(canvas.getCarBraking(model));
            }
            result.place(pos, lateral);
            switch (kind) {
                case 5:
                    result.setFrame((short) 1);
                    break;
                default:
                    break;
            }
            if (result.isRacer() && pos >= 0) {
                result.clearCrossing();
            }
        }
        return result;
    }

    private final int randomDelay() {
        // Picks a value in 4000..15000 and scales it by difficultyScale, where 65536 leaves it
        // unchanged.
        return MathUtil.multiply(canvas.randomInRange(4000, 15000), this.difficultyScale);
    }

    private final int scaledRandom(int a, int b) {
        return MathUtil.multiply(canvas.randomInRange(a, b), this.difficultyScale);
    }

    private int rawRandom(int a, int b) {
        return canvas.randomInRange(a, b);
    }

    // Advances all bodies, handles lap and checkpoint crossings and updates the gauge for the current mode.
    private final void updateBodies(int dt) {
        Body a = null;
        Body b = null;
        Body c = null;
        Body d = null;
        // These sentinels pair with the null checks below. a and c take the smallest non-negative
        // offset from the player (the nearest body ahead), and b and d take the negative offset
        // closest to zero (the nearest body behind).
        int x = Integer.MAX_VALUE;
        int y = Integer.MIN_VALUE;
        int z = Integer.MAX_VALUE;
        int w = Integer.MIN_VALUE;
        this.bossActive = false;
        int i = 0;
        while (i < this.bodies.length) {
            Body body = this.bodies[i];
            if (body.isActive()) {
                int prevX = body.lastPos();
                // Once the player has finished, other bodies more than about 0.8 (52428 / 65536)
                // behind it are not advanced this step.
                if (!this.player.isFinished() || body == this.player || body.getOffset() >= -52428) {
                    body.advanceBy(dt);
                    // advanceBy can kill the body, so aliveness is checked again before it is
                    // used.
                    if (body.isActive()) {
                        int curX = body.getTrackPosition();
                        if (this.input.stateId == 102) {
                            // Flag bit 1 counts a lap when a finish-armed racer's position wraps
                            // (previous above current). Bit 2 counts it on reaching
                            // finishLine.
                            if (columnCount > 0 && body.isRacer() && !body.isFinished()
                                    && ((flags & 1) != 0 && body.isFinishArmed() && prevX > curX
                                    || (flags & 2) != 0 && curX >= finishLine)) {
                                body.finishLap();
                                body.setFinishArmed(false);
                                int mode = this.mode;
                                int lap = body.getLap();
                                boolean isPlayer = body == player;
                                // In mode 2, lap n is settled when the body's rank equals
                                // racers.length - n - 1. The leader stored for that lap then
                                // either ends the race (a car) or is removed.
                                if (mode == 2 && lap > 0) {
                                    int threshold = racers.length - lap;
                                    if (body.getRank() == threshold - 1) {
                                        Body b2 = racers[lap - 1];
                                        if (b2.isLocalPlayer()) {
                                            chooseAnimation();
                                        } else {
                                            b2.remove();
                                            if (racerCount > 1) {
                                                TextBuffer buf = texts.nextBuffer();
                                                int[] args = ArrayPool.getInstance().obtain(1);
                                                args[0] = racerCount;
                                                TextBuffer orig = texts.obtainBuffer(435);
                                                texts.formatTemplate(buf, orig, args);
                                                ArrayPool.getInstance().release();
                                                queueMessage(buf, false);
                                            }
                                        }
                                    }
                                }
                                int lapTime = body.getLapTime();
                                // The first crossing (lap 0) only starts timing. Later laps add
                                // the lap time to the total before resetting it.
                                if (lap > 0) {
                                    body.setTotalTime(body.getTotalTime() + lapTime);
                                    body.resetLapTime();
                                }
                                // Mode 6 never finishes a body on lap count.
                                if (this.mode != 6 && lap >= columnCount) {
                                    body.finish();
                                }
                                if (isPlayer && lap != 0 && mode != 5) {
                                    // A bestLap of zero or less means no lap is recorded yet.
                                    if (bestLap <= 0 || lapTime < bestLap) {
                                        bestLap = lapTime;
                                    }
                                    if (body.isFinished()) {
                                        endTimer = 0;
                                        stopTimers();
                                        chooseAnimation();
                                    }
                                    if (mode == 1) {
                                        TextBuffer next = texts.nextBuffer();
                                        // On the second-to-last lap text 363 is appended;
                                        // otherwise the lap text is shown. No message is shown
                                        // for a body that has finished.
                                        if (lap == columnCount - 1) {
                                            texts.appendFromBuffer(363);
                                        } else {
                                            next = buildLapText();
                                        }
                                        if (!body.isFinished()) {
                                            queueMessage(next, false);
                                        }
                                    } else if (mode == 3) {
                                        if (getTierIndex() == -1) {
                                            input.enterState(104);
                                        } else {
                                            input.enterState(103);
                                        }
                                    } else if (mode == 4) {
                                        if (getTierIndex() == -1) {
                                            showText(428, true, false);
                                        } else {
                                            showText(431, true, false);
                                        }
                                    }
                                }
                                // In mode 5, any other racer completing a lap drops the gauge to
                                // -100 and shows screen 104.
                                if (!isPlayer && mode == 5) {
                                    setSteerBias(-6553600);
                                    input.enterState(104);
                                }
                            }
                            // A previous position above twice the current one is taken as a wrap,
                            // and the body's line crossing is cleared. It is also cleared on every
                            // step while finish flag bit 2 is set.
                            if (prevX > curX << 1 || (flags & 2) != 0) {
                                body.clearCrossing();
                            }
                            if (!body.isFinishArmed() && body.isWaiting() && body.waitCount() > 2) {
                                body.setFinishArmed(true);
                            }
                        }
                        if (body.isLocalPlayer()) {
                            if (this.cameraMarkers != null) {
                                this.lapCounter += dt;
                                // The timer wraps to -200 once it passes 200.
                                this.lapCounter = this.lapCounter > 200 ? -200 : this.lapCounter;
                                int[] covered = this.cameraSpeeds;
                                for (int i2 = 0; i2 < this.cameraMarkers.length; i2++) {
                                    // A camera with a stored speed above zero is done and is
                                    // skipped, so each checkpoint records at most once.
                                    if (covered[i2] > 0) {
                                        continue;
                                    }
                                    // Text 446 is shown on crossing the point 20 units (1310720)
                                    // before the checkpoint.
                                    int noticePoint = this.markerPosition[this.cameraMarkers[i2]] - 1310720;
                                    if (prevX < noticePoint && curX >= noticePoint) {
                                        this.showText(446, true, false);
                                    }
                                    // The speed is recorded on crossing 2 units (131072) before the
                                    // checkpoint.
                                    int recordPoint = this.markerPosition[this.cameraMarkers[i2]] - 131072;
                                    if (prevX >= recordPoint || curX < recordPoint) {
                                        continue;
                                    }
                                    int speed = body.getSpeed();
                                    int result = speed >> 12;
                                    // The recorded speed is velocity >> 12 with a floor of 1, so a
                                    // recorded checkpoint never reads as uncovered. For example,
                                    // 8192 gives 2 and 4000 gives 1.
                                    int cameraSpeed = result > 0 ? result : 1;
                                    this.cameraSpeeds[i2] = cameraSpeed;
                                    this.recordedSpeeds[this.recordedCount] = cameraSpeed;
                                    this.recordedCount += 1;
                                    TextBuffer message = this.texts.nextBuffer();
                                    this.texts.appendInt(GameCanvas.toDisplayUnits(cameraSpeed));
                                    this.texts.appendBuffer(new TextBuffer(" "));
                                    if (GameCanvas.isMetric()) {
                                        TextBuffer next = this.texts.obtainBuffer(409);
                                        this.texts.appendBuffer(next);
                                    } else {
                                        TextBuffer next = this.texts.obtainBuffer(410);
                                        this.texts.appendBuffer(next);
                                    }
                                    this.storedTime = 0;
                                    this.queueMessage(message, false);
                                    boolean achieved = GameCanvas.hasAchievement(8);
                                    // Hint 8 is marked only at tier index 3, and only on a
                                    // checkpoint other than the last.
                                    if (!achieved && i2 < this.cameraMarkers.length - 1) {
                                        int tier = this.getTierIndex();
                                        if (tier == 3) {
                                            this.canvas.setAchievement(8);
                                        }
                                    }
                                }
                            }
                            setBack(dt);
                            body.updateWorldPosition();
                        } else {
                            int offset = body.getOffset();
                            int distance = Math.abs(body.getOffset());
                            if (!body.isStatic()) {
                                // Bodies that are not static count as grounded while they
                                // are within 10 units of the player.
                                body.setGrounded(distance < 655360);
                            }
                            if (body.hasFlag(4)) {
                                if (offset >= 0 && (offset < x || a == null)) {
                                    a = body;
                                    x = offset;
                                } else if (offset < 0 && (offset > y || b == null)) {
                                    b = body;
                                    y = offset;
                                }
                            }
                            if (body.isRacer()) {
                                if (offset >= 0 && (offset < z || c == null)) {
                                    c = body;
                                    z = offset;
                                } else if (offset < 0 && (offset > w || d == null)) {
                                    d = body;
                                    w = offset;
                                }
                            }
                            if (body.hasFlag(1) && offset > 0) {
                                int target = offset - 655360;
                                // bossActive is set when a flag-1 body is between 8 and 12 units
                                // ahead of the player, near the spawn point.
                                if (Math.abs(target) < 131072) {
                                    this.bossActive = true;
                                }
                            }
                            // spawnedBlock is cleared before removal so that it never points at a
                            // removed body.
                            if ((body.hasFlag(Integer.MIN_VALUE) || body.getType() == 4 && body.getState() == 1) && offset < -1310720) {
                                if (this.spawnedBlock == body) {
                                    this.spawnedBlock = null;
                                }
                                body.remove();
                            }
                            if (!this.player.isDisabled()) {
                                boolean canScore = !this.canvas.isRaceMode();
                                if (canScore && body.hasFlag(Integer.MIN_VALUE) && offset < 0) {
                                    boolean laneOk = body.hasBit(536870912);
                                    if (laneOk) {
                                        // A bonus is paid only for bodies that already carry bit
                                        // 536870912, and only after lapTimer exceeds 250.
                                        if (this.lapTimer > 250) {
                                            if (body.getType() == 24) {
                                                this.canvas.tryAchievement(33554432, 1);
                                            } else {
                                                boolean isPipe = body.getType() == 23;
                                                if (isPipe) {
                                                    this.canvas.tryAchievement(16777216, 1);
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
        if (this.input.stateId == 102) {
            if (!this.canvas.isRaceMode()) {
                if (this.hitCount <= 0) {
                    if (this.active) {
                        this.active = false;
                    }
                } else {
                    int speed = this.canvas.speedFor(this.canvas.getOpponentLevel());
                    // A level speed of 0 falls back to 6 units (393216).
                    if (speed == 0) {
                        speed = 393216;
                    }
                    Body tgt = null;
                    // The target is whichever of a and b is nearer the player.
                    if (b != null && a != null) {
                        if (Math.abs(b.getOffset()) < Math.abs(a.getOffset())) {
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
                                boolean close;
                                // Closeness needs at least one car, a distance of at most 1.5
                                // units (98304) and, unless that car has flag 2048, an absolute
                                // angle of at most 65536.
                                if (!player.isLocalPlayer() && !tgt.isLocalPlayer()) {
                                    close = false;
                                } else {
                                    Body car = player.isLocalPlayer() ? player : tgt;
                                    close = Math.abs(player.trackDistanceTo(tgt)) > 98304 ? false
                                            : !car.hasFlag(2048) && Math.abs(player.lateralDistanceTo(tgt)) > 65536 ? false : true;
                                }
                                if (close) {
                                    // The gauge rises by dt * speed / 1000. For example, dt 50 at
                                    // 393216 adds 19660.
                                    this.addBias(dt * speed / 1000);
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
                                    this.addBias(-Math.min(0, this.offsetY));
                                } else {
                                    dist -= 524288;
                                    // Past 8 units the drain grows linearly over the next 4 units
                                    // (262144) up to 16 units (1048576) per 1000 dt. At 10 units
                                    // the factor is 0.5, giving 524288 per 1000 dt.
                                    int factor = MathUtil.divide(dist, 262144);
                                    factor = Math.min(65536, factor);
                                    this.addBias(-(dt * (0 + MathUtil.multiply(factor, 1048576)) / 1000));
                                }
                                // While within 18 units (1179648), the gauge is floored at -90.
                                if (this.offsetY < -5898240 && dist < 1179648) {
                                    this.addBias(-5898240 - this.offsetY);
                                }
                            }
                        }
                        this.setActive(isNearby(this.player, tgt));
                        // Mode 7 keeps the gauge within plus or minus 90, so the plus or minus 100
                        // thresholds below are never reached in that mode.
                        if (this.mode == 7) {
                            this.setSteerBias(Math.min(this.offsetY, 5898240));
                            this.setSteerBias(Math.max(this.offsetY, -5898240));
                        }
                        // When both the player and the target are slow, the gauge rises at double
                        // the rate (/500).
                        if (this.player.getSpeed() < 163840 && Math.abs(tgt.getOffset()) < 524288) {
                            this.addBias(dt * speed / 500);
                        }
                        if (this.offsetY >= 6553600) {
                            this.input.enterState(105);
                        } else if (this.offsetY <= -6553600) {
                            this.releaseTrackedBodies();
                        }
                        if (this.hitCount >= 2) {
                            for (int i3 = 0; i3 < this.bodies.length; i3 += 1) {
                                Body other = this.bodies[i3];
                                // With two or more pursuers, flag-4 bodies more than 18 units
                                // behind are removed, except b when there is no a.
                                boolean same = other == b && a == null;
                                if (other.isActive() && other.hasFlag(4) && other.getOffset() < -1179648 && !same && this.mode != 4) {
                                    this.removeTrackedBody(other);
                                    other.remove();
                                }
                            }
                        }
                    }
                }
            } else if (this.mode == 5) {
                // rearUnit still holds the previous step's value here, because it is reassigned
                // only at the end of this method.
                if (this.player.hasBit(2097152) && c != null && this.rearUnit == null) {
                    this.chase(c);
                }
                int speed = this.canvas.speedFor(this.canvas.getOpponentLevel());
                if (speed == 0) {
                    // In mode 5 a level speed of 0 falls back to 20 units (1310720).
                    speed = 1310720;
                }
                Body player = this.player;
                if (d != null && canCollide(player, d)) {
                    this.addBias(dt * speed / 1000);
                } else if (c != null && canCollide(player, c)) {
                    this.addBias(dt * speed / 1000);
                } else {
                    int m1 = c != null ? z : 0;
                    int m2 = d != null ? -w : 0;
                    int dist = Math.max(m1, m2);
                    if (dist < 262144) {
                        // Within 4 units the drain is a constant 6553 (about 0.1 unit) per 1000
                        // dt.
                        this.addBias(-(dt * 6553 / 1000));
                    } else {
                        int excess = dist - 262144;
                        // Past 4 units the drain grows over 6 more units (393216) up to 6553 +
                        // 255591 = 262144 (4 units) per 1000 dt.
                        int factor = MathUtil.divide(excess, 393216);
                        factor = Math.min(65536, factor);
                        this.addBias(-(dt * (6553 + MathUtil.multiply(factor, 255591)) / 1000));
                    }
                }
                this.setActive(isNearby(this.player, d != null ? d : c));
                if (this.offsetY >= 6553600) {
                    this.chooseAnimation();
                } else if (this.offsetY <= -6553600) {
                    this.showText(432, true, false);
                    this.input.enterState(104);
                }
            } else if (this.mode == 6 || this.mode == 7) {
                if (this.player.hasBit(2097152)) {
                    if (c != null && c.hasBit(32) && Math.abs(c.getOffset()) < 262144) {
                        this.chase(c);
                    }
                } else if (this.delayTimer >= 0) {
                    // The cooldown counts down only while the player lacks bit 2097152. When it
                    // expires, the player is reset and any stored time is restored into
                    // needleShakeTimer.
                    this.delayTimer -= dt;
                    if (this.delayTimer < 0) {
                        this.delayTimer = -1;
                        this.player.resetBit(2097152);
                        this.player.reset();
                        if (this.storedTime > 0) {
                            this.needleShakeTimer = this.storedTime;
                        }
                    }
                }
                boolean active = false;
                if (player.hasFlag(2097152)) {
                    int baseSpeed = canvas.speedFor(canvas.getOpponentLevel());
                    // In modes 6 and 7 a level speed of 0 falls back to 35 units (2293760).
                    int spd = baseSpeed != 0 ? baseSpeed : 2293760;
                    if (d != null && canCollide(player, d)) {
                        addBias(dt * spd / 1000);
                        active = true;
                    } else if (c != null && canCollide(player, c)) {
                        addBias(dt * spd / 1000);
                        active = true;
                    } else {
                        int m1 = c != null ? z : 0;
                        int m2 = d != null ? -w : 0;
                        int dist = Math.max(m1, m2);
                        // Within 10 units the gauge is left unchanged.
                        if (dist < 655360) {
                            addBias(0);
                        } else {
                            int excess = dist - 655360;
                            // Past 10 units the drain grows over 10 more units up to 15 units
                            // (983040) per 1000 dt.
                            int factor = MathUtil.divide(excess, 655360);
                            factor = Math.min(65536, factor);
                            addBias(-(dt * (0 + MathUtil.multiply(factor, 983040)) / 1000));
                        }
                    }
                    if (mode == 7) {
                        // In mode 7 the upper clamp at 90 applies only while currentState is below 36, so
                        // later stages can reach 100.
                        if (currentState < 36) {
                            setSteerBias(Math.min(offsetY, 5898240));
                        }
                        setSteerBias(Math.max(offsetY, -5898240));
                    }
                    if (offsetY < 6553600) {
                        if (offsetY <= -6553600) {
                            // A cooldown of 1 ends on the next step with a positive dt in which
                            // the player lacks bit 2097152.
                            delayTimer = 1;
                            Body dest = c != null ? c : d;
                            if (dest != null) {
                                dest.resetBit(32);
                                showText(431, true, false);
                                dest.remove();
                                int jamTime = canvas.randomInRange(1000, 5000);
                                boostCooldown = jamTime;
                            }
                        }
                    } else {
                        Body target = c != null ? c : d;
                        if (target != null && !target.isDisabled()) {
                            // The target plays action 13 or 14, each chosen about half the time.
                            int action = canvas.randomPercent() < 50 ? 13 : 14;
                            target.playAction(action);
                        }
                    }
                }
                setActive(active);
                // Mode 7 has no countdown. In the other modes timeLeft drops by dt, and the round
                // ends at zero or, from tier index 3 up, once the canvas reports it is out of time.
                if (input.stateId == 102 && mode != 7) {
                    timeLeft -= dt;
                    if (timeLeft <= 0 || (getTierIndex() >= 3 && canvas.isStage3())) {
                        System.out.println("time up");
                        timeLeft = 0;
                        player.resetBit(2097152);
                        player.reset();
                        input.enterState(103);
                    }
                }
            }
        }
        // These are stored for the next step, where rearUnit is read before being replaced.
        this.sideUnitLeft = a;
        this.leftBody = b;
        this.rearUnit = c;
        this.focusBody = d;
    }

    // Track position a little ahead of the spawn anchor, kept clear of the blocking body.
    private int spawnPosition() {
        int anchorPos = this.lockedBody.getTrackPosition();
        TrackData path = this.lockedBody.getTrack();
        // The candidate spawn point is 10 units (655360) ahead of the anchor, wrapped onto the
        // looped path.
        final int candidate = path.wrap(anchorPos + 655360);
        final Body body = this.spawnedBlock;
        if (body != null && body.isActive()) {
            final int length = path.getLength();
            final int blockerPos = body.getTrackPosition();
            int n = candidate - blockerPos;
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
                return path.wrap(blockerPos + 458752);
            }
        }
        return candidate;
    }

    // Stops the blinking and the gauge timers once the player is through the finish.
    private void stopTimers() {
        this.rampDelay = 0;
        this.recoveryTimer = 0;
        this.needleShakeTimer = 0;
    }

    // Starts the pursuit of the target unless the player is pursuing it already.
    private void chase(Body target) {
        if (this.lockedBody != target || !this.player.hasFlag(2097152)) {
            lockBody(target);
        }
    }

    public final void addRival() {
        this.rivalCount += 1;
    }

    public final void removeRival() {
        this.rivalCount -= 1;
    }

    public final void addRacer() {
        this.racerCount += 1;
    }

    public final void removeRacer() {
        this.racerCount -= 1;
    }

    public final void markPushed() {
        this.pushCount += 1;
        this.hazardFlags |= 1;
    }

    private int idleDelay;
    private int currentRows;
    private int boardBase;
    private int inputLatch;

    public final void tickWait() {
        this.pushCount--;
        // pushCount keeps decreasing; every call at or below zero resets currentRows.
        if (this.pushCount <= 0) {
            this.currentRows = this.idleDelay;
        }
    }

    private Body spawnOpponent(int pos) {
        Body b = null;
        int[] indices;
        int count;
        if ((count = (indices = this.canvas.getOpponents()).length) > 0) {
            int idx = indices[0];
            if (count > 1) {
                // avoid picking the same slot twice in a row
                do
                    idx = indices[this.canvas.randomInRange(0,count - 1)];
                while (idx == this.lastPick && this.lastPick != -1);
            }

            int lateral = this.canvas.randomInRange(0, 52428);
            if ((b = getBody(3, idx, pos, lateral)) != null) {
                int minLane = this.canvas.getMinLane();
                int maxLane = this.canvas.getMaxLane();
                int newLane = this.canvas.randomInRange(minLane, maxLane);
                b.setTargetLateral(newLane);
                b.prepare();
                this.lastPick = idx;
            }
        }

        return b;
    }

    private Body spawnMark(int pos) {
        int lateral = this.canvas.randomInRange(0, 52428);
        Body b = getBody(4, -1, pos, lateral);
        // Counted with extraCount against the slot limit in spawnBonus.
        ++this.bonusLevel;
        return b;
    }

    private Body spawnBlock(int pos) {
        boolean dir = this.canvas.randomInRange(0, 1) == 1;
        // Placed on a random side at a fixed distance.
        int lateral = dir ? 72089 : -72089;
        Body b = getBody(5, -1, pos, lateral);
        b.setFrame((short)1);
        ++this.extraCount;
        return b;
    }

    private void spawnBonus(int trackPos, int type, boolean extraBlock) {
        boolean dir = canvas.randomInRange(0, 1) == 1;
        // Type 23 goes farther from the centre (32768 to 52428) than other types (16384 to 32768);
        // the sign follows the chosen side.
        int lateral = dir ?
                (type == 23 ? canvas.randomInRange(32768, 52428) : canvas.randomInRange(16384, 32768)) :
                (type == 23 ? -canvas.randomInRange(32768, 52428) : -canvas.randomInRange(16384, 32768));
        // Drop the extra block when the marks and blocks on track plus these two new ones would
        // exceed the slot count plus free slots.
        if (this.bonusLevel + this.extraCount + 2 > canvas.getPolice() + canvas.getObstacles()) {
            extraBlock = false;
        }

        Body sign = getBody(5, -1, trackPos, lateral);
        sign.setFrame((short)1);
        int[] signBounds = canvas.getBounds(sign.getModel());
        int[] bonusAngles = angleSetFor(type);
        // Width of the sign's span, from its bounding values at index 1 and 3.
        int w1 = signBounds[3] - signBounds[1];
        int w2 = bonusAngles[2] - bonusAngles[0];
        // The gap from the sign to the bonus is the sign width plus half the bonus angle span.
        // With lateral 40000, w1 10000 and w2 6000, the sign sits at 45000 and the bonus at 32000.
        int sepBase = (w1 + (w2 >> 1));
        if (dir) {
            lateral += w1 >> 1;
            sign.setLateral(lateral);
            lateral -= sepBase;
        } else {
            lateral -= w1 >> 1;
            sign.setLateral(lateral);
            lateral += sepBase;
        }

        // With the numbers above, the extra block lands at 19000 and lateral returns to 32000 before
        // the bonus is created.
        if (extraBlock) {
            // an extra block placed one step further out; the bonus position stays the same
            lateral += dir ? -sepBase : sepBase;
            Body extraSign = getBody(5, -1, trackPos, lateral);
            extraSign.setFrame((short)1);
            ++this.extraCount;
            lateral += dir ? sepBase : -sepBase;
        }

        // Counts the sign block; the extra block was counted when it was made.
        ++this.extraCount;
        if (type == 24) {
            showText(440, true,true);
        } else if (type == 23) {
            showText(439, true, true);
        }

        // Re-sort the bodies so the new body takes its place in track-position order.
        this.activeCell = getBody(type, -1, trackPos, lateral);
        sortBodies();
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

    private void updateCells(int column, int rowY, int scrollX, int nearLimit, int farLimit, int occluder, int trackPos, int[] columnOffsets) {
        int start;
        int i = start = this.nearestEffect;
        int[] entry = this.gridCells[start];
        // Per-index values from the shared tables; column must be a valid index into both sinTable
        // and columnOffsets.
        int amp = sinTable[column] << 15;
        int phase = columnOffsets[column];
        int delta;
        // The walk only starts if the entry at the saved index is within limits[0].
        if ((delta = ringDistance(trackPos, entry[2])) < this.limits[0]) {
            // walk the ring buffer backwards while entries fall in the visible range
            while (delta > nearLimit && delta <= farLimit) {
                int angleMod = MathUtil.multiply(entry[3], amp);
                int lerpVal = MathUtil.multiply(angleMod, 52428) >> 16;
                entry[7] = scrollX + lerpVal + phase;
                entry[8] = rowY;
                entry[6] = delta;
                entry[5] = occluder;
                entry[4] = column;
                // Wrap from 0 back to 99.
                if (--i < 0) {
                    i += 100;
                }

                // Stop after one full lap so a table that is all in range cannot loop forever.
                if (start == i) {
                    break;
                }

                entry = this.gridCells[i];
                delta = ringDistance(trackPos, entry[2]);
            }
        }

        // The next call resumes from where this walk stopped.
        this.nearestEffect = i;
    }

    private void sortBodies() {
        Body[] list;
        // Bubble sort by ascending track position. The flag is true when a pass made no swap,
        // which ends the loop; each pass settles the largest key at the end, so the range shrinks.
        // Empty or single arrays finish after one pass.
        int i = (list = this.sortedBodies).length;
        boolean swapped = false;
        --i;

        while (!swapped) {
            swapped = true;

            for (int j = 0; j < i; ++j) {
                int keyA = list[j].getTrackPosition();
                int keyB = list[j + 1].getTrackPosition();
                if (keyB < keyA) {
                    Body temp = list[j];
                    list[j] = list[j + 1];
                    list[j + 1] = temp;
                    swapped = false;
                }
            }

            --i;
        }
    }

    private void rankRacers() {
        Body[] list;
        int count = (list = this.racers).length;
        boolean swapped = false;
        int limit = count - 1;
        while (!swapped) {
            swapped = true;
            for (int i = 0; i < limit; ++i) {
                int keyA = list[i].getTrackPosition();
                int keyB = list[i + 1].getTrackPosition();
                int lapA = list[i].getLap();
                int lapB = list[i + 1].getLap();
                boolean finishedA = list[i].isFinished();
                boolean finishedB = list[i + 1].isFinished();
                boolean needSwap = false;
                boolean byLap = (flags & 1) != 0;
                // Finished bodies always move after unfinished ones in the list. Among bodies of the same kind,
                // flag bit 0 orders by lap and then by track position, otherwise by track position
                // alone.
                if (finishedA && !finishedB) {
                    needSwap = true;
                } else if (!finishedA && finishedB) {
                    needSwap = false;
                } else if (byLap) {
                    if (lapB < lapA) {
                        needSwap = true;
                    } else if (lapA == lapB && keyB < keyA) {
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
        int playerPos = player.getTrackPosition();
        // Look up the segment just behind the player (52428 back) and one 655360 ahead.
        int piece1 = t.indexOf(playerPos - 52428);
        int piece2 = t.indexOf(playerPos - 52428 + 655360);
        int span1 = t.controlOf(piece1);
        int span2 = t.controlOf(piece2);
        int behindPiece = t.pieceOfControl(span1);
        int aheadPiece = t.pieceOfControl(span2);
        boolean frontChanged = false;
        int center;
        if (behindPiece != this.rearPiece) {
            // the segment behind the player changed: drop what belonged to the old one
            frontChanged = true;
            center = this.rearPiece;

            int i;
            Body b;
            short row;
            for (i = 0; i < this.bodies.length; ++i) {
                row = (b = this.bodies[i]).getSlot();
                // Release only active bodies with flag 16 whose group was the old rear segment; a
                // negative track index means no group.
                if (b.isActive() && b.hasFlag(16) && row >= 0 && this.markerPieces[row] == center) {
                    b.remove();
                }
            }

            // rearPiece starts at -1, so nothing is cleared on the first call.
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

        this.rearPiece = behindPiece;
        if (aheadPiece != this.frontPiece) {
            // the segment ahead changed: spawn its pickups and scenery
            frontChanged = true;
            center = this.markerLateral.length;

            for (int j = 0; j < center; ++j) {
                Body b;
                if (this.markerPieces[j] == aheadPiece) {
                    // Skip tiles with flag 16. Types 4 and 5 spawn only while not yet marked in
                    // markerUsed. Types 11 and 12 need a non-negative lateral position.
                    if ((this.canvas.getTileFlags(this.markerKinds[j]) & 16) == 0 && (this.markerKinds[j] != 4 && this.markerKinds[j] != 5 || !this.markerUsed[j]) && (this.markerKinds[j] != 11 && this.markerKinds[j] != 12 || this.markerLateral[j] >= 0)) {
                        int piece = this.markerKinds[j];
                        if ((b = getBody(piece, -1, this.markerPosition[j], this.markerLateral[j])) != null) {
                            b.setSlot((short)j);
                            // Marks the piece so types 4 and 5 are not spawned again.
                            this.markerUsed[j] = true;
                        }
                    }
                }
            }

            if (this.sortedBodies != null && this.sortedBodies[0] != null) {
                sortBodies();
            }

            TrackData td = this.track;
            byte segs = this.columns;
            short[] flagValues = this.pieceFlagValues;
            int outerLeft;
            // Each bias is the negated outer value, so a pair mirrors the same distance on both
            // sides.
            int leftBias = -(outerLeft = MathUtil.multiply(91749, 91750));
            int outerRight;
            int rightBias = -(outerRight = MathUtil.multiply(91749, 131072));
            boolean reversed = 1 == this.canvas.getMirrorFlag(this.canvas.getSelectedTrack());
            int base = td.offsetOf(aheadPiece);
            // On a reversed track the segment ends where the previous one starts, not the next.
            int end = reversed ? td.offsetOf((aheadPiece + segs - 1) % segs) : td.offsetOf((aheadPiece + 1) % segs);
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
            short pieceFlags = flagValues[aheadPiece];
            int k1;
            int k2;
            if ((pieceFlags & 1) != 0) {
                switch (this.canvas.getTrackType()) {
                    case 1:
                        this.queueEntry(302, true, q1, rightBias,
                                aheadPiece);
                        this.queueEntry(302, true, q3, outerRight,
                                aheadPiece);
                        break;
                    case 2:
                        k1 = 302;
                        k2 = 303;
                        this.queueEntry(302, true, base, outerRight,
                                aheadPiece);
                        this.queueEntry(303, true, q1, rightBias,
                                aheadPiece);
                        // Odd segments swap the kinds at the middle and three-quarter points.
                        if ((aheadPiece & 1) != 0) {
                            k1 = 304;
                            k2 = 302;
                        }

                        this.queueEntry(k1, true, mid, outerRight,
                                aheadPiece);
                        this.queueEntry(k2, true, q3, rightBias,
                                aheadPiece);
                        break;
                    default:
                }
            }

            if ((pieceFlags & 2) != 0) {
                switch (this.canvas.getTrackType()) {
                    case 0: {
                        // Even segments place all four on the outer side, odd ones on the mirrored
                        // side.
                        int opp = (aheadPiece & 1) == 0 ? outerLeft : leftBias;
                        this.queueEntry(315, true, base, opp, aheadPiece);
                        this.queueEntry(315, true, q1, opp, aheadPiece);
                        this.queueEntry(315, true, mid, opp, aheadPiece);
                        this.queueEntry(315, true, q3, opp, aheadPiece);
                        break;
                    }
                    case 1: this.queueRing(315, 315, q1 - 78643, mid - 78643, q3 - 78643, leftBias, outerLeft, aheadPiece); break;
                    case 2: this.queueRing(305, 305, q1 - 78643, mid - 78643, q3 - 78643, leftBias, outerLeft, aheadPiece); break;
                }
            }

            if ((pieceFlags & 4) != 0) {
                byte carClass = this.canvas.getTrackType();
                if (carClass == 2 || carClass == 1) {
                    int position = base;

                    // Eight entries, one every 65536 from base+65536 to base+524288.
                    for (int k = 0; k < 8; ++k) {
                        position += 65536;
                        this.queueEntry(312, true, position, leftBias, aheadPiece);
                    }
                }
            }

            if ((pieceFlags & 8) != 0) {
                k1 = 301;
                switch (this.canvas.getTrackType()) {
                    case 0: k1 = 318; break;
                    case 1: k1 = 319; break;
                    case 2: k1 = 317; break;
                }

                this.queueEntry(k1, false, base,
                        leftBias, aheadPiece);
                this.queueEntry(k1, false, q3, outerLeft, aheadPiece);
                if ((aheadPiece & 1) == 0) {
                    this.queueEntry(k1, false, q1, outerLeft, aheadPiece);
                    this.queueEntry(k1, false, mid,
                            leftBias, aheadPiece);
                }

                // The middle entry is queued again when aheadPiece is not a multiple of 4, and twice on
                // segments that are even but not multiples of 4.
                if ((aheadPiece & 3) != 0) {
                    this.queueEntry(k1, false, mid, leftBias, aheadPiece);
                }
            }

            if ((pieceFlags & 0x10) != 0) {
                if (this.canvas.getTrackType() == 0) {
                    // Segment parity swaps which side gets each kind, so consecutive segments
                    // alternate.
                    if ((aheadPiece & 1) == 0) {
                        this.queueEntry(309, true, q1, leftBias, aheadPiece);
                        this.queueEntry(310, true, q3, outerLeft, aheadPiece);
                    } else {
                        this.queueEntry(309, true, q1, outerLeft, aheadPiece);
                        this.queueEntry(310, true, q3, leftBias, aheadPiece);
                    }
                } else if ((aheadPiece & 1) == 0) {
                    this.queueEntry(313, true, q1, leftBias, aheadPiece);
                    this.queueEntry(314, true, q3, outerLeft, aheadPiece);
                } else {
                    this.queueEntry(313, true, q1, outerLeft, aheadPiece);
                    this.queueEntry(314, true, q3, leftBias, aheadPiece);
                }
            }

            if ((pieceFlags & 0x20) != 0) {
                if ((aheadPiece & 1) == 0) {
                    this.queueEntry(308, true, q1, leftBias, aheadPiece);
                    this.queueEntry(308, true, q3, outerLeft, aheadPiece);
                } else {
                    this.queueEntry(308, true, q1, outerLeft, aheadPiece);
                    this.queueEntry(308, true, q3, leftBias, aheadPiece);
                }
            }

            if ((pieceFlags & 0x40) != 0) {
                this.queueRing(329, 329, q1 - 78643, mid - 78643, q3 - 78643, leftBias, outerLeft, aheadPiece);
            }

            if (this.mode != 6) {
                int hintPos = -1;
                // -1 means no hint; the first hint wins, the second only applies when its bound is
                // not the track length.
                if (this.startLinePiece == aheadPiece && (this.flags & 2) == 0 && this.player.isFinishArmed()) {
                    hintPos = this.startLine;
                } else if (this.finishLinePiece == aheadPiece && this.finishLine != this.track.getLength()) {
                    hintPos = this.finishLine;
                }
                if (hintPos != -1) {
                    this.queueEntry(320, true, hintPos, 0, aheadPiece);
                }
            }
        }

        this.frontPiece = aheadPiece;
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

    public final void paint(Graphics g) {
        // States 98 and 101 draw nothing.
        switch (this.input.stateId) {
            case 98:
            case 101:
                return;
            default:
                this.input.draw(g, 0, 0, this.canvasWidth, this.canvasHeight);
                // The covering layer stays on top until loadProgress reaches 100.
                if (this.loadProgress < 100) {
                    this.layouts.drawElement(g, 67, 0, 0, this.canvasWidth, this.canvasHeight, 0);
                }

        }
    }

    public final void setInput(int deltaTime, int[] keys) {
        this.input.handleKeys(0, keys);
        if (!this.input.isBusy()) {
            int held = keys[1];
            int pressed = keys[0];
            switch (this.input.stateId) {
                case 97:
                case 98:
                default:
                    break;
                case 102:
                case 118:
                    if (!player.isFinished()) {
                        player.clear();
                        player.setBrakePressed(false);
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
                        if (this.checkInput(held, pressed, 8196, 0) && this.bestLapScore > 1310720 && this.finishFlag > 0 && (this.input.stateId == 102 || this.input.stateId == 118) && !player.isAirborne() && this.canMove()) {
                            player.setBoosting(true);
                            // In mode 7, drifting during state 11 ends that step.
                            if (this.mode == 7 && this.currentState == 11) {
                                this.gameOver = true;
                            }
                        }

                        if (hasBit(16640, held)) {
                            if (player.getSpeed() >> 12 > 0) {
                                this.canvas.requestSound(7);
                            }

                            player.setBrakePressed(true);
                        }

                        if (this.canvas.isRaceMode() && this.player.hasFlag(2097152)) {
                            // In mode 7 a bonus can only be used in its own state: 32 for type 23,
                            // 34 for type 24.
                            if (this.checkInput(held, pressed, 2, 0) && (this.mode != 7 || this.currentState == 32) && this.countX > 0) {
                                // Stock is taken before the spawn, so a spawn that places nothing
                                // still costs one.
                                --this.countX;
                                this.spawnBonus(this.spawnPosition(), 23, false);
                            }

                            if (this.checkInput(held, pressed, 8, 0) && (this.mode != 7 || this.currentState == 34) && this.bombLeft > 0) {
                                --this.bombLeft;
                                this.spawnBonus(this.spawnPosition(), 24, false);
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

    // Mode 0: a key of the mask has just gone down (it was up at the last check of that key).
    // Mode 1: the same, or a soft key is pressed.
    private boolean checkInput(int held, int pressed, int mask, int mode) {
        boolean fresh = (held & mask & ~this.inputLatch) != 0;
        this.inputLatch = this.inputLatch & ~mask | held & mask;
        if (mode == 1) {
            return fresh || pressed != 0;
        }
        return fresh;
    }

  private int labelMode;
  private int displayNumber;
  private int delayCounter7 = -1;
  private int comboBonus;
  private int itemIndex;
  private int selectedIndex7 = 0;
  private short bumpCount;
  private int tickBudget = 2000 << 1;
  private int stateFlags;
  private boolean chargeActive;

  private static final int SIN_FULL = 63;

  private int lane;

  private static void separateBodies(final Body first, final int gap,
      final int sizeA, final Body second, final int sizeB,
      final boolean forward) {
    final int target = forward ? gap + sizeA + sizeB : gap - sizeA - sizeB;
    // Both scalars are 16.16 fixed point (65536 = 1.0). The push is 10.0 times the momentum
    // difference times about 0.205, capped at 10.0 once the difference reaches about 4.88; a
    // difference of 2.0 gives roughly 4.1.
    final int push = MathUtil.multiply(655360,
        Math.min(65536,
            MathUtil.multiply(Math.abs(first.getSpin() - second.getSpin()),
                13429)));
    if (forward) {
      first.setMaxBound(gap);
      second.setMinBound(target);
      second.addImpulse(push);
    } else {
      first.setMinBound(gap);
      second.setMaxBound(target);
      second.addImpulse(-push);
    }
    // Bodies closer along the track than a quarter of their combined lengths are also pushed
    // sideways, so their lateral gap becomes 1.5 times (sizeA + sizeB).
    if (first.trackDistanceTo(second) < ((first.getLength() + second.getLength()) >> 2)) {
      final int pos1 = first.getLateral();
      final int pos2 = second.getTargetLateral();
      final int extra1 = MathUtil.multiply(sizeA, 98304);
      final int extra2 = MathUtil.multiply(sizeB, 98304);
      if (forward && pos1 + extra1 > pos2 - extra2) {
        second.setTargetLateral(pos1 + extra1 + extra2);
      } else if (!forward && pos1 - extra1 < pos2 + extra2) {
        second.setTargetLateral(pos1 - extra1 - extra2);
      }
    }
  }

  /**
   * At least one body must be collidable, and they must be within 1.2 along the track and 0.7
   * sideways.
   */
  private static boolean canCollide(final Body first, final Body second) {
    if (!first.isCollidable() && !second.isCollidable()) {
      return false;
    }
    if (Math.abs(first.trackDistanceTo(second)) > 78643) {
      return false;
    }
    if (Math.abs(first.lateralDistanceTo(second)) > 45875) {
      return false;
    }
    return true;
  }

  /**
   * Same test as canCollide but with a wider window (3.0 along, 2.0 sideways), and null bodies
   * never match.
   */
  private static boolean isNearby(final Body first, final Body second) {
    if (first == null || second == null) {
      return false;
    }
    if (!first.isCollidable() && !second.isCollidable()) {
      return false;
    }
    if (Math.abs(first.trackDistanceTo(second)) > 0x30000) {
      return false;
    }
    if (Math.abs(first.lateralDistanceTo(second)) > 0x20000) {
      return false;
    }
    return true;
  }

  private static void balanceHeights(final Body first, final Body second) {
    final int h1 = first.getLateral();
    final int h2 = second.getLateral();
    int delta = second.getSpeed();
    if (!Body.isSameDirection(first, second)) {
      delta -= first.getSpeed();
    }
    // The closing speed is capped at 0x96000 (9.375), so surge runs up to 1.0 and the nudge up to
    // 3.5. A negative delta reverses the nudge.
    final int surge = MathUtil.divide(Math.min(delta, 0x96000), 0x96000);
    final int step = MathUtil.multiply(229376, surge);
    // The nudge moves first toward second's lateral position. Equal positions get no nudge, but
    // the state is still reset below.
    if (h1 > h2) {
      first.addImpulse(-step);
    } else if (h1 < h2) {
      first.addImpulse(step);
    }
    first.setState(0, 0);
  }

  private void clampPair(final Body first, final Body second) {
    first.setColliding(true);
    second.setColliding(true);
    final int ratio = canvas.getCollisionFactor(second.getType());
    // rest is the share of speed the hitter keeps. With ratio 0.25 and speed 8.0, s1 is 6.0 and s2
    // is 6.6 (1.1 times s1). With ratio 0, bonus is 0, so second's speed becomes 0.
    final int rest = 65536 - ratio;
    final int bonus = ratio > 0 ? 72089 : 0;
    final Body player = this.player;
    if (first == player) {
      triggerShake();
      chargeActive = false;
    }
    final int speed = first.getSpeed();
    // The player hitting a body flagged 0x80000000 keeps its full speed.
    final int s1 = (first == player && second.hasFlag(0x80000000)) ? speed : Math.max(0, MathUtil.multiply(
        speed, rest));
    final int s2 = Math.max(0, MathUtil.multiply(s1, bonus));
    first.setSpeed(s1);
    second.setSpeed(s2);
    if (ratio > 32768) {
      first.setState(6, 1);
    }
    if (ratio > 0) {
      second.onHit();
    }
  }


  private void addElapsed(final int time) {
    if (time == 0) {
      return;
    }
    // While a sequence is already running, the new time is added to the current selection rather
    // than replacing it.
    if (4 == labelMode && attemptCount != 0) {
      beginSequence(displayNumber + time);
    } else {
      beginSequence(time);
    }
    angleOffset += time;
  }

  private final void fillBounds() {
    boundsBuffer[2] = canvasWidth;
    boundsBuffer[3] = 0;
    boundsBuffer[0] = canvasWidth;
    // boundsBuffer[3] must be set before this line, because boundsBuffer[1] is derived from it.
    boundsBuffer[1] = canvasHeight - boundsBuffer[3];
    texts.resetCache();
  }

  private final void setFlags(int flags) {
    // -1 stands for all bits except 0x200000 and 0x200. Bit 0x200 is kept when boardBase is 512.
    if (flags == -1) {
      flags &= 0xffdffdff | boardBase;
    }
    stateFlags |= flags;
  }

  private final void clearFlags(final int flags) {
    stateFlags &= ~flags;
  }

  private final void handleKeyInput(final int delta) {
    final int key = input.stateId;
    // States 97, 99, 103 and 120 replace the flags outright and skip the per-frame updates. State
    // 100 adds 0x20000 and then continues.
    switch (key) {
      case 97:
        stateFlags = 0;
        setFlags(0x40000);
        return;
      case 100:
        setFlags(0x20000);
        break;
      case 99:
        stateFlags = 0;
        setFlags(0x60000);
        return;
      case 103:
        stateFlags = 0;
        setFlags(0x20000);
        return;
      case 120:
        stateFlags = 0;
        return;
    }
    setFlags(16);
    if ((key == 102 || key == 100) && mode != 7) {
      setFlags(1);
    }
    // Timers advance only outside the states isPausedState lists. That call also stops the music on
    // its first match.
    if (!isPausedState()) {
      tickBudget -= delta;
      // tickBudget wraps with a period of 4000, so it stays in 0..3999 for any delta up to 4000.
      if (tickBudget < 0) {
        tickBudget += 4000;
      }
      if (attemptCount != 0) {
        if (attemptCount == 2) {
          final int banner = bannerValue;
          int next;
          final int found;
          // The banner advances by delta but stops at the end time of layout element 36, its
          // value 0. Reaching it ends the sequence by clearing attemptCount.
          if ((found = layouts.getElementValue(36, 0)) <= banner + delta) {
            next = found;
            attemptCount = 0;
          } else {
            next = banner + delta;
          }
          bannerValue = next;
        }
      }
    }
    switch (mode) {
      case 7: {
        boardBase = 0;
        if (currentState > 0) {
          setFlags(0x80000);
        } else {
          clearFlags(0x80000);
        }
        if (mode == 7) {
          clearFlags(0x100000);
        }
        break;
      }
      default:
        boardBase = 512;
        setFlags(boardBase);
        break;
    }
    clearFlags(2);
    if (player != null) {
      setFlags(4);
    }
  }

  private TextBuffer buildRankText() {
    final TextRenderer renderable = this.texts;
    final TextBuffer text = renderable.nextBuffer();
    // Rank is 0-based. After adding 1 it is clamped to 1..racerCount.
    int index = player.getRank() + 1;
    final int count = racerCount;
    index = Math.min(Math.max(index, 1), count);
    // Each obtain must be paired with the release below.
    final int[] params = ArrayPool.getInstance()
        .obtain(2);
    params[0] = index;
    params[1] = count;
    renderable.formatTemplate(text, renderable.obtainBuffer(392), params);
    ArrayPool.getInstance().release();
    return text;
  }

  private TextBuffer buildLapText() {
    final TextRenderer renderable = this.texts;
    final TextBuffer text = renderable.nextBuffer();
    // Lap is shown 1-based, clamped to 1..columnCount.
    int index = player.getLap() + 1;
    final byte count = columnCount;
    index = Math.min(Math.max(index, 1), count);
    final int[] params = ArrayPool.getInstance()
        .obtain(2);
    params[0] = index;
    params[1] = count;
    renderable.formatTemplate(text, renderable.obtainBuffer(391), params);
    ArrayPool.getInstance().release();
    return text;
  }

  /**
   * Returns true for the states in which the race timers are not advanced.
   */
  private boolean isPausedState() {
    switch (input.stateId) {
      case 106:
      case 107:
      case 108:
      case 122:
      case 123:
      case 124:
      case 125:
        // pitRequested is never cleared in this class, so the music is stopped at most once.
        if (!pitRequested) {
          canvas.stopSongNow();
          pitRequested = true;
        }
        return true;
      case 117:
        return true;
      default:
        return false;
    }
  }

  private final void drawPowerBar(final Graphics graphics, final int x, final int y) {
    // While rampDelay is positive the bar blinks: hidden for 1..199, shown for 200..399, and so
    // on.
    if (rampDelay > 0 && rampDelay / 200 % 2 == 0) {
      return;
    }
    if (finishFlag > 0) {
      // With 16.16 values, a bestLapScore of 3276800 (50.0) gives 0.5, times 10.0, shifted down to
      // 5 lit segments. A negative result draws nothing.
      final int filled = MathUtil.multiply(655360,
          MathUtil.divide(bestLapScore, 6553600))
          >> 16;
      if (filled >= 0) {
        for (int i = 0; i < filled; i++) {
          graphics.setColor(0xff8844);
          graphics.fillRect(x + i * 6, y, 5, 3);
        }
        for (int i = filled; i < 10; i++) {
          graphics.setColor(0x444444);
          graphics.fillRect(x + i * 6, y, 5, 3);
        }
      }
    }
  }
  private void queueMessage(final TextBuffer message, final boolean brief) {
    // A flash message still showing (landedCount > 0) blocks queued text, which is then dropped.
    if (landedCount <= 0) {
      headerText.setLength(0);
      headerText.append(message);
      hudTimer = brief ? 750 : 3000;
    }
  }

  public final void queueDelay(final int textId) {
    showText(textId, false, false);
  }

  private void showText(final int textId, final boolean flash,
      final boolean brief) {
    final TextBuffer text = texts.nextBuffer();
    texts.appendFromBuffer(textId);
    if (flash) {
      footerText.setLength(0);
      footerText.append(text);
      // Clearing hudTimer hides any queued message while the flash shows.
      landedCount = brief ? 750 : 3000;
      hudTimer = 0;
    }  else {
      queueMessage(text, brief);
    }
  }

  private final int sumCameraSpeeds() {
    int sum = 0;
    // Negative entries count as 0. An empty array sums to 0.
    for (int i = 0; i < cameraSpeeds.length; i++) {
      sum += cameraSpeeds[i] > 0 ? cameraSpeeds[i] : 0;
    }
    return sum;
  }

  private final void drawList(final Graphics graphics, final int x, final int y) {
    for (int i = 0; i < racerCount; i++) {
      if (i == player.getRank()) {
        // The player's row uses the frame 4 past its rank. Rows are 10 pixels apart.
        Renderer.drawFrame(graphics, 334, i + 4, x, y + i * 10);
      } else {
        Renderer.drawFrame(graphics, 334, i, x, y + i * 10);
      }
    }
  }

  private final void beginSequence(final int selection) {
    displayNumber = selection;
    labelMode = 4;
    // attemptCount 2 marks the banner as scrolling. handleKeyInput advances it from 0.
    attemptCount = 2;
    bannerValue = 0;
  }
  private void buildShapes() {
    final boolean pointToPoint = (flags & 2) != 0;
    final TrackData map = track;
    // There is one polygon for the track outline, plus a start bar unless mode is 6, plus a finish
    // bar on point-to-point tracks. For example, a looped track in mode 6 gets one polygon.
    int k = 2 + (pointToPoint ? 1 : 0);
    if (mode == 6) {
      k -= 1;
    }
    final short[][] polygons = new short[k][];
    final int[] colors = new int[k];
    final int[] point = scratchA;
    final int[] tangent = scratchB;
    int j = 0;
    final int i = 0;
    final int count = map.getPointCount();
    // Points are stored as x,z pairs in whole units. A looped track gets one extra pair so that
    // the outline closes on its first point.
    polygons[i] = new short[(count + (pointToPoint ? 0 : 1)) << 1];
    // The second array holds one colour per polygon.
    colors[i] = 0xcccccc;
    int index = 0;
    for (int boundary = 0; boundary < count; boundary++) {
      map.evaluate(map.pointAt(boundary), point, null,
          null);
      polygons[i][index] = (short) (point[0] >> 16);
      polygons[i][index + 1] = (short) (point[2] >> 16);
      index += 2;
    }
    if (!pointToPoint) {
      polygons[i][index] = polygons[i][0];
      polygons[i][index + 1] = polygons[i][1];
    }
    j++;
    if (mode != 6) {
      polygons[j] = new short[4];
      colors[j] = 0xffffff;
      map.evaluate(startLine, point, tangent, null);
      MathUtil.normalize(tangent);
      // The bar runs across the track, perpendicular to its tangent, 3.5 units to each side of the
      // centre.
      polygons[j][0] = (short) ((point[0]
          + MathUtil.multiply(tangent[2], -229376)) >> 16);
      polygons[j][1] = (short) ((point[2]
          - MathUtil.multiply(tangent[0], -229376)) >> 16);
      polygons[j][2] = (short) ((point[0]
          + MathUtil.multiply(tangent[2], 229376)) >> 16);
      polygons[j][3] = (short) ((point[2]
          - MathUtil.multiply(tangent[0], 229376)) >> 16);
      j++;
    }
    if (pointToPoint) {
      polygons[j] = new short[4];
      colors[j] = 0xffffff;
      map.evaluate(finishLine, point, tangent, null);
      MathUtil.normalize(tangent);
      polygons[j][0] = (short) ((point[0]
          + MathUtil.multiply(tangent[2], -229376)) >> 16);
      polygons[j][1] = (short) ((point[2]
          - MathUtil.multiply(tangent[0], -229376)) >> 16);
      polygons[j][2] = (short) ((point[0]
          + MathUtil.multiply(tangent[2], 229376)) >> 16);
      polygons[j][3] = (short) ((point[2]
          - MathUtil.multiply(tangent[0], 229376)) >> 16);
    }
    hudLayer = new ShapeSet();
    hudLayer.setPolygons(polygons, colors);
    scheduler = new Transform();
    // Every body must be non-null. Body shapes are added after the track polygons and start
    // hidden.
    for (int index2 = 0; index2 < bodies.length; index2++) {
      final ShapeSet shape = bodies[index2].getShape();
      hudLayer.add(shape);
      shape.reset();
      shape.setVisible(false);
    }
  }
  private void setActive(final boolean active) {
    if (this.active == active) {
      return;
    }
    this.active = active;
  }
  private final void computeScreenPos(final int[] outXY, final Body body) {
    outXY[0] = body.getScreenX();
    final int model = body.getModel();
    // The label sits 3 pixels above the body's current animation frame.
    final int gap = 3
        + Renderer.getFrameHeight(canvas.getTireA(model),
            bucketSpeed(body.getDistance()));
    outXY[1] = body.getScreenY() - gap;
  }
  private final void drawLabel(final Graphics graphics, final Body body) {
    final int[] xy = scratchA;
    if (body == focusBody) {
      computeLabelPos(xy, body);
    } else {
      computeScreenPos(xy, body);
    }
    final int x = xy[0];
    final int y = xy[1];
    Renderer.drawFrame(graphics, 299, 0, x, y);
    // Mode 7 shows the marker without a rank number.
    if (mode != 7) {
      final int num = body.getRank() + 1;
      final TextBuffer text = texts.nextBuffer();
      canvas.formatInt(num, false, text);
      texts.drawText(text, 2, x, y - 2, 33);
    }
  }
  private void computeLabelPos(final int[] outXY, final Body body) {
    final int bottomY = canvasHeight - Renderer.getFrameHeight(299, 0);
    final int dx = body.getLateral() - player.getLateral();
    // dx is scaled by half of sinTable[63] and rounded to whole pixels, then clamped to
    // 0..screenWidth-1.
    final int scaled = MathUtil.multiply(sinTable[SIN_FULL] << 15, dx)
        + (1 << 15) >> 16;
    int x;
    if ((x = (screenWidth >> 1) + scaled) < 0) {
      x = 0;
    } else if (x >= 0 + screenWidth) {
      x = 0 + screenWidth - 1;
    }
    // A body less than 0.8 (52428) behind the player, or ahead of it, keeps its sprite position.
    // Farther back, the label is pinned to the bottom edge.
    if (player.getTrackPosition() - body.getTrackPosition() < 52428) {
      computeScreenPos(outXY, body);
      return;
    }
    outXY[0] = x;
    outXY[1] = bottomY;
  }
  private void drawNamedLabel(final Graphics graphics, final Body body) {
    final int[] xy = scratchA;
    if (body == focusBody) {
      computeLabelPos(xy, body);
    } else {
      computeScreenPos(xy, body);
    }
    final int x = xy[0];
    final int y = xy[1];
    Renderer.drawFrame(graphics, 299, 0, x, y);
    // The shift divides by 4096, so 0x50000 displays as 80.
    final int value = body.getSpeed() >> 12;
    final TextBuffer text = texts.nextBuffer();
    canvas.formatInt(value, false, text);
    text.append(" ");
    text.append(buildLabel(172));
    texts.drawText(text, 2, x, y - 2, 33);
  }
  private void drawPanel(final Graphics graphics, final Body body) {
    final int[] xy = scratchC;
    if (body == focusBody || body == leftBody) {
      computeLabelPos(xy, body);
    } else {
      computeScreenPos(xy, body);
    }
    final int x = xy[0];
    final int y = xy[1];
    // The first call only starts the animation and draws nothing that frame.
    if (firstEntry.isActive()) {
      firstEntry.draw(graphics, x, y);
    } else {
      firstEntry.setAnimation(330, 4);
    }
  }
  private byte findZoneAt(final int x, final int y, final int level) {
    // Edges are inclusive and the first matching zone wins. -1 means no zone; columns must not
    // exceed trackPieces.length.
    for (byte i = 0; i < columns; i++) {
      final Zone zone = trackPieces[i];
      final boolean hit = x >= zone.minX && x <= zone.maxX && y >= zone.minZ
          && y <= zone.maxZ;
      if (hit) {
        return i;
      }
    }
    return -1;
  }
  public final Body getPlayer() {
    return player;
  }
  public final TrackData getMap() {
    return track;
  }
  public final void bumpCounter() {
    bumpCount++;
    applyAction(5, 0);
  }
  public final void onFire() {
    applyAction(7, 0);
    if (mode == 6) {
      delayTimer = 1500;
      // Each fire in mode 6 resets the delay, draws a new cooldown between 1000 and 5000, and
      // raises the combo.
      boostCooldown = canvas.randomInRange(1000, 5000);
      comboBonus++;
      return;
    }
    if (mode == 7) {
      endGame();
      return;
    }
    input.enterState(103);
  }
  private void finishCharge() {
    if (!input.isBusy()) {
      canvas.stopSongNow();
      input.changeState(0, 6);
    }
  }
  private void chooseAnimation() {
    if (canAdvance()) {
      input.enterState(103);
    } else {
      input.enterState(104);
    }
    if (mode == 7) {
      return;
    }
    if (chargeActive) {
      canvas.tryUnlock(1 << 14);
    }
    if (focusBody != null && !canvas.isUnlockedFlag(1 << 6)
        && getTierIndex() == 3) {
      // |offset| divided by speed, shifted down 6 bits, is recorded as progress only when
      // positive.
      final int scale = MathUtil.divide(Math.abs(focusBody.getOffset()),
          focusBody.getSpeed())
          >> 6;
      if (scale > 0) {
        canvas.tryAchievement(1 << 6, scale);
      }
    }
    switch (getTierIndex()) {
      case 1:
        showText(438, true, false);
        break;
      case 2:
        showText(437, true, false);
        break;
      case 3:
        showText(436, true, false);
        break;
      default:
        showText(418 + 10, true, false);
        break;
    }
  }

  private final void handleStateChange() {
    switch (input.stateId) {
      case 97:
        input.enterState(101);
        fireHeld = false;
        return;
      case 99:
        // Modes 4 to 7 go straight to 102. Other modes pass through 100 first.
        if (mode == 7) {
        } else if (mode == 5) {
        } else if (mode != 4) {
          if (mode == 6) {
          } else {
            input.enterState(100);
            return;
          }
        }
        if (mode == 6) {
          // The limit is in seconds. A limit of 0 falls back to 240000 ms.
          itemIndex =
              canvas.getEventTimeLimit(canvas.getSelectedEvent()) * 1000;
          if (itemIndex == 0) {
            itemIndex = 240000;
          }
        }
        input.enterState(102);
        return;
      case 100:
        input.enterState(102);
        return;
      case 103:
      case 104:
      case 105:
        if (mode == 7) {
          if (GameCanvas.isTutorialDone()) {
            finishCharge();
            return;
          }
          canvas.stopSongNow();
          canvas.setRaceMode(true);
          canvas.startEvent(24);
          return;
        }
        // Outside mode 7, state 108 follows when another race remains, otherwise state 107.
        if (canvas.hasNextRace()) {
          input.enterState(108);
          return;
        }
        input.enterState(107);
        return;
    }
  }

  public final void finishIfReady() {
    if (mode == 7 && currentState == 11 && gameOver) {
      endGame();
    }
  }

  public final boolean isTransitional() {
    if (mode != 7) {
      return false;
    }
    // States 31 to 34 inclusive count as transitional.
    if (currentState >= 31 && currentState < 35) {
      return true;
    }
    return false;
  }

  public final int getTargetOffset() {
    // Integer.MIN_VALUE means there is no active cell.
    return activeCell != null ? activeCell.getLateral() : Integer.MIN_VALUE;
  }

  public final boolean isInBonus() {
    if (mode != 7) {
      return false;
    }
    if (currentState == 32) {
      return true;
    }
    return false;
  }

  public final boolean isInFinale() {
    if (mode != 7) {
      return false;
    }
    if (currentState == 34) {
      return true;
    }
    return false;
  }

  public final void endGame() {
    // Repeated calls are ignored. States 5 and 11 wait 2000 before ending.
    if (finished) {
      return;
    }
    switch (currentState) {
      case 5:
      case 11:
        endDelay = 2000;
        break;
    }
    finished = true;
  }

    private int hitCounter;

    /**
     * Odd states start a step: they play the cue and usually advance stepIndex. Even states only
     * set the wait in endDelay. currentState is written last, so no case sees the new state.
     */
    private final void setState(int state) {
        switch (state) {
        case 1:
            this.stepIndex = 1;
            this.input.enterState(117);
            this.bestLapScore = 6553600;
            break;
        case 2:
            this.endDelay = 2000;
            break;
        case 3:
            this.input.enterState(117);
            this.stepIndex++;
            break;
        case 4:
            this.endDelay = 2000;
            break;
        case 5:
            this.input.enterState(117);
            this.stepIndex++;
            this.finished = false;
            break;
        case 6:
            this.endDelay = 2000;
            break;
        case 7: {
            this.input.enterState(117);
            this.stepIndex++;
            this.finished = false;
            Body player;
            int pos = (player = this.player).getTrackPosition();
            TrackData track = player.getTrack();
            int spawnPos = track.wrap(pos + 655360);
            // Three bodies at 10.0, 8.0 and 6.0 ahead of the player, each with spread -52428
            // (about -0.8). Only the first position passes through wrap.
            for (int spread = -52428, n = 3; --n >= 0; spawnPos -= 131072) {
                this.getBody(7, -1, spawnPos, spread);
            }

            this.sortBodies();
            break;
        }
        case 8:
            this.endDelay = 2000;
            break;
        case 9:
            this.input.enterState(117);
            this.stepIndex++;
            this.finished = false;
            break;
        case 10:
            this.endDelay = 2000;
            break;
        case 11:
            this.input.enterState(117);
            this.stepIndex++;
            this.finished = false;
            this.gameOver = false;
            this.bestLapScore = 6553600;
            this.rampDelay = 1000;
            break;
        case 12:
            this.endDelay = 2000;
            break;
        case 13:
            this.input.enterState(117);
            this.stepIndex++;
            this.boostAmount = 786432;
            break;
        case 14: {
            this.endDelay = 2000;
            Body player;
            int pos = (player = this.player).getTrackPosition();
            TrackData track = player.getTrack();
            int spawnPos = track.wrap(pos + 655360);
            this.spawnedBlock = this.spawnBlock(spawnPos);
            break;
        }
        case 15:
            this.input.enterState(117);
            this.stepIndex++;
            break;
        case 16:
            this.endDelay = 4000;
            break;
        case 17:
            this.input.enterState(117);
            this.stepIndex++;
            this.endDelay = 5000;
            break;
        case 18:
            this.endDelay = 2000;
            break;
        case 19:
            this.input.enterState(117);
            this.stepIndex++;
            this.endDelay = 5000;
            break;
        case 20:
            this.endDelay = 2000;
            break;
        case 21: {
            this.input.enterState(117);
            this.stepIndex++;
            Body player;
            int pos = (player = this.player).getTrackPosition();
            TrackData track = player.getTrack();
            int spawnPos = track.wrap(pos + 655360);
            this.spawnBonus(spawnPos, 23, false);
            // The target is 10.0 past the bonus, which itself sits 10.0 ahead, so 20.0 ahead of
            // the player.
            this.progress = track.wrap(spawnPos + 655360);
            break;
        }
        case 22:
            this.endDelay = 2000;
            break;
        case 23:
            this.input.enterState(117);
            break;
        case 24: {
            this.input.enterState(117);
            // Resets the step count to 1 rather than advancing it. The suspect is chosen 40.0
            // ahead.
            this.stepIndex = 1;
            this.endDelay = 5000;
            this.bestLapScore = 0;
            Body player;
            int pos = (player = this.player).getTrackPosition();
            TrackData track = player.getTrack();
            int spawnPos = track.wrap(pos + 2621440);
            this.tutorialSuspect = this.spawnOpponent(spawnPos);
            this.activeCell = null;
            break;
        }
        case 25:
            this.endDelay = 2000;
            break;
        case 26:
            this.input.enterState(117);
            this.stepIndex++;
            break;
        case 27:
            this.endDelay = 2000;
            break;
        case 28:
            this.input.enterState(117);
            this.stepIndex++;
            break;
        case 29:
            this.endDelay = 2000;
            break;
        case 30:
            this.input.enterState(117);
            this.stepIndex++;
            break;
        case 31:
            this.endDelay = 2000;
            break;
        case 32:
            this.input.enterState(117);
            this.stepIndex++;
            this.finished = false;
            break;
        case 33:
            this.endDelay = 2000;
            this.activeCell = null;
            break;
        case 34:
            this.input.enterState(117);
            this.stepIndex++;
            this.finished = false;
            break;
        case 35:
            this.endDelay = 2000;
            this.activeCell = null;
            break;
        case 36:
            this.input.enterState(117);
            this.stepIndex++;
            this.finished = false;
            break;
        case 37:
            this.endDelay = 2000;
            break;
        case 38:
            this.input.enterState(117);
            this.endDelay = 5000;
            break;
        default:
        }

        this.currentState = state;
    }

    private final int getFrameIndex() {
        if (this.mode == 7) {
            // Each odd state shares a frame with the even state after it; 23 and 38 have their
            // own. Unknown states give -1.
            switch (this.currentState) {
            case 1:
            case 2:
                return 249;
            case 3:
            case 4:
                return 250;
            case 5:
            case 6:
                return 251;
            case 7:
            case 8:
                return 252;
            case 9:
            case 10:
                return 253;
            case 11:
            case 12:
                return 254;
            case 13:
            case 14:
                return 255;
            case 15:
            case 16:
                return 256;
            case 17:
            case 18:
                return 257;
            case 19:
            case 20:
                return 258;
            case 21:
            case 22:
                return 259;
            case 23:
                return 260;
            case 24:
            case 25:
                return 261;
            case 26:
            case 27:
                return 262;
            case 28:
            case 29:
                return 263;
            case 30:
            case 31:
                return 264;
            case 32:
            case 33:
                return 265;
            case 34:
            case 35:
                return 266;
            case 36:
            case 37:
                return 267;
            case 38:
                return 268;
            default:
                return -1;
            }
        } else {
            switch (this.mode) {
            case 0:
                return 271;
            case 1:
                return 272;
            case 2:
                return 276;
            case 3:
                return 277;
            case 4:
                return 274;
            case 5:
                return 273;
            case 6:
                return 275;
            default:
                return -1;
            }
        }
    }

    private byte getLevelCode() {
        int level = 0;
        switch(this.getTierIndex()) {
            // Each tier adds one bit to the code (1, 3, 7), so a higher tier includes the lower
            // ones; no tier gives 0.
            case 1: level = 1; break;
            case 2: level = 3; break;
            case 3: level = 7; break;
        }
        return (byte)level;
    }    

    private boolean canAdvance() {
        // Option 5 is checked before option 4, so it wins when both are set.
        if (canvas.isUnlocked(5))
            return false;
        if (canvas.isUnlocked(4))
            return true;            
        if (getTierIndex() == -1)
            return false;
        if (canvas.isStage4() && this.mode == 6 && this.getTierIndex() < 3)
            return false;
            
        return true;
    }   
       
    private byte getTierIndex() {
        final int mode = this.mode;
        final int rank = this.player.getRank();
        final byte event = canvas.getSelectedEvent();
        final boolean inverted = canvas.isSpecialEvent(event);
        int tier = -1;
        // Tiers count only while offsetY is within 100.0 of its bound: the lower bound when
        // inverted (ignored in mode 6 then), the upper one otherwise.
        if (inverted && (this.offsetY > -6553600 || mode == 6) || !inverted && this.offsetY < 6553600) {
            switch (mode) {
            case 0: case 1: case 2:
                // Rank 0 gets the top tier 3; rank 3 or worse gets none (-1).
                tier = rank == 0 ? 3 : rank == 1 ? 2 : rank == 2 ? 1 : -1;
                break;
            case 3: {
                final int speedSum = this.sumCameraSpeeds();
                final int[] targets = canvas.getEventTargets(canvas.getSelectedEvent());
                // Thresholds are 16.16 and must rise from index 0 to 2. With targets = {5, 10, 20} <<
                // 16, a sum of 12 gives tier 2.
                tier = speedSum >= targets[2] >> 16 ? 3 : speedSum >= targets[1] >> 16 ? 2 : speedSum >= targets[0] >> 16 ? 1 : -1;
                break;
            }
            case 4:
            case 5: {
                // Time is truncated to whole thousands and lower is better. If targets[2] is 60 <<
                // 16, then 60999 becomes 60000, which is at most 60000, so tier 3.
                final int time = this.getRaceTime() / 1000 * 1000;
                final int[] targets = canvas.getEventTargets(canvas.getSelectedEvent());
                tier = time <= (targets[2] >> 16) * 1000 ? 3 : time <= (targets[1] >> 16) * 1000 ? 2 :
                       time <= (targets[0] >> 16) * 1000 ? 1 : -1;
                break;
            }
            case 6: {
                final int[] targets = canvas.getEventTargets(canvas.getSelectedEvent());
                tier = this.comboBonus >= targets[2] >> 16 ? 3 : this.comboBonus >= targets[1] >> 16 ? 2 :
                       this.comboBonus >= targets[0] >> 16 ? 1 : -1;
                break;
            }
            default:
                break;
            }
        }
        
        return (byte)tier;
    }	    

    public final void awardBonus() {
        this.applyAction(3, 0);
    }

    public final void applyAction(int action, int arg) {
        int score = 0;
        int boostGain = 0;
        int msgId = 0;
        int buttonId = 0;
        switch (action) {
        case 1:
            if (this.canvas.isRaceMode()) {
                score -= 10;
                msgId = 423;
            } else {
                boostGain = 655360;
                score += 10;
                msgId = 423;
            }
            break;
        case 2:
            int hitScore = this.canvas.getHitScore(arg);
            if (this.canvas.isRaceMode()) {
                boostGain = 0;
                score = 0 - hitScore;
                msgId = 442;
            } else {
                boostGain = 327680;
                score = hitScore;
                msgId = 443;
            }

            ++this.hitCounter;
            this.canvas.tryAchievement(8388608, 1);
            break;
        case 3:
            if (!this.canvas.isRaceMode()) {
                boostGain = 1310720;
                score += 50;
                msgId = 427;
            } else {
                score -= 50;
                msgId = 445;
            }
            break;
        // A protected player gets nothing, not even the recorded event. Otherwise this falls
        // through into case 6, which scores only outside penalty.
        case 4:
            if (this.player.isProtected()) {
                break;
            }
            if (this.canvas.isRaceMode()) {
                score -= 20;
                msgId = 445;
            }

            this.canvas.tryAchievement(4, 1);
            // fall through
        case 6:
            if (!this.canvas.isRaceMode()) {

                switch (arg) {
                case 0: case 1: case 2: case 6:
                    score += 20;
                    break;
                case 3: case 4: case 5:
                    break;
                case 7:
                    // Arg 7 still sets the message and button, but with score 0 no text is shown.
                    score = 0;
                }
				msgId = 441;
				buttonId = 1;
            } 
            break;
        case 5:
            if (!this.canvas.isRaceMode()) {
                boostGain = 3276800;
                score += 500;
                msgId = 429;
            } else {
                score -= 500;
                msgId = 445;
            }
            break;
        case 7:
            // Outside penalty this only records the event; in penalty it grants a full 100.0 boost
            // with no score.
            if (this.canvas.isRaceMode()) {
                score = 0;
                boostGain += 6553600;
                msgId = 420;
            }

            this.canvas.tryAchievement(1024, 1);
        }

        if (boostGain != 0) {
            if (this.canvas.isTimed()) {
                // Scaling happens before the canMove check and the cap, so a scaled value is still
                // capped at 100.0.
                boostGain = MathUtil.multiply(boostGain, ServerRequest.getBoosterValue(1, 2, 98304));
            }

            if (!this.canMove()) {
                boostGain = 0;
            }

            // The total is capped at 6553600 (100.0), but boostAmount drops by the full boostGain
            // even when the cap swallows part of it.
            int newBoost = this.bestLapScore + boostGain;
            this.boostAmount -= boostGain;
            if (newBoost > 6553600) {
                newBoost = 6553600;
            }

            if (newBoost != this.bestLapScore) {
                this.rampDelay = 1000;
                this.bestLapScore = newBoost;
            }

            // With a boost but no score the message goes out as a command. With a score it is
            // shown as text below, so each action gets at most one of the two.
            if (score == 0) {
                this.showText(msgId, true, false);
            }
        }

        if (score != 0) {
            // On the third attempt, car hits (buttonId set) still score but put up no text.
            if (this.attemptCount == 2 && buttonId != 0) {
                this.addElapsed(score);
			} else {
				this.addElapsed(score);
				if (msgId != 0) {
					this.currentText = new TextBuffer("\\0");
					this.currentText = this.currentText.withArgument(GameCanvas.getTextStatic(msgId));
				}
			}
        }

    }

    private final int getRaceTime() {
        Body player = this.player;
        int time;
        switch (this.mode) {
        case 2:
            // On lap 0 only the running lap counts; once finished, only the total; otherwise the
            // total plus the running lap.
            if (player.getLap() == 0) {
                time = player.getLapTime();
                break;
            } else if (player.isFinished()) {
                time = player.getTotalTime();
                break;
            }
            // fall through
        default:
            time = player.getTotalTime() + player.getLapTime();
        }

        return time;
    }

	private void drawSegment(Graphics graphics, Image image, int stripIndex, int coord1,
		int i, int phase, int tableSize, int stepSize, int[] curveTable) {
		int pos = stepSize + i;
		// Wraps at most once, so stepSize + i must stay below twice tableSize.
		if (pos > tableSize) {
			pos -= tableSize;
		}

		int x = phase + curveTable[stripIndex];
		short srcX = 0;
		++this.driftLevel;
		int prev = this.prevRegion;
		int region;
		int destX;
		short clip;
		// odd 16.16 phase draws the mirrored strip
		if ((pos >> 16 & 1) == 0) {
			region = this.groundShadeColor;
			destX = x - laneTable[stripIndex];
			clip = sinTable[stripIndex];
		} else {
			int mirrored = 63 - stripIndex;
			region = this.groundColor;
			destX = x - curveIndexTable[stripIndex];
			srcX = sinTable[mirrored];
			clip = cosTable[stripIndex];
			stripIndex = mirrored;
		}

		// A non-positive width draws nothing, but region tracking below still runs for this row.
		if (clip > 0) {
			// Anchor 20 is TOP | LEFT; a source height of 1 copies a single row.
			graphics.drawRegion(image, srcX, stripIndex, clip, 1, 0, destX, coord1, 20);
		}

		int[] pathTable;
		// On the first call the -1 sentinel at index 1 takes this row as the first start; after
		// that each region change closes a triple (region, start row, row count) and writes the
		// next triple's start row at base + 4 ahead of time. The array must hold 3 * (mappedValue
		// + 1) + 2 slots.
		if ((pathTable = this.paletteBuffer)[1] == -1) {
			pathTable[1] = coord1;
		} else if (region != prev) {
			int base = this.mappedValue * 3;
			pathTable[base] = prev;
			pathTable[base + 2] = this.driftLevel;
			pathTable[base + 1 + 3] = coord1;
			this.driftLevel = 0;
			++this.mappedValue;
		}

		this.prevRegion = region;
	}

    private void fillTrail(int column, int rowY, int scrollX, int nearLimit,
        int farLimit, int occluder, int trackPos, int[] columnOffsets) {
        int start;
        // The walk resumes from where the previous call stopped and goes backwards through sortedBodies
        // with wraparound, stopping after one full lap.
        int idx = start = this.comboCount;
        int sinScaled = sinTable[column] << 15;
		int off = columnOffsets[column];
		int distance;
		// Nothing is placed unless the first body is nearer than limits[0]. The walk then runs
		// only while the distance is in (nearLimit, farLimit].
		if ((distance = this.ringDistance(trackPos, sortedBodies[start].getTrackPosition())) < this.limits[0]) {
			for (; distance > nearLimit && distance <= farLimit; distance = this.ringDistance(trackPos, sortedBodies[idx].getTrackPosition())) {
				Body body;
				// Inactive bodies are skipped but still move the walk on.
				if ((body = sortedBodies[idx]).isActive()) {
					body.setScreenX(scrollX + 
						(MathUtil.multiply(MathUtil.multiply(body.getLateral(), sinScaled), 52428) >> 16) + off);
					body.setScreenY(rowY);
					body.setDistance(distance);
					body.setHeight(occluder);
				}

				if (--idx < 0) {
					idx+= sortedBodies.length;
				}

				if (start == idx) {
					break;
				}
			}
		}

		this.comboCount = idx;
	}

    private int bucketDistance(int a2) {
		// Nine buckets, symmetric around 0, need speedBand1 <= speedBand2 <= speedBand3 <=
		// speedBand4. Negative sides use < and positive sides use <=, so exactly -speedBand1 still
		// lands in 4.
		return a2 < -speedBand4 ? 0 : (a2 < -speedBand3 ? 1 :
			   (a2 < -speedBand2 ? 2 : (a2 < -speedBand1 ? 3 :
									   (a2 <= speedBand1 ? 4 :
									   (a2 <= speedBand2 ? 5 : (a2 <= speedBand3 ? 6 :
															   (a2 <= speedBand4 ? 7 : 8)))))));
	}

	private static int bucketSpeed(int num) {
        // Larger values give lower buckets, 0 to 7; anything at or below 61800 is 7.
        return num > 394723 ? 0 : (num > 274006 ? 1 :
            (num > 202309 ? 2 : (num > 153288 ? 3 :
                (num > 116523 ? 4 : (num > 86966 ? 5 : (num > 61800 ? 6 : 7))))));
    }

    private int interpolatePosition() {
        TrackData trackData = this.track;
        int pos = this.player.getTrackPosition();
        int seg = trackData.indexOf(pos);
		int[] curve = this.curveValues;
		int next;
		int nSeg;
		if ((next = seg + 1) == trackData.getPointCount()) {
			nSeg = trackData.getLength();
		} else {
			nSeg = trackData.pointAt(next);
		}
        int end;
        // In the last 5.0 before the next segment the value blends linearly toward the next curve
        // entry. At 2.0 left, 0.6 of the step is added. The last segment blends toward curve[0].
        if ((end = nSeg - pos) <= 327680) {
            int segLen;
            if (seg == trackData.getPointCount() - 1) {
                segLen = curve[0] - curve[seg];
            } else {
                segLen = curve[next] - curve[seg];
            }
            
            end = MathUtil.multiply(segLen, MathUtil.divide(327680 - end, 327680));

            return curve[seg] + end;
        } else {
            return curve[seg];
        }
    }

    private int ringDistance(int from, int to) {
		int d;
		// Forward distance around the loop. With length 1000, from 900 to 100 gives 200. Inputs
		// must lie in [0, length).
		if ((d = to - from) < 0) {
			d += this.track.getLength();
		}

		return d;
    }

    private void markDirty() {
        // fireHeld latches, so the cue plays once at most. Mode 7, completed modes, and mode 6 in
        // strict mode never set it.
        if (this.mode != 7 && !this.canvas.hasLapTimeForType(this.mode) && !this.fireHeld) {
            if (this.mode != 6 || !this.canvas.isStage4()) {
                this.fireHeld = true;
                this.input.enterState(117);
            }
        }
    }

    private int lapIndex;
    private int penalty;
    private int bumps;
    private int boostLevel;
    private boolean raceDone;

    /**
     * Dispatches numeric commands. Command 101 sets up a full round: grid, rivals, obstacles,
     * pickups, speeds and gears.
     */
    public final void handleCommand(int cmd) {
        // Flushes before every command, including 98, which otherwise does nothing.
        layouts.resetClock();
        switch (cmd) {
            // Drops the per-round arrays and the replay, then lets the menu's images go.
            case 97:
                {
                    // Loading starts again from its first step (a step outside 0..13 restarts it)
                    // and from the first asset.
                    this.loadStep = -1;
                    this.loadProgress = 0;
                    this.loadIndex = 0;
                    this.loadDelay = 0;
                    this.cellStates = null;
                    this.hitIdsA = null;
                    this.cellY = null;
                    this.colOffsets = null;
                    this.rowOffsets = null;
                    if (this.replay != null) {
                        this.replay = null;
                    }
                    this.canvas.setRefreshDelayed(true);
                    this.canvas.unloadGroups(2);
                    return;
                }
            case 98:
                return;
            case 99:
                // Acts only when an exit was requested on screen 100. Clearing the request makes
                // it fire once. Setting exitRequested makes mapKeyAction return -1 for the posted
                // key 122.
                if (mirrored && loadProgress == 100) {
                    mirrored = false;
                    exitRequested = true;
                    input.enterState(122);
                    return;
                }
                break;
            case 100:
                for (int i = this.bodies.length - 1; i >= 0; i--) {
                    this.bodies[i].setStopped(false);
                }
                // Starts the start sequence at stage 0, with every tile set moving again.
                animState = 0;
                animProgress = 0;
                animator.setAnimation(298, 16);
                markDirty();
                return;
            case 101:
                {
                    input.enterState(98);
                    // Autoplay is on only when the canvas is neither waiting nor loading.
                    this.canvas.setQueueEnabled(!this.canvas.isStage2() && !this.canvas.isStage1());
                    if (this.canvas.isStage4()) {
                        ServerRequest.useEnergy();
                    }
                    resetRound();
                    this.setStage(0);
                    this.offsetY = 0;
                    this.needleShakeTimer = 0;
                    this.lastPick = -1;
                    this.lapIndex = 0;
                    this.extraCount = 0;
                    this.bonusLevel = 0;
                    this.penalty = 0;
                    this.rewardBonus = 0;
                    Body[] bodies = this.bodies;
                    // Walks a fixed 30 entries, so bodies must hold at least 30 bodies.
                    for (int i = 0; i < 30; i++) {
                        if (bodies[i].isActive()) {
                            bodies[i].reset();
                        }
                    }
                    this.obstacleCount = this.canvas.getTraffic();
                    this.baseSpeed = this.hazardFlags = this.canvas.getWeatherType();
                    this.pushCount = 0;
                    int[] rivalKinds;
                    int rivals = (rivalKinds = this.canvas.getOpponents()).length;
                    int start = this.startLine;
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
                    switch (this.mode) {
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
                    // getBody takes Y before X here and in the rival and extra calls below.
                    // Keep that order when adding calls.
                    this.player = this.getBody(0, -1, playerY, playerX);
                    this.canvas.clearGhosts();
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
                            int group = this.canvas.getSeedBase();
                            // Java binds subtraction tighter than shift, so the divisor is (rivals
                            // - 1) << 16, not rivals - (1 << 16). Rival groups then run in equal
                            // steps from the seed base.
                            int step = MathUtil.divide(this.canvas.getSeedLimit() - group, rivals - 1 << 16);
                            for (int i = 0; i < rivals; i++) {
                                // Each pass fills exactly one slot, and fewer slots are filled
                                // than there are rivals. So the probe below always finds a free
                                // slot and ends.
                                int slot = this.canvas.randomInRange(0, rivals - 1);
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
                            groups[0] = this.canvas.getSeedLimit();
                            kinds[0] = rivalKinds[0];
                        }
                        int gridSlot = 0;
                        int i = 0;
                        while (i < rivals) {
                            if (gridSlot == playerSlot) {
                                gridSlot++;
                            }
                            Body rival;
                            if ((rival = this.getBody(3, kinds[i], gridY[gridSlot], gridX[gridSlot])) != null) {
                                rival.setPace(groups[i]);
                                if (this.mode == 5) {
                                    rival.setStartSpeed(409600);
                                    rival.setMinSpeed(409600);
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
                        if (this.racers == null) {
                            this.racers = new Body[rivals + 1];
                        }
                    }
                    if (this.mode == 4) {
                        // Mode 4 adds one extra body two units (131072) behind the player, at x
                        // 0.8 (52428).
                        Body extra = this.getBody(4, -1, playerY - 131072, 52428);
                        this.bonusLevel++;
                        extra.setState((short) 3);
                        extra.setStartSpeed(655360);
                        extra.setMinSpeed(655360);
                    }
                    TrackData trackData = this.track;
                    this.startLinePiece = trackData.pieceIndexAt(trackData.indexOf(this.startLine));
                    this.finishLinePiece = trackData.pieceIndexAt(trackData.indexOf(this.finishLine));
                    if (this.obstacleCount > 0) {
                        this.difficultyScale = MathUtil.divide(65536, this.obstacleCount);
                        this.hazardTimerA = this.randomDelay();
                        // Distance bounds are 12.0 and 81.25 in 16.16.
                        this.hazardDistA = this.scaledRandom(786432, 5324800);
                        this.hazardTimerB = this.randomDelay();
                        this.hazardDistB = this.scaledRandom(786432, 5324800);
                    } else {
                        // With no obstacles, the limit and remaining count are still forced to 3.
                        this.hazardFlags = 3;
                        this.baseSpeed = 3;
                    }
                    int trackLength = this.finishLine - this.startLine;
                    int pickups;
                    if ((pickups = this.canvas.getPolice() + this.canvas.getObstacles()) > 0) {
                        int spacing;
                        // Pickups are spaced over pickups + 2 intervals, with a spread of plus or
                        // minus a quarter. For example, a length of 1000 with 3 pickups gives
                        // spacing 200, spread 50, range 150 to 250.
                        int spread = (spacing = trackLength / (pickups + 2)) >> 2;
                        this.lowSplit = spacing - spread;
                        this.highSplit = spacing + spread;
                        this.midSplit = this.rawRandom(this.lowSplit, this.highSplit);
                        if (pickups > 0) {
                            // Share of right-side pickups as a 16.16 fraction. For example, 1
                            // right out of 4 gives 16384 (0.25).
                            this.weatherLevel = (this.canvas.getObstacles() << 16) / pickups;
                        } else {
                            this.weatherLevel = 0;
                        }
                    }
                    int[][] table;
                    // The table is allocated once and reused across rounds. Only the first and
                    // last entry of each row is reset to -1. The middle entries keep earlier
                    // values.
                    if ((table = this.gridCells) == null) {
                        table = new int[100][10];
                        this.gridCells = table;
                    }
                    for (int i = 0; i < 100; i++) {
                        table[i][0] = -1;
                        table[i][9] = -1;
                    }
                    this.cursorPos = 0;
                    this.resetTrackIndex();
                    this.elapsedMillis = 0;
                    this.spawnedBlock = null;
                    this.currentState = 0;
                    if (this.cameraSpeeds != null) {
                        GameCanvas.fillInts(this.cameraSpeeds, 0);
                        GameCanvas.fillInts(this.recordedSpeeds, 0);
                    }
                    this.recordedCount = 0;
                    this.countX = this.canvas.getResource();
                    this.bombLeft = this.canvas.getResourceMax();
                    this.lockedBody = null;
                    this.animState = -1;
                    // 6553600 is 100.0 in 16.16.
                    this.bestLapScore = 6553600;
                    this.inBoost = false;
                    this.boostStartCharge = 0;
                    this.untouched = true;
                    this.systemCommand = false;
                    this.introTimer = 0;
                    this.deadline = 1;
                    GameCanvas.clearBooleans(this.markerUsed, false);
                    this.checkpointCount = 0;
                    this.score = 0;
                    this.scoreDisplay = 0;
                    this.timeRemaining = 0;
                    this.idleTime = 0;
                    this.replayFrame = 0;
                    this.canvas.attachReplay(0, this.replay);
                    this.contactSprite.setActive(false);
                    this.overlaySprite.setAnimation(this.overlayFrames[4], 20);
                    this.boostSprite.setActive(false);
                    this.overTiltSprite.setActive(false);
                    this.underTiltSprite.setActive(false);
                    this.fastBoostSprite.setActive(false);
                    if (this.mode == 7 && this.currentState == 9) {
                        this.beginChase();
                    }
                    this.topSpeed = this.canvas.getTopSpeed();
                    int boost = ServerRequest.getBoosterValue(2, 2, 78643);
                    if (this.canvas.isInGameRace()) {
                        this.topSpeed = MathUtil.multiply(this.topSpeed, boost);
                    }
                    // This is computed after the speed boost is applied, so it matches the boosted
                    // top speed. The same boost factor also scales the speed range.
                    this.topSpeedInverse = MathUtil.divide(65536, this.topSpeed);
                    this.accel = this.canvas.getAcceleration();
                    this.speedRange = this.canvas.getHandling();
                    if (this.canvas.isInGameRace()) {
                        this.speedRange = MathUtil.multiply(this.speedRange, boost);
                    }
                    this.brake = this.canvas.getBraking();
                    // 45875 is 0.7 in 16.16.
                    this.accel = MathUtil.multiply(this.accel, 45875);
                    // The speed bands sit at 1, 3, 7 and 11 thirty-seconds of the speed range. For
                    // example, a range of 32000 gives 1000, 3000, 7000 and 11000.
                    int band = this.speedRange >> 5;
                    this.speedBand1 = band;
                    this.speedBand2 = this.speedBand1 + (band << 1);
                    this.speedBand3 = this.speedBand2 + (band << 2);
                    this.speedBand4 = this.speedBand3 + (band << 2);
                    int[] thresholds;
                    (thresholds = new int[this.canvas.getSelectedGearCount()])[0] = 0;
                    thresholds[1] = 0;
                    for (int i = 2; i < thresholds.length; i++) {
                        thresholds[i] = this.player.getGearThreshold(i - 2);
                    }
                    this.gearThresholds = thresholds;
                    int[] gearScale = new int[this.canvas.getSelectedGearCount()];
                    for (int i = 0; i < gearScale.length; i++) {
                        gearScale[i] = MathUtil.divide(65536, this.player.getGearThreshold(i) - this.gearThresholds[i]);
                    }
                    // This must run after gearThresholds is assigned above.
                    this.shiftGear(0);
                    int racerIndex = 0;
                    // sortedBodies gets the bodies in reverse order and must be at least as long as
                    // bodies. Racers are collected in that same order, then both lists are sorted
                    // below.
                    for (int i = 0; i < this.bodies.length; i++) {
                        Body body = this.bodies[this.bodies.length - i - 1];
                        this.sortedBodies[i] = body;
                        if (this.racers != null && body.isRacer()) {
                            this.racers[racerIndex] = body;
                            racerIndex++;
                        }
                    }
                    this.sortBodies();
                    if (this.racers != null) {
                        this.rankRacers();
                    }
                    for (int i = 0; i < this.bodies.length; i++) {
                        Body body;
                        if ((body = this.bodies[i]).isActive()) {
                            body.setState(0);
                        }
                    }
                    // This overrides the zero set earlier, so the round starts with timeLimit.
                    this.timeRemaining = this.timeLimit;
                    this.inBonusSequence = false;
                    this.bumps = 0;
                    this.overtaken = 0;
                    this.overtakes = 0;
                    this.resetBoost();
                    this.boostLevel = 0;
                    this.setFlags(-1);
                    this.setCameraShift(0);
                    this.refreshHud();
                    this.player.prepare();
                    this.active = false;
                    this.initCamera();
                    this.baseLevel = this.computeLevel();
                    this.initBackground();
                    this.horizonY = 0;
                    // Sleeps 500 ms on the calling thread before the score is set. A quit
                    // requested meanwhile suppresses the score.
                    if (this.loadProgress == 100) {
                        this.canvas.getSound().reset();
                        try {
                            Thread.sleep(500L);
                        } catch (Exception ignored) {}
                        if (!this.exitRequested) {
                            this.canvas.setScore(this.computeScore());
                        }
                    }
                    this.canvas.clearUnlocked(5);
                    this.canvas.clearUnlocked(4);
                    this.startRank = this.getTierIndex();
                    // With booster 0 (speed freak) the player starts on the boost.
                    if (this.canvas.isInMenu()) {
                        this.player.setBoosting(true);
                        return;
                    }
                    break;
                }
            case 102:
                // 131072 is a time scale of 2.0.
                setFlags(131072);
                markDirty();
                return;
            case 103:
                hidden = false;
                applyFlags();
                refreshHud();
                // In mode 6, single player sends 433. Multiplayer sends 365 when advancing is
                // allowed and 364 otherwise. Other modes send nothing.
                if (mode == 6) {
                    if (!this.canvas.isStage4()) {
                        showText(433, true, false);
                        return;
                    }
                    if (canAdvance()) {
                        showText(365, true, false);
                        return;
                    }
                    showText(364, true, false);
                    return;
                }
                break;
            case 104:
                hidden = false;
                applyFlags();
                refreshHud();
                if (mode == 5) {
                    showText(432, true, false);
                    return;
                }
                if (mode == 2) {
                    showText(425, true, false);
                    return;
                }
                break;
            case 105:
                {
                    // Set before applyFlags and refreshHud so both run with the abandoned state.
                    hidden = true;
                    applyFlags();
                    refreshHud();
                    showText(420, true, false);
                    this.canvas.tryAchievement(2097152, 1);
                    return;
                }
            // Commands 106 to 108 settle the round. The reward is clamped at zero before any
            // boost, and progress is saved on every path.
            case 106:
            case 107:
            case 108:
                {
                    this.canvas.setRefreshDelayed(false);
                    if (this.canvas.isStage3()) {
                        byte levelId = this.canvas.getSelectedEvent();
                        byte tierIndex = this.getTierIndex();
                        this.reward = Math.max(0, this.canvas.getEventReward(levelId, tierIndex) + this.rewardBonus);
                        if (this.canvas.isDrift()) {
                            // 131072 is 2.0 in 16.16.
                            int doubler = ServerRequest.getBoosterValue(3, 2, 131072);
                            this.reward = MathUtil.multiply(this.reward, doubler);
                        }
                        this.canvas.addCash(this.reward);
                        if (this.canAdvance()) {
                            this.canvas.markPartOwned(this.canvas.getSelectedEvent());
                        }
                        this.canvas.setEventRank(tierIndex);
                        this.canvas.addEventFlag(levelId, this.getLevelCode());
                        this.canvas.pushRecentResult(tierIndex);
                        this.canvas.setRewardTier(tierIndex);
                        // Abandoned rounds skip recording time and bonus but still record
                        // distance.
                        if (!this.hidden) {
                            this.canvas.updateBestTime(this.getRaceTime());
                            this.canvas.setStatValue(this.bossOscillator);
                        }
                        this.canvas.updateLapTime(this.getRaceTime());
                        switch (this.mode) {
                            case 3:
                                this.canvas.updateMaxSpeed(this.sumCameraSpeeds());
                                break;
                            case 6:
                                this.canvas.updateMaxGrip(this.comboBonus);
                                break;
                            default:
                                break;
                        }
                    } else if (!this.canvas.isStage2()) {
                        // Outside multiplayer, earnings use level id 25 instead of the game's
                        // level.
                        byte levelId = 25;
                        if (this.canvas.isStage4()) {
                            levelId = this.canvas.getSelectedEvent();
                        }
                        this.reward = Math.max(0, this.canvas.getEventReward(levelId, this.getTierIndex()) + this.rewardBonus);
                        if (this.canvas.isDrift()) {
                            int doubler = ServerRequest.getBoosterValue(3, 2, 131072);
                            this.reward = MathUtil.multiply(this.reward, doubler);
                        }
                        this.canvas.addCash(this.reward);
                    }
                    this.canvas.saveProgress();
                    break;
                }
            default:
                break;
        }
    }

    public final void onKeyReleased(int key) {
        // Releasing any key the input knows stops the flashing that pauseGame starts.
        if (input.getBackTarget(key) != -1) {
            setFlashing(false);
        }
        if (key == 122) {
            helpShown = true;
        }
    }

    public final void onPause() {}

    /**
     * Actions 19, 24 and 34 clear repeatEnabled. Every other action sets it.
     */
    public final void updateKeyMode(int keyCode) {
        switch (input.getAction(keyCode)) {
            case 19:
            case 24:
            case 34:
                input.repeatEnabled = false;
                return;
            default:
                input.repeatEnabled = true;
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
                // Key 122 is the one posted by command 99. While exitRequested is set, it maps to -1
                // instead of -2.
                if (exitRequested) {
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
        return raceDone;
    }

    public final void pauseGame() {
        setFlashing(true);
    }

    // Starts the round's clock with the event's time limit (240 s when it has none), sets the
    // tutorial's step count and clears the round's points, arrests and best lap.
    private void setStage(int stage) {
        this.stepIndex = stage;
        this.angleOffset = 0;
        this.comboBonus = 0;
        this.bestLap = 0;
        this.timeLimit = this.canvas.getEventTimeLimit(this.canvas.getSelectedEvent()) * 1000;
        if (this.timeLimit == 0) {
            this.timeLimit = 240000;
        }
        this.timeLeft = this.timeLimit;
    }

    // Puts the engine in the gear and sets the steering of the player's car from the handling:
    // the steering builds up at the handling rate, lets go 1.5 times as fast and is limited to
    // 1.0; steering into a bend gets half of the bend's pull.
    private void shiftGear(int gear) {
        this.rpm = this.gearThresholds[gear];
        this.steeringLimit = 65536;
        this.steerAccel = this.speedRange;
        this.steerDecay = this.speedRange + (this.speedRange >> 1);
        this.slopeSteerScale = 32768;
    }

    // The boost starts from rest, so its next start is reported again.
    private void resetBoost() {
        this.inBoost = false;
        this.releaseYAccum = 1;
    }

    // setBack eases the camera toward this shift of the view.
    private void setCameraShift(int shift) {
        this.targetOffset = shift;
    }

    // The camera starts at its shift, looking along the track.
    private void initCamera() {
        this.currentOffset = this.targetOffset;
        setBack(0);
    }

    // The skyline layers start unscrolled.
    private void initBackground() {
        this.backScroll = 0;
        this.bgOffsetY = 0;
    }

    // Updates what the race's labels show: the points, the prize of the medal reached, the combo
    // and booster multipliers, and whether the player is through.
    private void refreshHud() {
        this.raceScore = this.angleOffset;
        this.targetScore = this.canvas.getEventReward(this.canvas.getSelectedEvent(), getTierIndex());
        this.bonusCount = this.deadline;
        this.pickupCount = ServerRequest.getBoosterValue(3, 2, 131072) >> 16;
        this.raceDone = this.player != null && this.player.isFinished();
    }

    // The player's best time so far in this event.
    private int computeScore() {
        return GameCanvas.getLapTime(this.canvas.getSelectedEvent());
    }

    // The pursuit of the tutorial's suspect starts at once.
    private void beginChase() {
        if (this.tutorialSuspect != null) {
            chase(this.tutorialSuspect);
        }
    }

    //paint
    public final void paintState(Graphics g, int partId, int x, int y)
    {
        // Dispatches on the id of the layout element being painted at x and y.
        switch (partId)
        {
        case 33:
            canvas.paintBackground(g, true);
            break;
        case 47:
            switch (mode)
            {
            case 2:
                drawList(g, x, y);
                // fall through

            default:
                break;
            }
            break;
        case 37:
            drawPowerBar(g, x, y);
            break;
        case 62:
            break;
        case 34:
            int gauge = player.getSpeed() << 4;
            int gaugeMax = player.getTopSpeed() << 4;
            int lastFrame = Renderer.getFrameCount(348) - 1;
            if (gauge != 0)
            {
                // Fill ratio mapped onto frames 0..lastFrame, then increased by 1 so any non-zero
                // gauge shows at least frame 1. Frame 0 is left for an empty gauge. Example: 11
                // frames at half fill gives 5 + 1 = 6, and full fill gives 11, which is clamped to
                // 10.
                gauge = MathUtil.multiply(MathUtil.divide(gauge, gaugeMax), lastFrame << 16) >> 16;
                gauge++;
                if (gauge > lastFrame)
                {
                    gauge = lastFrame;
                }
            } else
            {
                gauge = 0;
            }
            Renderer.drawFrame(g, 348, gauge, x, y);
            break;
        case 28:
            if (canvas.isStage4() || canvas.getActiveBooster(0) == -1)
            {
                break;
            }
            boolean showFirst;
            // Slot value 4 blinks while inBoost is set. It is shown only when the low 9
            // bits of the clock exceed 256, which is about half of each 512 ms.
            if (canvas.getActiveBooster(0) != 4 || !inBoost)
            {
                showFirst = true;
            } else
            {
                showFirst = false;
            }
            if ((!showFirst && (System.currentTimeMillis() & 511L) > 256L))
            {
                showFirst = true;
            }
            if (showFirst)
            {
                // Anchor 20 is TOP|LEFT.
                g.drawImage(canvas.icons[canvas.getActiveBooster(0)], x, y, 20);
            }
            break;
        case 29:
            if (canvas.isStage4() || canvas.getActiveBooster(1) == -1)
            {
                break;
            }
            boolean showSecond;
            if (canvas.getActiveBooster(1) != 4 || !inBoost)
            {
                showSecond = true;
            } else
            {
                showSecond = false;
            }
            if ((!showSecond && (System.currentTimeMillis() & 511L) > 256L))
            {
                showSecond = true;
            }
            if (showSecond)
            {
                g.drawImage(canvas.icons[canvas.getActiveBooster(1)], x, y, 20);
            }
            break;
        case 30:
            if (canvas.isStage4() || canvas.getActiveBooster(2) == -1)
            {
                break;
            }
            boolean showThird;
            if (canvas.getActiveBooster(2) != 4 || !inBoost)
            {
                showThird = true;
            } else
            {
                showThird = false;
            }
            if ((!showThird && (System.currentTimeMillis() & 511L) > 256L))
            {
                showThird = true;
            }
            if (showThird)
            {
                g.drawImage(canvas.icons[canvas.getActiveBooster(2)], x, y, 20);
            }
            break;
        case 50:
            // Drawn in race mode outside mode 7, or in mode 7 once currentState is above 23.
            if ((mode == 7 || !canvas.isRaceMode()) && (mode != 7 || currentState <= 23))
            {
                break;
            } else
            {
                Renderer.drawFrame(g, 350, 0, x, y);
                break;
            }
        case 51:
            if ((mode == 7 || !canvas.isRaceMode()) && (mode != 7 || currentState <= 23))
            {
                break;
            } else
            {
                Renderer.drawFrame(g, 333, 0, x, y);
                break;
            }
        case 53:
            switch (mode)
            {
            case 0:
                Renderer.drawFrame(g, 351, 0, x, y);
                break;
            }
            break;
        case 48:
            // While blinkTimer runs, the badge shows only in even 200-unit slices. A tier change,
            // noticed only while visible, restarts the timer at defaultTimeout.
            if (blinkTimer <= 0 || blinkTimer / 200 % 2 == 0)
            {
                byte tier = getTierIndex();
                switch (tier)
                {
                case 3:
                    Renderer.drawFrame(g, 339, 0, x, y);
                    break;

                case 2:
                    Renderer.drawFrame(g, 339, 1, x, y);
                    break;

                case 1:
                    Renderer.drawFrame(g, 339, 2, x, y);
                    break;
                }
                if (lastCommand != tier)
                {
                    blinkTimer = defaultTimeout;
                    lastCommand = tier;
                }
            }
            break;

        case 46:
            if (mode == 3)
            {
                int checkpointFrame = recordedCount;
                // The frame advances by one when the nearest active type-21 body (a speed
                // camera) lies strictly between 2.0 and 10.0 ahead. This check runs only while
                // recordedCount is below the camera count and a lap has started.
                if (checkpointFrame < cameraSpeeds.length && lapCounter > 0)
                {
                    int nearestDistance = 0x7fffffff;
                    for (int bodyIndex = 0; bodyIndex < bodies.length; bodyIndex++)
                    {
                        Body target = bodies[bodyIndex];
                        if (!target.isActive() || target.getType() != 21)
                        {
                            continue;
                        }
                        int distance = target.getOffset();
                        if (bodyIndex == 0 || Math.abs(distance) < Math.abs(nearestDistance))
                        {
                            nearestDistance = distance;
                        }
                    }

                    if (nearestDistance > 0x20000 && nearestDistance < 0xa0000)
                    {
                        checkpointFrame++;
                    }
                }
                Renderer.drawFrame(g, 349, checkpointFrame, x, y);
            }
            break;

        case 61:
            if (((canvas.isRaceMode() && player.hasFlag(0x200000)) || hitCount > 0 || recoveryTimer > 0) && input.stateId == 102)
            {
                int needleFrames = Renderer.getFrameCount(341);
                int tilt = offsetY;
                int ratio;
                // The tilt is scaled against -100.0 or 100.0, depending on sign, and capped at
                // 1.0. Negative tilt runs frames 3 down to 0, and positive tilt runs from 4 up to
                // the last frame. Example: with 10 frames, full positive tilt gives 4 + 5 = 9.
                if (tilt < 0)
                {
                    ratio = MathUtil.divide(tilt, 0xff9c0000);
                } else
                {
                    ratio = MathUtil.divide(tilt, 0x640000);
                }
                ratio = Math.min(ratio, 0x10000);
                int needleFrame;
                if (tilt < 0)
                {
                    needleFrame = 3 - (3 * ratio >> 16);
                } else
                {
                    needleFrame = 4 + ((needleFrames - 3 - 2) * ratio >> 16);
                }
                // The shake step is applied only to frames strictly between the first and last, so
                // it never indexes past the last frame.
                if (needleFrame > 0 && needleFrame < needleFrames - 1 && needleShakeTimer > 0)
                {
                    needleFrame++;
                }
                Renderer.drawFrame(g, 341, needleFrame, x, y);
                needleFrame = 0;
                // The second sprite uses frame 1 only when tilt is above 75.0 while shaking.
                if (offsetY > 0x4b0000 && needleShakeTimer > 0)
                {
                    needleFrame++;
                }
                Renderer.drawFrame(g, 342, needleFrame, x, y);
            }
            break;
        case 38:
            // The alternate frame is used above 20.0 and only while not boosting.
            if (bestLapScore > 0x140000 && !inBoost)
            {
                Renderer.drawFrame(g, 340, 1, x, y);
            } else
            {
                Renderer.drawFrame(g, 340, 0, x, y);
            }
            break;

        case 31:
        {
            int currentId = input.stateId;
            // Read before the scene is drawn, so the shade follows the press state at the start of
            // this paint.
            boolean drawShade = !input.isOpen((short)102);
            // The 3D scene is skipped only on screens 122, 123 and 124, and only when the menu is
            // idle and help is not flagged.
            if (input.isBusy() || helpShown || currentId != 122 && currentId != 124 && currentId != 123)
            {
                g.setClip(0, 0, screenWidth, viewHeight);
                resetTrackIndex();
                Image back = backLayer;
                int backWidth = back.getWidth();
                int backHeight = back.getHeight();
                // The view sits 64 rows above viewHeight, shifted by 32 rows per 1.0 of camera tilt
                // away from 1.0, rounded. Example: a tilt of 1.5 moves it 16 rows down.
                int horizon = 0 + viewHeight - 64 + (MathUtil.multiply(cameraTilt - 0x10000, 0x200000) + 0x8000 >> 16);
                int maxRise = 0;
                // These rise values are left from the previous frame, because colOffsets and
                // slipAngle are only recomputed further down. So the horizon is clamped against
                // last frame's road profile.
                for (int n = 0; n < slipAngle; n++)
                {
                    if (colOffsets[n] > maxRise)
                    {
                        maxRise = colOffsets[n];
                    }
                }

                // Raises the horizon so the backdrop never sits below the highest point of the
                // road. With viewHeight 160 and a peak rise of 70, the horizon can be no lower than
                // row 90.
                if (horizon < viewHeight - maxRise)
                {
                    horizon = viewHeight - maxRise;
                }
                int skyHeight = horizon - backHeight;
                if (skyHeight > 0)
                {
                    // sky gradient above the backdrop, each band twice as tall as the one below it
                    int skyColors[] = colorTable[canvas.getTrackType()];
                    // The bands are 3, 6, 12, 24, 48 and 96 rows, going up from the top of the
                    // backdrop. After them, 192 more rows are filled in the last colour, for 381
                    // rows in all.
                    int bandHeight = 3;
                    int bandY = skyHeight - 3;
                    for (int n = 0; n < skyColors.length; n++)
                    {
                        g.setColor(skyColors[n] >> 16 & 0xff, skyColors[n] >> 8 & 0xff, skyColors[n] & 0xff);
                        g.fillRect(0, bandY, screenWidth, bandHeight);
                        bandHeight <<= 1;
                        bandY -= bandHeight;
                    }

                    g.fillRect(0, bandY, screenWidth, bandHeight);
                }
                int srcX;
                // Wraps the scroll into 0..width-1. The first tile starts mid-image, and the
                // following tiles start at column 0 until the screen width is covered.
                for (srcX = (backScroll >> 16) - offsets[0]; srcX < 0; srcX += backWidth) { }
                for (; srcX >= backWidth; srcX -= backWidth) { }
                int destX = 0;
                do
                {
                    // Anchor 36 is BOTTOM|LEFT, so the backdrop's bottom edge rests on the horizon
                    // row.
                    g.drawRegion(back, srcX, 0, backWidth - srcX, backHeight, 0, destX, horizon, 36);
                    destX += backWidth - srcX;
                    srcX = 0;
                } while (destX < screenWidth);

                Image front = cursorImage;
                int frontWidth = front.getWidth();
                int frontHeight = front.getHeight();
                // The front layer wraps and tiles the same way but scrolls by bgOffsetY, so it
                // moves at its own rate over the backdrop.
                for (srcX = (bgOffsetY >> 16) - offsets[0]; srcX < 0; srcX += frontWidth) { }
                for (; srcX >= frontWidth; srcX -= frontWidth) { }
                destX = 0;
                do
                {
                    g.drawRegion(front, srcX, 0, frontWidth - srcX, frontHeight, 0, destX, horizon, 36);
                    destX += frontWidth - srcX;
                    srcX = 0;
                } while (destX < screenWidth);

                // In this case there is one segment of 64 columns, with a rise of 12 plus
                // damageLevel, rounded.
                if (horizonY < accumulatedTime)
                {
                    rowOffsets[0] = 64;
                    colOffsets[0] = 12 + (damageLevel + 0x8000 >> 16);
                    slipAngle = 1;
                } else
                {
                    // split the visible stretch of track into segments between track points
                    TrackData trackData = track;
                    int trackLength = trackData.getLength();
                    int pointCount = trackData.getPointCount();
                    int position = pendingAction;
                    int segmentIndex = trackData.indexOf(player.getTrackPosition());
                    // The look-ahead is 10.0 track units. The first step runs from the current
                    // position to the next track point; past the last point it runs to the track
                    // end, and a negative gap wraps by one track length.
                    int remaining = 0xa0000;
                    int slope = 0x10000;
                    int base = cameraTilt - 0x10000;
                    int count = 0;
                    int step;
                    int next = segmentIndex + 1;
                    if (next == pointCount)
                    {
                        step = trackLength - position;
                    } else
                    {
                        step = trackData.pointAt(next) - position;
                        if (step < 0)
                        {
                            step += trackLength;
                        }
                    }
                    int lengths[] = hitIdsA;
                    int slopes[] = cellY;
                    int curve[] = curveValues;
                    // Each whole track segment that fits into what is left of the look-ahead is
                    // stored with its slope. When the point index passes the last point, it wraps
                    // to 0 and position drops by one track length. The first segment always gets
                    // slope 1.0, and later ones get their curve value minus the camera base.
                    // hitIdsA, cellY and curveValues must be large enough for every segment within
                    // 10.0.
                    while (step <= remaining)
                    {
                        lengths[count] = step;
                        slopes[count] = slope;
                        count++;
                        remaining -= step;
                        position += step;
                        segmentIndex++;
                        if (segmentIndex >= pointCount)
                        {
                            segmentIndex -= pointCount;
                            position -= trackLength;
                        }
                        next = segmentIndex + 1;
                        if (next == pointCount)
                        {
                            step = trackLength - position;
                        } else
                        {
                            step = trackData.pointAt(next) - position;
                            if (step < 0)
                            {
                                step += trackLength;
                            }
                        }
                        slope = curve[segmentIndex] - base;
                    }

                    // The leftover distance becomes the final partial segment, so count is always
                    // at least 1. Example: steps of 4.0 and 3.0 followed by a 5.0 step give
                    // lengths 4.0, 3.0 and 3.0.
                    lengths[count] = remaining;
                    slopes[count] = slope;
                    count++;
                    slipAngle = count;
                    int accumulated = 0;
                    // Each length becomes depth columns (times 6.4), and rise accumulates length
                    // times slope. Both are rounded by adding 0x8000 before the shift. Example: a
                    // single 10.0 segment with slope 1.0 gives 64 columns and a rise of 64.
                    for (int n = 0; n < slipAngle; n++)
                    {
                        int segmentSlope = slopes[n];
                        int scaled = MathUtil.multiply(lengths[n], scaleFactor);
                        rowOffsets[n] = scaled + 0x8000 >> 16;
                        accumulated += MathUtil.multiply(scaled, segmentSlope);
                        colOffsets[n] = accumulated + 0x8000 >> 16;
                    }

                }
                // Colour bands are stored as triples of colour, top and height. The second-to-last
                // band is stretched down to viewHeight instead of using its stored height.
                int bandCount = mappedValue;
                int bands[] = paletteBuffer;
                for (int n = 0; n < bandCount; n++)
                {
                    int bandOffset = n * 3;
                    int bandColor = bands[bandOffset];
                    int bandTop = bands[bandOffset + 1];
                    int bandSize;
                    if (n != bandCount - 2)
                    {
                        bandSize = bands[bandOffset + 2];
                    } else
                    {
                        bandSize = viewHeight - bandTop;
                    }
                    g.setColor(bandColor);
                    g.fillRect(0, bandTop, screenWidth, bandSize);
                }

                // The band list is cleared after drawing, so each frame's bands are drawn only
                // once.
                mappedValue = 0;
                driftLevel = 0;
                bands[1] = -1;

                // farthest body and roadside object still within view
                int bestDistance = -1;
                int bestBody = -1;
                int viewLimit = limits[0];
                // The loop bound is fixed at 30, so sortedBodies must hold at least 30 entries. It picks
                // the largest ring distance that is still within limits[0]. A later index wins on
                // ties, and the result is -1 when none is in view.
                for (int n = 0; n < 30; n++)
                {
                    int candidateDistance;
                    if ((candidateDistance = ringDistance(pendingAction, sortedBodies[n].getTrackPosition())) <= viewLimit && candidateDistance >= bestDistance)
                    {
                        bestDistance = candidateDistance;
                        bestBody = n;
                    }
                }

                nearestUnit = bestBody;
                comboCount = nearestUnit;
                int bestCellDistance = -1;
                int bestCell = -1;
                int cellViewLimit = limits[0];
                // The loop bound is fixed at 100, so gridCells needs 100 rows, with the track
                // position of each in entry 2. The selection rules match the body search above.
                for (int n = 0; n < 100; n++)
                {
                    int cellDistance;
                    if ((cellDistance = ringDistance(pendingAction, gridCells[n][2])) <= cellViewLimit && cellDistance >= bestCellDistance)
                    {
                        bestCellDistance = cellDistance;
                        bestCell = n;
                    }
                }

                delayCounter = bestCell;
                nearestEffect = delayCounter;
                // 52428 is 0.8 in 16.16, so the road shifts sideways by 0.8 of this speed term.
                int speedShift = MathUtil.multiply(MathUtil.multiply(player.getLateral(), sinTable[32] << 15) + 0x8000, 52428) >> 16;
                int scrollX = offsets[0] - speedShift + screenCenterX;
                int drawn = 0;
                int column = 0;
                int limitList[] = limits;
                int rise[] = colOffsets;
                int segmentHeights[] = rowOffsets;
                int roadLength = track.getLength();
                Image road = backImage;
                int trackPos = pendingAction;
                // 78643 is 1.2 in 16.16, so the texture offset advances 1.2 per unit of track
                // position.
                int texOffset = MathUtil.multiply(trackPos, 78643);
                int states[] = cellStates;
                // road rows, from the farthest segment to the nearest
                for (int segment = slipAngle - 1; segment >= 0; segment--)
                {
                    int segmentLength;
                    if ((segmentLength = segmentHeights[segment]) > 0)
                    {
                        int prevLimit = limitList[column];
                        int nextLimit = 0;
                        // limits is read up to index 63, and past that nextLimit is 0.
                        if (column < 63)
                        {
                            nextLimit = limitList[column + 1];
                        }
                        int segmentTop = rise[segment];
                        int occluder = 0;
                        if (segment > 0)
                        {
                            // The loop keeps overwriting occluder, so the result is the rise of
                            // the nearest closer segment that is higher than this one. It is 0
                            // when no closer segment is higher.
                            for (int k = segment - 1; k >= 0; k--)
                            {
                                if (rise[k] > rise[segment])
                                {
                                    occluder = rise[k];
                                }
                            }
                        }
                        // The limit pair was read above from where the previous segment's walk
                        // stopped; only after that is column reset to the total depth already
                        // drawn. Moving this reset above those reads would change which limits
                        // each segment starts with.
                        column = drawn;
                        int segmentBottom = 0;
                        if (segment > 0)
                        {
                            segmentBottom = rise[segment - 1];
                        }
                        int dy = segmentTop - segmentBottom;
                        int error = segmentLength;
                        int twiceLength = segmentLength << 1;
                        int twiceDy = dy << 1;
                        // Screen row of this segment's far edge. dy is its rise over the next
                        // closer segment, and a positive dy means the rows run downward toward the
                        // viewer.
                        int rowY = 0 + viewHeight - segmentTop;
                        int endY = rowY + dy;
                        if (dy > 0)
                        {
                            // More screen rows than depth columns, so the road is painted one row
                            // per step. error starts at half the span, and the column advances
                            // each time error reaches twiceDy. That is integer line stepping with
                            // rounding to nearest.
                            if (segmentLength < dy)
                            {
                                for (; rowY < endY; rowY++)
                                {
                                    drawSegment(g, road, column, rowY, nextLimit, scrollX, roadLength, texOffset, states);
                                    if ((error += twiceLength) >= twiceDy)
                                    {
                                        if (comboCount >= 0)
                                        {
                                            fillTrail(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
                                        }
                                        if (nearestEffect >= 0)
                                        {
                                            updateCells(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
                                        }
                                        error -= twiceDy;
                                        column++;
                                        prevLimit = nextLimit;
                                        if (column < 63)
                                        {
                                            nextLimit = limitList[column + 1];
                                        } else
                                        {
                                            nextLimit = 0;
                                        }
                                    }
                                }

                            } else
                            {
                                // Fewer rows than columns, so the column advances every step and
                                // the row only when error exceeds twiceLength. The column is
                                // clamped to the last laneTable entry so it cannot run past that
                                // table.
                                while (rowY < endY)
                                {
                                    if (column >= laneTable.length)
                                    {
                                        column = laneTable.length - 1;
                                    }
                                    if ((error += twiceDy) > twiceLength)
                                    {
                                        drawSegment(g, road, column, rowY, nextLimit, scrollX, roadLength, texOffset, states);
                                        rowY++;
                                        error -= twiceLength;
                                    }
                                    if (comboCount >= 0)
                                    {
                                        fillTrail(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
                                    }
                                    if (nearestEffect >= 0)
                                    {
                                        updateCells(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
                                    }
                                    column++;
                                    prevLimit = nextLimit;
                                    if (column < 63)
                                    {
                                        nextLimit = limitList[column + 1];
                                    } else
                                    {
                                        nextLimit = 0;
                                    }
                                }

                            }
                        } else
                        if (dy < 0)
                        {
                            int drop = -dy;
                            int twiceDrop = drop << 1;
                            if (segmentLength < drop)
                            {
                                for (; rowY > endY; rowY--)
                                {
                                    if ((error += twiceLength) >= twiceDrop)
                                    {
                                        if (comboCount >= 0)
                                        {
                                            fillTrail(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
                                        }
                                        if (nearestEffect >= 0)
                                        {
                                            updateCells(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
                                        }
                                        error -= twiceDrop;
                                        column++;
                                        prevLimit = nextLimit;
                                        if (column < 63)
                                        {
                                            nextLimit = limitList[column + 1];
                                        } else
                                        {
                                            nextLimit = 0;
                                        }
                                    }
                                }

                            } else
                            {
                                while (rowY > endY)
                                {
                                    if ((error += twiceDrop) > twiceLength)
                                    {
                                        if (comboCount >= 0)
                                        {
                                            fillTrail(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
                                        }
                                        if (nearestEffect >= 0)
                                        {
                                            updateCells(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
                                        }
                                        rowY--;
                                        error -= twiceLength;
                                    }
                                    column++;
                                    prevLimit = nextLimit;
                                    if (column < 63)
                                    {
                                        nextLimit = limitList[column + 1];
                                    } else
                                    {
                                        nextLimit = 0;
                                    }
                                }

                            }
                        } else
                        if (dy == 0)
                        {
                            int lastColumn = column + segmentLength;
                            for (; column < lastColumn; column++)
                            {
                                nextLimit = 0;
                                if (column < 63)
                                {
                                    nextLimit = limitList[column + 1];
                                }
                            }

                            if (comboCount >= 0)
                            {
                                fillTrail(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
                            }
                            if (nearestEffect >= 0)
                            {
                                updateCells(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
                            }
                        }
                        // drawn always advances by the segment's full column count, whatever
                        // column the stepping reached.
                        drawn += segmentLength;
                    }
                }

                // bodies and roadside objects, merged back to front by depth
                int bodiesLeft = 0;
                int bodyCursor = nearestUnit;
                int cellsLeft = 0;
                int cellIndex = delayCounter;
                int clipHeight = 0;
                g.setClip(0, 0, screenWidth, viewHeight);
                // The number of bodies to draw is the ring distance from nearestUnit back to
                // comboCount. When the two are equal, the whole ring of sortedBodies.length is drawn,
                // walking backwards from nearestUnit and wrapping.
                if (nearestUnit >= 0 && (bodiesLeft = nearestUnit - comboCount) <= 0)
                {
                    bodiesLeft += sortedBodies.length;
                }
                if (delayCounter >= 0 && (cellsLeft = delayCounter - nearestEffect) <= 0)
                {
                    cellsLeft += 100;
                }
                while (bodiesLeft > 0 || cellsLeft > 0)
                {
                    Body body = null;
                    int cell = -1;
                    boolean drawBody = true;
                    // With both lists non-empty, the one that is farther is drawn first, so nearer
                    // things paint over it. A cell wins when the body's distance is less than or
                    // equal to the cell's depth in entry 6.
                    if (bodiesLeft > 0 && cellsLeft > 0)
                    {
                        int cellDepth = gridCells[cellIndex][6];
                        if (sortedBodies[bodyCursor].getDistance() <= cellDepth)
                        {
                            drawBody = false;
                        }
                    } else
                    if (cellsLeft > 0)
                    {
                        drawBody = false;
                    }
                    if (drawBody)
                    {
                        body = sortedBodies[bodyCursor];
                        bodiesLeft--;
                        if (--bodyCursor < 0)
                        {
                            bodyCursor += sortedBodies.length;
                        }
                    } else
                    {
                        cell = cellIndex;
                        cellsLeft--;
                        if (--cellIndex < 0)
                        {
                            cellIndex += 100;
                        }
                    }
                    if (body != null)
                    {
                        // The clip is changed only when the body height differs from the last one.
                        // It starts at 0, so the first body with a non-zero height sets it.
                        if (clipHeight != body.getHeight())
                        {
                            clipHeight = body.getHeight();
                            g.setClip(0, 0, screenWidth, viewHeight - clipHeight);
                        }
                        if (drawBody && body.isActive() && body.isVisible())
                        {
                            if (body.getType() == 0)
                            {
                                int carX = body.getScreenX();
                                int carY = body.getScreenY();
                                // While crashing, the left or right crash animation is chosen by
                                // the sign of trackAngle minus viewAngle. When that animation
                                // finishes, it is replaced by the matching end animation 136 or
                                // 137. The continue skips every overlay drawn for the normal car.
                                if (player.isCrashing())
                                {
                                    int anim;
                                    if ((anim = carSprite.spriteId) != 136 && anim != 137)
                                    {
                                        if (anim != crashAnimLeft && anim != crashAnimRight)
                                        {
                                            short crashAnim;
                                            if (MathUtil.sign(trackAngle - viewAngle) < 0)
                                            {
                                                crashAnim = crashAnimLeft;
                                            } else
                                            {
                                                crashAnim = crashAnimRight;
                                            }
                                            carSprite.setAnimation(crashAnim, 16);
                                        } else
                                        if (!carSprite.isActive())
                                        {
                                            int endAnim;
                                            if (anim == crashAnimLeft)
                                            {
                                                endAnim = 136;
                                            } else
                                            {
                                                endAnim = 137;
                                            }
                                            carSprite.setAnimation(endAnim, 16);
                                        }
                                    }
                                    carSprite.draw(g, carX, carY);
                                    continue;
                                }
                                int slot = activeSlot;
                                // contactSprite is drawn under the car while the player is the first body of the contact and its
                                // frame is below 3. The check after the car covers exactly the
                                // other active cases, so it is drawn once either way.
                                if (contactSprite.isActive() && playerFirstInContact && contactSprite.frame < 3)
                                {
                                    contactSprite.draw(g, contactX, contactY);
                                }
                                carSprite.setAnimation(carFrames[slot], 4);
                                carSprite.draw(g, carX, carY);
                                // activeSlot indexes the 9-entry frame tables, so it must be 0..8.
                                // Slots 0 and 8 get no overlay.
                                if (slot != 0 && slot != 8)
                                {
                                    overlaySprite.setAnimation(overlayFrames[slot], 4);
                                    if (player.isBraking())
                                    {
                                        overlaySprite.draw(g, carX, carY);
                                    }
                                }
                                if (fastBoostSprite.isActive())
                                {
                                    short fastBoostFrame;
                                    if ((fastBoostFrame = fastBoostFrames[slot]) == -1)
                                    {
                                        fastBoostSprite.setActive(false);
                                    } else
                                    {
                                        fastBoostSprite.setAnimation(fastBoostFrame, 4);
                                        fastBoostSprite.draw(g, carX, carY);
                                    }
                                }
                                if (flagWidget.isActive())
                                {
                                    flagWidget.draw(g, carX, carY);
                                }
                                if (buttonRight.isActive())
                                {
                                    short rightFrame = fastBoostFrames[slot];
                                    buttonRight.setAnimation(rightFrame, 4);
                                    buttonRight.draw(g, carX, carY);
                                }
                                if (boostSprite != null && boostSprite.isActive())
                                {
                                    short boostFrames[] = boostFramesDefault;
                                    // Race mode forces case 8, which keeps boostFramesDefault. Skins 2 to 7
                                    // pick their own table, and any other skin keeps boostFramesDefault.
                                    switch (canvas.isRaceMode() ? 8 : canvas.getCarIndex())
                                    {
                                    case 2:
                                        boostFrames = boostFramesCar2;
                                        break;
                                    case 3:
                                        boostFrames = boostFramesCar3;
                                        break;
                                    case 4:
                                        boostFrames = boostFramesCar4;
                                        break;
                                    case 5:
                                        boostFrames = boostFramesCar5;
                                        break;
                                    case 6:
                                        boostFrames = boostFramesCar6;
                                        break;
                                    case 7:
                                        boostFrames = boostFramesCar7;
                                        break;
                                    default:
                                        break;
                                    }
                                    boostSprite.setAnimation(boostFrames[slot], 4);
                                    boostSprite.draw(g, carX, carY);
                                }
                                short overTiltFrame;
                                if (overTiltSprite.isActive() && (overTiltFrame = overTiltFrames[slot]) >= 0)
                                {
                                    overTiltSprite.setAnimation(overTiltFrame, 4);
                                    overTiltSprite.draw(g, carX, carY);
                                }
                                short underTiltFrame;
                                if (underTiltSprite.isActive() && (underTiltFrame = underTiltFrames[slot]) >= 0)
                                {
                                    underTiltSprite.setAnimation(underTiltFrame, 4);
                                    underTiltSprite.draw(g, carX, carY);
                                }
                                if (contactSprite.isActive() && !playerFirstInContact || contactSprite.frame >= 3 && contactSprite.isActive())
                                {
                                    contactSprite.draw(g, contactX, contactY);
                                }
                                Sprite playerEffect;
                                // The effect is drawn only when computeOffset reports an anchor
                                // point for the car's current frame.
                                if ((playerEffect = player.getAnim()) != null && playerEffect.isActive()
                                        && Renderer.computeOffset(spriteOffset, carSprite.spriteId, carSprite.frame, 0))
                                {
                                    playerEffect.draw(g, player.getScreenX() + spriteOffset[0], player.getScreenY() + spriteOffset[1]);
                                }
                                continue;
                            }
                            if (body.hasFlag(1))
                            {
                                int model = body.getModel();
                                // The distance-derived value is used as the frame index and also
                                // indexes bodyEffectFrames, which has 8 entries, so it must stay within
                                // 0..7.
                                int scale = bucketSpeed(body.getDistance());
                                short sprite;
                                if (body.getType() != 7 && body.getType() != 9)
                                {
                                    sprite = canvas.getTireA(model);
                                } else
                                {
                                    sprite = canvas.getTireB(model);
                                }
                                Renderer.drawFrame(g, sprite, scale, body.getScreenX(), body.getScreenY());
                                Sprite effect;
                                if ((effect = body.getAnim()) != null && model == 8)
                                {
                                    short effectFrame = bodyEffectFrames[scale];
                                    int bodyCount;
                                    // The effect is not drawn for bodies whose count is 1 or 2.
                                    if ((bodyCount = body.getState()) != 1 && bodyCount != 2)
                                    {
                                        effect.setAnimation(effectFrame, 4);
                                        Renderer.computeOffset(spriteOffset, sprite, scale, 0);
                                        effect.draw(g, body.getScreenX() + spriteOffset[0], body.getScreenY() + spriteOffset[1]);
                                    }
                                }
                                continue;
                            }
                            boolean flipped = body.isFlipped();
                            Renderer.drawFrame(g, GameCanvas.getUnitTextId(body.getType(), flipped), bucketSpeed(body.getDistance()), body.getScreenX(), body.getScreenY());
                        }
                        continue;
                    }
                    if (cell != -1)
                    {
                        int cellData[] = gridCells[cell];
                        int spriteId = cellData[0];
                        int cellType = cellData[1];
                        int depth = cellData[6];
                        int size = cellData[4];
                        int spriteX = cellData[7];
                        int spriteY = cellData[8];
                        int flip = cellData[3];
                        if (spriteId >= 0)
                        {
                            if (cellType == 1)
                            {
                                // Cells of type 1 are drawn scaled, at frameCounter plus their
                                // size times centerScaleY, and mirrored when entry 3 is positive.
                                int cellScale = frameCounter + MathUtil.multiply(size << 16, centerScaleY);
                                Renderer.drawFrameScaled(g, spriteId, 0, spriteX, spriteY, cellScale, cellScale, flip > 0);
                            } else
                            {
                                // The frame is chosen from depth thresholds of about 8.2, 7.0,
                                // 6.0, 5.0, 4.0, 3.0 and 1.0. Farther cells get the lower frame
                                // numbers, so a depth of 4.5 gives frame 4. Cells whose sprite id
                                // is negative are skipped.
                                Renderer.drawFrame(g, spriteId,
                                        depth > 537591 ? 0
                                        : depth > 458752 ? 1
                                        : depth > 393216 ? 2
                                        : depth > 327680 ? 3
                                        : depth > 262144 ? 4 : depth > 196608 ? 5 : depth > 65536 ? 6 : 7, spriteX, spriteY);
                            }
                        }
                    }
                }

                if (input.stateId == 102 || input.stateId == 118)
                {
                    if (GameCanvas.isMetric())
                    {
                        // The rear body is labelled within 9.2 of offset, and the others within
                        // 4.6. The side panels appear only outside race mode.
                        if (rearUnit != null && Math.abs(rearUnit.getOffset()) < 602932)
                        {
                            if (!canvas.isRaceMode())
                            {
                                drawLabel(g, rearUnit);
                            } else
                            {
                                drawNamedLabel(g, rearUnit);
                            }
                        }
                        if (focusBody != null && Math.abs(focusBody.getOffset()) < 301466)
                        {
                            if (!canvas.isRaceMode())
                            {
                                drawLabel(g, focusBody);
                            } else
                            {
                                drawNamedLabel(g, focusBody);
                            }
                        }
                        if (sideUnitLeft != null && Math.abs(sideUnitLeft.getOffset()) < 301466 && !canvas.isRaceMode())
                        {
                            drawPanel(g, sideUnitLeft);
                        }
                        if (leftBody != null && Math.abs(leftBody.getOffset()) < 301466 && !canvas.isRaceMode())
                        {
                            drawPanel(g, leftBody);
                        }
                    }
                }
                // Restores the full canvas clip so the layers drawn after the scene are not cut to
                // the road area.
                g.setClip(0, 0, canvasWidth, canvasHeight);
                // helpShown is cleared after one use, so setting it forces the scene to draw for a
                // single call.
                helpShown = false;
            }
            if (currentId == 100)
            {
                int bannerWidth = Renderer.getSpriteWidth(298, 0);
                // Shift binds looser than +, so the whole sum of height, half-width and width
                // moves to 16.16 before negation. Example: height 20 and width 40 start the banner
                // at -80.0.
                int startY = -(Renderer.getSpriteHeight(298, 0) + (bannerWidth >> 1) + bannerWidth << 16);
                int progress = MathUtil.clamp(0, 1250, animProgress);
                int bannerX = screenCenterX;
                // The final >> 16 applies to the whole sum, giving whole pixels.
                int bannerY = startY + MathUtil.multiply(progress, 0 - startY) >> 16;
                animator.draw(g, bannerX, bannerY);
            }
            if (drawShade)
            {
                int layerValue = layouts.getElementValue(24, 0);
                layouts.drawElement(g, 24, 0, 0, canvasWidth, canvasHeight, layerValue);
            }
            switch (attemptCount)
            {
            case 1:
            case 2:
                layouts.drawElement(g, 36, 0, 0, canvasWidth, canvasHeight, bannerValue);
                break;
            default:
                break;
            }
            if (hudTimer > 0)
            {
                layouts.drawElement(g, 35, 0, 0, canvasWidth, canvasHeight, 0);
            }

            System.out.println("render notify his" + canvasHeight);

            if (landedCount > 0)
            {
                layouts.drawElement(g, 88, 0, 0, canvasWidth, canvasHeight, 0);
            }

            System.out.println("drawlayout height is" + canvasHeight);
            break;
        }
        }
    }

    /**
     * Handles one menu command id. The second argument is not read.
     */
    public final void handleCommand(int cmd, short dummy)
    {
        switch (cmd)
        {
        case 7:
            texts.scrollPages(1);
            return;

        case 8:
            texts.scrollPages(-1);
            return;

        case 19:
            canvas.setVibrationOn(!GameCanvas.isVibrationOn());
            return;

        case 20:
            canvas.setMetric(!GameCanvas.isMetric());
            return;

        case 17:
            canvas.toggleSound(true);
            return;

        case 18:
            canvas.toggleSound(false);
            return;

        case 52:
            // While the race is still running this opens screen 119 with sound 386. Once it is
            // finished, it drops to the result handling after the switch.
            if (canAdvance())
            {
                if (!canvas.isStage4())
                {
                    pendingSound = 386;
                    input.enterState(119);
                    return;
                }
                break;
            }
            if (soundIndex < 0)
            {
                // Masking clears the sign bit so the remainder is never negative. The random start
                // is picked only once, and later presses just step through the 8 ids in turn.
                soundIndex = (int)(System.currentTimeMillis() & 0x7fffffffL) % soundIds.length;
            }
            soundIndex++;
            soundIndex %= soundIds.length;
            pendingSound = soundIds[soundIndex];
            input.enterState(119);
            return;

        case 113:
            break;

        case 86:
        case 87:
        case 133:
        case 134:
            finishCharge();
            return;

        case 142:
            // These codes are set before the request is sent and the delayed screen is opened.
            defaultStateCode = 111;
            defaultGearCode = 128;
            int progressIcon = GameMenuScreen.getProgressIconId();
            TextBuffer args[] = {
                texts.createBuffer(ServerRequest.formatTime(getRaceTime())), texts.createBuffer(
                    texts.obtainBuffer(progressIcon).toString()), ServerRequest.getServerKey(), new TextBuffer("NFSHPMTX")
            };
            CloudClient.send(texts.obtainBuffer(180).withArguments(args).toString());
            input.enterState(115);
            return;

        case 141:
            if (CloudClient.isConnected())
            {
                input.enterState(110);
            } else
            {
                input.enterState(112);
            }
            return;

        case 51:
            if (ServerRequest.getEnergy() > 0)
            {
                input.enterState(101);
            }
            return;

        case 53:
            canvas.saveProgress();
            finishCharge();
            return;

        default:
            return;
        }
        // reached for command 113, and for command 52 once the race is over
        if (canvas.isStage4())
        {
            // canAdvance is called both for the log and for the branch, so it must return the same
            // answer both times.
            ServerRequest.sendRaceLog(getRaceTime(), canAdvance() ? "win" : "lose");
            if (canAdvance())
            {
                defaultStateCode = 109;
                defaultGearCode = 129;
                ServerRequest.submitRaceResult(getRaceTime());
                input.enterState(113);
                return;
            }
            finishCharge();
            return;
        }
        finishCharge();
    }

    public final void drawOverlay(Graphics g, TextBuffer text, short first, short second, int x, int y, int anchor)
    {
    }


    /**
     * Race screen: builds label text by text index, reports which actions are available, and paints
     * the minimap cell.
     */
    private int bonusCount;
    private int pickupCount;
    private int raceScore;
    private int targetScore;

    /**
     * Returns the text for a label index. Many cases return sb, but others return stored buffers
     * (headerText, footerText, currentText, summaryText, detailText), shared texts entries or
     * placeholderText, so the result is not always a fresh buffer. Unlisted indices go to the
     * engine's default label.
     */
    public final TextBuffer buildLabel(int textIndex) {
        TextBuffer sb = this.texts.nextBuffer();
        switch (textIndex) {
            case 141:
                // Shifts out the low 12 bits of the top speed before printing it as a whole
                // number.
                this.texts.appendInt(this.player.getTopSpeed() >> 12);
                sb.append(" ");
                if (GameCanvas.isMetric()) {
                    this.texts.appendBuffer(this.texts.obtainBuffer(409));
                } else {
                    this.texts.appendBuffer(this.texts.obtainBuffer(410));
                }
                break;
            case 143: {
                // label starts as sb, so mode 7 and unlisted modes return sb itself. Every other
                // mode switches label to a newly obtained buffer.
                TextBuffer label = sb;
                int[] speedSteps = this.canvas.getGearSpeeds(this.canvas.getCarIndex());
                switch (this.mode) {
                    case 0: {
                        TextBuffer statusBar = this.texts.nextBuffer();
                        label = this.texts.nextBuffer();
                        label.append(this.texts.obtainBuffer(367));
                        label.append(" ");
                        this.canvas.formatTime(this.getRaceTime(), 0, statusBar);
                        label.append(statusBar);
                        label.append(" ");
                        label.append(this.buildRankText());
                        label.append(" ");
                        // Mode 0 differs from modes 1 and 2 only in its last part: fixed text 415
                        // rather than the lap text.
                        label.append(this.texts.obtainBuffer(415));
                        break;
                    }
                    case 1:
                    case 2: {
                        TextBuffer statusBar = this.texts.nextBuffer();
                        label = this.texts.nextBuffer();
                        label.append(this.texts.obtainBuffer(367));
                        label.append(" ");
                        this.canvas.formatTime(this.getRaceTime(), 0, statusBar);
                        label.append(statusBar);
                        label.append(" ");
                        label.append(this.buildRankText());
                        label.append(" ");
                        label.append(this.buildLapText());
                        break;
                    }
                    case 3: {
                        label = this.texts.nextBuffer();
                        label.append(this.texts.obtainBuffer(368));
                        label.append(" ");
                        // The >> 16 drops the fractional part of the pixel value.
                        label.append(GameCanvas.toDisplayUnits(speedSteps[2]) >> 16);
                        label.append(" ");
                        label.append(this.texts.obtainBuffer(47));
                        label.append(" ");
                        TextBuffer statusBar = this.texts.nextBuffer();
                        int speedSum = GameCanvas.toDisplayUnits(this.sumCameraSpeeds());
                        this.canvas.formatInt(speedSum, false, statusBar);
                        label.append(statusBar);
                        break;
                    }
                    case 4:
                    case 5: {
                        // Race time only
                        TextBuffer statusBar = this.texts.nextBuffer();
                        label = this.texts.nextBuffer();
                        label.append(this.texts.obtainBuffer(367));
                        label.append(" ");
                        this.canvas.formatTime(this.getRaceTime(), 0, statusBar);
                        label.append(statusBar);
                        break;
                    }
                    case 6: {
                        TextBuffer statusBar = this.texts.nextBuffer();
                        label = this.texts.nextBuffer();
                        label.append(this.texts.obtainBuffer(367));
                        label.append(" ");
                        this.canvas.formatTime(this.itemIndex, 0, statusBar);
                        label.append(statusBar);
                        label.append(" ");
                        label.append(this.texts.obtainBuffer(361));
                        label.append(" ");
                        // This mode's output ends with a trailing space.
                        label.append(this.comboBonus);
                        label.append(" ");
                        break;
                    }
                    case 7:
                        if (this.stepIndex > 0) {
                            // The obtained array must be released after formatting. The second
                            // argument is 7 once currentState passes 23, otherwise 10.
                            int[] args = ArrayPool.getInstance().obtain(2);
                            args[0] = this.stepIndex;
                            args[1] = this.currentState > 23 ? 7 : 10;
                            this.texts.formatTemplate(label, this.texts.obtainBuffer(417), args);
                            ArrayPool.getInstance().release();
                        } else {
                            label.append("");
                        }
                        return label;
                    default:
                        break;
                }
                return label;
            }
            case 207:
                switch (this.mode) {
                    // divide gives the travelled fraction in 16.16, and 6553600 is 100 in 16.16.
                    // Half the track (32768) times 6553600 is 50 << 16, printed as 50. A finished
                    // player is forced to 65536, which shows 100. A null player shows 0.
                    case 0:
                        // progress as a percentage, computed in 16.16 fixed point
                        sb.append(MathUtil.multiply(this.player == null ? 0
                                : this.player.isFinished() ? 65536
                                : MathUtil.divide(this.player.getTrackPosition(), this.player.getTrack().getLength()),
                                6553600) >> 16);
                        sb.append("%");
                        return sb;
                    default:
                        return sb.append("");
                }
            case 193:
                // -1 means no award. Then nothing is appended.
                if (this.getTierIndex() != -1) {
                    sb = this.canvas.getPartStatusText(this.getTierIndex(), sb);
                }
                return sb;
            case 144:
                this.texts.appendInt(0);
                break;
            case 146:
                switch (this.labelMode) {
                    case 3:
                    case 4:
                        return this.currentText;
                    default:
                        return sb;
                }
            case 145:
                return this.texts.obtainBuffer(395).withNumber(this.displayNumber);
            case 147:
                return this.headerText;
            case 208:
                return this.footerText;
            case 196:
                // && binds tighter than ||. Multipliers show outside mode 7 when the engine allows
                // them, or in mode 7 once currentState exceeds 23.
                if (this.mode != 7 && this.canvas.isDrift() || this.mode == 7 && this.currentState > 23) {
                    if (this.pickupCount > 0) {
                        sb.append("x");
                        sb.append(this.pickupCount);
                    } else {
                        sb.append("");
                    }
                } else {
                    sb.append("");
                }
                return sb;
            case 197:
                if (this.mode != 7 && this.canvas.isDrift() || this.mode == 7 && this.currentState > 23) {
                    if (this.bonusCount > 0) {
                        sb.append("x");
                        sb.append(this.bonusCount);
                    } else {
                        sb.append("");
                    }
                } else {
                    sb.append("");
                }
                return sb;
            case 180:
                return sb.append(this.texts.obtainBuffer(367));
            case 187:
                this.canvas.formatTime(this.getRaceTime(), 2, sb);
                return sb;
            case 181:
                return sb.append(this.texts.obtainBuffer(366));
            case 188: {
                // Only awards 3, 2 and 1 have their own text. Any other value, including -1, falls
                // back to text 6.
                byte award = this.getTierIndex();
                if (award == 3) {
                    return this.texts.obtainBuffer(289);
                }
                if (award == 2) {
                    return this.texts.obtainBuffer(288);
                }
                if (award == 1) {
                    return this.texts.obtainBuffer(287);
                }
                return this.texts.obtainBuffer(6);
            }
            case 182:
                switch (this.mode) {
                    case 0: case 1: case 2: case 4: case 5: case 6:
                        sb.append(this.texts.obtainBuffer(375));
                        break;
                    case 3:
                        sb.append(this.texts.obtainBuffer(376));
                        break;
                    default:
                        break;
                }
                return sb;
            case 189:
                switch (this.mode) {
                    case 0: case 1: case 2: case 4: case 5: case 6: {
                        this.texts.appendInt(GameCanvas.toDisplayUnits(this.player.getSpeed() >> 12));
                        this.texts.appendString(" ");
                        if (GameCanvas.isMetric()) {
                            sb.append(this.texts.obtainBuffer(409));
                        } else {
                            sb.append(this.texts.obtainBuffer(410));
                        }
                        break;
                    }
                    case 3: {
                        TextBuffer speedText = this.texts.nextBuffer();
                        int speedSum = GameCanvas.toDisplayUnits(this.sumCameraSpeeds());
                        this.canvas.formatInt(speedSum, false, speedText);
                        sb.append(speedText);
                        sb.append(" ");
                        if (GameCanvas.isMetric()) {
                            sb.append(this.texts.obtainBuffer(409));
                        } else {
                            sb.append(this.texts.obtainBuffer(410));
                        }
                        break;
                    }
                    default:
                        break;
                }
                return sb;
            case 183:
                switch (this.mode) {
                    case 1: case 2:
                        sb.append(this.texts.obtainBuffer(355));
                        break;
                    default:
                        sb.append("");
                        break;
                }
                return sb;
            case 190:
                switch (this.mode) {
                    case 1: case 2:
                        this.canvas.formatTime(this.bestLapScore, 2, sb);
                        break;
                    default:
                        sb.append("");
                        break;
                }
                return sb;
            case 184:
                // While the engine is locked, this label and labels 185, 191 and 192 stay empty.
                if (this.canvas.isRaceLocked()) {
                    return sb;
                }
                switch (this.mode) {
                    case 0: case 1: case 2: case 3: case 4:
                        sb.append(this.texts.obtainBuffer(373));
                        break;
                    case 5: case 6:
                        sb.append(this.texts.obtainBuffer(374));
                        break;
                    default:
                        break;
                }
                return sb;
            case 191:
                if (this.canvas.isRaceLocked()) {
                    return sb;
                }
                switch (this.mode) {
                    case 0: case 1: case 2: case 3: case 4: case 5: case 6:
                        this.canvas.formatSigned(this.targetScore, sb);
                        break;
                    default:
                        break;
                }
                return sb;
            case 185:
                if (this.canvas.isRaceLocked()) {
                    return sb;
                }
                switch (this.mode) {
                    case 0: case 1: case 2: case 3: case 4: case 5: case 6:
                        sb.append(this.texts.obtainBuffer(371));
                        break;
                    default:
                        break;
                }
                return sb;
            case 192:
                if (this.canvas.isRaceLocked()) {
                    return sb;
                }
                switch (this.mode) {
                    case 0: case 1: case 2: case 3: case 4: case 5: case 6:
                        this.canvas.formatSigned(this.raceScore, sb);
                        break;
                    default:
                        break;
                }
                return sb;
            case 186:
                if (this.hidden) {
                    return sb.append("");
                }
                switch (this.mode) {
                    case 0: case 1: case 2: case 3: case 5:
                        // Modes 0, 1, 2, 3 and 5 check both the class limit and the rating
                        // minimum. Modes 4 and 6 check only the class limit.
                        if (GameCanvas.getCarClass(this.canvas.getCarIndex()) > this.canvas.getMaxCarClass()) {
                            return sb.append(this.texts.obtainBuffer(370));
                        }
                        if (GameCanvas.getCarRating(this.canvas.getCarIndex()) < this.canvas.getMinCarRating()) {
                            return sb.append(this.texts.obtainBuffer(370));
                        }
                        break;
                    case 4: case 6:
                        if (GameCanvas.getCarClass(this.canvas.getCarIndex()) > this.canvas.getMaxCarClass()) {
                            return sb.append(this.texts.obtainBuffer(370));
                        }
                        break;
                    default:
                        break;
                }
                return sb.append("");
            case 198:
                if (this.canvas.isStage4()) {
                    if (!this.canAdvance()) {
                        sb.append(this.texts.obtainBuffer(364));
                    } else {
                        sb.append(this.texts.obtainBuffer(365));
                    }
                } else if (this.getTierIndex() == -1) {
                    sb.append(this.texts.obtainBuffer(364));
                } else {
                    sb.append(this.texts.obtainBuffer(365));
                }
                return sb;
            // A leaderboard name row appears only when that many entries exist. The matching score
            // rows (17, 19, 21) are appended without that check.
            case 16:
                if (ServerRequest.getHighscoreCount() > 0) {
                    sb.append(new StringBuffer().append(ServerRequest.getHighscoreRank(0)).append(". ").append(ServerRequest.getHighscoreName(0)).toString());
                }
                return sb;
            case 17:
                sb.append(ServerRequest.getHighscoreTime(0));
                break;
            case 18:
                if (ServerRequest.getHighscoreCount() > 1) {
                    sb.append(new StringBuffer().append(ServerRequest.getHighscoreRank(1)).append(". ").append(ServerRequest.getHighscoreName(1)).toString());
                }
                return sb;
            case 19:
                sb.append(ServerRequest.getHighscoreTime(1));
                break;
            case 20:
                if (ServerRequest.getHighscoreCount() > 2) {
                    sb.append(new StringBuffer().append(ServerRequest.getHighscoreRank(2)).append(". ").append(ServerRequest.getHighscoreName(2)).toString());
                }
                return sb;
            case 21:
                sb.append(ServerRequest.getHighscoreTime(2));
                break;
            case 22:
                // The player's own row is added only for a rank above 2, below the three top rows.
                if (ServerRequest.getMyRank() > 2) {
                    sb.append(new StringBuffer().append(ServerRequest.getMyRank()).append(". ").append(GameCanvas.getPlayerName()).toString());
                }
                return sb;
            case 23:
                if (ServerRequest.getMyRank() > 2) {
                    sb.append(ServerRequest.formatTime(this.getRaceTime()));
                }
                return sb;
            case 24:
                return this.summaryText;
            case 25:
                return this.detailText;
            case 26:
                // Masking the half-second count to 31 bits keeps it non-negative, so % 3 is always
                // 0 to 2 and the default branch is never reached.
                sb.append(this.texts.obtainBuffer(112));
                // cycles through three suffixes, one every half second
                switch ((int) ((System.currentTimeMillis() / 500L & 0x7fffffffL) % 3L)) {
                    case 0:
                        sb.append(this.texts.obtainBuffer(113));
                        break;
                    case 1:
                        sb.append(this.texts.obtainBuffer(114));
                        break;
                    case 2:
                        sb.append(this.texts.obtainBuffer(115));
                        break;
                    default:
                        break;
                }
                return sb;
            case 106:
                return this.texts.formatPageInfo(sb);
            case 107:
                return GameCanvas.appendTierBar(this.loadProgress, sb);
            case 126: {
                int position;
                // Positions are zero-based. 0 to 2 have their own texts, and position 3 prints as
                // 4.
                switch (position = this.player.getRank()) {
                    case 0:
                        this.texts.appendFromBuffer(357);
                        break;
                    case 1:
                        this.texts.appendFromBuffer(358);
                        break;
                    case 2:
                        this.texts.appendFromBuffer(359);
                        break;
                    default:
                        this.texts.appendInt(position + 1);
                        break;
                }
                break;
            }
            case 128:
                return this.texts.obtainBuffer(367);
            case 129:
                if (this.canvas.isStage4()) {
                    this.canvas.formatSigned(this.raceScore, sb);
                }
                break;
            case 132:
                this.texts.appendInt(0);
                break;
            case 133:
                this.canvas.formatValue(this.bestLapScore, sb);
                break;
            case 136:
            case 150:
                if (this.currentState != 0) {
                    this.texts.appendFromBuffer(this.getFrameIndex());
                }
                break;
            case 137:
            case 149:
                if (this.currentState != 0) {
                    this.texts.appendFromBuffer(247);
                }
                break;
            case 140:
                GameCanvas.appendBitsLow(this.getLevelCode(), sb);
                break;
            case 148:
                if (this.mode == 7) {
                    return this.texts.obtainBuffer(404);
                }
                return this.texts.obtainBuffer(214);
            case 152:
                if (this.input.stateId == 119) {
                    return this.texts.obtainBuffer(this.pendingSound);
                }
                if (this.input.stateId == 117) {
                    this.texts.appendFromBuffer(this.getFrameIndex());
                    break;
                }
                if (this.input.stateId == 125) {
                    // Text 218 only when neither locked nor a tournament, otherwise 219.
                    int textId = -1;
                    switch (this.input.stateId) {
                        case 125:
                            if (!this.canvas.isRaceLocked() && !this.canvas.isStage4()) {
                                textId = 218;
                                break;
                            }
                            textId = 219;
                            break;
                        default:
                            break;
                    }
                    return this.texts.obtainBuffer(textId);
                }
                switch (this.input.stateId) {
                    case 110:
                        return this.texts.obtainBuffer(178);
                    case 111:
                        return this.texts.obtainBuffer(179);
                    case 112:
                        return this.texts.obtainBuffer(177);
                    default:
                        break;
                }
                break;
            case 153:
                // Screen 119 breaks out and returns sb unchanged.
                if (this.input.stateId != 119) {
                    if (this.input.stateId == 117) {
                        this.texts.appendFromBuffer(247);
                        break;
                    }
                    switch (this.input.stateId) {
                        case 110:
                        case 111:
                        case 112:
                            return sb;
                        case 125:
                            return this.texts.obtainBuffer(214);
                        default:
                            return placeholderText;
                    }
                }
                break;
            default:
                return this.canvas.getCarStatusText(textIndex, sb);
        }

        return sb;
    }

    /**
     * Score mode always reports the engine flags. The player's two stats are reported only outside
     * tournaments, so player must be set then.
     */
    private void applyFlags() {
        if (canvas.isStage4()) {
            canvas.tryAchievement(1 << 20, GameCanvas.getRunTotal());
        }
        if (!canvas.isStage4()) {
            canvas.tryAchievement(1 << 7, player.getDistanceDriven());
            canvas.tryAchievement(1 << 18, player.getBoostDistance());
        }
    }

    /**
     * Each call restarts the blink window at 600.
     */
    private void setFlashing(boolean flag) {
        actionBlinkTimer = 600;
        clearKeyAfterBlink = flag;
    }

    /**
     * Returns -1 when the action is unavailable and 0 otherwise. Unlisted actions are always
     * available.
     */
    public final int actionAvailable(int action) {
        int key = input.stateId;
        switch (action) {
            case 3:
                return -1;
            case 18:
                if (!this.texts.canScroll(-1)) {
                    return -1;
                }
                break;
            case 19:
                if (!this.texts.canScroll(1)) {
                    return -1;
                }
                break;
            case 21:
                // Action 21 is offered only on screens 102, 100 and 118.
                if (key != 102 && key != 100 && key != 118) {
                    return -1;
                }
                break;
            case 22: {
                // while flashing, the action blinks on and off every 100 ticks
                boolean shown;
                if (actionBlinkTimer > 0) {
                    // From 600, values 500–599 give 5 (hidden), 400–499 give 4 (shown), and so on
                    // down to 0.
                    shown = actionBlinkTimer / 100 % 2 == 0;
                } else {
                    int screenId = input.stateId;
                    // With no blink running, the action is hidden when the current screen has an
                    // enabled action of its own.
                    shown = !(input.getBackTarget(screenId) != -1 && input.isBackKeyEnabled());
                }
                if (!shown) {
                    return -1;
                }
                break;
            }
            case 25:
                if (mode == 7) {
                    return -1;
                }
                break;
            case 26:
                // Action 26 exists only outside mode 7 and only in score mode.
                if (mode != 7 && canvas.isStage4()) {
                    break;
                }
                return -1;
            default:
                break;
        }
        return 0;
    }

    public final void paintCell(Graphics g, int cellIndex, int x, int y, int w, int h) {
        switch (cellIndex) {
            case 2: {
                // Minimap centred on the player
                h -= y;
                w -= x;

                if (active) {
                    // The frame sprite is loaded on first use and skipped for that frame until
                    // ready. Both frames are drawn 6 pixels up and left of the cell.
                    if (bonusEffect.isActive()) {
                        bonusEffect.draw(g, x - 6, y - 6);
                    } else {
                        bonusEffect.setAnimation(338, 4);
                    }
                } else {
                    Renderer.drawFrame(g, 337, 0, x - 6, y - 6);
                }

                // Zoom out as the player speeds up
                int scaleFactor;
                int speed = player.getSpeed();
                // Below 491520 (7.5 in 16.16) the scale falls linearly: 1.5 minus 0.7 × speed/7.5.
                // Speed 0 gives 98304 (1.5). Speed 7.5 gives 98304 − 45876 = 52428 (0.8), which
                // equals the clamp above, so the zoom has no jump.
                if (speed < 491520) {
                    scaleFactor = 98304 + MathUtil.multiply(MathUtil.multiply(speed, 8738), -45876);
                } else {
                    scaleFactor = 52428;
                }

                int startX = player.getWorldX();
                int startY = player.getWorldZ();
                // The caller's clip is saved so it can be restored after the map is clipped to the
                // cell.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();

                scheduler.identity();
                // Cell centre in 16.16. Odd widths and heights lose half a pixel.
                scheduler.translate((x << 16) + (w >> 1 << 16), (y << 16) + (h >> 1 << 16));
                scheduler.rotate(this.trackAngle);
                // Order matters. A map point p lands at centre + R·s·(P − p), so the player
                // position P maps exactly to the cell centre. The translation must therefore be
                // pre-scaled, and the negative scale supplies the subtraction.
                scheduler.translate(MathUtil.multiply(startX, scaleFactor), MathUtil.multiply(startY, scaleFactor));
                scheduler.scale(-scaleFactor, -scaleFactor);
                hudLayer.setTransform(scheduler);
                g.setClip(x, y, w, h);
                hudLayer.draw(g, null);
                // Restored before the centre dot so the rest of the screen is not drawn under the
                // cell clip.
                g.setClip(clipX, clipY, clipW, clipH);

                // Draw center dot
                g.setColor(0x00FFFF00); // yellow
                g.fillRect(x + (w >> 1) - 1, y + (w >> 1) - 1, 3, 3);
                return;
            }
            case 6:
                this.texts.drawWrapped(x, y, w, h, 44);
                break;
            default:
                break;
        }
    }
}
