import javax.microedition.lcdui.Graphics;

/**
 * The hints of the opening level (text ids 170-175). Play goes on while a hint shows, so a hint
 * moves on when the player does what it asks.
 */
final class TutorialState {
    /** 0 none, 1-5 the hints that wait for a key, 6 the closing hint. */
    static int step;
    /** The hint has been shown long enough and now waits for its key. */
    static boolean waiting;
    private static int timer;
    // What hints 1-4 ask for: walk, jump, attack, skill 1. Hint 5 asks for a double tap.
    private static final int[] KEYS = {4112 | 8256, 16388, 65568, 2};

    static void start() {
        step = 1;
        waiting = false;
        timer = 0;
    }

    static void update() {
        ++timer;
        if (step == 6) {
            if (timer >= 30) {
                step = 0;
            }
        } else if (!waiting) {
            // A press that comes as the hint appears must not skip it unread.
            waiting = timer >= 10;
        } else if (step == 5 ? GameCanvas.isKeyTapped(4112 | 8256) : GameCanvas.isKeyPressed(KEYS[step - 1])) {
            ++step;
            waiting = false;
            timer = 0;
        }
    }

    static void draw(Graphics g) {
        TextRenderer set = GameCanvas.textSets[0];
        short[] text = set.texts[169 + step];
        int h = set.measureHeight(text, 200) + 12;
        DrawUtil.fillTranslucentRect(g, 10, 60, 220, h, 0, 160);
        set.drawWrapped(g, text, 120, 66, 17, 200);
        if (waiting && (timer & 8) == 0) {
            DrawUtil.fillRectColor(g, 220, 52 + h, 5, 5, 0xFFFFFF);
        }
    }
}
