import java.util.Vector;

/**
 * Menu panel built on GameState; runs the commands chosen in its menus.
 */
public class ActionPanel extends GameState {

    /**
     * Runs the menu command bound to the given key of the given state.
     *
     * @param state the state the command was chosen in
     * @param key   the key of the chosen entry
     */
    public static void buildItemLists(GameState state, int key) {
        // The switch runs on this value, not on the raw key.
        int opcode = GameDraw.absolute(key);
        switch (opcode) {
            case 0: {
                current = createMenu(null, null, 0);
                GameState2.panelMode = 1;
                break;
            }
            case 5: {
                // An open Tribe panel takes the first press and is only hidden. Nothing else runs.
                if (Tribe.shown) {
                    Tribe.panel.visible = false;
                    GameState2.tribeVisible = false;
                    return;
                }
                if (state.action == 0) {
                    return;
                }
                // Action 30 posts event 2 and clears the selected role. Menu 5 is pushed again
                // only while the session is not ready.
                if (state.action == 30) {
                    GameState2.postEvent(null, 2);
                    Session.selectedRole = -1;
                    if (!Session.ready) {
                        push(null, 5);
                    }
                }
                break;
            }
            case 37: {
                Object[] dt = (Object[]) state.data;
                int roleId = (Integer) dt[2];
                // The index is sent 1-based: row 0 goes out as 1.
                GameState2.postEvent(new int[] {roleId, state.selectedIndex + 1}, 112);
                pop();
                break;
            }
            case 38: {
                Object[] dt = (Object[]) state.data;
                GameState2.addDialogWithArg(112, ((Integer) dt[2]).intValue(),
                        "\u4f60\u771f\u7684\u8981\u5220\u9664\u8be5\u89d2\u8272\u5417?", 1,
                        state.selectedIndex + 1);
                pop();
                break;
            }
            case 40: {
                Item petCard = (Item) ActionPanel.lockObject;
                push(null, opcode);
                GameState2.postEvent(new Integer(petCard.id), 170);
                break;
            }
            case 42: {
                Item item = (Item) ActionPanel.lockObject;
                // Details are requested only while the item has none, so reopening does not
                // request them again.
                if (item.details.isEmpty()) {
                    // The reply is expected to fill the shop list. It is only requested while the
                    // list is empty.
                    GameState2.postEvent(new Integer(item.id), 139);
                }
                push(null, opcode);
                break;
            }
            case 46: {
                Object[] dt = (Object[]) state.data;
                String[] msg = (String[]) dt[0];
                // Drops the first two characters of the chosen line. For example, "xyName" gives
                // "Name", which becomes the title of input menu 50.
                String npc = msg[state.selectedIndex].substring(2,
                        msg[state.selectedIndex].length());
                push(npc, 50);
                break;
            }
            case 47: {
                Item item = (Item) ActionPanel.lockObject;
                GameState2.addDialogWithArg(120, item.id,
                        "\u4f60\u771f\u7684\u8981\u653e\u751f"
                        + item.name + "\u5417\uff1f", 1, 6);
                pop();
                break;
            }
            case 49: {
                Object[] dt = (Object[]) state.data;
                // Cleared before the key input menu 50 opens.
                ActionPanel.npcName = "";
                push(new Object[] {dt[2], "\u8bbe\u7f6e\u6570\u5b57\u952e:"}, 50);
                break;
            }
            case 52: {
                Object[] dt = (Object[]) state.data;
                // The pet details request is sent only when this menu was opened from action 42.
                if (state.parent.action == 42) {
                    Item pet = (Item) ActionPanel.lockObject;
                    GameState2.postEvent(new Integer(pet.id), 141);
                }
                push(dt[2], opcode);
                break;
            }
            case 54: {
                Object[] dt = (Object[]) state.data;
                Object arg = null;
                // State data may be null or shorter than three entries. In that case the pushed
                // menu gets null.
                if (dt != null && dt.length > 2) {
                    arg = dt[2];
                }
                push(arg, opcode);
                GameState2.postEvent(null, 19);
                break;
            }
            case 63: {
                Object[] obj = (Object[]) state.data;
                Envelope envelope = (Envelope) obj[2];
                GameState2.addDialog(247, envelope.payload.id,
                        "\u4f60\u771f\u7684\u4e22\u5f03"
                        + envelope.payload.name + "\u5417?", 1);
                pop();
                break;
            }
            case 64: {
                Object[] dt = (Object[]) state.data;
                Envelope envelope = (Envelope) dt[2];
                envelope.payload.canEquip();
                break;
            }
            case 65: {
                Object[] obj = (Object[]) state.data;
                Envelope envelope = (Envelope) obj[2];
                // Set before the checks, so cachedObject holds this envelope even when the method
                // returns early or leaves at confirm dialog 147.
                ActionPanel.cachedObject = envelope;
                if (!envelope.payload.canEquip()) {
                    return;
                }
                // Unique equipment asks for confirmation first and returns without popping, so
                // this menu stays open under the dialog.
                if (Item.isUniqueEquip(envelope.payload)) {
                    GameState2.addDialog(147, envelope.payload.id,
                            "\u88c5\u5907\u540e\u4f1a\u7ed1\u5b9a\uff0c\u4f60\u8981\u88c5\u5907\u5417?",
                            1);
                    return;
                }
                Item.equipItem();
                pop();
                break;
            }
            case 66: {
                Object[] obj = (Object[]) state.data;
                Envelope selectedItem = (Envelope) obj[2];
                // The id is taken before payload is cleared below, because the update queued after
                // this needs it.
                int itemId = selectedItem.payload.id;
                int[] slots;
                int slot;
                // Item types 81 to 83 are pet gear. They can only be removed while the locked pet
                // has state 3, and the pet's slot comes from the parent's menuIndex. Other gear
                // uses the player's equip slots at the parent's selectedIndex.
                if (selectedItem.payload.type >= 81
                        && selectedItem.payload.type <= 83) {
                    Item pet = (Item) ActionPanel.lockObject;
                    if (pet.state != 3) {
                        GameState2.messageBar.showMessage(
                                "\u5ba0\u7269\u5fc5\u987b\u5728\u53ec\u5524\u72b6\u6001\u4e0b\u624d\u80fd\u5378\u8f7d\uff01",
                                0xff0000);
                        return;
                    }
                    Item.addItem(selectedItem.payload, 1, Item.inventory, 100);
                    selectedItem.payload = null;
                    slots = pet.petSlots;
                    slot = state.parent.menuIndex;
                } else {
                    Item.addItem(selectedItem.payload, 1, Item.inventory, 100);
                    selectedItem.payload = null;
                    Role.equipped[state.parent.selectedIndex] = null;
                    slots = GameState2.player.equipSlots.itemIds;
                    slot = state.parent.selectedIndex;
                }
                slots[slot] = 0;
                // Each update queued here is {item id, 1, 1}, sent for the unequipped item.
                GameState2.itemUpdates
                        .addElement(new Object[] { new Integer(itemId),
                                new Byte((byte) 1), new Byte((byte) 1) });
                pop();
                break;
            }
            case 67: {
                if (GameState2.shopItems.isEmpty()) {
                    GameState2.postEvent(new int[] { -1 }, 52);
                }
                push("\u968f\u8eab\u5546\u5e97", 79);
                break;
            }
            case 68: {
                GameState2.panels.show(new PetCard(), 50);
                push("\u968f\u8eab\u94f6\u884c", 80);
                break;
            }
            case 69: {
                GameState2.forceAuto = true;
                push(null, 24);
                break;
            }
            case 71: {
                // The panel PetCard is built and shown before menu 80 is pushed.
                BattleView.retainState = !BattleView.retainState;
                // The toggled flag is saved through record 4 before the menu closes.
                GameState2.saveRecord(4);
                pop();
                break;
            }
            case 72: {
                Object[] dt = (Object[]) state.data;
                Envelope dialog = (Envelope) dt[2];
                push(dialog.payload, 78);
                break;
            }
            case 74: {
                Object[] dt = (Object[]) state.data;
                Envelope selectedItem = (Envelope) dt[2];
                push(selectedItem, 74);
                break;
            }
            case 75: {
                Object[] dt = (Object[]) state.data;
                Envelope au = (Envelope) dt[2];
                GameState2.postEvent(new int[] { 2, au.payload.id }, 102);
                // Crafting submit. When the parent action is 210, only slot 0 matters. Otherwise
                // the first "required" slots must all be filled, at least one item must have been
                // placed (listIndex of 1 or more), and item types 7, 5/6 and the rest each take
                // their own path. Every path that posts a command also resets sprites to a fresh
                // Item[6] and listIndex to 0, so the next craft starts from empty slots.
                break;
            }
            case 76: {
                Object[] dt = (Object[]) state.data;
                Envelope au = (Envelope) dt[2];
                GameState2.postEvent(new int[] { 3, 0, au.payload.id }, 117);
                pop();
                break;
            }
            case 77:
            case 192: {
                Object[] dt = (Object[]) state.data;
                Envelope au = (Envelope) dt[2];
                // Items of type 17 are refused with a dialog and no menu opens.
                if (au.payload.type == 17) {
                    GameState2.addDialog(-1, 1,
                            "\u4e0d\u53ef\u4ee5\u64cd\u4f5c\u8be5\u7269\u54c1", -1);
                    return;
                }
                // A new Envelope copies the payload and version, so the settings object is never
                // the same instance as the list row.
                GameDraw.settings = new Envelope();
                GameDraw.settings.payload = au.payload;
                GameDraw.settings.version = au.version;
                push(au, opcode);
                break;
            }
            case 78: {
                Object[] obj = (Object[]) state.data;
                int action = state.action;
                // Actions 212, 124, 275 and 274 store the envelope one level deeper, as the first
                // element of an Object[] at data index 2.
                if (action == 212 || action == 124 || action == 275
                        || action == 274) {
                    // The record is both opened in panel 174 and pushed as menu 244.
                    Object[] obj2 = (Object[]) obj[2];
                    Envelope datin = (Envelope) obj2[0];
                    // Type 23 follows the same path as opcode 40: request event 170, lock the
                    // item, then open menu 40.
                    if (datin.payload.type == 23) {
                        GameState2.postEvent(new Integer(datin.payload.id), 170);
                        ActionPanel.lockObject = datin.payload;
                        push(null, 40);
                    } else {
                        push(datin.payload, opcode);
                    }
                } else {
                    Envelope datin = (Envelope) obj[2];
                    push(datin.payload, opcode);
                }
                break;
            }
            case 81: {
                if (state.action == 132) {
                    // Each page request clears the local list first, so only the new page fills
                    // it. The nextPage value must be above 0 to move forward.
                    if (GameState2.nextPage > 0) {
                        GameState2.pageStart = GameState2.nextPage;
                        GameState2.pagedList.removeAllElements();
                        GameState2.postEvent(null, 32);
                    }
                    pop();
                } else if (state.action == 205) {
                    // Action 205 pages in steps of 20 and moves only while the next start stays
                    // below nextPage. With pageStart 40 and nextPage 60 it does not move, since 60
                    // < 60 is false.
                    if (GameState2.pageStart + 20 < GameState2.nextPage) {
                        GameState2.pageStart += 20;
                        GameState2.pagedList.removeAllElements();
                        GameState2.postEvent(null, 38);
                    }
                    pop();
                } else if (state.action == 15) {
                    // Action 15 accepts a nextPage of 0 and refreshes chat panel 5 instead of
                    // clearing a list.
                    if (GameState2.nextPage >= 0) {
                        GameState2.pageStart = GameState2.nextPage;
                        GameDraw.chatPanels[5].refresh();
                        GameState2.postEvent(null, 131);
                    }
                    pop();
                } else if (ActionPanel.current.action == 248) {
                    if (GameState2.nextPage > 0) {
                        GameState2.pageStart = GameState2.nextPage;
                        SaveRecord.sharedList.removeAllElements();
                        GameState2.postEvent(ActionPanel.lockObject, 173);
                    }
                    pop();
                }
                // Selection and touch state are reset even when no branch above matched.
                state.selectedIndex = 0;
                state.touchState = 0;
                break;
            }
            case 82: {
                if (state.action == 132) {
                    if (GameState2.prevPage >= 0) {
                        GameState2.pageStart = GameState2.prevPage;
                        GameState2.pagedList.removeAllElements();
                        GameState2.postEvent(null, 32);
                    }
                    pop();
                } else if (state.action == 205) {
                    // Stepping back by 20 is refused when it would go below 0. From 10 it stays.
                    if (GameState2.pageStart - 20 >= 0) {
                        GameState2.pageStart -= 20;
                        GameState2.pagedList.removeAllElements();
                        GameState2.postEvent(null, 38);
                    }
                    pop();
                } else if (state.action == 248) {
                    if (GameState2.prevPage >= 0) {
                        GameState2.pageStart = GameState2.prevPage;
                        SaveRecord.sharedList.removeAllElements();
                        GameState2.postEvent(ActionPanel.lockObject, 173);
                    }
                    pop();
                }
                state.selectedIndex = 0;
                state.touchState = 0;
                break;
            }
            case 84:
            case 88:
            case 108:
            case 109:
            case 110:
            case 115: {
                Object[] dt = (Object[]) state.data;
                push(dt[2], opcode);
                break;
            }
            case 85: {
                Object[] obj = (Object[]) state.data;
                ListEntry person = (ListEntry) obj[2];
                // Locked so that opcode 104 can reload this shop later.
                ActionPanel.lockObject = person;
                GameState2.shopGoods.removeAllElements();
                GameState2.postEvent(new Integer(person.playerId), 95);
                String title = person.name
                        + "\u7684\u5546\u5e97";
                push(title, opcode);
                break;
            }
            case 86: {
                Object[] obj = (Object[]) state.data;
                ListEntry selectedUser2 = (ListEntry) obj[2];
                // Actions aimed at the local player's own entry do nothing and leave the menu
                // open. The same holds for opcodes 87, 89/90, 107, 117 and 118.
                if (GameState2.player.playerId != selectedUser2.playerId) {
                    GameState2.postEvent(new Integer(selectedUser2.playerId),
                            10);
                    GameState2.messageBar
                            .showMessage("\u5df2\u7ecf\u53d1\u9001\u9080\u8bf7,\u7b49\u5f85\u5bf9\u65b9\u56de\u5e94\uff01",
                                    0xff0000);
                    pop();
                    // Clears the marked target that opcode 111 sets.
                    if (Role.localPlayerState.parent != null) {
                        Role.localPlayerState.parent.isDirty = false;
                        Role.localPlayerState.parent = null;
                    }
                }
                break;
            }
            case 87: {
                Object[] obj = (Object[]) state.data;
                ListEntry aligneduser = (ListEntry) obj[2];
                if (GameState2.player.playerId != aligneduser.playerId) {
                    // Only stamina values 1, 2 and 4 may do this. Any other value gets a refusal
                    // dialog, and the menu still closes.
                    if (Role.stamina != 1 && Role.stamina != 2
                            && Role.stamina != 4) {
                        GameState2.addDialog(-1, 1,
                                "\u60a8\u65e0\u6743\u8fdb\u884c\u6b64\u64cd\u4f5c",
                                -1);
                    } else {
                        GameState2.postEvent(
                                new Integer(aligneduser.playerId), 30);
                    }
                    pop();
                }
                break;
            }
            case 89:
            case 90: {
                Object[] obj = (Object[]) state.data;
                ListEntry blackus = (ListEntry) obj[2];
                if (GameState2.player.playerId != blackus.playerId) {
                    // Mode is set before either path. Opcode 90 asks for confirmation with
                    // argument 5, while 89 opens panel 17 straight away.
                    blackus.mode = 1;
                    if (opcode == 90) {
                        GameState2.addDialogWithArg(
                                17,
                                blackus.playerId,
                                "\u4f60\u8981\u5c06 "
                                        + blackus.name
                                        + " \u52a0\u5165\u9ed1\u540d\u5355\u5417?",
                                1, 5);
                    } else {
                        GameState2.panels.open(blackus, 17);
                    }
                    pop();
                }
                break;
            }
            case 91: {
                if (state.parent.action == 27) {
                    pop();
                } else {
                    Object[] dt = (Object[]) state.data;
                    ListEntry convalish = (ListEntry) dt[2];
                    ActionPanel.formHandler = convalish;
                    push(convalish, 92);
                }
                InputForm.showEditor(0, ActionPanel.helper);
                break;
            }
            case 93: {
                PetCard notice = new PetCard();
                // The fields are set before refreshItems, which builds the card's contents from
                // them.
                notice.templateId = -2;
                notice.displayName = "\u4fe1\u606f\u516c\u544a";
                notice.kind = 0xf;
                notice.quality = -100;
                notice.loaded = true;
                notice.refreshItems();
                push(notice, 93);
                break;
            }
            case 96: {
                Object[] obj = (Object[]) state.data;
                Object[] arr = (Object[]) obj[2];
                // An empty first element leaves the menu as it is.
                if (arr[0] != null) {
                    push((Gift) arr[0], 96);
                }
                break;
            }
            case 97: {
                Object[] obj = (Object[]) state.data;
                Object[] gd = (Object[]) obj[2];
                push(gd[1], 97);
                break;
            }
            case 98: {
                GameState2.postEvent(new Object[] {new Integer(-1), "", ""},
                        132);
                pop();
                break;
            }
            case 99: {
                GameState2.postEvent(new Object[] {new Integer(-2), "", ""},
                        132);
                pop();
                break;
            }
            case 101: {
                // Needs a pet found in the warehouse for the focused id.
                Item.pet = Item.findInWarehouse(Role.focusId);
                if (Item.pet == null) {
                    GameState2.addDialog(-1, 1,
                            "\u6ca1\u6709\u53ec\u5524\u5ba0\u7269\uff01", -1);
                    return;
                }
                // Opens the first type-20 item, then still looks for a type-19 item. Both panels
                // can open from one press.
                for (int i = 0; i < Item.inventory.size(); i++) {
                    Envelope fkt = (Envelope) Item.inventory.elementAt(i);
                    if (fkt.payload.type == 20) {
                        GameState2.panels.open(fkt.payload, 78);
                        break;
                    }
                }
                for (int i = 0; i < Item.inventory.size(); i++) {
                    Envelope fkt = (Envelope) Item.inventory.elementAt(i);
                    if (fkt.payload.type == 19) {
                        GameState2.panels.open(fkt.payload, 78);
                        return;
                    }
                }
                break;
            }
            case 102: {
                // Runs only while resources are not loaded and a map id is waiting.
                if (!GameDraw.resourcesLoaded && GameState2.pendingMapId > -1) {
                    GameState2.lastRequestTime = 0L;
                    City modle = GameMap
                            .loadMap(GameState2.pendingMapId, GameState2.currentMap.worldId);
                    // Map change event 71 is sent only for a loaded map that is not flagged.
                    if (modle != null && !modle.flagged) {
                        GameDraw.resourcesLoaded = true;
                        GameState2.postEvent(
                                new Short((short) GameState2.pendingMapId),
                                71);
                    }
                    // The pending id is cleared whether or not the map loaded, so each request is
                    // tried once.
                    GameState2.pendingMapId = -1;
                }
                break;
            }
            case 103: {
                Object[] obj = (Object[]) state.data;
                ListEntry killUser = (ListEntry) obj[2];
                GameState2.postEvent(new Integer(killUser.playerId), 177);
                push(null, 103);
                break;
            }
            // Pops first, then reloads the shop of the entry that opcode 85 locked. The goods list
            // is cleared before the request.
            case 104: {
                pop();
                ListEntry daunus = (ListEntry) ActionPanel.lockObject;
                GameState2.shopGoods.removeAllElements();
                GameState2.postEvent(new Integer(daunus.playerId), 95);
                break;
            }
            case 105: {
                push(state.data, opcode);
                break;
            }
            case 106: {
                Object[] obj = (Object[]) state.data;
                ListEntry dekus2 = (ListEntry) obj[2];
                GameState2.postEvent(new int[] { dekus2.playerId, 0 }, 124);
                break;
            }
            case 107: {
                Object[] obj = (Object[]) state.data;
                ListEntry user = (ListEntry) obj[2];
                if (GameState2.player.playerId != user.playerId) {
                    GameState2.postEvent(new Integer(user.playerId), 180);
                    ActionPanel.bgImage = null;
                    pop();
                }
                break;
            }
            case 111: {
                Vector users = new Vector();
                // The previous target's dirty flag is cleared before switching, so at most one
                // target stays marked.
                PlayerState selectedUser = GameDraw.collectTargets(users,
                        Actors.visibleActors, true);
                if (selectedUser != null) {
                    // A null target from collectTargets leaves the current target unchanged.
                    if (Role.localPlayerState.parent != null) {
                        Role.localPlayerState.parent.isDirty = false;
                    }
                    Role.localPlayerState.parent = selectedUser;
                    Role.localPlayerState.parent.isDirty = true;
                }
                break;
            }
            case 112: { // 队伍跟随
                // Checked in order: being the leader, having no team, and the leader being absent
                // from the scene. Each case shows its own message.
                if (Role.localPlayerState.enabled) {
                    GameState2.messageBar
                            .showMessage("\u81ea\u5df1\u662f\u961f\u957f\uff01",
                                    0xff0000);
                    return;
                }
                if (!Role.localPlayerState.visible) {
                    GameState2.messageBar
                            .showMessage("\u6ca1\u6709\u961f\u4f0d\u4e0d\u80fd\u8ddf\u968f\uff01",
                                    0xff0000);
                    return;
                }
                if (Role.localPlayerState.visible && GameState2.leader == null) {
                    GameState2.messageBar
                            .showMessage("\u961f\u957f\u4e0d\u5728\u5f53\u524d\u573a\u666f\uff01",
                                    0xff0000);
                    return;
                }
                // The selected flag stops event 66 from being sent twice. The three pops close the
                // whole team menu chain.
                if (Role.localPlayerState.visible
                        && !Role.localPlayerState.enabled
                        && !Role.localPlayerState.selected) {
                    Role.localPlayerState.selected = true;
                    GameState2.postEventAlt(null, 66);
                    GameState2.messageBar
                            .showMessage("\u5df2\u7ecf\u8fdb\u5165\u8ddf\u968f\u72b6\u6001,\u65b9\u5411\u952e\u53d6\u6d88\u8ddf\u968f\uff01",
                                    0x00ff00);
                    pop();
                    pop();
                    pop();
                }
                break;
            }
            case 117: {
                Object[] obj = (Object[]) state.data;
                ListEntry convalish2 = (ListEntry) obj[2];
                if (GameState2.player.playerId != convalish2.playerId) { // 组队
                    // Mode 4 marks the entry for the team invite panel 17.
                    convalish2.mode = 4;
                    GameState2.panels.open(convalish2, 17);
                    GameState2.messageBar
                            .showMessage("\u5df2\u7ecf\u53d1\u9001\u9080\u8bf7,\u7b49\u5f85\u5bf9\u65b9\u56de\u5e94\uff01",
                                    0xff0000);
                    pop();
                }
                break;
            }
            case 118: {
                Object[] obj = (Object[]) state.data;
                ListEntry mannish = (ListEntry) obj[2];
                if (GameState2.player.playerId != mannish.playerId) {
                    // Looks the entry up with indexOf in the relations list and uses the stored
                    // instance for the id and name. If it is not found, nothing happens.
                    int index = GameState2.relations.indexOf(mannish);
                    if (index != -1) {
                        mannish = (ListEntry) GameState2.relations.elementAt(index);
                        GameState2.addDialogWithArg(
                                17,
                                mannish.playerId,
                                "\u4f60\u8981\u548c" + mannish.name
                                        + "\u65ad\u7edd\u5173\u7cfb\u5417?",
                                1, 2);
                        pop();
                    }
                }
                break;
            }
            case 119: {
                Object[] obj = (Object[]) state.data;
                ListEntry asf = (ListEntry) obj[2];
                if (asf.playerId != GameState2.player.playerId) {
                    GameState2.postEvent(new Integer(asf.playerId), 82);
                }
                // There must be a state with action 14 on the stack. Every state above it is
                // popped.
                while (ActionPanel.current.action != 14) {
                    pop();
                }
                break;
            }
            case 120: {
                // 任命队长
                Object[] obj = (Object[]) state.data;
                ListEntry gridin = (ListEntry) obj[2];
                // Only the team leader, shown by enabled being true, may do this.
                if (!Role.localPlayerState.enabled) {
                    GameState2.addDialog(-1, 1,
                            "\u60a8\u4e0d\u662f\u961f\u957f\uff01", -1);
                    return;
                }
                if (gridin.playerId != GameState2.player.playerId) {
                    GameState2.postEvent(new Integer(gridin.playerId), 16);
                    pop();
                    pop();
                }
                break;
            }
            case 121: {
                // 踢出队伍
                Object[] obj = (Object[]) state.data;
                ListEntry utants = (ListEntry) obj[2];
                if (!Role.localPlayerState.enabled) {
                    GameState2.addDialog(-1, 1,
                            "\u60a8\u4e0d\u662f\u961f\u957f\uff01", -1);
                    return;
                }
                if (utants.playerId != GameState2.player.playerId) {
                    GameState2.postEvent(new Integer(utants.playerId), 14);
                    pop();
                }
                break;
            }
            case 128: {
                GameState2.postEvent(null, 13);
                pop();
                break;
            }
            case 142: {
                // Parent 48 clears enemies, 26 friends and 52 temporary friends.
                if (state.parent.action == 48) {
                    clearEnemies();
                } else if (state.parent.action == 26) {
                    clearFriends();
                } else if (state.parent.action == 52) {
                    GameState2.tempFriends.clear();
                }
                pop();
                break;
            }
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149: {
                Object[] dt = (Object[]) state.data;
                ListEntry listEntry = (ListEntry) dt[2];
                int[] dt2 = (int[]) dt[1];
                // the second half of the array holds the values of the entries
                int asvb = dt2[state.selectedIndex + dt2.length / 2];
                GameState2.postEventAlt(new int[] { listEntry.playerId, asvb }, 36);
                pop();
                break;
            }
            case 163: {
                Object[] datin = (Object[]) GameState2.npcOptions
                        .elementAt(state.selectedIndex);
                byte kind = ((Byte) datin[1]).byteValue();
                String name = (String) datin[2];
                String id_str = (String) datin[3];
                String msg = (String) datin[4];
                // Kind 8 or the id "101" is checked first, before the other kinds. Kinds that
                // match none of the branches do nothing.
                if ((kind == 8) || id_str.equals("101")) {
                    GameState2.optionName = name;
                    GameState2.addDialogWithFlag(101, 101, msg, 1, (byte) 8);
                } else if (kind == 1) {
                    GameState2.talkName = name;
                    GameState2.talkId = id_str;
                    GameState2.addDialogWithFlag(105,
                            -1, msg, 1, (byte) 3);
                } else if (kind == 2) {
                    GameState2.talkName = name;
                    GameState2.talkId = id_str;
                    GameState2.addDialogWithFlag(113,
                            -1, msg, 1, (byte) 3);
                } else if (kind == 3) {
                    GameState2.optionName = name;
                    // Throws NumberFormatException if the id is not a decimal number.
                    int dialogId = Integer.parseInt(id_str, 10);
                    GameState2.addDialogWithFlag(111, dialogId, msg, 1,
                            (byte) 3);
                } else if (kind == 7) {
                    GameState2.optionName = name;
                    GameState2.addDialogWithFlag(110, -1,
                            msg, 1, (byte) 3);
                }
                break;
            }
            case 171: {
                GameState2.postEvent(null, 147);
                push(null, opcode);
                break;
            }
            case 172: {
                GameState2.postEvent(null, 158);
                push(null, opcode);
                break;
            }
            case 181: {
                Object[] dt = (Object[]) state.data;
                Envelope xiejian = (Envelope) dt[2];
                byte qty = xiejian.payload.type;
                // Item types 26 to 80 go to the player's equip slot for that type. If something is
                // already worn there, the old and new items are pushed together as a pair for menu
                // 181.
                if (qty >= 26 && qty <= 80) {
                    int index = Item.getSlotIndex(qty);
                    if (Role.equipped[index] != null) {
                        Item[] dt3 = {Role.equipped[index], xiejian.payload};
                        push(dt3, 181);
                    } else {
                        push(xiejian.payload, 78);
                    }
                } else if (qty >= 81 && qty <= 83) {
                    Item pet = (Item) ActionPanel.lockObject;
                    if (pet != null) {
                        // Pet gear of type 81 to 83 uses pet slot type - 81, so type 82 looks at
                        // petSlots[1].
                        Item worn = Item.getById(pet.petSlots[qty - 81]);
                        if (worn != null) {
                            Item[] dt3 = {worn, xiejian.payload};
                            push(dt3, 181);
                        }
                        push(xiejian.payload, 78);
                    }
                }
                break;
            }
            case 191: {
                Object[] datin = (Object[]) state.data;
                Envelope envelope = (Envelope) datin[2];
                GameDraw.settings = new Envelope();
                GameDraw.settings.payload = envelope.payload;
                GameDraw.settings.version = envelope.version;
                push(envelope, 191);
                break;
            }
            case 193: {
                Object[] datin = (Object[]) state.data;
                Envelope envelope = (Envelope) datin[2];
                GameDraw.settings = new Envelope();
                GameDraw.settings.payload = envelope.payload;
                push(envelope, 193);
                break;
            }
            case 194: {
                Item.flushPending();
                GameState2.panels.open(new PetCard(), 50);
                pop();
                break;
            }
            case 196: {
                GameState2.addDialog(
                        1114,
                        opcode,
                        "\u4ea4\u6613\u5e02\u573a\u8d2d\u4e70\u7684\u91d1\u5e01\u4e3a\u7ed1\u5b9a\u91d1\u5e01\uff0c\u65e0\u6cd5\u6d41\u901a\uff0c\u662f\u5426\u8981\u8d2d\u4e70\uff1f",
                        1);
                break;
            }
            case 197: {
                GameDraw.settings = new Envelope();
                GameDraw.settings.payload = new Item();
                // Always type 1, since this case only runs for opcode 197. Quantity 0 and index 1
                // start a fresh selection.
                GameDraw.settings.payload.type = (byte) (opcode - 196);
                GameDraw.settings.payload.quantity = 0;
                GameDraw.settings.index = 1;
                push(null, opcode);
                break;
            }
            case 198: {
                Object[] datin = (Object[]) state.data;
                Envelope envelope = (Envelope) datin[2];
                // Under action 62 this sends the same request as opcode 76 and closes, without
                // opening a menu.
                if (state.action == 62) {
                    GameState2.postEvent(new int[] { 3, 0,
                            envelope.payload.id }, 117);
                    pop();
                    return;
                }
                GameDraw.settings = new Envelope();
                GameDraw.settings.payload = envelope.payload;
                GameDraw.settings.version = 1;
                push(envelope, 198);
                break;
            }
            case 201: {
                Object[] dt = (Object[]) state.data;
                UnitInfo unitInfo = (UnitInfo) dt[2];
                if (state.parent.action == 199) {
                    // Only rank 2 may go on. Parent 199 opens panel 27 and parent 209 opens panel
                    // 138, and the menu closes either way.
                    if (unitInfo.rank == 2) {
                        GameState2.panels.open(unitInfo, 27);
                    } else {
                        GameState2.addDialog(-1, 1,
                                "\u60a8\u7684\u7b49\u7ea7\u4e0d\u591f\uff01",
                                -1);
                    }
                } else if (state.parent.action == 209) {
                    if (unitInfo.rank == 2) {
                        GameState2.panels.open(unitInfo, 138);
                    } else {
                        GameState2.addDialog(-1, 1,
                                "\u60a8\u7684\u5ba0\u7269\u7b49\u7ea7\u4e0d\u591f\uff01",
                                -1);
                    }
                }
                pop();
                break;
            }
            case 202: {
                if (state.parent.action == 48) {
                    // The key is page * 10 + row + 1. For example, page 2 with menuIndex 3 removes
                    // 24. Parent 48 means enemies, 26 friends and 52 temporary friends, the same
                    // mapping as opcodes 142 and 256.
                    GameState2.enemies.remove(new Integer(GameState2.enemyPage
                            * 10 + state.parent.menuIndex + 1)); // 删除仇家
                } else if (state.parent.action == 26) {
                    GameState2.friends.remove(new Integer(GameState2.friendPage
                            * 10 + state.parent.menuIndex + 1)); // 删除朋友
                } else if (state.parent.action == 52) {
                    GameState2.tempFriends.remove(new Integer(GameState2.friendPage
                            * 10 + state.parent.menuIndex + 1)); // 删除临时朋友
                }
                pop();
                break;
            }
            case 207: {
                Object[] obj = (Object[]) state.data;
                ListEntry deep = (ListEntry) obj[2];
                GameState2.postEvent(new int[] { deep.playerId, 0 }, 160);
                break;
            }
            case 213:
            case 214:
            case 215:
            case 262:
            case 276: {
                Object[] obType = (Object[]) state.data;
                Object[] obj = (Object[]) obType[2];
                int count = 1;
                int itemType = ((Integer) obj[1]).intValue();
                // Count of usable slots: taken from the row data under parent 211, 5 for parent
                // 210 with item type 1, otherwise 1.
                if (state.parent.action == 211) {
                    count = ((Integer) obj[2]).intValue();
                } else if (state.parent.action == 210 && itemType == 1) {
                    count = 5;
                }
                Envelope envelope = (Envelope) obj[0];
                if (opcode == 213) { // 返回物品
                    // Clamps the write position to the last allowed slot. With count 1 and
                    // listIndex already 1, the index drops to 0, so each new pick replaces slot 0
                    // rather than going past the allowed slots.
                    if (state.parent.listIndex >= count) {
                        state.parent.listIndex = count - 1;
                    }
                    ActionPanel.sprites[state.parent.listIndex] = envelope.payload;
                    state.parent.listIndex++;
                    pop();
                    return;
                }
                if (opcode == 214) {
                    ActionPanel.sprites = new Item[6];
                    state.parent.touchState = 0;
                    state.parent.listIndex = 0;
                    pop();
                    return;
                }
                if (opcode == 276) {
                    // levelExp maps the parent's column offset to a slot in sprites. That slot is
                    // cleared and listIndex moves back to the column, so the next pick refills it.
                    ActionPanel.sprites[ActionPanel.levelExp[state.parent.scrollColOffset]] = null;
                    state.parent.listIndex = state.parent.scrollColOffset;
                    state.parent.touchState = 0;
                    pop();
                    return;
                }
                if (opcode == 215) { // 请求制造
                    if (state.parent.action == 210) {
                        if (ActionPanel.sprites[0] == null) {
                            ActionPanel.sprites = new Item[6];
                            state.parent.listIndex = 0;
                            GameState2.addDialog(-1, 1,
                                    "\u9700\u8981\u64cd\u4f5c\u5bf9\u8c61\uff01",
                                    -1);
                            return;
                        }
                        if (itemType == 0) {
                            GameState2.panels.open(ActionPanel.sprites[0], 78);
                        } else if (itemType == 1) {
                            push(new Integer(opcode), 222);
                            return;
                        } else if (itemType == 2) {
                            GameState2.panels.open(ActionPanel.sprites[0], 143);
                        } else if (itemType == 4) {
                            // This command starts with 6, not the item type. Slots holding an item
                            // of type 23 send the negated id, so the receiver can tell them apart:
                            // an id of 12 goes out as -12.
                            int[] cmd = new int[12];
                            cmd[0] = 6;
                            for (int i = 0; i < 5; i++) {
                                if (ActionPanel.sprites[i] == null) {
                                    cmd[1 + i] = 0;
                                } else if (ActionPanel.sprites[i].type == 23) {
                                    cmd[1 + i] = -ActionPanel.sprites[i].id;
                                } else {
                                    cmd[1 + i] = ActionPanel.sprites[i].id;
                                }
                            }
                            GameState2.postEvent(cmd, 137);
                        }
                        state.parent.listIndex = 0;
                        ActionPanel.sprites = new Item[6];
                        pop();
                        return;
                    }
                    // Slots that must be filled. It is count by default, 1 for item types 1 and 2,
                    // and 3 for type 11. For example, type 11 checks sprites[0..2], whatever count
                    // came from the parent.
                    int required = count;
                    if (itemType == 1) {
                        required = 1;
                    }
                    if (itemType == 2) {
                        required = 1;
                    }
                    if (itemType == 11) {
                        required = 3;
                    }
                    for (int i = 0; i < required; i++) {
                        if (ActionPanel.sprites[i] == null) {
                            GameState2.addDialog(-1, 1,
                                    "\u8bf7\u586b\u6ee1\u6240\u6709\u683c\u5b50\u3002",
                                    -1);
                            return;
                        }
                    }
                    // Returns silently with no dialog when nothing has been placed through this
                    // menu yet, even if the slots were filled another way.
                    if (state.parent.listIndex < 1) {
                        return;
                    }
                    if (itemType == 7) {
                        // 分离宝石
                        int offset = state.parent.scrollColOffset;
                        if (state.parent.activeList == 1
                                && ActionPanel.sprites[offset] != null
                                && ActionPanel.sprites[offset].type < 0) {
                            int gem = ActionPanel.sprites[offset].level;
                            // Maps level to an index into Item.gemNames. Level 152 becomes 5, a
                            // level of 185 or more has 185 taken off (187 gives 2), and any other
                            // level is used as it stands.
                            if (gem == 152) {
                                gem = 5;
                            } else if (gem >= 185) {
                                gem = ActionPanel.sprites[offset].level - 185;
                            }
                            GameState2.addDialogWithArg(130, gem,
                                    "\u4f60\u786e\u5b9a\u8981\u5206\u79bb"
                                            + Item.gemNames[gem]
                                            + "\u5417?",
                                    1, ActionPanel.sprites[0].id);
                        }
                        return;
                    }
                    if (itemType != 5 && itemType != 6) {
                        Item first = ActionPanel.sprites[0];
                        boolean equipment = first != null && first.type >= 26 && first.type <= 83;
                        // Type 11 on equipment whose attributes[13] shifted right by 8 is 6 or
                        // more (0x0600 and up) stops at confirm dialog 1130 instead of posting.
                        if (itemType == 11 && equipment && first.attributes[13] >> 8 >= 6) {
                            GameState2.addDialog(1130, 1,
                                    "\u88c5\u5907\u7cbe\u7ec3\u81f37\u7ea7\u4ee5\u4e0a\uff08\u5305\u62ec7\u7ea7\uff09\uff0c\u5931\u8d25\u53ef\u80fd\u4f1a\u5bfc\u81f4\u88c5\u5907\u5b8c\u5168\u635f\u6bc1\uff0c\u8981\u7ee7\u7eed\u5417\uff1f",
                                    1);
                            return;
                        }
                        // Type 1 on equipment whose low byte of attributes[0] is below 3 stops at
                        // confirm dialog 3130. Equipment here and below means an item type from 26
                        // to 83.
                        if (itemType == 1 && equipment && (first.attributes[0] & 0xff) < 3) {
                            GameState2.addDialog(3130, 1,
                                    "\u6253\u5b54\u540e\u8be5\u88c5\u5907\u5c06\u4f1a\u4e0e\u89d2\u8272\u7ed1\u5b9a\uff0c\u8981\u7ee7\u7eed\u5417\uff1f",
                                    1);
                            return;
                        }
                        if (itemType == 15 && equipment) {
                            GameState2.addDialog(4130, 1,
                                    "\u662f\u5426\u8981\u89e3\u5c01\u8be5\u88c5\u5907\u5c5e\u6027\u6761\uff1f",
                                    1);
                            return;
                        }
                        if (itemType == 16 && equipment) {
                            GameState2.addDialog(5130, 1,
                                    "\u662f\u5426\u8981\u6d17\u7ec3\u8be5\u5c5e\u6027\uff1f",
                                    1);
                            return;
                        }
                        if (itemType == 17 && equipment) {
                            GameState2.addDialog(8130, 1,
                                    "\u662f\u5426\u8981\u5206\u89e3\u8be5\u88c5\u5907\uff1f",
                                    1);
                            return;
                        }
                        // Command layout: cmd[0] is the item type, cmd[1..5] are the ids of
                        // sprites[0..4] with 0 for an empty slot, and cmd[6..11] stay 0.
                        int[] cmd = new int[12];
                        cmd[0] = itemType;
                        for (int i = 0; i < 5; i++) {
                            if (ActionPanel.sprites[i] == null) {
                                cmd[1 + i] = 0;
                            } else {
                                cmd[1 + i] = ActionPanel.sprites[i].id;
                            }
                        }
                        if (itemType == 2 && ActionPanel.sprites[5] != null) {
                            for (int i = 1; i < cmd.length; i++) {
                                if (cmd[i] == -1) {
                                    cmd[i] = ActionPanel.sprites[5].id;
                                    break;
                                }
                            }
                        }
                        GameState2.postEvent(cmd, 130);
                        state.parent.touchState = 0;
                        state.parent.listIndex = 0;
                        ActionPanel.sprites = new Item[6];
                        pop();
                        return;
                    }
                    if (ActionPanel.sprites[0] != null
                            && ActionPanel.sprites[0].type >= 26 && ActionPanel.sprites[0].type <= 83) {
                        byte type = ActionPanel.sprites[0].type;
                        // Item types 26, 34, 42 and 50 whose second byte of attributes[0] equals
                        // 50 open menu 252 instead of posting. They send 1, 2, 3 or 4 in that
                        // order, which is (type - 18) / 8, so 42 gives 3.
                        if ((type == 26 || type == 34 || type == 42 || type == 50)
                                && ((ActionPanel.sprites[0].attributes[0] >> 8) & 0xFF) == 50) {
                            int itemToMove = 0;
                            if (type == 26) {
                                itemToMove = 1;
                            } else if (type == 34) {
                                itemToMove = 2;
                            } else if (type == 42) {
                                itemToMove = 3;
                            } else if (type == 50) {
                                itemToMove = 4;
                            }
                            push(new Integer(itemToMove), 252);
                            return;
                        }
                        int[] cmd = new int[12];
                        cmd[0] = itemType;
                        for (int i = 0; i < 5; i++) {
                            if (ActionPanel.sprites[i] == null) {
                                cmd[1 + i] = 0;
                            } else {
                                cmd[1 + i] = ActionPanel.sprites[i].id;
                            }
                        }
                        GameState2.postEvent(cmd, 130);
                    }
                    state.parent.touchState = 0;
                    state.parent.listIndex = 0;
                    ActionPanel.sprites = new Item[6];
                    pop();
                    return;
                }
                if (opcode == 262) {
                    int[] cmd = new int[12];
                    cmd[0] = itemType;
                    for (int i = 0; i < 5; i++) {
                        if (ActionPanel.sprites[i] == null) {
                            cmd[1 + i] = 0;
                        } else {
                            cmd[1 + i] = ActionPanel.sprites[i].id;
                        }
                    }
                    // Same layout as the 215 command, but cmd[2] is forced to 1, so the id of
                    // sprites[1] is never sent here.
                    cmd[2] = 1;
                    GameState2.postEvent(cmd, 130);
                    state.parent.touchState = 0;
                    state.parent.listIndex = 0;
                    ActionPanel.sprites = new Item[6];
                    pop();
                }
                break;
            }
            case 217: {
                GameState2.addDialogWithArg(130, state.selectedIndex,
                        "\u4f60\u786e\u5b9a\u8981\u5206\u79bb "
                                + Item.gemNames[state.selectedIndex]
                                + "\u5b9d\u77f3 \u5417?", 1,
                        ActionPanel.sprites[0].id);
                state.parent.parent.listIndex = 0;
                ActionPanel.sprites = new Item[6];
                pop();
                pop();
                break;
            }
            case 218: {
                if (ActionPanel.sprites[0] != null) {
                    int[] cmd = new int[ActionPanel.sprites.length];
                    for (int i = 0; i < ActionPanel.sprites.length; i++) {
                        if (ActionPanel.sprites[i] == null) {
                            cmd[i] = 0;
                        } else if (ActionPanel.sprites[i].type == 23) {
                            cmd[i] = -ActionPanel.sprites[i].id;
                        } else {
                            cmd[i] = ActionPanel.sprites[i].id;
                        }
                    }
                    // cmd has one entry per sprite slot (6), but only the first five are sent,
                    // after the 1-based selected index. Type-23 items are sent negated, as in
                    // opcode 215.
                    GameState2.postEvent(new int[] {
                            state.selectedIndex + 1, cmd[0], cmd[1], cmd[2],
                            cmd[3], cmd[4]}, 137);
                }
                // Two pops return to the crafting menu, two levels up, whose listIndex and slots
                // are reset here.
                state.parent.parent.listIndex = 0;
                ActionPanel.sprites = new Item[6];
                pop();
                pop();
                break;
            }
            case 220: {
                // The locked item is read once, before the pops. A second pop happens only if the
                // now-current menu has action 44, and the index is sent 1-based.
                Item ou = (Item) ActionPanel.lockObject;
                pop();
                if (ActionPanel.current.action == 44) {
                    pop();
                }
                GameState2.postEventAlt(
                        new Object[] {new int[] {ou.id, state.selectedIndex + 1}, ""},
                        120);
                break;
            }
            case 223: {
                byte jobType = GameState2.player.job;
                // Only job values 0 to 3 have a mapping. Any other value leaves the menu open with
                // no dialog.
                if (jobType < 0 || jobType > 3) {
                    return;
                }
                int jobId = 0;
                if (jobType == 0) {
                    // jobId is 4 + 2 * jobType + selectedIndex, so job 2 with index 1 gives 9. It
                    // indexes PetCard.classNames.
                    jobId = 4 + state.selectedIndex;
                } else if (jobType == 1) {
                    jobId = 6 + state.selectedIndex;
                } else if (jobType == 2) {
                    jobId = 8 + state.selectedIndex;
                } else if (jobType == 3) {
                    jobId = 10 + state.selectedIndex;
                }
                GameState2.addDialog(
                        153,
                        jobId,
                        "\u4f60\u771f\u7684\u8981\u8f6c\u804c\u4e3a"
                                + PetCard.classNames[jobId]
                                + "\u5417\uff1f", 1);
                pop();
                pop();
                break;
            }
            case 226: {
                GameState2.postEvent(null, 114);
                push(null, 226);
                break;
            }
            case 231: {
                Object[] datin = (Object[]) state.data;
                Gift bns = (Gift) datin[2];
                GameState2.postEvent(new int[] { 3, bns.id }, 102);
                pop();
                break;
            }
            case 241: {
                GameState2.postEvent(null, 114);
                break;
            }
            case 242: {
                Object[] datin = (Object[]) state.data;
                int[] args = (int[]) datin[2];
                GameState2.postEvent(new Integer(args[0]), 115);
                pop();
                break;
            }
            case 243: {
                Object[] datin = (Object[]) state.data;
                Object[] args = (Object[]) datin[2];
                GameState2.postEvent(args[0], 159);
                GameState2.player.title = (String) args[1];
                pop();
                break;
            }
            case 244: {
                Object[] datin = (Object[]) state.data;
                SaveRecord record = (SaveRecord) datin[2];
                GameState2.panels.open(record, 174);
                push(record, 244);
                break;
            }
            case 253:
            case 254: {
                Object[] datin = (Object[]) state.data;
                ((Integer) datin[2]).intValue();
                int[] args = new int[12];
                // Needs three parent levels above this state. Selected index 5 or 6 there gives
                // args[0] of 5 or 6 for opcode 253 and 12 or 13 for opcode 254. Any other index
                // leaves args[0] at 0.
                if (state.parent.parent.parent.selectedIndex == 5) {
                    args[0] = 5 + (opcode - 253) * 7;
                } else if (state.parent.parent.parent.selectedIndex == 6) {
                    args[0] = 6 + (opcode - 253) * 7;
                }
                for (int i = 0; i < 5; i++) {
                    if (ActionPanel.sprites[i] == null) {
                        args[1 + i] = 0;
                    } else {
                        args[1 + i] = ActionPanel.sprites[i].id;
                    }
                }
                GameState2.postEvent(args, 130);
                state.parent.parent.listIndex = 0;
                ActionPanel.sprites = new Item[6];
                pop();
                pop();
                break;
            }
            case 256: {
                if (state.parent.action == 48) {
                    GameState2.enemies.clear();
                } else if (state.parent.action == 26) {
                    GameState2.friends.clear();
                } else if (state.parent.action == 52) {
                    GameState2.tempFriends.clear();
                }
                pop();
                break;
            }
            case 257: {
                Object[] obj = (Object[]) state.data;
                ListEntry olkp = (ListEntry) obj[2];
                GameState2.postEvent(new int[] { olkp.playerId,
                        state.selectedIndex }, 39);
                pop();
                pop();
                break;
            }
            case 261: {
                Object[] obj = (Object[]) state.data;
                ListEntry dekuo = (ListEntry) obj[2];
                GameState2.postEvent(new Integer(dekuo.playerId), 24);
                while (ActionPanel.current.action != 14) {
                    pop();
                }
                break;
            }
            case 278: {
                // The state was popped first, but its data is still read through the local
                // reference. Only value types 3 and 5 send a request, as item types 0 and 1.
                pop();
                Object[] datin = (Object[]) state.data;
                Object[] value = (Object[]) datin[2];
                int type = ((Integer) value[1]).intValue();
                int item_type;
                // The request needs an item in slot 0.
                if (type == 3) {
                    item_type = 0;
                } else if (type == 5) {
                    item_type = 1;
                } else {
                    return;
                }
                if (ActionPanel.sprites[0] != null) {
                    GameState2.postEvent(new int[] {
                            ActionPanel.sprites[0].id, item_type}, 189);
                }
                break;
            }
            case 279: {
                Object[] obj = (Object[]) state.data;
                Envelope diald = (Envelope) obj[2];
                push(diald.payload, opcode);
                break;
            }
            case 283:
            case 284:
            case 285:
            case 286:
            case 287: { // 设置装备 安装装备
                Object[] datin = (Object[]) state.data;
                Envelope envelope = (Envelope) datin[2];
                // Opcodes 283 to 287 fill sprites[1] to sprites[5]. For example, 285 writes
                // sprites[3]. Slot 0 is never written here.
                ActionPanel.sprites[1 + opcode - 283] = envelope.payload;
                pop();
                break;
            }
            default: {
                Object[] dt = (Object[]) state.data;
                // Uses the row object at data index 2 when it is present, otherwise null.
                push((dt != null && dt.length > 2) ? dt[2] : null, opcode);
            }
        }
    }
}
