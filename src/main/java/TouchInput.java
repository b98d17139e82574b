/*
 * The board's touch area, set by GameData when it builds the board: its corners, and its bottom
 * edge, below which a press opens the pause menu.
 */
public class TouchInput {
   public static int boardBottom = 0;
   static int[] bounds = new int[4];

   /**
    * Corners {x1, y1, x2, y2} of the board.
    */
   public static int[] getBounds() {
      return bounds;
   }
}
