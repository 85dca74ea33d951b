/*
 * Stand-in for the game server's records of each role: the settings switches the
 * client sends (command 88), the ranking lists (99), deeds and deed points (146, 156), area
 * conquest and its region rewards (147, 128, 157) and titles (158, 159). Plain rules:
 * - Every deed list (146 {category, index}) holds two deeds, "reach level 1" and "reach level 10";
 *   progress is level * 100 / need, at most 100. A complete deed is claimed once, for 10 points,
 *   and its name becomes one of the role's titles; 159 makes a title the role's own.
 * - Region r (2-5) asks (r - 1) * 10 deed points; its reward, (r - 1) * 100 money and (r - 1) * 50
 *   experience, is claimed once.
 * - Rankings list, best first, the roles the server holds by level (the class lists: roles of that
 *   class only), by the money each holds (wealth) and by deed points (deeds), and the guilds it
 *   holds by guild level (guild).
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StandInRecords extends StandInServer.Part {

    static final class Records {
        /** The last settings byte sent (command 88): bits 0-7 are the first eight switches, set = off. */
        int settings = -1;
        final Set<Integer> claimedDeeds = new HashSet<>();
        final Set<Integer> claimedRegions = new HashSet<>();
        final Map<Integer, String> titles = new LinkedHashMap<>();
    }

    final Map<Integer, Records> records = new HashMap<>();

    StandInRecords(StandInServer server) {
        super(server);
    }

    Records of(StandInServer.RoleRec role) {
        return records.computeIfAbsent(role.id, id -> new Records());
    }

    @Override
    boolean handle(int cmd, List<Object> f, StandInServer.Reply reply, StandInServer.RoleRec me) throws IOException {
        if (me == null) {
            return false;
        }
        Records rec = of(me);
        StandInServer.Out body = new StandInServer.Out();
        switch (cmd) {
            case 88:
                rec.settings = (Integer) f.get(0) & 0xff;
                return true;
            case 99: {
                List<String> rows = ranking((Integer) f.get(0));
                if (rows == null) {
                    return false;
                }
                body.writeByte(rows.size());
                for (String row : rows) {
                    body.str(row);
                }
                reply.send(99, body);
                return true;
            }
            case 146: {
                int first = deedId((Integer) f.get(0), (Integer) f.get(1), 0);
                body.writeByte(2);
                for (int id = first; id < first + 2; id++) {
                    body.writeShort(id);
                    body.str(deedName(id));
                    body.writeByte(progress(me, id));
                    body.writeByte(state(me, rec, id));
                    body.str("角色等级达到" + need(id) + "级");
                    body.writeByte(10);
                    body.str("");
                }
                reply.send(146, body);
                return true;
            }
            case 156: {
                int id = (Integer) f.get(0);
                if (state(me, rec, id) == 1) {
                    rec.claimedDeeds.add(id);
                    rec.titles.put(id, deedName(id));
                    me.deeds += 10;
                    // reply 98 kind 23: the role's deed points
                    StandInServer.Out points = new StandInServer.Out();
                    points.writeByte(23);
                    points.writeInt(me.deeds);
                    reply.push(98, points);
                }
                body.writeShort(id);
                body.writeByte(state(me, rec, id));
                reply.send(156, body);
                return true;
            }
            case 147:
                body.writeByte(4);
                for (int region = 2; region <= 5; region++) {
                    body.writeByte(region);
                    body.writeByte((region - 1) * 10);
                    body.writeBoolean(me.deeds >= (region - 1) * 10);
                }
                reply.send(147, body);
                return true;
            case 128:
            case 157: {
                int region = (Integer) f.get(0);
                boolean met = region >= 2 && region <= 5 && me.deeds >= (region - 1) * 10 && !rec.claimedRegions.contains(region);
                body.writeBoolean(met);
                if (met) {
                    if (cmd == 157) {
                        rec.claimedRegions.add(region);
                        // the reward given, and the new values as 98 kinds 15 (money) and 16 (experience)
                        StandInItems.Holdings h = server.items.of(me);
                        h.money += 100 * (region - 1);
                        h.exp += 50 * (region - 1);
                        reply.push(98, StandInItems.value(15, h.money));
                        reply.push(98, StandInItems.value(16, h.exp));
                    }
                    // {id, kind, amount}: kind 3 money, kind 4 experience
                    body.writeByte(2);
                    body.writeInt(0);
                    body.writeByte(3);
                    body.writeShort(100 * (region - 1));
                    body.writeInt(0);
                    body.writeByte(4);
                    body.writeShort(50 * (region - 1));
                }
                reply.send(cmd, body);
                return true;
            }
            case 158:
                body.writeByte(rec.titles.size());
                for (Map.Entry<Integer, String> title : rec.titles.entrySet()) {
                    body.writeInt(title.getKey());
                    body.str(title.getValue());
                }
                reply.send(158, body);
                return true;
            case 159: {
                String title = rec.titles.get(f.get(0));
                if (title != null) {
                    me.title = title;
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** Deed ids: category * 1000 + (index + 1) * 10 + k; k 0 asks level 1, k 1 level 10. */
    private static int deedId(int category, int index, int k) {
        return category * 1000 + (index + 1) * 10 + k;
    }

    private static int need(int id) {
        return id % 10 == 0 ? 1 : 10;
    }

    private static String deedName(int id) {
        return "事迹" + id;
    }

    private static int progress(StandInServer.RoleRec role, int id) {
        return Math.min(100, role.level * 100 / need(id));
    }

    /** 0 not complete, 1 complete and not claimed, 2 claimed. */
    private static int state(StandInServer.RoleRec role, Records rec, int id) {
        return rec.claimedDeeds.contains(id) ? 2 : progress(role, id) == 100 ? 1 : 0;
    }

    /**
     * The rows of a ranking category (client: level 10, class levels 11-14, wealth 1, deeds 9,
     * guild 3); null for a category it does not answer.
     */
    private List<String> ranking(int category) {
        boolean byLevel = category >= 10 && category <= 14;
        List<String> rows = new ArrayList<>();
        if (category == 3) {
            List<StandInGuild.Guild> guilds = new ArrayList<>(server.guild.guilds);
            guilds.sort((a, b) -> b.level - a.level);
            for (StandInGuild.Guild guild : guilds) {
                rows.add((rows.size() + 1) + "." + guild.name + "  " + guild.level + "级");
            }
            return rows;
        }
        if (!byLevel && category != 9 && category != 1) {
            return null;
        }
        List<StandInServer.RoleRec> ranked = new ArrayList<>();
        for (StandInServer.RoleRec role : server.roles.values()) {
            if (category < 11 || category > 14 || (role.look & 0xf) == category - 11) {
                ranked.add(role);
            }
        }
        ranked.sort((a, b) -> byLevel ? b.level - a.level : category == 1 ? money(b) - money(a) : b.deeds - a.deeds);
        for (StandInServer.RoleRec role : ranked) {
            rows.add((rows.size() + 1) + "." + role.name + "  "
                    + (byLevel ? role.level + "级" : category == 1 ? money(role) + "金钱" : role.deeds + "点"));
        }
        return rows;
    }

    private int money(StandInServer.RoleRec role) {
        return server.items.of(role).money;
    }
}
