/*
 * Keeps a stack of screen states and the shared UI data, and draws the common widgets. Each
 * GameState instance is one screen. push creates a new state whose parent is the current one, and
 * pop resets the top state's focus fields before returning to its parent. Static fields hold
 * shared input text, loaded images and the icon sheet cache, which loadImages and drawIcon fill.
 * The drawing helpers paint and also read the state's touchX, touchY and touchEvent. They consume
 * an event by setting touchEvent to 0, then change selection fields or pass a key code on through
 * Tribe.canvas.keyPressed or GameState2.pendingKey.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields describe one screen on the stack. Static fields are shared by every screen and
 * by the drawing helpers.
 */
public class GameState
{
 
	public boolean active = true;
	/**
	 * Screen kind code that several drawing helpers branch on. createState stores it cast to
	 * short, so 70000 is stored as 4464.
	 */
	public int action;
	/**
	 * Highlighted row in drawMenu, and the selected slot for side 0 of drawItemGrid.
	 */
	public int selectedIndex;
	/**
	 * First visible row of the side 0 item grid. Each frame it is clamped, moved by drags and
	 * replaced by the scrollbar's return value.
	 */
	public int scrollRowOffset;
	/**
	 * Despite the name, this is the first visible row of the side 1 item grid, handled exactly
	 * like scrollRowOffset.
	 */
	public int scrollColOffset;
	/**
	 * drawConfirmBox highlights the left button when this is -6 and the right button when it is
	 * -7. pop resets it to 0.
	 */
	public int pendingButton;
	/**
	 * In a horizontal list box (dir 1) this is the selected tab. In a vertical one (dir 0), 0
	 * focuses the tab column and 1 focuses the box.
	 */
	public int menuIndex;
	/**
	 * Selected tab in a vertical list box, and the selected slot for side 1 of drawItemGrid.
	 */
	public int listIndex;
	/**
	 * Which part has focus: the item grid side, or 0 and 1 for the tab row versus the box in
	 * drawListBox.
	 */
	public int activeList;
	/**
	 * Cleared to 0 whenever a tab is switched by touch and when the state is popped.
	 */
	public int touchState;
	/**
	 * touchX and touchY form the touch point that the helpers test as a 1x1 rectangle against
	 * their hit areas.
	 */
	public int touchX;
	public int touchY;
	/**
	 * Compared with touchY in drawItemGrid to pick the scroll direction of a drag.
	 */
	public int lastTouchY;
	public int extra;
	/**
	 * The helpers react to 1 and 2. In most widgets 1 moves the selection and 2 activates, and a
	 * handler sets it to 0 so that no later widget reacts to the same event.
	 */
	public int touchEvent;
	/**
	 * pop calls clearContents on this widget and drops the reference.
	 */
	public RichTextView widget;
	/**
	 * The state below this one. null marks the bottom of the stack, which pop never removes.
	 */
	public GameState parent;
	/**
	 * drawListBox expects an Object[] whose element 0 is the String[] of tab labels, or null for
	 * no tabs.
	 */
	public Object data;
	/**
	 * Index 0 labels the title button in drawTitledPanel, and 1 and 2 label the left and right
	 * buttons in drawConfirmBox. Each instance gets its own array.
	 */
	public String[] buttonLabels = { "查看", "确定", "返回" };
	/**
	 * Top of the state stack. push and pop replace it, and pop needs it to be non-null.
	 */
	public static GameState current;
	public static Item[] craftSlots;
	public static String[] names;
	public static int graphicsQuality;
	/**
	 * screenWidth and screenHeight default to 176x208. They centre menus, and a height of 240 or
	 * less makes drawListBox shorten tab labels.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static byte[] rawData;
	
	public static Vector pending;
	
	public static Vector list;
	
	/**
	 * These text fields all start as empty strings in the static block. clearPasswordInputs,
	 * clearMenuText and clearItemText reset groups of them back to empty.
	 */
	public static String infoText;
	
	public static String accountInput;
	
	public static String passwordInput;
	public static String phoneInput;
	public static String nicknameInput;
	public static String valueInput;
	public static String itemDesc;
	public static String itemName;
	public static String itemInfo;
	public static int[] itemIds;
	/**
	 * Written by drawItemGrid with the selected item's name and, for some actions, its unit price.
	 * Set to empty when the selection is past the last item.
	 */
	public static String tooltipText;
	public static String mailTitle;
	public static String mailBody;
	public static String itemTag;
	public static String dialogText;
	public static String dialogTitle;
	public static String postTitle;
	public static String postContent;
	public static String currentPasswordInput;
	public static String newPasswordInput;
	public static String repeatPasswordInput;
	public static boolean paused;
	public static boolean dirty;
	public static InputForm inputForm;
	public static Object lockObject;
	public static Object cachedObject;
	public static PlayerState musicPlayer;
	public static byte scrollSpeed;
	public static int chatChannel;
	public static int chatLineCount;
	public static ListEntry selectedPlayer;
	public static ExpressionPicker expressionPicker;
	public static boolean ready;
	public static byte[] saveBytes;
	public static Image bgImage;
	/**
	 * Frame pieces loaded from /bk/0.h to /bk/5.h. The panel, tab and frame helpers use indexes 0,
	 * 1, 2, 4 and 5.
	 */
	public static Image[] uiImages;
	public static Image bjnumImage;
	public static Image snumImage;
	public static Image taskImage;
	public static Image mtxkImage;
	public static Image mtxxImage;
	public static Image yzImage;
	public static Image levelImage;
	public static Image cmdLeftImage;
	public static Image cmdRightImage;
	public static Image recImage;
	public static Image krImage;
	public static Image levelNumImage;
	public static Image starImage;
	public static Image csImage;
	public static Image ktImage;
	public static Image loadImage;
	public static Image keyImage;
	public static Image battleImage;
	public static Image flagImage;
	public static Image timeImage;
	public static Image[] mapLoadImages;
	public static Image[] campImages;
	public static Image[] mapImages;
	public static Image arrImage;
	public static Image[] wingImages;
	public static Hashtable cacheTable;
	/**
	 * Icon sheets keyed by a Byte sheet index. loadImages stores sheet 9 in advance, and drawIcon
	 * loads the other sheets on first use.
	 */
	public static LruCache iconCache;
	/**
	 * craftRowKinds, craftRowSlots and craftRowLabels are allocated together with 11 entries each.
	 */
	public static int[] craftRowKinds;
	public static int[] craftRowSlots;
	public static String[] craftRowLabels;
	public static String[] cityNames;
	/**
	 * Slot last selected in drawItemGrid, shared by both sides. Later code in the same call reads
	 * it to place the blink frame and the tooltip.
	 */
	public static int selectedSlot;

	/**
	 * Gives every static field its starting value before any state is created. The four-entry
	 * cityNames array is built here too.
	 */
	static
	{
		craftSlots = new Item[6];
		names = new String[6];
		graphicsQuality = 2;
		screenWidth = 176;
		screenHeight = 208;
		pending = new Vector();
		list = new Vector();
		infoText = "";
		accountInput = "";
		passwordInput = "";
		phoneInput = "";
		nicknameInput = "";
		valueInput = "";
		itemDesc = "";
		itemName = "";
		itemInfo = "";
		tooltipText = "";
		mailTitle = "";
		mailBody = "";
		itemTag = "";
		dialogText = "";
		dialogTitle = "";
		postTitle = "";
		postContent = "";
		currentPasswordInput = "";
		newPasswordInput = "";
		repeatPasswordInput = "";
		// The input form is created here once and shared by all screens.
		inputForm = new InputForm();
		lockObject = null;
		cachedObject = null;
		musicPlayer = null;
		scrollSpeed = 2;
		chatLineCount = 1;
		selectedPlayer = null;
		expressionPicker = null;
		ready = false;
		saveBytes = null;
		bgImage = null;
		cacheTable = new Hashtable();
		iconCache = new LruCache();
		craftRowKinds = new int[11];
		craftRowSlots = new int[11];
		craftRowLabels = new String[11];
		cityNames = new String[] { "魔法学院", "帝都", "迪戈堡", "自由之都" };
	}

	/**
	 * Loads every fixed UI image through GameDraw.loadImage. All loads share one try block, so an
	 * exception stops the remaining loads and leaves those fields as they were.
	 */
	public static void loadImages()
	{
		try
		{
			expressionPicker = new ExpressionPicker();
			// Six pieces, read from the paths /bk/0.h through /bk/5.h.
			uiImages = new Image[6];
			for (int i = 0; i < uiImages.length; ++i)
			{
				uiImages[i] = GameDraw.loadImage("/bk/" + i + ".h");
			}

			Actor.deadIcon = GameDraw.loadImage("/dead.h");
			bjnumImage = GameDraw.loadImage("/bjnum.h");
			snumImage = GameDraw.loadImage("/snum.h");
			taskImage = GameDraw.loadImage("/task.h");
			yzImage = GameDraw.loadImage("/yz.h");
			levelImage = GameDraw.loadImage("/screen/lv.h");
			cmdLeftImage = GameDraw.loadImage("/screen/cmdL.h");
			cmdRightImage = GameDraw.loadImage("/screen/cmdR.h");
			recImage = GameDraw.loadImage("/screen/reck.h");
			levelNumImage = GameDraw.loadImage("/screen/lvnum.h");
			GameDraw.loadImage("/screen/cwk.h");
			GameDraw.loadImage("/screen/cwx.h");
			mtxkImage = GameDraw.loadImage("/screen/mtxk.h");
			mtxxImage = GameDraw.loadImage("/screen/mtxx.h");
			krImage = GameDraw.loadImage("/screen/kr.h");
			starImage = GameDraw.loadImage("/star.h");
			csImage = GameDraw.loadImage("/cs.h");
			ktImage = GameDraw.loadImage("/kt.h");
			loadImage = GameDraw.loadImage("/load.h");
			keyImage = GameDraw.loadImage("/key.h");
			battleImage = GameDraw.loadImage("/battle.h");
			flagImage = GameDraw.loadImage("/qizhi.h");
			timeImage = GameDraw.loadImage("/tm.h");
			arrImage = GameDraw.loadImage("/arr.h");

			// Byte key 9 is the same key drawIcon uses for ids 300 to 323, so that sheet is
			// already cached on its first draw.
			iconCache.put(new Byte((byte)9), GameDraw.loadImage("/icon/9.h"));
			int i;
			// File numbers start at 1, so the three entries come from /mapi/load1.h to
			// /mapi/load3.h.
			mapLoadImages = new Image[3];
			for (i = 0; i < mapLoadImages.length; ++i)
			{
				mapLoadImages[i] = GameDraw.loadImage("/mapi/load" + (i + 1) + ".h");
			}

			campImages = new Image[3];
			for (i = 0; i < campImages.length; ++i)
			{
				campImages[i] = GameDraw.loadImage("/camp" + (i + 1) + ".h");
			}

			// Nine map images from /mapi/1.h to /mapi/9.h. They share a folder with the load
			// images but have plain numeric names.
			mapImages = new Image[9];
			for (i = 0; i < mapImages.length; ++i)
			{
				mapImages[i] = GameDraw.loadImage("/mapi/" + (i + 1) + ".h");
			}
			wingImages = new Image[5];
			for (i = 0; i < wingImages.length; ++i)
			{
				wingImages[i] = GameDraw.loadImage("/wing/" + (i + 1) + ".h");
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Builds a state linked to parent without changing current. push is the caller that makes it
	 * the top. All the other int fields start at 0.
	 */
	public static synchronized GameState createState(GameState parent, Object data, int action)
	{
		GameState state;
		(state = new GameState()).parent = parent;
		state.data = data;
		state.action = (short)action;
		return state;
	}

	/**
	 * Returns to the parent screen. The focus fields are reset on the state being left, while the
	 * parent keeps its own values, so the previous screen comes back with its selection intact.
	 */
	public static void pop()
	{
		// The bottom state is never removed. In that case nothing is reset and the widget is kept.
		if (current.parent == null)
		{
			return;
		}
		if (current.widget != null)
		{
			current.widget.clearContents();
			current.widget = null;
		}
		current.menuIndex = 0;
		current.listIndex = 0;
		current.activeList = 0;
		current.touchState = 0;
		current.pendingButton = 0;
		current = current.parent;
	}

	/**
	 * The new state's parent is the old current, so a later pop goes back to it.
	 */
	public static void push(Object data, int action)
	{
		current = createState(current, data, action);
	}

	public static void clearPasswordInputs()
	{
		currentPasswordInput = "";
		newPasswordInput = "";
		repeatPasswordInput = "";
	}

	public static void clearMenuText()
	{
		mailTitle = "";
		mailBody = "";
		itemTag = "";
		dialogText = "";
		dialogTitle = "";
		// Also drops GameDraw.draftEntry, so menu and dialog text and those settings are cleared
		// together.
		GameDraw.draftEntry = null;
	}

	/**
	 * The widget's pointer is set to this state before painting, so one widget can be painted on
	 * behalf of different states.
	 */
	public static void paintWidget(Graphics graphics, GameState state, RichTextView widget, boolean fullRedraw)
	{
		widget.pointer = state;
		widget.paint(graphics, fullRedraw);
	}

	/**
	 * Each entry maps a key number to an Object[] holding a two-int array and a label. Keys 10,
	 * 12, 14, 16 and 18 are left out.
	 */
	public static void resetShortcutTable()
	{
		// Clearing first means keys removed here do not survive from an earlier call.
		GameState2.shortcutTable.clear();
		GameState2.shortcutTable.put(new Integer(1), new Object[] { new int[] { 164, 34 }, "包裹" });
		GameState2.shortcutTable.put(new Integer(2), new Object[] { new int[] { 165, 18 }, "任务" });
		GameState2.shortcutTable.put(new Integer(3), new Object[] { new int[] { 181, 112 }, "跟随" });
		GameState2.shortcutTable.put(new Integer(4), new Object[] { new int[] { 172, 21 }, "寻路" });
		// Keys 5 and 15 get identical pairs and labels, and so do keys 9 and 19.
		GameState2.shortcutTable.put(new Integer(5), new Object[] { new int[] { 178, 102 }, "采集" });
		GameState2.shortcutTable.put(new Integer(6), new Object[] { new int[] { 177, 101 }, "喂食" });
		GameState2.shortcutTable.put(new Integer(7), new Object[] { new int[] { 173, 53 }, "附近" });
		GameState2.shortcutTable.put(new Integer(8), new Object[] { new int[] { 168, 54 }, "好友" });
		GameState2.shortcutTable.put(new Integer(9), new Object[] { new int[] { 182, 111 }, "选择目标" });

		GameState2.shortcutTable.put(new Integer(11), new Object[] { new int[] { 167, 25 }, "邮寄" });
		GameState2.shortcutTable.put(new Integer(13), new Object[] { new int[] { 171, 24 }, "地图" });
		GameState2.shortcutTable.put(new Integer(15), new Object[] { new int[] { 178, 102 }, "采集" });

		GameState2.shortcutTable.put(new Integer(17), new Object[] { new int[] { 183, 27 }, "聊天" });

		GameState2.shortcutTable.put(new Integer(19), new Object[] { new int[] { 182, 111 }, "选择目标" });
	}

	public static void buildSkillTable()
	{
		// The table is rebuilt from skillList on each call. For example, typeId 116 goes to key 8
		// and 119 to key 12. Keys 2 to 6 and 10 are never filled here.
		GameState2.skillTable.clear();
		for (int i = 0; i < GameState2.skillList.size(); ++i)
		{
			UnitInfo info;
			// typeId 0 maps to key 1, 115-117 map to keys 7-9, and 118-119 map to keys 11-12. All
			// other types are skipped. When two skills share a key, the later one in skillList wins.
			if ((info = (UnitInfo)GameState2.skillList.elementAt(i)).typeId == 0)
			{
				GameState2.skillTable.put(new Integer(1), info);
			}
			else if ((info.typeId >= 115) && (info.typeId <= 117))
			{
				GameState2.skillTable.put(new Integer(7 + info.typeId - 115), info);
			}
			else if ((info.typeId == 118) || (info.typeId == 119))
			{
				GameState2.skillTable.put(new Integer(11 + info.typeId - 118), info);
			}
		}
	}

	/**
	 * Draws the 18x18 tile for iconId. The id is first mapped to a sheet and a position inside it.
	 * A non-null target sends the draw through GameDraw.drawImageInPanel, and null uses
	 * GameDraw.drawTransformedImage.
	 */
	public static void drawIcon(Graphics graphics, int iconId, int x, int y, RichTextView target)
	{
		int tilesPerRow = 0;
		int sheet = 0;
		int firstId = 0;
		Image image;
		// Every value below 256, negatives included, keeps only its low 8 bits. So -100 becomes
		// 156 and is drawn from sheet 7, while 0 to 255 are unchanged.
		if (iconId < 0x100)
			iconId = 0xFF & iconId;
		// Each range maps to one icon sheet. tilesPerRow is the number of 18px tiles per sheet row,
		// sheet is the sheet index (also its file "/icon/<sheet>.h" and its cache key), and firstId
		// is the first id on that sheet. Ids 0, 54-61, 184 and 213-299 fall through to the final
		// check and draw nothing.
		if ((iconId >= 1) && (iconId <= 13))
		{
			tilesPerRow = 13;
			sheet = 0;
			firstId = 1;
		}
		else if ((iconId >= 14) && (iconId <= 26))
		{
			tilesPerRow = 13;
			sheet = 1;
			firstId = 14;
		}
		else if ((iconId >= 27) && (iconId <= 40))
		{
			tilesPerRow = 14;
			sheet = 2;
			firstId = 27;
		}
		else if ((iconId >= 41) && (iconId <= 53))
		{
			tilesPerRow = 13;
			sheet = 3;
			firstId = 41;
		}
		else if ((iconId >= 62) && (iconId <= 117))
		{
			tilesPerRow = 8;
			sheet = 4;
			firstId = 62;
		}
		else if ((iconId >= 118) && (iconId <= 133))
		{
			tilesPerRow = 8;
			sheet = 5;
			firstId = 118;
		}
		else if ((iconId >= 134) && (iconId <= 151))
		{
			tilesPerRow = 6;
			sheet = 6;
			firstId = 134;
		}
		else if ((iconId >= 152) && (iconId <= 163))
		{
			tilesPerRow = 6;
			sheet = 7;
			firstId = 152;
		}
		else if ((iconId >= 164) && (iconId <= 183))
		{
			tilesPerRow = 7;
			sheet = 8;
			firstId = 164;
		}
		else if ((iconId >= 185) && (iconId <= 208))
		{
			tilesPerRow = 6;
			sheet = 10;
			firstId = 185;
		}
		else if ((iconId >= 209) && (iconId <= 212))
		{
			tilesPerRow = 4;
			sheet = 11;
			firstId = 209;
		}
		else
		{
			// Ids 300 to 323 use sheet 9. Any id above 212 outside that range returns without
			// drawing.
			if ((iconId < 300) || (iconId > 323))
				return;
			tilesPerRow = 6;
			sheet = 9;
			firstId = 300;
		}
		// Each sheet is read from "/icon/<sheet>.h" once and then reused through iconCache.
		if ((image = (Image)iconCache.get(new Byte((byte)sheet))) == null)
		{
			image = GameDraw.loadImage("/icon/" + sheet + ".h");
			iconCache.put(new Byte((byte)sheet), image);
		}
		// With no image available, nothing is drawn.
		if (image == null)
			return;
		if (target == null)
		{
			// Tile origin example: id 30 is on sheet 2 (14 per row, firstId 27), so offset 3 gives
			// source x 54, y 0. Id 100 is on sheet 4 (8 per row, firstId 62), so offset 38 gives source
			// x 108, y 72.
			GameDraw.drawTransformedImage(graphics, image, x, y, 18 * ((iconId - firstId) % tilesPerRow), 18 * ((iconId - firstId) / tilesPerRow), 18, 18, 0);
		}
		else
			GameDraw.drawImageInPanel(graphics, image, x, y, 18 * ((iconId - firstId) % tilesPerRow), 18 * ((iconId - firstId) / tilesPerRow), 18, 18, 0, target);
	}

	public static void clearItemText()
	{
		itemDesc = "";
		itemName = "";
		itemInfo = "";
		rawData = null;
		itemIds = null;
	}

	/**
	 * Draws a dashed horizontal line made of count dashes. Each dash fills its step minus a 2px
	 * gap, and the last dash runs to the end. With width 100 and count 3, step is 33 and the
	 * dashes cover offsets 0-31, 33-64 and 66-99. count must be positive, or the division throws.
	 */
	public static void drawHLines(Graphics graphics, int x, int y, int width, int count)
	{
		int step = width / count;
		for (int dash = 0; dash < count; dash++)
		{
			int dashStart = x + step * dash;
			int dashEnd = dashStart + step - 2;
			if (dash == count - 1)
				dashEnd = x + width - 1; graphics.drawLine(dashStart, y, dashEnd, y);
		}
	}

	/**
	 * The vertical twin of drawHLines: the same dash split, applied along y.
	 */
	public static void drawVLines(Graphics graphics, int x, int y, int height, int count)
	{
		int step = height / count;
		for (int dash = 0; dash < count; ++dash)
		{
			int dashStart = y + step * dash;
			int dashEnd = dashStart + step - 2;
			if (dash == count - 1)
				dashEnd = y + height - 1; graphics.drawLine(x, dashStart, x, dashEnd);
		}
	}

	/**
	 * Draws a panel whose top and bottom edges have 1px gaps at x+7 and x+w-7, and whose sides are
	 * split into three dashes. A lighter inner outline follows. A selected panel is filled with
	 * the border colour and an unselected one with a lighter fill.
	 */
	public static void drawPanel(Graphics graphics, int x, int y, int w, int h, boolean selected)
	{
		graphics.setColor(6306903);
		graphics.drawLine(x + 1, y, x + 6, y);
		graphics.drawLine(x + 1, y + h - 1, x + 6, y + h - 1);
		graphics.drawLine(x + w - 6, y, x + w - 1, y);
		graphics.drawLine(x + w - 6, y + h - 1, x + w - 1, y + h - 1);
		graphics.drawLine(x + 8, y, x + w - 8, y);
		graphics.drawLine(x + 8, y + h - 1, x + w - 8, y + h - 1);
		drawVLines(graphics, x, y + 1, h - 2, 3);
		drawVLines(graphics, x + w - 1, y + 1, h - 2, 3);
		graphics.setColor(16049627);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
		int fillColor;
		if (selected)
			fillColor = 6306903;
		else
			fillColor = 11770529;
		graphics.setColor(fillColor);
		graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
	}

	/**
	 * Draws a filled button with a dark outer layer, a light body and an inset outline. Selection
	 * adds a rounded highlight inset 4px.
	 */
	public static void drawButton(Graphics graphics, int x, int y, int w, int h, boolean selected)
	{
		graphics.setColor(5516108);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(16571312);
		graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
		graphics.setColor(9859966);
		graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
		if (selected)
		{
			graphics.setColor(13349041);
			graphics.fillRoundRect(x + 4, y + 4, w - 8, h - 8, 5, 5);
		}
	}

	/**
	 * Draws a centred vertical menu of labels and handles taps on it. enabled[row] below 0 gives a
	 * row the greyed text colour in style 0, and enabled needs at least as many entries as labels.
	 */
	public static void drawMenu(Graphics graphics, GameState state, String[] labels, int[] enabled, int style)
	{
		int menuWidth = 110;
		// The width starts at 110 and grows when a label leaves less than 10px: a 105px label
		// gives 125.
		for (int k = 0; k < labels.length; ++k)
		{
			if (GameDraw.font.stringWidth(labels[k]) >= menuWidth - 10)
			{
				menuWidth = GameDraw.font.stringWidth(labels[k]) + 20;
			}
		}
		int x;
		int y;
		x = (screenWidth - menuWidth) / 2;
		// Centring uses the full lineHeight per row, but rows are stepped by lineHeight - 1, so
		// adjacent buttons overlap by 1px.
		y = (screenHeight - GameDraw.lineHeight * labels.length) / 2;
		for (int row = 0; row < labels.length; ++row)
		{
			int rowY;
			int textX;
			int textY;
			rowY = y + (GameDraw.lineHeight - 1) * row;
			textX = x + (menuWidth - GameDraw.font.stringWidth(labels[row])) / 2;
			textY = rowY + 4;
			// On a row, event 1 moves selectedIndex to it and event 2 sets GameState2.pendingKey
			// to -5. Either one consumes the event.
			if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x, rowY, menuWidth, GameDraw.lineHeight))
			{
				if (state.touchEvent == 1)
				{
					state.touchEvent = 0;
					state.selectedIndex = row;
				} else if (state.touchEvent == 2) {
					state.touchEvent = 0;
					GameState2.pendingKey = -5;
				}
			}
			// Style 0 draws a button and colours the text by enabled[row]. Other styles draw a
			// panel and give the selected row shadowed text, where continue skips the plain
			// drawString.
			if (style == 0) {
				int color;
				drawButton(graphics, x, rowY, menuWidth, GameDraw.lineHeight, row == state.selectedIndex);
				if (enabled[row] >= 0)
				{ color = 6306903; } else{
				color = 8759700; }
				graphics.setColor(color);
			} else {
				drawPanel(graphics, x, rowY, menuWidth, GameDraw.lineHeight, row == state.selectedIndex);
				if (row == state.selectedIndex)
				{
					GameDraw.drawShadowedString(graphics, labels[row], textX, textY, 0, 16777215, 0);
					continue;
				}
				graphics.setColor(16777215);
			}
			graphics.drawString(labels[row], textX, textY, 0);
		}
		// An unconsumed event 2 outside the tested area sets pendingKey to -7. The area is 110px
		// wide and lineHeight - 1 tall per row.
		if ((!GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x, y, 110, (GameDraw.lineHeight - 1) * labels.length)) && (state.touchEvent == 2)) {
			state.touchEvent = 0;
			GameState2.pendingKey = -7;
		}
	}

	/**
	 * Draws a filled window with the 5x6 corner piece of uiImages[2] at each corner, using
	 * transforms 0, 4, 5 and 2. Dark edges run between the corners, with lighter lines just inside
	 * them.
	 */
	public static void drawWindowFrame(Graphics graphics, int x, int y, int w, int h)
	{
		graphics.setColor(6306903);
		graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
		graphics.drawImage(uiImages[2], x, y, 0);
		GameDraw.drawTransformedImage(graphics, uiImages[2], x + w - 5, y, 0, 0, 5, 6, 4);
		GameDraw.drawTransformedImage(graphics, uiImages[2], x, y + h - 6, 0, 0, 5, 6, 5);
		GameDraw.drawTransformedImage(graphics, uiImages[2], x + w - 5, y + h - 6, 0, 0, 5, 6, 2);
		graphics.drawLine(x + 5, y, x + w - 6, y);
		graphics.drawLine(x + 5, y + h - 1, x + w - 6, y + h - 1);
		graphics.drawLine(x, y + 6, x, y + h - 7);
		graphics.drawLine(x + w - 1, y + 6, x + w - 1, y + h - 7);
		graphics.setColor(16049627);
		graphics.drawLine(x + 5, y + 1, x + w - 6, y + 1);
		graphics.drawLine(x + 5, y + h - 2, x + w - 6, y + h - 2);
		graphics.drawLine(x + 1, y + 6, x + 1, y + h - 7);
		graphics.drawLine(x + w - 2, y + 6, x + w - 2, y + h - 7);
	}

	/**
	 * Draws a box with three nested outlines. Type 0 adds 12x11 corner pieces at the top-left and
	 * bottom-right, type 1 adds them at all four corners, and other types add none.
	 */
	public static void drawTab(Graphics graphics, int x, int y, int w, int h, int type)
	{
		graphics.setColor(16049627);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(7031905);
		graphics.drawRect(x, y, w, h);
		graphics.setColor(15912614);
		graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
		graphics.setColor(10321798);
		graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
		if ((type == 0) || (type == 1))
		{
			graphics.drawImage(uiImages[0], x, y, 0);
			GameDraw.drawTransformedImage(graphics, uiImages[0], x + w - 11, y + h - 10, 0, 0, 12, 11, 2);
		}
		if (type == 1)
		{
			GameDraw.drawTransformedImage(graphics, uiImages[0], x + w - 11, y, 0, 0, 12, 11, 4);
			GameDraw.drawTransformedImage(graphics, uiImages[0], x, y + h - 11, 0, 0, 12, 11, 3);
		}
	}

	/**
	 * Draws a rounded box whose fill colour depends on style: 1 to 4 replace colors[0], and any
	 * other style keeps the default. Three nested outlines follow.
	 */
	public static void drawRoundBox(Graphics graphics, int x, int y, int w, int h, int style, boolean showLines)
	{
		int[] colors = { 16443316, 5516108, 15912614, 10321798 };
		if (style == 1)
		{
			colors[0] = 10321798;
		} else if (style == 2) {
			colors[0] = 10244450;
		} else if (style == 3) {
			colors[0] = 6125957;
		} else if (style == 4)
			colors[0] = 16049627;
		graphics.setColor(colors[0]);
		graphics.fillRoundRect(x, y, w, h, 10, 10);
		graphics.setColor(colors[1]);
		graphics.drawRoundRect(x, y, w, h, 10, 10);
		graphics.setColor(colors[2]);
		graphics.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 10, 10);
		graphics.setColor(colors[3]);
		graphics.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 10, 10);
		if (showLines)
		{
			// Ruled lines are drawn one per RichTextView.lineHeight. With h 70 and lineHeight 15,
			// lineCount is 4 and the lines fall at y+20, 35, 50 and 65.
			int lineCount = (h - 10) / RichTextView.lineHeight;
			graphics.setColor(9859966);
			for (int line = 0; line < lineCount; ++line)
				drawHLines(graphics, x + 5, y + 5 + (line + 1) * RichTextView.lineHeight, w - 10, (w - 10) / 4);
		}
	}

	// dir 0 stacks the tabs vertically left of the box, dir 1 lays them out horizontally above it
	public static void drawListBox(Graphics graphics, GameState state, int x, int y, int w, int h, int dir, boolean showLines)
	{
		String[] labels;
		// A null label array draws no tabs and instead grows the box over the tab area.
		if ((labels = (String[])((Object[])state.data)[0]) != null)
		{
			if (dir == 0)
			{
				int layoutMode = 0;
				int totalHeight = 0;
				int tallestTab = 0;
				int tabX;
				int tabY;
				int tabWidth;
				int tabHeight = 0;
				for (int k = 0; k < labels.length; ++k)
				{
					// On screens 240px tall or less, each label is cut to its first two characters
					// inside the shared data array. The cut therefore persists, and every label
					// needs at least two characters.
					if (screenHeight <= 240)
					{
						labels[k] = labels[k].substring(0, 2);
					}
					// A tab is (fontHeight - 4) per character plus 8 tall. With fontHeight 16, a
					// two-character label gives 32.
					tallestTab = (tallestTab > (GameDraw.fontHeight - 4) * labels[k].length() + 8) ? tallestTab : (GameDraw.fontHeight - 4) * labels[k].length() + 8;
					totalHeight += (GameDraw.fontHeight - 4) * labels[k].length() + 8;
				}
				// Mode 0 shows full vertical labels. Mode 1 applies when they do not fit in h, and
				// draws one character per unselected tab. Mode 2 applies when even that overflows,
				// and draws dots. With h 100, fontHeight 16 and four 32px tabs, the total of 128
				// exceeds 100, and 32 + 3*20 = 92 fits, so mode 1 is used.
				if (totalHeight > h)
				{
					layoutMode = 1;
					if (tallestTab + (labels.length - 1) * (GameDraw.fontHeight - 4 + 8) > h) {
						layoutMode = 2;
					}
				}

				tabY = y;
				for (int m = 0; m < labels.length; ++m)
				{
					// Tabs hang to the left of x. Unselected tabs are moved 3px right so the
					// selected one sticks out.
					tabX = x - (tabWidth = GameDraw.cjkCharWidth + 8);
					if (m != state.listIndex)
					{
						tabX += 3;
						if (layoutMode == 0)
						{
							drawRoundBox(graphics, tabX, tabY, tabWidth, tabHeight = (GameDraw.fontHeight - 4) * labels[m].length() + 8, 1, false);
							GameDraw.drawVerticalText(graphics, labels[m], tabX + 4, tabY + 2, 6306903);
							if ((GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, tabX, tabY, tabWidth, tabHeight)) && (state.touchEvent == 2)) {
								state.touchEvent = 0;
								state.activeList = 0;
								state.menuIndex = 0;
								state.listIndex = m;
								state.touchState = 0;
								// After a tap the loop stops, so the tabs below are not drawn in
								// this frame.
								break;
							}
						} else if (layoutMode == 1) {
							tabHeight = GameDraw.fontHeight - 4 + 8;
							drawRoundBox(graphics, tabX, tabY, tabWidth, tabHeight, 1, false);
							graphics.setColor(6306903);
							graphics.drawChar(labels[m].charAt(0), tabX + 4, tabY + 4, 0);
							if ((GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, tabX, tabY, tabWidth, tabHeight)) && (state.touchEvent == 2)) {
								state.touchEvent = 0;
								state.activeList = 0;
								state.menuIndex = 0;
								state.listIndex = m;
								state.touchState = 0;
								break;
							}
						} else if (layoutMode == 2) {
							graphics.setColor(6306903);
							// Arguments evaluate left to right. The x centring therefore uses the
							// tab width from before tabWidth is set to 8 in the next argument.
							// tabHeight becomes 8, so the following dot starts 8px lower.
							graphics.fillArc(tabX + (tabWidth - (tabHeight = 8)) / 2 - 4, tabY, tabWidth = 8, tabHeight, 0, 360);
						}
					} else {
						// The selected tab is always drawn in full with box style 0, whatever the
						// layout mode.
						drawRoundBox(graphics, tabX, tabY, tabWidth, tabHeight = (GameDraw.fontHeight - 4) * labels[m].length() + 8, 0, false);
						GameDraw.drawVerticalText(graphics, labels[m], tabX + 4, tabY + 2, 6306903);
						if ((state.activeList == 0) && (state.menuIndex == 0)) {
							GameDraw.drawBlinkFrame(graphics, tabX, tabY, tabWidth, tabHeight, true);
						}
						if ((GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, tabX, tabY, tabWidth, tabHeight)) && (state.touchEvent == 2)) {
							state.touchEvent = 0;
							state.activeList = 0;
							state.menuIndex = 0;
							// Tapping the tab that is already selected moves to the next one,
							// wrapped by GameDraw.wrapIndex.
							state.listIndex += 1;
							state.listIndex = GameDraw.wrapIndex(state.listIndex, labels.length);
							state.touchState = 0;
							break;
						}
					}
					// Advances by the height just used: the full tab, a one-character tab, or 8
					// for a dot.
					tabY += tabHeight;
				}
			} else if (dir == 1) {
				// Horizontal tabs sit fontHeight + 4 above y, and menuIndex is the selected tab.
				// With w 150, four 48px tabs and cjkCharWidth 12, the total of 192 overflows and
				// 48 + 3*20 = 108 fits, so mode 1 is used.
				int layoutMode = 0;
				int totalWidth = 0;
				int widestTab = 0;
				int k;
				int m;
				int tabX;
				int tabY;
				int tabWidth;
				int tabHeight;
				for (k = 0; k < labels.length; ++k)
				{
					widestTab = (widestTab > GameDraw.font.stringWidth(labels[k]) + 8) ? widestTab : GameDraw.font.stringWidth(labels[k]) + 8;
					totalWidth += GameDraw.font.stringWidth(labels[k]) + 8;
				}
				if (totalWidth > w)
				{
					layoutMode = 1;
					if (widestTab + (labels.length - 1) * (GameDraw.cjkCharWidth + 8) > w) {
						layoutMode = 2;
					}
				}

				tabX = x + 5;
				for (m = 0; m < labels.length; ++m)
				{
					tabWidth = GameDraw.font.stringWidth(labels[m]) + 8;
					tabY = y - (tabHeight = GameDraw.fontHeight + 4);
					if (m != state.menuIndex)
					{
						if (layoutMode == 0)
						{
							drawRoundBox(graphics, tabX, tabY, tabWidth, tabHeight, 1, false);
							graphics.setColor(6306903);
							graphics.drawString(labels[m], tabX + 4, tabY + 2, 0);
							if ((GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, tabX, tabY, tabWidth, tabHeight)) && (state.touchEvent == 2)) {
								state.touchEvent = 0;
								state.activeList = 0;
								state.menuIndex = m;
								state.touchState = 0;
								break;
							}
						} else if (layoutMode == 1) {
							tabWidth = GameDraw.cjkCharWidth + 8;
							drawRoundBox(graphics, tabX, tabY, tabWidth, tabHeight, 1, false);
							graphics.setColor(6306903);
							graphics.drawChar(labels[m].charAt(0), tabX + 4, tabY + 2, 0);
							if ((GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, tabX, tabY, tabWidth, tabHeight)) && (state.touchEvent == 2)) {
								state.touchEvent = 0;
								state.activeList = 0;
								state.menuIndex = m;
								state.touchState = 0;
								break;
							}
						} else if (layoutMode == 2) {
							graphics.setColor(6306903);
							// Same ordering as in the vertical layout: the y centring uses the tab
							// height from before tabHeight is set to 8, and tabWidth is already 8,
							// so the next dot starts 8px to the right.
							graphics.fillArc(tabX, tabY + (tabHeight - (tabWidth = 8)) / 2 - 4, tabWidth, tabHeight = 8, 0, 360);
						}
					} else {
						drawRoundBox(graphics, tabX, tabY, tabWidth, tabHeight, 0, false);
						graphics.setColor(6306903);
						graphics.drawString(labels[m], tabX + 4, tabY + 2, 0);
						// The blink frame needs only activeList 0 here, because menuIndex is the
						// tab rather than a focus flag.
						if (state.activeList == 0) {
							GameDraw.drawBlinkFrame(graphics, tabX, tabY, tabWidth, tabHeight, true);
						}
						if ((GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, tabX, tabY, tabWidth, tabHeight)) && (state.touchEvent == 2)) {
							state.touchEvent = 0;
							state.activeList = 0;
							state.menuIndex += 1;
							state.menuIndex = GameDraw.wrapIndex(state.menuIndex, labels.length);
							state.touchState = 0;
							break;
						}
					}
					tabX += tabWidth;
				}
			}
		} else if (dir == 0) {
			// Without tabs, the vertical layout widens the box 20px to the left, and the
			// horizontal layout raises it by fontHeight + 8.
			x -= 20;
			w += 20;
		} else {
			y -= GameDraw.fontHeight + 8;
			h += GameDraw.fontHeight + 8;
		}

		int boxStyle = 0;
		if ((state.action == 48) || (state.action == 52)) {
			boxStyle = 4;
		}
		// An event 2 inside the box is ignored for the listed actions and left unconsumed. Action
		// 25 focuses the box through activeList 1 without consuming. Any other action consumes it
		// and sets menuIndex 1.
		if ((GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x, y, w, h)) && (state.touchEvent == 2)) {
			if ((state.action == 43) || (state.action == 103) || (state.action == 26) || (state.action == 52) || (state.action == 48) || (state.action == 42)){
				;
			} else if (state.action == 25) {
				state.activeList = 1;
			} else {
				state.touchEvent = 0;
				state.activeList = 0;
				state.menuIndex = 1;
			}
		}
		drawRoundBox(graphics, x, y, w, h, boxStyle, showLines);
		// For these actions, a focused box gets no blink frame.
		if (((state.action == 48) || (state.action == 26) || (state.action == 42) || (state.action == 52)) && (state.activeList == 0) && (state.menuIndex == 1))
		{
			return;
		}
		if ((((state.activeList == 0) && (dir == 0) && (state.menuIndex == 1)) || ((dir == 1) && (state.activeList == 1))))
			GameDraw.drawBlinkFrame(graphics, x, y, w, h, true);
		return;
	}

	/**
	 * Fills the screen inset by 3px and then paints a rounded band of the given height across the
	 * top.
	 */
	public static void drawHeader(Graphics graphics, int height)
	{
		graphics.setColor(14404288);
		graphics.fillRect(3, 3, screenWidth - 6, screenHeight - 6);
		graphics.setColor(16049627);
		graphics.fillRoundRect(3, 3, screenWidth - 6, height, 5, 5);
	}

	public static void drawScrollPanel(Graphics graphics, GameState state, int x, int y, int w, int h)
	{
		drawConfirmBox(graphics, state, x, y, w, h, true);
		graphics.setColor(14404288);
		graphics.fillRect(x + 9, y + 10 + GameDraw.lineHeight - 2, w - 19, 2);

		int pageHeight = h - 25 - GameDraw.lineHeight * 2;
		graphics.setColor(16443316);
		graphics.fillRect(x + 3, y + 15 + GameDraw.lineHeight, w - 6, pageHeight);

		int lineCount = pageHeight / RichTextView.lineHeight;
		graphics.setColor(10321798);
		int lineOffset = 0;
		// Action 27 moves the rules 4px lower.
		if (state.action == 27) {
			lineOffset = 4;
		}
		for (int line = 1; line < lineCount; ++line) {
			drawHLines(graphics, 10, 15 + GameDraw.lineHeight + line * RichTextView.lineHeight + lineOffset, w - 20, (w - 20) / 8);
		}
	}

	/**
	 * Draws a framed panel with a title bar from layered lines and uiImages corner pieces. Unless
	 * action is 27, it also draws a centred title button labelled buttonLabels[0] and turns taps
	 * near the two ends of the title row into commands.
	 */
	public static void drawTitledPanel(Graphics graphics, GameState state, int x, int y, int w, int h, boolean filled, int style)
	{
		if (filled) {
			graphics.setColor(16049627);
			graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
		}
		int fontHeight = GameDraw.fontHeight;
		int lineHeight = GameDraw.lineHeight;

		graphics.setColor(11902880);
		graphics.fillRect(x + 9, y + 7, w - 18, lineHeight);

		graphics.setColor(5318469);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.drawLine(x + 7, y + 12, x + 7, y + lineHeight + 2);
		graphics.drawLine(x + w - 8, y + 12, x + w - 8, y + lineHeight + 2);
		graphics.drawLine(x + 19, y + 4, x + w - 19, y + 4);
		graphics.drawLine(x + 13, y + lineHeight + 7, x + w - 14, y + lineHeight + 7);

		graphics.setColor(10321798);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);

		graphics.setColor(15912614);
		graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
		graphics.drawLine(x + 8, y + 13, x + 8, y + lineHeight + 2);
		graphics.drawLine(x + w - 9, y + 13, x + w - 9, y + lineHeight + 2);
		graphics.drawLine(x + 19, y + 5, x + w - 19, y + 5);
		graphics.drawLine(x + 13, y + lineHeight + 6, x + w - 14, y + lineHeight + 6);

		graphics.setColor(10321798);
		graphics.drawLine(x + 9, y + 14, x + 9, y + lineHeight - 2);
		graphics.drawLine(x + w - 10, y + 14, x + w - 10, y + lineHeight - 2);
		graphics.drawLine(x + 19, y + 6, x + w - 19, y + 6);
		graphics.drawLine(x + 13, y + lineHeight + 5, x + w - 14, y + lineHeight + 5);
		graphics.drawImage(uiImages[0], x + 7, y + 4, 0);

		Image edgeImage;
		int edgeOffset;
		// Style 0 uses uiImages[1] at offset 3 with an 11x12 mirrored piece. Any other style uses
		// uiImages[5] at offset 7 with a 7x6 piece.
		if (style == 0){
			edgeImage = uiImages[1];
			edgeOffset = 3;
		}else{
			edgeImage = uiImages[5];
			edgeOffset = 7;
		}
		graphics.drawImage(edgeImage, x + edgeOffset, y + lineHeight + 2, 0);

		GameDraw.drawTransformedImage(graphics, uiImages[0], x + w - 19, y + 4, 0, 0, 12, 11, 4);

		int edgeWidth, edgeHeight;
		Image mirroredEdge;
		if (style == 0)
		{
			mirroredEdge = uiImages[1];
			edgeWidth = 11;
			edgeHeight = 12;
		}
		else
		{
			mirroredEdge = uiImages[5];
			edgeWidth = 7;
			edgeHeight = 6;
		}

		GameDraw.drawTransformedImage(graphics, mirroredEdge, x + w - 14, y + lineHeight + 2, 0, 0, edgeWidth, edgeHeight, 4);
		if (state.action == 27)
			return;
		graphics.setColor(6306903);
		// The button is half the width, or the label width plus 4 when the label is wider.
		int buttonWidth = w / 2;
		if (GameDraw.font.stringWidth(state.buttonLabels[0]) > buttonWidth)
		{
			buttonWidth = GameDraw.font.stringWidth(state.buttonLabels[0]) + 4;
		}
		graphics.fillRoundRect(x + (w - buttonWidth) / 2, y + 8, buttonWidth, lineHeight - 4, 5, 5);
		GameDraw.drawShadowedString(graphics, state.buttonLabels[0], x + (w - GameDraw.font.stringWidth(state.buttonLabels[0])) / 2, y + 8 + (lineHeight - fontHeight) / 2, 0, 16443316, 0);

		graphics.drawImage(uiImages[4], x + 20, y + 8 + (lineHeight - uiImages[4].getHeight()) / 2, 0);
		GameDraw.drawTransformedImage(graphics, uiImages[4], x + w - 20 - uiImages[4].getWidth(), y + 8 + (lineHeight - uiImages[4].getHeight()) / 2, 0, 0, uiImages[4].getWidth(), uiImages[4].getHeight(), 4);

		// Event 2 in the left 60px of the title row sends command 82. Only when that misses, the
		// 60px area ending at x + screenWidth sends 81.
		if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x, y, 60, lineHeight + 8))
		{
			if (state.touchEvent == 2) {
				state.touchEvent = 0;
				ScreenPainter.handleCommand(state, 82);
			}
		}
		else if ((GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x + screenWidth - 60, y, 60, lineHeight + 8)) && (state.touchEvent == 2)) {
			state.touchEvent = 0;
			ScreenPainter.handleCommand(state, 81);
		}
	}

	/**
	 * Adds a bottom bar to a style 0 titled panel, with two equal buttons sized to the wider of
	 * labels 1 and 2 plus 8. With widths 30 and 36, each button is 44.
	 */
	public static void drawConfirmBox(Graphics graphics, GameState state, int x, int y, int w, int h, boolean filled)
	{
		drawTitledPanel(graphics, state, x, y, w, h, filled, 0);
		graphics.setColor(6306903);
		graphics.fillRect(x + 3, y + h - GameDraw.lineHeight - 3, w - 6, GameDraw.lineHeight);
		int buttonWidth = GameDraw.font.stringWidth(state.buttonLabels[1]);
		int rightLabelWidth = GameDraw.font.stringWidth(state.buttonLabels[2]);
		buttonWidth = (buttonWidth > rightLabelWidth ? buttonWidth : rightLabelWidth) + 8;
		int leftColor = 11770528;
		int rightColor = 11770528;
		// pendingButton -6 darkens the left button and -7 the right one. Any other value leaves
		// both light.
		if (state.pendingButton == -6)
		{
			leftColor = 8738925;
		}
		else
		{
			if(state.pendingButton == -7)
			{
				rightColor = 8738925;
			}
		}

		graphics.setColor(leftColor);
		graphics.fillRect(x + 6, y + h - GameDraw.lineHeight - 2, buttonWidth, GameDraw.lineHeight - 2);
		graphics.setColor(rightColor);

		graphics.fillRect(x + w - 6 - buttonWidth, y + h - GameDraw.lineHeight - 2, buttonWidth, GameDraw.lineHeight - 2);
		graphics.setColor(15912614);
		drawVLines(graphics, x + 4, y + h - GameDraw.lineHeight - 2, GameDraw.lineHeight - 2, 3);
		drawVLines(graphics, x + 7 + buttonWidth, y + h - GameDraw.lineHeight - 2, GameDraw.lineHeight - 2, 3);
		graphics.drawLine(x + 6, y + h - 5, x + 6 + buttonWidth - 1, y + h - 5);
		drawVLines(graphics, x + w - 8 - buttonWidth, y + h - GameDraw.lineHeight - 2, GameDraw.lineHeight - 2, 3);
		drawVLines(graphics, x + w - 5, y + h - GameDraw.lineHeight - 2, GameDraw.lineHeight - 2, 3);
		graphics.drawLine(x + w - 6 - buttonWidth, y + h - 5, x + w - 7, y + h - 5);

		graphics.setColor(8739693);
		// Four rows of dashes fill the gap between the buttons. Two start at the top of the bar
		// 2px apart, and two sit at y+h-8 and y+h-6. The dashes are 6px long with 2px gaps.
		for (int band = 0; band < 4; ++band)
		{
			int dashX = x + 10 + buttonWidth;
			int dashY = y + h - GameDraw.lineHeight - 1 + band * 2;
			if (band >= 2)
			{
				dashY = y + h - 8 + (band - 2) * 2;
			}
			graphics.drawLine(dashX, dashY, dashX + 5, dashY);
			graphics.drawLine(dashX + 8, dashY, dashX + 13, dashY);
			graphics.drawLine(dashX + 16, dashY, dashX + 21, dashY);
			graphics.drawLine(dashX + 24, dashY, x + w - 34 - buttonWidth, dashY);
			int rightDashX = x + w - 10 - buttonWidth;
			graphics.drawLine(rightDashX, dashY, rightDashX - 5, dashY);
			graphics.drawLine(rightDashX - 8, dashY, rightDashX - 13, dashY);
			graphics.drawLine(rightDashX - 16, dashY, rightDashX - 21, dashY);
		}
		GameDraw.drawShadowedString(graphics, state.buttonLabels[1], x + 6 + (buttonWidth - GameDraw.font.stringWidth(state.buttonLabels[1])) / 2, y + h - GameDraw.lineHeight + 2, 0, 16443316, 0);
		GameDraw.drawShadowedString(graphics, state.buttonLabels[2], x + w - 6 - buttonWidth + (buttonWidth - GameDraw.font.stringWidth(state.buttonLabels[2])) / 2, y + h - GameDraw.lineHeight + 2, 0, 16443316, 0);

		// A tap on a button is replayed as keyPressed(-6) for the left one or -7 for the right
		// one, so touch follows the same path as keys.
		if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x, y + h - GameDraw.lineHeight - 2, buttonWidth + 6, GameDraw.lineHeight))
		{
			if (state.touchEvent == 2) {
				state.touchEvent = 0;
				Tribe.canvas.keyPressed(-6);
			}
		}
		else if ((GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x + w - 6 - buttonWidth, y + h - GameDraw.lineHeight - 2, buttonWidth + 6, GameDraw.lineHeight)) && (state.touchEvent == 2)) {
			state.touchEvent = 0;
			Tribe.canvas.keyPressed(-7);
		}
	}

	/**
	 * Draws the item Vector, whose entries are Envelopes, as a grid of 24px cells and handles
	 * selection, drag scrolling and tooltips. side picks which fields are used: 0 uses
	 * selectedIndex and scrollRowOffset, 1 uses listIndex and scrollColOffset.
	 */
	public static void drawItemGrid(Graphics graphics, Vector items, GameState state, int x, int y, int cols, int rows, int slotCount, int side)
	{
		int itemCount;
		// slotCount comes in as the minimum number of slots shown. It is raised to the item
		// count, so every item gets a slot.
		if ((itemCount = items.size()) > slotCount) {
			slotCount = itemCount;
		}
		// Rows are rounded up, so 13 slots in 5 columns make 3 rows.
		int totalRows = slotCount / cols;
		if (slotCount % cols > 0) {
			totalRows += 1;
		}
		int visibleRows = totalRows;
		if (totalRows > rows) {
			visibleRows = rows;
		}
		// rowRange[0] is the first row shown and rowRange[1] is the row where item drawing stops.
		// An unfocused side shows rows from 0.
		int[] rowRange = { 0, visibleRows };
		int selectedCol = 0;
		int selectedRow = 0;

		// Event 1 in the grid band gives focus to this side without consuming the event.
		if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x, y, x + GameDraw.screenWidth, y + 24 * rows) && (state.touchEvent == 1)) {
			state.activeList = side;
		}
		int scrollRow;
		if (side == 0) {
			// The scroll row is clamped against totalRows before it is used, so drags from earlier
			// frames cannot leave it out of range.
			state.scrollRowOffset = GameDraw.clampIndex(state.scrollRowOffset, totalRows);
			scrollRow = state.scrollRowOffset;
		}
		else {
			state.scrollColOffset = GameDraw.clampIndex(state.scrollColOffset, totalRows);
			scrollRow = state.scrollColOffset;
		}
		if (state.activeList == side) {
			int selection;
			if (side == 0) {
				selection = GameDraw.clampIndex(state.selectedIndex, slotCount);
				state.selectedIndex = selection;
			}
			else {
				selection = GameDraw.clampIndex(state.listIndex, slotCount);
				state.listIndex = selection;
			}
			selectedSlot = selection;
			selectedCol = selectedSlot % cols;
			selectedRow = selectedSlot / cols;
			rowRange = GameDraw.scrollRange(scrollRow, totalRows, rows);
		}
		for (int row = 0; row < rows; ++row)
		{
			for (int col = 0; col < cols; ++col)
			{
				// Every visible cell gets the frame image, but only cells below slotCount get the
				// dark fill. With 13 slots in 5 columns, the last two cells of row 3 stay
				// unfilled.
				graphics.drawImage(recImage, x + col * 24, y + row * 24, 0);
				if ((rowRange[0] + row) * cols + col >= slotCount) {
					continue;
				}
				graphics.setColor(6109008);
				graphics.fillRect(x + 3 + col * 24, y + 3 + row * 24, 18, 18);
			}
		}

		// A drag scrolls one row per frame in the direction touchY moved from lastTouchY. The next
		// frame clamps the result.
		if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x, y, 24 * cols, 24 * rows) && (state.touchEvent == 1) && (GameState2.dragging))
		{
			if (side == 0)
			{
				if (state.touchY > state.lastTouchY)
				{
					state.scrollRowOffset += 1;
				}
				else if (state.touchY < state.lastTouchY)
				{
					state.scrollRowOffset -= 1;
				}
			}
			else
			{
				if (state.touchY > state.lastTouchY)
				{
					state.scrollColOffset += 1;
				}
				else if (state.touchY < state.lastTouchY)
				{
					state.scrollColOffset -= 1;
				}
			}

		}

		// Only items in rows rowRange[0] up to rowRange[1] are drawn, placed relative to the first
		// visible row.
		for (int slot = 0; slot < itemCount; ++slot) {
			if (slot < rowRange[0] * cols) { continue; }
			if (slot >= rowRange[1] * cols) { break; }

			int cellCol = ((slot - rowRange[0] * cols) % cols);
			int cellRow = ((slot - rowRange[0] * cols) / cols);
			int cellX = x + cellCol * 24;
			int cellY = y + cellRow * 24;

			if (slot < items.size())
			{
				Envelope itemEntry;
				short iconId = (itemEntry = (Envelope)items.elementAt(slot)).payload.icon;
				// Entries whose payload.type is 23 always show icon 147 instead of their own.
				if (itemEntry.payload.type == 23)
				{
					iconId = 147;
				}

				drawIcon(graphics, iconId, cellX + 3, cellY + 3, null);
				int digitShift = 0;
				// count is read as unsigned, so a byte of -1 shows 255. Single digits move 6px
				// right.
				if ((0xFF & itemEntry.count) <= 9)
				{
					digitShift = 6;
				}
				GameDraw.drawDigitImages(graphics, levelNumImage, 0xFF & itemEntry.count, cellX + 10 + digitShift, cellY + 15, 6, 7, 0, 1);
			}
			if ((!GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, cellX, cellY, 24, 24)))
				continue;
			// Event 1 on a cell selects it for this side. Event 2 consumes the event and replays
			// it as keyPressed(-5).
			if (state.touchEvent == 1)
			{
				state.activeList = side;
				selectedSlot = slot;
				selectedCol = (selectedSlot % cols);
				selectedRow = (selectedSlot / cols);
				if (side == 0)
				{
					state.selectedIndex = selectedSlot;
				}
				else
				{
					state.listIndex = selectedSlot;
				}

			}
			else if (state.touchEvent == 2) {
				state.touchEvent = 0;
				Tribe.canvas.keyPressed(-5);
			}

		}

		int frameX;
		if (side == 0) {
			// The scrollbar helper returns the offset to keep, which may differ from the one
			// passed in.
			state.scrollRowOffset = GameDraw.drawListScrollbar(graphics, state, state.scrollRowOffset, screenWidth - 18, y, 5, rows * 24, totalRows, rows);
		}
		else {
			state.scrollColOffset = GameDraw.drawListScrollbar(graphics, state, state.scrollColOffset, screenWidth - 18, y, 5, rows * 24, totalRows, rows);
		}

		if (state.activeList == side)
		{
			graphics.setColor(16776960);
			frameX = x + selectedCol * 24;
			int frameY = y + (selectedRow - rowRange[0]) * 24;
			// The blink frame and tooltip appear only when the selected row is among the visible
			// rows.
			if ((selectedRow - rowRange[0] >= 0) && (selectedRow - rowRange[0] < rows)) {
				GameDraw.drawBlinkFrame(graphics, frameX, frameY, 23, 23, true);
				if (selectedSlot < itemCount) {
					Envelope itemEntry = null;
					if ((selectedSlot >= 0) && (selectedSlot < items.size()))
					{
						itemEntry = (Envelope)items.elementAt(selectedSlot);
						tooltipText = itemEntry.payload.name;
					}

					if (itemEntry != null)
					{
						// On side 1, actions 85 and 80 add the unit price only when it is above 0.
						if ((side == 1) && ((state.action == 85) || (state.action == 80)))
						{
							if (itemEntry.payload.price > 0) {
								tooltipText = tooltipText + " 单价：" + itemEntry.payload.price;
							}
						}
						else if ((state.action == 79) || (state.action == 186)) {
							if (side == 0)
							{
								// On side 0 in actions 79 and 186, the shown price is half of
								// payload.price, using integer division, so 25 gives 12.
								tooltipText = tooltipText + " 单价：" + itemEntry.payload.price / 2;
							}
							else
							{
								tooltipText = tooltipText + " 单价：" + itemEntry.payload.price;
							}
						}
					}
					// These actions also draw the item name in a bubble next to the cell. It is
					// moved left if it would pass the screen edge, and drawn above the cell on
					// side 1 or below it on side 0.
					if ((state.action == 210) || (state.action == 211) || (state.action == 270) || (state.action == 272))
					{
						int bubbleWidth = GameDraw.font.stringWidth(itemEntry.payload.name) + 20;
						if (frameX + bubbleWidth > GameDraw.screenWidth)
						{
							frameX = GameDraw.screenWidth - bubbleWidth - 12;
						}
						if (side == 1)
						{
							frameY -= GameDraw.lineHeight;
						}
						else if (side == 0)
						{
							frameY += 24;

						}
						drawButton(graphics, frameX, frameY, bubbleWidth, GameDraw.lineHeight, false);
						graphics.setColor(6306903);
						graphics.drawString(itemEntry.payload.name, frameX + 10, frameY + 4, 0);
						return;
					}
				}
				else
				{
					tooltipText = "";
				}
			}
		}
	}

}
