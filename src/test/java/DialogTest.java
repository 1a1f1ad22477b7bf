/*
 * Plays level 6's event boxes through GameDriver. Helpers return to play, reset the dialog,
 * tutorial and script state, re-arm an event actor and walk the player into it. Each test then
 * steps frames and presses keys while checking DialogState, TutorialState and PlatformState
 * fields. Whether the HUD is drawn is read from flashTimer. Frame waits cover the panel growth,
 * portrait slide and camera catch-up that must finish before input is taken.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The opening level 6: its dialog, tutorial and script events. */
public class DialogTest {
    static final int L = GameDriver.LEFT, R = GameDriver.RIGHT, U = GameDriver.UP, F = GameDriver.FIRE;
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.toLevel(6);
    }

    /**
     * Every test starts here, so a dialog, hint or script left open by an earlier test cannot take
     * its keys.
     */
    private static void clear() throws Exception {
        if (GameDriver.scene() != 20) {
            GameCanvas.setScene(20);
        }
        DialogState.close();
        TutorialState.step = 0;
        PlatformState.reset();
    }

    /** Re-arms the event whose box starts at x0. */
    private static cActor event(int x0) {
        // Events are actors of type 3, found by the left edge of their box; if several match, the
        // last one wins.
        cActor e = null;
        for (int i = 0; i < GameCanvas.entityCount; i++) {
            cActor a = GameCanvas.entities[i];
            if (a != null && a.type == 3 && a.bounds[0] == x0) {
                e = a;
            }
        }
        // State 0 is armed; walking in sets it to 1, which walkInto checks.
        e.state = 0;
        return e;
    }

    /** Re-arms the event whose box starts at x0 and walks the player into it from 20 px left. */
    private static void walkInto(int x0) throws Exception {
        clear();
        cActor e = event(x0);
        GameCanvas.player.posX = x0 - 20;
        GameDriver.frames(30); // the camera catches up
        // The key is held rather than pressed, so the player keeps walking until the event fires
        // or ten frames pass.
        cMidlet.canvas.keyPressed(R);
        for (int i = 0; i < 10 && e.state == 0; i++) {
            GameDriver.frame();
        }
        cMidlet.canvas.keyReleased(R);
        GameDriver.frame();
        assertEquals(1, e.state);
    }

    private static void press(int... keys) {
        for (int k : keys) {
            GameDriver.press(k);
        }
    }

    /** The HUD counts flashTimer down only while it is drawn. */
    private static boolean hudShown() {
        GameCanvas.flashTimer = 9;
        GameDriver.frame();
        return GameCanvas.flashTimer < 9;
    }

    @Test
    public void dialogEventOpensStepsAndCloses() throws Exception {
        walkInto(300);
        assertTrue(DialogState.active);
        // The first speaker's portrait starts 110 px off and slides to 0 over the next five
        // frames.
        assertEquals(-255, DialogState.portraitId);
        assertEquals(-110, DialogState.portraitOffset);
        assertFalse(hudShown());
        GameDriver.frames(5);
        assertEquals(0, DialogState.portraitOffset);
        // Fire and the '5' key each advance an entry, and '#' closes the dialog outright.
        press(F, '5');
        assertEquals(2, DialogState.entryIndex);
        press('#');
        assertFalse(DialogState.active);
        assertTrue(hudShown());
        GameDriver.frames(3); // the player still stands in the event box
        assertFalse(DialogState.active);
    }

    @Test
    public void confirmTurnsPagesThenEntriesAndSlidesEachNewSpeakerIn() throws Exception {
        clear();
        int lh = TextRenderer.lineHeight;
        // One line a page: entry 0 (two lines) takes two pages.
        TextRenderer.lineHeight = 55;
        DialogState.open(0, 3);
        TextRenderer.lineHeight = lh;
        press(F); // the panel is still growing
        assertEquals(0, DialogState.pageIndex);
        GameDriver.frames(6);
        press(F);
        assertEquals(1, DialogState.pageIndex);
        assertEquals(0, DialogState.portraitOffset);
        // A tap pressed and released at (120, 280) confirms like fire. It moves to entry 1 with
        // its own portrait, which slides in again from -110.
        cMidlet.canvas.pointerPressed(120, 280);
        GameDriver.frame();
        cMidlet.canvas.pointerReleased(120, 280);
        assertEquals(1, DialogState.entryIndex);
        assertEquals(0, DialogState.pageIndex);
        assertEquals(-254, DialogState.portraitId);
        assertEquals(-110, DialogState.portraitOffset);
        press(F, F);
        assertEquals(-255, DialogState.portraitId);
        press(F);
        assertFalse(DialogState.active);
    }

    @Test
    public void tutorialHintsWaitForTheKeyTheyAskFor() throws Exception {
        walkInto(380);
        assertEquals(1, TutorialState.step);
        assertFalse(hudShown());
        GameDriver.frames(10);
        // Neither the RIGHT held into the box nor another key answers the walk hint.
        press(U);
        assertEquals(1, TutorialState.step);
        press(R);
        assertEquals(2, TutorialState.step);
        press(U); // too soon after the hint appeared
        assertEquals(2, TutorialState.step);
        // Each later hint needs ten frames to pass first; up, fire and '1' then answer steps 2, 3
        // and 4.
        int[] keys = {U, F, '1'};
        for (int i = 0; i < 3; i++) {
            GameDriver.frames(10);
            press(keys[i]);
            assertEquals(3 + i, TutorialState.step);
        }
        GameDriver.frames(10);
        // At step 5 the first right press leaves the step unchanged, and a second one moves to 6.
        // Step 6 ends by itself within 30 frames and brings the HUD back.
        press(R);
        assertEquals(5, TutorialState.step);
        press(R);
        assertEquals(6, TutorialState.step);
        GameDriver.frames(30);
        assertEquals(0, TutorialState.step);
        assertTrue(hudShown());
    }

    // A hint still waiting ends when an event opens a dialog, so the dialog takes confirm.
    @Test
    public void dialogOpenedWhileAHintWaitsTakesConfirm() throws Exception {
        walkInto(380);
        GameDriver.frames(10);
        assertTrue(TutorialState.waiting);
        // The hint is still waiting when the player is put at 320, inside the re-armed box at 300.
        event(300);
        GameCanvas.player.posX = 320;
        for (int i = 0; i < 10 && !DialogState.active; i++) {
            GameDriver.frame();
        }
        GameDriver.frames(6);
        press(F);
        // Entry 1 shows that fire went to the dialog, not to the waiting hint.
        assertEquals(1, DialogState.entryIndex);
    }

    @Test
    public void scriptEventHoldsThePlayerUntilItsStepsEnd() throws Exception {
        walkInto(800);
        assertTrue(PlatformState.active);
        assertFalse(hudShown());
        int x = GameCanvas.player.posX;
        // Held left and fire are ignored while the script runs.
        GameDriver.hold(L, 3);
        press(F);
        assertEquals(x, GameCanvas.player.posX);
        // The phone showing the game again does not pause the script.
        cMidlet.canvas.showNotify();
        cMidlet.canvas.hideNotify();
        assertEquals(20, GameDriver.scene());
        // The script opens its own dialog within 20 frames, and two confirms close it.
        for (int i = 0; i < 20 && !DialogState.active; i++) {
            GameDriver.frame();
        }
        assertEquals(-255, DialogState.portraitId);
        GameDriver.frames(3);
        press(F, F);
        assertFalse(DialogState.active);
        boolean shook = false;
        // shakeAmount is sampled every frame, since it may rise and fall back before the script
        // ends.
        for (int i = 0; i < 60 && PlatformState.active; i++) {
            GameDriver.frame();
            shook |= ((Integer) GameDriver.get("shakeAmount")).intValue() > 0;
        }
        assertTrue(shook);
        assertFalse(PlatformState.active);
        // The script leaves the player at 870 and hands control back, so held right moves on.
        assertEquals(870, GameCanvas.player.posX);
        assertTrue(hudShown());
        GameDriver.hold(R, 3);
        assertTrue(GameCanvas.player.posX > 870);
    }

    @Test
    public void rightSoftKeySkipsTheScriptToPlay() throws Exception {
        walkInto(800);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // Skipping gives the same end state as playing the script out: script and dialog off,
        // camera free, player at 870, back in play.
        assertFalse(PlatformState.active);
        assertFalse(DialogState.active);
        assertFalse(GameCanvas.cameraFrozen);
        assertEquals(870, GameCanvas.player.posX);
        assertEquals(20, GameDriver.scene());
    }
}
