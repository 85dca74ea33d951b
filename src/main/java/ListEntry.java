/*
 * Tracks one player in the friends, blacklist and enemy lists held in GameState2, matching entries
 * by playerId alone. writeTo sends the id and the mode; readFrom reads no bytes from the stream
 * and instead applies the mode already set on this entry to those lists when the reply for it is
 * handled.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class ListEntry implements Drawable {
	public int playerId;
	public String name;
	public byte mode;
	public byte nameKnown;

	public ListEntry(int pid) {
		playerId = pid;
	}

	public final void writeTo(int cmd, DataOutputStream out)
			throws Exception {
		out.writeInt(playerId);
		out.writeByte(mode);
	}

	public final void readFrom(int cmd, DataInputStream in) throws Exception {
		Vector list;
		// Modes 1 and 4 add the entry to the friends (GameState2.friendsOnline) if absent, taking the role's
		// name unless it is "?".
		if (mode == 1 || mode == 4) {
			int idx = GameState2.friendsOnline.indexOf(this);
			if (idx ==-1) {// 给出当前的名字。
				Role role = Role.resolveOrCreate(playerId);
				if(!role.displayName.equals("?")){
					name = role.displayName;
				}
				nameKnown = 89;
				GameState2.friendsOnline.addElement(this);
			}
			list = GameState2.blacklist;
		} else if (mode == 7) {
			list = GameState2.enemies;
		} else if (mode == 6) {/* 去掉这个Id号 */
			list = GameState2.blacklist;
		} else if (mode == 2) {
			list = GameState2.friendsOnline;
		} else if (mode == 5) {
			// Mode 5 moves the entry from the friends to the blacklist (GameState2.blacklist).
			addTo(GameState2.blacklist);
			list = GameState2.friendsOnline;
		}else return;
		// Each handled mode ends here, so for modes 1 and 4 the player is taken off the blacklist
		// right after being added as a friend.
		removeFrom(list);
	}

	public final void addTo(final Vector list) {
		int idx = list.indexOf(this);
		if (idx ==-1)list.addElement(this);
	}

	public final void removeFrom(Vector list) {
		list.removeElement(this);
	}
	
	/**
	 * Comparing only playerId lets indexOf and removeElement find a list entry from a new
	 * ListEntry with the same id.
	 */
	public final boolean equals(Object o) {
		if(o==this)return true;
		if(o instanceof ListEntry){
			if(((ListEntry)o).playerId==playerId)return true;else return false;
		}else return false;
	}
}
