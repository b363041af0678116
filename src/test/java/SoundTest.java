import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With "sound" in the JAD music starts on; the sound screen toggles it and saves it. */
public class SoundTest {
   @Test
   public void toggleIsSaved() throws Exception {
      Phone.start("sound: on");
      Phone.english();
      assertTrue(GameMenu.musicOn);
      Phone.choose(1, 3);
      Phone.waitFor("the sound screen ready", () -> GameMenu.phase == 0);
      Phone.key(Phone.FIRE);
      // The save is read once the sound screen is back: reading it while the game writes it fails that write.
      Phone.waitFor("music off", () -> !GameMenu.musicOn && GameMenu.phase == 0);
      assertEquals(0, Phone.save()[1]);
      Phone.backToOptions();
      // Entering the options menu reloads the save.
      assertEquals(false, GameMenu.musicOn);
   }
}
