/*
 * Boots the game once and presses keys from the boot screen to the title, noting each scene on the
 * way, then checks the title's defaults and its new game and continue flows. The fields set in
 * startUp keep the state seen at first arrival, because later tests change the same globals.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest {
    /**
     * Scene ids, each with a space in front; a scene is added only when it differs from the last
     * one noted.
     */
    static String trace;
    static boolean firstStart;
    static int firstIndex;

    // Presses the key, then steps up to 300 frames until the target scene, noting every scene seen.
    static void key(int code, int target) throws Exception {
        cMidlet.canvas.keyPressed(code);
        for (int i = 0; i < 300 && GameDriver.scene() != target; i++) {
            GameDriver.frame();
            // The key is released after the first frame, so it counts as a single press.
            cMidlet.canvas.keyReleased(code);
            if (!trace.endsWith(" " + GameDriver.scene())) {
                trace += " " + GameDriver.scene();
            }
        }
    }

    @BeforeClass
    public static void startUp() throws Exception {
        GameDriver.boot();
        trace = " " + GameDriver.scene();
        // Code 0 is pressed and frames are stepped until scene 2.
        key(0, 2);
        key(GameDriver.LEFT_SOFT, 4);
        key(GameDriver.FIRE, 10);
        // These are read as soon as the title appears, before any test changes them.
        firstStart = GameCanvas.newGameFlag;
        firstIndex = ((Integer) GameDriver.get("menuIndex")).intValue();
    }

    @Test
    public void startUpReachesTitleWithSoundOn() throws Exception {
        assertEquals(" 1 2 82 4 10", trace);
        assertEquals(Boolean.TRUE, GameDriver.get("soundEnabled"));
        assertEquals(3, GameDriver.get("volumeIndex"));
    }

    @Test
    public void firstStartNewGameAndContinueStartNewGame() throws Exception {
        assertTrue(firstStart);
        assertEquals(0, firstIndex);
        // In the first round FIRE is pressed on item 0; in the second, RIGHT first moves to item
        // 1. Both start level 6 in scene 21 while newGameFlag is set.
        for (int right = 0; right < 2; right++) {
            GameCanvas.newGameFlag = true;
            GameCanvas.setScene(10);
            if (right > 0) {
                GameDriver.press(GameDriver.RIGHT);
            }
            GameDriver.press(GameDriver.FIRE);
            assertEquals(21, GameDriver.scene());
            assertEquals(6, GameCanvas.currentLevel);
        }
    }

    @Test
    public void withSaveContinueFirstAndNewGameConfirmsAndErases() throws Exception {
        GameCanvas.newGameFlag = true;
        GameCanvas.setScene(10);
        // A new game is started first, and then progress is set and saved, so a save exists.
        GameDriver.press(GameDriver.FIRE);
        cActor.money = 500;
        cActor.attackLevel = 3;
        GameCanvas.currentLevel = 2;
        GameCanvas.saveProgress();
        GameCanvas.setScene(10);
        // With a save, the title opens on item 1.
        assertEquals(1, GameDriver.get("menuIndex"));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        // Scene 13 asks to confirm, and money is untouched until LEFT_SOFT accepts.
        assertEquals(13, GameDriver.scene());
        assertEquals(500, cActor.money);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(21, GameDriver.scene());
        assertEquals(0, cActor.money + cActor.attackLevel);
        // The stored record is read back into a buffer of the save buffer's size, and bytes 0 and
        // 2 and the int at 6 must all be zero.
        byte[] rec = new byte[((byte[]) GameDriver.get("saveBuffer")).length];
        ResourceUtil.accessRecord("/guiqi.sav", rec, false);
        assertEquals(0, rec[0] + rec[2] + ResourceUtil.readInt(rec, 6));
    }
}
