package unnamed;

/**
 * The built track: a line through the control points that the race screen adds piece by piece
 * while it reads a track file, sampled twice per control segment. All values are 16.16. A track
 * position runs along the line from 0 at the first sample to getLength(); lateral offsets are
 * measured to the right of the direction of travel.
 * <p>
 * Three levels of index are used: a sample (0..getPointCount()-1), the control point a sample
 * belongs to (controlOf), and the piece of the track file that added the control point (pieceOfControl,
 * pieceIndexAt).
 */
public final class TrackData {
    /** Samples per control segment. */
    private static final int SUB = 2;

    /**
     * Starts room for 64 control points; addControlPoint doubles all seven parallel arrays
     * together, so they always have the same length.
     */
    private int controlCount;
    private int[] controlX = new int[64];
    private int[] controlY = new int[64];
    private int[] controlZ = new int[64];
    private int[] controlWeight = new int[64];
    private byte[] controlShape = new byte[64];
    private int[] controlPiece = new int[64];

    private int count;
    private int length;
    private int[] pointX;
    private int[] pointY;
    private int[] pointZ;
    private int[] position;
    private int[] control;
    private final int[] direction = new int[3];

    public void reset() {
        controlCount = 0;
        count = 0;
        length = 0;
    }

    /**
     * Adds a control point at (x, y, z) with its curve weight, the shape byte of its piece and the
     * piece index.
     */
    public void addControlPoint(int x, int y, int z, int weight, byte shape, int piece) {
        // The arrays fill together, so one check covers all of them. For example, the 65th point
        // grows each array from 64 to 128 slots.
        if (controlCount == controlX.length) {
            int size = controlCount << 1;
            controlX = grow(controlX, size);
            controlY = grow(controlY, size);
            controlZ = grow(controlZ, size);
            controlWeight = grow(controlWeight, size);
            controlPiece = grow(controlPiece, size);
            byte[] shapes = new byte[size];
            System.arraycopy(controlShape, 0, shapes, 0, controlCount);
            controlShape = shapes;
        }
        controlX[controlCount] = x;
        controlY[controlCount] = y;
        controlZ[controlCount] = z;
        controlWeight[controlCount] = weight;
        controlShape[controlCount] = shape;
        controlPiece[controlCount] = piece;
        controlCount++;
    }

    private static int[] grow(int[] values, int size) {
        int[] grown = new int[size];
        // Copies the whole old array, which is full (values.length equals controlCount) whenever
        // grow is called.
        System.arraycopy(values, 0, grown, 0, values.length);
        return grown;
    }

    /**
     * Samples the control points. A looped track also runs from the last control point back to
     * the first; a reversed track is driven from the last control point to the first.
     */
    public void build(boolean looped, boolean reversed) {
        if (reversed) {
            // Reverses the control arrays in place. A second build with reversed true flips them
            // back to file order.
            for (int i = 0, j = controlCount - 1; i < j; i++, j--) {
                swap(controlX, i, j);
                swap(controlY, i, j);
                swap(controlZ, i, j);
                swap(controlWeight, i, j);
                swap(controlPiece, i, j);
                byte shape = controlShape[i];
                controlShape[i] = controlShape[j];
                controlShape[j] = shape;
            }
        }
        // An open track has one segment fewer than its control points. A single control point
        // still gets one segment. build needs at least one control point, because the modulo below
        // divides by controlCount.
        int segments = looped ? controlCount : controlCount - 1;
        if (segments < 1) {
            segments = 1;
        }
        // Example: 5 control points on an open track give 4 segments, so 8 samples plus 1 closing
        // point.
        count = segments * SUB;
        // One extra point closes the line: the first sample again, or the last control point.
        pointX = new int[count + 1];
        pointY = new int[count + 1];
        pointZ = new int[count + 1];
        position = new int[count];
        control = new int[count];
        int n = 0;
        for (int segment = 0; segment < segments; segment++) {
            // Wraps to control point 0 only for the closing segment of a looped track.
            int next = (segment + 1) % controlCount;
            for (int step = 0; step < SUB; step++) {
                // Step 0 lands on the control point and step 1 on the midpoint towards the next
                // one.
                pointX[n] = controlX[segment] + (controlX[next] - controlX[segment]) * step / SUB;
                pointY[n] = controlY[segment] + (controlY[next] - controlY[segment]) * step / SUB;
                pointZ[n] = controlZ[segment] + (controlZ[next] - controlZ[segment]) * step / SUB;
                control[n] = segment;
                n++;
            }
        }
        int end = looped ? 0 : controlCount - 1;
        pointX[count] = controlX[end];
        pointY[count] = controlY[end];
        pointZ[count] = controlZ[end];
        int total = 0;
        // Track position accumulates distance in x and z only, so height changes add nothing to
        // the length.
        for (int i = 0; i < count; i++) {
            position[i] = total;
            total += distance(pointX[i + 1] - pointX[i], pointZ[i + 1] - pointZ[i]);
        }
        // A track of zero length gets 1.0 so that wrap never takes a modulo by zero.
        length = total > 0 ? total : 65536;
    }

    private static void swap(int[] values, int i, int j) {
        int value = values[i];
        values[i] = values[j];
        values[j] = value;
    }

    private static int distance(int dx, int dz) {
        // Uses doubles because squaring 16.16 differences overflows int. The result is truncated.
        return (int) Math.sqrt((double) dx * dx + (double) dz * dz);
    }

    public int getPointCount() {
        return count;
    }

    public int getLength() {
        return length;
    }

    public int lastIndex() {
        return count - 1;
    }

    /**
     * Brings a track position into 0..getLength()-1.
     */
    public int wrap(int pos) {
        pos %= length;
        // Java's % keeps the dividend's sign. For example, -10 on a track of length 100 gives -10,
        // then 90.
        return pos < 0 ? pos + length : pos;
    }

    /**
     * The sample at or before a track position.
     */
    public int indexOf(int pos) {
        pos = wrap(pos);
        int low = 0;
        int high = count - 1;
        // Finds the last sample whose position is at most pos. Rounding mid up makes low advance
        // so the loop ends. position[0] is 0, so a wrapped pos always finds a sample.
        while (low < high) {
            int mid = (low + high + 1) >> 1;
            if (position[mid] <= pos) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    /**
     * Track position of a sample; getPointCount() (and beyond) gives the track length.
     */
    public int pointAt(int index) {
        // Lets the last sample's span run to the track end, which covers the closing segment of a
        // looped track.
        return index < count ? position[index] : length;
    }

    /**
     * Curve weight of a sample: negative bends left, positive bends right.
     */
    public int weightAt(int index) {
        // Only this accessor wraps the index past the last sample; shapeAt, pieceIndexAt and
        // controlOf do not.
        return controlWeight[control[index % count]];
    }

    /**
     * Shape byte of a sample's piece (bit 1 marks a stretch where nothing is placed).
     */
    public int shapeAt(int index) {
        return controlShape[control[index]];
    }

    public int pieceIndexAt(int index) {
        return controlPiece[control[index]];
    }

    /**
     * The control point a sample belongs to.
     */
    public int controlOf(int index) {
        return control[index];
    }

    /**
     * The piece of a control point.
     */
    public int pieceOfControl(int controlIndex) {
        return controlPiece[controlIndex];
    }

    /**
     * Track position where a piece starts in the direction of travel.
     */
    public int offsetOf(int piece) {
        // Scans in travel order, so the first sample of the piece wins. A missing piece also
        // returns 0, the same as a piece at the start.
        for (int i = 0; i < count; i++) {
            if (controlPiece[control[i]] == piece) {
                return position[i];
            }
        }
        return 0;
    }

    /**
     * World position (x, y, z) at a track position into out; the unnormalised direction of travel
     * there into tangent unless it is null. The last argument is not used.
     */
    public void evaluate(int pos, int[] out, int[] tangent, Object unused) {
        pos = wrap(pos);
        int i = indexOf(pos);
        // Index count is valid because the point arrays hold one extra closing point.
        int next = i + 1;
        int span = pointAt(i + 1) - position[i];
        // t is the 16.16 fraction of the way from sample i to the next, from 0 up to 1.
        int t = span > 0 ? MathUtil.divide(pos - position[i], span) : 0;
        int dx = pointX[next] - pointX[i];
        int dy = pointY[next] - pointY[i];
        int dz = pointZ[next] - pointZ[i];
        out[0] = pointX[i] + MathUtil.multiply(dx, t);
        out[1] = pointY[i] + MathUtil.multiply(dy, t);
        out[2] = pointZ[i] + MathUtil.multiply(dz, t);
        if (tangent != null) {
            tangent[0] = dx;
            tangent[1] = dy;
            tangent[2] = dz;
        }
    }

    /**
     * Unit direction of travel at a track position. The array is reused by the next call.
     */
    public int[] directionAt(int pos) {
        // indexOf wraps pos, so any track position is accepted here.
        int i = indexOf(pos);
        int next = i + 1;
        direction[0] = pointX[next] - pointX[i];
        direction[1] = pointY[next] - pointY[i];
        direction[2] = pointZ[next] - pointZ[i];
        MathUtil.normalize(direction);
        return direction;
    }

    /**
     * Projects the world point (x, z) onto the track near the given piece: out[0] gets its
     * lateral offset (right of travel positive), out[1] its track position. A point beside no
     * sample of the piece is matched against the whole track. The last argument is not used:
     * a reversed track has already swapped its sides in build.
     */
    public void projectPoint(int[] out, int x, int z, byte piece, boolean reversed) {
        long best = Long.MAX_VALUE;
        // The second pass runs only if the first matched no sample of the piece, and then it
        // considers every sample.
        for (int pass = 0; pass < 2 && best == Long.MAX_VALUE; pass++) {
            for (int i = 0; i < count; i++) {
                if (pass == 0 && controlPiece[control[i]] != piece) {
                    continue;
                }
                int next = i + 1;
                double ax = pointX[i];
                double az = pointZ[i];
                double dx = pointX[next] - ax;
                double dz = pointZ[next] - az;
                double lengthSquared = dx * dx + dz * dz;
                // Clamping t keeps the nearest point on the segment itself rather than on its
                // extension.
                double t = lengthSquared > 0 ? ((x - ax) * dx + (z - az) * dz) / lengthSquared : 0;
                if (t < 0) {
                    t = 0;
                } else if (t > 1) {
                    t = 1;
                }
                double px = x - (ax + dx * t);
                double pz = z - (az + dz * t);
                // Squared distance is enough to compare candidates. It is kept as a long to avoid
                // int overflow.
                long distance = (long) (px * px + pz * pz);
                if (distance < best) {
                    best = distance;
                    double segmentLength = Math.sqrt(lengthSquared);
                    // Wrapped because t at 1 on the closing segment of a looped track reaches
                    // getLength().
                    out[1] = wrap(position[i] + (int) ((pointAt(i + 1) - position[i]) * t));
                    // The cross product divided by the segment length is the signed perpendicular
                    // distance to the segment's line.
                    out[0] = segmentLength > 0 ? (int) ((px * dz - pz * dx) / segmentLength) : 0;
                }
            }
        }
    }
}
