/*
 * Drives the title menu and its sub-screens by raw key codes and checks the menu's fields, which
 * are read and written by name through GameDriver. Each test reopens the title with setScene(10),
 * so it starts from the menu wherever the previous test left off. The last test checks that a save
 * written by saveProgress is loaded again when the game restarts.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleMenuTest {
    /**
     * Raw key codes passed to GameDriver.press.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.toTitle();
    }

    static void press(int... keys) {
        for (int k : keys) {
            GameDriver.press(k);
        }
    }

    static int get(String name) throws Exception {
        return ((Integer) GameDriver.get(name)).intValue();
    }

    static void assertScene(int id) throws Exception {
        assertEquals(id, GameDriver.scene());
    }

    // Opens title item i (0 new, 1 continue, 2 more games, 3 help, 4 sound, 5 credits, 6 quit).
    static void choose(int i) throws Exception {
        // Resetting to scene 10 first makes choose work from any scene.
        GameCanvas.setScene(10);
        GameDriver.set("menuIndex", i);
        press(FIRE);
    }

    @Test
    public void browseWrapsAndWaitsForTheZoom() throws Exception {
        // With effects off, LEFT from item 0 wraps to 6 and RIGHT brings it back to 0.
        GameCanvas.effectsEnabled = false;
        GameCanvas.newGameFlag = true;
        GameCanvas.setScene(10);
        press(LEFT);
        assertEquals(6, get("menuIndex"));
        press(RIGHT);
        assertEquals(0, get("menuIndex"));
        GameCanvas.effectsEnabled = true;
        // With effects on, the second RIGHT is ignored while the zoom plays, so the index reaches
        // only 1; after 5 frames, a press moves it again.
        press(RIGHT, RIGHT);
        assertEquals(1, get("menuIndex"));
        GameDriver.frames(5);
        press(RIGHT);
        assertEquals(2, get("menuIndex"));
        int[][] zoom = {GameDriver.shot(), GameDriver.shot(), GameDriver.shot(), GameDriver.shot()};
        GameCanvas.effectsEnabled = false;
        // The zoomed caption stays within the screen, on its band around y 285.
        int[] plain = GameDriver.shot();
        for (int[] z : zoom) {
            // The rows above 255 and the last five rows must match the plain frame.
            assertFalse(GameDriver.differ(z, plain, 0, 0, 240, 255));
            assertFalse(GameDriver.differ(z, plain, 0, 315, 240, 5));
        }
    }

    @Test
    public void helpAndCreditsOpenAndGoBack() throws Exception {
        choose(3);
        assertScene(15);
        press(BACK);
        assertScene(10);
        choose(5);
        assertScene(17);
        GameDriver.frames(10);
        assertEquals(70, get("creditsOffset"));
        GameDriver.set("creditsOffset", -280);
        GameDriver.frame();
        // From -280, a single frame wraps the offset round to 272.
        assertEquals(272, get("creditsOffset"));
        press(BACK);
        assertScene(10);
    }

    @Test
    public void soundSettingsStepVolumeAndToggleEffects() throws Exception {
        choose(4);
        assertScene(14);
        GameDriver.set("volumeIndex", 4);
        // Volume stops at 5, so the second RIGHT does nothing.
        press(RIGHT, RIGHT);
        assertEquals(5, get("volumeIndex"));
        press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        // Six LEFT presses stop at 0, and volume 0 turns sound off; one step up turns it back on.
        assertEquals(0, get("volumeIndex"));
        assertEquals(false, GameDriver.get("soundEnabled"));
        press(RIGHT);
        assertEquals(1, get("volumeIndex"));
        assertEquals(true, GameDriver.get("soundEnabled"));
        boolean effects = GameCanvas.effectsEnabled;
        // DOWN moves to the effects row, where LEFT and RIGHT each toggle effects and leave the
        // volume alone.
        press(DOWN, LEFT);
        assertEquals(!effects, GameCanvas.effectsEnabled);
        assertEquals(1, get("volumeIndex"));
        press(RIGHT);
        assertEquals(effects, GameCanvas.effectsEnabled);
        press(BACK);
        assertScene(10);
    }

    @Test
    public void mapSelectOffersOnlyUnlockedMaps() throws Exception {
        GameCanvas.newGameFlag = false;
        ((byte[]) GameDriver.get("saveBuffer"))[0] = 2;
        choose(1);
        assertScene(12);
        assertEquals(2, get("mapSelected"));
        // UP moves to 3, which lies past the opened maps, so FIRE leaves the game in scene 12 even
        // after 20 frames.
        press(UP, FIRE);
        GameDriver.frames(20);
        assertScene(12);
        // From 3, four DOWN presses go to 2, 1, 0 and then wrap to 5, and UP from 5 wraps to 0.
        press(DOWN, DOWN, DOWN, DOWN);
        assertEquals(5, get("mapSelected"));
        press(UP);
        assertEquals(0, get("mapSelected"));
        press(BACK);
        assertScene(10);
        choose(1);
        // Reopening starts at 2 again, so DOWN picks map 1 and FIRE starts level 1.
        press(DOWN, FIRE);
        assertTrue(GameDriver.until(21, 20));
        assertEquals(1, GameCanvas.currentLevel);
    }

    // The next start reads back what saveProgress wrote: loading runs again on an emptied buffer.
    @Test
    public void saveIsReadBackOnTheNextStart() throws Exception {
        GameCanvas.newGameFlag = false;
        GameCanvas.currentLevel = 3;
        cActor.money = 1234;
        GameCanvas.saveProgress();
        byte[] buf = (byte[]) GameDriver.get("saveBuffer");
        // The copy keeps the written bytes, and both the buffer and the fields are then zeroed, so
        // the values can only come back from storage.
        byte[] saved = buf.clone();
        java.util.Arrays.fill(buf, (byte) 0);
        cActor.money = GameCanvas.currentLevel = 0;
        GameCanvas.setScene(1);
        assertTrue(GameDriver.until(2, 20));
        assertArrayEquals(saved, buf);
        assertFalse(GameCanvas.newGameFlag);
        choose(1);
        // The map list opens on the saved level 3, and the saved money is back.
        assertEquals(3, get("mapSelected"));
        assertEquals(1234, cActor.money);
    }
}
