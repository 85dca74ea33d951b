import java.util.Vector;

public final class PlayerState {

    public int id;
    public int level;
    public byte type;
    public int x;
    public int y;
    public byte group;
    public short iconId;
    public int regionId;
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
    public byte lives = 0;
    public int originX;
    public int originY;
    public int rotation;
    public byte maxLevel = 2;
    public Vector children = new Vector();
    public byte minLevel = 2;
    public int cost;
    public int packedInfo;
    public byte rank;
    public byte layer;
    public byte alignment;
    public boolean expanded;
    public static short nextSerial;
    public byte sortKey;
    public byte subtype;
    public byte spacing;
    public byte margin;
    public byte border;
    public byte flags;
    public PlayerState parent;
    public Vector links = new Vector();
    public Vector events = new Vector();
    public Vector pending = new Vector();
    public Vector outgoing = new Vector();
    public Vector incoming = new Vector();
    public boolean isDirty;
    public boolean isHiddenFlag;
    public byte extra;
    public boolean isFrozen;
    public short cooldownShort;
    public byte[][] tileData = new byte[22][];
    public byte fillIndex = -1;
    public int attackSpeed;
    public int counter;
    public int[] stats = new int[7];
    public int limit;

    public PlayerState() {
    }

    public PlayerState(int regionId, int kind) {
        super();
        this.regionId = regionId;
        this.kind = (byte) kind;
    }

    public boolean equals(Object obj) {
        PlayerState playerState;
        if (this == obj) {
            return true;
        }
        return obj instanceof PlayerState && (playerState = (PlayerState) obj).regionId == this.regionId ? true : false;
    }
}
