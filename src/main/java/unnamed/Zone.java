package unnamed;

/**
 * Axis-aligned box on the track plane (x and z, 16.16).
 */
public final class Zone {
    /**
     * The fields are public and unchecked; nothing here keeps min at or below max.
     */
    public int minX;
    public int minZ;
    public int maxX;
    public int maxZ;
}
