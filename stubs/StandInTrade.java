/*
 * Stand-in for the game server's trade (jobs J23-J29), a part of StandInServer (which can't be had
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

    StandInTrade(StandInServer server) {
        super(server);
        StandInItems.ItemRec potion = new StandInItems.ItemRec(1, "大生命药水", 1, 5, new char[] {1, 200});
        StandInItems.ItemRec sword = StandInItems.equipment(26, "勇者之剑", 1, 0, 40, 0);
        sword.price = 30;
        StandInItems.ItemRec wings = StandInItems.equipment(79, "天使之翼", 1, 0, 0, 20);
        wings.price = 100;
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
            StandInItems.ItemRec item = StandInItems.in(goods, id);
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
                StandInItems.ItemRec item = StandInItems.in(seller.bank, (Integer) f.get(1));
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
