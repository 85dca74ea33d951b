/*
 * Part of the stand-in for the game server (see StandInServer.java): the services of the NPCs of
 * the priest, the arena, the wanted lists, the battlefield, the quiz and the gift packs, per role. Plain rules:
 * - Priest (command 67): take a master (3) and propose (4) ask the other member of the role's
 *   team (reply 67), whose yes (67 {1}) makes them master or spouses (reply 97 kinds 3 and 1);
 *   divorce (5) parts the spouses; the banquet (6) needs a spouse; the three wedding quests (7-9)
 *   need a team. The master of ceremonies' commands (15 {-3, "gmsc"/"gmcj"}) need a spouse.
 * - Arena (109): sign up (2: 1v1, 4: 4v4), then enter (3, 5) once per sign-up; each entry gives 10
 *   honour, claimed with 84 {4}; its ranking (99 {6}) counts entries.
 * - Sneak attack (124): on a role with a negative good/evil value it raises the attacker's by 10
 *   and earns a bounty (100 money, claimed with 84 {1}); on any other it lowers it by 10 and makes
 *   the attacker the target's enemy (125). Clear name (102 {4, 0}) sets the value to 0 for 100
 *   money. Hero and villain lists (99 {7}, {8}): the roles above and below 0. The fight, and the
 *   spar (24), belong to the battle part (StandInBattle).
 * - Battlefield: sign up (162, 164, 166); then attack or defend (126 {npc, 0|1}) scores 10, hand in
 *   (2) 20, (3) tells the score; 84 {3} turns the score into honour; teleport (82 {0}) goes to
 *   西川平原.
 * - Quiz (135): {-1, 0, 0} starts the stand-in's questions (reply 134 {number, code, text, n});
 *   each answer {number, code, answer} scores, and after the last one the score ends the quiz.
 * - Gift packs (119): two, each redeemed (102 {3, id}) once for the items and money they hold.
 * The team is StandInSocial's.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StandInServices extends StandInServer.Part {

    static final class Services {
        StandInServer.RoleRec master, spouse;
        /** A question of reply 67 waiting for this role's answer: {code, asking role id}. */
        int[] asked;
        final Set<Integer> quests = new HashSet<>();
        /** The arena signed up for (109 value 2 or 4, 0 none), entries made and claimed. */
        int arena, entries, claimedEntries;
        int goodEvil, bounties;
        final List<StandInServer.RoleRec> enemies = new ArrayList<>();
        /** The battlefield signed up for (1-3, 0 none) and its score. */
        int field, score;
        /** The quiz question being answered (0 none) and the right answers. */
        int question, right;
        final Set<Integer> redeemed = new HashSet<>();
    }

    private static final String[] MARRIAGE = {"拜师", "申请结婚", "申请离婚", "婚宴", "彩礼任务", "爱神任务", "证婚任务"};
    /** The quiz: each text marks its answers "n "; then the right answer. */
    private static final Object[][] QUIZ = {
        {"一年有几个季节？ 1 三个 2 四个 3 五个", 2},
        {"太阳从哪边升起？ 1 东边 2 西边 3 北边", 1},
        {"一周有几天？ 1 五天 2 六天 3 七天", 3},
    };
    /** Gift packs: id, name, text, then the money and the potions (type, name, count) they hold. */
    private static final Object[][] GIFTS = {
        {1, "新手礼包", "生命药水5个，金钱500", 500, 1, "生命药水", 5},
        {2, "节日礼包", "魔法药水5个，金钱1000", 1000, 2, "魔法药水", 5},
    };

    final Map<Integer, Services> services = new HashMap<>();
    /** The last guild name searched for (command 38). */
    String guildQuery;

    StandInServices(StandInServer server) {
        super(server);
    }

    Services of(StandInServer.RoleRec role) {
        return services.computeIfAbsent(role.id, id -> new Services());
    }

    static String named(StandInServer.RoleRec role) {
        return role == null ? "" : role.name;
    }

    @Override
    boolean handle(int cmd, List<Object> f, StandInServer.Reply reply, StandInServer.RoleRec me) throws IOException {
        if (me == null) {
            return false;
        }
        Services s = of(me);
        StandInItems.Holdings h = server.items.of(me);
        StandInServer.Out body = new StandInServer.Out();
        int first = f.isEmpty() || !(f.get(0) instanceof Integer) ? 0 : (Integer) f.get(0);
        switch (cmd) {
            case 67:
                marriage(first, s, me, reply);
                return true;
            case 15:
                if (first != -3 || !"gmsc".equals(f.get(1)) && !"gmcj".equals(f.get(1))) {
                    return false;
                }
                reply.notice(s.spouse == null ? "你还没有结婚！" : ("gmsc".equals(f.get(1)) ? "新郎" : "新娘") + "指令已发出。");
                return true;
            case 109:
                if (first == 2 || first == 4) {
                    reply.notice(s.arena != 0 ? "你已经报名了！" : "报名成功！");
                    s.arena = s.arena != 0 ? s.arena : first;
                } else if (first == 3 || first == 5) {
                    String arena = first == 3 ? "1v1竞技场" : "4v4竞技场";
                    reply.notice(s.arena != first - 1 ? "你还没有报名" + arena + "！" : "进入" + arena + "。");
                    s.entries += s.arena == first - 1 ? 1 : 0;
                    s.arena = s.arena == first - 1 ? 0 : s.arena;
                } else {
                    return false;
                }
                return true;
            case 84:
                if (first == 1 && s.bounties > 0) {
                    h.money += 100 * s.bounties;
                    s.bounties = 0;
                    value(reply, 15, h.money);
                    reply.notice("领取了悬赏奖励。");
                } else if (first == 3 && s.score > 0) {
                    h.honour += s.score;
                    s.score = 0;
                    value(reply, 2, h.honour);
                    reply.notice("领取了战场奖励。");
                } else if (first == 4 && s.entries > s.claimedEntries) {
                    h.honour += 10 * (s.entries - s.claimedEntries);
                    s.claimedEntries = s.entries;
                    value(reply, 2, h.honour);
                    reply.notice("领取了竞技场奖励。");
                } else {
                    reply.notice("你没有可以领取的奖励！");
                }
                return true;
            case 99: {
                if (first < 6 || first > 8) {
                    return false;
                }
                List<StandInServer.RoleRec> ranked = new ArrayList<>();
                for (StandInServer.RoleRec role : server.roles.values()) {
                    Services o = of(role);
                    if (first == 6 ? o.entries > 0 : first == 7 ? o.goodEvil > 0 : o.goodEvil < 0) {
                        ranked.add(role);
                    }
                }
                ranked.sort((a, b) -> first == 6 ? of(b).entries - of(a).entries
                        : Math.abs(of(b).goodEvil) - Math.abs(of(a).goodEvil));
                body.writeByte(ranked.size());
                for (int i = 0; i < ranked.size(); i++) {
                    Services o = of(ranked.get(i));
                    body.str((i + 1) + "." + ranked.get(i).name + "  "
                            + (first == 6 ? o.entries + "场" : "善恶值" + o.goodEvil));
                }
                reply.send(99, body);
                return true;
            }
            case 125:
                body.writeByte(s.enemies.size());
                for (StandInServer.RoleRec enemy : s.enemies) {
                    body.writeInt(enemy.id);
                    body.str(enemy.name);
                    body.writeByte(enemy.online ? 1 : 0);
                }
                reply.send(125, body);
                return true;
            case 102:
                if (first == 4) {
                    if (s.goodEvil == 0) {
                        reply.notice("你的名字不是红名或蓝名！");
                    } else if (h.money < 100) {
                        reply.notice("金钱不够！");
                    } else {
                        h.money -= 100;
                        s.goodEvil = 0;
                        value(reply, 15, h.money);
                        value(reply, 11, 0);
                        reply.notice("洗名成功。");
                    }
                    return true;
                }
                return first == 3 && redeem((Integer) f.get(1), s, h, me, reply);
            case 124: {
                StandInServer.RoleRec target = server.roles.get(first);
                if (target == null || target == me || (Integer) f.get(1) != 0) {
                    return false;
                }
                Services t = of(target);
                if (t.goodEvil < 0) {
                    s.goodEvil += 10;
                    s.bounties++;
                } else {
                    s.goodEvil -= 10;
                    if (!t.enemies.contains(me)) {
                        t.enemies.add(me);
                    }
                }
                value(reply, 11, s.goodEvil);
                // the fight itself: the battle part (StandInBattle)
                return false;
            }
            case 38:
                // Guild search from the battlefield NPC: only seen here, answered by the guild part (StandInGuild).
                guildQuery = (String) f.get(0);
                return false;
            case 162:
            case 164:
            case 166:
                reply.notice(s.field != 0 ? "你已经报名了战场！" : "战场报名成功！");
                s.field = s.field != 0 ? s.field : (cmd - 160) / 2;
                return true;
            case 126: {
                int op = (Integer) f.get(1);
                if (s.field == 0) {
                    reply.notice("你还没有报名战场！");
                } else if (op == 3) {
                    reply.notice("战场积分：" + s.score);
                } else {
                    s.score += op == 2 ? 20 : 10;
                    reply.notice((op == 0 ? "攻击" : op == 1 ? "防守" : "上交") + "成功，战场积分：" + s.score);
                }
                return true;
            }
            case 82:
                if (first != 0) {
                    return false;
                }
                if (s.field == 0) {
                    reply.notice("你还没有报名战场！");
                    return true;
                }
                me.mapId = 2;
                me.x = me.y = -1;
                reply.send(23, StandInWorld.mapBody(2, 0));
                return true;
            case 135:
                quiz(first, (Integer) f.get(2), s, reply);
                return true;
            case 119:
                body.writeByte(GIFTS.length);
                for (Object[] gift : GIFTS) {
                    body.writeInt((Integer) gift[0]);
                    body.str((String) gift[1]);
                    body.str((String) gift[2]);
                }
                reply.send(119, body);
                return true;
            default:
                return false;
        }
    }

    /** Command 67: a priest's service (3-9) or the answer (0, 1) to a question of reply 67. */
    private void marriage(int code, Services s, StandInServer.RoleRec me, StandInServer.Reply reply)
            throws IOException {
        StandInServer.RoleRec partner = null;
        List<StandInServer.RoleRec> team = server.social.of(me).team;
        for (StandInServer.RoleRec member : team == null ? List.<StandInServer.RoleRec>of() : team) {
            partner = member != me ? member : partner;
        }
        if (code <= 1) {
            StandInServer.RoleRec asker = s.asked == null ? null : server.roles.get(s.asked[1]);
            if (asker == null) {
                return;
            }
            int asked = s.asked[0];
            s.asked = null;
            if (code == 0) {
                server.push(asker, 255, text(new StandInServer.Out(), me.name + "拒绝了你的请求。"));
            } else if (asked == 3) {
                of(asker).master = me;
                server.push(asker, 97, relation(3, me.name));
            } else {
                of(asker).spouse = me;
                s.spouse = asker;
                server.push(asker, 97, relation(1, me.name));
                reply.push(97, relation(1, asker.name));
            }
        } else if (code == 5 || code == 6) {
            if (s.spouse == null) {
                reply.notice("你还没有结婚！");
            } else if (code == 6) {
                reply.notice("婚宴开始了！");
            } else {
                server.push(s.spouse, 97, relation(1, ""));
                of(s.spouse).spouse = null;
                s.spouse = null;
                reply.push(97, relation(1, ""));
                reply.notice("你们已经离婚了。");
            }
        } else if (partner == null) {
            reply.notice("必须组队才能 " + MARRIAGE[code - 3]);
        } else if (code == 3 && s.master != null) {
            reply.notice("你已经有师傅了！");
        } else if (code == 4 && (s.spouse != null || of(partner).spouse != null)) {
            reply.notice("你们之中有人已经结婚了！");
        } else if (code <= 4) {
            of(partner).asked = new int[] {code, me.id};
            server.push(partner, 67, text(new StandInServer.Out(),
                    me.name + (code == 3 ? "想拜你为师" : "向你求婚") + "，是否同意？"));
            reply.notice("请等待" + partner.name + "的回复。");
        } else {
            s.quests.add(code);
            reply.notice("你接受了" + MARRIAGE[code - 3] + "。");
        }
    }

    /** Command 135: {-1, 0, 0} starts the quiz (or asks the open question again), else an answer. */
    private void quiz(int number, int answer, Services s, StandInServer.Reply reply) throws IOException {
        if (number == -1) {
            if (s.question == 0) {
                s.question = 1;
                s.right = 0;
            }
        } else if (number != s.question) {
            return;
        } else {
            boolean right = answer == (Integer) QUIZ[number - 1][1];
            s.right += right ? 1 : 0;
            s.question = number == QUIZ.length ? 0 : number + 1;
            if (s.question == 0) {
                reply.notice((right ? "" : "回答错误！") + "答题结束，答对" + s.right + "题，共" + QUIZ.length + "题。");
                return;
            } else if (!right) {
                reply.notice("回答错误！");
            }
        }
        StandInServer.Out body = new StandInServer.Out();
        body.writeShort(s.question);
        body.writeInt(2000 + s.question);
        body.str((String) QUIZ[s.question - 1][0]);
        body.writeByte(3);
        reply.push(134, body);
    }

    /** Command 102 {3, id}: the pack's money and items, once. */
    private boolean redeem(int id, Services s, StandInItems.Holdings h, StandInServer.RoleRec me,
            StandInServer.Reply reply) throws IOException {
        for (Object[] gift : GIFTS) {
            if ((Integer) gift[0] != id) {
                continue;
            }
            if (!s.redeemed.add(id)) {
                reply.notice("该礼包已经兑换过了！");
                return true;
            }
            h.money += (Integer) gift[3];
            value(reply, 15, h.money);
            int type = (Integer) gift[4];
            StandInItems.ItemRec potions = new StandInItems.ItemRec(type, (String) gift[5], type, 10,
                    new char[] {1, 50});
            potions.count = (Integer) gift[6];
            server.items.give(me, potions);
            reply.notice("兑换了" + gift[1] + "：" + gift[2] + "。");
            return true;
        }
        return false;
    }

    /** Reply 98: one of the role's values (2 honour, 11 good/evil, 15 money). */
    private static void value(StandInServer.Reply reply, int kind, int value) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(kind);
        body.writeInt(value);
        reply.push(98, body);
    }

    /** Reply 97: a name of the role (1 spouse, 3 master). */
    private static StandInServer.Out relation(int kind, String name) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(kind);
        body.str(name);
        return body;
    }

    private static StandInServer.Out text(StandInServer.Out body, String text) throws IOException {
        body.str(text);
        return body;
    }
}
