/*
 * Runs the game on a MIDP Canvas. It holds the current screen and turns key events into button bit
 * masks. It loads the track, tier, car, effect, upgrade and event tables from resource streams,
 * and keeps settings and progress in two record stores. One object exists: init makes it and
 * getInstance returns it, and several static accessors read through that instance, so init must
 * run before them. A Timer started by startTimer runs a RepaintTask every 15 ms; tick(elapsed)
 * drains the key queue, carries out any screen switch asked for through setNextScreen, updates the
 * screen and shows queued unlocks one at a time. Player state such as cash, owned cars, upgrades,
 * event records, booster slots and unlock counters sits in fields, many of them static, which
 * saveProgress writes and loadProgress reads in one fixed order.
 */
package unnamed;

import com.ea.nfs10.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements GameConstants, SoundConstants, LayoutConstants, ScreenConstants, TextConstants
{
    /**
     * The MIDlet this canvas belongs to; getVersion reads its MIDlet-Version property and getApp
     * hands it out.
     */
    private MonkeyApp app;
    /**
     * Set by startTimer and cleared by pause and stop; paint draws the current screen only while
     * it is true.
     */
    private boolean isActive;
    /**
     * Replaced only in tick, when a switch asked for through setNextScreen is carried out; it is
     * null before the first switch.
     */
    private ScreenBase currentScreen;
    /**
     * Set by onHide and cleared by onResume and onStart; showNotify resumes and restarts the timer
     * only while it is set.
     */
    private boolean paused;
    /**
     * False until onStart has finished; until then paint fills the whole canvas with palette
     * colour 234.
     */
    private boolean isReady;
    /**
     * Title text ids indexed by the bit position of an unlock flag: tick turns flag 1 << k into
     * index k, so flag 4096 (bit 12) shows text 313. The 31 entries cover bits 0 to 30.
     */
    private static final int[] achievementTitleIds = {
        353, 290, 292, 294, 296, 298, 300, 302, 305, 307,
        309, 311, 313, 315, 317, 319, 322, 324, 326, 329,
        331, 333, 335, 337, 339, 341, 343, 345, 347, 349,
        351 };
    /**
     * Parallel to achievementTitleIds; same index gives the description text.
     */
    private static final int[] achievementTextIds = {
        354, 291, 293, 295, 297, 299, 301, 303, 306, 308, 310, 312, 314, 316, 318, 320,
        323, 325, 327, 330, 332, 334, 336, 338, 340, 342, 344, 346, 348, 350, 352 };
    /**
     * Created by openMoreGames, set to null on every screen switch in tick, and created again when
     * the menu screen (0) starts.
     */
    private MoreGamesMenu moreGamesMenu = null;
    /**
     * While true, tick updates the menu instead of the screen, paint draws only the menu and
     * keyPressed hands keys to it. setMenuOpen sets it only when the menu reports itself
     * available.
     */
    private boolean menuOpen = false;
    private ResourceBundle resources = null;
    /**
     * The song last started by playSong, or -1 when there is none; toggleSound restarts it when
     * sound is switched back on.
     */
    private int lastPlayedAmbientSong;
    private ResourceCache cache;
    private Random rng;
    private TextRenderer textRenderer;
    private InputState input;
    private GameContext context;
    private boolean gcPending;
    /**
     * Assigned inside the constructor before any loading, so code that runs during construction
     * already gets this object from getInstance.
     */
    private static GameCanvas instance = null;
    /**
     * Copied into selectedEvent each time the menu screen starts; resetGameState sets it back to
     * 0.
     */
    public int initialEvent = 0;
    /**
     * Static, so a second startTimer call cancels the earlier timer rather than leaving two
     * running.
     */
    private static Timer updateTimer = null;
    /**
     * Cleared by every paint and set through markPaintPending; isPaintPending lets other code see
     * whether a repaint is still outstanding.
     */
    private static boolean paintPending = false;
    /**
     * Strings that paint draws top-left in white, one per line; paint drops the oldest entries
     * until every line fits the canvas height.
     */
    private static Vector messages = new Vector<>();
    /**
     * Bit mask of held buttons, using the values from mapKeyToButton. tick builds it from keyQueue
     * and passes it to the screen in keyBuffer[1].
     */
    private int keyState;
    /**
     * Bit 1 while the button from code -6 is down, bit 2 for the one from code -7; tick passes it
     * to the screen in keyBuffer[0].
     */
    private int softKeyState;
    // Pressed keys are queued as positive masks, released keys as negative masks
    private int[] keyQueue;
    /**
     * Reused on every tick: index 0 carries softKeyState and index 1 carries keyState into
     * currentScreen.setInput.
     */
    private int[] keyBuffer = new int[2];
    /**
     * Number of entries in use in keyQueue. It is static while keyQueue belongs to the instance.
     * keyPressed and keyReleased drop events once it reaches 8, the queue size set in the
     * constructor.
     */
    private static int keyQueueLength;
    /**
     * Marks used by appendBitsLow (plus for a clear bit, star for a set one) and appendBitsHigh
     * (caret for clear, underscore for set).
     */
    private static final TextBuffer plusText = new TextBuffer("+");
    private static final TextBuffer starText = new TextBuffer("*");
    private static final TextBuffer caretText = new TextBuffer("^");
    private static final TextBuffer underscoreText = new TextBuffer("_");
    /**
     * Cells used by appendBrackets: a close brace for a filled cell, a bar for a half cell and an
     * open brace for an empty one.
     */
    private final TextBuffer braceOpenText = new TextBuffer("{");
    private final TextBuffer barText = new TextBuffer("|");
    private final TextBuffer braceCloseText = new TextBuffer("}");
    /**
     * Set by requestRedraw; the next paint draws the background once before the screen and then
     * clears it.
     */
    private boolean backgroundPending;
    /**
     * Screen to switch to on the next tick, or -1 once the switch is done; nextScreenArg goes to
     * the input state machine along with it. Both are static, so setNextScreen works without the
     * instance.
     */
    private static int nextScreen;
    private static int nextScreenArg;
    /**
     * Seven flags; keyPressed sets entry i when key sequence i is typed. Entry 0 makes every event
     * count as unlocked in isPartUnlocked, entry 2 makes hasCar true for every car, and
     * resetGameState clears them all.
     */
    private boolean[] unlocked;
    /**
     * Key-code sequences; entry 0 of each counts the codes matched so far, and a full match of
     * sequence i sets unlocked[i].
     */
    private static int[][] keySequences;
    /**
     * Gate checked by playSoundEffect. toggleSound sets it only around its own playSoundEffect
     * call, and playSong returns at once while it is set.
     */
    private boolean ambientSwitching = false;
    /**
     * 0 with sound off and 1 with sound on; toggleSound moves it and getCarStatusText(41) picks
     * its label from it.
     */
    private int soundMode = 0;
    /**
     * Milliseconds since the last sound effect, fed with the unclamped tick time; playSoundEffect
     * needs more than 400 and resets it to 0.
     */
    private int msSinceEffect;
    /**
     * True while playSong's looping song counts as running; playSong ignores a request for that
     * same song while it is set.
     */
    private boolean songPlaying = false;
    // Pairs of resource group id and category mask, terminated by -1
    private static short[] groupTable;
    /**
     * Number of id/mask pairs in resourceTable before the -1 end mark, counted once in the
     * constructor.
     */
    public final short resourceCount;
    // Pairs of resource id and category mask, terminated by -1
    public static final long[] resourceTable;
    public Image minimalLogoImage;
    public Image stripImage;
    public Image btnImage;
    public Image arrowImage;
    public Image wheelImage;
    public Image barImage;
    public Image tireImage;
    public Image gaugeImage;
    public Image needleImage;
    public Image dashImage;
    public Image trophyImage;
    public Image lockImage;
    public Image carImage;
    public Image flagImage;
    public Image moneyImage;
    public Image starImage;
    public Image medalImage;
    public Image crownImage;
    public Image badgeImage;
    /**
     * Icon images in the order of iconIds, filled by loadIcons.
     */
    public Image[] icons;
    private static int[] iconIds;
    /**
     * Settings kept in the settings record together with langPref and languageIndex. After the
     * constructor soundOn is false on every path, because the stored value is overridden.
     */
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean subtitlesOn;
    private static boolean metric;
    /**
     * Saved with progress; resetGameState clears it and setTutorialDone sets it.
     */
    private static boolean tutorialDone;
    /**
     * Language used for texts, -1 until one is chosen. It is saved as a signed byte, so -1 reads
     * back as -1.
     */
    private int languageIndex;
    /**
     * Four car indexes picked by shuffleCars, handed out in turn by nextShuffled through
     * shuffleIndex.
     */
    private static int[] shuffleOrder;
    private int shuffleIndex = 0;
    private static byte langPref;
    /**
     * Price of each level per upgrade category, indexed by level - 1; loadUpgrades fills it and
     * getUpgradeCost scales it per car by carPriceScales.
     */
    private static int[][] upgradePrices;
    /**
     * Factor per category and level that recalcCar applies through MathUtil.multiply; level 0 has
     * no entry, and getMultiplier gives 65536 for it.
     */
    private static int[][] upgradeMultipliers;
    private static boolean garageOpened;
    private static byte lastCar;
    /**
     * Starts at the price of car 0 plus car 0's cost of level 1 in category 3 plus 5000;
     * incrementUpgrade subtracts the cost of each upgrade from it.
     */
    private static int totalValue;
    /**
     * Owned car ids packed at the front with -1 after them; ownedCount counts the filled entries.
     * Saved with progress.
     */
    private static byte[] ownedCars;
    private static byte ownedCount;
    /**
     * Ids of cars not owned, packed at the front with -1 after them; removeCarId keeps the list
     * packed.
     */
    private static byte[] unownedCars;
    /**
     * Upgrade level per car and per each of four categories; 0 means nothing bought, and the top
     * level is the category's level count.
     */
    private static byte[][] upgradeLevels;
    /**
     * Per-event records with one entry per event, saved with progress and merged by
     * mergeEventRecords. A best time of 0 or less means none.
     */
    private static int[] bestTimes;
    private static int[] lapTimes;
    private static byte[] eventRanks;
    private static int[] maxSpeeds;
    private static int[] maxGrips;
    private static TextBuffer playerName;
    private static boolean nameEntered;
    private int statValue;
    private byte rewardTier;
    /**
     * Bits per event that are only ever OR'ed in, by addEventFlag and mergeEventRecords.
     */
    private static byte[] eventFlags;
    /**
     * The five latest results, newest first; recomputeStats compares the high and low 16 bits of
     * each entry.
     */
    private static int[] recentScores;
    /**
     * Modifier for each entry of recentScores; recomputeStats sums them and counts the negative
     * ones.
     */
    private static byte[] recentMods;
    private static int runTotal;
    /**
     * Boosters chosen for the three slots, -1 for an empty slot. commitSlots copies them into
     * activeBoosters, which isBoost and the similar checks read, so a change counts only after the
     * next commitSlots.
     */
    private int[] boosterSlots = new int[3];
    private int[] activeBoosters = new int[3];
    /**
     * One bit per achievement index. Being a byte, it holds indexes 0 to 7 only.
     */
    private static byte achievementBits;
    private static boolean adsEnabled;
    public static byte difficulty;
    private static byte rewardCount;
    public static byte gearMode;
    public static byte assistMode;
    /**
     * Lap time the selected event had before the last updateLapTime call; setScore also sets it.
     */
    public int previousBest;
    /**
     * Rank the selected event had before the last setEventRank call.
     */
    public int previousRank;
    /**
     * Cars bought since messages were last read, four entries; buyCar pushes and nextMessage pops,
     * newest first.
     */
    private byte[] recentCars = new byte[4];
    /**
     * Replay per slot, set by attachReplay and cleared all together by clearGhosts.
     */
    private Replay[] ghosts = new Replay[4];
    /**
     * Number of entries in use in recentCars; resetGameState sets it to 0 after buying car 0, so
     * that purchase is never announced.
     */
    private int recentCount = 0;
    /**
     * Level of the event last passed to startEvent; selectedTrack below is set from the same call.
     */
    private byte selectedLevel;
    private int selectedTrack;
    /**
     * Number of tracks, the first byte of stream 163.
     */
    private byte trackCount;
    private byte[] trackTypes;
    private short[] trackNameIds;
    private byte[] trackClasses;
    /**
     * Set by selectEvent. In stage 3 recalcCar applies the car's upgrades; in stage 4 every
     * booster check is false and the event level and time limit come from ServerRequest.
     */
    private int stage;
    /**
     * Index of the event that most per-event getters and updaters use; selectEvent and the start
     * of the menu screen set it.
     */
    private byte selectedEvent;
    /**
     * Stats of the driven car for the selected stage, computed by recalcCar. The gear arrays are
     * fresh copies, so multiplying them leaves the loaded car tables unchanged.
     */
    private int topSpeed;
    private int handling;
    private int braking;
    private int acceleration;
    private int[] gearSpeeds;
    private int[] gearRatios;
    private int[] gearOffsets;
    private int weight;
    private static final TextBuffer barOpenText;
    private static final TextBuffer barFillText;
    /**
     * Four ints per tier, and per tier a list of stages with four values each, from stream 158.
     */
    private int[][] tierRows;
    private int[][][] tierStages;
    private byte[] carIndexList;
    private short[] carNameIds;
    private int[] carSpeedBase;
    private int[] carAccelBase;
    private short[] carGripA;
    private short[] carGripB;
    private short[] carDriveA;
    private short[] carDriveB;
    private short[][] carCurveA;
    private short[][] carCurveB;
    private short[] carTireA;
    private short[] carTireB;
    private int[] carPrices;
    private int[] carPriceScales;
    private int[] carFlagBits;
    private int[][] carBounds;
    private int[] carWidths;
    private int[] carHeights;
    private int[] carTopSpeeds;
    private int[] carHandling;
    private int[] carBraking;
    private int[] carAcceleration;
    private byte[] carGearCounts;
    private int[][] carGearSpeeds;
    private int[][] carGearRatios;
    private int[][] carGearOffsets;
    /**
     * Per object type tables from stream 129, all indexed alike.
     */
    private short[] effectIds;
    private short[] effectTypes;
    private short[] effectValues;
    private int[] effectDurations;
    /**
     * Car the player drives; recalcCar, getSelectedGearCount, getWeightLevel and prepareOpponents
     * use it.
     */
    private int carIndex;
    /**
     * Changes several getters: drive values come from car 8, shortcuts and obstacles are 0, and
     * opponents come from prepareOpponents.
     */
    private boolean raceMode;
    private byte eventCount;
    private byte[] eventRegions;
    private byte[] eventStages;
    private byte[] eventMaxCarClasses;
    private byte[] eventTypes;
    private byte[] eventTracks;
    private short[] eventNameIds;
    private byte[] eventLaps;
    private byte[] eventOpponentCounts;
    private byte[] eventMinCarRatings;
    private byte[] eventLevels;
    private int[] eventDistances;
    private int[] rewardGold;
    private int[] rewardSilver;
    private int[] rewardBronze;
    private int[] eventUnlockCosts;
    private int[] eventTraffic;
    private int[] eventPolice;
    private int[] eventDuration;
    private byte[] eventStartGrid;
    private byte[] eventOpponentLevels;
    private byte[] eventShortcuts;
    private byte[] eventObstacles;
    private byte[] eventWeatherTypes;
    private byte[] eventTimesOfDay;
    private int[][] eventTargets;
    private int[] eventLengths;
    private int[] eventLapCounts;
    private int[] eventTimeLimits;
    private int[] rivalFirst;
    private int[] rivalSecond;
    private int[] rivalThird;
    private int[] rivalFourth;
    private int[] startOffsets;
    private int[] finishOffsets;
    private int[] eventMusic;
    private int[][] eventOpponents;
    /**
     * Opponent list built by prepareOpponents; getOpponents returns it in race mode.
     */
    private int[] raceOpponents;
    private int[] eventSky;
    private int[] eventLighting;
    private int[] eventSeeds;
    /**
     * Five empty slots per event, created by loadEvents.
     */
    private short[][][][] eventPaths;
    /**
     * Real balance, saved with progress. cashDisplay and cashTarget are the shown amounts: the
     * first moves towards the balance less the slotted boosters, the second towards the balance
     * itself.
     */
    private int cashBalance;
    private int cashDisplay;
    private int cashTarget;
    /**
     * Milliseconds added up by updateCashDisplay and the 100 ms step boundary reached so far;
     * lastTickMs stays 0 until that method is first called.
     */
    private int cashAccum = 0;
    private int cashStep = 0;
    private long lastTickMs = 0L;
    /**
     * One bit per event index for events owned, set by markPartOwned. partsEnabled has one bit per
     * event opened, and starts as 1 so event 0 is open. Indexes must stay below 32, since Java
     * takes shift counts modulo 32 and 1 << 32 is 1.
     */
    private int partsOwned;
    private int partsEnabled;
    /**
     * Progress counters, one for each unlock flag that getUnlockSlot maps; saved with progress.
     */
    private int[] unlockCounters = new int[11];
    /**
     * Bits of the unlock flags already achieved; tryAchievement skips any flag set here.
     */
    private int unlockMask;
    /**
     * Ring buffer of achieved flags waiting to be shown. queueHead is the next to show and
     * queueTail the last written, or -1 when empty; it holds up to 5.
     */
    private int[] unlockQueue = new int[5];
    private int queueHead;
    private int queueTail;
    /**
     * Milliseconds left before tick may show the next queued flag. Each shown flag sets it to
     * 3000, and it stops counting down once it is negative.
     */
    private int queueDelay;
    /**
     * While false, tick leaves the queue alone; setQueueEnabled changes it.
     */
    private boolean unlockQueueEnabled;
    /**
     * Unlock state of each event as last seen; updateUnlocks compares isPartUnlocked with it to
     * find new unlocks.
     */
    private boolean[] knownUnlocked;
    /**
     * Event indexes found by the last updateUnlocks call that found any; clearNewlyUnlocked sets
     * it to null.
     */
    private int[] newlyUnlocked = null;
    /**
     * Whether nextMessage still has to report the last new unlock.
     */
    private boolean hasNewUnlock = false;
    /**
     * Set when the count of events not owned has just dropped from 2 to 1; nextMessage reports it
     * before anything else.
     */
    private boolean oneLeftNotice = false;
    /**
     * Count of events not owned, taken by markPartOwned just before it sets the new bit.
     */
    private int lastUnownedCount = 0;
    /**
     * Shared buffer that nextMessage returns, so each result is overwritten by the next call.
     */
    private final TextBuffer messageBuffer = new TextBuffer(256);
    /**
     * Derived from recentScores and recentMods by recomputeStats and drawn by paintRadar.
     */
    private int winCount;
    private int lossCount;
    private int modTotal;
    private int negativeModCount;
    /**
     * Milliseconds since the current unlock effect started; paint passes it to the effect so the
     * effect animates.
     */
    private int effectTime;
    private boolean showEffect;
    /**
     * Title text of the unlock being shown; getCarStatusText(201) returns it.
     */
    private int effectTextId;
    /**
     * True until consumeFirstRun is first called.
     */
    private boolean firstRun = true;
    private int returnState;

    /**
     * Builds the static lookup tables. The TextBuffer objects created here without being kept still
     * run their constructors.
     */
    static
    {
        new TextBuffer("[");
        new TextBuffer("\\");
        new TextBuffer("]");
        new TextBuffer("~");
        // keyPressed overwrites the leading 0 of each row with the running match count, so these
        // rows change at run time.
        keySequences = new int[][]{{0, 42, 42, 51, 56, 51, 54, 56, 55, 35, 35}, {0, 42, 42, 50, 54, 56, 54, 56, 57, 35, 35},
                {0, 42, 42, 50, 50, 55, 55, 35, 35}, {0, 42, 42, 48, 48, 42, 48, 48, 35, 35}, {0, 42, 42, 57, 52, 54},
                {0, 42, 42, 53, 54, 55, 51}};
        // Example: loadGroups(41) tests each mask against bits 1, 8 and 32, so group 5 (mask 34,
        // which has bit 32) loads and group 119 (mask 4) does not.
        groupTable = new short[]{5, 34, 2, 8, 3, 2, 119, 4, 96, 8, 126, 34, 109, 2, 125, 2, 161, 2, 149, 2, 150, 2, 6, 2, 142,
                2, 143, 2, 144, 2, 89, 6, 0, 2, 147, 2, 7, 2, 107, 2, 110, 2, 112, 2, -1};
        // Masks go past 32 bits, so the table is long; waitForResources, unloadResources,
        // featureBit and featureMask all test these bits. For example, waitForResources(1) picks
        // id 113, whose mask is 1.
        resourceTable = new long[]{113L, 1L, 164L, 4L, 156L, 544L, 152L, 4128L, 154L, 2080L, 157L, 576L, 153L, 4160L, 155L,
                2112L, 20L, 49152L, 21L, 32768L, 30L, 12582912L, 31L, 8388608L, 77L, 201326592L, 78L, 134217728L, 25L,
                196608L, 26L, 131072L, 47L, 3221225472L, 48L, 3221225472L, 75L, 8589934592L, 76L, 8589934592L, 68L,
                50331648L, 69L, 33554432L, 58L, 786432L, 59L, 524288L, 53L, 3145728L, 54L, 2097152L, 63L, 805306368L,
                64L, 536870912L, 41L, 34359738368L, 42L, 34359738368L, 45L, 137438953472L, 46L, 137438953472L, 37L,
                549755813888L, 38L, 549755813888L, 39L, 17179869184L, 40L, 17179869184L, 43L, 68719476736L, 44L,
                68719476736L, 35L, 274877906944L, 36L, 274877906944L, 132L, 512L, 130L, 4096L, 131L, 2048L, 134L, 4L,
                135L, 4L, 133L, 4L, 137L, 4L, 136L, 4L, 138L, 4L, 139L, 4L, 140L, 4L, 27L, 65536L, 28L, 65536L, 55L,
                1048576L, 56L, 1048576L, 22L, 16384L, 23L, 16384L, 79L, 67108864L, 80L, 67108864L, 49L, 1073741824L,
                50L, 1073741824L, 32L, 4194304L, 33L, 4194304L, 60L, 262144L, 61L, 262144L, 65L, 268435456L, 66L,
                268435456L, 70L, 16777216L, 71L, 16777216L, 128L, 4L, 151L, 4L, 114L, 4L, 95L, 4L, 141L, 4L, 52L, 4L,
                116L, 4L, 18L, 4L, 166L, 4L, 88L, 2147483648L, 73L, 4294967296L, 74L, 4294967296L, -1L};
        // The order here fixes the index of each image in icons.
        iconIds = new int[]{13, 9, 14, 10, 12, 11, 8};
        shuffleOrder = new int[4];
        // Cells used by appendTierBar: an open brace for an empty cell and a bar for a filled one.
        barOpenText = new TextBuffer("{");
        barFillText = new TextBuffer("|");
    }

    /**
     * index runs from 0 to 30, the size of achievementTitleIds.
     */
    public final TextBuffer getAchievementTitle(int index)
    {
        return textRenderer.obtainBuffer(achievementTitleIds[index]);
    }

    /**
     * Uses the same index range as getAchievementTitle.
     */
    public final TextBuffer getAchievementText(int index)
    {
        return textRenderer.obtainBuffer(achievementTextIds[index]);
    }

    public final String getVersion()
    {
        return app.getAppProperty("MIDlet-Version");
    }

    public final MIDlet getApp()
    {
        return app;
    }

    /**
     * True only when a menu exists and reports itself available.
     */
    public final boolean isMenuActive()
    {
        if(moreGamesMenu != null && moreGamesMenu.isAvailable())
            return true;
        return false;
    }

    /**
     * Does nothing when a menu already exists, so repeated calls keep a single one. The menu gets
     * five font slots built from the renderer's fonts 1 to 3, and gets its data from the
     * /moregames resource, which is passed as null when it cannot be read.
     */
    private void openMoreGames()
    {
        if(moreGamesMenu != null)
            return;
        moreGamesMenu = new MoreGamesMenu(getWidth(), getHeight());
        Object[] fonts = textRenderer.getFonts();
        Object[] menuFonts = new Object[5];
        menuFonts[0] = fonts[2];
        menuFonts[1] = fonts[2];
        menuFonts[2] = fonts[3];
        menuFonts[3] = fonts[2];
        menuFonts[4] = fonts[1];
        moreGamesMenu.setFonts(menuFonts);
        moreGamesMenu.setData(readResource("/moregames"));
        moreGamesMenu.setFonts(menuFonts);
        // The whole resource passed through a 10000-byte scratch array, so a collection follows at
        // once.
        collectGarbage();
    }

    /**
     * Reads a resource from the JAR through the class of a text buffer. Returns null when the
     * resource is missing, empty or fails with an IOException; a resource over 10000 bytes comes
     * back cut to its first 10000 bytes.
     */
    private byte[] readResource(String resourceName)
    {
        byte[] resultBytes = null;
        byte[] readBytes = new byte[10000];
        TextBuffer anchor = textRenderer.createBuffer("");
        try
        {
            InputStream stream;
            int bytesRead;
            // The first read happens in this condition; -1 there means an empty resource, and the
            // method returns null.
            if((stream = anchor.getClass().getResourceAsStream(resourceName)) != null && (bytesRead = stream.read(readBytes)) != -1)
            {
                // A read may return fewer bytes than are left, so reading goes on to the end.
                for(int count; bytesRead < readBytes.length && (count = stream.read(readBytes, bytesRead, readBytes.length - bytesRead)) != -1; bytesRead += count);
                // Keeps only the bytes read: a 3000-byte resource gives a 3000-byte array.
                resultBytes = new byte[bytesRead];
                System.arraycopy(readBytes, 0, resultBytes, 0, bytesRead);
            }
            if(stream != null)
                stream.close();
        }
        catch(IOException e) { }
        return resultBytes;
    }

    /**
     * Needs a menu to exist, since isAvailable is called whatever open is. Opening frees the
     * images of group mask 2, loads every resource with category bit 16 and shows the menu;
     * closing unloads those resources and reloads group 2, so opens and closes must pair up.
     */
    public final void setMenuOpen(boolean open)
    {
        // menuOpen turns true only for an available menu, yet the loading and show below run
        // whenever open is true.
        menuOpen = open && moreGamesMenu.isAvailable();
        if(open)
        {
            unloadGroups(2);
            collectGarbage();
            waitForResources(16L);
            moreGamesMenu.setSize(getWidth(), getHeight());
            moreGamesMenu.show("mnu");
            return;
        }
        unloadResources(16L, 0);
        collectGarbage();
        loadGroups(2);
    }

    public final ResourceBundle getResources()
    {
        return resources;
    }

    public final ResourceCache getSound()
    {
        return cache;
    }

    /**
     * Creates the single canvas. The constructor loads every table and the saved data, so this
     * call blocks until all of that is done.
     */
    public static void init(MonkeyApp monkeyApp)
    {
        instance = new GameCanvas(monkeyApp);
    }

    public static GameCanvas getInstance()
    {
        return instance;
    }

    /**
     * Order matters here: the tables load before resetGameState, which sizes its arrays from
     * carNameIds and eventCount; resetGameState runs before loadProgress, which fills those
     * arrays; context must exist before loadGroups and InputState use it.
     */
    private GameCanvas(MonkeyApp monkeyApp)
    {
        instance = this;
        SpriteSheet.init(monkeyApp);
        app = monkeyApp;
        isActive = false;
        keyQueue = new int[8];
        keyQueueLength = 0;
        gcPending = false;
        resources = new ResourceBundle();
        textRenderer = new TextRenderer();
        cache = ResourceCache.getInstance();
        cache.setEnabled(false);
        cache.setMode(0);
        cache.setLoader(resources);
        lastPlayedAmbientSong = -1;
        languageIndex = -1;
        rng = new Random();
        isReady = false;
        // Clears the unlock counters and the queue before anything can call tryAchievement.
        resetUnlockState();
        short count;
        // Counts pairs until it meets -1 at an even index; a table of 3 pairs followed by -1 gives
        // 3.
        for(count = 0; resourceTable[count << 1] != -1L; count++);
        resourceCount = count;
        Renderer.loadPalette(resources);
        Renderer.loadFonts(resources);
        Renderer.loadSprites(resources);
        loadTracks();
        loadTiers();
        loadCars();
        loadEffects();
        loadUpgrades();
        loadEvents();
        RecordStore store = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream in = null;
        try
        {
            // Opens without creating, so a missing store throws RecordStoreNotFoundException,
            // which falls back to the defaults without writing them.
            store = RecordStore.openRecordStore("nfs10set", false);
            byte[] settingsBytes = store.getRecord(1);
            byteStream = new ByteArrayInputStream(settingsBytes);
            in = new DataInputStream(byteStream);
            // Version 163 must match what saveSettings writes; any other value resets the settings
            // and rewrites the record at once.
            if(in.readInt() == 163)
            {
                // The stored value is read so the stream stays in step, and the next line forces
                // sound off at every start.
                soundOn = in.readBoolean();
                soundOn = false;
                vibrationOn = in.readBoolean();
                subtitlesOn = in.readBoolean();
                metric = in.readBoolean();
                langPref = in.readByte();
                languageIndex = in.readByte();
            }
            else
            {
                resetSettings();
                saveSettings();
            }
        }
        catch(RecordStoreNotFoundException e)
        {
            resetSettings();
        }
        catch(Exception e) { }
        // Each close has its own try, so a null stream after a failed open, or a failing close,
        // does not skip the rest.
        try
        {
            in.close();
        }
        catch(Exception e) { }
        try
        {
            byteStream.close();
        }
        catch(Exception e) { }
        if(store != null)
            try
            {
                store.closeRecordStore();
            }
            catch(Exception e) { }
        // resetGameState allocates the per-car and per-event arrays that loadProgress fills, so it
        // must come first; it also gives the defaults kept when no valid progress exists.
        resetGameState();
        loadProgress();
        GameMenuScreen.loadState();
        // Blocks until every resource with category bit 1 has loaded.
        waitForResources(1L);
        loadIcons();
        ResourceBundle.loadImage(16);
        ResourceBundle.loadImage(17);
        minimalLogoImage = ResourceBundle.loadImage(110);
        stripImage = ResourceBundle.loadImage(108);
        btnImage = ResourceBundle.loadImage(112);
        arrowImage = ResourceBundle.loadImage(107);
        wheelImage = ResourceBundle.loadImage(159);
        barImage = ResourceBundle.loadImage(160);
        tireImage = ResourceBundle.loadImage(146);
        gaugeImage = ResourceBundle.loadImage(99);
        needleImage = ResourceBundle.loadImage(98);
        dashImage = ResourceBundle.loadImage(145);
        trophyImage = ResourceBundle.loadImage(127);
        lockImage = ResourceBundle.loadImage(148);
        carImage = ResourceBundle.loadImage(124);
        flagImage = ResourceBundle.loadImage(123);
        moneyImage = ResourceBundle.loadImage(111);
        starImage = ResourceBundle.loadImage(122);
        medalImage = ResourceBundle.loadImage(121);
        crownImage = ResourceBundle.loadImage(120);
        badgeImage = ResourceBundle.loadImage(15);
        textRenderer.loadFonts();
        // context reads its data from stream 118 and draws through the renderer; loadGroups and
        // InputState below both need it.
        context = new GameContext(new DataInputStream(resources.openStream(118)), textRenderer);
        // 41 is bits 1, 8 and 32 together, so every group whose mask has any of them loads now.
        loadGroups(41);
        // Input states come from stream 100 and run against context.
        input = new InputState(new DataInputStream(resources.openStream(100)), context);
    }

    /**
     * Synchronized with paint, so no frame is drawn while the language and menu are being set up.
     * If the stored language fails to load (-1), language 0 is chosen, saved and loaded. The menu
     * screen (0) with argument 1 is then requested and starts on the next tick.
     */
    public final synchronized void onStart()
    {
        textRenderer.resetCache();
        if(SpriteSheet.loadLanguage(languageIndex) == -1)
        {
            setLanguage(0);
            SpriteSheet.loadLanguage(languageIndex);
        }
        setNextScreen(0, 1);
        openMoreGames();
        // openMoreGames does nothing if a menu already exists; the size is set here in either
        // case.
        moreGamesMenu.setSize(getWidth(), getHeight());
        paused = false;
        // From now on paint no longer fills the screen with the loading colour.
        isReady = true;
    }

    /**
     * Destroys the current screen but keeps the reference to it, saves settings and progress,
     * collects garbage at once and releases the current sound. With isActive false, paint stops
     * drawing the screen.
     */
    public final void pause()
    {
        isActive = false;
        if(currentScreen != null)
            currentScreen.destroy();
        saveSettings();
        saveProgress();
        setRefreshDelayed(true);
        cache.releaseCurrent();
    }

    /**
     * Sleeps one second on the calling thread, then resumes if onHide has set the paused flag.
     */
    public final void showNotify()
    {
        try
        {
            Thread.sleep(1000L);
        }
        catch(Exception e) { }
        if(paused)
        {
            onResume();
            // A resume is the only place where the timer is restarted.
            startTimer();
        }
        collectGarbage();
    }

    /**
     * Waits one second on the calling thread before pausing through onHide.
     */
    public final void hideNotify()
    {
        try
        {
            Thread.sleep(1000L);
        }
        catch(Exception e) { }
        onHide();
    }

    /**
     * Starts ticking at once with a 15 ms period; any earlier timer is cancelled first so only one
     * runs.
     */
    public final void startTimer()
    {
        isActive = true;
        if(updateTimer != null)
        {
            updateTimer.cancel();
            updateTimer = null;
            collectGarbage();
        }
        updateTimer = new Timer();
        updateTimer.schedule(new RepaintTask(this), 0L, 15L);
    }

    /**
     * Key events gathered since the last tick are applied first, releases before presses. A key
     * pressed and released within one tick is therefore still held while the screen updates, and
     * its bit is cleared at the end. With elapsed at 0 or less, only the keys are handled.
     */
    public final void tick(int elapsed)
    {
        for(int index = keyQueueLength - 1; index >= 0; index--)
        {
            // Negative entries are releases, stored as the negated button mask.
            if(keyQueue[index] < 0)
            {
                keyState &= ~-keyQueue[index];
                // Releasing either soft-key button or the 524288 button clears both soft-key bits.
                if(-keyQueue[index] == 131072 || -keyQueue[index] == 262144 || -keyQueue[index] == 524288)
                    softKeyState = 0;
            }
        }
        for(int index = keyQueueLength - 1; index >= 0; index--)
        {
            if(keyQueue[index] > 0)
            {
                keyState |= keyQueue[index];
                // Soft-key presses count only outside input states 97 and 6.
                if(keyQueue[index] == 262144)
                {
                    if(input.stateId != 97 && input.stateId != 6)
                        softKeyState |= 2;
                }
                else if(keyQueue[index] == 131072 && input.stateId != 97 && input.stateId != 6)
                {
                    softKeyState |= 1;
                }
            }
        }
        // Collects the masks released this tick and zeroes the queue while doing so. Because the
        // first pass empties the queue, later passes of the outer loop find only zeros. These bits
        // leave keyState only after the screen has seen the press.
        int releasedMask = 0;
        for(int bit = 1; bit <= 18; bit++)
        {
            for(int index = 0; index < keyQueueLength; index++)
            {
                if(keyQueue[index] < 0)
                    releasedMask |= -keyQueue[index];
                else if(releasedMask == 1 << bit && keyQueue[index] > 0)
                    releasedMask &= ~keyQueue[index];
                keyQueue[index] = 0;
            }
        }
        keyQueueLength = 0;
        // A tick of 0 or less time advances nothing.
        if(elapsed > 0)
        {
            int step = elapsed;
            msSinceEffect += elapsed;
            boolean menuHandled;
            // While the menu runs, it takes the whole tick; when it stops, it is closed and the
            // screen is updated in the same tick.
            if(menuOpen)
            {
                moreGamesMenu.update();
                if(moreGamesMenu.isRunning())
                {
                    menuHandled = true;
                }
                else
                {
                    setMenuOpen(false);
                    menuHandled = false;
                }
            }
            else
            {
                menuHandled = false;
            }
            if(!menuHandled)
            {
                // Clamps a long stall to 200 ms so one frame cannot make a huge jump.
                // msSinceEffect above still gets the full value.
                if(elapsed > 200)
                    step = 200;
                // The request is cleared only after the new screen's start(), so a setNextScreen
                // call made inside start() is overwritten and lost.
                if(nextScreen != -1)
                {
                    int screen = nextScreen;
                    int argument = nextScreenArg;
                    // Teardown frees the images of group masks 2, 4 and 8, drops the menu and
                    // collects garbage before the old screen is destroyed and detached from
                    // context and input.
                    if(currentScreen != null)
                    {
                        unloadGroups(14);
                        menuOpen = false;
                        moreGamesMenu = null;
                        collectGarbage();
                        currentScreen.destroy();
                        currentScreen = null;
                        context.setScreen(null);
                        input.reset();
                        input.screen = null;
                    }
                    setRefreshDelayed(true);
                    switch(screen)
                    {
                    // The menu screen starts its selection from initialEvent, and gets a fresh
                    // menu because the teardown dropped the old one.
                    case 0:
                        selectedEvent = (byte)initialEvent;
                        currentScreen = new GameMenuScreen(this, textRenderer, input, context);
                        input.inMenu = true;
                        openMoreGames();
                        break;

                    case 1:
                        currentScreen = new GameScreen(this, textRenderer, input, context);
                        input.inMenu = false;
                        break;

                    default:
                        break;
                    }
                    context.setScreen(currentScreen);
                    input.screen = currentScreen;
                    input.stateTime = 0;
                    input.setState(argument);
                    input.enterState(argument);
                    currentScreen.start();
                    // Keys held across the switch are dropped, so a press meant for the old screen
                    // does not act on the new one.
                    keyState = 0;
                    clearKeys();
                    repaint();
                    nextScreen = -1;
                    nextScreenArg = -1;
                }
                if(currentScreen != null)
                {
                    // The screen gets held buttons and soft keys as an int pair through keyBuffer.
                    keyBuffer[1] = keyState;
                    keyBuffer[0] = softKeyState;
                    currentScreen.setInput(0, keyBuffer);
                    // The screen receives the step clamped to 200 ms.
                    currentScreen.update(step);
                }
                // Grows on every tick; paint passes it to the unlock effect so the effect
                // advances.
                effectTime += step;
                if(queueDelay >= 0)
                    queueDelay -= step;
                // Shows one queued unlock at a time, and only after the delay has run out.
                // Example: with two flags queued together, the first shows on this tick and the
                // second at least 3000 ms later.
                if(unlockQueueEnabled && !isQueueEmpty() && queueDelay < 0)
                {
                    int unlockFlag = -1;
                    if(!isQueueEmpty())
                    {
                        unlockFlag = unlockQueue[queueHead];
                        // Head equal to tail means the last entry was just taken, so the queue
                        // becomes empty.
                        if(queueTail == queueHead)
                            queueTail = -1;
                        queueHead = (queueHead + 1) % unlockQueue.length;
                    }
                    if(isFlagValid(unlockFlag))
                    {
                        showEffect = true;
                        effectTime = 0;
                        // Counts right shifts until the flag is 1: flag 2048 gives 11.
                        int bitIndex = 0;
                        for(; unlockFlag != 1 && unlockFlag > 0; unlockFlag >>= 1)
                            bitIndex++;
                        effectTextId = achievementTitleIds[bitIndex];
                    }
                    // Set after every pop, so each shown unlock holds the screen for at least 3 s.
                    queueDelay = 3000;
                }
            }
        }
        // Released bits leave keyState only now, after the screen has seen them.
        clearKeyBits(releasedMask);
        // A collection put off by setRefreshDelayed(false) runs at the end of the tick.
        if(gcPending)
        {
            collectGarbage();
            gcPending = false;
        }
    }

    /**
     * Releases the current sound and stops paint from drawing the screen; the timer is not
     * cancelled.
     */
    public final void stop()
    {
        cache.releaseCurrent();
        isActive = false;
    }

    /**
     * The guard makes repeated hide notifications do nothing.
     */
    public final void onHide()
    {
        if(paused)
            return;
        clearKeys();
        keyState = 0;
        // The screen is paused, the sound released and keys cleared; showNotify later calls
        // onResume.
        if(currentScreen != null)
            currentScreen.pause();
        cache.releaseCurrent();
        paused = true;
    }

    /**
     * Resumes the screen, then discards both held keys and key events queued while hidden.
     */
    public final void onResume()
    {
        if(currentScreen != null)
            currentScreen.resume();
        clearKeys();
        keyState = 0;
        keyQueueLength = 0;
        paused = false;
    }

    public final boolean isPaused()
    {
        return paused;
    }

    public final int getScreenWidth()
    {
        return getWidth();
    }

    public final int getScreenHeight()
    {
        return getHeight();
    }

    /**
     * When the menu is open it covers the whole frame and nothing else is drawn. Otherwise the
     * frame is built as: loading colour until onStart ends, the background if requested, the
     * screen, the unlock effect over the lower half, then the message lines.
     */
    public final synchronized void paint(Graphics graphics)
    {
        boolean menuPainted;
        if(menuOpen)
        {
            moreGamesMenu.paint(graphics);
            paintPending = false;
            menuPainted = true;
        }
        else
        {
            menuPainted = false;
        }
        if(menuPainted)
            return;
        SpriteSheet.beginFrame(graphics);
        if(!isReady)
        {
            Renderer.setColor(graphics, 234);
            graphics.fillRect(0, 0, getWidth(), getHeight());
        }
        if(currentScreen != null && isActive)
        {
            if(backgroundPending)
            {
                paintBackground(graphics, true);
                backgroundPending = false;
            }
            currentScreen.paint(graphics);
            // The unlock effect is drawn from half the height down, with effectTime as its clock.
            if(showEffect)
                context.drawElement(graphics, 87, 0, getHeight() >> 1, getWidth(), getHeight(), effectTime);
        }
        paintPending = false;
        // The small plain proportional system font; only its height is used, as the line spacing.
        Font font = Font.getFont(64, 0, 8);
        // Drops the oldest lines until all fit: with 12-pixel lines on a 100-pixel canvas, 8 lines
        // stay.
        while(messages.size() * font.getHeight() > getHeight())
            messages.removeElementAt(0);
        int lineY = 0;
        graphics.setColor(16777215);
        for(int index = 0; index < messages.size(); index++)
        {
            // Anchor 20 is TOP | LEFT, so each line hangs from its top-left corner.
            graphics.drawString((String)messages.elementAt(index), 0, lineY, 20);
            lineY += font.getHeight();
        }
        getWidth();
    }

    /**
     * Number keys 0 to 9 (codes 48 to 57) give 1 << digit, so '5' (53) gives 32; star and pound
     * give 2048 and 1024; codes -6 and -7 give the two soft-key bits. Other codes go through
     * getGameAction: UP 8192, LEFT 32768, RIGHT 65536, DOWN 16384, FIRE 4096, and anything else 0,
     * which callers drop. The fixed codes are tested first, so a number key that the device also
     * maps to a game action yields its digit bit.
     */
    private int mapKeyToButton(int keyCode)
    {
        switch(keyCode)
        {
        case -7:
            return 262144;

        case -6:
            return 131072;

        case 35:
            return 1024;

        case 42:
            return 2048;

        case 48:
            return 1;

        case 49:
            return 2;

        case 50:
            return 4;

        case 51:
            return 8;

        case 52:
            return 16;

        case 53:
            return 32;

        case 54:
            return 64;

        case 55:
            return 128;

        case 56:
            return 256;

        case 57:
            return 512;

        default:
            switch(getGameAction(keyCode))
            {
            case 1:
                return 8192;

            case 2:
                return 32768;

            case 5:
                return 65536;

            case 6:
                return 16384;

            case 8:
                return 4096;

            default:
                return 0;
            }
        }
    }

    /**
     * Every press, even a blocked one, advances the key sequences. Only after that is a press
     * dropped in input states 2 to 6, sent to the open menu, or dropped while input is busy;
     * whatever is left is queued for the next tick.
     */
    public final void keyPressed(int keyCode)
    {
        // Code -10 is ignored before anything else, the sequences included.
        if(keyCode == -10)
            return;
        for(int index = 0; index < keySequences.length; index++)
        {
            int[] sequence = keySequences[index];
            // sequence[0] + 1 is the position of the next expected code.
            if(keyCode == sequence[sequence[0] + 1])
            {
                if(++sequence[0] == sequence.length - 1)
                {
                    unlocked[index] = true;
                    sequence[0] = 0;
                }
            }
            else
            {
                // A wrong key restarts the sequence, at 1 if it is the sequence's first code, so
                // the start can be typed again. Example for a row {0, a, a, b}: typing a, a, a
                // leaves the count at 1, so a following b does not complete it.
                sequence[0] = keyCode == sequence[1] ? 1 : 0;
            }
        }
        boolean blocked;
        switch(input.stateId)
        {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            blocked = true;
            break;

        default:
            blocked = false;
            break;
        }
        if(blocked)
            return;
        boolean consumed;
        if(menuOpen)
        {
            // With the menu open, code -8 is swallowed, every other key goes to the menu, and none
            // reach the queue.
            if(keyCode == -8)
            {
                consumed = true;
            }
            else
            {
                moreGamesMenu.keyPressed(keyCode);
                consumed = true;
            }
        }
        else
        {
            consumed = false;
        }
        if(consumed)
            return;
        if(input.isBusy())
            return;
        int button;
        // Up to 8 events fit before the next tick drains the queue; later ones are lost.
        if((button = mapKeyToButton(keyCode)) != 0 && keyQueueLength < keyQueue.length)
            keyQueue[keyQueueLength++] = button;
    }

    /**
     * Releases pass none of the filters in keyPressed, so a release still reaches the queue when
     * its press was blocked.
     */
    public final void keyReleased(int keyCode)
    {
        int button;
        if((button = mapKeyToButton(keyCode)) != 0 && keyQueueLength < keyQueue.length)
            keyQueue[keyQueueLength++] = -button;
    }

    public final void clearKeyBits(int mask)
    {
        keyState &= ~mask;
    }

    /**
     * Clears the soft-key state and the 524288 bit only; other held buttons stay in keyState.
     */
    public final void clearKeys()
    {
        softKeyState = 0;
        clearKeyBits(524288);
    }

    /**
     * Writes the decimal digits of number into output starting at index 0. With
     * formatWithCommas, the separator text (string 3) follows the billions, millions and thousands
     * digits only once a digit has been written, e.g. 1234567 gives "1,234,567". Integer.MIN_VALUE
     * stays negative after negation and is not handled.
     */
    public final void formatInt(int number, boolean formatWithCommas, TextBuffer output)
    {
        // String 3 is the separator written between digit groups.
        TextBuffer commaText = textRenderer.obtainBuffer(3);
        boolean isNumberNegative = number < 0;
        if(isNumberNegative)
            number = -number;
        int cursorPosition = 0;
        if(number == 0)
        {
            output.setCharAt(0, '0');
            cursorPosition = 1;
        }
        else
        {
            boolean numberStarted = false;
            // Walks divisors from 10^9 down to 1, skipping leading zeros until the first non-zero
            // digit.
            for(int currentDivisorStep = 1000000000; currentDivisorStep > 0; currentDivisorStep /= 10)
            {
                int numberPart;
                if((numberPart = number / currentDivisorStep) != 0 || numberStarted)
                {
                    // The minus sign is written once, just before the first digit.
                    if(isNumberNegative && !numberStarted)
                    {
                        output.setCharAt(0, '-');
                        cursorPosition++;
                    }
                    numberStarted = true;
                    output.setCharAt(cursorPosition, (char)(numberPart + 48));
                    cursorPosition++;
                    // A separator follows the digit in the billions, millions or thousands place.
                    // setLength comes first so that append writes after the digits placed with
                    // setCharAt.
                    if(formatWithCommas && (currentDivisorStep == 1000000000 || currentDivisorStep == 1000000 || currentDivisorStep == 1000))
                    {
                        output.setLength(cursorPosition);
                        output.append(commaText);
                        cursorPosition = output.length();
                    }
                }
                // Removes the digit's value so the next divisor sees the rest: 1234567 - 1 ×
                // 1000000 = 234567.
                number -= numberPart * currentDivisorStep;
            }
        }
        // Cuts the buffer to what was written, dropping any longer earlier content.
        output.setLength(cursorPosition);
    }

    /**
     * Writes [hh:]mm, string 2, ss and, for formatMode above 0, string 4 and the first formatMode
     * digits (at most 3) of the milliseconds. Example: 3723456 ms with mode 2 is 1 h 2 min 3 s 456
     * ms and gives "01:02" + string 2 + "03" + string 4 + "45". Hours appear only when not zero
     * and use a literal ':'.
     */
    public final void formatTime(int millisTotal, int formatMode, TextBuffer output)
    {
        boolean isTimeNegative = false;
        if(millisTotal < 0)
        {
            millisTotal = -millisTotal;
            isTimeNegative = true;
        }
        int totalSeconds = millisTotal / 1000;
        int totalMinutes = totalSeconds / 60;
        int hours = totalMinutes / 60;
        int millis = millisTotal % 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalMinutes % 60;
        // Modes above 3 act as 3; 0 or less gives no fraction.
        int maxDecimals = formatMode <= 3 ? formatMode : 3;
        // reductionFactor ends as 1000 / 10^decimals: 100 for one digit, 10 for two, 1 for three.
        int reductionFactor = 1000;
        for(int currentDecimal = 0; currentDecimal < maxDecimals; currentDecimal++)
            reductionFactor /= 10;

        int reducedMillis = millis / reductionFactor;
        // A scratch buffer from the renderer, reused for each part.
        TextBuffer digitTempBuffer = textRenderer.nextBuffer();
        output.setLength(0);
        if(isTimeNegative)
        {
            output.setCharAt(0, '-');
            output.setLength(1);
        }
        if(hours > 0)
        {
            formatInt(hours, false, digitTempBuffer);
            // Single-digit parts get a leading '0', so 5 minutes shows as "05".
            if(digitTempBuffer.length() == 1)
            {
                output.setCharAt(output.length(), '0');
                output.setLength(output.length() + 1);
            }
            output.append(digitTempBuffer);
            output.setCharAt(output.length(), ':');
            output.setLength(output.length() + 1);
        }
        formatInt(minutes, false, digitTempBuffer);
        if(digitTempBuffer.length() == 1)
        {
            output.setCharAt(output.length(), '0');
            output.setLength(output.length() + 1);
        }
        output.append(digitTempBuffer);
        output.append(textRenderer.obtainBuffer(2));
        formatInt(seconds, false, digitTempBuffer);
        if(digitTempBuffer.length() == 1)
        {
            output.setCharAt(output.length(), '0');
            output.setLength(output.length() + 1);
        }
        output.append(digitTempBuffer);
        if(maxDecimals > 0)
        {
            formatInt(reducedMillis, false, digitTempBuffer);
            output.append(textRenderer.obtainBuffer(4));
            int fractionLength;
            // The fraction is padded with leading zeros: 50 ms with two digits is 5, written as
            // "05".
            if((fractionLength = digitTempBuffer.length()) < maxDecimals)
            {
                int padRemaining;
                // The zeros are placed past the current length with setCharAt, and the length is
                // then extended over them.
                for(padRemaining = 0; padRemaining + fractionLength < maxDecimals; padRemaining++)
                    output.setCharAt(output.length() + padRemaining, '0');

                output.setLength(output.length() + padRemaining);
            }
            output.append(digitTempBuffer);
        }
    }

    /**
     * -1 marks a missing time and makes string table entry 6 current without writing into
     * output. Other values are shown with one fraction digit.
     */
    public final void formatValue(int millisTotal, TextBuffer output)
    {
        if(millisTotal == -1)
        {
            textRenderer.appendFromBuffer(6);
            return;
        }
        formatTime(millisTotal, 1, output);
    }

    // Converts 16.16 fixed-point seconds to milliseconds
    private static int fixedToMillis(int fixedSeconds)
    {
        // The fraction is dropped: 163840 (2.5 s) gives 2000.
        return (fixedSeconds >> 16) * 1000;
    }

    /**
     * Formats with separators, then moves the minus sign outside template 5: the digits without
     * '-' fill the template, and '-' goes in front of the whole result. Example: -1500 gives '-'
     * followed by template 5 holding "1,500".
     */
    public final void formatSigned(int number, TextBuffer output)
    {
        formatInt(number, true, output);
        boolean isNegative = number < 0;
        if(isNegative)
        {
            int totalDigits = output.length();
            // Shifts every character one place left to drop the leading '-'.
            for(int digitIndex = 0; digitIndex < totalDigits - 1; digitIndex++)
                output.setCharAt(digitIndex, output.charAt(digitIndex + 1));

            output.setLength(totalDigits - 1);
        }
        TextBuffer formatted = textRenderer.obtainBuffer(5).withArgument(output);
        output.setLength(0);
        if(isNegative)
        {
            output.setCharAt(0, '-');
            output.setLength(1);
        }
        output.append(formatted);
    }

    /**
     * Appends five marks: bits 1, 2 and 4 through appendBitsLow, then bits 8 and 16. Example: 11
     * (binary 01011) gives "**+_^". Higher bits are ignored.
     */
    public static void appendBitsHigh(byte bits, TextBuffer output)
    {
        appendBitsLow(bits, output);
        for(int n = 8; n < 32; n <<= 1)
        {
            if((n & bits) != 0)
                output.append(underscoreText);
            else
                output.append(caretText);
        }
    }

    /**
     * Three marks for bits 1, 2 and 4, a star when set and a plus when clear; 5 gives "*+*".
     */
    public static void appendBitsLow(byte bits, TextBuffer output)
    {
        for(int n = 1; n < 8; n <<= 1)
        {
            if((n & bits) != 0)
                output.append(starText);
            else
                output.append(plusText);
        }
    }

    /**
     * Rebuilds output as four cells: filled close braces, one bar when half is true and a cell is
     * free, then open braces up to four. Example: 2 filled with half gives "}}|{". The int
     * argument is ignored, and filled above 4 gives that many braces and no open ones.
     */
    public final void appendBrackets(int filled, int unused, boolean half, TextBuffer output)
    {
        output.setLength(0);
        for(int index = 0; index < filled; index++)
            output.append(braceCloseText);

        if(half && filled < 4)
        {
            output.append(barText);
            filled++;
        }
        for(int index = filled; index < 4; index++)
            output.append(braceOpenText);
    }

    /**
     * Menu screens get background element 38 and other screens 40; flag is ignored.
     */
    public final void paintBackground(Graphics graphics, boolean flag)
    {
        int height = getHeight();
        if(currentScreen instanceof GameMenuScreen)
        {
            context.drawElement(graphics, 38, 0, 0, getWidth(), height, 0);
            return;
        }
        context.drawElement(graphics, 40, 0, 0, getWidth(), height, 0);
    }

    public final void requestRedraw()
    {
        backgroundPending = true;
    }

    /**
     * Blocks the caller about 15 ms after asking for a collection; loops such as loadGroups call
     * it once per item.
     */
    public static final void collectGarbage()
    {
        System.gc();
        Thread.yield();
        try
        {
            Thread.sleep(15L);
        }
        catch(InterruptedException e) { }
    }

    /**
     * true collects now and cancels any deferred collection; false puts one off to the end of the
     * next tick.
     */
    public final void setRefreshDelayed(boolean now)
    {
        if(now)
        {
            collectGarbage();
            gcPending = false;
            return;
        }
        gcPending = true;
    }

    public final ScreenBase getScreen()
    {
        return currentScreen;
    }

    /**
     * Takes effect on the next tick in which the menu is not running; a later call made before
     * then replaces the request.
     */
    public static void setNextScreen(int screen, int argument)
    {
        nextScreen = screen;
        nextScreenArg = argument;
    }

    /**
     * Both ends are included, and max must be at least min, since Random.nextInt throws for a
     * bound of 0 or less. randomInRange(3, 5) draws nextInt(3) and gives 3, 4 or 5.
     */
    public final int randomInRange(int min, int max)
    {
        return min + rng.nextInt(max + 1 - min);
    }

    /**
     * 0 to 99, both included.
     */
    public final int randomPercent()
    {
        return randomInRange(0, 99);
    }

    public final void playIfEnabled()
    {
        if(vibrationOn)
            cache.vibrate();
    }

    public static boolean isVibrationOn()
    {
        return vibrationOn;
    }

    /**
     * Turning vibration on gives one vibration at once; the setting is saved either way.
     */
    public final void setVibrationOn(boolean enabled)
    {
        vibrationOn = enabled;
        if(enabled)
            playIfEnabled();
        saveSettings();
    }

    /**
     * Index 0 to 6, set by a matched key sequence.
     */
    public final boolean isUnlocked(int index)
    {
        return unlocked[index];
    }

    public final void clearUnlocked(int index)
    {
        unlocked[index] = false;
    }

    /**
     * Sound has two modes, so either direction toggles: 0 - 1 is -1, plus 2 gives 1; 1 + 1 is 2,
     * and 2 mod 2 is 0. Each switch saves the settings.
     */
    public final void toggleSound(boolean increase)
    {
        int direction = increase ? 1 : -1;
        soundMode += direction;
        if(soundMode < 0)
            soundMode += 2;
        soundMode %= 2;
        switch(soundMode)
        {
        case 0:
            soundOn = false;
            cache.setEnabled(soundOn);
            ambientSwitching = false;
            songPlaying = false;
            soundMode = 0;
            saveSettings();
            return;

        case 1:
            soundOn = true;
            cache.setEnabled(soundOn);
            // With no song recorded, effect 4 plays instead; ambientSwitching is set only for that
            // call so that playSoundEffect lets it through.
            if(lastPlayedAmbientSong == -1)
            {
                ambientSwitching = true;
                playSoundEffect(4, true);
                ambientSwitching = false;
            }
            else
            {
                // Clearing songPlaying lets playSong start the recorded song again instead of
                // treating it as still running.
                ambientSwitching = false;
                songPlaying = false;
                playSong(lastPlayedAmbientSong);
            }
            soundMode = 1;
            saveSettings();
            break;

        default:
            break;
        }
    }

    /**
     * Plays only when playSoundEffect's conditions hold.
     */
    public final void requestSound(int soundIndex)
    {
        playSoundEffect(soundIndex, false);
    }

    public final void playSoundEffect(int soundIndex, boolean playContinuous)
    {
        // Plays only while ambientSwitching is set and more than 400 ms have passed since the last
        // effect. msSinceEffect is reset on each play.
        if(SoundConstants.soundTypes.length > soundIndex && SoundConstants.soundTypes[soundIndex] >= 0 && ambientSwitching && msSinceEffect > 400)
        {
            collectGarbage();
            // An effect plays once; playContinuous picks mode 0 instead of mode 1.
            cache.setLoopCount(1);
            cache.setMode(playContinuous ? 0 : 1);
            cache.play(soundIndex);
            msSinceEffect = 0;
        }
    }

    public final void playSong(int songIndex)
    {
        // A song that is already playing goes on; another one is stopped before the new one is
        // recorded.
        if(songPlaying && songIndex == lastPlayedAmbientSong || ambientSwitching)
            return;
        if(lastPlayedAmbientSong != songIndex && lastPlayedAmbientSong != -1)
            cache.stop(lastPlayedAmbientSong);
        lastPlayedAmbientSong = songIndex;
        // -1 records that no song is wanted and sets the loop count to 1 without playing anything.
        if(songIndex == -1)
        {
            cache.setLoopCount(1);
            return;
        }
        if(SoundConstants.soundTypes.length <= songIndex || SoundConstants.soundTypes[songIndex] >= 0 && soundOn)
        {
            collectGarbage();
            // Songs loop without end (loop count -1) in mode 0.
            cache.setLoopCount(-1);
            cache.setMode(0);
            cache.play(songIndex);
            songPlaying = true;
        }
    }

    public final void stopSongNow()
    {
        stopSong(false);
    }

    /**
     * Without forceStop nothing happens unless a song is marked as playing. In either case a song
     * is stopped only when one is recorded, and the record is then cleared.
     */
    public final void stopSong(boolean forceStop)
    {
        if(!forceStop && !songPlaying)
            return;
        songPlaying = false;
        if(lastPlayedAmbientSong != -1)
        {
            cache.stop(lastPlayedAmbientSong);
            lastPlayedAmbientSong = -1;
            collectGarbage();
        }
    }

    /**
     * For each resourceTable entry whose mask shares a bit with category, retries
     * Renderer.loadResource every 16 ms with a collection until it reports success. The call
     * therefore blocks until every such resource has loaded.
     */
    private void waitForResources(long category)
    {
        for(int index = 0; resourceTable[index << 1] != -1L; index++)
        {
            if((resourceTable[(index << 1) + 1] & category) != 0L)
            {
                int resourceId = (int)resourceTable[index << 1];
                for(boolean loaded = Renderer.loadResource(resources, resourceId); !loaded; loaded = Renderer.loadResource(resources, resourceId))
                {
                    try
                    {
                        Thread.sleep(16L);
                        System.gc();
                    }
                    catch(InterruptedException e) { }
                }
            }
        }
    }

    /**
     * Sets state 0 for each matching resource; the int argument is unused. Being static, it works
     * without the instance.
     */
    public static void unloadResources(long category, int unused)
    {
        for(int index = 0; resourceTable[index << 1] != -1L; index++)
            if((resourceTable[(index << 1) + 1] & category) != 0L)
                Renderer.setResourceState((int)resourceTable[index << 1], 0);
    }

    private void loadIcons()
    {
        icons = new Image[iconIds.length];
        for(int index = 0; index < icons.length; index++)
            icons[index] = ResourceBundle.loadImage(iconIds[index]);
    }

    /**
     * Collects garbage before each image group so as much memory as possible is free for it.
     */
    public final void loadGroups(int mask)
    {
        collectGarbage();
        for(int index = 0; groupTable[index] != -1; index += 2)
        {
            if((groupTable[index + 1] & mask) != 0)
            {
                collectGarbage();
                context.loadImageResource(groupTable[index]);
            }
        }
    }

    /**
     * Frees every matching group, then collects once.
     */
    public final void unloadGroups(int mask)
    {
        for(int index = 0; groupTable[index] != -1; index += 2)
            if((groupTable[index + 1] & mask) != 0)
                context.unloadImageResource(groupTable[index]);

        collectGarbage();
    }

    public static final void clearBooleans(boolean[] values, boolean unused)
    {
        for(int index = 0; index < values.length; index++)
            values[index] = false;
    }

    private static void clearBytes(byte[] values, int unused)
    {
        for(int index = 0; index < values.length; index++)
            values[index] = 0;
    }

    public static final void fillInts(int[] values, int value)
    {
        for(int index = 0; index < values.length; index++)
            values[index] = value;
    }

    /**
     * First index that holds searchValue, or -1.
     */
    public static final int indexOf(int searchValue, byte[] arr)
    {
        return indexOf(searchValue, arr, 0);
    }

    /**
     * The search begins at start; a start at or past the end returns -1.
     */
    public static final int indexOf(int target, byte[] arr, int start)
    {
        for(; start < arr.length; start++)
            if(arr[start] == target)
                return start;

        return -1;
    }

    /**
     * Counts entries equal to 21; the int argument is ignored.
     */
    public static final int countMarked(int unused, byte[] arr)
    {
        int countMatches = 0;
        for(int index = 0; index < arr.length; index++)
            if(arr[index] == 21)
                countMatches++;

        return countMatches;
    }

    /**
     * A new array with the same values, or null for null, so callers may change the result freely.
     */
    private static int[] copyInts(int[] source)
    {
        if(source == null)
            return null;
        int[] copy = new int[source.length];
        System.arraycopy(source, 0, copy, 0, source.length);
        return copy;
    }

    public static TextBuffer getPlayerName()
    {
        return playerName;
    }

    /**
     * Stores a buffer built from the name's string form.
     */
    public static void setPlayerName(TextBuffer name)
    {
        playerName = TextRenderer.toBuffer(name.toString());
    }

    public static void setTutorialDone()
    {
        tutorialDone = true;
    }

    public static boolean isTutorialDone()
    {
        return tutorialDone;
    }

    /**
     * Defaults used when no valid settings record exists: sound off; vibration, subtitles and
     * metric units on; no language chosen.
     */
    private void resetSettings()
    {
        soundOn = false;
        vibrationOn = true;
        subtitlesOn = true;
        metric = true;
        langPref = 0;
        languageIndex = -1;
    }

    /**
     * Arrays are allocated only on the first call, sized by carNameIds and eventCount, and cleared
     * in place on later calls, so loadCars and loadEvents must have run. Stats and the unlock
     * snapshot are rebuilt and unlock state cleared before car 0 is bought through buyCar; the
     * cash set afterwards overrides what that purchase cost.
     */
    public final void resetGameState()
    {
        // ServerRequest and CloudClient reset their own state too.
        ServerRequest.resetState();
        CloudClient.resetState();
        int carCount = carNameIds.length;
        if(unlocked == null)
            unlocked = new boolean[7];
        for(byte index = 0; index < 7; index++)
            unlocked[index] = false;

        garageOpened = false;
        achievementBits = 0;
        adsEnabled = true;
        difficulty = 0;
        rewardCount = 0;
        gearMode = 0;
        assistMode = 0;
        lastCar = 0;
        // Example: car 0 priced 10000 with a category-3 level-1 cost of 2000 gives 17000.
        totalValue = getCarPrice(0) + getUpgradeCost(0, 3, 1) + 5000;
        if(bestTimes == null)
            bestTimes = new int[eventCount];
        fillInts(bestTimes, 0);
        if(lapTimes == null)
            lapTimes = new int[eventCount];
        fillInts(lapTimes, 0);
        if(eventRanks == null)
            eventRanks = new byte[eventCount];
        clearBytes(eventRanks, 0);
        if(maxSpeeds == null)
            maxSpeeds = new int[eventCount];
        fillInts(maxSpeeds, 0);
        if(maxGrips == null)
            maxGrips = new int[eventCount];
        fillInts(maxGrips, 0);
        partsOwned = 0;
        partsEnabled = 1;
        if(eventFlags == null)
            eventFlags = new byte[eventCount];
        clearBytes(eventFlags, 0);
        if(recentScores == null)
            recentScores = new int[5];
        fillInts(recentScores, 0);
        if(recentMods == null)
            recentMods = new byte[5];
        clearBytes(recentMods, 0);
        runTotal = 0;
        if(ownedCars == null)
            ownedCars = new byte[carCount];
        if(unownedCars == null)
            unownedCars = new byte[carCount];
        for(byte index = 0; index < carCount; index++)
        {
            ownedCars[index] = -1;
            // unownedCars starts as 0..n-1 and lists the cars not yet owned. buyCar below removes
            // car 0 from it.
            unownedCars[index] = index;
        }

        ownedCount = 0;
        if(upgradeLevels == null)
            upgradeLevels = new byte[carCount][4];
        for(int index = 0; index < carCount; index++)
            clearBytes(upgradeLevels[index], 0);

        fillInts(boosterSlots, -1);
        // A new game starts with boosters 0, 1 and 2 in the three slots.
        boosterSlots[0] = 0;
        boosterSlots[1] = 1;
        boosterSlots[2] = 2;
        tutorialDone = false;
        recomputeStats();
        rebuildUnlockFlags();
        resetUnlockState();
        // buyCar moves car 0 from unownedCars to ownedCars, makes it lastCar and runs its
        // achievement checks; its cash deduction is undone by the balance set below.
        buyCar((byte)0);
        // Resetting recentCount keeps nextMessage from announcing car 0.
        recentCount = 0;
        initialEvent = 0;
        // Starting cash is 45000 in the balance, the display and the target alike.
        cashBalance = 45000;
        cashDisplay = 45000;
        cashTarget = 45000;
        playerName = new TextBuffer();
        nameEntered = false;
    }

    /**
     * Reads the progress record, decoded by ServerRequest.decryptPayload, in the exact order
     * saveProgress writes it. A different version or event count, a missing store or any read
     * error resets the game state; only a version or count mismatch also writes the reset state
     * back.
     */
    private void loadProgress()
    {
        RecordStore store = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream in = null;
        try
        {
            store = RecordStore.openRecordStore("nfs10dat", false);
            byte[] progressRecord = ServerRequest.decryptPayload(store.getRecord(1));
            byteStream = new ByteArrayInputStream(progressRecord);
            in = new DataInputStream(byteStream);
            int version = in.readInt();
            byte totalEventsSaved = in.readByte();
            // The event count check rejects saves made with an event table of another size, since
            // the per-event loops depend on it.
            if(version == 163 && totalEventsSaved == eventCount)
            {
                garageOpened = in.readBoolean();
                achievementBits = in.readByte();
                adsEnabled = in.readBoolean();
                difficulty = in.readByte();
                rewardCount = in.readByte();
                gearMode = in.readByte();
                assistMode = in.readByte();
                tutorialDone = in.readBoolean();
                lastCar = in.readByte();
                int carCount = carNameIds.length;
                // ownedCount is rebuilt from the entries that are not -1.
                ownedCount = 0;
                for(byte index = 0; index < carCount; index++)
                {
                    ownedCars[index] = in.readByte();
                    if(ownedCars[index] != -1)
                    {
                        ownedCount++;
                        // Each stored car is removed from the not-owned list so that unownedCars
                        // matches ownedCars.
                        removeCarId(unownedCars, ownedCars[index]);
                    }
                }

                totalValue = in.readInt();
                for(int car = 0; car < carCount; car++)
                {
                    for(int category = 0; category < 4; category++)
                        upgradeLevels[car][category] = in.readByte();
                }

                partsOwned = in.readInt();
                partsEnabled = in.readInt();
                for(int index = 0; index < eventCount; index++)
                    eventFlags[index] = in.readByte();

                for(int index = 0; index < 5; index++)
                    recentScores[index] = in.readInt();

                for(int index = 0; index < 5; index++)
                    recentMods[index] = in.readByte();

                runTotal = in.readInt();
                for(int index = 0; index < eventCount; index++)
                {
                    bestTimes[index] = in.readInt();
                    lapTimes[index] = in.readInt();
                    eventRanks[index] = in.readByte();
                    maxSpeeds[index] = in.readInt();
                    maxGrips[index] = in.readInt();
                }

                int savedCash = in.readInt();
                cashBalance = savedCash;
                cashDisplay = savedCash;
                cashTarget = savedCash;
                unlockMask = in.readInt();
                for(int index = 0; index < 11; index++)
                    unlockCounters[index] = in.readInt();

                for(int index = 0; index < boosterSlots.length; index++)
                    boosterSlots[index] = in.readShort();

                // Stats and the unlock snapshot depend on the values just read, so they are
                // rebuilt here.
                recomputeStats();
                rebuildUnlockFlags();
                playerName = textRenderer.createBuffer(in.readUTF());
                nameEntered = in.readBoolean();
                // ServerRequest and CloudClient read their own trailing data from the same stream,
                // so they must stay last and in this order.
                ServerRequest.loadState(in);
                CloudClient.loadState(in);
            }
            else
            {
                resetGameState();
                saveProgress();
            }
        }
        catch(RecordStoreNotFoundException e)
        {
            resetGameState();
        }
        catch(Exception e)
        {
            // A record cut short or damaged ends up here, and values already read are overwritten
            // by the reset.
            resetGameState();
        }
        try
        {
            in.close();
        }
        catch(Exception e) { }
        try
        {
            byteStream.close();
        }
        catch(Exception e) { }
        if(store != null)
            try
            {
                store.closeRecordStore();
            }
            catch(Exception e) { }
    }

    /**
     * Writes version 163, four flags and two bytes in the order the constructor reads them. Record
     * 1 is added to an empty store and replaced otherwise. Returns false if writing or any close
     * failed.
     */
    public final boolean saveSettings()
    {
        boolean errorOccurred = false;
        RecordStore store = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try
        {
            out.writeInt(163);
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrationOn);
            out.writeBoolean(subtitlesOn);
            out.writeBoolean(metric);
            out.writeByte(langPref);
            // A languageIndex of -1 is written as byte -1 and reads back as -1.
            out.writeByte(languageIndex);
            byte[] data = byteStream.toByteArray();
            store = RecordStore.openRecordStore("nfs10set", true);
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        }
        catch(Exception e)
        {
            errorOccurred = true;
        }
        try
        {
            out.close();
        }
        catch(Exception e)
        {
            errorOccurred = true;
        }
        try
        {
            byteStream.close();
        }
        catch(Exception e)
        {
            errorOccurred = true;
        }
        if(store != null)
            try
            {
                store.closeRecordStore();
            }
            catch(Exception e)
            {
                errorOccurred = true;
            }
        if(!errorOccurred)
            return true;
        return false;
    }

    /**
     * Field order must match loadProgress. The payload passes through ServerRequest.encryptPayload
     * before it is stored.
     */
    public final boolean saveProgress()
    {
        boolean errorOccurred = false;
        RecordStore store = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try
        {
            int carCount = carNameIds.length;
            out.writeInt(163);
            // The event count lets loadProgress reject a save made with an event table of another
            // size.
            out.writeByte(eventCount);
            out.writeBoolean(garageOpened);
            out.writeByte(achievementBits);
            out.writeBoolean(adsEnabled);
            out.writeByte(difficulty);
            out.writeByte(rewardCount);
            out.writeByte(gearMode);
            out.writeByte(assistMode);
            out.writeBoolean(tutorialDone);
            out.writeByte(lastCar);
            for(int index = 0; index < carCount; index++)
                out.writeByte(ownedCars[index]);

            out.writeInt(totalValue);
            for(int car = 0; car < carCount; car++)
            {
                for(int category = 0; category < 4; category++)
                    out.writeByte(upgradeLevels[car][category]);
            }

            out.writeInt(partsOwned);
            out.writeInt(partsEnabled);
            for(int index = 0; index < eventCount; index++)
                out.writeByte(eventFlags[index]);
            for(int index = 0; index < 5; index++)
                out.writeInt(recentScores[index]);
            for(int index = 0; index < 5; index++)
                out.writeByte(recentMods[index]);
            out.writeInt(runTotal);
            for(int index = 0; index < eventCount; index++)
            {
                out.writeInt(bestTimes[index]);
                out.writeInt(lapTimes[index]);
                out.writeByte(eventRanks[index]);
                out.writeInt(maxSpeeds[index]);
                out.writeInt(maxGrips[index]);
            }

            out.writeInt(cashBalance);
            out.writeInt(unlockMask);
            for(int index = 0; index < 11; index++)
                out.writeInt(unlockCounters[index]);

            for(int index = 0; index < boosterSlots.length; index++)
                out.writeShort(boosterSlots[index]);

            out.writeUTF(playerName.toString());
            out.writeBoolean(nameEntered);
            ServerRequest.saveState(out);
            CloudClient.saveState(out);
            byte[] data = ServerRequest.encryptPayload(byteStream.toByteArray());
            store = RecordStore.openRecordStore("nfs10dat", true);
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        }
        catch(Exception e)
        {
            errorOccurred = true;
        }
        try
        {
            out.close();
        }
        catch(Exception e)
        {
            errorOccurred = true;
        }
        try
        {
            byteStream.close();
        }
        catch(Exception e)
        {
            errorOccurred = true;
        }
        if(store != null)
            try
            {
                store.closeRecordStore();
            }
            catch(Exception e)
            {
                errorOccurred = true;
            }
        if(!errorOccurred)
            return true;
        return false;
    }

    /**
     * Writes the parts masks, the event count as an int, each event's flags, then each event's
     * five records, in the layout that mergeEventRecords reads. Checked exceptions come out
     * unchecked through sneakyThrow.
     */
    public final void saveEventRecords(DataOutputStream out)
    {
        try
        {
            out.writeInt(partsOwned);
            out.writeInt(partsEnabled);
            out.writeInt(eventCount);
            for(int index = 0; index < eventCount; index++)
                out.writeByte(eventFlags[index]);

            for(int index = 0; index < eventCount; index++)
            {
                out.writeInt(bestTimes[index]);
                out.writeInt(lapTimes[index]);
                out.writeByte(eventRanks[index]);
                out.writeInt(maxSpeeds[index]);
                out.writeInt(maxGrips[index]);
            }
        }
        catch(Throwable throwable)
        {
            throw GameCanvas.<RuntimeException>sneakyThrow(throwable);
        }
    }

    // Merges records read from the stream, keeping the better value of each
    public final void mergeEventRecords(DataInputStream in)
    {
        try
        {
            // Parts bits from either side are kept.
            partsOwned |= in.readInt();
            partsEnabled |= in.readInt();
            // Every incoming record is read, even past the local event count, so the stream stays
            // aligned; only indexes below eventCount are merged.
            int recordCount = in.readInt();
            for(int index = 0; index < recordCount; index++)
            {
                byte flagValue = in.readByte();
                if(index < eventCount)
                    eventFlags[index] |= flagValue;
            }
            for(int index = 0; index < recordCount; index++)
            {
                int remoteBestTime = in.readInt();
                int remoteLapTime = in.readInt();
                byte remoteRank = in.readByte();
                int remoteMaxSpeed = in.readInt();
                int remoteMaxGrip = in.readInt();
                if(index < eventCount)
                {
                    // A time of 0 or less counts as no time, so a remote time replaces a local
                    // none, the lower time wins, and a remote none changes nothing.
                    if(remoteBestTime > 0 && (bestTimes[index] <= 0 || remoteBestTime < bestTimes[index]))
                        bestTimes[index] = remoteBestTime;
                    // Here a lap time of 0 counts as none, and the lower of two times wins.
                    if(remoteLapTime > 0 && (lapTimes[index] == 0 || remoteLapTime < lapTimes[index]))
                        lapTimes[index] = remoteLapTime;
                    // A local rank of 0 takes the incoming one; otherwise the higher rank wins, so
                    // local 2 and incoming 3 give 3.
                    if(eventRanks[index] == 0 || remoteRank > eventRanks[index])
                        eventRanks[index] = remoteRank;
                    // Speeds and grips keep the larger value.
                    if(maxSpeeds[index] < remoteMaxSpeed)
                        maxSpeeds[index] = remoteMaxSpeed;
                    if(maxGrips[index] < remoteMaxGrip)
                        maxGrips[index] = remoteMaxGrip;
                }
            }
        }
        catch(Throwable throwable)
        {
            throw GameCanvas.<RuntimeException>sneakyThrow(throwable);
        }
    }

    /**
     * Writes the unlock mask, the counter count as one byte (11) and the 11 counters, the layout
     * that loadUnlockCounters reads.
     */
    public final void saveUnlockCounters(DataOutputStream out)
    {
        try
        {
            out.writeInt(unlockMask);
            out.writeByte(11);
            for(int index = 0; index < 11; index++)
                out.writeInt(unlockCounters[index]);
        }
        catch(Throwable throwable)
        {
            throw GameCanvas.<RuntimeException>sneakyThrow(throwable);
        }
    }

    public final void loadUnlockCounters(DataInputStream in)
    {
        try
        {
            // Incoming unlock bits are added to the local ones.
            unlockMask |= in.readInt();
            byte counterTotal = in.readByte();
            // Counters past the local 11 are read and dropped; each local counter keeps the larger
            // value.
            for(int index = 0; index < counterTotal; index++)
            {
                int counterValue = in.readInt();
                if(index < 11 && unlockCounters[index] < counterValue)
                    unlockCounters[index] = counterValue;
            }
        }
        catch(Throwable throwable)
        {
            throw GameCanvas.<RuntimeException>sneakyThrow(throwable);
        }
    }

    public final int getLanguage()
    {
        return languageIndex;
    }

    public final void setLanguage(int index)
    {
        languageIndex = index;
        // The language is kept with the settings record.
        saveSettings();
    }

    /**
     * Reads stream 165 twice: the first pass reads only the category count to size the arrays, the
     * second reads per category a short id, a level count and, per level, a price and a
     * multiplier. The static tables are set only after the whole read succeeds; on failure they
     * keep their earlier values.
     */
    private void loadUpgrades()
    {
        try
        {
            DataInputStream countIn = new DataInputStream(resources.openStream(165));
            byte categoryTotal = countIn.readByte();
            countIn.close();
            System.gc();
            short[] categoryIds = new short[categoryTotal];
            int[][] prices = new int[categoryTotal][];
            int[][] multipliers = new int[categoryTotal][];
            DataInputStream in = new DataInputStream(resources.openStream(165));
            byte readTotal = in.readByte();
            for(int category = 0; category < readTotal; category++)
            {
                // Category ids are read to advance the stream and are not kept.
                categoryIds[category] = in.readShort();
                byte levelTotal = in.readByte();
                prices[category] = new int[levelTotal];
                multipliers[category] = new int[levelTotal];
                for(int level = 0; level < levelTotal; level++)
                {
                    prices[category][level] = in.readInt();
                    multipliers[category][level] = in.readInt();
                }
            }
            in.close();
            upgradePrices = prices;
            upgradeMultipliers = multipliers;
        }
        catch(Exception e) { }
    }

    public static byte getUpgradeLevel(int car, int category)
    {
        return upgradeLevels[car][category];
    }

    /**
     * The category's highest level.
     */
    public static int getUpgradeLevelCount(int category)
    {
        return upgradePrices[category].length;
    }

    /**
     * Raises a level by one unless that would pass the category's level count, then saves whether
     * or not it rose. With 3 levels, a car at level 3 stays at 3.
     */
    public final void incrementUpgrade(int car, int category)
    {
        byte newLevel;
        if((newLevel = (byte)(upgradeLevels[car][category] + 1)) <= upgradePrices[category].length)
        {
            // The cost of the new level comes off totalValue; level 1 uses price index 0.
            totalValue -= getUpgradeCost(car, category, newLevel);
            upgradeLevels[car][category] = newLevel;
        }
        saveProgress();
    }

    public final int getUpgradeCost(int car, int category, int level)
    {
        // level is 1-based. The price is scaled by the car's price factor through
        // MathUtil.multiply.
        return MathUtil.multiply(upgradePrices[category][level - 1], carPriceScales[car]);
    }

    /**
     * True when any of the three active slots holds booster 4; in stage 4 every such check is
     * false. The checks below follow the same pattern for boosters 2, 0, 5, 1 and 3.
     */
    public final boolean isBoost()
    {
        if(stage == 4)
            return false;
        if(activeBoosters[0] != 4 && activeBoosters[1] != 4 && activeBoosters[2] != 4)
            return false;
        return true;
    }

    /**
     * Booster 2 in any active slot, outside stage 4.
     */
    public final boolean isInGameRace()
    {
        if(stage == 4)
            return false;
        if(activeBoosters[0] != 2 && activeBoosters[1] != 2 && activeBoosters[2] != 2)
            return false;
        return true;
    }

    /**
     * Booster 0 in any active slot, outside stage 4.
     */
    public final boolean isInMenu()
    {
        if(stage == 4)
            return false;
        if(activeBoosters[0] != 0 && activeBoosters[1] != 0 && activeBoosters[2] != 0)
            return false;
        return true;
    }

    /**
     * Booster 5 in any active slot, outside stage 4.
     */
    public final boolean isRaceLocked()
    {
        if(stage == 4)
            return false;
        if(activeBoosters[0] != 5 && activeBoosters[1] != 5 && activeBoosters[2] != 5)
            return false;
        return true;
    }

    /**
     * Booster 1 in any active slot, outside stage 4.
     */
    public final boolean isTimed()
    {
        if(stage == 4)
            return false;
        if(activeBoosters[0] != 1 && activeBoosters[1] != 1 && activeBoosters[2] != 1)
            return false;
        return true;
    }

    /**
     * Booster 3 in any active slot, outside stage 4.
     */
    public final boolean isDrift()
    {
        if(stage == 4)
            return false;
        if(activeBoosters[0] != 3 && activeBoosters[1] != 3 && activeBoosters[2] != 3)
            return false;
        return true;
    }

    /**
     * Booster id in active slot 0 to 2, or -1.
     */
    public final int getActiveBooster(int index)
    {
        return activeBoosters[index];
    }

    /**
     * Booster 6 (berserk) is in an active slot.
     */
    public final boolean isBoostShielded()
    {
        if(stage == 4)
            return false;
        if(activeBoosters[0] != 6 && activeBoosters[1] != 6 && activeBoosters[2] != 6)
            return false;
        return true;
    }

    /**
     * The number of active booster slots that hold a booster.
     */
    public final int getBonusSlots()
    {
        int count = 0;
        for(int index = 0; index < 3; index++)
            if(activeBoosters[index] != -1)
                count++;

        return count;
    }

    /**
     * What a bump is worth with the ram booster (4) active, from the booster table (60.0 by
     * default); 0 without it. The event type is not used.
     */
    public final int getHitBonus(int eventType)
    {
        if(!isBoost())
            return 0;
        return ServerRequest.getBoosterValue(4, 2, 3932160);
    }

    /**
     * Prices each slotted booster through ServerRequest.getBoosterValue, with the menu price as
     * the default, and with updateBalance takes the total from cash. The slots always become
     * active, paid or not. Example: a balance of 1000 with boosters priced 100 and 300 slotted
     * leaves 600.
     */
    public final void commitSlots(boolean updateBalance)
    {
        int balanceRemaining = cashBalance;
        for(int index = 0; index < 3; index++)
        {
            int booster;
            if((booster = boosterSlots[index]) != -1)
                balanceRemaining -= ServerRequest.getBoosterValue(booster, 3, GameMenuScreen.boosterPrices[booster]);
        }
        if(updateBalance)
        {
            cashBalance = balanceRemaining;
            ServerRequest.markSettingsDirty();
            syncCashDisplay();
        }
        for(int index = 0; index < 3; index++)
            activeBoosters[index] = boosterSlots[index];
    }

    /**
     * Changes the chosen booster only; commitSlots charges and activates it.
     */
    public final void setSlot(int index, int booster)
    {
        boosterSlots[index] = booster;
    }

    /**
     * Checks the chosen slots, not the active ones.
     */
    public final boolean isSlotted(int booster)
    {
        int index = boosterSlots.length;
        while(--index >= 0)
            if(boosterSlots[index] == booster)
                return true;

        return false;
    }

    public final int getSlot(int index)
    {
        return boosterSlots[index];
    }

    public static boolean isSubtitlesOn()
    {
        return subtitlesOn;
    }

    public static boolean isMetric()
    {
        return metric;
    }

    public final void setSubtitles(boolean enabled)
    {
        subtitlesOn = enabled;
        saveSettings();
    }

    public final void setMetric(boolean enabled)
    {
        metric = enabled;
        saveSettings();
    }

    public static boolean isGarageOpened()
    {
        return garageOpened;
    }

    public final void markGarageOpened()
    {
        garageOpened = true;
        saveProgress();
    }

    public final void markNameSet()
    {
        nameEntered = true;
        saveProgress();
    }

    /**
     * Index 0 to 7, the bits of a byte.
     */
    public static boolean hasAchievement(int achievementIndex)
    {
        if((achievementBits & 1 << achievementIndex) != 0)
            return true;
        return false;
    }

    /**
     * Saves progress at once. An index of 8 or more sets no bit that survives in the byte.
     */
    public final void setAchievement(int achievementIndex)
    {
        achievementBits |= 1 << achievementIndex;
        saveProgress();
    }

    public static boolean isAdsEnabled()
    {
        return adsEnabled;
    }

    public static void setAdsEnabled(boolean enabled)
    {
        adsEnabled = enabled;
    }

    public static byte getLastCar()
    {
        return lastCar;
    }

    public static void setLastCar(byte carId)
    {
        lastCar = carId;
    }

    public static int getLapTime(int eventIndex)
    {
        return lapTimes[eventIndex];
    }

    /**
     * True when any event of that type has a lap time other than 0.
     */
    public final boolean hasLapTimeForType(int eventType)
    {
        int index = eventCount;
        while(--index >= 0)
            if(eventTypes[index] == eventType && lapTimes[index] != 0)
                return true;

        return false;
    }

    public static byte getEventRank(int eventIndex)
    {
        return eventRanks[eventIndex];
    }

    /**
     * Highest rank over all events; 0 when none is above 0.
     */
    public static int maxEventRank()
    {
        byte maxRank = 0;
        for(int index = eventRanks.length - 1; index >= 0; index--)
            if(eventRanks[index] > maxRank)
                maxRank = eventRanks[index];

        return maxRank;
    }

    /**
     * Shifts both histories one place, dropping the fifth entry, puts a 0 score with the given
     * modifier first and recomputes the radar values.
     */
    public final void pushRecentResult(byte mod)
    {
        System.arraycopy(recentScores, 0, recentScores, 1, 4);
        System.arraycopy(recentMods, 0, recentMods, 1, 4);
        recentScores[0] = 0;
        recentMods[0] = mod;
        recomputeStats();
    }

    /**
     * ORs the bits in and saves progress at once.
     */
    public final void addEventFlag(int eventIndex, byte flagMask)
    {
        eventFlags[eventIndex] |= flagMask;
        saveProgress();
    }

    public static byte getEventFlags(int eventIndex)
    {
        return eventFlags[eventIndex];
    }

    /**
     * Works on the selected event; a stored time of 0 or less is replaced by any new time. Nothing
     * is saved here.
     */
    public final void updateBestTime(int newTime)
    {
        int currentBestTime;
        if((currentBestTime = bestTimes[selectedEvent]) <= 0 || newTime < currentBestTime)
            bestTimes[selectedEvent] = newTime;
    }

    /**
     * Records the old time in previousBest; a stored 0 is replaced by any time. Beating an
     * existing time tries flag 65536, except in events of type 2.
     */
    public final void updateLapTime(int newTime)
    {
        int currentBestTime = lapTimes[selectedEvent];
        previousBest = lapTimes[selectedEvent];
        if(currentBestTime == 0 || newTime < currentBestTime)
        {
            lapTimes[selectedEvent] = newTime;
            if(newTime < currentBestTime && currentBestTime != 0 && eventTypes[selectedEvent] != 2)
                tryAchievement(65536, -1);
        }
    }

    /**
     * Keeps the largest speed for the selected event.
     */
    public final void updateMaxSpeed(int speed)
    {
        if(maxSpeeds[selectedEvent] < speed)
            maxSpeeds[selectedEvent] = speed;
    }

    public final void updateMaxGrip(int grip)
    {
        if(maxGrips[selectedEvent] < grip)
            maxGrips[selectedEvent] = grip;
    }

    public final void setStatValue(int value)
    {
        statValue = value;
    }

    /**
     * A rank replaces the stored one when it is higher or when none (0) is stored, and
     * previousRank keeps the old one. Gold (3) tries flag 1 and, in race mode, flags 4194304 and
     * 524288, otherwise 4096 and 2048. Any rank but -1 tries flag 2, and a type 2 event that
     * already had a rank tries 65536.
     */
    public final void setEventRank(byte rank)
    {
        byte currentRank = eventRanks[selectedEvent];
        previousRank = eventRanks[selectedEvent];
        // -1 can replace only a 0, since -1 is never higher than a stored rank above 0.
        if(currentRank == 0 || rank > currentRank)
        {
            eventRanks[selectedEvent] = rank;
            if(rank == 3)
            {
                tryAchievement(1, -1);
                if(raceMode)
                {
                    tryAchievement(4194304, -1);
                    tryAchievement(524288, -1);
                }
                else
                {
                    tryAchievement(4096, -1);
                    tryAchievement(2048, -1);
                }
            }
            if(rank != -1)
            {
                tryAchievement(2, -1);
                if(eventTypes[selectedEvent] == 2 && currentRank != 0)
                    tryAchievement(65536, -1);
            }
        }
    }

    public final void setRewardTier(byte tier)
    {
        rewardTier = tier;
    }

    public final void setScore(int best)
    {
        previousBest = best;
    }

    /**
     * Keeps the replay as the ghost of the slot; null clears the slot.
     */
    public final void attachReplay(int slot, Replay replay)
    {
        ghosts[slot] = replay;
    }

    public final void clearGhosts()
    {
        for(int index = 0; index < ghosts.length; index++)
            ghosts[index] = null;

    }

    /**
     * Takes the price from cash, appends the car to ownedCars, removes it from unownedCars, makes
     * it lastCar and queues it for nextMessage. recentCars holds 4, so at most four purchases may
     * wait between nextMessage reads.
     */
    public final void buyCar(byte carId)
    {
        cashBalance -= getCarPrice(carId);
        ServerRequest.markSettingsDirty();
        appendCarId(ownedCars, carId);
        removeCarId(unownedCars, carId);
        ownedCount++;
        lastCar = carId;
        recentCars[recentCount] = carId;
        recentCount++;
        tryAchievement(256, -1);
        tryAchievement(32, -1);
    }

    /**
     * Half of the car price plus, per category, the price of the level reached (not the sum of all
     * levels), scaled as in getUpgradeCost. Example: price 10000 and a level-2 upgrade costing
     * 3000 after scaling give 13000 >> 1 = 6500.
     */
    public final int getResaleValue(byte carId)
    {
        int priceScale = carPriceScales[carId];
        int value = getCarPrice(carId);
        for(int category = 0; category < 4; category++)
        {
            byte level;
            if((level = upgradeLevels[carId][category]) > 0)
                value += MathUtil.multiply(upgradePrices[category][level - 1], priceScale);
        }
        return value >> 1;
    }

    /**
     * Key sequence 2 makes every car count as owned.
     */
    public final boolean hasCar(byte carId)
    {
        if(unlocked[2])
            return true;
        for(int slot = 0; slot < ownedCars.length; slot++)
            if(ownedCars[slot] == carId)
                return true;

        return false;
    }

    public static byte[] getOwnedCars()
    {
        return ownedCars;
    }

    public static byte getOwnedCount()
    {
        return ownedCount;
    }

    public static void setOwnedCount(byte count)
    {
        ownedCount = count;
    }

    public static byte getFirstCar()
    {
        return ownedCars[0];
    }

    public static byte[] getUnownedCars()
    {
        return unownedCars;
    }

    public final byte[] getCarIndexList()
    {
        return carIndexList;
    }

    /**
     * Writes the id into the first -1 entry, so the list needs a free entry.
     */
    public static void appendCarId(byte[] carList, byte carId)
    {
        int slot;
        for(slot = 0; carList[slot] != -1 && slot < carList.length; slot++);
        carList[slot] = carId;
    }

    /**
     * Finds the first entry equal to carId among the first carCount entries, shifts the rest left
     * one place and puts -1 last; an absent id changes nothing. Example: [0, 3, 5, -1] without 3
     * gives [0, 5, -1, -1]. ownedCars and unownedCars are both carCount long, so the shift bound
     * fits either list.
     */
    public final void removeCarId(byte[] carList, byte carId)
    {
        int carCount = carNameIds.length;
        int removeIndex = -1;
        for(int index = 0; index < carCount; index++)
            if(carList[index] == carId)
            {
                removeIndex = index;
                break;
            }

        if(removeIndex >= 0)
        {
            for(int index = removeIndex; index < ownedCars.length - 1; index++)
                carList[index] = carList[index + 1];

            carList[carCount - 1] = -1;
        }
    }

    public final byte getSelectedLevel()
    {
        return selectedLevel;
    }

    /**
     * Reads stream 163 twice, once for the count and once for each track's type byte, name id
     * short, class byte and an int that is read and not kept. The tables are set only after a full
     * read.
     */
    private void loadTracks()
    {
        try
        {
            DataInputStream countIn = new DataInputStream(resources.openStream(163));
            trackCount = countIn.readByte();
            countIn.close();
            System.gc();
            byte[] types = new byte[trackCount];
            short[] nameIds = new short[trackCount];
            byte[] classes = new byte[trackCount];
            int[] trackValues = new int[trackCount];
            DataInputStream in = new DataInputStream(resources.openStream(163));
            in.readByte();
            for(int index = 0; index < trackCount; index++)
            {
                types[index] = in.readByte();
                nameIds[index] = in.readShort();
                classes[index] = in.readByte();
                trackValues[index] = in.readInt();
            }
            in.close();
            trackTypes = types;
            trackNameIds = nameIds;
            trackClasses = classes;
        }
        catch(IOException e) { }
    }

    public final int getSelectedTrack()
    {
        return selectedTrack;
    }

    public final byte getTrackType()
    {
        return trackTypes[selectedTrack];
    }

    public final short getTrackNameId()
    {
        return trackNameIds[selectedTrack];
    }

    public final byte getTrackClass(int index)
    {
        return trackClasses[index];
    }

    /**
     * 1 when the track is driven backwards (bit 2 of its class byte).
     */
    public final int getMirrorFlag(int index)
    {
        return trackClasses[index] >> 2 & 1;
    }

    /**
     * 1 when the track is mirrored left to right (bit 3 of its class byte).
     */
    public final int getFlipFlag(int index)
    {
        return trackClasses[index] >> 3 & 1;
    }

    /**
     * Appends 17 cells, of which percent × 17 / 100 are filled, rounded down: 50 gives 8 filled
     * and 9 open, 100 gives 17 filled. Output is appended to, not cleared.
     */
    public static TextBuffer appendTierBar(int percent, TextBuffer output)
    {
        int filledBars = percent * 17 / 100;
        for(int index = 0; index < filledBars; index++)
            output.append(barFillText);

        for(int index = filledBars; index < 17; index++)
            output.append(barOpenText);

        return output;
    }

    /**
     * Layout per tier: four ints, a stage count byte, then per stage three ints and a byte kept as
     * the fourth value. The stream is read once, since the count is its first byte.
     */
    private void loadTiers()
    {
        try
        {
            DataInputStream in = new DataInputStream(resources.openStream(158));
            byte tierTotal = in.readByte();
            int[][] rows = new int[tierTotal][4];
            int[][][] stages = new int[tierTotal][][];
            for(byte tier = 0; tier < tierTotal; tier++)
            {
                rows[tier][0] = in.readInt();
                rows[tier][1] = in.readInt();
                rows[tier][2] = in.readInt();
                rows[tier][3] = in.readInt();
                byte stageTotal = in.readByte();
                stages[tier] = new int[stageTotal][4];
                for(byte stageIndex = 0; stageIndex < stageTotal; stageIndex++)
                {
                    stages[tier][stageIndex][0] = in.readInt();
                    stages[tier][stageIndex][1] = in.readInt();
                    stages[tier][stageIndex][2] = in.readInt();
                    stages[tier][stageIndex][3] = in.readByte();
                }
            }
            in.close();
            tierRows = rows;
            tierStages = stages;
        }
        catch(IOException e) { }
    }

    public final int[] getTierRow(int index)
    {
        return tierRows[index];
    }

    public final int[][] getTierStages(int index)
    {
        return tierStages[index];
    }

    /**
     * Reads stream 19 once: the car count as an unsigned byte, then each car's record in a fixed
     * order. The tables are set only after every car has been read. The car code and the two
     * values before the gear count are read to advance the stream and then dropped.
     */
    private void loadCars()
    {
        try
        {
            DataInputStream in = new DataInputStream(resources.openStream(19));
            int carTotal = in.readUnsignedByte();
            System.gc();
            byte[] indexList = new byte[carTotal];
            short[] carCodes = new short[carTotal];
            short[] nameIds = new short[carTotal];
            int[] speedBase = new int[carTotal];
            int[] accelBase = new int[carTotal];
            short[] gripA = new short[carTotal];
            short[] gripB = new short[carTotal];
            short[] driveA = new short[carTotal];
            short[] driveB = new short[carTotal];
            short[][] curveA = new short[carTotal][];
            short[][] curveB = new short[carTotal][];
            short[] tireA = new short[carTotal];
            short[] tireB = new short[carTotal];
            int[] prices = new int[carTotal];
            int[] priceScales = new int[carTotal];
            int[] flagBits = new int[carTotal];
            int[][] bounds = new int[carTotal][];
            int[] heights = new int[carTotal];
            int[] widths = new int[carTotal];
            int[] topSpeeds = new int[carTotal];
            int[] handlings = new int[carTotal];
            int[] brakings = new int[carTotal];
            int[] accelerations = new int[carTotal];
            int[] extraValues = new int[carTotal];
            short[] extraIds = new short[carTotal];
            byte[] gearCounts = new byte[carTotal];
            int[][] gearSpeedTable = new int[carTotal][];
            int[][] gearOffsetTable = new int[carTotal][];
            int[][] gearRatioTable = new int[carTotal][];
            for(int car = 0; car < carTotal; car++)
            {
                indexList[car] = (byte)car;
                carCodes[car] = in.readShort();
                nameIds[car] = in.readShort();
                speedBase[car] = in.readInt();
                accelBase[car] = in.readInt();
                gripA[car] = in.readShort();
                gripB[car] = in.readShort();
                driveA[car] = in.readShort();
                driveB[car] = in.readShort();
                short[] curveValuesA = new short[9];
                for(int index = 0; index < 9; index++)
                    curveValuesA[index] = in.readShort();

                curveA[car] = curveValuesA;
                short[] curveValuesB = new short[9];
                for(int index = 0; index < 9; index++)
                    curveValuesB[index] = in.readShort();

                curveB[car] = curveValuesB;
                tireA[car] = in.readShort();
                tireB[car] = in.readShort();
                prices[car] = in.readInt();
                priceScales[car] = in.readInt();
                flagBits[car] = in.readInt();
                int[] boundValues = new int[4];
                for(int index = 0; index < 4; index++)
                    boundValues[index] = MathUtil.multiply(in.readInt(), 78643);

                bounds[car] = boundValues;
                heights[car] = boundValues[3] - boundValues[1];
                // Width comes from bounds 0 and 2 and height from bounds 1 and 3, both after
                // scaling.
                widths[car] = boundValues[2] - boundValues[0];
                topSpeeds[car] = in.readInt();
                handlings[car] = in.readInt();
                // Braking is stored doubled.
                brakings[car] = 2 * in.readInt();
                accelerations[car] = in.readInt();
                extraValues[car] = in.readInt();
                extraIds[car] = in.readShort();
                byte gearTotal = in.readByte();
                gearCounts[car] = gearTotal;
                gearSpeedTable[car] = new int[gearTotal];
                gearOffsetTable[car] = new int[gearTotal];
                gearRatioTable[car] = new int[gearTotal];
                for(int gear = 0; gear < gearTotal; gear++)
                {
                    gearSpeedTable[car][gear] = in.readInt();
                    // Ratios are shifted left 12 bits, that is multiplied by 4096, as they are
                    // read.
                    gearRatioTable[car][gear] = in.readInt() << 12;
                    // Gear 0 has offset 0; each later gear's offset is the previous gear's ratio
                    // multiplied by 54613 through MathUtil.multiply.
                    if(gear == 0)
                        gearOffsetTable[car][gear] = 0;
                    else
                        gearOffsetTable[car][gear] = MathUtil.multiply(gearRatioTable[car][gear - 1], 54613);
                }
            }
            in.close();
            carIndexList = indexList;
            carNameIds = nameIds;
            carSpeedBase = speedBase;
            carAccelBase = accelBase;
            carGripA = gripA;
            carGripB = gripB;
            carDriveA = driveA;
            carDriveB = driveB;
            carCurveA = curveA;
            carCurveB = curveB;
            carTireA = tireA;
            carTireB = tireB;
            carPrices = prices;
            carPriceScales = priceScales;
            carFlagBits = flagBits;
            carBounds = bounds;
            carHeights = heights;
            carWidths = widths;
            carTopSpeeds = topSpeeds;
            carHandling = handlings;
            carBraking = brakings;
            carAcceleration = accelerations;
            carGearCounts = gearCounts;
            carGearSpeeds = gearSpeedTable;
            carGearOffsets = gearOffsetTable;
            carGearRatios = gearRatioTable;
        }
        catch(Exception e) { }
    }

    public final int getCarCount()
    {
        return carNameIds.length;
    }

    public final short getCarNameId(int index)
    {
        return carNameIds[index];
    }

    /**
     * Scans from index 0 and returns the first event whose type is not 7 and which is special
     * exactly when raceMode is on. remaining starts at 0 and drops below 0 on the first match,
     * which ends the loop.
     */
    public final int findFirstEvent()
    {
        int remaining = 0;
        int index = -1;
        while(remaining >= 0)
        {
            index++;
            if(index >= eventCount)
                index = 0;
            if(eventTypes[index] != 7 && (raceMode && isSpecialEvent(index) || !raceMode && !isSpecialEvent(index)))
                remaining--;
        }
        return index;
    }

    /**
     * ServerRequest.getCarValue with key 4, the table price as default; top speed, handling,
     * braking and acceleration use keys 0 to 3.
     */
    public final int getCarPrice(int car)
    {
        return ServerRequest.getCarValue(car, 4, carPrices[car]);
    }

    /**
     * Counts cars whose flag word has bit 1.
     */
    public final int countFlaggedCars()
    {
        int countFlagged = 0;
        for(int car = 0; car < carFlagBits.length; car++)
            if(hasCarFlag(car, 1))
                countFlagged++;

        return countFlagged;
    }

    private boolean hasCarFlag(int car, int flagMask)
    {
        if((carFlagBits[car] & flagMask) != 0)
            return true;
        return false;
    }

    /**
     * Hands out the four picks in turn, starting over after the fourth.
     */
    public final int nextShuffled()
    {
        shuffleIndex %= shuffleOrder.length;
        return shuffleOrder[shuffleIndex++];
    }

    public static int[] getShuffleOrder()
    {
        return shuffleOrder;
    }

    /**
     * Picks four cars with flag bit 8 at random: their indexes are swapped at 128 random position
     * pairs and the first four taken, so at least four such cars must exist.
     */
    public final void shuffleCars()
    {
        shuffleOrder = new int[4];
        int carCount = carNameIds.length;
        int flaggedCount = 0;
        for(int car = 0; car < carCount; car++)
            if(hasCarFlag(car, 8))
                flaggedCount++;

        int[] flaggedBuffer = new int[flaggedCount];
        int fillIndex = 0;
        for(int car = 0; car < carCount; car++)
            if(hasCarFlag(car, 8))
            {
                flaggedBuffer[fillIndex] = car;
                fillIndex++;
            }

        for(int swapPass = 0; swapPass < 128; swapPass++)
        {
            int leftIndex = randomInRange(0, flaggedBuffer.length - 1);
            int rightIndex = randomInRange(0, flaggedBuffer.length - 1);
            if(leftIndex != rightIndex)
            {
                int leftValue = flaggedBuffer[leftIndex];
                flaggedBuffer[leftIndex] = flaggedBuffer[rightIndex];
                flaggedBuffer[rightIndex] = leftValue;
            }
        }

        for(int orderIndex = 0; orderIndex < shuffleOrder.length; orderIndex++)
            shuffleOrder[orderIndex] = flaggedBuffer[orderIndex];
    }

    public final short getGripA(int index)
    {
        return carGripA[index];
    }

    public final short getGripB(int index)
    {
        return carGripB[index];
    }

    /**
     * Text id for a unit type, chosen by the metric setting where the type has two; other types
     * give -1.
     */
    public static short getUnitTextId(int unitType, boolean metricEnabled)
    {
        switch(unitType)
        {
        case 11:
        case 13:
            if(metricEnabled)
                return 326;
            return 325;

        case 12:
        case 14:
            if(metricEnabled)
                return 328;
            return 327;

        case 21:
            return 323;

        case 23:
            if(metricEnabled)
                return 322;
            return 321;

        case 24:
            return 324;

        default:
            return -1;
        }
    }

    /**
     * In race mode every car reports car 8's value.
     */
    public final short getDriveA(int index)
    {
        if(raceMode)
            return carDriveA[8];
        return carDriveA[index];
    }

    public final short getDriveB(int index)
    {
        if(raceMode)
            return carDriveB[8];
        return carDriveB[index];
    }

    public final short[] getCurveA(int index)
    {
        return carCurveA[index];
    }

    /**
     * A 14-bit left shift in a long: a stored 3 gives 49152.
     */
    public final long getSpeedBase(int index)
    {
        return (long)carSpeedBase[index] << 14;
    }

    public final long getAccelBase(int index)
    {
        return (long)carAccelBase[index] << 14;
    }

    public final short[] getCurveB(int index)
    {
        return carCurveB[index];
    }

    public final short getTireA(int index)
    {
        return carTireA[index];
    }

    public final short getTireB(int index)
    {
        return carTireB[index];
    }

    public final int[] getBounds(int index)
    {
        return carBounds[index];
    }

    public final int getCarWidth(int index)
    {
        return carWidths[index];
    }

    public final int getCarHeight(int index)
    {
        return carHeights[index];
    }

    public final int getCarTopSpeed(int index)
    {
        return ServerRequest.getCarValue(index, 0, carTopSpeeds[index]);
    }

    public final int getCarHandling(int index)
    {
        return ServerRequest.getCarValue(index, 1, carHandling[index]);
    }

    public final int getCarBraking(int index)
    {
        return ServerRequest.getCarValue(index, 2, carBraking[index]);
    }

    public final int getCarAcceleration(int index)
    {
        return ServerRequest.getCarValue(index, 3, carAcceleration[index]);
    }

    /**
     * The car's class: bits 4 to 7 of its flag word in /cars.bin.
     */
    public static int getCarClass(int index)
    {
        return instance.carFlagBits[index] >> 4 & 15;
    }

    /**
     * The car's rating: bits 8 to 15 of its flag word in /cars.bin.
     */
    public static int getCarRating(int index)
    {
        return instance.carFlagBits[index] >> 8 & 255;
    }

    /**
     * The resourceTable bits of a car met in a race: the odd bit of a car of the game (cars 0
     * to 8, two bits each from bit 14), both bits (rear and front view) of a traffic car.
     */
    public final long featureBit(int index)
    {
        if(index < 9)
            return 1L << 15 + 2 * index;
        return 3L << 14 + 2 * index;
    }

    /**
     * The resourceTable bits of the car the player drives: both of its bits.
     */
    public final long featureMask(int index)
    {
        return 3L << 14 + 2 * index;
    }

    public final byte getSelectedGearCount()
    {
        return getGearCount(carIndex);
    }

    /**
     * The table gear count, passed through ServerRequest.getGearCount.
     */
    public final byte getGearCount(int index)
    {
        return ServerRequest.getGearCount(index, carGearCounts[index]);
    }

    public final int[] getGearSpeeds(int index)
    {
        return carGearSpeeds[index];
    }

    public final int[] getGearOffsets(int index)
    {
        return ServerRequest.getGearOffsets(index, carGearOffsets[index]);
    }

    public final int[] getGearRatios(int index)
    {
        return ServerRequest.getGearRatios(index, carGearRatios[index]);
    }

    public final int getGearRatio(int index, byte gear)
    {
        return ServerRequest.getGearRatio(index, gear, carGearRatios[index][gear]);
    }

    /**
     * Reads stream 129 twice, first for the count. Unlike the other loaders, the arrays are
     * assigned as they are allocated, so a failed read leaves them partly filled. Layout per
     * entry: short, byte, short, int.
     */
    private void loadEffects()
    {
        try
        {
            DataInputStream countIn = new DataInputStream(resources.openStream(129));
            byte effectTotal = countIn.readByte();
            countIn.close();
            System.gc();
            effectIds = new short[effectTotal];
            effectTypes = new short[effectTotal];
            effectValues = new short[effectTotal];
            effectDurations = new int[effectTotal];
            DataInputStream in = new DataInputStream(resources.openStream(129));
            byte readTotal = in.readByte();
            for(int index = 0; index < readTotal; index++)
            {
                // The type is read as a byte and kept in a short array.
                effectIds[index] = in.readShort();
                effectTypes[index] = in.readByte();
                effectValues[index] = in.readShort();
                effectDurations[index] = in.readInt();
            }
            in.close();
        }
        catch(Exception e) { }
    }

    public final int getEffectType(int index)
    {
        return effectTypes[index];
    }

    public final int getEffectValue(int index)
    {
        return effectValues[index];
    }

    public final int getEffectDuration(int index)
    {
        return effectDurations[index];
    }

    /**
     * How a track marker of the kind is placed: bit 16 means it puts no body on the track.
     */
    public final int getTileFlags(int index)
    {
        return effectIds[index];
    }

    /**
     * Points for smashing an object of the type: an eighth of its mass.
     */
    public final int getHitScore(int index)
    {
        return effectValues[index] >> 3;
    }

    /**
     * The share of its speed (16.16) a car loses on an object of the type: its mass in 1/256.
     */
    public final int getCollisionFactor(int index)
    {
        return effectValues[index] << 8;
    }

    public final int getCarIndex()
    {
        return carIndex;
    }

    public final void setCarIndex(int index)
    {
        carIndex = index;
    }

    public final boolean isRaceMode()
    {
        return raceMode;
    }

    public final void setRaceMode(boolean flag)
    {
        raceMode = flag;
    }

    /**
     * Reads stream 97 twice, first for the count, which becomes eventCount at once. Each event
     * record is a fixed sequence of fields read in this exact order, so the data and this code
     * must change together. In the stream the obstacle byte comes before the shortcut byte.
     */
    private void loadEvents()
    {
        try
        {
            DataInputStream countIn = new DataInputStream(resources.openStream(97));
            byte total = countIn.readByte();
            eventCount = total;
            countIn.close();
            System.gc();
            eventRegions = new byte[total];
            eventStages = new byte[total];
            eventMaxCarClasses = new byte[total];
            eventTypes = new byte[total];
            eventTracks = new byte[total];
            eventLaps = new byte[total];
            eventOpponentCounts = new byte[total];
            eventMinCarRatings = new byte[total];
            eventNameIds = new short[total];
            eventLevels = new byte[total];
            eventDistances = new int[total];
            rewardGold = new int[total];
            rewardSilver = new int[total];
            rewardBronze = new int[total];
            eventUnlockCosts = new int[total];
            eventTraffic = new int[total];
            eventPolice = new int[total];
            eventDuration = new int[total];
            eventStartGrid = new byte[total];
            eventOpponentLevels = new byte[total];
            eventShortcuts = new byte[total];
            eventObstacles = new byte[total];
            eventWeatherTypes = new byte[total];
            eventTimesOfDay = new byte[total];
            eventOpponents = new int[total][];
            eventTargets = new int[total][3];
            eventLengths = new int[total];
            eventLapCounts = new int[total];
            eventTimeLimits = new int[total];
            rivalFirst = new int[total];
            rivalSecond = new int[total];
            rivalThird = new int[total];
            rivalFourth = new int[total];
            startOffsets = new int[total];
            finishOffsets = new int[total];
            eventMusic = new int[total];
            eventSky = new int[total];
            eventLighting = new int[total];
            eventSeeds = new int[total];
            eventPaths = new short[total][][][];
            DataInputStream in = new DataInputStream(resources.openStream(97));
            in.readByte();
            for(int index = 0; index < total; index++)
            {
                eventRegions[index] = in.readByte();
                eventStages[index] = in.readByte();
                eventMaxCarClasses[index] = in.readByte();
                eventTypes[index] = in.readByte();
                // The track is stored in the stream as a short and kept as a byte.
                eventTracks[index] = (byte)in.readShort();
                eventNameIds[index] = in.readShort();
                eventLaps[index] = in.readByte();
                eventOpponentCounts[index] = in.readByte();
                eventMinCarRatings[index] = in.readByte();
                eventLevels[index] = in.readByte();
                eventDistances[index] = in.readInt();
                rewardGold[index] = in.readInt();
                rewardSilver[index] = in.readInt();
                rewardBronze[index] = in.readInt();
                eventUnlockCosts[index] = in.readInt();
                eventTraffic[index] = in.readInt();
                eventPolice[index] = in.readInt();
                eventDuration[index] = in.readInt();
                eventStartGrid[index] = in.readByte();
                eventOpponentLevels[index] = in.readByte();
                eventObstacles[index] = in.readByte();
                eventShortcuts[index] = in.readByte();
                eventWeatherTypes[index] = in.readByte();
                eventTimesOfDay[index] = in.readByte();
                for(int target = 0; target < 3; target++)
                    eventTargets[index][target] = in.readInt();

                eventLengths[index] = in.readInt();
                eventLapCounts[index] = in.readInt();
                eventTimeLimits[index] = in.readInt();
                startOffsets[index] = in.readInt();
                finishOffsets[index] = in.readInt();
                rivalFirst[index] = in.readInt();
                rivalSecond[index] = in.readInt();
                rivalThird[index] = in.readInt();
                rivalFourth[index] = in.readInt();
                eventMusic[index] = in.readShort();
                eventSky[index] = in.readShort();
                eventLighting[index] = in.readShort();
                eventSeeds[index] = in.readInt();
                // Five empty path slots per event; nothing is read into them.
                eventPaths[index] = new short[5][][];
                // One byte is skipped before the opponent count.
                in.readByte();
                byte opponentTotal = in.readByte();
                eventOpponents[index] = new int[opponentTotal];
                for(int opponent = 0; opponent < opponentTotal; opponent++)
                    eventOpponents[index][opponent] = in.readShort();
            }
            in.close();
        }
        catch(Exception e) { }
    }

    public final short getEventNameId(int index)
    {
        return eventNameIds[index];
    }

    public final int getEventCount()
    {
        return eventCount;
    }

    public final byte getEventType(int index)
    {
        return eventTypes[index];
    }

    /**
     * Types 0 to 6 map to texts 279 to 285; any other type maps to text 41.
     */
    public static short getEventTypeTextId(int eventType)
    {
        switch(eventType)
        {
        case 0:
            return 279;

        case 1:
            return 280;

        case 2:
            return 281;

        case 3:
            return 282;

        case 4:
            return 283;

        case 5:
            return 284;

        case 6:
            return 285;

        default:
            return 41;
        }
    }

    public final byte getEventLaps(int index)
    {
        return eventLaps[index];
    }

    public final byte getEventOpponentCount(int index)
    {
        return eventOpponentCounts[index];
    }

    /**
     * In stage 4 the level comes from ServerRequest instead of the table.
     */
    private byte getEventLevel(int index)
    {
        if(isStage4())
            return ServerRequest.getLevel();
        return eventLevels[index];
    }

    /**
     * Metric values are returned as they are. Otherwise kilometres become miles: they are divided
     * by 105447/65536 (about 1.609) in 16.16.
     */
    public static int toDisplayUnits(int value)
    {
        if(metric)
            return value;
        return MathUtil.divide(value, 105447);
    }

    private int getEventDistance(int index)
    {
        return toDisplayUnits(eventDistances[index]);
    }

    /**
     * Tiers 1, 2 and 3 use ServerRequest keys 2, 1 and 0, with the bronze, silver and gold tables
     * as defaults; other tiers give 0. Events past index 24 use the fixed defaults 150, 450 and
     * 1500 instead of the tables.
     */
    public final int getEventReward(int index, int tier)
    {
        if(index > 24)
        {
            switch(tier)
            {
            case 1:
                return ServerRequest.getEventValue(index, 2, 150);

            case 2:
                return ServerRequest.getEventValue(index, 1, 450);

            case 3:
                return ServerRequest.getEventValue(index, 0, 1500);

            default:
                return 0;
            }
        }
        switch(tier)
        {
        case 1:
            return ServerRequest.getEventValue(index, 2, rewardBronze[index]);

        case 2:
            return ServerRequest.getEventValue(index, 1, rewardSilver[index]);

        case 3:
            return ServerRequest.getEventValue(index, 0, rewardGold[index]);

        default:
            return 0;
        }
    }

    /**
     * ServerRequest key 3, with the table cost as default.
     */
    public final int getUnlockCost(int index)
    {
        return ServerRequest.getEventValue(index, 3, eventUnlockCosts[index]);
    }

    public final int[] getEventTargets(int index)
    {
        return eventTargets[index];
    }

    public final int getEventLength(int index)
    {
        return eventLengths[index];
    }

    public final int getEventLapCount(int index)
    {
        return eventLapCounts[index];
    }

    /**
     * In stage 4 the limit comes from ServerRequest.getCarClass instead of the table.
     */
    public final int getEventTimeLimit(int index)
    {
        if(isStage4())
            return ServerRequest.getCarClass();
        return eventTimeLimits[index];
    }

    /**
     * Values are stored one higher, so a stored 0 comes back as -1.
     */
    public final int getRivalFirst(int index)
    {
        return rivalFirst[index] - 1;
    }

    public final int getRivalSecond(int index)
    {
        return rivalSecond[index] - 1;
    }

    public final int getRivalThird(int index)
    {
        return rivalThird[index] - 1;
    }

    public final int getRivalFourth(int index)
    {
        return rivalFourth[index] - 1;
    }

    public final int getStartOffset(int index)
    {
        return startOffsets[index];
    }

    public final int getFinishOffset(int index)
    {
        return finishOffsets[index];
    }

    public final byte getSelectedEventType()
    {
        return eventTypes[selectedEvent];
    }

    /**
     * Types 5 and 6 are the special ones.
     */
    public final boolean isSpecialEvent(int index)
    {
        byte eventType;
        if((eventType = eventTypes[index]) != 5 && eventType != 6)
            return false;
        return true;
    }

    /**
     * In race mode the table value goes through MathUtil.multiply with 0.
     */
    public final int getTraffic()
    {
        if(raceMode)
            return MathUtil.multiply(eventTraffic[selectedEvent], 0);
        return eventTraffic[selectedEvent];
    }

    public final int getPolice()
    {
        if(raceMode)
            return MathUtil.multiply(eventPolice[selectedEvent], 0);
        return eventPolice[selectedEvent];
    }

    public final int getDuration()
    {
        return eventDuration[selectedEvent];
    }

    public final int getOpponentLevel()
    {
        return eventOpponentLevels[selectedEvent];
    }

    /**
     * 0 in race mode; getResource reads the same table without that rule.
     */
    public final int getShortcuts()
    {
        if(raceMode)
            return 0;
        return eventShortcuts[selectedEvent];
    }

    public final int getObstacles()
    {
        if(raceMode)
            return 0;
        return eventObstacles[selectedEvent];
    }

    public final int getWeatherType()
    {
        return eventWeatherTypes[selectedEvent];
    }

    public final int getTimeOfDay()
    {
        return eventTimesOfDay[selectedEvent];
    }

    public final int[] getOpponents()
    {
        if(raceMode)
            return raceOpponents;
        return eventOpponents[selectedEvent];
    }

    /**
     * The pace (16.16 share of its top speed) of the event's strongest rival: its seed.
     */
    public final int getSeedLimit()
    {
        return eventSeeds[selectedEvent];
    }

    /**
     * The pace of its weakest rival: 0.9 of the strongest one's.
     */
    public final int getSeedBase()
    {
        return MathUtil.multiply(eventSeeds[selectedEvent], 58982);
    }

    /**
     * The spike strips the cop player carries: the event's shortcut count, race mode or not.
     */
    public final int getResource()
    {
        return eventShortcuts[selectedEvent];
    }

    /**
     * The roadblocks the cop player carries: the event's obstacle count, race mode or not.
     */
    public final int getResourceMax()
    {
        return eventObstacles[selectedEvent];
    }

    /**
     * The lateral range a suspect car drives in.
     */
    public final int getMinLane()
    {
        return -45875;
    }

    public final int getMaxLane()
    {
        return 45875;
    }

    /**
     * How fast (per second) the bust gauge fills at a pursuit level: 2.0 a level; 0 for level 0,
     * for which the race screen has its own rates.
     */
    public final int speedFor(int level)
    {
        return level * 131072;
    }

    /**
     * The highest car class the event allows.
     */
    public final int getMaxCarClass()
    {
        return eventMaxCarClasses[selectedEvent];
    }

    /**
     * The lowest car rating the event allows.
     */
    public final int getMinCarRating()
    {
        return eventMinCarRatings[selectedEvent];
    }

    /**
     * Another race of a series follows. No event is part of a series: each is one race, and its
     * results follow it.
     */
    public final boolean hasNextRace()
    {
        return false;
    }

    // In race mode the player's own car is replaced by a random other opponent
    public final void prepareOpponents()
    {
        raceOpponents = copyInts(eventOpponents[selectedEvent]);
        if(!raceMode)
            return;
        int otherCount = raceOpponents.length;
        for(int index = 0; index < raceOpponents.length; index++)
            if(raceOpponents[index] == carIndex)
                otherCount--;

        int[] otherCars = new int[otherCount];
        for(int index = 0; index < raceOpponents.length; index++)
            if(raceOpponents[index] != carIndex)
            {
                // otherCars is filled from its end by counting otherCount back down. Example: [3,
                // 5, 7] with car 5 gives otherCars [7, 3], and the 5 is replaced by 3 or 7.
                otherCount--;
                otherCars[otherCount] = raceOpponents[index];
            }

        for(int index = 0; index < raceOpponents.length; index++)
            if(raceOpponents[index] == carIndex)
                raceOpponents[index] = otherCars[randomInRange(0, otherCars.length - 1)];
    }

    /**
     * Sets the stage and the event, then recomputes the car for them, so carIndex should be set
     * first.
     */
    public final void selectEvent(int newStage, int index)
    {
        stage = newStage;
        selectedEvent = (byte)index;
        recalcCar();
    }

    /**
     * Starts from the table values with ServerRequest overrides and copies the gear arrays. In
     * stage 3 the car's upgrade levels apply: category 2 scales top speed and handling, 1 the gear
     * speeds and 0 the gear ratios, while 3 gives the weight. Braking and acceleration are never
     * scaled. Outside stage 3 the weight is category 3's level-1 factor, whatever the car's level.
     */
    public final void recalcCar()
    {
        topSpeed = getCarTopSpeed(carIndex);
        handling = ServerRequest.getCarValue(carIndex, 1, carHandling[carIndex]);
        braking = ServerRequest.getCarValue(carIndex, 2, carBraking[carIndex]);
        acceleration = ServerRequest.getCarValue(carIndex, 3, carAcceleration[carIndex]);
        gearSpeeds = copyInts(carGearSpeeds[carIndex]);
        gearOffsets = copyInts(getGearOffsets(carIndex));
        gearRatios = copyInts(getGearRatios(carIndex));
        weight = 65536;
        if(isStage3())
        {
            topSpeed = MathUtil.multiply(topSpeed, getUpgradeMultiplier(2));
            handling = MathUtil.multiply(handling, getUpgradeMultiplier(2));
            int speedMultiplier = getUpgradeMultiplier(1);
            int ratioMultiplier = getUpgradeMultiplier(0);
            byte gearCount = getSelectedGearCount();
            for(int gear = 0; gear < gearCount; gear++)
            {
                gearSpeeds[gear] = MathUtil.multiply(gearSpeeds[gear], speedMultiplier);
                gearRatios[gear] = MathUtil.multiply(gearRatios[gear], ratioMultiplier);
            }
            weight = getUpgradeMultiplier(3);
            return;
        }
        weight = getMultiplier(3, 1);
    }

    public final int getTopSpeed()
    {
        return topSpeed;
    }

    public final int getHandling()
    {
        return handling;
    }

    public final int getBraking()
    {
        return braking;
    }

    public final int getAcceleration()
    {
        return acceleration;
    }

    /**
     * The current car's level in category 3.
     */
    public final int getWeightLevel()
    {
        return upgradeLevels[carIndex][3];
    }

    public final int getWeight()
    {
        return weight;
    }

    public final int[] getCurrentGearSpeeds()
    {
        return gearSpeeds;
    }

    public final int[] getCurrentGearOffsets()
    {
        return gearOffsets;
    }

    public final int[] getCurrentGearRatios()
    {
        return gearRatios;
    }

    private int getUpgradeMultiplier(int category)
    {
        return getMultiplier(category, upgradeLevels[carIndex][category]);
    }

    /**
     * Level 0 gives 65536; level n gives table entry n - 1, so level 2 reads index 1.
     */
    private static int getMultiplier(int category, int level)
    {
        if(level > 0)
            return upgradeMultipliers[category][level - 1];
        return 65536;
    }

    public final boolean isStage4()
    {
        if(stage == 4)
            return true;
        return false;
    }

    public final boolean isStage3()
    {
        if(stage == 3)
            return true;
        return false;
    }

    public final boolean isStage1()
    {
        if(stage == 1)
            return true;
        return false;
    }

    public final boolean isStage2()
    {
        if(stage == 2)
            return true;
        return false;
    }

    public final byte getSelectedEvent()
    {
        return selectedEvent;
    }

    /**
     * Takes the level and track from the event, stops the song if one is marked playing, and moves
     * input to state 97 through changeState(1, 97). selectedEvent is not changed here.
     */
    public final void startEvent(int index)
    {
        byte level = getEventLevel(index);
        selectedTrack = eventTracks[index];
        selectedLevel = level;
        stopSong(false);
        input.changeState(1, 97);
    }

    public static void drawAt(SpriteDrawable drawable, int x, int y)
    {
        drawable.setTransform(x, 0, y, 0);
    }

    public static void drawRect(SpriteDrawable drawable, int x, int y)
    {
        drawable.setPosition(x, 0, y);
    }

    public static void drawScaled(SpriteDrawable drawable, int x, int y, int scale)
    {
        drawable.setScaledPosition(x, y, scale);
    }

    public static void drawArray(SpriteDrawable drawable, int[] coordinates)
    {
        drawable.setValues(coordinates);
    }

    public final int getCashBalance()
    {
        return cashBalance;
    }

    /**
     * Tells ServerRequest that settings changed; the shown amounts are not synced.
     */
    public final void setCashBalance(int amount)
    {
        cashBalance = amount;
        ServerRequest.markSettingsDirty();
    }

    /**
     * Jumps the shown amounts to their real values: the display to the balance less the slotted
     * booster prices, the target to the balance.
     */
    public final void syncCashDisplay()
    {
        int available = cashBalance;
        for(int index = 0; index < 3; index++)
        {
            int booster;
            if((booster = boosterSlots[index]) != -1)
                available -= ServerRequest.getBoosterValue(booster, 3, GameMenuScreen.boosterPrices[booster]);
        }
        cashDisplay = available;
        cashTarget = cashBalance;
    }

    // Moves the displayed amounts halfway towards the real ones every 100 ms
    public final void updateCashDisplay()
    {
        int available = cashBalance;
        for(int index = 0; index < 3; index++)
        {
            int booster;
            if((booster = boosterSlots[index]) != -1)
                available -= ServerRequest.getBoosterValue(booster, 3, GameMenuScreen.boosterPrices[booster]);
        }
        // Differences below 10 snap at once, so the halving ends.
        if(cashDisplay - available < 10 && cashDisplay - available > -10)
            cashDisplay = available;
        if(cashTarget - cashBalance < 10 && cashTarget - cashBalance > -10)
            cashTarget = cashBalance;
        long now = System.currentTimeMillis();
        if(lastTickMs == 0L)
            lastTickMs = now;
        cashAccum = (int)(cashAccum + (now - lastTickMs));
        lastTickMs = now;
        // After a long gap only one halving step runs, because the accumulator is capped at one
        // step ahead.
        if(cashAccum - cashStep > 100)
            cashAccum = cashStep + 100;
        while(cashAccum > cashStep)
        {
            // Example: display 1000 with 0 available goes 500, 250, 125 and so on, one step per
            // 100 ms, until it snaps to 0.
            cashDisplay = (cashDisplay + available) / 2;
            cashTarget = (cashTarget + cashBalance) / 2;
            cashStep += 100;
        }
    }

    public final int getCashDisplay()
    {
        return cashDisplay;
    }

    /**
     * The balance less the price of each slotted booster, the same sum that commitSlots takes.
     */
    public final int getCashAvailable()
    {
        int available = cashBalance;
        for(int index = 0; index < 3; index++)
        {
            int booster;
            if((booster = boosterSlots[index]) != -1)
                available -= ServerRequest.getBoosterValue(booster, 3, GameMenuScreen.boosterPrices[booster]);
        }
        return available;
    }

    public final int getCashTarget()
    {
        return cashTarget;
    }

    /**
     * Syncs first so the display starts from the old amount; updateCashDisplay then moves it to
     * the new balance.
     */
    public final void addCash(int amount)
    {
        syncCashDisplay();
        cashBalance += amount;
        ServerRequest.markSettingsDirty();
    }

    /**
     * Records the unowned count before the bit is set, so updateUnlocks can see a drop from 2 to
     * 1. A negative index does nothing.
     */
    public final void markPartOwned(int partIndex)
    {
        if(partIndex >= 0)
        {
            lastUnownedCount = countUnowned();
            partsOwned |= 1 << partIndex;
            updateUnlocks();
        }
    }

    /**
     * Takes the event's unlock cost from cash, opens the event and looks for new unlocks through
     * updateUnlocks; lastUnownedCount is not refreshed here.
     */
    public final void purchasePart(int partIndex)
    {
        cashBalance -= getUnlockCost(partIndex);
        ServerRequest.markSettingsDirty();
        if(partIndex >= 0)
        {
            partsEnabled |= 1 << partIndex;
            updateUnlocks();
        }
    }

    public final boolean isPartOwned(int partIndex)
    {
        if((partsOwned & 1 << partIndex) != 0)
            return true;
        return false;
    }

    public final boolean tryUnlock(int flag)
    {
        return tryAchievement(flag, -1);
    }

    /**
     * Does nothing for a flag already in unlockMask. Otherwise a counted flag first updates its
     * counter with value, then the flag's condition is tested; when it holds, the flag joins
     * unlockMask and the show queue. Returns true when the condition held, even if a full queue
     * had no room for it.
     */
    public final boolean tryAchievement(int flag, int value)
    {
        if(isFlagValid(flag) && !isUnlockedFlag(flag))
        {
            if(hasUnlockSlot(flag))
            {
                int counter = getUnlockCounter(flag);
                int newCounter;
                // Flag 1048576 keeps a set of bits, not a sum: value 2 sets bit 2, or bit 2 plus
                // the flagged car count in race mode.
                if(flag == 1048576)
                {
                    int flaggedCount = countFlaggedCars();
                    newCounter = counter | 1 << value + (raceMode ? flaggedCount : 0);
                }
                else
                {
                    // Other counted flags add value: a counter of 98 and value 3 give 101, which
                    // meets the 100 flag 4 needs.
                    newCounter = counter + value;
                }
                int slotIndex;
                if((slotIndex = getUnlockSlot(flag)) >= 0 && slotIndex < unlockCounters.length)
                    unlockCounters[slotIndex] = newCounter;
            }
            boolean achieved = false;
            if(isFlagValid(flag))
            {
                switch(flag)
                {
                case 1:
                    achieved = true;
                    // Every event but the last must be owned and gold; the last event is not
                    // checked.
                    for(int index = 0; index < eventCount - 1; index++)
                        if(!isPartOwned(index) || eventRanks[index] != 3)
                        {
                            achieved = false;
                            break;
                        }
                    break;

                case 2:
                    achieved = true;
                    // The same events must be owned and have any rank but -1.
                    for(int index = 0; index < eventCount - 1; index++)
                        if(!isPartOwned(index) || eventRanks[index] == -1)
                        {
                            achieved = false;
                            break;
                        }
                    break;

                case 4:
                    if(hasUnlockSlot(flag))
                        achieved = getUnlockCounter(flag) >= 100;
                    break;

                case 8:
                    achieved = true;
                    break;

                case 16:
                    achieved = true;
                    break;

                case 32:
                    achieved = ownedCount == 2;
                    break;

                case 64:
                    achieved = value < 250;
                    break;

                case 128:
                    if(hasUnlockSlot(flag))
                        achieved = getUnlockCounter(flag) >= 13107200;
                    break;

                case 256:
                    // unownedCars keeps its entries at the front, so the entry at carCount -
                    // flagged is -1 once at most carCount - flagged cars are unowned. Example:
                    // with 10 cars of which 2 are flagged, at most 8 may be unowned.
                    achieved = unownedCars[unownedCars.length - countFlaggedCars()] == -1;
                    break;

                case 512:
                    if(hasUnlockSlot(flag))
                        achieved = getUnlockCounter(flag) >= 50;
                    break;

                case 1024:
                    if(hasUnlockSlot(flag))
                        achieved = getUnlockCounter(flag) >= 30;
                    break;

                case 2048:
                    achieved = true;
                    for(int index = 0; index < eventCount - 1; index++)
                        if(!isSpecialEvent(index) && (!isPartOwned(index) || eventRanks[index] != 3))
                        {
                            achieved = false;
                            break;
                        }
                    break;

                case 4096:
                {
                    int goldCount = 0;
                    // Counting stops at two, so the flag needs exactly one owned gold event
                    // outside the special events.
                    for(int index = 0; index < eventCount && goldCount < 2; index++)
                        if(!isSpecialEvent(index) && isPartOwned(index) && eventRanks[index] == 3)
                            goldCount++;
                    achieved = goldCount == 1;
                    break;
                }

                case 8192:
                    achieved = true;
                    break;

                case 16384:
                    achieved = true;
                    break;

                case 32768:
                    achieved = value > 250;
                    break;

                case 65536:
                    achieved = true;
                    break;

                case 131072:
                    if(hasUnlockSlot(flag))
                        achieved = getUnlockCounter(flag) >= 100;
                    break;

                case 262144:
                    if(hasUnlockSlot(flag))
                        achieved = getUnlockCounter(flag) >= 6553600;
                    break;

                case 524288:
                    achieved = true;
                    break;

                case 1048576:
                {
                    int flaggedCount = countFlaggedCars();
                    int collectedBits = getUnlockCounter(flag);
                    achieved = true;
                    // Needs every bit from 0 to the flagged count - 1 set in the counter.
                    for(int bit = 0; bit < flaggedCount && achieved; bit++)
                        if((collectedBits & 1 << bit) == 0)
                            achieved = false;
                    break;
                }

                case 2097152:
                    if(hasUnlockSlot(flag))
                        achieved = getUnlockCounter(flag) >= 10;
                    break;

                case 4194304:
                    achieved = true;
                    // Every special event, the last included, must be owned and gold.
                    for(int index = 0; index < eventCount; index++)
                        if(isSpecialEvent(index) && (!isPartOwned(index) || eventRanks[index] != 3))
                        {
                            achieved = false;
                            break;
                        }
                    break;

                case 8388608:
                    if(hasUnlockSlot(flag))
                        achieved = getUnlockCounter(flag) >= 500;
                    break;

                case 16777216:
                    if(hasUnlockSlot(flag))
                        achieved = getUnlockCounter(flag) >= 10;
                    break;

                case 33554432:
                    if(hasUnlockSlot(flag))
                        achieved = getUnlockCounter(flag) >= 10;
                    break;

                case 67108864:
                case 134217728:
                case 268435456:
                case 536870912:
                case 1073741824:
                    achieved = true;
                    break;

                default:
                    break;
                }
            }
            if(achieved)
            {
                if(isFlagValid(flag) && !isUnlockedFlag(flag))
                    unlockMask |= flag;
                // Full when the slot after the tail is the head, that is with five flags waiting.
                boolean queueFull = !isQueueEmpty() && (queueTail + 1) % unlockQueue.length == queueHead;
                if(!queueFull)
                {
                    if(isQueueEmpty())
                    {
                        unlockQueue[queueHead] = flag;
                        queueTail = queueHead;
                        // A negative delay is raised to 0, so the next tick counts down from there
                        // and shows the flag at once.
                        if(queueDelay < 0)
                            queueDelay = 0;
                    }
                    else
                    {
                        queueTail = (queueTail + 1) % unlockQueue.length;
                        unlockQueue[queueTail] = flag;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final boolean isUnlockedFlag(int flag)
    {
        if(isFlagValid(flag) && (unlockMask & flag) != 0)
            return true;
        return false;
    }

    private void resetUnlockState()
    {
        unlockMask = 0;
        for(int index = 0; index < unlockCounters.length; index++)
            unlockCounters[index] = 0;

        queueHead = 0;
        queueTail = -1;
        queueDelay = 0;
        unlockQueueEnabled = true;
    }

    /**
     * Counter index for each counted flag, and -1 for flags without a counter. Saved counters land
     * by these slot numbers, so changing them moves saved progress between flags.
     */
    private static int getUnlockSlot(int flag)
    {
        switch(flag)
        {
        case 4:
            return 0;

        case 128:
            return 2;

        case 512:
            return 3;

        case 1024:
            return 4;

        case 131072:
            return 7;

        case 262144:
            return 8;

        case 1048576:
            return 9;

        case 2097152:
            return 10;

        case 8388608:
            return 1;

        case 16777216:
            return 5;

        case 33554432:
            return 6;

        default:
            return -1;
        }
    }

    private boolean hasUnlockSlot(int flag)
    {
        if(isFlagValid(flag))
        {
            int slotIndex;
            if((slotIndex = getUnlockSlot(flag)) >= 0 && slotIndex < unlockCounters.length)
                return true;
            return false;
        }
        return false;
    }

    /**
     * -1 for a flag without a slot.
     */
    private int getUnlockCounter(int flag)
    {
        if(isFlagValid(flag) && hasUnlockSlot(flag))
            return unlockCounters[getUnlockSlot(flag)];
        return -1;
    }

    /**
     * Returns true for every flag, because 0 & flag is always 0.
     */
    public static boolean isFlagValid(int flag)
    {
        if((0 & flag) == 0)
            return true;
        return false;
    }

    private boolean isQueueEmpty()
    {
        if(queueTail == -1)
            return true;
        return false;
    }

    /**
     * Enabling again resets the delay to 0, so a waiting flag shows on the next tick.
     */
    public final void setQueueEnabled(boolean enabled)
    {
        if(unlockQueueEnabled != enabled)
        {
            if(!unlockQueueEnabled)
                queueDelay = 0;
            unlockQueueEnabled = enabled;
        }
    }

    /**
     * True with key sequence 0, or when the event's bit is set in partsEnabled.
     */
    public final boolean isPartUnlocked(int partIndex)
    {
        if(unlocked[0])
            return true;
        if((partsEnabled & 1 << partIndex) != 0)
            return true;
        return false;
    }

    /**
     * Takes a fresh snapshot, so later updateUnlocks calls report only changes made after this
     * point.
     */
    private void rebuildUnlockFlags()
    {
        knownUnlocked = new boolean[eventCount];
        for(int index = 0; index < eventCount; index++)
            knownUnlocked[index] = isPartUnlocked(index);
    }

    /**
     * Lists the events that became unlocked since the last snapshot, marks them known and flags a
     * message; a call that finds none keeps the earlier list. It then sets oneLeftNotice when one
     * event is left unowned and the count before the last markPartOwned call was two.
     */
    private void updateUnlocks()
    {
        hasNewUnlock = false;
        int total = 0;
        for(int index = 0; index < eventCount; index++)
            if(!knownUnlocked[index] && isPartUnlocked(index))
                total++;

        if(total > 0)
        {
            newlyUnlocked = new int[total];
            int lastIndex = 0;
            for(int index = 0; index < eventCount; index++)
                if(!knownUnlocked[index] && isPartUnlocked(index))
                {
                    knownUnlocked[index] = true;
                    newlyUnlocked[lastIndex++] = index;
                }

            hasNewUnlock = true;
        }
        oneLeftNotice = false;
        int unowned;
        if((unowned = countUnowned()) == 1 && lastUnownedCount == unowned + 1)
            oneLeftNotice = true;
    }

    private int countUnowned()
    {
        int count = 0;
        for(int index = 0; index < eventCount; index++)
            if(!isPartOwned(index))
                count++;

        return count;
    }

    public final int[] getNewlyUnlocked()
    {
        return newlyUnlocked;
    }

    public final void clearNewlyUnlocked()
    {
        newlyUnlocked = null;
    }

    /**
     * Returns one message per call, in this order: the one-left notice (text 403), each queued car
     * purchase newest first (text 402 with the car's name), then the new-unlock notice (text 401);
     * null when none is left.
     */
    public final TextBuffer nextMessage()
    {
        if(oneLeftNotice)
        {
            oneLeftNotice = false;
            messageBuffer.setLength(0);
            messageBuffer.append(textRenderer.obtainBuffer(403));
            return messageBuffer;
        }
        if(recentCount > 0)
        {
            recentCount--;
            byte recentCar = recentCars[recentCount];
            short nameId = carNameIds[recentCar];
            TextBuffer message = textRenderer.obtainBuffer(402).withArgument(textRenderer.obtainBuffer(nameId));
            messageBuffer.setLength(0);
            messageBuffer.append(message);
            return messageBuffer;
        }
        if(hasNewUnlock)
        {
            hasNewUnlock = false;
            messageBuffer.setLength(0);
            messageBuffer.append(textRenderer.obtainBuffer(401));
            return messageBuffer;
        }
        return null;
    }

    /**
     * For each of the five results, a larger high half counts towards lossCount and a larger low
     * half towards winCount, and equal halves count for neither. Modifiers are summed and the
     * negative ones counted. Example: 0x00050003 adds one to lossCount.
     */
    private void recomputeStats()
    {
        int wins = 0;
        int losses = 0;
        int totalScoreDelta = 0;
        int negativeCount = 0;
        for(int index = 0; index < 5; index++)
        {
            int score = recentScores[index] >> 16;
            int rival = recentScores[index] & 0xffff;
            byte mod = recentMods[index];
            if(score > rival)
                losses++;
            if(rival > score)
                wins++;
            if(mod < 0)
                negativeCount++;
            totalScoreDelta += mod;
        }

        winCount = wins;
        lossCount = losses;
        modTotal = totalScoreDelta;
        negativeModCount = negativeCount;
    }

    /**
     * Draws a four-point shape as two triangles around the box centre. The left point moves out by
     * winCount/5 of half the width, the right by lossCount/5, the top by modTotal/15 of half the
     * height (never below the centre), the bottom by negativeModCount/5. Example: a 100-pixel-wide
     * box with winCount 2 puts the left point 20 pixels left of centre.
     */
    public final void paintRadar(Graphics g, int left, int top, int right, int bottom)
    {
        int centerX = (left + right) / 2 + 1;
        int centerY = (top + bottom) / 2 + 1;
        int radius = (right - left) / 2;
        int halfHeight = (bottom - top) / 2;
        int leftX = centerX - radius * winCount / 5;
        int rightX = centerX + radius * lossCount / 5;
        int topY = centerY - Math.max(0, halfHeight * modTotal / 5 / 3);
        int bottomY = centerY + halfHeight * negativeModCount / 5;
        // Each point is pushed out 5 pixels when it would sit on the centre, so the shape never
        // collapses to a line.
        if(leftX == centerX)
            leftX -= 5;
        if(rightX == centerX)
            rightX += 5;
        if(topY == centerY)
            topY -= 5;
        if(bottomY == centerY)
            bottomY += 5;
        Renderer.setColor(g, 235);
        g.fillTriangle(leftX, centerY, centerX, topY, rightX, centerY);
        g.fillTriangle(leftX, centerY, centerX, bottomY, rightX, centerY);
    }

    public static int getRunTotal()
    {
        return runTotal;
    }

    public static TextBuffer getTextStatic(int textId)
    {
        return instance.textRenderer.obtainBuffer(textId);
    }

    /**
     * Falls back to text 73 when ServerRequest has no key.
     */
    public static TextBuffer getServerKeyText()
    {
        TextBuffer serverKey;
        if((serverKey = ServerRequest.getServerKey()) == null)
            return instance.textRenderer.obtainBuffer(73);
        return serverKey;
    }

    /**
     * Maps a message code to a text, some with arguments filled in from ServerRequest or the menu;
     * unknown codes give the literal "XXX".
     */
    public final TextBuffer getMessageForCode(int selector)
    {
        switch(selector)
        {
        case 9:
            return textRenderer.obtainBuffer(70);

        case 10:
            return textRenderer.obtainBuffer(117);

        case 11:
            return textRenderer.obtainBuffer(118);

        case 12:
            return textRenderer.obtainBuffer(196);

        case 13:
            return textRenderer.obtainBuffer(197);

        case 15:
            return textRenderer.obtainBuffer(134);

        case 16:
        {
            TextBuffer argument = textRenderer.nextBuffer();
            argument.append(ServerRequest.getEnergy());
            return textRenderer.obtainBuffer(26).withArgument(argument);
        }

        case 17:
            return textRenderer.obtainBuffer(27);

        case 23:
            return textRenderer.obtainBuffer(29);

        case 27:
            return textRenderer.obtainBuffer(143);

        case 32:
            return textRenderer.obtainBuffer(68);

        case 33:
        {
            TextBuffer argument = textRenderer.nextBuffer();
            argument.append(getServerKeyText());
            return textRenderer.obtainBuffer(72).withArgument(argument);
        }

        case 34:
            return textRenderer.obtainBuffer(69);

        case 36:
        {
            TextBuffer[] arguments = {textRenderer.createBuffer(ServerRequest.getFriendName())};
            return textRenderer.obtainBuffer(145).withArguments(arguments);
        }

        case 47:
            return textRenderer.obtainBuffer(162);

        case 48:
            return textRenderer.obtainBuffer(172);

        case 49:
            return textRenderer.obtainBuffer(160);

        case 50:
            return textRenderer.obtainBuffer(170);

        case 51:
            return textRenderer.obtainBuffer(171);

        case 53:
            return textRenderer.obtainBuffer(165);

        case 54:
        {
            TextBuffer[] arguments = {textRenderer.createBuffer(Integer.toString(ServerRequest.getTwitterFriends())), textRenderer.createBuffer(Integer.toString(ServerRequest.getTwitterFollowers()))};
            return textRenderer.obtainBuffer(166).withArguments(arguments);
        }

        case 55:
            return textRenderer.obtainBuffer(167);

        case 56:
            return textRenderer.obtainBuffer(174);

        case 57:
            return textRenderer.obtainBuffer(176);

        case 71:
        case 72:
        case 75:
            return textRenderer.obtainBuffer(217);

        case 73:
        case 74:
            return textRenderer.obtainBuffer(278);

        case 76:
            return textRenderer.obtainBuffer(216);

        case 78:
            return textRenderer.obtainBuffer(220);

        case 79:
        {
            TextBuffer argument = textRenderer.nextBuffer();
            // Code 79: the selected item's value from ServerRequest, formatted with its sign
            // outside template 5, fills text 21.
            formatSigned(ServerRequest.getBoosterValue(GameMenuScreen.selectedItem, 0, GameMenuScreen.itemPrices[GameMenuScreen.selectedItem]), argument);
            return textRenderer.obtainBuffer(21).withArgument(argument);
        }

        case 81:
            return textRenderer.obtainBuffer(22);

        case 82:
        {
            TextBuffer argument = textRenderer.nextBuffer();
            // Code 82: the time text from ServerRequest, with a space in front, fills text 23.
            argument.append(textRenderer.createBuffer(new StringBuffer().append(" ").append(ServerRequest.getEnergyTimeText()).toString()));
            return textRenderer.obtainBuffer(23).withArgument(argument);
        }

        case 96:
            return textRenderer.obtainBuffer(65);

        default:
            return textRenderer.createBuffer("XXX");
        }
    }

    /**
     * Gives the selected event's target for a medal tier (3 gold, 2 silver, 1 bronze). Types 0 to
     * 2 give a tier text (357, 358, 359), type 3 a distance in display units with the unit text of
     * selector 172, types 4 and 5 a time with two decimals, and type 6 template 360 with the whole
     * part of the target. Tier 3 reads targets[2] and tier 1 targets[0].
     */
    public final TextBuffer getPartStatusText(byte tier, TextBuffer output)
    {
        byte eventType = eventTypes[selectedEvent];
        int[] targets = eventTargets[selectedEvent];
        switch(eventType)
        {
        case 0:
        case 1:
        case 2:
            if(tier == 3)
                return textRenderer.obtainBuffer(357);
            if(tier == 2)
                return textRenderer.obtainBuffer(358);
            if(tier == 1)
                return textRenderer.obtainBuffer(359);
            return output;

        case 3:
        {
            int target = 0;
            if(tier == 3)
                target = toDisplayUnits(eventTargets[selectedEvent][2]);
            else if(tier == 2)
                target = toDisplayUnits(eventTargets[selectedEvent][1]);
            else if(tier == 1)
                target = toDisplayUnits(eventTargets[selectedEvent][0]);
            // The target is shifted right 16 bits, so only its whole part is printed.
            formatInt(target >> 16, false, output);
            output.append(" ");
            output.append(getCarStatusText(172, output));
            return output;
        }

        // fixedToMillis drops fractions of a second, so a target of 92.7 s shows as 92000 ms.
        case 4:
        case 5:
            if(tier == 3)
                formatTime(fixedToMillis(targets[2]), 2, output);
            else if(tier == 2)
                formatTime(fixedToMillis(targets[1]), 2, output);
            else if(tier == 1)
                formatTime(fixedToMillis(targets[0]), 2, output);
            return output;

        case 6:
        {
            // A pooled one-int array, handed back by release after the template is filled.
            int[] arguments = ArrayPool.getInstance().obtain(1);
            if(tier == 3)
                arguments[0] = targets[2] >> 16;
            else if(tier == 2)
                arguments[0] = targets[1] >> 16;
            else if(tier == 1)
                arguments[0] = targets[0] >> 16;
            TextBuffer template = textRenderer.obtainBuffer(360);
            textRenderer.formatTemplate(output, template, arguments);
            ArrayPool.getInstance().release();
            return output;
        }

        default:
            return textRenderer.obtainBuffer(41);
        }
    }

    /**
     * Returns the text for a screen field selector, often written into output. The selectors cover
     * the settings (41 to 43), event type, track type, medal targets, records, rewards and the
     * per-type rows 209 to 217 of the event screen. Unknown selectors, and types that a row's
     * switch leaves out, give the literal "XXX".
     */
    public final TextBuffer getCarStatusText(int selector, TextBuffer output)
    {
        switch(selector)
        {
        case 41:
            // Mode 2 has its own text, though toggleSound only ever leaves 0 or 1.
            switch(soundMode)
            {
            case 0:
                return textRenderer.obtainBuffer(9);

            case 1:
                return textRenderer.obtainBuffer(14);

            case 2:
                return textRenderer.obtainBuffer(15);

            default:
                return textRenderer.obtainBuffer(9);
            }

        case 42:
            if(vibrationOn)
                return textRenderer.obtainBuffer(10);
            return textRenderer.obtainBuffer(9);

        case 43:
            if(subtitlesOn)
                return textRenderer.obtainBuffer(10);
            return textRenderer.obtainBuffer(9);

        case 108:
        {
            int textId;
            switch(eventTypes[selectedEvent])
            {
            case 0:
                textId = 279;
                break;

            case 1:
                textId = 280;
                break;

            case 2:
                textId = 281;
                break;

            case 3:
                textId = 282;
                break;

            case 4:
                textId = 283;
                break;

            case 5:
                textId = 284;
                break;

            case 6:
                textId = 285;
                break;

            default:
                textId = 41;
                break;
            }
            return textRenderer.obtainBuffer(textId);
        }

        case 110:
        {
            int textId;
            switch(getTrackType())
            {
            case 0:
                textId = 399;
                break;

            case 1:
                textId = 398;
                break;

            case 2:
                textId = 400;
                break;

            default:
                textId = -1;
                break;
            }
            return textRenderer.obtainBuffer(textId);
        }

        case 111:
            return textRenderer.obtainBuffer(getEventTypeTextId(eventTypes[selectedEvent]));

        case 112:
            // Only in stage 3 are the selected event's flag marks appended.
            if(isStage3())
                appendBitsHigh(eventFlags[selectedEvent], output);
            return output;

        case 114:
            return getPartStatusText((byte)3, output);

        case 115:
            return getPartStatusText((byte)2, output);

        case 116:
            return getPartStatusText((byte)1, output);

        case 127:
            formatValue(statValue, output);
            return output;

        case 134:
            formatSigned(getEventReward(selectedEvent, rewardTier), output);
            return output;

        case 162:
            return output;

        case 170:
            return textRenderer.obtainBuffer(eventNameIds[selectedEvent]);

        case 171:
            // A new empty buffer on each call.
            return new TextBuffer("");

        case 172:
            if(metric)
                return textRenderer.obtainBuffer(409);
            return textRenderer.obtainBuffer(410);

        case 173:
            if(isPartUnlocked(selectedEvent))
            {
                // Ranks 3, 2 and 1 give texts 289, 288 and 287; anything else gives text 6.
                if(eventRanks[selectedEvent] == 3)
                    return textRenderer.obtainBuffer(289);
                if(eventRanks[selectedEvent] == 2)
                    return textRenderer.obtainBuffer(288);
                if(eventRanks[selectedEvent] == 1)
                    return textRenderer.obtainBuffer(287);
                return textRenderer.obtainBuffer(6);
            }
            // A locked event shows output with nothing added.
            return output.append("");

        case 174:
            if(isPartUnlocked(selectedEvent))
                formatValue(lapTimes[selectedEvent], output);
            else
                output.append("");
            return output;

        case 175:
            return output.append(getEventLevel(selectedEvent));

        case 176:
            output.append(MathUtil.formatFixed(getEventDistance(selectedEvent)));
            output.append(" ");
            if(metric)
                output.append(textRenderer.obtainBuffer(407));
            else
                output.append(textRenderer.obtainBuffer(408));
            return output;

        case 177:
            formatSigned(getEventReward(selectedEvent, 1), output);
            return output;

        case 178:
            formatSigned(getEventReward(selectedEvent, 2), output);
            return output;

        case 179:
            formatSigned(getEventReward(selectedEvent, 3), output);
            return output;

        case 201:
            return textRenderer.obtainBuffer(effectTextId);

        case 209:
            switch(eventTypes[selectedEvent])
            {
            case 0:
            case 1:
            case 2:
            case 4:
                return output.append(textRenderer.obtainBuffer(205));

            case 3:
                if(isPartUnlocked(selectedEvent))
                    return output.append(textRenderer.obtainBuffer(211));
                return output.append("");

            case 5:
                if(isPartUnlocked(selectedEvent))
                    return output.append(textRenderer.obtainBuffer(356));
                return output.append("");

            case 6:
                return output.append(textRenderer.obtainBuffer(210));

            default:
                break;
            }
            break;

        case 210:
            switch(eventTypes[selectedEvent])
            {
            case 0:
            case 4:
                if(isPartUnlocked(selectedEvent))
                    return output.append(textRenderer.obtainBuffer(356));
                return output.append("");

            case 1:
            case 2:
                return output.append(textRenderer.obtainBuffer(206));

            case 3:
            case 5:
                if(isPartUnlocked(selectedEvent))
                    return output.append(textRenderer.obtainBuffer(366));
                return output.append("");

            case 6:
                if(isPartUnlocked(selectedEvent))
                    return output.append(textRenderer.obtainBuffer(212));
                return output.append("");

            default:
                break;
            }
            break;

        case 211:
            switch(eventTypes[selectedEvent])
            {
            case 0:
            case 2:
            case 4:
            case 6:
                if(isPartUnlocked(selectedEvent))
                    return output.append(textRenderer.obtainBuffer(366));
                return output.append("");

            case 1:
                if(isPartUnlocked(selectedEvent))
                    return output.append(textRenderer.obtainBuffer(356));
                return output.append("");

            case 3:
            case 5:
                return output.append("");

            default:
                break;
            }
            break;

        case 212:
            switch(eventTypes[selectedEvent])
            {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return output.append("");

            case 1:
                if(isPartUnlocked(selectedEvent))
                    return output.append(textRenderer.obtainBuffer(366));
                return output.append("");

            default:
                break;
            }
            break;

        case 214:
            switch(eventTypes[selectedEvent])
            {
            case 0:
            case 1:
            case 2:
            case 4:
                output.append(MathUtil.formatFixed(getEventDistance(selectedEvent)));
                output.append(" ");
                if(metric)
                    output.append(textRenderer.obtainBuffer(407));
                else
                    output.append(textRenderer.obtainBuffer(408));
                return output;

            case 3:
                if(isPartUnlocked(selectedEvent))
                {
                    // The maximum speed is converted with toDisplayUnits before it is appended.
                    output.append(toDisplayUnits(maxSpeeds[selectedEvent]));
                    output.append(" ");
                    if(metric)
                        output.append(textRenderer.obtainBuffer(409));
                    else
                        output.append(textRenderer.obtainBuffer(410));
                    return output;
                }
                return output.append("");

            case 5:
                if(isPartUnlocked(selectedEvent))
                {
                    formatValue(lapTimes[selectedEvent], output);
                    return output;
                }
                return output.append("");

            case 6:
            {
                int timeLimit;
                // The limit is in seconds; none shows 240000 ms.
                if((timeLimit = getEventTimeLimit(selectedEvent) * 1000) == 0)
                    timeLimit = 240000;
                formatValue(timeLimit, output);
                return output;
            }

            default:
                break;
            }
            break;

        case 215:
            switch(eventTypes[selectedEvent])
            {
            case 0:
            case 4:
                if(isPartUnlocked(selectedEvent))
                {
                    formatValue(lapTimes[selectedEvent], output);
                    return output;
                }
                return output.append("");

            case 1:
            case 2:
                return output.append(getEventLevel(selectedEvent));

            case 3:
            case 5:
                if(isPartUnlocked(selectedEvent))
                {
                    if(eventRanks[selectedEvent] == 3)
                        return textRenderer.obtainBuffer(289);
                    if(eventRanks[selectedEvent] == 2)
                        return textRenderer.obtainBuffer(288);
                    if(eventRanks[selectedEvent] == 1)
                        return textRenderer.obtainBuffer(287);
                    return textRenderer.obtainBuffer(6);
                }
                return output.append("");

            case 6:
                if(isPartUnlocked(selectedEvent))
                    return output.append(maxGrips[selectedEvent]);
                return output.append("");

            default:
                break;
            }
            break;

        case 216:
            switch(eventTypes[selectedEvent])
            {
            case 0:
            case 2:
            case 4:
            case 6:
                if(isPartUnlocked(selectedEvent))
                {
                    if(eventRanks[selectedEvent] == 3)
                        return textRenderer.obtainBuffer(289);
                    if(eventRanks[selectedEvent] == 2)
                        return textRenderer.obtainBuffer(288);
                    if(eventRanks[selectedEvent] == 1)
                        return textRenderer.obtainBuffer(287);
                    return textRenderer.obtainBuffer(6);
                }
                return output.append("");

            case 1:
                if(isPartUnlocked(selectedEvent))
                {
                    formatValue(lapTimes[selectedEvent], output);
                    return output;
                }
                return output.append("");

            case 3:
            case 5:
                return output.append("");

            default:
                break;
            }
            break;

        case 217:
            switch(eventTypes[selectedEvent])
            {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return output.append("");

            case 1:
                if(isPartUnlocked(selectedEvent))
                {
                    if(eventRanks[selectedEvent] == 3)
                        return textRenderer.obtainBuffer(289);
                    if(eventRanks[selectedEvent] == 2)
                        return textRenderer.obtainBuffer(288);
                    if(eventRanks[selectedEvent] == 1)
                        return textRenderer.obtainBuffer(287);
                    return textRenderer.obtainBuffer(6);
                }
                return output.append("");

            default:
                break;
            }
            break;

        case 222:
            output.append("");
            return output;

        case 223:
            output.append("");
            return output;

        default:
            break;
        }
        return textRenderer.createBuffer("XXX");
    }

    /**
     * True only on the first call.
     */
    public final boolean consumeFirstRun()
    {
        if(firstRun)
        {
            firstRun = false;
            return true;
        }
        return false;
    }

    public final int getReturnState()
    {
        return returnState;
    }

    public final void setReturnState(int state)
    {
        returnState = state;
    }

    /**
     * Static helpers that take the canvas as an argument and hand out its private state to other
     * classes in the package.
     */
    static boolean isActive(GameCanvas canvas)
    {
        return canvas.isActive;
    }

    static MonkeyApp getMonkeyApp(GameCanvas canvas)
    {
        return canvas.app;
    }

    static boolean isCanvasPaused(GameCanvas canvas)
    {
        return canvas.paused;
    }

    static boolean isPaintPending()
    {
        return paintPending;
    }

    /**
     * Always returns true after setting the flag.
     */
    static boolean markPaintPending()
    {
        paintPending = true;
        return true;
    }

    /**
     * The unchecked cast to T lets a checked exception leave a method that does not declare it,
     * and the original throwable is thrown unchanged. Callers write throw before the call so the
     * compiler sees that the method ends there.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
