/*
 * Represents one NPC on the map: it builds the NPC's action menu from the NPC's kind and the local
 * player's job, paints that menu with quest marks and touch handling, and runs the chosen action
 * by pushing screens, posting events or opening dialogs. loadMenuItems must run before
 * refreshItems can ask for a list. The list for each template id is requested once and cached as a
 * Vector in listCache, so readFrom refills that same Vector in place and the cache sees the
 * result. writeTo supplies the payload for each outgoing event, and readFrom parses the matching
 * reply. Menu entries are Object arrays whose first element is a Byte action id read as unsigned
 * 0..255, so stored negative bytes stand for ids 128 and above. initView must run before setState,
 * because setState mirrors the quest marker into detailView.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Drawable entry that builds and paints its own action menu, runs the chosen action, and parses
 * server replies into listItems, shopItems, menuItems, trainerItems or GameState2.bag.
 */
public final class PetCard implements Drawable {
    /**
     * Quest marker mirrored into detailView.fillIndex by setState. It starts at -1 (no mark), and
     * updateSelection later sets 2, 0, 1 or -1 from the phases of the quest entries.
     */
    public byte state = -1;
    /**
     * Key for listCache, boxed as a Short whose equals and hashCode compare by value, so a fresh
     * Short finds the entry. It is also the short that writeTo sends for most event types, and it
     * goes into the event 126 and 171 payloads.
     */
    public short templateId;
    public String displayName;
    /**
     * Signed kind. Its absolute value chooses the menu and the list request. A negative value also
     * makes loadMenuItems request quest entries with event 41.
     */
    public byte kind;
    public byte spriteId;
    public byte tileRow;
    public byte tileCol;
    /**
     * Copied into detailView.timer by initView. No other method shown reads it.
     */
    public int price;
    /**
     * Guards loadMenuItems so the menu is built once per cycle. While it is false, refreshItems
     * builds the menu instead of requesting a list. Both branches of release clear it.
     */
    public boolean loaded;
    public boolean flagged;
    /** Menu entries; element 0 of each entry is the action id, 0 means a quest entry. */
    public Vector menuItems;
    /**
     * The kind's list, shared by reference with the listCache entry for templateId. Replies 34,
     * 52, 53, 54, 119, 142 and 171 refill it. It stays null for kinds that request nothing, until
     * a reply that creates it arrives.
     */
    public Vector listItems;
    /** The guild shop's goods (reply 178), kept apart from the cached list of the guild NPC. */
    public Vector shopItems = new Vector();
    public boolean selected;
    /**
     * Actor view created by initView. setState writes into it, so it must exist before any marker
     * update.
     */
    public PlayerState detailView;

    /** Set by the crafting list reply. */
    public boolean enabled;
    /** A hidden NPC is left out of the visible actors. */
    public boolean hidden;
    /** Cleared by reply 186 together with the view's stepCount. */
    public int animFrame;

    /**
     * The constructor assigns nothing. Callers set the public fields directly, as executeAction
     * does when it builds the notice board.
     */
    public PetCard() {
    }

    /**
     * Appends a bracketed suffix for each listed kind, chosen by GameDraw.absolute(kind). Any kind
     * not listed returns displayName unchanged.
     */
    public final String getDisplayName() {
        switch (GameDraw.absolute(this.kind)) {
            case 1:
                return this.displayName + "(\u6218\u58eb)";
            case 2:
                return this.displayName + "(\u6cd5\u5e08)";
            case 3:
                return this.displayName + "(\u9a91\u58eb)";
            case 4:
                return this.displayName + "(\u523a\u5ba2)";
            case 5:
                return this.displayName + "(\u94c1\u5320)";
            case 8:
                return this.displayName + "(\u4f20\u9001)";
            case 10:
                return this.displayName + "(\u516c\u4f1a)";
            case 11:
                return this.displayName + "(\u53f8\u4eea)";
            case 13:
                return this.displayName + "(\u795e\u7236)";
            case 15:
                return this.displayName + "(\u5e2e\u52a9)";
            case 16:
                return this.displayName + "(\u5151\u5956)";
            case 17:
                return this.displayName + "(\u5546\u4eba)";
            case 18:
                return this.displayName + "(\u5ba0\u7269)";
            case 19:
                return this.displayName + "(\u5408\u6210)";
            case 20:
                return this.displayName + "(\u667a\u529b\u95ee\u7b54)";
            case 35:
                return this.displayName + "(\u94f6\u884c)";
            case 52:
                return this.displayName + "(\u7ade\u6280)";
            case 66:
                return this.displayName + "(\u901a\u7f09)";
            case 70:
                return this.displayName + "(\u6218\u573a)";
            default:
                break;
        }

        return this.displayName;
    }

    /** List data per NPC template id. */
    public static LruCache listCache = new LruCache(32);
    /**
     * Constructed with 16. flushTempCache clears it only for kind 16, and no other method shown
     * reads it.
     */
    public static LruCache tempCache = new LruCache(16);
    /** Pet service menu labels. */
    public static final String[] petActions = new String[] {
            "\u5ba0\u7269\u9274\u5b9a", "\u5ba0\u7269\u5f3a\u5316",
            "\u5ba0\u7269\u8f6c\u751f", "\u5ba0\u7269\u6280\u80fd", "\u6280\u80fd\u680f\u589e\u52a0"
    };
    /**
     * Labels for menu ids 156..161, indexed by id minus 156. Id 161 also uses its label as the
     * title of the screen it opens.
     */
    public static final String[] arenaActions = new String[] {
            "1v1\u7ade\u6280\u573a\u62a5\u540d", "\u8fdb\u51651v1\u7ade\u6280\u573a",
            "4v4\u7ade\u6280\u573a\u62a5\u540d", "\u8fdb\u51654v4\u7ade\u6280\u573a",
            "\u9886\u53d6\u5956\u52b1", "\u7ade\u6280\u6392\u884c\u699c"
    };
    /**
     * Labels for menu ids 146..150, indexed by id minus 146. Ids 146 and 147 also use theirs as
     * titles of the ranking screens they open.
     */
    public static final String[] rankingActions = new String[] {
            "\u82f1\u96c4\u699c", "\u6076\u4eba\u699c",
            "\u4ec7\u4eba\u699c", "\u6d17\u7ea2\u84dd\u540d",
            "\u9886\u53d6\u5956\u52b1"
    };
    /**
     * Twelve labels indexed by job 0..11. The menu code groups jobs 4 and 5 with job 0, 6 and 7
     * with 1, 8 and 9 with 2, and 10 and 11 with 3.
     */
    public static final String[] classNames = new String[] {
            "\u6218\u58eb", "\u6cd5\u5e08", "\u9a91\u58eb", "\u523a\u5ba2",
            "\u65a9\u9b54\u8005", "\u89d2\u6597\u8005", "\u7834\u574f\u8005", "\u64cd\u63a7\u8005",
            "\u6551\u8d4e\u8005", "\u5b88\u62a4\u8005", "\u88ad\u51fb\u8005", "\u6e38\u8361\u8005"
    };
    /**
     * Labels for menu ids 40..46, indexed by id minus 40. The prompts in executeAction are built
     * from them too.
     */
    public static String[] marriageActions = new String[] {
            "\u62dc\u5e08", "\u7533\u8bf7\u7ed3\u5a5a",
            "\u7533\u8bf7\u79bb\u5a5a", "\u5a5a\u5bb4",
            "\u5f69\u793c\u4efb\u52a1", "\u7231\u795e\u4efb\u52a1", "\u8bc1\u5a5a\u4efb\u52a1"
    };
    /**
     * Labels for menu ids 81..90, indexed by id minus 81. executeAction passes the matching label
     * as the title of each crafting screen.
     */
    public static String[] craftActions = new String[] {
            "\u6750\u6599\u5408\u6210", "\u5b9d\u77f3\u5408\u6210",
            "\u88c5\u5907\u6210\u957f", "\u88c5\u5907\u6539\u9020",
            "\u88c5\u5907\u4fee\u7406", "\u89e3\u5c01\u5c5e\u6027\u6761",
            "\u89e3\u5c01\u77f3\u5408\u6210", "\u88c5\u5907\u6d17\u7ec3",
            "\u6d17\u7ec3\u7b26\u5408\u6210", "\u88c5\u5907\u5206\u89e3"
    };
    /**
     * Labels for menu ids 123..132, indexed by id minus 123. The guild confirmation prompts reuse
     * them.
     */
    public static String[] guildActions = new String[] {
            "\u521b\u5efa\u516c\u4f1a", "\u89e3\u6563\u516c\u4f1a",
            "\u53d6\u6d88\u89e3\u6563", "\u516c\u4f1a\u4efb\u52a1",
            "\u5347\u7ea7\u516c\u4f1a", "\u795e\u4e4b\u9988\u8d60",
            "\u795e\u4e4b\u795d\u798f", "\u4e13\u5c5e\u5546\u5e97",
            "\u6350\u732e\u91d1\u94b1", "\u6350\u732e\u7269\u8d44"
    };
    /**
     * Holds Object[]{Byte 106, Gift} entries filled by reply 106. executeAction id 15 shows this
     * Vector and requests its contents only while it is empty. release(false) clears it in place.
     */
    public Vector trainerItems = new Vector();
    public static Vector pendingItems = new Vector();
    /** Filled by reply 133 with Gift entries. */
    public static Vector questions = new Vector();

    /**
     * Must run before setState or updateSelection, since both write detailView.fillIndex. tileCol
     * (tile column) and tileRow (tile row) are passed as the position to setTilePosition and then
     * kept as homeRow and homeCol.
     */
    public final void initView(GameMap map) {
        this.detailView = new PlayerState();
        // Initialises the actor with the literal 2, the template id and the sprite id. The label
        // then takes the plain displayName, not the suffixed getDisplayName.
        Actors.initActor(this.detailView, 2, this.templateId, this.spriteId);
        this.detailView.label = this.displayName;
        // The facing passed is whatever initActor left in detailView.escortFacing. The map is used
        // for placement.
        Actors.setTilePosition(this.detailView, this.tileRow, this.tileCol, this.detailView.escortFacing, map);
        // The actor's timer starts from price.
        this.detailView.timer = this.price;
        this.detailView.homeRow = this.tileCol;
        this.detailView.homeCol = this.tileRow;
    }

    /**
     * Builds menuItems in three parts: the kind-specific action ids, then id 28, then, for a
     * negative kind only, a request whose reply appends quest entries after 28. The existing
     * Vector is cleared and reused, so screens that hold it see the new contents. Does nothing
     * while loaded is already true.
     */
    public final void loadMenuItems() {
        if (!this.loaded) {
            this.loaded = true;
            // Clearing in place keeps references held elsewhere valid. The capacity of 16 is only
            // a starting size.
            if (this.menuItems == null) this.menuItems = new Vector(16);
            else this.menuItems.removeAllElements();
            byte npcKind;

            // Math.abs widens to int and the cast narrows back. So -128 becomes 128, which the
            // cast turns back into -128, and that kind falls to the default case.
            npcKind = (byte) Math.abs(this.kind);

            // Picks up a list already cached for this template, so actions that read listItems can
            // use it without a new request. Otherwise refreshItems fetches it.
            this.listItems = (Vector) listCache.get(new Short(this.templateId));
            switch (npcKind) {
                // Trainer kinds 1..4 each add their own 101..104 entry first. For example, npcKind = 2
                // with job 1 gives 102, then 100, then 97.
                case 0x1: case 0x2: case 0x3: case 0x4: {
                    /* Class trainer: promotion, rebirth and skill entries depend on the player's job */
                    this.menuItems.addElement(new Object[]{new Byte((byte) (0x65 + npcKind - 1))});
                    // job indexes classNames. The checks below pair jobs 4 and 5 with trainer kind
                    // 1, 6 and 7 with kind 2, 8 and 9 with kind 3, and 10 and 11 with kind 4.
                    byte job = GameState2.localRole.job;
                    // Adds the job's own skill entry 0x65 + job (105..112), but only at the
                    // trainer of that job's line. For example, kind 3 with job 8 adds 109, while
                    // kind 2 with job 8 adds nothing here.
                    if (job >= 4
                            && ((npcKind == 1 && (job == 4 || job == 5))
                            || (npcKind == 2 && (job == 6 || job == 7))
                            || (npcKind == 3 && (job == 8 || job == 9))
                            || (npcKind == 4 && (job == 10 || job == 11))
                        )) {
                        this.menuItems.addElement(new Object[]{new Byte((byte) (0x65 + job))});
                    }
                    // Adds 100 (0x64) for the line's base job and both jobs paired with it. So job
                    // 8 at kind 3 gets it, but job 6 at kind 3 does not.
                    if (((npcKind == 1 && (job == 0 || job == 4 || job == 5))
                            || (npcKind == 2 && (job == 1 || job == 6 || job == 7))
                            || (npcKind == 3 && (job == 2 || job == 8 || job == 9))
                            || (npcKind == 4 && (job == 3 || job == 10 || job == 11))
                            )) {
                        this.menuItems.addElement(new Object[]{new Byte((byte) 0x64)});
                    }
                    // Adds 96..99 only while the player's job is the trainer's base job. For
                    // example, kind 4 with job 3 adds 99.
                    if (job == npcKind - 1) {
                        this.menuItems.addElement(new Object[]{new Byte((byte) (0x60 + npcKind - 1))});
                    }
                    break;
                }
                // Ids 81..90 map to craftActions indices 0..9.
                case 5:
                    this.menuItems.addElement(new Object[] { new Byte((byte) 81) });
                    this.menuItems.addElement(new Object[] { new Byte((byte) 82) });
                    this.menuItems.addElement(new Object[] { new Byte((byte) 83) });
                    this.menuItems.addElement(new Object[] { new Byte((byte) 84) });
                    this.menuItems.addElement(new Object[] { new Byte((byte) 85) });
                    this.menuItems.addElement(new Object[] { new Byte((byte) 86) });
                    this.menuItems.addElement(new Object[] { new Byte((byte) 87) });
                    this.menuItems.addElement(new Object[] { new Byte((byte) 88) });
                    this.menuItems.addElement(new Object[] { new Byte((byte) 89) });
                    this.menuItems.addElement(new Object[] { new Byte((byte) 90) });
                    break;
                // -101 is read back as 155 once masked with 0xff.
                case 0x8:
                    this.menuItems.addElement(new Object[] {new Byte((byte) 8)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -101)});
                    break;
                case 9:
                    break;
                // The negative bytes mask to 140, 128, 129, 130, 131 and 132. Together with
                // 123..127 they cover all ten guildActions, and 122 is appended last.
                case 0xa:
                    this.menuItems.addElement(new Object[] {new Byte((byte) 123)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 124)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 125)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -116)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 126)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 127)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -128)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -127)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -126)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -125)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -124)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 122)});
                    break;
                // These mask to 151 and 152.
                case 0xb:
                    this.menuItems.addElement(new Object[] {new Byte((byte) -105)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -104)});
                    break;
                // Ids 40..46 map to marriageActions indices 0..6.
                case 0xd:
                    this.menuItems.addElement(new Object[] {new Byte((byte) 40)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 41)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 42)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 43)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 44)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 45)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 46)});
                    break;
                case 0x10:
                    this.menuItems.addElement(new Object[] {new Byte((byte) 113)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 119)});
                    break;
                // Ids 92..95 map to petActions indices 0..3, and 114 maps to petActions[4].
                case 0x12:
                    this.menuItems.addElement(new Object[] {new Byte((byte) 92)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 93)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 94)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 95)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 114)});
                    break;
                case 0x14:
                    this.menuItems.addElement(new Object[] {new Byte((byte) 47)});
                    break;
                // These mask to ids 156..161, the six arenaActions.
                case 0x34:
                    this.menuItems.addElement(new Object[] {new Byte((byte) -100)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -99)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -98)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -97)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -96)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -95)});
                    break;
                // 59, and -122, which masks to 134.
                case 0x39:
                    this.menuItems.addElement(new Object[] {new Byte((byte) 59)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -122)});
                    break;
                // These mask to ids 146..150, the five rankingActions.
                case 0x42:
                    this.menuItems.addElement(new Object[] {new Byte((byte) -110)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -109)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -108)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -107)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -106)});
                    break;
                case 0x46:
                    this.menuItems.addElement(new Object[] {new Byte((byte) 117)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 118)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 120)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) 121)});
                    break;
                // These mask to 138 and 141.
                case 0x47:
                    this.menuItems.addElement(new Object[] {new Byte((byte) -118)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -115)});
                    break;
                // These mask to 138, 139, 144 and 141.
                case 0x48:
                    this.menuItems.addElement(new Object[] {new Byte((byte) -118)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -117)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -112)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -115)});
                    break;
                // 56, and -114, which masks to 142 (the notice-board entry).
                case 0x4d:
                    this.menuItems.addElement(new Object[] {new Byte((byte) 56)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -114)});
                    break;
                // These mask to 138, 139 and 145.
                case 0x4e:
                    this.menuItems.addElement(new Object[] {new Byte((byte) -118)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -117)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -111)});
                    break;
                // These mask to 137 and 153.
                case 0x4f:
                    this.menuItems.addElement(new Object[] {new Byte((byte) -119)});
                    this.menuItems.addElement(new Object[] {new Byte((byte) -103)});
                    break;
                case 0x50:
                    this.menuItems.addElement(new Object[] {new Byte((byte) -103)});
                    break;
                // Any other kind, such as 15, 17, 19 or 35, becomes its own single action id,
                // which paintMenuItems and executeAction handle directly.
                default:
                    this.menuItems.addElement(new Object[] {new Byte(npcKind)});
                    break;
            }
            // Id 28 is appended for every kind, including 9, so a freshly built menu always has at
            // least one entry.
            this.menuItems.addElement(new Object[] {new Byte((byte) 28)});
            // readFrom handles the reply to event 41: it appends quest entries and then calls
            // updateSelection.
            if (this.kind < 0) GameState2.gameConnection.enqueue(this, 0x29);
        }
    }

    /**
     * Builds the menu on the first call with loaded false and returns; the list is requested only
     * on a later call. For list-backed kinds whose template has no cached list, it caches an empty
     * Vector and sends the kind's request. The reply then fills that Vector, and so also the
     * cached entry.
     */
    public final void refreshItems() {
        if (!this.loaded) {
            loadMenuItems();
            return;
        }
        int request = -1;
        byte npcKind;
        npcKind = (byte) Math.abs(this.kind);
        // Kind 9 has no list and skips the cache lookup entirely, leaving listItems as it was.
        if (npcKind == 9) return;
        // A list is asked for once; release drops it so that the next opening asks again.
        if ((this.listItems = (Vector) listCache.get(new Short(this.templateId)))
                == null) {
            switch (npcKind) {
                case 0x8: // Teleport
                    request = 53;
                    break;
                case 0xa: // Guild
                    request = 34;
                    break;
                case 0xf: // Help
                    request = 106;
                    break;
                case 0x11: // Merchant
                    request = 52;
                    break;
                case 0x13: // Crafting
                    request = 54;
                    break;
                case 0x23: // Bank
                    request = 50;
                    break;
                // Other kinds send no request, and listItems stays null after the failed lookup.
                default:
                    break;
            }
            if (request != -1) {
                // The empty Vector is cached before the request so that the reply, which refills
                // this.listItems in place, also fills the cache entry. Reply 50 for kind 35 fills
                // GameState2.bag instead and leaves this Vector empty.
                this.listItems = new Vector();
                listCache.put(new Short(this.templateId), this.listItems);
                GameState2.gameConnection.sendIfNotPending(this, request);
                try {
                    // Waits 50 ms after queueing. An interruption is swallowed.
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
            }
        } else if (npcKind == 0x8) {
            try {
                Thread.sleep(50L);
            } catch (Exception ae) {
            }
        }
    }

    /**
     * Recomputes the marker from the quest entries (action id 0). A phase 2 quest gives 2 at once.
     * Otherwise any phase 3, 0, 6 or 7 gives 0; otherwise any phase 1, 8 or 10 gives 1; otherwise
     * -1. A 0 replaces an earlier 1, but a 1 never replaces a 0, so phases [1, 3] and [3, 1] both
     * give 0.
     */
    public final void updateSelection() {
        int marker = -1;
        // Leaves state untouched while no menu exists.
        if (this.menuItems == null) return;
        int count = this.menuItems.size();
        // An empty menu sets state directly. setState(-1) still runs afterwards and writes
        // detailView.
        if (count == 0) this.state = -1;
        for (int j = 0; j < count; j++) {
            Object[] entry = (Object[]) this.menuItems.elementAt(j);
            int action = ((Byte) entry[0]).byteValue();
            if (action != 0) continue;
            Quest q = (Quest) entry[1];
            // Returns at the first phase 2 quest, whatever later entries hold.
            if (q.phase == 2) {
                setState((byte) 2);
                return;
            }
            if (q.phase == 3 || q.phase == 0 || q.phase == 6 || q.phase == 7) marker = 0;
            else if ((q.phase == 1 || q.phase == 8 || q.phase == 10) && marker == -1) marker = 1;
        }
        setState((byte) marker);
    }

    /**
     * true drops this template's cached list, so the next refreshItems requests it again. false
     * clears the menu and trainer entries in place. Both clear loaded, so the next loadMenuItems
     * rebuilds the menu.
     */
    public final void release(boolean release) {
        if (release) {
            this.loaded = false;
            listCache.remove(new Short(this.templateId));
            this.listItems = null;
        } else {
            // Cleared rather than replaced, so screens holding these Vectors see them empty.
            if (this.menuItems != null) this.menuItems.removeAllElements();
            if (this.trainerItems != null) this.trainerItems.removeAllElements();
            this.loaded = false;
        }
    }

    /**
     * Paints the visible slice of menuItems, one row each. It highlights panel.selectedIndex,
     * draws quest marks near the right edge, and turns a touch on a row into a selection (touch
     * event 1) or a key press (touch event 2). menuItems must be non-null. The scroll offset is
     * written back into the panel.
     */
    public final void paintMenuItems(Graphics g, GameState panel, int originX, int originY) {
        int size = this.menuItems.size();
        // Row count fitting below the header. For example, screenHeight 320, GameDraw.lineHeight
        // 16 and a row height of 20 give (320 - 25 - 32) / 20 = 13 rows, with integer division
        // dropping the remainder.
        int rows = ((GameDraw.screenHeight - 25 - GameDraw.lineHeight * 2)) / RichTextView.lineHeight;
        int[] range = GameDraw.scrollRange(panel.scrollRowOffset, size, rows);
        // range[0] and range[1], from scrollRange given the offset, size and row count, bound the
        // painted indices.
        for (int i = range[0]; i < range[1]; i++) {
            String text = "";
            Object[] entry = (Object[]) this.menuItems.elementAt(i);
            // Masking with 0xff reads the stored byte as unsigned, so Byte -101 becomes 155 and
            // matches the case labels above 127.
            int action = ((Byte) entry[0]).byteValue() & 0xff;
            // Quest marks sit 40 pixels in from the right edge, which is also where the touch
            // strip ends.
            int x = GameDraw.screenWidth - 40;
            // Rows are placed relative to the first visible index, offset one pixel down from
            // originY.
            int y = originY + (i - range[0]) * RichTextView.lineHeight + 1;
            // The touch is tested as a 1x1 rectangle against the row's strip, which runs from x 0
            // to screenWidth - 40 at the row's height.
            if (GameDraw.rectsIntersect(panel.touchX, panel.touchY, 1, 1, 0, y,
                    GameDraw.screenWidth - 40, RichTextView.lineHeight)) {
                if (panel.touchEvent == 1) {
                    panel.selectedIndex = i;
                } else if (panel.touchEvent == 2) {
                    // The touch event is reset before key code -5 is forwarded to the canvas, so
                    // one release causes one press.
                    panel.touchEvent = 0;
                    Tribe.canvas.keyPressed(-5);
                }
            }
            // The highlight spans screenWidth - 20 from originX and is one pixel shorter than a
            // row.
            if (i == panel.selectedIndex) {
                g.setColor(13349041);
                g.fillRect(originX, y, GameDraw.screenWidth - 20, RichTextView.lineHeight - 1);
            }
            switch (action) {
                default:
                    break;
                // Quest rows show the title. Phases 2, 1 and 0 draw a 15x25 mark. Phases 3, 6 and
                // 10 instead push the quest screen (31) and move the phase on to 0, 7 and 8
                // respectively, so the next paint draws the phase 0 mark or nothing rather than
                // pushing again.
                case 0: {
                    Quest quest = (Quest) entry[1];
                    text = quest.title;
                    int phase = quest.phase;
                    if (phase == 2) {
                        // The three quest marks differ only in their source offset within
                        // GameState.taskImage: 15, 30 or 0.
                        GameDraw.drawTransformedImage(g, GameState.taskImage, x, y
                                        + RichTextView.lineHeight - GameState.taskImage.getHeight(), 15, 0, 15,
                                25, 0);
                        break;
                    }
                    if (phase == 1) {
                        GameDraw.drawTransformedImage(g, GameState.taskImage, x, y
                                        + RichTextView.lineHeight - GameState.taskImage.getHeight(), 30, 0, 15,
                                25, 0);
                        break;
                    }
                    if (phase == 0) {
                        GameDraw.drawTransformedImage(g, GameState.taskImage, x, y
                                        + RichTextView.lineHeight - GameState.taskImage.getHeight(), 0, 0, 15,
                                25, 0);
                        break;
                    }
                    if (phase == 3) {
                        GameState.push(quest, 31);
                        quest.phase = 0;
                        break;
                    }
                    if (phase == 6) {
                        GameState.push(quest, 31);
                        quest.phase = 7;
                        break;
                    }
                    if (phase == 10) {
                        GameState.push(quest, 31);
                        quest.phase = 8;
                    }
                    break;
                }
                case 8:
                    text = "\u642d\u4e58\u5217\u8868";
                    break;
                case 15:
                    text = "\u5e2e\u52a9";
                    break;
                case 16:
                    text = "\u5151\u6362";
                    break;
                case 17:
                    text = "\u7269\u54c1\u4ea4\u6613";
                    break;
                case 19:
                    text = "\u5408\u6210\u5217\u8868";
                    break;
                case 28:
                    text = "\u8be2\u95ee";
                    break;
                case 35:
                    text = "\u94f6\u884c";
                    break;
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                    // For example, id 43 shows marriageActions[3].
                    text = marriageActions[action - 40];
                    break;
                case 47:
                    text = "\u667a\u529b\u95ee\u7b54";
                    break;
                case 56:
                    text = "\u4ea4\u6613\u5e02\u573a";
                    break;
                case 58:
                    text = "\u6307\u5b9a\u63a8\u8350\u4eba";
                    break;
                case 59:
                    text = "\u83b7\u53d6\u9b54\u529b\u7f16\u53f7";
                    break;
                case 66:
                    text = "\u901a\u7f09";
                    break;
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                    // For example, id 85 shows craftActions[4].
                    text = craftActions[action - 81];
                    break;
                case 92: /* 0x5C */
                case 93: /* 0x5D */
                case 94: /* 0x5E */
                case 95: /* 0x5F */
                    text = PetCard.petActions[(action - 92)];
                    break;
                case 96: /* 0x60 */
                case 97: /* 0x61 */
                case 98: /* 0x62 */
                case 99: /* 0x63 */
                    text = "\u8f6c\u804c";
                    break;
                case 100: /* 0x64 */
                    text = "\u8f6c\u751f";
                    break;
                case 101: /* 0x65 */
                case 102: /* 0x66 */
                case 103: /* 0x67 */
                case 0x68: /* 0x68 */ {
                    // At entries 101..104, a job of the entry's own line (its base job or either
                    // job paired with it) gets a label built from classNames[action - 0x65]. Any
                    // other job in 0..11 gets a label built from the first two characters of its
                    // own classNames entry. A job outside that range leaves the text empty.
                    byte job = GameState2.localRole.job;
                    if ((action == 0x65 && (job == 0 || job == 4 || job == 5))
                            || (action == 0x66 && (job == 1 || job == 6 || job == 7))
                            || (action == 0x67 && (job == 2 || job == 8 || job == 9))
                            || (action == 0x68 && (job == 3 || job == 10 || job == 11))
                            )
                        text = "\u5b66\u4e60" + PetCard.classNames[action - 0x65] + "\u6280\u80fd";
                    else if (job >= 0 && job < classNames.length) {
                        text = "\u53bb\u627e" + PetCard.classNames[job].substring(0, 2) + "\u8bad\u7ec3\u5e08";
                    }
                    break;
                }
                case 105: /* 0x69 */
                case 106: /* 0x6A */
                case 107: /* 0x6B */
                case 108: /* 0x6C */
                case 109: /* 0x6D */
                case 110: /* 0x6E */
                case 111: /* 0x6F */
                case 0x70: /* 0x70 */ {
                    byte job = GameState2.localRole.job;
                    // Ids 105..112 are labelled only for the job equal to action - 0x65. For job
                    // 6, only id 107 gets text.
                    if (job == action - 0x65) text = "\u5b66\u4e60" + PetCard.classNames[action - 0x65] + "\u6280\u80fd";
                    break;
                }
                case 113: /* 0x71 */
                    text = "\u5b8c\u6210\u5ea6\u9886\u5956";
                    break;
                case 114: /* 0x72 */
                    text = petActions[4];
                    break;
                case 117:
                    text = "\u6218\u573a\u62a5\u540d";
                    break;
                case 118:
                    text = "\u516c\u4f1a\u641c\u7d22";
                    break;
                case 119:
                    text = "\u793c\u5305";
                    break;
                case 120:
                    text = "\u6218\u573a\u5956\u52b1";
                    break;
                case 121:
                    text = "\u6218\u573a\u4f20\u9001";
                    break;
                case 122:
                    text = "\u53d6\u6d88\u7ed3\u76df";
                    break;
                case 123: /* 0x7B */
                case 124: /* 0x7C */
                case 125: /* 0x7D */
                case 126: /* 0x7E */
                case 127: /* 0x7F */
                // Stored as bytes -128..-124 in loadMenuItems and masked back to 128..132 here.
                case 128: /* 0x80 */
                case 129: /* 0x81 */
                case 130: /* 0x82 */
                case 131: /* 0x83 */
                case 132: /* 0x84 */
                    text = guildActions[(action - 123)];
                    break;
                case 134:
                    text = "\u7b49\u7ea7\u6c47\u62a5";
                    break;
                case 135:
                    text = "\u67e5\u770b\u516c\u544a";
                    break;
                case 137:
                    text = "\u4e0a\u4ea4\u6743\u6756";
                    break;
                case 138:
                    text = "\u653b\u51fb";
                    break;
                case 139:
                    text = "\u8fce\u6218\u6765\u654c";
                    break;
                case 140:
                    text = "\u79bb\u5f00\u516c\u4f1a";
                    break;
                case 142:
                    text = "\u516c\u544a\u724c";
                    break;
                case 143:
                    text = "\u667a\u529b\u95ee\u7b54";
                    break;
                case 144:
                    text = "\u4e0a\u4ea4\u65d7\u5e1c";
                    break;
                case 145:
                    text = "\u4e0a\u4ea4\u77ff\u77f3";
                    break;
                case 146:
                case 147:
                case 148:
                case 149:
                case 150:
                    text = rankingActions[action - 146];
                    break;
                case 151:
                    text = "\u65b0\u90ce\u6307\u4ee4";
                    break;
                case 152:
                    text = "\u65b0\u5a18\u6307\u4ee4";
                    break;
                // Ids 141 and 153 share this label, and executeAction sends the same event for
                // both.
                case 141:
                case 153:
                    text = "\u67e5\u8be2\u6218\u573a\u79ef\u5206";
                    break;
                case 154:
                    text = "\u5168\u8eab\u4fee\u7406";
                    break;
                case 155:
                    text = "\u70ed\u8840\u4f63\u5175";
                    break;
                case 156:
                case 157:
                case 158:
                case 159:
                case 160:
                case 161:
                    // Ids 156..161 index arenaActions 0..5.
                    text = arenaActions[action - 156];
                    break;
            }
            // Every label is drawn in this colour after any highlight and mark. Ids without a case
            // draw an empty string.
            g.setColor(5717328);
            // Centres the font vertically within the row height.
            g.drawString(text, originX, y
                    + ((RichTextView.lineHeight - GameDraw.fontHeight) / 2), 0);
        }
        // The scrollbar call returns the offset to keep, and the next paint passes it back to
        // scrollRange.
        panel.scrollRowOffset = GameDraw.drawListScrollbar(g, panel, panel.scrollRowOffset, GameState.screenWidth
                        - 10, 15 + GameDraw.lineHeight, 5, rows * RichTextView.lineHeight, size, rows);
    }

    /**
     * Writes the same marker to detailView.fillIndex and to state. detailView must already exist,
     * so initView has to run first.
     */
    public final void setState(byte marker) {
        this.detailView.fillIndex = marker;
        this.state = marker;
    }

    /**
     * Clears the shared tempCache only when the absolute kind is 16 (so kind 16 or -16). Other
     * kinds leave it alone.
     */
    public final void flushTempCache() {
        byte npcKind;
        npcKind = (byte) Math.abs(this.kind);
        if (npcKind == 0x10) tempCache.clear();
    }

    /**
     * Runs the action of menu entry i, reading the id as unsigned as paintMenuItems does. Returns
     * false only for an empty menu. i must lie inside the menu. An id with no case still returns
     * true without doing anything.
     */
    public final boolean executeAction(int i) {
        if (this.menuItems.size() > 0) {
            Object[] entry = (Object[]) this.menuItems.elementAt(i);
            int action = ((Byte) entry[0]).byteValue() & 0xff;
            switch (action) {
                case 0:
                    // Quest entries open the quest screen. A phase 2 quest additionally gets
                    // status 1 together with this NPC's template id.
                    GameState.push((Quest) entry[1], 31);
                    if (((Quest) entry[1]).phase == 2)
                        Quest.setStatus((Quest) entry[1], 1, templateId);
                    break;
                case 8:
                    GameState.push(this, 125);
                    break;
                case 15:
                    // Requests trainer entries only while none are held, then shows the Vector at
                    // once. Reply 106 fills it in place.
                    if (trainerItems.isEmpty())
                        GameState2.gameConnection.enqueue(this, 106);
                    GameState.push(this.trainerItems, 29);
                    break;
                case 17: {
                    // With no list fetched yet, choosing the merchant does nothing.
                    if (this.listItems == null) {
                        break;
                    }
                    int size = this.listItems.size();
                    // Resets every Envelope to count 99 before showing the shop, the same value
                    // reply 52 assigns.
                    for (int j = 0; j < size; j++) {
                        ((Envelope) this.listItems.elementAt(j)).count = 99;
                    }
                    // The shop screen reads its goods from GameState.lockObject.
                    GameState.lockObject = this.listItems;
                    GameState.push("\u5546\u5e97", 186);
                    break;
                }
                case 19:
                    if (this.enabled) {
                        GameState.push(this, 263);
                        break;
                    }
                    GameState.push(this, 258);
                    break;
                case 28:
                    // Unlike id 15, id 28 sends event 106 on every choice.
                    GameState2.gameConnection.enqueue(this, 106);
                    GameState.push(this, 126);
                    break;
                case 35:
                    GameState.push("\u94f6\u884c", 80);
                    try {
                        // Waits 500 ms after pushing the bank screen. An interruption is ignored.
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }
                    break;
                case 40:
                    // Id 40 first requires grade below 15. If that passes, it falls through to the
                    // team check shared with 41 and 44..46, and then to the confirmation of 42. Id
                    // 42 goes straight to the confirmation.
                    if (GameState2.localRole.grade >= 15) {
                        GameState2.addDialog(-1, 1,
                                "\u62dc\u5e08\u7b49\u7ea7\u5fc5\u987b\u5c0f\u4e8e15\u7ea7!", -1);
                        break;
                    }
                case 41:
                case 44:
                case 45:
                case 46:
                    if (!Role.localPlayerState.visible) {
                        GameState2.addDialog(-1, 1, "\u5fc5\u987b\u7ec4\u961f\u624d\u80fd " + marriageActions[(action - 40)], -1);
                        break;
                    }
                case 42:
                    // The dialog's second argument is action - 40 + 3, so 44 gives 7 and 42 gives
                    // 5.
                    GameState2.addDialog(67, action - 40 + 3,
                            "\u60a8\u8981\u8fdb\u884c " + marriageActions[action - 40] + " \u5417\uff1f", 1);
                    break;
                case 43:
                    // Id 43 skips the dialog and posts event 67 with {6, 1}. Here 6 equals action
                    // - 40 + 3.
                    GameState2.postEvent(new int[]{6, 1}, 67);
                    break;
                case 47:
                    // Posts event 135 with {-1, 0, 0}, then prepares the quiz locally.
                    GameState2.postEvent(new int[]{-1, 0, 0}, 135);
                    Quiz.prepare();
                    break;
                case 56:
                    GameState2.postEvent(null, 114);
                    GameState.push(null, 226);
                    break;
                case 59:
                    GameState2.postEvent(new Object[]{new Integer(-3), "gmb"}, 15);
                    break;
                // Two-option crafting screens. Both slots of values get one code: 0, 10 or 19. The
                // screen id is 265 + action - 81, so 81 opens 265, 82 opens 266 and 89 opens 273.
                case 81:
                case 82:
                case 89: {
                    Vector vector = new Vector();
                    int[] values = new int[2];
                    vector.addElement("\u666e\u901a\u5408\u6210");
                    vector.addElement("\u7279\u6b8a\u5408\u6210");
                    if (action == 81) {
                        values[0] = values[1] = 0;
                    } else if (action == 82) {
                        values[0] = values[1] = 10;
                    } else if (action == 89) {
                        values[0] = values[1] = 19;
                    }
                    GameState.push(new Object[]{craftActions[action - 81], vector, values}, 265 + action - 81);
                    break;
                }
                // Six options with codes 11, 1, 2, 7, 6 and 5, in the order the labels are added,
                // on screen 267.
                case 83: {
                    Vector vector = new Vector();
                    int[] values = new int[6];
                    vector.addElement("\u88c5\u5907\u7cbe\u70bc");
                    vector.addElement("\u88c5\u5907\u6253\u5b54");
                    vector.addElement("\u5b9d\u77f3\u9576\u5d4c");
                    vector.addElement("\u5b9d\u77f3\u5206\u79bb");
                    vector.addElement("\u4f7f\u7528\u88c5\u5907\u5347\u7ea7\u88c5\u5907");
                    vector.addElement("\u4f7f\u7528\u6750\u6599\u5347\u7ea7\u88c5\u5907");
                    values[0] = 11;
                    values[1] = 1;
                    values[2] = 2;
                    values[3] = 7;
                    values[4] = 6;
                    values[5] = 5;
                    GameState.push(new Object[]{craftActions[action - 81], vector, values}, 265 + action - 81);
                    break;
                }
                // Screen 268, with codes 4 and 3.
                case 84: {
                    Vector vector = new Vector();
                    int[] values = new int[2];
                    vector.addElement("\u4f7f\u7528\u88c5\u5907\u6539\u826f");
                    vector.addElement("\u4f7f\u7528\u6750\u6599\u6539\u826f");
                    values[0] = 4;
                    values[1] = 3;
                    GameState.push(new Object[]{craftActions[action - 81], vector, values}, 265 + action - 81);
                    break;
                }
                // Screen 269. The third option carries -1 instead of a code.
                case 85: {
                    Vector vector = new Vector();
                    int[] values = new int[3];
                    vector.addElement("\u666e\u901a\u4fee\u7406");
                    vector.addElement("\u7279\u6b8a\u4fee\u7406");
                    vector.addElement("\u5168\u8eab\u4fee\u7406");
                    values[0] = 8;
                    values[1] = 9;
                    values[2] = -1;
                    GameState.push(new Object[]{craftActions[action - 81], vector, values}, 265 + action - 81);
                    break;
                }
                // Screen 270 gets a title and the integer 15 rather than an option list; ids 88
                // and 90 do the same with 16 and 17.
                case 86:
                    GameState.push(new Object[]{"\u89e3\u5c01\u5c5e\u6027\u6761", new Integer(15)}, 270);
                    break;
                case 87: {
                    Vector vector = new Vector();
                    int[] values = new int[2];
                    vector.addElement("\u89e3\u5c01\u77f3\u666e\u901a\u5408\u6210");
                    vector.addElement("\u89e3\u5c01\u77f3\u7279\u6b8a\u5408\u6210");
                    values[0] = 18;
                    values[1] = 18;
                    // Pushes 271 directly, which equals 265 + 87 - 81.
                    GameState.push(new Object[]{craftActions[action - 81], vector, values}, 271);
                    break;
                }
                case 88:
                    GameState.push(new Object[]{"\u88c5\u5907\u6d17\u7ec3", new Integer(16)}, 272);
                    break;
                case 90:
                    GameState.push(new Object[]{craftActions[action - 81], new Integer(17)}, 211);
                    break;
                case 92:
                case 93:
                case 94:
                    // The pet service index 0..2 travels to screen 210 through
                    // GameState.cachedObject. Id 114 passes 4 the same way.
                    GameState.cachedObject = new Integer(action - 92);
                    GameState.push(null, 210);
                    break;
                case 95:
                    // Needs activePetId above -1. Event 142 sends activePetId, and its reply fills
                    // listItems with UnitInfo entries.
                    if (Role.activePetId > -1) {
                        GameState2.gameConnection.sendIfNotPending(this, 142);
                        GameState.push(this, 209);
                        break;
                    }
                    GameState2.addDialog(-1, 1, "\u8bf7\u5148\u53ec\u5524\u9700\u8981\u5b66\u4e60\u6280\u80fd\u7684\u5ba0\u7269\uff01", -1);
                    break;
                case 96:
                case 97:
                case 98:
                case 99:
                    // Only the job equal to action - 96 opens screen 223. For example, job 2 acts
                    // on 98 only.
                    if (GameState2.localRole.job == action - 96) {
                        GameState.push(null, 223);
                    }
                    break;
                case 100:
                    // Shows the confirmation dialog, then pops the current screen.
                    GameState2.addDialog(153, 0, "\u4f60\u771f\u7684\u8981\u8f6c\u751f\u5417\uff1f", 1);
                    GameState.pop();
                    break;
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                case 107:
                case 108:
                case 109:
                case 110:
                case 111:
                case 112: {
                    // Accepts the entries 105..112 only for the matching job, and 101..104 for the
                    // line's base job and both jobs paired with it. For example, job 9 accepts 103
                    // and 110, storing index 2 or 9 for event 171.
                    byte job = GameState2.localRole.job;
                    if (job == action - 0x65 && action - 0x65 > 3
                            || (action == 0x65 && (job == 0 || job == 4 || job == 5))
                            || (action == 0x66 && (job == 1 || job == 6 || job == 7))
                            || (action == 0x67 && (job == 2 || job == 8 || job == 9))
                            || (action == 0x68 && (job == 3 || job == 10 || job == 11))
                            ) {
                        // writeTo reads this array when event 171 is sent, writing the template
                        // id as a short and the index 0..11 as a byte. It must not be replaced
                        // before then.
                        GameState.lockObject = new int[]{this.templateId, action - 0x65};
                        GameState2.gameConnection.sendIfNotPending(this, 171);
                        GameState.push(this, 199);
                    }
                    break;
                }
                case 113:
                    // Posts event 147, then shows the current listItems on screen 171.
                    GameState2.postEvent(null, 147);
                    GameState.push(this.listItems, 171);
                    break;
                case 114:
                    GameState.cachedObject = new Integer(4);
                    GameState.push(null, 210);
                    break;
                case 117:
                    GameState.push(null, 255);
                    break;
                case 118:
                    // searchMode 0 is set before screen 204 opens.
                    GameState2.searchMode = 0;
                    GameState.push(null, 204);
                    break;
                case 119:
                    // Event 119's reply refills listItems with Gift entries, which the pushed
                    // screen 183 holds through this card.
                    GameState2.gameConnection.enqueue(this, 119);
                    GameState.push(this, 183);
                    break;
                case 120:
                    GameState2.postEvent(new Byte((byte) 3), 84);
                    break;
                case 121:
                    GameState2.postEvent(new Integer(0), 82);
                    break;
                case 122:
                    GameState2.postEvent(new int[]{0, 2}, 160);
                    break;
                case 123:
                    // Shows a message instead of opening the screen while Role.guildHonourRank is above 0.
                    if (Role.guildHonourRank > 0) {
                        GameState2.addDialog(-1, 1, "\u60a8\u5df2\u7ecf\u52a0\u5165\u4e86\u4e00\u4e2a\u516c\u4f1a\uff01", -1);
                        break;
                    }
                    GameState.push(null, 184);
                    break;
                case 124:
                    // Guild confirmations all use dialog 33 with a sub id per action: 124 uses 2,
                    // 125 uses 7, 127 uses 3, 128 uses 5, 129 uses 6, 131 uses 4, and 140 uses 1.
                    GameState2.addDialog(33, 2,
                            "\u60a8\u8981" + guildActions[action - 123] + "\u5417\uff1f",
                            1);
                    break;
                case 125:
                    GameState2.addDialog(33, 7,
                            "\u60a8\u8981" + guildActions[action - 123] + "\u5417\uff1f",
                            1);
                    break;
                case 126:
                    // Shows listItems, filled with the Quest entries of reply 34.
                    GameState.push(this.listItems, 185);
                    break;
                case 127:
                    GameState2.addDialog(33, 3,
                            "\u60a8\u8981" + guildActions[action - 123] + "\u5417\uff1f",
                            1);
                    break;
                case 128:
                    GameState2.addDialog(33, 5,
                            "\u60a8\u8981" + guildActions[action - 123] + "\u5417\uff1f",
                            1);
                    break;
                case 129:
                    GameState2.addDialog(33, 6,
                            "\u60a8\u8981" + guildActions[action - 123] + "\u5417\uff1f",
                            1);
                    break;
                case 130:
                    // Reply 178 refills shopItems in place, so the shop screen locked on it shows
                    // the result.
                    GameState2.gameConnection.sendIfNotPending(this, 178);
                    GameState.lockObject = this.shopItems;
                    GameState.push("\u516c\u4f1a\u5546\u5e97", 232);
                    break;
                case 131:
                    GameState2.addDialog(33, 4,
                            "\u60a8\u8981 " + guildActions[action - 123] + " \u5417\uff1f", 1);
                    break;
                case 132:
                    GameState.push(null, 233);
                    break;
                case 134:
                    GameState2.postEvent(new Object[]{new Integer(-3), "gmr"}, 15);
                    break;
                case 135:
                    GameState2.postEvent(null, 133);
                    GameState.push(null, 93);
                    break;
                case 137:
                case 144:
                case 145:
                    // Ids 137, 144 and 145 post event 126 with this template id and 2, then pop
                    // the screen. Ids 138 and 139 send 0 and 1, and ids 141 and 153 send 3.
                    GameState2.postEvent(new int[]{this.templateId, 2}, 126);
                    GameState.pop();
                    break;
                case 138:
                case 139:
                    GameState2.postEvent(new int[]{this.templateId, action - 138}, 126);
                    GameState.pop();
                    break;
                case 140:
                    GameState2.addDialog(33, 1, "\u60a8\u8981\u79bb\u5f00\u516c\u4f1a\u5417\uff1f", 1);
                    break;
                case 141:
                case 153:
                    GameState2.postEvent(new int[]{this.templateId, 3}, 126);
                    GameState.pop();
                    break;
                case 142: {
                    // Notice board shown as a help NPC
                    PetCard board = new PetCard();
                    board.templateId = -2;
                    board.displayName = "\u516c\u544a\u724c";
                    board.kind = 15;
                    board.tileRow = -100;
                    board.loaded = true;
                    board.refreshItems();
                    GameState.push(board, 93);
                    break;
                }
                case 143:
                    GameState2.postEvent(new int[]{-1, 0, 0}, 135);
                    break;
                case 146:
                case 147:
                    // Id 146 posts event 99 with 7 and opens screen 140; id 147 posts 8 and opens
                    // 141. Each screen is titled with its ranking label.
                    GameState2.postEvent(new Integer(action - 146 + 7), 99);
                    GameState.push(rankingActions[action - 146], 140 + action - 146);
                    break;
                case 148:
                    GameState2.postEvent(new Byte((byte) 0), 125);
                    GameState.push(null, 59);
                    break;
                case 149:
                    GameState2.postEvent(new int[]{4, 0}, 102);
                    break;
                case 150:
                    GameState2.postEvent(new Byte((byte) 1), 84);
                    break;
                case 151:
                    GameState2.postEvent(new Object[]{new Integer(-3), "gmsc"}, 15);
                    break;
                case 152:
                    GameState2.postEvent(new Object[]{new Integer(-3), "gmcj"}, 15);
                    break;
                case 154:
                    GameState2.addDialog(2130, -1, "\u662f\u5426\u4fee\u7406\u4f60\u8eab\u4e0a\u7a7f\u7684\u6240\u6709\u88c5\u5907?", 1);
                    break;
                case 155:
                    // Ids 155..159 post event 109 with 6, 2, 3, 4 and 5 respectively.
                    GameState2.postEvent(new Byte((byte) 6), 109);
                    break;
                case 156:
                    GameState2.postEvent(new Byte((byte) 2), 109);
                    break;
                case 157:
                    GameState2.postEvent(new Byte((byte) 3), 109);
                    break;
                case 158:
                    GameState2.postEvent(new Byte((byte) 4), 109);
                    break;
                case 159:
                    GameState2.postEvent(new Byte((byte) 5), 109);
                    break;
                case 160:
                    GameState2.postEvent(new Byte((byte) 4), 84);
                    break;
                case 161:
                    // Id 161 posts event 99 with 6 and opens screen 139, titled arenaActions[5].
                    GameState2.postEvent(new Integer(6), 99);
                    GameState.push(arenaActions[action - 156], 139);
                    break;
                default:
                    break;
            }
            // Any non-empty menu returns true here, whether or not the id did anything.
            return true;
        }
        return false;
    }

    /**
     * Appends the payload for the outgoing event type. Type 142 sends activePetId, 171 the pair stored
     * by executeAction, 50 and 178 nothing, and every other type the template id as a short.
     */
    public final void writeTo(int type, DataOutputStream stream) throws Exception {
        if (type == 142) stream.writeInt(Role.activePetId);
        else if (type == 171) {
            int[] v = (int[]) GameState.lockObject;
            // writeShort keeps the low 16 bits, so a short template id goes out unchanged.
            // writeByte keeps the low 8 bits, which holds the index 0..11 exactly.
            stream.writeShort(v[0]);
            stream.writeByte(v[1]);
        } else if (type != 0x32 && type != 0xb2) stream.writeShort(this.templateId);
    }

    /**
     * Parses the reply of the given type. Each list starts with a count from stream.read(), an
     * unsigned byte 0..255, and -1 at end of stream skips the loop. Most cases clear their target
     * Vector and refill it in place, so screens and caches holding it see the new items. Types
     * without a case are ignored.
     */
    public final void readFrom(int type, DataInputStream stream) throws Exception {
        switch (type) {
            case 34: {
                int count = stream.read();
                // Refills listItems in place. refreshItems cached that same Vector before sending
                // request 34, so the cache receives the list too.
                this.listItems.removeAllElements();
                for (int index = 0; index < count; index++) {
                    Quest quest = new Quest();
                    quest.questId = stream.readShort();
                    quest.title = GameState2.readString(stream);
                    quest.summary = GameState2.readString(stream);
                    this.listItems.addElement(quest);
                    // Each entry is given phase 18, and its panel shows the summary.
                    quest.phase = 18;
                    quest.panel.setText(quest.summary);
                }
                break;
            }
            case 41: {
                // Quest entries are appended after the existing menu entries without clearing.
                // Each is stored as Object[]{Byte 0, Quest}, and the marker is then recomputed.
                int count = stream.read();
                for (int index = 0; index < count; index++) {
                    Quest quest = new Quest();
                    // The leading byte is passed to Quest.readFrom as its type argument.
                    quest.readFrom(stream.readByte(), stream);
                    // For phases other than 0 and 6, the code swaps in the equal Quest already in
                    // GameState2.questList so both share state. Such a quest must be in that list, or
                    // elementAt(-1) throws.
                    if (quest.phase != 0 && quest.phase != 6)
                        quest = (Quest) GameState2.questList.elementAt(GameState2.questList
                                .indexOf(quest));
                    this.menuItems.addElement(new Object[]{new Byte((byte) 0), quest});
                }
                updateSelection();
                return;
            }
            case 50: {
                // The bank reply goes to GameState2.bag, not listItems.
                GameState2.bag.removeAllElements();
                int count = stream.read();
                for (int index = 0; index < count; index++) {
                    int itemId = stream.readInt();
                    String name = GameState2.readString(stream);
                    short itemLevel = stream.readShort();
                    byte quantity = stream.readByte();
                    int stackCount = stream.readInt();
                    Envelope entry = new Envelope();
                    // The wire quantity becomes the count, unlike the shop replies, which always
                    // use 99.
                    entry.count = quantity;
                    entry.payload = new Item();
                    entry.payload.itemId = itemId;
                    entry.payload.name = name;
                    // The short read after the name is stored as the item's icon.
                    entry.payload.icon = itemLevel;
                    entry.payload.stackCount = stackCount;
                    int priceIndex;
                    String priceText;
                    // If the name contains the unit-price marker and the text after it, trimmed,
                    // is numeric, that number becomes the price. For example, a name ending in the
                    // marker followed by " 250" gives 250. Otherwise the price is left unset.
                    if ((priceIndex = name.indexOf("\u5355\u4ef7:")) > -1
                            && GameDraw.isNumeric(priceText = name.substring(priceIndex + 3, name.length()).trim())) {
                        entry.payload.price = Integer.parseInt(priceText);
                    }
                    GameState2.bag.addElement(entry);
                }
                break;
            }
            case 52: {
                int count = stream.read();
                this.listItems.removeAllElements();
                for (int index = 0; index < count; index++) {
                    int itemId = stream.readInt();
                    String name = GameState2.readString(stream);
                    short itemLevel = stream.readShort();
                    byte itemType = stream.readByte();
                    // Masking reads the price as unsigned 0..65535, so a wire value of -1 becomes
                    // 65535.
                    int itemPrice = 0xffff & stream.readShort();
                    Envelope entry = new Envelope();
                    entry.count = 99;
                    entry.payload = new Item();
                    entry.payload.itemId = itemId;
                    entry.payload.name = name;
                    entry.payload.icon = itemLevel;
                    entry.payload.type = itemType;
                    entry.payload.price = itemPrice;
                    int priceIndex;
                    String priceText;
                    // A numeric unit price found in the name replaces the wire price.
                    if ((priceIndex = name.indexOf("\u5355\u4ef7:")) > -1
                            && GameDraw.isNumeric(priceText = name.substring(priceIndex + 3, name.length()).trim()))
                        entry.payload.price = Integer.parseInt(priceText);
                    this.listItems.addElement(entry);
                }
                break;
            }
            case 53: {
                int count = stream.read();
                this.listItems.removeAllElements();
                for (int index = 0; index < count; index++) {
                    String label = GameState2.readString(stream);
                    short first = stream.readShort();
                    short second = stream.readShort();
                    // Each teleport entry is Object[]{label, Short, Short}, in wire order.
                    this.listItems.addElement(new Object[]{label, new Short(first),
                                                    new Short(second)});
                }
                break;
            }
            case 54: {
                // enabled is read before the count. It decides whether executeAction id 19 opens
                // screen 263 or 258.
                this.enabled = stream.readBoolean();
                int count = stream.read();
                // Creates listItems when it is null. A Vector made here is not the one stored in
                // listCache.
                if (this.listItems == null)
                    this.listItems = new Vector();
                else this.listItems.removeAllElements();
                for (int index = 0; index < count; index++) {
                    SaveRecord record = new SaveRecord();
                    // Each SaveRecord parses its own fields, given the reply type.
                    record.readFrom(type, stream);
                    this.listItems.addElement(record);
                }
                break;
            }
            case 106: {
                this.trainerItems.removeAllElements();
                int count = stream.read();
                for (int index = 0; index < count; index++) {
                    int giftId = stream.readInt();
                    // Labels are numbered from 1, so the first gift becomes "1." followed by its
                    // text.
                    String label = "" + (index + 1) + "." + GameState2.readString(stream);
                    Gift gift = new Gift(giftId, label);
                    // Uses the same Object[]{Byte id, payload} shape as menu entries, with id 106.
                    this.trainerItems.addElement(new Object[]{new Byte((byte) 106), gift});
                }
                break;
            }
            case 119: {
                int count = stream.read();
                if (this.listItems == null)
                    this.listItems = new Vector();
                else this.listItems.removeAllElements();
                for (int index = 0; index < count; index++) {
                    int giftId = stream.readInt();
                    String label = GameState2.readString(stream);
                    String note = GameState2.readString(stream);
                    Gift gift = new Gift(giftId, label);
                    // The second string is kept as the gift's text.
                    gift.text = note;
                    this.listItems.addElement(gift);
                }
                break;
            }
            case 142:
            case 171: {
                int count = stream.read();
                if (this.listItems == null)
                    this.listItems = new Vector();
                else this.listItems.removeAllElements();
                for (int index = 0; index < count; index++) {
                    UnitInfo unit = new UnitInfo();
                    // Each UnitInfo parses its own fields for type 142 or 171.
                    unit.readFrom(type, stream);
                    this.listItems.addElement(unit);
                }
                break;
            }
            case 178: {
                this.shopItems.removeAllElements();
                int count = stream.read();
                for (int index = 0; index < count; index++) {
                    int itemId = stream.readInt();
                    String name = GameState2.readString(stream);
                    short itemLevel = stream.readShort();
                    byte itemType = stream.readByte();
                    // Unsigned price, read as in reply 52.
                    int itemPrice = 0xffff & stream.readShort();
                    // Two extra bytes per item, stored as grade and rank.
                    byte shopFlag = stream.readByte();
                    byte shopTag = stream.readByte();
                    Envelope entry = new Envelope();
                    entry.count = 99;
                    entry.payload = new Item();
                    entry.payload.itemId = itemId;
                    entry.payload.name = name;
                    entry.payload.icon = itemLevel;
                    entry.payload.type = itemType;
                    entry.payload.price = itemPrice;
                    entry.payload.grade = shopFlag;
                    entry.payload.rank = shopTag;
                    int priceIndex;
                    String priceText;
                    if ((priceIndex = name.indexOf("\u5355\u4ef7:")) > -1
                            && GameDraw.isNumeric(priceText = name.substring(priceIndex + 3, name.length()).trim())) {
                        entry.payload.price = Integer.parseInt(priceText);
                    }
                    this.shopItems.addElement(entry);
                }
                break;
            }
            default:
                break;
        }
    }
}
