/*
 * Checks that unticking sound and lights is saved to the disk record store and kept. After Back,
 * the lights are set to 0. A new run on the same files sets them to 0 at start and shows both
 * unticked. A kick then vibrates but plays no tone.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest {

  /**
   * Opens Settings from the menu and asserts its three flags match ticked, which must hold exactly
   * three values.
   */
  static List settings(Phone phone, boolean... ticked) {
    phone.menu();
    phone.select(3);
    phone.waitFor("the settings", () -> phone.current() instanceof List
        && "Settings".equals(((List) phone.current()).getTitle()));
    List list = (List) phone.current();
    boolean[] flags = new boolean[3];
    list.getSelectedFlags(flags);
    assertArrayEquals(ticked, flags);
    return list;
  }

  @Test
  public void untickedSoundAndLightsAreSavedAndKept() throws Exception {
    Phone.clearDisk();
    Phone phone = new Phone("--rms", "file");
    List list = settings(phone, true, true, true);
    list.setSelectedIndex(0, false);
    list.setSelectedIndex(1, false);
    // Drains earlier output, so only what Back prints is checked.
    phone.printed();
    phone.command("Back");
    assertTrue(phone.printed().contains("DeviceControl.setLights(0, 0)"));
    phone.menu();

    // A second run on the files the first one saved.
    phone = new Phone("--rms", "file");
    assertTrue(phone.printed().contains("DeviceControl.setLights(0, 0)"));
    settings(phone, false, false, true);
    phone.command("Back");

    // A kick with the sound off: the vibration comes, no tone
    phone.singleGame();
    phone.key(Phone.LEFT_SOFT);
    phone.waitForState(2);
    phone.key(Canvas.KEY_NUM5);
    phone.waitForState(5);
    // Read before close, so the output covers the kick up to the summary.
    String printed = phone.printed();
    phone.close();
    assertTrue(printed.contains("DeviceControl.startVibra(50, 250)"));
    assertFalse(printed.contains("Sound.play"));
  }
}
