/*
 * Checks text wrapping, the end position that drawText returns, and the drawing of mirrored
 * sprites, all on data the game loaded at boot.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.boot();
        // Past loading, so the text sets and the glyph sprite are there.
        assertTrue(GameDriver.until(2, 50));
    }

    /**
     * Turns each char into a short code, the form in which the text sets hold their strings.
     */
    static short[] text(String s) {
        short[] t = new short[s.length()];
        for (int i = 0; i < t.length; i++) {
            t[i] = (short) s.charAt(i);
        }
        return t;
    }

    /**
     * Adds up the font's char widths, so the expected values follow whatever font TextRenderer
     * uses.
     */
    static int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += TextRenderer.font.charWidth(s.charAt(i));
        }
        return w;
    }

    @Test
    public void wrapKeepsSpeakerAndBreaksAtSpaces() {
        // The leading code stays at the front of the first line; at the width of "ab cd", the
        // break falls at the space before "ef" and the space itself is dropped.
        short[] t = text("\uff06ab cd ef");
        short[][] lines = GameCanvas.textSets[1].wrap(t, width("ab cd"));
        assertEquals(2, lines.length);
        assertArrayEquals(text("\uff06ab cd"), lines[0]);
        assertArrayEquals(text("ef"), lines[1]);
        assertEquals(TextRenderer.lineHeight,
                TextRenderer.drawStringWrapped(GameDriver.screen, "ab cd ef", 120, 160, 3, width("ab cd"), 1, 0));
    }

    // drawText returns where a value drawn after the text goes; icons take glyphWidth.
    @Test
    public void drawTextReturnsTheEndOfTheText() {
        TextRenderer r = GameCanvas.textSets[0];
        Graphics g = GameDriver.screen;
        short[] t = text("\ue001ab");
        // Anchor 20 is TOP|LEFT, so the end is x plus the icon plus "ab"; with anchor 24,
        // TOP|RIGHT, the text ends at x, so 200 comes back.
        assertEquals(10 + TextRenderer.glyphWidth + width("ab"), r.drawText(g, t, 10, 20, 20));
        assertEquals(200, r.drawText(g, t, 200, 20, 24));
        // Anchor 3 centres the text, so it starts at 10 - w/2 and ends w further on.
        assertEquals(10 - width("ab") / 2 + width("ab"), r.drawText(g, text("ab"), 10, 160, 3));
    }

    static int[] pixels(SpriteAnim s, int action, int step, int flags) {
        Image img = Image.createImage(60, 60);
        Graphics g = img.getGraphics();
        // Black ground: some marker frames are white.
        g.fillRect(0, 0, 60, 60);
        // The sprite is drawn at the centre of a 60 by 60 image, so all 3600 pixels can be
        // compared.
        s.drawAction(g, action, step, 30, 30, flags, 0, 0);
        int[] px = new int[3600];
        img.getRGB(px, 0, 60, 0, 0, 60, 60);
        return px;
    }

    @Test
    public void spriteDrawsMirroredAndTheSameWhenPrepared() {
        // The pack has to be open while the sprite is loaded, and is closed right after.
        ResourceUtil.openPack("/1");
        SpriteAnim s = GameCanvas.loadSprite(1);
        ResourceUtil.closePack();
        int[] flipped = pixels(s, 1, 1, 1);
        int[] plain = pixels(s, 1, 1, 0);
        // Preparing and building the action must not change a single pixel of either drawing.
        s.prepareAction(1, 0, -1);
        s.build();
        assertArrayEquals(plain, pixels(s, 1, 1, 0));
        assertArrayEquals(flipped, pixels(s, 1, 1, 1));
        for (int i = 0; i < 3600; i++) {
            // Pixel i is at row i/60 and column i%60, and its mirror is column 59 - column in the
            // same row; for example, i = 61 matches flipped index 118.
            assertEquals(plain[i], flipped[i / 60 * 60 + 59 - i % 60]);
        }
    }
}
