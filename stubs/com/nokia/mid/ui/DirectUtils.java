/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectUtils, which no package registry serves.
 * It draws through MIDP 2.0 Graphics.drawRegion with the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                        transform(manipulation), x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }

    /** Nokia rotations turn counter-clockwise, Sprite transforms clockwise. */
    private static int transform(int manipulation) {
        int turns = (manipulation & 0x1FFF) / 90 % 4;
        boolean flipH = (manipulation & 0x2000) != 0;
        boolean flipV = (manipulation & 0x4000) != 0;
        if (flipV) {
            // A vertical flip is a horizontal flip turned by 180 degrees.
            flipH = !flipH;
            turns = (turns + 2) % 4;
        }
        if (flipH) {
            return new int[] { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
                    Sprite.TRANS_MIRROR_ROT270 }[turns];
        }
        return new int[] { Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90 }[turns];
    }
}
