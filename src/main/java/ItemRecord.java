/*
 * Serializes a record as its code, a one-byte tally of positive counts, then every nonzero count
 * as an int, while reading takes nothing from the stream.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ItemRecord implements Drawable {
   public short  code;
   public int[]  values;
   public String[] labels;
   public byte   flag;
   public int[]  counts;
   public byte   positiveCount;
   public long   createdAt = System.currentTimeMillis();

   @Override
   public final void writeTo(int version, DataOutputStream stream) throws Exception {
      // The tally is rebuilt on every write, so any value stored in positiveCount beforehand is
      // overwritten.
      this.positiveCount = 0;

      for (int index = 0; index < this.counts.length; index++) {
         if (this.counts[index] > 0) {
            this.positiveCount++;
         }
      }

      stream.writeShort(this.code);
      stream.writeByte(this.positiveCount);

      for (int index = 0; index < this.counts.length; index++) {
         if (this.counts[index] != 0) {
            stream.writeInt(this.counts[index]);
         }
      }
   }

   /**
    * Nothing is read from the stream and no field changes.
    */
   @Override
   public final void readFrom(int version, DataInputStream stream) throws Exception {
      // no streamed field in this variant
   }
}
