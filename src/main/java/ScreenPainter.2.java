import javax.microedition.lcdui.Graphics;

// Paint-time state screens.
public final class ScreenPainter extends ScreenBase {
	/**
	 * Five entries; the list index into this array is what gets saved as the network mode.
	 */
	private static void paintNetworkMenu(Graphics g, GameState state) {
		final String[] labels = { "NET\u9ad8\u901f", "WAP\u9ad8\u901f", "WAP\u7f51\u7edcA",
				"WAP\u7f51\u7edcB", "WAP\u9ad8\u901f\u5907\u7528" };
		int lineH = RichTextView.lineHeight;
		// Screens up to 220 high, and 240-high screens wider than tall, space the rows by font
		// height instead.
		if (screenHeight <= 220 || (screenHeight == 240 && screenWidth >= screenHeight))
			lineH = GameDraw.fontHeight;
		int rowStep;
		// Cases 0 and 100 fall through into case 1, so a rebuilt caption is handled and painted in
		// the same frame.
		switch (state.touchState) {
		case 0:
		case 100: {
			appState.buttonLabels[0] = "\u8054\u7f51\u8bbe\u7f6e";
			if (state.widget == null)
				state.widget = new RichTextView(18, screenHeight / 2 + 23,
						screenWidth - 2 * 18,
						screenHeight / 2 - GameDraw.lineHeight - 29);
			// Only the first entry reads the saved mode. Case 100 only refreshes the caption for
			// the current selection.
			if (state.touchState == 0) {
				// The first two modes are stored swapped: 10 gives index 1, 11 gives index 0, and
				// 12 to 14 give 2 to 4. A value below 10 leaves the selection as it is.
				if (GameState2.saveVersion == 10)
					state.selectedIndex = 1;
				else if (GameState2.saveVersion == 11)
					state.selectedIndex = 0;
				else if (GameState2.saveVersion >= 10)
					state.selectedIndex = GameState2.saveVersion % 10;
				state.listIndex = state.selectedIndex;
			}
			if (state.selectedIndex == 0) {
				state.widget
						.setCaption("<\u989c\u8272ff0000>"
								+ labels[0]
								+ "<\u989c\u82725e4355>\u9700\u8981\u8bbe\u7f6e\u624b\u673a\u9ed8\u8ba4\u63a5\u5165\u70b9 GPRS\u8fde\u63a5\u4e92\u8054\u7f51 \u3001CMNET\uff0c\u901f\u5ea6\u6700\u5feb\uff0c\u6d41\u91cf\u4f4e\u3002");
			}
			else if (state.selectedIndex == 1) {
				state.widget
						.setCaption("<\u989c\u8272ff0000>"
								+ labels[1]
								+ "<\u989c\u82725e4355>\u9002\u5408\u63a5\u5165\u70b9\u662f \u79fb\u52a8\u68a6\u7f51 \u3001CMWAP \u65e0\u9650\u91cf\u53ca\u6709\u9650\u6d41\u91cfWAP\u7528\u6237\uff0c\u901f\u5ea6\u5feb\uff0c\u6d41\u91cf\u4f4e\u3002");
			}
			else if (!Tribe.ready) {
				if (state.selectedIndex == 4)
					state.widget
							.setCaption("<\u989c\u8272ff0000>"
									+ labels[4]
									+ "<\u989c\u82725e4355>\u9002\u5408:WAP\u9ad8\u901f\u65e0\u6cd5\u4f7f\u7528\u7684\u5730\u533a\u4f5c\u4e3a\u5907\u7528\u63a5\u53e3\uff0c\u4e0d\u63a8\u8350\u4f7f\u7528\u3002");
				else if (state.selectedIndex == 2 || state.selectedIndex == 3) {
					state.widget
							.setCaption("<\u989c\u8272ff0000>WAP\u7f51\u7edc<\u989c\u82725e4355>\u9002\u5408\u63a5\u5165\u70b9\u4e3a \u79fb\u52a8\u68a6\u7f51 \u3001CMWAP \u65e0\u9650\u6d41\u91cf\u7684WAP\u7528\u6237\u3002");
				}
			}
			state.touchState = 1;
		}
		case 1:
			switch (state.pendingButton) {
			case -5:
			case 53: // '5'
				state.selectedIndex = state.listIndex;
				// Goes back through case 100 so the caption follows the new selection.
				state.touchState = 100;
				break;
			case -1: // '上'
			case 50: // '2'
				// Up moves the cursor while focus is on the list. At the widget's first line it
				// hands focus back to the list.
				if (state.activeList == 0)
					state.listIndex--;
				else if (state.widget.selectedIndex == 0)
					state.activeList = 0;
				else
					state.widget.scrollUp();
				break;
			case -2: // '下'
			case 56: // '8'
				if (state.activeList == 0) {
					state.listIndex++;
					// Stepping past the last label moves focus down to the description widget.
					if (state.listIndex >= labels.length)
						state.activeList = 1;
				} else
					state.widget.scrollDown();
				break;
			case -6: // 确认
			case -7: // 取消
				// Confirm and cancel both keep the highlighted row. Index 0 is saved as 11, index
				// 1 as 10, and index 3 as 13.
				state.selectedIndex = state.listIndex;
				int mode = state.selectedIndex;
				// the first two options are stored swapped
				if (state.selectedIndex == 0)
					mode = 1;
				else if (state.selectedIndex == 1)
					mode = 0;
				GameState2.saveVersion = 10 + mode;
				// The background image is released and cleared once the mode changes.
				if (GameState2.bgImage != null) {
					GameState2.bgImage.release();
					GameState2.bgImage = null;
				}
				pop();
				return;
			}
			state.selectedIndex = GameDraw.clampIndex(state.selectedIndex,
					labels.length);
			state.listIndex = GameDraw.clampIndex(state.listIndex,
					labels.length);
			// The upper half of the screen is split evenly between the labels. For example, with a
			// height of 320 each row is (160 - 20) / 5 = 28 pixels.
			rowStep = (screenHeight / 2 - 20) / labels.length;
			drawHeader(g, screenHeight / 2 + 10);
			drawTab(g, 10, screenHeight / 2 + 10 + 5,
					screenWidth - 2 * 10,
					screenHeight / 2 - 10 - 2 - 1 - GameDraw.lineHeight
							- 2 * 5, 0);
			drawConfirmBox(g, state, 0, 0, screenWidth, screenHeight, false);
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
				// A touch of type 1 only moves the cursor. Type 2 selects the row and clears the
				// event so it is not handled again.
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
				// The highlight is filled before the label is drawn so that the text stays on top.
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

	private static void paintLoginScreen(Graphics g, GameState state) {
		String masked;
		String shownAccount = "";
		switch (state.touchState) {
		case 0:
			masked = "";
			// Action 6 builds the registration form. Any other action builds the login form.
			if (appState.action == 6) {
				appState.buttonLabels[0] = "游戏注册";
				appState.buttonLabels[1] = "注册";
			} else {
				appState.buttonLabels[0] = "游戏登陆";
				appState.buttonLabels[1] = "登陆";
			}
			// Only whether a password exists is shown, always as eight asterisks.
			if (password.length() > 0)
				masked = "********";
			if (account.length() > 0)
				shownAccount = account;
			// The widget is emptied rather than recreated, so each rebuild after input starts from
			// an empty widget.
			if (state.widget == null)
				state.widget = new RichTextView(10, GameDraw.lineHeight + 15,
						screenWidth - 10 * 2, screenHeight
								- GameDraw.lineHeight * 2 - 5 * 5);
			else
				state.widget.clearContents();
			state.widget.setTitle("\u6e38\u620f\u8d26\u53f7\uff1a<\u8f93\u5165\u6587\u5b57"
					+ shownAccount + ">");
			state.widget.setTitle("\u6e38\u620f\u5bc6\u7801\uff1a<\u8f93\u5165\u6587\u5b57"
					+ masked + ">");
			if (appState.action == 6
					&& appState.parent.action == 9)
				state.widget.setTitle("\u89d2\u8272\u6635\u79f0\uff1a<\u8f93\u5165\u6587\u5b57"
						+ nickname + ">");
			if (appState.action == 6)
				state.widget.setTitle("\u624b\u673a\u53f7\u7801\uff1a<\u8f93\u5165\u6587\u5b57"
						+ phoneNumber + ">");
			if (appState.action == 2)
				state.widget
						.setTitle("<\u786e\u5b9a\u6e38\u620f\u767b\u9646>  <\u786e\u5b9a\u8d26\u53f7\u6ce8\u518c>");
			state.widget
					.setTitle("\u7528\u6237\u5bc6\u7801\u957f\u5ea6\u81f3\u5c11\u89814\u4f4d\u3002\n\u90d1\u91cd\u627f\u8bfa\uff1a\u6ce8\u518c\u514d\u8d39\uff0c\u6e38\u620f\u514d\u8d39\u3002");
			buildItemLists(state.widget);
			// Falls through into case 1 to handle keys in the same frame.
			state.touchState = 1;
		case 1:
			switch (state.pendingButton) {
			case -7: // 取消
				pop();
				return;
			case -4: // '右'
				state.widget.moveRight();
				break;
			case -6: // 确认
				handleLogin(state);
				break;
			case -5:
				handleAction(state.widget);
				break;
			case -1: // '上'
				state.widget.scrollUp();
				break;
			case -2: // '下'
				state.widget.scrollDown();
				break;
			case 48: // '0'
			case 49: // '1'
			case 50: // '2'
			case 51: // '3'
			case 52: // '4'
			case 53: // '5'
			case 54: // '6'
			case 55: // '7'
			case 56: // '8'
			case 57: // '9'
				// The third pending entry holds, at index 0, the widget index of the number field.
				// Digits are appended only while that field has focus, up to 11 characters.
				if (state.action == 6 && pendingList.size() == 3) {
					// 注册时，数字键输入手机号码
					Object[] entry = (Object[]) pendingList.elementAt(2);
					int inputIdx = ((Integer) entry[0]).intValue();
					if (state.widget.focusIndex == inputIdx && GameState.cityName.length() < 11) {
						GameState.cityName += appState.pendingButton - 48;
						// Rebuilds the widget on the next frame so the new text appears.
						state.touchState = 0;
					}
				}
				break;
			case -3: // '左'
				// While three entries are pending, left only deletes and never moves the widget
				// cursor, even when the number field lacks focus.
				if (pendingList.size() == 3) {
					// 删除手机号码的最后一位
					Object[] entry = (Object[]) pendingList.elementAt(2);
					int inputIdx = ((Integer) entry[0]).intValue();
					if (state.widget.focusIndex == inputIdx && GameState.cityName.length() > 0) {
						GameState.cityName = GameState.cityName.substring(0, GameState.cityName.length() - 1);
						state.touchState = 0;
					}
				} else
					state.widget.moveLeft();
				break;
			}
			drawConfirmBox(g, state, 0, 0, screenWidth, screenHeight, true);
			paintWidget(g, state, state.widget, false);
			break;
		default:
			break;
		}
	}

	// Paints a small text input box for a number key binding or a short text.
	private static void paintNameInput(Graphics g, GameState state) {
		int digit;
		switch (state.touchState) {
		case 0:
			state.handled = false;
			String caption = null;
			// Under action 44 the data is the caption itself. Otherwise it is an array holding the
			// unit at 0 and the caption at 1.
			if (state.parent.action == 44) {
				caption = (String) state.data;
			} else {
				Object[] entries = (Object[]) state.data;
				caption = (String) entries[1];
			}
			if (state.widget == null) {
				int numLines = 3;
				int boxWidth = 124;
				int boxHeight = RichTextView.lineHeight * numLines;
				int boxX = (screenWidth - boxWidth) / 2;
				// Centres a 124-wide, three-line box, leaving a margin of 7 above and below. For
				// example, a height of 320 with a line height of 20 gives (320 - 14 - 60) / 2 =
				// 123.
				int boxY = (screenHeight - 7 * 2 - RichTextView.lineHeight * numLines) / 2;
				state.widget = new RichTextView(boxX, boxY, boxWidth, boxHeight);
			}
			state.widget.setCaption(caption);
			state.widget.setTitle("<\u8f93\u5165\u6587\u5b57" + inputText + ">");
			state.touchState = 1;
		case 1:
			switch (state.pendingButton) {
			case -7: // 取消
				inputText = "";
				pop();
				return;
			case -6: // 确认
				if (state.parent.action == 39) {
					if (inputText.length() > 0) {
						// Only the first character is parsed, because the digit keys store the
						// digit followed by a suffix.
						if ((digit = Integer.parseInt(inputText.substring(0, 1))) >= 1 && digit <= 9) {
							Object[] entries = (Object[]) state.data;
							UnitInfo unit = (UnitInfo) entries[0];
							if (state.parent.parent.action == 48) {
								// For example, digit 3 with loadImage 2 gives key 23.
								int key = digit + GameState2.loadImage * 10;
								GameState2.viewManager.put(new Integer(key), unit);
							} else {
								Item item = (Item) selectedItem;
								item.props.put(new Integer(digit), unit);
							}
						} else
							// 输入的不是1-9
							GameState2.addDialog(-1, 1, "\u8bf7\u8f93\u5165\u6570\u5b571-9", -1);
						// Pops twice, closing this box and its parent, whether the input was valid
						// or not.
						pop();
						inputText = "";
						pop();
						return;
					}
					break;
				}
				if (state.parent.action == 52) {
					int num = 0;
					if (inputText.length() > 0) {
						// The whole text is parsed, because under action 52 the digit keys store
						// only the digit.
						num = Integer.parseInt(inputText);
						if (num < 1 || num > 9)
							GameState2.addDialog(-1, 1, "\u8bf7\u8f93\u5165\u6570\u5b571-9", -1);
						else {
							Object[] entries = (Object[]) state.data;
							UnitInfo unit = (UnitInfo) entries[0];
							if (state.parent.parent.parent.action == 48) {
								GameState2.itemSlots.put(new Integer(num), unit);
								inputText = "";
								pop();
								return;
							}
							Item item = (Item) selectedItem;
							item.extraProps.put(new Integer(num), unit);
						}
						inputText = "";
						pop();
						return;
					}
					break;
				}
				if (state.parent.action == 26) {
					int num = 0;
					if (inputText.length() > 0) {
						num = Integer.parseInt(inputText.substring(0, 1));
						if (num < 1 || num > 9)
							GameState2.addDialog(-1, 1, "\u8bf7\u8f93\u5165\u6570\u5b571-9", -1);
						else {
							Object[] entries = (Object[]) state.data;
							// For example, 4 with ktImage 1 gives key 14.
							int key = num + GameState2.ktImage * 10;
							GameState2.campImages.put(new Integer(key), entries[0]);
							inputText = "";
							pop();
							return;
						}
						inputText = "";
						pop();
						return;
					}
					break;
				}
				if (state.parent.action == 44) {
					// Empty input keeps the box open.
					if (inputText.length() <= 0)
						break;
					Item item = (Item) selectedItem;
					int[] target = { item.itemId, 7 };
					Object[] event = { target, inputText };
					GameState2.postEventAlt(event, 120);
					// This pop plus the one below closes the parent as well.
					pop();
				}
				inputText = "";
				pop();
				return;
			case -5:
				handleAction(state.widget);
				break;
			case -1: // '上'
				state.widget.scrollUp();
				break;
			case -2: // '下'
				state.widget.scrollDown();
				break;
			case 49: // '1'
			case 50: // '2'
			case 51: // '3'
			case 52: // '4'
			case 53: // '5'
			case 54: // '6'
			case 55: // '7'
			case 56: // '8'
			case 57: // '9'
				if (state.parent.action == 39 || state.parent.action == 26) {
					if (state.pendingButton >= 49 && state.pendingButton <= 57)
						inputText = String.valueOf(state.pendingButton - 48) + "键";
				} else if (state.parent.action == 52 && state.pendingButton >= 49
						&& state.pendingButton <= 57)
					inputText = String.valueOf(state.pendingButton - 48);
				// Rebuilds the title next frame to show the new text.
				state.touchState = 0;
				break;
			}
			if (state.widget == null)
				return;
			// A tap on the bottom-left half strip acts as the confirm key.
			if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, 0, screenHeight
					- GameDraw.lineHeight - 2 - 0, screenWidth / 2, GameDraw.lineHeight)
					&& state.touchEvent == 2) {
				state.touchEvent = 0;
				// 触摸确定
				Tribe.canvas.keyPressed(-6);
			}
			// A tap outside the box, widened by a few pixels, acts as cancel.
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
}
