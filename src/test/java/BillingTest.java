import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's own handling of the billing stand-ins' refusals. */
public class BillingTest {
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.toTitle();
    }

    @Test
    public void failedSmsReturnsToTheForm() throws Exception {
        GameDriver.set("smsIndex", Integer.valueOf(2));
        GameCanvas.setScene(80);
        GameDriver.frame();
        GameDriver.set("formPending", Boolean.TRUE);
        cMidlet.canvas.commandAction((Command) GameDriver.get("acceptCommand"),
                (Displayable) GameDriver.get("infoForm"));
        assertEquals(81, GameDriver.scene());
        // The emulator shows the canvas again on its own thread, and its showNotify restarts the
        // run loop's repaints; they are stopped again so that only the driver steps frames.
        for (int i = 0; i < 100 && ((Boolean) GameDriver.get("paused")).booleanValue(); i++) {
            Thread.sleep(10);
        }
        cMidlet.canvas.hideNotify();
        Thread.sleep(100);
        GameDriver.frames(3);
        assertEquals(81, GameDriver.scene());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(80, GameDriver.scene());
        assertFalse(((Boolean) GameDriver.get("formPending")).booleanValue());
    }

    @Test
    public void refusedPaymentOffersRetryAndBack() throws Exception {
        GameCanvas.setScene(101);
        refused();
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(0, PaymentState.state);
        refused();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(10, GameDriver.scene());
    }

    /** The payment thread answers in its own time. */
    private static void refused() throws Exception {
        for (int i = 0; i < 100 && PaymentState.state != 5; i++) {
            GameDriver.frame();
            Thread.sleep(10);
        }
        assertEquals(5, PaymentState.state);
    }
}
