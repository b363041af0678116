import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A fresh save goes to the instructions; with progress the mode menu offers continue (the
 * saved level at its checkpoint) and a new game behind a confirmation that resets the save.
 */
public class StoryStartTest {
   @Test
   public void freshSaveAndModeMenu() throws Exception {
      Phone.start();
      Phone.english();
      Phone.choose(0, 1);
      Phone.choose(0, 17);
      // Back on the instructions returns to the main menu; reading the save there needs options.
      Phone.key(Phone.BACK);
      Phone.waitFor("the main menu", () -> GameMenu.screen == 1);
      Phone.writeSave(1, 1, 1, 1000);
      Phone.backToOptions();
      // The mode menu's cursor starts on continue: level 1 (mode 1) at checkpoint 1.
      Phone.playStory(true);
      assertEquals(1, GameCanvas.level);
      assertEquals(1, GameCanvas.checkpoint);
      assertEquals(400, Phone.intField(GameCanvas.class, "hulkX"));
      // The soldier and the turret behind the checkpoint are already smashed.
      int[] hp = (int[])Phone.field(GameCanvas.class, "objHp");
      assertEquals(0, hp[0] + hp[1]);
      assertEquals(true, hp[2] > 0);

      // Back to the mode menu through the pause menu's quit.
      Phone.key(Phone.BACK);
      Phone.waitFor("the pause menu", () -> GameCanvas.state == 2);
      Phone.key(Phone.UP);
      Phone.key(Phone.FIRE);
      Phone.key(Phone.UP);
      Phone.key(Phone.FIRE);
      Phone.ready(2);
      Phone.choose(0, 1);
      Phone.choose(0, 15);
      // New game asks first; No (the default) returns to the mode menu.
      Phone.choose(-1, 18);
      Phone.choose(0, 15);
      assertEquals(1, GameMenu.levelTier);
      Phone.choose(-1, 18);
      Phone.waitFor("the question ready", () -> GameMenu.phase == 0);
      Phone.key(Phone.UP);
      Phone.key(Phone.FIRE);
      Phone.waitFor("the instructions", () -> GameMenu.screen == 17);
      assertEquals(0, Phone.save()[2]);
      assertEquals(0, Phone.save()[3]);
   }
}
