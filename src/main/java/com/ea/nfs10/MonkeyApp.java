package com.ea.nfs10;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: builds the game canvas on the first start and hands the life cycle on to it.
 */
public class MonkeyApp extends MIDlet {

    /**
     * Opened with platformRequest when the game has shut down; null opens nothing.
     */
    public static String platformUrl;

    /**
     * Non-null while the game runs; RepaintTask clears it once it has shut down.
     */
    public Object owner;

    protected void startApp() {
        // After a pause, GameCanvas.showNotify restarts the timer itself.
        if (owner != null)
            return;
        GameCanvas.init(this);
        GameCanvas canvas = GameCanvas.getInstance();
        // Set before anything else, so a later startApp, as after a pause, returns at the guard
        // instead of building a second canvas.
        owner = canvas;
        // The game draws its own soft-key labels and reads the soft keys as key codes.
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.onStart();
        canvas.startTimer();
    }

    protected void pauseApp() {
        GameCanvas.getInstance().pause();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas canvas = GameCanvas.getInstance();
        // Runs on every destroy; the unconditional flag is not looked at.
        canvas.saveSettings();
        canvas.saveProgress();
    }
}
