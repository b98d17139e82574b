/*
 * Before each test, level 0's board is open with one move made, so each way into the pause menu,
 * 8, can be checked against that move count.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Job 12: the pause menu, opened by the left soft key, a tap below the board or an interruption.
 */
public class PauseTest {
   @BeforeClass
   public static void startGame() throws Exception {
      Phone.startToMainMenu("memory", 0);
   }

   @Before
   public void toBoard() throws Exception {
      Phone.toBoard(0);
      Phone.tapCell(0);
   }

   @Test
   public void leftSoftKeyPausesAndContinueKeepsTheBoard() throws Exception {
      Phone.key(Phone.SOFT_LEFT);
      Phone.waitFor(8);
      // Continue, item 0, returns to the same board: the count stays 1 and rises on the next tap.
      Phone.tapItem(3, 0);
      Phone.waitFor(10);
      assertEquals(1, GameData.getMoves());
      Phone.tapCell(0);
      assertEquals(2, GameData.getMoves());
   }

   @Test
   public void tapBelowTheBoardPausesAndMainMenuLeaves() throws Exception {
      // y 560 lies below the board.
      Phone.tap(180, 560);
      Phone.waitFor(8);
      Phone.tapItem(3, 2);
      Phone.waitFor(4);
   }

   @Test
   public void interruptionPausesAndRestartOpensTheIntro() throws Exception {
      // hideNotify is what the platform calls when the canvas leaves the screen; Restart then goes
      // through the intro to a board with no moves made.
      Phone.canvas().hideNotify();
      Phone.waitFor(8);
      Phone.tapItem(3, 1);
      Phone.waitFor(15);
      Phone.key(Phone.SOFT_RIGHT);
      Phone.waitFor(10);
      assertEquals(0, GameData.getMoves());
   }
}
