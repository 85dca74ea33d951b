import java.util.Hashtable;

public class ActionPanel extends GameState
{
	public static void buildItemLists(RichTextView view)
	{
		if (view == null || view.items.isEmpty()) {
			return;
		}

		// On a null or empty view the method returns before this point, so both lists keep their
		// previous contents.
		pending.removeAllElements();
		list.removeAllElements();

		for (int index = 0; index < view.items.size(); index++)
		{
			Object[] item;
			int[] metadata = (int[]) (item = (Object[]) view.items.elementAt(index))[0];
			
			if (metadata[0] == 2)
			{
				// Each entry is {item index in the view, metadata[1]}; type 2 items go to pending,
				// types 17 and 20 to list.
				pending.addElement(new Object[]{new Integer(index), new Integer(metadata[1])});
			}
			else if (metadata[0] == 17 || metadata[0] == 20)
			{
				list.addElement(new Object[]{new Integer(index), new Integer(metadata[1])});
			}
		}
	}

	public static void handleLogin(GameState state)
	{
		// Both fields need at least four characters before any request is built.
		if (promptText.length() < 4 || tipText.length() < 4) {
			GameCanvas.addDialog(-1, 1, "用户名和密码长度至少要四位！", -1);
			return;
		}
		
		if (state.action == 2)
		{
			GameCanvas.loginForm.step = 0;
			CommandMessage cmd = new CommandMessage();
			cmd.args = new String[]{promptText, tipText};
			
			// Any existing connection is shut down before it is replaced, so only one stays
			// active.
			if (GameCanvas.serverConnection != null) {
				GameCanvas.serverConnection.shutdown();
			}
			
			GameCanvas.serverConnection = new ServerConnection(cmd, GameCanvas.saveVersion, new LruCache(), new Hashtable(4), GameCanvas.serverUrls);
			GameCanvas.serverConnection.sendIfNotPending(cmd, 9);
		}
		else if (state.action == 6)
		{
			if (state.parent.action == 9)
			{
				GameCanvas.postEvent(new String[]{promptText, tipText, mapName, cityName}, 3);
			}
			else
			{
				GameCanvas.loginForm.step = 0;
				Object placeholder = null;
				String phoneNumber = GameCanvas.useEnteredPhone ? cityName : "14111111111";
				
				// Accepts only 11 characters starting with "1" whose first two digits are at least
				// 12. A non-digit in the first two characters throws NumberFormatException here.
				// The fixed fallback string passes this check.
				if (phoneNumber.length() == 11 && Integer.parseInt(phoneNumber.substring(0, 1), 10) == 1 && Integer.parseInt(phoneNumber.substring(0, 2), 10) >= 12)
				{
					CommandMessage cmd = new CommandMessage();
					cmd.args = new String[]{promptText, tipText, phoneNumber};
					
					if (GameCanvas.serverConnection != null) {
						GameCanvas.serverConnection.shutdown();
					}
					
					GameCanvas.serverConnection = new ServerConnection(cmd, GameCanvas.saveVersion, new LruCache(), new Hashtable(4), GameCanvas.serverUrls);
					GameCanvas.serverConnection.sendIfNotPending(cmd, 10);
				}
				else
				{
					GameCanvas.addDialog(-1, 1, "请输入正确的手机号码！", -1);
				}
			}
		}
	}

	public static void handleAction(RichTextView view)
	{
		if (view.items.isEmpty())
		{
			// With nothing to select, the press falls back to the default key.
			GameCanvas.pendingKey = GameCanvas.defaultKey;
			return;
		}
		
		Object[] item;
		int[] metadata = (int[]) (item = (Object[]) view.items.elementAt(view.focusIndex))[0];
		
		// Only acts when the focused item's stored selection and link offset still match the view;
		// otherwise the press is ignored.
		if (view.selectedIndex != metadata[1] || view.linkOffset != metadata[2]) {
			return;
		}
		
		if (metadata[0] == 0 || metadata[0] == 18)
		{
			int itemId = ((Integer) item[1]).intValue();
			Item targetItem = itemId == -24 ? (Item) lockObject : Item.getById(itemId);
			Object placeholder = null;
			push(targetItem, 78);
		}
		else if (metadata[0] == 1)
		{
			try
			{
				String url = (String) item[1];
				GameCanvas.midlet.platformRequest(new StringBuffer().append(url).append("/?username=").append(Role.targetName).append("&version=").append(Tribe.version).toString());
			}
			catch (Exception e)
			{
			}
		}
		else if (metadata[0] == 5)
		{
			push(current.data, 122);
		}
		else if (metadata[0] == 2)
		{
			InputForm.showEditor(view.focusIndex, helper);
		}
		else if (metadata[0] == 7)
		{
			Object[] roleData = (Object[]) item[1];
			ListEntry entry = new ListEntry(((Integer) roleData[0]).intValue());
			entry.name = (String) roleData[1];
			formHandler = entry;
			
			if (current.action == 27)
			{
				if (clickCount == 5)
				{
					current.data = formHandler;
					push(formHandler, 15);
				}
				else
				{
					push(formHandler, 83);
				}
			}
		}
		else if (metadata[0] == 17 || metadata[0] == 20)
		{
			int selectedId = -1;
			
			// The focused item's position within list, as built by buildItemLists, is used as its
			// slot in selectedFlags.
			for (int i = 0; i < list.size(); i++)
			{
				Object[] listEntry;
				int entryId = ((Integer) (listEntry = (Object[]) list.elementAt(i))[0]).intValue();
				
				if (view.focusIndex == entryId)
				{
					selectedId = i;
					break;
				}
			}
			
			if (selectedId == -1 || selectedId > selectedFlags.length - 1)
			{
				GameCanvas.addDialog(-1, 1, "选项出错！", -1);
				return;
			}
			
			// Radio behaviour: every flag is cleared before the chosen slot is set, so at most one
			// flag is 1.
			for (int i = 0; i < selectedFlags.length; i++) {
				selectedFlags[i] = 0;
			}
			
			selectedFlags[selectedId] = 1;
			current.touchState = 2;
		}
		else if (metadata[0] == 4)
		{
			rarityFlag = true;
			int[] position = (int[]) item[1];
			
			if (Role.localPlayerState.rarity)
			{
				Role.localPlayerState.rarity = false;
				GameCanvas.sendEvent(null, 66);
			}
			
			if (GameCanvas.mapView.mapId != position[0])
			{
				// Another map: find the entry whose cellCounts value equals the target map id and
				// walk to its cell. The full position is kept in pendingWarp for the later warp.
				int length = GameCanvas.mapView.cellIds.length;
				
				for (int i = 0; i < length; i++)
				{
					if (GameCanvas.mapView.cellCounts[i] == position[0])
					{
						int cellId = GameCanvas.mapView.cellIds[i];
						
						if (!PathFinder.isValidCell(cellId)) {
							cellId = PathFinder.toCell(cellId);
						}
						
						PathFinder.targetCell = (short) cellId;
						PathFinder.setTarget(Role.localPlayerState.displayName, cellId, Role.localPlayerState.cache);
						
						for (int j = 0; j < 3; j++) {
							GameMap.pendingWarp[j] = position[j];
						}
						
						break;
					}
					
					// The dialog appears only after the last entry fails to match; an empty
					// cellIds array shows nothing.
					if (i == length - 1) {
						GameCanvas.addDialog(-1, 1, "目标太远，请自己行走！", -1);
					}
				}
			}
			else
			{
				// Same map, so no warp is pending.
				GameMap.pendingWarp[0] = 0;
				int x = position[1];
				int y = position[2];
				// Same-map target: the cell index is row (y + 1) times the map width plus x, so
				// width 20, x 3, y 4 gives 5 * 20 + 3 = 103. The short cast wraps indexes above
				// 32767.
				int cellId = (y + 1) * GameCanvas.mapView.width + x;
				
				if (!PathFinder.isValidCell(cellId)) {
					cellId = PathFinder.toCell(cellId);
				}
				
				PathFinder.targetCell = (short) cellId;
				PathFinder.setTarget(Role.localPlayerState.displayName, cellId, Role.localPlayerState.cache);
			}
			
			push(null, 14);
			current.parent = null;
		}
		else if (metadata[0] == 3)
		{
			String command = (String) item[1];
			
			if (GameCanvas.numericInput)
			{
				// With numeric input, the command becomes a key press instead: '1'..'6' map to key
				// codes 49..54; yes/confirm give -6 and no/back give -7. An empty command throws
				// on substring.
				GameCanvas.pendingKey = command.substring(0, 1).equals("1") ? 49 : (command.substring(0, 1).equals("2") ? 50 : (command.substring(0, 1).equals("3") ? 51 : (command.substring(0, 1).equals("4") ? 52 : (command.substring(0, 1).equals("5") ? 53 : (command.substring(0, 1).equals("6") ? 54 : ((command.equals("是") || command.equals("确定")) ? -6 : ((command.equals("否") || command.equals("返回")) ? -7 : 0)))))));
				return;
			}
			
			int keyCode = 0;
			
			if (command.substring(0, 1).equals("1")) {
				keyCode = 49;
			} else if (command.substring(0, 1).equals("2")) {
				keyCode = 50;
			} else if (command.substring(0, 1).equals("3")) {
				keyCode = 51;
			} else if (command.substring(0, 1).equals("4")) {
				keyCode = 52;
			} else if (command.substring(0, 1).equals("5")) {
				keyCode = 53;
			} else if (command.substring(0, 1).equals("6")) {
				keyCode = 54;
			}
			
			// keyCode is 0 when the command does not start with 1..6, so lastKey is left
			// unchanged.
			if (keyCode >= 48 && keyCode <= 54) {
				GameCanvas.lastKey = keyCode;
			}
			
			if (command.equals("返回"))
			{
				pop();
				return;
			}
			
			switch (current.action)
			{
				case 2:
					if (command.equals("游戏登陆"))
					{
						handleLogin(current);
						return;
					}
					else if (command.equals("账号注册"))
					{
						view.resetCursor();
						push(null, 6);
						return;
					}
					break;
					
				case 108:
					// An empty amount shows a prompt; non-digit text throws NumberFormatException,
					// and zero is refused below.
					if (!amountText.equals(""))
					{
						Mail gift = new Mail();
						gift.recipientId = ((ListEntry) current.data).playerId;
						gift.kind = 1;
						gift.envelope = new Envelope();
						gift.envelope.payload = new Item();
						gift.amount = Integer.parseInt(amountText);
						
						if (gift.amount == 0)
						{
							GameCanvas.addDialog(-1, 1, "赠送金额不能为0！", -1);
							return;
						}
						
						gift.send();
						pop();
						pop();
						clearMenuText();
					}
					else
					{
						GameCanvas.addDialog(-1, 1, "请填写赠送金额！", -1);
					}
					break;
					
				case 109:
					if (!menuFooter.equals(""))
					{
						int[] parsedItem = parseSelectedItem();
						
						if (parsedItem == null)
						{
							GameCanvas.addDialog(-1, 1, "不可以操作该物品", -1);
							return;
						}
						
						int itemId = parsedItem[0];
						int quantity = parsedItem[1];
						Mail payment = new Mail();
						Object paymentData = null;
						
						// -24 marks the object held in lockObject rather than a catalogue item. It
						// is always sent as a single unit.
						if (itemId == -24)
						{
							quantity = 1;
							paymentData = lockObject;
							payment.kind = 4;
						}
						else
						{
							paymentData = Item.getById(itemId);
							payment.kind = 2;
						}
						
						ListEntry recipient = (ListEntry) current.data;
						payment.title = menuTitle;
						payment.recipientId = recipient.playerId;
						payment.envelope = new Envelope();
						payment.envelope.payload = (Item) paymentData;
						// The quantity is stored in a byte, so counts above 127 wrap.
						payment.envelope.version = (byte) quantity;
						
						if (dialogText != null && !dialogText.equals(""))
						{
							payment.amount = Integer.parseInt(dialogText);
						}
						
						if (payment.amount == 0)
						{
							GameCanvas.addDialog(-1, 1, "付款金额不能为0！", -1);
							return;
						}
						
						payment.send();
						pop();
						pop();
						clearMenuText();
					}
					else
					{
						GameCanvas.addDialog(-1, 1, "请先选择交易物品！", -1);
					}
					break;
					
				case 110:
					if (!menuBody.equals(""))
					{
						Mail letter = new Mail();
						letter.recipientId = ((ListEntry) current.data).playerId;
						letter.kind = 3;
						letter.envelope = new Envelope();
						letter.envelope.payload = new Item();
						letter.body = menuBody;
						letter.send();
						pop();
						pop();
						clearMenuText();
					}
					else
					{
						GameCanvas.addDialog(-1, 1, "请书写信件！", -1);
					}
					break;
					
				case 113:
					Mail mail = (Mail) current.data;
					mail.status = 3;
					mail.respond();
					pop();
					clearMenuText();
					return;
					
				case 114:
					Mail receivedMail = (Mail) current.data;
					
					if (command.equals("接受") || command.equals("删除"))
					{
						receivedMail.status = 1;
						
						// Type-22 payloads and mails asking the receiver to pay need a
						// confirmation first. The response is sent from that dialog through
						// currentScreen, not here.
						if (receivedMail.envelope.payload.type == 22)
						{
							GameCanvas.addDialog(51, -1, new StringBuffer().append(new String(receivedMail.envelope.payload.attributes)).append("您确认要接受吗？").toString(), 1);
							GameCanvas.currentScreen = receivedMail;
						}
						else if (receivedMail.kind == 2 && receivedMail.amount > 0)
						{
							GameCanvas.addDialog(51, -1, new StringBuffer().append("此邮件需要向对方支付:").append(receivedMail.amount).append("金钱,您确认要接受吗？").toString(), 1);
							GameCanvas.currentScreen = receivedMail;
						}
						else
						{
							receivedMail.respond();
						}
					}
					else if (command.equals("拒绝"))
					{
						receivedMail.status = 2;
						receivedMail.respond();
					}
					
					// The pop happens before a reply screen is pushed, so the reply opens on top
					// of the parent screen.
					pop();
					
					if (command.equals("回复"))
					{
						ListEntry sender = new ListEntry(receivedMail.senderId);
						sender.name = receivedMail.title;
						push(sender, 88);
					}
					
					clearMenuText();
					return;
					
				case 227:
					if (command.equals("搜索"))
					{
						byte typeFilter = -1;
						byte itemId = 0;
						
						// If several flags were set, the highest index wins.
						for (int i = 0; i < selectedFlags.length; i++)
						{
							if (selectedFlags[i] == 1) {
								typeFilter = (byte) i;
							}
						}
						
						if (typeFilter == -1 && (itemDesc == null || itemDesc.equals("")))
						{
							GameCanvas.addDialog(-1, 1, "类型和物品名字必须有一项不为空！", -1);
							return;
						}
						
						// Validation above needs either a type or a description; a missing type is
						// then sent as 0.
						if (typeFilter == -1) {
							typeFilter = 0;
						}
						
						if (itemName != null && !itemName.equals("")) {
							// Byte.parseByte rejects text outside -128..127 with
							// NumberFormatException.
							itemId = Byte.parseByte(itemName);
						}
						
						byte[] filter = new byte[]{typeFilter, itemId};
						lockObject = new Object[]{filter, itemDesc};
						SaveRecord.sharedList.removeAllElements();
						GameCanvas.postEvent(lockObject, 173);
						push(null, 245);
					}
					else if (command.equals("已拍卖"))
					{
						SaveRecord.sharedQueue.removeAllElements();
						GameCanvas.postEvent(null, 172);
						push(null, 246);
					}
					return;
					
				case 228:
					if (command.equals("开始拍卖"))
					{
						int itemId = 0;
						int quantity = 0;
						
						if (menuFooter.equals(""))
						{
							GameCanvas.addDialog(-1, 1, "你还没有提交拍卖物品！", -1);
							return;
						}
						
						int[] parsedItem;
						
						if ((parsedItem = parseSelectedItem()) == null)
						{
							GameCanvas.addDialog(-1, 1, "不可以拍卖该物品", -1);
							return;
						}
						
						itemId = parsedItem[0];
						quantity = parsedItem[1];
						
						if (dialogText == null || dialogText.equals(""))
						{
							GameCanvas.addDialog(-1, 1, "你还没有填写起拍价！", -1);
							return;
						}
						
						if (amountText == null || amountText.equals(""))
						{
							GameCanvas.addDialog(-1, 1, "你还没有填写一口价！", -1);
							return;
						}
						
						byte auctionIndex = -1;
						int timeId = 0;
						
						for (int i = 0; i < selectedFlags.length; i++)
						{
							if (selectedFlags[i] == 1) {
								auctionIndex = (byte) i;
							}
						}
						
						if (auctionIndex == -1)
						{
							GameCanvas.addDialog(-1, 1, "你还没有选择拍卖时间！", -1);
							return;
						}
						
						// The chosen time slot indexes itemIds to get the duration id sent to the
						// server.
						timeId = itemIds[auctionIndex];
						int startPrice = Integer.parseInt(dialogText);
						int buyNowPrice = Integer.parseInt(amountText);
						int[] auctionData = new int[]{itemId, quantity, startPrice, buyNowPrice, timeId};
						GameCanvas.postEvent(auctionData, 175);
						clearItemText();
						clearMenuText();
						current.touchState = 2;
					}
					return;
					
				case 244:
					SaveRecord saveRecord = (SaveRecord) current.data;
					
					if (command.equals("刷新"))
					{
						GameCanvas.netSender.sendRequest(saveRecord, 174);
					}
					else if (command.equals("竞拍"))
					{
						if (npcName.equals(""))
						{
							GameCanvas.addDialog(-1, 1, "你还没有输入竞拍价！", -1);
							return;
						}
						
						int price = 0;
						
						// A bid below the current price is refused, and the input is prefilled
						// with one more than that price.
						if ((price = Integer.parseInt(npcName)) < saveRecord.values[0])
						{
							GameCanvas.addDialog(-1, 1, "你竞标的价格低于当前价！", -1);
							npcName = String.valueOf(saveRecord.values[0] + 1);
							return;
						}
						
						// values[2] carries the bid: the typed price, the buy-now value from
						// values[1], or -1 to cancel.
						saveRecord.values[2] = price;
						GameCanvas.netSender.sendRequest(saveRecord, 176);
					}
					else if (command.equals("一口价"))
					{
						saveRecord.values[2] = saveRecord.values[1];
						GameCanvas.netSender.sendRequest(saveRecord, 176);
					}
					else if (command.equals("取消"))
					{
						saveRecord.values[2] = -1;
						GameCanvas.netSender.sendRequest(saveRecord, 176);
						pop();
						pop();
						SaveRecord.sharedQueue.removeElement(saveRecord);
						current.touchState = 0;
						return;
					}
					break;
					
				default:
					GameCanvas.lastKey = -6;
			}
		}
	}

	// The selection text has the form "物品<id>数量<count>" followed by one closing character.
	public static int[] parseSelectedItem()
	{
		int itemIndex = menuFooter.indexOf("物品");
		int countIndex = menuFooter.indexOf("数量");
		
		if (itemIndex < 0) {
			return null;
		}
		
		if (countIndex < 0) {
			return null;
		}
		
		// For example "物品12数量3" plus the closing character gives {12, 3}.
		int itemId = Integer.parseInt(menuFooter.substring(itemIndex + 2, countIndex));
		int quantity = Integer.parseInt(menuFooter.substring(countIndex + 2, menuFooter.length() - 1));
		
		// Non-positive ids such as -24 skip the catalogue checks.
		if (itemId > 0)
		{
			Item item = Item.getById(itemId);
			
			if (item.type == 18) {
				return null;
			}
			
			// Equipment-range types 26..83 that are bound cannot be traded. attributes[0] is
			// masked to read it as 0..255.
			if (item.type >= 26 && item.type <= 83 && Item.bindStates[item.attributes[0] & 255].equals("已绑定")) {
				return null;
			}
		}
		
		return new int[]{itemId, quantity};
	}

	// Maps the code to a screen; for the listed screens, requests the matching category and opens it.
	public static void openCategoryScreen(Object data, int code)
	{
		int screenId;
		
		switch (screenId = ScreenMap.resolve(code))
		{
			case 134:
			case 135:
			case 136:
			case 137:
			case 138:
			case 139:
			case 140:
			case 141:
			case 234:
			case 235:
			case 236:
			case 237:
			case 238:
			{
				int category = 0;
				
				switch (screenId)
				{
					case 134:
						category = 1;
						break;
					case 135:
						category = 9;
						break;
					case 136:
						category = 3;
						break;
					case 137:
						category = 15;
						break;
					case 138:
						category = 16;
						break;
					case 234:
					case 235:
					case 236:
					case 237:
					case 238:
						// 234..238 map to categories 10..14; screens 139..141 keep category 0.
						category = 10 + screenId - 234;
						break;
					default:
						break;
				}
				
				// Old results are cleared before the request so the new screen does not show stale
				// entries.
				GameCanvas.resultList.removeAllElements();
				GameCanvas.postEvent(new Integer(category), 99);
				push(data, screenId);
				break;
			}
			default:
				break;
		}
	}
}
