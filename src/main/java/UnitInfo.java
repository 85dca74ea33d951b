/*
 * Holds one skill-like entry sent by the server and, for some commands, files it into the player's
 * skill list or a pet's lists. Entries are equal when typeId matches, which is what indexOf and
 * contains use to replace an older copy instead of adding a second one.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class UnitInfo implements Drawable {
	public byte typeId;
	public byte group;
	public byte mode;
	public byte subType, flag, rank;
	public int listIndex = 0;
	public int extra;
	public String name, description;
	public int[] times = new int[2];

	/**
	 * Command 138 puts the active pet's id before type and subtype.
	 */
	public final void writeTo(int cmd, DataOutputStream out)
			throws Exception {
		if(cmd==138){
			out.writeInt(Role.activePetId);
		}
		out.writeByte(typeId);
		out.writeByte(subType);
		return;
	}

	public final void readFrom(int cmd, DataInputStream in)
			throws Exception {
		if (cmd == 28) {
			group = typeId = in.readByte();
			subType = in.readByte();
			flag = in.readByte();
			name = GameState2.readString(in);
			description = GameState2.readString(in);
			// The server sends seconds; 0 is raised to 1, so both times are at least 1000 ms, e.g.
			// 5 gives 5000 in both slots.
			times[1] = in.readShort();
			if (times[1] == 0)
				times[1] = 1;
			times[1] = times[1] * 1000;
			times[0]=times[1];
		} else if (cmd == 171) {
			group = typeId = in.readByte();
			subType = in.readByte();
			flag = in.readByte();
			// Same layout as command 28 with a four-byte value after the flag; command 142 reads
			// this same layout.
			extra = in.readInt();
			name = GameState2.readString(in);
			description = GameState2.readString(in);
			times[1] = in.readShort();
			if (times[1] == 0)
				times[1] = 1;
			times[1] = times[1] * 1000;
			times[0]=times[1];
		} else if (cmd == 27) {
			group = typeId = in.readByte();
			subType = in.readByte();
			flag = in.readByte();
			name = GameState2.readString(in);
			description = GameState2.readString(in);
			times[1] = in.readShort();
			if (times[1] == 0)
				times[1] = 1;
			times[1] = times[1] * 1000;
			times[0]=times[1];
			int idx=GameState2.skillList.indexOf(this);
			// A re-sent skill takes the old copy's place and keeps its slot number.
			if(idx!=-1){
				listIndex=((UnitInfo)GameState2.skillList.elementAt(idx)).listIndex;
				GameState2.skillList.setElementAt(this,idx);
			}else
				GameState2.skillList.addElement(this);
			// Types flagged 4 in skillModes get no slot.
			if(typeId<Resources.skillModes.length&&Resources.skillModes[typeId]==4)return;
			if(GameState2.skillTable.contains(this))return;
			// Takes the first free slot from 1 to 9; with all nine used it gets none but stays in
			// skillList.
			for(int i=0;i<9;i++){
				Object obj=GameState2.skillTable.get(new Integer(i+1));
				if(obj==null){
					listIndex=(byte)(i+1);
					GameState2.skillTable.put(new Integer(i+1),this);
					break;
				}
			}
			// Saved on every path that gets this far, whether or not a slot was found.
			GameState2.saveRecord(8+GameState2.localRole.job);
		} else if (cmd == 139) {
			group = typeId = in.readByte();
			subType = in.readByte();
			flag = in.readByte();
			name = GameState2.readString(in);
			description = GameState2.readString(in);
			times[1] = in.readShort();
			if (times[1] == 0)
				times[1] = 1;
			times[1] = times[1] * 1000;
			times[0]=times[1];
		} else if (cmd == 138) {
			// The pet id comes before the usual fields, which are still read when no pet in the
			// warehouse has that id, so the stream stays aligned.
			int idx=in.readInt();
			Item pet=Item.findInWarehouse(idx);
			group = typeId = in.readByte();
			subType = in.readByte();
			flag = in.readByte();
			name = GameState2.readString(in);
			description = GameState2.readString(in);
			times[1] = in.readShort();
			if (times[1] == 0)
				times[1] = 1;
			times[1] = times[1] * 1000;
			times[0]=times[1];
			if(pet==null)return;
			idx=pet.attachments.indexOf(this);
			if(idx!=-1){
				listIndex=((UnitInfo)pet.attachments.elementAt(idx)).listIndex;
				pet.attachments.setElementAt(this,idx);
				return;
			}
			if(typeId<Resources.skillModes.length&&Resources.skillModes[typeId]==4)return;
			// Pets have five slots; the entry joins attachments whether or not one was free, but a
			// type flagged 4 returns before joining.
			for(int i=0;i<5;i++){
				Object obj=pet.props.get(new Integer(i+1));
				if(obj==null){
					listIndex=(byte)(i+1);
					pet.props.put(new Integer(i+1),this);
					break;
				}
			}
			pet.attachments.addElement(this);
		}else if (cmd==141){
			group=typeId = in.readByte();
			name=GameState2.readString(in);
		}else if (cmd==142){
			group=typeId = in.readByte();
			subType = in.readByte();
			flag = in.readByte();
			extra = in.readInt();
			name = GameState2.readString(in);
			description = GameState2.readString(in);
			times[1] = in.readShort();
			if (times[1] == 0)
				times[1] = 1;
			times[1] = times[1] * 1000;
			times[0]=times[1];
		}
	}

	public final boolean equals(Object o) {
		if(o==this)return true;
		if(o instanceof UnitInfo){
			if(((UnitInfo)o).typeId==typeId)return true;else return false;
		}else return false;
	}

}
