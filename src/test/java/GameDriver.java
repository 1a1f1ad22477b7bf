import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the game the way a player does (MicroEmulator headless, cMidlet from the classpath),
 * then takes over the frame clock: hideNotify stops the run loop's repaints, so each test steps
 * the canvas one paint at a time and sees every frame. Each test class runs in its own JVM
 * (pom: reuseForks false), so every class starts from a fresh emulator and an empty record store.
 */
final class GameDriver {
    // Phone key codes as keyToFlag reads them.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Graphics screen;

    static synchronized void boot() throws Exception {
        if (screen != null) {
            return;
        }

        org.microemu.app.Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system",
                "cMidlet"});
        long end = System.currentTimeMillis() + 30000;
        while (cMidlet.canvas == null || scene() < 1) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(10);
        }

        cMidlet.canvas.hideNotify();
        // A repaint already queued by the run loop may still be running.
        Thread.sleep(300);
        screen = Image.createImage(240, 320).getGraphics();
    }

    static void frame() {
        cMidlet.canvas.paint(screen);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** A press is seen by scene code on the frame after the one that rotates the key buffers. */
    static void press(int keyCode) {
        cMidlet.canvas.keyPressed(keyCode);
        frame();
        cMidlet.canvas.keyReleased(keyCode);
        frame();
    }

    static void hold(int keyCode, int n) {
        cMidlet.canvas.keyPressed(keyCode);
        frames(n);
        cMidlet.canvas.keyReleased(keyCode);
        frame();
    }

    /** Steps frames until the scene is reached; false if it is not within max frames. */
    static boolean until(int sceneId, int max) throws Exception {
        for (int i = 0; i < max && scene() != sceneId; i++) {
            frame();
        }
        return scene() == sceneId;
    }

    /** The screen after one more frame, as pixels. */
    static int[] shot() {
        Image img = Image.createImage(240, 320);
        Graphics g = screen;
        screen = img.getGraphics();
        frame();
        screen = g;
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }

    /** Whether two shots differ anywhere in the rectangle. */
    static boolean differ(int[] a, int[] b, int x, int y, int w, int h) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if (a[j * 240 + i] != b[j * 240 + i]) {
                    return true;
                }
            }
        }
        return false;
    }

    static int scene() throws Exception {
        return ((Integer) get("sceneId")).intValue();
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Start-up through the sound question (left soft key: sound on) and the splash to the title. */
    static void toTitle() throws Exception {
        boot();
        if (!until(2, 50)) {
            throw new IllegalStateException("no sound question");
        }
        press(LEFT_SOFT);
        if (!until(4, 300)) {
            throw new IllegalStateException("no splash");
        }
        press(FIRE);
        if (scene() != 10) {
            throw new IllegalStateException("no title");
        }
    }

    /**
     * Starts a new game from the title (the first start needs no confirmation) and loads level n
     * in place of the opening level, then plays until the intro and the fade end. Level 6 shows
     * the story first; the right soft key skips it.
     */
    static void toLevel(int n) throws Exception {
        toTitle();
        press(FIRE);
        GameCanvas.currentLevel = n;
        if (n == 6 && until(19, 200)) {
            press(RIGHT_SOFT);
        }
        if (!until(20, 200)) {
            throw new IllegalStateException("level " + n + " did not load");
        }
        for (int i = 0; i < 300 && (GameCanvas.levelIntro || EffectsManager.fadeActive); i++) {
            frame();
        }
    }
}
