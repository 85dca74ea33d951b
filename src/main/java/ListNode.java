/**
 * Doubly linked node holding one value; unlink needs both neighbours non-null and leaves this
 * node's own links untouched.
 */
public final class ListNode {
	public Object value;
	public ListNode next, prev;

	public ListNode(Object v, ListNode n, ListNode p) {
		value = v;
		next = n;
		prev = p;
	}

	public final void unlink() {
		prev.next = next;
		next.prev = prev;
	}

	public final String toString() {
		return value.toString();
	}
}
