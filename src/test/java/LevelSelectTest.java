import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The level select and the ending: with the cheats on, # opens it; the checkpoint is bounded
 * by the level's last; the last level loads at its last checkpoint and, completed, ends the story.
 */
public class LevelSelectTest {
   @Test
   public void lastLevelAtLastCheckpoint() throws Exception {
      Phone.start("turnonthecheats: on");
      Phone.english();
      Phone.key(Phone.POUND);
      Phone.ready(14);
      Phone.key(Phone.UP);
      for (int i = 0; i < 5; i++) Phone.key(Phone.RIGHT);
      assertEquals(3, GameCanvas.checkpoint);
      Phone.key(Phone.FIRE);
      Phone.waitFor("play", () -> GameCanvas.state == 3);
      assertEquals(3, GameCanvas.level);
      assertEquals(1100, Phone.intField(GameCanvas.class, "hulkX"));
      assertEquals(6, GameMenu.levelTier);
      assertEquals(3, GameMenu.savedRank);

      Phone.smashOn();
      assertEquals(7, GameMenu.levelTier);
      Phone.key(Phone.FIRE);
      Phone.waitFor("the ending", () -> GameMenu.screen == 54);
      assertEquals(Language.strings[36].substring(0, 4), ((String)GameMenu.textLines.elementAt(0)).substring(0, 4));
      Phone.waitFor("the title", () -> GameMenu.screen == 52);
   }
}
