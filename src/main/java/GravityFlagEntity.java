/**
 * Falls by speed on every call; advance does not read enabled.
 */
public final class GravityFlagEntity extends EntityNode
{
  public byte speed;
  public boolean enabled;

  public GravityFlagEntity(short posX, short posY, byte speed, boolean enabled)
  {
    super(posX, posY);
    this.speed = speed;
    this.enabled = enabled;
  }

  public final void advance()
  {
    this.posY += this.speed;
  }
}
