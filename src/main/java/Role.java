/*
 * Holds one character's profile and combat numbers, plus static fields for the local player's
 * account, currency and guild data. Instances are found through findById, a 16-entry cache and an
 * id lookup table. fetchOrCreate and getStats queue command 21 to fetch missing data, and readFrom
 * parses that reply, decodes packed bits, updates sprites and caches the role. writeTo sends only
 * the id.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Role implements Drawable {

    public int id;

    public String displayName;

    public String guildName;

    public String subtitle;

    public int packedInfo;

    public byte isHidden;

    public byte job;

    public byte rarity;

    public short petSprite;

    public byte roleType;

    public CombatStats stats;

    public int maxHp;

    public int currentHp;

    public static int money;

    public short maxMp;

    public short currentMp;

    public short deedPoints;

    public int rebirths;

    public byte grade;

    public static int experience;

    public static int experienceNeeded = 1;

    public static PlayerState localPlayerState = new PlayerState();

    public static int sessionId;

    public static int newMailCount = 0;

    public static String loginPassword = "";

    public static String loginName = "";

    public static Item itemSlots[] = new Item[16];

    public static int honour;

    public static int guildContribution;

    public static int guildConstruction;

    public static int guildActionPoints;

    public static String spouseName = "";

    public static String masterName = "";

    public static int guildLevel;

    public static int guildPost;

    public static int guildHonourRank;

    public static int guildWarScore;

    public static String allyGuildName;

    public static byte allyGuildLevel;

    public static int allyGuildFriendship;

    public static int tradableGold;

    public static int boundGold;

    public static int activePetId = -1;

    public static int morality;

    public static LruCache cache;

    public static LruCache lookupTable;

    /**
     * Maps the k-th equipment value on the wire to its equipIds slot: the first goes to slot 5,
     * the second to slot 8 and the eleventh to slot 0.
     */
    public static int[] slotOrder;

    static {
        cache = new LruCache(16);
        lookupTable = new LruCache();
        slotOrder = new int[]{
            5, 8, 10, 11, 4, 7, 3, 2, 6, 9, 
            0, 12, 1, 13, 15, 14
        };
    }

    /**
     * A grade of -1 marks that no grade has been read yet, which lets readFrom skip the grade-step
     * check on the first read.
     */
    public Role() {
        super();
        id = -1;
        displayName = "?";
        guildName = "";
        subtitle = "";
        packedInfo = 0;
        isHidden = 0;
        job = -1;
        rarity = 0;
        grade = -1;
        maxHp = 1;
        currentHp = 0;
        maxMp = 1;
        currentMp = 0;
        deedPoints = 0;
    }

    /**
     * On a cache miss it reuses a known role or makes a new one, sets the id and calls getStats,
     * which queues a fetch. The role enters the cache only once readFrom parses the reply.
     */
    public static Role fetchOrCreate(int roleId) {
        Role role;
        if ((role = (Role) cache.get(new Integer(roleId))) == null) {
            if ((role = findById(roleId)) == null) {
                role = new Role();
            }
            role.id = roleId;
            role.getStats();
        }
        return role;
    }

    /**
     * Creates empty stats and queues command 21 only while stats is null; later calls return the
     * same object until readFrom replaces it.
     */
    public final CombatStats getStats() {
        if (stats == null) {
            stats = new CombatStats();
            GameState2.gameConnection.enqueue(this, 21);
        }
        return stats;
    }

    public final void writeTo(int i, DataOutputStream dos) {
        try {
            dos.writeInt(id);
        } catch (Exception e) {
        }
    }

    /**
     * Decodes only non-negative values: bits 0-3 give job, bit 4 gives isHidden and bits 5-8 give
     * rarity. For example, 83 gives job 3, isHidden 1 and rarity 2.
     */
    private void decodePacked() {
        if (packedInfo >= 0) {
            job = (byte) (packedInfo & 0x0F);
            isHidden = (byte) (packedInfo >> 4 & 1);
            rarity = (byte) (packedInfo >> 5 & 0x0F);
        }
    }

    public final void readFrom(int i, DataInputStream dis) {
        try {
            // An id of -1 keeps the current id and is treated as the local role, whose stats then
            // share the new object created below.
            int newId = dis.readInt();
            displayName = GameState2.readString(dis);
            if (newId != -1) {
                id = newId;
            }
            guildName = GameState2.readString(dis);
            subtitle = GameState2.readString(dis);
            deedPoints = dis.readShort();
            petSprite = dis.readShort();
            stats = new CombatStats();
            if (newId == -1 || GameState2.localRole.id == newId) {
                GameState2.localRole.stats = stats;
            }
            byte stateCode = dis.readByte();
            // A grade exactly one above the previous known grade adds pierceTag to the matching
            // actor's events. The first read skips this because grade starts at -1.
            if (grade != -1 && stateCode - grade == 1) {
                PlayerState playerState;
                if ((playerState = Actors.findActor(id)) != null) {
                    playerState.events.addElement(Resources.pierceTag);
                }
            }
            grade = stateCode;
            maxHp = dis.readInt();
            // Zero maximums become 1, as does a zero current MP; current HP is kept as read.
            if (maxHp == 0) {
                maxHp = 1;
            }
            currentHp = dis.readInt();
            maxMp = dis.readShort();
            if (maxMp == 0) {
                maxMp = 1;
            }
            currentMp = dis.readShort();
            if (currentMp == 0) {
                currentMp = 1;
            }
            stats.physAtk = dis.readShort();
            stats.physDef = dis.readShort();
            stats.magAtk = dis.readShort();
            stats.magDef = dis.readShort();
            stats.crit = dis.readShort();
            stats.dodge = dis.readShort();
            stats.toughness = dis.readShort();
            stats.hit = dis.readShort();
            // The rebirth count sits between the hit and fire fields on the wire.
            rebirths = dis.readByte();
            stats.fireDmg = dis.readShort();
            stats.fireRes = dis.readShort();
            stats.earthDmg = dis.readShort();
            stats.earthRes = dis.readShort();
            stats.windDmg = dis.readShort();
            stats.windRes = dis.readShort();
            stats.waterDmg = dis.readShort();
            stats.waterRes = dis.readShort();
            stats.thunderDmg = dis.readShort();
            stats.thunderRes = dis.readShort();
            stats.lightDmg = dis.readShort();
            stats.lightRes = dis.readShort();
            stats.darkDmg = dis.readShort();
            stats.darkRes = dis.readShort();
            stats.spiritDmg = dis.readShort();
            stats.spiritRes = dis.readShort();
            stats.humanWeak = dis.readShort();
            stats.undeadWeak = dis.readShort();
            stats.beastWeak = dis.readShort();
            stats.plantWeak = dis.readShort();
            stats.humanRes = dis.readShort();
            stats.undeadRes = dis.readShort();
            stats.beastRes = dis.readShort();
            stats.plantRes = dis.readShort();
            // Sixteen equipment ints follow, each stored at the slot slotOrder gives for its
            // position.
            for (int k = 0; k < 16; k++) {
                int value = dis.readInt();
                int slotIndex = slotOrder[k];
                stats.equipIds[slotIndex] = value;
            }

            packedInfo = dis.readInt();
            // Another role's bits redraw its sprite from Actors.spriteMap when that sprite exists.
            // The local role's bits apply to localPlayerState only when appearance[1] is
            // non-negative.
            if (newId != -1 && GameState2.localRole.id != newId) {
                PlayerState playerState;
                if ((playerState = (PlayerState) Actors.spriteMap.get(new Integer(id))) != null) {
                    Actors.decodeSpriteData(playerState, packedInfo);
                }
            } else if (localPlayerState.appearance[1] >= 0) {
                Actors.decodeSpriteData(localPlayerState, packedInfo);
            }
            decodePacked();
            cache.put(new Integer(id), this);
            if (petSprite > 0) {
                // ensureLoaded also applies modulo 100, so a sprite of 305 loads index 5.
                ResourceData.ensureLoaded(petSprite % 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The local role takes precedence over any lookupTable entry with the same id.
     */
    public static Role findById(int roleId) {
        if (roleId == GameState2.localRole.id) {
            return GameState2.localRole;
        }
        return (Role) lookupTable.get(new Integer(roleId));
    }

    /**
     * Falls back first to activeRoles and registers the first match in lookupTable. Otherwise it
     * reuses a cached role or makes a new one, sets its id, registers it and stores a null entry
     * for the id in GameState2.cacheTable. Unlike fetchOrCreate, it queues no fetch.
     */
    public static Role resolveOrCreate(int roleId) {
        Role found;
        if ((found = findById(roleId)) == null) {
            for (int i = 0; i < GameState2.activeRoles.size(); i++) {
                Role role;
                if ((role = (Role) GameState2.activeRoles.elementAt(i)).id == roleId) {
                    lookupTable.put(new Integer(roleId), role);
                    return role;
                }
            }

            if (found == null) {
                if ((found = (Role) cache.get(new Integer(roleId))) == null) {
                    found = new Role();
                }
                found.id = roleId;
                lookupTable.put(new Integer(roleId), found);
                GameState2.cacheTable.put(new Integer(roleId), null);
            }
        }
        return found;
    }
}
