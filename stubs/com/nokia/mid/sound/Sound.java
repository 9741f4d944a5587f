// Stand-in for the Nokia UI API's Sound, which no package registry serves: a device stand-in that
// keeps the tune it is given until it is released, and makes no sound.
package com.nokia.mid.sound;

public class Sound
{
    private byte[] data;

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
    }

    public void stop()
    {
    }

    public void release()
    {
        this.data = null;
    }
}
