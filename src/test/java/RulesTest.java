/*
 * Checks game rules. These are how the top score treats a tie in percent, and how a level
 * shoot-out goes on to sudden death. It also checks that an unknown locale falls back to English
 * and that the menu keeps the item last chosen. Each test ends its game loop in close.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class RulesTest {

  private Phone phone;

  @After
  public void close() {
    phone.close();
  }

  /**
   * Waits until a kick can be taken, kicks with this key, and waits for state 5, where the summary
   * values are set.
   */
  private void kickToSummary(int key) throws Exception {
    phone.waitForState(2);
    phone.key(key);
    phone.waitForState(5);
  }

  /**
   * Reads the game's private fields by reflection, with the boolean newBest read as 1 or 0.
   */
  static void assertSummary(Phone phone, int attempts, int goals, int percent, boolean newBest) throws Exception {
    assertEquals(attempts, phone.value("attempts"));
    assertEquals(goals, phone.value("goals"));
    assertEquals(percent, phone.value("goalPercent"));
    assertEquals(newBest ? 1 : 0, phone.value("newBest"));
  }

  @Test
  public void successRateAndTopScoreTieRule() throws Exception {
    phone = new Phone("--rms", "memory");
    phone.menu();
    // The best is 1 goal of 1 attempt at 100 percent, in 16-bit values. It is written before the
    // game starts.
    Phone.saveBest(new byte[] {0, 1, 0, 1, 0, 100});
    // With seed 2: a goal, then a save by the player in goal, then a save by the keeper
    phone.singleGame();
    phone.key(Phone.LEFT_SOFT);

    kickToSummary(Canvas.KEY_NUM2);
    // 100% equals the best over as many attempts: no new best
    assertSummary(phone, 1, 1, 100, false);
    // The 0 key leaves the summary for the next kick.
    phone.key(Canvas.KEY_NUM0);
    kickToSummary(Canvas.KEY_NUM2);
    // 100% again over more attempts: a new best, saved
    assertSummary(phone, 2, 2, 100, true);
    assertArrayEquals(new byte[] {0, 2, 0, 2, 0, 100}, Phone.savedBest());
    phone.key(Canvas.KEY_NUM0);
    kickToSummary(Canvas.KEY_NUM2);
    // 2 goals of 3 attempts is 66 percent with the fraction dropped, below the saved 100, so the
    // record stays as it was.
    assertSummary(phone, 3, 2, 66, false);
    assertArrayEquals(new byte[] {0, 2, 0, 2, 0, 100}, Phone.savedBest());
  }

  @Test
  public void levelShootoutShowsResultsQuitNoReturnsToThemAndSuddenDeathWaitsForTheReply() throws Exception {
    phone = new Phone("--rms", "memory");
    ShootoutTest.enter(phone);
    // Ten kicks, five for each player, all with kicker and keeper on side 0, so each is saved and
    // the score stays level.
    for (int i = 0; i < 10; i++) {
      // The first kick needs no key, since enter has already pressed one.
      if (i > 0) {
        phone.key(Canvas.KEY_NUM0);
      }
      ShootoutTest.kick(phone, 0, 0);
      assertEquals(107, phone.midlet.state);
    }
    assertEquals(0, phone.value("winnerSide"));
    // The right soft key at the results goes to state 108, and a second one returns to the results
    // at 107.
    phone.key(Phone.RIGHT_SOFT);
    phone.waitForState(108);
    phone.key(Phone.RIGHT_SOFT);
    phone.waitForState(107);
    // Kick 11: player 1 scores; no winner before player 2's reply
    phone.key(Canvas.KEY_NUM0);
    ShootoutTest.kick(phone, 0, 2);
    assertEquals(107, phone.midlet.state);
    assertEquals(0, phone.value("winnerSide"));
    phone.key(Canvas.KEY_NUM0);
    ShootoutTest.kick(phone, 0, 0);
    // Player 2's kick is saved, so the game moves to state 106 with player 1 as winner.
    assertEquals(106, phone.midlet.state);
    assertEquals(1, phone.value("winnerSide"));
  }

  @Test
  public void languageFallsBackToEnglish() {
    System.setProperty("microedition.locale", "xx-XX");
    // Clears the loaded language so it is read again under the unknown locale.
    Penalty.langData = null;
    try {
      phone = new Phone("--rms", "memory");
      assertEquals("Main menu", phone.menu().getTitle());
    } finally {
      // Cleared even if the test fails, so later tests start under the default locale.
      System.clearProperty("microedition.locale");
    }
  }

  @Test
  public void menuShowsTheItemLastChosen() throws Exception {
    phone = new Phone("--rms", "memory");
    SettingsTest.settings(phone, true, true, true);
    phone.command("Back");
    List menu = phone.menu();
    // Index 3 is the Settings item just used.
    assertEquals(3, menu.getSelectedIndex());
  }
}
