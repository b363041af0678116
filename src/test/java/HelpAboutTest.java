import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help scrolls while up or down is held; About shows the JAD's version and scrolls itself. */
public class HelpAboutTest {
   @Test
   public void textPanelsScroll() throws Exception {
      Phone.start();
      Phone.english();
      Phone.choose(3, 6);
      int top = Phone.intField(GameMenu.class, "textScroll");
      // Up at the top does nothing; down scrolls, and up comes back no further than the top.
      Phone.hold(Phone.UP);
      Phone.release(Phone.UP);
      assertEquals(top, Phone.intField(GameMenu.class, "textScroll"));
      Phone.hold(Phone.DOWN);
      Phone.release(Phone.DOWN);
      assertTrue(Phone.intField(GameMenu.class, "textScroll") < top);
      Phone.hold(Phone.UP);
      Phone.sleep(1000);
      Phone.release(Phone.UP);
      assertEquals(top, Phone.intField(GameMenu.class, "textScroll"));
      Phone.backToOptions();

      Phone.choose(1, 7);
      assertTrue(GameMenu.textLines.contains("VERSION 1.0.0"));
      int start = Phone.intField(GameMenu.class, "textScroll");
      Phone.waitFor("About scrolling by itself", () -> Phone.intField(GameMenu.class, "textScroll") < start);
      Phone.backToOptions();
   }
}
