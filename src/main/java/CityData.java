import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 信息类.
 */
public final class CityData implements Drawable {
	public short id;
	public short tileIndex;
	public byte kindIndex;
	public int stockpile;
	public byte col, row;
	public static String[] names;
	public byte[] payload;
	public PlayerState view;
	public static byte[] kindTiles;
	public boolean roams, flagged,enabled=true;
	/** Set once the monster has been outside the box around the local player. */
	public boolean wandered;
	/**
	 * Returns "" when names is unset or idx is at or past its end.
	 */
	public static String nameOf(byte idx) {
		if(names!=null && names.length > idx) return names[idx];
		else return "";
	}

	/**
	 * view must exist before refresh touches it, so setup has to run before any refresh.
	 */
	public final void setup(GameMap m) {
		view = new PlayerState();
		Actors.initActor(view,1,id, tileIndex);
		view.nameIndex=kindIndex;
		refresh(m);
		view.roams=roams;
	}

	/**
	 * Clears links, events, path and target, then places view from row and col and
	 * copies those fields and stockpile into homeRow, homeCol and timer.
	 */
	public final void refresh(GameMap m) {
		view.links.removeAllElements();
		view.events.removeAllElements();
		view.pending.removeAllElements();
		view.targeted=false;
		view.target=null;
		view.path.removeAllElements();
		Actors.setTilePosition(view,row,col,view.savedFacing,m);
		view.group=0;
		view.homeTile=view.tileIndex;
		view.homeRow=row;
		view.homeCol=col;
		view.timer=stockpile;
	}

	public final void writeTo(int cmd, DataOutputStream out) throws Exception {
		out.writeShort(id);
	}

	public final void readFrom(int cmd, DataInputStream in) throws Exception {}

	public final boolean equals(Object o) {
		if(o==this)return true;
		if(o instanceof CityData){
			if(((CityData)o).id==id)return true;else return false;
		}else return false;
	}
}
