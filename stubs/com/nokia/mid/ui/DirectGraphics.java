// Stand-in for the Nokia UI API: only the member the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics
{
    void setARGBColor(int argbColor);
}
