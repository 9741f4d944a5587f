/**
 * Holds a short x/y position and prev/next links of a doubly linked list, from which unlink
 * removes a node by joining its neighbours.
 */
public class EntityNode
{
    public short posX;
    public short posY;
    public EntityNode prev;
    public EntityNode next;

    public EntityNode()
    {
    }

    public EntityNode(short posX, short posY)
    {
        this.posX = posX;
        this.posY = posY;
    }
    /**
     * Requires a non-null prev. A tail node only clears prev.next, and the node's own links always
     * end null.
     */
    public final void unlink()
    {
        if (this.next != null)
        {
            this.next.prev = this.prev;
            this.prev.next = this.next;
        }
        else
        {
            this.prev.next = null;
        }

        this.next = null;
        this.prev = null;
    }
}
