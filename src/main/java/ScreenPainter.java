/*
 * Draws every menu screen of the game and turns each frame's key code or touch into state changes,
 * pushed or popped screens and posted events. render picks the screen to paint: when the top
 * screen is inactive it walks up the parent chain to the nearest active one and paints it first,
 * then the top one over it. drawScreen copies GameState2.pendingKey into the top screen's
 * pendingButton, maps the star and pound keys to the soft keys -6 and -7, calls the one painter
 * that handles the screen's action number, then clears the key so it is handled for a single
 * frame. Most painters use touchState as a small state machine: state 0 builds text, lists or
 * geometry, usually falling through into state 1, which handles the key, wraps or clamps the
 * indices and paints. Static fields such as craftSlots, GameDraw.draftEntry, lockObject,
 * valueInput and tooltipText carry data from a screen to the screens it pushes and back, so a
 * screen must be left through its cancel path for them to be reset.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static state and static painters; nothing here uses an instance. Throughout the
 * painters -6 acts as confirm, -7 as cancel or back, -1 to -4 as up, down, left and right, and
 * KEY_FIRE, declared further down as -5, as the centre key. touchEvent 1 is treated as a press
 * that moves the selection and touchEvent 2 as a release that activates, and each handler that
 * reacts to a release sets touchEvent back to 0 so the same tap is not handled twice in one frame.
 */
public final class ScreenPainter extends ActionPanel
{
    /**
     * Row of menuLabels shown on the title menu, recomputed every pass from whether
     * Role.loginName is set.
     */
    public static byte titleMenuRow = 0;
    /**
     * Both rows must stay the same length, because key navigation bounds selectedIndex by row 0
     * whatever titleMenuRow is.
     */
    public static final String[][] menuLabels = new String[][] 
	{ 
		{"游客注册", "登陆游戏", "联网设置", "官方网站", "退出游戏"},
		{"快速进入", "登陆游戏", "联网设置", "官方网站", "退出游戏"} 
	};
    public static PlayerState[] screenSlots = new PlayerState[3];
    /**
     * Title-screen images keyed by short names, filled in state 0 of the title screen. Which keys
     * are present depends on the screen size tests made while loading, and the drawing code in
     * state 1 reads each piece under matching size tests, so the table and those tests must be
     * changed together when a piece is added.
     */
    public static Hashtable imageTable = new Hashtable();

	/**
	 * Title screen for action 0. State 0 tears down what an earlier session left behind and loads
	 * the title images, then returns without drawing; state 1 runs every later frame, handling
	 * keys and touches before painting the pieces, the one-line menu bar and its two arrows.
	 */
	private static void handleHomeScreen(Graphics graphics, GameState state)
    {
        switch (state.touchState)
        {
            case 0:
            {
                // Session reset starts here. State 0 runs once for each entry into the title
                // screen, because it ends by setting touchState to 1, so all of the clearing below
                // happens before the first title frame is painted.
                GameMap.overlayImage = null;

                PlayerState localPlayer = Role.localPlayerState;
				localPlayer.inBattle = false;
                localPlayer.flagCount = 0;
				GameDraw.pendingText = "";
				GameState2.loginForm.hovered = -1;

				// Role caches and lookup table, the equipped, inventory and warehouse item lists
				// and the sprite buffer are all emptied, so no item or role from the previous
				// login remains visible in any screen opened afterwards.
				Role.cache.clear();
				Role.lookupTable.clear();
				Item.equipped.removeAllElements();
				Item.inventory.removeAllElements();
				Item.warehouse.removeAllElements();
				Actors.spriteBuffer.removeAllElements();
                ServerConnection2.pendingCommand = -1;

				GameMap.active = true;
				GameState2.menuDirty = false;
				// Protocol.header needs at least 8 entries: slot 0 is set and slots 1 to 7 are
				// cleared.
				Protocol.header[0] = 1;
				for (int index = 0; index < 7; index++)
				{
					Protocol.header[index + 1] = 0;
				}

                // Any open game connection is shut down and dropped before the map and the lists
                // are cleared, so a reply arriving late has no connection left to come through on.
                if (GameState2.gameConnection != null)
                {
                    GameState2.gameConnection.shutdown();
                    GameState2.gameConnection = null;
                }

                // Only a nonzero phase has a loaded map view, so the view is unloaded just then;
                // the phase goes back to 0 first.
                if (GameState2.phase != 0)
                {
                    GameState2.phase = 0;
                    GameState2.mapView.unload();
                }

                // The local player's link, event and pending lists, the map data and background
                // caches and every object list of the map view (items, sprites, NPCs, monsters,
                // drops) are emptied together.
                Role.localPlayerState.links.removeAllElements();
                Role.localPlayerState.events.removeAllElements();
                Role.localPlayerState.pending.removeAllElements();
				GameMap.dataCache.clear();
				GameMap.bgImageCache.clear();
                GameState2.mapView.visibleItems.removeAllElements();
                GameState2.mapView.visibleSprites.removeAllElements();
                GameState2.mapView.npcs.removeAllElements();
                GameState2.mapView.monsters.removeAllElements();
                GameState2.mapView.drops.removeAllElements();

                PetCard.pendingItems.removeAllElements();
				PetCard.listCache.clear();
				PetCard.tempCache.clear();
                ResourceData.cacheLarge.clear();
                ResourceData.cacheMedium.clear();

                // Both timestamps restart from zero for the next session.
                GameState2.lastTickTime = 0L;
                GameState2.frameStartTime = 0L;

                // Every social, trade, mail, quest, shop and record list kept in GameState2 is
                // emptied in one sweep; adding a new per-session list there means adding its clear
                // here as well.
                GameState2.chatLog.removeAllElements();
                GameState2.messages.removeAllElements();
                GameState2.friends.removeAllElements();
                GameState2.serverList.removeAllElements();
                GameState2.guilds.removeAllElements();
                GameState2.mailList.removeAllElements();
                GameState2.tasks.removeAllElements();
                GameState2.skills.removeAllElements();
                GameState2.buffs.removeAllElements();
                GameState2.questList.removeAllElements();
                GameState2.shops.removeAllElements();
                GameState2.bags.removeAllElements();
                GameState2.rewardList.removeAllElements();
                GameState2.trades.removeAllElements();
                GameState2.teams.removeAllElements();
                GameState2.pets.removeAllElements();
                GameState2.auctions.removeAllElements();
                GameState2.records.removeAllElements();
                GameState2.orders.removeAllElements();
                GameState2.rankList.removeAllElements();
                GameState2.titles.removeAllElements();
                GameState2.notices.removeAllElements();
                GameState2.invites.removeAllElements();
                GameState2.gifts.removeAllElements();
                GameState2.history.removeAllElements();

				GameState2.imageMap.clear();
				GameState2.layoutCache.clear();
				GameState.iconCache.clear();

                GameState2.logs.removeAllElements();
                GameState2.dialogs.removeAllElements();

                GameState2.cacheTable.clear();
                GameState2.currentPath = null;
                Actors.previousActors.removeAllElements();
                Actors.pendingActors.removeAllElements();
                Actors.actors.removeAllElements();
                Actors.visibleActors.removeAllElements();
                // The actor lists are emptied and flagged for a rebuild together.
                Actors.needsRebuild = true;

                // A new array of seven unread flags, one per chat channel; the chat screen has
                // seven tabs and indexes this array by tab, so its length must match the tab
                // count.
                GameDraw.panelUnread = new boolean[7];
                for (int index = 0; index < GameDraw.chatPanels.length; index++)
                {
					GameDraw.chatPanels[index].clearContents();
                }
				GameDraw.systemChatPanel.clearContents();
				GameState2.notePanel.clearContents();

				GameDraw.resourceLoadingDisabled = false;

				// Records 5 and 6 are read again through GameState2.loadRecord before the image
				// loading below.
				GameState2.loadRecord(5);
				GameState2.loadRecord(6);

				// title screen pieces; which ones are needed depends on the screen size
				imageTable.put("center",GameDraw.loadImage("/title/6.h"));
				imageTable.put("liujin", GameDraw.loadImage("/title/company.h"));
				imageTable.put("wordback", GameDraw.loadImage("/title/back.h"));
				imageTable.put("arrow",GameDraw.loadImage("/title/arrow.h"));
				imageTable.put("online",GameDraw.loadImage("/title/online.h"));
				
				// Size thresholds for the pieces: taller than 220 adds the piece under the centre;
				// wider than 176 or taller than 240 adds the pieces beside the centre; 240 high or
				// less picks the small name images and taller screens the big ones plus top and
				// bottom bars; wider than 240 adds the outer side pieces; 320 by 320 or larger
				// adds the four corners.
				if( screenHeight > 220)		
					imageTable.put("centerAdd",GameDraw.loadImage("/title/9.h"));
				
				if( screenWidth > 176 || screenHeight > 240 )		
				{
					imageTable.put("leftR",GameDraw.loadImage("/title/5.h"));
					imageTable.put("rightL",GameDraw.loadImage("/title/7.h"));
				}
				
				if( screenHeight <= 240 ) {
					imageTable.put("nameS",GameDraw.loadImage("/title/smallName.h"));
					imageTable.put("subSname",GameDraw.loadImage("/title/subSname.h"));
				}
				if(screenHeight > 240 ) {
					imageTable.put("nameB",GameDraw.loadImage("/title/bigName.h"));
					imageTable.put("subBname",GameDraw.loadImage("/title/subBname.h"));
					imageTable.put("top",GameDraw.loadImage("/title/2.h"));
					imageTable.put("botton",GameDraw.loadImage("/title/11.h"));
				}
				if( screenWidth > 240)		{
					imageTable.put("leftL",GameDraw.loadImage("/title/4.h"));
					imageTable.put("rightR",GameDraw.loadImage("/title/8.h"));
				}
				if(screenWidth >= 320 && screenHeight >= 320)	{
					imageTable.put("leftT",GameDraw.loadImage("/title/1.h"));
					imageTable.put("rightT",GameDraw.loadImage("/title/3.h"));
					imageTable.put("leftB",GameDraw.loadImage("/title/10.h"));
					imageTable.put("rightB",GameDraw.loadImage("/title/12.h"));
				}

                // Loading takes a single frame and returns without painting, so the first title
                // frame appears on the next call.
                state.touchState = 1;
                return;
            }
            case 1:
            {
                // Keys are handled before any drawing, so a change of selection shows in the same
                // frame that the key arrives.
                switch (state.pendingButton)
                {
                    // Fire on entry 0 depends on the login state: with no login name it opens
                    // screen 6 with the first field hovered; with a saved last login it connects
                    // at once using the typed account and password; otherwise it opens screen 2
                    // with the second field hovered. Every other entry opens a screen directly.
                    case -6:
                    case KEY_FIRE:
					case Canvas.KEY_NUM5:
                        if (state.selectedIndex == 0)
                        {
                            if (Role.loginName.length() == 0)
                            {
                                push(null, 6);
                                GameState2.loginForm.hovered = 0;
                                break;
                            }
                            else if (GameState2.lastLogin[0].length() > 0)
							{
								// The last-used server becomes the selected server before the
								// connection is made, so the login goes to the same server as last
								// time.
								GameState2.selectedServer = GameState2.lastLogin;
								if (GameState2.lastLogin[0].length() == 0)
								{
									push(null, 7);
									break;
								}	
								// The command carries the typed account and password. A new
								// ServerConnection replaces any earlier one and sends command 9
								// with it; the previous connection is shut down first so two login
								// connections are never open at once.
								CommandMessage msg = new CommandMessage();
								msg.args = new String[]{
									accountInput,
									passwordInput
								};
								if (GameState2.connection != null)
								{
									GameState2.connection.shutdown();
								}
								GameState2.connection = new ServerConnection(msg, GameState2.networkMode,new LruCache(), new Hashtable(4), GameState2.serverUrls);
								GameState2.connection.sendIfNotPending(msg, 9);
								break;
							}
							else 
							{
								push(null, 2);
								GameState2.loginForm.hovered = 1;
								break;
							}
                        }
                        else
						{
							// Entry n opens screen n + 1: entry 1 opens action 2, the login form;
							// entry 2 action 3, the network menu; entry 3 action 4, a dialog;
							// entry 4 action 5, the news screen. Returning here skips this frame's
							// painting, and drawScreen still clears the key afterwards.
							push(null, 1 + state.selectedIndex);
							return;
                        }
                    // Down, right and keys 6 and 8 step forward and stop at the last entry rather
                    // than wrapping; row 0's length serves as the bound whichever row is shown.
                    case -2:
					case -4:
					case Canvas.KEY_NUM6:
					case Canvas.KEY_NUM8:
                        if (state.selectedIndex < menuLabels[0].length-1)
                        {
                            state.selectedIndex++;
                        }
                        
						break;
                    // Up, left and keys 2 and 4 stop at entry 0. Only the touch arrows further
                    // down can move past either end, and the wrap applied before drawing the label
                    // brings such a value back on the next frame.
                    case -1:
					case -3:
					case Canvas.KEY_NUM2:
					case Canvas.KEY_NUM4:
                        if (state.selectedIndex > 0)
                        {
                            state.selectedIndex--;
                        }

                        break;
                }

                // No pending server command while the title screen is up; written each frame.
                ServerConnection2.pendingCommand = -1;
                // Black fills the whole screen first, so any area not covered by a title piece on
                // an unusual screen size stays black.
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);            
				
				// nameShift moves the title names up or down; barLift lifts the menu bar off the
				// bottom. Height 220 gives -10 and 10, height 240 gives 0 and 20, taller screens
				// -50 and 20.
				int nameShift = -50;
				int barLift = 20;
				
				if(screenHeight <= 220) {
					nameShift = -10;
					barLift = 10;
				}
				else if ( screenHeight > 220 && screenHeight <=240){
					nameShift = 0;
				}
                     
				// loX and loY place the 176 by 220 centre piece in the middle of the screen. For
				// example a 240 by 320 screen gives loX (240 - 176) / 2 = 32 and loY (320 - 220) /
				// 2 = 50, although height 320 then replaces loY below.
				int loX = (screenWidth - 176) / 2;
				int loY = (screenHeight - 220)/2;
				// A 240-high screen starts the centre at the very top instead of 10 pixels down,
				// which the centring above would give.
				if( screenHeight == 240) {
					loY = 0;
				}
				// At height 320 the top bar is drawn above the centre, so the centre starts just
				// below it at the bar's height.
				if( screenHeight == 320) {
					loY = ((Image)imageTable.get("top")).getHeight();
					
				}
				
				// At width 320 the centre is pushed right past both left pieces, since those are
				// drawn leftward from loX.
				if(screenWidth == 320 )
					loX = ((Image)imageTable.get("leftR")).getWidth() + ((Image)imageTable.get("leftL")).getWidth();
				
				// loH is the bottom edge that the menu bar and the lower image are placed against:
				// the screen bottom in general, or for heights of 320 and more the bottom of the
				// bottom bar, which sits under the inner side piece.
				int loH = screenHeight;
				if(screenHeight >= 320)
					loH = loY + ((Image)imageTable.get("leftR")).getHeight() + ((Image)imageTable.get("botton")).getHeight();
				
				// Centre piece first; every other piece is positioned relative to loX and loY or
				// to another piece's width and height.
				graphics.drawImage((Image) imageTable.get("center"), loX, loY, 0);
				// Screens 240 high or less put the small name near the top, shifted by nameShift,
				// the badge under the 'online' key 20 pixels right of centre and 20 up from the
				// name's bottom, and the subtitle overlapping the name's last 10 pixels.
				if(screenHeight <= 240) {
					graphics.drawImage((Image) imageTable.get("nameS"),(screenWidth - ((Image) imageTable.get("nameS")).getWidth()) / 2, loY + nameShift,  0);
					graphics.drawImage((Image) imageTable.get("online"),screenWidth/2+20,loY + nameShift + ((Image) imageTable.get("nameS")).getHeight()-20,  0);
					graphics.drawImage((Image) imageTable.get("subSname"),(screenWidth - ((Image) imageTable.get("subSname")).getWidth()) / 2,loY + nameShift + ((Image) imageTable.get("nameS")).getHeight() - 10,  0);
				
				}
				// The extra piece goes directly under the centre piece, starting at the centre's
				// height.
				if(screenHeight >= 240)
					graphics.drawImage((Image) imageTable.get("centerAdd"),loX, loY + ((Image) imageTable.get("center")).getHeight(),  0);
				
				// The inner side pieces sit directly left and right of the centre; the right one
				// starts at the centre's right edge.
				if(screenWidth > 176) {
					graphics.drawImage((Image) imageTable.get("leftR"),loX-((Image) imageTable.get("leftR")).getWidth(), loY,  0);
					graphics.drawImage((Image) imageTable.get("rightL"),loX+((Image) imageTable.get("center")).getWidth(), loY,  0);
				}
				
				// Top and bottom bars start at the left edge of the inner left piece and run above
				// and below it.
				if(screenHeight > 240) {
					graphics.drawImage((Image) imageTable.get("top"),loX-((Image) imageTable.get("leftR")).getWidth(), loY-((Image) imageTable.get("top")).getHeight(),  0);
					graphics.drawImage((Image) imageTable.get("botton"),loX-((Image) imageTable.get("leftR")).getWidth(), loY+((Image) imageTable.get("leftR")).getHeight(),  0);
				}
				// The outer side pieces go outside the inner ones; the right outer piece uses the
				// inner left piece's width for its offset.
				if(screenWidth > 240) {
					graphics.drawImage((Image) imageTable.get("leftL"),loX-((Image) imageTable.get("leftR")).getWidth()-((Image) imageTable.get("leftL")).getWidth(), loY,  0);
					graphics.drawImage((Image) imageTable.get("rightR"),loX+((Image) imageTable.get("center")).getWidth() + ((Image) imageTable.get("leftR")).getWidth(), loY,  0);
				}
				
				// Corners sit above and below the outer side pieces, using the same x positions as
				// those pieces.
				if(screenWidth >= 320 && screenHeight >= 320) {
					graphics.drawImage((Image) imageTable.get("leftT"),loX-((Image) imageTable.get("leftR")).getWidth()-((Image) imageTable.get("leftL")).getWidth(), loY - ((Image) imageTable.get("leftT")).getHeight(),  0);
					graphics.drawImage((Image) imageTable.get("rightT"),loX+ ((Image) imageTable.get("center")).getWidth()+((Image) imageTable.get("leftR")).getWidth(), loY-((Image) imageTable.get("rightT")).getHeight(),  0);
					graphics.drawImage((Image) imageTable.get("leftB"),loX-((Image) imageTable.get("leftR")).getWidth()-((Image) imageTable.get("leftL")).getWidth(), loY + ((Image) imageTable.get("leftR")).getHeight(),  0);
					graphics.drawImage((Image) imageTable.get("rightB"),loX+ ((Image) imageTable.get("center")).getWidth()+((Image) imageTable.get("leftR")).getWidth(), loY + ((Image) imageTable.get("leftR")).getHeight(),  0);
				}
				// Taller screens use the big name images, with the badge 30 pixels right of centre
				// and 35 up from the name's bottom.
				if(screenHeight > 240 ) {
					graphics.drawImage((Image) imageTable.get("nameB"),(screenWidth - ((Image) imageTable.get("nameB")).getWidth()) / 2, loY+ nameShift,  0);
					graphics.drawImage((Image) imageTable.get("online"),screenWidth/2+30,loY + nameShift+ ((Image) imageTable.get("nameB")).getHeight()-35,  0);
					graphics.drawImage((Image) imageTable.get("subBname"),(screenWidth - ((Image) imageTable.get("subBname")).getWidth()) / 2,loY + nameShift + ((Image) imageTable.get("nameB")).getHeight()-10,  0);
				}
				

				// The menu bar sits barLift pixels above loH and centred; the image under the
				// 'liujin' key sits flush against loH.
				graphics.drawImage((Image) imageTable.get("wordback"),(screenWidth - ((Image) imageTable.get("wordback")).getWidth()) / 2,loH - ((Image) imageTable.get("wordback")).getHeight()-barLift, 0);
				graphics.drawImage((Image) imageTable.get("liujin"),(screenWidth - ((Image) imageTable.get("liujin")).getWidth()) / 2,loH - ((Image) imageTable.get("liujin")).getHeight(),  0);
				int arrowWidth = ((Image) imageTable.get("arrow")).getWidth();
				// left arrow is the right arrow drawn transformed
				GameDraw.drawTransformedImage(graphics,(Image) imageTable.get("arrow"), (screenWidth - ((Image) imageTable.get("wordback")).getWidth()) / 2 - ((Image) imageTable.get("arrow")).getWidth(), loH -((Image) imageTable.get("wordback")).getHeight()-barLift+5, 0, 0, arrowWidth, ((Image) imageTable.get("arrow")).getHeight(), 4);
				// The right arrow starts at the bar's right edge; both arrows sit 5 pixels below
				// the bar's top edge, the left one drawn from the same image with transform 4.
				graphics.drawImage((Image) imageTable.get("arrow"),(screenWidth + ((Image) imageTable.get("wordback")).getWidth()) / 2,loH -((Image) imageTable.get("wordback")).getHeight()-barLift+5,  0);

                // Row 1 differs from row 0 only in its first label, and it is chosen whenever a
                // login name is known. Recomputing it every frame makes a name set during the
                // session switch the label at once.
                titleMenuRow = Role.loginName.length() > 0 ? (byte)1:(byte)0;
                // Wrapping here brings touch steps from the previous frame back into range; with
                // five entries a step back from entry 0 becomes 4 and a step past 4 becomes 0.
                state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, menuLabels[titleMenuRow].length);
                // The selected label is centred on the screen and placed inside the bar image,
                // vertically centred for one font line plus one pixel.
                GameDraw.drawOutlinedString(graphics, menuLabels[titleMenuRow][state.selectedIndex], screenWidth / 2, loH -((Image) imageTable.get("wordback")).getHeight()-barLift + (((Image) imageTable.get("wordback")).getHeight() - GameDraw.fontHeight) / 2 + 1, Graphics.HCENTER | Graphics.TOP, 0xD612D4, 0x052BA7);

                // A release on the middle of the bar, inset 30 pixels from each end, sends
                // KEY_FIRE to the canvas. The touch event is cleared first so the same release
                // does not fire again.
                if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, (screenWidth - ((Image) imageTable.get("wordback")).getWidth()) / 2+30, loH -((Image) imageTable.get("wordback")).getHeight() - barLift, ((Image) imageTable.get("wordback")).getWidth() - 60, ((Image) imageTable.get("wordback")).getHeight())
                    && state.touchEvent == 2)
                {
                    state.touchEvent = 0;
                    Tribe.canvas.keyPressed(KEY_FIRE);
                }

                // A press on the strip left of the bar, which includes 20 pixels of the bar, steps
                // back one entry; the strip right of the bar steps forward. These changes happen
                // after the wrap above, so the next frame wraps the result.
                if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, 0, loH -((Image) imageTable.get("wordback")).getHeight() - barLift, (screenWidth - ((Image) imageTable.get("wordback")).getWidth())/2 + 20, ((Image) imageTable.get("wordback")).getHeight()))
                {
                    if (state.touchEvent == 1)
                    {
                        state.touchEvent = 0;
                        state.selectedIndex--;
                    }
                }
                else if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, (screenWidth + ((Image) imageTable.get("wordback")).getWidth())/2, loH -((Image) imageTable.get("wordback")).getHeight() - barLift, (screenWidth - ((Image) imageTable.get("wordback")).getWidth())/2 + 20, ((Image) imageTable.get("wordback")).getHeight()))
                {
                    if (state.touchEvent == 1)
                    {
                        state.touchEvent = 0;
                        state.selectedIndex++;
                    }
                }

                // The key is cleared here as well as in drawScreen before returning.
                state.pendingButton = 0;
				return;
            }
        }
    }

	/**
	 * Server list for actions 1 and 7. State 0 fills the text view with the last-login server (if
	 * one is stored), each known server and a final refresh line, and keeps a parallel Vector of
	 * server rows in state.data, so view line i matches rows element i and the refresh line has no
	 * row.
	 */
	private static void handleServerList(Graphics graphics, GameState state)
    {
        switch (state.touchState)
        {
            case 0:
            {
                state.buttonLabels[0] = "选择服务器";

                // The view is created once and then cleared and reused on later entries.
                if (state.widget == null) {
					state.widget = new RichTextView(10,GameDraw.lineHeight + 15, screenWidth - 20, screenHeight - GameDraw.lineHeight*2 - 25);
				}
				else {
					state.widget.clearContents();
				}
                state.selectedIndex = 0;
				state.widget.reset();
                Vector rows = new Vector();

                // The last-login line comes first, so its row must also be added first to keep
                // lines and rows aligned.
                if (!GameState2.lastLogin[0].equals("")) {
					String caption = "上次登录" + GameState2.lastLogin[0];
					// A caption wider than the view keeps only the first six characters of the
					// server name.
					if(GameDraw.font.stringWidth(caption) > state.widget.width ) {
						caption = "上次登录" + GameState2.lastLogin[0].substring(0, 6);
					}
					state.widget.setText(caption);
					rows.addElement(GameState2.lastLogin);
				}

                for (int index = 0; index < GameState2.serverList.size(); index++)
                {
                    String[] server = (String[])GameState2.serverList.elementAt(index);
                    state.widget.appendText(server[0]);
                    rows.addElement(server);
                }

				// The refresh line is last and has no row, so selecting it makes the view's index
				// equal rows.size() and takes the refresh branch below.
				state.widget.appendText("刷新服务器列表");

                state.data = rows;
                state.touchState = 1;
                break;
            }
            // Setup ends with a break that falls out of the switch, so the list is handled and
            // painted on the setup frame too; any other touch state returns without painting.
            case 1: break;
            default:
                return;
        }

        Vector rows = (Vector)state.data;
        int size = rows.size();
        switch (state.pendingButton)
        {
            // Back shuts down and drops the game connection before leaving.
            case -7:
				if(GameState2.gameConnection != null)
				{
					GameState2.gameConnection.shutdown();
					GameState2.gameConnection = null;
				}
				pop();
				return;
            case -6:
			case KEY_FIRE:
			case Canvas.KEY_NUM5:
                // The view's own selection decides the row, since up and down move the view rather
                // than selectedIndex.
                state.selectedIndex = state.widget.selectedIndex;
                // A server row was chosen. Elements 1 to 4 of the row give the default URL and the
                // HTTP host, port and path used by later requests.
                if(size > 0 && size > state.selectedIndex) 
				{
						GameState2.selectedServer = (String[])rows.elementAt(state.selectedIndex);
						ServerConnection.defaultUrl = GameState2.selectedServer[1];
						HttpRequest.serverHost = GameState2.selectedServer[2];
						HttpRequest.serverPort = GameState2.selectedServer[3];
						HttpRequest.serverPath = GameState2.selectedServer[4];
						
					// Action 7 opens the game connection and posts login event 1 with the stored
					// user name and password; action 1 either opens screen 6 when GameState2.pay
					// is set or sends command 10 with account, password and phone number.
					if( state.action == 7)
						{				   
							if(GameState2.gameConnection != null)
							{
								GameState2.gameConnection.shutdown();
								GameState2.gameConnection = null;
							}
							// Network modes below 3 start a ServerThread first and block this
							// thread for five seconds before the connection is made.
							if(GameState2.networkMode < 3) {
								new ServerThread(GameState2.networkMode).start();
								Thread.yield();
								try {
									Thread.sleep(5000);
								} catch (Exception ignored) {
							} 
							}
						// The connection type follows networkMode: 1 uses a ServerConnection with
						// code 13, other modes below 10 code 12, modes 10, 11 and 14 an
						// HttpRequest with the mode, and any other mode a ServerConnection given
						// the mode itself.
						GameState2.gameConnection = (GameState2.networkMode == 1) ? new ServerConnection(GameState2.replyListener, 13) : (GameState2.networkMode < 10) ? new ServerConnection(GameState2.replyListener, 12) : (GameState2.networkMode <= 11 || GameState2.networkMode == 14)?new HttpRequest(GameState2.replyListener, GameState2.networkMode):new ServerConnection(GameState2.replyListener, GameState2.networkMode);
							String[] args = new String[]{
								GameState2.userNameText,
								GameState2.passwordText
							};
							GameState2.postEvent(args, 1);					
						}
						else
						{
							if(GameState2.pay)
							{
								push(null, 6);
							}
							else
							{
								GameState2.loginForm.stepCount = 0;
								
								// A fixed eleven-digit number is used unless firstReceipt is set,
								// in which case the typed phone number must pass the check below.
								String phoneNum = "14111111111";
								if(GameState2.firstReceipt)
								{// local phonenumber
									phoneNum = phoneInput;
								}
								// 11 digits, starting with 1 and a second digit of at least 2
								if(phoneNum.length() == 11 && Integer.parseInt(phoneNum.substring(0,1),10) == 1 && Integer.parseInt(phoneNum.substring(0,2),10) >= 12)
								{
									// Command 10 carries account, password and phone number on a
									// new connection that replaces any earlier one.
									CommandMessage msg = new CommandMessage();
									msg.args = new String[]{
										accountInput,
										passwordInput,
										phoneNum
									};
									
									if(GameState2.connection != null)
									{
										GameState2.connection.shutdown();
									}
									
									GameState2.connection = new ServerConnection(msg,GameState2.networkMode,new LruCache(), new Hashtable(4), GameState2.serverUrls);
									GameState2.connection.sendIfNotPending(msg, 10);
								}
								else
								{
									GameState2.addDialog(-1, 1, "请输入正确的手机号码！", -1);
								}						
							}
						}
                    break;
                }   
				else
                {             
					// Past the last row, which is the refresh line or any line of an empty list, a
					// fresh connection sends request 150.
					if(GameState2.connection != null)
                    {
                        GameState2.connection.shutdown();
                    }
              
					GameState2.connection = new ServerConnection(GameState2.replyListener, GameState2.networkMode, new LruCache(), new Hashtable(4), GameState2.serverUrls);
					GameState2.connection.sendIfNotPending(GameState2.replyListener,150);
					break;
                }
			case -2:
			case Canvas.KEY_NUM8:
                state.widget.selectNext();
				break;
			case -1:
			case Canvas.KEY_NUM2:
                state.widget.selectPrevious();
				break;
        }       
		// The key is cleared before drawing so the frame and view below see no pending key.
		state.pendingButton = 0;
        drawScrollPanel(graphics, state, 0, 0, screenWidth, screenHeight);
        paintWidget(graphics, state, state.widget, false);
    }


// Paint-time state screens.
	private static void paintNetworkMenu(Graphics g, GameState state) {
		// Network mode picker with five options. The upper half lists the options and the lower
		// half a text view describing the chosen one; listIndex is the highlighted option and
		// selectedIndex the chosen one. Both soft keys store the highlighted option as networkMode
		// 10 + n, with options 0 and 1 swapped, and close the screen.
		final String[] labels = { "NET\u9ad8\u901f", "WAP\u9ad8\u901f", "WAP\u7f51\u7edcA",
				"WAP\u7f51\u7edcB", "WAP\u9ad8\u901f\u5907\u7528" };
		// Short screens, and 240-high landscape ones, use the font height for option rows instead
		// of the view's line height.
		int lineH = RichTextView.lineHeight;
		if (screenHeight <= 220 || (screenHeight == 240 && screenWidth >= screenHeight))
			lineH = GameDraw.fontHeight;
		int rowStep;
		switch (state.touchState) {
		case 0:
		// State 100 is set by fire or a release on an option; it rewrites the description for the
		// new choice without reading networkMode again, which state 0 does.
		case 100: {
			current.buttonLabels[0] = "\u8054\u7f51\u8bbe\u7f6e";
			if (state.widget == null)
				state.widget = new RichTextView(18, screenHeight / 2 + 23,
						screenWidth - 2 * 18,
						screenHeight / 2 - GameDraw.lineHeight - 29);
			if (state.touchState == 0) {
				// networkMode 10 maps to option 1, 11 to option 0 and higher modes to mode mod 10,
				// so 12 gives 2 and 14 gives 4; modes below 10 leave the index as it was.
				if (GameState2.networkMode == 10)
					state.selectedIndex = 1;
				else if (GameState2.networkMode == 11)
					state.selectedIndex = 0;
				else if (GameState2.networkMode >= 10)
					state.selectedIndex = GameState2.networkMode % 10;
				// The highlight starts on the chosen option.
				state.listIndex = state.selectedIndex;
			}
			// The description follows the chosen option; options 2 to 4 only get their own text
			// while Tribe.ready is false.
			if (state.selectedIndex == 0) {
				state.widget
						.setText("<\u989c\u8272ff0000>"
								+ labels[0]
								+ "<\u989c\u82725e4355>\u9700\u8981\u8bbe\u7f6e\u624b\u673a\u9ed8\u8ba4\u63a5\u5165\u70b9 GPRS\u8fde\u63a5\u4e92\u8054\u7f51 \u3001CMNET\uff0c\u901f\u5ea6\u6700\u5feb\uff0c\u6d41\u91cf\u4f4e\u3002");
			}
			else if (state.selectedIndex == 1) {
				state.widget
						.setText("<\u989c\u8272ff0000>"
								+ labels[1]
								+ "<\u989c\u82725e4355>\u9002\u5408\u63a5\u5165\u70b9\u662f \u79fb\u52a8\u68a6\u7f51 \u3001CMWAP \u65e0\u9650\u91cf\u53ca\u6709\u9650\u6d41\u91cfWAP\u7528\u6237\uff0c\u901f\u5ea6\u5feb\uff0c\u6d41\u91cf\u4f4e\u3002");
			}
			else if (!Tribe.ready) {
				if (state.selectedIndex == 4)
					state.widget
							.setText("<\u989c\u8272ff0000>"
									+ labels[4]
									+ "<\u989c\u82725e4355>\u9002\u5408:WAP\u9ad8\u901f\u65e0\u6cd5\u4f7f\u7528\u7684\u5730\u533a\u4f5c\u4e3a\u5907\u7528\u63a5\u53e3\uff0c\u4e0d\u63a8\u8350\u4f7f\u7528\u3002");
				else if (state.selectedIndex == 2 || state.selectedIndex == 3) {
					state.widget
							.setText("<\u989c\u8272ff0000>WAP\u7f51\u7edc<\u989c\u82725e4355>\u9002\u5408\u63a5\u5165\u70b9\u4e3a \u79fb\u52a8\u68a6\u7f51 \u3001CMWAP \u65e0\u9650\u6d41\u91cf\u7684WAP\u7528\u6237\u3002");
				}
			}
			// No break: state 1 runs in the same frame, so setup and the first input pass share
			// it.
			state.touchState = 1;
		}
		case 1:
			switch (state.pendingButton) {
			case KEY_FIRE:
			case Canvas.KEY_NUM5:
				// Fire makes the highlighted option the chosen one and refreshes the description
				// through state 100.
				state.selectedIndex = state.listIndex;
				state.touchState = 100;
				break;
			case -1: // '上'
			case Canvas.KEY_NUM2:
				// In the list up moves the highlight; in the view it scrolls up, and from the
				// view's first line it moves focus back to the list.
				if (state.activeList == 0)
					state.listIndex--;
				else if (state.widget.selectedIndex == 0)
					state.activeList = 0;
				else
					state.widget.selectPrevious();
				break;
			case -2: // '下'
			case Canvas.KEY_NUM8:
				// Down past the last option moves focus to the description view; listIndex is then
				// 5 and the clamp below puts it back to 4.
				if (state.activeList == 0) {
					state.listIndex++;
					if (state.listIndex >= labels.length)
						state.activeList = 1;
				} else
					state.widget.selectNext();
				break;
			case -6: // 确认
			case -7: // 取消
				// Both soft keys commit the highlighted option, so cancel also stores it.
				state.selectedIndex = state.listIndex;
				int mode = state.selectedIndex;
				// the first two options are stored swapped
				if (state.selectedIndex == 0)
					mode = 1;
				else if (state.selectedIndex == 1)
					mode = 0;
				// Stored modes run from 10 to 14; for example option 0 stores 11, option 1 stores
				// 10 and option 3 stores 13.
				GameState2.networkMode = 10 + mode;
				// The login connection is shut down and cleared once the mode changes.
				if (GameState2.connection != null) {
					GameState2.connection.shutdown();
					GameState2.connection = null;
				}
				pop();
				return;
			}
			// Both indices are clamped to 0..4 rather than wrapped, so the highlight stops at
			// either end of the list.
			state.selectedIndex = GameDraw.clampIndex(state.selectedIndex,
					labels.length);
			state.listIndex = GameDraw.clampIndex(state.listIndex,
					labels.length);
			// Rows share the upper half less 20 pixels; for example height 320 gives (160 - 20) /
			// 5 = 28 pixels per row.
			rowStep = (screenHeight / 2 - 20) / labels.length;
			drawHeader(g, screenHeight / 2 + 10);
			drawTab(g, 10, screenHeight / 2 + 10 + 5,
					screenWidth - 2 * 10,
					screenHeight / 2 - 10 - 2 - 1 - GameDraw.lineHeight
							- 2 * 5, 0);
			drawConfirmBox(g, state, 0, 0, screenWidth, screenHeight, false);
			// Each option is a rounded box two thirds of the screen wide starting at one sixth of
			// the width, with the label centred in it; the hit area is the label plus 5 pixels on
			// each side.
			for (int i = 0; i < labels.length; i++) {
				int rowX = screenWidth / 6;
				int rowY = 35 + i * rowStep + (rowStep - lineH) / 2;
				int boxWidth = screenWidth * 2 / 3;
				int boxHeight = lineH;
				g.setColor(11770529);
				g.fillRoundRect(rowX, rowY, boxWidth, boxHeight, 5, 5);
				int textW = GameDraw.font.stringWidth(labels[i]) + 2
						* 5;
				int textH = GameDraw.fontHeight;
				int textX = rowX + (boxWidth - textW) / 2;
				int textY = rowY + (boxHeight - textH) / 2;
				// A press highlights the option; a release chooses it and refreshes the
				// description, the same as fire.
				if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, textX, textY, textW,
						textH)) {
					if (state.touchEvent == 1)
						state.listIndex = i;
					else if (state.touchEvent == 2) {
						state.touchEvent = 0;
						state.selectedIndex = i;
						state.touchState = 100;
					}
				}
				// The chosen option gets a filled highlight behind its label; the highlighted one
				// gets an arrow on each side, the left one drawn from the same image with
				// transform 4.
				if (i == state.selectedIndex) {
					g.setColor(15912614);
					g.fillRoundRect(textX, textY, textW, textH, 5, 5);
				}
				if (i == state.listIndex) {
					g.drawImage(uiImages[4], textX + textW + 5, textY
							+ (textH - 9) / 2, 0);
					GameDraw.drawTransformedImage(g, uiImages[4], textX + -10, textY
							+ (textH - 9) / 2, 0, 0, 5, 9, 4);
				}
				g.setColor(7031905);
				g.drawString(labels[i], textX + 5, textY, 0);
			}
			paintWidget(g, state, state.widget, false);
		}
	}

	/**
	 * Login and registration form for actions 2 and 6. State 0 rebuilds the text view with input
	 * fields for account and password, adds nickname and phone fields when registering, then
	 * buildItemLists runs over the view; state 1 handles keys and paints.
	 */
	private static void paintLoginScreen(Graphics g, GameState state) {
		String masked;
		String shownAccount = "";
		switch (state.touchState) {
		case 0:
			masked = "";
			// Action 6 is registration and anything else login; both soft-key captions follow it.
			if (current.action == 6) {
				current.buttonLabels[0] = "游戏注册";
				current.buttonLabels[1] = "注册";
			} else {
				current.buttonLabels[0] = "游戏登陆";
				current.buttonLabels[1] = "登陆";
			}
			// The password itself is never shown; any non-empty password displays as eight stars.
			if (passwordInput.length() > 0)
				masked = "********";
			if (accountInput.length() > 0)
				shownAccount = accountInput;
			if (state.widget == null)
				state.widget = new RichTextView(10, GameDraw.lineHeight + 15,
						screenWidth - 10 * 2, screenHeight
								- GameDraw.lineHeight * 2 - 5 * 5);
			else
				state.widget.clearContents();
			state.widget.appendText("\u6e38\u620f\u8d26\u53f7\uff1a<\u8f93\u5165\u6587\u5b57"
					+ shownAccount + ">");
			state.widget.appendText("\u6e38\u620f\u5bc6\u7801\uff1a<\u8f93\u5165\u6587\u5b57"
					+ masked + ">");
			// The nickname field appears only when registration was opened from screen 9.
			if (current.action == 6
					&& current.parent.action == 9)
				state.widget.appendText("\u89d2\u8272\u6635\u79f0\uff1a<\u8f93\u5165\u6587\u5b57"
						+ nicknameInput + ">");
			if (current.action == 6)
				state.widget.appendText("\u624b\u673a\u53f7\u7801\uff1a<\u8f93\u5165\u6587\u5b57"
						+ phoneInput + ">");
			// Action 2 adds two link buttons on one line below the fields.
			if (current.action == 2)
				state.widget
						.appendText("<\u786e\u5b9a\u6e38\u620f\u767b\u9646>  <\u786e\u5b9a\u8d26\u53f7\u6ce8\u518c>");
			state.widget
					.appendText("\u7528\u6237\u5bc6\u7801\u957f\u5ea6\u81f3\u5c11\u89814\u4f4d\u3002\n\u90d1\u91cd\u627f\u8bfa\uff1a\u6ce8\u518c\u514d\u8d39\uff0c\u6e38\u620f\u514d\u8d39\u3002");
			buildItemLists(state.widget);
			// No break: state 1 runs in the same frame.
			state.touchState = 1;
		case 1:
			switch (state.pendingButton) {
			case -7: // 取消
				pop();
				return;
			// Right moves to the next link in the view; left is shared with deleting phone digits
			// below.
			case -4: // '右'
				state.widget.focusNextLink();
				break;
			case -6: // 确认
				// Confirm hands the whole form to handleLogin; fire only activates the focused
				// field or link.
				handleLogin(state);
				break;
			case KEY_FIRE:
				handleAction(state.widget);
				break;
			case -1: // '上'
				state.widget.selectPrevious();
				break;
			case -2: // '下'
				state.widget.selectNext();
				break;
			case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
				// Digit keys type into the phone field only on the registration form when pending
				// holds exactly three entries and the view's focus is on the field recorded in
				// entry 2; at most 11 digits are kept. Setting state 0 rebuilds the form so the
				// new digit shows.
				if (state.action == 6 && pending.size() == 3) {
					// 注册时，数字键输入手机号码
					Object[] entry = (Object[]) pending.elementAt(2);
					int inputIdx = ((Integer) entry[0]).intValue();
					if (state.widget.focusIndex == inputIdx && GameState.phoneInput.length() < 11) {
						// The key code minus KEY_NUM0 gives the digit, so key 7 appends 7. The
						// code is read from current, the top screen, which is this screen whenever
						// it receives keys.
						GameState.phoneInput += current.pendingButton - Canvas.KEY_NUM0;
						state.touchState = 0;
					}
				}
				break;
			case -3: // '左'
				// With exactly three entries in pending, left deletes the last phone digit when
				// the phone field has focus and does nothing otherwise; with any other count left
				// moves the link focus back.
				if (pending.size() == 3) {
					// 删除手机号码的最后一位
					Object[] entry = (Object[]) pending.elementAt(2);
					int inputIdx = ((Integer) entry[0]).intValue();
					if (state.widget.focusIndex == inputIdx && GameState.phoneInput.length() > 0) {
						GameState.phoneInput = GameState.phoneInput.substring(0, GameState.phoneInput.length() - 1);
						state.touchState = 0;
					}
				} else
					state.widget.focusPreviousLink();
				break;
			}
			// The form is painted as it stands; a digit typed above shows once state 0 rebuilds
			// the view on the next frame.
			drawConfirmBox(g, state, 0, 0, screenWidth, screenHeight, true);
			paintWidget(g, state, state.widget, false);
			break;
		default:
			break;
		}
	}

	// Paints a small text input box for a number key binding or a short text.
	private static void paintNameInput(Graphics g, GameState state) {
		// The parent's action decides what confirm does: 39 binds a unit to key 1 to 9, 52 stores
		// a linked unit, 26 binds a shortcut and 44 posts text for the locked item. valueInput
		// holds the typed value between frames and is emptied on each path that closes the box.
		int digit;
		switch (state.touchState) {
		case 0:
			state.active = false;
			String caption = null;
			// For parent 44 data is the caption string; for the other parents it is an array whose
			// element 1 is the caption and element 0 the unit or entry to store.
			if (state.parent.action == 44) {
				caption = (String) state.data;
			} else {
				Object[] entries = (Object[]) state.data;
				caption = (String) entries[1];
			}
			if (state.widget == null) {
				// The box is 124 wide and three view lines high, centred; the vertical centring
				// also leaves 7 pixels of frame above and below.
				int numLines = 3;
				int boxWidth = 124;
				int boxHeight = RichTextView.lineHeight * numLines;
				int boxX = (screenWidth - boxWidth) / 2;
				int boxY = (screenHeight - 7 * 2 - RichTextView.lineHeight * numLines) / 2;
				state.widget = new RichTextView(boxX, boxY, boxWidth, boxHeight);
			}
			state.widget.setText(caption);
			// The field shows valueInput as it stands, so the digit handler below sets state 0 to
			// rebuild it after each key.
			state.widget.appendText("<\u8f93\u5165\u6587\u5b57" + valueInput + ">");
			// No break: state 1 runs in the same frame.
			state.touchState = 1;
		case 1:
			switch (state.pendingButton) {
			case -7: // 取消
				valueInput = "";
				pop();
				return;
			case -6: // 确认
				// Parent 39 needs a first character of 1 to 9. Under a grandparent 48 the unit
				// goes into skillTable at digit + skillPage * 10, so digit 3 on page 2 gives key
				// 23; otherwise it goes into the locked item's props under the digit.
				if (state.parent.action == 39) {
					if (valueInput.length() > 0) {
						if ((digit = Integer.parseInt(valueInput.substring(0, 1))) >= 1 && digit <= 9) {
							Object[] entries = (Object[]) state.data;
							UnitInfo unit = (UnitInfo) entries[0];
							if (state.parent.parent.action == 48) {
								int key = digit + GameState2.skillPage * 10;
								GameState2.skillTable.put(new Integer(key), unit);
							} else {
								Item item = (Item) lockObject;
								item.props.put(new Integer(digit), unit);
							}
						} else
							// 输入的不是1-9
							GameState2.addDialog(-1, 1, "\u8bf7\u8f93\u5165\u6570\u5b571-9", -1);
						// Two pops close this box and the screen under it; an out-of-range digit
						// shows a message but still closes both. Empty input breaks out and leaves
						// the box open.
						pop();
						valueInput = "";
						pop();
						return;
					}
					break;
				}
				// Parent 52 parses the whole text, which the digit keys set to a bare digit. A
				// number outside 1 to 9 shows a message and closes only this box; a valid one goes
				// to linkedTable under a great-grandparent 48, otherwise to the locked item's
				// extraProps.
				if (state.parent.action == 52) {
					int num = 0;
					if (valueInput.length() > 0) {
						num = Integer.parseInt(valueInput);
						if (num < 1 || num > 9)
							GameState2.addDialog(-1, 1, "\u8bf7\u8f93\u5165\u6570\u5b571-9", -1);
						else {
							Object[] entries = (Object[]) state.data;
							UnitInfo unit = (UnitInfo) entries[0];
							if (state.parent.parent.parent.action == 48) {
								GameState2.linkedTable.put(new Integer(num), unit);
								valueInput = "";
								pop();
								return;
							}
							Item item = (Item) lockObject;
							item.extraProps.put(new Integer(num), unit);
						}
						valueInput = "";
						pop();
						return;
					}
					break;
				}
				// Parent 26 binds entry 0 of data at digit + shortcutPage * 10, so digit 4 on page
				// 1 gives key 14; it closes this box in every case once something was typed.
				if (state.parent.action == 26) {
					int num = 0;
					if (valueInput.length() > 0) {
						num = Integer.parseInt(valueInput.substring(0, 1));
						if (num < 1 || num > 9)
							GameState2.addDialog(-1, 1, "\u8bf7\u8f93\u5165\u6570\u5b571-9", -1);
						else {
							Object[] entries = (Object[]) state.data;
							int key = num + GameState2.shortcutPage * 10;
							GameState2.shortcutTable.put(new Integer(key), entries[0]);
							valueInput = "";
							pop();
							return;
						}
						valueInput = "";
						pop();
						return;
					}
					break;
				}
				// Parent 44 posts event 120 with the locked item's id, the constant 7 and the
				// text, then pops here and again below, closing two screens.
				if (state.parent.action == 44) {
					if (valueInput.length() <= 0)
						break;
					Item item = (Item) lockObject;
					int[] target = { item.itemId, 7 };
					Object[] event = { target, valueInput };
					GameState2.postEventAlt(event, 120);
					pop();
				}
				valueInput = "";
				pop();
				return;
			case KEY_FIRE:
				handleAction(state.widget);
				break;
			case -1: // '上'
				state.widget.selectPrevious();
				break;
			case -2: // '下'
				state.widget.selectNext();
				break;
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
				// For parents 39 and 26 a digit key replaces the value with the digit followed by
				// a suffix character, which is why the confirm code reads only the first
				// character; parent 52 gets the bare digit and other parents ignore digit keys.
				if (state.parent.action == 39 || state.parent.action == 26) {
					if (state.pendingButton >= Canvas.KEY_NUM1 && state.pendingButton <= Canvas.KEY_NUM9)
						valueInput = String.valueOf(state.pendingButton - Canvas.KEY_NUM0) + "键";
				} else if (state.parent.action == 52 && state.pendingButton >= Canvas.KEY_NUM1
						&& state.pendingButton <= Canvas.KEY_NUM9)
					valueInput = String.valueOf(state.pendingButton - Canvas.KEY_NUM0);
				// The view is rebuilt next frame to show the new value.
				state.touchState = 0;
				break;
			}
			if (state.widget == null)
				return;
			// A release on the left half of the soft-key strip acts as confirm; a release anywhere
			// outside the box, widened by about 6 pixels on each side, acts as cancel.
			if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, 0, screenHeight
					- GameDraw.lineHeight - 2 - 0, screenWidth / 2, GameDraw.lineHeight)
					&& state.touchEvent == 2) {
				state.touchEvent = 0;
				// 触摸确定
				Tribe.canvas.keyPressed(-6);
			}
			if (!GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, state.widget.x - 5,
					state.widget.y, state.widget.width + 2 * 6, state.widget.height)
					&& state.touchEvent == 2) {
				state.touchEvent = 0;
				Tribe.canvas.keyPressed(-7);
			}
			paintWidget(g, state, state.widget, true);
			break;
		default:
			break;
		}
	}

/**
 * Screen painters for role creation, line choice and role selection. Each one runs once per frame
 * and uses state.touchState as a small state machine whose switch cases fall through.
 */

	private static void drawCreateRole(Graphics g, GameState state) {
		// Role creation for action 13. Left and right change the draft's sex, look and job on rows
		// 0 to 2, row 3 opens the nickname editor, and the preview sprite and appearance[0] are
		// worked out again every frame from the draft. This first value is the height of the
		// description panel filling the lower half above the soft-key strip.
		int sideBarHeight = screenHeight / 2 - 3 - GameDraw.lineHeight - 5;
		int boxHeight = GameDraw.lineHeight;
		int itemOffset = 4;
		// Short screens and 240-high landscape screens use font-height rows and no vertical text
		// offset.
		if (screenHeight <= 220 || screenHeight == 240
				&& screenWidth >= screenHeight) {
			itemOffset = 0;
			boxHeight = GameDraw.fontHeight;
		}
		switch (state.touchState) {
		// Mode 0 resets the draft to look 0 and job 1 each time it is entered, then falls
		// through so the caption is set before input is handled.
		case 0: // '\0'
			GameState2.draftRole.look = 0;
			GameState2.draftRole.job = 1;
			state.buttonLabels[0] = "\u521b\u5efa\u89d2\u8272";
			if (state.widget == null) {
				state.widget = new RichTextView(18, screenHeight / 2 + 8, screenWidth - 36,
						sideBarHeight - 16);
			}
		// Mode 2 is entered whenever job changes, so the caption is refreshed once and the
		// switch falls into mode 1. The caption chosen depends on job being 0..3.
		case 2: // '\002'
			if (GameState2.draftRole.job == 0) {
				state.widget
						.setText("\u4f5c\u4e3a\u4f20\u7edf\u7269\u7406\u653b\u51fb\u804c\u4e1a\u7684\u6218\u58eb\uff0c\u62e5\u6709\u70ed\u8840\u8c6a\u8fc8\u7684\u6027\u683c\uff0c\u4f5c\u6218\u52c7\u731b\uff0c\u64c5\u957f\u8089\u640f\u662f\u4ed6\u4eec\u7684\u7279\u70b9\uff0c\u800c\u9002\u5408\u5288\u780d\u523a\u6740\u7684\u53cc\u624b\u5251\u8ba9\u4ed6\u4eec\u4f7f\u7528\u7684\u5f97\u5fc3\u5e94\u624b\u3002");
			} else if (GameState2.draftRole.job == 1) {
				state.widget
						.setText("\u9b54\u6cd5\u662f\u5a01\u529b\u548c\u5965\u79d8\u7684\u4ee3\u540d\u8bcd\uff0c\u6cd5\u5e08\u4e5f\u4e00\u76f4\u662f\u5e7f\u53d7\u6b22\u8fce\u7684\u804c\u4e1a\uff0c\u4ed6\u4eec\u4ee5\u9b54\u6cd5\u6756\u4f5c\u4e3a\u6b66\u5668\uff0c\u65e2\u64c5\u957f\u5404\u79cd\u5a01\u529b\u5f3a\u5927\u7684\u653b\u51fb\u6280\u80fd\uff0c\u53c8\u62e5\u6709\u5f88\u591a\u4e0d\u53ef\u601d\u8bae\u7684\u7279\u6b8a\u672c\u9886\u3002");
			} else if (GameState2.draftRole.job == 2) {
				state.widget
						.setText("\u4e00\u76f4\u4ee5\u6765\u5728\u68a6\u5e7b\uff08\u9b54\u529b\uff09\u7cfb\u5217\u7f51\u6e38\u4e2d\uff0c\u9a91\u58eb\u5c31\u662f\u56e2\u961f\u7684\u9886\u8896\uff0c\u4ed6\u4eec\u4e0d\u4f46\u5177\u6709\u51fa\u8272\u7684\u8f85\u52a9\u80fd\u529b\uff0c\u8fd8\u5177\u6709\u5f3a\u5927\u7684\u9b54\u6cd5\u653b\u51fb\u80fd\u529b\uff0c\u5728\u56e2\u961f\u4f5c\u6218\u4e2d\u65f6\u65f6\u523b\u523b\u626e\u6f14\u7740\u65e0\u53ef\u66ff\u4ee3\u7684\u89d2\u8272\u3002");
			} else if (GameState2.draftRole.job == 3) {
				state.widget
						.setText("\u523a\u5ba2\u662f\u4eba\u7c7b\u793e\u4f1a\u5b58\u5728\u7684\u6700\u53e4\u8001\u804c\u4e1a\u4e4b\u4e00\uff0c\u5177\u6709\u5f3a\u5927\u7684\u5355P\u80fd\u529b\uff0c\u5176\u62e5\u6709\u7684\u6280\u80fd\u548c\u64cd\u4f5c\u4e5f\u76f8\u5bf9\u590d\u6742\u3002\u523a\u5ba2\u4ee5\u77ed\u5c0f\u7cbe\u608d\u7684\u62f3\u5203\u4e3a\u6b66\u5668\u3002");
			}
			// No break into state 1.
			state.touchState = 1;
		case 1: // '\001'
			switch (state.pendingButton) {
			case KEY_FIRE:
			case Canvas.KEY_NUM5:
				// Fire on the list matters only on row 3, the nickname row, where it opens the
				// editor.
				if (state.activeList == 0) {
					switch (state.listIndex) {
					case 3: // '\003'
						InputForm.showEditor(
								0,
								inputForm);
						break;
					}
				}
				break;
			case -6:
				// Create the role with the chosen settings and nickname
				if (GameState2.showAds) {
					if (nicknameInput.length() > 0) {
						// Event 87 payload: {sex, job, appearance[0]} plus the name.
						GameState2.postEvent(new Object[] {
								new int[] { GameState2.draftRole.sex,
										GameState2.draftRole.job,
										Role.localPlayerState.appearance[0] },
								nicknameInput },
								87);
					} else {
						InputForm.showEditor(0,
								inputForm);
					}
				} else {
					GameState2.postEvent(new Object[] {
							new int[] { GameState2.draftRole.sex,
									GameState2.draftRole.job,
									Role.localPlayerState.appearance[0] },
							nicknameInput },
							87);
				}
				break;
			case Canvas.KEY_NUM8:
			case -2:
				// Down walks rows 0 to 3 and then moves focus to the description view; listIndex
				// reaches 4 there, and the clamp below puts it back to 3.
				if (state.activeList == 0) {
					state.listIndex++;
					if (state.listIndex > 3)
						state.activeList = 1;
				} else {
					state.widget.selectNext();
				}
				break;
			case Canvas.KEY_NUM2:
			case -1:
				// Up in the view scrolls, and from the view's first line returns focus to the
				// list.
				if (state.activeList == 0) {
					state.listIndex--;
				} else if (state.widget.selectedIndex == 0)
					state.activeList = 0;
				else
					state.widget.selectPrevious();
				break;
			case Canvas.KEY_NUM4:
			case -3:
				// Left and right change the value of the focused row. A job change sets state 2 so
				// the description text is rewritten on the next frame.
				if (state.activeList == 0) {
					if (state.listIndex == 0) {
						GameState2.draftRole.sex--;
					} else if (state.listIndex == 1) {
						GameState2.draftRole.look--;
					} else if (state.listIndex == 2) {
						GameState2.draftRole.job--;
						state.touchState = 2;
					}
				}
				break;
			case Canvas.KEY_NUM6:
			case -4:
				if (state.activeList == 0) {
					if (state.listIndex == 0) {
						GameState2.draftRole.sex++;
					} else if (state.listIndex == 1) {
						GameState2.draftRole.look++;
					} else if (state.listIndex == 2) {
						GameState2.draftRole.job++;
						state.touchState = 2;
					}
				}
				break;
			case -7:
				pop();
				return;
			}
			// Wrapping keeps each value a valid index for the arrays below: sex indexes
			// sexText (2 entries), job indexes classText (4 entries). look wraps over 3.
			GameState2.draftRole.sex = (byte) GameDraw.wrapIndex(GameState2.draftRole.sex,
					2);
			GameState2.draftRole.look = (byte) GameDraw.wrapIndex(GameState2.draftRole.look,
					3);
			GameState2.draftRole.job = (byte) GameDraw.wrapIndex(GameState2.draftRole.job,
					4);
			// Rows clamp to 0..3, so the list does not wrap from the last row to the first.
			state.listIndex = GameDraw.clampIndex(state.listIndex, 4);
			drawHeader(
					g,
					screenHeight / 2 - 10);
			// The preview frame sits in the upper left third of the screen.
			drawWindowFrame(g, 10, 35, screenWidth / 3, screenHeight / 2
					- GameDraw.lineHeight - 20);
			drawTab(g, 10, screenHeight / 2,
					screenWidth - 20, sideBarHeight, 0);
			// A release on the description panel moves focus to it.
			if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1,
					10, screenHeight / 2, screenWidth - 20,
					sideBarHeight)
					&& state.touchEvent == 2) {
				state.touchEvent = 0;
				state.activeList = 1;
			}
			// Preview kind 3 and group 2 are the values used for every preview in this screen, and
			// role selection sets the same pair on its panels.
			Role.localPlayerState.kind = 3;
			// Preview sprite index: job * 2 + sex. For example, job 3 and sex
			// 1 give 7, so the range is 0..7.
			Role.localPlayerState.spriteSet = (short) (byte) ((GameState2.draftRole.job
					* 2 + GameState2.draftRole.sex));
			Role.localPlayerState.group = 2;
			// appearance[0] takes a fixed value per (sex, look) pair. It is also sent in the
			// create event.
			if (GameState2.draftRole.sex == 0) {
				if (GameState2.draftRole.look == 0)
					Role.localPlayerState.appearance[0] = 7;
				else if (GameState2.draftRole.look == 1)
					Role.localPlayerState.appearance[0] = 14;
				else if (GameState2.draftRole.look == 2)
					Role.localPlayerState.appearance[0] = 23;
			} else if (GameState2.draftRole.look == 0)
				Role.localPlayerState.appearance[0] = 7;
			else if (GameState2.draftRole.look == 1)
				Role.localPlayerState.appearance[0] = 13;
			else if (GameState2.draftRole.look == 2)
				Role.localPlayerState.appearance[0] = 25;
			// border takes the job number directly.
			Role.localPlayerState.border = GameState2.draftRole.job;
			// The preview stands horizontally in the middle of the frame's third and a quarter of
			// the way down the screen.
			SpriteRenderer.paintActionLayer(
					g,
					Actors.loadSpriteSet(Role.localPlayerState.kind, Role.localPlayerState.spriteSet), Role.localPlayerState, 10 + screenWidth / 6, 35 + screenHeight / 4,
					0, 0, true, (byte) 3);
			// Four rows share the upper half less 40 pixels; for example height 320 gives (160 -
			// 40) / 4 = 30-pixel rows.
			int rowHeight = (screenHeight / 2 - 40) / 4;
			String sexText[] = { "\u7537", "\u5973" };
			String classText[] = { "\u6218\u58eb",
					"\u6cd5\u5e08", "\u5723\u9a91",
					"\u523a\u5ba2" };
			for (int j = 0; j < 4; j++) {
				int itemX = 10 + screenWidth / 3 + 10;
				int itemY = GameDraw.lineHeight + 10
						+ rowHeight * j + (rowHeight - boxHeight) / 2;
				// The value column is as wide as a two-character label plus 20, so every value
				// starts at the same x.
				int valueWidth = GameDraw.font.stringWidth("\u6218\u58eb") + 20;
				// Rows 0 to 2 get a rounded box with an arrow on either side of the value; row 3
				// gets an input button instead.
				if (j < 3) {
					g.setColor(0xb39aa1);
					g.fillRoundRect(itemX, itemY,
							screenWidth - itemX - 15, boxHeight, 5, 5);
					// The arrow image is drawn plainly to the left of the value and with transform
					// 4 at the right end of the box.
					g.drawImage(uiImages[4], itemX
							+ (screenWidth - itemX - 15)
							- valueWidth - 5,
							itemY + (boxHeight - 9) / 2, 0);
					GameDraw.drawTransformedImage(
							g,
							uiImages[4],
							itemX + (screenWidth - itemX - 15) - 10,
							itemY + (boxHeight - 9) / 2, 0, 0, 5, 9,
							4);
					if (state.activeList == 0
							&& state.listIndex == j)
						GameDraw.drawBlinkFrame(g, itemX, itemY,
								screenWidth - itemX - 15,
								boxHeight, true);
				}
				g.setColor(0x6b4c61);
				if (j == 0) {
					g.drawString("\u6027\u522b", itemX + 5, itemY + itemOffset,
							0);
					g.drawString(sexText[GameState2.draftRole.sex],
							itemX + (screenWidth - itemX - 15)
									- valueWidth + 5,
							itemY + itemOffset, 0);
				} else if (j == 1) {
					g.drawString("\u9020\u578b", itemX + 5, itemY + itemOffset,
							0);
					// Look is shown as its number, 0 to 2.
					g.drawString("" + GameState2.draftRole.look, itemX
							+ (screenWidth - itemX - 15)
							- valueWidth + 5,
							itemY + itemOffset, 0);
				} else if (j == 2) {
					g.drawString("\u804c\u4e1a", itemX + 5, itemY + itemOffset,
							0);
					g.drawString(classText[GameState2.draftRole.job],
							itemX + (screenWidth - itemX - 15)
									- valueWidth + 5,
							itemY + itemOffset, 0);
				} else if (j == 3) {
					g.drawString("\u6635\u79f0", itemX + 5, itemY + itemOffset,
							0);
					int staticWidth = GameDraw.font.stringWidth("\u6635\u79f0");
					drawButton(g, itemX + 10 + staticWidth,
							itemY, screenWidth - itemX - 25
									- staticWidth, boxHeight, false);
					int nameWidth = GameDraw.font
							.stringWidth(nicknameInput);
					g.setColor(0x6b4c61);
					g.drawString(nicknameInput,
							itemX + 10 + staticWidth
									+ (screenWidth - itemX - 25
											- staticWidth - nameWidth)
									/ 2, itemY + itemOffset,
							0);
					if (state.activeList == 0
							&& state.listIndex == j)
						GameDraw.drawBlinkFrame(g, itemX + 10
								+ staticWidth, itemY,
								screenWidth - itemX - 25 - staticWidth - 1,
								boxHeight - 1, true);
				}
				// A press on a row selects it; a release on row 3 while it is selected opens the
				// nickname editor.
				if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1,
						itemX, itemY, screenWidth - itemX - 15,
						boxHeight)) {
					if (state.touchEvent == 1) {
						state.listIndex = j;
					} else if (state.touchEvent == 2
							&& state.listIndex == 3) {
						state.touchEvent = 0;
						InputForm.showEditor(0,
								inputForm);
					}
				}
				// A release on the label part of a row decreases the selected row's value and a
				// release on the value column increases it. Both act on listIndex, which the
				// earlier press on the row set.
				if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1,
						itemX, itemY, screenWidth - itemX - 15
								- valueWidth, boxHeight)) {
					if (state.touchEvent == 2) {
						state.touchEvent = 0;
						if (state.listIndex == 0)
							GameState2.draftRole.sex--;
						else if (state.listIndex == 1)
							GameState2.draftRole.look--;
						else if (state.listIndex == 2) {
							GameState2.draftRole.job--;
							state.touchState = 2;
						}
					} else {
						continue;
					}
				} else {
					if (!GameDraw.rectsIntersect(state.touchX, state.touchY,
							1, 1, itemX
									+ (screenWidth - itemX - 15)
									- valueWidth, itemY,
							valueWidth, boxHeight)
							|| state.touchEvent != 2) {
						continue;
					}
					state.touchEvent = 0;
					if (state.listIndex == 0)
						GameState2.draftRole.sex++;
					else if (state.listIndex == 1)
						GameState2.draftRole.look++;
					else if (state.listIndex == 2) {
						GameState2.draftRole.job++;
						state.touchState = 2;
					}
				}
			}

			drawConfirmBox(g, state, 0, 0, screenWidth,
					screenHeight, false);
			paintWidget(g, state, state.widget, false);
			break;
		}
	}

	/**
	 * Line picker for action 11. Each view line is element 0 of a GameState2.choiceList entry, and
	 * fire posts that entry's element 1 with event 122.
	 */
	private static void drawChooseLine(Graphics g, GameState state) {
		int choiceCount = GameState2.choiceList.size();
		switch (state.touchState) {
		case 0: // '\0'
			state.buttonLabels[0] = "\u9009\u62e9\u7ebf";
			if (state.widget == null)
				state.widget = new RichTextView(10, 15 + GameDraw.lineHeight,
						screenWidth - 20, (screenHeight
								- GameDraw.lineHeight * 2 - 25));
			else
				state.widget.clearContents();
			for (int i = 0; i < choiceCount; i++) {
				Object entry[] = (Object[]) GameState2.choiceList
						.elementAt(i);
				String title = (String) entry[0];
				state.widget.appendText(title);
			}

			// No break into state 1.
			state.touchState = 1;
		case 1: // '\001'
			switch (state.pendingButton) {
			case -2:
			case Canvas.KEY_NUM8:
				state.widget.selectNext();
				break;
			case -1:
			case Canvas.KEY_NUM2:
				state.widget.selectPrevious();
				break;
			case Canvas.KEY_NUM5:
			case KEY_FIRE:
			case -6:
				// The view's selection indexes choiceList directly, since its lines were added in
				// list order.
				Object entry[] = (Object[]) GameState2.choiceList
						.elementAt(state.widget.selectedIndex);
				GameState2.postEvent(entry[1],
						122);
				break;
			}
			state.pendingButton = 0;
			// selectedIndex is wrapped over the choices, but fire reads the view's own selection.
			state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex,
					choiceCount);
			drawScrollPanel(g, state, 0, 0, screenWidth,
					screenHeight);
			paintWidget(g, state, state.widget, false);
			break;
		}
	}

	/**
	 * Role selection for action 8. Three preview panels across the top scroll over
	 * GameState2.inventoryList, panels past the last role offer role creation, and a four-line
	 * detail box below shows the role under menuIndex. State 0 rebuilds the detail text and is
	 * re-entered on each left or right.
	 */
	private static void drawSelectRole(Graphics g, GameState state) {
		int roleCount = GameState2.inventoryList.size();
		int detailLineHeight = RichTextView.lineHeight;
		if (screenHeight > 220)
			detailLineHeight = GameDraw.lineHeight;
		// detailTop centres the four-line detail box in the space under the panels. For example
		// height 320 with both line heights 20 gives 45 + 80 + (320 - 45 - 80 - 20 - 80) / 2 =
		// 172.
		int detailTop = 45 + screenHeight / 4
				+ (screenHeight - 45 - screenHeight / 4
						- GameDraw.lineHeight - detailLineHeight * 4) / 2;
		switch (state.touchState) {
		case 0: // '\0'
			state.buttonLabels[0] = "\u9009\u62e9\u4eba\u7269";
			state.buttonLabels[1] = "\u8fdb\u5165";
			state.buttonLabels[2] = "\u83dc\u5355";
			// The three panel states are replaced with fresh ones on each rebuild, and drawing
			// refills them from role data.
			for (int i = 0; i < panels.length; i++) {
				panels[i] = new PlayerState();
			}

			String itemText[] = { "", "", "", "" };
			String classText[] = { "\u6218\u58eb",
					"\u6cd5\u5e08", "\u9a91\u58eb",
					"\u523a\u5ba2",
					"\u65a9\u9b54\u8005",
					"\u89d2\u6597\u8005",
					"\u7834\u574f\u8005",
					"\u64cd\u63a7\u8005",
					"\u6551\u8d4e\u8005",
					"\u5b88\u62a4\u8005",
					"\u88ad\u51fb\u8005",
					"\u6e38\u8361\u8005" };
			// On a creation panel the detail lines stay empty.
			if (!GameState2.inventoryList.isEmpty()
					&& state.menuIndex < roleCount) {
				Object entry[] = null;
				entry = (Object[]) GameState2.inventoryList
						.elementAt(state.menuIndex);
				// Entry layout: element 0 holds two strings, the name and the scene; element 1
				// holds ints with the role id at 0 and the level at 2.
				String namePair[] = (String[]) entry[0];
				int roleInfo[] = (int[]) entry[1];
				// The role's class index is the low four bits of roleInfo[1].
				byte selected = (byte) (roleInfo[1] & 0xf);
				itemText[0] += namePair[0];
				itemText[1] += roleInfo[2];
				itemText[2] += classText[selected];
				itemText[3] += namePair[1];
			}
			if (state.widget == null) {
				if (screenWidth <= 176)
					state.widget = new RichTextView(10, detailTop, screenWidth - 20,
							detailLineHeight * 4);
				else
					state.widget = new RichTextView(30, detailTop, screenWidth - 60,
							detailLineHeight * 4);
			} else {
				state.widget.clearContents();
			}
			state.widget.interactive = false;
			state.widget.setText("\u6635\u79f0\uff1a  " + itemText[0]);
			state.widget.appendText("\u7b49\u7ea7\uff1a  " + itemText[1]);
			state.widget.appendText("\u804c\u4e1a\uff1a  " + itemText[2]);
			state.widget.appendText("\u573a\u666f\uff1a  " + itemText[3]);
			// No break into state 1.
			state.touchState = 1;
		case 1: // '\001'
			switch (state.pendingButton) {
			// Left and right move between roles and rebuild the detail text through state 0.
			case -4:
			case Canvas.KEY_NUM6:
				state.menuIndex++;
				state.touchState = 0;
				break;
			case -3:
			case Canvas.KEY_NUM4:
				state.menuIndex--;
				state.touchState = 0;
				break;
			case -2:
			case Canvas.KEY_NUM8:
				// Down moves focus from the panels to the detail box, then scrolls it.
				if (state.activeList == 0)
					state.activeList = 1;
				else
					state.widget.selectNext();
				break;
			case -1:
			case Canvas.KEY_NUM2:
				if (state.widget.selectedIndex == 0)
					state.activeList = 0;
				else
					state.widget.selectPrevious();
				break;
			case KEY_FIRE:
			case Canvas.KEY_NUM5:
			case -6:
				// Fire on a role posts event 112 with its id and 1; on a creation panel it opens
				// role creation, screen 13.
				if (state.menuIndex < roleCount) {
					Object entry[] = null;
					entry = (Object[]) GameState2.inventoryList
							.elementAt(state.menuIndex);
					int roleInfo[] = (int[]) entry[1];
					GameState2.postEvent(new int[] { roleInfo[0], 1 }, 112);

					break;
				}
				push(null, 13);

				break;
			// The menu key opens screen 12 with the role id, or with null on a creation panel.
			case -7:
				Integer selectedId = null;
				if (state.menuIndex < roleCount) {
					Object entry[] = null;
					entry = (Object[]) GameState2.inventoryList
							.elementAt(state.menuIndex);
					int roleInfo[] = (int[]) entry[1];
					selectedId = new Integer(roleInfo[0]);
				}

				push(
						selectedId, 12);
				break;
			}
			state.pendingButton = 0;
			// With up to three roles the index wraps over three panels, so panels past the last
			// role can be chosen; for example two roles give panels 0 and 1 for roles and panel 2
			// for creation. With more roles the wrap covers only the roles.
			if (roleCount <= 3)
				state.menuIndex = GameDraw.wrapIndex(state.menuIndex,
						3);
			int range[] = GameDraw.scrollRange(state.menuIndex, 3, 3);
			if (roleCount > 3) {
				state.menuIndex = GameDraw.wrapIndex(state.menuIndex,
						roleCount);
				range = GameDraw.scrollRange(state.menuIndex, roleCount, 3);
			}
			drawHeader(g, 45 + screenHeight / 4);
			// Narrow screens, 176 or less, use a 5-pixel box margin and a 10-pixel line inset.
			int boxMargin = 20;
			int spacing = 30;
			if (screenWidth <= 176) {
				boxMargin = 5;
				spacing = 10;
			}
			g.setColor(0xf4e5db);
			g.fillRoundRect(boxMargin, detailTop, screenWidth - boxMargin
					* 2, detailLineHeight * 4, 5, 5);
			g.setColor(0x96737e);
			g.drawRoundRect(boxMargin, detailTop, screenWidth - boxMargin
					* 2, detailLineHeight * 4, 5, 5);
			g.setColor(0x96737e);
			// Separator lines at each view-line step inside the box, inset by spacing.
			for (int i = 0; i < 4; i++) {
				drawHLines(g, spacing, detailTop
						+ RichTextView.lineHeight * (i + 1),
						screenWidth - spacing * 2,
						(screenWidth - spacing * 2) / 4);
			}

			// A press inside the detail area moves focus to it.
			if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1,
					0, detailTop, screenWidth - boxMargin * 2,
					detailLineHeight * 4)
					&& state.touchEvent == 1) {
				state.activeList = 1;
			}
			if (state.activeList == 1)
				GameDraw.drawBlinkFrame(g, boxMargin, detailTop, screenWidth
						- boxMargin * 2, detailLineHeight * 4, true);
			drawConfirmBox(g, state, 0, 0, screenWidth,
					screenHeight, false);
			for (int i = range[0]; i < range[1]; i++) {
				// Each panel is a third of the width less 20. panels is indexed by i - range[0],
				// so it always holds the three visible panels whatever the scroll.
				int panelW = (screenWidth - 20) / 3;
				int panelH = screenHeight / 4;
				int panelX = 15 + panelW * (i - range[0]);
				int panelY = GameDraw.lineHeight + 10;
				drawWindowFrame(g, panelX, panelY, panelW - 10,
						panelH);
				if (state.activeList == 0 && i == state.menuIndex)
					GameDraw.drawBlinkFrame(g, panelX + 2, panelY + 2, panelW
							- 15, panelH - 5, false);
				// A press on a panel chooses that role and rebuilds the detail text; a release
				// posts fire through pendingKey, which takes effect on a later frame.
				if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1,
						panelX, panelY, panelW - 10, panelH)) {
					if (state.touchEvent == 1) {
						state.activeList = 0;
						state.menuIndex = i;
						state.touchState = 0;
					} else if (state.touchEvent == 2) {
						state.touchEvent = 0;
						GameState2.pendingKey = KEY_FIRE;
					}
				}
				if (i < roleCount) {
					Object entry[] = null;
					entry = (Object[]) GameState2.inventoryList
							.elementAt(i);
					int roleInfo[] = (int[]) entry[1];
					// The sprite appearance comes from roleInfo[1], the same field whose low
					// bits give the class.
					Actors.decodeSpriteData(panels[i
							- range[0]],
							roleInfo[1]);
					panels[i - range[0]].kind = 3;
					panels[i - range[0]].group = 2;
					SpriteRenderer.paintActionLayer(
							g,
							Actors.loadSpriteSet(panels[i
									- range[0]].kind, panels[i - range[0]].spriteSet), panels[i - range[0]],
							panelX + (panelW - 10) / 2, panelY
									+ (panelH - 45) / 2 + 45,
							0, 0, true,
							(byte) 3);
				} else {
					GameDraw.drawOutlinedString(g, "\u65b0\u5efa\u89d2\u8272",
							panelX + (panelW - 10) / 2, panelY
									+ panelH / 2, 17,
							0xfae7b4, 0);
				}
			}

			paintWidget(g, state, state.widget, false);
			break;
		}
	}



    // Chat screen: channel tabs on top, the selected channel's messages and the entry list below.
    private static void paintMessages(Graphics graphics, RichTextView listView, RichTextView messageView, GameState screen, int x, int y) {
        // Chat screen for action 27. State 0 places the message view under the tabs and opens a
        // channel; state 1 handles the key, paints the tabs, both views and, when the tabs have
        // focus, a title box under the current tab. activeList 0 is the entry list, 1 the tab row
        // and 2 the message view.
        switch (screen.touchState) {
            case 0:
                {
                    // Setup resets the chat offsets and refresh countdown and places the message
                    // view just below the tabs, two view lines high.
                    GameState2.offsetX = 0;
                    GameState2.offsetY = 0;
                    GameState2.refreshCountdown = 0;
                    messageView.setBounds(10, 9 + GameDraw.lineHeight + 7, screenWidth - 23, RichTextView.lineHeight * 2);
                    // open the first channel that has unread messages
                    int channel;
                    if (GameDraw.panelUnread[2]) {
                        channel = 2;
                        chatChannel = channel;
                    } else if (GameDraw.panelUnread[3]) {
                        channel = 3;
                        chatChannel = channel;
                    } else if (GameDraw.panelUnread[4]) {
                        channel = 4;
                        chatChannel = channel;
                    }
                    // If no channel from 2 to 4 has unread messages, the tab stays on whatever
                    // chatChannel already held.
                    screen.listIndex = chatChannel;
                    // Setup calls selectChannel with true, while the key and touch handlers below
                    // pass false.
                    GameUi.selectChannel(screen.listIndex, true);
                    // Tab 5 relabels the right soft key and asks for its content with event 131
                    // when its panel has no lines yet; other tabs use the other label.
                    if (screen.listIndex == 5) {
                        screen.buttonLabels[1] = "\u5237\u65b0";
                        if (GameDraw.chatPanels[5].lines.isEmpty()) {
                            GameState2.refreshCountdown = 0;
                            GameState2.postEvent(null, 131);
                        }
                    } else {
                        screen.buttonLabels[1] = "\u56de\u590d";
                    }
                    screen.touchState = 1;
                }
            case 1:
                {
                    // The channel's unread flag is cleared every frame the screen is shown.
                    GameDraw.panelUnread[chatChannel] = false;
                    String[] tabNames = {"\u7efc", "\u8d38", "\u5bc6", "\u961f", "\u516c", "\u53f2", "\u7cfb"};
                    String[] tabTitles = {"\u30101.\u7efc\u5408\u4fe1\u606f\u3011", "\u30102.\u8d38\u6613\u4fe1\u606f\u3011",
                            "\u30103.\u5bc6\u8bed\u4fe1\u606f\u3011", "\u30104.\u5c0f\u961f\u4fe1\u606f\u3011",
                            "\u30105.\u516c\u4f1a\u4fe1\u606f\u3011", "\u30106.\u5386\u53f2\u4fe1\u606f\u3011",
                            "\u30107.\u7cfb\u7edf\u4fe1\u606f\u3011"};
                    // Seven tabs share the width less 28 pixels; for example width 240 gives
                    // 30-pixel tabs.
                    int tabWidth = (GameDraw.screenWidth - 28) / tabNames.length;
                    int tabNameWidth = GameDraw.font.stringWidth("\u7efc");
                    int tabTitleWidth = GameDraw.font.stringWidth("\u30101.\u7efc\u5408\u4fe1\u606f\u3011");
                    switch (screen.pendingButton) {
                        case -7:
                            // Closing moves the message view back to its place on the game screen,
                            // above chatLineCount + 2 lines and a 22-pixel margin, hides the
                            // overlay and resets the main panel's scroll and focus.
                            messageView.setBounds(0, screenHeight - (chatLineCount + 2) * RichTextView.lineHeight - 22, screenWidth - 23, RichTextView.lineHeight * 2);
                            GameState2.overlay.visible = false;
                            GameState2.offsetX = 0;
                            GameState2.offsetY = 0;
                            GameState2.refreshCountdown = 0;
                            pop();
                            GameDraw.mainPanel.scrollOffset = 0;
                            GameDraw.mainPanel.reset();
                            GameDraw.mainPanel.focusIndex = 0;
                            GameDraw.chatOpen = false;
                            return;
                        case -6:
                            {
                                // On tab 5 this key posts event 131 and returns, so no editor
                                // opens and this frame is not painted.
                                if (screen.listIndex == 5) {
                                    GameState2.refreshCountdown = 0;
                                    GameState2.postEvent(null, 131);
                                    return;
                                }
                                // Confirm looks for a type-7 link at the focused position of the
                                // active view. A link found there becomes selectedPlayer before
                                // the editor opens; with none the view's focused item is activated
                                // instead.
                                selectedPlayer = null;
                                RichTextView target;
                                if (screen.activeList != 0) {
                                    if (screen.activeList == 2) {
                                        int index = 0;
                                        // Each item starts with a position array holding the link
                                        // type at 0, the line at 1 and the offset within the line
                                        // at 2. The loop stops at the first item on the selected
                                        // line, whatever its type, and focuses it.
                                        while (index < messageView.items.size()) {
                                            Object[] link;
                                            int[] position = (int[]) (link = (Object[]) messageView.items.elementAt(index))[0];
                                            if (messageView.selectedIndex != position[1]) {
                                                index++;
                                                continue;
                                            }
                                            // link type 7 carries a player id and name
                                            if (messageView.linkOffset == position[2] && position[0] == 7) {
                                                Object[] data;
                                                int playerId = (Integer) (data = (Object[]) link[1])[0];
                                                ListEntry player;
                                                (player = new ListEntry(playerId)).name = (String) data[1];
                                                selectedPlayer = player;
                                            }
                                            messageView.focusIndex = index;
                                            messageView.focusBase = index;
                                            break;
                                        }
                                        // If no player link was hit, the view's own selection is
                                        // activated. The editor below opens either way.
                                        if (selectedPlayer == null) {
                                            target = messageView;
                                            target.activateItem();
                                        }
                                    }
                                } else {
                                    // The same search runs in the entry list when it has focus.
                                    int index = 0;
                                    while (index < listView.items.size()) {
                                        Object[] link;
                                        int[] position = (int[]) (link = (Object[]) listView.items.elementAt(index))[0];
                                        if (listView.selectedIndex != position[1]) {
                                            index++;
                                            continue;
                                        }
                                        if (listView.linkOffset == position[2] && position[0] == 7) {
                                            Object[] data;
                                            int playerId = (Integer) (data = (Object[]) link[1])[0];
                                            ListEntry player;
                                            (player = new ListEntry(playerId)).name = (String) data[1];
                                            selectedPlayer = player;
                                        }
                                        listView.focusIndex = index;
                                        listView.focusBase = index;
                                        break;
                                    }
                                    if (selectedPlayer == null) {
                                        target = listView;
                                        target.activateItem();
                                    }
                                }
                                // The editor opens whether or not a player was found.
                                InputForm.showEditor(0, inputForm);
                                break;
                            }
                        // Fire on the entry list of channel 5 when it is empty posts alternative
                        // event 15; on the tab row it reselects the channel; on a view it
                        // activates the focused link.
                        case KEY_FIRE:
                        case Canvas.KEY_STAR:
                            {
                                RichTextView target;
                                if (screen.activeList == 0) {
                                    if (chatChannel == 5 && listView.items.isEmpty()) {
                                        GameState2.postEventAlt(null, 15);
                                        break;
                                    }
                                    target = listView;
                                } else {
                                    if (screen.activeList == 1) {
                                        GameUi.selectChannel(screen.listIndex, false);
                                        break;
                                    }
                                    if (screen.activeList != 2) {
                                        break;
                                    }
                                    target = messageView;
                                }
                                handleAction(target);
                                break;
                            }
                        // Right on the tabs moves to the next channel and reruns setup; on a view
                        // it moves to the next link.
                        case -4:
                            if (screen.activeList == 1) {
                                screen.listIndex++;
                                GameUi.selectChannel(screen.listIndex, false);
                                // Setting state 0 makes the next frame rerun the setup branch.
                                // That branch sets screen.listIndex from chatChannel again.
                                screen.touchState = 0;
                                break;
                            }
                            if (screen.activeList == 0) {
                                listView.focusNextLink();
                                break;
                            }
                            if (screen.activeList == 2) {
                                messageView.focusNextLink();
                            }
                            break;
                        case -3:
                            if (screen.activeList == 1) {
                                screen.listIndex--;
                                GameUi.selectChannel(screen.listIndex, false);
                                screen.touchState = 0;
                                break;
                            }
                            if (screen.activeList == 0) {
                                listView.focusPreviousLink();
                                break;
                            }
                            if (screen.activeList == 2) {
                                messageView.focusPreviousLink();
                            }
                            break;
                        // Down cycles the focus: from the tabs to the message view, through its
                        // lines, then to the entry list, which takes further downs itself.
                        case -2:
                            if (screen.activeList == 1) {
                                screen.activeList = 2;
                                listView.highlightEnabled = false;
                                messageView.highlightEnabled = true;
                                listView.interactive = false;
                                messageView.interactive = true;
                                messageView.focusIndex = 0;
                                messageView.focusBase = 0;
                                break;
                            }
                            if (screen.activeList == 2) {
                                if (!messageView.lines.isEmpty() && messageView.selectedIndex != messageView.lines.size() - 1) {
                                    messageView.selectNext();
                                    break;
                                }
                                screen.activeList = 0;
                                listView.highlightEnabled = true;
                                messageView.highlightEnabled = false;
                                listView.interactive = true;
                                messageView.interactive = false;
                                listView.focusIndex = 0;
                                listView.focusBase = 0;
                                break;
                            }
                            listView.selectNext();
                            break;
                        // Up runs the cycle the other way: from the top of the entry list to the
                        // message view's last line, from the top of the message view to the tabs,
                        // and from the tabs to the entry list.
                        case -1:
                            if (screen.activeList == 0) {
                                if (!listView.lines.isEmpty() && listView.selectedIndex != 0) {
                                    listView.selectPrevious();
                                    break;
                                }
                                screen.activeList = 2;
                                listView.highlightEnabled = false;
                                messageView.highlightEnabled = true;
                                listView.interactive = false;
                                messageView.interactive = true;
                                messageView.focusBase = messageView.focusIndex = messageView.lines.size() - 1;
                                break;
                            }
                            if (screen.activeList == 1) {
                                screen.activeList = 0;
                                listView.highlightEnabled = true;
                                messageView.highlightEnabled = false;
                                listView.interactive = true;
                                messageView.interactive = false;
                                listView.selectPrevious();
                                break;
                            }
                            if (screen.activeList == 2) {
                                if (!messageView.lines.isEmpty() && messageView.selectedIndex != 0) {
                                    messageView.selectPrevious();
                                    break;
                                }
                                screen.activeList = 1;
                            }
                            break;
                        case Canvas.KEY_NUM1:
                        case Canvas.KEY_NUM2:
                        case Canvas.KEY_NUM3:
                        case Canvas.KEY_NUM4:
                        case Canvas.KEY_NUM5:
                        case Canvas.KEY_NUM6:
                        case Canvas.KEY_NUM7:
                            // number keys 1..7 pick a channel tab
                            if (screen.pendingButton - Canvas.KEY_NUM1 > GameDraw.panelUnread.length - 1) {
                                break;
                            }
                            // Key 1 gives tab 0 and key 7 gives tab 6; the tab is selected at
                            // once, without rerunning setup.
                            screen.listIndex = screen.pendingButton - Canvas.KEY_NUM1;
                            GameUi.selectChannel(screen.listIndex, false);
                            break;
                        default:
                            break;
                    }
                    screen.pendingButton = 0;
                    drawScrollPanel(graphics, screen, 0, 0, screenWidth, screenHeight);
                    // A framed button behind the message view, 5 pixels wider and 4 pixels taller
                    // on each side.
                    drawButton(graphics, messageView.x - 5, messageView.y - 4, messageView.width + 10, messageView.height + 8, false);
                    // A release on an unfocused view focuses it; on a focused view with no items
                    // it sends fire, which on channel 5 asks for content through the fire branch
                    // above.
                    if (GameDraw.rectsIntersect(screen.touchX, screen.touchY, 1, 1, listView.x, listView.y, listView.width, listView.height) && screen.touchEvent == 2) {
                        if (screen.activeList != 0) {
                            screen.activeList = 0;
                            listView.highlightEnabled = true;
                            messageView.highlightEnabled = false;
                            listView.interactive = true;
                            messageView.interactive = false;
                            screen.touchEvent = 0;
                        } else if (screen.activeList == 0 && listView.items.isEmpty()) {
                            screen.touchEvent = 0;
                            Tribe.canvas.keyPressed(KEY_FIRE);
                        }
                    }
                    if (GameDraw.rectsIntersect(screen.touchX, screen.touchY, 1, 1, messageView.x, messageView.y, messageView.width, messageView.height) && screen.touchEvent == 2) {
                        if (screen.activeList != 2) {
                            screen.activeList = 2;
                            listView.highlightEnabled = false;
                            messageView.highlightEnabled = true;
                            listView.interactive = false;
                            messageView.interactive = true;
                            screen.touchEvent = 0;
                        } else if (screen.activeList == 2 && messageView.items.isEmpty()) {
                            screen.touchEvent = 0;
                            Tribe.canvas.keyPressed(KEY_FIRE);
                        }
                    }
                    // Tab values raised or lowered by the arrow keys can fall outside 0..6. They
                    // are wrapped here before they index tabNames, tabTitles or GameDraw.panelUnread.
                    screen.listIndex = GameDraw.wrapIndex(screen.listIndex, tabNames.length);
                    for (int tabIndex = 0; tabIndex < tabNames.length; tabIndex++) {
                        // Tab labels start 14 pixels in from x; each hit box is one character wide
                        // and one line high.
                        int tabX = x + 14 + tabIndex * tabWidth;
                        int tabY = y + 9 + 1;
                        if (GameDraw.rectsIntersect(screen.touchX, screen.touchY, 1, 1, tabX, tabY, tabNameWidth, GameDraw.lineHeight)) {
                            if (screen.touchEvent == 1) {
                                screen.activeList = 1;
                                screen.listIndex = tabIndex;
                                GameUi.selectChannel(screen.listIndex, false);
                                screen.touchState = 0;
                            } else if (screen.touchEvent == 2) {
                                screen.touchEvent = 0;
                                Tribe.canvas.keyPressed(KEY_FIRE);
                            }
                        }
                        int color = 7031905;
                        if (tabIndex == screen.listIndex) {
                            color = 16776960;
                        }
                        // unread channels blink red
                        if (GameDraw.panelUnread[tabIndex] && GameState2.blinkCounter % 10L < 5L) {
                            color = 16711680;
                        }
                        graphics.setColor(color);
                        // This centres the tab name vertically within a line of height
                        // GameDraw.lineHeight.
                        graphics.drawString(tabNames[tabIndex], tabX + 1, tabY + (GameDraw.lineHeight - 1 - GameDraw.fontHeight) / 2, 0);
                    }
                    // messageView.pointer links the view to this screen, and the view is painted
                    // through GameState2.paintWidget rather than through paintWidget.
                    messageView.pointer = screen;
                    GameState2.paintWidget(graphics, messageView, false);
                    paintWidget(graphics, screen, listView, false);
                    // With the tabs focused, a title box for the current tab is drawn below it,
                    // pulled left when needed so it ends 4 pixels inside the right edge.
                    if (screen.activeList == 1) {
                        int titleX = x + 4 + screen.listIndex * (tabWidth + 2);
                        int titleY = y + 9 + GameDraw.lineHeight;
                        if (titleX + (tabTitleWidth + 2) > GameDraw.screenWidth - 4) {
                            titleX = GameDraw.screenWidth - (tabTitleWidth + 2) - 4;
                        }
                        drawButton(graphics, titleX, titleY, tabTitleWidth + 2, GameDraw.lineHeight, false);
                        graphics.setColor(7031905);
                        graphics.drawString(tabTitles[screen.listIndex], titleX + 1, titleY + (GameDraw.lineHeight - GameDraw.fontHeight) / 2, 0);
                    }
                    break;
                }
            default:
                break;
        }
    }




        /**
         * Sprite state painted in the preview box of the player panel; set in state 0 and cleared
         * when the panel closes with the menu key.
         */
        private static PlayerState previewState;
        // 玩家信息 / 包裹面板：上方为装备栏与角色预览，下方为属性文本或物品列表
        private static void drawPlayerPanel(Graphics g, GameState ps)
        {
            // Action 0x73 (115) shows another player's details and equipment; 0x22 (34) is the bag
            // with the local equipment; 0x7a (122), 0xf9 (249) and 0xe9 (233) reuse the bag view
            // to pick an inventory item for another screen. activeList 0 is the lower grid or
            // text, 1 the equipment slots, with menuIndex the column and listIndex the row.
            switch (ps.touchState)
            {

            case 0x00:
            {
                if (ps.action == 0x73)
                {
                    ps.buttonLabels[0] = "\u73a9\u5bb6\u4fe1\u606f";
                    ps.buttonLabels[1] = "\u5237\u65b0";
                    tooltipText = "";
                    ListEntry entry = (ListEntry)ps.data;
                    // Setup uses Role.fetchOrCreate, while state 1 uses Role.resolveOrCreate for
                    // the same player id.
                    Role role = Role.fetchOrCreate(entry.playerId);

                    // A role with job -1 only gets the bare frame. touchState stays 0, so the
                    // whole setup runs again on the next call. Until then -7 is the only key that
                    // has any effect.
                    if (role.job == -1)
                    {
                        // Until the role has a job the screen returns here every frame, so nothing
                        // after this point runs for it.
                        drawConfirmBox(g, ps, 0, 0, screenWidth, screenHeight, true);

                        if (ps.pendingButton == -7)
                            pop();

                        return;
                    }

                    // Preview source: the actor map's state for another player, the local player's
                    // own state otherwise. For a player not in the map but with packed info a new
                    // state is decoded from it, and a negative appearance[1] puts it in group 0.
                    if (role.id != -1 && role.id != GameState2.localRole.id)
                        previewState = (PlayerState)Actors.spriteMap.get(new Integer(role.id));
                    else
                        previewState = Role.localPlayerState;

                    if (previewState == null && role.packedInfo >= 0)
                    {
                        previewState = new PlayerState(role.id, 0);
                        previewState.group = 2;
                        Actors.decodeSpriteData(previewState, role.packedInfo);

                        if (previewState.appearance[1] < 0)
                            previewState.group = 0;
                    }

                    CombatStats stats = role.getStats();
                    // The upper area ends at 9/16 of the height, at least 130; for example height
                    // 320 gives 180.
                    int top = screenHeight * 9 / 16;

                    if (top < 130)
                        top = 130;

                    String classNames[] = { "\u6218\u58eb", "\u6cd5\u5e08", "\u9a91\u58eb", "\u523a\u5ba2", "\u65a9\u9b54\u8005",
                            "\u89d2\u6597\u8005", "\u7834\u574f\u8005", "\u64cd\u63a7\u8005", "\u6551\u8d4e\u8005",
                            "\u5b88\u62a4\u8005", "\u88ad\u51fb\u8005", "\u6e38\u8361\u8005" };

                    if (ps.widget == null)
                    {
                        ps.widget = new RichTextView(20, top + 10, screenWidth - 40, screenHeight - top - 15 - GameDraw.lineHeight);
                    }

                    // One line per attribute; each element line holds two values, the second
                    // placed at half the view width by a position tag.
                    ps.widget.setText("\u540d\u5b57\uff1a" + role.displayName);
                    ps.widget.appendText("\u7b49\u7ea7\uff1a" + role.grade);

                    if (role.job >= 0)
                        ps.widget.appendText("\u804c\u4e1a\uff1a" + classNames[role.job]);

                    ps.widget.appendText("\u8f6c\u751f\uff1a" + role.rebirths);
                    ps.widget.appendText("\u516c\u4f1a\uff1a" + role.guildName);
                    ps.widget.appendText("\u4e8b\u8ff9\u70b9\u6570\uff1a" + role.deedPoints);
                    ps.widget.appendText("\u751f\u547d\u4e0a\u9650\uff1a" + role.maxHp);
                    ps.widget.appendText("\u9b54\u529b\u4e0a\u9650\uff1a" + role.maxMp);
                    ps.widget.appendText("\u7269\u7406\u653b\u51fb\uff1a" + stats.physAtk);
                    ps.widget.appendText("\u7269\u7406\u9632\u5fa1\uff1a" + stats.physDef);
                    ps.widget.appendText("\u9b54\u6cd5\u653b\u51fb\uff1a" + stats.magAtk);
                    ps.widget.appendText("\u9b54\u6cd5\u9632\u5fa1\uff1a" + stats.magDef);
                    ps.widget.appendText("\u91cd\u51fb\uff1a" + stats.crit);
                    ps.widget.appendText("\u95ea\u907f\uff1a" + stats.dodge);
                    ps.widget.appendText("\u97e7\u6027\uff1a" + stats.toughness);
                    ps.widget.appendText("\u547d\u4e2d\uff1a" + stats.hit);
                    ps.widget.appendText("\u706b\u4f24\uff1a" + stats.fireDmg + "<\u5b9a\u4f4d" + ps.widget.width / 2 + ">" + "\u706b\u6297\uff1a" + stats.fireRes);
                    ps.widget.appendText("\u571f\u4f24\uff1a" + stats.earthDmg + "<\u5b9a\u4f4d" + ps.widget.width / 2 + ">" + "\u571f\u6297\uff1a" + stats.earthRes);
                    ps.widget.appendText("\u98ce\u4f24\uff1a" + stats.windDmg + "<\u5b9a\u4f4d" + ps.widget.width / 2 + ">" + "\u98ce\u6297\uff1a" + stats.windRes);
                    ps.widget.appendText("\u6c34\u4f24\uff1a" + stats.waterDmg + "<\u5b9a\u4f4d" + ps.widget.width / 2 + ">" + "\u6c34\u6297\uff1a" + stats.waterRes);
                    ps.widget.appendText("\u96f7\u4f24\uff1a" + stats.thunderDmg + "<\u5b9a\u4f4d" + ps.widget.width / 2 + ">" + "\u96f7\u6297\uff1a" + stats.thunderRes);
                    ps.widget.appendText("\u5149\u4f24\uff1a" + stats.lightDmg + "<\u5b9a\u4f4d" + ps.widget.width / 2 + ">" + "\u5149\u6297\uff1a" + stats.lightRes);
                    ps.widget.appendText("\u6697\u4f24\uff1a" + stats.darkDmg + "<\u5b9a\u4f4d" + ps.widget.width / 2 + ">" + "\u6697\u6297\uff1a" + stats.darkRes);
                    ps.widget.appendText("\u7cbe\u795e\u4f24\uff1a" + stats.spiritDmg + "<\u5b9a\u4f4d" + ps.widget.width / 2 + ">" + "\u7cbe\u795e\u6297\uff1a" + stats.spiritRes);
                    // The value is stored in hundredths of a percent. For example, 1234 prints as
                    // 12.34% and 1205 as 12.05%.
                    ps.widget.appendText("\u4eba\u578b\u6613\u4f24\uff1a" + stats.humanWeak / 100 + (stats.humanWeak % 100 < 10 ? ".0" : ".") + stats.humanWeak % 100 + "%");
                    ps.widget.appendText("\u4ea1\u7075\u6613\u4f24\uff1a" + stats.undeadWeak / 100 + (stats.undeadWeak % 100 < 10 ? ".0" : ".") + stats.undeadWeak % 100 + "%");
                    ps.widget.appendText("\u91ce\u517d\u6613\u4f24\uff1a" + stats.beastWeak / 100 + (stats.beastWeak % 100 < 10 ? ".0" : ".") + stats.beastWeak % 100 + "%");
                    ps.widget.appendText("\u690d\u7269\u6613\u4f24\uff1a" + stats.plantWeak / 100 + (stats.plantWeak % 100 < 10 ? ".0" : ".") + stats.plantWeak % 100 + "%");
                    ps.widget.appendText("\u4eba\u578b\u514d\u4f24\uff1a" + stats.humanRes / 100 + (stats.humanRes % 100 < 10 ? ".0" : ".") + stats.humanRes % 100 + "%");
                    ps.widget.appendText("\u4ea1\u7075\u514d\u4f24\uff1a" + stats.undeadRes / 100 + (stats.undeadRes % 100 < 10 ? ".0" : ".") + stats.undeadRes % 100 + "%");
                    ps.widget.appendText("\u91ce\u517d\u514d\u4f24\uff1a" + stats.beastRes / 100 + (stats.beastRes % 100 < 10 ? ".0" : ".") + stats.beastRes % 100 + "%");
                    ps.widget.appendText("\u690d\u7269\u514d\u4f24\uff1a" + stats.plantRes / 100 + (stats.plantRes % 100 < 10 ? ".0" : ".") + stats.plantRes % 100 + "%");
                }
                else
                {
                    ps.buttonLabels[0] = "\u5305\u88f9";
                    previewState = Role.localPlayerState;
                }

                // Opening the bag sets itemDirty.
                if (ps.action == 0x22)
                    GameState2.itemDirty = true;

                // No break: state 1 runs in the same call and draws over the frame drawn here.
                ps.touchState = 1;
                drawConfirmBox(g, ps, 0, 0, screenWidth, screenHeight, true);
            }
            case 0x01:
            {
                Role role;

                if (ps.action == 0x73)
                {
                    ListEntry entry = (ListEntry)ps.data;
                    role = Role.resolveOrCreate(entry.playerId);
                }
                else
                {
                    role = GameState2.localRole;
                }

                int top = screenHeight * 9 / 16;

                if (top < 130)
                    top = 130;

                // Slots are 28 pixels with 10 pixels of grid padding; 240-high or smaller screens
                // use 24-pixel slots and no padding. inset is the margin around the 24-pixel slot
                // image.
                int slotSize = 28;
                int gridPad = 10;

                if (screenHeight <= 240)
                {
                    slotSize = 24;
                    gridPad = 0;
                }

                int inset = slotSize - 24;
                // The item grid uses 24-pixel cells: columns from the width less 25, rows from the
                // height below top less the soft-key strip and padding, both then centred in their
                // area.
                int columns = (screenWidth - 25) / 24;
                int rows = (screenHeight - top - GameDraw.lineHeight - 10 - 2 * gridPad) / 24;
                int gridX = 10 + (screenWidth - 25 - columns * 24) / 2;
                int gridY = top + 5 + (screenHeight - top - 10 - GameDraw.lineHeight - rows * 24) / 2;

                switch (ps.pendingButton)
                {

                case -7:

                    // Closing from 0xf9 returns the display to the waiting input form. With
                    // entries in eventQueue event 47 is posted with -1, otherwise itemDirty is
                    // cleared.
                    if (ps.action == 0xf9)
                    {
                        InputForm form = (InputForm)lockObject;
                        GameState2.display.setCurrent(form);
                    }

                    if (GameState2.eventQueue.size() > 0)
                        GameState2.postEvent(new Integer(-1), 47);
                    else
                        GameState2.itemDirty = false;

                    previewState = null;
                    pop();
                    return;
                case -6:

                    // Confirm on another player's panel sends request 0x15 (21) for that role.
                    if (ps.action == 0x73)
                    {
                        ListEntry entry = (ListEntry)ps.data;
                        role = Role.resolveOrCreate(entry.playerId);
                        GameState2.gameConnection.sendIfNotPending(role, 0x15);
                    }
                    break;
                case KEY_FIRE:
                case Canvas.KEY_NUM5:

                    if (ps.action == 0x22)
                    {
                        if (ps.activeList == 0x00)
                        {
                            // Fire on a bag cell past the last item does nothing.
                            if (ps.selectedIndex >= Item.inventory.size())
                            {
                                break;
                            }

                            Envelope selected = (Envelope)Item.inventory.elementAt(ps.selectedIndex);
                            int category = 0;

                            // Category passed to the item menu: 0 for type 0, 1 for types 1 to 16
                            // except 13 and for 21 and 22, 2 for types 26 to 79; other types keep
                            // 0.
                            if (selected != null)
                            {
                                if (selected.payload.type == 0)
                                    category = 0;
                                else if (selected.payload.type != 13 && selected.payload.type >= 1 && selected.payload.type <= 16
                                        || selected.payload.type >= 21 && selected.payload.type <= 22)
                                    category = 1;
                                else if (selected.payload.type >= 26 && selected.payload.type <= 79)
                                    category = 2;
                            }

                            push(selected, 180);
                            // Written after push, so the values land on whichever panel is
                            // active once that call returns.
                            current.activeList = category;
                            current.touchState = 0;
                            break;
                        }

                        if (ps.activeList == 0x01 && Role.itemSlots[ps.selectedIndex] != null)
                        {
                            // Equipment slots hold a bare item, so it is wrapped with count 1
                            // before being passed to the menu.
                            Envelope wrapper = new Envelope();
                            wrapper.payload = Role.itemSlots[ps.selectedIndex];
                            wrapper.count = 0x01;
                            push(wrapper, 180);
                            current.activeList = 3;
                            current.touchState = 0;
                        }
                        break;
                    }
                    else if (ps.action == 0x73)
                    {
                        // Fire on another player's equipment slot opens detail screen 78 with the
                        // equipped item.
                        if (ps.activeList == 0x01)
                        {
                            CombatStats stats = role.getStats();
                            Item equipped = Item.getById(stats.equipIds[ps.selectedIndex]);

                            if (equipped != null)
                            {
                                Envelope wrapper = new Envelope();
                                wrapper.payload = equipped;
                                wrapper.count = 0x01;
                                push(wrapper.payload, 78);
                            }
                        }
                        break;
                    }
                    else if (ps.action == 0x7a)
                    {
                        // Pick modes ignore fire outside the grid and return without painting.
                        if (ps.activeList != 0x00)
                            return;

                        if (ps.selectedIndex >= Item.inventory.size())
                            break;

                        Envelope selected = null;

                        if (ps.selectedIndex < Item.inventory.size())
                            selected = (Envelope)Item.inventory.elementAt(ps.selectedIndex);

                        // A fresh draftEntry carries the chosen item to the next screen; screen
                        // 195 reads the count from it.
                        GameDraw.draftEntry = new Envelope();
                        GameDraw.draftEntry.payload = selected.payload;
                        push(selected, 195);
                        break;
                    }
                    else if (ps.action == 0xf9)
                    {
                        if (ps.activeList != 0x00 || ps.selectedIndex >= Item.inventory.size())
                        {
                            break;
                        }

                        // 0xf9 appends the cell index in brackets to the input form's text when it
                        // fits the field's maximum size, then returns to the form and closes the
                        // panel.
                        InputForm form = (InputForm)lockObject;
                        String text = form.inputField.getString();
                        String appended = text + "[" + ps.selectedIndex + "]";

                        if (appended.length() <= form.inputField.getMaxSize())
                            form.inputField.setString(appended);

                        GameState2.display.setCurrent(form);
                        pop();
                        break;
                    }
                    else if (ps.action == 0xe9)
                    {
                        if (ps.activeList != 0x00)
                            return;

                        if (ps.selectedIndex >= Item.inventory.size())
                            break;

                        Envelope selected = null;

                        if (ps.selectedIndex < Item.inventory.size())
                            selected = (Envelope)Item.inventory.elementAt(ps.selectedIndex);

                        GameDraw.draftEntry = new Envelope();
                        GameDraw.draftEntry.payload = selected.payload;
                        push(selected, 250);
                    }

                    break;
                case -4:
                case Canvas.KEY_NUM6:

                    // Left and right move in the grid or across equipment columns, and the
                    // matching scroll offset follows.
                    if (ps.activeList == 0x00)
                        ps.selectedIndex++;
                    else
                        ps.menuIndex++;

                    if (ps.activeList == 0x00)
                        ps.scrollRowOffset = ps.selectedIndex / columns;
                    else
                        ps.scrollColOffset = ps.listIndex / columns;

                    break;
                case -3:
                case Canvas.KEY_NUM4:

                    if (ps.activeList == 0x00)
                        ps.selectedIndex--;
                    else
                        ps.menuIndex--;

                    if (ps.activeList == 0x00)
                        ps.scrollRowOffset = ps.selectedIndex / columns;
                    else
                        ps.scrollColOffset = ps.listIndex / columns;

                    break;
                case -2:
                case Canvas.KEY_NUM8:

                    // In pick modes down always moves one row of cells down in the grid.
                    if (ps.action == 0x7a || ps.action == 0xf9 || ps.action == 0xe9)
                    {
                        ps.activeList = 0;
                        ps.selectedIndex += columns;
                    }
                    else if (ps.activeList == 0x00)
                    {
                        // In the bag view down moves one row; in the player view it scrolls the
                        // text.
                        if (ps.action == 0x22)
                            ps.selectedIndex += columns;
                        else if (ps.action == 0x73)
                            ps.widget.selectNext();
                    }
                    else
                    {
                        // Columns 0 and 5 hold four slots, 1 and 4 three, and 2 and 3 one. Moving
                        // below the last slot of a column returns focus to the grid at cell 0.
                        ps.listIndex++;

                        // 走出装备栏底部时回到下方列表
                        if (((ps.menuIndex == 0 || ps.menuIndex == 5) && ps.listIndex == 4) || ((ps.menuIndex == 1 || ps.menuIndex == 4) && ps.listIndex == 3) || ps.menuIndex == 2 || ps.menuIndex == 3)
                        {
                            ps.activeList = 0;
                            ps.selectedIndex = 0;
                        }
                    }

                    if (ps.activeList == 0x00)
                        ps.scrollRowOffset = ps.selectedIndex / columns;
                    else
                        ps.scrollColOffset = ps.listIndex / columns;

                    break;
                case -1:
                case Canvas.KEY_NUM2:

                    if (ps.action == 0x7a || ps.action == 0xf9 || ps.action == 0xe9)
                    {
                        ps.activeList = 0;
                        ps.selectedIndex -= columns;
                    }
                    else if (ps.activeList == 0x00)
                    {
                        if (ps.action == 0x22)
                        {
                            // Up from the top row of the bag grid moves to the equipment slots; in
                            // the player view up at the top of the text does the same.
                            ps.selectedIndex -= columns;

                            if (ps.selectedIndex < 0)
                                ps.activeList = 1;
                        }
                        else if (ps.action == 0x73)
                        {
                            if (ps.widget.scrollOffset == 0)
                                ps.activeList = 1;
                            else
                                ps.widget.selectPrevious();
                        }
                    }
                    else
                    {
                        ps.listIndex--;
                    }

                    if (ps.activeList == 0x00)
                        ps.scrollRowOffset = ps.selectedIndex / columns;
                    else
                        ps.scrollColOffset = ps.listIndex / columns;

                    break;
                default:
                    break;
                }

                // Grid cells clamp to bagSlots; equipment columns wrap over six and the row wraps
                // over the current column's slot count.
                ps.selectedIndex = GameDraw.clampIndex(ps.selectedIndex, GameDraw.bagSlots);
                ps.menuIndex = GameDraw.wrapIndex(ps.menuIndex, 6);

                if (ps.menuIndex == 0 || ps.menuIndex == 5)
                    ps.listIndex = GameDraw.wrapIndex(ps.listIndex, 4);
                else if (ps.menuIndex == 1 || ps.menuIndex == 4)
                    ps.listIndex = GameDraw.wrapIndex(ps.listIndex, 3);
                else
                    ps.listIndex = 0;

                // Equipment slot numbers run by column: column 0 holds 0 to 3, column 1 holds 4 to
                // 6, column 2 is 7, column 3 is 8, column 4 holds 9 to 11 and column 5 holds 12 to
                // 15. For example column 4, row 2 is slot 11.
                if (ps.activeList == 0x01)
                {
                    // 由装备栏的列与行换算出装备位下标
                    if (ps.menuIndex == 0)
                        ps.selectedIndex = ps.listIndex;
                    else if (ps.menuIndex == 1)
                        ps.selectedIndex = 4 + ps.listIndex;
                    else if (ps.menuIndex == 2)
                        ps.selectedIndex = 7;
                    else if (ps.menuIndex == 3)
                        ps.selectedIndex = 8;
                    else if (ps.menuIndex == 4)
                        ps.selectedIndex = 9 + ps.listIndex;
                    else if (ps.menuIndex == 5)
                        ps.selectedIndex = 12 + ps.listIndex;

                    // The tooltip names the item in the slot, or the slot's own name when it is
                    // empty.
                    if (ps.action == 0x73)
                    {
                        CombatStats stats = role.getStats();
                        Item equipped = Item.getById(stats.equipIds[ps.selectedIndex]);

                        if (equipped != null)
                            tooltipText = equipped.name;
                        else
                            tooltipText = Item.equipSlotAll[ps.selectedIndex];
                    }
                    else if (Role.itemSlots[ps.selectedIndex] != null)
                        tooltipText = Role.itemSlots[ps.selectedIndex].name;
                    else
                        tooltipText = Item.equipSlotAll[ps.selectedIndex];
                }

                drawHeader(g, top);
                drawConfirmBox(g, ps, 0, 0, screenWidth, screenHeight, false);
                // The equipment area runs from below the header strip to top; six columns and four
                // rows share it.
                int areaHeight = top - 5 - GameDraw.lineHeight;
                int columnWidth = (screenWidth - 20) / 6;
                int rowHeight = areaHeight / 4;

                for (int column = 0; column < 6; column++)
                {
                    // Each column centres its slot; for example width 240 gives 36-pixel columns,
                    // and with 28-pixel slots column 0 starts at x 10 + 4 = 14.
                    int slotX = 10 + (columnWidth - slotSize) / 2 + column * columnWidth;
                    int areaTop = 7 + GameDraw.lineHeight;

                    if (column == 0 || column == 5)
                    {
                        for (int row = 0; row < 4; row++)
                        {
                            int slotY = areaTop + (rowHeight - slotSize) / 2 + row * rowHeight;
                            g.setColor(13349041);
                            g.fillRoundRect(slotX, slotY, slotSize, slotSize, 0x05, 0x05);
                            g.drawImage(recImage, slotX + inset / 2, slotY + inset / 2, 0);
                            g.setColor(6109008);
                            g.fillRect(slotX + inset / 2 + 3, slotY + inset / 2 + 3, 18, 18);
                            int slotIndex = column == 0 ? row : 12 + row;

                            if (ps.action == 0x73)
                            {
                                CombatStats stats = role.getStats();
                                Item equipped = Item.getById(stats.equipIds[slotIndex]);

                                if (equipped != null)
                                    drawIcon(g, equipped.icon, slotX + inset / 2 + 3, slotY + inset / 2 + 3, null);
                            }
                            else
                            {
                                // The bag view fills an empty cached slot from the stats'
                                // equipment id while drawing, so Role.itemSlots is filled the
                                // first time a slot is painted.
                                if (Role.itemSlots[slotIndex] == null)
                                {
                                    CombatStats stats = role.getStats();
                                    Role.itemSlots[slotIndex] = Item.getById(stats.equipIds[slotIndex]);
                                }

                                if (Role.itemSlots[slotIndex] != null)
                                    drawIcon(g, Role.itemSlots[slotIndex].icon, slotX + inset / 2 + 3, slotY + inset / 2 + 3, null);
                            }

                            if (ps.activeList == 0x01 && ps.menuIndex == column && ps.listIndex == row)
                                GameDraw.drawBlinkFrame(g, slotX, slotY, slotSize - 1, slotSize - 1, true);

                            if (GameDraw.rectsIntersect(ps.touchX, ps.touchY, 1, 1, slotX + inset / 2 + 3, slotY + inset / 2 + 3, 18, 18))
                            {
                                if (ps.touchEvent == 1)
                                {
                                    ps.activeList = 1;
                                    ps.listIndex = row;
                                    ps.menuIndex = column;
                                }
                                else if (ps.touchEvent == 2)
                                {
                                    ps.touchEvent = 0;
                                    Tribe.canvas.keyPressed(KEY_FIRE);
                                }
                            }
                        }
                    }
                    else if (column == 1 || column == 4)
                    {
                        // Three-slot columns are centred vertically, then moved up by shift when
                        // the bottom slot plus a tooltip line would pass top.
                        int firstY = areaTop + (areaHeight - rowHeight * 3) / 2;
                        int bottom = firstY + (rowHeight - slotSize) / 2 + 2 * rowHeight + slotSize;
                        int shift = 0;

                        // 与下方提示栏重叠时整体上移
                        if (bottom + GameDraw.lineHeight > top)
                            shift = bottom + GameDraw.lineHeight - top;

                        for (int row = 0; row < 3; row++)
                        {
                            int slotY = firstY + (rowHeight - slotSize) / 2 + row * rowHeight - shift;
                            g.setColor(13349041);
                            g.fillRoundRect(slotX, slotY, slotSize, slotSize, 0x05, 0x05);
                            g.drawImage(recImage, slotX + inset / 2, slotY + inset / 2, 0);
                            g.setColor(6109008);
                            g.fillRect(slotX + inset / 2 + 3, slotY + inset / 2 + 3, 18, 18);
                            int slotIndex = (column == 1 ? 4 : 9) + row;

                            if (ps.action == 0x73)
                            {
                                CombatStats stats = role.getStats();
                                Item equipped = Item.getById(stats.equipIds[slotIndex]);

                                if (equipped != null)
                                    drawIcon(g, equipped.icon, slotX + inset / 2 + 3, slotY + inset / 2 + 3, null);
                            }
                            else
                            {
                                if (Role.itemSlots[slotIndex] == null)
                                {
                                    CombatStats stats = role.getStats();
                                    Role.itemSlots[slotIndex] = Item.getById(stats.equipIds[slotIndex]);
                                }

                                if (Role.itemSlots[slotIndex] != null)
                                    drawIcon(g, Role.itemSlots[slotIndex].icon, slotX + inset / 2 + 3, slotY + inset / 2 + 3, null);
                            }

                            if (ps.activeList == 0x01 && ps.menuIndex == column && ps.listIndex == row)
                                GameDraw.drawBlinkFrame(g, slotX, slotY, slotSize - 1, slotSize - 1, true);

                            if (GameDraw.rectsIntersect(ps.touchX, ps.touchY, 1, 1, slotX + inset / 2 + 3, slotY + inset / 2 + 3, 18, 18))
                            {
                                if (ps.touchEvent == 1)
                                {
                                    ps.activeList = 1;
                                    ps.listIndex = row;
                                    ps.menuIndex = column;
                                }
                                else if (ps.touchEvent == 2)
                                {
                                    ps.touchEvent = 0;
                                    Tribe.canvas.keyPressed(KEY_FIRE);
                                }
                            }
                        }

                        // Column 1 also draws the tooltip strip under its slots, three columns
                        // plus one slot wide, kept above top.
                        if (column == 1)
                        {
                            int labelY = firstY + (rowHeight - slotSize) / 2 + 2 * rowHeight + slotSize;

                            if (labelY + GameDraw.lineHeight > top)
                                labelY = top - GameDraw.lineHeight + 1;

                            g.setColor(16443316);
                            g.fillRect(slotX, labelY, columnWidth * 3 + slotSize, RichTextView.lineHeight);
                            g.setColor(6109008);
                            g.drawRect(slotX, labelY, columnWidth * 3 + slotSize, RichTextView.lineHeight);
                            GameDraw.drawScrollingText(g, tooltipText, slotX + 3, labelY + 2, columnWidth * 3 + slotSize - 6, GameDraw.fontHeight, 5717328, GameState2.blinkCounter);
                        }
                    }
                    else if (column == 2 || column == 3)
                    {
                        int slotY = areaTop + (rowHeight - slotSize) / 2;
                        g.setColor(13349041);
                        g.fillRoundRect(slotX, slotY, slotSize, slotSize, 0x05, 0x05);
                        g.drawImage(recImage, slotX + inset / 2, slotY + inset / 2, 0);
                        g.setColor(6109008);
                        g.fillRect(slotX + inset / 2 + 3, slotY + inset / 2 + 3, 18, 18);
                        int slotIndex = column == 2 ? 7 : 8;

                        if (ps.action == 0x73)
                        {
                            CombatStats stats = role.getStats();
                            Item equipped = Item.getById(stats.equipIds[slotIndex]);

                            if (equipped != null)
                                drawIcon(g, equipped.icon, slotX + inset / 2 + 3, slotY + inset / 2 + 3, null);
                        }
                        else
                        {
                            if (Role.itemSlots[slotIndex] == null)
                            {
                                CombatStats stats = role.getStats();
                                Role.itemSlots[slotIndex] = Item.getById(stats.equipIds[slotIndex]);
                            }

                            if (Role.itemSlots[slotIndex] != null)
                                drawIcon(g, Role.itemSlots[slotIndex].icon, slotX + inset / 2 + 3, slotY + inset / 2 + 3, null);
                        }

                        if (ps.activeList == 0x01 && ps.menuIndex == column && ps.listIndex == 0)
                            GameDraw.drawBlinkFrame(g, slotX, slotY, slotSize - 1, slotSize - 1, true);

                        if (GameDraw.rectsIntersect(ps.touchX, ps.touchY, 1, 1, slotX + inset / 2 + 3, slotY + inset / 2 + 3, 18, 18))
                        {
                            if (ps.touchEvent == 1)
                            {
                                ps.activeList = 1;
                                ps.listIndex = 0;
                                ps.menuIndex = column;
                            }
                            else if (ps.touchEvent == 2)
                            {
                                ps.touchEvent = 0;
                                Tribe.canvas.keyPressed(KEY_FIRE);
                            }
                        }

                        // Column 2 draws the preview box below its single slot, spanning into
                        // column 3.
                        if (column == 2)
                        {
                            // 角色形象预览框
                            int boxX = slotX + inset / 2;
                            int boxY = slotY + slotSize + 1 + inset / 2;
                            int boxWidth = slotSize + columnWidth - inset;
                            int boxHeight = areaHeight - rowHeight - GameDraw.lineHeight - inset;
                            g.setColor(13349041);
                            g.fillRoundRect(slotX, slotY + slotSize + 1, slotSize + columnWidth, areaHeight - rowHeight - GameDraw.lineHeight, 0x05, 0x05);
                            drawWindowFrame(g, boxX, boxY, boxWidth, boxHeight);

                            if (previewState != null)
                            {
                                byte animType = previewState.kind;
                                int animId = previewState.spriteSet;
                                previewState.group = 2;

                                // A negative appearance[1] previews the kind-1 sprite set from
                                // appearance[2] in group 0.
                                if (previewState.appearance[1] < 0)
                                {
                                    animType = 1;
                                    animId = previewState.appearance[2];
                                    previewState.group = 0;
                                }

                                SpriteRenderer.paintActionLayer(g, Actors.loadSpriteSet(animType, animId), previewState, boxX + boxWidth / 2, boxY + (boxHeight + 44) / 2, 0,
                                        0, true, (byte) 3);
                            }
                        }
                    }
                }

                if (ps.action == 0x73)
                {
                    // A press on the text moves focus to it.
                    if (GameDraw.rectsIntersect(ps.touchX, ps.touchY, 1, 1, ps.widget.x, ps.widget.y, ps.widget.width, ps.widget.height) && ps.touchEvent == 1)
                        ps.activeList = 0;

                    paintWidget(g, ps, ps.widget, true);
                }
                else
                {
                    // The other actions draw the bag grid with bagSlots cells.
                    drawTab(g, 10, top + 5, screenWidth - 20, screenHeight - top - 10 - GameDraw.lineHeight, 0);
                    drawItemGrid(g, Item.inventory, ps, gridX, gridY, columns, rows, GameDraw.bagSlots, 0);
                }

                break;
            }
            default:
                break;
            }

            // The inventory-style views also draw icon 140 and Role.money as digits along the
            // bottom line.
            if (ps.action == 0x22 || ps.action == 0x7a || ps.action == 0xe9)
            {
                drawIcon(g, 140, screenWidth / 2 - 38, screenHeight - GameDraw.lineHeight + 2, null);
                GameDraw.drawDigitImages(g, GameState.levelNumImage, Role.money, screenWidth / 2 - 20, screenHeight - GameDraw.lineHeight / 2 - 2, 6, 7, 0, 1);
            }
        }



	/**
	 * Pet detail for action 45: the pet is the item in lockObject, with the inventory grid below
	 * and three pet slots chosen by menuIndex.
	 */
	private static void drawPetEquipment(Graphics graphics, GameState state) {

		switch (state.touchState) {
		// Builds the pet detail once and stores it in state.data as {null, player, lines}; case 1
		// reads lines from index 2.
		case 0:
			int h = (15 + RichTextView.lineHeight * 4);
			int y = GameDraw.lineHeight * 2 + h + 5;
			int detailHeight = 15 + RichTextView.lineHeight * 4 + 5;
			h = screenHeight - detailHeight - GameDraw.lineHeight * 3;
			h -= 10;
			y += 5;
			if (state.widget == null) {
				state.widget = new RichTextView(10, y, screenWidth - 20, h);
			} else {
				state.widget.clearContents();
			}
			PlayerState player;
			String detailLines[];
			tooltipText = "";
			Item item;
			item = (Item) lockObject;
			player = new PlayerState();
			player.kind = 1;
			// The pet's sprite set comes from the item's icon.
			player.spriteSet = item.icon;
			String statusNames[] = { "死亡", "武化", "铠化", "召唤", "待命", "标价", "放生",
					"改名", "重伤" };
			detailLines = new String[4];
			detailLines[1] = "HP：" + item.currentHp + '/' + item.maxHp;

			detailLines[2] = "经验：" + item.currentExp + '/' + item.maxExp;

			// state indexes the nine status names, so it must be 0 to 8.
			detailLines[3] = "状态：" + statusNames[item.state];

			detailLines[0] = item.name;

			state.data = new Object[] { null, player, detailLines };
			// No break into state 1.
			state.touchState = 1;
		case 1:
			Object objs[] = (Object[]) state.data;
			detailLines = (String[]) objs[2];
			int buttonCount = 3;
			// Grid columns from the width less 25, 24 pixels each.
			int cols = (ScreenPainter.screenWidth - 5 * 5) / 24;
			switch (state.pendingButton) {
			case -1: // up
			case Canvas.KEY_NUM2:
				// Up from the top grid row moves focus to the pet slots; down from the slots
				// returns to the grid.
				if (state.activeList == 0) {
					state.selectedIndex -= cols;
					state.scrollRowOffset = state.selectedIndex / cols;
					if (state.selectedIndex < 0) {
						state.activeList = 1;
					}
				}
				break;
			case -2: // down
			case Canvas.KEY_NUM8:
				if (state.activeList == 0) {
					state.selectedIndex += cols;
					state.scrollRowOffset = state.selectedIndex / cols;
				} else {
					state.activeList = 0;
				}
				break;
			case -3: // left
			case Canvas.KEY_NUM4:
				if (state.activeList == 0) {
					state.selectedIndex--;
					state.scrollRowOffset = state.selectedIndex / cols;
				} else {
					state.menuIndex--;
				}
				break;
			case -4: // right
			case Canvas.KEY_NUM6:
				if (state.activeList == 0) {
					state.selectedIndex++;
					state.scrollRowOffset = state.selectedIndex / cols;
				} else {
					state.menuIndex++;
				}
				break;
			case KEY_FIRE:
			case -6:
			case Canvas.KEY_NUM5:
				if (state.activeList == 0) {
					if (state.selectedIndex >= Item.inventory.size()) {
						break;
					}
					if (state.selectedIndex >= Item.inventory.size()) {
						break;
					}
					Envelope envelope = ((Envelope) Item.inventory.elementAt(state.selectedIndex));
					int next = 0;
					if (envelope != null) {
						// Item menu category: 2 for types 81 to 83, 1 for types 13, 19 and 20, 0
						// otherwise.
						if (envelope.payload.type >= 81 && envelope.payload.type <= 83) {
							next = 2;
						} else if (envelope.payload.type == 13
								|| envelope.payload.type == 19 || envelope.payload.type == 20) {
							next = 1;
						}
					}
					push(envelope, 180);
					current.activeList = next;
					current.touchState = 0;
				} else {
					// On the slots, fire opens screen 221 with the slot's item wrapped with count
					// 1, when the slot holds one.
					item = (Item) lockObject;
					if (Item.getById(item.petSlots[state.menuIndex]) != null) {
						Envelope anItem = new Envelope();
						anItem.payload = Item.getById(item.petSlots[state.menuIndex]);
						anItem.count = 1;
						push(anItem, 221);
						current.activeList = 3;
						current.touchState = 0;
					}
				}
				break;
			case -7: /* Menu键 */
				// With entries queued in eventQueue, event 47 is posted with the pet's item id
				// before leaving.
				if (GameState2.eventQueue.size() > 0) {
					item = (Item) lockObject;
					GameState2.postEvent(new Integer(item.itemId), 47);
				}
				pop();
				return;
			}
			// The three slots wrap; grid cells clamp to bagSlots.
			state.menuIndex = GameDraw.wrapIndex(state.menuIndex, buttonCount);
			state.selectedIndex = GameDraw.clampIndex(state.selectedIndex, GameDraw.bagSlots);
			GameScreens.paintPetDetail(graphics, state, detailLines);
			break;
		}
	}

	// 上下左右-4~-1
	private static void drawSystemMenu(Graphics g, GameState state) {
		// System menu: a three-column grid of fifteen entries, each opening the screen at the same
		// index of the actions array. Any unknown touch state resets to 0.
		switch (state.touchState) {
		default:
			state.touchState = 0;
			break;

		case 0:
			state.active = false;
			String[] items = { "1.人物", "2.任务", "3.社交", "4.商城", "5.寻路",
					"6.充值", "7.设置", "8.地图", "9.邮件", "0.按键", "聊天", "交易",
					"帮助", "退出", "事迹" };
			// Actions line up with the entries by index, so the tenth entry opens screen 26.
			int[] actions = { 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 166 };
			state.data = new Object[] { items, actions };
			// No break: state 1 runs in the same frame.
			state.touchState = 1;

		case 1:
			int menuWidth, menuHeight, menuX, menuY, cols, rows, cellWidth;
			Object[] objs = (Object[]) state.data;
			items = (String[]) objs[0];
			actions = (int[]) objs[1];
			cols = 3;
			// Every cell is as wide as the first label plus 10; rows round up, so fifteen entries
			// give five rows.
			cellWidth = GameDraw.font.stringWidth(items[0]) + 10;
			rows = items.length / cols + ((items.length % cols != 0) ? 1 : 0);
			menuHeight = GameDraw.lineHeight * rows;
			menuWidth = cellWidth * cols + 10;
			menuX = (screenWidth - menuWidth) / 2;
			menuY = (screenHeight - menuHeight) / 2;

			switch (state.pendingButton) {
			case -1: // up
				state.listIndex--;
				break;
			case -2: // down
				state.listIndex++;
				break;
			case -3: // left
				state.menuIndex--;
				break;
			case -4: // right
				state.menuIndex++;
				break;
			case KEY_FIRE:
			case -6:
				// Fire opens the entry at selectedIndex, which the previous frame computed from
				// row and column.
				push(null, actions[state.selectedIndex]);
				break;
			case -7: /* Menu键 */
				pop();
				return;
			case Canvas.KEY_NUM0:
				// Key 0 opens the tenth entry.
				push(null, actions[9]);
				break;
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
				// Keys 1 to 9 open entries 0 to 8.
				if (state.pendingButton - Canvas.KEY_NUM1 >= 0 && state.pendingButton - Canvas.KEY_NUM1 < items.length) {
					push(null, actions[state.pendingButton - Canvas.KEY_NUM1]);
				}
				break;
			}
			state.menuIndex = GameDraw.wrapIndex(state.menuIndex, cols);
			state.listIndex = GameDraw.wrapIndex(state.listIndex, rows);
			// Row times three plus column, wrapped over the fifteen entries; for example row 4,
			// column 2 gives 14.
			state.selectedIndex = state.listIndex * cols + state.menuIndex;
			state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, items.length);
			/* 绘制系统菜单 */
			state.buttonLabels[0] = "系统菜单";
			drawTitledPanel(g, state, menuX, menuY - GameDraw.lineHeight - 10, menuWidth, menuHeight
					+ GameDraw.lineHeight + 15, true, 1);
			menuX += (menuWidth - cellWidth * 3) / 2; /* 居中显示 */
			g.setColor(0x5D3750); // 深色
			for (int i = 1; i < rows; i++) {
				drawHLines(g, menuX, menuY + i * GameDraw.lineHeight, cellWidth * 3, cellWidth
						* 3 / 5);
			}
			for (int i = 1; i < cols; i++) {
				drawVLines(g, menuX + i * cellWidth, menuY, menuHeight, menuHeight / 5);
			}
			g.setColor(0xCBB0B1); // 淡色
			g.fillRoundRect(menuX + state.menuIndex * cellWidth + 2, menuY + state.listIndex
					* GameDraw.lineHeight + 2, cellWidth - 4, GameDraw.lineHeight - 4, 5, 5);
			/* 绘制文本 */
			g.setColor(0x5D3750); // 深色
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					if (row * cols + col >= items.length) {
						break;
					}
					int textX = menuX + col * cellWidth + (cellWidth - GameDraw.font.stringWidth(items[row * cols + col])) / 2;
					int textY = menuY + row * GameDraw.lineHeight + (GameDraw.lineHeight - GameDraw.fontHeight) / 2;
					/* 命中测试 */
					if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, textX, textY, cellWidth, GameDraw.lineHeight)) {
						if (state.touchEvent ==  1) {
							state.listIndex = row;
							state.menuIndex = col;
							state.menuIndex = GameDraw.wrapIndex(state.menuIndex, cols);
							state.listIndex = GameDraw.wrapIndex(state.listIndex, rows);
							state.selectedIndex = state.listIndex * cols
									+ state.menuIndex;
							state.touchEvent = 0;
						} else if (state.touchEvent ==  2) {
							state.touchEvent = 0;
							GameState2.pendingKey = KEY_FIRE;
						}
					}
					g.drawString(items[row * cols + col], textX, textY, 0);
				}
			}
			/* 命中测试 */
			if (!GameDraw.rectsIntersect(state.touchX, state.touchY,
					1, 1, menuX, menuY - GameDraw.lineHeight - 10, menuWidth, menuHeight + GameDraw.lineHeight + 15)) {
				if (state.touchEvent == 2) {
					state.touchEvent = 0;
					pop();
				}
			}
			break;
		}
	}

	/**
	 * Menu items of an NPC card passed in data; fire refreshes the card's items and runs the
	 * selected one.
	 */
	private static void drawRecordList(Graphics g, GameState state) {
		PetCard card = (PetCard) state.data;
		state.buttonLabels[0] = card.displayName;
		int rowCount = card.menuItems.size();
		switch (state.pendingButton) {
		case -1: // up
		case Canvas.KEY_NUM2:
			state.selectedIndex--;
			state.scrollRowOffset = state.selectedIndex;
			break;
		case -2: // down
		case Canvas.KEY_NUM8:
			state.selectedIndex++;
			state.scrollRowOffset = state.selectedIndex;
			break;
		case -3: // left
		case Canvas.KEY_NUM4:
			break;
		case -4: // right
		case Canvas.KEY_NUM6:
			break;
		case KEY_FIRE:
		case -6:
		case Canvas.KEY_NUM5:
			card.refreshItems();
			card.executeAction(state.selectedIndex);
			break;
		case -7: /* Menu键 */
			pop();
			// Runs after pop, so the card's temporary cache is dropped as the screen closes.
			card.flushTempCache();
			return;
		}
		// Indices are wrapped after the key, so up from the first row selects the last.
		state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, rowCount);
		state.scrollRowOffset = GameDraw.wrapIndex(state.scrollRowOffset, rowCount);
		drawScrollPanel(g, state, 0, 0, screenWidth, screenHeight);
		card.paintMenuItems(g, state, 10, 15 + GameDraw.lineHeight);
	}

	// 上下左右-4~-1
	private static void drawTaskList(Graphics g, Vector quests, GameState state) {
		// Quest list for action 18, which shows questList behind a search row at index 0, and for
		// action 185, which shows the quests passed in.
		int rowCount;
		current.buttonLabels[0] = "任务";
		drawScrollPanel(g, state, 0, 0, screenWidth, screenHeight);
		rowCount = quests.size();
		if (state.action == 18) {
			rowCount++;
		}
		int[] visible;
		int questIndex = 0;
		// Visible rows: the height less 25 and two header lines, divided by the view's line
		// height; for example 320, 20 and 25 give 10 rows.
		int visibleRows = ((GameDraw.screenHeight - 15 - 10) - GameDraw.lineHeight * 2)
				/ RichTextView.lineHeight;
		Quest quest = null;
		switch (state.pendingButton) {
		case -1: // up
		case Canvas.KEY_NUM2:
			state.selectedIndex--;
			state.scrollRowOffset = state.selectedIndex;
			break;
		case -2: // down
		case Canvas.KEY_NUM8:
			state.selectedIndex++;
			state.scrollRowOffset = state.selectedIndex;
			break;
		case -3: // left
		case Canvas.KEY_NUM4:
			break;
		case -4: // right
		case Canvas.KEY_NUM6:
			break;
		case KEY_FIRE:
		case -6:
		case Canvas.KEY_NUM5:
			// Fire on row 0 of action 18 opens the search screen and asks for results with event
			// 91; other rows open quest screen 31 with the row minus one.
			if (state.action == 18) {
				if (state.selectedIndex == 0) {
					push(null, 32);
					//发起搜索任务请求
					GameState2.postEvent(null, 91);
				} else {
					quest = (Quest) quests.elementAt(state.selectedIndex
							- 1);
					push(quest, 31);
				}
			} else if (state.action == 185) {
				quest = (Quest) quests.elementAt(state.selectedIndex);
				push(quest, 31);
			}
			break;
		case -7: /* Menu键 */
			pop();
			return;
		}
		state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, rowCount);
		state.scrollRowOffset = GameDraw.wrapIndex(state.scrollRowOffset, rowCount);
		// scrollRange gives the first and past-the-end rows to draw around scrollRowOffset.
		visible = GameDraw.scrollRange(state.scrollRowOffset, rowCount, visibleRows);
		int i = visible[0];
		for (; i < visible[1]; ++i) {
			int y = 15 + GameDraw.lineHeight + (i - visible[0]) * RichTextView.lineHeight + 1;
			if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, 10, y, GameDraw.screenWidth - 20, RichTextView.lineHeight)) {
				if (state.touchEvent == 1) {
					state.selectedIndex = i;
				} else if (state.touchEvent == 2) {
					state.touchEvent = 0;
					Tribe.canvas.keyPressed(KEY_FIRE);
				}
			}
			if (i == state.selectedIndex) {
				g.setColor(0xCBB0B1); // 淡色
				g.fillRoundRect(10, y, GameDraw.screenWidth - 20,
						RichTextView.lineHeight - 1, 5, 5);
			}
			String t;
			if (i == 0 && state.action == 18) {
				t = "[检索...]";
			} else {
				questIndex = i;
				if (state.action == 18) {
					questIndex -= 1;
				}
				quest = (Quest) quests.elementAt(questIndex);
				t = quest.title;
				// The phase icon is a 15x25 slice of taskImage at x 0, 30 or 15 for phases 0, 1
				// and 2, as on the NPC's mark and in its menu.
				if (quest.phase == 2) {
					GameDraw.drawTransformedImage(g, taskImage, ScreenPainter.screenWidth
							- 40, y + RichTextView.lineHeight
							- taskImage.getHeight(), 15, 0, 15, 25, 0);
				} else if (quest.phase == 1) {
					GameDraw.drawTransformedImage(g, taskImage, ScreenPainter.screenWidth
							- 40, y + RichTextView.lineHeight
							- taskImage.getHeight(), 30, 0, 15, 25, 0);
				} else if (quest.phase == 0) {
					GameDraw.drawTransformedImage(g, taskImage, ScreenPainter.screenWidth
							- 40, y + RichTextView.lineHeight
							- taskImage.getHeight(), 0, 0, 15, 25, 0);
				}
			}
			g.setColor(0x573D50);
			g.drawString(t, 10, y
					+ (RichTextView.lineHeight - GameDraw.fontHeight) / 2, 0);
		}
		// The scroll bar call returns the offset, which is stored back.
		state.scrollRowOffset = GameDraw.drawListScrollbar(g, state, state.scrollRowOffset, screenWidth - 5
				- 5, 15 + GameDraw.lineHeight, 5, visibleRows * RichTextView.lineHeight, rowCount,
				visibleRows);
	}

	// 上下左右-4~-1
	// 具体任务
	private static void drawTaskActions(Graphics g, GameState state) {
		// Quest detail for action 31: the quest's own panel shows its text, and confirm deletes,
		// accepts, triggers or closes depending on the quest's phase and the screen it was opened
		// from.
		Quest quest = (Quest) state.data;
		switch (state.pendingButton) {
		case -1: // up
		case Canvas.KEY_NUM2:
			quest.panel.selectPrevious();
			break;
		case -2: // down
		case Canvas.KEY_NUM8:
			quest.panel.selectNext();
			break;
		case -3: // left
		case Canvas.KEY_NUM4:
			quest.panel.focusPreviousLink();
			break;
		case -4: // right
		case Canvas.KEY_NUM6:
			quest.panel.focusNextLink();
			break;
		case KEY_FIRE:
		case Canvas.KEY_NUM5:
			handleAction(quest.panel);
			break;
		case -6:
			// From the quest list (parent 18), a phase not divisible by 10 and not 18 asks for
			// confirmation of deletion.
			if (state.parent.action == 18 && quest.phase % 10 != 0 && quest.phase != 18) {
				if (quest.phase != 0 && quest.phase != 18) {
					// 删除前确认
					GameState2.addDialog(1001, quest.questId,
							"你真的要删除<颜色ff0000>"
							+ quest.title + "<颜色6b4c61>任务吗?", 1);
					return;
				}
				pop();
			} else {
				short serial = -1;
				// Phases 9, 1, 2 and 4 only close the screen; phases 18 and 10 reset the status
				// without an NPC.
				if (quest.phase != 9 && quest.phase != 1 && quest.phase != 2 && quest.phase != 4) {
					if (quest.phase == 18) {
						Quest.setStatus(quest, 0, (short) -1);
						break;
					}
					if (quest.phase == 10) {
						Quest.setStatus(quest, 0, (short) -1);
						break;
					}
					PetCard card;
					// Replies from here on send the selected NPC's id; without that NPC card the
					// key does nothing.
					if ((card = GameMap.findNpcById(Role.localPlayerState.target.entityId)) == null) {
						return;
					}
					if (quest.phase != 10 && quest.phase != 18) {
						serial = card.templateId;
					}
					// Phases divisible by 10 and phase 7 send status 0 with the NPC's template id;
					// phase 8 sends status 1.
					if (quest.phase % 10 == 0 || quest.phase == 7) {
						Quest.setStatus(quest, 0, serial);
						return;
					}
					if (quest.phase == 8) {
						Quest.setStatus(quest, 1, serial);
						return;
					}
					pop();
				} else {
					pop();
				}
			}
			state.selectedIndex = 0;
			return;
		case -7: /* Menu键 */
			pop();
			return;
		}

		// 底部按钮
		if (state.parent.action == 14 || state.parent.action == 18) {
			if (quest.phase == 18) {
				state.buttonLabels[1] = "触发任务";
			} else if (quest.phase % 10 != 0) {
				state.buttonLabels[1] = "删除该任务";
			} else {
				state.buttonLabels[1] = "已删除任务";
			}
		} else {
			if (quest.phase % 10 == 0) {
				state.buttonLabels[1] = "接受任务";
			} else if (quest.phase == 18) {
				state.buttonLabels[1] = "触发任务";
			} else {
				if (quest.phase == 8 || quest.phase == 7) {
					state.buttonLabels[1] = "继续查看";
				} else if (quest.phase == 9) {
					state.buttonLabels[1] = "下一页";
				} else if (quest.phase == 1) {
					state.buttonLabels[1] = "已接受";
				} else if (quest.phase == 2 || quest.phase == 4) {
					state.buttonLabels[1] = "完成";
				} else {
					state.buttonLabels[1] = "返回";
				}
			}
		}
		drawScrollPanel(g, state, 0, 0, screenWidth, screenHeight);
		paintWidget(g, state, quest.panel, false);
	}

	// 上下左右-4~-1
	private static void drawSearchResults(Graphics g, GameState state) {
		// Search results from GameState2.nameList; fire and confirm both ask for the search again
		// with event 91.
		state.buttonLabels[0] = "任务检索";
		state.buttonLabels[1] = "刷新";
		int visible[];
		int rowCount = GameState2.nameList.size();
		int visibleRows = ((GameDraw.screenHeight - 15 - 10) - GameDraw.lineHeight * 2)
				/ RichTextView.lineHeight;
		switch (state.pendingButton) {
		case -1: // up
		case Canvas.KEY_NUM2:
			state.selectedIndex--;
			state.scrollRowOffset = state.selectedIndex;
			break;
		case -2: // down
		case Canvas.KEY_NUM8:
			state.selectedIndex++;
			state.scrollRowOffset = state.selectedIndex;
			break;
		case -3: // left
		case Canvas.KEY_NUM4:
			break;
		case -4: // right
		case Canvas.KEY_NUM6:
			break;
		case KEY_FIRE:
		case -6:
		case Canvas.KEY_NUM5:
			//发起搜索任务请求
			GameState2.postEvent(null, 91);
			break;
		case -7: /* Menu键 */
			pop();
			return;
		}
		state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, rowCount);
		state.scrollRowOffset = GameDraw.wrapIndex(state.scrollRowOffset, rowCount);
		visible = GameDraw.scrollRange(state.scrollRowOffset, rowCount, visibleRows);
		drawScrollPanel(g, state, 0, 0, screenWidth, screenHeight);
		for (int i = visible[0]; i < visible[1]; i++) {
			String item = (String) GameState2.nameList.elementAt(i);
			int y = 15 + GameDraw.lineHeight + (i - visible[0]) * RichTextView.lineHeight
					+ 1;
			boolean selected = false;
			if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, 10, y, GameDraw.screenWidth - 40,
					RichTextView.lineHeight)) {
				if (state.touchEvent == 1) {
					state.selectedIndex = i;
				} else if (state.touchEvent == 2) {
					state.touchEvent = 0;
					Tribe.canvas.keyPressed(KEY_FIRE);
				}
			}
			if (i == state.selectedIndex) {
				selected = true;
				g.setColor(0xCBB0B1); // 淡色
				g.fillRect(10, y, GameDraw.screenWidth - 20, RichTextView.lineHeight - 1);
			}
			// drawClippedText keeps a long name inside the row.
			GameDraw.drawClippedText(g, item, 10, y
					+ (RichTextView.lineHeight - GameDraw.fontHeight) / 2,
					screenWidth - 20, RichTextView.lineHeight, 0x573D50, selected);
		}
		state.scrollRowOffset = GameDraw.drawListScrollbar(g, state, state.scrollRowOffset, screenWidth - 5
				- 5, 15 + GameDraw.lineHeight, 5, visibleRows * RichTextView.lineHeight, rowCount,
				visibleRows);
	}



	// 上下左右-4~-1
	// List screens of the social, trade, deed and ranking menus and of the NPC services. Rows come
	// from the list that the screen's reply fills (or the data it was opened with); fire opens the
	// row's option menu or detail screen, or sends the request the screen stands for.
	private static void drawGroupScreen(Graphics g, GameState state) {
		// Picks the row source and title for the action.
		int action = state.action;
		Object data = state.data;
		Vector rows = GameState2.nameList; // rankings 134-141, 234-238 (reply 99), titled by data
		String title = null;
		switch (action) {
		case 22: rows = GameState2.entries; title = "充值"; break;
		case 29: rows = (Vector) data; title = "帮助"; break;
		case 53: rows = Actors.actors; title = "附近"; break;
		case 54: case 73: case 74: rows = GameState2.friendsOnline; title = action == 54 ? "好友" : action == 73 ? "许愿" : "赠送"; break;
		case 55: case 206: rows = GameState2.pagedList; title = action == 55 ? "公会" : "公会搜索"; break;
		case 56: rows = GameState2.activeRoles; title = "队伍"; break;
		case 58: rows = GameState2.blacklist; title = "黑榜"; break;
		case 59: rows = GameState2.enemies; title = "仇敌"; break;
		case 94: rows = PetCard.questions; title = ((Gift) data).title; break;
		case 93: case 125: case 126: case 183: case 199: case 209: case 258: {
			PetCard card = (PetCard) data;
			title = card.displayName;
			// Help, ask and the notice board show the reply-106 topics; the others the NPC list.
			rows = action == 93 || action == 126 ? card.trainerItems : card.listItems;
			break;
		}
		case 171: rows = GameState2.regionList; title = "区域征服"; break;
		case 172: rows = GameState2.rankList; title = "可用称号"; break;
		case 226: case 240: rows = action == 226 ? GameState2.marketOrders : GameState2.ownOrders; title = action == 226 ? "市场" : "撤单"; break;
		case 245: case 246: rows = action == 245 ? SaveRecord.sharedList : SaveRecord.sharedQueue; title = action == 245 ? "竞拍" : "已拍卖"; break;
		case 265: case 266: case 267: case 268: case 269: case 271: case 273:
			rows = (Vector) ((Object[]) data)[1];
			title = (String) ((Object[]) data)[0];
			break;
		default: title = (String) data;
		}
		// The NPC lists stay null until their reply arrives.
		if (rows == null) {
			rows = new Vector();
		}
		state.buttonLabels[0] = title;
		if (action == 55) {
			state.buttonLabels[1] = "信息";
		}
		// The guild member list asks for its first page once; its menu (132) pages on.
		if (state.touchState == 0) {
			state.touchState = 1;
			if (action == 55) {
				GameState2.pageStart = 0;
				GameState2.pagedList.removeAllElements();
				GameState2.postEvent(null, 32);
			}
		}
		int rowCount = rows.size();
		int visibleRows = ((GameDraw.screenHeight - 15 - 10) - GameDraw.lineHeight * 2)
				/ RichTextView.lineHeight;
		switch (state.pendingButton) {
		case -1: // up
		case Canvas.KEY_NUM2:
			state.selectedIndex--;
			state.scrollRowOffset = state.selectedIndex;
			break;
		case -2: // down
		case Canvas.KEY_NUM8:
			state.selectedIndex++;
			state.scrollRowOffset = state.selectedIndex;
			break;
		// -6 falls through to fire for every action except 55.
		case -6:
			// The guild screen's left key opens the guild info (131), whose left key the announcement.
			if (action == 55) {
				push(null, 131);
				break;
			}
		case KEY_FIRE:
		case Canvas.KEY_NUM5: {
			// An empty list gives null.
			Object o = rowCount > 0 ? rows.elementAt(state.selectedIndex) : null;
			// The notice posts and the market open their menu even when empty (post, buy, sell).
			if (o == null && action != 94 && action != 226) {
				break;
			}
			switch (action) {
			case 22:
				// Recharge rows open 281 when their payload's element 1 is null and 164 otherwise.
				push(((Object[]) o)[1], ((Object[]) ((Object[]) o)[1])[1] == null ? 281 : 164);
				break;
			case 29:
			case 93:
			case 126: {
				// A topic's texts come with reply 133 (posts on the notice board).
				Gift gift = (Gift) ((Object[]) o)[1];
				GameState2.postEvent(new Byte((byte) gift.id), 133);
				push(gift, 94);
				break;
			}
			case 94:
				// Notice posts open their menu; a help or ask topic shows its text, whose links
				// can be followed.
				if (state.parent.action == 93) {
					push(new Object[] { o, data }, 95);
				} else if (o != null) {
					push(o, 127);
				}
				break;
			case 53:
			case 56: {
				// Nearby players (53) and team members (56) open player menus 105 and 129 with a
				// ListEntry named from the role cache.
				ListEntry entry = new ListEntry(action == 53 ? ((PlayerState) o).entityId : ((Role) o).id);
				entry.name = Role.resolveOrCreate(entry.playerId).displayName;
				push(entry, action == 53 ? 105 : 129);
				break;
			}
			case 54:
				push(o, 116);
				break;
			case 55:
				push(o, 132);
				break;
			case 206:
				push(o, 205);
				break;
			case 58:
			case 59:
				// Mode 6 takes the player off the blacklist, mode 7 off the enemy list.
				((ListEntry) o).mode = (byte) (action == 58 ? 6 : 7);
				GameState2.gameConnection.sendIfNotPending((ListEntry) o, 17);
				break;
			case 73:
			case 74:
				// A mall purchase ({3, 0, item}) with the friend as receiver; a wish (4) asks the
				// friend for the item.
				GameState2.postEvent(new int[] { action == 74 ? 3 : 4, ((ListEntry) o).playerId, ((Envelope) data).payload.itemId }, 117);
				pop();
				return;
			case 125: {
				// Boarding: the same travel request as the world map, with the entry's coordinates.
				Object[] r = (Object[]) o;
				GameState2.postEvent(new Object[] { new short[] { ((Short) r[1]).shortValue(),
						((Short) r[2]).shortValue() }, r[0] }, 60);
				// Pops screens until the map screen (14) is on top.
				while (current.action != 14) {
					pop();
				}
				return;
			}
			case 171: {
				Integer city = new Integer(((byte[]) ((Object[]) o)[0])[0]);
				GameState2.postEvent(city, 128);
				push(city, 178);
				break;
			}
			case 172:
				push(o, 243);
				break;
			case 183:
				push(o, 229);
				break;
			case 199:
			case 209: {
				// Rank 2: the role (199) or its summoned pet (209) has the level the skill needs.
				UnitInfo skill = (UnitInfo) o;
				Item pet = Item.findInWarehouse(Role.activePetId);
				int level = action == 199 ? GameState2.localRole.grade : pet == null ? 0 : pet.petLevel;
				skill.rank = (byte) (level >= skill.flag ? 2 : 1);
				push(o, 200);
				break;
			}
			case 258:
				push(o, 259);
				break;
			case 226:
			case 240:
				push(o, 239);
				break;
			case 245:
				push(o, 248);
				break;
			case 246:
				push(o, 247);
				break;
			case 265:
			case 266:
			case 267:
			case 268:
			case 269:
			case 271:
			case 273: {
				int value = ((int[]) ((Object[]) data)[2])[state.selectedIndex];
				// The full-body repair has no slot screen: it asks like the NPC's full repair.
				if (value < 0) {
					GameState2.addDialog(2130, -1, "是否修理你身上穿的所有装备?", 1);
				} else {
					push(new Object[] { o, new Integer(value) }, 211);
				}
				break;
			}
			}
			break;
		}
		case -7: /* Menu键 */
			// The notice board's card is built anew each time: its topics are asked for again.
			if (action == 93) {
				((PetCard) data).release(true);
			}
			pop();
			return;
		}
		// Rows are wrapped after the key, so up from row 0 selects the last row.
		state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, rowCount);
		state.scrollRowOffset = GameDraw.wrapIndex(state.scrollRowOffset, rowCount);
		int[] visible = GameDraw.scrollRange(state.scrollRowOffset, rowCount, visibleRows);
		drawScrollPanel(g, state, 0, 0, screenWidth, screenHeight);
		for (int i = visible[0]; i < visible[1]; i++) {
			Object o = rows.elementAt(i);
			String t;
			// Row text depends on the element's type. Arrays with a byte array at 0 are city
			// entries named from cityNames offset by 2, so city 2 is cityNames[0].
			if (o instanceof String) {
				t = (String) o;
			} else if (o instanceof ListEntry) {
				t = ((ListEntry) o).name;
			} else if (o instanceof Gift) {
				t = ((Gift) o).title;
			} else if (o instanceof UnitInfo) {
				t = ((UnitInfo) o).name;
			} else if (o instanceof Role) {
				t = ((Role) o).displayName;
			} else if (o instanceof PlayerState) {
				t = Role.resolveOrCreate(((PlayerState) o).entityId).displayName;
			} else if (o instanceof SaveRecord) {
				// A recipe (reply 54) is named by its product, an auction lot by its own name.
				t = action == 258 ? ((SaveRecord) o).items[0].payload.name : ((SaveRecord) o).name;
			} else if (o instanceof int[]) {
				// int arrays show elements 2 and 3 separated by two spaces.
				t = ((int[]) o)[2] + "  " + ((int[]) o)[3];
			} else {
				Object[] r = (Object[]) o;
				if (r[0] instanceof byte[]) {
					t = cityNames[((byte[]) r[0])[0] - 2] + "  " + ((byte[]) r[0])[1];
				} else if (r[1] instanceof Gift) {
					t = ((Gift) r[1]).title;
				} else {
					t = (String) r[r[0] instanceof String ? 0 : 1];
				}
			}
			int y = 15 + GameDraw.lineHeight + (i - visible[0]) * RichTextView.lineHeight + 1;
			if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, 10, y, GameDraw.screenWidth - 40,
					RichTextView.lineHeight)) {
				if (state.touchEvent == 1) {
					state.selectedIndex = i;
				} else if (state.touchEvent == 2) {
					state.touchEvent = 0;
					Tribe.canvas.keyPressed(KEY_FIRE);
				}
			}
			if (i == state.selectedIndex) {
				g.setColor(0xCBB0B1); // 淡色
				g.fillRect(10, y, GameDraw.screenWidth - 20, RichTextView.lineHeight - 1);
			}
			g.setColor(0x573D50);
			g.drawString(t, 10, y + (RichTextView.lineHeight - GameDraw.fontHeight) / 2, 0);
		}
		state.scrollRowOffset = GameDraw.drawListScrollbar(g, state, state.scrollRowOffset, screenWidth - 5
				- 5, 15 + GameDraw.lineHeight, 5, visibleRows * RichTextView.lineHeight, rowCount,
				visibleRows);
	}

    /**
     * Two-grid transfer screen: the upper grid shows the tasks vector (shop, bag or choices) and
     * the lower the items vector. activeList 1 is the upper grid with listIndex, 0 the lower grid
     * with selectedIndex.
     */
    private static void paintItemScreen(Graphics graphics, GameState state, Vector tasks, Vector items) {
        state.buttonLabels[0] = (String) state.data;
        int panelHeight = screenHeight - GameDraw.lineHeight * 3 - 25;
        // Each grid takes half the panel; rows are the 24-pixel cells that fit in a half less 8.
        int cols = (screenWidth - 25) / 24;
        int rows = (panelHeight / 2 - 8) / 24;
        // soft keys, arrow keys and the keypad digits 2, 4, 5, 6, 8
        switch (state.pendingButton) {
            // Returns before any drawing, so no frame is painted after pop().
            case -7:
                Item.flushPending();
                GameDraw.draftEntry = null;
                pop();
                return;
            case -6:
            case KEY_FIRE:
            case Canvas.KEY_NUM5:
                // The action picks the code passed to push, and the code also depends on which
                // grid has focus. Items use 188 for actions 85, 186, 79 and 232, while tasks get a
                // different code for each.
                if (state.action == 60) {
                    if (state.activeList == 0) {
                        if (!items.isEmpty()) {
                            push(items.elementAt(state.selectedIndex), 61);
                        }
                    } else if (!tasks.isEmpty()) {
                        push(tasks.elementAt(state.listIndex), 62);
                    }
                } else if (state.action == 85) {
                    if (state.activeList == 0) {
                        if (!items.isEmpty()) {
                            push(items.elementAt(state.selectedIndex), 188);
                        }
                    } else if (!tasks.isEmpty()) {
                        push(tasks.elementAt(state.listIndex), 187);
                    }
                } else if (state.action == 186 || state.action == 79) {
                    if (state.activeList == 0) {
                        if (!items.isEmpty()) {
                            push(items.elementAt(state.selectedIndex), 188);
                        }
                    } else if (!tasks.isEmpty()) {
                        push(tasks.elementAt(state.listIndex), 225);
                    }
                } else if (state.action == 232) {
                    if (state.activeList == 0) {
                        if (!items.isEmpty()) {
                            push(items.elementAt(state.selectedIndex), 188);
                        }
                    } else if (!tasks.isEmpty()) {
                        push(tasks.elementAt(state.listIndex), 280);
                    }
                } else if (state.action == 80) {
                    if (state.activeList == 0) {
                        if (!items.isEmpty()) {
                            push(items.elementAt(state.selectedIndex), 189);
                        }
                    } else if (!tasks.isEmpty()) {
                        push(tasks.elementAt(state.listIndex), 190);
                    }
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                if (state.activeList == 0) {
                    state.selectedIndex++;
                    // The item selection wraps over GameDraw.bagSlots cells rather than over the
                    // number of items.
                    state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, GameDraw.bagSlots);
                    state.scrollRowOffset = state.selectedIndex / cols;
                } else {
                    state.listIndex++;
                    state.listIndex = GameDraw.wrapIndex(state.listIndex, tasks.size());
                    state.scrollColOffset = state.listIndex / cols;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (state.activeList == 0) {
                    state.selectedIndex--;
                    state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, GameDraw.bagSlots);
                    state.scrollRowOffset = state.selectedIndex / cols;
                } else {
                    state.listIndex--;
                    state.listIndex = GameDraw.wrapIndex(state.listIndex, tasks.size());
                    state.scrollColOffset = state.listIndex / cols;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if (state.activeList == 0) {
                    state.selectedIndex += cols;
                    state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, GameDraw.bagSlots);
                    state.scrollRowOffset = state.selectedIndex / cols;
                } else {
                    // Down on the upper grid past its last row moves to the lower grid at cell 0;
                    // for example seven tasks with nine columns make one row, so any down leaves
                    // it.
                    int tasksPerPage = tasks.size() / cols + (tasks.size() % cols == 0 ? 0 : 1);
                    state.listIndex += cols;
                    if (state.listIndex / cols > tasksPerPage - 1){
                        state.selectedIndex = 0;
                        state.activeList = 0;
                        state.listIndex = 0;
                    }
                    state.listIndex = GameDraw.clampIndex(state.listIndex, tasks.size());
                    state.scrollColOffset = state.listIndex / cols;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (state.activeList == 0) {
                    // Up from the lower grid's top row moves to the upper grid's first cell.
                    state.selectedIndex -= cols;
                    if (state.selectedIndex < 0) {
                        state.listIndex = 0;
                        state.activeList = 1;
                        state.selectedIndex = 0;
                    }
                    state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, GameDraw.bagSlots);
                    state.scrollRowOffset = state.selectedIndex / cols;
                } else {
                    state.listIndex -= cols;
                    state.listIndex = GameDraw.clampIndex(state.listIndex, tasks.size());
                    state.scrollColOffset = state.listIndex / cols;
                }
                break;
        }
        state.listIndex = GameDraw.wrapIndex(state.listIndex, tasks.size());
        state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, GameDraw.bagSlots);
        int panelY = GameDraw.lineHeight + 15;
        int gridX = (screenWidth - 25 - cols * 24) / 2 + 10;
        int gridY = panelY + (panelHeight / 2 - rows * 24) / 2;
        int tabStyle = 0;
        // Screens 220 high or less use tab style 2.
        if (screenHeight <= 220) {
            tabStyle = 2;
        }
        drawConfirmBox(graphics, state, 0, 0, screenWidth, screenHeight, true);
        // Upper half, one-line middle strip, lower half.
        drawTab(graphics, 10, panelY, screenWidth - 20, panelHeight / 2, tabStyle);
        drawTab(graphics, 10, panelY + panelHeight / 2, screenWidth - 20, GameDraw.lineHeight, 2);
        drawTab(graphics, 10, panelY + GameDraw.lineHeight + panelHeight / 2, screenWidth - 20, panelHeight / 2, tabStyle);

        // Action 60 puts the tooltip on the soft-key strip between the two labels; the others put
        // it in the middle strip.
        if (state.action == 60) {
            int openWidth = GameDraw.font.stringWidth(state.buttonLabels[1]);
            int useWidth = GameDraw.font.stringWidth(state.buttonLabels[2]);
            if (openWidth <= useWidth) {
                openWidth = useWidth;
            }
            int labelWidth = openWidth + 8;
            GameDraw.drawScrollingText(graphics, tooltipText, 16 + labelWidth,
                    screenHeight - GameDraw.lineHeight + (GameDraw.lineHeight - GameDraw.fontHeight) / 2,
                    screenWidth - 32 - labelWidth * 2, GameDraw.fontHeight, 16777215, GameState2.blinkCounter);
        } else {
            GameDraw.drawScrollingText(graphics, tooltipText, 15,
                    panelY + panelHeight / 2 + (GameDraw.lineHeight - GameDraw.fontHeight) / 2,
                    screenWidth - 30, GameDraw.fontHeight, 5717328, GameState2.blinkCounter);
        }

        // These actions show Role.money in the bottom bar. Action 60 shows boundGold and
        // tradableGold in the middle strip instead.
        if (state.action == 186 || state.action == 232 || state.action == 85 || state.action == 79) {
            drawIcon(graphics, 140, screenWidth / 2 - 38, screenHeight - GameDraw.lineHeight + 2, null);
            GameDraw.drawDigitImages(graphics, GameState.levelNumImage, Role.money,
                    screenWidth / 2 - 20, screenHeight - GameDraw.lineHeight / 2 - 2,
                    6, 7, 0, 1);
        } else if (state.action == 60) {
            graphics.drawImage(GameDraw.gemImage, screenWidth / 2,
                    panelY + panelHeight / 2 + (GameDraw.lineHeight - 18) / 2, 0);
            GameDraw.drawDigitImages(graphics, GameState.levelNumImage, Role.boundGold,
                    screenWidth / 2 + 19, panelY + panelHeight / 2 + GameDraw.lineHeight - 10,
                    6, 7, 0, 1);
            drawIcon(graphics, 150, 16, panelY + panelHeight / 2 + (GameDraw.lineHeight - 18) / 2, null);
            GameDraw.drawDigitImages(graphics, GameState.levelNumImage, Role.tradableGold,
                    33, panelY + panelHeight / 2 + GameDraw.lineHeight - 10,
                    6, 7, 0, 1);
        }

        // For action 80, the upper grid's cell count comes from GameDraw.bankSlots rather than from
        // the number of tasks.
        if (state.action == 80) {
            drawItemGrid(graphics, tasks, state, gridX, gridY, cols, rows, GameDraw.bankSlots, 1);
        } else {
            drawItemGrid(graphics, tasks, state, gridX, gridY, cols, rows, tasks.size(), 1);
        }
        drawItemGrid(graphics, items, state, gridX, gridY + GameDraw.lineHeight + panelHeight / 2, cols, rows, GameDraw.bagSlots, 0);
    }

    /**
     * Single-grid item screen for action 264: the two money values sit in a strip on top and the
     * items grid below; fire opens item menu 61.
     */
    private static void paintItemPanel(Graphics graphics, GameState state, Vector items) {
        state.buttonLabels[0] = "\u9053\u5177";
        int panelHeight = screenHeight - GameDraw.lineHeight * 3 - 25;
        int cols = (screenWidth - 25) / 24;
        int rows = (panelHeight - 8) / 24;
        switch (state.pendingButton) {
            case -7:
                Item.flushPending();
                GameDraw.draftEntry = null;
                pop();
                return;
            case -6:
            case KEY_FIRE:
            case Canvas.KEY_NUM5:
                if (!items.isEmpty()) {
                    push(items.elementAt(state.selectedIndex), 61);
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                state.selectedIndex++;
                state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, GameDraw.bagSlots);
                state.scrollRowOffset = state.selectedIndex / cols;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                state.selectedIndex--;
                state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, GameDraw.bagSlots);
                state.scrollRowOffset = state.selectedIndex / cols;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                state.selectedIndex += cols;
                state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, GameDraw.bagSlots);
                state.scrollRowOffset = state.selectedIndex / cols;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                state.selectedIndex -= cols;
                // Up from the top row resets the selection to cell 0 and sets activeList 1.
                if (state.selectedIndex < 0) {
                    state.listIndex = 0;
                    state.activeList = 1;
                    state.selectedIndex = 0;
                }
                state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, GameDraw.bagSlots);
                state.scrollRowOffset = state.selectedIndex / cols;
                break;
        }
        drawConfirmBox(graphics, state, 0, 0, screenWidth, screenHeight, true);
        int panelY = GameDraw.lineHeight + 15;
        int gridX = (screenWidth - 25 - cols * 24) / 2 + 10;
        int gridY = panelY + GameDraw.lineHeight + (panelHeight - rows * 24) / 2;
        drawTab(graphics, 10, panelY, screenWidth - 20, GameDraw.lineHeight, 2);
        drawTab(graphics, 10, panelY + GameDraw.lineHeight, screenWidth - 20, panelHeight, 0);
        drawItemGrid(graphics, items, state, gridX, gridY, cols, rows, GameDraw.bagSlots, 0);
        graphics.drawImage(GameDraw.gemImage, screenWidth / 2, panelY + (GameDraw.lineHeight - 18) / 2, 0);
        GameDraw.drawDigitImages(graphics, GameState.levelNumImage, Role.boundGold,
                screenWidth / 2 + 19, panelY + GameDraw.lineHeight - 10,
                6, 7, 0, 1);
        drawIcon(graphics, 150, 16, panelY + (GameDraw.lineHeight - 18) / 2, null);
        GameDraw.drawDigitImages(graphics, GameState.levelNumImage, Role.tradableGold,
                33, panelY + GameDraw.lineHeight - 10,
                6, 7, 0, 1);
        int openWidth = GameDraw.font.stringWidth(state.buttonLabels[1]);
        int useWidth = GameDraw.font.stringWidth(state.buttonLabels[2]);
        if (openWidth <= useWidth) {
            openWidth = useWidth;
        }
        int labelWidth = openWidth + 8;
        GameDraw.drawScrollingText(graphics, tooltipText, 16 + labelWidth,
                screenHeight - GameDraw.lineHeight + (GameDraw.lineHeight - GameDraw.fontHeight) / 2,
                screenWidth - 32 - labelWidth * 2, GameDraw.fontHeight, 16777215, GameState2.blinkCounter);
    }


/** Renders menu-driven screens (inventories, dialogs, message boxes) and handles their input. */

    private static void handleStateScreen(Graphics g, GameState s) {
        // States 0, 2 and 3 rebuild the view from s.data and the action; 0 also resets its scroll,
        // 2 and 3 only clear it. State 1 edits numbers, confirms or cancels. Quantity entry keeps
        // its values in GameDraw.draftEntry.
        switch (s.touchState) {
            case 0:
            case 2:
            case 3:
                {
                s.active = false;

                    int w = screenWidth - 40;

                    int h = screenHeight / 2;

                    int x = 20;

                    if (s.widget == null) {

                        // The default view is centred and 7/8 of the height; short contents shrink
                        // it further down.
                        s.widget = new RichTextView(20, (screenHeight - screenHeight * 7 / 8) / 2, w, screenHeight * 7 / 8);
                    }

                    switch (s.action) {
                        case 51:

                            UnitInfo info = (UnitInfo)s.data;

                            s.widget.setText(info.description);

                            s.widget.appendText("目前等级:" + info.subType);

                            s.widget.appendText("需要等级:" + info.flag);

                            s.widget.appendText("价格:" + info.extra);
                            break;
                        case 77:
                        case 191:
                        case 192:
                        case 193:
                        case 195:
                        case 196:
                        case 197:
                        case 198:
                        case 251:

                            // Quantity forms are 112 wide, a quarter of the way down and half the
                            // screen high.
                            w = 112;

                            x = (screenWidth - w) / 2;

                            s.widget.setBounds(x, screenHeight / 4, w, h);


                            if (s.touchState == 0) {

                                s.widget.reset();

                            } else {

                                s.widget.clearContents();
                            }


                            String label = "输入数量";

                            String label2 = "";

                            // The number shown first comes from GameDraw.draftEntry, so settings
                            // must be non-null for these actions.
                            int defaultPrice = GameDraw.draftEntry.count;

                            int defaultPrice2 = 0;

                            // Action 193 enters a sale price (stackCount); 196 and 197 enter a
                            // unit price and a lot count; the others enter a count.
                            if (s.action == 193) {

                                label = "输入出售价格";

                                defaultPrice = GameDraw.draftEntry.payload.stackCount;

                            } else if (s.action == 196 || s.action == 197) {

                                label = (s.action == 196) ? "输入买进单价" : "输入卖出单价";

                                label2 = "数量(1手=100金)";

                                defaultPrice = GameDraw.draftEntry.payload.price;

                                defaultPrice2 = GameDraw.draftEntry.lots;

                            }

                            // The count forms show the item with its tag, then the label and the
                            // number field; 196 and 197 show two label and field pairs.
                            if (s.action != 196 && s.action != 197) {

                                int itemId = GameDraw.draftEntry.payload.itemId;

                                s.widget.appendText("<物品" + itemId + "数量0>" + GameDraw.draftEntry.payload.name);

                                s.widget.appendText(label);

                                s.widget.appendText("<输入数字" + defaultPrice + ">");
                            } else {

                                s.widget.appendText(label);

                                s.widget.appendText("<输入数字" + defaultPrice + ">");

                                s.widget.appendText(label2);

                                s.widget.appendText("<输入数字" + defaultPrice2 + ">");
                            }


                            // The price and lot handlers of 196 and 197 read pending entries 0 and
                            // 1 for the two fields.
                            buildItemLists(s.widget);
                            break;
                        case 78:
                            {
                            Item item = (Item)s.data;


                            // Opened from the upper grid of a shop or bag screen, the item is
                            // replaced by the cached item for its id.
                            if ((s.parent.action == 187 || s.parent.action == 190 || s.parent.action == 225 ||
                                    s.parent.action == 280) && s.parent.parent.activeList == 1) {

                                item = Item.getById(item.itemId);

                                s.data = item;
                            }



                            item.describe(s.widget);
                            break;
                            }
                        case 97:
                            w = 112;

                            x = (screenWidth - w) / 2;

                            s.widget.setBounds(x, screenHeight / 4, w, h);


                            if (s.touchState == 0) {

                                s.widget.reset();

                            } else {

                                s.widget.clearContents();
                            }

                            s.buttonLabels[0] = "发布信息";

                            s.buttonLabels[1] = "发布";

                            s.widget.appendText("标题：");

                            s.widget.appendText("<输入文字" + postTitle + ">");

                            s.widget.appendText("内容：");

                            s.widget.appendText("<输入文字" + postContent + ">");

                            buildItemLists(s.widget);
                            break;
                        case 181:
                            Item[] compared;

                            (compared = (Item[])s.data)[0].describeCompare(compared[1], s.widget);
                            break;
                        case 184:

                            if (s.touchState == 0) {

                                s.widget.reset();
                            }
                            else {

                                s.widget.clearContents();
                            }



                            w = 112;

                            x = (screenWidth - w) / 2;

                            s.widget.setBounds(x, screenHeight / 4, w, h);


                            s.widget.appendText("公会名称：");

                            s.widget.appendText("<输入文字" + valueInput + ">");
                            break;
                        case 204:
                            w = 112;

                            x = (screenWidth - w) / 2;

                            s.widget.setBounds(x, screenHeight / 4, w, h);


                            if (s.touchState == 0) {

                                s.widget.reset();
                            }
                            else {

                                s.widget.clearContents();
                            }



                            s.widget.appendText("公会名称");

                            s.widget.appendText("<输入文字" + valueInput + ">");
                            break;
                        case 230:
                            Gift gift = (Gift)s.data;

                            s.widget.setText(gift.text);
                            break;
                        case 278:
                            s.widget.setText((String)s.data);
                            break;
                        case 279:
                            {
                            Item item = (Item)s.data;

                            String[] rankNames = { "佣兵", "勇士", "精英", "初级骑士", "中级骑士", "高级骑士", "骑士长", "守备", "统领", "男爵", "子爵", "伯爵", "侯爵", "公爵" };


                            String itemName = item.name;

                            int idx = item.name.indexOf("单价:");

                            if (idx > -1) {

                                itemName = item.name.substring(0, idx);
                            }

                            s.widget.setText("购买" + itemName + "需要条件：");

                            s.widget.appendText("公会等级：" + item.grade);

                            // Rank 1 names the first entry, so rank must be 1 to 14.
                            s.widget.appendText("公会职位：" + rankNames[item.rank - 1]);
                            break;
                            }
                        default:
                            break;
                    }




                    int contentHeight;

                    // Text shorter than 7/8 of the screen shrinks the view to fit and centres it
                    // vertically.
                    if ((contentHeight = s.widget.lines.size() * RichTextView.lineHeight) > 0 && contentHeight < screenHeight * 7 / 8) {

                        s.widget.setBounds(x, (screenHeight - contentHeight) / 2, w, contentHeight);
                    }

                    // State 1 takes over from the next frame.
                    s.touchState = 1;
                    break;
                }
            case 1:
                switch (s.pendingButton) {
                    case -7:
                        // Cancel keeps draftEntry only for action 78.
                        if (s.action != 78) {

                            GameDraw.draftEntry = null;
                        }

                        pop();
                        return;
                    case -6:
                        {

                        // Action 198 buys: under parents 225 and 280 it charges payload.price per
                        // unit; under 187 it charges stackCount per unit and sends event 96 to the
                        // shop owner.
                        if (s.action == 198) {

                            if (s.parent.action != 187) {

                                if (s.parent.action != 225 && s.parent.action != 280) {
                                    return;
                                }

                                if (GameDraw.draftEntry.count == 0) {
                                    break;
                                }

                                Envelope env = (Envelope)s.data;

                                // Not enough money shows a message, lowers the count to what can
                                // be paid, for example 250 at price 100 gives 2, and closes two
                                // screens.
                                if (Role.money - GameDraw.draftEntry.payload.price * GameDraw.draftEntry.count < 0) {

                                    GameState2.addDialog(-1, 1, "金钱不够！", -1);

                                    GameDraw.draftEntry.count = (byte)(Role.money / GameDraw.draftEntry.payload.price);

                                    pop();

                                    pop();
                                    break;
                                }

                                // Under grandparent 232 the purchase goes out as event 181 with
                                // flag 1; otherwise the item goes into the bag, the money is taken
                                // and a type-6 record is queued.
                                if (s.parent.parent.action == 232) {

                                    GameState2.postEvent(new int[] { GameDraw.draftEntry.payload.itemId, GameDraw.draftEntry.count, 1 }, 181);
                                } else if (Item.addItem(Item.getById(GameDraw.draftEntry.payload.itemId), GameDraw.draftEntry.count, Item.inventory, GameDraw.bagSlots)) {

                                    Role.money -= GameDraw.draftEntry.payload.price * GameDraw.draftEntry.count;

                                    GameState2.eventQueue.addElement(new Object[] { new Integer(env.payload.itemId), new Byte(GameDraw.draftEntry.count), new Byte((byte)6) });
                                } else {

                                    GameState2.addDialog(-1, 1, "包裹已满", -1);
                                    break;
                                }
                            } else {

                                if (GameDraw.draftEntry.count == 0) {
                                    break;
                                }

                                Envelope env = (Envelope)s.data;

                                if (Role.money - GameDraw.draftEntry.payload.stackCount * GameDraw.draftEntry.count < 0) {

                                    GameState2.addDialog(-1, 1, "金钱不够！", -1);

                                    GameDraw.draftEntry.count = (byte)(Role.money / GameDraw.draftEntry.payload.stackCount);

                                    pop();
                                    pop();
                                    break;
                                }

                                int itemId = env.payload.itemId;

                                // lockObject must be the shop owner's ListEntry on this path.
                                int ownerId = ((ListEntry)lockObject).playerId;

                                GameState2.postEvent(new int[] { ownerId, itemId, GameDraw.draftEntry.count, GameDraw.draftEntry.payload.stackCount }, 96);
                            }

                            GameDraw.draftEntry = null;

                            pop();
                        } else if (s.action == 204) {

                            // The three paging values are zeroed before event 38 is posted. This
                            // path returns without popping any state.
                            GameState2.pageStart = 0;

                            GameState2.prevPage = 0;

                            GameState2.nextPage = 0;

                            GameState2.postEvent(null, 38);

                            push(null, 206);
                            return;
                        } else if (s.action == 184) {


                            // Action 184 posts the guild name with event 29.
                            GameState2.postEvent(valueInput, 29);
                        } else {

                            if (s.action == 97) {


                                if (postTitle.length() == 0 || postContent.length() == 0) {

                                    return;
                                }


                                // The content is converted with a limit of 50 before event 132 is
                                // posted with the board id and title.
                                String content = InputForm.convertTags(postContent, 50);

                                Gift gift = (Gift)s.data;

                                GameState2.postEvent(new Object[] { new Integer(gift.id), postTitle, content }, 132);
                            } else {

                                if (s.action == 192) {

                                    if (GameDraw.draftEntry.count == 0) {
                                        break;
                                    }

                                    Envelope env = (Envelope)s.data;

                                    // The item is added to GameState2.bag first, and removed from the
                                    // inventory only if that succeeds. A failed add therefore
                                    // loses nothing.
                                    if (!Item.addItem(GameDraw.draftEntry.payload, GameDraw.draftEntry.count, GameState2.bag, GameDraw.bankSlots)) {

                                        GameState2.addDialog(-1, 1, "仓库已满", -1);
                                        break;
                                    }

                                    Item.removeItem(env, GameDraw.draftEntry.count, Item.inventory);

                                    GameState2.eventQueue.addElement(new Object[] { new Integer(env.payload.itemId), new Byte(GameDraw.draftEntry.count), new Byte((byte)3) });
                                } else if (s.action == 191) {

                                    if (GameDraw.draftEntry.count == 0) {
                                        break;
                                    }

                                    Envelope env = (Envelope)s.data;

                                    if (!Item.addItem(Item.getById(GameDraw.draftEntry.payload.itemId), GameDraw.draftEntry.count, Item.inventory, GameDraw.bagSlots)) {

                                        GameState2.addDialog(-1, 1, "包裹已满", -1);
                                        break;
                                    }

                                    Item.removeItem(env, GameDraw.draftEntry.count, GameState2.bag);

                                    GameState2.eventQueue.addElement(new Object[] { new Integer(env.payload.itemId), new Byte(GameDraw.draftEntry.count), new Byte((byte)4) });
                                } else if (s.action == 193) {

                                    // Action 193 stores the price on the item and adds it to
                                    // PetCard.pendingItems.
                                    Envelope env;

                                    (env = (Envelope)s.data).payload.stackCount = GameDraw.draftEntry.payload.stackCount;

                                    PetCard.pendingItems.addElement(env.payload);

                                    pop();

                                    pop();

                                    GameDraw.draftEntry = null;
                                    return;
                                } else if (s.action == 77) {

                                    if (GameDraw.draftEntry.count == 0) {
                                        break;
                                    }

                                    // Integer division: price 25 times 3 gives 75 / 2 = 37.
                                    Envelope env = (Envelope)s.data;

                                    // selling back yields half the price
                                    Role.money += GameDraw.draftEntry.payload.price * GameDraw.draftEntry.count / 2;

                                    Item.removeItem(env, GameDraw.draftEntry.count, Item.inventory);

                                    GameState2.eventQueue.addElement(new Object[] { new Integer(env.payload.itemId), new Byte(GameDraw.draftEntry.count), new Byte((byte)5) });
                                } else if (s.action == 195) {

                                    if (GameDraw.draftEntry.count == 0) {
                                        break;
                                    }

                                    // Action 195 builds the item tag; type 23 uses -23 for both id
                                    // and count.
                                    int footerId = GameDraw.draftEntry.payload.itemId;

                                    if (GameDraw.draftEntry.payload.type == 23) {

                                        GameDraw.draftEntry.count = -23;

                                        footerId = -23;
                                    }

                                    itemTag = "<物品" + footerId + "数量" + GameDraw.draftEntry.count + ">";

                                    pop();

                                    pop();

                                    // Two states are popped first. The state 2 given to current
                                    // is one of the values this method treats as a rebuild.
                                    current.touchState = 2;

                                    GameDraw.draftEntry = null;
                                    return;
                                } else if (s.action == 196 || s.action == 197) {

                                    pop();

                                    pop();

                                    // Actions 196 and 197 post event 113 with type + 1, the lot
                                    // count and the price times 1000.
                                    GameState2.postEvent(new int[] { GameDraw.draftEntry.payload.type + 1, GameDraw.draftEntry.lots, GameDraw.draftEntry.payload.price * 1000 }, 113);

                                    GameDraw.draftEntry = null;
                                    return;
                                } else if (s.action == 251) {


                                    if (GameDraw.draftEntry.count == 0) {
                                        break;
                                    }


                                    // Action 251 posts event 181 with flag 0.
                                    GameState2.postEvent(new int[] { GameDraw.draftEntry.payload.itemId, GameDraw.draftEntry.count, 0 }, 181);
                                } else {

                                    return;
                                }

                                // Paths that fall through here pop twice, at the two pops below.
                                // Action 184 skips the first of them and pops only once.
                                GameDraw.draftEntry = null;
                            }

                            pop();
                        }

                        pop();
                        return;
                        }
                    // -8 and left delete the last digit of the focused field by dividing by ten;
                    // for example count 25 becomes 2.
                    case -8:
                    case -3:
                        {


                        if (s.action == 196 || s.action == 197) {


                            int shownValue = 0;

                            int selectLine = 0;

                            Object[] priceField = (Object[])pending.elementAt(0);

                            Object[] lotsField = (Object[])pending.elementAt(1);

                            String label = "<输入数字";

                            if (s.widget.selectedIndex == ((Integer)lotsField[1]).intValue()) {

                                GameDraw.draftEntry.lots /= 10;

                                shownValue = GameDraw.draftEntry.lots;

                                selectLine = s.widget.selectedIndex;
                            } else if (s.widget.selectedIndex == ((Integer)priceField[1]).intValue()) {

                                GameDraw.draftEntry.payload.price /= 10;

                                // Price is entered in thousands: the field shows price times 1000.
                                shownValue = GameDraw.draftEntry.payload.price * 1000;

                                selectLine = s.widget.selectedIndex;
                            }

                            label = label + String.valueOf(shownValue) + ">";

                            s.widget.lines.setElementAt(label, selectLine);


                        }
                        else if (s.action == 193) {

                            GameDraw.draftEntry.payload.stackCount /= 10;


                            int selectLine = s.widget.lines.size() - 1;

                            String label = "<输入数字" + String.valueOf(GameDraw.draftEntry.payload.stackCount) + ">";

                            s.widget.lines.setElementAt(label, selectLine);
                        }
                        else if (s.action == 198 || s.action == 191 ||
                                s.action == 77 || s.action == 192 || s.action == 195 || s.action == 251) {


                            GameDraw.draftEntry.count = (byte)(GameDraw.draftEntry.count / 10);


                            int selectLine = s.widget.lines.size() - 1;

                            String label = "<输入数字" + String.valueOf(GameDraw.draftEntry.count) + ">";

                            s.widget.lines.setElementAt(label, selectLine);
                        }
                        break;
                        }
                    case KEY_FIRE:
                        handleAction(s.widget);
                        break;
                    case -2:
                        s.widget.selectNext();
                        break;
                    case -1:
                        s.widget.selectPrevious();
                        break;
                    case Canvas.KEY_NUM0:
                    case Canvas.KEY_NUM1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM5:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM7:
                    case Canvas.KEY_NUM8:
                    case Canvas.KEY_NUM9:
                        {

                        // Digits append to the focused field: lots are capped at 99, the price
                        // kept between 1 and 150 and shown times 1000.
                        if (s.action == 196 || s.action == 197) {


                            Object[] priceField = (Object[])pending.elementAt(0);

                            Object[] lotsField = (Object[])pending.elementAt(1);

                            String label = "<输入数字";

                            if (s.widget.selectedIndex == ((Integer)lotsField[1]).intValue()) {

                                if (GameDraw.draftEntry.lots < 0)
                                    break;

                                GameDraw.draftEntry.lots = GameDraw.draftEntry.lots * 10 + current.pendingButton - Canvas.KEY_NUM0;

                                if (GameDraw.draftEntry.lots > 99) {

                                    GameDraw.draftEntry.lots = 99;
                                } else if (GameDraw.draftEntry.lots < 0) {

                                    GameDraw.draftEntry.lots = 0;
                                }


                                int shownValue = GameDraw.draftEntry.lots;

                                int selectLine = s.widget.selectedIndex;

                                label = label + String.valueOf(shownValue) + ">";

                                s.widget.lines.setElementAt(label, selectLine);
                            } else if (s.widget.selectedIndex == ((Integer)priceField[1]).intValue()) {

                                GameDraw.draftEntry.payload.price = GameDraw.draftEntry.payload.price * 10 + current.pendingButton - Canvas.KEY_NUM0;

                                if (GameDraw.draftEntry.payload.price < 1) {

                                    GameDraw.draftEntry.payload.price = 1;
                                }
                                else if (GameDraw.draftEntry.payload.price > 150) {

                                    GameDraw.draftEntry.payload.price = 150;
                                }


                                int shownValue = GameDraw.draftEntry.payload.price * 1000;

                                int selectLine = s.widget.selectedIndex;

                                label = label + String.valueOf(shownValue) + ">";

                                s.widget.lines.setElementAt(label, selectLine);
                            }
                        } else if (s.action == 193) {

                            // The sale price is capped at 99999999; input stops once it reaches
                            // that or goes negative.
                            if (GameDraw.draftEntry.payload.stackCount < 0 || GameDraw.draftEntry.payload.stackCount >= 99999999) {
                                break;
                            }


                            GameDraw.draftEntry.payload.stackCount = GameDraw.draftEntry.payload.stackCount * 10 + current.pendingButton - Canvas.KEY_NUM0;


                            if (GameDraw.draftEntry.payload.stackCount > 99999999) {

                                GameDraw.draftEntry.payload.stackCount = 99999999;
                            } else if (GameDraw.draftEntry.payload.stackCount < 0) {

                                GameDraw.draftEntry.payload.stackCount = 0;
                            }


                            int selectLine = s.widget.lines.size() - 1;

                            String label = "<输入数字" + String.valueOf(GameDraw.draftEntry.payload.stackCount) + ">";

                            s.widget.lines.setElementAt(label, selectLine);
                        } else if (s.action == 198 || s.action == 191 ||
                                s.action == 77 || s.action == 192 || s.action == 195 || s.action == 251) {


                            Envelope env = (Envelope)s.data;

                            // Counts stop growing once they reach the stack size and are capped at
                            // it; for example stack 12, count 1 and key 5 give 15, capped to 12.
                            if (GameDraw.draftEntry.count < 0 || GameDraw.draftEntry.count >= env.count) {
                                break;
                            }


                            GameDraw.draftEntry.count = (byte)(GameDraw.draftEntry.count * 10 + s.pendingButton - Canvas.KEY_NUM0);


                            if (GameDraw.draftEntry.count > env.count) {

                                GameDraw.draftEntry.count = env.count;
                            } else if (GameDraw.draftEntry.count < 0) {

                                GameDraw.draftEntry.count = 0;
                            }


                            int selectLine = s.widget.lines.size() - 1;

                            String label = "<输入数字" + String.valueOf(GameDraw.draftEntry.count) + ">";

                            s.widget.lines.setElementAt(label, selectLine);
                        }
                        break;
                        }
                    default:
                        break;
                }

                if (s.widget == null) {
                    break;
                }

                // a tap on the left soft-key area confirms
                if (GameDraw.rectsIntersect(s.touchX, s.touchY, 1, 1, 0, screenHeight - GameDraw.lineHeight - 2, screenWidth / 2, GameDraw.lineHeight) && s.touchEvent == 2) {


                    s.touchEvent = 0;


                    Tribe.canvas.keyPressed(-6);
                }

                // a tap outside the widget cancels
                if (!GameDraw.rectsIntersect(
                        s.touchX, s.touchY, 1, 1, s.widget
                                .x - 5, s.widget.y, s.widget.width + 12, s.widget.height) && s.touchEvent == 2) {


                    s.touchEvent = 0;


                    Tribe.canvas.keyPressed(-7);
                }

                if (s.widget != null) {

                    paintWidget(g, s, s.widget, true);
                }
                break;
            default:
                break;
        }
    }

   /**
    * Three panel states reused by role selection, one per visible panel.
    */
   public static PlayerState[] panels = new PlayerState[3];

   /**
    * Mail list with two tabs, received and sent. Each tab switch clears both lists and asks for
    * the tab's mail with Mail.sendNew(tab + 1) in state 0.
    */
   private static void drawMailboxList(Graphics gfx, GameState state) {
      switch(state.touchState) {
      case 0:
         state.buttonLabels[0] = "邮件";
         String[] tabNames = new String[]{"收快递箱", "发货清单"};
         Mail.sentList.removeAllElements();
         Mail.receivedList.removeAllElements();
         Mail.sendNew((byte)(state.menuIndex + 1));
         state.data = new Object[]{tabNames};
         state.touchState = 1;
         // State 0 returns without painting.
         return;
      case 1:
         Object[] data = (Object[])state.data;
         String[] tabs = (String[])data[0];
         Vector mails = state.menuIndex == 0 ? Mail.receivedList : Mail.sentList;
         switch(state.pendingButton) {
         case -7:
            pop();
            return;
         case -6:
         case KEY_FIRE:
         case Canvas.KEY_NUM5:
            if(mails.isEmpty()) {
               return;
            }

            // Received mail opens 114, sent mail 113.
            if(state.menuIndex == 0) {
               push(mails.elementAt(state.selectedIndex), 114);
            } else if(state.menuIndex == 1) {
               push(mails.elementAt(state.selectedIndex), 113);
            }
            break;
         case -4:
         case Canvas.KEY_NUM6:
            // Left and right switch tabs only while the tab row has focus.
            if(state.activeList == 0) {
               ++state.menuIndex;
               state.touchState = 0;
            }
            break;
         case -3:
         case Canvas.KEY_NUM4:
            if(state.activeList == 0) {
               --state.menuIndex;
               state.touchState = 0;
            }
            break;
         case -2:
         case Canvas.KEY_NUM8:
            // Down focuses the list and then moves down; up at the first row returns to the tabs.
            if(state.activeList == 1) {
               ++state.selectedIndex;
            } else {
               state.activeList = 1;
            }
            break;
         case -1:
         case Canvas.KEY_NUM2:
            if(state.activeList == 1) {
               if(state.selectedIndex == 0) {
                  state.activeList = 0;
               } else {
                  --state.selectedIndex;
               }
            }
            break;
         }

         gfx.setColor(16049627);
         gfx.fillRect(0, 0, screenWidth, 45);
         gfx.setColor(14404288);
         gfx.fillRoundRect(3, 43, screenWidth - 6, screenHeight - 43, 5, 5);
         int x = GameDraw.lineHeight + 10;
         int y = x + GameDraw.fontHeight + 4;
         int width = screenWidth - 40;
         int height = screenHeight - y - GameDraw.lineHeight - RichTextView.lineHeight - 5;
         int visibleRows = (height - 10) / RichTextView.lineHeight;
         // menuIndex wraps over the two tabs.
         state.menuIndex = GameDraw.wrapIndex(state.menuIndex, tabs.length);
         state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, mails.size());
         int[] range = GameDraw.scrollRange(state.scrollRowOffset, mails.size(), visibleRows);
         drawListBox(gfx, state, 20, y, width, height, 1, false);
         gfx.setColor(10321798);

         int row;
         // Rows start where the visible rows are centred in the box.
         int centerY = y + (height - visibleRows * RichTextView.lineHeight) / 2;

         for(row = 1; row < visibleRows; ++row) {
            drawHLines(gfx, 30, centerY + row * RichTextView.lineHeight, width - 20, (width - 20) / 8);
         }

         for(row = range[0]; row < range[1]; ++row) {
            int rowTop = centerY + (row - range[0]) * RichTextView.lineHeight;
            if(GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, 30, rowTop, width - 20, RichTextView.lineHeight)) {
               if(state.touchEvent == 1) {
                  state.selectedIndex = row;
               } else if(state.touchEvent == 2) {
                  state.touchEvent = 0;
                  Tribe.canvas.keyPressed(KEY_FIRE);
               }
            }

            Mail mail = (Mail)mails.elementAt(row);
            if(state.activeList == 1 && row == state.selectedIndex) {
               gfx.setColor(13349041);
               gfx.fillRoundRect(30, rowTop, width - 20, RichTextView.lineHeight, 5, 5);
            }

            gfx.setColor(7031905);
            gfx.drawString(mail.name, 30, rowTop, 0);
         }

         drawConfirmBox(gfx, state, 0, 0, screenWidth, screenHeight, false);
      default:
      }
   }

   // Phases 0 and 2 fill the text view for a new or opened mail; phase 1 handles keys and draws it.
   private static void drawMailCompose(Graphics gfx, GameState state) {
      // Actions 108, 109 and 110 compose gift, item and text mail to the ListEntry in data; 113
      // and 114 open a sent or a received Mail.
      switch(state.touchState) {
      case 0:
      case 2:
         if(state.widget == null) {
            state.widget = new RichTextView(15, GameDraw.lineHeight + 20, screenWidth - 35, screenHeight - GameDraw.lineHeight * 2 - RichTextView.lineHeight - 30);
         }

         if(state.touchState == 0) {
            state.widget.reset();
         } else {
            state.widget.clearContents();
         }

         if(state.action != 113 && state.action != 114) {
            if(state.action == 108) {
               state.buttonLabels[0] = "赠送金钱";
               ListEntry entry = (ListEntry)state.data;
               state.widget.appendText("收信人：" + entry.name);
               state.widget.appendText("赠送：<输入文字" + dialogTitle + ">");
            } else if(state.action == 109) {
               current.buttonLabels[0] = "物品交易";
               ListEntry entry = (ListEntry)state.data;
               state.widget.appendText("收信人：" + entry.name);
               state.widget.appendText("附件：" + itemTag + "<定位" + (state.widget.width - 30) + "><包裹>");
               state.widget.appendText("付款：<输入文字" + dialogText + ">");
            } else {
               if(state.action != 110) {
                  buildItemLists(state.widget);
                  // Other actions only record the input fields.
                  state.touchState = 1;
                  return;
               }

               current.buttonLabels[0] = "文字邮件";
               ListEntry entry = (ListEntry)state.data;
               state.widget.appendText("收信人：" + entry.name);
               state.widget.appendText("内容：<输入文字" + mailBody + ">");
            }

            state.widget.appendText("<颜色ffff00><确定发送邮件>");
         } else {
            Mail mail = (Mail)state.data;
            int gift = 0;
            int price = 0;
            // Kind 1 is a gift of money, 2 an item with a price, 3 text, and 4 an item whose
            // payload goes to lockObject, with tag id -23.
            if(mail.kind == 1) {
               gift = mail.amount;
            } else if(mail.kind == 2) {
               price = mail.amount;
               itemTag = "<物品" + mail.item.payload.itemId + "数量" + mail.item.count + ">";
            } else if(mail.kind == 3) {
               // mailBody is also the text-mail form's field (action 110), so opening a text
               // mail replaces what that form will show.
               mailBody = mail.note;
            } else if(mail.kind == 4) {
               price = mail.amount;
               lockObject = mail.item.payload;
               itemTag = "<物品" + -23 + "数量" + mail.item.count + ">";
            }

            if(state.action == 113) {
               state.buttonLabels[0] = "已发邮件";
               state.widget.appendText("已发邮件");
               state.widget.appendText("发件人：" + GameState2.localRole.displayName);
            } else if(mail.partnerId <= 0) {
               state.buttonLabels[0] = "官方邮件";
               state.widget.appendText("系统邮件");
            } else {
               current.buttonLabels[0] = "普通邮件";
               state.widget.appendText("警告：官方人员不会以任何方式索要玩家<颜色ff0000>帐号密码及密码锁<颜色6b4c61>，请玩家提高警惕！");
            }

            mailTitle = mail.name;
            if(mail.kind == 1) {
               state.widget.appendText("赠送：<金钱" + gift + ">");
            } else if(mail.kind != 2 && mail.kind != 4) {
               if(mail.kind == 3) {
                  state.widget.appendText("内容:");
                  // Angle brackets are blanked so the text is not read as view tags.
                  mailBody = mailBody.replace('<', ' ');
                  mailBody = mailBody.replace('>', ' ');
                  state.widget.appendText(mailBody);
               }
            } else {
               state.widget.appendText("附件：" + itemTag);
               state.widget.appendText("付款：<金钱" + price + ">");
            }

            if(state.action == 113) {
               state.widget.appendText("<颜色ffff00><确定取消发送><颜色ffffff>");
            } else {
               if(mail.kind == 3) {
                  state.widget.appendText("<颜色ffff00><确定删除><颜色ffffff>");
               } else {
                  state.widget.appendText("<颜色ffff00><确定接受><颜色ffffff>");
                  state.widget.appendText("<颜色ffff00><确定拒绝><颜色ffffff>");
               }

               if(mail.partnerId > 0) {
                  state.widget.appendText("<颜色ffff00><确定回复><颜色ffffff>");
               }
            }

            state.widget.appendText("<颜色ffff00><确定返回><颜色ffffff>");
         }

         buildItemLists(state.widget);
         state.touchState = 1;
         return;
      case 1:
         switch(state.pendingButton) {
         case -7:
            pop();
            // clearMenuText runs after pop.
            clearMenuText();
            return;
         case -6:
         case KEY_FIRE:
         case Canvas.KEY_NUM5:
            handleAction(state.widget);
            break;
         case -4:
         case Canvas.KEY_NUM6:
            state.widget.focusNextLink();
            break;
         case -3:
         case Canvas.KEY_NUM4:
            state.widget.focusPreviousLink();
            break;
         case -2:
         case Canvas.KEY_NUM8:
            state.widget.selectNext();
            break;
         case -1:
         case Canvas.KEY_NUM2:
            state.widget.selectPrevious();
         }

         gfx.setColor(16049627);
         gfx.fillRect(0, 0, screenWidth, 45);
         gfx.setColor(14404288);
         gfx.fillRoundRect(3, 43, screenWidth - 6, screenHeight - 43, 5, 5);
         int top = GameDraw.lineHeight + 15;
         int width = screenWidth - 20;
         int height = screenHeight - top - GameDraw.lineHeight - RichTextView.lineHeight - 5;
         drawRoundBox(gfx, 10, top, width, height, 0, true);
         drawConfirmBox(gfx, state, 0, 0, screenWidth, screenHeight, false);
         if(state.widget != null) {
            paintWidget(gfx, state, state.widget, false);
         }

         // A hint strip below the box for the compose actions.
         String hint = "";
         if(state.action == 108) {
            hint = "金钱赠送会直接从你身上扣除！";
         } else if(state.action == 109) {
            hint = "交易物品时请填写价格！";
         } else if(state.action == 110) {
            hint = "文字邮件，内容不得超过50字！";
         }

         gfx.setColor(16773062);
         gfx.fillRoundRect(10, top + height + 2, width, RichTextView.lineHeight, 5, 5);
         GameDraw.drawScrollingText(gfx, hint, 15, top + height + 4, width - 10, GameDraw.fontHeight, 6306903, GameState2.blinkCounter);
      default:
      }
   }

   /**
    * News screen: both soft keys set canvas.running false, and cancel also clears paused. Taps on
    * the left or right third of the bottom strip are posted as -6 or -7.
    */
   private static void drawNewsActivity(Graphics gfx, GameState state) {
      switch(state.pendingButton) {
      case -7:
         Tribe.canvas.running = false;
         GameState.paused = false;
         break;
      case -6:
      case KEY_FIRE:
         Tribe.canvas.running = false;
      }

      gfx.setColor(0);
      gfx.fillRect(0, 0, GameDraw.screenWidth, GameDraw.screenHeight);
      gfx.setColor(16777215);
      gfx.drawString("新闻活动攻略", GameDraw.screenWidth / 2, GameDraw.screenHeight / 2 - 45, 17);
      gfx.drawString("登陆魔力2专区", GameDraw.screenWidth / 2, GameDraw.screenHeight / 2 - 20, 17);
      gfx.setColor(7031905);
      gfx.drawString("退出", GameDraw.screenWidth - 5, GameDraw.screenHeight - 20, 24);
      gfx.drawString("确定", 5, GameDraw.screenHeight - 20, 20);
      int keyCode;
      if(GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, 0, GameDraw.screenHeight - GameDraw.lineHeight, GameDraw.screenWidth / 3, GameDraw.lineHeight)) {
         if(state.touchEvent != 2) {
            return;
         }

         state.touchEvent = 0;
         keyCode = -6;
      } else {
         if(!GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, GameDraw.screenWidth * 2 / 3, GameDraw.screenHeight - GameDraw.lineHeight, GameDraw.screenWidth / 3, GameDraw.lineHeight) || state.touchEvent != 2) {
            return;
         }

         state.touchEvent = 0;
         keyCode = -7;
      }

      // The key is posted to pendingKey, not handled here, so it takes effect on a later frame.
      GameState2.pendingKey = keyCode;
   }

   /**
    * Deed list (170) or ranking rewards (173), with rows from GameState2.rankEntries. Each row has
    * a title, a progress bar of tier percent and a claim button; menuIndex 0 is the title, 1 the
    * button.
    */
   private static void drawRewardList(Graphics gfx, GameState state) {
      switch(state.touchState) {
      case 0:
         if(state.action == 170) {
            state.buttonLabels[0] = "终身事迹";
            // Action 170 asks for all deeds with event 146 and {3, -1}.
            GameState2.postEvent(new int[]{3, -1}, 146);
         } else if(state.action == 173) {
            if(state.parent.action == 171) {
               int cityIndex = ((Integer)state.data).intValue();
               // From the region screen (171), data is a city number named from cityNames offset
               // by 2.
               state.buttonLabels[0] = cityNames[cityIndex - 2];
            } else {
               state.buttonLabels[0] = (String)state.data;
            }
         }

         state.touchState = 1;
         return;
      case 1:
         Vector records = GameState2.rankEntries;
         switch(state.pendingButton) {
         case -7:
            pop();
            return;
         case -6:
         case KEY_FIRE:
         case Canvas.KEY_NUM5:
            if(records.isEmpty()) {
               return;
            }

            UnitRecord selected = (UnitRecord)records.elementAt(state.selectedIndex);
            if(state.menuIndex == 0) {
               push(selected, 179);
            } else if(state.menuIndex == 1) {
               // Level 1 can be claimed with request 156; levels 0 and 2 give a message.
               if(selected.level == 1) {
                  GameState2.gameConnection.sendIfNotPending(selected, 156);
               } else if(selected.level == 0) {
                  GameState2.addDialog(-1, 1, "你还不能领取事迹点数！", -1);
               } else if(selected.level == 2) {
                  GameState2.addDialog(-1, 1, "你已经领取事迹点数！", -1);
               }
            }
            break;
         case -4:
         case Canvas.KEY_NUM6:
            ++state.menuIndex;
            break;
         case -3:
         case Canvas.KEY_NUM4:
            --state.menuIndex;
            break;
         case -2:
         case Canvas.KEY_NUM8:
            ++state.selectedIndex;
            state.scrollRowOffset = state.selectedIndex;
            break;
         case -1:
         case Canvas.KEY_NUM2:
            --state.selectedIndex;
            state.scrollRowOffset = state.selectedIndex;
         }

         state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, records.size());
         state.scrollRowOffset = GameDraw.wrapIndex(state.scrollRowOffset, records.size());
         state.menuIndex = GameDraw.wrapIndex(state.menuIndex, 2);
         drawConfirmBox(gfx, state, 0, 0, screenWidth, screenHeight, true);
         int top = GameDraw.lineHeight + 15;
         int width = screenWidth - 25;
         int height = screenHeight - GameDraw.lineHeight * 2 - 25;
         drawRoundBox(gfx, 10, top, width + 5, height, 0, false);
         // Each row is two view lines plus 4 pixels.
         int rowHeight = RichTextView.lineHeight * 2 + 4;
         int visibleRows = (height - 10) / rowHeight;
         int count = records.size();
         int buttonWidth = GameDraw.font.stringWidth("领取点数") + 6;
         int[] range = GameDraw.scrollRange(state.scrollRowOffset, records.size(), visibleRows);
         width -= 10;
         int listTop = top + (height - visibleRows * rowHeight) / 2;
         // An empty list draws only the frame.
         if(records.isEmpty()) {
            return;
         }

         for(int index = range[0]; index < range[1]; ++index) {
            int rowTop = listTop + rowHeight * (index - range[0]);
            gfx.setColor(13349041);
            gfx.fillRoundRect(15, rowTop, width, rowHeight - 4, 10, 10);
            gfx.setColor(12228761);
            gfx.drawRoundRect(15, rowTop, width - 1, rowHeight - 5, 10, 10);
            gfx.setColor(16049627);
            gfx.drawLine(20, rowTop + (rowHeight - 4) / 2, 15 + width - 5 - buttonWidth, rowTop + (rowHeight - 4) / 2);
            UnitRecord record = (UnitRecord)records.elementAt(index);
            gfx.setColor(6306903);
            gfx.drawString(record.title, 20, rowTop + 2, 0);
            int titleWidth = GameDraw.font.stringWidth(record.title) + 4;
            int titleHeight = GameDraw.fontHeight + 4;
            if(GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, 18, rowTop, titleWidth, titleHeight)) {
               if(state.touchEvent == 1) {
                  state.menuIndex = 0;
                  state.selectedIndex = index;
               } else if(state.touchEvent == 2) {
                  state.touchEvent = 0;
                  Tribe.canvas.keyPressed(KEY_FIRE);
               }
            }

            if(state.menuIndex == 0 && state.selectedIndex == index) {
               GameDraw.drawBlinkFrame(gfx, 18, rowTop, titleWidth, titleHeight, true);
            }

            int barY = listTop + rowHeight * (index - range[0]) + (rowHeight - 4) / 2 + ((rowHeight - 4) / 2 - 10) / 2;
            gfx.setColor(9464441);
            gfx.fillRoundRect(20, barY, width - 15 - buttonWidth, 10, 5, 5);
            gfx.setColor(16767618);
            // The bar fill is tier percent of the bar width; for example tier 40 on a 150-pixel
            // bar fills 60.
            gfx.fillRoundRect(20, barY, record.tier * (width - 15 - buttonWidth) / 100, 10, 5, 5);
            gfx.setColor(7491165);
            gfx.drawRoundRect(20, barY, width - 15 - buttonWidth, 10, 5, 5);
            GameDraw.drawValueRatio(gfx, 23 + (width - 15 - buttonWidth - ((GameDraw.countDigits(record.tier) + 3) * 4 + 4)) / 2, barY + 4, record.tier, 100, 5449541, false);
            // Button style 3 for not done; 2 for claimable or claimed.
            int buttonStyle = 3;
            String label = "未完成";
            if(record.level == 1) {
               buttonStyle = 2;
               label = "领取点数";
            } else if(record.level == 2) {
               buttonStyle = 2;
               label = "已领取";
            }

            int buttonX = 15 + width - 5 - buttonWidth;
            int buttonY = listTop + rowHeight * (index - range[0]) + (rowHeight - 4) / 2;
            if(GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, buttonX, buttonY - 2, buttonWidth, (rowHeight - 4) / 2)) {
               if(state.touchEvent == 1) {
                  state.menuIndex = 1;
                  state.selectedIndex = index;
               } else if(state.touchEvent == 2) {
                  state.touchEvent = 0;
                  Tribe.canvas.keyPressed(KEY_FIRE);
               }
            }

            drawRoundBox(gfx, buttonX, buttonY - 2, buttonWidth, (rowHeight - 4) / 2, buttonStyle, false);
            gfx.setColor(16508852);
            gfx.drawString(label, buttonX + (buttonWidth - GameDraw.font.stringWidth(label)) / 2, buttonY + 1, 0);
            if(state.menuIndex == 1 && state.selectedIndex == index) {
               GameDraw.drawBlinkFrame(gfx, buttonX, buttonY - 2, buttonWidth, (rowHeight - 4) / 2, true);
            }

            // Rank digits are 6 pixels each, in a small box above the button.
            int digitsWidth = GameDraw.countDigits(record.rank) * 6;
            drawButton(gfx, buttonX + (buttonWidth - digitsWidth) / 2 - 2, buttonY - 13, 4 + digitsWidth, 11, false);
            GameDraw.drawDigitImages(gfx, levelNumImage, record.rank, buttonX + (buttonWidth - digitsWidth) / 2, buttonY - 11, 6, 7, 0, 1);
         }

         state.scrollRowOffset = GameDraw.drawListScrollbar(gfx, state, state.scrollRowOffset, screenWidth - 18, listTop, 5, visibleRows * rowHeight, count, visibleRows);
      default:
      }
   }



    /**
     * activeList values in the unseal and wash screen: 0 the item grid, 1 the row list.
     */
    private static final int TAB_INVENTORY = 0;
    private static final int TAB_EQUIP = 1;

    // Row kinds kept in craftRowKinds: 1 equipment slot, 2 attribute text, 3 agent slot, 4 wash element
    private static final int ROW_ATTRIBUTE = 2;
    private static final int ROW_AGENT_SLOT = 3;
    private static final int ROW_WASH_ELEMENT = 4;

    /**
     * Fire key code used in place of a Canvas constant; the other keys are written as literals.
     */
    private static final int KEY_FIRE = -5;

    // Adds one attribute row per unsealed attribute, each followed by its agent slot row; returns the last row index
    private static int addAttributeRows(final int[] outType, final int[] outId, final String[] outName, final int count) {
        // The attribute block starts at 18 plus twice the low byte of attributes[17]; each
        // attribute takes three chars: name id (0xFFFF when sealed), maximum and current. For
        // example 2 slots put it at 22.
        int index = 0;
        int agentSlot = 0;
        final int attributeBase = 0x12 + (craftSlots[0].attributes[17] & 0xFF) * 2;
        for (int i = 0; i < count; ++i) {
            ++index;
            outType[index] = ROW_ATTRIBUTE;
            if (craftSlots[0].attributes[attributeBase + i * 3] != '\uffff') {
                final int maxValue = craftSlots[0].attributes[attributeBase + 1 + i * 3];
                final int currentValue = craftSlots[0].attributes[attributeBase + 2 + i * 3];
                outName[index] = Item.attributeNames[craftSlots[0].attributes[attributeBase + i * 3]] + "：" + currentValue + "/" + maxValue;
                ++index;
                ++agentSlot;
                outType[index] = ROW_AGENT_SLOT;
                // The agent slot row points at craftSlots[agentSlot], which counts only unsealed
                // attributes, starting from 1.
                outId[index] = agentSlot;
                if (craftSlots[agentSlot] != null) {
                    outName[index] = craftSlots[agentSlot].name;
                } else {
                    outName[index] = "凝固类道具（可选）";
                }
            } else {
                outName[index] = "解封属性：未知";
            }
        }
        // Rows used, counting from 1; for example two unsealed attributes give rows 1 to 4 and
        // return 4.
        return index;
    }

    /**
     * Unseal (event 15) or wash (event 16) screen for actions 270 and 272: row 0 is the equipment
     * slot craftSlots[0], and later rows come from its attributes. Rows are rebuilt every frame
     * into craftRowKinds, craftRowSlots and craftRowLabels.
     */
    private static void drawUnsealWashScreen(final Graphics g, final GameState state) {
        final Object[] data = (Object[])state.data;
        state.buttonLabels[0] = (String)data[0];
        // data[1] must be an Integer.
        final int eventId = (int)data[1];
        int numRows = 1;
        // Every row but 0 is reset to "no slot" each frame, so rows not rebuilt in this pass
        // cannot take an item. Row 0 keeps its mapping to craftSlots[0].
        for (int i = 1; i < 11; ++i) {
            craftRowSlots[i] = -1;
        }
        craftRowKinds[0] = 1;
        if (eventId == 15) {
            craftRowLabels[0] = "填入解封装备";
            // Only types 26 to 83 count as equipment.
            if (craftSlots[0] != null && craftSlots[0].type >= 26 && craftSlots[0].type <= 83) {
                // Quality is the high byte of attributes[0]: 40 to 60 unseal one attribute; 70 and
                // 80 use the item name's grade words to choose 1 to 5.
                final int quality = (craftSlots[0].attributes[0] >> 8 & 0xFF);
                craftRowLabels[0] = craftSlots[0].name;
                if (quality >= 40 && quality <= 60) {
                    numRows += addAttributeRows(craftRowKinds, craftRowSlots, craftRowLabels, 1);
                } else if (quality == 70) {
                    if (craftSlots[0].name.indexOf("优质") > -1 || craftSlots[0].name.indexOf("精良") > -1) {
                        numRows += addAttributeRows(craftRowKinds, craftRowSlots, craftRowLabels, 1);
                    } else if (craftSlots[0].name.indexOf("稀世") > -1 || craftSlots[0].name.indexOf("史诗") > -1) {
                        numRows += addAttributeRows(craftRowKinds, craftRowSlots, craftRowLabels, 2);
                    } else if (craftSlots[0].name.indexOf("传说") > -1 || craftSlots[0].name.indexOf("逆天") > -1) {
                        numRows += addAttributeRows(craftRowKinds, craftRowSlots, craftRowLabels, 3);
                    }
                } else if (quality == 80) {
                    if (craftSlots[0].name.indexOf("优质") > -1) {
                        numRows += addAttributeRows(craftRowKinds, craftRowSlots, craftRowLabels, 2);
                    } else if (craftSlots[0].name.indexOf("稀世") > -1 || craftSlots[0].name.indexOf("精良") > -1) {
                        numRows += addAttributeRows(craftRowKinds, craftRowSlots, craftRowLabels, 3);
                    } else if (craftSlots[0].name.indexOf("传说") > -1 || craftSlots[0].name.indexOf("史诗") > -1) {
                        numRows += addAttributeRows(craftRowKinds, craftRowSlots, craftRowLabels, 4);
                    } else if (craftSlots[0].name.indexOf("逆天") > -1) {
                        numRows += addAttributeRows(craftRowKinds, craftRowSlots, craftRowLabels, 5);
                    }
                }
            }
        } else if (eventId == 16) {
            craftRowLabels[0] = "填入洗练装备";
            if (craftSlots[0] != null && craftSlots[0].type >= 26 && craftSlots[0].type <= 83) {
                craftRowLabels[0] = craftSlots[0].name;
                // Element id is the high byte of attributes[7]; 255 adds no row.
                int elementId = craftSlots[0].attributes[7] >> 8;
                if (elementId != 255) {
                    craftRowLabels[numRows++] = Item.elementNames[elementId] + "易伤：" + (int) craftSlots[0].attributes[8];
                    craftRowKinds[1] = ROW_WASH_ELEMENT;
                    craftRowSlots[1] = 1;
                    // A placeholder item whose id is element * 2 + 1 fills slot 1 when empty; for
                    // example element 3 gives 7.
                    if (craftSlots[1] == null) {
                        craftSlots[1] = new Item();
                        craftSlots[1].itemId = elementId * 2 + 1;
                    }
                }
            }
        }
        if (state.touchState == 0) {
            state.buttonLabels[1] = "菜单";
            state.touchState = 1;
        }

        // The same grid geometry as the craft menu.
        final int boxH = screenHeight * 9 / 16;
        final int columns = (screenWidth - 25) / 24;
        int margin = 10;
        if (screenHeight <= 220) {
            margin = 0;
        }
        final int gridRows = (screenHeight - boxH - GameDraw.lineHeight - 10 - 2 * margin) / 24;
        final int baseX = 10 + (screenWidth - 25 - columns * 24) / 2;
        final int baseY = boxH + 5 + (screenHeight - boxH - 10 - GameDraw.lineHeight - gridRows * 24) / 2;
        final int colLines = (boxH - GameDraw.lineHeight) / GameDraw.lineHeight;
        final int iconWidth = recImage.getWidth();
        int visibleColLines;
        // The row list is centred vertically when it has fewer rows than fit.
        if (colLines > numRows) {
            visibleColLines = numRows;
        } else {
            visibleColLines = colLines;
        }
        final int rowY = GameDraw.lineHeight + (boxH - GameDraw.lineHeight - visibleColLines * GameDraw.lineHeight) / 2;
        switch (state.pendingButton) {
            // Cancel resets the shared craft arrays and closes.
            case -7 -> {
                craftSlots = new Item[6];
                craftRowKinds = new int[11];
                craftRowSlots = new int[11];
                state.listIndex = 0;
                pop();
                return;
            }
            case KEY_FIRE, Canvas.KEY_NUM5 -> {
                if (state.activeList == TAB_INVENTORY) {
                    if (state.selectedIndex >= Item.inventory.size()) {
                        break;
                    }
                    Envelope object = (Envelope) Item.inventory.elementAt(state.selectedIndex);
                    // Fire on the grid drops the item into the row under listIndex, skipping an
                    // attribute row to its agent slot; listIndex then moves on, so the next fire
                    // fills the next row.
                    if (craftRowKinds[state.listIndex] == ROW_ATTRIBUTE) {
                        ++state.listIndex;
                    }
                    if (state.listIndex >= numRows) {
                        state.listIndex = numRows - 1;
                    }
                    if (craftRowSlots[state.listIndex] >= 0) {
                        if (eventId == 15) {
                            // Row 0 takes equipment only; agent rows need an item whose name holds
                            // the agent word and open screen 282 instead of filling directly.
                            if (craftRowSlots[state.listIndex] == 0 && (object.payload.type < 26 || object.payload.type > 83)) {
                                GameState2.addDialog(-1, 1, "请填入装备！", -1);
                                return;
                            }
                            if (craftRowSlots[state.listIndex] > 0) {
                                if (object.payload.name.indexOf("凝固剂") == -1) {
                                    GameState2.addDialog(-1, 1, "请填入凝固类道具！", -1);
                                    return;
                                }
                                push(object, 282);
                                return;
                            }
                        } else if (eventId == 16 && craftRowSlots[state.listIndex] == 0 && (object.payload.type < 26 || object.payload.type > 83)) {
                            GameState2.addDialog(-1, 1, "请填入装备！", -1);
                            return;
                        }
                        craftSlots[craftRowSlots[state.listIndex]] = object.payload;
                        state.scrollColOffset = state.listIndex;
                        state.touchState = 0;
                    }
                    ++state.listIndex;
                    break;
                }
                // Fire on the row list: the wash row asks to wash the attribute with dialog 5130;
                // other filled rows open screen 275.
                if (craftRowKinds[state.scrollColOffset] != ROW_ATTRIBUTE && craftRowSlots[state.scrollColOffset] >= 0 && craftSlots[craftRowSlots[state.scrollColOffset]] != null) {
                    if (craftRowKinds[state.scrollColOffset] == ROW_WASH_ELEMENT) {
                        craftSlots[craftRowSlots[state.scrollColOffset]].type = 1;
                        GameState2.addDialog(5130, 1, "是否要洗练该属性？", 1);
                        break;
                    }
                    if (craftSlots[craftRowSlots[state.scrollColOffset]].type >= 0) {
                        final Envelope object = new Envelope();
                        object.payload = craftSlots[craftRowSlots[state.scrollColOffset]];
                        push(new Object[] { object, eventId, numRows }, 275);
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
            case -3 -> {
                if (state.activeList == TAB_INVENTORY) {
                    --state.selectedIndex;
                    state.scrollRowOffset = state.selectedIndex / columns;
                    break;
                }
                break;
            }
            case -2 -> {
                if (state.activeList == TAB_INVENTORY) {
                    state.selectedIndex += columns;
                    state.scrollRowOffset = state.selectedIndex / columns;
                    break;
                }
                // Down past the last row returns to the grid; attribute rows are skipped.
                if (state.scrollColOffset == numRows - 1) {
                    state.activeList = TAB_INVENTORY;
                    state.scrollColOffset = 0;
                    break;
                }
                ++state.scrollColOffset;
                if (state.scrollColOffset > numRows - 1) {
                    break;
                }
                if (craftRowKinds[state.scrollColOffset] == ROW_ATTRIBUTE) {
                    ++state.scrollColOffset;
                    break;
                }
                break;
            }
            case -1 -> {
                if (state.activeList == TAB_INVENTORY) {
                    // Up from the top grid row goes to the row list.
                    if (state.scrollRowOffset == 0) {
                        state.activeList = TAB_EQUIP;
                        break;
                    }
                    state.selectedIndex -= columns;
                    state.scrollRowOffset = state.selectedIndex / columns;
                    break;
                }
                else {
                    --state.scrollColOffset;
                    if (state.scrollColOffset < 0) {
                        break;
                    }
                    if (craftRowKinds[state.scrollColOffset] == ROW_ATTRIBUTE) {
                        --state.scrollColOffset;
                        break;
                    }
                    break;
                }
            }
            case -4 -> {
                if (state.activeList == TAB_INVENTORY) {
                    ++state.selectedIndex;
                    state.scrollRowOffset = state.selectedIndex / columns;
                    break;
                }
                break;
            }
            // Confirm opens menu 274 with the chosen item, the event and the row count.
            case -6 -> {
                Envelope object = null;
                if (state.activeList == TAB_INVENTORY) {
                    if (state.selectedIndex < Item.inventory.size()) {
                        object = (Envelope) Item.inventory.elementAt(state.selectedIndex);
                    }
                } else if (craftRowSlots[state.scrollColOffset] >= 0 && craftSlots[craftRowSlots[state.scrollColOffset]] != null) {
                    object = new Envelope();
                    object.payload = craftSlots[craftRowSlots[state.scrollColOffset]];
                }
                push(new Object[] { object, eventId, numRows }, 274);
                break;
            }
            default -> {
            }
        }
        state.scrollColOffset = GameDraw.clampIndex(state.scrollColOffset, numRows);
        state.selectedIndex = GameDraw.clampIndex(state.selectedIndex, GameDraw.bagSlots);
        drawHeader(g, boxH);
        drawConfirmBox(g, state, 0, 0, screenWidth, screenHeight, false);

        drawTab(g, 10, boxH + 5, screenWidth - 20, screenHeight - boxH - 10 - GameDraw.lineHeight, 0);
        drawItemGrid(g, Item.inventory, state, baseX, baseY, columns, gridRows, GameDraw.bagSlots, 0);
        final int[] scrollRange = GameDraw.scrollRange(state.scrollColOffset, numRows, colLines);
        // Each visible row draws by kind: item rows and agent slots have an icon box, attribute
        // and wash rows are text only.
        for (int j = scrollRange[0]; j < scrollRange[1]; ++j) {
            final int iconY = rowY + (j - scrollRange[0]) * GameDraw.lineHeight;
            final int iconOffsetY = iconY + (GameDraw.lineHeight - iconWidth) / 2;
            final int textOffsetY = iconY + (GameDraw.lineHeight - GameDraw.fontHeight) / 2;
            if (craftRowKinds[j] == 1) {
                g.drawImage(recImage, 20, iconOffsetY, 0);
                if (craftRowSlots[j] >= 0 && craftSlots[craftRowSlots[j]] != null) {
                    drawIcon(g, craftSlots[craftRowSlots[j]].icon, 23, iconOffsetY + 3, null);
                }
                g.setColor(6306903);
                g.drawString(craftRowLabels[j], 20 + iconWidth + 5, textOffsetY, 0);
            }
            else if (craftRowKinds[j] == ROW_ATTRIBUTE) {
                g.setColor(6306903);
                g.drawString(craftRowLabels[j], 20, textOffsetY, 0);
            } else if (craftRowKinds[j] == ROW_AGENT_SLOT) {
                g.drawImage(recImage, 20, iconOffsetY, 0);
                if (craftRowSlots[j] >= 0 && craftSlots[craftRowSlots[j]] != null) {
                    drawIcon(g, craftSlots[craftRowSlots[j]].icon, 23, iconOffsetY + 3, null);
                }
                g.setColor(6306903);
                g.drawString(craftRowLabels[j], 20 + iconWidth + 5, textOffsetY, 0);
            } else if (craftRowKinds[j] == ROW_WASH_ELEMENT) {
                g.setColor(3583512);
                g.drawString(craftRowLabels[j], 20, textOffsetY, 0);
            }
            if (state.activeList == TAB_EQUIP && j == state.scrollColOffset) {
                if (craftRowKinds[j] == ROW_AGENT_SLOT || craftRowKinds[j] == 1) {
                    GameDraw.drawBlinkFrame(g, 20, iconOffsetY, iconWidth - 1, iconWidth - 1, true);
                } else if (craftRowKinds[j] == ROW_WASH_ELEMENT || craftRowKinds[j] == 5) {
                    GameDraw.drawBlinkFrame(g, 16, iconOffsetY - 2, GameDraw.font.stringWidth(craftRowLabels[j]) + 8, GameDraw.fontHeight + 4, true);
                }
            }
            if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, 0, iconY, screenWidth, GameDraw.lineHeight)) {
                if (state.touchEvent == 1) {
                    state.activeList = TAB_EQUIP;
                    state.scrollColOffset = j;
                } else if (state.touchEvent == 2) {
                    state.touchEvent = 0;
                    Tribe.canvas.keyPressed(KEY_FIRE);
                }
            }
        }
        drawIcon(g, 140, screenWidth / 2 - 38, screenHeight - GameDraw.lineHeight + 2, null);
        GameDraw.drawDigitImages(g, GameState.levelNumImage, Role.money, screenWidth / 2 - 20, screenHeight - GameDraw.lineHeight / 2 - 2, 6, 7, 0, 1);
        state.scrollColOffset = GameDraw.drawListScrollbar(g, state, state.scrollColOffset, screenWidth - 18, rowY, 5, colLines * GameDraw.lineHeight, numRows, colLines);
    }


    /** 每插槽字符数 — 每个插槽占用 2 个字符 (属性键+数值) */
    public static final int CORE_SLOT_STRIDE = 2;

    // 装备属性数组中插槽数量所在位置
    private static final int ATTR_PROP_COUNT_OFFSET = 17;
    private static final int GRID_MARGIN_WIDTH = 25;

    /** 绘制材料槽面板 (合成、打孔、镶嵌、改良、升级等) 并处理按键与触摸 */
    private static void drawCraftMenu(Graphics g, GameState s) {
        // data holds the title and the mode; craftSlots holds the placed items and names the slot
        // labels. slotCount is worked out every frame from mode, title and craftSlots[0]; labels
        // are rebuilt only in state 0.
        Object[] params = (Object[]) s.data;
        s.buttonLabels[0] = (String) params[0];
        int mode = ((Integer) params[1]).intValue();
        int slotCount = 1;
        do {
            // Special synthesis in mode 0 uses five slots, or three when the first item's name
            // contains the marker word.
            if (mode == 0 && s.buttonLabels[0].equals("\u7279\u6b8a\u5408\u6210"))
                slotCount = 5 + (craftSlots[0] != null ? ((craftSlots[0].name.indexOf("\u5973\u795e") <= -1) ? 0 : -2) : 0);
            else if (mode == 10 && s.buttonLabels[0].equals("\u7279\u6b8a\u5408\u6210"))
                slotCount = 3;
            else if (mode == 19 && s.buttonLabels[0].equals("\u7279\u6b8a\u5408\u6210"))
                slotCount = 5;
            else if (mode == 18 && s.buttonLabels[0].equals("\u89e3\u5c01\u77f3\u7279\u6b8a\u5408\u6210"))
                slotCount = 3;
            else if (mode == 1 || mode == 2 || mode == 7) {
                // Modes 1, 2 and 7 give one slot per hole plus the equipment slot. Holes are the
                // high byte of attributes[17]; for example 0x0302 gives 3 holes, 2 of them filled,
                // and 4 slots.
                if (craftSlots[0] != null && craftSlots[0].type >= 26 && craftSlots[0].type <= 83 && craftSlots[0].attributes[ATTR_PROP_COUNT_OFFSET] > 0)
                    slotCount = 1 + (craftSlots[0].attributes[ATTR_PROP_COUNT_OFFSET] >> 8 & 0xff);
            } else if (mode == 4 || mode == 6)
                slotCount = 5;
            else if (mode == 5 || mode == 3)
                slotCount = 3;
            else if (mode == 11)
                slotCount = 4;
        } while (false);
        if (s.touchState == 0) {
            s.buttonLabels[1] = "\u83dc\u5355";
            if (mode == 0) {
                if (slotCount == 1)
                    names[0] = craftSlots[0] != null ? craftSlots[0].name : "\u586b\u5165\u6750\u6599";
                else {
                    for (int i = 0; i < slotCount; i++)
                        names[i] = craftSlots[i] != null ? craftSlots[i].name : "\u586b\u5165\u6750\u6599";
                }
            } else if (mode == 1 || mode == 2 || mode == 7) {
                if (craftSlots[0] != null) {
                    names[0] = craftSlots[0].name;
                    if (craftSlots[0].type >= 26 && craftSlots[0].type <= 83 && craftSlots[0].attributes[ATTR_PROP_COUNT_OFFSET] > 0) {
                        int holeCount = craftSlots[0].attributes[ATTR_PROP_COUNT_OFFSET] >> 8 & 0xff;
                        int filledCount = craftSlots[0].attributes[ATTR_PROP_COUNT_OFFSET] & 0xff;
                        // Filled holes show their property and value; properties 24 to 31 are
                        // percentages shown as value / 100, so 1250 shows 12.50%.
                        for (int hole = 0; hole < holeCount; hole++)
                            if (hole < filledCount) {
                                String valueText = "";
                                char propKey;
                                valueText = (propKey = craftSlots[0].attributes[18 + hole * CORE_SLOT_STRIDE]) >= '\030'
                                        && propKey <= '\037'
                                                ? valueText
                                                        + craftSlots[0].attributes[19 + hole * CORE_SLOT_STRIDE] / 100
                                                        + "."
                                                        + craftSlots[0].attributes[19 + hole * CORE_SLOT_STRIDE] % 100
                                                        + "%"
                                                : valueText
                                                        + (int) craftSlots[0].attributes[19 + hole * CORE_SLOT_STRIDE];
                                // Filled holes get placeholder items with type -1, and their level
                                // holds the icon id. A negative type marks a placeholder: placing an
                                // item from the grid will not overwrite it, and fire on the slot list
                                // will not open the item menu for it.
                                craftSlots[hole + 1] = new Item();
                                craftSlots[hole + 1].itemId = -1;
                                craftSlots[hole + 1].type = -1;
                                craftSlots[hole + 1].icon = (short) Item.getIconBySlot(propKey);
                                names[hole + 1] = Item.propertyNames[propKey - 1] + valueText;
                            } else
                                names[hole + 1] = mode == 2
                                        ? (craftSlots[hole + 1] != null ? craftSlots[hole + 1].name : "\u586b\u5165\u9576\u5d4c\u7269\u54c1")
                                        : "\u6ca1\u6709\u9576\u5d4c\u7269\u54c1";
                    }
                } else
                    names[0] = mode == 1 ? "\u586b\u5165\u6253\u5b54\u88c5\u5907"
                            : (mode == 2 ? "\u586b\u5165\u9576\u5d4c\u88c5\u5907" : "\u586b\u5165\u5206\u79bb\u88c5\u5907");
            } else if (mode == 3) {
                names[0] = craftSlots[0] != null ? craftSlots[0].name : "\u586b\u5165\u9700\u8981\u6539\u826f\u7684\u88c5\u5907";
                names[1] = craftSlots[1] != null ? craftSlots[1].name : "\u586b\u5165\u6539\u826f\u6d88\u8017\u7684\u6750\u6599";
                names[2] = craftSlots[2] != null ? craftSlots[2].name : "\u586b\u5165\u6539\u826f\u6d88\u8017\u7684\u661f\u77f3";
            } else if (mode == 4) {
                names[0] = craftSlots[0] != null ? craftSlots[0].name : "\u586b\u5165\u9700\u8981\u6539\u826f\u7684\u88c5\u5907";
                for (int i = 1; i < 4; i++)
                    names[i] = craftSlots[i] != null ? craftSlots[i].name : "\u586b\u5165\u6539\u826f\u6d88\u8017\u7684\u88c5\u5907";
                names[4] = craftSlots[4] != null ? craftSlots[4].name : "\u586b\u5165\u6539\u826f\u6d88\u8017\u7684\u661f\u77f3";
            } else if (mode == 5) {
                names[0] = craftSlots[0] != null ? craftSlots[0].name : "\u586b\u5165\u9700\u8981\u5347\u7ea7\u7684\u88c5\u5907";
                names[1] = craftSlots[1] != null ? craftSlots[1].name : "\u586b\u5165\u5347\u7ea7\u6d88\u8017\u7684\u6750\u6599";
                names[2] = craftSlots[2] != null ? craftSlots[2].name : "\u586b\u5165\u5347\u7ea7\u6d88\u8017\u7684\u661f\u77f3";
            } else if (mode == 6) {
                names[0] = craftSlots[0] != null ? craftSlots[0].name : "\u586b\u5165\u9700\u8981\u5347\u7ea7\u7684\u88c5\u5907";
                for (int i = 1; i < 4; i++)
                    names[i] = craftSlots[i] != null ? craftSlots[i].name : "\u586b\u5165\u5347\u7ea7\u6d88\u8017\u7684\u88c5\u5907";
                names[4] = craftSlots[4] != null ? craftSlots[4].name : "\u586b\u5165\u5347\u7ea7\u6d88\u8017\u7684\u661f\u77f3";
            } else if (mode == 8 || mode == 9)
                names[0] = craftSlots[0] != null ? craftSlots[0].name : "\u586b\u5165\u4fee\u7406\u88c5\u5907";
            else if (mode == 10) {
                // Mode 10 with one slot shows the item name followed by X3.
                if (slotCount == 1)
                    names[0] = craftSlots[0] != null ? craftSlots[0].name
                            + "X"
                            + 3
                            : "\u586b\u5165\u5b9d\u77f3";
                else {
                    for (int i = 0; i < 5; i++)
                        names[i] = craftSlots[i] != null ? craftSlots[i].name : "\u586b\u5165\u5b9d\u77f3";
                }
            } else if (mode == 11) {
                names[0] = craftSlots[0] != null ? craftSlots[0].name : "\u586b\u5165\u7cbe\u70bc\u88c5\u5907";
                names[1] = craftSlots[1] != null ? craftSlots[1].name : "\u586b\u5165\u661f\u77f3";
                names[2] = craftSlots[2] != null ? craftSlots[2].name : "\u586b\u5165\u5973\u795e\u4e4b\u6cea";
                names[3] = craftSlots[3] != null ? craftSlots[3].name : "\u53ef\u9009\u7cbe\u70bc\u9632\u7206\u7b26\u6587";
            } else if (mode == 18) {
                names[0] = craftSlots[0] != null ? craftSlots[0].name : "\u586b\u5165\u89e3\u5c01\u539f\u77f3";
                if (slotCount == 3)
                    for (int i = 1; i < craftSlots.length; i++)
                        names[i] = craftSlots[i] != null ? craftSlots[i].name : "\u586b\u5165\u89e3\u5c01\u539f\u77f3";
            } else if (mode == 19) {
                names[0] = craftSlots[0] != null ? craftSlots[0].name : "\u586b\u5165\u6d17\u7ec3\u77f3\u788e\u7247";
                if (slotCount == 5)
                    for (int i = 1; i < craftSlots.length; i++)
                        names[i] = craftSlots[i] != null ? craftSlots[i].name : "\u586b\u5165\u6d17\u7ec3\u77f3\u788e\u7247";
            } else if (mode == 17)
                names[0] = craftSlots[0] != null ? craftSlots[0].name : "\u586b\u5165\u5206\u89e3\u88c5\u5907";
            s.touchState = 1;
        }
        int gridTop = screenHeight * 9 / 16;
        // GRID_MARGIN_WIDTH is the width kept out of the grid area. The grid is centred in what
        // is left.
        int gridCols = (screenWidth - GRID_MARGIN_WIDTH) / 24;
        int margin = 10;
        if (screenHeight <= 220)
            margin = 0;
        int gridRows = (screenHeight - gridTop - GameDraw.lineHeight - 10 - 2 * margin) / 24;
        int gridX = 10 + (screenWidth - GRID_MARGIN_WIDTH - gridCols * 24) / 2;
        int gridY = gridTop + 5 + (screenHeight - gridTop - 10 - GameDraw.lineHeight - gridRows * 24) / 2;
        // visibleSlots is the number of lines that fit above gridTop.
        int visibleSlots = (gridTop - GameDraw.lineHeight) / GameDraw.lineHeight;
        int iconWidth = recImage.getWidth();
        // 槽位列表在上半屏内垂直居中
        int slotsTop = visibleSlots > slotCount ? slotCount : visibleSlots;
        slotsTop = GameDraw.lineHeight + (gridTop - GameDraw.lineHeight - slotsTop * GameDraw.lineHeight) / 2;
        switch (s.pendingButton) {
            case -1:
                if (s.activeList == 0) {
                    // Up from the top grid row goes to the slot list.
                    if (s.scrollRowOffset == 0) {
                        s.activeList++;
                    } else {
                        s.selectedIndex -= gridCols;
                        s.scrollRowOffset = s.selectedIndex / gridCols;
                    }
                } else {
                    s.scrollColOffset--;
                }
                break;

            case -2:
                if (s.activeList == 0) {
                    s.selectedIndex += gridCols;
                    s.scrollRowOffset = s.selectedIndex / gridCols;
                } else if (s.scrollColOffset == slotCount - 1) {
                    s.activeList = 0;
                    s.scrollColOffset = 0;
                } else {
                    s.scrollColOffset++;
                }
                break;

            case -3:
                if (s.activeList == 0) {
                    s.selectedIndex--;
                    s.scrollRowOffset = s.selectedIndex / gridCols;
                }
                break;

            case -4:
                if (s.activeList == 0) {
                    s.selectedIndex++;
                    s.scrollRowOffset = s.selectedIndex / gridCols;
                }
                break;

            case KEY_FIRE:
            case Canvas.KEY_NUM5:
                if (s.activeList == 0) {
                    if (s.selectedIndex >= Item.inventory.size())
                        break;
                    Envelope entry = (Envelope) Item.inventory.elementAt(s.selectedIndex);
                    // Modes 19 and 18 accept only items with ids in two fixed ranges each; mode 17
                    // only equipment types 26 to 83.
                    if (mode == 19
                            && ((entry.payload.itemId < 2105 || entry.payload.itemId > 2110)
                                    && (entry.payload.itemId < 2117 || entry.payload.itemId > 2122))) {
                        GameState2.addDialog(-1, 1, "\u8bf7\u586b\u5165\u6d17\u7ec3\u7b26\u788e\u7247\uff01", -1);
                        break;
                    }
                    if (mode == 18
                            && ((entry.payload.itemId < 2084 || entry.payload.itemId > 2088)
                                    && (entry.payload.itemId < 2094 || entry.payload.itemId > 2098))) {
                        GameState2.addDialog(-1, 1, "\u8bf7\u586b\u5165\u89e3\u5c01\u539f\u77f3\uff01", -1);
                        break;
                    }
                    if (mode == 17 && (entry.payload.type > 83 || entry.payload.type < 26)) {
                        GameState2.addDialog(-1, 1, "\u8bf7\u586b\u5165\u88c5\u5907\uff01", -1);
                        break;
                    }
                    if (s.listIndex >= slotCount)
                        s.listIndex = slotCount - 1;
                    // Mode 1 always fills slot 0; mode 2 fills the first empty hole, one past the
                    // filled count.
                    if (mode == 1)
                        s.listIndex = 0;
                    if (mode == 2 && craftSlots[0] != null && craftSlots[0].type >= 26 && craftSlots[0].type <= 83) {
                        s.listIndex = 1 + (craftSlots[0].attributes[ATTR_PROP_COUNT_OFFSET] & 0xff);
                    }
                    // A negative type marks a placeholder, which is not overwritten; listIndex
                    // moves on either way.
                    if (craftSlots[s.listIndex] == null || craftSlots[s.listIndex].type >= 0) {
                        craftSlots[s.listIndex] = entry.payload;
                        s.scrollColOffset = s.listIndex;
                        s.touchState = 0;
                    }
                    s.listIndex++;
                    break;
                }
                if (craftSlots[s.scrollColOffset] == null)
                    break;
                if (craftSlots[s.scrollColOffset].type >= 0) {
                    Envelope entry = new Envelope();
                    entry.payload = craftSlots[s.scrollColOffset];
                    push(new Object[] { entry, new Integer(mode), new Integer(slotCount) }, 275);
                    break;
                }
                // Mode 7 on a placeholder asks to separate the gem; icon 152 maps to gem 5 and
                // icons from 185 map to icon - 185, so 187 is gem 2.
                if (mode == 7) {
                    int gemIndex;
                    if ((gemIndex = craftSlots[s.scrollColOffset].icon) == 152)
                        gemIndex = 5;
                    else if (gemIndex >= 185)
                        gemIndex = craftSlots[s.scrollColOffset].icon - 185;
                    GameState2.addDialogWithDelay(130, gemIndex, "\u4f60\u786e\u5b9a\u8981\u5206\u79bb"
                            + Item.gemNames[gemIndex]
                            + "\u5417?", 1, craftSlots[0].itemId);
                }
                break;

            case -6: {
                Envelope entry = null;
                if (s.activeList == 0) {
                    if (s.selectedIndex < Item.inventory.size())
                        entry = (Envelope) Item.inventory.elementAt(s.selectedIndex);
                } else if (craftSlots[s.listIndex] != null) {
                    entry = new Envelope();
                    entry.payload = craftSlots[s.listIndex];
                }
                // Single-slot synthesis modes go to screen 124, the others to 274.
                if (slotCount == 1 && (mode == 0 || mode == 10 || mode == 19 || mode == 18)) {
                    push(new Object[] { entry, new Integer(mode), new Integer(slotCount) }, 124);
                    break;
                }
                push(new Object[] { entry, new Integer(mode), new Integer(slotCount) }, 274);
                break;
            }

            case -7:
                // Cancel empties all six craft slots.
                craftSlots = new Item[6];
                s.listIndex = 0;
                pop();
                return;

            default:
                break;
        }
        s.scrollColOffset = GameDraw.clampIndex(s.scrollColOffset, slotCount);
        s.selectedIndex = GameDraw.clampIndex(s.selectedIndex, GameDraw.bagSlots);
        drawHeader(g, gridTop);
        drawConfirmBox(g, s, 0, 0, screenWidth, screenHeight, false);
        drawTab(g, 10, gridTop + 5, screenWidth - 20, screenHeight - gridTop - 10 - GameDraw.lineHeight, 0);
        drawItemGrid(g, Item.inventory, s, gridX, gridY, gridCols, gridRows, GameDraw.bagSlots, 0);
        int range[];
        // Slots are drawn from the scroll range, so a long list scrolls with scrollColOffset.
        for (int slot = (range = GameDraw.scrollRange(s.scrollColOffset, slotCount, visibleSlots))[0]; slot < range[1]; slot++) {
            int iconY = slotsTop + (slot - range[0]) * GameDraw.lineHeight + (GameDraw.lineHeight - iconWidth) / 2;
            int textY = slotsTop + (slot - range[0]) * GameDraw.lineHeight + (GameDraw.lineHeight - GameDraw.fontHeight) / 2;
            g.drawImage(recImage, 10 + 10, iconY, 0);
            g.setColor(6306903);
            if (craftSlots[slot] != null)
                drawIcon(g, craftSlots[slot].icon, 13 + 10, iconY + 3, null);
            g.drawString(names[slot], 10 * 2 + iconWidth + 5, textY, 0);
            if (s.activeList == 1 && s.scrollColOffset == slot)
                GameDraw.drawBlinkFrame(g, 10 + 10, iconY, iconWidth - 1, iconWidth - 1, true);
            if (GameDraw.rectsIntersect(s.touchX, s.touchY, 1, 1, 10 + 10, iconY, iconWidth, iconWidth))
                if (s.touchEvent == 1) {
                    s.activeList = 1;
                    s.scrollColOffset = slot;
                } else if (s.touchEvent == 2) {
                    s.touchEvent = 0;
                    Tribe.canvas.keyPressed(KEY_FIRE);
                }
        }

        drawIcon(g, 140, screenWidth / 2 - 38, (screenHeight - GameDraw.lineHeight) + 2, null);
        GameDraw.drawDigitImages(g, GameState.levelNumImage, Role.money, screenWidth / 2 - 20,
                (screenHeight - GameDraw.lineHeight / 2) - 2, 6, 7, 0, 1);
        s.scrollColOffset = GameDraw.drawListScrollbar(
                g, s, s.scrollColOffset, screenWidth - 18, slotsTop, 5, GameDraw.lineHeight * visibleSlots, slotCount, visibleSlots);
    }



    /**
     * Item picker with a star diagram of slots for action 210. The list is built once from
     * cachedObject's command: 0 takes inventory type 25, 1 inventory types 0 and 24 plus the
     * warehouse, 2 and 4 the warehouse itself.
     */
    private static void drawTribeSelect(Graphics g, GameState state) {
        // cachedObject must hold an Integer. It picks the action and indexes PetCard.petActions.
        int act = ((Integer) cachedObject).intValue();
        switch (state.touchState) {
        // The list is built once on the first frame. Later frames only read state.data.
        case 0: // prepare item list
            Vector itemList = new Vector();

            switch (state.action) {
            case 210:
                state.buttonLabels[0] = PetCard.petActions[act];
                if (act == 0) {
                    for (int i = 0; i < Item.inventory.size(); i++) {
                        Envelope entry = (Envelope) Item.inventory
                                .elementAt(i);
                        if (entry.payload.type == 25) {
                            itemList.addElement(entry);
                        }
                    }
                } else if (act == 1) {
                    for (int i = 0; i < Item.inventory.size(); i++) {
                        Envelope entry = (Envelope) Item.inventory
                                .elementAt(i);
                        if (entry.payload.type == 0
                                || entry.payload.type == 24) {
                            itemList.addElement(entry);
                        }
                    }
                    for (int i = 0; i < Item.warehouse.size(); i++) {
                        itemList.addElement((Envelope) Item.warehouse.elementAt(i));
                    }
                } else if (act == 2 || act == 4) {
                    // Commands 2 and 4 share the warehouse Vector rather than a copy.
                    itemList = Item.warehouse;
                }
                break;
            }
            state.data = itemList;
            // State 0 returns without painting; the grid appears on the next frame.
            state.touchState++;
            break;
        case 1:
            itemList = (Vector) state.data;
            int panelHeight = screenHeight * 9 / 16;
            final int colNum = (screenWidth - 25) / 24;
            final int rowNum = (screenHeight - panelHeight - GameDraw.lineHeight - 10 - (screenHeight <= 220 ? 0 : 2*10)) / 24;

            final int gridX = 10 + (screenWidth - 25 - colNum * 24) / 2;
            final int gridY = panelHeight + 5 + (screenHeight - panelHeight - 10
                    - GameDraw.lineHeight - rowNum * 24) / 2;

            // The star fits a circle whose radius is half the upper area less its margins.
            final int starRadius = (panelHeight - 20 - GameDraw.lineHeight) / 2;
            // drawArc takes the top-left corner, so the circle's centre is (starLeft + starRadius,
            // starTop + starRadius).
            final int starLeft = screenWidth / 2 - starRadius;
            final int starTop = GameDraw.lineHeight + 15;
            // Triangle x points lie at 86% of the radius either side of the centre, about the
            // cosine of 30 degrees; y points at the top, a quarter, three quarters and the bottom
            // of the diameter.
            final int[] triX = { starLeft + starRadius
                    - starRadius * 86 / 100, starLeft + starRadius, starLeft + starRadius + starRadius * 86 / 100 };
            final int[] triY = { starTop, starTop + starRadius / 2,
                    starTop + starRadius + starRadius / 2, starTop + starRadius * 2 };

            // slot centres: the middle one, then the triangle corners
            final int[] slotX = { starLeft + starRadius, triX[0], triX[2], triX[0], triX[2] };
            final int[] slotY = { starTop + starRadius, triY[1], triY[1], triY[2], triY[2] };
            // Commands 0, 2 and 4 of action 210 show one slot, the others five.
            int slotCount = 5;
            if (state.action == 211 && (act == 0 || (act >= 7 && act <= 9))) {
                slotCount = 1;
            } else if (state.action == 210
                    && (act == 0 || act == 2 || act == 4)) {
                slotCount = 1;
            }
            // handle commands
            switch (state.pendingButton) {
            case -7:
                craftSlots = new Item[6]; // reset craftSlots
                state.listIndex = 0;
                pop();
                return;

            case -6: case KEY_FIRE:
                if (!itemList.isEmpty() && state.selectedIndex < itemList.size()) {
                    // Action 211 with command 0 opens screen 124 and everything else opens 212.
                    // Both get the selected entry and the command.
                    if (state.action == 211 && act == 0) {
                        // The list element and the command go to the next screen.
                        push(new Object[] {itemList.elementAt(state.selectedIndex), cachedObject }, 124);
                    } else {
                        push(new Object[] {itemList.elementAt(state.selectedIndex), cachedObject }, 212);
                    }
                }
                break;
            case -4:
                state.selectedIndex++;
                state.scrollRowOffset = state.selectedIndex / colNum;
                break;
            case -3:
                state.selectedIndex--;
                state.scrollRowOffset = state.selectedIndex / colNum;
                break;
            case -2:
                state.selectedIndex += colNum;
                state.scrollRowOffset = state.selectedIndex / colNum;
                break;
            case -1:
                state.selectedIndex -= colNum;
                state.scrollRowOffset = state.selectedIndex / colNum;
                break;
            }

            // The grid shows cellSize cells, or one per entry when the list is longer.
            state.selectedIndex = GameDraw.clampIndex(
                    state.selectedIndex, itemList.size() > GameDraw.bagSlots ? itemList.size() : GameDraw.bagSlots);
            drawHeader(g, panelHeight);
            drawConfirmBox(g, state, 0, 0, screenWidth, screenHeight,
                    false); // frame
            drawTab(g, 10, panelHeight + 5, screenWidth - 20, screenHeight
                    - panelHeight - 10 - GameDraw.lineHeight, 0); // mask
            drawItemGrid(g, itemList, state, gridX, gridY, colNum, rowNum,
                    GameDraw.bagSlots, 0); // list
            // Seven concentric arcs, each one pixel further in; rings 0 to 3 light, 4 and 6 dark,
            // 5 mid.
            for (int i = 0; i < 7; i++) {
                g.setColor(i < 4 ? 0xcbb0b1 : (i == 4 || i == 6)
                        ? 0x5d3750
                        : 0xf2cea6);
                g.drawArc(starLeft + i, starTop + i, (starRadius - i) * 2, (starRadius - i) * 2, 0, 360);
            }
            // draw triangle x3
            for (int i = 0; i < 3; i++) {
                // Two triangles, one pointing up and one down, each drawn three times one pixel
                // apart.
                g.setColor(i == 1 ? 0xf2cea6 : 0x5d3750);
                g.drawLine(triX[1] - 1 + i, triY[0], triX[0] - 1 + i, triY[2]);
                g.drawLine(triX[1] - 1 + i, triY[0], triX[2] - 1 + i, triY[2]);
                g.drawLine(triX[0] - 1 + i, triY[2] - 1 + i, triX[2] - 1 + i, triY[2] - 1 + i);

                g.drawLine(triX[1] - 1 + i, triY[3], triX[0] - 1 + i, triY[1]);
                g.drawLine(triX[1] - 1 + i, triY[3], triX[2] - 1 + i, triY[1]);
                g.drawLine(triX[0] - 1 + i, triY[1] - 1 + i, triX[2] - 1 + i, triY[1] - 1 + i);
            }
            // draw slots
            for (int i = 0; i < slotCount; i++) {
                g.setColor(0xcbb0b1);
                g.fillRoundRect(slotX[i] - 14, slotY[i] - 14, 28, 28, 5, 5);
                g.drawImage(recImage, slotX[i] - 12, slotY[i] - 12, 0);
                g.setColor(0x5d3750);
                g.fillRect(slotX[i] - 9, slotY[i] - 9, 18, 18);
                if (craftSlots[i] != null) {
                    short iconId = craftSlots[i].icon;
                    // Type 23 items show icon 147.
                    if (craftSlots[i].type == 23) {
                        iconId = 147;
                    }
                    drawIcon(g, iconId, slotX[i] - 9, slotY[i] - 9, null);
                }
            } // end for

            drawIcon(g, 140, screenWidth / 2 - 38, screenHeight - GameDraw.lineHeight + 2, null);
            GameDraw.drawDigitImages(g, GameState.levelNumImage, Role.money, screenWidth / 2 - 20,
                    screenHeight - GameDraw.lineHeight / 2 - 2, 6, 7, 0, 1);
            break;
        }
    }

    /**
     * World map of GameMap.regionNames rows and columns; listIndex is the row, menuIndex the
     * column. Fire travels to a region with a positive flag and closes screens down to the map.
     */
    private static void drawWorldMap(Graphics g, GameState state) {
        int cellX, cellY;
        switch (state.touchState) {
        case 0:
            state.buttonLabels[0] = "\u4e16\u754c\u5730\u56fe";

            // The cursor starts on the current map's region when its name is found.
            for (int i = 0; i < GameMap.regionNames.length; i++) {
                for (int j = 0; j < GameMap.regionNames[i].length; j++) {
                    if (GameState2.mapView.name.equals(GameMap.regionNames[i][j])) {
                        state.menuIndex = state.selectedIndex = j;
                        state.listIndex = state.activeList = i;
                        break;
                    }
                }
            } // mark current pos

            state.touchState++;
            break;
        case 1:
            switch (state.pendingButton) {
            case -7:
                pop();
                return;

            case -6:
            case KEY_FIRE:
                // Travel needs a positive flag and GameState2.canSend, which is cleared once the
                // request is sent.
                if (GameMap.regionFlags[state.listIndex][state.menuIndex] > 0
                        && GameState2.canSend) {
                    GameState2.postEvent(new Object[] {new short[] {0, 0},
                            GameMap.regionNames[state.listIndex][state.menuIndex] }, 60);
                    GameState2.canSend = false;
                    while (current.action != 14) {
                        pop(); // close screens down to the map
                    }
                }
                break;
            case -4:
                state.menuIndex++;
                break;
            case -3:
                state.menuIndex--;
                break;
            case -2:
                state.listIndex++;
                break;
            case -1:
                state.listIndex--;
                break;
            }

            g.setColor(0xf4e5db);
            g.fillRect(3, 3, screenWidth - 6, screenHeight - 6);
            final int rgnW = GameDraw.screenWidth - 15;
            final int rgnH = screenHeight - 15 - GameDraw.lineHeight * 2 - 10;
            state.menuIndex = GameDraw.clampIndex(state.menuIndex, GameMap.regionNames[0].length);
            state.listIndex = GameDraw.clampIndex(state.listIndex, GameMap.regionNames.length);

            final int cellW = 84;
            final int cellH = 50;
            // Cells are 84 by 50; visible counts round up, so width 240 gives 225 / 84, rounded up
            // to 3 columns.
            final int colNum = rgnW % cellW == 0 ? rgnW / cellW : rgnW / cellW + 1;
            final int rowNum = rgnH % cellH == 0 ? rgnH / cellH : rgnH / cellH + 1;
            final int rgnT = GameDraw.lineHeight + 15;

            // find visible range
            final int[] colRange = GameDraw.scrollRange(state.menuIndex, GameMap.regionNames[0].length, colNum);
            final int[] rowRange = GameDraw.scrollRange(state.listIndex, GameMap.regionNames.length, rowNum);
            // The range is widened by one cell on each side so cells scrolling in from the edges
            // are drawn. The upper bounds are exclusive, so they may reach the lengths.
            if (colRange[0] > 0) colRange[0]--;
            if (colRange[1] < GameMap.regionNames[0].length)
                colRange[1]++;
            if (rowRange[0] > 0)  rowRange[0]--;
            if (rowRange[1] < GameMap.regionNames.length)
                rowRange[1]++;

            // Total map size for scrolling: 40 + 84 per column less 15, and 10 + 50 per row.
            final int rgnTW = 40 + GameMap.regionNames[0].length * 84
                    - 15;
            final int rgnTH = 10 + GameMap.regionNames.length * 50; // total area
            final int selectedX = state.menuIndex * cellW; // offs X from L|T
            final int selectedY = state.listIndex * cellH;
            // This sets GameDraw.mapScrollX/mapScrollY, which position every cell and the sprite
            // below.
            GameDraw.updateMapScroll(selectedX, selectedY, rgnTW, rgnTH, rgnW, rgnH);

            // draw regions
            for (int r = rowRange[0]; r < rowRange[1]; r++) {
                for (int c = colRange[0]; c < colRange[1]; c++) {
                    if (GameMap.regionFlags[r][c] == 0) {
                        continue;
                    }

                    cellX = 45 + c * cellW - GameDraw.mapScrollX;
                    cellY = (rgnT + 10) + r * cellH - GameDraw.mapScrollY;
                    // Flag digits: the ones digit is the land feature (image and tree offset) and
                    // the tens digit the ground strips: 1 one mirrored strip, 2 two plain strips,
                    // 3 both. For example flag 23 gives feature 3 and two strips.
                    byte landFeat = (byte) (GameDraw
                            .absolute(GameMap.regionFlags[r][c]) % 10);
                    byte landLot = (byte) (GameDraw
                            .absolute(GameMap.regionFlags[r][c]) / 10);
                    int treeY = 0;
                    switch(landFeat) {
                        case 1: case 8: treeY = 4; break;
                        case 2: treeY = 8; break;
                        case 3: case 7: treeY = 2; break;
                        case 5: case 9: treeY = 6; break;
                        case 6: treeY = 12; break;
                    }

                    // Ground image 1 for feature 1, 0 for feature 3, 2 otherwise.
                    final int groundIndex = landFeat == 1 ? 1
                            : (landFeat == 3 ? 0
                                    : 2);
                    if (landLot == 1 || landLot == 3)
                        GameDraw.drawTransformedImage(g, mapLoadImages[groundIndex], cellX + 5, cellY + 16, 0, 0, mapLoadImages[groundIndex].getWidth(),
                                mapLoadImages[groundIndex].getHeight(), 1);
                    if (landLot == 2 || landLot == 3) {
                        g.drawImage(mapLoadImages[groundIndex], cellX + 24, cellY, 0);
                        g.drawImage(mapLoadImages[groundIndex],
                                cellX + 24
                                        + mapLoadImages[groundIndex].getWidth(),
                                cellY, 0);
                    }
                    if (landFeat > 0) {
                        g.drawImage(mapImages[landFeat - 1], cellX, cellY - treeY, 0);
                    }

                    int textColor = 0xffffff;
                    String regionName = GameMap.regionNames[r][c];
                    // Names wider than a cell are cut to two characters and an ellipsis unless the
                    // cell is selected.
                    if (state.menuIndex != c || state.listIndex != r) {
                        if(GameDraw.font.stringWidth(regionName) > 84)
                            regionName = regionName.substring(0,2) + "...";
                    }

                    if (state.menuIndex == c && state.listIndex == r) {
                        textColor = 0xcc3333;
                    }

                    GameDraw.drawShadowedString(g, regionName, cellX + 16, cellY + 14, 17,
                            textColor, 102);
                    // touch: 1 selects the region, 2 confirms it
                    if (GameDraw.rectsIntersect(cellX, cellY, 32, 20, 5, rgnT, rgnW - 20, rgnH - 20)
                            && GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, cellX, cellY, 32, 20)) {
                        if (state.touchEvent == 1) {
                            state.menuIndex = c;
                            state.listIndex = r;
                            state.touchEvent = 0;
                        } else if (state.touchEvent == 2) {
                            state.touchEvent = 0;
                            Tribe.canvas.keyPressed(KEY_FIRE);
                        }
                    }
                }
            }

            // The marker effect is drawn at the selected cell, scrolled with the map.
            SpriteRenderer.paintEffect(g, 4, Resources.surgeTag[0],
                    Resources.surgeTag, 0, null, null, 45
                            + selectedX + 16, rgnT + 10 + selectedY + 10,
                    GameDraw.mapScrollX, GameDraw.mapScrollY, true, (byte) 1);
            // draw title and scroll bars
            g.setColor(0xf4e5db);
            g.fillRect(3, 3, screenWidth - 6, GameDraw.lineHeight + 15);
            drawConfirmBox(g, state, 0, 0, screenWidth, screenHeight, false);
            GameDraw.drawUpDownScrollbar(g, state, 5 + rgnW + 2, rgnT, 5, rgnH + 5, rgnTH, selectedY);
            GameDraw.drawLeftRightScrollbar(g, state, 3, rgnT + rgnH + 1, rgnW + 3, 5,
                    rgnTW, selectedX);
            break;
        }
    }

    /**
     * Dispatches one screen by action number after moving the pending key into it.
     */
    private static void drawScreen(Graphics g, GameState state) {
        if (state == null) {
            return;
        }
        // Only the top screen gets the key; a screen drawn under an inactive top screen gets none.
        if (state != null && state.action == current.action) {
            state.pendingButton = GameState2.pendingKey;
            GameState2.pendingKey = 0;
        }
        // map key codes onto the soft keys
        if (state.pendingButton == Canvas.KEY_STAR && state.action != 14)
        {
            // Star acts as confirm everywhere but the map screen; pound always cancels.
            state.pendingButton = -6;
        } else if (state.pendingButton == Canvas.KEY_POUND)
        {
            state.pendingButton = -7;
        }
        // A cancel ends a confirmation in progress.
        if (GameState2.confirming && state.pendingButton == -7) {
            GameState2.confirming = false;
        }

        switch (state.action) {
        case 0:
            handleHomeScreen(g, state);
            break;
        case 1:
        case 7:
            handleServerList(g, state);
            break;
        case 2:
        case 6:
            paintLoginScreen(g, state);
            break;
        case 3:
            paintNetworkMenu(g, state);
            break;
        case 4:
        case 10:
        case 35:
        case 36:
        case 96:
        case 127:
        case 130:
        case 131:
        case 164:
        case 178:
        case 179:
        case 224:
        case 227:
        case 228:
        case 244:
        case 281:
            paintDialog(g, state);
            break;
        case 5:
            drawNewsActivity(g, state);
            break;
        case 8:
            drawSelectRole(g, state);
            break;
        case 9:
            drawSystemMenu(g, state);
            break;
        case 11:
            drawChooseLine(g, state);
            break;
        case 12:
        case 15:
        case 17:
        case 19:
        case 28:
        case 30:
        case 39:
        case 44:
        case 61:
        case 62:
        case 83:
        case 84:
        case 88:
        case 95:
        case 100:
        case 105:
        case 116:
        case 123:
        case 124:
        case 129:
        case 132:
        case 133:
        case 166:
        case 180:
        case 182:
        case 187:
        case 188:
        case 189:
        case 190:
        case 200:
        case 205:
        case 208:
        case 212:
        case 216:
        case 219:
        case 221:
        case 222:
        case 223:
        case 225:
        case 229:
        case 239:
        case 243:
        case 247:
        case 248:
        case 250:
        case 252:
        case 260:
        case 263:
        case 274:
        case 275:
        case 280:
        case 282:
            drawMenu(g, state);
            break;
        case 13:
            drawCreateRole(g, state);
            break;
        case 14:
            // The map screen draws the game view; with no target it also shows the map name and
            // tile position in the top right, below the minimap when setting 8 is on.
            Tribe.canvas.render(g, state);
            if (Role.localPlayerState.target == null) {
                byte labelY = 20;
                if (GameState2.settingFlags[8])
                        {
                    labelY = GameState2.mapView.height;
                    GameState2.mapView.drawMinimap(g, screenWidth
                            - GameState2.mapView.width - 4, 0, 1);
                }
                GameDraw.drawShadowedString(g, GameState2.mapView.name + "(" +
                        Role.localPlayerState.tileCol
                        + "," + Role.localPlayerState.tileRow + ")", screenWidth - 3,
                        labelY + 5, 24, 0xffffff, 0);
            }
            break;
        case 16:
            drawRecordList(g, state);
            break;
        case 18:
            drawTaskList(g, GameState2.questList, state);
            break;
        case 20:
        case 23:
        case 57:
        case 167:
        case 168:
        case 169:
        case 255:
            GameUi.drawListMenu(g, state);
            break;
        case 21:
            drawMapSelect(g, state);
            break;
        case 22:
        case 29:
        case 53:
        case 54:
        case 55:
        case 56:
        case 58:
        case 59:
        case 73:
        case 74:
        case 93:
        case 94:
        case 125:
        case 126:
        case 134:
        case 135:
        case 136:
        case 137:
        case 138:
        case 139:
        case 140:
        case 141:
        case 171:
        case 172:
        case 183:
        case 199:
        case 206:
        case 209:
        case 226:
        case 234:
        case 235:
        case 236:
        case 237:
        case 238:
        case 240:
        case 245:
        case 246:
        case 258:
        case 265:
        case 266:
        case 267:
        case 268:
        case 269:
        case 271:
        case 273:
            drawGroupScreen(g, state);
            break;
        case 24:
            drawWorldMap(g, state);
            break;
        case 25:
            drawMailboxList(g, state);
            break;
        case 26:
        case 42:
        case 48:
        case 52:
            drawPanel(g, state);
            break;
        case 27:
            // The chat screen uses the panel of the current channel and the global panel.
            paintMessages(g, GameDraw.chatPanels[chatChannel], GameDraw.globalChatPanel, state, 0, 0);
            break;
        case 92:
            // The whisper screen holds the editor open over the screen it was opened from.
            state.active = false;
            break;
        case 31:
            drawTaskActions(g, state);
            break;
        case 32:
            drawSearchResults(g, state);
            break;
        case 33:
            drawCharacterInfo(g, state);
            break;
        case 34:
        case 115:
        case 122:
        case 233:
        case 249:
            drawPlayerPanel(g, state);
            break;
        case 40:
        case 41:
            GameScreens.paintPetInfo(g, state);
            break;
        case 43:
        case 103:
            GameScreens.paintPetList(g, state);
            break;
        case 45:
            drawPetEquipment(g, state);
            break;
        case 50:
            paintNameInput(g, state);
            break;
        case 51:
        case 77:
        case 78:
        case 97:
        case 181:
        case 184:
        case 191:
        case 192:
        case 193:
        case 195:
        case 196:
        case 197:
        case 198:
        case 204:
        case 230:
        case 251:
        case 278:
        case 279:
            handleStateScreen(g, state);
            break;
        case 60:
            paintItemScreen(g, state, GameState2.shopItems, Item.equipped);
            break;
        case 79:
            paintItemScreen(g, state, GameState2.inventoryChoices, Item.inventory);
            break;
        case 80:
            paintItemScreen(g, state, GameState2.bag, Item.inventory);
            break;
        case 85:
            paintItemScreen(g, state, GameState2.shopGoods, Item.inventory);
            break;
        case 108:
        case 109:
        case 110:
        case 113:
        case 114:
            drawMailCompose(g, state);
            break;
        case 170:
        case 173:
            drawRewardList(g, state);
            break;
        case 185:
            drawTaskList(g, (Vector) state.data, state);
            break;
        case 186:
        case 232:
            paintItemScreen(g, state, (Vector) lockObject, Item.inventory);
            break;
        case 210:
            drawTribeSelect(g, state);
            break;
        case 211:
            drawCraftMenu(g, state);
            break;
        case 259:
            drawSynthesis(g, state, 0, 0, screenWidth);
            break;
        case 264:
            paintItemPanel(g, state, Item.equipped);
            break;
        case 270:
        case 272:
            drawUnsealWashScreen(g, state);
            break;
        default:
            break;
        }

        state.pendingButton = 0; // a key is handled for one frame only
    } // end drawScreen

    public static void render(Graphics g) {
        // When the top screen is inactive, the nearest active screen below it is drawn first, then
        // the top one over it. If there is none, screen ends up null and drawScreen returns at
        // once. Path following runs at most once per frame, and only in phase 4, while a screen
        // other than the map is shown.
        if (current == null || !current.active) {
            // draw the nearest active screen below the current one first
            GameState screen = current;
            while (screen != null) {
                if (screen.active) {
                    if (GameState2.phase == 4
                            && screen.action != 14
                            && !Role.localPlayerState.path.isEmpty()) {
                        Actors.advanceOnPath(Role.localPlayerState, GameState2.mapView);
                    }
                    break;
                }
                screen = screen.parent;
            }
            drawScreen(g, screen);
        } else if (GameState2.phase == 4
                && current.action != 14
                && !Role.localPlayerState.path.isEmpty()) {
            Actors.advanceOnPath(Role.localPlayerState, GameState2.mapView);
        }
        drawScreen(g, current);
    } // end render




    /**
     * Path-finding target list: the map's points (left out on one named map), its NPCs and fixed
     * landmarks, each with coordinates. Confirm plans a path to the chosen tile and closes two
     * screens.
     */
    private static void drawMapSelect(Graphics g, GameState state) {
        state.buttonLabels[0] = "\u5bfb\u8def";

        // Build list: map points + NPCs + landmarks
        int npcCount = GameState2.mapView.npcs.size();
        int cellCount = GameState2.mapView.cellIds.length;
        int landmarkCount = CityData.names.length;

        // On that named map the points are left out, so NPCs start at index 0.
        boolean inTrainSpace = GameState2.mapView.name.equals("\u8bd5\u70bc\u573a");
        int totalItems = npcCount
                + (inTrainSpace ? 0 : cellCount)
                + landmarkCount;

        String[] labels = new String[totalItems];
        int[] iconKinds = new int[totalItems];       // icon kind: 0, 1 and 2 draw an icon, other values none
        int[][] coords = new int[totalItems][2];

        // Add map points
        if (!inTrainSpace) {
            for (int i = 0; i < cellCount; i++) {
                labels[i] = GameState2.mapView.cellNames[i];
                // Points with no target map get a fixed label.
                if (GameState2.mapView.cellTargetMaps[i] <= 0) {
                    labels[i] = "\u590d\u6d3b\u70b9";
                }
                int cellId = GameState2.mapView.cellIds[i];
                // Cell ids are row * width + column; for example id 205 on a 40-wide map is column
                // 5, row 5.
                coords[i][0] = cellId % GameState2.mapView.width;
                coords[i][1] = cellId / GameState2.mapView.width;
                iconKinds[i] = 3;
            }
        }

        // Add NPCs
        for (int i = 0; i < npcCount; i++) {
            PetCard npc = (PetCard) GameState2.mapView.npcs.elementAt(i);
            int idx = i + (inTrainSpace ? 0 : cellCount);
            labels[idx] = npc.getDisplayName();
            coords[idx][0] = npc.tileCol;
            coords[idx][1] = npc.tileRow;
            // For an NPC, detailView.fillIndex picks the icon kind.
            iconKinds[idx] = npc.detailView.fillIndex;
        }

        // Add landmarks
        for (int i = 0; i < landmarkCount; i++) {
            int idx = i + (inTrainSpace ? 0 : cellCount) + npcCount;
            labels[idx] = CityData.names[i];
            // kindTiles holds x,y pairs, so landmark i reads entries 2i and 2i+1. For example,
            // landmark 3 reads entries 6 and 7.
            coords[idx][0] = CityData.kindTiles[i * 2];
            coords[idx][1] = CityData.kindTiles[i * 2 + 1];
            iconKinds[idx] = -1;
        }

        // Handle button input
        switch (state.pendingButton) {
            case -1:
            case Canvas.KEY_NUM2:
                state.selectedIndex = state.selectedIndex - 1;
                state.scrollRowOffset = state.selectedIndex;
                break;

            case -2:
            case Canvas.KEY_NUM8:
                state.selectedIndex = state.selectedIndex + 1;
                state.scrollRowOffset = state.selectedIndex;
                break;

            case KEY_FIRE:
            case Canvas.KEY_NUM5:
            case -6: {
                // Navigate to selected location
                int targetCoord;
                // The confirm case runs before this frame's wrap, so it uses the index wrapped on
                // the previous frame. Entries below cellIds.length are treated as map points, and
                // an impassable point is swapped for the nearest passable tile. isWalkable takes
                // the row first, then the column.
                if (state.selectedIndex < GameState2.mapView.cellIds.length
                        && !PathFinder.isWalkable(coords[state.selectedIndex][1],
                                coords[state.selectedIndex][0])) {
                    targetCoord = PathFinder.nextStepFrom(coords[state.selectedIndex][1]
                            * GameState2.mapView.width + coords[state.selectedIndex][0]);
                } else {
                    targetCoord = coords[state.selectedIndex][1]
                            * GameState2.mapView.width + coords[state.selectedIndex][0];
                }
                if (state.selectedIndex >= GameState2.mapView.cellIds.length
                        && PathFinder.isWalkable(coords[state.selectedIndex][1] + 1,
                                coords[state.selectedIndex][0])) {
                    // Target the tile one row below for NPCs and landmarks
                    targetCoord = (coords[state.selectedIndex][1] + 1)
                            * GameState2.mapView.width + coords[state.selectedIndex][0];
                }
                // ready is set and the path filled only when the final tile is walkable; the
                // screens close either way.
                if (PathFinder.isWalkableIndex(targetCoord)) {
                    ready = true;
                    PathFinder.goalCell = (short) targetCoord;
                    PathFinder.findPathToCell(Role.localPlayerState.tileIndex, targetCoord,
                            Role.localPlayerState.path);
                }
                pop();
                pop();
                return;
            }

            case -7:
                pop();
                return;
        }

        int totalRows = labels.length;
        // This is the number of rows that fit between the header and the soft-key area. For
        // example, height 320, GameDraw.lineHeight 20 and RichTextView.lineHeight 25 give (320 - 25 - 40) /
        // 25 = 10.
        int screenCapacity = (GameDraw.screenHeight
                - 25
                - GameDraw.lineHeight * 2) / RichTextView.lineHeight;

        // Keep indices in range
        state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, totalRows);
        state.scrollRowOffset = GameDraw.wrapIndex(state.scrollRowOffset, totalRows);

        int[] visRange = GameDraw.scrollRange(state.scrollRowOffset,
                totalRows, screenCapacity);

        // Background
        GameState.drawScrollPanel(g, state, 0, 0,
                screenWidth, screenHeight);

        // Draw visible rows
        for (int idx = visRange[0]; idx < visRange[1]; idx++) {
            int rowY = 15
                    + GameDraw.lineHeight
                    + (idx - visRange[0]) * RichTextView.lineHeight + 1;

            // Touch handling
            if (GameDraw.rectsIntersect(state.touchX, state.touchY,
                    1, 1,
                    10, rowY,
                    GameDraw.screenWidth - 40, RichTextView.lineHeight)) {
                if (state.touchEvent == 1) {
                    state.selectedIndex = idx;
                } else if (state.touchEvent == 2) {
                    state.touchEvent = 0;
                    Tribe.canvas.keyPressed(KEY_FIRE);
                }
            }

            // Draw highlight bar for selected item
            if (idx == state.selectedIndex) {
                g.setColor(13349041);
                g.fillRect(10, rowY,
                        GameDraw.screenWidth - 20,
                        RichTextView.lineHeight - 1);
            }

            // Draw label text
            g.setColor(5717328);
            // Anchor 0 draws from the left. The coordinate string below uses 24, which is TOP |
            // RIGHT, so it ends at screenWidth - 10.
            g.drawString(labels[idx],
                    10,
                    rowY + (RichTextView.lineHeight - GameDraw.fontHeight) / 2,
                    0);

            // Draw coordinates
            g.drawString("("
                    + String.valueOf(coords[idx][0])
                    + ","
                    + String.valueOf(coords[idx][1])
                    + ")",
                    screenWidth - 10,
                    rowY + (RichTextView.lineHeight - GameDraw.fontHeight) / 2,
                    24);

            // Draw indicator icon
            int iconX = 10 + GameDraw.font.stringWidth(labels[idx]);
            int iconY = rowY + (RichTextView.lineHeight - GameState.taskImage
                    .getHeight()) / 2;
            // Icon kinds 0, 1 and 2 pick image slices at x 0, 30 and 15.
            if (iconKinds[idx] == 2) {
                GameDraw.drawTransformedImage(g, GameState.taskImage,
                        iconX,
                        iconY,
                        15,
                        0,
                        15,
                        25, 0);
            } else if (iconKinds[idx] == 0) {
                GameDraw.drawTransformedImage(g, GameState.taskImage,
                        iconX,
                        iconY,
                        0,
                        0,
                        15,
                        25, 0);
            } else if (iconKinds[idx] == 1) {
                GameDraw.drawTransformedImage(g, GameState.taskImage,
                        iconX,
                        iconY,
                        30,
                        0,
                        15,
                        25, 0);
            }
        }

        // Scroll bar
        state.scrollRowOffset
                = GameDraw.drawListScrollbar(g, state,
                state.scrollRowOffset,
                screenWidth - 10,
                15 + GameDraw.lineHeight,
                5,
                screenCapacity * RichTextView.lineHeight,
                totalRows,
                screenCapacity);
    }

    /**
     * Own character sheet for action 33: four tabs of text chosen by listIndex, with menuIndex 0
     * switching tabs on up and down and 1 scrolling the text.
     */
    private static void drawCharacterInfo(Graphics g, GameState state) {
        switch (state.touchState) {
            case 0: {
                // Initialize character info panel
                CombatStats stats = GameState2.localRole.getStats();
                int contentY = 15
                        + GameDraw.lineHeight + RichTextView.lineHeight * 4 + 5;
                int contentHeight = screenHeight
                        - (15 + RichTextView.lineHeight * 4 + 5)
                        - GameDraw.lineHeight * 2;

                if (state.widget == null) {
                    state.widget = new RichTextView(30,
                            contentY + 5,
                            screenWidth - 40,
                            contentHeight - 10);
                } else {
                    state.widget.clearContents();
                }

                GameState.tooltipText = "";
                // listIndex picks one of four tabs and is wrapped to 0..3 further down. Each tab
                // starts with setText and continues with appendText.
                if (state.listIndex == 1) {
                    // Basic attributes tab
                    state.widget.setText("\u751f\u547d\u4e0a\u9650\uff1a" + GameState2.localRole.maxHp);
                    state.widget.appendText("\u9b54\u529b\u4e0a\u9650\uff1a" + GameState2.localRole.maxMp);
                    state.widget.appendText("\u7269\u7406\u653b\u51fb\uff1a" + stats.physAtk);
                    state.widget.appendText("\u7269\u7406\u9632\u5fa1\uff1a" + stats.physDef);
                    state.widget.appendText("\u9b54\u6cd5\u653b\u51fb\uff1a" + stats.magAtk);
                    state.widget.appendText("\u9b54\u6cd5\u9632\u5fa1\uff1a" + stats.magDef);
                    state.widget.appendText("\u91cd\u51fb\uff1a" + stats.crit);
                    state.widget.appendText("\u95ea\u907f\uff1a" + stats.dodge);
                    state.widget.appendText("\u97e7\u6027\uff1a" + stats.toughness);
                    state.widget.appendText("\u547d\u4e2d\uff1a" + stats.hit);
                } else if (state.listIndex == 2) {
                    // Elemental damage/resistance tab
                    state.widget.setText("\u706b\u4f24\uff1a" + stats.fireDmg
                            + "<\u5b9a\u4f4d" + state.widget.width / 2 + ">"
                            + "\u706b\u6297\uff1a" + stats.fireRes);
                    state.widget.appendText("\u571f\u4f24\uff1a" + stats.earthDmg
                            + "<\u5b9a\u4f4d" + state.widget.width / 2 + ">"
                            + "\u571f\u6297\uff1a" + stats.earthRes);
                    state.widget.appendText("\u98ce\u4f24\uff1a" + stats.windDmg
                            + "<\u5b9a\u4f4d" + state.widget.width / 2 + ">"
                            + "\u98ce\u6297\uff1a" + stats.windRes);
                    state.widget.appendText("\u6c34\u4f24\uff1a" + stats.waterDmg
                            + "<\u5b9a\u4f4d" + state.widget.width / 2 + ">"
                            + "\u6c34\u6297\uff1a" + stats.waterRes);
                    state.widget.appendText("\u96f7\u4f24\uff1a" + stats.thunderDmg
                            + "<\u5b9a\u4f4d" + state.widget.width / 2 + ">"
                            + "\u96f7\u6297\uff1a" + stats.thunderRes);
                    state.widget.appendText("\u5149\u4f24\uff1a" + stats.lightDmg
                            + "<\u5b9a\u4f4d" + state.widget.width / 2 + ">"
                            + "\u5149\u6297\uff1a" + stats.lightRes);
                    state.widget.appendText("\u6697\u4f24\uff1a" + stats.darkDmg
                            + "<\u5b9a\u4f4d" + state.widget.width / 2 + ">"
                            + "\u6697\u6297\uff1a" + stats.darkRes);
                    state.widget.appendText("\u7cbe\u795e\u4f24\uff1a" + stats.spiritDmg
                            + "<\u5b9a\u4f4d" + state.widget.width / 2 + ">"
                            + "\u7cbe\u795e\u6297\uff1a" + stats.spiritRes);
                } else if (state.listIndex == 3) {
                    // Racial vulnerability/resistance tab
                    state.widget.setText("\u4eba\u578b\u6613\u4f24\uff1a"
                            + String.valueOf(stats.humanWeak / 100)
                            + (stats.humanWeak % 100 < 10 ? ".0" : ".")
                            + String.valueOf(stats.humanWeak % 100) + "%");
                    state.widget.appendText("\u4ea1\u7075\u6613\u4f24\uff1a"
                            + String.valueOf(stats.undeadWeak / 100)
                            + (stats.undeadWeak % 100 < 10 ? ".0" : ".")
                            + String.valueOf(stats.undeadWeak % 100) + "%");
                    state.widget.appendText("\u91ce\u517d\u6613\u4f24\uff1a"
                            + String.valueOf(stats.beastWeak / 100)
                            + (stats.beastWeak % 100 < 10 ? ".0" : ".")
                            + String.valueOf(stats.beastWeak % 100) + "%");
                    state.widget.appendText("\u690d\u7269\u6613\u4f24\uff1a"
                            + String.valueOf(stats.plantWeak / 100)
                            + (stats.plantWeak % 100 < 10 ? ".0" : ".")
                            + String.valueOf(stats.plantWeak % 100) + "%");
                    state.widget.appendText("\u4eba\u578b\u514d\u4f24\uff1a"
                            + String.valueOf(stats.humanRes / 100)
                            + (stats.humanRes % 100 < 10 ? ".0" : ".")
                            + String.valueOf(stats.humanRes % 100) + "%");
                    state.widget.appendText("\u4ea1\u7075\u514d\u4f24\uff1a"
                            + String.valueOf(stats.undeadRes / 100)
                            + (stats.undeadRes % 100 < 10 ? ".0" : ".")
                            + String.valueOf(stats.undeadRes % 100) + "%");
                    state.widget.appendText("\u91ce\u517d\u514d\u4f24\uff1a"
                            + String.valueOf(stats.beastRes / 100)
                            + (stats.beastRes % 100 < 10 ? ".0" : ".")
                            + String.valueOf(stats.beastRes % 100) + "%");
                    state.widget.appendText("\u690d\u7269\u514d\u4f24\uff1a"
                            + String.valueOf(stats.plantRes / 100)
                            + (stats.plantRes % 100 < 10 ? ".0" : ".")
                            + String.valueOf(stats.plantRes % 100) + "%");
                } else if (state.listIndex == 0) {
                    // Social attributes tab (class names, level, etc.)
                    String[] classNames = new String[]{
                            "\u6218\u58eb", // Warrior
                            "\u6cd5\u5e08", // Mage
                            "\u9a91\u58eb", // Knight
                            "\u523a\u5ba2", // Assassin
                            "\u65a9\u9b54\u8005", // Demonslayer
                            "\u89d2\u6597\u8005", // Gladiator
                            "\u7834\u574f\u8005", // Destroyer
                            "\u64cd\u63a7\u8005", // Controller
                            "\u6551\u8d4e\u8005", // Savior
                            "\u5b88\u62a4\u8005", // Guardian
                            "\u88ad\u51fb\u8005", // Assailant
                            "\u6e38\u8361\u8005"};  // Wanderer

                    state.widget.setText("\u6635\u79f0\uff1a" + GameState2.localRole.displayName);
                    state.widget.appendText("\u7b49\u7ea7\uff1a" + GameState2.localRole.grade);
                    if (GameState2.localRole.job >= 0) {
                        state.widget.appendText("\u804c\u4e1a\uff1a"
                                + classNames[GameState2.localRole.job]);
                    }
                    state.widget.appendText("\u91d1\u94b1\uff1a" + Role.money);
                    state.widget.appendText("\u7ed1\u5b9a\u91d1\u5e01\uff1a" + Role.boundGold);
                    state.widget.appendText("\u6d41\u901a\u91d1\u5e01\uff1a" + Role.tradableGold);
                    state.widget.appendText("\u4e8b\u8ff9\u70b9\u6570\uff1a" + GameState2.localRole.deedPoints);
                    state.widget.appendText("\u8f6c\u751f\uff1a" + GameState2.localRole.rebirths);
                    state.widget.appendText("\u79f0\u53f7\uff1a" + GameState2.localRole.subtitle);
                    state.widget.appendText("\u5584\u6076\u503c\uff1a" + Role.morality);
                    state.widget.appendText("\u5f53\u524d\u7ecf\u9a8c\uff1a" + Role.experience);
                    state.widget.appendText("\u6240\u9700\u7ecf\u9a8c\uff1a" + Role.experienceNeeded);

                    state.widget.appendText("\u516c\u4f1a\uff1a" + GameState2.localRole.guildName);
                    state.widget.appendText("\u8363\u8a89\uff1a" + Role.honour);
                    state.widget.appendText("\u914d\u5076\uff1a" + Role.spouseName);
                    state.widget.appendText("\u5e08\u5085\uff1a" + Role.masterName);
                }

                // Summary lines
                String[] statusTexts = new String[]{
                        "HP:" + GameState2.localRole.currentHp + "/" + GameState2.localRole.maxHp,
                        "MP:" + GameState2.localRole.currentMp + "/" + GameState2.localRole.maxMp,
                        "\u5f53\u524d\u7ecf\u9a8c\uff1a" + Role.experience,
                        "\u6700\u5927\u7ecf\u9a8c\uff1a" + Role.experienceNeeded
                };

                // Create panel: [0] = tab names array, [1] = Role.localPlayerState, [2] = status texts
                state.data = new Object[]{
                        new String[]{"\u793e\u4f1a\u5c5e\u6027", "\u57fa\u7840\u5c5e\u6027",
                                "\u5143\u7d20\u5c5e\u6027", "\u602a\u7269\u6218\u6597"},
                        Role.localPlayerState,
                        statusTexts
                };

                state.touchState = 1;
            }
            // Fall through to state 1 (input handling + rendering)
            case 1: {
                Object[] panel = (Object[]) state.data;
                String[] statusTexts = (String[]) panel[2];

                switch (state.pendingButton) {
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (state.activeList == 0) {
                            if (state.menuIndex == 1) {
                                state.widget.selectPrevious();
                                break;
                            }
                            // Changing tab reruns state 0 next frame to rebuild the text.
                            state.listIndex = state.listIndex - 1;
                            state.touchState = 0;
                        }
                        break;

                    case -3:
                    case Canvas.KEY_NUM4:
                        if (state.activeList == 0) {
                            state.menuIndex = state.menuIndex - 1;
                        }
                        break;

                    case -2:
                    case Canvas.KEY_NUM8:
                        if (state.activeList == 0) {
                            if (state.menuIndex == 1) {
                                state.widget.selectNext();
                                break;
                            }
                            state.listIndex = state.listIndex + 1;
                            state.touchState = 0;
                        }
                        break;

                    case -7:
                        pop();
                        return;

                    case -4:
                    case Canvas.KEY_NUM6:
                        if (state.activeList == 0) {
                            state.menuIndex = state.menuIndex + 1;
                        }
                        break;
                }

                // menuIndex wraps over two and listIndex over the four tabs, so up from tab 0 goes
                // to tab 3.
                state.menuIndex = GameDraw.wrapIndex(state.menuIndex, 2);
                state.listIndex = GameDraw.wrapIndex(state.listIndex, 4);

                // Render
                GameScreens.paintPetDetail(g, state, statusTexts);
                break;
            }
        }
    }

    private static void drawSynthesis(Graphics g, GameState state,
            int x, int y, int width) {
        // items[0] is the product. items[1..] are the materials, each with its required amount in
        // count.
        SaveRecord record = (SaveRecord) state.data;
        // Fire or confirm asks to craft once, posting event 59 with the recipe code and 1.
        switch (state.pendingButton) {
            case KEY_FIRE:
            case Canvas.KEY_NUM5:
            case -6:
                GameState2.postEvent(
                        new int[]{
                            record.code,
                            1
                        },
                        59);
                break;

            case -7:
                pop();
                return;
        }

        state.buttonLabels[1] = "\u5408\u6210";
        GameState.drawConfirmBox(g, state, 0, 0,
                screenWidth, screenHeight, true);

        // contentBottom is the height left under the header and the soft-key strip.
        int contentBottom = screenHeight - 15
                - GameDraw.lineHeight * 2;
        // The product slot is at least 30 high and grows to GameDraw.lineHeight if that is taller.
        int slotHeight = 30;
        if (30 < GameDraw.lineHeight) {
            slotHeight = GameDraw.lineHeight;
        }

        // Main item slot (top)
        GameState.drawTab(g, x + 4,
                y + GameDraw.lineHeight + 15,
                width - 10, slotHeight, 2);
        // Material area
        int matY = y + GameDraw.lineHeight + 45;
        GameState.drawTab(g, x + 4, matY,
                width - 10, contentBottom - slotHeight - 10, 2);

        // Main item slot
        g.drawImage(recImage, x + 10,
                y + GameDraw.lineHeight + 15
                        + (slotHeight - 24) / 2, 0);
        GameState.drawIcon(g, record.items[0].payload.icon,
                x + 13,
                y + GameDraw.lineHeight + 15
                        + (slotHeight - 24) / 2 + 3,
                null);
        g.setColor(65280);
        g.drawString(record.items[0].payload.name,
                x + 36,
                y + GameDraw.lineHeight + 15
                        + (slotHeight - GameDraw.fontHeight) / 2,
                0);

        // Material list
        int matAreaLeft = x + 8;
        int matAreaTop = y + GameDraw.lineHeight + slotHeight
                + 25;
        Envelope[] heldMaterials
                = new Envelope[record.items.length - 1];
        int numCols = 2;
        // Materials sit in two columns, each half the width less 20; rows are at least 34 high.
        int slotW = (GameDraw.screenWidth - 20) / numCols;
        int slotH = 34 > GameDraw.fontHeight
                ? 34 : GameDraw.fontHeight;

        for (int i = 1; i < record.items.length; i++) {
            // Find the held material in the inventory
            int inventoryIndex = Item.inventory
                    .indexOf(record.items[i].payload);
            // For a material not in the inventory, a new entry is used so drawValueRatio still has an
            // owned-amount source.
            if (inventoryIndex != -1) {
                heldMaterials[i - 1] = (Envelope) Item.inventory
                        .elementAt(inventoryIndex);
            } else {
                heldMaterials[i - 1] = new Envelope();
            }

            int col = (i - 1) % numCols;
            int row = (i - 1) / numCols;
            int slotX = matAreaLeft + slotW * col;
            int slotY = matAreaTop + slotH * row;

            g.drawImage(recImage, slotX, slotY, 0);
            // A material icon of 0 means the material has not been looked up yet: it is fetched by
            // id and kept once it has an icon.
            if (record.items[i].payload.icon == 0) {
                Item material = Item.getById(
                        record.items[i].payload.itemId);
                GameState.drawIcon(g, material.icon,
                        slotX + 3, slotY + 3,
                        null);
                if (material.icon != 0) {
                    record.items[i].payload = material;
                }
            } else {
                GameState.drawIcon(g,
                        record.items[i].payload.icon,
                        slotX + 3, slotY + 3,
                        null);
            }

            // Name
            boolean fitsInSlot = (record.items.length % 2 == 0)
                    && (i == record.items.length - 1)
                    || 24 + GameDraw.font.stringWidth(
                    record.items[i].payload.name)
                    + 2 <= slotW;
            // The name is drawn plainly when it fits beside the icon, or when it is the last of an
            // odd number of materials and so sits alone on its row; otherwise it scrolls.
            if (fitsInSlot) {
                // Single line
                g.setColor(7031905);
                g.drawString(
                        record.items[i].payload.name,
                        slotX + 24 + 2,
                        slotY + (24 - GameDraw.fontHeight) / 2,
                        0);
            } else {
                // Name too wide for the slot
                GameDraw.drawScrollingText(g,
                        record.items[i].payload.name,
                        slotX + 24 + 2,
                        slotY + (24 - GameDraw.fontHeight) / 2,
                        slotW - 24 - 2,
                        GameDraw.fontHeight,
                        7031905, GameState2.blinkCounter);
            }

            // Owned and required amounts
            GameDraw.drawValueRatio(g, slotX + 2,
                    slotY + 24 + 4,
                    heldMaterials[i - 1].count,
                    record.items[i].count, 7031905, false);
        }
    }
}
