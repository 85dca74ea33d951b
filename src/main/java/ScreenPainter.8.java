import javax.microedition.lcdui.Graphics;

/** Renders menu-driven screens (inventories, dialogs, message boxes) and handles their input. */
public final class ScreenPainter extends ActionPanel {

    /**
     * Drives one dialog state. touchState 0, 2 and 3 build the widget content once and then switch
     * to 1. State 1 handles keys and taps and paints the widget. Any other touchState is ignored.
     */
    private static void handleStateScreen(Graphics g, GameState s) {
        switch (s.touchState) {
            case 0:
            case 2:
            case 3:
                {
                s.active = false;

                    int w = screenWidth - 40;

                    int h = screenHeight / 2;

                    int x = 20;

                    if (s.widget == null) {

                        // The first build sizes the widget to 7/8 of the screen height and centres
                        // it vertically. With screenHeight 320 it is 280 high at y = 20.
                        s.widget = new RichTextView(20, (screenHeight - screenHeight * 7 / 8) / 2, w, screenHeight * 7 / 8);
                    }

                    switch (s.action) {
                        case 51:

                            UnitInfo info = (UnitInfo)s.data;

                            s.widget.setCaption(info.description);

                            s.widget.setTitle("目前等级:" + info.subType);

                            s.widget.setTitle("需要等级:" + info.flag);

                            s.widget.setTitle("价格:" + info.extra);
                            break;
                        case 77:
                        case 191:
                        case 192:
                        case 193:
                        case 195:
                        case 196:
                        case 197:
                        case 198:
                        case 251:

                            // Input dialogs use a fixed width of 112 and are centred horizontally.
                            // With screenWidth 240, x = 64.
                            w = 112;

                            x = (screenWidth - w) / 2;

                            s.widget.setBounds(x, screenHeight / 4, w, h);


                            // touchState 0 starts fresh, while 2 and 3 only refill the existing
                            // widget.
                            if (s.touchState == 0) {

                                s.widget.reset();

                            } else {

                                s.widget.clearContents();
                            }


                            String label = "输入数量";

                            String label2 = "";

                            // The number shown first comes from UiContext.settings, so settings
                            // must be non-null for these actions.
                            int defaultPrice = UiContext.settings.count;

                            int defaultPrice2 = 0;

                            if (s.action == 193) {

                                label = "输入出售价格";

                                defaultPrice = UiContext.settings.item.stackCount;

                            } else if (s.action == 196 || s.action == 197) {

                                label = (s.action == 196) ? "输入买进单价" : "输入卖出单价";

                                label2 = "数量(1手=100金)";

                                defaultPrice = UiContext.settings.item.price;

                                defaultPrice2 = UiContext.settings.lots;

                            }

                            // For every action except 196 and 197, the number field must stay the
                            // last line. The delete and digit handlers below rewrite lines.size()
                            // - 1.
                            if (s.action != 196 && s.action != 197) {

                                int itemId = UiContext.settings.item.itemId;

                                s.widget.setTitle("<物品" + itemId + "数量0>" + UiContext.settings.item.name);

                                s.widget.setTitle(label);

                                s.widget.setTitle("<输入数字" + defaultPrice + ">");
                            } else {

                                s.widget.setTitle(label);

                                s.widget.setTitle("<输入数字" + defaultPrice + ">");

                                s.widget.setTitle(label2);

                                s.widget.setTitle("<输入数字" + defaultPrice2 + ">");
                            }


                            layoutInputs(s.widget);
                            break;
                        case 78:
                            {
                            Item item = (Item)s.data;


                            // From these parent screens with list 1 selected, the item is replaced
                            // by the entry from Item.getById. It is stored back into s.data, so
                            // later repaints and confirms use that entry.
                            if ((s.parent.action == 187 || s.parent.action == 190 || s.parent.action == 225 ||
                                    s.parent.action == 280) && s.parent.parent.activeList == 1) {

                                item = Item.getById(item.itemId);

                                s.data = item;
                            }



                            item.describe(s.widget);
                            break;
                            }
                        case 97:
                            w = 112;

                            x = (screenWidth - w) / 2;

                            s.widget.setBounds(x, screenHeight / 4, w, h);


                            if (s.touchState == 0) {

                                s.widget.reset();

                            } else {

                                s.widget.clearContents();
                            }

                            s.buttonLabels[0] = "发布信息";

                            s.buttonLabels[1] = "发布";

                            s.widget.setTitle("标题：");

                            s.widget.setTitle("<输入文字" + chatText + ">");

                            s.widget.setTitle("内容：");

                            s.widget.setTitle("<输入文字" + chatName + ">");

                            layoutInputs(s.widget);
                            break;
                        case 181:
                            Item[] arrayOfItem;

                            (arrayOfItem = (Item[])s.data)[0].describeCompare(arrayOfItem[1], s.widget);
                            break;
                        case 184:

                            if (s.touchState == 0) {

                                s.widget.reset();
                            }
                            else {

                                s.widget.clearContents();
                            }



                            w = 112;

                            x = (screenWidth - w) / 2;

                            s.widget.setBounds(x, screenHeight / 4, w, h);


                            s.widget.setTitle("公会名称：");

                            s.widget.setTitle("<输入文字" + npcName + ">");
                            break;
                        case 204:
                            w = 112;

                            x = (screenWidth - w) / 2;

                            s.widget.setBounds(x, screenHeight / 4, w, h);


                            if (s.touchState == 0) {

                                s.widget.reset();
                            }
                            else {

                                s.widget.clearContents();
                            }



                            s.widget.setTitle("公会名称");

                            s.widget.setTitle("<输入文字" + npcName + ">");
                            break;
                        case 230:
                            Gift gift = (Gift)s.data;

                            s.widget.setCaption(gift.message);
                            break;
                        case 278:
                            s.widget.setCaption((String)s.data);
                            break;
                        case 279:
                            {
                            Item item = (Item)s.data;

                            // item.rank is 1-based and must lie between 1 and 14. Rank 1 maps to
                            // the first name, and any other value throws
                            // ArrayIndexOutOfBoundsException.
                            String[] rankNames = { "佣兵", "勇士", "精英", "初级骑士", "中级骑士", "高级骑士", "骑士长", "守备", "统领", "男爵", "子爵", "伯爵", "侯爵", "公爵" };


                            String itemName = item.name;

                            // Everything from the unit-price marker onward is cut off the name. A
                            // name without the marker is used whole.
                            int idx = item.name.indexOf("单价:");

                            if (idx > -1) {

                                itemName = item.name.substring(0, idx);
                            }

                            s.widget.setCaption("购买" + itemName + "需要条件：");

                            s.widget.setTitle("公会等级：" + item.grade);

                            s.widget.setTitle("公会职位：" + rankNames[item.rank - 1]);
                            break;
                            }
                        default:
                            break;
                    }




                    int lineCount;

                    // The widget shrinks to its content when that content is shorter than 7/8 of
                    // the screen. It keeps the x and w chosen by the case above. For example, 10
                    // lines of 14 pixels give 140, placed at y = (320 - 140) / 2 = 90.
                    if ((lineCount = s.widget.lines.size() * RichTextView.lineHeight) > 0 && lineCount < screenHeight * 7 / 8) {

                        s.widget.setBounds(x, (screenHeight - lineCount) / 2, w, lineCount);
                    }

                    // Moving to 1 stops the content being rebuilt on every frame.
                    s.touchState = 1;
                    break;
                }
            case 1:
                switch (s.pendingButton) {
                    case -7:
                        // Cancelling clears the shared settings unless the action is 78.
                        if (s.action != 78) {

                            UiContext.settings = null;
                        }

                        popState();
                        return;
                    case -6:
                        {

                        if (s.action == 198) {

                            // Under parent 187 the unit price is item.stackCount. Under parents
                            // 225 and 280 it is item.price. Any other parent makes confirm a
                            // no-op.
                            if (s.parent.action != 187) {

                                if (s.parent.action != 225 && s.parent.action != 280) {
                                    return;
                                }

                                // A count of 0 leaves the dialog open, because break only leaves
                                // the key switch.
                                if (UiContext.settings.count == 0) {
                                    break;
                                }

                                Envelope env = (Envelope)s.data;

                                // When the total exceeds the money held, count drops to the
                                // affordable amount and two states are popped. For example, 500
                                // money at price 120 with count 5 needs 600, so count becomes 500
                                // / 120 = 4. The price must be non-zero here.
                                if (Role.tempIndex - UiContext.settings.item.price * UiContext.settings.count < 0) {

                                    Session.canvasDialog(-1, 1, "金钱不够！", -1);

                                    UiContext.settings.count = (byte)(Role.tempIndex / UiContext.settings.item.price);

                                    popState();

                                    popState();
                                    break;
                                }

                                // Under grandparent 232 the purchase is only posted as event 181
                                // with flag 1. The money here is left unchanged.
                                if (s.parent.parent.action == 232) {

                                    Session.postEvent(new int[] { UiContext.settings.item.itemId, UiContext.settings.count, 1 }, 181);
                                } else if (Item.addItem(Item.getById(UiContext.settings.item.itemId), UiContext.settings.count, Item.inventory, UiContext.cellSize)) {

                                    Role.tempIndex -= UiContext.settings.item.price * UiContext.settings.count;

                                    Session.pendingRecords.addElement(new Object[] { new Integer(env.item.itemId), new Byte(UiContext.settings.count), new Byte((byte)6) });
                                } else {

                                    Session.canvasDialog(-1, 1, "包裹已满", -1);
                                    break;
                                }
                            } else {

                                if (UiContext.settings.count == 0) {
                                    break;
                                }

                                Envelope env = (Envelope)s.data;

                                if (Role.tempIndex - UiContext.settings.item.stackCount * UiContext.settings.count < 0) {

                                    Session.canvasDialog(-1, 1, "金钱不够！", -1);

                                    UiContext.settings.count = (byte)(Role.tempIndex / UiContext.settings.item.stackCount);

                                    popState();
                                    popState();
                                    break;
                                }

                                int itemId = env.item.itemId;

                                // selectedTarget must be a ShopOwner on this path.
                                int ownerId = ((ShopOwner)selectedTarget).id;

                                Session.postEvent(new int[] { ownerId, itemId, UiContext.settings.count, UiContext.settings.item.stackCount }, 96);
                            }

                            UiContext.settings = null;

                            popState();
                        } else if (s.action == 204) {

                            // The three session amounts are zeroed before event 38 is posted. This
                            // path returns without popping any state.
                            Session.sellAmount = 0;

                            Session.buyAmount = 0;

                            Session.packAmount = 0;

                            Session.postEvent(null, 38);

                            sendRequest(null, 206);
                            return;
                        } else if (s.action == 184) {


                            Session.postEvent(npcName, 29);
                        } else {

                            if (s.action == 97) {


                                // Both text fields must be non-empty. Otherwise confirm does
                                // nothing and the dialog stays open.
                                if (chatText.length() == 0 || chatName.length() == 0) {

                                    return;
                                }


                                // The content text goes through InputForm.convertTags with a limit
                                // of 50 before it is posted.
                                String npcContent = InputForm.convertTags(chatName, 50);

                                Gift gift = (Gift)s.data;

                                Session.postEvent(new Object[] { new Integer(gift.id), chatText, npcContent }, 132);
                            } else {

                                if (s.action == 192) {

                                    if (UiContext.settings.count == 0) {
                                        break;
                                    }

                                    Envelope env = (Envelope)s.data;

                                    // The item is added to Session.bag first, and removed from the
                                    // inventory only if that succeeds. A failed add therefore
                                    // loses nothing.
                                    if (!Item.addItem(UiContext.settings.item, UiContext.settings.count, Session.bag, UiContext.tileSize)) {

                                        Session.canvasDialog(-1, 1, "仓库已满", -1);
                                        break;
                                    }

                                    Item.removeItem(env, UiContext.settings.count, Item.inventory);

                                    Session.pendingRecords.addElement(new Object[] { new Integer(env.item.itemId), new Byte(UiContext.settings.count), new Byte((byte)3) });
                                } else if (s.action == 191) {

                                    if (UiContext.settings.count == 0) {
                                        break;
                                    }

                                    Envelope env = (Envelope)s.data;

                                    // This is the reverse of 192. The inventory add must succeed
                                    // before the bag copy is removed.
                                    if (!Item.addItem(Item.getById(UiContext.settings.item.itemId), UiContext.settings.count, Item.inventory, UiContext.cellSize)) {

                                        Session.canvasDialog(-1, 1, "包裹已满", -1);
                                        break;
                                    }

                                    Item.removeItem(env, UiContext.settings.count, Session.bag);

                                    Session.pendingRecords.addElement(new Object[] { new Integer(env.item.itemId), new Byte(UiContext.settings.count), new Byte((byte)4) });
                                } else if (s.action == 193) {

                                    Envelope env;

                                    (env = (Envelope)s.data).item.stackCount = UiContext.settings.item.stackCount;

                                    Session.pendingSells.addElement(env.item);

                                    popState();

                                    popState();

                                    UiContext.settings = null;
                                    return;
                                } else if (s.action == 77) {

                                    if (UiContext.settings.count == 0) {
                                        break;
                                    }

                                    Envelope env = (Envelope)s.data;

                                    // selling back yields half the price
                                    Role.tempIndex += UiContext.settings.item.price * UiContext.settings.count / 2;

                                    Item.removeItem(env, UiContext.settings.count, Item.inventory);

                                    Session.pendingRecords.addElement(new Object[] { new Integer(env.item.itemId), new Byte(UiContext.settings.count), new Byte((byte)5) });
                                } else if (s.action == 195) {

                                    if (UiContext.settings.count == 0) {
                                        break;
                                    }

                                    int sub = UiContext.settings.item.itemId;

                                    // Type 23 items replace both the count and the id in the
                                    // footer tag with -23.
                                    if (UiContext.settings.item.type == 23) {

                                        UiContext.settings.count = -23;

                                        sub = -23;
                                    }

                                    menuFooter = "<物品" + sub + "数量" + UiContext.settings.count + ">";

                                    popState();

                                    popState();

                                    // Two states are popped first. The state 2 given to appState
                                    // is one of the values this method treats as a rebuild.
                                    appState.touchState = 2;

                                    UiContext.settings = null;
                                    return;
                                } else if (s.action == 196 || s.action == 197) {

                                    popState();

                                    popState();

                                    // The price is entered in thousands, so 12 is sent as 12000.
                                    // The type is sent offset by one.
                                    Session.postEvent(new int[] { UiContext.settings.item.type + 1, UiContext.settings.lots, UiContext.settings.item.price * 1000 }, 113);

                                    UiContext.settings = null;
                                    return;
                                } else if (s.action == 251) {


                                    if (UiContext.settings.count == 0) {
                                        break;
                                    }


                                    // This posts the same event 181 as the grandparent-232
                                    // purchase, but with flag 0.
                                    Session.postEvent(new int[] { UiContext.settings.item.itemId, UiContext.settings.count, 0 }, 181);
                                } else {

                                    return;
                                }

                                // Paths that fall through here pop twice, at 493 and at 496.
                                // Action 184 skips 493 and pops only once.
                                UiContext.settings = null;
                            }

                            popState();
                        }

                        popState();
                        return;
                        }
                    case -8:
                    case -3:
                        {


                        if (s.action == 196 && s.action == 197) {


                            int newPrice = 0;

                            int selectLine = 0;

                            Object[] sellMenu = (Object[])pendingMenus.elementAt(0);

                            Object[] buyMenu = (Object[])pendingMenus.elementAt(1);

                            String label = "<输入数字";

                            if (s.widget.selectedIndex == ((Integer)buyMenu[1]).intValue()) {

                                UiContext.settings.lots /= 10;

                                newPrice = UiContext.settings.lots;

                                selectLine = s.widget.selectedIndex;
                            } else if (s.widget.selectedIndex == ((Integer)sellMenu[1]).intValue()) {

                                UiContext.settings.item.price /= 10;

                                newPrice = UiContext.settings.item.price * 1000;

                                selectLine = s.widget.selectedIndex;
                            }

                            label = label + String.valueOf(newPrice) + ">";

                            s.widget.lines.setElementAt(label, selectLine);


                        }
                        else if (s.action == 193) {

                            // Delete drops the last digit by integer division, so 1234 becomes
                            // 123.
                            UiContext.settings.item.stackCount /= 10;


                            int selectLine = s.widget.lines.size() - 1;

                            String label = "<输入数字" + String.valueOf(UiContext.settings.item.stackCount) + ">";

                            s.widget.lines.setElementAt(label, selectLine);
                        }
                        else if (s.action == 198 || s.action == 191 ||
                                s.action == 77 || s.action == 192 || s.action == 195 || s.action == 251) {


                            // The byte count loses its last digit the same way, so 47 becomes 4.
                            UiContext.settings.count = (byte)(UiContext.settings.count / 10);


                            int selectLine = s.widget.lines.size() - 1;

                            String label = "<输入数字" + String.valueOf(UiContext.settings.count) + ">";

                            s.widget.lines.setElementAt(label, selectLine);
                        }
                        break;
                        }
                    case -5:
                        handleAction(s.widget);
                        break;
                    case -2:
                        s.widget.selectNext();
                        break;
                    case -1:
                        s.widget.selectPrevious();
                        break;
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        {

                        if (s.action == 196 && s.action == 197) {


                            Object[] sellMenu = (Object[])pendingMenus.elementAt(0);

                            Object[] buyMenu = (Object[])pendingMenus.elementAt(1);

                            String label = "<输入数字";

                            if (s.widget.selectedIndex == ((Integer)buyMenu[1]).intValue()) {

                                if (UiContext.settings.lots < 0)
                                    break;

                                UiContext.settings.lots = UiContext.settings.lots * 10 + appState.pendingButton - 48;

                                if (UiContext.settings.lots > 99) {

                                    UiContext.settings.lots = 99;
                                } else if (UiContext.settings.lots < 0) {

                                    UiContext.settings.lots = 0;
                                }


                                int newPrice = UiContext.settings.lots;

                                int selectLine = s.widget.selectedIndex;

                                label = label + String.valueOf(newPrice) + ">";

                                s.widget.lines.setElementAt(label, selectLine);
                            } else if (s.widget.selectedIndex == ((Integer)sellMenu[1]).intValue()) {

                                UiContext.settings.item.price = UiContext.settings.item.price * 10 + appState.pendingButton - 48;

                                if (UiContext.settings.item.price < 1) {

                                    UiContext.settings.item.price = 1;
                                }
                                else if (UiContext.settings.item.price > 150) {

                                    UiContext.settings.item.price = 150;
                                }


                                int newPrice = UiContext.settings.item.price * 1000;

                                int selectLine = s.widget.selectedIndex;

                                label = label + String.valueOf(newPrice) + ">";

                                s.widget.lines.setElementAt(label, selectLine);
                            }
                        } else if (s.action == 193) {

                            // Once the value reaches the cap, further digits are ignored. 99999998
                            // * 10 + 9 still fits in an int, so the clamp below sees the true
                            // value.
                            if (UiContext.settings.item.stackCount < 0 || UiContext.settings.item.stackCount >= 99999999) {
                                break;
                            }


                            // Key codes 48 to 57 are the characters '0' to '9', so subtracting 48
                            // gives the digit. For example, 1234 followed by '5' gives 12345.
                            UiContext.settings.item.stackCount = UiContext.settings.item.stackCount * 10 + appState.pendingButton - 48;


                            if (UiContext.settings.item.stackCount > 99999999) {

                                UiContext.settings.item.stackCount = 99999999;
                            } else if (UiContext.settings.item.stackCount < 0) {

                                UiContext.settings.item.stackCount = 0;
                            }


                            int selectLine = s.widget.lines.size() - 1;

                            String label = "<输入数字" + String.valueOf(UiContext.settings.item.stackCount) + ">";

                            s.widget.lines.setElementAt(label, selectLine);
                        } else if (s.action == 198 || s.action == 191 ||
                                s.action == 77 || s.action == 192 || s.action == 195 || s.action == 251) {


                            Envelope env = (Envelope)s.data;

                            // Digits are ignored once the count reaches the envelope's count.
                            if (UiContext.settings.count < 0 || UiContext.settings.count >= env.count) {
                                break;
                            }


                            // The byte cast wraps results above 127 to negatives, which the next
                            // check resets to 0. Within range, the count is capped at env.count.
                            // For example, with env.count 20, pressing 2 then 5 gives 25, which is
                            // capped to 20.
                            UiContext.settings.count = (byte)(UiContext.settings.count * 10 + s.pendingButton - 48);


                            if (UiContext.settings.count > env.count) {

                                UiContext.settings.count = env.count;
                            } else if (UiContext.settings.count < 0) {

                                UiContext.settings.count = 0;
                            }


                            // Only the last line is rewritten, which relies on the input line
                            // staying last.
                            int selectLine = s.widget.lines.size() - 1;

                            String label = "<输入数字" + String.valueOf(UiContext.settings.count) + ">";

                            s.widget.lines.setElementAt(label, selectLine);
                        }
                        break;
                        }
                    default:
                        break;
                }

                // Nothing below may run without a widget.
                if (s.widget == null) {
                    break;
                }

                // a tap on the left soft-key area confirms
                if (UiContext.rectsIntersect(s.touchX, s.touchY, 1, 1, 0, screenHeight - UiContext.lineHeight - 2, screenWidth / 2, UiContext.lineHeight) && s.touchEvent == 2) {


                    // The tap is consumed before the key is synthesised, so the same tap cannot
                    // trigger again on the next frame.
                    s.touchEvent = 0;


                    // Key -6 re-enters the confirm path above.
                    Tribe.canvas.keyPressed(-6);
                }

                // a tap outside the widget cancels
                if (!UiContext.rectsIntersect(
                        s.touchX, s.touchY, 1, 1, s.widget
                                .x - 5, s.widget.y, s.widget.width + 12, s.widget.height) && s.touchEvent == 2) {


                    s.touchEvent = 0;


                    Tribe.canvas.keyPressed(-7);
                }

                if (s.widget != null) {

                    paintWidget(g, s, s.widget, true);
                }
                break;
            default:
                break;
        }
    }
}
