/*
 * Holds one record that is read from and written to data streams, with the wire layout chosen by a
 * numeric message type; only types 174 and 54 are parsed by readFrom. Equality compares code
 * alone, so records with the same code are equal whatever their other fields hold.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class SaveRecord implements Drawable {
   public int code;
   public byte flags;
   public String name;
   public int[] values;
   public Envelope[] items;
   public byte kind;
   public String title;
   public static Vector sharedList;
   public static Vector sharedQueue;

   static {
      sharedList = new Vector();
      sharedQueue = new Vector();
   }

   /**
    * Types 174 and 131 write code as an int, 176 writes code and values[2], 130 writes kind, 128
    * writes code as a short followed by a byte 1, and any other type writes nothing.
    */
   public final void writeTo(int type, DataOutputStream out) throws Exception {
      if (type != 174 && type != 131) {
         if (type == 176) {
            out.writeInt(this.code);
            out.writeInt(this.values[2]);
         } else if (type != 130) {
            if (type != 128) {
               return;
            }

            out.writeShort(this.code);
            out.writeByte(1);
         } else {
            out.writeByte(this.kind);
         }

      } else {
         out.writeInt(this.code);
      }
   }

   public final void readFrom(int type, DataInputStream in) throws Exception {
      if (type == 174) {
         this.code = in.readInt();
         this.items = new Envelope[]{Envelope.read(in)};
         // The third slot stays 0, which keeps values[2] readable by writeTo for type 176.
         this.values = new int[]{in.readInt(), in.readInt(), 0};
         this.name = GameState2.readString(in);
         // Only while the current game state's action is 244 does a type 174 read also set its
         // touchState to 2.
         if (GameState.current.action == 244) {
            GameState.current.touchState = 2;
         }

      } else if (type == 54) {
         this.code = in.readShort();
         this.flags = in.readByte();
         // The count is one unsigned byte, so at most 255 envelopes follow.
         int count = in.read();
         this.items = new Envelope[count];

         for(int index = 0; index < count; ++index) {
            this.items[index] = Envelope.read(in);
         }

      }
   }

   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other instanceof SaveRecord) {
         SaveRecord record = (SaveRecord)other;
         if (record.code == this.code) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }
}
