import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Loading brings in every image and the level; the first story level plays, saves
 * its checkpoint, completes, saves the next tier (unlocking the first challenge) and leads on.
 */
public class StoryLevelTest {
   @Test
   public void firstLevelPlaysThrough() throws Exception {
      Phone.start();
      Phone.english();
      Phone.playStory(false);
      for (int i = 4; i < GameMenu.images.length; i++) assertNotNull("image " + i, GameMenu.images[i]);
      assertEquals(22016, GameCanvas.levelFlags);

      Phone.smashUntil(() -> GameMenu.savedRank == 1);
      assertTrue(GameCanvas.savedFlag);
      assertEquals(1, Phone.save()[3]);
      Phone.smashOn();
      assertEquals(2, GameMenu.menuKind);
      assertTrue(GameCanvas.score >= 200);
      byte[] save = Phone.save();
      assertEquals(1, save[2]); // tier
      assertEquals(0, save[3]); // checkpoint cleared
      assertEquals(1, save[6]); // one challenge unlocked

      Phone.key(Phone.FIRE);
      Phone.waitFor("the next level", () -> GameMenu.screen == 50);
      Phone.waitFor("play", () -> GameCanvas.state == 3);
      assertEquals(1, GameCanvas.level);
      assertEquals(0, GameCanvas.subLevel);
   }
}
