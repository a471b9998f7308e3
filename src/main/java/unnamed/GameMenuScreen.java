package unnamed;

import com.ea.nfs10.MonkeyApp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The menu screen (screen 0). The states, their items and labels are data in /flow.bin and
 * /layouts2.bin; this class carries out what the items do: the hooks give the dynamic labels
 * (buildLabel), hide items (actionAvailable), draw custom areas (paintCell), set a state up
 * when it is entered (handleCommand(int)) and run the item commands (handleCommand(int,
 * short)). Every job goes through GameCanvas and ServerRequest.
 *
 * Cash packs are store purchases: their price is shown, buying answers "not available".
 * Text entry (player name, friend id) uses a MIDP TextBox.
 */
final class GameMenuScreen extends ScreenBase implements CommandListener {

    // States (ids 1..96; 2..6 block key presses, 6 is where a race returns to)
    private static final int STATE_BOOT = 1;
    private static final int STATE_RACE_RETURN = 6;
    private static final int STATE_SOUND = 8;
    private static final int STATE_MAIN = 10;
    private static final int STATE_MODE = 20;
    private static final int STATE_EVENT = 21;
    private static final int STATE_PRE_RACE = 25;
    private static final int STATE_GARAGE = 30;
    private static final int STATE_TUNER = 40;
    private static final int STATE_NO_CASH = 57;
    private static final int STATE_WAIT = 60;
    private static final int STATE_ERROR = 61;
    private static final int STATE_REFUSED = 62;
    private static final int STATE_NOTICE = 65;
    private static final int STATE_ONLINE = 70;
    private static final int STATE_TOURNAMENT = 71;
    private static final int STATE_HIGHSCORES = 72;
    private static final int STATE_FRIEND_REMOVED = 73;
    private static final int STATE_FRIEND_UNKNOWN = 75;
    private static final int STATE_LOTTERY_RESULT = 77;
    private static final int STATE_UPDATE = 78;
    private static final int STATE_BUY_ITEM = 79;
    private static final int STATE_PROFILE = 48;
    private static final int STATE_HELP = 90;
    private static final int STATE_ABOUT = 91;
    private static final int STATE_FRIEND_ADDED = 36;
    private static final int STATE_SOCIAL = 54;

    // Item commands (7, 8, 19 and 20 are the same jobs as in the race screen)
    private static final int CMD_SCROLL_UP = 7;
    private static final int CMD_SCROLL_DOWN = 8;
    private static final int CMD_VIBRATION = 19;
    private static final int CMD_UNITS = 20;
    private static final int CMD_SOUND_ON = 21;
    private static final int CMD_SET_STAGE = 22;
    private static final int CMD_SET_MODE = 23;
    private static final int CMD_TUTORIAL = 24;
    private static final int CMD_EVENT_NEXT = 25;
    private static final int CMD_EVENT_PREV = 26;
    private static final int CMD_EVENT_UNLOCK = 27;
    private static final int CMD_RACE_START = 28;
    private static final int CMD_BOOSTER = 29;
    private static final int CMD_CAR_NEXT = 30;
    private static final int CMD_CAR_PREV = 31;
    private static final int CMD_CAR_BUY = 32;
    private static final int CMD_CAR_SELECT = 33;
    private static final int CMD_TUNE = 34;
    private static final int CMD_ACH_NEXT = 35;
    private static final int CMD_ACH_PREV = 36;
    private static final int CMD_SHOP_ITEM = 37;
    private static final int CMD_ONLINE = 39;
    private static final int CMD_TOURNAMENT = 40;
    private static final int CMD_TOURNAMENT_RACE = 41;
    private static final int CMD_HIGHSCORES = 42;
    private static final int CMD_HS_NEXT = 43;
    private static final int CMD_HS_PREV = 44;
    private static final int CMD_HS_TOGGLE = 45;
    private static final int CMD_FRIEND_ADD = 46;
    private static final int CMD_FRIEND_REMOVE = 47;
    private static final int CMD_FRIEND_ADD_ID = 48;
    private static final int CMD_LOTTERY_PICK = 49;
    private static final int CMD_SOCIAL = 50;
    private static final int CMD_UPDATE = 54;
    private static final int CMD_NAME = 55;
    private static final int CMD_CANCEL = 56;
    private static final int CMD_DIALOG_OK = 57;
    private static final int CMD_NOTICE_OK = 58;
    private static final int CMD_SOUND = 59;
    private static final int CMD_SUBTITLES = 60;
    private static final int CMD_LANGUAGE = 61;
    private static final int CMD_MORE_GAMES = 62;
    private static final int CMD_EXIT = 63;

    // Dynamic labels of this screen (buildLabel ids); getMessageForCode and getCarStatusText
    // ids pass through unchanged
    private static final int LABEL_CASH = 230;
    private static final int LABEL_TOTAL = 231;
    private static final int LABEL_EVENT_UNLOCK = 232;
    private static final int LABEL_CAR_NAME = 233;
    private static final int LABEL_CAR_STATUS = 234;
    private static final int LABEL_CAR_VALUE = 235;
    private static final int LABEL_CAR_STAT = 236;
    private static final int LABEL_TUNE = 240;
    private static final int LABEL_CURRENT_CAR = 244;
    private static final int LABEL_BOOSTER = 245;
    private static final int LABEL_ACH_PAGE = 252;
    private static final int LABEL_ACH_TITLE = 253;
    private static final int LABEL_ACH_TEXT = 254;
    private static final int LABEL_ACH_STATUS = 255;
    private static final int LABEL_NAME = 256;
    private static final int LABEL_RUN_TOTAL = 257;
    private static final int LABEL_BEST_MEDAL = 258;
    private static final int LABEL_USER_ID = 259;
    private static final int LABEL_WAIT = 260;
    private static final int LABEL_TOURNAMENT = 261;
    private static final int LABEL_TOURNAMENT_TIME = 262;
    private static final int LABEL_HS_TYPE = 263;
    private static final int LABEL_HS_MINE = 264;
    private static final int LABEL_HS_ROW = 265;
    private static final int LABEL_RESULT_DATE = 270;
    private static final int LABEL_RESULT_RANK = 271;
    private static final int LABEL_RESULT_TOP = 272;
    private static final int LABEL_REWARD = 275;
    private static final int LABEL_LOTTERY = 277;
    private static final int LABEL_UPDATE = 278;
    private static final int LABEL_NOTICE = 284;
    private static final int LABEL_FRIEND_REMOVED = 285;

    // Item availability (actionAvailable ids); 18 and 19 are the help scroll checks
    private static final int ACTION_SCROLL_UP = 18;
    private static final int ACTION_SCROLL_DOWN = 19;
    private static final int ACTION_EVENT_OPEN = 40;
    private static final int ACTION_EVENT_LOCKED = 41;
    private static final int ACTION_CAR_FOR_SALE = 42;
    private static final int ACTION_CAR_SELECTABLE = 43;
    private static final int ACTION_MORE_GAMES = 48;
    private static final int ACTION_TOURNAMENT_RACE = 49;
    private static final int ACTION_HS_STRANGER = 50;
    private static final int ACTION_HS_FRIEND = 51;
    private static final int ACTION_LOTTERY = 52;
    private static final int ACTION_RESULT = 53;
    private static final int ACTION_UPDATE = 54;
    private static final int ACTION_UPDATE_LATER = 55;

    // Custom-drawn cells (paintCell ids); 6 is the help text as in the race screen
    private static final int CELL_HELP = 6;
    private static final int CELL_ABOUT = 7;
    private static final int CELL_RADAR = 8;
    private static final int CELL_BOOSTERS = 9;
    private static final int CELL_LOTTERY = 10;

    // What a finished server request leads to
    private static final int JOB_SESSION = 1;
    private static final int JOB_TOURNAMENT = 2;
    private static final int JOB_TOURNAMENT_RACE = 3;
    private static final int JOB_HIGHSCORES = 4;
    private static final int JOB_FRIEND_ADD = 5;
    private static final int JOB_FRIEND_REMOVE = 6;
    private static final int JOB_NAME = 7;
    private static final int JOB_SOCIAL = 8;

    // GameScreen restarts the tutorial with startEvent(24), so event 24 is the tutorial
    private static final int TUTORIAL_EVENT = 24;
    private static final int ACHIEVEMENT_COUNT = 31;
    private static final int HIGHSCORE_ROWS = 5;

    /**
     * Base price of each booster (0 speed freak .. 6 berserk); the server's booster table
     * (column 3) may override it.
     */
    static int[] boosterPrices;
    /**
     * Price of each cash pack in the shop (bounty low, mid, high, very high).
     */
    static int[] itemPrices;
    /**
     * The shop item whose price message 79 shows.
     */
    static int selectedItem;
    /**
     * Set by ServerRequest.resetState: the online state was reset, so the next visit to the
     * online menu starts a new session.
     */
    static boolean sessionResetPending;
    /**
     * Name text id of each booster, in booster order.
     */
    static int[] boosterNameIds;
    /**
     * The player changed the name while no session was open; the next session sends it.
     */
    private static boolean nameChangePending;

    private int stage;
    private int eventIndex;
    private int[] carList;
    private int garagePos;
    private int[][] carStats;
    private int[] statMax;
    private int achievementIndex;
    private int highscoreIndex;
    private int highscoreTop;
    private int lotterySlot;
    private int waitJob;
    private int returnState;
    private int noticeReturn;
    private TextBuffer noticeText;
    private TextBox textBox;
    private int textJob;
    private String enteredText;

    public GameMenuScreen(GameCanvas canvas, TextRenderer texts, InputState input, GameContext layouts) {
        super(canvas, texts, input, layouts);
        // The canvas keeps the event and stage of the last race, so a new menu screen picks up
        // where the previous one left off.
        eventIndex = canvas.getSelectedEvent();
        // Stage 4 is tested first, then 2, then 1; if none of them holds, the stage is 3.
        if (canvas.isStage4()) {
            stage = 4;
        } else if (canvas.isStage2()) {
            stage = 2;
        } else if (canvas.isStage1()) {
            stage = 1;
        } else {
            stage = 3;
        }
    }

    /**
     * Called by the GameCanvas constructor after the progress is loaded.
     */
    public static void loadState() {
        // Each call sets the prices, names and shop selection back to these values.
        boosterPrices = new int[] {300, 300, 300, 500, 200, 200, 400};
        itemPrices = new int[] {1, 2, 3, 5};
        boosterNameIds = new int[] {560, 561, 562, 563, 564, 565, 566};
        selectedItem = 0;
        // The last car bought or chosen is the one the player drives.
        GameCanvas.getInstance().setCarIndex(GameCanvas.getLastCar());
    }

    /**
     * The text id of the best medal won so far (gold, silver, bronze, or "--" for none).
     */
    public static int getProgressIconId() {
        switch (GameCanvas.maxEventRank()) {
        case 3:
            return 289;
        case 2:
            return 288;
        case 1:
            return 287;
        default:
            return 6;
        }
    }

    public final void start() {
        canvas.loadGroups(2);
        canvas.syncCashDisplay();
        canvas.requestRedraw();
    }

    public final void update(int delta) {
        super.update(delta);
        canvas.updateCashDisplay();
        // Text from the TextBox is handled on the game thread, before this frame's state logic.
        if (enteredText != null) {
            applyText();
        }
        // The state logic below waits while input is busy.
        if (input.isBusy()) {
            return;
        }
        switch (input.stateId) {
        case STATE_BOOT:
            // The sound question is asked once per run of the game.
            if (input.stateTime >= 1500) {
                // The boot state moves on only once it has lasted 1500 ms.
                show(canvas.consumeFirstRun() ? STATE_SOUND : STATE_MAIN);
            }
            break;
        case STATE_RACE_RETURN:
            canvas.syncCashDisplay();
            // State 6 goes on at once to the pending notices and then to the state that startRace
            // stored.
            showNotices(canvas.getReturnState());
            break;
        case STATE_WAIT:
            pollRequest();
            break;
        default:
            break;
        }
    }

    /**
     * Sets a state up as it is entered.
     */
    public final void handleCommand(int stateId) {
        switch (stateId) {
        case STATE_EVENT:
            canvas.selectEvent(stage, eventIndex);
            break;
        case STATE_GARAGE:
            // The mark is set only the first time the garage opens.
            if (!GameCanvas.isGarageOpened()) {
                canvas.markGarageOpened();
            }
            loadCarStats();
            break;
        case STATE_HELP:
        case STATE_ABOUT:
            // Starts the text at its first page.
            texts.resetCache();
            break;
        default:
            break;
        }
    }

    /**
     * Runs the command of the selected item; arg is the item's argument.
     */
    public final void handleCommand(int cmd, short arg) {
        switch (cmd) {
        case CMD_SCROLL_UP:
            texts.scrollPages(-1);
            return;
        case CMD_SCROLL_DOWN:
            texts.scrollPages(1);
            return;
        case CMD_VIBRATION:
            canvas.setVibrationOn(!GameCanvas.isVibrationOn());
            return;
        case CMD_UNITS:
            canvas.setMetric(!GameCanvas.isMetric());
            return;
        case CMD_SOUND_ON:
            canvas.toggleSound(true);
            show(STATE_MAIN);
            return;
        case CMD_SOUND:
            canvas.toggleSound(true);
            return;
        case CMD_SUBTITLES:
            canvas.setSubtitles(!GameCanvas.isSubtitlesOn());
            return;
        case CMD_LANGUAGE: {
            // Steps to the next language; past the last one it starts again at 0.
            int language = canvas.getLanguage() + 1;
            // loadLanguage gives -1 past the last language; for example with languages 0..2, from
            // 2 it tries 3 and falls back to 0.
            if (SpriteSheet.loadLanguage(language) == -1) {
                language = 0;
                SpriteSheet.loadLanguage(language);
            }
            canvas.setLanguage(language);
            texts.resetCache();
            return;
        }
        case CMD_SET_STAGE:
            stage = arg;
            show(STATE_MODE);
            return;
        case CMD_SET_MODE:
            // Racer (0) or police (1) career; the event choice keeps to the chosen side.
            canvas.setRaceMode(arg == 1);
            if (!isEventOfMode(eventIndex)) {
                // The current event is replaced only when it belongs to the other career.
                eventIndex = canvas.findFirstEvent();
            }
            show(STATE_EVENT);
            return;
        case CMD_TUTORIAL:
            canvas.setRaceMode(false);
            startRace(2, TUTORIAL_EVENT, STATE_MODE);
            return;
        case CMD_EVENT_NEXT:
        case CMD_EVENT_PREV: {
            int step = cmd == CMD_EVENT_NEXT ? 1 : -1;
            int count = canvas.getEventCount();
            // The loop steps at least once and skips events of the other career; for example with
            // 30 events, one step back from 0 gives (0 - 1 + 30) % 30 = 29.
            do {
                eventIndex = (eventIndex + step + count) % count;
            } while (!isEventOfMode(eventIndex));
            canvas.selectEvent(stage, eventIndex);
            return;
        }
        case CMD_EVENT_UNLOCK: {
            // Without enough cash, the no-cash dialog returns to the event state and nothing is
            // bought.
            if (canvas.getCashAvailable() < canvas.getUnlockCost(eventIndex)) {
                showNoCash(STATE_EVENT);
                return;
            }
            canvas.purchasePart(eventIndex);
            // Progress is saved right after the purchase.
            canvas.saveProgress();
            showNotices(STATE_EVENT);
            return;
        }
        case CMD_RACE_START:
            startRace(stage, eventIndex, STATE_EVENT);
            return;
        case CMD_BOOSTER:
            toggleBooster(arg);
            return;
        case CMD_CAR_NEXT:
            // carList is built by loadCarStats when the garage state is entered; stepping wraps,
            // so with 5 cars, 4 goes to 0.
            garagePos = (garagePos + 1) % carList.length;
            return;
        case CMD_CAR_PREV:
            // Adding length - 1 keeps the value non-negative: with 5 cars, 0 goes to 4.
            garagePos = (garagePos + carList.length - 1) % carList.length;
            return;
        case CMD_CAR_BUY: {
            int car = carList[garagePos];
            if (canvas.getCashAvailable() < canvas.getCarPrice(car)) {
                showNoCash(STATE_GARAGE);
                return;
            }
            canvas.buyCar((byte) car);
            canvas.saveProgress();
            showNotices(STATE_GARAGE);
            return;
        }
        case CMD_CAR_SELECT: {
            int car = carList[garagePos];
            canvas.setCarIndex(car);
            // The last car is stored so that loadState picks the same car on the next run.
            GameCanvas.setLastCar((byte) car);
            canvas.saveProgress();
            return;
        }
        case CMD_TUNE: {
            // incrementUpgrade moves the level and saves; the cash is charged here. A category
            // at its last level has nothing more to buy.
            int car = canvas.getCarIndex();
            // A category at the level count has nothing more to buy; the price is that of level +
            // 1.
            int level = GameCanvas.getUpgradeLevel(car, arg);
            if (level >= GameCanvas.getUpgradeLevelCount(arg)) {
                return;
            }
            int cost = canvas.getUpgradeCost(car, arg, level + 1);
            if (canvas.getCashAvailable() < cost) {
                showNoCash(STATE_TUNER);
                return;
            }
            canvas.addCash(-cost);
            canvas.incrementUpgrade(car, arg);
            return;
        }
        case CMD_ACH_NEXT:
            // Paging wraps over the 31 achievements, so 30 goes to 0 and back.
            achievementIndex = (achievementIndex + 1) % ACHIEVEMENT_COUNT;
            return;
        case CMD_ACH_PREV:
            achievementIndex = (achievementIndex + ACHIEVEMENT_COUNT - 1) % ACHIEVEMENT_COUNT;
            return;
        case CMD_SHOP_ITEM:
            selectedItem = arg;
            show(STATE_BUY_ITEM);
            return;
        case CMD_ONLINE:
            // A new session starts when a reset is pending or no session is ready; a name changed
            // offline goes with it and the flag is cleared.
            if (sessionResetPending || !ServerRequest.isReady()) {
                sessionResetPending = false;
                ServerRequest.startSession(nameChangePending);
                nameChangePending = false;
                // Cancelling this wait goes back to the main menu.
                startWait(JOB_SESSION, STATE_MAIN);
                return;
            }
            show(STATE_ONLINE);
            return;
        case CMD_TOURNAMENT:
            ServerRequest.startTournamentInfo(false);
            startWait(JOB_TOURNAMENT, STATE_ONLINE);
            return;
        case CMD_TOURNAMENT_RACE:
            // The tournament is checked again just before the race.
            ServerRequest.startTournamentInfo(true);
            startWait(JOB_TOURNAMENT_RACE, STATE_TOURNAMENT);
            return;
        case CMD_HIGHSCORES:
            ServerRequest.requestHighscores(0);
            startWait(JOB_HIGHSCORES, STATE_ONLINE);
            return;
        case CMD_HS_TOGGLE:
            // Type 2 lists every player, type 3 the friends.
            ServerRequest.requestHighscores(ServerRequest.getHighscoreType() == 2 ? 3 : 2);
            startWait(JOB_HIGHSCORES, STATE_ONLINE);
            return;
        case CMD_HS_NEXT:
            // For example, with 12 entries, index 4 and top 0, the next step gives index 5 and top
            // 1, so the selected row stays on the last of the five rows.
            if (highscoreIndex < ServerRequest.getHighscoreCount() - 1) {
                highscoreIndex++;
            }
            if (highscoreIndex >= highscoreTop + HIGHSCORE_ROWS) {
                highscoreTop = highscoreIndex - HIGHSCORE_ROWS + 1;
            }
            return;
        case CMD_HS_PREV:
            if (highscoreIndex > 0) {
                highscoreIndex--;
            }
            // Moving above the top row makes the selected row the new top row.
            if (highscoreIndex < highscoreTop) {
                highscoreTop = highscoreIndex;
            }
            return;
        case CMD_FRIEND_ADD:
            ServerRequest.addFriendAt(highscoreIndex);
            startWait(JOB_FRIEND_ADD, STATE_HIGHSCORES);
            return;
        case CMD_FRIEND_REMOVE:
            ServerRequest.removeFriendAt(highscoreIndex);
            startWait(JOB_FRIEND_REMOVE, STATE_HIGHSCORES);
            return;
        case CMD_FRIEND_ADD_ID:
            // A friend id of at most 10 digits, starting empty.
            openTextBox(CMD_FRIEND_ADD_ID, 786, "", 10, TextField.NUMERIC);
            return;
        case CMD_NAME:
            // The name is at most 16 characters; the box starts with the current name.
            openTextBox(CMD_NAME, 785, GameCanvas.getPlayerName().toString(), 16, TextField.ANY);
            return;
        case CMD_LOTTERY_PICK:
            // The picked slot is kept for the lottery cell, which marks it.
            lotterySlot = arg;
            ServerRequest.rollLottery(arg);
            show(STATE_LOTTERY_RESULT);
            return;
        case CMD_SOCIAL:
            ServerRequest.requestTwitterFriends();
            startWait(JOB_SOCIAL, STATE_ONLINE);
            return;
        case CMD_UPDATE:
            // The game shuts down and then opens the update link.
            MonkeyApp.platformUrl = ServerRequest.getUpdateUrl();
            canvas.stop();
            return;
        case CMD_CANCEL:
            // A tournament wait resets the tournament; any other wait cancels the pending
            // requests.
            if (waitJob == JOB_TOURNAMENT || waitJob == JOB_TOURNAMENT_RACE) {
                ServerRequest.resetTournament();
            } else {
                ServerRequest.cancelRequests();
            }
            // returnState comes from the last startWait or showNoCash.
            show(returnState);
            return;
        case CMD_DIALOG_OK:
            show(returnState);
            return;
        case CMD_NOTICE_OK:
            nextNotice();
            return;
        case CMD_MORE_GAMES:
            canvas.setMenuOpen(true);
            return;
        case CMD_EXIT:
            // RepaintTask ends the MIDlet once the canvas is stopped.
            canvas.stop();
            return;
        default:
            return;
        }
    }

    public final TextBuffer buildLabel(int labelId) {
        // A fresh buffer, used either as the result or as scratch space for an argument.
        TextBuffer text = texts.nextBuffer();
        switch (labelId) {
        // Dialog texts
        case 16:
        case 33:
        case 36:
        case 54:
        case 79:
        case 82:
            // These dialog ids are handed on unchanged.
            return canvas.getMessageForCode(labelId);
        case LABEL_CASH:
            canvas.formatSigned(canvas.getCashDisplay(), text);
            return texts.obtainBuffer(787).withArgument(text);
        case LABEL_TOTAL:
            canvas.formatSigned(canvas.getCashTarget(), text);
            return texts.obtainBuffer(792).withArgument(text);
        case LABEL_EVENT_UNLOCK:
            canvas.formatSigned(canvas.getUnlockCost(eventIndex), text);
            return texts.obtainBuffer(719).withArgument(text);
        case LABEL_CAR_NAME:
            return texts.obtainBuffer(canvas.getCarNameId(carList[garagePos]));
        case LABEL_CAR_STATUS: {
            int car = carList[garagePos];
            if (car == canvas.getCarIndex()) {
                return texts.obtainBuffer(724);
            }
            if (canvas.hasCar((byte) car)) {
                return texts.obtainBuffer(723);
            }
            canvas.formatSigned(canvas.getCarPrice(car), text);
            return texts.obtainBuffer(721).withArgument(text);
        }
        case LABEL_CAR_VALUE: {
            int car = carList[garagePos];
            if (!canvas.hasCar((byte) car)) {
                // A car not owned shows an empty value label.
                return text;
            }
            canvas.formatSigned(canvas.getResaleValue((byte) car), text);
            return texts.obtainBuffer(725).withArgument(text);
        }
        case LABEL_CAR_STAT:
        case LABEL_CAR_STAT + 1:
        case LABEL_CAR_STAT + 2:
        case LABEL_CAR_STAT + 3: {
            // A four-slot gauge in half slots, relative to the best car in the list.
            int stat = labelId - LABEL_CAR_STAT;
            // Eight halves make the full gauge. For example, with a best of 200, 150 gives 6
            // halves (3 full slots) and 130 gives 5 (2 full and a half). A best of 0 gives 0
            // instead of dividing by zero.
            int halves = statMax[stat] > 0 ? carStats[garagePos][stat] * 8 / statMax[stat] : 0;
            TextBuffer gauge = texts.nextBuffer();
            canvas.appendBrackets(halves >> 1, 0, (halves & 1) != 0, gauge);
            // Stat 0 takes text 375; stats 1..3 take texts 726..728.
            text.append(texts.obtainBuffer(stat == 0 ? 375 : 725 + stat));
            text.append(" ");
            text.append(gauge);
            return text;
        }
        case LABEL_TUNE:
        case LABEL_TUNE + 1:
        case LABEL_TUNE + 2:
        case LABEL_TUNE + 3: {
            int category = labelId - LABEL_TUNE;
            int car = canvas.getCarIndex();
            int level = GameCanvas.getUpgradeLevel(car, category);
            int levels = GameCanvas.getUpgradeLevelCount(category);
            text.append(texts.obtainBuffer(729 + category));
            text.append(" ");
            TextBuffer part = texts.nextBuffer();
            // The pooled array is obtained and released within this case, around formatTemplate.
            int[] values = ArrayPool.getInstance().obtain(2);
            values[0] = level;
            values[1] = levels;
            texts.formatTemplate(part, texts.obtainBuffer(7), values);
            ArrayPool.getInstance().release();
            text.append(part);
            text.append(" ");
            // Below the last level the cost of the next level is shown; at the last level, text
            // 734.
            if (level < levels) {
                canvas.formatSigned(canvas.getUpgradeCost(car, category, level + 1), part);
                text.append(part);
            } else {
                text.append(texts.obtainBuffer(734));
            }
            return text;
        }
        case LABEL_CURRENT_CAR:
            return texts.obtainBuffer(canvas.getCarNameId(canvas.getCarIndex()));
        case LABEL_BOOSTER:
        case LABEL_BOOSTER + 1:
        case LABEL_BOOSTER + 2:
        case LABEL_BOOSTER + 3:
        case LABEL_BOOSTER + 4:
        case LABEL_BOOSTER + 5:
        case LABEL_BOOSTER + 6: {
            int booster = labelId - LABEL_BOOSTER;
            TextBuffer price = texts.nextBuffer();
            // The same price toggleBooster checks: column 3 of the server's booster table, or the
            // base price.
            canvas.formatSigned(ServerRequest.getBoosterValue(booster, 3, boosterPrices[booster]), price);
            text.append(texts.obtainBuffer(boosterNameIds[booster]));
            text.append(" ");
            text.append(price);
            text.append(" ");
            // Text 10 marks a booster in a slot, text 9 one that is not.
            text.append(texts.obtainBuffer(canvas.isSlotted(booster) ? 10 : 9));
            return text;
        }
        case LABEL_ACH_PAGE: {
            int[] values = ArrayPool.getInstance().obtain(2);
            // Shown counting from 1, so index 0 reads as 1 of 31.
            values[0] = achievementIndex + 1;
            values[1] = ACHIEVEMENT_COUNT;
            texts.formatTemplate(text, texts.obtainBuffer(7), values);
            ArrayPool.getInstance().release();
            return text;
        }
        case LABEL_ACH_TITLE:
            return canvas.getAchievementTitle(achievementIndex);
        case LABEL_ACH_TEXT:
            return canvas.getAchievementText(achievementIndex);
        case LABEL_ACH_STATUS:
            // One flag bit per achievement; indexes 0..30 fit in an int.
            return texts.obtainBuffer(canvas.isUnlockedFlag(1 << achievementIndex) ? 738 : 739);
        case LABEL_NAME:
            return texts.obtainBuffer(742).withArgument(GameCanvas.getPlayerName());
        case LABEL_RUN_TOTAL:
            text.append(GameCanvas.getRunTotal());
            return texts.obtainBuffer(740).withArgument(text);
        case LABEL_BEST_MEDAL:
            return texts.obtainBuffer(741).withArgument(texts.obtainBuffer(getProgressIconId()));
        case LABEL_USER_ID:
            return texts.obtainBuffer(744).substitute(ServerRequest.getUserIdString());
        case LABEL_WAIT:
            // "Connecting" followed by one to three dots, changing every 300 ms.
            text.append(texts.obtainBuffer(112));
            // 0..299 ms gives text 113, 300..599 text 114, 600..899 text 115, and then it repeats;
            // for example 700 ms gives 113 + 2.
            text.append(texts.obtainBuffer(113 + input.stateTime / 300 % 3));
            return text;
        case LABEL_TOURNAMENT:
            if (!ServerRequest.isTournamentActive()) {
                return texts.obtainBuffer(755);
            }
            return canvas.getCarStatusText(170, text);
        case LABEL_TOURNAMENT_TIME:
            // Seconds are turned into milliseconds for formatTime.
            canvas.formatTime(ServerRequest.getTournamentSecondsLeft() * 1000, 0, text);
            return texts.obtainBuffer(756).withArgument(text);
        case LABEL_HS_TYPE:
            return texts.obtainBuffer(ServerRequest.getHighscoreType() == 2 ? 754 : 753);
        case LABEL_HS_MINE:
            text.append(ServerRequest.getMyRank());
            return texts.obtainBuffer(757).withArguments(new TextBuffer[] {text, texts.createBuffer(ServerRequest.getMyTime())});
        case LABEL_HS_ROW:
        case LABEL_HS_ROW + 1:
        case LABEL_HS_ROW + 2:
        case LABEL_HS_ROW + 3:
        case LABEL_HS_ROW + 4: {
            // Screen rows 0..4 map to list rows from highscoreTop; rows past the list stay blank.
            int row = highscoreTop + labelId - LABEL_HS_ROW;
            if (row >= ServerRequest.getHighscoreCount()) {
                return text;
            }
            if (row == highscoreIndex) {
                // "> " marks the selected row.
                text.append("> ");
            }
            TextBuffer rank = texts.nextBuffer();
            rank.append(ServerRequest.getHighscoreRank(row));
            text.append(texts.obtainBuffer(789).withArguments(new TextBuffer[] {rank,
                texts.createBuffer(ServerRequest.getHighscoreName(row)),
                texts.createBuffer(ServerRequest.getHighscoreTime(row))}));
            return text;
        }
        case LABEL_RESULT_DATE:
            return texts.obtainBuffer(783).substitute(ServerRequest.getRaceDate());
        case LABEL_RESULT_RANK:
            text.append(ServerRequest.getCurrentRank());
            return texts.obtainBuffer(757).withArguments(new TextBuffer[] {text, texts.createBuffer(ServerRequest.getCurrentRankTime())});
        case LABEL_RESULT_TOP:
        case LABEL_RESULT_TOP + 1:
        case LABEL_RESULT_TOP + 2: {
            int place = labelId - LABEL_RESULT_TOP;
            // Places are shown counting from 1.
            text.append(place + 1);
            return texts.obtainBuffer(789).withArguments(new TextBuffer[] {text,
                texts.createBuffer(ServerRequest.getRankLabel(place)),
                texts.createBuffer(ServerRequest.getRankTime(place))});
        }
        case LABEL_REWARD:
        case LABEL_REWARD + 1: {
            int entry = labelId - LABEL_REWARD;
            // Entries past the reward count stay blank.
            if (entry >= ServerRequest.getRewardCount()) {
                return text;
            }
            String[] reward = ServerRequest.getRewardEntry(entry);
            text.append(reward[0]);
            text.append(" ");
            text.append(reward[1]);
            return text;
        }
        case LABEL_LOTTERY: {
            // The result lists its prizes each after a '|'; they are shown comma-separated.
            String result = ServerRequest.getLotteryResult();
            for (int i = 0; i < result.length(); i++) {
                char c = result.charAt(i);
                // A leading '|' adds nothing while the text is empty, so "|A|B" gives "A, B".
                if (c != '|') {
                    text.append(String.valueOf(c));
                } else if (text.length() > 0) {
                    text.append(", ");
                }
            }
            return text;
        }
        case LABEL_UPDATE:
            return texts.obtainBuffer(764).substitute(ServerRequest.getUpdateVersion());
        case LABEL_NOTICE:
            return noticeText;
        case LABEL_FRIEND_REMOVED:
            return texts.obtainBuffer(758).substitute(ServerRequest.getFriendName());
        default:
            // Any other id goes to the canvas with the scratch buffer.
            return canvas.getCarStatusText(labelId, text);
        }
    }

    /**
     * Returns -1 when the item is hidden and 0 when it can be chosen.
     */
    public final int actionAvailable(int actionId) {
        boolean available;
        switch (actionId) {
        case ACTION_SCROLL_UP:
            available = texts.canScroll(-1);
            break;
        case ACTION_SCROLL_DOWN:
            available = texts.canScroll(1);
            break;
        case ACTION_EVENT_OPEN:
            available = canvas.isPartUnlocked(eventIndex);
            break;
        case ACTION_EVENT_LOCKED:
            available = !canvas.isPartUnlocked(eventIndex);
            break;
        case ACTION_CAR_FOR_SALE:
            available = !canvas.hasCar((byte) carList[garagePos]);
            break;
        case ACTION_CAR_SELECTABLE:
            // Only a car that is owned and is not the driven one can be chosen.
            available = canvas.hasCar((byte) carList[garagePos]) && carList[garagePos] != canvas.getCarIndex();
            break;
        case ACTION_MORE_GAMES:
            available = GameCanvas.isAdsEnabled() && canvas.isMenuActive();
            break;
        case ACTION_TOURNAMENT_RACE:
            // The tournament race is offered only with an event type and energy left.
            available = ServerRequest.getTournamentEventType() != -1 && ServerRequest.getEnergy() > 0;
            break;
        case ACTION_HS_STRANGER:
            // The bounds test comes first, so getHighscoreStatus is called only for a row in the
            // list.
            available = highscoreIndex < ServerRequest.getHighscoreCount() && ServerRequest.getHighscoreStatus(highscoreIndex) == 0;
            break;
        case ACTION_HS_FRIEND:
            available = highscoreIndex < ServerRequest.getHighscoreCount() && ServerRequest.getHighscoreStatus(highscoreIndex) == 1;
            break;
        case ACTION_LOTTERY:
            available = ServerRequest.isLotteryDue();
            break;
        case ACTION_RESULT:
            available = ServerRequest.hasRaceResult();
            break;
        case ACTION_UPDATE:
            available = ServerRequest.hasUpdate();
            break;
        case ACTION_UPDATE_LATER:
            // A required update offers no way past it.
            available = !ServerRequest.hasUpdateLevel();
            break;
        default:
            available = true;
            break;
        }
        return available ? 0 : -1;
    }

    /**
     * Draws a custom area; right and bottom are edges, not sizes.
     */
    public final void paintCell(Graphics g, int cellId, int x, int y, int right, int bottom) {
        switch (cellId) {
        case CELL_HELP:
            texts.drawWrapped(x, y, right, bottom, 44);
            break;
        case CELL_ABOUT:
            texts.drawWrapped(x, y, right, bottom, 38);
            break;
        case CELL_RADAR:
            canvas.paintRadar(g, x, y, right, bottom);
            break;
        case CELL_BOOSTERS: {
            // The three booster slots side by side; an empty slot stays blank.
            int slotWidth = (right - x) / 3;
            for (int i = 0; i < 3; i++) {
                int booster = canvas.getSlot(i);
                if (booster != -1) {
                    // The icons are indexed by booster id.
                    g.drawImage(canvas.icons[booster], x + i * slotWidth + slotWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                }
            }
            break;
        }
        case CELL_LOTTERY: {
            // Each slot shows a prize or an empty box; the picked slot is marked won or lost.
            int slotWidth = (right - x) / 3;
            for (int i = 0; i < 3; i++) {
                int centerX = x + i * slotWidth + slotWidth / 2;
                g.drawImage(canvas.carImage, centerX, y, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(ServerRequest.getLotteryPick(i) != 0 ? canvas.starImage : canvas.flagImage, centerX, y, Graphics.TOP | Graphics.HCENTER);
                if (i == lotterySlot) {
                    g.drawImage(ServerRequest.getLotteryPick(i) != 0 ? canvas.medalImage : canvas.crownImage, centerX, bottom, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * The TextBox for the player name or a friend id: OK hands the text to the next update.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // This runs on the system's event thread, so it only stores the text; update applies it.
        // Cancel stores nothing, and the canvas is shown again either way.
        if (command.getCommandType() == Command.OK) {
            enteredText = textBox.getString();
        }
        textBox = null;
        Display.getDisplay(canvas.getApp()).setCurrent(canvas);
    }

    private void openTextBox(int job, int titleId, String text, int maxSize, int constraints) {
        textJob = job;
        textBox = new TextBox(texts.obtainBuffer(titleId).toString(), text, maxSize, constraints);
        textBox.addCommand(new Command(texts.obtainBuffer(582).toString(), Command.OK, 1));
        textBox.addCommand(new Command(texts.obtainBuffer(776).toString(), Command.CANCEL, 1));
        textBox.setCommandListener(this);
        Display.getDisplay(canvas.getApp()).setCurrent(textBox);
    }

    /**
     * Runs on the game thread with the text the TextBox handed over.
     */
    private void applyText() {
        String text = enteredText;
        // Cleared before use, so each entry is applied once.
        enteredText = null;
        if (textJob == CMD_FRIEND_ADD_ID) {
            // A friend id is sent as it is, and the wait returns to the online menu.
            ServerRequest.addFriend(text);
            startWait(JOB_FRIEND_ADD, STATE_ONLINE);
            return;
        }
        // With a session open the server renames the player (and sets the name when it agrees);
        // otherwise the name is kept here and sent with the next session.
        if (ServerRequest.isReady()) {
            ServerRequest.requestNameChange(text);
            startWait(JOB_NAME, STATE_PROFILE);
            return;
        }
        // Offline, the name is set on the device at once.
        GameCanvas.setPlayerName(texts.createBuffer(text));
        canvas.markNameSet();
        nameChangePending = true;
    }

    /**
     * Goes to a state of this screen.
     */
    private void show(int stateId) {
        input.enterState(stateId);
    }

    private void startWait(int job, int backState) {
        // waitJob decides what finishRequest does; returnState is where a cancel, the -4 state and
        // the dialogs go back to.
        waitJob = job;
        returnState = backState;
        show(STATE_WAIT);
    }

    private void showNoCash(int backState) {
        returnState = backState;
        show(STATE_NO_CASH);
    }

    /**
     * Polled in the wait state until the request started by startWait ends.
     */
    private void pollRequest() {
        // Any state not listed keeps the screen waiting.
        switch (ServerRequest.getState()) {
        case 2:
            finishRequest();
            break;
        case 9:
            // State 9 leads to the removed or the added notice, depending on the job.
            show(waitJob == JOB_FRIEND_REMOVE ? STATE_FRIEND_REMOVED : STATE_FRIEND_ADDED);
            break;
        case -2:
            show(STATE_FRIEND_UNKNOWN);
            break;
        case -1:
            show(STATE_ERROR);
            break;
        case -5:
            show(STATE_REFUSED);
            break;
        case -4:
            show(returnState);
            break;
        default:
            break;
        }
    }

    private void finishRequest() {
        switch (waitJob) {
        case JOB_SESSION:
            // A billing id that changed is sent once the session is open; it registers the player.
            if (ServerRequest.isBillingChanged()) {
                // The screen stays in the wait state with the same job, so this case runs again
                // when the billing request has finished.
                ServerRequest.requestBillingUid();
                return;
            }
            // A premium account has no ads.
            if (ServerRequest.isPremiumChanged()) {
                GameCanvas.setAdsEnabled(!ServerRequest.isPremium());
                ServerRequest.clearPremiumChanged();
            }
            // An available update is shown before the online menu.
            show(ServerRequest.hasUpdate() ? STATE_UPDATE : STATE_ONLINE);
            return;
        case JOB_TOURNAMENT:
            if (ServerRequest.isTournamentActive()) {
                // The tournament event is chosen as stage 4.
                canvas.selectEvent(4, ServerRequest.getEventIndex());
            }
            show(STATE_TOURNAMENT);
            return;
        case JOB_TOURNAMENT_RACE:
            // With no active tournament or no energy left, the race does not start and the
            // tournament state is shown.
            if (ServerRequest.isTournamentActive() && ServerRequest.getEnergy() > 0) {
                int event = ServerRequest.getEventIndex();
                // The career side follows the tournament's event.
                canvas.setRaceMode(canvas.isSpecialEvent(event));
                startRace(4, event, STATE_ONLINE);
                return;
            }
            show(STATE_TOURNAMENT);
            return;
        case JOB_HIGHSCORES:
            // A new list starts at its first row.
            highscoreIndex = 0;
            highscoreTop = 0;
            show(STATE_HIGHSCORES);
            return;
        case JOB_NAME:
            // The name counts as set once the server has agreed to it.
            canvas.markNameSet();
            show(STATE_PROFILE);
            return;
        case JOB_SOCIAL:
            show(STATE_SOCIAL);
            return;
        default:
            show(returnState);
            return;
        }
    }

    /**
     * Charges the boosters (not in a tournament or the tutorial, which use them free or not at
     * all), chooses the event and hands over to the race screen. The race comes back to state 6,
     * which returns to backState; initialEvent keeps the event for the next menu screen.
     */
    private void startRace(int raceStage, int event, int backState) {
        // The return state and initialEvent are stored before the race starts. Only stages 1 and 3
        // charge for the boosters, and the event is chosen before startEvent runs it.
        canvas.setReturnState(backState);
        canvas.initialEvent = event;
        canvas.commitSlots(raceStage == 1 || raceStage == 3);
        canvas.selectEvent(raceStage, event);
        canvas.startEvent(event);
    }

    /**
     * Takes a booster out of its slot, or puts it into a free slot when the cash allows.
     */
    private void toggleBooster(int booster) {
        if (canvas.isSlotted(booster)) {
            // Every slot holding the booster is cleared, not only the first.
            for (int i = 0; i < 3; i++) {
                if (canvas.getSlot(i) == booster) {
                    canvas.setSlot(i, -1);
                }
            }
            return;
        }
        for (int i = 0; i < 3; i++) {
            if (canvas.getSlot(i) == -1) {
                // The cash is only checked here; the booster is put into the first free slot. With
                // all three slots full, nothing happens.
                if (canvas.getCashAvailable() < ServerRequest.getBoosterValue(booster, 3, boosterPrices[booster])) {
                    showNoCash(STATE_PRE_RACE);
                    return;
                }
                canvas.setSlot(i, booster);
                return;
            }
        }
    }

    /**
     * Same test as GameCanvas.findFirstEvent: police events in the police career, the others
     * in the racer career, never the tutorial (type 7).
     */
    private boolean isEventOfMode(int event) {
        return canvas.getEventType(event) != 7 && canvas.isRaceMode() == canvas.isSpecialEvent(event);
    }

    /**
     * The player cars are the first countFlaggedCars() entries of the car list. Their stats are
     * read through recalcCar one car at a time; the driven car is restored afterwards. The
     * garage opens on the driven car, and later on the car shown last.
     */
    private void loadCarStats() {
        byte[] indexList = canvas.getCarIndexList();
        int count = canvas.countFlaggedCars();
        int current = canvas.getCarIndex();
        // The car shown is kept before the list is rebuilt; the first time there is no list, so
        // the driven car is used. A car no longer in the list opens the garage at position 0.
        int shown = carList != null ? carList[garagePos] : current;
        carList = new int[count];
        carStats = new int[count][4];
        statMax = new int[4];
        garagePos = 0;
        for (int i = 0; i < count; i++) {
            int car = indexList[i];
            carList[i] = car;
            if (car == shown) {
                garagePos = i;
            }
            // recalcCar works on the car set as current, so each car is made current in turn.
            canvas.setCarIndex(car);
            canvas.recalcCar();
            carStats[i][0] = canvas.getTopSpeed();
            carStats[i][1] = canvas.getHandling();
            carStats[i][2] = canvas.getBraking();
            carStats[i][3] = canvas.getAcceleration();
            for (int stat = 0; stat < 4; stat++) {
                // The best value of each stat over the list is what fills a gauge.
                if (carStats[i][stat] > statMax[stat]) {
                    statMax[stat] = carStats[i][stat];
                }
            }
        }
        // Restored after the loop; without it the last car of the list would stay the driven one.
        canvas.setCarIndex(current);
        canvas.recalcCar();
    }

    /**
     * Shows the pending notices one by one (one event left, cars bought, new events), then goes
     * to backState. A newly unlocked event of the current career becomes the chosen one.
     */
    private void showNotices(int backState) {
        noticeReturn = backState;
        nextNotice();
    }

    private void nextNotice() {
        TextBuffer notice = canvas.nextMessage();
        if (notice != null) {
            // nextMessage reuses its buffer, so the text is copied.
            noticeText = notice.snapshot();
            show(STATE_NOTICE);
            return;
        }
        int[] unlockedEvents = canvas.getNewlyUnlocked();
        if (unlockedEvents != null) {
            // Only the first newly unlocked event is looked at, and it is chosen only if it
            // belongs to the current career; the list is cleared either way.
            if (isEventOfMode(unlockedEvents[0])) {
                eventIndex = unlockedEvents[0];
            }
            canvas.clearNewlyUnlocked();
        }
        show(noticeReturn);
    }
}
