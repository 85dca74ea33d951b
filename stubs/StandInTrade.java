/*
 * Stand-in for the game server's trade, a part of StandInServer (which can't be had
 * here either). It keeps the mall and the recharge list, and answers with the items and money that
 * StandInItems holds per role:
 * - Mall: 116 the categories, 92 a category's goods, 117 {3, receiver, item} buys for the role or a
 *   friend (bound gold first, then gold; refused when short), {4, friend, item} tells the friend of a
 *   wish. Recharge is billing: the core answers 123 as not paid; this part only pushes the recharge
 *   list (reply 123) on entering the world.
 * - Market (gold exchange): 114 lists the open orders {id, type 1 buy / 2 sell, price per lot, lots}
 *   and, with the type negated, the role's own; 113 {type, lots, price} places an order, holding its
 *   money (buy) or its 100 gold a lot (sell; refused when short), and matches it with the other
 *   roles' orders of the other type at their price (a buy takes sells at or below its price,
 *   cheapest first; a sell takes buys at or above, dearest first): the buyer gets bound gold, the
 *   seller money; 115 {id} cancels the role's own order and gives back what it held.
 * - Player shops: a role's shop is its bank items with a price set (command 94, StandInItems); 95
 *   {owner} lists them, 96 {owner, item, count, price} buys at the shop's price (refused when the
 *   money is short): the items move from the owner's bank to the buyer's bag, the money the other
 *   way.
 * - Auction: 175 {item, count, start, buy-now, hours} takes the items from the bag into a lot; 173
 *   {type, level, name, from, count} finds lots by the search form's category (the highest ticked
 *   one) or, with a name, by name, of that equipment level unless 0, a page at a time; 172 lists the
 *   role's own lots, 174 {code} one lot; 176 {code, price}: -1 cancels the role's own lot (the
 *   items go back), the buy-now price or more buys it at once, a lower price is a bid above the
 *   current price (or at it before the first bid). Money is checked, not held, for a bid; no clock
 *   ends a lot.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class StandInTrade extends StandInServer.Part {

    /** Mall categories {code, name} and their goods, by code. */
    private final String[] categories = {"药品", "装备"};
    private final List<List<StandInItems.ItemRec>> mall = new ArrayList<>();
    private int nextId = 90001;

    static final class Order {
        int id, type, lots, price;
        StandInServer.RoleRec owner;
    }

    final List<Order> orders = new ArrayList<>();
    private int nextOrder = 1;

    static final class Lot {
        int code, price, buyNow, hours;
        StandInItems.ItemRec item;
        StandInServer.RoleRec owner, bidder;
    }

    final List<Lot> lots = new ArrayList<>();
    private int nextLot = 1;
    /** The search form's categories: equipment types by the client's slot (StandInItems.slot). */
    private static final int[] CATEGORY_SLOTS = {5, 8, 10, 11, 4, 7, 3, 2, 6, 9, 0, 12, 1, 13, 15, 14};

    StandInTrade(StandInServer server) {
        super(server);
        StandInItems.ItemRec potion = new StandInItems.ItemRec(1, "大生命药水", 1, 5, new char[] {1, 200});
        StandInItems.ItemRec sword = StandInItems.equipment(26, "勇者之剑", 1, 0, 40, 0);
        sword.price = 30;
        StandInItems.ItemRec wings = StandInItems.equipment(79, "天使之翼", 1, 0, 0, 20);
        wings.price = 300;
        mall.add(numbered(List.of(potion)));
        mall.add(numbered(List.of(sword, wings)));
    }

    private List<StandInItems.ItemRec> numbered(List<StandInItems.ItemRec> goods) {
        for (StandInItems.ItemRec item : goods) {
            item.id = nextId++;
        }
        return goods;
    }

    /** After entering the world: the recharge list (reply 123), {name, id, amounts "a|b|...?"}. */
    void entered(StandInServer.Reply reply) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(2);
        body.str("充值卡");
        body.writeInt(1);
        body.str("10|30|50?");
        body.str("激活码");
        body.writeInt(2);
        body.str(null);
        reply.push(123, body);
    }

    private StandInItems.ItemRec mallGoods(int id) {
        for (List<StandInItems.ItemRec> goods : mall) {
            StandInItems.ItemRec item = StandInItems.findIn(goods, id);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    private static StandInServer.Out value(int kind, int value) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(kind);
        body.writeInt(value);
        return body;
    }

    /** Money (98 kind 15), bound gold (13) and gold (7) to the role's client. */
    private void golds(StandInServer.RoleRec role, StandInServer.Reply reply) throws IOException {
        StandInItems.Holdings h = server.items.of(role);
        int[][] values = {{15, h.money}, {13, h.boundGold}, {7, h.gold}};
        for (int[] v : values) {
            if (reply != null) {
                reply.push(98, value(v[0], v[1]));
            } else {
                server.push(role, 98, value(v[0], v[1]));
            }
        }
    }

    /** Reply 114: the market's orders, then the role's own with the type negated. */
    private StandInServer.Out orders(StandInServer.RoleRec me) throws IOException {
        List<int[]> rows = new ArrayList<>();
        for (Order o : orders) {
            rows.add(new int[] {o.id, o.type, o.price, o.lots});
        }
        for (Order o : orders) {
            if (o.owner == me) {
                rows.add(new int[] {o.id, -o.type, o.price, o.lots});
            }
        }
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(rows.size());
        for (int[] row : rows) {
            body.writeInt(row[0]);
            body.writeByte(row[1]);
            body.writeInt(row[2]);
            body.writeInt(row[3]);
        }
        return body;
    }

    /** Matches a new order with the standing orders of the other type, at their price. */
    private void match(Order o) throws IOException {
        while (o.lots > 0) {
            Order best = null;
            for (Order other : orders) {
                boolean fits = other.type != o.type && other.owner != o.owner
                        && (o.type == 1 ? other.price <= o.price : other.price >= o.price);
                if (fits && (best == null || (o.type == 1 ? other.price < best.price : other.price > best.price))) {
                    best = other;
                }
            }
            if (best == null) {
                return;
            }
            int n = Math.min(o.lots, best.lots);
            Order buy = o.type == 1 ? o : best, sell = o.type == 1 ? best : o;
            StandInItems.Holdings buyer = server.items.of(buy.owner), seller = server.items.of(sell.owner);
            // the buyer held its own price a lot: what the standing price leaves over goes back
            buyer.money += (buy.price - best.price) * n;
            buyer.boundGold += 100 * n;
            seller.money += best.price * n;
            o.lots -= n;
            best.lots -= n;
            if (best.lots == 0) {
                orders.remove(best);
            }
            golds(best.owner, null);
        }
    }

    /** Reply 95: the owner's bank items that have a price. */
    private StandInServer.Out shop(StandInServer.RoleRec owner) throws IOException {
        List<StandInItems.ItemRec> goods = new ArrayList<>();
        for (StandInItems.ItemRec item : server.items.of(owner).bank) {
            if (item.shopPrice > 0) {
                goods.add(item);
            }
        }
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(goods.size());
        for (StandInItems.ItemRec item : goods) {
            body.writeInt(item.id);
            body.str(item.name);
            body.writeShort(item.icon);
            body.writeByte(item.count);
            body.writeInt(item.shopPrice);
        }
        return body;
    }

    /** The search form's category of an item type: 0-15 by slot, 16 pet gear, 17 other. */
    static int category(int type) {
        for (int i = 0; i < CATEGORY_SLOTS.length; i++) {
            if (StandInItems.slot(type) == CATEGORY_SLOTS[i]) {
                return i;
            }
        }
        return type >= 81 && type <= 83 ? 16 : 17;
    }

    private Lot lot(int code) {
        for (Lot lot : lots) {
            if (lot.code == code) {
                return lot;
            }
        }
        return null;
    }

    /** A lot as SaveRecord reads it (174): code, the item's envelope, prices, the time text. */
    private static void write(Lot lot, StandInServer.Out body, String name) throws IOException {
        body.writeInt(lot.code);
        lot.item.writeEnvelope(body, lot.item.count);
        body.writeInt(lot.price);
        body.writeInt(lot.buyNow);
        body.str(name);
    }

    /** Reply 46 to the role's client: the item's new count in the bag (0: gone). */
    private static void count(StandInServer.Reply reply, StandInItems.ItemRec item, int count) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        item.writeEnvelope(body, count);
        reply.push(46, body);
    }

    private static StandInServer.Out text(String text) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.str(text);
        return body;
    }

    @Override
    boolean handle(int cmd, List<Object> f, StandInServer.Reply reply, StandInServer.RoleRec me) throws IOException {
        if (me == null) {
            return false;
        }
        StandInItems.Holdings h = server.items.of(me);
        StandInServer.Out body = new StandInServer.Out();
        switch (cmd) {
            case 116:
                body.writeByte(categories.length);
                for (int i = 0; i < categories.length; i++) {
                    body.writeByte(i + 1);
                    body.str(categories[i]);
                }
                reply.send(116, body);
                return true;
            case 92: {
                int code = (Integer) f.get(0);
                if (code < 1 || code > mall.size()) {
                    return false;
                }
                body.writeByte(mall.get(code - 1).size());
                for (StandInItems.ItemRec item : mall.get(code - 1)) {
                    body.writeByte(45);
                    item.write(body);
                }
                reply.send(92, body);
                return true;
            }
            case 117: {
                int op = (Integer) f.get(0), to = (Integer) f.get(1);
                StandInItems.ItemRec goods = mallGoods((Integer) f.get(2));
                StandInServer.RoleRec receiver = to == 0 ? me : server.roles.get(to);
                if (goods == null || receiver == null || op != 3 && op != 4) {
                    return false;
                }
                if (op == 4) {
                    server.push(receiver, 255, text(me.name + "希望得到" + goods.name + "。"));
                    reply.notice("已向" + receiver.name + "许愿。");
                    return true;
                }
                if (h.boundGold + h.gold < goods.price) {
                    reply.notice("金币不足！");
                    return true;
                }
                int bound = Math.min(h.boundGold, goods.price);
                h.boundGold -= bound;
                h.gold -= goods.price - bound;
                StandInItems.ItemRec bought = goods.copy(1);
                server.items.give(receiver, bought);
                reply.push(98, value(13, h.boundGold));
                reply.push(98, value(7, h.gold));
                if (receiver != me) {
                    server.push(receiver, 255, text(me.name + "送给你" + goods.name + "。"));
                }
                reply.send(117, body);
                return true;
            }
            case 95: {
                StandInServer.RoleRec owner = server.roles.get(f.get(0));
                if (owner == null) {
                    return false;
                }
                reply.send(95, shop(owner));
                return true;
            }
            case 96: {
                StandInServer.RoleRec owner = server.roles.get(f.get(0));
                if (owner == null) {
                    return false;
                }
                StandInItems.Holdings seller = server.items.of(owner);
                StandInItems.ItemRec item = StandInItems.findIn(seller.bank, (Integer) f.get(1));
                int n = (Integer) f.get(2);
                if (item == null || item.shopPrice == 0 || n < 1 || n > item.count) {
                    reply.notice("商品已经卖出！");
                } else if (h.money < item.shopPrice * n) {
                    reply.notice("金钱不足！");
                } else {
                    h.money -= item.shopPrice * n;
                    seller.money += item.shopPrice * n;
                    StandInItems.ItemRec bought = item.copy(n);
                    StandInItems.move(item, n, seller.bank, null);
                    server.items.give(me, bought);
                    golds(me, reply);
                    golds(owner, null);
                }
                reply.send(95, shop(owner));
                return true;
            }
            case 114:
                reply.send(114, orders(me));
                return true;
            case 175: {
                StandInItems.ItemRec item = StandInItems.findIn(h.bag, (Integer) f.get(0));
                int n = (Integer) f.get(1);
                if (item == null || n < 1 || n > item.count) {
                    reply.notice("不可以拍卖该物品");
                    return true;
                }
                Lot lot = new Lot();
                lot.code = nextLot++;
                lot.price = (Integer) f.get(2);
                lot.buyNow = (Integer) f.get(3);
                lot.hours = (Integer) f.get(4);
                lot.owner = me;
                lot.item = item.copy(n);
                count(reply, item, item.count - n);
                StandInItems.move(item, n, h.bag, null);
                lots.add(lot);
                reply.notice("物品已经上架拍卖。");
                return true;
            }
            case 173: {
                int type = (Integer) f.get(0), level = (Integer) f.get(1), from = (Integer) f.get(3);
                String name = (String) f.get(2);
                List<Lot> found = new ArrayList<>();
                for (Lot lot : lots) {
                    StandInItems.ItemRec item = lot.item;
                    int needs = item.isEquipment() ? item.attributes[0] >> 8 : 0;
                    if ((name == null || name.isEmpty() ? category(item.type) == type : item.name.contains(name))
                            && (level == 0 || needs == level)) {
                        found.add(lot);
                    }
                }
                List<Lot> page = found.subList(Math.min(from, found.size()), Math.min(from + (Integer) f.get(4), found.size()));
                body.writeInt(from > 0 ? Math.max(0, from - (Integer) f.get(4)) : -1);
                body.writeInt(from + page.size() < found.size() ? from + page.size() : 0);
                body.writeByte(page.size());
                for (Lot lot : page) {
                    body.writeInt(lot.code);
                    body.str(lot.item.name);
                }
                reply.send(173, body);
                return true;
            }
            case 172: {
                List<Lot> own = new ArrayList<>();
                for (Lot lot : lots) {
                    if (lot.owner == me) {
                        own.add(lot);
                    }
                }
                body.writeByte(own.size());
                for (Lot lot : own) {
                    body.writeByte(174);
                    write(lot, body, lot.item.name);
                }
                reply.send(172, body);
                return true;
            }
            case 174:
            case 176: {
                Lot lot = lot((Integer) f.get(0));
                int price = cmd == 176 ? (Integer) f.get(1) : 0;
                if (lot == null) {
                    reply.notice("拍卖已经结束！");
                    return true;
                } else if (cmd == 176 && price == -1) {
                    if (lot.owner != me) {
                        return false;
                    }
                    lots.remove(lot);
                    server.items.give(me, lot.item);
                    reply.notice("拍卖已经取消。");
                    return true;
                } else if (cmd == 176 && h.money < Math.min(price, lot.buyNow)) {
                    reply.notice("金钱不足！");
                    return true;
                } else if (cmd == 176 && price >= lot.buyNow) {
                    lots.remove(lot);
                    h.money -= lot.buyNow;
                    server.items.of(lot.owner).money += lot.buyNow;
                    server.items.give(me, lot.item);
                    golds(me, reply);
                    golds(lot.owner, null);
                    reply.notice("购买成功！");
                    return true;
                } else if (cmd == 176 && (price < lot.price || price == lot.price && lot.bidder != null)) {
                    reply.notice("你竞标的价格低于当前价！");
                    return true;
                } else if (cmd == 176) {
                    lot.price = price;
                    lot.bidder = me;
                }
                write(lot, body, "剩余" + lot.hours + "小时");
                reply.send(174, body);
                return true;
            }
            case 113: {
                Order o = new Order();
                o.type = (Integer) f.get(0);
                o.lots = (Integer) f.get(1);
                o.price = (Integer) f.get(2);
                o.owner = me;
                if (o.type != 1 && o.type != 2 || o.lots < 1 || o.price < 1) {
                    reply.notice("价格和数量不能为0！");
                    return true;
                } else if (o.type == 1 ? h.money < o.lots * o.price : h.gold < o.lots * 100) {
                    reply.notice(o.type == 1 ? "金钱不足！" : "金币不足！");
                    return true;
                }
                if (o.type == 1) {
                    h.money -= o.lots * o.price;
                } else {
                    h.gold -= o.lots * 100;
                }
                o.id = nextOrder++;
                match(o);
                if (o.lots > 0) {
                    orders.add(o);
                }
                golds(me, reply);
                reply.send(114, orders(me));
                return true;
            }
            case 115: {
                Order o = null;
                for (Order other : orders) {
                    o = other.id == (Integer) f.get(0) && other.owner == me ? other : o;
                }
                if (o == null) {
                    reply.notice("没有这个订单！");
                    return true;
                }
                orders.remove(o);
                if (o.type == 1) {
                    h.money += o.lots * o.price;
                } else {
                    h.gold += o.lots * 100;
                }
                golds(me, reply);
                reply.send(114, orders(me));
                return true;
            }
            default:
                return false;
        }
    }
}
