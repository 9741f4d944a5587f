/**
 * Holds a type, a frame count and the current frame, which starts at -1; it has no movement
 * code of its own.
 */
public final class Missile extends EntityNode
{
  public byte type;
  public byte frameCount;
  public byte frame;

  public Missile(short posX, short posY, byte type, byte frameCount)
  {
    super(posX, posY);
    this.type = type;
    this.frame = -1;
    this.frameCount = frameCount;
  }
}
