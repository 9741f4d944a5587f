/*
 * Plays tone resources through the Nokia Sound API, caching up to five Sound objects by id and
 * tracking the last one started. playSound is skipped unless canvas.buffer[0] is 1; otherwise it
 * stops and frees the current sound before loading and playing the new one. bindCanvas must be
 * called before playSound.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public final class SoundPlayer
  implements Palette
{
  public Midlet midlet;
  private GameRenderer canvas;
  /**
   * Indexed by sound id, so ids must be 0 to 4; id n loads the resource /n.ott.
   */
  public Sound[] samples = new Sound[5];
  public int currentSound = 0;

  public SoundPlayer(Midlet midlet)
  {
    this.midlet = midlet;
  }

  public final void bindCanvas()
  {
    this.canvas = this.midlet.canvas;
  }

  public final void playSound(int soundId, int loopCount)
  {
    // Sound is only played when the sound setting is switched on
    if (this.canvas.buffer[0] != 1)
      return;

    releaseCurrent();
    startSound(soundId, loopCount);
  }

  public final void releaseSound(int soundId)
  {
    unloadSound(soundId);
  }

  public final void releaseCurrent()
  {
    // The slot is released only when stopCurrent found it non-null and stop did not throw.
    if (stopCurrent())
      releaseSound(this.currentSound);
  }

  private boolean loadSound(int soundId)
  {
    if (this.samples[soundId] != null) {
      return true;
    }
    byte[] data = null;
    InputStream stream = null;

    try
    {
      if ((stream = getClass().getResourceAsStream("/" + soundId + ".ott")) == null)
      {
        return false;
      }
      data = new byte[stream.available()];
      stream.read(data);
      samples[soundId] = new Sound(data, 1);
      samples[soundId].init(data, 1);
    }
    catch (Exception e)
    {
      System.out.println("loadSound " + e);
      return false;
    }
    finally
    {
      try
      {
        // When the resource is missing, stream is null and close throws, which is swallowed here.
        stream.close();
      }
      catch (Exception e)
      {
      }
    }
    return true;
  }

  private void startSound(int soundId, int loopCount)
  {
    if (!loadSound(soundId)) {
      return;
    }
    try
    {
      this.samples[soundId].play(loopCount);
      // Set only after play returns, so a failed play leaves the previous id current.
      this.currentSound = soundId;
    }
    catch (Exception e)
    {
      System.out.println("playSound " + e);
    }
  }

  private void unloadSound(int soundId)
  {
    this.samples[soundId].release();
    this.samples[soundId] = null;
  }

  private boolean stopCurrent()
  {
    try
    {
      if (this.samples[this.currentSound] == null) {
        return false;
      }
      this.samples[this.currentSound].stop();
    }
    catch (Exception e)
    {
      System.out.println("stopSound " + e);
      return false;
    }
    return true;
  }
}
