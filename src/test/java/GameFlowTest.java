/*
 * Drives a fresh game through three ordered steps that share one emulator. First, a new game loads
 * level 6, shows a tip and the story, and pans the camera in. Next, the pause menu's help, sound
 * and quit items each return to the menu, and resume leaves the player where it was. Last, leaving
 * through the main-menu item and continuing from the title loads level 0, where walking works.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game's opening level, its pause menu, then continue from the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    // Opens the pause menu from play (or takes it as it is), waits out its opening, picks item i.
    static void pick(int i) throws Exception {
        if (GameDriver.scene() == 20) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
        assertEquals(11, GameDriver.scene());
        // Waits as many frames as sprite 32's sequence 0 holds, which is the length of the menu's
        // opening.
        GameDriver.frames(GameCanvas.getSprite(32).frameCount(0));
        // Item 0 is resume, since pick(0) returns to play; each DOWN moves one item.
        for (; i > 0; i--) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    static void walks() {
        int x = GameCanvas.player.posX;
        // hold(RIGHT, 3) steps four frames, so the expected +24 is four frames of 6 px each.
        GameDriver.hold(GameDriver.RIGHT, 3);
        assertEquals(x + 24, GameCanvas.player.posX);
    }

    @Test
    public void a_newGameLoadsTellsTheStoryAndPansIn() throws Exception {
        GameDriver.toTitle();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(21, GameDriver.scene());
        assertEquals(6, GameCanvas.currentLevel);
        GameDriver.frames(2);
        // n already counts the two frames stepped so far, and the tip id must fall in 29 to 36.
        int tip = (Integer) GameDriver.get("tipTextId"), n = 2;
        assertTrue(tip >= 29 && tip <= 36);
        while (GameDriver.scene() == 21 && n++ < 100) {
            GameDriver.frame();
        }
        // The loading scene must outlast frame 58 before the story (scene 19) begins.
        assertTrue(n > 58);
        assertEquals(19, GameDriver.scene());
        int y = (Integer) GameDriver.get("storyOffset");
        GameDriver.frames(5);
        // The story scrolls up one pixel a frame.
        assertEquals(y - 5, GameDriver.get("storyOffset"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(20, GameDriver.scene());
        assertTrue((Boolean) GameDriver.get("introActive"));
        assertEquals(GameData.levelTitleIds[6], GameCanvas.levelTitleId);
        int x = GameCanvas.cameraX;
        GameDriver.frame();
        // During the intro the camera pans 4 px a frame, and it stops at introCamera[6][2] once
        // the intro and fade end.
        assertEquals(x + 4, GameCanvas.cameraX);
        for (int i = 0; i < 200 && (GameCanvas.levelIntro || EffectsManager.fadeActive); i++) {
            GameDriver.frame();
        }
        assertFalse((Boolean) GameDriver.get("introActive"));
        assertEquals(GameData.introCamera[6][2], GameCanvas.cameraX);
    }

    @Test
    public void b_pauseHelpSoundAndQuitComeBackThenResumePlays() throws Exception {
        int x = GameCanvas.player.posX;
        for (int k = 2; k < 5; k++) {
            pick(k);
            // Items 2, 3 and 4 open scenes 15, 14 and 13. The right soft key brings each back to
            // the pause menu, which pick() then takes as it is.
            assertEquals(new int[]{15, 14, 13}[k - 2], GameDriver.scene());
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
        pick(0);
        assertEquals(20, GameDriver.scene());
        assertEquals(x, GameCanvas.player.posX);
        walks();
    }

    // then continue on the title leads through the map to a level that plays
    @Test
    public void c_pauseMainMenuAsksThenLeavesTheLevel() throws Exception {
        pick(1);
        assertEquals(13, GameDriver.scene());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // The second time, FIRE confirms the question, which ends the level and clears the player.
        pick(1);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(10, GameDriver.scene());
        assertNull(GameCanvas.player);
        // On the title, FIRE now leads to the map (scene 12), and FIRE there loads level 0.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(12, GameDriver.scene());
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.until(20, 200));
        assertEquals(0, GameCanvas.currentLevel);
        for (int i = 0; i < 200 && (GameCanvas.levelIntro || EffectsManager.fadeActive); i++) {
            GameDriver.frame();
        }
        walks();
    }
}
