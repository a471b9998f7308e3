package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas
{

    private static final int[] scratchA = new int[4];
    private static final int[] scratchB = new int[4];
    private static final int[] scratchC = new int[2];
    private static int frameTick;
    private int lapTimer;
    private static short[] sinTable;
    private static short[] laneTable;
    private static short[] curveIndexTable;
    /**
     * 64 divided by 10 in the 16.16 format used throughout, about 6.4 (419430). It maps the 10.0
     * look-ahead distance used below onto the 64 depth columns that limits covers.
     */
    private static final int scaleFactor = MathUtil.div(4194304, 655360);
    private static int frameCounter;
    private static int centerScaleY;
    private static final short[] keyRowA = {
        293, 292, 291, 290, 288, 294, 295, 296, 297
    };
    private static final short[] keyRowB = {
        237, 230, 223, 216, 272, 244, 251, 258, 265
    };
    private static final short[] frameRow1 = {
        243, 236, 229, 222, 278, 250, 257, 264, 271
    };
    private static final short[] downKeyCodes = {
        240, 233, 226, 219, 275, 247, 254, 261, 268
    };
    private static final short[] frameRow3 = {
        242, 235, 228, 221, 277, 249, 256, 263, 270
    };
    private static final short[] fireKeyCodes = {
        238, 231, 224, 217, 273, 245, 252, 259, 266
    };
    private static final short[] bombKeyCodes = {
        239, 232, 225, 218, 274, 246, 253, 260, 267
    };
    private static final short[] keyRowH = {
        241, 234, 227, 220, 276, 248, 255, 262, 269
    };
    private static final short[] keyRowI = {
        209, 208, 207, 206, 214, 210, 211, 212, 213
    };
    private static final short[] extraKeyCodes = {
        282, 281, 280, 279, 287, 283, 284, 285, 286
    };
    private static final short[] keyFlagsB = {
        122, 121, 120, 119, 118, 117, 116, 115
    };
    private static final int[][] colorTable = {
        {7708660, 7052529, 6133742, 5870828, 5738467, 5474519},
        {7183592, 6723040, 6656224, 5867226, 4815573, 3828937},
        {15705993, 15048327, 14062983, 12880775, 11436680, 10518150}
    };
    private int accumulatedTime;
    private Image backImage;
    private int[] cellX;
    private int mappedValue;
    private int driftLevel;
    private int hazardCount;
    private int[] hitIdsA;
    private int[] cellY;
    private int[] rowOffsets;
    private int[] colOffsets;
    private int slipAngle;
    private int cameraTilt;
    private int[] cellStates;
    private int baseLevel;
    private int[] frameIndexes;
    private short[] cellFlagValues;
    private int cursorPos;
    private int[] curveValues;
    private int selectedIndex = -1;
    private Image backLayer;
    private int backScroll = 0;
    private Image cursorImage;
    private int bgOffsetY = 0;
    private int nearestUnit = 0;
    private int comboCount = 0;
    private int nearestEffect = 0;
    private int delayCounter = 0;
    private int[] limits = null;
    private Anim currentMenu;
    private short[] frameSeqA;
    private short[] frameSeqB;
    private int activeSlot;
    private int cellWidth;
    private int horizonY;
    private int cellLimit;
    private int damageLevel;
    private int pendingAction = 0;
    private boolean hasDialog = false;
    private int hintX = 0;
    private int hintY = 0;
    private Anim buttonUp;
    private Anim badgeWidget;
    private Anim airborneTimer;
    private Anim cardWidget;
    private Anim flagWidget;
    private Anim buttonRight;
    private Anim buttonFire;
    private Anim buttonBomb;
    private short leftKey;
    private short itemSlot;
    private static int screenWidth;
    private static int resetCounter;
    private static int ampScale;
    private int currentState;
    private Body activeCell;
    private int pendingSound;
    private int soundIndex = -1;
    private static final int[] soundIds = {
        378, 379, 380, 381, 382, 383, 384, 385
    };
    private int mode;
    private byte columns;
    private int[] checkpointTimesA;
    private int[] checkpointTimesB;
    private int dropDelay;
    private int lapCounter = 0;
    private int angle;
    private int lockDelay;
    private int[] pointBuffer = new int[4];
    private int offsets[] = {0, 0, 0};
    private Body player;
    private Body bodies[];
    private int gridCells[][];
    private Body karts[];
    private Body sideUnitLeft;
    private Body leftBody;
    private Body rearUnit;
    private Body focusBody;
    private int bestLapScore;
    private boolean crossingFinish;
    private byte columnCount;
    private int deadline;
    private TrackData track;
    private byte frameBytes[];
    private int[] spriteOffset = new int[2];
    private int hitCount;
    private int offsetY = 0;
    private int shakeTimer2 = 0;
    private int recoveryTimer = 0;
    private boolean helpShown;
    private Anim animator;
    private int animProgress;
    private final int canvasWidth = game.getCanvasWidth();
    private final int canvasHeight = game.getCanvasHeight();
    private int landedCount;
    private int hudTimer;
    private int lastCommand;
    private int attemptCount;
    private int bannerValue;
    private static int defaultTimeout = 1000;
    private int blinkTimer;
    private int defaultStateCode;
    private int defaultGearCode;

    //paint
    public final void paintState(Graphics g, int carIndex, int x, int y)
    {
        // Dispatches on the id of the layout element being painted at x and y.
        switch (carIndex)
        {
        case 33: // '!'
            game.paint(g, true);
            break;
        case 47: // '/'
            switch (mode)
            {
            case 2: // '\002'
                drawList(g, x, y);
                // fall through

            default:
                break;
            }
            break;
        case 37: // '%'
            drawPowerBar(g, x, y);
            break;
        case 62: // '>'
            break;
        case 34: // '"'
            int gauge = player.getGaugeValue() << 4;
            int gaugeMax = player.getGaugeMax() << 4;
            int lastFrame = SpriteDrawer.getFrameCount(348) - 1;
            if (gauge != 0)
            {
                // Fill ratio mapped onto frames 0..lastFrame, then increased by 1 so any non-zero
                // gauge shows at least frame 1. Frame 0 is left for an empty gauge. Example: 11
                // frames at half fill gives 5 + 1 = 6, and full fill gives 11, which is clamped to
                // 10.
                gauge = MathUtil.mul(MathUtil.div(gauge, gaugeMax), lastFrame << 16) >> 16;
                gauge++;
                if (gauge > lastFrame)
                {
                    gauge = lastFrame;
                }
            } else
            {
                gauge = 0;
            }
            SpriteDrawer.drawFrame(g, 348, gauge, x, y);
            break;
        case 28: // '\034'
            if (game.isBusy() || game.getCarSlot(0) == -1)
            {
                break;
            }
            boolean showFirst;
            // Slot value 4 blinks while crossingFinish is set. It is shown only when the low 9
            // bits of the clock exceed 256, which is about half of each 512 ms.
            if (game.getCarSlot(0) != 4 || !crossingFinish)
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
                g.drawImage(game.icons[game.getCarSlot(0)], x, y, 20);
            }
            break;
        case 29: // '\035'
            if (game.isBusy() || game.getCarSlot(1) == -1)
            {
                break;
            }
            boolean showSecond;
            if (game.getCarSlot(1) != 4 || !crossingFinish)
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
                g.drawImage(game.icons[game.getCarSlot(1)], x, y, 20);
            }
            break;
        case 30: // '\036'
            if (game.isBusy() || game.getCarSlot(2) == -1)
            {
                break;
            }
            boolean showThird;
            if (game.getCarSlot(2) != 4 || !crossingFinish)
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
                g.drawImage(game.icons[game.getCarSlot(2)], x, y, 20);
            }
            break;
        case 50: // '2'
            // Drawn in race mode outside mode 7, or in mode 7 once currentState is above 23.
            if ((mode == 7 || !game.isRaceMode()) && (mode != 7 || currentState <= 23))
            {
                break;
            } else
            {
                SpriteDrawer.drawFrame(g, 350, 0, x, y);
                break;
            }
        case 51: // '3'
            if ((mode == 7 || !game.isRaceMode()) && (mode != 7 || currentState <= 23))
            {
                break;
            } else
            {
                SpriteDrawer.drawFrame(g, 333, 0, x, y);
                break;
            }
        case 53: // '5'
            switch (mode)
            {
            case 0: // '\0'
                SpriteDrawer.drawFrame(g, 351, 0, x, y);
                break;
            }
            break;
        case 48: // '0'
            // While blinkTimer runs, the badge shows only in even 200-unit slices. A tier change,
            // noticed only while visible, restarts the timer at defaultTimeout.
            if (blinkTimer <= 0 || blinkTimer / 200 % 2 == 0)
            {
                byte tier = getTierIndex();
                switch (tier)
                {
                case 3: // '\003'
                    SpriteDrawer.drawFrame(g, 339, 0, x, y);
                    break;

                case 2: // '\002'
                    SpriteDrawer.drawFrame(g, 339, 1, x, y);
                    break;

                case 1: // '\001'
                    SpriteDrawer.drawFrame(g, 339, 2, x, y);
                    break;
                }
                if (lastCommand != tier)
                {
                    blinkTimer = defaultTimeout;
                    lastCommand = tier;
                }
            }
            break;

        case 46: // '.'
            if (mode == 3)
            {
                int checkpointFrame = dropDelay;
                // The frame advances by one when the nearest active type-21 body's negated
                // rotation lies strictly between 2.0 and 10.0. This check runs only while
                // dropDelay is below the checkpoint count and a lap has started.
                if (checkpointFrame < checkpointTimesA.length && lapCounter > 0)
                {
                    int nearestDistance = 0x7fffffff;
                    for (int bodyIndex = 0; bodyIndex < bodies.length; bodyIndex++)
                    {
                        Body target = bodies[bodyIndex];
                        if (!target.isActive() || target.getType() != 21)
                        {
                            continue;
                        }
                        int distance = -target.getRotation();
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
                SpriteDrawer.drawFrame(g, 349, checkpointFrame, x, y);
            }
            break;

        case 61: // '='
            if (((game.isRaceMode() && player.hasFlag(0x200000)) || hitCount > 0 || recoveryTimer > 0) && menu.screenId == 102)
            {
                int needleFrames = SpriteDrawer.getFrameCount(341);
                int tilt = offsetY;
                int ratio;
                // The tilt is scaled against -100.0 or 100.0, depending on sign, and capped at
                // 1.0. Negative tilt runs frames 3 down to 0, and positive tilt runs from 4 up to
                // the last frame. Example: with 10 frames, full positive tilt gives 4 + 5 = 9.
                if (tilt < 0)
                {
                    ratio = MathUtil.div(tilt, 0xff9c0000);
                } else
                {
                    ratio = MathUtil.div(tilt, 0x640000);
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
                if (needleFrame > 0 && needleFrame < needleFrames - 1 && shakeTimer2 > 0)
                {
                    needleFrame++;
                }
                SpriteDrawer.drawFrame(g, 341, needleFrame, x, y);
                needleFrame = 0;
                // The second sprite uses frame 1 only when tilt is above 75.0 while shaking.
                if (offsetY > 0x4b0000 && shakeTimer2 > 0)
                {
                    needleFrame++;
                }
                SpriteDrawer.drawFrame(g, 342, needleFrame, x, y);
            }
            break;
        case 38: // '&'
            // The alternate frame is used above 20.0 and only while not crossing the finish.
            if (bestLapScore > 0x140000 && !crossingFinish)
            {
                SpriteDrawer.drawFrame(g, 340, 1, x, y);
            } else
            {
                SpriteDrawer.drawFrame(g, 340, 0, x, y);
            }
            break;

        case 31: // '\037'
        {
            int currentId = menu.screenId;
            // Read before the scene is drawn, so the shade follows the press state at the start of
            // this paint.
            boolean drawShade = !menu.isPressed((short)102);
            // The 3D scene is skipped only on screens 122, 123 and 124, and only when the menu is
            // idle and help is not flagged.
            if (menu.isBusy() || helpShown || currentId != 122 && currentId != 124 && currentId != 123)
            {
                g.setClip(0, 0, screenWidth, frameTick);
                resetTrackIndex();
                Image back = backLayer;
                int backWidth = back.getWidth();
                int backHeight = back.getHeight();
                // The view sits 64 rows above frameTick, shifted by 32 rows per 1.0 of camera tilt
                // away from 1.0, rounded. Example: a tilt of 1.5 moves it 16 rows down.
                int horizon = 0 + frameTick - 64 + (MathUtil.mul(cameraTilt - 0x10000, 0x200000) + 0x8000 >> 16);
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
                // road. With frameTick 160 and a peak rise of 70, the horizon can be no lower than
                // row 90.
                if (horizon < frameTick - maxRise)
                {
                    horizon = frameTick - maxRise;
                }
                int skyHeight = horizon - backHeight;
                if (skyHeight > 0)
                {
                    // sky gradient above the backdrop, each band twice as tall as the one below it
                    int skyColors[] = colorTable[game.getCurrentCarClass()];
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
                    int pointCount = trackData.getCount();
                    int position = pendingAction;
                    int segmentIndex = trackData.indexOf(player.getSegment());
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
                        step = trackData.at(next) - position;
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
                            step = trackData.at(next) - position;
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
                        int scaled = MathUtil.mul(lengths[n], scaleFactor);
                        rowOffsets[n] = scaled + 0x8000 >> 16;
                        accumulated += MathUtil.mul(scaled, segmentSlope);
                        colOffsets[n] = accumulated + 0x8000 >> 16;
                    }

                }
                // Colour bands are stored as triples of colour, top and height. The second-to-last
                // band is stretched down to frameTick instead of using its stored height.
                int bandCount = mappedValue;
                int bands[] = cellX;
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
                        bandSize = frameTick - bandTop;
                    }
                    g.setColor(bandColor);
                    g.fillRect(0, bandTop, screenWidth, bandSize);
                }

                // The band list is cleared after drawing, so each frame's bands are drawn only
                // once.
                mappedValue = 0;
                driftLevel = 0;
                bands[1] = -1;

                // farthest kart and roadside object still within view
                int bestDistance = -1;
                int bestKart = -1;
                int viewLimit = limits[0];
                // The loop bound is fixed at 30, so karts must hold at least 30 entries. It picks
                // the largest ring distance that is still within limits[0]. A later index wins on
                // ties, and the result is -1 when none is in view.
                for (int n = 0; n < 30; n++)
                {
                    int kartDistance;
                    if ((kartDistance = ringDistance(pendingAction, karts[n].getSegment())) <= viewLimit && kartDistance >= bestDistance)
                    {
                        bestDistance = kartDistance;
                        bestKart = n;
                    }
                }

                nearestUnit = bestKart;
                comboCount = nearestUnit;
                int bestCellDistance = -1;
                int bestCell = -1;
                int cellViewLimit = limits[0];
                // The loop bound is fixed at 100, so gridCells needs 100 rows, with the track
                // position of each in entry 2. The selection rules match the kart search above.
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
                int speedShift = MathUtil.mul(MathUtil.mul(player.getSpeed(), sinTable[32] << 15) + 0x8000, 52428) >> 16;
                int scrollX = offsets[0] - speedShift + ampScale;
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
                int texOffset = MathUtil.mul(trackPos, 78643);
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
                        int rowY = 0 + frameTick - segmentTop;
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
                                    paintCell(g, road, column, rowY, nextLimit, scrollX, roadLength, texOffset, states);
                                    if ((error += twiceLength) >= twiceDy)
                                    {
                                        if (comboCount >= 0)
                                        {
                                            drawCellA(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
                                        }
                                        if (nearestEffect >= 0)
                                        {
                                            drawCellB(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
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
                                        paintCell(g, road, column, rowY, nextLimit, scrollX, roadLength, texOffset, states);
                                        rowY++;
                                        error -= twiceLength;
                                    }
                                    if (comboCount >= 0)
                                    {
                                        drawCellA(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
                                    }
                                    if (nearestEffect >= 0)
                                    {
                                        drawCellB(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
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
                                            drawCellA(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
                                        }
                                        if (nearestEffect >= 0)
                                        {
                                            drawCellB(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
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
                                            drawCellA(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
                                        }
                                        if (nearestEffect >= 0)
                                        {
                                            drawCellB(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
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
                                drawCellA(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
                            }
                            if (nearestEffect >= 0)
                            {
                                drawCellB(column, rowY, scrollX, nextLimit, prevLimit, occluder, trackPos, states);
                            }
                        }
                        // drawn always advances by the segment's full column count, whatever
                        // column the stepping reached.
                        drawn += segmentLength;
                    }
                }

                // karts and roadside objects, merged back to front by depth
                int kartsLeft = 0;
                int kartIndex = nearestUnit;
                int cellsLeft = 0;
                int cellIndex = delayCounter;
                int clipHeight = 0;
                g.setClip(0, 0, screenWidth, frameTick);
                // The number of karts to draw is the ring distance from nearestUnit back to
                // comboCount. When the two are equal, the whole ring of karts.length is drawn,
                // walking backwards from nearestUnit and wrapping.
                if (nearestUnit >= 0 && (kartsLeft = nearestUnit - comboCount) <= 0)
                {
                    kartsLeft += karts.length;
                }
                if (delayCounter >= 0 && (cellsLeft = delayCounter - nearestEffect) <= 0)
                {
                    cellsLeft += 100;
                }
                while (kartsLeft > 0 || cellsLeft > 0)
                {
                    Body body = null;
                    int cell = -1;
                    boolean drawKart = true;
                    // With both lists non-empty, the one that is farther is drawn first, so nearer
                    // things paint over it. A cell wins when the kart's distance is less than or
                    // equal to the cell's depth in entry 6.
                    if (kartsLeft > 0 && cellsLeft > 0)
                    {
                        int cellDepth = gridCells[cellIndex][6];
                        if (karts[kartIndex].getDistance() <= cellDepth)
                        {
                            drawKart = false;
                        }
                    } else
                    if (cellsLeft > 0)
                    {
                        drawKart = false;
                    }
                    if (drawKart)
                    {
                        body = karts[kartIndex];
                        kartsLeft--;
                        if (--kartIndex < 0)
                        {
                            kartIndex += karts.length;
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
                            g.setClip(0, 0, screenWidth, frameTick - clipHeight);
                        }
                        if (drawKart && body.isActive() && body.isVisible())
                        {
                            if (body.getType() == 0)
                            {
                                int carX = body.getX();
                                int carY = body.getY();
                                // While crashing, the left or right crash animation is chosen by
                                // the sign of angle minus lockDelay. When that animation finishes,
                                // it is replaced by the matching end animation 136 or 137. The
                                // continue skips every overlay drawn for the normal car.
                                if (player.isCrashing())
                                {
                                    int anim;
                                    if ((anim = currentMenu.spriteId) != 136 && anim != 137)
                                    {
                                        if (anim != leftKey && anim != itemSlot)
                                        {
                                            short crashAnim;
                                            if (MathUtil.sign(angle - lockDelay) < 0)
                                            {
                                                crashAnim = leftKey;
                                            } else
                                            {
                                                crashAnim = itemSlot;
                                            }
                                            currentMenu.setAnimation(crashAnim, 16);
                                        } else
                                        if (!currentMenu.isActive())
                                        {
                                            int endAnim;
                                            if (anim == leftKey)
                                            {
                                                endAnim = 136;
                                            } else
                                            {
                                                endAnim = 137;
                                            }
                                            currentMenu.setAnimation(endAnim, 16);
                                        }
                                    }
                                    currentMenu.draw(g, carX, carY);
                                    continue;
                                }
                                int slot = activeSlot;
                                // buttonUp is drawn under the car while a dialog is up and its
                                // frame is below 3. The check after the car covers exactly the
                                // other active cases, so it is drawn once either way.
                                if (buttonUp.isActive() && hasDialog && buttonUp.frame < 3)
                                {
                                    buttonUp.draw(g, hintX, hintY);
                                }
                                currentMenu.setAnimation(frameSeqA[slot], 4);
                                currentMenu.draw(g, carX, carY);
                                // activeSlot indexes the 9-entry frame tables, so it must be 0..8.
                                // Slots 0 and 8 get no fire overlay.
                                if (slot != 0 && slot != 8)
                                {
                                    buttonFire.setAnimation(frameSeqB[slot], 4);
                                    if (player.hasOverlay())
                                    {
                                        buttonFire.draw(g, carX, carY);
                                    }
                                }
                                if (cardWidget.isActive())
                                {
                                    short cardFrame;
                                    if ((cardFrame = keyRowA[slot]) == -1)
                                    {
                                        cardWidget.setActive(false);
                                    } else
                                    {
                                        cardWidget.setAnimation(cardFrame, 4);
                                        cardWidget.draw(g, carX, carY);
                                    }
                                }
                                if (flagWidget.isActive())
                                {
                                    flagWidget.draw(g, carX, carY);
                                }
                                if (buttonRight.isActive())
                                {
                                    short rightFrame = keyRowA[slot];
                                    buttonRight.setAnimation(rightFrame, 4);
                                    buttonRight.draw(g, carX, carY);
                                }
                                if (buttonBomb != null && buttonBomb.isActive())
                                {
                                    short bombFrames[] = keyRowB;
                                    // Race mode forces case 8, which keeps keyRowB. Skins 2 to 7
                                    // pick their own table, and any other skin keeps keyRowB.
                                    switch (game.isRaceMode() ? 8 : game.getSkinIndex())
                                    {
                                    case 2:
                                        bombFrames = frameRow3;
                                        break;
                                    case 3:
                                        bombFrames = fireKeyCodes;
                                        break;
                                    case 4:
                                        bombFrames = keyRowH;
                                        break;
                                    case 5:
                                        bombFrames = bombKeyCodes;
                                        break;
                                    case 6:
                                        bombFrames = frameRow1;
                                        break;
                                    case 7:
                                        bombFrames = downKeyCodes;
                                        break;
                                    default:
                                        break;
                                    }
                                    buttonBomb.setAnimation(bombFrames[slot], 4);
                                    buttonBomb.draw(g, carX, carY);
                                }
                                short badgeFrame;
                                if (badgeWidget.isActive() && (badgeFrame = keyRowI[slot]) >= 0)
                                {
                                    badgeWidget.setAnimation(badgeFrame, 4);
                                    badgeWidget.draw(g, carX, carY);
                                }
                                short airFrame;
                                if (airborneTimer.isActive() && (airFrame = extraKeyCodes[slot]) >= 0)
                                {
                                    airborneTimer.setAnimation(airFrame, 4);
                                    airborneTimer.draw(g, carX, carY);
                                }
                                if (buttonUp.isActive() && !hasDialog || buttonUp.frame >= 3 && buttonUp.isActive())
                                {
                                    buttonUp.draw(g, hintX, hintY);
                                }
                                Anim playerEffect;
                                // The effect is drawn only when computeOffset reports an anchor
                                // point for the car's current frame.
                                if ((playerEffect = player.getAnim()) != null && playerEffect.isActive()
                                        && SpriteDrawer.computeOffset(spriteOffset, currentMenu.spriteId, currentMenu.frame, 0))
                                {
                                    playerEffect.draw(g, player.getX() + spriteOffset[0], player.getY() + spriteOffset[1]);
                                }
                                continue;
                            }
                            if (body.hasFlag(1))
                            {
                                int kind = body.getKind();
                                // The distance-derived value is used as the frame index and also
                                // indexes keyFlagsB, which has 8 entries, so it must stay within
                                // 0..7.
                                int scale = mapKeyToColor(body.getDistance());
                                short sprite;
                                if (body.getType() != 7 && body.getType() != 9)
                                {
                                    sprite = game.getSpriteA(kind);
                                } else
                                {
                                    sprite = game.getSpriteB(kind);
                                }
                                SpriteDrawer.drawFrame(g, sprite, scale, body.getX(), body.getY());
                                Anim effect;
                                if ((effect = body.getAnim()) != null && kind == 8)
                                {
                                    short effectFrame = keyFlagsB[scale];
                                    int bodyCount;
                                    // The effect is not drawn for bodies whose count is 1 or 2.
                                    if ((bodyCount = body.getCount()) != 1 && bodyCount != 2)
                                    {
                                        effect.setAnimation(effectFrame, 4);
                                        SpriteDrawer.computeOffset(spriteOffset, sprite, scale, 0);
                                        effect.draw(g, body.getX() + spriteOffset[0], body.getY() + spriteOffset[1]);
                                    }
                                }
                                continue;
                            }
                            boolean flipped = body.isFlipped();
                            SpriteDrawer.drawFrame(g, Game.spriteFor(body.getType(), flipped), mapKeyToColor(body.getDistance()), body.getX(), body.getY());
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
                                int cellScale = frameCounter + MathUtil.mul(size << 16, centerScaleY);
                                SpriteDrawer.drawFrameScaled(g, spriteId, 0, spriteX, spriteY, cellScale, cellScale, flip > 0);
                            } else
                            {
                                // The frame is chosen from depth thresholds of about 8.2, 7.0,
                                // 6.0, 5.0, 4.0, 3.0 and 1.0. Farther cells get the lower frame
                                // numbers, so a depth of 4.5 gives frame 4. Cells whose sprite id
                                // is negative are skipped.
                                SpriteDrawer.drawFrame(g, spriteId,
                                        depth > 537591 ? 0
                                        : depth > 458752 ? 1
                                        : depth > 393216 ? 2
                                        : depth > 327680 ? 3
                                        : depth > 262144 ? 4 : depth > 196608 ? 5 : depth > 65536 ? 6 : 7, spriteX, spriteY);
                            }
                        }
                    }
                }

                if (menu.screenId == 102 || menu.screenId == 118)
                {
                    if (Game.isMetricUnits())
                    {
                        // The rear body is labelled within 9.2 of offset, and the others within
                        // 4.6. The side panels appear only outside race mode.
                        if (rearUnit != null && Math.abs(rearUnit.getOffset()) < 602932)
                        {
                            if (!game.isRaceMode())
                            {
                                drawLabel(g, rearUnit);
                            } else
                            {
                                drawNamedLabel(g, rearUnit);
                            }
                        }
                        if (focusBody != null && Math.abs(focusBody.getOffset()) < 301466)
                        {
                            if (!game.isRaceMode())
                            {
                                drawLabel(g, focusBody);
                            } else
                            {
                                drawNamedLabel(g, focusBody);
                            }
                        }
                        if (sideUnitLeft != null && Math.abs(sideUnitLeft.getOffset()) < 301466 && !game.isRaceMode())
                        {
                            drawPanel(g, sideUnitLeft);
                        }
                        if (leftBody != null && Math.abs(leftBody.getOffset()) < 301466 && !game.isRaceMode())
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
                int bannerWidth = SpriteDrawer.getSpriteWidth(298, 0);
                // Shift binds looser than +, so the whole sum of height, half-width and width
                // moves to 16.16 before negation. Example: height 20 and width 40 start the banner
                // at -80.0.
                int startY = -(SpriteDrawer.getSpriteHeight(298, 0) + (bannerWidth >> 1) + bannerWidth << 16);
                int progress = MathUtil.clamp(0, 1250, animProgress);
                int bannerX = ampScale;
                // The final >> 16 applies to the whole sum, giving whole pixels.
                int bannerY = startY + MathUtil.mul(progress, 0 - startY) >> 16;
                animator.draw(g, bannerX, bannerY);
            }
            if (drawShade)
            {
                int layerValue = resources.getLayerValue(24, 0);
                resources.drawLayer(g, 24, 0, 0, canvasWidth, canvasHeight, layerValue);
            }
            switch (attemptCount)
            {
            case 1:
            case 2:
                resources.drawLayer(g, 36, 0, 0, canvasWidth, canvasHeight, bannerValue);
                break;
            default:
                break;
            }
            if (hudTimer > 0)
            {
                resources.drawLayer(g, 35, 0, 0, canvasWidth, canvasHeight, 0);
            }

            System.out.println("render notify his" + canvasHeight);

            if (landedCount > 0)
            {
                resources.drawLayer(g, 88, 0, 0, canvasWidth, canvasHeight, 0);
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
        Game activeGame = game;
        switch (cmd)
        {
        case 7: // '\007'
            texts.moveSelection(1);
            return;

        case 8: // '\b'
            texts.moveSelection(-1);
            return;

        case 19: // '\023'
            activeGame.setVibrationOn(!Game.isVibrationOn());
            return;

        case 20: // '\024'
            activeGame.setMetricUnits(!Game.isMetricUnits());
            return;

        case 17: // '\021'
            activeGame.setGearAuto(true);
            return;

        case 18: // '\022'
            activeGame.setGearAuto(false);
            return;

        case 52: // '4'
            // While the race is still running this opens screen 119 with sound 386. Once it is
            // finished, it drops to the result handling after the switch.
            if (canAdvance())
            {
                if (!activeGame.isFinished())
                {
                    pendingSound = 386;
                    menu.openScreen(119);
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
            menu.openScreen(119);
            return;

        case 113: // 'q'
            break;

        case 86: // 'V'
        case 87: // 'W'
        case 133: // '\205'
        case 134: // '\206'
            finishCharge();
            return;

        case 142: // '\216'
            // These codes are set before the request is sent and the delayed screen is opened.
            defaultStateCode = 111;
            defaultGearCode = 128;
            int progressIcon = GameMenuScreen.getProgressIconId();
            TextBuffer args[] = {
                texts.lookup(ServerRequest.formatTime(getCurrentSpeed())), texts.lookup(
                    texts.getTextById(progressIcon).toString()), ServerRequest.getServerKey(), new TextBuffer("NFSHPMTX")
            };
            CloudClient.send(texts.getTextById(180).format(args).toString());
            menu.openWithDelay(115);
            return;

        case 141: // '\215'
            if (CloudClient.isConnected())
            {
                menu.openScreen(110);
            } else
            {
                menu.openScreen(112);
            }
            return;

        case 51: // '3'
            if (ServerRequest.getEnergy() > 0)
            {
                menu.openScreen(101);
            }
            return;

        case 53: // '5'
            game.saveProgress();
            finishCharge();
            return;

        default:
            return;
        }
        // reached for command 113, and for command 52 once the race is over
        if (activeGame.isFinished())
        {
            // canAdvance is called both for the log and for the branch, so it must return the same
            // answer both times.
            ServerRequest.sendRaceLog(getCurrentSpeed(), canAdvance() ? "win" : "lose");
            if (canAdvance())
            {
                defaultStateCode = 109;
                defaultGearCode = 129;
                ServerRequest.submitRaceResult(getCurrentSpeed());
                menu.openWithDelay(113);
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
}
