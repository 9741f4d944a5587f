/**
 * Only speed is used as a downward step per call; direction and frame are stored but not read
 * here.
 */
public final class FallingEntity extends VelocityEntity
{
  public byte frame;

  public FallingEntity(short posX, short posY, byte speed, byte direction, byte frame)
  {
    super(posX, posY, speed, direction);
    this.frame = frame;
  }

  public final void advance()
  {
    this.posY += this.speed;
  }
}
