public final class BoostNode extends EntityNode implements GameData
{
    public byte direction;
    public byte step;
    public byte frame;
    public byte hits;
    public byte phase;

    /**
     * Arguments are ordered step before direction and hits before frame, unlike the field
     * declarations.
     */
    public BoostNode(short posX, short posY, byte step, byte direction, byte hits, byte frame, byte phase)
    {
        super(posX, posY);
        this.step = step;
        this.direction = direction;
        this.hits = hits;
        this.frame = frame;
        this.phase = phase;
    }

    /**
     * Directions 8 and 7 move x by step >> 1, which rounds down: a step of 5 gives 2 and a step of -3
     * gives -2. Other directions leave the node unmoved. The short casts wrap on overflow.
     */
    public final void advance()
    {
        if (this.direction == 4)
        {
            this.posY = (short) (this.posY + this.step);
        }
        else if (this.direction == 8)
        {
            this.posY = (short) (this.posY + this.step);
            this.posX = (short) (this.posX - (this.step >> 1));
        }
        else if (this.direction == 7)
        {
            this.posY = (short) (this.posY + this.step);
            this.posX = (short) (this.posX + (this.step >> 1));
        }
        else if (this.direction == 2)
        {
            this.posX = (short) (this.posX - this.step);
        }
        else if (this.direction == 1)
        {
            this.posX = (short) (this.posX + this.step);
        }
    }
}
