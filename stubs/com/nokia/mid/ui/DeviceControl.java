// Stand-in for the Nokia UI API: the backlight call does nothing on the emulator.
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int num, int level)
    {
    }
}
