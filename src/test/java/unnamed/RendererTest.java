/*
 * Checks that Renderer places sprite frames where their draw offsets put them. Each case paints
 * one frame onto a black 120 x 120 image and compares the bounding box of the non-black pixels
 * with the expected corner and size. The game is booted first, and sprites and resource 113 are
 * loaded through a ResourceBundle before any frame is drawn.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RendererTest {
    /** Returns {left, top, width, height} of the pixels that are not black. */
    private static int[] drawnBox(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        // The minimums start past the image and the maximums before it, so an all-black image
        // gives {120, 120, -120, -120} for a 120-pixel image.
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int i = 0; i < rgb.length; i++) {
            // Masking drops alpha, so only colour marks a pixel as drawn.
            if ((rgb[i] & 0xffffff) != 0) {
                x0 = Math.min(x0, i % w);
                y0 = Math.min(y0, i / w);
                x1 = Math.max(x1, i % w);
                y1 = Math.max(y1, i / w);
            }
        }
        return new int[] {x0, y0, x1 - x0 + 1, y1 - y0 + 1};
    }

    private static Image blank() {
        Image image = Image.createImage(120, 120);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 120, 120);
        return image;
    }

    @Test
    public void framesAreDrawnAtTheirOffsets() throws Exception {
        Phone.boot();
        ResourceBundle bundle = new ResourceBundle();
        Renderer.loadSprites(bundle);
        assertTrue(Renderer.loadResource(bundle, 113));

        // 339 is a HUD badge drawn from its top-left corner.
        Image image = blank();
        Renderer.drawFrame(image.getGraphics(), 339, 1, 10, 20);
        assertArrayEquals(new int[] {10, 20, Renderer.getSpriteWidth(339, 1),
            Renderer.getSpriteHeight(339, 1)}, drawnBox(image));

        // 299 is a marker standing on its draw point; doubled it is 32 x 24.
        image = blank();
        // 2 << 16 is 2.0 in 16.16 fixed point; centred at x 60 gives 60 - 32 / 2 = 44, and
        // standing on y 60 gives 60 - 24 = 36.
        Renderer.drawFrameScaled(image.getGraphics(), 299, 0, 60, 60, 2 << 16, 2 << 16, true);
        assertArrayEquals(new int[] {44, 36, 32, 24}, drawnBox(image));
    }
}
