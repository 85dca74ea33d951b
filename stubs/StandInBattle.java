/*
 * Part of the stand-in for the game server (see StandInServer.java): battles, the anti-cheat
 * captcha, the server's yes/no prompts and a few small NPC services. It puts each map's monster
 * groups on the client's map (reply 104) and starts a battle (reply 4) when the player comes next
 * to one, or when a player sneak attacks another (124) or a spar invitation (24) is accepted. A
 * round is one plain rule: the unit that acts takes attack minus defence (at least 1) off its
 * target (reply 7); in a battle against monsters each living monster then does the same to the
 * player. Potions change HP/MP (reply 9), capture takes a monster at half HP or less as a pet,
 * flight ends the battle; when a side has fallen the battle ends and the role keeps its HP and,
 * for monsters, their level x 10 exp. Every third battle of a role brings a captcha (reply 179,
 * a random code drawn into a PNG); three wrong codes send the player back to the role list
 * (notice -12). Prompts (replies 12, 18, 25, 31, 74, 93, 108, 161) are answered by the command
 * of the same id. Kind 57 answers the magic number and the level report (15 {-3, "gmb"/"gmr"}),
 * the teleporter's mercenaries (109 {6}) open a page (notice -16).
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

final class StandInBattle extends StandInServer.Part {

    /** A unit of a battle; group is its id on every client, side 0 the side that started it. */
    static final class Unit {
        int side, group, kind, maxHp, hp, maxMp, mp, image, look, level, attack, defence;
        String name;
        StandInServer.RoleRec role;
    }

    static final class Battle {
        final List<Unit> units = new ArrayList<>();
        /** The monster group fought (its index among the map's monster kinds); -1 between players. */
        int group = -1;
    }

    /** What a prompt does with the player's answer. */
    interface Answer {
        void answered(boolean yes) throws IOException;
    }

    private static final class Prompt {
        int id, arg;
        Answer answer;
    }

    /** A captcha every so many battles of a role. */
    int captchaEvery = 3;
    final Map<StandInServer.RoleRec, Battle> battles = new HashMap<>();
    /** The codes a role was sent and has not typed yet, and its wrong answers in a row. */
    final Map<StandInServer.RoleRec, String> codes = new HashMap<>();
    private final Map<StandInServer.RoleRec, Integer> wrong = new HashMap<>(), fights = new HashMap<>(),
            shown = new HashMap<>(), near = new HashMap<>();
    /** The monster groups a role has beaten on the map it is on; they are back when it comes again. */
    private final Map<StandInServer.RoleRec, Set<Integer>> beaten = new HashMap<>();
    private final Map<StandInServer.RoleRec, List<Prompt>> prompts = new HashMap<>();
    private final Random random = new Random();
    /** The request being answered: pushes to its role go with this answer. */
    private StandInServer.Reply reply;
    private StandInServer.RoleRec me;

    StandInBattle(StandInServer server) {
        super(server);
    }

    /** Sends a reply to a role's client: with this answer for the asking role, else its next one. */
    private void send(StandInServer.RoleRec role, int id, StandInServer.Out body) throws IOException {
        if (role == me) {
            reply.push(id, body);
        } else {
            server.push(role, id, body);
        }
    }

    private static StandInServer.Out text(String text) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.str(text);
        return body;
    }

    /** Asks a role a yes/no question (a prompt reply); its answer (the command of the same id) runs answer. */
    void ask(StandInServer.RoleRec role, int id, int arg, String question, Answer answer) throws IOException {
        Prompt prompt = new Prompt();
        prompt.id = id;
        prompt.arg = arg;
        prompt.answer = answer;
        prompts.computeIfAbsent(role, r -> new ArrayList<>()).add(prompt);
        StandInServer.Out body = new StandInServer.Out();
        body.writeInt(arg);
        body.str(question);
        send(role, id, body);
    }

    /**
     * The world poll: the monster groups of a map the role has just come to, and a battle when the
     * role comes next to (within a cell of) a monster of a group it was not next to before.
     */
    void moved(StandInServer.Reply reply, StandInServer.RoleRec me) throws IOException {
        this.reply = reply;
        this.me = me;
        StandInWorld.MapDef map = StandInWorld.find(me.mapId);
        Set<Integer> gone = beaten.computeIfAbsent(me, r -> new HashSet<>());
        Integer was = shown.put(me, me.mapId);
        if (was == null || was != me.mapId) {
            gone.clear();
            if (map.monsters.length > 0) {
                reply.push(104, groups(map, gone));
            }
        }
        int next = -1;
        for (int k = 0; k < map.monsters.length; k++) {
            for (int i = 1; i < map.monsters[k].length && !gone.contains(k); i++) {
                int[] monster = (int[]) map.monsters[k][i];
                if (Math.abs(me.x - monster[3]) <= 1 && Math.abs(me.y - monster[2]) <= 1) {
                    next = k;
                }
            }
        }
        Integer last = near.put(me, next);
        if (next >= 0 && (last == null || last != next) && !battles.containsKey(me)) {
            Object[] kind = map.monsters[next];
            String name = (String) kind[0];
            int level = Integer.parseInt(name.substring(name.indexOf('(') + 1, name.indexOf(')')));
            Battle battle = new Battle();
            battle.group = next;
            battle.units.add(unit(me, 0, 1));
            for (int i = 1; i < kind.length; i++) {
                Unit monster = new Unit();
                monster.side = 1;
                monster.group = i + 1;
                monster.kind = 1;
                monster.name = name.substring(0, name.indexOf('('));
                monster.level = level;
                monster.maxHp = monster.hp = 5 * level;
                monster.attack = 3 * level;
                monster.defence = level;
                monster.image = ((int[]) kind[i])[0];
                battle.units.add(monster);
            }
            start(battle);
        }
    }

    /** Reply 104: the map's monster groups but those beaten. */
    private static StandInServer.Out groups(StandInWorld.MapDef map, Set<Integer> gone) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(map.monsters.length - gone.size());
        for (int k = 0; k < map.monsters.length; k++) {
            if (gone.contains(k)) {
                continue;
            }
            Object[] kind = map.monsters[k];
            body.str((String) kind[0]);
            body.writeShort(((int[]) kind[1])[0]);
            body.writeShort(kind.length - 1);
            for (int i = 1; i < kind.length; i++) {
                int[] monster = (int[]) kind[i];
                body.writeShort(k * 16 + i);
                body.writeByte(monster[2]);
                body.writeByte(monster[3]);
            }
        }
        return body;
    }

    /** A role's unit, with its HP/MP and physical attack and defence as StandInItems holds them. */
    private Unit unit(StandInServer.RoleRec role, int side, int group) {
        StandInItems.Holdings h = server.items.of(role);
        Unit unit = new Unit();
        unit.role = role;
        unit.side = side;
        unit.group = group;
        unit.name = role.name;
        unit.look = role.look;
        unit.level = role.level;
        unit.maxHp = h.maxHp;
        unit.hp = h.hp;
        unit.maxMp = h.maxMp;
        unit.mp = h.mp;
        unit.attack = h.combat[0];
        unit.defence = h.combat[1];
        return unit;
    }

    /** Reply 4 to each role of the battle: its own side first (left), its own unit marked -1. */
    private void start(Battle battle) throws IOException {
        for (Unit own : battle.units) {
            if (own.role == null) {
                continue;
            }
            battles.put(own.role, battle);
            StandInServer.Out body = new StandInServer.Out();
            body.writeByte(battle.units.size());
            for (Unit unit : battle.units) {
                body.writeByte(unit.side == own.side ? 0 : 1);
                body.writeByte(unit.group);
                body.writeByte(unit.kind);
                body.str(unit.name);
                body.writeInt(unit.maxHp);
                body.writeInt(unit.hp);
                body.writeShort(unit.maxMp);
                body.writeShort(unit.mp);
                body.writeShort(unit == own ? -1 : unit.image);
                body.writeInt(unit.look);
            }
            send(own.role, 4, body);
            int count = fights.merge(own.role, 1, Integer::sum);
            if (count % captchaEvery == 0) {
                captcha(own.role);
            }
        }
    }

    private void toAll(Battle battle, int id, StandInServer.Out body) throws IOException {
        for (Unit unit : battle.units) {
            if (unit.role != null) {
                send(unit.role, id, body);
            }
        }
    }

    /**
     * Reply 7: the code acted, no units without values, then the acting unit (the client takes the
     * entries up to the count of those as actors) and its target with its new HP.
     */
    private void act(Battle battle, int code, Unit from, Unit to) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        body.writeByte(code);
        body.writeShort(0);
        body.writeByte(2);
        for (Unit unit : new Unit[] {from, to}) {
            body.writeByte(unit.group);
            body.writeInt(unit.hp);
            body.writeShort(0);
            body.writeShort(unit.mp);
            body.writeInt(unit.hp == 0 ? 1 : 0);
        }
        toAll(battle, 7, body);
    }

    private void hit(Battle battle, int code, Unit from, Unit to) throws IOException {
        to.hp = Math.max(0, to.hp - Math.max(1, from.attack - to.defence));
        act(battle, code, from, to);
    }

    private static boolean fallen(Battle battle, int side) {
        for (Unit unit : battle.units) {
            if (unit.side == side && unit.hp > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The end (reply 7 with sequence -1) for each role: it keeps its HP/MP (1 HP when it fell) and
     * gets the exp of the monsters it beat (98 kind 16, 79); a beaten group leaves its map (104).
     */
    private void end(Battle battle) throws IOException {
        StandInServer.Out over = new StandInServer.Out();
        over.writeByte(-1);
        over.writeShort(0);
        over.writeByte(0);
        boolean won = battle.group >= 0 && fallen(battle, 1);
        int exp = 0;
        for (Unit unit : battle.units) {
            exp += unit.role == null ? unit.level * 10 : 0;
        }
        for (Unit unit : battle.units) {
            if (unit.role == null) {
                continue;
            }
            battles.remove(unit.role);
            send(unit.role, 7, over);
            StandInItems.Holdings h = server.items.of(unit.role);
            h.hp = Math.max(1, unit.hp);
            h.mp = unit.mp;
            if (won) {
                h.exp += exp;
                beaten.get(unit.role).add(battle.group);
                send(unit.role, 104, groups(StandInWorld.find(unit.role.mapId), beaten.get(unit.role)));
            }
            StandInServer.Out body = new StandInServer.Out();
            body.writeByte(16);
            body.writeInt(h.exp);
            send(unit.role, 98, body);
            body = new StandInServer.Out();
            body.writeInt(h.hp);
            body.writeShort(h.mp);
            send(unit.role, 79, body);
        }
    }

    /** Reply 179: a new random code drawn into a PNG. */
    private void captcha(StandInServer.RoleRec role) throws IOException {
        String code = String.valueOf(1000 + random.nextInt(9000));
        codes.put(role, code);
        BufferedImage image = new BufferedImage(48, 18, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 48, 18);
        g.setColor(Color.BLACK);
        g.drawString(code, 6, 14);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        StandInServer.Out body = new StandInServer.Out();
        body.writeShort(png.size());
        png.writeTo(body);
        send(role, 179, body);
    }

    private void startPvp(StandInServer.RoleRec from, StandInServer.RoleRec to) throws IOException {
        if (battles.containsKey(from) || battles.containsKey(to) || !to.online) {
            send(from, 255, text("对方正忙，无法开始战斗！"));
            return;
        }
        Battle battle = new Battle();
        battle.units.add(unit(from, 0, 1));
        battle.units.add(unit(to, 1, 2));
        start(battle);
    }

    @Override
    boolean handle(int cmd, List<Object> f, StandInServer.Reply reply, StandInServer.RoleRec me) throws IOException {
        if (me == null) {
            return false;
        }
        this.reply = reply;
        this.me = me;
        Battle battle = battles.get(me);
        Unit self = null;
        for (int i = 0; battle != null && i < battle.units.size(); i++) {
            if (battle.units.get(i).role == me) {
                self = battle.units.get(i);
            }
        }
        switch (cmd) {
            case 5: {
                // {main command, target, skill}: the round, then the end if a side has fallen
                Unit target = null;
                for (int i = 0; battle != null && i < battle.units.size(); i++) {
                    if (battle.units.get(i).group == (Integer) f.get(1)) {
                        target = battle.units.get(i);
                    }
                }
                if (target == null || target.hp == 0 || self.hp == 0) {
                    return true;
                }
                int skill = (Integer) f.get(2) & 0xff;
                if (skill == 111 && target.role == null && target.hp * 2 <= target.maxHp) {
                    // captured: the monster leaves the battle (reply 8, side -1) as the role's pet
                    act(battle, 111, self, target);
                    battle.units.remove(target);
                    StandInServer.Out body = new StandInServer.Out();
                    body.writeByte(-1);
                    body.writeByte(target.group);
                    body.write(new byte[20]);
                    toAll(battle, 8, body);
                    server.items.give(me, StandInItems.pet(target.name, target.level, 4));
                } else if (skill == 111) {
                    act(battle, 111, self, target);
                } else {
                    hit(battle, skill, self, target);
                }
                for (int i = 0; battle.group >= 0 && i < battle.units.size(); i++) {
                    Unit monster = battle.units.get(i);
                    if (monster.role == null && monster.hp > 0 && self.hp > 0) {
                        hit(battle, 0, monster, self);
                    }
                }
                if (fallen(battle, 0) || fallen(battle, 1)) {
                    end(battle);
                }
                return true;
            }
            case 72:
                // flight always succeeds and ends the battle for every side
                if (battle != null) {
                    end(battle);
                }
                return true;
            case 6:
            case 73:
                return true;
            case 78: {
                // In battle a potion changes the unit's HP/MP (reply 9); the items part then takes it.
                StandInItems.ItemRec item = server.items.of(me).find((Integer) f.get(1));
                if (item == null && ((Integer) f.get(1) == 1068 || (Integer) f.get(1) == 1069)) {
                    reply.notice((Integer) f.get(1) == 1068 ? "没有可用的生命药水！" : "没有可用的魔法药水！");
                    return true;
                }
                if (self == null || item == null || item.type < 1 || item.type > 5 || item.type == 3) {
                    return false;
                }
                boolean hp = item.type == 1 || item.type == 4;
                if (hp) {
                    self.hp = Math.min(self.maxHp, self.hp + item.attributes[1]);
                } else {
                    self.mp = Math.min(self.maxMp, self.mp + item.attributes[1]);
                }
                StandInServer.Out body = new StandInServer.Out();
                body.writeByte(self.group);
                body.writeInt(hp ? self.hp : self.mp);
                body.writeByte(hp ? 1 : 2);
                toAll(battle, 9, body);
                return false;
            }
            case 124:
            case 24: {
                // Sneak attack starts a battle at once; a spar asks the other player first (prompt 25).
                StandInServer.RoleRec other = server.roles.get(f.get(0));
                if (other == null || other == me || !other.online) {
                    reply.notice("对方不在线！");
                } else if (cmd == 124) {
                    startPvp(me, other);
                } else {
                    StandInServer.RoleRec from = me;
                    ask(other, 25, me.id, me.name + "邀请你切磋，是否接受？", yes -> {
                        if (yes) {
                            startPvp(from, other);
                        } else {
                            send(from, 255, text(other.name + "拒绝了你的切磋邀请。"));
                        }
                    });
                }
                return true;
            }
            case 12:
            case 18:
            case 25:
            case 31:
            case 36:
            case 74:
            case 93:
            case 108:
            case 161: {
                // {arg, 1 yes | 0 no}: the answer to a prompt this part raised
                List<Prompt> asked = prompts.getOrDefault(me, new ArrayList<>());
                for (Prompt prompt : asked) {
                    if (prompt.id == cmd && prompt.arg == (Integer) f.get(0)) {
                        asked.remove(prompt);
                        prompt.answer.answered((Integer) f.get(1) == 1);
                        return true;
                    }
                }
                return false;
            }
            case 179: {
                String code = codes.get(me);
                if (code == null) {
                    reply.notice("没有需要输入的验证码。");
                } else if (code.equals(f.get(0))) {
                    codes.remove(me);
                    wrong.remove(me);
                    reply.notice("验证成功！");
                } else if (wrong.merge(me, 1, Integer::sum) < 3) {
                    reply.notice("验证码错误，请重新输入！");
                    captcha(me);
                } else {
                    codes.remove(me);
                    wrong.remove(me);
                    if (battle != null) {
                        end(battle);
                    }
                    reply.send(244, text("验证码错误次数过多，请重新选择角色。"));
                }
                return true;
            }
            case 15: {
                // kind 57: {-3, "gmb"} the magic number, {-3, "gmr"} the level report
                if ((Integer) f.get(0) != -3 || !"gmb".equals(f.get(1)) && !"gmr".equals(f.get(1))) {
                    return false;
                }
                StandInItems.Holdings h = server.items.of(me);
                reply.notice("gmb".equals(f.get(1)) ? "你的魔力编号：" + me.id
                        : "等级汇报：" + me.name + "，等级" + me.level + "，经验" + h.exp + "/" + h.nextExp);
                return true;
            }
            case 109:
                // the teleporter's mercenaries (6) open their page; the arena's values are not ours
                if ((Integer) f.get(0) != 6) {
                    return false;
                }
                reply.send(240, text("http://127.0.0.1:" + server.port() + "/mercenaries"));
                return true;
            default:
                return false;
        }
    }
}
