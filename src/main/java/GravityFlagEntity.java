/**
 * Falls by speed on every call; advance does not read active.
 */
public final class GravityFlagEntity extends EntityNode
{
  public byte speed;
  public boolean active;

  public GravityFlagEntity(short posX, short posY, byte speed, boolean active)
  {
    super(posX, posY);
    this.speed = speed;
    this.active = active;
  }

  public final void advance()
  {
    this.posY += this.speed;
  }
}
