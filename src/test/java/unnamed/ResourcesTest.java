/*
 * Boots the shared game once for the class, then checks a text drawn by id onto a black strip and
 * a song started through the sound cache.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Texts and sounds as the game loads them at start-up. */
public class ResourcesTest {
    private static GameCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Phone.boot();
    }

    @Test
    public void drawsATextByIdInALoadedFont() {
        TextRenderer texts = game.getScreen().texts;
        assertEquals("en", texts.obtainBuffer(19).toString());
        Image image = Image.createImage(120, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 120, 20);
        SpriteSheet.beginFrame(g);
        texts.drawTextById(19, 2, 4, 4, 0);
        int[] rgb = new int[120 * 20];
        image.getRGB(rgb, 0, 120, 0, 0, 120, 20);
        int right = -1;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0) {
                right = Math.max(right, i % 120);
            }
        }
        // drawn from x 4, as wide as the font measures the text (less the last glyph's spacing)
        int width = texts.measureText(texts.obtainBuffer(19), 2);
        // With a measured width of 12, the rightmost lit column must fall in 10..15.
        assertTrue(right >= 4 + width / 2 && right < 4 + width);
    }

    @Test
    public void playsASongThroughTheSoundCache() {
        ResourceCache cache = game.getSound();
        // Sound goes on first and off again at the end, because every test class in this JVM
        // shares the one booted game.
        game.toggleSound(true); // sound on
        game.playSong(0);
        Object player = cache.getCurrent();
        assertNotNull(player);
        assertEquals(Player.STARTED, ((Player) player).getState());
        game.stopSong(true);
        game.toggleSound(false);
    }
}
