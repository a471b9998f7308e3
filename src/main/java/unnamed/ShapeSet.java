package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A layer of polylines (the minimap) with child layers. Polyline i is polys[i], pairs of whole
 * x, y units, drawn in colour colours[i] as lines between consecutive points (a closed outline
 * repeats its first point). Points go through the layer's transform and then through the
 * transforms of the layers above it.
 */
public final class ShapeSet {
    private short[][] polys;
    private int[] colours;
    private final Vector children = new Vector();
    private boolean visible = true;
    private Transform transform;
    private final Transform combined = new Transform();

    public void setPolygons(short[][] polys, int[] colours) {
        this.polys = polys;
        this.colours = colours;
    }

    public void add(ShapeSet child) {
        children.addElement(child);
    }

    /**
     * Drops the layer's own transform.
     */
    public void reset() {
        transform = null;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTransform(Transform transform) {
        this.transform = transform;
    }

    /**
     * parent is the transform of the layer above (a Transform), or null at the top.
     */
    public void draw(Graphics g, Object parent) {
        if (!visible) {
            return;
        }
        // With no own transform the parent's is used as it is. With neither, points are drawn
        // untransformed.
        Transform world = transform;
        if (parent != null) {
            if (world == null) {
                world = (Transform) parent;
            } else {
                // combined belongs to this layer. Children get it as their parent, and each child
                // concatenates into its own combined, so nesting does not overwrite it.
                combined.concat((Transform) parent, transform);
                world = combined;
            }
        }
        // A null polys draws no lines but still draws the children. colours needs at least
        // polys.length entries.
        for (int i = 0; polys != null && i < polys.length; i++) {
            short[] p = polys[i];
            g.setColor(colours[i]);
            int lastX = 0;
            int lastY = 0;
            for (int j = 0; j < p.length; j += 2) {
                // Points go to 16.16 before mapping, so the transform works on fractions. For
                // example, x 12 becomes 786432.
                int x = p[j] << 16;
                int y = p[j + 1] << 16;
                if (world != null) {
                    int mx = world.mapX(x, y);
                    y = world.mapY(x, y);
                    x = mx;
                }
                // The shift floors: a mapped 1.5 (98304) draws at 1, and -0.5 draws at -1.
                x >>= 16;
                y >>= 16;
                // The first point only sets where the first line starts. A one-point polyline
                // draws nothing.
                if (j > 0) {
                    g.drawLine(lastX, lastY, x, y);
                }
                lastX = x;
                lastY = y;
            }
        }
        // Children draw after this layer, so they appear on top of it.
        for (int i = 0; i < children.size(); i++) {
            ((ShapeSet) children.elementAt(i)).draw(g, world);
        }
    }
}
