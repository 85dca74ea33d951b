import java.io.DataInputStream;

public final class Envelope{
	public int lots;
	public Item payload;
	public byte count;

	/**
	 * The item's command byte comes first, then the item body, then one count byte.
	 */
	public static Envelope read(DataInputStream in) throws Exception {
		Envelope envelope=new Envelope();
		envelope.payload = new Item();
		envelope.payload.readFrom(in.readByte(), in);
		envelope.count = in.readByte();
		return envelope;
	}

	/**
	 * Equality is delegated to payload, so an Envelope matches its item.
	 */
	public final boolean equals(Object o) {
		if(o==this)return true;
		return payload.equals(o);
	}
}
