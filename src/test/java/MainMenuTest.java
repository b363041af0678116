import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu offers the challenges once one is unlocked, and back returns. */
public class MainMenuTest {
   @Test
   public void challengeOnceUnlocked() throws Exception {
      Phone.start();
      Phone.english();
      Phone.choose(0, 1);
      Phone.backToOptions();
      Phone.writeSave(3, 0, 2, 1000);
      // Entering the options menu again reads the save.
      Phone.choose(1, 3);
      Phone.backToOptions();
      Phone.choose(-1, 1);
      Phone.choose(1, 16);
      // Two challenges are unlocked: down twice comes round to the first.
      Phone.waitFor("the challenges ready", () -> GameMenu.phase == 0);
      Phone.key(Phone.DOWN);
      Phone.key(Phone.DOWN);
      Phone.key(Phone.FIRE);
      Phone.waitFor("loading", () -> GameMenu.screen == 50);
      assertEquals(true, GameCanvas.challengeMode);
      assertEquals(4, GameCanvas.level);
   }
}
