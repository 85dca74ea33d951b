/*
 * Shows a fixed grid of emoji icons, taken from one cached icon sheet, and lets keys or touches
 * move a blinking cursor over it. Choosing a cell appends a bracketed emoji token with that cell's
 * index to GameState.inputForm's text field and shows that form again. Key presses only record
 * pendingCommand and request a repaint; paint applies the command and then draws, so all cursor
 * movement happens inside paint. Pointer callbacks write coordinates and an event code into the
 * static canvasState, which paint reads and resets to 0. The static drawRichText uses no picker
 * state: it splits one line at <...> tags and draws plain runs and inline widgets left to right
 * for a RichTextView.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grid picker for inserting an emoji marker into GameState.inputForm's input box; cells are 18 px
 * squares, six per row.
 */
public final class ExpressionPicker extends Canvas
{
	
    public int screenWidth; //屏幕宽度
    public int screenHeight; //屏幕高度
    /**
     * Top-left corner of the grid, centred on screen; 108 and 72 are six and four 18 px cells.
     */
    public int originX;
    public int originY;
    public byte rowCount; //所需行数
    public byte columnCount; //所需列数
    /**
     * Only the length of this array is read here, to set emojiCount and the row count; the cells
     * themselves come from the icon sheet.
     */
    public final static String[] emojiNames =
	{
        "\u671f\u671b", "\u8272\u8272", "\u5f97\u610f", "\u75db\u54ed", "\u5bb3\u7f9e", "\u95ed\u5634",
        "\u778c\u7761", "\u751f\u6c14", "\u9f87\u7259", "\u9177\u54e5", "\u5455\u5410", "\u767d\u773c",
        "\u60ca\u6050", "\u72c2\u6c57", "\u7591\u95ee", "\u7729\u6655", "\u7f8e\u5473", "\u9119\u89c6",
        "\u4f24\u5fc3", "\u73ab\u7470", "\u7231\u5fc3", "\u4eb2\u4eb2", "\u53cb\u597d", "\u91d1\u94b1"
    };
    public final static byte emojiCount;
    /**
     * Cursor position in screen pixels, always originX/originY plus a multiple of 18; paint turns
     * it into a cell index as 6 * row + column.
     */
    public int cursorX;
    public int cursorY;
    /**
     * GameState used here only to hold touch coordinates, the touch event code and button labels,
     * and to be passed to drawConfirmBox; it is created once in the static block and shared by
     * every picker.
     */
    public final static GameState canvasState;
    /**
     * Key code from keyPressed, or a code queued by a touch in paint; 0 means nothing to do. The
     * select and cancel cases reset it through keyReleased.
     */
    public int pendingCommand;
	
    public ExpressionPicker()
    {
        // Screen size comes from GameDraw, so GameDraw must be set up before a picker is built;
        // the cursor starts on the top-left cell.
        screenWidth = GameDraw.screenWidth;
        screenHeight = GameDraw.screenHeight;
        originX = (screenWidth - 108) / 2;
        originY = (screenHeight - 72) / 2;
        rowCount = 0;
        columnCount = 0;
        cursorX = originX;
        cursorY = originY;
        pendingCommand = 0;
        // Full-screen mode makes the whole display available to paint, with no title or ticker
        // area.
        setFullScreenMode(true);
        // columnCount is the column count (at most 6) and rowCount is the row count, rounded up;
        // the 24 names give 6 columns and 4 rows.
        if(emojiCount <= 6)
        {
            rowCount = 1;
            columnCount = emojiCount;
        } else
        {
            columnCount = 6;
            // With 25 names the remainder is 1, so 25 / 6 + 1 = 5 rows; with 24 it is 0 and 4
            // rows.
            if(emojiCount % 6 > 0)
                rowCount = (byte)(emojiNames.length / 6 + 1);
            else
                rowCount = (byte)(emojiNames.length / 6);
        }
    }
	
    //解析文本中的 <...> 标签, 逐段绘制文字和标签内容
    public static void drawRichText(Graphics graphics, String text, int xPos, int yPos, RichTextView view)
	{
        // Any exception here, such as a non-numeric payload, a missing separator or more than 20
        // tags, stops drawing this line at the point reached; the stack trace is printed and the
        // method returns.
        try
		{
            int tagStart = 0;
            int tagEnd = 0;
            int tagCount = 0;
            // Parallel arrays with room for 20 tags: starts holds each tag's '<' index and tags
            // holds the full tag text, brackets included.
            int starts[] = new int[20];
            String tags[] = new String[20];
            String rawParts[] = null;
			
            int searchFrom = 0;
            do
			{
                // Scanning stops at the first '<' that has no later '>', and that text stays in
                // the last plain run. Example: "a<b>c" gives one tag "<b>" at index 1.
                if((tagStart = text.indexOf("<", searchFrom)) < 0 || (tagEnd = text.indexOf(">", tagStart + 1)) < 0)
                    break;
                starts[tagCount] = tagStart;
                tags[tagCount] = text.substring(tagStart, tagEnd + 1);
                tagCount++;
                searchFrom = tagEnd + 1;
            } while(true);
			
            // With no tags the whole text is drawn as one run, using the same 2 px baseline shift
            // and scroll offset as the runs below.
            if(tagCount == 0)
			{
                if(view.shadowDisabled)
                    GameDraw.drawOutlinedString(graphics, text, xPos, yPos - view.scrollOffset + 2, 0, view.defaultTextColor, 0);
                else
				{
                    graphics.setColor(view.defaultTextColor);
                    graphics.drawString(text, xPos, yPos - view.scrollOffset + 2, 0);
                }
                return;
            }
            // N tags split the text into N + 1 runs: before the first tag, between each pair, and
            // after the last, and any run may be empty. Example: "a<b>c<d>" has starts 1 and 5,
            // giving runs "a", "c" and "".
            rawParts = new String[tagCount + 1];
            rawParts[0] = text.substring(0, starts[0]);
            for(byte i = 1; i < tagCount; i++)
                rawParts[i] = text.substring(starts[i - 1] + tags[i - 1].length(), starts[i]);
			
            rawParts[tagCount] = text.substring(starts[tagCount - 1] + tags[tagCount - 1].length(), text.length());
            // currentX moves by each run's width and by each widget's fixed advance, so everything
            // is laid out on one line with no wrapping.
            int currentX = xPos;
            for(byte i = 0; i < tagCount + 1; i++)
			{
                int partWidth = GameDraw.font.stringWidth(rawParts[i]);
                if(view.shadowDisabled)
                    GameDraw.drawOutlinedString(graphics, rawParts[i], currentX, yPos - view.scrollOffset + 2, 0, view.defaultTextColor, 0);
                else
				{
                    graphics.setColor(view.defaultTextColor);
                    graphics.drawString(rawParts[i], currentX, yPos - view.scrollOffset + 2, 0);
                }
                currentX += partWidth;
                // Tag i is drawn right after run i; the final run has no tag after it.
                if(i < tagCount && tags[i].indexOf("<") >= 0 && tags[i].indexOf(">") >= 0)
				{
                    // A tag shorter than 4 characters, such as "<a>", ends the whole line here
                    // (return, not continue), so later runs and tags are not drawn.
                    int tagLen = tags[i].substring(tags[i].indexOf("<"), tags[i].indexOf(">") + 1).length();
                    if(tagLen < 4)
                        return;
                    // Characters 1 and 2 name the tag type and the payload runs from index 3 up to
                    // the closing '>'. A type that matches no branch is drawn as literal text at
                    // the end.
                    String tagType = tags[i].substring(1, 3);
                    if(tagType.equals("\u8868\u60c5"))
					{
                        // Ids below 30 are shifted by 300 to get the icon id, so 5 draws icon 305
                        // and 42 draws icon 42.
                        int emojiId = Integer.parseInt(tags[i].substring(3, tags[i].length() - 1));
                        GameState.drawIcon(graphics, emojiId < 30 ? emojiId + 300 : emojiId, currentX, yPos - view.scrollOffset + (RichTextView.lineHeight - 18) / 2, view);
                        // Inline icons are centred as 18 px tall and advance currentX by 20 px.
                        currentX += 20;
                        continue;
                    }
                    if(tagType.equals("\u56fe\u6807"))
					{
                        GameState.drawIcon(graphics, Integer.parseInt(tags[i].substring(3, tags[i].length() - 1)), currentX, yPos + (RichTextView.lineHeight - 18) / 2, null);
                        currentX += 20;
                        continue;
                    }
                    if(tagType.equals("\u7269\u54c1"))
					{
                        // The payload is the item id, then a two-character count marker, then the
                        // count; the count is read from two characters after the marker up to '>'.
                        int sepIdx = tags[i].indexOf("\u6570\u91cf");
                        int itemId = Integer.parseInt(tags[i].substring(3, sepIdx));
                        int itemCount = Integer.parseInt(tags[i].substring(sepIdx + 2, tags[i].length() - 1));
                        // Id -23 takes the item from GameState.lockObject and always shows a
                        // count of 1.
                        Item item = itemId == -23 ? (Item)GameState.lockObject : Item.getById(itemId);
                        if(itemId == -23)
                            itemCount = 1;
                        GameState.drawIcon(graphics, item.icon, currentX, yPos + (RichTextView.lineHeight - 18) / 2, null);
                        if(itemCount > 0)
						{
                            byte offset = 0;
                            // A single-digit count is moved 6 px right, so 7 ends where the last
                            // digit of 12 would.
                            if(itemCount <= 9)
                                offset = 6;
                            GameDraw.drawDigitImages(graphics, GameState.levelNumImage, itemCount, currentX + 10 + offset, yPos + (RichTextView.lineHeight - 18) / 2 + 12, 6, 7, 0, 1);
                        }
                        currentX += 20;
                        continue;
                    }
                    if(tagType.equals("\u56fe\u7247"))
					{
                        // Only the text after the first comma is read, as the icon id.
                        int sep = tags[i].indexOf(",");
                        GameState.drawIcon(graphics, Integer.parseInt(tags[i].substring(sep + 1, tags[i].length() - 1)), currentX, (yPos - view.scrollOffset + (RichTextView.lineHeight - 18) / 2), view);
                        currentX += 20;
                        continue;
                    }
                    if(tagType.equals("\u9a8c\u8bc1"))
					{
                        // GameState.bgImage is centred vertically in the line, and the advance is
                        // a fixed 100 px whatever the image width.
                        graphics.drawImage(GameState.bgImage, currentX, yPos + (RichTextView.lineHeight - GameState.bgImage.getHeight()) / 2, 0);
                        currentX += 100;
                        continue;
                    }
                    if(tagType.equals("\u5b9d\u77f3"))
					{
                        int stone = Integer.parseInt(tags[i].substring(3, tags[i].length() - 1));
                        // Id 0 draws an empty double-outlined 18 px box in the text colour in
                        // place of an icon.
                        if(stone == 0)
						{
                            graphics.setColor(view.defaultTextColor);
                            graphics.drawRoundRect(currentX, yPos + (RichTextView.lineHeight - 18) / 2, 18, 18, 5, 5);
                            graphics.drawRoundRect(currentX + 1, yPos + (RichTextView.lineHeight - 18) / 2 + 1, 16, 16, 5, 5);
                        } else
						{
                            GameState.drawIcon(graphics, stone, currentX, yPos + (RichTextView.lineHeight - 18) / 2, null);
                        }
                        currentX += 20;
                        continue;
                    }
                    if(tagType.equals("\u5305\u88f9"))
					{
                        // The frame image sits 3 px up and left of fixed icon 164, and the pair
                        // advances 24 px.
                        graphics.drawImage(GameState.recImage, currentX - 3, yPos + (RichTextView.lineHeight - 18) / 2 - 3, 0);
                        GameState.drawIcon(graphics, 164, currentX, yPos + (RichTextView.lineHeight - 18) / 2, null);
                        currentX += 24;
                        continue;
                    }
                    if(tagType.equals("\u6570\u91cf"))
					{
                        String countStr = tags[i].substring(3, tags[i].length() - 1);
                        int count = Integer.parseInt(countStr);
                        GameDraw.drawDigitImages(graphics, GameState.levelNumImage, count, currentX, yPos + (RichTextView.lineHeight - 18) / 2 + 7, 6, 7, 0, 1);
                        // The advance is 4 px per payload character, so "123" moves currentX by
                        // 12.
                        currentX += 4 * countStr.length();
                        continue;
                    }
                    if(tagType.equals("\u91d1\u94b1"))
					{
                        String moneyStr = tags[i].substring(3, tags[i].length() - 1);
                        int money = Integer.parseInt(moneyStr);
                        GameDraw.drawDigitImages(graphics, GameState.levelNumImage, money, currentX, yPos + (RichTextView.lineHeight - 18) / 2 + 7, 6, 7, 0, 1);
                        // The advance is 9 px per payload character, so "1500" moves currentX by
                        // 36.
                        currentX += 9 * moneyStr.length();
                        continue;
                    }
                    if(tagType.equals("\u5dee\u503c"))
					{
                        String diff = tags[i].substring(3, tags[i].length() - 1);
                        // Payload is "value,max"; with no comma the substring call throws and the
                        // line ends.
                        int comma = diff.indexOf(",");
                        String valueText = diff.substring(0, comma);
                        String maxText = diff.substring(comma + 1, diff.length());
                        int value = Integer.parseInt(valueText);
                        int max = Integer.parseInt(maxText);
                        GameDraw.drawValueRatio(graphics, currentX, (RichTextView.lineHeight - 4) / 2 + yPos, value, max, 0xffffff, true);
                        // The advance counts every character of the payload, comma included:
                        // "30,100" moves 24 px.
                        currentX += 4 * diff.length();
                        continue;
                    }
                    if(tagType.equals("\u89d2\u8272"))
					{
                        // Only the text from index 3 to the first comma is drawn, outlined in
                        // white; the rest of the payload is ignored, and a tag without a comma
                        // throws.
                        int commaIdx = tags[i].indexOf(",");
                        String playerIdStr = tags[i].substring(3, commaIdx);
                        int nameWidth = GameDraw.font.stringWidth(playerIdStr);
                        GameDraw.drawOutlinedString(graphics, playerIdStr, currentX, yPos - view.scrollOffset + 2, 0, 0xffffff, 0);
                        currentX += nameWidth;
                        continue;
                    }
                    if(tagType.equals("\u7f51\u5740"))
					{
                        String url = tags[i].substring(3, tags[i].length() - 1);
                        int urlWidth = GameDraw.font.stringWidth(url);
                        graphics.setColor(view.defaultTextColor);
                        graphics.drawString(url, currentX, yPos + 2, 0);
                        graphics.drawLine(currentX, yPos + GameDraw.fontHeight, currentX + urlWidth, yPos + GameDraw.fontHeight);
                        currentX += urlWidth;
                        continue;
                    }
                    if(tagType.equals("\u7ebf\u6846"))
					{
                        // The payload is "width,count,x1,x2,...," and every divider offset needs a
                        // comma after it, the last included. Example: "<XX60,2,20,40,>" draws a
                        // box 60 px wide and lineHeight tall with dividers at +20 and +40.
                        // currentX is not advanced.
                        int sep1 = tags[i].indexOf(",");
                        int sep2 = tags[i].indexOf(",", sep1 + 1);
                        int boxW = Integer.parseInt(tags[i].substring(3, sep1));
                        int divCount = Integer.parseInt(tags[i].substring(sep1 + 1, sep2));
                        graphics.setColor(view.defaultTextColor);
                        graphics.drawRect(currentX, yPos, boxW, RichTextView.lineHeight);
                        for(int n = 0; n < divCount; n++)
						{
                            int nextSep = tags[i].indexOf(",", sep2 + 1);
                            int divX = Integer.parseInt(tags[i].substring(sep2 + 1, nextSep));
                            graphics.drawLine(currentX + divX, yPos, currentX + divX, yPos + RichTextView.lineHeight);
                            sep2 = nextSep;
                        }
                        continue;
                    }
                    if(tagType.equals("\u7ebf\u6761"))
					{
                        int sepIdx = tags[i].indexOf(",");
                        int lineLen = Integer.parseInt(tags[i].substring(3, sepIdx));
                        // A direction of 0 draws a horizontal line to the right of currentX; any
                        // other value draws a vertical line downward. currentX is not advanced.
                        int direction = Integer.parseInt(tags[i].substring(sepIdx + 1, tags[i].length() - 1));
                        graphics.setColor(view.defaultTextColor);
                        if(direction == 0)
                            graphics.drawLine(currentX, yPos, currentX + lineLen, yPos);
                        else
                            graphics.drawLine(currentX, yPos, currentX, yPos + lineLen);
                        continue;
                    }
                    if(tagType.equals("\u786e\u5b9a"))
					{
                        //去掉末尾的数字, 剩下的文字作为按钮文字
                        int suffixEnd = tags[i].length() - 1;
                        // "<XXOK12>" strips "12" and leaves the label "OK". "<XX3>" strips
                        // everything, which leaves an empty label, so the tag type's own two
                        // characters are drawn in its place.
                        char suffixChar = tags[i].charAt(suffixEnd - 1);
                        do
						{
                            if(suffixChar < '0' || suffixChar > '9')
                                break;
                            --suffixEnd;
                            if(suffixEnd - 1 < 0)
                            {
                                suffixChar = '\0';
                                break;
                            }
                            suffixChar = tags[i].charAt(suffixEnd - 1);
                        } while(true);
                        tagType = tags[i].substring(3, suffixEnd);
						
                        String defaultBtn = "\u786e\u5b9a";
                        if(!tagType.equals(""))
                            defaultBtn = tagType;
                        graphics.setColor(0x0359da);
                        graphics.drawString(defaultBtn, currentX, yPos + 2, 0);
                        currentX += GameDraw.font.stringWidth(defaultBtn);
                        continue;
                    }
                    if(tagType.equals("\u5bfb\u8def"))
					{
                        // The text from index 3 to the first comma is drawn in magenta; a tag
                        // without a comma throws.
                        String pathName = tags[i].substring(3, tags[i].indexOf(","));
                        graphics.setColor(0xff00ff);
                        graphics.drawString(pathName, currentX, yPos + 2, 0);
                        currentX += GameDraw.font.stringWidth(pathName);
                        continue;
                    }
                    if(tagType.equals("\u8f93\u5165"))
					{
                        graphics.setColor(0xfbe7b4);
                        // The input box has a fixed width of 102 px. The two-character subtype at
                        // index 3 is read only when at least one character follows it, so "<XXYY>"
                        // draws an empty box.
                        graphics.fillRect(currentX, yPos + 1, 102, GameDraw.fontHeight + 1);
                        graphics.setColor(0x9d7f86);
                        graphics.drawRect(currentX, yPos + 1, 102, GameDraw.fontHeight + 1);
                        if(5 < tags[i].length() - 1)
						{
                            String inputType = tags[i].substring(3, 5);
                            if(inputType.equals("\u7269\u54c1"))
							{
                                // Same id-marker-count layout as the item tag, but starting at
                                // index 5 and without the -23 case; the count is drawn with
                                // drawGroupedNumber.
                                int sep2 = tags[i].indexOf("\u6570\u91cf");
                                int invIdx = Integer.parseInt(tags[i].substring(5, sep2));
                                Item invItem = Item.getById(invIdx);
                                GameState.drawIcon(graphics, invItem.icon, currentX + 2, yPos + (RichTextView.lineHeight - 18) / 2, null);
                                int invCount = Integer.parseInt(tags[i].substring(sep2 + 2, tags[i].length() - 1));
                                if(invCount > 0)
                                    GameDraw.drawGroupedNumber(graphics, invCount, currentX + 20 - 8, (RichTextView.lineHeight - 4) / 2 + yPos, view.defaultTextColor, true);
                            } else if(inputType.equals("\u6587\u5b57") || inputType.equals("\u6570\u5b57"))
							{
                                String label = tags[i].substring(5, tags[i].length() - 1);
                                // Labels longer than 8 characters are cut to 8 and "..." is added,
                                // so a 10-character label is shown as 11 characters.
                                if(label.length() > 8)
                                    label = label.substring(0, 8) + "...";
                                graphics.setColor(view.defaultTextColor);
                                graphics.drawString(label, currentX + 2, yPos + 2, 0);
                            }
                        }
                        currentX += 102;
                        continue;
                    }
                    if(tagType.equals("\u95f4\u9694"))
					{
                        // Adds the payload to currentX, so a negative gap moves later content
                        // left.
                        int gap = Integer.parseInt(tags[i].substring(3, tags[i].length() - 1));
                        currentX += gap;
                        continue;
                    }
                    if(tagType.equals("\u5b9a\u4f4d"))
					{
                        // Sets an absolute position within the line, measured from xPos rather
                        // than from the current position.
                        int offsetX = Integer.parseInt(tags[i].substring(3, tags[i].length() - 1));
                        currentX = xPos + offsetX;
                        continue;
                    }
                    if(tagType.equals("\u590d\u9009"))
					{
                        int checked = Integer.parseInt(tags[i].substring(3, tags[i].length() - 1));
                        graphics.setColor(0x604557);
                        graphics.drawRect(currentX, yPos + (RichTextView.lineHeight - 10) / 2, 10, 10);
                        graphics.setColor(0);
                        graphics.drawRect(currentX + 1, yPos + (RichTextView.lineHeight - 10) / 2 + 1, 8, 8);
                        // A payload of 1 fills the inner square yellow and adds a small black
                        // mark; any other value leaves the box empty.
                        if(checked == 1)
						{
                            graphics.setColor(0xe9ff00);
                            graphics.fillRect(currentX + 2, yPos + (RichTextView.lineHeight - 10) / 2 + 2, 7, 7);
                            graphics.setColor(0);
                            graphics.drawRect(currentX + 3, yPos + (RichTextView.lineHeight - 10) / 2 + 3, 4, 4);
                        }
                        currentX += 20;
                        continue;
                    }
                    if(tagType.equals("\u9009\u62e9"))
					{
                        int sel = Integer.parseInt(tags[i].substring(3, tags[i].length() - 1));
                        graphics.setColor(0xb39aa1);
                        // The bar is two thirds of view.width and centred in the view, whatever
                        // currentX is. Example: with width 180 the bar is 120 wide and starts at
                        // xPos + 30, and a payload of 1 puts the 50 px highlight at xPos + 65.
                        int totalW = view.width * 2 / 3;
                        graphics.fillRoundRect((xPos + (view.width - totalW) / 2), yPos + 2, (view.width * 2) / 3, GameDraw.fontHeight, 5, 5);
                        if(sel == 1)
						{
                            graphics.setColor(0xf2cea6);
                            int selectedOffset = xPos + (view.width - totalW) / 2;
                            graphics.fillRoundRect(selectedOffset + (totalW - 50) / 2, yPos + 2, 50, GameDraw.fontHeight, 5, 5);
                        }
                        currentX += 20;
                        continue;
                    }
                    if(tagType.equals("\u81ea\u5df1"))
					{
                        graphics.setColor(0xffff00);
                        // The name is drawn 2 px to the right, but currentX advances only by the
                        // name's width.
                        graphics.drawString(GameState2.localRole.displayName, currentX + 2, yPos + 2, 0);
                        currentX += GameDraw.font.stringWidth(GameState2.localRole.displayName);
                        continue;
                    }
                    if(tagType.equals("\u989c\u8272"))
					{
                        try
						{
                            String colorHex = tags[i].substring(3, tags[i].length() - 1);
                            int newColor = Integer.parseInt(colorHex, 16);
                            // Changes the RichTextView itself, so the colour holds for the rest of
                            // this line and for later calls with the same entry.
                            view.defaultTextColor = newColor;
                        }
                        catch(Exception exception) { }
                        continue;
                    }
					
                    // Unknown tag type: the tag, brackets included, is drawn as plain text 2 px to
                    // the right of currentX.
                    int textWidth = GameDraw.font.stringWidth(tags[i]);
                    if(view.shadowDisabled)
                        GameDraw.drawOutlinedString(graphics, tags[i], currentX + 2, yPos - view.scrollOffset + 2, 0, view.defaultTextColor, 0);
                    else
					{
                        graphics.setColor(view.defaultTextColor);
                        graphics.drawString(tags[i], currentX + 2, yPos - view.scrollOffset + 2, 0);
                    }
                    currentX += textWidth;
                }
            }
			
        }
        catch(Exception exception2)
		{
            exception2.printStackTrace();
        }
    }
	
    public final void paint(Graphics g)
	{
        // The command is applied once here, before the touch checks below; a command queued by a
        // touch in this pass takes effect the next time paint runs.
        switch(pendingCommand)
		{
        case -1: //上
            // Moving up needs no column check, because only the last row can be partial and every
            // row above it is full.
            if(cursorY > originY)
                cursorY -= 18;
            break;
			
        case -4: //右
            // With fewer than 6 emojis the cursor stops at the last one. Otherwise full rows stop
            // at column 5 (originX + 90), and a partial last row stops at its last cell: with 27
            // emojis the last row holds 3, so the cursor stops at originX + 36.
            if(emojiCount < 6)
			{
                if(cursorX < originX + (emojiCount - 1) * 18)
                    cursorX += 18;
            }
			
            else
			{
                if(emojiCount % 6 > 0)
				{
                    if(cursorY < originY + (rowCount - 1) * 18)
					{
                        if(cursorX < originX + 90)
                            cursorX += 18;
                    }
					
                    else if(cursorX < originX + (emojiCount % 6 - 1) * 18)
                        cursorX += 18;
                } else
				{
                    if(cursorX < originX + 90)
                        cursorX += 18;
                }
            }
            break;
			
        case -2: //下
            // The cursor moves down only when it is not on the last row and the cell below exists,
            // that is 6 * (row + 1) + column < emojiCount. With 27 emojis, at row 3 and column 4
            // the index 28 blocks the move.
            if(cursorY < originY + 18 * (rowCount - 1) && 6 * ((cursorY - originY) / 18 + 1) + (cursorX - originX) / 18 < emojiCount)
			{
                cursorY += 18;
            }
            break;
			
        // Cell index is 6 * row + column from the cursor offset, so a cursor at originX + 36,
        // originY + 18 inserts 8. The token is added only if the new text fits the field's maximum
        // size; either way the form is shown again.
        case -5:
        case -6:
            //插入表情
            String text = GameState.inputForm.inputField.getString() + "[\u8868\u60c5" + (6 * ((cursorY - originY) / 18) + (cursorX - originX) / 18) + "]";
            if(text.length() <= GameState.inputForm.inputField.getMaxSize())
			{
                GameState.inputForm.inputField.setString(text);
            }
			
            // Resetting pendingCommand stops a later repaint of this canvas from inserting the
            // token a second time.
            keyReleased(pendingCommand);
            GameState2.display.setCurrent(GameState.inputForm);
            break;
			
        case -7:
            // Returns to the form without changing its text.
            keyReleased(pendingCommand); //清空
            GameState2.display.setCurrent(GameState.inputForm);
            break;
			
        case -3: //左
            if(cursorX > originX)
                cursorX -= 18;
            break;
        }
		
        int dstX = 0;
        int dstY = 0;
        // The touch point is tested as a 1x1 rectangle against each 18 px cell. Event 1 (press or
        // drag) moves the cursor to that cell, and event 2 (release) queues an insert; the event
        // is reset to 0 so the same touch is not used twice.
        for(byte i = 0; i < rowCount; i++)
		{
            for(byte j = 0; j < columnCount && columnCount * i + j < emojiCount; j++)
			{
                dstX = originX + j * 18;
                dstY = originY + i * 18;
                if(GameDraw.rectsIntersect(canvasState.touchX, canvasState.touchY, 1, 1, dstX, dstY, 18, 18))
				{
                    if(canvasState.touchEvent == 1)
					{
                        cursorX = dstX;
                        cursorY = dstY;
                        canvasState.touchEvent = 0;
                    } else
					if(canvasState.touchEvent == 2)
					{
                        canvasState.touchEvent = 0;
                        pendingCommand = -5;
                    }
                }
            }
        }
		
        dstX = 0;
        // A strip lineHeight tall, ending 9 px above the bottom of the screen, is split in half: a
        // press on the left half queues an insert (-5) and a press on the right half queues a
        // cancel (-7).
        dstY = GameDraw.screenHeight - 9 - GameDraw.lineHeight;
        if(GameDraw.rectsIntersect(canvasState.touchX, canvasState.touchY, 1, 1, dstX, dstY, GameDraw.screenWidth / 2, GameDraw.lineHeight))
		{
            if(canvasState.touchEvent == 1)
			{
                canvasState.touchEvent = 0;
                pendingCommand = -5;
            }
        } else
		if(GameDraw.rectsIntersect(canvasState.touchX, canvasState.touchY, 1, 1, GameDraw.screenWidth / 2, dstY, GameDraw.screenWidth / 2, GameDraw.lineHeight) && canvasState.touchEvent == 1)
		{
            canvasState.touchEvent = 0;
            pendingCommand = -7;
        }
        // This label reaches drawConfirmBox through canvasState.
        canvasState.buttonLabels[0] = "\u63d2\u5165\u8868\u60c5";
        // The icon sheet is cached under key 9. The outline box is sized from the image itself,
        // not from rowCount and columnCount, so the sheet's layout has to match the 18 px cell
        // grid.
        Image iconMap = (Image)GameState.iconCache.get(new Byte((byte)9));
        GameState.drawConfirmBox(g, canvasState, 0, 0, GameDraw.screenWidth, GameDraw.screenHeight, true);
        GameState.drawRoundBox(g, originX - 5, originY - 5, iconMap.getWidth() + 10, iconMap.getHeight() + 10, 0, false);
        g.drawImage(iconMap, originX, originY, 0);
        // The cursor frame is drawn last so that it sits on top of the icon sheet.
        GameDraw.drawBlinkFrame(g, cursorX, cursorY, 18, 18, false);
    }
	
    public final void keyPressed(int pressed)
	{
        // The raw key code is only stored here; paint reads it during the repaint requested next.
        pendingCommand = pressed;
        repaint();
    }
	
    public final void keyReleased(int id)
	{
        pendingCommand = 0;
    }
	
    public final void pointerDragged(int x, int y)
	{
        // Touch state lives in the private GameState made in the static block, not in the screen
        // this picker returns to.
        if(canvasState == null)
            return;
        canvasState.touchX = x;
        canvasState.touchY = y;
        // A drag counts as event 1, the same as a press, so dragging moves the cursor but never
        // inserts.
        canvasState.touchEvent = 1;
        repaint();
    }
	
    public final void pointerPressed(int x, int y)
	{
        if(canvasState == null)
            return;
        canvasState.touchX = x;
        canvasState.touchY = y;
        // The press point is also saved in extra and lastTouchY, which this class never reads.
        canvasState.extra = x;
        canvasState.lastTouchY = y;
        canvasState.touchEvent = 1;
        repaint();
    }
	
    public final void pointerReleased(int x, int y)
	{
        if(canvasState == null)
            return;
        canvasState.touchX = x;
        canvasState.touchY = y;
        canvasState.extra = x;
        canvasState.lastTouchY = y;
        // A release is event 2; over a cell it queues an insert in paint.
        canvasState.touchEvent = 2;
        repaint();
    }
	
    static
	{
        // Runs before any picker is built, so emojiCount and the shared canvasState are ready for
        // the constructor and the pointer callbacks.
        emojiCount = (byte)emojiNames.length;
        canvasState = new GameState();
    }
}
