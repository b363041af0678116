import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The high scores show five tables; left and right cycle the challenge, back returns. */
public class HighScoresTest {
   @Test
   public void leftAndRightCycleTheTables() throws Exception {
      Phone.start();
      Phone.english();
      Phone.choose(2, 4);
      assertEquals(0, GameCanvas.challenge);
      Phone.key(Phone.LEFT);
      assertEquals(4, GameCanvas.challenge);
      Phone.key(Phone.RIGHT);
      Phone.key(Phone.RIGHT);
      assertEquals(1, GameCanvas.challenge);
      Phone.backToOptions();
   }
}
