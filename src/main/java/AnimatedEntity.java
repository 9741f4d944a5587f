public final class AnimatedEntity extends EntityNode
  implements Palette
{
  public byte speed;
  public short imageId;
  public byte sheetWidth;
  public byte frameHeight;
  public byte frame;
  public byte frameCount;

  public AnimatedEntity(short posX, short posY, byte speed, short imageId, byte sheetWidth, byte frameHeight, byte frame, byte frameCount)
  {
    super(posX, posY);

    this.speed = speed;
    this.imageId = imageId;
    this.frame = frame;
    this.frameCount = frameCount;
    this.sheetWidth = sheetWidth;
    this.frameHeight = frameHeight;
  }

  /**
   * Images 21-23 step sideways only on calls where frame is 0, and always move down by speed.
   */
  public final void advance()
  {
    if (this.imageId == 21)
    {
      if (this.frame == 0)
        super.posX += this.speed;
    }
    else if (this.imageId == 22)
    {
      if (this.frame == 0)
        super.posX -= this.speed;
    }
    else if (this.imageId == 23)
    {
      if (this.frame == 0)
        super.posX -= this.speed;
    }
    super.posY += this.speed;

    // frameCount must not be 0; with frameCount 3 the frame goes 0,1,2,0, so the sideways step
    // happens every third call.
    this.frame = (byte)(++this.frame % this.frameCount);
  }
}
