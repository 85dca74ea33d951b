/*
 * Holds the state the client keeps for one map entity: position, facing, AI timers, escort and pet
 * data, and vectors of pending events and links. Instances are identified by entityId alone, so
 * Vector lookups such as indexOf or removeElement match any instance with the same entityId.
 */
import java.util.Vector;

public final class PlayerState {

    public int id;
    public int level;
    public byte type;
    public int pixelX;
    public int pixelY;
    public byte group;
    public short iconId;
    public int entityId;
    public byte aiState;
    public byte aiStateTimer;
    public byte actionType;
    public byte outfitFlag;
    public int total;
    public boolean hasCooldown;
    public boolean visible;
    public boolean selected;
    public boolean locked;
    public boolean active;
    public byte difficulty;
    public byte aiPhase;
    public boolean moving;
    public byte faction;
    public byte status;
    public int speed;
    public byte kind;
    public String label = "";
    public byte nameIndex = 0;
    public int homeTile;
    public int homeRow;
    public int homeCol;
    public byte stepSize = 2;
    public Vector path = new Vector();
    public byte savedFacing = 2;
    public int cost;
    public int packedInfo;
    public byte rank;
    public byte escortFacing;
    public byte alignment;
    public boolean hasEscort;
    /**
     * Static, so it is shared by every instance rather than kept per entity; escortQuestId below
     * is shared the same way.
     */
    public static short nextSerial;
    public byte sortKey;
    public byte subtype;
    public byte spacing;
    public byte margin;
    public byte border;
    public byte flags;
    public PlayerState target;
    public Vector links = new Vector();
    public Vector events = new Vector();
    public Vector pending = new Vector();
    public Vector outgoing = new Vector();
    public Vector incoming = new Vector();
    public boolean targeted;
    public boolean isHiddenFlag;
    public byte extra;
    public boolean roams;
    public short spriteSet;
    /**
     * Twenty-two rows, each null until assigned, so a row must be checked before it is indexed.
     */
    public byte[][] statusEffects = new byte[22][];
    public byte fillIndex = -1;
    public int attackSpeed;
    public int counter;
    /**
     * Seven appearance entries, all zero until decoded.
     */
    public int[] appearance = new int[7];
    public int limit;
    public static short escortQuestId;
    public int petX;
    public int petY;
    public int escortX;
    public int escortY;
    public byte facing;
    public byte petFacing;
    public byte tileRow;
    public byte tileCol;
    public int tileIndex;
    public short escortSprite;
    public byte tier;
    public boolean enabled;
    public boolean done;
    public boolean inBattle;
    public byte campIndex;
    public byte progress;
    public byte flagCount;
    public int attackSlot;
    public int idleCounter;
    public int category;
    public int stepCount;
    public int timer;
    public int state;

    public PlayerState() {
    }

    /**
     * The kind argument is narrowed to a byte, so values outside -128..127 wrap; for example, 200
     * is stored as -56.
     */
    public PlayerState(int entityId, int kind) {
        super();
        this.entityId = entityId;
        this.kind = (byte) kind;
    }

    /**
     * Two instances are equal when they share entityId, whatever their other fields hold; any
     * object that is not a PlayerState, including null, is unequal.
     */
    public boolean equals(Object obj) {
        PlayerState playerState;
        if (this == obj) {
            return true;
        }
        return obj instanceof PlayerState && (playerState = (PlayerState) obj).entityId == this.entityId ? true : false;
    }
}
