import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Text dialogs for panel actions: account, guild, recharge, reward and auction pages
public class ActionPanel extends GameState {

    // ================================================================
    // ====================  DIALOG RENDERER  ======================
    // ================================================================

    /**
     * Builds the scrollable text dialog for the panel's action, draws it and
     * handles its key input.
     */
    public static void paintDialog(Graphics g, GameState panel) {
        // === Phase 1: Initialize widget geometry ===
        if (panel.touchState == 0 || panel.touchState == 2) {
            // The view is created once per panel and reused on every rebuild, so each case below
            // either clears or resets it, or sets its caption again.
            if (panel.widget == null) {
                // Build the dialog scroll view with standard geometry
                panel.widget = new RichTextView(
                    10, 15 + UiMetrics.lineHeight,
                    screenWidth - 20,
                    screenHeight - UiMetrics.lineHeight * 2 - 25);
            }

            // === Phase 2: Populate content based on dialog configuration ===
            switch (panel.action) {
                case 4: // Official site and customer service
                    currentState.labels[0] = "官方网址";
                    panel.widget.setCaption("官方网址：<网址wap.gamesite.example>");
                    panel.widget.setTitle("客服电话：05710000000");
                    panel.widget.setTitle("在线时间：周一至周五，9点30分到17点30分");
                    break;

                case 10: // Change password
                    panel.labels[0] = "修改登陆密码";
                    panel.widget.clearContents();
                    panel.widget.setCaption("输入旧密码：<输入文字" + statusText + ">");
                    panel.widget.setTitle("输入新密码：<输入文字" + statusLine + ">");
                    panel.widget.setTitle("重复新密码：<输入文字" + statusHint + ">");
                    panel.widget.setTitle("此操作将会修改玩家登陆游戏时的密码！");
                    buildItemLists(panel.widget);
                    break;

                case 35: // Lock account
                    panel.labels[0] = "锁定账号";
                    panel.widget.clearContents();
                    panel.widget.setTitle("输入新密码：<输入文字" + statusLine + ">");
                    panel.widget.setTitle("重复新密码：<输入文字" + statusHint + ">");
                    panel.widget.setTitle("此操作将会锁定玩家账号，重新登陆后生效，对游戏币、金币、物品、交易、邮件、商城、公会、离婚、删好友等对帐号有危害性的操作进行保护。每次登陆，只有解锁后才能取消以上保护！");
                    buildItemLists(panel.widget);
                    break;

                case 36: // Unlock account
                    panel.labels[0] = "解锁账号";
                    panel.widget.clearContents();
                    panel.widget.setTitle("解锁密码：<输入文字" + statusText + ">");
                    panel.widget.setTitle("此操作将会解锁玩家账号，解锁后玩家可以正常进行一切操作！");
                    buildItemLists(panel.widget);
                    break;

                case 96: { // Message with reply menu
                    panel.labels[1] = "菜单";
                    panel.widget.setBounds(15, 15 + UiMetrics.lineHeight + 10,
                        screenWidth - 30, screenHeight - UiMetrics.lineHeight * 2 - 40);
                    Gift gift = (Gift) panel.data;
                    panel.labels[0] = gift.title;
                    panel.widget.setCaption(gift.text);
                    break;
                }

                case 127: { // Generic system message
                    Gift gift = (Gift) panel.data;
                    panel.labels[0] = gift.title;
                    panel.widget.setCaption(gift.text);
                    break;
                }

                case 130: { // Guild announcement
                    panel.labels[0] = "公会公告";
                    panel.widget.setCaption(infoText);
                    // Stamina 1 is the leader, the first entry in the role list of the guild info
                    // panel; confirm opens the editor only in that case.
                    if (Role.stamina == 1) { // Guild leader can post
                        panel.labels[1] = "发布";
                    }
                    break;
                }

                case 131: { // Guild info panel
                    panel.labels[0] = "公会信息";
                    panel.widget.setBounds(15, 15 + UiMetrics.lineHeight + 10,
                        screenWidth - 30, screenHeight - UiMetrics.lineHeight * 2 - 40);

                    // State 2 means a rebuild after content was not ready, so existing lines are
                    // cleared; on the first build the view is reset instead.
                    if (panel.touchState == 2) {
                        panel.widget.clearContents();
                    } else {
                        panel.widget.reset();
                    }

                    // Indexed by Role.stamina - 1, so the line is shown only for stamina 1 to 4; 0
                    // skips it.
                    String[] roleNames = {"会长", "副会长", "长老", "执事"};
                    // Indexed by Role.prestige - 1, so prestige 1 to 14 maps to a name; 0 skips
                    // the line.
                    String[] honorNames = {"佣兵", "勇士", "精英", "初级骑士", "中级骑士",
                                            "高级骑士", "骑士长", "守备", "统领", "男爵",
                                            "子爵", "伯爵", "侯爵", "公爵"};

                    panel.widget.setTitle("名称：" + GameState2.roleTitle.extraInfo);
                    if (Role.mood > 0) {
                        panel.widget.setTitle("等级：" + Role.mood);
                    }
                    if (Role.stamina > 0) {
                        panel.widget.setTitle("职位：" + roleNames[Role.stamina - 1]);
                    }
                    if (Role.prestige > 0) {
                        panel.widget.setTitle("荣誉职位：" + honorNames[Role.prestige - 1]);
                    }
                    panel.widget.setTitle("贡献：" + Role.level);
                    panel.widget.setTitle("战绩：" + Role.karma);
                    panel.widget.setTitle("建设度：" + Role.mp);
                    panel.widget.setTitle("行动力：" + Role.gold);
                    panel.widget.setTitle("盟友公会：" + Role.accountName);
                    if (Role.dirtyMask > 0) {
                        panel.widget.setTitle("盟友公会等级：" + Role.dirtyMask);
                    }
                    panel.widget.setTitle("盟友公会友好度：" + Role.attack);
                    break;
                }

                case 164: { // Card recharge
                    // A non-null rawData marks the list as already parsed, so parsing happens only
                    // on the first build and the flags survive rebuilds.
                    if (rawData == null) {
                        Object[] entry = (Object[]) GameState2.entries.elementAt(panel.parent.selectedIndex);
                        panel.labels[0] = (String) entry[0];
                        Object[] parameters = (Object[]) panel.data;
                        String targetServer = (String) parameters[1];
                        Vector serverNames = new Vector();
                        int lastIndex = 0;

                        // Parse the '|'-separated values; the last one ends at '?'
                        int pos;
                        // Example: "2|10|30?x" gives itemIds {2, 10, 30}; the first value is the
                        // text before the first '|' and the last stops at the '?'.
                        int start = lastIndex;
                        while ((pos = targetServer.indexOf("|", start)) != -1) {
                            int nextPipe = targetServer.indexOf("|", pos + 1);
                            // lastIndex is still 0 only on the first pass, so the leading segment
                            // is added once.
                            if (lastIndex == 0) {
                                // First segment precedes the first separator
                                serverNames.addElement(targetServer.substring(0, pos));
                            }
                            if (-1 == nextPipe) {
                                int question = targetServer.indexOf("?", pos + 1);
                                nextPipe = targetServer.length();
                                if (question < nextPipe) {
                                    nextPipe = question;
                                }
                            }
                            // Empty segments such as "||" add nothing.
                            if (-1 != nextPipe && nextPipe > pos + 1) {
                                serverNames.addElement(targetServer.substring(pos + 1, nextPipe));
                            }
                            lastIndex = nextPipe;
                            start = lastIndex;
                        }
                        int nextLine = serverNames.size();
                        // One amount per value, with a matching selection flag in rawData that
                        // starts at 0 (unselected).
                        itemIds = new int[nextLine];
                        rawData = new byte[nextLine];
                        for (int i = 0; i < serverNames.size(); i++) {
                            // Every segment must be a decimal integer, otherwise parseInt throws
                            // NumberFormatException.
                            itemIds[i] = Integer.parseInt((String) serverNames.elementAt(i));
                        }
                    }
                    panel.widget.clearContents();
                    panel.widget.setTitle("序列号/卡号：");
                    panel.widget.setTitle("<输入文字" + itemName + ">");
                    panel.widget.setTitle("充值卡密码：");
                    panel.widget.setTitle("<输入文字" + itemInfo + ">");
                    // A first value of 0 means no fixed denominations, so no choice is listed and
                    // confirm sends amount 0.
                    if (itemIds[0] > 0) {  // Denominations to choose from
                        panel.widget.setTitle("注意：选择面额必须和实际面额一致，否则会导致充值卡作废。");
                        if (rawData != null) {
                            panel.widget.setTitle("选择面额：");
                            for (int i = 0; i < rawData.length; i++) {
                                String value = itemIds[i] + "元";
                                // Centres the amount, e.g. widget width 200 and text width 30 give
                                // (200 - 30) / 2 = 85.
                                int moddedX = panel.widget.width
                                    - UiMetrics.font.stringWidth(value);
                                panel.widget.setTitle("<选择" + rawData[i] + "><定位"
                                    + moddedX / 2 + ">" + value);
                            }
                        }
                    }
                    buildItemLists(panel.widget);
                    break;
                }

                case 178: { // Reward claim
                    panel.widget.setBounds(15, 15 + UiMetrics.lineHeight + 10,
                        screenWidth - 30, screenHeight - UiMetrics.lineHeight * 2 - 40);
                    Integer ticket = (Integer) panel.data;
                    // ticket must be at least 2, because cityNames is indexed from ticket - 2.
                    String category = cityNames[ticket.intValue() - 2];
                    panel.labels[0] = category + "奖励";
                    panel.labels[1] = "领取";
                    panel.widget.clearContents();
                    for (int i = 0; i < GameState2.rewards.size(); i++) {
                        int[] item = (int[]) GameState2.rewards.elementAt(i);
                        String rewardText = "";
                        if (item[1] == 1 || item[1] == 12) { // Item reward
                            Item itemObj = Item.getById(item[0]);
                            // An item whose data has not arrived is named "???"; state 3 draws the
                            // frame now and rebuilds the list on the next paint. Reward types not
                            // listed below give an empty line.
                            if (itemObj.name.equals("???")) {
                                panel.touchState = 3; // Item not known yet: rebuild later
                            }
                            rewardText = "<物品" + item[0] + "数量" + item[2]
                                + "> " + itemObj.name;
                        } else if (item[1] == 3) {
                            rewardText = "金钱：" + item[2];
                        } else if (item[1] == 4) {
                            rewardText = "经验值：" + item[2];
                        } else if (item[1] == 7) {
                            rewardText = "公会功勋值：" + item[2];
                        } else if (item[1] == 8) {
                            rewardText = "公会声望值：" + item[2];
                        } else if (item[1] == 9) {
                            rewardText = "魅力：" + item[2];
                        } else if (item[1] == 10) {
                            rewardText = "荣誉：" + item[2];
                        }
                        panel.widget.setTitle(rewardText);
                    }
                    break;
                }

                case 179: { // Info article
                    UnitRecord record = (UnitRecord) panel.data;
                    panel.labels[0] = record.title;
                    panel.widget.setCaption(record.desc);
                    break;
                }

                case 227: { // Auction search/filter
                    panel.labels[0] = "拍卖搜索";
                    String[] categoryNames = {"武器", "项链", "戒指", "手镯", "上装", "头盔",
                                              "护手", "护腿", "鞋子", "勋章", "左图腾", "右图腾",
                                              "披风", "翅膀", "特殊", "时装", "宠物装备", "其它"};
                    // One check-box flag per category, kept across rebuilds until Back sets
                    // rawData to null.
                    if (rawData == null) {
                        rawData = new byte[categoryNames.length];
                    }
                    // Start of the second check-box column, e.g. areaWidth 223 gives (223 - 23) /
                    // 2 = 100.
                    int middle = (UiMetrics.areaWidth - 23) / 2;
                    if (panel.touchState == 2) {
                        panel.widget.clearContents();
                    } else {
                        panel.widget.reset();
                    }
                    panel.widget.setTitle("物品类型：");
                    // Two check boxes per line
                    for (int i = 0; i < rawData.length; i += 2) {
                        String name1 = "";
                        // Guards an odd category count; with 18 names every line holds two boxes.
                        if (i + 1 < rawData.length) {
                            name1 = "<定位" + middle + "><复选" + rawData[i + 1]
                                + ">" + categoryNames[i + 1];
                        }
                        String name2 = "<复选" + rawData[i] + ">" + categoryNames[i];
                        panel.widget.setTitle(name2 + name1);
                    }
                    panel.widget.setTitle("等级：<输入文字" + itemName + ">");
                    panel.widget.setTitle("名称：<输入文字" + itemDesc + ">");
                    panel.widget.setTitle("<确定搜索>");
                    panel.widget.setTitle("<确定已拍卖>");
                    buildItemLists(panel.widget);
                    break;
                }

                case 228: { // Auction listing placement
                    panel.labels[0] = "拍卖物品";
                    // Three duration options; each flag in rawData pairs with the hours at the
                    // same index in itemIds.
                    if (rawData == null) {
                        rawData = new byte[3];
                        itemIds = new int[3];
                        itemIds[0] = 8; // Auction durations in hours
                        itemIds[1] = 12;
                        itemIds[2] = 24;
                    }
                    if (panel.touchState == 2) {
                        panel.widget.clearContents();
                    } else {
                        panel.widget.reset();
                    }
                    panel.widget.setTitle("拍卖物品必须填写起拍价，一口价，选择拍卖时间。");
                    String itemName = "拍卖品:" + menuFooter;
                    int lineFull = panel.widget.width;
                    // Places the package button 30 pixels left of the widget's right edge.
                    panel.widget.setTitle(itemName + "<定位" + (lineFull - 30) + "><包裹>");
                    panel.widget.setTitle("起拍价(总价):<输入文字" + dialogText + ">");
                    panel.widget.setTitle("一口价(总价):<输入文字" + dialogTitle + ">");
                    panel.widget.setTitle("拍卖时间：");
                    for (int i = 0; i < rawData.length; i++) {
                        panel.widget.setTitle("<复选" + rawData[i] + ">"
                            + itemIds[i] + "小时");
                    }
                    panel.widget.setTitle("<确定开始拍卖>");
                    buildItemLists(panel.widget);
                    break;
                }

                case 244: { // Auction lot details
                    AuctionLot lot = (AuctionLot) panel.data;
                    // Lot details not received yet: building is skipped and Phase 3 draws the
                    // frame and retries on the next paint.
                    if (lot.slots == null) {
                        panel.touchState = 3;
                        break;
                    }
                    if (panel.touchState == 2) {
                        panel.widget.clearContents();
                    } else {
                        panel.widget.reset();
                    }
                    panel.widget.setTitle("<物品" + lot.slots[0].item.id + "数量" + lot.slots[0].count
                        + ">" + lot.slots[0].item.name);
                    panel.widget.setTitle("时间：" + lot.time);
                    panel.widget.setTitle("当前价(总价)：" + lot.prices[0]);
                    panel.widget.setTitle("一口价(总价)：" + lot.prices[1]);
                    panel.widget.setTitle("<确定刷新>");
                    // Bid and buy-now controls appear only when the grandparent action is 245, and
                    // cancel only when it is 246.
                    if (panel.parent.parent.action == 245) {
                        panel.widget.setTitle("竞拍价(总价)：<输入文字" + npcName + ">");
                        panel.widget.setTitle("<确定竞拍>");
                        panel.widget.setTitle("<确定一口价>");
                    } else if (panel.parent.parent.action == 246) {
                        panel.widget.setTitle("<确定取消>");
                    }
                    break;
                }

                case 281: { // Gift code / activation code
                    Object[] selected = (Object[]) GameState2.entries.elementAt(
                        panel.parent.selectedIndex);
                    panel.labels[0] = (String) selected[0];
                    panel.widget.clearContents();
                    panel.widget.setTitle("输入激活码：");
                    panel.widget.setTitle("<输入文字" + itemName + ">");
                    break;
                }
            }

            // === Phase 3: Content not ready: draw the frame and rebuild next time ===
            if (panel.touchState == 3) {
                // Switching to 2 makes the next paint rebuild with clearContents instead of reset.
                panel.touchState = 2;
                drawConfirmBox(g, panel, 0, 0,
                    screenWidth, screenHeight, true);
                return;
            }
            // Input handling and drawing begin on the next paint; the paint that builds the
            // content draws nothing.
            panel.touchState = 1;
            return;
        }

        // === Phase 4: Handle button events ===
        if (panel.touchState == 1) {
            // Dispatch based on pending button action
            switch (panel.pendingButton) {
                // Back
                case -7:
                    // The account dialogs share the status text fields, so they are cleared when
                    // leaving.
                    if (panel.action == 35 || panel.action == 36
                        || panel.action == 10) { // Account lock
                        clearStatusText();
                    } else if (panel.action == 227
                        || panel.action == 228) {
                        // Dropping rawData makes the auction dialogs recreate their option flags
                        // the next time they are built.
                        rawData = null;
                    }
                    pop();
                    return;

                // Confirm / main action
                case -6:
                    if (panel.action == 164) { // Card recharge
                        // If either field is empty, confirm does nothing.
                        if (itemName.length() != 0
                            && itemInfo.length() != 0) {
                            Object[] params = (Object[]) panel.data;
                            int choice = -1;
                            // The first flag equal to 1 is the chosen denomination.
                            for (int i = 0; i < rawData.length; i++) {
                                if (rawData[i] == 1) {
                                    choice = i;
                                    break;
                                }
                            }
                            // No selection: prompt when denominations exist, otherwise post with
                            // amount 0.
                            if (choice < 0 || choice > itemIds.length - 1) {
                                if (itemIds[0] > 0) { // Needs amount selection
                                    GameState2.addDialog(-1, 1,
                                        "请先选择对应的面额！", -1);
                                    return;
                                } else {
                                    GameState2.postEvent(new Object[]{
                                        params[0], Role.targetName,
                                        itemName, itemInfo, new Integer(0)
                                    }, 123);
                                    // break rather than return lets Phase 5 redraw after posting.
                                    break;
                                }
                            }
                            int amount = itemIds[choice];
                            // A zero amount is ignored without posting.
                            if (amount == 0) {
                                return;
                            } else {
                                GameState2.postEvent(new Object[]{
                                    params[0], Role.targetName,
                                    itemName, itemInfo, new Integer(amount)
                                }, 123);
                            }
                        } else {
                            return;
                        }
                    } else if (panel.action == 281) { // Gift code activation
                        Object[] params = (Object[]) panel.data;
                        // Uses the same event 123 as card recharge, with the code in both the card
                        // and password slots and amount 0.
                        GameState2.postEvent(new Object[]{
                            params[0], Role.targetName, itemName, itemName, new Integer(0)
                        }, 123);
                    } else if (panel.action == 35) { // Lock account
                        // Both new-password entries need at least four characters and must match
                        // before anything is sent.
                        if (statusLine.length() < 4
                            || statusHint.length() < 4) {
                            GameState2.addDialog(-1, 1,
                                "新密码长度至少要四位！", -1);
                            return;
                        }
                        if (!statusLine.equals(statusHint)) {
                            GameState2.addDialog(-1, 1,
                                "两次输入密码不相同！", -1);
                            return;
                        }
                        // Event 136 carries a mode byte: 1 lock, 2 unlock, 3 change password.
                        GameState2.postEvent(new Object[]{
                            statusLine, new Byte((byte) 1)
                        }, 136);
                        // The dialog is popped before the shared status text is cleared.
                        pop();
                        clearStatusText();
                    } else if (panel.action == 36) { // Unlock account
                        GameState2.postEvent(new Object[]{
                            statusText, new Byte((byte) 2)
                        }, 136);
                        pop();
                        clearStatusText();
                    } else if (panel.action == 10) { // Change password
                        // The old password entry is compared with Role.roleName.
                        if (!statusText.equals(Role.roleName)) {
                            GameState2.addDialog(-1, 1, "旧密码不正确！", -1);
                            return;
                        }
                        if (statusLine.length() < 4
                            || statusHint.length() < 4) {
                            GameState2.addDialog(-1, 1,
                                "新密码长度至少要四位！", -1);
                            return;
                        }
                        if (!statusLine.equals(statusHint)) {
                            GameState2.addDialog(-1, 1,
                                "两次输入密码不相同！", -1);
                            return;
                        }
                        GameState2.postEvent(new Object[]{
                            statusLine, new Byte((byte) 3)
                        }, 136);
                        pop();
                        clearStatusText();
                    } else if (panel.action == 178) { // Reward claim
                        int category = ((Integer) panel.data).intValue();
                        GameState2.postEvent(new Integer(category), 157);
                        pop();
                    } else if (panel.action == 96) { // Reply to message
                        Gift gift = (Gift) panel.data;
                        ListEntry newPanel = new ListEntry(gift.playerId);
                        // The recipient name is the text before the first space; without a space
                        // the default whisper label is used.
                        int space = gift.text.indexOf(" ");
                        if (space > -1) {
                            newPanel.name = gift.text.substring(0, space);
                        } else {
                            newPanel.name = "密语";
                        }
                        formHandler = newPanel;
                        push(newPanel, 100);
                    } else if (panel.action == 130
                        && Role.stamina == 1) {
                        // Guild leader posting announcement
                        InputForm.showEditor(0, helper);
                    }
                    // Branches that break reach the redraw below; branches that return skip
                    // drawing on this paint.
                    break;

                // Select
                case -5:
                    if (panel.action == 96) { // Reply to message
                        Gift gift = (Gift) panel.data;
                        ListEntry newPanel = new ListEntry(gift.playerId);
                        int space = gift.text.indexOf(" ");
                        if (space > -1) {
                            newPanel.name = gift.text.substring(0, space);
                        } else {
                            newPanel.name = "密语";
                        }
                        formHandler = newPanel;
                        push(newPanel, 100);
                    } else {
                        handleAction(panel.widget);
                    }
                    break;

                // Horizontal keys scroll the view and vertical keys move the selection, then the
                // dialog is redrawn.
                case -4:
                    panel.widget.scrollRight();
                    break;
                case -3:
                    panel.widget.scrollLeft();
                    break;
                case -2:
                    panel.widget.selectNext();
                    break;
                case -1:
                    panel.widget.selectPrevious();
                    break;
            }

            // === Phase 5: Redraw dialog box + widget ===
            drawConfirmBox(g, panel, 0, 0, screenWidth, screenHeight, true);
            // These three dialogs place their widget 5 pixels inside this sub-panel on every side
            // (widget at x 15, y lineHeight + 25; sub-panel at x 10, y lineHeight + 20).
            if (panel.action == 131 || panel.action == 96
                || panel.action == 178) {
                // Draw sub-panel for scrollable content
                drawSubPanel(g, 10, 15 + UiMetrics.lineHeight + 5,
                    screenWidth - 20, screenHeight - UiMetrics.lineHeight * 2 - 30,
                    0, true);
            }
            // Drawn after the frame and sub-panel so the text lies on top of them.
            if (panel.widget != null) {
                paintWidget(g, panel, panel.widget, false);
            }
        }
    }

}
