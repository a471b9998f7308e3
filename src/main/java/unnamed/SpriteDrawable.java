package unnamed;

/**
 * 4x4 matrix of 16.16 values (row-major) used as a matrix stack: each call multiplies the current
 * matrix on the right, so identity(); setPosition; setScaledPosition; setTransform; setValues(p)
 * gives T*S*R*p.
 */
public final class SpriteDrawable {
    private final int[] m = new int[16];

    public SpriteDrawable() {
        identity();
    }

    public void identity() {
        for (int i = 0; i < 16; i++) {
            // Indices 0, 5, 10 and 15 are the diagonal, the only ones where i % 5 is 0.
            m[i] = (i % 5 == 0) ? 65536 : 0;
        }
    }

    /**
     * Rotates by angle (16.16 degrees) about the unit axis (ax, ay, az).
     */
    public void setTransform(int angle, int ax, int ay, int az) {
        // The long keeps angle * 205887 in range before the division. For example, 90 degrees
        // (5898240) gives 102943.
        int radians = (int) ((long) angle * 205887 / (180 << 16));
        int c = MathUtil.cos(radians);
        int s = MathUtil.sin(radians);
        // t is 65536 minus the cosine, the factor shared by every axis term below.
        int t = 65536 - c;
        int[] r = {
            MathUtil.multiply(MathUtil.multiply(t, ax), ax) + c,
            MathUtil.multiply(MathUtil.multiply(t, ax), ay) - MathUtil.multiply(s, az),
            MathUtil.multiply(MathUtil.multiply(t, ax), az) + MathUtil.multiply(s, ay),
            MathUtil.multiply(MathUtil.multiply(t, ax), ay) + MathUtil.multiply(s, az),
            MathUtil.multiply(MathUtil.multiply(t, ay), ay) + c,
            MathUtil.multiply(MathUtil.multiply(t, ay), az) - MathUtil.multiply(s, ax),
            MathUtil.multiply(MathUtil.multiply(t, ax), az) - MathUtil.multiply(s, ay),
            MathUtil.multiply(MathUtil.multiply(t, ay), az) + MathUtil.multiply(s, ax),
            MathUtil.multiply(MathUtil.multiply(t, az), az) + c
        };
        // Only the first three columns change; the translation column is untouched. m0..m2 are
        // saved first because the row is overwritten in place.
        for (int row = 0; row < 16; row += 4) {
            int m0 = m[row];
            int m1 = m[row + 1];
            int m2 = m[row + 2];
            for (int col = 0; col < 3; col++) {
                // The products are summed as longs and shifted once, so the result stays 16.16
                // without intermediate overflow.
                m[row + col] = (int) (((long) m0 * r[col] + (long) m1 * r[3 + col]
                        + (long) m2 * r[6 + col]) >> 16);
            }
        }
    }

    /** Translates by (x, y, z). */
    public void setPosition(int x, int y, int z) {
        for (int row = 0; row < 16; row += 4) {
            // Multiplying on the right adds the upper 3x3 times (x, y, z) to the translation
            // column.
            m[row + 3] += (int) (((long) m[row] * x + (long) m[row + 1] * y
                    + (long) m[row + 2] * z) >> 16);
        }
    }

    /** Scales by (x, y, z). */
    public void setScaledPosition(int x, int y, int z) {
        for (int row = 0; row < 16; row += 4) {
            // Scaling on the right multiplies columns, not rows.
            m[row] = MathUtil.multiply(m[row], x);
            m[row + 1] = MathUtil.multiply(m[row + 1], y);
            m[row + 2] = MathUtil.multiply(m[row + 2], z);
        }
    }

    /** Replaces the point (x, y, z, w) with the matrix times it. */
    public void setValues(int[] p) {
        // Longs make every m * p product 64-bit before the sum and the single shift.
        long x = p[0];
        long y = p[1];
        long z = p[2];
        long w = p[3];
        for (int row = 0; row < 4; row++) {
            p[row] = (int) ((m[row << 2] * x + m[(row << 2) + 1] * y + m[(row << 2) + 2] * z
                    + m[(row << 2) + 3] * w) >> 16);
        }
    }
}
