/**
 * Only speed is used as a downward step per call; direction and phase are stored but not read
 * here.
 */
public final class FallingEntity extends VelocityEntity
{
  public byte phase;

  public FallingEntity(short posX, short posY, byte gravity, byte jitterAmp, byte jitterDelay)
  {
    super(posX, posY, gravity, jitterAmp);
    this.phase = jitterDelay;
  }

  public final void advance()
  {
    this.posY += this.speed;
  }
}
