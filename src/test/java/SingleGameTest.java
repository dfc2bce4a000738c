/*
 * Plays one kick of a single game, then checks the summary, the saved best and the top score
 * screen. Separately, it steps a kicker animation frame by frame against a sprite.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    // The right key moves side to 1 before the kick.
    phone.key(Phone.RIGHT);
    assertEquals(1, phone.value("side"));
    phone.key(Phone.LEFT_SOFT);
    phone.waitForState(2);
    phone.key(Canvas.KEY_NUM3);
    // The kick passes through states 3 and 4 before the summary at 5.
    phone.waitForState(3);
    phone.waitForState(4);
    phone.waitForState(5);
    assertEquals(0, phone.value("saved"));
    RulesTest.assertSummary(phone, 1, 1, 100, true);
    assertArrayEquals(new byte[] {0, 1, 0, 1, 0, 100}, Phone.savedBest());

    // The right soft key at the summary leads to state 8, and the left soft key there returns to
    // the main menu.
    phone.key(Phone.RIGHT_SOFT);
    phone.waitForState(8);
    phone.key(Phone.LEFT_SOFT);
    phone.menu();
    // Item 2 opens the top score at state 6, which shows the best just saved.
    phone.select(2);
    phone.waitForState(6);
    TopScoreTest.assertShows(phone, 1, 1, 100);
  }

  @Test
  public void kickerHoldsEachKeyFrameForItsDelay() {
    phone = new Phone("--rms", "memory");
    phone.menu();
    // The animation changes frames on sprite 7, so that sprite must exist first.
    Penalty.createSprite(7);
    ImpactAnimation kicker = new ImpactAnimation();
    // As a kick starts it: delays 20, 20 and 10 at 10 a tick, the kick pose after the eighth
    kicker.start(10*65536);
    int[] frames = new int[8];
    for (int i = 0; i < frames.length; i++) {
      kicker.update();
      frames[i] = Penalty.getSprite(7).frameIndex;
    }
    assertArrayEquals(new int[] {0, 0, 1, 1, 1, 2, 2, 3}, frames);
    assertTrue(kicker.hasKicked());
    // Removes the sprite so it does not linger for other tests.
    Penalty.destroySprite(7);
  }
}
