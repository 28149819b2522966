/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.DeviceControl, which no registry serves. It
 * drives the phone's backlight, a device the emulator does not have, so setLights does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int num, int level)
	{
	}
}
