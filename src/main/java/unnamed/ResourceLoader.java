package unnamed;

/**
 * Source of raw resource bytes for ResourceCache.
 */
public interface ResourceLoader {
    /**
     * Returns the bytes of resource index (an index into GameAssets.resourcePaths).
     */
    byte[] load(int index);
}
