/**
 * Holds 14 separate doubly linked lists, each headed by a placeholder EntityNode made in the
 * constructor, so insert never needs a null check on the head.
 */
public final class EntityList
  implements GameData
{
  public EntityNode[] nodes = new EntityNode[14];

  public EntityList()
  {
    this.nodes[0] = new EntityNode();
    this.nodes[1] = new EntityNode();
    this.nodes[2] = new EntityNode();
    this.nodes[3] = new EntityNode();
    this.nodes[4] = new EntityNode();
    this.nodes[5] = new EntityNode();
    this.nodes[6] = new EntityNode();
    this.nodes[7] = new EntityNode();
    this.nodes[8] = new EntityNode();
    this.nodes[9] = new EntityNode();
    this.nodes[10] = new EntityNode();
    this.nodes[11] = new EntityNode();
    this.nodes[12] = new EntityNode();
    this.nodes[13] = new EntityNode();
  }

  /**
   * slotIndex must be 0 to 13. The new node goes directly after the head, so inserting A and then
   * B into one slot gives head, B, A.
   */
  public final void insert(EntityNode newNode, int slotIndex)
  {
    newNode.next = this.nodes[slotIndex].next;
    this.nodes[slotIndex].next = newNode;
    newNode.prev = this.nodes[slotIndex];

    if (newNode.next != null)
      newNode.next.prev = newNode;
  }
}
