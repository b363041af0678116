import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The language screen loads the chosen language's file and opens the options menu. */
public class LanguageTest {
   @Test
   public void selectLoadsThatLanguage() throws Exception {
      Phone.start();
      Phone.key(Phone.DOWN);
      Phone.key(Phone.FIRE);
      Phone.waitFor("the options menu", () -> GameMenu.screen == 2);
      assertEquals("SON", Language.strings[12]);
      // Entry 59 keeps its case; the others are upper-cased.
      assertTrue(Language.strings[59].startsWith("Gauche"));
   }
}
