/*
 * Drives menu screens, panels and text dialogs on a stack of GameState screens whose top is
 * current, moved by push(data, action) and pop(). On a screen's first tick drawMenu builds
 * numbered labels and command codes for its action and wraps them as {labels, commands, data}.
 * Later keys pick an entry and handleCommand runs it: it reads the row from data[2], then pushes,
 * pops, posts a numbered event or opens a dialog. drawPanel draws skill and shortcut lists;
 * paintDialog builds RichTextView dialogs whose links reach handleAction. Static fields such as
 * craftSlots, rawData, itemIds and lockObject carry values between screens.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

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
    public static void handleCommand(GameState state, int key) {
        // drawMenu stores a disabled entry as its negated code and only calls here with codes of
        // zero or more. Taking the absolute value still maps any negated key to the same case, so
        // -78 would run case 78.
        int opcode = GameDraw.absolute(key);
        switch (opcode) {
            case 0: {
                // Assigns current directly instead of pushing. The new screen comes from
                // createState with no data and action 0, so nothing from the old stack is
                // reachable through it. panelMode is set to 1 afterwards.
                current = createState(null, null, 0);
                GameState2.panelMode = 1;
                break;
            }
            case 5: {
                // The first press while the tribe overlay is shown only hides it and returns, and
                // the rest of the case is skipped. A second press then reaches the action checks
                // below.
                if (GameState2.tribeVisible) {
                    GameState2.overlay.visible = false;
                    GameState2.tribeVisible = false;
                    return;
                }
                if (state.action == 0) {
                    return;
                }
                // From menu 30 this posts event 2 and clears selectedRole. Screen 5 is pushed only
                // while Tribe.ready is false; otherwise nothing is pushed. Other actions fall
                // through to break with no effect.
                if (state.action == 30) {
                    GameState2.postEvent(null, 2);
                    GameState2.selectedRole = -1;
                    if (!Tribe.ready) {
                        push(null, 5);
                    }
                }
                break;
            }
            case 37: {
                // Every menu built by drawMenu keeps {labels, commands, originalData} in
                // state.data, so dt[2] is the data the menu screen had before its options were
                // built. For menu 12 that original data is the role id as an Integer.
                Object[] dt = (Object[]) state.data;
                int roleId = (Integer) dt[2];
                // Event 112 takes the role id and the 1-based menu position. Choosing the first
                // entry sends {roleId, 1}.
                GameState2.postEvent(new int[] {roleId, state.selectedIndex + 1}, 112);
                pop();
                break;
            }
            case 38: {
                Object[] dt = (Object[]) state.data;
                // The delete goes through a delayed confirmation dialog with id 112, the role id
                // and the 1-based row as its last argument. The menu is popped at once, without
                // waiting for the answer.
                GameState2.addDialogWithDelay(112, ((Integer) dt[2]).intValue(),
                        "\u4f60\u771f\u7684\u8981\u5220\u9664\u8be5\u89d2\u8272\u5417?", 1,
                        state.selectedIndex + 1);
                pop();
                break;
            }
            case 40: {
                // lockObject must already hold the pet Item chosen on the pet screen. Screen 40 is
                // pushed before event 170 asks for the pet's data, so a reply lands on that
                // screen.
                Item pet = (Item) ActionPanel.lockObject;
                push(null, opcode);
                GameState2.postEvent(new Integer(pet.itemId), 170);
                break;
            }
            case 42: {
                // Event 139 is posted only when the pet has no attachments yet, so reopening the
                // skill screen reuses the list that is already loaded.
                Item item = (Item) ActionPanel.lockObject;
                if (item.attachments.isEmpty()) {
                    GameState2.postEvent(new Integer(item.itemId), 139);
                }
                push(null, opcode);
                break;
            }
            case 46: {
                Object[] dt = (Object[]) state.data;
                String[] labels = (String[]) dt[0];
                // Menu labels start with a digit and a dot, so substring(2) drops that prefix: the
                // label "4.ab" gives the title "ab". The title goes to input screen 50.
                String title = labels[state.selectedIndex].substring(2,
                        labels[state.selectedIndex].length());
                push(title, 50);
                break;
            }
            case 47: {
                Item item = (Item) ActionPanel.lockObject;
                // Release goes through delayed dialog 120 with the pet's item id and a last
                // argument of 6. The menu pops before the answer arrives.
                GameState2.addDialogWithDelay(120, item.itemId,
                        "\u4f60\u771f\u7684\u8981\u653e\u751f"
                        + item.name + "\u5417\uff1f", 1, 6);
                pop();
                break;
            }
            case 49: {
                Object[] dt = (Object[]) state.data;
                // valueInput is emptied first so the input screen starts blank. Screen 50 gets
                // {selected entry, prompt text}.
                ActionPanel.valueInput = "";
                push(new Object[] {dt[2], "\u8bbe\u7f6e\u6570\u5b57\u952e:"}, 50);
                break;
            }
            case 52: {
                Object[] dt = (Object[]) state.data;
                // Only when the menu sits on pet skill screen 42 does event 141 ask for the pet's
                // extra data. The order screen itself is pushed in either case.
                if (state.parent.action == 42) {
                    Item pet = (Item) ActionPanel.lockObject;
                    GameState2.postEvent(new Integer(pet.itemId), 141);
                }
                push(dt[2], opcode);
                break;
            }
            case 54: {
                Object[] dt = (Object[]) state.data;
                Object arg = null;
                // Menus built without original data leave dt short or null. The guard then pushes
                // null instead of throwing, and event 19 is posted after the push.
                if (dt != null && dt.length > 2) {
                    arg = dt[2];
                }
                push(arg, opcode);
                GameState2.postEvent(null, 19);
                break;
            }
            case 63: {
                Object[] obj = (Object[]) state.data;
                // The discard is confirmed through dialog 247 carrying the payload's item id. The
                // menu pops right away, before the choice is made.
                Envelope envelope = (Envelope) obj[2];
                GameState2.addDialog(247, envelope.payload.itemId,
                        "\u4f60\u771f\u7684\u4e22\u5f03"
                        + envelope.payload.name + "\u5417?", 1);
                pop();
                break;
            }
            case 64: {
                Object[] dt = (Object[]) state.data;
                Envelope envelope = (Envelope) dt[2];
                // Using an item calls equip() on its payload; its boolean result is not checked
                // here, and the menu stays open.
                envelope.payload.equip();
                break;
            }
            case 65: {
                Object[] obj = (Object[]) state.data;
                Envelope envelope = (Envelope) obj[2];
                // cachedObject keeps the row so that a later confirmation of dialog 147 can find
                // which envelope to equip.
                ActionPanel.cachedObject = envelope;
                if (!envelope.payload.equip()) {
                    return;
                }
                // Items that bind on equip stop at dialog 147 and return with the menu still open.
                // Other items are equipped by Item.equipItem and the menu pops.
                if (Item.isUniqueEquip(envelope.payload)) {
                    GameState2.addDialog(147, envelope.payload.itemId,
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
                int itemId = selectedItem.payload.itemId;
                int[] slots;
                int slot;
                // Types 81 to 83 are pet equipment and come off the pet held in lockObject. Every
                // other type comes off the role, using Role.itemSlots and the equipIds of the
                // local role's stats.
                if (selectedItem.payload.type >= 81
                        && selectedItem.payload.type <= 83) {
                    Item pet = (Item) ActionPanel.lockObject;
                    // A pet must be in state 3 for its gear to come off; any other state shows a
                    // message and leaves everything unchanged.
                    if (pet.state != 3) {
                        GameState2.messageBar.addLine(
                                "\u5ba0\u7269\u5fc5\u987b\u5728\u53ec\u5524\u72b6\u6001\u4e0b\u624d\u80fd\u5378\u8f7d\uff01",
                                0xff0000);
                        return;
                    }
                    // The item goes back into the inventory through Item.addItem before the
                    // envelope's payload is nulled, so the Item object stays reachable.
                    Item.addItem(selectedItem.payload, 1, Item.inventory, 100);
                    selectedItem.payload = null;
                    // For a pet the slot index is the parent screen's menuIndex; for the role it
                    // is the parent's selectedIndex.
                    slots = pet.petSlots;
                    slot = state.parent.menuIndex;
                } else {
                    Item.addItem(selectedItem.payload, 1, Item.inventory, 100);
                    selectedItem.payload = null;
                    Role.itemSlots[state.parent.selectedIndex] = null;
                    slots = GameState2.localRole.getStats().equipIds;
                    slot = state.parent.selectedIndex;
                }
                // Both branches end with slots and slot set, so this single write clears the
                // equipped id to 0 for either owner.
                slots[slot] = 0;
                // A record of {itemId, 1, 1} is appended straight to eventQueue rather than sent
                // through postEvent.
                GameState2.eventQueue
                        .addElement(new Object[] { new Integer(itemId),
                                new Byte((byte) 1), new Byte((byte) 1) });
                pop();
                break;
            }
            case 67: {
                // Event 52 with {-1} is posted only when inventoryChoices is empty, so an
                // already-loaded list is reused when screen 79 opens.
                if (GameState2.inventoryChoices.isEmpty()) {
                    GameState2.postEvent(new int[] { -1 }, 52);
                }
                push("\u968f\u8eab\u5546\u5e97", 79);
                break;
            }
            case 68: {
                // A new PetCard sends request 50 before screen 80 is pushed.
                GameState2.gameConnection.sendIfNotPending(new PetCard(), 50);
                push("\u968f\u8eab\u94f6\u884c", 80);
                break;
            }
            case 69: {
                // forceAuto is set before screen 24 is pushed.
                GameState2.forceAuto = true;
                push(null, 24);
                break;
            }
            case 71: {
                // The flag is toggled and then saved through record 4. drawMenu case 61 reads the
                // same flag to pick the label for code 71.
                BattleView.f_renew = !BattleView.f_renew;
                GameState2.saveRecord(4);
                pop();
                break;
            }
            case 72: {
                Object[] dt = (Object[]) state.data;
                Envelope envelope = (Envelope) dt[2];
                push(envelope.payload, 78);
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
                Envelope envelope = (Envelope) dt[2];
                // Event 102 with first element 2 carries the payload's id. Case 231 uses the same
                // event with first element 3 and a gift id.
                GameState2.postEvent(new int[] { 2, envelope.payload.itemId }, 102);
                break;
            }
            case 76: {
                Object[] dt = (Object[]) state.data;
                Envelope envelope = (Envelope) dt[2];
                // Event 117 with {3, 0, itemId} is the same request that case 198 sends when it
                // runs from screen 62.
                GameState2.postEvent(new int[] { 3, 0, envelope.payload.itemId }, 117);
                pop();
                break;
            }
            case 77:
            case 192: {
                Object[] dt = (Object[]) state.data;
                Envelope envelope = (Envelope) dt[2];
                // Payload type 17 is refused with a dialog and nothing is pushed. Opcodes 77 and
                // 192 share this path, and each pushes the list row under its own code.
                if (envelope.payload.type == 17) {
                    GameState2.addDialog(-1, 1,
                            "\u4e0d\u53ef\u4ee5\u64cd\u4f5c\u8be5\u7269\u54c1", -1);
                    return;
                }
                // A new Envelope copies the payload and count, so the draftEntry object is never
                // the same instance as the list row.
                GameDraw.draftEntry = new Envelope();
                GameDraw.draftEntry.payload = envelope.payload;
                GameDraw.draftEntry.count = envelope.count;
                push(envelope, opcode);
                break;
            }
            case 78: {
                Object[] obj = (Object[]) state.data;
                int action = state.action;
                // Screens 212, 124, 275 and 274 keep a row as an Object[] whose element 0 is the
                // Envelope. Every other screen stores the Envelope itself in data[2].
                if (action == 212 || action == 124 || action == 275
                        || action == 274) {
                    Object[] row = (Object[]) obj[2];
                    Envelope envelope = (Envelope) row[0];
                    // A type 23 payload is treated as a pet: it becomes lockObject, event 170 asks
                    // for its data, and screen 40 opens with no data instead of the plain view
                    // screen 78.
                    if (envelope.payload.type == 23) {
                        GameState2.postEvent(new Integer(envelope.payload.itemId), 170);
                        ActionPanel.lockObject = envelope.payload;
                        push(null, 40);
                    } else {
                        push(envelope.payload, opcode);
                    }
                } else {
                    Envelope envelope = (Envelope) obj[2];
                    push(envelope.payload, opcode);
                }
                break;
            }
            case 81: {
                // Screen 132 jumps to nextPage when it is above 0, clears pagedList and posts
                // event 32. The menu pops whether or not a new page was requested.
                if (state.action == 132) {
                    if (GameState2.nextPage > 0) {
                        GameState2.pageStart = GameState2.nextPage;
                        GameState2.pagedList.removeAllElements();
                        GameState2.postEvent(null, 32);
                    }
                    pop();
                } else if (state.action == 205) {
                    // Screen 205 pages in steps of 20. With pageStart 20 and nextPage 55, 40 < 55,
                    // so pageStart becomes 40 and event 38 reloads the list.
                    if (GameState2.pageStart + 20 < GameState2.nextPage) {
                        GameState2.pageStart += 20;
                        GameState2.pagedList.removeAllElements();
                        GameState2.postEvent(null, 38);
                    }
                    pop();
                } else if (state.action == 15) {
                    // The chat record screen accepts nextPage 0, unlike the other branches. It
                    // resets chat panel 5 and posts event 131.
                    if (GameState2.nextPage >= 0) {
                        GameState2.pageStart = GameState2.nextPage;
                        GameDraw.chatPanels[5].reset();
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
                // After any branch the menu state's selectedIndex and touchState return to 0.
                state.selectedIndex = 0;
                state.touchState = 0;
                break;
            }
            case 82: {
                // Screen 132 moves back only while prevPage is 0 or more, then reloads through
                // event 32.
                if (state.action == 132) {
                    if (GameState2.prevPage >= 0) {
                        GameState2.pageStart = GameState2.prevPage;
                        GameState2.pagedList.removeAllElements();
                        GameState2.postEvent(null, 32);
                    }
                    pop();
                } else if (state.action == 205) {
                    // Screen 205 steps back 20 entries and cannot go below 0. pageStart 20 moves
                    // to 0, while pageStart 10 stays put because 10 - 20 is negative.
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
                // These codes need no handling of their own: the selected row in dt[2] is pushed
                // under the opcode as the new screen's action.
                push(dt[2], opcode);
                break;
            }
            case 85: {
                Object[] obj = (Object[]) state.data;
                ListEntry person = (ListEntry) obj[2];
                // lockObject keeps the shop owner so that case 104 can refresh the same shop
                // later. shopGoods is cleared before event 95 asks for the goods.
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
                ListEntry selectedUser = (ListEntry) obj[2];
                // Nothing happens when the chosen entry is the local role. Otherwise event 10 is
                // posted, a message is shown and the menu pops.
                if (GameState2.localRole.id != selectedUser.playerId) {
                    GameState2.postEvent(new Integer(selectedUser.playerId),
                            10);
                    GameState2.messageBar
                            .addLine("\u5df2\u7ecf\u53d1\u9001\u9080\u8bf7,\u7b49\u5f85\u5bf9\u65b9\u56de\u5e94\uff01",
                                    0xff0000);
                    pop();
                    // Any current target loses its targeted flag and is dropped after the
                    // invitation.
                    if (Role.localPlayerState.target != null) {
                        Role.localPlayerState.target.targeted = false;
                        Role.localPlayerState.target = null;
                    }
                }
                break;
            }
            case 87: {
                Object[] obj = (Object[]) state.data;
                ListEntry user = (ListEntry) obj[2];
                // Selecting the local role does nothing at all, and the menu stays open.
                if (GameState2.localRole.id != user.playerId) {
                    // Only guildPost values 1, 2 and 4 may do this. Any other value gets a refusal
                    // dialog, and the menu still closes.
                    if (Role.guildPost != 1 && Role.guildPost != 2
                            && Role.guildPost != 4) {
                        GameState2.addDialog(-1, 1,
                                "\u60a8\u65e0\u6743\u8fdb\u884c\u6b64\u64cd\u4f5c",
                                -1);
                    } else {
                        GameState2.postEvent(
                                new Integer(user.playerId), 30);
                    }
                    pop();
                }
                break;
            }
            case 89:
            case 90: {
                Object[] obj = (Object[]) state.data;
                ListEntry user = (ListEntry) obj[2];
                if (GameState2.localRole.id != user.playerId) {
                    // mode is set to 1 on the entry before either path runs. Case 117 uses the
                    // same request 17 with mode 4, so mode tells the request kinds apart.
                    user.mode = 1;
                    // Opcode 90 asks first through delayed dialog 17 with a last argument of 5.
                    // Opcode 89 sends request 17 directly with the entry.
                    if (opcode == 90) {
                        GameState2.addDialogWithDelay(
                                17,
                                user.playerId,
                                "\u4f60\u8981\u5c06 "
                                        + user.name
                                        + " \u52a0\u5165\u9ed1\u540d\u5355\u5417?",
                                1, 5);
                    } else {
                        GameState2.gameConnection.sendIfNotPending(user, 17);
                    }
                    pop();
                }
                break;
            }
            case 91: {
                // Under parent screen 27 the menu only pops. Elsewhere the entry becomes
                // selectedPlayer and screen 92 opens. The editor is shown in both cases.
                if (state.parent.action == 27) {
                    pop();
                } else {
                    Object[] dt = (Object[]) state.data;
                    ListEntry user = (ListEntry) dt[2];
                    ActionPanel.selectedPlayer = user;
                    push(user, 92);
                }
                InputForm.showEditor(0, ActionPanel.inputForm);
                break;
            }
            case 93: {
                // The notice entry is built locally with fixed field values, and its items are
                // refreshed before screen 93 opens.
                PetCard notice = new PetCard();
                notice.templateId = -2;
                notice.displayName = "\u4fe1\u606f\u516c\u544a";
                notice.kind = 0xf;
                notice.tileCol = -100;
                notice.loaded = true;
                notice.refreshItems();
                push(notice, 93);
                break;
            }
            case 96: {
                Object[] obj = (Object[]) state.data;
                Object[] arr = (Object[]) obj[2];
                // The row's first element may be null; in that case nothing is pushed and the menu
                // stays.
                if (arr[0] != null) {
                    push((Gift) arr[0], 96);
                }
                break;
            }
            case 97: {
                Object[] obj = (Object[]) state.data;
                Object[] gd = (Object[]) obj[2];
                // Screen 97 receives the second element of the row array.
                push(gd[1], 97);
                break;
            }
            case 98: {
                // Event 132 with -1 and empty strings. Case 99 sends -2 the same way.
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
                // Item.pet is taken from the warehouse by the active pet id. If none is found a
                // dialog is shown and nothing is sent.
                Item.pet = Item.findInWarehouse(Role.activePetId);
                if (Item.pet == null) {
                    GameState2.addDialog(-1, 1,
                            "\u6ca1\u6709\u53ec\u5524\u5ba0\u7269\uff01", -1);
                    return;
                }
                // The first inventory entry of type 20 is sent with request 78, and the loop stops
                // there. The second loop still runs afterwards.
                for (int i = 0; i < Item.inventory.size(); i++) {
                    Envelope envelope = (Envelope) Item.inventory.elementAt(i);
                    if (envelope.payload.type == 20) {
                        GameState2.gameConnection.sendIfNotPending(envelope.payload, 78);
                        break;
                    }
                }
                // Then the first type 19 entry is sent the same way, so one request for each type
                // can go out in the same call.
                for (int i = 0; i < Item.inventory.size(); i++) {
                    Envelope envelope = (Envelope) Item.inventory.elementAt(i);
                    if (envelope.payload.type == 19) {
                        GameState2.gameConnection.sendIfNotPending(envelope.payload, 78);
                        return;
                    }
                }
                break;
            }
            case 102: {
                // This only acts while resources are not loaded and a map id is pending.
                // lastRequestTime is reset to 0L first.
                if (!GameDraw.resourcesLoaded && GameState2.pendingMapId > -1) {
                    GameState2.lastRequestTime = 0L;
                    CityData map = GameMap
                            .findMonsterById(GameState2.pendingMapId, GameState2.mapView.drops);
                    if (map != null && !map.flagged) {
                        GameDraw.resourcesLoaded = true;
                        GameState2.postEvent(
                                new Short((short) GameState2.pendingMapId),
                                71);
                    }
                    // pendingMapId returns to -1 whether or not the lookup found an unflagged
                    // entry, so each pending id is tried only once.
                    GameState2.pendingMapId = -1;
                }
                break;
            }
            case 103: {
                Object[] obj = (Object[]) state.data;
                ListEntry user = (ListEntry) obj[2];
                // The pet list is on top before the request: reply 177 marks and may pop the
                // current screen.
                push(null, 103);
                GameState2.postEvent(new Integer(user.playerId), 177);
                break;
            }
            case 104: {
                pop();
                // The menu pops first, then the shop owner that case 85 stored in lockObject is
                // asked for a fresh goods list.
                ListEntry owner = (ListEntry) ActionPanel.lockObject;
                GameState2.shopGoods.removeAllElements();
                GameState2.postEvent(new Integer(owner.playerId), 95);
                break;
            }
            case 105: {
                push(state.data, opcode);
                break;
            }
            case 106: {
                Object[] obj = (Object[]) state.data;
                ListEntry user = (ListEntry) obj[2];
                // Event 124 carries {playerId, 0}. Case 207 builds the same pair for event 160.
                GameState2.postEvent(new int[] { user.playerId, 0 }, 124);
                break;
            }
            case 107: {
                Object[] obj = (Object[]) state.data;
                ListEntry user = (ListEntry) obj[2];
                if (GameState2.localRole.id != user.playerId) {
                    GameState2.postEvent(new Integer(user.playerId), 180);
                    // After event 180 bgImage is set to null and the menu pops. The local role's
                    // own entry does nothing.
                    ActionPanel.bgImage = null;
                    pop();
                }
                break;
            }
            case 111: {
                Vector users = new Vector();
                // collectTargets fills users from the visible actors and returns a pick, or null,
                // in which case nothing changes.
                PlayerState selectedUser = GameDraw.collectTargets(users,
                        Actors.visibleActors, true);
                if (selectedUser != null) {
                    // The previous target's flag is cleared before the new target is set, so at
                    // most one actor carries targeted from this path.
                    if (Role.localPlayerState.target != null) {
                        Role.localPlayerState.target.targeted = false;
                    }
                    Role.localPlayerState.target = selectedUser;
                    Role.localPlayerState.target.targeted = true;
                }
                break;
            }
            case 112: { // 队伍跟随
                // The checks run in order, each showing a message and returning. The enabled flag
                // refuses first, then a false visible flag, then a missing focusRole.
                if (Role.localPlayerState.enabled) {
                    GameState2.messageBar
                            .addLine("\u81ea\u5df1\u662f\u961f\u957f\uff01",
                                    0xff0000);
                    return;
                }
                if (!Role.localPlayerState.visible) {
                    GameState2.messageBar
                            .addLine("\u6ca1\u6709\u961f\u4f0d\u4e0d\u80fd\u8ddf\u968f\uff01",
                                    0xff0000);
                    return;
                }
                if (Role.localPlayerState.visible && GameState2.focusRole == null) {
                    GameState2.messageBar
                            .addLine("\u961f\u957f\u4e0d\u5728\u5f53\u524d\u573a\u666f\uff01",
                                    0xff0000);
                    return;
                }
                // Follow starts only if selected is still false. It sets selected, posts event 66
                // and pops three screens. When selected is already true nothing happens.
                // handleAction clears selected with the same event.
                if (Role.localPlayerState.visible
                        && !Role.localPlayerState.enabled
                        && !Role.localPlayerState.selected) {
                    Role.localPlayerState.selected = true;
                    GameState2.postEventAlt(null, 66);
                    GameState2.messageBar
                            .addLine("\u5df2\u7ecf\u8fdb\u5165\u8ddf\u968f\u72b6\u6001,\u65b9\u5411\u952e\u53d6\u6d88\u8ddf\u968f\uff01",
                                    0x00ff00);
                    pop();
                    pop();
                    pop();
                }
                break;
            }
            case 117: {
                Object[] obj = (Object[]) state.data;
                ListEntry user = (ListEntry) obj[2];
                if (GameState2.localRole.id != user.playerId) { // 组队
                    // mode 4 marks this request 17 apart from the mode 1 request that cases 89 and
                    // 90 send.
                    user.mode = 4;
                    GameState2.gameConnection.sendIfNotPending(user, 17);
                    GameState2.messageBar
                            .addLine("\u5df2\u7ecf\u53d1\u9001\u9080\u8bf7,\u7b49\u5f85\u5bf9\u65b9\u56de\u5e94\uff01",
                                    0xff0000);
                    pop();
                }
                break;
            }
            case 118: {
                Object[] obj = (Object[]) state.data;
                ListEntry friend = (ListEntry) obj[2];
                if (GameState2.localRole.id != friend.playerId) {
                    // Looks the entry up with indexOf in the friends list and uses the stored
                    // instance for the id and name. If it is not found, nothing happens.
                    int index = GameState2.friendsOnline.indexOf(friend);
                    if (index != -1) {
                        friend = (ListEntry) GameState2.friendsOnline.elementAt(index);
                        GameState2.addDialogWithDelay(
                                17,
                                friend.playerId,
                                "\u4f60\u8981\u548c" + friend.name
                                        + "\u65ad\u7edd\u5173\u7cfb\u5417?",
                                1, 2);
                        pop();
                    }
                }
                break;
            }
            case 119: {
                Object[] obj = (Object[]) state.data;
                ListEntry user = (ListEntry) obj[2];
                // Event 82 goes out only for another player.
                if (user.playerId != GameState2.localRole.id) {
                    GameState2.postEvent(new Integer(user.playerId), 82);
                }
                // Screens are popped until the top has action 14. This also runs when the chosen
                // entry is the local role.
                while (ActionPanel.current.action != 14) {
                    pop();
                }
                break;
            }
            case 120: {
                // 任命队长
                Object[] obj = (Object[]) state.data;
                ListEntry member = (ListEntry) obj[2];
                // Both team actions require the enabled flag on the local player state. Appointing
                // pops two screens; kicking, in case 121, pops one.
                if (!Role.localPlayerState.enabled) {
                    GameState2.addDialog(-1, 1,
                            "\u60a8\u4e0d\u662f\u961f\u957f\uff01", -1);
                    return;
                }
                if (member.playerId != GameState2.localRole.id) {
                    GameState2.postEvent(new Integer(member.playerId), 16);
                    pop();
                    pop();
                }
                break;
            }
            case 121: {
                // 踢出队伍
                Object[] obj = (Object[]) state.data;
                ListEntry member = (ListEntry) obj[2];
                if (!Role.localPlayerState.enabled) {
                    GameState2.addDialog(-1, 1,
                            "\u60a8\u4e0d\u662f\u961f\u957f\uff01", -1);
                    return;
                }
                if (member.playerId != GameState2.localRole.id) {
                    GameState2.postEvent(new Integer(member.playerId), 14);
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
                // Restore default: parent 48 clears the skill keys, 26 puts back the default
                // shortcut keys and 52 clears its order (the linked skills or the pet's).
                if (state.parent.action == 48) {
                    GameState2.skillTable.clear();
                } else if (state.parent.action == 26) {
                    GameState.resetShortcutTable();
                } else if (state.parent.action == 52) {
                    ((Hashtable) ((Object[]) state.parent.data)[2]).clear();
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
                int[] commands = (int[]) dt[1];
                // the second half of the array holds the values of the entries
                int rank = commands[state.selectedIndex + commands.length / 2];
                // The rank comes from the second half of the commands array built in drawMenu case
                // 133. With guildPost 2 the commands are {145, 147, 148, 4, 6, 7}, so row 1 reads
                // commands[1 + 3] = 6.
                GameState2.postEventAlt(new int[] { listEntry.playerId, rank }, 36);
                pop();
                break;
            }
            case 163: {
                // Each npcOptions row holds the kind as a Byte at [1], the name at [2], the id
                // string at [3] and the message at [4].
                Object[] option = (Object[]) GameState2.npcOptions
                        .elementAt(state.selectedIndex);
                byte kind = ((Byte) option[1]).byteValue();
                String name = (String) option[2];
                String id_str = (String) option[3];
                String msg = (String) option[4];
                // Kind 8, or id "101", opens dialog 101 with flag 8. Kinds 1 and 2 store talkName
                // and talkId for dialogs 105 and 113. Kinds 3 and 7 store optionName. Any other
                // kind does nothing.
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
                    // The id string is parsed as a decimal dialog id; a non-numeric string makes
                    // Integer.parseInt throw NumberFormatException.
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
                Envelope envelope = (Envelope) dt[2];
                byte type = envelope.payload.type;
                // Types 26 to 80 compare with the role's worn slot from Item.getSlotIndex. If that
                // slot is empty there is nothing to compare, so the item opens alone in view
                // screen 78.
                if (type >= 26 && type <= 80) {
                    int index = Item.getSlotIndex(type);
                    if (Role.itemSlots[index] != null) {
                        Item[] pair = {Role.itemSlots[index], envelope.payload};
                        push(pair, 181);
                    } else {
                        push(envelope.payload, 78);
                    }
                } else if (type >= 81 && type <= 83) {
                    // For pet gear the worn id is read from petSlots[type - 81], so type 82 reads
                    // slot 1. If lockObject holds no pet, nothing is pushed.
                    Item pet = (Item) ActionPanel.lockObject;
                    if (pet != null) {
                        Item worn = Item.getById(pet.petSlots[type - 81]);
                        if (worn != null) {
                            Item[] pair = {worn, envelope.payload};
                            push(pair, 181);
                        } else {
                            push(envelope.payload, 78);
                        }
                    }
                }
                break;
            }
            case 191: {
                Object[] dt = (Object[]) state.data;
                Envelope envelope = (Envelope) dt[2];
                // As in case 77, a new draft envelope holds the payload and count before screen
                // 191 opens.
                GameDraw.draftEntry = new Envelope();
                GameDraw.draftEntry.payload = envelope.payload;
                GameDraw.draftEntry.count = envelope.count;
                push(envelope, 191);
                break;
            }
            case 193: {
                Object[] dt = (Object[]) state.data;
                Envelope envelope = (Envelope) dt[2];
                // Unlike case 191, only the payload is copied and the draft's count is not set
                // here.
                GameDraw.draftEntry = new Envelope();
                GameDraw.draftEntry.payload = envelope.payload;
                push(envelope, 193);
                break;
            }
            case 194: {
                // Item.flushPending runs before request 50 goes out with a new PetCard, and the
                // menu pops.
                Item.flushPending();
                GameState2.gameConnection.sendIfNotPending(new PetCard(), 50);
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
                GameDraw.draftEntry = new Envelope();
                GameDraw.draftEntry.payload = new Item();
                // Always type 1, since this case only runs for opcode 197. Price 0 and lots 1
                // start a fresh selection.
                GameDraw.draftEntry.payload.type = (byte) (opcode - 196);
                GameDraw.draftEntry.payload.price = 0;
                GameDraw.draftEntry.lots = 1;
                push(null, opcode);
                break;
            }
            case 198: {
                Object[] dt = (Object[]) state.data;
                Envelope envelope = (Envelope) dt[2];
                // On shop item screen 62 buying skips the draft: event 117 is posted at once and
                // the method returns after the pop.
                if (state.action == 62) {
                    GameState2.postEvent(new int[] { 3, 0,
                            envelope.payload.itemId }, 117);
                    pop();
                    return;
                }
                // For any other screen the draft starts with a count of 1 before screen 198 opens.
                GameDraw.draftEntry = new Envelope();
                GameDraw.draftEntry.payload = envelope.payload;
                GameDraw.draftEntry.count = 1;
                push(envelope, 198);
                break;
            }
            case 201: {
                Object[] dt = (Object[]) state.data;
                UnitInfo unitInfo = (UnitInfo) dt[2];
                // Learning needs rank 2 on the entry. Parent 199 sends request 27, parent 209
                // sends request 138, and a lower rank only shows a dialog. The menu pops in every
                // case.
                if (state.parent.action == 199) {
                    if (unitInfo.rank == 2) {
                        GameState2.gameConnection.sendIfNotPending(unitInfo, 27);
                    } else {
                        GameState2.addDialog(-1, 1,
                                "\u60a8\u7684\u7b49\u7ea7\u4e0d\u591f\uff01",
                                -1);
                    }
                } else if (state.parent.action == 209) {
                    if (unitInfo.rank == 2) {
                        GameState2.gameConnection.sendIfNotPending(unitInfo, 138);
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
                    // 24. The order list (52) has no pages: row + 1 in its own table. Parent 48
                    // means enemies, 26 friends and 52 temporary friends, the same mapping as
                    // opcodes 142 and 256.
                    GameState2.skillTable.remove(new Integer(GameState2.skillPage
                            * 10 + state.parent.menuIndex + 1)); // 删除仇家
                } else if (state.parent.action == 26) {
                    GameState2.shortcutTable.remove(new Integer(GameState2.shortcutPage
                            * 10 + state.parent.menuIndex + 1)); // 删除朋友
                } else if (state.parent.action == 52) {
                    ((Hashtable) ((Object[]) state.parent.data)[2]).remove(new Integer(
                            state.parent.menuIndex + 1)); // 删除临时朋友
                }
                pop();
                break;
            }
            case 207: {
                Object[] obj = (Object[]) state.data;
                ListEntry user = (ListEntry) obj[2];
                GameState2.postEvent(new int[] { user.playerId, 0 }, 160);
                break;
            }
            case 213:
            case 214:
            case 215:
            case 262:
            case 276: {
                Object[] dt = (Object[]) state.data;
                Object[] obj = (Object[]) dt[2];
                // The row array holds the Envelope at [0], the item type as an Integer at [1] and,
                // under parent 211, a slot count at [2].
                int count = 1;
                int itemType = ((Integer) obj[1]).intValue();
                // count defaults to 1. Parent 211 takes it from the row, and parent 210 with item
                // type 1 uses 5.
                if (state.parent.action == 211) {
                    count = ((Integer) obj[2]).intValue();
                } else if (state.parent.action == 210 && itemType == 1) {
                    count = 5;
                }
                Envelope envelope = (Envelope) obj[0];
                if (opcode == 213) { // 返回物品
                    // listIndex is clamped to count - 1 before the write. With count 3 and
                    // listIndex 3 it becomes 2, slot 2 is overwritten and listIndex returns to 3,
                    // so the last slot keeps being replaced.
                    if (state.parent.listIndex >= count) {
                        state.parent.listIndex = count - 1;
                    }
                    ActionPanel.craftSlots[state.parent.listIndex] = envelope.payload;
                    state.parent.listIndex++;
                    pop();
                    return;
                }
                if (opcode == 214) {
                    // Clearing replaces craftSlots with a fresh Item[6] and resets the parent's
                    // touchState and listIndex to 0.
                    ActionPanel.craftSlots = new Item[6];
                    state.parent.touchState = 0;
                    state.parent.listIndex = 0;
                    pop();
                    return;
                }
                if (opcode == 276) {
                    // craftRowSlots maps the parent's column offset to a slot in craftSlots. That slot is
                    // cleared and listIndex moves back to the column, so the next pick refills it.
                    ActionPanel.craftSlots[ActionPanel.craftRowSlots[state.parent.scrollColOffset]] = null;
                    state.parent.listIndex = state.parent.scrollColOffset;
                    state.parent.touchState = 0;
                    pop();
                    return;
                }
                if (opcode == 215) { // 请求制造
                    // Crafting submit. When the parent action is 210, only slot 0 matters. Otherwise
                    // the first "required" slots must all be filled, at least one item must have been
                    // placed (listIndex of 1 or more), and item types 7, 5/6 and the rest each take
                    // their own path. Every path that posts a command also resets craftSlots to a fresh
                    // Item[6] and listIndex to 0, so the next craft starts from empty slots.
                    if (state.parent.action == 210) {
                        // An empty first slot resets the slots and listIndex and shows a dialog.
                        // Nothing is sent.
                        if (ActionPanel.craftSlots[0] == null) {
                            ActionPanel.craftSlots = new Item[6];
                            state.parent.listIndex = 0;
                            GameState2.addDialog(-1, 1,
                                    "\u9700\u8981\u64cd\u4f5c\u5bf9\u8c61\uff01",
                                    -1);
                            return;
                        }
                        // Item type 0 sends slot 0 with request 78, type 2 with request 143, and
                        // type 4 posts event 137. Any other type only clears the slots.
                        if (itemType == 0) {
                            GameState2.gameConnection.sendIfNotPending(ActionPanel.craftSlots[0], 78);
                        } else if (itemType == 1) {
                            // Type 1 opens stat menu 222 and returns without clearing. Case 218
                            // clears the slots and pops both screens once a stat is chosen.
                            push(new Integer(opcode), 222);
                            return;
                        } else if (itemType == 2) {
                            GameState2.gameConnection.sendIfNotPending(ActionPanel.craftSlots[0], 143);
                        } else if (itemType == 4) {
                            // The command is 12 ints long with cmd[0] = 6. Entries 1 to 5 hold the
                            // ids of slots 0 to 4, and 0 marks an empty slot.
                            int[] cmd = new int[12];
                            cmd[0] = 6;
                            for (int i = 0; i < 5; i++) {
                                if (ActionPanel.craftSlots[i] == null) {
                                    cmd[1 + i] = 0;
                                } else if (ActionPanel.craftSlots[i].type == 23) {
                                    // A type 23 slot sends its id negated, so id 12 goes out as
                                    // -12. Case 218 applies the same rule.
                                    cmd[1 + i] = -ActionPanel.craftSlots[i].itemId;
                                } else {
                                    cmd[1 + i] = ActionPanel.craftSlots[i].itemId;
                                }
                            }
                            GameState2.postEvent(cmd, 137);
                        }
                        state.parent.listIndex = 0;
                        ActionPanel.craftSlots = new Item[6];
                        pop();
                        return;
                    }
                    // Slots that must be filled. It is count by default, 1 for item types 1 and 2,
                    // and 3 for type 11. For example, type 11 checks craftSlots[0..2], whatever count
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
                    // For example, with count 3 and type 4 all of slots 0 to 2 must be filled; the
                    // first empty one shows a dialog and returns.
                    for (int i = 0; i < required; i++) {
                        if (ActionPanel.craftSlots[i] == null) {
                            GameState2.addDialog(-1, 1,
                                    "\u8bf7\u586b\u6ee1\u6240\u6709\u683c\u5b50\u3002",
                                    -1);
                            return;
                        }
                    }
                    // A listIndex below 1 means nothing was placed in this session, so the method
                    // returns silently.
                    if (state.parent.listIndex < 1) {
                        return;
                    }
                    if (itemType == 7) {
                        // 分离宝石
                        int offset = state.parent.scrollColOffset;
                        // Separation only acts when focus is on the second list and the slot at
                        // scrollColOffset holds a negative type. Otherwise it just returns.
                        if (state.parent.activeList == 1
                                && ActionPanel.craftSlots[offset] != null
                                && ActionPanel.craftSlots[offset].type < 0) {
                            // The gem index comes from the slot's icon: 152 gives 5, 185 and above
                            // subtract 185 (187 gives 2), and any other icon is used as it is.
                            int gem = ActionPanel.craftSlots[offset].icon;
                            if (gem == 152) {
                                gem = 5;
                            } else if (gem >= 185) {
                                gem = ActionPanel.craftSlots[offset].icon - 185;
                            }
                            // Dialog 130 carries the gem index and the id of slot 0. The slots are
                            // not cleared here.
                            GameState2.addDialogWithDelay(130, gem,
                                    "\u4f60\u786e\u5b9a\u8981\u5206\u79bb"
                                            + Item.gemNames[gem]
                                            + "\u5417?",
                                    1, ActionPanel.craftSlots[0].itemId);
                        }
                        return;
                    }
                    // Every item type except 5 and 6 goes through the checks and command below.
                    if (itemType != 5 && itemType != 6) {
                        Item first = ActionPanel.craftSlots[0];
                        // equipment is true only for a filled first slot whose type lies in
                        // 26..83.
                        boolean equipment = first != null && first.type >= 26 && first.type <= 83;
                        // Type 11 on equipment whose high byte of attributes[13] is 6 or more,
                        // such as 0x0600, asks through dialog 1130 and posts nothing here.
                        if (itemType == 11 && equipment && first.attributes[13] >> 8 >= 6) {
                            GameState2.addDialog(1130, 1,
                                    "\u88c5\u5907\u7cbe\u7ec3\u81f37\u7ea7\u4ee5\u4e0a\uff08\u5305\u62ec7\u7ea7\uff09\uff0c\u5931\u8d25\u53ef\u80fd\u4f1a\u5bfc\u81f4\u88c5\u5907\u5b8c\u5168\u635f\u6bc1\uff0c\u8981\u7ee7\u7eed\u5417\uff1f",
                                    1);
                            return;
                        }
                        // Type 1 on equipment whose low byte of attributes[0] is below 3 asks
                        // through dialog 3130 first.
                        if (itemType == 1 && equipment && (first.attributes[0] & 0xff) < 3) {
                            GameState2.addDialog(3130, 1,
                                    "\u6253\u5b54\u540e\u8be5\u88c5\u5907\u5c06\u4f1a\u4e0e\u89d2\u8272\u7ed1\u5b9a\uff0c\u8981\u7ee7\u7eed\u5417\uff1f",
                                    1);
                            return;
                        }
                        // Types 15, 16 and 17 on equipment each stop at their own dialog (4130,
                        // 5130, 8130). Without equipment they fall through to the plain command.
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
                        // craftSlots[0..4] with 0 for an empty slot, and cmd[6..11] stay 0.
                        int[] cmd = new int[12];
                        cmd[0] = itemType;
                        for (int i = 0; i < 5; i++) {
                            if (ActionPanel.craftSlots[i] == null) {
                                cmd[1 + i] = 0;
                            } else {
                                cmd[1 + i] = ActionPanel.craftSlots[i].itemId;
                            }
                        }
                        // For type 2 with a filled sixth slot, the first -1 in cmd[1..11] is
                        // replaced with that slot's id, and the search stops there.
                        if (itemType == 2 && ActionPanel.craftSlots[5] != null) {
                            for (int i = 1; i < cmd.length; i++) {
                                if (cmd[i] == -1) {
                                    cmd[i] = ActionPanel.craftSlots[5].itemId;
                                    break;
                                }
                            }
                        }
                        // Event 130 carries the command. The parent's touchState and listIndex and
                        // the slots are then reset so the next craft starts empty.
                        GameState2.postEvent(cmd, 130);
                        state.parent.touchState = 0;
                        state.parent.listIndex = 0;
                        ActionPanel.craftSlots = new Item[6];
                        pop();
                        return;
                    }
                    // Types 5 and 6 post only when slot 0 holds equipment. Otherwise nothing is
                    // posted, but the reset and pop below still run.
                    if (ActionPanel.craftSlots[0] != null
                            && ActionPanel.craftSlots[0].type >= 26 && ActionPanel.craftSlots[0].type <= 83) {
                        byte type = ActionPanel.craftSlots[0].type;
                        // Equipment of types 26, 34, 42 or 50 whose second byte of attributes[0]
                        // equals 50 first opens choice menu 252 instead of posting.
                        if ((type == 26 || type == 34 || type == 42 || type == 50)
                                && ((ActionPanel.craftSlots[0].attributes[0] >> 8) & 0xFF) == 50) {
                            // The type picks menu 252's variant: 26 → 1, 34 → 2, 42 → 3, 50 → 4.
                            // Type 42 therefore opens the third pair of options.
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
                            if (ActionPanel.craftSlots[i] == null) {
                                cmd[1 + i] = 0;
                            } else {
                                cmd[1 + i] = ActionPanel.craftSlots[i].itemId;
                            }
                        }
                        // Otherwise the same 12-int layout as above goes out with event 130.
                        GameState2.postEvent(cmd, 130);
                    }
                    state.parent.touchState = 0;
                    state.parent.listIndex = 0;
                    ActionPanel.craftSlots = new Item[6];
                    pop();
                    return;
                }
                if (opcode == 262) {
                    int[] cmd = new int[12];
                    cmd[0] = itemType;
                    for (int i = 0; i < 5; i++) {
                        if (ActionPanel.craftSlots[i] == null) {
                            cmd[1 + i] = 0;
                        } else {
                            cmd[1 + i] = ActionPanel.craftSlots[i].itemId;
                        }
                    }
                    // Same layout as the 215 command, but cmd[2] is forced to 1, so the id of
                    // craftSlots[1] is never sent here.
                    cmd[2] = 1;
                    GameState2.postEvent(cmd, 130);
                    state.parent.touchState = 0;
                    state.parent.listIndex = 0;
                    ActionPanel.craftSlots = new Item[6];
                    pop();
                }
                break;
            }
            case 217: {
                // Rows of menu 216 map directly to gem indexes, so row 2 asks about
                // Item.gemNames[2]. Dialog 130 again carries the id of slot 0.
                GameState2.addDialogWithDelay(130, state.selectedIndex,
                        "\u4f60\u786e\u5b9a\u8981\u5206\u79bb "
                                + Item.gemNames[state.selectedIndex]
                                + "\u5b9d\u77f3 \u5417?", 1,
                        ActionPanel.craftSlots[0].itemId);
                // The crafting screen sits two levels up, so its listIndex is reset there before
                // both menus pop.
                state.parent.parent.listIndex = 0;
                ActionPanel.craftSlots = new Item[6];
                pop();
                pop();
                break;
            }
            case 218: {
                if (ActionPanel.craftSlots[0] != null) {
                    // Ids are gathered for all six slots, but only the first five go into event
                    // 137, after the 1-based stat row. Row 3 sends {3, id0, ..., id4}.
                    int[] cmd = new int[ActionPanel.craftSlots.length];
                    for (int i = 0; i < ActionPanel.craftSlots.length; i++) {
                        if (ActionPanel.craftSlots[i] == null) {
                            cmd[i] = 0;
                        } else if (ActionPanel.craftSlots[i].type == 23) {
                            cmd[i] = -ActionPanel.craftSlots[i].itemId;
                        } else {
                            cmd[i] = ActionPanel.craftSlots[i].itemId;
                        }
                    }
                    GameState2.postEvent(new int[] {
                            state.selectedIndex + 1, cmd[0], cmd[1], cmd[2],
                            cmd[3], cmd[4]}, 137);
                }
                // The reset and the two pops run even when slot 0 was empty and nothing was
                // posted.
                state.parent.parent.listIndex = 0;
                ActionPanel.craftSlots = new Item[6];
                pop();
                pop();
                break;
            }
            case 220: {
                // The pet is read from lockObject before the pops. If pet menu 44 is on top after
                // the first pop, it is closed as well.
                Item pet = (Item) ActionPanel.lockObject;
                pop();
                if (ActionPanel.current.action == 44) {
                    pop();
                }
                // Event 120 goes through postEventAlt as {{petId, row + 1}, ""}. Choosing row 2
                // sends 3.
                GameState2.postEventAlt(
                        new Object[] {new int[] {pet.itemId, state.selectedIndex + 1}, ""},
                        120);
                break;
            }
            case 223: {
                // Jobs outside 0 to 3 return silently.
                byte jobType = GameState2.localRole.job;
                if (jobType < 0 || jobType > 3) {
                    return;
                }
                int jobId = 0;
                // The base is 4, 6, 8 or 10 for job 0 to 3, plus the row. Job 2 with row 1 gives
                // 9, which indexes PetCard.classNames for the dialog text.
                if (jobType == 0) {
                    jobId = 4 + state.selectedIndex;
                } else if (jobType == 1) {
                    jobId = 6 + state.selectedIndex;
                } else if (jobType == 2) {
                    jobId = 8 + state.selectedIndex;
                } else if (jobType == 3) {
                    jobId = 10 + state.selectedIndex;
                }
                // Dialog 153 carries the new job id, and both the choice menu and its parent pop
                // before the answer.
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
                // Code 226 requests event 114 and opens screen 226. Code 241 only repeats the
                // request.
                GameState2.postEvent(null, 114);
                push(null, 226);
                break;
            }
            case 231: {
                Object[] dt = (Object[]) state.data;
                Gift gift = (Gift) dt[2];
                GameState2.postEvent(new int[] { 3, gift.id }, 102);
                pop();
                break;
            }
            case 241: {
                GameState2.postEvent(null, 114);
                break;
            }
            case 242: {
                Object[] dt = (Object[]) state.data;
                int[] args = (int[]) dt[2];
                // Event 115 receives only the first int of the row array.
                GameState2.postEvent(new Integer(args[0]), 115);
                pop();
                break;
            }
            case 243: {
                Object[] dt = (Object[]) state.data;
                Object[] args = (Object[]) dt[2];
                GameState2.postEvent(args[0], 159);
                // The subtitle is set locally right after event 159 is posted, without waiting for
                // a reply.
                GameState2.localRole.subtitle = (String) args[1];
                pop();
                break;
            }
            case 244: {
                Object[] dt = (Object[]) state.data;
                SaveRecord record = (SaveRecord) dt[2];
                // Request 174 asks for the lot's details, and screen 244 opens at once.
                // paintDialog keeps redrawing the frame until lot.items arrives.
                GameState2.gameConnection.sendIfNotPending(record, 174);
                push(record, 244);
                break;
            }
            case 253:
            case 254: {
                Object[] dt = (Object[]) state.data;
                ((Integer) dt[2]).intValue();
                int[] args = new int[12];
                // The base depends on the great-grandparent's selectedIndex, 5 or 6, and opcode
                // 254 adds 7. Index 6 with 254 gives 13. Any other index leaves args[0] at 0.
                if (state.parent.parent.parent.selectedIndex == 5) {
                    args[0] = 5 + (opcode - 253) * 7;
                } else if (state.parent.parent.parent.selectedIndex == 6) {
                    args[0] = 6 + (opcode - 253) * 7;
                }
                // Entries 1 to 5 hold the ids of slots 0 to 4, with 0 for an empty slot, the same
                // layout the craft commands use.
                for (int i = 0; i < 5; i++) {
                    if (ActionPanel.craftSlots[i] == null) {
                        args[1 + i] = 0;
                    } else {
                        args[1 + i] = ActionPanel.craftSlots[i].itemId;
                    }
                }
                // After event 130 the crafting screen two levels up gets listIndex 0, the slots
                // are renewed and both menus pop.
                GameState2.postEvent(args, 130);
                state.parent.parent.listIndex = 0;
                ActionPanel.craftSlots = new Item[6];
                pop();
                pop();
                break;
            }
            case 256: {
                // Unlike case 142, parent 26 here empties shortcutTable completely instead of
                // restoring the default keys.
                if (state.parent.action == 48) {
                    GameState2.skillTable.clear();
                } else if (state.parent.action == 26) {
                    GameState2.shortcutTable.clear();
                } else if (state.parent.action == 52) {
                    ((Hashtable) ((Object[]) state.parent.data)[2]).clear();
                }
                pop();
                break;
            }
            case 257: {
                Object[] obj = (Object[]) state.data;
                ListEntry user = (ListEntry) obj[2];
                // The row (0, 1 or 2) is sent as it is, after the player id.
                GameState2.postEvent(new int[] { user.playerId,
                        state.selectedIndex }, 39);
                pop();
                pop();
                break;
            }
            case 261: {
                Object[] obj = (Object[]) state.data;
                ListEntry user = (ListEntry) obj[2];
                // After event 24 the stack is unwound to the screen with action 14, as in case
                // 119.
                GameState2.postEvent(new Integer(user.playerId), 24);
                while (ActionPanel.current.action != 14) {
                    pop();
                }
                break;
            }
            case 278: {
                // The menu pops first; state still refers to the popped menu, so its data is read
                // afterwards.
                pop();
                Object[] dt = (Object[]) state.data;
                Object[] value = (Object[]) dt[2];
                // Station 3 maps to 0 and station 5 to 1; any other station returns. Event 189 is
                // posted only if slot 0 is filled.
                int type = ((Integer) value[1]).intValue();
                int item_type;
                if (type == 3) {
                    item_type = 0;
                } else if (type == 5) {
                    item_type = 1;
                } else {
                    return;
                }
                if (ActionPanel.craftSlots[0] != null) {
                    GameState2.postEvent(new int[] {
                            ActionPanel.craftSlots[0].itemId, item_type}, 189);
                }
                break;
            }
            case 279: {
                Object[] obj = (Object[]) state.data;
                Envelope envelope = (Envelope) obj[2];
                // Screen 279 receives the payload, not the envelope.
                push(envelope.payload, opcode);
                break;
            }
            case 283:
            case 284:
            case 285:
            case 286:
            case 287: { // 设置装备 安装装备
                Object[] dt = (Object[]) state.data;
                Envelope envelope = (Envelope) dt[2];
                // Opcodes 283 to 287 fill craftSlots[1] to craftSlots[5]. For example, 285 writes
                // craftSlots[3]. Slot 0 is never written here.
                ActionPanel.craftSlots[1 + opcode - 283] = envelope.payload;
                pop();
                break;
            }
            default: {
                Object[] dt = (Object[]) state.data;
                // Any other code, such as 33 or 34 from menu 17, pushes a screen with that action
                // and the row in dt[2], or null when no row exists.
                push((dt != null && dt.length > 2) ? dt[2] : null, opcode);
            }
        }
    }

	public static void buildItemLists(RichTextView view)
	{
		// A null view or one with no items returns early and leaves both lists as they were.
		if (view == null || view.items.isEmpty()) {
			return;
		}

		// Both lists are rebuilt from scratch so that their positions match the view's current
		// items.
		pending.removeAllElements();
		list.removeAllElements();

		for (int index = 0; index < view.items.size(); index++)
		{
			Object[] item;
			// Each item is an Object[] whose [0] is an int[] of metadata: [0] is the kind and [1]
			// a row number.
			int[] metadata = (int[]) (item = (Object[]) view.items.elementAt(index))[0];
			
			// Kind 2 items, the ones handleAction sends to the text editor, go to pending as
			// {index, row}.
			if (metadata[0] == 2)
			{
				pending.addElement(new Object[]{new Integer(index), new Integer(metadata[1])});
			}
			else if (metadata[0] == 17 || metadata[0] == 20)
			{
				// Kinds 17 and 20 go to list. handleAction uses an item's position in list as its
				// flag index in rawData, so the third entry controls rawData[2].
				list.addElement(new Object[]{new Integer(index), new Integer(metadata[1])});
			}
		}
	}

	public static void handleLogin(GameState state)
	{
		// Both the account and the password need at least four characters before any connection
		// work starts.
		if (accountInput.length() < 4 || passwordInput.length() < 4) {
			GameState2.addDialog(-1, 1, "用户名和密码长度至少要四位！", -1);
			return;
		}
		
		// Screen 2 logs in: any open connection is shut down and a new ServerConnection sends
		// request 9 with the two strings.
		if (state.action == 2)
		{
			GameState2.loginForm.stepCount = 0;
			CommandMessage cmd = new CommandMessage();
			cmd.args = new String[]{accountInput, passwordInput};
			
			if (GameState2.connection != null) {
				GameState2.connection.shutdown();
			}
			
			// The connection is built with the command, networkMode, a new LruCache, a Hashtable
			// of capacity 4 and the server URL list.
			GameState2.connection = new ServerConnection(cmd, GameState2.networkMode, new LruCache(), new Hashtable(4), GameState2.serverUrls);
			GameState2.connection.sendIfNotPending(cmd, 9);
		}
		else if (state.action == 6)
		{
			// Screen 6 opened from screen 9 posts event 3 with account, password, nickname and
			// phone over the existing connection.
			if (state.parent.action == 9)
			{
				GameState2.postEvent(new String[]{accountInput, passwordInput, nicknameInput, phoneInput}, 3);
			}
			else
			{
				GameState2.loginForm.stepCount = 0;
				// When firstReceipt is false, a fixed 11-digit literal is used as the number
				// instead of phoneInput.
				String phoneNumber = GameState2.firstReceipt ? phoneInput : "14111111111";
				
				// The number must have 11 characters, begin with 1, and have its first two digits
				// at 12 or more. "13000000000" passes because 13 ≥ 12, while "11000000000" fails.
				// A non-digit start makes parseInt throw.
				if (phoneNumber.length() == 11 && Integer.parseInt(phoneNumber.substring(0, 1), 10) == 1 && Integer.parseInt(phoneNumber.substring(0, 2), 10) >= 12)
				{
					CommandMessage cmd = new CommandMessage();
					cmd.args = new String[]{accountInput, passwordInput, phoneNumber};
					
					if (GameState2.connection != null) {
						GameState2.connection.shutdown();
					}
					
					GameState2.connection = new ServerConnection(cmd, GameState2.networkMode, new LruCache(), new Hashtable(4), GameState2.serverUrls);
					// Registration uses request 10 on a new connection, the same way login uses
					// request 9.
					GameState2.connection.sendIfNotPending(cmd, 10);
				}
				else
				{
					GameState2.addDialog(-1, 1, "请输入正确的手机号码！", -1);
				}
			}
		}
	}

	public static void handleAction(RichTextView view)
	{
		// With no items, pendingKey falls back to defaultKey and nothing else happens.
		if (view.items.isEmpty())
		{
			GameState2.pendingKey = GameState2.defaultKey;
			return;
		}
		
		Object[] item;
		// The focused item's metadata holds the kind at [0], the row at [1] and the link offset at
		// [2].
		int[] metadata = (int[]) (item = (Object[]) view.items.elementAt(view.focusIndex))[0];
		
		// The action runs only when the view's selection is still on that link's row and offset;
		// otherwise the press is ignored.
		if (view.selectedIndex != metadata[1] || view.linkOffset != metadata[2]) {
			return;
		}
		
		if (metadata[0] == 0 || metadata[0] == 18)
		{
			int itemId = ((Integer) item[1]).intValue();
			// Id -24 stands for the item in lockObject; any other id is looked up with
			// Item.getById before view screen 78 opens.
			Item targetItem = itemId == -24 ? (Item) lockObject : Item.getById(itemId);
			push(targetItem, 78);
		}
		else if (metadata[0] == 1)
		{
			try
			{
				String url = (String) item[1];
				// platformRequest gets the link with the login name and Tribe.version appended as
				// query values. Any exception is swallowed.
				GameState2.midlet.platformRequest(url + "/?username=" + Role.loginName + "&version=" + Tribe.version);
			}
			catch (Exception e)
			{
			}
		}
		else if (metadata[0] == 5)
		{
			// Kind 5 opens screen 122 with the current screen's data.
			push(current.data, 122);
		}
		else if (metadata[0] == 2)
		{
			InputForm.showEditor(view.focusIndex, inputForm);
		}
		else if (metadata[0] == 7)
		{
			// Kind 7 links carry {Integer id, String name}, and a new ListEntry becomes
			// selectedPlayer.
			Object[] roleData = (Object[]) item[1];
			ListEntry entry = new ListEntry(((Integer) roleData[0]).intValue());
			entry.name = (String) roleData[1];
			selectedPlayer = entry;
			
			// Only on chat screen 27 does anything open: channel 5 stores the player as the
			// screen's data and pushes 15; other channels push 83.
			if (current.action == 27)
			{
				if (chatChannel == 5)
				{
					current.data = selectedPlayer;
					push(selectedPlayer, 15);
				}
				else
				{
					push(selectedPlayer, 83);
				}
			}
		}
		else if (metadata[0] == 17 || metadata[0] == 20)
		{
			int selectedId = -1;
			
			// The focused item's position within list, as built by buildItemLists, is used as its
			// slot in rawData.
			for (int i = 0; i < list.size(); i++)
			{
				Object[] listEntry;
				int entryId = ((Integer) (listEntry = (Object[]) list.elementAt(i))[0]).intValue();
				
				if (view.focusIndex == entryId)
				{
					selectedId = i;
					break;
				}
			}
			
			// An item missing from list, or one whose position is beyond rawData, shows an error
			// dialog and changes nothing.
			if (selectedId == -1 || selectedId > rawData.length - 1)
			{
				GameState2.addDialog(-1, 1, "选项出错！", -1);
				return;
			}
			
			// All flags are cleared before one is set, so these options act as a single choice.
			for (int i = 0; i < rawData.length; i++) {
				rawData[i] = 0;
			}
			
			rawData[selectedId] = 1;
			// touchState 2 makes paintDialog rebuild the text so the new flags show.
			current.touchState = 2;
		}
		else if (metadata[0] == 4)
		{
			// Kind 4 links carry a position {mapId, x, y} and start a walk there.
			GameState2.npcSearchPending = true;
			int[] position = (int[]) item[1];
			
			// A running follow is stopped first with event 66 so it does not fight the new path.
			if (Role.localPlayerState.selected)
			{
				Role.localPlayerState.selected = false;
				GameState2.postEventAlt(null, 66);
			}
			
			if (GameState2.mapView.mapId != position[0])
			{
				// Another map: find the entry whose cellTargetMaps value equals the target map id and
				// walk to its cell. The full position is kept in pendingWarp for the later warp.
				int length = GameState2.mapView.cellIds.length;
				
				// The map's cells are scanned for one whose target map is position[0]; the first
				// match is used and the loop breaks.
				for (int i = 0; i < length; i++)
				{
					if (GameState2.mapView.cellTargetMaps[i] == position[0])
					{
						int cellId = GameState2.mapView.cellIds[i];
						
						// An unwalkable cell is swapped for PathFinder.nextStepFrom before the
						// path is searched.
						if (!PathFinder.isWalkableIndex(cellId)) {
							cellId = PathFinder.nextStepFrom(cellId);
						}
						
						PathFinder.goalCell = (short) cellId;
						PathFinder.findPathToCell(Role.localPlayerState.tileIndex, cellId, Role.localPlayerState.path);
						
						// All three values of the position go into pendingWarp for use once the
						// walk ends.
						for (int j = 0; j < 3; j++) {
							GameMap.pendingWarp[j] = position[j];
						}
						
						break;
					}
					
					// The message appears only when the last entry is reached without a match. An
					// empty cell list shows nothing.
					if (i == length - 1) {
						GameState2.addDialog(-1, 1, "目标太远，请自己行走！", -1);
					}
				}
			}
			else
			{
				// pendingWarp[0] = 0 marks a walk on the current map.
				GameMap.pendingWarp[0] = 0;
				int x = position[1];
				int y = position[2];
				// The cell index is (y + 1) * width + x; with width 40, x 5 and y 2 that is 125.
				int cellId = (y + 1) * GameState2.mapView.width + x;
				
				if (!PathFinder.isWalkableIndex(cellId)) {
					cellId = PathFinder.nextStepFrom(cellId);
				}
				
				PathFinder.goalCell = (short) cellId;
				PathFinder.findPathToCell(Role.localPlayerState.tileIndex, cellId, Role.localPlayerState.path);
			}
			
			// Screen 14 opens and its parent is cut, so going back from it does not return to the
			// dialog.
			push(null, 14);
			current.parent = null;
		}
		else if (metadata[0] == 3)
		{
			String command = (String) item[1];
			
			if (GameState2.numericInput)
			{
				// In numeric mode the first character 1 to 6 maps to a digit key. Any other
				// command compares the whole string with four fixed texts, giving -6, -7 or 0, and
				// the method returns.
				GameState2.pendingKey = command.substring(0, 1).equals("1") ? Canvas.KEY_NUM1 : (command.substring(0, 1).equals("2") ? Canvas.KEY_NUM2 : (command.substring(0, 1).equals("3") ? Canvas.KEY_NUM3 : (command.substring(0, 1).equals("4") ? Canvas.KEY_NUM4 : (command.substring(0, 1).equals("5") ? Canvas.KEY_NUM5 : (command.substring(0, 1).equals("6") ? Canvas.KEY_NUM6 : ((command.equals("是") || command.equals("确定")) ? -6 : ((command.equals("否") || command.equals("返回")) ? -7 : 0)))))));
				return;
			}
			
			int keyCode = 0;
			
			if (command.substring(0, 1).equals("1")) {
				keyCode = Canvas.KEY_NUM1;
			} else if (command.substring(0, 1).equals("2")) {
				keyCode = Canvas.KEY_NUM2;
			} else if (command.substring(0, 1).equals("3")) {
				keyCode = Canvas.KEY_NUM3;
			} else if (command.substring(0, 1).equals("4")) {
				keyCode = Canvas.KEY_NUM4;
			} else if (command.substring(0, 1).equals("5")) {
				keyCode = Canvas.KEY_NUM5;
			} else if (command.substring(0, 1).equals("6")) {
				keyCode = Canvas.KEY_NUM6;
			}
			
			// keyCode is 0 when the command does not start with 1..6, so pendingKey is left
			// unchanged.
			if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM6) {
				GameState2.pendingKey = keyCode;
			}
			
			// The back command only pops, after any digit key has been recorded.
			if (command.equals("返回"))
			{
				pop();
				return;
			}
			
			// The other commands are handled by the screen that showed the dialog.
			switch (current.action)
			{
				// The login screen runs handleLogin for one command and opens registration screen
				// 6 for the other, after resetting the cursor.
				case 2:
					if (command.equals("游戏登陆"))
					{
						handleLogin(current);
						return;
					}
					else if (command.equals("账号注册"))
					{
						view.resetCursor();
						push(null, 6);
						return;
					}
					break;
					
				case 108:
					// On screen 108 dialogTitle holds the amount. An empty field shows a dialog; a
					// non-numeric one makes parseInt throw.
					if (!dialogTitle.equals(""))
					{
						// The gift is a kind 1 mail with an empty Item payload. An amount of 0 is
						// refused with a dialog.
						Mail gift = new Mail();
						gift.receiverId = ((ListEntry) current.data).playerId;
						gift.kind = 1;
						gift.item = new Envelope();
						gift.item.payload = new Item();
						gift.amount = Integer.parseInt(dialogTitle);
						
						if (gift.amount == 0)
						{
							GameState2.addDialog(-1, 1, "赠送金额不能为0！", -1);
							return;
						}
						
						// After requestAdd the dialog and the menu below it pop, and the menu text
						// is cleared.
						gift.requestAdd();
						pop();
						pop();
						clearMenuText();
					}
					else
					{
						GameState2.addDialog(-1, 1, "请填写赠送金额！", -1);
					}
					break;
					
				case 109:
					if (!itemTag.equals(""))
					{
						// parseSelectedItem returns null for items that may not be traded, and a
						// dialog is shown instead.
						int[] parsedItem = parseSelectedItem();
						
						if (parsedItem == null)
						{
							GameState2.addDialog(-1, 1, "不可以操作该物品", -1);
							return;
						}
						
						int itemId = parsedItem[0];
						int quantity = parsedItem[1];
						Mail payment = new Mail();
						Object paymentData = null;
						
						// Id -24 sends the item in lockObject as a kind 4 mail with quantity 1;
						// other ids send a kind 2 mail with the item looked up by id.
						if (itemId == -24)
						{
							quantity = 1;
							paymentData = lockObject;
							payment.kind = 4;
						}
						else
						{
							paymentData = Item.getById(itemId);
							payment.kind = 2;
						}
						
						ListEntry recipient = (ListEntry) current.data;
						payment.name = mailTitle;
						payment.receiverId = recipient.playerId;
						payment.item = new Envelope();
						payment.item.payload = (Item) paymentData;
						payment.item.count = (byte) quantity;
						
						// dialogText is parsed only when it is non-empty. The zero check below
						// runs either way.
						if (dialogText != null && !dialogText.equals(""))
						{
							payment.amount = Integer.parseInt(dialogText);
						}
						
						if (payment.amount == 0)
						{
							GameState2.addDialog(-1, 1, "付款金额不能为0！", -1);
							return;
						}
						
						payment.requestAdd();
						pop();
						pop();
						clearMenuText();
					}
					else
					{
						GameState2.addDialog(-1, 1, "请先选择交易物品！", -1);
					}
					break;
					
				case 110:
					if (!mailBody.equals(""))
					{
						// A letter is a kind 3 mail with an empty Item payload and mailBody as its
						// note.
						Mail letter = new Mail();
						letter.receiverId = ((ListEntry) current.data).playerId;
						letter.kind = 3;
						letter.item = new Envelope();
						letter.item.payload = new Item();
						letter.note = mailBody;
						letter.requestAdd();
						pop();
						pop();
						clearMenuText();
					}
					else
					{
						GameState2.addDialog(-1, 1, "请书写信件！", -1);
					}
					break;
					
				case 113:
					// On screen 113 every command other than back sets state 3 on the mail,
					// requests its deletion and pops.
					Mail mail = (Mail) current.data;
					mail.state = 3;
					mail.requestDelete();
					pop();
					clearMenuText();
					return;
					
				case 114:
					Mail receivedMail = (Mail) current.data;
					
					// For these two commands the mail gets state 1 and is then accepted, either
					// directly or through a dialog.
					if (command.equals("接受") || command.equals("删除"))
					{
						receivedMail.state = 1;
						
						// Type-22 payloads and mails asking the receiver to pay need a
						// confirmation first. The response is sent from that dialog through
						// confirmingMail, not here.
						if (receivedMail.item.payload.type == 22)
						{
							GameState2.addDialog(51, -1, new String(receivedMail.item.payload.attributes) + "您确认要接受吗？", 1);
							GameState2.confirmingMail = receivedMail;
						}
						else if (receivedMail.kind == 2 && receivedMail.amount > 0)
						{
							GameState2.addDialog(51, -1, "此邮件需要向对方支付:" + receivedMail.amount + "金钱,您确认要接受吗？", 1);
							GameState2.confirmingMail = receivedMail;
						}
						else
						{
							receivedMail.requestDelete();
						}
					}
					else if (command.equals("拒绝"))
					{
						// Rejecting sets state 2 and requests deletion at once.
						receivedMail.state = 2;
						receivedMail.requestDelete();
					}
					
					// The dialog pops for every command. For the reply command a ListEntry built
					// from the mail's partnerId and name opens mail menu 88.
					pop();
					
					if (command.equals("回复"))
					{
						ListEntry sender = new ListEntry(receivedMail.partnerId);
						sender.name = receivedMail.name;
						push(sender, 88);
					}
					
					clearMenuText();
					return;
					
				case 227:
					if (command.equals("搜索"))
					{
						byte typeFilter = -1;
						byte itemId = 0;
						
						// The last flag set wins; with flags at 2 and 5 the filter becomes 5.
						for (int i = 0; i < rawData.length; i++)
						{
							if (rawData[i] == 1) {
								typeFilter = (byte) i;
							}
						}
						
						// Either a type or a name is required. With neither, a dialog is shown and
						// nothing is sent.
						if (typeFilter == -1 && (itemDesc == null || itemDesc.equals("")))
						{
							GameState2.addDialog(-1, 1, "类型和物品名字必须有一项不为空！", -1);
							return;
						}
						
						if (typeFilter == -1) {
							typeFilter = 0;
						}
						
						// The level field is parsed as a byte, so a value above 127 makes
						// Byte.parseByte throw.
						if (itemName != null && !itemName.equals("")) {
							itemId = Byte.parseByte(itemName);
						}
						
						byte[] filter = new byte[]{typeFilter, itemId};
						// The filter is kept in lockObject so that the paging codes 81 and 82 can
						// repost it with event 173 on screen 248.
						lockObject = new Object[]{filter, itemDesc};
						SaveRecord.sharedList.removeAllElements();
						GameState2.postEvent(lockObject, 173);
						push(null, 245);
					}
					else if (command.equals("已拍卖"))
					{
						// The other command clears SaveRecord.sharedQueue, posts event 172 and
						// opens screen 246.
						SaveRecord.sharedQueue.removeAllElements();
						GameState2.postEvent(null, 172);
						push(null, 246);
					}
					return;
					
				case 228:
					if (command.equals("开始拍卖"))
					{
						int itemId = 0;
						int quantity = 0;
						
						// Item, starting price, buy-now price and duration are checked in that
						// order; the first one missing shows its dialog and returns.
						if (itemTag.equals(""))
						{
							GameState2.addDialog(-1, 1, "你还没有提交拍卖物品！", -1);
							return;
						}
						
						int[] parsedItem;
						
						if ((parsedItem = parseSelectedItem()) == null)
						{
							GameState2.addDialog(-1, 1, "不可以拍卖该物品", -1);
							return;
						}
						
						itemId = parsedItem[0];
						quantity = parsedItem[1];
						
						if (dialogText == null || dialogText.equals(""))
						{
							GameState2.addDialog(-1, 1, "你还没有填写起拍价！", -1);
							return;
						}
						
						if (dialogTitle == null || dialogTitle.equals(""))
						{
							GameState2.addDialog(-1, 1, "你还没有填写一口价！", -1);
							return;
						}
						
						byte auctionIndex = -1;
						int timeId = 0;
						
						for (int i = 0; i < rawData.length; i++)
						{
							if (rawData[i] == 1) {
								auctionIndex = (byte) i;
							}
						}
						
						if (auctionIndex == -1)
						{
							GameState2.addDialog(-1, 1, "你还没有选择拍卖时间！", -1);
							return;
						}
						
						// The duration is the hour value that paintDialog put into itemIds, so
						// flag 1 gives 12.
						timeId = itemIds[auctionIndex];
						int startPrice = Integer.parseInt(dialogText);
						int buyNowPrice = Integer.parseInt(dialogTitle);
						int[] auctionData = new int[]{itemId, quantity, startPrice, buyNowPrice, timeId};
						GameState2.postEvent(auctionData, 175);
						clearItemText();
						clearMenuText();
						// After event 175 the item and menu text are cleared, and touchState 2
						// rebuilds the dialog with the empty fields.
						current.touchState = 2;
					}
					return;
					
				case 244:
					SaveRecord saveRecord = (SaveRecord) current.data;
					
					// On the lot screen, refresh sends request 174 again with the same record.
					if (command.equals("刷新"))
					{
						GameState2.gameConnection.sendIfNotPending(saveRecord, 174);
					}
					else if (command.equals("竞拍"))
					{
						if (valueInput.equals(""))
						{
							GameState2.addDialog(-1, 1, "你还没有输入竞拍价！", -1);
							return;
						}
						
						int price = 0;
						
						// A bid below the current price values[0] is refused, and the field is
						// refilled with the lowest accepted bid: current price 500 gives 501.
						if ((price = Integer.parseInt(valueInput)) < saveRecord.values[0])
						{
							GameState2.addDialog(-1, 1, "你竞标的价格低于当前价！", -1);
							valueInput = String.valueOf(saveRecord.values[0] + 1);
							return;
						}
						
						saveRecord.values[2] = price;
						GameState2.gameConnection.sendIfNotPending(saveRecord, 176);
					}
					else if (command.equals("一口价"))
					{
						// Buy-now copies the buy-now price values[1] into values[2] and sends
						// request 176, the same request a bid uses.
						saveRecord.values[2] = saveRecord.values[1];
						GameState2.gameConnection.sendIfNotPending(saveRecord, 176);
					}
					else if (command.equals("取消"))
					{
						// Cancel sends -1 as the bid, pops two screens, drops the record from
						// sharedQueue and resets the new top's touchState.
						saveRecord.values[2] = -1;
						GameState2.gameConnection.sendIfNotPending(saveRecord, 176);
						pop();
						pop();
						SaveRecord.sharedQueue.removeElement(saveRecord);
						current.touchState = 0;
						return;
					}
					break;
					
				case 224:
					// A quiz answer link keeps its digit key, which answers (paintDialog).
					break;
					
				// On any other screen the command is treated as the confirm key -6.
				default:
					GameState2.pendingKey = -6;
			}
		}
	}

	// The selection text has the form "物品<id>数量<count>" followed by one closing character.
	public static int[] parseSelectedItem()
	{
		// Both markers must be present; otherwise null is returned.
		int itemIndex = itemTag.indexOf("物品");
		int countIndex = itemTag.indexOf("数量");
		
		if (itemIndex < 0) {
			return null;
		}
		
		if (countIndex < 0) {
			return null;
		}
		
		// Each marker is two characters long, so the numbers start two past its index. For
		// "物品12数量3>" the id is 12 and the quantity 3, with the closing character dropped.
		int itemId = Integer.parseInt(itemTag.substring(itemIndex + 2, countIndex));
		int quantity = Integer.parseInt(itemTag.substring(countIndex + 2, itemTag.length() - 1));
		
		// Ids of 0 or less, such as -24 for lockObject, skip the item checks.
		if (itemId > 0)
		{
			Item item = Item.getById(itemId);
			
			// Type 18 items are always refused.
			if (item.type == 18) {
				return null;
			}
			
			// Equipment types 26 to 83 are refused when the bindStates text chosen by the low byte
			// of attributes[0] equals the fixed literal.
			if (item.type >= 26 && item.type <= 83 && Item.bindStates[item.attributes[0] & 255].equals("已绑定")) {
				return null;
			}
		}
		
		return new int[]{itemId, quantity};
	}

	// Maps the code to a screen; for the listed screens, requests the matching category and opens it.
	public static void openCategoryScreen(Object data, int code)
	{
		int screenId;
		
		// Any code outside the listed screens does nothing.
		switch (screenId = GameDraw.absolute(code))
		{
			case 134:
			case 135:
			case 136:
			case 137:
			case 138:
			case 139:
			case 140:
			case 141:
			case 234:
			case 235:
			case 236:
			case 237:
			case 238:
			{
				// Codes 139 to 141 keep category 0.
				int category = 0;
				
				switch (screenId)
				{
					case 134:
						category = 1;
						break;
					case 135:
						category = 9;
						break;
					case 136:
						category = 3;
						break;
					case 137:
						category = 15;
						break;
					case 138:
						category = 16;
						break;
					case 234:
					case 235:
					case 236:
					case 237:
					case 238:
						// Codes 234 to 238 give categories 10 to 14; 236 gives 12.
						category = 10 + screenId - 234;
						break;
					default:
						break;
				}
				
				// nameList is emptied before event 99 asks for the category, and the screen is
				// pushed under its own code.
				GameState2.nameList.removeAllElements();
				GameState2.postEvent(new Integer(category), 99);
				push(data, screenId);
				break;
			}
			default:
				break;
		}
	}


    /**
     * On the first tick builds the option texts and action codes for the current screen;
     * on later ticks handles key input and draws the chosen menu.
     */
    public static void drawMenu(Graphics g, GameState lg) {
        // active is cleared on every tick of the menu.
        lg.active = false;
        // State 0 builds the labels and codes once; state 1 handles keys and draws on each later
        // tick.
        switch (lg.touchState) {
            case 0:
                String[] labels = null;
                int[] commands = null;
                switch (lg.action) {
                    case 12: // 选择人物
                        // A null data means there is no role yet, so the only entry creates one.
                        if (lg.data == null) {
                            labels = new String[]{"1.创建角色"};
                            commands = new int[]{13};
                        } else {
                            labels = new String[]{"1.进入游戏", "2.删除人物"};
                            commands = new int[2];
                            commands[0] = 37;
                            commands[1] = 38;
                        }
                        break;
                    case 17: // 角色菜单
                        labels = new String[]{"1.属性", "2.包裹", "3.道具", "4.宠物", "5.技能", "6.锁定", "7.解锁", "8.密码"};
                        commands = new int[]{33, 34, 264, 43, 48, 35, 36, 10};
                        // An empty warehouse disables the fourth entry, code 43.
                        if (Item.warehouse.isEmpty())
                            commands[3] = -commands[3];
                        break;
                    case 15:
                        {
                            // Entries are gathered as {label, code} pairs and then numbered from 1
                            // in the loop below.
                            Vector items = new Vector();
                            // The record entry is added only when chatChannel is exactly 5 and
                            // nextPage is not negative. Its label depends on whether lg.data is
                            // null.
                            if (chatChannel == 5 && GameState2.nextPage >= 0)
                                items.addElement(new Object[]{lg.data == null ? "聊天记录" : "刷新记录", new Integer(81)});
                            if (lg.data != null) {
                                // selectedPlayer is assigned as a side effect of building this menu.
                                selectedPlayer = (ListEntry) lg.data;
                                items.addElement(new Object[]{selectedPlayer.name, new Integer(83)});
                            }
                            labels = new String[items.size()];
                            commands = new int[items.size()];
                            for (int i = 0; i < items.size(); i++) {
                                Object[] item = (Object[]) items.elementAt(i);
                                labels[i] = (i + 1) + "." + item[0];
                                commands[i] = ((Integer) item[1]).intValue();
                            }
                            items.removeAllElements();
                        }
                        break;
                    case 105:
                        labels = new String[]{"1.查看", "2.密语", "3.商店", "4.决斗", "5.组队", "6.招募", "7.举报", "8.交友", "9.屏蔽"};
                        commands = new int[]{84, 91, 85, 260, 86, 87, 107, 89, 90};
                        break;
                    case 116:
                        {
                            labels = new String[]{"1.查看", "2.商店", "3.密语", "4.组队", "5.邮寄", "6.密友", "7.绝交", "8.传送"};
                            commands = new int[]{84, 85, 91, 86, 88, 117, 118, 119};
                            ListEntry partner = (ListEntry) lg.data;
                            // Unless nameKnown is 89, the first two entries (codes 84 and 85) are
                            // disabled.
                            if (partner.nameKnown != 89) {
                                commands[0] = -commands[0];
                                commands[1] = -commands[1];
                            }
                        }
                        break;
                    case 133: // 公会
                        lg.buttonLabels[0] = "公会管理";
                        {
                            Vector items = new Vector();
                            // The entries offered depend on guildPost: 1 gets seven, 2 and 3 get
                            // three each, 4 gets one and any other value gets none.
                            if (Role.guildPost == 1) {
                                items.addElement(new Object[]{"任副会长", new Integer(143), new Integer(2)});
                                items.addElement(new Object[]{"任命长老", new Integer(144), new Integer(3)});
                                items.addElement(new Object[]{"任命执事", new Integer(145), new Integer(4)});
                                items.addElement(new Object[]{"任命勇士", new Integer(146), new Integer(5)});
                                items.addElement(new Object[]{"罢免职务", new Integer(147), new Integer(6)});
                                items.addElement(new Object[]{"踢出公会", new Integer(148), new Integer(7)});
                                items.addElement(new Object[]{"禅让会长", new Integer(149), new Integer(1)});
                            } else if (Role.guildPost == 2) {
                                items.addElement(new Object[]{"任命执事", new Integer(145), new Integer(4)});
                                items.addElement(new Object[]{"罢免职务", new Integer(147), new Integer(6)});
                                items.addElement(new Object[]{"踢出公会", new Integer(148), new Integer(7)});
                            } else if (Role.guildPost == 3) {
                                items.addElement(new Object[]{"任命勇士", new Integer(146), new Integer(5)});
                                items.addElement(new Object[]{"罢免职务", new Integer(147), new Integer(6)});
                                items.addElement(new Object[]{"踢出公会", new Integer(148), new Integer(7)});
                            } else if (Role.guildPost == 4)
                                items.addElement(new Object[]{"踢出公会", new Integer(148), new Integer(7)});

                            // With no entries a message is shown and the menu pops at once.
                            if (items.size() == 0) {
                                GameState2.messageBar.addLine("您无足够权力管理该成员！", 0xff0000);
                                pop();
                                break;
                            }

                            labels = new String[items.size()];
                            // commands is twice as long as labels. The second half holds the rank
                            // for each entry, which cases 143 to 149 read back.
                            commands = new int[labels.length * 2];
                            for (int i = 0; i < items.size(); i++) {
                                Object[] item = (Object[]) items.elementAt(i);
                                labels[i] = (i + 1) + "." + item[0];
                                commands[i] = ((Integer) item[1]).intValue();
                                commands[i + items.size()] = ((Integer) item[2]).intValue();
                            }

                            items.removeAllElements();
                        }
                        break;
                    case 187: // 商店
                        labels = new String[]{"1.购买", "2.查看", "3.刷新"};
                        commands = new int[]{198, 78, 104};
                        break;
                    case 188:
                        {
                            Envelope item = (Envelope) lg.data;
                            // When the parent is screen 85, the only option is view.
                            if (lg.parent.action == 85) {
                                labels = new String[]{"1.查看"};
                                commands = new int[]{78};
                            } else if (item.payload.type >= 26 && item.payload.type <= 77
                                    || item.payload.type >= 81 && item.payload.type <= 83) {
                                // Equipment types 26..77 and pet gear 81..83 also get the compare
                                // entry 181.
                                labels = new String[]{"1.出售", "2.查看", "3.对比"};
                                commands = new int[]{77, 78, 181};
                            } else {
                                labels = new String[]{"1.出售", "2.查看"};
                                commands = new int[]{77, 78};
                            }
                        }
                        break;
                    case 189:
                        labels = new String[]{"1.存入", "2.查看"};
                        commands = new int[]{192, 78};
                        break;
                    case 180:
                    case 221: // 角色背包
                        // activeList chooses the option set: 1, 2, 3, or any other value.
                        if (lg.activeList == 1) {
                            labels = new String[]{"1.使用", "2.查看", "3.丢弃"};
                            commands = new int[]{64, 78, 63};
                        } else if (lg.activeList == 2) {
                            labels = new String[]{"1.装备", "2.查看", "3.对比", "4.丢弃"};
                            commands = new int[]{65, 78, 181, 63};
                        } else if (lg.activeList == 3) {
                            labels = new String[]{"1.卸载", "2.查看"};
                            commands = new int[]{66, 78};
                            Envelope item;
                            // A worn item of type 79 has its unload entry disabled.
                            if ((item = (Envelope) lg.data) != null && item.payload.type == 79)
                                commands[0] = -commands[0];
                        } else {
                            labels = new String[]{"1.查看", "2.丢弃"};
                            commands = new int[]{78, 63};
                        }
                        break;
                    case 124:
                        labels = new String[]{"1.清空所有", "2.合成单个", "3.合成所有", "4.查看物品"};
                        commands = new int[]{214, 215, 262, 78};
                        break;
                    case 275:
                        {
                            // Each label is numbered with menu.size() + 1 at the moment it is
                            // added, so numbers follow the order of insertion.
                            Vector menu = new Vector();
                            menu.addElement(new Object[]{(menu.size() + 1) + ".查看", new Integer(78)});
                            menu.addElement(new Object[]{(menu.size() + 1) + ".清除", new Integer(276)});

                            // The original data here is {Envelope, Integer station}.
                            Object[] data = (Object[]) lg.data;
                            Envelope target = (Envelope) data[0];
                            int station = ((Integer) data[1]).intValue();
                            // The recipe entry appears only when the target's payload is the very
                            // object in craftSlots[0] and the station is 3 or 5.
                            if (target.payload == craftSlots[0] && (station == 3 || station == 5))
                                menu.addElement(new Object[]{(menu.size() + 1) + ".配方", new Integer(278)});

                            labels = new String[menu.size()];
                            commands = new int[menu.size()];
                            for (int i = 0; i < menu.size(); i++) {
                                Object[] item = (Object[]) menu.elementAt(i);
                                labels[i] = (String) item[0];
                                commands[i] = ((Integer) item[1]).intValue();
                            }
                        }
                        break;
                    case 274:
                        {
                            Object[] data = (Object[]) lg.data;
                            Envelope target = (Envelope) data[0];
                            int station = ((Integer) data[1]).intValue();
                            String s = "";
                            Vector menu = new Vector();
                            menu.addElement(new Object[]{(menu.size() + 1) + ".清空", new Integer(214)});
                            // The station picks the verb shown on the submit entry; a station not
                            // listed leaves it empty, so the label is just the number and a dot.
                            switch (station) {
                                case 0:
                                case 10:
                                case 18:
                                case 19:
                                    s = "合成";
                                    break;
                                case 1:
                                    s = "打孔";
                                    break;
                                case 2:
                                    s = "镶嵌";
                                    break;
                                case 3:
                                case 4:
                                    s = "改良";
                                    break;
                                case 5:
                                case 6:
                                    s = "升级";
                                    break;
                                case 7:
                                    s = "分离";
                                    break;
                                case 8:
                                case 9:
                                    s = "修理";
                                    break;
                                case 11:
                                    s = "精炼";
                                    break;
                                case 15:
                                    s = "解封";
                                    break;
                                case 16:
                                    s = "洗练";
                                    break;
                                case 17:
                                    s = "分解";
                                    break;
                            }
                            menu.addElement(new Object[]{(menu.size() + 1) + "." + s, new Integer(215)});

                            // The view entry appears only when a target envelope exists.
                            if (target != null)
                                menu.addElement(new Object[]{(menu.size() + 1) + ".查看", new Integer(78)});

                            // Unlike action 275, this only requires craftSlots[0] to be non-null
                            // before offering the recipe entry at station 3 or 5.
                            if (craftSlots[0] != null && (station == 3 || station == 5))
                                menu.addElement(new Object[]{(menu.size() + 1) + ".配方", new Integer(278)});

                            labels = new String[menu.size()];
                            commands = new int[menu.size()];
                            for (int i = 0; i < menu.size(); i++) {
                                Object[] item = (Object[]) menu.elementAt(i);
                                labels[i] = (String) item[0];
                                commands[i] = ((Integer) item[1]).intValue();
                            }
                        }
                        break;
                    case 282:
                        {
                            Vector<Object[]> options = new Vector<Object[]>();
                            Envelope stone = (Envelope) lg.data;

                            // The attribute list starts at 18 + 2 × the low byte of
                            // attributes[17]. A low byte of 3 starts at 24 and reads 24, 27, 30,
                            // 33 and 36.
                            int s1 = 18 + (craftSlots[0].attributes[17] & 0xff) * 2;
                            for (int idx = 0; idx < 5; idx++) {
                                char attrId;
                                // Ids equal to 65535 are skipped. Each shown entry gets code 283
                                // plus its position among the shown ones, so the n-th shown entry
                                // later fills craftSlots[n + 1].
                                if ((attrId = craftSlots[0].attributes[s1 + idx * 3]) != 65535)
                                    options.addElement(new Object[]{(options.size() + 1) + "." + Item.attributeNames[attrId] + "添加" + stone.payload.name, new Integer(283 + options.size())});
                            }

                            labels = new String[options.size()];
                            commands = new int[options.size()];
                            for (int i = 0; i < options.size(); i++) {
                                Object[] item = options.elementAt(i);
                                labels[i] = (String) item[0];
                                commands[i] = ((Integer) item[1]).intValue();
                            }
                        }
                        break;
                    case 182:
                        labels = new String[]{"1.技能描述", "2.托管技能"};
                        commands = new int[]{51, 52};
                        break;
                    case 19: // 社交
                        labels = new String[]{"1.附近", "2.好友", "3.公会", "4.队伍", "5.榜单", "6.黑榜", "7.仇敌"};
                        commands = new int[]{53, 54, 55, 56, 57, 58, 59};
                        // A guildHonourRank of 0 disables the guild entry, and an empty team list
                        // disables the team entry.
                        if (Role.guildHonourRank == 0)
                            commands[2] = -commands[2];
                        if (GameState2.activeRoles.isEmpty())
                            commands[3] = -commands[3];
                        break;
                    case 260: // 决斗
                        labels = new String[]{"1.偷袭", "2.切磋"};
                        commands = new int[]{106, 261};
                        break;
                    case 200:
                        labels = new String[]{"1.查看", "2.学习"};
                        commands = new int[]{51, 201};
                        break;
                    case 39: // 确认技能
                        labels = new String[]{"1.快捷设置", "2.技能描述", "3.连续技能"};
                        commands = new int[]{49, 51, 52};
                        UnitInfo unit;
                        // typeId is checked against the length of Resources.skillModes before indexing
                        // it. Skills of kind 4 get the shortcut entry disabled.
                        if ((unit = (UnitInfo) lg.data) != null && unit.typeId < Resources.skillModes.length && Resources.skillModes[unit.typeId] == 4)
                            commands[0] = -commands[0];
                        break;
                    case 84:
                        labels = new String[]{"1.人物", "2.宠物"};
                        commands = new int[]{115, 103};
                        break;
                    case 61: // 确认道具
                        {
                            Envelope item;
                            // The payload price is used as bits: 0x8000 adds use (64), 0x4000 adds
                            // view (75), and the low byte picks an open or toggle code.
                            int p = (item = (Envelope) lg.data).payload.price;
                            Vector info = new Vector();
                            if ((p & 0x8000) == 0x8000)
                                info.addElement(new String[]{"使用", String.valueOf(64)});
                            if ((p & 0x4000) == 0x4000)
                                info.addElement(new String[]{"查看", String.valueOf(75)});
                            // Low byte 1 to 4 maps to codes 67, 68, 69 and 71. Price 0xC002 gives
                            // use, view and open 68, then the two fixed entries.
                            int type = p & 0x00FF;
                            if (type == 1)
                                info.addElement(new String[]{"打开", String.valueOf(67)});
                            if (type == 2)
                                info.addElement(new String[]{"打开", String.valueOf(68)});
                            if (type == 3)
                                info.addElement(new String[]{"打开", String.valueOf(69)});
                            // For type 4 the label switches on BattleView.f_renew, but the
                            // code is 71 either way.
                            if (type == 4)
                                info.addElement(new String[]{!BattleView.f_renew ? "开启" : "关闭", String.valueOf(71)});
                            // The last two entries appear on every item.
                            info.addElement(new String[]{"说明", String.valueOf(72)});
                            info.addElement(new String[]{"充值", String.valueOf(22)});
                            labels = new String[info.size()];
                            commands = new int[info.size()];
                            for (int i = 0; i < info.size(); i++) {
                                String[] entry = (String[]) info.elementAt(i);
                                labels[i] = (i + 1) + "." + entry[0];
                                commands[i] = Integer.parseInt(entry[1]);
                            }
                            info.removeAllElements();
                        }
                        break;
                    case 205:
                        labels = new String[]{"1.请求结盟", "2.发动战争", "3.向上翻页", "4.向下翻页"};
                        commands = new int[]{207, 208, 82, 81};
                        // Pages are 20 entries apart. With pageStart 40 and nextPage 55, page
                        // up stays enabled while page down is disabled because 60 >= 55.
                        if (GameState2.pageStart - 20 < 0)
                            commands[2] = -commands[2];
                        if (GameState2.pageStart + 20 >= GameState2.nextPage)
                            commands[3] = -commands[3];
                        break;
                    case 129:
                        labels = new String[]{"1.查看", "2.聊天", "3.提升", "4.踢人", "5.传送"};
                        commands = new int[]{84, 91, 120, 121, 119};
                        break;
                    case 123:
                        // With the parent's list focused only two entries are shown. With the bar
                        // focused a third entry, 202, removes the slot at the parent's menuIndex.
                        if (lg.parent.activeList == 0) {
                            labels = new String[]{"1.恢复默认", "2.清空所有"};
                            commands = new int[]{142, 256};
                        } else {
                            labels = new String[]{"1.恢复默认", "2.清空所有", "3.清除当前"};
                            commands = new int[]{142, 256, 202};
                        }
                        break;
                    case 248:
                        labels = new String[]{"1.物品查看", "2.向上翻页", "3.向下翻页"};
                        commands = new int[]{244, 82, 81};
                        // A negative prevPage disables page up, and a nextPage of zero or less
                        // disables page down.
                        if (GameState2.prevPage < 0)
                            commands[1] = -commands[1];
                        if (GameState2.nextPage <= 0)
                            commands[2] = -commands[2];
                        break;
                    case 252:
                        // The Integer data comes from case 215 and holds 1 to 4. Each value offers
                        // a different pair of labels for the same codes 253 and 254.
                        switch (((Integer) lg.data).intValue()) {
                            case 1:
                                labels = new String[]{"1.斩魔者装备", "2.角斗者装备"};
                                commands = new int[]{253, 254};
                                break;
                            case 2:
                                labels = new String[]{"1.破坏者装备", "2.操控者装备"};
                                commands = new int[]{253, 254};
                                break;
                            case 3:
                                labels = new String[]{"1.救赎者装备", "2.守护者装备"};
                                commands = new int[]{253, 254};
                                break;
                            case 4:
                                labels = new String[]{"1.袭击者装备", "2.游荡者装备"};
                                commands = new int[]{253, 254};
                        }
                        break;
                    case 263:
                        labels = new String[]{"1.战士系列", "2.法师系列", "3.骑士系列", "4.刺客系列", "5.通用装备"};
                        commands = new int[]{258, 258, 258, 258, 258};
                        break;
                    case 223: {
                        byte dualClass;
                        // A dualClass outside 0 to 3 leaves labels null while commands is still
                        // set.
                        if ((dualClass = GameState2.localRole.job) == 0)
                            labels = new String[]{"1.转职为斩魔者", "2.转职为角斗者"};
                        else if (dualClass == 1)
                            labels = new String[]{"1.转职为破坏者", "2.转职为操控者"};
                        else if (dualClass == 2)
                            labels = new String[]{"1.转职为救赎者", "2.转职为守护者"};
                        else if (dualClass == 3)
                            labels = new String[]{"1.转职为袭击者", "2.转职为游荡者"};
                        commands = new int[]{223, 223};
                        break;
                    }
                    case 222:
                        labels = new String[]{"1.强化力量  ", "2.强化敏捷  ", "3.强化智力  ", "4.强化精神  ", "5.强化体质  "};
                        commands = new int[]{218, 218, 218, 218, 218};
                        break;
                    case 100:
                        labels = new String[]{"1.密聊", "2.商店", "3.邮寄", "4.查看"};
                        commands = new int[]{91, 85, 88, 84};
                        break;
                    case 83:
                        labels = new String[]{"1.查看", "2.组队", "3.招募", "4.交友", "5.屏蔽", "6.密语"};
                        commands = new int[]{84, 86, 87, 89, 90, 91};
                        break;
                    case 88:
                        labels = new String[]{"1.赠送金钱", "2.物品交易", "3.文字邮件"};
                        commands = new int[]{108, 109, 110};
                        break;
                    case 95:
                        labels = new String[]{"1.查看", "2.发布", "3.刷新", "4.取消"};
                        commands = new int[]{96, 97, 98, 99};
                        break;
                    case 166:
                        labels = new String[]{"个人事迹", "副本事迹", "宠物事迹", "终身事迹", "区域征服", "可用称号"};
                        commands = new int[]{167, 168, 169, 170, 171, 172};
                        break;
                    case 190:
                        labels = new String[]{"1.取出", "2.查看", "3.标价", "4.刷新"};
                        commands = new int[]{191, 78, 193, 194};
                        break;
                    case 62: // 商店道具
                        labels = new String[]{"1.购买", "2.说明", "3.赠送", "4.许愿", "5.充值"};
                        commands = new int[]{198, 72, 74, 73, 22};
                        break;
                    case 239:
                        if (lg.parent.action == 240) {
                            labels = new String[]{"中止"};
                            commands = new int[]{242};
                        } else {
                            labels = new String[]{"1.买金", "2.卖金", "3.撤单", "4.刷新"};
                            commands = new int[]{196, 197, 240, 241};
                        }
                        break;
                    case 28: // 交易市场
                        labels = new String[]{"1.市场", "2.公告", "3.竞拍", "4.拍卖"};
                        commands = new int[]{226, 93, 227, 228};
                        break;
                    case 132:
                        labels = new String[]{"1.查看", "2.聊天", "3.商店", "4.组队", "5.邮寄", "6.交友", "7.管理", "8.上翻", "9.下翻"};
                        commands = new int[]{84, 91, 85, 86, 88, 89, 133, 82, 81};
                        if (GameState2.prevPage < 0)
                            commands[7] = -commands[7];
                        if (GameState2.nextPage <= 0)
                            commands[8] = -commands[8];
                        break;
                    case 225:
                        labels = new String[]{"1.购买", "2.查看"};
                        commands = new int[]{198, 78};
                        break;
                    case 280:
                        labels = new String[]{"1.购买", "2.查看", "3.详情"};
                        commands = new int[]{198, 78, 279};
                        break;
                    case 243:
                        labels = new String[]{"1.设置"};
                        commands = new int[]{243};
                        break;
                    case 247:
                        labels = new String[]{"1.物品查看"};
                        commands = new int[]{244};
                        break;
                    case 229:
                        labels = new String[]{"1.查看", "2.兑换"};
                        commands = new int[]{230, 231};
                        break;
                    case 44:
                        labels = new String[]{"1.属性", "2.包裹", "3.技能", "4.命名", "5.放生", "6.操作"};
                        commands = new int[]{40, 45, 42, 46, 47, 219};
                        break;
                    case 219: // 宠物操作
                        labels = new String[]{"1.武化", "2.铠化", "3.召唤", "4.召回"};
                        commands = new int[]{220, 220, 220, 220};
                        break;
                    case 30:
                        labels = new String[]{"1.登陆界面", "2.退出游戏"};
                        commands = new int[]{0, 5};
                        break;
                    case 216:
                        labels = new String[]{"1.清除绿色结晶", "2.清除蓝色结晶", "3.清除红色结晶", "4.清除黄色结晶",
                                "5.清除紫色结晶", "6.清除符文结晶"};
                        commands = new int[]{217, 217, 217, 217, 217, 217};
                        break;
                    case 250:
                        labels = new String[]{"1.捐献", "2.查看", "3.丢弃"};
                        commands = new int[]{251, 78, 63};
                        break;
                    case 208:
                        labels = new String[]{"1.5000押金", "2.20000押金", "3.50000押金"};
                        commands = new int[]{257, 257, 257};
                        break;
                    case 212: {
                        labels = new String[]{"1.填入", "2.清空", ""};
                        // The third label is the number 3 and the last two characters of the
                        // petActions entry selected by the row's station value.
                        int skillCount = ((Integer) ((Object[]) lg.data)[1]).intValue();
                        labels[2] = "3." + PetCard.petActions[skillCount].substring(
                                PetCard.petActions[skillCount].length() - 2,
                                PetCard.petActions[skillCount].length());
                        commands = new int[]{213, 214, 215, 78};
                        break;
                    }
                }
                // The original data moves to index 2, where handleCommand later reads it.
                lg.data = new Object[]{labels, commands, lg.data};
                // Building is done once; from the next tick the menu handles keys.
                lg.touchState++;
                break;
            case 1:
                Object[] data = (Object[]) lg.data;
                labels = (String[]) data[0];
                commands = (int[]) data[1];
                // -7 closes the menu. Digit keys 1 to 9 pick a row directly if it exists and its
                // code is not disabled.
                switch (lg.pendingButton) {
                    case -7: // 右软
                        pop();
                        return;
                    case Canvas.KEY_NUM1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM5:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM7:
                    case Canvas.KEY_NUM8:
                    case Canvas.KEY_NUM9:
                        // 用数字键快速确定
                        if (lg.pendingButton - Canvas.KEY_NUM1 >= 0 && lg.pendingButton - Canvas.KEY_NUM1 < labels.length) {
                            // The key's distance from KEY_NUM1 is the row, so KEY_NUM3 selects row
                            // 2.
                            lg.selectedIndex = lg.pendingButton - Canvas.KEY_NUM1;
                            if (commands[lg.selectedIndex] >= 0)
                                handleCommand(lg, commands[lg.selectedIndex]);
                        }
                        break;
                    case -1: // 上
                        // Up and down only shift the index here; it is brought back into range
                        // below.
                        lg.selectedIndex--;
                        break;
                    case -2: // 下
                        lg.selectedIndex++;
                        break;
                    case -6: // 左软
                    case -5: // 确定
                        // Confirm runs the highlighted entry only when its code is 0 or more; a
                        // disabled entry does nothing.
                        if (commands[lg.selectedIndex] >= 0)
                            handleCommand(lg, commands[lg.selectedIndex]);
                        break;
                }
                // wrapIndex keeps selectedIndex within labels.length after any key, including a
                // digit that left it unchanged.
                lg.selectedIndex = GameDraw.wrapIndex(lg.selectedIndex, labels.length);
                // The five-argument overload draws the labels, with disabled codes passed along.
                drawMenu(g, lg, labels, commands, 0);
                break;
        }
    }

    public static void drawPanel(Graphics g, GameState state) {
        // State 0 builds the panel data and falls through into state 1, so the first tick also
        // draws.
        switch (state.touchState) {
        case 0: {
            // menuIndex starts at 1, the value used while the list has focus.
            state.menuIndex = 1;
            // Every variant stores {null, list, table}. The list gives the rows and the table maps
            // bar keys to entries.
            if (state.action == 48) {
                state.buttonLabels[0] = "技能";
                state.buttonLabels[1] = "菜单";
                state.data = new Object[]{null, GameState2.skillList, GameState2.skillTable};
            } else if (state.action == 42) {
                // Pet skills use the pet's attachments as rows and its props as the bar table.
                state.buttonLabels[0] = "宠物技能";
                Item pet = (Item) lockObject;
                state.data = new Object[]{null, pet.attachments, pet.props};
            } else if (state.action == 52) {
                Vector list;
                Hashtable table;
                // The order list belongs to the role's skills when the grandparent is screen 48,
                // and to the pet's skills otherwise, with a submit button.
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
                Vector listed = new Vector();
                for (int i = 0; i < list.size(); i++) {
                    UnitInfo uni = (UnitInfo) list.elementAt(i);
                    if (uni.typeId < 100 && uni.typeId >= 0) {
                        listed.addElement(uni);
                    }
                }
                // The filtered copy becomes the rows, so positions in this list differ from the
                // source list.
                state.data = new Object[]{null, listed, table};
            } else if (state.action == 26) {
                state.buttonLabels[0] = "快捷键";
                state.buttonLabels[1] = "菜单";
                Vector list = new Vector();

                // Each entry is {int[]{icon, code}, label}. The second number matches a
                // handleCommand case such as 34, 101, 111 or 112.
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
                // The shortcut table is shared with the bar code below and with cases 142, 202 and
                // 256.
                state.data = new Object[]{null, list, GameState2.shortcutTable};
            }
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
                    // Back saves the skill keys under record 8 plus the job (job 2 saves record
                    // 10) or the shortcuts under record 7, then pops. Screens 42 and 52 pop
                    // without saving.
                    GameState2.saveRecord(8 + GameState2.localRole.job);
                } else if (state.action == 26) {
                    GameState2.saveRecord(7);
                }
                pop();
                return;

            case -6:
                // On screens other than 26 and 48, the left soft key does something only for the
                // order list under screen 182: event 140 with the pet, then a pop.
                if (state.action != 26 && state.action != 48) {
                    if (state.action == 52 && state.parent.action == 182) {
                        GameState2.postEvent((Item) lockObject, 140);
                        pop();
                    }
                    break;
                }
                // Screens 26 and 48 open options menu 123 with the left soft key.
                push(null, 123);
                break;

            case -5:
            case Canvas.KEY_NUM5:
                // Confirm in the shortcut list opens input screen 50 for the entry; in the bar it
                // opens menu 123.
                if (state.action == 26) {
                    if (state.activeList == 0) {
                        if (!list.isEmpty()) {
                            Object[] entry = (Object[]) list.elementAt(state.selectedIndex);
                            // valueInput is cleared before the input state 50 is pushed.
                            valueInput = "";
                            push(new Object[]{entry, "设置快捷:"}, 50);
                        }
                    } else if (state.activeList == 1) {
                        push(null, 123);
                    }
                } else {
                    // In the skill lists confirm opens screen 39, 182 or the order input 50,
                    // depending on the action. An empty list does nothing.
                    if (state.activeList == 0 && state.menuIndex == 1) {
                        if (!list.isEmpty()) {
                            UnitInfo uni = (UnitInfo) list.elementAt(state.selectedIndex);
                            if (state.action == 48) {
                                push(uni, 39);
                            } else if (state.action == 42) {
                                push(uni, 182);
                            } else if (state.action == 52) {
                                valueInput = "";
                                push(new Object[]{uni, "设置顺序:"}, 50);
                            }
                        }
                    } else if (state.activeList == 1) {
                        push(null, 123);
                    }
                }
                break;

            case Canvas.KEY_NUM6:
            case -4:
                // Left and right move along the bar; the value is wrapped over its nine slots
                // further down.
                state.menuIndex++;
                break;
            case Canvas.KEY_NUM4:
            case -3:
                state.menuIndex--;
                break;
            case Canvas.KEY_NUM8:
            case -2:
                // Down at the last row, or in an empty list, moves focus to the bar.
                if (state.activeList == 0) {
                    if (!list.isEmpty() && state.selectedIndex != list.size() - 1) {
                        state.selectedIndex++;
                    } else {
                        state.activeList = 1;
                    }
                }
                // The scroll offset follows the selection after each up or down move.
                state.scrollRowOffset = state.selectedIndex;
                break;
            case Canvas.KEY_NUM2:
            case -1:
                // Up from the bar returns focus to the list.
                if (state.activeList == 0) {
                    state.selectedIndex--;
                } else {
                    state.menuIndex = 0;
                    state.activeList = 0;
                }
                state.scrollRowOffset = state.selectedIndex;
                break;

            case Canvas.KEY_NUM0:
                // starts the page-switch animation of the bottom bar
                if (state.action == 48 || state.action == 26) {
                    // The page switch starts only while no animation is running; the 4 is the
                    // first step of the slide.
                    if (state.scrollColOffset == 0) {
                        state.scrollColOffset += 4;
                    }
                }
                break;

            default:
                break;
            }

            // A light strip fills the top 45 pixels, and a rounded panel covers the rest.
            g.setColor(0xf4e5db);
            g.fillRect(0, 0, screenWidth, 45);

            g.setColor(0xdbcac0);
            g.fillRoundRect(3, 43, screenWidth - 6, screenHeight - 43, 5, 5);

            // While the list has focus, menuIndex is held at 1. In the bar it cycles over the 9
            // slots.
            if (state.activeList == 0) {
                state.menuIndex = 1;
            } else {
                state.menuIndex = GameDraw.wrapIndex(state.menuIndex, 9);
            }

            if (state.action == 48) {
                // Both page counters wrap over two pages, so the bar covers keys 1 to 20.
                GameState2.skillPage = GameDraw.wrapIndex(GameState2.skillPage, 2);
            } else if (state.action == 26) {
                GameState2.shortcutPage = GameDraw.wrapIndex(GameState2.shortcutPage, 2);
            }
            // listIndex wraps over 3, and the selection and scroll offset wrap over the list size.
            state.listIndex = GameDraw.wrapIndex(state.listIndex, 3);
            state.selectedIndex = GameDraw.wrapIndex(state.selectedIndex, list.size());
            state.scrollRowOffset = GameDraw.wrapIndex(state.scrollRowOffset, list.size());

            // With a screen height of 320 and GameDraw.lineHeight 16, h = 320 - 50 - 16 - 28 - 5 =
            // 221.
            int w = screenWidth - 35;
            int h = screenHeight - 50 - GameDraw.lineHeight - 28 - 5;

            drawListBox(g, state, 25, 50, w, h, 0, false);

            // Each row is two text lines plus 4 pixels. With RichTextView.lineHeight 16 a row is
            // 36, and a list height of 211 fits 5 rows.
            int rowH = RichTextView.lineHeight * 2 + 4;
            int rowW = w - 25;
            int listH = h - 10;
            int rows = listH / rowH;
            // Leftover height is split above and below: (211 - 180) / 2 puts the first row at y
            // 70.
            int rowY = 55 + (listH - rows * rowH) / 2;
            rowW += 20;

            int size = list.size();
            // For pet skills the row count is pet.flag + 1, so rows beyond the list are drawn
            // empty.
            if (state.action == 42) {
                Item pet = (Item) lockObject;
                size = pet.flag + 1;
            }
            // scrollRange gives the first and end index of the rows visible around the scroll
            // offset.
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

                // A tap on a row selects it and gives the list focus; a second touch event on it
                // acts as pressing confirm (-5).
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

                // Only rows backed by a list entry get an icon and text.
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
                // The blinking frame marks the selected row only while the list has focus.
                if (index == state.selectedIndex && state.activeList == 0 && state.menuIndex == 1) {
                    GameDraw.drawBlinkFrame(g, 15 + (rowH - 4 - 24) / 2, rowY + rowH * (index - range[0]) + (rowH - 4 - 24) / 2, 23, 23, true);
                }
            }

            // The scrollbar returns the offset it settled on, which is stored back.
            state.scrollRowOffset = GameDraw.drawListScrollbar(g, state, state.scrollRowOffset, 15 + rowW + 5, rowY, 5, rowH * rows - 4, list.size(), rows);

            int y = screenHeight - GameDraw.lineHeight - 28 - 5;
            int barW = screenWidth - 10;
            g.setColor(0xba9899);
            g.drawRect(5, y, barW, 28);

            // Bar slots are 24 pixels wide; a bar width of 166 gives 6 columns, and never more
            // than 9.
            int cols = barW / 25;
            if (cols > 9) {
                cols = 9;
            }
            // The columns are centred: with width 166 and 6 columns, x = 5 + (166 - 7 - 144) / 2 +
            // 1 = 13.
            int x = 5 + (barW - 7 - cols * 24) / 2 + 1;
            y += 3;

            // The visible slots follow menuIndex within the nine.
            range = GameDraw.scrollRange(state.menuIndex, 9, cols);

            // page-switch animation: the bar slides down, the page changes, then it slides back up
            if (state.scrollColOffset > 0) {
                // The offset grows by 4 each tick. Up to 25 the bar slides down; the page changes
                // once, at offset 24; it then slides back up and resets to 0 after passing 50.
                if (state.scrollColOffset < 50) {
                    state.scrollColOffset += 4;
                    if (state.scrollColOffset <= 25) {
                        y += state.scrollColOffset;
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

                // A touch on a slot focuses the bar on it and acts as confirm.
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
                    // The shortcut key is slot + 1 + page × 10, so slot 2 on page 1 reads key 13.
                    // Case 202 removes keys with the same formula.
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
                    // Skill tables hold UnitInfo values. A value is shown only if it is still
                    // found in the row list; pet tables always use page 0.
                    if ((idx = list.indexOf((UnitInfo) table.get(new Integer(index + 1 + page * 10)))) > -1) {
                        UnitInfo uni = (UnitInfo) list.elementAt(idx);
                        icon = uni.group;
                        info = uni.name;
                    }
                }

                drawIcon(g, icon, x + 24 * (index - range[0]) + 3, y + 3, null);
                if (state.scrollColOffset == 0 && state.activeList == 1 && index == state.menuIndex) {
                    GameDraw.drawBlinkFrame(g, x + 24 * (index - range[0]), y, 23, 23, true);
                    // The name box appears only for a slot whose icon's low byte is above 0, and
                    // it is shifted left to stay 5 pixels inside the right edge.
                    if ((icon & 0xff) > 0) {
                        int infoX = x + 24 * (index - range[0]);
                        int infoY = y - RichTextView.lineHeight;
                        int infoW = GameDraw.font.stringWidth(info) + 8;
                        int infoH = RichTextView.lineHeight;
                        if (infoX + infoW > screenWidth - 5) {
                            infoX = screenWidth - infoW - 5;
                        }
                        drawButton(g, infoX, infoY, infoW, infoH, false);
                        g.setColor(0x603c57);
                        g.drawString(info, infoX + 4, infoY + 2, 0);
                    }
                }

                // Each slot's number is cut from levelNumImage in 6-pixel steps, so slot index 8
                // draws the glyph at offset 54.
                GameDraw.drawTransformedImage(g, GameState.levelNumImage, x + (index - range[0]) * 24 + 14, y + 18, 6 * (index + 1), 0, 6, 7, 0);
            }

            // The page button after the last column shows the current page number; screens other
            // than 26 and 48 show glyph 0.
            g.drawImage(krImage, x + cols * 24 + 2, y, 0);

            if (state.action == 26) {
                GameDraw.drawTransformedImage(g, GameState.levelNumImage, x + cols * 24 + 2, y + 9, 6 * GameState2.shortcutPage, 0, 6, 7, 0);
            } else if (state.action == 48) {
                GameDraw.drawTransformedImage(g, GameState.levelNumImage, x + cols * 24 + 2, y + 9, 6 * GameState2.skillPage, 0, 6, 7, 0);
            } else {
                GameDraw.drawTransformedImage(g, GameState.levelNumImage, x + cols * 24 + 2, y + 9, 0, 0, 6, 7, 0);
            }
            // Touching the page button acts as KEY_NUM0 and starts the page switch.
            if (GameDraw.rectsIntersect(state.touchX, state.touchY, 1, 1, x + cols * 24 + 2, y, 24, 24) && state.touchEvent == 2) {
                state.touchEvent = 0;
                Tribe.canvas.keyPressed(Canvas.KEY_NUM0);
            }

            drawConfirmBox(g, state, 0, 0, screenWidth, screenHeight, false);
            break;
        }
        default:
            break;
        }
    }

// Text dialogs for panel actions: account, guild, recharge, reward and auction pages

    // ================================================================
    // ====================  DIALOG RENDERER  ======================
    // ================================================================

    /**
     * Builds the scrollable text dialog for the panel's action, draws it and
     * handles its key input.
     */
    public static void paintDialog(Graphics g, GameState panel) {
        // The next quiz question, come while the quiz screen is open (reply 134), replaces it.
        if (panel.action == 224 && lockObject instanceof Gift) {
            panel.data = lockObject;
            lockObject = null;
            panel.touchState = 0;
        }
        // === Phase 1: Initialize widget geometry ===
        if (panel.touchState == 0 || panel.touchState == 2) {
            // The widget is created once and then reused by every rebuild.
            if (panel.widget == null) {
                // Build the dialog scroll view with standard geometry
                panel.widget = new RichTextView(
                    10, 15 + GameDraw.lineHeight,
                    screenWidth - 20,
                    screenHeight - GameDraw.lineHeight * 2 - 25);
            }

            // === Phase 2: Populate content based on dialog configuration ===
            switch (panel.action) {
                // Case 4 fills fixed contact text and never parses links.
                case 4: // Official site and customer service
                    panel.buttonLabels[0] = "官方网址";
                    panel.widget.setText("官方网址：<网址wap.gamesite.example>");
                    panel.widget.appendText("客服电话：05710000000");
                    panel.widget.appendText("在线时间：周一至周五，9点30分到17点30分");
                    break;

                // Password dialogs put their current input into text fields, and buildItemLists
                // records which links take input.
                case 10: // Change password
                    panel.buttonLabels[0] = "修改登陆密码";
                    panel.widget.clearContents();
                    panel.widget.setText("输入旧密码：<输入文字" + currentPasswordInput + ">");
                    panel.widget.appendText("输入新密码：<输入文字" + newPasswordInput + ">");
                    panel.widget.appendText("重复新密码：<输入文字" + repeatPasswordInput + ">");
                    panel.widget.appendText("此操作将会修改玩家登陆游戏时的密码！");
                    buildItemLists(panel.widget);
                    break;

                case 35: // Lock account
                    panel.buttonLabels[0] = "锁定账号";
                    panel.widget.clearContents();
                    panel.widget.appendText("输入新密码：<输入文字" + newPasswordInput + ">");
                    panel.widget.appendText("重复新密码：<输入文字" + repeatPasswordInput + ">");
                    panel.widget.appendText("此操作将会锁定玩家账号，重新登陆后生效，对游戏币、金币、物品、交易、邮件、商城、公会、离婚、删好友等对帐号有危害性的操作进行保护。每次登陆，只有解锁后才能取消以上保护！");
                    buildItemLists(panel.widget);
                    break;

                case 36: // Unlock account
                    panel.buttonLabels[0] = "解锁账号";
                    panel.widget.clearContents();
                    panel.widget.appendText("解锁密码：<输入文字" + currentPasswordInput + ">");
                    panel.widget.appendText("此操作将会解锁玩家账号，解锁后玩家可以正常进行一切操作！");
                    buildItemLists(panel.widget);
                    break;

                // The message view is inset by setBounds, and the same inset box is drawn around
                // it further down.
                case 96: { // Message with reply menu
                    panel.buttonLabels[1] = "菜单";
                    panel.widget.setBounds(15, 15 + GameDraw.lineHeight + 10,
                        screenWidth - 30, screenHeight - GameDraw.lineHeight * 2 - 40);
                    Gift gift = (Gift) panel.data;
                    panel.buttonLabels[0] = gift.title;
                    panel.widget.setText(gift.text);
                    break;
                }

                case 127: // Generic system message
                case 224: { // Quiz question: its answers are links
                    // Both actions show the gift's title and text.
                    Gift gift = (Gift) panel.data;
                    panel.buttonLabels[0] = gift.title;
                    panel.widget.setText(gift.text);
                    break;
                }

                case 130: { // Guild announcement
                    // The post button appears only for guildPost 1, matching the confirm handling
                    // below.
                    panel.buttonLabels[0] = "公会公告";
                    panel.widget.setText(infoText);
                    // guildPost 1 is the leader, the first entry in the role list of the guild info
                    // panel; confirm opens the editor only in that case.
                    if (Role.guildPost == 1) { // Guild leader can post
                        panel.buttonLabels[1] = "发布";
                    }
                    break;
                }

                case 131: { // Guild info panel
                    panel.buttonLabels[0] = "公会信息";
                    panel.buttonLabels[1] = "公告";
                    panel.widget.setBounds(15, 15 + GameDraw.lineHeight + 10,
                        screenWidth - 30, screenHeight - GameDraw.lineHeight * 2 - 40);

                    // A rebuild in state 2 uses clearContents, and a first build uses reset.
                    if (panel.touchState == 2) {
                        panel.widget.clearContents();
                    } else {
                        panel.widget.reset();
                    }

                    // Indexed by Role.guildPost - 1, so the line is shown only for guildPost 1 to 4; 0
                    // skips it.
                    String[] roleNames = {"会长", "副会长", "长老", "执事"};
                    // Indexed by Role.guildHonourRank - 1, so guildHonourRank 1 to 14 maps to a name; 0 skips
                    // the line.
                    String[] honorNames = {"佣兵", "勇士", "精英", "初级骑士", "中级骑士",
                                            "高级骑士", "骑士长", "守备", "统领", "男爵",
                                            "子爵", "伯爵", "侯爵", "公爵"};

                    panel.widget.appendText("名称：" + GameState2.localRole.guildName);
                    // Level and the ally level are shown only when above 0; the other values are
                    // always listed.
                    if (Role.guildLevel > 0) {
                        panel.widget.appendText("等级：" + Role.guildLevel);
                    }
                    if (Role.guildPost > 0) {
                        panel.widget.appendText("职位：" + roleNames[Role.guildPost - 1]);
                    }
                    if (Role.guildHonourRank > 0) {
                        panel.widget.appendText("荣誉职位：" + honorNames[Role.guildHonourRank - 1]);
                    }
                    panel.widget.appendText("贡献：" + Role.guildContribution);
                    panel.widget.appendText("战绩：" + Role.guildWarScore);
                    panel.widget.appendText("建设度：" + Role.guildConstruction);
                    panel.widget.appendText("行动力：" + Role.guildActionPoints);
                    panel.widget.appendText("盟友公会：" + Role.allyGuildName);
                    if (Role.allyGuildLevel > 0) {
                        panel.widget.appendText("盟友公会等级：" + Role.allyGuildLevel);
                    }
                    panel.widget.appendText("盟友公会友好度：" + Role.allyGuildFriendship);
                    break;
                }

                case 164: { // Card recharge
                    // The values are parsed once, while rawData is null, so selections survive
                    // rebuilds until back clears rawData.
                    if (rawData == null) {
                        Object[] entry = (Object[]) GameState2.entries.elementAt(panel.parent.selectedIndex);
                        panel.buttonLabels[0] = (String) entry[0];
                        Object[] parameters = (Object[]) panel.data;
                        String targetServer = (String) parameters[1];
                        Vector serverNames = new Vector();
                        int lastIndex = 0;

                        // Parse the '|'-separated values; the last one ends at '?'
                        int pos;
                        // The text is split on '|' and the last part ends at '?' or at the end.
                        // "5|10|30?k" gives 5, 10 and 30.
                        int start = lastIndex;
                        while ((pos = targetServer.indexOf("|", start)) != -1) {
                            int nextPipe = targetServer.indexOf("|", pos + 1);
                            if (lastIndex == 0) {
                                // First segment precedes the first separator
                                serverNames.addElement(targetServer.substring(0, pos));
                            }
                            // When no further '|' follows, the part ends at a later '?' if
                            // present, otherwise at the end of the text.
                            if (-1 == nextPipe) {
                                int question = targetServer.indexOf("?", pos + 1);
                                nextPipe = targetServer.length();
                                if (question > -1 && question < nextPipe) {
                                    nextPipe = question;
                                }
                            }
                            // Empty parts, such as between "||", are skipped.
                            if (-1 != nextPipe && nextPipe > pos + 1) {
                                serverNames.addElement(targetServer.substring(pos + 1, nextPipe));
                            }
                            lastIndex = nextPipe;
                            start = lastIndex;
                        }
                        int nextLine = serverNames.size();
                        // One int and one flag are kept for each value; each value is parsed as an
                        // int, and a non-numeric part makes parseInt throw.
                        itemIds = new int[nextLine];
                        rawData = new byte[nextLine];
                        for (int i = 0; i < serverNames.size(); i++) {
                            itemIds[i] = Integer.parseInt((String) serverNames.elementAt(i));
                        }
                    }
                    panel.widget.clearContents();
                    panel.widget.appendText("序列号/卡号：");
                    panel.widget.appendText("<输入文字" + itemName + ">");
                    panel.widget.appendText("充值卡密码：");
                    panel.widget.appendText("<输入文字" + itemInfo + ">");
                    // Denomination choices appear only when the first value is above 0.
                    if (itemIds[0] > 0) {  // Denominations to choose from
                        panel.widget.appendText("注意：选择面额必须和实际面额一致，否则会导致充值卡作废。");
                        if (rawData != null) {
                            panel.widget.appendText("选择面额：");
                            for (int i = 0; i < rawData.length; i++) {
                                String value = itemIds[i] + "元";
                                // The position tag starts each value at half the free width,
                                // (width - text width) / 2.
                                int moddedX = panel.widget.width
                                    - GameDraw.font.stringWidth(value);
                                panel.widget.appendText("<选择" + rawData[i] + "><定位"
                                    + moddedX / 2 + ">" + value);
                            }
                        }
                    }
                    buildItemLists(panel.widget);
                    break;
                }

                case 178: { // Reward claim
                    // The data is an Integer from which 2 is subtracted to index cityNames, so 2
                    // selects the first name.
                    panel.widget.setBounds(15, 15 + GameDraw.lineHeight + 10,
                        screenWidth - 30, screenHeight - GameDraw.lineHeight * 2 - 40);
                    Integer ticket = (Integer) panel.data;
                    String category = cityNames[ticket.intValue() - 2];
                    panel.buttonLabels[0] = category + "奖励";
                    panel.buttonLabels[1] = "领取";
                    panel.widget.clearContents();
                    for (int i = 0; i < GameState2.rewardList.size(); i++) {
                        int[] item = (int[]) GameState2.rewardList.elementAt(i);
                        String rewardText = "";
                        if (item[1] == 1 || item[1] == 12) { // Item reward
                            Item itemObj = Item.getById(item[0]);
                            // An item not yet known by name sets state 3, so the frame is drawn
                            // and the list is rebuilt on the next tick.
                            if (itemObj.name.equals("???")) {
                                panel.touchState = 3; // Item not known yet: rebuild later
                            }
                            // Item rewards use a link with the id and count, the same form that
                            // parseSelectedItem reads.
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
                        panel.widget.appendText(rewardText);
                    }
                    break;
                }

                case 179: { // Info article
                    UnitRecord record = (UnitRecord) panel.data;
                    panel.buttonLabels[0] = record.title;
                    panel.widget.setText(record.desc);
                    break;
                }

                case 227: { // Auction search/filter
                    panel.buttonLabels[0] = "拍卖搜索";
                    String[] categoryNames = {"武器", "项链", "戒指", "手镯", "上装", "头盔",
                                              "护手", "护腿", "鞋子", "勋章", "左图腾", "右图腾",
                                              "披风", "翅膀", "特殊", "时装", "宠物装备", "其它"};
                    // The 18 category flags are created once and kept until back clears rawData.
                    if (rawData == null) {
                        rawData = new byte[categoryNames.length];
                    }
                    // Start of the second check-box column, e.g. widget width 223 gives (223 - 23) /
                    // 2 = 100.
                    int middle = (panel.widget.width - 23) / 2;
                    if (panel.touchState == 2) {
                        panel.widget.clearContents();
                    } else {
                        panel.widget.reset();
                    }
                    panel.widget.appendText("物品类型：");
                    // Two check boxes per line
                    for (int i = 0; i < rawData.length; i += 2) {
                        // Each line holds an even index on the left and the next odd one at the
                        // middle position, so 18 names fill 9 lines.
                        String name1 = "";
                        if (i + 1 < rawData.length) {
                            name1 = "<定位" + middle + "><复选" + rawData[i + 1]
                                + ">" + categoryNames[i + 1];
                        }
                        String name2 = "<复选" + rawData[i] + ">" + categoryNames[i];
                        panel.widget.appendText(name2 + name1);
                    }
                    panel.widget.appendText("等级：<输入文字" + itemName + ">");
                    panel.widget.appendText("名称：<输入文字" + itemDesc + ">");
                    // The two button links reach handleAction, which compares their command text.
                    panel.widget.appendText("<确定搜索>");
                    panel.widget.appendText("<确定已拍卖>");
                    buildItemLists(panel.widget);
                    break;
                }

                case 228: { // Auction listing placement
                    panel.buttonLabels[0] = "拍卖物品";
                    // Three duration options are created once with 8, 12 and 24 in itemIds, which
                    // handleAction reads back.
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
                    panel.widget.appendText("拍卖物品必须填写起拍价，一口价，选择拍卖时间。");
                    String itemName = "拍卖品:" + itemTag;
                    int lineFull = panel.widget.width;
                    // The bag link is placed 30 pixels from the right edge of the widget.
                    panel.widget.appendText(itemName + "<定位" + (lineFull - 30) + "><包裹>");
                    panel.widget.appendText("起拍价(总价):<输入文字" + dialogText + ">");
                    panel.widget.appendText("一口价(总价):<输入文字" + dialogTitle + ">");
                    panel.widget.appendText("拍卖时间：");
                    for (int i = 0; i < rawData.length; i++) {
                        panel.widget.appendText("<复选" + rawData[i] + ">"
                            + itemIds[i] + "小时");
                    }
                    panel.widget.appendText("<确定开始拍卖>");
                    buildItemLists(panel.widget);
                    break;
                }

                case 244: { // Auction lot details
                    SaveRecord lot = (SaveRecord) panel.data;
                    // Until the lot's items arrive, state 3 keeps only the frame on screen.
                    if (lot.items == null) {
                        panel.touchState = 3;
                        break;
                    }
                    if (panel.touchState == 2) {
                        panel.widget.clearContents();
                    } else {
                        panel.widget.reset();
                    }
                    panel.widget.appendText("<物品" + lot.items[0].payload.itemId + "数量" + lot.items[0].count
                        + ">" + lot.items[0].payload.name);
                    panel.widget.appendText("时间：" + lot.name);
                    panel.widget.appendText("当前价(总价)：" + lot.values[0]);
                    panel.widget.appendText("一口价(总价)：" + lot.values[1]);
                    panel.widget.appendText("<确定刷新>");
                    // From search results (245) the bid controls appear; from the own-auction list
                    // (246) only cancel.
                    if (panel.parent.parent.action == 245) {
                        panel.widget.appendText("竞拍价(总价)：<输入文字" + valueInput + ">");
                        panel.widget.appendText("<确定竞拍>");
                        panel.widget.appendText("<确定一口价>");
                    } else if (panel.parent.parent.action == 246) {
                        panel.widget.appendText("<确定取消>");
                    }
                    break;
                }

                case 281: { // Gift code / activation code
                    // The title comes from the entry selected on the parent screen.
                    Object[] selected = (Object[]) GameState2.entries.elementAt(
                        panel.parent.selectedIndex);
                    panel.buttonLabels[0] = (String) selected[0];
                    panel.widget.clearContents();
                    panel.widget.appendText("输入激活码：");
                    panel.widget.appendText("<输入文字" + itemName + ">");
                    break;
                }
            }

            // === Phase 3: Content not ready: draw the frame and rebuild next time ===
            if (panel.touchState == 3) {
                // State 2 makes the next tick rebuild with clearContents.
                panel.touchState = 2;
                drawConfirmBox(g, panel, 0, 0,
                    screenWidth, screenHeight, true);
                return;
            }
            // A finished build moves to state 1, and input is handled from the next tick.
            panel.touchState = 1;
            return;
        }

        // === Phase 4: Handle button events ===
        if (panel.touchState == 1) {
            // Dispatch based on pending button action
            switch (panel.pendingButton) {
                // Back
                case -7:
                    // Back clears the password fields of the account dialogs or drops rawData for
                    // the auction and recharge dialogs, then pops.
                    if (panel.action == 35 || panel.action == 36
                        || panel.action == 10) { // Account lock
                        clearPasswordInputs();
                    } else if (panel.action == 227
                        || panel.action == 228 || panel.action == 164) {
                        // Dropping rawData makes the auction dialogs and the card recharge
                        // recreate their option flags the next time they are built.
                        rawData = null;
                    }
                    pop();
                    return;

                // Confirm / main action
                case -6:
                    // Both the card number and the password must be filled; otherwise confirm does
                    // nothing.
                    if (panel.action == 164) { // Card recharge
                        if (itemName.length() != 0
                            && itemInfo.length() != 0) {
                            Object[] params = (Object[]) panel.data;
                            // The first set flag is the chosen denomination.
                            int choice = -1;
                            for (int i = 0; i < rawData.length; i++) {
                                if (rawData[i] == 1) {
                                    choice = i;
                                    break;
                                }
                            }
                            // With no choice, a dialog asks for one when denominations are
                            // offered; otherwise event 123 is posted with amount 0.
                            if (choice < 0 || choice > itemIds.length - 1) {
                                if (itemIds[0] > 0) { // Needs amount selection
                                    GameState2.addDialog(-1, 1,
                                        "请先选择对应的面额！", -1);
                                    return;
                                } else {
                                    GameState2.postEvent(new Object[]{
                                        params[0], Role.loginName,
                                        itemName, itemInfo, new Integer(0)
                                    }, 123);
                                    break;
                                }
                            }
                            // A chosen value of 0 returns without posting; any other value is sent
                            // as the amount.
                            int amount = itemIds[choice];
                            if (amount == 0) {
                                return;
                            } else {
                                GameState2.postEvent(new Object[]{
                                    params[0], Role.loginName,
                                    itemName, itemInfo, new Integer(amount)
                                }, 123);
                            }
                        } else {
                            return;
                        }
                    } else if (panel.action == 281) { // Gift code activation
                        // The code is sent in both the card and password positions of event 123.
                        Object[] params = (Object[]) panel.data;
                        GameState2.postEvent(new Object[]{
                            params[0], Role.loginName, itemName, itemName, new Integer(0)
                        }, 123);
                    } else if (panel.action == 35) { // Lock account
                        // Locking needs two matching passwords of at least four characters each.
                        if (newPasswordInput.length() < 4
                            || repeatPasswordInput.length() < 4) {
                            GameState2.addDialog(-1, 1,
                                "新密码长度至少要四位！", -1);
                            return;
                        }
                        if (!newPasswordInput.equals(repeatPasswordInput)) {
                            GameState2.addDialog(-1, 1,
                                "两次输入密码不相同！", -1);
                            return;
                        }
                        // Event 136 ends with a byte: 1 here, 2 for unlock and 3 for a change.
                        GameState2.postEvent(new Object[]{
                            newPasswordInput, new Byte((byte) 1)
                        }, 136);
                        pop();
                        clearPasswordInputs();
                    } else if (panel.action == 36) { // Unlock account
                        GameState2.postEvent(new Object[]{
                            currentPasswordInput, new Byte((byte) 2)
                        }, 136);
                        pop();
                        clearPasswordInputs();
                    } else if (panel.action == 10) { // Change password
                        // The old password entry is compared with Role.loginPassword.
                        if (!currentPasswordInput.equals(Role.loginPassword)) {
                            GameState2.addDialog(-1, 1, "旧密码不正确！", -1);
                            return;
                        }
                        if (newPasswordInput.length() < 4
                            || repeatPasswordInput.length() < 4) {
                            GameState2.addDialog(-1, 1,
                                "新密码长度至少要四位！", -1);
                            return;
                        }
                        if (!newPasswordInput.equals(repeatPasswordInput)) {
                            GameState2.addDialog(-1, 1,
                                "两次输入密码不相同！", -1);
                            return;
                        }
                        GameState2.postEvent(new Object[]{
                            newPasswordInput, new Byte((byte) 3)
                        }, 136);
                        pop();
                        clearPasswordInputs();
                    } else if (panel.action == 178) { // Reward claim
                        // The reward category Integer is sent as event 157 and the dialog pops.
                        int category = ((Integer) panel.data).intValue();
                        GameState2.postEvent(new Integer(category), 157);
                        pop();
                    } else if (panel.action == 96) { // Reply to message
                        Gift gift = (Gift) panel.data;
                        ListEntry recipient = new ListEntry(gift.id);
                        // The reply name is the text before the first space, so "abc def" gives
                        // "abc"; with no space a fixed label is used.
                        int space = gift.text.indexOf(" ");
                        if (space > -1) {
                            recipient.name = gift.text.substring(0, space);
                        } else {
                            recipient.name = "密语";
                        }
                        selectedPlayer = recipient;
                        push(recipient, 100);
                    } else if (panel.action == 131) {
                        // The guild info dialog opens the announcement dialog 130.
                        push(null, 130);
                    } else if (panel.action == 130
                        && Role.guildPost == 1) {
                        // Guild leader posting announcement
                        InputForm.showEditor(0, inputForm);
                    }
                    break;

                // Select
                case -5:
                    if (panel.action == 96) { // Reply to message
                        Gift gift = (Gift) panel.data;
                        ListEntry recipient = new ListEntry(gift.id);
                        int space = gift.text.indexOf(" ");
                        if (space > -1) {
                            recipient.name = gift.text.substring(0, space);
                        } else {
                            recipient.name = "密语";
                        }
                        selectedPlayer = recipient;
                        push(recipient, 100);
                    } else {
                        // Other dialogs pass select to handleAction for the focused link.
                        handleAction(panel.widget);
                    }
                    break;

                // An answer link (or its digit key) answers the quiz question.
                case Canvas.KEY_NUM1: case Canvas.KEY_NUM2: case Canvas.KEY_NUM3: case Canvas.KEY_NUM4: case Canvas.KEY_NUM5: case Canvas.KEY_NUM6:
                    if (panel.action == 224) {
                        Gift gift = (Gift) panel.data;
                        // The answer number is the key minus KEY_NUM0, so KEY_NUM3 answers 3.
                        GameState2.postEvent(new int[]{gift.questionNumber, gift.id, panel.pendingButton - Canvas.KEY_NUM0}, 135);
                    }
                    break;

                // Left and right move between links, and up and down call selectNext and
                // selectPrevious.
                case -4:
                    panel.widget.focusNextLink();
                    break;
                case -3:
                    panel.widget.focusPreviousLink();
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
            // These dialogs were inset by setBounds and get an inner box drawn behind their text.
            if (panel.action == 131 || panel.action == 96
                || panel.action == 178) {
                // Draw sub-panel for scrollable content
                drawRoundBox(g, 10, 15 + GameDraw.lineHeight + 5,
                    screenWidth - 20, screenHeight - GameDraw.lineHeight * 2 - 30,
                    0, true);
            }
            // The widget is painted last, over the boxes.
            if (panel.widget != null) {
                paintWidget(g, panel, panel.widget, false);
            }
        }
    }

}
