import javax.microedition.lcdui.Graphics;

public final class ScreenPainter extends ActionPanel {

    public static ActorSprite[] panels;

    static {
        // Three panel sprites are allocated when the class loads. The slots start null.
        panels = new ActorSprite[3];
    }

        // 玩家信息 / 包裹面板：上方为装备栏与角色预览，下方为属性文本或物品列表
        private static void drawPlayerPanel(Graphics g, GameState ps)
        {
            // touchState 0 is the one-time setup pass. State 1 handles keys and draws.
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
                    Role role = Role.fetchOrCreate(entry.playerId);

                    // A role with slot -1 only gets the bare frame. touchState stays 0, so the
                    // whole setup runs again on the next call. Until then -7 is the only key that
                    // has any effect.
                    if (role.slot == -1)
                    {
                        drawPlayerFrame(g, ps, 0, 0, screenWidth, screenHeight, true);

                        if (ps.pendingButton == -7)
                            closeMenu();

                        return;
                    }

                    // Another player's sprite is looked up by role id. The local role, or an unset
                    // id, uses the local player's own state.
                    if (role.id != -1 && role.id != AppState.localRole.id)
                        previewState = (ActorSprite)Actors.spriteMap.lookup(new Integer(role.id));
                    else
                        previewState = Role.localPlayerState;

                    // When no sprite exists, one is built from packedInfo, but only if packedInfo
                    // is non-negative. Otherwise previewState stays null and no figure is drawn.
                    if (previewState == null && role.packedInfo >= 0)
                    {
                        previewState = new ActorSprite(role.id, 0);
                        previewState.group = 2;
                        Actors.decodeSpriteData(previewState, role.packedInfo);

                        // A negative appearance[1] selects group 0. The preview drawing below
                        // repeats this test every frame.
                        if (previewState.appearance[1] < 0)
                            previewState.group = 0;
                    }

                    RoleStats stats = role.getVisual();
                    // The split between the equipment area and the lower area is 9/16 of the
                    // height, but never less than 130. A 320 px screen gives 180; a 176 px screen
                    // gives 99, which is raised to 130.
                    int top = screenHeight * 9 / 16;

                    if (top < 130)
                        top = 130;

                    String classNames[] = { "\u6218\u58eb", "\u6cd5\u5e08", "\u9a91\u58eb", "\u523a\u5ba2", "\u65a9\u9b54\u8005",
                            "\u89d2\u6597\u8005", "\u7834\u574f\u8005", "\u64cd\u63a7\u8005", "\u6551\u8d4e\u8005",
                            "\u5b88\u62a4\u8005", "\u88ad\u51fb\u8005", "\u6e38\u8361\u8005" };

                    // The widget is created only when absent, so its size is fixed from the top
                    // value of the first pass. It is placed 10 px below top, and its height leaves
                    // 15 px plus one text line at the bottom.
                    if (ps.widget == null)
                    {
                        ps.widget = new RichTextView(20, top + 10, screenWidth - 40, screenHeight - top - 15 - GameDraw.lineHeight);
                    }

                    ps.widget.setCaption(new StringBuffer().append("\u540d\u5b57\uff1a").append(role.displayName).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u7b49\u7ea7\uff1a").append(role.prevStateCode).toString());

                    // classNames has 12 entries, so a non-negative slot must be below 12 or the
                    // lookup throws.
                    if (role.slot >= 0)
                        ps.widget.setTitle(new StringBuffer().append("\u804c\u4e1a\uff1a").append(classNames[role.slot]).toString());

                    ps.widget.setTitle(new StringBuffer().append("\u8f6c\u751f\uff1a").append(role.rank).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u516c\u4f1a\uff1a").append(role.extraInfo).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u4e8b\u8ff9\u70b9\u6570\uff1a").append(role.variant).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u751f\u547d\u4e0a\u9650\uff1a").append(role.scale).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u9b54\u529b\u4e0a\u9650\uff1a").append(role.frameCount).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u7269\u7406\u653b\u51fb\uff1a").append(stats.physicalAttack).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u7269\u7406\u9632\u5fa1\uff1a").append(stats.physicalDefense).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u9b54\u6cd5\u653b\u51fb\uff1a").append(stats.magicAttack).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u9b54\u6cd5\u9632\u5fa1\uff1a").append(stats.magicDefense).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u91cd\u51fb\uff1a").append(stats.critical).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u95ea\u907f\uff1a").append(stats.dodge).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u97e7\u6027\uff1a").append(stats.toughness).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u547d\u4e2d\uff1a").append(stats.accuracy).toString());
                    // Each element line inserts a tag carrying half the widget width between the
                    // two values. This puts the second value in a right-hand column.
                    ps.widget.setTitle(new StringBuffer().append("\u706b\u4f24\uff1a").append(stats.fireDamage).append("<\u5b9a\u4f4d").append(ps.widget.width / 2).append(">").append("\u706b\u6297\uff1a").append(stats.fireResist).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u571f\u4f24\uff1a").append(stats.earthDamage).append("<\u5b9a\u4f4d").append(ps.widget.width / 2).append(">").append("\u571f\u6297\uff1a").append(stats.earthResist).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u98ce\u4f24\uff1a").append(stats.windDamage).append("<\u5b9a\u4f4d").append(ps.widget.width / 2).append(">").append("\u98ce\u6297\uff1a").append(stats.windResist).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u6c34\u4f24\uff1a").append(stats.waterDamage).append("<\u5b9a\u4f4d").append(ps.widget.width / 2).append(">").append("\u6c34\u6297\uff1a").append(stats.waterResist).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u96f7\u4f24\uff1a").append(stats.thunderDamage).append("<\u5b9a\u4f4d").append(ps.widget.width / 2).append(">").append("\u96f7\u6297\uff1a").append(stats.thunderResist).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u5149\u4f24\uff1a").append(stats.lightDamage).append("<\u5b9a\u4f4d").append(ps.widget.width / 2).append(">").append("\u5149\u6297\uff1a").append(stats.lightResist).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u6697\u4f24\uff1a").append(stats.darkDamage).append("<\u5b9a\u4f4d").append(ps.widget.width / 2).append(">").append("\u6697\u6297\uff1a").append(stats.darkResist).toString());
                    ps.widget.setTitle(new StringBuffer().append("\u7cbe\u795e\u4f24\uff1a").append(stats.spiritDamage).append("<\u5b9a\u4f4d").append(ps.widget.width / 2).append(">").append("\u7cbe\u795e\u6297\uff1a").append(stats.spiritResist).toString());
                    // The value is stored in hundredths of a percent. For example, 1234 prints as
                    // 12.34%.
                    ps.widget.setTitle(new StringBuffer().append("\u4eba\u578b\u6613\u4f24\uff1a").append(stats.humanoidVulnerability / 100).append(".").append(stats.humanoidVulnerability % 100).append("%").toString());
                    ps.widget.setTitle(new StringBuffer().append("\u4ea1\u7075\u6613\u4f24\uff1a").append(stats.undeadVulnerability / 100).append(".").append(stats.undeadVulnerability % 100).append("%").toString());
                    ps.widget.setTitle(new StringBuffer().append("\u91ce\u517d\u6613\u4f24\uff1a").append(stats.beastVulnerability / 100).append(".").append(stats.beastVulnerability % 100).append("%").toString());
                    ps.widget.setTitle(new StringBuffer().append("\u690d\u7269\u6613\u4f24\uff1a").append(stats.plantVulnerability / 100).append(".").append(stats.plantVulnerability % 100).append("%").toString());
                    ps.widget.setTitle(new StringBuffer().append("\u4eba\u578b\u514d\u4f24\uff1a").append(stats.humanoidReduction / 100).append(".").append(stats.humanoidReduction % 100).append("%").toString());
                    ps.widget.setTitle(new StringBuffer().append("\u4ea1\u7075\u514d\u4f24\uff1a").append(stats.undeadReduction / 100).append(".").append(stats.undeadReduction % 100).append("%").toString());
                    ps.widget.setTitle(new StringBuffer().append("\u91ce\u517d\u514d\u4f24\uff1a").append(stats.beastReduction / 100).append(".").append(stats.beastReduction % 100).append("%").toString());
                    ps.widget.setTitle(new StringBuffer().append("\u690d\u7269\u514d\u4f24\uff1a").append(stats.plantReduction / 100).append(".").append(stats.plantReduction % 100).append("%").toString());
                }
                else
                {
                    ps.buttonLabels[0] = "\u5305\u88f9";
                    previewState = Role.localPlayerState;
                }

                // Editing stays on for the 0x22 inventory view. The close key clears it only when
                // no events are pending.
                if (ps.action == 0x22)
                    AppState.editing = true;

                // Set before the fall-through, so later calls skip the setup above and go directly
                // to the state 1 drawing and key handling.
                ps.touchState = 1;
                drawPlayerFrame(g, ps, 0, 0, screenWidth, screenHeight, true);
            }
            // There is no break here, so state 0 falls straight into state 1. The setup pass both
            // prepares the panel and draws it in the same call.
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
                    role = AppState.localRole;
                }

                // This must match the top value computed in state 0, because the widget was sized
                // from it.
                int top = screenHeight * 9 / 16;

                if (top < 130)
                    top = 130;

                int slotSize = 28;
                int gridPad = 10;

                // Screens up to 240 px tall use 24 px slots and no vertical grid padding.
                if (screenHeight <= 240)
                {
                    slotSize = 24;
                    gridPad = 0;
                }

                // inset is 4 for 28 px slots and 0 for 24 px slots. Half of it centres the 24 px
                // frame image inside the slot.
                int inset = slotSize - 24;
                // One inventory cell is 24 px wide. A 240 px width gives (240 - 25) / 24 = 8
                // columns, and gridX = 10 + (215 - 192) / 2 = 21, which centres the leftover
                // space.
                int columns = (screenWidth - 25) / 24;
                // For example, height 320, top 180, a 16 px line and gridPad 10 give (320 - 180 -
                // 16 - 10 - 20) / 24 = 3 rows.
                int rows = (screenHeight - top - GameDraw.lineHeight - 10 - 2 * gridPad) / 24;
                int gridX = 10 + (screenWidth - 25 - columns * 24) / 2;
                int gridY = top + 5 + (screenHeight - top - 10 - GameDraw.lineHeight - rows * 24) / 2;

                // Each pair handles the same action: -5 and '5' (0x35) select, -4 and '6' move
                // right, -3 and '4' move left, -2 and '8' move down, -1 and '2' move up.
                switch (ps.pendingButton)
                {

                case -7:

                    // The 0xf9 view was opened from the input form, so closing hands the display
                    // back to it.
                    if (ps.action == 0xf9)
                    {
                        InputForm form = (InputForm)inputForm;
                        AppState.display.setCurrent(form);
                    }

                    // When events are queued, event 47 is posted instead of clearing editing.
                    if (AppState.pendingEvents.size() > 0)
                        AppState.postEvent(new Integer(-1), 47);
                    else
                        AppState.editing = false;

                    // Cleared so the next panel does not reuse this role's sprite.
                    previewState = null;
                    closeMenu();
                    return;
                case -6:

                    // The request is sent only in the 0x73 view, for the role under inspection.
                    if (ps.action == 0x73)
                    {
                        ListEntry entry = (ListEntry)ps.data;
                        role = Role.resolveOrCreate(entry.playerId);
                        AppState.eventSink.request(role, 0x15);
                    }
                    break;
                case -5:
                case 0x35:

                    if (ps.action == 0x22)
                    {
                        if (ps.activeList == 0x00)
                        {
                            if (ps.selectedIndex >= Item.inventory.size())
                            {
                                break;
                            }

                            Envelope selected = (Envelope)Item.inventory.elementAt(ps.selectedIndex);
                            // Stays 0 for a null entry and for types not listed. Types 1-16 except
                            // 13, plus 21-22, give 1; types 26-79 give 2.
                            int category = 0;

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

                            openItemMenu(selected, 180);
                            // Written after openItemMenu, so the values land on whichever panel is
                            // active once that call returns.
                            activePanel.activeList = category;
                            activePanel.touchState = 0;
                            break;
                        }

                        if (ps.activeList == 0x01 && Role.itemSlots[ps.selectedIndex] != null)
                        {
                            // Equipment slots hold a bare item, so it is wrapped with version 1
                            // before being passed to the menu.
                            Envelope wrapper = new Envelope();
                            wrapper.payload = Role.itemSlots[ps.selectedIndex];
                            wrapper.version = 0x01;
                            openItemMenu(wrapper, 180);
                            // List 3 marks a menu opened from an equipment slot rather than from
                            // the inventory.
                            activePanel.activeList = 3;
                            activePanel.touchState = 0;
                        }
                        break;
                    }
                    else if (ps.action == 0x73)
                    {
                        if (ps.activeList == 0x01)
                        {
                            RoleStats stats = role.getVisual();
                            Item equipped = Item.getById(stats.equipIds[ps.selectedIndex]);

                            if (equipped != null)
                            {
                                Envelope wrapper = new Envelope();
                                wrapper.payload = equipped;
                                wrapper.version = 0x01;
                                openItemDetail(wrapper.payload, 78);
                            }
                        }
                        break;
                    }
                    else if (ps.action == 0x7a)
                    {
                        // Only the inventory list can be picked in this view. In the equipment
                        // list the key returns without drawing this frame.
                        if (ps.activeList != 0x00)
                            return;

                        if (ps.selectedIndex >= Item.inventory.size())
                            break;

                        Envelope selected = null;

                        if (ps.selectedIndex < Item.inventory.size())
                            selected = (Envelope)Item.inventory.elementAt(ps.selectedIndex);

                        // A fresh envelope is stored here before the menu opens, holding the
                        // chosen item's payload.
                        GameDraw.settings = new Envelope();
                        GameDraw.settings.payload = selected.payload;
                        openItemMenu(selected, 195);
                        break;
                    }
                    else if (ps.action == 0xf9)
                    {
                        if (ps.activeList != 0x00 || ps.selectedIndex >= Item.inventory.size())
                        {
                            break;
                        }

                        InputForm form = (InputForm)inputForm;
                        String text = form.inputField.getString();
                        // The inventory position is appended in brackets. For example, "abc" at
                        // index 7 becomes "abc[7]".
                        String appended = new StringBuffer().append(text).append("[").append(ps.selectedIndex).append("]").toString();

                        // If the text would exceed the field limit, it is left unchanged, but the
                        // form is still shown and the panel closed.
                        if (appended.length() <= form.inputField.getMaxSize())
                            form.inputField.setString(appended);

                        AppState.display.setCurrent(form);
                        closeMenu();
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

                        GameDraw.settings = new Envelope();
                        GameDraw.settings.payload = selected.payload;
                        openItemMenu(selected, 250);
                    }

                    break;
                case -4:
                case 0x36:

                    // In the inventory the cursor steps one cell. In the equipment bar it steps
                    // one column.
                    if (ps.activeList == 0x00)
                        ps.selectedIndex++;
                    else
                        ps.menuIndex++;

                    // The inventory scroll row follows the cursor. At 8 columns, index 17 scrolls
                    // to row 2.
                    if (ps.activeList == 0x00)
                        ps.scrollRowOffset = ps.selectedIndex / columns;
                    else
                        ps.scrollColOffset = ps.listIndex / columns;

                    break;
                case -3:
                case 0x34:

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
                case 0x38:

                    // In the picking views there is no equipment bar, so vertical keys always act
                    // on the inventory.
                    if (ps.action == 0x7a || ps.action == 0xf9 || ps.action == 0xe9)
                    {
                        ps.activeList = 0;
                        ps.selectedIndex += columns;
                    }
                    else if (ps.activeList == 0x00)
                    {
                        if (ps.action == 0x22)
                            ps.selectedIndex += columns;
                        else if (ps.action == 0x73)
                            ps.widget.scrollDown();
                    }
                    else
                    {
                        // Columns 0 and 5 have 4 rows and columns 1 and 4 have 3. The middle
                        // columns have a single slot, so any step down leaves the bar.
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
                case 0x32:

                    if (ps.action == 0x7a || ps.action == 0xf9 || ps.action == 0xe9)
                    {
                        ps.activeList = 0;
                        ps.selectedIndex -= columns;
                    }
                    else if (ps.activeList == 0x00)
                    {
                        if (ps.action == 0x22)
                        {
                            ps.selectedIndex -= columns;

                            // Moving above the first inventory row moves focus up into the
                            // equipment bar.
                            if (ps.selectedIndex < 0)
                                ps.activeList = 1;
                        }
                        else if (ps.action == 0x73)
                        {
                            // The text must be scrolled back to the top before focus can move up
                            // to the equipment bar.
                            if (ps.widget.scrollOffset == 0)
                                ps.activeList = 1;
                            else
                                ps.widget.scrollUp();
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

                // Bounds are applied only after the key handling, so each branch above may push an
                // index past its range. menuIndex covers the 6 columns. listIndex is bounded by
                // the column's slot count: 4 for columns 0 and 5, 3 for columns 1 and 4, and 0 for
                // the single-slot middle columns.
                ps.selectedIndex = GameDraw.clampIndex(ps.selectedIndex, GameDraw.cellSize);
                ps.menuIndex = GameDraw.wrapIndex(ps.menuIndex, 6);

                if (ps.menuIndex == 0 || ps.menuIndex == 5)
                    ps.listIndex = GameDraw.wrapIndex(ps.listIndex, 4);
                else if (ps.menuIndex == 1 || ps.menuIndex == 4)
                    ps.listIndex = GameDraw.wrapIndex(ps.listIndex, 3);
                else
                    ps.listIndex = 0;

                // The equipment cursor maps onto 16 slot indices. Column 0 rows 0-3 give 0-3,
                // column 1 rows 0-2 give 4-6, column 2 gives 7, column 3 gives 8, column 4 rows
                // 0-2 give 9-11, and column 5 rows 0-3 give 12-15. This overwrites the inventory
                // position, which is why leaving the equipment bar resets selectedIndex to 0.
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

                    // The tooltip shows the equipped item's name, or the slot's default label when
                    // the slot is empty.
                    if (ps.action == 0x73)
                    {
                        RoleStats stats = role.getVisual();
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

                drawHeaderBar(g, top);
                drawPlayerFrame(g, ps, 0, 0, screenWidth, screenHeight, false);
                // For example, with a width of 240 each of the 6 columns is 36 px, and a 28 px
                // slot in column 0 starts at x = 10 + (36 - 28) / 2 = 14.
                int areaHeight = top - 5 - GameDraw.lineHeight;
                int columnWidth = (screenWidth - 20) / 6;
                int rowHeight = areaHeight / 4;

                for (int column = 0; column < 6; column++)
                {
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
                                RoleStats stats = role.getVisual();
                                Item equipped = Item.getById(stats.equipIds[slotIndex]);

                                if (equipped != null)
                                    drawIcon(g, equipped.level, slotX + inset / 2 + 3, slotY + inset / 2 + 3, null);
                            }
                            else
                            {
                                // Empty local slots are filled from the role's equip ids the first
                                // time they are drawn. A slot with no item repeats the lookup
                                // every frame.
                                if (Role.itemSlots[slotIndex] == null)
                                {
                                    RoleStats stats = role.getVisual();
                                    Role.itemSlots[slotIndex] = Item.getById(stats.equipIds[slotIndex]);
                                }

                                if (Role.itemSlots[slotIndex] != null)
                                    drawIcon(g, Role.itemSlots[slotIndex].level, slotX + inset / 2 + 3, slotY + inset / 2 + 3, null);
                            }

                            if (ps.activeList == 0x01 && ps.menuIndex == column && ps.listIndex == row)
                                GameDraw.drawBlinkFrame(g, slotX, slotY, slotSize - 1, slotSize - 1, true);

                            // The hit test covers only the inner 18x18 icon area. touchEvent 1
                            // moves the equipment cursor onto this slot. touchEvent 2 is consumed
                            // first and then replayed as key -5, so a second tap runs the same
                            // select path as the key.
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
                                    Tribe.canvas.keyPressed(-5);
                                }
                            }
                        }
                    }
                    else if (column == 1 || column == 4)
                    {
                        // The three slots in this column are centred vertically within the area.
                        int firstY = areaTop + (areaHeight - rowHeight * 3) / 2;
                        int bottom = firstY + (rowHeight - slotSize) / 2 + 2 * rowHeight + slotSize;
                        // shift is applied to every slot in this column, so the whole column moves
                        // up together.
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
                                RoleStats stats = role.getVisual();
                                Item equipped = Item.getById(stats.equipIds[slotIndex]);

                                if (equipped != null)
                                    drawIcon(g, equipped.level, slotX + inset / 2 + 3, slotY + inset / 2 + 3, null);
                            }
                            else
                            {
                                if (Role.itemSlots[slotIndex] == null)
                                {
                                    RoleStats stats = role.getVisual();
                                    Role.itemSlots[slotIndex] = Item.getById(stats.equipIds[slotIndex]);
                                }

                                if (Role.itemSlots[slotIndex] != null)
                                    drawIcon(g, Role.itemSlots[slotIndex].level, slotX + inset / 2 + 3, slotY + inset / 2 + 3, null);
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
                                    Tribe.canvas.keyPressed(-5);
                                }
                            }
                        }

                        if (column == 1)
                        {
                            // The bar width runs from column 1 to the right edge of column 4.
                            // Column 1's slotX plus three column widths is column 4's slotX, and
                            // adding slotSize reaches that slot's edge. The bar is pulled up to
                            // sit inside top when it would overlap the grid area below.
                            int labelY = firstY + (rowHeight - slotSize) / 2 + 2 * rowHeight + slotSize;

                            if (labelY + GameDraw.lineHeight > top)
                                labelY = top - GameDraw.lineHeight + 1;

                            g.setColor(16443316);
                            g.fillRect(slotX, labelY, columnWidth * 3 + slotSize, RichTextView.lineHeight);
                            g.setColor(6109008);
                            g.drawRect(slotX, labelY, columnWidth * 3 + slotSize, RichTextView.lineHeight);
                            GameDraw.drawScrollingText(g, tooltipText, slotX + 3, labelY + 2, columnWidth * 3 + slotSize - 6, GameDraw.fontHeight, 5717328, AppState.textFont);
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
                            RoleStats stats = role.getVisual();
                            Item equipped = Item.getById(stats.equipIds[slotIndex]);

                            if (equipped != null)
                                drawIcon(g, equipped.level, slotX + inset / 2 + 3, slotY + inset / 2 + 3, null);
                        }
                        else
                        {
                            if (Role.itemSlots[slotIndex] == null)
                            {
                                RoleStats stats = role.getVisual();
                                Role.itemSlots[slotIndex] = Item.getById(stats.equipIds[slotIndex]);
                            }

                            if (Role.itemSlots[slotIndex] != null)
                                drawIcon(g, Role.itemSlots[slotIndex].level, slotX + inset / 2 + 3, slotY + inset / 2 + 3, null);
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
                                Tribe.canvas.keyPressed(-5);
                            }
                        }

                        if (column == 2)
                        {
                            // 角色形象预览框
                            int boxX = slotX + inset / 2;
                            // The preview box sits under column 2's slot and spans into column 3.
                            // inset is removed so it lines up with the slot frames.
                            int boxY = slotY + slotSize + 1 + inset / 2;
                            int boxWidth = slotSize + columnWidth - inset;
                            int boxHeight = areaHeight - rowHeight - GameDraw.lineHeight - inset;
                            g.setColor(13349041);
                            g.fillRoundRect(slotX, slotY + slotSize + 1, slotSize + columnWidth, areaHeight - rowHeight - GameDraw.lineHeight, 0x05, 0x05);
                            drawPreviewBox(g, boxX, boxY, boxWidth, boxHeight);

                            if (previewState != null)
                            {
                                byte animType = previewState.animType;
                                int animId = previewState.animId;
                                // The group is reset every frame, because the branch below may
                                // have set it to 0.
                                previewState.group = 2;

                                if (previewState.appearance[1] < 0)
                                {
                                    animType = 1;
                                    animId = previewState.appearance[2];
                                    previewState.group = 0;
                                }

                                // The figure is anchored 22 px below the box centre, since y is
                                // (boxHeight + 44) / 2.
                                SpriteRenderer.drawSprite(g, Actors.getAnimation(animType, animId), previewState, boxX + boxWidth / 2, boxY + (boxHeight + 44) / 2, 0,
                                        0, true, (byte) 3);
                            }
                        }
                    }
                }

                if (ps.action == 0x73)
                {
                    // A tap inside the text area returns focus from the equipment bar to the lower
                    // area.
                    if (GameDraw.rectsIntersect(ps.touchX, ps.touchY, 1, 1, ps.widget.x, ps.widget.y, ps.widget.width, ps.widget.height) && ps.touchEvent == 1)
                        ps.activeList = 0;

                    paintWidget(g, ps, ps.widget, true);
                }
                else
                {
                    drawBackdrop(g, 10, top + 5, screenWidth - 20, screenHeight - top - 10 - GameDraw.lineHeight, 0);
                    drawItemGrid(g, Item.inventory, ps, gridX, gridY, columns, rows, GameDraw.cellSize, 0);
                }

                break;
            }
            default:
                break;
            }

            // The inventory-style views also draw icon 140 and Role.tempIndex as digits along the
            // bottom line.
            if (ps.action == 0x22 || ps.action == 0x7a || ps.action == 0xe9)
            {
                drawIcon(g, 140, screenWidth / 2 - 38, screenHeight - GameDraw.lineHeight + 2, null);
                GameDraw.drawDigitImages(g, GameState.levelNumImage, Role.tempIndex, screenWidth / 2 - 20, screenHeight - GameDraw.lineHeight / 2 - 2, 6, 7, 0, 1);
            }
        }

}
