/*
 * Drives levels through the grid (12), the intro (15), the board (10) and the result (14),
 * checking the slot, page and texts that each step leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Jobs 9 to 11 and 13: the level grid, the level intro, the board and the result panel.
 */
public class LevelTest {
   @BeforeClass
   public static void startGame() throws Exception {
      Phone.startToMainMenu("memory", 0);
   }

   /**
    * Four columns 70 pixels apart with the first centre at (65, 205), so cell 12 is column 0, row
    * 3, tapped at (65, 415).
    */
   static void tapGridCell(int cell) throws Exception {
      Phone.tap(65 + cell % 4 * 70, 205 + cell / 4 * 70);
   }

   static String introText() throws Exception {
      return (String)Phone.field(TextUtil.class, "pendingText");
   }

   @Test
   public void gridSelectsTurnsPagesAndIgnoresLockedLevels() throws Exception {
      Phone.show(4);
      Phone.tapItem(3, 0);
      Phone.waitFor(12);
      // From cell 0, RIGHT then DOWN reach 5, so DOWN steps four cells.
      Phone.key(Canvas.RIGHT);
      Phone.key(Canvas.DOWN);
      assertEquals(5, Phone.field(GameScreen.class, "gridSelected"));
      // Six page turns from page 0 end on page 4, so turning stops at that page.
      for(int i = 0; i < 6; ++i) {
         Phone.key(Phone.SOFT_RIGHT);
      }

      assertEquals(4, Phone.field(GameScreen.class, "gridPageIndex"));
      Phone.key(Phone.SOFT_LEFT);
      assertEquals(3, Phone.field(GameScreen.class, "gridPageIndex"));
      Phone.key(Canvas.LEFT);
      assertEquals(2, Phone.field(GameScreen.class, "gridPageIndex"));
      Phone.key(Phone.SOFT_LEFT);
      Phone.key(Phone.SOFT_LEFT);
      // Back on page 0, tapping cell 12 only selects it and the grid stays open.
      tapGridCell(12);
      Phone.waitFor(12);
      assertEquals(12, Phone.field(GameScreen.class, "gridSelected"));
      Phone.key(Phone.SOFT_LEFT);
      Phone.waitFor(4);
   }

   @Test
   public void firstLevelShowsTierTextAndIsSolvedByTaps() throws Exception {
      Phone.show(12);
      tapGridCell(0);
      Phone.waitFor(15);
      assertTrue(introText().startsWith(TextUtil.getString(50).substring(0, 5)));
      Phone.key(Phone.SOFT_RIGHT);
      Phone.waitFor(10);
      int[] presses = BaseCanvas.readNumbers(BaseCanvas.resourceLines[0]);
      for(int i = 0; i < presses.length; ++i) {
         Phone.tapCell(presses[i]);
      }

      Phone.waitFor(14);
      assertTrue(GameData.isWon());
      assertEquals(3, GameData.getEarnedStars());
      assertFalse(GameScreen.isSlotLocked(1));
      // The third result button, two steps right, goes on to slot 1's intro, whose text starts
      // like string 48.
      Phone.key(Canvas.RIGHT);
      Phone.key(Canvas.RIGHT);
      Phone.key(Canvas.FIRE);
      Phone.waitFor(15);
      assertEquals(1, GameData.getCurrentSlot());
      assertTrue(introText().startsWith(TextUtil.getString(48).substring(0, 5)));
   }

   @Test
   public void keysMoveTheCursorAndSwitchLightsThenReplay() throws Exception {
      Phone.toBoard(1);
      // Slot 1 is solved by one press on cell 4, which two UP and two RIGHT steps of the cursor
      // reach.
      assertEquals("4", BaseCanvas.resourceLines[1]);
      Phone.key(Canvas.UP);
      Phone.key(Canvas.UP);
      Phone.key(Canvas.RIGHT);
      Phone.key(Canvas.RIGHT);
      Phone.key(Canvas.FIRE);
      Phone.waitFor(14);
      assertTrue(GameData.isWon());
      Phone.key(Canvas.FIRE);
      Phone.waitFor(15);
      assertEquals(1, GameData.getCurrentSlot());
   }

   @Test
   public void runningOutOfMovesEndsUnsolvedThenGrid() throws Exception {
      Phone.toBoard(0);
      // Four taps on one cell cancel in pairs, so the result shows the level unsolved; RIGHT then
      // FIRE picks the second button, back to the grid.
      for(int i = 0; i < 4; ++i) {
         Phone.tapCell(0);
      }

      Phone.waitFor(14);
      assertFalse(GameData.isWon());
      Phone.key(Canvas.RIGHT);
      Phone.key(Canvas.FIRE);
      Phone.waitFor(12);
   }
}
