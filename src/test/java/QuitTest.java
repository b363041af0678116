import org.junit.Test;
import org.microemu.MIDletBridge;

/** No on the quit question returns; Yes plays the closing logos and stops the application. */
public class QuitTest {
   @Test
   public void yesStopsTheApplication() throws Exception {
      Phone.start();
      Phone.english();
      Phone.choose(5, 8);
      // The cursor starts on No.
      Phone.waitFor("the question ready", () -> GameMenu.phase == 0);
      Phone.key(Phone.FIRE);
      Phone.ready(2);
      Phone.choose(0, 8);
      Phone.waitFor("the question ready", () -> GameMenu.phase == 0);
      Phone.key(Phone.UP);
      Phone.key(Phone.FIRE);
      Phone.waitFor("the closing logos", () -> GameMenu.screen == 51);
      Phone.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != Hulk.midlet);
   }
}
