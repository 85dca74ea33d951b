import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScreenPainter extends ActionPanel {

	private static void drawSystemMenuItems(Graphics graphics, GameState lg) {

		switch (lg.touchState) {
		// Builds the pet detail once and stores it in lg.data as {null, player, lines}; case 1
		// reads lines from index 2.
		case 0:
			int h = (15 + RichTextView.lineHeight * 4);
			int y = GameDraw.lineHeight * 2 + h + 5;
			int h2 = 15 + RichTextView.lineHeight * 4 + 5;
			h = screenHeight - h2 - GameDraw.lineHeight * 3;
			h -= 10;
			y += 5;
			if (lg.widget == null) {
				lg.widget = new RichTextView(10, y, screenWidth - 20, h);
			} else {
				lg.widget.clearContents();
			}
			PlayerState player;
			String pets[];
			tooltipText = "";
			Item item;
			item = (Item) selectedItem;
			player = new PlayerState();
			player.kind = 1;
			player.cooldownShort = item.level;
			// item.state indexes this table directly, so it must stay within 0..8.
			String state[] = { "死亡", "武化", "铠化", "召唤", "待命", "标价", "放生",
					"改名", "重伤" };
			// Line order is name, HP, experience, status; paintPetDetail receives them in this
			// order.
			pets = new String[4];
			StringBuffer sb = new StringBuffer();
			sb.append("HP：").append(item.exp).append('/').append(item.hp);
			pets[1] = sb.toString();

			sb = new StringBuffer();
			sb.append("经验：").append(item.mp).append('/').append(item.value);
			pets[2] = sb.toString();

			sb = new StringBuffer();
			sb.append("状态：").append(state[item.state]);
			pets[3] = sb.toString();

			pets[0] = item.name;

			lg.data = new Object[] { null, player, pets };
			lg.touchState = 1;
		// Case 0 has no break, so the first frame builds the data and then runs straight into the
		// key handling and painting below.
		case 1:
			Object objs[] = (Object[]) lg.data;
			pets = (String[]) objs[2];
			int n = 3;
			// Grid columns from the screen width: a 240-pixel screen gives (240 - 25) / 24 = 8
			// columns.
			int cols = (ScreenPainter.screenWidth - 5 * 5) / 24;
			switch (lg.pendingButton) {
			case -1: // up
			case 50:
				// Moving up past the first grid row hands focus to the button row (activeList 1);
				// clampIndex below pulls the negative index back into range.
				if (lg.activeList == 0) {
					lg.selectedIndex -= cols;
					lg.scrollRowOffset = lg.selectedIndex / cols;
					if (lg.selectedIndex < 0) {
						lg.activeList = 1;
					}
				}
				break;
			case -2: // down
			case 56:
				if (lg.activeList == 0) {
					lg.selectedIndex += cols;
					lg.scrollRowOffset = lg.selectedIndex / cols;
				} else {
					// From the button row, down only returns focus to the grid, without moving the
					// grid selection.
					lg.activeList = 0;
				}
				break;
			case -3: // left
			case 52:
				if (lg.activeList == 0) {
					lg.selectedIndex--;
					lg.scrollRowOffset = lg.selectedIndex / cols;
				} else {
					lg.menuIndex--;
				}
				break;
			case -4: // right
			case 54:
				if (lg.activeList == 0) {
					lg.selectedIndex++;
					lg.scrollRowOffset = lg.selectedIndex / cols;
				} else {
					lg.menuIndex++;
				}
				break;
			case -5:
			case -6:
			case 53:
				if (lg.activeList == 0) {
					if (lg.selectedIndex >= Item.inventory.size()) {
						break;
					}
					if (lg.selectedIndex >= Item.inventory.size()) {
						break;
					}
					Envelope envelope = ((Envelope) Item.inventory.elementAt(lg.selectedIndex));
					// Chooses which list gets focus after the dialog: types 81 to 83 pick 2, types
					// 13, 19 and 20 pick 1, anything else picks 0.
					int next = 0;
					if (envelope != null) {
						if (envelope.payload.type >= 81 && envelope.payload.type <= 83) {
							next = 2;
						} else if (envelope.payload.type == 13
								|| envelope.payload.type == 19 || envelope.payload.type == 20) {
							next = 1;
						}
					}
					openDialog(envelope, 180);
					currentState.activeList = next;
					// Resetting touchState makes the detail rebuild from case 0 the next time this
					// screen is shown.
					currentState.touchState = 0;
				} else {
					item = (Item) selectedItem;
					if (Item.getById(item.petSlots[lg.menuIndex]) != null) {
						Envelope anItem = new Envelope();
						anItem.payload = Item.getById(item.petSlots[lg.menuIndex]);
						anItem.version = 1;
						openDialog(anItem, 221);
						currentState.activeList = 3;
						currentState.touchState = 0;
					}
				}
				break;
			case -7: /* Menu键 */
				// Event 47 is posted only while the event queue already holds something.
				if (GameState2.eventQueue.size() > 0) {
					item = (Item) selectedItem;
					GameState2.postEvent(new Integer(item.itemId), 47);
				}
				goBack();
				return;
			}
			// The button row has three entries, so menuIndex wraps over 0..2.
			lg.menuIndex = GameDraw.wrapIndex(lg.menuIndex, n);
			lg.selectedIndex = GameDraw.clampIndex(lg.selectedIndex, GameDraw.inventoryLimit);
			paintPetDetail(graphics, lg, pets);
			break;
		}
	}

	// 上下左右-4~-1
	private static void drawSystemMenu(Graphics g, GameState lg) {
		switch (lg.touchState) {
		// An unknown state is reset to 0 and draws nothing this frame; the menu is built on the
		// next call.
		default:
			lg.touchState = 0;
			break;

		// Falls through to case 1 so the menu is drawn on the same frame it is built.
		case 0:
			lg.active = false;
			String[] items = { "1.人物", "2.任务", "3.社交", "4.商城", "5.寻路",
					"6.充值", "7.设置", "8.地图", "9.邮件", "0.按键", "聊天", "交易",
					"帮助", "退出", "事迹" };
			// Parallel to items: actions[i] is the dialog opened by items[i].
			int[] actions = { 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 166 };
			lg.data = new Object[] { items, actions };
			lg.touchState = 1;

		case 1:
			int dx, dy, mx, my, cols, rws, n;
			Object[] objs = (Object[]) lg.data;
			items = (String[]) objs[0];
			actions = (int[]) objs[1];
			cols = 3;
			// Every cell takes the width of the first label plus 10 pixels, so the grid stays
			// even.
			n = GameDraw.font.stringWidth(items[0]) + 10;
			// Rows are rounded up: 15 items in 3 columns give 5 rows, and 16 would give 6.
			rws = items.length / cols + ((items.length % cols != 0) ? 1 : 0);
			dy = GameDraw.lineHeight * rws;
			dx = n * cols + 10;
			mx = (screenWidth - dx) / 2;
			my = (screenHeight - dy) / 2;

			switch (lg.pendingButton) {
			case -1: // up
				lg.listIndex--;
				break;
			case -2: // down
				lg.listIndex++;
				break;
			case -3: // left
				lg.menuIndex--;
				break;
			case -4: // right
				lg.menuIndex++;
				break;
			case -5:
			case -6:
				openDialog(null, actions[lg.selectedIndex]);
				break;
			case -7: /* Menu键 */
				goBack();
				return;
			// The '0' key opens actions[9], the "0." entry, not the tenth grid cell by position.
			case 48:
				openDialog(null, actions[9]);
				break;
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				// Keys '1' to '9' (codes 49 to 57) map to items 0 to 8.
				if (lg.pendingButton - 49 >= 0 && lg.pendingButton - 49 < items.length) {
					openDialog(null, actions[lg.pendingButton - 49]);
				}
				break;
			}
			lg.menuIndex = GameDraw.wrapIndex(lg.menuIndex, cols);
			lg.listIndex = GameDraw.wrapIndex(lg.listIndex, rws);
			lg.selectedIndex = lg.listIndex * cols + lg.menuIndex;
			// Wrapping by item count keeps a cell in a partly filled last row from pointing past
			// the arrays.
			lg.selectedIndex = GameDraw.wrapIndex(lg.selectedIndex, items.length);
			/* 绘制系统菜单 */
			lg.buttonLabels[0] = "系统菜单";
			paintTitledPanelEx(g, lg, mx, my - GameDraw.lineHeight - 10, dx, dy
					+ GameDraw.lineHeight + 15, true, 1);
			mx += (dx - n * 3) / 2; /* 居中显示 */
			g.setColor(0x5D3750); // 深色
			for (int i = 1; i < rws; i++) {
				drawHLines(g, mx, my + i * GameDraw.lineHeight, n * 3, n
						* 3 / 5);
			}
			for (int i = 1; i < cols; i++) {
				drawVLines(g, mx + i * n, my, dy, dy / 5);
			}
			g.setColor(0xCBB0B1); // 淡色
			g.fillRoundRect(mx + lg.menuIndex * n + 2, my + lg.listIndex
					* GameDraw.lineHeight + 2, n - 4, GameDraw.lineHeight - 4, 5, 5);
			/* 绘制文本 */
			g.setColor(0x5D3750); // 深色
			for (int y = 0; y < rws; y++) {
				for (int k = 0; k < cols; k++) {
					if (y * cols + k >= items.length) {
						break;
					}
					int x = mx + k * n + (n - GameDraw.font.stringWidth(items[y * cols + k])) / 2;
					int yfs = my + y * GameDraw.lineHeight + (GameDraw.lineHeight - GameDraw.fontHeight) / 2;
					/* 命中测试 */
					if (GameDraw.rectsIntersect(lg.touchX, lg.touchY, 1, 1, x, yfs, n, GameDraw.lineHeight)) {
						if (lg.touchEvent ==  1) {
							lg.listIndex = y;
							lg.menuIndex = k;
							lg.menuIndex = GameDraw.wrapIndex(lg.menuIndex, cols);
							lg.listIndex = GameDraw.wrapIndex(lg.listIndex, rws);
							lg.selectedIndex = lg.listIndex * cols
									+ lg.menuIndex;
							lg.touchEvent = 0;
						} else if (lg.touchEvent ==  2) {
							lg.touchEvent = 0;
							GameState2.pendingKeyCode = -5;
						}
					}
					g.drawString(items[y * cols + k], x, yfs, 0);
				}
			}
			/* 命中测试 */
			if (!GameDraw.rectsIntersect(lg.touchX, lg.touchY,
					1, 1, mx, my - GameDraw.lineHeight - 10, dx, dy + GameDraw.lineHeight + 15)) {
				// A touch release outside the whole panel closes the menu.
				if (lg.touchEvent == 2) {
					lg.touchEvent = 0;
					goBack();
				}
			}
			break;
		}
	}

	private static void drawRecordList(Graphics g, GameState lg) {
		PetCard card = (PetCard) lg.data;
		lg.buttonLabels[0] = card.displayName;
		int n = card.menuItems.size();
		switch (lg.pendingButton) {
		case -1: // up
		case 50:
			lg.selectedIndex--;
			lg.scrollRowOffset = lg.selectedIndex;
			break;
		case -2: // down
		case 56:
			lg.selectedIndex++;
			lg.scrollRowOffset = lg.selectedIndex;
			break;
		case -3: // left
		case 52:
			break;
		case -4: // right
		case 54:
			break;
		case -5:
		case -6:
		case 53:
			// The entries are refreshed before the action runs, so selectedIndex is applied to the
			// current entries.
			card.refreshItems();
			card.executeAction(lg.selectedIndex);
			break;
		case -7: /* Menu键 */
			goBack();
			// Runs after goBack, so the card's temporary cache is dropped as the screen closes.
			card.flushTempCache();
			return;
		}
		lg.selectedIndex = GameDraw.wrapIndex(lg.selectedIndex, n);
		lg.scrollRowOffset = GameDraw.wrapIndex(lg.scrollRowOffset, n);
		drawScrollPanel(g, lg, 0, 0, screenWidth, screenHeight);
		card.paintMenuItems(g, lg, 10, 15 + GameDraw.lineHeight);
	}

	// 上下左右-4~-1
	private static void drawTaskList(Graphics g, Vector quests, GameState lg) {
		int listcount;
		currentState.buttonLabels[0] = "任务";
		drawScrollPanel(g, lg, 0, 0, screenWidth, screenHeight);
		listcount = quests.size();
		// The task list (action 18) adds a "[检索...]" row at index 0, so quest i is drawn on row i
		// + 1.
		if (lg.action == 18) {
			listcount++;
		}
		int[] visible;
		int n = 0;
		// Number of rows that fit: screenHeight 320, lineHeight 20 and row height 25 give (295 -
		// 40) / 25 = 10.
		int count = ((GameDraw.screenHeight - 15 - 10) - GameDraw.lineHeight * 2)
				/ RichTextView.lineHeight;
		Quest quest = null;
		switch (lg.pendingButton) {
		case -1: // up
		case 50:
			lg.selectedIndex--;
			lg.scrollRowOffset = lg.selectedIndex;
			break;
		case -2: // down
		case 56:
			lg.selectedIndex++;
			lg.scrollRowOffset = lg.selectedIndex;
			break;
		case -3: // left
		case 52:
			break;
		case -4: // right
		case 54:
			break;
		case -5:
		case -6:
		case 53:
			if (lg.action == 18) {
				// Row 0 opens the search dialog and sends the search request (event 91).
				if (lg.selectedIndex == 0) {
					openDialog(null, 32);
					//发起搜索任务请求
					GameState2.postEvent(null, 91);
				} else {
					quest = (Quest) quests.elementAt(lg.selectedIndex
							- 1);
					openDialog(quest, 31);
				}
			} else if (lg.action == 185) {
				quest = (Quest) quests.elementAt(lg.selectedIndex);
				openDialog(quest, 31);
			}
			break;
		case -7: /* Menu键 */
			goBack();
			return;
		}
		lg.selectedIndex = GameDraw.wrapIndex(lg.selectedIndex, listcount);
		lg.scrollRowOffset = GameDraw.wrapIndex(lg.scrollRowOffset, listcount);
		visible = GameDraw.scrollRange(lg.scrollRowOffset, listcount, count);
		int i = visible[0];
		for (; i < visible[1]; ++i) {
			int y = 15 + GameDraw.lineHeight + (i - visible[0]) * RichTextView.lineHeight + 1;
			if (GameDraw.rectsIntersect(lg.touchX, lg.touchY, 1, 1, 10, y, GameDraw.screenWidth - 20, RichTextView.lineHeight)) {
				if (lg.touchEvent == 1) {
					lg.selectedIndex = i;
				} else if (lg.touchEvent == 2) {
					lg.touchEvent = 0;
					// A touch release acts like pressing the confirm key on the selected row.
					Tribe.canvas.keyPressed(-5);
				}
			}
			if (i == lg.selectedIndex) {
				g.setColor(0xCBB0B1); // 淡色
				g.fillRoundRect(10, y, GameDraw.screenWidth - 20,
						RichTextView.lineHeight - 1, 5, 5);
			}
			String t;
			if (i == 0 && lg.action == 18) {
				t = "[检索...]";
			} else {
				n = i;
				if (lg.action == 18) {
					n -= 1;
				}
				quest = (Quest) quests.elementAt(n);
				t = quest.title;
				// The phase icon is a 15x25 slice of taskImage at x 0, 15 or 30 for phases 0, 1
				// and 2.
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
		// The scrollbar may adjust the offset, so its return value replaces scrollRowOffset.
		lg.scrollRowOffset = GameDraw.drawListScrollbar(g, lg, lg.scrollRowOffset, screenWidth - 5
				- 5, 15 + GameDraw.lineHeight, 5, count * RichTextView.lineHeight, listcount,
				count);
	}

	// 上下左右-4~-1
	// 具体任务
	private static void drawTaskActions(Graphics g, GameState lg) {
		Quest quest = (Quest) lg.data;
		switch (lg.pendingButton) {
		case -1: // up
		case 50:
			quest.panel.selectPrevious();
			break;
		case -2: // down
		case 56:
			quest.panel.selectNext();
			break;
		case -3: // left
		case 52:
			quest.panel.scrollLeft();
			break;
		case -4: // right
		case 54:
			quest.panel.scrollRight();
			break;
		// Only -5 and 53 reach the panel's own action; -6 is the bottom button handled below.
		case -5:
		case 53:
			handleAction(quest.panel);
			break;
		case -6:
			// Deleting an active quest from the task list asks for confirmation (dialog 1001) and
			// returns without closing, so the dialog stays on top.
			if (lg.parent.action == 18 && quest.phase % 10 != 0 && quest.phase != 18) {
				if (quest.phase != 0 && quest.phase != 18) {
					// 删除前确认
					GameState2.showConfirmDialog(1001, quest.questId,
							new StringBuffer().append("你真的要删除<颜色ff0000>")
							.append(quest.title).append("<颜色6b4c61>任务吗?").toString(), 1);
					return;
				}
				goBack();
			} else {
				short serial = -1;
				// Phases 9, 1, 2 and 4 only close the screen.
				if (quest.phase != 9 && quest.phase != 1 && quest.phase != 2 && quest.phase != 4) {
					if (quest.phase == 18) {
						Quest.triggerQuest(quest);
						break;
					}
					if (quest.phase == 10) {
						Quest.respondQuest(quest, 0, (short) -1);
						break;
					}
					PetCard card;
					// Replies from here on send the companion card's serial; without that card the
					// key does nothing.
					if ((card = CardBook.findCard(PlayerInfo.self.companion.cardKey)) == null) {
						return;
					}
					if (quest.phase != 10 && quest.phase != 18) {
						serial = card.serial;
					}
					if (quest.phase % 10 == 0 || quest.phase == 7) {
						Quest.respondQuest(quest, 0, serial);
						return;
					}
					if (quest.phase == 8) {
						Quest.respondQuest(quest, 1, serial);
						return;
					}
					goBack();
				} else {
					goBack();
				}
			}
			// Reset after leaving so the next quest opens with its first entry selected.
			lg.selectedIndex = 0;
			return;
		case -7: /* Menu键 */
			goBack();
			return;
		}

		// 底部按钮
		if (lg.parent.action == 14 || lg.parent.action == 18) {
			if (quest.phase == 18) {
				lg.buttonLabels[1] = "触发任务";
			} else if (quest.phase % 10 != 0) {
				lg.buttonLabels[1] = "删除该任务";
			} else {
				lg.buttonLabels[1] = "已删除任务";
			}
		} else {
			if (quest.phase % 10 == 0) {
				lg.buttonLabels[1] = "接受任务";
			} else if (quest.phase == 18) {
				lg.buttonLabels[1] = "触发任务";
			} else {
				if (quest.phase == 8 || quest.phase == 7) {
					lg.buttonLabels[1] = "继续查看";
				} else if (quest.phase == 9) {
					lg.buttonLabels[1] = "下一页";
				} else if (quest.phase == 1) {
					lg.buttonLabels[1] = "已接受";
				} else if (quest.phase == 2 || quest.phase == 4) {
					lg.buttonLabels[1] = "完成";
				} else {
					lg.buttonLabels[1] = "返回";
				}
			}
		}
		drawScrollPanel(g, lg, 0, 0, screenWidth, screenHeight);
		paintWidget(g, lg, quest.panel, false);
	}

	// 上下左右-4~-1
	private static void drawSearchResults(Graphics g, GameState lg) {
		lg.buttonLabels[0] = "任务检索";
		lg.buttonLabels[1] = "刷新";
		int visible[];
		int n = GameState2.messages.size();
		int count = ((GameDraw.screenHeight - 15 - 10) - GameDraw.lineHeight * 2)
				/ RichTextView.lineHeight;
		switch (lg.pendingButton) {
		case -1: // up
		case 50:
			lg.selectedIndex--;
			lg.scrollRowOffset = lg.selectedIndex;
			break;
		case -2: // down
		case 56:
			lg.selectedIndex++;
			lg.scrollRowOffset = lg.selectedIndex;
			break;
		case -3: // left
		case 52:
			break;
		case -4: // right
		case 54:
			break;
		case -5:
		case -6:
		case 53:
			//发起搜索任务请求
			GameState2.postEvent(null, 91);
			break;
		case -7: /* Menu键 */
			goBack();
			return;
		}
		lg.selectedIndex = GameDraw.wrapIndex(lg.selectedIndex, n);
		lg.scrollRowOffset = GameDraw.wrapIndex(lg.scrollRowOffset, n);
		visible = GameDraw.scrollRange(lg.scrollRowOffset, n, count);
		drawScrollPanel(g, lg, 0, 0, screenWidth, screenHeight);
		for (int i = visible[0]; i < visible[1]; i++) {
			String item = (String) GameState2.messages.elementAt(i);
			int y = 15 + GameDraw.lineHeight + (i - visible[0]) * RichTextView.lineHeight
					+ 1;
			boolean selected = false;
			if (GameDraw.rectsIntersect(lg.touchX, lg.touchY, 1, 1, 10, y, GameDraw.screenWidth - 40,
					RichTextView.lineHeight)) {
				if (lg.touchEvent == 1) {
					lg.selectedIndex = i;
				} else if (lg.touchEvent == 2) {
					lg.touchEvent = 0;
					Tribe.canvas.keyPressed(-5);
				}
			}
			if (i == lg.selectedIndex) {
				selected = true;
				g.setColor(0xCBB0B1); // 淡色
				g.fillRect(10, y, GameDraw.screenWidth - 20, RichTextView.lineHeight - 1);
			}
			GameDraw.drawClippedText(g, item, 10, y
					+ (RichTextView.lineHeight - GameDraw.fontHeight) / 2,
					screenWidth - 20, RichTextView.lineHeight, 0x573D50, selected);
		}
		lg.scrollRowOffset = GameDraw.drawListScrollbar(g, lg, lg.scrollRowOffset, screenWidth - 5
				- 5, 15 + GameDraw.lineHeight, 5, count * RichTextView.lineHeight, n,
				count);
	}

}
