package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * One race of each event type, built by GameCanvas as the menu starts it and driven with the
 * phone's keys (hints closed) until its results show; the result is then settled into the
 * career's records and the player goes on to the menu.
 */
public class RaceTest {
    /**
     * Boot starts the game once per JVM, so every test here drives the same game and career.
     */
    private static GameCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Phone.boot();
    }

    @Before
    public void sameTraffic() throws Exception { // the same traffic and rivals in each run
        // A fresh Random(1) before each test, so races driven by the same keys repeat.
        java.lang.reflect.Field rng = GameCanvas.class.getDeclaredField("rng");
        rng.setAccessible(true);
        rng.set(game, new java.util.Random(1));
    }

    private static int firstEventOfType(int type) {
        for (int event = 0; event < game.getEventCount(); event++) {
            if (game.getEventType(event) == type) {
                return event;
            }
        }
        throw new AssertionError("no event of type " + type);
    }

    /**
     * The key holdKey has down, 0 for none; it carries over between races unless released.
     */
    private static int held;

    /** Holds `key` (0 none) from this frame on, releasing the key held before. */
    private static void holdKey(int key) {
        // A key is pressed only on a change, so holding it over many frames sends no repeated
        // presses.
        if (key != held) {
            if (held != 0) {
                game.keyReleased(held);
            }
            if (key != 0) {
                game.keyPressed(key);
            }
            held = key;
        }
    }

    /** The steering key that takes the player toward lateral `aim`, 0 within `band` of it. */
    private static int toward(Body player, int aim, int band) {
        int lateral = player.getLateral();
        // '4' lowers the lateral and '6' raises it. With aim 0 and band 19660, lateral 30000 gives
        // '4', -30000 gives '6' and 10000 gives 0.
        return lateral > aim + band ? '4' : lateral < aim - band ? '6' : 0;
    }

    /**
     * The key for this frame of a race of the type. Races: the middle of the road, with a nitro
     * now and then. Highway escape: the verge while a pursuer (neither waiting nor crashed)
     * chases, so that it follows the car off the road and crashes. Highway chase: tail the
     * suspect, with nitro while it is far ahead. Patrol: nitro while the suspect is far ahead,
     * then in behind it, braking to stay there.
     */
    private static int key(int type, GameScreen screen, int frame) throws Exception {
        Body player = screen.getPlayer();
        if (type == 4) {
            boolean pursued = false;
            for (Body police : (Body[]) read(GameScreen.class, screen, "trackedBodies")) {
                pursued |= police != null && police.getState() != 1 && police.getState() != 8;
            }
            // Runs 98304 (1.5, where 65536 is 1.0 as in tail) out on the side the car is already
            // on, so it never crosses the middle to get there.
            int aim = !pursued ? 0 : player.getLateral() >= 0 ? 98304 : -98304;
            // Every 40th frame (2 s) a nitro press takes the place of steering.
            return frame % 40 == 0 ? '2' : toward(player, aim, 9830);
        }
        Body suspect = type == 5 ? (Body) read(GameScreen.class, screen, "lockedBody") : null;
        if (suspect != null) {
            int key = tail(player, suspect); // with nitro while the suspect is far ahead
            // Nitro only when not braking, more than 196608 (3.0) behind and not already boosting.
            return key != '8' && player.trackDistanceTo(suspect) > 196608 && !player.isBoosting() ? '2' : key;
        }
        if (type == 6) {
            for (Body car : (Body[]) read(GameScreen.class, screen, "bodies")) {
                if (car.isActive() && car.isRacer() && car != player) {
                    int gap = player.trackDistanceTo(car);
                    // Nitro only once this gauge field is past 1310720.
                    boolean charged = !player.isBoosting() && field(screen, "bestLapScore") > 1310720;
                    // Uses the first active rival racer only: brakes when under 58982 behind it,
                    // uses nitro when more than 196608 behind, and otherwise lines up with it.
                    return gap < 58982 ? '8' : gap > 196608 && charged ? '2' : toward(player, car.getLateral(), 6553);
                }
            }
            // No active rival: no key.
            return 0;
        }
        return frame % 40 == 0 ? '2' : toward(player, 0, 19660);
    }

    /** The key that keeps the player in behind the suspect, braking to stay about 1.0 behind. */
    private static int tail(Body player, Body suspect) {
        int gap = player.trackDistanceTo(suspect);
        long closing = player.getSpeed() - suspect.getSpeed();
        // Stopping distance is closing² / (2 x braking). With closing 131072 and braking 65536
        // that is 131072, more than a gap of 180000 less 65536, so the car brakes. The square is
        // taken in long because 65536² already overflows int.
        boolean near = closing > 0 && closing * closing / (2 * game.getBraking()) > gap - 65536;
        // The aim stays within 1.0 of the middle even when the suspect is further out.
        int aim = Math.max(-65536, Math.min(65536, suspect.getLateral()));
        // The car also brakes when under 55705 (0.85) behind.
        return gap < 55705 || near ? '8' : toward(player, aim, 6553);
    }

    /**
     * Races the first event of the type in the career (stage 3), driven as key() says.
     */
    private static String race(int type) throws Exception {
        int event = firstEventOfType(type);
        Phone.open(0, 10);
        game.setRaceMode(type == 5 || type == 6); // the police career
        game.selectEvent(3, event);
        game.startEvent(event);
        Phone.frames(2);
        return drive(type);
    }

    /** Drives the race that has started until its results show; returns the states seen. */
    private static String drive(int type) throws Exception {
        assertTrue(game.getScreen() instanceof GameScreen);
        StringBuffer seen = new StringBuffer();
        int last = -1;
        // Stops at the results (107) or after 6000 frames (300 s).
        for (int frame = 0; frame < 6000 && last != 107; frame++) {
            // State 117 is a hint: release the key, then close the hint before steering again. The
            // car is steered only while racing (102).
            if (last == 117) {
                holdKey(0);
                Phone.press(Phone.SELECT); // a hint
            } else if (last == 102) {
                holdKey(key(type, (GameScreen) game.getScreen(), frame));
            }
            Phone.frames(1);
            // Each state change is recorded once, so seen reads like " 97 100 102 103 107 ".
            if (Phone.state() != last) {
                last = Phone.state();
                seen.append(' ').append(last);
            }
        }
        holdKey(0);
        // The trailing space lets callers match " 107 $" and endsWith(" 107 ").
        return seen.append(' ').toString();
    }

    /** The race screen of the last race to its results. */
    private static GameScreen raced;

    /**
     * Races the type's first event to its results and leaves them; returns the medal tier that
     * the race was settled with (-1 none, 3 gold).
     */
    private static int raceToResults(int type, boolean countdown) throws Exception {
        int event = firstEventOfType(type);
        // Cash before the race, to check that the reward is paid at the results and not again on
        // continuing.
        int cash = game.getCashBalance();
        String states = race(type);
        assertTrue(states, states.startsWith(" 97 ")); // loading
        // Only event types with a countdown pass through 100; escape, chase and patrol pass false.
        assertEquals(states, countdown, states.indexOf(" 100 ") >= 0);
        assertTrue(states, states.indexOf(" 102 ") >= 0); // racing
        assertTrue(states, states.matches(".* 10[345] 107 $")); // the end, then the results
        // settled: the medal and the time on record, the medal's reward paid once
        java.lang.reflect.Method medal = GameScreen.class.getDeclaredMethod("getTierIndex");
        medal.setAccessible(true);
        raced = (GameScreen) game.getScreen();
        int tier = ((Number) medal.invoke(raced)).intValue();
        // The stored rank may be better than this race's tier if an earlier result stands.
        assertTrue(GameCanvas.getEventRank(event) >= tier);
        assertTrue(GameCanvas.getLapTime(event) > 0);
        int reward = field(raced, "reward"); // a booster may multiply it
        assertTrue(reward >= game.getEventReward(event, tier));
        assertEquals(cash + reward, game.getCashBalance());
        Phone.press(Phone.SELECT); // continue
        Phone.frames(2);
        assertTrue(game.getScreen() instanceof GameMenuScreen);
        // Unchanged after leaving the results: no second payment.
        assertEquals(cash + reward, game.getCashBalance());
        return tier;
    }

    @Test
    public void sprint() throws Exception {
        // a medal: the leading rival's car is faster than the first car, so the traffic decides
        assertTrue(raceToResults(0, true) > 0);
    }

    @Test
    public void circuit() throws Exception {
        assertEquals(3, raceToResults(1, true));
    }

    @Test
    public void knockout() throws Exception {
        assertEquals(3, raceToResults(2, true));
    }

    @Test
    public void speedtrap() throws Exception {
        assertEquals(3, raceToResults(3, true));
    }

    @Test
    public void highwayEscape() throws Exception {
        assertTrue(raceToResults(4, false) > 0); // got away with a medal
    }

    /**
     * The suspect cruises faster than the first car's top speed, so two levels of the tuner
     * shop's speed upgrade go on first; then the car tails the suspect until it is busted.
     */
    @Test
    public void highwayChase() throws Exception {
        Phone.open(0, 10);
        Phone.choose(3); // tuner shop
        Phone.choose(2); // speed: one level
        Phone.press(Phone.SELECT); // and a second
        // Upgrade index 2 is the speed upgrade chosen above.
        assertTrue(GameCanvas.getUpgradeLevel(game.getCarIndex(), 2) >= 2);
        assertTrue(raceToResults(5, false) > 0); // busted, with a medal
    }

    /**
     * A suspect can start too far ahead to be caught in time, so up to five patrols are driven
     * for an arrest. The medal is the arrests' and the patrol's best is the arrests.
     */
    @Test
    public void patrol() throws Exception {
        int event = firstEventOfType(6);
        int arrests = 0;
        // Stops at the first patrol with an arrest, so earlier patrols all had none.
        for (int patrol = 0; patrol < 5 && arrests == 0; patrol++) {
            int tier = raceToResults(6, false);
            arrests = field(raced, "comboBonus");
            int medal = 0;
            for (int target : game.getEventTargets(event)) {
                // A target's upper 16 bits hold an arrest count, and each target met adds a medal.
                // With targets {1<<16, 3<<16, 5<<16} and 3 arrests, the medal is 2.
                medal += arrests >= target >> 16 ? 1 : 0;
            }
            assertEquals(medal == 0 ? -1 : medal, tier);
        }
        assertTrue(arrests > 0);
        // The stored best equals this patrol's arrests because every earlier patrol had none.
        assertEquals(arrests, ((int[]) read(GameCanvas.class, null, "maxGrips"))[event]);
    }

    /**
     * A tournament race, started from the online menu, won, and its result sent when the player
     * goes on from the results: the stand-in ranks it.
     */
    @Test
    public void wonTournamentRaceSendsItsResult() throws Exception {
        // Port 0 picks a free port; tournament 7 runs 3600 s, on event 0, level 0, with the game's
        // default time limit.
        StandInServer server = new StandInServer(0, 7, 3600, 0, 0, 0); // the sprint, event 0
        try {
            Phone.useServer(server.baseUrl());
            // ServerRequest's state is static and shared by every test in this JVM.
            ServerRequest.resetState();
            Phone.open(0, 10);
            Phone.choose(4); // Online
            Phone.awaitRequest();
            Phone.choose(0); // the tournament
            Phone.awaitRequest();
            Phone.choose(0); // race
            Phone.awaitRequest();
            Phone.frames(2);
            assertTrue(game.isStage4());
            assertTrue(drive(0).endsWith(" 103 107 "));
            Phone.press(Phone.SELECT); // continue: the result goes to the server
            // 113 lasts while the result is being sent; 109 follows once it is sent.
            Phone.awaitWhile(113);
            assertEquals(109, Phone.state()); // sent
            // The only result the server holds, so rank 1 of 1.
            assertEquals(1, ServerRequest.getMyRank());
            assertEquals(1, ServerRequest.getHighscoreCount());
        } finally {
            // Stopped in finally, so a failing test leaves no server bound to the port.
            server.stop();
        }
    }

    /** Frames with a key held; returns after the key's release. */
    private static void hold(int keyCode, int frames) {
        game.keyPressed(keyCode);
        Phone.frames(frames);
        game.keyReleased(keyCode);
        Phone.frames(1);
    }

    @Test
    public void keysDriveTheCarAndPauseHoldsTheRace() throws Exception {
        int event = firstEventOfType(0);
        Phone.open(0, 10);
        game.setRaceMode(false);
        game.selectEvent(3, event);
        game.startEvent(event);
        // Up to 1000 frames to reach racing, closing any hints on the way.
        for (int frame = 0; frame < 1000 && Phone.state() != 102; frame++) {
            Phone.frames(1);
            if (Phone.state() == 117) {
                Phone.press(Phone.SELECT);
            }
        }
        assertEquals(102, Phone.state());
        Body player = ((GameScreen) game.getScreen()).getPlayer();
        // 60 frames = 3 s at 50 per frame.
        Phone.frames(60);
        int speed = player.getSpeed();
        assertTrue(speed > 0); // the car drives off by itself
        hold('8', 20); // brake
        assertTrue(player.getSpeed() < speed);
        int lateral = player.getLateral();
        hold('4', 10); // steer left
        assertTrue(player.getLateral() < lateral);
        lateral = player.getLateral();
        hold('6', 40); // steer right (the car first loses its drift to the left)
        assertTrue(player.getLateral() > lateral);
        boolean boosted = false;
        // nitro: a press fires it once the gauge has charged past a fifth
        for (int press = 0; press < 100 && !boosted; press++) {
            hold('2', 1);
            boosted = player.isBoosting();
            Phone.frames(10);
        }
        assertTrue(boosted);

        Phone.press(Phone.RIGHT_SOFT); // pause
        assertEquals(122, Phone.state());
        int position = player.getTrackPosition();
        // Paused: 40 frames (2 s) must leave the position unchanged.
        Phone.frames(40);
        assertEquals(position, player.getTrackPosition());
        Phone.press(Phone.SELECT); // resume
        assertEquals(102, Phone.state());
        Phone.frames(10);
        assertTrue(player.getTrackPosition() != position);

        // a hit on a rival starts a combo that ends 5 s later: its last 50 ms frame
        GameScreen screen = (GameScreen) game.getScreen();
        set(screen, "activeOverlay", ((Body[]) read(GameScreen.class, screen, "bodies"))[1]);
        set(screen, "rivalTimeout", 50);
        set(screen, "deadline", 3);
        // One frame of 50 uses up rivalTimeout 50, which ends the combo: the overlay clears and
        // deadline goes from 3 to 1.
        Phone.frames(1);
        assertEquals(null, read(GameScreen.class, screen, "activeOverlay"));
        assertEquals(1, field(screen, "deadline"));
    }

    /**
     * Sets GameScreen fields only.
     */
    private static void set(GameScreen screen, String name, Object value) throws Exception {
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(screen, value);
    }

    /**
     * Pass a null object for static fields.
     */
    private static Object read(Class<?> type, Object object, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static int field(Object object, String name) throws Exception {
        // Always looks the field up on GameScreen, so the object must be a GameScreen, or
        // Field.get throws IllegalArgumentException.
        return ((Number) read(GameScreen.class, object, name)).intValue();
    }

    /**
     * The tutorial (type 7) as the menu starts it, each step done as its hint asks (drive,
     * brake, steer, nitro) until its racer part ends; the race then hands over to its police
     * part (police career, steps from 24): tail the suspect, let it get ahead (31), drop a spike
     * strip (32) and a roadblock (34) in its way, then tail it until it is busted, and the
     * tutorial is done.
     */
    @Test
    public void tutorial() throws Exception {
        // Event 24 is the tutorial, as the next line asserts.
        int event = 24;
        assertEquals(7, game.getEventType(event));
        Phone.open(0, 10);
        game.setRaceMode(false);
        // Stage 2, unlike the races, which use stage 3.
        game.selectEvent(2, event);
        game.startEvent(event);
        Phone.frames(2);
        String ends = "";
        int step = 0;
        // Up to 14000 frames (700 s), ending sooner once the race screen is left.
        for (int frame = 0; frame < 14000 && game.getScreen() instanceof GameScreen; frame++) {
            int state = Phone.state();
            GameScreen screen = (GameScreen) game.getScreen();
            int want = 0;
            // Each end state from 103 to 105 is recorded once, in the order seen.
            if (state >= 103 && state <= 105 && ends.indexOf(" " + state) < 0) {
                ends += " " + state;
            }
            // Only every 8th frame, so the hint has frames to react between presses.
            if (state == 117 && frame % 8 == 0) {
                Phone.press(Phone.SELECT); // the hint
            } else if ((state == 102 || state == 118) && screen.getPlayer() != null) {
                Body player = screen.getPlayer();
                Body suspect = (Body) read(GameScreen.class, screen, "tutorialSuspect");
                step = field(screen, "currentState");
                want = toward(player, 0, 19660); // steering also closes step 5
                // Brakes only above 200000, so the car keeps moving for the steps after this one.
                if (step == 3 && player.getSpeed() > 200000) {
                    want = '8'; // brake
                }
                if (step == 11 && frame % 60 == 0) {
                    Phone.press('2'); // nitro
                }
                if (step >= 24 && suspect != null && suspect.isActive()) {
                    // In step 31 the car brakes until the suspect is 196608 (3.0) ahead.
                    want = step == 31 && player.trackDistanceTo(suspect) < 196608 ? '8' : tail(player, suspect);
                    if ((step == 32 || step == 34) && frame % 40 == 0) {
                        // '1' drops the spike strip and '3' the roadblock, tried every 40th frame
                        // until the step moves on.
                        Phone.press(step == 32 ? '1' : '3');
                    }
                }
            }
            // Called every frame; a want of 0 releases the held key.
            holdKey(want);
            Phone.frames(1);
        }
        holdKey(0);
        assertTrue(ends, ends.startsWith(" 10")); // the racer part ended
        assertTrue(step >= 36); // the police part went through its spike strip and roadblock
        assertTrue(game.getScreen() instanceof GameMenuScreen); // and the tutorial ended
        assertTrue(GameCanvas.isTutorialDone());
    }
}
