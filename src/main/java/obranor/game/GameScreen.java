package obranor.game;

import obranor.board.Actor;
import obranor.board.Cell;
import obranor.board.Human;
import obranor.board.TileMap;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import engine.sprite.SpriteManager;
import game.wipe.ScreenWipe;
import app.textwrap.ScrollingText;
import app.textwrap.TypedText;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.task.GameDataLoader;
import app.task.ProgressTracker;
import app.task.TaskFilter;
import app.task.TaskRegistry;
import app.task.model.NpcEntry;
import app.task.model.QuestInfo;
import app.task.model.Requirements;
import app.task.model.Task;
import app.task.model.TradeItem;

import unnamed.GuardTable;

/**
 * FullCanvas covers the whole display, so the soft-key hints are painted by drawYesNo rather than
 * shown as commands.
 */
public class GameScreen extends FullCanvas
{
  /**
   * These match DirectGraphics' horizontal and vertical flip values, and ANGLE_180 its half turn,
   * as passed to drawImageDirect.
   */
  public static final int FLIP_RIGHT = 8192;
  public static final int FLIP_BOTTOM = 16384;
  private final byte maxRows;
  private final byte maxSlots;
  public static final byte SCREEN_MAP = 5;
  public static final byte SCREEN_BATTLE = 6;
  public static final byte SCREEN_TITLE = 4;
  public static final byte SCREEN_SHOP = 8;
  /**
   * Values for requestedAction, matched by updateCamera's switch; updateCamera also maps the
   * literals 6 and 8, like 7 and 9, each to a named castHeroSkill call.
   */
  public static final byte ACTION_RIGHT = 0;
  public static final byte ACTION_UP = 1;
  public static final byte ACTION_DOWN = 3;
  public static final byte ACTION_LEFT = 2;
  public static final byte ACTION_SKILL_4 = 9;
  public static final byte ACTION_SKILL_2 = 7;
  /**
   * Key codes of the number keys, equal to the character codes of '0' to '9'; 35 and 42 are the
   * codes of '#' and '*'.
   */
  public static final byte KEY_DIGIT_0 = 48;
  public static final byte KEY_DIGIT_1 = 49;
  public static final byte KEY_DIGIT_2 = 50;
  public static final byte KEY_DIGIT_3 = 51;
  public static final byte KEY_DIGIT_4 = 52;
  public static final byte KEY_DIGIT_5 = 53;
  public static final byte KEY_DIGIT_6 = 54;
  public static final byte KEY_DIGIT_7 = 55;
  public static final byte KEY_DIGIT_8 = 56;
  public static final byte KEY_DIGIT_9 = 57;
  public static final byte KEY_HASH = 35;
  public static final byte KEY_ASTERISK = 42;
  /**
   * Negative codes for the navigation keys as the handlers compare them; unlike the digit codes
   * these five are not final.
   */
  public static byte KEY_DOWN_ARROW = -2;
  public static byte KEY_LEFT_ARROW = -3;
  public static byte KEY_SELECT = -5;
  public static byte KEY_RIGHT_ARROW = -4;
  public static byte KEY_UP_ARROW = -1;
  private final byte defaultTab;
  private final byte defaultMode;
  private final byte defaultPage;
  public static final int ANGLE_180 = 180;
  public static final int ANGLE_270 = 270;
  public static final int ANGLE_90 = 90;
  private final byte MENU_COUNT;
  private final byte MENU_FIRST;
  private final byte MENU_STEP;
  /**
   * Codes the handlers treat as the left and right soft keys: in play -6 opens the pause menu and
   * -7 the status menu, as the help pages' control list describes.
   */
  public static final byte SOFT_LEFT_OFFSET = -6;
  public static final byte SOFT_RIGHT_OFFSET = -7;
  /**
   * Refetched from the Graphics passed to each drawImageDirect call, so it always wraps that
   * call's target.
   */
  private DirectGraphics directGraphics;
  /**
   * Pixel offset of the map on screen; after centerCamera's clamping it is zero or negative, so
   * drawing at cameraX plus a map position scrolls the map left as the hero moves right.
   */
  public static int cameraX;
  public static int cameraY;
  /**
   * Size of the drawing area used by the layout arithmetic; the constructor sets both to 128 while
   * backBuffer is created 128 x 160.
   */
  protected static int screenHeight = 128;
  protected static int screenWidth = 128;
  /**
   * The current game state object; drawGame clears and nulls it when a map load starts and makes a
   * new one once loading is done, so code that can run in between checks it for null
   * (handleGameKey's up key and updateCamera's right step).
   */
  public static GameState gameData = null;
  /**
   * Only its first entry is read, to centre labels in drawSlideMenu; drawTitleMenu keeps its own
   * array of the same four labels.
   */
  private String[] mainMenuItems;
  /**
   * Tab of the status menu (kind 12): 0 shows the hero's stats, 1 the bag and 3 the quest list;
   * the star key cycles it from 0 to 3 and back.
   */
  private byte menuIndex;
  /**
   * Page of the title screen (kind 1): 1 shows the title art with the four-item menu, 2 the new
   * game / continue / back menu.
   */
  private byte screenState;
  /**
   * 1-based page of the help or about text; scrollHelp keeps it between 1 and that text's page
   * count.
   */
  private int helpPage;
  /**
   * Step of the play screen (kind 8), read by drawGame and handleGameKey: 0 starts a map load, 1
   * waits for it, 2 shows NPC dialogue, 3 is normal play, 4 the death screen and 5 the NPC action
   * menu. It is static so resetView can restart the load without an instance.
   */
  private static byte loadPhase = 0;
  /**
   * Display list of the open shop, filled from GameState.itemSlots or bagList when a shop opens
   * and emptied when it closes; the detail view reads items from it.
   */
  private Vector shopItems;
  /**
   * Movement or action requested from the keypad, used by updateCamera every frame. The values are
   * 0 right, 1 up, 2 left, 3 down, 4 idle, 5 attack and 9 the skill, the same numbers as the ACTION_
   * constants.
   * A key press sets it, and releasing a direction key puts it back to 4.
   */
  public static byte requestedAction = 4;
  /**
   * Cursor reused by several menus: the bag action row, the NPC action row and the selection in
   * the quest hand-in flow. In the shop it keeps the NPC action row that opened it, and the shop
   * code treats 1 as the buy list and 2 as the sell list.
   */
  private int selectedIndex;
  /**
   * Lowest listScroll allowed for the quest text on show; 0 means not yet measured, and the first
   * draw of that text computes it from the text's height.
   */
  private int scrollLimit;
  /**
   * Cursor of the title menus: 0 to 3 on the first page, 0 to 2 on the second, wrapping at both
   * ends.
   */
  private byte mainMenuIndex;
  /**
   * X offset that drawSlideMenu advances 8 px per frame to slide buttons in or out.
   */
  private int dialogOffset;
  private int pageScroll;
  /**
   * Vertical offset of scrollable quest text, running from 0 down to scrollLimit; scrollList
   * changes it 5 px per frame.
   */
  private int listScroll;
  /**
   * Step of drawIntro: 0 the first wipe, 1 the background reveal, 2 the story.
   */
  private byte introStep;
  /**
   * Cursor of the pause menu, 0 to 2 with wrapping. On the exit confirm (kind 4) a value of 0
   * makes the right soft key go back to the title, any other value back to the kind the pause menu
   * was opened over.
   */
  private byte menuSelection = 0;
  private int labelX;
  /**
   * Row of the shop's view / buy / cancel submenu, or -1 while that submenu is closed.
   */
  private byte shopMenuRow;
  private byte unusedIndex;
  /**
   * Count of the data files loadDataFiles has read so far; drawLoading turns it into the progress
   * bar and marks loading done when it reaches loadTotal.
   */
  private int loadedCount;
  /**
   * Static step shared by the loot dialog (drawLoot and handleGameKey) and the NPC quest menu;
   * what each value means depends on which of the two is showing and, in the quest menu, on
   * questMode.
   */
  private static byte lootMode = 0;
  /**
   * Frame time at which the running wait started, 0 while none runs; shared by drawSplash and
   * isDelaying.
   */
  private long startTime;
  /**
   * Range of tile columns (viewMinX to viewMaxX) and rows (viewMinY to viewMaxY) that drawMap
   * draws and applyAreaEffect updates; updateViewport derives it from the camera.
   */
  private int viewMinX;
  private int viewMaxX;
  private int viewMinY;
  private int viewMaxY;
  /**
   * System time taken at the start of each paint; the splash, the wait in drawGame and map
   * animation read it instead of the clock.
   */
  protected long frameTime;
  private Font fontLarge;
  private Font fontNormal;
  /**
   * Small monospace font used for most text; set in onBegin and selected at the start of every
   * render.
   */
  public static Font fontMain = null;
  private String[] helpLines;
  /**
   * Off-screen image holding the static background of the current screen, either a full panel or
   * the map's tile layer; screens blit it each frame and redraw it only when backgroundDrawn is
   * false.
   */
  private Image backBuffer;
  private boolean timerStarted;
  private Image buttonImage;
  private Image panelCorner;
  private Image logoImage;
  /**
   * False makes the next screen repaint backBuffer before using it; key handlers and screen
   * changes clear it when the next screen needs a different background.
   */
  private static boolean backgroundDrawn = false;
  /**
   * itemViewOpen, actionMenuOpen and confirmOpen are the nested overlays of the bag and shop;
   * drawShop and drawBagMenu test them in a fixed order, so when more than one is set the first
   * tested wins.
   */
  private boolean itemViewOpen;
  /**
   * Set by drawLoading when every data file is read, and by loadMapData with TileMap.loadGrid's
   * result; drawGame's phase 1 waits on it.
   */
  private boolean loadingDone;
  /**
   * Set by hideNotify; the next startTimer call puts this canvas back on the display instead of
   * closing the pause menu.
   */
  private boolean pendingRepaint;
  /**
   * True when New Game was chosen: after loading it leads to the story (kind 7); false loads the
   * save and goes straight to play.
   */
  private boolean saveChosen;
  protected boolean pauseOpen;
  /**
   * Set once the data files are loaded, so entering the loading screen again does not start
   * another loader thread.
   */
  private boolean resourcesReady;
  /**
   * False makes the next drawMarquee call restart its text at the right edge of its box.
   */
  private boolean scrollInit;
  private boolean actionMenuOpen;
  private boolean confirmOpen;
  private boolean newGameFlag;
  private String[] bagMenuLabels;
  protected long lastInputTime;
  /**
   * Kind to return to when the exit confirm opened from the pause menu is cancelled.
   */
  private byte pauseSelection = 0;
  protected GameMidlet midlet;
  private boolean scrollDone;
  private String[] returnMenuLabels;
  /**
   * Repaint interval in ms, 10 unless init replaces it before the timer starts.
   */
  private int timerPeriod;
  private String[] questMenuLabels;
  private String[] shopMenuLabels;
  /**
   * Static step of the quest screens. In the status quest tab: 0 the list, 1 the details / cancel
   * box, 2 the details. In the NPC quest menu: 0 the list, 1 handing a quest in, 2 accepting one.
   */
  private static byte questMode = 0;
  private String[] elementNames;
  /**
   * Cursor in whichever quest list is shown; in the NPC list the value equal to the list size is
   * the extra back row.
   */
  private static int questIndex = 0;
  private static byte questSubIndex = 0;
  /**
   * Labels of the status quest tab's box: details and cancel.
   */
  private static final String[] questSubLabels = { "详情", "取消" };
  /**
   * Number of data files loadDataFiles reads, the denominator of the progress bar.
   */
  private int loadTotal;
  /**
   * Top of drawBar's track, taken from the first call's y; opening NPC dialogue or the quest menu
   * sets it back to 0.
   */
  private static int scrollStartY = 0;
  /**
   * Each is compared with one GuardTable.entries slot (A with 0 through H with 7) at the top of
   * nearly every method; on a mismatch that method returns at once with no effect.
   */
  public static int checkKeyA = 1632;
  public static int checkKeyB = 18387;
  public static int checkKeyC = 12963;
  public static int checkKeyD = 46647;
  public static int checkKeyE = 17832;
  public static int checkKeyF = 5540;
  public static int checkKeyG = 48954;
  public static int checkKeyH = 32469;

  /**
   * Starts on the splash (kind -1) with a 128 x 128 drawing area.
   */
  public GameScreen()
  {
    this.newGameFlag = false;
    this.pageScroll = 0;
    this.screenState = 1;
    this.mainMenuIndex = 0;
    this.dialogOffset = 50;
    this.scrollDone = false;
    this.loadTotal = 4;
    this.loadedCount = 0;
    this.saveChosen = false;
    this.loadingDone = false;
    this.resourcesReady = false;
    this.helpLines = null;
    this.helpPage = 0;
    this.maxSlots = 15;
    this.maxRows = 4;
    this.defaultTab = 0;
    this.defaultMode = 1;
    this.defaultPage = 2;
    this.confirmOpen = false;
    this.actionMenuOpen = false;
    this.itemViewOpen = false;
    this.selectedIndex = 0;
    this.shopMenuRow = -1;
    this.menuIndex = 0;
    this.labelX = 0;
    this.scrollInit = false;
    this.startTime = 0L;
    this.timerPeriod = 10;
    this.timerStarted = false;
    this.pauseOpen = false;
    this.frameTime = 0L;
    this.lastInputTime = 0L;
    this.midlet = null;
    this.directGraphics = null;
    this.mainMenuItems = new String[] { "开始游戏", "游戏帮助", "关于游戏", "退出游戏" };
    this.questMenuLabels = new String[] { "新的游戏", "继续游戏", "游戏设置", "返回封面" };
    this.returnMenuLabels = new String[] { "返回游戏", "回主菜单", "退出游戏" };
    this.bagMenuLabels = new String[] { "装备", "查看", "丢弃", "返回" };
    this.fontLarge = null;
    this.fontNormal = null;
    this.backBuffer = null;
    this.logoImage = null;
    this.buttonImage = null;
    this.panelCorner = null;
    this.elementNames = new String[] { "烈", "武", "玄", "乙", "", "心", "清" };
    this.pendingRepaint = false;
    this.shopItems = new Vector();
    this.introStep = 0;
    this.viewMinY = 0;
    this.viewMaxY = 0;
    this.viewMinX = 0;
    this.viewMaxX = 0;
    this.shopMenuLabels = new String[] { "查看", "购买", "取消" };
    this.listScroll = 0;
    this.scrollLimit = 0;
    this.MENU_FIRST = 0;
    this.MENU_STEP = 1;
    this.MENU_COUNT = 2;
    this.scrollDirection = 0;
    this.unusedIndex = 0;
    // A fresh GameState is made here and again by drawGame after each map load.
    gameData = new GameState();
    GameState.setCurrentKind((byte) -1);
    screenWidth = 128;
    screenHeight = 128;
    TypedText.lineSpacing = 18;
  }

  /**
   * 1 while up is held and 2 while down is held on scrollable quest text; keyReleased sets it back
   * to 0, and scrollList moves the text 5 px per frame in the held direction.
   */
  private byte scrollDirection;

  /**
   * Loads what does not depend on the chosen game: the back buffer, two cover images, sprite slots
   * 0 to 9 except 5, RPGData.dat, the game texts, the three fonts, and whether a save exists. An
   * IOException only prints its trace, so every step after the failing one is skipped and its
   * fields stay null.
   */
  public void onBegin()
  {
    if (checkKeyA != GuardTable.entries[0]) {
      return;
    }
    try {
      // 160 high, 32 rows taller than the 128 px drawing area; updateCamera's clamp lets cameraY
      // go down to -(160 - 128) = -32.
      this.backBuffer = Image.createImage(128, 160);
      this.logoImage = Image.createImage("/image/cover/logo_monlernet.png");
      this.panelCorner = Image.createImage("/image/cover/bg_pcorner.png");
      // Ten sprite slots, indexed 0 to 9 by the loadActor calls below; slots 2, 3, 4 and 7 load
      // the same data and image.
      SpriteManager.allocate(10);
      SpriteManager.loadActor(0, "/data/mqf.dat", "/image/animal/mqf.png");
      SpriteManager.loadActor(1, "/data/n_zih.dat", "/image/animal/n_zih.png");
      SpriteManager.loadActor(2, "/data/n_tien.dat", "/image/animal/n_tien.png");
      SpriteManager.loadActor(3, "/data/n_tien.dat", "/image/animal/n_tien.png");
      SpriteManager.loadActor(4, "/data/n_tien.dat", "/image/animal/n_tien.png");
      SpriteManager.loadActor(6, "/data/n_xr.dat", "/image/animal/n_xr.png");
      SpriteManager.loadActor(7, "/data/n_tien.dat", "/image/animal/n_tien.png");
      SpriteManager.loadActor(8, "/data/head.dat", "/image/animal/head.png");
      SpriteManager.loadActor(9, "/data/xs.dat", "/image/animal/xs.png");
      GameDataLoader.loadData(getClass().getResourceAsStream("/data/RPGData.dat"));
      GameState.loadTexts();
      fontMain = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.fontNormal = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      this.fontLarge = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
      // Records whether a save exists, which the new / continue menu reads through
      // GameState.hasSave().
      GameState.checkSaveExists();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Paints a full-screen panel into backBuffer once; the screens that call it then blit backBuffer
   * every frame, and clearing backgroundDrawn makes the next call paint it again.
   */
  private void cacheBackground()
  {
    if (checkKeyB != GuardTable.entries[1]) {
      return;
    }
    if (backgroundDrawn) {
      return;
    }
    drawPanel(this.backBuffer.getGraphics(), 0, 0, screenWidth, screenHeight, true);
    backgroundDrawn = true;
  }

  // true while the given delay since the first call has not yet passed
  private boolean isDelaying(int delay)
  {
    if (checkKeyF != GuardTable.entries[5]) {
      return false;
    }
    // The first call of a wait records the frame time; a startTime of 0 means no wait is running.
    if (this.startTime == 0L) {
      this.startTime = this.frameTime;
    }
    // Example: first called at frameTime 1000 with delay 500, it returns true until a frame after
    // 1500, then clears startTime so the next wait starts fresh. It shares startTime with
    // drawSplash.
    if (this.frameTime - this.startTime > delay) {
      this.startTime = 0L;
      return false;
    }
    return true;
  }

  /**
   * Does nothing beyond the guard comparison.
   */
  public void onIdle()
  {
    if (checkKeyC != GuardTable.entries[2]) {
      return;
    }
  }

  /**
   * Shows one short message at the bottom for flags 0, 2, 6 and 10 and clears it after 1000 ms.
   * Flags -1, 3, 7 and 8 are skipped here because drawShop, drawBagMenu and drawHud handle them.
   * Any other flag has no text and is cleared on the first frame. Clearing also drops
   * helpLines.
   */
  private void drawMessage(Graphics gc) {
    if (checkKeyD != GuardTable.entries[3]) {
      return;
    }
    // This overlay is only drawn from drawGame's play phase, on top of the map and loot dialog.
    if ((GameState.currentFlag != -1) && (GameState.currentFlag != 3) && (GameState.currentFlag != 7) && (GameState.currentFlag != 8))
    {
      String msg = null;
      switch (GameState.currentFlag) {
      case 0:
        msg = "地图尚未开启";
        break;
      case 2:
        msg = "您的背包已满";
        break;
      case 6:
        msg = "恭喜您，升级了。";
        break;
      case 10:
        msg = "您的真气不够";
        break;
      default:
        break;
      }

      if (msg != null)
      {
        // A 30 px strip along the bottom of the screen with the message centred in it.
        drawPanel(gc, 0, screenHeight - 30, screenWidth, 30, false);
        drawOutlinedText(gc, msg, centerTextX(fontMain, msg), screenHeight - 22, 16709341, 4733723);
      }

      // GameState.playTime doubles as the message timer, stamped on the first frame the message
      // shows; drawHud uses the same field for the map name.
      if (GameState.playTime == 0L) {
        GameState.playTime = System.currentTimeMillis();
      }

      // A flag with no text ends on its first frame. Example: flag 2 first shown at 5000 ms is
      // cleared on the first frame at or after 6000 ms, which also clears helpLines.
      if ((msg == null) || (System.currentTimeMillis() - GameState.playTime >= 1000L))
      {
        GameState.playTime = 0L;
        GameState.currentFlag = -1;
        this.helpLines = null;
      }
    }
  }

  /**
   * Draws a framed box: fills the rectangle, places panelCorner at all four corners, then two
   * colours of 1 px lines along each edge between the corners. The box's clip is used only for the
   * fill and the clip is then set to the whole screen, so a clip set by the caller before this
   * call is lost.
   */
  private void drawPanel(Graphics gc, int x, int y, int w, int h, boolean closeTopRight)
  {
    if (checkKeyB != GuardTable.entries[1]) {
      return;
    }
    // Clipping the fill keeps it inside the box even when w or h run past the screen.
    gc.setClip(x, y, w, h);

    fillRectColor(gc, 14477544, x, y, w, h);

    gc.setClip(0, 0, screenWidth, screenHeight);

    gc.drawImage(this.panelCorner, x, y, 0);
    // The top-right corner is the image mirrored left to right, the bottom-left mirrored top to
    // bottom and the bottom-right turned a half turn, so one image serves all four corners.
    drawImageDirect(gc, this.panelCorner, x + w - this.panelCorner.getWidth(), y, FLIP_RIGHT);
    drawImageDirect(gc, this.panelCorner, x, y + h - this.panelCorner.getHeight(), FLIP_BOTTOM);
    drawImageDirect(gc, this.panelCorner, x + w - this.panelCorner.getWidth(), y + h - this.panelCorner.getHeight(), ANGLE_180);

    // Dark lines at 0 and 2 px in from each edge, with the lighter line at 1 px below, form a
    // triple border; they run only between the corner images so the corners are not drawn over.
    gc.setColor(263172);
    gc.drawLine(x + this.panelCorner.getWidth(), y, x + w - this.panelCorner.getWidth(), y);
    gc.drawLine(x + this.panelCorner.getWidth(), y + 2, x + w - this.panelCorner.getWidth(), y + 2);
    gc.drawLine(x + this.panelCorner.getWidth(), y + h - 1, x + w - this.panelCorner.getWidth(), y + h - 1);
    gc.drawLine(x + this.panelCorner.getWidth(), y + h - 3, x + w - this.panelCorner.getWidth(), y + h - 3);
    gc.drawLine(x, y + this.panelCorner.getHeight(), x, y + h - this.panelCorner.getHeight());
    gc.drawLine(x + 2, y + this.panelCorner.getHeight(), x + 2, y + h - this.panelCorner.getHeight());
    gc.drawLine(x + w - 1, y + this.panelCorner.getHeight(), x + w - 1, y + h - this.panelCorner.getHeight());
    gc.drawLine(x + w - 3, y + this.panelCorner.getHeight(), x + w - 3, y + h - this.panelCorner.getHeight());

    gc.setColor(8299680);
    gc.drawLine(x + this.panelCorner.getWidth(), y + 1, x + w - this.panelCorner.getWidth(), y + 1);
    gc.drawLine(x + this.panelCorner.getWidth(), y + h - 2, x + w - this.panelCorner.getWidth(), y + h - 2);
    gc.drawLine(x + 1, y + this.panelCorner.getHeight(), x + 1, y + h - this.panelCorner.getHeight());
    gc.drawLine(x + w - 2, y + this.panelCorner.getHeight(), x + w - 2, y + h - this.panelCorner.getHeight());
  }

  /**
   * Writes the large title one character per line down the left side, 22 px apart from y 3, with
   * four small red characters beside it 16 px apart; text is anchored top-left.
   */
  private void drawTitle(Graphics gc)
  {
    if (checkKeyA != GuardTable.entries[0]) {
      return;
    }
    gc.setFont(this.fontLarge);
    drawOutlinedText(gc, "轩", 12, 3, 15793920, 0);
    drawOutlinedText(gc, "辕", 12, 25, 15793920, 0);
    drawOutlinedText(gc, "伏", 12, 47, 15793920, 0);
    drawOutlinedText(gc, "魔", 12, 69, 15793920, 0);
    drawOutlinedText(gc, "录", 12, 91, 15793920, 0);

    gc.setFont(fontMain);
    drawShadowText(gc, 16711680, "之", 34, 21, 0);
    drawShadowText(gc, 16711680, "天", 34, 37, 0);
    drawShadowText(gc, 16711680, "地", 34, 53, 0);
    drawShadowText(gc, 16711680, "劫", 34, 69, 0);
  }

  /**
   * Draws the text eight times in shadowColor, once at each one-pixel offset around (x, y), then
   * once in color on top, giving a 1 px outline. Anchor 0 is treated as top-left, so x and y give
   * the text's top-left corner.
   */
  public static final void drawOutlinedText(Graphics g, String text, int x, int y, int color, int shadowColor)
  {
    if (checkKeyD != GuardTable.entries[3]) {
      return;
    }
    g.setColor(shadowColor);
    g.drawString(text, x - 1, y - 1, 0);
    g.drawString(text, x, y - 1, 0);
    g.drawString(text, x + 1, y - 1, 0);
    g.drawString(text, x - 1, y, 0);
    g.drawString(text, x + 1, y, 0);
    g.drawString(text, x - 1, y + 1, 0);
    g.drawString(text, x, y + 1, 0);
    g.drawString(text, x + 1, y + 1, 0);

    g.setColor(color);
    g.drawString(text, x, y, 0);
  }

  /**
   * Shop screen (kind 13): a background built once into backBuffer, a header with the buy or sell
   * label and the gold, a page of three items with the cursor row highlighted and its price, then
   * one overlay chosen in order: the confirm box, the box for flags 2 and 3, the item detail, or
   * the view / buy / cancel submenu. selectedIndex 2 lists GameState.bagList for selling; any
   * other value lists GameState.itemSlots for buying.
   */
  private void drawShop(Graphics gc) {
    if (checkKeyE != GuardTable.entries[4]) {
      return;
    }
    // The background stays cached for the whole shop visit; leaving the shop clears
    // backgroundDrawn so the map is painted into backBuffer again.
    if (!backgroundDrawn) {
      Graphics gs = this.backBuffer.getGraphics();

      fillRectColor(gs, 14477544, 0, 0, screenWidth, screenHeight);

      drawPanel(gs, 0, 15, screenWidth, screenHeight - 15, true);

      // A dark and a white line at y 110 and 111 separate the list area from the hints below.
      drawColorLine(gs, 6447714, 8, 110, screenWidth - 8, 110);
      drawColorLine(gs, 16777215, 8, 111, screenWidth - 8, 111);
      backgroundDrawn = true;
    }

    gc.drawImage(this.backBuffer, 0, 0, 0);
    String shopName = "买装备";
    if (this.selectedIndex == 2) {
      shopName = "卖装备";
    }
    drawOutlinedText(gc, shopName, 5, 0, 16709341, 4733723);
    // Gold is shown next to the title and redrawn each frame, so a purchase or sale shows at once.
    drawOutlinedText(gc, "金：" + GameState.gold, 55, 0, 16709341, 4733723);

    Actor item = null;
    if (this.selectedIndex == 2) {
      // There are three rows per page, and itemIndex / 3 * 3 is the page's first index. Example:
      // itemIndex 7 shows items 6 to 8, and item 7 is redrawn with swapped colours at y 20 + 1 * 18
      // = 38.
      if (GameState.bagList.size() - GameState.itemIndex / 3 * 3 >= 3) {
        for (int i = GameState.itemIndex / 3 * 3; i < GameState.itemIndex / 3 * 3 + 3; i++) {
          item = (Actor) GameState.bagList.elementAt(i);
          // Quality 1 maps to normal, 2 to excellent and anything else to inferior. The same
          // mapping is used everywhere below.
          String quality = "劣质的";
          if (item.getQuality() == 1) {
            quality = "普通的";
          } else if (item.getQuality() == 2) {
            quality = "优秀的";
          }
          drawOutlinedText(gc, quality + item.getTitle(), 13, 20 + i % 3 * 18, 16709341, 4733723);
        }
      } else {
        // Fewer than three items are left on this last page, so the loop stops at the end of the
        // list. Example: with 5 items and itemIndex 4 it draws items 3 and 4 only.
        for (int i = GameState.itemIndex / 3 * 3; i < GameState.bagList.size(); i++) {
          item = (Actor) GameState.bagList.elementAt(i);
          String quality = "劣质的";
          if (item.getQuality() == 1) {
            quality = "普通的";
          } else if (item.getQuality() == 2) {
            quality = "优秀的";
          }
          drawOutlinedText(gc, quality + item.getTitle(), 13, 20 + i % 3 * 18, 16709341, 4733723);
        }
      }

      // The cursor row is drawn again with text and outline colours swapped as the highlight; the
      // size check keeps elementAt from being called on an empty list.
      if (GameState.bagList.size() > 0) {
        item = (Actor) GameState.bagList.elementAt(GameState.itemIndex);
        String quality = "劣质的";
        if (item.getQuality() == 1) {
          quality = "普通的";
        } else if (item.getQuality() == 2) {
          quality = "优秀的";
        }
        drawOutlinedText(gc, quality + item.getTitle(), 13, 20 + GameState.itemIndex % 3 * 18, 4733723, 16709341);

        // The price line sits below the three rows at y 80.
        drawOutlinedText(gc, "价格：" + item.getCost(), 10, 80, 16709341, 4733723);
      }
    } else {
      // Buy list: the same three-row paging as above over GameState.itemSlots.
      if (GameState.itemSlots.size() - GameState.itemIndex / 3 * 3 >= 3) {
        for (int i = GameState.itemIndex / 3 * 3; i < GameState.itemIndex / 3 * 3 + 3; i++) {
          item = (Actor) GameState.itemSlots.elementAt(i);
          String quality = "劣质的";
          if (item.getQuality() == 1) {
            quality = "普通的";
          } else if (item.getQuality() == 2) {
            quality = "优秀的";
          }
          drawOutlinedText(gc, quality + item.getTitle(), 13, 20 + i % 3 * 18, 16709341, 4733723);
        }
      } else {
        for (int i = GameState.itemIndex / 3 * 3; i < GameState.itemSlots.size(); i++) {
          item = (Actor) GameState.itemSlots.elementAt(i);
          String quality = "劣质的";
          if (item.getQuality() == 1) {
            quality = "普通的";
          } else if (item.getQuality() == 2) {
            quality = "优秀的";
          }
          drawOutlinedText(gc, quality + item.getTitle(), 13, 20 + i % 3 * 18, 16709341, 4733723);
        }
      }

      if (GameState.itemSlots.size() > 0) {
        item = (Actor) GameState.itemSlots.elementAt(GameState.itemIndex);
        String quality = "劣质的";
        if (item.getQuality() == 1) {
          quality = "普通的";
        } else if (item.getQuality() == 2) {
          quality = "优秀的";
        }
        drawOutlinedText(gc, quality + item.getTitle(), 13, 20 + GameState.itemIndex % 3 * 18, 4733723, 16709341);

        drawOutlinedText(gc, "价格：" + item.getCost(), 10, 80, 16709341, 4733723);
      }
    }

    // Overlays are centred on the screen; only one is drawn, the first whose condition holds.
    if (this.confirmOpen) {
      drawPanel(gc, (screenWidth - 100) / 2, (screenHeight - 54) / 2, 100, 54, true);

      if (this.selectedIndex == 1) {
        drawOutlinedText(gc, "购买此物品？", centerTextX(fontMain, "购买此物品？"), (screenHeight - 54) / 2 + 8, 16709341, 4733723);
      } else {
        drawOutlinedText(gc, "出售此物品？", centerTextX(fontMain, "出售此物品？"), (screenHeight - 54) / 2 + 8, 16709341, 4733723);
      }

      drawOutlinedText(gc, "是", (screenWidth - 100) / 2 + 6, (screenHeight + 54) / 2 - 20, 16709341, 4733723);
      drawOutlinedText(gc, "否", (screenWidth + 100) / 2 - 6 - textWidth(fontMain, "否"), (screenHeight + 54) / 2 - 20, 16709341, 4733723);
    } else if (GameState.currentFlag != -1) {
      if ((GameState.currentFlag != 2) && (GameState.currentFlag != 3)) {
        GameState.currentFlag = -1;
      }

      drawPanel(gc, (screenWidth - 100) / 2, (screenHeight - 54) / 2, 100, 54, true);
      if (GameState.currentFlag == 2) {
        drawOutlinedText(gc, "背包空间已满", centerTextX(fontMain, "背包空间已满"), (screenHeight - 54) / 2 + 8, 16709341, 4733723);
      } else if (GameState.currentFlag == 3) {
        drawOutlinedText(gc, "金币不够", centerTextX(fontMain, "金币不够"), (screenHeight - 54) / 2 + 8, 16709341, 4733723);
      }

      // The back label sits at the box's bottom-right, where the N hint would be.
      drawOutlinedText(gc, "返回", (screenWidth + 100) / 2 - 6 - textWidth(fontMain, "返回"), (screenHeight + 54) / 2 - 20, 16709341, 4733723);
    } else if (this.itemViewOpen) {
      // The item is read from shopItems at the cursor, the copy made when the shop opened.
      drawItemDetail(gc, (Actor) this.shopItems.elementAt(GameState.itemIndex));
    } else if (this.actionMenuOpen && this.shopItems.elementAt(GameState.itemIndex) != null) {
      drawPanel(gc, (screenWidth - 74) / 2, (screenHeight - 66) / 2 + 10, 74, 66, true);

      for (int i = 0; i < this.shopMenuLabels.length; i++) {
        if (this.shopMenuRow == i) {
          gc.setColor(14008601);
          gc.fillRect(40, 52 + i * 18, 10, 8);
        }
        if ((this.selectedIndex == 2) && (i == 1)) {
          drawOutlinedText(gc, "出售", 66, 50 + i * 18, 16709341, 4733723);
        } else {
          drawOutlinedText(gc, this.shopMenuLabels[i], 66, 50 + i * 18, 16709341, 4733723);
        }
      }
    }

    // Soft-key hints: Y and N with the list idle, only Y while the submenu is open, and nothing
    // while a confirm or message box is up.
    if (!this.confirmOpen && GameState.currentFlag == -1) {
      if (this.shopMenuRow == -1) {
        drawYesNo(gc, true, true);
      } else if (this.shopMenuRow != -1) {
        drawYesNo(gc, true, false);
      } else if (this.itemViewOpen) {
        drawYesNo(gc, true, false);
      }
    } else {
      drawYesNo(gc, false, false);
    }
  }

  /**
   * Draws the Y hint in the bottom-left and the N hint in the bottom-right corner, each with a
   * white shadow; passing false for both draws nothing.
   */
  private void drawYesNo(Graphics gc, boolean showLeft, boolean showRight) {
    if (checkKeyB != GuardTable.entries[1]) {
      return;
    }
    if (showLeft) {
      drawShadowText(gc, 14008601, "Y", 5, screenHeight - 5 - 11, 16777215);
    }

    if (showRight) {
      drawShadowText(gc, 14008601, "N", screenWidth - 5 - 12, screenHeight - 5 - 12, 16777215);
    }
  }

  /**
   * Title screen (kind 1): the full-screen panel, then for screenState 1 the title art with the
   * four-item menu, or for screenState 2 three stacked buttons for new game, continue and back to
   * the cover. Continue is greyed when GameState.hasSave() is false, and keyPressed moves the
   * cursor past it in that case.
   */
  private void drawMainMenu(Graphics gc)
  {
    if (checkKeyF != GuardTable.entries[5]) {
      return;
    }
    drawPanel(gc, 0, 0, screenWidth, screenHeight, true);
    switch (this.screenState) {
    case 1:
      drawTitle(gc);
      drawTitleMenu(gc);
      break;
    case 2:
      {
        int defaultColor = 11403214;
        String[] items = { "新的游戏", "继续游戏", "返回封面" };
        for (int i = 0; i < items.length; i++) {
          int color;
          // The selected row takes the highlight colour even when it is the greyed continue row.
          if (i == this.mainMenuIndex) {
            color = 16777009;
          } else if (!GameState.hasSave() && i == 1) {
            color = 5921370;
          } else {
            color = defaultColor;
          }
          // Buttons are 70 x 20 at x 31, 30 px apart from y 21; each label sits 3 px lower and is
          // centred on the screen.
          drawPanel(gc, 31, 21 + i * 30, 70, 20, true);
          drawOutlinedText(gc, items[i], centerTextX(fontMain, items[i]), 24 + i * 30, color, 0);
        }
        break;
      }
    default:
      break;
    }
  }

  /**
   * Full-screen detail of a shop item. Two type ids show only their name and a restore line. Other
   * items show quality and name coloured by countActiveSlots(), the item's positive bonuses, the
   * difference against the item GameState.findItemByKind returns for the same rank with a red plus
   * or blue minus, and the required level, in red when above the hero's level.
   */
  private void drawItemDetail(Graphics gc, Actor item) {
    if (checkKeyC != GuardTable.entries[2]) {
      return;
    }
    drawPanel(gc, 0, 0, screenWidth, screenHeight, true);
    // These two type ids get a single restore line instead of stats.
    switch (item.getTypeId()) {
    case 31001:
      gc.setColor(0);
      // The name is drawn plainly in black, centred 8 px from the top.
      gc.drawString(item.getTitle(), centerTextX(fontMain, item.getTitle()), 8, 0);
      gc.setClip(0, 0, screenWidth, screenHeight);
      drawOutlinedText(gc, "恢复30%生命", 10, 80, 16709341, 4733723);
      return;
    case 31002:
      gc.setColor(0);
      gc.drawString(item.getTitle(), centerTextX(fontMain, item.getTitle()), 8, 0);
      gc.setClip(0, 0, screenWidth, screenHeight);
      drawOutlinedText(gc, "恢复30%真气", 10, 80, 16709341, 4733723);
      return;
    default:
      {
        String quality = "劣质的";
        if (item.getQuality() == 1) {
          quality = "普通的";
        } else if (item.getQuality() == 2) {
          quality = "优秀的";
        }

        int titleColor = 0;
        if (item.countActiveSlots() == 2) {
          titleColor = 393471;
        } else if (item.countActiveSlots() == 3) {
          titleColor = 182330;
        } else if (item.countActiveSlots() == 4) {
          titleColor = 12189902;
        }

        gc.setColor(titleColor);
        gc.drawString(quality + item.getTitle(), centerTextX(fontMain, quality + item.getTitle()), 8, 0);
        gc.setClip(0, 0, screenWidth, screenHeight);

        // Labels start 4 px in from the left edge ((128 - 120) / 2 + 8 = 12) and sit 16 px apart
        // from y 47.
        drawOutlinedText(gc, "等级：", (screenWidth - 120) / 2 + 8, 47, 16709341, 6314796);
        drawOutlinedText(gc, "生命：", (screenWidth - 120) / 2 + 8, 63, 16709341, 6314796);
        drawOutlinedText(gc, "真气：", (screenWidth - 120) / 2 + 8, 79, 16709341, 6314796);
        drawOutlinedText(gc, "攻击：", (screenWidth - 120) / 2 + 8, 95, 16709341, 6314796);
        drawOutlinedText(gc, "防御：", (screenWidth - 120) / 2 + 8, 111, 16709341, 6314796);

        // Slot order is 0 attack, 1 defence, 2 life, 3 qi, as the label rows show; each positive
        // bonus is printed right after its label.
        gc.setColor(562456);
        if (item.getSlots()[2] > 0) {
          gc.drawString("+" + item.getSlots()[2], (screenWidth - 120) / 2 + 8 + textWidth(fontMain, "生命："), 63, 0);
        }
        if (item.getSlots()[3] > 0) {
          gc.drawString("+" + item.getSlots()[3], (screenWidth - 120) / 2 + 8 + textWidth(fontMain, "真气："), 79, 0);
        }
        if (item.getSlots()[0] > 0) {
          gc.drawString("+" + item.getSlots()[0], (screenWidth - 120) / 2 + 8 + textWidth(fontMain, "攻击："), 95, 0);
        }
        if (item.getSlots()[1] > 0) {
          gc.drawString("+" + item.getSlots()[1], (screenWidth - 120) / 2 + 8 + textWidth(fontMain, "防御："), 111, 0);
        }

        // With no item found for this rank the comparison is against zero, so every nonzero bonus
        // shows as a gain. Example: attack 12 against a found item's 15 gives changes[0] = -3,
        // drawn as a blue minus and 3.
        Actor armor = GameState.findItemByKind(item.getRank());
        int[] changes = { 0, 0, 0, 0 };
        if (armor != null) {
          changes[0] = (item.getSlots()[0] - armor.getSlots()[0]);
          changes[1] = (item.getSlots()[1] - armor.getSlots()[1]);
          changes[2] = (item.getSlots()[2] - armor.getSlots()[2]);
          changes[3] = (item.getSlots()[3] - armor.getSlots()[3]);
        } else {
          changes[0] = item.getSlots()[0];
          changes[1] = item.getSlots()[1];
          changes[2] = item.getSlots()[2];
          changes[3] = item.getSlots()[3];
        }

        // Signs sit at x 81 and the numbers at x 92, 4 px higher than the sign's row because the
        // sign is drawn with drawShadowText at the row's y.
        if (changes[2] != 0) {
          if (changes[2] < 0) {
            drawShadowText(gc, 255, "-", 81, 63, 16777215);
          } else {
            drawShadowText(gc, 16711680, "+", 81, 63, 16777215);
          }
          gc.drawString("" + Math.abs(changes[2]), 92, 59, 0);
        }
        if (changes[3] != 0) {
          if (changes[3] < 0) {
            drawShadowText(gc, 255, "-", 81, 79, 16777215);
          } else {
            drawShadowText(gc, 16711680, "+", 81, 79, 16777215);
          }
          gc.drawString("" + Math.abs(changes[3]), 92, 75, 0);
        }
        if (changes[0] != 0) {
          if (changes[0] < 0) {
            drawShadowText(gc, 255, "-", 81, 95, 16777215);
          } else {
            drawShadowText(gc, 16711680, "+", 81, 95, 16777215);
          }
          gc.drawString("" + Math.abs(changes[0]), 92, 91, 0);
        }
        if (changes[1] != 0) {
          if (changes[1] < 0) {
            drawShadowText(gc, 255, "-", 81, 111, 16777215);
          } else {
            drawShadowText(gc, 16711680, "+", 81, 111, 16777215);
          }
          gc.drawString("" + Math.abs(changes[1]), 92, 107, 0);
        }

        // The level is drawn in red when it exceeds the hero's level; otherwise the green set for
        // the bonuses stays in effect.
        if (item.getPower() > GameState.getHero().getLevel()) {
          gc.setColor(16711680);
        }
        gc.drawString("" + item.getPower(), (screenWidth - 100) / 2 + 15 + textWidth(fontMain, "等级 ") + 5, 47, 0);
        return;
      }
    }
  }

  /**
   * Status menu (kind 12): builds backBuffer once with the panel and a star-key hint, then draws
   * four tabs, the selected one taller and lighter, and the content of the current tab. The bag
   * tab shows Y only when the bag holds something to act on.
   */
  private void drawStatusMenu(Graphics gc)
  {
    if (checkKeyG != GuardTable.entries[6]) {
      return;
    }
    if (!backgroundDrawn) {
      Graphics gs = this.backBuffer.getGraphics();
      fillRectColor(gs, 14477544, 0, 0, screenWidth, screenHeight);
      drawPanel(gs, 0, 18, screenWidth, screenHeight - 20 + 1, true);
      gs.setFont(fontMain);
      drawOutlinedText(gs, "*键", 105, 1, 16709341, 4733723);
      backgroundDrawn = true;
    }
    gc.drawImage(this.backBuffer, 0, 0, 0);
    // Tabs are 22 px wide from x 3; each shows its own index as its label.
    for (int i = 0; i < 4; i++) {
      if (i == this.menuIndex) {
        gc.setColor(10793394);
        gc.fillRect(3 + i * 22, 3, 22, 18);
      } else {
        gc.setColor(5460819);
        gc.fillRect(3 + i * 22, 3, 22, 15);
      }
      drawShadowText(gc, 16711680, "" + i, 8 + i * 22, 6, 0);
    }
    switch (this.menuIndex) {
    case 0:
      drawStats(gc);
      drawYesNo(gc, false, true);
      break;
    case 1:
      drawBagMenu(gc);
      gc.setClip(0, 0, screenWidth, screenHeight);
      if (GameState.bagList.size() > 0) {
        drawYesNo(gc, true, true);
        break;
      }
      drawYesNo(gc, false, true);
      break;
    case 3:
      drawQuestList(gc);
      break;
    default:
      break;
    }
  }

  /**
   * Exit confirm (kind 4): the cached panel, a centred question and yes / no labels at the bottom
   * corners; keyPressed handles the answer.
   */
  private void drawExitConfirm(Graphics gc) {
    if (checkKeyB != GuardTable.entries[1]) {
      return;
    }
    cacheBackground();
    gc.drawImage(this.backBuffer, 0, 0, 0);
    drawShadowText(gc, 6447714, "(baoruan.com免费分享)是否退出游戏？",
        centerTextX(fontMain, "(baoruan.com免费分享)是否退出游戏？"), screenHeight / 2 - 6, 16777215);
    drawShadowText(gc, 6447714, "是", 5, screenHeight - 20, 16777215);
    drawShadowText(gc, 6447714, "否", screenWidth - textWidth(fontMain, "否") - 5, screenHeight - 20, 16777215);
  }

  /**
   * Scrolls the story text, and ScrollingText.scrollState reaching STATE_DONE marks the end. From the story
   * (7) it enters play; from the intro (10) it returns to the title.
   */
  private void drawStory(Graphics gc) {
    if (checkKeyB != GuardTable.entries[1]) {
      return;
    }
    // The story reuses the plain panel background cached by cacheBackground.
    cacheBackground();
    gc.drawImage(this.backBuffer, 0, 0, 0);
    ScrollingText.drawScrolling(gc, 0, GameState.tailText(), 20, 35, screenWidth - 20, screenHeight - 70, 7, 50L, 2);
    if (ScrollingText.scrollState == ScrollingText.STATE_DONE) {
      ScrollingText.resetScroll();
      if (GameState.getCurrentKind() == 7) {
        GameState.setCurrentKind((byte) 8);
      } else if (GameState.getCurrentKind() == 10) {
        GameState.setCurrentKind((byte) 1);
        // Back on the title page with the slide offset reset and the background rebuilt on the
        // next draw.
        backgroundDrawn = false;
        this.screenState = 1;
        this.scrollDone = false;
        this.dialogOffset = 0;
      }
    }
    // Restores the full-screen clip for whatever is drawn next.
    gc.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Play screen (kind 8), stepped by loadPhase; each case draws one frame of that step and may
   * move to another step.
   */
  private void drawGame(Graphics gc) {
    if (checkKeyG != GuardTable.entries[6]) {
      return;
    }
    switch (loadPhase) {
    case 0:
      // Starts the map loader on its own thread and drops the old GameState. The camera, view
      // range and frame time are reset, and flag 8 makes drawHud show the map name once play
      // begins.
      this.loadedCount = 0;
      this.loadingDone = false;
      new Thread(new GameTask(GameTask.TASK_LOAD_MAP)).start();
      gameData.clearAll();
      gameData = null;
      loadPhase = 1;
      cameraX = 0;
      cameraY = 0;
      this.viewMinY = 0;
      this.viewMaxY = 0;
      this.viewMinX = 0;
      this.viewMaxX = 0;
      this.frameTime = 0L;
      GameState.currentFlag = 8;
      break;
    // Black screen until loadMapData sets loadingDone, then a further 500 ms through isDelaying
    // before the map is set up.
    case 1:
      fillRectColor(gc, 0, 0, 0, screenWidth, screenHeight);
      gc.setColor(16777215);
      if (this.loadingDone) {
        if (isDelaying(500)) {
          return;
        }
        loadPhase = 3;
        if (gameData == null) {
          gameData = new GameState();
        }
        // Setup order: spawn the map's objects, create the hero, place it on the grid, paint the
        // tile layer into backBuffer at the camera, then compute the view range; movement starts
        // idle.
        TileMap.spawnObjects();
        gameData.setupHero();
        gameData.placeRole(TileMap.getGrid(), GameState.getHero(), GameState.getHero().getPosition());
        TileMap.drawLayer(this.backBuffer.getGraphics(), cameraX, cameraY);
        updateViewport();
        requestedAction = 4;
      }
      break;
    case 2:
      // NPC dialogue over the map; handleGameKey's phase 2 closes it back to play.
      centerCamera();
      drawMap(gc, (byte) 0, false);
      drawQuestPrompt(gc);
      break;
    case 3:
      // Each play frame applies requestedAction, updates everything in the view range, recentres
      // on the hero and draws; a change of stage resets to phase 0 to load the next map.
      updateCamera();
      gameData.applyAreaEffect(this.viewMinY, this.viewMinX, this.viewMaxY, this.viewMaxX);
      centerCamera();
      drawMap(gc, (byte) 0, false);
      if (gameData.moveToNextStage()) {
        resetView();
      }
      drawLoot(gc);
      drawMessage(gc);
      // An NPC id with no loot dialog open switches to the NPC's action menu.
      if (GameState.npcId != 0 && GameState.lastKind == -1) {
        loadPhase = 5;
      }
      break;
    case 4:
      // Death screen: red fill and a message; handleGameKey's phase 4 returns to the new /
      // continue menu.
      fillRectColor(gc, 16711680, 0, 0, screenWidth, screenHeight);
      gc.setColor(0);
      gc.drawString("我死啦", centerTextX(fontMain, "我死啦"), 98, 0);
      drawYesNo(gc, true, false);
      break;
    case 5:
      centerCamera();
      drawMap(gc, (byte) 0, false);
      drawNpcActions(gc);
      break;
    default:
      break;
    }
  }

  /**
   * Help (kind 2) or about (kind 3): the cached panel, a heading chosen by the current kind, the
   * lines scrollHelp put in helpLines, and page / total when there is more than one page.
   * helpLines must not be null here; the title menu calls scrollHelp in the same key press that
   * switches to kind 2 or 3.
   */
  private void drawHelpPage(Graphics gc, String title, int pageCount)
  {
    if (checkKeyF != GuardTable.entries[5]) {
      return;
    }
    cacheBackground();
    gc.drawImage(this.backBuffer, 0, 0, 0);
    // A dark and a white rule under the heading, at y 39 and 40.
    drawColorLine(gc, 6447714, 10, 39, screenWidth - 10, 39);
    drawColorLine(gc, 16777215, 10, 40, screenWidth - 10, 40);
    gc.setFont(this.fontLarge);
    switch (GameState.getCurrentKind()) {
    case 2:
      drawShadowText(gc, 6447714, "帮助", centerTextX(this.fontLarge, "帮助"), 16, 16777215);
      break;
    case 3:
      drawShadowText(gc, 6447714, "关于", centerTextX(this.fontLarge, "关于"), 16, 16777215);
      break;
    default:
      break;
    }
    gc.setFont(fontMain);
    // Lines are 18 px apart from y 48, each prefixed with a space.
    for (int i = 0; i < this.helpLines.length; i++) {
      drawShadowText(gc, 6447714, " " + this.helpLines[i], 5, 48 + i * 18, 16777215);
    }
    if (pageCount > 1) {
      String pageText = this.helpPage + "/" + pageCount;
      drawShadowText(gc, 6447714, pageText, centerTextX(fontMain, pageText), screenHeight - 20, 16777215);
    }
  }

  /**
   * Runs in three steps: a wipe, then the cached background revealed with the second wipe form,
   * then the story. Each wipe ends when its state equals STATE_CLOSED and is reset for its next
   * use.
   */
  private void drawIntro(Graphics gc) {
    if (checkKeyE != GuardTable.entries[4]) {
      return;
    }
    switch (this.introStep) {
    case 0:
      ScreenWipe.update(gc, 0, 8, screenWidth, screenHeight);
      if (ScreenWipe.state == ScreenWipe.STATE_CLOSED) {
        ScreenWipe.reset();
        this.introStep = 1;
        backgroundDrawn = false;
      }
      break;
    case 1:
      cacheBackground();
      gc.drawImage(this.backBuffer, 0, 0, 0);
      ScreenWipe.drawBands(gc, 0, 8, screenWidth, screenHeight, true);
      if (ScreenWipe.state == ScreenWipe.STATE_CLOSED) {
        ScreenWipe.reset();
        this.introStep = 2;
      }
      break;
    case 2:
      drawStory(gc);
      break;
    default:
      break;
    }
  }

  /**
   * In-play overlay: three bars across the top for life, qi and experience, each 126 px at full;
   * the hero level; and at the bottom right the bottle counts, qi bottles in foodCount and life
   * bottles in potionCount. Example: 45 of 90 life fills 45 * 126 / 90 = 63 px.
   */
  private void drawHud(Graphics gc) {
    if (checkKeyF != GuardTable.entries[5]) {
      return;
    }
    // Black lines at y 0, 7, 13 and 19 separate the three bars.
    gc.setColor(0);
    gc.drawLine(0, 0, screenWidth, 0);
    gc.drawLine(0, 7, screenWidth, 7);
    gc.drawLine(0, 13, screenWidth, 13);
    gc.drawLine(0, 19, screenWidth, 19);
    fillRectColor(gc, 16155741, 1, 1, GameState.getHero().getHp() * 126 / GameState.getHero().getMaxHp(), 6);
    fillRectColor(gc, 4744650, 1, 8, GameState.getHero().getMagic() * 126 / GameState.getHero().getMaxMagic(), 5);
    fillRectColor(gc, 6008433, 1, 14, GameState.experience * 126 / GameState.expLimit, 4);
    drawShadowText(gc, 16777215, "等级：" + GameState.getHero().getLevel(), 21, 22, 0);
    drawShadowText(gc, 255, "气", screenWidth - 13, screenHeight - 20, 0);
    drawShadowText(gc, 16777215, "" + GameState.foodCount, screenWidth - 13 - 16, screenHeight - 18, 0);
    drawShadowText(gc, 16711680, "血", screenWidth - 13 - 20 - 13, screenHeight - 20, 0);
    drawShadowText(gc, 16777215, "" + GameState.potionCount, screenWidth - 13 - 36 - 13, screenHeight - 18, 0);
    // Flag 8 shows the stage name one character per 18 px line in a box on the right for 3000 ms
    // after the map loads; the box is 20 px tall per character plus 3.
    if (GameState.currentFlag == 8) {
      drawPanel(gc, screenWidth - 25, 20, 25, GameState.mapNames[GameState.currentStage].length() * 20 + 3, false);
      drawTextLines(gc, GameState.mapNames[GameState.currentStage], 1, 18, 0, -1, screenWidth - 18, 24);
      if (GameState.playTime == 0L) {
        GameState.playTime = System.currentTimeMillis();
      }
      if (System.currentTimeMillis() - GameState.playTime >= 3000L) {
        GameState.playTime = 0L;
        GameState.currentFlag = -1;
      }
    }
  }

  /**
   * Dialog for GameState.removedItems while lastKind is not -1. Height is one 22 px row per item
   * plus one for the title, plus a heading row for each group present (normal items with rank
   * other than -1, quest items with rank -1), plus one more row for the longer bag-full title in
   * lootMode 1. Example: one normal and one quest item give (2 + 1) * 22 + 22 + 22 = 110.
   */
  private void drawLoot(Graphics gc) {
    if (checkKeyE != GuardTable.entries[4]) {
      return;
    }
    if (GameState.lastKind == -1) {
      return;
    }
    int width = 110;
    int height = (GameState.removedItems.size() + 1) * 22;
    boolean hasNormalItems = false;
    boolean hasQuestItems = false;
    for (int i = 0; i < GameState.removedItems.size(); i++) {
      if (((Actor) GameState.removedItems.elementAt(i)).getRank() != -1) {
        hasNormalItems = true;
      } else {
        hasQuestItems = true;
      }
    }
    if (hasNormalItems) {
      height += 22;
    }
    if (hasQuestItems) {
      height += 22;
    }
    String title = "掉落物品：";
    // lootMode 0 titles the list as dropped items, 1 as items the full bag could not take, 2 as
    // items received, and 3 shows only a message that the bag is too full to accept the quest.
    switch (lootMode) {
    case 1:
      height += 22;
      title = "背包已满，以下物品无法获得：";
      break;
    case 2:
      title = "获得物品：";
      break;
    case 3:
      drawMessageBox(gc, "背包已满，无法接受此任务。", 8);
      drawYesNo(gc, true, false);
      return;
    default:
      break;
    }
    int x = (screenWidth - width) / 2;
    int y = (screenHeight - height) / 2;
    drawPanel(gc, x, y, width, height, false);
    // drawWrappedText returns the y just below the title's last line, where the groups start.
    int lineY = drawWrappedText(gc, x + 5, y + 5, true, width - 15, 0, title, fontMain, 18);
    if (hasNormalItems) {
      gc.drawString("普通物品：", x + 5, lineY, 0);
      lineY += 18;
      for (int i = 0; i < GameState.removedItems.size(); i++) {
        Actor item = (Actor) GameState.removedItems.elementAt(i);
        if (item.getRank() != -1) {
          String quality = "劣质";
          if (item.getQuality() == 1) {
            quality = "普通";
          } else if (item.getQuality() == 2) {
            quality = "优秀";
          }
          // Name colour follows countActiveSlots() as in the detail views: black below 2, then
          // three other colours for 2, 3 and 4.
          int titleColor = 0;
          if (item.countActiveSlots() == 2) {
            titleColor = 393471;
          } else if (item.countActiveSlots() == 3) {
            titleColor = 182330;
          } else if (item.countActiveSlots() == 4) {
            titleColor = 12189902;
          }
          gc.setColor(titleColor);
          gc.drawString(quality + item.getTitle(), x + 12, lineY, 0);
          lineY += 22;
        }
      }
    }
    if (hasQuestItems) {
      gc.setColor(0);
      gc.drawString("任务物品：", x + 5, lineY, 0);
      lineY += 18;
      for (int i = 0; i < GameState.removedItems.size(); i++) {
        Actor item = (Actor) GameState.removedItems.elementAt(i);
        if (item.getRank() == -1) {
          gc.drawString(item.getTitle(), x + 12, lineY, 0);
          lineY += 22;
        }
      }
    }
    drawYesNo(gc, true, false);
  }

  /**
   * Sets the colour and draws one line; the colour stays set on g afterwards.
   */
  public final void drawColorLine(Graphics g, int color, int x1, int y1, int x2, int y2)
  {
    if (checkKeyG != GuardTable.entries[6]) {
      return;
    }
    g.setColor(color);
    g.drawLine(x1, y1, x2, y2);
  }

  /**
   * Loading screen for kinds 5 and 6: the title, a 96 x 6 bar frame, and a fill of loadedCount *
   * 92 / loadTotal px. Example: 2 of 4 files give 46 px. When all files are counted it sets
   * loadingDone and resourcesReady, which render's kind 6 waits for.
   */
  private void drawLoading(Graphics gc) {
    if (checkKeyB != GuardTable.entries[1]) {
      return;
    }
    cacheBackground();

    gc.drawImage(this.backBuffer, 0, 0, 0);

    gc.setFont(this.fontLarge);
    drawOutlinedText(gc, "轩辕伏魔录", centerTextX(this.fontLarge, "轩辕伏魔录"), 4, 16709341, 4733723);
    gc.setFont(fontMain);
    fillRectColor(gc, 5709583, screenWidth / 2 - 48, 79, 96, 6);
    fillRectColor(gc, 14721590, screenWidth / 2 - 47, 80, 94, 4);

    gc.setColor(16777215);
    int w = this.loadedCount * 92 / this.loadTotal;
    if (w > 0) {
      fillRectColor(gc, 16773592, screenWidth / 2 - 46, 81, w, 2);
    }

    drawOutlinedText(gc, "资源载入中……", centerTextX(fontMain, "资源载入中……"), 90, 16709341, 4733723);

    if (this.loadedCount >= this.loadTotal) {
      this.loadingDone = true;
      this.resourcesReady = true;
    }
  }

  /**
   * Shows the logo centred on white for 3000 ms of frame time from the first call, then switches
   * to the title (kind 1) and drops the logo image.
   */
  private void drawSplash(Graphics gc) {
    if (checkKeyF != GuardTable.entries[5]) {
      return;
    }
    if (this.startTime == 0L) {
      this.startTime = this.frameTime;
    }

    if (this.frameTime - this.startTime < 3000L) {
      fillRectColor(gc, 16777215, 0, 0, screenWidth, screenHeight);
      gc.drawImage(this.logoImage, (screenWidth - this.logoImage.getWidth()) / 2, (screenHeight - this.logoImage.getHeight()) / 2, 0);
    }
    else
    {
      GameState.setCurrentKind((byte) 1);
      this.logoImage = null;
    }
  }

  /**
   * Draws the map: backBuffer holds the tile layer, painted at the origin when backgroundDrawn is
   * false, and copies of it are laid side by side from the camera offset to cover the whole map.
   * TileMap.drawVisible then draws either the whole grid or only the view range, and layer 0 adds
   * the HUD.
   */
  private void drawMap(Graphics gc, byte layer, boolean fullView) {
    if (checkKeyB != GuardTable.entries[1]) {
      return;
    }
    gc.setClip(0, 0, screenWidth, screenHeight);
    if (!backgroundDrawn) {
      TileMap.drawLayer(this.backBuffer.getGraphics(), 0, 0);
      backgroundDrawn = true;
    }
    int columns = TileMap.getGrid().getColumns();
    int rows = TileMap.getGrid().getRows();
    int tilesX;
    // Copies needed across, rounded up. Example: 40 columns of 8 px tiles are 320 px, 320 % 128 =
    // 64, so 320 / 128 + 1 = 3 copies.
    if (columns * Cell.getTileWidth() % this.backBuffer.getWidth() == 0) {
      tilesX = columns * Cell.getTileWidth() / this.backBuffer.getWidth();
    } else {
      tilesX = columns * Cell.getTileWidth() / this.backBuffer.getWidth() + 1;
    }
    int tilesY;
    if (rows * Cell.getTileHeight() % this.backBuffer.getHeight() == 0) {
      tilesY = rows * Cell.getTileHeight() / this.backBuffer.getHeight();
    } else {
      tilesY = rows * Cell.getTileHeight() / this.backBuffer.getHeight() + 1;
    }
    for (int col = 0; col < tilesX; col++) {
      for (int row = 0; row < tilesY; row++) {
        gc.drawImage(this.backBuffer, cameraX + this.backBuffer.getWidth() * col, cameraY + this.backBuffer.getHeight() * row, 0);
      }
    }
    if (fullView) {
      TileMap.drawVisible(gc, cameraX, cameraY, 0, TileMap.getGrid().getRows(), 0, TileMap.getGrid().getColumns(), this.frameTime);
    } else {
      TileMap.drawVisible(gc, cameraX, cameraY, this.viewMinY, this.viewMaxY, this.viewMinX, this.viewMaxX, this.frameTime);
    }
    gc.setClip(0, 0, screenWidth, screenHeight);
    switch (layer) {
    case 0:
      drawHud(gc);
      break;
    default:
      break;
    }
  }

  /**
   * Four 62 x 20 buttons at x 56, 24 px apart from y 8. Every label uses the offset 31 minus half
   * the first label's width, which centres labels that are as wide as the first.
   */
  private void drawTitleMenu(Graphics gc) {
    if (checkKeyE != GuardTable.entries[4]) {
      return;
    }
    String[] items = { "开始游戏", "游戏帮助", "关于游戏", "退出游戏" };
    int defaultColor = 11403214;

    int labelX = 31 - textWidth(fontMain, items[0]) / 2;
    for (int i = 0; i < items.length; i++) {
      int color;
      if (i == this.mainMenuIndex) {
        color = 16777009;
      } else {
        color = defaultColor;
      }
      drawPanel(gc, 56, 8 + i * 24, 62, 20, true);
      drawOutlinedText(gc, items[i], 56 + labelX, 11 + i * 24, color, 0);
    }
  }

  /**
   * Box sized for maxChars wide characters per line: width (one character's width + 2) * maxChars,
   * height 20 per wrapped line, centred. Example: 12 px characters and maxChars 8 give a 112 px
   * box. One line of text is centred on the screen; longer text starts 5 px inside the box.
   */
  public void drawMessageBox(Graphics gc, String msg, int maxChars)
  {
    if (checkKeyB != GuardTable.entries[1]) {
      return;
    }
    int lineWidth = (textWidth(fontMain, "侧") + 2) * maxChars;
    int lineCount = wrapText(msg, fontMain, lineWidth, ",?!").size();

    drawPanel(gc, (screenWidth - lineWidth) / 2, (screenHeight - lineCount * 20) / 2, lineWidth, lineCount * 20, false);

    if (lineCount == 1) {
      drawWrappedText(gc, centerTextX(fontMain, msg), (screenWidth - lineCount * 20) / 2 + 5, true, lineWidth - 15, 0, msg, fontMain, 18);
    }
    else
    {
      drawWrappedText(gc, (screenWidth - lineWidth) / 2 + 5, (screenHeight - lineCount * 20) / 2 + 5, true, lineWidth - 15, 0, msg, fontMain, 18);
    }
  }

  /**
   * Draws img through the DirectGraphics wrapper of gc with flipMask as its transform, anchored
   * top-left.
   */
  public final void drawImageDirect(Graphics gc, Image img, int x, int y, int flipMask)
  {
    if (checkKeyG != GuardTable.entries[6]) {
      return;
    }
    this.directGraphics = DirectUtils.getDirectGraphics(gc);
    this.directGraphics.drawImage(img, x, y, 0, flipMask);
  }

  /**
   * Animates rows of buttons, each buttonImage next to its mirror (two image widths), moving
   * dialogOffset 8 px per frame until scrollDone is set. With slideOut the selected row moves with
   * dialogOffset and a row j places away follows j button widths behind, held at startX until the
   * offset reaches it. Otherwise row i slides in from the left at dialogOffset minus i widths and
   * stops at the centred baseX, and the last row's arrival sets scrollDone.
   */
  private void drawSlideMenu(Graphics gc, int startX, String[] labels, boolean withFrame, boolean slideOut)
  {
    if (checkKeyC != GuardTable.entries[2]) {
      return;
    }
    if (this.scrollDone) {
      return;
    }
    gc.setClip(0, 0, screenWidth, screenHeight);

    int labelX = (this.buttonImage.getWidth() * 2 - textWidth(fontMain, this.mainMenuItems[0])) / 2;
    int defaultColor = 11403214;
    if (slideOut) {
      this.dialogOffset += 8;
      for (int i = 0; i < labels.length; i++) {
        int color;
        if (i == this.mainMenuIndex) {
          color = 16777009;
        } else {
          color = defaultColor;
        }
        if (i == this.mainMenuIndex) {
          gc.drawImage(this.buttonImage, this.dialogOffset, 15 + i * 30, 0);
          drawImageDirect(gc, this.buttonImage, this.dialogOffset + this.buttonImage.getWidth(), 15 + i * 30, FLIP_RIGHT);
          drawOutlinedText(gc, labels[i], this.dialogOffset + labelX, 15 + i * 30 + 5, color, 0);
        }
        for (int j = 1; j < 4; j++) {
          if ((i == this.mainMenuIndex - j) || (i == this.mainMenuIndex + j)) {
            if (this.dialogOffset >= startX + this.buttonImage.getWidth() * 2 * j / 2) {
              gc.drawImage(this.buttonImage, this.dialogOffset - this.buttonImage.getWidth() * 2 * j / 2, 15 + i * 30, 0);

              drawImageDirect(gc, this.buttonImage, this.dialogOffset - this.buttonImage.getWidth() * 2 * j / 2 + this.buttonImage.getWidth(), 15 + i * 30, FLIP_RIGHT);

              drawOutlinedText(gc, labels[i], this.dialogOffset - this.buttonImage.getWidth() * 2 * j / 2 + labelX, 15 + i * 30 + 5, color, 0);
            }
            else
            {
              gc.drawImage(this.buttonImage, startX, 15 + i * 30, 0);

              drawImageDirect(gc, this.buttonImage, startX + this.buttonImage.getWidth(), 15 + i * 30, FLIP_RIGHT);

              drawOutlinedText(gc, labels[i], startX + labelX, 15 + i * 30 + 5, color, 0);
            }
          }
        }
      }

      // Sliding out ends when the farthest trailing row is off screen: 3 widths behind for a
      // selection of row 0 or 3, otherwise 2.
      if ((this.mainMenuIndex != 0) && (this.mainMenuIndex != 3)) {
        if (this.dialogOffset >= screenWidth + this.buttonImage.getWidth() * 2) {
          this.scrollDone = true;
        }
        return;
      }
      if (this.dialogOffset >= screenWidth + this.buttonImage.getWidth() * 2 * 3 / 2) {
        this.scrollDone = true;
      }
      return;
    }

    this.dialogOffset += 8;

    int baseX = (screenWidth - this.buttonImage.getWidth() * 2) / 2;

    for (int i = 0; i < labels.length; i++) {
      int color;
      if (i == this.mainMenuIndex) {
        color = 16777009;
      } else {
        if (!GameState.hasSave() && i == 1) {
          color = 5921370;
        } else {
          color = defaultColor;
        }
      }

      // Example: with 40 px images (80 px buttons) baseX is 24, so row 2 keeps moving until
      // dialogOffset reaches 24 + 80 = 104.
      if (this.dialogOffset < baseX + this.buttonImage.getWidth() * 2 * i / 2) {
        gc.drawImage(this.buttonImage, this.dialogOffset - this.buttonImage.getWidth() * 2 * i / 2, 15 + i * 30, 0);

        drawImageDirect(gc, this.buttonImage, this.dialogOffset - this.buttonImage.getWidth() * 2 * i / 2 + this.buttonImage.getWidth(), 15 + i * 30, FLIP_RIGHT);

        drawOutlinedText(gc, labels[i], this.dialogOffset - this.buttonImage.getWidth() * 2 * i / 2 + labelX, 15 + i * 30 + 5, color, 0);
      }
      else
      {
        if (i == labels.length - 1) {
          this.scrollDone = true;
        }

        gc.drawImage(this.buttonImage, baseX, 15 + i * 30, 0);

        drawImageDirect(gc, this.buttonImage, baseX + this.buttonImage.getWidth(), 15 + i * 30, FLIP_RIGHT);

        drawOutlinedText(gc, labels[i], baseX + labelX, 15 + i * 30 + 5, color, 0);
      }
    }
  }

  /**
   * Quest tab of the status menu, by questMode: 0 lists TaskRegistry's records with a completed or
   * not-completed suffix, 20 px per row with the cursor row outlined; 1 adds the details / cancel
   * box over the same list; 2 shows the chosen quest's title, required items or kills with
   * progress, description and rewards, scrolled by listScroll inside a clip.
   */
  private void drawQuestList(Graphics gc)
  {
    if (checkKeyG != GuardTable.entries[6]) {
      return;
    }
    switch (questMode) {
    case 0:
      for (int i = 0; i < TaskRegistry.getRecords().size(); i++) {
        QuestInfo q = (QuestInfo) TaskRegistry.getRecords().elementAt(i);
        String status = "(未完成)";
        if (TaskRegistry.canComplete(q.getId())) {
          status = "(完成)";
        }
        if (questIndex == i) {
          drawOutlinedText(gc, q.getTitle() + status, 5, 20 + i * 20, 65481, 23160);
        }
        else
        {
          gc.setColor(0);
          gc.drawString(q.getTitle() + status, 5, 20 + i * 20, 0);
        }
      }

      drawYesNo(gc, true, true);
      break;
    case 1:
      {
        for (int i = 0; i < TaskRegistry.getRecords().size(); i++) {
          QuestInfo q = (QuestInfo) TaskRegistry.getRecords().elementAt(i);
          String status = "(未完成)";
          if (TaskRegistry.canComplete(q.getId())) {
            status = "(完成)";
          }
          if (questIndex == i) {
            drawOutlinedText(gc, q.getTitle() + status, 5, 20 + i * 20, 65481, 23160);
          }
          else
          {
            gc.setColor(0);
            gc.drawString(q.getTitle() + status, 5, 20 + i * 20, 0);
          }
        }

        int w = 56;
        int h = 40;
        int x = (screenWidth - w) / 2;
        int y = (screenHeight - h) / 2;
        drawPanel(gc, x, y, w, h + 5, false);

        for (int i = 0; i < questSubLabels.length; i++) {
          if (questSubIndex == i) {
            gc.setColor(14008601);
            // The cursor is a small filled square left of the selected label.
            gc.fillRect(x + 5, y + 5 + i * 18 + 2, 10, 8);
          }
          gc.setColor(0);
          gc.drawString(questSubLabels[i], x + 20, y + 5 + i * 18, 0);
        }
        break;
      }
    case 2:
      {
        QuestInfo q = (QuestInfo) TaskRegistry.getRecords().elementAt(questIndex);

        // The clip keeps the scrolled text inside the area between y 20 and the hints at the
        // bottom.
        gc.setClip(10, 20, screenWidth - 10, screenHeight - 40);

        int y = 20 + this.listScroll;
        drawOutlinedText(gc, q.getTitle(), centerTextX(fontMain, q.getTitle()), y, 16709341, 4733723);

        y += 16;

        // Kind 1 quests list required items with the count collected so far from ProgressTracker
        // over the needed amount; kind 2 quests list monsters by name with the entry's level and
        // type printed in the same a/b form.
        if (q.getKind() == 1 && q.getItems() != null)
        {
          gc.setColor(22015);
          gc.drawString("需获得物品：", 10, y, 0);
          y += 16;

          for (int i = 0; i < q.getItems().size(); i++) {
            TradeItem m = (TradeItem) q.getItems().elementAt(i);
            TradeItem obj = GameDataLoader.getItemById(m.getTypeId());
            drawOutlinedText(gc, obj.getLabel() + "  " + ProgressTracker.getProgress(obj.getTypeId()) + "/" + m.getScale(), 15, y, 16770048, 6106368);

            y += 16;
          }
        }
        else if (q.getKind() == 2 && q.getNpcs() != null)
        {
          gc.setColor(22015);
          gc.drawString("需杀死怪物：", 10, y, 0);
          y += 16;

          for (int i = 0; i < q.getNpcs().size(); i++) {
            NpcEntry m = (NpcEntry) q.getNpcs().elementAt(i);
            NpcEntry obj = GameDataLoader.getNpcById(m.getId());
            drawOutlinedText(gc, obj.getName() + "  " + m.getLevel() + "/" + m.getType(), 15, y, 16770048, 6106368);

            y += 16;
          }
        }

        y = drawWrappedText(gc, 10, y, true, 115, 0, q.getDescription(), fontMain, 16);

        gc.setColor(22015);
        gc.drawString("经验奖励：" + q.getRequirements().getExpReward(), 10, y, 0);
        y += 16;
        gc.drawString("游戏币奖励：" + q.getRequirements().getGoldReward(), 10, y, 0);
        y += 16;

        // Measured on the first draw only, while listScroll is 0. Example: text ending at y 180
        // gives 108 - (180 - 20) = -52, so the text can move up 52 px.
        if (this.scrollLimit == 0) {
          this.scrollLimit = 108 - (y - 20);
        }

        gc.setClip(0, 0, screenWidth, screenHeight);

        scrollList();

        drawYesNo(gc, true, false);
        break;
      }
    default:
      break;
    }
  }

  /**
   * NPC dialogue box for loadPhase 2: the speaker's name and GameState.dialogueText for the
   * current npcId, wrapped at 105 px in a 120 px box 20 px tall per wrapped line. Only the N hint
   * shows; handleGameKey closes the dialogue.
   */
  private void drawQuestPrompt(Graphics gc)
  {
    if (checkKeyB != GuardTable.entries[1]) {
      return;
    }
    Task speaker = GameDataLoader.getTaskById(GameState.npcId);

    String text = speaker.getName() + "：" + GameState.dialogueText(GameState.npcId);
    int width = 120;
    int height = 20 * wrapText(text, fontMain, 105, ",?!").size();
    int x = (screenWidth - width) / 2;
    int y = (screenHeight - height) / 2;

    drawPanel(gc, x, y, width, height + 5, false);
    drawWrappedText(gc, x + 5, y + 5, true, 105, 0, text, fontMain, 18);

    drawYesNo(gc, false, true);
  }

  /**
   * NPC action menu (loadPhase 5): TaskFilter.buildActionBytes gives this NPC's action codes, each
   * drawn with its GameDataLoader category name 20 px apart. A null array ends the menu and
   * returns to play at once; handleGameKey rebuilds the same array to act on the selection.
   */
  private void drawNpcActions(Graphics g)
  {
    if (checkKeyC != GuardTable.entries[2]) {
      return;
    }
    byte[] actions = TaskFilter.buildActionBytes(GameState.npcId);

    if (actions == null) {
      GameState.npcId = 0;
      loadPhase = 3;
      this.selectedIndex = 0;
      return;
    }

    drawPanel(g, (screenWidth - 74) / 2, (screenHeight - actions.length * 22) / 2, 74, actions.length * 22, false);

    for (int i = 0; i < actions.length; i++) {
      if (this.selectedIndex == i) {
        g.setColor(16047125);
        g.fillRect(40, (screenHeight - actions.length * 22) / 2 + 5 + 20 * i, 10, 8);
      }
      drawOutlinedText(g, GameDataLoader.getCategoryName(actions[i]), (screenWidth - 74) / 2 + 34, (screenHeight - actions.length * 22) / 2 + 5 + 20 * i, 16709341, 4733723);
    }
  }

  /**
   * Bag tab: pages of three bag items as in the shop, 18 px apart from y 42, then one overlay
   * chosen in order: the level-too-low message (flag 7), the discard confirm, the item detail with
   * stat comparison, or the equip / view / discard / back action menu.
   */
  private void drawBagMenu(Graphics g)
  {
    if (checkKeyF != GuardTable.entries[5]) {
      return;
    }
    Actor item = null;
    if (GameState.bagList.size() - GameState.itemIndex / 3 * 3 >= 3)
    {
      for (int i = GameState.itemIndex / 3 * 3; i < GameState.itemIndex / 3 * 3 + 3; i++) {
        item = (Actor) GameState.bagList.elementAt(i);
        String quality = "劣质的";
        if (item.getQuality() == 1) {
          quality = "普通的";
        } else if (item.getQuality() == 2) {
          quality = "优秀的";
        }
        drawOutlinedText(g, quality + item.getTitle(), 13, 42 + i % 3 * 18, 16709341, 4733723);
      }
    } else {
      for (int i = GameState.itemIndex / 3 * 3; i < GameState.bagList.size(); i++) {
        item = (Actor) GameState.bagList.elementAt(i);
        String quality = "劣质的";
        if (item.getQuality() == 1) {
          quality = "普通的";
        } else if (item.getQuality() == 2) {
          quality = "优秀的";
        }
        drawOutlinedText(g, quality + item.getTitle(), 13, 42 + i % 3 * 18, 16709341, 4733723);
      }
    }

    if (GameState.bagList.size() > 0) {
      item = (Actor) GameState.bagList.elementAt(GameState.itemIndex);
      String quality = "劣质的";
      if (item.getQuality() == 1) {
        quality = "普通的";
      } else if (item.getQuality() == 2) {
        quality = "优秀的";
      }
      drawOutlinedText(g, quality + item.getTitle(), 13, 42 + GameState.itemIndex % 3 * 18, 4733723, 16709341);
    }

    drawOutlinedText(g, "背包", 13, 26, 16709341, 4733723);

    if (GameState.currentFlag == 7) {
      drawPanel(g, (screenWidth - 100) / 2, (screenHeight - 54) / 2, 100, 54, false);
      drawOutlinedText(g, "您的等级不够", centerTextX(fontMain, "您的等级不够"), (screenHeight - 54) / 2 + 8, 16709341, 4733723);
      drawOutlinedText(g, "确定", (screenWidth - 100) / 2 + 6, (screenHeight + 54) / 2 - 20, 16709341, 4733723);
    } else if (this.confirmOpen) {
      drawPanel(g, (screenWidth - 120) / 2, (screenHeight - 54) / 2, 120, 54, false);
      drawOutlinedText(g, "是否丢弃此物品？", centerTextX(fontMain, "是否丢弃此物品？"), (screenHeight - 54) / 2 + 8, 16709341, 4733723);
      drawOutlinedText(g, "是", (screenWidth - 120) / 2 + 6, (screenHeight + 54) / 2 - 20, 16709341, 4733723);
      drawOutlinedText(g, "否", (screenWidth + 120) / 2 - 6 - textWidth(fontMain, "否"), (screenHeight + 54) / 2 - 20, 16709341, 4733723);
    }
    else if (this.itemViewOpen) {
      // Same detail layout as drawItemDetail, placed in a 120 x 115 box instead of the whole
      // screen.
      drawPanel(g, (screenWidth - 120) / 2, (screenHeight - 115) / 2, 120, 115, false);

      item = (Actor) GameState.bagList.elementAt(GameState.itemIndex);
      String quality = "劣质的";
      if (item.getQuality() == 1) {
        quality = "普通的";
      } else if (item.getQuality() == 2) {
        quality = "优秀的";
      }

      int titleColor = 0;
      if (item.countActiveSlots() == 2) {
        titleColor = 393471;
      } else if (item.countActiveSlots() == 3) {
        titleColor = 182330;
      } else if (item.countActiveSlots() == 4) {
        titleColor = 12189902;
      }

      g.setColor(titleColor);
      g.drawString(quality + item.getTitle(), centerTextX(fontMain, quality + item.getTitle()), (screenHeight - 110) / 2, 0);

      g.setClip(0, 0, screenWidth, screenHeight);

      drawOutlinedText(g, "等级：", (screenWidth - 120) / 2 + 8, (screenHeight - 110) / 2 + 18, 16709341, 6314796);
      drawOutlinedText(g, "生命：", (screenWidth - 120) / 2 + 8, (screenHeight - 110) / 2 + 34, 16709341, 6314796);
      drawOutlinedText(g, "真气：", (screenWidth - 120) / 2 + 8, (screenHeight - 110) / 2 + 50, 16709341, 6314796);
      drawOutlinedText(g, "攻击：", (screenWidth - 120) / 2 + 8, (screenHeight - 110) / 2 + 67, 16709341, 6314796);
      drawOutlinedText(g, "防御：", (screenWidth - 120) / 2 + 8, (screenHeight - 110) / 2 + 82, 16709341, 6314796);

      g.setColor(562456);
      if (item.getSlots()[2] > 0) {
        g.drawString("+" + item.getSlots()[2], (screenWidth - 120) / 2 + 8 + textWidth(fontMain, "生命："), (screenHeight - 110) / 2 + 34, 0);
      }

      if (item.getSlots()[3] > 0) {
        g.drawString("+" + item.getSlots()[3], (screenWidth - 120) / 2 + 8 + textWidth(fontMain, "真气："), (screenHeight - 110) / 2 + 50, 0);
      }

      if (item.getSlots()[0] > 0) {
        g.drawString("+" + item.getSlots()[0], (screenWidth - 120) / 2 + 8 + textWidth(fontMain, "攻击："), (screenHeight - 110) / 2 + 67, 0);
      }

      if (item.getSlots()[1] > 0) {
        g.drawString("+" + item.getSlots()[1], (screenWidth - 120) / 2 + 8 + textWidth(fontMain, "防御："), (screenHeight - 110) / 2 + 82, 0);
      }

      Actor armor = GameState.findItemByKind(item.getRank());
      int[] changes = { 0, 0, 0, 0 };
      if (armor != null) {
        changes[0] = (item.getSlots()[0] - armor.getSlots()[0]);
        changes[1] = (item.getSlots()[1] - armor.getSlots()[1]);
        changes[2] = (item.getSlots()[2] - armor.getSlots()[2]);
        changes[3] = (item.getSlots()[3] - armor.getSlots()[3]);
      } else {
        changes[0] = item.getSlots()[0];
        changes[1] = item.getSlots()[1];
        changes[2] = item.getSlots()[2];
        changes[3] = item.getSlots()[3];
      }

      if (changes[2] != 0) {
        if (changes[2] < 0) {
          drawShadowText(g, 255, "-", 85, (screenHeight - 110) / 2 + 38, 16777215);
        } else {
          drawShadowText(g, 16711680, "+", 85, (screenHeight - 110) / 2 + 38, 16777215);
        }
        g.drawString("" + Math.abs(changes[2]), 97, (screenHeight - 110) / 2 + 34, 0);
      }

      if (changes[3] != 0) {
        if (changes[3] < 0) {
          drawShadowText(g, 255, "-", 85, (screenHeight - 110) / 2 + 54, 16777215);
        } else {
          drawShadowText(g, 16711680, "+", 85, (screenHeight - 110) / 2 + 54, 16777215);
        }
        g.drawString("" + Math.abs(changes[3]), 97, (screenHeight - 110) / 2 + 50, 0);
      }

      if (changes[0] != 0) {
        if (changes[0] < 0) {
          drawShadowText(g, 255, "-", 85, (screenHeight - 110) / 2 + 70, 16777215);
        } else {
          drawShadowText(g, 16711680, "+", 85, (screenHeight - 110) / 2 + 70, 16777215);
        }
        g.drawString("" + Math.abs(changes[0]), 97, (screenHeight - 110) / 2 + 66, 0);
      }

      if (changes[1] != 0) {
        if (changes[1] < 0) {
          drawShadowText(g, 255, "-", 85, (screenHeight - 110) / 2 + 86, 16777215);
        } else {
          drawShadowText(g, 16711680, "+", 85, (screenHeight - 110) / 2 + 86, 16777215);
        }
        g.drawString("" + Math.abs(changes[1]), 97, (screenHeight - 110) / 2 + 82, 0);
      }

      if (item.getPower() > GameState.getHero().getLevel()) {
        g.setColor(16711680);
      }
      g.drawString("" + item.getPower(), (screenWidth - 110) / 2 + 15 + textWidth(fontMain, "等级：") + 5, (screenHeight - 110) / 2 + 18, 0);
    } else if (this.actionMenuOpen) {
      item = (Actor) GameState.bagList.elementAt(GameState.itemIndex);
      if (item != null) {
        // The rank decides which rows apply; rows that do not apply are drawn in grey but can
        // still be selected.
        byte rank = item.getRank();

        drawPanel(g, (screenWidth - 74) / 2, (screenHeight - 88) / 2, 74, 88, false);

        for (int i = 0; i < this.bagMenuLabels.length; i++) {
          if (this.selectedIndex == i) {
            g.setColor(16047125);
            g.fillRect(screenWidth / 2 - 10 - 22, (screenHeight - 88) / 2 + 5 + i * 18, 10, 8);
          }
          // entries that do not apply to this item are shown greyed out
          if (i == 0 && rank != 0 && rank != 2 && rank != 3 && rank != 5 || i == 1 && rank != 10 && rank != 11)
          {
            drawOutlinedText(g, this.bagMenuLabels[i], screenWidth / 2 - 10, (screenHeight - 88) / 2 + 5 + i * 18, 7237229, 4733723);
          } else {
            drawOutlinedText(g, this.bagMenuLabels[i], screenWidth / 2 - 10, (screenHeight - 88) / 2 + 5 + i * 18, 16709341, 4733723);
          }
        }
        return;
      }
    }
  }

  /**
   * Draws a filled box of height h ending at y, a box of height size below it with a track near
   * its right edge, and a thumb (size - 10) * size / max px long placed from scrollStartY.
   */
  private void drawBar(Graphics g, int x, int y, int w, int h, int size, int max, int length) {
    if (checkKeyD != GuardTable.entries[3]) {
      return;
    }
    if (scrollStartY == 0) {
      scrollStartY = y + 5;
    }
    drawPanel(g, x, y - h, w, h, false);
    fillRectColor(g, 1264719, x + 1, y - h + 1, w - 2, h - 2);

    drawPanel(g, x, y, w, size, false);
    fillRectColor(g, 6447714, x + w - 10, y + 5, 5, size - 10);

    int sh = (size - 10) * size / max;

    int offset = (size - 10) * size / length;
    fillRectColor(g, 14149094, x + w - 9, scrollStartY + 5 + offset, 3, sh);
  }

  /**
   * Pause overlay, drawn instead of any screen while pauseOpen: three buttons for back to game,
   * main menu and exit, with menuSelection highlighted; keyPressed handles these keys before any
   * screen's.
   */
  private void drawPauseMenu(Graphics gc)
  {
    if (checkKeyE != GuardTable.entries[4]) {
      return;
    }
    drawPanel(gc, 0, 0, screenWidth, screenHeight, true);

    int defaultColor = 11403214;
    String[] labels = { "返回游戏", "回主菜单", "退出游戏" };

    for (int i = 0; i < labels.length; i++) {
      int color;
      if (i == this.menuSelection) {
        color = 16777009;
      } else {
        color = defaultColor;
      }

      drawPanel(gc, 33, 21 + i * 30, 66, 20, true);
      drawOutlinedText(gc, labels[i], centerTextX(fontMain, labels[i]), 24 + i * 30, color, 0);
    }

    drawYesNo(gc, true, false);
  }

  /**
   * Labels on the left with values after them, starting one label's width in; defence sits 60 px
   * further right on the attack row, and experience is shifted 20 px right on its own row.
   */
  private void drawStats(Graphics gc) {
    if (checkKeyA != GuardTable.entries[0]) {
      return;
    }
    drawOutlinedText(gc, "生命 ", 6, 23, 16709341, 4733723);
    drawOutlinedText(gc, "真气 ", 6, 39, 16709341, 4733723);
    drawOutlinedText(gc, "攻击 ", 6, 55, 16709341, 4733723);
    drawOutlinedText(gc, "防御 ", 60, 55, 16709341, 4733723);
    drawOutlinedText(gc, "金钱 ", 6, 71, 16709341, 4733723);
    drawOutlinedText(gc, "经验 ", 20, 87, 16709341, 4733723);

    gc.setColor(0);
    int bias = 6 + textWidth(fontMain, "生命 ");
    gc.drawString("" + GameState.getHero().getHp() + "/" + GameState.getHero().getMaxHp(), bias, 23, 0);
    gc.drawString("" + GameState.getHero().getMagic() + "/" + GameState.getHero().getMaxMagic(), bias, 39, 0);
    gc.drawString("" + GameState.getHero().getAttack(), bias, 55, 0);
    gc.drawString("" + GameState.getHero().getDefence(), bias + 60, 55, 0);
    gc.drawString("" + GameState.gold, bias, 71, 0);
    gc.drawString("" + GameState.experience + "/" + GameState.expLimit, bias + 20, 87, 0);
  }

  /**
   * Fills one pixel short of w and h only when fillColor is above 0, so 0 (black) means outline
   * only, then draws an outline covering w by h pixels.
   */
  public final void fillRectColorBorder(Graphics g, int fillColor, int borderColor, int x, int y, int w, int h)
  {
    if (checkKeyE != GuardTable.entries[4]) {
      return;
    }
    if (fillColor > 0) {
      fillRectColor(g, fillColor, x, y, w - 1, h - 1);
    }

    g.setColor(borderColor);
    g.drawRect(x, y, w - 1, h - 1);
  }

  /**
   * Scrolls text plus an optional differently coloured suffix leftwards 4 px per frame inside the
   * box, starting again at the right edge once the whole string has left on the left. scrollInit
   * false makes the next call start from the right edge; the bag keys clear it when the cursor
   * moves. Text is centred vertically assuming a 12 px line.
   */
  private void drawMarquee(Graphics g, String text, int color, String suffix, int suffixColor, int x, int y, int w, int h)
  {
    if (checkKeyF != GuardTable.entries[5]) {
      return;
    }
    if (!this.scrollInit) {
      this.labelX = x + w;
      this.scrollInit = true;
    }
    g.setClip(x, y, w, h);
    String fullText = text;
    if (suffix != null) {
      fullText = text + suffix;
    }
    if (this.labelX < x - textWidth(fontMain, fullText)) {
      this.labelX = x + w;
    } else {
      this.labelX -= 4;
    }
    g.setColor(color);
    g.drawString(text, this.labelX, y + (h - 12) / 2, 0);
    if (suffix != null) {
      g.setColor(suffixColor);
      g.drawString(suffix, this.labelX + textWidth(fontMain, text), y + (h - 12) / 2, 0);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Shown when New Game is chosen while a save exists (kind 11): warns that the save will be
   * overwritten; the confirm keys continue to loading and the right soft key returns to the menu.
   */
  private void drawSaveWarning(Graphics gc) {
    if (checkKeyG != GuardTable.entries[6]) {
      return;
    }
    cacheBackground();
    gc.drawImage(this.backBuffer, 0, 0, 0);
    gc.setFont(this.fontLarge);
    drawShadowText(gc, 6447714, "存档提示", centerTextX(this.fontLarge, "存档提示"), 3, 16777215);
    gc.setFont(fontMain);
    drawShadowText(gc, 6447714, "您已经有存档，", 10, 22, 16777215);
    drawShadowText(gc, 6447714, "开始新游戏，将", 10, 42, 16777215);
    drawShadowText(gc, 6447714, "覆盖原有存档，", 10, 62, 16777215);
    drawShadowText(gc, 6447714, "您确认？", 10, 82, 16777215);
    drawYesNo(gc, true, true);
  }

  /**
   * Draws one frame of a sheet holding columns frames per row by clipping to one frame at (x, y)
   * and shifting the sheet so that frame lands there. index is frame + 1, rows is index / columns
   * rounded up (the frame's 1-based row), and the column is index - (rows - 1) * columns - 1.
   * Example: frame 5 with 4 columns gives index 6, rows 2, column 1, so the sheet is drawn at x -
   * frameWidth, y - frameHeight. Frame 0 or less draws the sheet's top-left frame.
   */
  public static final void drawClippedImage(Graphics g, Image img, int x, int y, int columns, int frameWidth, int frameHeight, int frame)
  {
    if (checkKeyE != GuardTable.entries[4]) {
      return;
    }
    int sx;
    int sy;
    if (frame > 0) {
      int index = frame + 1;
      int rows;
      if (index % columns == 0) {
        rows = index / columns;
      } else {
        rows = index / columns + 1;
      }
      sx = x - (index - (rows - 1) * columns - 1) * frameWidth;
      sy = y - (rows - 1) * frameHeight;
    }
    else {
      sx = x;
      sy = y;
    }
    g.setClip(x, y, frameWidth, frameHeight);
    g.drawImage(img, sx, sy, 0);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Adds a 1 px shadow down and right only when shadowColor is above 0, so 0 (black) means no
   * shadow.
   */
  public final void drawShadowText(Graphics g, int color, String text, int x, int y, int shadowColor)
  {
    if (checkKeyA != GuardTable.entries[0]) {
      return;
    }
    if (shadowColor > 0) {
      g.setColor(shadowColor);
      g.drawString(text, x + 1, y + 1, 0);
    }
    g.setColor(color);
    g.drawString(text, x, y, 0);
  }

  /**
   * Wraps text with wrapText at maxWidth and draws the lines lineSpacing apart. Downward, lines go
   * down from y and the result is y plus lines * lineSpacing, the first free line below; otherwise
   * the last line sits at y, earlier lines above it, and the result is y minus lines *
   * lineSpacing. Example: 3 lines from y 40 with spacing 18 return 94 downward.
   */
  public final int drawWrappedText(Graphics g, int x, int y, boolean downward, int maxWidth, int color, String text, Font font, int lineSpacing)
  {
    if (checkKeyF != GuardTable.entries[5]) {
      return 0;
    }
    Vector section = wrapText(text, font, maxWidth, ",?!");
    g.setColor(color);
    g.setFont(font);
    int rh = y;
    if (downward) {
      for (int i = 0; i < section.size(); i++) {
        g.drawString((String) section.elementAt(i), x, y + i * lineSpacing, 0);
        rh += lineSpacing;
      }

      section.removeAllElements();
      section = null;
      return rh;
    }
    for (int i = section.size() - 1; i >= 0; i--) {
      g.drawString((String) section.elementAt(i), x, y - (section.size() - 1 - i) * lineSpacing, 0);

      rh -= lineSpacing;
    }

    section.removeAllElements();
    section = null;
    return rh;
  }

  /**
   * Draws text in pieces of chunkLength characters, one piece per line lineSpacing apart from
   * startY, so chunkLength 1 writes it vertically. shadowColor -1 draws plain text in color; any
   * other value outlines it. Example: 5 characters in chunks of 2 give lines of 2, 2 and 1
   * characters.
   */
  private void drawTextLines(Graphics g, String text, int chunkLength, int lineSpacing, int color, int shadowColor, int x, int startY)
  {
    if (checkKeyB != GuardTable.entries[1]) {
      return;
    }
    drawOutlinedText(g, "", 0, 0, 0, 0);
    if (shadowColor != -1) {
      for (int i = 0; i < text.length(); i += chunkLength) {
        if (i + chunkLength <= text.length()) {
          drawOutlinedText(g, text.substring(i, i + chunkLength), x, startY + i / chunkLength * lineSpacing, color, shadowColor);
        } else {
          drawOutlinedText(g, text.substring(i), x, startY + i / chunkLength * lineSpacing, color, shadowColor);
        }
      }
      return;
    }
    g.setColor(color);

    for (int i = 0; i < text.length(); i += chunkLength) {
      if (i + chunkLength <= text.length()) {
        g.drawString(text.substring(i, i + chunkLength), x, startY + i / chunkLength * lineSpacing, 0);
      } else {
        g.drawString(text.substring(i), x, startY + i / chunkLength * lineSpacing, 0);
      }
    }
  }

  /**
   * Draws wrapped text in color, then draws over it the parts covered by each TextSpan in the
   * span's colour. Span start and length count characters across the wrapped lines in order; accum
   * is the count before the current line. A span that began on an earlier line colours this line
   * from its start, and one that begins inside it is offset by the width of the text before it.
   * Returns lineY plus one lineSpacing per line.
   */
  public final int drawRichText(Graphics g, String text, int color, Font font, Vector spans, int lineX, int lineY, int lineWidth, int lineSpacing) {
    if (checkKeyG != GuardTable.entries[6]) {
      return 0;
    }
    Vector section = wrapText(text, font, lineWidth, ",?!");
    g.setFont(font);
    int currentY = lineY;
    int accum = 0;
    for (int i = 0; i < section.size(); i++) {
      String line = (String) section.elementAt(i);
      g.setColor(color);
      g.drawString(line, lineX, lineY + i * lineSpacing, 0);

      int lineEnd = accum + line.length();

      if ((spans != null) && (!spans.isEmpty()))
      {
        for (int j = 0; j < spans.size(); j++) {
          TextSpan lp = (TextSpan) spans.elementAt(j);

          if ((lp.getStart() <= accum) && (accum < lp.getStart() + lp.getLength()))
          {
            if (lp.getStart() + lp.getLength() < lineEnd) {
              String colorStr = line.substring(0, lp.getStart() + lp.getLength() - accum);
              g.setColor(lp.getColor());
              g.drawString(colorStr, lineX, lineY + i * lineSpacing, 0);
            } else {
              String colorStr = line.substring(0, lineEnd - accum);
              g.setColor(lp.getColor());
              g.drawString(colorStr, lineX, lineY + i * lineSpacing, 0);
            }
          }
          else if ((lp.getStart() > accum) && (lp.getStart() < lineEnd))
          {
            if (lp.getStart() + lp.getLength() < lineEnd) {
              String colorStr = line.substring(lp.getStart() - accum, lp.getStart() + lp.getLength() - accum);
              g.setColor(lp.getColor());
              g.drawString(colorStr, lineX + textWidth(font, line.substring(0, lp.getStart() - accum)), lineY + i * lineSpacing, 0);
            }
            else
            {
              String colorStr = line.substring(lp.getStart() - accum, lineEnd - accum);
              g.setColor(lp.getColor());
              g.drawString(colorStr, lineX + textWidth(font, line.substring(0, lp.getStart() - accum)), lineY + i * lineSpacing, 0);
            }
          }
        }

        accum += line.length();
      }
      currentY += lineSpacing;
    }
    section.removeAllElements();
    section = null;
    return currentY;
  }

  /**
   * NPC quest menu (kind 14) over the map, for the quests TaskFilter.findAllRecords gives for the
   * NPC, by questMode. Mode 0 lists them, prefixed hand-in when TaskRegistry already holds the
   * quest and accept otherwise, plus a back row. Mode 1 hands in: lootMode 0 the completion hint,
   * 1 the rewards, 2 a not-complete message. Mode 2 accepts: lootMode 0 the scrollable description
   * and rewards, 1 an accepted message. An empty list draws only the map.
   */
  private void drawQuestMenu(Graphics g) {
    if (checkKeyF != GuardTable.entries[5]) {
      return;
    }
    drawMap(g, (byte) 0, false);
    Vector section = TaskFilter.findAllRecords(GameState.npcId);
    if ((section == null) || (section.isEmpty())) {
      return;
    }

    switch (questMode) {
    case 0:
      {
        int w = 0;
        for (int i = 0; i < section.size(); i++)
        {
          // Width fits the longest title plus its two-character prefix. Example: titles of 4 and 6
          // characters with 12 px characters give 30 + (6 + 2) * 12 = 126.
          int temp = 30 + (((QuestInfo) section.elementAt(i)).getTitle().length() + 2) * textWidth(fontMain, "侧");
          if (temp > w) {
            w = temp;
          }
        }
        int x = (screenWidth - w) / 2;
        int y = (screenHeight - (section.size() + 1) * 22) / 2;
        drawPanel(g, x, y, w, (section.size() + 1) * 22, false);

        for (int i = 0; i < section.size(); i++) {
          QuestInfo quest = (QuestInfo) section.elementAt(i);

          String type = "交：";
          if (!TaskRegistry.hasRecord(quest.getId()))
          {
            type = "接：";
          }

          String text = type + quest.getTitle();

          if (questIndex == i) {
            g.setColor(16047125);
            g.fillRect(x + 5, y + 8 + 18 * i, 10, 8);
          }
          drawOutlinedText(g, text, x + 20, y + 6 + 18 * i, 16709341, 4733723);
        }

        // The back row's index equals the list size, one past the last quest.
        if (questIndex == section.size()) {
          g.setColor(16047125);
          g.fillRect(x + 5, y + 8 + 18 * section.size(), 10, 8);
        }

        drawOutlinedText(g, "返回", x + 20, y + 6 + 18 * section.size(), 16709341, 4733723);
        break;
      }
    case 1:
      {
        QuestInfo quest = (QuestInfo) section.elementAt(questIndex);

        switch (lootMode) {
        case 0:
          {
            int x = (screenWidth - 120) / 2;
            int y = (screenHeight - 110) / 2;
            drawPanel(g, x, y, 120, 110, false);
            drawOutlinedText(g, "完成：" + quest.getTitle(), centerTextX(fontMain, "完成：" + quest.getTitle()), y + 5, 16709341, 4733723);
            drawWrappedText(g, x + 5, y + 25, true, 105, 0, quest.getHint(), fontMain, 18);
            drawYesNo(g, true, false);
            break;
          }
        case 1:
          {
            int w = 120;
            int h = 40;
            if ((quest.getRequirements().getConditions() != null) && (!quest.getRequirements().getConditions().isEmpty()))
            {
              h += 20 + quest.getRequirements().getConditions().size() * 20;
            }

            int x = (screenWidth - w) / 2;
            int y = (screenHeight - h) / 2;
            drawPanel(g, x, y, w, h + 5, false);
            g.setColor(22015);
            g.drawString("经验奖励：" + quest.getRequirements().getExpReward(), x + 5, y + 5, 0);
            y += 23;
            g.drawString("游戏币奖励：" + quest.getRequirements().getGoldReward(), x + 5, y, 0);

            drawYesNo(g, true, false);
            break;
          }
        case 2:
          drawMessageBox(g, "尚未达到任务完成条件，不能完成此任务。", 8);
          drawYesNo(g, true, false);
          break;
        default:
          break;
        }
        break;
      }
    case 2:
      {
        QuestInfo quest = (QuestInfo) section.elementAt(questIndex);

        switch (lootMode) {
        case 0:
          {
            int x = (screenWidth - 120) / 2;
            int y = (screenHeight - 110) / 2;
            drawPanel(g, x, y, 120, 110, false);

            // The clip keeps the scrolled text inside the panel's inner area.
            g.setClip(x + 4, y + 4, 120, 95);
            drawOutlinedText(g, "接受：" + quest.getTitle(), centerTextX(fontMain, "接受：" + quest.getTitle()), y + 5 + this.listScroll, 16709341, 4733723);

            int lineY = drawWrappedText(g, x + 5, y + (23 + this.listScroll), true, 105, 0, quest.getDescription(), fontMain, 18);

            g.setColor(22015);
            g.drawString("经验奖励：" + quest.getRequirements().getExpReward(), x + 5, lineY, 0);
            lineY += 18;
            g.drawString("游戏币奖励：" + quest.getRequirements().getGoldReward(), x + 5, lineY, 0);
            lineY += 18;

            if (this.scrollLimit == 0) {
              // Measured on the first draw only. Example: lineY 150 gives 85 - (150 - 21 - 5) =
              // -39, so the text can move up 39 px.
              this.scrollLimit = 85 - (lineY - (screenHeight - 85) / 2 - 5);
            }

            g.setClip(0, 0, screenWidth, screenHeight);

            scrollList();

            drawYesNo(g, true, true);
            break;
          }
        case 1:
          drawMessageBox(g, "接受任务：" + quest.getTitle(), 8);
          drawYesNo(g, true, false);
          break;
        default:
          break;
        }
        break;
      }
    default:
      break;
    }
  }

  public final void fillRectColor(Graphics g, int color, int x, int y, int width, int height)
  {
    if (checkKeyA != GuardTable.entries[0]) {
      return;
    }
    g.setColor(color);
    g.fillRect(x, y, width, height);
  }

  /**
   * Splits text into lines no wider than maxWidth pixels in font. Each pass breaks at the next
   * newline when the text before it fits; otherwise it guesses the previous line's length and
   * steps one character down while too wide, or up while one more still fits, then moves the break
   * back to just after the last delimiter character when there is one. The newline at a break is
   * dropped. Null text gives an empty vector; an exception prints and returns the lines found so
   * far.
   */
  public final Vector wrapText(String text, Font font, int maxWidth, String delimiters)
  {
    if (checkKeyH != GuardTable.entries[7]) {
      return null;
    }
    Vector v = new Vector();
    if (text == null) {
      return v;
    }
    String s = text;
    int i = 1;
    int j = 0;
    int n = 0;
    try {
      while (!(s.equals("")))
      {
        int z = s.indexOf("\n");
        if ((z > 0) && (font.stringWidth(s.substring(0, z - 1)) >= maxWidth))
        {
          z = -1;
        }
        // Example: with ',' a delimiter and room for five characters, 'ab,cdef' first breaks after
        // 'ab,cd', is moved back to after 'ab,', and the next pass takes 'cdef'.
        if (z == -1) {
          if (i > s.length())
            z = s.length();
          else
          {
            z = i;
            n = font.stringWidth(s.substring(0, z)) > maxWidth ? -1 : 1;

            if (z < s.length()) {
              while ((font.stringWidth(s.substring(0, z)) > maxWidth) || (font.stringWidth(s.substring(0, z + 1)) <= maxWidth))
              {
                if ((z += n) == s.length()) break;
              }
            }
          }

          // move the break back to the last delimiter, if there is one
          if (!(delimiters.equals(""))) {
            // j keeps the width-based break so it can be restored when no delimiter is found
            // before it.
            j = z;
            if (z < s.length())
              while (delimiters.indexOf(s.substring(z - 1, z)) == -1)
                if (--z == 0) {
                  z = j;
                  break;
                }
          }
        }
        // The next pass starts its search from this line's length.
        i = z;
        v.addElement(s.substring(0, z));
        if (z == s.length()) {
          s = "";
          continue;
        }
        s = s.substring(z);

        if (s.substring(0, 1).equals("\n")) {
          s = s.substring(1);
        }
      }
      return v;
    }
    catch (Exception e)
    {
      System.out.println("getSubsection:" + e);
      e.printStackTrace();
    }

    return v;
  }

  /**
   * Called by the platform when the canvas leaves the screen: marks that it must be shown again,
   * and opens the pause menu when a story, play or intro screen was active.
   */
  public void hideNotify()
  {
    if (checkKeyE != GuardTable.entries[4]) {
      return;
    }
    this.pendingRepaint = true;
    pauseIfNeeded();
  }

  /**
   * Handles key presses. While pauseOpen only the pause menu reacts; otherwise it dispatches on
   * the current kind. Up and down accept both the arrow and the 2 / 8 digit, and confirm accepts
   * 5, select or the left soft key, except where noted.
   */
  public void keyPressed(int key) {
    if (checkKeyG != GuardTable.entries[6]) {
      return;
    }
    if (this.pauseOpen) {
      if ((key == KEY_DIGIT_2) || (key == KEY_UP_ARROW)) {
        this.menuSelection--;
        if (this.menuSelection < 0) {
          this.menuSelection = 2;
        }
      }
      else if ((key == KEY_DIGIT_8) || (key == KEY_DOWN_ARROW)) {
        this.menuSelection++;
        if (this.menuSelection > 2) {
          this.menuSelection = 0;
        }
      }
      else if ((key == SOFT_LEFT_OFFSET) || (key == KEY_DIGIT_5) || (key == KEY_SELECT)) {
        // Row 0 resumes through startTimer; row 1 goes to the new / continue menu after refreshing
        // whether a save exists; row 2 opens the exit confirm and remembers the kind to return to.
        switch (this.menuSelection) {
        case 0:
          startTimer(true);
          break;
        case 1:
          this.pauseOpen = false;
          this.screenState = 2;
          this.menuSelection = 0;
          GameState.checkSaveExists();
          GameState.setCurrentKind((byte) 1);
          break;
        case 2:
          this.pauseOpen = false;
          this.pauseSelection = GameState.getCurrentKind();
          GameState.setCurrentKind((byte) 4);
          break;
        default:
          break;
        }
      }
      return;
    }

    switch (GameState.getCurrentKind()) {
    case 1:
      switch (this.screenState) {
      case 1:
        if ((key == KEY_UP_ARROW) || (key == KEY_DIGIT_2)) {
          this.mainMenuIndex--;
          if (this.mainMenuIndex < 0) {
            this.mainMenuIndex = 3;
          }
        }
        else if ((key == KEY_DOWN_ARROW) || (key == KEY_DIGIT_8)) {
          this.mainMenuIndex++;
          if (this.mainMenuIndex > 3) {
            this.mainMenuIndex = 0;
          }
        }
        else if ((key == KEY_DIGIT_5) || (key == KEY_SELECT) || (key == SOFT_LEFT_OFFSET)) {
          // Start moves to the second page. Help and about set page 1 and call scrollHelp with
          // direction 2, which moves no page but fills helpLines for page 1.
          switch (this.mainMenuIndex) {
          case 0:
            this.mainMenuIndex = 0;
            this.screenState = 2;
            break;
          case 1:
            this.helpPage = 1;
            GameState.setCurrentKind((byte) 2);
            scrollHelp(15, (byte) 2);
            break;
          case 2:
            this.helpPage = 1;
            GameState.setCurrentKind((byte) 3);
            scrollHelp(4, (byte) 2);
            break;
          case 3:
            GameState.setCurrentKind((byte) 4);
            break;
          default:
            break;
          }
        }
        break;
      case 2:
        if ((key == KEY_UP_ARROW) || (key == KEY_DIGIT_2)) {
          this.mainMenuIndex--;
          if (this.mainMenuIndex < 0) {
            this.mainMenuIndex = 2;
          }
          // Continue is skipped without a save: moving up from 2 lands on 0, moving down from 0
          // lands on 2.
          if (this.mainMenuIndex == 1 && !GameState.hasSave()) {
            this.mainMenuIndex = 0;
          }
        } else if ((key == KEY_DOWN_ARROW) || (key == KEY_DIGIT_8)) {
          this.mainMenuIndex++;
          if (this.mainMenuIndex > 2) {
            this.mainMenuIndex = 0;
          }
          if (this.mainMenuIndex == 1 && !GameState.hasSave()) {
            this.mainMenuIndex = 2;
          }
        } else if ((key == KEY_DIGIT_5) || (key == KEY_SELECT) || (key == SOFT_LEFT_OFFSET)) {
          // New game clears state and first shows the overwrite warning (kind 11) when a save
          // exists; continue clears state and goes straight to loading with saveChosen false, so
          // render loads the save.
          switch (this.mainMenuIndex) {
          case 0:
            this.saveChosen = true;
            resetGame();
            if (GameState.hasSave()) {
              GameState.setCurrentKind((byte) 11);
              break;
            }
            GameState.setCurrentKind((byte) 5);
            break;
          case 1:
            this.saveChosen = false;
            resetGame();
            GameState.setCurrentKind((byte) 5);
            break;
          case 2:
            this.mainMenuIndex = 0;
            this.screenState = 1;
            break;
          default:
            break;
          }
        }
        break;
      default:
        break;
      }
      break;
    case 2:
      // The left soft key, down or 8 turns the page forward; up or 2 turns it back; the right soft
      // key leaves to the title, dropping helpLines and rebuilding the background.
      if ((key == SOFT_LEFT_OFFSET) || (key == KEY_DOWN_ARROW) || (key == KEY_DIGIT_8)) {
        scrollHelp(15, (byte) 0);
      }
      else if ((key == KEY_UP_ARROW) || (key == KEY_DIGIT_2)) {
        scrollHelp(15, (byte) 1);
      } else if (key == SOFT_RIGHT_OFFSET) {
        this.screenState = 1;
        this.pageScroll = 0;
        this.newGameFlag = false;
        this.helpLines = null;
        backgroundDrawn = false;
        GameState.setCurrentKind((byte) 1);
      }
      break;
    case 3:
      if ((key == SOFT_LEFT_OFFSET) || (key == KEY_DOWN_ARROW) || (key == KEY_DIGIT_8)) {
        scrollHelp(4, (byte) 0);
      }
      else if ((key == KEY_UP_ARROW) || (key == KEY_DIGIT_2)) {
        scrollHelp(4, (byte) 1);
      } else if (key == SOFT_RIGHT_OFFSET) {
        this.screenState = 1;
        this.pageScroll = 0;
        this.newGameFlag = false;
        this.helpLines = null;
        backgroundDrawn = false;
        GameState.setCurrentKind((byte) 1);
      }
      break;
    case 4:
      // The confirm keys end the MIDlet through notifyDestroyed.
      if ((key == KEY_DIGIT_5) || (key == KEY_SELECT) || (key == SOFT_LEFT_OFFSET)) {
        this.midlet.notifyDestroyed();
        break;
      }

      if (key == SOFT_RIGHT_OFFSET) {
        if (this.menuSelection == 0) {
          this.screenState = 1;
          this.pageScroll = 0;
          this.newGameFlag = false;
          backgroundDrawn = false;
          GameState.setCurrentKind((byte) 1);
          break;
        }
        GameState.setCurrentKind(this.pauseSelection);
        pauseIfNeeded();
      }
      break;
    case 7:
      // Skips the rest of the story and starts play.
      if ((key == SOFT_RIGHT_OFFSET) || (key == KEY_DIGIT_5) || (key == KEY_SELECT))
      {
        ScrollingText.resetScroll();
        GameState.setCurrentKind((byte) 8);
      }
      break;
    case 8:
      // The left soft key pauses only while no loot dialog is up; with a loot dialog it goes on to
      // handleGameKey, where it takes the items.
      if ((GameState.lastKind == -1) && (key == SOFT_LEFT_OFFSET)) {
        this.pauseOpen = true;
        backgroundDrawn = false;
        return;
      }
      handleGameKey(key, true);
      break;
    case 9:
      // Confirm returns from the failure screen to the new / continue menu with the slide reset.
      if ((key == SOFT_LEFT_OFFSET) || (key == KEY_SELECT) || (key == KEY_DIGIT_5)) {
        this.scrollDone = false;
        backgroundDrawn = false;
        this.screenState = 2;
        this.dialogOffset = 0;
        GameState.checkSaveExists();
        backgroundDrawn = false;
        GameState.setCurrentKind((byte) 1);
      }
      break;
    case 11:
      if ((key == KEY_DIGIT_5) || (key == KEY_SELECT) || (key == SOFT_LEFT_OFFSET)) {
        backgroundDrawn = false;
        GameState.setCurrentKind((byte) 5);
      }
      else if (key == SOFT_RIGHT_OFFSET) {
        this.scrollDone = false;
        this.dialogOffset = 0;
        this.screenState = 2;
        backgroundDrawn = false;
        GameState.setCurrentKind((byte) 1);
      }
      break;
    case 12:
      // Open overlays get the keys first: the discard confirm, then the item detail, the action
      // menu and the level message. Only with none open does the star key switch tabs, the right
      // soft key leave to play, and other keys go to the current tab.
      if (this.confirmOpen) {
        if ((key == SOFT_LEFT_OFFSET) || (key == KEY_SELECT) || (key == KEY_DIGIT_5)) {
          switch (this.menuIndex) {
          // Discarding removes the cursor item and steps the cursor back one so it stays inside
          // the shorter bag.
          case 1:
            this.actionMenuOpen = false;
            GameState.discardItem(GameState.itemIndex);
            if (GameState.itemIndex > 0) {
              GameState.itemIndex--;
            }
            break;
          default:
            break;
          }
          this.confirmOpen = false;
        } else if (key == SOFT_RIGHT_OFFSET) {
          if (this.menuIndex == 1) {
            this.actionMenuOpen = true;
          } else if (this.menuIndex == 3) {
            questIndex = 0;
            questSubIndex = 0;
            questMode = 0;
          }
          this.confirmOpen = false;
        }
      }
      else if (this.itemViewOpen) {
        if ((key == SOFT_LEFT_OFFSET) || (key == KEY_SELECT) || (key == KEY_DIGIT_5)) {
          this.actionMenuOpen = true;
          this.itemViewOpen = false;
        }
      }
      else if (this.actionMenuOpen)
      {
        if ((key == KEY_DIGIT_2) || (key == KEY_UP_ARROW)) {
          this.scrollInit = false;
          this.selectedIndex--;
          if (this.selectedIndex < 0) {
            this.selectedIndex = 3;
          }
        } else if ((key == KEY_DIGIT_8) || (key == KEY_DOWN_ARROW)) {
          this.scrollInit = false;
          this.selectedIndex++;
          if (this.selectedIndex > 3) {
            this.selectedIndex = 0;
          }
        }
        else if ((key == SOFT_LEFT_OFFSET) || (key == KEY_SELECT) || (key == KEY_DIGIT_5)) {
          switch (this.selectedIndex) {
          case 0:
            this.actionMenuOpen = false;
            // Equips only when the item's required level is at most the hero's; otherwise flag 7
            // shows the level message, which the right soft key dismisses back to the action menu.
            if (((Actor) GameState.bagList.elementAt(GameState.itemIndex)).getPower() <= GameState.getHero().getLevel())
            {
              GameState.equipItem(GameState.itemIndex);
              if (GameState.itemIndex > 0) {
                GameState.itemIndex--;
              }
              break;
            }
            GameState.currentFlag = 7;
            break;
          case 1:
            this.itemViewOpen = true;
            this.actionMenuOpen = false;
            break;
          case 2:
            this.confirmOpen = true;
            this.actionMenuOpen = false;
            break;
          case 3:
            this.actionMenuOpen = false;
            this.confirmOpen = false;
            break;
          default:
            break;
          }
        }
      }
      else if (GameState.currentFlag == 7) {
        if (key == SOFT_RIGHT_OFFSET) {
          this.actionMenuOpen = true;
          GameState.currentFlag = -1;
          GameState.playTime = 0L;
        }
      }
      else if (key == KEY_ASTERISK) {
        this.actionMenuOpen = false;
        this.confirmOpen = false;
        this.itemViewOpen = false;
        GameState.currentFlag = -1;
        GameState.playTime = 0L;
        GameState.itemIndex = 0;
        this.selectedIndex = 0;
        this.scrollInit = false;
        this.menuIndex++;
        if (this.menuIndex > 3) {
          this.menuIndex = 0;
        }
        return;
      }
      else if (key == SOFT_RIGHT_OFFSET)
      {
        // The right soft key leaves to play, but not while the quest box or details are open on
        // tab 3.
        if ((this.menuIndex == 3) && (questMode != 0)) {
          return;
        }
        questIndex = 0;
        questSubIndex = 0;
        questMode = 0;
        this.actionMenuOpen = false;
        this.confirmOpen = false;
        this.itemViewOpen = false;
        GameState.currentFlag = -1;
        GameState.playTime = 0L;
        GameState.itemIndex = 0;
        this.selectedIndex = 0;
        this.menuIndex = 0;
        this.scrollInit = false;
        backgroundDrawn = false;
        GameState.setCurrentKind((byte) 8);
        return;
      } else {
        switch (this.menuIndex) {
        case 0:
          // Tab 0 moves a cursor over GameState.equippedItems with left and right, wrapping at
          // both ends.
          if (GameState.equippedItems.size() == 0) {
            return;
          }
          if ((key == KEY_DIGIT_4) || (key == KEY_LEFT_ARROW)) {
            GameState.itemIndex--;
            if (GameState.itemIndex < 0) {
              GameState.itemIndex = (byte) (GameState.equippedItems.size() - 1);
            }
          } else if ((key == KEY_DIGIT_6) || (key == KEY_RIGHT_ARROW)) {
            GameState.itemIndex++;
            if (GameState.itemIndex > GameState.equippedItems.size() - 1) {
              GameState.itemIndex = 0;
            }
          }
          break;
        case 1:
          if (GameState.bagList.size() == 0) {
            return;
          }
          if ((key == KEY_UP_ARROW) || (key == KEY_DIGIT_2)) {
            this.scrollInit = false;
            GameState.itemIndex--;
            if (GameState.itemIndex < 0) {
              GameState.itemIndex = (byte) (GameState.bagList.size() - 1);
            }
          }
          else if ((key == KEY_DOWN_ARROW) || (key == KEY_DIGIT_8)) {
            this.scrollInit = false;
            GameState.itemIndex++;
            if (GameState.itemIndex > GameState.bagList.size() - 1) {
              GameState.itemIndex = 0;
            }
          }
          else if ((key == SOFT_LEFT_OFFSET) || (key == KEY_SELECT) || (key == KEY_DIGIT_5)) {
            // The action menu opens on the first row that applies: equip for ranks 0, 2, 3 and 5,
            // view for 10 and 11, discard otherwise.
            Actor item = (Actor) GameState.bagList.elementAt(GameState.itemIndex);
            if (item != null) {
              this.scrollInit = false;
              this.actionMenuOpen = true;
              if ((item.getRank() == 0) || (item.getRank() == 2) || (item.getRank() == 3) || (item.getRank() == 5)) {
                this.selectedIndex = 0;
              } else if ((item.getRank() == 10) || (item.getRank() == 11)) {
                this.selectedIndex = 1;
              } else {
                this.selectedIndex = 2;
              }
            }
          }
          break;
        case 2:
          if ((key == KEY_DIGIT_4) || (key == KEY_LEFT_ARROW)) {
            this.scrollInit = false;
            if (GameState.moveCount > 0) {
              GameState.moveCount--;
            }
          }
          else if ((key == KEY_DIGIT_6) || (key == KEY_RIGHT_ARROW)) {
            this.scrollInit = false;
          }
          else if ((key == SOFT_LEFT_OFFSET) || (key == KEY_SELECT) || (key == KEY_DIGIT_5)) {
            this.confirmOpen = true;
          }
          break;
        case 3:
          switch (questMode) {
          case 0:
            if ((key == KEY_DIGIT_2) || (key == KEY_UP_ARROW)) {
              questIndex--;
              if (questIndex < 0) {
                questIndex = TaskRegistry.getRecords().size() - 1;
              }
            } else if ((key == KEY_DIGIT_8) || (key == KEY_DOWN_ARROW)) {
              questIndex++;
              if (questIndex > TaskRegistry.getRecords().size() - 1) {
                questIndex = 0;
              }
            } else if ((key == SOFT_LEFT_OFFSET) || (key == KEY_SELECT) || (key == KEY_DIGIT_5)) {
              // Confirm on the list opens the details / cancel box over it.
              questMode = 1;
            }
            break;
          case 1:
            if ((key == KEY_DIGIT_2) || (key == KEY_UP_ARROW)) {
              questSubIndex--;
              if (questSubIndex < 0) {
                questSubIndex = (byte) (questSubLabels.length - 1);
              }
            }
            else if ((key == KEY_DIGIT_8) || (key == KEY_DOWN_ARROW)) {
              questSubIndex++;
              if (questSubIndex > (byte) (questSubLabels.length - 1)) {
                questSubIndex = 0;
              }
            }
            else if ((key == SOFT_LEFT_OFFSET) || (key == KEY_SELECT) || (key == KEY_DIGIT_5)) {
              switch (questSubIndex) {
              case 0:
                questMode = 2;
                break;
              case 1:
                questIndex = 0;
                questSubIndex = 0;
                questMode = 0;
                break;
              default:
                break;
              }
            }
            break;
          case 2:
            if ((key == KEY_DIGIT_2) || (key == KEY_UP_ARROW)) {
              // Holding up or down scrolls the details; keyReleased stops it, and confirm closes
              // them with the scroll reset.
              this.scrollDirection = 1;
            } else if ((key == KEY_DIGIT_8) || (key == KEY_DOWN_ARROW)) {
              this.scrollDirection = 2;
            } else if ((key == SOFT_LEFT_OFFSET) || (key == KEY_SELECT) || (key == KEY_DIGIT_5)) {
              questSubIndex = 0;
              questMode = 0;
              this.listScroll = 0;
              this.scrollLimit = 0;
            }
            break;
          default:
            break;
          }
          break;
        default:
          break;
        }
      }
      break;
    case 13:
      if ((key == KEY_UP_ARROW) || (key == KEY_DIGIT_2)) {
        // Up and down move the shop submenu row when it is open, otherwise the item cursor, which
        // wraps over shopItems. Nothing moves while a confirm or message is up.
        if ((!this.confirmOpen) && (GameState.currentFlag == -1)) {
          if (this.actionMenuOpen) {
            this.shopMenuRow--;
            if (this.shopMenuRow < 0) {
              this.shopMenuRow = 2;
            }
            return;
          }

          GameState.itemIndex--;
          if (GameState.itemIndex < 0) {
            GameState.itemIndex = (byte) (this.shopItems.size() - 1);
          }
          break;
        }
        return;
      }
      else if ((key == KEY_DOWN_ARROW) || (key == KEY_DIGIT_8)) {
        if ((!this.confirmOpen) && (GameState.currentFlag == -1)) {
          if (this.actionMenuOpen) {
            this.shopMenuRow++;
            if (this.shopMenuRow > 2) {
              this.shopMenuRow = 0;
            }
            return;
          }

          GameState.itemIndex++;
          if (GameState.itemIndex > this.shopItems.size() - 1) {
            GameState.itemIndex = 0;
          }
          break;
        }
        return;
      }
      else if ((key == SOFT_LEFT_OFFSET) || (key == KEY_SELECT) || (key == KEY_DIGIT_5)) {
        // The item under the cursor comes from itemSlots when buying and from bagList otherwise;
        // an empty bag leaves it null and the key is ignored.
        Actor item = null;
        if (this.selectedIndex == 1) {
          item = (Actor) GameState.itemSlots.elementAt(GameState.itemIndex);
        } else if (GameState.bagList.size() > 0) {
          item = (Actor) GameState.bagList.elementAt(GameState.itemIndex);
        }
        if (item == null) {
          return;
        }
        if (this.confirmOpen) {
          this.confirmOpen = false;
          if (this.selectedIndex == 1) {
            // Only rows past index 1 leave the buy list when bought; rows 0 and 1 stay.
            // A row that leaves the list, bought or sold, steps the cursor back so it stays inside
            // the shorter list, as in the status bag.
            if (GameState.itemIndex > 1) {
              this.shopItems.removeElementAt(GameState.itemIndex);
            }
            GameState.buyItem(GameState.itemIndex);
            if (GameState.itemIndex > 1) {
              GameState.itemIndex--;
            }
            break;
          }
          // Selling always removes the row from the display list and steps the cursor back when it
          // can.
          this.shopItems.removeElementAt(GameState.itemIndex);
          GameState.sellItem(GameState.itemIndex);
          if (GameState.itemIndex > 0) {
            GameState.itemIndex--;
          }
          break;
        }
        if (this.itemViewOpen) {
          this.itemViewOpen = false;
          break;
        }
        // Confirm walks the shop's steps: first it opens the submenu on row 0, then row 0 opens
        // the detail, row 1 starts a purchase or sale, and row 2 closes the submenu.
        if (this.shopMenuRow == -1) {
          this.shopMenuRow = 0;
          this.actionMenuOpen = true;
          break;
        }
        if ((this.shopMenuRow == 0) && (GameState.currentFlag == -1)) {
          this.itemViewOpen = true;
          break;
        }
        if (this.shopMenuRow == 1) {
          // Buying is refused with flag 2 when the bag holds 15 or more items, or with flag 3 when
          // gold is short; rows past index 1 cost twice getCost(). Example: cost 50 at row 3 needs
          // 100 gold. Selling needs no check.
          if (this.selectedIndex == 1) {
            if (GameState.bagList.size() >= 15) {
              GameState.currentFlag = 2;
            } else if ((GameState.gold < item.getCost()) && (GameState.itemIndex <= 1)) {
              GameState.currentFlag = 3;
            } else if ((GameState.gold < item.getCost() * 2) && (GameState.itemIndex > 1)) {
              GameState.currentFlag = 3;
            } else {
              this.confirmOpen = true;
            }
          } else {
            this.confirmOpen = true;
          }
          this.actionMenuOpen = false;
          this.shopMenuRow = -1;
          break;
        }
        if (this.shopMenuRow == 2) {
          this.actionMenuOpen = false;
          this.shopMenuRow = -1;
        }
      }
      else if (key == SOFT_RIGHT_OFFSET) {
        // Leaves the shop only when no submenu, message or confirm is up, emptying both item lists
        // and returning to play; in every case it also closes any message or confirm.
        if ((this.shopMenuRow == -1) && (GameState.currentFlag == -1) && (!this.confirmOpen)) {
          this.selectedIndex = 0;
          loadPhase = 3;
          backgroundDrawn = false;
          GameState.itemIndex = 0;
          this.shopItems.removeAllElements();
          GameState.itemSlots.removeAllElements();
          GameState.setCurrentKind((byte) 8);
        }
        GameState.currentFlag = -1;
        this.confirmOpen = false;
      }
      break;
    case 14:
      {
        // Rebuilt on each key from the same call drawQuestMenu uses, so questIndex points into the
        // list on screen.
        Vector quests = TaskFilter.findAllRecords(GameState.npcId);

        switch (questMode) {
        case 0:
          if ((key == KEY_DIGIT_2) || (key == KEY_UP_ARROW)) {
            questIndex--;
            if (questIndex < 0) {
              questIndex = quests.size();
            }
          } else if ((key == KEY_DIGIT_8) || (key == KEY_DOWN_ARROW)) {
            questIndex++;
            if (questIndex > quests.size()) {
              questIndex = 0;
            }
          } else if ((key == SOFT_LEFT_OFFSET) || (key == KEY_SELECT) || (key == KEY_DIGIT_5)) {
            // The back row leaves to play.
            if (questIndex == quests.size()) {
              lootMode = 0;
              questMode = 0;
              questIndex = 0;
              GameState.setCurrentKind((byte) 8);
              break;
            }
            QuestInfo quest = (QuestInfo) quests.elementAt(questIndex);

            // A quest not yet in TaskRegistry goes to accept mode; a held one to hand-in mode,
            // with lootMode 0 when it can be completed and 2 (the not-complete message) otherwise.
            if (!TaskRegistry.hasRecord(quest.getId())) {
              questMode = 2;
              lootMode = 0;
              break;
            }
            questMode = 1;
            if (TaskRegistry.canComplete(quest.getId())) {
              lootMode = 0;
              break;
            }
            lootMode = 2;
          }
          break;
        case 1:
          if ((key == SOFT_LEFT_OFFSET) || (key == KEY_SELECT) || (key == KEY_DIGIT_5)) {
            switch (lootMode) {
            case 0:
              {
                QuestInfo quest = (QuestInfo) quests.elementAt(questIndex);
                // The first confirm pays out: kind 1 quests use up their required items through
                // useItem, then the experience and gold rewards are added and the reward view
                // (lootMode 1) shows.
                lootMode = 1;

                if (quest.getKind() == 1) {
                  Vector items = quest.getItems();

                  if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                      TradeItem m = (TradeItem) items.elementAt(i);
                      GameState.useItem(m.getTypeId(), m.getScale());
                    }
                  }
                }

                Requirements res = quest.getRequirements();

                // The task is completed and the game saved when the reward view closes, so the
                // quest stays on the list while its view is up.
                GameState.experience += res.getExpReward();
                GameState.gold += res.getGoldReward();
                break;
              }
            case 1:
              // No break follows: after completing and saving, case 1 falls into case 2's reset
              // back to play, which lootMode 2 uses directly.
              TaskRegistry.tryCompleteTask(((QuestInfo) quests.elementAt(questIndex)).getId());

              GameState.saveGame();
            case 2:
              lootMode = 0;
              questMode = 0;
              questIndex = 0;
              loadPhase = 3;
              GameState.npcId = 0;
              GameState.setCurrentKind((byte) 8);
              break;
            default:
              break;
            }
          }
          break;
        case 2:
          if ((key == KEY_DIGIT_2) || (key == KEY_UP_ARROW)) {
            this.scrollDirection = 1;
          } else if ((key == KEY_DIGIT_8) || (key == KEY_DOWN_ARROW)) {
            this.scrollDirection = 2;
          } else if ((key == SOFT_LEFT_OFFSET) || (key == KEY_SELECT) || (key == KEY_DIGIT_5)) {
            QuestInfo quest = (QuestInfo) quests.elementAt(questIndex);
            // Quests with isRepeatable() and items hand the items out first through the loot
            // dialog (lootMode 2, lastKind 0), and handleGameKey starts the task only after all of
            // them fit. Other quests start and are saved at once.
            if ((quest.isRepeatable()) && (quest.getItems() != null)) {
              for (int i = 0; i < quest.getItems().size(); i++) {
                TradeItem m = (TradeItem) quest.getItems().elementAt(i);
                Actor obj = GameState.createItem(m.getTypeId());
                obj.setQuality((byte) 1);
                obj.setCount(m.getScale());
                GameState.removedItems.addElement(obj);
              }

              lootMode = 2;
              GameState.lastKind = 0;
            } else {
              questIndex = 0;
              lootMode = 0;
              questMode = 0;
              this.listScroll = 0;
              this.scrollLimit = 0;

              TaskRegistry.startTask(quest.getId());

              GameState.saveGame();

              GameState.npcId = 0;
            }
            loadPhase = 3;
            GameState.setCurrentKind((byte) 8);
          } else if ((key == SOFT_RIGHT_OFFSET) && (lootMode == 0)) {
            lootMode = 0;
            questMode = 0;
            questIndex = 0;
            GameState.setCurrentKind((byte) 8);
          }
          break;
        default:
          break;
        }
        break;
      }
    default:
      break;
    }
  }

  /**
   * Each release stops quest text scrolling; in play the release goes to handleGameKey so a
   * released direction returns the hero to idle.
   */
  public void keyReleased(int key)
  {
    if (checkKeyC != GuardTable.entries[2]) {
      return;
    }
    this.scrollDirection = 0;
    switch (GameState.getCurrentKind()) {
    case 8:
      handleGameKey(key, false);
      break;
    default:
      break;
    }
  }

  /**
   * Moves helpPage by direction (0 forward, 1 back, any other value stays), wrapping within 1 to
   * max, then replaces helpLines with that page's lines for the current kind. Example: back from
   * page 1 with max 15 gives page 15.
   */
  private void scrollHelp(int max, byte direction)
  {
    if (checkKeyB != GuardTable.entries[1]) {
      return;
    }
    if (direction == 0) {
      this.helpPage += 1;
    }
    else if (direction == 1) {
      this.helpPage -= 1;
    }

    if (this.helpPage > max) {
      this.helpPage = 1;
    }
    else if (this.helpPage <= 0) {
      this.helpPage = max;
    }
    switch (GameState.getCurrentKind()) {
    case 2:
      switch (this.helpPage)
      {
      case 1:
        this.helpLines = new String[3];
        this.helpLines[0] = "      -- 游戏描述 -- ";
        this.helpLines[1] = "         游戏描述了";
        this.helpLines[2] = "武当弟子为查名";
        break;
      case 2:
        this.helpLines = new String[3];
        this.helpLines[0] = "      -- 游戏描述 -- ";
        this.helpLines[1] = "铁木村遭妖怪袭";
        this.helpLines[2] = "击的真相，牵出";
        break;
      case 3:
        this.helpLines = new String[3];
        this.helpLines[0] = "      -- 游戏描述 -- ";
        this.helpLines[1] = "鬼界欲除掉中原";
        this.helpLines[2] = "各大门派的阴谋，";
        break;
      case 4:
        this.helpLines = new String[3];
        this.helpLines[0] = "      -- 游戏描述 -- ";
        this.helpLines[1] = "而开始斩妖除魔";
        this.helpLines[2] = "的冒险历程。";
        break;
      case 5:
        this.helpLines = new String[3];
        this.helpLines[0] = "      -- 游戏规则 -- ";
        this.helpLines[1] = "         本游戏为动";
        this.helpLines[2] = "作角色扮演游戏";
        break;
      case 6:
        this.helpLines = new String[3];
        this.helpLines[0] = "      -- 游戏规则 -- ";
        this.helpLines[1] = "，玩家须按照游";
        this.helpLines[2] = "戏剧情提示，完";
        break;
      case 7:
        this.helpLines = new String[3];
        this.helpLines[0] = "      -- 游戏规则 -- ";
        this.helpLines[1] = "成相应的任务，";
        this.helpLines[2] = "以及获得相应的";
        break;
      case 8:
        this.helpLines = new String[3];
        this.helpLines[0] = "      -- 游戏规则 -- ";
        this.helpLines[1] = "物品才能继续推";
        this.helpLines[2] = "进游戏的发展，";
        break;
      case 9:
        this.helpLines = new String[3];
        this.helpLines[0] = "      -- 游戏规则 -- ";
        this.helpLines[1] = "当玩家在游戏中";
        this.helpLines[2] = "死亡，则游戏结";
        break;
      case 10:
        this.helpLines = new String[2];
        this.helpLines[0] = "      -- 游戏规则 -- ";
        this.helpLines[1] = "束。";
        break;
      case 11:
        this.helpLines = new String[3];
        this.helpLines[0] = "      -- 操作说明 -- ";
        this.helpLines[1] = "2，8，4，6键：";
        this.helpLines[2] = "上 下 左 右";
        break;
      case 12:
        this.helpLines = new String[3];
        this.helpLines[0] = "      -- 操作说明 -- ";
        this.helpLines[1] = "5键：确定/攻击";
        this.helpLines[2] = "9键：技能攻击";
        break;
      case 13:
        this.helpLines = new String[3];
        this.helpLines[0] = "      -- 操作说明 -- ";
        this.helpLines[1] = "0键：使用生命瓶";
        this.helpLines[2] = "#键：使用真气瓶";
        break;
      case 14:
        this.helpLines = new String[3];
        this.helpLines[0] = "      -- 操作说明 -- ";
        this.helpLines[1] = "右软键：";
        this.helpLines[2] = "属性菜单";
        break;
      case 15:
        this.helpLines = new String[3];
        this.helpLines[0] = "      -- 操作说明 -- ";
        this.helpLines[1] = "游戏中，左软键";
        this.helpLines[2] = "暂停";
        break;
      default:
        break;
      }
      break;
    case 3:
      switch (this.helpPage)
      {
      case 1:
        this.helpLines = new String[3];
        this.helpLines[0] = "示例游戏软件开";
        this.helpLines[1] = "发工作室";
        this.helpLines[2] = "客服电话：";
        break;
      case 2:
        this.helpLines = new String[3];
        this.helpLines[0] = "000-00000000";
        this.helpLines[1] = "邮箱：";
        this.helpLines[2] = "service@studio";
        break;
      case 3:
        this.helpLines = new String[3];
        this.helpLines[0] = ".example";
        this.helpLines[1] = "网址：";
        this.helpLines[2] = "www.studio.example";
        break;
      case 4:
        this.helpLines = new String[1];
        this.helpLines[0] = "游戏版本：V1.0";
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Runs on a loader thread: reads the current stage's grid from the file in GameState.mapFiles
   * into TileMap, storing the result in loadingDone for drawGame's phase 1 to poll, and resets
   * requestedAction to idle.
   */
  private void loadMapData()
  {
    if (checkKeyG != GuardTable.entries[6]) {
      return;
    }
    this.loadingDone = false;

    this.loadingDone = TileMap.loadGrid(new DataInputStream(getClass().getResourceAsStream(GameState.mapFiles[GameState.currentStage])));

    requestedAction = 4;
  }

  /**
   * Runs on a loader thread: reads four configuration files into TileMap in order, counting each
   * in loadedCount for the progress bar. On an IOException the count stops short of loadTotal, so
   * drawLoading does not mark loading done.
   */
  private void loadDataFiles() {
    if (checkKeyC != GuardTable.entries[2]) {
      return;
    }
    try
    {
      TileMap.loadCellDefs(new DataInputStream(getClass().getResourceAsStream("/data/gameiteam.xconf")));
      this.loadedCount += 1;

      TileMap.loadImages(new DataInputStream(getClass().getResourceAsStream("/data/gameimg.xconf")));
      this.loadedCount += 1;

      TileMap.loadObjects(new DataInputStream(getClass().getResourceAsStream("/data/gamefixity.xconf")));
      this.loadedCount += 1;

      TileMap.loadHumans(new DataInputStream(getClass().getResourceAsStream("/data/gamehuman.xconf")));
      this.loadedCount += 1;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  private void centerCamera() {
    if (checkKeyG != GuardTable.entries[6]) {
      return;
    }
    // The hero's position keeps the column in y and the row in x, so column times tile width plus
    // the in-tile pixel offset gives its pixel x.
    int targetX = GameState.getHero().getPosition().y * Cell.getTileWidth() + GameState.getHero().getPixelX();

    int targetY = GameState.getHero().getPosition().x * Cell.getTileHeight() + GameState.getHero().getPixelY();

    // Example: hero in column 20 (position.y) with 8 px tiles and no offset gives targetX 160 and
    // cameraX -(160 - 64) = -96.
    cameraX = -(targetX - screenWidth / 2);
    cameraY = -(targetY - screenHeight / 2);

    // Clamp so the map's edges stay at or beyond the screen's: at most 0 and at least minus (map
    // size - screen size). Example: a 320 px wide map gives minX -192.
    if (cameraX > 0) {
      cameraX = 0;
    }
    if (cameraY > 0) {
      cameraY = 0;
    }

    int minX = -(TileMap.getGrid().getColumns() * Cell.getTileWidth() - screenWidth);
    int minY = -(TileMap.getGrid().getRows() * Cell.getTileHeight() - screenHeight);

    if (cameraX < minX) {
      cameraX = minX;
    }
    if (cameraY < minY) {
      cameraY = minY;
    }
    updateViewport();
  }

  /**
   * Key handling for the play screen (kind 8), for presses and releases alike, dispatched on
   * loadPhase.
   */
  private void handleGameKey(int key, boolean pressed) {
    if (checkKeyA != GuardTable.entries[0]) {
      return;
    }
    switch (loadPhase) {
    case 2:
      if (((key == SOFT_RIGHT_OFFSET) || (key == KEY_SELECT) || (key == KEY_DIGIT_5)) && (pressed)) {
        loadPhase = 3;
        GameState.npcId = 0;
      }
      break;
    case 3:
      // While a loot dialog is up (lastKind not -1) only presses count and no movement is set;
      // every press here ends with a save.
      if (GameState.lastKind != -1)
      {
        if (!pressed) {
          return;
        }
        switch (lootMode) {
        case 0:
          if (key == SOFT_LEFT_OFFSET) {
            // Takes items one by one while the bag holds fewer than 20; i-- keeps the index on the
            // element that shifted into the removed slot. Leftovers switch to the bag-full list
            // (lootMode 1); otherwise the dialog closes.
            for (int i = 0; i < GameState.removedItems.size(); i++) {
              Actor item = (Actor) GameState.removedItems.elementAt(i);
              if (GameState.bagList.size() < 20) {
                GameState.applyItem(item);
                GameState.removedItems.removeElementAt(i);
                i--;
              }
            }

            if (!GameState.removedItems.isEmpty()) {
              lootMode = 1;
            } else {
              GameState.lastKind = -1;
            }
          }
          break;
        case 1:
          if ((key == SOFT_LEFT_OFFSET) || (key == KEY_DIGIT_5) || (key == KEY_SELECT))
          {
            GameState.removedItems.removeAllElements();
            lootMode = 0;
            GameState.lastKind = -1;
          }
          break;
        case 2:
          // Quest items: the quest starts and is saved only when every item fit; otherwise
          // lootMode 3 shows the refusal, and the items that fit stay in the bag while the rest
          // are dropped.
          if (key == SOFT_LEFT_OFFSET) {
            for (int i = 0; i < GameState.removedItems.size(); i++) {
              Actor item = (Actor) GameState.removedItems.elementAt(i);
              if (GameState.bagList.size() < 20) {
                GameState.applyItem(item);
                GameState.removedItems.removeElementAt(i);
                i--;
              }
            }

            if (!GameState.removedItems.isEmpty()) {
              lootMode = 3;
            } else {
              TaskRegistry.startTask(((QuestInfo) TaskFilter.findAllRecords(GameState.npcId).elementAt(questIndex)).getId());

              GameState.saveGame();

              questIndex = 0;
              lootMode = 0;
              questMode = 0;
              this.listScroll = 0;
              this.scrollLimit = 0;

              GameState.lastKind = -1;
              GameState.npcId = 0;
            }
          }
          break;
        case 3:
          if ((key == SOFT_LEFT_OFFSET) || (key == KEY_DIGIT_5) || (key == KEY_SELECT))
          {
            GameState.removedItems.removeAllElements();
            lootMode = 0;
            questIndex = 0;
            questMode = 0;
            this.listScroll = 0;
            this.scrollLimit = 0;

            GameState.lastKind = -1;
            GameState.npcId = 0;
          }
          break;
        default:
          break;
        }

        GameState.saveGame();
        return;
      }
      // Direction keys set requestedAction on press and set it back to idle (4) on release; attack
      // and skill are set only on press, and this method does not set them back.
      if ((key == KEY_DIGIT_2) || (key == KEY_UP_ARROW)) {
        if (gameData != null) {
          if (pressed) {
            requestedAction = ACTION_UP;
          } else {
            requestedAction = 4;
          }
        }
      } else if ((key == KEY_DIGIT_4) || (key == KEY_LEFT_ARROW)) {
        if (pressed) {
          requestedAction = ACTION_LEFT;
        } else {
          requestedAction = 4;
        }
      } else if ((key == KEY_DIGIT_6) || (key == KEY_RIGHT_ARROW)) {
        if (pressed) {
          requestedAction = ACTION_RIGHT;
        } else {
          requestedAction = 4;
        }
      } else if ((key == KEY_DIGIT_8) || (key == KEY_DOWN_ARROW)) {
        if (pressed) {
          requestedAction = ACTION_DOWN;
        } else {
          requestedAction = 4;
        }
      } else if ((key == KEY_DIGIT_5) || (key == KEY_SELECT)) {
        if (pressed) {
          requestedAction = 5;
        }
      } else if (key == KEY_DIGIT_9) {
        // The skill is cast only while TileMap.focusObject is null.
        if (pressed && TileMap.focusObject == null) {
          requestedAction = ACTION_SKILL_4;
        }
      } else if (key == KEY_DIGIT_0) {
        // The 0 key drinks a life bottle when life is below maximum: plus 30% of maximum life,
        // capped at the maximum. Example: 50 of 120 life gives 50 + 36 = 86.
        if (pressed && GameState.getHero().getHp() < GameState.getHero().getMaxHp()) {
          if (GameState.potionCount > 0) {
            GameState.potionCount--;
            int hp = GameState.getHero().getHp() + GameState.getHero().getMaxHp() * 30 / 100;
            if (hp > GameState.getHero().getMaxHp()) {
              hp = GameState.getHero().getMaxHp();
            }
            GameState.getHero().setHp(hp);
          }
        }
      } else if (key == KEY_HASH) {
        // The # key does the same for qi with a qi bottle from foodCount.
        if (pressed && GameState.getHero().getMagic() < GameState.getHero().getMaxMagic()) {
          if (GameState.foodCount > 0) {
            GameState.foodCount--;
            int mp = GameState.getHero().getMagic() + GameState.getHero().getMaxMagic() * 30 / 100;
            if (mp > GameState.getHero().getMaxMagic()) {
              mp = GameState.getHero().getMaxMagic();
            }
            GameState.getHero().setMagic(mp);
          }
        }
      } else if ((key == SOFT_RIGHT_OFFSET) && pressed) {
        // With no message up the right soft key opens the status menu (kind 12) with its state
        // reset; with a message up it only dismisses the message.
        switch (GameState.currentFlag) {
        case -1:
          backgroundDrawn = false;
          this.menuIndex = 0;
          this.itemViewOpen = false;
          this.actionMenuOpen = false;
          this.confirmOpen = false;
          this.selectedIndex = 0;
          GameState.playTime = 0L;
          GameState.setCurrentKind((byte) 12);
          break;
        default:
          GameState.currentFlag = -1;
          this.helpLines = null;
          GameState.playTime = 0L;
          break;
        }
      }
      break;
    case 4:
      if (!pressed) {
        return;
      }
      // Confirm on the death screen returns to the new / continue menu.
      if ((key == SOFT_LEFT_OFFSET) || (key == KEY_SELECT) || (key == KEY_DIGIT_5)) {
        this.scrollDone = false;
        this.screenState = 2;
        this.dialogOffset = 0;
        backgroundDrawn = false;
        GameState.setCurrentKind((byte) 1);
      }
      break;
    case 5:
      {
        if (!pressed) {
          return;
        }
        // The action list is rebuilt from npcId on every press, so the cursor indexes the same
        // array drawNpcActions shows.
        byte[] actions = TaskFilter.buildActionBytes(GameState.npcId);

        if (actions == null) {
          GameState.npcId = 0;
          loadPhase = 3;
          this.selectedIndex = 0;
          return;
        }
        if ((key == KEY_UP_ARROW) || (key == KEY_DIGIT_2)) {
          this.selectedIndex -= 1;
          if (this.selectedIndex < 0) {
            this.selectedIndex = actions.length - 1;
          }
        }
        else if ((key == KEY_DOWN_ARROW) || (key == KEY_DIGIT_8)) {
          this.selectedIndex += 1;
          if (this.selectedIndex > actions.length - 1) {
            this.selectedIndex = 0;
          }
        } else if ((key == KEY_SELECT) || (key == KEY_DIGIT_5)) {
          // Action codes are 0 dialogue (phase 2), 1 the quest menu, 2 the shop stocked by
          // GameState.spawnItems, 3 the shop listing the bag contents, and 5 close. The shop's
          // display list shopItems is filled here and emptied when the shop is left.
          switch (actions[this.selectedIndex]) {
          case 0:
            loadPhase = 2;
            if (scrollStartY != 0) {
              scrollStartY = 0;
            }
            this.selectedIndex = 0;
            break;
          case 1:
            if (scrollStartY != 0) {
              scrollStartY = 0;
            }
            backgroundDrawn = false;
            GameState.setCurrentKind((byte) 14);
            break;
          case 2:
            GameState.spawnItems();
            for (int i = 0; i < GameState.itemSlots.size(); i++) {
              this.shopItems.addElement(GameState.itemSlots.elementAt(i));
            }
            backgroundDrawn = false;
            GameState.setCurrentKind((byte) 13);
            GameState.npcId = 0;
            break;
          case 3:
            for (int i = 0; i < GameState.bagList.size(); i++) {
              this.shopItems.addElement(GameState.bagList.elementAt(i));
            }
            backgroundDrawn = false;
            GameState.setCurrentKind((byte) 13);
            GameState.npcId = 0;
            break;
          case 5:
            GameState.npcId = 0;
            loadPhase = 3;
            this.selectedIndex = 0;
            break;
          default:
            break;
          }
        }
        break;
      }
    default:
      break;
    }
  }

  /**
   * Called by the platform for each repaint: records frameTime for this frame and renders,
   * printing any exception so a failing frame does not propagate out of paint.
   */
  protected final void paint(Graphics g)
  {
    if (checkKeyG != GuardTable.entries[6]) {
      return;
    }
    this.frameTime = System.currentTimeMillis();
    try
    {
      render(g);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Opens the pause menu, with its background rebuilt, only on the story (7), play (8) or intro
   * (10) screens; menus are left as they are.
   */
  public void pauseIfNeeded()
  {
    if (checkKeyH != GuardTable.entries[7]) {
      return;
    }
    if ((GameState.getCurrentKind() == 7) || (GameState.getCurrentKind() == 8) || (GameState.getCurrentKind() == 10))
    {
      backgroundDrawn = false;
      this.pauseOpen = true;
    }
  }

  /**
   * Sets loadPhase to 0 so the next drawGame frame starts loading the current stage's map, with
   * the camera at the origin and the background to be redrawn.
   */
  public static void resetView()
  {
    if (checkKeyH != GuardTable.entries[7]) {
      return;
    }
    cameraY = 0;
    cameraX = 0;
    backgroundDrawn = false;
    loadPhase = 0;
  }

  /**
   * Clears everything for a fresh run: camera, background, play phase, intro step, GameState, and
   * the scrolling, typing and wipe helpers.
   */
  private void resetGame() {
    if (checkKeyC != GuardTable.entries[2]) {
      return;
    }
    cameraY = 0;
    cameraX = 0;
    backgroundDrawn = false;
    loadPhase = 0;
    this.introStep = 0;
    GameState.resetGame();
    ScrollingText.resetScroll();
    TypedText.resetTyping();
    ScreenWipe.reset();
  }

  /**
   * Applies requestedAction to the hero: walkHero receives 0, 2, 4 or 6 for right, up, left or
   * down, 4 resets and 5 attacks. Then the camera is clamped to the backBuffer's size. In the play loop
   * centerCamera runs after this and sets the camera again.
   */
  private void updateCamera()
  {
    if (checkKeyH != GuardTable.entries[7]) {
      return;
    }
    switch (requestedAction) {
    case ACTION_RIGHT:
      if (gameData != null) {
        GameState.walkHero(Human.FACE_RIGHT);
      }
      break;
    case ACTION_UP:
      GameState.walkHero(Human.FACE_UP);
      break;
    case ACTION_LEFT:
      GameState.walkHero(Human.FACE_LEFT);
      break;
    case ACTION_DOWN:
      GameState.walkHero(Human.FACE_DOWN);
      break;
    case 4:
      GameState.idleHero();
      break;
    case 5:
      GameState.heroAttack();
      break;
    case 6:
      GameState.castHeroSkill("lieyan");
      break;
    case ACTION_SKILL_2:
      GameState.castHeroSkill("xuanwu");
      break;
    case 8:
      GameState.castHeroSkill("taiyi");
      break;
    case ACTION_SKILL_4:
      GameState.castHeroSkill("wushang");
      break;
    default:
      break;
    }

    if (this.backBuffer == null) {
      return;
    }

    // Worked numbers with the 128 x 160 buffer: cameraY stays between -(160 - 128) = -32 and 0,
    // and cameraX between 0 and 0 since both widths are 128.
    int minY = this.backBuffer.getHeight() - screenHeight;
    if (cameraY > 0) {
      cameraY = 0;
    } else if (cameraY < -minY) {
      cameraY = -minY;
    }
    int minX = this.backBuffer.getWidth() - screenWidth;
    if (cameraX > 0) {
      cameraX = 0;
    } else if (cameraX < -minX) {
      cameraX = -minX;
    }
  }

  /**
   * Applies the held scroll direction once per frame: 1 moves the text down 5 px, no further than
   * 0; 2 moves it up 5 px, no further than scrollLimit.
   */
  private void scrollList() {
    if (checkKeyG != GuardTable.entries[6]) {
      return;
    }
    switch (this.scrollDirection) {
    case 1:
      this.listScroll += 5;
      if (this.listScroll > 0) {
        this.listScroll = 0;
      }
      break;
    case 2:
      this.listScroll -= 5;
      if (this.listScroll < this.scrollLimit) {
        this.listScroll = this.scrollLimit;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Stores the MIDlet, which the exit key and startTimer's re-show need, and the repaint interval;
   * call it before the first startTimer, which schedules with the interval set at that moment.
   */
  public final void init(GameMidlet midlet, int timerPeriod) {
    if (checkKeyE != GuardTable.entries[4]) {
      return;
    }
    this.midlet = midlet;
    this.timerPeriod = timerPeriod;
  }

  /**
   * Dispatches drawing on GameState.getCurrentKind(): -1 splash, 1 title menus, 2 help, 3 about, 4
   * exit confirm, 5 and 6 loading, 7 story, 8 play, 9 game failed, 10 intro, 11 save warning, 12
   * status menu, 13 shop, 14 NPC quest menu.
   */
  public void render(Graphics gc) {
    if (checkKeyC != GuardTable.entries[2]) {
      return;
    }
    gc.setFont(fontMain);

    if (this.pauseOpen) {
      drawPauseMenu(gc);
      return;
    }

    switch (GameState.getCurrentKind()) {
    case -1:
      drawSplash(gc);
      break;
    case 1:
      drawMainMenu(gc);
      break;
    case 2:
      drawHelpPage(gc, "=== 帮助 ===", 15);
      drawYesNo(gc, true, true);
      break;
    case 3:
      drawHelpPage(gc, "=== 关于 ===", 4);
      drawYesNo(gc, true, true);
      break;
    case 4:
      drawExitConfirm(gc);
      break;
    case 5:
      // Kind 5 starts the data loader thread unless resources are already loaded and moves to kind
      // 6 the same frame, so the thread starts once per entry.
      drawLoading(gc);
      if (!this.resourcesReady)
      {
        new Thread(new GameTask(GameTask.TASK_LOAD_DATA)).start();
      }
      GameState.setCurrentKind((byte) 6);
      break;
    case 6:
      // Kind 6 waits for resourcesReady, then goes to the story for a new game or loads the save
      // and goes to play.
      drawLoading(gc);
      if (this.resourcesReady) {
        if (this.saveChosen) {
          GameState.setCurrentKind((byte) 7);
          break;
        }
        GameState.loadGame();
        GameState.setCurrentKind((byte) 8);
      }
      break;
    case 7:
      drawStory(gc);
      break;
    case 8:
      drawGame(gc);
      break;
    case 9:
      // The failure box is drawn over the map at its last camera position.
      centerCamera();
      drawMap(gc, (byte) 0, false);
      gc.setFont(this.fontLarge);
      drawPanel(gc, (screenWidth - 90) / 2, (screenHeight - 50) / 2, 90, 50, false);
      drawOutlinedText(gc, "游戏失败", centerTextX(this.fontLarge, "游戏失败"), (screenHeight - 50) / 2 + 17, 16709341, 4733723);
      break;
    case 10:
      drawIntro(gc);
      break;
    case 11:
      drawSaveWarning(gc);
      break;
    case 12:
      drawStatusMenu(gc);
      break;
    case 13:
      drawShop(gc);
      break;
    case 14:
      drawQuestMenu(gc);
      break;
    default:
      break;
    }
  }

  /**
   * Queues a repaint and blocks until it is painted, so the timer thread finishes each frame
   * before its next tick runs.
   */
  private final void requestRepaint() {
    if (checkKeyA != GuardTable.entries[0]) {
      return;
    }
    super.repaint();
    super.serviceRepaints();
  }

  /**
   * The first call starts the repaint timer at timerPeriod ms. Later calls put this canvas back on
   * the display after hideNotify, or, when allowAction is true, close the pause menu; the pause
   * menu's resume row uses the last case.
   */
  protected void startTimer(boolean allowAction) {
    if (checkKeyA != GuardTable.entries[0]) {
      return;
    }
    if (!this.timerStarted)
    {
      new Timer().schedule(new RepaintTask(this), 0L, this.timerPeriod);
      this.timerStarted = true;
    } else if (this.pendingRepaint) {
      Display.getDisplay(this.midlet).setCurrent(this);
      this.pendingRepaint = false;
    } else if (this.pauseOpen && allowAction) {
      this.pauseOpen = false;
    }
  }

  /**
   * X that centres text on the screen. Example: a 48 px string gives 64 - 24 = 40.
   */
  public static final int centerTextX(Font font, String text)
  {
    if (checkKeyC != GuardTable.entries[2]) {
      return 0;
    }
    return screenWidth / 2 - font.substringWidth(text, 0, text.length()) / 2;
  }

  public static final int textWidth(Font font, String text) {
    if (checkKeyB != GuardTable.entries[1]) {
      return 0;
    }
    return font.substringWidth(text, 0, text.length());
  }

  /**
   * Converts the camera offset to the tile range to draw, starting two tiles before the first
   * visible one and clamped to the grid. Example: cameraX -96 with 8 px tiles gives columns 96 / 8
   * - 2 = 10 up to 10 + 128 / 8 + 2 = 28.
   */
  private void updateViewport()
  {
    if (checkKeyF != GuardTable.entries[5]) {
      return;
    }
    this.viewMinY = Math.abs(cameraY) / Cell.getTileHeight() - 2;

    this.viewMaxY = this.viewMinY + screenHeight / Cell.getTileHeight() + 2;

    this.viewMinX = Math.abs(cameraX) / Cell.getTileWidth() - 2;

    this.viewMaxX = this.viewMinX + screenWidth / Cell.getTileWidth() + 2;

    if (this.viewMinY < 0) {
      this.viewMinY = 0;
    }
    if (this.viewMaxY > TileMap.getGrid().getRows()) {
      this.viewMaxY = TileMap.getGrid().getRows();
    }
    if (this.viewMinX < 0) {
      this.viewMinX = 0;
    }
    if (this.viewMaxX > TileMap.getGrid().getColumns()) {
      this.viewMaxX = TileMap.getGrid().getColumns();
    }
  }

  /**
   * Runnable for the loader threads: TASK_LOAD_MAP runs loadMapData and TASK_LOAD_DATA runs
   * loadDataFiles; any other kind does nothing. As an inner class it calls the enclosing screen's
   * methods directly.
   */
  class GameTask implements Runnable
  {
    public static final byte TASK_LOAD_MAP = 1;
    public static final byte TASK_RESERVED_4 = 4;
    public static final byte TASK_RESERVED_3 = 3;
    public static final byte TASK_LOAD_DATA = 2;
    private byte kind;

    public GameTask(byte kind)
    {
      this.kind = kind;
    }

    public void run()
    {
      if (this.kind == TASK_LOAD_MAP) {
        if (checkKeyH != GuardTable.entries[7]) {
          return;
        }
        GameScreen.this.loadMapData();
      } else if (this.kind == TASK_LOAD_DATA) {
        if (checkKeyH != GuardTable.entries[7]) {
          return;
        }
        GameScreen.this.loadDataFiles();
      }
    }
  }

  /**
   * TimerTask scheduled by startTimer; each tick asks the screen to repaint and waits for the
   * paint.
   */
  private static class RepaintTask extends TimerTask
  {
    private final GameScreen screen;

    private RepaintTask(GameScreen screen)
    {
      this.screen = screen;
    }

    public void run()
    {
      if (checkKeyD != GuardTable.entries[3]) {
        return;
      }
      this.screen.requestRepaint();
    }
  }
}
