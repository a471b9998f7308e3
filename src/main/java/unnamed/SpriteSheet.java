package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static bitmap-font and text engine.
 *
 * Languages: /hdr (resource 190) is UTF-8 text with one language code per line, for example
 * "en"; lines starting with '#' are comments. Language i is that file's i-th line, and its texts
 * are in /lang_code.txt (for example /lang_en.txt): UTF-8, one "id=text" line per text, '#'
 * comments. Templates in the texts use TextBuffer's placeholders, and '|' breaks a line in
 * wrapped text. Texts 0 and 1 are not in the file (see getDefaultFontChars). All languages share the
 * fonts.
 *
 * Fonts: a PNG with the glyphs and an .rff descriptor, which is text: besides '#' comment lines,
 * the integers "lineHeight width spacing", then one "code x y w" line per glyph in ascending code
 * order. A glyph is the rectangle (x, y, w, lineHeight) of the PNG; its advance is w + spacing,
 * and width is the widest advance. A space is never drawn, only advanced over.
 */
public final class SpriteSheet {
    /**
     * The game's MIDlet, kept from init; DefaultCache reaches the Display through it.
     */
    static MIDlet app;

    private static Graphics graphics;
    private static String[] languageCodes;
    private static String[] texts;
    private static BitmapFont defaultFont;
    private static BitmapFont font;
    private static char lineBreak;

    private SpriteSheet() {
    }

    public static void init(MIDlet midlet) {
        app = midlet;
    }

    /**
     * Reads the language list from the /hdr text.
     */
    public static void loadLanguageList(String header) {
        Vector lines = lines(header);
        // A language's index is its line's position among the non-comment lines of /hdr.
        languageCodes = new String[lines.size()];
        lines.copyInto(languageCodes);
    }

    /**
     * Returns the language when /hdr lists it, or -1.
     */
    public static int checkLanguage(int language) {
        // languageCodes is null until loadLanguageList runs, so that must come first.
        return language >= 0 && language < languageCodes.length ? language : -1;
    }

    /**
     * Loads a font from its PNG path and its .rff descriptor text.
     */
    public static Object load(String path, String descriptor) {
        BitmapFont loaded = new BitmapFont();
        try {
            loaded.image = Image.createImage(path);
        } catch (IOException e) {
            // A missing or undecodable font PNG is fatal: it throws with the path, unlike
            // resources, which give null.
            throw new RuntimeException(path);
        }
        int[] numbers = numbers(descriptor);
        loaded.height = numbers[0];
        loaded.width = numbers[1];
        loaded.spacing = numbers[2];
        // Three header numbers, then four per glyph. For example, 383 numbers give 95 glyphs. A
        // trailing incomplete group is ignored.
        int count = (numbers.length - 3) / 4;
        loaded.codes = new char[count];
        loaded.rects = new short[count * 3];
        for (int i = 0; i < count; i++) {
            // Codes must be ascending in the descriptor, because find does a binary search on
            // them.
            loaded.codes[i] = (char) numbers[3 + i * 4];
            for (int j = 0; j < 3; j++) {
                loaded.rects[i * 3 + j] = (short) numbers[4 + i * 4 + j];
            }
        }
        // Only the first font loaded becomes the default; later loads never replace it.
        if (defaultFont == null) {
            defaultFont = loaded;
        }
        return loaded;
    }

    /**
     * Makes the language current: loads its texts, as loadLanguage does.
     */
    public static void setCurrent(int language) {
        loadLanguage(language);
    }

    /**
     * Sets a drawing mode. The bitmap fonts have a single mode, so there is nothing to set.
     */
    public static void setMode(int mode) {
    }

    public static void select(Object selected) {
        font = (BitmapFont) selected;
    }

    /**
     * The widest glyph advance of the selected font.
     */
    public static int getWidth() {
        return font.width;
    }

    /**
     * The line height of the selected font.
     */
    public static int getHeight() {
        return font.height;
    }

    public static int measureWidth(TextBuffer text) {
        return measure(text, 0, text.length());
    }

    /**
     * Draws the text on one line; anchor holds Graphics anchor bits (LEFT, HCENTER, RIGHT, TOP,
     * VCENTER, BOTTOM).
     */
    public static void paintText(TextBuffer text, int x, int y, int anchor) {
        draw(text, 0, text.length(), x, y, anchor);
    }

    /**
     * Wraps the text into lines no wider than maxWidth, breaking after spaces where it can and
     * always at the separator character. offsets[0] gets the line count and offsets[1..count]
     * the index where each line starts. A line that starts on a separator is an empty separator
     * line.
     */
    public static void layoutChars(TextBuffer text, short[] offsets, int maxWidth, short separator) {
        // Kept in a static field because drawChars uses it to drop the separator. drawChars must
        // therefore follow the layoutChars call for the same text.
        lineBreak = (char) separator;
        int length = text.length();
        int count = 0;
        int start = 0;
        while (start < length) {
            // offsets needs count + 1 entries, and as shorts the line starts must stay at or below
            // 32767.
            offsets[++count] = (short) start;
            int width = 0;
            int next = length;
            int lastSpace = -1;
            for (int i = start; i < length; i++) {
                char c = text.charAt(i);
                if (c == lineBreak) {
                    next = i + 1;
                    break;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
                width += advance(c);
                // The i > start test keeps at least one character per line, even one wider than
                // maxWidth, so start always moves forward.
                if (width > maxWidth && i > start) {
                    // The line breaks after the last space. With no space, it breaks before the
                    // character that overflowed.
                    next = lastSpace >= 0 ? lastSpace + 1 : i;
                    break;
                }
            }
            start = next;
        }
        // Empty text gives a count of 0 and writes no starts.
        offsets[0] = (short) count;
    }

    /**
     * Draws count lines laid out by layoutChars, from line number first (1-based, as an index
     * into offsets), one line height apart. The separator or space that ended a line is not
     * drawn.
     */
    public static void drawChars(TextBuffer text, short[] offsets, int first, int count, int x, int y,
            int anchor) {
        for (int line = first; line < first + count; line++) {
            int start = offsets[line];
            // The last line ends at the end of the text.
            int end = line < offsets[0] ? offsets[line + 1] : text.length();
            // Only one trailing separator or space is dropped.
            if (end > start && (text.charAt(end - 1) == lineBreak || text.charAt(end - 1) == ' ')) {
                end--;
            }
            draw(text, start, end, x, y + (line - first) * font.height, anchor);
        }
    }

    /**
     * Returns the characters that the default font (the first one loaded) can draw. Texts 0 and
     * 1 are made from it by formatText.
     */
    public static TextBuffer getDefaultFontChars() {
        // Needs a font loaded first; before that defaultFont is null.
        return new TextBuffer(defaultFont.codes, 0, defaultFont.codes.length);
    }

    /**
     * Copies the characters into buffer: type 0 as they are, type 1 in upper case.
     */
    public static TextBuffer formatText(TextBuffer characters, int type, TextBuffer buffer) {
        buffer.setLength(0);
        buffer.append(characters);
        if (type == 1) {
            for (int i = 0; i < buffer.length(); i++) {
                buffer.setCharAt(i, Character.toUpperCase(buffer.charAt(i)));
            }
        }
        return buffer;
    }

    /**
     * Copies text id of the loaded language into buffer; an id the language lacks gives an empty
     * buffer.
     */
    public static TextBuffer textFor(int id, TextBuffer buffer) {
        buffer.setLength(0);
        // Ids past the largest in the file, and ids the file skips, leave the buffer empty.
        if (texts != null && id < texts.length && texts[id] != null) {
            buffer.append(texts[id]);
        }
        return buffer;
    }

    /**
     * Loads the texts of the language. Returns the language, or -1 when it does not exist or its
     * file cannot be read; the texts loaded before are then kept.
     */
    public static int loadLanguage(int language) {
        if (checkLanguage(language) < 0) {
            return -1;
        }
        // The code from /hdr names the file; for example, "en" gives /lang_en.txt.
        InputStream in = SpriteSheet.class.getResourceAsStream("/lang_" + languageCodes[language] + ".txt");
        if (in == null) {
            return -1;
        }
        StringBuffer content = new StringBuffer();
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            char[] chunk = new char[1024];
            int read;
            while ((read = reader.read(chunk, 0, chunk.length)) != -1) {
                content.append(chunk, 0, read);
            }
            reader.close();
        } catch (IOException e) {
            // texts is assigned only after the whole file has been read, so a failure keeps the
            // previous language.
            return -1;
        }
        Vector lines = lines(content.toString());
        int[] ids = new int[lines.size()];
        int size = 0;
        for (int i = 0; i < ids.length; i++) {
            String line = (String) lines.elementAt(i);
            // Every non-comment line needs '=' with an integer before it, or parsing throws.
            ids[i] = Integer.parseInt(line.substring(0, line.indexOf('=')).trim());
            size = Math.max(size, ids[i] + 1);
        }
        // The table size is the largest id plus one. For example, ids 2 and 7 give 8 entries, with
        // the gaps left null.
        texts = new String[size];
        for (int i = 0; i < ids.length; i++) {
            String line = (String) lines.elementAt(i);
            // The text is everything after the first '=', untrimmed, so a text may itself contain
            // '='.
            texts[ids[i]] = line.substring(line.indexOf('=') + 1);
        }
        return language;
    }

    public static void beginFrame(Graphics g) {
        // Must be set before any text is drawn in a frame; draw paints through it.
        graphics = g;
    }

    private static int measure(TextBuffer text, int from, int to) {
        int width = 0;
        for (int i = from; i < to; i++) {
            width += advance(text.charAt(i));
        }
        return width;
    }

    private static void draw(TextBuffer text, int from, int to, int x, int y, int anchor) {
        int width = measure(text, from, to);
        // x is the anchor point. For example, a width of 40 with HCENTER at x 100 starts drawing
        // at 80.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            // Vertical anchoring uses the font's line height, not the glyphs' ink.
            y -= font.height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.height;
        }
        for (int i = from; i < to; i++) {
            char c = text.charAt(i);
            int glyph = find(c);
            // A character the font lacks neither draws nor advances, matching measure.
            if (glyph >= 0) {
                if (c != ' ') {
                    // Transform 0 is TRANS_NONE.
                    graphics.drawRegion(font.image, font.rects[glyph * 3], font.rects[glyph * 3 + 1],
                            font.rects[glyph * 3 + 2], font.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
                }
                x += font.rects[glyph * 3 + 2] + font.spacing;
            }
        }
    }

    /**
     * A character the selected font lacks has no advance and is not drawn.
     */
    private static int advance(char c) {
        int glyph = find(c);
        return glyph < 0 ? 0 : font.rects[glyph * 3 + 2] + font.spacing;
    }

    private static int find(char c) {
        char[] codes = font.codes;
        int low = 0;
        int high = codes.length - 1;
        while (low <= high) {
            // >>> 1 keeps the midpoint non-negative even if low + high overflows.
            int middle = (low + high) >>> 1;
            if (codes[middle] < c) {
                low = middle + 1;
            } else if (codes[middle] > c) {
                high = middle - 1;
            } else {
                return middle;
            }
        }
        return -1;
    }

    /**
     * Splits text into its lines, leaving out empty lines and '#' comment lines and dropping a
     * trailing '\r'.
     */
    private static Vector lines(String text) {
        Vector result = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Handles files with CRLF line ends.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() > 0 && line.charAt(0) != '#') {
                result.addElement(line);
            }
            start = end + 1;
        }
        return result;
    }

    /**
     * The integers of the text, in order, leaving out '#' comment lines.
     */
    private static int[] numbers(String text) {
        Vector lines = lines(text);
        // Each number takes at least one character plus a separator, so length / 2 + 1 slots
        // always suffice.
        int[] found = new int[text.length() / 2 + 1];
        int count = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int j = 0;
            while (j < line.length()) {
                // Only spaces separate numbers; a tab would reach parseInt and throw.
                if (line.charAt(j) == ' ') {
                    j++;
                } else {
                    int end = line.indexOf(' ', j);
                    if (end < 0) {
                        end = line.length();
                    }
                    found[count++] = Integer.parseInt(line.substring(j, end));
                    j = end;
                }
            }
        }
        int[] result = new int[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    private static final class BitmapFont {
        Image image;
        int height;
        int width;
        int spacing;
        char[] codes;
        /** x, y and w of each glyph, three entries per code. */
        short[] rects;
    }
}
