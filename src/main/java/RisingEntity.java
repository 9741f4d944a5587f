/**
 * Decreases y by speed on every advance call; direction is not read.
 */
public final class RisingEntity extends VelocityEntity
{
  public RisingEntity(short posX, short posY, byte speed, byte direction)
  {
    super(posX, posY, speed, direction);
  }

  public final void advance()
  {
    this.posY -= this.speed;
  }
}
