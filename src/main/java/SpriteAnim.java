import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite in the packs' own format: palettes, modules (one-colour rectangles), frames (placed
 * modules) and actions (frame sequences). Frames marked by prepareAction are rendered once by
 * build() and then drawn as images; every other frame draws its rectangles directly, and both
 * ways put the same pixels in the same place.
 */
final class SpriteAnim {
    // Sprites loaded after configure start with this palette; every colour drawn is scaled by
    // brightness percent.
    private static int defaultPalette;
    private static int brightness = 100;

    public byte[] moduleWidths;
    // 1 flips every draw horizontally, on top of the flip passed in the flags.
    public int mirror;
    private byte[] moduleHeights;
    private byte[] moduleColors;
    private int[][] palettes;
    // Per frame: module, dx, dy for each part.
    private short[][] frames;
    private byte[][] actions;
    // setPrimaryVariant redirects an action to another's steps, setSecondaryVariant gives it its
    // own palette (-1 = the current one).
    private int[] actionSteps;
    private int[] actionPalettes;
    private int palette;
    // Rendered frames per palette, and the frame's top-left offset from its origin.
    private boolean[][] marked;
    private Image[][] images;
    private int[] imageX;
    private int[] imageY;

    static void configure(int paletteIndex, int brightnessPercent) {
        defaultPalette = paletteIndex;
        brightness = brightnessPercent;
    }

    void load(byte[] data, int offset) {
        int o = offset;
        int n = data[o++] & 255;
        palettes = new int[n][];
        for (int i = 0; i < n; ++i) {
            int[] colors = palettes[i] = new int[data[o++] & 255];
            for (int j = 0; j < colors.length; ++j, o += 3) {
                colors[j] = (data[o] & 255) << 16 | (data[o + 1] & 255) << 8 | data[o + 2] & 255;
            }
        }

        n = data[o++] & 255;
        moduleWidths = new byte[n];
        moduleHeights = new byte[n];
        moduleColors = new byte[n];
        for (int i = 0; i < n; ++i) {
            moduleWidths[i] = data[o++];
            moduleHeights[i] = data[o++];
            moduleColors[i] = data[o++];
        }

        n = data[o++] & 255;
        frames = new short[n][];
        for (int i = 0; i < n; ++i) {
            short[] parts = frames[i] = new short[(data[o++] & 255) * 3];
            for (int j = 0; j < parts.length; j += 3, o += 5) {
                parts[j] = (short) (data[o] & 255);
                parts[j + 1] = (short) (data[o + 1] << 8 | data[o + 2] & 255);
                parts[j + 2] = (short) (data[o + 3] << 8 | data[o + 4] & 255);
            }
        }

        n = data[o++] & 255;
        actions = new byte[n][];
        actionSteps = new int[n];
        actionPalettes = new int[n];
        for (int i = 0; i < n; ++i) {
            actions[i] = new byte[data[o++] & 255];
            System.arraycopy(data, o, actions[i], 0, actions[i].length);
            o += actions[i].length;
            actionSteps[i] = i;
            actionPalettes[i] = -1;
        }

        marked = new boolean[palettes.length][frames.length];
        images = new Image[palettes.length][frames.length];
        imageX = new int[frames.length];
        imageY = new int[frames.length];
        palette = clamp(defaultPalette);
    }

    private int clamp(int p) {
        return p < palettes.length ? p : palettes.length - 1;
    }

    void selectPalette(int p) {
        palette = clamp(p);
    }

    void setPrimaryVariant(int action, int otherAction) {
        actionSteps[action] = otherAction;
    }

    void setSecondaryVariant(int action, int p) {
        actionPalettes[action] = clamp(p);
    }

    // The steps drawAction plays for the action.
    private byte[] steps(int action) {
        return actions[actionSteps[action]];
    }

    int frameCount(int action) {
        return steps(action).length;
    }

    int moduleIndex(int frame, int part) {
        return frames[frame][part * 3];
    }

    void prepareAction(int action, int p, int limit) {
        byte[] s = steps(action);
        p = clamp(p);
        for (int i = 0; i < s.length && (limit < 0 || i < limit); ++i) {
            marked[p][s[i] & 255] = true;
        }
    }

    void build() {
        for (int p = 0; p < marked.length; ++p) {
            for (int f = 0; f < frames.length; ++f) {
                if (marked[p][f] && images[p][f] == null) {
                    render(p, f);
                }
            }
        }
    }

    // Draws the frame into a transparent image whose top-left is the frame's bounding box corner.
    private void render(int p, int f) {
        short[] parts = frames[f];
        int x0 = Short.MAX_VALUE;
        int y0 = Short.MAX_VALUE;
        int x1 = Short.MIN_VALUE;
        int y1 = Short.MIN_VALUE;
        for (int i = 0; i < parts.length; i += 3) {
            x0 = Math.min(x0, parts[i + 1]);
            y0 = Math.min(y0, parts[i + 2]);
            x1 = Math.max(x1, parts[i + 1] + (moduleWidths[parts[i]] & 255));
            y1 = Math.max(y1, parts[i + 2] + (moduleHeights[parts[i]] & 255));
        }

        int w = x1 - x0;
        int h = y1 - y0;
        if (w > 0 && h > 0) {
            int[] argb = new int[w * h];
            for (int i = 0; i < parts.length; i += 3) {
                int m = parts[i];
                int color = 0xFF000000 | color(p, m);
                for (int y = parts[i + 2] - y0, ye = y + (moduleHeights[m] & 255); y < ye; ++y) {
                    for (int x = parts[i + 1] - x0, xe = x + (moduleWidths[m] & 255); x < xe; ++x) {
                        argb[y * w + x] = color;
                    }
                }
            }

            images[p][f] = Image.createRGBImage(argb, w, h, true);
            imageX[f] = x0;
            imageY[f] = y0;
        }
    }

    private int color(int p, int module) {
        int c = palettes[p][moduleColors[module] & 255];
        int rgb = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int v = (c >> shift & 255) * brightness / 100;
            rgb |= (v > 255 ? 255 : v) << shift;
        }
        return rgb;
    }

    /** Draws frame number frame (not a module; the name is historic). */
    void drawModule(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
        drawFrame(g, frame, x + ox, y + oy, flags, palette);
    }

    void drawAction(Graphics g, int action, int step, int x, int y, int flags, int ox, int oy) {
        drawFrame(g, steps(action)[step] & 255, x + ox, y + oy, flags,
                actionPalettes[action] < 0 ? palette : actionPalettes[action]);
    }

    private void drawFrame(Graphics g, int f, int x, int y, int flags, int p) {
        // A flip mirrors around x: a part at dx with width w lands at x - dx - w.
        boolean flip = ((flags ^ mirror) & 1) != 0;
        Image img = images[p][f];
        if (img != null) {
            int w = img.getWidth();
            if (flip) {
                g.drawRegion(img, 0, 0, w, img.getHeight(), Sprite.TRANS_MIRROR, x - imageX[f] - w,
                        y + imageY[f], Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(img, x + imageX[f], y + imageY[f], Graphics.TOP | Graphics.LEFT);
            }
            return;
        }

        short[] parts = frames[f];
        for (int i = 0; i < parts.length; i += 3) {
            int m = parts[i];
            int w = moduleWidths[m] & 255;
            g.setColor(color(p, m));
            g.fillRect(flip ? x - parts[i + 1] - w : x + parts[i + 1], y + parts[i + 2], w,
                    moduleHeights[m] & 255);
        }
    }
}
