import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: it owns the frame loop, paints the screen stack (or the battle view) with the
 * dialog queue over it, queues keys and touches for the top screen, sends requests on the game
 * connection and keeps the state the screens and the reply handlers share.
 */
public class GameState2 extends Canvas implements Runnable {
	/** Milliseconds per frame. */
	public static final int FRAME_TIME = 100;

	public static Tribe midlet;
	public static Display display;
	public boolean running;

	// connections
	public static Protocol gameConnection;
	public static ServerConnection connection;
	public static ServerConnection2 replyListener;
	public static ServerConnection activeConnection;
	public static ServerConnection pendingConnection;
	public static boolean loadingFlag;
	/* 网络方式：10+菜单项，首项NET高速存为11 */
	public static int networkMode = 11;
	public static String[] serverUrls;
	public static boolean stopped;

	// keys and touch
	public static int pendingKey;
	public static int defaultKey;
	public static int heldKey;
	public static int dialogKey;
	public static boolean numericInput;
	public static boolean dragging;
	public static boolean dragEnabled;

	// frame and game state
	public static long blinkCounter;
	public static long lastTickTime;
	public static long frameStartTime;
	public static long lastRequestTime;
	public static boolean busy;
	/* 4：已进入游戏世界 */
	public static int phase;
	/* 5：战斗画面 */
	public static int screenId;
	/* 1：进入战斗，3：离开战斗 */
	public static int battleState;
	public static boolean canSend = true;
	public static boolean confirming;
	public static boolean menuDirty;
	public static int refreshCountdown;
	public static int offsetX;
	public static int offsetY;
	public static boolean menuOpen;
	public static int footerHeight;

	// dialogs: each entry is {Integer id, Integer arg, String text, Integer style, Integer extra, Byte flag}
	public static Vector dialogs = new Vector();
	public static boolean dialogActive;
	public static GameState dialogState = new GameState();
	public static RichTextView dialogView;
	public static String inputBuffer = "";
	public static boolean serverMode;
	public static Object confirmingMail;
	public static byte[] captchaData;

	// settings: 0 组队, 1 挑战, 2-6 频道, 7 附近玩家, 8 迷你地图, 9 战斗动画
	public static boolean[] settingFlags = { true, true, true, true, true, true, true, true, true, true };
	public static byte currentType = -1;

	// world
	public static GameMap mapView;
	public static short mapId;
	public static short loadedMapId = -1;
	public static int pendingMapId = -1;
	public static long flagsLow;
	public static long flagsHigh;
	public static int[] pendingSlots = new int[8];
	public static int[] pendingFlags = new int[8];
	public static Object pendingData;
	public static Object currentPath;
	public static boolean npcSearchPending;
	public static int loadedTileset = -1;

	// battle
	public static BattleView battleView;
	/** The screen the battle began over: a screen opened in battle (chat) is shown over the battle. */
	public static GameState battleScreen;
	public static int pageIndex;
	/* 战斗快捷页：1-9、11-19 */
	public static int pageCount = 2;
	public static int scrollPos;
	public static int defaultWidth = 176;

	// the player
	public static Role localRole = new Role();
	public static PlayerState focusRole;

	// login
	public static String userNameText = "";
	public static String passwordText = "";
	public static String[] lastLogin = { "", "", "", "", "" };
	public static String[] selectedServer = lastLogin;
	public static Vector serverList = new Vector();
	public static boolean pay;
	// The registration form asks for the phone number, so the number typed there is sent.
	public static boolean firstReceipt = true;
	public static LoginForm loginForm = new LoginForm();
	public static int selectedRole = -1;
	public static RoleDraft draftRole = new RoleDraft();

	// skills and shortcut keys
	public static Vector skillList = new Vector();
	public static Hashtable skillTable = new Hashtable();
	public static Hashtable linkedTable = new Hashtable();
	public static Hashtable shortcutTable = new Hashtable();
	public static int skillPage;
	public static int shortcutPage;
	public static int comboPages = 2;

	// paging
	public static int pageStart;
	public static int prevPage;
	public static int nextPage;
	public static Vector pagedList = new Vector();

	// message views
	public static RichTextView messageBar;
	public static RichTextView notePanel;
	public static Overlay overlay = new Overlay();
	public static boolean tribeVisible;

	// caches
	public static LruCache cacheTable = new LruCache(64);
	public static Hashtable imageMap = new Hashtable();
	public static Hashtable layoutCache = new Hashtable();

	// lists
	public static Vector eventQueue = new Vector();
	public static Vector questList = new Vector();
	public static Vector mailList = new Vector();
	public static Vector bag = new Vector();
	public static Vector rankList = new Vector();
	public static Vector rewardList = new Vector();
	/** The team (reply 11), leader first. */
	public static Vector activeRoles = new Vector();
	/** The blacklist, the friends and the enemies (replies 19 and 125, reply 17 in ListEntry). */
	public static Vector blacklist = new Vector();
	public static Vector friendsOnline = new Vector();
	public static Vector enemies = new Vector();
	public static Vector shopItems = new Vector();
	public static Vector shopGoods = new Vector();
	public static Vector itemList = new Vector();
	public static Vector entries = new Vector();
	public static Vector npcOptions = new Vector();
	public static Vector messages = new Vector();
	public static Vector chatLog = new Vector();
	public static Vector records = new Vector();
	public static Vector recordList = new Vector();
	public static Vector itemRecords = new Vector();
	public static Vector choiceList = new Vector();
	public static Vector inventoryList = new Vector();
	public static Vector tabList = new Vector();
	public static Vector nameList = new Vector();
	public static Vector marketOrders = new Vector();
	public static Vector ownOrders = new Vector();
	public static Vector regionList = new Vector();
	public static Vector rankEntries = new Vector();
	public static Vector inventoryChoices = new Vector();
	public static Vector guilds = new Vector();
	public static Vector tasks = new Vector();
	public static Vector skills = new Vector();
	public static Vector buffs = new Vector();
	public static Vector shops = new Vector();
	public static Vector bags = new Vector();
	public static Vector trades = new Vector();
	public static Vector teams = new Vector();
	public static Vector pets = new Vector();
	public static Vector auctions = new Vector();
	public static Vector orders = new Vector();
	public static Vector titles = new Vector();
	public static Vector notices = new Vector();
	public static Vector invites = new Vector();
	public static Vector gifts = new Vector();
	public static Vector history = new Vector();
	public static Vector logs = new Vector();
	public static Vector friends = new Vector();

	// misc
	public static boolean itemDirty;
	public static boolean forceAuto;
	public static int panelMode;
	public static String optionName = "";
	public static String talkName = "";
	public static String talkId = "";
	public static boolean clipToBounds;
	public static int searchMode;
	public static boolean smsPending;
	public static String pendingUrl = "";
	public static String lastRequestBody = "";
	public static String statusText = "";
	public static int[] teamMarks = new int[5];
	public static int[] teamTargets = new int[5];
	public static boolean showAds;

	/** The login step of the title screen. */
	public static final class LoginForm {
		public int hovered = -1;
		public int stepCount;
	}

	/** The role being created: sex, look and class. */
	public static final class RoleDraft {
		public byte sex;
		public byte look;
		public byte job;
	}

	/** A panel shown over the map that the menus hide. */
	public static final class Overlay {
		public boolean visible;
	}

	static {
		// No role yet: reply 1 opens the role list for id 0, and a saved id above 0 skips the
		// server list (record 1).
		localRole.id = 0;
		String address = NetConnection.overrideAddress != null ? NetConnection.overrideAddress : ServerThread.serverAddress;
		serverUrls = new String[] { "http://" + address, "http://" + address, "http://" + address };
	}

	public GameState2(Tribe m) {
		midlet = m;
		display = Display.getDisplay(m);
		// The screens draw their own soft-key labels, so the canvas takes the whole screen.
		setFullScreenMode(true);
		running = true;
	}

	/**
	 * Start-up runs here, not in the constructor: GameDraw.initLayout reads Tribe.canvas, which is
	 * set only after the constructor returns.
	 */
	public void run() {
		// The settings first: the layout sizes the chat lines panel by them.
		loadRecord(2);
		GameDraw.initLayout();
		GameMap.viewWidth = GameDraw.screenWidth;
		GameMap.viewHeight = GameDraw.screenHeight;
		defaultWidth = GameDraw.screenWidth;
		GameState.loadImages();
		mapView = new GameMap();
		notePanel = new RichTextView(10, 15 + GameDraw.lineHeight, GameDraw.screenWidth - 20, GameDraw.screenHeight - GameDraw.lineHeight * 2 - 25);
		messageBar = new RichTextView(0, 2, GameDraw.screenWidth, RichTextView.lineHeight);
		dialogView = new RichTextView(0, 0, GameDraw.screenWidth - 36, RichTextView.lineHeight * 4);
		dialogView.pointer = dialogState;
		battleView = new BattleView();
		GameState.resetShortcutTable();
		loadRecord(1);
		loadRecord(4);
		loadRecord(20);
		// The listener handles pushed replies and runs the poll (commands 0 and 6) on its own thread.
		replyListener = new ServerConnection2();
		new Thread(replyListener).start();
		GameState.current = GameState.createState(null, null, 0);

		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			int elapsed = (int) (now - last);
			last = now;
			blinkCounter++;
			Resources.tickCooldown(elapsed, Resources.sharedCooldown);
			Resources.tickCooldown(elapsed, Resources.petSharedCooldown);
			Resources.tickAllCooldowns(elapsed, skillList);
			// ServerConnection.onTick replaces a connection that stalled for 25 s.
			if (pendingConnection != null) {
				gameConnection = pendingConnection;
				pendingConnection = null;
			}
			if (battleState == 1) {
				battleState = 0;
				battleScreen = GameState.current;
			} else if (battleState == 3) {
				battleState = 0;
				if (screenId == 5) {
					leaveBattle();
				}
			}
			repaint();
			serviceRepaints();
			long wait = FRAME_TIME - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(wait > 10 ? wait : 10);
			} catch (InterruptedException e) {
			}
		}
		stopped = true;
		if (gameConnection != null) {
			gameConnection.shutdown();
		}
		if (connection != null) {
			connection.shutdown();
		}
		midlet.notifyDestroyed();
	}

	/** Back to the screens; the world poll (command 0) replaces the battle poll (6). */
	private static void leaveBattle() {
		screenId = 0;
		battleView.reset();
		ServerConnection2.pendingCommand = (phase == 4) ? 0 : -1;
	}

	private static boolean inBattle() {
		return screenId == 5 && GameState.current == battleScreen;
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, GameDraw.screenWidth, GameDraw.screenHeight);
		if (inBattle()) {
			// The battle is fought over the map, drawn again each frame under it.
			if (GameMap.loading) {
				mapView.draw(g);
			}
			battleView.handleInput();
			battleView.paint(g);
		} else {
			ScreenPainter.render(g);
		}
		if (!dialogs.isEmpty()) {
			drawDialog(g);
		}
	}

	/**
	 * Keys are not handled here but queued for the next frame: the screens also call this from
	 * their touch code while they are being painted.
	 */
	public void keyPressed(int k) {
		if (!dialogs.isEmpty()) {
			dialogKey = k;
			return;
		}
		if (k >= -4 && k <= -1) {
			heldKey = k;
		}
		if (inBattle()) {
			if (k >= KEY_NUM1 && k <= KEY_NUM9) {
				BattleView.f_pressedMainKey = k;
			} else {
				battleView.f_mainKey = k;
			}
			return;
		}
		pendingKey = k;
	}

	public void keyReleased(int k) {
		if (k == heldKey) {
			heldKey = 0;
		}
	}

	public void hideNotify() {
		heldKey = 0;
	}

	private static GameState touchTarget() {
		if (!dialogs.isEmpty()) {
			return dialogState;
		}
		if (inBattle()) {
			return battleView.f_drawState;
		}
		return GameState.current;
	}

	public void pointerPressed(int x, int y) {
		GameState s = touchTarget();
		if (s == null) {
			return;
		}
		dragging = dragEnabled = false;
		s.touchX = x;
		s.touchY = y;
		s.extra = x;
		s.lastTouchY = y;
		s.touchEvent = 1;
	}

	public void pointerDragged(int x, int y) {
		GameState s = touchTarget();
		if (s == null) {
			return;
		}
		dragging = dragEnabled = true;
		s.touchX = x;
		s.touchY = y;
		s.touchEvent = 1;
	}

	public void pointerReleased(int x, int y) {
		GameState s = touchTarget();
		if (s == null) {
			return;
		}
		dragging = dragEnabled = false;
		s.touchX = x;
		s.touchY = y;
		s.extra = x;
		s.lastTouchY = y;
		s.touchEvent = 2;
	}

	/**
	 * The map screen (action 14). Left soft key opens the main menu (9), fire on the selected NPC
	 * opens its menu (16), '*' turns the shortcut page and the digits run the shortcut keys.
	 */
	public void render(Graphics g, GameState screen) {
		PlayerState self = Role.localPlayerState;
		// Under a menu the map is drawn but takes no keys: those are the menu's.
		int key = screen == GameState.current ? screen.pendingButton : 0;
		switch (key) {
		case -6:
			GameState.push(null, 9);
			break;
		case -5:
			// Fire selects the nearest actor ahead (a target left out of reach is dropped first);
			// on a selected NPC it opens the NPC's menu, whose lists are asked for again.
			if (self.target != null && !GameDraw.rectsIntersect(self.target.pixelX - 15, self.target.pixelY - 15, 30, 30, self.pixelX - 80, self.pixelY - 80, 160, 160)) {
				self.target.targeted = false;
				self.target = null;
			}
			if (self.target == null) {
				GameDraw.refreshSelection(Actors.visibleActors);
				break;
			}
			for (int i = 0; i < mapView.npcs.size(); i++) {
				PetCard npc = (PetCard) mapView.npcs.elementAt(i);
				if (npc.detailView == self.target) {
					npc.release(true);
					npc.loadMenuItems();
					GameState.push(npc, 16);
					break;
				}
			}
			break;
		case KEY_STAR:
			shortcutPage = (shortcutPage + 1) % 2;
			break;
		case KEY_NUM1: case KEY_NUM2: case KEY_NUM3: case KEY_NUM4: case KEY_NUM5: case KEY_NUM6: case KEY_NUM7: case KEY_NUM8: case KEY_NUM9: {
			Object[] entry = (Object[]) shortcutTable.get(new Integer(key - KEY_NUM0 + shortcutPage * 10));
			if (entry != null) {
				ActionPanel.handleCommand(screen, ((int[]) entry[0])[1]);
			}
			break;
		}
		default:
			break;
		}
		// Nothing is drawn while a map loads.
		if (!GameMap.loading) {
			return;
		}
		// The tile table of the map's tileset (/mapc/<tilesetId>.bin) is read when the tileset changes.
		if (mapView.tilesetId != loadedTileset) {
			GameMap.loadMapTiles(mapView.tilesetId);
			loadedTileset = mapView.tilesetId;
		}
		// Called every frame with the held key: a step is taken only once the player is aligned.
		Actors.handleKey(key != 0 ? key : screen == GameState.current ? heldKey : 0, self, mapView);
		if (!self.path.isEmpty()) {
			Actors.advanceOnPath(self, mapView);
		}
		// Target selection and the world poll read the facing the player last walked as savedFacing.
		self.savedFacing = self.facing;
		mapView.handleTap();
		// The camera follows the player, who may also walk a path.
		GameDraw.clampCameraToMap(self.pixelX, self.pixelY, mapView);
		mapView.draw(g);
		mapView.collectVisibleObjects(GameDraw.cameraX, GameDraw.cameraY, GameDraw.screenWidth, GameDraw.screenHeight);
		Actors.drawActors(g, screen, mapView);
		g.setClip(0, 0, GameDraw.screenWidth, GameDraw.screenHeight);
		GameDraw.systemChatPanel.paint(g, false);
		messageBar.drawMarquee(g);
		GameDraw.drawShadowedString(g, "\u83dc\u5355", 3, GameDraw.screenHeight - GameDraw.fontHeight - 3, 0, 0xffffff, 0);
		if (GameDraw.rectsIntersect(screen.touchX, screen.touchY, 1, 1, 0, GameDraw.screenHeight - 24, 40, 24) && screen.touchEvent == 2) {
			screen.touchEvent = 0;
			Tribe.canvas.keyPressed(-6);
		}
	}

	/** HP and MP bars; mode 1 (battle) adds the numbers. */
	public void drawStatus(Graphics g, GameState s, int mode, int hp, int maxHp, int mp, int maxMp) {
		int width = 50;
		int x = 3;
		int y = 3;
		GameDraw.drawProgressBar(g, x, y, maxHp > 0 ? hp * width / maxHp : 0, width, 0);
		GameDraw.drawProgressBar(g, x, y + 6, maxMp > 0 ? mp * width / maxMp : 0, width, 1);
		if (mode == 1) {
			GameDraw.drawValueRatio(g, x + width + 6, y, hp, maxHp, 0xffffff, true);
			GameDraw.drawValueRatio(g, x + width + 6, y + 6, mp, maxMp, 0xffffff, true);
			// The commands of the shortcut page the digits pick, greyed while they cool down.
			Actor self = battleView.findUnit(BattleView.f_selfId);
			int step = GameDraw.screenWidth / 9;
			for (int i = 0; i < 9; i++) {
				battleView.drawCommandIcon(g, (GameDraw.screenWidth - 9 * step) / 2 + i * step, GameDraw.screenHeight - 22, skillTable, skillList, self, Resources.sharedCooldown, i + 1 + pageIndex * 10);
			}
		}
	}

	/** Grey cover, e.g. over a skill icon that is cooling down. */
	public static void drawFill(Graphics g, int x, int y, int w, int h, boolean processAlpha) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] rgb = new int[w * h];
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = 0x99000000;
		}
		g.drawRGB(rgb, 0, w, x, y, w, h, processAlpha);
	}

	/** Called from the network thread while it waits for the map screen. */
	public static void refreshScreen() {
		Tribe.canvas.repaint();
		Tribe.canvas.serviceRepaints();
		try {
			Thread.sleep(FRAME_TIME);
		} catch (InterruptedException e) {
		}
	}

	public static void paintWidget(Graphics g, RichTextView widget, boolean fullRedraw) {
		widget.paint(g, fullRedraw);
	}

	// ---- requests ----

	/** One request handler per request: the reply handler reads the request's payload back. */
	public static void postEvent(Object payload, int cmd) {
		if (gameConnection == null) {
			return;
		}
		ServerConnection2 request = new ServerConnection2();
		request.pendingPayload = payload;
		gameConnection.sendIfNotPending(request, cmd);
	}

	/** As postEvent, but queued even while a request with the same command is pending. */
	public static void postEventAlt(Object payload, int cmd) {
		if (gameConnection == null) {
			return;
		}
		ServerConnection2 request = new ServerConnection2();
		request.pendingPayload = payload;
		gameConnection.enqueue(request, cmd);
	}

	public static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	public static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null) {
			out.writeUTF(s);
		}
	}

	/** Entering the world (reply 87): the map screen becomes the root and the poll starts. */
	public static void initState() {
		// Kind 3 is the player's own actor, which target selection passes over.
		Role.localPlayerState.kind = 3;
		// A battle left for the role list (notice -12) is over.
		if (screenId == 5) {
			leaveBattle();
		}
		GameMap.loadMap(mapId, (short) 0);
		GameState.current = GameState.createState(null, null, 14);
		// The role's own data (reply 21): name, level, class, HP/MP, combat values, worn equipment.
		localRole.stats = null;
		localRole.getStats();
		phase = 4;
		lastTickTime = 0L;
		frameStartTime = 0L;
		ServerConnection2.pendingCommand = 0;
	}

	// ---- dialogs ----

	/** style -1: notice with OK; 1: yes/no; 2: a server question answered yes/no. */
	public static void addDialog(int id, int arg, String text, int style) {
		addDialog(id, arg, text, style, 0, (byte) 0);
	}

	public static void addDialogWithFlag(int id, int arg, String text, int style, byte flag) {
		addDialog(id, arg, text, style, 0, flag);
	}

	public static void addDialogWithDelay(int id, int arg, String text, int style, int extra) {
		addDialog(id, arg, text, style, extra, (byte) 0);
	}

	private static void addDialog(int id, int arg, String text, int style, int extra, byte flag) {
		dialogs.addElement(new Object[] { new Integer(id), new Integer(arg), text, new Integer(style), new Integer(extra), new Byte(flag) });
	}

	private void drawDialog(Graphics g) {
		Object[] d = (Object[]) dialogs.elementAt(0);
		int id = ((Integer) d[0]).intValue();
		int style = ((Integer) d[3]).intValue();
		int w = GameDraw.screenWidth - 20;
		int h = GameDraw.lineHeight * 2 + RichTextView.lineHeight * 4 + 16;
		int x = 10;
		int y = (GameDraw.screenHeight - h) / 2;
		if (!dialogActive) {
			dialogActive = true;
			dialogState.touchState = 0;
			dialogState.touchEvent = 0;
			dialogView.setBounds(x + 10, y + GameDraw.lineHeight + 10, w - 20, RichTextView.lineHeight * 4);
			dialogView.setText((String) d[2]);
			dialogState.touchState = 1;
			// The captcha dialog takes its input through the form in server mode.
			serverMode = (id == 179);
		}
		if (dialogState.touchState == 0) {
			// Rebuilt from the lines after the input form replaced one of them.
			String text = "";
			for (int i = 0; i < dialogView.lines.size(); i++) {
				text = text + dialogView.lines.elementAt(i) + "\r\n";
			}
			dialogView.setText(text);
			dialogState.touchState = 1;
		}
		dialogState.pendingButton = dialogKey;
		dialogKey = 0;
		dialogState.buttonLabels[0] = "\u63d0\u793a";
		dialogState.buttonLabels[1] = "\u786e\u5b9a";
		dialogState.buttonLabels[2] = (style == -1) ? "" : "\u53d6\u6d88";
		GameState.drawConfirmBox(g, dialogState, x, y, w, h, true);
		GameState.paintWidget(g, dialogState, dialogView, false);
		switch (dialogState.pendingButton) {
		case -1:
		case KEY_NUM2:
			dialogView.selectPrevious();
			break;
		case -2:
		case KEY_NUM8:
			dialogView.selectNext();
			break;
		case -5:
			if (!dialogView.items.isEmpty()) {
				int[] info = (int[]) ((Object[]) dialogView.items.elementAt(dialogView.focusIndex))[0];
				if (info[0] == 2) {
					InputForm.showEditor(dialogView.focusIndex, GameState.inputForm);
					break;
				}
			}
			closeDialog(d, true);
			break;
		case -6:
		case KEY_STAR:
			closeDialog(d, true);
			break;
		case -7:
		case KEY_POUND:
			closeDialog(d, style == -1);
			break;
		default:
			break;
		}
	}

	private static void closeDialog(Object[] d, boolean yes) {
		dialogs.removeElementAt(0);
		dialogActive = false;
		serverMode = false;
		int id = ((Integer) d[0]).intValue();
		int arg = ((Integer) d[1]).intValue();
		int style = ((Integer) d[3]).intValue();
		int extra = ((Integer) d[4]).intValue();
		byte flag = ((Byte) d[5]).byteValue();
		if (style == -1) {
			if (id == -100) {
				// 网络中断：结束游戏
				Tribe.canvas.running = false;
			} else if (id == -11 || id == -17) {
				// The game connection was cancelled: back to the title screen.
				GameState.current = GameState.createState(null, null, 0);
			}
			return;
		}
		if (id == 179) {
			// The captcha typed into the form goes back on OK.
			if (yes) {
				postEvent(inputBuffer, 179);
				GameState.dirty = false;
			}
			return;
		}
		if (style == 2) {
			// A question from the server: the answer goes back with the same command.
			int answer = yes ? 1 : 0;
			if (id == 40 || id == 118) {
				postEvent(new int[] { arg, extra, answer }, id);
			} else {
				postEvent(new int[] { arg, answer }, id);
			}
			return;
		}
		if (!yes) {
			if (flag == 1) {
				// "是否继续游戏?" answered no
				Tribe.canvas.running = false;
			}
			return;
		}
		switch (id) {
		case 17: {
			ListEntry entry = new ListEntry(arg);
			entry.name = Role.resolveOrCreate(arg).displayName;
			entry.mode = (byte) extra;
			gameConnection.sendIfNotPending(entry, 17);
			break;
		}
		case 33:
			postEvent(new Integer(arg), 33);
			break;
		case 51:
			((Mail) confirmingMail).requestDelete();
			break;
		case 67:
		case 112:
			postEvent(new int[] { arg, extra }, id);
			break;
		case 120:
			postEvent(new Object[] { new int[] { arg, extra }, "" }, 120);
			break;
		case 130:
			postEvent(new int[] { 7, extra, arg, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 130);
			break;
		case 1130:
		case 3130:
		case 4130:
		case 5130:
		case 8130: {
			// Refine to +7 or more, punch, unseal, wash, decompose: on yes the craft action goes on
			// as it does without the question, command 130 with its type and the slots' items.
			int[] cmd = new int[12];
			cmd[0] = id == 1130 ? 11 : id == 3130 ? 1 : id == 4130 ? 15 : id == 5130 ? 16 : 17;
			for (int i = 0; i < 5; i++) {
				cmd[1 + i] = ActionPanel.craftSlots[i] == null ? 0 : ActionPanel.craftSlots[i].itemId;
			}
			postEvent(cmd, 130);
			ActionPanel.craftSlots = new Item[6];
			if (GameState.current.action == 274) {
				GameState.current.parent.touchState = 0;
				GameState.current.parent.listIndex = 0;
				GameState.pop();
			}
			break;
		}
		case 2130:
			// The full-body repair: the repair list's value for it (-1) as the type, no slots.
			postEvent(new int[] { arg, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 130);
			break;
		case 147:
			Item.equipItem();
			GameState.pop();
			break;
		case 153:
			postEvent(new Byte((byte) arg), 153);
			break;
		case 247:
			Item.discardItem(arg);
			break;
		case 1114:
			// Buying gold on the market: the price and lots screen, as Sell gold opens its own.
			GameDraw.draftEntry = new Envelope();
			GameDraw.draftEntry.payload = new Item();
			GameDraw.draftEntry.lots = 1;
			GameState.push(null, 196);
			break;
		case 1001: {
			Quest quest = Quest.findByQuestId((short) arg);
			if (quest != null) {
				Quest.requestRemove(quest);
			}
			GameState.pop();
			break;
		}
		default:
			break;
		}
	}

	// ---- record store ----

	public static void saveRecord(int n) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			switch (n) {
			case 1:
				writeString(out, Role.loginName);
				writeString(out, Role.loginPassword);
				writeString(out, userNameText);
				writeString(out, passwordText);
				writeString(out, GameState.accountInput);
				writeString(out, GameState.passwordInput);
				out.writeInt(localRole.id);
				break;
			case 2:
				for (int i = 0; i < settingFlags.length; i++) {
					out.writeBoolean(settingFlags[i]);
				}
				out.writeInt(GameState.chatLineCount);
				out.writeInt(GameState.graphicsQuality);
				out.writeByte(GameState.scrollSpeed);
				break;
			case 4:
				out.writeBoolean(BattleView.f_renew);
				break;
			case 5:
				writeString(out, serverUrls[2]);
				out.writeInt(serverList.size());
				for (int i = 0; i < serverList.size(); i++) {
					writeRow(out, (String[]) serverList.elementAt(i));
				}
				break;
			case 6:
				writeRow(out, lastLogin);
				break;
			case 7: {
				out.writeInt(shortcutTable.size());
				for (Enumeration keys = shortcutTable.keys(); keys.hasMoreElements();) {
					Integer key = (Integer) keys.nextElement();
					Object[] entry = (Object[]) shortcutTable.get(key);
					out.writeInt(key.intValue());
					out.writeInt(((int[]) entry[0])[0]);
					out.writeInt(((int[]) entry[0])[1]);
					writeString(out, (String) entry[1]);
				}
				break;
			}
			case 20:
				writeString(out, ServerConnection2.token);
				out.writeLong(ServerConnection2.tokenTime);
				writeString(out, ServerConnection2.code);
				out.writeLong(ServerConnection2.codeTime);
				break;
			default:
				// 8 + job: the skill keys and the linked skills, by skill type
				writeUnits(out, skillTable);
				writeUnits(out, linkedTable);
				break;
			}
			out.close();
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("tribe" + n, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** A record never saved leaves the state as it is. */
	public static void loadRecord(int n) {
		try {
			RecordStore store = RecordStore.openRecordStore("tribe" + n, true);
			byte[] data = (store.getNumRecords() == 0) ? null : store.getRecord(1);
			store.closeRecordStore();
			if (data == null) {
				return;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			switch (n) {
			case 1:
				Role.loginName = readString(in);
				Role.loginPassword = readString(in);
				userNameText = readString(in);
				passwordText = readString(in);
				GameState.accountInput = readString(in);
				GameState.passwordInput = readString(in);
				localRole.id = in.readInt();
				break;
			case 2:
				for (int i = 0; i < settingFlags.length; i++) {
					settingFlags[i] = in.readBoolean();
				}
				GameState.chatLineCount = in.readInt();
				GameState.graphicsQuality = in.readInt();
				GameState.scrollSpeed = in.readByte();
				break;
			case 4:
				BattleView.f_renew = in.readBoolean();
				break;
			case 5: {
				serverUrls[2] = readString(in);
				serverList.removeAllElements();
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					serverList.addElement(readRow(in));
				}
				break;
			}
			case 6:
				lastLogin = readRow(in);
				break;
			case 7: {
				shortcutTable.clear();
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					int key = in.readInt();
					int icon = in.readInt();
					int code = in.readInt();
					shortcutTable.put(new Integer(key), new Object[] { new int[] { icon, code }, readString(in) });
				}
				break;
			}
			case 20:
				ServerConnection2.token = readString(in);
				ServerConnection2.tokenTime = in.readLong();
				ServerConnection2.code = readString(in);
				ServerConnection2.codeTime = in.readLong();
				break;
			default:
				readUnits(in, skillTable);
				readUnits(in, linkedTable);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void writeRow(DataOutputStream out, String[] row) throws IOException {
		out.writeInt(row.length);
		for (int i = 0; i < row.length; i++) {
			writeString(out, row[i]);
		}
	}

	private static String[] readRow(DataInputStream in) throws IOException {
		String[] row = new String[in.readInt()];
		for (int i = 0; i < row.length; i++) {
			row[i] = readString(in);
		}
		return row;
	}

	private static void writeUnits(DataOutputStream out, Hashtable table) throws IOException {
		out.writeInt(table.size());
		for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
			Integer key = (Integer) keys.nextElement();
			out.writeInt(key.intValue());
			out.writeByte(((UnitInfo) table.get(key)).typeId);
		}
	}

	/** Each saved type is bound to the known skill of that type. */
	private static void readUnits(DataInputStream in, Hashtable table) throws IOException {
		table.clear();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			int key = in.readInt();
			UnitInfo probe = new UnitInfo();
			probe.typeId = in.readByte();
			int index = skillList.indexOf(probe);
			table.put(new Integer(key), index == -1 ? probe : skillList.elementAt(index));
		}
	}
}
