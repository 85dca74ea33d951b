/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics, which no package registry
 * serves. Only the member the client calls (GameDraw.drawTransformedImage) is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * Draws the whole image at (x, y), turned by manipulation: a counter-clockwise rotation of 0,
     * 90, 180 or 270 degrees, plus 0x2000 for a horizontal flip or 0x4000 for a vertical flip.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
