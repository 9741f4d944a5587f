// Stand-in for the Nokia UI API's Sound, which no package registry serves: a device stand-in that
// keeps the tune it is given and whether it plays, and makes no sound.
package com.nokia.mid.sound;

public class Sound
{
    private byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void init(byte[] data, int type)
    {
        this.data = data;
    }

    public void play(int loop)
    {
        if (this.data == null)
            throw new IllegalStateException("released");
        this.playing = true;
    }

    public void stop()
    {
        this.playing = false;
    }

    public void release()
    {
        stop();
        this.data = null;
    }
}
