package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas {
    private int selectedIndex = -1;
    private Image cursorImage;
    private int comboCount = 0;
    private int delayCounter = 0;
    private int[] limits = null;
    private int cellWidth;
    private int cellWidth2;
    private int bodyDistance;
    private int bottom;
    private int moveStep = 0;
    private Sprite airborneTimer;
    private Sprite cardWidget;
    private Sprite buttonBomb;
    private int currentState;
    private boolean gameOver;
    private Body playerBody;
    private Body leadKart;
    private Body activeCell;
    private int progress;
    private int boostAmount;
    private int stepIndex;
    private boolean fireHeld;
    private int mode;
    private byte flags;
    private ShapeSet hudLayer;
    private Body player;
    private Body[] karts;
    private int bestLapScore;
    private int rampDelay;
    private int deadline;
    private TrackData track;
    private int offsetY = 0;
    private int hitCounter;
    private int comboBonus;
    private int attemptCount;
    private boolean finished;
    private int endDelay;
    private TextBuffer currentText;
    private static short[] sinTable;
    private static short[] laneTable;
    private static short[] cosTable;
    private static short[] curveIndexTable;
    private int[] cellX;
    private int mappedValue;
    private int driftLevel;
    private int prevRegion;
    private int[] cellY;
    private int[] curveValues;
    private int boostTimer2;
    private int hazardCount;
    private static final int[] scratchA = new int[4];
    private static final int[] scratchB = new int[4];
    private static final int[] scratchC = new int[2];
    private static RandomSource matrixStack = new RandomSource();
    private static int frameCounter;
    private static final short[] frameRow3 = {242, 235, 228, 221, 277, 249, 256, 263, 270};
    private static final short[] keyFlagsB = {122, 121, 120, 119, 118, 117, 116, 115};
    private static final int[][] colorTable = {
        {7708660, 7052529, 6133742, 5870828, 5738467, 5474519},
        {7183592, 6723040, 6656224, 5867226, 4815573, 3828937},
        {15705993, 15048327, 14062983, 12880775, 11436680, 10518150}
    };
    private int accumulatedTime;

    /**
     * Odd states start a step: they play the cue and usually advance stepIndex. Even states only
     * set the wait in endDelay. currentState is written last, so no case sees the new state.
     */
    private final void setState(int state) {
        Effect effect = this.effect;
        switch (state) {
        case 1:
            this.stepIndex = 1;
            effect.play(117);
            this.bestLapScore = 6553600;
            break;
        case 2:
            this.endDelay = 2000;
            break;
        case 3:
            effect.play(117);
            this.stepIndex++;
            break;
        case 4:
            this.endDelay = 2000;
            break;
        case 5:
            effect.play(117);
            this.stepIndex++;
            this.finished = false;
            break;
        case 6:
            this.endDelay = 2000;
            break;
        case 7: {
            effect.play(117);
            this.stepIndex++;
            this.finished = false;
            Body player;
            int pos = (player = this.player).getTrackPosition();
            TrackData track = player.getTrack();
            int lane = track.wrap(pos + 655360);
            // Three bodies at 10.0, 8.0 and 6.0 ahead of the player, each with spread -52428
            // (about -0.8). Only the first position passes through wrap.
            for (int spread = -52428, n = 3; --n >= 0; lane -= 131072) {
                this.createBody(7, -1, lane, spread);
            }

            this.sortQueue();
            break;
        }
        case 8:
            this.endDelay = 2000;
            break;
        case 9:
            effect.play(117);
            this.stepIndex++;
            this.finished = false;
            break;
        case 10:
            this.endDelay = 2000;
            break;
        case 11:
            effect.play(117);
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
            effect.play(117);
            this.stepIndex++;
            this.boostAmount = 786432;
            break;
        case 14: {
            this.endDelay = 2000;
            Body player;
            int pos = (player = this.player).getTrackPosition();
            TrackData track = player.getTrack();
            int lane = track.wrap(pos + 655360);
            this.playerBody = this.spawnBlock(lane);
            break;
        }
        case 15:
            effect.play(117);
            this.stepIndex++;
            break;
        case 16:
            this.endDelay = 4000;
            break;
        case 17:
            effect.play(117);
            this.stepIndex++;
            this.endDelay = 5000;
            break;
        case 18:
            this.endDelay = 2000;
            break;
        case 19:
            effect.play(117);
            this.stepIndex++;
            this.endDelay = 5000;
            break;
        case 20:
            this.endDelay = 2000;
            break;
        case 21: {
            effect.play(117);
            this.stepIndex++;
            Body player;
            int pos = (player = this.player).getTrackPosition();
            TrackData track = player.getTrack();
            int lane = track.wrap(pos + 655360);
            this.spawnBonus(lane, 23, false);
            // The target is 10.0 past the bonus, which itself sits 10.0 ahead, so 20.0 ahead of
            // the player.
            this.progress = track.wrap(lane + 655360);
            break;
        }
        case 22:
            this.endDelay = 2000;
            break;
        case 23:
            effect.play(117);
            break;
        case 24: {
            effect.play(117);
            // Resets the step count to 1 rather than advancing it. The lead kart is chosen 40.0
            // ahead.
            this.stepIndex = 1;
            this.endDelay = 5000;
            this.bestLapScore = 0;
            Body player;
            int pos = (player = this.player).getTrackPosition();
            TrackData track = player.getTrack();
            int lane = track.wrap(pos + 2621440);
            this.leadKart = this.pickCell(lane);
            this.activeCell = null;
            break;
        }
        case 25:
            this.endDelay = 2000;
            break;
        case 26:
            effect.play(117);
            this.stepIndex++;
            break;
        case 27:
            this.endDelay = 2000;
            break;
        case 28:
            effect.play(117);
            this.stepIndex++;
            break;
        case 29:
            this.endDelay = 2000;
            break;
        case 30:
            effect.play(117);
            this.stepIndex++;
            break;
        case 31:
            this.endDelay = 2000;
            break;
        case 32:
            effect.play(117);
            this.stepIndex++;
            this.finished = false;
            break;
        case 33:
            this.endDelay = 2000;
            this.activeCell = null;
            break;
        case 34:
            effect.play(117);
            this.stepIndex++;
            this.finished = false;
            break;
        case 35:
            this.endDelay = 2000;
            this.activeCell = null;
            break;
        case 36:
            effect.play(117);
            this.stepIndex++;
            this.finished = false;
            break;
        case 37:
            this.endDelay = 2000;
            break;
        case 38:
            effect.play(117);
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
        if (engine.isOptionEnabled(5))
            return false;
        if (engine.isOptionEnabled(4))
            return true;            
        if (getTierIndex() == -1)
            return false;
        if (engine.isStrictMode() && this.mode == 6 && this.getTierIndex() < 3)
            return false;
            
        return true;
    }   
       
    private byte getTierIndex() {
        final int mode = this.mode;
        final int level = this.player.getRank();
        final byte direction = engine.getCurrentLevel();
        final boolean inverted = engine.isInverted(direction);
        int tier = -1;
        // Tiers count only while offsetY is within 100.0 of its bound: the lower bound when
        // inverted (ignored in mode 6 then), the upper one otherwise.
        if (inverted && (this.offsetY > -6553600 || mode == 6) || !inverted && this.offsetY < 6553600) {
            switch (mode) {
            case 0: case 1: case 2:
                // Rank 0 gets the top tier 3; rank 3 or worse gets none (-1).
                tier = level == 0 ? 3 : level == 1 ? 2 : level == 2 ? 1 : -1;
                break;
            case 3: {
                final int num = this.sumPositiveWeights();
                final int[] int1 = engine.getTierThresholds(engine.getCurrentLevel());
                // Thresholds are 16.16 and must rise from index 0 to 2. With int1 = {5, 10, 20} <<
                // 16, a sum of 12 gives tier 2.
                tier = num >= int1[2] >> 16 ? 3 : num >= int1[1] >> 16 ? 2 : num >= int1[0] >> 16 ? 1 : -1;
                break;
            }
            case 4:
            case 5: {
                // Time is truncated to whole thousands and lower is better. If int2[2] is 60 <<
                // 16, then 60999 becomes 60000, which is at most 60000, so tier 3.
                final int num2 = this.getCurrentSpeed() / 1000 * 1000;
                final int[] int2 = engine.getTierThresholds(engine.getCurrentLevel());
                tier = num2 <= (int2[2] >> 16) * 1000 ? 3 : num2 <= (int2[1] >> 16) * 1000 ? 2 :
                       num2 <= (int2[0] >> 16) * 1000 ? 1 : -1;
                break;
            }
            case 6: {
                final int[] int3 = engine.getTierThresholds(engine.getCurrentLevel());
                tier = this.comboBonus >= int3[2] >> 16 ? 3 : this.comboBonus >= int3[1] >> 16 ? 2 :
                       this.comboBonus >= int3[0] >> 16 ? 1 : -1;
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
        int seqLen = 0;
        int msgId = 0;
        int buttonId = 0;
        switch (action) {
        case 1:
            if (this.engine.isPenaltyActive()) {
                score -= 10;
                msgId = 423;
            } else {
                seqLen = 655360;
                score += 10;
                msgId = 423;
            }
            break;
        case 2:
            int probability = this.engine.getHitScore(arg);
            if (this.engine.isPenaltyActive()) {
                seqLen = 0;
                score = 0 - probability;
                msgId = 442;
            } else {
                seqLen = 327680;
                score = probability;
                msgId = 443;
            }

            ++this.hitCounter;
            this.engine.recordEvent(8388608, 1);
            break;
        case 3:
            if (!this.engine.isPenaltyActive()) {
                seqLen = 1310720;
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
            if (this.engine.isPenaltyActive()) {
                score -= 20;
                msgId = 445;
            }

            this.engine.recordEvent(4, 1);
            // fall through
        case 6:
            if (!this.engine.isPenaltyActive()) {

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
            if (!this.engine.isPenaltyActive()) {
                seqLen = 3276800;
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
            if (this.engine.isPenaltyActive()) {
                score = 0;
                seqLen += 6553600;
                msgId = 420;
            }

            this.engine.recordEvent(1024, 1);
        }

        if (seqLen != 0) {
            if (this.engine.isBoostScaled()) {
                // Scaling happens before the canMove check and the cap, so a scaled value is still
                // capped at 100.0.
                seqLen = MathUtil.mul(seqLen, ServerRequest.getProbability(1, 2, 98304));
            }

            if (!this.canMove()) {
                seqLen = 0;
            }

            // The total is capped at 6553600 (100.0), but boostAmount drops by the full seqLen
            // even when the cap swallows part of it.
            int carry = this.bestLapScore + seqLen;
            this.boostAmount -= seqLen;
            if (carry > 6553600) {
                carry = 6553600;
            }

            if (carry != this.bestLapScore) {
                this.rampDelay = 1000;
                this.bestLapScore = carry;
            }

            // With a boost but no score the message goes out as a command. With a score it is
            // shown as text below, so each action gets at most one of the two.
            if (score == 0) {
                this.sendCommand(msgId, true, false);
            }
        }

        if (score != 0) {
            // On the third attempt, kart hits (buttonId set) still score but put up no text.
            if (this.attemptCount == 2 && buttonId != 0) {
                this.addElapsed(score);
			} else {
				this.addElapsed(score);
				if (msgId != 0) {
					this.currentText = new TextBuffer("\\0");
					this.currentText = this.currentText.withArgument(this.canvas.getText(msgId));
				}
			}
        }

    }

    private final int getCurrentSpeed() {
        int m = this.mode;
        Body player = this.player;
        int speed;
        switch (m) {
        case 2:
            // On lap 0 only the running lap counts; once finished, only the total; otherwise the
            // total plus the running lap.
            if (player.getLap() == 0) {
                speed = player.getLapTime();
                break;
            } else if (player.isFinished()) {
                speed = player.getTotalTime();
                break;
            }
            // fall through
        default:
            speed = player.getTotalTime() + player.getLapTime();
        }

        return speed;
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
			region = this.hazardCount;
			destX = x - laneTable[stripIndex];
			clip = sinTable[stripIndex];
		} else {
			int mirrored = 63 - stripIndex;
			region = this.boostTimer2;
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
		if ((pathTable = this.cellX)[1] == -1) {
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

    private void fillTrail(int phase, int angle, int maxAngle, int minAngle,
        int maxTime, int minTime, int suffixSum, int[] curveTableIndex) {
        int start;
        // The walk resumes from where the previous call stopped and goes backwards through karts
        // with wraparound, stopping after one full lap.
        int idx = start = this.comboCount;
        Body[] karts = this.karts;
        int sinScaled = sinTable[phase] << 15;
		int off = curveTableIndex[phase];
		int cd;
		// Nothing is placed unless the first kart is nearer than limits[0]. The walk then runs
		// only while the distance is in (minAngle, maxTime].
		if ((cd = this.ringDistance(suffixSum, karts[start].getTrackPosition())) < this.limits[0]) {
			for (; cd > minAngle && cd <= maxTime; cd = this.ringDistance(suffixSum, karts[idx].getTrackPosition())) {
				Body k;
				// Inactive karts are skipped but still move the walk on.
				if ((k = karts[idx]).isActive()) {
					k.setScreenX(maxAngle + 
						(MathUtil.mul(MathUtil.mul(k.getOffset(), sinScaled), 52428) >> 16) + off);
					k.setScreenY(angle);
					k.setDistance(cd);
					k.setScale(minTime);
				}

				if (--idx < 0) {
					idx+= karts.length;
				}

				if (start == idx) {
					break;
				}
			}
		}

		this.comboCount = idx;
	}

    private int bucketDistance(int a2) {
		// Nine buckets, symmetric around 0, need cellWidth <= cellWidth2 <= bodyDistance <=
		// bottom. Negative sides use < and positive sides use <=, so exactly -cellWidth still
		// lands in 4.
		return a2 < -bottom ? 0 : (a2 < -bodyDistance ? 1 :
			   (a2 < -cellWidth2 ? 2 : (a2 < -cellWidth ? 3 :
									   (a2 <= cellWidth ? 4 :
									   (a2 <= cellWidth2 ? 5 : (a2 <= bodyDistance ? 6 :
															   (a2 <= bottom ? 7 : 8)))))));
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
        int seg = trackData.segmentAt(pos);
		int[] curve = this.curveValues;
		int next;
		int nSeg;
		if ((next = seg + 1) == trackData.getSegmentCount()) {
			nSeg = trackData.getLength();
		} else {
			nSeg = trackData.getSegmentStart(next);
		}
        int end;
        // In the last 5.0 before the next segment the value blends linearly toward the next curve
        // entry. At 2.0 left, 0.6 of the step is added. The last segment blends toward curve[0].
        if ((end = nSeg - pos) <= 327680) {
            int segLen;
            if (seg == trackData.getSegmentCount() - 1) {
                segLen = curve[0] - curve[seg];
            } else {
                segLen = curve[next] - curve[seg];
            }
            
            end = MathUtil.mul(segLen, MathUtil.div(327680 - end, 327680));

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
        if (this.mode != 7 && !this.engine.isModeCompleted(this.mode) && !this.fireHeld) {
            if (this.mode != 6 || !this.engine.isStrictMode()) {
                this.fireHeld = true;
                this.effect.play(117);
            }
        }
    }
}
