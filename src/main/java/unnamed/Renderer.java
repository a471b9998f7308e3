package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static palette and sprite helpers.
 *
 * A sprite id names a run of frames. Each frame is a rectangle cut from an image resource, drawn
 * with its offset from the draw point, and may carry anchor points (where an effect is attached,
 * relative to the draw point). The sprite data comes from three files and the palette from a
 * fourth, all big-endian:
 * <pre>
 * /animdata.bin  (1):   u16 n; n x { u16 firstFrame; s8 frameCount }   the sprite ids 0..n-1
 * /image.bin     (115): u16 n; n x { u8 resourceId; u16 x, y, w, h }  the rectangle of frame i
 * /keyframes.bin (117): u16 n; n x { s16 dx, dy; u8 k; k x { s16 ax, ay } }  offset and anchors
 *                       of frame i
 * /color.bin     (87):  RGB byte triples, one per palette colour
 * </pre>
 * Images are kept by resource id once loadResource has loaded them. A frame whose image is not
 * loaded draws nothing.
 */
public final class Renderer {
    private static int[] palette;
    /**
     * Indexed by resource id, which frames store as an unsigned byte.
     */
    private static Image[] images = new Image[GameAssets.resourcePaths.length];

    /**
     * spriteFirst[s] + frame indexes the per-frame arrays. The frame is not checked against the
     * sprite's count.
     */
    private static short[] spriteFirst;
    private static byte[] spriteCount;

    private static byte[] frameImage;
    private static short[] frameX;
    private static short[] frameY;
    private static short[] frameW;
    private static short[] frameH;
    private static short[] frameDx;
    private static short[] frameDy;
    private static short[][] frameAnchors;

    private Renderer() {
    }

    public static void loadPalette(ResourceBundle bundle) {
        byte[] data = bundle.load(87);
        // Bytes past the last full triple are ignored.
        palette = new int[data.length / 3];
        for (int i = 0; i < palette.length; i++) {
            // Masked with 0xff because Java bytes are signed. The result is 0xRRGGBB.
            palette[i] = (data[3 * i] & 0xff) << 16 | (data[3 * i + 1] & 0xff) << 8
                    | data[3 * i + 2] & 0xff;
        }
    }

    /**
     * Nothing to do here: SpriteSheet loads the font images itself (TextRenderer.loadFonts).
     */
    public static void loadFonts(ResourceBundle bundle) {
    }

    public static void loadSprites(ResourceBundle bundle) {
        // An IOException leaves the arrays of the failed file partly filled or unset, and the
        // catch keeps quiet.
        try {
            DataInputStream in = new DataInputStream(bundle.openStream(1));
            int count = in.readUnsignedShort();
            spriteFirst = new short[count];
            spriteCount = new byte[count];
            for (int i = 0; i < count; i++) {
                spriteFirst[i] = in.readShort();
                spriteCount[i] = in.readByte();
            }
            in.close();

            in = new DataInputStream(bundle.openStream(115));
            count = in.readUnsignedShort();
            frameImage = new byte[count];
            frameX = new short[count];
            frameY = new short[count];
            frameW = new short[count];
            frameH = new short[count];
            for (int i = 0; i < count; i++) {
                frameImage[i] = in.readByte();
                frameX[i] = in.readShort();
                frameY[i] = in.readShort();
                frameW[i] = in.readShort();
                frameH[i] = in.readShort();
            }
            in.close();

            in = new DataInputStream(bundle.openStream(117));
            count = in.readUnsignedShort();
            frameDx = new short[count];
            frameDy = new short[count];
            frameAnchors = new short[count][];
            for (int i = 0; i < count; i++) {
                frameDx[i] = in.readShort();
                frameDy[i] = in.readShort();
                // Each anchor is two shorts, so k anchors take 2k entries.
                short[] anchors = new short[in.readUnsignedByte() << 1];
                for (int j = 0; j < anchors.length; j++) {
                    anchors[j] = in.readShort();
                }
                frameAnchors[i] = anchors;
            }
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * Loads the image of a resource id unless it is loaded already. Returns true once it is
     * loaded.
     */
    public static boolean loadResource(ResourceBundle bundle, int resourceId) {
        if (images[resourceId] == null) {
            // A failed load stays null, so later calls try again.
            images[resourceId] = ResourceBundle.loadImage(resourceId);
        }
        return images[resourceId] != null;
    }

    /**
     * State 0 releases the resource's image; loadResource loads it again.
     */
    public static void setResourceState(int resourceId, int state) {
        if (state == 0) {
            // Any other state leaves the image as it is.
            images[resourceId] = null;
        }
    }

    public static void setColor(Graphics g, int paletteIndex) {
        g.setColor(palette[paletteIndex]);
    }

    public static void drawFrame(Graphics g, int sprite, int frame, int x, int y) {
        int f = spriteFirst[sprite] + frame;
        Image image = images[frameImage[f] & 0xff];
        if (image != null) {
            // Transform 0 is TRANS_NONE.
            g.drawRegion(image, frameX[f], frameY[f], frameW[f], frameH[f], 0,
                    x + frameDx[f], y + frameDy[f], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a frame scaled by the 16.16 factors about the draw point, mirrored left to right when
     * flip is set. Only the part inside the clip is computed.
     */
    public static void drawFrameScaled(Graphics g, int sprite, int frame, int x, int y,
            int scaleX, int scaleY, boolean flip) {
        int f = spriteFirst[sprite] + frame;
        Image image = images[frameImage[f] & 0xff];
        int w = frameW[f];
        int h = frameH[f];
        // For example, w = 40 and scaleX = 0x18000 (1.5) give dw = 60.
        int dw = w * scaleX >> 16;
        int dh = h * scaleY >> 16;
        if (image == null || dw <= 0 || dh <= 0) {
            return;
        }
        // Mirrored about the draw point. With dx = -10 and w = 40 the left edge moves from x - 10
        // to x - 30, at scale 1.0.
        int left = x + ((flip ? -frameDx[f] - w : frameDx[f]) * scaleX >> 16);
        int top = y + (frameDy[f] * scaleY >> 16);
        // The drawn rectangle is cut to the clip, so pixels outside it are never computed.
        int x0 = Math.max(left, g.getClipX());
        int y0 = Math.max(top, g.getClipY());
        int x1 = Math.min(left + dw, g.getClipX() + g.getClipWidth());
        int y1 = Math.min(top + dh, g.getClipY() + g.getClipHeight());
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        // The whole frame is read, even when only part of it is drawn.
        int[] source = new int[w * h];
        image.getRGB(source, 0, w, frameX[f], frameY[f], w, h);
        int[] scaled = new int[(x1 - x0) * (y1 - y0)];
        int i = 0;
        for (int row = y0; row < y1; row++) {
            // Nearest source row, times w. With h = 40 and dh = 60, screen row 59 reads source row
            // 39.
            int sourceRow = (row - top) * h / dh * w;
            for (int col = x0; col < x1; col++) {
                int sourceCol = (col - left) * w / dw;
                // Flipping reads columns from the right end of the source row.
                scaled[i++] = source[sourceRow + (flip ? w - 1 - sourceCol : sourceCol)];
            }
        }
        // Processing alpha keeps transparent source pixels transparent.
        g.drawRGB(scaled, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0, true);
    }

    /**
     * Stores anchor point number index of the frame (relative to the draw point) in out[0] and
     * out[1]. Returns false, leaving out unchanged, when the frame has no such anchor.
     */
    public static boolean computeOffset(int[] out, int sprite, int frame, int index) {
        short[] anchors = frameAnchors[spriteFirst[sprite] + frame];
        // index << 1 is the position of the anchor's x within the frame's shorts.
        if (index << 1 >= anchors.length) {
            return false;
        }
        out[0] = anchors[index << 1];
        out[1] = anchors[(index << 1) + 1];
        return true;
    }

    public static int getFrameCount(int sprite) {
        return spriteCount[sprite];
    }

    /**
     * How far the frame reaches above the draw point.
     */
    public static int getFrameHeight(int sprite, int frame) {
        // A frame drawn above the draw point has a negative dy. For example, dy = -30 gives 30.
        return -frameDy[spriteFirst[sprite] + frame];
    }

    public static int getSpriteWidth(int sprite, int frame) {
        return frameW[spriteFirst[sprite] + frame];
    }

    public static int getSpriteHeight(int sprite, int frame) {
        return frameH[spriteFirst[sprite] + frame];
    }
}
