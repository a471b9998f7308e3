package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

// Race screen.
final class GameScreen extends BaseCanvas {
   private static final int[] cornerX = new int[4];
   private static final int[] cornerY = new int[4];
   private static final int[] pointPair = new int[2];
   private static SharedState sharedState = new SharedState();
   private static int viewHeight;
   private int offsetX;
   private int offsetY;
   private static short[] steerCurve;
   private static short[] throttleCurve;
   private static short[] brakeCurve;
   private static short[] driftCurve;
   private static final int depthScale = MathUtil.divide(65536, MathUtil.multiply(131, 4194304));
   private static final int perspectiveRatio = MathUtil.divide(4194304, 655360);
   private static int horizonY;
   private static int horizonX;
   private static final short[] frameIds = {293, 292, 291, 290, 288, 294, 295, 296, 297};
   private static final short[] bodyFrameIds = {237, 230, 223, 216, 272, 244, 251, 258, 265};
   private static final short[] shadowFrameIds = {243, 236, 229, 222, 278, 250, 257, 264, 271};
   private static final short[] glowFrameIds = {240, 233, 226, 219, 275, 247, 254, 261, 268};
   private static final short[] trimFrameIds = {242, 235, 228, 221, 277, 249, 256, 263, 270};
   private static final short[] lightFrameIds = {238, 231, 224, 217, 273, 245, 252, 259, 266};
   private static final short[] wheelFrameIds = {239, 232, 225, 218, 274, 246, 253, 260, 267};
   private static final short[] exhaustFrameIds = {241, 234, 227, 220, 276, 248, 255, 262, 269};
   private static final short[] effectFrameIds = {209, 208, 207, 206, 214, 210, 211, 212, 213};
   private static final short[] markerFrameIds = {282, 281, 280, 279, 287, 283, 284, 285, 286};
   private static final short[] countdownFrameIds = {122, 121, 120, 119, 118, 117, 116, 115};
   private static final int[][] skyGradients = {{7708660, 7052529, 6133742, 5870828, 5738467, 5474519},
         {7183592, 6723040, 6656224, 5867226, 4815573, 3828937},
         {15705993, 15048327, 14062983, 12880775, 11436680, 10518150}};
   private int loadStep;
   private Image backImage;
   private int[] paletteBuffer;
   private int roadLeft;
   private int roadRight;
   private int groundColor;
   private int groundShadeColor;
   private int roadWidth;
   private int[] segmentX;
   private int[] segmentY;
   private int[] segmentZ;
   private int[] segmentCurve;
   private int segmentCount;
   private int segmentIndex;
   private int[] segmentHeights;
   private int visibleSegments;
   private int[] segmentFlags;
   private short[] segmentSprites;
   private int[] sceneryX;
   private int sceneryCount;
   private int[] sceneryIds;
   private int lastSegment = -1;
   private int lastScenery = -1;
   private Image backLayer;
   private int backScroll = 0;
   private Image cursorImage;
   private int layerOffset = 0;
   private int shakeX = 0;
   private int shakeY = 0;
   private int shakeTime = 0;
   private int flashTime = 0;
   private int[] limits = null;
   private Sprite hudPanel;
   private short[] bodyFrames;
   private short[] shadowFrames;
   private int cameraX;
   private int cameraY;
   private int cameraZ;
   private int cameraAngle;
   private int cameraPitch;
   private int cameraHeight;
   private int cameraSpeed;
   private int cameraTarget;
   private int pauseTimer = 0;
   private int pauseSelection = 0;
   private boolean paused = false;
   private int fadeLevel = 0;
   private int fadeStep = 0;
   private Sprite buttonLeft;
   private Sprite firstEntry;
   private Sprite airborneTimer;
   private Sprite cardWidget;
   private Sprite flagWidget;
   private Sprite buttonRight;
   private Sprite lapWidget;
   private Sprite animator;
   private short minimapScale;
   private short minimapOffset;
   private static int screenWidth;
   private static int screenHeight;
   private static int screenCenterX;
   private int frameCount;
   private boolean finished;
   private Body leader;
   private Body rival;
   private Body camTarget;
   private int place;
   private int lap;
   private int totalLaps;
   private boolean wrongWay;
   private int wrongWayTimer;
   private int lastPlace = -1;
   private static final int[] placeTextIds = {378, 379, 380, 381, 382, 383, 384, 385};
   private int mode;
   private byte cupIndex;
   private byte carClass;
   private int boostLevel;
   private int boostMax;
   private int boostTimer;
   private int boostCooldown;
   private ShapeSet shapeSet;
   private Replay replay;
   private boolean replayMode;
   private int[] lapTimes;
   private int[] bestLapTimes;
   private int[] splitTimes;
   private int bestTime;
   private int splitIndex = 0;
   private int timeLimit;
   private int timeRemaining;
   private int[] opponentSpeeds = new int[4];
   private int[] opponentOffsets = new int[4];
   private int[] canvasLimits = {0, 0, 0};
   private Body player;
   private Body[] bodyPool;
   private int[][] bodyPositions;
   private Body[] activeBodies;
   private Body[] sortedBodies;
   private Body frontBody;
   private Body rearBody;
   private Body nearestBody;
   private Body blockingBody;
   private int bodyCount;
   private boolean collided;
   private int collisionTimer;
   private int collisionForce;
   private int collisionSide;
   private byte raceType;
   private int spinTimer;
   private boolean spinning;
   private int jumpTimer;
   private int jumpHeight;
   private int jumpSpeed;
   private Body jumpTarget;
   private Scheduler scheduler;
   private Zone[] zones;
   private int[] zoneStarts;
   private int[] zoneEnds;
   private short[] zoneTypes;
   private byte[] zoneStates;
   private boolean[] zoneVisited;
   private int zoneCount;
   private int score;
   private int scoreDisplay;
   private int speed;
   private int maxSpeed;
   private int acceleration;
   private int steering;
   private int gear;
   private int rpm;
   private int[] gearRatios;
   private int engineSound;
   private int inputMask;
   private int[] touchPoint = new int[2];
   private static int[][] transformScratch = new int[4][4];
   private int trackedCount;
   private short nitroCount;
   private int bias = 0;
   private int biasTimer = 0;
   private int biasTarget = 0;
   private TextBuffer messageText;
   private int messageTimer;
   private Body[] trackedBodies = new Body[4];
   private int bgmTrack = -1;
   private long featureFlags;
   private int loadDelay;
   private int loadIndex;
   private int holdCounter;
   private int holdLimit;
   private boolean mirrored = false;
   private boolean exitRequested;
   private boolean helpShown;
   private boolean soundMuted = false;
   private byte pendingCommand = -1;
   private Sprite pauseMenu;
   private Sprite resultPanel;
   private Sprite messagePanel;
   private int resultDelay;
   private static final int[] tiltAnglesX = {-29491, -22937, 29491, 42598};
   private static final int[] tiltAnglesY = {-22937, -16384, 22937, 16384};
   private int airTime;
   private boolean onGround;
   private boolean boosting = false;
   private int boostTime = 0;
   private boolean braking;
   private static final int[] speedMultipliers = {0, 65536, 78643, 91750};
   private int checkpointX;
   private int checkpointY;
   private int baseSpeed;
   private int currentSpeed;
   private int targetSpeed;
   private int topSpeed;
   private int speedStep;
   private int speedDecay;
   private boolean speedCapped;
   private int trackLength;
   private int trackPosition;
   private int trackLap;
   private int weatherLevel;
   private int bonusTimer;
   private int bonusX;
   private int bonusY;
   private int bonusValue;
   private int bonusType;
   private Body lockedBody;
   private int crashTimer;
   private int crashX;
   private int crashY;
   private int selectedItem = -1;
   private int hoverItem = -1;
   private int menuX;
   private int menuY;
   private int menuHeight;
   /**
    * These initializers read canvas, which they can do because field initializers run after the
    * super constructor returns.
    */
   private final int canvasWidth = canvas.getWidth();
   private final int canvasHeight = canvas.getHeight();
   private int scrollX;
   private int scrollY;
   private int[] shakeOffsets = new int[4];
   private int idleTimeout = 4000;
   private int idleTimer;
   private int blinkTimer;
   private boolean demoMode;
   private boolean demoStarted = false;
   private final TextBuffer timeText = new TextBuffer(32);
   private int timeTextValue;
   private final TextBuffer speedText = new TextBuffer(32);
   private int speedTextValue;
   private int scoreTextValue;
   private int stuntCount;
   private int stuntTimer;
   private int stuntPoints;
   private int stuntType;
   private boolean stuntActive;
   private int comboCount;
   private static int comboWindow = 1000;
   private int popupX;
   private int popupY;
   private int popupTimer;
   private TextBuffer popupText;
   private int recordTime;
   private int recordLap;
   private int recordScore;
   private boolean newRecord;
   private static final TextBuffer placeholderText = new TextBuffer("XXX");
   private TextBuffer nameText;
   private TextBuffer rankText;
   private int rankX;
   private int rankY;
   private int rankTimer;
   private boolean rankShown;

   static {
      new TextBuffer(" ");
      new TextBuffer("/");
   }

   private final void loadCurveTables() {
      try {
         InputStream stream = canvas.getAssets().openStream(162);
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
               steerCurve = values;
               break;
            case 1:
               throttleCurve = values;
               break;
            case 2:
               brakeCurve = values;
               break;
            case 3:
               driftCurve = values;
               break;
            // Tables past the fourth are still read, which keeps the stream position correct, but
            // they are dropped.
            default:
               break;
            }
         }
      } catch (IOException e) {
      }
   }

   public final int getMode() {
      return mode;
   }

   public final byte getCarClass() {
      return carClass;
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
      bias += amount;
      setSteerBias(bias);
   }

   public final int getBias() {
      return bias;
   }

   private void lockBody(Body lockedBody) {
      // The player is reset before it is flagged, so the reset cannot clear the new flag.
      player.reset();
      player.setFlag(2097152);
      lockedBody.setFlag(32);
      this.lockedBody = lockedBody;
      // Locking a body always clears the steer bias and its timer.
      setSteerBias(0);
      biasTimer = 0;
   }

   public final void addTrackedBody(Body body) {
      boolean added = false;
      // There are at most four tracked bodies. When all slots are full the body is silently
      // ignored and the bias is not touched.
      if (trackedCount < 4) {
         // This does not check for duplicates, so the same body can take two slots.
         for (int i = 0; i < 4; i++) {
            if (trackedBodies[i] == null) {
               trackedBodies[i] = body;
               trackedCount++;
               added = true;
               break;
            }
         }
      }

      if (!added) {
         return;
      }

      // The bias is reset when the first body becomes tracked or when the bias is negative.
      if (bias < 0 || trackedCount == 1) {
         setSteerBias(0);
         biasTimer = 0;
      }
   }

   public final void removeTrackedBody(Body body) {
      // Only the first matching slot is cleared. A body that is not tracked leaves the count
      // unchanged.
      for (int i = 0; i < 4; i++) {
         if (trackedBodies[i] == body) {
            trackedBodies[i] = null;
            trackedCount--;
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
            trackedBodies[i].release();
            trackedBodies[i] = null;
         }
      }

      trackedCount = 0;
      bonusX = 0;
      bonusY = 0;
      currentSpeed = baseSpeed;
      playEffect(431, true, false);
   }

   public GameScreen(GameCanvas gameCanvas, Level level, Renderer renderer, Hud hud) {
      super(gameCanvas, level, renderer, hud);
      new TextBuffer(32);
      mode = gameCanvas.getGameMode();
      raceType = gameCanvas.getRaceType();
      carClass = gameCanvas.getCarClass(gameCanvas.getSelectedCar());
      scheduler = new Scheduler();
      // bodyPool is an instance field that starts as null, so every new screen builds its own pool
      // of 30 bodies.
      if (bodyPool == null) {
         Body[] pool = new Body[30];
         for (int i = 0; i < 30; i++) {
            pool[i] = new Body(this);
            // Each body's index matches its slot in the pool.
            pool[i].setIndex(i);
         }
         bodyPool = pool;
         activeBodies = new Body[30];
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
      input.press(97);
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

   /**
    * This must run before loadAssets, because only table entries whose flags overlap featureFlags
    * get loaded.
    */
   private void buildFeatureFlags() {
      // Bit 4 is always set, whatever the difficulty, skill or track.
      featureFlags = 4L;
      this.canvas.clearBuffers();
      GameCanvas gameCanvas = this.canvas;
      byte difficulty = gameCanvas.getDifficulty();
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

      // Auto mode always uses skill 8 in place of the player's skill.
      int skill = gameCanvas.isAuto() ? 8 : gameCanvas.getSkill();
      featureFlags |= gameCanvas.featureMask(skill);
      if (weatherLevel > 0) {
         featureFlags |= gameCanvas.featureBit(8);
      }

      gameCanvas.refreshCache();
      int[] carFlags = gameCanvas.getCarFlags();
      int[] segments = GameCanvas.getTrackSegments();

      for (int i = 0; i < carFlags.length; i++) {
         featureFlags |= gameCanvas.featureBit(carFlags[i]);
      }

      for (int i = 0; i < segments.length; i++) {
         featureFlags |= gameCanvas.featureBit(segments[i]);
      }

      if (mode == 7) {
         featureFlags |= gameCanvas.featureBit(3);
      }
   }

   // loads at most one asset per pass; returns true once loading has reached 50
   private boolean loadAssets(int elapsed) {
      AssetLoader assets = canvas.getAssets();
      if (loadDelay <= 0) {
         int loaded = 0;

         // Entries whose flag bits share nothing with featureFlags are stepped over without
         // loading, so a single pass may advance several entries but loads at most one.
         while (loaded <= 0 && loadIndex < canvas.assetCount) {
            // assetTable holds pairs, an id followed by its flag word, so entry n starts at index
            // 2n.
            int entry = loadIndex << 1;
            int id = (int) GameCanvas.assetTable[entry];
            long flags = GameCanvas.assetTable[entry + 1];
            boolean failed = false;
            if ((flags & featureFlags) != 0L) {
               if (id == 164) {
                  backImage = AssetLoader.loadImage(id);
                  if (backImage != null) {
                     loaded++;
                  } else {
                     failed = true;
                  }
               } else if ((flags & 0x20L) != 0L) {
                  backLayer = AssetLoader.loadImage(id);
                  if (backLayer != null) {
                     loaded++;
                  } else {
                     failed = true;
                  }
               } else if ((flags & 0x40L) != 0L) {
                  cursorImage = AssetLoader.loadImage(id);
                  if (cursorImage != null) {
                     loaded++;
                  } else {
                     failed = true;
                  }
               } else if (SpriteDrawer.load(assets, id)) {
                  loaded++;
               } else {
                  failed = true;
               }
            }

            // A failed entry keeps loadIndex where it is, so that same entry is tried again rather
            // than skipped.
            if (!failed) {
               loadIndex++;
            }

            // Progress runs from 40 to 50 across the asset table. For example, with assetCount 20
            // and loadIndex 10 it is 40 + 100 / 20 = 45, and it reaches 50 only when every entry
            // has been passed.
            loadProgress = 40 + 10 * loadIndex / canvas.assetCount;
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
      GameCanvas.resetCounters(canvasLimits, 0);
      airTime = 0;
      score = 0;
      scoreDisplay = 0;
      // The time limit is restored for each round, while score, stunts and air time start again
      // from zero.
      timeRemaining = timeLimit;
      inputMask = 0;
      // Input is applied again after the mask is cleared so that no held key carries into the new
      // round.
      applyInput(0);
      player.setActive(false);
      animator.setVisible(false);
      firstEntry.setVisible(false);
      airborneTimer.setVisible(false);
      buttonRight.setVisible(false);
      cardWidget.setVisible(false);
      flagWidget.setVisible(false);
   }

   public final void onKeyPressed() {
      // Once an exit has been requested, every further key press is ignored.
      if (exitRequested) {
         return;
      }

      canvas.setRunning(true);
      int key = input.lastKey;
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
         input.consume(122);
         break;
      default:
         break;
      }
   }

   public final void onKeyUp() {
      // Any key release marks the help as shown.
      helpShown = true;
      switch (input.lastKey) {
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
         canvas.setBgm(bgmTrack);
         break;
      default:
         break;
      }
   }

   public final void onClose() {
      GameCanvas gameCanvas = this.canvas;
      // The sound player is stopped before the sound flags change, and a music track is settled
      // before the canvas is marked as not busy.
      gameCanvas.getSoundPlayer().stop();
      GameCanvas.applySoundFlags(-4L, 0);
      chooseBgmTrack();
      gameCanvas.setBusy(false);
   }
}
