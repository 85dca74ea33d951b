import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState
{
 
	public boolean active = true;
	public int action;
	public int selectedIndex;
	public int scrollRowOffset;
	public int scrollColOffset;
	public int pendingButton;
	public int menuIndex;
	public int listIndex;
	public int activeList;
	public int touchState;
	public int touchX;
	public int touchY;
	public int lastTouchY;
	public int extra;
	public int touchEvent;
	public RichTextView widget;
	public GameState parent;
	public Object data;
	public String[] buttonLabels = { "查看", "确定", "返回" };
	public static GameState current;
	public static Item[] sprites;
	public static String[] names;
	public static int mode;
	public static int screenWidth;
	public static int screenHeight;
	public static byte[] rawData;
	
	public static Vector pending;
	
	public static Vector list;
	
	public static String infoText;
	
	public static String promptText;
	
	public static String tipText;
	public static String cityName;
	public static String mapName;
	public static String npcName;
	public static String itemDesc;
	public static String itemName;
	public static String itemInfo;
	public static int[] itemIds;
	public static String tooltipText;
	public static String menuTitle;
	public static String menuBody;
	public static String menuFooter;
	public static String dialogText;
	public static String dialogTitle;
	public static String chatText;
	public static String chatName;
	public static String statusText;
	public static String statusLine;
	public static String statusHint;
	public static boolean paused;
	public static boolean dirty;
	public static InputForm helper;
	public static Object lockObject;
	public static Object cachedObject;
	public static PlayerState musicPlayer;
	public static byte defaultLevel;
	public static int clickCount;
	public static int speed;
	public static ListEntry formHandler;
	public static ExpressionPicker viewManager;
	public static boolean ready;
	public static byte[] saveBytes;
	public static Image bgImage;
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
	public static LruCache iconCache;
	public static int[] levelLimits;
	public static int[] levelExp;
	public static String[] levelNames;
	public static String[] cityNames;
	public static int selectedSlot;

	/**
	 * The screen size starts at 176x208.
	 */
	static
	{
		sprites = new Item[6];
		names = new String[6];
		mode = 2;
		screenWidth = 176;
		screenHeight = 208;
		pending = new Vector();
		list = new Vector();
		infoText = "";
		promptText = "";
		tipText = "";
		cityName = "";
		mapName = "";
		npcName = "";
		itemDesc = "";
		itemName = "";
		itemInfo = "";
		tooltipText = "";
		menuTitle = "";
		menuBody = "";
		menuFooter = "";
		dialogText = "";
		dialogTitle = "";
		chatText = "";
		chatName = "";
		statusText = "";
		statusLine = "";
		statusHint = "";
		helper = new InputForm();
		lockObject = null;
		cachedObject = null;
		musicPlayer = null;
		defaultLevel = 2;
		speed = 1;
		formHandler = null;
		viewManager = null;
		ready = false;
		saveBytes = null;
		bgImage = null;
		cacheTable = new Hashtable();
		iconCache = new LruCache();
		levelLimits = new int[11];
		levelExp = new int[11];
		levelNames = new String[11];
		cityNames = new String[] { "魔法学院", "帝都", "迪戈堡", "自由之都" };
	}

	public static void loadImages()
	{
		// Images load in order, and the first exception stops the rest, so every image after a
		// failing one stays null.
		try
		{
			viewManager = new ExpressionPicker();
			uiImages = new Image[6];
			for (int i = 0; i < uiImages.length; ++i)
			{
				uiImages[i] = GameDraw.loadImage(new StringBuffer().append("/bk/").append(i).append(".h").toString());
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

			// Preloads icon sheet 9 under the same Byte key that drawIcon looks up.
			iconCache.put(new Byte((byte)9), GameDraw.loadImage("/icon/9.h"));
			int i;
			mapLoadImages = new Image[3];
			for (i = 0; i < mapLoadImages.length; ++i)
			{
				mapLoadImages[i] = GameDraw.loadImage(new StringBuffer().append("/mapi/load").append(i + 1).append(".h").toString());
			}

			campImages = new Image[3];
			for (i = 0; i < campImages.length; ++i)
			{
				campImages[i] = GameDraw.loadImage(new StringBuffer().append("/camp").append(i + 1).append(".h").toString());
			}

			mapImages = new Image[9];
			for (i = 0; i < mapImages.length; ++i)
			{
				mapImages[i] = GameDraw.loadImage(new StringBuffer().append("/mapi/").append(i + 1).append(".h").toString());
			}
			wingImages = new Image[5];
			for (i = 0; i < wingImages.length; ++i)
			{
				wingImages[i] = GameDraw.loadImage(new StringBuffer().append("/wing/").append(i + 1).append(".h").toString());
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Synchronized so that states built from different threads are created one at a time. Building
	 * a state does not change current.
	 */
	public static synchronized GameState createState(GameState parent, Object data, int action)
	{
		GameState state;
		(state = new GameState()).parent = parent;
		state.data = data;
		// The action is stored through a short cast, so values outside -32768..32767 wrap. For
		// example, 70000 is stored as 4464.
		state.action = (short)action;
		return state;
	}

	public static void pop()
	{
		// The root state (no parent) is never popped.
		if (current.parent == null)
		{
			return;
		}
		// The state being left has its widget emptied and its indexes and touch state reset before
		// current moves back to the parent.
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

	public static void push(Object data, int action)
	{
		current = createState(current, data, action);
	}

	public static void clearStatusText()
	{
		statusText = "";
		statusLine = "";
		statusHint = "";
	}

	public static void clearMenuText()
	{
		menuTitle = "";
		menuBody = "";
		menuFooter = "";
		dialogText = "";
		dialogTitle = "";
		// Also drops GameDraw.settings, so menu and dialog text and those settings are cleared
		// together.
		GameDraw.settings = null;
	}

	public static void paintWidget(Graphics graphics, GameState state, RichTextView widget, boolean fullRedraw)
	{
		// The widget is given the state before painting, so it paints against this state.
		widget.pointer = state;
		widget.paint(graphics, fullRedraw);
	}

	public static void initIconTable()
	{
		GameState2.shortcutTable.clear();
		// Each entry is { int[2], label }. Keys 15 and 19 repeat the contents of keys 5 and 9.
		GameState2.shortcutTable.put(new Integer(1), new Object[] { new int[] { 164, 34 }, "包裹" });
		GameState2.shortcutTable.put(new Integer(2), new Object[] { new int[] { 165, 18 }, "任务" });
		GameState2.shortcutTable.put(new Integer(3), new Object[] { new int[] { 181, 112 }, "跟随" });
		GameState2.shortcutTable.put(new Integer(4), new Object[] { new int[] { 172, 21 }, "寻路" });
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

	public static void buildItemTable()
	{
		GameState2.skillTable.clear();
		for (int i = 0; i < GameState2.skillList.size(); ++i)
		{
			UnitInfo info;
			// typeId 0 maps to key 1, 115-117 map to keys 7-9, and 118-119 map to keys 11-12. All
			// other types are skipped. When two units share a key, the later one in unitList wins.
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

	public static void drawIcon(Graphics graphics, int iconId, int x, int y, RichTextView target)
	{
		int i = 0;
		int j = 0;
		int k = 0;
		Image image;
		// Any id below 256, negatives included, keeps only its low 8 bits. So -100 becomes 156 and
		// draws from sheet 6. Ids from 0 to 255 are unchanged.
		if (iconId < 0x100)
			iconId = 0xFF & iconId;
		// Each range maps to one icon sheet. i is the number of 18px tiles per sheet row, j is the
		// sheet index (also its file "/icon/<j>.h" and its cache key), and k is the first id on
		// that sheet. Ids 0, 54-61, 184 and 213-299 fall through to the final check and draw
		// nothing.
		if ((iconId >= 1) && (iconId <= 13))
		{
			i = 13;
			j = 0;
			k = 1;
		}
		else if ((iconId >= 14) && (iconId <= 26))
		{
			i = 13;
			j = 1;
			k = 14;
		}
		else if ((iconId >= 27) && (iconId <= 40))
		{
			i = 14;
			j = 2;
			k = 27;
		}
		else if ((iconId >= 41) && (iconId <= 53))
		{
			i = 13;
			j = 3;
			k = 41;
		}
		else if ((iconId >= 62) && (iconId <= 117))
		{
			i = 8;
			j = 4;
			k = 62;
		}
		else if ((iconId >= 118) && (iconId <= 133))
		{
			i = 8;
			j = 5;
			k = 118;
		}
		else if ((iconId >= 134) && (iconId <= 151))
		{
			i = 6;
			j = 6;
			k = 134;
		}
		else if ((iconId >= 152) && (iconId <= 163))
		{
			i = 6;
			j = 7;
			k = 152;
		}
		else if ((iconId >= 164) && (iconId <= 183))
		{
			i = 7;
			j = 8;
			k = 164;
		}
		else if ((iconId >= 185) && (iconId <= 208))
		{
			i = 6;
			j = 10;
			k = 185;
		}
		else if ((iconId >= 209) && (iconId <= 212))
		{
			i = 4;
			j = 11;
			k = 209;
		}
		else
		{
			// Only 300-323 remain valid here, on sheet 9. Every other id returns before any image
			// is loaded.
			if ((iconId < 300) || (iconId > 323))
				return;
			i = 6;
			j = 9;
			k = 300;
		}
		// Sheets are loaded lazily and cached under their byte index. Sheet 9 is already put in by
		// loadImages under the same Byte key.
		if ((image = (Image)iconCache.get(new Byte((byte)j))) == null)
		{
			image = GameDraw.loadImage(new StringBuffer().append("/icon/").append(j).append(".h").toString());
			iconCache.put(new Byte((byte)j), image);
		}
		if (image == null)
			return;
		if (target == null)
		{
			// Tile origin example: id 30 is on sheet 2 (14 per row, k 27), so offset 3 gives
			// source x 54, y 0. Id 100 is on sheet 4 (8 per row, k 62), so offset 38 gives source
			// x 108, y 72.
			GameDraw.drawTransformedImage(graphics, image, x, y, 18 * ((iconId - k) % i), 18 * ((iconId - k) / i), 18, 18, 0);
		}
		else
			GameDraw.drawImageInPanel(graphics, image, x, y, 18 * ((iconId - k) % i), 18 * ((iconId - k) / i), 18, 18, 0, target);
	}

	public static void clearItemText()
	{
		itemDesc = "";
		itemName = "";
		itemInfo = "";
		rawData = null;
		itemIds = null;
	}

	public static void drawHLines(Graphics graphics, int x, int y, int width, int count)
	{
		// Splits the width into count dashes, each with a 2px gap. count must be positive.
		// Example: width 30 and count 4 give steps of 7 and dashes x..x+5, x+7..x+12 and
		// x+14..x+19, with the last one running x+21..x+29.
		int i = width / count;
		for (int i2 = 0; i2 < count; i2++)
		{
			int k2 = x + i * i2;
			int j = k2 + i - 2;
			// The last dash always runs to the end of the width, taking up the remainder of the
			// division.
			if (i2 == count - 1)
				j = x + width - 1; graphics.drawLine(k2, y, j, y);
		}
	}

	public static void drawVLines(Graphics graphics, int x, int y, int height, int count)
	{
		int j = height / count;
		for (int i = 0; i < count; ++i)
		{
			int j2 = y + j * i;
			int k = j2 + j - 2;
			if (i == count - 1)
				k = y + height - 1; graphics.drawLine(x, j2, x, k);
		}
	}

	public static void drawPanel(Graphics graphics, int x, int y, int w, int h, boolean s)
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
		int i;
		if (s)
			i = 6306903;
		else
			i = 11770529;
		graphics.setColor(i);
		graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
	}

	public static void drawButton(Graphics graphics, int x, int y, int w, int h, boolean s)
	{
		int i = 5516108;
		graphics.setColor(i);
		graphics.fillRect(x, y, w, h);
		i = 16571312;
		graphics.setColor(i);
		graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
		i = 9859966;
		graphics.setColor(i);
		graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
		if (s)
		{
			i = 13349041;
			graphics.setColor(i);
			graphics.fillRoundRect(x + 4, y + 4, w - 8, h - 8, 5, 5);
		}
	}

	public static void drawMenu(Graphics graphics, GameState state, String[] labels, int[] enabled, int style)
	{
		// The menu is at least 110px wide. It widens to a label's width + 20 when a label comes
		// within 10px of the current width.
		int i = 110;
		for (int k = 0; k < labels.length; ++k)
		{
			if (GameDraw.font.stringWidth(labels[k]) >= i - 10)
			{
				i = GameDraw.font.stringWidth(labels[k]) + 20;
			}
		}
		int x;
		int y;
		x = (screenWidth - i) / 2;
		y = (screenHeight - GameDraw.lineHeight * labels.length) / 2;
		for (int m = 0; m < labels.length; ++m)
		{
			int x2;
			int y2;
			int w2;
			int h2;
			int _x;
			int _y;
			x2 = x;
			// Rows step by lineHeight - 1, so neighbouring buttons share a one-pixel border.
			y2 = y + (GameDraw.lineHeight - 1) * m;
			w2 = i;
			h2 = GameDraw.lineHeight;
			_x = x + (i - GameDraw.font.stringWidth(labels[m])) / 2;
			_y = y2 + 4;
			// A press (touchEvent 1) moves the selection. A release (touchEvent 2) queues key -5.
			// The event is cleared once used, so only one row reacts to it.
			if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x2, y2, w2, h2))
			{
				if (state.touchEvent == 1)
				{
					state.touchEvent = 0;
					state.selectedIndex = m;
				} else if (state.touchEvent == 2) {
					state.touchEvent = 0;
					GameState2.pendingKey = -5;
				}
			}
			if (style == 0) {
				Graphics graphics2;
				int color;
				drawButton(graphics, x2, y2, w2, h2, m == state.selectedIndex);
				// In style 0, enabled must have an entry for each label. A negative entry draws
				// that label in the dimmed colour.
				if (enabled[m] >= 0)
				{ graphics2 = graphics;color = 6306903; } else{ graphics2 = graphics;
				color = 8759700; }
				graphics2.setColor(color);
			} else {
				drawPanel(graphics, x2, y2, w2, h2, m == state.selectedIndex);
				if (m == state.selectedIndex)
				{
					GameDraw.drawShadowedString(graphics, labels[m], _x, _y, 0, 16777215, 0);
					continue;
				}
				graphics.setColor(16777215);
			}
			graphics.drawString(labels[m], _x, _y, 0);
		}
		// A release outside the menu queues key -7. This hit test uses the fixed 110px width, not
		// the widened one.
		if ((!GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x, y, 110, (GameDraw.lineHeight - 1) * labels.length)) && (state.touchEvent == 2)) {
			state.touchEvent = 0;
			GameState2.pendingKey = -7;
		}
	}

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
		// Type 0 draws two opposite corner pieces and type 1 draws all four. Other types draw the
		// plain frame only.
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

	public static void drawRoundBox(Graphics graphics, int x, int y, int w, int h, int style, boolean showLines)
	{
		// Only the fill colour depends on style. Any style outside 1-4 keeps the default fill, and
		// the three border colours never change.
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
			// One ruled line per text row inside the 5px border. Since the dash count is (w - 10)
			// / 4, boxes narrower than 14px leave count at 0 and must not ask for lines.
			int i4 = (h - 10) / RichTextView.lineHeight;
			graphics.setColor(9859966);
			for (int i5 = 0; i5 < i4; ++i5)
				drawHLines(graphics, x + 5, y + 5 + (i5 + 1) * RichTextView.lineHeight, w - 10, (w - 10) / 4);
		}
	}

	// dir 0 stacks the tabs vertically left of the box, dir 1 lays them out horizontally above it
	public static void drawListBox(Graphics graphics, GameState state, int x, int y, int w, int h, int dir, boolean showLines)
	{
		Object[] payload;
		String[] labels;
		// state.data must be an Object[] whose element 0 is a String[] of tab labels, or null for
		// no tabs. With null, the box is widened into the space the tabs would use.
		if ((labels = (String[])(payload = (Object[])state.data)[0]) != null)
		{
			if (dir == 0)
			{
				int i2 = 0;
				int i3 = 0;
				int i4 = 0;
				int _x;
				int _y;
				int _w;
				int _h = 0;
				for (int k = 0; k < labels.length; ++k)
				{
					// On screens up to 240px tall, the caller's label array is shortened in place
					// to two characters. Every label must then be at least two characters long, or
					// substring throws. Later calls see the shortened text.
					if (screenHeight <= 240)
					{
						labels[k] = labels[k].substring(0, 2);
					}
					i4 = (i4 > (GameDraw.fontHeight - 4) * labels[k].length() + 8) ? i4 : (GameDraw.fontHeight - 4) * labels[k].length() + 8;
					i3 += (GameDraw.fontHeight - 4) * labels[k].length() + 8;
				}
				// Layout mode 0 draws every tab in full. Mode 1 draws only the selected tab in
				// full and the others as one character. Mode 2 draws the others as dots. Example
				// with fontHeight 16 and three 2-character labels: each tab is 32 tall, 96 in
				// total. With h 80 this gives 32 + 2*20 = 72, which fits, so mode 1. With h 60 it
				// gives mode 2.
				if (i3 > h)
				{
					i2 = 1;
					if (i4 + (labels.length - 1) * (GameDraw.fontHeight - 4 + 8) > h) {
						i2 = 2;
					}
				}

				_y = y;
				for (int m = 0; m < labels.length; ++m)
				{
					_x = x - (_w = GameDraw.cjkCharWidth + 8);
					if (m != state.listIndex)
					{
						_x += 3;
						if (i2 == 0)
						{
							drawRoundBox(graphics, _x, _y, _w, _h = (GameDraw.fontHeight - 4) * labels[m].length() + 8, 1, false);
							GameDraw.drawVerticalText(graphics, labels[m], _x + 4, _y + 2, 6306903);
							// A tap on a tab consumes the touch event and ends the loop early, so
							// the remaining tabs are not drawn this frame.
							if ((GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, _x, _y, _w, _h)) && (state.touchEvent == 2)) {
								state.touchEvent = 0;
								state.activeList = 0;
								state.menuIndex = 0;
								state.listIndex = m;
								state.touchState = 0;
								break;
							}
						} else if (i2 == 1) {
							_h = GameDraw.fontHeight - 4 + 8;
							drawRoundBox(graphics, _x, _y, _w, _h, 1, false);
							graphics.setColor(6306903);
							graphics.drawChar(labels[m].charAt(0), _x + 4, _y + 4, 0);
							if ((GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, _x, _y, _w, _h)) && (state.touchEvent == 2)) {
								state.touchEvent = 0;
								state.activeList = 0;
								state.menuIndex = 0;
								state.listIndex = m;
								state.touchState = 0;
								break;
							}
						} else if (i2 == 2) {
							graphics.setColor(6306903);
							// Arguments evaluate left to right. The x centring therefore uses the
							// tab width from before _w is set to 8 in the next argument. _h
							// becomes 8, so the following dot starts 8px lower.
							graphics.fillArc(_x + (_w - (_h = 8)) / 2 - 4, _y, _w = 8, _h, 0, 360);
						}
					} else {
						drawRoundBox(graphics, _x, _y, _w, _h = (GameDraw.fontHeight - 4) * labels[m].length() + 8, 0, false);
						GameDraw.drawVerticalText(graphics, labels[m], _x + 4, _y + 2, 6306903);
						if ((state.activeList == 0) && (state.menuIndex == 0)) {
							GameDraw.drawBlinkFrame(graphics, _x, _y, _w, _h, true);
						}
						// Tapping the tab that is already selected moves to the next tab, wrapping
						// past the last one.
						if ((GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, _x, _y, _w, _h)) && (state.touchEvent == 2)) {
							state.touchEvent = 0;
							state.activeList = 0;
							state.menuIndex = 0;
							state.listIndex += 1;
							state.listIndex = GameDraw.wrapIndex(state.listIndex, labels.length);
							state.touchState = 0;
							break;
						}
					}
					_y += _h;
				}
			} else if (dir == 1) {
				int i2 = 0;
				int i3 = 0;
				int i4 = 0;
				int k;
				int m;
				int _x;
				int _y;
				int _w;
				int _h;
				for (k = 0; k < labels.length; ++k)
				{
					i4 = (i4 > GameDraw.font.stringWidth(labels[k]) + 8) ? i4 : GameDraw.font.stringWidth(labels[k]) + 8;
					i3 += GameDraw.font.stringWidth(labels[k]) + 8;
				}
				if (i3 > w)
				{
					i2 = 1;
					if (i4 + (labels.length - 1) * (GameDraw.cjkCharWidth + 8) > w) {
						i2 = 2;
					}
				}

				_x = x + 5;
				for (m = 0; m < labels.length; ++m)
				{
					_w = GameDraw.font.stringWidth(labels[m]) + 8;
					_y = y - (_h = GameDraw.fontHeight + 4);
					if (m != state.menuIndex)
					{
						if (i2 == 0)
						{
							drawRoundBox(graphics, _x, _y, _w, _h, 1, false);
							graphics.setColor(6306903);
							graphics.drawString(labels[m], _x + 4, _y + 2, 0);
							if ((GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, _x, _y, _w, _h)) && (state.touchEvent == 2)) {
								state.touchEvent = 0;
								state.activeList = 0;
								state.menuIndex = m;
								state.touchState = 0;
								break;
							}
						} else if (i2 == 1) {
							_w = GameDraw.cjkCharWidth + 8;
							drawRoundBox(graphics, _x, _y, _w, _h, 1, false);
							graphics.setColor(6306903);
							graphics.drawChar(labels[m].charAt(0), _x + 4, _y + 2, 0);
							if ((GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, _x, _y, _w, _h)) && (state.touchEvent == 2)) {
								state.touchEvent = 0;
								state.activeList = 0;
								state.menuIndex = m;
								state.touchState = 0;
								break;
							}
						} else if (i2 == 2) {
							graphics.setColor(6306903);
							// Same ordering as in the vertical layout: the y centring uses the tab
							// height from before _h is set to 8, and _w is already 8, so the next
							// dot starts 8px to the right.
							graphics.fillArc(_x, _y + (_h - (_w = 8)) / 2 - 4, _w, _h = 8, 0, 360);
						}
					} else {
						drawRoundBox(graphics, _x, _y, _w, _h, 0, false);
						graphics.setColor(6306903);
						graphics.drawString(labels[m], _x + 4, _y + 2, 0);
						if (state.activeList == 0) {
							GameDraw.drawBlinkFrame(graphics, _x, _y, _w, _h, true);
						}
						if ((GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, _x, _y, _w, _h)) && (state.touchEvent == 2)) {
							state.touchEvent = 0;
							state.activeList = 0;
							state.menuIndex += 1;
							state.menuIndex = GameDraw.wrapIndex(state.menuIndex, labels.length);
							state.touchState = 0;
							break;
						}
					}
					_x += _w;
				}
			}
		} else if (dir == 0) {
			// Without tabs, the box is widened to cover the 20px tab column on the left (dir 0) or
			// raised over the tab row (dir 1).
			x -= 20;
			w += 20;
		} else {
			y -= GameDraw.fontHeight + 8;
			h += GameDraw.fontHeight + 8;
		}

		int i5 = 0;
		if ((state.action == 48) || (state.action == 52)) {
			i5 = 4;
		}
		// For actions 43, 103, 26, 52, 48 and 42, a tap inside the box is left unconsumed for
		// other handlers. Action 25 marks the list active but also leaves the event. All other
		// actions consume the tap and move focus into the box (menuIndex 1).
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
		drawRoundBox(graphics, x, y, w, h, i5, showLines);
		// For these actions, focus inside the box draws no blink frame around it.
		if (((state.action == 48) || (state.action == 26) || (state.action == 42) || (state.action == 52)) && (state.activeList == 0) && (state.menuIndex == 1))
		{
			return;
		}
		if ((((state.activeList == 0) && (dir == 0) && (state.menuIndex == 1)) || ((dir == 1) && (state.activeList == 1))))
			GameDraw.drawBlinkFrame(graphics, x, y, w, h, true);
		return;
	}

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

		int i2 = h - 25 - GameDraw.lineHeight * 2;
		graphics.setColor(16443316);
		graphics.fillRect(x + 3, y + 15 + GameDraw.lineHeight, w - 6, i2);

		int i4 = i2 / RichTextView.lineHeight;
		graphics.setColor(10321798);
		int i5 = 0;
		// Action 27 moves the ruled lines 4px lower.
		if (state.action == 27) {
			i5 = 4;
		}
		for (int i = 1; i < i4; ++i) {
			drawHLines(graphics, 10, 15 + GameDraw.lineHeight + i * RichTextView.lineHeight + i5, w - 20, (w - 20) / 8);
		}
	}

	public static void drawTitledPanel(Graphics graphics, GameState state, int x, int y, int w, int h, boolean filled, int style)
	{
		if (filled) {
			graphics.setColor(16049627);
			graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
		}
		int i = GameDraw.fontHeight;
		int i2 = GameDraw.lineHeight;

		graphics.setColor(11902880);
		graphics.fillRect(x + 9, y + 7, w - 18, i2);

		graphics.setColor(5318469);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.drawLine(x + 7, y + 12, x + 7, y + i2 + 2);
		graphics.drawLine(x + w - 8, y + 12, x + w - 8, y + i2 + 2);
		graphics.drawLine(x + 19, y + 4, x + w - 19, y + 4);
		graphics.drawLine(x + 13, y + i2 + 7, x + w - 14, y + i2 + 7);

		graphics.setColor(10321798);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);

		graphics.setColor(15912614);
		graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
		graphics.drawLine(x + 8, y + 13, x + 8, y + i2 + 2);
		graphics.drawLine(x + w - 9, y + 13, x + w - 9, y + i2 + 2);
		graphics.drawLine(x + 19, y + 5, x + w - 19, y + 5);
		graphics.drawLine(x + 13, y + i2 + 6, x + w - 14, y + i2 + 6);

		graphics.setColor(10321798);
		graphics.drawLine(x + 9, y + 14, x + 9, y + i2 - 2);
		graphics.drawLine(x + w - 10, y + 14, x + w - 10, y + i2 - 2);
		graphics.drawLine(x + 19, y + 6, x + w - 19, y + 6);
		graphics.drawLine(x + 13, y + i2 + 5, x + w - 14, y + i2 + 5);
		graphics.drawImage(uiImages[0], x + 7, y + 4, 0);

		Graphics drawImage;
		Image image1;
		int x2, y2;
		if (style == 0){
			drawImage = graphics;
			image1 = uiImages[1];
			x2 = x; y2 = 3;
		}else{
			drawImage = graphics;
			image1 = uiImages[5];
			x2 = x; y2 = 7;
		}
		drawImage.drawImage(image1, x2 + y2, y + i2 + 2, 0);

		GameDraw.drawTransformedImage(graphics, uiImages[0], x + w - 19, y + 4, 0, 0, 12, 11, 4);

		int i3, i4, i5, i7;
		Graphics drawImageInPanel;
		Image image2;
		if (style == 0)
		{
			drawImageInPanel = graphics;
			image2 = uiImages[1];
			i3 = x + w - 14;
			i4 = y + i2 + 2;
			i5 = 0;
			x2 = 0;
			y2 = 11;
			i7 = 12;
		}
		else
		{
			drawImageInPanel = graphics;
			image2 = uiImages[5];
			i3 = x + w - 14;
			i4 = y + i2 + 2;
			i5 = 0;
			x2 = 0;
			y2 = 7;
			i7 = 6;
		}

		GameDraw.drawTransformedImage(drawImageInPanel, image2, i3, i4, i5, x2, y2, i7, 4);
		// Action 27 gets the frame only, with no title button and no header hit zones.
		if (state.action == 27)
			return;
		graphics.setColor(6306903);
		int i6 = w / 2;
		// The title button is half the panel width, or wider if the first label needs more room.
		if (GameDraw.font.stringWidth(state.buttonLabels[0]) > i6)
		{
			i6 = GameDraw.font.stringWidth(state.buttonLabels[0]) + 4;
		}
		graphics.fillRoundRect(x + (w - i6) / 2, y + 8, i6, i2 - 4, 5, 5);
		GameDraw.drawShadowedString(graphics, state.buttonLabels[0], x + (w - GameDraw.font.stringWidth(state.buttonLabels[0])) / 2, y + 8 + (i2 - i) / 2, 0, 16443316, 0);

		graphics.drawImage(uiImages[4], x + 20, y + 8 + (i2 - uiImages[4].getHeight()) / 2, 0);
		GameDraw.drawTransformedImage(graphics, uiImages[4], x + w - 20 - uiImages[4].getWidth(), y + 8 + (i2 - uiImages[4].getHeight()) / 2, 0, 0, uiImages[4].getWidth(), uiImages[4].getHeight(), 4);

		// A release on the left 60px of the header sends command 82. A release on the right zone
		// sends 81.
		if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x, y, 60, i2 + 8))
		{
			if (state.touchEvent == 2) {
				state.touchEvent = 0;
				ScreenPainter.handleCommand(state, 82);
			}
		}
		else if ((GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x + screenWidth - 60, y, 60, i2 + 8)) && (state.touchEvent == 2)) {
			state.touchEvent = 0;
			ScreenPainter.handleCommand(state, 81);
		}
	}

	public static void drawConfirmBox(Graphics graphics, GameState state, int x, int y, int w, int h, boolean filled)
	{
		drawTitledPanel(graphics, state, x, y, w, h, filled, 0);
		graphics.setColor(6306903);
		graphics.fillRect(x + 3, y + h - GameDraw.lineHeight - 3, w - 6, GameDraw.lineHeight);
		int i = GameDraw.font.stringWidth(state.buttonLabels[1]);
		int i2 = GameDraw.font.stringWidth(state.buttonLabels[2]);
		// Both buttons share one width: the wider label + 8.
		i = (i > i2 ? i : i2) + 8;
		int i3 = 11770528;
		int i4 = 11770528;
		// pendingButton -6 highlights the left button and -7 the right one.
		if (state.pendingButton == -6)
		{
			i3 = 8738925;
		}
		else
		{
			if(state.pendingButton == -7)
			{
				i4 = 8738925;
			}
		}

		graphics.setColor(i3);
		graphics.fillRect(x + 6, y + h - GameDraw.lineHeight - 2, i, GameDraw.lineHeight - 2);
		graphics.setColor(i4);

		graphics.fillRect(x + w - 6 - i, y + h - GameDraw.lineHeight - 2, i, GameDraw.lineHeight - 2);
		graphics.setColor(15912614);
		drawVLines(graphics, x + 4, y + h - GameDraw.lineHeight - 2, GameDraw.lineHeight - 2, 3);
		drawVLines(graphics, x + 7 + i, y + h - GameDraw.lineHeight - 2, GameDraw.lineHeight - 2, 3);
		graphics.drawLine(x + 6, y + h - 5, x + 6 + i - 1, y + h - 5);
		drawVLines(graphics, x + w - 8 - i, y + h - GameDraw.lineHeight - 2, GameDraw.lineHeight - 2, 3);
		drawVLines(graphics, x + w - 5, y + h - GameDraw.lineHeight - 2, GameDraw.lineHeight - 2, 3);
		graphics.drawLine(x + w - 6 - i, y + h - 5, x + w - 7, y + h - 5);

		int i5;
		graphics.setColor(8739693);
		for (int i13 = 0; i13 < 4; ++i13)
		{
			// Dashed bands fill the strip between the two buttons, and their ends follow the
			// button width.
			i3 = x + 10 + i;
			i4 = y + h - GameDraw.lineHeight - 1 + i13 * 2;
			if (i13 >= 2)
			{
				i4 = y + h - 8 + (i13 - 2) * 2;
			}
			graphics.drawLine(i3, i4, i3 + 5, i4);
			graphics.drawLine(i3 + 8, i4, i3 + 13, i4);
			graphics.drawLine(i3 + 16, i4, i3 + 21, i4);
			graphics.drawLine(i3 + 24, i4, x + w - 34 - i, i4);
			i5 = x + w - 10 - i;
			graphics.drawLine(i5, i4, i5 - 5, i4);
			graphics.drawLine(i5 - 8, i4, i5 - 13, i4);
			graphics.drawLine(i5 - 16, i4, i5 - 21, i4);
		}
		GameDraw.drawShadowedString(graphics, state.buttonLabels[1], x + 6 + (i - GameDraw.font.stringWidth(state.buttonLabels[1])) / 2, y + h - GameDraw.lineHeight + 2, 0, 16443316, 0);
		GameDraw.drawShadowedString(graphics, state.buttonLabels[2], x + w - 6 - i + (i - GameDraw.font.stringWidth(state.buttonLabels[2])) / 2, y + h - GameDraw.lineHeight + 2, 0, 16443316, 0);

		// Taps on the buttons are forwarded as the soft-key codes -6 and -7 through the canvas, so
		// they follow the same path as key presses.
		if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x, y + h - GameDraw.lineHeight - 2, i + 6, GameDraw.lineHeight))
		{
			if (state.touchEvent == 2) {
				state.touchEvent = 0;
				Tribe.canvas.keyPressed(-6);
			}
		}
		else if ((GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x + w - 6 - i, y + h - GameDraw.lineHeight - 2, i + 6, GameDraw.lineHeight)) && (state.touchEvent == 2)) {
			state.touchEvent = 0;
			Tribe.canvas.keyPressed(-7);
		}
	}

	public static void drawItemGrid(Graphics graphics, Vector items, GameState state, int x, int y, int cols, int rows, int columns, int side)
	{
		int i;
		// The "columns" parameter is the minimum number of slots shown. It is raised to the item
		// count, so every item gets a slot.
		if ((i = items.size()) > columns) {
			columns = i;
		}
		int i2 = columns;
		// Total rows round up: 14 slots in 5 columns give 3 rows. At most "rows" of them are
		// visible at once.
		int i3 = i2 / cols;
		if (i2 % cols > 0) {
			i3 += 1;
		}
		int i4 = i3;
		if (i3 > rows) {
			i4 = rows;
		}
		int[] rowRange = { 0, i4 };
		int i5 = 0;
		int i6 = 0;
		int i7 = 0;

		// Any press in this area makes this side the active grid. Selection and scrolling below
		// only follow the active side.
		if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x, y, x + GameDraw.screenWidth, y + 24 * rows) && (state.touchEvent == 1)) {
			state.activeList = side;
		}
		int i8;
		if (side == 0) {
			state.scrollRowOffset = GameDraw.clampIndex(state.scrollRowOffset, i3);
			i8 = state.scrollRowOffset;
		}
		else {
			state.scrollColOffset = GameDraw.clampIndex(state.scrollColOffset, i3);
			i8 = state.scrollColOffset;
		}
		int i9 = i8;
		// Only the active side clamps its selection and publishes it in the shared static
		// selectedSlot. An inactive grid always shows from row 0.
		if (state.activeList == side) {
			int i10;
			if (side == 0) {
				i10 = GameDraw.clampIndex(state.selectedIndex, i2);
				state.selectedIndex = i10;
			}
			else {
				i10 = GameDraw.clampIndex(state.listIndex, i2);
				state.listIndex = i10;
			}
			selectedSlot = i10;
			i5 = selectedSlot % cols;
			i6 = selectedSlot / cols;
			rowRange = GameDraw.scrollRange(i9, i3, rows);
		}
		for (int m = 0; m < rows; ++m)
		{
			for (int m2 = 0; m2 < cols; ++m2)
			{
				graphics.drawImage(recImage, x + m2 * 24, y + m * 24, 0);
				int i11;
				// Slots beyond the slot count keep only the frame. Slots inside it get the dark
				// fill, whether or not they hold an item.
				if ((i11 = (rowRange[0] + m) * cols + m2) >= columns) {
					continue;
				}
				graphics.setColor(6109008);
				graphics.fillRect(x + 3 + m2 * 24, y + 3 + m * 24, 18, 18);
			}
		}

		// While dragging, each frame moves the scroll by at most one row, toward the direction of
		// the finger's movement. The clamp at the next paint keeps it in range.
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
				GameState m4;
				if (state.touchY > state.lastTouchY)
				{
					m4 = state;
					m4.scrollColOffset += 1;
				}
				else if (state.touchY < state.lastTouchY)
				{
					m4 = state;
					m4.scrollColOffset -= 1;
				}
			}

		}

		// Only real items are drawn and hit-tested, so empty slots cannot be tapped to select.
		for (int m3 = 0; m3 < i; ++m3) {
			if (m3 < rowRange[0] * cols) { continue; }
			if (m3 >= rowRange[1] * cols) { break; }

			int cellCol = ((m3 - rowRange[0] * cols) % cols);
			int cellRow = ((m3 - rowRange[0] * cols) / cols);
			int cellX = x + cellCol * 24;
			int cellY = y + cellRow * 24;

			if (m3 < items.size())
			{
				Envelope itemEntry;
				short iconId = (itemEntry = (Envelope)items.elementAt(m3)).payload.icon;
				// Entries whose payload.type is 23 always show icon 147 instead of their own.
				if (itemEntry.payload.type == 23)
				{
					iconId = 147;
				}

				drawIcon(graphics, iconId, cellX + 3, cellY + 3, null);
				int i12 = 0;
				// Levels of one digit are shifted 6px right, so they line up with the right edge
				// of two-digit levels.
				if ((0xFF & itemEntry.version) <= 9)
				{
					i12 = 6;
				}
				GameDraw.drawDigitImages(graphics, levelNumImage, 0xFF & itemEntry.version, cellX + 10 + i12, cellY + 15, 6, 7, 0, 1);
			}
			// A press selects the touched slot. A release sends the same key code (-5) as the
			// select key.
			if ((!GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, cellX, cellY, 24, 24)))
				continue;
			if (state.touchEvent == 1)
			{
				state.activeList = side;
				selectedSlot = m3;
				i5 = (selectedSlot % cols);
				i6 = (selectedSlot / cols);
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

		int i12;
		if (side == 0) {
			state.scrollRowOffset = GameDraw.drawListScrollbar(graphics, state, state.scrollRowOffset, screenWidth - 18, y, 5, rows * 24, i3, rows);
		}
		else {
			state.scrollColOffset = GameDraw.drawListScrollbar(graphics, state, state.scrollColOffset, screenWidth - 18, y, 5, rows * 24, i3, rows);
		}

		if (state.activeList == side)
		{
			graphics.setColor(16776960);
			i12 = x + (i5 = i5 * 24);
			// The blink frame and tooltip are drawn only when the selected row lies in the visible
			// range.
			i4 = y + (i6 - rowRange[0]) * 24;
			if ((i6 - rowRange[0] >= 0) && (i6 - rowRange[0] < rows)) {
				GameDraw.drawBlinkFrame(graphics, i12, i4, 23, 23, true);
				if (selectedSlot < i) {
					Envelope itemEntry = null;
					if ((selectedSlot >= 0) && (selectedSlot < items.size()))
					{
						itemEntry = (Envelope)items.elementAt(selectedSlot);
						tooltipText = itemEntry.payload.name;
					}

					if (itemEntry != null)
					{
						if ((side == 1) && ((state.action == 85) || (state.action == 80)))
						{
							if (itemEntry.payload.price > 0) {
								tooltipText = new StringBuffer().append(tooltipText).append(" 单价：").append(itemEntry.payload.price).toString();
							}
						}
						else if ((state.action == 79) || (state.action == 186)) {
							if (side == 0)
							{
								// On side 0 in actions 79 and 186, the shown price is half of
								// payload.price, using integer division, so 25 gives 12.
								tooltipText = new StringBuffer().append(tooltipText).append(" 单价：").append(itemEntry.payload.price / 2).toString();
							}
							else
							{
								tooltipText = new StringBuffer().append(tooltipText).append(" 单价：").append(itemEntry.payload.price).toString();
							}
						}
					}
					// For these actions, a bubble with the item text is drawn above the cell (side
					// 1) or below it (side 0). It is pulled left if it would run past the screen
					// edge, and drawing ends here.
					if ((state.action == 210) || (state.action == 211) || (state.action == 270) || (state.action == 272))
					{
						int i13 = GameDraw.font.stringWidth(itemEntry.payload.name) + 20;
						int i14 = GameDraw.lineHeight;
						if (i12 + i13 > GameDraw.screenWidth)
						{
							i12 = GameDraw.screenWidth - i13 - 12;
						}
						if (side == 1)
						{
							i4 -= i14;
						}
						else if (side == 0)
						{
							i4 += 24;

						}
						drawButton(graphics, i12, i4, i13, GameDraw.lineHeight, false);
						graphics.setColor(6306903);
						graphics.drawString(itemEntry.payload.name, i12 + 10, i4 + 4, 0);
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
