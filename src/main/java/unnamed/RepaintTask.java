/*
 * Timer callback that drives the game loop: on each run it advances the canvas by the milliseconds
 * elapsed since the previous tick and requests a repaint, or, once the canvas is no longer active,
 * shuts the application down.
 */
package unnamed;

import com.ea.nfs10.MonkeyApp;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

final class RepaintTask extends TimerTask {

    private final GameCanvas canvas;
    private long lastTime;

    RepaintTask(GameCanvas canvas) {
        this.canvas = canvas;
        lastTime = System.currentTimeMillis();
    }

    public final void run() {
        try {
            // isActive is true while the game should keep running; the else branch performs the
            // shutdown.
            if (GameCanvas.isActive(canvas)) {
                if (!GameCanvas.isCanvasPaused(canvas) && !GameCanvas.isPaintPending()) {
                    // The pending flag is set before ticking so later timer runs skip the canvas
                    // while a paint is still outstanding, which keeps ticks from piling up.
                    GameCanvas.markPaintPending();
                    long currentTime = System.currentTimeMillis();
                    // The delta is cast to int, e.g. runs at 1000 and 1040 ms pass 40; lastTime is
                    // not advanced while paused, so the first tick afterwards includes the paused
                    // time.
                    canvas.tick((int) (currentTime - lastTime));
                    lastTime = currentTime;
                    ((Canvas) canvas).repaint();
                }

            } else {
                MonkeyApp app;
                // Clearing owner in the finally block makes this shutdown run at most once even
                // though the timer keeps firing.
                if ((app = GameCanvas.getMonkeyApp(canvas)).owner != null) {
                    try {
                        app.destroyApp(true);
                        if (MonkeyApp.platformUrl != null) {
                            ((MIDlet) app).platformRequest(MonkeyApp.platformUrl);
                        }
                    } catch (Exception e) {
                        // the application is shut down in any case
                    } finally {
                        ((MIDlet) app).notifyDestroyed();
                        app.owner = null;
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
