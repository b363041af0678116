import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A level completed at the last tier, 7, stays there (the save has no tier beyond) and leads to the ending. */
public class TierCapTest {
   @Test
   public void tierStaysAtSeven() throws Exception {
      Phone.start();
      Phone.writeSave(7, 0, 5, 1000);
      Phone.english();
      Phone.playStory(true);
      Phone.smashOn();
      assertEquals(7, GameMenu.levelTier);
      assertEquals(7, Phone.save()[2]);
      Phone.key(Phone.FIRE);
      Phone.waitFor("the ending", () -> GameMenu.screen == 54);
      Phone.waitFor("the title", () -> GameMenu.screen == 52);
   }
}
