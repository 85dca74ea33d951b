/*
 * Stand-in for the game server's quests, a part of StandInServer (which can't be had
 * here either). It holds a few quests of its own, each given by one NPC and ended at another, and
 * per role the quests taken and the quests done. Plain rules:
 * - A quest's NPC (command 41) lists the quests it gives that the role has neither taken nor done
 *   (phase 0) and the role's quests that end there (phase 2 when complete, else 1).
 * - A quest is complete when the role's bag holds every item it asks for; one that asks for none
 *   is complete once taken (the way to its end NPC is the quest).
 * - Command 42 status 0 takes a quest, status 1 hands a complete one in: the asked items leave the
 *   bag and the rewards (money, experience, items) come; 35 drops a quest (reply 55 phase 5).
 * - With the world poll (command 0), reply 56 tells of a taken quest that has become complete.
 * - The search (91) names the quests the role can still take; entering the world sends the role's
 *   quest list (41). A quest's text names its end NPC as a pathfinding link; its reward item's
 *   data comes with 45.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StandInQuests extends StandInServer.Part {

    /** A quest: its NPCs (templates), texts, the items to bring and the rewards. */
    static final class QuestDef {
        final int id, giver, end, money, exp;
        final String title, summary, target;
        final String[] items;
        final int[] counts;
        /** An item reward, or null. */
        final StandInItems.ItemRec reward;

        QuestDef(int id, String title, int giver, int end, String summary, String target, String[] items, int[] counts,
                int money, int exp, StandInItems.ItemRec reward) {
            this.id = id;
            this.title = title;
            this.giver = giver;
            this.end = end;
            this.summary = summary;
            this.target = target;
            this.items = items;
            this.counts = counts;
            this.money = money;
            this.exp = exp;
            this.reward = reward;
        }
    }

    static final class Log {
        final List<QuestDef> taken = new ArrayList<>();
        final Set<Integer> done = new HashSet<>();
        /** The taken quests told complete (reply 56, or phase 2 as they were taken). */
        final Set<Integer> told = new HashSet<>();
    }

    /** Ids of the reward items, apart from the ids StandInItems hands out. */
    private static int nextRewardId = 40001;

    static final QuestDef[] QUESTS = {
        new QuestDef(1, "初入帝都", 101, 113, "村长要你去市集拜访商人钱多多，他有话对你说。", "拜访商人钱多多",
                new String[0], new int[0], 200, 50, null),
        new QuestDef(2, "药水储备", 101, 101, "村长要为守城的士兵备下药水。", "带8瓶生命药水给村长",
                new String[] {"生命药水"}, new int[] {8}, 0, 80, reward("魔法药水", 2)),
        new QuestDef(3, "巡视帝都", 101, 101, "村长要你在城中走一圈，看看各处是否安好。", "巡视后回报村长",
                new String[0], new int[0], 0, 30, null),
    };

    final Map<Integer, Log> logs = new HashMap<>();

    StandInQuests(StandInServer server) {
        super(server);
    }

    private static StandInItems.ItemRec reward(String name, int count) {
        StandInItems.ItemRec item = new StandInItems.ItemRec(2, name, 2, 10, new char[] {1, 50});
        item.id = nextRewardId++;
        item.count = count;
        return item;
    }

    Log of(StandInServer.RoleRec role) {
        return logs.computeIfAbsent(role.id, id -> new Log());
    }

    static QuestDef find(int id) {
        for (QuestDef q : QUESTS) {
            if (q.id == id) {
                return q;
            }
        }
        return null;
    }

    private int held(StandInServer.RoleRec role, String name) {
        int n = 0;
        for (StandInItems.ItemRec item : server.items.of(role).bag) {
            n += item.name.equals(name) ? item.count : 0;
        }
        return n;
    }

    private boolean complete(StandInServer.RoleRec role, QuestDef q) {
        for (int i = 0; i < q.items.length; i++) {
            if (held(role, q.items[i]) < q.counts[i]) {
                return false;
            }
        }
        return true;
    }

    /** The quest body (Quest.readFrom(43)) after its tag 43; the end NPC is a pathfinding link. */
    private void write(StandInServer.Out body, StandInServer.RoleRec role, QuestDef q, int phase) throws IOException {
        StandInWorld.Npc end = StandInWorld.npc(q.end);
        int map = 0;
        for (StandInWorld.MapDef m : StandInWorld.MAPS) {
            map = java.util.Arrays.asList(m.npcs).contains(end) ? m.id : map;
        }
        body.writeByte(43);
        body.writeByte(phase);
        body.writeShort(q.id);
        body.str(q.title);
        body.str(q.summary);
        body.str(q.target);
        body.str("<寻路" + end.name + "," + map + "," + end.col + "," + end.row + ">");
        body.writeByte(q.items.length);
        for (int i = 0; i < q.items.length; i++) {
            body.writeInt(0);
            body.str(q.items[i]);
            body.writeByte(Math.min(held(role, q.items[i]), q.counts[i]));
            body.writeByte(q.counts[i]);
        }
        // rewards {id, name, type, amount}: money (2) and experience (3) carry the amount as id
        List<Object[]> rewards = new ArrayList<>();
        if (q.money > 0) {
            rewards.add(new Object[] {q.money, "金钱", 2, 0});
        }
        if (q.exp > 0) {
            rewards.add(new Object[] {q.exp, "经验", 3, 0});
        }
        if (q.reward != null) {
            rewards.add(new Object[] {q.reward.id, q.reward.name, 0, q.reward.count});
        }
        body.writeByte(rewards.size());
        for (Object[] r : rewards) {
            body.writeInt((Integer) r[0]);
            body.str((String) r[1]);
            body.writeByte((Integer) r[2]);
            body.writeByte((Integer) r[3]);
        }
    }

    private int phase(StandInServer.RoleRec role, QuestDef q) {
        return complete(role, q) ? 2 : 1;
    }

    /** After reply 87: the role's quest list (41). */
    void entered(StandInServer.Reply reply, StandInServer.RoleRec role) throws IOException {
        Log log = of(role);
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(log.taken.size());
        for (QuestDef q : log.taken) {
            write(body, role, q, phase(role, q));
        }
        reply.push(41, body);
    }

    @Override
    boolean handle(int cmd, List<Object> f, StandInServer.Reply reply, StandInServer.RoleRec me) throws IOException {
        if (me == null) {
            return false;
        }
        Log log = of(me);
        StandInServer.Out body = new StandInServer.Out();
        switch (cmd) {
            case 41: {
                int npc = (Integer) f.get(0);
                List<QuestDef> rows = new ArrayList<>();
                for (QuestDef q : QUESTS) {
                    if (log.taken.contains(q) ? q.end == npc : q.giver == npc && !log.done.contains(q.id)) {
                        rows.add(q);
                    }
                }
                body.writeByte(rows.size());
                for (QuestDef q : rows) {
                    write(body, me, q, log.taken.contains(q) ? phase(me, q) : 0);
                }
                reply.send(41, body);
                return true;
            }
            case 42: {
                QuestDef q = find((Integer) f.get(1));
                if (q == null) {
                    return false;
                }
                if ((Integer) f.get(0) == 0 && !log.taken.contains(q) && !log.done.contains(q.id)) {
                    log.taken.add(q);
                    if (complete(me, q)) {
                        log.told.add(q.id);
                    }
                    write(body, me, q, phase(me, q));
                    reply.push(43, tail(body));
                } else if ((Integer) f.get(0) == 1 && log.taken.contains(q) && complete(me, q)) {
                    handIn(reply, me, log, q);
                } else {
                    reply.notice("无法完成该操作！");
                    return true;
                }
                reply.send(42, new StandInServer.Out());
                return true;
            }
            case 35: {
                QuestDef q = find((Integer) f.get(0));
                if (q == null || !log.taken.remove(q)) {
                    return false;
                }
                body.writeShort(q.end);
                write(body, me, q, 5);
                reply.push(55, body);
                reply.send(35, new StandInServer.Out());
                return true;
            }
            case 91: {
                List<String> open = new ArrayList<>();
                for (QuestDef q : QUESTS) {
                    if (!log.taken.contains(q) && !log.done.contains(q.id)) {
                        open.add(q.title + "（" + StandInWorld.npc(q.giver).name + "）");
                    }
                }
                body.writeByte(open.size());
                for (String name : open) {
                    body.str(name);
                }
                reply.send(91, body);
                return true;
            }
            case 45: {
                // a reward item shown in a quest's text
                for (QuestDef q : QUESTS) {
                    if (q.reward != null && q.reward.id == (Integer) f.get(0)) {
                        q.reward.write(body);
                        reply.send(45, body);
                        return true;
                    }
                }
                return false;
            }
            default:
                return false;
        }
    }

    /** Command 0: reply 56 {end NPC, quest, summary} for each taken quest complete since it was told. */
    void poll(StandInServer.Reply reply, StandInServer.RoleRec role) throws IOException {
        Log log = of(role);
        for (QuestDef q : log.taken) {
            if (!complete(role, q)) {
                log.told.remove(q.id);
            } else if (log.told.add(q.id)) {
                StandInServer.Out body = new StandInServer.Out();
                body.writeShort(q.end);
                body.writeShort(q.id);
                body.str(q.summary);
                reply.push(56, body);
            }
        }
    }

    /** Status 1: the asked items leave the bag (46), the money (98 kind 15), experience (16) and items come. */
    private void handIn(StandInServer.Reply reply, StandInServer.RoleRec me, Log log, QuestDef q) throws IOException {
        StandInItems.Holdings h = server.items.of(me);
        log.taken.remove(q);
        log.done.add(q.id);
        for (int i = 0; i < q.items.length; i++) {
            int need = q.counts[i];
            for (StandInItems.ItemRec item : new ArrayList<>(h.bag)) {
                if (need > 0 && item.name.equals(q.items[i])) {
                    int n = Math.min(need, item.count);
                    item.count -= n;
                    need -= n;
                    if (item.count == 0) {
                        h.bag.remove(item);
                    }
                    StandInServer.Out count = new StandInServer.Out();
                    item.writeEnvelope(count, item.count);
                    reply.push(46, count);
                }
            }
        }
        h.money += q.money;
        h.exp += q.exp;
        reply.push(98, value(15, h.money));
        reply.push(98, value(16, h.exp));
        if (q.reward != null) {
            StandInItems.ItemRec item = new StandInItems.ItemRec(q.reward.type, q.reward.name, q.reward.icon,
                    q.reward.price, q.reward.attributes.clone());
            item.count = q.reward.count;
            server.items.give(me, item);
        }
    }

    private static StandInServer.Out value(int kind, int value) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(kind);
        body.writeInt(value);
        return body;
    }

    /** Reply 43 carries the quest body without the tag 43 that lists put before it. */
    private static StandInServer.Out tail(StandInServer.Out tagged) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        tagged.writeTo(bytes);
        StandInServer.Out body = new StandInServer.Out();
        body.write(bytes.toByteArray(), 1, bytes.size() - 1);
        return body;
    }
}
