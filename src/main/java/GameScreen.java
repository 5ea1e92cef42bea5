/*
 * Sets up the game's main canvas, which keeps nearly all of its data in static fields, the shared
 * menu text tables, image and animation caches, and three small save arrays. The constructor reads
 * those save arrays from a record store, or writes defaults on first run, and opens the resource
 * packs. It then sets gameState to 100 and starts a thread on this object. loadBattleAssets and
 * loadMenuAssets swap resource packs and images and move gameState to 101, then to 102 or 106.
 * saveRecords writes the three arrays back under the same record IDs the constructor created.
 */
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Most fields are static, so every instance shares the same save arrays, caches and images, and
 * the constructor replaces them each time it runs.
 */
public final class GameScreen extends ScreenCanvas implements Runnable {
    static String lastMessage = "";
    /**
     * Entries contain embedded \n breaks, so one entry can cover several display lines.
     */
    static final String[] controlHelp = {"\u8dd1: \u65b9\u5411\u952e\n\u51b2\u523a: \u53cc\u51fb\u65b9\u5411\u952e",
            "\u5288: \u5355\u51fb\u786e\u5b9a\u952e",
            "\u523a: \u5288\u4e2d\u53cc\u51fb\u786e\u5b9a\u952e, \u51b2\u523a\u4e2d\u5355\u51fb\u786e\u5b9a\u952e",
            "\u626b: \u523a\u4e2d\u53cc\u51fb\u786e\u5b9a\u952e",
            "\u6280: \u6012\u6ee1\u65f6*\u30010\u3001#\u952e\u65bd\u5c55\u5fc5\u6740\u6280, \u4e3b\u89d2\u5904\u4e8e\u65e0\u654c\u72b6\u6001, \u653b\u51fb\u529b\u5927\u5e45\u63d0\u9ad8, \u53ef\u51fa\u5947\u5236\u80dc",
            "\u5176\u4ed6\u8bbe\u7f6e:\n\u53f3\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355, \u8fd4\u56de\n\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a"};
    static final String[] weaponDescriptions = {"\u94c1\u67aa:\n\u67aa\u8eab\u4e00\u4e08\u4e94\u5c3a\uff0c\u67aa\u5934\u4e3a\u7cbe\u94c1\u6240\u94f8\uff0c\u4e3a\u5f53\u65f6\u519b\u4e2d\u5e38\u89c1\u6b66\u5668\uff0c\u53ef\u8fdb\u884c\u5927\u8303\u56f4\u6740\u4f24\u3002\n\u5c5e\u6027\uff1a\u7729\u6655",
            "\u5bd2\u5149\u5251:\n\u5168\u957f6\u5c3a\u6709\u4f59\uff0c\u5203\u5bbd\u4e09\u5206\uff0c\u5176\u6740\u4f24\u529b\u867d\u5f3a\u52b2\uff0c\u4f46\u653b\u51fb\u8303\u56f4\u7565\u5c0f\u3002\n\u5c5e\u6027\uff1a\u51b0\u5c01",
            "\u711a\u5929\u621f:\n\u4e0a\u53e4\u795e\u621f\uff0c\u901a\u8eab\u8d64\u7ea2\uff0c\u70bd\u70ed\u65e0\u6bd4\uff0c\u4f20\u8bf4\u706b\u795e\u795d\u878d\u66fe\u9644\u897f\u65b9\u70c8\u7130\u4e8e\u5176\u4e2d\u3002\n\u5c5e\u6027\uff1a\u71c3\u70e7",
            "\u9752\u94a2\u5251:\n\u672c\u4e3a\u66f9\u64cd\u6240\u6301\u4e4b\u540d\u5251\uff0c\u4e43\u94f8\u5251\u540d\u5320\u91c7\u5929\u5730\u4e4b\u7cbe\u534e\u3001\u593a\u516d\u5408\u4e4b\u9020\u5316\u800c\u6210\uff0c\u950b\u5229\u65e0\u6bd4\u3002\n\u5c5e\u6027\uff1a\u96f7\u7535"};
    static final String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "\u6e38\u620f\u8bbe\u7f6e",
            "QQ\u6e38\u620f\u4e2d\u5fc3", "\u9000\u51fa\u6e38\u620f"};
    static final String[] levelMenuItems = {"\u5173\u5361\u9009\u62e9", "\u6e38\u620f\u6559\u5b66"};
    static final String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u64cd\u4f5c\u8bf4\u660e", "\u6e38\u620f\u8bbe\u7f6e",
            "\u9000\u51fa\u6e38\u620f"};
    static final String[] aboutMenuItems = {"\u6e38\u620f\u7b80\u4ecb", "\u64cd\u4f5c\u8bf4\u660e", "\u5173\u4e8e\u6e38\u620f"};
    /**
     * Four names, matching the four bytes of stageUnlocks that the constructor creates and saves.
     */
    static final String[] stageNames = {"\u7834\u9635\u9000\u66f9\u519b", "\u7eb5\u706b\u711a\u65b0\u91ce",
            "\u957f\u5742\u6551\u5e7c\u4e3b", "\u8d64\u58c1\u9707\u5978\u96c4"};
    static final String[] onOffOptions = {"\u5173\u95ed", "\u5f00\u542f"};
    static final String[] tutorialMenuItems = {"\u7ee7\u7eed\u672c\u6559\u5b66", "\u8fdb\u5165\u7b2c\u4e00\u5173"};
    /**
     * Index 0 is an empty string, while indices 1 to 3 pair with the same positions in
     * weaponDescriptions.
     */
    static final String[] weaponInfos = {"",
            "- \u5bd2\u5149\u5251 -\n\u6740\u4f24\u529b\u5f3a\u52b2\uff0c\u9644[\u51b0\u5c01]\u7279\u6548\u3002\n",
            "- \u711a\u5929\u621f -\n\u4e0a\u53e4\u795e\u621f\uff0c\u706b\u795e\u795d\u878d\u5176\u4e2d\uff0c\u9644[\u71c3\u70e7]\u7279\u6548\u3002\n",
            "- \u9752\u94a2\u5251 -\n\u593a\u516d\u5408\u4e4b\u9020\u5316\u800c\u6210\uff0c\u950b\u5229\u65e0\u6bd4\uff0c\u9644[\u96f7\u7535]\u7279\u6548\u3002\n"};
    static final String[] soundLabels = {"\u97f3\u4e50\u97f3\u6548:"};
    static final String[] itemMenuItems = {"\u9053\u5177\u88c5\u5907", "\u66f4\u6362\u6b66\u5668", "\u5f53\u524d\u4efb\u52a1"};
    static final String[] cheatMenuItems = {"\u7834\u89e3\u6240\u6709\u5173\u5361", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    static final String[] cheatMenuItems2 = {"\u8840\u503c\u6ee160\u79d2\u5185\u4e0d\u51cf",
            "\u6124\u6012\u6ee160\u79d2\u5185\u4e0d\u51cf", "\u5f00\u542f\u6240\u6709\u5173\u5361",
            "\u7834\u89e3\u7ec8\u6781\u5fc5\u6740"};
    static final String[] reviveMenuItems = {"\u7834\u89e3\u590d\u6d3b", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Assigned only in the static initializer, which is why the final field has no initializer
     * here.
     */
    static final String[] heroNames;
    /**
     * Starts as a fixed text in the static initializer and is rebuilt in the constructor from
     * GameConfig.smsPrice.
     */
    static String resourcePath;
    /**
     * Set by openTutorialMenu to the state being left before it switches gameState to 36.
     */
    byte prevState;
    byte returnState;
    /**
     * Static, so every instance and thread reads the same current state code; the methods below
     * set 100, 101, 102, 106, 52 and 36.
     */
    static byte gameState;
    int menuSelection;
    MenuPanel mainMenu;
    MenuPanel ingameMenu;
    MenuPanel levelMenu;
    MenuPanel aboutMenu;
    MenuPanel actionPanel;
    MenuPanel itemMenu;
    MenuPanel soundMenu;
    MenuPanel bottomPanel;
    MenuPanel chapterMenu;
    MenuPanel stageMenu;
    MenuPanel pauseMenu;
    MenuPanel tutorialMenu;
    MenuPanel cheatMenu;
    MenuPanel reviveMenu;
    MenuPanel helpMenu;
    MenuPanel weaponMenu;
    MenuPanel confirmMenu;
    private Thread gameThread;
    /**
     * 80 at startup and in the menu loader, 40 after loadBattleAssets.
     */
    public static int frameDelay;
    static Actor heroActor;
    static Prop[] sceneObjects;
    Prop currentObject;
    static int selectedIndex;
    static int scrollOffset;
    String hintText = null;
    String[] lines;
    int[] menuOffsets;
    boolean blocked;
    int textX;
    int cursorX;
    int hudFrame;
    int currentIndex;
    int stateTimer;
    long elapsedTicks;
    int dragStartX;
    int dragStartY;
    boolean waitingInput;
    int waitCounter;
    boolean paused;
    int shakeX;
    int shakeY;
    int shakeTimer;
    int comboCount;
    int comboTimer;
    static int stageIndex;
    int stageProgress;
    boolean stageCleared;
    int clearTimer;
    boolean gameOver;
    boolean hasHostage;
    boolean bossMode;
    int bossTimer;
    boolean alertFlag;
    /**
     * Each key array and its cache array share an index, and all four arrays are allocated with 30
     * slots in the static initializer.
     */
    static byte imageCount;
    static String[] imageKeys;
    static Image[] imageCache;
    static byte animCount;
    static String[] animKeys;
    static Animation[] animCache;
    static Actor[] actors;
    int actorCount;
    /**
     * Allocated with 50 slots; activeCount starts at 1, not 0.
     */
    static int[] activeIndices;
    static int activeCount;
    static int gold;
    static String[] dialogLines;
    static String[] nameLabels;
    static String[] descLabels;
    static String[] buttonLabels;
    static String[] helpStrings;
    static String[] recordTags;
    static byte[] keyMapA;
    static byte[] keyMapB;
    static byte[] keyMapC;
    static int[] recordXs;
    static int[] recordYs;
    static int[] recordWidths;
    static int[] recordHeights;
    static int[] recordFlags;
    static byte[] mapLayer1;
    static byte[] mapLayer2;
    static byte[] mapLayer3;
    static byte[] mapLayer4;
    static byte[] mapLayer5;
    static byte[] mapLayer6;
    static byte[] mapLayer7;
    static byte[] mapLayer8;
    static byte[] mapLayer9;
    static byte[] mapLayer10;
    static byte[] mapLayer11;
    static byte[] mapLayer12;
    Actor targetActor;
    int damageTaken;
    int heroY;
    int minOrder;
    int sortCount;
    int frontCount;
    int[] depthKeys;
    int[] depthOrder;
    int[] enemyHp;
    boolean dialogOpen;
    boolean menuOpen;
    byte[] data;
    Image snapshotImage;
    byte lastState;
    int viewX;
    int viewY;
    int viewW;
    int viewH;
    int mapCols;
    int mapRows;
    static int tileSize;
    static byte[][] spriteData;
    Image backBuffer;
    public boolean needsRepaint;
    int lastOriginX;
    int colCount;
    public int keyCode;
    public int keyState;
    public int keyRepeat;
    public int keyLast;
    public int keyPressed;
    public int keyReleased;
    public int tilesPerRow;
    int clipX;
    int clipY;
    int hudW;
    int hudH;
    int barX;
    int barY;
    int barW;
    int barH;
    int iconX;
    int iconY;
    int destX;
    int destZ;
    public int screenX;
    public int screenY;
    public int[] colOrder;
    public int[] pathY;
    int mapWidth;
    int mapHeight;
    Graphics backGraphics;
    byte[][] groundLayer;
    byte[][] mapTilesB;
    public int[] collisionX;
    public int[] collisionY;
    static String[] chapterList;
    String pendingDialog;
    int cursorIndex;
    int actorIndex;
    int actorDir;
    int animTimer;
    int animLength;
    boolean animating;
    int choiceIndex;
    int choiceCount;
    static String[] choiceLabels;
    private static int loadedCount;
    public int bonusPoints;
    private static Vector pendingEvents;
    public static Vector eventQueue;
    public static int menuPage;
    String currentScript;
    String nextScript;
    boolean cacheValid;
    static ResourceLoader mainPack;
    static ResourceLoader commonPack;
    static ResourceLoader battleRes;
    static Image hkImage;
    static Image backgroundImage;
    static Image titleBarImage;
    static Image introImageA;
    static Image introImageB;
    static Image loadingTextImage;
    static Image adImage;
    static Image rowImage;
    static Image rowSelImage;
    static Image closeImage;
    static Image iconImage;
    static Image optionImage;
    static Image mapImage;
    static Image homeImage;
    static Image dialogImage;
    static Image menuBackImage;
    static Image menuWindowImage;
    static Image menuButtonImage;
    static Image sayImage;
    static Image weaponImage;
    static Image headImage;
    static Image penImage;
    static Image overlayImage;
    static Image barShadowImage;
    static Image barHeadImage;
    static Image flagImage;
    static Image labelFrameImage;
    static Image largeNumberImage;
    static Image loadBarImage;
    static Image cacheImageA;
    static Image actionImage;
    static Image sliderImage;
    static Image bulletImage;
    static Image faintImage;
    static Image bloodImage;
    static Image dustImage;
    static Image statusImage0;
    static Image statusImage1;
    static Image iceImage;
    static Image fireImage;
    static Image electricImage;
    static Image bonusImage;
    static Image[] warriorFrames;
    static Image effectImageA;
    static Image effectImageB;
    static Image appealImage;
    static Image effectImage;
    static Image playerImage;
    static Image characterSprite;
    static Animation playerFrameSet;
    static Animation characterFrames;
    /**
     * True in the constructor and cleared after the first full image load in loadMenuAssets, so
     * later calls skip that large block.
     */
    boolean assetsPending;
    /**
     * Offsets follow from the widths of frames laid side by side: 0, then 0+28=28, then 28+28=56,
     * with the last frame 17 wide and 16 high.
     */
    int[] frameOffsets;
    int[] frameWidths;
    int[] frameHeights;
    /**
     * Sequence of indices into the three frame tables above, so step 0 uses frame 1 at offset 28
     * and step 2 uses frame 0 at offset 0.
     */
    int[] frameIndex;
    /**
     * The four particle arrays are read by a common index as x, y, width and height; index 0 gives
     * a 13 by 13 box at (122, 16).
     */
    public static byte[] particleX;
    public static byte[] particleY;
    public static byte[] particleWidth;
    public static byte[] particleHeight;
    int loadStep;
    int frameMax;
    /**
     * Stored as record 1; stageUnlocks is record 2 and cheatUnlocked is record 3, and the
     * constructor and saveRecords both rely on that order.
     */
    public static byte[] recordSettings;
    public static byte[] stageUnlocks;
    public static byte[] cheatUnlocked;
    int resultCode;
    Actor menuActor;
    public static Engine musicPlayer;
    static int[] fillPixels;
    public static boolean keyPending;
    public static boolean dirUp;
    public static boolean dirDown;
    public static boolean dirLeft;
    public static boolean cheatEnabled;
    public static boolean dirRight;
    public static int lastKey;
    public static int doubleTapWindow;
    int doubleTapCount;
    long lastSoftKeyTime;
    int elapsedSeconds;
    long lastSaveTime;
    boolean timerRunning;
    int characterLevel;
    int baseLimit;
    int bossPhase;
    int bossCounter;
    boolean bossAlive;
    int reviveCount;
    int playerHp;
    boolean invincible;
    boolean rageFull;
    boolean ultimateActive;
    int invincibleTimer;
    int rageTimer;
    /**
     * Start at 1 and 60 in the constructor.
     */
    int countdownTicks;
    int countdownSeconds;
    static boolean debugMode;
    boolean afterSave;
    int exitDelay;
    int frameCounter;

    static {
        String[] ss = {"游戏音乐", "游戏桌面", "游戏攻略"};
        heroNames = new String[]{"\u901e\u5a01\u7834\u516b\u95e8", "\u795e\u52c7\u9000\u66f9\u519b",
                "\u5999\u8ba1\u5de7\u7eb5\u706b", "\u52c7\u6b66\u6151\u66f9\u4ec1", "\u795e\u5175\u914d\u731b\u5c06",
                "\u51b2\u9635\u6276\u5371\u4e3b", "\u594b\u529b\u51fb\u7a77\u5bc7", "\u8d64\u58c1\u5efa\u5947\u529f",
                "\u6280\u5de7\u5171\u4eab"};
        resourcePath = "短信1.5破解/条";
        imageKeys = new String[30];
        imageCache = new Image[30];
        animKeys = new String[30];
        animCache = new Animation[30];
        activeIndices = new int[50];
        activeCount = 1;
        particleX = new byte[]{122, 41, 86, 0};
        particleY = new byte[]{16, 0, 3, 0};
        particleWidth = new byte[]{13, 45, 36, 41};
        particleHeight = new byte[]{13, 45, 39, 44};
        recordSettings = new byte[4];
        stageUnlocks = new byte[4];
        cheatUnlocked = new byte[2];
        doubleTapWindow = 500;
        debugMode = false;
    }

    /**
     * Order matters here: the save records are read before settings are overridden,
     * GameConfig.init runs before resourcePath is rebuilt from its price, and the thread starts
     * last, once all fields are set.
     */
    public GameScreen() {
        new String(" ");
        dialogOpen = false;
        menuOpen = false;
        lastState = 2;
        needsRepaint = true;
        cursorIndex = 0;
        assetsPending = true;
        frameOffsets = new int[]{0, 28, 56};
        frameWidths = new int[]{28, 28, 17};
        frameHeights = new int[]{23, 23, 16};
        frameIndex = new int[]{1, 2, 0, 2};
        loadStep = 0;
        frameMax = 0;
        countdownTicks = 1;
        countdownSeconds = 60;
        afterSave = false;
        frameCounter = 0;

        // Load the saved records, or create the default ones on first run
        try {
            RecordStore store;
            // Passing true creates the store if it is missing; a new MIDP store hands out record
            // IDs from 1, so the three addRecord calls below produce IDs 1, 2 and 3, which
            // getRecord and saveRecords use.
            if ((store = RecordStore.openRecordStore("SanGuoII_SMS", true)).getNumRecords() > 0) {
                recordSettings = store.getRecord(1);
                stageUnlocks = store.getRecord(2);
                cheatUnlocked = store.getRecord(3);
            } else {
                // First-run defaults: all four settings bytes are 1, only the first stage is
                // unlocked, and both cheatUnlocked bytes are 0.
                recordSettings[3] = 1;
                recordSettings[2] = 1;
                recordSettings[1] = 1;
                recordSettings[0] = 1;
                store.addRecord(recordSettings, 0, recordSettings.length);
                stageUnlocks[0] = 1;
                stageUnlocks[3] = 0;
                stageUnlocks[2] = 0;
                stageUnlocks[1] = 0;
                store.addRecord(stageUnlocks, 0, stageUnlocks.length);
                cheatUnlocked[1] = 0;
                cheatUnlocked[0] = 0;
                store.addRecord(cheatUnlocked, 0, cheatUnlocked.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            // A failure is only printed; the arrays keep whatever was assigned before it, which is
            // all zeros from the static initializer if nothing was read.
            printError(e);
        }

        // Slots 0 and 2 are overwritten in memory after loading on every start, whatever the store
        // held; they reach storage only when saveRecords runs.
        recordSettings[0] = 0;
        recordSettings[2] = 4;
        new ResourceLoader("/se.pak", true);
        GameConfig.init();
        commonPack = new ResourceLoader("/co.pak", true);
        mainPack = new ResourceLoader("/ma.pak", true);

        try {
            // Read straight from the application jar; if that fails the image stays null, and
            // loadMenuAssets may replace it from the pack when GameConfig.useAltLogo is set.
            hkImage = Image.createImage("/HKN.png");
        } catch (IOException ignored) {
        }

        // Set before the thread starts so that the thread's first pass sees state 100.
        gameState = 100;
        frameDelay = 80;
        // Depends on GameConfig.init having run above, since smsPrice is read here.
        resourcePath = "短信" + GameConfig.smsPrice + "/条";
        // A new instance always has a null gameThread, so this creates exactly one thread per
        // instance.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }

    }

    public static void printError(Exception exception) {
        exception.printStackTrace();
    }

    /**
     * Prints free heap memory; both loaders call it right after dropping references to large
     * resources.
     */
    private static void logMemory() {
        System.out.println("" + Runtime.getRuntime().freeMemory());
    }

    /**
     * Overwrites records 1 to 3 in place, so the constructor must already have created them; any
     * failure is ignored and the stored values stay as they were.
     */
    private static void saveRecords() {
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore("SanGuoII_SMS", true)).setRecord(1, recordSettings, 0, recordSettings.length);
            store.setRecord(2, stageUnlocks, 0, stageUnlocks.length);
            store.setRecord(3, cheatUnlocked, 0, cheatUnlocked.length);
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts the background MIDI track, replaces mainPack with the oe.pak pack, loads the three
     * images used in state 101, halves the frame delay to 40 and resets stateTimer before
     * switching to 101.
     */
    private void loadBattleAssets() {
        musicPlayer = new Engine("/bg.mid", "audio/midi", true);
        Engine.init();
        // Clearing the old reference before constructing the new loader lets the previous pack be
        // collected before the second one is loaded, instead of both being held at once.
        mainPack = null;
        logMemory();
        mainPack = new ResourceLoader("/oe.pak", true);
        introImageA = mainPack.loadImage("/sg0.png");
        introImageB = mainPack.loadImage("/sg1.png");
        loadingTextImage = mainPack.loadImage("/lt.png");
        stateTimer = 0;
        initFillPixels(1442840575);
        frameDelay = 40;
        gameState = 101;
    }

    /**
     * Drops the three images from loadBattleAssets, restores the 80 frame delay and loads the menu
     * images from mainPack. The large shared image set is loaded only while assetsPending is true;
     * the character sprite, its frames and menuActor are rebuilt on every call. Ends in state 102,
     * or 106 when chapterMenu already exists.
     */
    private void loadMenuAssets() {
        // Nulling these before the new loads lets their memory be reclaimed first, and logMemory
        // reports the result.
        introImageA = null;
        introImageB = null;
        loadingTextImage = null;
        logMemory();
        frameDelay = 80;
        stateTimer = 0;
        initFillPixels(-2013265920);
        backgroundImage = mainPack.loadImage("/m.png");
        titleBarImage = mainPack.loadImage("/r3.png");
        menuBackImage = mainPack.loadImage("/mbg.png");

        try {
            // Loaded from the jar rather than from mainPack; a failure leaves the field null.
            menuWindowImage = Image.createImage("/mw.png");
        } catch (IOException ignored) {
        }

        menuButtonImage = mainPack.loadImage("/mb.png");
        mainPack.loadImage("/sg.png");
        // Replaces the logo read from the jar in the constructor only when the alternate-logo flag
        // is set.
        if (GameConfig.useAltLogo) {
            hkImage = mainPack.loadImage("/aHKN.png");
        }

        // This block runs on the first call only, because assetsPending is cleared at its end.
        if (assetsPending) {
            adImage = mainPack.loadImage("/ad.png");
            rowImage = mainPack.loadImage("/r.png");
            rowSelImage = mainPack.loadImage("/rs.png");
            closeImage = mainPack.loadImage("/cls.png");
            penImage = mainPack.loadImage("/pen.png");
            iconImage = mainPack.loadImage("/ico.png");
            optionImage = mainPack.loadImage("/op.png");
            sayImage = mainPack.loadImage("/say.png");
            homeImage = mainPack.loadImage("/hm.png");
            weaponImage = mainPack.loadImage("/wp.png");
            dialogImage = mainPack.loadImage("/dg.png");
            mapImage = mainPack.loadImage("/map.png");
            faintImage = mainPack.loadImage("/faint.png");
            bloodImage = mainPack.loadImage("/blood.png");
            dustImage = mainPack.loadImage("/dust.png");
            barHeadImage = mainPack.loadImage("/bsHd.png");
            barShadowImage = mainPack.loadImage("/bsHp.png");
            effectImage = mainPack.loadImage("/pp.png");
            appealImage = mainPack.loadImage("/apl.png");
            effectImageA = mainPack.loadImage("/leaf1.png");
            effectImageB = mainPack.loadImage("/leaf2.png");
            flagImage = mainPack.loadImage("/flag.png");
            labelFrameImage = mainPack.loadImage("/num.png");
            largeNumberImage = mainPack.loadImage("/lnum.png");
            statusImage0 = mainPack.loadImage("/st0.png");
            statusImage1 = mainPack.loadImage("/st1.png");
            iceImage = mainPack.loadImage("/ice.png");
            fireImage = mainPack.loadImage("/fire.png");
            electricImage = mainPack.loadImage("/elec.png");
            bonusImage = mainPack.loadImage("/fog.png");
            loadBarImage = mainPack.loadImage("/load.png");
            sliderImage = mainPack.loadImage("/sld.png");
            mainPack.loadImage("/bsw.png");
            playerImage = mainPack.loadImage("/pl.png");
            playerFrameSet = loadAnimCached(mainPack, "/pl.crd");
            bulletImage = mainPack.loadImage("/blt.png");
            warriorFrames = new Image[3];

            // Loads /pw30.png, /pw31.png and /pw32.png into slots 0 to 2.
            for (int index = 0; index < 3; ++index) {
                warriorFrames[index] = mainPack.loadImage("/pw3" + index + ".png");
            }

            headImage = commonPack.loadImage("/head0.png");
            loadStringTables("x");
            assetsPending = false;
        }

        // Outside the assetsPending guard, so these are reloaded from commonPack every time the
        // menu assets are loaded.
        characterSprite = commonPack.loadImage("/plw0.png");
        characterFrames = loadAnimCached(commonPack, "/plw0.crd");
        menuActor = new Actor(0, 0, false, 1);
        menuActor.setAction(4);
        resultCode = 0;
        gameState = 102;
        // An existing chapterMenu makes the loader finish in state 106 instead of 102.
        if (chapterMenu != null) {
            gameState = 106;
        }

    }

    /**
     * Resets stateTimer so the new state's timing starts from zero, sets state 52 and sets the
     * shared menuPage to 4.
     */
    public final void enterMenuState() {
        stateTimer = 0;
        gameState = 52;
        menuPage = 4;
    }

    /**
     * Builds a fresh tutorial panel from tutorialMenuItems on every call, opens it and makes it
     * visible, records the state being left in prevState, then switches to state 36.
     */
    private void openTutorialMenu() {
        tutorialMenu = new MenuPanel(tutorialMenuItems, rowImage, 0, 20, tutorialMenuItems.length, 70, 26);
        tutorialMenu.init();
        tutorialMenu.reset();
        tutorialMenu.open();
        tutorialMenu.setVisible(true);
        prevState = gameState;
        gameState = 36;
    }
}
