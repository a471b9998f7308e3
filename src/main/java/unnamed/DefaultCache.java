package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound player. Sound i is resource SoundConstants.soundTypes[i]; the cache keeps the bytes
 * of each sound once loaded and makes a new Player for every play, so a replay starts from the
 * beginning. One sound plays at a time: leaving a sound closes its player, and in mode 1 a sound
 * does not interrupt one that is still playing.
 */
final class DefaultCache extends ResourceCache {
    /**
     * Default 1 plays each sound once; the count is set on the player only when the sound starts
     * in onEnter.
     */
    private int loopCount = 1;

    public void play(int sound) {
        switchTo(SoundConstants.soundTypes[sound]);
    }

    /**
     * Stops the sound if it is the one playing.
     */
    public void stop(int sound) {
        refresh(SoundConstants.soundTypes[sound]);
    }

    public void stop() {
        releaseCurrent();
    }

    /**
     * Applies to the sounds played after this call; -1 loops until stopped.
     */
    public void setLoopCount(int count) {
        loopCount = count;
    }

    public void vibrate() {
        // 200 ms of vibration on the application's display.
        Display.getDisplay(SpriteSheet.app).vibrate(200);
    }

    /**
     * Returns null when the sound cannot be played here; MIDI data starts with "MThd", anything
     * else is taken as AMR.
     */
    protected Object decode(byte[] data) {
        try {
            // Only the first byte is looked at. Empty data throws on data[0] and gives null like
            // any other failure.
            String type = data[0] == 'M' ? "audio/midi" : "audio/amr";
            return Manager.createPlayer(new ByteArrayInputStream(data), type);
        } catch (Exception e) {
            return null;
        }
    }

    protected boolean isLocked() {
        // A player that has finished or never started is not STARTED, so it no longer holds off
        // the next sound.
        return current != null && ((Player) current).getState() == Player.STARTED;
    }

    protected void onEnter(int index) {
        currentIndex = index;
        if (current != null) {
            try {
                ((Player) current).setLoopCount(loopCount);
                ((Player) current).start();
            } catch (Exception e) {
                // A sound the device cannot start stays silent.
            }
        }
    }

    protected void onLeave(int index) {
        // Leaving a sound that is not the current one leaves the playing sound alone.
        if (index == currentIndex) {
            if (current != null) {
                ((Player) current).close();
                current = null;
            }
            // -1 marks that no sound is current.
            currentIndex = -1;
        }
    }
}
