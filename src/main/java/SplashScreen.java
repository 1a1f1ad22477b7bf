import javax.microedition.lcdui.Graphics;

final class SplashScreen {
    // Scene 85: a black screen with scene 4's blinking prompt; any key goes on to the title.
    static void draw(Graphics g) {
        DrawUtil.clearScreen(g);
        if (GameCanvas.sceneFrame % 10 > 5) {
            TextRenderer.drawString(g, "Nh\u1ea5n ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", 120, 290, 3,
                    0xEEEEAA);
        }

        // 524287 covers every flag keyToFlag gives (1 ... 262144).
        if (GameCanvas.isKeyPressed(524287)) {
            GameCanvas.setScene(10);
        }
    }
}
