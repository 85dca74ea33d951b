/*
 * Part of the stand-in for the game server (see StandInServer.java): the world. It holds a few
 * maps, each named after a region of the client's world map, with their exits, NPCs (one of every
 * kind that the client's NPC menus serve) and monster kinds, and sends them in the bit-packed
 * layout GameMap.parseMap reads. It answers travel (world map and
 * boarding list, command 60), the NPCs' topics (Ask and Help, command 106, and a topic's texts,
 * 133) and the teleporter's boarding list (53).
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

final class StandInWorld extends StandInServer.Part {

    /** An NPC as the layout holds it: template id, name, kind (negative: gives quests), cell. */
    static final class Npc {
        final int template, kind, col, row;
        final String name;

        Npc(int template, String name, int kind, int col, int row) {
            this.template = template;
            this.name = name;
            this.kind = kind;
            this.col = col;
            this.row = row;
        }
    }

    /** A map: exits are {col, row, target map (0: arrival cell), index of the target's cell}. */
    static final class MapDef {
        final int id, width = 40, height = 40;
        final String name;
        final int[][] exits;
        final Npc[] npcs;
        /** Monster kinds: name, then {image code, stock, col, row} of each monster. */
        final Object[][] monsters;

        MapDef(int id, String name, int[][] exits, Npc[] npcs, Object[][] monsters) {
            this.id = id;
            this.name = name;
            this.exits = exits;
            this.npcs = npcs;
            this.monsters = monsters;
        }
    }

    static final MapDef[] MAPS = {
        new MapDef(1, "帝都", new int[][] {{3, 3, 0, 0}, {37, 2, 2, 0}}, new Npc[] {
            new Npc(101, "村长", -9, 3, 6),
            new Npc(102, "莫里", 1, 10, 6),
            new Npc(103, "安娜", 2, 17, 6),
            new Npc(104, "雷恩", 3, 24, 6),
            new Npc(105, "夜影", 4, 31, 6),
            new Npc(106, "老铁", 5, 3, 13),
            new Npc(107, "飞鸟", 8, 10, 13),
            new Npc(108, "盟主", 10, 17, 13),
            new Npc(109, "喜娘", 11, 24, 13),
            new Npc(110, "神父", 13, 31, 13),
            new Npc(111, "向导", 15, 3, 20),
            new Npc(112, "福星", 16, 10, 20),
            new Npc(113, "钱多多", -17, 17, 20),
            new Npc(114, "驯兽师", 18, 24, 20),
            new Npc(115, "巧手", 19, 31, 20),
            new Npc(116, "博士", 20, 3, 27),
            new Npc(117, "掌柜", 35, 10, 27),
            new Npc(118, "斗士", 52, 17, 27),
            new Npc(119, "星术士", 57, 24, 27),
            new Npc(120, "捕头", 66, 31, 27),
            new Npc(121, "战场使者", 70, 3, 34),
            new Npc(122, "守卫", 71, 10, 34),
            new Npc(123, "市场管理员", 77, 17, 34),
        }, new Object[0][]),
        new MapDef(2, "西川平原", new int[][] {{3, 3, 0, 0}, {37, 2, 1, 0}}, new Npc[0],
                new Object[][] {{"野狼(3)", new int[] {1, 1, 10, 12}, new int[] {1, 1, 14, 15}}}),
        new MapDef(3, "魔法学院", new int[][] {{3, 3, 0, 0}, {37, 2, 1, 0}}, new Npc[] {
            new Npc(131, "院长", 15, 8, 8),
        }, new Object[0][]),
    };

    /** The help topics (reply 106 of a help NPC) and their texts (reply 133). */
    private static final String[][] HELP = {
        {"行走", "方向键行走，走到出口进入相邻地图。菜单里的寻路可以自动走到出口和NPC。"},
        {"对话", "走近NPC按确定键选中，再按确定键打开它的菜单。"},
        {"世界地图", "菜单里的地图列出各地区，选中有路可通的地区即可前往。"},
    };

    StandInWorld(StandInServer server) {
        super(server);
    }

    static MapDef find(int mapId) {
        for (MapDef map : MAPS) {
            if (map.id == mapId) {
                return map;
            }
        }
        return MAPS[0];
    }

    static Npc npc(int template) {
        for (MapDef map : MAPS) {
            for (Npc npc : map.npcs) {
                if (npc.template == template) {
                    return npc;
                }
            }
        }
        return null;
    }

    @Override
    boolean handle(int cmd, List<Object> f, StandInServer.Reply reply, StandInServer.RoleRec me) throws IOException {
        StandInServer.Out body = new StandInServer.Out();
        switch (cmd) {
            case 60: {
                // Travel: to a region by name (world map, at its arrival cell) or to a boarding
                // list entry's cell.
                MapDef to = null;
                for (MapDef map : MAPS) {
                    if (map.name.equals(f.get(2))) {
                        to = map;
                    }
                }
                if (to == null || me == null) {
                    reply.notice("该地区暂时无法前往！");
                    return true;
                }
                int col = (Integer) f.get(0), row = (Integer) f.get(1);
                me.mapId = to.id;
                me.x = me.y = -1;
                reply.send(23, mapBody(to.id, 0));
                if (col > 0 || row > 0) {
                    body.writeByte(row);
                    body.writeByte(col);
                    me.x = row;
                    me.y = col;
                    reply.push(185, body);
                }
                return true;
            }
            case 53: {
                // The teleporter's boarding list: the other maps' arrival cells.
                MapDef here = find(me == null ? 1 : me.mapId);
                body.writeByte(MAPS.length - 1);
                for (MapDef map : MAPS) {
                    if (map != here) {
                        body.str(map.name);
                        body.writeShort(map.exits[0][0]);
                        body.writeShort(map.exits[0][1] + 1);
                    }
                }
                reply.send(53, body);
                return true;
            }
            case 106: {
                // Topics: a help NPC lists the help; any other NPC has one topic, its own words.
                Npc npc = npc((Integer) f.get(0));
                if (npc == null) {
                    return false;
                }
                if (Math.abs(npc.kind) == 15) {
                    body.writeByte(HELP.length);
                    for (int i = 0; i < HELP.length; i++) {
                        body.writeInt(i + 1);
                        body.str(HELP[i][0]);
                    }
                } else {
                    body.writeByte(1);
                    body.writeInt(npc.template);
                    body.str("关于" + npc.name);
                }
                reply.send(106, body);
                return true;
            }
            case 133: {
                int topic = (Integer) f.get(0) & 0xff;
                Npc npc = npc(topic);
                if (topic >= 1 && topic <= HELP.length) {
                    body.writeByte(1);
                    body.writeInt(topic);
                    body.str(HELP[topic - 1][0]);
                    body.str(HELP[topic - 1][1]);
                } else if (npc != null) {
                    // The NPC's words name a neighbour to walk to.
                    Npc next = npc(npc.template == 101 ? 113 : 101);
                    body.writeByte(1);
                    body.writeInt(topic);
                    body.str(npc.name);
                    body.str("你好，我是" + npc.name + "。有事可以去找<寻路" + next.name + ",1," + next.col + "," + next.row
                            + ">，魔法学院的<寻路院长,3,8,8>也很博学。");
                } else {
                    return false;
                }
                reply.send(133, body);
                return true;
            }
            default:
                return false;
        }
    }

    /** Reply 23: the map id, the index of the cell the player arrives at, the layout. */
    static StandInServer.Out mapBody(int mapId, int zone) throws IOException {
        byte[] data = layout(mapId);
        StandInServer.Out body = new StandInServer.Out();
        body.writeShort(mapId);
        body.writeByte(zone);
        body.writeShort(data.length);
        body.write(data);
        return body;
    }

    static String mapName(int mapId) {
        return find(mapId).name;
    }

    /**
     * Map layout as GameMap.parseMap reads it: tile 0 of tileset 0 everywhere, then the exits, the
     * NPCs and the monsters.
     */
    static byte[] layout(int mapId) {
        MapDef map = find(mapId);
        int cells = map.width * map.height, idBits = need(MAPS.length), cellBits = need(cells);
        Bits b = new Bits();
        // widths: id, col, row, exitCount, exitCell, exitLevel, monsterImage, monsterStock,
        // monsterCount, monsterId, npcCount, npcTemplate, npcKind, npcLevel, npcPrice, dropCount,
        // dropKind, dropId, tileIndex, objectGid
        for (int w : new int[] {idBits, 7, 7, 3, cellBits, 2, 8, 4, 4, 8, 5, 8, 8, 8, 1, 1, 1, 1, 1, 1}) {
            b.put(w, 5);
        }
        b.put(0, 20 * 3);
        b.put(100, 20); // npcTemplate base
        b.put(0, 20 + 3 * 8);
        b.put(mapId, idBits);
        b.string(map.name);
        b.put(map.width, 7);
        b.put(map.height, 7);
        b.put(0, 3);
        b.put(255, 8);
        b.put(16, 7);
        b.put(0, 13 + 8);
        for (int i = 0; i < cells; ) {
            int run = Math.min(14, cells - i - 1), runBits = run == 0 ? 0 : run <= 2 ? 1 : run <= 6 ? 2 : 3;
            b.put(0, 1 + 3);
            b.put(runBits, 2);
            b.put(run - ((1 << runBits) - 1), runBits);
            i += 1 + run;
        }
        b.put(0, 10);
        b.put(map.exits.length, 3);
        for (int[] exit : map.exits) {
            b.put(exit[1] * map.width + exit[0], cellBits);
            b.put(exit[2], idBits);
            b.string(exit[2] == 0 ? "" : mapName(exit[2]));
            b.put(exit[3], 2);
        }
        b.put(map.npcs.length, 5);
        for (Npc npc : map.npcs) {
            b.put(npc.template - 100, 8);
            b.string(npc.name);
            b.put(npc.kind & 0xff, 8);
            b.put(npc.col, 7);
            b.put(npc.row, 7);
            b.put(0, 1);
            b.put(1, 8);
        }
        b.put(map.monsters.length, 4);
        for (int k = 0; k < map.monsters.length; k++) {
            Object[] kind = map.monsters[k];
            b.string((String) kind[0]);
            b.put(((int[]) kind[1])[0], 8);
            b.put(((int[]) kind[1])[1], 4);
            b.put(kind.length - 1, 4);
            for (int i = 1; i < kind.length; i++) {
                int[] monster = (int[]) kind[i];
                b.put(k * 16 + i, 8);
                b.put(monster[2], 7);
                b.put(monster[3], 7);
            }
        }
        b.put(0, 1);
        return b.data();
    }

    private static int need(int value) {
        return Math.max(1, 32 - Integer.numberOfLeadingZeros(value));
    }

    /** Most significant bit first; strings start on a byte: 8-bit length, 16-bit chars. */
    private static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int cur, curBits;

        void put(long value, int width) {
            for (int i = width - 1; i >= 0; i--) {
                cur = cur << 1 | (int) (value >> i & 1);
                if (++curBits == 8) {
                    out.write(cur);
                    cur = curBits = 0;
                }
            }
        }

        void string(String s) {
            put(0, (8 - curBits) % 8);
            put(s.length(), 8);
            for (char c : s.toCharArray()) {
                put(c, 16);
            }
        }

        byte[] data() {
            put(0, (8 - curBits) % 8);
            return out.toByteArray();
        }
    }
}
