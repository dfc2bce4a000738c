
/*
 * Checks that the top score screen shows a best saved to the disk record store. From that screen,
 * a reset first asks for a yes or no. Declining keeps the values and the record, and accepting
 * sets both to zero.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class TopScoreTest {

  static void assertShows(Phone phone, int attempts, int goals, int percent) throws Exception {
    assertEquals(attempts, phone.value("bestAttempts"));
    assertEquals(goals, phone.value("bestGoals"));
    assertEquals(percent, phone.value("bestPercent"));
  }

  @Test
  public void showsSavedBestAndResetAsksFirst() throws Exception {
    Phone.clearDisk();
    // A first run on the cleared store, before the best is written to it.
    new Phone("--rms", "file").menu();
    Phone.saveBest(new byte[] {0, 2, 0, 3, 0, 66});

    Phone phone = new Phone("--rms", "file");
    phone.menu();
    phone.select(2);
    phone.waitForState(6);
    assertShows(phone, 3, 2, 66);

    phone.key(Phone.LEFT_SOFT);
    phone.waitForState(7);
    // The right soft key declines and returns to state 6 with nothing changed.
    phone.key(Phone.RIGHT_SOFT);
    phone.waitForState(6);
    assertShows(phone, 3, 2, 66);
    assertArrayEquals(new byte[] {0, 2, 0, 3, 0, 66}, Phone.savedBest());

    phone.key(Phone.LEFT_SOFT);
    phone.waitForState(7);
    phone.key(Phone.LEFT_SOFT);
    phone.waitForState(6);
    assertShows(phone, 0, 0, 0);
    // Reset writes six zero bytes: 0 goals, 0 attempts, 0 percent.
    assertArrayEquals(new byte[6], Phone.savedBest());

    phone.key(Phone.RIGHT_SOFT);
    phone.menu();
  }
}
