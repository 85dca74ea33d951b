import javax.microedition.lcdui.Graphics;

public final class ScreenPainter extends ActionPanel {

    private static final int TAB_INVENTORY = 0;
    private static final int TAB_EQUIP = 1;

    // Row kinds kept in levelLimits: 1 equipment slot, 2 attribute text, 3 agent slot, 4 wash element
    private static final int ITEM_LOCKED = 2;
    private static final int ITEM_DIVIDER = 3;
    private static final int ROW_WASH_ELEMENT = 4;

    private static final int KEY_FIRE = -5;

    // Adds one attribute row per unsealed attribute, each followed by its agent slot row; returns the last row index
    private static int buildItemList(final int[] outType, final int[] outId, final String[] outName, final int count) {
        int index = 0;
        int lockId = 0;
        // Attribute triples start after a header whose length grows with the low byte of
        // attributes[17]. A value of 3 gives 0x12 + 3 * 2 = 24, so the first triple is id at 24,
        // max at 25 and current at 26.
        final int equipBase = 0x12 + (slots[0].attributes[17] & 0xFF) * 2;
        for (int i = 0; i < count; ++i) {
            ++index;
            outType[index] = ITEM_LOCKED;
            if (slots[0].attributes[equipBase + i * 3] != '\uffff') {
                final int maxExp = slots[0].attributes[equipBase + 1 + i * 3];
                final int expUp = slots[0].attributes[equipBase + 2 + i * 3];
                outName[index] = Item.attributeNames[slots[0].attributes[equipBase + i * 3]] + "：" + expUp + "/" + maxExp;
                ++index;
                ++lockId;
                outType[index] = ITEM_DIVIDER;
                // The agent slot row points at slots[lockId], which counts only unsealed
                // attributes, starting from 1.
                outId[index] = lockId;
                if (slots[i + 1] != null) {
                    outName[index] = slots[i + 1].name;
                } else {
                    outName[index] = "凝固类道具（可选）";
                }
            } else {
                outName[index] = "解封属性：未知";
            }
        }
        // Row 0 is left for the equipment slot, so the returned index equals the number of rows
        // added. One unsealed attribute gives 2 and five give 10, which still fits the 11-entry
        // row arrays.
        return index;
    }

    private static void paintMenu(final Graphics g, final PanelState buttons) {
        final Object[] data = (Object[])buttons.data;
        buttons.buttonLabels[0] = (String)data[0];
        final int eventId = (int)data[1];
        int numRows = 1;
        // Every row but 0 is reset to "no slot" each frame, so rows not rebuilt in this pass
        // cannot take an item. Row 0 keeps its mapping to slots[0].
        for (int i = 1; i < 11; ++i) {
            levelExp[i] = -1;
        }
        levelLimits[0] = 1;
        if (eventId == 15) {
            levelNames[0] = "填入解封装备";
            if (slots[0] != null && slots[0].type >= 26 && slots[0].type <= 83) {
                // Quality is the high byte of attributes[0]. Together with the rarity word in the
                // name it decides how many attribute rows, 1 to 5, are listed; any other quality
                // or name lists none.
                final int quality = (slots[0].attributes[0] >> 8 & 0xFF);
                levelNames[0] = slots[0].name;
                if (quality >= 40 && quality <= 60) {
                    numRows += buildItemList(levelLimits, levelExp, levelNames, 1);
                } else if (quality == 70) {
                    if (slots[0].name.indexOf("优质") > -1 || slots[0].name.indexOf("精良") > -1) {
                        numRows += buildItemList(levelLimits, levelExp, levelNames, 1);
                    } else if (slots[0].name.indexOf("稀世") > -1 || slots[0].name.indexOf("史诗") > -1) {
                        numRows += buildItemList(levelLimits, levelExp, levelNames, 2);
                    } else if (slots[0].name.indexOf("传说") > -1 || slots[0].name.indexOf("逆天") > -1) {
                        numRows += buildItemList(levelLimits, levelExp, levelNames, 3);
                    }
                } else if (quality == 80) {
                    if (slots[0].name.indexOf("优质") > -1) {
                        numRows += buildItemList(levelLimits, levelExp, levelNames, 2);
                    } else if (slots[0].name.indexOf("稀世") > -1 || slots[0].name.indexOf("精良") > -1) {
                        numRows += buildItemList(levelLimits, levelExp, levelNames, 3);
                    } else if (slots[0].name.indexOf("传说") > -1 || slots[0].name.indexOf("史诗") > -1) {
                        numRows += buildItemList(levelLimits, levelExp, levelNames, 4);
                    } else if (slots[0].name.indexOf("逆天") > -1) {
                        numRows += buildItemList(levelLimits, levelExp, levelNames, 5);
                    }
                }
            }
        } else if (eventId == 16) {
            levelNames[0] = "填入洗练装备";
            if (slots[0] != null && slots[0].type >= 26 && slots[0].type <= 83) {
                levelNames[0] = slots[0].name;
                // The element id is the high byte of attributes[7], and 255 means there is no
                // element to wash.
                int elementId = slots[0].attributes[7] >> 8;
                if (elementId != 255) {
                    levelNames[numRows++] = Item.elementNames[elementId] + "易伤：" + (int) slots[0].attributes[8];
                    levelLimits[1] = ROW_WASH_ELEMENT;
                    levelExp[1] = 1;
                    // Slot 1 gets a placeholder item so the wash row has a filled slot to act on.
                    // Its id is derived from the element, so element 3 gives 3 * 2 + 1 = 7.
                    if (slots[1] == null) {
                        slots[1] = new Item();
                        slots[1].itemId = elementId * 2 + 1;
                    }
                }
            }
        }
        // The soft key label is set once here, and again after each placement resets touchState.
        if (buttons.touchState == 0) {
            buttons.buttonLabels[1] = "菜单";
            buttons.touchState = 1;
        }

        // The upper 9/16 of the screen holds the row list and the rest holds the 24-pixel
        // inventory grid. On a 240x320 screen, boxH is 180, columns is (240 - 25) / 24 = 8, and
        // the grid is centred at baseX 10 + (215 - 192) / 2 = 21.
        final int boxH = screenHeight * 9 / 16;
        final int columns = (screenWidth - 25) / 24;
        int margin = 10;
        // On screens 220 pixels high or less, the grid margin is dropped.
        if (screenHeight <= 220) {
            margin = 0;
        }
        final int gridRows = (screenHeight - boxH - GameDraw.rowHeight - 10 - 2 * margin) / 24;
        final int baseX = 10 + (screenWidth - 25 - columns * 24) / 2;
        final int baseY = boxH + 5 + (screenHeight - boxH - 10 - GameDraw.rowHeight - gridRows * 24) / 2;
        final int colLines = (boxH - GameDraw.rowHeight) / GameDraw.rowHeight;
        final int iconWidth = recImage.getWidth();
        int visibleColLines;
        // When there are fewer rows than lines, rowY centres them vertically.
        if (colLines > numRows) {
            visibleColLines = numRows;
        } else {
            visibleColLines = colLines;
        }
        final int rowY = GameDraw.rowHeight + (boxH - GameDraw.rowHeight - visibleColLines * GameDraw.rowHeight) / 2;
        switch (buttons.pendingButton) {
            case -7 -> {
                // The right soft key drops every filled slot and row mapping, then returns without
                // drawing this frame.
                slots = new Item[6];
                levelLimits = new int[11];
                levelExp = new int[11];
                buttons.listIndex = 0;
                resetView();
                return;
            }
            case -5, 53 -> {
                // In the inventory tab, fire puts the selected item into the slot under the row
                // cursor listIndex.
                if (buttons.activeList == TAB_INVENTORY) {
                    if (buttons.selectedIndex >= Item.inventory.size()) {
                        break;
                    }
                    Envelope object = (Envelope) Item.inventory.elementAt(buttons.selectedIndex);
                    // A text row cannot hold an item, so placement moves on to the row below it.
                    if (levelLimits[buttons.listIndex] == ITEM_LOCKED) {
                        ++buttons.listIndex;
                    }
                    if (buttons.listIndex >= numRows) {
                        buttons.listIndex = numRows - 1;
                    }
                    if (levelExp[buttons.listIndex] >= 0) {
                        if (eventId == 15) {
                            // Row 0 accepts only types 26 to 83, the same equipment range checked
                            // when building the rows.
                            if (levelExp[buttons.listIndex] == 0 && (object.payload.type < 26 || object.payload.type > 83)) {
                                DialogBox.addDialog(-1, 1, "请填入装备！", -1);
                                return;
                            }
                            if (levelExp[buttons.listIndex] > 0) {
                                // Agent slots accept only items whose name contains "凝固剂". These
                                // items are handed to panel 282 instead of being put in the slot
                                // here.
                                if (object.payload.name.indexOf("凝固剂") == -1) {
                                    DialogBox.addDialog(-1, 1, "请填入凝固类道具！", -1);
                                    return;
                                }
                                msgPanel(object, 282);
                                return;
                            }
                        } else if (eventId == 16 && levelExp[buttons.listIndex] == 0 && (object.payload.type < 26 || object.payload.type > 83)) {
                            DialogBox.addDialog(-1, 1, "请填入装备！", -1);
                            return;
                        }
                        slots[levelExp[buttons.listIndex]] = object.payload;
                        buttons.scrollColOffset = buttons.listIndex;
                        buttons.touchState = 0;
                    }
                    // The row cursor advances even when the row takes nothing, so repeated presses
                    // walk down the rows.
                    ++buttons.listIndex;
                    break;
                }
                // In the row list, fire acts only on a row that maps to a filled slot.
                if (levelLimits[buttons.scrollColOffset] != ITEM_LOCKED && levelExp[buttons.scrollColOffset] >= 0 && slots[levelExp[buttons.scrollColOffset]] != null) {
                    if (levelLimits[buttons.scrollColOffset] == ROW_WASH_ELEMENT) {
                        slots[levelExp[buttons.scrollColOffset]].type = 1;
                        DialogBox.addDialog(5130, 1, "是否要洗练该属性？", 1);
                        break;
                    }
                    if (slots[levelExp[buttons.scrollColOffset]].type >= 0) {
                        final Envelope object = new Envelope();
                        object.payload = slots[levelExp[buttons.scrollColOffset]];
                        msgPanel(new Object[] { object, eventId, (int)numRows }, 275);
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
            case -3 -> {
                if (buttons.activeList == TAB_INVENTORY) {
                    --buttons.selectedIndex;
                    buttons.scrollRowOffset = buttons.selectedIndex / columns;
                    break;
                }
                break;
            }
            case -2 -> {
                if (buttons.activeList == TAB_INVENTORY) {
                    buttons.selectedIndex += columns;
                    buttons.scrollRowOffset = buttons.selectedIndex / columns;
                    break;
                }
                // Moving down from the last row hands focus to the inventory grid. Moving up from
                // the grid's top line hands it back.
                if (buttons.scrollColOffset == numRows - 1) {
                    buttons.activeList = TAB_INVENTORY;
                    buttons.scrollColOffset = 0;
                    break;
                }
                ++buttons.scrollColOffset;
                if (buttons.scrollColOffset > numRows - 1) {
                    break;
                }
                // A text row is stepped over by one extra row in the direction of travel.
                if (levelLimits[buttons.scrollColOffset] == ITEM_LOCKED) {
                    ++buttons.scrollColOffset;
                    break;
                }
                break;
            }
            case -1 -> {
                if (buttons.activeList == TAB_INVENTORY) {
                    if (buttons.scrollRowOffset == 0) {
                        buttons.activeList = TAB_EQUIP;
                        break;
                    }
                    buttons.selectedIndex -= columns;
                    buttons.scrollRowOffset = buttons.selectedIndex / columns;
                    break;
                }
                else {
                    --buttons.scrollColOffset;
                    if (buttons.scrollColOffset < 0) {
                        break;
                    }
                    if (levelLimits[buttons.scrollColOffset] == ITEM_LOCKED) {
                        --buttons.scrollColOffset;
                        break;
                    }
                    break;
                }
            }
            case -4 -> {
                if (buttons.activeList == TAB_INVENTORY) {
                    ++buttons.selectedIndex;
                    buttons.scrollRowOffset = buttons.selectedIndex / columns;
                    break;
                }
                break;
            }
            case -6 -> {
                Envelope object = null;
                if (buttons.activeList == TAB_INVENTORY) {
                    if (buttons.selectedIndex < Item.inventory.size()) {
                        object = (Envelope) Item.inventory.elementAt(buttons.selectedIndex);
                    }
                } else if (levelExp[buttons.listIndex] >= 0 && slots[levelExp[buttons.listIndex]] != null) {
                    object = new Envelope();
                    object.payload = slots[levelExp[buttons.listIndex]];
                }
                msgPanel(new Object[] { object, eventId, (int)numRows }, 274);
                break;
            }
            default -> {
            }
        }
        // Key handling can push the cursors past either end, so both are clamped before anything
        // is drawn.
        buttons.scrollColOffset = GameDraw.clampIndex(buttons.scrollColOffset, numRows);
        buttons.selectedIndex = GameDraw.clampIndex(buttons.selectedIndex, GameDraw.visibleRows);
        drawTopBar(g, boxH);
        drawBackground(g, buttons, 0, 0, screenWidth, screenHeight, false);

        drawFrame(g, 10, boxH + 5, screenWidth - 20, screenHeight - boxH - 10 - GameDraw.rowHeight, 0);
        drawItemList(g, Item.inventory, buttons, baseX, baseY, columns, gridRows, GameDraw.visibleRows, 0);
        final int[] scrollRange = GameDraw.scrollRange(buttons.scrollColOffset, numRows, colLines);
        for (int j = scrollRange[0]; j < scrollRange[1]; ++j) {
            final int iconY = rowY + (j - scrollRange[0]) * GameDraw.rowHeight;
            final int iconOffsetY = iconY + (GameDraw.rowHeight - iconWidth) / 2;
            final int textOffsetY = iconY + (GameDraw.rowHeight - GameDraw.fontHeight) / 2;
            if (levelLimits[j] == 1) {
                g.drawImage(recImage, 20, iconOffsetY, 0);
                if (levelExp[j] >= 0 && slots[levelExp[j]] != null) {
                    drawIconAt(g, slots[levelExp[j]].level, 23, iconOffsetY + 3, null);
                }
                g.setColor(6306903);
                g.drawString(levelNames[j], 20 + iconWidth + 5, textOffsetY, 0);
            }
            else if (levelLimits[j] == ITEM_LOCKED) {
                g.setColor(6306903);
                g.drawString(levelNames[j], 20, textOffsetY, 0);
            } else if (levelLimits[j] == ITEM_DIVIDER) {
                g.drawImage(recImage, 20, iconOffsetY, 0);
                if (levelExp[j] >= 0 && slots[levelExp[j]] != null) {
                    drawIconAt(g, slots[levelExp[j]].level, 23, iconOffsetY + 3, null);
                }
                g.setColor(6306903);
                g.drawString(levelNames[j], 20 + iconWidth + 5, textOffsetY, 0);
            } else if (levelLimits[j] == ROW_WASH_ELEMENT) {
                g.setColor(3583512);
                g.drawString(levelNames[j], 20, textOffsetY, 0);
            }
            if (buttons.activeList == 1 && j == buttons.scrollColOffset) {
                if (levelLimits[j] == ITEM_DIVIDER || levelLimits[j] == 1) {
                    GameDraw.drawBlinkFrame(g, 20, iconOffsetY, iconWidth - 1, iconWidth - 1, true);
                } else if (levelLimits[j] == ROW_WASH_ELEMENT || levelLimits[j] == 5) {
                    GameDraw.drawBlinkFrame(g, 16, iconOffsetY - 2, GameDraw.font.stringWidth(levelNames[j]) + 8, GameDraw.fontHeight + 4, true);
                }
            }
            if (GameDraw.rectsIntersect(buttons.touchX, buttons.touchY, 1, 1, 0, iconY, screenWidth, GameDraw.rowHeight)) {
                if (buttons.touchEvent == 1) {
                    buttons.activeList = 1;
                    buttons.scrollColOffset = j;
                } else if (buttons.touchEvent == 2) {
                    // The event is cleared first so one release acts only once. It then replays
                    // the fire key, so touch and keypad share one path.
                    buttons.touchEvent = 0;
                    Tribe.canvas.keyPressed(KEY_FIRE);
                }
            }
        }
        drawIconAt(g, 140, screenWidth / 2 - 38, screenHeight - GameDraw.rowHeight + 2, null);
        GameDraw.drawDigitImages(g, PanelState.levelNumImage, Role.tempIndex, screenWidth / 2 - 20, screenHeight - GameDraw.rowHeight / 2 - 2, 6, 7, 0, 1);
        buttons.scrollColOffset = GameDraw.drawListScrollbar(g, buttons, buttons.scrollColOffset, screenWidth - 18, rowY, 5, colLines * GameDraw.rowHeight, numRows, colLines);
    }
}
