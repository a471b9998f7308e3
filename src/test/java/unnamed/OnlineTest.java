package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * Runs ServerRequest's online jobs against the stand-in server (stubs/server), one fresh server
 * and one fresh player per test. The game itself runs under MicroEmulator in this JVM (JAD
 * properties from game.jad), without its timer, so only the tests drive ServerRequest.
 */
public class OnlineTest {

    private StandInServer server;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.boot();
    }

    @Before
    public void startServer() throws Exception {
        // tournament 7: event 2, level 1, time limit 90 s, one hour left
        server = new StandInServer(0, 7, 3600, 2, 1, 90);
        Phone.useServer(server.baseUrl());
        newPlayer("Ann");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Forgets the account, then registers and checks a new one under the given name. */
    private static void newPlayer(String name) throws InterruptedException {
        ServerRequest.resetState();
        GameCanvas.setPlayerName(TextRenderer.toBuffer(name));
        ServerRequest.startSession(false);
        assertEquals(2, await());
    }

    /** Waits while a request is in progress; returns the final state. */
    private static int await() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            int state = ServerRequest.getState();
            if (state <= 0 || state == 2 || state == 9) {
                return state;
            }
            Thread.sleep(25);
        }
        return ServerRequest.getState();
    }

    private static void submit(int timeMs) throws InterruptedException {
        ServerRequest.submitRaceResult(timeMs);
        assertEquals(2, await());
    }

    @Test
    public void registersAndChecksUser() {
        assertTrue(ServerRequest.isReady());
        assertTrue(Integer.parseInt(ServerRequest.getUserIdString()) > 0);
        assertEquals("LOCAL", ServerRequest.getServerKey().toString());
        assertFalse(ServerRequest.isPremium());
        // check_user carried the tournament too
        assertTrue(ServerRequest.isTournamentActive());
    }

    @Test
    public void fetchesTournamentInfo() throws InterruptedException {
        ServerRequest.startTournamentInfo(true);
        assertEquals(2, await());
        assertTrue(ServerRequest.isTournamentActive());
        assertEquals(2, ServerRequest.getEventType());
        assertEquals(1, ServerRequest.getLevel());
        assertEquals(90, ServerRequest.getCarClass());
        assertTrue(ServerRequest.getTournamentSecondsLeft() > 3500);
    }

    @Test
    public void submitsRaceResultsAndRanksThem() throws InterruptedException {
        submit(83210);
        assertEquals(1, ServerRequest.getMyRank());
        assertEquals(1, ServerRequest.getHighscoreCount());
        assertEquals(2, ServerRequest.getHighscoreFlag(0)); // own row
        newPlayer("Bob");
        submit(90000);
        submit(70000); // a better time replaces the old one
        assertEquals(1, ServerRequest.getMyRank());
        assertEquals(ServerRequest.formatTime(70000), ServerRequest.getMyTime());
        assertEquals(2, ServerRequest.getHighscoreCount());
        assertEquals("Bob", ServerRequest.getHighscoreName(0));
        assertEquals("Ann", ServerRequest.getHighscoreName(1));
        assertEquals(ServerRequest.formatTime(83210), ServerRequest.getHighscoreTime(1));
        assertEquals(0, ServerRequest.getHighscoreFlag(1));
        assertEquals(2, ServerRequest.getHighscoreId(1));
    }

    @Test
    public void addsAndRemovesFriend() throws InterruptedException {
        submit(83210);
        newPlayer("Bob");
        submit(70000);
        ServerRequest.addFriendAt(1); // Ann's row
        assertEquals(9, await());
        assertEquals("Ann", ServerRequest.getFriendName());
        ServerRequest.requestHighscores(3); // friends
        assertEquals(2, await());
        assertEquals(2, ServerRequest.getHighscoreCount());
        assertEquals(1, ServerRequest.getHighscoreFlag(1));
        ServerRequest.removeFriendAt(1);
        assertEquals(9, await());
        ServerRequest.requestHighscores(3);
        assertEquals(2, await());
        assertEquals(1, ServerRequest.getHighscoreCount());
        ServerRequest.addFriend("999");
        assertEquals(-2, await()); // no such player
    }

    @Test
    public void changesName() throws InterruptedException {
        ServerRequest.requestNameChange("Ann Racer");
        assertEquals(2, await());
        assertEquals("Ann Racer", GameCanvas.getPlayerName().toString());
        submit(83210);
        assertEquals("Ann Racer", ServerRequest.getHighscoreName(0));
    }
}
