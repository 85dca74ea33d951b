/*
 * Stand-in for the game server, which can't be had here. A plain HTTP server on loopback that
 * speaks the framing the client's ServerConnection defines and answers the login-to-world
 * commands (10, 9, 150, 1, 122, 87, 112, 2, 23, 81, 0, 187, 21, 22) from its own small in-memory
 * state, made from what the client sent: accounts, roles, positions. Recharge (123) is billing and answers unpaid. Its parts (StandIn*.java beside
 * it) answer the game's further commands; the rest get a bare ack.
 *
 * Start: mvn -q compile && java -cp target/classes StandInServer [port]   (default 8897; tests
 * call start(0))
 * Login connection (serverUrls): any path but /game/..., e.g. http://127.0.0.1:8897/center/GameComm
 * Game connection: the server row it returns, http://127.0.0.1:<port>/game/GameComm
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Each POST is unpacked in serve, and the synchronized answer method then walks its blocks one at
 * a time. It reads each block's fields by the LAYOUT table (login commands 9 and 10 have their own
 * layouts off the game path) and passes them to handle. handle answers login, role and world
 * commands itself; anything else goes through items.refuses and then to the parts in the order the
 * constructor adds them, and the first part that returns true takes the command. The session comes
 * from the 8-byte header token and falls back to lastSession. Its outbox, filled by push for other
 * players, goes out ahead of that client's next game answer. A block nobody answers gets a
 * status-0 block of its own, and a block cut short ends the request with the same kind of block.
 */
public final class StandInServer {

    /**
     * Payload layout of each command as the client writes it: b byte or boolean, h short,
     * i int, l long, S string; n is an unsigned count byte after which the rest of the layout
     * repeats that many times. No entry: no payload.
     */
    private static final String[] LAYOUT = new String[256];

    static {
        lay("b", 33, 48, 58, 66, 67, 84, 88, 92, 99, 109, 125, 128, 133, 153, 157);
        lay("bb", 27, 146);
        lay("bbb", 0, 5);
        lay("h", 34, 35, 41, 52, 53, 54, 64, 71, 106, 119, 156);
        lay("bh", 42);
        lay("hb", 59, 126, 171);
        lay("i", 10, 14, 16, 21, 24, 30, 45, 57, 65, 85, 95, 107, 115, 122, 139, 141, 142, 143,
                159, 170, 174, 177, 180);
        lay("ib", 12, 17, 18, 25, 31, 36, 39, 51, 74, 93, 108, 112, 124, 160, 161, 189);
        lay("ibb", 40, 138, 181);
        lay("ii", 32, 78, 131, 176);
        lay("bi", 102);
        lay("bii", 113, 117);
        lay("iib", 118);
        lay("iibi", 96);
        lay("hib", 135);
        lay("ibiib", 175);
        lay("ill", 82);
        lay("ll", 86);
        lay("hbll", 23);
        lay("biiiii", 137);
        lay("biiiiiiiiiii", 130);
        lay("ni", 22);
        lay("inibb", 47);
        lay("nh", 81);
        lay("nii", 94);
        lay("inb", 140);
        lay("nhb", 187);
        lay("S", 29, 90, 150, 179, 183);
        lay("SS", 105, 111);
        lay("SSiS", 1);
        lay("SSSS", 3, 127);
        lay("iS", 15);
        lay("Sb", 136);
        lay("Sii", 38);
        lay("ibS", 120);
        lay("bSS", 132);
        lay("bibS", 151);
        lay("bbSii", 173);
        lay("hhSll", 60);
        lay("Sbbb", 87);
        lay("iibiSb", 49);
        lay("iSSSi", 123);
    }

    private static void lay(String layout, int... cmds) {
        for (int cmd : cmds) {
            LAYOUT[cmd] = layout;
        }
    }

    /**
     * A part of the stand-in: it answers a group of the client's commands from state of its own, kept per
     * role. handle returns false for a command it does not answer.
     */
    abstract static class Part {
        final StandInServer server;

        Part(StandInServer server) {
            this.server = server;
        }

        abstract boolean handle(int cmd, List<Object> f, Reply reply, RoleRec me) throws IOException;
    }

    static final class Account {
        String name, password;
        List<RoleRec> roles = new ArrayList<>();
    }

    static final class RoleRec {
        int id, look, level = 1, mapId = 1, x = -1, y = -1, facing, deeds;
        String name, title = "";
        boolean online;
        Account account;
    }

    static final class Session {
        Account account;
        RoleRec role;
        long token;
        Integer line;
        /** The account's lock when this session logged in: in force until unlocked (StandInItems). */
        String lock;
        /** Pushes from other players' commands, sent with this client's next answer. */
        final ByteArrayOutputStream outbox = new ByteArrayOutputStream();
    }

    /** The lines (channels) players choose between after logging in; none: no choice is offered. */
    public final List<String> lines = new ArrayList<>();

    private final HttpServer http;
    private final Map<String, Account> accounts = new HashMap<>();
    final Map<Integer, RoleRec> roles = new LinkedHashMap<>();
    final List<Part> parts = new ArrayList<>();
    /** How many times each command was received. */
    final int[] received = new int[256];
    final StandInItems items;
    final StandInTrade trade;
    final StandInBattle battle;
    final StandInSocial social;
    final StandInGuild guild;
    final StandInCraft craft;
    final StandInQuests quests;
    final StandInServices services;
    private final Map<Long, Session> sessions = new HashMap<>();
    /** Used when a POST's 8 header bytes are no token handed out by reply 1. */
    private Session lastSession;
    private int nextRoleId = 10001;
    private long nextToken = 0x5354000000000001L;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        parts.add(new StandInWorld(this));
        // before the battle: a sneak attack changes the good/evil values, then starts the fight
        parts.add(services = new StandInServices(this));
        parts.add(battle = new StandInBattle(this));
        // crafting before items: an egg (78) hatches there, other item use is items'
        items = new StandInItems(this);
        parts.add(craft = new StandInCraft(this));
        parts.add(items);
        parts.add(new StandInRecords(this));
        parts.add(social = new StandInSocial(this));
        parts.add(trade = new StandInTrade(this));
        parts.add(quests = new StandInQuests(this));
        parts.add(guild = new StandInGuild(this));
    }

    /** Starts a server on loopback; port 0 takes a free port. */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8897);
        System.out.println("stand-in game server: http://127.0.0.1:" + server.port() + "/center/GameComm");
    }

    /** One POST: the client's 8-byte header, 0x81, two UTF strings, a short length, the blocks. */
    private void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] answer = new byte[0];
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
            long header = in.readLong();
            in.readUnsignedByte();
            in.readUTF();
            in.readUTF();
            byte[] blocks = new byte[in.readShort()];
            in.readFully(blocks);
            answer = answer(exchange.getRequestURI().getPath().startsWith("/game"), header, blocks);
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
        }
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Reply blocks: [byte][short length][seq, status, reply id, body], one per request seq. */
    static final class Reply {
        final ByteArrayOutputStream all = new ByteArrayOutputStream();
        boolean game, answered;
        int seq;
        Session session;

        void block(int seq, int status, int id, Out body) throws IOException {
            DataOutputStream out = new DataOutputStream(all);
            out.writeByte(0);
            out.writeShort(status == 0 ? 2 : 3 + body.size());
            out.writeByte(seq);
            out.writeByte(status);
            if (status != 0) {
                out.writeByte(id);
                body.writeTo(all);
            }
        }

        void send(int id, Out body) throws IOException {
            block(seq, 1, id, body);
            answered = true;
        }

        void push(int id, Out body) throws IOException {
            block(-1, 1, id, body);
        }

        /** Notice -1 (reply id 255): the client shows the text in a dialog. */
        void notice(String text) throws IOException {
            Out body = new Out();
            body.str(text);
            send(255, body);
        }
    }

    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        void str(String s) throws IOException {
            writeBoolean(s != null);
            if (s != null) {
                writeUTF(s);
            }
        }

        void writeTo(OutputStream to) throws IOException {
            ((ByteArrayOutputStream) out).writeTo(to);
        }
    }

    static String str(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static List<Object> read(DataInputStream in, String layout) throws IOException {
        List<Object> fields = new ArrayList<>();
        for (int i = 0; i < layout.length(); i++) {
            switch (layout.charAt(i)) {
                case 'b': fields.add((int) in.readByte()); break;
                case 'h': fields.add((int) in.readShort()); break;
                case 'i': fields.add(in.readInt()); break;
                case 'l': fields.add(in.readLong()); break;
                case 'S': fields.add(str(in)); break;
                default:
                    int n = in.readUnsignedByte();
                    fields.add(n);
                    for (int k = 0; k < n; k++) {
                        fields.addAll(read(in, layout.substring(i + 1)));
                    }
                    return fields;
            }
        }
        return fields;
    }

    private synchronized byte[] answer(boolean game, long header, byte[] blocks) throws IOException {
        Reply reply = new Reply();
        reply.game = game;
        Session known = sessions.get(header);
        reply.session = known != null ? known : lastSession;
        if (game && known != null) {
            reply.session.outbox.writeTo(reply.all);
            reply.session.outbox.reset();
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(blocks));
        while (in.available() > 0) {
            reply.seq = in.readByte();
            reply.answered = false;
            int cmd = in.readUnsignedByte();
            String layout = !game && cmd == 9 ? "SS" : !game && cmd == 10 ? "SSS" : LAYOUT[cmd];
            received[cmd]++;
            try {
                handle(cmd, read(in, layout == null ? "" : layout), reply);
            } catch (EOFException e) {
                // Cut short: answer it; the client sends the blocks after it again.
                reply.block(reply.seq, 0, 0, null);
                break;
            }
            if (!reply.answered) {
                reply.block(reply.seq, 0, 0, null);
            }
        }
        return reply.all.toByteArray();
    }

    void handle(int cmd, List<Object> f, Reply reply) throws IOException {
        Session session = reply.session;
        RoleRec me = session == null ? null : session.role;
        Out body = new Out();
        if (session == null && (cmd == 87 || cmd == 112)) {
            reply.notice("请先登录！");
            return;
        }
        switch (cmd) {
            case 9:
            case 10: {
                if (reply.game) {
                    // on the game connection 10 is a team invitation
                    toParts(cmd, f, reply, me);
                    return;
                }
                String name = (String) f.get(0), password = (String) f.get(1);
                Account account = accounts.get(name);
                if (cmd == 10 && account != null) {
                    reply.notice("该账号已被注册！");
                    return;
                } else if (cmd == 10) {
                    account = new Account();
                    account.name = name;
                    account.password = password;
                    accounts.put(name, account);
                } else if (account == null || !account.password.equals(password)) {
                    reply.notice("账号或密码错误！");
                    return;
                }
                body.str(account.name);
                body.str(account.password);
                reply.send(cmd, body);
                return;
            }
            case 150: {
                String host = "127.0.0.1:" + port();
                body.writeByte(1);
                body.str("本机服务器");
                body.str("http://" + host + "/game/GameComm");
                body.str("127.0.0.1");
                body.str(String.valueOf(port()));
                body.str("/game/GameComm");
                body.str(host);
                reply.send(150, body);
                return;
            }
            case 1: {
                Account account = accounts.get(f.get(0));
                if (account == null || !account.password.equals(f.get(1))) {
                    reply.notice("账号或密码错误！");
                    return;
                }
                session = new Session();
                session.account = account;
                session.lock = items.locks.get(account);
                long token = nextToken++;
                sessions.put(token, session);
                session.token = token;
                reply.session = lastSession = session;
                body.writeLong(token);
                if (!lines.isEmpty()) {
                    // Reply 122 lists the lines; the role list follows the choice (command 122).
                    body = new Out();
                    body.writeByte(lines.size());
                    for (int i = 0; i < lines.size(); i++) {
                        body.writeInt(i);
                        body.str(lines.get(i));
                    }
                    reply.send(122, body);
                    return;
                }
                roleList(account, body);
                reply.send(1, body);
                return;
            }
            case 122: {
                if (session == null || lines.isEmpty()) {
                    break;
                }
                session.line = (Integer) f.get(0);
                body.writeLong(session.token);
                roleList(session.account, body);
                reply.send(1, body);
                return;
            }
            case 87: {
                String name = (String) f.get(0);
                for (RoleRec role : roles.values()) {
                    if (role.name.equals(name)) {
                        reply.notice("该昵称已被使用！");
                        return;
                    }
                }
                RoleRec role = new RoleRec();
                role.id = nextRoleId++;
                role.name = name;
                // the look the client decodes: class in bits 0-3, serial in bit 4, race from bit 24
                role.look = ((Integer) f.get(2) & 0xf) | ((Integer) f.get(1) & 1) << 4 | ((Integer) f.get(3) & 0x3f) << 24;
                role.account = session.account;
                session.account.roles.add(role);
                roles.put(role.id, role);
                enter(reply, role);
                return;
            }
            case 112: {
                RoleRec role = roles.get(f.get(0));
                if (role == null || role.account != session.account) {
                    reply.notice("角色不存在！");
                } else if ((Integer) f.get(1) == 2) {
                    roles.remove(role.id);
                    role.account.roles.remove(role);
                    reply.send(112, body);
                } else {
                    enter(reply, role);
                }
                return;
            }
            case 2: {
                if (me != null) {
                    me.online = false;
                    session.role = null;
                    social.presence(reply, me);
                }
                reply.send(2, body);
                return;
            }
            case 0: {
                List<RoleRec> near = new ArrayList<>();
                if (me != null) {
                    me.x = (Integer) f.get(0);
                    me.y = (Integer) f.get(1);
                    me.facing = (Integer) f.get(2);
                    battle.moved(reply, me);
                    quests.poll(reply, me);
                    for (RoleRec role : roles.values()) {
                        if (role != me && role.online && role.mapId == me.mapId) {
                            near.add(role);
                        }
                    }
                }
                for (RoleRec role : near) {
                    Out position = new Out();
                    position.writeByte(role.x);
                    position.writeByte(role.y);
                    position.writeShort(role.facing & 1 | social.teamFlags(me, role));
                    position.writeShort(0);
                    position.writeInt(role.id);
                    position.writeInt(role.look);
                    reply.push(190, position);
                }
                body.writeByte(near.size());
                for (RoleRec role : near) {
                    body.writeInt(role.id);
                }
                reply.send(0, body);
                return;
            }
            case 21: {
                int id = (Integer) f.get(0);
                RoleRec role = id == -1 ? me : roles.get(id);
                if (role == null) {
                    break;
                }
                body.writeInt(id);
                body.str(role.name);
                body.str(guild.nameOf(role));
                body.str(role.title);
                body.writeShort(role.deeds);
                body.writeShort(0);
                body.writeByte(role.level);
                items.writeValues(role, body);
                body.writeInt(role.look);
                reply.send(21, body);
                return;
            }
            case 22: {
                List<RoleRec> known = new ArrayList<>();
                for (int i = 1; i < f.size(); i++) {
                    if (roles.containsKey(f.get(i))) {
                        known.add(roles.get(f.get(i)));
                    }
                }
                body.writeByte(known.size());
                for (RoleRec role : known) {
                    body.writeInt(role.id);
                    body.str(role.name);
                    body.writeByte(0);
                    body.str("");
                    body.str("");
                    body.writeShort(0);
                    body.writeByte(role.level);
                    body.writeInt(100);
                    body.writeInt(100);
                    body.writeShort(100);
                    body.writeShort(100);
                }
                reply.send(22, body);
                return;
            }
            case 23: {
                int mapId = (Integer) f.get(0);
                if (me != null && me.mapId != mapId) {
                    me.mapId = mapId;
                    me.x = me.y = -1;
                }
                reply.send(23, StandInWorld.mapBody(mapId, (Integer) f.get(1)));
                return;
            }
            case 81: {
                body.writeByte(f.size() - 1);
                for (int i = 1; i < f.size(); i++) {
                    byte[] data = StandInWorld.layout((Integer) f.get(i));
                    body.writeShort((Integer) f.get(i));
                    body.writeShort(data.length);
                    body.write(data);
                }
                reply.send(81, body);
                return;
            }
            case 187: {
                body.writeByte((Integer) f.get(0));
                for (int i = 1; i < f.size(); i += 2) {
                    int kind = (Integer) f.get(i + 1);
                    byte[] data = kind == 1 ? EMPTY_SPRITE : blankPng();
                    body.writeShort((Integer) f.get(i));
                    body.writeByte(kind);
                    body.writeShort(data.length);
                    body.write(data);
                }
                reply.send(187, body);
                return;
            }
            case 123:
                reply.notice("充值未成功。");
                return;
            default:
                if (!items.refuses(reply, me, cmd, f)) {
                    toParts(cmd, f, reply, me);
                }
                break;
        }
    }

    private void toParts(int cmd, List<Object> f, Reply reply, RoleRec me) throws IOException {
        for (Part part : parts) {
            if (part.handle(cmd, f, reply, me)) {
                return;
            }
        }
    }

    /** Sends an unsolicited reply to another player's client with its next answer. */
    void push(RoleRec to, int id, Out body) throws IOException {
        for (Session session : sessions.values()) {
            if (session.role == to && to.online) {
                Reply reply = new Reply();
                reply.push(id, body);
                reply.all.writeTo(session.outbox);
            }
        }
    }

    /** Puts the map first (87 places the player on the loaded map), then reply 87: enter world. */
    private void enter(Reply reply, RoleRec role) throws IOException {
        if (reply.session.role != null) {
            reply.session.role.online = false;
        }
        reply.session.role = role;
        role.online = true;
        reply.push(23, StandInWorld.mapBody(role.mapId, 0));
        Out body = new Out();
        body.writeInt(role.id);
        body.writeBoolean(false);
        body.writeShort(role.mapId);
        body.writeByte(role.x);
        body.writeByte(role.y);
        StandInItems.Holdings values = items.of(role);
        body.writeInt(values.money);
        body.writeInt(values.exp);
        body.writeInt(values.nextExp);
        body.writeByte(0);
        body.writeByte(0);
        body.writeByte(0);
        body.writeInt(0);
        body.writeInt(values.honour);
        body.writeInt(role.level);
        body.writeInt(0);
        body.writeInt(100);
        body.writeInt(0);
        body.str("");
        body.str(StandInServices.named(services.of(role).spouse));
        body.str("");
        body.str(StandInServices.named(services.of(role).master));
        reply.send(87, body);
        items.entered(reply, role);
        // the skill list (28): the client also reloads its icon sheets with it
        craft.entered(reply, role);
        guild.entered(reply, role);
        social.presence(reply, role);
        trade.entered(reply);
        quests.entered(reply, role);
    }

    private static void roleList(Account account, Out body) throws IOException {
        body.writeByte(account.roles.size());
        for (RoleRec role : account.roles) {
            body.writeInt(role.id);
            body.str(role.name);
            body.writeByte(role.level);
            body.str(StandInWorld.mapName(role.mapId));
            body.writeInt(role.look);
        }
    }

    /** Sprite data as ResourceData.readFrom reads it: 2 actions of 9 sequences of one empty frame; draws nothing. */
    private static final byte[] EMPTY_SPRITE = {2, 2, 0, 0, 0, 0, 0, 0, 2, 9, 9, 18,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 18,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** Portrait and NPC images (187 kinds 0 and 2) are plain PNG: a blank 16 x 16 one. */
    private static byte[] blankPng() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png);
        return png.toByteArray();
    }
}
