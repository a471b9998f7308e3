package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The more-games overlay: a list of titles that the phone keys move through; a soft key
 * closes it. It holds no links.
 *
 * /moregames is UTF-8 text with one entry per line, "listId=title" (show picks the list by
 * its id); lines starting with '#' are comments.
 */
public final class MoreGamesMenu {
    private int width;
    private int height;
    private Object[] fonts;
    /**
     * Empty until setData, so isAvailable is false and show opens nothing.
     */
    private String[] ids = new String[0];
    private String[] titles = new String[0];
    private TextBuffer[] shown = new TextBuffer[0];
    private int selected;
    private boolean running;

    public MoreGamesMenu(int width, int height) {
        setSize(width, height);
    }

    /**
     * fonts[0] draws the titles, fonts[4] the selected one.
     */
    public void setFonts(Object[] fonts) {
        this.fonts = fonts;
    }

    /**
     * Reads the entries from the content of /moregames; null leaves the menu empty.
     */
    public void setData(byte[] data) {
        if (data == null) {
            return;
        }
        String text;
        try {
            // Without UTF-8 support the entries read earlier are kept.
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }
        Vector idList = new Vector();
        Vector titleList = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // The trim also removes the '\r' of lines ending in CRLF.
            String line = text.substring(start, end).trim();
            int separator = line.indexOf('=');
            // Lines without '=' or with an empty id are skipped. The title keeps any later '='.
            if (line.length() > 0 && line.charAt(0) != '#' && separator > 0) {
                idList.addElement(line.substring(0, separator));
                titleList.addElement(line.substring(separator + 1));
            }
            start = end + 1;
        }
        ids = new String[idList.size()];
        idList.copyInto(ids);
        titles = new String[titleList.size()];
        titleList.copyInto(titles);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Opens the list with the id.
     */
    public void show(String listId) {
        Vector list = new Vector();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(listId)) {
                // Ids must match exactly. Titles keep their order in the file.
                list.addElement(TextRenderer.toBuffer(titles[i]));
            }
        }
        shown = new TextBuffer[list.size()];
        list.copyInto(shown);
        selected = 0;
        // A list id with no entries leaves the menu closed.
        running = shown.length > 0;
    }

    /**
     * True when there is at least one entry.
     */
    public boolean isAvailable() {
        // Counts the entries of every list, not only the one shown.
        return titles.length > 0;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Nothing moves by itself in the list.
     */
    public void update() {
    }

    public void paint(Graphics g) {
        SpriteSheet.beginFrame(g);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        // Leaves one empty row above and below the entries. For example, height 320 and 3 entries
        // give 64-pixel rows.
        int rowHeight = height / (shown.length + 2);
        for (int i = 0; i < shown.length; i++) {
            int y = rowHeight * (i + 1);
            if (i == selected) {
                g.setColor(0x304878);
                g.fillRect(0, y, width, rowHeight);
            }
            SpriteSheet.select(fonts[i == selected ? 4 : 0]);
            // Centres the font's line height within the row.
            SpriteSheet.paintText(shown[i], width / 2, y + (rowHeight - SpriteSheet.getHeight()) / 2,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Up and down move the selection; a soft key closes the menu.
     */
    public void keyPressed(int keyCode) {
        // These two key codes close the menu before getGameAction is consulted.
        if (keyCode == -6 || keyCode == -7) {
            running = false;
            return;
        }
        switch (GameCanvas.getInstance().getGameAction(keyCode)) {
        case Canvas.UP:
            // Adding shown.length keeps the remainder non-negative, so up from 0 goes to the last
            // entry.
            selected = (selected + shown.length - 1) % shown.length;
            break;
        case Canvas.DOWN:
            selected = (selected + 1) % shown.length;
            break;
        default:
            break;
        }
    }
}
