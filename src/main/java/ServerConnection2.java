/*
 * Encodes client requests and decodes server replies for a numbered command protocol, and runs a
 * polling thread. A caller stores the request argument in pendingPayload, whose runtime type
 * differs per command. writeTo casts that argument and writes the request body. readFrom later
 * parses the matching reply into static state held by GameState2, Role, Actors, Item and related
 * classes, reads pendingPayload again for several commands, and clears it on every exit. setFlag
 * marks the client busy around most requests and lets commands 0 and 6 block on Protocol.header,
 * and run wakes at least every two seconds to forward a tick while pendingCommand is set.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Each instance keeps one pendingPayload, while tokens, chat tables and polling settings are
 * static and shared by every instance. A request's argument therefore has to stay in place until
 * readFrom for that request has run, because readFrom reads some arguments back and then clears
 * the field.
 */
public final class ServerConnection2 implements FlagHandler, Runnable {
    /**
     * Time value that arrives with the token in reply 148; it is set after token and before the
     * record is saved through saveRecord(20).
     */
    public static long tokenTime = 0L;
    /**
     * Set from reply 149 after code has been stored and saveRecord(20) has already run.
     */
    public static long codeTime = 0L;
    /**
     * Replaced by the string read from reply 148 and persisted with record 20.
     */
    public static String token = "123123";
    /**
     * Replaced by the string read from reply 149 and persisted with record 20.
     */
    public static String code = "1021";
    /**
     * Becomes true on server notice -9, together with a dialog and event 2, and is never reset in
     * this class.
     */
    public static boolean serverRejected = false;
    /**
     * Tile row and column for the local player, taken from replies 87 and 185; when PathFinder
     * reports the tile as not walkable, the player is put on the map's fallback cell instead.
     */
    public static byte spawnRow;
    public static byte spawnCol;
    /**
     * Argument of the request being prepared; its type depends on the command, for example Integer
     * for 10, int[] for 12, String[] for 3 and short[] for 81. readFrom reads it back for replies
     * 3, 29, 81, 112 and 127 and sets it to null in its finally block.
     */
    public Object pendingPayload;
    /**
     * Chat channel prefixes, each three characters long, compared with the first three characters
     * of a chat line in reply 15; the index that matches selects both a colour and a display
     * style.
     */
    public static String[] channelTags = new String[]{"【密】", "〖密〗", "〖留〗", "【留】", "〖黑〗", "【区】", "【世】", "【公】", "【队】", "【茶】", "【贸】", "【管】", "【全】"};
    /**
     * Colour for each chat tag, parallel to channelTags by index; both arrays hold 13 entries, so
     * any index found in channelTags is valid here.
     */
    public static int[] channelColors = new int[]{16711884, 16711680, 11624646, 11624646, 0, 3381657, 16737894, 52275, 26316, 52275, 13382451, 16580352, 16737894};
    /**
     * Command that run forwards to the game connection on each tick; -1 disables the tick, and
     * reply 4 sets it to 6 once a battle has been laid out.
     */
    public static int pendingCommand = -1;
    /**
     * Wake-up time of the polling thread; run compares it with the time after onTick to shorten
     * the next sleep.
     */
    public static long currentTime;
    /**
     * Target period of the polling loop in milliseconds; run never asks wait for less than 2000
     * ms, so lower values have no effect.
     */
    public static int pollInterval = 2000;

    /**
     * Writes the body of request command to output, taking arguments from pendingPayload or from
     * static state; unknown commands write nothing. The caller must set pendingPayload to the type
     * the case casts to, or a ClassCastException escapes. DataOutputStream writes big-endian, and
     * writeByte and writeShort keep only the low 8 or 16 bits of an int, so 300 sent as a byte
     * arrives as 44.
     */
    public final void writeTo(int command, DataOutputStream output) throws Exception {
        System.out.println("doRequest cmd" + command);
        switch (command) {
            case 0: {
                // Own tile row and column, then 1 when savedFacing is 3 and 0 for every other
                // facing.
                output.writeByte(Role.localPlayerState.tileRow);
                output.writeByte(Role.localPlayerState.tileCol);
                output.writeByte((Role.localPlayerState.savedFacing == 3) ? 1 : 0);
                // Request 0 needs no argument, so any leftover payload is dropped here before the
                // reply arrives.
                this.pendingPayload = null;
                return;
            }

            case 1: {
                // String[] with at least two entries; the local role id and a version string made
                // of "1." followed by Tribe.version come after them.
                String[] account = (String[]) this.pendingPayload;
                GameState2.writeString(output, account[0]);
                GameState2.writeString(output, account[1]);
                output.writeInt(GameState2.localRole.id);
                GameState2.writeString(output, "1." + Tribe.version);
                return;
            }

            case 2: {
                // Request 2 has an empty body; its reply handler closes the game connection.
                return;
            }

            case 3: {
                // Four strings in array order; reply 3 later takes the first two from this same
                // array as login name and password, so the array must not be replaced before the
                // reply.
                String[] values = (String[]) this.pendingPayload;
                GameState2.writeString(output, values[0]);
                GameState2.writeString(output, values[1]);
                GameState2.writeString(output, values[2]);
                GameState2.writeString(output, values[3]);
                return;
            }

            case 5: {
                // byte[3]: the third byte goes first as a boolean that is true when positive, then
                // the first two bytes in order.
                byte[] data = (byte[]) this.pendingPayload;
                output.writeBoolean(data[2] > 0);
                output.writeByte(data[0]);
                output.writeByte(data[1]);
                return;
            }

            case 10:
            case 14:
            case 16:
            case 21:
            case 24:
            case 30:
            case 65:
            case 85:
            case 159:
            case 170:
            case 177:
            case 180: {
                // Payload must be an Integer object; it is sent as a four-byte int.
                output.writeInt(((Integer) this.pendingPayload).intValue());
                return;
            }

            case 12:
            case 18:
            case 25:
            case 31:
            case 36:
            case 74:
            case 93:
            case 108: {
                // int[] of an id and a small value; the second element is cut to one byte, and
                // reply handling for most of these commands shows a dialog.
                int[] data = (int[]) this.pendingPayload;
                output.writeInt(data[0]);
                output.writeByte(data[1]);
                return;
            }

            case 15: {
                // Object[] holding an Integer id and a String, written as int then string.
                Object[] pair = (Object[]) this.pendingPayload;
                output.writeInt(((Integer) pair[0]).intValue());
                GameState2.writeString(output, (String) pair[1]);
                return;
            }

            case 22: {
                // Ids collected in cacheTable by replies 0 and 190 for roles whose name is still
                // "?". The count goes out as one byte, the ids follow in snapshot order, and the
                // table is emptied afterwards so the same ids are not requested twice; reply 22
                // stores the details in Role.cache.
                byte count = (byte) GameState2.cacheTable.size;
                output.writeByte(count);
                Object[][] entries = GameState2.cacheTable.snapshot();
                for (int i = 0; i < count; i++) {
                    output.writeInt(((Integer) entries[i][0]).intValue());
                }
                GameState2.cacheTable.clear();
                return;
            }

            case 23: {
                int[] data = (int[]) this.pendingPayload;
                // A short and a byte from the int[], then the two timing values kept by
                // GameState2.
                output.writeShort(data[0]);
                output.writeByte(data[1]);
                output.writeLong(GameState2.lastTickTime);
                output.writeLong(GameState2.frameStartTime);
                return;
            }

            case 29: {
                GameState2.writeString(output, (String) this.pendingPayload);
                return;
            }

            case 32: {
                // Page request: the start offset kept in GameState2.pageStart and a fixed page
                // size of 20; reply 32 stores the previous and next offsets.
                output.writeInt(GameState2.pageStart);
                output.writeInt(20);
                return;
            }

            case 33:
            case 58:
            case 99:
            case 128:
            case 157: {
                // Integer payload narrowed to one byte, so only values from -128 to 127 arrive
                // unchanged.
                output.writeByte(((Integer) this.pendingPayload).intValue());
                return;
            }

            case 38: {
                // Search text comes from GameState.valueInput rather than the payload, followed by
                // the same paging pair as request 32; reply 38 then moves pageStart itself.
                GameState2.writeString(output, GameState.valueInput);
                output.writeInt(GameState2.pageStart);
                output.writeInt(20);
                return;
            }

            case 39: {
                // int[] of an int and a value narrowed to one byte.
                int[] data = (int[]) this.pendingPayload;
                output.writeInt(data[0]);
                output.writeByte(data[1]);
                return;
            }

            case 40: {
                // int[3]: an int followed by two values narrowed to bytes.
                int[] data = (int[]) this.pendingPayload;
                output.writeInt(data[0]);
                output.writeByte(data[1]);
                output.writeByte(data[2]);
                return;
            }

            case 41:
            case 54:
            case 156: {
                // Integer narrowed to a short, so only values from -32768 to 32767 arrive
                // unchanged.
                output.writeShort(((Integer) this.pendingPayload).intValue());
                return;
            }

            case 47: {
                // Sends at most 25 queued events per request and removes each one as it is
                // written; reply 47 posts another request while entries remain, so 60 queued
                // events go out as 25, 25 and 10.
                int count = GameState2.eventQueue.size();
                if (count > 25) {
                    count = 25;
                }
                // The target id is -1 when no Integer payload is given.
                int target = -1;
                if (this.pendingPayload != null) {
                    target = ((Integer) this.pendingPayload).intValue();
                }
                output.writeInt(target);
                output.writeByte(count);
                for (int i = 0; i < count; i++) {
                    // Each queue entry is Object[]{Integer, Byte, Byte} taken from the head, so
                    // the oldest event is sent first.
                    Object[] entry = (Object[]) GameState2.eventQueue.firstElement();
                    output.writeInt(((Integer) entry[0]).intValue());
                    output.writeByte(((Byte) entry[1]).byteValue());
                    output.writeByte(((Byte) entry[2]).byteValue());
                    GameState2.eventQueue.removeElementAt(0);
                }
                // Cleared once the events are sent; while it is set, reply 79 only lets hp and mp
                // rise.
                GameState2.itemDirty = false;
                return;
            }

            case 52: {
                // Only the first element of the int[] payload is sent, as a short.
                output.writeShort(((int[]) this.pendingPayload)[0]);
                return;
            }

            case 57: {
                // SaveRecord payload; only its code field goes out.
                output.writeInt(((SaveRecord) this.pendingPayload).code);
                return;
            }

            case 59: {
                int[] data = (int[]) this.pendingPayload;
                output.writeShort(data[0]);
                output.writeByte(data[1]);
                return;
            }

            case 60: {
                Object[] values = (Object[]) this.pendingPayload;
                // Object[] of a short[2] coordinate pair and a String, followed by the two timing
                // values; setFlag reacts to this command when its request ends.
                short[] coords = (short[]) values[0];
                output.writeShort(coords[0]);
                output.writeShort(coords[1]);
                GameState2.writeString(output, (String) values[1]);
                output.writeLong(GameState2.lastTickTime);
                output.writeLong(GameState2.frameStartTime);
                return;
            }

            case 64:
            case 71: {
                // Payload must be a Short object, not an Integer, for this cast to succeed.
                output.writeShort(((Short) this.pendingPayload).shortValue());
                return;
            }

            case 66: {
                // Current selected flag of the local player; reply 66 overwrites it with the
                // server's value.
                output.writeBoolean(Role.localPlayerState.selected);
                return;
            }

            case 67: {
                int[] data = (int[]) this.pendingPayload;
                // Sends the second value when the first is 100, otherwise the first: {100, 7}
                // sends 7 and {3, 7} sends 3.
                output.writeByte((data[0] == 100) ? data[1] : data[0]);
                return;
            }

            case 78: {
                int[] data = (int[]) this.pendingPayload;
                output.writeInt(data[0]);
                output.writeInt(data[1]);
                return;
            }

            case 81: {
                // short[]{remaining, offset, id...}: at most two ids starting at index offset + 2
                // go out per request, and reply 81 shifts the offset by two and posts the same
                // array while more than two remain. With five ids at indexes 2 to 6 the requests
                // send 2 and 3, then 4 and 5, then 6.
                short[] request = (short[]) this.pendingPayload;
                short total = request[0];
                short base = request[1];
                if (total > 2) {
                    total = 2;
                }
                // With nothing remaining the body stays empty, not even a zero count byte is
                // written.
                if (total > 0) {
                    output.writeByte(total);
                    short i = 0;
                    while (i < total) {
                        int idx = i + 2 + base;
                        output.writeShort(request[idx]);
                        ++i;
                    }
                }
                return;
            }

            case 82: {
                // Integer id followed by the two timing values.
                output.writeInt(((Integer) this.pendingPayload).intValue());
                output.writeLong(GameState2.lastTickTime);
                output.writeLong(GameState2.frameStartTime);
                return;
            }

            case 84:
            case 88:
            case 92:
            case 109:
            case 125:
            case 133:
            case 153: {
                // Payload must be a Byte object for these commands.
                output.writeByte(((Byte) this.pendingPayload).byteValue());
                return;
            }

            case 86: {
                // Body is only the two timing values; reply 86 enqueues this request again
                // whenever the reported map differs from GameState2.mapId.
                output.writeLong(GameState2.lastTickTime);
                output.writeLong(GameState2.frameStartTime);
                return;
            }

            case 87: {
                // Object[]{int[3], String}: the string goes first, then the three ints narrowed to
                // bytes.
                Object[] values = (Object[]) this.pendingPayload;
                int[] data = (int[]) values[0];
                String pin = (String) values[1];
                GameState2.writeString(output, pin);
                output.writeByte(data[0]);
                output.writeByte(data[1]);
                output.writeByte(data[2]);
                return;
            }

            case 90:
            case 150: {
                // Both commands send one empty string and use no payload.
                GameState2.writeString(output, "");
                return;
            }

            case 94: {
                // Drains PetCard.pendingItems the same way request 47 drains events, at most 25
                // per request, each as item id and stack count; reply 94 repeats the request while
                // items remain.
                int count = PetCard.pendingItems.size();
                if (count > 25) {
                    count = 25;
                }
                output.writeByte(count);
                int index = 0;
                while (index < count) {
                    Item item = (Item) PetCard.pendingItems.firstElement();
                    output.writeInt(item.itemId);
                    output.writeInt(item.stackCount);
                    PetCard.pendingItems.removeElementAt(0);
                    ++index;
                }
                return;
            }

            case 95: {
                output.writeInt(((Integer) this.pendingPayload).intValue());
                return;
            }

            case 96: {
                // int[4] written as int, int, byte, int.
                int[] data = (int[]) this.pendingPayload;
                output.writeInt(data[0]);
                output.writeInt(data[1]);
                output.writeByte(data[2]);
                output.writeInt(data[3]);
                return;
            }

            case 102: {
                int[] data = (int[]) this.pendingPayload;
                output.writeByte(data[0]);
                output.writeInt(data[1]);
                return;
            }

            case 105: {
                // Payload is a Form whose first item must be a TextField; an empty string is
                // written before the entered text.
                Form form = (Form) this.pendingPayload;
                TextField input = (TextField) form.get(0);
                String code = input.getString();
                GameState2.writeString(output, "");
                GameState2.writeString(output, code);
                return;
            }

            case 107: {
                // Fixed body of -1; no payload is read.
                output.writeInt(-1);
                return;
            }

            case 111: {
                // Password kept in Role.loginPassword, then the same version string as request 1.
                GameState2.writeString(output, Role.loginPassword);
                GameState2.writeString(output, "1." + Tribe.version);
                return;
            }

            case 112: {
                // int[] of an int and a value narrowed to a byte; reply 112 reads the same array
                // back.
                int[] data = (int[]) this.pendingPayload;
                output.writeInt(data[0]);
                output.writeByte(data[1]);
                return;
            }

            case 113: {
                // int[3] written as byte, int, int.
                int[] data = (int[]) this.pendingPayload;
                output.writeByte(data[0]);
                output.writeInt(data[1]);
                output.writeInt(data[2]);
                return;
            }

            case 115:
            case 122: {
                output.writeInt(((Integer) this.pendingPayload).intValue());
                return;
            }

            case 117: {
                int[] data = (int[]) this.pendingPayload;
                output.writeByte(data[0]);
                output.writeInt(data[1]);
                output.writeInt(data[2]);
                return;
            }

            case 118: {
                int[] data = (int[]) this.pendingPayload;
                output.writeInt(data[0]);
                output.writeInt(data[1]);
                output.writeByte(data[2]);
                return;
            }

            case 120: {
                // Object[]{int[2], String}: an int, a byte, then the string.
                Object[] values = (Object[]) this.pendingPayload;
                int[] data = (int[]) values[0];
                String msg = (String) values[1];
                output.writeInt(data[0]);
                output.writeByte(data[1]);
                GameState2.writeString(output, msg);
                return;
            }

            case 123: {
                // Object[] of an Integer, three Strings and an Integer, written in that order.
                Object[] values = (Object[]) this.pendingPayload;
                int base = ((Integer) values[0]).intValue();
                String first = (String) values[1];
                String second = (String) values[2];
                String third = (String) values[3];
                int flag = ((Integer) values[4]).intValue();
                output.writeInt(base);
                GameState2.writeString(output, first);
                GameState2.writeString(output, second);
                GameState2.writeString(output, third);
                output.writeInt(flag);
                return;
            }

            case 124: {
                int[] data = (int[]) this.pendingPayload;
                output.writeInt(data[0]);
                output.writeByte(data[1]);
                return;
            }

            case 126: {
                int[] data = (int[]) this.pendingPayload;
                output.writeShort(data[0]);
                output.writeByte(data[1]);
                return;
            }

            case 127: {
                // Three strings from the payload plus the version string; reply 127 copies the
                // first two into the account and password inputs.
                String[] values = (String[]) this.pendingPayload;
                GameState2.writeString(output, values[0]);
                GameState2.writeString(output, values[1]);
                GameState2.writeString(output, values[2]);
                GameState2.writeString(output, "1." + Tribe.version);
                return;
            }

            case 130: {
                // int[12]: the first value as a byte, then the eleven remaining values as ints.
                int[] data = (int[]) this.pendingPayload;
                output.writeByte(data[0]);
                output.writeInt(data[1]);
                output.writeInt(data[2]);
                output.writeInt(data[3]);
                output.writeInt(data[4]);
                output.writeInt(data[5]);
                output.writeInt(data[6]);
                output.writeInt(data[7]);
                output.writeInt(data[8]);
                output.writeInt(data[9]);
                output.writeInt(data[10]);
                output.writeInt(data[11]);
                return;
            }

            case 131: {
                // Same paging pair as request 32 but with a page size of 16; reply 131 fills chat
                // panel 5.
                output.writeInt(GameState2.pageStart);
                output.writeInt(16);
                return;
            }

            case 132: {
                // Object[]{Integer, String, String}; the Integer is narrowed to a byte.
                Object[] values = (Object[]) this.pendingPayload;
                output.writeByte(((Integer) values[0]).intValue());
                GameState2.writeString(output, (String) values[1]);
                GameState2.writeString(output, (String) values[2]);
                return;
            }

            case 135: {
                // int[3] written as short, int, byte.
                int[] data = (int[]) this.pendingPayload;
                output.writeShort(data[0]);
                output.writeInt(data[1]);
                output.writeByte(data[2]);
                return;
            }

            case 136: {
                // Object[]{String, Byte}: the string first, then the byte.
                Object[] payload = (Object[]) this.pendingPayload;
                GameState2.writeString(output, (String) payload[0]);
                output.writeByte(((Byte) payload[1]).byteValue());
                return;
            }

            case 137: {
                // int[6]: the first value as a byte, then five ints.
                int[] data = (int[]) this.pendingPayload;
                output.writeByte(data[0]);
                output.writeInt(data[1]);
                output.writeInt(data[2]);
                output.writeInt(data[3]);
                output.writeInt(data[4]);
                output.writeInt(data[5]);
                return;
            }

            case 138: {
                // Object[]{Integer, Integer}: an int, then the second value narrowed to a byte.
                Object[] values = (Object[]) this.pendingPayload;
                output.writeInt(((Integer) values[0]).intValue());
                output.writeByte(((Integer) values[1]).intValue());
                return;
            }

            case 139:
            case 141:
            case 143: {
                output.writeInt(((Integer) this.pendingPayload).intValue());
                return;
            }

            case 140: {
                // Item payload: its id, the number of extraProps entries, then each entry's typeId
                // in the enumeration order of keys(), which need not match key order. Reply 141
                // rebuilds extraProps under keys 1 to n.
                Item unit = (Item) this.pendingPayload;
                output.writeInt(unit.itemId);
                output.writeByte(unit.extraProps.size());
                Enumeration keys = unit.extraProps.keys();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    output.writeByte(((UnitInfo) unit.extraProps.get(key)).typeId);
                }
                return;
            }

            case 146: {
                int[] data = (int[]) this.pendingPayload;
                output.writeByte(data[0]);
                output.writeByte(data[1]);
                return;
            }

            case 151: {
                Object[] pairs = (Object[]) this.pendingPayload;
                // Object[]{int[3], int[]}: a byte, an int and a byte from the header, then the id
                // list.
                int[] header = (int[]) pairs[0];
                int[] ids = (int[]) pairs[1];
                output.writeByte(header[0]);
                output.writeInt(header[1]);
                output.writeByte(header[2]);
                // the ids travel as one "|"-separated string
                String text = "" + ids[0];
                // The loop starts at the second id, so {4, 9, 12} becomes 4|9|12; the id array
                // must hold at least one element.
                int i = 1;
                while (i < ids.length) {
                    text = text + "|" + ids[i];
                    ++i;
                }
                GameState2.writeString(output, text);
                return;
            }

            case 160: {
                int[] data = (int[]) this.pendingPayload;
                output.writeInt(data[0]);
                output.writeByte(data[1]);
                return;
            }

            case 161: {
                int[] data = (int[]) this.pendingPayload;
                output.writeInt(data[0]);
                output.writeByte(data[1]);
                return;
            }

            case 173: {
                // Object[]{byte[2], String}: two bytes and a string, then the paging pair with
                // page size 20.
                Object[] values = (Object[]) this.pendingPayload;
                byte[] data = (byte[]) values[0];
                output.writeByte(data[0]);
                output.writeByte(data[1]);
                GameState2.writeString(output, (String) values[1]);
                output.writeInt(GameState2.pageStart);
                output.writeInt(20);
                return;
            }

            case 175: {
                // int[5] written as int, byte, int, int, byte.
                int[] data = (int[]) this.pendingPayload;
                output.writeInt(data[0]);
                output.writeByte(data[1]);
                output.writeInt(data[2]);
                output.writeInt(data[3]);
                output.writeByte(data[4]);
                return;
            }

            case 179:
            case 183: {
                GameState2.writeString(output, (String) this.pendingPayload);
                return;
            }

            case 181: {
                // int[3] written as int, byte, byte.
                int[] data = (int[]) this.pendingPayload;
                output.writeInt(data[0]);
                output.writeByte(data[1]);
                output.writeByte(data[2]);
                return;
            }

            case 187: {
                // Vector of int[]{id, kind}; after writing, the Vector itself is emptied so the
                // same requests are not sent again. Reply 0 posts ResourceData.pendingRequests
                // with this command, and reply 187 posts the ids it still lacks.
                Vector requests = (Vector) this.pendingPayload;
                output.writeByte(requests.size());
                for (int i = 0; i < requests.size(); i++) {
                    int[] entry = (int[]) requests.elementAt(i);
                    output.writeShort(entry[0]);
                    output.writeByte(entry[1]);
                }
                requests.removeAllElements();
                return;
            }

            case 189: {
                int[] data = (int[]) this.pendingPayload;
                output.writeInt(data[0]);
                output.writeByte(data[1]);
                return;
            }

            default:
                return;
        }
    }

    /**
     * Parses the reply to command from input and applies it to shared static state; unknown codes
     * are ignored. Codes of 226 and above are server notices. Any exception is shown in a dialog
     * with the command number, clears GameState2.busy and is rethrown. Several cases read values
     * they drop so that later fields are read from the right position in the stream.
     */
    public final void readFrom(int command, DataInputStream input) throws Exception {
        System.out.println("doResponse cmd:" + command);
        try {
            // codes from 226 upward are server notices with negative ids
            if (command >= 226) {
                // Maps notice codes below zero: 255 becomes -1, 246 becomes -10 and 238 becomes
                // -18; codes of 256 and above stay non-negative and end in the exception further
                // down.
                command -= 256;
                // Any notice ends the busy state that setFlag set for the request.
                GameState2.busy = false;
                if (command == -1) {
                    String text = GameState2.readString(input);
                    if (text != null) {
                        GameState2.addDialog(-1, 1, text, -1);
                    }
                } else if (command == -10) {
                    GameState2.readString(input);
                    // Ends the battle only when a battle view exists, no end is already pending
                    // and screen 5 is showing.
                    if (GameState2.battleView != null && !GameState2.battleView.f_endPending && GameState2.screenId == 5) {
                        GameState2.battleState = 3;
                    }
                } else if (command == -11) {
                    String text = GameState2.readString(input);
                    if (GameState2.gameConnection != null) {
                        // The connection is closed before the dialog is queued.
                        GameState2.gameConnection.shutdown();
                    }
                    GameState2.addDialog(-11, 1, text, -1);
                } else if (command == -12) {
                    String text = GameState2.readString(input);
                    // An empty text skips the dialog, but screen 8 is pushed in either case.
                    if (text.length() > 0) {
                        GameState2.addDialog(-1, 1, text, -1);
                    }
                    GameState.push(null, 8);
                } else if (command == -3) {
                    // Thrown into the outer catch, which shows the message with the command,
                    // clears busy and rethrows.
                    throw new Exception("网络异常！");
                } else if (command == -9) {
                    GameState2.addDialog(-9, 1, GameState2.readString(input), -1);
                    // Marks the server as rejecting this client and then posts event 2.
                    serverRejected = true;
                    GameState2.postEvent(null, 2);
                } else if (command == -13) {
                    String text = GameState2.readString(input);
                    if ((text != null) && (text.length() > 0)) {
                        // The dialog gets a continue-game question appended and flag 1; notice -14
                        // shows its text unchanged with flag 2.
                        GameState2.addDialogWithFlag(-13, 1, text + " 是否继续游戏?", 1, (byte) 1);
                    }
                } else if (command == -14) {
                    String text = GameState2.readString(input);
                    if ((text != null) && (text.length() > 0)) {
                        GameState2.addDialogWithFlag(-14, 1, text, 1, (byte) 2);
                    }
                } else if (command == -15) {
                    // Notice -15 carries no body, so nothing is read.
                    return;
                } else if (command == -16) {
                    String url = GameState2.readString(input);
                    try {
                        // Hands the URL to platformRequest of the MIDlet; a failure ends the
                        // handler quietly.
                        GameState2.midlet.platformRequest(url);
                    } catch (Exception ex) {
                        return;
                    }
                } else if (command == -17) {
                    String text = GameState2.readString(input);
                    // Notices -17 and -18 both close the connection; -18 shows its text under
                    // dialog id -100.
                    GameState2.gameConnection.shutdown();
                    GameState2.addDialog(-17, 1, text, -1);
                } else if (command == -18) {
                    String text = GameState2.readString(input);
                    GameState2.gameConnection.shutdown();
                    GameState2.addDialog(-100, 1, text, -1);
                } else {
                    // Remaining negative notices (-2, -4 to -8 and -19 to -30) carry one string
                    // that is read and dropped.
                    if (command >= 0) {
                        throw new Exception("本地异常！");
                    }
                    GameState2.readString(input);
                }
                return;
            }
            switch (command) {
                case 0: {
                    // Nearby roles: a one-byte count, then ids; read() returns the byte as 0 to
                    // 255.
                    int count = input.read();
                    Actors.pendingActors = new Vector();
                    boolean focusSeen = false;
                    for (int i = 0; i < count; i++) {
                        int id = input.readInt();
                        Role role = Role.resolveOrCreate(id);
                        // A display name of "?" means the role's details are unknown; the id is
                        // queued in cacheTable and request 22 fetches it.
                        if (role.displayName.equals("?")) {
                            GameState2.cacheTable.put(new Integer(id), null);
                        } else {
                            PlayerState actor = (PlayerState) Actors.spriteMap.get(new Integer(id));
                            // Reuses the sprite kept in spriteMap and creates and registers one
                            // the first time an id appears.
                            if (actor == null) {
                                actor = new PlayerState();
                                Actors.initActor(actor, 0, id, 0);
                                Actors.spriteMap.put(new Integer(actor.entityId), actor);
                            }
                            Actors.pendingActors.addElement(actor);
                        }
                        // Records whether the focused role is still among the listed ids.
                        if (GameState2.focusRole != null && GameState2.focusRole.entityId == id) {
                            focusSeen = true;
                        }
                    }
                    // Focus is dropped only when the focused role has left and the local player is
                    // not enabled.
                    if (!focusSeen && !Role.localPlayerState.enabled) {
                        GameState2.focusRole = null;
                    }
                    if (GameState2.cacheTable.size > 0) {
                        // Sends request 22 for the queued ids through sendIfNotPending.
                        GameState2.gameConnection.sendIfNotPending(this, 22);
                    }
                    // Tells Actors to rebuild its list from pendingActors.
                    Actors.needsRebuild = true;
                    if (!ResourceData.pendingRequests.isEmpty()) {
                        // Sprite resources still wanted are requested through command 187 with the
                        // shared pending Vector.
                        GameState2.postEvent(ResourceData.pendingRequests, 187);
                    }
                    return;
                }

                case 1: {
                    // Fills the shared 8-byte Protocol.header buffer from the reply before the
                    // role list.
                    input.readFully(Protocol.header, 0, 8);
                    int count = input.read();
                    GameState2.inventoryList.removeAllElements();
                    int i = 0;
                    for (; i < count; ++i) {
                        int level = input.readInt();
                        String key = GameState2.readString(input);
                        byte state = input.readByte();
                        String value = GameState2.readString(input);
                        int xp = input.readInt();
                        // Each role is stored as Object[]{String[]{key, value}, int[]{level, xp,
                        // state}}; reply 112 later removes an entry by its first int.
                        GameState2.inventoryList.addElement(new Object[]{new String[]{key, value}, new int[]{level, xp, state}});
                    }
                    // Screen 8 is pushed when the local role has no id yet or the list is not
                    // empty; an empty list with a known id leaves the screen as is.
                    if (GameState2.localRole.id == 0) {
                        GameState.push(null, 8);
                    } else if (count > 0) {
                        GameState.push(null, 8);
                    }
                    return;
                }

                case 2: {
                    GameState2.gameConnection.shutdown();
                    return;
                }

                case 3: {
                    String[] values = (String[]) this.pendingPayload;
                    // Reads the account back from the request payload, so pendingPayload must
                    // still hold the String[] sent with request 3.
                    Role.loginName = values[0];
                    Role.loginPassword = values[1];
                    GameState2.saveRecord(1);
                    return;
                }

                case 4: {
                    // Battle setup: clears every unit, reads each one and sorts it into one of
                    // four rows.
                    int partyCount = input.read();
                    GameState2.battleView.clearUnits();
                    int p = 0;
                    for (; p < partyCount; ++p) {
                        Actor unit = new Actor();
                        unit.team = input.readByte();
                        unit.group = input.readByte();
                        unit.kind = input.readByte();
                        unit.label = GameState2.readString(input);
                        unit.maxHp = input.readInt();
                        unit.hp = input.readInt();
                        // Zero hp marks the unit through flags set to 1.
                        if (unit.hp == 0) {
                            unit.flags = 1;
                        }
                        unit.maxEnergy = input.readShort();
                        // maxEnergy is raised to 1 when the server sends zero or less, so it never
                        // ends up below 1.
                        if (unit.maxEnergy <= 0) {
                            unit.maxEnergy = 1;
                        }
                        unit.energy = input.readShort();
                        unit.dataValue = input.readShort();
                        unit.dataIndex = input.readInt();
                        // Server team 1 becomes side 3 and every other value becomes side 4.
                        if (unit.team == 1) {
                            unit.team = 3;
                        } else {
                            unit.team = 4;
                        }
                        // dataValue -1 marks the player's own unit: its group becomes the static
                        // self id and its side the view's self side.
                        if (unit.dataValue == -1) {
                            BattleView.f_selfId = unit.group;
                            GameState2.battleView.f_selfSide = unit.team;
                        }
                        unit.updateState();
                        Vector group;
                        // Positive groups go to the front rows and the rest to the back; side 4
                        // uses the left rows, side 3 the right. A unit with server team 1 and
                        // group 2 lands in f_rightFront.
                        if (unit.group > 0) {
                            group = (unit.team == 4) ? GameState2.battleView.f_leftFront : GameState2.battleView.f_rightFront;
                        } else {
                            group = (unit.team == 4) ? GameState2.battleView.f_leftBack : GameState2.battleView.f_rightBack;
                        }
                        group.addElement(unit);
                    }
                    GameState2.battleView.layoutRows();
                    // Starts the periodic tick of run with command 6 and switches to the battle
                    // screen in state 1.
                    pendingCommand = 6;
                    GameState2.screenId = 5;
                    GameState2.battleState = 1;
                    return;
                }

                case 7: {
                    BattleView view = GameState2.battleView;
                    // Battle action: a sequence byte, then primary ids that carry no values, then
                    // extra entries with full values.
                    byte sequence = input.readByte();
                    // The count arrives as a short but is cut to a byte.
                    byte primary = (byte) input.readShort();
                    byte[] ids = new byte[primary];
                    int i = 0;
                    for (; i < primary; ++i) {
                        ids[i] = input.readByte();
                    }
                    // Total is the extra count plus the primary count: with 2 primary and 3 extra
                    // ids the arrays hold 5 entries, 0 and 1 filled from the view and 2 to 4 from
                    // the stream.
                    int total = input.readByte() + primary;
                    byte[] allIds = new byte[total];
                    short[] mpValues = new short[total];
                    int[] hpValues = new int[total];
                    int[] statusValues = new int[total];
                    short[] damageValues = new short[total];
                    byte[] effectValues = new byte[total];
                    i = 0;
                    // Primary units take current hp, energy and flags from the view with zero
                    // damage; ids that findUnit cannot find keep zeros.
                    while (i < primary) {
                        allIds[i] = ids[i];
                        Actor existing = view.findUnit(allIds[i]);
                        if (existing != null) {
                            hpValues[i] = existing.hp;
                            mpValues[i] = existing.energy;
                            statusValues[i] = existing.flags;
                            damageValues[i] = 0;
                        }
                        ++i;
                    }
                    int idx = primary;
                    // Each extra entry is id, hp as int, damage as short, energy as short and
                    // status as int.
                    while (idx < total) {
                        allIds[idx] = input.readByte();
                        hpValues[idx] = input.readInt();
                        damageValues[idx] = input.readShort();
                        mpValues[idx] = input.readShort();
                        statusValues[idx] = input.readInt();
                        ++idx;
                    }
                    if (GameState2.battleView != null) {
                        view.addAction(allIds, sequence, primary, statusValues, hpValues, mpValues, effectValues, damageValues);
                        // A negative sequence marks the end of the battle; once set, f_endPending
                        // is not cleared here.
                        if (!view.f_endPending) {
                            view.f_endPending = sequence < 0;
                        }
                    }
                    return;
                }

                case 8: {
                    // A single unit joining the battle, read in the same layout as each unit of
                    // reply 4.
                    Actor unit = new Actor();
                    unit.team = input.readByte();
                    unit.group = input.readByte();
                    unit.kind = input.readByte();
                    unit.label = GameState2.readString(input);
                    unit.maxHp = input.readInt();
                    unit.hp = input.readInt();
                    if (unit.hp == 0) {
                        unit.flags = 1;
                    }
                    unit.maxEnergy = input.readShort();
                    if (unit.maxEnergy <= 0) {
                        unit.maxEnergy = 1;
                    }
                    unit.energy = input.readShort();
                    unit.dataValue = input.readShort();
                    unit.dataIndex = input.readInt();
                    // Placed off screen until layoutRows positions it.
                    unit.x = -100;
                    unit.y = -100;
                    // Team mapping differs from reply 4: 1 becomes 3, 3 becomes 4, and any other
                    // value, including -1, stays.
                    if (unit.team == 1) {
                        unit.team = 3;
                    } else if (unit.team == 3) {
                        unit.team = 4;
                    }
                    // Team -1 means the unit leaves: an action with sequence -50 for its group is
                    // queued and nothing is added to the rows.
                    if (unit.team == -1) {
                        if (GameState2.battleView != null) {
                            GameState2.battleView.addAction(new byte[]{unit.group}, (byte) -50, (byte) 0, new int[1], new int[1], new short[1], new byte[1], new short[1]);
                        }
                        return;
                    }
                    unit.updateState();
                    Vector group;
                    if (unit.group > 0) {
                        group = (unit.team == 4) ? GameState2.battleView.f_leftFront : GameState2.battleView.f_rightFront;
                    } else {
                        group = (unit.team == 4) ? GameState2.battleView.f_leftBack : GameState2.battleView.f_rightBack;
                    }
                    group.addElement(unit);
                    GameState2.battleView.layoutRows();
                    return;
                }

                case 9: {
                    // Single-target update queued with sequence -100: one id, its hp and an effect
                    // byte, while energy, status and damage stay zero.
                    byte[] ids = new byte[1];
                    short[] mpValues = new short[1];
                    int[] hpValues = new int[1];
                    int[] statusValues = new int[1];
                    byte[] effectValues = new byte[1];
                    short[] damageValues = new short[1];
                    ids[0] = input.readByte();
                    hpValues[0] = input.readInt();
                    effectValues[0] = input.readByte();
                    if (GameState2.battleView != null) {
                        GameState2.battleView.addAction(ids, (byte) -100, (byte) 0, statusValues, hpValues, mpValues, effectValues, damageValues);
                    }
                    return;
                }

                case 11: {
                    // Team list: rebuilds activeRoles; the local player is enabled only when
                    // listed first and visible whenever listed.
                    int count = input.read();
                    GameState2.activeRoles.removeAllElements();
                    Role.localPlayerState.enabled = false;
                    Role.localPlayerState.visible = false;
                    // An empty list while the player was selected clears the selection and sets
                    // every team mark and target to -1.
                    if (count == 0 && Role.localPlayerState.selected) {
                        Role.localPlayerState.selected = false;
                        for (int i = 0; i < GameState2.teamMarks.length; i++) {
                            GameState2.teamMarks[i] = -1;
                            GameState2.teamTargets[i] = -1;
                        }
                    }
                    for (int i = 0; i < count; i++) {
                        int id = input.readInt();
                        Role member;
                        if (id == GameState2.localRole.id) {
                            // the first listed member leads the team
                            Role.localPlayerState.enabled = i == 0;
                            Role.localPlayerState.visible = true;
                            member = GameState2.localRole;
                        } else {
                            member = Role.resolveOrCreate(id);
                        }
                        // Duplicate ids are added only once.
                        if (GameState2.activeRoles.indexOf(member) == -1) {
                            GameState2.activeRoles.addElement(member);
                            // A screen whose action is 56 gets touchState reset to 0 whenever a
                            // member is added.
                            if (GameState.current.action == 56) {
                                GameState.current.touchState = 0;
                            }
                        }
                    }
                    return;
                }

                case 12:
                case 18:
                case 25:
                case 31:
                case 74:
                case 93:
                case 108:
                case 161: {
                    // These replies share one layout: an int and a text, shown as dialog type 2
                    // under the command number; the int is read before the text because arguments
                    // are evaluated left to right.
                    GameState2.addDialog(command, input.readInt(), GameState2.readString(input), 2);
                    return;
                }

                case 13: {
                    // Leaving the team hides the local player state and empties activeRoles.
                    Role.localPlayerState.enabled = false;
                    Role.localPlayerState.visible = false;
                    GameState2.activeRoles.removeAllElements();
                    return;
                }

                case 15: {
                    // Chat line from senderId; empty or null text is ignored.
                    int senderId = input.readInt();
                    String text = GameState2.readString(input);
                    if ((text != null) && (!text.equals(""))) {
                        // Lines from blacklisted senders and lines containing the <颜色 markup are
                        // dropped; the check passes contains a ListEntry built from the sender id.
                        if ((!GameState2.blacklist.isEmpty() && GameState2.blacklist.contains(new ListEntry(senderId))) || text.indexOf("<颜色") > -1) {
                            return;
                        }
                        int channel = 0;
                        int tag = -1;
                        // Lines shorter than three characters are compared whole against the tags.
                        String prefix = text.length() < 3 ? text : text.substring(0, 3);
                        for (int i = 0; i < channelTags.length; ++i) {
                            if (prefix.equals(channelTags[i])) {
                                tag = 3;
                                channel = i;
                            }
                            if (tag != -1) {
                                break;
                            }
                        }
                        int colon;
                        // Tagged lines with a colon are rebuilt with a role link: "【世】Bob:hi" from
                        // sender 42 becomes "【世】<角色Bob,42>:hi" and is shown in the tag's colour.
                        if (((colon = text.indexOf(":")) != -1) && (tag != -1)) {
                            String name = text.substring(3, colon);
                            String head = text.substring(0, 3);
                            String body = text.substring(colon, text.length());
                            String message = head + "<角色" + name + "," + senderId + ">" + body;
                            int style = 0;
                            // Style by channel index: 5, 6, 9 and 11 get 0, 0 to 4 get 2, 7 gets
                            // 4, 8 gets 3, 10 gets 1 and 12 gets 7.
                            if ((channel > 4 && channel < 7) || (channel > 8 && channel < 10)) {
                                style = 0;
                            } else if (channel >= 0 && channel < 5) {
                                style = 2;
                            } else if (channel == 8) {
                                style = 3;
                            } else if (channel == 7) {
                                style = 4;
                            } else if (channel == 10) {
                                style = 1;
                            } else if (channel == 12) {
                                style = 7;
                            }
                            GameDraw.appendChatMessage(message, channelColors[channel], style);
                            return;
                        }
                        // Untagged lines: senders -2 and -6 use style 6 and are also copied to the
                        // message bar, -11 is shown twice in its own colour at styles 0 and 6, and
                        // any other sender gets style 0 only.
                        int style = 0;
                        if ((senderId != -2) && (senderId != -6)) {
                            if (senderId == -11) {
                                GameDraw.appendChatMessage(text, 11010814, 0);
                                GameDraw.appendChatMessage(text, 11010814, 6);
                            }
                        } else {
                            style = 6;
                        }
                        if (senderId != -11) {
                            GameDraw.appendChatMessage(text, 7031905, style);
                        }
                        if ((senderId != -2) && (senderId != -6)) {
                            return;
                        }
                        // Multi-line text is joined through RichTextView.joinLines before going to
                        // the message bar.
                        if (text.indexOf("\n") == -1) {
                            GameState2.messageBar.addLine(text, 16711680);
                            return;
                        }
                        GameState2.messageBar.addLine(RichTextView.joinLines(text), 16711680);
                        return;
                    }
                    return;
                }

                case 19: {
                    // Friend list: both lists are rebuilt, entries whose status byte is -1 go to
                    // the blacklist and the rest to friendsOnline.
                    GameState2.friendsOnline.removeAllElements();
                    GameState2.blacklist.removeAllElements();
                    int count = input.read();
                    int i = 0;
                    while (i < count) {
                        ListEntry entry = new ListEntry(input.readInt());
                        entry.name = GameState2.readString(input);
                        entry.nameKnown = input.readByte();
                        if (entry.nameKnown == -1) {
                            GameState2.blacklist.addElement(entry);
                        } else {
                            GameState2.friendsOnline.addElement(entry);
                        }
                        ++i;
                    }
                    return;
                }

                case 20: {
                    // Status change of one friend: state 89 yields the came-online line and any
                    // other value the went-offline line; ids not in friendsOnline are ignored.
                    int id = input.readInt();
                    byte state = input.readByte();
                    ListEntry probe = new ListEntry(id);
                    int index = GameState2.friendsOnline.indexOf(probe);
                    if (index != -1) {
                        ListEntry entry = (ListEntry) GameState2.friendsOnline.elementAt(index);
                        entry.nameKnown = state;
                        String text;
                        if (entry.nameKnown == 89) {
                            text = "好友 " + entry.name + "上线了";
                        } else {
                            text = "好友 " + entry.name + "离线了";
                        }
                        GameState2.messageBar.addLine(text, 16777215);
                    }
                    return;
                }

                case 21: {
                    // Parsing is delegated to the local Role with the same command number.
                    GameState2.localRole.readFrom(command, input);
                    return;
                }

                case 22: {
                    // Role details for the ids asked for by request 22; an id without a Role gets
                    // a new one stored in Role.cache.
                    int count = input.read();
                    int i = 0;
                    while (i < count) {
                        int id = input.readInt();
                        Role role = Role.findById(id);
                        if (role == null) {
                            role = new Role();
                            Role.cache.put(new Integer(id), role);
                            role.id = id;
                        }
                        role.displayName = GameState2.readString(input);
                        role.roleType = input.readByte();
                        role.guildName = GameState2.readString(input);
                        role.subtitle = GameState2.readString(input);
                        role.petSprite = input.readShort();
                        byte newGrade = input.readByte();
                        role.maxHp = input.readInt();
                        role.currentHp = input.readInt();
                        role.maxMp = input.readShort();
                        role.currentMp = input.readShort();
                        PlayerState actor;
                        // A grade rise of exactly one, such as 4 to 5, adds Resources.pierceTag to
                        // the sprite's events; larger jumps or a missing sprite add nothing. The
                        // old grade has to be compared before it is overwritten below.
                        if ((newGrade - role.grade == 1) && ((actor = Actors.findActor(id)) != null)) {
                            actor.events.addElement(Resources.pierceTag);
                        }
                        role.grade = newGrade;
                        if (role.petSprite > 0) {
                            // Sprite ids are reduced modulo 100 before loading, so 1203 loads
                            // resource 3.
                            ResourceData.ensureLoaded(role.petSprite % 100);
                        }
                        ++i;
                    }
                    return;
                }

                case 23: {
                    // Map change: map id, zone and optional map data, which is cached by map id
                    // when its length is positive.
                    short mapId = input.readShort();
                    byte zone = input.readByte();
                    short dataLength = input.readShort();
                    if (dataLength > 0) {
                        byte[] data = new byte[dataLength];
                        input.readFully(data, 0, data.length);
                        GameMap.cacheMapData(mapId, data);
                    }
                    // Role.lookupTable is emptied before the new map is loaded.
                    Role.lookupTable.clear();
                    GameMap.loadMap(mapId, (short) zone);
                    return;
                }

                case 27: {
                    // Parses one UnitInfo; the object is not stored here, so only the effects of
                    // its own readFrom remain.
                    UnitInfo skill = new UnitInfo();
                    skill.readFrom(27, input);
                    return;
                }

                case 28: {
                    // Rebuilds the skill list in order: the built-in attack of type 0, the
                    // server's skills, the combo entry of type 120 and five built-in actions of
                    // types 115 to 119; the shortcut tables are then pruned and, when empty,
                    // filled.
                    GameState2.loadRecord(7);
                    if (GameState.iconCache.size == 0) {
                        GameState.loadImages();
                    }
                    GameState2.skillList.removeAllElements();
                    GameState2.skillTable.clear();
                    UnitInfo attack = new UnitInfo();
                    attack.typeId = 0;
                    attack.group = -87;
                    attack.name = "\u653b\u51fb";
                    attack.description = "\u7269\u7406\u6027\u653b\u51fb";
                    // Both time slots of the attack hold 3000.
                    attack.times[1] = 3000;
                    attack.times[0] = 3000;
                    GameState2.skillList.addElement(attack);
                    int count = input.read();
                    for (int i = 0; i < count; i++) {
                        UnitInfo skill = new UnitInfo();
                        skill.readFrom(28, input);
                        GameState2.skillList.addElement(skill);
                    }
                    UnitInfo combo = new UnitInfo();
                    combo.typeId = 120;
                    combo.group = -76;
                    combo.name = "\u8fde\u7eed\u6280";
                    combo.description = "\u7f16\u8f91\u8fde\u7eed\u6280\u80fd\u53ef\u4ee5\u8ba9\u6218\u6597\u66f4\u7b80\u5355\u3002";
                    // Appends the name of each linked skill in slots 1 to 9 to the combo
                    // description.
                    for (int i = 0; i < 9; i++) {
                        UnitInfo linked;
                        if ((linked = (UnitInfo) GameState2.linkedTable.get(new Integer(i + 1))) != null) {
                            combo.description = combo.description + "\r\n\u6280\u80fd" + (i + 1)
                                    + "\uff1a" + linked.name;
                        }
                    }
                    combo.times[1] = 1;
                    combo.times[0] = 1;
                    GameState2.skillList.addElement(combo);
                    String[][] actions = {{"\u6355\u6349",
                            "\u6355\u6349\u602a\u7269,\u602a\u8840\u8d8a\u5c11,\u8d8a\u5bb9\u6613\u6355\u6349"},
                            {"\u6c42\u6551", "\u5411\u9644\u8fd1\u961f\u53cb\u53d1\u51fa\u6c42\u6551\u4fe1\u606f"},
                            {"\u9003\u8dd1", "\u8131\u79bb\u6218\u573a"},
                            {"\u8865\u5145\u751f\u547d",
                            "\u4f7f\u7528\u5305\u88f9\u4e2d\u7684\u8840\u74f6\u6062\u590d\u751f\u547d"},
                            {"\u8865\u5145\u6cd5\u529b",
                            "\u4f7f\u7528\u5305\u88f9\u4e2d\u7684\u84dd\u74f6\u6062\u590d\u6cd5\u529b"}};
                    int[] actionIds = {5, 73, 72, 78, 78};
                    int[] actionIcons = {179, 175, 174, 144, 143};
                    for (int i = 0; i < actionIds.length; i++) {
                        UnitInfo action = new UnitInfo();
                        action.typeId = (byte) (115 + i);
                        int cooldown;
                        // Types 118 and 119 get 30000 in both time slots and the other actions
                        // 3000.
                        if (action.typeId != 118 && action.typeId != 119) {
                            cooldown = 3000;
                        } else {
                            cooldown = 30000;
                        }
                        action.times[1] = cooldown;
                        action.times[0] = cooldown;
                        // The i-th action takes the i-th icon from actionIcons as its group and
                        // the i-th title and text.
                        action.group = (byte) actionIcons[i];
                        action.name = actions[i][0];
                        action.description = actions[i][1];
                        GameState2.skillList.addElement(action);
                    }
                    // Loads the shortcut record for the role's job, offset by 8, so job 2 loads
                    // record 10.
                    GameState2.loadRecord(GameState2.localRole.job + 8);
                    // drop shortcuts whose skill is no longer known
                    for (int page = 0; page < GameState2.comboPages; page++) {
                        for (int slot = 0; slot < 9; slot++) {
                            Object entry;
                            // Shortcut keys are slot + 1 + page * 10, so page 0 uses keys 1 to 9
                            // and page 1 keys 11 to 19; a shortcut is removed when indexOf cannot
                            // find its skill in the rebuilt list.
                            if ((entry = GameState2.skillTable.get(new Integer(slot + 1 + page * 10))) != null) {
                                UnitInfo skill = (UnitInfo) entry;
                                if (GameState2.skillList.indexOf(skill) == -1) {
                                    GameState2.skillTable.remove(new Integer(slot + 1 + page * 10));
                                }
                            }
                        }
                    }
                    // Linked skills in slots 1 to 9 that are no longer in skillList are dropped as
                    // well.
                    for (int i = 0; i < 9; i++) {
                        UnitInfo linked;
                        if ((linked = (UnitInfo) GameState2.linkedTable.get(new Integer(i + 1))) != null
                                && GameState2.skillList.indexOf(linked) == -1) {
                            GameState2.linkedTable.remove(new Integer(i + 1));
                        }
                    }
                    // With no shortcuts left, defaults are placed: attack on key 1, types 115 to
                    // 117 on keys 7 to 9, and types 118 and 119 on keys 11 and 12.
                    if (GameState2.skillTable.isEmpty()) {
                        int[] defaults = {0, 115, 116, 117, 118, 119};
                        for (int i = 0; i < defaults.length; i++) {
                            UnitInfo probe = new UnitInfo();
                            probe.typeId = (byte) defaults[i];
                            int index;
                            if ((index = GameState2.skillList.indexOf(probe)) != -1) {
                                UnitInfo skill;
                                if ((skill = (UnitInfo) GameState2.skillList.elementAt(index)).typeId == 0) {
                                    GameState2.skillTable.put(new Integer(1), skill);
                                } else if (skill.typeId >= 115 && skill.typeId <= 117) {
                                    GameState2.skillTable.put(new Integer(6 + i), skill);
                                } else {
                                    GameState2.skillTable.put(new Integer(1 + i - 4 + 10), skill);
                                }
                            }
                        }
                        // Each learned skill with a type from 1 to 52 then takes the first free
                        // key among 2 to 7 and records it in listIndex; skills beyond the sixth
                        // get no key.
                        for (int i = 0; i < GameState2.skillList.size(); i++) {
                            UnitInfo skill;
                            if ((skill = (UnitInfo) GameState2.skillList.elementAt(i)).typeId > 0 && skill.typeId < 53) {
                                int slot = 1;
                                while (slot < 7) {
                                    if (GameState2.skillTable.get(new Integer(slot + 1)) == null) {
                                        skill.listIndex = (byte) (slot + 1);
                                        GameState2.skillTable.put(new Integer(slot + 1), skill);
                                        break;
                                    }
                                    slot++;
                                }
                            }
                        }
                    }
                    return;
                }

                case 29: {
                    // Guild reply: the guild name comes from the request payload and the guild
                    // post becomes 1.
                    String text = (String) this.pendingPayload;
                    GameState2.localRole.guildName = text;
                    Role.guildPost = 1;
                    return;
                }

                case 32: {
                    // Paged list: previous and next offsets, then entries of id, name and status
                    // byte.
                    GameState2.pagedList.removeAllElements();
                    GameState2.prevPage = input.readInt();
                    GameState2.nextPage = input.readInt();
                    int count = input.read();
                    int index = 0;
                    while (index < count) {
                        ListEntry entry = new ListEntry(input.readInt());
                        entry.name = GameState2.readString(input);
                        entry.nameKnown = input.readByte();
                        GameState2.pagedList.addElement(entry);
                        ++index;
                    }
                    return;
                }

                case 38: {
                    // Search results: unlike reply 32 this moves pageStart itself and the entries
                    // carry no status byte.
                    GameState2.pagedList.removeAllElements();
                    GameState2.pageStart = input.readInt();
                    GameState2.nextPage = input.readInt();
                    int count = input.read();
                    int index = 0;
                    while (index < count) {
                        ListEntry entry = new ListEntry(input.readInt());
                        entry.name = GameState2.readString(input);
                        GameState2.pagedList.addElement(entry);
                        ++index;
                    }
                    return;
                }

                case 40: {
                    // Arguments are evaluated left to right, so the int, the text and the delay
                    // byte are read in that order.
                    GameState2.addDialogWithDelay(command, input.readInt(), GameState2.readString(input), 2, input.readByte());
                    return;
                }

                case 41: {
                    // Quest list: each quest reads its own type byte first and is shown through
                    // showProgress as it is added.
                    int count = input.read();
                    GameState2.questList.removeAllElements();
                    int index = 0;
                    while (index < count) {
                        Quest quest = new Quest();
                        quest.readFrom(input.readByte(), input);
                        GameState2.questList.addElement(quest);
                        quest.showProgress();
                        ++index;
                    }
                    return;
                }

                case 43: {
                    // A quest in phase 3 opens screen 31 and is then marked phase 10 and accepted
                    // instead of being listed; any other quest is added once.
                    Quest quest = new Quest();
                    quest.readFrom(command, input);
                    if (quest.phase == 3) {
                        GameState.push(quest, 31);
                        quest.phase = 10;
                        quest.accepted = true;
                        return;
                    }
                    if (GameState2.questList.indexOf(quest) == -1) {
                        GameState2.questList.addElement(quest);
                        quest.showProgress();
                    }
                    return;
                }

                case 44: {
                    // Full item list: type 21 goes to equipped, type 23 to warehouse and
                    // everything else to inventory, after all three lists are emptied.
                    Item.inventory.removeAllElements();
                    Item.warehouse.removeAllElements();
                    Item.equipped.removeAllElements();
                    boolean hasPet = false;
                    int count = input.read();
                    int index = 0;
                    while (index < count) {
                        Envelope data = Envelope.read(input);
                        if (data.payload.type == 21) {
                            Item.equipped.addElement(data);
                            // The low byte of price gives the equipment kind; kind 4 counts as
                            // owning a pet, and without one BattleView.f_renew is cleared after
                            // the loop.
                            int kind = data.payload.price & 0xFF;
                            if (kind == 4) {
                                hasPet = true;
                            }
                        } else if (data.payload.type == 23) {
                            Item.warehouse.addElement(data);
                            // Warehouse entries get their attachments indexed in props under keys
                            // 1 to n.
                            int nestedIndex = 0;
                            while (nestedIndex < data.payload.attachments.size()) {
                                UnitInfo info = (UnitInfo) data.payload.attachments.elementAt(nestedIndex);
                                data.payload.props.put(new Integer(nestedIndex + 1), info);
                                ++nestedIndex;
                            }
                        } else {
                            Item.inventory.addElement(data);
                        }
                        ++index;
                    }
                    if (!hasPet) {
                        BattleView.f_renew = false;
                    }
                    return;
                }

                case 46: {
                    // Single item update, dispatched on the item type.
                    Envelope data = Envelope.read(input);
                    byte type = data.payload.type;
                    Item item = data.payload;
                    if (type == 21) {
                        int existing = Item.equipped.indexOf(data);
                        int kind = data.payload.price & 0xFF;
                        if ((kind != 4) && (kind == 5) && (data.count == 0)) {
                            BattleView.f_renew = false;
                        }
                        // An equipped item with count 0 is removed, a known one gets the new
                        // count, and an unknown one is added.
                        if (existing != -1) {
                            if (data.count == 0) {
                                Item.equipped.removeElementAt(existing);
                            } else {
                                ((Envelope) Item.equipped.elementAt(existing)).count = data.count;
                            }
                        } else {
                            Item.equipped.addElement(data);
                        }
                    } else if (type == 12) {
                        // Type 12 is a quest item: the low 16 bits of price give the quest id, and
                        // the count is masked to 0 to 255 before the progress line is posted.
                        short questId = (short) item.price;
                        Quest quest = Quest.findByQuestId(questId);
                        if (quest != null) {
                            int index = 0;
                            while (index < quest.itemIds.length) {
                                if (quest.itemIds[index] == item.itemId) {
                                    quest.itemCounts[index] = 255 & data.count;
                                    GameState2.messageBar.addLine(quest.itemNames[index] + quest.itemCounts[index] + "/" + quest.itemMax[index], 16711680);
                                    break;
                                }
                                ++index;
                            }
                            quest.showProgress();
                        }
                    } else {
                        // Other items: an existing entry with count 0 is removed; otherwise its
                        // count is updated.
                        int existing = Item.inventory.indexOf(data);
                        if (existing != -1) {
                            Envelope envelope = (Envelope) Item.inventory.elementAt(existing);
                            if (data.count == 0) {
                                Item.inventory.removeElementAt(existing);
                            } else {
                                envelope.count = data.count;
                            }
                            // Types 26 to 83 also refresh Item.cache; the stored entry is replaced
                            // only when it was kept, because after a removal the index points at
                            // the next item.
                            if ((data.payload.type >= 26) && (data.payload.type <= 83)) {
                                if (data.count != 0) {
                                    Item.inventory.setElementAt(data, existing);
                                }
                                Item.cache.put(new Integer(data.payload.itemId), data.payload);
                            }
                        } else if (data.count > 0) {
                            // A new item with a positive count goes through Item.addItem into the
                            // inventory.
                            Item.addItem(data.payload, data.count, Item.inventory, 100);
                        } else if ((data.payload.type >= 26) && (data.payload.type <= 83)) {
                            int index = 0;
                            while (index < 16) {
                                if ((Role.itemSlots[index] != null) && (Role.itemSlots[index].itemId == item.itemId)) {
                                    Role.itemSlots[index] = item;
                                    break;
                                }
                                ++index;
                            }
                            Item.cache.put(new Integer(data.payload.itemId), data.payload);
                        }
                    }
                    // A screen whose action is 210 gets touchState reset after any item update.
                    if (GameState.current.action == 210) {
                        GameState.current.touchState = 0;
                    }
                    return;
                }

                case 47: {
                    // Events left after the 25 sent by request 47 go out in a further request 47.
                    if (GameState2.eventQueue.size() > 0) {
                        GameState2.postEvent(null, 47);
                    }
                    return;
                }

                case 52: {
                    // Appends choices without clearing inventoryChoices; each becomes an Envelope
                    // with count 99.
                    int count = input.read();
                    int index = 0;
                    while (index < count) {
                        int id = input.readInt();
                        String name = GameState2.readString(input);
                        short icon = input.readShort();
                        byte type = input.readByte();
                        short price = input.readShort();
                        Envelope pending = new Envelope();
                        pending.count = 99;
                        pending.payload = new Item();
                        pending.payload.itemId = id;
                        pending.payload.name = name;
                        pending.payload.icon = icon;
                        pending.payload.type = type;
                        pending.payload.price = price;
                        GameState2.inventoryChoices.addElement(pending);
                        ++index;
                    }
                    return;
                }

                case 54: {
                    // Replaces recordList with the records read, each parsing itself under this
                    // command.
                    int count = input.read();
                    GameState2.recordList.removeAllElements();
                    int index = 0;
                    while (index < count) {
                        SaveRecord record = new SaveRecord();
                        record.readFrom(command, input);
                        GameState2.recordList.addElement(record);
                        ++index;
                    }
                    return;
                }

                case 55: {
                    // Quest state at an NPC: phase 5 removes the quest from questList and from the
                    // NPC menu, while other phases update the menu entry with the same questId or
                    // add one.
                    short npcId = input.readShort();
                    Quest quest = new Quest();
                    quest.readFrom(input.readByte(), input);
                    PetCard npc = GameMap.findNpcById(npcId);
                    int index = GameState2.questList.indexOf(quest);
                    if ((quest.phase == 5) && (index != -1)) {
                        Quest existing = (Quest) GameState2.questList.elementAt(index);
                        existing.phase = 0;
                        GameState2.questList.removeElement(existing);
                    }
                    if ((npc != null) && (npc.menuItems != null)) {
                        if (quest.phase == 5) {
                            for (int idx = 0; idx < npc.menuItems.size(); idx++) {
                                // Menu entries are Object[]{Byte kind, payload}; kind 0 holds a
                                // Quest, and a match updates the selection and ends the handler.
                                Object[] action = (Object[]) npc.menuItems.elementAt(idx);
                                Quest listed;
                                if ((((Byte) action[0]).byteValue() == 0) && ((listed = (Quest) action[1]).questId == quest.questId)) {
                                    npc.menuItems.removeElementAt(idx);
                                    listed.phase = 5;
                                    npc.updateSelection();
                                    return;
                                }
                            }
                            return;
                        }
                        for (int idx = 0; idx < npc.menuItems.size(); idx++) {
                            Object[] action = (Object[]) npc.menuItems.elementAt(idx);
                            Quest listed;
                            if ((((Byte) action[0]).byteValue() == 0) && ((listed = (Quest) action[1]).questId == quest.questId)) {
                                listed.phase = quest.phase;
                                npc.updateSelection();
                                return;
                            }
                        }
                        npc.menuItems.addElement(new Object[]{new Byte((byte) 0), quest});
                        npc.updateSelection();
                    }
                    return;
                }

                case 56: {
                    // Quest completed: the NPC state becomes 2, the listed quest gets the summary
                    // and phase 2, and the NPC menu is updated the same way.
                    short npcId = input.readShort();
                    short questId = input.readShort();
                    String summary = GameState2.readString(input);
                    PetCard npc = GameMap.findNpcById(npcId);
                    if (npc != null) {
                        npc.setState((byte) 2);
                    }
                    Quest probe = new Quest();
                    probe.questId = questId;
                    int index = GameState2.questList.indexOf(probe);
                    // When the quest is not in questList, this blank Quest becomes the new menu
                    // entry.
                    Quest quest = new Quest();
                    if (index != -1) {
                        quest = (Quest) GameState2.questList.elementAt(index);
                        quest.summary = summary;
                        quest.phase = 2;
                        GameState2.messageBar.addLine(quest.title + " 已完成!", 16711680);
                    }
                    npc = GameMap.findNpcById(npcId);
                    if ((npc != null) && (npc.menuItems != null)) {
                        for (int idx = 0; idx < npc.menuItems.size(); idx++) {
                            Object[] action = (Object[]) npc.menuItems.elementAt(idx);
                            Quest listed;
                            if ((((Byte) action[0]).byteValue() == 0) && ((listed = (Quest) action[1]).questId == probe.questId)) {
                                listed.summary = summary;
                                listed.phase = 2;
                                npc.updateSelection();
                                return;
                            }
                        }
                        npc.menuItems.addElement(new Object[]{new Byte((byte) 0), quest});
                        npc.updateSelection();
                    }
                    return;
                }

                case 57: {
                    // Appends one record to recordList without clearing it.
                    SaveRecord record = new SaveRecord();
                    record.readFrom(command, input);
                    GameState2.recordList.addElement(record);
                    return;
                }

                case 61: {
                    // Sets flagged on each monster whose id is in the list and clears it, with a
                    // refresh, on any other flagged monster; 3 ids against 10 monsters makes 10
                    // scans of at most 3 keys.
                    int count = input.read();
                    short[] keys = new short[count];
                    int i = 0;
                    while (i < count) {
                        keys[i] = input.readShort();
                        ++i;
                    }
                    i = 0;
                    while (i < GameState2.mapView.monsters.size()) {
                        CityData item = (CityData) GameState2.mapView.monsters.elementAt(i);
                        boolean found = false;
                        int j = 0;
                        while (j < count) {
                            if (keys[j] == item.id) {
                                item.flagged = true;
                                found = true;
                                break;
                            }
                            ++j;
                        }
                        if (!found && item.flagged) {
                            item.flagged = false;
                            item.refresh(GameState2.mapView);
                        }
                        ++i;
                    }
                    return;
                }

                case 62: {
                    // A probe holding only the id is located with indexOf.
                    CityData item = new CityData();
                    item.id = input.readShort();
                    int idx;
                    if ((idx = GameState2.mapView.monsters.indexOf(item)) != -1) {
                        ((CityData) GameState2.mapView.monsters.elementAt(idx)).flagged = true;
                    }
                    return;
                }

                case 63: {
                    CityData item = new CityData();
                    item.id = input.readShort();
                    int idx;
                    if ((idx = GameState2.mapView.monsters.indexOf(item)) > -1) {
                        ((CityData) GameState2.mapView.monsters.elementAt(idx)).flagged = false;
                    }
                    return;
                }

                case 66: {
                    // The server's value replaces the flag sent with request 66.
                    Role.localPlayerState.selected = input.readBoolean();
                    return;
                }

                case 67: {
                    // Dialog under command 67 with 100 as the second argument and type 2.
                    GameState2.addDialog(command, 100, GameState2.readString(input), 2);
                    return;
                }

                case 68: {
                    // Marks each listed drop as flagged; ids that are not on the map are skipped.
                    int count = input.read();
                    for (int i = 0; i < count; i++) {
                        CityData item = new CityData();
                        item.id = input.readShort();
                        int idx;
                        if ((idx = GameState2.mapView.drops.indexOf(item)) != -1) {
                            ((CityData) GameState2.mapView.drops.elementAt(idx)).flagged = true;
                        }
                    }
                    return;
                }

                case 69: {
                    CityData item = new CityData();
                    item.id = input.readShort();
                    int idx;
                    if ((idx = GameState2.mapView.drops.indexOf(item)) != -1) {
                        ((CityData) GameState2.mapView.drops.elementAt(idx)).flagged = true;
                    }
                    return;
                }

                case 70: {
                    // Clears flagged on every drop of the map view.
                    for (int i = 0; i < GameState2.mapView.drops.size(); i++) {
                        ((CityData) GameState2.mapView.drops.elementAt(i)).flagged = false;
                    }
                    return;
                }

                case 76: {
                    // A record with one int and one label per entry; records with zero entries are
                    // not stored.
                    ItemRecord item = new ItemRecord();
                    item.code = input.readShort();
                    int count;
                    if ((count = input.read()) > 0) {
                        item.values = new int[count];
                        item.labels = new String[count];
                        item.counts = new int[count];
                        int i = 0;
                        while (i < count) {
                            item.values[i] = input.readInt();
                            item.labels[i] = GameState2.readString(input);
                            ++i;
                        }
                        GameState2.itemRecords.addElement(item);
                    }
                    return;
                }

                case 79: {
                    // Hp and mp from the server; an mp of 0 is taken as 1.
                    int hp = input.readInt();
                    short mp = input.readShort();
                    if (mp == 0) {
                        mp = 1;
                    }
                    // While itemDirty is set the values can only rise, so 60 from the server
                    // leaves a current 80 unchanged; both are capped at the maximums afterwards.
                    if (GameState2.itemDirty) {
                        if (GameState2.localRole.currentHp < hp) {
                            GameState2.localRole.currentHp = hp;
                        }
                        if (GameState2.localRole.currentMp < mp) {
                            GameState2.localRole.currentMp = mp;
                        }
                    } else {
                        GameState2.localRole.currentHp = hp;
                        GameState2.localRole.currentMp = mp;
                    }
                    if (GameState2.localRole.currentHp > GameState2.localRole.maxHp) {
                        GameState2.localRole.currentHp = GameState2.localRole.maxHp;
                    }
                    if (GameState2.localRole.currentMp > GameState2.localRole.maxMp) {
                        GameState2.localRole.currentMp = GameState2.localRole.maxMp;
                    }
                    return;
                }

                case 81: {
                    // Map data blocks for the ids of request 81, each cached by map id when its
                    // length is positive.
                    int count = input.read();
                    for (int i = 0; i < count; i++) {
                        short mapId = input.readShort();
                        short length;
                        if ((length = input.readShort()) > 0) {
                            byte[] data = new byte[length];
                            input.readFully(data, 0, data.length);
                            GameMap.cacheMapData(mapId, data);
                        }
                    }
                    // ask for the next two maps while some remain
                    short[] request = (short[]) this.pendingPayload;
                    // With 5 remaining the array moves to 3 remaining at offset 2, then to 1; it
                    // is posted before finally clears pendingPayload.
                    if (request[0] > 2) {
                        request[0] -= 2;
                        request[1] += 2;
                        GameState2.postEventAlt(request, 81);
                    }
                    return;
                }

                case 83: {
                    // Escort quest: an id above 0 means an escort is active; escort and target
                    // positions start at the player's pixel position.
                    PlayerState.escortQuestId = input.readShort();
                    Role.localPlayerState.escortSprite = input.readShort();
                    Role.localPlayerState.hasEscort = PlayerState.escortQuestId > 0;
                    Actors.lastTargetX = Role.localPlayerState.pixelX;
                    Actors.lastTargetY = Role.localPlayerState.pixelY;
                    Role.localPlayerState.escortX = Role.localPlayerState.pixelX;
                    Role.localPlayerState.escortY = Role.localPlayerState.pixelY;
                    Role.localPlayerState.escortFacing = Role.localPlayerState.facing;
                    if (Role.localPlayerState.escortSprite > 0) {
                        ResourceData.ensureLoaded(Role.localPlayerState.escortSprite % 100);
                    }
                    return;
                }

                case 86: {
                    // Leaving a map hides the local player and empties activeRoles; a map id that
                    // differs from the current one enqueues request 86.
                    short mapId = input.readShort();
                    Role.localPlayerState.enabled = false;
                    Role.localPlayerState.visible = false;
                    GameState2.activeRoles.removeAllElements();
                    if (GameState2.mapId != mapId) {
                        GameState2.gameConnection.enqueue(this, 86);
                    }
                    // An active escort is ended and quests with the escort quest id are removed;
                    // i-- keeps the next element from being skipped after a removal.
                    if (Role.localPlayerState.hasEscort) {
                        Role.localPlayerState.hasEscort = false;
                        for (int i = 0; i < GameState2.questList.size(); i++) {
                            Quest quest;
                            if ((quest = (Quest) GameState2.questList.elementAt(i)).questId == PlayerState.escortQuestId) {
                                GameState2.questList.removeElementAt(i);
                                i--;
                            }
                        }
                    }
                    return;
                }

                case 87: {
                    // Entering the game: clears the role cache, takes the assigned id and saves
                    // records 1 and 6 with the selected server as last login.
                    Role.cache.clear();
                    GameState2.localRole.id = input.readInt();
                    GameState2.lastLogin = GameState2.selectedServer;
                    GameState2.saveRecord(1);
                    GameState2.saveRecord(6);
                    Role.localPlayerState.entityId = GameState2.localRole.id;
                    // Unused fields are still read so the following ones come from the right
                    // position.
                    input.readBoolean();
                    GameState2.mapId = input.readShort();
                    spawnRow = input.readByte();
                    spawnCol = input.readByte();
                    // A spawn tile that is not walkable is replaced by the map's fallback cell
                    // from getCellId(-1).
                    if (PathFinder.isWalkable(spawnRow, spawnCol)) {
                        Actors.setTilePosition(Role.localPlayerState, spawnRow, spawnCol, Role.localPlayerState.savedFacing, GameState2.mapView);
                    } else {
                        Actors.setTileIndex(Role.localPlayerState, GameState2.mapView.getCellId(-1), Role.localPlayerState.savedFacing, GameState2.mapView);
                    }
                    // Aim, target and last target, pet and escort positions all start at the
                    // player's pixel position.
                    Actors.aimX = Actors.targetX = Actors.lastTargetX = Role.localPlayerState.pixelX;
                    Actors.aimY = Actors.targetY = Actors.lastTargetY = Role.localPlayerState.pixelY;
                    Role.localPlayerState.escortX = Role.localPlayerState.petX = Role.localPlayerState.pixelX;
                    Role.localPlayerState.escortY = Role.localPlayerState.petY = Role.localPlayerState.pixelY;
                    GameDraw.clampCameraToMap(Role.localPlayerState.pixelX, Role.localPlayerState.pixelY, GameState2.mapView);
                    Role.money = input.readInt();
                    Role.experience = input.readInt();
                    Role.experienceNeeded = input.readInt();
                    Role.guildHonourRank = input.readByte();
                    // experienceNeeded is kept at least 1 when the server sends zero or less.
                    if (Role.experienceNeeded <= 0) {
                        Role.experienceNeeded = 1;
                    }
                    Role.guildPost = input.readByte();
                    Role.newMailCount = input.readByte();
                    input.readInt();
                    Role.honour = input.readInt();
                    Role.guildContribution = input.readInt();
                    input.readInt();
                    Role.guildConstruction = input.readInt();
                    Role.guildActionPoints = input.readInt();
                    GameState2.readString(input);
                    Role.spouseName = GameState2.readString(input);
                    GameState2.readString(input);
                    Role.masterName = GameState2.readString(input);
                    // Player state, item slots and every list tied to the previous session are
                    // reset before initState.
                    Role.localPlayerState.state = 3;
                    Role.localPlayerState.enabled = false;
                    Role.localPlayerState.visible = false;
                    Role.itemSlots = new Item[16];
                    GameState2.activeRoles.removeAllElements();
                    GameState2.blacklist.removeAllElements();
                    GameState2.friendsOnline.removeAllElements();
                    PetCard.listCache.clear();
                    Item.equipped.removeAllElements();
                    Item.inventory.removeAllElements();
                    GameState2.initState();
                    return;
                }

                case 89: {
                    // Puts the string into the widget of the current screen.
                    String value = GameState2.readString(input);
                    GameState.current.widget.setText(value);
                    return;
                }

                case 90: {
                    // Reads and drops three strings per entry.
                    int count = input.read();
                    for (int i = 0; i < count; i++) {
                        for (int j = 0; j < 3; j++) {
                            GameState2.readString(input);
                        }
                    }
                    return;
                }

                case 91:
                case 99: {
                    // Both commands rebuild nameList from the strings read.
                    GameState2.nameList.removeAllElements();
                    int count = input.read();
                    for (int i = 0; i < count; i++) {
                        String name = GameState2.readString(input);
                        GameState2.nameList.addElement(name);
                    }
                    return;
                }

                case 92: {
                    // Shop items: each Item parses itself after its kind byte, and the count is
                    // fixed at 1.
                    GameState2.shopItems.removeAllElements();
                    int count = input.read();
                    for (int i = 0; i < count; i++) {
                        Envelope data = new Envelope();
                        data.count = 1;
                        data.payload = new Item();
                        byte kind = input.readByte();
                        data.payload.readFrom(kind, input);
                        GameState2.shopItems.addElement(data);
                    }
                    return;
                }

                case 94: {
                    // Items left after the 25 sent go out in a further request 94.
                    if (PetCard.pendingItems.size() > 0) {
                        GameState2.postEventAlt(null, 94);
                    }
                    return;
                }

                case 95: {
                    // Goods list: the amount byte becomes the count and the int value is stored in
                    // stackCount.
                    GameState2.shopGoods.removeAllElements();
                    int count = input.read();
                    int i = 0;
                    while (i < count) {
                        int id = input.readInt();
                        String name = GameState2.readString(input);
                        short icon = input.readShort();
                        byte amount = input.readByte();
                        int value = input.readInt();
                        Envelope data = new Envelope();
                        data.count = amount;
                        data.payload = new Item();
                        data.payload.itemId = id;
                        data.payload.name = name;
                        data.payload.icon = icon;
                        data.payload.stackCount = value;
                        GameState2.shopGoods.addElement(data);
                        ++i;
                    }
                    return;
                }

                case 97: {
                    // String attribute by kind: 1 spouse, 3 master, 4 subtitle, 6 guild, 7 login
                    // name and 8 password, which is also copied to the input and saved; kinds 2, 5
                    // and others are read and ignored.
                    byte kind = input.readByte();
                    String value = GameState2.readString(input);
                    if (kind == 1) {
                        Role.spouseName = value;
                    } else if (kind == 2) {
                        return;
                    } else if (kind == 3) {
                        Role.masterName = value;
                    } else if (kind == 4) {
                        GameState2.localRole.subtitle = value;
                    } else if (kind == 5) {
                        return;
                    } else if (kind == 6) {
                        GameState2.localRole.guildName = value;
                    } else if (kind == 7) {
                        Role.loginName = value;
                    } else if (kind == 8) {
                        Role.loginPassword = value;
                        GameState.passwordInput = value;
                        GameState2.saveRecord(1);
                    }
                    return;
                }

                case 98: {
                    // Int attribute selected by kind; kinds 1 and 8 are read and ignored.
                    byte kind = input.readByte();
                    int value = input.readInt();
                    if (kind == 1) {
                        return;
                    } else if (kind == 2) {
                        Role.honour = value;
                    } else if (kind == 3) {
                        Role.guildContribution = value;
                    } else if (kind == 4) {
                        // A rank of 0 also zeroes action points, construction and contribution.
                        Role.guildHonourRank = value;
                        if (Role.guildHonourRank == 0) {
                            Role.guildActionPoints = 0;
                            Role.guildConstruction = 0;
                            Role.guildContribution = 0;
                        }
                    } else if (kind == 5) {
                        Role.guildConstruction = value;
                    } else if (kind == 6) {
                        Role.guildActionPoints = value;
                    } else if (kind == 7) {
                        Role.tradableGold = value;
                    } else if (kind == 12) {
                        // Kind 12 resets the cooldowns of all skills and of the battle pet's
                        // skills, and copies slot 1 of each shared cooldown into slot 0.
                        if (GameState2.battleView.f_pet != null) {
                            Resources.resetAllCooldowns(GameState2.battleView.f_pet.attachments);
                        }
                        Resources.resetAllCooldowns(GameState2.skillList);
                        Resources.sharedCooldown[0] = Resources.sharedCooldown[1];
                        Resources.petSharedCooldown[0] = Resources.petSharedCooldown[1];
                    } else if (kind == 11) {
                        Role.morality = value;
                    } else if (kind == 13) {
                        Role.boundGold = value;
                    } else if (kind == 15) {
                        Role.money = value;
                    } else if (kind == 16) {
                        Role.experience = value;
                    } else if (kind == 17) {
                        Role.experienceNeeded = value;
                    } else if (kind == 18) {
                        // Kind 18 also posts a new-mail line to the message bar.
                        Role.newMailCount = value;
                        GameState2.messageBar.addLine("您有新快递请查收！", 16711680);
                    } else if (kind == 19) {
                        GameDraw.bagSlots = value;
                    } else if (kind == 20) {
                        GameDraw.bankSlots = value;
                    } else if (kind == 21) {
                        Role.localPlayerState.progress = (byte) value;
                    } else if (kind == 22) {
                        Role.guildPost = (byte) value;
                    } else if (kind == 23) {
                        GameState2.localRole.deedPoints = (short) value;
                    } else if (kind == 24) {
                        Role.localPlayerState.flagCount = (byte) value;
                    } else if (kind == 25) {
                        Actors.decodeSpriteData(Role.localPlayerState, value);
                    } else if (kind == 26) {
                        Item.counter = value;
                    } else {
                        // the remaining kinds apply to the active pet
                        Item pet = new Item();
                        // Looks up the active pet in the warehouse by id; if none matches, the
                        // change goes to a temporary Item that is not stored. Kind 9 sets max hp,
                        // kind 10 current exp, and other kinds do nothing.
                        pet.itemId = Role.activePetId;
                        int index;
                        if ((index = Item.warehouse.indexOf(pet)) != -1) {
                            pet = ((Envelope) Item.warehouse.elementAt(index)).payload;
                        }
                        if (kind == 8) {
                            return;
                        }
                        if (kind == 9) {
                            pet.maxHp = value;
                        } else if (kind == 10) {
                            pet.currentExp = value;
                        }
                    }
                    return;
                }

                case 100: {
                    // State 0 clears done, 4 sets BattleView.f_renew, and 1 to 3 set done and
                    // campIndex 0 to 2; other values change nothing.
                    byte state = input.readByte();
                    if (state == 0) {
                        Role.localPlayerState.done = false;
                    } else if (state == 4) {
                        BattleView.f_renew = true;
                    } else if ((state >= 1) && (state <= 3)) {
                        Role.localPlayerState.done = true;
                        Role.localPlayerState.campIndex = (byte) (state - 1);
                    }
                    return;
                }

                case 101: {
                    // Kinds 1 and -1 also keep the first string as pendingUrl, kinds 2 and 4 of
                    // either sign store only the body and target, and any other kind reads and
                    // drops two strings.
                    byte kind = input.readByte();
                    String prompt;
                    if (abs(kind) == 1) {
                        GameState2.smsPending = false;
                        GameState2.pendingUrl = GameState2.readString(input);
                        GameState2.lastRequestBody = GameState2.pendingUrl;
                        GameState2.statusText = GameState2.readString(input);
                        prompt = new StringBuffer().append("发送短信").append(GameState2.lastRequestBody).append("到").append(GameState2.statusText).append("消费2元话费(不含短信费),按确定自动发送短信,手机询问是否发送文字信息请选择同意!").toString();
                    } else {
                        if ((abs(kind) != 2) && (abs(kind) != 4)) {
                            GameState2.readString(input);
                            GameState2.readString(input);
                            return;
                        }
                        GameState2.smsPending = false;
                        GameState2.lastRequestBody = GameState2.readString(input);
                        GameState2.statusText = GameState2.readString(input);
                        prompt = new StringBuffer().append("发送短信").append(GameState2.lastRequestBody).append("到").append(GameState2.statusText).append("消费2元话费(不含短信费),按确定自动发送短信,手机询问是否发送文字信息请选择同意!").toString();
                    }
                    // The prompt naming the body and target is shown as dialog 105 only for
                    // negative kinds.
                    if (kind < 0) {
                        GameState2.addDialog(105, -1, prompt, 1);
                    }
                    return;
                }

                case 104: {
                    // Monster list of the map: per kind a name, a tile index and positions;
                    // maxLevel grows to the largest numeric level in parentheses, so "Wolf(12)"
                    // gives 12.
                    GameState2.mapView.monsters.removeAllElements();
                    int count = input.read();
                    CityData.names = new String[count];
                    CityData.kindTiles = new byte[count * 2];
                    int i = 0;
                    while (i < count) {
                        CityData.names[i] = GameState2.readString(input);
                        int open = CityData.names[i].indexOf("(");
                        int close = CityData.names[i].indexOf(")");
                        if ((open > -1) && (close > -1)) {
                            String level = CityData.names[i].substring(open + 1, close);
                            if (GameDraw.isNumeric(level)) {
                                int value = Integer.parseInt(level);
                                if (GameState2.mapView.maxLevel < value) {
                                    GameState2.mapView.maxLevel = (byte) value;
                                }
                            } else {
                                System.out.println("manage monst level is not num");
                            }
                        }
                        short tileIndex = input.readShort();
                        short len = input.readShort();
                        int k = 0;
                        while (k < len) {
                            CityData item = new CityData();
                            item.tileIndex = tileIndex;
                            item.id = input.readShort();
                            item.col = input.readByte();
                            item.row = input.readByte();
                            item.setup(GameState2.mapView);
                            // Entries equal to existing ones keep the existing object and are
                            // unflagged; new ones are added.
                            int idx = GameState2.mapView.monsters.indexOf(item);
                            if (idx == -1) {
                                GameState2.mapView.monsters.addElement(item);
                            } else {
                                item = (CityData) GameState2.mapView.monsters.elementAt(idx);
                                item.flagged = false;
                            }
                            // The middle entry of each kind gives its marker tile: entry 2 for
                            // both len 5 and len 4.
                            if (k == (len / 2)) {
                                CityData.kindTiles[i * 2] = item.col;
                                CityData.kindTiles[(i * 2) + 1] = item.row;
                            }
                            ++k;
                        }
                        ++i;
                    }
                    return;
                }

                case 107: {
                    // The single string of this reply is read and dropped.
                    GameState2.readString(input);
                    return;
                }

                case 110: {
                    // Mail list: each entry is Object[]{sender, Byte flag, subject, body, time}.
                    GameState2.mailList.removeAllElements();
                    byte count = input.readByte();
                    int i = 0;
                    while (i < count) {
                        String sender = GameState2.readString(input);
                        byte flag = input.readByte();
                        String subject = GameState2.readString(input);
                        String body = GameState2.readString(input);
                        String time = GameState2.readString(input);
                        GameState2.mailList.addElement(new Object[]{sender, new Byte(flag), subject, body, time});
                        ++i;
                    }
                    return;
                }

                case 111: {
                    // Reads the header and the password; when no last server name is stored, the
                    // first entry of serverList becomes lastLogin before record 1 is saved.
                    input.readFully(Protocol.header, 0, 8);
                    Role.loginPassword = GameState2.readString(input);
                    if (GameState2.lastLogin[0].length() == 0) {
                        GameState2.lastLogin = (String[]) GameState2.serverList.elementAt(0);
                    }
                    GameState2.saveRecord(1);
                    return;
                }

                case 112: {
                    // When the request's second value is 2, the role entry whose first int matches
                    // the request's first value is removed from inventoryList.
                    int[] request = (int[]) this.pendingPayload;
                    if (request[1] == 2) {
                        for (int i = 0; i < GameState2.inventoryList.size(); i++) {
                            Object[] entry = (Object[]) GameState2.inventoryList.elementAt(i);
                            int[] props = (int[]) entry[1];
                            if (props[0] == request[0]) {
                                GameState2.inventoryList.removeElementAt(i);
                                break;
                            }
                        }
                    }
                    return;
                }

                case 114: {
                    // Orders with a positive state go to marketOrders and the rest to ownOrders,
                    // each as int[]{id, state, gainA, gainB}.
                    GameState2.marketOrders.removeAllElements();
                    GameState2.ownOrders.removeAllElements();
                    int count = input.read();
                    int i = 0;
                    while (i < count) {
                        int id = input.readInt();
                        byte state = input.readByte();
                        int gainA = input.readInt();
                        int gainB = input.readInt();
                        if (state > 0) {
                            GameState2.marketOrders.addElement(new int[]{id, state, gainA, gainB});
                        } else {
                            GameState2.ownOrders.addElement(new int[]{id, state, gainA, gainB});
                        }
                        ++i;
                    }
                    return;
                }

                case 116: {
                    // Tabs are stored as Object[]{name, Byte code}; a screen whose action is 20
                    // gets touchState reset.
                    GameState2.tabList.removeAllElements();
                    int count = input.read();
                    for (int i = 0; i < count; i++) {
                        byte typeCode = input.readByte();
                        String typeName = GameState2.readString(input);
                        GameState2.tabList.addElement(new Object[]{typeName, new Byte(typeCode)});
                    }
                    if (GameState.current.action == 20) {
                        GameState.current.touchState = 0;
                    }
                    return;
                }

                case 123: {
                    // The recharge list: a way's name, then its id and amounts ("10|30|50?") for
                    // screen 164, or no amounts: an activation code (281).
                    GameState2.entries.removeAllElements();
                    int count = input.read();
                    for (int i = 0; i < count; i++) {
                        String name = GameState2.readString(input);
                        GameState2.entries.addElement(new Object[]{name, new Object[]{new Integer(input.readInt()), GameState2.readString(input)}});
                    }
                    return;
                }

                case 118: {
                    // Reads an int, then the delay int, then the text.
                    int first = input.readInt();
                    int second = input.readInt();
                    GameState2.addDialogWithDelay(command, first, GameState2.readString(input), 2, second);
                    return;
                }

                case 120: {
                    // Pet state change: state 6 removes the pet, state 3 makes it the active pet
                    // and loads its sprite, and every other state updates state and name.
                    int petId = input.readInt();
                    byte state = input.readByte();
                    String name = GameState2.readString(input);
                    int i = 0;
                    while (i < Item.warehouse.size()) {
                        Envelope entry = (Envelope) Item.warehouse.elementAt(i);
                        if (petId != entry.payload.itemId) {
                            i++;
                            continue;
                        }
                        if (state == 6) {
                            Item.warehouse.removeElementAt(i);
                        } else {
                            if (state == 3) {
                                Role.activePetId = petId;
                                GameState2.localRole.petSprite = entry.payload.icon;
                                if (entry.payload.icon > 0) {
                                    ResourceData.ensureLoaded(entry.payload.icon % 100);
                                }
                            }
                            entry.payload.state = state;
                            entry.payload.name = name;
                        }
                        break;
                    }
                    // When no warehouse pet remains in state 3, the active pet id and the role's
                    // pet sprite become -1.
                    boolean noneActive = true;
                    for (int j = 0; j < Item.warehouse.size(); j++) {
                        if (((Envelope) Item.warehouse.elementAt(j)).payload.state == 3) {
                            noneActive = false;
                            break;
                        }
                    }
                    if (noneActive) {
                        Role.activePetId = -1;
                        GameState2.localRole.petSprite = -1;
                    }
                    // Screen action 40 resets its own and its grandparent's touchState, while
                    // action 43 resets only its own.
                    if (GameState.current.action == 40) {
                        GameState.current.touchState = 0;
                        GameState.current.parent.parent.touchState = 2;
                        return;
                    }
                    if (GameState.current.action == 43) {
                        GameState.current.touchState = 0;
                    }
                    return;
                }

                case 121: {
                    // Full pet record: an existing warehouse pet is updated in place, and a new
                    // one is built and added as type 23 unless its state is 5.
                    int petId = input.readInt();
                    Item pet = new Item();
                    pet.itemId = petId;
                    int index;
                    if ((index = Item.warehouse.indexOf(pet)) > -1) {
                        pet = ((Envelope) Item.warehouse.elementAt(index)).payload;
                    }
                    pet.icon = input.readShort();
                    pet.name = GameState2.readString(input);
                    pet.petLevel = input.readByte();
                    pet.male = input.readBoolean();
                    pet.magicAttack = input.readBoolean();
                    pet.rebirths = input.readByte();
                    pet.currentHp = input.readInt();
                    pet.maxHp = input.readInt();
                    pet.currentExp = input.readInt();
                    pet.maxExp = input.readInt();
                    byte state = input.readByte();
                    pet.flag = input.readByte();
                    // Each of the three slot ids is passed to Item.getById.
                    for (int i = 0; i < 3; i++) {
                        pet.petSlots[i] = input.readInt();
                        Item.getById(pet.petSlots[i]);
                    }
                    if (index != -1) {
                        if (state == 5) {
                            Item.warehouse.removeElement(pet);
                        }
                    } else if (state != 5) {
                        Envelope entry = new Envelope();
                        entry.payload = pet;
                        entry.count = 1;
                        pet.type = 23;
                        Item.warehouse.addElement(entry);
                    }
                    // Compares the previous state before it is overwritten: leaving state 3 resets
                    // the pet sprite to -1 and the active pet id to 0.
                    if (pet.state == 3 && state != 3) {
                        GameState2.localRole.petSprite = -1;
                        Role.activePetId = 0;
                    }
                    pet.state = state;
                    if (state == 3) {
                        GameState2.localRole.petSprite = pet.icon;
                        Role.activePetId = petId;
                        if (pet.icon > 0) {
                            ResourceData.ensureLoaded(pet.icon % 100);
                        }
                    }
                    // Only screen actions 40 and 43 are refreshed, the same way as in reply 120.
                    if (GameState.current.action != 40 && GameState.current.action != 43) {
                        return;
                    }
                    GameState.current.touchState = 0;
                    GameState.current.parent.parent.touchState = 2;
                    return;
                }

                case 122: {
                    // Choices are stored as Object[]{display, Integer key}, and screen 11 is
                    // pushed when at least one arrived.
                    GameState2.choiceList.removeAllElements();
                    int total = input.read();
                    int idx = 0;
                    while (idx < total) {
                        int key = input.readInt();
                        String display = GameState2.readString(input);
                        GameState2.choiceList.addElement(new Object[]{display, new Integer(key)});
                        ++idx;
                    }
                    if (total > 0) {
                        GameState.push(null, 11);
                    }
                    return;
                }

                case 125: {
                    // Enemies list rebuilt from id, name and status byte.
                    int count = input.read();
                    GameState2.enemies.removeAllElements();
                    int i = 0;
                    while (i < count) {
                        ListEntry entry = new ListEntry(input.readInt());
                        entry.name = GameState2.readString(input);
                        entry.nameKnown = input.readByte();
                        GameState2.enemies.addElement(entry);
                        ++i;
                    }
                    return;
                }

                case 127: {
                    // Reads the header, then stores the account and password from the request 127
                    // payload as inputs and saves record 1.
                    input.readFully(Protocol.header, 0, 8);
                    String[] values = (String[]) this.pendingPayload;
                    GameState.accountInput = values[0];
                    GameState.passwordInput = values[1];
                    GameState2.saveRecord(1);
                    return;
                }

                case 128:
                case 157: {
                    // A failure pops the current screen, with a message only for 128, and leaves
                    // rewardList as it was; break still runs the finally block.
                    boolean ok = input.readBoolean();
                    if (!ok) {
                        if (command == 128) {
                            GameState2.addDialog(-1, 1, "你还没有达到领取条件！", -1);
                        }
                        GameState.pop();
                        break;
                    }
                    // Rewards are stored as int[]{id, kind, amount}; a screen whose action is 178
                    // gets touchState 2.
                    GameState2.rewardList.removeAllElements();
                    int count = input.read();
                    int index = 0;
                    while (index < count) {
                        int id = input.readInt();
                        byte kind = input.readByte();
                        short amount = input.readShort();
                        GameState2.rewardList.addElement(new int[]{id, kind, amount});
                        ++index;
                    }
                    if (GameState.current.action == 178) {
                        GameState.current.touchState = 2;
                    }
                    return;
                }

                case 131: {
                    // Chat history for panel 5; a positive next page offset is forced to 0.
                    GameDraw.chatPanels[5].reset();
                    GameState2.prevPage = input.readInt();
                    GameState2.nextPage = input.readInt();
                    if (GameState2.nextPage > 0) {
                        GameState2.nextPage = 0;
                    }
                    int limit = input.read();
                    int i = 0;
                    while (i < limit) {
                        int roleId = input.readInt();
                        // the sender name carries a 12 character time suffix
                        String raw = GameState2.readString(input);
                        // For a 20-character name field, characters 8 to 18 give the time and 0 to
                        // 7 the name, and the last character is dropped.
                        String timeRaw = raw.substring(raw.length() - 12, raw.length() - 1);
                        String nameRaw = raw.substring(0, raw.length() - 12);
                        String text = GameState2.readString(input);
                        String composed = "<角色" + nameRaw + "," + roleId + ">" + timeRaw + ":" + text;
                        GameDraw.appendChatMessage(composed, 15142352, 5);
                        ++i;
                    }
                    return;
                }

                case 133: {
                    // Question list: each Gift is built from id and title, with its text read
                    // after.
                    PetCard.questions.removeAllElements();
                    int count = input.read();
                    for (int i = 0; i < count; i++) {
                        int id = input.readInt();
                        String title = GameState2.readString(input);
                        Gift gift = new Gift(id, title);
                        gift.text = GameState2.readString(input);
                        PetCard.questions.addElement(gift);
                    }
                    return;
                }

                case 134: {
                    // Quiz question: the short becomes questionNumber and the int the Gift id.
                    short icon = input.readShort();
                    int code = input.readInt();
                    Gift gift = new Gift(code, "智力问答");
                    gift.text = GameState2.readString(input);
                    gift.answerCount = input.readByte();
                    gift.questionNumber = icon;
                    int search = 0;
                    String body = gift.text;
                    boolean missing = false;
                    // turn each "n " answer marker into a selectable link
                    for (int j = 1; j <= gift.answerCount; ++j) {
                        String marker = j + " ";
                        // The search resumes at the previous hit, so markers are matched in order:
                        // "Q 1 a 2 b" with two answers becomes "Q <确定1 >a <确定2 >b".
                        if ((search = body.indexOf(marker, search)) <= -1) {
                            missing = true;
                            break;
                        }
                        String part1 = body.substring(0, search);
                        String part2 = body.substring(search + 2, body.length());
                        body = part1 + "<确定" + marker + ">" + part2;
                    }
                    // If any marker is missing, the text stays as sent and a line with one link
                    // per answer is appended.
                    if (missing) {
                        gift.text = gift.text + "\r\n选择答案：";
                        for (int j = 1; j <= gift.answerCount; j++) {
                            gift.text = gift.text + "<确定" + j + " >  ";
                        }
                    } else {
                        gift.text = body;
                    }
                    Item.flushPending();
                    // Pops screens until the top one has action 224 or 14; an open quiz screen
                    // only receives the new gift through lockObject, otherwise a new quiz screen
                    // is pushed.
                    while ((GameState.current.action != 224) && (GameState.current.action != 14)) {
                        GameState.pop();
                    }
                    if (GameState.current.action != 224) {
                        GameState.push(gift, 224);
                        return;
                    }
                    GameState.lockObject = gift;
                    return;
                }

                case 139: {
                    // Pet skill list: entries are read even when the pet is unknown so the stream
                    // stays aligned, and a leading boolean per entry is dropped.
                    Item pet = Item.findInWarehouse(input.readInt());
                    if (pet != null) {
                        pet.attachments.removeAllElements();
                    }
                    int count = input.read();
                    int i = 0;
                    while (i < count) {
                        UnitInfo unit = new UnitInfo();
                        input.readBoolean();
                        unit.readFrom(command, input);
                        if (pet != null) {
                            pet.attachments.addElement(unit);
                        }
                        ++i;
                    }
                    if (pet != null) {
                        // Skills are indexed in props under keys 1 to n, as reply 44 does for
                        // warehouse pets.
                        int idx = 0;
                        while (idx < pet.attachments.size()) {
                            pet.props.put(new Integer(idx + 1), pet.attachments.elementAt(idx));
                            ++idx;
                        }
                    }
                    GameState.current.touchState = 0;
                    return;
                }

                case 141: {
                    // Selected pet skills by type; each type the pet knows is stored in extraProps
                    // under its position 1 to n, so a skipped type leaves a gap in the keys.
                    Item pet = Item.findInWarehouse(input.readInt());
                    if (pet != null) {
                        int count = input.read();
                        int i = 0;
                        while (i < count) {
                            byte type = input.readByte();
                            UnitInfo reference = new UnitInfo();
                            reference.typeId = type;
                            if (pet.attachments.indexOf(reference) > -1) {
                                pet.extraProps.put(new Integer(i + 1), reference);
                            }
                            ++i;
                        }
                    }
                    // A screen whose action is 52 gets touchState reset.
                    if (GameState.current.action == 52) {
                        GameState.current.touchState = 0;
                    }
                    return;
                }

                case 146: {
                    // Rank entries parse themselves under this command.
                    GameState2.rankEntries.removeAllElements();
                    int count = input.read();
                    for (int i = 0; i < count; i++) {
                        UnitRecord entry = new UnitRecord();
                        entry.readFrom(command, input);
                        GameState2.rankEntries.addElement(entry);
                    }
                    return;
                }

                case 147: {
                    // Regions are stored as Object[]{byte[]{first, second}, Boolean}.
                    GameState2.regionList.removeAllElements();
                    int count = input.read();
                    for (int i = 0; i < count; i++) {
                        byte first = input.readByte();
                        byte second = input.readByte();
                        boolean flag = input.readBoolean();
                        GameState2.regionList.addElement(new Object[]{new byte[]{first, second}, new Boolean(flag)});
                    }
                    return;
                }

                case 148: {
                    // The token and its time are read before record 20 is saved.
                    token = GameState2.readString(input);
                    tokenTime = input.readLong();
                    GameState2.saveRecord(20);
                    return;
                }

                case 149: {
                    code = GameState2.readString(input);
                    GameState2.saveRecord(20);
                    codeTime = input.readLong();
                    return;
                }

                case 150: {
                    // Server list: each row has as many strings as lastLogin has columns, and a
                    // row whose first column equals the stored one replaces lastLogin.
                    boolean matched = false;
                    int count = input.read();
                    GameState2.serverList.removeAllElements();
                    int i = 0;
                    while (i < count) {
                        int length = GameState2.lastLogin.length;
                        String[] row = new String[length];
                        int j = 0;
                        while (j < length) {
                            row[j] = GameState2.readString(input);
                            ++j;
                        }
                        if ((null != GameState2.lastLogin[0]) && GameState2.lastLogin[0].equals(row[0])) {
                            GameState2.lastLogin = row;
                            matched = true;
                        }
                        GameState2.serverList.addElement(row);
                        ++i;
                    }
                    // The trailing host name sets the third entry of serverUrls.
                    String host = GameState2.readString(input);
                    GameState2.serverUrls[2] = "http://" + host + "/center/GameComm";
                    // Without a match the stored server name is cleared before record 5 is saved.
                    if (!matched) {
                        GameState2.lastLogin[0] = "";
                    }
                    GameState2.saveRecord(5);
                    // Screen actions 7 and 1 get touchState reset.
                    if ((null != GameState.current) && ((GameState.current.action == 7) || (GameState.current.action == 1))) {
                        GameState.current.touchState = 0;
                    }
                    return;
                }

                case 152: {
                    // Linked skill chains: each entry has a kind, an unused int, a slot and a
                    // "|"-separated id list; only kind 0 is applied.
                    int count = input.read();
                    for (int i = 0; i < count; i++) {
                        byte kind = input.readByte();
                        input.readInt();
                        byte slot = input.readByte();
                        String list = GameState2.readString(input);
                        Vector parts = new Vector();
                        int start = 0;
                        int separator = list.indexOf("|");
                        // Only ids followed by a separator are taken, and a leading separator
                        // stops the scan: "3|7|" yields 3 and 7, while "3|7" yields only 3.
                        while (separator > 0) {
                            parts.addElement(list.substring(start, separator));
                            start = separator + 1;
                            separator = list.indexOf("|", start);
                        }
                        if (kind == 0) {
                            // Every id found in skillList is stored under the same slot, so the
                            // last one found remains.
                            for (int j = 0; j < parts.size(); j++) {
                                byte skillId = (byte) Integer.parseInt((String) parts.elementAt(j));
                                UnitInfo probe = new UnitInfo();
                                probe.typeId = skillId;
                                int index;
                                if ((index = GameState2.skillList.indexOf(probe)) > -1) {
                                    UnitInfo skill = (UnitInfo) GameState2.skillList.elementAt(index);
                                    GameState2.linkedTable.put(new Integer(slot), skill);
                                }
                            }
                        }
                    }
                    return;
                }

                case 153: {
                    // Releases each map NPC whose kind has an absolute value from 1 to 4.
                    int size = GameState2.mapView.npcs.size();
                    for (int i = 0; i < size; i++) {
                        PetCard npc = (PetCard) GameState2.mapView.npcs.elementAt(i);
                        if (GameDraw.absolute(npc.kind) >= 1 && GameDraw.absolute(npc.kind) <= 4) {
                            npc.release(false);
                        }
                    }
                    return;
                }

                case 158: {
                    // Rank list stored as Object[]{Integer level, name}.
                    GameState2.rankList.removeAllElements();
                    int count = input.read();
                    int i = 0;
                    while (i < count) {
                        int level = input.readInt();
                        String name = GameState2.readString(input);
                        GameState2.rankList.addElement(new Object[]{new Integer(level), name});
                        ++i;
                    }
                    return;
                }

                case 167: {
                    // Marks each listed NPC as selected; ids without an NPC are only logged.
                    int count = input.read();
                    int index = 0;
                    while (index < count) {
                        PetCard npc = GameMap.findNpcById(input.readShort());
                        if (npc != null) {
                            npc.selected = true;
                        } else {
                            System.out.println("npc=null");
                        }
                        ++index;
                    }
                    return;
                }

                case 168: {
                    PetCard npc = GameMap.findNpcById(input.readShort());
                    if (npc != null) {
                        npc.selected = true;
                    }
                    return;
                }

                case 169: {
                    PetCard npc = GameMap.findNpcById(input.readShort());
                    if (npc != null) {
                        npc.selected = false;
                    }
                    return;
                }

                case 170: {
                    // Detailed pet view: handled only on screens 40 and 41 and only when the
                    // locked object is the pet with this id; otherwise the remaining fields are
                    // not read.
                    if (GameState.current.action != 40 && GameState.current.action != 41) {
                        return;
                    }
                    int id = input.readInt();
                    Item pet = (Item) GameState.lockObject;
                    if ((null != pet) && (pet.itemId == id)) {
                        pet.icon = input.readShort();
                        pet.name = GameState2.readString(input);
                        pet.petLevel = input.readByte();
                        pet.male = input.readBoolean();
                        pet.magicAttack = input.readBoolean();
                        pet.rebirths = input.readByte();
                        pet.currentHp = input.readInt();
                        pet.maxHp = input.readInt();
                        pet.currentExp = input.readInt();
                        pet.maxExp = input.readInt();
                        pet.state = input.readByte();
                        pet.flag = input.readByte();
                        pet.rank = input.readByte();
                        pet.loyalty = input.readByte();
                        pet.grade = input.readByte();
                        pet.lifespan = input.readShort();
                        pet.physAtk = input.readShort();
                        pet.physDef = input.readShort();
                        pet.magAtk = input.readShort();
                        pet.magDef = input.readShort();
                        pet.crit = input.readShort();
                        pet.dodge = input.readShort();
                        pet.strengthPoints = input.readShort();
                        pet.intellectPoints = input.readShort();
                        pet.constitutionPoints = input.readShort();
                        pet.spiritPoints = input.readShort();
                        pet.agilityPoints = input.readShort();
                        pet.strengthLevel = input.readByte();
                        pet.intellectLevel = input.readByte();
                        pet.constitutionLevel = input.readByte();
                        pet.spiritLevel = input.readByte();
                        pet.agilityLevel = input.readByte();
                        // One byte between the agility level and the elements is read and dropped.
                        input.readByte();
                        pet.fireElement = input.readShort();
                        pet.earthElement = input.readShort();
                        pet.windElement = input.readShort();
                        pet.waterElement = input.readShort();
                        pet.thunderElement = input.readShort();
                        pet.lightElement = input.readShort();
                        pet.darkElement = input.readShort();
                        pet.spiritElement = input.readShort();
                        pet.fireProgress = input.readByte();
                        pet.earthProgress = input.readByte();
                        pet.windProgress = input.readByte();
                        pet.waterProgress = input.readByte();
                        pet.thunderProgress = input.readByte();
                        pet.lightProgress = input.readByte();
                        pet.darkProgress = input.readByte();
                        pet.spiritProgress = input.readByte();
                        int idx = 0;
                        while (idx < 3) {
                            pet.petSlots[idx] = input.readInt();
                            // Non-zero slot ids are passed to Item.getById.
                            if (pet.petSlots[idx] != 0) {
                                Item.getById(pet.petSlots[idx]);
                            }
                            ++idx;
                        }
                        GameState.current.touchState = 0;
                    }
                    return;
                }

                case 172: {
                    // Each record reads its own type byte first and is appended to the shared
                    // queue.
                    int count = input.read();
                    int i = 0;
                    while (i < count) {
                        SaveRecord record = new SaveRecord();
                        record.readFrom(input.read(), input);
                        SaveRecord.sharedQueue.addElement(record);
                        ++i;
                    }
                    return;
                }

                case 173: {
                    // Shared list paging: previous and next offsets, then records of code and
                    // name.
                    SaveRecord.sharedList.removeAllElements();
                    GameState2.prevPage = input.readInt();
                    GameState2.nextPage = input.readInt();
                    int count = input.read();
                    for (int i = 0; i < count; i++) {
                        SaveRecord record = new SaveRecord();
                        record.code = input.readInt();
                        record.name = GameState2.readString(input);
                        SaveRecord.sharedList.addElement(record);
                    }
                    GameState.current.touchState = 0;
                    return;
                }

                case 177: {
                    // Another player's pets are built as Envelopes in itemList; an empty list
                    // closes the screen and shows a message.
                    GameState2.itemList.removeAllElements();
                    int count = input.read();
                    int i = 0;
                    while (i < count) {
                        Envelope data = new Envelope();
                        int id = input.readInt();
                        Item pet = new Item();
                        pet.itemId = id;
                        pet.icon = input.readShort();
                        pet.name = GameState2.readString(input);
                        pet.petLevel = input.readByte();
                        pet.male = input.readBoolean();
                        pet.magicAttack = input.readBoolean();
                        pet.rebirths = input.readByte();
                        pet.currentHp = input.readInt();
                        pet.maxHp = input.readInt();
                        pet.currentExp = input.readInt();
                        pet.maxExp = input.readInt();
                        pet.state = input.readByte();
                        pet.flag = input.readByte();
                        int idx = 0;
                        while (idx < 3) {
                            pet.petSlots[idx] = input.readInt();
                            ++idx;
                        }
                        data.payload = pet;
                        GameState2.itemList.addElement(data);
                        ++i;
                    }
                    GameState.current.touchState = 2;
                    if (count == 0) {
                        GameState.pop();
                        GameState2.addDialog(-1, 1, "对方没有使用宠物！", -1);
                    }
                    return;
                }

                case 179: {
                    short length;
                    // Captcha image bytes are kept in captchaData with a prompt line; a length of
                    // 0 or less changes nothing.
                    if ((length = input.readShort()) > 0) {
                        GameState2.captchaData = new byte[length];
                        input.readFully(GameState2.captchaData, 0, GameState2.captchaData.length);
                        GameState2.messageBar.addLine("\u8bf7\u6309#\u952e\u8fdb\u5165\u9632\u5916\u6302\u754c\u9762\u8f93\u5165\u9a8c\u8bc1\u7801\uff01\uff01",
                                16711680);
                    }
                    return;
                }

                case 182: {
                    // Guild details and ally data; a rank of 0 zeroes action points, construction
                    // and contribution.
                    GameState2.localRole.guildName = GameState2.readString(input);
                    Role.guildContribution = input.readInt();
                    Role.guildPost = input.readByte();
                    Role.guildHonourRank = input.readByte();
                    Role.guildLevel = input.readByte();
                    Role.guildConstruction = input.readInt();
                    Role.guildActionPoints = input.readInt();
                    Role.guildWarScore = input.readInt();
                    Role.allyGuildName = GameState2.readString(input);
                    Role.allyGuildLevel = input.readByte();
                    Role.allyGuildFriendship = input.readInt();
                    if (Role.guildHonourRank == 0) {
                        Role.guildActionPoints = 0;
                        Role.guildConstruction = 0;
                        Role.guildContribution = 0;
                    }
                    return;
                }

                case 184: {
                    GameState.infoText = GameState2.readString(input);
                    return;
                }

                case 185: {
                    // Repositions the player on the current map after clearing the path, session
                    // id and current target.
                    spawnRow = input.readByte();
                    spawnCol = input.readByte();
                    try {
                        Role.localPlayerState.path.removeAllElements();
                        Role.sessionId = 0;
                        if (Role.localPlayerState.target != null) {
                            Role.localPlayerState.target.targeted = false;
                            Role.localPlayerState.target = null;
                        }
                        if (PathFinder.isWalkable(spawnRow, spawnCol)) {
                            Actors.setTilePosition(Role.localPlayerState, spawnRow, spawnCol, Role.localPlayerState.savedFacing, GameState2.mapView);
                            Actors.aimX = Actors.targetX = Actors.lastTargetX = Role.localPlayerState.pixelX;
                            Actors.aimY = Actors.targetY = Actors.lastTargetY = Role.localPlayerState.pixelY;
                        } else {
                            // On a blocked tile the fallback cell is used, and lastMapId records
                            // the map that cell leads to.
                            Actors.setTileIndex(Role.localPlayerState, GameState2.mapView.getCellId(-1), Role.localPlayerState.savedFacing, GameState2.mapView);
                            Actors.aimX = Actors.targetX = Actors.lastTargetX = Role.localPlayerState.pixelX;
                            Actors.aimY = Actors.targetY = Actors.lastTargetY = Role.localPlayerState.pixelY;
                            GameMap.lastMapId = GameState2.mapView.cellTargetMaps[GameState2.mapView.getCellId(-1)];
                        }
                        GameDraw.clampCameraToMap(Role.localPlayerState.pixelX, Role.localPlayerState.pixelY, GameState2.mapView);
                        // Last tile and any pending warp are cleared so the new position starts
                        // fresh.
                        GameMap.lastTileX = -1;
                        GameMap.lastTileY = -1;
                        GameMap.pendingWarp[0] = 0;
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                }

                case 186: {
                    // Resets the animation frame and step count of each listed NPC.
                    int count = input.read();
                    for (int i = 0; i < count; i++) {
                        PetCard npc;
                        if ((npc = GameMap.findNpcById(input.readShort())) != null) {
                            PlayerState sprite = npc.detailView;
                            npc.animFrame = 0;
                            sprite.stepCount = 0;
                        }
                    }
                    return;
                }

                case 187: {
                    // Resources: kind 1 is ResourceData parsed from its own bytes, whose
                    // referenced ids are collected into missing; kinds 0 and 2 are images for the
                    // SpriteRenderer and Actors caches; any other kind is decoded and dropped.
                    int count = input.read();
                    Vector missing = new Vector();
                    for (int i = 0; i < count; i++) {
                        short id = input.readShort();
                        byte kind = input.readByte();
                        short length;
                        if ((length = input.readShort()) > 0) {
                            byte[] data = new byte[length];
                            input.readFully(data, 0, data.length);
                            if (kind == 1) {
                                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                                DataInputStream dataInput = new DataInputStream(bytes);
                                ResourceData resource = new ResourceData();
                                resource.readFrom(dataInput);
                                ResourceData.collectIds(resource, missing, 0);
                                ResourceData.cacheSmall.put(new Integer(id), resource);
                            } else {
                                Image image = Image.createImage(data, 0, data.length);
                                if (kind == 0) {
                                    SpriteRenderer.smallImageCache.put(new Integer(id), image);
                                } else if (kind == 2) {
                                    Actors.imageCache.put(new Integer(id), image);
                                }
                            }
                        }
                    }
                    // Referenced ids that are still missing are requested through another 187.
                    if (!missing.isEmpty()) {
                        GameState2.postEvent(missing, 187);
                    }
                    return;
                }

                case 188: {
                    // Text and a pair of shorts are kept in GameDraw fields.
                    GameDraw.pendingText = GameState2.readString(input);
                    GameDraw.scratchPair[0] = input.readShort();
                    GameDraw.scratchPair[1] = input.readShort();
                    return;
                }

                case 189: {
                    // Pushes screen 278 with the string read.
                    GameState.push(GameState2.readString(input), 278);
                    return;
                }

                case 190: {
                    // Single sprite update; focus first goes to the local player when it is
                    // enabled.
                    try {
                        if (Role.localPlayerState.enabled) {
                            GameState2.focusRole = Role.localPlayerState;
                        }
                    } catch (Exception ex) {
                        GameState2.addDialog(-1, 1, "clear near error", -1);
                    }
                    byte tileRow = input.readByte();
                    byte tileCol = input.readByte();
                    short flags = input.readShort();
                    short sprite = input.readShort();
                    int id = input.readInt();
                    int look = input.readInt();
                    // A negative row or column skips the whole update, including the details
                    // request.
                    if (tileRow >= 0 && tileCol >= 0) {
                        try {
                            byte facing;
                            // Bit 0 of flags sets facing 3, else facing stays 0.
                            if ((facing = (byte) (flags & 1)) == 1) {
                                facing = 3;
                            }
                            // An unknown name queues the id for request 22 instead of creating a
                            // sprite.
                            if (Role.resolveOrCreate(id).displayName.equals("?")) {
                                GameState2.cacheTable.put(new Integer(id), null);
                            } else {
                                Object cached;
                                PlayerState actor;
                                if ((cached = Actors.spriteMap.get(new Integer(id))) == null) {
                                    actor = new PlayerState();
                                    Actors.initActor(actor, 0, id, 0);
                                    actor.escortSprite = sprite;
                                    actor.savedFacing = facing;
                                    // savedFacing 3 gives facing 4 and savedFacing 4 gives facing
                                    // 3.
                                    if (actor.savedFacing == 3) {
                                        actor.facing = 4;
                                    } else if (actor.savedFacing == 4) {
                                        actor.facing = 3;
                                    }
                                    Actors.resetMotion(actor);
                                    Actors.setTilePosition(actor, tileRow, tileCol, facing, GameState2.mapView);
                                    actor.homeRow = tileRow;
                                    actor.homeCol = tileCol;
                                    Actors.spriteMap.put(new Integer(actor.entityId), actor);
                                    actor.escortX = actor.petX = actor.pixelX;
                                    actor.escortY = actor.petY = actor.pixelY;
                                    if (actor.savedFacing >= 3) {
                                        actor.escortFacing = actor.petFacing = actor.facing;
                                    }
                                } else {
                                    actor = (PlayerState) cached;
                                    actor.path.removeAllElements();
                                    // A cached sprite not in the active list is fully reset and
                                    // placed; an active one is re-faced only when it has no
                                    // pending steps and is unlocked, or locked while enabled or
                                    // not selected.
                                    if (!Actors.actors.contains(actor)) {
                                        actor.escortSprite = sprite;
                                        actor.savedFacing = facing;
                                        if (actor.savedFacing == 3) {
                                            actor.facing = 4;
                                        } else if (actor.savedFacing == 4) {
                                            actor.facing = 3;
                                        }
                                        Actors.resetMotion(actor);
                                        Actors.setTilePosition(actor, tileRow, tileCol, facing, GameState2.mapView);
                                    } else if (actor.pending.isEmpty() && (!actor.locked || actor.locked && (actor.enabled || !actor.selected))) {
                                        actor.escortSprite = sprite;
                                        actor.savedFacing = facing;
                                        if (actor.savedFacing == 3) {
                                            actor.facing = 4;
                                        } else if (actor.savedFacing == 4) {
                                            actor.facing = 3;
                                        }
                                        Actors.resetMotion(actor);
                                    }
                                    // The home tile is updated for any cached sprite.
                                    actor.homeRow = tileRow;
                                    actor.homeCol = tileCol;
                                }
                                if (!Actors.actors.contains(actor)) {
                                    Actors.actors.addElement(actor);
                                }
                                // Flag bits: 1 done, 2 visible, 3 locked, 4 enabled, 5 selected, 6
                                // inBattle, 7 hasEscort, 8 and 9 tier; 0x215 gives facing 3,
                                // visible, enabled and tier 2.
                                actor.done = (flags & 2) == 2;
                                actor.visible = (flags & 4) == 4;
                                actor.locked = (flags & 8) == 8;
                                actor.enabled = (flags & 0x10) == 16;
                                actor.selected = (flags & 0x20) == 32;
                                actor.inBattle = (flags & 0x40) == 64;
                                actor.hasEscort = (flags & 0x80) == 128;
                                actor.tier = (byte) (flags >> 8 & 3);
                                // A locked and enabled sprite takes the focus.
                                if (actor.locked && actor.enabled) {
                                    GameState2.focusRole = actor;
                                }
                                // When done, sprite holds packed values instead: 1033 gives
                                // campIndex 0, progress 2 and flagCount 1.
                                if (actor.done) {
                                    actor.campIndex = (byte) ((sprite & 3) - 1);
                                    actor.progress = (byte) (sprite >> 2 & 0x7f);
                                    actor.flagCount = (byte) (sprite >> 10 & 3);
                                    actor.hasEscort = false;
                                }
                                Actors.decodeSpriteData(actor, look);
                                // A negative look loads resource -look, and a positive sprite
                                // loads sprite modulo 100.
                                if (look < 0) {
                                    ResourceData.ensureLoaded(-look);
                                }
                                if (sprite > 0) {
                                    ResourceData.ensureLoaded(sprite % 100);
                                }
                            }
                        } catch (Exception ex) {
                            // Errors are shown in a dialog and not rethrown.
                            GameState2.addDialog(-1, 1, "case 0 end" + ex.toString(), -1);
                        }
                        // Sends request 22 for any ids queued as unknown.
                        if (GameState2.cacheTable.size > 0) {
                            GameState2.gameConnection.sendIfNotPending(this, 22);
                        }
                    }
                    return;
                }

                default:
                    return;
            }
        } catch (Exception e) {
            // Prints the error and shows it with the command number, which is negative for
            // notices.
            e.printStackTrace();
            String text = e.toString();
            GameState2.addDialog(-1, 1, text + "cmd: " + command, -1);
            GameState2.busy = false;
            throw e;
        } finally {
            // Runs on every exit, including notices, early returns and failures, so each reply
            // consumes the payload of its request.
            this.pendingPayload = null;
        }
    }

    /**
     * For commands 0 and 6 this blocks or wakes through Protocol.header; for the listed request
     * commands it sets or clears GameState2.busy; any other command is ignored.
     */
    public final void setFlag(int command, boolean flag) {
        switch (command) {
            case 0:
            case 6: {
                // A true flag waits up to 10 seconds on the shared Protocol.header monitor and
                // false wakes one waiting thread; a notify with no waiter is lost, so a later wait
                // runs the full 10 seconds.
                synchronized (Protocol.header) {
                    if (!flag) {
                        Protocol.header.notify();
                    } else {
                        try {
                            Protocol.header.wait(10000L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                return;
            }

            case 1:
            case 2:
            case 3:
            case 9:
            case 10:
            case 27:
            case 32:
            case 35:
            case 38:
            case 39:
            case 42:
            case 54:
            case 57:
            case 58:
            case 59:
            case 60:
            case 64:
            case 65:
            case 71:
            case 78:
            case 80:
            case 82:
            case 84:
            case 85:
            case 87:
            case 89:
            case 90:
            case 91:
            case 92:
            case 95:
            case 96:
            case 99:
            case 102:
            case 105:
            case 107:
            case 109:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 117:
            case 122:
            case 123:
            case 124:
            case 126:
            case 127:
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 135:
            case 136:
            case 146:
            case 150:
            case 156:
            case 157: {
                if (flag) {
                    // Starting a request resets lastRequestTime and marks the client busy.
                    GameState2.lastRequestTime = 0L;
                    GameState2.busy = true;
                } else {
                    // Completion clears busy; notices in readFrom clear it as well.
                    GameState2.busy = false;
                    // The world map sends its next trip once this one is answered.
                    if (command == 60) {
                        GameState2.canSend = true;
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Magnitude of a kind byte from reply 101; for values from -128 to 127 the negation cannot
     * overflow.
     */
    private static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Polling loop of the background thread; it runs until GameState2.stopped and survives any
     * Throwable by printing it.
     */
    public final void run() {
        long time = 0L;
        long sleepTime = 2000L;
        while (!GameState2.stopped) {
            try {
                currentTime = time;
                // Sleeps at least 2000 ms per round, including the first one.
                if (sleepTime < 2000L) {
                    sleepTime = 2000L;
                }

                // wait releases the monitor of this object, so notify on this instance ends the
                // sleep early.
                synchronized (this) {
                    Thread.yield();
                    this.wait(sleepTime);
                }
                time = currentTime = System.currentTimeMillis();
                // A tick goes to the game connection only while pendingCommand is set, with the
                // wake-up time.
                if (pendingCommand > -1) {
                    GameState2.gameConnection.onTick(pendingCommand, currentTime);
                    time = System.currentTimeMillis();
                }
                // Subtracts the time onTick took: pollInterval 5000 and a 300 ms tick give 4700
                // ms, while with 2000 the resulting 1700 is raised back to 2000 on the next round.
                sleepTime = pollInterval - (time - currentTime);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }
}
