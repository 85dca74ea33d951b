/*
 * Stand-in for the game server's trade (jobs J23-J29), a part of StandInServer (which can't be had
 * here either). It keeps the mall and the recharge list, and answers with the items and money that
 * StandInItems holds per role:
 * - Mall: 116 the categories, 92 a category's goods, 117 {3, receiver, item} buys for the role or a
 *   friend (bound gold first, then gold; refused when short), {4, friend, item} tells the friend of a
 *   wish. Recharge is billing: the core answers 123 as not paid; this part only pushes the recharge
 *   list (reply 123) on entering the world.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class StandInTrade extends StandInServer.Part {

    /** Mall categories {code, name} and their goods, by code. */
    private final String[] categories = {"药品", "装备"};
    private final List<List<StandInItems.ItemRec>> mall = new ArrayList<>();
    private int nextId = 90001;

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
            default:
                return false;
        }
    }
}
