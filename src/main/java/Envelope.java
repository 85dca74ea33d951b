import java.io.DataInputStream;

public final class Envelope{
	public int index;
	public Item payload;
	public byte version;

	/**
	 * The item's command byte comes first, then the item body, then one version byte.
	 */
	public static Envelope read(DataInputStream in) throws Exception {
		Envelope ams=new Envelope();
		ams.payload = new Item();
		ams.payload.readFrom(in.readByte(), in);
		ams.version = in.readByte();
		return ams;
	}

	/**
	 * Equality is delegated to payload, so an Envelope matches its item.
	 */
	public final boolean equals(Object o) {
		if(o==this)return true;
		return payload.equals(o);
	}
}
