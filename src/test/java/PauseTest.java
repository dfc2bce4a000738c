/*
 * Checks that a key pressed while the host has paused the MIDlet leaves the game at state 1, and
 * that once resumed it reaches state 2.
 */
import org.junit.Test;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

public class PauseTest {

  @Test
  public void pausedGameTakesNoKeyUntilResumed() throws Exception {
    Phone phone = new Phone("--rms", "memory");
    phone.menu();
    phone.select(0);
    phone.waitForState(1);
    phone.waitFor("the game screen", () -> phone.current() instanceof GameCanvas);
    MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
    host.pauseApp();
    ((GameCanvas) phone.current()).keyPressed(Phone.LEFT_SOFT);
    // Gives the game loop time to act on the key before the state is checked.
    Thread.sleep(500);
    assertEquals(1, phone.midlet.state);
    host.startApp();
    phone.waitForState(2);
    phone.close();
  }
}
