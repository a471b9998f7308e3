package unnamed;

/**
 * 2D affine transform of 16.16 values, x' = a*x + b*y + tx, y' = c*x + d*y + ty. Each call
 * multiplies the current transform on the right, so the last call acts on a point first.
 */
public final class Transform {
    private int a;
    private int b;
    private int c;
    private int d;
    private int tx;
    private int ty;

    public Transform() {
        identity();
    }

    public void identity() {
        // 65536 is 1.0 in 16.16.
        a = d = 65536;
        b = c = tx = ty = 0;
    }

    public void translate(int x, int y) {
        // The offset goes through the current linear part, so it is rotated and scaled by whatever
        // was applied before it.
        tx += MathUtil.multiply(a, x) + MathUtil.multiply(b, y);
        ty += MathUtil.multiply(c, x) + MathUtil.multiply(d, y);
    }

    /**
     * Rotates by angle, in 16.16 radians.
     */
    public void rotate(int angle) {
        int cos = MathUtil.cos(angle);
        int sin = MathUtil.sin(angle);
        // The old a and c are kept because a and c are overwritten before the b and d lines read
        // them.
        int a0 = a;
        int c0 = c;
        a = MathUtil.multiply(a0, cos) + MathUtil.multiply(b, sin);
        b = MathUtil.multiply(b, cos) - MathUtil.multiply(a0, sin);
        c = MathUtil.multiply(c0, cos) + MathUtil.multiply(d, sin);
        d = MathUtil.multiply(d, cos) - MathUtil.multiply(c0, sin);
    }

    public void scale(int x, int y) {
        // x scales the first column (a, c) and y scales the second (b, d).
        a = MathUtil.multiply(a, x);
        c = MathUtil.multiply(c, x);
        b = MathUtil.multiply(b, y);
        d = MathUtil.multiply(d, y);
    }

    /** Sets this transform to outer * inner (inner acts first). */
    void concat(Transform outer, Transform inner) {
        // The new linear part waits in locals because tx and ty still read outer's a to d. This
        // matters when outer is this transform.
        int na = MathUtil.multiply(outer.a, inner.a) + MathUtil.multiply(outer.b, inner.c);
        int nb = MathUtil.multiply(outer.a, inner.b) + MathUtil.multiply(outer.b, inner.d);
        int nc = MathUtil.multiply(outer.c, inner.a) + MathUtil.multiply(outer.d, inner.c);
        int nd = MathUtil.multiply(outer.c, inner.b) + MathUtil.multiply(outer.d, inner.d);
        tx = MathUtil.multiply(outer.a, inner.tx) + MathUtil.multiply(outer.b, inner.ty) + outer.tx;
        ty = MathUtil.multiply(outer.c, inner.tx) + MathUtil.multiply(outer.d, inner.ty) + outer.ty;
        a = na;
        b = nb;
        c = nc;
        d = nd;
    }

    int mapX(int x, int y) {
        return MathUtil.multiply(a, x) + MathUtil.multiply(b, y) + tx;
    }

    int mapY(int x, int y) {
        return MathUtil.multiply(c, x) + MathUtil.multiply(d, y) + ty;
    }
}
