import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A challenge played to its end freezes the timer, and its score enters the table under
 * the three letters entered; a score that beats no row goes back to the options menu.
 */
public class ChallengeTest {
   static void playFirstChallenge(int tableScore) throws Exception {
      Phone.start();
      Phone.writeSave(1, 0, 1, tableScore);
      Phone.english();
      Phone.choose(0, 1);
      Phone.choose(1, 16);
      Phone.choose(0, 50);
      Phone.waitFor("play", () -> GameCanvas.state == 3);
      assertEquals(4, GameCanvas.level);
      Phone.smashOn();
      assertEquals(4, GameMenu.menuKind);
      assertTrue(GameMenu.overrideSeconds > 0);
   }

   @Test
   public void scoreEntersTheTable() throws Exception {
      playFirstChallenge(1000);
      // Every row holds 1000: the score, above it, goes in at the top.
      int score = GameCanvas.score;
      assertTrue(score > 1000);
      Phone.key(Phone.FIRE);
      Phone.waitFor("the name entry", () -> GameMenu.screen == 5);
      assertEquals(0, GameMenu.scoreRow);
      Phone.key(Phone.DOWN);
      Phone.key(Phone.FIRE);
      Phone.key(Phone.UP);
      Phone.key(Phone.FIRE);
      Phone.key(Phone.FIRE);
      Phone.ready(2);
      byte[] save = Phone.save();
      assertEquals("B~A", new String(save, 7, 3, "ISO-8859-1"));
      assertEquals(score, (save[10] & 0xff) | (save[11] & 0xff) << 8 | (save[12] & 0xff) << 16);
   }
}
