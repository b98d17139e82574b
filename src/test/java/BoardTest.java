/*
 * play() opens a level, taps its cells and waits for the result screen, 14, so the assertions read
 * that finished level's figures.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/*
 * The rules the board rests on: what a move switches, the end of a level, stars, score, gold and
 * the best score.
 */
public class BoardTest {
   @BeforeClass
   public static void startGame() throws Exception {
      Phone.startToMainMenu("memory", 0);
   }

   /**
    * Lit cell indices in order, each followed by a space; an all-dark board gives the empty
    * string.
    */
   static String lit() throws Exception {
      boolean[] lights = (boolean[])Phone.field(GameData.class, "lights");
      StringBuffer cells = new StringBuffer();
      for(int i = 0; i < lights.length; ++i) {
         if (lights[i]) {
            cells.append(i).append(' ');
         }
      }

      return cells.toString();
   }

   static void play(int slot, int[] cells) throws Exception {
      Phone.toBoard(slot);
      for(int i = 0; i < cells.length; ++i) {
         Phone.tapCell(cells[i]);
      }

      Phone.waitFor(14);
   }

   @Test
   public void moveSwitchesTheCellAndItsNeighboursWithoutWrapping() throws Exception {
      Phone.toBoard(0);
      assertEquals("5 10 11 15 ", lit());
      // Rows hold five cells. Tapping corner 24 also switches 23 and 19; tapping 4 switches 3 and
      // 9 but not 5, the next row's first cell; tapping 10 switches 5, 11 and 15 but not 9, the
      // row above's last cell.
      Phone.tapCell(24);
      assertEquals("5 10 11 15 19 23 24 ", lit());
      Phone.tapCell(4);
      assertEquals("3 4 5 9 10 11 15 19 23 24 ", lit());
      Phone.tapCell(10);
      assertEquals("3 4 9 19 23 24 ", lit());
   }

   @Test
   public void starsScoreGoldAndBestScore() throws Exception {
      assertEquals("2 17", BaseCanvas.resourceLines[5]);
      int coins = GameData.getCoins();
      play(5, new int[]{2, 17});
      assertEquals(3, GameData.getEarnedStars());
      assertEquals(340, GameData.getScore());
      assertTrue(GameData.isNewBest());
      // Each pair of taps on cell 0 cancels out but costs two moves: 4 moves drop to 2 stars and
      // 220, and 6 moves drop to 1 star and 100.
      play(5, new int[]{0, 0, 2, 17});
      assertEquals(2, GameData.getEarnedStars());
      assertEquals(220, GameData.getScore());
      assertFalse(GameData.isNewBest());
      play(5, new int[]{0, 0, 0, 0, 2, 17});
      assertTrue(GameData.isWon());
      assertEquals(1, GameData.getEarnedStars());
      assertEquals(100, GameData.getScore());
      assertEquals(coins + 4 + 2, GameData.getCoins());
      // Slot 5's entry starts at 12 + 6 * 5 = 42; its stars byte and the int at 44 keep the first
      // play's best, not the last play's.
      assertEquals(3, BaseCanvas.readByte(GameScreen.saveBuffer, 12 + 6 * 5));
      assertEquals(340, BaseCanvas.readInt(GameScreen.saveBuffer, 12 + 6 * 5 + 2));
   }
}
