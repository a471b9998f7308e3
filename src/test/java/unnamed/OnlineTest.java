package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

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

    /**
     * A new server per test, so no highscores or friends carry over.
     */
    private StandInServer server;

    @BeforeClass
    public static void startGame() throws Exception {
        // Booted once for all tests; the returned game is not needed here.
        Phone.boot();
    }

    @Before
    public void startServer() throws Exception {
        // tournament 7: event 2, level 1, time limit 90 s, one hour left
        server = new StandInServer(0, 7, 3600, 2, 1, 90);
        // Set before newPlayer so that registration reaches this test's server.
        Phone.useServer(server.baseUrl());
        newPlayer("Ann");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Forgets the account, then registers and checks a new one under the given name. */
    private static void newPlayer(String name) throws InterruptedException {
        // Drops the previous account so the name registers a new player. Earlier players' rows
        // stay on the server.
        ServerRequest.resetState();
        GameCanvas.setPlayerName(TextRenderer.toBuffer(name));
        ServerRequest.startSession(false);
        // State 2 means the request finished successfully.
        assertEquals(2, await());
    }

    /** Waits while a request is in progress; returns the final state. */
    private static int await() throws InterruptedException {
        // Polls for up to about 5 seconds (200 x 25 ms). A request that never ends then fails the
        // assertion instead of blocking. States 2 and 9 end a request, and 0 or below are errors.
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
        assertEquals(2, ServerRequest.getEventIndex());
        assertEquals(1, ServerRequest.getLevel());
        assertEquals(90, ServerRequest.getCarClass());
        // One hour was set, less the time the requests took.
        assertTrue(ServerRequest.getTournamentSecondsLeft() > 3500);
    }

    @Test
    public void submitsRaceResultsAndRanksThem() throws InterruptedException {
        submit(83210);
        // A single entry ranks first.
        assertEquals(1, ServerRequest.getMyRank());
        assertEquals(1, ServerRequest.getHighscoreCount());
        assertEquals(2, ServerRequest.getHighscoreStatus(0)); // own row
        newPlayer("Bob");
        submit(90000);
        // The count stays at 2 below, so the better time replaced Bob's row instead of adding one.
        submit(70000); // a better time replaces the old one
        assertEquals(1, ServerRequest.getMyRank());
        assertEquals(ServerRequest.formatTime(70000), ServerRequest.getMyTime());
        assertEquals(2, ServerRequest.getHighscoreCount());
        assertEquals("Bob", ServerRequest.getHighscoreName(0));
        assertEquals("Ann", ServerRequest.getHighscoreName(1));
        assertEquals(ServerRequest.formatTime(83210), ServerRequest.getHighscoreTime(1));
        // Row status is 0 for another player, 1 for a friend and 2 for the player's own row.
        assertEquals(0, ServerRequest.getHighscoreStatus(1));
        assertEquals(2, ServerRequest.getHighscoreRank(1));
    }

    @Test
    public void addsAndRemovesFriend() throws InterruptedException {
        submit(83210);
        newPlayer("Bob");
        submit(70000);
        // Row 1 is Ann's, because Bob's 70000 ranks first.
        ServerRequest.addFriendAt(1); // Ann's row
        // A friend change ends in state 9 rather than 2.
        assertEquals(9, await());
        assertEquals("Ann", ServerRequest.getFriendName());
        ServerRequest.requestHighscores(3); // friends
        assertEquals(2, await());
        assertEquals(2, ServerRequest.getHighscoreCount());
        assertEquals(1, ServerRequest.getHighscoreStatus(1));
        ServerRequest.removeFriendAt(1);
        assertEquals(9, await());
        ServerRequest.requestHighscores(3);
        assertEquals(2, await());
        // Once the friend is removed, only the player's own row is left.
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

    /** Remote event records (as a restored account sends them) of event 0 with the time. */
    private static DataInputStream remoteRecords(int time) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: two ints, an event count, then per event an index byte, best and lap ints, and 9
        // more bytes.
        out.writeInt(0); // parts owned
        out.writeInt(0); // parts enabled
        out.writeInt(1); // one event
        out.writeByte(0);
        out.writeInt(time); // best
        out.writeInt(time); // lap
        out.write(new byte[9]); // rank, top speed, best score
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** Event 0's best and lap time as the game saves them. */
    private static String times(GameCanvas game) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.saveEventRecords(new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // Relies on the saved layout of three ints, one byte per event, then event 0's best and
        // lap.
        in.skipBytes(12 + game.getEventCount());
        return in.readInt() + " " + in.readInt();
    }

    @Test
    public void mergedRecordsKeepTheBetterTimesAndIgnoreARemoteNone() throws IOException {
        GameCanvas game = GameCanvas.getInstance();
        // Merges a remote time first so the local times are known to be set before the next
        // checks.
        game.mergeEventRecords(remoteRecords(600000));
        String local = times(game);
        assertFalse(local, local.startsWith("0 ") || local.endsWith(" 0"));
        // A remote 0 means no time. It must not win just because it is smaller.
        game.mergeEventRecords(remoteRecords(0)); // no time on the remote side
        assertEquals(local, times(game));
        game.mergeEventRecords(remoteRecords(1000)); // a better one
        assertEquals("1000 1000", times(game));
    }

    /**
     * A finished tournament's history, as check_user's reply carries it, with its tier table:
     * rank 5 falls in the 4-10 tier, whose cash is paid.
     */
    @Test
    public void tournamentHistoryPaysTheRewardOfTheRanksTier() throws Exception {
        // The tier table is a leading int, then five tiers of cash and achievement ints.
        ByteArrayOutputStream tiers = new ByteArrayOutputStream();
        DataOutputStream tiersOut = new DataOutputStream(tiers);
        tiersOut.writeInt(0);
        for (int tier = 1; tier <= 5; tier++) {
            tiersOut.writeInt(tier * 1000); // cash
            tiersOut.writeInt(0); // no achievement
        }
        ByteArrayOutputStream history = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(history);
        out.writeInt(0);
        out.writeInt(7); // tournament
        out.writeInt(5); // rank
        out.writeInt(83210);
        // Each of the top three rows is an int, a short and a time int.
        for (int i = 0; i < 3; i++) { // the top three
            out.writeInt(i + 1);
            out.writeShort(0);
            out.writeInt(80000);
        }
        // The tier table follows its own length in bytes.
        out.writeInt(tiers.size());
        tiers.writeTo(out);
        GameCanvas game = GameCanvas.getInstance();
        int cash = game.getCashBalance();
        // Called by reflection so that a reply can be parsed without a server round trip.
        java.lang.reflect.Method parse = ServerRequest.class.getDeclaredMethod("parseRankData", byte[].class);
        parse.setAccessible(true);
        parse.invoke(null, history.toByteArray());
        assertEquals(5, ServerRequest.getCurrentRank());
        // Tier n pays n * 1000, so rank 5 in the fourth tier (4 to 10) pays 4000.
        assertEquals("4000", ServerRequest.getRewardEntry(0)[1]);
        // Parsing the history pays the reward straight away.
        assertEquals(cash + 4000, game.getCashBalance());
    }
}
