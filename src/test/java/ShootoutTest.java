import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ShootoutTest {

  private Phone phone;

  @After
  public void close() {
    phone.close();
  }

  // From the menu to the first kick of a shoot-out
  static void enter(Phone phone) {
    phone.menu();
    phone.select(1);
    phone.waitForState(101);
    phone.key(Phone.LEFT_SOFT);
  }

  // One kick: the kicker aims, the keeper dives; a goal when the sides differ
  static void kick(Phone phone, int kickerSide, int keeperSide) {
    phone.waitForState(102);
    // Keys 1 to 3 pick sides 0 to 2.
    phone.key(Canvas.KEY_NUM1 + kickerSide);
    phone.waitForState(103);
    phone.key(Canvas.KEY_NUM1 + keeperSide);
    // Both screens make the banner, sprite 26, last, once the rest is drawn
    phone.waitFor("the kick's result", () -> (phone.midlet.state == 106 || phone.midlet.state == 107)
        && Penalty.getSprite(26) != null);
  }

  @Test
  public void tenKicksGiveTheWinnerAndRoundMarks() throws Exception {
    phone = new Phone("--rms", "memory");
    enter(phone);
    // Player 1 kicks first and scores in rounds 1 to 3; player 2 scores only in round 1
    int[][] kicks = {{0, 2}, {0, 2}, {0, 2}, {1, 1}, {0, 2}, {1, 1}, {1, 1}, {1, 1}, {1, 1}};
    for (int[] k : kicks) {
      kick(phone, k[0], k[1]);
      assertEquals(107, phone.midlet.state);
      // No key is pressed after the ninth kick, so the round marks are read on its result.
      if (k != kicks[kicks.length - 1]) {
        phone.key(Canvas.KEY_NUM0);
      }
    }
    // Frame 1 marks a goal; a save and a round not yet kicked both show 0.
    int[] player1 = {1, 1, 1, 0, 0};
    int[] player2 = {1, 0, 0, 0, 0};
    for (int i = 0; i < 5; i++) {
      assertEquals(player1[i], Penalty.getSprite(16 + i).frameIndex);
      assertEquals(player2[i], Penalty.getSprite(21 + i).frameIndex);
    }
    phone.key(Canvas.KEY_NUM0);
    // Player 2's fifth kick is saved, so 3 goals to 1 ends the shoot-out (106).
    kick(phone, 1, 1);
    assertEquals(106, phone.midlet.state);
    assertEquals(3, phone.value("leftGoals"));
    assertEquals(1, phone.value("rightGoals"));
    assertEquals(1, phone.value("winnerSide"));
  }
}
