package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Race screen: builds label text by text index, reports which actions are available, and paints
 * the minimap cell.
 */
final class RaceScreen extends BaseScreen {
    private static final int[] boundsBuffer = new int[4];
    private static final int[] clipBuffer = new int[4];
    private static final int[] pointBuffer = new int[2];
    private static int frameTick;
    private int frameCount;
    private static short[] shortTable;
    private static int sharedIndex;
    private static final short[] keyRowB = {237, 230, 223, 216, 272, 244, 251, 258, 265};
    private static final short[] bombKeyCodes = {239, 232, 225, 218, 274, 246, 253, 260, 267};
    private static final int[][] colorTable = {
        {7708660, 7052529, 6133742, 5870828, 5738467, 5474519},
        {7183592, 6723040, 6656224, 5867226, 4815573, 3828937},
        {15705993, 15048327, 14062983, 12880775, 11436680, 10518150}
    };
    private int elapsedMillis;
    private Image background;
    private int accumulatedTime;
    private int delayCounter;
    private int[] cellY;
    private int state;
    private int selectedId = -1;
    private int recordIndex = -1;
    private int hintX = 0;
    private int hintY = 0;
    private AnimatedSprite markerSprite;
    private short[] pathPoints;
    private int lastAngle;
    private boolean hasDialog = false;
    private int flashTimer = 0;
    private AnimatedSprite leftSprite;
    private AnimatedSprite rightSprite;
    private short startIndex;
    private short endIndex;
    private static int sharedTimer;
    private int currentState;
    private Racer leader;
    private Racer rival;
    private int stepIndex;
    private int pendingSound;
    private int mode;
    private byte selectedOption;
    private MapRenderer hudLayer;
    private Transform scheduler;
    private boolean active;
    private int[] valueTable;
    private int angle;
    private int[] rowValues = new int[4];
    private int[] counters = {0, 0, 0};
    private Racer player;
    private Racer[] racers;
    private int targetValue;
    private int angleOffset;
    private boolean[] visibleFlags;
    private AnimatedSprite overlaySprite;
    private AnimatedSprite mapFrameSprite;
    private int bonusCount;
    private int pickupCount;
    private int itemIndex;
    private int comboBonus;
    private final TextBuffer footerText = new TextBuffer(32);
    private final TextBuffer headerText = new TextBuffer(32);
    private int displayNumber;
    private int labelMode;
    private int score;
    private int targetScore;
    private TextBuffer currentText;
    private boolean hidden;
    /**
     * Shared by every instance and returned as-is from buildLabel for unrecognised screens under
     * text index 153.
     */
    private static final TextBuffer emptyText = new TextBuffer("XXX");
    private TextBuffer detailText;
    private TextBuffer summaryText;
    private int flashTimer2;
    private boolean finished2;

    /**
     * Returns the text for a label index. Many cases return sb, but others return stored buffers
     * (headerText, footerText, currentText, summaryText, detailText), shared texts entries or
     * emptyText, so the result is not always a fresh buffer. Unlisted indices go to the engine's
     * default label.
     */
    public final TextBuffer buildLabel(int textIndex) {
        TextBuffer sb = this.texts.obtainBuffer();
        switch (textIndex) {
            case 141:
                // Shifts out the low 12 bits of the top speed before printing it as a whole
                // number.
                this.texts.appendNumber(this.player.getTopSpeed() >> 12);
                sb.append(" ");
                if (GameCanvas.isMetric()) {
                    this.texts.appendText(this.texts.get(409));
                } else {
                    this.texts.appendText(this.texts.get(410));
                }
                break;
            case 143: {
                // sb2 starts as sb, so mode 7 and unlisted modes return sb itself. Every other
                // mode switches sb2 to a newly obtained buffer.
                TextBuffer sb2 = sb;
                int[] speedSteps = this.engine.getSpeedSteps(this.engine.getCarId());
                switch (this.mode) {
                    case 0: {
                        TextBuffer statusBar = this.texts.obtainBuffer();
                        sb2 = this.texts.obtainBuffer();
                        sb2.append(this.texts.get(367));
                        sb2.append(" ");
                        this.engine.formatValue(this.getCurrentSpeed(), 0, statusBar);
                        sb2.append(statusBar);
                        sb2.append(" ");
                        sb2.append(this.buildSpeedMenu());
                        sb2.append(" ");
                        // Mode 0 differs from modes 1 and 2 only in its last part: fixed text 415
                        // rather than the item menu.
                        sb2.append(this.texts.get(415));
                        break;
                    }
                    case 1:
                    case 2: {
                        TextBuffer statusBar = this.texts.obtainBuffer();
                        sb2 = this.texts.obtainBuffer();
                        sb2.append(this.texts.get(367));
                        sb2.append(" ");
                        this.engine.formatValue(this.getCurrentSpeed(), 0, statusBar);
                        sb2.append(statusBar);
                        sb2.append(" ");
                        sb2.append(this.buildSpeedMenu());
                        sb2.append(" ");
                        sb2.append(this.buildItemMenu());
                        break;
                    }
                    case 3: {
                        sb2 = this.texts.obtainBuffer();
                        sb2.append(this.texts.get(368));
                        sb2.append(" ");
                        // The >> 16 drops the fractional part of the pixel value.
                        sb2.append(GameCanvas.toPixels(speedSteps[2]) >> 16);
                        sb2.append(" ");
                        sb2.append(this.texts.get(47));
                        sb2.append(" ");
                        TextBuffer statusBar = this.texts.obtainBuffer();
                        int weight = GameCanvas.toPixels(this.sumPositiveWeights());
                        this.engine.formatWeight(weight, false, statusBar);
                        sb2.append(statusBar);
                        break;
                    }
                    case 4:
                    case 5: {
                        // Speed only
                        TextBuffer statusBar = this.texts.obtainBuffer();
                        sb2 = this.texts.obtainBuffer();
                        sb2.append(this.texts.get(367));
                        sb2.append(" ");
                        this.engine.formatValue(this.getCurrentSpeed(), 0, statusBar);
                        sb2.append(statusBar);
                        break;
                    }
                    case 6: {
                        TextBuffer statusBar = this.texts.obtainBuffer();
                        sb2 = this.texts.obtainBuffer();
                        sb2.append(this.texts.get(367));
                        sb2.append(" ");
                        this.engine.formatValue(this.itemIndex, 0, statusBar);
                        sb2.append(statusBar);
                        sb2.append(" ");
                        sb2.append(this.texts.get(361));
                        sb2.append(" ");
                        // This mode's output ends with a trailing space.
                        sb2.append(this.comboBonus);
                        sb2.append(" ");
                        break;
                    }
                    case 7:
                        if (this.stepIndex > 0) {
                            // The obtained array must be released after formatting. The second
                            // argument is 7 once currentState passes 23, otherwise 10.
                            int[] args = ArrayPool.getInstance().obtainInts(2);
                            args[0] = this.stepIndex;
                            args[1] = this.currentState > 23 ? 7 : 10;
                            this.texts.format(sb2, this.texts.get(417), args);
                            ArrayPool.getInstance().release();
                        } else {
                            sb2.append("");
                        }
                        return sb2;
                    default:
                        break;
                }
                return sb2;
            }
            case 207:
                switch (this.mode) {
                    // fixedDiv gives the travelled fraction in 16.16, and 6553600 is 100 in 16.16.
                    // Half the track (32768) times 6553600 is 50 << 16, printed as 50. A finished
                    // player is forced to 65536, which shows 100. A null player shows 0.
                    case 0:
                        // progress as a percentage, computed in 16.16 fixed point
                        sb.append(HashUtil.fixedMul(this.player == null ? 0
                                : this.player.isFinished() ? 65536
                                : HashUtil.fixedDiv(this.player.getDistanceTravelled(), this.player.getTrack().getLength()),
                                6553600) >> 16);
                        sb.append("%");
                        return sb;
                    default:
                        return sb.append("");
                }
            case 193:
                // -1 means no award. Then nothing is appended.
                if (this.getAward() != -1) {
                    sb = this.engine.appendAwardName(this.getAward(), sb);
                }
                return sb;
            case 144:
                this.texts.appendNumber(0);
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
                return this.texts.get(395).withNumber(this.displayNumber);
            case 147:
                return this.headerText;
            case 208:
                return this.footerText;
            case 196:
                // && binds tighter than ||. Multipliers show outside mode 7 when the engine allows
                // them, or in mode 7 once currentState exceeds 23.
                if (this.mode != 7 && this.engine.showsMultipliers() || this.mode == 7 && this.currentState > 23) {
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
                if (this.mode != 7 && this.engine.showsMultipliers() || this.mode == 7 && this.currentState > 23) {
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
                return sb.append(this.texts.get(367));
            case 187:
                this.engine.formatValue(this.getCurrentSpeed(), 2, sb);
                return sb;
            case 181:
                return sb.append(this.texts.get(366));
            case 188: {
                // Only awards 3, 2 and 1 have their own text. Any other value, including -1, falls
                // back to text 6.
                byte award = this.getAward();
                if (award == 3) {
                    return this.texts.get(289);
                }
                if (award == 2) {
                    return this.texts.get(288);
                }
                if (award == 1) {
                    return this.texts.get(287);
                }
                return this.texts.get(6);
            }
            case 182:
                switch (this.mode) {
                    case 0: case 1: case 2: case 4: case 5: case 6:
                        sb.append(this.texts.get(375));
                        break;
                    case 3:
                        sb.append(this.texts.get(376));
                        break;
                    default:
                        break;
                }
                return sb;
            case 189:
                switch (this.mode) {
                    case 0: case 1: case 2: case 4: case 5: case 6: {
                        this.texts.appendNumber(GameCanvas.toPixels(this.player.getSpeed() >> 12));
                        this.texts.appendString(" ");
                        if (GameCanvas.isMetric()) {
                            sb.append(this.texts.get(409));
                        } else {
                            sb.append(this.texts.get(410));
                        }
                        break;
                    }
                    case 3: {
                        TextBuffer sb2 = this.texts.obtainBuffer();
                        int weight = GameCanvas.toPixels(this.sumPositiveWeights());
                        this.engine.formatWeight(weight, false, sb2);
                        sb.append(sb2);
                        sb.append(" ");
                        if (GameCanvas.isMetric()) {
                            sb.append(this.texts.get(409));
                        } else {
                            sb.append(this.texts.get(410));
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
                        sb.append(this.texts.get(355));
                        break;
                    default:
                        sb.append("");
                        break;
                }
                return sb;
            case 190:
                switch (this.mode) {
                    case 1: case 2:
                        this.engine.formatValue(this.targetValue, 2, sb);
                        break;
                    default:
                        sb.append("");
                        break;
                }
                return sb;
            case 184:
                // While the engine is locked, this label and labels 185, 191 and 192 stay empty.
                if (this.engine.isLocked()) {
                    return sb;
                }
                switch (this.mode) {
                    case 0: case 1: case 2: case 3: case 4:
                        sb.append(this.texts.get(373));
                        break;
                    case 5: case 6:
                        sb.append(this.texts.get(374));
                        break;
                    default:
                        break;
                }
                return sb;
            case 191:
                if (this.engine.isLocked()) {
                    return sb;
                }
                switch (this.mode) {
                    case 0: case 1: case 2: case 3: case 4: case 5: case 6:
                        this.engine.formatScore(this.targetScore, sb);
                        break;
                    default:
                        break;
                }
                return sb;
            case 185:
                if (this.engine.isLocked()) {
                    return sb;
                }
                switch (this.mode) {
                    case 0: case 1: case 2: case 3: case 4: case 5: case 6:
                        sb.append(this.texts.get(371));
                        break;
                    default:
                        break;
                }
                return sb;
            case 192:
                if (this.engine.isLocked()) {
                    return sb;
                }
                switch (this.mode) {
                    case 0: case 1: case 2: case 3: case 4: case 5: case 6:
                        this.engine.formatScore(this.score, sb);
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
                        if (GameCanvas.getCarClass(this.engine.getCarId()) > this.engine.maxCarClass) {
                            return sb.append(this.texts.get(370));
                        }
                        if (GameCanvas.getCarRating(this.engine.getCarId()) < this.engine.minCarRating) {
                            return sb.append(this.texts.get(370));
                        }
                        break;
                    case 4: case 6:
                        if (GameCanvas.getCarClass(this.engine.getCarId()) > this.engine.maxCarClass) {
                            return sb.append(this.texts.get(370));
                        }
                        break;
                    default:
                        break;
                }
                return sb.append("");
            case 198:
                if (this.engine.isChallenge()) {
                    if (!this.isQualified()) {
                        sb.append(this.texts.get(364));
                    } else {
                        sb.append(this.texts.get(365));
                    }
                } else if (this.getAward() == -1) {
                    sb.append(this.texts.get(364));
                } else {
                    sb.append(this.texts.get(365));
                }
                return sb;
            // A leaderboard name row appears only when that many entries exist. The matching score
            // rows (17, 19, 21) are appended without that check.
            case 16:
                if (Leaderboard.getEntryCount() > 0) {
                    sb.append(new StringBuffer().append(Leaderboard.getRank(0)).append(". ").append(Leaderboard.getName(0)).toString());
                }
                return sb;
            case 17:
                sb.append(Leaderboard.getScoreText(0));
                break;
            case 18:
                if (Leaderboard.getEntryCount() > 1) {
                    sb.append(new StringBuffer().append(Leaderboard.getRank(1)).append(". ").append(Leaderboard.getName(1)).toString());
                }
                return sb;
            case 19:
                sb.append(Leaderboard.getScoreText(1));
                break;
            case 20:
                if (Leaderboard.getEntryCount() > 2) {
                    sb.append(new StringBuffer().append(Leaderboard.getRank(2)).append(". ").append(Leaderboard.getName(2)).toString());
                }
                return sb;
            case 21:
                sb.append(Leaderboard.getScoreText(2));
                break;
            case 22:
                // The player's own row is added only for a rank above 2, below the three top rows.
                if (Leaderboard.getPlayerRank() > 2) {
                    sb.append(new StringBuffer().append(Leaderboard.getPlayerRank()).append(". ").append(GameCanvas.getPlayerName()).toString());
                }
                return sb;
            case 23:
                if (Leaderboard.getPlayerRank() > 2) {
                    sb.append(Leaderboard.formatEntry(this.getCurrentSpeed()));
                }
                return sb;
            case 24:
                return this.summaryText;
            case 25:
                return this.detailText;
            case 26:
                // Masking the half-second count to 31 bits keeps it non-negative, so % 3 is always
                // 0 to 2 and the default branch is never reached.
                sb.append(this.texts.get(112));
                // cycles through three suffixes, one every half second
                switch ((int) ((System.currentTimeMillis() / 500L & 0x7fffffffL) % 3L)) {
                    case 0:
                        sb.append(this.texts.get(113));
                        break;
                    case 1:
                        sb.append(this.texts.get(114));
                        break;
                    case 2:
                        sb.append(this.texts.get(115));
                        break;
                    default:
                        break;
                }
                return sb;
            case 106:
                return this.texts.writeInfo(sb);
            case 107:
                return GameCanvas.formatData(this.gameData, sb);
            case 126: {
                int position;
                // Positions are zero-based. 0 to 2 have their own texts, and position 3 prints as
                // 4.
                switch (position = this.player.getPosition()) {
                    case 0:
                        this.texts.appendById(357);
                        break;
                    case 1:
                        this.texts.appendById(358);
                        break;
                    case 2:
                        this.texts.appendById(359);
                        break;
                    default:
                        this.texts.appendNumber(position + 1);
                        break;
                }
                break;
            }
            case 128:
                return this.texts.get(367);
            case 129:
                if (this.engine.isScoreMode()) {
                    this.engine.formatScore(this.score, sb);
                }
                break;
            case 132:
                this.texts.appendNumber(0);
                break;
            case 133:
                this.engine.formatTime(this.targetValue, sb);
                break;
            case 136:
            case 150:
                if (this.currentState != 0) {
                    this.texts.appendById(this.getFrameIndex());
                }
                break;
            case 137:
            case 149:
                if (this.currentState != 0) {
                    this.texts.appendById(247);
                }
                break;
            case 140:
                GameCanvas.appendCategoryName(this.getCategory(), sb);
                break;
            case 148:
                if (this.mode == 7) {
                    return this.texts.get(404);
                }
                return this.texts.get(214);
            case 152:
                if (this.input.screenId == 119) {
                    return this.texts.get(this.pendingSound);
                }
                if (this.input.screenId == 117) {
                    this.texts.appendById(this.getFrameIndex());
                    break;
                }
                if (this.input.screenId == 125) {
                    // Text 218 only when neither locked nor a tournament, otherwise 219.
                    int textId = -1;
                    switch (this.input.screenId) {
                        case 125:
                            if (!this.engine.isLocked() && !this.engine.isTournament()) {
                                textId = 218;
                                break;
                            }
                            textId = 219;
                            break;
                        default:
                            break;
                    }
                    return this.texts.get(textId);
                }
                switch (this.input.screenId) {
                    case 110:
                        return this.texts.get(178);
                    case 111:
                        return this.texts.get(179);
                    case 112:
                        return this.texts.get(177);
                    default:
                        break;
                }
                break;
            case 153:
                // Screen 119 breaks out and returns sb unchanged.
                if (this.input.screenId != 119) {
                    if (this.input.screenId == 117) {
                        this.texts.appendById(247);
                        break;
                    }
                    switch (this.input.screenId) {
                        case 110:
                        case 111:
                        case 112:
                            return sb;
                        case 125:
                            return this.texts.get(214);
                        default:
                            return emptyText;
                    }
                }
                break;
            default:
                return this.engine.getDefaultLabel(textIndex, sb);
        }

        return sb;
    }

    /**
     * Score mode always reports the engine flags. The player's two stats are reported only outside
     * tournaments, so player must be set then.
     */
    private void applyFlags() {
        if (engine.isScoreMode()) {
            engine.submitStat(1 << 20, engine.getFlags());
        }
        if (!engine.isTournament()) {
            engine.submitStat(1 << 7, player.getPrimaryStat());
            engine.submitStat(1 << 18, player.getSecondaryStat());
        }
    }

    /**
     * Each call restarts the blink window at 600.
     */
    private void setFlashing(boolean flag) {
        flashTimer2 = 600;
        finished2 = flag;
    }

    /**
     * Returns -1 when the action is unavailable and 0 otherwise. Unlisted actions are always
     * available.
     */
    public final int actionAvailable(int action) {
        int key = input.screenId;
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
                if (flashTimer2 > 0) {
                    // From 600, values 500–599 give 5 (hidden), 400–499 give 4 (shown), and so on
                    // down to 0.
                    shown = flashTimer2 / 100 % 2 == 0;
                } else {
                    int screenId = input.screenId;
                    // With no blink running, the action is hidden when the current screen has an
                    // enabled action of its own.
                    shown = !(input.findAction(screenId) != -1 && input.isActionEnabled());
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
                if (mode != 7 && engine.isScoreMode()) {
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
                    if (mapFrameSprite.isReady()) {
                        mapFrameSprite.draw(g, x - 6, y - 6);
                    } else {
                        mapFrameSprite.load(338, 4);
                    }
                } else {
                    Renderer.drawSprite(g, 337, 0, x - 6, y - 6);
                }

                // Zoom out as the player speeds up
                int scaleFactor;
                int speed = player.getVelocity();
                // Below 491520 (7.5 in 16.16) the scale falls linearly: 1.5 minus 0.7 × speed/7.5.
                // Speed 0 gives 98304 (1.5). Speed 7.5 gives 98304 − 45876 = 52428 (0.8), which
                // equals the clamp above, so the zoom has no jump.
                if (speed < 491520) {
                    scaleFactor = 98304 + HashUtil.fixedMul(HashUtil.fixedMul(speed, 8738), -45876);
                } else {
                    scaleFactor = 52428;
                }

                int startX = player.position().getX();
                int startY = player.position().getY();
                // The caller's clip is saved so it can be restored after the map is clipped to the
                // cell.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();

                scheduler.identity();
                // Cell centre in 16.16. Odd widths and heights lose half a pixel.
                scheduler.translate((x << 16) + (w >> 1 << 16), (y << 16) + (h >> 1 << 16));
                scheduler.rotate(this.angle);
                // Order matters. A map point p lands at centre + R·s·(P − p), so the player
                // position P maps exactly to the cell centre. The translation must therefore be
                // pre-scaled, and the negative scale supplies the subtraction.
                scheduler.translate(HashUtil.fixedMul(startX, scaleFactor), HashUtil.fixedMul(startY, scaleFactor));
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
                this.texts.drawBuffer(x, y, w, h, 44);
                break;
            default:
                break;
        }
    }
}
