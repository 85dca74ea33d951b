import javax.microedition.lcdui.Graphics;

public final class ScreenPainter extends BasePainter {

    /** 每插槽字符数 — 每个插槽占用 2 个字符 (属性键+数值) */
    public static final int CORE_SLOT_STRIDE = 2;

    // 装备属性数组中插槽数量所在位置
    private static final int ATTR_PROP_COUNT_OFFSET = 17;
    private static final int CIRCLE_RING_OFFSET = 25;
    public static byte craftMode;
    public static PlayerState[] panels = new PlayerState[3];

    /** 绘制材料槽面板 (合成、打孔、镶嵌、改良、升级等) 并处理按键与触摸 */
    private static void drawCraftMenu(Graphics g, GameState s) {
        Object[] params = (Object[]) s.data;
        s.buttonLabels[0] = (String) params[0];
        int mode = ((Integer) params[1]).intValue();
        int slotCount = 1;
        // This runs one pass only, and the first matching branch sets slotCount. A mode with no
        // match keeps a single slot.
        do {
            if (mode == 0 && s.buttonLabels[0].equals("\u7279\u6b8a\u5408\u6210"))
                slotCount = 5 + (items[0] != null ? ((items[0].name.indexOf("\u5973\u795e") <= -1) ? 0 : -2) : 0);
            else if (mode == 10 && s.buttonLabels[0].equals("\u7279\u6b8a\u5408\u6210"))
                slotCount = 3;
            else if (mode == 19 && s.buttonLabels[0].equals("\u7279\u6b8a\u5408\u6210"))
                slotCount = 5;
            else if (mode == 18 && s.buttonLabels[0].equals("\u89e3\u5c01\u77f3\u7279\u6b8a\u5408\u6210"))
                slotCount = 3;
            else if (mode == 1 || mode == 2 || mode == 7) {
                // Bits 8–15 of attributes[17] hold the hole count and bits 0–7 the filled count.
                // For example, 0x0302 gives 3 holes with 2 filled, so slotCount becomes 4: the
                // equipment plus one slot per hole.
                if (items[0] != null && items[0].type >= 26 && items[0].type <= 83 && items[0].attributes[17] > 0)
                    slotCount = 1 + (items[0].attributes[17] >> 8 & 0xff);
            } else if (mode == 4 || mode == 6)
                slotCount = 5;
            else if (mode == 5 || mode == 3)
                slotCount = 3;
            else if (mode == 11)
                slotCount = 4;
        } while (false);
        // touchState 0 means the labels must be rebuilt. It is set to 1 at the end, so they are
        // rebuilt once until a slot change resets it to 0.
        if (s.touchState == 0) {
            s.buttonLabels[1] = "\u83dc\u5355";
            if (mode == 0) {
                if (slotCount == 1)
                    labels[0] = items[0] != null ? items[0].name : "\u586b\u5165\u6750\u6599";
                else {
                    for (int i = 0; i < slotCount; i++)
                        labels[i] = items[i] != null ? items[i].name : "\u586b\u5165\u6750\u6599";
                }
            } else if (mode == 1 || mode == 2 || mode == 7) {
                if (items[0] != null) {
                    labels[0] = items[0].name;
                    if (items[0].type >= 26 && items[0].type <= 83 && items[0].attributes[17] > 0) {
                        int holeCount = items[0].attributes[ATTR_PROP_COUNT_OFFSET] >> 8 & 0xff;
                        int filledCount = items[0].attributes[ATTR_PROP_COUNT_OFFSET] & 0xff;
                        for (int hole = 0; hole < holeCount; hole++)
                            if (hole < filledCount) {
                                String valueText = "";
                                char propKey;
                                // The property key sits at 18 + 2*hole and its value at 19 +
                                // 2*hole. Keys 24 to 31 show the value as hundredths with a
                                // percent sign, so 1250 shows as "12.50%". Other keys show the raw
                                // integer.
                                valueText = (propKey = items[0].attributes[18 + hole * CORE_SLOT_STRIDE]) >= '\030'
                                        && propKey <= '\037'
                                                ? new StringBuffer().append(valueText)
                                                        .append(items[0].attributes[19 + hole * CORE_SLOT_STRIDE] / 100)
                                                        .append(".")
                                                        .append(items[0].attributes[19 + hole * CORE_SLOT_STRIDE] % 100)
                                                        .append("%")
                                                        .toString()
                                                : new StringBuffer().append(valueText)
                                                        .append((int) items[0].attributes[19 + hole * CORE_SLOT_STRIDE])
                                                        .toString();
                                // Filled holes get placeholder items with type -1, and their level
                                // holds the icon id. A negative type marks a placeholder: line 217
                                // will not overwrite it, and line 227 will not open the item menu
                                // for it.
                                items[hole + 1] = new Item();
                                items[hole + 1].itemId = -1;
                                items[hole + 1].type = -1;
                                items[hole + 1].level = (short) Item.getIconBySlot(propKey);
                                // propertyNames is indexed from key 1, so a key of 0 would index
                                // -1.
                                labels[hole + 1] = new StringBuffer().append(Item.propertyNames[propKey - 1]).append(valueText)
                                        .toString();
                            } else
                                labels[hole + 1] = mode == 2
                                        ? (items[hole + 1] != null ? items[hole + 1].name : "\u586b\u5165\u9576\u5d4c\u7269\u54c1")
                                        : "\u6ca1\u6709\u9576\u5d4c\u7269\u54c1";
                    }
                } else
                    labels[0] = mode == 1 ? "\u586b\u5165\u6253\u5b54\u88c5\u5907"
                            : (mode == 2 ? "\u586b\u5165\u9576\u5d4c\u88c5\u5907" : "\u586b\u5165\u5206\u79bb\u88c5\u5907");
            } else if (mode == 3) {
                labels[0] = items[0] != null ? items[0].name : "\u586b\u5165\u9700\u8981\u6539\u826f\u7684\u88c5\u5907";
                labels[1] = items[1] != null ? items[1].name : "\u586b\u5165\u6539\u826f\u6d88\u8017\u7684\u6750\u6599";
                labels[2] = items[2] != null ? items[2].name : "\u586b\u5165\u6539\u826f\u6d88\u8017\u7684\u661f\u77f3";
            } else if (mode == 4) {
                labels[0] = items[0] != null ? items[0].name : "\u586b\u5165\u9700\u8981\u6539\u826f\u7684\u88c5\u5907";
                for (int i = 1; i < 4; i++)
                    labels[i] = items[i] != null ? items[i].name : "\u586b\u5165\u6539\u826f\u6d88\u8017\u7684\u88c5\u5907";
                labels[4] = items[4] != null ? items[4].name : "\u586b\u5165\u6539\u826f\u6d88\u8017\u7684\u661f\u77f3";
            } else if (mode == 5) {
                labels[0] = items[0] != null ? items[0].name : "\u586b\u5165\u9700\u8981\u5347\u7ea7\u7684\u88c5\u5907";
                labels[1] = items[1] != null ? items[1].name : "\u586b\u5165\u5347\u7ea7\u6d88\u8017\u7684\u6750\u6599";
                labels[2] = items[2] != null ? items[2].name : "\u586b\u5165\u5347\u7ea7\u6d88\u8017\u7684\u661f\u77f3";
            } else if (mode == 6) {
                labels[0] = items[0] != null ? items[0].name : "\u586b\u5165\u9700\u8981\u5347\u7ea7\u7684\u88c5\u5907";
                for (int i = 1; i < 4; i++)
                    labels[i] = items[i] != null ? items[i].name : "\u586b\u5165\u5347\u7ea7\u6d88\u8017\u7684\u88c5\u5907";
                labels[4] = items[4] != null ? items[4].name : "\u586b\u5165\u5347\u7ea7\u6d88\u8017\u7684\u661f\u77f3";
            } else if (mode == 8 || mode == 9)
                labels[0] = items[0] != null ? items[0].name : "\u586b\u5165\u4fee\u7406\u88c5\u5907";
            else if (mode == 10) {
                if (slotCount == 1)
                    labels[0] = items[0] != null ? new StringBuffer()
                            .append(items[0].name)
                            .append("X")
                            .append(3)
                            .toString() : "\u586b\u5165\u5b9d\u77f3";
                else {
                    for (int i = 0; i < 5; i++)
                        labels[i] = items[i] != null ? items[i].name : "\u586b\u5165\u5b9d\u77f3";
                }
            } else if (mode == 11) {
                labels[0] = items[0] != null ? items[0].name : "\u586b\u5165\u7cbe\u70bc\u88c5\u5907";
                labels[1] = items[1] != null ? items[1].name : "\u586b\u5165\u661f\u77f3";
                labels[2] = items[2] != null ? items[2].name : "\u586b\u5165\u5973\u795e\u4e4b\u6cea";
                labels[3] = items[3] != null ? items[3].name : "\u53ef\u9009\u7cbe\u70bc\u9632\u7206\u7b26\u6587";
            } else if (mode == 18) {
                labels[0] = items[0] != null ? items[0].name : "\u586b\u5165\u89e3\u5c01\u539f\u77f3";
                if (slotCount == 3)
                    for (int i = 1; i < items.length; i++)
                        labels[i] = items[i] != null ? items[i].name : "\u586b\u5165\u89e3\u5c01\u539f\u77f3";
            } else if (mode == 19) {
                labels[0] = items[0] != null ? items[0].name : "\u586b\u5165\u6d17\u7ec3\u77f3\u788e\u7247";
                if (slotCount == 5)
                    for (int i = 1; i < items.length; i++)
                        labels[i] = items[i] != null ? items[i].name : "\u586b\u5165\u6d17\u7ec3\u77f3\u788e\u7247";
            } else if (mode == 17)
                labels[0] = items[0] != null ? items[0].name : "\u586b\u5165\u5206\u89e3\u88c5\u5907";
            s.touchState = 1;
        }
        // Worked example for a 240×320 screen: gridTop is 180, gridCols is (240-25)/24 = 8, and
        // gridX is 10 + (215-192)/2 = 21.
        int gridTop = screenHeight * 9 / 16;
        // CIRCLE_RING_OFFSET is the width kept out of the grid area. The grid is centred in what
        // is left.
        int gridCols = (screenWidth - CIRCLE_RING_OFFSET) / 24;
        int margin = 10;
        if (screenHeight <= 220)
            margin = 0;
        int gridRows = (screenHeight - gridTop - UiUtil.rowHeight - 10 - 2 * margin) / 24;
        int gridX = 10 + (screenWidth - CIRCLE_RING_OFFSET - gridCols * 24) / 2;
        int gridY = gridTop + 5 + (screenHeight - gridTop - 10 - UiUtil.rowHeight - gridRows * 24) / 2;
        // This is the number of slot rows that fit above the grid after a header row. With gridTop
        // 180 and rowHeight 20 it is 8.
        int visibleSlots = (gridTop - UiUtil.rowHeight) / UiUtil.rowHeight;
        int offset = 0;
        int iconWidth = iconImage.getWidth();
        // 槽位列表在上半屏内垂直居中
        int slotsTop = visibleSlots > slotCount ? slotCount : visibleSlots;
        slotsTop = UiUtil.rowHeight + (gridTop - UiUtil.rowHeight - slotsTop * UiUtil.rowHeight) / 2;
        switch (s.pendingButton) {
            case -1:
                if (s.activeList == 0) {
                    // On the grid's top row this moves focus to the slot list instead of moving
                    // up.
                    if (s.scrollRowOffset == 0) {
                        s.activeList++;
                    } else {
                        // The index can go out of range here. Only the clamp after the switch
                        // bounds it.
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

            case -5:
            case 53:
                if (s.activeList == 0) {
                    // Picking past the end of the inventory does nothing.
                    if (s.selectedIndex >= Item.inventory.size())
                        break;
                    Envelope entry = (Envelope) Item.inventory.elementAt(s.selectedIndex);
                    if (mode == 19
                            && ((entry.payload.itemId < 2105 || entry.payload.itemId > 2110)
                                    && (entry.payload.itemId < 2117 || entry.payload.itemId > 2122))) {
                        DialogManager.addDialog(-1, 1, "\u8bf7\u586b\u5165\u6d17\u7ec3\u7b26\u788e\u7247\uff01", -1);
                        break;
                    }
                    if (mode == 18
                            && ((entry.payload.itemId < 2084 || entry.payload.itemId > 2088)
                                    && (entry.payload.itemId < 2094 || entry.payload.itemId > 2098))) {
                        DialogManager.addDialog(-1, 1, "\u8bf7\u586b\u5165\u89e3\u5c01\u539f\u77f3\uff01", -1);
                        break;
                    }
                    if (mode == 17 && (entry.payload.type > 83 || entry.payload.type < 26)) {
                        DialogManager.addDialog(-1, 1, "\u8bf7\u586b\u5165\u88c5\u5907\uff01", -1);
                        break;
                    }
                    // listIndex is the next slot to fill, kept within the last slot.
                    if (s.listIndex >= slotCount)
                        s.listIndex = slotCount - 1;
                    // Mode 1 always fills the equipment slot.
                    if (mode == 1)
                        s.listIndex = 0;
                    if (mode == 2 && items[0] != null && items[0].type >= 26 && items[0].type <= 83) {
                        // Mode 2 fills the first empty hole. With 2 holes filled, that is slot 3.
                        s.listIndex = 1 + (items[0].attributes[ATTR_PROP_COUNT_OFFSET] & 0xff);
                    }
                    // Only an empty slot or a real item is replaced. The cursor follows the filled
                    // slot, and touchState 0 forces the labels to be rebuilt.
                    if (items[s.listIndex] == null || items[s.listIndex].type >= 0) {
                        items[s.listIndex] = entry.payload;
                        s.scrollColOffset = s.listIndex;
                        s.touchState = 0;
                    }
                    // listIndex advances even when nothing was placed.
                    s.listIndex++;
                    break;
                }
                // From here on, fire acts on the selected slot in the list.
                if (items[s.scrollColOffset] == null)
                    break;
                if (items[s.scrollColOffset].type >= 0) {
                    Envelope entry = new Envelope();
                    entry.payload = items[s.scrollColOffset];
                    openTypeMenu(new Object[] { entry, new Integer(mode), new Integer(slotCount) }, 275);
                    break;
                }
                if (mode == 7) {
                    int gemIndex;
                    // Level holds an icon id here. 152 maps to gem 5, and 185 or more maps to
                    // level-185 (for example 187 gives 2). Any other value is used as the index
                    // directly.
                    if ((gemIndex = items[s.scrollColOffset].level) == 152)
                        gemIndex = 5;
                    else if (gemIndex >= 185)
                        gemIndex = items[s.scrollColOffset].level - 185;
                    DialogManager.addDialogWithDelay(130, gemIndex, new StringBuffer()
                            .append("\u4f60\u786e\u5b9a\u8981\u5206\u79bb")
                            .append(Item.gemNames[gemIndex])
                            .append("\u5417?")
                            .toString(), 1, items[0].itemId);
                }
                break;

            case -6: {
                // entry stays null when the grid index is past the inventory or the slot is empty.
                // It is passed on as null.
                Envelope entry = null;
                if (s.activeList == 0) {
                    if (s.selectedIndex < Item.inventory.size())
                        entry = (Envelope) Item.inventory.elementAt(s.selectedIndex);
                } else if (items[s.listIndex] != null) {
                    entry = new Envelope();
                    entry.payload = items[s.listIndex];
                }
                // The single-slot forms of modes 0, 10, 19 and 18 open menu 124. Every other case
                // opens menu 274.
                if (slotCount == 1 && (mode == 0 || mode == 10 || mode == 19 || mode == 18)) {
                    openTypeMenu(new Object[] { entry, new Integer(mode), new Integer(slotCount) }, 124);
                    break;
                }
                openTypeMenu(new Object[] { entry, new Integer(mode), new Integer(slotCount) }, 274);
                break;
            }

            case -7:
                // Cancel drops every slotted item and resets the fill position. It returns before
                // drawing.
                items = new Item[6];
                s.listIndex = 0;
                goBack();
                return;

            default:
                break;
        }
        // Both cursors are clamped after key handling and before anything uses them for drawing.
        s.scrollColOffset = UiUtil.clampIndex(s.scrollColOffset, slotCount);
        s.selectedIndex = UiUtil.clampIndex(s.selectedIndex, UiUtil.cellSize);
        drawHeader(g, gridTop);
        drawFrame(g, s, 0, 0, screenWidth, screenHeight, false);
        drawPanelArea(g, 10, gridTop + 5, screenWidth - 20, screenHeight - gridTop - 10 - UiUtil.rowHeight, 0);
        drawItemGrid(g, Item.inventory, s, gridX, gridY, gridCols, gridRows, UiUtil.cellSize, 0);
        int range[];
        // Only the visible window of slots is drawn, and rows are placed relative to range[0].
        for (int slot = (range = UiUtil.scrollRange(s.scrollColOffset, slotCount, visibleSlots))[0]; slot < range[1]; slot++) {
            int iconY = slotsTop + (slot - range[0]) * UiUtil.rowHeight + (UiUtil.rowHeight - iconWidth) / 2;
            int textY = slotsTop + (slot - range[0]) * UiUtil.rowHeight + (UiUtil.rowHeight - UiUtil.fontHeight) / 2;
            g.drawImage(iconImage, 10 + 10, iconY, 0);
            g.setColor(6306903);
            if (items[slot] != null)
                drawIcon(g, items[slot].level, 13 + 10, iconY + 3, null);
            g.drawString(labels[slot], 10 * 2 + iconWidth + 5, textY, 0);
            if (s.activeList == 1 && s.scrollColOffset == slot)
                UiUtil.drawBlinkFrame(g, 10 + 10, iconY, iconWidth - 1, iconWidth - 1, true);
            // A tap first selects the slot. A second touch event replays a fire key press, and
            // touchEvent is cleared first so that happens once.
            if (UiUtil.rectsIntersect(s.touchX, s.touchY, 1, 1, 10 + 10, iconY, iconWidth, iconWidth))
                if (s.touchEvent == 1) {
                    s.activeList = 1;
                    s.scrollColOffset = slot;
                } else if (s.touchEvent == 2) {
                    s.touchEvent = 0;
                    Tribe.canvas.keyPressed(-5);
                }
        }

        drawIcon(g, 140, screenWidth / 2 - 38, (screenHeight - UiUtil.rowHeight) + 2, null);
        UiUtil.drawDigitImages(g, GameState.levelNumImage, Role.tempIndex, screenWidth / 2 - 20,
                (screenHeight - UiUtil.rowHeight / 2) - 2, 6, 7, 0, 1);
        // The scrollbar call can change the slot cursor, so its result is stored back.
        s.scrollColOffset = UiUtil.drawListScrollbar(
                g, s, s.scrollColOffset, screenWidth - 18, slotsTop, 5, UiUtil.rowHeight * visibleSlots, slotCount, visibleSlots);
    }

}
