import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title menu and server list screens; each handler runs once per pass, with state.touchState
 * selecting setup (0) or input-and-draw (1).
 */
public final class ScreenPainter extends ActionPanel
{
    /**
     * Row of menuLabels shown on the title menu, recomputed every pass from whether
     * Role.targetName is set.
     */
    public static byte craftMode = 0;
    /**
     * Both rows must stay the same length, because key navigation bounds selectedIndex by row 0
     * whatever craftMode is.
     */
    public static final String[][] menuLabels = new String[][] 
	{ 
		{"游客注册", "登陆游戏", "联网设置", "官方网站", "退出游戏"},
		{"快速进入", "登陆游戏", "联网设置", "官方网站", "退出游戏"} 
	};
    public static ScreenSlot[] screenSlots = new ScreenSlot[3];

	/**
	 * State 0 clears all session data and loads the title art once, then moves to state 1, which
	 * handles keys and touch and redraws every pass.
	 */
	private static void handleHomeScreen(Graphics graphics, GameState state)
    {
        switch (state.touchState)
        {
            case 0:
            {
                // Everything from the last session is dropped here so a new login starts from
                // empty lists, caches and panels.
                GameMap.overlayImage = null;

                PlayerState aactor = Role.localPlayerState;
				aactor.hovered = false;
                aactor.stage = 0;
				GameDraw.pendingText = "";
				GameState2.focusedState.hovered = -1;

				Role.cache.clear();
				Role.lookupTable.clear();
				Item.equipped.removeAllElements();
				Item.inventory.removeAllElements();
				Item.warehouse.removeAllElements();
				Actors.spriteBuffer.removeAllElements();
                ServerConnection2.pendingCommand = -1;

				GameMap.active = true;
				GameState2.menuDirty = false;
				// Protocol.flags needs at least 8 entries: slot 0 is set and slots 1 to 7 are
				// cleared.
				Protocol.flags[0] = 1;
				for (int index = 0; index < 7; index++)
				{
					Protocol.flags[index + 1] = 0;
				}

                // A running loading task is stopped before its reference is dropped.
                if (GameState2.loadingTask != null)
                {
                    GameState2.loadingTask.shutdown();
                    GameState2.loadingTask = null;
                }

                // The flag is cleared before unloading, so a nonzero state never outlives the
                // unloaded map.
                if (GameState2.mapLoadState != 0)
                {
                    GameState2.mapLoadState = 0;
                    GameState2.mapView.unload();
                }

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

                GameState2.lastTickTime = 0L;
                GameState2.frameStartTime = 0L;

                GameState2.chatLog.removeAllElements();
                GameState2.messages.removeAllElements();
                GameState2.friends.removeAllElements();
                GameState2.serverList.removeAllElements();
                GameState2.guilds.removeAllElements();
                GameState2.mails.removeAllElements();
                GameState2.tasks.removeAllElements();
                GameState2.skills.removeAllElements();
                GameState2.buffs.removeAllElements();
                GameState2.quests.removeAllElements();
                GameState2.shops.removeAllElements();
                GameState2.bags.removeAllElements();
                GameState2.rewards.removeAllElements();
                GameState2.trades.removeAllElements();
                GameState2.teams.removeAllElements();
                GameState2.pets.removeAllElements();
                GameState2.auctions.removeAllElements();
                GameState2.records.removeAllElements();
                GameState2.orders.removeAllElements();
                GameState2.ranks.removeAllElements();
                GameState2.titles.removeAllElements();
                GameState2.notices.removeAllElements();
                GameState2.invites.removeAllElements();
                GameState2.gifts.removeAllElements();
                GameState2.history.removeAllElements();

				GameState2.imageMap.clear();
				GameState2.layoutCache.clear();
				GameState2.iconCache.clear();

                GameState2.logs.removeAllElements();
                GameState2.dialogs.removeAllElements();

                GameState2.cacheTable.clear();
                Navigation.currentPath = null;
                Actors.previousActors.removeAllElements();
                Actors.pendingActors.removeAllElements();
                Actors.actors.removeAllElements();
                Actors.visibleActors.removeAllElements();
                Actors.needsRebuild = true;

                // Fresh unread flags, one per chat panel slot.
                GameDraw.panelUnread = new boolean[7];
                for (int index_5 = 0; index_5 < GameDraw.chatPanels.length; index_5++)
                {
					GameDraw.chatPanels[index_5].clearContents();
                }
				GameDraw.systemChatPanel.clearContents();
				GameState2.notePanel.clearContents();

				GameDraw.resourceLoadingDisabled = false;

				GameState2.loadRecord(5);
				GameState2.loadRecord(6);

				// title screen pieces; which ones are needed depends on the screen size
				imageTable.put("center",GameDraw.loadImage("/title/6.h"));
				imageTable.put("liujin", GameDraw.loadImage("/title/company.h"));
				imageTable.put("wordback", GameDraw.loadImage("/title/back.h"));
				imageTable.put("arrow",GameDraw.loadImage("/title/arrow.h"));
				imageTable.put("online",GameDraw.loadImage("/title/online.h"));
				
				// Each image is loaded only for the sizes that draw it; any size test added to the
				// drawing below needs a matching load here.
				if( height > 220)		
					imageTable.put("centerAdd",GameDraw.loadImage("/title/9.h"));
				
				if( width >= 220 )		
				{
					imageTable.put("leftR",GameDraw.loadImage("/title/5.h"));
					imageTable.put("rightL",GameDraw.loadImage("/title/7.h"));
				}
				
				if( height <= 240 ) {
					imageTable.put("nameS",GameDraw.loadImage("/title/smallName.h"));
					imageTable.put("subSname",GameDraw.loadImage("/title/subSname.h"));
				}
				if(height > 240 ) {
					imageTable.put("nameB",GameDraw.loadImage("/title/bigName.h"));
					imageTable.put("subBname",GameDraw.loadImage("/title/subBname.h"));
					imageTable.put("top",GameDraw.loadImage("/title/2.h"));
					imageTable.put("botton",GameDraw.loadImage("/title/11.h"));
				}
				if( width > 240)		{
					imageTable.put("leftL",GameDraw.loadImage("/title/4.h"));
					imageTable.put("rightR",GameDraw.loadImage("/title/8.h"));
				}
				if(width >= 320 && height >= 320)	{
					imageTable.put("leftT",GameDraw.loadImage("/title/1.h"));
					imageTable.put("rightT",GameDraw.loadImage("/title/3.h"));
					imageTable.put("leftB",GameDraw.loadImage("/title/10.h"));
					imageTable.put("rightB",GameDraw.loadImage("/title/12.h"));
				}

                // Moving to state 1 keeps this setup from running again until touchState is reset
                // to 0.
                state.touchState = 1;
                return;
            }
            case 1:
            {
                switch (state.pendingButton)
                {
                    // -6, -5 and 53 (KEY_NUM5) confirm the selected menu entry.
                    case -6:
                    case -5:
					case 53:
                        // Entry 0 opens dialog 6 when there is no target name, logs in again with
                        // the last server when one is stored, and otherwise opens dialog 2.
                        if (state.selectedIndex == 0)
                        {
                            if (Role.targetName.length() == 0)
                            {
                                openDialog(null, 6);
                                currentDialog.mode = 0;
                                break;
                            }
                            else if (GameState2.lastLogin[0].length() > 0)
							{
								GameState2.selectedServer = GameState2.lastLogin;
								if (GameState2.lastLogin[0].length() == 0)
								{
									openDialog(null, 7);
									break;
								}	
								CommandMessage msg = new CommandMessage();
								msg.args = new String[]{
									userName,
									password
								};
								// Only one connection is kept; the old one is shut down before it
								// is replaced.
								if (GameState2.connection != null)
								{
									GameState2.connection.shutdown();
								}
								GameState2.connection = new ServerConnection(msg, GameState2.saveVersion,new LruCache(), new Hashtable(4), GameState2.serverUrls);
								GameState2.connection.sendIfNotPending(msg, 9);
								break;
							}
							else 
							{
								openDialog(null, 2);
								currentDialog.mode = 1;
								break;
							}
                        }
                        else
						{
							// Other entries open dialog 1 + index, e.g. entry 2 opens dialog 3,
							// and this pass ends without drawing.
							openDialog(null, 1 + state.selectedIndex);
							return;
                        }
                    // KEY_NUM6 and KEY_NUM8 step forward, clamped to the last entry.
                    case -2:
					case -4:
					case 54:
					case 56:
                        if (state.selectedIndex < menuLabels[0].length-1)
                        {
                            state.selectedIndex++;
                        }
                        
						break;
                    // KEY_NUM2 and KEY_NUM4 step back, clamped at 0.
                    case -1:
					case -3:
					case 50:
					case 52:
                        if (state.selectedIndex > 0)
                        {
                            state.selectedIndex--;
                        }

                        break;
                }

                ServerConnection2.pendingCommand = -1;
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, width, height);            
				
				// extSize moves the title names up or down; extSize2 lifts the menu bar off the
				// bottom. Height 220 gives -10 and 10, height 240 gives 0 and 20, taller screens
				// -50 and 20.
				int extSize = -50;
				int extSize2 = 20;
				
				if(height <= 220) {
					extSize = -10;
					extSize2 = 10;
				}
				else if ( height > 220 && height <=240){
					extSize = 0;
				}
                     
				// Centres a 176 by 220 area; on 240 by 320, loX = (240-176)/2 = 32, and loY
				// becomes the height of "top".
				int loX = (width - 176) / 2;
				int loY = (height - 220)/2;
				if( height == 240) {
					loY = 0;
				}
				if( height == 320) {
					loY = ((Image)imageTable.get("top")).getHeight();
					
				}
				
				if(width == 320 )
					loX = ((Image)imageTable.get("leftR")).getWidth() + ((Image)imageTable.get("leftL")).getWidth();
				
				// loH is the bottom edge the menu bar and company image are placed against.
				int loH = height;
				if(height >= 320)
					loH = loY + ((Image)imageTable.get("leftR")).getHeight() + ((Image)imageTable.get("botton")).getHeight();
				
				graphics.drawImage((Image) imageTable.get("center"), loX, loY, 0);
				if(height <= 240) {
					graphics.drawImage((Image) imageTable.get("nameS"),(width - ((Image) imageTable.get("nameS")).getWidth()) / 2, loY + extSize,  0);
					graphics.drawImage((Image) imageTable.get("online"),width/2+20,loY + extSize + ((Image) imageTable.get("nameS")).getHeight()-20,  0);
					graphics.drawImage((Image) imageTable.get("subSname"),(width - ((Image) imageTable.get("subSname")).getWidth()) / 2,loY + extSize + ((Image) imageTable.get("nameS")).getHeight() - 10,  0);
				
				}
				if(height >= 240)
					graphics.drawImage((Image) imageTable.get("centerAdd"),loX, loY + ((Image) imageTable.get("center")).getHeight(),  0);
				
				if(width > 176) {
					graphics.drawImage((Image) imageTable.get("leftR"),loX-((Image) imageTable.get("leftR")).getWidth(), loY,  0);
					graphics.drawImage((Image) imageTable.get("rightL"),loX+((Image) imageTable.get("center")).getWidth(), loY,  0);
				}
				
				if(height > 240) {
					graphics.drawImage((Image) imageTable.get("top"),loX-((Image) imageTable.get("leftR")).getWidth(), loY-((Image) imageTable.get("top")).getHeight(),  0);
					graphics.drawImage((Image) imageTable.get("botton"),loX-((Image) imageTable.get("leftR")).getWidth(), loY+((Image) imageTable.get("leftR")).getHeight(),  0);
				}
				if(width > 240) {
					graphics.drawImage((Image) imageTable.get("leftL"),loX-((Image) imageTable.get("leftR")).getWidth()-((Image) imageTable.get("leftL")).getWidth(), loY,  0);
					graphics.drawImage((Image) imageTable.get("rightR"),loX+((Image) imageTable.get("center")).getWidth() + ((Image) imageTable.get("leftR")).getWidth(), loY,  0);
				}
				
				if(width >= 320 && height >= 320) {
					graphics.drawImage((Image) imageTable.get("leftT"),loX-((Image) imageTable.get("leftR")).getWidth()-((Image) imageTable.get("leftL")).getWidth(), loY - ((Image) imageTable.get("leftT")).getHeight(),  0);
					graphics.drawImage((Image) imageTable.get("rightT"),loX+ ((Image) imageTable.get("center")).getWidth()+((Image) imageTable.get("leftR")).getWidth(), loY-((Image) imageTable.get("rightT")).getHeight(),  0);
					graphics.drawImage((Image) imageTable.get("leftB"),loX-((Image) imageTable.get("leftR")).getWidth()-((Image) imageTable.get("leftL")).getWidth(), loY + ((Image) imageTable.get("leftR")).getHeight(),  0);
					graphics.drawImage((Image) imageTable.get("rightB"),loX+ ((Image) imageTable.get("center")).getWidth()+((Image) imageTable.get("leftR")).getWidth(), loY + ((Image) imageTable.get("leftR")).getHeight(),  0);
				}
				if(height > 240 ) {
					graphics.drawImage((Image) imageTable.get("nameB"),(width - ((Image) imageTable.get("nameB")).getWidth()) / 2, loY+ extSize,  0);
					graphics.drawImage((Image) imageTable.get("online"),width/2+30,loY + extSize+ ((Image) imageTable.get("nameB")).getHeight()-35,  0);
					graphics.drawImage((Image) imageTable.get("subBname"),(width - ((Image) imageTable.get("subBname")).getWidth()) / 2,loY + extSize + ((Image) imageTable.get("nameB")).getHeight()-10,  0);
				}
				

				graphics.drawImage((Image) imageTable.get("wordback"),(width - ((Image) imageTable.get("wordback")).getWidth()) / 2,loH - ((Image) imageTable.get("wordback")).getHeight()-extSize2, 0);
				graphics.drawImage((Image) imageTable.get("liujin"),(width - ((Image) imageTable.get("liujin")).getWidth()) / 2,loH - ((Image) imageTable.get("liujin")).getHeight(),  0);
				int arrowWidth = ((Image) imageTable.get("arrow")).getWidth();
				// left arrow is the right arrow drawn transformed
				GameDraw.drawTransformedImage(graphics,(Image) imageTable.get("arrow"), (width - ((Image) imageTable.get("wordback")).getWidth()) / 2 - ((Image) imageTable.get("arrow")).getWidth(), loH -((Image) imageTable.get("wordback")).getHeight()-extSize2+5, 0, 0, arrowWidth, ((Image) imageTable.get("arrow")).getHeight(), 4);
				graphics.drawImage((Image) imageTable.get("arrow"),(width + ((Image) imageTable.get("wordback")).getWidth()) / 2,loH -((Image) imageTable.get("wordback")).getHeight()-extSize2+5,  0);

                // Row 1 is used once a target name exists.
                craftMode = Role.targetName.length() > 0 ? (byte)1:(byte)0;
                // Touch arrows below change selectedIndex without bounds; this call brings it back
                // to the row length on the next pass.
                state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, menuLabels[craftMode].length);
                // The label is centred vertically in the bar: bar top + (bar height - font height)
                // / 2 + 1.
                GameDraw.drawOutlinedString(graphics, menuLabels[craftMode][state.selectedIndex], width / 2, loH -((Image) imageTable.get("wordback")).getHeight()-extSize2 + (((Image) imageTable.get("wordback")).getHeight() - GameDraw.fontHeight) / 2 + 1, Graphics.HCENTER | Graphics.TOP, 0xD612D4, 0x052BA7);

                // A tap (touchEvent 2) on the bar, 30 px in from each end, is fed back as key -5
                // to confirm.
                if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, (width - ((Image) imageTable.get("wordback")).getWidth()) / 2+30, loH -((Image) imageTable.get("wordback")).getHeight() - extSize2, ((Image) imageTable.get("wordback")).getWidth() - 60, ((Image) imageTable.get("wordback")).getHeight())
                    && state.touchEvent == 2)
                {
                    state.touchEvent = 0;
                    Tribe.canvas.keyPressed(-5);
                }

                // A press (touchEvent 1) on the strip left of the bar, reaching 20 px into it,
                // steps back; touchEvent is reset so one press moves one entry.
                if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, 0, loH -((Image) imageTable.get("wordback")).getHeight() - extSize2, (width - ((Image) imageTable.get("wordback")).getWidth())/2 + 20, ((Image) imageTable.get("wordback")).getHeight()))
                {
                    if (state.touchEvent == 1)
                    {
                        state.touchEvent = 0;
                        state.selectedIndex--;
                    }
                }
                else if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, (width + ((Image) imageTable.get("wordback")).getWidth())/2, loH -((Image) imageTable.get("wordback")).getHeight() - extSize2, (width - ((Image) imageTable.get("wordback")).getWidth())/2 + 20, ((Image) imageTable.get("wordback")).getHeight()))
                {
                    if (state.touchEvent == 1)
                    {
                        state.touchEvent = 0;
                        state.selectedIndex++;
                    }
                }

                // The key is consumed so it is not handled again next pass.
                state.pendingButton = 0;
				return;
            }
        }
    }

	/**
	 * Rows in state.data line up with widget entries: the last login first when stored, then each
	 * server; the final refresh entry has no row.
	 */
	private static void handleServerList(Graphics graphics, GameState state)
    {
        switch (state.touchState)
        {
            case 0:
            {
                state.buttonLabels[0] = "选择服务器";

                if (state.widget == null) {
					// Created once and reused; later entries only clear its contents.
					state.widget = new RichTextView(10,GameDraw.lineHeight + 15, width - 20, height - GameDraw.lineHeight*2 - 25);
				}
				else {
					state.widget.clearContents();
				}
                state.selectedIndex = 0;
				state.widget.reset();
                Vector vector = new Vector();

                if (!GameState2.lastLogin[0].equals("")) {
					String fieldStr = "上次登录" + GameState2.lastLogin[0];
					if(GameDraw.font.stringWidth(fieldStr) > state.widget.height ) {
						// Long names are cut to their first six characters.
						fieldStr = "上次登录" + GameState2.lastLogin[0].substring(0, 6);
					}
					state.widget.setCaption(fieldStr);
					vector.addElement(GameState2.lastLogin);
				}

                for (int index = 0; index < GameState2.serverList.size(); index++)
                {
                    String[] array = (String[])GameState2.serverList.elementAt(index);
                    state.widget.setTitle(array[0]);
                    vector.addElement(array);
                }

				// Selecting this entry gives an index equal to the row count, which takes the
				// refresh branch below.
				state.widget.setTitle("刷新服务器列表");

                state.data = vector;
                state.touchState = 1;
                break;
            }
            case 1: break;
            default:
                return;
        }

        // State 1 falls through to here; any other state returns without drawing.
        Vector vector3 = (Vector)state.data;
        int size = vector3.size();
        switch (state.pendingButton)
        {
            // Leaving stops any loading task first.
            case -7:
				if(GameState2.loadingTask != null)
				{
					GameState2.loadingTask.shutdown();
					GameState2.loadingTask = null;
				}
				exitScreen();
				return;
            case -6:
			case -5:
			case 53:
                state.selectedIndex = state.widget.selectedIndex;
                // A selection past the last row is the refresh entry, and an empty list always
                // goes to refresh.
                if(size > 0 && size > state.selectedIndex) 
				{
						// A server row holds the name at 0, the default URL at 1, and host, port
						// and path at 2 to 4, so it needs at least 5 entries.
						GameState2.selectedServer = (String[])vector3.elementAt(state.selectedIndex);
						ServerConnection.defaultUrl = GameState2.selectedServer[1];
						HttpRequest.serverHost = GameState2.selectedServer[2];
						HttpRequest.serverPort = GameState2.selectedServer[3];
						HttpRequest.serverPath = GameState2.selectedServer[4];
						
					if( state.action == 7)
						{				   
							if(GameState2.loadingTask != null)
							{
								GameState2.loadingTask.shutdown();
								GameState2.loadingTask = null;
							}
							// Versions below 3 start a ServerThread and block the caller for 5
							// seconds before the task is built.
							if(GameState2.saveVersion < 3) {
								new ServerThread(GameState2.saveVersion).start();
								Thread.yield();
								try {
									Thread.sleep(5000);
								} catch (Exception ignored) {
							} 
							}
						// Version 1 uses command 13, other versions below 10 command 12, versions
						// 10, 11 and 14 an HttpRequest, and the rest a ServerConnection with the
						// version.
						GameState2.loadingTask = (GameState2.saveVersion == 1) ? new ServerConnection(GameState2.connectArgs, 13) : (GameState2.saveVersion < 10) ? new ServerConnection(GameState2.connectArgs, 12) : (GameState2.saveVersion <= 11 || GameState2.saveVersion == 14)?new HttpRequest(GameState2.connectArgs, GameState2.saveVersion):new ServerConnection(GameState2.connectArgs, GameState2.saveVersion);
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
								openDialog(null, 6);
							}
							else
							{
								// Without payment the phone number is checked and sent with
								// command 10.
								GameState2.focusedState.stepCount = 0;
								
								String phoneNum = "14111111111";
								if(GameState2.firstReceipt)
								{// local phonenumber
									phoneNum = phoneNumber;
								}
								// 11 digits, starting with 1 and a second digit of at least 2
								if(phoneNum.length() == 11 && Integer.parseInt(phoneNum.substring(0,1),10) == 1 && Integer.parseInt(phoneNum.substring(0,2),10) >= 12)
								{
									CommandMessage msg = new CommandMessage();
									msg.args = new String[]{
										userName,
										password,
										phoneNum
									};
									
									if(GameState2.connection != null)
									{
										GameState2.connection.shutdown();
									}
									
									GameState2.connection = new ServerConnection(msg,GameState2.saveVersion,new LruCache(), new Hashtable(4), GameState2.serverUrls);
									GameState2.connection.sendIfNotPending(msg, 10);
								}
								else
								{
									// A number that fails the check sends nothing and shows a
									// message.
									GameState2.addDialog(-1, 1, "请输入正确的手机号码！", -1);
								}						
							}
						}
                    break;
                }   
				else
                {             
					if(GameState2.connection != null)
                    {
                        GameState2.connection.shutdown();
                    }
              
					// Refresh replaces the connection and asks for the list again with command
					// 150.
					GameState2.connection = new ServerConnection(GameState2.connectArgs, GameState2.saveVersion, new LruCache(), new Hashtable(4), GameState2.serverUrls);
					GameState2.connection.sendIfNotPending(GameState2.connectArgs,150);
					break;
                }
			// KEY_NUM8 and KEY_NUM2 move the widget selection; it is copied to state.selectedIndex
			// only on confirm.
			case -2:
			case 56:
                state.widget.selectNext();
				break;
			case -1:
			case 50:
                state.widget.selectPrevious();
				break;
        }       
		// Cleared on every path except leaving the screen.
		state.pendingButton = 0;
        drawScrollPanel(graphics, state, 0, 0, width, height);
        paintWidget(graphics, state, state.widget, false);
    }

}
