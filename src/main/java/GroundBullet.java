/**
 * Travels along the line through the start and end points: advance steps x by speed (direction 1
 * increases it, 2 decreases it) and then derives y from x by linear interpolation from the start
 * point.
 */
public final class GroundBullet extends VelocityEntity
  implements GameData
{
  public int startX;
  public int endX;
  public int startY;
  public int endY;
  public byte frame;

  public GroundBullet(short startX, short startY, short endX, short endY, byte speed, byte direction, byte frame)
  {
    super(startX, startY, speed, direction);

    this.startX = startX;
    this.startY = startY;

    this.endX = endX;
    this.endY = endY;

    this.frame = frame;
  }

  public final void advance()
  {
    int dx = this.startX - this.endX;
    int dy = this.startY - this.endY;

    if (super.direction == 1)
      this.posX += this.speed;
    else if (super.direction == 2)
      this.posX -= this.speed;

    try
    {
      // Start (0,0), end (10,5) and posX 4 give y = 4*(-5)/(-10) + 0 = 2. When startX equals endX,
      // dx is 0, the integer division throws ArithmeticException, and posY keeps its old value.
      this.posY = (short)((this.posX - this.startX) * dy / dx + this.startY);
    }
    catch (Exception e)
    {
      System.out.println("EXCEPTION IN ENEMY BULLET(GROUND) FORCE GENERATION..." + e);
    }
  }
}
