public final class AnimatedEntity extends EntityNode
  implements Palette
{
  public byte speed;
  public short kind;
  public byte delta;
  public byte ticks;
  public byte counter;
  public byte period;

  public AnimatedEntity(short posX, short posY, byte speed, short kind, byte delta, byte ticks, byte counter, byte period)
  {
    super(posX, posY);

    this.speed = speed;
    this.kind = kind;
    this.counter = counter;
    this.period = period;
    this.delta = delta;
    this.ticks = ticks;
  }

  /**
   * Kinds 21-23 step sideways only on ticks where counter is 0, and always move down by speed.
   */
  public final void advance()
  {
    if (this.kind == 21)
    {
      if (this.counter == 0)
        super.posX += this.speed;
    }
    else if (this.kind == 22)
    {
      if (this.counter == 0)
        super.posX -= this.speed;
    }
    else if (this.kind == 23)
    {
      if (this.counter == 0)
        super.posX -= this.speed;
    }
    super.posY += this.speed;

    // period must not be 0; with period 3 the counter goes 0,1,2,0, so the sideways step happens
    // every third call.
    this.counter = (byte)(++this.counter % this.period);
  }
}
