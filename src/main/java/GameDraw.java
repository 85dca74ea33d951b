/*
 * Supplies the static drawing and helper routines for a MIDP game canvas. It sizes the chat panels
 * from the screen, draws image regions through Nokia DirectGraphics rotations and flips, and draws
 * small digit glyphs, bars, frames and touch scrollbars. It also keeps camera and scroll offsets
 * clamped to the map, picks nearby targets for the local player, and rebuilds packed resource
 * files into PNG streams for decoding. All state lives in static fields shared with other classes,
 * and initLayout must run before anything that uses font, fontHeight or the panels. Target picking
 * flows from refreshSelection through collectTargets, filterByDirection and findClosest, sharing
 * selectedEntity and recentTargets.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameDraw
{
    /**
     * Small proportional system font created in initLayout; drawScrollingText and drawClippedText
     * measure text with it, so they need initLayout to have run.
     */
    public static Font font;

    /**
     * Shared generator behind randomBelow and randomNonNegative.
     */
    public static Random random;

    /**
     * Target that refreshSelection last recorded; while the player's target still equals it,
     * refreshSelection returns without choosing again.
     */
    public static PlayerState selectedEntity;

    /**
     * Starts at 9 and is recomputed by initLayout from the screen height, never above 9.
     */
    public static int visibleRows;
    public static int bagSlots;
    public static int bankSlots;
    /**
     * Starts at 9 and is recomputed by initLayout from the screen width, never above 9.
     */
    public static int visibleCols;

    public static Envelope draftEntry;
    /**
     * Pixel height of font, set in initLayout; drawVerticalText spaces characters by it.
     */
    public static int fontHeight;

    /**
     * Pixel width of the single character that initLayout measures with font.
     */
    public static int cjkCharWidth;
    /**
     * fontHeight plus 8 pixels, set in initLayout and used to place the panels.
     */
    public static int lineHeight;
    /**
     * 176 by 208 stays in use until initLayout reads a positive canvas size.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Top-left of the view in map pixels, written by clampCameraToMap.
     */
    public static int cameraX;
    public static int cameraY;
    public static int dragStartX;
    public static int dragStartY;
    /**
     * Written by updateMapScroll; an axis where the map fits in the view keeps its old value.
     */
    public static int mapScrollX;
    public static int mapScrollY;

    public static RichTextView mainPanel;
    public static RichTextView globalChatPanel;
    /**
     * Seven panels, indices 0 to 6, created in initLayout and filled by appendChatMessage.
     */
    public static RichTextView[] chatPanels;
    public static RichTextView systemChatPanel;
    /**
     * One flag per chat panel, set whenever appendChatMessage adds text to that panel.
     */
    public static boolean[] panelUnread;
    /**
     * Set when panel 0, 1 or 2 receives a message, which is also mirrored to systemChatPanel.
     */
    public static boolean hasNewMessage;
    public static boolean chatOpen;
    public static boolean resourcesLoaded;
    public static Image gemImage;
    public static String pendingText;
    public static int[] scratchPair;
    /**
     * Targets already handed out by collectTargets in cycle mode, oldest first, never more than
     * 31.
     */
    public static Vector recentTargets;
    /**
     * When true, openResource returns null, so loadImage and loadCachedImage yield null.
     */
    public static boolean resourceLoadingDisabled;
    /**
     * Defaults set here stay in force until initLayout replaces the sizes and builds the panels.
     */
    static
    {
        random = new Random();

        visibleRows = 9;
        bagSlots = 21;
        bankSlots = 32;
        visibleCols = 9;
        screenWidth = 176;
        screenHeight = 208;

        // Only the arrays exist after this block; the panel objects are created in initLayout.
        chatPanels = new RichTextView[7];
        panelUnread = new boolean[7];

        pendingText = "";

        recentTargets = new Vector(32);
        resourceLoadingDisabled = false;

        new LruCache();
    }

    /**
     * Draws an image region with transform and clipping.
     */
    public static void drawTransformedImage(Graphics graphics, Image image, int anchorX, int anchorY, int scrollX, int scrollY, int w, int h, int transform) {
        // A null image draws nothing and leaves the clip as it was.
        if (image == null) {
            return;
        }
        // The region is cut back so it stops at the image's right and bottom edges; with image
        // width 40, scrollX 30 and w 16, w becomes 10.
        if (scrollX + w > image.getWidth()) {
            w = image.getWidth() - scrollX;
        }
        if (scrollY + h > image.getHeight()) {
            h = image.getHeight() - scrollY;
        }
        // Negative source offsets are raised to 0 only after the trimming above.
        if (scrollX < 0) scrollX = 0;
        if (scrollY < 0) scrollY = 0;
        // An empty region returns before any clip is set.
        if (w <= 0 || h <= 0) {
            return;
        }
        // Source region size; the quarter-turn cases swap these two when setting the on-screen
        // clip.
        int deviceW = w;
        int deviceH = h;
        // Transform 0 draws plainly; 1, 3, 2 and 6 rotate by the DirectGraphics angles 270, 90 and
        // 180; 4 and 5 pass the DirectGraphics horizontal (8192) and vertical (16384) flip flags;
        // 7 and 8 add 270 to those flags. Any other value draws nothing but still resets the clip.
        switch (transform) {
            default:
                break;
            case 0:
                // The whole image is drawn shifted so the region's corner lands on the anchor, and
                // the clip hides the rest; anchor (50,60) with scroll (16,0) draws the image at
                // (34,60).
                graphics.setClip(anchorX, anchorY, deviceW, deviceH);
                graphics.drawImage(image, anchorX - scrollX, anchorY - scrollY, 0);
                break;
            case 1:
                // After a quarter turn the region is deviceH wide and deviceW tall, and its x
                // offset comes from its distance to the image's bottom edge.
                graphics.setClip(anchorX, anchorY, deviceH, deviceW);
                DirectUtils.getDirectGraphics(graphics).drawImage(image,
                        anchorX - (image.getHeight() - scrollY - deviceH),
                        anchorY - scrollX,
                        0, 270);
                break;
            case 2:
            case 6:
                graphics.setClip(anchorX, anchorY, deviceW, deviceH);
                // A half turn mirrors both offsets, so the region's distance to the right and
                // bottom edges becomes its offset from the anchor.
                DirectUtils.getDirectGraphics(graphics).drawImage(image,
                        anchorX - (image.getWidth() - scrollX - deviceW),
                        anchorY - (image.getHeight() - scrollY - deviceH),
                        0, 180);
                break;
            case 3:
                graphics.setClip(anchorX, anchorY, deviceH, deviceW);
                DirectUtils.getDirectGraphics(graphics).drawImage(image,
                        anchorX - scrollY,
                        anchorY - (image.getWidth() - scrollX - deviceW),
                        0, 90);
                break;
            case 4:
                graphics.setClip(anchorX, anchorY, deviceW, deviceH);
                // With a horizontal flip the region's distance from the image's right edge sets
                // the x shift, hence the scrollX and width terms.
                DirectUtils.getDirectGraphics(graphics).drawImage(image,
                        anchorX + deviceW - image.getWidth() + scrollX,
                        anchorY - scrollY,
                        0, 8192);
                break;
            case 5:
                graphics.setClip(anchorX, anchorY, deviceW, deviceH);
                DirectUtils.getDirectGraphics(graphics).drawImage(image,
                        anchorX - scrollX,
                        anchorY + deviceH - image.getHeight() + scrollY,
                        0, 16384);
                break;
            case 7:
                graphics.setClip(anchorX, anchorY, deviceH, deviceW);
                DirectUtils.getDirectGraphics(graphics).drawImage(image,
                        anchorX - scrollY,
                        anchorY - scrollX,
                        0, 8462);
                break;
            case 8:
                graphics.setClip(anchorX, anchorY, deviceH, deviceW);
                DirectUtils.getDirectGraphics(graphics).drawImage(image,
                        anchorX - (image.getHeight() - scrollY - deviceH),
                        anchorY - (image.getWidth() - scrollX - deviceW),
                        0, 16654);
                break;
        }
        // The clip is always left at the full map view, so callers that need a narrower clip must
        // set it again, as drawImageInPanel does.
        graphics.setClip(0, 0, GameMap.viewWidth, GameMap.viewHeight);
    }

    /**
     * Needs Tribe.canvas to exist: it reads the canvas size, creates font and gemImage, derives
     * row and column counts, and builds every chat panel; it allocates new panels each time it
     * runs.
     */
    public static void initLayout()
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        gemImage = loadImage("/gem.h");

        fontHeight = font.getHeight();
        cjkCharWidth = font.stringWidth("\u6211");
        // Example: a 14-pixel font gives a lineHeight of 22.
        lineHeight = 8 + (fontHeight);

        scratchPair = new int[2];
        int w = Tribe.canvas.getWidth();
        int h = Tribe.canvas.getHeight();
        // A zero or negative canvas size keeps the defaults; an accepted size is copied into
        // GameState as well.
        if (w > 0)
        {
            screenWidth = w;
            GameState.screenWidth = w;
        }
        if (h > 0)
        {
            screenHeight = h;
            GameState.screenHeight = h;
        }

        // Rows that fit after 32 pixels of margins at lineHeight-1 each; height 208 with
        // lineHeight 22 gives 176/21 = 8 rows.
        visibleRows = (screenHeight - 14 - 18) / (lineHeight - 1);
        if (visibleRows > 9) {
            visibleRows = 9;
        }

        // Columns 21 pixels wide after 33 pixels of margins; width 176 gives 143/21 = 6 columns.
        visibleCols = (screenWidth - 18 - 15) / 21;
        if (visibleCols > 9) {
            visibleCols = 9;
        }

        mainPanel = new RichTextView(10, 15 + lineHeight, screenWidth - 20, (screenHeight - lineHeight * 2) - 25);
        // All seven chat panels share one rectangle that starts below the header and two
        // RichTextView lines.
        for (int i = 0; i < chatPanels.length; i++)
            chatPanels[i] = new RichTextView(10, 9 + lineHeight + 7 + RichTextView.lineHeight * 2 + 4, screenWidth - 23, (screenHeight - 18 - lineHeight * 2 + 2 - 14 - RichTextView.lineHeight * 2) - 4);

        // Spans the full width, tall enough for GameState.chatLineCount lines and ending 22 pixels
        // above the bottom; it keeps 4 lines, scrolls itself and takes no input.
        systemChatPanel = new RichTextView(0, (screenHeight - GameState.chatLineCount * RichTextView.lineHeight) - 22, screenWidth, GameState.chatLineCount * RichTextView.lineHeight);
        systemChatPanel.maxLines = 4;
        systemChatPanel.highlightEnabled = false;
        systemChatPanel.interactive = false;
        systemChatPanel.autoScroll = true;

        // Sits two lines above the system panel, holds two lines, is locked, and starts with a
        // fixed heading string.
        globalChatPanel = new RichTextView(0, (screenHeight - (GameState.chatLineCount + 2) * RichTextView.lineHeight) - 22, screenWidth - 23, RichTextView.lineHeight * 2);
        globalChatPanel.maxLines = 2;
        globalChatPanel.interactive = false;
        globalChatPanel.locked = true;
        globalChatPanel.textColor = globalChatPanel.defaultTextColor = 52275;
        globalChatPanel.appendText("\u5168\u7403\u9891\u9053");
    }

    /**
     * Append a colored message to a chat panel; panel 7 also goes to the global panel.
     */
    public static void appendChatMessage(String message, int color, int panelId)
    {
        // Id 7 sends the raw message to the global panel and then carries on as panel 0.
        if (panelId == 7)
        {
            globalChatPanel.appendText(message);
            // The global panel's counter is reset only once it passes 150.
            if (globalChatPanel.spareCounter > 150)
            {
                globalChatPanel.spareCounter = 0;
            }

            panelId = 0;
        }

        // Ids outside 0 to 6, negatives included, are dropped here, after the global step.
        if (panelId < 0 || panelId > 6)
        {
            return;
        }

        panelUnread[panelId] = true;
        // The color tag holds Integer.toHexString output, which is lowercase with no leading
        // zeros: color 0x00FF00 gives "ff00".
        String richText = "<\u989c\u8272" + Integer.toHexString(color) + ">" + message;
        (chatPanels[panelId]).appendText(richText);

        // Panels 0, 1 and 2 are mirrored to the system panel with the same tag, and its counter
        // restarts.
        if (panelId == 0 || panelId == 2 || panelId == 1) {
            hasNewMessage = true;
            systemChatPanel.spareCounter = 0;
            systemChatPanel.appendText(richText);
        }
    }

    /**
     * Draw image with clipping to panel bounds.
     */
    public static void drawImageInPanel(Graphics graphics, Image image, int x, int y,
            int frameX, int frameY, int w, int h, int transform,
            RichTextView panel)
    {
        // Only vertical clipping is done: an image entirely above or below the panel is skipped,
        // and x and w pass through unchanged.
        if (y + h <= panel.y || y >= panel.y + panel.height) {
            return;
        }
        // A top overhang moves the destination down and the source row down by the same amount, so
        // the visible rows stay aligned; panel.y 40, y 34, h 16 gives y 40, frameY+6, h 10.
        if (y < panel.y) {
            int clipOffset = panel.y - y;
            y = panel.y;
            frameY += clipOffset;
            h -= clipOffset;
        }
        // A bottom overhang only shortens the height.
        if (y + h > panel.y + panel.height) {
            h -= (y + h) - (panel.y + panel.height);
        }
        drawTransformedImage(graphics, image, x, y, frameX, frameY, w, h, transform);
        // drawTransformedImage leaves the clip at the map view, so the panel clip is restored for
        // the next item drawn in the panel.
        graphics.setClip(panel.x, panel.y, panel.width, panel.height);
    }

    /**
     * Draw outlined string.
     */
    public static void drawOutlinedString(Graphics graphics, String text, int x, int y,
            int anchor, int textColor, int outlineColor)
    {
        graphics.setColor(outlineColor);
        // Nine passes at offsets -1 to 1, centre included, build a one-pixel outline before the
        // text is drawn on top.
        for (int offX = -1; offX <= 1; offX++) {
            for (int offY = -1; offY <= 1; offY++) {
                graphics.drawString(text, x + offX, y + offY, anchor);
            }
        }
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draw progress bar.
     * colorType: 0=red, 1=blue, 2=yellow
     */
    public static void drawProgressBar(Graphics graphics, int x, int y, int value, int maxValue, int colorType)
    {
        graphics.setColor(0);
        // maxValue is the bar length in pixels: a black border maxValue+2 wide and 4 tall, then a
        // 2-pixel track inside it.
        graphics.fillRect(x, y, maxValue + 2, 4);
        graphics.setColor(8618883);
        graphics.fillRect(x + 1, y + 1, maxValue, 2);
        // Any other colorType keeps the track color, so the fill matches the track.
        if (colorType == 0) {
            graphics.setColor(16646154);
        } else if (colorType == 1) {
            graphics.setColor(27903);
        } else if (colorType == 2) {
            graphics.setColor(16776960);
        }
        // value is clamped to 0..maxValue, so fill length never passes the track.
        if (value > maxValue) {
            value = maxValue;
        } else if (value < 0) {
            value = 0;
        }
        graphics.fillRect(x + 1, y + 1, value, 2);
    }

    /**
     * Draw animated blinking border.
     */
    public static void drawBlinkFrame(Graphics graphics, int x, int y, int w, int h, boolean rounded)
    {
        int dark = 0x990099;
        int light = 0xFF00FF;
        // The two colors swap every 5 ticks of blinkCounter: remainders 0 to 4 use one order, 5 to
        // 9 the other.
        if (GameState2.blinkCounter % 10L > 4L) {
            dark = 0xFF00FF;
            light = 0x990099;
        }
        graphics.setColor(dark);
        if (rounded) {
            graphics.drawRoundRect(x, y, w, h, 5, 5);
        } else {
            graphics.drawRect(x, y, w, h);
        }
        graphics.setColor(light);
        if (rounded) {
            graphics.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 5, 5);
        } else {
            graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
        }
    }

    /**
     * Draw string with shadow.
     */
    public static void drawShadowedString(Graphics graphics, String text, int x, int y,
            int anchor, int textColor, int shadowColor)
    {
        graphics.setColor(shadowColor);
        // The shadow sits one pixel right and one down, under the text.
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draw scrolling marquee text.
     */
    public static void drawScrollingText(Graphics graphics, String text, int x, int y,
            int w, int h, int color, long counter)
    {
        int textWidth = font.stringWidth(text);
        // Text of zero width returns before the clip is changed.
        if (textWidth <= 0) return;
        graphics.setColor(color);
        graphics.setClip(x, y, w, h);
        int drawX = x;
        if (textWidth > w) {
            // Wider text slides left by 7 pixels per counter tick and wraps every textWidth; w 60,
            // textWidth 100 and counter 3 give drawX = x+60-(21+20) = x+19.
            drawX = x + w - ((int)(7 * counter % textWidth) + w / 3);
        }
        graphics.drawString(text, drawX, y, 0);
        // The clip is reset to the whole screen afterwards, not to any earlier clip.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Check if two rectangles overlap.
     */
    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // Edges are inclusive, so rectangles that only touch count: (0,0,10,10) and (10,0,5,5)
        // return true.
        return (x1 + w1 >= x2 && x1 <= x2 + w2 && y1 + h1 >= y2 && y1 <= y2 + h2);
    }

    /**
     * Set camera to follow player position with map boundary clamping.
     */
    public static void clampCameraToMap(int playerX, int playerY, GameMap map)
    {
        // Map pixel size is tiles times tileSize; a map no wider than the screen keeps the camera
        // at 0, otherwise the player is centred and the camera clamped to
        // 0..mapPixels-screenWidth. A 640-pixel map on a 176 screen puts player 400 at camera 312
        // and player 600 at 464.
        if (screenWidth >= map.width * GameMap.tileSize) {
            cameraX = 0;
        } else if (playerX < screenWidth / 2) {
            cameraX = 0;
        } else if (playerX >= map.width * GameMap.tileSize - screenWidth / 2) {
            cameraX = (short)(map.width * GameMap.tileSize - screenWidth);
        } else {
            cameraX = (short)(playerX - screenWidth / 2);
        }
        // Same rule for the vertical axis using screenHeight.
        if (screenHeight >= map.height * GameMap.tileSize) {
            cameraY = 0;
        } else if (playerY < screenHeight / 2) {
            cameraY = 0;
        } else if (playerY >= map.height * GameMap.tileSize - screenHeight / 2) {
            cameraY = (short)(map.height * GameMap.tileSize - screenHeight);
        } else {
            cameraY = (short)(playerY - screenHeight / 2);
        }
    }

    /**
     * Set map scroll offsets to follow player.
     */
    public static void updateMapScroll(int playerX, int playerY, int mapWidth, int mapHeight, int viewWidth, int viewHeight)
    {
        // Same centring and clamping as clampCameraToMap but on caller-given sizes; an axis where
        // the map fits leaves its previous scroll untouched.
        if (mapWidth > viewWidth) {
            if (playerX < viewWidth / 2) {
                mapScrollX = 0;
            } else if (playerX >= mapWidth - viewWidth / 2) {
                mapScrollX = mapWidth - viewWidth;
            } else {
                mapScrollX = playerX - viewWidth / 2;
            }
        }
        if (mapHeight > viewHeight) {
            if (playerY < viewHeight / 2) {
                mapScrollY = 0;
            } else if (playerY >= mapHeight - viewHeight / 2) {
                mapScrollY = mapHeight - viewHeight;
            } else {
                mapScrollY = playerY - viewHeight / 2;
            }
        }
    }

    /**
     * Draw a single digit using line segments (small seven-segment-like display).
     */
    private static void drawDigitGlyph(Graphics graphics, int digit, int x, int y, int color)
    {
        graphics.setColor(color);
        // Glyphs are 3 pixels wide and 5 tall; a value outside 0 to 9 draws nothing, though the
        // color is still set.
        switch (digit) {
            case 0:
                graphics.drawLine(0 + x, 0 + y, 2 + x, 0 + y);
                graphics.drawLine(2 + x, 1 + y, 2 + x, 4 + y);
                graphics.drawLine(0 + x, 4 + y, 1 + x, 4 + y);
                graphics.drawLine(0 + x, 1 + y, 0 + x, 4 + y);
                break;
            case 1:
                graphics.drawLine(1 + x, 0 + y, 1 + x, 4 + y);
                break;
            case 2:
                graphics.drawLine(0 + x, 0 + y, 2 + x, 0 + y);
                graphics.drawLine(2 + x, 1 + y, 2 + x, 2 + y);
                graphics.drawLine(0 + x, 2 + y, 1 + x, 2 + y);
                graphics.drawLine(0 + x, 3 + y, 0 + x, 4 + y);
                graphics.drawLine(1 + x, 4 + y, 2 + x, 4 + y);
                break;
            case 3:
                graphics.drawLine(0 + x, 0 + y, 2 + x, 0 + y);
                graphics.drawLine(2 + x, 1 + y, 2 + x, 4 + y);
                graphics.drawLine(0 + x, 2 + y, 1 + x, 2 + y);
                graphics.drawLine(0 + x, 4 + y, 1 + x, 4 + y);
                break;
            case 4:
                graphics.drawLine(0 + x, 0 + y, 0 + x, 2 + y);
                graphics.drawLine(1 + x, 2 + y, 1 + x, 2 + y);
                graphics.drawLine(2 + x, 0 + y, 2 + x, 4 + y);
                break;
            case 5:
                graphics.drawLine(0 + x, 0 + y, 2 + x, 0 + y);
                graphics.drawLine(0 + x, 1 + y, 0 + x, 2 + y);
                graphics.drawLine(1 + x, 2 + y, 2 + x, 2 + y);
                graphics.drawLine(2 + x, 3 + y, 2 + x, 4 + y);
                graphics.drawLine(0 + x, 4 + y, 1 + x, 4 + y);
                break;
            case 6:
                graphics.drawLine(0 + x, 0 + y, 2 + x, 0 + y);
                graphics.drawLine(0 + x, 1 + y, 0 + x, 4 + y);
                graphics.drawLine(1 + x, 2 + y, 2 + x, 2 + y);
                graphics.drawLine(2 + x, 3 + y, 2 + x, 3 + y);
                graphics.drawLine(1 + x, 4 + y, 2 + x, 4 + y);
                break;
            case 7:
                graphics.drawLine(0 + x, 0 + y, 2 + x, 0 + y);
                graphics.drawLine(2 + x, 1 + y, 2 + x, 4 + y);
                break;
            case 8:
                graphics.drawLine(0 + x, 0 + y, 2 + x, 0 + y);
                graphics.drawLine(0 + x, 1 + y, 0 + x, 4 + y);
                graphics.drawLine(2 + x, 1 + y, 2 + x, 4 + y);
                graphics.drawLine(1 + x, 2 + y, 1 + x, 2 + y);
                graphics.drawLine(1 + x, 4 + y, 1 + x, 4 + y);
                break;
            case 9:
                graphics.drawLine(0 + x, 0 + y, 2 + x, 0 + y);
                graphics.drawLine(0 + x, 1 + y, 0 + x, 2 + y);
                graphics.drawLine(2 + x, 1 + y, 2 + x, 4 + y);
                graphics.drawLine(0 + x, 4 + y, 1 + x, 4 + y);
                graphics.drawLine(1 + x, 2 + y, 1 + x, 2 + y);
                break;
        }
    }

    /**
     * Get random int with magnitude below bound (may be negative).
     */
    public static int randomBelow(int bound)
    {
        // Java's % keeps the sign of nextInt, so the result lies strictly between -bound and
        // bound; a bound of 0 throws ArithmeticException.
        return random.nextInt() % bound;
    }

    /**
     * Get random non-negative int below bound.
     */
    public static int randomNonNegative(int bound)
    {
        // For a positive bound the result is in 0..bound-1.
        return absolute(random.nextInt() % bound);
    }

    /**
     * Absolute value.
     */
    public static int absolute(int value)
    {
        return value < 0 ? -value : value;
    }

    /**
     * Wrap index circularly within bounds.
     */
    public static int wrapIndex(int value, int max)
    {
        // A zero range always gives 0.
        if (max == 0) {
            return 0;
        }
        // Meant for one-step moves: any negative value goes to the last index and any value at or
        // past max to 0; with max 5, -1 gives 4 and 5 gives 0.
        if (value <= -1) {
            return max - 1;
        }
        if (value >= max) {
            return 0;
        }
        return value;
    }

    /**
     * Clamp index within bounds.
     */
    public static int clampIndex(int value, int max)
    {
        // Out-of-range values stick to the nearest end; with max 5, -1 gives 0 and 7 gives 4.
        if (max == 0 || value <= -1) {
            return 0;
        }
        if (value >= max) {
            return max - 1;
        }
        return value;
    }

    /**
     * Count digits in a number.
     */
    public static int countDigits(int value)
    {
        int count = 1;
        // 9 gives 1, 10 gives 2, 12345 gives 5; zero and negative values give 1.
        for (int test = 10; value / test > 0; test *= 10) {
            count++;
        }
        return count;
    }

    /**
     * Draw number as digit images from sheet.
     * style: 0=draw a sign glyph first
     */
    public static void drawDigitImages(Graphics graphics, Image image, int value,
            int drawX, int drawY, int charW, int charH, int frameRow, int style)
    {
        // The sheet holds digit n at column n*charW of row frameRow, with columns 10 and 11 used
        // for the leading glyph.
        int absValue = value;
        if (value < 0) {
            absValue = -value;
        }
        int dx = 0;
        // Style 0 draws column 11 for positive values and column 10 for zero or negative ones,
        // then shifts the digits right by one cell.
        if (style == 0) {
            dx = charW;
            drawTransformedImage(graphics, image, drawX, drawY,
                    (value > 0 ? 11 : 10) * charW, frameRow, charW, charH, 0);
        }
        int divisor = 10;
        int digitCount = 1;
        // Counts digits and leaves divisor at 10^count; for 305 the count is 3 and the loop then
        // emits 3, 0 and 5 as divisor drops to 100, 10 and 1.
        for (; absValue / divisor > 0; digitCount++) {
            divisor *= 10;
        }
        for (int i = 0; i < digitCount; i++) {
            divisor /= 10;
            if (divisor > 0) {
                int digit = absValue / divisor;
                drawTransformedImage(graphics, image,
                        drawX + dx + i * charW, drawY, digit * charW, frameRow, charW, charH, 0);
                absValue -= digit * divisor;
            }
        }
    }

    /**
     * Draw number with a small gap every 3 digits (line segment style).
     * shadowed: also draws a black shadow
     */
    public static int drawGroupedNumber(Graphics graphics, int value, int drawX, int drawY, int color, boolean shadowed)
    {
        int extraWidth = 0;
        int digitCount = 1;
        int divisor = 10;
        // Digits are drawn one pixel above drawY, on a 4-pixel pitch.
        int adjustedY = drawY - 1;
        // A negative value gets a 4-pixel minus line, with a black box behind it when shadowed,
        // and the digits shift 5 pixels right.
        if (value < 0) {
            value = -value;
            if (shadowed) {
                graphics.setColor(0);
                graphics.fillRect(0 + drawX - 1, adjustedY + 1, 5, 3);
            }
            graphics.setColor(color);
            graphics.drawLine(drawX, adjustedY + 2, drawX + 3, adjustedY + 2);
            extraWidth = 5;
        }
        for (; value / divisor > 0; digitCount++) {
            divisor *= 10;
        }
        // firstGroupSize is the digit count of the leading partial group; each digit that starts a
        // later group adds one pixel of gap, so 1234567 draws as 1 234 567. When the count is a
        // multiple of three, index 0 also qualifies and the whole number starts one pixel right.
        int firstGroupSize = digitCount % 3;
        for (int i = 0; i < digitCount; i++) {
            divisor /= 10;
            if (divisor > 0) {
                int digit = value / divisor;
                if (i >= firstGroupSize && (i - firstGroupSize) % 3 == 0) {
                    extraWidth++;
                }
                if (shadowed) {
                    drawDigitGlyph(graphics, digit, extraWidth + drawX + i * 4 + 1, adjustedY + 1, 0);
                }
                drawDigitGlyph(graphics, digit, extraWidth + drawX + i * 4, adjustedY, color);
                value -= digit * divisor;
            }
        }
        // Returns the number of 4-pixel cells used, counting extra pixels in whole cells only;
        // negative 1234567 has extraWidth 7 and returns 8.
        if (extraWidth > 0) {
            digitCount += extraWidth / 4;
        }
        return digitCount;
    }

    /**
     * Adjust scroll position within bounds.
     */
    public static int clampScrollPosition(int position, int maxItems, int viewSize, int delta)
    {
        // position is the cursor index in a list of maxItems shown through a window of viewSize,
        // matching scrollRange. While the window is pinned at the top, a forward step jumps half a
        // view further; while pinned at the bottom, a backward step does the same, and steps
        // toward the pinned end are ignored. With view 6 and 20 items, 0 plus 1 gives 4 and 19
        // minus 1 gives 15.
        int viewHalf = viewSize / 2;
        if (maxItems > viewSize) {
            if (position < viewHalf) {
                if (delta > 0) {
                    position += delta + viewHalf;
                }
            } else if (position >= maxItems - viewHalf) {
                if (delta < 0) {
                    position += delta - viewHalf;
                }
            } else {
                position += delta;
            }
        }
        // The result is clamped to 0..maxItems-1; a list that fits ignores delta, and maxItems 0
        // yields -1.
        if (position < 0) {
            position = 0;
        } else if (position >= maxItems - 1) {
            position = maxItems - 1;
        }
        return position;
    }

    /**
     * Get scroll range [firstItem, lastItemExclusive] for visible window.
     */
    public static int[] scrollRange(int position, int maxItems, int viewSize)
    {
        // Gives a window of viewSize items centred on position and pinned at both ends; 20 items,
        // view 6: position 10 gives {7,13}, 18 gives {14,20}, and a list that fits gives
        // {0,maxItems}. Each call allocates a new array.
        int viewHalf = viewSize / 2;
        int hi = maxItems;
        int lo = 0;
        if (maxItems > viewSize) {
            if (position < viewHalf) {
                lo = 0;
                hi = viewSize;
            } else if (position >= maxItems - viewHalf) {
                lo = maxItems - viewSize;
                hi = maxItems;
            } else {
                lo = position - viewHalf;
                hi = lo + viewSize;
            }
        }
        return new int[] {lo, hi};
    }

    /**
     * Draw value / max as grouped numbers with divider.
     */
    public static void drawValueRatio(Graphics graphics, int drawX, int drawY, int value, int max, int color, boolean shadowed)
    {
        // The first number's cell count times 4 places a 4-pixel slash after it, and the second
        // number starts 7 pixels past the first.
        int digitCount = drawGroupedNumber(graphics, value, drawX, drawY, color, shadowed);
        if (shadowed) {
            graphics.setColor(0);
            // The shadow slash is the same line shifted one pixel right and down.
            graphics.drawLine(drawX + 1 + 4 + digitCount * 4, drawY, drawX + 1 + digitCount * 4, drawY + 4);
        }
        graphics.setColor(color);
        graphics.drawLine(drawX + 4 + digitCount * 4, drawY - 1, drawX + digitCount * 4, drawY + 3);
        drawGroupedNumber(graphics, max, drawX + 7 + digitCount * 4, drawY, color, shadowed);
    }

    /**
     * Draw text clipped to region.
     * If scrollIfWide and the text is too wide, draws scrolling text.
     */
    public static void drawClippedText(Graphics graphics, String text, int x, int y,
            int w, int h, int color, boolean scrollIfWide)
    {
        // Scrolling uses blinkCounter as its clock; otherwise the text is left-aligned and
        // whatever passes w is clipped, and either way the clip ends at full screen.
        if (scrollIfWide && font.stringWidth(text) > w) {
            drawScrollingText(graphics, text, x, y, w, h, color, GameState2.blinkCounter);
        } else {
            graphics.setClip(x, y, w, h);
            graphics.setColor(color);
            graphics.drawString(text, x, y, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Draw 3D bevel frame.
     */
    public static void drawBevelFrame(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setColor(6369366);
        // Outline in one color, then the left half redrawn in a second color, inner vertical lines
        // on both sides and a highlight column at x+2.
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(4201514);
        graphics.drawRect(x, y, width / 2 - 1, height - 1);
        graphics.setColor(8603727);
        graphics.drawLine(x + 1, y + 1, x + 1, y + height - 2);
        graphics.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);
        graphics.setColor(16764769);
        // Pieces 3 pixels or less tall get one highlight pixel instead of a line; 5 or more get
        // extra pixels at the top and bottom of the highlight column.
        if (height > 3) {
            graphics.drawLine(x + 2, y + 2, x + 2, y + height - 2);
        } else {
            graphics.fillRect(x + 2, y + 1, 1, 1);
        }
        if (height >= 5) {
            graphics.setColor(13669219);
            graphics.fillRect(x + 2, y + 1, 1, 1);
            graphics.fillRect(x + 2, y + height - 2, 1, 1);
        }
    }

    /**
     * Draw 3D bevel frame, rotated by a quarter turn.
     */
    private static void drawRotatedBevelFrame(Graphics graphics, int x, int y, int width, int height)
    {
        // Same pattern as drawBevelFrame with the axes swapped: top half, horizontal inner lines
        // and a highlight row at y+2, for horizontal knobs.
        graphics.setColor(6369366);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(4201514);
        graphics.drawRect(x, y, width - 1, height / 2 - 1);
        graphics.setColor(8603727);
        graphics.drawLine(x + width - 2, y + 1, x + 1, y + 1);
        graphics.drawLine(x + width - 2, y + height - 2, x + 1, y + height - 2);
        graphics.setColor(16764769);
        if (width > 3) {
            graphics.drawLine(x + 2, y + 2, x + width - 2, y + 2);
        } else {
            graphics.fillRect(x + 1, y + 2, 1, 1);
        }
        if (width >= 5) {
            graphics.setColor(13669219);
            graphics.fillRect(x + 1, y + 2, 1, 1);
            graphics.fillRect(x + width - 2, y + 2, 1, 1);
        }
    }

    /**
     * Draw scrollbar with knob; touches send up/down keys.
     */
    public static void drawUpDownScrollbar(Graphics graphics, GameState gameState,
            int x, int y, int width, int height, int total, int value)
    {
        // Nothing is drawn or handled while the content fits.
        if (total <= height) {
            return;
        }
        // Knob length shrinks with the hidden share; height 100 and total 400 give 100-75 = 25,
        // with a minimum of 5.
        int knobH = height - height * (total - height) / total;
        if (knobH <= 4) knobH = 5;
        int knobOffset = 0;
        // The knob stays at the top for values below half the height and at the bottom near the
        // end; in between, value 200 gives (200-50)*100/400 = 37.
        if (value < height / 2) {
            knobOffset = 0;
        } else if (value >= total - height / 2) {
            knobOffset = height - knobH;
        } else {
            knobOffset = (value - height / 2) * height / total;
        }
        graphics.setColor(10321798);
        graphics.drawRect(x, y, width - 1, height);
        graphics.setColor(9332342);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 1);
        // The knob is three bevel pieces: 3-pixel end caps and a body knobH-8 tall between them.
        drawBevelFrame(graphics, x, y + knobOffset, width, 3);
        drawBevelFrame(graphics, x, y + knobOffset + 4, width, knobH - 8);
        drawBevelFrame(graphics, x, y + knobOffset + knobH - 3, width, 3);
        // The touch point is tested as a 1x1 rectangle against the track above the knob, the track
        // below it and the knob itself, in that order; the last two areas reach 3 pixels past the
        // bar's width.
        if (rectsIntersect(gameState.touchX, gameState.touchY, 1, 1, x, y, width, knobOffset)) {
            if (gameState.touchEvent == 2) {
                Tribe.canvas.keyPressed(-1);
            } else {
                return;
            }
        } else if (rectsIntersect(gameState.touchX, gameState.touchY, 1, 1, x,
                y + knobOffset + knobH, width + 3, height - knobH - knobOffset)) {
            if (gameState.touchEvent == 2) {
                Tribe.canvas.keyPressed(-2);
            } else {
                return;
            }
        } else if (rectsIntersect(gameState.touchX, gameState.touchY, 1, 1, x,
                y + knobOffset, width + 3, knobH)) {
            if (gameState.touchEvent == 1) {
                // On the knob, touchEvent 1 compares touchY with lastTouchY and sends one key in
                // the direction of movement, then returns without clearing the event.
                if (gameState.touchY - gameState.lastTouchY > 0) {
                    Tribe.canvas.keyPressed(-2);
                } else if (gameState.touchY - gameState.lastTouchY < 0) {
                    Tribe.canvas.keyPressed(-1);
                }
                return;
            } else if (gameState.touchEvent != 2) {
                return;
            }
        } else {
            return;
        }
        // Reached only when touchEvent was 2 in one of the three areas, so that touch is consumed;
        // only the areas beside the knob send a key.
        gameState.touchEvent = 0;
    }

    /**
     * Draw scrollbar with knob; touches send left/right keys.
     */
    public static void drawLeftRightScrollbar(Graphics graphics, GameState gameState,
            int x, int y, int width, int height, int total, int value)
    {
        // Horizontal twin of drawUpDownScrollbar: same knob length and position rules on the
        // width.
        if (total <= width) {
            return;
        }
        int knobH = width - width * (total - width) / total;
        if (knobH <= 4) knobH = 5;
        int knobOffset = 0;
        if (value < width / 2) {
            knobOffset = 0;
        } else if (value >= total - width / 2) {
            knobOffset = width - knobH;
        } else {
            knobOffset = (value - width / 2) * width / total;
        }
        graphics.setColor(10321798);
        graphics.drawRect(x, y, width - 1, height);
        graphics.setColor(9332342);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 1);
        drawRotatedBevelFrame(graphics, x + knobOffset, y, 3, height);
        drawRotatedBevelFrame(graphics, x + knobOffset + 4, y, knobH - 8, height);
        drawRotatedBevelFrame(graphics, x + knobOffset + knobH - 3, y, 3, height);
        if (rectsIntersect(gameState.touchX, gameState.touchY, 1, 1, x, y, knobOffset, height)) {
            if (gameState.touchEvent == 2) {
                Tribe.canvas.keyPressed(-3);
            } else {
                return;
            }
        } else if (rectsIntersect(gameState.touchX, gameState.touchY, 1, 1,
                x + knobOffset + knobH, y, width - knobH - knobOffset, height + 3)) {
            if (gameState.touchEvent == 2) {
                Tribe.canvas.keyPressed(-4);
            } else {
                return;
            }
        } else if (rectsIntersect(gameState.touchX, gameState.touchY, 1, 1,
                x + knobOffset, y, knobH, height + 3)) {
            if (gameState.touchEvent == 1) {
                // gameState.extra plays the role that lastTouchY plays in the vertical bar.
                if (gameState.touchX - gameState.extra > 0) {
                    Tribe.canvas.keyPressed(-4);
                } else if (gameState.touchX - gameState.extra < 0) {
                    Tribe.canvas.keyPressed(-3);
                }
                return;
            } else if (gameState.touchEvent != 2) {
                return;
            }
        } else {
            return;
        }
        gameState.touchEvent = 0;
    }

    /**
     * Draw list scrollbar with drag support.
     */
    public static int drawListScrollbar(Graphics graphics, GameState gameState, int value,
            int x, int y, int width, int height, int total, int viewCount)
    {
        // A list that fits returns value unchanged and draws nothing.
        if (total <= viewCount) {
            return value;
        }
        // Pixels per item come from height/total first; height 100, total 20 and view 5 give 5
        // pixels per item, a knob of 100-5*15 = 25, and value 10 an offset of (10-2)*5 = 40.
        int knobH = height - height / total * (total - viewCount);
        if (knobH <= 4) knobH = 5;
        int knobOffset = 0;
        if (value <= viewCount / 2) {
            knobOffset = 0;
        } else if (value > viewCount / 2 && value < total - viewCount / 2) {
            knobOffset = (value - viewCount / 2) * (height / total);
        } else {
            knobOffset = (total - viewCount) * (height / total);
        }
        int startY = knobOffset;
        graphics.setColor(10321798);
        graphics.drawRect(x, y, width - 1, height);
        graphics.setColor(9332342);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 1);
        drawBevelFrame(graphics, x, y + startY, width, 3);
        drawBevelFrame(graphics, x, y + startY + 4, width, knobH - 8);
        drawBevelFrame(graphics, x, y + startY + knobH - 3, width, 3);
        // Touches are handled only when gameState is the current state, and the touch fields are
        // then read from GameState.current; each hit area starts 20 pixels left of the bar.
        if (gameState.action == GameState.current.action) {
            int topSpace = startY;
            int bottomSpace = height - knobH - topSpace;
            if (rectsIntersect(GameState.current.touchX, GameState.current.touchY, 1, 1,
                    x - 20, y + startY, width + 9 + 10, knobH)) {
                if (GameState.current.touchEvent == 1) {
                    // Dragging centres the knob on the finger: y 0, touchY 63, knobH 25, total 20,
                    // height 100 and view 5 give 50*20/100+2 = 12, clamped to 0..total-1. Any
                    // touch in the knob area is cleared.
                    value = (GameState.current.touchY - y - 1 - knobH / 2) * total / height + viewCount / 2;
                    if (value < 0) {
                        value = 0;
                    } else if (value > total - 1) {
                        value = total - 1;
                    }
                }
                GameState.current.touchEvent = 0;
            } else if (rectsIntersect(GameState.current.touchX, GameState.current.touchY, 1, 1,
                    x - 20, y, width + 9 + 10, topSpace)) {
                if (GameState.current.touchEvent == 2) {
                    // A touchEvent 2 above or below the knob moves one step through
                    // clampScrollPosition, so the pinned-end jumps apply too.
                    value = clampScrollPosition(value, total, viewCount, -1);
                }
                GameState.current.touchEvent = 0;
            } else if (rectsIntersect(GameState.current.touchX, GameState.current.touchY, 1, 1,
                    x - 20, y + topSpace + knobH, width + 9 + 10, bottomSpace)) {
                if (GameState.current.touchEvent == 2) {
                    value = clampScrollPosition(value, total, viewCount, 1);
                }
                GameState.current.touchEvent = 0;
            }
        }
        return value;
    }

    /**
     * Refresh player's locked target selection based on nearby entities.
     */
    public static void refreshSelection(Vector entities)
    {
        // Any exception is printed and swallowed, leaving whatever selection state was already
        // set.
        try
        {
            PlayerState currentParent = Role.localPlayerState.target;
            // An empty list keeps the current target.
            if (entities.isEmpty()) {
                return;
            }
            if (currentParent != null && selectedEntity == currentParent) {
                return;
            }
            // Recording the target first makes the next call return early while the target is
            // unchanged.
            selectedEntity = currentParent;
            Vector candidates = new Vector();
            // Candidates are in-range entities other than the current target; cycle is off, so
            // recentTargets is ignored here.
            collectTargets(candidates, entities, false);
            Vector filtered = new Vector();
            filterByDirection(filtered, candidates);
            if (filtered.isEmpty()) {
                // When no candidate lies in the facing direction, the full entity list is
                // searched, not only those in range.
                filtered = entities;
            }
            PlayerState closest = findClosest(filtered, false);
            if (closest != null) {
                PlayerState oldParent = Role.localPlayerState.target;
                // The targeted flag moves from the old target to the new one, so at most one of
                // the two stays marked.
                if (oldParent != null) {
                    oldParent.targeted = false;
                }
                (closest).targeted = true;
                Role.localPlayerState.target = closest;
                Actors.actors.indexOf(closest);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Collect targets within range.
     */
    public static PlayerState collectTargets(Vector target, Vector source, boolean cycle)
    {
        for (int i = 0; i < source.size(); i++)
        {
            PlayerState check = (PlayerState)source.elementAt(i);
            boolean invalid = false;
            // A kind 1 entity counts only if a matching, unflagged monster exists in the map view;
            // the local player never counts.
            if (check.kind == 1)
            {
                CityData npcState = GameMap.findMonsterById(check.entityId, GameState2.mapView.monsters);
                if (npcState == null || npcState.flagged) {
                    invalid = true;
                }
            }
            else if (check == Role.localPlayerState)
            {
                invalid = true;
            }
            // Range check: a 30x30 box around the entity against a 160x160 box around the player,
            // so centres up to 95 pixels apart on each axis pass, edges included.
            if (!invalid && rectsIntersect(check.pixelX - 15, check.pixelY - 15, 30,
                    30, Role.localPlayerState.pixelX - 80, Role.localPlayerState.pixelY - 80,
                    160, 160) && Role.localPlayerState.target != check)
            {
                // With cycle set, targets already in recentTargets are skipped, so repeated calls
                // move through nearby targets instead of returning the same one.
                if (!recentTargets.contains(check) || !cycle)
                {
                    target.addElement(check);
                }
            }
        }

        // Cycle mode returns the closest candidate with kind 2 first and records it; with exactly
        // one candidate or none, the history is cleared so the next round starts again. Without
        // cycle, the method only fills target and returns null.
        if (cycle)
        {
            PlayerState returnVal = findClosest(target, true);
            if (target.size() != 1 && returnVal != null)
            {
                if (!recentTargets.contains(returnVal))
                {
                    recentTargets.addElement(returnVal);
                    // Past 31 entries the oldest is dropped.
                    if (recentTargets.size() > 31)
                    {
                        recentTargets.removeElementAt(0);
                    }
                }
            }
            else
            {
                recentTargets.removeAllElements();
            }
            return returnVal;
        }
        return null;
    }

    /**
     * Filter targets by the local player's facing direction.
     */
    private static void filterByDirection(Vector target, Vector source)
    {
        for (int i = 0; i < source.size(); i++)
        {
            PlayerState check = (PlayerState)source.elementAt(i);
            boolean invalid = false;
            // Same kind 1 check as collectTargets; kind 3 entities are dropped here.
            if (check.kind == 1)
            {
                CityData npcState = GameMap.findMonsterById(check.entityId, GameState2.mapView.monsters);
                if (npcState == null || npcState.flagged) {
                    invalid = true;
                }
            }
            else if (check.kind == 3)
            {
                invalid = true;
            }
            if (!invalid)
            {
                // savedFacing is read as the facing direction. A value outside 1 to 4 adds no
                // targets, which makes refreshSelection fall back to the full list.
                switch (Role.localPlayerState.savedFacing)
                {
                    case 1: // up
                        // Comparisons are strict, so an entity level with the player on the tested
                        // axis is not added.
                        if (check.pixelY < Role.localPlayerState.pixelY)
                        {
                            target.addElement(check);
                        }
                        break;
                    case 2: // down
                        if (check.pixelY > Role.localPlayerState.pixelY)
                        {
                            target.addElement(check);
                        }
                        break;
                    case 3: // left
                        if (check.pixelX < Role.localPlayerState.pixelX)
                        {
                            target.addElement(check);
                        }
                        break;
                    case 4: // right
                        if (check.pixelX > Role.localPlayerState.pixelX)
                        {
                            target.addElement(check);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Find closest target; with flag, kind 2 targets take priority.
     */
    private static PlayerState findClosest(Vector candidates, boolean flag)
    {
        // Starting at 1000 on each axis, only entities closer than a squared distance of 2,000,000
        // can be chosen.
        int bestDx = 1000;
        int bestDy = 1000;
        PlayerState closest = null;
        for (int i = 0; i < candidates.size(); i++)
        {
            PlayerState target = (PlayerState)candidates.elementAt(i);
            if (target.kind == 3)
            {
                continue;
            }
            if (flag)
            {
                // With flag set, the first kind 2 entity is taken regardless of distance and later
                // non-kind-2 ones are skipped, so the result is the nearest kind 2 entity when any
                // exists.
                if (closest != null && closest.kind == 2 && target.kind != 2)
                {
                    continue;
                }
                if (target.kind == 2 && (closest == null || closest.kind != 2))
                {
                    closest = target;
                    bestDx = absolute(target.pixelX - Role.localPlayerState.pixelX);
                    bestDy = absolute(target.pixelY - Role.localPlayerState.pixelY);
                    continue;
                }
            }
            // Compares squared distances and keeps the earlier entity on ties; with the player at
            // (100,100), (110,120) at 500 beats (130,100) at 900.
            if (bestDx * bestDx + bestDy * bestDy > absolute(target.pixelX - Role.localPlayerState.pixelX) * absolute(target.pixelX - Role.localPlayerState.pixelX) + absolute(target.pixelY - Role.localPlayerState.pixelY) * absolute(target.pixelY - Role.localPlayerState.pixelY))
            {
                closest = target;
                bestDx = absolute(target.pixelX - Role.localPlayerState.pixelX);
                bestDy = absolute(target.pixelY - Role.localPlayerState.pixelY);
            }
        }
        return closest;
    }

    /**
     * Open resource stream from jar.
     */
    public static synchronized InputStream openResource(String name)
    {
        if (resourceLoadingDisabled)
        {
            return null;
        }
        // Resolved against the canvas class, so a name beginning with "/" is read from the jar
        // root.
        return Tribe.canvas.getClass().getResourceAsStream(name);
    }

    /**
     * Load an image stored in a packed chunk format, rebuilding the PNG stream before decoding.
     */
    public static synchronized Image loadImage(String path)
    {
        DataInputStream pakIn = null;
        ByteArrayOutputStream byteOut = null;
        DataOutputStream pngOut = null;
        InputStream stream = null;
        try
        {
            // A missing resource, or loading turned off, gives null.
            stream = openResource(path);
            if (stream == null)
            {
                return null;
            }
            pakIn = new DataInputStream(stream);
            byteOut = new ByteArrayOutputStream();
            pngOut = new DataOutputStream(byteOut);
            // Writes the PNG signature and the header chunk's length and type, which the packed
            // file leaves out; it starts straight at the header fields.
            pngOut.writeInt(-1991225785);
            pngOut.writeInt(218765834);
            pngOut.writeInt(0x0D);
            pngOut.writeInt(1229472850);
            byte[] block;
            // Width, height and the five one-byte header fields are copied in order, and the
            // stored CRC is copied as is without being recomputed.
            int rawW = pakIn.readInt();
            int rawH = pakIn.readInt();
            int bitDepth = pakIn.readByte();
            int colorType = pakIn.readByte();
            int compression = pakIn.readByte();
            int filter = pakIn.readByte();
            int interlace = pakIn.readByte();

            int crc = pakIn.readInt();
            pngOut.writeInt(rawW);
            pngOut.writeInt(rawH);
            pngOut.writeByte(bitDepth);
            pngOut.writeByte(colorType);
            pngOut.writeByte(compression);
            pngOut.writeByte(filter);
            pngOut.writeByte(interlace);
            pngOut.writeInt(crc);
            int i;
            // PNG color type 3 is palette-based, so a palette chunk follows as length, bytes and
            // CRC, rewritten under its chunk type.
            if (colorType == 3)
            {
                int nData = pakIn.readInt();
                pngOut.writeInt(nData);
                pngOut.writeInt(1347179589);
                for (i = 0; i < nData; i++)
                {
                    pngOut.writeByte(pakIn.readByte());
                }

                crc = pakIn.readInt();
                pngOut.writeInt(crc);
            }
            int nAlpha;
            boolean alphaFlag;
            // A boolean in the packed file says whether a transparency chunk follows in the same
            // length, bytes, CRC form.
            if (alphaFlag = pakIn.readBoolean())
            {
                nAlpha = pakIn.readInt();
                pngOut.writeInt(nAlpha);
                pngOut.writeInt(1951551059);
                for (i = 0; i < nAlpha; i++)
                {
                    int alphaBuf = pakIn.readByte();
                    pngOut.writeByte(alphaBuf);
                }

                crc = pakIn.readInt();
                pngOut.writeInt(crc);
            }
            // A one-byte count of image data chunks follows, each stored as length, bytes and CRC.
            i = pakIn.readByte();
            for (int chunk = 0; chunk < i; chunk++)
            {
                int nData = pakIn.readInt();
                pngOut.writeInt(nData);
                pngOut.writeInt(1229209940);
                for (int j = 0; j < nData; j++)
                {
                    int cur = pakIn.readByte();
                    pngOut.writeByte(cur);
                }

                crc = pakIn.readInt();
                pngOut.writeInt(crc);
            }
            // The closing chunk has zero length, its type and its fixed CRC.
            int zero = 0;
            pngOut.writeInt(zero);
            int iEND = 1229278788;
            pngOut.writeInt(iEND);
            int IEND = 0xAE426082;
            pngOut.writeInt(IEND);
            pngOut.close();
            pakIn.close();
            block = byteOut.toByteArray();
            // Any read or decode exception ends in the catch below and returns null.
            return Image.createImage(block, 0, block.length);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            // The streams are closed again here on every path, and errors from closing are
            // ignored.
            try
            {
                if (pakIn != null)
                {
                    pakIn.close();
                }

                if (pngOut != null)
                {
                    pngOut.close();
                }

                if (byteOut != null)
                {
                    byteOut.close();
                }

            }

            catch (Exception exception)
            {
            }
        }
    }

    /**
     * Check if string contains only digits.
     */
    public static boolean isNumeric(String text)
    {
        // The empty string is false and a null argument throws NullPointerException; only ASCII 0
        // to 9 pass, so "007" is true and "-5" is false.
        if (text.equals("")) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < 48 || text.charAt(i) > 57) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draw text vertically, one character per line.
     */
    public static void drawVerticalText(Graphics graphics, String text, int x, int y, int color)
    {
        graphics.setColor(color);
        for (int i = 0; i < text.length(); i++) {
            // Each character sits fontHeight-4 pixels below the one before, so the lines overlap
            // slightly.
            graphics.drawChar(text.charAt(i), x, y + (fontHeight - 4) * i, 0);
        }
    }

    /**
     * Images are keyed by index, and the file name is fileName, the index and ".h" joined, so
     * "/icon" with 12 reads "/icon12.h".
     */
    public static synchronized Image loadCachedImage(int index, LruCache cache, String fileName)
    {
        Object cached;
        if ((cached = cache.get(new Integer(index))) != null)
        {
            return (Image)cached;
        }
        // If the cache holds the key but get gave null, the method returns null without reading
        // the file again.
        if (cache.containsKey(new Integer(index)))
        {
            return null;
        }
        Image img;
        try
        {
            img = loadImage(fileName + index + ".h");
        }
        catch (Exception e)
        {
            return null;
        }
        // The result is put under the index even when loadImage returned null.
        cache.put(new Integer(index), img);
        return img;
    }
}
