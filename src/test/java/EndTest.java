/*
 * Plays level ends through the real scene flow. A level is loaded and its exit reached, and the
 * result screen (scene 23) scores a preset tally. The tests then check the score, the rank, the
 * saved highest level and which level or scene follows. exit(), result() and load() are the steps,
 * and tally() writes the counters the result screen reads. All tests share one emulator started on
 * level 0, so each test leaves the game where the next one expects it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters: a_ returns to play on level 0 for b_, b_ and c_ chain from level to level,
 * and d_ runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest {
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.toLevel(0);
    }

    // Lets the loaded level's intro run, then puts the player on the exit.
    static void exit() throws Exception {
        assertTrue(GameDriver.until(20, 200));
        for (int i = 0; i < 200 && (GameCanvas.levelIntro || EffectsManager.fadeActive); i++) {
            GameDriver.frame();
        }
        // The exit is taken twenty pixels short of the map's right edge, and scene 23 must follow
        // within five frames.
        GameCanvas.player.posX = GameCanvas.mapPixelWidth - 20;
        assertTrue(GameDriver.until(23, 5));
    }

    // starts level n as the map select does
    static void load(int n) {
        GameCanvas.currentLevel = n;
        GameCanvas.setScene(21);
        GameCanvas.sceneFrame = 1;
    }

    static void result() throws Exception {
        // Each press steps two frames, and the 300 cap stops a result screen that never closes
        // from hanging the test.
        for (int i = 0; i < 300 && GameDriver.scene() == 23; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
    }

    // byte 0 of the stored record: the highest level reached
    static int saved() {
        byte[] r = new byte[99];
        ResourceUtil.accessRecord("/guiqi.sav", r, false);
        return r[0];
    }

    // playTime, hp, kills, hits taken, falls, relic
    static void tally(int[] c) {
        cActor.playTime = c[0];
        cActor.hp = c[1];
        cActor.killCount = c[2];
        cActor.hitsTaken = c[3];
        cActor.penaltyCount = c[4];
        // Any relic value other than 1 clears the flag.
        cActor.bonusFlag = c[5] == 1;
    }

    @Test
    public void a_scoreTablesGiveTheRank() throws Exception {
        // level 0, 120 hp; then score and rank
        int[][] cases = {{90, 120, 10, 2, 0, 1, 1600, 4}, {91, 60, 6, 6, 1, 0, 800, 2},
                {150, 24, 3, 12, 1, 0, 400, 1}, {211, 23, 200, 13, 0, 0, 1000, 3},
                {211, 23, 100, 13, 1, 0, 600, 2}, {211, 23, 2, 13, 1, 0, 0, 0}};
        // Rows 4 to 6 share time, hp and hits. 200 kills with no falls give 1000 (rank 3), 100
        // kills with a fall give 600 (rank 2), and 2 kills with a fall give 0 (rank 0).
        for (int[] c : cases) {
            tally(c);
            GameCanvas.setScene(23);
            // Three frames let the result scene compute its score from the counters.
            GameDriver.frames(3);
            assertEquals(c[6], GameDriver.get("rewardScore"));
            assertEquals(c[7], GameDriver.get("rankIndex"));
        }
        // Later cases rank lower, yet the stored rank stays at the first case's 4, so a worse
        // result does not lower it.
        assertEquals(4, cActor.levelRanks[0]);
        // Cleared so that b_ starts with no rank or achievement on level 0; scene 20 then resumes
        // play for its exit().
        cActor.levelRanks[0] = cActor.achievements[0] = 0;
        GameCanvas.setScene(20);
    }

    @Test
    public void b_exitShowsTheResultGrantsSavesAndGoesOn() throws Exception {
        exit();
        tally(new int[]{100, 120, 4, 3, 0, 0});
        GameDriver.frames(3);
        // Bit 0 of the level's achievements is set within three frames of the result screen
        // opening, before any key is pressed.
        assertEquals(1, cActor.achievements[0] & 1);
        // One press does not yet leave the result screen.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(23, GameDriver.scene());
        result();
        assertEquals(100, GameDriver.get("playedSeconds"));
        assertEquals(100, GameDriver.get("progressPercent"));
        assertEquals(4, GameDriver.get("shownKills"));
        assertEquals(3, GameDriver.get("shownHits"));
        assertEquals(3, cActor.levelRanks[0]);
        // After the result, scene 21 loads the next level, which after level 0 is 7, and the save
        // records 1 as the highest level.
        assertEquals(21, GameDriver.scene());
        assertEquals(7, GameCanvas.currentLevel);
        assertEquals(1, saved());
    }

    @Test
    public void c_levelsFollowAdvanceLevelsOrder() throws Exception {
        exit();
        // On level 7 the player is invincible, and the exit skips the result and goes straight to
        // the map (scene 12) with level 1 chosen.
        assertTrue(cActor.isInvincible);
        assertTrue(GameDriver.until(12, 20));
        assertEquals(1, GameCanvas.currentLevel);
        GameDriver.press(GameDriver.FIRE);
        exit();
        assertFalse(cActor.isInvincible);
        // Level 1 ends through the result to the map with level 2 chosen, and the save rises to 2.
        result();
        assertEquals(12, GameDriver.scene());
        assertEquals(2, GameCanvas.currentLevel);
        assertEquals(2, saved());
        load(5);
        exit();
        result();
        // Level 5 leads back to the title with level 0 chosen and leaves the save at 2.
        assertEquals(10, GameDriver.scene());
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(2, saved());
        load(6);
        // Level 6 first shows its story (scene 19), and its exit goes to the map with level 0
        // chosen and no result.
        assertTrue(GameDriver.until(19, 99));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        exit();
        assertTrue(GameDriver.until(12, 20));
        assertEquals(0, GameCanvas.currentLevel);
    }

    // the closing screen's text (text 159 near y 160) shows; any key goes to the title
    @Test
    public void d_closingScreenShowsItsTextThenTheTitle() throws Exception {
        GameCanvas.setScene(25);
        int[] px = GameDriver.shot();
        boolean text = false;
        // Rows 120 to 199 of the 240-wide shot must hold some pixel unlike the top-left one.
        for (int i = 120 * 240; i < 200 * 240; i++) {
            text |= px[i] != px[0];
        }
        assertTrue(text);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(10, GameDriver.scene());
    }
}
