import javax.microedition.lcdui.Graphics;

public final class GameScreens extends ScreenBase {

    private static void drawMapSelect(Graphics g, MenuState state) {
        state.softKeys[0] = "\u5bfb\u8def";

        // Build list: map points + NPCs + landmarks
        int npcCount = Game.currentMap.npcs.size();
        int cellCount = Game.currentMap.cellIds.length;
        int terrainCount = Landmarks.names.length;

        // When the map name matches this literal, map points are left out and NPC indices start at
        // 0 instead of after the cells.
        boolean inTrainSpace = Game.currentMap.name.equals("\u8bd5\u70bc\u573a");
        // The list is laid out as map points, then NPCs, then landmarks. The offsets in the three
        // loops below depend on this order.
        int totalItems = npcCount
                + (inTrainSpace ? 0 : cellCount)
                + terrainCount;

        String[] labels = new String[totalItems];
        int[] colors = new int[totalItems];       // icon kind: 0, 1 and 2 draw an icon, other values none
        int[][] coords = new int[totalItems][2];

        // Add map points
        if (!inTrainSpace) {
            for (int i = 0; i < cellCount; i++) {
                labels[i] = Game.currentMap.cellNames[i];
                // A cell whose count is zero or below shows this fixed label in place of its own
                // name.
                if (Game.currentMap.cellCounts[i] <= 0) {
                    labels[i] = "\u590d\u6d3b\u70b9";
                }
                int cellId = Game.currentMap.cellIds[i];
                // cellId is a row-major tile index. For example, with width 40, cellId 85 gives x
                // 5 and y 2.
                coords[i][0] = cellId % Game.currentMap.width;
                coords[i][1] = cellId / Game.currentMap.width;
                // Kind 3 draws no icon for map points.
                colors[i] = 3;
            }
        }

        // Add NPCs
        for (int i = 0; i < npcCount; i++) {
            Npc npc = (Npc) Game.currentMap.npcs.elementAt(i);
            int idx = i + (inTrainSpace ? 0 : cellCount);
            labels[idx] = npc.getDisplayName();
            coords[idx][0] = npc.quality;
            coords[idx][1] = npc.rarity;
            // For an NPC, detailView.y picks the icon kind.
            colors[idx] = npc.detailView.y;
        }

        // Add landmarks
        for (int i = 0; i < terrainCount; i++) {
            int idx = i + (inTrainSpace ? 0 : cellCount) + npcCount;
            labels[idx] = Landmarks.names[i];
            // codeTable holds x,y pairs, so landmark i reads entries 2i and 2i+1. For example,
            // landmark 3 reads entries 6 and 7.
            coords[idx][0] = Landmarks.codeTable[i * 2];
            coords[idx][1] = Landmarks.codeTable[i * 2 + 1];
            // Kind -1 draws no icon for landmarks.
            colors[idx] = -1;
        }

        // Handle button input
        switch (state.pendingButton) {
            case -1:
            case 50:
                // This can reach -1 or run past the end. It is wrapped into range only after the
                // switch.
                state.selectedIndex = state.selectedIndex - 1;
                state.scrollRowOffset = state.selectedIndex;
                break;

            case -2:
            case 56:
                state.selectedIndex = state.selectedIndex + 1;
                state.scrollRowOffset = state.selectedIndex;
                break;

            case -5:
            case 53:
            case -6: {
                // Navigate to selected location
                int targetCoord;
                // The confirm case runs before this frame's wrap, so it uses the index wrapped on
                // the previous frame. Entries below cellIds.length are treated as map points, and
                // an impassable point is swapped for the nearest passable tile. isPassable takes
                // the row first, then the column.
                if (state.selectedIndex < Game.currentMap.cellIds.length
                        && !PathFinder.isPassable(coords[state.selectedIndex][1],
                                coords[state.selectedIndex][0])) {
                    // The tile index is y * width + x. For example, (5, 2) on a 40-wide map gives
                    // 85.
                    targetCoord = PathFinder.nearestPassable(coords[state.selectedIndex][1]
                            * Game.currentMap.width + coords[state.selectedIndex][0]);
                } else {
                    targetCoord = coords[state.selectedIndex][1]
                            * Game.currentMap.width + coords[state.selectedIndex][0];
                }
                // For entries past the map points, the tile one row down is used only if it is
                // passable. Otherwise the entry's own tile stays.
                if (state.selectedIndex >= Game.currentMap.cellIds.length
                        && PathFinder.isPassable(coords[state.selectedIndex][1] + 1,
                                coords[state.selectedIndex][0])) {
                    // Target the tile one row below for NPCs and landmarks
                    targetCoord = (coords[state.selectedIndex][1] + 1)
                            * Game.currentMap.width + coords[state.selectedIndex][0];
                }
                // Pathing starts only for a reachable target. The panel closes either way.
                if (PathFinder.canReach(targetCoord)) {
                    ready = true;
                    // The target is stored as a short, so it only holds tile indices up to 32767.
                    PathFinder.target = (short) targetCoord;
                    PathFinder.start(Profile.avatar.tile, targetCoord,
                            Profile.avatar.displayName);
                }
                closePanel();
                closePanel();
                return;
            }

            case -7:
                closePanel();
                return;
        }

        int totalRows = labels.length;
        // This is the number of rows that fit between the header and the soft-key area. For
        // example, height 320, Util.lineHeight 20 and TextBox.lineHeight 25 give (320 - 25 - 40) /
        // 25 = 10.
        int screenCapacity = (Util.screenHeight
                - 25
                - Util.lineHeight * 2) / TextBox.lineHeight;

        // Keep indices in range
        state.selectedIndex = Util.wrapIndex(state.selectedIndex, totalRows);
        state.scrollRowOffset = Util.wrapIndex(state.scrollRowOffset, totalRows);

        int[] visRange = Util.scrollRange(state.scrollRowOffset,
                totalRows, screenCapacity);

        // Background
        GameScreens.drawBackground(g, state, 0, 0,
                viewWidth, viewHeight);

        // Draw visible rows
        for (int idx = visRange[0]; idx < visRange[1]; idx++) {
            // Rows are stacked under the header, starting from the first visible index.
            int rowY = 15
                    + Util.lineHeight
                    + (idx - visRange[0]) * TextBox.lineHeight + 1;

            // Touch handling
            if (Util.intersects(state.touchX, state.touchY,
                    1, 1,
                    10, rowY,
                    Util.screenWidth - 40, TextBox.lineHeight)) {
                // Event 1 only moves the selection. Event 2 clears touchEvent so it fires once,
                // then hands -5, one of the confirm codes above, to the canvas key handler.
                if (state.touchEvent == 1) {
                    state.selectedIndex = idx;
                } else if (state.touchEvent == 2) {
                    state.touchEvent = 0;
                    Tribe.canvas.keyPressed(-5);
                }
            }

            // Draw highlight bar for selected item
            if (idx == state.selectedIndex) {
                // The bar is filled before the text so the label draws on top of it.
                g.setColor(13349041);
                g.fillRect(10, rowY,
                        Util.screenWidth - 20,
                        TextBox.lineHeight - 1);
            }

            // Draw label text
            g.setColor(5717328);
            // Anchor 0 draws from the left. The coordinate string below uses 24, which is TOP |
            // RIGHT, so it ends at viewWidth - 10.
            g.drawString(labels[idx],
                    10,
                    rowY + (TextBox.lineHeight - Util.fontHeight) / 2,
                    0);

            // Draw coordinates
            g.drawString("("
                    + String.valueOf(coords[idx][0])
                    + ","
                    + String.valueOf(coords[idx][1])
                    + ")",
                    viewWidth - 10,
                    rowY + (TextBox.lineHeight - Util.fontHeight) / 2,
                    24);

            // Draw indicator icon
            int iconX = 10 + Util.font.stringWidth(labels[idx]);
            // This centres the icon vertically in the row.
            int iconY = rowY + (TextBox.lineHeight - GameScreens.iconImage
                    .getHeight()) / 2;
            // The icon strip is read at x 0 for kind 0, x 15 for kind 2 and x 30 for kind 1. Each
            // cell is 15 wide and 25 high.
            if (colors[idx] == 2) {
                Util.drawRegion(g, GameScreens.iconImage,
                        iconX,
                        iconY,
                        15,
                        0,
                        15,
                        25, 0);
            } else if (colors[idx] == 0) {
                Util.drawRegion(g, GameScreens.iconImage,
                        iconX,
                        iconY,
                        0,
                        0,
                        15,
                        25, 0);
            } else if (colors[idx] == 1) {
                Util.drawRegion(g, GameScreens.iconImage,
                        iconX,
                        iconY,
                        30,
                        0,
                        15,
                        25, 0);
            }
        }

        // Scroll bar
        state.scrollRowOffset
                = Util.drawScrollBar(g, state,
                state.scrollRowOffset,
                viewWidth - 10,
                15 + Util.lineHeight,
                5,
                screenCapacity * TextBox.lineHeight,
                totalRows,
                screenCapacity);
    }

    private static void drawCharacterInfo(Graphics g, MenuState state) {
        // State 0 builds the tab contents and then falls through to state 1. Any tab change resets
        // to 0 so the next frame rebuilds.
        switch (state.touchState) {
            case 0: {
                // Initialize character info panel
                Stats stats = Game.player.getStats();
                int contentY = 15
                        + Util.lineHeight + TextBox.lineHeight * 4 + 5;
                int contentHeight = viewHeight
                        - (15 + TextBox.lineHeight * 4 + 5)
                        - Util.lineHeight * 2;

                // The widget is created once with the sizes from the first call. After that it is
                // only cleared and refilled.
                if (state.widget == null) {
                    state.widget = new TextBox(30,
                            contentY + 5,
                            viewWidth - 40,
                            contentHeight - 10);
                } else {
                    state.widget.clearContents();
                }

                GameScreens.tooltipText = "";
                // listIndex picks one of four tabs and is wrapped to 0..3 further down. Each tab
                // starts with setCaption and continues with setTitle.
                if (state.listIndex == 1) {
                    // Basic attributes tab
                    state.widget.setCaption("\u751f\u547d\u4e0a\u9650\uff1a" + Game.player.maxHp);
                    state.widget.setTitle("\u9b54\u529b\u4e0a\u9650\uff1a" + Game.player.maxMp);
                    state.widget.setTitle("\u7269\u7406\u653b\u51fb\uff1a" + stats.physAtk);
                    state.widget.setTitle("\u7269\u7406\u9632\u5fa1\uff1a" + stats.physDef);
                    state.widget.setTitle("\u9b54\u6cd5\u653b\u51fb\uff1a" + stats.magAtk);
                    state.widget.setTitle("\u9b54\u6cd5\u9632\u5fa1\uff1a" + stats.magDef);
                    state.widget.setTitle("\u91cd\u51fb\uff1a" + stats.crit);
                    state.widget.setTitle("\u95ea\u907f\uff1a" + stats.dodge);
                    state.widget.setTitle("\u97e7\u6027\uff1a" + stats.toughness);
                    state.widget.setTitle("\u547d\u4e2d\uff1a" + stats.hit);
                } else if (state.listIndex == 2) {
                    // Elemental damage/resistance tab
                    state.widget.setCaption("\u706b\u4f24\uff1a" + stats.fireDmg
                            + "<\u5b9a\u4f4d" + state.widget.width / 2 + ">"
                            + "\u706b\u6297\uff1a" + stats.fireRes);
                    state.widget.setTitle("\u571f\u4f24\uff1a" + stats.earthDmg
                            + "<\u5b9a\u4f4d" + state.widget.width / 2 + ">"
                            + "\u571f\u6297\uff1a" + stats.earthRes);
                    state.widget.setTitle("\u98ce\u4f24\uff1a" + stats.windDmg
                            + "<\u5b9a\u4f4d" + state.widget.width / 2 + ">"
                            + "\u98ce\u6297\uff1a" + stats.windRes);
                    state.widget.setTitle("\u6c34\u4f24\uff1a" + stats.waterDmg
                            + "<\u5b9a\u4f4d" + state.widget.width / 2 + ">"
                            + "\u6c34\u6297\uff1a" + stats.waterRes);
                    state.widget.setTitle("\u96f7\u4f24\uff1a" + stats.thunderDmg
                            + "<\u5b9a\u4f4d" + state.widget.width / 2 + ">"
                            + "\u96f7\u6297\uff1a" + stats.thunderRes);
                    state.widget.setTitle("\u5149\u4f24\uff1a" + stats.lightDmg
                            + "<\u5b9a\u4f4d" + state.widget.width / 2 + ">"
                            + "\u5149\u6297\uff1a" + stats.lightRes);
                    state.widget.setTitle("\u6697\u4f24\uff1a" + stats.darkDmg
                            + "<\u5b9a\u4f4d" + state.widget.width / 2 + ">"
                            + "\u6697\u6297\uff1a" + stats.darkRes);
                    state.widget.setTitle("\u7cbe\u795e\u4f24\uff1a" + stats.spiritDmg
                            + "<\u5b9a\u4f4d" + state.widget.width / 2 + ">"
                            + "\u7cbe\u795e\u6297\uff1a" + stats.spiritRes);
                } else if (state.listIndex == 3) {
                    // Racial vulnerability/resistance tab
                    state.widget.setCaption("\u4eba\u578b\u6613\u4f24\uff1a"
                            + String.valueOf(stats.humanWeak / 100)
                            + "."
                            + String.valueOf(stats.humanWeak % 100) + "%");
                    state.widget.setTitle("\u4ea1\u7075\u6613\u4f24\uff1a"
                            + String.valueOf(stats.undeadWeak / 100)
                            + "."
                            + String.valueOf(stats.undeadWeak % 100) + "%");
                    state.widget.setTitle("\u91ce\u517d\u6613\u4f24\uff1a"
                            + String.valueOf(stats.beastWeak / 100)
                            + "."
                            + String.valueOf(stats.beastWeak % 100) + "%");
                    state.widget.setTitle("\u690d\u7269\u6613\u4f24\uff1a"
                            + String.valueOf(stats.plantWeak / 100)
                            + "."
                            + String.valueOf(stats.plantWeak % 100) + "%");
                    state.widget.setTitle("\u4eba\u578b\u514d\u4f24\uff1a"
                            + String.valueOf(stats.humanRes / 100)
                            + "."
                            + String.valueOf(stats.humanRes % 100) + "%");
                    state.widget.setTitle("\u4ea1\u7075\u514d\u4f24\uff1a"
                            + String.valueOf(stats.undeadRes / 100)
                            + "."
                            + String.valueOf(stats.undeadRes % 100) + "%");
                    state.widget.setTitle("\u91ce\u517d\u514d\u4f24\uff1a"
                            + String.valueOf(stats.beastRes / 100)
                            + "."
                            + String.valueOf(stats.beastRes % 100) + "%");
                    state.widget.setTitle("\u690d\u7269\u514d\u4f24\uff1a"
                            + String.valueOf(stats.plantRes / 100)
                            + "."
                            + String.valueOf(stats.plantRes % 100) + "%");
                } else if (state.listIndex == 0) {
                    // Social attributes tab (class names, level, etc.)
                    String[] classNames = new String[]{
                            "\u6218\u58eb", // Warrior
                            "\u6cd5\u5e08", // Mage
                            "\u9a91\u58eb", // Knight
                            "\u523a\u5ba2", // Assassin
                            "\u65a9\u9b54\u8005", // Demonslayer
                            "\u89d2\u6597\u8005", // Gladiator
                            "\u7834\u574f\u8005", // Destroyer
                            "\u64cd\u63a7\u8005", // Controller
                            "\u6551\u8d4e\u8005", // Savior
                            "\u5b88\u62a4\u8005", // Guardian
                            "\u88ad\u51fb\u8005", // Assailant
                            "\u6e38\u8361\u8005"};  // Wanderer

                    state.widget.setCaption("\u6635\u79f0\uff1a" + Game.player.nickname);
                    state.widget.setTitle("\u7b49\u7ea7\uff1a" + Game.player.level);
                    // The job line is added only for a non-negative job, which indexes classNames.
                    if (Game.player.job >= 0) {
                        state.widget.setTitle("\u804c\u4e1a\uff1a"
                                + classNames[Game.player.job]);
                    }
                    state.widget.setTitle("\u91d1\u94b1\uff1a" + Profile.tempIndex);
                    state.widget.setTitle("\u7ed1\u5b9a\u91d1\u5e01\uff1a" + Profile.speed);
                    state.widget.setTitle("\u6d41\u901a\u91d1\u5e01\uff1a" + Profile.defense);
                    state.widget.setTitle("\u4e8b\u8ff9\u70b9\u6570\uff1a" + Game.player.deedPoints);
                    state.widget.setTitle("\u8f6c\u751f\uff1a" + Game.player.rebirths);
                    state.widget.setTitle("\u79f0\u53f7\uff1a" + Game.player.rankTitle);
                    state.widget.setTitle("\u5584\u6076\u503c\uff1a" + Profile.cooldown);
                    state.widget.setTitle("\u5f53\u524d\u7ecf\u9a8c\uff1a" + Profile.tempCount);
                    state.widget.setTitle("\u6240\u9700\u7ecf\u9a8c\uff1a" + Profile.version);

                    state.widget.setTitle("\u516c\u4f1a\uff1a" + Game.player.guild);
                    state.widget.setTitle("\u8363\u8a89\uff1a" + Profile.hpMax);
                    state.widget.setTitle("\u914d\u5076\uff1a" + Profile.title);
                    state.widget.setTitle("\u5e08\u5085\uff1a" + Profile.description);
                }

                // Summary lines
                String[] statusTexts = new String[]{
                        "HP:" + Game.player.hp + "/" + Game.player.maxHp,
                        "MP:" + Game.player.mp + "/" + Game.player.maxMp,
                        "\u5f53\u524d\u7ecf\u9a8c\uff1a" + Profile.tempCount,
                        "\u6700\u5927\u7ecf\u9a8c\uff1a" + Profile.version
                };

                // Create panel: [0] = tab names array, [1] = Profile.avatar, [2] = status texts
                state.data = new Object[]{
                        new String[]{"\u793e\u4f1a\u5c5e\u6027", "\u57fa\u7840\u5c5e\u6027",
                                "\u5143\u7d20\u5c5e\u6027", "\u602a\u7269\u6218\u6597"},
                        Profile.avatar,
                        statusTexts
                };

                // This is set before the fall-through so later frames skip the rebuild until a tab
                // change resets it.
                state.touchState = 1;
            }
            // Fall through to state 1 (input handling + rendering)
            case 1: {
                Object[] panel = (Object[]) state.data;
                // This reads back the status texts stored at index 2 by state 0.
                String[] statusTexts = (String[]) panel[2];

                // Input is handled only while activeList is 0. With menuIndex 1, up and down
                // scroll the widget. Otherwise they switch tabs and force a rebuild.
                switch (state.pendingButton) {
                    case -1:
                    case 50:
                        if (state.activeList == 0) {
                            if (state.menuIndex == 1) {
                                state.widget.scrollUp();
                                break;
                            }
                            state.listIndex = state.listIndex - 1;
                            // The listIndex wrap below runs before the rebuild, so -1 becomes tab
                            // 3.
                            state.touchState = 0;
                        }
                        break;

                    case -3:
                    case 52:
                        if (state.activeList == 0) {
                            // Left and right toggle menuIndex, which wraps between 0 and 1.
                            state.menuIndex = state.menuIndex - 1;
                        }
                        break;

                    case -2:
                    case 56:
                        if (state.activeList == 0) {
                            if (state.menuIndex == 1) {
                                state.widget.scrollDown();
                                break;
                            }
                            state.listIndex = state.listIndex + 1;
                            state.touchState = 0;
                        }
                        break;

                    case -7:
                        closePanel();
                        return;

                    case -4:
                    case 54:
                        if (state.activeList == 0) {
                            state.menuIndex = state.menuIndex + 1;
                        }
                        break;
                }

                // menuIndex has two positions and listIndex has four tabs, matching the four tab
                // names stored in data.
                state.menuIndex = Util.wrapIndex(state.menuIndex, 2);
                state.listIndex = Util.wrapIndex(state.listIndex, 4);

                // Render
                GameScreens.drawStatusTabs(g, state, statusTexts);
                break;
            }
        }
    }

    private static void drawSynthesis(Graphics g, MenuState state,
            int x, int y, int width) {
        // items[0] is the product. items[1..] are the materials, each with its required amount in
        // version.
        Recipe record = (Recipe) state.data;
        switch (state.pendingButton) {
            case -5:
            case 53:
            case -6:
                // Confirm passes the recipe code with 1 and 59 and leaves the panel open. Only -7
                // closes it.
                Game.checkHits(
                        new int[]{
                            record.code,
                            1
                        },
                        59);
                break;

            case -7:
                closePanel();
                return;
        }

        state.softKeys[1] = "\u5408\u6210";
        GameScreens.drawTitledBackground(g, state, 0, 0,
                viewWidth, viewHeight, true);

        int contentBottom = viewHeight - 15
                - Util.lineHeight * 2;
        // The product slot is at least 30 high and grows to Util.lineHeight if that is taller.
        int slotHeight = 30;
        if (30 < Util.lineHeight) {
            slotHeight = Util.lineHeight;
        }

        // Main item slot (top)
        GameScreens.drawBox(g, x + 4,
                y + Util.lineHeight + 15,
                width - 10, slotHeight, 2);
        // Material area
        int matY = y + Util.lineHeight + 45;
        GameScreens.drawBox(g, x + 4, matY,
                width - 10, contentBottom - slotHeight - 10, 2);

        // Main item slot
        g.drawImage(slotImage, x + 10,
                y + Util.lineHeight + 15
                        + (slotHeight - 24) / 2, 0);
        GameScreens.drawItemIcon(g, record.items[0].payload.level,
                x + 13,
                y + Util.lineHeight + 15
                        + (slotHeight - 24) / 2 + 3,
                null);
        g.setColor(65280);
        g.drawString(record.items[0].payload.name,
                x + 36,
                y + Util.lineHeight + 15
                        + (slotHeight - Util.fontHeight) / 2,
                0);

        // Material list
        int matAreaLeft = x + 8;
        int matAreaTop = y + Util.lineHeight + slotHeight
                + 25;
        // There is one entry per material, excluding the product, so material i is stored at i -
        // 1.
        InventoryEntry[] granules
                = new InventoryEntry[record.items.length - 1];
        int numCols = 2;
        // Materials sit in two columns. For example, a 240-wide screen gives slots 110 wide.
        int slotW = (Util.screenWidth - 20) / numCols;
        int slotH = 34 > Util.fontHeight
                ? 34 : Util.fontHeight;

        for (int i = 1; i < record.items.length; i++) {
            // Find existing granule in inventory
            int granIdx = Item.inventory
                    .indexOf(record.items[i].payload);
            // For a material not in the inventory, a new entry is used so drawCount still has an
            // owned-amount source.
            if (granIdx != -1) {
                granules[i - 1] = (InventoryEntry) Item.inventory
                        .elementAt(granIdx);
            } else {
                granules[i - 1] = new InventoryEntry();
            }

            // Material 1 goes to (0, 0), 2 to (1, 0) and 3 to (0, 1).
            int col = (i - 1) % numCols;
            int row = (i - 1) / numCols;
            int slotX = matAreaLeft + slotW * col;
            int slotY = matAreaTop + slotH * row;

            g.drawImage(slotImage, slotX, slotY, 0);
            // A payload level of 0 triggers a lookup by itemId. The payload is replaced only when
            // the lookup returns a non-zero level, so later frames skip the lookup.
            if (record.items[i].payload.level == 0) {
                Item gItem = Item.getById(
                        record.items[i].payload.itemId);
                GameScreens.drawItemIcon(g, gItem.level,
                        slotX + 3, slotY + 3,
                        null);
                if (gItem.level != 0) {
                    record.items[i].payload = gItem;
                }
            } else {
                GameScreens.drawItemIcon(g,
                        record.items[i].payload.level,
                        slotX + 3, slotY + 3,
                        null);
            }

            // Name
            boolean truncated = (record.items.length % 2 == 0)
                    && (i == record.items.length - 1)
                    || 24 + Util.font.stringWidth(
                    record.items[i].payload.name)
                    + 2 <= slotW;
            if (truncated) {
                // Single line
                g.setColor(7031905);
                g.drawString(
                        record.items[i].payload.name,
                        slotX + 24 + 2,
                        slotY + (24 - Util.fontHeight) / 2,
                        0);
            } else {
                // Name too wide for the slot
                Util.drawMarquee(g,
                        record.items[i].payload.name,
                        slotX + 24 + 2,
                        slotY + (24 - Util.fontHeight) / 2,
                        slotW - 24 - 2,
                        Util.fontHeight,
                        7031905, Game.textScroll);
            }

            // Owned and required amounts
            Util.drawCount(g, slotX + 2,
                    slotY + 24 + 4,
                    granules[i - 1].version,
                    record.items[i].version, 7031905, false);
        }
    }
}
