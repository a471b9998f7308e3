package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * The menu jobs, driven with the phone's keys through GameCanvas from the main menu (state 10)
 * of the menu screen that GameCanvas builds.
 */
public class MenuTest {
    /**
     * One game is shared by all tests, so cash, cars and options carry over between them. Tests
     * therefore compare against values read at their own start.
     */
    private static GameCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Phone.boot();
    }

    @Before
    public void openMainMenu() {
        // Each test starts at the main menu, whatever screen the previous test left open.
        Phone.open(0, 10);
        assertTrue(game.getScreen() instanceof GameMenuScreen);
        assertEquals(10, Phone.state());
    }

    @Test
    public void keysMoveTheSelectionAndBackLeaves() {
        Phone.choose(8); // Options
        assertEquals(80, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, Phone.state());
    }

    @Test
    public void careerChoosesAnEventAndStartsTheRace() {
        Phone.choose(0); // Career
        assertEquals(20, Phone.state());
        Phone.choose(0); // racer career
        assertEquals(21, Phone.state());
        assertFalse(game.isRaceMode());
        // The event is read rather than assumed, because earlier tests may have moved the
        // selection.
        int event = game.getSelectedEvent();
        Phone.choose(1); // next event (the unlock row is hidden for an open event)
        assertNotEquals(event, game.getSelectedEvent());
        Phone.choose(1); // previous event
        assertEquals(event, game.getSelectedEvent());
        Phone.choose(1); // race (the list wraps): the boosters page
        assertEquals(25, Phone.state());
        Phone.choose(0); // start
        Phone.frames(2);
        assertTrue(game.getScreen() instanceof GameScreen);
        assertEquals(97, Phone.state());
    }

    @Test
    public void boosterSlotsAreFilledAndPaidAtTheStart() {
        Phone.choose(0);
        Phone.choose(0);
        Phone.choose(0); // boosters of the first event
        assertEquals(25, Phone.state());
        // Adds enough cash that the slotted boosters can be paid.
        game.addCash(10000);
        Phone.choose(1); // booster 0, slotted from the start: out of its slot
        assertFalse(game.isSlotted(0));
        Phone.choose(3); // booster 3 into the free slot
        assertTrue(game.isSlotted(3));
        int cash = game.getCashBalance();
        Phone.choose(4); // start (the list wraps): the slots are paid for
        // Recomputes the expected charge from the three filled slots, using the same pricing call
        // with 3.
        int paid = 0;
        for (int slot = 0; slot < 3; slot++) {
            int booster = game.getSlot(slot);
            paid += ServerRequest.getBoosterValue(booster, 3, GameMenuScreen.boosterPrices[booster]);
        }
        assertEquals(cash - paid, game.getCashBalance());
    }

    @Test
    public void garageBuysACar() {
        game.addCash(1000000);
        Phone.choose(2); // Garage
        assertEquals(30, Phone.state());
        byte car = 0;
        // Skips the cars already owned, including any bought by earlier tests.
        while (game.hasCar(car)) {
            Phone.choose(0); // next car
            car++;
        }
        int cash = game.getCashBalance();
        Phone.choose(2); // buy (select is hidden for a car not owned)
        assertTrue(game.hasCar(car));
        assertEquals(cash - game.getCarPrice(car), game.getCashBalance());
    }

    @Test
    public void tunerShopBuysAnUpgradeLevel() {
        game.addCash(1000000);
        Phone.choose(3); // Tuner
        assertEquals(40, Phone.state());
        int car = game.getCarIndex();
        byte level = GameCanvas.getUpgradeLevel(car, 0);
        int cash = game.getCashBalance();
        Phone.choose(0); // category 0
        assertEquals(level + 1, GameCanvas.getUpgradeLevel(car, 0));
        assertEquals(cash - game.getUpgradeCost(car, 0, level + 1), game.getCashBalance());
    }

    @Test
    public void shopPacksAreNotSold() {
        int cash = game.getCashBalance();
        Phone.choose(7); // Shop
        assertEquals(55, Phone.state());
        Phone.choose(0); // first cash pack
        assertEquals(79, Phone.state());
        Phone.choose(0); // yes
        assertEquals(56, Phone.state()); // not available
        assertEquals(cash, game.getCashBalance());
    }

    @Test
    public void optionsToggleVibrationAndUnits() {
        Phone.choose(8); // Options
        boolean vibration = GameCanvas.isVibrationOn();
        // Both are read first, because options persist from earlier tests.
        boolean metric = GameCanvas.isMetric();
        Phone.choose(1); // vibration
        assertEquals(!vibration, GameCanvas.isVibrationOn());
        Phone.choose(2); // units (from the vibration row)
        // The >> 16 drops the fraction: 100 km is about 62.1 miles, which truncates to 62.
        assertEquals(!metric, GameCanvas.isMetric());
        // 100 km shows as 62 miles
        assertEquals(GameCanvas.isMetric() ? 100 : 62, GameCanvas.toDisplayUnits(100 << 16) >> 16);
    }

    @Test
    public void soundOnPlaysEachRequestedSongInPlaceOfTheLast() {
        Phone.choose(8); // Options
        Phone.choose(0); // sound on
        ResourceCache sound = game.getSound();
        try {
            game.playSong(0);
            assertEquals(SoundConstants.soundTypes[0], sound.currentIndex);
            game.playSong(3);
            assertEquals(SoundConstants.soundTypes[3], sound.currentIndex);
        } finally {
            // Stops the song and turns sound off so no audio carries into later tests.
            game.stopSongNow();
            Phone.press(Phone.SELECT); // sound off
        }
    }

    @Test
    public void achievementsPageThroughTheAwards() {
        Phone.choose(5); // Achievements
        assertEquals(45, Phone.state());
        ScreenBase screen = game.getScreen();
        assertEquals(game.getAchievementTitle(0).toString(), screen.buildLabel(253).toString());
        Phone.choose(0); // next
        assertEquals(game.getAchievementTitle(1).toString(), screen.buildLabel(253).toString());
        Phone.choose(1); // previous
        assertEquals(game.getAchievementTitle(0).toString(), screen.buildLabel(253).toString());
    }

    @Test
    public void onlineMenuSignsInAndShowsTheHighscores() throws Exception {
        StandInServer server = new StandInServer(0, 7, 3600, 6, 1, 0); // a patrol, no time limit
        try {
            // Points the game at this server before the state reset, so the sign-in goes to it.
            Phone.useServer(server.baseUrl());
            // Forgets any account left by an earlier test, so signing in starts fresh.
            ServerRequest.resetState();
            Phone.choose(4); // Online: signs in while the wait state shows
            Phone.awaitRequest();
            assertEquals(70, Phone.state());
            assertTrue(ServerRequest.isReady());
            assertFalse(ServerRequest.isRegistered()); // no billing id arrived
            Phone.choose(0); // the tournament: a patrol with no limit has 4 minutes
            Phone.awaitRequest();
            assertEquals(71, Phone.state());
            assertEquals("04:00.0", game.getScreen().buildLabel(214).toString());
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(70, Phone.state());
            Phone.choose(1); // highscores
            Phone.awaitRequest();
            assertEquals(72, Phone.state());
        } finally {
            // Stopped in finally so that a failed assertion still releases the server.
            server.stop();
        }
    }

    /**
     * The billing service (a test's own call here) hands over an id; going online sends it, the
     * stand-in accepts it, and the registered player's lottery opens in the online menu.
     */
    @Test
    public void goingOnlineRegistersTheBillingIdAndOpensTheLottery() throws Exception {
        StandInServer server = new StandInServer(0, 7, 3600, 2, 1, 90);
        try {
            Phone.useServer(server.baseUrl());
            ServerRequest.resetState();
            server.setBillingAccepted(true);
            // Set before going online, because the sign-in is what sends the id.
            ServerRequest.setBillingUid("billing-1");
            Phone.choose(4); // Online
            Phone.awaitRequest();
            assertEquals(70, Phone.state());
            assertTrue(ServerRequest.isRegistered());
            assertFalse(ServerRequest.isBillingChanged());
            int cash = game.getCashBalance();
            // Row 4 appears only for a registered player.
            Phone.choose(4); // the lottery, shown once registered
            assertEquals(76, Phone.state());
            Phone.choose(1); // the second pick
            assertEquals(77, Phone.state());
            assertFalse(ServerRequest.isLotteryDue());
            // the stand-in's lottery: nothing, or 10000 cash
            assertEquals(cash + (ServerRequest.getLotteryPick(1) == 1 ? 10000 : 0), game.getCashBalance());
        } finally {
            server.stop();
        }
    }
}
