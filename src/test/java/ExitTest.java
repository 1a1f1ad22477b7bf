/*
 * Quits from the title and checks that the game really stops. The quit item asks first (scene 13),
 * and cancelling returns to the title. Confirming reaches scene 82, whose right soft key ends the
 * run loop with no platform URL set. The loop thread is found before quitting, because a finished
 * thread no longer has a GameCanvas.run frame.
 */
import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

public class ExitTest {
    // The thread in GameCanvas.run, found while the loop still runs.
    static Thread gameThread() {
        // Scans the stack of every live thread, and returns null if none is in GameCanvas.run.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement s : e.getValue()) {
                if (s.getClassName().equals("GameCanvas") && s.getMethodName().equals("run")) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    // After scene 18 the run loop must end and destroy the MIDlet (the emulator drops its context).
    static void assertEnds(Thread loop) throws Exception {
        assertEquals(18, GameDriver.scene());
        // Waits at most five seconds; a loop still alive after that fails the test.
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertNull(org.microemu.MIDletBridge.getMIDletContext(cMidlet.instance));
    }

    @Test
    public void quitConfirmsThenExitPromptEndsTheMidlet() throws Exception {
        GameDriver.toTitle();
        Thread loop = gameThread();
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(13, GameDriver.scene());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(10, GameDriver.scene());
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(82, GameDriver.scene());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertNull(GameDriver.get("platformUrl"));
        assertEnds(loop);
    }
}
