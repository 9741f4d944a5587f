/**
 * Holds a speed, a lifetime and a vertical step fixed at -1; it has no movement code of its own.
 */
public final class Missile extends EntityNode
{
  public byte speedX;
  public byte lifetime;
  public byte speedY;

  public Missile(short posX, short posY, byte speed, byte lifetime)
  {
    super(posX, posY);
    this.speedX = speed;
    this.speedY = -1;
    this.lifetime = lifetime;
  }
}
