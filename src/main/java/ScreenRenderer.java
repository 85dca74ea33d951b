import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScreenRenderer extends ScreenBase {

    private static void drawTribeSelect(Graphics g, GameState m) {
        // cachedObject must hold an Integer. It picks the action and indexes Texts.petActions.
        int act = ((Integer) cachedObject).intValue();
        switch (m.mode) {
        // The list is built once on the first frame. Later frames only read m.data.
        case 0: // prepare item list
            Vector itemList = new Vector();

            switch (m.action) {
            case 210:
                m.buttonLabels[0] = Texts.petActions[act];
                if (act == 0) {
                    for (int i = 0; i < Item.inventory.size(); i++) {
                        ItemEntry itemState = (ItemEntry) Item.inventory
                                .elementAt(i);
                        if (itemState.payload.type == 25) {
                            itemList.addElement(itemState);
                        }
                    }
                } else if (act == 1) {
                    // Matching inventory entries come first, then every warehouse entry, so list
                    // indices cover both in that order.
                    for (int i = 0; i < Item.inventory.size(); i++) {
                        ItemEntry itemState = (ItemEntry) Item.inventory
                                .elementAt(i);
                        if (itemState.payload.type == 0
                                || itemState.payload.type == 24) {
                            itemList.addElement(itemState);
                        }
                    }
                    for (int i = 0; i < Item.warehouse.size(); i++) {
                        itemList.addElement((ItemEntry) Item.warehouse.elementAt(i));
                    }
                } else if (act == 2 || act == 4) {
                    // This is the warehouse Vector itself, not a copy, so changes to the warehouse
                    // show in the list. For any other act or action the list stays empty and
                    // confirm does nothing.
                    itemList = Item.warehouse;
                }
                break;
            }
            m.data = itemList;
            m.mode++;
            break;
        case 1:
            itemList = (Vector) m.data;
            // The upper 9/16 holds the slot diagram and the rest holds the item grid. With 240x320
            // and a line height of 20: panel 180, 8 columns, 3 rows, grid left edge 10 + (215 -
            // 192) / 2 = 21.
            int pannelH = screenHeight * 9 / 16;
            final int colNum = (screenWidth - 25) / 24;
            // Screens up to 220 high drop the extra 20-pixel margin so at least some rows fit.
            final int rowNum = (screenHeight - pannelH - UiUtil.lineHeight - 10 - (screenHeight <= 220 ? 0 : 2*10)) / 24;

            final int listL = 10 + (screenWidth - 25 - colNum * 24) / 2;
            final int listT = pannelH + 5 + (screenHeight - pannelH - 10
                    - UiUtil.lineHeight - rowNum * 24) / 2;

            final int pntRadius = (pannelH - 20 - UiUtil.lineHeight) / 2;
            // drawArc takes the top-left corner, so the circle's centre is (pntCx + pntRadius,
            // pntCy + pntRadius).
            final int pntCx = screenWidth / 2 - pntRadius;
            final int pntCy = UiUtil.lineHeight + 15;
            // 86/100 approximates cos 30 degrees. With the y values below, the outer corners fall
            // on the circle and the two triangles form a six-pointed star.
            final int[] triX = { pntCx + pntRadius
                    - pntRadius * 86 / 100, pntCx + pntRadius, pntCx + pntRadius + pntRadius * 86 / 100 };
            final int[] triY = { pntCy, pntCy + pntRadius / 2,
                    pntCy + pntRadius + pntRadius / 2, pntCy + pntRadius * 2 };

            // slot centres: the middle one, then the triangle corners
            final int[] slotX = { pntCx + pntRadius, triX[0], triX[2], triX[0], triX[2] };
            final int[] slotY = { pntCy + pntRadius, triY[1], triY[1], triY[2], triY[2] };
            // Some actions use only the centre slot, so only slot 0 is drawn.
            int actuals = 5;
            if (m.action == 211 && (act == 0 || (act >= 7 && act <= 9))) {
                actuals = 1;
            } else if (m.action == 210
                    && (act == 0 || act == 2 || act == 4)) {
                actuals = 1;
            }
            // handle commands
            switch (m.pendingButton) {
            case -7:
                // Cancel discards whatever was placed in the slots.
                slotItems = new Item[6]; // reset slotItems
                m.listIndex = 0;
                closeScreen();
                return;

            case -6: case -5:
                if (!itemList.isEmpty() && m.selectedIndex < itemList.size()) {
                    // This is the same value as act. Action 211 with command 0 opens screen 124
                    // and everything else opens 212. Both get the selected entry and the command.
                    int cmdID = ((Integer) cachedObject).intValue();
                    if (m.action == 211 && cmdID == 0) {
                        openScreen(new Object[] {itemList.elementAt(m.selectedIndex), cachedObject }, 124);
                    } else {
                        openScreen(new Object[] {itemList.elementAt(m.selectedIndex), cachedObject }, 212);
                    }
                }
                break;
            case -4:
                // The scroll row is taken before clamping, from the raw index.
                m.selectedIndex++;
                m.scrollRowOffset = m.selectedIndex / colNum;
                break;
            case -3:
                m.selectedIndex--;
                m.scrollRowOffset = m.selectedIndex / colNum;
                break;
            case -2:
                m.selectedIndex += colNum;
                m.scrollRowOffset = m.selectedIndex / colNum;
                break;
            case -1:
                m.selectedIndex -= colNum;
                m.scrollRowOffset = m.selectedIndex / colNum;
                break;
            }

            m.selectedIndex = UiUtil.clampIndex(
                    m.selectedIndex, UiUtil.cellSize);
            drawPanelBackground(g, pannelH);
            drawFrame(g, m, 0, 0, screenWidth, screenHeight,
                    false); // frame
            drawMask(g, 10, pannelH + 5, screenWidth - 20, screenHeight
                    - pannelH - 10 - UiUtil.lineHeight, 0); // mask
            drawItemGrid(g, itemList, m, listL, listT, colNum, rowNum,
                    UiUtil.cellSize, 0); // list
            // Seven one-pixel rings, each one smaller, form one thick ring: four light, then dark,
            // warm, dark inward.
            for (int i = 0; i < 7; i++) {
                g.setColor(i < 4 ? 0xcbb0b1 : (i == 4 || i == 6)
                        ? 0x5d3750
                        : 0xf2cea6);
                g.drawArc(pntCx + i, pntCy + i, (pntRadius - i) * 2, (pntRadius - i) * 2, 0, 360);
            }
            // draw triangle x3
            for (int i = 0; i < 3; i++) {
                g.setColor(i == 1 ? 0xf2cea6 : 0x5d3750);
                g.drawLine(triX[1] - 1 + i, triY[0], triX[0] - 1 + i, triY[2]);
                g.drawLine(triX[1] - 1 + i, triY[0], triX[2] - 1 + i, triY[2]);
                g.drawLine(triX[0] - 1 + i, triY[2] - 1 + i, triX[2] - 1 + i, triY[2] - 1 + i);

                g.drawLine(triX[1] - 1 + i, triY[3], triX[0] - 1 + i, triY[1]);
                g.drawLine(triX[1] - 1 + i, triY[3], triX[2] - 1 + i, triY[1]);
                g.drawLine(triX[0] - 1 + i, triY[1] - 1 + i, triX[2] - 1 + i, triY[1] - 1 + i);
            }
            // draw slots
            for (int i = 0; i < actuals; i++) {
                g.setColor(0xcbb0b1);
                g.fillRoundRect(slotX[i] - 14, slotY[i] - 14, 28, 28, 5, 5);
                g.drawImage(recImage, slotX[i] - 12, slotY[i] - 12, 0);
                g.setColor(0x5d3750);
                g.fillRect(slotX[i] - 9, slotY[i] - 9, 18, 18);
                if (slotItems[i] != null) {
                    // The item's level is used as its icon id, except type 23, which always uses
                    // icon 147.
                    short imgID = slotItems[i].level;
                    if (slotItems[i].type == 23) {
                        imgID = 147;
                    }
                    drawIcon(g, imgID, slotX[i] - 9, slotY[i] - 9, null);
                }
            } // end for

            drawIcon(g, 140, screenWidth / 2 - 38, screenHeight - UiUtil.lineHeight + 2, null);
            UiUtil.drawNumber(g, GameState.levelNumImage, Players.player, screenWidth / 2 - 20,
                    screenHeight - UiUtil.lineHeight / 2 - 2, 6, 7, 0, 1);
            break;
        }
    }

    private static void drawWorldMap(Graphics g, GameState m) {
        int px, py;
        switch (m.mode) {
        case 0:
            m.buttonLabels[0] = "\u4e16\u754c\u5730\u56fe";

            // break leaves only the inner loop. If the map name appears in several rows, the last
            // match wins. If none match, the previous indices stay. menuIndex is the column and
            // listIndex the row.
            for (int i = 0; i < MapData.regionNames.length; i++) {
                for (int j = 0; j < MapData.regionNames[i].length; j++) {
                    if (GameCore.mapView.name.equals(MapData.regionNames[i][j])) {
                        m.menuIndex = m.selectedIndex = j;
                        m.listIndex = m.activeList = i;
                        break;
                    }
                }
            } // mark current pos

            m.mode++;
            break;
        case 1:
            switch (m.pendingButton) {
            case -7:
                closeScreen();
                return;

            case -6:
            case -5:
                // Travel is requested only for a region with a non-zero flag, and only once until
                // canSend is set again.
                if (MapData.regionFlags[m.listIndex][m.menuIndex] > 0
                        && GameCore.canSend) {
                    GameCore.postEvent(new Object[] {new short[] {0, 0},
                            MapData.regionNames[m.listIndex][m.menuIndex] }, 60);
                    GameCore.canSend = false;
                    // This expects a screen with action 14 below the current one. Every screen
                    // above it is closed.
                    while (current.action != 14) {
                        closeScreen(); // close screens down to the map
                    }
                }
                break;
            case -4:
                m.menuIndex++;
                break;
            case -3:
                m.menuIndex--;
                break;
            case -2:
                m.listIndex++;
                break;
            case -1:
                m.listIndex--;
                break;
            }

            g.setColor(0xf4e5db);
            g.fillRect(3, 3, screenWidth - 6, screenHeight - 6);
            final int rgnW = UiUtil.screenWidth - 15;
            final int rgnH = screenHeight - 15 - UiUtil.lineHeight * 2 - 10;
            // Column bounds come from row 0, so every row must be as long as row 0.
            m.menuIndex = UiUtil.clampIndex(m.menuIndex, MapData.regionNames[0].length);
            m.listIndex = UiUtil.clampIndex(m.listIndex, MapData.regionNames.length);

            final int cellW = 84;
            final int cellH = 50;
            // Counts round up so a partly visible cell still counts: width 225 gives 225/84 = 2
            // remainder 57, so 3 columns.
            final int colNum = rgnW % cellW == 0 ? rgnW / cellW : rgnW / cellW + 1;
            final int rowNum = rgnH % cellH == 0 ? rgnH / cellH : rgnH / cellH + 1;
            final int rgnT = UiUtil.lineHeight + 15;

            // find visible range
            final int[] lfPair = UiUtil.scrollRange(m.menuIndex, MapData.regionNames[0].length, colNum);
            final int[] tpPair = UiUtil.scrollRange(m.listIndex, MapData.regionNames.length, rowNum);
            // The range is widened by one cell on each side so cells scrolling in from the edges
            // are drawn.
            if (lfPair[0] > 0) lfPair[0]--;
            if (lfPair[1] < MapData.regionNames[0].length - 1)
                lfPair[1]++;
            if (tpPair[0] > 0)  tpPair[0]--;
            if (tpPair[1] < MapData.regionNames.length - 1)
                tpPair[1]++;

            final int rgnTW = 40 + MapData.regionNames[0].length * 84
                    - 15;
            final int rgnTH = 10 + MapData.regionNames.length * 50; // total area
            final int offLf = m.menuIndex * cellW; // offs X from L|T
            final int offTp = m.listIndex * cellH;
            // This sets UiUtil.mapScrollX/mapScrollY, which position every cell and the sprite
            // below.
            UiUtil.scrollTo(offLf, offTp, rgnTW, rgnTH, rgnW, rgnH);

            // draw regions
            for (int r = tpPair[0]; r < tpPair[1]; r++) {
                for (int c = lfPair[0]; c < lfPair[1]; c++) {
                    // Regions with flag 0 are empty and are not drawn.
                    if (MapData.regionFlags[r][c] == 0) {
                        continue;
                    }

                    px = 45 + c * cellW - UiUtil.mapScrollX;
                    py = (rgnT + 10) + r * cellH - UiUtil.mapScrollY;
                    // The ones digit is the terrain feature and the tens digit chooses the ground
                    // images. Code 23 gives feature 3 and lot 2.
                    byte landFeat = (byte) (UiUtil
                            .regionCode(MapData.regionFlags[r][c]) % 10);
                    byte landLot = (byte) (UiUtil
                            .regionCode(MapData.regionFlags[r][c]) / 10);
                    // treeY raises the feature image by that many pixels.
                    int treeY = 0;
                    switch(landFeat) {
                        case 1: case 8: treeY = 4; break;
                        case 2: treeY = 8; break;
                        case 3: case 7: treeY = 2; break;
                        case 5: case 9: treeY = 6; break;
                        case 6: treeY = 12; break;
                    }

                    // Feature 1 uses ground image 1, feature 3 uses image 0, and all others use
                    // image 2.
                    final int sfIdx = landFeat == 1 ? 1
                            : (landFeat == 3 ? 0
                                    : 2);
                    // Lot 1 draws the lower piece, lot 2 the two upper pieces, and lot 3 both.
                    if (landLot == 1 || landLot == 3)
                        UiUtil.drawImageRegion(g, mapLoadImages[sfIdx], px + 5, py + 16, 0, 0, mapLoadImages[sfIdx].getWidth(),
                                mapLoadImages[sfIdx].getHeight(), 1);
                    if (landLot == 2 || landLot == 3) {
                        g.drawImage(mapLoadImages[sfIdx], px + 24, py, 0);
                        g.drawImage(mapLoadImages[sfIdx],
                                px + 24
                                        + mapLoadImages[sfIdx].getWidth(),
                                py, 0);
                    }
                    // Feature 0 has no image. Feature n uses mapImages[n - 1].
                    if (landFeat > 0) {
                        g.drawImage(mapImages[landFeat - 1], px, py - treeY, 0);
                    }

                    int textColor = 0xffffff;
                    String trName = MapData.regionNames[r][c];
                    if (m.menuIndex != c || m.listIndex != r) {
                        // Names of unselected cells wider than one cell are cut to two characters
                        // plus "...". The selected name is drawn in full, in red.
                        if(UiUtil.font.stringWidth(trName) > 84)
                            trName = trName.substring(0,2) + "...";
                    }

                    if (m.menuIndex == c && m.listIndex == r) {
                        textColor = 0xcc3333;
                    }

                    UiUtil.drawString(g, trName, px + 16, py + 14, 17,
                            textColor, 102);
                    // touch: 1 selects the region, 2 confirms it
                    if (UiUtil.rectsIntersect(px, py, 32, 20, 5, rgnT, rgnW - 20, rgnH - 20)
                            && UiUtil.rectsIntersect(m.touchX, m.touchY, 1, 1, px, py, 32, 20)) {
                        if (m.touchEvent == 1) {
                            m.menuIndex = c;
                            m.listIndex = r;
                            m.touchEvent = 0;
                        } else if (m.touchEvent == 2) {
                            m.touchEvent = 0;
                            Tribe.canvas.keyPressed(-5);
                        }
                    }
                }
            }

            // The marker is drawn at the selected cell, at the same spot as its name, and is
            // shifted by the scroll like the cells.
            SpriteRenderer.drawSprite(g, 4, SpriteSet.images[0],
                    SpriteSet.images, 0, null, null, 45
                            + offLf + 16, rgnT + 10 + offTp + 10,
                    UiUtil.mapScrollX, UiUtil.mapScrollY, true, (byte) 1);
            // draw title and scroll bars
            g.setColor(0xf4e5db);
            g.fillRect(3, 3, screenWidth - 6, UiUtil.lineHeight + 15);
            drawFrame(g, m, 0, 0, screenWidth, screenHeight, false);
            UiUtil.drawVerticalScrollBar(g, m, (int) 5 + rgnW + 2, rgnT, 5, rgnH + 5, rgnTH, offTp);
            UiUtil.drawHorizontalScrollBar(g, m, 3, rgnT + rgnH + 1, rgnW + 3, 5,
                    rgnTW, offLf);
            break;
        }
    }

    private static void drawScreen(Graphics g, GameState m) {
        if (m == null) {
            return;
        }
        // Only the top screen takes the queued key, and it clears the queue so the key is used
        // once. A screen drawn underneath in the same frame sees no key.
        if (m != null && m.action == current.action) {
            m.pendingButton = GameCore.pendingEvent;
            GameCore.pendingEvent = 0;
        }
        // map key codes onto the soft keys
        if (m.pendingButton == 42 && m.action != 14)
        {
            m.pendingButton = -6;
        } else if (m.pendingButton == 35)
        {
            m.pendingButton = -7;
        }
        if (GameCore.confirming && m.pendingButton == -7) {
            GameCore.confirming = false;
        }

        switch (m.action) {
        case 0:
            handleHomeScreen(g, m);
            break;
        case 1:
        case 7:
            handleServerList(g, m);
            break;
        case 2:
        case 6:
            paintLoginScreen(g, m);
            break;
        case 3:
            paintNetworkMenu(g, m);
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
        case 227:
        case 228:
        case 244:
        case 281:
            drawDefaultScreen(g, m);
            break;
        case 5:
            drawNewsActivity(g, m);
            break;
        case 8:
            drawSelectRole(g, m);
            break;
        case 9:
            drawSystemMenu(g, m);
            break;
        case 11:
            drawChooseLine(g, m);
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
            drawDialogScreen(g, m);
            break;
        case 13:
            drawCreateRole(g, m);
            break;
        case 14:
            Tribe.canvas.render(g, m);
            if (Players.localPlayerState.portraitIndex == null) {
                byte ey = 20;
                if (GameCore.flags[8])
                        {
                    ey = GameCore.mapView.height;
                    GameCore.mapView.paint(g, screenWidth
                            - GameCore.mapView.width - 4, 0, 1);
                }
                // Anchor 24 is RIGHT|TOP, so the label ends at the right edge. With flag 8 set the
                // small map takes the top-right corner and the label moves below it.
                UiUtil.drawString(g, GameCore.mapView.name + "(" +
                        Players.localPlayerState.description
                        + "," + Players.localPlayerState.title + ")", screenWidth - 3,
                        ey + 5, 24, 0xffffff, 0);
            }
            break;
        case 16:
            drawRecordList(g, m);
            break;
        case 18:
            drawEntryList(g, GameCore.listEntries, m);
            break;
        case 20:
        case 23:
        case 57:
        case 167:
        case 168:
        case 169:
        case 255:
            drawInfoScreen(g, m);
            break;
        case 21:
            drawMapSelect(g, m);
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
            drawGroupScreen(g, m);
            break;
        case 24:
            drawWorldMap(g, m);
            break;
        case 25:
            drawMailboxList(g, m);
            break;
        case 26:
        case 42:
        case 48:
        case 52:
            drawPetScreen(g, m);
            break;
        case 27:
            drawPanelScreen(g, UiUtil.panels[panelIndex], UiUtil.currentPanel, m, 0, 0);
            break;
        case 31:
            drawTaskActions(g, m);
            break;
        case 32:
            drawSearchResults(g, m);
            break;
        case 33:
            drawCharacterInfo(g, m);
            break;
        case 34:
        case 115:
        case 122:
        case 233:
        case 249:
            drawPlayerPanel(g, m);
            break;
        case 40:
        case 41:
            drawCombatScreen(g, m);
            break;
        case 43:
        case 103:
            drawTitleScreen(g, m);
            break;
        case 45:
            drawStatusPage(g, m);
            break;
        case 50:
            paintNameInput(g, m);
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
            drawTextPanel(g, m);
            break;
        case 60:
            paintItemScreen(g, m, GameCore.equipmentChoices, Item.equipped);
            break;
        case 79:
            paintItemScreen(g, m, GameCore.inventoryChoices, Item.inventory);
            break;
        case 80:
            paintItemScreen(g, m, GameCore.inventoryPicks, Item.inventory);
            break;
        case 85:
            paintItemScreen(g, m, GameCore.inventoryMarks, Item.inventory);
            break;
        case 108:
        case 109:
        case 110:
        case 113:
        case 114:
            drawPanelList(g, m);
            break;
        case 170:
        case 173:
            drawRewardList(g, m);
            break;
        case 185:
            drawEntryList(g, (Vector) m.data, m);
            break;
        case 186:
        case 232:
            paintItemScreen(g, m, (Vector) lockObject, Item.inventory);
            break;
        case 210:
            drawTribeSelect(g, m);
            break;
        case 211:
            drawCraftMenu(g, m);
            break;
        case 259:
            drawScreenArea(g, m, 0, 0, screenWidth);
            break;
        case 264:
            drawItemList(g, m, Item.equipped);
            break;
        case 270:
        case 272:
            paintMenu(g, m);
            break;
        default:
            break;
        }

        m.pendingButton = 0; // a key is handled for one frame only
    } // end paint_frame

    public static void render(Graphics g) {
        // When the top screen is inactive, the nearest active screen below it is drawn first, then
        // the top one over it. If there is none, aMenu ends up null and drawScreen returns at
        // once. Path following runs at most once per frame, and only in phase 4, while a screen
        // other than the map is shown.
        if (current == null || !current.active) {
            // draw the nearest active screen below the current one first
            GameState aMenu = current;
            while (aMenu != null) {
                if (aMenu.active) {
                    if (GameCore.phase == 4
                            && aMenu.action != 14
                            && !Players.localPlayerState.cache.isEmpty()) {
                        Actors.followPath(Players.localPlayerState, GameCore.mapView);
                    }
                    break;
                }
                aMenu = aMenu.parent;
            }
            drawScreen(g, aMenu);
        } else if (GameCore.phase == 4
                && current.action != 14
                && !Players.localPlayerState.cache.isEmpty()) {
            Actors.followPath(Players.localPlayerState, GameCore.mapView);
        }
        drawScreen(g, current);
    } // end paint


}
