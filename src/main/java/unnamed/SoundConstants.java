package unnamed;

/**
 * Sound indices of GameCanvas and the cache.
 */
public interface SoundConstants {
    /**
     * Resource index of each sound, -1 for none. 0 to 3 are the music tracks (a race picks 0, 2
     * or 3); 4 is played when sound is switched on, 7 when steering hits its limit, 8 on a hard
     * collision, 10 and 11 when an item is hit (11 for item type 24).
     */
    int[] soundTypes = {184, 185, 188, 189, 178, 181, 186, 187, 182, 183, 179, 180};
}
