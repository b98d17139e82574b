/*
 * The level and its board: 5 x 5 lights, where a move switches a light and its four neighbours and
 * the level is won when every light is dark. Level k presses the cells of line k of the level table
 * on a dark board; par is their count and the move limit 2 x par + 2. Also the sprite layers, the
 * coins, and the result of the last run that the result panel shows.
 */
import javax.microedition.lcdui.Graphics;

public class GameData {
   public static SpriteSheet[] layers = new SpriteSheet[25];
   public static int currentSlot = 0;
   private static int coins = 0;
   /**
    * Lit cells, row by row; null while no board is built.
    */
   private static boolean[] lights = null;
   private static int cursor = 12;
   private static int par = 0;
   private static int moveLimit = 0;
   private static int moves = 0;
   /**
    * 0 no board, 1 playing, 2 won, 3 out of moves; endFrames counts the frames since the end.
    */
   private static int phase = 0;
   private static int endFrames = 0;
   private static boolean active = false;
   private static boolean paused = false;
   /**
    * The result of the last run: won, its stars, score and gold, and whether it beat the best.
    */
   private static boolean won = false;
   private static byte stars = 0;
   private static int score = 0;
   private static int gold = 0;
   private static boolean newBest = false;
   /**
    * Cells of 60 pixels, 64 apart, the board's top left corner at (22, 150).
    */
   private static int boardX = 22;
   private static int boardY = 150;

   public static void loadLayer(int n) {
      if (layers[n] == null) {
         layers[n] = new SpriteSheet(n);
      }
   }

   public static void releaseLayer(int n) {
      layers[n] = null;
   }

   public static void releaseAll() {
      for(int i = 0; i < layers.length; ++i) {
         layers[i] = null;
      }
   }

   public static int getCurrentSlot() {
      return currentSlot;
   }

   public static void selectLevel(int slot) {
      currentSlot = slot;
      won = false;
      stars = 0;
      score = 0;
      gold = 0;
      newBest = false;
   }

   /**
    * The loader's steps: 0 starts a new run, 9 builds the board and starts play.
    */
   public static void showDigit(int step) {
      switch(step) {
      case 0:
         phase = 0;
         moves = 0;
         endFrames = 0;
         cursor = 12;
         active = false;
         paused = false;
         break;
      case 9:
         int[] presses = BaseCanvas.readNumbers(BaseCanvas.resourceLines[currentSlot]);
         lights = new boolean[25];

         for(int i = 0; i < presses.length; ++i) {
            press(presses[i]);
         }

         par = presses.length;
         moveLimit = 2 * par + 2;
         TouchInput.bounds = new int[]{boardX, boardY, boardX + 316, boardY + 316};
         TouchInput.boardBottom = boardY + 316;
         phase = 1;
         active = true;
         break;
      default:
         break;
      }
   }

   /**
    * Switches the cell and its four neighbours.
    */
   private static void press(int cell) {
      int row = cell / 5;
      int col = cell % 5;
      lights[cell] = !lights[cell];
      if (row > 0) {
         lights[cell - 5] = !lights[cell - 5];
      }

      if (row < 4) {
         lights[cell + 5] = !lights[cell + 5];
      }

      if (col > 0) {
         lights[cell - 1] = !lights[cell - 1];
      }

      if (col < 4) {
         lights[cell + 1] = !lights[cell + 1];
      }
   }

   /**
    * One frame of play: in phase 1 the keys move the cursor, fire or a press on a cell makes a
    * move; about a second after a win or the last move the run ends on the result panel.
    */
   public static void tick() {
      if (!active || paused) {
         return;
      }

      if (phase == 1) {
         if (BaseCanvas.isUpPressed() && cursor >= 5) {
            cursor -= 5;
         } else if (BaseCanvas.isDownPressed() && cursor < 20) {
            cursor += 5;
         } else if (BaseCanvas.isLeftPressed() && cursor % 5 > 0) {
            --cursor;
         } else if (BaseCanvas.isRightPressed() && cursor % 5 < 4) {
            ++cursor;
         } else if (BaseCanvas.isSelectPressed()) {
            move(cursor);
         }

         for(int i = 0; i < 25 && phase == 1; ++i) {
            if (BaseCanvas.isPointerPressedIn(boardX + i % 5 * 64, boardY + i / 5 * 64, 60, 60)) {
               cursor = i;
               move(i);
            }
         }
      } else if (++endFrames == 30) {
         if (phase == 2) {
            storeResult();
         }

         GameScreen.setScreen(14);
      }
   }

   private static void move(int cell) {
      press(cell);
      ++moves;
      boolean dark = true;

      for(int i = 0; i < 25; ++i) {
         dark = dark && !lights[i];
      }

      if (dark) {
         phase = 2;
      } else if (moves >= moveLimit) {
         phase = 3;
      }
   }

   /**
    * Scores the win, keeps a better score as the level's best, opens the next level, adds the gold
    * to the coins and saves.
    */
   private static void storeResult() {
      won = true;
      if (moves <= par) {
         stars = 3;
      } else if (moves <= 2 * par) {
         stars = 2;
      } else {
         stars = 1;
      }

      gold = moveLimit - moves;
      score = 100 * stars + 10 * gold;
      newBest = score > BaseCanvas.readInt(GameScreen.saveBuffer, 12 + 6 * currentSlot + 2);
      if (newBest) {
         GameScreen.setSlot(currentSlot, stars, score);
      }

      GameScreen.unlockSlot(currentSlot);
      coins += gold;
      GameScreen.saveProgress(true);
   }

   /**
    * The board, the cursor, the level number and the moves, and the end text in phases 2 and 3.
    */
   public static void draw(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 360, 640);
      TextUtil.setFont(0);
      TextUtil.drawString(g, new StringBuffer().append(TextUtil.getString(53)).append(" ").append(currentSlot + 1).toString(), 180, 40, Graphics.HCENTER);
      TextUtil.drawString(g, new StringBuffer().append(TextUtil.getString(58)).append(": ").append(moves).append("/").append(moveLimit).toString(), 180, 90, Graphics.HCENTER);

      for(int i = 0; i < 25; ++i) {
         g.setColor(lights[i] ? 16765000 : 3158080);
         g.fillRect(boardX + i % 5 * 64, boardY + i / 5 * 64, 60, 60);
      }

      g.setColor(16777215);
      g.drawRect(boardX + cursor % 5 * 64 - 2, boardY + cursor / 5 * 64 - 2, 63, 63);
      if (phase == 2 || phase == 3) {
         TextUtil.drawString(g, TextUtil.getString(phase == 2 ? 29 : 30), 180, TouchInput.boardBottom + 40, Graphics.HCENTER);
      }
   }

   public static int getPhase() {
      return phase;
   }

   /**
    * True while the board is left for the pause menu.
    */
   public static void setPaused(boolean pausedNow) {
      paused = pausedNow;
   }

   public static void setActive(boolean activeNow) {
      active = activeNow;
   }

   /**
    * Drops the board; the result stays for the result panel.
    */
   public static void clearBoard() {
      lights = null;
      phase = 0;
      active = false;
   }

   public static boolean isWon() {
      return won;
   }

   public static byte getEarnedStars() {
      return stars;
   }

   public static int getScore() {
      return score;
   }

   public static int getGold() {
      return gold;
   }

   public static int getMoves() {
      return moves;
   }

   /**
    * The stars of all levels, as saved.
    */
   public static int getStars() {
      int total = 0;

      for(int i = 0; i < 80; ++i) {
         total += BaseCanvas.readByte(GameScreen.saveBuffer, 12 + 6 * i);
      }

      return total;
   }

   public static int getLevelCount() {
      int open = 0;

      for(int i = 0; i < 80; ++i) {
         if (!GameScreen.isSlotLocked(i)) {
            ++open;
         }
      }

      return open;
   }

   public static boolean isNewBest() {
      return newBest;
   }

   public static int getCoins() {
      return coins;
   }

   public static void setCoins(int value) {
      coins = value;
   }

   public static boolean isTier1() {
      return currentSlot == 0;
   }

   public static boolean isTier2() {
      return currentSlot == 20;
   }

   public static boolean isTier3() {
      return currentSlot == 40;
   }

   public static boolean isTier4() {
      return currentSlot == 60;
   }
}
