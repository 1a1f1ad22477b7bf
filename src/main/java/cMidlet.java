import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Public with the implicit public constructor: the emulator creates the MIDlet by reflection.
public final class cMidlet extends MIDlet {
    static cMidlet instance;
    static Display display;
    static GameCanvas canvas;

    // startApp runs again after a pause; the canvas and its thread are kept, so it only resumes.
    protected void startApp() {
        if (canvas == null) {
            instance = this;
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            canvas.resume();
            display.setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        GameCanvas.pauseGame();
    }

    // GameCanvas.run() calls this itself once its loop ends.
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
