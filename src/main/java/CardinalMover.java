/**
 * Moves by speed once per advance call according to direction: 1 and 2 both increase y, 7
 * increases x, 8 decreases x, and any other code leaves the position unchanged.
 */
public final class CardinalMover extends VelocityEntity
  implements GameData
{
  public CardinalMover(short posX, short posY, byte speed, byte direction)
  {
    super(posX, posY, speed, direction);
  }

  public final void advance()
  {
    if (this.direction == 1)
      this.posY += this.speed;
    else if (this.direction == 2)
      this.posY += this.speed;
    else if (this.direction == 7)
      this.posX += this.speed;
    else if (this.direction == 8)
      this.posX -= this.speed;
  }
}
