package unnamed;

/**
 * Scratch int arrays handed out as a stack: each obtain is paired with a release once the caller
 * is done with the array, and pairs may nest. A released array is handed out again, with its old
 * contents, by a later obtain.
 */
public final class ArrayPool {
    private static final ArrayPool instance = new ArrayPool();

    private int[][] arrays = new int[4][];
    private int depth;

    public static ArrayPool getInstance() {
        return instance;
    }

    /**
     * Returns an array of at least the given length.
     */
    public int[] obtain(int length) {
        if (depth == arrays.length) {
            // Doubling keeps depth below the new length, so arrays[depth] below is always in
            // range.
            int[][] grown = new int[depth * 2][];
            System.arraycopy(arrays, 0, grown, 0, depth);
            arrays = grown;
        }
        // A level's array is kept for reuse; a request longer than it replaces it, losing the old
        // contents.
        if (arrays[depth] == null || arrays[depth].length < length) {
            arrays[depth] = new int[length];
        }
        return arrays[depth++];
    }

    /**
     * Gives back the array of the most recent unreleased obtain.
     */
    public void release() {
        depth--;
    }
}
