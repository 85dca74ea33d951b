import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ActionPanel extends GameState {
    /**
     * Draws the action bar editor and handles its keys. touchState 0 builds state.data once as
     * {null, list, table} and falls through to state 1, which reads it every frame. action selects
     * the content: 48 skills, 42 pet skills, 52 an order list, 26 shortcuts.
     */
    public static void drawPanel(Graphics g, GameState state) {
        switch (state.touchState) {
        case 0: {
            state.menuIndex = 1;
            if (state.action == 48) {
                state.buttonLabels[0] = "技能";
                state.buttonLabels[1] = "菜单";
                state.data = new Object[]{null, GameState2.skillList, GameState2.skillTable};
            } else if (state.action == 42) {
                state.buttonLabels[0] = "宠物技能";
                Item pet = (Item) lockObject;
                state.data = new Object[]{null, pet.attachments, pet.props};
            } else if (state.action == 52) {
                Vector list;
                Hashtable table;
                // The grandparent's action picks the source. Under a skill screen (48) it uses the
                // linked-skill table. Otherwise it edits the locked pet's extraProps.
                if (state.parent.parent.action == 48) {
                    state.buttonLabels[0] = "连续技能";
                    list = GameState2.skillList;
                    table = GameState2.linkedTable;
                } else {
                    state.buttonLabels[0] = "托管技能";
                    state.buttonLabels[1] = "提交";

                    Item pet = (Item) lockObject;
                    list = pet.attachments;
                    table = pet.extraProps;
                }
                // only entries with a type id in [0, 100) are listed
                Vector list1 = new Vector();
                for (int i = 0; i < list.size(); i++) {
                    UnitInfo uni = (UnitInfo) list.elementAt(i);
                    if (uni.typeId < 100 && uni.typeId >= 0) {
                        list1.addElement(uni);
                    }
                }
                state.data = new Object[]{null, list1, table};
            } else if (state.action == 26) {
                state.buttonLabels[0] = "快捷键";
                state.buttonLabels[1] = "菜单";
                Vector list = new Vector();

                // Each entry is {int[]{icon, id}, label}. Only the first int is drawn as the icon.
                list.addElement(new Object[]{new int[]{164, 34}, "包裹"});
                list.addElement(new Object[]{new int[]{165, 18}, "任务"});
                list.addElement(new Object[]{new int[]{166, 56}, "队伍"});
                list.addElement(new Object[]{new int[]{167, 25}, "邮寄"});
                list.addElement(new Object[]{new int[]{168, 54}, "好友"});
                list.addElement(new Object[]{new int[]{170, 55}, "公会"});
                list.addElement(new Object[]{new int[]{171, 24}, "地图"});
                list.addElement(new Object[]{new int[]{172, 21}, "寻路"});
                list.addElement(new Object[]{new int[]{173, 53}, "附近"});
                list.addElement(new Object[]{new int[]{177, 101}, "喂食"});
                list.addElement(new Object[]{new int[]{178, 102}, "采集"});
                list.addElement(new Object[]{new int[]{182, 111}, "选择目标"});
                list.addElement(new Object[]{new int[]{181, 112}, "跟随"});
                list.addElement(new Object[]{new int[]{183, 27}, "聊天"});
                state.data = new Object[]{null, list, GameState2.shortcutTable};
            }
            // Set before falling through so the lists are built only once per panel. The same
            // frame then draws.
            state.touchState = 1;
        }
        // fall through
        case 1: {
            Object[] data = (Object[]) state.data;
            Vector list = (Vector) data[1];
            Hashtable table = (Hashtable) data[2];

            switch (state.pendingButton) {
            case -7:
                // 保存
                if (state.action == 48) {
                    // The record number depends on the skill level. Level 2 saves record 10.
                    // Shortcuts always use record 7.
                    GameState2.saveRecord(8 + GameState2.skillInfo.level);
                } else if (state.action == 26) {
                    GameState2.saveRecord(7);
                }
                pop();
                return;

            case -6:
                if (state.action != 26 && state.action != 48) {
                    // In the order list, this key only does something when the parent is a 182
                    // screen. It then posts event 140 for the locked pet and closes. Otherwise it
                    // is ignored.
                    if (state.action == 52 && state.parent.action == 182) {
                        GameState2.postEvent((Item) lockObject, 140);
                        pop();
                    }
                    break;
                }
                push(null, 123);
                break;

            case -5:
            case 53:
                if (state.action == 26) {
                    if (state.activeList == 0) {
                        if (!list.isEmpty()) {
                            Object[] entry = (Object[]) list.elementAt(state.selectedIndex);
                            // npcName is cleared before the input state 50 is pushed.
                            npcName = "";
                            push(new Object[]{entry, "设置快捷:"}, 50);
                        }
                    } else if (state.activeList == 1) {
                        push(null, 123);
                    }
                } else {
                    if (state.activeList == 0 && state.menuIndex == 1) {
                        if (!list.isEmpty()) {
                            UnitInfo uni = (UnitInfo) list.elementAt(state.selectedIndex);
                            if (state.action == 48) {
                                push(uni, 39);
                            } else if (state.action == 42) {
                                push(uni, 182);
                            } else if (state.action == 52) {
                                npcName = "";
                                push(new Object[]{uni, "设置顺序:"}, 50);
                            }
                        }
                    } else if (state.activeList == 1) {
                        push(null, 123);
                    }
                }
                break;

            case 54:
            case -4:
                state.menuIndex++;
                break;
            case 52:
            case -3:
                state.menuIndex--;
                break;
            case 56:
            case -2:
                if (state.activeList == 0) {
                    // Moving down from the last row, or in an empty list, moves focus to the
                    // bottom bar instead of adding to the index.
                    if (!list.isEmpty() && state.selectedIndex != list.size() - 1) {
                        state.selectedIndex++;
                    } else {
                        state.activeList = 1;
                    }
                }
                state.scrollRowOffset = state.selectedIndex;
                break;
            case 50:
            case -1:
                if (state.activeList == 0) {
                    // This can reach -1. The index is only passed through wrapIndex further down,
                    // before drawing.
                    state.selectedIndex--;
                } else {
                    state.menuIndex = 0;
                    state.activeList = 0;
                }
                state.scrollRowOffset = state.selectedIndex;
                break;

            case 48:
                // starts the page-switch animation of the bottom bar
                if (state.action == 48 || state.action == 26) {
                    // Only starts when idle, so repeated presses during the slide do not restart
                    // it.
                    if (state.scrollColOffset == 0) {
                        state.scrollColOffset += 4;
                    }
                }
                break;

            default:
                break;
            }

            g.setColor(0xf4e5db);
            g.fillRect(0, 0, screenWidth, 45);

            g.setColor(0xdbcac0);
            g.fillRoundRect(3, 43, screenWidth - 6, screenHeight - 43, 5, 5);

            // While the list has focus, menuIndex is held at 1. In the bar it cycles over 9 slots,
            // or 5 for the order list.
            if (state.activeList == 0) {
                state.menuIndex = 1;
            } else {
                state.menuIndex = GameDraw.wrapIndex(state.menuIndex, (state.action == 52) ? 5 : 9);
            }

            if (state.action == 48) {
                GameState2.skillPage = GameDraw.wrapIndex(GameState2.skillPage, 2);
            } else if (state.action == 26) {
                GameState2.shortcutPage = GameDraw.wrapIndex(GameState2.shortcutPage, 2);
            }
            state.listIndex = GameDraw.wrapIndex(state.listIndex, 3);
            state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, list.size());
            state.scrollRowOffset = GameDraw.wrapIndex(state.scrollRowOffset, list.size());

            int w = screenWidth - 35;
            int h = screenHeight - 50 - GameDraw.barHeight - 28 - 5;

            drawListBox(g, state, 25, 50, w, h, 0, false);

            int rowH = TextBox.lineHeight * 2 + 4;
            int rowW = w - 25;
            int listH = h - 10;
            int rows = listH / rowH;
            // Centers whole rows in the box. With lineHeight 14, rowH is 32. A 150 px listH then
            // holds 4 rows, with 11 px top padding.
            int rowY = 55 + (listH - rows * rowH) / 2;
            // Widened only after the row count is fixed. The touch area still uses rowW - 20.
            rowW += 20;

            int size = list.size();
            // For pets, the row count comes from pet.flag + 1, not the list size. Rows past the
            // list draw as empty frames, guarded below.
            if (state.action == 42) {
                Item pet = (Item) lockObject;
                size = pet.flag + 1;
            }
            int[] range = GameDraw.scrollRange(state.scrollRowOffset, size, rows);
            for (int index = range[0]; index < range[1]; index++) {
                g.setColor(0xcbb0b1);
                g.fillRoundRect(15, rowY + rowH * (index - range[0]), rowH - 4, rowH - 4, 10, 10);
                g.fillRect(15 + rowH - 4 + 1, rowY + rowH * (index - range[0]), rowW - rowH + 4 - 1, rowH - 4);
                g.setColor(0xba9899);
                g.drawRoundRect(15, rowY + rowH * (index - range[0]), rowH - 5, rowH - 5, 10, 10);

                g.drawImage(recImage, 15 + (rowH - 4 - 24) / 2, rowY + rowH * (index - range[0]) + (rowH - 4 - 24) / 2, 0);

                g.setColor(0xf4e5db);
                g.drawLine(15 + rowH + 1, rowY + rowH * (index - range[0]) + (rowH - 4) / 2, 15 + rowW - 4,
                        rowY + rowH * (index - range[0]) + (rowH - 4) / 2);

                // touchEvent 1 only selects the row. touchEvent 2 is cleared so it acts once, then
                // replays as the select key -5.
                if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, 15, rowY + rowH * (index - range[0]), rowW - 20, rowH)) {
                    if (state.touchEvent == 1) {
                        state.activeList = 0;
                        state.menuIndex = 1;
                        state.selectedIndex = index;
                    } else if (state.touchEvent == 2) {
                        state.touchEvent = 0;
                        Tribe.canvas.keyPressed(-5);
                    }
                }

                if (index < list.size()) {
                    if (state.action == 26) {
                        Object[] entry = (Object[]) list.elementAt(index);
                        drawIcon(g, ((int[]) entry[0])[0], 15 + (rowH - 4 - 24) / 2 + 3,
                                rowY + rowH * (index - range[0]) + (rowH - 4 - 24) / 2 + 3, null);

                        g.setColor(0x603c57);
                        g.drawString((String) entry[1], 15 + rowH + 1 + 2, rowY + rowH * (index - range[0]) + 2, 0);
                        g.drawString("系统功能", 15 + rowH + 1 + 2, rowY + rowH * (index - range[0]) + (rowH - 4) / 2 + 2, 0);
                    } else {
                        UnitInfo uni = (UnitInfo) list.elementAt(index);
                        drawIcon(g, uni.group, 15 + (rowH - 4 - 24) / 2 + 3,
                                rowY + rowH * (index - range[0]) + (rowH - 4 - 24) / 2 + 3, null);
                        g.setColor(0x603c57);
                        g.drawString(uni.name, 15 + rowH + 1 + 2, rowY + rowH * (index - range[0]) + 2, 0);
                        g.drawString("等级：" + uni.subType, 15 + rowH + 1 + 2, rowY + rowH * (index - range[0]) + (rowH - 4) / 2 + 2, 0);
                    }
                }
                if (index == state.selectedIndex && state.activeList == 0 && state.menuIndex == 1) {
                    GameDraw.drawBlinkFrame(g, 15 + (rowH - 4 - 24) / 2, rowY + rowH * (index - range[0]) + (rowH - 4 - 24) / 2, 23, 23, true);
                }
            }

            state.scrollRowOffset = GameDraw.drawListScrollbar(g, state, state.scrollRowOffset, 15 + rowW + 5, rowY, 5, rowH * rows - 4, list.size(), rows);

            int y = screenHeight - GameDraw.barHeight - 28 - 5;
            int barW = screenWidth - 10;
            g.setColor(0xba9899);
            g.drawRect(5, y, barW, 28);

            int cols = barW / 25;
            // The bar holds at most 9 slots. A 170 px bar fits 6 slots, and 230 px fits the full
            // 9.
            if (cols > 9) {
                cols = 9;
            }
            // Centers the slots in the bar, leaving room for the page button on the right.
            int x = 5 + (barW - 7 - cols * 24) / 2 + 1;
            y += 3;

            range = GameDraw.scrollRange(state.menuIndex, 9, cols);

            // page-switch animation: the bar slides down, the page changes, then it slides back up
            if (state.scrollColOffset > 0) {
                // scrollColOffset steps by 4 per frame from 4. Up to 25 the bar moves down by the
                // offset. After that it comes back up by 50 minus the offset, and at 50 or more it
                // resets to 0.
                if (state.scrollColOffset < 50) {
                    state.scrollColOffset += 4;
                    if (state.scrollColOffset <= 25) {
                        y += state.scrollColOffset;
                        // Only one step value, 24, lands in (21, 25]. So the page advances exactly
                        // once, when the bar is lowest.
                        if (state.scrollColOffset + 4 > 25) {
                            if (state.action == 48) {
                                GameState2.skillPage++;
                            } else if (state.action == 26) {
                                GameState2.shortcutPage++;
                            }
                        }
                    } else {
                        y = y + 50 - state.scrollColOffset;
                    }
                } else {
                    state.scrollColOffset = 0;
                }
            }

            for (int index = range[0]; index < range[1]; index++) {
                g.drawImage(recImage, x + 24 * (index - range[0]), y, 0);

                if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x + 24 * (index - range[0]), y, 24, 24)
                        && state.touchEvent == 2) {
                    state.touchEvent = 0;
                    state.activeList = 1;
                    state.menuIndex = index;
                    Tribe.canvas.keyPressed(-5);
                }

                // 图标信息
                String info = "";
                int icon = 0;
                if (state.action == 26) {
                    Object[] btn;
                    // Table keys are the slot number plus page * 10. Slot index 2 on page 1 is key
                    // 13. Keys ending in 0 are never used.
                    if ((btn = (Object[]) table.get(new Integer(index + 1 + GameState2.shortcutPage * 10))) != null) {
                        icon = ((int[]) btn[0])[0];
                        info = (String) btn[1];
                    }
                } else {
                    int page = 0;
                    if (state.action == 48) {
                        page = GameState2.skillPage;
                    }
                    int idx;
                    // A bound unit is shown only if it is still in the current list. Units dropped
                    // by the type-id filter leave the slot empty. Only the skill screen uses
                    // pages.
                    if ((idx = list.indexOf((UnitInfo) table.get(new Integer(index + 1 + page * 10)))) > -1) {
                        UnitInfo uni = (UnitInfo) list.elementAt(idx);
                        icon = uni.group;
                        info = uni.name;
                    }
                }

                drawIcon(g, icon, x + 24 * (index - range[0]) + 3, y + 3, null);
                if (state.scrollColOffset == 0 && state.activeList == 1 && index == state.menuIndex) {
                    GameDraw.drawBlinkFrame(g, x + 24 * (index - range[0]), y, 23, 23, true);
                    // An empty slot keeps icon 0, so no tooltip is drawn.
                    if ((icon & 0xff) > 0) {
                        int infoX = x + 24 * (index - range[0]);
                        int infoY = y - TextBox.lineHeight;
                        int infoW = GameDraw.font.stringWidth(info) + 8;
                        int infoH = TextBox.lineHeight;
                        // Keeps the tooltip inside the right screen margin.
                        if (infoX + infoW > screenWidth - 5) {
                            infoX = screenWidth - infoW - 5;
                        }
                        drawButton(g, infoX, infoY, infoW, infoH, false);
                        g.setColor(0x603c57);
                        g.drawString(info, infoX + 4, infoY + 2, 0);
                    }
                }

                // The slot label is the 6x7 cell at x = 6 * (index + 1) of levelNumImage.
                GameDraw.drawTransformedImage(g, GameState.levelNumImage, x + (index - range[0]) * 24 + 14, y + 18, 6 * (index + 1), 0, 6, 7, 0);
            }

            g.drawImage(krImage, x + cols * 24 + 2, y, 0);

            if (state.action == 26) {
                GameDraw.drawTransformedImage(g, GameState.levelNumImage, x + cols * 24 + 2, y + 9, 6 * GameState2.shortcutPage, 0, 6, 7, 0);
            } else if (state.action == 48) {
                GameDraw.drawTransformedImage(g, GameState.levelNumImage, x + cols * 24 + 2, y + 9, 6 * GameState2.skillPage, 0, 6, 7, 0);
            } else {
                GameDraw.drawTransformedImage(g, GameState.levelNumImage, x + cols * 24 + 2, y + 9, 0, 0, 6, 7, 0);
            }
            if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x + cols * 24 + 2, y, 24, 24) && state.touchEvent == 2) {
                state.touchEvent = 0;
                // Touching the page button sends key 48, the same key that starts the page slide.
                Tribe.canvas.keyPressed(48);
            }

            drawFrame(g, state, 0, 0, screenWidth, screenHeight, false);
            break;
        }
        default:
            break;
        }
    }
}
