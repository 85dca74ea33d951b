/*
 * Builds mail requests and queues them on GameState2.gameConnection under tag 48 to fetch a list,
 * 49 to send and 51 to delete. writeTo encodes the body for that tag and readFrom applies the
 * reply. Fetched and sent mail live in the static receivedList and sentList, shared by every
 * instance, and readFrom for tags 49 and 51 updates them with the request object itself.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Mail implements Drawable {
    public static Vector receivedList = new Vector(32);
    public static Vector sentList = new Vector(32);
    public int receiverId;
    public int uid;
    public int partnerId;
    public String name;
    public Envelope item;
    public int amount;
    public byte kind;

    public byte listType = 2;
    public byte state;
    public String note = "";

    /**
     * Equality rests on uid alone, so removeElement in readFrom drops a list entry with the same
     * uid even when it is a different object.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else {
            return obj instanceof Mail ? ((Mail) obj).uid == this.uid : false;
        }
    }

    public final void requestDelete() {
        GameState2.gameConnection.enqueue(this, 51);
    }

    public final void requestAdd() {
        GameState2.gameConnection.enqueue(this, 49);
    }

    /**
     * Only listType is set on the new request, and values other than 1 or 2 queue nothing.
     */
    public static void sendNew(byte listType) {
        Mail self;
        (self = new Mail()).listType = listType;
        if (listType == 1 || listType == 2) {
            GameState2.gameConnection.enqueue(self, 48);
        }
    }

    /**
     * Each case leaves one trailing byte in value, written once after the switch. For tag 49 the
     * order is receiver, item id, item count, amount, note, kind, and any other tag writes
     * nothing.
     */
    public final void writeTo(int tag, DataOutputStream out) throws Exception {
        byte value;
        switch(tag) {
            case 48:
                value = this.listType;
                break;
            case 49:
                out.writeInt(this.receiverId);
                // Tag 49 needs item and item.payload to be set.
                out.writeInt(this.item.payload.itemId);
                out.writeByte(this.item.count);
                out.writeInt(this.amount);
                GameState2.writeString(out, this.note);
                value = this.kind;
                break;
            case 51:
                out.writeInt(this.uid);
                value = this.state;
                break;
            default:
                return;
        }

        out.writeByte(value);
    }

    public final void readFrom(int tag, DataInputStream in) throws Exception {
        if (tag == 48) {
            Vector list = null;
            if (this.listType == 1) {
                list = Mail.receivedList;
                // Fetching the received list also clears Role.newMailCount.
                Role.newMailCount = 0;
            } else if (this.listType == 2) {
                list = Mail.sentList;
            }

            list.removeAllElements();
            // The count is one unsigned byte, so at most 255 entries are read, and the list was
            // emptied first so no old entries remain.
            int count = in.read();

            for (int i = 0; i < count; i++) {
                Mail entry;
                (entry = new Mail()).uid = in.readInt();
                entry.partnerId = in.readInt();
                entry.name = GameState2.readString(in);
                entry.item = Envelope.read(in);
                entry.amount = in.readInt();
                entry.note = GameState2.readString(in);
                entry.kind = in.readByte();
                list.addElement(entry);
            }
        } else {
            if (tag == 49) {
                // A completed send appends this request object itself to sentList and clears its
                // amount.
                sentList.addElement(this);
                this.amount = 0;
                return;
            }

            if (tag == 51) {
                // State 3 removes the entry from sentList. Any other state removes it from
                // receivedList.
                if (this.state == 3) {
                    sentList.removeElement(this);
                    return;
                }

                receivedList.removeElement(this);
            }
        }

    }
}
