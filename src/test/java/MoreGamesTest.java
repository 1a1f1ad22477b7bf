/*
 * Answers the sound question with the right soft key, which turns sound off by way of scene 82. On
 * the title it then moves right twice and picks the item that sets platformUrl and ends the game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MoreGamesTest {
    @Test
    public void soundOffStartThenMoreGamesOpensUrlAndEnds() throws Exception {
        GameDriver.boot();
        assertTrue(GameDriver.until(2, 50));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(82, GameDriver.scene());
        assertEquals(Boolean.FALSE, GameDriver.get("soundEnabled"));
        assertTrue(GameDriver.until(4, 300));
        GameDriver.press(GameDriver.FIRE);
        Thread loop = ExitTest.gameThread();
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("http://wap.game.example", GameDriver.get("platformUrl"));
        ExitTest.assertEnds(loop);
    }
}
