import javax.microedition.lcdui.Graphics;

/**
 * Screen painters for role creation, line choice and role selection. Each one runs once per frame
 * and uses state.mode as a small state machine whose switch cases fall through.
 */
public final class ScreenPainter extends ActionPanel {
	static {
		// Three preview slots, matching the three role panels drawSelectRole shows at once
		// (visibleRange window of 3).
		panels = new PreviewActor[3];
	}

	private static void drawCreateRole(Graphics g, ScreenState state) {
		// This value is used as a height, for both the description box and the side bar, not as a
		// y position.
		int sideBarY1 = screenHeight / 2 - 3 - UiUtil.lineHeight - 5;
		int fontHeight = UiUtil.lineHeight;
		int itemOffset = 4;
		// && binds tighter than ||, so this reads: height <= 220, or (height == 240 and landscape
		// or square).
		if (screenHeight <= 220 || screenHeight == 240
				&& screenWidth >= screenHeight) {
			itemOffset = 0;
			fontHeight = UiUtil.fontHeight;
		}
		switch (state.mode) {
		// Mode 0 resets the draft to selected 0 and locked 1 each time it is entered, then falls
		// through so the caption is set before input is handled.
		case 0: // '\0'
			GameClient.draftRole.selected = 0;
			GameClient.draftRole.locked = 1;
			state.buttonLabels[0] = "\u521b\u5efa\u89d2\u8272";
			if (state.widget == null) {
				state.widget = new TextBox(18, screenHeight / 2 + 8, screenWidth - 36,
						sideBarY1 - 16);
			}
		// Mode 2 is entered whenever locked changes, so the caption is refreshed once and the
		// switch falls into mode 1. The caption chosen depends on locked being 0..3.
		case 2: // '\002'
			if (GameClient.draftRole.locked == 0) {
				state.widget
						.setCaption("\u4f5c\u4e3a\u4f20\u7edf\u7269\u7406\u653b\u51fb\u804c\u4e1a\u7684\u6218\u58eb\uff0c\u62e5\u6709\u70ed\u8840\u8c6a\u8fc8\u7684\u6027\u683c\uff0c\u4f5c\u6218\u52c7\u731b\uff0c\u64c5\u957f\u8089\u640f\u662f\u4ed6\u4eec\u7684\u7279\u70b9\uff0c\u800c\u9002\u5408\u5288\u780d\u523a\u6740\u7684\u53cc\u624b\u5251\u8ba9\u4ed6\u4eec\u4f7f\u7528\u7684\u5f97\u5fc3\u5e94\u624b\u3002");
			} else if (GameClient.draftRole.locked == 1) {
				state.widget
						.setCaption("\u9b54\u6cd5\u662f\u5a01\u529b\u548c\u5965\u79d8\u7684\u4ee3\u540d\u8bcd\uff0c\u6cd5\u5e08\u4e5f\u4e00\u76f4\u662f\u5e7f\u53d7\u6b22\u8fce\u7684\u804c\u4e1a\uff0c\u4ed6\u4eec\u4ee5\u9b54\u6cd5\u6756\u4f5c\u4e3a\u6b66\u5668\uff0c\u65e2\u64c5\u957f\u5404\u79cd\u5a01\u529b\u5f3a\u5927\u7684\u653b\u51fb\u6280\u80fd\uff0c\u53c8\u62e5\u6709\u5f88\u591a\u4e0d\u53ef\u601d\u8bae\u7684\u7279\u6b8a\u672c\u9886\u3002");
			} else if (GameClient.draftRole.locked == 2) {
				state.widget
						.setCaption("\u4e00\u76f4\u4ee5\u6765\u5728\u68a6\u5e7b\uff08\u9b54\u529b\uff09\u7cfb\u5217\u7f51\u6e38\u4e2d\uff0c\u9a91\u58eb\u5c31\u662f\u56e2\u961f\u7684\u9886\u8896\uff0c\u4ed6\u4eec\u4e0d\u4f46\u5177\u6709\u51fa\u8272\u7684\u8f85\u52a9\u80fd\u529b\uff0c\u8fd8\u5177\u6709\u5f3a\u5927\u7684\u9b54\u6cd5\u653b\u51fb\u80fd\u529b\uff0c\u5728\u56e2\u961f\u4f5c\u6218\u4e2d\u65f6\u65f6\u523b\u523b\u626e\u6f14\u7740\u65e0\u53ef\u66ff\u4ee3\u7684\u89d2\u8272\u3002");
			} else if (GameClient.draftRole.locked == 3) {
				state.widget
						.setCaption("\u523a\u5ba2\u662f\u4eba\u7c7b\u793e\u4f1a\u5b58\u5728\u7684\u6700\u53e4\u8001\u804c\u4e1a\u4e4b\u4e00\uff0c\u5177\u6709\u5f3a\u5927\u7684\u5355P\u80fd\u529b\uff0c\u5176\u62e5\u6709\u7684\u6280\u80fd\u548c\u64cd\u4f5c\u4e5f\u76f8\u5bf9\u590d\u6742\u3002\u523a\u5ba2\u4ee5\u77ed\u5c0f\u7cbe\u608d\u7684\u62f3\u5203\u4e3a\u6b66\u5668\u3002");
			}
			state.mode = 1;
		case 1: // '\001'
			switch (state.pendingButton) {
			// Only row 3 (the nickname row) reacts to the select key; the other rows change
			// through left and right.
			case -5:
			case 53: // '5'
				if (state.activeList == 0) {
					switch (state.listIndex) {
					case 3: // '\003'
						TextInput.showEditor(
								0,
								editor);
						break;
					}
				}
				break;
			case -6:
				// Create the role with the chosen settings and nickname
				if (GameClient.showAds) {
					if (accountName.length() > 0) {
						// Event 87 payload: {nextSerial, locked, stats[0]} plus the name.
						GameClient.postEvent(new Object[] {
								new int[] { GameClient.draftRole.nextSerial,
										GameClient.draftRole.locked,
										Actor.localPlayerState.stats[0] },
								accountName },
								87);
					} else {
						TextInput.showEditor(0,
								editor);
					}
				} else {
					GameClient.postEvent(new Object[] {
							new int[] { GameClient.draftRole.nextSerial,
									GameClient.draftRole.locked,
									Actor.localPlayerState.stats[0] },
							accountName },
							87);
				}
				break;
			case 56: // '8'
			case -2:
				if (state.activeList == 0) {
					state.listIndex++;
					// Moving past the last row hands focus to the description widget. listIndex
					// itself is clamped below.
					if (state.listIndex > 3)
						state.activeList = 1;
				} else {
					state.widget.selectNext();
				}
				break;
			case 50: // '2'
			case -1:
				if (state.activeList == 0) {
					// This can go to -1; the clamp after the switch brings it back into range.
					state.listIndex--;
				} else if (state.widget.selectedIndex == 0)
					state.activeList = 0;
				else
					state.widget.selectPrevious();
				break;
			case 52: // '4'
			case -3:
				if (state.activeList == 0) {
					if (state.listIndex == 0) {
						GameClient.draftRole.nextSerial--;
					} else if (state.listIndex == 1) {
						GameClient.draftRole.selected--;
					} else if (state.listIndex == 2) {
						GameClient.draftRole.locked--;
						state.mode = 2;
					}
				}
				break;
			case 54: // '6'
			case -4:
				if (state.activeList == 0) {
					if (state.listIndex == 0) {
						GameClient.draftRole.nextSerial++;
					} else if (state.listIndex == 1) {
						GameClient.draftRole.selected++;
					} else if (state.listIndex == 2) {
						GameClient.draftRole.locked++;
						state.mode = 2;
					}
				}
				break;
			case -7:
				// Returns before anything is drawn this frame.
				goBack();
				return;
			}
			// Wrapping keeps each value a valid index for the arrays below: nextSerial indexes
			// sexText (2 entries), locked indexes classText (4 entries). selected wraps over 3.
			GameClient.draftRole.nextSerial = (byte) UiUtil.wrap(GameClient.draftRole.nextSerial,
					2);
			GameClient.draftRole.selected = (byte) UiUtil.wrap(GameClient.draftRole.selected,
					3);
			GameClient.draftRole.locked = (byte) UiUtil.wrap(GameClient.draftRole.locked,
					4);
			state.listIndex = UiUtil.clamp(state.listIndex, 4);
			drawHeaderBar(
					g,
					screenHeight / 2 - 10);
			drawPanelFrame(g, 10, 35, screenWidth / 3, screenHeight / 2
					- UiUtil.lineHeight - 20);
			drawSideBar(g, 10, screenHeight / 2,
					screenWidth - 20, sideBarY1, 0);
			// A confirming tap (touchEvent 2) inside the side bar moves focus to the widget list.
			if (UiUtil.hitTest(state.touchX, state.touchY, 1, 1,
					10, screenHeight / 2, screenWidth - 20,
					sideBarY1)
					&& state.touchEvent == 2) {
				state.touchEvent = 0;
				state.activeList = 1;
			}
			Actor.localPlayerState.kind = 3;
			// Preview sprite index: locked * 2 + nextSerial. For example, locked 3 and nextSerial
			// 1 give 7, so the range is 0..7.
			Actor.localPlayerState.cooldownShort = (short) (byte) ((GameClient.draftRole.locked
					* 2 + GameClient.draftRole.nextSerial));
			Actor.localPlayerState.group = 2;
			// stats[0] takes a fixed value per (nextSerial, selected) pair. It is also sent in the
			// create event.
			if (GameClient.draftRole.nextSerial == 0) {
				if (GameClient.draftRole.selected == 0)
					Actor.localPlayerState.stats[0] = 7;
				else if (GameClient.draftRole.selected == 1)
					Actor.localPlayerState.stats[0] = 14;
				else if (GameClient.draftRole.selected == 2)
					Actor.localPlayerState.stats[0] = 23;
			} else if (GameClient.draftRole.selected == 0)
				Actor.localPlayerState.stats[0] = 7;
			else if (GameClient.draftRole.selected == 1)
				Actor.localPlayerState.stats[0] = 13;
			else if (GameClient.draftRole.selected == 2)
				Actor.localPlayerState.stats[0] = 25;
			Actor.localPlayerState.border = GameClient.draftRole.locked;
			ActorPainter.draw(
					g,
					ActorData.setSpriteAnimation(Actor.localPlayerState.kind, Actor.localPlayerState.cooldownShort), Actor.localPlayerState, 10 + screenWidth / 6, 35 + screenHeight / 4,
					0, 0, true, (byte) 3);
			// Four rows share the upper half of the screen. For example, a 320 px height gives
			// (160 - 40) / 4 = 30 px per row.
			int lineHeight1 = (screenHeight / 2 - 40) / 4;
			String sexText[] = { "\u7537", "\u5973" };
			String classText[] = { "\u6218\u58eb",
					"\u6cd5\u5e08", "\u5723\u9a91",
					"\u523a\u5ba2" };
			for (int j = 0; j < 4; j++) {
				int itemX = 10 + screenWidth / 3 + 10;
				int itemY = UiUtil.lineHeight + 10
						+ lineHeight1 * j + (lineHeight1 - fontHeight) / 2;
				// The value column has a fixed width based on a two-character string, so every
				// row's arrows line up.
				int valueWidth = UiUtil.font.stringWidth("\u6218\u58eb") + 20;
				if (j < 3) {
					g.setColor(0xb39aa1);
					g.fillRoundRect(itemX, itemY,
							screenWidth - itemX - 15, fontHeight, 5, 5);
					g.drawImage(uiImages[4], itemX
							+ (screenWidth - itemX - 15)
							- valueWidth - 5,
							itemY + (fontHeight - 9) / 2, 0);
					UiUtil.drawImageRegion(
							g,
							uiImages[4],
							itemX + (screenWidth - itemX - 15) - 10,
							itemY + (fontHeight - 9) / 2, 0, 0, 5, 9,
							4);
					if (state.activeList == 0
							&& state.listIndex == j)
						UiUtil.drawFocus(g, itemX, itemY,
								screenWidth - itemX - 15,
								fontHeight, true);
				}
				g.setColor(0x6b4c61);
				if (j == 0) {
					g.drawString("\u6027\u522b", itemX + 5, itemY + itemOffset,
							0);
					g.drawString(sexText[GameClient.draftRole.nextSerial],
							itemX + (screenWidth - itemX - 15)
									- valueWidth + 5,
							itemY + itemOffset, 0);
				} else if (j == 1) {
					g.drawString("\u9020\u578b", itemX + 5, itemY + itemOffset,
							0);
					g.drawString("" + GameClient.draftRole.selected, itemX
							+ (screenWidth - itemX - 15)
							- valueWidth + 5,
							itemY + itemOffset, 0);
				} else if (j == 2) {
					g.drawString("\u804c\u4e1a", itemX + 5, itemY + itemOffset,
							0);
					g.drawString(classText[GameClient.draftRole.locked],
							itemX + (screenWidth - itemX - 15)
									- valueWidth + 5,
							itemY + itemOffset, 0);
				} else if (j == 3) {
					g.drawString("\u6635\u79f0", itemX + 5, itemY + itemOffset,
							0);
					int staticWidth = UiUtil.font.stringWidth("\u6635\u79f0");
					drawHighlight(g, itemX + 10 + staticWidth,
							itemY, screenWidth - itemX - 25
									- staticWidth, fontHeight, false);
					int valueWidth2 = UiUtil.font
							.stringWidth(accountName);
					g.setColor(0x6b4c61);
					g.drawString(accountName,
							itemX + 10 + staticWidth
									+ (screenWidth - itemX - 25
											- staticWidth - valueWidth2)
									/ 2, itemY + itemOffset,
							0);
					if (state.activeList == 0
							&& state.listIndex == j)
						UiUtil.drawFocus(g, itemX + 10
								+ staticWidth, itemY,
								screenWidth - itemX - 25 - staticWidth - 1,
								fontHeight - 1, true);
				}
				// touchEvent 1 only moves focus to row j. A confirming tap on the nickname row
				// opens the editor.
				if (UiUtil.hitTest(state.touchX, state.touchY, 1, 1,
						itemX, itemY, screenWidth - itemX - 15,
						fontHeight)) {
					if (state.touchEvent == 1) {
						state.listIndex = j;
					} else if (state.touchEvent == 2
							&& state.listIndex == 3) {
						state.touchEvent = 0;
						TextInput.showEditor(0,
								editor);
					}
				}
				// A tap left of the value column decrements and a tap on the value column
				// increments. Both act on listIndex, not on j.
				if (UiUtil.hitTest(state.touchX, state.touchY, 1, 1,
						itemX, itemY, screenWidth - itemX - 15
								- valueWidth, fontHeight)) {
					if (state.touchEvent == 2) {
						// Clearing touchEvent stops later rows in this loop from handling the same
						// tap.
						state.touchEvent = 0;
						if (state.listIndex == 0)
							GameClient.draftRole.nextSerial--;
						else if (state.listIndex == 1)
							GameClient.draftRole.selected--;
						else if (state.listIndex == 2) {
							GameClient.draftRole.locked--;
							state.mode = 2;
						}
					} else {
						continue;
					}
				} else {
					if (!UiUtil.hitTest(state.touchX, state.touchY,
							1, 1, itemX
									+ (screenWidth - itemX - 15)
									- valueWidth, itemY,
							valueWidth, fontHeight)
							|| state.touchEvent != 2) {
						continue;
					}
					state.touchEvent = 0;
					if (state.listIndex == 0)
						GameClient.draftRole.nextSerial++;
					else if (state.listIndex == 1)
						GameClient.draftRole.selected++;
					else if (state.listIndex == 2) {
						GameClient.draftRole.locked++;
						state.mode = 2;
					}
				}
			}

			drawPanelBg(g, state, 0, 0, screenWidth,
					screenHeight, false);
			drawWidget(g, state, state.widget, false);
			break;
		}
	}

	private static void drawChooseLine(Graphics g, ScreenState state) {
		// Each entry is an Object[]: [0] is the title shown, [1] is the payload posted when
		// chosen.
		int j = GameClient.menuEntries.size();
		switch (state.mode) {
		case 0: // '\0'
			state.buttonLabels[0] = "\u9009\u62e9\u7ebf";
			if (state.widget == null)
				state.widget = new TextBox(10, 15 + UiUtil.lineHeight,
						screenWidth - 20, (screenHeight
								- UiUtil.lineHeight * 2 - 25));
			else
				state.widget.clearContents();
			for (int l = 0; l < j; l++) {
				Object entry[] = (Object[]) GameClient.menuEntries
						.elementAt(l);
				String title = (String) entry[0];
				state.widget.setTitle(title);
			}

			state.mode = 1;
		case 1: // '\001'
			switch (state.pendingButton) {
			case -2:
			case 56: // '8'
				state.widget.selectNext();
				break;
			case -1:
			case 50: // '2'
				state.widget.selectPrevious();
				break;
			case 53: // '5'
			case -5:
			case -6:
				Object entry[] = (Object[]) GameClient.menuEntries
						.elementAt(state.widget.selectedIndex);
				// Event 122 carries the payload of the highlighted entry.
				GameClient.postEvent(entry[1],
						122);
				break;
			}
			// Cleared so the same key is not handled again on the next frame.
			state.pendingButton = 0;
			state.selectedIndex = UiUtil.wrap(state.selectedIndex,
					j);
			drawPanelBg(g, state, 0, 0, screenWidth,
					screenHeight);
			drawWidget(g, state, state.widget, false);
			break;
		}
	}

	private static void drawSelectRole(Graphics g, ScreenState state) {
		int j = GameClient.itemEntries.size();
		int lineHeight1 = TextBox.lineHeight;
		if (screenHeight > 220)
			lineHeight1 = UiUtil.lineHeight;
		// Vertical start of the four-line detail box, centred in the space below the panels. For
		// example, height 320 with both line heights 20 gives 125 + (320 - 45 - 80 - 20 - 80) / 2
		// = 172.
		int k = 45 + screenHeight / 4
				+ (screenHeight - 45 - screenHeight / 4
						- UiUtil.lineHeight - lineHeight1 * 4) / 2;
		switch (state.mode) {
		case 0: // '\0'
			state.buttonLabels[0] = "\u9009\u62e9\u4eba\u7269";
			state.buttonLabels[1] = "\u8fdb\u5165";
			state.buttonLabels[2] = "\u83dc\u5355";
			// Preview actors are rebuilt every time mode 0 runs, which happens on each left or
			// right step.
			for (int l = 0; l < panels.length; l++) {
				panels[l] = new PreviewActor();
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
			if (!GameClient.itemEntries.isEmpty()
					&& state.menuIndex < j) {
				Object entry[] = null;
				entry = (Object[]) GameClient.itemEntries
						.elementAt(state.menuIndex);
				String namePair[] = (String[]) entry[0];
				int outline[] = (int[]) entry[1];
				// The role's class index is the low four bits of outline[1].
				byte selected = (byte) (outline[1] & 0xf);
				itemText[0] += namePair[0];
				itemText[1] += outline[2];
				itemText[2] += classText[selected];
				itemText[3] += namePair[1];
			}
			if (state.widget == null) {
				if (screenWidth <= 176)
					state.widget = new TextBox(10, k, screenWidth - 20,
							lineHeight1 * 4);
				else
					state.widget = new TextBox(30, k, screenWidth - 60,
							lineHeight1 * 4);
			} else {
				state.widget.clearContents();
			}
			state.widget.interactive = false;
			state.widget.setCaption("\u6635\u79f0\uff1a  " + itemText[0]);
			state.widget.setTitle("\u7b49\u7ea7\uff1a  " + itemText[1]);
			state.widget.setTitle("\u804c\u4e1a\uff1a  " + itemText[2]);
			state.widget.setTitle("\u573a\u666f\uff1a  " + itemText[3]);
			state.mode = 1;
		case 1: // '\001'
			switch (state.pendingButton) {
			case -4:
			case 54: // '6'
				// Going back to mode 0 rebuilds the detail text for the new menuIndex.
				state.menuIndex++;
				state.mode = 0;
				break;
			case -3:
			case 52: // '4'
				state.menuIndex--;
				state.mode = 0;
				break;
			case -2:
			case 56: // '8'
				if (state.activeList == 0)
					state.activeList = 1;
				else
					state.widget.selectNext();
				break;
			case -1:
			case 50: // '2'
				if (state.widget.selectedIndex == 0)
					state.activeList = 0;
				else
					state.widget.selectPrevious();
				break;
			case -5:
			case 53: // '5'
			case -6:
				// An index past the existing entries is an empty slot, drawn as the new-role
				// panel, so it opens the mode-13 detail with no id.
				if (state.menuIndex < j) {
					Object entry[] = null;
					entry = (Object[]) GameClient.itemEntries
							.elementAt(state.menuIndex);
					int outline[] = (int[]) entry[1];
					GameClient.postEvent(new int[] { outline[0], 1 }, 112);

					break;
				}
				Integer selectedId = null;
				showDetail(selectedId, 13);

				break;
			case -7:
				Integer selectedId1 = null;
				if (state.menuIndex < j) {
					Object entry[] = null;
					entry = (Object[]) GameClient.itemEntries
							.elementAt(state.menuIndex);
					int idx[] = (int[]) entry[1];
					selectedId1 = new Integer(idx[0]);
				}

				showDetail(
						selectedId1, 12);
				break;
			}
			state.pendingButton = 0;
			// With three or fewer roles, selection wraps over all three slots so the empty ones
			// can be reached. With more, it wraps over the roles only.
			if (j <= 3)
				state.menuIndex = UiUtil.wrap(state.menuIndex,
						3);
			// range[0]..range[1] are the entry indices visible this frame. panels is indexed
			// relative to range[0].
			int range[] = UiUtil.visibleRange(state.menuIndex, 3, 3);
			if (j > 3) {
				state.menuIndex = UiUtil.wrap(state.menuIndex,
						j);
				range = UiUtil.visibleRange(state.menuIndex, j, 3);
			}
			drawHeaderBar(g, 45 + screenHeight / 4);
			int lineWidth = 20;
			int spacing = 30;
			// Narrow screens (176 px or less) get thinner margins.
			if (screenWidth <= 176) {
				lineWidth = 5;
				spacing = 10;
			}
			g.setColor(0xf4e5db);
			g.fillRoundRect(lineWidth, k, screenWidth - lineWidth
					* 2, lineHeight1 * 4, 5, 5);
			g.setColor(0x96737e);
			g.drawRoundRect(lineWidth, k, screenWidth - lineWidth
					* 2, lineHeight1 * 4, 5, 5);
			g.setColor(0x96737e);
			for (int l = 0; l < 4; l++) {
				drawDivider(g, spacing, k
						+ TextBox.lineHeight * (l + 1),
						screenWidth - spacing * 2,
						(screenWidth - spacing * 2) / 4);
			}

			if (UiUtil.hitTest(state.touchX, state.touchY, 1, 1,
					0, k, screenWidth - lineWidth * 2,
					lineHeight1 * 4)
					&& state.touchEvent == 1) {
				state.activeList = 1;
			}
			if (state.activeList == 1)
				UiUtil.drawFocus(g, lineWidth, k, screenWidth
						- lineWidth * 2, lineHeight1 * 4, true);
			drawPanelBg(g, state, 0, 0, screenWidth,
					screenHeight, false);
			for (int l = range[0]; l < range[1]; l++) {
				// For example, at 240 px width each slot is (240 - 20) / 3 = 73 px, and its frame
				// is drawn 10 px narrower.
				int panelW = (screenWidth - 20) / 3;
				int panelH = screenHeight / 4;
				int panelX = 15 + panelW * (l - range[0]);
				int panelY = UiUtil.lineHeight + 10;
				drawPanelFrame(g, panelX, panelY, panelW - 10,
						panelH);
				if (state.activeList == 0 && l == state.menuIndex)
					UiUtil.drawFocus(g, panelX + 2, panelY + 2, panelW
							- 15, panelH - 5, false);
				if (UiUtil.hitTest(state.touchX, state.touchY, 1, 1,
						panelX, panelY, panelW - 10, panelH)) {
					if (state.touchEvent == 1) {
						state.activeList = 0;
						state.menuIndex = l;
						state.mode = 0;
					} else if (state.touchEvent == 2) {
						state.touchEvent = 0;
						// A confirming tap reuses the select-key code path.
						GameClient.pendingEvent = -5;
					}
				}
				if (l < j) {
					Object entry[] = null;
					entry = (Object[]) GameClient.itemEntries
							.elementAt(l);
					int information[] = (int[]) entry[1];
					// The sprite appearance comes from information[1], the same field whose low
					// bits give the class.
					ActorData.decodeSpriteData(panels[l
							- range[0]],
							information[1]);
					panels[l - range[0]].kind = 3;
					panels[l - range[0]].group = 2;
					ActorPainter.draw(
							g,
							ActorData.setSpriteAnimation(panels[l
									- range[0]].kind, panels[l - range[0]].cooldownShort), panels[l - range[0]],
							panelX + (panelW - 10) / 2, panelY
									+ (panelH - 45) / 2 + 45,
							0, 0, true,
							(byte) 3);
				} else {
					UiUtil.drawOutlinedString(g, "\u65b0\u5efa\u89d2\u8272",
							panelX + (panelW - 10) / 2, panelY
									+ panelH / 2, 17,
							0xfae7b4, 0);
				}
			}

			drawWidget(g, state, state.widget, false);
			break;
		}
	}

	public static PreviewActor panels[];
}
