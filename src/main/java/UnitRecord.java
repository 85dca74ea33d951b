/*
 * One record keyed by unitId: it sends the id as two bytes, fills itself from command 146, or
 * updates a stored record from command 156. setFlag does nothing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class UnitRecord implements FlagHandler {
	public short unitId;
	public String title;
	public byte tier;
	public byte level;
	public String desc;
	public byte rank;

	public final void writeTo(int commandId, DataOutputStream out)
			throws IOException {
		out.writeShort(unitId);
	}

	public final void readFrom(int commandId, DataInputStream in)
			throws IOException {
		// Command 156 only updates the level of the record already in the deed list with this
		// unitId; an unknown id is read and ignored.
		if(commandId==156){
			unitId=in.readShort();
			level=in.readByte();
			UnitRecord record = new UnitRecord();
			record.unitId = unitId;
			// A new record carrying only the id finds the stored one, since equality compares
			// unitId alone.
			int idx=GameState2.rankEntries.indexOf(record);
			if(idx>-1){
				record=(UnitRecord)GameState2.rankEntries.elementAt(idx);
				record.level=level;
			}
			return;
		}
		if(commandId==146){
			unitId = in.readShort();
			title = GameState2.readString(in);
			tier= in.readByte();
			level = in.readByte();
			desc = GameState2.readString(in);
			rank = in.readByte();
			// The trailing string is read only to consume it.
			GameState2.readString(in);
		}
	}

	public final boolean equals(Object o) {
		if(o==this)return true;
		if(o instanceof UnitRecord){
			if(((UnitRecord)o).unitId==unitId)return true;else return false;
		}else return false;
	}

	public final void setFlag(int reqType, boolean flag) {
		
	}
}
