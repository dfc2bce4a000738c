/*
 * Drives three main menu items and checks where each leads. Instructions and About each open a
 * form: the test checks the text of its first item, presses Back, then waits for the main menu
 * again. Exit is checked by waiting for the emulator's launcher to become the current MIDlet.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MenuScreensTest {

  // Opens a menu item's form and returns its text
  private static String open(Phone phone, int item, String title) {
    // The menu must be current before the select, since select casts the current screen to a List.
    phone.menu();
    phone.select(item);
    // The form is not current at once after the select, so this polls for a form with this title
    // and fails after 30 seconds.
    phone.waitFor(title, () -> phone.current() instanceof Form && title.equals(phone.current().getTitle()));
    // Only the form's first item is read, and it must be a StringItem.
    return ((StringItem) ((Form) phone.current()).get(0)).getText();
  }

  @Test
  public void instructionsAndBack() throws Exception {
    Phone phone = new Phone("--rms", "memory");
    assertTrue(open(phone, 4, "Instructions").contains("keys 1 to 9"));
    phone.command("Back");
    // Reaching the menu again is the check that Back returned to it.
    phone.menu();
  }

  @Test
  public void aboutShowsVersionAndBack() throws Exception {
    Phone phone = new Phone("--rms", "memory");
    assertEquals("A penalty kick game for one or two players.\n1.6", open(phone, 5, "About"));
    phone.command("Back");
    phone.menu();
  }

  @Test
  public void exitEndsTheMidlet() {
    Phone phone = new Phone("--rms", "memory");
    phone.menu();
    phone.select(6);
    // Exit leaves the launcher current.
    phone.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
  }
}
