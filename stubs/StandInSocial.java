/*
 * Stand-in for the game server's dealings between players, a part of
 * StandInServer. It holds per role the friends, the blacklist and the enemies, the record of
 * private chats, the teams, the mail and the notice board's posts, and answers:
 * - 15 chat: the line "<channel tag><sender>:<text>" (reply 15) goes to the players on the
 *   channel, the sender included: area (-3) those on the sender's map, world (-4), teahouse (-7)
 *   and global (-10) all online, team (-1) the team, guild (-5) the sender alone (no guilds are
 *   held); a channel above 0 is a player id, a whisper to that player, kept in both records (131).
 * - 17 friend list changes (modes 1 and 4 add a friend, 2 breaks off, 5 blocks, 6 and 7 take a
 *   player off the blacklist and the enemies), 19 the lists (with 125 the enemies; both also on
 *   entering the world), 20 to the friends when a role comes or goes, 82 teleport to an online
 *   friend, 180 report.
 * - Teams: 10 invites (reply 12 asks the other player), 12 the answer, 11 the members to each
 *   member (leader first), 16 promote and 14 kick (the leader only), 13 leave (reply 13; a team
 *   of one ends), 66 follow; the world poll marks team members (flags 8, the leader 0x10).
 * - Mail: 48 the received (1) and sent (2) lists, 49 sends (money and an item leave the sender at
 *   once), 51 answers: 1 accept (money and the item go to the receiver, who pays the asked
 *   payment to the sender), 2 reject and 3 cancel (all goes back to the sender).
 * - Notice board (template -2): 106 its topics (ids 200-202), 133 a topic's posts, 132 posts to the
 *   topic last viewed (-1 lists it again, -2 takes the role's own post off it). A post is
 *   {poster id, title, "<poster> <content>"}, as the board's Reply reads it.
 */
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StandInSocial extends StandInServer.Part {

    static final class Social {
        final Set<Integer> friends = new LinkedHashSet<>(), blacklist = new LinkedHashSet<>(),
                enemies = new LinkedHashSet<>();
        /** Private chats: {sender id, sender name, time, text}. */
        final List<Object[]> history = new ArrayList<>();
        /** The team, leader first; null: none. */
        List<StandInServer.RoleRec> team;
        int topic = 200, reports;
    }

    static final class MailRec {
        int uid, kind, amount, count;
        StandInServer.RoleRec from, to;
        StandInItems.ItemRec item;
        String note;
    }

    private static final String[] TOPICS = {"买卖", "组队", "交友"};

    final Map<Integer, Social> socials = new HashMap<>();
    final List<MailRec> mails = new ArrayList<>();
    /** Posts by topic id: {poster id, title, text}. */
    final Map<Integer, List<Object[]>> posts = new HashMap<>();
    private int nextMail = 1;

    StandInSocial(StandInServer server) {
        super(server);
    }

    Social of(StandInServer.RoleRec role) {
        return socials.computeIfAbsent(role.id, id -> new Social());
    }

    @Override
    boolean handle(int cmd, List<Object> f, StandInServer.Reply reply, StandInServer.RoleRec me) throws IOException {
        if (me == null) {
            return false;
        }
        Social s = of(me);
        StandInServer.Out body = new StandInServer.Out();
        switch (cmd) {
            case 15:
                chat(reply, me, (Integer) f.get(0), (String) f.get(1));
                return true;
            case 131:
                reply.send(131, history(me, (Integer) f.get(0)));
                return true;
            case 17: {
                StandInServer.RoleRec other = server.roles.get(f.get(0));
                int mode = (Integer) f.get(1);
                if (other == null || other == me) {
                    return false;
                }
                if (mode == 1 || mode == 4) {
                    s.friends.add(other.id);
                    s.blacklist.remove(other.id);
                } else if (mode == 2) {
                    s.friends.remove(other.id);
                } else if (mode == 5) {
                    s.friends.remove(other.id);
                    s.blacklist.add(other.id);
                } else if (mode == 6) {
                    s.blacklist.remove(other.id);
                } else if (mode == 7) {
                    s.enemies.remove(other.id);
                } else {
                    return false;
                }
                reply.send(17, body);
                return true;
            }
            case 19:
                reply.send(19, lists(me));
                reply.push(125, enemies(me));
                return true;
            case 82: {
                StandInServer.RoleRec friend = server.roles.get(f.get(0));
                if (friend == null || !s.friends.contains(friend.id) || !friend.online) {
                    reply.notice("好友不在线！");
                    return true;
                }
                if (friend.mapId != me.mapId) {
                    me.mapId = friend.mapId;
                    reply.send(23, StandInWorld.mapBody(friend.mapId, 0));
                }
                me.x = friend.x;
                me.y = friend.y;
                body.writeByte(me.x);
                body.writeByte(me.y);
                reply.push(185, body);
                return true;
            }
            case 180:
                if (server.roles.containsKey(f.get(0))) {
                    of(server.roles.get(f.get(0))).reports++;
                    reply.notice("举报已提交，感谢您的监督！");
                }
                return true;
            case 10: {
                StandInServer.RoleRec other = server.roles.get(f.get(0));
                if (other == null || !other.online) {
                    reply.notice("对方不在线！");
                } else if (of(other).team != null) {
                    reply.notice("对方已经有队伍了！");
                } else if (s.team != null && s.team.get(0) != me) {
                    reply.notice("您不是队长！");
                } else {
                    body.writeInt(me.id);
                    body.str(me.name + "邀请你加入队伍，是否同意？");
                    server.push(other, 12, body);
                }
                return true;
            }
            case 12: {
                StandInServer.RoleRec leader = server.roles.get(f.get(0));
                if (leader == null || (Integer) f.get(1) != 1 || s.team != null) {
                    return true;
                }
                List<StandInServer.RoleRec> team = of(leader).team;
                if (team == null) {
                    team = new ArrayList<>();
                    team.add(leader);
                    of(leader).team = team;
                }
                team.add(me);
                s.team = team;
                members(reply, me, team);
                return true;
            }
            case 16:
            case 14: {
                StandInServer.RoleRec other = server.roles.get(f.get(0));
                List<StandInServer.RoleRec> team = s.team;
                if (team == null || team.get(0) != me) {
                    reply.notice("您不是队长！");
                } else if (other != null && team.contains(other) && cmd == 16) {
                    team.remove(other);
                    team.add(0, other);
                    members(reply, me, team);
                } else if (other != null && team.contains(other)) {
                    leave(reply, me, other);
                }
                return true;
            }
            case 13:
                if (s.team != null) {
                    leave(reply, me, me);
                }
                return true;
            case 66:
                body.writeBoolean((Integer) f.get(0) != 0 && s.team != null);
                reply.send(66, body);
                return true;
            case 48: {
                int list = (Integer) f.get(0);
                List<MailRec> rows = new ArrayList<>();
                for (MailRec mail : mails) {
                    if (list == 1 ? mail.to == me : mail.from == me) {
                        rows.add(mail);
                    }
                }
                body.writeByte(rows.size());
                for (MailRec mail : rows) {
                    StandInServer.RoleRec other = list == 1 ? mail.from : mail.to;
                    body.writeInt(mail.uid);
                    body.writeInt(other.id);
                    body.str(other.name);
                    if (mail.item != null) {
                        mail.item.writeEnvelope(body, mail.count);
                    } else {
                        body.writeByte(0);
                        body.writeByte(0);
                    }
                    body.writeInt(mail.amount);
                    body.str(mail.note);
                    body.writeByte(mail.kind);
                }
                reply.send(48, body);
                return true;
            }
            case 49:
                sendMail(reply, me, f);
                return true;
            case 51:
                answerMail(reply, me, (Integer) f.get(0), (Integer) f.get(1));
                return true;
            case 106:
                if ((Integer) f.get(0) != -2) {
                    return false;
                }
                body.writeByte(TOPICS.length);
                for (int i = 0; i < TOPICS.length; i++) {
                    body.writeInt(200 + i);
                    body.str(TOPICS[i]);
                }
                reply.send(106, body);
                return true;
            case 133: {
                int topic = (Integer) f.get(0) & 0xff;
                if (topic < 200 || topic >= 200 + TOPICS.length) {
                    return false;
                }
                s.topic = topic;
                reply.send(133, posts(topic));
                return true;
            }
            case 132: {
                int id = (Integer) f.get(0);
                List<Object[]> list = posts.computeIfAbsent(id < 0 && id > -3 ? s.topic : id & 0xff, t -> new ArrayList<>());
                if (id == -2) {
                    list.removeIf(post -> (Integer) post[0] == me.id);
                } else if (id != -1) {
                    s.topic = id & 0xff;
                    list.add(new Object[] {me.id, f.get(1), me.name + " " + f.get(2)});
                }
                reply.send(133, posts(s.topic));
                return true;
            }
            default:
                return false;
        }
    }

    /** On entering the world and on leaving it: the role's lists, and its friends are told. */
    void presence(StandInServer.Reply reply, StandInServer.RoleRec role) throws IOException {
        if (role.online) {
            reply.push(19, lists(role));
            reply.push(125, enemies(role));
        }
        for (StandInServer.RoleRec other : server.roles.values()) {
            if (other != role && other.online && of(other).friends.contains(role.id)) {
                StandInServer.Out body = new StandInServer.Out();
                body.writeInt(role.id);
                body.writeByte(role.online ? 89 : 0);
                server.push(other, 20, body);
            }
        }
    }

    /** The flags of the world poll (reply 190) that mark a team: 8 a member of the viewer's team, 0x10 a leader. */
    int teamFlags(StandInServer.RoleRec viewer, StandInServer.RoleRec role) {
        List<StandInServer.RoleRec> team = of(role).team;
        if (team == null) {
            return 0;
        }
        return (team.contains(viewer) ? 8 : 0) | (team.get(0) == role ? 0x10 : 0);
    }

    /** Reply 19: the friends (89 online, 0 offline) and the blacklist (-1). */
    private StandInServer.Out lists(StandInServer.RoleRec role) throws IOException {
        Social s = of(role);
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(s.friends.size() + s.blacklist.size());
        for (Set<Integer> set : List.of(s.friends, s.blacklist)) {
            for (int id : set) {
                StandInServer.RoleRec other = server.roles.get(id);
                body.writeInt(id);
                body.str(other.name);
                body.writeByte(set == s.blacklist ? -1 : other.online ? 89 : 0);
            }
        }
        return body;
    }

    private StandInServer.Out enemies(StandInServer.RoleRec role) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(of(role).enemies.size());
        for (int id : of(role).enemies) {
            StandInServer.RoleRec other = server.roles.get(id);
            body.writeInt(id);
            body.str(other.name);
            body.writeByte(other.online ? 89 : 0);
        }
        return body;
    }

    private void chat(StandInServer.Reply reply, StandInServer.RoleRec me, int channel, String text) throws IOException {
        List<StandInServer.RoleRec> to = new ArrayList<>();
        String tag;
        if (channel > 0) {
            StandInServer.RoleRec partner = server.roles.get(channel);
            if (partner == null || !partner.online) {
                reply.notice("对方不在线！");
                return;
            }
            tag = "【密】";
            to.add(partner);
            Object[] line = {me.id, me.name, new SimpleDateFormat("MM-dd HH:mm").format(new Date()), text};
            of(me).history.add(line);
            of(partner).history.add(line);
        } else if (channel == -1 && of(me).team != null) {
            tag = "【队】";
            to.addAll(of(me).team);
        } else if (channel == -3 || channel == -4 || channel == -7 || channel == -10) {
            tag = channel == -3 ? "【区】" : channel == -4 ? "【世】" : channel == -7 ? "【茶】" : "【全】";
            for (StandInServer.RoleRec role : server.roles.values()) {
                if (role.online && (channel != -3 || role.mapId == me.mapId)) {
                    to.add(role);
                }
            }
        } else {
            tag = channel == -5 ? "【公】" : "【队】";
        }
        StandInServer.Out body = new StandInServer.Out();
        body.writeInt(me.id);
        body.str(tag + me.name + ":" + text);
        reply.push(15, body);
        for (StandInServer.RoleRec role : to) {
            if (role != me) {
                server.push(role, 15, body);
            }
        }
    }

    /** Command 131 {page start, 16}: the role's private chats from that row on, the newest first. */
    StandInServer.Out history(StandInServer.RoleRec role, int start) throws IOException {
        List<Object[]> lines = new ArrayList<>(of(role).history);
        java.util.Collections.reverse(lines);
        List<Object[]> page = lines.subList(Math.min(start, lines.size()), Math.min(start + 16, lines.size()));
        StandInServer.Out body = new StandInServer.Out();
        body.writeInt(start > 0 ? start - 16 : -1);
        body.writeInt(start + 16 < lines.size() ? start + 16 : -1);
        body.writeByte(page.size());
        for (Object[] line : page) {
            body.writeInt((Integer) line[0]);
            // the name, then a 12-character time suffix of which the client shows the first 11
            body.str(line[1] + (String) line[2] + " ");
            body.str((String) line[3]);
        }
        return body;
    }

    /** Reply 11 to every member, the leader first. */
    private void members(StandInServer.Reply reply, StandInServer.RoleRec me, List<StandInServer.RoleRec> team)
            throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(team.size());
        for (StandInServer.RoleRec member : team) {
            body.writeInt(member.id);
        }
        for (StandInServer.RoleRec member : team) {
            if (member == me) {
                reply.push(11, body);
            } else {
                server.push(member, 11, body);
            }
        }
    }

    /** One member leaves (or is kicked): reply 13 to it; a team of one left ends too. */
    private void leave(StandInServer.Reply reply, StandInServer.RoleRec me, StandInServer.RoleRec who) throws IOException {
        List<StandInServer.RoleRec> team = of(who).team;
        team.remove(who);
        of(who).team = null;
        List<StandInServer.RoleRec> gone = new ArrayList<>(List.of(who));
        if (team.size() == 1) {
            gone.add(team.remove(0));
            of(gone.get(1)).team = null;
        } else {
            members(reply, me, team);
        }
        for (StandInServer.RoleRec role : gone) {
            if (role == me) {
                reply.push(13, new StandInServer.Out());
            } else {
                server.push(role, 13, new StandInServer.Out());
            }
        }
    }

    /** Command 49 {receiver, item id, count, amount, note, kind}: 1 money, 2 item trade, 3 text. */
    private void sendMail(StandInServer.Reply reply, StandInServer.RoleRec me, List<Object> f) throws IOException {
        StandInServer.RoleRec to = server.roles.get(f.get(0));
        int kind = (Integer) f.get(5), amount = (Integer) f.get(3), count = (Integer) f.get(2);
        StandInItems.Holdings h = server.items.of(me);
        StandInItems.ItemRec item = kind == 2 ? h.find((Integer) f.get(1)) : null;
        if (to == null || to == me) {
            reply.notice("收件人不存在！");
            return;
        } else if (kind == 1 && (amount <= 0 || amount > h.money)) {
            reply.notice("金钱不足！");
            return;
        } else if (kind == 2 && (item == null || !h.bag.contains(item) || count <= 0 || count > item.count || amount <= 0)) {
            reply.notice("物品数量不足！");
            return;
        } else if (kind != 1 && kind != 2 && kind != 3) {
            return;
        }
        MailRec mail = new MailRec();
        mail.uid = nextMail++;
        mail.from = me;
        mail.to = to;
        mail.kind = kind;
        mail.amount = kind == 3 ? 0 : amount;
        mail.note = kind == 3 ? (String) f.get(4) : "";
        if (kind == 1) {
            h.money -= amount;
            reply.push(98, money(h));
        } else if (kind == 2) {
            mail.count = count;
            mail.item = take(reply, h, item, count);
        }
        mails.add(mail);
        reply.send(49, new StandInServer.Out());
        // kind 18: "you have new mail"
        StandInServer.Out notice = new StandInServer.Out();
        notice.writeByte(18);
        notice.writeInt(1);
        server.push(to, 98, notice);
    }

    /** Command 51 {uid, state}: 1 accept, 2 reject (the receiver), 3 cancel (the sender). */
    private void answerMail(StandInServer.Reply reply, StandInServer.RoleRec me, int uid, int state) throws IOException {
        MailRec mail = null;
        for (MailRec m : mails) {
            if (m.uid == uid && (state == 3 ? m.from : m.to) == me) {
                mail = m;
            }
        }
        if (mail == null) {
            reply.notice("邮件不存在！");
            return;
        }
        StandInItems.Holdings to = server.items.of(mail.to), from = server.items.of(mail.from);
        if (state == 1 && mail.kind == 2 && to.money < mail.amount) {
            reply.notice("金钱不足！");
            return;
        }
        mails.remove(mail);
        reply.send(51, new StandInServer.Out());
        StandInServer.RoleRec gets = state == 1 ? mail.to : mail.from;
        StandInItems.Holdings h = server.items.of(gets);
        if (mail.kind == 1) {
            h.money += mail.amount;
            tell(reply, me, gets, 98, money(h));
        } else if (mail.kind == 2 && state == 1) {
            to.money -= mail.amount;
            from.money += mail.amount;
            reply.push(98, money(to));
            server.push(mail.from, 98, money(from));
        }
        if (mail.item != null) {
            mail.item.count = mail.count;
            server.items.give(gets, mail.item);
        }
    }

    /** Takes count of the item out of the bag (reply 46 the count left); the mail's own item. */
    private static StandInItems.ItemRec take(StandInServer.Reply reply, StandInItems.Holdings h, StandInItems.ItemRec item, int count)
            throws IOException {
        StandInItems.ItemRec taken = new StandInItems.ItemRec(item.type, item.name, item.icon, item.price, item.attributes.clone());
        taken.id = item.id;
        taken.count = count;
        item.count -= count;
        if (item.count == 0) {
            h.bag.remove(item);
        }
        StandInServer.Out body = new StandInServer.Out();
        item.writeEnvelope(body, item.count);
        reply.push(46, body);
        return taken;
    }

    /** Reply 98 kind 15: the role's money. */
    private static StandInServer.Out money(StandInItems.Holdings h) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(15);
        body.writeInt(h.money);
        return body;
    }

    private void tell(StandInServer.Reply reply, StandInServer.RoleRec me, StandInServer.RoleRec to, int id, StandInServer.Out body)
            throws IOException {
        if (to == me) {
            reply.push(id, body);
        } else {
            server.push(to, id, body);
        }
    }

    /** Reply 133: a topic's posts. */
    private StandInServer.Out posts(int topic) throws IOException {
        List<Object[]> list = posts.getOrDefault(topic, new ArrayList<>());
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(list.size());
        for (Object[] post : list) {
            body.writeInt((Integer) post[0]);
            body.str((String) post[1]);
            body.str((String) post[2]);
        }
        return body;
    }
}
