// Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a plain MIDP
// Canvas that asks for full-screen mode and names the two soft key codes the game reads.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
