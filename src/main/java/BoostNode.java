public final class BoostNode extends EntityNode implements GameData
{
    public byte mode;
    public byte step;
    public byte phaseC;
    public byte phaseD;
    public byte extra;

    /**
     * Arguments are ordered step before mode and phaseD before phaseC, unlike the field
     * declarations.
     */
    public BoostNode(short posX, short posY, byte step, byte mode, byte phaseD, byte phaseC, byte extra)
    {
        super(posX, posY);
        this.step = step;
        this.mode = mode;
        this.phaseD = phaseD;
        this.phaseC = phaseC;
        this.extra = extra;
    }

    /**
     * Modes 8 and 7 move x by step >> 1, which rounds down: a step of 5 gives 2 and a step of -3
     * gives -2. Other modes leave the node unmoved. The short casts wrap on overflow.
     */
    public final void advance()
    {
        if (this.mode == 4)
        {
            this.posY = (short) (this.posY + this.step);
        }
        else if (this.mode == 8)
        {
            this.posY = (short) (this.posY + this.step);
            this.posX = (short) (this.posX - (this.step >> 1));
        }
        else if (this.mode == 7)
        {
            this.posY = (short) (this.posY + this.step);
            this.posX = (short) (this.posX + (this.step >> 1));
        }
        else if (this.mode == 2)
        {
            this.posX = (short) (this.posX - this.step);
        }
        else if (this.mode == 1)
        {
            this.posX = (short) (this.posX + this.step);
        }
    }
}
