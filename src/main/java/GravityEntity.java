/**
 * Increases y by fallSpeed on every advance call, with no sideways movement.
 */
public final class GravityEntity extends EntityNode
{
  public byte fallSpeed;

  public GravityEntity(short posX, short posY, byte fallSpeed)
  {
    super(posX, posY);
    this.fallSpeed = fallSpeed;
  }

  public final void advance()
  {
    this.posY += this.fallSpeed;
  }
}
