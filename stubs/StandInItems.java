/*
 * Stand-in for the game server's items and role values, a part of StandInServer (which can't be
 * had here either). Per role it holds what the character screens read: money and golds, exp,
 * HP/MP, combat values, the bag, the worn equipment, the props and the bank; per account the
 * security lock. It answers 45 (an item), 47 (the queued item operations and item use), 78 (item
 * use; deposit, withdraw, sell and buy), 94 (bank prices), 50 (bank list), 52 (shop goods), 102
 * (props), 136 (lock, unlock, change password) and 177 (another role's pets), writes the values of
 * 21 and, on entering the world, pushes the golds (98) and the items (44). The shops' goods are two
 * potions, the crafting materials and a pet egg.
 * A lock takes force at the next login and holds in that session until unlocked: it refuses
 * discarding, selling and buying (47) here, and mail, the market, player shops, the auction, mall
 * buys, divorce, breaking off a friend and the guild's actions (refuses, for StandInServer).
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class StandInItems extends StandInServer.Part {

    /** An item as the client reads it in reply 44: Item.readFrom(45) and then the count. */
    static final class ItemRec {
        /** shopPrice: the unit price set on a bank item (command 94) for the role's shop. */
        int id, type, price, icon, count = 1, shopPrice;
        String name;
        /** Equipment: the layout Item.describe reads; other types: a description text. */
        char[] attributes;
        /** Type 23 only. */
        PetRec pet;

        ItemRec(int type, String name, int icon, int price, char[] attributes) {
            this.type = type;
            this.name = name;
            this.icon = icon;
            this.price = price;
            this.attributes = attributes;
        }

        /** The same item (same id) in another list, n of them. */
        ItemRec copy(int n) {
            ItemRec copy = new ItemRec(type, name, icon, price, attributes);
            copy.id = id;
            copy.count = n;
            return copy;
        }

        boolean isEquipment() {
            return type >= 26 && type <= 83;
        }

        /** The item body of reply 45. */
        void write(StandInServer.Out body) throws IOException {
            body.writeByte(type);
            body.writeInt(id);
            body.writeShort(price);
            body.str(name);
            body.writeShort(icon);
            if (pet != null) {
                // any length but 0 announces the pet's own layout
                body.writeShort(1);
                pet.write(this, body);
                return;
            }
            body.writeShort(attributes.length * 2);
            for (char c : attributes) {
                body.writeChar(c);
            }
        }

        /** An Envelope as replies 44 and 46 carry it: the tag 45, the body, the count. */
        void writeEnvelope(StandInServer.Out body, int count) throws IOException {
            body.writeByte(45);
            write(body);
            body.writeByte(count);
        }
    }

    /** A pet as Item.readFrom(45) reads a type 23 item after its header. */
    static final class PetRec {
        /** Item.state: 0 dead, 1 weapon form, 2 armour form, 3 summoned, 4 standing by, 5 priced. */
        int level = 1, state = 4, hp = 100, maxHp = 100, exp, nextExp = 100, slots;
        /** The worn pet gear (types 81-83), by type - 81. */
        final ItemRec[] gear = new ItemRec[3];

        void write(ItemRec item, StandInServer.Out body) throws IOException {
            body.writeByte(0);
            body.writeInt(item.id);
            body.writeShort(item.icon);
            body.str(item.name);
            body.writeByte(level);
            body.writeBoolean(false);
            body.writeBoolean(false);
            body.writeByte(0);
            body.writeInt(hp);
            body.writeInt(maxHp);
            body.writeInt(exp);
            body.writeInt(nextExp);
            body.writeByte(state);
            // the skill slots past the first (the pet skill bar's rows)
            body.writeByte(slots);
            for (ItemRec piece : gear) {
                body.writeInt(piece == null ? 0 : piece.id);
            }
        }
    }

    /** What a role holds, and its values. */
    static final class Holdings {
        int money = 1000, boundGold = 50, gold = 120, exp, nextExp = 100, honour;
        int hp = 100, maxHp = 100, mp = 60, maxMp = 60;
        /** Physical attack and defence, magic attack and defence, crit, dodge, toughness, hit. */
        int[] combat = {12, 8, 6, 5, 3, 4, 2, 10};
        final List<ItemRec> bag = new ArrayList<>(), props = new ArrayList<>(), pets = new ArrayList<>(),
                bank = new ArrayList<>();
        /** By the client's equipment slot (Item.getSlotIndex). */
        final ItemRec[] worn = new ItemRec[16];

        ItemRec find(int id) {
            for (List<ItemRec> list : List.of(bag, props, pets, bank)) {
                for (ItemRec item : list) {
                    if (item.id == id) {
                        return item;
                    }
                }
            }
            List<ItemRec> worn = new ArrayList<>(Arrays.asList(this.worn));
            for (ItemRec pet : pets) {
                worn.addAll(Arrays.asList(pet.pet.gear));
            }
            for (ItemRec item : worn) {
                if (item != null && item.id == id) {
                    return item;
                }
            }
            return null;
        }
    }

    /** The order reply 21 sends the worn slots in (Role.slotOrder). */
    private static final int[] SLOT_ORDER = {5, 8, 10, 11, 4, 7, 3, 2, 6, 9, 0, 12, 1, 13, 15, 14};
    /** Slots of the class pieces 26-57, by (type - 26) % 8: weapons, top, hat, gloves, legs, shoes. */
    private static final int[] CLASS_SLOTS = {5, 5, 5, 4, 7, 3, 2, 6};
    private static final int[][] OTHER_SLOTS = {{58, 8}, {59, 10}, {60, 11}, {73, 0}, {74, 12}, {75, 9},
            {76, 1}, {77, 14}, {78, 15}, {79, 13}};
    private static final String[] WEAPONS = {"新手剑", "新手法杖", "新手长枪", "新手匕首"};
    private static final String[] TOPS = {"新手铠甲", "新手法袍", "新手战甲", "新手皮衣"};

    /** The goods of the portable shop (reply 52). */
    final List<ItemRec> goods = new ArrayList<>();
    private final Map<Integer, Holdings> holdings = new HashMap<>();
    /** The lock password of each locked account. */
    final Map<StandInServer.Account, String> locks = new HashMap<>();
    private int nextItemId = 50001;

    StandInItems(StandInServer server) {
        super(server);
        goods.add(numbered(potion("生命药水", 1, 50)));
        goods.add(numbered(potion("魔法药水", 2, 50)));
        for (String name : new String[] {"星石", "女神之泪", "红宝石", "铜矿石"}) {
            goods.add(numbered(StandInCraft.material(name)));
        }
        goods.add(numbered(new ItemRec(25, "小白蛋", 90, 100, "宠物蛋，鉴定后孵化。".toCharArray())));
    }

    ItemRec numbered(ItemRec item) {
        item.id = nextItemId++;
        return item;
    }

    private static ItemRec potion(String name, int type, int restores) {
        return new ItemRec(type, name, type, 10, new char[] {1, (char) restores});
    }

    /** Equipment: the level needed, the bind state (Item.bindStates), physical attack and defence. */
    static ItemRec equipment(int type, String name, int level, int bind, int attack, int defence) {
        char[] attributes = new char[33];
        attributes[0] = (char) (level << 8 | bind);
        attributes[1] = (char) attack;
        attributes[2] = (char) defence;
        attributes[7] = attributes[10] = 0xffff;
        attributes[15] = attributes[16] = 100;
        for (int i = 18; i < 33; i += 3) {
            attributes[i] = 0xffff;
        }
        return new ItemRec(type, name, 30 + type % 20, 100, attributes);
    }

    /** A pet (type 23) of the level, in the state (PetRec.state). */
    static ItemRec pet(String name, int level, int state) {
        ItemRec item = new ItemRec(23, name, 1, 0, new char[0]);
        item.pet = new PetRec();
        item.pet.level = level;
        item.pet.state = state;
        return item;
    }

    /** A prop (type 21): bit 15 of the price offers Use, bit 14 View, the low byte an Open kind. */
    private static ItemRec prop(String name, int price, String description) {
        return new ItemRec(21, name, 150, price, description.toCharArray());
    }

    /** A new role's holdings: potions, equipment of its class, a bind-on-equip piece, props. */
    Holdings of(StandInServer.RoleRec role) {
        Holdings h = holdings.get(role.id);
        if (h == null) {
            h = new Holdings();
            int cls = role.look & 0xf;
            ItemRec potions = numbered(potion("生命药水", 1, 50));
            potions.count = 5;
            h.bag.add(potions);
            h.bag.add(numbered(equipment(26 + 8 * cls, WEAPONS[cls], 1, 0, 15, 0)));
            h.bag.add(numbered(equipment(29 + 8 * cls, TOPS[cls], 1, 2, 0, 12)));
            h.props.add(numbered(prop("随身商店", 0x4001, "随时随地打开商店。")));
            h.props.add(numbered(prop("随身银行", 0x4002, "随时随地打开银行。")));
            h.props.add(numbered(prop("世界地图", 0x4003, "打开世界地图，选择地点自动寻路。")));
            h.props.add(numbered(prop("自动战斗", 0x4004, "开启后战斗中自动重复上一次的指令。")));
            ItemRec cards = numbered(prop("双倍经验卡", 0xc000, "使用后获得的经验加倍。"));
            cards.count = 3;
            h.props.add(cards);
            ItemRec banked = numbered(potion("魔法药水", 2, 50));
            banked.count = 10;
            h.bank.add(banked);
            holdings.put(role.id, h);
        }
        return h;
    }

    /** The client's slot for an equipment type (Item.getSlotIndex). */
    static int slot(int type) {
        if (type >= 26 && type <= 57) {
            return CLASS_SLOTS[(type - 26) % 8];
        }
        for (int[] other : OTHER_SLOTS) {
            if (other[0] == type) {
                return other[1];
            }
        }
        return -1;
    }

    /** Reply 21 from the role's maximum HP to its worn equipment. */
    void writeValues(StandInServer.RoleRec role, StandInServer.Out body) throws IOException {
        Holdings h = of(role);
        body.writeInt(h.maxHp);
        body.writeInt(h.hp);
        body.writeShort(h.maxMp);
        body.writeShort(h.mp);
        for (int value : h.combat) {
            body.writeShort(value);
        }
        // rebirths, then the element and race values
        body.write(new byte[1 + 2 * 24]);
        for (int slot : SLOT_ORDER) {
            body.writeInt(h.worn[slot] == null ? 0 : h.worn[slot].id);
        }
    }

    /** After reply 87: the golds the client keeps apart (98 kinds 13 and 7), the pet bar's size (26) and the items (44). */
    void entered(StandInServer.Reply reply, StandInServer.RoleRec role) throws IOException {
        Holdings h = of(role);
        reply.push(98, value(13, h.boundGold));
        reply.push(98, value(7, h.gold));
        reply.push(98, value(26, 5));
        reply.push(44, items(h));
    }

    /** Reply 44: the bag, the props and the pets. */
    static StandInServer.Out items(Holdings h) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(h.bag.size() + h.props.size() + h.pets.size());
        for (List<ItemRec> list : List.of(h.bag, h.props, h.pets)) {
            for (ItemRec item : list) {
                item.writeEnvelope(body, item.count);
            }
        }
        return body;
    }

    /** Gives the role an item (a prop, a pet or a bag item) and sends its client the items again. */
    void give(StandInServer.RoleRec role, ItemRec item) throws IOException {
        synchronized (server) {
            Holdings h = of(role);
            numbered(item);
            (item.type == 21 ? h.props : item.type == 23 ? h.pets : h.bag).add(item);
            server.push(role, 44, items(h));
        }
    }

    static StandInServer.Out value(int kind, int value) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(kind);
        body.writeInt(value);
        return body;
    }

    static void notice(StandInServer.Reply reply, String text) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.str(text);
        reply.push(255, body);
    }

    /** Reply 46: the item's new count (0: gone). */
    static void count(StandInServer.Reply reply, ItemRec item) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        item.writeEnvelope(body, item.count);
        reply.push(46, body);
    }

    @Override
    boolean handle(int cmd, List<Object> f, StandInServer.Reply reply, StandInServer.RoleRec me) throws IOException {
        if (me == null) {
            return false;
        }
        Holdings h = of(me);
        StandInServer.Out body = new StandInServer.Out();
        switch (cmd) {
            case 45: {
                ItemRec item = h.find((Integer) f.get(0));
                item = item != null ? item : goods((Integer) f.get(0));
                // or another role's (worn equipment on its character screen)
                for (Holdings other : holdings.values()) {
                    item = item == null ? other.find((Integer) f.get(0)) : item;
                }
                if (item == null) {
                    return false;
                }
                item.write(body);
                reply.send(45, body);
                return true;
            }
            case 47: {
                boolean refused = false;
                for (int i = 2; i < f.size(); i += 3) {
                    int op = (Integer) f.get(i + 2);
                    if (locked(reply) && (op == 2 || op == 5 || op == 6)) {
                        refused = true;
                        continue;
                    }
                    apply(h, reply, h.find((Integer) f.get(0)), (Integer) f.get(i), (Integer) f.get(i + 1), op);
                }
                if (refused) {
                    refuse(reply, h);
                }
                reply.send(47, body);
                return true;
            }
            case 78: {
                // using an item of types 11, 13, 14, 16, 19, 20 (for the role or a pet): one less
                ItemRec item = h.find((Integer) f.get(1));
                if (item == null || !h.bag.contains(item)) {
                    return false;
                }
                item.count--;
                if (item.count == 0) {
                    h.bag.remove(item);
                }
                count(reply, item);
                reply.send(78, body);
                return true;
            }
            case 50:
                body.writeByte(h.bank.size());
                for (ItemRec item : h.bank) {
                    body.writeInt(item.id);
                    // a set price follows the marker 单价: in the name
                    body.str(item.shopPrice > 0 ? item.name + " 单价:" + item.shopPrice : item.name);
                    body.writeShort(item.icon);
                    body.writeByte(item.count);
                    body.writeInt(item.shopPrice);
                }
                reply.send(50, body);
                return true;
            case 52:
                body.writeByte(goods.size());
                for (ItemRec item : goods) {
                    body.writeInt(item.id);
                    body.str(item.name);
                    body.writeShort(item.icon);
                    body.writeByte(item.type);
                    body.writeShort(item.price);
                }
                reply.send(52, body);
                return true;
            case 94:
                for (int i = 1; i < f.size(); i += 2) {
                    ItemRec item = findIn(h.bank, (Integer) f.get(i));
                    if (item != null) {
                        item.shopPrice = (Integer) f.get(i + 1);
                    }
                }
                reply.send(94, body);
                return true;
            case 102: {
                if ((Integer) f.get(0) > 2) {
                    // gift packs and names: the services part
                    return false;
                }
                ItemRec prop = h.find((Integer) f.get(1));
                if (prop == null || !h.props.contains(prop)) {
                    reply.notice("道具不存在！");
                } else if ((Integer) f.get(0) == 2) {
                    reply.notice(prop.name + "：剩余" + prop.count + "个");
                } else if ((Integer) f.get(0) == 1 && (prop.price & 0x8000) != 0) {
                    prop.count--;
                    if (prop.count == 0) {
                        h.props.remove(prop);
                    }
                    count(reply, prop);
                    reply.notice("使用了" + prop.name + "。");
                } else {
                    return false;
                }
                return true;
            }
            case 136:
                security(reply, me.account, (String) f.get(0), (Integer) f.get(1));
                return true;
            case 177: {
                // another role's pets: each as reply 44 writes it after its first byte
                StandInServer.RoleRec other = server.roles.get(f.get(0));
                if (other == null) {
                    return false;
                }
                body.writeByte(of(other).pets.size());
                for (ItemRec pet : of(other).pets) {
                    java.io.ByteArrayOutputStream one = new java.io.ByteArrayOutputStream();
                    StandInServer.Out layout = new StandInServer.Out();
                    pet.pet.write(pet, layout);
                    layout.writeTo(one);
                    body.write(one.toByteArray(), 1, one.size() - 1);
                }
                reply.send(177, body);
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * One queued operation {id, n, k} (ScreenPainter/Item: 0 use or equip, 1 unequip, 2 discard) for
     * the role or, with a pet's id as the target, for that pet. The client has already moved
     * equipment and dropped discarded items; a used item's new count and the role's HP/MP (79) go
     * back to it.
     */
    private void apply(Holdings h, StandInServer.Reply reply, ItemRec target, int id, int n, int op)
            throws IOException {
        // the bag's stack first; a withdrawal takes the bank's one of the same id
        ItemRec item = op == 4 ? findIn(h.bank, id) : h.find(id);
        if (op == 6 && goods(id) != null && h.money >= goods(id).price * n) {
            // buying from a shop: the goods' price, the item in the bag under the goods' id
            h.money -= goods(id).price * n;
            move(goods(id).copy(n), n, null, h.bag);
            return;
        }
        if (item == null) {
            return;
        }
        if (target != null && target.pet != null && item.type >= 81 && item.type <= 83) {
            ItemRec[] gear = target.pet.gear;
            ItemRec worn = gear[item.type - 81];
            if (op == 0 && h.bag.remove(item)) {
                if (worn != null) {
                    h.bag.add(worn);
                }
                gear[item.type - 81] = item;
            } else if (op == 1 && worn == item) {
                gear[item.type - 81] = null;
                h.bag.add(item);
            }
        } else if (op == 0 && item.isEquipment() && h.bag.contains(item)) {
            int slot = slot(item.type);
            if (slot < 0) {
                return;
            }
            if (h.worn[slot] != null) {
                h.bag.add(h.worn[slot]);
            }
            h.bag.remove(item);
            h.worn[slot] = item;
            if ((item.attributes[0] & 0xff) == 2) {
                // bind on equip: now bound
                item.attributes[0] = (char) (item.attributes[0] & 0xff00 | 3);
            }
        } else if (op == 0 && h.bag.contains(item)) {
            item.count -= Math.min(n, item.count);
            if (item.type == 1 || item.type == 4) {
                h.hp = Math.min(h.maxHp, h.hp + item.attributes[1]);
            } else if (item.type == 2 || item.type == 5) {
                h.mp = Math.min(h.maxMp, h.mp + item.attributes[1]);
            }
            if (item.count == 0) {
                h.bag.remove(item);
            }
            count(reply, item);
            StandInServer.Out hpMp = new StandInServer.Out();
            hpMp.writeInt(h.hp);
            hpMp.writeShort(h.mp);
            reply.push(79, hpMp);
        } else if (op == 1) {
            for (int slot = 0; slot < h.worn.length; slot++) {
                if (h.worn[slot] == item) {
                    h.worn[slot] = null;
                    h.bag.add(item);
                }
            }
        } else if (op == 2 && h.bag.contains(item)) {
            item.count -= Math.min(n, item.count);
            if (item.count == 0) {
                h.bag.remove(item);
            }
        } else if (op == 3 && h.bag.contains(item)) {
            move(item, n, h.bag, h.bank);
        } else if (op == 4) {
            move(item, n, h.bank, h.bag);
        } else if (op == 5 && h.bag.contains(item)) {
            // selling to a shop: half the price back
            h.money += item.price * Math.min(n, item.count) / 2;
            move(item, n, h.bag, null);
        }
    }

    /** Moves n of the item from one list (or none) to another (or none), stacking by id. */
    static void move(ItemRec item, int n, List<ItemRec> from, List<ItemRec> to) {
        n = Math.min(n, item.count);
        boolean whole = n == item.count;
        if (from != null && whole) {
            from.remove(item);
        } else if (from != null) {
            item.count -= n;
        }
        ItemRec there = null;
        for (ItemRec other : to == null ? List.<ItemRec>of() : to) {
            there = other.id == item.id ? other : there;
        }
        if (there != null) {
            there.count += n;
        } else if (to != null) {
            to.add(whole ? item : item.copy(n));
        }
    }

    /** The shop goods of that id, or null. */
    ItemRec goods(int id) {
        return findIn(goods, id);
    }

    static ItemRec findIn(List<ItemRec> list, int id) {
        for (ItemRec item : list) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /** Whether a lock is in force in the session of this reply. */
    static boolean locked(StandInServer.Reply reply) {
        return reply.session != null && reply.session.lock != null;
    }

    /** The commands a lock in force refuses, beside 47: {command, field, value} or {command}. */
    private static final int[][] GUARDED = {{49}, {51}, {96}, {113}, {175}, {176}, {117, 0, 3}, {67, 0, 5},
            {17, 1, 2}, {33}, {36}, {39}, {181}};

    /** For StandInServer: refuses a guarded command while a lock is in force. */
    boolean refuses(StandInServer.Reply reply, StandInServer.RoleRec me, int cmd, List<Object> f) throws IOException {
        for (int[] guarded : locked(reply) && me != null ? GUARDED : new int[0][]) {
            if (guarded[0] == cmd && (guarded.length == 1 || (Integer) f.get(guarded[1]) == guarded[2])) {
                refuse(reply, of(me));
                return true;
            }
        }
        return false;
    }

    /** The bag and money as they stand (the client may have changed its own), and a notice. */
    private static void refuse(StandInServer.Reply reply, Holdings h) throws IOException {
        reply.push(44, items(h));
        StandInGuild.money(reply, h);
        notice(reply, "账号已锁定，请先解锁！");
    }

    /** Command 136: mode 1 locks the account with the password, 2 unlocks it, 3 changes the password. */
    private void security(StandInServer.Reply reply, StandInServer.Account account, String password, int mode)
            throws IOException {
        String lock = locks.get(account);
        if (mode == 1 && lock != null) {
            reply.notice("账号已经锁定！");
        } else if (mode == 1) {
            locks.put(account, password);
            reply.notice("账号已锁定。");
        } else if (mode == 2 && lock == null) {
            reply.notice("账号没有锁定！");
        } else if (mode == 2 && !lock.equals(password)) {
            reply.notice("密码错误！");
        } else if (mode == 2) {
            locks.remove(account);
            reply.session.lock = null;
            reply.notice("账号已解锁。");
        } else if (mode == 3) {
            account.password = password;
            // kind 8: the client keeps the new password for its next login
            StandInServer.Out body = new StandInServer.Out();
            body.writeByte(8);
            body.str(password);
            reply.send(97, body);
            notice(reply, "密码修改成功。");
        }
    }
}
