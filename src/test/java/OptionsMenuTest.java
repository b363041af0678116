import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Each of the options menu's six entries reaches its screen, and back returns. */
public class OptionsMenuTest {
   @Test
   public void eachEntryReachesItsScreen() throws Exception {
      Phone.start();
      Phone.english();
      // Back is ignored on the options menu itself.
      Phone.key(Phone.BACK);
      Phone.sleep(500);
      assertEquals(2, GameMenu.screen);
      int[] screens = {1, 3, 4, 6, 7, 8};
      for (int i = 0; i < screens.length; i++) {
         // Back returns with the cursor on the entry just left.
         Phone.choose(i == 0 ? 0 : 1, screens[i]);
         Phone.backToOptions();
      }
   }
}
