/**
 * Moves by speed along one of eight directions on each advance call: 1 +x, 2 -x, 3 -y, 4 +y, 5 +x
 * -y, 6 -x -y, 7 +x +y, 8 -x +y. Diagonals apply the full speed on both axes, so speed 3 moves 3
 * in x and 3 in y.
 */
public final class EightWayMover extends VelocityEntity
  implements GameData
{
  /**
   * Kept from the constructor; advance does not read it.
   */
  public byte frame;

  public EightWayMover(short posX, short posY, byte speed, byte direction, byte frame)
  {
    super(posX, posY, speed, direction);
    this.frame = frame;
  }

  public final void advance()
  {
    switch (this.direction)
    {
    case 1:
      this.posX += this.speed;
      break;
    case 2:
      this.posX -= this.speed;
      break;
    case 3:
      this.posY -= this.speed;
      break;
    case 4:
      this.posY += this.speed;
      break;
    case 5:
      this.posX += this.speed;
      this.posY -= this.speed;
      break;
    case 6:
      this.posX -= this.speed;
      this.posY -= this.speed;
      break;
    case 7:
      this.posX += this.speed;
      this.posY += this.speed;
      break;
    case 8:
      this.posX -= this.speed;
      this.posY += this.speed;
    }
  }
}
