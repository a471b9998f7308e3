package unnamed;

import static org.junit.Assert.assertTrue;

import com.ea.nfs10.MonkeyApp;

/**
 * Test helper: the game's MIDlet run in this JVM under MicroEmulator (JAD properties from
 * game.jad, record stores in memory). It builds the canvas and loads the language as MonkeyApp
 * does but starts no timer, so the tests drive the frames and keys themselves.
 */
public class Phone extends MonkeyApp {
    /**
     * Digit keys use their character codes, as MIDP's Canvas.KEY_NUM constants do; the soft keys
     * are negative device codes.
     */
    static final int UP = '2';
    static final int DOWN = '8';
    static final int SELECT = '5';
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /**
     * Set by startApp on the MIDlet's thread and polled by boot() on the test thread.
     */
    private static volatile boolean started;

    protected void startApp() {
        // MIDP may call startApp again after a pause; the flag keeps the canvas from being built
        // twice.
        if (!started) {
            GameCanvas.init(this);
            GameCanvas.getInstance().onStart();
            started = true;
        }
    }

    /**
     * Synchronized so that test classes share one emulator: only the first call launches it, and
     * later calls find started set.
     */
    static synchronized GameCanvas boot() throws Exception {
        if (!started) {
            // "system": the MIDlet shares this class loader, so the tests see its statics
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                "--rms", "memory", Phone.class.getName(), "--propertiesjad", "game.jad"});
            // Waits at most 300 x 100 ms = 30 s for startApp.
            for (int i = 0; i < 300 && !started; i++) {
                Thread.sleep(100);
            }
        }
        assertTrue("the game did not start", started);
        frames(1); // the first frame builds the menu screen
        return GameCanvas.getInstance();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each frame passes 50 to tick, so 20 frames make 1 s of game time.
            GameCanvas.getInstance().tick(50);
        }
    }

    /** One key press and release, a frame each. */
    static void press(int keyCode) {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /** Moves the selection down `item` rows from the first, then selects. */
    static void choose(int item) {
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    /**
     * Points the game at a stand-in server. srvdat.bin is read through String.class, which sees
     * no class path resources outside MicroEmulator's MIDlet class loader on Java 9+, so the
     * address it would hold is set directly.
     */
    static void useServer(String baseUrl) throws Exception {
        java.lang.reflect.Field field = ServerRequest.class.getDeclaredField("baseUrl");
        field.setAccessible(true);
        field.set(null, baseUrl);
    }

    /** Waits while the menu's wait state (60) shows a request in progress. */
    static void awaitRequest() throws InterruptedException {
        awaitWhile(60);
    }

    /** Waits, a frame at a time, while a request in progress holds the state. */
    static void awaitWhile(int state) throws InterruptedException {
        // Gives up after 100 frames, about 2 s of sleeping, without failing, so callers check the
        // state themselves.
        for (int i = 0; i < 100 && state() == state; i++) {
            Thread.sleep(20);
            frames(1);
        }
    }

    static int state() {
        return GameCanvas.getInstance().getScreen().input.stateId;
    }

    /** Builds screen `screen` in `state` on the next frame, as GameCanvas switches screens. */
    static void open(int screen, int state) {
        GameCanvas.setNextScreen(screen, state);
        frames(2);
    }
}
