import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class DrawUtil {
    static void clearScreen(Graphics g) {
        fillRectColor(g, 0, 0, 240, 320, 0);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static void fillRectColor(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    /**
     * MIDP fills are opaque, so the colour goes through an ARGB image; the emulator's drawRGB
     * overwrites pixels instead of blending, while drawing an alpha image blends. One row image,
     * drawn once per line, spares a 240 x 320 buffer. The result panel slides in from width 0.
     */
    static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        if (w > 0) {
            int[] argb = new int[w];
            for (int i = 0; i < w; ++i) {
                argb[i] = alpha << 24 | rgb & 0xFFFFFF;
            }
            Image row = Image.createRGBImage(argb, w, 1, true);
            for (int i = 0; i < h; ++i) {
                g.drawImage(row, x, y + i, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    static void drawLine(Graphics g, int x0, int y0, int x1, int y1) {
        g.drawLine(x0, y0, x1, y1);
    }

    static void drawLineColor(Graphics g, int x0, int y0, int x1, int y1, int rgb) {
        g.setColor(rgb);
        g.drawLine(x0, y0, x1, y1);
    }

    // Callers pass anchor 0 for top left, which MIDP reads as TOP | LEFT.
    static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    /**
     * Transform 2, the only one callers pass, mirrors horizontally. The anchor mirrors with the
     * image (LEFT and RIGHT swap), so a half drawn RIGHT-anchored at x and its mirror drawn with
     * the same anchor meet at x.
     */
    static void drawImageTransformed(Graphics g, Image img, int x, int y, int transform, int anchor) {
        GameCanvas.directGraphics.drawImage(img, x, y,
                (anchor & (Graphics.LEFT | Graphics.RIGHT)) != 0 ? anchor ^ (Graphics.LEFT | Graphics.RIGHT) : anchor,
                DirectGraphics.FLIP_HORIZONTAL);
    }

    // dir 2 points left, 3 right: a 6 x 10 triangle with its tip 3 px from (x, y).
    static void drawArrow(Graphics g, int rgb, int dir, int x, int y) {
        int d = dir == 2 ? 3 : -3;
        g.setColor(rgb);
        g.fillTriangle(x - d, y, x + d, y - 5, x + d, y + 5);
    }
}
