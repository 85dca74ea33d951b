/*
 * A scrolling text box for a J2ME Graphics canvas that wraps markup text into lines, records the
 * clickable spans found in the markup, and paints the visible lines with a selection fill, a focus
 * frame and a scrollbar. appendText and setText pass text through layoutPending, which splits it
 * at newlines and calls wrapLine to cut each piece to the width; wrapLine fills tags for one
 * display line and wrapLines turns those into items tagged with their line index. removeFirst
 * drops the top line and shifts every item's line index down, so lines and items stay in step;
 * trimToLimit calls it until maxLines is met. Touch input arrives in a GameState whose touchEvent
 * is set to 0 once a handler acts on it. A second mode keeps {text, color} pairs from addLine and
 * shows the first pair as a scrolling marquee through drawMarquee.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RichTextView {

    // Fields
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * Entries are Strings when added through appendText or setText, and {text, Integer color}
     * pairs when added through addLine. paint reads Strings, while addLine and drawMarquee read
     * pairs.
     */
    public Vector lines;
    /**
     * Scratch list that wrapLine refills for the one display line it just cut; each entry is
     * {int[]{x, width, kind}, payload}, and wrapLines reads it straight after each call.
     */
    public Vector tags;
    /**
     * Clickable spans over all lines in line order; each entry is {int[]{kind, line, index in
     * line, x, width, count in line}, payload}, with the payload wrapLine stored for the tag.
     */
    public Vector items;
    /**
     * Text waiting for layoutPending, which wraps it into lines and sets this back to null.
     */
    public String pendingText;
    /**
     * Pixel offset of the auto-scroll step, from 0 up to lineHeight; paint subtracts it from the
     * focus frame's y.
     */
    public int scrollOffset;
    /**
     * Touch state read by the touch handlers: touchEvent 1 selects or drags, 2 activates, and a
     * handler that acts on it sets it to 0 so no later handler acts on the same event.
     */
    public GameState pointer;
    public int visibleLines;
    /**
     * When set, paint drops lines off the top by itself and trimToLimit does no trimming.
     */
    public boolean autoScroll;
    /**
     * Shared by every view and set again to font height plus 4 by each constructor.
     */
    public static int lineHeight = 20;
    /**
     * First line asked for by paint through GameDraw.scrollRange.
     */
    public int topIndex;
    public int selectedIndex;
    /**
     * Index into items of the focused span; focusBase and linkOffset are the base and offset that
     * link navigation adds to get it.
     */
    public int focusIndex;
    public int focusBase;
    public int linkOffset;
    /**
     * Line count above which trimToLimit drops top lines.
     */
    public int maxLines;
    public boolean highlightEnabled;
    /**
     * Like autoScroll, stops trimming and draws one extra line; with no dialog active it also
     * hides the scrollbar.
     */
    public boolean locked;
    /**
     * Payload of the last kind 7 item removed along with the top line, used by activateItem for
     * lines above the first remaining kind 7 item.
     */
    public ListEntry fallbackAction;
    /**
     * False while trimToLimit removes lines, so the navigation methods do nothing during that
     * time.
     */
    public boolean navigable;
    /**
     * Grows by scrollSpeed + 1 for each drawMarquee call and goes back to 0 when the first pair is
     * dropped.
     */
    public int marqueeOffset;
    public boolean shadowDisabled;
    public int marqueeWidth;
    public int defaultTextColor;
    public int textColor;
    /**
     * Color carried over from dropped lines; -1 means none, and then paint starts with textColor.
     */
    public int overrideColor;
    public int spareCounter;
    /**
     * When false, touches are ignored and no focus frame is drawn.
     */
    public boolean interactive;

    public RichTextView(int x, int y, int width, int height) {
        this.maxLines = 40;
        this.defaultTextColor = 0x6B4C61;
        this.textColor = 0x6B4C61;
        this.overrideColor = -1;
        this.highlightEnabled = true;
        this.interactive = true;
        this.shadowDisabled = false;
        this.pendingText = null;
        this.lines = new Vector();
        this.tags = new Vector();
        this.items = new Vector();
        this.scrollOffset = 0;
        this.pointer = new GameState();
        this.navigable = true;
        // The font and lineHeight are static, so they are shared by every view.
        GameDraw.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = GameDraw.fontHeight + 4;
        // Whole lines that fit, e.g. a 100 px box with lineHeight 20 gives 5.
        this.visibleLines = height / lineHeight;
        this.x = x;
        this.y = y;
        this.width = width;
        // A height below one line keeps one line's height rather than 0.
        this.height = this.visibleLines == 0 ? lineHeight : this.visibleLines * lineHeight;
        // An empty string adds no line, because the loop in wrapLines needs start below the
        // length, so this only sets pendingText back to null.
        this.pendingText = "";
        this.layoutPending(width);
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.visibleLines = height / lineHeight;
        this.x = x;
        this.width = width;
        this.y = y;
        // Unlike the constructor, a height below one line gives height 0 here.
        this.height = this.visibleLines * lineHeight;
    }

    private void layoutPending(int maxWidth) {
        // Wraps pendingText to maxWidth, sets it to null, then trims to maxLines while keeping the
        // color of any dropped lines.
        this.wrapLines(maxWidth, this.pendingText, this.lines);
        this.pendingText = null;
        this.trimToLimit(true);
    }

    /**
     * Splits text at each newline, drops a carriage return just before it, and cuts each piece
     * with wrapLine until nothing of it is left; an empty piece adds an empty line and null text
     * adds nothing. Example: "a\r\n\nb" gives the lines "a", "" and "b", while a trailing newline
     * adds no extra line.
     */
    private void wrapLines(int maxWidth, String text, Vector target) {
        int lineEnd = 0;

        for(int start = 0; text != null && start < text.length(); start = lineEnd + 1) {
            lineEnd = text.indexOf('\n', start);
            int end = lineEnd;
            if(lineEnd == -1) {
                lineEnd = text.length();
                end = lineEnd;
            }

            // For the last piece lineEnd is the text length, so this looks at the text's final
            // character.
            if(lineEnd > 0 && text.charAt(lineEnd - 1) == '\r') {
                --end;
            }

            if(start < end) {
                String rest = text.substring(start, end);

                // Each pass takes one display line off the front of rest; wrapLine refills tags
                // for exactly that line.
                while(rest.length() > 0) {
                    String[] parts = this.wrapLine(maxWidth, rest);
                    rest = parts[1];

                    // item entry: {kind, line, index in line, x, width, count in line}
                    for(int tagIndex = 0; tagIndex < this.tags.size(); ++tagIndex) {
                        Object[] tag = (Object[]) this.tags.elementAt(tagIndex);
                        int[] tagInfo = (int[]) tag[0];
                        // The line index is target.size() taken before the line itself is added
                        // below, so it equals the index this wrapped line will get. Each tag found
                        // by wrapLine becomes one item here.
                        int[] itemInfo = new int[]{tagInfo[2], target.size(), tagIndex, tagInfo[0], tagInfo[1], this.tags.size()};
                        this.items.addElement(new Object[]{itemInfo, tag[1]});
                    }

                    target.addElement(parts[0]);
                }
            } else {
                target.addElement("");
            }
        }

    }

    /**
     * Joins the pieces between newlines with no separator, dropping a carriage return before each
     * newline and putting two spaces where a piece is empty. Example: "a\n\nb" gives "a  b", while
     * "a\nb" gives "ab".
     */
    public static String joinLines(String text) {
        String result = "";

        int lineEnd = 0;
        for(int start = 0; text != null && start < text.length(); start = lineEnd + 1) {
            lineEnd = text.indexOf('\n', start);
            int end = lineEnd;
            if(lineEnd == -1) {
                lineEnd = text.length();
                end = lineEnd;
            }

            if(lineEnd > 0 && text.charAt(lineEnd - 1) == '\r') {
                --end;
            }

            String part;
            if(start < end) {
                part = text.substring(start, end);
            } else {
                part = "  ";
            }

            result = result + part;
        }

        return result;
    }

    private void addMessage(String text, int color) {
        // Null or empty text adds nothing; otherwise the entry is a {text, Integer color} pair,
        // not a String.
        if(text != null && !text.equals("")) {
            this.lines.addElement(new Object[]{text, new Integer(color)});
        }

    }

    private int colorAt(int lineIndex) {
        int color = this.textColor;

        for(int index = lineIndex; index >= 0; --index) {
            String line = (String) this.lines.elementAt(index);
            int found = line.indexOf("<\u989c\u8272");
            int last = found;
            if(found != -1) {
                int guard = 0;

                // find the last color tag on the line
                while(found > -1) {
                    // After 20 more tags on one line the search stops, reports through a dialog,
                    // and uses the last tag found so far.
                    if(++guard > 20) {
                        GameState2.addDialog(-1, 1, "setColor error while break;", -1);
                        break;
                    }

                    // Searching from 3 past the previous match skips that tag's opening.
                    if((found = line.indexOf("<\u989c\u8272", found + 3)) > -1) {
                        last = found;
                    }
                }

                if(last > -1) {
                    return Integer.parseInt(line.substring(last + 3, line.indexOf(">", last + 3)), 16);
                }
            } else if(index == 0 && this.overrideColor > -1) {
                color = this.overrideColor;
            }
        }

        return color;
    }

    public final void paint(Graphics graphics, boolean drawFrame) {
        if(drawFrame) {
            GameState.drawTab(graphics, this.x - 5, this.y - 4, this.width + 12, this.height + 8, 2);
        }

        if(this.lines.isEmpty()) {
            return;
        }
        int count = this.lines.size();
        // range holds the first line to draw and the line to stop before.
        int[] range = GameDraw.scrollRange(this.topIndex, count, this.visibleLines);
        // In auto-scroll or locked mode the range asks for one line more than fits.
        if(this.autoScroll || this.locked) {
            range = GameDraw.scrollRange(this.topIndex, count, this.visibleLines + 1);
        }

        // The first drawn line is prefixed with the color in effect at the line above it, so color
        // set by lines scrolled out of view still applies to the visible part.
        int color = this.textColor;
        if(range[0] > 0) {
            color = this.colorAt(range[0] - 1);
        } else if(range[0] == 0 && this.overrideColor > -1) {
            color = this.overrideColor;
        }

        boolean showHighlight = true;
        // The selection fill is hidden when the focused item sits on the selected line and is of
        // kind 17.
        if(!this.items.isEmpty()) {
            this.focusIndex = GameDraw.clampIndex(this.focusIndex, this.items.size());
            int[] focused = (int[]) ((Object[]) this.items.elementAt(this.focusIndex))[0];
            if(focused[1] == this.selectedIndex) {
                showHighlight = focused[0] != 17;
            }
        }

        for(int line = range[0]; line < range[1]; ++line) {
            // Stops if the range reaches past the last line, which also skips the touch handling
            // and scrollbar below.
            if(line >= this.lines.size()) {
                return;
            }

            String text = (String) this.lines.elementAt(line);
            if(line == range[0]) {
                text = "<\u989c\u8272" + Integer.toHexString(color) + ">" + text;
            }

            if(this.highlightEnabled && showHighlight && line == this.selectedIndex) {
                graphics.setColor(0xCBB0B1);
                // Each row is lineHeight tall from y; the fill starts 1 px below the row top and
                // is 1 px shorter.
                graphics.fillRoundRect(this.x, this.y + (line - range[0]) * lineHeight + 1, this.width, lineHeight - 1, 5, 5);
            }

            ExpressionPicker.drawRichText(graphics, text, this.x, this.y + (line - range[0]) * lineHeight, this);
        }

        if(this.autoScroll) {
            // Scrolls 2 pixels per paint only while there are more lines than GameState.chatLineCount.
            // When the next step would pass lineHeight, the first line is dropped and the offset
            // restarts, so with lineHeight 20 one line goes every 10 paints.
            if(this.lines.size() > GameState.chatLineCount) {
                if(this.scrollOffset + 2 > lineHeight) {
                    this.scrollOffset = 0;
                    this.removeFirst(true);
                } else {
                    this.scrollOffset += 2;
                }
            } else {
                this.scrollOffset = 0;
            }
        }

        // Touch goes only to the view whose pointer is the active dialog's state, or to any view
        // when no dialog is active.
        if(!this.items.isEmpty()) {
            if(GameState2.dialogActive) {
                if(this.pointer == GameState2.dialogState) {
                    this.handleItemTouch(GameState2.dialogState, range[0]);
                }
            } else {
                this.handleItemTouch(this.pointer, range[0]);
            }

            this.focusIndex = GameDraw.clampIndex(this.focusIndex, this.items.size());
            Object[] focusedItem = (Object[]) this.items.elementAt(this.focusIndex);
            int[] focusInfo;
            // The frame is drawn only when the focused item is on the selected line and its whole
            // row lies inside the box.
            if((focusInfo = (int[]) focusedItem[0])[1] == this.selectedIndex && this.interactive) {
                int frameX = this.x + focusInfo[3];
                int frameY = this.y + (focusInfo[1] - range[0]) * lineHeight - this.scrollOffset;
                if(frameY + lineHeight <= this.y + this.height && frameY >= this.y) {
                    // Kinds 0, 6 and 18 get an 18 px square centred in the row, kind 5 a 24 px
                    // square moved 3 px up and left, kind 20 a 10 px square, kinds 3 and 7 the
                    // span widened 3 px on the left and 1 on the right, and other kinds the span
                    // plus 1 px.
                    if(focusInfo[0] != 0 && focusInfo[0] != 6 && focusInfo[0] != 18) {
                        if(focusInfo[0] == 5) {
                            GameDraw.drawBlinkFrame(graphics, frameX - 3, frameY + ((lineHeight - 18) / 2) - 3, 24, 24, false);
                        } else if(focusInfo[0] == 20) {
                            GameDraw.drawBlinkFrame(graphics, frameX, frameY + ((lineHeight - 10) / 2), 10, 10, false);
                        } else if(focusInfo[0] != 7 && focusInfo[0] != 3) {
                            GameDraw.drawBlinkFrame(graphics, frameX, frameY, focusInfo[4] + 1, lineHeight - 1, false);
                        } else {
                            GameDraw.drawBlinkFrame(graphics, frameX - 3, frameY, focusInfo[4] + 4, lineHeight - 1, false);
                        }
                    } else {
                        GameDraw.drawBlinkFrame(graphics, frameX, frameY + ((lineHeight - 18) / 2), 18, 18, false);
                    }
                }
            }
        } else if(!GameState2.dialogActive || this.pointer == GameState2.dialogState) {
            this.handleTouch(this.pointer, range[0]);
        }

        // The scrollbar is skipped when a dialog is active and this view does not own it, or when
        // no dialog is active and the view is locked.
        if(GameState2.dialogActive ? this.pointer != GameState2.dialogState : this.locked) {
            return;
        }

        this.drawScrollbar(graphics, this.pointer, this.x + this.width - 1, this.y, 5, this.height);
    }

    private void handleTouch(GameState touch, int firstLine) {
        if(!this.interactive) {
            return;
        }
        if(GameDraw.rectsIntersect(touch.touchX, touch.touchY, 1, 1, this.x, this.y, this.width - 10, this.height)) {
            if(touch.touchEvent == 1) {
                this.selectedIndex = (touch.touchY - this.y) / lineHeight + firstLine;
                // Without dragging the event is used up at once; with it, topIndex moves one line
                // the way the finger moved and the event stays set.
                if(!GameState2.dragEnabled) {
                    touch.touchEvent = 0;
                    return;
                }

                if(touch.touchY > touch.lastTouchY) {
                    ++this.topIndex;
                } else if(touch.touchY < touch.lastTouchY) {
                    --this.topIndex;
                }

                this.topIndex = GameDraw.clampIndex(this.topIndex, this.lines.size());
                return;
            }

            // Event 2 is handed on to the canvas as keyPressed(-5).
            if(touch.touchEvent == 2) {
                touch.touchEvent = 0;
                Tribe.canvas.keyPressed(-5);
            }
            return;
        }

    }

    /**
     * Like handleTouch, but first looks for an item under the touch, so touching a span focuses it
     * rather than just selecting the row.
     */
    private void handleItemTouch(GameState touch, int firstLine) {
        if(!this.interactive) {
            return;
        }
        if(GameDraw.rectsIntersect(touch.touchX, touch.touchY, 1, 1, this.x, this.y, this.width - 10, this.height)) {

            if(touch.touchEvent == 1 && GameState2.dragEnabled) {
                if(touch.touchY > touch.lastTouchY) {
                    ++this.topIndex;
                } else if(touch.touchY < touch.lastTouchY) {
                    --this.topIndex;
                }

                this.topIndex = GameDraw.clampIndex(this.topIndex, this.lines.size());
            }

            // Items are tested from last to first and the first hit ends the method.
            for(int index = this.items.size() - 1; index >= 0; --index) {
                Object[] item = (Object[]) this.items.elementAt(index);
                int[] info;
                if(GameDraw.rectsIntersect(touch.touchX, touch.touchY, 1, 1, this.x + (info = (int[]) item[0])[3], this.y + (info[1] - firstLine) * lineHeight, info[4], lineHeight)) {
                    // Event 1 sets focusIndex and focusBase to the hit item's index and linkOffset
                    // to its index in the line; a kind 7 item also makes its {id, name} payload
                    // the selected player.
                    if(touch.touchEvent == 1) {
                        this.focusIndex = index;
                        this.focusBase = index;
                        this.linkOffset = info[2];
                        this.selectedIndex = info[1];
                        if(info[0] == 7) {
                            Object[] role = (Object[]) item[1];
                            ListEntry entry = new ListEntry(((Integer) role[0]).intValue());
                            entry.name = (String) role[1];
                            GameState.selectedPlayer = entry;
                        }

                        touch.touchEvent = 0;
                        return;
                    }

                    // Event 2 scrolls to the selected line and hands keyPressed(-5) to the canvas.
                    if(touch.touchEvent == 2) {
                        touch.touchEvent = 0;
                        this.topIndex = this.selectedIndex;
                        Tribe.canvas.keyPressed(-5);
                        return;
                    }

                    return;
                }

                // Reached only after every item missed, since a hit returns; event 1 then selects
                // the touched row as handleTouch does.
                if(index == 0 && touch.touchEvent == 1) {
                    touch.touchEvent = 0;
                    this.selectedIndex = (touch.touchY - this.y) / lineHeight + firstLine;
                }
            }

            return;
        }

    }

    /**
     * Chooses the kind 7 item whose range holds the selected line. A range runs from that item's
     * line up to the line of the next kind 7 item. A kind 7 item with no later kind 7 item is
     * chosen whatever is selected. Otherwise a selected line above the first kind 7 item takes
     * fallbackAction, the item dropped with the top line. If nothing matches, selectedPlayer is left
     * unchanged.
     */
    public final void activateItem() {
        for(int index = 0; index < this.items.size(); ++index) {
            Object[] item = (Object[]) this.items.elementAt(index);
            int[] info = (int[]) item[0];
            if(index == this.items.size() - 1 && info[0] == 7) {
                Object[] role = (Object[]) item[1];
                ListEntry entry = new ListEntry(((Integer) role[0]).intValue());
                entry.name = (String) role[1];
                GameState.selectedPlayer = entry;
                return;
            }

            if(info[0] == 7) {
                if(this.selectedIndex < info[1]) {
                    GameState.selectedPlayer = this.fallbackAction;
                    return;
                }

                // The first later kind 7 item ends the range, and the scan stops there whether or
                // not the selection fell inside.
                for(int next = index + 1; next < this.items.size(); ++next) {
                    int[] nextInfo;
                    if((nextInfo = (int[]) ((Object[]) this.items.elementAt(next))[0])[0] == 7) {
                        if(this.selectedIndex >= info[1] && this.selectedIndex < nextInfo[1]) {
                            Object[] role = (Object[]) item[1];
                            ListEntry entry = new ListEntry(((Integer) role[0]).intValue());
                            entry.name = (String) role[1];
                            GameState.selectedPlayer = entry;
                            return;
                        }

                        break;
                    }

                    if(next == this.items.size() - 1) {
                        Object[] role = (Object[]) item[1];
                        ListEntry entry = new ListEntry(((Integer) role[0]).intValue());
                        entry.name = (String) role[1];
                        GameState.selectedPlayer = entry;
                        return;
                    }
                }
            }
        }

    }

    private void drawScrollbar(Graphics graphics, GameState touch, int left, int top, int barWidth, int barHeight) {
        // The clip is left at the full screen after this method returns.
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        int count;
        if((count = this.lines.size()) <= this.visibleLines) {
            return;
        }

        int thumbHeight;
        // Thumb height shrinks with the hidden line count, e.g. barHeight 100, 10 lines and 5
        // visible give 100 - 10 * 5 = 50, never below 11.
        if((thumbHeight = barHeight - barHeight / count * (count - this.visibleLines)) <= 11) {
            thumbHeight = 11;
        }

        int thumbOffset;
        // Below half a page the thumb sits at the top; in the middle it is at (topIndex -
        // visibleLines / 2) steps of barHeight / count, e.g. topIndex 6, 5 visible, 10 lines,
        // barHeight 100 give (6 - 2) * 10 = 40; near the end it is at count - visibleLines steps.
        if(this.topIndex < this.visibleLines / 2) {
            thumbOffset = 0;
        } else {
            int firstLine;
            int back;
            if(this.topIndex < count - this.visibleLines / 2) {
                firstLine = this.topIndex;
                back = this.visibleLines / 2;
            } else {
                firstLine = count;
                back = this.visibleLines;
            }

            thumbOffset = (firstLine - back) * (barHeight / count);
        }

        graphics.setColor(0x9D7F86);
        graphics.drawRect(left, top, barWidth - 1, barHeight);
        graphics.setColor(0x8E6676);
        graphics.fillRect(left + 1, top + 1, barWidth - 2, barHeight - 1);
        GameDraw.drawBevelFrame(graphics, left, top + thumbOffset, barWidth, 3);
        GameDraw.drawBevelFrame(graphics, left, top + thumbOffset + 4, barWidth, thumbHeight - 8);
        GameDraw.drawBevelFrame(graphics, left, top + thumbOffset + thumbHeight - 3, barWidth, 3);
        int below = barHeight - thumbHeight - thumbOffset;
        int target;
        // Each hit area reaches 10 px left of the bar and 9 px past its right edge.
        if(GameDraw.rectsIntersect(touch.touchX, touch.touchY, 1, 1, left - 10, top + thumbOffset, barWidth + 9 + 10, thumbHeight)) {
            if(touch.touchEvent != 1) {
                return;
            }
            touch.touchEvent = 0;
            // Maps the touch to a line with the thumb centred on it, plus half a page, then clamps
            // to 0 through count - 1. Example: top 0, thumbHeight 50, barHeight 100, 10 lines, 5
            // visible, touchY 51 give (51 - 1 - 25) * 10 / 100 + 2 = 4.
            target = (touch.touchY - top - 1 - thumbHeight / 2) * count / barHeight + this.visibleLines / 2;
            if(target < 0) {
                target = 0;
            } else if(target > count - 1) {
                target = count - 1;
            }
        } else if(GameDraw.rectsIntersect(touch.touchX, touch.touchY, 1, 1, left - 10, top, barWidth + 9 + 10, thumbOffset)) {
            if(touch.touchEvent != 1) {
                return;
            }
            touch.touchEvent = 0;
            target = GameDraw.clampScrollPosition(this.topIndex, count, this.visibleLines, -1);
        } else {
            if(!GameDraw.rectsIntersect(touch.touchX, touch.touchY, 1, 1, left - 10, top + thumbOffset + thumbHeight, barWidth + 9 + 10, below) || touch.touchEvent != 1) {
                return;
            }
            touch.touchEvent = 0;
            target = GameDraw.clampScrollPosition(this.topIndex, count, this.visibleLines, 1);
        }

        // Scrolling also moves the selection to the same line.
        this.topIndex = target;
        this.selectedIndex = target;
    }

    public final void drawMarquee(Graphics graphics) {
        if(this.lines.isEmpty()) {
            return;
        }
        // Only the first pair is shown; a copy in color 0 is drawn 1 px lower unless
        // shadowDisabled.
        Object[] entry = (Object[]) this.lines.firstElement();
        String text = (String) entry[0];
        int color = ((Integer) entry[1]).intValue();
        int textWidth = GameDraw.font.stringWidth(text);
        if(!this.shadowDisabled) {
            drawMarqueeText(graphics, text, this.x, this.y + 1, this.width, textWidth, 0, this.marqueeOffset, this);
        }

        drawMarqueeText(graphics, text, this.x, this.y, this.width, textWidth, color, this.marqueeOffset, this);
        this.marqueeOffset += GameState.scrollSpeed + 1;
        // The entry is dropped once the text has moved left by about its own width. With
        // scrollSpeed 1 and a 120 px wide text, marqueeWidth is 60, reached after 30 calls.
        this.marqueeWidth = textWidth / (GameState.scrollSpeed + 1);
        if(this.marqueeOffset < this.marqueeWidth) {
            return;
        }

        this.marqueeOffset = 0;
        this.removeFirst(false);
    }

    private static void drawMarqueeText(Graphics graphics, String text, int x, int y, int areaWidth, int textWidth, int color, int step, RichTextView view) {
        // step is marqueeOffset, which already grows by scrollSpeed + 1, so with scrollSpeed 1 the
        // shift grows 4 px a call; it wraps at textWidth + areaWidth, and the text starts 100 px
        // right of x and moves left.
        int shift = (step * (GameState.scrollSpeed + 1)) % (textWidth + areaWidth);
        String colored = "<\u989c\u8272" + Integer.toHexString(color) + ">" + text;
        ExpressionPicker.drawRichText(graphics, colored, x + 100 - shift, y + 1, view);
    }

    public final void removeFirst(boolean keepColor) {
        if(this.lines.isEmpty()) {
            return;
        }
        Object first = this.lines.firstElement();
        // keepColor reads the entry as a String, so auto-scroll and text trimming pass true while
        // the {text, color} pairs are removed with false.
        if(keepColor) {
            // remember the last color of the removed line for the lines below it
            int tagStart = ((String) first).indexOf("<\u989c\u8272");

            while(tagStart > -1) {
                int tagEnd = ((String) first).indexOf(">", tagStart + 3);
                if(tagEnd > -1) {
                    this.overrideColor = Integer.parseInt(((String) first).substring(tagStart + 3, tagEnd), 16);
                }

                tagStart = ((String) first).indexOf("<\u989c\u8272", tagStart + 3);
            }
        }

        this.lines.removeElement(first);

        for(int index = 0; index < this.items.size(); ++index) {
            Object[] item = (Object[]) this.items.elementAt(index);
            int[] info;
            if((info = (int[]) item[0])[1] == 0) {
                if(info[0] == 7) {
                    Object[] role = (Object[]) item[1];
                    ListEntry entry = new ListEntry(((Integer) role[0]).intValue());
                    entry.name = (String) role[1];
                    this.fallbackAction = entry;
                }

                // Stepping index back keeps the loop on the element that moved into this slot.
                this.items.removeElementAt(index);
                --this.focusIndex;
                --this.focusBase;
                --index;
            } else {
                --info[1];
            }
        }

        if(this.focusIndex < 0) {
            this.focusIndex = 0;
            this.linkOffset = 0;
        }

        if(this.focusBase < 0) {
            this.focusBase = 0;
        }

        --this.selectedIndex;
        if(this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }

        this.topIndex = this.selectedIndex;
    }

    private void trimToLimit(boolean keepColor) {
        if(this.lines.isEmpty()) {
            return;
        } else {
            // Trimming runs with navigation off, so no navigation method acts on half-shifted
            // indices.
            this.navigable = false;
            // Auto-scroll and locked views are not trimmed here; otherwise top lines go until
            // maxLines remain, e.g. 45 lines with maxLines 40 drop 5.
            if(!this.autoScroll && !this.locked) {
                for(; this.lines.size() > this.maxLines; this.removeFirst(keepColor)) {
                    ;
                }
            }

            this.navigable = true;
        }
    }

    public final void appendText(String text) {
        this.pendingText = text;
        if(this.lines.isEmpty()) {
            // Text added to an empty view gets a color tag for textColor, so the first line
            // carries the starting color.
            this.pendingText = "<\u989c\u8272" + Integer.toHexString(this.textColor) + ">" + text;
        }

        this.layoutPending(this.width);
    }

    public final void addLine(String text, int color) {
        // A pair whose text equals the last pair's text is skipped; trimming passes false since
        // these entries are pairs.
        if(!this.lines.isEmpty() && ((String) ((Object[]) this.lines.lastElement())[0]).equals(text)) {
            return;
        }
        this.addMessage(text, color);
        this.trimToLimit(false);
    }

    public final void setText(String text) {
        // Replaces all content; the prefix is a color tag with the same value as defaultTextColor,
        // and reset runs before layout so the new lines start at index 0.
        this.pendingText = "<\u989c\u82726b4c61>" + text;
        this.reset();
        this.layoutPending(this.width);
    }

    public final void reset() {
        this.resetCursor();
        this.clearContents();
    }

    public final void clearContents() {
        this.lines.removeAllElements();
        this.items.removeAllElements();
        this.tags.removeAllElements();
        // overrideColor goes back to -1 so paint starts again with textColor.
        this.overrideColor = -1;
    }

    /**
     * Returns {head, tail}, where head is the longest front part of text that fits maxWidth. With
     * markup it walks character by character summing font widths and steps over each tag as a
     * unit, moving pos by the tag's drawn width and recording clickable tags in tags as {int[]{x,
     * width, kind}, payload}. Without markup, text that fits is returned whole, else the head
     * starts at maxWidth / cjkCharWidth characters and grows while the next character fits.
     */
    private String[] wrapLine(int maxWidth, String text) {
        this.tags.removeAllElements();
        int charWidth = GameDraw.cjkCharWidth;
        String head;
        String tail;
        // Plain text before the first '<' is measured at once; if it alone is wider than maxWidth,
        // the walk restarts at index 0 with pos 0.
        if(text.indexOf("<") >= 0) {
            int tagStart = text.indexOf("<");
            int prefixWidth = GameDraw.font.stringWidth(text.substring(0, tagStart));
            int pos = prefixWidth;
            if(prefixWidth > maxWidth) {
                pos = 0;
                tagStart = 0;
            }

            int index;
            // The walk stops once another cjkCharWidth character would not fit, e.g. with maxWidth
            // 160 and width 12 it stops when pos reaches 148.
            for(index = tagStart; pos + charWidth < maxWidth && index < text.length(); ++index) {
                int tagEnd;
                // A '<' with a later '>' starts a tag; its name is the two characters after '<'
                // and its content runs from index + 3 to the '>'.
                if(text.substring(index, index + 1).equals("<") && (tagEnd = text.indexOf(">", index + 1)) > 0) {
                    if(index + 3 < text.length()) {
                        // tag entry: {x, width, kind}
                        String tagName = text.substring(index + 1, index + 3);
                        if(tagName.equals("\u7269\u54c1")) {
                            int itemId = Integer.parseInt(text.substring(index + 3, text.indexOf("\u6570\u91cf", index + 3)));
                            // Breaking before the tag is recorded leaves index at '<', so the
                            // whole tag starts the next line.
                            if(pos + 20 >= maxWidth) {
                                break;
                            }

                            this.tags.addElement(new Object[]{new int[]{pos, 20, 0}, new Integer(itemId)});
                            pos += 20;
                        } else if(tagName.equals("\u4ea4\u6362")) {
                            int countStart = text.indexOf("\u6570\u91cf", index + 3);
                            String idText = text.substring(index + 3, countStart);
                            if(pos + 20 >= maxWidth) {
                                break;
                            }

                            if(!idText.equals("")) {
                                int itemId = Integer.parseInt(text.substring(index + 3, countStart));
                                this.tags.addElement(new Object[]{new int[]{pos, 20, 0}, new Integer(itemId)});
                            }

                            pos += 20;
                        } else if(tagName.equals("\u56fe\u7247")) {
                            int imageId = Integer.parseInt(text.substring(index + 3, text.indexOf(",", index + 3)));
                            if(pos + 20 >= maxWidth) {
                                break;
                            }

                            this.tags.addElement(new Object[]{new int[]{pos, 20, 18}, new Integer(imageId)});
                            pos += 20;
                        } else if(tagName.equals("\u5546\u54c1")) {
                            int countStart = text.indexOf("\u6570\u91cf", index + 4);
                            String shopType = text.substring(index + 3, index + 4);
                            int goodsId = Integer.parseInt(text.substring(index + 4, countStart));
                            if(pos + 20 >= maxWidth) {
                                break;
                            }

                            this.tags.addElement(new Object[]{new int[]{pos, 20, 6}, new Object[]{shopType, new Integer(goodsId)}});
                            pos += 20;
                        } else if(tagName.equals("\u56fe\u6807")) {
                            pos += 20;
                        } else if(tagName.equals("\u7f51\u5740")) {
                            String address = text.substring(index + 3, tagEnd);
                            int linkWidth = GameDraw.font.stringWidth(address);
                            if(pos + linkWidth >= maxWidth) {
                                break;
                            }

                            this.tags.addElement(new Object[]{new int[]{pos, linkWidth, 1}, address});
                            pos += linkWidth;
                        } else if(tagName.endsWith("\u89d2\u8272")) {
                            // Content is "name,id": the span is as wide as the name, and the
                            // payload is {id, name}.
                            int comma = text.indexOf(",", index + 3);
                            String roleName = text.substring(index + 3, comma);
                            int nameWidth = GameDraw.font.stringWidth(roleName);
                            if(pos + nameWidth >= maxWidth) {
                                break;
                            }

                            int roleId = Integer.parseInt(text.substring(comma + 1, tagEnd));
                            this.tags.addElement(new Object[]{new int[]{pos, nameWidth, 7}, new Object[]{new Integer(roleId), roleName}});
                            pos += nameWidth;
                        } else if(tagName.equals("\u786e\u5b9a")) {
                            String label = tagName;
                            String content = text.substring(index + 3, tagEnd);
                            if(!content.equals("")) {
                                // trailing digits are not shown; the rest becomes the label
                                int length = content.length();
                                while(length > 0 && content.charAt(length - 1) >= '0' && content.charAt(length - 1) <= '9') {
                                    --length;
                                }

                                String stripped = content.substring(0, length);
                                if(!stripped.equals("")) {
                                    label = stripped;
                                }
                            }

                            // Example: content "Go12" shows "Go" while the kind 3 payload keeps
                            // "Go12"; all-digit content shows the tag name itself.
                            int labelWidth = GameDraw.font.stringWidth(label);
                            if(pos + labelWidth >= maxWidth) {
                                break;
                            }

                            this.tags.addElement(new Object[]{new int[]{pos, labelWidth, 3}, content});
                            pos += labelWidth;
                        } else if(tagName.equals("\u5bfb\u8def")) {
                            // Content is "label,map,x,y": the span is as wide as the label, with
                            // payload {map, x, y}.
                            String content = text.substring(index + 3, tagEnd);
                            int firstComma = content.indexOf(",");
                            String label = content.substring(0, firstComma);
                            int secondComma = content.indexOf(",", firstComma + 1);
                            int targetMap = Integer.parseInt(content.substring(firstComma + 1, secondComma));
                            int thirdComma = content.indexOf(",", secondComma + 1);
                            int targetX = Integer.parseInt(content.substring(secondComma + 1, thirdComma));
                            int targetY = Integer.parseInt(content.substring(thirdComma + 1, content.length()));
                            int labelWidth = GameDraw.font.stringWidth(label);
                            if(pos + labelWidth >= maxWidth) {
                                break;
                            }

                            this.tags.addElement(new Object[]{new int[]{pos, labelWidth, 4}, new int[]{targetMap, targetX, targetY}});
                            pos += labelWidth;
                        } else if(tagName.equals("\u6570\u91cf") || tagName.equals("\u5dee\u503c")) {
                            // These take 4 px per content character, the next one 9 px per
                            // character, and the one after a fixed 100 px.
                            pos += 4 * text.substring(index + 3, tagEnd).length();
                        } else if(tagName.equals("\u91d1\u94b1")) {
                            pos += 9 * text.substring(index + 3, tagEnd).length();
                        } else if(tagName.equals("\u9a8c\u8bc1")) {
                            pos += 100;
                        } else if(tagName.equals("\u8f93\u5165")) {
                            // A 102 px kind 2 box; content that starts with the same two
                            // characters as the kind 0 tag also records a kind 0 icon 2 px inside
                            // it.
                            if(pos + 100 >= maxWidth) {
                                break;
                            }

                            this.tags.addElement(new Object[]{new int[]{pos, 102, 2}, null});
                            if(index + 5 < tagEnd && text.substring(index + 3, index + 5).equals("\u7269\u54c1")) {
                                int itemId = Integer.parseInt(text.substring(index + 5, text.indexOf("\u6570\u91cf", index + 5)));
                                this.tags.addElement(new Object[]{new int[]{pos + 2, 20, 0}, new Integer(itemId)});
                            }

                            pos += 102;
                        } else if(tagName.equals("\u5305\u88f9")) {
                            if(pos + 20 >= maxWidth) {
                                break;
                            }

                            this.tags.addElement(new Object[]{new int[]{pos, 20, 5}, null});
                            pos += 20;
                        } else if(tagName.equals("\u95f4\u9694")) {
                            // This tag adds its number to pos; the next one sets pos to its
                            // number.
                            pos += Integer.parseInt(text.substring(index + 3, tagEnd));
                        } else if(tagName.equals("\u5b9a\u4f4d")) {
                            pos = Integer.parseInt(text.substring(index + 3, tagEnd));
                        } else if(tagName.equals("\u589e\u6548")) {
                            pos += 16;
                        } else if(tagName.equals("\u989c\u8272")) {
                            // color tags take no space
                        } else if(tagName.equals("\u9009\u62e9")) {
                            int choiceId = Integer.parseInt(text.substring(index + 3, tagEnd));
                            // The span covers the middle two thirds of the view width wherever pos
                            // is, e.g. width 180 gives x 30 and width 120.
                            this.tags.addElement(new Object[]{new int[]{(this.width - this.width * 2 / 3) / 2, this.width * 2 / 3, 17}, new Integer(choiceId)});
                            pos += this.width * 2 / 3;
                        } else if(tagName.equals("\u590d\u9009")) {
                            int optionId = Integer.parseInt(text.substring(index + 3, tagEnd));
                            // The hit box is 10 px wide while pos moves by 20.
                            this.tags.addElement(new Object[]{new int[]{pos, 10, 20}, new Integer(optionId)});
                            pos += 20;
                        } else if(tagName.equals("\u81ea\u5df1")) {
                            pos += GameDraw.font.stringWidth(GameState2.localRole.displayName);
                        } else if(tagName.equals("\u8868\u60c5")) {
                            pos += 20;
                        }
                    }

                    // If the tag pushed pos past maxWidth, index is still at '<', so the tag moves
                    // to the next line.
                    if(pos > maxWidth) {
                        break;
                    }

                    // Jumping to '>' lets the loop's increment step past the tag; tag names not
                    // matched above take no width.
                    index = tagEnd;
                } else {
                    pos += GameDraw.font.charWidth(text.charAt(index));
                }
            }

            head = text.substring(0, index);
            tail = text.substring(index, text.length());
        } else if(GameDraw.font.stringWidth(text) <= maxWidth) {
            head = text;
            tail = "";
        } else {
            // Example: maxWidth 160 and cjkCharWidth 12 start with 13 characters, then add more
            // while the total stays below 160.
            int cut = maxWidth / charWidth;
            head = text.substring(0, cut);
            while(cut < text.length() && GameDraw.font.stringWidth(head) + GameDraw.font.charWidth(text.charAt(cut)) < maxWidth) {
                head = head + text.charAt(cut);
                ++cut;
            }

            tail = text.substring(cut, text.length());
        }

        return new String[]{head, tail};
    }

    /**
     * Steps focus among the items on the selected line: linkOffset goes through
     * GameDraw.clampIndex with that line's item count and focusIndex is rebuilt from focusBase;
     * nothing happens when the focused item is on another line.
     */
    public final void focusPreviousLink() {
        if(!this.navigable) {
            return;
        }
        int[] info;
        if(!this.items.isEmpty() && this.selectedIndex == (info = (int[]) ((Object[]) this.items.elementAt(this.focusIndex))[0])[1]) {
            --this.linkOffset;
            this.linkOffset = GameDraw.clampIndex(this.linkOffset, info[5]);
            this.focusIndex = this.focusBase + this.linkOffset;
        }
    }

    /**
     * Same as focusPreviousLink, stepping the other way.
     */
    public final void focusNextLink() {
        if(!this.navigable) {
            return;
        }
        int[] info;
        if(!this.items.isEmpty() && this.selectedIndex == (info = (int[]) ((Object[]) this.items.elementAt(this.focusIndex))[0])[1]) {
            ++this.linkOffset;
            this.linkOffset = GameDraw.clampIndex(this.linkOffset, info[5]);
            this.focusIndex = this.focusBase + this.linkOffset;
        }
    }

    public final void resetCursor() {
        this.focusBase = 0;
        this.focusIndex = 0;
        this.linkOffset = 0;
        this.selectedIndex = 0;
        this.topIndex = 0;
    }

    public final void selectPrevious() {
        if(!this.navigable) {
            return;
        }
        if(this.lines.isEmpty()) {
            return;
        }
        if(this.selectedIndex != 0) {
            if(this.selectedIndex > 0) {
                --this.selectedIndex;
            }

            for(int index = 0; index < this.items.size(); ++index) {
                int[] info;
                if(this.selectedIndex == (info = (int[]) ((Object[]) this.items.elementAt(index))[0])[1]) {
                    this.focusBase = index;
                    this.focusIndex = index;
                    break;
                }
            }
        } else {
            this.selectedIndex = this.lines.size() - 1;
            if(!this.items.isEmpty()) {
                int[] lastInfo = (int[]) ((Object[]) this.items.lastElement())[0];
                // On wrapping, focus goes to the first item of the last line that has items, e.g.
                // 10 items with 3 on that line give index 7.
                this.focusBase = this.items.size() - lastInfo[5];
                this.focusIndex = this.focusBase;
            }
        }

        this.linkOffset = 0;
        this.topIndex = this.selectedIndex;
    }

    public final void selectNext() {
        if(!this.navigable) {
            return;
        }
        if(this.lines.isEmpty()) {
            return;
        }
        int count = this.lines.size();
        if(this.selectedIndex != this.lines.size() - 1) {
            if(count - 1 > this.selectedIndex) {
                ++this.selectedIndex;
            }

            for(int index = 0; index < this.items.size(); ++index) {
                int[] info;
                if(this.selectedIndex == (info = (int[]) ((Object[]) this.items.elementAt(index))[0])[1]) {
                    this.focusBase = index;
                    this.focusIndex = index;
                    break;
                }
            }
        } else {
            this.selectedIndex = 0;
            this.focusBase = 0;
            this.focusIndex = 0;
        }

        this.linkOffset = 0;
        this.topIndex = this.selectedIndex;
    }
}
