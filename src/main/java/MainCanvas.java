/*
 * Runs a frame-driven screen state machine for a 240x320 scrolling shooter. A worker thread
 * repaints about every 100 ms. Each paint latches the keys gathered by the key callbacks, then
 * dispatches on the static screen number to one update-and-draw method, so a transition set during
 * a frame takes effect on the next one. Level loading is spread over frames by loadStep, and the
 * loaded actor array is regrouped into contiguous index ranges that drive per-frame culling,
 * layered drawing and hit tests. Almost all state is static and shared with Projectile, Bullet,
 * Sprite2, MapView and MusicPlayer, and progress persists through a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as both the Canvas and the Runnable of its own frame thread. The constructor starts that
 * thread, so constructing the object is enough to begin the game loop.
 */
final class MainCanvas extends FullCanvas
  implements Runnable  {
  private static GameDoMidlet midlet;
  private static Graphics graphics;
  /**
   * The frame loop in run continues while this is true. The quit and more-games paths clear it,
   * which leads to destroyApp.
   */
  private static boolean running = false;
  static boolean soundEnabled = true;
  static boolean musicEnabled = true;
  /**
   * Current state id, dispatched in runState. A value with no case there shows only the black fill
   * that paint draws first.
   */
  static int screen;
  public static int scene = 0;
  private int frameCount = 0;
  static int introStep = 0;
  /**
   * Bit flags of keys currently down, built in pollKeys from the press and release flags.
   */
  private static int heldKeys;
  /**
   * Flags of keys newly pressed since the previous frame. isKeyPressed and anyKeyPressed test this
   * value.
   */
  private static int pressedKeys;
  /**
   * Collects flags from keyPressed and keyReleased between frames. pollKeys consumes them and
   * zeroes them once per paint.
   */
  private static int newPressKeys;
  private static int newReleaseKeys;
  /**
   * Indices into actors. The first midGroupStart entries are an identity map set by
   * linkActorGroups; updateActors rewrites the range from updateStart to updateEnd each frame with
   * the actors that are visible or pending.
   */
  static int[] actorOrder;
  static Sprite2[] actors;
  /**
   * Group bounds in the sorted actors array: group one is [groupBase, frontGroupStart), the front
   * group is [frontGroupStart, midGroupStart), the active group is [midGroupStart, backGroupStart)
   * and the back group is [backGroupStart, backGroupEnd).
   */
  private static int groupBase;
  static int frontGroupStart;
  private static int midGroupStart;
  private static int backGroupStart;
  private static int backGroupEnd;
  static int updateStart;
  static int updateEnd;
  /**
   * Actors spawned by triggers, waiting to appear or still on screen. initLevelData sizes it to
   * activeGroupCount, and updateActors compacts it each frame.
   */
  private static int[] pendingIndices;
  private static int pendingCount;
  /**
   * Seven draw layers of up to 70 actor indices each, rebuilt every frame by updateActors and
   * drawn in layer order by drawWorld.
   */
  static int[][] layerLists;
  static int[] layerCounts;
  static int playerIndex;
  static Sprite2 player;
  static Sprite2 specialActor;
  /**
   * Both arrays are indexed by actor type id (0 to 32), the same ids used by the two resource-name
   * tables and levelEnemyTypes.
   */
  static Animation[] animations = new Animation[33];
  static Sprite[] sprites = new Sprite[33];
  static Sprite bulletSprite;
  static Sprite breakSprite;
  static Sprite menuSprite;
  static Sprite splashSprite;
  static Sprite uiSprite;
  static Sprite gplusSprite;
  static int cameraX;
  static int cameraY;
  /**
   * A value of -1 disables the white flash. drawWorld decrements it each frame and flashes on even
   * values.
   */
  static int flashTimer = -1;
  static int level = 0;
  static int enemyShotType = 54;
  /**
   * Per-level kill tallies shown on the stage-clear screen, where they are capped at 99 before
   * scoring.
   */
  static int smallUnits;
  static int mediumUnits;
  static int largeUnits;
  static int gems;
  /**
   * Animation resource names per type id. loadNextAsset uses these for types that
   * Sprite2.isSpriteType rejects.
   */
  public static final String[] spritePaths = {
    "0", "1", "2", "3", "4", "5", "6", "/alarm", "/bridge", "9", "/glory", "/tank_small", 
    "/barbette_small", "/tank_big", "/barbette_big", "/lit_plane", "/mid_plane", "/big_plane", 
    "/dragon_bone", "19", "20", "/cloud", "/cloud2", "/f14", "/depth_charge", "/SHIP", 
    "/SHIP2", "/flattop", "/big_missile", "/MUTILATOR", "/RULE", 
    "/dene", "/SHRINE" };
  /**
   * Which step of updateLevelLoading runs next. loadSubStep counts frames and scales the progress
   * bar.
   */
  private static int loadStep;
  private static int loadSubStep;
  /**
   * Type ids to load for each of the nine levels. Each row's length also sets the progress-bar
   * denominator in updateLevelLoading and the unload loop in unloadLevelAssets.
   */
  private static final int[][] levelEnemyTypes = { { 
    15, 12, 11, 16, 8 }, { 
    17, 16, 10, 15, 12, 11, 7, 23 }, { 
    28, 7, 15 }, { 
    27, 25, 28, 7, 15, 10, 26 }, { 
    25, 15, 26, 16, 24 }, { 
    15, 23, 25, 28, 29, 7 }, { 
    15, 12, 11, 18, 32 }, { 
    32, 15, 12, 11, 14, 13, 30, 16, 7, 28 }, { 
    7, 32, 29, 30, 7, 12, 11, 14, 13, 16, 18, 8, 28, 15, 10 } };
  static Random random = new Random();
  /**
   * Sprite resource names per type id. loadNextAsset appends ".bsprite" for types that
   * Sprite2.isSpriteType accepts.
   */
  private static final String[] spriteNames = { 
    "0", "1", "2", "3", "4", "5", "6", "/alarm", "/bridge", "9", "/GLORY", 
    "/TANK_SMALL", "/BARBETTE_SMALL", "/TANK_BIG", 
    "/BARBETTE_BIG", "/LIT_PLANE", "/MID_PLANE", "/BIG_PLANE", "/DRAGON_BONE", "19", 
    "20", "/cloud", "/cloud2", "/F14", "/DEPTH_CHARGE", "/SHIP", "/SHIP2", "/FLATTOP", 
    "/big_missile", "/MUTILATOR", "/RULE", "/dene", "/SHRINE" };
  private Image[] loadingImages = new Image[2];
  private static Animation keyIcon;
  private static Animation skillAnim;
  private static Animation skillEffect;
  private static Image skillHead;
  public static Sprite numberSprite;
  /**
   * Toggled by keyReleased when the full key sequence is entered on screen 16.
   */
  static boolean cheatEnabled;
  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private int cheatIndex = 0;
  /**
   * Holds the characters of the label as bytes so that keyReleased can compare them directly with
   * raw key codes.
   */
  private static final byte[] cheatCode = new byte["228846465".length()];
  long startTime = System.currentTimeMillis();

  static {
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    smallFont.charWidth('日');
    smallFont.getHeight();
    // Copies each character of the label into cheatCode, in order.
    String label = "228846465";
    for (int index = 0; index < label.length(); index++)
      cheatCode[index] = (byte)label.charAt(index);
    cheatEnabled = false;
  }

  /**
   * Time the current prompt began. updateKeyIcon waits 1500 ms from this value before accepting
   * keys.
   */
  long stateTime = System.currentTimeMillis();
  /**
   * Set when the logo animation in updateGplusScreen reports it has finished playing.
   */
  boolean introDone;
  private int splashFrame;
  private static boolean loadingDone = false;
  /**
   * Cursor into whichever item list updateMainMenu receives.
   */
  private static int menuIndex;
  /**
   * Maps a menu item id to its menuSprite frame. The two lists below hold item ids, and only
   * mainMenuItems contains id 1 (continue); runState picks mainMenuItems when hasSave is set.
   */
  static final int[] menuIconIds = { 
    27, 28, 29, 30, 31, 
    32, 33 };
  static final int[] mainMenuItems = { 
    0, 1, 2, 3, 4, 
    5, 6 };
  static final int[] subMenuItems = { 
    0, 2, 3, 4, 5, 
    6 };
  private static final String[] menuLabels = { 
    "开始游戏", "继续游戏", "更多游戏", "帮助", "关于", "退出游戏" };

  private static final int[] subMenuIcons = { 
    0, 3, 4, 5, 6 };

  private static final int[] loadingMenuIcons = { 
    0, 1, 3, 4, 5, 
    6 };

  /**
   * Shared scroll position for every scrolling text screen. Each frame subtracts 2, and the value
   * wraps to 252 once below 42 - 11 * 30 = -288.
   */
  public static int helpScroll = 20;

  static final String[] helpLines = { 
    "导航键的上下", "左右或数字键", "２,8,4,6,", 
    "1,3,7,9为", "人物的移动方向,", "0键是开启子弹", 
    "５键是蓄力攻击,", "＃键为切换武器,", 
    "*键为必杀,", "左软键为确定,", "右软键为取消." };

  public static int lineHeight = 30;
  private int selectedHero;
  private int blinkTimer;
  private int flashFrame;
  private int textScroll;
  /**
   * Y position of the hero preview. After a choice is confirmed it rises 3 px per frame.
   */
  public static int panelY;
  private boolean confirmed;
  long animTime = System.currentTimeMillis();
  static final String[] heroDescriptions = { 
    "通用型:弹路分散,移动速度适中.", 
    "重装型:注重强大的火力,移动速度较慢.", 
    "格斗型:近身碰撞攻击,移动速度较快." };

  static {
    String[] heroNames = { "人物-1", "人物-2", "人物-3" };
    Font.getDefaultFont().charWidth('国');
    Font.getDefaultFont().getHeight();
    int[] scoreSteps = { 1000000, 100000, 10000, 1000, 100, 10 };
    String[] resultLabels = { "当前关：", "小型单位：", "中型单位：", "大型单位：", "宝石：", "总分：" };
    int[] smallRect = { -5, -30, 5, -20 };
    int[] largeRect = { -8, -30, 8, 30 };
  }

  /**
   * Counts held frames during the ending text's pauses after every tenth character.
   */
  private int pauseFrames;
  /**
   * While true, updateLevelLoading draws the progress bar but performs no load step. showNotify
   * clears it.
   */
  private static boolean notified = false;
  private static boolean blinkOn;
  static Image cloudImage;
  long blinkStamp;
  /**
   * On level 0, gameplay shows the controls overlay until this is cleared by the confirm key.
   */
  private static boolean showIntroPanel = true;
  /**
   * Screen-shake offsets, each picked as -2 or 2 in drawWorld while shakeFrames counts down.
   */
  private static int shakeX;
  private static int shakeY;
  static int shakeFrames;
  private byte menuCursor;
  static int score = 0;
  /**
   * Score shown in the HUD. It rolls toward score a little each frame.
   */
  private static int displayScore;
  private static boolean blinkRed;
  public static int textWidth;
  public static int textHeight;
  /**
   * Frame counter for screen 18, reset by startDropAnimation.
   */
  private static int dropFrame;
  private static Image endImage;
  private static Image endTextImage;
  /**
   * Number of ending-story characters revealed, followed by extra frames for the image and the
   * curtain.
   */
  private int storyPos;
  /**
   * Progress of loadNextAsset through the level's type list, plus one extra step for the player
   * assets.
   */
  private int loadIndex;
  private static int actorTotal;
  private static int groupOneCount;
  private static int activeGroupCount;
  private static int backGroupCount;
  private static int frontGroupCount;
  private static int extraActorCount;
  /**
   * While set, gameplay runs only this actor's path instead of normal actor updates. It is cleared
   * when linkDone becomes true.
   */
  private static Sprite2 bossActor;
  /**
   * Per-level data entries. loadLevel reads only those referenced by a type-4, action-1 actor and
   * leaves the rest null.
   */
  static byte[][] sceneBlobs;
  static Sprite2 heroActor;
  static int[] actorSlots;
  /**
   * For each group, the indices into flyFrames of that group's frames, filled by loadFlyData.
   */
  private static byte[][] flyGroups;
  static byte[][] flyFrames;
  boolean paused;
  static boolean hasSave;

  /**
   * Enables full-screen mode, makes this canvas current and starts the frame thread.
   */
  MainCanvas(GameDoMidlet midlet1) {
    byte[] flags = { 0, 1, 1, 1, 1, 1, 1, 1 };

    pauseFrames = 0;
    blinkStamp = System.currentTimeMillis();
    menuCursor = 0;
    loadIndex = 0;
    paused = false;
    setFullScreenMode(true);
    midlet = midlet1;
    running = true;
    Display.getDisplay(midlet).setCurrent(this);
    new Thread(this).start();
    screen = 0;
  }

  protected final void paint(Graphics paintGraphics) {
    // Restores the small font on the Graphics kept from the previous paint before switching to the
    // new one.
    if (graphics != null) {
      graphics.setFont(smallFont);
    }
    graphics = paintGraphics;
    ImageDraw.setGraphics(graphics);
    fillScreen(0);
    // Keys must be latched before runState so that every isKeyPressed call in this frame sees the
    // same press set.
    pollKeys();
    runState();
    graphics.setClip(0, 0, 240, 240);
    graphics.setColor(0);
    graphics.fillRect(0, 320, 240, 4);
  }

  private void runState() {
    // While paused (set by hideNotify), no screen updates; only the resume prompt runs, until any
    // key is pressed.
    if (paused) {
      drawPressAnyKey(graphics);
      return;
    }

    if ((System.currentTimeMillis() - startTime > 1000L) && (paused)) {
      hideNotify();
      showNotify();

      return;
    }

    // Each case both draws and updates one screen. Screens 20 and 21, and any value not listed,
    // show only the black fill.
    switch (screen) {
    case 0:
      loadGplusScreen();
      break;
    case 1:
      updateKeyIcon();
      break;
    case 2:
      updateGplusScreen();
      break;
    case 3:
      updateSoundPrompt();
      break;
    case 4:
      updateLoadingToMenu();
      break;
    case 5:
      if (hasSave) {
        updateMainMenu(mainMenuItems);
      } else {
        updateMainMenu(subMenuItems);
      }
      break;
    case 8:
      updateLevelLoading();
      break;
    case 9:
      updateGameplay();
      break;
    case 11:
      updatePauseMenu();
      break;
    case 12:
      updateRetryPrompt();
      break;
    case 13:
      updateQuitRedirect();
      break;
    case 14:
      updateLoadingToResults();
      break;
    case 15:
      updateStageClear();
      break;
    case 16:
      updateHelpScroll();
      break;
    case 18:
      updateSkillReveal();
      break;
    case 19:
      updateEnding();
      break;
    case 20:
      break;
    case 21:
      break;
    case 22:
      updateLoadingToHeroSelect();
      break;
    case 23:
      updateHeroSelect();
      break;
    case 24:
      updateCredits();
      break;
    case 26:
      updateSoundOption();
      break;
    case 27:
      updateLoadingTransition();
      break;
    case 28:
      updateSplash();
      break;
    case 29:
      updateLevelBriefing();
      break;
    case 31:
      updateSoundOptionAlt();
      break;
    case 32:
      updateHelpScreen();
      break;
    case 33:
      updateReturnPrompt(graphics);
      break;
    case 35:
      drawClearScreen(graphics);
      break;
    case 36:
      drawClearConfirm(graphics);
      break;
    case 37:
      updateQuitConfirm();
      break;
    default:
      break;
    }
  }

  /**
   * Loads the logo sprite once, moves to screen 1 and initialises music for later track selection.
   */
  private void loadGplusScreen() {
    if (gplusSprite == null) {
      gplusSprite = loadSprite("/gplus.bsprite");
      gplusSprite.setBounds(0, 0, -1, -1);
      gplusSprite.reset();
    }

    screen = 1;
    MusicPlayer.init();
  }

  /**
   * Lazily loads keyIcon. drawCurtain draws from keyIcon, so this screen must run before any
   * screen that calls drawCurtain.
   */
  private void updateKeyIcon() {
    if (keyIcon == null) {
      keyIcon = new Animation("/key_icon");
    }

    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    gplusSprite.draw(graphics, 0, 0, 0, 0, 0, 0, false);

    // After 1.5 s the second logo frame appears and a key choice is accepted. Both choices lead to
    // screen 2, and only the first starts track 6.
    if (System.currentTimeMillis() - stateTime > 1500L) {
      gplusSprite.draw(graphics, 1, 0, 0, 0, 0, 0, false);

      if (isKeyPressed(132112)) {
        soundEnabled = true;
        screen = 2;
        stateTime = System.currentTimeMillis();

        MusicPlayer.selectTrack((byte)6);
        MusicPlayer.setPlaying(musicEnabled, 1);
      }

      if (isKeyPressed(262144)) {
        soundEnabled = false;
        screen = 2;
        stateTime = System.currentTimeMillis();
      }
    }
  }

  /**
   * Each sprite is loaded only if it is still null, so repeated calls cost nothing.
   */
  final void loadMenuSprites() {
    if (numberSprite == null) {
      numberSprite = loadSprite("/num_0.bsprite");
      numberSprite.setBounds(0, 0, -1, -1);
      numberSprite.reset();
    }

    if (menuSprite == null) {
      menuSprite = loadSprite("/menu.bsprite");
      menuSprite.setBounds(0, 0, -1, -1);
      menuSprite.reset();
    }
  }

  /**
   * Plays logo frame 2 until draw reports completion. On the frame after that it releases the
   * sprite and moves to the loading screen 27.
   */
  private void updateGplusScreen() {
    if (gplusSprite != null) {
      if (introDone) {
        screen = 27;
        gplusSprite = null;

        return;
      }
      introDone = gplusSprite.draw(graphics, 2, 0, 0, 0, 0, 0, false);
    }
  }

  /**
   * Either key leaves for the splash screen (28), setting soundEnabled from which key was used.
   */
  private void updateSoundPrompt() {
    if (isKeyPressed(131072)) {
      soundEnabled = true;
      screen = 28;
    } else if (isKeyPressed(262144)) {
      soundEnabled = false;
      screen = 28;
    }

    fillScreen(0);
    graphics.setColor(16777215);
    graphics.drawString("是否要开启声音", 120, 120, Graphics.HCENTER | Graphics.TOP);
    drawCurtain(1, 2);
  }

  /**
   * Two-frame pattern: the first frame only draws the loading text and sets loadingDone, so that
   * text is on screen before the blocking loads of the second frame. loadingDone is reset at the
   * end because screens 4, 14, 22 and 27 share it.
   */
  private void updateLoadingTransition() {
    drawLoading();
    if (!loadingDone) {
      loadingDone = true;

      return;
    }

    loadMenuSprites();
    loadMenuAssets();
    screen = 28;
    MusicPlayer.selectTrack((byte)0);
    MusicPlayer.setPlayingLoop((soundEnabled) && (musicEnabled));
    // Restarts the splash counter so the splash screen plays its 12-frame curtain.
    splashFrame = 0;
    loadingDone = false;
  }

  /**
   * For the first 12 frames it draws the splash with the uncovering curtain. After that, any key
   * loads the save and goes to the menu-loading screen 4.
   */
  private void updateSplash() {
    if (splashFrame < 12) {
      if (splashSprite == null) {
        splashSprite = loadSprite("/splash.bsprite");
        splashSprite.setBounds(0, 0, -1, -1);
        splashSprite.reset();
      } else {
        graphics.setColor(0);
      }
      graphics.fillRect(0, 300, 240, 30);
      splashSprite.draw(graphics, 0, 0, 0, 0, 0, 0);
      drawCurtainClose(graphics, splashFrame);
      splashFrame += 1;

      return;
    }if (anyKeyPressed()) {
      screen = 4;
      loadGame();
    }

    String label = "按任意键继续";

    splashSprite.draw(graphics, 0, 0, 0, 0, 0, 0);

    // (splashFrame & 3) >> 1 is 0 for two frames out of every four, so the prompt blinks. Frames
    // 12 and 13 show it, and frames 14 and 15 hide it.
    if ((splashFrame & 0x3) >> 1 == 0) {
      graphics.setColor(255, 0, 0);
      graphics.drawString(label, 120, 285, Graphics.HCENTER | Graphics.TOP);
    }
    splashFrame += 1;
  }

  /**
   * Uses the same two-frame loading pattern as updateLoadingTransition, then enters the main menu
   * (screen 5) with track 0.
   */
  private void updateLoadingToMenu() {
    drawLoading();
    if (!loadingDone) {
      loadingDone = true;

      return;
    }

    loadMenuAssets();
    screen = 5;
    MusicPlayer.selectTrack((byte)0);
    MusicPlayer.setPlayingLoop((soundEnabled) && (musicEnabled));
    loadingDone = false;
  }

  final void loadMenuAssets() {
    if (splashSprite == null) {
      splashSprite = loadSprite("/splash.bsprite");
      splashSprite.setBounds(0, 0, -1, -1);
      splashSprite.reset();
    }

    if (breakSprite == null) {
      breakSprite = loadSprite("/break.bsprite");
      breakSprite.setBounds(0, 0, -1, -1);
      breakSprite.reset();
    }

    if (menuSprite == null) {
      menuSprite = loadSprite("/menu.bsprite");
      menuSprite.setBounds(0, 0, -1, -1);
      menuSprite.reset();
    }
  }

  /**
   * The item list holds item ids, and the confirm switch acts on the id, so a list without id 1
   * keeps every other action the same.
   */
  private void updateMainMenu(int[] items) {
    // The logo sprite is no longer needed here. updateQuitConfirm reloads it when needed.
    gplusSprite = null;
    loadMenuAssets();
    splashSprite.draw(graphics, 0, 0, 0, 0, 0, 0);

    // While splashFrame is 12 or less, only the uncovering curtain runs and keys are ignored.
    if (splashFrame <= 12) {
      splashSprite.draw(graphics, 0, 0, 0, 0, 0, 0);
      drawCurtainClose(graphics, splashFrame);
      splashFrame += 1;
    } else {
      breakSprite.draw(graphics, 0, 120, 295, 0, 0, 0, true);
      menuSprite.draw(graphics, menuIconIds[items[menuIndex]], 120, 300, 0, 0, 0);

      // One key mask steps the cursor back and wraps it to the last item; the next mask steps
      // forward and wraps it to 0.
      if (isKeyPressed(516)) {
        menuIndex -= 1;

        if (menuIndex < 0) {
          menuIndex = (items.length - 1);
        }
      }

      if (isKeyPressed(2056)) {
        menuIndex += 1;

        if (menuIndex >= items.length) {
          menuIndex = 0;
        }
      }

      if (isKeyPressed(132112)) {
        switch (items[menuIndex])
        {
        // A new game prepares fly data and the projectile and bullet pools. With an existing save
        // it first asks to clear that save (screen 36); otherwise it clears progress and goes to
        // hero selection.
        case 0:
          loadFlyData();
          ImageDraw.collectGarbage();
          Projectile.initPools();
          Bullet.init();
          if (hasSave) {
            screen = 36;
            return;
          }

          screen = 22;
          resetProgress();
          break;
        case 1:
          // Continue goes straight to the briefing for the level restored by loadGame.
          screen = 29;
          loadFlyData();
          Projectile.initPools();
          Bullet.init();
          ImageDraw.collectGarbage();
          break;
        case 2:
          // Opens the web page, then clears running, which ends the frame loop and destroys the
          // MIDlet.
          openWebsite();
          running = false;
          break;
        case 3:
          screen = 26;
          break;
        case 4:
          screen = 16;
          break;
        case 5:
          screen = 24;
          break;
        case 6:
          screen = 37;
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * The confirm key toggles sound. Music plays only while both soundEnabled and musicEnabled are
   * true, and the back key returns to the main menu.
   */
  private void updateSoundOption() {
    menuSprite.draw(graphics, 0, 0, 0, 0, 0, 0);
    menuSprite.draw(graphics, 5, 120, 20, 0, 0, 0);

    if (soundEnabled) {
      menuSprite.draw(graphics, 12, 120, 160, 0, 0, 0);
      menuSprite.draw(graphics, 13, 140, 160, 0, 0, 0);
    } else {
      menuSprite.draw(graphics, 12, 120, 160, 0, 0, 0);
      menuSprite.draw(graphics, 14, 140, 160, 0, 0, 0);
    }

    if (isKeyPressed(132112)) {
      soundEnabled = !soundEnabled;
      MusicPlayer.setPlayingLoop(musicEnabled && soundEnabled);
    }

    if (isKeyPressed(262144)) {
      screen = 5;
    }
    drawCurtain(1, 3);
  }

  /**
   * Help text scrolls up 2 px per frame inside the clip from y 42 to 252. Once the first row's top
   * is below -288, the text restarts at y 252.
   */
  private void updateHelpScroll() {
    menuSprite.draw(graphics, 0, 0, 0, 0, 0, 0);
    menuSprite.draw(graphics, 6, 120, 20, 0, 0, 0);
    graphics.setFont(smallFont);
    graphics.setClip(0, 42, 240, 210);
    graphics.setColor(16777215);
    if (helpScroll < 42 - 11 * lineHeight)
      helpScroll = 252;
    helpScroll -= 2;
    for (int row = 0; row < 11; ++row) {
      int rowY = helpScroll + lineHeight * row;
      drawTitle(graphics, helpLines[row], 120, rowY, Graphics.HCENTER | Graphics.TOP);
    }

    graphics.setClip(0, 0, 240, 320);

    if (isKeyPressed(262144)) {
      screen = 5;
    }
    drawCurtain(0, 3);
  }

  /**
   * Shares helpScroll with the help screens, so entering one continues from wherever the last
   * scroll stopped.
   */
  private void updateCredits() {
    menuSprite.draw(graphics, 0, 0, 0, 0, 0, 0);
    menuSprite.draw(graphics, 7, 120, 20, 0, 0, 0);
    String[] lines = { "业务名称：", "X战队-滑板超人 ",
      "运营商：示例", "示例科技有限公司",
      " 客服电话：", "01234567", " 客服邮箱：cs@",
      "service.example", " 版本号：", "1.0.0", "" };
    graphics.setClip(0, 65, 240, 180);
    graphics.setColor(16777215);
    if (helpScroll < 42 - 11 * lineHeight)
      helpScroll = 252;
    helpScroll -= 2;
    for (int row = 0; row < 11; ++row) {
      int rowY = helpScroll + lineHeight * row;
      drawTitle(graphics, lines[row], 120, rowY, Graphics.HCENTER | Graphics.TOP);
    }

    graphics.setClip(0, 0, 240, 320);

    if (isKeyPressed(262144)) {
      screen = 5;
    }
    drawCurtain(0, 3);
  }

  /**
   * Resets the selection state. The three counters start at -1 so that their first increment in
   * updateHeroSelect gives 0.
   */
  private void updateLoadingToHeroSelect() {
    drawLoading();
    if (!loadingDone) {
      loadingDone = true;
      return;
    }
    selectedHero = 0;
    panelY = 115;
    confirmed = false;
    blinkTimer = -1;
    flashFrame = -1;
    textScroll = -1;

    MusicPlayer.selectTrack((byte)1);
    MusicPlayer.setPlayingLoop((soundEnabled) && (musicEnabled));
    screen = 23;
    loadingDone = false;
  }

  /**
   * The preview panel shows the chosen hero's shot pattern, two stat bars and a description. After
   * confirm, the screen flashes and then raises the panel before starting the level briefing.
   */
  private void updateHeroSelect() {
    scene = 23;
    // The player sprite for the selected hero is loaded on first entry and again after every
    // change of selection.
    if (sprites[9] == null)
      loadPlayerSprite();
    if (bulletSprite == null) {
      bulletSprite = loadSprite("/HERO_BULLET.bsprite");
      bulletSprite.setBounds(0, 0, -1, -1);
      bulletSprite.reset();
    }
    ++blinkTimer;
    ++textScroll;

    if (breakSprite != null) {
      breakSprite.draw(graphics, 9, 0, 0, 0, 0, 0);
      breakSprite.draw(graphics, 27 + selectedHero, 8, 38, 0, 0, 0);
    } else {
      breakSprite = loadSprite("/break.bsprite");
      breakSprite.setBounds(0, 0, -1, -1);
      breakSprite.reset();
    }

    // Clips projectile drawing to the preview box on the right of the panel.
    graphics.setClip(113, 35, 122, 129);

    // Heroes 0 and 1 spawn their preview shot pattern (7 or 17) every 400 ms at the panel. Hero 2
    // shows a single bullet frame instead.
    if (selectedHero != 2) {
      Projectile.drawProjectiles(graphics, false);
      Projectile.updateProjectiles();
      graphics.setClip(0, 0, 240, 320);
      if (System.currentTimeMillis() - animTime > 400L)
      {
        if (selectedHero == 0) {
          Projectile.spawnPattern(7, 175, panelY - 30);

          animTime = System.currentTimeMillis();
        } else if (selectedHero == 1) {
          Projectile.spawnPattern(17, 175, panelY - 30);

          animTime = System.currentTimeMillis();
        } else if (selectedHero == 2) {
          Projectile.spawnPattern(27, 175, panelY - 30);

          animTime = System.currentTimeMillis();
        }
      }
    } else {
      bulletSprite.draw(graphics, 3, 175, panelY - 5, 0, 0, 0, true);
    }

    sprites[9].draw(graphics, 0, 175, panelY - 0, 0, 0, 0, true);

    // Stat bars scale a 0..6 value to 58 px (3 gives 29 px) and the hero's speed out of 5 the same
    // way.
    graphics.setClip(40, 152, 58 * LookupTables.powerRatings[selectedHero] / 6, 6);
    breakSprite.draw(graphics, 26, 40, 152, 0, 0, 0);

    graphics.setClip(40, 171, 58 * LookupTables.moveSpeeds[selectedHero][0] / 5, 6);
    breakSprite.draw(graphics, 26, 40, 171, 0, 0, 0);

    int charWidth = Font.getDefaultFont().charWidth('日');

    // Wraps the description scroll counter once textScroll * 4 passes the text width plus 180 px.
    if (textScroll * 4 >= heroDescriptions[selectedHero].length() * charWidth + 180)
    {
      textScroll = 0;
    }

    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(16777215);

    drawWrappedText(heroDescriptions[selectedHero], heroDescriptions[selectedHero].length(), 15, 245, 20, 13);

    // flashFrame is -1 until confirm, and -1 % 2 is -1, so there is no flash. After confirm,
    // frames 0, 2 and 4 fill the screen white.
    if ((flashFrame % 2 == 0) && (flashFrame < 6)) {
      fillScreen(16777215);
    }
    // Before confirm, left and right cycle through heroes 0 to 2 with wraparound and reload the
    // player sprite so its bounds and palette match.
    if (!confirmed)
    {
      if (isKeyPressed(516)) {
        --selectedHero;
        if (selectedHero < 0) selectedHero = 2;
        textScroll = 0;
        loadPlayerSprite(); }
      if (isKeyPressed(2056))
      {
        ++selectedHero;
        if (selectedHero == 3) selectedHero = 0;

        textScroll = 0;
        loadPlayerSprite(); }
      if (isKeyPressed(132112))
      {
        confirmed = true;
        // Publishes the choice to Sprite2 for gameplay.
        Sprite2.hero = selectedHero; }
      if (isKeyPressed(262144))
      {
        bulletSprite = null;
        screen = 4; }
    }
    else {
      // After six flash frames the panel climbs 3 px per frame. From 115 it takes 16 frames to
      // reach 67, which is below 70, and it then moves to the briefing with a fresh score.
      ++flashFrame;
      if (flashFrame >= 6)
      {
        panelY -= 3;
        if (panelY < 70)
        {
          screen = 29;
          resetGameState();
        }
      }
    }
    drawCurtain(1, 3);
  }

  /**
   * Clears the score and the hero's upgrade state for a new run.
   */
  private void resetGameState()
  {
    score = 0;
    displayScore = 0;
    Sprite2.upgradeLevel = 0;
    Sprite2.extraCount = 0;
    Sprite2.hasSpecial = false;
  }

  /**
   * Draws the first length characters of text in rows of charsPerLine, lineStep px apart. There
   * are length / charsPerLine + 1 rows, and the last holds the remainder: length 27 at 13 per row
   * gives rows of 13, 13 and 1. Callers pass a growing prefix length to reveal text a character at
   * a time.
   */
  private void drawWrappedText(String text, int length, int x, int y, int lineStep, int charsPerLine)
  {
    int lineCount = length / charsPerLine + 1;
    int remainder = length % charsPerLine;

    if (length >= text.length())
    {
      for (int line = 0; line < lineCount; ++line) {
        if (line == lineCount - 1) {
          for (int ch = 0; ch < remainder; ++ch)
            graphics.drawSubstring(text, (lineCount - 1) * charsPerLine, remainder, x, y + line * lineStep, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
          graphics.drawSubstring(text, line * charsPerLine, charsPerLine, x, y + line * lineStep, Graphics.LEFT | Graphics.TOP);
        }
      }
    } else {
      for (int line = 0; line < lineCount; ++line) {
        if (line == lineCount - 1) {
          for (int ch = 0; ch < remainder; ++ch)
            graphics.drawSubstring(text, (lineCount - 1) * charsPerLine, remainder, x, y + (lineCount - 1) * lineStep, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
          graphics.drawSubstring(text, line * charsPerLine, charsPerLine, x, y + line * lineStep, Graphics.LEFT | Graphics.TOP);
        }
      }
    }
  }

  /**
   * Performs one load step per frame so the progress bar can be redrawn between steps. The bar
   * width is 100 * (loadSubStep + 1) / number of level types.
   */
  private void updateLevelLoading() {
    try {
      if (cloudImage == null) {
        cloudImage = Image.createImage("/cloud.png");
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    Sprite2.skillActive = false;
    fillScreen(0);
    for (int index = 0; index < loadingImages.length; ++index) {
      if (loadingImages[index] == null) {
        loadingImages[index] = ImageDraw.loadImage("loading_" + index);
      }
    }
    graphics.drawImage(loadingImages[0], 80, 160, Graphics.LEFT | Graphics.TOP);
    graphics.setClip(80, 160, 100 * (loadSubStep + 1) / levelEnemyTypes[level].length, 8);
    graphics.drawImage(loadingImages[1], 80, 160, Graphics.LEFT | Graphics.TOP);

    if (notified) {
      return;
    }
    switch (loadStep) {
    case 0:
      MapView.loadLevel(level);
      break;
    case 1:
      MapView.loadMapImage(level);
      break;
    case 2:
      // Step 2 repeats (the decrement cancels the increment below) until loadNextAsset reports
      // done. With n enemy types this takes n + 2 frames.
      if (!loadNextAsset()) loadStep -= 1; break;
    case 3:
      // The order matters. loadLevel builds actors and group counts, linkActorGroups uses those
      // counts to reorder them, stretchTerrain needs the group-one actors and the map tiles, and
      // initLevelData needs the player and heroActor.
      loadLevel(level);
      break;
    case 4:
      linkActorGroups();
      break;
    case 5:
      stretchTerrain();
      break;
    case 6:
      initLevelData();
      // 24 HP matches the full 12-pip HUD bar (two HP per pip).
      player.hp = 24;
      Sprite2.charge = 30;
      break;
    case 7:
      // Loading images are released before gameplay. loadStep and loadSubStep become -1 so the
      // increments below leave both at 0 for the next level load.
      for (int index = 0; index < loadingImages.length; ++index)
        loadingImages[index] = null;
      ImageDraw.collectGarbage();
      skillHead = ImageDraw.loadImage("skill_head");

      screen = 9;
      introStep = 0;
      loadStep = -1;
      loadSubStep = -1;
      MusicPlayer.selectTrack(MusicPlayer.levelTracks[level]);
      MusicPlayer.setPlayingLoop((soundEnabled) && (musicEnabled));
      Bullet.fireLocked = false;

      // Levels 6 and 7 switch enemy shots to effect type 53. All other levels keep the type they
      // already had.
      if ((level == 6) || (level == 7)) {
        enemyShotType = 53;
      }
      break;
    default:
      break;
    }

    ImageDraw.collectGarbage();
    loadStep += 1;
    loadSubStep += 1;
  }

  private void updateGameplay() {
    // While introStep is below 12, the frame only runs the curtain. With the player's screenY
    // above -15 the uncovering curtain plays; otherwise the covering curtain plays, and on its
    // twelfth frame the game switches to screen 14, which loads the results.
    if (introStep < 12) {
      updateActors();
      drawWorld(false);
      drawHud();

      if (player.screenY > -15) {
        drawCurtainClose(graphics, introStep);
        introStep += 1;

        return;
      }
      drawCurtainOpen(graphics, introStep);
      introStep += 1;

      if (introStep == 12) {
        screen = 14;
      }

      return;
    }

    // Opens the pause menu (screen 11), but the rest of this frame still runs.
    if (isKeyPressed(131072)) {
      menuCursor = 0;
      screen = 11;
    }

    updateActors();
    player.think();
    Projectile.updateProjectiles();
    Projectile.updateEffects();

    // Hit-tests each visible or pending actor. Types 7, 21, 22 and 23 take no hits, type 25 takes
    // only effect hits, and type 32 takes projectile hits only while not mirrorY.
    for (int index = updateStart; index < updateEnd; ++index) {
      Sprite2 actor;
      switch ((actor = actors[actorOrder[index]]).type)
      {
      case 7:
      case 21:
      case 22:
      case 23:
        break;
      case 25:
        Projectile.checkEffectHits(actor);
        break;
      case 32:
        if (!actor.mirrorY)
          Projectile.checkHits(actor);
        break;
      default:
        Projectile.checkHits(actor);
        break;
      }
    }
    Projectile.checkEffectHits(player);
    Bullet.update();
    Bullet.checkHits(player);
    drawWorld(true);

    // On level 0 the controls overlay replaces normal play. Projectiles, bullets and the player
    // still update, but actor updates and frameCount are skipped until confirm.
    if ((showIntroPanel) && (level == 0)) {
      drawHud();
      uiSprite.draw(graphics, 17, 25, 35, 0, 0, 0);
      graphics.setColor(0);
      graphics.fillRect(0, 290, 240, 320);
      graphics.setFont(smallFont);
      graphics.setClip(0, 65, 240, 180);
      graphics.setColor(16777215);

      if (helpScroll < 42 - 11 * lineHeight) {
        helpScroll = 252;
      }
      helpScroll -= 2;

      for (int row = 0; row < 11; ++row) {
        int rowY = helpScroll + lineHeight * row;
        drawTitle(graphics, helpLines[row], 120, rowY, Graphics.HCENTER | Graphics.TOP);
      }

      graphics.setClip(0, 0, 240, 320);

      if (blinkOn) {
        String label = "按确认键继续";
        graphics.setColor(16711680);
        graphics.drawString(label, 120, 295, Graphics.HCENTER | Graphics.TOP);
      }

      // Toggles the prompt every 600 ms by wall-clock time, independent of frame rate.
      if (System.currentTimeMillis() - blinkStamp > 600L) {
        blinkOn = !blinkOn;
        blinkStamp = System.currentTimeMillis();
      }

      if (isKeyPressed(132112)) {
        showIntroPanel = false;
      }

      return;
    }

    // Without a boss path, this updates the front group through the identity entries of
    // actorOrder, then the visible and pending actors. Group-one actors are never updated here.
    if (bossActor == null)
      for (int index = frontGroupStart; index < updateEnd; ++index)
        actors[actorOrder[index]].update();
    else {
      bossActor.runPath();

      if (bossActor.linkDone) {
        bossActor = null;
      }
      heroActor.followCamera();
    }

    frameCount += 1;

    drawHud();
  }

  /**
   * Rebuilds the per-frame visible list and draw layers. Back-group actors are culled by
   * isOnScreen, and pending spawned actors are kept until they leave the view after having been
   * seen.
   */
  private void updateActors() {
    // A fresh array zeroes every layer count. The player is always entered first, in its own
    // layer.
    layerCounts = new int[7];
    layerLists[player.order][layerCounts[player.order]++] = playerIndex;

    int index = updateStart;

    for (int actorIndex = backGroupStart; actorIndex < backGroupEnd; ++actorIndex) {
      Sprite2 actor;
      if ((actor = actors[actorIndex]).done)
        continue;
      if (isOnScreen(actor)) {
        switch (actor.type) {
        // A type-2 actor is a one-shot trigger. On first sight it retires and spawns up to four
        // actors whose indices are in data[0] to data[3]; non-positive entries are skipped.
        case 2:
          actor.done = true;

          for (int slot = 0; slot < 4; ++slot)
            if (actor.data[slot] > 0)
              spawnActor(actor.data[slot]);
          break;
        default:
          actorOrder[index++] = actorIndex;
          actor.syncPosition(false);

          int layer = actor.order;
          layerLists[layer][layerCounts[layer]++] = actorIndex;
          break;
        }

      }
      else if (actor.pinned) {
        actor.done = true;
      }
    }

    int count = 0;

    for (int pending = 0; pending < pendingCount; ++pending) {
      Sprite2 actor;
      if ((actor = actors[pendingIndices[pending]]).done)
        continue;
      try {
        // A pending actor stays while visible or while it has never been on screen. Those with
        // layer -1 are updated but not drawn.
        if ((isOnScreen(actor)) || (!actor.pinned)) {
          pendingIndices[(count++)] = pendingIndices[pending];
          actorOrder[(index++)] = pendingIndices[pending];

          int layer;
          if ((layer = actor.order) == -1) {
            continue;
          }
          layerLists[layer][layerCounts[layer]++] = pendingIndices[pending];
        }
      } catch (ArrayIndexOutOfBoundsException ex) {
        System.out.println(actor.type);
      }
    }

    // The kept pending actors were compacted to the front of pendingIndices, and updateEnd marks
    // the end of this frame's list.
    pendingCount = count;
    updateEnd = index;
  }

  /**
   * Draws the map, the actor layers, projectiles, the player and then bullets and effects on top.
   * When fullRedraw is false, the shake offset is not applied and no white flash is drawn.
   */
  private void drawWorld(boolean fullRedraw) {
    int savedX = cameraX;
    int savedY = cameraY;
    if (shakeFrames > 0) {
      shakeFrames -= 1;

      byte[] offsets = { -2, 2 };

      shakeX = offsets[(random.nextInt() & 0x1)];
      shakeY = offsets[(random.nextInt() & 0x1)];

      if (fullRedraw) {
        // The shake shifts only the map: the camera is restored right after drawMap, so actor
        // drawing and game logic use the unshaken camera.
        cameraX += shakeX;
        cameraY += shakeY;
      }
    }

    MapView.drawMap(cameraX, cameraY);
    cameraX = savedX;
    cameraY = savedY;
    // During the screen-18 effect the map is hidden by black, except on dropFrame 1 and 3, which
    // fill white.
    if (screen == 18) {
      if ((dropFrame != 1) && (dropFrame != 3)) {
        fillScreen(0);
      }
      else
        fillScreen(16777215);
    }
    // Layers draw from 0 to 6, so higher layers cover lower ones. Type-9 actors are left out here;
    // the player, chosen from type 9 by linkActorGroups, is drawn separately above the
    // projectiles.
    for (int layer = 0; layer < layerLists.length; ++layer) {
      for (int slot = 0; slot < layerCounts[layer]; ++slot)
        if (actors[layerLists[layer][slot]].type != 9)
        {
          actors[layerLists[layer][slot]].drawAlt(graphics, fullRedraw);
        }
    }
    Projectile.drawProjectiles(graphics, fullRedraw);
    player.drawAlt(graphics, fullRedraw);
    // The post-decrement runs before the fullRedraw test, so the timer counts down on every frame.
    // A start value of 4 flashes at 4, 2 and 0 and then stops at -1.
    if ((flashTimer >= 0) && (flashTimer-- % 2 == 0) && (fullRedraw)) {
      graphics.setColor(16777215);
      ImageDraw.setClip(graphics, 0, 0, 240, 304);
      graphics.fillRect(0, 0, 240, 304);
    }

    graphics.setClip(0, 0, 240, 320);
    Bullet.render(graphics);
    Projectile.render(graphics, fullRedraw);
  }

  /**
   * Four rows with wraparound. Confirm resumes play (restarting music), opens the return prompt,
   * opens sound options or opens help; the back key also resumes.
   */
  private void updatePauseMenu() {
    splashSprite = null;
    String[] labels = { 
      "返回游戏", "主菜单", "帮助" };

    menuSprite.draw(graphics, 0, 0, 0, 0, 0, 0);
    menuSprite.draw(graphics, 2, 120, 20, 0, 0, 0);

    for (int row = 0; row < 4; ++row) {
      menuSprite.draw(graphics, 1, 120, 100 + row * 30, 0, 0, 0);

      if (row == menuCursor)
        menuSprite.draw(graphics, 8 + row, 123, 100 + row * 30, 0, 0, 0);
      else {
        menuSprite.draw(graphics, 3 + row, 123, 100 + row * 30, 0, 0, 0);
      }
    }
    drawCurtain(1, 0);
    if (isKeyPressed(129)) {
      --menuCursor;

      if (menuCursor == -1) {
        menuCursor = 3;
      }
    }
    if (isKeyPressed(8194)) {
      ++menuCursor;

      if (menuCursor == 4) {
        menuCursor = 0;
      }
    }
    if (isKeyPressed(132112)) {
      switch (menuCursor)
      {
      case 0:
        screen = 9;
        MusicPlayer.setPlayingLoop((soundEnabled) && (musicEnabled));
        break;
      case 1:
        screen = 33;
        break;
      case 2:
        screen = 31;
        break;
      case 3:
        screen = 32;
        break;
      case 4:
        running = false;
        break;
      default:
        break;
      }

    }

    if (isKeyPressed(262144))
      screen = 9;
  }

  /**
   * Draws the HUD: HP pips, a vertical bar for the boss being fought, the power gauge and the
   * rolling score. It also blinks a yellow border while Sprite2 reports a full charge.
   */
  private void drawHud() {
    uiSprite.draw(graphics, 2, 120, 320, 0, 0, 0);

    if ((player.hp > 0) && (player.hp <= 24)) {
      // One pip per two HP, so 24 HP shows 12 pips. HP outside 1 to 24 ends the skill state.
      for (int slot = 0; slot < player.hp >> 1; ++slot)
        uiSprite.draw(graphics, 5 + slot, 120, 320, 0, 0, 0);
    }
    else {
      Sprite2.skillActive = false;
    }
    // The vertical bar is revealed from the bottom. The clip top is 71 + 161 - savedHp / (maxHp /
    // 161); with maxHp 1610 and savedHp 805, that shows 80 px.
    if ((Sprite2.skillActive) && (Sprite2.savedHp > 0) && (Sprite2.savedHp <= GameData.maxHp[17]))
    {
      uiSprite.draw(graphics, 0, 230, 230, 0, 0, 0);
      graphics.setClip(230, 71 + (161 - Sprite2.savedHp / (GameData.maxHp[17] / 161)), 5, 161);
      uiSprite.draw(graphics, 1, 230, 230, 0, 0, 0);
      graphics.setClip(0, 0, 240, 320);
    }
    if ((Sprite2.skillActive) && (Sprite2.savedHp > 0) && (Sprite2.savedHp <= GameData.maxHp[27]))
    {
      uiSprite.draw(graphics, 0, 230, 230, 0, 0, 0);
      graphics.setClip(230, 71 + (161 - Sprite2.savedHp / (GameData.maxHp[27] / 161)), 5, 161);
      uiSprite.draw(graphics, 1, 230, 230, 0, 0, 0);
      graphics.setClip(0, 0, 240, 320);
    }
    if ((Sprite2.skillActive) && (Sprite2.savedHp > 0) && (Sprite2.savedHp <= GameData.maxHp[29]))
    {
      uiSprite.draw(graphics, 0, 230, 230, 0, 0, 0);
      graphics.setClip(230, 71 + (161 - Sprite2.savedHp / (GameData.maxHp[29] / 161)), 5, 161);
      uiSprite.draw(graphics, 1, 230, 230, 0, 0, 0);
      graphics.setClip(0, 0, 240, 320);
    }
    if ((Sprite2.skillActive) && (Sprite2.savedHp > 0) && (Sprite2.savedHp <= GameData.maxHp[32]))
    {
      uiSprite.draw(graphics, 0, 230, 230, 0, 0, 0);
      graphics.setClip(230, 71 + (161 - Sprite2.savedHp / (GameData.maxHp[32] / 161)), 5, 161);
      uiSprite.draw(graphics, 1, 230, 230, 0, 0, 0);
      graphics.setClip(0, 0, 240, 320);
    }
    if ((Sprite2.skillActive) && (Sprite2.savedHp > 0) && (Sprite2.savedHp <= GameData.maxHp[30]))
    {
      uiSprite.draw(graphics, 0, 230, 230, 0, 0, 0);
      graphics.setClip(230, 71 + (161 - Sprite2.savedHp / (GameData.maxHp[30] / 161)), 5, 161);
      uiSprite.draw(graphics, 1, 230, 230, 0, 0, 0);
      graphics.setClip(0, 0, 240, 320);
    }
    // The left gauge clip starts at 75 - power over a fill from 13 to 73, so it grows leftward;
    // the right bar is power + 15 px wide. Power 20 shows 18 px on the left and 35 px on the
    // right.
    if (Sprite2.power > 0) {
      if (blinkRed)
        graphics.setColor(16711680);
      else {
        graphics.setColor(16777215);
      }
      graphics.setClip(75 - Sprite2.power, 312, 75, 6);
      graphics.fillRect(13, 312, 60, 6);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(164, 312, Sprite2.power + 15, 6);
    }

    // Adds a quarter of the gap, but at least 13, clamped to score. A gap of 100 adds 25, and a
    // gap of 40 adds 13.
    if (displayScore < score) {
      if ((score - displayScore) / 4 > 13)
        displayScore += (score - displayScore) / 4;
      else {
        displayScore += 13;
        if (displayScore > score)
          displayScore = score;
      }
    }
    drawNumber(graphics, displayScore, 145, 4, 0, 0, 6);

    // While charged, the border shows on even frames and blinkRed alternates the gauge colour.
    // Otherwise the gauge is drawn red.
    if ((Sprite2.isCharged()) && ((frameCount & 0x1) == 0)) {
      blinkRed = !blinkRed;
      drawBorder(16776960);
      return;
    }

    blinkRed = true;
  }

  /**
   * Draws a 3 px frame around the 240x304 play area.
   */
  private static void drawBorder(int color)
  {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(color);
    graphics.fillRect(0, 0, 3, 304);
    graphics.fillRect(237, 0, 3, 304);
    graphics.fillRect(0, 0, 240, 3);
    graphics.fillRect(0, 301, 240, 3);
  }

  /**
   * Sums the advance of each glyph, taken as the width of its frame's first module plus
   * metrics[3], and stores it in textWidth. '/', '%', '+' and '-' are measured as frame 10
   * whatever the font's first frame.
   */
  private static void measureText(String text, int fontKind, int[] metrics)
  {
    textWidth = 0;
    textHeight = metrics[2];

    int total = 0;
    for (int index = 0; index < text.length(); ++index) {
      char ch;
      int glyph = (ch = text.charAt(index)) - 48 + metrics[0];

      if ((ch == '/') || (ch == '%') || (ch == '+') || (ch == '-')) {
        glyph = 10;
      }
      int glyphIndex = numberSprite.frameModules[(numberSprite.frameModuleStart[glyph] + 0 << 2)] & 0xFF;

      total += (numberSprite.moduleWidths[glyphIndex] & 0xFF) + metrics[3];
    }

    if (total > textWidth)
      textWidth = total;
  }

  private static void drawNumber(Graphics graphics, int value, int x, int y, int flags, int fontKind, int minLength)
  {
    drawText(graphics, value + "", x, y, flags, fontKind, minLength);
  }

  /**
   * Draws text with numberSprite glyph frames. Digits map to frame (char - '0') + metrics[0], and
   * the five symbols map to offsets 10 to 14 from that base.
   */
  public static final void drawText(Graphics graphics, String text, int x, int y, int flags, int fontKind, int minLength)
  {
    // Left-pads with zeros to minLength, so 1234 with minLength 6 becomes "001234".
    for (;text.length() < minLength; text = "0" + text);
    int[] metrics = new int[4];

    // Font kind 0 starts its digits at frame 14 and is 16 px high. Kinds 1 and 2 start at frame 0
    // and are 8 px high. Any other kind leaves all four metrics at 0.
    if (fontKind == 0) {
      metrics[0] = 14;
      metrics[1] = 16;
      metrics[2] = 16;
      metrics[3] = 0;
    } else if (fontKind == 1) {
      metrics[0] = 0;
      metrics[1] = 8;
      metrics[2] = 8;
      metrics[3] = 0;
    } else if (fontKind == 2) {
      metrics[0] = 0;
      metrics[1] = 8;
      metrics[2] = 8;
      metrics[3] = 0;
    }

    // Only the HCENTER, VCENTER, RIGHT and BOTTOM anchors need the width measured; left and top
    // anchors draw at x, y as given.
    if ((flags & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
      measureText(text, fontKind, metrics);

      if ((flags & Graphics.RIGHT) != 0) {
        x -= textWidth;
      } else if ((flags & Graphics.HCENTER) != 0) {
        x -= (textWidth >> 1);
      }
      if ((flags & Graphics.BOTTOM) != 0) {
        y -= textHeight;
      } else if ((flags & Graphics.VCENTER) != 0) {
        y -= (textHeight >> 1);
      }
    }
    int penX = x;
    int penY = y;

    for (int index = 0; index < text.length(); ++index) {
      char ch;
      int frame = (ch = text.charAt(index)) - 48 + metrics[0];

      if (ch == '/') {
        frame = metrics[0] + 13;
      } else if (ch == '+') {
        frame = metrics[0] + 11;
      } else if (ch == '-') {
        frame = metrics[0] + 12;
      } else if (ch == ':') {
        frame = metrics[0] + 14;
      } else if (ch == '%') {
        frame = metrics[0] + 10;
      }
      // The pen advances by the width of the glyph frame's first module plus the spacing in
      // metrics[3].
      int glyphWidth = numberSprite.frameModules[(numberSprite.frameModuleStart[frame] + 0 << 2)] & 0xFF;

      numberSprite.draw(graphics, frame, penX, penY, 0, 0, 0);

      penX += (numberSprite.moduleWidths[glyphWidth] & 0xFF) + metrics[3];
    }
  }

  /**
   * Static entry point to screen 18. It is called from outside this class, since nothing shown
   * here uses it.
   */
  static final void startDropAnimation() {
    screen = 18;
    dropFrame = 0;
  }

  /**
   * The skill head is revealed by a clip growing 16 px per frame around y 50; frame 2 gives a clip
   * from y 34, 32 px tall. After the effect animation ends, the skill animation plays if
   * skillActive (set by the form-2 bomb), then pattern 31 spawns at the screen centre.
   */
  private void updateSkillReveal() {
    drawWorld(false);
    // The effect animation has finished once dropFrame - 1 is its last slot.
    if (skillEffect.isLastSlot(0, dropFrame - 1)) {
      if (!Sprite2.skillActive) {
        screen = 9;
        return;
      }
      // frames elapsed since the effect animation ended
      int elapsed = dropFrame - skillEffect.getSlotCount(0);
      if (skillAnim.isLastSlot(0, elapsed - 1)) {
        screen = 9;
        Projectile.spawnPattern(31, 120, 160);
      } else {
        skillAnim.draw(graphics, 120, 104, false, false, skillAnim.getSlot(0, elapsed));
      }
    } else {
      graphics.setClip(0, 50 - (dropFrame << 3), 240, dropFrame << 4);
      if (skillHead != null) {
        graphics.drawImage(skillHead, 120, 50, Graphics.HCENTER | Graphics.VCENTER);
      }
    }
    dropFrame += 1;
    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * One key restarts the same level through the loader (screen 8), and the other returns to hero
   * selection. Both release the session and reset upgrades first.
   */
  private void updateRetryPrompt() {
    drawWorld(false);
    menuSprite.draw(graphics, 0, 0, 0, 0, 0, 0);
    graphics.setColor(16777215);
    graphics.drawString("重新挑战本关？", 120, 160, Graphics.HCENTER | Graphics.TOP);
    drawCurtain(1, 2);

    if (isKeyPressed(131072)) {
      resetSession();
      Sprite2.upgradeLevel = 0;
      screen = 8;
    }

    if (isKeyPressed(262144)) {
      Sprite2.upgradeLevel = 0;
      resetSession();
      screen = 23;
      panelY = 115;
      confirmed = false;
    }
  }

  /**
   * Uses the same two-frame loading pattern. It releases all level state and the level's sprites
   * before the results screen.
   */
  private void updateLoadingToResults() {
    drawLoading();

    if (!loadingDone) {
      loadingDone = true;

      return;
    }

    resetSession();
    screen = 15;
    MusicPlayer.selectTrack((byte)2);
    MusicPlayer.setPlayingLoop((soundEnabled) && (musicEnabled));
    loadingDone = false;
  }

  /**
   * Shows the level number, the capped tallies, gems and a total. On confirm it either ends the
   * run or marks the level cleared, unlocks the next one and saves.
   */
  private void updateStageClear()
  {
    menuSprite.draw(graphics, 0, 0, 0, 0, 0, 0);
    menuSprite.draw(graphics, 15, 120, 20, 0, 0, 0);

    for (int index = 0; index < 6; ++index)
    {
      menuSprite.draw(graphics, 16 + index, 80, 106 + index * 20, 0, 0, 0);
    }

    drawCurtain(1, 0);
    drawNumber(graphics, level + 1, 160, 96, 0, 0, 0);

    if (smallUnits > 99) {
      smallUnits = 99;
    }
    drawNumber(graphics, smallUnits, 160, 116, 0, 0, 0);

    if (mediumUnits > 99) {
      mediumUnits = 99;
    }
    drawNumber(graphics, mediumUnits, 160, 136, 0, 0, 0);

    if (largeUnits > 99) {
      largeUnits = 99;
    }
    drawNumber(graphics, largeUnits, 160, 156, 0, 0, 0);

    drawNumber(graphics, gems, 160, 176, 0, 0, 0);

    // Each small unit is worth 200, each medium 400, each large 700 and each gem 100. For example,
    // 10, 3, 1 and 5 give 2000 + 1200 + 700 + 500 = 4400.
    int total = smallUnits * 200 + mediumUnits * 400 + largeUnits * 700 + gems * 100;

    drawNumber(graphics, total, 160, 196, 0, 0, 0);

    if (isKeyPressed(131072)) {
      // From level 7 on, the run ends at the clear screen (35), returning before the total is
      // added to score.
      if (level >= 7) {
        screen = 35;
        splashSprite = null;
        breakSprite = null;

        return;
      }
      loadStep = 0;
      loadSubStep = 0;
      // Level states are 2 for cleared and 1 for unlocked. The save records only hasSave, level
      // and hero.
      LookupTables.levelStates[level] = 2;

      if (level == 8) {
        screen = 19;
        storyPos = 0;
        endImage = ImageDraw.loadImage("end");
      } else {
        level += 1;
        LookupTables.levelStates[level] = 1;
        screen = 29;
        loadMenuAssets();
        hasSave = true;
        saveGame();
      }

      score += total;
      displayScore = score;
      ImageDraw.collectGarbage();
    }
  }

  /**
   * Plays the ending story. The confirm key skips straight back to the loading screen with level
   * reset to 0.
   */
  private void updateEnding()
  {
    drawStory();
    if (isKeyPressed(131072)) {
      screen = 27;
      level = 0;
    }
  }

  /**
   * Reveals the story one character per frame, and confirm jumps to the full text. After that come
   * 10 frames with the full text (loading the end image), then 22 frames of covering curtain
   * before returning to screen 27.
   */
  private void drawStory()
  {
    String text = "　尽管同盟国军事实力强大，但最后一战的损伤过于严重，从此地球又再次回到往日的和平之中……";
    if (storyPos < text.length()) {
      if ((isKeyPressed(131072)) && (storyPos < text.length())) {
        storyPos = text.length();
      }
      int offsetY;
      // Each 50 characters fill five 10-character rows of 20 px, so the text shifts up 100 px per
      // page. At exactly 50 it stays on the first page, and at 51 it moves to the second.
      if (storyPos % 50 == 0)
        offsetY = (storyPos / 50 - 1) * 100;
      else {
        offsetY = storyPos / 50 * 100;
      }
      fillScreen(0);
      graphics.drawImage(endImage, 120, 0, Graphics.HCENTER | Graphics.TOP);
      graphics.setClip(0, 105, 240, 215);
      graphics.setColor(16777215);
      drawWrappedText(text, storyPos, 8, 105 - offsetY, 20, 10);
    } else if (storyPos < text.length() + 10) {
      fillScreen(0);
      graphics.drawImage(endImage, 120, 0, Graphics.HCENTER | Graphics.TOP);
      graphics.setClip(0, 105, 240, 215);
      graphics.setColor(16777215);
      drawWrappedText(text, text.length(), 8, 105, 20, 10);

      if (endTextImage == null) {
        endTextImage = ImageDraw.loadImage("end_zi");
      }
    } else {
      // The curtain phase spans storyPos from length + 10 to length + 31, and drawCurtainOpen
      // receives progress 0 to 21.
      if (storyPos >= text.length() + 10 + 12 + 10) {
        storyPos = 0;
        endImage = null;
        endTextImage = null;
        screen = 27;
        return;
      }

      fillScreen(0);
      graphics.drawImage(endImage, 120, 0, Graphics.HCENTER | Graphics.TOP);
      graphics.setClip(0, 105, 240, 215);
      graphics.setColor(16777215);
      drawWrappedText(text, text.length(), 8, 105, 20, 10);
      drawCurtainOpen(graphics, storyPos - (text.length() + 10));
      graphics.drawImage(endTextImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    // pause a few frames after every tenth character
    if (storyPos != 0 && storyPos != text.length() && storyPos % 10 == 0 && pauseFrames < 5) {
      pauseFrames += 1;
      return;
    }
    storyPos += 1;
    pauseFrames = 0;
  }

  /**
   * Releases every level reference, pools and the map. unloadLevelAssets reads
   * levelEnemyTypes[level], so this must run before level changes, as the results loader does.
   */
  private void resetSession()
  {
    actorOrder = null;
    actors = null;
    playerIndex = 0;
    groupBase = 0;
    frontGroupStart = 0;
    midGroupStart = 0;
    backGroupStart = 0;
    backGroupEnd = 0;
    updateStart = 0;
    updateEnd = 0;
    pendingIndices = null;
    pendingCount = 0;
    flashTimer = -1;
    unloadLevelAssets();
    Projectile.clearAll();
    Bullet.deactivateAll();
    MapView.release();
    layerLists = (int[][])null;
    player = null;
    actorSlots = null;
    bossActor = null;
    sceneBlobs = (byte[][])null;
    heroActor = null;
    skillHead = null;
  }

  /**
   * Parses a sprite from a resource, starting at byte offset 0.
   */
  static final Sprite loadSprite(String path) {
    Sprite sprite;
    (sprite = new Sprite()).load(readResource(path), 0);

    return sprite;
  }

  /**
   * Reads a whole resource byte by byte. Any failure, such as a missing resource, prints the
   * exception and returns null.
   */
  static final byte[] readResource(String path) {
    try {
      DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      int value;
      while ((value = stream.read()) != -1) {
        buffer.write(value);
      }

      byte[] bytes = buffer.toByteArray();
      buffer.close();
      stream.close();

      return bytes; } catch (Exception ex) {
      ex.printStackTrace();
    }return null;
  }

  /**
   * Reloads the player sprite with the selected hero's bounds and palette, so switching heroes
   * changes its appearance.
   */
  final void loadPlayerSprite()
  {
    sprites[9] = null;
    sprites[9] = loadSprite("/playerA.bsprite");
    sprites[9].setBounds(selectedHero, 0, -1, -1);
    sprites[9].reset();
    sprites[9].palette = selectedHero;
  }

  /**
   * Loads one asset per call. With n level types, calls 1 to n load the enemies, call n + 1 loads
   * the player, bullet, UI and skill assets, and call n + 2 returns true and resets loadIndex.
   */
  private boolean loadNextAsset()
  {
    boolean done = false;
    if (loadIndex < levelEnemyTypes[level].length)
    {
      // Types accepted by Sprite2.isSpriteType load as .bsprite sprites named in spriteNames; the
      // rest load as Animations named in spritePaths.
      if (Sprite2.isSpriteType(levelEnemyTypes[level][loadIndex])) {
        sprites[levelEnemyTypes[level][loadIndex]] = loadSprite(spriteNames[levelEnemyTypes[level][loadIndex]] + ".bsprite");
        sprites[levelEnemyTypes[level][loadIndex]].setBounds(0, 0, -1, -1);
        sprites[levelEnemyTypes[level][loadIndex]].reset();
      } else {
        animations[levelEnemyTypes[level][loadIndex]] = new Animation(spritePaths[levelEnemyTypes[level][loadIndex]]);
      }
      loadIndex += 1;
    }
    else if (loadIndex < levelEnemyTypes[level].length + 1) {
      loadPlayerSprite();

      if (bulletSprite == null) {
        bulletSprite = loadSprite("/HERO_BULLET.bsprite");
        bulletSprite.setBounds(0, 0, -1, -1);
        bulletSprite.reset();
      }
      uiSprite = loadSprite("/ui.bsprite");
      uiSprite.setBounds(0, 0, -1, -1);
      uiSprite.reset();

      skillAnim = new Animation("/skill_" + selectedHero);
      skillEffect = new Animation("/skill_effect");
      loadIndex += 1;
    } else {
      done = true;
      loadIndex = 0;
    }
    return done;
  }

  /**
   * Drops the level's enemy sprites and the player sprite, reusing loadIndex as the loop counter
   * and leaving it at 0.
   */
  private void unloadLevelAssets()
  {
    for (loadIndex = 0; loadIndex < levelEnemyTypes[level].length; ++loadIndex) {
      sprites[levelEnemyTypes[level][loadIndex]] = null;
    }
    loadIndex = 0;
    sprites[9] = null;
    skillEffect = null;
  }

  /**
   * Centres the camera on the scroll anchor and derives the scroll velocity. Sprite2.cameraTarget
   * was already remapped to the anchor's sorted slot by linkActorGroups.
   */
  private void initLevelData()
  {
    layerLists = new int[7][70];

    int heroIndex = Sprite2.cameraTarget;
    int linkIndex = actors[heroIndex].linkIndex;

    heroActor.worldX = actors[heroIndex].worldX;
    heroActor.worldY = actors[heroIndex].worldY;
    cameraX = heroActor.worldX - 120;
    cameraY = heroActor.worldY - 160;
    // scrollDx follows the slope to the linked actor. An 80 px x offset over 160 px in y with
    // scrollDy 2 gives 80 * 2 / 160 = 1.
    Sprite2.scrollDy = actors[heroIndex].data[1];
    Sprite2.scrollDx = ((actors[linkIndex].worldX - actors[heroIndex].worldX) * Sprite2.scrollDy / (actors[linkIndex].worldY - actors[heroIndex].worldY));

    player.syncPosition(false);

    // Spawned actors come from the active group, so its count bounds the pending list.
    pendingIndices = new int[activeGroupCount];
    pendingCount = 0;
    Sprite2.resetStatics();
    smallUnits = 0;
    mediumUnits = 0;
    largeUnits = 0;
    gems = 0;
  }

  /**
   * The view is a 224x288 box at the camera. bounds holds the left, top, right and bottom offsets
   * from the actor's world position.
   */
  private static boolean isOnScreen(Sprite2 actor)
  {
    if (cameraX > actor.worldX + actor.bounds[2]) {
      return false;
    }

    if (cameraX + 224 < actor.worldX + actor.bounds[0]) {
      return false;
    }

    if (cameraY > actor.worldY + actor.bounds[3]) {
      return false;
    }

    if (cameraY + 288 < actor.worldY + actor.bounds[1]) {
      return false;
    }

    // Side effect: the first time an actor is visible it becomes pinned, which later lets
    // updateActors retire it once it leaves the view.
    actor.pinned = true;

    return true;
  }

  /**
   * Appends the actor to the pending list, placed at the camera plus its sizeX and sizeY offsets.
   * A type-4, action-1 actor instead becomes the boss path actor and is not pended.
   */
  static final void spawnActor(int index)
  {
    Sprite2 actor;
    if (((actor = actors[index]).type == 4) && (actor.action == 1)) {
      bossActor = actor;
      bossActor.loadPath();
      return; }
    pendingIndices[(pendingCount++)] = index;
    actor.worldX = (cameraX + actor.sizeX);
    actor.worldY = (cameraY + actor.sizeY);
    actor.syncPosition(false);

    // A hidden actor brings its whole linkIndex chain. Each link is pended and placed relative to
    // the previous one using the two data bytes after its type's data slot.
    if (actor.hidden) {
      Sprite2 next;
      for (Sprite2 child = actor; child.linkIndex != -1; child = next) {
        next = actors[child.linkIndex];
        pendingIndices[(pendingCount++)] = child.linkIndex;
        next.worldX = (child.worldX + next.data[(GameData.dataSlot[next.type] + 1)]);
        next.worldY = (child.worldY + next.data[(GameData.dataSlot[next.type] + 2)]);
        next.syncPosition(false);
      }
    }
  }

  /**
   * scene.bin starts with an unsigned count and a table of cumulative end offsets. The level's
   * block lies between the previous end and its own end, and the stream then skips past the ninth
   * end offset to a short-counted list of length-prefixed entries.
   */
  private void loadLevel(int levelIndex)
  {
    try {
      DataInputStream stream;
      int blobCount;
      byte[] header = new byte[(blobCount = (stream = new DataInputStream("".getClass().getResourceAsStream("/scene.bin"))).readUnsignedShort()) * 2];
      stream.readFully(header);

      int startOffset;
      if (levelIndex > 0) {
        startOffset = ImageDraw.readShort(header, (levelIndex - 1) * 2);
      } else {
        startOffset = 0;
      }
      int length = ImageDraw.readShort(header, levelIndex * 2) - startOffset;
      stream.skip(startOffset);
      byte[] sceneBytes = new byte[length];
      stream.readFully(sceneBytes);
      stream.skip(ImageDraw.readShort(header, 16) - ImageDraw.readShort(header, level * 2));
      short entryCount;
      boolean[] needed = new boolean[(entryCount = stream.readShort())];
      actors = null;
      groupOneCount = 0;
      frontGroupCount = 0;
      activeGroupCount = 0;
      backGroupCount = 0;
      // The block opens with a short actor count, and each record carries a one-byte length
      // prefix, so the offset advances by 1 + that byte. The array keeps 100 spare slots for chain
      // copies.
      actorTotal = ImageDraw.readShort(sceneBytes, 0);
      actors = new Sprite2[actorTotal + 100];

      int offset = 2;
      int extra = 0;
      int type = 0;
      try {
        for (int index = 0; index < actorTotal; ++index) {
          Sprite2 current = new Sprite2();
          actors[index] = current;
          current.load(offset, sceneBytes);

          switch (type = current.type) {
          case 0:
            heroActor = current;
            frontGroupCount += 1;
            break;
          case 1:
            groupOneCount += 1;
            break;
          case 2:
          case 21:
          case 22:
          case 23:
            backGroupCount += 1;
            break;
          case 3:
            specialActor = current;
            frontGroupCount += 1;
            break;
          case 4:
            // Records which data entry this actor needs, so that only those entries are read
            // later.
            if (current.action == 1) {
              needed[current.data[3]] = true;
            }
            activeGroupCount += 1;
            break;
          case 5:
          case 7:
            activeGroupCount += 1;
            break;
          case 8:
          case 10:
          case 11:
          case 13:
          case 15:
          case 16:
          case 17:
          case 18:
          case 24:
          case 25:
          case 26:
          case 27:
          case 28:
          case 29:
          case 30:
          case 31:
          case 32:
            extraActorCount += 1;

            if (actors[index].blocking) {
              frontGroupCount += 1;
            }
            else if ((actors[index].hidden) && (actors[index].data[GameData.dataSlot[type]] > 0))
            {
              if (actors[index].anchored) {
                activeGroupCount += (actors[index].data[GameData.dataSlot[type]] + 1);
              } else {
                backGroupCount += (actors[index].data[GameData.dataSlot[type]] + 1);
              }
              Sprite2 parent;
              byte count = (parent = actors[index]).data[GameData.dataSlot[type]];
              try {
                for (int child = 0; child < count; ++child) {
                  actors[actorTotal + extra] = parent.copy();
                  parent.linkIndex = (actorTotal + extra);
                  parent = actors[actorTotal + extra];

                  extra += 1; extraActorCount += 1;
                }
              } catch (Exception ex) {
                System.out.println("actor ID   " + index);
              }

            }
            else if (actors[index].anchored) {
              activeGroupCount += 1;
            } else {
              backGroupCount += 1;
            }
            break;
          case 9:
            if (actors[index].blocking) {
              frontGroupCount += 1;
            }
            else if ((actors[index].hidden) && (actors[index].data[GameData.dataSlot[type]] > 0))
            {
              if (actors[index].anchored) {
                activeGroupCount += (actors[index].data[GameData.dataSlot[type]] + 1);
              } else {
                backGroupCount += (actors[index].data[GameData.dataSlot[type]] + 1);
              }
              Sprite2 parent = actors[index];
              for (int child = 0; child < actors[index].data[GameData.dataSlot[type]]; ++child) {
                actors[actorTotal + extra] = parent.copy();
                parent.linkIndex = (actorTotal + extra);
                parent = actors[actorTotal + extra];

                extra += 1;
              }
            }
            else if (actors[index].anchored) {
              activeGroupCount += 1;
            } else {
              backGroupCount += 1;
            }
            break;
          case 12:
          case 14:
            activeGroupCount += 1;
            extraActorCount += 1;
            break;
          default:
            break;
          }

          offset += 1 + sceneBytes[offset];
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        System.out.println("the error actor`s classID: " + type);
      }

      // The copies become ordinary actors, so actorTotal and actorOrder include them.
      actorTotal += extra;
      actorOrder = new int[actorTotal];
      sceneBlobs = new byte[entryCount][];

      // Each entry is preceded by a short length and kept only if needed; the others are skipped.
      for (int index = 0; index < entryCount; ++index) {
        short blobLength = stream.readShort();

        if (needed[index]) {
          sceneBlobs[index] = new byte[blobLength];
          stream.readFully(sceneBlobs[index], 0, blobLength);
        } else {
          stream.skip(blobLength);
        }
      }
      stream.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Reorders actors into the group ranges counted by loadLevel and rewrites every stored actor
   * index to its new slot.
   */
  private void linkActorGroups()
  {
    actorSlots = new int[actorTotal];

    Sprite2[] sorted = new Sprite2[actorTotal];
    int slotFront = 0;
    int slotOne = 0;
    int slotActive = 0;
    int slotBack = 0;

    groupBase = 0;
    frontGroupStart = (groupBase + groupOneCount);
    midGroupStart = (frontGroupStart + frontGroupCount);
    backGroupStart = (midGroupStart + activeGroupCount);
    backGroupEnd = (backGroupStart + backGroupCount);
    updateStart = midGroupStart;

    for (int index = 0; index < actorTotal; ++index) {
      switch (actors[index].type)
      {
      // Fixed front slots: type 0 at frontGroupStart, type 3 at +1, and the blocking type-9 actor,
      // which becomes the player, at +2.
      case 0:
        slotFront = (frontGroupStart + 0);
        break;
      case 1:
        slotFront = (groupBase + slotOne++);
        break;
      case 2:
      case 21:
      case 22:
      case 23:
        slotFront = (backGroupStart + slotBack++);
        break;
      case 3:
        slotFront = (frontGroupStart + 1);
        break;
      case 4:
      case 5:
      case 7:
      case 12:
      case 14:
        slotFront = (midGroupStart + slotActive++);
        break;
      case 8:
      case 10:
      case 11:
      case 13:
      case 15:
      case 16:
      case 17:
      case 18:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
        // Anchored actors go to the active group, which is culled only as spawned pending actors;
        // the others go to the back group, which is culled every frame.
        if (actors[index].anchored)
          slotFront = (midGroupStart + slotActive++);
        else
          slotFront = (backGroupStart + slotBack++);
        break;
      case 9:
        if (actors[index].blocking) {
          player = actors[index];
          playerIndex = (slotFront = frontGroupStart + 2);
        }
        else if (actors[index].anchored)
          slotFront = (midGroupStart + slotActive++);
        else
          slotFront = (backGroupStart + slotBack++);
        break;
      default:
        break;
      }
      actorSlots[index] = slotFront;
      actors[index].group = slotFront;
      sorted[slotFront] = actors[index];
    }

    // Second pass: now that every slot is known, the camera target, trigger data lists, linkIndex
    // values and owner links are translated from load indices to sorted slots.
    for (int index = 0; index < actorTotal; ++index) {
      switch (actors[index].type)
      {
      case 0:
        Sprite2.cameraTarget = actorSlots[Sprite2.cameraTarget];
        break;
      case 2:
        for (int slot = 0; slot < 4; ++slot) {
          if (actors[index].data[slot] >= 0) {
            actors[index].data[slot] = (byte)actorSlots[actors[index].data[slot]];
          }
        }
        break;
      case 8:
      case 31:
        for (int slot = 0; slot < 4; ++slot) {
          if (actors[index].data[slot] >= 0) {
            actors[index].data[slot] = (byte)actorSlots[actors[index].data[slot]];
          }
        }
        break;
      case 11:
      case 13:
        actors[actors[index].linkIndex].owner = actors[index];

        break;
      case 30:
        actors[actors[index].linkIndex].owner = actors[index];

        break;
      default:
        break;
      }

      if (actors[index].linkIndex != -1) {
        actors[index].linkIndex = actorSlots[actors[index].linkIndex];
      }

    }

    // The sorted array replaces actors. The identity prefix of actorOrder lets the gameplay loop
    // reach the front-group actors by index.
    actors = sorted;

    for (int index = 0; index < midGroupStart; ++index)
      actorOrder[index] = index;
  }

  /**
   * For each stretching group-one actor whose linked actor lies at or above its tile row, inserts
   * repeat extra copies of the rows between them. Tile rows are getDepth() * 2 bytes each.
   */
  private static void stretchTerrain()
  {
    int rowCount = MapView.getScrollY();

    int[] savedLevels = new int[groupOneCount];

    for (int index = 0; index < groupOneCount; ++index) {
      savedLevels[index] = actors[(groupBase + index)].worldY;
    }

    // Temporarily lowers the worldY of actors below each target by gap * 16 * repeat / (repeat +
    // 1) px, so the next pass reads adjusted rows; a gap of 4 rows with repeat 2 moves them 42 px.
    // All worldY values are restored afterwards.
    for (int index = 0; index < groupOneCount; ++index) {
      Sprite2 actor;
      if (((actor = actors[groupBase + index]).linkIndex != -1) && (actor.data[3] != 0) && (actor.data[5] >= 1))
      {
        int tileRow = actor.worldY >> 4;
        int targetRow = actors[actor.linkIndex].worldY >> 4;
        byte repeat = actor.data[5];
        int targetY = actors[actor.linkIndex].worldY;
        int shift = 0;

        if (targetRow <= tileRow) {
          int amount = (tileRow - targetRow) * 16 * repeat / (repeat + 1);

          for (int other = 0; other < groupOneCount; ++other) {
            Sprite2 sibling = actors[(groupBase + other)];
            if (sibling.worldY > targetY)
              sibling.worldY -= amount;
          }
        }
      }
    }
    for (int index = 0; index < groupOneCount; ++index) {
      Sprite2 actor;
      if (((actor = actors[groupBase + index]).linkIndex != -1) && (actor.data[3] != 0) && (actor.data[5] >= 1))
      {
        int tileRow = actor.worldY >> 4;
        int targetRow = actors[actor.linkIndex].worldY >> 4;
        byte repeat = actor.data[5];
        int gap = Math.abs(tileRow - targetRow);

        if (targetRow <= tileRow) {
          byte[] newTiles = new byte[MapView.tileData.length + gap * repeat * MapView.getDepth() * 2];

          System.arraycopy(MapView.tileData, 0, newTiles, 0, tileRow * MapView.getDepth() * 2);

          // Copy k lands at targetRow + k * gap. With target row 10, actor row 14 and repeat 2,
          // rows 10 to 13 are repeated at 14 and 18, and the old rows from 14 on move to row 22.
          for (int copy = 1; copy <= repeat; ++copy) {
            System.arraycopy(MapView.tileData, targetRow * MapView.getDepth() * 2, newTiles, targetRow * MapView.getDepth() * 2 + copy * gap * MapView.getDepth() * 2, gap * MapView.getDepth() * 2);
          }

          System.arraycopy(MapView.tileData, tileRow * MapView.getDepth() * 2, newTiles, (tileRow + gap * repeat) * MapView.getDepth() * 2, MapView.tileData.length - tileRow * MapView.getDepth() * 2);

          rowCount += gap * repeat;

          MapView.tileData = newTiles;
        }
      }
    }

    for (int index = 0; index < groupOneCount; ++index) {
      actors[(groupBase + index)].worldY = savedLevels[index];
    }
    // The row count grows by gap * repeat for each stretch.
    MapView.setScrollY(rowCount);
  }

  /**
   * fly.bin holds a group count, then cumulative group end offsets. Each group has a frame count,
   * a table of frame end offsets and then the frame bytes. Frames are copied into flyFrames with a
   * running index across all groups.
   */
  private void loadFlyData() {
    int flyIndex = 0;
    try {
      DataInputStream stream;
      int groupCount;
      byte[] header = new byte[(groupCount = (stream = new DataInputStream("".getClass().getResourceAsStream("/fly.bin"))).readUnsignedShort()) * 2];
      stream.readFully(header);
      flyGroups = new byte[groupCount][];
      flyFrames = new byte[200][];

      for (int group = 0; group < groupCount; ++group) {
        int startOffset;
        if (group == 0) {
          startOffset = 0;
        } else {
          startOffset = ImageDraw.readShort(header, (group - 1) * 2);
        }
        int groupLength;
        byte[] groupBytes = new byte[groupLength = ImageDraw.readShort(header, group * 2) - startOffset];
        stream.readFully(groupBytes);
        int groupFrameCount = ImageDraw.readShort(groupBytes, 0);
        flyGroups[group] = new byte[groupFrameCount];

        int frame = 0;
        while (frame < groupFrameCount) {
          int frameStart;
          if (frame == 0) {
            frameStart = 0;
          } else {
            frameStart = ImageDraw.readShort(groupBytes, frame * 2);
          }
          int frameLength = ImageDraw.readShort(groupBytes, (frame + 1) * 2) - frameStart;
          flyFrames[flyIndex] = new byte[frameLength];
          // Frame bytes start after the group's count and its offset table, that is 2 + frameCount
          // * 2 bytes in.
          System.arraycopy(groupBytes, frameStart + 2 + groupFrameCount * 2, flyFrames[flyIndex], 0, frameLength);
          flyGroups[group][frame] = (byte)flyIndex;
          ++frame;
          ++flyIndex;
        }
      }
      stream.close(); } catch (Exception ex) {
      ex.printStackTrace();
    }

    ImageDraw.collectGarbage();
  }

  /**
   * Returns a group's list of flyFrames indices, not frame bytes.
   */
  static final byte[] getFlyFrame(int index) {
    return flyGroups[index];
  }

  /**
   * Edges are inclusive, so a 30 px wide rectangle accepts 31 x values.
   */
  static final boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
    if (px < rx) return false;
    if (px > rx + rw) return false;
    if (py < ry) return false;
    if (py > ry + rh) return false;

    return true;
  }

  /**
   * Maps touches to keys. On the splash screen any touch acts as key -5. On the listed screens the
   * bottom-left 30 px corner sends -6 and the bottom-right corner sends -7.
   */
  protected final void pointerPressed(int px, int py) {
    if ((screen == 28) && (pointInRect(px, py, 0, 0, 240, 320)))
      keyPressed(-5);

    switch (screen)
    {
    case 1:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 23:
    case 24:
    case 26:
    case 29:
    case 31:
    case 32:
    case 33:
    case 35:
    case 36:
    case 37:
      if (pointInRect(px, py, 0, 290, 30, 30)) {
        keyPressed(-6);
        return;
      }if (pointInRect(px, py, 210, 290, 30, 30)) {
        keyPressed(-7);
      }
      break;
    default:
      break;
    } }

  /**
   * Releases the simulated key -5 so the held flags do not keep it down.
   */
  protected final void pointerReleased(int px, int py) { if ((screen == 28) && (pointInRect(px, py, 0, 0, 240, 320)))
      keyReleased(-5); }

  /**
   * Press flags are OR-ed, so several presses between two frames all show in the next frame.
   */
  protected final void keyPressed(int keyCode)
  {
    newPressKeys |= ImageDraw.toFlag(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    newReleaseKeys |= ImageDraw.toFlag(keyCode);

    // Only on the help screen: each released key must match the next byte of cheatCode. MIDP digit
    // key codes equal the character codes of '0' to '9', so typing the label's digits in order
    // toggles the flag, and a wrong key restarts from the beginning.
    if (screen == 16) {
      if (cheatCode[cheatIndex] == keyCode)
        ++cheatIndex;
      else {
        cheatIndex = 0;
      }
      if (cheatIndex == cheatCode.length) {
        cheatEnabled = !cheatEnabled;
        cheatIndex = 0;
      }
    }
  }

  /**
   * A key pressed and released within one frame still appears in pressedKeys for that frame, but
   * it is never added to heldKeys.
   */
  private void pollKeys() {
    pressedKeys = newPressKeys;
    heldKeys |= newPressKeys;
    heldKeys &= (newReleaseKeys ^ 0xFFFFFFFF);

    newPressKeys = 0;
    newReleaseKeys = 0;
  }

  /**
   * Masks combine several key flags, so any one of them counts.
   */
  static final boolean isKeyPressed(int mask) {
    if ((pressedKeys & mask) != 0) {
      return true;
    }

    return false;
  }

  static final boolean isKeyHeld(int mask) {
    if ((heldKeys & mask) != 0) {
      return true;
    }

    return false;
  }

  private final boolean anyKeyPressed() {
    if (pressedKeys != 0) {
      return true;
    }

    return false;
  }

  /**
   * Frame loop with a 100 ms budget: serviceRepaints blocks until paint finishes, so updates never
   * overlap, and the remainder of the budget is slept. When running goes false, the MIDlet is
   * destroyed.
   */
  public final void run() {
    while (running) {
      long frameStart = System.currentTimeMillis();
      repaint();
      serviceRepaints();
      long elapsed;
      if ((elapsed = System.currentTimeMillis() - frameStart) < 100L) {
        try {
          Thread.sleep(100L - elapsed); } catch (Exception ex) {
        }
      }
    }
    midlet.destroyApp(true);
    midlet = null;
  }

  /**
   * Sets paused so the next paint shows the resume prompt instead of the game.
   */
  protected final void hideNotify() {
    paused = true;
  }

  protected final void showNotify() {
    notified = false;
  }

  /**
   * Silences music every frame while paused. On any key, play resumes, with music only if
   * soundEnabled; a pause during the first two screens turns sound off.
   */
  private void drawPressAnyKey(Graphics graphics) {
    graphics.setFont(smallFont);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(16777215);
    graphics.drawString("按任意键继续", 120, 160, Graphics.HCENTER | Graphics.TOP);
    MusicPlayer.setPlayingLoop(false);

    if (anyKeyPressed()) {
      if ((screen == 1) || (screen == 0)) {
        soundEnabled = false;
      }
      paused = false;

      if (soundEnabled) {
        MusicPlayer.setPlayingLoop(true);

        return;
      }
      MusicPlayer.setPlayingLoop(false);
    }
  }

  /**
   * Draws keyIcon labels at both bottom corners. The right label's frame is offset by 5 from the
   * argument.
   */
  private static final void drawCurtain(int leftFrame, int rightFrame)
  {
    graphics.setClip(0, 0, 240, 320);
    keyIcon.draw(graphics, 0, 320, false, false, leftFrame);
    keyIcon.draw(graphics, 240, 320, false, false, rightFrame + 5);
  }

  private static final void fillScreen(int color)
  {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(color);
    graphics.fillRect(0, 0, 240, 320);
  }

  private static final void drawLoading()
  {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(16777215);
    graphics.drawString("加载中...", 230, 310, Graphics.RIGHT | Graphics.BOTTOM);
  }

  /**
   * Covering curtain. At progress p, each of the six left bars is 2p px wide from column * 14,
   * clipped to its 16 px strip, and the right six mirror them from the right edge.
   */
  private void drawCurtainOpen(Graphics graphics, int progress)
  {
    graphics.setColor(0);

    for (int column = 0; column < 12; ++column) {
      if (column < 6) {
        graphics.setClip(column * 16, 0, 16, 320);
        graphics.fillRect(column * 14, 0, progress << 1, 320);
      } else {
        graphics.setClip(240 - (12 - column) * 16, 0, 16, 320);
        graphics.fillRect(240 - (12 - column) * 14 - (progress << 1) + 14, 0, progress << 1, 320);
      }
    }

    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * Uses 12 - progress, so progress 0 draws the widest bars and progress 12 draws none, uncovering
   * the screen.
   */
  private void drawCurtainClose(Graphics graphics, int progress)
  {
    graphics.setColor(0);

    int inverse = 12 - progress;

    for (int column = 0; column < 12; ++column) {
      if (column < 6) {
        graphics.setClip(column * 16, 0, 16, 320);
        graphics.fillRect(column * 14, 0, inverse << 1, 320);
      } else {
        graphics.setClip(240 - (12 - column) * 16, 0, 16, 320);
        graphics.fillRect(240 - (12 - column) * 14 - (inverse << 1) + 14, 0, inverse << 1, 320);
      }
    }

    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * Shows the briefing for the current level: background frame level, title frame 13 + level and
   * the two text lines. Confirm starts level loading (screen 8), and back returns to hero
   * selection.
   */
  private void updateLevelBriefing() {
    splashSprite = null;

    breakSprite.draw(graphics, 0 + level, 0, 0, 0, 0, 0);

    if (breakSprite != null) {
      breakSprite.draw(graphics, 27 + selectedHero, 8, 38, 0, 0, 0);
    } else {
      breakSprite = loadSprite("/break.bsprite");
      breakSprite.setBounds(0, 0, -1, -1);
      breakSprite.reset();
    }

    for (int index = 0; index < 8; ++index) {
      if (index == level) {
        breakSprite.draw(graphics, 13 + level, 120, 18, 0, 0, 0);
      }
    }
    String[] titles = { "迷失", "危机", "拦截", "圈套", "护航", "奇遇", "龙谷", 
      "护送" };

    String[] descriptions = { 
      "调查迷之森林!", "消灭大块头!", "阻止敌人的导弹计划!", "消灭迷之兔女郎!", "护送友军运输船,至少一艘安全到达目的地", "消灭装甲奇兵！", 
      "消灭龙之者！", "护送幼龙到达安全目的地" };

    graphics.setColor(16777215);
    drawWrappedText(titles[level], titles[level].length(), 105, 248, 18, 15);
    drawWrappedText(descriptions[level], descriptions[level].length(), 20, 268, 20, 13);

    drawCurtain(1, 3);

    if (isKeyPressed(132112)) {
      if (level == 8) {
        screen = 35;
        splashSprite = null;
        breakSprite = null;
        return;
      }
      screen = 8;
      splashSprite = null;
      breakSprite = null;
    }

    if (isKeyPressed(262144))
    {
      screen = 23;
      panelY = 115;
      confirmed = false;
    }
  }

  /**
   * Same toggle as updateSoundOption, but back returns to the pause menu (screen 11).
   */
  private void updateSoundOptionAlt() {
    menuSprite.draw(graphics, 0, 0, 0, 0, 0, 0);
    menuSprite.draw(graphics, 5, 120, 20, 0, 0, 0);

    if (soundEnabled) {
      menuSprite.draw(graphics, 12, 120, 160, 0, 0, 0);
      menuSprite.draw(graphics, 13, 140, 160, 0, 0, 0);
    } else {
      menuSprite.draw(graphics, 12, 120, 160, 0, 0, 0);
      menuSprite.draw(graphics, 14, 140, 160, 0, 0, 0);
    }

    if (isKeyPressed(132112)) {
      soundEnabled = !soundEnabled;
      MusicPlayer.setPlayingLoop(musicEnabled && soundEnabled);
    }

    if (isKeyPressed(262144)) {
      screen = 11;
    }
    drawCurtain(1, 3);
  }

  /**
   * The pause menu's help. It shares helpScroll and uses a clip from y 65 to 245, and back returns
   * to the pause menu.
   */
  private void updateHelpScreen()
  {
    menuSprite.draw(graphics, 0, 0, 0, 0, 0, 0);
    menuSprite.draw(graphics, 6, 120, 20, 0, 0, 0);
    graphics.setFont(smallFont);
    graphics.setClip(0, 65, 240, 180);
    graphics.setColor(16777215);
    if (helpScroll < 42 - 11 * lineHeight)
      helpScroll = 252;
    helpScroll -= 2;
    for (int row = 0; row < 11; ++row) {
      int rowY = helpScroll + lineHeight * row;
      drawTitle(graphics, helpLines[row], 120, rowY, Graphics.HCENTER | Graphics.TOP);
    }

    graphics.setClip(0, 0, 240, 320);
    drawCurtain(0, 3);
    if (isKeyPressed(262144))
      screen = 11;
  }

  /**
   * Confirm releases the session and returns to the main menu. Back returns to the pause menu.
   */
  private void updateReturnPrompt(Graphics graphics) {
    menuSprite.draw(graphics, 0, 0, 0, 0, 0, 0);
    graphics.setColor(16777215);
    graphics.drawString("返回主菜单？", 110, 150, Graphics.HCENTER | Graphics.TOP);
    drawCurtain(1, 3);

    if (isKeyPressed(132112)) {
      loadMenuAssets();
      resetSession();
      screen = 5;
    }

    if (isKeyPressed(262144))
    {
      screen = 11;
      loadMenuAssets();
    }
  }

  private void updateQuitConfirm() {
    breakSprite = null;

    // Loads the logo sprite because screen 13, reached from here, draws its frame 3.
    if (gplusSprite == null) {
      gplusSprite = loadSprite("/gplus.bsprite");
      gplusSprite.setBounds(0, 0, -1, -1);
      gplusSprite.reset();
    }

    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(16777215);
    graphics.drawString("确认退出游戏？", 120, 160, Graphics.HCENTER | Graphics.TOP);
    graphics.drawString("确认", 25, 290, Graphics.HCENTER | Graphics.TOP);
    graphics.drawString("返回", 215, 290, Graphics.HCENTER | Graphics.TOP);

    if (isKeyPressed(132112)) {
      screen = 13;
    }

    if (isKeyPressed(262144))
    {
      screen = 5;
    }
  }

  /**
   * Both keys end the app. Confirm first asks the platform to open the web page.
   */
  private void updateQuitRedirect() {
    gplusSprite.draw(graphics, 3, 0, 0, 0, 0, 0, false);

    if (isKeyPressed(132112)) {
      try {
        ((MIDlet)GameDoMidlet.instance).platformRequest("http://games.example/more");
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      running = false;
    }

    if (isKeyPressed(262144)) {
      running = false;
    }
  }

  static final void openWebsite() {
    try {
      ((MIDlet)GameDoMidlet.instance).platformRequest("http://games.example/more");
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Deletes and recreates the store so that the single record is always record id 1, which
   * loadGame reads. The record holds hasSave, level and selectedHero.
   */
  public final void saveGame() {
    try {
      RecordStore store;
      (store = RecordStore.openRecordStore("Crazy_Boy", true)).closeRecordStore();
      RecordStore.deleteRecordStore("Crazy_Boy");
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream output;
      (output = new DataOutputStream(buffer)).writeBoolean(hasSave);
      output.writeInt(level);
      output.writeInt(selectedHero);
      RecordStore store1 = RecordStore.openRecordStore("Crazy_Boy", true);
      byte[] bytes = buffer.toByteArray();
      store1.addRecord(bytes, 0, bytes.length);
      store1.closeRecordStore();
      buffer.close();
      output.close(); } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * An empty store leaves the defaults unchanged. An exception mid-read leaves any fields already
   * read in place.
   */
  public final void loadGame() {
    try {
      RecordStore store;
      if ((store = RecordStore.openRecordStore("Crazy_Boy", true)).getNumRecords() <= 0) {
        store.closeRecordStore();
        return;
      }
      byte[] record = store.getRecord(1);
      ByteArrayInputStream buffer = new ByteArrayInputStream(record);
      DataInputStream input;
      hasSave = (input = new DataInputStream(buffer)).readBoolean();
      level = input.readInt();
      selectedHero = input.readInt();
      input.close();
      store.closeRecordStore();
      System.gc();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Shown once the run ends. Back returns to the main menu and releases the session.
   */
  private void drawClearScreen(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(16777215);
    graphics.drawString("通关，请重新开始!", 120, 160, Graphics.HCENTER | Graphics.TOP);
    drawCurtain(0, 3);

    if (isKeyPressed(262144)) {
      screen = 5;
      loadMenuAssets();
      resetSession();
    }
  }

  /**
   * Persists cleared progress immediately, so a later Continue has nothing to resume.
   */
  private void resetProgress() {
    hasSave = false;
    level = 0;
    saveGame();
  }

  /**
   * Confirm clears the save and starts a new game at hero selection. Back returns to the menu.
   */
  private void drawClearConfirm(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(16777215);
    graphics.drawString("确认清除存档?", 120, 160, Graphics.HCENTER | Graphics.TOP);
    drawCurtain(1, 3);

    if (isKeyPressed(132112)) {
      screen = 22;
      loadFlyData();
      Projectile.initPools();
      Bullet.init();
      resetProgress();
      ImageDraw.collectGarbage();
      return;
    }

    if (isKeyPressed(262144))
    {
      screen = 5;
    }
  }

  /**
   * Graphics.drawString does not accept VCENTER (0x2), so that flag is swapped for TOP (0x10) and
   * y is moved up 160 px.
   */
  static final void drawTitle(Graphics graphics, String text, int x, int y, int flags) {
    graphics.setFont(smallFont);
    if ((flags & 0x2) != 0) {
      flags = (flags & 0xFFFFFFFD) | 0x10;
      y -= 160;
    }
    graphics.drawString(text, x, y, flags);
  }
}
