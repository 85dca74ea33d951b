/*
 * Stand-in for the game server's guilds, a part of StandInServer (which can't be had here
 * either). It keeps the guilds, their members with their posts and honours, announcement, level,
 * funds and alliance, and answers the guild NPC's commands (29 create, 33 the dialog-33 actions,
 * 34 guild quests, 178 and 181 the guild shop and donated goods), the guild screen's (32 members,
 * 36 manage, 183 announcement), recruiting (30, answered by 40) and alliance and war (38 guild
 * search, 39 declare war, 160 alliance). Members get reply 182 (guild values) and 184
 * (announcement) on entering the world and whenever these change.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StandInGuild extends StandInServer.Part {

    static final class Guild {
        final int id;
        String name, notice = "";
        int level = 1, construction;
        boolean disbanding;
        Guild ally;
        /** Each member's post (Role.guildPost: 1 leader, 2 vice-leader, 3 elder, 4 deacon, 0 none) and honour. */
        final Map<StandInServer.RoleRec, int[]> members = new LinkedHashMap<>();

        Guild(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * What each post may do by command 36 (ranks 1 abdicate ... 7 expel), as menu 133 offers it, to
     * a member of a lower post; recruiting (30) is for posts 1, 2 and 4, as the client allows it.
     */
    private static final int[][] MAY = {{}, {1, 2, 3, 4, 5, 6, 7}, {4, 6, 7}, {5, 6, 7}, {7}};
    private static final int[] DEPOSITS = {5000, 20000, 50000};

    final List<Guild> guilds = new ArrayList<>();
    /** The guild shop (reply 178): goods with the guild level and honour they need. */
    private final List<Object[]> shop = new ArrayList<>();

    StandInGuild(StandInServer server) {
        super(server);
        shop.add(new Object[] {server.items.numbered(potion("公会药水", 1, 100)), 1, 1});
        shop.add(new Object[] {server.items.numbered(potion("公会灵药", 2, 300)), 2, 2});
    }

    private static StandInItems.ItemRec potion(String name, int type, int price) {
        return new StandInItems.ItemRec(type, name, type, price, new char[] {1, 50});
    }

    Guild guildOf(StandInServer.RoleRec role) {
        for (Guild guild : guilds) {
            if (guild.members.containsKey(role)) {
                return guild;
            }
        }
        return null;
    }

    /** The role's guild name, "" for none (reply 21). */
    String nameOf(StandInServer.RoleRec role) {
        Guild guild = guildOf(role);
        return guild == null ? "" : guild.name;
    }

    /** Reply 182: the guild values the guild info screen shows (guildHonourRank 0: in no guild). */
    private static StandInServer.Out values(Guild guild, StandInServer.RoleRec role) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        int[] member = guild == null ? new int[2] : guild.members.get(role);
        body.str(guild == null ? "" : guild.name);
        body.writeInt(member[1] * 10);
        body.writeByte(member[0]);
        body.writeByte(member[1]);
        body.writeByte(guild == null ? 0 : guild.level);
        body.writeInt(guild == null ? 0 : guild.construction);
        body.writeInt(100);
        body.writeInt(0);
        body.str(guild == null || guild.ally == null ? "" : guild.ally.name);
        body.writeByte(guild == null || guild.ally == null ? 0 : guild.ally.level);
        body.writeInt(0);
        return body;
    }

    private static StandInServer.Out text(String s) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.str(s);
        return body;
    }

    /** Sends the guild values (and the announcement) to a member: in this reply or with its next one. */
    private void update(StandInServer.Reply reply, StandInServer.RoleRec me, StandInServer.RoleRec role, Guild guild)
            throws IOException {
        if (role == me) {
            reply.push(182, values(guild, role));
            reply.push(184, text(guild == null ? "" : guild.notice));
        } else {
            server.push(role, 182, values(guild, role));
            server.push(role, 184, text(guild == null ? "" : guild.notice));
        }
    }

    /** After reply 87, for a role entering the world. */
    void entered(StandInServer.Reply reply, StandInServer.RoleRec role) throws IOException {
        Guild guild = guildOf(role);
        if (guild != null) {
            update(reply, role, role, guild);
        }
    }

    @Override
    boolean handle(int cmd, List<Object> f, StandInServer.Reply reply, StandInServer.RoleRec me) throws IOException {
        if (me == null) {
            return false;
        }
        Guild guild = guildOf(me);
        int[] mine = guild == null ? new int[2] : guild.members.get(me);
        StandInItems.Holdings held = server.items.of(me);
        StandInServer.Out body = new StandInServer.Out();
        switch (cmd) {
            case 29: {
                String name = (String) f.get(0);
                if (guild != null) {
                    reply.notice("您已经加入了一个公会！");
                    return true;
                }
                for (Guild other : guilds) {
                    if (other.name.equals(name)) {
                        reply.notice("该公会名称已被使用！");
                        return true;
                    }
                }
                guild = new Guild(guilds.size() + 1, name);
                guild.members.put(me, new int[] {1, 1});
                guilds.add(guild);
                reply.send(29, body);
                update(reply, me, me, guild);
                return true;
            }
            case 30: {
                StandInServer.RoleRec role = server.roles.get(f.get(0));
                if (guild == null || role == null) {
                    return false;
                }
                if (mine[0] != 1 && mine[0] != 2 && mine[0] != 4) {
                    reply.notice("您无权进行此操作");
                } else if (guildOf(role) != null) {
                    reply.notice(role.name + "已经加入了公会！");
                } else {
                    // A question: the answer comes back as command 40 {guild, 30, yes}.
                    body.writeInt(guild.id);
                    body.str(me.name + "邀请您加入公会" + guild.name + "，是否同意？");
                    body.writeByte(30);
                    server.push(role, 40, body);
                    reply.notice("已向" + role.name + "发出邀请。");
                }
                return true;
            }
            case 40: {
                if ((Integer) f.get(1) != 30) {
                    return false;
                }
                Guild inviting = guilds.stream().filter(g -> g.id == (Integer) f.get(0)).findFirst().orElse(null);
                if ((Integer) f.get(2) == 1 && inviting != null && guild == null) {
                    inviting.members.put(me, new int[] {0, 1});
                    update(reply, me, me, inviting);
                }
                return true;
            }
            case 32: {
                List<StandInServer.RoleRec> all = guild == null ? List.of() : new ArrayList<>(guild.members.keySet());
                int start = Math.max(0, (Integer) f.get(0)), end = Math.min(all.size(), start + (Integer) f.get(1));
                body.writeInt(start > 0 ? Math.max(0, start - (Integer) f.get(1)) : -1);
                body.writeInt(end < all.size() ? end : 0);
                body.writeByte(Math.max(0, end - start));
                for (StandInServer.RoleRec role : all.subList(Math.min(start, end), end)) {
                    body.writeInt(role.id);
                    body.str(role.name);
                    body.writeByte(role.online ? 1 : 0);
                }
                reply.send(32, body);
                return true;
            }
            case 33:
                guildAction(reply, me, guild, mine, held, (Integer) f.get(0));
                return true;
            case 34:
                // No guild quests are held; the list opens empty.
                body.writeByte(0);
                reply.send(34, body);
                return true;
            case 36: {
                StandInServer.RoleRec role = server.roles.get(f.get(0));
                int rank = (Integer) f.get(1);
                if (guild == null || role == null || !guild.members.containsKey(role) || role == me) {
                    reply.notice("该玩家不是本公会成员！");
                    return true;
                }
                if (mine[0] < 1 || mine[0] > 4 || java.util.Arrays.stream(MAY[mine[0]]).noneMatch(r -> r == rank)) {
                    reply.notice("您无权进行此操作");
                    return true;
                }
                int[] his = guild.members.get(role);
                if (his[0] != 0 && his[0] <= mine[0]) {
                    // only a member of a lower post
                    reply.notice("您无权进行此操作");
                    return true;
                }
                if (rank == 7) {
                    guild.members.remove(role);
                    update(reply, me, role, null);
                    return true;
                }
                if (rank == 1) {
                    mine[0] = 0;
                    his[0] = 1;
                } else if (rank == 5) {
                    // warrior is an honour (勇士), not a post
                    his[1] = 2;
                } else {
                    his[0] = rank == 6 ? 0 : rank;
                }
                update(reply, me, role, guild);
                update(reply, me, me, guild);
                return true;
            }
            case 38: {
                String name = (String) f.get(0);
                List<Guild> found = new ArrayList<>();
                for (Guild other : guilds) {
                    if (name == null || other.name.contains(name)) {
                        found.add(other);
                    }
                }
                int start = Math.min(found.size(), Math.max(0, (Integer) f.get(1)));
                int end = Math.min(found.size(), start + (Integer) f.get(2));
                body.writeInt(start);
                body.writeInt(found.size());
                body.writeByte(end - start);
                for (Guild other : found.subList(start, end)) {
                    body.writeInt(other.id);
                    body.str(other.name);
                }
                reply.send(38, body);
                return true;
            }
            case 39: {
                int deposit = DEPOSITS[Math.max(0, Math.min(2, (Integer) f.get(1)))];
                if (guild == null || mine[0] != 1) {
                    reply.notice("只有会长才能宣战！");
                } else if (held.money < deposit) {
                    reply.notice("金钱不够！");
                } else {
                    held.money -= deposit;
                    money(reply, held);
                    reply.notice("已缴纳" + deposit + "押金，向对方公会宣战。");
                }
                return true;
            }
            case 160: {
                Guild other = guilds.stream().filter(g -> g.id == (Integer) f.get(0)).findFirst().orElse(null);
                if (guild == null || mine[0] != 1) {
                    reply.notice("只有会长才能进行此操作！");
                } else if ((Integer) f.get(1) == 2) {
                    if (guild.ally != null) {
                        guild.ally.ally = null;
                    }
                    guild.ally = null;
                    update(reply, me, me, guild);
                } else if (other == null || other == guild) {
                    reply.notice("不能与该公会结盟！");
                } else {
                    guild.ally = other;
                    other.ally = guild;
                    update(reply, me, me, guild);
                }
                return true;
            }
            case 178:
                body.writeByte(shop.size());
                for (Object[] goods : shop) {
                    StandInItems.ItemRec item = (StandInItems.ItemRec) goods[0];
                    body.writeInt(item.id);
                    body.str(item.name);
                    body.writeShort(item.icon);
                    body.writeByte(item.type);
                    body.writeShort(item.price);
                    body.writeByte((Integer) goods[1]);
                    body.writeByte((Integer) goods[2]);
                }
                reply.send(178, body);
                return true;
            case 181:
                goods(reply, me, guild, mine, held, (Integer) f.get(0), (Integer) f.get(1), (Integer) f.get(2));
                return true;
            case 183:
                if (guild == null || mine[0] != 1) {
                    reply.notice("只有会长才能发布公告！");
                    return true;
                }
                guild.notice = (String) f.get(0);
                for (StandInServer.RoleRec role : guild.members.keySet()) {
                    if (role != me) {
                        server.push(role, 184, text(guild.notice));
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /** Dialog 33 {op}: 1 leave, 2 disband, 3 upgrade, 4 donate money, 5 gods' gift, 6 gods' blessing, 7 cancel disband. */
    private void guildAction(StandInServer.Reply reply, StandInServer.RoleRec me, Guild guild, int[] mine,
            StandInItems.Holdings held, int op) throws IOException {
        if (guild == null) {
            reply.notice("您还没有加入公会！");
        } else if (op == 1) {
            if (mine[0] == 1) {
                reply.notice("会长不能离开公会！");
                return;
            }
            guild.members.remove(me);
            update(reply, me, me, null);
        } else if (op == 4) {
            if (held.money < 100) {
                reply.notice("金钱不够！");
                return;
            }
            held.money -= 100;
            guild.construction += 10;
            money(reply, held);
            update(reply, me, me, guild);
        } else if (mine[0] != 1) {
            reply.notice("只有会长才能进行此操作！");
        } else if (op == 2 || op == 7) {
            guild.disbanding = op == 2;
            reply.notice(op == 2 ? "公会将在三天后解散。" : "已取消解散公会。");
        } else if (op == 3) {
            guild.level++;
            for (StandInServer.RoleRec role : guild.members.keySet()) {
                update(reply, me, role, guild);
            }
        } else if (op == 5 || op == 6) {
            reply.notice(op == 5 ? "公会成员获得了神之馈赠。" : "公会成员获得了神之祝福。");
        }
    }

    /** Command 181 {item, n, op}: op 1 buys from the guild shop, op 0 donates bag goods. */
    private void goods(StandInServer.Reply reply, StandInServer.RoleRec me, Guild guild, int[] mine,
            StandInItems.Holdings held, int id, int n, int op) throws IOException {
        if (guild == null) {
            reply.notice("您还没有加入公会！");
        } else if (op == 0) {
            StandInItems.ItemRec item = held.find(id);
            if (item == null || !held.bag.contains(item) || item.count < n) {
                reply.notice("物品不存在！");
                return;
            }
            item.count -= n;
            if (item.count == 0) {
                held.bag.remove(item);
            }
            guild.construction += n;
            StandInItems.count(reply, item);
            update(reply, me, me, guild);
        } else {
            Object[] goods = shop.stream().filter(g -> ((StandInItems.ItemRec) g[0]).id == id).findFirst().orElse(null);
            if (goods == null) {
                reply.notice("物品不存在！");
                return;
            }
            StandInItems.ItemRec item = (StandInItems.ItemRec) goods[0];
            if (guild.level < (Integer) goods[1] || mine[1] < (Integer) goods[2]) {
                reply.notice("公会等级或职位不够！");
            } else if (held.money < item.price * n) {
                reply.notice("金钱不够！");
            } else {
                held.money -= item.price * n;
                StandInItems.ItemRec bought = server.items.numbered(potion(item.name, item.type, item.price));
                bought.count = n;
                held.bag.add(bought);
                money(reply, held);
                reply.push(44, StandInItems.items(held));
            }
        }
    }

    /** Reply 98 kind 15: the role's money (Role.money). */
    static void money(StandInServer.Reply reply, StandInItems.Holdings held) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(15);
        body.writeInt(held.money);
        reply.push(98, body);
    }
}
