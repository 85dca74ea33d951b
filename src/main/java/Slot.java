/**
 * Pairs an owning ListNode with an arbitrary payload object.
 */
public final class Slot {

    public ListNode owner;

    public Object payload;
}
