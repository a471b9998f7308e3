package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GraphicsMathTest {
    private static final int ONE = 65536;
    /**
     * Allows 64/65536, about 0.001, of rounding from the fixed-point sine and cosine.
     */
    private static final int NEAR = 64;

    @Test
    public void trackPiecePointGoesThroughTranslateMirrorAndRotation() {
        // The calls GameCanvas.drawRect/drawScaled/drawAt/drawArray make while GameScreen builds a
        // track piece: translate to (10, 20), mirror X, rotate by the file's whole angle 90
        // (negated, in 16.16 degrees) about Y, transform a point.
        SpriteDrawable m = new SpriteDrawable();
        m.identity();
        m.setPosition(10 * ONE, 0, 20 * ONE);
        m.setScaledPosition(-ONE, ONE, ONE);
        m.setTransform(-(90 << 16), 0, ONE, 0);
        int[] p = {2 * ONE, 5 * ONE, ONE, ONE};
        m.setValues(p);
        // R(-90 deg about Y) maps (2, 5, 1) to (-1, 5, 2), the mirror to (1, 5, 2), T adds
        // (10, 0, 20).
        assertEquals(11 * ONE, p[0], NEAR);
        assertEquals(5 * ONE, p[1], NEAR);
        assertEquals(22 * ONE, p[2], NEAR);
        // The fourth component passes through unchanged.
        assertEquals(ONE, p[3]);
    }

    @Test
    public void minimapPointLandsWhereRaceScreenSays() {
        // centre + R(s * (P - p)), with centre (100, 50), player P (7, 3), scale 2, 90 degrees.
        Transform t = new Transform();
        t.identity();
        t.translate(100 * ONE, 50 * ONE);
        // 102944 is pi/2 in 16.16 radians: 1.5708 * 65536 is about 102944.
        t.rotate(102944);
        t.translate(MathUtil.multiply(7 * ONE, 2 * ONE), MathUtil.multiply(3 * ONE, 2 * ONE));
        // Translating by s*P and then scaling by -s maps p to s*(P - p).
        t.scale(-2 * ONE, -2 * ONE);
        assertEquals(100 * ONE, t.mapX(7 * ONE, 3 * ONE), NEAR);
        assertEquals(50 * ONE, t.mapY(7 * ONE, 3 * ONE), NEAR);
        // p = (4, 3): s * (P - p) = (6, 0), turned 90 degrees to (0, 6).
        assertEquals(100 * ONE, t.mapX(4 * ONE, 3 * ONE), NEAR);
        assertEquals(56 * ONE, t.mapY(4 * ONE, 3 * ONE), NEAR);
    }
}
