/*
 * Hashtable bounded by a capacity, 128 by default, where each key maps to a Slot holding the value
 * and the key's node in a CircularList that records access order.
 */
import java.util.Hashtable;

/**
 * 就是LRU方式的hash,可以设置hash容量,减少内存占用,比较适合,本游戏
 */
public final class LruCache {
	public Hashtable entries;
	public CircularList order;
	public int capacity;
	public int size;

	public LruCache() {
		this(128);
	}

	public LruCache(int size) {
		capacity = size;
		entries = new Hashtable();
		order = new CircularList();
	}

	/**
	 * Removing the key first keeps size counting each key once; when the new entry pushes size
	 * past capacity, the key at order.first() is dropped and returned, otherwise null is returned.
	 */
	public final synchronized Object put(Object k, Object payload) {
		remove(k);
		size++;
		Slot slot = new Slot();
		slot.payload = payload;
		entries.put(k, slot);
		slot.owner = order.add(k);
		if (size > capacity) {
			Object eldest = order.first().value;
			remove(eldest);
			return eldest;
		}
		return null;
	}

	public final synchronized Object get(Object k) {
		Slot slot = (Slot) entries.get(k);
		if (slot == null)
			return null;
		// Reading moves the key's node to the end with addLast, so keys read recently are the last
		// to be evicted.
		slot.owner.unlink();
		order.addLast(slot.owner);
		return slot.payload;
	}

	public final synchronized Object remove(Object k) {
		Slot slot = (Slot) entries.remove(k);
		if (slot == null)
			return null;
		slot.owner.unlink();
		slot.owner = null;
		size--;
		return slot.payload;
	}

	public final boolean containsKey(Object key) {
		return entries.containsKey(key);
	}

	public final synchronized void clear() {
		entries.clear();
		order.clear();
		order=new CircularList();
		size = 0;
	}

	public final synchronized Object[][] snapshot() {
		Object[][] ret = new Object[entries.size()][2];
		ListNode first = order.head;
		int i = 0;
		// Walks the ring from the node after head round to head, so rows follow the access order.
		for (ListNode link = first.next; link != first; link = link.next) {
			ret[i][0] = link.value;
			ret[i][1] = ((Slot) entries.get(ret[i][0])).payload;
			i++;
		}
		return ret;
	}
}
