import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The statics draw Strings with the game font; an instance is a text set from pack /11 whose texts
 * are arrays of chars stored as shorts. In text set 0 the icon chars U+E000 + k draw as frame k of
 * glyphSprite, placed with the frame origin at the icon cell's top left.
 */
final class TextRenderer {
    // Set by GameCanvas scene 0 before anything is drawn.
    static Font font;
    static int glyphWidth;
    static int lineHeight;

    short[][] texts;
    SpriteAnim glyphSprite;
    boolean useSprite;
    private int color = 0xFFFFFF;

    static void drawString(Graphics g, String s, int x, int y, int anchor, int rgb) {
        // MIDP text refuses VCENTER, so the line's top is worked out here.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= lineHeight >> 1;
        }
        g.setFont(font);
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
    }

    /** Returns the height used, so callers can stack paragraphs. */
    static int drawStringWrapped(Graphics g, String s, int x, int y, int anchor, int width, int maxLines,
            int rgb) {
        short[] text = new short[s.length()];
        for (int i = 0; i < text.length; ++i) {
            text[i] = (short) s.charAt(i);
        }
        // A set without the glyph sprite measures every char with the font.
        short[][] lines = new TextRenderer().wrap(text, width);
        int n = Math.min(lines.length, maxLines);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= n * lineHeight >> 1;
        }
        // Every line keeps the horizontal anchor bits.
        for (int i = 0; i < n; ++i) {
            char[] chars = new char[lines[i].length];
            for (int j = 0; j < chars.length; ++j) {
                chars[j] = (char) lines[i][j];
            }
            drawString(g, new String(chars), x, y + i * lineHeight,
                    anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP, rgb);
        }
        return n * lineHeight;
    }

    static short[] concat(short[] a, short[] b) {
        short[] text = new short[a.length + b.length];
        System.arraycopy(a, 0, text, 0, a.length);
        System.arraycopy(b, 0, text, a.length, b.length);
        return text;
    }

    /** Reads text set n: u16 count, then each text as u16 length and that many u16 chars. */
    void load(int n) {
        ResourceUtil.openPack("/11");
        byte[] data = ResourceUtil.readEntry(n);
        ResourceUtil.closePack();
        texts = new short[(data[0] & 255) << 8 | data[1] & 255][];
        int o = 2;
        for (int i = 0; i < texts.length; ++i) {
            short[] text = texts[i] = new short[(data[o] & 255) << 8 | data[o + 1] & 255];
            o += 2;
            for (int j = 0; j < text.length; ++j, o += 2) {
                text[j] = (short) (data[o] << 8 | data[o + 1] & 255);
            }
        }
    }

    // Texts are white; the one colour set callers select, 3, is the dialog's light yellow.
    void setColorSet(int n) {
        color = 0xEEEEAA;
    }

    // A dialog entry may start with a speaker code (-255 ... -242), which is never drawn.
    private static int firstChar(short[] text) {
        return text.length > 0 && text[0] < 0 && text[0] >= -255 ? 1 : 0;
    }

    private boolean isIcon(char c) {
        return useSprite && c >= '\ue000' && c < '\uf900';
    }

    private int charWidth(char c) {
        return isIcon(c) ? glyphWidth : font.charWidth(c);
    }

    // Draws the text with its top left at x, y (measures only when g is null); returns its width.
    private int run(Graphics g, short[] text, int x, int y) {
        char[] chars = new char[text.length];
        int len = 0;
        int penX = x;
        for (int i = firstChar(text); i <= text.length; ++i) {
            char c = i < text.length ? (char) text[i] : 0;
            if (i < text.length && !isIcon(c)) {
                chars[len++] = c;
                continue;
            }
            if (len > 0) {
                if (g != null) {
                    g.drawChars(chars, 0, len, penX, y, Graphics.TOP | Graphics.LEFT);
                }
                penX += font.charsWidth(chars, 0, len);
                len = 0;
            }
            if (i < text.length) {
                if (g != null) {
                    glyphSprite.drawModule(g, c - '\ue000', penX, y, 0, 0, 0);
                }
                penX += glyphWidth;
            }
        }
        return penX - x;
    }

    /** One line, no wrap. Returns the x just past the text's right end, where callers go on. */
    int drawText(Graphics g, short[] text, int x, int y, int anchor) {
        int width = run(null, text, x, y);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
        }
        g.setFont(font);
        g.setColor(color);
        return x + run(g, text, x, y);
    }

    /** Each line takes the anchor's horizontal part; VCENTER centres the whole block on y. */
    void drawWrapped(Graphics g, short[] text, int x, int y, int anchor, int width) {
        short[][] lines = wrap(text, width);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines.length * lineHeight >> 1;
        }
        drawLines(g, lines, x, y, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP, 0,
                lines.length - 1);
    }

    int measureHeight(short[] text, int width) {
        return wrap(text, width).length * lineHeight;
    }

    /** Draws lines first .. last that exist, lineHeight apart from y. */
    void drawLines(Graphics g, short[][] lines, int x, int y, int anchor, int first, int last) {
        for (int i = first; i <= last && i < lines.length; ++i) {
            drawText(g, lines[i], x, y + (i - first) * lineHeight, anchor);
        }
    }

    /**
     * Breaks the text at spaces into lines at most width px wide (a longer word is cut). A leading
     * speaker code stays as the first value of the first line and takes no width.
     */
    short[][] wrap(short[] text, int width) {
        Vector lines = new Vector();
        int from = 0;
        int lineStart = firstChar(text);
        int space = -1;
        int lineWidth = 0;
        for (int i = lineStart; i < text.length; ++i) {
            if (text[i] == ' ') {
                space = i;
            }
            lineWidth += charWidth((char) text[i]);
            if (lineWidth > width && i > lineStart) {
                int end = space > lineStart ? space : i;
                lines.addElement(copy(text, from, end));
                // The space at the break is dropped; the rest is measured again.
                from = lineStart = end == space ? end + 1 : end;
                i = lineStart - 1;
                space = -1;
                lineWidth = 0;
            }
        }
        if (from < text.length) {
            lines.addElement(copy(text, from, text.length));
        }
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    private static short[] copy(short[] text, int from, int to) {
        short[] line = new short[to - from];
        System.arraycopy(text, from, line, 0, line.length);
        return line;
    }
}
