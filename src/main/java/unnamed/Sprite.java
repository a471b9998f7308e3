package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays the frames of one Renderer sprite id. Speed is in frames per second. An animation plays
 * once and then stops on its last frame, inactive, unless setLoop(true) makes it wrap.
 */
public final class Sprite {
    public int spriteId = -1;
    public int frame;
    private int speed;
    /** Elapsed milliseconds times speed since the last frame step; a step is 1000. */
    private int time;
    private boolean loop;
    private boolean active;

    /**
     * Starts the sprite from frame 0 unless it is already playing it; the speed always changes.
     */
    public void setAnimation(int sprite, int speed) {
        // Calling again with the playing sprite keeps frame and time, so calling it every tick
        // does not restart the animation.
        if (sprite != spriteId || !active) {
            spriteId = sprite;
            frame = 0;
            time = 0;
            active = true;
        }
        this.speed = speed;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * Activating restarts the animation from frame 0.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            frame = 0;
            time = 0;
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Does nothing while inactive or before the first setAnimation.
     */
    public void advance(int ms) {
        if (!active || spriteId < 0) {
            return;
        }
        // For example, speed 10 over 250 ms adds 2500: two frame steps with 500 left over. A speed
        // of 0 holds the frame.
        time += ms * speed;
        // A loop, not an if, so a long delta steps several frames.
        while (time >= 1000) {
            time -= 1000;
            if (frame + 1 < Renderer.getFrameCount(spriteId)) {
                frame++;
            } else if (loop) {
                frame = 0;
            } else {
                // The leftover time stays, but setActive(true) and a new setAnimation both reset
                // it.
                active = false;
                return;
            }
        }
    }

    /**
     * Draws the current frame whether or not the sprite is active; nothing before the first
     * setAnimation.
     */
    public void draw(Graphics g, int x, int y) {
        if (spriteId >= 0) {
            Renderer.drawFrame(g, spriteId, frame, x, y);
        }
    }
}
