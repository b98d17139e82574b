/*
 * Starts a fresh phone and answers its first questions: language 2 is saved at offset 0 and its
 * strings load from /4/2, DOWN then FIRE switches music on, and FIRE on the help image opens the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/*
 * Jobs 1 to 3: the first start, the language question and the sound question.
 */
public class StartTest {
   @Test
   public void firstStartAsksLanguageThenSoundThenShowsHelp() throws Exception {
      Phone.start("memory", 360, 640);
      // Screen 0 is current right after the start, before the language list, 1.
      assertEquals(0, BaseCanvas.screen);
      Phone.waitFor(1);
      assertEquals(9, Phone.field(GameScreen.class, "previousScreen"));
      Phone.tapItem(5, 2);
      Phone.waitFor(2);
      assertEquals(2, BaseCanvas.readInt(GameScreen.saveBuffer, 0));
      assertEquals(BaseCanvas.readLines("/4/2")[25], TextUtil.getString(25));
      Phone.key(Canvas.DOWN);
      Phone.key(Canvas.FIRE);
      Phone.waitFor(3);
      assertTrue(BaseCanvas.isMusicEnabled());
      Phone.key(Canvas.FIRE);
      Phone.waitFor(4);
   }
}
