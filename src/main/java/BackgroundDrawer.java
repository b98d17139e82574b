/*
 * The menus of screens 1, 2, 4, 6, 8 and 13: message ids stacked in a rect over the shared
 * background, or over the board for the pause menu, one of them selected. A choice goes to the
 * handler of the current screen in GameScreen.
 */
import javax.microedition.lcdui.Graphics;

public class BackgroundDrawer {
   /**
    * [0] the rect given to setLayout, [1 + i] the rect of item i.
    */
   public static int[][] bounds = null;
   public static int selectedIndex = 0;
   /**
    * Set by the left soft key: the next update acts on the selection.
    */
   public static boolean selectPressed = false;
   /**
    * Asks the next drawBackground to paint the background.
    */
   public static boolean redraw = false;
   private static int[] items = null;
   private static boolean overlay = false;

   public static void setLayout(int x, int y, int w, int h, int[] ids, boolean over) {
      items = ids;
      overlay = over;
      selectedIndex = 0;
      redraw = true;
      if (!overlay && GameSprite.backgroundImage == null) {
         GameSprite.backgroundImage = TextUtil.loadImage("/3", 2);
      }

      // Items of 50 pixels with 10 between them, two thirds of the width, centred in the rect.
      bounds = new int[ids.length + 1][];
      bounds[0] = new int[]{x, y, w, h};
      int top = y + (h - ids.length * 60 + 10) / 2;

      for(int i = 0; i < ids.length; ++i) {
         bounds[1 + i] = new int[]{x + w / 6, top + i * 60, w * 2 / 3, 50};
      }
   }

   /**
    * Up and down move the selection and a press on an item selects it; a release on an item,
    * fire or the left soft key acts.
    */
   public static void update() {
      boolean act = selectPressed || BaseCanvas.isSelectPressed();
      selectPressed = false;
      if (BaseCanvas.isUpPressed() && selectedIndex > 0) {
         --selectedIndex;
      } else if (BaseCanvas.isDownPressed() && selectedIndex + 1 < items.length) {
         ++selectedIndex;
      }

      for(int i = 0; i < items.length; ++i) {
         int[] item = bounds[1 + i];
         if (BaseCanvas.isPointerPressedIn(item[0], item[1], item[2], item[3])) {
            selectedIndex = i;
         }

         if (BaseCanvas.isPointerReleasedIn(item[0], item[1], item[2], item[3])) {
            selectedIndex = i;
            act = true;
         }
      }

      if (act) {
         switch(BaseCanvas.screen) {
         case 1:
            GameScreen.onLanguageAction();
            break;
         case 2:
            GameScreen.onSoundAction();
            break;
         case 4:
            GameScreen.onMainMenuAction();
            break;
         case 6:
            GameScreen.onOptionsAction();
            break;
         case 8:
            GameScreen.onPauseAction();
            break;
         case 13:
            GameScreen.onExitAction();
            break;
         default:
            break;
         }
      }
   }

   /**
    * Paints the background when asked, then the items every frame, the selected one lit.
    */
   public static void drawBackground(Graphics g) {
      if (redraw) {
         redraw = false;
         if (!overlay) {
            g.drawImage(GameSprite.backgroundImage, 0, 0, 0);
         }
      }

      TextUtil.setFont(0);

      for(int i = 0; i < items.length; ++i) {
         int[] item = bounds[1 + i];
         g.setColor(i == selectedIndex ? 3166400 : 2105376);
         g.fillRect(item[0], item[1], item[2], item[3]);
         TextUtil.drawString(g, TextUtil.getString(items[i]), item[0] + item[2] / 2, item[1] + item[3] / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
   }

   public static void clear() {
      items = null;
   }
}
