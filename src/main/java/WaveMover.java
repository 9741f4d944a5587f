/**
 * Moves diagonally on each advance call, full speed in x and half speed in y (speed 6 moves 6 and
 * 3): direction 5 goes +x -y, 6 goes -x -y, 7 goes +x +y, and any other code goes -x +y.
 */
public final class WaveMover extends EntityNode
  implements GameData
{
  public byte direction;
  public byte speed;
  /**
   * Kept from the constructor; advance does not read it.
   */
  public byte hits;

  public WaveMover(short posX, short posY, byte speed, byte direction, byte hits)
  {
    super(posX, posY);

    this.speed = speed;
    this.direction = direction;
    this.hits = hits;
  }

  public final void advance()
  {
    if (this.direction == 5)
    {
      super.posX += this.speed;
      super.posY -= (this.speed >> 1);
    } else if (this.direction == 6) {
      super.posX -= this.speed;
      super.posY -= (this.speed >> 1);
    } else if (this.direction == 7) {
      super.posX += this.speed;
      super.posY += (this.speed >> 1);
    } else {
      super.posX -= this.speed;
      super.posY += (this.speed >> 1);
    }
  }
}
