package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The layout library: the elements of /layouts2.bin (resource 118), drawn into a box, and the
 * images of the loaded groups. An element is a list of parts (fills, frames, texts, images,
 * areas that the current screen paints, and other elements), each placed relative to the box.
 * A part can carry an action id (hidden while the screen's actionAvailable gives -1), a time
 * window and a blink period. The time window is checked against the time drawElement gets;
 * blinking follows the layout clock, which advance moves on, setPaused stops and resetClock sets
 * back to 0.
 *
 * /layouts2.bin, all numbers big-endian:
 * <pre>
 * u16 count            elements 0..count-1; an element without parts draws nothing
 * count x {
 *   u8  values;  values x s32     the element's values (getElementValue)
 *   u8  parts
 *   parts x {
 *     u8  kind         1 fill, 2 frame, 3 text, 4 image, 5 cell, 6 paint, 7 element
 *     s16 action       -1 none
 *     s16 from, to     shown while from &lt;= time and (to &lt; 0 or time &lt; to)
 *     u16 blink        ms, 0 none: shown in the even periods of the layout clock only
 *     4 x { s8 percent, s16 offset }   left, top, right, bottom: the percent of the box's
 *                                      width or height plus the offset in pixels
 *     fill, frame: s32 colour       0xRRGGBB; frame draws the outline
 *     text:  u8 labelKind, s16 labelId, u8 font, u8 anchor
 *            labelKind 1 is a text id, 2 a dynamic label (screen.buildLabel); font is a font
 *            slot of TextRenderer; anchor holds Graphics bits and picks the point of the
 *            rectangle the text is drawn at (LEFT/HCENTER/RIGHT, TOP/VCENTER/BOTTOM)
 *     image: s16 resource id, u8 anchor   an image of a loaded group; skipped when not loaded
 *     cell:  s16 cell id     screen.paintCell(g, id, left, top, right, bottom)
 *     paint: s16 paint id    screen.paintState(g, id, left, top)
 *     element: s16 element id   drawn into the rectangle with the same time
 *   }
 * }
 * </pre>
 */
public final class GameContext {
    private static final int FILL = 1;
    private static final int FRAME = 2;
    private static final int TEXT = 3;
    private static final int IMAGE = 4;
    private static final int CELL = 5;
    private static final int PAINT = 6;
    private static final int ELEMENT = 7;

    private final TextRenderer texts;
    private int[][] values;
    // Per element, per part: kind, action, from, to, blink, the rectangle (8 values), then up
    // to four values of the kind
    private int[][][] parts;
    // Images of the loaded groups, by resource id
    private final Image[] images = new Image[GameAssets.resourcePaths.length];
    private ScreenBase screen;
    private int clock;
    private boolean paused;

    public GameContext(DataInputStream in, TextRenderer texts) {
        this.texts = texts;
        // These stay empty when the count itself cannot be read, so drawElement then returns for
        // every id.
        values = new int[0][];
        parts = new int[0][][];
        try {
            int count = in.readUnsignedShort();
            values = new int[count][];
            parts = new int[count][][];
            for (int i = 0; i < count; i++) {
                int[] list = new int[in.readUnsignedByte()];
                for (int j = 0; j < list.length; j++) {
                    list[j] = in.readInt();
                }
                values[i] = list;
                // 17 ints per part: 0 kind, 1 action, 2 from, 3 to, 4 blink, 5..12 the rectangle,
                // 13..16 the values of the kind.
                int[][] element = new int[in.readUnsignedByte()][17];
                for (int j = 0; j < element.length; j++) {
                    int[] part = element[j];
                    part[0] = in.readUnsignedByte();
                    part[1] = in.readShort();
                    part[2] = in.readShort();
                    part[3] = in.readShort();
                    part[4] = in.readUnsignedShort();
                    // Pairs of (percent, offset): 5/6 left, 7/8 top, 9/10 right, 11/12 bottom.
                    for (int k = 5; k < 13; k += 2) {
                        part[k] = in.readByte();
                        part[k + 1] = in.readShort();
                    }
                    switch (part[0]) {
                    case FILL:
                    case FRAME:
                        part[13] = in.readInt();
                        break;
                    case TEXT:
                        part[13] = in.readUnsignedByte();
                        part[14] = in.readShort();
                        part[15] = in.readUnsignedByte();
                        part[16] = in.readUnsignedByte();
                        break;
                    case IMAGE:
                        part[13] = in.readShort();
                        part[14] = in.readUnsignedByte();
                        break;
                    // Cell, paint, element and any other kind read exactly one s16; a kind
                    // carrying a different amount would put the stream out of step for every later
                    // part.
                    default:
                        part[13] = in.readShort();
                        break;
                    }
                }
                parts[i] = element;
            }
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * The screen whose hooks the layouts call (null: none). The layout clock starts again.
     */
    public void setScreen(ScreenBase screen) {
        this.screen = screen;
        // A new screen always starts with the clock at 0 and running.
        clock = 0;
        paused = false;
    }

    /**
     * Draws the element into the box at x, y of size w by h, at the time given (ms).
     */
    public void drawElement(Graphics g, int id, int x, int y, int w, int h, int time) {
        if (id < 0 || id >= parts.length) {
            return;
        }
        int[][] element = parts[id];
        for (int i = 0; i < element.length; i++) {
            int[] part = element[i];
            // The action test comes first; a part with no action (-1) or no screen is never hidden
            // by it.
            if (part[1] != -1 && screen != null && screen.actionAvailable(part[1]) == -1) {
                continue;
            }
            // For example, from 500 and to -1 shows the part from 500 ms on for good; to 2000
            // hides it again at 2000 ms.
            if (time < part[2] || part[3] >= 0 && time >= part[3]) {
                continue;
            }
            // For example, blink 250 at clock 600 gives period 2, shown; at clock 800 period 3,
            // hidden.
            if (part[4] > 0 && clock / part[4] % 2 != 0) {
                continue;
            }
            // For example, a box at x 0 of width 176 with percent 50 and offset -10 gives left 78.
            int left = x + w * part[5] / 100 + part[6];
            int top = y + h * part[7] / 100 + part[8];
            int right = x + w * part[9] / 100 + part[10];
            int bottom = y + h * part[11] / 100 + part[12];
            switch (part[0]) {
            case FILL:
                g.setColor(part[13]);
                g.fillRect(left, top, right - left, bottom - top);
                break;
            case FRAME:
                g.setColor(part[13]);
                // drawRect covers width + 1 by height + 1 pixels, so the -1 keeps the outline
                // inside the same area a fill would cover.
                g.drawRect(left, top, right - left - 1, bottom - top - 1);
                break;
            case TEXT: {
                int anchor = part[16];
                // The text sits at the point of the rectangle picked by the anchor bits, for
                // example its centre for HCENTER | VCENTER.
                drawLabel(part[13], part[14], part[15], anchorX(anchor, left, right), anchorY(anchor, top, bottom), anchor);
                break;
            }
            case IMAGE: {
                Image image = images[part[13]];
                int anchor = part[14];
                if (image != null) {
                    g.drawImage(image, anchorX(anchor, left, right), anchorY(anchor, top, bottom), anchor);
                }
                break;
            }
            case CELL:
                if (screen != null) {
                    screen.paintCell(g, part[13], left, top, right, bottom);
                }
                break;
            case PAINT:
                if (screen != null) {
                    screen.paintState(g, part[13], left, top);
                }
                break;
            case ELEMENT:
                // The rectangle becomes the box of the inner element, so its percents are relative
                // to that rectangle; the time is passed on unchanged.
                drawElement(g, part[13], left, top, right - left, bottom - top, time);
                break;
            default:
                break;
            }
        }
    }

    /**
     * The element's value at the index, 0 when it has none there.
     */
    public int getElementValue(int id, int index) {
        // Unknown ids and indexes give 0 rather than throwing.
        if (id < 0 || id >= values.length || index < 0 || index >= values[id].length) {
            return 0;
        }
        return values[id][index];
    }

    /**
     * Loads the image with the resource id and keeps it until unloadImageResource.
     */
    public void loadImageResource(short id) {
        // A second call keeps the image already loaded.
        if (images[id] == null) {
            images[id] = ResourceBundle.loadImage(id);
        }
    }

    public void unloadImageResource(short id) {
        images[id] = null;
    }

    /**
     * Moves the layout clock on by delta milliseconds unless it is paused.
     */
    public void advance(int delta) {
        if (!paused) {
            clock += delta;
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Sets the layout clock back to 0.
     */
    public void resetClock() {
        clock = 0;
    }

    /**
     * Draws a label with the font slot at x, y; anchor holds Graphics bits, VCENTER and BOTTOM
     * included. Returns the text drawn, or null when there is none (kind 0, or a dynamic label
     * without a screen).
     */
    TextBuffer drawLabel(int kind, int id, int font, int x, int y, int anchor) {
        TextBuffer text = null;
        if (kind == 1) {
            text = texts.obtainBuffer(id);
        } else if (kind == 2 && screen != null) {
            text = screen.buildLabel(id);
        }
        if (text != null) {
            SpriteSheet.select(texts.getFonts()[font]);
            int height = SpriteSheet.getHeight();
            // drawText always gets TOP, so vertical centring is done here; for example a font 12
            // high with VCENTER moves y up by 6.
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= height / 2;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= height;
            }
            // The horizontal bits are kept and the vertical ones are replaced by TOP, matching the
            // y adjusted above.
            texts.drawText(text, font, x, y, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP);
        }
        return text;
    }

    private static int anchorX(int anchor, int left, int right) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // HCENTER is tested first, so it wins over RIGHT when both bits are set.
            return (left + right) / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? right : left;
    }

    private static int anchorY(int anchor, int top, int bottom) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return (top + bottom) / 2;
        }
        return (anchor & Graphics.BOTTOM) != 0 ? bottom : top;
    }
}
