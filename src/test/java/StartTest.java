/*
 * Checks the start-up. The first screen is a splash canvas at screenId 1 that plays the title
 * tune, and a key brings up a main menu of seven items in order. Pausing and resuming outside a
 * game goes back to splash screen 1 and plays the tune again.
 */
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {

  @Test
  public void splashThenKeyThenMainMenu() throws Exception {
    // Fixes the language so the menu strings match the English ones below.
    System.setProperty("microedition.locale", "en");
    Phone phone = new Phone("--rms", "memory");
    assertTrue(phone.current() instanceof GameCanvas);
    assertEquals(1, phone.midlet.screenId);
    assertTrue(phone.printed().contains("Sound.play(1)"));
    ((GameCanvas) phone.current()).keyReleased(Phone.LEFT_SOFT);
    List menu = phone.menu();
    assertEquals("Main menu", menu.getTitle());
    String[] items = {"Single game", "Shoot-out", "Top score", "Settings", "Instructions", "About", "Exit"};
    assertEquals(items.length, menu.size());
    for (int i = 0; i < items.length; i++) {
      assertEquals(items[i], menu.getString(i));
    }
    // Resumed outside a game, it starts again from splash screen 1, and the title tune plays again
    MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
    // Drains earlier output, so the next check sees only the resume's tune.
    phone.printed();
    host.pauseApp();
    host.startApp();
    // Checked with no wait, since startApp has already reset the screen when it returns.
    assertEquals(1, phone.midlet.screenId);
    assertTrue(phone.printed().contains("Sound.play(1)"));
    phone.waitFor("splash screen 1", () -> phone.current() instanceof GameCanvas);
    ((GameCanvas) phone.current()).keyReleased(Phone.LEFT_SOFT);
    phone.menu();
  }
}
