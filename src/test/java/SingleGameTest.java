import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SingleGameTest {

  private Phone phone;

  @After
  public void close() {
    phone.close();
  }

  @Test
  public void firstGoalShowsSummaryAndBecomesTopScore() throws Exception {
    phone = new Phone("--rms", "memory");
    // With seed 2 the first shot is not saved
    phone.singleGame();
    phone.key(Phone.RIGHT);
    assertEquals(1, phone.value("side"));
    phone.key(Phone.LEFT_SOFT);
    phone.waitForState(2);
    phone.key(Canvas.KEY_NUM3);
    phone.waitForState(3);
    phone.waitForState(4);
    phone.waitForState(5);
    assertEquals(0, phone.value("saved"));
    RulesTest.assertSummary(phone, 1, 1, 100, true);
    assertArrayEquals(new byte[] {0, 1, 0, 1, 0, 100}, Phone.savedBest());

    phone.key(Phone.RIGHT_SOFT);
    phone.waitForState(8);
    phone.key(Phone.LEFT_SOFT);
    phone.menu();
    phone.select(2);
    phone.waitForState(6);
    TopScoreTest.assertShows(phone, 1, 1, 100);
  }
}
