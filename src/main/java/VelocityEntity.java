/**
 * Gives movers a direction code and a step size in speed; each subclass's advance decides what the
 * codes mean.
 */
public abstract class VelocityEntity extends EntityNode
{
  public byte direction;
  public byte speed;

  public VelocityEntity(short posX, short posY, byte speed, byte direction)
  {
    super(posX, posY);
    this.direction = direction;
    this.speed = speed;
  }
}
