/**
 * Keeps a doubly linked ring around a sentinel head node: add and addLast both splice nodes in
 * right after the sentinel, while first reads the node just before it, so first returns the
 * earliest-added node still linked.
 */
public final class CircularList {
   public ListNode head;

   public CircularList() {
      this.head = new ListNode("head", null, null);
      // An empty ring is the sentinel pointing at itself, which is how first returns null.
      this.head.next = this.head.prev = this.head;
   }

   public final ListNode first() {
      ListNode node;
      return (node = this.head.prev) == this.head ? null : node;
   }

   public final ListNode addLast(ListNode node) {
      node.next = this.head.next;
      node.prev = this.head;
      node.prev.next = node;
      node.next.prev = node;
      return node;
   }

   public final ListNode add(Object value) {
      ListNode node;
      (node = new ListNode(value, this.head.next, this.head)).prev.next = node;
      node.next.prev = node;
      return node;
   }

   public final void clear() {
      ListNode node;
      while((node = this.first()) != null) {
         node.unlink();
      }

      this.head.next = this.head.prev = this.head;
   }
}
