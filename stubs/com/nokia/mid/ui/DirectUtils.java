// Stand-in for the Nokia UI API: wraps a MIDP Graphics, which has no alpha, so the colour is set opaque.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void setARGBColor(int argbColor)
            {
                g.setColor(argbColor & 0xFFFFFF);
            }
        };
    }
}
