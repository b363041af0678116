import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game over and the damage rule: out of its reach the tank does nothing; within it, it takes its 10
 * energy a second until none is left; game over offers the retry, and No then No comes back to it.
 */
public class GameOverTest {
   @Test
   public void energyRunsOutAndYesRetries() throws Exception {
      Phone.start();
      Phone.writeSave(1, 2, 1, 1000);
      // Level 1 at checkpoint 2, x 700: the tank stands at 800.
      Phone.english();
      Phone.playStory(true);
      Phone.sleep(2500);
      assertEquals(86, GameCanvas.levelFlags >> 8);
      Phone.hold(Phone.RIGHT);
      Phone.waitFor("blocked by the tank", () -> Phone.intField(GameCanvas.class, "hulkX") == 800 - 52);
      Phone.release(Phone.RIGHT);
      Phone.waitFor("game over", () -> {
         int energy = GameCanvas.levelFlags >> 8;
         assertTrue("energy " + energy, energy % 10 == 6 || energy <= 0);
         return GameCanvas.state == 2 && GameMenu.menuKind == 3;
      });
      // No asks to quit; No there comes back to game over.
      Phone.key(Phone.DOWN);
      Phone.key(Phone.FIRE);
      Phone.waitFor("the quit question", () -> GameMenu.menuKind == 1);
      Phone.key(Phone.FIRE);
      Phone.waitFor("game over again", () -> GameMenu.menuKind == 3);
      Phone.key(Phone.FIRE);
      Phone.waitFor("play again", () -> GameCanvas.state == 3);
      assertEquals(86, GameCanvas.levelFlags >> 8);
      assertEquals(700, Phone.intField(GameCanvas.class, "hulkX"));
   }
}
