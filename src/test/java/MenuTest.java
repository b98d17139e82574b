/*
 * Walks the options (6), language list (1), help (7) and about (11) screens from the main menu,
 * reading private fields and texts at each step; the last test calls the wrapper directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Jobs 4 to 7: the main menu, the options, the help pages and the about screen; and the text
 * wrapping that the help pages rest on.
 */
public class MenuTest {
   @BeforeClass
   public static void startGame() throws Exception {
      Phone.startToMainMenu("memory", 0);
   }

   @Before
   public void toMainMenu() throws Exception {
      Phone.show(4);
   }

   @Test
   public void mainMenuOpensGridOptionsAndExitQuestion() throws Exception {
      // Item 0 opens the grid, 12, and the left soft key there goes back; DOWN then FIRE opens
      // item 1, the options.
      Phone.tapItem(3, 0);
      Phone.waitFor(12);
      Phone.key(Phone.SOFT_LEFT);
      Phone.waitFor(4);
      Phone.key(Canvas.DOWN);
      Phone.key(Canvas.FIRE);
      Phone.waitFor(6);
      Phone.key(Phone.SOFT_RIGHT);
      Phone.waitFor(4);
      // After two DOWN steps the left soft key picks item 2 just as FIRE would, opening the exit
      // question, 13.
      Phone.key(Canvas.DOWN);
      Phone.key(Canvas.DOWN);
      Phone.key(Phone.SOFT_LEFT);
      Phone.waitFor(13);
   }

   @Test
   public void soundOptionSwitchesMusicOffAndOn() throws Exception {
      // Options item 0 flips music on each tap, and the options stay open.
      Phone.tapItem(3, 1);
      Phone.waitFor(6);
      boolean before = BaseCanvas.isMusicEnabled();
      Phone.tapItem(4, 0);
      assertEquals(!before, BaseCanvas.isMusicEnabled());
      Phone.tapItem(4, 0);
      assertEquals(before, BaseCanvas.isMusicEnabled());
      assertEquals(6, BaseCanvas.screen);
   }

   @Test
   public void languageFromOptionsIsSavedAndLeadsBackToOptions() throws Exception {
      Phone.tapItem(3, 1);
      Phone.waitFor(6);
      Phone.tapItem(4, 1);
      Phone.waitFor(1);
      // Choosing language 4 saves 4 at offset 0 and loads its strings from /4/4.
      Phone.tapItem(5, 4);
      Phone.waitFor(6);
      assertEquals(4, BaseCanvas.readInt(GameScreen.saveBuffer, 0));
      assertEquals(BaseCanvas.readLines("/4/4")[17], TextUtil.getString(17));
      Phone.tapItem(4, 1);
      Phone.waitFor(1);
      // The right soft key leaves the language list with nothing chosen; language 0 is then chosen
      // again so later tests read its strings.
      Phone.key(Phone.SOFT_RIGHT);
      Phone.waitFor(6);
      Phone.tapItem(4, 1);
      Phone.waitFor(1);
      Phone.tapItem(5, 0);
      Phone.waitFor(6);
      assertEquals(BaseCanvas.readLines("/4/0")[17], TextUtil.getString(17));
   }

   @Test
   public void helpTurnsPagesAndTextsByKeysAndTaps() throws Exception {
      Phone.tapItem(3, 1);
      Phone.waitFor(6);
      Phone.tapItem(4, 2);
      Phone.waitFor(7);
      // Pages turn by the arrow keys and by taps on either side: RIGHT gives 1, a tap at x 300
      // gives 2, and a tap at x 60 followed by LEFT brings it back to 0.
      assertEquals(0, Phone.field(GameScreen.class, "pageIndex"));
      Phone.key(Canvas.RIGHT);
      assertEquals(1, Phone.field(GameScreen.class, "pageIndex"));
      Phone.tap(300, 200);
      assertEquals(2, Phone.field(GameScreen.class, "pageIndex"));
      Phone.tap(60, 200);
      Phone.key(Canvas.LEFT);
      assertEquals(0, Phone.field(GameScreen.class, "pageIndex"));
      // Help's right soft key leads to the main menu, not the options.
      Phone.key(Phone.SOFT_RIGHT);
      Phone.waitFor(4);
   }

   @Test
   public void aboutShowsHeaderThenTextAndGoesBack() throws Exception {
      Phone.tapItem(3, 1);
      Phone.waitFor(6);
      Phone.tapItem(4, 3);
      Phone.waitFor(11);
      String shown = (String)Phone.field(TextUtil.class, "pendingText");
      // The about text is string 60, a blank line, then string 23.
      assertTrue(shown, shown.startsWith(TextUtil.getString(60) + "\n\n" + TextUtil.getString(23).substring(0, 5)));
      Phone.key(Phone.SOFT_RIGHT);
      Phone.waitFor(4);
   }

   @Test
   public void wrappingKeepsLinesWithinWidthAndKeepsBreaks() throws Exception {
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      // The width fits "alpha beta" exactly, so gamma starts a new line; the kept break starts
      // delta's line, and the word too long for the width stands whole on its own line.
      int width = font.stringWidth("alpha beta");
      String wrapped = TextUtil.wrapText("alpha beta gamma\ndelta verylongwordthatcannotfit", width);
      assertEquals("alpha beta\ngamma\ndelta\nverylongwordthatcannotfit", wrapped);
      assertEquals(4, TextUtil.lineCount());
   }
}
