import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * What a run leaves in the record store is what the next start reads: music, story
 * progress, unlocked challenges and the score tables are read and written back unchanged.
 */
public class SaveTest {
   @Test
   public void saveIsReadAndWrittenBackWhole() throws Exception {
      Phone.start();
      Phone.english();
      Phone.writeSave(4, 2, 3, 12345);
      byte[] before = Phone.save();
      Phone.choose(1, 3);
      Phone.backToOptions();
      assertEquals(4, GameMenu.levelTier);
      assertEquals(2, GameMenu.savedRank);
      assertEquals(true, GameCanvas.savedFlag);
      assertEquals(3, GameMenu.unlockedLevel);
      // Turning the music on writes the save: only the music byte changes.
      Phone.choose(0, 3);
      Phone.waitFor("the sound screen ready", () -> GameMenu.phase == 0);
      Phone.key(Phone.FIRE);
      Phone.waitFor("music on", () -> GameMenu.musicOn && GameMenu.phase == 0);
      before[1] = 1;
      assertArrayEquals(before, Phone.save());
   }
}
