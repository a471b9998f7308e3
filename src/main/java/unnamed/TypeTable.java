package unnamed;

/**
 * Maps a typeIndex read from a track geometry file to a type: for a piece, its piece type (an
 * entry of /splines.bin); for a marker, its object kind (4/5 pickups, 11 to 14 side markers, 18
 * start, 19 end, 21 checkpoint, 23/24 items). The table is the identity, so the geometry files
 * store the type itself.
 */
final class TypeTable {
    /**
     * Entry i holds i for 0 to 24 only.
     */
    static final short[] codes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
            19, 20, 21, 22, 23, 24};

    private TypeTable() {
    }
}
