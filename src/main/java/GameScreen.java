/*
 * Drives every screen of the game on one canvas: a splash, a timed loader, choice menus, help,
 * paged text, an 80-slot level grid, a result panel, an intro panel and the board. The inherited
 * screen field holds the current id. Each render, updateScreen runs that screen's setup when
 * screenStep is 0 or 512, then its per-frame update. drawScreen paints only after setup has raised
 * screenStep to 513. Every change must go through setScreen, because leaveScreen releases the old
 * screen's resources and prepares the next; stateFlags bits gate each screen's draw and update,
 * and slot progress is packed into saveBuffer and kept in a record store.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends BaseCanvas {
   static {
      // All layout in this class is in a 360 by 640 design space; every hard-coded 360, 180, 320
      // and 640 refers to it.
      BaseCanvas.setDesignWidth(360);
      BaseCanvas.setDesignHeight(640);
   }

   /**
    * Selects pointer wording (messages 27 and 16) and touchHelpTexts instead of the key variants.
    */
   private static boolean hasPointer = false;
   private static boolean repaintPending = false;
   /**
    * Each init sets its FLAG_ bit and each release clears it, and the matching draw and update
    * methods return early while the bit is clear; the result screen 14 reuses FLAG_GRID.
    */
   public static int stateFlags = 0;
   public static int FLAG_SPLASH = 1;
   public static int FLAG_INFO = 2;
   public static int FLAG_BOARD = 4;
   public static int FLAG_LOADING = 8;
   public static int FLAG_HELP = 16;
   public static int FLAG_HELP_TEXTS = 32;
   public static int FLAG_BUTTONS = 64;
   public static int FLAG_BIT7 = 128;
   public static int FLAG_BIT8 = 256;
   public static int FLAG_GRID = 512;
   public static int FLAG_INTRO = 1024;
   /**
    * One-shot redraw requests: bit 8 asks drawLoading to repaint its text and bit 16 asks drawHelp
    * to repaint the help image; each draw clears its own bit.
    */
   public static int pendingDrawFlags = 0;
   /**
    * Screen that was current before the last setScreen, read by returnToPreviousScreen and by
    * screens 1 and 6 to choose buttons and where to go next.
    */
   private static int previousScreen = 0;
   private static int screenTimer = 0;
   /**
    * 0 after setScreen, 512 after returnToPreviousScreen or onInterrupt, 513 once updateScreen
    * has run the setup branch; drawing needs a value above 512.
    */
   private static int screenStep = 0;
   private static long splashStartTime = 0L;
   private static GameSprite splashLogo = null;
   private static GameSprite splashBackground;
   /**
    * Index 0 is the sprite made by ensureProgressBar, index 1 the bar animation whose end lets the
    * loader leave.
    */
   private static GameSprite[] loadingSprites = new GameSprite[2];
   private static int loadingPhase = 0;
   private static int loadingProgress = 0;
   private static int loadingTarget = 0;
   private static int loadingTextY;
   private static boolean loadingReady = false;
   private static Image helpImage = null;
   public static int pendingCounter = 0;
   /**
    * Message ids of the items that the menu screens hand to BackgroundDrawer.setLayout;
    * soundItems and exitItems hold the same values.
    */
   private static final int[] languageItems = new int[]{4, 5, 8, 3, 7};
   private static final int[] soundItems = new int[]{20, 19};
   public static final int[] mainMenuItems = new int[]{14, 17, 0};
   public static int[] optionsItems = new int[]{11, 2, 1, 22};
   public static final int[] infoFrames = new int[]{19, 20};
   public static final int[] pauseItems = new int[]{21, 59, 9};
   private static final int[] exitItems = new int[]{20, 19};
   /**
    * -1 until a choice is read from the save record or picked on screen 1; it is stored at offset
    * 0 of saveBuffer and selects the messages and the title layer used by loadLanguageTitles.
    */
   private static int language = -1;
   /**
    * Four sprites: 0 left button, 1 its icon, 2 right button, 3 its icon; built once by
    * createButtons and kept until releaseButtons.
    */
   public static GameSprite[] buttonSprites = null;
   public static GameSprite[] buttonShadows = null;
   /**
    * Index 0 is the left side, 1 the right; 0 or -1 means inactive and 1 to 5 pick the icon frame.
    * buttonDown marks a pointer press that started on that side and is still tracked.
    */
   private static int[] buttonHeld = new int[]{-1, -1};
   private static boolean[] buttonDown = new boolean[]{false, false};
   private static String titleText = null;
   private static String helpTextsTitle = null;
   /**
    * String ids of the texts paged through on screen 7, in order; the two lists differ only in
    * their first entry, chosen by hasPointer.
    */
   private static final int[] keyHelpTexts = new int[]{32, 33, 34, 35, 43, 38, 36, 42, 39, 40, 37, 46, 41, 44, 47, 45};
   private static final int[] touchHelpTexts = new int[]{31, 33, 34, 35, 43, 38, 36, 42, 39, 40, 37, 46, 41, 44, 47, 45};
   /**
    * Frames of layer 6 drawn as a label row above the text with the same page index; an empty
    * array reserves no label band.
    */
   private static final int[][] helpTextLabels = new int[][]{new int[0], new int[0], new int[0], new int[0], {9}, {12}, {1}, {10}, {5}, {7}, {11}, {13}, {0}, {3}, {15, 16, 17, 18}, {14}};
   private static int[] helpTexts;
   private static int pageIndex;
   private static int pageSize;
   private static int pageCount;
   /**
    * Page geometry set by showPage; pageSize is lines per page and pageCount the pages of the
    * current text.
    */
   private static int pageWidth = 240;
   private static int pageHeight = 426;
   private static int pageMargin = 1;
   private static int currentPage;
   private static String pageText;
   /**
    * Taps at or below this y, the top of the soft buttons, are not counted as page turns.
    */
   private static int scrollLimit = 426;
   private static int textOffsetX;
   private static int textOffsetY;
   private static int[] measuredSize;
   private static int[] measuredMetrics;
   private static int[] pageLabels;
   private static SpriteSheet pageFont;
   private static int textAreaHeight;
   private static int layoutLeft;
   private static int layoutMid;
   private static int layoutRight;
   private static int scrollStep;
   /**
    * Offset of the bouncing page arrows, moved one pixel per drawPageFrame call.
    */
   private static int slideOffset = 0;
   private static boolean scrollDir;
   private static String infoText;
   private static int infoOffsetX = 0;
   private static int infoOffsetY = 35;
   private static boolean infoDirty = false;
   private static String emptyString = "";
   /**
    * Per-level data for 80 levels: slotStars holds the best stars and picks the grid icon,
    * slotOpen holds 1 for an open slot, slotScores the best score.
    */
   private static final byte[] slotStars = new byte[80];
   private static final int[] slotScores = new int[80];
   private static final byte[] slotOpen = new byte[80];
   /**
    * Record image: int language at 0, int coins at 8, then 80 slots of 6 bytes from 12, so 12 +
    * 480 = 492 bytes.
    */
   static byte[] saveBuffer = new byte[492];
   /**
    * Grid layout computed by initGrid; pageCapacity is the number of usable cells on the current
    * page, fewer on a partial last page.
    */
   private static int gridPageIndex = 0;
   private static int gridSelected = 0;
   private static int cellSize = 0;
   private static int cellGap = 0;
   private static int gridCols = 0;
   private static int gridRows = 0;
   private static int pageCapacity = 0;
   private static int gridOriginX = 0;
   private static int gridOriginY = 0;
   private static int menuSelection = 0;
   /**
    * Visibility of the two optional title lines, new best and next level open, and of the third
    * bottom icon on screen 14, decided in layoutResult.
    */
   private static boolean showNewBest = true;
   private static boolean showNextOpen = true;
   private static boolean showNextIcon = true;
   /**
    * Vertical rows and bottom icon columns of screen 14, all derived from frame sizes in
    * layoutResult.
    */
   private static int optTop = 0;
   private static int optRowHeight = 0;
   private static int optBottom = 0;
   private static int optTitleY = 0;
   private static int optRowY1 = 0;
   private static int optRowY2 = 0;
   private static int optRowY3 = 0;
   private static int optRowY4 = 0;
   private static int optRowY5 = 0;
   private static int optRowY6 = 0;
   private static int optRowY7 = 0;
   private static int optRowY8 = 0;
   private static int optColX1 = 0;
   private static int optColX2 = 0;
   private static int optColX3 = 0;
   private static int optColBottom = 0;
   private static int optIconSize = 0;
   private static UiPanel introBanner;
   /**
    * Panel of screen 15: introLeft and introRight are its left and right edges, introTop its top
    * and introBottom a fixed bottom of 512; introWidth is the inner width and introPadding a
    * padding of a thirtieth of it.
    */
   private static int introLeft = 0;
   private static int introTop = 0;
   private static int introRight = 0;
   private static int introBottom = 0;
   private static int introWidth = 0;
   private static int introPadding = 0;
   private static int introMessageId = 48;

   public static boolean isPointerEnabled() {
      return hasPointer;
   }

   /**
    * Binds digits 1 to 9 (codes 49 to 57) to ids 7 to 15, '*' to 16, '#' to 17, the game actions
    * UP, DOWN, LEFT, RIGHT and FIRE (1, 6, 2, 5, 8) to 1 to 5, and the soft codes -6 and -7 to 18
    * and 19. The game action bindings receive input because mapKeyCode already turns direction
    * keys into those action codes.
    */
   public void onStart() {
      super.onStart();
      this.mapKeys();
      this.bindAction(false, 49, 7);
      this.bindAction(false, 50, 8);
      this.bindAction(false, 51, 9);
      this.bindAction(false, 52, 10);
      this.bindAction(false, 53, 11);
      this.bindAction(false, 54, 12);
      this.bindAction(false, 55, 13);
      this.bindAction(false, 56, 14);
      this.bindAction(false, 57, 15);
      this.bindAction(false, 35, 17);
      this.bindAction(false, 42, 16);
      this.bindAction(false, 1, 1);
      this.bindAction(false, 6, 2);
      this.bindAction(false, 2, 3);
      this.bindAction(false, 5, 4);
      this.bindAction(false, 8, 5);
      this.bindAction(false, -6, 18);
      this.bindAction(false, -7, 19);
      BaseCanvas.setTickRate(30);
      BaseCanvas.setFrameDelay(1000);
   }

   // Digits, '*' and '#' pass through; other keys become their game action when it is a direction or fire.
   private final int mapKeyCode(int keyCode, int left, int right) {
      // The two given codes, the soft keys -6 and -7 in every caller, pass through unchanged so
      // their bindings still match.
      if (keyCode != left && keyCode != right) {
         try {
            switch(keyCode) {
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
               return keyCode;
            default:
               // Canvas.getGameAction throws IllegalArgumentException for a code that is not a
               // valid key, hence the catch that keeps the raw code; actions other than the five
               // listed, such as the game keys, also keep the raw code.
               int action = this.getGameAction(keyCode);
               if (action == 1 || action == 6 || action == 2 || action == 5 || action == 8) {
                  return action;
               }
               break;
            }
         } catch (Exception e) {
            return keyCode;
         }

         return keyCode;
      } else {
         return keyCode;
      }
   }

   public GameScreen(Object owner, Object display) {
      super(owner, display);
      hasPointer = this.hasPointerEvents();
      hasPointer = true;
   }

   public void onStop() {
      super.onStop();
      BaseCanvas.clearKeyState();
      UiPanel.reset();
   }

   /**
    * Once the current screen has finished setup, blanks the canvas and lowers screenStep to 512,
    * so the next updateScreen reruns that screen's setup branch and screen 10 takes its resume
    * path.
    */
   public void onInterrupt() {
      super.onInterrupt();
      if (screenStep >= 512) {
         TextUtil.fillRect(graphics, 0, 0, 360, 640);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 360, 640);
         screenStep = 512;
      }

      if (screen == 10) {
         setScreen(8);
         GameData.setPaused(true);
      }

      switch(screen) {
      // Help falls through after requesting that its image be repainted, so it also gets effect 1.
      case 3:
         pendingDrawFlags |= FLAG_HELP;
      case 4:
      case 6:
      case 7:
      case 11:
         playEffect(1, 0);
         break;
      case 10:
         setScreen(8);
         GameData.setPaused(true);
         break;
      default:
         break;
      }

   }

   /**
    * Press, repeat and release are remapped the same way so one physical key reports one code
    * through all three events.
    */
   public void keyPressed(int keyCode) {
      keyCode = this.mapKeyCode(keyCode, -6, -7);
      super.keyPressed(keyCode);
   }

   public void keyRepeated(int keyCode) {
      keyCode = this.mapKeyCode(keyCode, -6, -7);
      super.keyRepeated(keyCode);
   }

   public void keyReleased(int keyCode) {
      keyCode = this.mapKeyCode(keyCode, -6, -7);
      super.keyReleased(keyCode);
   }

   /**
    * Until TextUtil reports the target ready, paints a black screen with a centred message (27
    * with pointer input, else 26) and returns each frame. A tap released anywhere or select ends
    * the wait by setting screen to -1, which no case of updateScreen or drawScreen handles.
    */
   public void onRender() {
      if (screen != -1 && !TextUtil.isReady(target)) {
         repaintPending = true;
         graphics.setClip(0, 0, this.getWidth(), this.getHeight());
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         TextUtil.prepareFont(0);
         if (!TextUtil.isBorderOn()) {
            TextUtil.setLanguage(0);
         }

         TextUtil.setFont(0);
         int messageId = 26;
         if (hasPointer) {
            messageId = 27;
         }

         TextUtil.drawText(TextUtil.getString(messageId), graphics, this.getWidth(), this.getWidth() / 2, this.getHeight() / 2, 3);
         if (!isPointerReleasedIn(0, 0, this.getWidth(), this.getHeight()) && !isSelectPressed()) {
            return;
         }

         screen = -1;
      }

      // repaintPending outlives the wait so showNotify runs exactly once after it ends.
      if (repaintPending) {
         repaintPending = false;
         this.showNotify();
      }

      updateScreen();
      // A setScreen made during updateScreen resets screenStep to 0, so the new screen is not
      // drawn before its own setup runs next frame.
      if (screenStep > 512) {
         drawScreen(graphics);
      }
   }

   /**
    * Only paints; screen 1 also reapplies its buttons here, keeping the right button only when it
    * was entered from screen 6.
    */
   static final void drawScreen(Graphics g) {
      switch(screen) {
      case 0:
         drawSplash(g);
         break;
      case 1:
         BackgroundDrawer.drawBackground(g);
         TextUtil.setFont(0);
         TextUtil.fillRect(g, 0, 0, 360, TextUtil.getLineHeight() * 2);
         TextUtil.drawText(TextUtil.getString(24), g, 360, 180, TextUtil.getLineHeight(), 3);
         if (previousScreen == 6) {
            showButtons(3, 2);
         } else {
            showButtons(-1, 2);
         }

         drawButtons(g);
         break;
      case 2:
         BackgroundDrawer.drawBackground(g);
         TextUtil.setFont(0);
         TextUtil.fillRect(g, 0, 0, 360, TextUtil.getLineHeight() * 2);
         TextUtil.drawText(TextUtil.getString(25), g, 360, 180, TextUtil.getLineHeight(), 3);
         drawButtons(g);
         break;
      case 3:
         drawHelp(g);
         break;
      case 4:
         BackgroundDrawer.drawBackground(g);
         drawButtons(g);
         break;
      case 6:
         BackgroundDrawer.drawBackground(g);
         drawButtons(g);
         break;
      case 7:
         drawHelpTexts(g);
         break;
      case 8:
         BackgroundDrawer.drawBackground(g);
         break;
      case 9:
         drawLoading(g);
         drawButtons(g);
         break;
      case 10:
         drawBoard(g);
         drawButtons(g);
         break;
      case 11:
         drawInfo(g);
         break;
      case 12:
         drawGrid(g);
         break;
      case 13:
         BackgroundDrawer.drawBackground(g);
         TextUtil.setFont(0);
         TextUtil.fillRect(g, 0, 0, 360, 640);
         TextUtil.drawText(TextUtil.getString(28), g, 360, 180, TextUtil.getLineHeight(), 17);
         drawButtons(g);
         break;
      case 14:
         drawResult(g);
         break;
      case 15:
         drawIntro(g);
         break;
      default:
         break;
      }

   }

   /**
    * Splash runs its setup only on 0, while screen 10 uses 0 for first entry and 512 to resume
    * after screen 8; UiPanel.update runs every frame whatever the screen.
    */
   static final void updateScreen() {
      switch(screen) {
      case 0:
         if (screenStep == 0) {
            screenStep = 513;
            initSplash();
         }

         updateSplash();
         break;
      case 1:
         if (screenStep == 0 || screenStep == 512) {
            screenStep = 513;
            releaseSplash();
            BackgroundDrawer.setLayout(0, 0, 360, 640, languageItems, false);
            if (previousScreen == 6) {
               showButtons(3, 2);
            } else {
               showButtons(-1, 2);
            }
         }

         BackgroundDrawer.update();
         updateButtons();
         break;
      case 2:
         if (screenStep == 0 || screenStep == 512) {
            screenStep = 513;
            BackgroundDrawer.setLayout(0, 0, 360, 640, soundItems, false);
            showButtons(-1, 2);
         }

         BackgroundDrawer.update();
         updateButtons();
         break;
      case 3:
         if (screenStep == 0 || screenStep == 512) {
            screenStep = 513;
            drawHelp(graphics);
            playEffect(1, 0);
         }

         updateHelp();
         break;
      case 4:
         if (screenStep == 0 || screenStep == 512) {
            screenStep = 513;
            BackgroundDrawer.setLayout(0, 0, 360, 640, mainMenuItems, false);
            TextUtil.prepareFont(0);
            showButtons(-1, 2);

            try {
               if (!UiPanel.isPlaying(0)) {
                  playEffect(1, 0);
               }
            } catch (Exception e) {
            }
         }

         BackgroundDrawer.update();
         updateButtons();
         break;
      case 5:
         // Screen 5 has no content and moves straight to the idle id -1.
         screen = -1;
         break;
      case 6:
         if (screenStep == 0 || screenStep == 512) {
            screenStep = 513;
            BackgroundDrawer.setLayout(0, 0, 360, 640, optionsItems, false);
            showButtons(3, 2);
         }

         BackgroundDrawer.update();
         updateButtons();
         break;
      case 7:
         if (screenStep == 0 || screenStep == 512) {
            screenStep = 513;
            initHelpTexts();
         }

         updateHelpTexts();
         break;
      case 8:
         if (screenStep == 0 || screenStep == 512) {
            screenStep = 513;
            TextUtil.prepareFont(0);
            BackgroundDrawer.setLayout(0, 0, 360, 640, pauseItems, true);
            UiPanel.reset();
         }

         BackgroundDrawer.update();
         break;
      case 9:
         if (screenStep == 0 || screenStep == 512) {
            screenStep = 513;
         }

         updateLoading();
         break;
      case 10:
         if (screenStep == 0) {
            screenStep = 513;
            enableBoardView();
            playEffect(2, 0);
         } else if (screenStep == 512) {
            screenStep = 513;
            stateFlags |= FLAG_BOARD;
            markBoardReady();
            GameData.setActive(true);
            playEffect(2, 0);
         }

         updateBoard();
         break;
      case 11:
         if (screenStep == 0 || screenStep == 512) {
            screenStep = 513;
            initInfo();
         }

         updateInfo();
         break;
      case 12:
         if (screenStep == 0 || screenStep == 512) {
            screenStep = 513;
            initGrid();
         }

         updateGrid();
         break;
      case 13:
         if (screenStep == 0 || screenStep == 512) {
            screenStep = 513;
            BackgroundDrawer.setLayout(0, 0, 360, 640, exitItems, false);
            showButtons(3, 2);
         }

         BackgroundDrawer.update();
         updateButtons();
         break;
      case 14:
         if (screenStep == 0 || screenStep == 512) {
            initResult();
            screenStep = 513;
         }

         updateResult();
         break;
      case 15:
         if (screenStep == 0 || screenStep == 512) {
            initIntro();
            screenStep = 513;
         }

         updateIntro();
         break;
      default:
         break;
      }

      UiPanel.update();
   }

   /**
    * Input is cleared first so the key or tap that caused the change is not seen again by the new
    * screen. leaveScreen runs while screen still holds the old id, which its first switch tests,
    * and previousScreen is captured before the overwrite.
    */
   public static final void setScreen(int id) {
      BaseCanvas.clearKeyState();
      BaseCanvas.clearPointerState();
      leaveScreen(id);
      screenStep = 0;
      previousScreen = screen;
      screen = id;
      screenTimer = 0;
   }

   /**
    * Goes back to previousScreen but leaves screenStep at 512 so the target takes its resume path;
    * screen 6 always returns to 4, and screen 8 returns to the board, 10, while FLAG_BOARD is set.
    */
   private static final void returnToPreviousScreen() {
      if (screen == 6) {
         previousScreen = 4;
      }

      if (screen == 8 && (stateFlags & FLAG_BOARD) != 0) {
         previousScreen = 10;
      }

      setScreen(previousScreen);
      screenStep = 512;
   }

   /**
    * Releases what the outgoing screen owns, then prepares for the incoming one: going to 4 drops
    * the board and all GameData layers, and going to 10 drops the background image and
    * the soft buttons, so the board shows no buttons.
    */
   private static final void leaveScreen(int next) {
      switch(screen) {
      // Leaving the splash reads the save record; with a stored choice its messages are loaded
      // and the loader leads to screen 2, otherwise to screen 1 where the choice is made. Loader
      // phase 1 loads the resources.
      case 0:
         releaseSplash();
         int target = 2;
         saveProgress(false);
         if (language != -1) {
            TextUtil.setLanguage(language);
         } else {
            target = 1;
         }

         startLoading(target, 1);
         break;
      case 2:
         BackgroundDrawer.clear();
         GameSprite.backgroundImage = null;
         break;
      case 3:
         releaseHelp();
         break;
      case 7:
         releaseHelpTexts();
         break;
      case 8:
         // From screen 8 only a move to 4 drops the board; leaving 10 keeps it only when going
         // to 8.
         if (next == 4) {
            GameData.clearBoard();
         }
         break;
      case 9:
         releaseLoading();
         break;
      case 10:
         if (next != 8) {
            GameData.clearBoard();
         }
         break;
      case 12:
         releaseGrid();
         break;
      case 14:
         releaseResult();
         break;
      case 15:
         releaseIntro();
         break;
      default:
         break;
      }

      switch(next) {
      case 4:
         GameData.clearBoard();
         GameData.releaseAll();
         break;
      case 10:
         GameSprite.backgroundImage = null;
         BackgroundDrawer.clear();
         releaseButtons();
         break;
      default:
         break;
      }

   }

   /**
    * Centres the logo horizontally and a third of the way down: a 200 by 120 logo lands at (80,
    * 173). The start time feeds the 3000 ms timeout in updateSplash.
    */
   private static final void initSplash() {
      splashStartTime = System.currentTimeMillis();
      short[] logoDef = new short[]{103, 0, 0, 0};
      splashLogo = new GameSprite(logoDef);
      splashLogo.setPosition((360 - splashLogo.image.getWidth()) / 2, (640 - splashLogo.image.getHeight()) / 3);
      short[] backgroundDef = new short[]{100, 0, 0, 360, 640};
      splashBackground = new GameSprite(backgroundDef);
      splashBackground.setColor(16777215);
      splashBackground.setFlags(256);
      TextUtil.setLanguage(0);
      stateFlags |= FLAG_SPLASH;
   }

   private static final void releaseSplash() {
      stateFlags &= ~FLAG_SPLASH;
      splashLogo = null;
      splashBackground = null;
      TextUtil.releaseFonts();
   }

   private static final void drawSplash(Graphics g) {
      if ((stateFlags & FLAG_SPLASH) == 0) {
         return;
      }

      splashBackground.paint(BaseCanvas.graphics, 0, 0);
      splashLogo.paint(BaseCanvas.graphics, 0, 0);
   }

   /**
    * The setScreen(9) here also triggers leaveScreen(0), which configures the loader's target and
    * phase before screen 9 runs.
    */
   private static final void updateSplash() {
      if ((stateFlags & FLAG_SPLASH) == 0) {
         return;
      }

      splashBackground.update();
      splashLogo.update();
      if (System.currentTimeMillis() >= splashStartTime + 3000L) {
         setScreen(9);
      }
   }

   /**
    * Records where to go when loading ends and which phase script to run, hides both soft buttons
    * and requests a text redraw; must run before setScreen(9).
    */
   private static final void startLoading(int target, int phase) {
      loadingTarget = target;
      loadingReady = false;
      initLoadingSprites();
      loadingPhase = phase;
      loadingProgress = 0;
      showButtons(-1, -1);
      stateFlags |= FLAG_LOADING;
      pendingDrawFlags |= FLAG_LOADING;
   }

   private static final void releaseLoading() {
      stateFlags &= ~FLAG_LOADING;
      loadingPhase = 0;
      loadingSprites = null;
      GameData.releaseLayer(0);
      TextUtil.releaseFonts();
   }

   /**
    * Rebuilds the array when releaseLoading dropped it. Sprite 1 is centred with its bottom at y
    * 608, so a 100 by 20 first frame sits at (130, 588); the text line goes one line height plus 5
    * pixels above it.
    */
   private static final void initLoadingSprites() {
      if (loadingSprites == null) {
         loadingSprites = new GameSprite[2];
      }

      if (loadingSprites[1] == null) {
         short[] barDef = new short[]{2, 0, 0};
         loadingSprites[1] = new GameSprite(barDef);
      }

      TextUtil.prepareFont(0);
      SpriteSheet layer = loadingSprites[1].layer;
      loadingSprites[1].setAnimation(0, 1);
      loadingSprites[1].x = (short)(180 - layer.widthAt(0) / 2);
      loadingSprites[1].y = (short)(608 - layer.heightAt(0));
      loadingSprites[1].prevX = loadingSprites[1].x;
      loadingSprites[1].prevY = loadingSprites[1].y;
      loadingSprites[1].setFlags(256);
      ensureProgressBar();
      loadingTextY = loadingSprites[1].y - TextUtil.getLineHeight() - 4 - 1;
      TextUtil.configureText(10, 0, 0);
   }

   /**
    * Text is repainted only when bit 8 asks for it. Before a choice exists the label is the
    * literal "Loading", afterwards string 18; once loading is complete and loadingReady is set,
    * the continue prompt replaces it, drawn over a cleared strip when no border is on.
    */
   private static final void drawLoading(Graphics g) {
      if ((stateFlags & FLAG_LOADING) == 0) {
         return;
      }

      if (loadingTarget == 10 && loadingSprites[0] != null) {
         g.setColor(2755122);
         g.fillRect(0, 0, 360, 640);
      }

      for(int i = 0; i < loadingSprites.length; ++i) {
         if (loadingSprites[i] != null) {
            loadingSprites[i].paint(g, 0, 0);
         }
      }

      if ((pendingDrawFlags & FLAG_LOADING) != 0) {
         String label = "Loading";
         TextUtil.setFont(0);
         if (language != -1) {
            TextUtil.setFont(0);
            label = TextUtil.getString(18);
         }

         if (loadingProgress >= 100 && loadingSprites[1].isAnimationDone() && loadingReady) {
            String prompt = TextUtil.messages[15];
            if (hasPointer) {
               prompt = TextUtil.messages[16];
            }

            if (!TextUtil.hasBorder) {
               g.setColor(2755122);
               g.fillRect(0, loadingTextY, 360, 640 - loadingTextY);
            }

            TextUtil.drawString(g, prompt, 180, loadingTextY, 1);
         } else {
            TextUtil.drawText(label, g, 360, 180, loadingTextY, 1);
         }

         pendingDrawFlags &= ~FLAG_LOADING;
      }
   }

   /**
    * Creates sprite 0 only once, clearing the shared background image first; the last value of its
    * definition depends on loadingReady at that moment.
    */
   public static final void ensureProgressBar() {
      if (loadingSprites[0] == null) {
         GameSprite.backgroundImage = null;
         short[] progressDef = new short[]{5, 0, 0, (short)(loadingReady ? 8 : 2)};
         loadingSprites[0] = new GameSprite(progressDef);
      }

      loadingSprites[0].setFlags(256);
   }

   /**
    * Drops sprite 0 together with the shared background image and BackgroundDrawer state; does
    * nothing when sprite 0 is already gone.
    */
   public static final void releaseProgressBar() {
      if (loadingSprites[0] != null) {
         loadingSprites[0] = null;
         GameSprite.backgroundImage = null;
         BackgroundDrawer.clear();
      }

   }

   /**
    * Advances loadingProgress one step per frame by the phase script, then leaves for
    * loadingTarget once progress is at least 100 and sprite 1's animation has ended.
    */
   private static final void updateLoading() {
      if ((stateFlags & FLAG_LOADING) == 0) {
         return;
      }

      switch(loadingPhase) {
      // Phase 0 counts from 0 to 100 in ten frames.
      case 0:
         loadingProgress += 10;
         break;
      // Phase 1 takes five frames: 0 to 20, 20 to 30, then at 30 the resources and three sounds
      // load and progress jumps to 50, then 70, then 100. A failed load is printed and skipped so
      // the loader still finishes.
      case 1:
         if (0 <= loadingProgress && loadingProgress < 20) {
            TextUtil.prepareFont(0);
            loadingProgress += 20;
         } else if (20 <= loadingProgress && loadingProgress < 30) {
            TextUtil.prepareFont(0);
            loadingProgress += 10;
         } else if (30 <= loadingProgress && loadingProgress < 40) {
            try {
               loadResources("/0");
               UiPanel.setSoundCount(3);
               UiPanel.loadSound("/7", 0);
               UiPanel.loadSound("/7", 1);
               UiPanel.loadSound("/7", 2);
            } catch (Exception e) {
               e.printStackTrace();
            }

            loadingProgress += 20;
         } else if (40 <= loadingProgress && loadingProgress < 60) {
            loadingProgress += 20;
         } else if (60 <= loadingProgress && loadingProgress < 100) {
            loadingProgress = 100;
         }
         break;
      // Phase 4 shows digits 0 to 9, one per frame, as progress climbs by tens from 0 to 100.
      case 4:
         if (loadingProgress == 0) {
            GameData.showDigit(0);
         } else if (loadingProgress >= 10 && loadingProgress < 20) {
            GameData.showDigit(1);
         } else if (loadingProgress >= 20 && loadingProgress < 30) {
            GameData.showDigit(2);
         } else if (loadingProgress >= 30 && loadingProgress < 40) {
            GameData.showDigit(3);
         } else if (loadingProgress >= 40 && loadingProgress < 50) {
            GameData.showDigit(4);
         } else if (loadingProgress >= 50 && loadingProgress < 60) {
            GameData.showDigit(5);
         } else if (loadingProgress >= 60 && loadingProgress < 70) {
            GameData.showDigit(6);
         } else if (loadingProgress >= 70 && loadingProgress < 80) {
            GameData.showDigit(7);
         } else if (loadingProgress >= 80 && loadingProgress < 90) {
            GameData.showDigit(8);
         } else if (loadingProgress >= 90 && loadingProgress < 100) {
            GameData.showDigit(9);
         }

         loadingProgress += 10;
         break;
      // Phase 6 goes from 0 to 20 on the first frame; the next frame loads the help image and
      // jumps to 100.
      case 6:
         if (0 <= loadingProgress && loadingProgress < 20) {
            TextUtil.prepareFont(0);
            loadingProgress += 20;
         } else if (40 <= loadingProgress && loadingProgress < 60) {
            loadingProgress += 20;
            TextUtil.releaseFonts();
         } else {
            initHelpImage();
            loadingProgress = 100;
         }
         break;
      default:
         break;
      }

      if (loadingProgress >= 100 && loadingSprites[1] != null && loadingSprites[1].isAnimationDone()) {
         // Without loadingReady the loader leaves at once; otherwise it waits for select, any key
         // or action 11, keeping flag 64 on sprite 1 and the prompt redrawn each frame.
         if (!loadingReady || isSelectPressed() || isKeyPressed() || isActionPressed(11)) {
            loadingSprites[0] = null;
            GameSprite.backgroundImage = null;
            setScreen(loadingTarget);
            return;
         }

         if (!loadingSprites[1].hasFlag(64)) {
            loadingSprites[1].setFlags(64);
         }

         pendingDrawFlags |= FLAG_LOADING;
      }

      for(int i = 0; i < loadingSprites.length; ++i) {
         if (loadingSprites[i] != null) {
            loadingSprites[i].update();
         }
      }
   }

   /**
    * Loads the image that drawHelp shows and requests its first paint through bit 16.
    */
   private static final void initHelpImage() {
      helpImage = TextUtil.loadImage("/3", 1);
      TextUtil.configureText(10, 0, 0);
      stateFlags |= FLAG_HELP;
      pendingDrawFlags |= FLAG_HELP;
   }

   private static final void releaseHelp() {
      stateFlags &= ~FLAG_HELP;
      helpImage = null;
      TextUtil.releaseFonts();
   }

   /**
    * The full image is repainted only while bit 16 is pending; the prompt over the bottom two text
    * lines is redrawn every frame.
    */
   private static final void drawHelp(Graphics g) {
      if ((stateFlags & FLAG_HELP) == 0) {
         return;
      }

      TextUtil.fillRect(g, 0, 0, 360, 640);
      if ((pendingDrawFlags & FLAG_HELP) != 0 && helpImage != null) {
         g.drawImage(helpImage, 180, 320, 3);
      }

      pendingDrawFlags &= ~FLAG_HELP;
      String prompt = TextUtil.messages[15];
      if (hasPointer) {
         prompt = TextUtil.messages[16];
      }

      int promptY = 640 - 2 * TextUtil.getLineHeight();
      if (!TextUtil.hasBorder) {
         // Without a border, copies the image rows from promptY down back onto the same screen
         // rows, covering the last prompt before the new one is drawn.
         g.drawRegion(helpImage, 0, promptY, 360, 640 - promptY, 0, 0, promptY, 0);
      }

      TextUtil.drawString(g, prompt, 180, promptY, 17);
   }

   /**
    * Select or a tap anywhere opens screen 4; input is cleared again afterwards so this frame's
    * tap does not reach screen 4.
    */
   private static final void updateHelp() {
      if ((stateFlags & FLAG_HELP) == 0) {
         return;
      }

      if (isSelectPressed() || isScreenTapped()) {
         setScreen(4);
         clearKeyState();
         clearPointerState();
      }
   }

   /**
    * Acts on the item picked in BackgroundDrawer: 0 opens the level grid with slot 0 current, 1
    * screen 6, 2 screen 13.
    */
   public static final void onMainMenuAction() {
      switch(BackgroundDrawer.selectedIndex) {
      case 0:
         GameData.currentSlot = 0;
         setScreen(12);
         UiPanel.reset();
         break;
      case 1:
         setScreen(6);
         break;
      case 2:
         setScreen(13);
         break;
      default:
         break;
      }

   }

   public static final void playEffect(int effect, int mode) {
      UiPanel.playSound(0, effect, mode, 100, 1);
   }

   /**
    * Item 0 turns music off, item 1 turns it on and starts effect 0 in mode 1; either way loader
    * phase 6 loads the help image and then shows screen 3.
    */
   public static final void onSoundAction() {
      switch(BackgroundDrawer.selectedIndex) {
      case 0:
         BaseCanvas.setMusicEnabled(false);
         screenStep = 513;
         break;
      case 1:
         BaseCanvas.setMusicEnabled(true);
         playEffect(0, 1);
         screenStep = 513;
         break;
      default:
         break;
      }

      startLoading(3, 6);
      setScreen(9);
   }

   /**
    * Item 0 toggles music: turning it on plays effect 1 at once, turning it off stops and closes
    * the players before disabling; redraw is set so BackgroundDrawer refreshes. Items 1 to 3 open
    * screens 1, 7 and 11.
    */
   public static final void onOptionsAction() {
      switch(BackgroundDrawer.selectedIndex) {
      case 0:
         boolean enable = !BaseCanvas.isMusicEnabled();
         if (enable) {
            BaseCanvas.setMusicEnabled(enable);
            playEffect(1, 0);
         } else {
            UiPanel.reset();
            UiPanel.closePlayers();
            BaseCanvas.setMusicEnabled(enable);
         }

         BackgroundDrawer.redraw = true;
         break;
      case 1:
         setScreen(1);
         break;
      case 2:
         setScreen(7);
         break;
      case 3:
         setScreen(11);
         break;
      default:
         break;
      }
   }

   /**
    * Stores the picked item as language, writes the whole save record and loads its messages,
    * then continues to screen 6 when the choice was reached from 6, otherwise to screen 2.
    */
   public static final void onLanguageAction() {
      language = BackgroundDrawer.selectedIndex;
      saveProgress(true);
      TextUtil.setLanguage(language);
      if (previousScreen == 6) {
         setScreen(6);
      } else {
         setScreen(2);
      }
   }

   /**
    * Item 0 clears FLAG_BOARD before going back, so returnToPreviousScreen does not force screen
    * 10 and the flag returns only through screen 10's resume setup; item 1 replays the current
    * slot, item 2 goes to screen 4.
    */
   public static final void onPauseAction() {
      switch(BackgroundDrawer.selectedIndex) {
      case 0:
         stateFlags &= ~FLAG_BOARD;
         returnToPreviousScreen();
         GameData.setActive(true);
         GameData.setPaused(false);
         break;
      case 1:
         showLevelIntro(GameData.getCurrentSlot());
         break;
      case 2:
         setScreen(4);
         break;
      default:
         break;
      }
   }

   /**
    * Item 0 goes back; item 1 moves to screen 5, which ends in the idle id -1.
    */
   public static final void onExitAction() {
      switch(BackgroundDrawer.selectedIndex) {
      case 0:
         returnToPreviousScreen();
         break;
      case 1:
         setScreen(5);
         break;
      default:
         break;
      }

   }

   /**
    * The right state comes first in the arguments, but buttonHeld keeps left at 0 and right at 1.
    * A positive state gives the icon its frame (1 none, 2 frame 4, 3 frame 5, 4 frame 7, 5 frame
    * 6) and sets flags 64 and 256 on both sprites; 0 or below sets only 64.
    */
   private static void layoutButtons(int rightState, int leftState, int mode) {
      if (buttonHeld == null) {
         buttonHeld = new int[]{leftState, rightState};
      } else {
         buttonHeld[0] = leftState;
         buttonHeld[1] = rightState;
      }

      // Steps over button and icon pairs; i / 2 is the side index into buttonHeld.
      for(int i = 0; i < buttonSprites.length; i += 2) {
         GameSprite button = buttonSprites[i];
         if (button != null) {
            if (buttonHeld[i / 2] > 0) {
               int icon;
               switch(buttonHeld[i / 2]) {
               case 1:
                  icon = -1;
                  break;
               case 2:
                  icon = 4;
                  break;
               case 3:
                  icon = 5;
                  break;
               case 4:
                  icon = 7;
                  break;
               case 5:
                  icon = 6;
                  break;
               default:
                  icon = -1;
                  break;
               }

               buttonSprites[i + 1].setFrame(icon);
               buttonSprites[i + 1].addFlag(64);
               button.addFlag(64);
               buttonSprites[i + 1].setFlags(256);
               button.setFlags(256);
            } else {
               buttonSprites[i + 1].setFlags(64);
               button.setFlags(64);
            }
         }
      }

   }

   /**
    * Callers pass the right side's state first.
    */
   private static void showButtons(int rightState, int leftState) {
      createButtons(rightState, leftState, -1);
   }

   /**
    * Sizes come from frames 0 (button) and 4 (icon) of layer 2: a 60 by 40 button with a 20 by 20
    * icon puts the left button at (0, 600) with its icon at (20, 610) and the right at (300, 600)
    * with its icon at (320, 610). Sprites are built only while the arrays are null, so later calls
    * only relayout.
    */
   private static void createButtons(int rightState, int leftState, int mode) {
      GameData.loadLayer(2);
      SpriteSheet sheet = GameData.layers[2];
      int buttonHeight = 0;
      int buttonWidth = 0;
      int iconHeight = 0;
      int iconWidth = 0;
      if (sheet != null) {
         buttonHeight = sheet.heightAt(0);
         buttonWidth = sheet.widthAt(0);
         iconHeight = sheet.heightAt(4);
         iconWidth = sheet.widthAt(4);
      }

      if (buttonSprites == null || buttonShadows == null) {
         buttonSprites = new GameSprite[4];
         buttonShadows = new GameSprite[4];
         short[] leftDef = new short[]{3, 0, (short)(640 - buttonHeight), 0};
         buttonSprites[0] = new GameSprite(leftDef);
         short[] leftIconDef = new short[]{3, (short)((buttonWidth - iconWidth) / 2), (short)(640 - buttonHeight + (buttonHeight - iconHeight) / 2), 4};
         buttonSprites[1] = new GameSprite(leftIconDef);
         short[] rightDef = new short[]{3, (short)(360 - buttonWidth), (short)(640 - buttonHeight), 2};
         buttonSprites[2] = new GameSprite(rightDef);
         short[] rightIconDef = new short[]{3, (short)(360 - buttonWidth + (buttonWidth - iconWidth) / 2), (short)(640 - buttonHeight + (buttonHeight - iconHeight) / 2), 5};
         buttonSprites[3] = new GameSprite(rightIconDef);
      }

      layoutButtons(rightState, leftState, mode);
      stateFlags |= FLAG_BUTTONS;
   }

   /**
    * Drops the sprites so the next createButtons rebuilds them, and releases layer 2, which also
    * holds the page arrows.
    */
   private static void releaseButtons() {
      buttonSprites = null;
      buttonShadows = null;
      stateFlags &= ~FLAG_BUTTONS;
      GameData.releaseLayer(2);
      TextUtil.releaseFonts();
   }

   /**
    * Sets flag 256 on all four sprites; the paged text, info and intro screens call it before each
    * drawButtons.
    */
   public static void resetButtonSprites() {
      for(int i = 0; i < buttonSprites.length; ++i) {
         GameSprite button = buttonSprites[i];
         if (button != null) {
            button.setFlags(256);
         }
      }

   }

   private static void drawButtons(Graphics g) {
      if ((stateFlags & FLAG_BUTTONS) == 0) {
         return;
      }

      TextUtil.setFont(0);

      for(int i = 0; i < buttonSprites.length; ++i) {
         GameSprite button = buttonSprites[i];
         if (button != null) {
            button.paint(g, 0, 0);
         }
      }
   }

   /**
    * A press of soft action 19 (right) or 18 (left) on an active side runs the current screen's
    * command and rests that button on frame 2 or 0; holding shows frame 3 or 1, and a drag off
    * rests both. Right is tested first, so one side acts per frame, and key state is cleared so
    * each action fires once.
    */
   private static final void updateButtons() {
      if ((stateFlags & FLAG_BUTTONS) == 0) {
         return;
      }

      boolean cancelled = handleButtonTouch();
      boolean rightActive = buttonHeld[1] != 0 && buttonHeld[1] != -1;
      boolean leftActive = buttonHeld[0] != 0 && buttonHeld[0] != -1;
      if (isActionPressed(19) && rightActive) {
         switch(screen) {
         // Screen 1's right button works only when screen 1 was opened from screen 6.
         case 1:
            if (previousScreen == 6) {
               returnToPreviousScreen();
            }
            break;
         case 6:
         case 7:
         case 11:
            setScreen(4);
            break;
         case 12:
            nextGridPage();
            break;
         case 13:
            setScreen(4);
            break;
         case 15:
            startLevel(GameData.getCurrentSlot());
            break;
         default:
            break;
         }

         buttonSprites[2].setFrame(2);
         buttonSprites[2].setFlags(256);
         buttonSprites[3].setFlags(256);
         clearKeyState();
      } else if (isActionPressed(18) && leftActive) {
         switch(screen) {
         case 1:
         case 2:
         case 4:
         case 6:
         case 13:
            // On the menu screens the left button acts as select for BackgroundDrawer.
            BackgroundDrawer.selectPressed = true;
            break;
         case 10:
            // The board ignores the left button while GameData reports phase 2 or 3.
            if (GameData.getPhase() != 2 && GameData.getPhase() != 3) {
               setScreen(8);
               GameData.setPaused(true);
            }
            break;
         case 12:
            prevGridPage();
            break;
         default:
            break;
         }

         buttonSprites[0].setFrame(0);
         buttonSprites[0].setFlags(256);
         buttonSprites[1].setFlags(256);
         clearKeyState();
      } else if (isActionHeld(19) && rightActive && !cancelled) {
         buttonSprites[2].setFrame(3);
         buttonSprites[2].setFlags(256);
         buttonSprites[3].setFlags(256);
      } else if (isActionHeld(18) && leftActive && !cancelled) {
         buttonSprites[0].setFrame(1);
         buttonSprites[0].setFlags(256);
         buttonSprites[1].setFlags(256);
      } else if (cancelled) {
         buttonSprites[0].setFrame(0);
         buttonSprites[0].setFlags(256);
         buttonSprites[1].setFlags(256);
         buttonSprites[2].setFrame(2);
         buttonSprites[2].setFlags(256);
         buttonSprites[3].setFlags(256);
         clearKeyState();
      }
   }

   // Turns touches on the soft buttons into soft key presses; returns true when a held button was dragged off.
   private static final boolean handleButtonTouch() {
      boolean cancelled = false;

      for(int i = 0; i < buttonSprites.length; i += 2) {
         GameSprite button = buttonSprites[i];
         if (button != null) {
            // Bounds are corner pairs, so width and height are taken as differences.
            int[] bounds = button.getBounds();
            if (buttonHeld[i / 2] != 0 && buttonHeld[i / 2] != -1) {
               // The press is posted as a raw key through target.keyPressed; mapKeyCode passes -6
               // and -7 unchanged, so it reaches the bindings for actions 18 and 19.
               if (isPointerPressedIn(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1])) {
                  buttonDown[i / 2] = true;
                  if (i == 0) {
                     target.keyPressed(-6);
                  } else {
                     target.keyPressed(-7);
                  }
               }

               boolean released = isPointerReleasedIn(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
               // A drag off is a tracked button no longer under the pointer; it is or-ed across
               // both sides and sends no key release, which is why updateButtons clears key state
               // when it happens.
               cancelled = cancelled || !BaseCanvas.isPointerDownAt(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]) && buttonDown[i / 2];
               if (released || cancelled) {
                  buttonDown[i / 2] = false;
                  if (released) {
                     if (i == 0) {
                        target.keyReleased(-6);
                     } else {
                        target.keyReleased(-7);
                     }
                  }

                  clearPointerState();
               }
            } else {
               // An inactive side forgets any tracked press.
               buttonDown[i / 2] = false;
            }
         }
      }

      return cancelled;
   }

   /**
    * Opens the first text of helpTexts with helpTextLabels[0], which is empty; showButtons runs
    * first because showPage reads layer 2 and the button sprites.
    */
   private static void initHelpTexts() {
      stateFlags |= FLAG_HELP_TEXTS;
      showButtons(3, 0);
      helpTextsTitle = TextUtil.getString(1);
      if (hasPointer) {
         helpTexts = touchHelpTexts;
      } else {
         helpTexts = keyHelpTexts;
      }

      pageSize = 0;
      pageIndex = 0;
      GameData.loadLayer(6);
      showPage(TextUtil.getString(helpTexts[pageIndex]), 240, 426, true, helpTextLabels[0], GameData.layers[6]);
   }

   private static final void releaseHelpTexts() {
      stateFlags &= ~FLAG_HELP_TEXTS;
      GameData.releaseLayer(6);
      releasePage();
   }

   /**
    * The title sits 5 pixels from the top; the 240 wide page starts at x 60, centred in 360, one
    * line plus a pixel below it.
    */
   private static final void drawHelpTexts(Graphics g) {
      if ((stateFlags & FLAG_HELP_TEXTS) == 0) {
         return;
      }

      if (GameSprite.backgroundImage != null) {
         g.drawImage(GameSprite.backgroundImage, 0, 0, 0);
      }

      int top = 5;
      TextUtil.setFont(0);
      TextUtil.drawText(helpTextsTitle, g, 360, 180, top, 17);
      drawPage(g, 60, top + TextUtil.getLineHeight() + 1);
      resetButtonSprites();
      drawButtons(g);
   }

   /**
    * readPageInput turns pages within one text and returns 1 or -1 only past its last or first
    * page; the next text then opens on its first page, the previous one on its last.
    */
   private static final void updateHelpTexts() {
      if ((stateFlags & FLAG_HELP_TEXTS) == 0) {
         return;
      }

      int direction = readPageInput();
      if (direction > 0 && pageIndex + 1 < helpTexts.length) {
         ++pageIndex;
         showPage(TextUtil.getString(helpTexts[pageIndex]), 240, 426, true, helpTextLabels[pageIndex], GameData.layers[6]);
      } else if (direction < 0 && pageIndex > 0) {
         --pageIndex;
         showPage(TextUtil.getString(helpTexts[pageIndex]), 240, 426, false, helpTextLabels[pageIndex], GameData.layers[6]);
      }

      updateButtons();
   }

   /**
    * Wraps to the page width minus a border, layer 17's frame width plus 1, on each side; reserves
    * a 128 pixel label band when the labels measure wider than 0; then derives lines per page and
    * page count. Height 426, border 9 and line height 20 with no labels give (426 - 18) / 20 = 20
    * lines, and 45 lines make 3 pages.
    */
   private static final void showPage(String text, int width, int height, boolean fromStart, int[] labels, SpriteSheet font) {
      GameData.loadLayer(17);
      int border = GameData.layers[17].widthAt(0) + 1;
      pageText = TextUtil.wrapText(text, width - 2 * border);
      textAreaHeight = height;
      pageLabels = labels;
      pageFont = font;
      if (pageLabels != null) {
         if (measuredSize == null) {
            measuredSize = new int[2];
            measuredMetrics = new int[4];
         }

         measurePage(measuredSize);
         if (measuredSize[0] > 0) {
            // Centres the label row in a 240 by 128 band: labels 77 wide and 40 high give offsets
            // 81 and 44.
            textOffsetX = (240 - measuredSize[0]) / 2;
            textOffsetY = (128 - measuredSize[1]) / 2;
            textAreaHeight -= 128;
         }
      }

      int lineHeight = TextUtil.lineHeightValue(0);
      int linesPerPage = (textAreaHeight - 2 * border) / lineHeight;
      pageWidth = width;
      pageHeight = height;
      pageMargin = border;
      pageSize = linesPerPage;
      int lines = TextUtil.lineCount();
      pageCount = lines / linesPerPage + (lines % linesPerPage > 0 ? 1 : 0);
      if (fromStart) {
         currentPage = 0;
      } else {
         currentPage = pageCount - 1;
      }

      // Arrow layout from frame 6 of layer 2: an arrow 24 high gives spacing 8, scrollStep 6,
      // layoutLeft 176, layoutMid 144 and layoutRight 192.
      SpriteSheet arrows = GameData.layers[2];
      int arrowHeight = arrows.heightAt(6);
      int spacing = arrowHeight / 3;
      scrollStep = arrowHeight / 4;
      slideOffset = 0;
      scrollDir = true;
      layoutLeft = (360 - spacing) / 2;
      layoutMid = layoutLeft - arrowHeight - spacing;
      layoutRight = layoutLeft + spacing * 2;
      if (buttonSprites[0] != null) {
         scrollLimit = buttonSprites[0].y;
      }

   }

   private static final void releasePage() {
      pageText = null;
      measuredSize = null;
      measuredMetrics = null;
      pageFont = null;
      GameData.releaseLayer(17);
   }

   private static final void drawPage(Graphics g, int x, int y) {
      if (pageText != null && currentPage < pageCount) {
         drawPageFrame(g, pageText, x, y);
         int textY = y + pageMargin;
         if (pageLabels != null && pageLabels.length > 0) {
            drawPageLabels(g, x + textOffsetX, textY + textOffsetY);
            textY += 128 + pageMargin;
         }

         int firstLine = currentPage * pageSize;
         int lineCount = pageSize;
         TextUtil.drawWrapped(pageText, g, pageWidth - 2 * pageMargin, x + pageMargin, textY, firstLine, lineCount, 0);
      }
   }

   /**
    * The panel takes corner coordinates. The two arrows sit three margins below it and move in
    * opposite directions; slideOffset turns past -scrollStep and scrollStep, so with a step of 6
    * it swings between -7 and 7.
    */
   public static final void drawPageFrame(Graphics g, String text, int x, int y) {
      UiPanel.drawPanel(g, GameData.layers[17], x, y, x + pageWidth, y + pageHeight, 8, 0, 1, 2, 3, 4, 6, 5, 7);
      int arrowY = y + pageHeight + pageMargin * 3;
      SpriteSheet arrows = GameData.layers[2];
      arrows.paintCell(g, 7, layoutMid + slideOffset, arrowY, 0);
      arrows.paintCell(g, 6, layoutRight - slideOffset, arrowY, 0);
      if (scrollDir) {
         --slideOffset;
         if (slideOffset < -scrollStep) {
            scrollDir = false;
         }
      } else {
         ++slideOffset;
         if (slideOffset > scrollStep) {
            scrollDir = true;
         }
      }

   }

   /**
    * A tap released left of x 180 above scrollLimit, or the left key, means back; the right half
    * or right key means forward. At the first or last page the move is reported instead of made.
    */
   private static final int readPageInput() {
      int result = 0;
      boolean back = false;
      boolean forward = false;
      if (isPointerReleasedIn(0, 0, 180, scrollLimit)) {
         back = true;
         clearPointerState();
      } else if (isPointerReleasedIn(180, 0, 360, scrollLimit)) {
         forward = true;
         clearPointerState();
      }

      if (isLeftPressed()) {
         back = true;
      } else if (isRightPressed()) {
         forward = true;
      }

      if (back) {
         if (currentPage > 0) {
            --currentPage;
         } else {
            result = -1;
         }
      }

      if (forward) {
         if (currentPage + 1 < pageCount) {
            ++currentPage;
         } else {
            result = 1;
         }
      }

      return result;
   }

   /**
    * Width starts at -7 so labels add their widths plus 7 between each: widths 30 and 40 give -7 +
    * 37 + 47 = 77. Height is the tallest label. With no labels the width stays -7, which showPage
    * treats as no band.
    */
   private static void measurePage(int[] size) {
      if (pageLabels != null) {
         int width = -7;
         int height = 0;

         for(int i = 0; i < pageLabels.length; ++i) {
            pageFont.measure(measuredMetrics, pageLabels[i], 0, 0, 0, 0);
            width += measuredMetrics[2] + 7;
            if (measuredMetrics[3] > height) {
               height = measuredMetrics[3];
            }
         }

         size[0] = width;
         size[1] = height;
      }
   }

   /**
    * Advances by the same 7 pixel step as measurePage so the drawn row matches the measured width.
    */
   private static void drawPageLabels(Graphics g, int x, int y) {
      if (pageLabels != null) {
         int labelX = x;

         for(int i = 0; i < pageLabels.length; ++i) {
            int label = pageLabels[i];
            pageFont.measure(measuredMetrics, label, 0, 0, 0, 0);
            pageFont.paintFrame(g, label, 0, labelX, y, 0);
            labelX += measuredMetrics[2] + 7;
         }
      }

   }

   /**
    * Builds the text as string 60, a blank line, then string 23 wrapped, and hands it to TextUtil
    * with a height of 426; only the right button is active.
    */
   private static void initInfo() {
      stateFlags |= FLAG_INFO;
      showButtons(3, -1);
      String header = new StringBuffer().append(TextUtil.getString(60)).append("\n\n").toString();
      infoText = new StringBuffer().append(header).append(TextUtil.wrapLine(TextUtil.getString(23))).toString();
      TextUtil.setInfo(infoText, 426);
   }

   /**
    * The box is drawn only while TextUtil has pending text; the buttons are reflagged and drawn
    * every frame.
    */
   private static void drawInfo(Graphics g) {
      if ((stateFlags & FLAG_INFO) == 0) {
         return;
      }

      if (TextUtil.hasPendingText()) {
         TextUtil.drawTextBox(infoText, g, BackgroundDrawer.bounds[0], null);
      }

      resetButtonSprites();
      drawButtons(g);
   }

   private static void updateInfo() {
      if ((stateFlags & FLAG_INFO) == 0) {
         return;
      }

      updateButtons();
   }

   /**
    * Selects the level first, then runs loader phase 0 ending on screen 15.
    */
   private static final void showLevelIntro(int slot) {
      UiPanel.reset();
      GameData.selectLevel(slot);
      startLoading(15, 0);
      setScreen(9);
   }

   /**
    * Selects the level first, then runs the digit phase 4 ending on the board, screen 10.
    */
   private static final void startLevel(int slot) {
      UiPanel.reset();
      GameData.selectLevel(slot);
      startLoading(10, 4);
      setScreen(9);
   }

   private static final void enableBoardView() {
      stateFlags |= FLAG_BOARD;
   }

   private static final void markBoardReady() {
      stateFlags |= FLAG_BOARD;
   }

   private static final void drawBoard(Graphics g) {
      if ((stateFlags & FLAG_BOARD) == 0) {
         return;
      }

      GameData.draw(g);
   }

   /**
    * The left soft action, or a press in the strip below TouchInput.boardBottom across TouchInput's
    * horizontal bounds, opens screen 8 with the board paused; GameData.tick still runs that frame.
    */
   private static final void updateBoard() {
      if ((stateFlags & FLAG_BOARD) == 0) {
         return;
      }

      int[] bounds = TouchInput.getBounds();
      if (isActionPressed(18) || isPointerPressedIn(bounds[0], TouchInput.boardBottom, bounds[2] - bounds[0], 640 - TouchInput.boardBottom)) {
         setScreen(8);
         GameData.setPaused(true);
      }

      GameData.tick();
   }

   /**
    * Indices of 80 and above are ignored.
    */
   public static final void setSlot(int slot, byte stars, int score) {
      if (slot < 80) {
         slotStars[slot] = stars;
         slotScores[slot] = score;
      }

   }

   /**
    * A slot counts as locked unless its mark is exactly 1; indices of 80 and above report
    * unlocked.
    */
   public static final boolean isSlotLocked(int slot) {
      if (slot < 80) {
         return slotOpen[slot] != 1;
      } else {
         return false;
      }
   }

   /**
    * Opens the slot after the given one; for slot 79 there is none, so nothing changes.
    */
   public static final void unlockSlot(int slot) {
      int next = slot + 1;
      if (next < 80) {
         slotOpen[next] = 1;
      }

   }

   // Each slot takes 6 bytes from offset 12: stars, unlock mark, then an int score.
   public static final void saveState() {
      // Slot 0 is stored open. Slot 5 starts at 12 + 30 = 42: stars at 42, mark at 43,
      // value at 44 to 47.
      slotOpen[0] = 1;

      for(int i = 0; i < 80; ++i) {
         writeByte(saveBuffer, 12 + 6 * i, slotStars[i]);
         writeByte(saveBuffer, 12 + 6 * i + 1, slotOpen[i]);
         writeInt(saveBuffer, 12 + 6 * i + 2, slotScores[i]);
      }

   }

   /**
    * Reads the same layout back; slot 0 is forced open even when the record holds no mark for it.
    */
   public static final void loadState() {
      for(int i = 0; i < 80; ++i) {
         slotStars[i] = readByte(saveBuffer, 12 + 6 * i);
         slotOpen[i] = readByte(saveBuffer, 12 + 6 * i + 1);
         slotScores[i] = readInt(saveBuffer, 12 + 6 * i + 2);
      }

      slotOpen[0] = 1;
   }

   /**
    * Saving packs language, coins and slots into saveBuffer and writes it as record 1, adding it
    * to an empty store. Loading reads record 1 into saveBuffer and unpacks it; with an empty store
    * it returns before unpacking, so language stays -1. Store exceptions are swallowed, after
    * which a load unpacks whatever the buffer already held.
    */
   public static void saveProgress(boolean save) {
      if (save) {
         writeInt(saveBuffer, 0, language);
         writeInt(saveBuffer, 8, GameData.getCoins());
         saveState();
      }

      try {
         RecordStore store = RecordStore.openRecordStore("/bb_rec.sav", true);
         if (store.getNumRecords() <= 0) {
            if (!save) {
               store.closeRecordStore();
               return;
            }

            store.addRecord(saveBuffer, 0, 492);
         } else if (save) {
            // The first added record is id 1, since the record store numbers records from 1.
            store.setRecord(1, saveBuffer, 0, 492);
         } else {
            store.getRecord(1, saveBuffer, 0);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      if (!save) {
         language = readInt(saveBuffer, 0);
         GameData.setCoins(readInt(saveBuffer, 8));
         loadState();
      }

   }

   /**
    * Picks the most columns and rows, up to 4 each, whose leftover space exceeds one gap per cell.
    * With 60 pixel cells and gap 10, four columns leave 360 - 280 - 10 = 70 > 40 and four rows
    * leave 350, giving a 4 by 4 grid at (35, 175) with 16 slots per page, five pages in all. When
    * nothing fits, the loops end at 1.
    */
   private static void initGrid() {
      stateFlags |= FLAG_GRID;
      showButtons(5, 4);
      if (GameSprite.backgroundImage == null) {
         GameSprite.backgroundImage = TextUtil.loadImage("/3", 2);
      }

      GameData.loadLayer(23);
      cellSize = GameData.layers[23].widthAt(0);
      cellGap = cellSize / 6;

      for(int cols = 4; cols > 0; --cols) {
         int spare = 360 - (cellSize + cellGap) * cols - cellGap;
         gridCols = cols;
         if (spare > cols * cellGap) {
            break;
         }
      }

      for(int rows = 4; rows > 0; --rows) {
         int spare = 640 - (cellSize + cellGap) * rows - cellGap;
         gridRows = rows;
         if (spare > rows * cellGap) {
            break;
         }
      }

      gridSelected = 0;
      gridOriginX = (360 - (cellSize + cellGap) * gridCols - cellGap) / 2;
      gridOriginY = (640 - (cellSize + cellGap) * gridRows - cellGap) / 2;
      gridPageIndex = 0;
      pageCapacity = gridCols * gridRows;
   }

   private static void releaseGrid() {
      stateFlags &= ~FLAG_GRID;
      GameData.releaseLayer(23);
   }

   private static void drawGrid(Graphics g) {
      if ((stateFlags & FLAG_GRID) == 0) {
         return;
      }

      // Cells past slot 79 are not drawn. The counter shows the selected slot's 1-based number out
      // of 80: page 1 with cell 3 selected on 16-cell pages reads 20/80.
      g.drawImage(GameSprite.backgroundImage, 0, 0, 0);
      SpriteSheet icons = GameData.layers[23];
      int first = gridPageIndex * gridCols * gridRows;
      int index = first;

      for(int row = 0; row < gridRows; ++row) {
         int cellY = gridOriginY + row * (cellSize + cellGap);

         for(int col = 0; col < gridCols && index < first + pageCapacity && index < 80; ++index, ++col) {
            int cellX = gridOriginX + col * (cellSize + cellGap);
            icons.paintCell(g, slotIcon(index, gridSelected == index - first), cellX, cellY, 0);
         }
      }

      TextUtil.drawText(new StringBuffer().append(first + gridSelected + 1).append("/").append(80).toString(), g, 360, 180, 640 - 5 * TextUtil.getLineHeight() / 3, 1);
      // The left button shows state 4 on later pages and 3 on the first, where it leaves the grid.
      // The right button is shown only while slots remain after this page: with 16 per page, page
      // 4 has 80 - 64 = 16 left, not more than 16, so it gets 0.
      int rightState = 0;
      int leftState;
      if (gridPageIndex > 0) {
         leftState = 4;
      } else {
         leftState = 3;
      }

      if (80 > gridCols * gridRows && 80 - gridPageIndex * gridCols * gridRows > gridCols * gridRows) {
         rightState = 5;
      }

      showButtons(rightState, leftState);
      drawButtons(g);
   }

   /**
    * Locked slots use frame 0, or 1 when selected. Open slots use 10 to 13, or 14 to 17 when
    * selected, by slotStars capped at 3: 2 stars selected gives 16, and more than 3 gives 13 or 17.
    */
   private static int slotIcon(int slot, boolean selected) {
      int icon = 0;
      if (isSlotLocked(slot)) {
         if (selected) {
            icon = 1;
         }
      } else {
         byte stars = slotStars[slot];
         if (selected) {
            icon = 14;
            if (stars >= 1) {
               icon = 15;
            }
            if (stars >= 2) {
               icon = 16;
            }
            if (stars >= 3) {
               icon = 17;
            }
         } else {
            icon = 10;
            if (stars >= 1) {
               icon = 11;
            }
            if (stars >= 2) {
               icon = 12;
            }
            if (stars >= 3) {
               icon = 13;
            }
         }
      }

      return icon;
   }

   /**
    * A press on a cell selects it and a release on a cell activates the current selection, so
    * press and release on the same cell picks it. Left and right move onto the previous and next
    * page at the ends, up clamps at 0, and down moves only if the cell below exists on this page.
    */
   private static void updateGrid() {
      if ((stateFlags & FLAG_GRID) == 0) {
         return;
      }

      int first = gridPageIndex * gridCols * gridRows;
      int index = first;

      for(int row = 0; row < gridRows; ++row) {
         int cellY = gridOriginY + row * (cellSize + cellGap);

         for(int col = 0; col < gridCols && index < first + pageCapacity; ++index, ++col) {
            int cellX = gridOriginX + col * (cellSize + cellGap);
            if (isPointerPressedIn(cellX, cellY, cellSize, cellSize)) {
               gridSelected = index - first;
            } else if (isPointerReleasedIn(cellX, cellY, cellSize, cellSize)) {
               selectGridSlot();
            }
         }
      }

      if (isLeftPressed()) {
         if (gridSelected > 0) {
            --gridSelected;
         } else {
            prevGridPage();
         }
      } else if (isRightPressed()) {
         if (gridSelected + 1 < pageCapacity) {
            ++gridSelected;
         } else {
            nextGridPage();
         }
      } else if (isUpPressed()) {
         gridSelected -= gridCols;
         if (gridSelected < 0) {
            gridSelected = 0;
         }
      } else if (isDownPressed()) {
         if (gridSelected + gridCols < pageCapacity) {
            gridSelected += gridCols;
         }
      } else if (isSelectPressed()) {
         selectGridSlot();
      }

      updateButtons();
   }

   /**
    * The slot is the page's first index plus the selection. Locked slots are ignored; an open one
    * releases the GameData layers, selects the level and opens screen 15.
    */
   private static void selectGridSlot() {
      int slot;
      if (gridPageIndex == 0) {
         slot = gridSelected;
      } else {
         slot = gridSelected + gridPageIndex * gridCols * gridRows;
      }

      if (!isSlotLocked(slot)) {
         GameData.releaseAll();
         GameData.selectLevel(slot);
         setScreen(15);
         gridSelected = 0;
      }

   }

   /**
    * Forward moves only when slots lie beyond this page; back on page 0 leaves for screen 4.
    * pageCapacity becomes the smaller of cells per page and slots left, so with 12 per page the
    * page at index 6 holds 80 - 72 = 8.
    */
   private static void changeGridPage(int direction) {
      if (direction > 0) {
         int remaining = 80 - (gridPageIndex + 1) * gridCols * gridRows;
         if (Math.min(gridCols * gridRows, remaining) > 0) {
            ++gridPageIndex;
            gridSelected = 0;
         }
      } else if (gridPageIndex > 0) {
         --gridPageIndex;
         gridSelected = 0;
      } else {
         setScreen(4);
      }

      int remaining = 80 - gridPageIndex * gridCols * gridRows;
      pageCapacity = Math.min(gridCols * gridRows, remaining);
   }

   private static void nextGridPage() {
      changeGridPage(1);
   }

   private static void prevGridPage() {
      changeGridPage(-1);
   }

   /**
    * language 0 to 4 maps to layers 18, 20, 19, 21 and 22, anything else to 18.
    * releaseLanguageTitles and languageTitles use the same table and must stay in step, and
    * language must not change while screen 14 is open or a different layer is released.
    */
   private static void loadLanguageTitles() {
      switch(language) {
      case 0:
         GameData.loadLayer(18);
         break;
      case 1:
         GameData.loadLayer(20);
         break;
      case 2:
         GameData.loadLayer(19);
         break;
      case 3:
         GameData.loadLayer(21);
         break;
      case 4:
         GameData.loadLayer(22);
         break;
      default:
         GameData.loadLayer(18);
         break;
      }

   }

   private static void releaseLanguageTitles() {
      switch(language) {
      case 0:
         GameData.releaseLayer(18);
         break;
      case 1:
         GameData.releaseLayer(20);
         break;
      case 2:
         GameData.releaseLayer(19);
         break;
      case 3:
         GameData.releaseLayer(21);
         break;
      case 4:
         GameData.releaseLayer(22);
         break;
      default:
         GameData.releaseLayer(18);
         break;
      }

   }

   private static SpriteSheet languageTitles() {
      switch(language) {
      case 0:
         return GameData.layers[18];
      case 1:
         return GameData.layers[20];
      case 2:
         return GameData.layers[19];
      case 3:
         return GameData.layers[21];
      case 4:
         return GameData.layers[22];
      default:
         return GameData.layers[18];
      }
   }

   /**
    * Shares FLAG_GRID with the grid screen; setScreen releases one before the other starts, so the
    * bit never stands for both. Layers 17 and the language's title layer are loaded before
    * layoutResult measures their frames.
    */
   private static void initResult() {
      stateFlags |= FLAG_GRID;
      showButtons(5, 4);
      TextUtil.prepareFont(0);
      GameSprite.backgroundImage = TextUtil.loadImage("/3", 2);
      GameData.loadLayer(17);
      loadLanguageTitles();
      menuSelection = 0;
      showNewBest = true;
      showNextOpen = true;
      showNextIcon = true;
      layoutResult();
   }

   private static void releaseResult() {
      stateFlags &= ~FLAG_GRID;
      GameSprite.backgroundImage = null;
      GameData.releaseLayer(17);
      releaseLanguageTitles();
   }

   /**
    * Star frames are 9 for each star earned and 10 otherwise, so 2 earned gives 9, 9, 10; earned
    * is 0 when GameData has no slot.
    */
   private static void drawResult(Graphics g) {
      if ((stateFlags & FLAG_GRID) == 0) {
         return;
      }

      g.drawImage(GameSprite.backgroundImage, 0, 0, 0);
      SpriteSheet frames = GameData.layers[17];
      UiPanel.drawPanel(g, frames, 1, 1, 359, optBottom, 8, 0, 1, 2, 3, 4, 6, 5, 7);
      SpriteSheet titles = languageTitles();
      int titleFrame = 0;
      if (!GameData.isWon()) {
         titleFrame = 1;
      }

      titles.paintCell(g, titleFrame, (360 - titles.widthAt(titleFrame)) / 2, optTitleY, 0);
      int starWidth = frames.widthAt(9);
      // Centres three stars with 2 pixel gaps: 20 wide stars start at (360 - 66 - 2) / 2 = 146.
      int starsX = (360 - (starWidth + 2) * 3 - 2) / 2;
      byte earned = GameData.isWon() ? GameData.getEarnedStars() : 0;

      for(int i = 0; i < 3; ++i) {
         int starFrame = 10;
         if (i < earned && earned > 0) {
            starFrame = 9;
         }

         frames.paintCell(g, starFrame, starsX + (starWidth + 2) * i, optRowY1, 0);
      }

      // Stat rows are indented by one and a half widths of frame 4.
      int iconX = 3 * frames.widthAt(4) / 2;
      int score = GameData.getScore();
      drawResultRow(g, frames, 17, new StringBuffer().append(" ").append(TextUtil.getString(55)).append(": ").append(score).toString(), optTop, optRowY2, iconX);
      drawResultRow(g, frames, 18, new StringBuffer().append(" ").append(TextUtil.getString(56)).append(": ").append(GameData.getGold()).toString(), optTop, optRowY3, iconX);
      int stars = GameData.getStars();
      drawResultRow(g, frames, 19, new StringBuffer().append(" ").append(TextUtil.getString(57)).append(": ").append(stars).toString(), optTop, optRowY4, iconX);
      int moves = GameData.getMoves();
      drawResultRow(g, frames, 20, new StringBuffer().append(" ").append(TextUtil.getString(58)).append(": ").append(moves).toString(), optTop, optRowY5, iconX);
      if (showNewBest) {
         titles.paintCell(g, 2, (360 - titles.widthAt(2)) / 2, optRowY6, 0);
      }

      if (showNextOpen) {
         titles.paintCell(g, 3, (360 - titles.widthAt(3)) / 2, optRowY7, 0);
      }

      TextUtil.drawText(new StringBuffer().append(TextUtil.getString(54)).append(": ").append(GameData.getLevelCount()).toString(), g, 360, 180, optRowY8, 1);
      int playFrame = 11;
      // Each bottom icon uses its base frame normally and the next frame when selected.
      if (menuSelection == 0) {
         playFrame = 12;
      }

      frames.paintCell(g, playFrame, optColX1, optColBottom, 0);
      int gridFrame = 13;
      if (menuSelection == 1) {
         gridFrame = 14;
      }

      frames.paintCell(g, gridFrame, optColX2, optColBottom, 0);
      if (showNextIcon) {
         int nextFrame = 15;
         if (menuSelection == 2) {
            nextFrame = 16;
         }

         frames.paintCell(g, nextFrame, optColX3, optColBottom, 0);
      }

   }

   /**
    * Paints the icon at (x, y) and the text from its right edge, at half its height; returns the y
    * below it plus gap.
    */
   private static int drawResultRow(Graphics g, SpriteSheet sheet, int frame, String text, int gap, int y, int x) {
      int width = sheet.widthAt(frame);
      int height = sheet.heightAt(frame);
      sheet.paintCell(g, frame, x, y, 0);
      TextUtil.drawText(text, g, 360, x + width, y + height / 2, 2);
      return y + (height + gap);
   }

   /**
    * A press on a bottom icon selects it and a release on it activates the current selection; the
    * third icon reacts only with showNextIcon. Left and right stop at the ends.
    */
   private static void updateResult() {
      if ((stateFlags & FLAG_GRID) == 0) {
         return;
      }

      if (isPointerPressedIn(optColX1, optColBottom, optIconSize, optIconSize)) {
         menuSelection = 0;
      } else if (isPointerReleasedIn(optColX1, optColBottom, optIconSize, optIconSize)) {
         activateResultIcon();
      }

      if (isPointerPressedIn(optColX2, optColBottom, optIconSize, optIconSize)) {
         menuSelection = 1;
      } else if (isPointerReleasedIn(optColX2, optColBottom, optIconSize, optIconSize)) {
         activateResultIcon();
      }

      if (showNextIcon) {
         if (isPointerPressedIn(optColX3, optColBottom, optIconSize, optIconSize)) {
            menuSelection = 2;
         } else if (isPointerReleasedIn(optColX3, optColBottom, optIconSize, optIconSize)) {
            activateResultIcon();
         }
      }

      if (isLeftPressed()) {
         if (menuSelection > 0) {
            --menuSelection;
         }
      } else if (isRightPressed()) {
         int count = 3;
         if (!showNextIcon) {
            count = 2;
         }

         if (menuSelection + 1 < count) {
            ++menuSelection;
         }
      } else if (isSelectPressed()) {
         activateResultIcon();
      }

   }

   /**
    * 0 replays the current slot, 1 opens the grid, 2 starts the next slot, falling back to the
    * grid after slot 79.
    */
   private static void activateResultIcon() {
      if (menuSelection == 0) {
         showLevelIntro(GameData.getCurrentSlot());
      } else if (menuSelection == 1) {
         setScreen(12);
      } else if (menuSelection == 2) {
         int next = GameData.getCurrentSlot() + 1;
         if (next < 80) {
            showLevelIntro(next);
         } else {
            setScreen(12);
         }
      }

   }

   /**
    * Stacks rows down from frame 4's height + 24 with 12 pixel gaps, 24 after the stars. Each title
    * line is kept only if the stack still ends above the icons, and a hidden one pulls later rows
    * up by its height + 12. Icons of size s sit at the bottom with s / 2 spacing: s = 60 gives x
    * 60, 150 and 240.
    */
   private static void layoutResult() {
      SpriteSheet frames = GameData.layers[17];
      SpriteSheet titles = languageTitles();
      optRowHeight = frames.heightAt(4);
      optTop = 12;
      int y = optRowHeight + 24;
      optTitleY = y;
      int titleFrame = 0;
      if (!GameData.isWon()) {
         titleFrame = 1;
      }

      y += titles.heightAt(titleFrame) + 12;
      optRowY1 = y;
      y += frames.heightAt(9) + 24;
      optRowY2 = y;
      y += frames.heightAt(17) + 12;
      optRowY3 = y;
      y += frames.heightAt(18) + 12;
      optRowY4 = y;
      y += frames.heightAt(19) + 12;
      optRowY5 = y;
      y += frames.heightAt(20) + 12;
      optRowY6 = y;
      int newBestHeight = titles.heightAt(2);
      y += newBestHeight + 12;
      optRowY7 = y;
      int nextOpenHeight = titles.heightAt(3);
      y += nextOpenHeight + 12;
      optRowY8 = y;
      optBottom = y + TextUtil.getLineHeight();
      optIconSize = frames.widthAt(15);
      optColBottom = 640 - optIconSize;
      int spacing = optIconSize / 2;
      optColX1 = (360 - ((optIconSize + spacing) * 2 + optIconSize)) / 2;
      optColX2 = optColX1 + optIconSize + spacing;
      optColX3 = optColX2 + optIconSize + spacing;
      // showNewBest is settled first, so hiding it can leave room for showNextOpen.
      showNewBest = GameData.isWon() && GameData.isNewBest() && optBottom + optRowHeight < optColBottom;
      if (!showNewBest) {
         int shrink = newBestHeight + 12;
         optRowY7 -= shrink;
         optRowY8 -= shrink;
         optBottom -= shrink;
      }

      showNextOpen = GameData.isWon() && optBottom + optRowHeight < optColBottom;
      if (!showNextOpen) {
         int shrink = nextOpenHeight + 12;
         optRowY8 -= shrink;
         optBottom -= shrink;
      }

      // The third icon, the next slot, appears when the current slot has data or the next slot is
      // open.
      showNextIcon = GameData.isWon() || !isSlotLocked(GameData.getCurrentSlot() + 1);
   }

   /**
    * Measures the banner's frame to place a panel with equal side margins: a left edge of 30
    * gives right edge 330, inner width 300 and padding 10, so the text wraps to 280 pixels from 10
    * pixels inside. The message from the first matching tier check is laid out to end above the
    * bottom at 512.
    */
   public static void initIntro() {
      stateFlags |= FLAG_INTRO;
      GameData.loadLayer(24);
      GameData.loadLayer(17);
      introBanner = new UiPanel();
      introBanner.setLayer(GameData.layers[24]);
      introBanner.setSpeed(0);
      TextUtil.prepareFont(0);
      introBanner.setFrames(36, 21);
      if (GameSprite.backgroundImage == null) {
         GameSprite.backgroundImage = TextUtil.loadImage("/3", 2);
      }

      int[] box = new int[4];
      introBanner.getLayer().measure(box, introBanner.getFrame(), 0, introBanner.x, introBanner.y, 0);
      introLeft = box[0];
      introTop = box[3];
      introRight = 360 - box[0];
      introBottom = 512;
      introWidth = 360 - 2 * box[0];
      introPadding = introWidth / 30;
      showButtons(5, 0);
      int textX = introLeft + introPadding;
      int textY = introTop + introPadding;
      int messageId = 48;
      if (GameData.isTier1()) {
         messageId = 50;
      } else if (GameData.isTier2()) {
         messageId = 49;
      } else if (GameData.isTier3()) {
         messageId = 51;
      } else if (GameData.isTier4()) {
         messageId = 52;
      }

      introMessageId = messageId;
      TextUtil.layoutText(TextUtil.getString(messageId), introWidth - 2 * introPadding, introBottom - textY - introPadding, textX, textY);
   }

   /**
    * The banner is painted from the draw path; the text box is drawn only while TextUtil has
    * pending text.
    */
   public static void drawIntro(Graphics g) {
      if ((stateFlags & FLAG_INTRO) == 0) {
         return;
      }

      g.drawImage(GameSprite.backgroundImage, 0, 0, 0);
      UiPanel.drawPanel(g, GameData.layers[17], introLeft, introTop, introRight, introBottom, 8, 0, 1, 2, 3, 4, 6, 5, 7);
      introBanner.paint();
      if (TextUtil.hasPendingText()) {
         TextUtil.drawTextBox(TextUtil.getString(introMessageId), g, null, null);
      }

      resetButtonSprites();
      drawButtons(g);
   }

   /**
    * Animates the banner and handles the right button, which starts the selected slot through
    * the digit loader.
    */
   public static void updateIntro() {
      introBanner.animate();
      updateButtons();
   }

   /**
    * Releases layers 24 and 17 and the shared background image that initIntro may have loaded.
    */
   public static void releaseIntro() {
      GameSprite.backgroundImage = null;
      GameData.releaseLayer(24);
      GameData.releaseLayer(17);
      introBanner = null;
      stateFlags &= ~FLAG_INTRO;
   }

}
