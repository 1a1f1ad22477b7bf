import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen effects of play and the retry screen. Every effect is started by play (cActor,
 * PlatformState) and ends by itself: the draw call that shows it counts its timer down and
 * clears its flag at 0. Particles live in fixed arrays (no object per particle), positions and
 * speeds in 1/16 px.
 */
final class EffectsManager {
    public static boolean fadeActive;
    public static int fadeMax;
    public static int fadeLevel;
    public static int fadeSpeed;
    public static int overlayMode;
    public static int backEffect;
    public static int frontEffect;
    public static int flashMode;
    public static boolean blurEnabled;
    public static int blurLevel;
    public static boolean waveEnabled;
    public static boolean lightningActive;
    public static boolean explosionActive;
    public static boolean sparkActive;
    public static boolean smokeActive;
    public static boolean trailActive;

    private static int overlayTimer;
    private static int flashTimer;
    private static int blurTimer;
    // [0] back, [1] front
    private static final int[] layerTimer = new int[2];
    private static int lightningX;
    private static int lightningTimer;

    // Play particles; kind 0 spark, 1 explosion, 2 smoke, with their longest life in frames.
    private static final int[] LIFE = {8, 14, 22};
    private static final int[] pX = new int[48];
    private static final int[] pY = new int[48];
    private static final int[] pVX = new int[48];
    private static final int[] pVY = new int[48];
    private static final int[] pLife = new int[48];
    private static final byte[] pKind = new byte[48];

    // Fireworks of the retry screen, in screen coordinates.
    private static final int[] fX = new int[64];
    private static final int[] fY = new int[64];
    private static final int[] fVX = new int[64];
    private static final int[] fVY = new int[64];
    private static final int[] fLife = new int[64];
    private static final int[] fColor = new int[64];
    private static final int[] DIR_X = {16, 11, 0, -11, -16, -11, 0, 11};
    private static final int[] DIR_Y = {0, 11, 16, 11, 0, -11, -16, -11};
    private static final int[] FIREWORK_COLORS = {0xFF4040, 0xFFE040, 0x40FF60, 0x40C0FF, 0xFF60FF};

    private static cActor trailActor;
    private static int trailTimer;
    private static int trailCount;
    // x0, y0, x1, y1 of the actor's hit box at its last four frames, newest first
    private static final int[] trailBoxes = new int[16];

    private static int[] pixels;
    private static int[] line;

    static void startFlash(int frames) {
        flashMode = 1;
        flashTimer = frames;
    }

    static void startOverlay(int frames) {
        overlayMode = 1;
        overlayTimer = frames;
    }

    static void startLayerEffect(boolean front, int id, int frames) {
        if (front) {
            frontEffect = id;
        } else {
            backEffect = id;
        }
        layerTimer[front ? 1 : 0] = frames;
    }

    static void startBlur(int level, int frames) {
        blurEnabled = true;
        blurLevel = level;
        blurTimer = frames;
    }

    static void startSparks(int worldX, int worldY) {
        sparkActive = true;
        emit(0, worldX, worldY, 8, 48);
    }

    static void startExplosion(int worldX, int worldY) {
        explosionActive = true;
        emit(1, worldX, worldY, 16, 32);
    }

    static void startSmoke(int worldX, int worldY) {
        smokeActive = true;
        emit(2, worldX, worldY, 6, 8);
    }

    static void startLightning(int worldX) {
        lightningActive = true;
        lightningX = worldX;
        lightningTimer = 8;
    }

    static void startTrail(cActor actor, int frames) {
        trailActive = true;
        trailActor = actor;
        trailTimer = frames;
        trailCount = 0;
    }

    private static void emit(int kind, int x, int y, int count, int speed) {
        for (int i = 0; i < 48 && count > 0; ++i) {
            if (pLife[i] <= 0) {
                pKind[i] = (byte) kind;
                pX[i] = x << 4;
                pY[i] = y << 4;
                pVX[i] = ResourceUtil.random(-speed, speed);
                // smoke rises
                pVY[i] = kind == 2 ? -ResourceUtil.random(8, 16) : ResourceUtil.random(-speed, speed);
                pLife[i] = LIFE[kind] - ResourceUtil.random(0, LIFE[kind] >> 2);
                --count;
            }
        }
    }

    static void drawFade(Graphics g) {
        int alpha = (fadeMax - fadeLevel) * 255 / fadeMax;
        if (alpha > 0) {
            DrawUtil.fillTranslucentRect(g, 0, 0, 240, 320, 0, alpha);
        }
        fadeLevel += fadeSpeed;
        // The level intro keeps the fade on so the HUD stays hidden until the pan ends.
        if (fadeLevel >= fadeMax && !GameCanvas.levelIntro) {
            fadeActive = false;
        }
    }

    static void drawOverlay(Graphics g) {
        DrawUtil.fillTranslucentRect(g, 0, 0, 240, 320, 0, 160);
        if (--overlayTimer <= 0) {
            overlayMode = 0;
        }
    }

    static void drawFlash(Graphics g) {
        DrawUtil.fillTranslucentRect(g, 0, 0, 240, 320, 0xFFFFFF, flashTimer > 6 ? 240 : flashTimer * 40);
        if (--flashTimer <= 0) {
            flashMode = 0;
        }
    }

    /** Id 1 speed lines across the screen, id 2 a pulsing glow band. */
    static void drawLayerEffect(Graphics g, int id) {
        // Play runs id 1 on the front layer and id 2 on the back one.
        int slot = id == frontEffect ? 1 : 0;
        if (id == 1) {
            for (int i = 0; i < 12; ++i) {
                int y = ResourceUtil.random(0, 320);
                int x = ResourceUtil.random(-40, 240);
                DrawUtil.drawLineColor(g, x, y, x + ResourceUtil.random(30, 90), y, 0xFFFFFF);
            }
        } else if (id == 2) {
            DrawUtil.fillTranslucentRect(g, 0, 110, 240, 100, 0xFFE080, 60 + (layerTimer[slot] & 7) * 10);
        }
        if (--layerTimer[slot] <= 0) {
            if (slot == 0) {
                backEffect = 0;
            } else {
                frontEffect = 0;
            }
        }
    }

    /** Box blur of the mutable scene buffer, radius = level. */
    static void applyImageEffect(Image img, int x, int y, int w, int h, int level) {
        if (pixels == null || pixels.length < w * h) {
            pixels = new int[w * h];
            line = new int[w > h ? w : h];
        }
        img.getRGB(pixels, 0, w, x, y, w, h);
        for (int r = 0; r < h; ++r) {
            System.arraycopy(pixels, r * w, line, 0, w);
            blurLine(w, r * w, 1, level);
        }
        for (int c = 0; c < w; ++c) {
            for (int r = 0; r < h; ++r) {
                line[r] = pixels[r * w + c];
            }
            blurLine(h, c, w, level);
        }
        img.getGraphics().drawRGB(pixels, 0, w, x, y, w, h, false);
        if (--blurTimer <= 0) {
            blurEnabled = false;
        }
    }

    // Running-sum average of line[0..n) written to pixels[off + i * step]; edges repeat.
    private static void blurLine(int n, int off, int step, int r) {
        int sr = 0;
        int sg = 0;
        int sb = 0;
        for (int k = -r; k <= r; ++k) {
            int c = line[k < 0 ? 0 : k >= n ? n - 1 : k];
            sr += c >> 16 & 255;
            sg += c >> 8 & 255;
            sb += c & 255;
        }
        int d = 2 * r + 1;
        for (int i = 0; i < n; ++i) {
            pixels[off + i * step] = 0xFF000000 | sr / d << 16 | sg / d << 8 | sb / d;
            int a = line[i - r < 0 ? 0 : i - r];
            int b = line[i + r + 1 >= n ? n - 1 : i + r + 1];
            sr += (b >> 16 & 255) - (a >> 16 & 255);
            sg += (b >> 8 & 255) - (a >> 8 & 255);
            sb += (b & 255) - (a & 255);
        }
    }

    static void drawParticles(Graphics g) {
        int cx = GameCanvas.cameraX;
        int cy = GameCanvas.cameraY;
        SpriteAnim fx = GameCanvas.getSprite(35);
        if (lightningActive) {
            if (lightningTimer > 6) {
                DrawUtil.fillTranslucentRect(g, 0, 0, 240, 320, 0xFFFFFF, 120);
            }
            // The bolt ends on the ground, which is y 280 in every level.
            int x = lightningX - cx;
            for (int y = -cy; y < 280 - cy; y += 20) {
                int nx = lightningX - cx + ResourceUtil.random(-10, 10);
                DrawUtil.drawLineColor(g, x, y, nx, y + 20, 0xFFFFFF);
                DrawUtil.drawLineColor(g, x + 1, y, nx + 1, y + 20, 0x80C0FF);
                x = nx;
            }
        }
        for (int i = 0; i < 48; ++i) {
            int l = pLife[i];
            if (l > 0) {
                // The action of the effects sprite is the kind; its steps run once over the life.
                int k = pKind[i];
                int n = fx.frameCount(k);
                fx.drawAction(g, k, n - 1 - l * n / (LIFE[k] + 1), (pX[i] >> 4) - cx, (pY[i] >> 4) - cy, 0, 0,
                        0);
            }
        }
        age();
    }

    // Moves the play particles one step and clears the flags of kinds with none left. A kind
    // whose flag was cleared from outside (a level start) is dropped with it.
    private static void age() {
        boolean spark = false;
        boolean explosion = false;
        boolean smoke = false;
        for (int i = 0; i < 48; ++i) {
            if (pLife[i] > 0) {
                int k = pKind[i];
                if (k == 0 ? !sparkActive : k == 1 ? !explosionActive : !smokeActive) {
                    pLife[i] = 0;
                    continue;
                }
                pX[i] += pVX[i];
                pY[i] += pVY[i];
                if (--pLife[i] > 0) {
                    spark |= k == 0;
                    explosion |= k == 1;
                    smoke |= k == 2;
                }
            }
        }
        sparkActive = spark;
        explosionActive = explosion;
        smokeActive = smoke;
        if (--lightningTimer <= 0) {
            lightningActive = false;
        }
    }

    /** After-images of the trail actor's hit box at its last frames, older ones fainter. */
    static void drawTrail(Graphics g) {
        System.arraycopy(trailBoxes, 0, trailBoxes, 4, 12);
        short[] box = trailActor.hitBox;
        for (int k = 0; k < 4; ++k) {
            trailBoxes[k] = box[k];
        }
        if (trailCount < 4) {
            ++trailCount;
        }
        // The newest box is where the actor itself is drawn.
        for (int i = trailCount - 1; i > 0; --i) {
            int o = i * 4;
            DrawUtil.fillTranslucentRect(g, trailBoxes[o] - GameCanvas.cameraX, trailBoxes[o + 1] - GameCanvas.cameraY,
                    trailBoxes[o + 2] - trailBoxes[o], trailBoxes[o + 3] - trailBoxes[o + 1], 0x80C0FF,
                    150 - i * 40);
        }
        if (--trailTimer <= 0) {
            trailActive = false;
            trailActor = null;
        }
    }

    static void spawnFirework(int x, int y) {
        int color = FIREWORK_COLORS[ResourceUtil.random(0, 4)];
        int n = 0;
        for (int i = 0; i < 64 && n < 16; ++i) {
            if (fLife[i] <= 0) {
                // two rings of eight directions
                int speed = (n >> 3) + 2;
                fX[i] = x << 4;
                fY[i] = y << 4;
                fVX[i] = DIR_X[n & 7] * speed;
                fVY[i] = DIR_Y[n & 7] * speed;
                fLife[i] = 8;
                fColor[i] = color;
                ++n;
            }
        }
    }

    /** Also ages the play particles, which the retry screen does not draw. */
    static void updateFireworks() {
        for (int i = 0; i < 64; ++i) {
            if (fLife[i] > 0) {
                fX[i] += fVX[i];
                fY[i] += fVY[i];
                fVY[i] += 4;
                --fLife[i];
            }
        }
        age();
    }

    static void drawFireworks(Graphics g) {
        for (int i = 0; i < 64; ++i) {
            int l = fLife[i];
            if (l > 0) {
                int c = fColor[i];
                DrawUtil.fillRectColor(g, fX[i] >> 4, fY[i] >> 4, 2, 2,
                        (c >> 16 & 255) * l / 8 << 16 | (c >> 8 & 255) * l / 8 << 8 | (c & 255) * l / 8);
            }
        }
    }

    /**
     * Nearest-neighbour scale of both sides by scale / 256, every pixel drawn at opacity alpha (out
     * of 255). The key colour 0xFF00FF and its blends with the anti-aliased white text that are
     * nearer the key (full red and blue, green under half) become transparent.
     */
    static Image scaleImage(Image img, int scale, int alpha) {
        int sw = img.getWidth();
        int sh = img.getHeight();
        int w = sw * scale >> 8;
        int h = sh * scale >> 8;
        int[] src = new int[sw * sh];
        img.getRGB(src, 0, sw, 0, 0, sw, sh);
        int[] dst = new int[w * h];
        for (int y = 0; y < h; ++y) {
            int row = y * sh / h * sw;
            for (int x = 0; x < w; ++x) {
                int c = src[row + x * sw / w];
                dst[y * w + x] = (c & 0xFF00FF) == 0xFF00FF && (c & 0x8000) == 0 ? 0
                        : alpha << 24 | c & 0xFFFFFF;
            }
        }
        return Image.createRGBImage(dst, w, h, true);
    }
}
