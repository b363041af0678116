/*
 * Checks that back, pressed on the language screen Phone.start waits for, destroys the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class LanguageBackTest {
   @Test
   public void backStopsTheApplication() throws Exception {
      Phone.start();
      Phone.key(Phone.BACK);
      Phone.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != Hulk.midlet);
   }
}
