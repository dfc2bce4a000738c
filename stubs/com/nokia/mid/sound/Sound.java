// Stand-in for the Nokia UI API's Sound, which no registry serves. The speaker is a device's:
// play prints one line instead of sounding the tone.
package com.nokia.mid.sound;

public class Sound {

  public static final int FORMAT_TONE = 1;

  private int state;

  public Sound(byte[] data, int type) {
    init(data, type);
  }

  /**
   * Ignores data; Nokia's loads it.
   */
  public void init(byte[] data, int type) {
    state = 1;
  }

  // 1 once initialised: ready to play
  public int getState() {
    return state;
  }

  public void play(int loop) {
    System.out.println("Sound.play(" + loop + ")");
  }
}
