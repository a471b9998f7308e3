package unnamed;

import javax.microedition.lcdui.Graphics;

final class GameScreen extends BaseCanvas {
  private int labelMode;
  private int selectedId;
  private int attemptCount;
  private int bannerValue;
  private int delayCounter = -1;
  private int currentState;
  private int angleOffset;
  private int boostCooldown;
  private int comboBonus;
  private boolean fireHeld;
  private int boostPhase;
  private int mode;
  private byte columns;
  private byte columnCount;
  private byte flags;
  private int itemIndex;
  private int boardBase;
  private short leftKey;
  private short itemSlot;
  private boolean pitRequested;
  private int activeSlot;
  private int selectedIndex = 0;
  private int delayTimer = -1;
  private int hudTimer;
  private final TextBuffer pendingMessages = new TextBuffer(32);
  private int landedCount;
  private final TextBuffer queuedMessages = new TextBuffer(32);
  private final int canvasWidth = engine.getScreenWidth();
  private final int canvasHeight = engine.getScreenHeight();
  private int horizonY;
  private int bottomBound;
  private ShapeSet hudLayer;
  private int rampDelay;
  private TrackData trackData;
  private Scheduler scheduler;
  private int bestLapScore;
  private short hitCounter2;
  private int finishFlag;
  private int endDelay;
  private boolean gameOver;
  private Body playerRef;
  private Body[] bodies;
  private Body player;
  private Body focusBody;
  private Body leadKart;
  private Body leftBody;
  private Body activeCell;
  private Sprite badgeWidget;
  private Sprite buttonUp;
  private Sprite firstEntry;
  private Sprite cardWidget;
  private int deadline;
  private int hintX2;
  private Zone[] trackPieces;
  private int[] boundsBuffer = new int[4];
  private boolean hasDialog = false;
  private int pendingAction = 0;
  private int tickBudget = 2000 << 1;
  private int accumulatedTime;
  private int[] checkpointTimesA;
  private int cursorPos;
  private int stateFlags;
  private boolean finished;
  private int damageLevel;
  private boolean active;
  private int baseLevel;
  private int[] cellY;
  private int cellLimit;
  private boolean chargeActive;
  private int[] hitIdsA;
  private Sprite currentMenu;
  private int angle;

  private static final int SIN_FULL = 63;
  private static final int[] scratchA = new int[4];
  private static final int[] scratchB = new int[4];

  private static final int[] scratchC = new int[2];

  private static int screenWidth;

  private static int screenHeight;

  private int lane;

  private static short[] sinTable;

  private static short[] cosTable;

  private static int frameTick;

  private static final short[] frameRow3 = {
      242, 235, 228, 221, 277, 249, 256, 263, 270
  };

  private static final short[] bombKeyCodes = {
      239, 232, 225, 218, 274, 246, 253, 260, 267
  };

  private static final short[] keyRowH = {
      241, 234, 227, 220, 276, 248, 255, 262, 269
  };

  private static final short[] extraKeyCodes = {
      282, 281, 280, 279, 287, 283, 284, 285, 286
  };

  private static final short[] keyFlagsB = {
      122, 121, 120, 119, 118, 117, 116, 115
  };

  private static void separateBodies(final Body first, final int gap,
      final int sizeA, final Body second, final int sizeB,
      final boolean forward) {
    final int target = forward ? gap + sizeA + sizeB : gap - sizeA - sizeB;
    // Both scalars are 16.16 fixed point (65536 = 1.0). The push is 10.0 times the momentum
    // difference times about 0.205, capped at 10.0 once the difference reaches about 4.88; a
    // difference of 2.0 gives roughly 4.1.
    final int push = MathUtil.mul(655360,
        Math.min(65536,
            MathUtil.mul(Math.abs(first.getMomentum() - second.getMomentum()),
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
      final int extra1 = MathUtil.mul(sizeA, 98304);
      final int extra2 = MathUtil.mul(sizeB, 98304);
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
    final int surge = MathUtil.div(Math.min(delta, 0x96000), 0x96000);
    final int step = MathUtil.mul(229376, surge);
    // The nudge moves first toward second's lateral position. Equal positions get no nudge, but
    // the state is still reset below.
    if (h1 > h2) {
      first.nudgeLateral(-step);
    } else if (h1 < h2) {
      first.nudgeLateral(step);
    }
    first.setState(0, 0);
  }

  private void clampPair(final Body first, final Body second) {
    final Body body = first;
    final Body other = second;
    body.setColliding(true);
    other.setColliding(true);
    final int ratio = engine.getCollisionFactor(other.getCollisionType());
    // rest is the share of speed the hitter keeps. With ratio 0.25 and speed 8.0, s1 is 6.0 and s2
    // is 6.6 (1.1 times s1). With ratio 0, bonus is 0, so other's speed becomes 0.
    final int rest = 65536 - ratio;
    final int bonus = ratio > 0 ? 72089 : 0;
    final Body player = playerRef;
    if (body == player) {
      triggerShake();
      chargeActive = false;
    }
    final int speed = body.getSpeed();
    // The player hitting a body flagged 0x80000000 keeps its full speed.
    final int s1 = (body == player && other.hasFlag(0x80000000)) ? speed : Math.max(0, MathUtil.mul(
        speed, rest));
    final int s2 = Math.max(0, MathUtil.mul(s1, bonus));
    body.setSpeed(s1);
    other.setSpeed(s2);
    if (ratio > 32768) {
      body.setState(6, 1);
    }
    if (ratio > 0) {
      other.onHit();
    }
  }


  private void addElapsed(final int time) {
    if (time == 0) {
      return;
    }
    // While a sequence is already running, the new time is added to the current selection rather
    // than replacing it.
    if (4 == labelMode && attemptCount != 0) {
      beginSequence(selectedId + time);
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
    renderable.markDirty(3);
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
    final int key = stateMachine.current;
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
    // Timers advance only outside the states isSoftKey lists. That call also stops the music on
    // its first match.
    if (!isSoftKey()) {
      tickBudget -= delta;
      // tickBudget wraps with a period of 4000, so it stays in 0..3999 for any delta up to 4000.
      if (tickBudget < 0) {
        tickBudget += 4000;
      }
      if (attemptCount != 0) {
        if (attemptCount == 2) {
          final GameScreen gameScreen = this;
          final int banner = gameScreen.bannerValue;
          int next;
          final int found;
          // The banner advances by delta but stops at the next break in text 36. Reaching it ends
          // the sequence by clearing attemptCount.
          if ((found = gameScreen.textTable.nextBreak(36, banner)) <= banner + delta) {
            next = found;
            gameScreen.attemptCount = 0;
          } else {
            next = banner + delta;
          }
          gameScreen.bannerValue = next;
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
    if (playerRef != null) {
      setFlags(4);
    }
  }

  private TextBuffer buildSpeedMenu() {
    final Renderable renderable = this.renderable;
    final TextBuffer text = renderable.obtainBuffer();
    // Rank is 0-based. After adding 1 it is clamped to 1..boostPhase.
    int index = playerRef.getRank() + 1;
    final int count = boostPhase;
    index = Math.min(Math.max(index, 1), count);
    // Each obtain must be paired with the release below.
    final int[] params = ArrayPool.getInstance()
        .obtain(2);
    params[0] = index;
    params[1] = count;
    renderable.format(text, renderable.getString(392), params);
    ArrayPool.getInstance().release();
    return text;
  }

  private TextBuffer buildItemMenu() {
    final Renderable renderable = this.renderable;
    final TextBuffer text = renderable.obtainBuffer();
    // Lap is shown 1-based, clamped to 1..columnCount.
    int index = playerRef.getLap() + 1;
    final byte count = columnCount;
    index = Math.min(Math.max(index, 1), count);
    final int[] params = ArrayPool.getInstance()
        .obtain(2);
    params[0] = index;
    params[1] = count;
    renderable.format(text, renderable.getString(391), params);
    ArrayPool.getInstance().release();
    return text;
  }

  /**
   * Returns true for the states in which the race timers are not advanced.
   */
  private boolean isSoftKey() {
    switch (stateMachine.current) {
      case 106:
      case 107:
      case 108:
      case 122:
      case 123:
      case 124:
      case 125:
        // pitRequested is never cleared in this class, so the music is stopped at most once.
        if (!pitRequested) {
          engine.stopMusic();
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
      final int filled = MathUtil.mul(655360,
          MathUtil.div(bestLapScore, 6553600))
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
  private void queueMessage(final TextBuffer message, final boolean fast) {
    // A flash message still showing (landedCount > 0) blocks queued text, which is then dropped.
    if (landedCount <= 0) {
      queuedMessages.setLength(0);
      queuedMessages.append(message);
      hudTimer = fast ? 750 : 3000;
    }
  }

  public final void queueDelay(final int delay) {
    sendCommand(delay, false, false);
  }

  private void sendCommand(final int type, final boolean flash,
      final boolean wait) {
    final Renderable renderable = this.renderable;
    final TextBuffer text = renderable.obtainBuffer();
    renderable.loadString(type);
    if (flash) {
      final TextBuffer buffer = text;
      final GameScreen gameScreen = this;
      gameScreen.pendingMessages.setLength(0);
      gameScreen.pendingMessages.append(buffer);
      // Clearing hudTimer hides any queued message while the flash shows.
      gameScreen.landedCount = wait ? 750 : 3000;
      gameScreen.hudTimer = 0;
    }  else {
      queueMessage(text, wait);
    }
  }

  private final int sumPositiveWeights() {
    int sum = 0;
    // Negative entries count as 0. An empty array sums to 0.
    for (int i = 0; i < checkpointTimesA.length; i++) {
      sum += checkpointTimesA[i] > 0 ? checkpointTimesA[i] : 0;
    }
    return sum;
  }

  private final void drawList(final Graphics graphics, final int x, final int y) {
    for (int i = 0; i < boostPhase; i++) {
      if (i == playerRef.getRank()) {
        // The player's row uses the frame 4 past its rank. Rows are 10 pixels apart.
        SpriteDrawer.drawFrame(graphics, 334, i + 4, x, y + i * 10);
      } else {
        SpriteDrawer.drawFrame(graphics, 334, i, x, y + i * 10);
      }
    }
  }

  private final void beginSequence(final int selection) {
    selectedId = selection;
    labelMode = 4;
    // attemptCount 2 marks the banner as scrolling. handleKeyInput advances it from 0.
    attemptCount = 2;
    bannerValue = 0;
  }
  private void buildShapes() {
    final boolean pointToPoint = (flags & 2) != 0;
    final TrackData map = trackData;
    // There is one polygon for the track outline, plus a start bar unless mode is 6, plus a finish
    // bar on point-to-point tracks. For example, a looped track in mode 6 gets one polygon.
    int k = 2 + (pointToPoint ? 1 : 0);
    if (mode == 6) {
      k -= 1;
    }
    final short[][] polygonX = new short[k][];
    final int[] polygonY = new int[k];
    final int[] calcBuffer1 = scratchA;
    final int[] calcBuffer2 = scratchB;
    int j = 0;
    final int i = 0;
    final int count = map.getPointCount();
    // Points are stored as x,z pairs in whole units. A looped track gets one extra pair so that
    // the outline closes on its first point.
    polygonX[i] = new short[(count + (pointToPoint ? 0 : 1)) << 1];
    // The second array holds one colour per polygon.
    polygonY[i] = 0xcccccc;
    int index = 0;
    for (int boundary = 0; boundary < count; boundary++) {
      map.evaluate(map.getPointPosition(boundary), calcBuffer1, null,
          null);
      polygonX[i][index] = (short) (calcBuffer1[0] >> 16);
      polygonX[i][index + 1] = (short) (calcBuffer1[2] >> 16);
      index += 2;
    }
    if (!pointToPoint) {
      polygonX[i][index] = polygonX[i][0];
      polygonX[i][index + 1] = polygonX[i][1];
    }
    j++;
    if (mode != 6) {
      polygonX[j] = new short[4];
      polygonY[j] = 0xffffff;
      map.evaluate(hintX2, calcBuffer1, calcBuffer2, null);
      MathUtil.normalize(calcBuffer2);
      // The bar runs across the track, perpendicular to its tangent, 3.5 units to each side of the
      // centre.
      polygonX[j][0] = (short) ((calcBuffer1[0]
          + MathUtil.mul(calcBuffer2[2], -229376)) >> 16);
      polygonX[j][1] = (short) ((calcBuffer1[2]
          - MathUtil.mul(calcBuffer2[0], -229376)) >> 16);
      polygonX[j][2] = (short) ((calcBuffer1[0]
          + MathUtil.mul(calcBuffer2[2], 229376)) >> 16);
      polygonX[j][3] = (short) ((calcBuffer1[2]
          - MathUtil.mul(calcBuffer2[0], 229376)) >> 16);
      j++;
    }
    if (pointToPoint) {
      polygonX[j] = new short[4];
      polygonY[j] = 0xffffff;
      map.evaluate(bottomBound, calcBuffer1, calcBuffer2, null);
      MathUtil.normalize(calcBuffer2);
      polygonX[j][0] = (short) ((calcBuffer1[0]
          + MathUtil.mul(calcBuffer2[2], -229376)) >> 16);
      polygonX[j][1] = (short) ((calcBuffer1[2]
          - MathUtil.mul(calcBuffer2[0], -229376)) >> 16);
      polygonX[j][2] = (short) ((calcBuffer1[0]
          + MathUtil.mul(calcBuffer2[2], 229376)) >> 16);
      polygonX[j][3] = (short) ((calcBuffer1[2]
          - MathUtil.mul(calcBuffer2[0], 229376)) >> 16);
    }
    hudLayer = new ShapeSet();
    hudLayer.setPolygons(polygonX, polygonY);
    scheduler = new Scheduler();
    final Body[] bodies = this.bodies;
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
    final int kind = body.getSpriteKind();
    // The label sits 3 pixels above the body's current animation frame.
    final int gap = 3
        + SpriteDrawer.getFrameHeight(engine.getSpriteId(kind),
            bucketSpeed(body.getAnimSpeed()));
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
    SpriteDrawer.drawFrame(graphics, 299, 0, x, y);
    // Mode 7 shows the marker without a rank number.
    if (mode != 7) {
      final int num = body.getRank() + 1;
      final Renderable renderable = this.renderable;
      final TextBuffer text = renderable.obtainBuffer();
      engine.formatNumber(num, false, text);
      renderable.drawText(text, 2, x, y - 2, 33);
    }
  }
  private void computeLabelPos(final int[] outXY, final Body body) {
    final int bottomY = canvasHeight - SpriteDrawer.getFrameHeight(299, 0);
    final int dx = body.getLateral() - playerRef.getLateral();
    // dx is scaled by half of sinTable[63] and rounded to whole pixels, then clamped to
    // 0..screenWidth-1.
    final int scaled = MathUtil.mul(sinTable[SIN_FULL] << 15, dx)
        + (1 << 15) >> 16;
    int x;
    if ((x = (screenWidth >> 1) + scaled) < 0) {
      x = 0;
    } else if (x >= 0 + screenWidth) {
      x = 0 + screenWidth - 1;
    }
    // A body less than 0.8 (52428) behind the player, or ahead of it, keeps its sprite position.
    // Farther back, the label is pinned to the bottom edge.
    if (playerRef.getTrackPosition() - body.getTrackPosition() < 52428) {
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
    SpriteDrawer.drawFrame(graphics, 299, 0, x, y);
    // The shift divides by 4096, so 0x50000 displays as 80.
    final int value = body.getDisplaySpeed() >> 12;
    final Renderable renderable = this.renderable;
    final TextBuffer text = renderable.obtainBuffer();
    engine.formatNumber(value, false, text);
    text.append(" ");
    text.append(buildLabel(172));
    renderable.drawText(text, 2, x, y - 2, 33);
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
    if (firstEntry.isPlaying()) {
      firstEntry.draw(graphics, x, y);
    } else {
      firstEntry.play(330, 4);
    }
  }
  private byte findZoneAt(final int x, final int y, final int level) {
    // Edges are inclusive and the first matching zone wins. -1 means no zone; columns must not
    // exceed trackPieces.length.
    for (byte i = 0; i < columns; i++) {
      final Zone zone = trackPieces[i];
      final boolean hit = x >= zone.left && x <= zone.right && y >= zone.top
          && y <= zone.bottom;
      if (hit) {
        return i;
      }
    }
    return -1;
  }
  public final Body getPlayer() {
    return playerRef;
  }
  public final TrackData getMap() {
    return trackData;
  }
  public final void bumpCounter() {
    hitCounter2++;
    applyAction(5, 0);
  }
  public final void onFire() {
    applyAction(7, 0);
    if (mode == 6) {
      delayTimer = 1500;
      // Each fire in mode 6 resets the delay, draws a new cooldown between 1000 and 5000, and
      // raises the combo.
      boostCooldown = engine.randomRange(1000, 5000);
      comboBonus++;
      return;
    }
    if (mode == 7) {
      endGame();
      return;
    }
    stateMachine.changeTo(103);
  }
  private void finishCharge() {
    if (stateMachine.isReady()) {
      engine.stopMusic();
      stateMachine.setTransition(0, 6);
    }
  }
  private void chooseAnimation() {
    if (canAdvance()) {
      stateMachine.changeTo(103);
    } else {
      stateMachine.changeTo(104);
    }
    if (mode == 7) {
      return;
    }
    if (chargeActive) {
      engine.setAchievement(1 << 14);
    }
    if (focusBody != null && !engine.hasAchievement(1 << 6)
        && getTierIndex() == 3) {
      // |offset| divided by speed, shifted down 6 bits, is recorded as progress only when
      // positive.
      final int scale = MathUtil.div(Math.abs(focusBody.getOffset()),
          focusBody.getSpeed())
          >> 6;
      if (scale > 0) {
        engine.setAchievementProgress(1 << 6, scale);
      }
    }
    final GameScreen self = this;
    switch (getTierIndex()) {
      case 1:
        self.sendCommand(438, true, false);
        break;
      case 2:
        self.sendCommand(437, true, false);
        break;
      case 3:
        self.sendCommand(436, true, false);
        break;
      default:
        self.sendCommand(418 + 10, true, false);
        break;
    }
  }

  private final void handleStateChange() {
    switch (stateMachine.current) {
      case 97:
        stateMachine.enter(101);
        fireHeld = false;
        return;
      case 99:
        // Modes 4 to 7 go straight to 102. Other modes pass through 100 first.
        if (mode == 7) {
        } else if (mode == 5) {
        } else if (mode != 4) {
          if (mode == 6) {
          } else {
            stateMachine.changeTo(100);
            return;
          }
        }
        if (mode == 6) {
          // The limit is in seconds. A limit of 0 falls back to 240000 ms.
          itemIndex =
              engine.getTimeLimit(engine.getTrackIndex()) * 1000;
          if (itemIndex == 0) {
            itemIndex = 240000;
          }
        }
        stateMachine.changeTo(102);
        return;
      case 100:
        stateMachine.changeTo(102);
        return;
      case 103:
      case 104:
      case 105:
        if (mode == 7) {
          if (engine.isStoryFinished()) {
            finishCharge();
            return;
          }
          final BaseCanvas canvas = this;
          engine.stopMusic();
          canvas.engine.setPaused(true);
          canvas.engine.switchScreen(24);
          return;
        }
        // Outside mode 7, state 108 follows when another race remains, otherwise state 107.
        if (engine.hasNextRace()) {
          stateMachine.changeTo(108);
          return;
        }
        stateMachine.changeTo(107);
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
}
