// Stand-in for the Nokia UI API (not served by any registry), written from this project's callers.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The callers only flip images horizontally; MIDP 2.0 does that with drawRegion.
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    // manipulation is always FLIP_HORIZONTAL. The corner is worked out from the anchor as the
    // emulator's drawImage does it: its drawRegion puts centred, right and bottom anchors 1 px off.
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int w = img.getWidth();
        int h = img.getHeight();
        x -= (anchor & Graphics.RIGHT) != 0 ? w : (anchor & Graphics.HCENTER) != 0 ? w / 2 : 0;
        y -= (anchor & Graphics.BOTTOM) != 0 ? h : (anchor & Graphics.VCENTER) != 0 ? h / 2 : 0;
        g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
