// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The lights and the
// vibrator are a device's: each call prints one line with its arguments instead.
package com.nokia.mid.ui;

public class DeviceControl {

  public static void setLights(int num, int level) {
    System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
  }

  public static void startVibra(int freq, long duration) {
    System.out.println("DeviceControl.startVibra(" + freq + ", " + duration + ")");
  }
}
