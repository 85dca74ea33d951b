import javax.microedition.lcdui.Graphics;

public final class ScreenPainter extends ActionPanel {

    // Chat screen: channel tabs on top, the selected channel's messages and the entry list below.
    private static void paintMessages(Graphics graphics, RichTextView listView, RichTextView messageView, ScreenState screen, int x, int y) {
        switch (screen.state) {
            case 0:
                {
                    Game.offsetX = 0;
                    Game.offsetY = 0;
                    Game.refreshCountdown = 0;
                    // The message view sits just below the tab row and is two text lines tall.
                    messageView.setBounds(10, 9 + Util.lineHeight + 7, viewWidth - 23, RichTextView.lineHeight * 2);
                    // open the first channel that has unread messages
                    int channel;
                    if (Util.unread[2]) {
                        channel = 2;
                        currentChannel = channel;
                    } else if (Util.unread[3]) {
                        channel = 3;
                        currentChannel = channel;
                    } else if (Util.unread[4]) {
                        channel = 4;
                        currentChannel = channel;
                    }
                    // If no channel from 2 to 4 has unread messages, the tab stays on whatever
                    // currentChannel already held.
                    screen.tab = currentChannel;
                    selectChannel(screen.tab, true);
                    // Tab 5 gets a different right soft-key label. When its channel has no lines
                    // yet, event 131 is posted with the countdown reset.
                    if (screen.tab == 5) {
                        screen.softKeys[1] = "\u5237\u65b0";
                        if (Util.channels[5].lines.isEmpty()) {
                            Game.refreshCountdown = 0;
                            Game.postEvent(null, 131);
                        }
                    } else {
                        screen.softKeys[1] = "\u56de\u590d";
                    }
                    // No break follows, so setup falls straight into the per-frame branch and the
                    // screen handles input and paints in the same frame it opens.
                    screen.state = 1;
                }
            case 1:
                {
                    // Showing a channel clears its unread flag on every frame.
                    Util.unread[currentChannel] = false;
                    String[] tabNames = {"\u7efc", "\u8d38", "\u5bc6", "\u961f", "\u516c", "\u53f2", "\u7cfb"};
                    String[] tabTitles = {"\u30101.\u7efc\u5408\u4fe1\u606f\u3011", "\u30102.\u8d38\u6613\u4fe1\u606f\u3011",
                            "\u30103.\u5bc6\u8bed\u4fe1\u606f\u3011", "\u30104.\u5c0f\u961f\u4fe1\u606f\u3011",
                            "\u30105.\u516c\u4f1a\u4fe1\u606f\u3011", "\u30106.\u5386\u53f2\u4fe1\u606f\u3011",
                            "\u30107.\u7cfb\u7edf\u4fe1\u606f\u3011"};
                    // The seven tabs share the width minus 28 px of margin. For example, a 240 px
                    // screen gives (240 - 28) / 7 = 30 px per tab.
                    int tabWidth = (Util.screenWidth - 28) / tabNames.length;
                    int tabNameWidth = Util.font.stringWidth("\u7efc");
                    // The first title's width is used to size the popup for all seven titles.
                    int tabTitleWidth = Util.font.stringWidth("\u30101.\u7efc\u5408\u4fe1\u606f\u3011");
                    // Focus values are 0 for the entry list, 1 for the tab bar and 2 for the
                    // message view.
                    switch (screen.keyCode) {
                        case -7:
                            // When the chat closes, the message view is moved back near the
                            // bottom, above inputLines + 2 text lines. The input is cleared and
                            // the method returns without painting.
                            messageView.setBounds(0, viewHeight - (inputLines + 2) * RichTextView.lineHeight - 22, viewWidth - 23, RichTextView.lineHeight * 2);
                            Game.overlay.visible = false;
                            Game.offsetX = 0;
                            Game.offsetY = 0;
                            Game.refreshCountdown = 0;
                            resetView();
                            Util.chatInput.mode = 0;
                            Util.chatInput.reset();
                            Util.chatInput.cursor = 0;
                            Util.chatOpen = false;
                            return;
                        case -6:
                            {
                                // On tab 5 this key posts event 131 and returns, so no player menu
                                // opens and this frame is not painted.
                                if (screen.tab == 5) {
                                    Game.refreshCountdown = 0;
                                    Game.postEvent(null, 131);
                                    return;
                                }
                                selectedPlayer = null;
                                RichTextView target;
                                if (screen.focus != 0) {
                                    if (screen.focus == 2) {
                                        int index = 0;
                                        while (index < messageView.links.size()) {
                                            Object[] link;
                                            // Each link is an Object[] holding an int[] position
                                            // {type, line, column} at index 0 and its data at
                                            // index 1.
                                            int[] position = (int[]) (link = (Object[]) messageView.links.elementAt(index))[0];
                                            // The search stops at the first link on the selected
                                            // line. The cursor moves to that link even when its
                                            // column or type does not match.
                                            if (messageView.selectedLine != position[1]) {
                                                index++;
                                                continue;
                                            }
                                            // link type 7 carries a player id and name
                                            if (messageView.selectedColumn == position[2] && position[0] == 7) {
                                                Object[] data;
                                                int playerId = (Integer) (data = (Object[]) link[1])[0];
                                                Player player;
                                                (player = new Player(playerId)).name = (String) data[1];
                                                selectedPlayer = player;
                                            }
                                            messageView.cursor = index;
                                            messageView.anchor = index;
                                            break;
                                        }
                                        // If no player link was hit, the view's own selection is
                                        // activated. The menu below opens either way.
                                        if (selectedPlayer == null) {
                                            target = messageView;
                                            target.activateSelection();
                                        }
                                    }
                                } else {
                                    int index = 0;
                                    while (index < listView.links.size()) {
                                        Object[] link;
                                        int[] position = (int[]) (link = (Object[]) listView.links.elementAt(index))[0];
                                        if (listView.selectedLine != position[1]) {
                                            index++;
                                            continue;
                                        }
                                        if (listView.selectedColumn == position[2] && position[0] == 7) {
                                            Object[] data;
                                            int playerId = (Integer) (data = (Object[]) link[1])[0];
                                            Player player;
                                            (player = new Player(playerId)).name = (String) data[1];
                                            selectedPlayer = player;
                                        }
                                        listView.cursor = index;
                                        listView.anchor = index;
                                        break;
                                    }
                                    if (selectedPlayer == null) {
                                        target = listView;
                                        target.activateSelection();
                                    }
                                }
                                Menus.open(0, playerMenu);
                                break;
                            }
                        case -5:
                        case 42:
                            {
                                RichTextView target;
                                if (screen.focus == 0) {
                                    // With the list focused on channel 5 and no links in the list,
                                    // event 15 is posted instead of opening an entry.
                                    if (currentChannel == 5 && listView.links.isEmpty()) {
                                        postEventAlt(null, 15);
                                        break;
                                    }
                                    target = listView;
                                } else {
                                    if (screen.focus == 1) {
                                        selectChannel(screen.tab, false);
                                        break;
                                    }
                                    // Focus values other than 0, 1 and 2 ignore the fire key.
                                    if (screen.focus != 2) {
                                        break;
                                    }
                                    target = messageView;
                                }
                                openEntry(target);
                                break;
                            }
                        case -4:
                            // While the tab bar has focus, left and right change the channel.
                            // Otherwise they scroll the focused view sideways.
                            if (screen.focus == 1) {
                                screen.tab++;
                                selectChannel(screen.tab, false);
                                // Setting state 0 makes the next frame rerun the setup branch.
                                // That branch sets screen.tab from currentChannel again.
                                screen.state = 0;
                                break;
                            }
                            if (screen.focus == 0) {
                                listView.scrollRight();
                                break;
                            }
                            if (screen.focus == 2) {
                                messageView.scrollRight();
                            }
                            break;
                        case -3:
                            if (screen.focus == 1) {
                                screen.tab--;
                                selectChannel(screen.tab, false);
                                screen.state = 0;
                                break;
                            }
                            if (screen.focus == 0) {
                                listView.scrollLeft();
                                break;
                            }
                            if (screen.focus == 2) {
                                messageView.scrollLeft();
                            }
                            break;
                        // Pressing down cycles focus from tabs to the top of the messages, to the
                        // list once past the last message line, and then moves within the list.
                        case -2:
                            if (screen.focus == 1) {
                                screen.focus = 2;
                                listView.focused = false;
                                messageView.focused = true;
                                listView.active = false;
                                messageView.active = true;
                                messageView.cursor = 0;
                                messageView.anchor = 0;
                                break;
                            }
                            if (screen.focus == 2) {
                                if (!messageView.lines.isEmpty() && messageView.selectedLine != messageView.lines.size() - 1) {
                                    messageView.moveDown();
                                    break;
                                }
                                screen.focus = 0;
                                listView.focused = true;
                                messageView.focused = false;
                                listView.active = true;
                                messageView.active = false;
                                listView.cursor = 0;
                                listView.anchor = 0;
                                break;
                            }
                            listView.moveDown();
                            break;
                        // Pressing up goes from the list's top to the message view's last line,
                        // and from the message view's top to the tab bar.
                        case -1:
                            if (screen.focus == 0) {
                                if (!listView.lines.isEmpty() && listView.selectedLine != 0) {
                                    listView.moveUp();
                                    break;
                                }
                                screen.focus = 2;
                                listView.focused = false;
                                messageView.focused = true;
                                listView.active = false;
                                messageView.active = true;
                                // Focus enters the message view at its last line, next to the list
                                // below it.
                                messageView.anchor = messageView.cursor = messageView.lines.size() - 1;
                                break;
                            }
                            if (screen.focus == 1) {
                                screen.focus = 0;
                                listView.focused = true;
                                messageView.focused = false;
                                listView.active = true;
                                messageView.active = false;
                                listView.moveUp();
                                break;
                            }
                            if (screen.focus == 2) {
                                if (!messageView.lines.isEmpty() && messageView.selectedLine != 0) {
                                    messageView.moveUp();
                                    break;
                                }
                                screen.focus = 1;
                            }
                            break;
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                            // number keys 1..7 pick a channel tab
                            if (screen.keyCode - 49 > Util.unread.length - 1) {
                                break;
                            }
                            screen.tab = screen.keyCode - 49;
                            selectChannel(screen.tab, false);
                            break;
                        default:
                            break;
                    }
                    // The key is consumed here so it acts only once. The -7 and tab-5 -6 paths
                    // return before this line.
                    screen.keyCode = 0;
                    paintBackground(graphics, screen, 0, 0, viewWidth, viewHeight);
                    paintButton(graphics, messageView.x - 5, messageView.y - 4, messageView.width + 10, messageView.height + 8, false);
                    // A pointer action of 2 on an unfocused view only moves focus to it. On an
                    // already-focused view with no links, it acts as the fire key.
                    if (Util.hitTest(screen.pointerX, screen.pointerY, 1, 1, listView.x, listView.y, listView.width, listView.height) && screen.pointerAction == 2) {
                        if (screen.focus != 0) {
                            screen.focus = 0;
                            listView.focused = true;
                            messageView.focused = false;
                            listView.active = true;
                            messageView.active = false;
                            screen.pointerAction = 0;
                        } else if (screen.focus == 0 && listView.links.isEmpty()) {
                            screen.pointerAction = 0;
                            Tribe.canvas.keyPressed(-5);
                        }
                    }
                    if (Util.hitTest(screen.pointerX, screen.pointerY, 1, 1, messageView.x, messageView.y, messageView.width, messageView.height) && screen.pointerAction == 2) {
                        if (screen.focus != 2) {
                            screen.focus = 2;
                            listView.focused = false;
                            messageView.focused = true;
                            listView.active = false;
                            messageView.active = true;
                            screen.pointerAction = 0;
                        } else if (screen.focus == 2 && messageView.links.isEmpty()) {
                            screen.pointerAction = 0;
                            Tribe.canvas.keyPressed(-5);
                        }
                    }
                    // Tab values raised or lowered by the arrow keys can fall outside 0..6. They
                    // are wrapped here before they index tabNames, tabTitles or Util.unread.
                    screen.tab = Util.wrap(screen.tab, tabNames.length);
                    for (int tabIndex = 0; tabIndex < tabNames.length; tabIndex++) {
                        int tabX = x + 14 + tabIndex * tabWidth;
                        int tabY = y + 9 + 1;
                        if (Util.hitTest(screen.pointerX, screen.pointerY, 1, 1, tabX, tabY, tabNameWidth, Util.lineHeight)) {
                            // Pointer action 1 on a tab selects it and gives focus to the tab bar.
                            // Action 2 acts as the fire key.
                            if (screen.pointerAction == 1) {
                                screen.focus = 1;
                                screen.tab = tabIndex;
                                selectChannel(screen.tab, false);
                                screen.state = 0;
                            } else if (screen.pointerAction == 2) {
                                screen.pointerAction = 0;
                                Tribe.canvas.keyPressed(-5);
                            }
                        }
                        int color = 7031905;
                        if (tabIndex == screen.tab) {
                            color = 16776960;
                        }
                        // unread channels blink red
                        if (Util.unread[tabIndex] && Game.tick % 10L < 5L) {
                            color = 16711680;
                        }
                        graphics.setColor(color);
                        // This centres the tab name vertically within a line of height
                        // Util.lineHeight.
                        graphics.drawString(tabNames[tabIndex], tabX + 1, tabY + (Util.lineHeight - 1 - Util.fontHeight) / 2, 0);
                    }
                    messageView.owner = screen;
                    Game.paintWidget(graphics, messageView, false);
                    paintList(graphics, screen, listView, false);
                    if (screen.focus == 1) {
                        int titleX = x + 4 + screen.tab * (tabWidth + 2);
                        int titleY = y + 9 + Util.lineHeight;
                        // The title popup is kept 4 px inside the right screen edge. For example,
                        // on a 240 px screen a popup 100 px wide starts no further right than 136.
                        if (titleX + (tabTitleWidth + 2) > Util.screenWidth - 4) {
                            titleX = Util.screenWidth - (tabTitleWidth + 2) - 4;
                        }
                        paintButton(graphics, titleX, titleY, tabTitleWidth + 2, Util.lineHeight, false);
                        graphics.setColor(7031905);
                        graphics.drawString(tabTitles[screen.tab], titleX + 1, titleY + (Util.lineHeight - Util.fontHeight) / 2, 0);
                    }
                    break;
                }
            default:
                break;
        }
    }
}
