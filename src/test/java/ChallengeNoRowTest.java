import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** A challenge score that beats no row of the table goes back to the options menu. */
public class ChallengeNoRowTest {
   @Test
   public void tableUnchanged() throws Exception {
      ChallengeTest.playFirstChallenge(99999);
      byte[] before = Phone.save();
      Phone.key(Phone.FIRE);
      Phone.ready(2);
      assertArrayEquals(before, Phone.save());
   }
}
