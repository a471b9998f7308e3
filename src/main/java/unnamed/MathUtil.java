package unnamed;

/**
 * 16.16 fixed-point helpers: 65536 is 1.0. Angles are 16.16 radians, so PI is 205887;
 * wrapAngle brings them into -PI..PI. Products and quotients go through long.
 */
public final class MathUtil {
    /**
     * PI and TWO_PI are pi and 2 pi times 65536, rounded (205887.4 and 411774.8).
     */
    private static final int PI = 205887;
    private static final int TWO_PI = 411775;

    private MathUtil() {
    }

    public static int multiply(int a, int b) {
        // For example, 1.5 * 2.0 is 98304 * 131072 >> 16 = 196608 (3.0). The shift rounds toward
        // minus infinity.
        return (int) ((long) a * b >> 16);
    }

    public static int divide(int a, int b) {
        // A divisor of 0 throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    public static int sin(int angle) {
        return toFixed(Math.sin(angle / 65536.0));
    }

    public static int cos(int angle) {
        return toFixed(Math.cos(angle / 65536.0));
    }

    /**
     * Angle of the vector (x, y) from the x axis, in -PI..PI; 0 for (0, 0). CLDC has no
     * Math.atan, so an estimate is refined with Newton steps on tan(a) = z.
     */
    public static int atan2(int y, int x) {
        if (x == 0 && y == 0) {
            return 0;
        }
        double ax = Math.abs((double) x);
        double ay = Math.abs((double) y);
        double z = ay <= ax ? ay / ax : ax / ay;
        // Starts from an estimate of atan(z) for z in 0..1.
        double a = z * (Math.PI / 4 + 0.273 * (1 - z));
        for (int i = 0; i < 3; i++) {
            double c = Math.cos(a);
            // Newton step: d/da tan(a) = 1/cos²(a), so the step is (tan a - z) · cos² a.
            a -= (Math.tan(a) - z) * c * c;
        }
        if (ay > ax) {
            a = Math.PI / 2 - a;
        }
        if (x < 0) {
            a = Math.PI - a;
        }
        return toFixed(y < 0 ? -a : a);
    }

    public static int wrapAngle(int angle) {
        // The remainder keeps the sign of angle, so both ends are corrected. The result lies in
        // -PI..PI-1.
        angle %= TWO_PI;
        if (angle >= PI) {
            angle -= TWO_PI;
        } else if (angle < -PI) {
            angle += TWO_PI;
        }
        return angle;
    }

    public static int clamp(int low, int high, int value) {
        return value < low ? low : value > high ? high : value;
    }

    /**
     * a + (b - a) * t, with t in 16.16.
     */
    public static int lerp(int a, int b, int t) {
        return a + multiply(b - a, t);
    }

    public static int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    /**
     * Scales the vector in entries 0..2 to length 1.0; a zero vector is left as it is.
     */
    public static void normalize(int[] v) {
        double length = Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1] + (double) v[2] * v[2]);
        if (length != 0) {
            for (int i = 0; i < 3; i++) {
                v[i] = toFixed(v[i] / length);
            }
        }
    }

    /**
     * Formats a 16.16 value with one decimal, rounded: 229376 (3.5) gives "3.5".
     */
    public static String formatFixed(int value) {
        int tenths = (int) ((Math.abs((long) value) * 10 + 32768) >> 16);
        return (value < 0 ? "-" : "") + tenths / 10 + "." + tenths % 10;
    }

    private static int toFixed(double value) {
        // Adding 0.5 before floor rounds halves upward.
        return (int) Math.floor(value * 65536 + 0.5);
    }
}
