/**
 * Moves by direction on each advance call: 4 adds speed to y; 8 and 7 add speed to y and shift x
 * left or right by half speed (speed 5 shifts by 2); 2 and 1 move x left or right by full speed;
 * other codes stay put.
 */
public final class MultiDirMover extends VelocityEntity
  implements GameData
{
  /**
   * Kept from the constructor; advance does not read it.
   */
  public byte frame;

  public MultiDirMover(short posX, short posY, byte speed, byte direction, byte frame)
  {
    super(posX, posY, speed, direction);
    this.frame = frame;
  }

  public final void advance()
  {
    if (this.direction == 4)
      this.posY += this.speed;
    else if (this.direction == 8)
    {
      this.posY += this.speed;
      this.posX -= (this.speed >> 1);
    }
    else if (this.direction == 7)
    {
      this.posY += this.speed;
      this.posX += (this.speed >> 1);
    }
    else if (this.direction == 2)
    {
      this.posX -= this.speed;
    }
    else if (this.direction == 1)
      this.posX += this.speed;
  }
}
