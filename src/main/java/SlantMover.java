/**
 * Each advance adds speed to y, and for direction 7 or 8 also moves x right or left by half speed
 * (speed 5 moves 2); the constructor's state argument is not kept.
 */
public final class SlantMover extends VelocityEntity
  implements GameData
{
  public SlantMover(short posX, short posY, byte speed, byte direction, boolean state)
  {
    super(posX, posY, speed, direction);
  }

  public final void advance()
  {
    if (this.direction == 7)
    {
      this.posX += (this.speed >> 1);
      this.posY += this.speed;
    }
    else if (this.direction == 8)
    {
      this.posX -= (this.speed >> 1);
      this.posY += this.speed;
    }
    else
    {
      this.posY += this.speed;
    }
  }
}
