/*
 * Sets up the game's main canvas, which keeps nearly all of its data in static fields, the shared
 * menu text tables, image and animation caches, and three small save arrays. The constructor reads
 * those save arrays from a record store, or writes defaults on first run, and opens the resource
 * packs. It then sets gameState to 100 and starts a thread on this object. loadIntroAssets and
 * loadMenuAssets swap resource packs and images and move gameState to 101, then to 102 or 106.
 * saveRecords writes the three arrays back under the same record IDs the constructor created.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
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
    /**
     * Fixed label arrays for the main, level, pause, tutorial, item and revive menus and the stage
     * list; being static, every panel built from them shares one copy.
     */
    /**
     * Entries of the title menu; its length is also passed to MenuPanel as the row count, and with
     * four cloud rows the fourth entry gets no row of its own.
     */
    static final String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "\u6e38\u620f\u8bbe\u7f6e",
            "QQ\u6e38\u620f\u4e2d\u5fc3", "\u9000\u51fa\u6e38\u620f"};
    static final String[] levelMenuItems = {"\u5173\u5361\u9009\u62e9", "\u6e38\u620f\u6559\u5b66"};
    static final String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u64cd\u4f5c\u8bf4\u660e", "\u6e38\u620f\u8bbe\u7f6e",
            "\u9000\u51fa\u6e38\u620f"};
    static final String[] aboutMenuItems = {"\u6e38\u620f\u7b80\u4ecb", "\u64cd\u4f5c\u8bf4\u660e", "\u5173\u4e8e\u6e38\u620f"};
    /**
     * Four names, matching the four bytes of stageUnlocked that the constructor creates and saves.
     */
    static final String[] stageNames = {"\u7834\u9635\u9000\u66f9\u519b", "\u7eb5\u706b\u711a\u65b0\u91ce",
            "\u957f\u5742\u6551\u5e7c\u4e3b", "\u8d64\u58c1\u9707\u5978\u96c4"};
    /**
     * Index 0 is the off label and index 1 the on label.
     */
    /**
     * Index 0 and 1 are the two choices drawn on the sound screen; which one is highlighted
     * follows recordSettings[0].
     */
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
    /**
     * The state that `run()` goes back to when state 16 has lasted `stateDuration` ticks.
     */
    /**
     * State to return to when an overlay such as the sound, weapon, info, action or confirm panel
     * closes.
     */
    /**
     * Holds the screen state that was current when a panel opened; showMessagePanel and
     * initActionPanel save it before switching gameState.
     */
    /**
     * State that closeTextPanel returns to; if state already equals it, closeTextPanel switches to state
     * 11 instead.
     */
    /**
     * Saved by showSpeaker and layoutText just before they replace gameState, so the earlier state
     * can be restored once the dialogue or text is closed.
     */
    /**
     * gameState saved by scrollCameraBy and command 'q' so a temporary state can hand control back;
     * stopAnim restores it and then leaves 15 here.
     */
    byte previousState;
    /**
     * Holds the state saved by hideNotify, which is never 53, so restoreState can return to it.
     */
    byte stateBeforeHide;
    /**
     * Static, so every instance and thread reads the same current state code; the methods below
     * set 100, 101, 102, 106, 52 and 36.
     */
    /**
     * Selects the branch taken in `run()` each frame; -1 releases the music player, exits the
     * application and ends the loop.
     */
    /**
     * Shared mode code; the builders below set it to 34, 51 or 110 to switch what is shown and
     * handled.
     */
    /**
     * Current screen mode shared by all instances; keyReleased acts only in state 11, and the
     * panel builders switch it to 107 or 104.
     */
    /**
     * Selects the branch paint draws; paint itself sets it to 103 once the cloud reveal of state
     * 102 is complete.
     */
    /**
     * Values set in the code shown: 12 for a speaker dialogue, 14 for a text panel, 109 when a
     * battle restarts.
     */
    static byte gameState;
    int selectedStage;
    MenuPanel pauseMenu;
    MenuPanel itemMenu;
    MenuPanel dialogPanel;
    MenuPanel aboutMenu;
    MenuPanel actionPanel;
    MenuPanel titleMenu;
    MenuPanel soundMenu;
    MenuPanel levelMenu;
    MenuPanel chapterMenu;
    MenuPanel messagePanel;
    MenuPanel weaponMenu;
    MenuPanel tutorialMenu;
    MenuPanel cheatMenu;
    MenuPanel shopPanel;
    MenuPanel reviveMenu;
    MenuPanel optionMenu;
    MenuPanel heroMenu;
    private Thread gameThread;
    /**
     * 80 at startup and in the menu loader, 40 after loadIntroAssets.
     */
    /**
     * Target frame length in milliseconds; `run()` sleeps for whatever the frame's work did not
     * use, and the code sets it to 80, 160 or 240.
     */
    public static int frameDelay;
    static Actor player;
    /**
     * Effect slots 0 to 19, filled by `addEffect` and emptied by `updateEffects` once a sprite
     * reports `finished`.
     */
    /**
     * Scene sprites drawn in two passes: entries whose front flag is false go under the actors,
     * the rest over them; paint walks indexes 0 to 19, so the array needs at least 20 slots.
     */
    static Sprite[] sprites;
    Sprite newEffect;
    /**
     * Camera offsets in pixels; the boss summon uses -cameraX >> 4 and -cameraY >> 4 as the tile
     * where the visible area starts.
     */
    /**
     * View offset in pixels that positions are shifted by, so it goes negative as the view moves
     * right or down, and -cameraX >> 4 is the first visible tile column.
     */
    /**
     * Added to world coordinates when sprites and actors are drawn, so it shifts the whole scene,
     * not the screen.
     */
    static int cameraX;
    static int cameraY;
    String stagePackName = null;
    String[] triggerScripts;
    /**
     * Parallel to triggerScripts: entry i holds the 2-byte code read in front of triggerScripts[i], which
     * findTextIndex searches.
     */
    int[] triggerCells;
    /**
     * Read after canMove fails: for aiType 0 it starts a detour, for aiType 2 it makes the unit
     * idle and turn.
     */
    /**
     * Reset to false on each canMove call that reaches the map test, and set true only when a map
     * cell stops the move. An actor overlap leaves it false.
     */
    boolean blocked;
    int textX;
    /**
     * Id of the last unit found in attack range of the player or hostage; team 1 units of aiType 2
     * use it as an index into actors to pick their own target.
     */
    /**
     * Stays -1 when the last canMove touched no actor. Under camp 1 and camp 2 it holds an index
     * into actors; under camp 0 it holds the moving actor's own id.
     */
    int contactId;
    int killerId;
    /**
     * Cursor into mapData; readByte and the text-line loop in loadLevel advance it, so every map
     * field must be read in file order.
     */
    int readPos;
    /**
     * Parity counter for HUD effects: even values show the red minimap dot and low-HP red, odd
     * values the green MP overlay; values up to 3 flash the portrait in state 12.
     */
    int stateTimer;
    long elapsedTicks;
    /**
     * Counts frames in state 11; `maybeSpawnEffect` reads it as a timer.
     */
    int battleTicks;
    /**
     * Holds a map cell index, not a Y coordinate. movePlayer compares it with the current cell so
     * a cell's script fires only on the step that enters the cell, not on every step inside it.
     */
    int lastPlayerCell;
    /**
     * Boss bar control: once bossMode is on and actors[bossIndex] is in attack range, drawHud sets
     * bossBarShown and never clears it.
     */
    boolean bossMode;
    int bossIndex;
    boolean bossBarShown;
    /**
     * Pixels still to scroll on each axis; the sign gives the direction and updateAnim moves them
     * toward zero by moveSpeed per tick, the last step by what remains.
     */
    int moveRemainX;
    int moveRemainY;
    int moveSpeed;
    /**
     * Camera tile saved by scrollCameraTo so that restoreCamera can scroll back to it.
     */
    int savedCameraCol;
    int savedCameraRow;
    static int currentEffect;
    int effectTicks;
    boolean effectRunning;
    int stateDuration;
    boolean respawnEnabled;
    boolean hasHostage;
    boolean hasEscort;
    /**
     * Slot in actors of the escorted ally, or -1 when there is none; hasHostage and hasEscort
     * tell which of the two behaviours applies.
     */
    /**
     * -1 means there is no ally; resolveCombat tests for this before it reads actors[allyIndex].
     */
    /**
     * Slot of the NPC added by addAllyNpc, or -1 when none; command 'u' and removeNpc read it.
     */
    int allyIndex;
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
    /**
     * Shared actor table indexed by slot; the boss summon adds no more once actorCount reaches
     * 119.
     */
    /**
     * Entries activeIndices[0..activeCount) are indices into actors that drawActors sorts and
     * draws each frame.
     */
    /**
     * Slots 1 to actorCount are in use; null entries are free and allocNpcSlot reuses them first.
     */
    static Actor[] actors;
    int actorCount;
    /**
     * Allocated with 50 slots; activeCount starts at 1, not 0.
     */
    /**
     * Rebuilt every frame; entry 0 is always actor 0 (the player), and the rest are indices of
     * actors that pass `isOnScreen`.
     */
    /**
     * Slot 0 is treated as the player: canMove handles i == 0 as the player contact, and
     * resolveCombat starts its loop at 1.
     */
    static int[] activeIndices;
    static int activeCount;
    /**
     * Besides its other uses, loadStringTables stores the record count here, and every per-record
     * array is sized from it.
     */
    static int kindCount;
    static String[] dialogLines;
    static String[] kindImageNames;
    static String[] kindAnimNames;
    static String[] kindScripts;
    static String[] helpStrings;
    static String[] recordTags;
    static byte[] kindCategory;
    static byte[] kindRank;
    static byte[] kindAiType;
    static int[] kindBoxX;
    static int[] kindBoxY;
    static int[] kindBoxWidth;
    static int[] kindBoxHeight;
    static int[] kindMaxHp;
    static byte[] kindSpeed;
    static byte[] kindPower;
    static byte[] kindSightRange;
    static byte[] kindAttackChance;
    static byte[] kindAttackDelay;
    static byte[] kindReach;
    static byte[] kindCourage;
    static byte[] kindAttackFlag;
    static byte[] kindFlags;
    static byte[] kindMoveState;
    static byte[] kindMaxRage;
    static byte[] kindFixedDamage;
    Actor currentActor;
    int minDepthKey;
    int minDepthPos;
    int minOrder;
    int sortCount;
    int frontCount;
    /**
     * Per-frame scratch rebuilt by drawActors: depth keys, the activeIndices positions they belong
     * to, and in frontPositions the positions of front-layer actors.
     */
    int[] depthKeys;
    int[] depthOrder;
    int[] frontPositions;
    /**
     * One-use flags for the health and rage helpers, cleared whenever an unlocked chapter is
     * loaded from state 106.
     */
    /**
     * While either boost flag is set, paint shows the countdown and counts countdownSeconds down;
     * both flags are cleared together when it reaches zero.
     */
    boolean infiniteHealth;
    boolean infiniteRage;
    /**
     * isPassable reads a cell's layer bytes starting at offset cell * 2 + 4.
     */
    byte[] mapData;
    /**
     * Tile sheet that map tiles are copied from.
     */
    Image tileSheet;
    /**
     * isPassable uses this as the number of layer bytes it checks for each cell.
     */
    byte cellLayerCount;
    /**
     * Map size in tiles; groundLayer, overlayLayer and tileTransforms are indexed [column][row].
     */
    /**
     * The map, back sprites, actors and mission icon are drawn only when both counts are nonzero.
     */
    /**
     * The map is mapColumns * tileWidth pixels wide and mapRows * tileHeight pixels high. canMove,
     * canPlace and moveCamera all take their limits from these products.
     */
    int mapColumns;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int viewCols;
    int viewRows;
    /**
     * Map width in pixels, mapColumns times tileWidth; for example 40 tiles of 16 pixels give 640.
     */
    static int mapPixelWidth;
    /**
     * Per cell, the low 3 bits give the ground tile's transform and the bits above them give the
     * overlay tile's transform.
     */
    static byte[][] tileTransforms;
    /**
     * Ring buffer of (viewWidthTiles + 1) by (viewHeightTiles + 1) slots of 16 pixels, one more than the visible
     * tiles, so a partly shown edge tile is always present.
     */
    Image backBuffer;
    /**
     * When true, scrollMap redraws the whole buffer and resets the slot maps instead of scrolling.
     */
    public boolean mapDirty;
    /**
     * Tile column currently held by the buffer's logical column 0; lastOriginY plays the same role
     * for rows.
     */
    int lastOriginX;
    int lastOriginY;
    /**
     * Reused by the map code as scratch: originCol and originRow are the origin tile column and row,
     * slotCount a loop bound, colDelta and rowDelta the column and row deltas, tileId a tile
     * id.
     */
    public int originCol;
    public int originRow;
    public int slotCount;
    public int colDelta;
    public int rowDelta;
    public int tileId;
    /**
     * Tiles per row of the sheet; redrawMap uses it to derive a tile's source position.
     */
    public int tilesPerRow;
    /**
     * Scratch for drawMapBuffer's four-piece case: seam coordinates and the shifted origin.
     */
    int seamX;
    int seamY;
    int shiftedX;
    int shiftedY;
    /**
     * subTileX and subTileY hold the sub-tile pixel offset of the view; wrapSlotX and wrapSlotY hold the wrap slots.
     */
    int wrapSlotX;
    int wrapSlotY;
    int subTileX;
    int subTileY;
    int tileSrcX;
    int tileSrcY;
    int destX;
    int destY;
    /**
     * Visible tiles across and down minus one; the buffer holds one extra of each.
     */
    public int viewWidthTiles;
    public int viewHeightTiles;
    /**
     * colOrder[slot] is the column offset from the origin held in that buffer column, and rowOrder
     * the same for rows; both are identity after a full redraw.
     */
    public int[] colOrder;
    public int[] rowOrder;
    /**
     * Advanced or retreated by as many slots as the view scrolled; drawMapBuffer uses it as the
     * buffer column shown first.
     */
    int colWrap;
    int rowWrap;
    /**
     * Context scrollMap draws new strips through; its fill sizes come from backBuffer.
     */
    Graphics backGraphics;
    byte[][] groundLayer;
    byte[][] overlayLayer;
    /**
     * Pixel origin of each 16x16 cell in the tile image, indexed row * tilesPerRow + col.
     */
    /**
     * Indexed by tile id minus 1, these give the source x and y in tileSheet; scrollMap uses
     * them while redrawMap computes positions from tilesPerRow.
     */
    public int[] tileSheetX;
    public int[] tileSheetY;
    /**
     * Lines paged through in state 12; moving past its last index ends that screen.
     */
    /**
     * Text rows listed one at a time in the bottom strip of state 12, starting at speechLineIndex.
     */
    static String[] speechLines;
    String speakerPrefix;
    int speechLineIndex;
    int actorIndex;
    int actorDir;
    int animTimer;
    int animLength;
    boolean animating;
    int textTimeout;
    int textElapsed;
    static String[] textLines;
    /**
     * Items loaded so far; with scriptEntry it gives the percentage and the fill height of the
     * loading bar.
     */
    /**
     * Index into scriptLines of the current line; loadScript resets it to 0, and runScript and ';'
     * set it to -1.
     */
    private static int scriptPos;
    public int scriptEntry;
    private static Vector scriptLines;
    /**
     * StageInfo entries (name, value) appended by command '7' and looked up by name through
     * indexOfVariable.
     */
    public static Vector variables;
    /**
     * Set to 3 after scripted moves and state changes.
     */
    /**
     * damageUnit sets this to 4 while it places summoned actors and back to 3 on every way out of
     * that block.
     */
    /**
     * 5 lets a cell or an actor start a script, 3 follows a script load, and 4 is set while
     * dialogue, text, an actor animation or autoScroll is running.
     */
    public static int scriptState;
    String scriptName;
    String currentTask;
    /**
     * When true, closeTextPanel sets scriptState to 3.
     */
    boolean cacheValid;
    static ResourceLoader resources;
    static ResourceLoader commonPack;
    static ResourceLoader soundPack;
    static Image hkImage;
    static Image backgroundImage;
    static Image bgImage2;
    static Image introImageA;
    static Image introImageB;
    static Image arrowImage;
    static Image scrollArrowImage;
    static Image menuImage;
    static Image rowSelImage;
    static Image closeImage;
    static Image iconImage;
    static Image optionImage;
    static Image mapImage;
    static Image homeImage;
    static Image dialogImage;
    static Image cloudImage;
    static Image titleCaptionImage;
    static Image rowMarkerImage;
    static Image hudStripImage;
    static Image weaponImage;
    static Image headImage;
    static Image penImage;
    static Image bossBarImage;
    static Image barShadowImage;
    static Image barHeadImage;
    static Image flagImage;
    static Image numberImage;
    static Image largeNumberImage;
    static Image loadBarImage;
    static Image endingBackdropImage;
    static Image endingGroundImage;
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
    static Image fogImage;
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
    /**
     * These four arrays, indexed by effect frame, give the source rectangle inside bulletImage for
     * each attack particle frame.
     */
    public static byte[] particleX;
    public static byte[] particleY;
    public static byte[] particleWidth;
    public static byte[] particleHeight;
    int effectFrame;
    int frameMax;
    /**
     * Stored as record 1; stageUnlocked is record 2 and cheatUnlocked is record 3, and the
     * constructor and saveRecords both rely on that order.
     */
    /**
     * Persistent settings: index 0 is music on or off, 1 is a one-bit toggle, 2 is how many
     * chapter names are listed, 3 is how many weapons are owned.
     */
    /**
     * Entry 0 equal to 1 makes the sound screen highlight onOffOptions[1] instead of
     * onOffOptions[0].
     */
    public static byte[] recordSettings;
    /**
     * One byte per stage, 1 when that stage can be loaded.
     */
    /**
     * Entries equal to 1 are counted as unlocked; four or more switch the shop header to its
     * all-open text.
     */
    public static byte[] stageUnlocked;
    /**
     * Index 1 set to 1 enables the third special attack.
     */
    public static byte[] cheatUnlocked;
    /**
     * In state 103 it is the menu row whose side markers are drawn, at 25 pixels per row.
     */
    int titleSelection;
    Actor menuActor;
    public static Image panelFillImage;
    public static Engine musicPlayer;
    /**
     * One 16-row strip of screenWidth pixels, all one colour, built by initFillPixels and drawn
     * repeatedly by drawFillRows.
     */
    static int[] fillPixels;
    public static boolean keyPending;
    /**
     * Held-direction flags, all cleared on any key release and read each frame by handleInput.
     */
    public static boolean dirUp;
    public static boolean dirDown;
    public static boolean dirLeft;
    public static boolean dirRight;
    public static boolean inputLocked;
    public static int lastKey;
    public static int doubleTapWindow;
    /**
     * Counts attack presses that came closer together than doubleTapWindow; a value of 2 advances
     * the combo.
     */
    int doubleTapCount;
    /**
     * Time of the previous attack press, compared against doubleTapWindow.
     */
    long lastAttackPressTime;
    /**
     * Counts quick direction presses; reaching 1 sets dashing and resets it.
     */
    int dirTapCount;
    /**
     * Time of the previous direction press, used only for double-tap detection here.
     */
    long lastDirPressTime;
    /**
     * movePlayer clears it whenever a step is blocked, so the player falls back to action 0 on the
     * next successful move.
     */
    boolean dashing;
    /**
     * Weapon last passed to equipWeapon; damageUnit copies it into lastHitWeapon and uses it to
     * choose the stun chance.
     */
    /**
     * Frame index handed to drawFrame for the weapon icon.
     */
    int weaponIndex;
    /**
     * Set to score plus a per-weapon offset by equipWeapon; initPlayer starts it equal to score.
     */
    /**
     * Added to the level base in resolveCombat to give the player's damage value.
     */
    int baseLimit;
    int thrustVariant;
    /**
     * Only 11, 32 and 42 draw a mission icon, each with the count looked up by getVariable.
     */
    /**
     * Mirror of the variable "s", kept current by setVariable.
     */
    int missionType;
    boolean tutorialMode;
    int goalAction;
    int goalPhase;
    boolean goalReached;
    /**
     * Ensures the boss summons reinforcements only once.
     */
    boolean bossEnraged;
    /**
     * Cleared when the waypoint-following unit reaches its last waypoint.
     */
    boolean trackTarget;
    int targetIndex;
    /**
     * Index of the last waypoint reached by the aiType 33 unit; it heads for the next one.
     */
    int waypointIndex;
    /**
     * Start at 1 and 60 in the constructor.
     */
    /**
     * Counts paint calls while a boost runs; every tenth call takes one from countdownSeconds.
     */
    int countdownTicks;
    int countdownSeconds;
    static boolean debugMode;
    /**
     * In state 102, false makes paint build the menus and return at once instead of playing the
     * cloud reveal.
     */
    boolean menusBuilt;
    /**
     * Return state for the unlock offer in state 110; the value 127 is handled separately on every
     * exit path.
     */
    /**
     * 127 swaps the left soft-key label on the state 110 screen.
     */
    int cheatLevel;
    /**
     * Counts drawHud calls only while the boss bar is shown and paces the boss regeneration.
     */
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
        stageUnlocked = new byte[4];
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
        infiniteHealth = false;
        infiniteRage = false;
        cellLayerCount = 2;
        mapDirty = true;
        speechLineIndex = 0;
        assetsPending = true;
        frameOffsets = new int[]{0, 28, 56};
        frameWidths = new int[]{28, 28, 17};
        frameHeights = new int[]{23, 23, 16};
        frameIndex = new int[]{1, 2, 0, 2};
        effectFrame = 0;
        frameMax = 0;
        countdownTicks = 1;
        countdownSeconds = 60;
        menusBuilt = false;
        frameCounter = 0;

        // Load the saved records, or create the default ones on first run
        RecordStore store = null;
        try {
            // Passing true creates the store if it is missing; a new MIDP store hands out record
            // IDs from 1, so the three addRecord calls below produce IDs 1, 2 and 3, which
            // getRecord and saveRecords use.
            if ((store = RecordStore.openRecordStore("SanGuoII_SMS", true)).getNumRecords() > 0) {
                recordSettings = store.getRecord(1);
                stageUnlocked = store.getRecord(2);
                cheatUnlocked = store.getRecord(3);
            } else {
                // First-run defaults: all four settings bytes are 1, only the first stage is
                // unlocked, and both cheatUnlocked bytes are 0.
                recordSettings[3] = 1;
                recordSettings[2] = 1;
                recordSettings[1] = 1;
                recordSettings[0] = 1;
                store.addRecord(recordSettings, 0, recordSettings.length);
                stageUnlocked[0] = 1;
                stageUnlocked[3] = 0;
                stageUnlocked[2] = 0;
                stageUnlocked[1] = 0;
                store.addRecord(stageUnlocked, 0, stageUnlocked.length);
                cheatUnlocked[1] = 0;
                cheatUnlocked[0] = 0;
                store.addRecord(cheatUnlocked, 0, cheatUnlocked.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            // A failure is printed and the store closed; the arrays keep whatever was assigned
            // before it, which is all zeros from the static initializer if nothing was read.
            printError(e);
            closeStore(store);
        }

        // Slots 0 and 2 are overwritten in memory after loading on every start, whatever the store
        // held; they reach storage only when saveRecords runs.
        recordSettings[0] = 0;
        recordSettings[2] = 4;
        soundPack = new ResourceLoader("/se.pak", true);
        GameConfig.init();
        commonPack = new ResourceLoader("/co.pak", true);
        resources = new ResourceLoader("/ma.pak", true);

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

    /** Closes a store that a failed read or write left open; null or a failed close is ignored. */
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Prints free heap memory; both loaders call it right after dropping references to large
     * resources.
     */
    private static void logMemory() {
        System.out.println("" + Runtime.getRuntime().freeMemory());
    }

    /**
     * Overwrites records 1 to 3 in place, so the constructor must already have created them; a
     * failure is printed, the store closed, and the records not yet written stay as they were.
     */
    private static void saveRecords() {
        RecordStore store = null;
        try {
            (store = RecordStore.openRecordStore("SanGuoII_SMS", true)).setRecord(1, recordSettings, 0, recordSettings.length);
            store.setRecord(2, stageUnlocked, 0, stageUnlocked.length);
            store.setRecord(3, cheatUnlocked, 0, cheatUnlocked.length);
            store.closeRecordStore();
        } catch (Exception e) {
            printError(e);
            closeStore(store);
        }
    }

    /**
     * Starts the background MIDI track, replaces resources with the oe.pak pack, loads the three
     * images used in state 101, halves the frame delay to 40 and resets stateTimer before
     * switching to 101.
     */
    private void loadIntroAssets() {
        musicPlayer = new Engine("/bg.mid", "audio/midi", true);
        Engine.playMusic();
        // Clearing the old reference before constructing the new loader lets the previous pack be
        // collected before the second one is loaded, instead of both being held at once.
        resources = null;
        logMemory();
        resources = new ResourceLoader("/oe.pak", true);
        introImageA = resources.loadImage("/sg0.png");
        introImageB = resources.loadImage("/sg1.png");
        arrowImage = resources.loadImage("/lt.png");
        stateTimer = 0;
        initFillPixels(1442840575);
        frameDelay = 40;
        gameState = 101;
    }

    /**
     * Drops the three images from loadIntroAssets, restores the 80 frame delay and loads the menu
     * images from resources. The large shared image set is loaded only while assetsPending is true;
     * the character sprite, its frames and menuActor are rebuilt on every call. Ends in state 102,
     * or 106 when chapterMenu already exists.
     */
    private void loadMenuAssets() {
        // Nulling these before the new loads lets their memory be reclaimed first, and logMemory
        // reports the result.
        introImageA = null;
        introImageB = null;
        arrowImage = null;
        logMemory();
        frameDelay = 80;
        stateTimer = 0;
        initFillPixels(-2013265920);
        backgroundImage = resources.loadImage("/m.png");
        bgImage2 = resources.loadImage("/r3.png");
        cloudImage = resources.loadImage("/mbg.png");

        try {
            // Loaded from the jar rather than from resources; a failure leaves the field null.
            titleCaptionImage = Image.createImage("/mw.png");
        } catch (IOException ignored) {
        }

        rowMarkerImage = resources.loadImage("/mb.png");
        panelFillImage = resources.loadImage("/sg.png");
        // Replaces the logo read from the jar in the constructor only when the alternate-logo flag
        // is set.
        if (GameConfig.useAltLogo) {
            hkImage = resources.loadImage("/aHKN.png");
        }

        // This block runs on the first call only, because assetsPending is cleared at its end.
        if (assetsPending) {
            scrollArrowImage = resources.loadImage("/ad.png");
            menuImage = resources.loadImage("/r.png");
            rowSelImage = resources.loadImage("/rs.png");
            closeImage = resources.loadImage("/cls.png");
            penImage = resources.loadImage("/pen.png");
            iconImage = resources.loadImage("/ico.png");
            optionImage = resources.loadImage("/op.png");
            hudStripImage = resources.loadImage("/say.png");
            homeImage = resources.loadImage("/hm.png");
            weaponImage = resources.loadImage("/wp.png");
            dialogImage = resources.loadImage("/dg.png");
            mapImage = resources.loadImage("/map.png");
            faintImage = resources.loadImage("/faint.png");
            bloodImage = resources.loadImage("/blood.png");
            dustImage = resources.loadImage("/dust.png");
            barHeadImage = resources.loadImage("/bsHd.png");
            barShadowImage = resources.loadImage("/bsHp.png");
            effectImage = resources.loadImage("/pp.png");
            appealImage = resources.loadImage("/apl.png");
            effectImageA = resources.loadImage("/leaf1.png");
            effectImageB = resources.loadImage("/leaf2.png");
            flagImage = resources.loadImage("/flag.png");
            numberImage = resources.loadImage("/num.png");
            largeNumberImage = resources.loadImage("/lnum.png");
            statusImage0 = resources.loadImage("/st0.png");
            statusImage1 = resources.loadImage("/st1.png");
            iceImage = resources.loadImage("/ice.png");
            fireImage = resources.loadImage("/fire.png");
            electricImage = resources.loadImage("/elec.png");
            fogImage = resources.loadImage("/fog.png");
            loadBarImage = resources.loadImage("/load.png");
            sliderImage = resources.loadImage("/sld.png");
            resources.loadImage("/bsw.png");
            playerImage = resources.loadImage("/pl.png");
            playerFrameSet = loadAnimCached(resources, "/pl.crd");
            bulletImage = resources.loadImage("/blt.png");
            warriorFrames = new Image[3];

            // Loads /pw30.png, /pw31.png and /pw32.png into slots 0 to 2.
            for (int index = 0; index < 3; ++index) {
                warriorFrames[index] = resources.loadImage("/pw3" + index + ".png");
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
        titleSelection = 0;
        gameState = 102;
        // An existing chapterMenu makes the loader finish in state 106 instead of 102.
        if (chapterMenu != null) {
            gameState = 106;
        }

    }

    /**
     * Resets stateTimer so the new state's timing starts from zero, sets state 52 and sets
     * scriptState to 4.
     */
    public final void startSuperSpecial() {
        stateTimer = 0;
        gameState = 52;
        scriptState = 4;
    }

    /**
     * Builds a fresh tutorial panel from tutorialMenuItems on every call, opens it and makes it
     * visible, records the state being left in previousState, then switches to state 36.
     */
    private void openTutorialMenu() {
        tutorialMenu = new MenuPanel(tutorialMenuItems, menuImage, 0, 20, tutorialMenuItems.length, 70, 26);
        tutorialMenu.measure();
        tutorialMenu.refresh();
        tutorialMenu.alignCenter();
        tutorialMenu.setVisible(true);
        previousState = gameState;
        gameState = 36;
    }

/*
 * Runs the game's main loop and keeps the battle, menu and ending state for the whole program.
 * `run()` repeats one frame at a time: it handles any pending key, ticks the frame, then does the
 * work for the current `gameState` number, redraws, and sleeps until `frameDelay` milliseconds
 * have passed. Actors, the active-actor index list, the 20 effect slots, and the image and
 * animation caches are static and shared by all methods. `initCaches` must run before
 * `loadImageCached` or `loadAnimCached`, because those methods fill the arrays it creates.
 */


	private void showEnding() {
		stateTimer = 0;
		tileSheet = null;
		mapData = null;
		triggerScripts = null;
		actors = null;
		currentActor = null;
		// Creates new empty caches so that images cached for the battle are not returned while the
		// ending loads.
		initCaches();
		System.gc();
		logMemory();
		resources = null;
		resources = new ResourceLoader("/oe.pak", true);
		endingBackdropImage = resources.loadImage("/m.png");
		endingGroundImage = resources.loadImage("/vic1.png");
		String[] endingLines = wrapText(
				"\n\n曹操在孙、刘两家联手之下，败于赤壁，仓皇北归。诸葛亮则趁机以曹军旗帜设奇兵夺得数座城池。刘备军迅速整顿兵马，又派赵云、关、张等大将连下数城，荆州遂在囊中。后以荆州为根基，取西川、平汉中，东合孙权，北拒曹操，天下终成三分鼎足之势。赵云亦因助刘备创下霸业，而被封为“五虎上将”之一，名传千秋。\n\n"
						+ "全剧终！\n\n感谢您的支持！\n",
				ScreenCanvas.screenWidth - 40);
		// Line height is 6/5 of the font height; for example, a 16-pixel font gives 19 pixels.
		int lineHeight = ScreenCanvas.smallFont.getHeight() * 6 / 5;
		// The panel starts at y 187 and shows as many rows as fit below that; a 320-pixel screen
		// with 19-pixel lines gives (320-187)/19 = 7 rows.
		messagePanel = new MenuPanel(endingLines, null, 0, 187,
				(ScreenCanvas.screenHeight - 187) / lineHeight, ScreenCanvas.screenWidth - 35,
				lineHeight);
		messagePanel.textColor = 0xffffff;
		messagePanel.scrollStep = 2;
		messagePanel.measure();
		messagePanel.setMargin(2, 5);
		messagePanel.showFrame = false;
		messagePanel.autoScroll = true;
		messagePanel.selectable = false;
		messagePanel.showCursor = false;
		// In state 17, `run()` updates this panel and plays action 2 on `menuActor` every frame.
		gameState = 17;
	}

	private void startPlayerDeath() {
		player.stop();
		player.setDirection(getAttackDirection(actors[killerId], currentActor));
		// Directions 1 to 4 move +Y, -X, -Y and +X; the switch flips to the opposite direction
		// when one step of 30 times `speed` would reach a map edge. For example, with speed 2 the
		// step is 60, so at posY 500 on a 540-pixel-high map, 560 >= 540 and the direction becomes
		// 3.
		int step = player.speed * 30;
		// Turn back when the step would leave the map
		switch (player.direction) {
		case 1:
			if (player.posY + step >= tileHeight * mapRows) {
				player.setDirection(3);
			}
			break;
		case 2:
			if (player.posX - step <= 0) {
				player.setDirection(4);
			}
			break;
		case 3:
			if (player.posY - step <= 0) {
				player.setDirection(1);
			}
			break;
		case 4:
			if (player.posX + step >= tileWidth * mapColumns) {
				player.setDirection(2);
			}
			break;
		}
		// In state 18, `run()` waits until this action reaches its last frame and then opens the
		// revive menu.
		player.setAction(12);
		frameDelay = 240;
		gameState = 18;
	}

	private void showReviveMenu() {
		frameDelay = 80;
		reviveMenu = new MenuPanel(reviveMenuItems, menuImage, 0, 0,
				reviveMenuItems.length, 55, 26);
		reviveMenu.measure();
		reviveMenu.alignCenter();
		reviveMenu.refresh();
		reviveMenu.setVisible(true);
		reviveMenu.showCursor = false;
		// State 38 has no case of its own, so `run()` only redraws while the menu is up.
		gameState = 38;
	}

	public final void run() {
		while (true) {
			if (gameState == -1) {
				musicPlayer.release();
				AppController.exit();
				return;
			}

			long frameStart = System.currentTimeMillis();

			// Keys are applied on this thread at the start of a frame, so the state changes they
			// cause come before that frame's update.
			if (keyPending) {
				handleKey(lastKey);
				keyPending = false;
			}

			// State 53 is the only state that skips `stepScript`.
			if (gameState != 53) {
				stepScript();
			}

			stateTimer++;
			elapsedTicks += 1L;

			switch (gameState) {
			case 11:
			case 15:
			case 16: {
				if (gameState == 11) {
					battleTicks++;
					if (infiniteHealth) {
						player.hp = player.maxHp;
					}
					if (infiniteRage) {
						player.rage = player.maxRage;
					}

					// Slot 0 is always the player; other actors are checked from index 1 to
					// `actorCount` inclusive, and only those in range are updated this frame.
					activeCount = 1;
					activeIndices[0] = 0;
					currentActor = null;
					int i;
					for (i = 1; i <= actorCount; i++) {
						currentActor = actors[i];
						if (currentActor != null) {
							if (isOnScreen(currentActor)) {
								activeIndices[activeCount] = i;
								activeCount++;
								currentActor.update();
							} else if (currentActor.action == 12) {
								removeNpc(i);
							}
						}
					}

					checkGoal(tutorialMode);

					// A scripted move runs while `animTimer` is at most `animLength`, so it lasts
					// `animLength`+1 frames from 0. After that the actor is reset, input waits 3
					// frames, and `actorIndex` goes back to -1.
					if (animating) {
						Actor actor = actors[actorIndex];
						if (animTimer++ <= animLength) {
							if (actorIndex == 0) {
								dashing = false;
								movePlayer(actorDir);
								player.update();
							} else if (canMove(actor)) {
								stepActor(actor);
							}
						} else {
							actor.stop();
							animating = false;
							scriptState = 3;
							actorIndex = -1;
						}
					} else {
						// AI runs from index 1, because slot 0 is the player, who is driven by
						// `handleInput`.
						handleInput();
						for (i = 1; i < activeCount; i++) {
							currentActor = null;
							currentActor = actors[activeIndices[i]];
							if (currentActor != null) {
								updateUnitAI(currentActor);
							}
						}
						// The tracked target keeps its AI running even when it is outside the
						// range that put actors on the active list.
						if (trackTarget && actors[targetIndex] != null
								&& !isOnScreen(actors[targetIndex])) {
							updateUnitAI(actors[targetIndex]);
						}
					}
					maybeSpawnEffect();
					updateEffects();
				} else {
					// States 15 and 16 rebuild the active list without updating actors; only state
					// 16 then updates them, including the player, and it times out back to
					// `previousState`.
					if (effectRunning) {
						updateAnim();
					}
					activeCount = 1;
					activeIndices[0] = 0;
					currentActor = null;
					int i;
					for (i = 1; i <= actorCount; i++) {
						currentActor = actors[i];
						if (currentActor != null && isOnScreen(currentActor)) {
								activeIndices[activeCount] = i;
								activeCount++;
						}
					}

					if (gameState == 16) {
						for (i = 0; i < activeCount; i++) {
							if (actors[activeIndices[i]] != null) {
								actors[activeIndices[i]].update();
							}
						}
						if (stateTimer >= stateDuration) {
							scriptState = 3;
							gameState = previousState;
						}
					}
				}
				repaintNow();
				break;
			}

			case 14:
				// Adds the frame length in milliseconds each frame, so with `frameDelay` 80 and
				// `textTimeout` 2000 the dialog ends after 25 frames; a `textTimeout` of 0 never
				// times out.
				textElapsed += frameDelay;
				dialogPanel.update();
				if (textTimeout != 0 && textElapsed >= textTimeout) {
					closeTextPanel();
				}
				repaintNow();
				break;

			case 17:
			case 107:
				if (messagePanel != null) {
					messagePanel.update();
				}
				if (gameState == 17) {
					menuActor.setAction(2);
					menuActor.update();
				}
				repaintNow();
				break;

			case 18:
				// Waits for the last frame of the player's action 12 before the revive menu
				// appears.
				if (player.action == 12 && player.animFrame >= player.animFrameCount - 1) {
					showReviveMenu();
				} else {
					handleInput();
					repaintNow();
				}
				break;

			case 51:
				// Stays in this state for `frameMax`+1 frames, then returns to battle with the
				// player in action 13.
				if (effectFrame < frameMax) {
					effectFrame++;
				} else {
					effectFrame = 0;
					gameState = 11;
					player.stop();
					player.setAction(13);
				}
				updateEffects();
				repaintNow();
				break;

			case 52:
				// Frame 3 slows the animation to 160 ms per frame. On the second-to-last frame, on
				// even ticks only, every active actor with `category` under 100 that is not in
				// action 12 is hit. For actors with rank under 10, those not at `allyIndex`
				// take `damageUnit(...,120,0)`, and any that survive go into action 10. Actors
				// with rank 10 or more only go into action 10. All of them turn to face the
				// player. The last frame restores 80 ms and returns to state 11.
				if (player.animFrame == 3) {
					frameDelay = 160;
				} else if (player.animFrame == player.animFrameCount - 2 && (stateTimer & 1) == 0) {
					for (int i = 1; i < activeCount; i++) {
						currentActor = actors[activeIndices[i]];
						if (currentActor != null && currentActor.category < 100 && currentActor.action != 12) {
							currentActor.stop();
							if (currentActor.rank < 10) {
								if (currentActor.id != allyIndex) {
									damageUnit(currentActor,
											120, 0);
								}
								if (currentActor.hp > 0) {
									currentActor.stop();
									currentActor.setAction(10);
								}
							} else {
								currentActor.setAction(10);
							}
							currentActor.setDirection(getAttackDirection(currentActor, player));
						}
					}
				} else if (player.animFrame == player.animFrameCount - 1) {
					frameDelay = 80;
					gameState = 11;
					scriptState = 3;
				}
				player.update();
				repaintNow();
				break;

			case 100:
				// On tick 8, `hkImage` is loaded when `GameConfig.showLogo` is set; from tick 3
				// on, `loadIntroAssets` is called every frame for as long as the state stays 100.
				if (stateTimer == 8 && GameConfig.showLogo) {
					hkImage = resources.loadImage("/HKN.png");
				}
				if (stateTimer > 2) {
					loadIntroAssets();
				}
				repaintNow();
				break;

			case 104: {
				int threshold = 0;
				// Plays the `menuActor` action for the selected entry and restarts it when the
				// panel's tick count passes that entry's threshold. For entry 0, action 2 shows
				// during ticks 21 to 34 and action 0 otherwise, repeating after 50 ticks.
				if (actionPanel.ticks > 5) {
					switch (actionPanel.selection) {
					case 0:
						menuActor.setAction(0);
						if (actionPanel.ticks > 20 && actionPanel.ticks < 35) {
							menuActor.setAction(2);
						}
						threshold = 50;
						break;
					case 1:
						menuActor.setAction(3);
						threshold = 11;
						break;
					case 2:
						menuActor.setAction(4);
						threshold = 13;
						break;
					case 3:
						menuActor.setAction(5);
						threshold = 13;
						break;
					}
					if (actionPanel.ticks > threshold) {
						menuActor.stop();
						actionPanel.ticks = 0;
					}
				}
				menuActor.update();
				repaintNow();
				break;
			}

			default:
				repaintNow();
				break;
			}

			long elapsed;
			// With `frameDelay` 80 and 30 ms of work, the loop sleeps 50 ms; a frame that takes
			// longer than the delay does not sleep.
			if ((elapsed = System.currentTimeMillis() - frameStart) < frameDelay) {
				try {
					Thread.sleep(frameDelay - elapsed);
				} catch (Exception ex) {
				}
			}
		}
	}

	private void checkGoal(boolean enabled) {
		// `goalReached` is set once the player performs `goalAction`; goal 4 also needs
		// `thrustVariant` to equal `goalPhase`. The success text then shows only when the player is
		// back in action 1, which also clears the flag.
		if (enabled) {
			if (goalAction == 4) {
				if (player.action == goalAction && thrustVariant == goalPhase) {
					goalReached = true;
				}
			} else if (player.action == goalAction) {
				goalReached = true;
			}

			if (goalReached && player.action == 1) {
				goalReached = false;
				showText("操作成功！", 0, false);
			}
		}
	}

	// Rectangle overlap test; touching edges count as overlapping
	public static boolean hitTest(int x, int y, int w, int h,
			int otherX, int otherY, int otherW, int otherH) {
		// Edges that touch count as a hit: a 10x10 box at left 0 and another at left 10 overlap,
		// because 10 is not greater than 0+10.
		if (otherY + otherH < y || otherY > y + h
				|| otherX + otherW < x || otherX > x + w) {
			return false;
		}
		return true;
	}

	private void maybeSpawnEffect() {
		// Spawns only on every 600th frame of state 11, and then only when the random value mod
		// 100 is under 50.
		if (battleTicks == 0 || battleTicks % 600 != 0
				|| Math.abs(ScreenCanvas.random.nextInt()) %
				100 >= 50) {
			return;
		}
		newEffect = new Sprite(null, 0, fogImage, -cameraX, -cameraY,
				fogImage.getWidth(), fogImage.getHeight());
		addEffect(newEffect);
		// The sprite now belongs to the effect slots, so the field is cleared.
		newEffect = null;
	}

	public static boolean addEffect(Sprite effect) {
		// Takes the first free slot of 20; when all are full, the effect is not added and the
		// method returns false.
		for (int i = 0; i < 20; i++) {
			if (sprites[i] == null) {
				sprites[i] = effect;
				return true;
			}
		}
		return false;
	}

	private static void updateEffects() {
		for (int i = 0; i < 20; i++) {
			if (sprites[i] != null) {
				// A finished sprite frees its slot before any update, so `addEffect` can reuse
				// that slot in the same frame.
				if (sprites[i].finished) {
					sprites[i] = null;
				} else {
					sprites[i].update();
				}
			}
		}
	}

	public static void drawRegion(Graphics graphics, Image image, int srcX,
			int srcY, int width, int height, int transform, int x, int y) {
		// Rotating transforms swap the drawn width and height
		if (transform < 4) {
			graphics.setClip(x, y, width, height);
			graphics.clipRect(x, y, width, height);
		} else {
			graphics.setClip(x, y, height, width);
			graphics.clipRect(x, y, height, width);
		}
		// Anchor 20 is TOP|LEFT, so x and y are the top-left corner of the drawn area.
		graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y,
				20);
		// The clip is reset to the full screen, so any clip the caller had set is replaced.
		graphics.setClip(0, 0, ScreenCanvas.screenWidth,
				ScreenCanvas.screenHeight);
	}

	public static void drawFrame(Graphics graphics, Image image, int x, int y,
			int frame, int frameWidth, int frameHeight, int transform) {
		// Frames are stored row by row: a 96-pixel-wide image with 32-pixel frames has 3 columns,
		// so frame 4 is read from x 32 in the second row.
		int columns = image.getWidth() / frameWidth;
		drawRegion(graphics, image, frame % columns * frameWidth, frame
				/ columns * frameHeight, frameWidth, frameHeight, transform, x,
				y);
	}

	public static void drawImage(Graphics graphics, Image image, int x, int y,
			int transform) {
		drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(),
				transform, x, y);
	}

	private static void drawOutlinedText(Graphics graphics, String text, int x,
			int y, int outlineColor, int textColor) {
		// Draws the text at the four diagonal one-pixel offsets in the outline colour, then draws
		// it again on top in the text colour.
		graphics.setColor(outlineColor);
		graphics.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(textColor);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Breaks text into lines at '\n' or when the line reaches maxWidth pixels
	public static String[] wrapText(String text, int maxWidth) {
		int start = 0;
		int lineWidth = 0;
		Vector lineList = new Vector();
		// The extra '\n' makes sure the last line is flushed. A leading "\n\n" produces two empty
		// lines, because each '\n' adds the text since the last break.
		String padded = new StringBuffer().append(text).append('\n').toString();

		for (int i = 0; i < padded.length(); i++) {
			if ((lineWidth += ScreenCanvas.smallFont.charWidth(padded.charAt(i))) >= maxWidth
					|| padded.charAt(i) == '\n') {
				lineList.addElement(new String(padded.substring(start, i)));
				// When a line breaks on width, the character that crossed the limit becomes the
				// first character of the next line; a '\n' is skipped instead.
				start = i;
				if (padded.charAt(i) == '\n') {
					start++;
				}
				lineWidth = 0;
			}
		}

		String[] result;
		result = new String[lineList.size()];

		for (int i = 0; i < lineList.size(); i++) {
			result[i] = (String) lineList.elementAt(i);
		}

		return result;
	}

	// Distributes '|'-terminated fields over up to six column arrays, row by row
	private static void splitFields(String text, int maxRows, int columns,
			String[] col0, String[] col1, String[] col2, String[] col3,
			String[] col4, String[] col5) {
		int fieldIndex = 0;
		int fieldStart = 0;

		// Field k goes to column k % columns, row k / columns. With 3 columns, "a|b|c|d|" puts a,
		// b, c in row 0 of columns 0 to 2 and d in row 0 of column 0... row 1 of column 0. A null
		// column array drops its fields, and text after the last '|' is ignored.
		for (int pos = 0; pos < text.length(); pos++) {
			if (text.charAt(pos) == '|') {
				if (fieldIndex % columns == 0 && col0 != null) {
					col0[fieldIndex / columns] = new String(text.substring(
							fieldStart, pos));
				} else if (fieldIndex % columns == 1 && col1 != null) {
					col1[fieldIndex / columns] = new String(text.substring(
							fieldStart, pos));
				} else if (fieldIndex % columns == 2 && col2 != null) {
					col2[fieldIndex / columns] = new String(text.substring(
							fieldStart, pos));
				} else if (fieldIndex % columns == 3 && col3 != null) {
					col3[fieldIndex / columns] = new String(text.substring(
							fieldStart, pos));
				} else if (fieldIndex % columns == 4 && col4 != null) {
					col4[fieldIndex / columns] = new String(text.substring(
							fieldStart, pos));
				} else if (fieldIndex % columns == 5 && col5 != null) {
					col5[fieldIndex / columns] = new String(text.substring(
							fieldStart, pos));
				}

				fieldIndex++;
				// Stops as soon as `maxRows` full rows have been filled.
				if (fieldIndex / columns >= maxRows) {
					return;
				}
				fieldStart = pos + 1;
			}
		}
	}

	private void loadMap(String scriptPath) {
		// Drops the previous images and stops the old music first, so that memory can be reclaimed
		// by `System.gc` before the map script loads.
		hkImage = null;
		backgroundImage = null;
		bgImage2 = null;
		cloudImage = null;
		titleCaptionImage = null;
		rowMarkerImage = null;
		fillPixels = null;

		if (musicPlayer != null) {
			Engine.stopMusic();
			musicPlayer = null;
		}

		// Starts the looping MIDI track for the map before the player and variables are set up.
		musicPlayer = new Engine("/gbg.mid",
				"audio/midi", true);
		Engine.playMusic();
		soundPack = null;
		initPlayer();
		effectFrame = 0;
		loadVars();
		resources = null;
		System.gc();
		logMemory();
		cameraY = 0;
		cameraX = 0;
		beginLoading("");
		inputLocked = false;
		// Runs only after the camera is reset to 0,0 and `inputLocked` is cleared.
		loadScript(commonPack, scriptPath);
		repaintNow();
	}

	private static void initCaches() {
		imageKeys = null;
		imageCache = null;
		// Holds up to 30 images and 20 animations, with counts starting from 0.
		imageKeys = new String[30];
		imageCache = new Image[30];
		imageCount = 0;

		animKeys = null;
		animCache = null;
		animKeys = new String[20];
		animCache = new Animation[20];
		animCount = 0;
	}

	public static Image loadImageCached(ResourceLoader loader, String key) {
		System.out.println(new StringBuffer().append("setImgMax = ").append(
				imageCount).toString());

		// Looks up the key by a linear search of the filled entries. On a miss, the image loads
		// into the next slot; a null result does not advance `imageCount`, so that slot is reused
		// on the next load.
		for (int i = 0; i < imageCount; i++) {
			if (key.compareTo(imageKeys[i]) == 0) {
				return imageCache[i];
			}
		}

		imageCache[imageCount] = loader.loadImage(key);

		if (imageCache[imageCount] != null) {
			imageKeys[imageCount] = key;
			imageCount++;
			return imageCache[imageCount - 1];
		} else {
			return null;
		}
	}

	public static Animation loadAnimCached(ResourceLoader loader, String key) {
		System.out.println(new StringBuffer().append("setCrdMax = ").append(
				animCount).toString());

		// Uses the same lookup as `loadImageCached`, but on a miss the loaded bytes are parsed
		// into an `Animation`; when no bytes come back, the cache is left unchanged.
		for (int i = 0; i < animCount; i++) {
			if (key.compareTo(animKeys[i]) == 0) {
				return animCache[i];
			}
		}

		byte[] bytes;

		if ((bytes = loader.loadBytes(key)) != null) {
			animKeys[animCount] = key;
			animCache[animCount] = new Animation(bytes);
			animCount++;
			return animCache[animCount - 1];
		} else {
			return null;
		}
	}

	private static void boostMorale() {
		// Raises the rage limit by 50, capped at 150, so 120 becomes 150; health is also refilled
		// to the maximum.
		player.maxRage += 50;
		if (player.maxRage >= 150) {
			player.maxRage = 150;
		}
		player.hp = player.maxHp;
	}

	private void saveBest(int score) {
		// Element 3 of `recordSettings` holds the best value, and records are saved only when the
		// new score beats it.
		if (score > recordSettings[3]) {
			recordSettings[3] = (byte) score;
			saveRecords();
		}
	}

	private void enterStage(String stageName) {
		infiniteHealth = false;
		infiniteRage = false;
		gameState = 13;
		// The stage name is kept in `stagePackName` and is also the resource name from which the new
		// pack loader reads.
		stagePackName = stageName;
		unloadMap();
		initCaches();
		resources = null;
		System.gc();
		resources = new ResourceLoader(stageName, true);
	}

	private int firstVisibleColumn() {
		if (tileWidth <= 0) {
			return 0;
		}
		// Shifting right by 4 divides by 16, so a camera offset of -100 gives column 6.
		return Math.abs(cameraX) >> 4;
	}

	private int firstVisibleRow() {
		if (tileHeight <= 0) {
			return 0;
		}
		return Math.abs(cameraY) >> 4;
	}

	private int visibleColumns() {
		// Adds one more column unless the map's right edge lines up exactly with the screen edge,
		// since a partly scrolled tile then shows at both sides.
		if (mapColumns * tileWidth + cameraX == ScreenCanvas.screenWidth) {
			return viewCols;
		}
		return viewCols + 1;
	}

	private int visibleRows() {
		// Does the same as `visibleColumns` for rows, measured against the play area height.
		if (mapRows * tileHeight + cameraY == ScreenCanvas.playHeight) {
			return viewRows;
		}
		return viewRows + 1;
	}

	private byte readByte() {
		// Reads `mapData` in order and advances `readPos` by one on each call.
		byte value = mapData[readPos];
		readPos++;
		return value;
	}

/*
 * Loads a level's text tables and binary map into shared static arrays and per-instance tile
 * grids, builds the pop-up menus for weapons, sound and the cheat list, and records key presses
 * for later handling. loadStringTables fills parallel per-record arrays from a binary .str
 * resource and a text .sts resource, both sized by the same leading 2-byte count kept in kindCount.
 * loadLevel resets actors and sprites, walks the map bytes with readPos as a cursor into mapData,
 * then loads the tile image through loadMapImage and sizes the 16-pixel tile tables and the
 * off-screen buffer from it. The menu builders and startSpecialAttack change behaviour only by writing
 * gameState, previousState and frameMax codes that other code reads.
 */
// Main game canvas: loads string tables and levels, builds menus and takes key input.


    private void loadStringTables(String name) {
        byte[] strData;
        // the .str data starts with a 2-byte record count
        GameScreen.kindCount = ((strData = GameScreen.commonPack.loadBytes("/" + name + ".str"))[0] << 8 | (strData[1] & 0xFF));
        GameScreen.dialogLines = new String[GameScreen.kindCount];
        GameScreen.kindImageNames = new String[GameScreen.kindCount];
        GameScreen.kindAnimNames = new String[GameScreen.kindCount];
        GameScreen.kindScripts = new String[GameScreen.kindCount];
        GameScreen.helpStrings = new String[GameScreen.kindCount];
        GameScreen.recordTags = new String[GameScreen.kindCount];
        // splitFields receives the text, the record count and six columns, one target array per
        // column in this order.
        splitFields(GameScreen.commonPack.readText("/" + name + ".sts"), GameScreen.kindCount, 6, GameScreen.dialogLines, GameScreen.kindImageNames, GameScreen.kindAnimNames, GameScreen.kindScripts, GameScreen.helpStrings, GameScreen.recordTags);
        GameScreen.kindCategory = new byte[GameScreen.kindCount];
        GameScreen.kindRank = new byte[GameScreen.kindCount];
        GameScreen.kindAiType = new byte[GameScreen.kindCount];
        GameScreen.kindBoxX = new int[GameScreen.kindCount];
        GameScreen.kindBoxY = new int[GameScreen.kindCount];
        GameScreen.kindBoxWidth = new int[GameScreen.kindCount];
        GameScreen.kindBoxHeight = new int[GameScreen.kindCount];
        GameScreen.kindMaxHp = new int[GameScreen.kindCount];
        GameScreen.kindSpeed = new byte[GameScreen.kindCount];
        GameScreen.kindPower = new byte[GameScreen.kindCount];
        GameScreen.kindSightRange = new byte[GameScreen.kindCount];
        GameScreen.kindAttackChance = new byte[GameScreen.kindCount];
        GameScreen.kindAttackDelay = new byte[GameScreen.kindCount];
        GameScreen.kindReach = new byte[GameScreen.kindCount];
        GameScreen.kindCourage = new byte[GameScreen.kindCount];
        GameScreen.kindAttackFlag = new byte[GameScreen.kindCount];
        GameScreen.kindFlags = new byte[GameScreen.kindCount];
        GameScreen.kindMoveState = new byte[GameScreen.kindCount];
        GameScreen.kindMaxRage = new byte[GameScreen.kindCount];
        GameScreen.kindFixedDamage = new byte[GameScreen.kindCount];
        try {
            final ByteArrayInputStream byteStream = new ByteArrayInputStream(strData);
            final DataInputStream in;
            (in = new DataInputStream(byteStream)).readShort();
            // Each record is 3 bytes, 5 shorts and 12 bytes, 25 bytes in all, so a .str with 4
            // records is 2 + 100 = 102 bytes long.
            for (int index = 0; index < GameScreen.kindCount; ++index) {
                GameScreen.kindCategory[index] = in.readByte();
                GameScreen.kindRank[index] = in.readByte();
                GameScreen.kindAiType[index] = in.readByte();
                GameScreen.kindBoxX[index] = in.readShort();
                GameScreen.kindBoxY[index] = in.readShort();
                GameScreen.kindBoxWidth[index] = in.readShort();
                GameScreen.kindBoxHeight[index] = in.readShort();
                GameScreen.kindMaxHp[index] = in.readShort();
                GameScreen.kindSpeed[index] = in.readByte();
                GameScreen.kindPower[index] = in.readByte();
                GameScreen.kindSightRange[index] = in.readByte();
                GameScreen.kindAttackChance[index] = in.readByte();
                GameScreen.kindAttackDelay[index] = in.readByte();
                GameScreen.kindReach[index] = in.readByte();
                GameScreen.kindCourage[index] = in.readByte();
                GameScreen.kindAttackFlag[index] = in.readByte();
                GameScreen.kindFlags[index] = in.readByte();
                GameScreen.kindMoveState[index] = in.readByte();
                GameScreen.kindMaxRage[index] = in.readByte();
                GameScreen.kindFixedDamage[index] = in.readByte();
            }
            in.close();
            byteStream.close();
        }
        catch (Exception ex) {
            // A resource shorter than the count promises ends in an exception here; later records
            // keep their default zeros.
            ex.printStackTrace();
        }
    }

    private boolean loadLevel(final String mapName, final String imageName) {
        // Phase 4 marks loading in progress; it becomes 3 only after every step below has
        // succeeded.
        GameScreen.scriptState = 4;
        GameScreen.cameraY = 0;
        GameScreen.cameraX = 0;
        this.mapDirty = true;
        this.triggerScripts = null;
        this.currentActor = null;
        GameScreen.actors = null;
        // Fixed room for 120 actors; slot 0 is always the player, whose state is reset for the new
        // level.
        GameScreen.actors = new Actor[120];
        this.actorCount = 0;
        initCaches();
        GameScreen.sprites = null;
        GameScreen.sprites = new Sprite[20];
        GameScreen.actors[0] = GameScreen.player;
        GameScreen.player.resetState();
        this.readPos = 0;
        this.mapData = GameScreen.resources.loadBytes(mapName);
        // The four header bytes are stored as readByte returns them, unmasked, unlike the counts
        // further on.
        this.mapColumns = this.readByte();
        this.mapRows = this.readByte();
        this.tileWidth = this.readByte();
        this.tileHeight = this.readByte();
        GameScreen.mapPixelWidth = this.mapColumns * this.tileWidth;
        this.groundLayer = new byte[this.mapColumns][this.mapRows];
        this.overlayLayer = new byte[this.mapColumns][this.mapRows];
        // two interleaved tile layers, row by row
        for (int y = 0; y < this.mapRows; ++y) {
            for (int x = 0; x < this.mapColumns; ++x) {
                // Math.abs folds negative tile bytes to positive ones; -128 stays -128 after the
                // cast back to byte.
                this.groundLayer[x][y] = (byte)Math.abs(this.mapData[this.readPos]);
                ++this.readPos;
                this.overlayLayer[x][y] = (byte)Math.abs(this.mapData[this.readPos]);
                ++this.readPos;
            }
        }
        GameScreen.tileTransforms = new byte[this.mapColumns][this.mapRows];
        // cell entries: 2-byte cell index and a value added to the low bits
        final int groundTransformCount = this.readByte() & 0xFF;
        final byte[] pair = new byte[2];
        for (int n = 0; n < groundTransformCount; ++n) {
            pair[0] = this.readByte();
            pair[1] = this.readByte();
            final int cell;
            final int cellX = (cell = ((pair[0] << 8) | (pair[1] & 0xFF))) % this.mapColumns;
            final int cellY = cell / this.mapColumns;
            final byte groundTransform = this.readByte();
            // Values are added, not stored, so a cell listed twice gets the sum.
            GameScreen.tileTransforms[cellX][cellY] += groundTransform;
        }
        // second set of cell entries, added shifted left by 3
        final int overlayTransformCount = this.readByte() & 0xFF;
        final byte[] pair2 = new byte[2];
        for (int n2 = 0; n2 < overlayTransformCount; ++n2) {
            pair2[0] = this.readByte();
            pair2[1] = this.readByte();
            final int cell;
            final int cellX = (cell = ((pair2[0] << 8) | (pair2[1] & 0xFF))) % this.mapColumns;
            final int cellY = cell / this.mapColumns;
            final byte overlayTransform = this.readByte();
            GameScreen.tileTransforms[cellX][cellY] += overlayTransform << 3;
        }
        // Not masked, so more than 127 lines would read as a negative size.
        final byte lineCount = this.readByte();
        this.triggerScripts = new String[lineCount];
        this.triggerCells = new int[lineCount];
        for (int n3 = 0; n3 < lineCount; ++n3) {
            // Each text line is a 2-byte code, a 1-byte length and that many raw bytes, decoded
            // with the platform's default encoding.
            final int triggerCell = (this.readByte() << 8) | (this.readByte() & 0xFF);
            final byte len = this.readByte();
            this.triggerCells[n3] = triggerCell;
            final String text = new String(this.mapData, this.readPos, len);
            this.readPos += len;
            this.triggerScripts[n3] = text;
        }
        // One trailing byte is skipped.
        this.readByte();
        this.loadMapImage(imageName);
        // The tile image is cut into 16x16 cells; a 128x64 image gives 8 columns, 4 rows and 32
        // cells, and cell 10 starts at (32, 16).
        final int cols = this.tileSheet.getWidth() >> 4;
        final int rows = this.tileSheet.getHeight() >> 4;
        this.tilesPerRow = cols;
        final int cells = cols * rows;
        this.tileSheetX = new int[cells];
        this.tileSheetY = new int[cells];
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                this.tileSheetX[row * cols + col] = col << 4;
                this.tileSheetY[row * cols + col] = row << 4;
            }
        }
        // View size in whole tiles; the buffer is one tile larger each way, so a 240-pixel width
        // gives 15 tiles and a 256-pixel buffer.
        this.viewWidthTiles = (this.viewCols = (ScreenCanvas.screenWidth >> 4));
        this.viewHeightTiles = (this.viewRows = ScreenCanvas.playHeight >> 4);
        this.backBuffer = Image.createImage(this.viewWidthTiles + 1 << 4, this.viewHeightTiles + 1 << 4);
        this.backGraphics = this.backBuffer.getGraphics();
        this.backGraphics.setColor(0);
        // Recomputed from the same image, so it equals cols set above.
        this.tilesPerRow = this.tileSheet.getWidth() >> 4;
        GameScreen.scriptState = 3;
        return true;
    }

    private void unloadMap() {
        // Drops the sprites and the old tile image before asking for collection, so both images
        // are not held in memory during the next load.
        GameScreen.sprites = null;
        GameScreen.sprites = new Sprite[20];
        this.tileSheet = null;
        System.gc();
    }

    private void loadMapImage(final String imageName) {
        this.unloadMap();
        this.tileSheet = GameScreen.resources.loadImage(imageName);
    }

    private int findTextIndex(final int cell) {
        // First entry whose cell matches and whose line is non-null wins; -1 means none.
        // triggerCells exists only after loadLevel has run.
        for (int i = 0; i < this.triggerCells.length; ++i) {
            if (cell == this.triggerCells[i] && this.triggerScripts[i] != null) {
                return i;
            }
        }
        return -1;
    }

    public final void keyPressed(final int keyCode) {
        // Key code 11 and any key while inputLocked are ignored; only the latest key is kept, so a
        // second press before it is consumed overwrites the first.
        if (GameScreen.inputLocked || keyCode == 11) {
            return;
        }
        GameScreen.lastKey = keyCode;
        GameScreen.keyPending = true;
    }

    private void buildWeaponMenu() {
        // One row per 32 pixels after a 32-pixel margin; a 320-pixel screen gives 9 rows.
        final int rows = (ScreenCanvas.screenHeight - 32) / 32;
        final String[] items = new String[GameScreen.weaponDescriptions.length];
        for (int i = 0; i < items.length; ++i) {
            // recordSettings[3] counts the weapons owned: entries below it show their description,
            // the rest show the info text plus the unlock message.
            if (i < GameScreen.recordSettings[3]) {
                items[i] = GameScreen.weaponDescriptions[i];
            }
            else {
                items[i] = GameScreen.weaponInfos[i] + "该武器尚未获得，破解短信" + GameConfig.unlockCode + "即可以获得\u201c所有武器\u201d，不含通信费！";
            }
        }
        (this.weaponMenu = new MenuPanel(items, GameScreen.weaponImage, GameScreen.menuImage, 0, 0, rows, ScreenCanvas.screenWidth - 35, 32, 32, 16567206)).textColor = 16567206;
        this.weaponMenu.measure();
        this.weaponMenu.refresh();
        this.weaponMenu.setMargin(5, 5);
    }

    private void buildSoundMenu() {
        // Shows the single sound option as a centred, active panel and sets previousState to 103
        // and gameState 34.
        this.menusBuilt = true;
        final int length;
        final String[] items = new String[length = GameScreen.soundLabels.length];
        for (int i = 0; i < length; ++i) {
            items[i] = GameScreen.soundLabels[i];
        }
        (this.soundMenu = new MenuPanel(items, GameScreen.menuImage, 0, 0, length, 100, 50)).measure();
        this.soundMenu.refresh();
        this.soundMenu.setMargin(5, 5);
        this.soundMenu.alignCenter();
        this.soundMenu.setVisible(true);
        this.previousState = 103;
        GameScreen.gameState = 34;
    }

    private void startSpecialAttack() {
        // The cost depends on the player's specialType: 25, 50 or 100 rage, with frameMax 7, 18 or
        // 17 and gameState 51. With too little rage a message is shown and rage is unchanged;
        // other stages do nothing.
        switch (GameScreen.player.specialType) {
            case 1: {
                if (GameScreen.player.rage >= 25) {
                    GameScreen.player.rage -= 25;
                    this.frameMax = 7;
                    GameScreen.gameState = 51;
                    break;
                }
                this.layoutText("怒气不足，请于道具菜单获取。", 0, false);
                break;
            }
            case 2: {
                if (GameScreen.player.rage >= 50) {
                    GameScreen.player.rage -= 50;
                    this.frameMax = 18;
                    // Stage 2 also spawns a 26x26 effect sprite centred on the player's current
                    // hitbox: x + boxX + boxWidth / 2, and likewise for y.
                    this.newEffect = new Sprite(GameScreen.player, 0, GameScreen.effectImage, GameScreen.player.posX + GameScreen.player.frameOffsetX[GameScreen.player.frame] + (GameScreen.player.frameWidth[GameScreen.player.frame] >> 1), GameScreen.player.posY + GameScreen.player.frameOffsetY[GameScreen.player.frame] + (GameScreen.player.frameHeight[GameScreen.player.frame] >> 1), 26, 26);
                    this.addEffect(this.newEffect);
                    GameScreen.gameState = 51;
                    break;
                }
                this.layoutText("怒气不足，请于道具菜单获取。", 0, false);
                break;
            }
            case 3: {
                if (GameScreen.player.rage >= 100) {
                    GameScreen.player.rage -= 100;
                    this.frameMax = 17;
                    GameScreen.gameState = 51;
                    break;
                }
                this.layoutText("怒气不足，请于道具菜单获取。", 0, false);
                break;
            }
        }
    }

    private void buildCheatMenu(final int level) {
        // Keeps the level for later use, then shows the two-item panel centred on screen and
        // enters gameState 110.
        this.cheatLevel = level;
        (this.cheatMenu = new MenuPanel(GameScreen.cheatMenuItems, GameScreen.menuImage, 0, 100, GameScreen.cheatMenuItems.length, 70, 26)).measure();
        this.cheatMenu.refresh();
        this.cheatMenu.alignCenter();
        this.cheatMenu.setVisible(true);
        GameScreen.gameState = 110;
    }

/*
 * Routes every key press on the game screen through a state machine chosen by the static state
 * byte. Each case first passes the key to the MenuPanel open for that state, then reads its
 * selection and does one of three things: builds the next panel, changes state, or acts on the
 * player. Panels are created on demand, measured, centred, refreshed and shown, then set to null
 * when left, so only the panel for the current state needs to be non-null. previousState and
 * cheatLevel record where to return, and stageUnlocked, cheatUnlocked and recordSettings are
 * persistent flags written back with saveRecords after each change.
 */


	private void handleKey(int keyCode) {
	    // Negative key codes are folded to their absolute value, so the same case labels serve
	    // both signs.
	    int key = Math.abs(keyCode);

		switch (gameState) {
			case 11: {
				switch (key) {
					case 6: {
						// Opens the pause menu over gameplay; state 31 then sends keys to
						// pauseMenu.
						pauseMenu = new MenuPanel(pauseMenuItems, menuImage, 0, 0, pauseMenuItems.length, 55, 26);
						pauseMenu.measure();
						pauseMenu.alignCenter();
						pauseMenu.refresh();
						pauseMenu.setVisible(true);
						gameState = 31;
						return;
					}
					case KEY_STAR: {
						// Special attacks are ignored while player.action is 13; the chosen
						// type is stored on the player before startSpecialAttack runs.
						if (player != null && player.action != 13) {
							player.specialType = 1;
							startSpecialAttack();
							break;
						}
						break;
					}
					case KEY_NUM0: {
						if (player != null && player.action != 13) {
							player.specialType = 2;
							startSpecialAttack();
							break;
						}
						break;
					}
					case KEY_POUND: {
						if (player != null) {
							// When cheatUnlocked[1] is still 0 a notice is shown instead; when it
							// is set but player.action is 13, nothing happens.
							if (player.action != 13 && cheatUnlocked[1] == 1) {
								player.specialType = 3;
								startSpecialAttack();
							} else if (cheatUnlocked[1] == 0) {
								layoutText("超级必杀还没破解", 0, false);
							}
						}
						break;
					}
					case 7: {
						itemMenu = new MenuPanel(itemMenuItems, menuImage, 0, 0, itemMenuItems.length, 55, 26);
						itemMenu.measure();
						itemMenu.alignCenter();
						itemMenu.refresh();
						itemMenu.setVisible(true);
						gameState = 32;
						return;
					}
					case 1:
					case 2:
					case 3:
					case 4:
					case KEY_NUM2:
					case KEY_NUM4:
					case KEY_NUM6:
					case KEY_NUM8: {
						// two direction presses within doubleTapWindow arm the next attack
						if (player.busyTicks == 0) {
							// Presses made while player.busyTicks is non-zero neither count nor
							// move the timestamp. Example: with a 300 ms window, two presses 200
							// ms apart raise dirTapCount to 1, which sets dashing at once.
							if (System.currentTimeMillis() - lastDirPressTime < doubleTapWindow) {
								dirTapCount++;
							} else {
								dirTapCount = 0;
							}
							lastDirPressTime = System.currentTimeMillis();
						}
						if (dirTapCount == 1) {
							dirTapCount = 0;
							dashing = true;
						}
						// Both codes of each pair set the same static flag; codes 54 and 4 set
						// dirRight.
						switch (key) {
							case KEY_NUM2:
							case 1:
								dirUp = true;
								return;
							case KEY_NUM4:
							case 3:
								dirLeft = true;
								return;
							case KEY_NUM6:
							case 4:
								dirRight = true;
								return;
							case KEY_NUM8:
							case 2:
								dirDown = true;
								return;
						}
						return;
					}
					case KEY_NUM5:
					case 5: {
						// A dash turns this attack press into action 4 with thrustVariant 1
						// and uses up the arm, skipping the normal attack.
						if (dashing) {
							thrustVariant = 1;
							player.setAction(4);
							dashing = false;
							return;
						}

						player.setAction(3);
						// quick repeated attack presses in action 3 or 4 advance the combo
						if ((player.action == 3 || player.action == 4) && player.comboFlags[player.comboIndex]) {
							// The count only advances while the current step's entry in comboFlags
							// is true; any slow press resets it to 0.
							if (System.currentTimeMillis() - lastAttackPressTime < doubleTapWindow) {
								doubleTapCount++;
							} else {
								doubleTapCount = 0;
							}
						}
						// Two quick follow-ups move the chain on: from action 3 to 4 with
						// thrustVariant 0, or from 4 to 5. stop() runs first so the new action
						// replaces the current one. Example: after a slow press resets the count,
						// two presses inside the window raise it to 1 and then 2, which triggers
						// the step.
						if (doubleTapCount == 2) {
							doubleTapCount = 0;
							if (player.action == 3) {
								thrustVariant = 0;
								player.stop();
								player.setAction(4);
							} else if (player.action == 4) {
								player.stop();
								player.setAction(5);
							}
						}
						// The timestamp is updated on every attack press, even when the count was
						// not checked.
						lastAttackPressTime = System.currentTimeMillis();
						return;
					}
					case 8: {
						return;
					}
					case KEY_NUM9: {
						return;
					}
				}
				return;
			}
			case 31: {
				// The menu sees the key first, so cursor moves apply before the selection is read.
				pauseMenu.onKey(key);
				switch (key) {
					case 7: {
						pauseMenu = null;
						gameState = 11;
						return;
					}
					case 6:
					case KEY_NUM5:
					case 5: {
						int sel = pauseMenu.getSelection();
						switch (sel) {
							case 3: {
								showText("返回主界面\n请稍候...", 2000, false);
								// Quitting to the title unloads the level and resets the player's
								// recordTags, action and dialogLines before the main menu
								// appears.
								clearKeys();
								player.recordTags = 9999;
								player.action = (player.dialogLines = 0);
								restartBattle();
								return;
							}
							case 2: {
								// The sound menu gets its own copy of soundLabels. Setting
								// previousState to 31 makes state 34 return here and also stop
								// passing keys to that menu.
								String[] soundItems = new String[soundLabels.length];
								int i2 = 0;
								int len = soundItems.length;
								while (i2 < len) {
									soundItems[i2] = soundLabels[i2];
									i2++;
								}
								soundMenu = new MenuPanel(soundItems, menuImage, 0, 0, soundItems.length, 100, 50);
								soundMenu.measure();
								soundMenu.alignCenter();
								soundMenu.setMargin(5, 5);
								soundMenu.refresh();
								soundMenu.setVisible(true);
								previousState = 31;
								gameState = 34;
								return;
							}
							case 1: {
								initActionPanel();
								return;
							}
							case 0: {
								pauseMenu = null;
								gameState = 11;
								return;
							}
						}
						return;
					}
				}
				return;
			}
			case 106: {
				chapterMenu.onKey(key);
				switch (key) {
					case 7: {
						chapterMenu = null;
						gameState = 105;
						return;
					}
					case 6:
					case KEY_NUM5:
					case 5: {
						selectedStage = chapterMenu.getSelection();
						// An unlocked stage clears both one-use helper flags and loads map /N.s,
						// where N is the index plus one, so index 0 loads /1.s. A locked stage
						// passes 106 to buildCheatMenu instead.
						if (stageUnlocked[selectedStage] == 1) {
							infiniteHealth = false;
							infiniteRage = false;
							loadMap("/" + (selectedStage + 1) + ".s");
						} else {
							buildCheatMenu(106);
						}
						return;
					}
				}
				return;
			}
			case 17: {
				switch (key) {
					case 5: {
						showText("返回主界面\n请稍候...", 2000, false);
						clearKeys();
						messagePanel = null;
						restartBattle();
						break;
					}
				}
				break;
			}
			case 14: {
				// In state 14 only key 7 responds, calling closeTextPanel.
				if (key == 7) {
					closeTextPanel();
					return;
				}
				return;
			}
			case 37: {
				shopPanel.onKey(key);
				switch (key) {
					case 7: {
						shopPanel = null;
						gameState = 32;
						return;
					}
					case 6:
					case KEY_NUM5:
					case 5: {
						int sel = shopPanel.getSelection();
						switch (sel) {
							case 0: {
								// Each helper runs at most once per loaded stage and only after
								// GameConfig.confirmPurchase returns true. The health and rage
								// fills start a 60-second countdown with countdownTicks set to 1.
								if (!infiniteHealth && GameConfig.confirmPurchase()) {
									healPlayer(player.maxHp);
									infiniteHealth = true;
									countdownTicks = 1;
									countdownSeconds = 60;
								}
								return;
							}
							case 1: {
								if (!infiniteRage && GameConfig.confirmPurchase()) {
									addRage(player.maxRage);
									infiniteRage = true;
									countdownTicks = 1;
									countdownSeconds = 60;
								}
								return;
							}
							case 2: {
								// Unlocking all stages is offered only while fewer than four
								// entries are marked 1; it marks every entry and saves the array.
								int cnt = 0;
								for (int i = 0; i < stageUnlocked.length; i++) {
									if (stageUnlocked[i] == 1) {
										cnt++;
									}
								}
								if (cnt < 4 && GameConfig.confirmPurchase()) {
									for (int i = 0; i < stageUnlocked.length; i++) {
										stageUnlocked[i] = 1;
									}
									saveRecords();
								}
								return;
							}
							case 3: {
								// Sets the same cheatUnlocked[1] flag that the in-game
								// special-attack key checks.
								if (cheatUnlocked[1] == 0 && GameConfig.confirmPurchase()) {
									cheatUnlocked[1] = 1;
									saveRecords();
								}
								return;
							}
						}
						return;
					}
				}
				return;
			}
			case 38: {
				reviveMenu.onKey(key);
				switch (key) {
					case 5:
					case 6:
					case KEY_NUM5: {
						int sel = reviveMenu.getSelection();
						switch (sel) {
							case 0: {
								// Reviving needs a confirmed purchase; it restarts the player at
								// action 1, sets hp to 1, and refills health and rage. If
								// the purchase is declined, the menu stays open in state 38.
								if (GameConfig.confirmPurchase()) {
									player.stop();
									player.setAction(1);
									player.hp = 1;
									reviveMenu = null;
									healPlayer(player.maxHp);
									addRage(player.maxRage);
									gameState = 11;
								}
								return;
							}
							case 1: {
								// Declining the revive shows a failure notice, unloads the level
								// and returns to the title.
								layoutText("游戏失败！\n返回主界面...", 2000, false);
								clearKeys();
								restartBattle();
								return;
							}
						}
						return;
					}
				}
				return;
			}
			case 105: {
				levelMenu.onKey(key);
				// The selection is read after onKey, so it reflects this press.
				int sel = levelMenu.getSelection();
				switch (key) {
					case 7: {
						levelMenu = null;
						gameState = 103;
						return;
					}
					case 6:
					case KEY_NUM5:
					case 5: {
						switch (sel) {
							case 0: {
								tutorialMode = false;
								// Only the first recordSettings[2] stage names are listed, so that
								// byte must not exceed stageNames.length.
								String[] names = new String[recordSettings[2]];
								for (int j = 0; j < recordSettings[2]; j++) {
									names[j] = stageNames[j];
								}
								chapterMenu = new MenuPanel(names, menuImage, 0, 100, names.length, 70, 26);
								chapterMenu.measure();
								chapterMenu.alignCenter();
								chapterMenu.refresh();
								chapterMenu.setVisible(true);
								gameState = 106;
								return;
							}
							case 1: {
								// The tutorial entry sets tutorialMode and loads map /0.s directly,
								// with no unlock check.
								tutorialMode = true;
								loadMap("/0.s");
								return;
							}
						}
						return;
					}
				}
				return;
			}
			case 107:
			case 108: {
				messagePanel.onKey(key);
				switch (key) {
					case 7: {
						messagePanel = null;
						// States 107 and 108 share the info panel; leaving 108 also sets
						// scriptState to 3 before returning to previousState.
						if (gameState == 108) {
							scriptState = 3;
						}
						gameState = previousState;
						return;
					}
				}
				break;
			}
			case 110: {
				cheatMenu.onKey(key);
				switch (key) {
					case 5:
					case 6:
					case KEY_NUM5: {
						int sel = cheatMenu.getSelection();
						// Confirming sets state 106 first. A confirmed purchase unlocks and saves
						// every stage and stays in 106, unless cheatLevel is 127, which sets
						// scriptState 3 instead. A declined purchase returns to state cheatLevel,
						// or stays in 110 when cheatLevel is 127.
						gameState = 106;
						if (sel == 0) {
							if (GameConfig.confirmPurchase()) {
								for (int i = 0; i < stageUnlocked.length; i++) {
									stageUnlocked[i] = 1;
								}
								saveRecords();
								if (cheatLevel == 127) {
									scriptState = 3;
									return;
								}
							} else {
								if (cheatLevel == 127) {
									gameState = 110;
									return;
								}
								gameState = (byte) cheatLevel;
								return;
							}
						} else {
							if (cheatLevel == 127) {
								stopScript();
								restartBattle();
								return;
							}
							gameState = (byte) cheatLevel;
							return;
						}
						return;
					}
					case 7: {
						// Backing out matches the offer's second entry: with cheatLevel 127 the
						// config state is reset and the title shown, otherwise state becomes
						// cheatLevel.
						if (cheatLevel == 127) {
							stopScript();
							restartBattle();
							return;
						}
						gameState = (byte) cheatLevel;
						return;
					}
				}
				return;
			}
			case 104: {
				actionPanel.onKey(key);
				switch (key) {
					case 1:
					case KEY_NUM2: {
						// After actionPanel has taken the key, up and down only clear
						// menuActor's action.
						menuActor.stop();
						return;
					}
					case 2:
					case KEY_NUM8: {
						menuActor.stop();
						return;
					}
					case 7: {
						menuActor.stop();
						actionPanel = null;
						gameState = previousState;
						return;
					}
				}
				return;
			}
			case 35: {
				weaponMenu.onKey(key);
				switch (key) {
					case 5:
					case 6:
					case KEY_NUM5: {
						int sel = weaponMenu.getSelection();
						// Entries below recordSettings[3] are owned weapons: choosing a different
						// one loads it with equipWeapon and closes the menu. A later entry asks
						// for a purchase, which sets the owned count to 4, saves, and rebuilds the
						// menu in place.
						if (sel < recordSettings[3]) {
							if (weaponIndex != sel) {
								equipWeapon(sel);
							}
							weaponMenu = null;
							gameState = previousState;
							return;
						}
						if (GameConfig.confirmPurchase()) {
							recordSettings[3] = 4;
							saveRecords();
							buildWeaponMenu();
							return;
						}
						return;
					}
					case 11:
					case 7: {
						// Codes 11 and 7 both close the weapon menu without changing the
						// character.
						weaponMenu = null;
						gameState = previousState;
						return;
					}
				}
				return;
			}
			case 34: {
				if (previousState != 31) {
					soundMenu.onKey(key);
				}
				switch (key) {
					case 4:
					case 3:
					case KEY_NUM4:
					case KEY_NUM6: {
						// Left or right toggles the highlighted setting. Entry 0 flips
						// recordSettings[0] and stops or starts music when musicPlayer exists.
						// Entry 1 flips the low bit of recordSettings[1]: 1 becomes (1+1)&1 = 0,
						// and 0 becomes 1.
						int sel = soundMenu.getSelection();
						switch (sel) {
							case 0: {
								if (recordSettings[0] == 1) {
									recordSettings[0] = 0;
									if (musicPlayer != null) {
										musicPlayer.stop();
									}
								} else {
									recordSettings[0] = 1;
									if (musicPlayer != null) {
										Engine.playMusic();
									}
								}
								break;
							}
							case 1: {
								recordSettings[1] = (byte) (recordSettings[1] + 1 & 1);
								break;
							}
						}
						break;
					}
					case 7: {
						// Closing refreshes the menu underneath, trying titleMenu before pauseMenu.
						soundMenu = null;
						gameState = previousState;
						if (titleMenu != null) {
							titleMenu.refresh();
						} else if (pauseMenu != null) {
							pauseMenu.refresh();
						}
						break;
					}
				}
				break;
			}
			case 33: {
				aboutMenu.onKey(key);
				switch (key) {
					case 7: {
						aboutMenu = null;
						gameState = 103;
						return;
					}
					case 6:
					case KEY_NUM5:
					case 5: {
						switch (aboutMenu.getSelection()) {
							case 0: {
								// The intro and about texts are skipped when the screen width is
								// 208.
								if (ScreenCanvas.screenWidth != 208) {
									showMessagePanel("\n\n真三国无双II\n\n三国有虎将，子龙世无双！东汉末年，群雄割据，赵云身为刘备帐下大将之一，不仅武艺盖世，更兼品德无双、智谋出众。其身经百战，建功无数，终辅刘备成就霸业。英雄气概冠于寰宇，传奇事迹老幼皆知，无愧为“三国第一虎将”！本作着重描述赵云数场经典战役，关卡设计巧妙，在游戏的同时，从一定程度上良好地体现了《三国演义》原作精髓。\n\n", null, 16777215, false, true, false);
								}
								break;
							}
							case 1: {
								initActionPanel();
								break;
							}
							case 2: {
								if (ScreenCanvas.screenWidth != 208) {
									// The about text is kept in lastMessage before it is
									// displayed.
									lastMessage = GameConfig.aboutText;
									showMessagePanel(lastMessage, null, 16777215, true, true, false);
								}
								break;
							}
							case 3: {
								showMessagePanel("\n\n真三国无双II\n\n出品人: 钱文\n项目经理: 孙力\n策划顾问: 吴青\n\n策划: 郑平\n美术: 冯远 何静 许安\n程序: 孙力 杜海\n测试: 罗欣 唐悦\n\n特别感谢:\n曹然 邓飞 蒋云 小林(玩家)\n", null, 16777215, false, true, false);
								break;
							}
						}
						break;
					}
				}
				break;
			}
			case 32: {
				itemMenu.onKey(key);
				switch (key) {
					case 7: {
						itemMenu = null;
						gameState = 11;
						return;
					}
					case 6:
					case KEY_NUM5:
					case 5: {
						switch (itemMenu.getSelection()) {
							case 0:
								// Entry 0 opens the purchasable helper menu, which state 37
								// handles.
								shopPanel = new MenuPanel(cheatMenuItems2, menuImage, 0, 0, cheatMenuItems2.length, 150, 26);
								shopPanel.measure();
								shopPanel.alignCenter();
								shopPanel.refresh();
								shopPanel.setVisible(true);
								gameState = 37;
								break;
							case 1:
								buildWeaponMenu();
								// Key 2 is fed to the new weapon menu once for each step of
								// weaponIndex, so the highlight starts on the current weapon.
								int i = 0;
								while (i < weaponIndex) {
									weaponMenu.onKey(2);
									i++;
								}
								weaponMenu.textColor = 16567206;
								weaponMenu.measure();
								weaponMenu.alignCenter();
								weaponMenu.setMargin(5, 5);
								// previousState becomes 32 here, so closing the weapon menu
								// returns to the item menu.
								previousState = gameState;
								gameState = 35;
								break;
							case 2:
								layoutText(new StringBuffer().append("当前任务:\n").append(currentTask).toString(), 0, false);
								break;
						}
						break;
					}
				}
				break;
			}
			case 36: {
				tutorialMenu.onKey(key);
				int sel = tutorialMenu.getSelection();
				switch (key) {
					case 6:
					case KEY_NUM5:
					case 5: {
						tutorialMenu = null;
						// Entry 1 replaces the resource pack with a newly opened /oe.pak and loads
						// /1.s; entry 0 returns to previousState, just as key 7 does.
						switch (sel) {
							case 1:
								resources = null;
								resources = new ResourceLoader("/oe.pak", true);
								loadMap("/1.s");
								return;
							case 0:
								gameState = previousState;
						}
						return;
					}
					case 7: {
						tutorialMenu = null;
						gameState = previousState;
						return;
					}
				}
				return;
			}
			case 103: {
				titleMenu.onKey(key);
				titleSelection = titleMenu.getSelection();
				// Entry 4 can only stay selected when GameConfig.hostedMode is set; otherwise the
				// selection snaps back to 0 before any action.
				if (titleSelection == 4 && !GameConfig.hostedMode) {
					titleMenu.selection = 0;
					titleSelection = titleMenu.getSelection();
				}
				switch (key) {
					case 6:
					case KEY_NUM5:
					case 5: {
						switch (titleSelection) {
							case 0: {
								// In hosted mode the first entry launches GameConfig.launchTarget;
								// otherwise it sets state -1, as the last entry does.
								if (GameConfig.hostedMode) {
									AppController.instance.launch(GameConfig.launchTarget);
								} else {
									gameState = -1;
								}
								break;
							}
							case 1: {
								levelMenu = new MenuPanel(levelMenuItems, menuImage, 0, 100, levelMenuItems.length, 120, 26);
								levelMenu.measure();
								levelMenu.alignCenter();
								levelMenu.refresh();
								levelMenu.setVisible(true);
								gameState = 105;
								break;
							}
							case 2: {
								String[] aboutItems = new String[aboutMenuItems.length];
								int i = 0;
								int len = aboutItems.length;
								do {
									if (i >= len) {
										break;
									}
									aboutItems[i] = aboutMenuItems[i];
									i++;
								} while (true);
								aboutMenu = new MenuPanel(aboutItems, menuImage, 0, 0, aboutItems.length, 53, 26);
								aboutMenu.alignCenter();
								aboutMenu.measure();
								aboutMenu.refresh();
								aboutMenu.setVisible(true);
								gameState = 33;
								break;
							}
							case 3: {
								buildSoundMenu();
								break;
							}
							case 4: {
								gameState = -1;
								break;
							}
						}
						break;
					}
				}
				break;
			}
			case 102: {
				if (key != 5 && key != 53) {
					return;
				}
				// On the splash screen, only codes 5 and 53 build the title menu, which has no
				// background image and is not measured or shown here.
				titleMenu = new MenuPanel(mainMenuItems, null, 0, 60, mainMenuItems.length, 116, 30);
				gameState = 103;
				return;
			}
			case 12: {
				// Input is ignored until stateTimer passes 3, and moving up stops at 0. Moving
				// past the last line sets scriptState to 3, returns to previousState and records 12
				// as previousState. Example: with three lines, the third advance makes speechLineIndex
				// 3 and ends the screen.
				if (stateTimer <= 3) {
					return;
				}

				switch (key) {
					case 1:
					case KEY_NUM2: {
						speechLineIndex--;
						if (speechLineIndex < 0) {
							speechLineIndex = 0;
							return;
						}
						break;
					}
					case 2:
					case 5:
					case KEY_NUM5:
					case KEY_NUM8: {
						speechLineIndex++;
						if (speechLineIndex >= speechLines.length) {
							scriptState = 3;
							gameState = previousState;
							previousState = 12;
							return;
						}
						break;
					}
				}
				return;
			}
			case 53: {
				// In state 53 any key dismisses the prompt.
				restoreState();
				return;
			}
			case 39: {
				optionMenu.onKey(key);
				switch (key) {
					case 6:
					case KEY_NUM5:
					case 5: {
						int sel = optionMenu.getSelection();
						switch (sel) {
							case 2: {
								// Entry 2 opens a four-row hero list from heroNames in state 40;
								// other entries do nothing.
								heroMenu = new MenuPanel(heroNames, menuImage, 0, 0, 4, 55, 26);
								heroMenu.measure();
								heroMenu.alignCenter();
								heroMenu.refresh();
								heroMenu.setVisible(true);
								gameState = 40;
								break;
							}
						}
						break;
					}
					case 7: {
						optionMenu = null;
						gameState = 37;
						break;
					}
				}
				return;
			}
			case 40: {
				heroMenu.onKey(key);
				switch (key) {
					case 6:
					case KEY_NUM5:
					case 5: {
						heroMenu.getSelection();
						break;
					}
					case 7: {
						// Key 7 closes the hero list and returns to the option menu in state 39.
						heroMenu = null;
						gameState = 39;
						break;
					}
				}
				return;
			}
		}
	}

/*
 * Runs the main play screen of a tile-based action game: it holds the player, a shared actor
 * table, camera offsets and several menu panels, and drives one frame of play by reading direction
 * flags set from key events, moving the player, then updating the other actors. Damage flows
 * through onPlayerHit, damageAlly and damageUnit, which lower hp and push actors into hit, stun,
 * flee or defeated states, and can make the boss summon helpers once. updateUnitAI picks each
 * non-player actor's heading and attack from its aiType, measuring centre-to-centre gaps in pixels
 * and 16-pixel tiles against the player, an escorted ally or fixed waypoints. Most fields are
 * static, so these helpers share one player and one actor table.
 */


    /**
     * Wraps the text to the screen width less 40 pixels, builds a style-2 panel with the given
     * frameImage and colour, then records the current screen state and switches to state 107. The panel
     * is built and laid out before the margin and the blocking, framed and closable flags are
     * applied.
     */
    private void showMessagePanel(String text, Image frameImage, int color, boolean blocking, boolean framed, boolean closable) {
        String[] wrappedLines = wrapText(text, screenWidth - 40);
        int visibleRows = 12;
        int lineHeight = smallFont.getHeight() * 6 / 6;
        // On a 208-pixel-wide screen only 5 rows are visible instead of 12.
        if (screenWidth == 208) {
            visibleRows = 5;
        }

        this.messagePanel = new MenuPanel(wrappedLines, frameImage, 0, 0, visibleRows, screenWidth - 35, lineHeight);
        this.messagePanel.textColor = color;
        this.messagePanel.style = 2;
        this.messagePanel.measure();
        this.messagePanel.refresh();
        this.messagePanel.setMargin(2, 5);
        this.messagePanel.blocking = blocking;
        this.messagePanel.framed = framed;
        this.messagePanel.closable = closable;
        // Saving must come before the switch, or previousState would hold 107 itself.
        this.previousState = gameState;
        gameState = 107;
    }

    /**
     * Builds the action menu from controlHelp with the option and panel images, 6 visible rows and
     * 32-pixel cells, then saves the screen state and switches to state 104, in the same order as
     * showMessagePanel.
     */
    private void initActionPanel() {
        this.actionPanel = new MenuPanel(controlHelp, optionImage, menuImage, 0, 0, 6, screenWidth - 35, 32, 32, 16567206);
        this.actionPanel.textColor = 16567206;
        this.actionPanel.measure();
        this.actionPanel.refresh();
        this.actionPanel.setMargin(5, 5);
        this.previousState = gameState;
        gameState = 104;
    }

    /**
     * Any release clears all four direction flags, so letting go of one key while another is held
     * stops movement in every direction.
     */
    protected final void keyReleased(int keyCode) {
        dirRight = false;
        dirLeft = false;
        dirDown = false;
        dirUp = false;
        switch (gameState) {
            // In gameState 11 the player also returns to action 1 and dashing is cleared.
            case 11 -> {
                player.setAction(1);
                if (this.dashing) {
                    this.dashing = false;
                }
            }

        }
    }

    /**
     * Damage applies only when the player's current state is marked hittable. A fatal hit hands
     * over to startPlayerDeath and returns before any hit reaction; otherwise the player enters state 8
     * unless already there, then rolls for a stun.
     */
    public final void onPlayerHit(int damage, Actor attacker) {
        if (Actor.hittableActions[player.action]) {
            player.hp -= damage;
            player.accumulatedDamage += damage;
            if (player.hp <= 0) {
                startPlayerDeath();
                return;
            }

            if (player.action != 8) {
                player.stop();
                player.setAction(8);
            }

            // Stun chance is 3 percent, or 10 against attackers of kind 19; a null attacker keeps
            // 3. The roll is abs of nextInt modulo 100, so a roll of 5 stuns against kind 19 but
            // not otherwise.
            int stunChance = 3;
            if (attacker != null) {
                switch (attacker.kind) {
                    case 19 -> stunChance = 10;
                }
            }

            if (Math.abs(random.nextInt()) % 100 < stunChance) {
                player.stop();
                player.setAction(9);
            }
        }

    }

    /**
     * Damages the ally in slot allyIndex; nothing happens when there is no ally, the slot is
     * empty, or the ally is already in state 12. Any hit puts it in state 8; a fatal one then
     * stops it and switches it to state 12, reading the attacker's speed and direction, so
     * attacker must be non-null for a fatal hit.
     */
    private void damageAlly(int damage, Actor attacker) {
        if (this.allyIndex != -1) {
            if (actors[this.allyIndex] == null) {
                return;
            }

            if (actors[this.allyIndex].action == 12) {
                return;
            }

            actors[this.allyIndex].hp -= damage;
            if (actors[this.allyIndex].action != 8) {
                actors[this.allyIndex].setAction(8);
            }

            if (actors[this.allyIndex].hp <= 0) {
                if (this.hasHostage) {
                    System.out.println("Hostage Die");
                } else if (this.hasEscort) {
                    System.out.println("Soldier Die");
                }

                actors[this.allyIndex].stop();
                actors[this.allyIndex].setAction(12);
                // The defeated ally moves along the attacker's facing one speed step faster than
                // the attacker.
                actors[this.allyIndex].speed = attacker.speed + 1;
                actors[this.allyIndex].setDirection(attacker.direction);
            }
        }

    }

    /**
     * Damages a non-player actor. source 0 means the player struck, which records weapon level and
     * hit direction and enables flee and stun rolls; source 1 takes the kill direction and speed
     * from the ally slot.
     */
    public final void damageUnit(Actor target, int damage, int source) {
        if (target != null) {
            if (target.action == 12) {
                return;
            }

            // A target in state 9 whose last hit came from weapon 3 ignores further damage.
            if (target.action == 9 && target.lastHitWeapon == 3) {
                return;
            }

            target.hp -= damage;
            target.accumulatedDamage += damage;
            if (source == 0) {
                // Only category below 100 and rank below 10 record the weapon level; higher ranks
                // keep their previous lastHitWeapon, which the flee and mark checks below still
                // read.
                if (target.category < 100 && target.rank < 10) {
                    target.lastHitWeapon = this.weaponIndex;
                }

                target.hitDirection = player.direction;
            }

            // Fatal hit: hp is clamped at 0 and the target enters state 12, moving along the
            // killer's facing one speed step faster than the killer.
            if (target.hp <= 0) {
                target.hp = 0;
                target.stop();
                target.setAction(12);
                // source 1 reads actors[allyIndex], so it expects a valid ally slot.
                if (source == 1) {
                    target.setDirection(actors[this.allyIndex].direction);
                    target.speed = actors[this.allyIndex].speed + 1;
                } else {
                    target.setDirection(player.direction);
                    // A kill while the player is in state 13 launches the target at fixed speed 16
                    // with launchMode 1 instead.
                    if (player.action == 13) {
                        target.speed = 16;
                        target.launchMode = 1;
                    } else {
                        target.speed = player.speed + 1;
                    }

                    target.killerAction = player.action;
                }
            } else {
                if (target.action != 8) {
                    target.setAction(8);
                }

                if (source == 0) {
                    // Flee test: once accumulated damage reaches moraleLimit (90 for rank 10 and
                    // above) and the player's specialType is 1, the target flees to state 10 when
                    // a 0..99 roll exceeds its courage, unless its last weapon was 1 or 3.
                    // Example: courage 70 flees on rolls 71 to 99, 29 of 100.
                    int fleeLimit = Actor.moraleLimit;
                    if (target.category < 100 && target.rank >= 10) {
                        fleeLimit = 90;
                    }

                    if (target.accumulatedDamage >= fleeLimit && player.specialType == 1 && Math.abs(random.nextInt()) % 100 > target.courage && target.lastHitWeapon != 1 && target.lastHitWeapon != 3) {
                        target.stop();
                        target.setDirection(player.direction);
                        target.setAction(10);
                    } else if (target.action == 9 && target.stateTimer > 5 && target.lastHitWeapon != 1 && target.lastHitWeapon != 3) {
                        target.stop();
                        target.setDirection(player.direction);
                        target.setAction(10);
                    } else {
                        // Otherwise roll a stun: 5 percent, 20 at weapon level 1, 25 at level 3,
                        // but 2 for rank 10 and above whatever the level.
                        int stunChance = 5;
                        if (this.weaponIndex == 1) {
                            stunChance = 20;
                        } else if (this.weaponIndex == 3) {
                            stunChance = 25;
                        }

                        if (target.category < 100 && target.rank >= 10) {
                            stunChance = 2;
                        }

                        if (Math.abs(random.nextInt()) % 100 < stunChance) {
                            target.stop();
                            target.setAction(9);
                        }
                    }
                }
            }

            // A player hit with weapon 2 that left the target fleeing or defeated marks it.
            if (source == 0 && target.lastHitWeapon == 2 && (target.action == 10 || target.action == 12)) {
                target.weaponMarked = true;
            }

            // the boss summons reinforcements once its health drops below two thirds
            if (target.kind == 23 && !this.bossEnraged && target.hp < target.maxHp * 2 / 3) {
                // Set before summoning, so even an early return inside the loop leaves the boss
                // unable to summon again.
                this.bossEnraged = true;
                showSpeaker(6, "可恶！这等无名小卒也要逼我使出真功夫。受死吧！");
                int tileX = 0;
                int tileY = 0;
                int placed = 0;
                scriptState = 4;

                for (int count = 0; count < 2; count++) {
                    // A full table stops summoning, so zero or one helper may be placed instead of
                    // two.
                    if (this.actorCount >= 119) {
                        scriptState = 3;
                        return;
                    }

                    // Each helper is built with 41 as its first constructor argument and a random
                    // facing of 1 to 4, since abs of nextInt % 4 is 0..3.
                    int slot = allocNpcSlot();
                    Actor summoned;
                    (summoned = new Actor(41, slot, false, 0)).setDirection(Math.abs(random.nextInt() % 4) + 1);

                    // Picks random tiles inside the visible area, one tile in from each edge,
                    // until canPlace accepts the spot. Example: viewCols 15 and cameraX -160 give
                    // 0..12, plus 1, plus 10, so columns 11 to 23.
                    while (placed == 0) {
                        tileX = Math.abs(random.nextInt()) % (this.viewCols - 2) + 1 + (-cameraX >> 4);
                        tileY = Math.abs(random.nextInt()) % (this.viewRows - 2) + 1 + (-cameraY >> 4);
                        // The collision box offset is subtracted so the box, not the sprite
                        // origin, lands on the tile corner.
                        summoned.posX = tileX * this.tileWidth - summoned.boxX;
                        summoned.posY = tileY * this.tileHeight - summoned.boxY;
                        if (this.canPlace(summoned)) {
                            placed = 1;
                        }
                    }

                    actors[slot] = summoned;
                    // Reset so the next helper searches for its own spot.
                    placed = 0;
                }

                scriptState = 3;
            }
        }

    }

    /**
     * Adds hp capped at maxHp and starts the heal display with the requested amount rather than
     * the amount gained: healing 30 at 90 of 100 ends at 100 but shows 30.
     */
    public static void healPlayer(int amount) {
        player.hp += amount;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }

        player.showHeal = true;
        player.healAmount = amount;
        player.healTimer = 0;
    }

    /**
     * Rage is capped at maxRage.
     */
    private static void addRage(int amount) {
        player.rage += amount;
        if (player.rage >= player.maxRage) {
            player.rage = player.maxRage;
        }

    }

    /**
     * Score and coins have no upper bound, unlike hp and energy.
     */
    private static void addScore(int amount) {
        player.score += amount;
    }

    private static void addCoins(int amount) {
        player.coins += amount;
    }

    /**
     * Requests a repaint and waits until pending paints finish, so the frame is drawn before the
     * caller continues.
     */
    private void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * One player frame: held input moves the player with priority down, up, positive x, negative
     * x, only one applying and only in states that allow movement; then player.update(); then any push
     * flag moves it again in the same priority; then the other actors update.
     */
    private void handleInput() {
        if (Actor.movableActions[player.action]) {
            if (dirDown) {
                this.movePlayer(1);
            } else if (dirUp) {
                this.movePlayer(3);
            } else if (dirRight) {
                this.movePlayer(4);
            } else if (dirLeft) {
                this.movePlayer(2);
            }
        }

        // Push movement runs even in states where held input is ignored.
        player.update();
        if (player.pushDown) {
            this.movePlayer(1);
        } else if (player.pushUp) {
            this.movePlayer(3);
        } else if (player.pushRight) {
            this.movePlayer(4);
        } else if (player.pushLeft) {
            this.movePlayer(2);
        }

        this.resolveCombat();
    }

    /**
     * Creates a fresh player at level 0 with full energy; baseLimit equal to score matches level 0
     * in equipWeapon.
     */
    private void initPlayer() {
        player = new Actor(0, 0, false, 1);
        this.weaponIndex = 0;
        this.baseLimit = player.score;
        player.rage = player.maxRage;
    }

    /**
     * The shared plw sprite and frames load only when the weapon changes, and weapon 3 reuses the
     * weapon 1 files. The rl and rllt player image and animation are always reloaded and also given
     * to menuActor, so both draw from the same image and frames; menuActor must already exist.
     */
    private void equipWeapon(int weapon) {
        if (this.weaponIndex != weapon) {
            switch (weapon) {
                case 3 -> {
                    // Dropping the old reference first lets its memory be reclaimed before the new
                    // image is allocated.
                    characterSprite = null;
                    characterSprite = commonPack.loadImage("/plw1.png");
                    characterFrames = null;
                    characterFrames = loadAnimCached(commonPack, "/plw1.crd");
                }
                default -> {
                    characterSprite = null;
                    characterSprite = commonPack.loadImage(new StringBuffer().append("/plw").append(weapon).append(".png").toString());
                    characterFrames = null;
                    characterFrames = loadAnimCached(commonPack, new StringBuffer().append("/plw").append(weapon).append(".crd").toString());
                }
            }
        }

        // Stored even when nothing above was reloaded.
        this.weaponIndex = weapon;
        player.image = null;
        player.anim = null;
        this.menuActor.image = null;
        this.menuActor.anim = null;
        player.image = commonPack.loadImage(new StringBuffer().append("/rllt").append(weapon).append(".png").toString());
        player.anim = new Animation(commonPack.loadBytes(new StringBuffer().append("/rl").append(weapon).append(".crd").toString()));
        player.setAnim(player.anim);
        this.menuActor.image = player.image;
        this.menuActor.anim = player.anim;
        this.menuActor.setAnim(this.menuActor.anim);
        // baseLimit is score plus 0, 4, 12 or 22 for weapons 0 to 3; score 10 with weapon 2 gives 22.
        switch (this.weaponIndex) {
            case 0 -> this.baseLimit = player.score;
            case 1 -> this.baseLimit = player.score + 4;
            case 2 -> this.baseLimit = player.score + 12;
            case 3 -> this.baseLimit = player.score + 22;
            default -> this.baseLimit = player.score;
        }
    }

    /**
     * Compares box centres: the axis with the larger gap wins, ties going to x. On x it returns 4
     * when from is at or right of to, else 2; on y, 1 when from is at or below, else 3; null gives
     * 1. Example: centres (50,20) and (10,30) have gaps 40 and 10, so the result is 4.
     */
    private static int getAttackDirection(Actor from, Actor to) {
        if (from != null && to != null) {
            int fromX = from.posX + from.boxX + (from.boxWidth >> 1);
            int fromY = from.posY + from.boxY + (from.boxHeight >> 1);
            int toX = to.posX + to.boxX + (to.boxWidth >> 1);
            int toY = to.posY + to.boxY + (to.boxHeight >> 1);
            if (Math.abs(fromX - toX) >= Math.abs(fromY - toY)) {
                if (fromX >= toX) {
                    return 4;
                }

                return 2;
            }

            if (fromY >= toY) return 1;
            return 3;
        } else return 1;
    }

    /**
     * True when the centres are closer on both axes than half the summed widths or heights plus
     * the first actor's reach; only first's reach counts, so swapping arguments can change the
     * result. Example: widths 16 and 16, reach 4: an x gap of 19 passes since 19 < 20.
     */
    private static boolean unitsOverlap(Actor first, Actor second) {
        if (first != null && second != null) {
            int firstX = first.posX + first.boxX + (first.boxWidth >> 1);
            int firstY = first.posY + first.boxY + (first.boxHeight >> 1);
            int secondX = second.posX + second.boxX + (second.boxWidth >> 1);
            int secondY = second.posY + second.boxY + (second.boxHeight >> 1);
            int distX = Math.abs(firstX - secondX);
            int distY = Math.abs(firstY - secondY);
            int halfWidth = first.boxWidth + second.boxWidth >> 1;
            int halfHeight = first.boxHeight + second.boxHeight >> 1;
            if (distX < halfWidth + first.reach && distY < halfHeight + first.reach) {
                return true;
            } else return false;
        } else return false;
    }

    /**
     * Runs one AI step and returns true when an attack began or the unit has category 100 or
     * above, which skip AI; otherwise false. Units with a scriptedMove just step when canMove
     * allows; the rest aim at the player unless their aiType picks another target.
     */
    private boolean updateUnitAI(Actor unit) {
        if (unit.category >= 100) return true;

        if (unit.scriptedMove != 0) {
            if (this.canMove(unit)) stepActor(unit);
        } else {
            int selfX = unit.posX + unit.boxX + (unit.boxWidth >> 1);
            int selfY = unit.posY + unit.boxY + (unit.boxHeight >> 1);
            int targetX = player.posX + player.boxX + (player.boxWidth >> 1);
            int targetY = player.posY + player.boxY + (player.boxHeight >> 1);
            int distX = Math.abs(selfX - targetX);
            int distY = Math.abs(selfY - targetY);
            // Shifting pixel gaps right by 4 makes sight ranges count whole 16-pixel tiles.
            int tileDistX = distX >> 4;
            int tileDistY = distY >> 4;
            // Contact range is half of the summed box sizes; the attack test extends it by
            // unit.reach.
            int reachX = unit.boxWidth + player.boxWidth >> 1;
            int reachY = unit.boxHeight + player.boxHeight >> 1;
            switch (unit.aiType) {
                case 0 -> {
                    // aiType 0 first tries to strike an overlapping hostage; a successful roll
                    // returns at once.
                    if (this.allyIndex != -1 && this.hasHostage && actors[this.allyIndex] != null && unitsOverlap(unit, actors[this.allyIndex])) {
                        this.contactId = unit.id;
                        // The timer resets on every try, so a failed roll waits a full attackDelay
                        // again.
                        if (unit.attackFlag == 1 && unit.attackTimer > unit.attackDelay) {
                            unit.attackTimer = 0;
                            if (Math.abs(random.nextInt() % 100) < unit.attackChance) {
                                unit.stop();
                                unit.faceTarget(getAttackDirection(unit, actors[this.allyIndex]));
                                unit.setAction(3);
                                return true;
                            }
                        }
                    }

                    // chase the hostage while it is in sight, otherwise the player
                    if (this.allyIndex != -1 && this.hasHostage && actors[this.allyIndex] != null) {
                        targetX = actors[this.allyIndex].posX + actors[this.allyIndex].boxX + (actors[this.allyIndex].boxWidth >> 1);
                        targetY = actors[this.allyIndex].posY + actors[this.allyIndex].boxY + (actors[this.allyIndex].boxHeight >> 1);
                        distX = Math.abs(selfX - targetX);
                        distY = Math.abs(selfY - targetY);
                        tileDistX = distX >> 4;
                        tileDistY = distY >> 4;
                        reachX = unit.boxWidth + actors[this.allyIndex].boxWidth >> 1;
                        reachY = unit.boxHeight + actors[this.allyIndex].boxHeight >> 1;
                        if (tileDistX > unit.sightRange || tileDistY > unit.sightRange) {
                            targetX = player.posX + player.boxX + (player.boxWidth >> 1);
                            targetY = player.posY + player.boxY + (player.boxHeight >> 1);
                            distX = Math.abs(selfX - targetX);
                            distY = Math.abs(selfY - targetY);
                            tileDistX = distX >> 4;
                            tileDistY = distY >> 4;
                            reachX = unit.boxWidth + player.boxWidth >> 1;
                            reachY = unit.boxHeight + player.boxHeight >> 1;
                        }
                    }

                    if (tileDistX <= unit.sightRange && tileDistY <= unit.sightRange) {
                        if (unit.detourSteps <= 0) {
                            // When the x gap is at least 1.5 times the y gap, the unit closes the
                            // y gap first and walks on x only once in the same tile row; the
                            // mirror rule applies when y dominates; in between it keeps its
                            // heading. Example: gaps 40 and 20 give 80 >= 60 with tileDistY 1, so
                            // it moves on y.
                            if (distX * 2 >= distY * 3) {
                                if (tileDistY == 0) {
                                    if (selfX > targetX) unit.setDirection(2);
                                    else if (selfX < targetX) unit.setDirection(4);
                                } else if (selfY > targetY) unit.setDirection(3);
                                else if (selfY < targetY) unit.setDirection(1);
                            } else if (distX * 3 < distY * 2) {
                                if (tileDistX == 0) {
                                    if (selfY > targetY) unit.setDirection(3);
                                    else if (selfY < targetY) unit.setDirection(1);
                                } else if (selfX > targetX) unit.setDirection(2);
                                else if (selfX < targetX) unit.setDirection(4);
                            }

                            // When blocked is set the unit detours along the other axis for 2 *
                            // tileWidth / speed steps, 8 for tileWidth 16 and speed 4.
                            if (!this.canMove(unit)) {
                                if (this.blocked) {
                                    // walk around the obstacle along the other axis
                                    unit.detourSteps = 2 * this.tileWidth / unit.speed;
                                    if (unit.direction != 2 && unit.direction != 4) {
                                        if (selfX > targetX) unit.setDirection(2);
                                        else if (selfX < targetX) unit.setDirection(4);
                                    } else if (selfY > targetY) unit.setDirection(3);
                                    else if (selfY < targetY) unit.setDirection(1);
                                }
                            } else {
                                stepActor(unit);
                            }
                        } else {
                            // Detour steps count down; blocked again, the unit idles in state 1
                            // and may turn.
                            --unit.detourSteps;
                            if (!this.canMove(unit)) {
                                unit.setAction(1);
                                this.randomTurn(unit, 3);
                            } else {
                                stepActor(unit);
                            }
                        }

                        // contactId records this unit even when its attack timer is not ready.
                        if (distX < reachX + unit.reach && distY < reachY + unit.reach) {
                            this.contactId = unit.id;
                            if (unit.attackFlag == 1 && unit.attackTimer > unit.attackDelay) {
                                unit.attackTimer = 0;
                                if (Math.abs(random.nextInt() % 100) < unit.attackChance) {
                                    unit.stop();
                                    unit.faceTarget(getAttackDirection(unit, player));
                                    // A second 0..99 roll picks the attack state by kind: kind 3
                                    // splits 40/30/30 over states 3, 4 and 5, facing direction 1
                                    // for state 5; kinds 13 and 16 split 40/40/20; kinds 23 and 41
                                    // split 60/40 over states 3 and 4; others always use 3.
                                    int roll = Math.abs(random.nextInt()) % 100;

                                    switch (unit.kind) {
                                        case 3 -> {
                                            if (roll < 40) unit.setAction(3);
                                            else if (roll < 70) unit.setAction(4);
                                            else {
                                                unit.setDirection(1);
                                                unit.setAction(5);
                                            }
                                        }
                                        case 13, 16 -> {
                                            if (roll < 40) unit.setAction(3);
                                            else if (roll < 80) unit.setAction(4);
                                            else unit.setAction(5);
                                        }
                                        case 23, 41 -> {
                                            if (roll < 60) unit.setAction(3);
                                            else unit.setAction(4);
                                        }
                                        default -> unit.setAction(3);
                                    }

                                    return true;
                                }
                            }
                        }
                    } else {
                        // Out of sight on either axis the unit idles and may turn.
                        unit.setAction(1);
                        this.randomTurn(unit, 5);
                    }

                    // After moving, a unit overlapping a soldier ally may strike it under the same
                    // timer and chance rules.
                    if (this.allyIndex != -1 && this.hasEscort && actors[this.allyIndex] != null && unitsOverlap(unit, actors[this.allyIndex])) {
                        this.contactId = unit.id;
                        if (unit.attackFlag == 1 && unit.attackTimer > unit.attackDelay) {
                            unit.attackTimer = 0;
                            if (Math.abs(random.nextInt() % 100) < unit.attackChance) {
                                unit.stop();
                                unit.faceTarget(getAttackDirection(unit, actors[this.allyIndex]));
                                unit.setAction(3);
                                return true;
                            }
                        }
                    }
                }
                // aiType 2 keeps a distance band: within 3 pixels beyond contact it backs off,
                // more than 20 beyond it closes in, in between it keeps its heading, and it steps
                // every frame it can.
                case 2 -> {
                    if (tileDistX <= unit.sightRange && tileDistY <= unit.sightRange) {
                        if (distX <= reachX + 3 && distY <= reachY + 3) {
                            // too close: back away from the target
                            if (distX >= distY) {
                                // Same short-axis-first rule as aiType 0, split by distX >= distY,
                                // with directions reversed.
                                if (tileDistY == 0) {
                                    if (selfX > targetX) unit.setDirection(4);
                                    else if (selfX < targetX) unit.setDirection(2);
                                } else if (selfY > targetY) unit.setDirection(1);
                                else if (selfY < targetY) unit.setDirection(3);
                            } else if (tileDistX == 0) {
                                if (selfY > targetY) unit.setDirection(1);
                                else if (selfY < targetY) unit.setDirection(3);
                            } else if (selfX > targetX) unit.setDirection(4);
                            else if (selfX < targetX) unit.setDirection(2);
                        } else if (distX > reachX + 20 || distY > reachY + 20) {
                            // too far: close in on the target
                            if (distX >= distY) {
                                if (tileDistY == 0) {
                                    if (selfX > targetX) unit.setDirection(2);
                                    else if (selfX < targetX) unit.setDirection(4);
                                } else if (selfY > targetY) unit.setDirection(3);
                                else if (selfY < targetY) unit.setDirection(1);
                            } else if (tileDistX == 0) {
                                if (selfY > targetY) unit.setDirection(3);
                                else if (selfY < targetY) unit.setDirection(1);
                            } else if (selfX > targetX) unit.setDirection(2);
                            else if (selfX < targetX) unit.setDirection(4);
                        }

                        if (!this.canMove(unit)) {
                            if (this.blocked) {
                                unit.setAction(1);
                                this.randomTurn(unit, 3);
                            } else if (this.alertFlag) {
                            }
                        } else {
                            stepActor(unit);
                        }
                    } else {
                        unit.setAction(1);
                        this.randomTurn(unit, 5);
                    }

                    // contactId 0 is skipped; no return follows, so this branch still ends with
                    // false.
                    if (unit.role == 1 && this.contactId > 0 && actors[this.contactId] != null && unitsOverlap(unit, actors[this.contactId]) && unit.attackFlag == 1 && unit.attackTimer > unit.attackDelay) {
                        unit.attackTimer = 0;
                        if (Math.abs(random.nextInt() % 100) < unit.attackChance) {
                            unit.stop();
                            unit.faceTarget(getAttackDirection(unit, actors[this.contactId]));
                            unit.setAction(3);
                        }
                    }
                }
                case 33 -> {
                    // walk along fixed waypoints (in tiles) towards the exit
                    int[] waypointX = new int[]{26, 40, 40, 48};
                    int[] waypointY = new int[]{33, 33, 26, 26};
                    // Heads for waypointIndex + 1, matching the x tile first, then the y tile; the
                    // index advances only when both match. Example: at index 1 the goal is
                    // (40,26), so from (40,33) it walks in direction 3.
                    int next = this.waypointIndex + 1;
                    if ((unit.posX >> 4) < waypointX[next]) unit.setDirection(4);
                    else if ((unit.posX >> 4) > waypointX[next]) unit.setDirection(2);
                    else if ((unit.posY >> 4) < waypointY[next]) unit.setDirection(1);
                    else if ((unit.posY >> 4) > waypointY[next]) unit.setDirection(3);

                    if (this.canMove(unit)) {
                        stepActor(unit);
                    }

                    if ((unit.posX >> 4) == waypointX[next] && (unit.posY >> 4) == waypointY[next]) this.waypointIndex = next;
                    if (this.waypointIndex == 3) {
                        // + binds tighter than <<, so x becomes (mapColumns + 2) * 16, 800 for
                        // mapColumns 48.
                        unit.posX = this.mapColumns + 2 << 4;
                        this.trackTarget = false;
                    }

                }
            }
        }

        // Reached when no attack began this frame.
        return false;
    }

/*
 * Draws the in-game playfield: a tile map kept in an off-screen ring buffer, depth-sorted actors,
 * and the bottom HUD with an optional boss bar. scrollMap compares the view's tile origin with the
 * origin last drawn. It repaints only the columns and rows that scrolled in, rotating colOrder and
 * rowOrder so buffer slots are reused. drawMapBuffer then blits that buffer in up to four clipped
 * pieces so the wrapped slots appear in map order. drawActors sorts actors by foot depth, draws
 * the back layer and collects front-layer actors for drawFrontActors, while drawHud paints bars, a
 * minimap and the boss bar. Map positions use fixed 16-pixel tile steps.
 */


    /**
     * Drops any pending choice list and active menu, then returns to previousState, or to state 11
     * if already there.
     */
    private void closeTextPanel() {
        textElapsed = 0;
        dialogPanel = null;
        textLines = null;
        if (cacheValid) {
            scriptState = 3;
        }
        if (gameState == previousState) {
            gameState = 11;
            return;
        }
        gameState = previousState;
    }

    /**
     * Brings backBuffer in line with the view origin. Column strips are drawn first with the old
     * row origin and unrotated rowOrder. Only then is originRow updated and rows drawn with the
     * rotated colOrder and new originCol, so a diagonal move fills both strips consistently.
     */
    private void scrollMap() {             //地图滚动
        if (mapDirty) {                //地图重新刷新处理
            // Slot i starts out holding offset i along both axes.
            colOrder = new int[viewWidthTiles + 1];
            rowOrder = new int[viewHeightTiles + 1];
            slotCount = colOrder.length;
            for (int i = 0; i < slotCount; i++) {
                colOrder[i] = i;
            }
            slotCount = rowOrder.length;
            for (int i = 0; i < slotCount; i++) {
                rowOrder[i] = i;
            }
            originCol = -cameraX >> 4;               //滚动坐标
            originRow = -cameraY >> 4;
            redrawMap();
            // With identity maps slot 0 comes first, so both wrap offsets are reset.
            colWrap = 0;
            rowWrap = 0;
            mapDirty = false;
        } else {                             //滚动处理
            // Column delta since the last draw: an origin of 12 after 10 means two new columns on
            // the right.
            colDelta = -cameraX >> 4;                 //当前滚动列
            colDelta -= lastOriginX;            //上次滚动位置
            rowDelta = -cameraY >> 4;
            rowDelta -= lastOriginY;
            if (colDelta != 0 || rowDelta != 0) {
                int slotPixel = 0;
                int mapLine = 0;
                int stripsDrawn = 0;
                originCol = -cameraX >> 4;                       //滚动坐标
                if (colDelta > 0)          //x方向地图重绘
                {                     //地图向右滚动
                    slotCount = viewHeightTiles + 1;
                    for (int q = 0; q < colDelta; q++) {
                        // Reuses the slot that held a column leaving on the left: with colDelta 2,
                        // q = 0 takes offset 1 and q = 1 takes offset 0, filled with map columns
                        // originCol + viewWidthTiles and originCol + viewWidthTiles - 1.
                        slotPixel = findColumnSlot(colDelta - 1 - q);
                        slotPixel <<= 4;
                        mapLine = originCol + viewWidthTiles - stripsDrawn;
                        // Blanks the whole slot with the current colour first, so empty cells and
                        // cells outside the map show no stale tile.
                        backGraphics.fillRect(slotPixel, 0, tileWidth, backBuffer.getHeight());
                        if (mapLine >= 0 && mapLine < mapColumns) {
                            for (int q2 = 0; q2 < slotCount; q2++) {
                                // rowOrder gives each buffer row its map row, so tiles land in the
                                // slot rows that drawMapBuffer will place in order.
                                if (originRow + rowOrder[q2] >= 0 && originRow + rowOrder[q2] < mapRows) {
                                    // Tile ids are 1-based; 0 means no tile and is skipped.
                                    tileId = groundLayer[mapLine][originRow + rowOrder[q2]];
                                    if (tileId != 0) {
                                        drawRegion(backGraphics, tileSheet, tileSheetX[tileId - 1], tileSheetY[tileId - 1], tileWidth, tileHeight,
                                                tileTransforms[mapLine][originRow + rowOrder[q2]] & 7, slotPixel, q2 << 4);
                                    }
                                    // The overlay tile is drawn over the ground tile in the same
                                    // cell.
                                    tileId = overlayLayer[mapLine][originRow + rowOrder[q2]];
                                    if (tileId != 0) {
                                        drawRegion(backGraphics, tileSheet, tileSheetX[tileId - 1], tileSheetY[tileId - 1], tileWidth, tileHeight,
                                                tileTransforms[mapLine][originRow + rowOrder[q2]] >> 3, slotPixel, q2 << 4);
                                    }
                                }
                            }
                        }
                        stripsDrawn++;
                    }
                    slotCount = colOrder.length;
                    colWrap = (colWrap + colDelta) % slotCount;
                    for (int q = 0; q < slotCount; q++) {
                        // Rotates offsets: with 16 slots and colDelta 1, offset 0 becomes 15, so
                        // the refilled slot becomes the rightmost column and the others shift left
                        // by one.
                        colOrder[q] = (colOrder[q] + slotCount - colDelta) % slotCount;
                    }
                    lastOriginX = originCol;
                } else if (colDelta < 0) {
                    slotCount = viewHeightTiles + 1;
                    //地图向左滚动
                    for (int q1 = viewWidthTiles; q1 > viewWidthTiles + colDelta; q1--) {
                        // Refills the slots holding offsets viewWidthTiles + colDelta + 1 up to viewWidthTiles,
                        // the columns leaving on the right, with map columns originCol, originCol + 1
                        // and onward; with colDelta -1 and viewWidthTiles 15 only offset 15 is refilled,
                        // with column originCol.
                        slotPixel = findColumnSlot(viewWidthTiles + colDelta + 1 + stripsDrawn);
                        slotPixel <<= 4;
                        mapLine = originCol + stripsDrawn;
                        backGraphics.fillRect(slotPixel, 0, tileWidth, backBuffer.getHeight());
                        if (mapLine >= 0 && mapLine < mapColumns) {
                            for (int yT = 0; yT < slotCount; yT++) {
                                if (originRow + rowOrder[yT] >= 0 && originRow + rowOrder[yT] < mapRows) {
                                    tileId = groundLayer[mapLine][originRow + rowOrder[yT]];
                                    if (tileId != 0) {
                                        drawRegion(backGraphics, tileSheet, tileSheetX[tileId - 1], tileSheetY[tileId - 1], tileWidth, tileHeight,
                                                tileTransforms[mapLine][originRow + rowOrder[yT]] & 7, slotPixel, yT << 4);
                                    }
                                    tileId = overlayLayer[mapLine][originRow + rowOrder[yT]];
                                    if (tileId != 0) {
                                        drawRegion(backGraphics, tileSheet, tileSheetX[tileId - 1], tileSheetY[tileId - 1], tileWidth, tileHeight,
                                                tileTransforms[mapLine][originRow + rowOrder[yT]] >> 3, slotPixel, yT << 4);
                                    }
                                }
                            }
                        }
                        stripsDrawn++;
                    }
                    slotCount = colOrder.length;
                    colWrap = (colWrap + slotCount + colDelta) % slotCount;
                    for (int iT = 0; iT < slotCount; iT++) {
                        // colDelta is negative here, so offsets grow: with 16 slots and colDelta -1,
                        // offset 15 becomes 16 % 16 = 0, the new left column.
                        colOrder[iT] = (colOrder[iT] - colDelta) % slotCount;
                    }
                    lastOriginX = originCol;
                }
                // The row origin is updated only now, after the column strips used the old one.
                originRow = -cameraY >> 4;
                stripsDrawn = 0;
                if (rowDelta > 0) {
                    slotCount = viewWidthTiles + 1;
                    //地图向下滚动
                    for (int iT = 0; iT < rowDelta; iT++) {
                        // Row version of the right-scroll case: slots holding the top rows that
                        // leave are refilled from the bottom up with rows originRow + viewHeightTiles
                        // downward.
                        slotPixel = findRowSlot(rowDelta - 1 - iT);
                        slotPixel <<= 4;
                        mapLine = originRow + viewHeightTiles - stripsDrawn;
                        backGraphics.fillRect(0, slotPixel, backBuffer.getWidth(), tileHeight);
                        if (mapLine >= 0 && mapLine < mapRows) {
                            for (int xT = 0; xT < slotCount; xT++) {
                                // colOrder is already rotated and originCol is current, so row
                                // strips match the new column layout.
                                if (originCol + colOrder[xT] >= 0 && originCol + colOrder[xT] < mapColumns) {
                                    tileId = groundLayer[originCol + colOrder[xT]][mapLine];
                                    if (tileId != 0) {
                                        drawRegion(backGraphics, tileSheet, tileSheetX[tileId - 1], tileSheetY[tileId - 1], tileWidth, tileHeight,
                                                tileTransforms[originCol + colOrder[xT]][mapLine] & 7, xT << 4, slotPixel);
                                    }
                                    tileId = overlayLayer[originCol + colOrder[xT]][mapLine];
                                    if (tileId != 0) {
                                        drawRegion(backGraphics, tileSheet, tileSheetX[tileId - 1], tileSheetY[tileId - 1], tileWidth, tileHeight,
                                                tileTransforms[originCol + colOrder[xT]][mapLine] >> 3, xT << 4, slotPixel);
                                    }
                                }
                            }
                        }
                        stripsDrawn++;
                    }
                    slotCount = rowOrder.length;
                    rowWrap = (rowWrap + rowDelta) % slotCount;
                    for (int yT = 0; yT < slotCount; yT++) {
                        // Same rotation as for columns: offset 0 becomes the last row.
                        rowOrder[yT] = (rowOrder[yT] + slotCount - rowDelta) % slotCount;
                    }
                    lastOriginY = originRow;
                } else {
                    if (rowDelta < 0) {
                        slotCount = viewWidthTiles + 1;
                        //地图向上滚动
                        for (int yT = viewHeightTiles; yT > viewHeightTiles + rowDelta; yT--) {
                            // Slots holding the bottom rows that leave are refilled with rows
                            // originRow, originRow + 1 and onward.
                            slotPixel = findRowSlot(viewHeightTiles + rowDelta + 1 + stripsDrawn);
                            slotPixel <<= 4;
                            mapLine = originRow + stripsDrawn;
                            backGraphics.fillRect(0, slotPixel, backBuffer.getWidth(), tileHeight);
                            if (mapLine >= 0 && mapLine < mapRows) {
                                for (int xT = 0; xT < slotCount; xT++) {
                                    if (originCol + colOrder[xT] >= 0 && originCol + colOrder[xT] < mapColumns) {
                                        tileId = groundLayer[originCol + colOrder[xT]][mapLine];
                                        if (tileId != 0) {
                                            drawRegion(backGraphics, tileSheet, tileSheetX[tileId - 1], tileSheetY[tileId - 1], tileWidth, tileHeight,
                                                    tileTransforms[originCol + colOrder[xT]][mapLine] & 7, xT << 4, slotPixel);
                                        }
                                        tileId = overlayLayer[originCol + colOrder[xT]][mapLine];
                                        if (tileId != 0) {
                                            drawRegion(backGraphics, tileSheet, tileSheetX[tileId - 1], tileSheetY[tileId - 1], tileWidth, tileHeight,
                                                    tileTransforms[originCol + colOrder[xT]][mapLine] >> 3, xT << 4, slotPixel);
                                        }
                                    }
                                }
                            }
                            stripsDrawn++;
                        }
                        slotCount = rowOrder.length;
                        rowWrap = (rowWrap + slotCount + rowDelta) % slotCount;
                        for (int i2 = 0; i2 < slotCount; i2++) {
                            rowOrder[i2] = (rowOrder[i2] - rowDelta) % slotCount;
                        }
                        lastOriginY = originRow;
                    }
                }
            }
        }
    }

    /**
     * Linear search for the slot whose colOrder entry equals the given offset; returns -1 when no
     * slot holds it.
     */
    private int findColumnSlot(int offset) {
        //取列
        for (int i = 0; i < colOrder.length; i++) {
            if (colOrder[i] == offset) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search over rowOrder for rows.
     */
    private int findRowSlot(int offset) {
        //取行
        for (int i = 0; i < rowOrder.length; i++) {
            if (rowOrder[i] == offset) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Full repaint with the identity slot layout: clears to black, then draws ground and overlay
     * tiles for every cell inside the map, leaving cells outside it black. With tilesPerRow 8, id
     * 10 is index 9 at column 1 and row 1, so its source is (16, 16).
     */
    private void redrawMap() {
        Graphics g = backBuffer.getGraphics();

        g.setColor(0);
        g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        int bufferCols = viewWidthTiles + 1;
        int bufferRows = viewHeightTiles + 1;
        for (int x = 0; x < bufferCols; x++) {
            if (originCol + x >= 0 && originCol + x < mapColumns) {
                for (int y = 0; y < bufferRows; y++) {
                    if (originRow + y >= 0 && originRow + y < mapRows) {
                        tileId = groundLayer[originCol + x][originRow + y];
                        destX = x << 4;
                        destY = y << 4;
                        if (tileId != 0) {
                            tileSrcX = (tileId - 1) % tilesPerRow << 4;
                            tileSrcY = (tileId - 1) / tilesPerRow << 4;
                            drawRegion(g, tileSheet, tileSrcX, tileSrcY, tileWidth, tileHeight,
                                    tileTransforms[originCol + x][originRow + y] & 7, destX, destY);
                        }
                        tileId = overlayLayer[originCol + x][originRow + y];
                        if (tileId != 0) {
                            tileSrcX = (tileId - 1) % tilesPerRow << 4;
                            tileSrcY = (tileId - 1) / tilesPerRow << 4;
                            drawRegion(g, tileSheet, tileSrcX, tileSrcY, tileWidth, tileHeight,
                                    tileTransforms[originCol + x][originRow + y] >> 3, destX, destY);
                        }
                    }
                }
            }
        }
        // Records the drawn origin so the next scrollMap measures deltas from it.
        lastOriginX = originCol;
        lastOriginY = originRow;
    }

    private void drawMapBuffer(Graphics g) {
        //按环形缓冲偏移分块绘制地图缓存
        subTileX = cameraX + (-cameraX >> 4 << 4);
        subTileY = cameraY + (-cameraY >> 4 << 4);
        wrapSlotX = colWrap;
        wrapSlotY = rowWrap;
        // Unwrapped buffer: a single blit.
        if (wrapSlotX == 0 && wrapSlotY == 0) {
            g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.playHeight);
            g.drawImage(backBuffer, subTileX, subTileY, Graphics.TOP | Graphics.LEFT);
        } else if (wrapSlotY == 0) {
            // Seam where slot 0 must follow the last slot: with viewWidthTiles 15, colWrap 3 and subTileX -5,
            // splitX = 13 * 16 - 5 = 203. The first blit shifts the buffer left by 48 so slot 3 lands
            // at subTileX, clipped below 203; the second draws the buffer from slot 0 at 203.
            int splitX = (viewWidthTiles + 1 - wrapSlotX << 4) + subTileX;
            g.setClip(0, 0, splitX, ScreenCanvas.playHeight);
            g.drawImage(backBuffer, subTileX - (wrapSlotX << 4), subTileY, Graphics.TOP | Graphics.LEFT);
            g.setClip(splitX, 0, ScreenCanvas.screenWidth - splitX, ScreenCanvas.playHeight);
            g.drawImage(backBuffer, splitX, subTileY, Graphics.TOP | Graphics.LEFT);
        } else if (wrapSlotX == 0) {
            // Vertical form of the same seam, using rowWrap and subTileY.
            int splitY = (viewHeightTiles + 1 - wrapSlotY << 4) + subTileY;
            g.setClip(0, 0, ScreenCanvas.screenWidth, splitY);
            g.drawImage(backBuffer, subTileX, subTileY - (wrapSlotY << 4), Graphics.TOP | Graphics.LEFT);
            g.setClip(0, splitY, ScreenCanvas.screenWidth, ScreenCanvas.playHeight - splitY);
            g.drawImage(backBuffer, subTileX, splitY, Graphics.TOP | Graphics.LEFT);
        } else {
            // Both axes are wrapped, so the four quadrants are placed around the seam point
            // (seamX, seamY).
            seamX = (viewWidthTiles + 1 - wrapSlotX << 4) + subTileX;
            seamY = (viewHeightTiles + 1 - wrapSlotY << 4) + subTileY;
            shiftedX = subTileX - (wrapSlotX << 4);
            shiftedY = subTileY - (wrapSlotY << 4);
            g.setClip(0, 0, seamX, seamY);
            g.drawImage(backBuffer, shiftedX, shiftedY, Graphics.TOP | Graphics.LEFT);
            g.setClip(seamX, 0, ScreenCanvas.screenWidth - seamX, seamY);
            g.drawImage(backBuffer, seamX, shiftedY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, seamY, seamX, ScreenCanvas.playHeight - seamY);
            g.drawImage(backBuffer, shiftedX, seamY, Graphics.TOP | Graphics.LEFT);
            g.setClip(seamX, seamY, ScreenCanvas.screenWidth - seamX, ScreenCanvas.playHeight - seamY);
            g.drawImage(backBuffer, seamX, seamY, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full-screen clip so later drawing is not confined to the last piece.
        g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
    }

    /**
     * Selection sort over active actors by posY + boxY + boxHeight, drawing each layer-0
     * actor as soon as it is placed, so smaller keys draw first and end up behind. activeCount
     * must be at least 1, because slot 0 is written unconditionally with the player's key.
     */
    private void drawActors(Graphics g) {
        //绘制所有角色
        minDepthKey = 0;
        minDepthPos = 0;
        minOrder = 0;
        frontCount = 0;
        sortCount = activeCount;
        currentActor = null;

        depthKeys = null;
        depthOrder = null;
        frontPositions = null;

        depthKeys = new int[sortCount];
        depthOrder = new int[sortCount];
        frontPositions = new int[sortCount];
        // Keys for entries from 1 on are computed only during the first outer pass (i = 0); later
        // passes reuse the stored keys.
        int firstPass = 1;
        depthKeys[0] = player.posY + player.boxY + player.boxHeight;
        depthOrder[0] = 0;
        for (int i = 0; i < sortCount; i++) {
            currentActor = null;
            currentActor = actors[activeIndices[i]];
            if (currentActor != null && currentActor.layer == 1) {
                // Front-layer actors are stored by unsorted position i, so drawFrontActors draws
                // them in activeIndices order rather than depth order.
                frontPositions[frontCount] = i;
                frontCount++;
            }
            if (i < sortCount - 1) {
                minDepthKey = depthKeys[i];
                minOrder = depthOrder[i];
                minDepthPos = i;
                for (int m = i + 1; m < sortCount; m++) {
                    if (firstPass != 0) {
                        currentActor = null;
                        currentActor = actors[activeIndices[m]];
                        if (currentActor == null) {
                            continue;
                        }
                        depthKeys[m] = currentActor.posY + currentActor.boxY + currentActor.boxHeight;
                        depthOrder[m] = m;
                    }
                    // Strict less-than keeps the earlier entry when keys tie.
                    if (depthKeys[m] < minDepthKey) {
                        minDepthKey = depthKeys[m];
                        minOrder = depthOrder[m];
                        minDepthPos = m;
                    }
                }
                firstPass = 0;
                // Swaps the smallest remaining key and its position into place i.
                depthKeys[minDepthPos] = depthKeys[i];
                depthKeys[i] = minDepthKey;
                depthOrder[minDepthPos] = depthOrder[i];
                depthOrder[i] = minOrder;
            }
            // depthOrder[i] now names the actor with the i-th smallest key.
            currentActor = actors[activeIndices[depthOrder[i]]];
            if (currentActor != null && currentActor.layer == 0) {
                currentActor.draw(g, cameraX, cameraY);
            }
        }
        g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
    }

    /**
     * Reads frontCount and frontPositions as left by drawActors, so it has to follow drawActors in the
     * same frame to draw the current front layer.
     */
    private void drawFrontActors(Graphics g) {
        //绘制前层角色
        if (frontCount != 0) {
            for (int i = 0; i < frontCount; i++) {
                currentActor = actors[activeIndices[frontPositions[i]]];
                if (currentActor != null) {
                    currentActor.draw(g, cameraX, cameraY);
                }
            }
        }
        g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
    }

    private void drawHud(Graphics g) {
        //绘制UI

        g.setColor(0);
        // The bottom 32 pixels are cleared before either HUD variant is drawn.
        g.fillRect(0, ScreenCanvas.screenHeight - 32, ScreenCanvas.screenWidth, 32);
        if (gameState == 12) {
            g.drawImage(hudStripImage, 0, ScreenCanvas.screenHeight - 32, Graphics.TOP | Graphics.LEFT);
            drawRegion(g, hudStripImage, 0, 0, 32, 16, 1, 0, ScreenCanvas.screenHeight - 16);
            // Middle strip tile count: screenWidth 240 gives (176 >> 4) + 1 = 12 tiles from x 32,
            // reaching x 224 under the corner image drawn next.
            int stripTiles = (ScreenCanvas.screenWidth - 64 >> 4) + 1;
            for (int i = 0; i < stripTiles; i++) {
                drawRegion(g, hudStripImage, 16, 0, 16, 16, 0, 32 + (i << 4), ScreenCanvas.screenHeight - 32);
                drawRegion(g, hudStripImage, 16, 0, 16, 16, 1, 32 + (i << 4), ScreenCanvas.screenHeight - 16);
            }
            g.drawImage(mapImage, ScreenCanvas.screenWidth - 32, ScreenCanvas.screenHeight - 32, Graphics.TOP | Graphics.LEFT);
            if (headImage != null) {
                g.drawImage(headImage, ScreenCanvas.screenWidth - 29, ScreenCanvas.screenHeight - 29, Graphics.TOP | Graphics.LEFT);
            }
            // Portrait flash: black on odd values (colour still 0) and white on even ones.
            if (stateTimer <= 3) {
                if ((stateTimer & 1) == 0) g.setColor(0xffffff);
                g.fillRect(ScreenCanvas.screenWidth - 29, ScreenCanvas.screenHeight - 29, 26, 26);
            }
        } else {
            // Bars scale to 165 pixels with integer division: hp 50 of 200 gives 41.
            int hpBarWidth = player.hp * 165 / player.maxHp;
            int rageBarWidth = player.rage * 165 / player.maxRage;
            g.setColor(0xffff00);
            // Below a quarter of maxHp, such as under 50 of 200, the bar turns red on even frames.
            if (player.hp < player.maxHp >> 2) {
                if ((stateTimer & 1) == 0) g.setColor(0xff0000);
            }
            g.fillRect(37, ScreenCanvas.screenHeight - 21, hpBarWidth, 3);
            g.setColor(0xff);
            g.fillRect(37, ScreenCanvas.screenHeight - 14, rageBarWidth, 3);
            // On odd frames the MP bar is redrawn green when mp is at least 25.
            if ((stateTimer & 1) != 0) {
                g.setColor(0xff00);
                if (player.rage >= 25)
                    g.fillRect(37, ScreenCanvas.screenHeight - 14, rageBarWidth, 3);
            }
            g.drawImage(mapImage, ScreenCanvas.screenWidth - 32, ScreenCanvas.screenHeight - 32, Graphics.TOP | Graphics.LEFT);
            g.drawImage(dialogImage, 0, ScreenCanvas.screenHeight - 50, Graphics.TOP | Graphics.LEFT);
            //小地图
            int mapWidth = 0;
            int mapHeight = 0;
            // The longer map side gets 26 pixels: 100 by 50 tiles gives 26 by 13, centred with
            // offset (26 - 13) >> 1 = 6.
            if (mapColumns >= mapRows) {
                mapWidth = 26;
                mapHeight = 26 * mapRows / mapColumns;
            } else {
                mapHeight = 26;
                mapWidth = 26 * mapColumns / mapRows;
            }
            int mapX = (ScreenCanvas.screenWidth - 29) + (26 - mapWidth >> 1);
            int mapY = (ScreenCanvas.screenHeight - 29) + (26 - mapHeight >> 1);
            // Player tile position is scaled by the same ratio as the minimap box.
            int roleX = player.posX >> 4;
            int roleY = player.posY >> 4;
            roleX = roleX * mapWidth / mapColumns;
            roleY = roleY * mapHeight / mapRows;

            g.setColor(0x0);
            g.fillRect(mapX, mapY, mapWidth, mapHeight);
            if ((stateTimer & 1) == 0) {
                g.setColor(0xff0000);
                g.fillRect(mapX + roleX, mapY + roleY, 2, 2);
            }
            g.drawImage(homeImage, 0, ScreenCanvas.screenHeight - 32, Graphics.TOP | Graphics.LEFT);
            drawFrame(g, weaponImage, 1, ScreenCanvas.screenHeight - 29, weaponIndex, 26, 26, 0);
        }
        // Boss bar appears only while the boss slot is not null.
        if (bossMode && actors[bossIndex] != null) {
            if (bossBarShown) {
                // frameCounter advances only here, so the boss regains 15 hp on every 18th call
                // while the bar is shown, clamped to maxHp.
                if (frameCounter++ % 18 == 0) {
                    actors[bossIndex].hp += 15;
                    if (actors[bossIndex].hp > actors[bossIndex].maxHp)
                        actors[bossIndex].hp = actors[bossIndex].maxHp;
                }
                g.drawImage(bossBarImage, 10, 6, Graphics.TOP | Graphics.LEFT);
                g.drawImage(barHeadImage, 9, 5, Graphics.TOP | Graphics.LEFT);
                g.drawImage(barShadowImage, 37, 8, Graphics.TOP | Graphics.LEFT);
                // Boss bar is 100 pixels at full hp.
                int bossBarWidth = actors[bossIndex].hp * 100 / actors[bossIndex].maxHp;
                g.setColor(0xff0000);
                g.fillRect(49, 13, bossBarWidth, 3);
            } else {
                // The bar is shown from the first call in which isOnScreen returns true for the
                // boss.
                if (isOnScreen(actors[bossIndex])) {
                    bossBarShown = true;
                }
            }
        }
    }

/*
 * Draws every screen of the game from one paint method that branches on the shared static
 * gameState, which covers the in-level view, loading bar, intro, menus, shop, pause and story
 * panels. Each branch reads counters such as tick and effectFrame plus images and panels prepared
 * elsewhere, and most guard against a still-null image or panel. Painting also changes state: the
 * cloud reveal builds titleMenu and moves gameState from 102 to 103, the intro calls
 * loadMenuAssets when it ends, and the boost countdown is advanced once per paint. The number of
 * repaints therefore sets the pace of these effects. Header overlays and the countdown are drawn
 * last, over whatever the branch painted.
 */


	/**
	 * Sets the small font, draws the branch for gameState, then the header overlay for shop,
	 * revive, crack and unavailable screens, and finally the boost countdown and a memory log; the
	 * countdown and log run on every frame except the early return in state 102.
	 */
	public final void paint(Graphics g)
	{
		g.setFont(ScreenCanvas.smallFont);
		switch (gameState)
		{
			case 11:
			case 12:
			case 15:
			case 16:
			case 18:
			case 31:
			case 32:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 51:
				// Any exception in the in-level drawing is printed and the rest of this branch is
				// dropped for the frame, while the overlays after the switch still run.
				try
				{
					if (mapColumns != 0 && mapRows != 0)
					{
						g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
						g.setColor(0);
						g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
						// The map is scrolled before it is drawn, so the camera and map agree
						// within the same frame.
						scrollMap();
						drawMapBuffer(g);
						// Back pass: sprites without the front flag go under the actors.
						for (int idx = 0; idx < 20; idx++)
							if (sprites[idx] != null && !sprites[idx].front)
								sprites[idx].draw(g, cameraX, cameraY);
						drawActors(g);
						// -1 means no mission icon; only the three mission types below choose one
						// of the 18x18 frames of flagImage.
						int iconIndex = -1;
						int labelValue = 0;
						if (missionType == 11)
						{
							iconIndex = 2;
							labelValue = getVariable("door");
						} else if (missionType == 32)
						{
							iconIndex = 0;
							labelValue = getVariable("box");
						} else if (missionType == 42)
						{
							iconIndex = 1;
							labelValue = getVariable("flag");
						}

						if (iconIndex != -1)
						{
							drawFrame(g, flagImage, 5, 5, iconIndex, 18, 18, 0);
							drawDigitString(g, numberImage, new StringBuffer().append("").append(labelValue).toString(), 23, 8, 12, 0);
						}

						// Attack effects are drawn only in state 51, centred on the hero's current
						// frame box: actorX + cameraX + frameOffsetX + (frameWidth -
						// particleWidth) / 2, and the same for y.
						if (gameState == 51)
						{
							switch (player.specialType)
							{
								case 1:
								{
									// Each particle frame is held for two paints: effectFrame 0
									// and 1 show frame 0, 2 and 3 frame 1.
									int frame = effectFrame / 2;
									drawRegion(g, bulletImage, particleX[frame], particleY[frame], particleWidth[frame], particleHeight[frame], 0, player.posX + cameraX + player.frameOffsetX[player.frame] + (player.frameWidth[player.frame] - particleWidth[frame])
											/ 2,
											player.posY + cameraY + player.frameOffsetY[player.frame] + (player.frameHeight[player.frame] - particleHeight[frame]) / 2);
									break;
								}
								case 2:
									// Mode 2 waits ten paints; its particles start at effectFrame
									// 11, which maps to frame 0.
									if (effectFrame > 10)
									{
										int frame = (effectFrame - 11) / 2;

										drawRegion(g, bulletImage, particleX[frame], particleY[frame], particleWidth[frame], particleHeight[frame], 0, player.posX + cameraX + player.frameOffsetX[player.frame] + (player.frameWidth[player.frame] - particleWidth[frame])
												/ 2,
												player.posY + cameraY + player.frameOffsetY[player.frame] + (player.frameHeight[player.frame] - particleHeight[frame]) / 2);
									}
									break;
								case 3:
									// Mode 3 is clipped to the play area so the flashes below
									// leave the HUD rows alone.
									g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.playHeight);
									if (effectFrame < 8)
									{
										int frame = effectFrame / 2;

										drawRegion(g, bulletImage, particleX[frame], particleY[frame], particleWidth[frame], particleHeight[frame], 0, player.posX + cameraX + player.frameOffsetX[player.frame] + (player.frameWidth[player.frame] - particleWidth[frame])
												/ 2,
												player.posY + cameraY + player.frameOffsetY[player.frame] + (player.frameHeight[player.frame] - particleHeight[frame]) / 2);
										// Leaving here skips the hero redraw at the end of mode 3
										// while particles are shown.
										break;
									} else if (effectFrame < 15)
									{
										g.setColor(0);
										g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.playHeight);
										if (effectFrame > 10)
										{
											g.setColor(16777215);
											// The line grows quadratically across the middle of
											// the play area: effectFrame 11 gives 0, 12 gives 20,
											// 13 gives 80 and 14 gives 180 pixels.
											int lineEnd = (effectFrame - 11) * (effectFrame - 11) * 20;
											g.drawLine(0, ScreenCanvas.playHeight >> 1, lineEnd, ScreenCanvas.playHeight >> 1);
										}
									} else
									{
										// From effectFrame 15 the play area is filled white, and
										// the hero is then drawn on top.
										g.setColor(16777215);
										g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.playHeight);
									}
									player.draw(g, cameraX, cameraY);
									break;
							}
						}
					}
					// Front actors and front-flag sprites are drawn even when the map counts are
					// zero.
					drawFrontActors(g);
					for (int idx = 0; idx < 20; idx++)
						if (sprites[idx] != null && sprites[idx].front)
							sprites[idx].draw(g, cameraX, cameraY);
					// The clip is reset to the full screen because the mode 3 effect may have
					// narrowed it.
					g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
					drawHud(g);
					switch (gameState)
					{
						case 12:
							if (stateTimer > 3)
							{
								int height = ScreenCanvas.smallFont.getHeight();
								// Centres one text row in the 32-pixel bottom strip; with a
								// 16-pixel font textY is screenHeight - 32 + 8. The shift binds
								// after the subtraction.
								int textY = ScreenCanvas.screenHeight - 32 + (32 - height * 1 >> 1);
								for (int row = 0; row < 1; row++)
								{
									if (speechLineIndex + row < speechLines.length)
									{
										g.setColor(16777215);
										g.drawString(speechLines[speechLineIndex + row], 8, textY + height * row, Graphics.TOP | Graphics.LEFT);
									}
								}

								// An arrow is drawn at the top of the strip when earlier entries
								// exist and at its bottom when later ones exist; both calls centre
								// it as (screenWidth - width) >> 1.
								if (speechLineIndex > 0)
									drawImage(g, scrollArrowImage, ScreenCanvas.screenWidth - scrollArrowImage.getWidth() >> 1, ScreenCanvas.screenHeight - 32, 1);
								if (speechLineIndex + 1 < speechLines.length)
									drawImage(g, scrollArrowImage, ScreenCanvas.screenWidth - scrollArrowImage.getWidth() >> 1, ScreenCanvas.screenHeight - scrollArrowImage.getHeight(), 0);
							}
							break;
						case 31:
							if (pauseMenu != null)
								pauseMenu.draw(g);
							break;
						case 32:
							if (itemMenu != null)
								itemMenu.draw(g);
							break;
						case 35:
							if (weaponMenu != null)
								weaponMenu.draw(g);
							break;
						case 36:
							if (tutorialMenu != null)
								tutorialMenu.draw(g);
							break;
						case 37:
							if (shopPanel != null)
								shopPanel.draw(g);
							break;
						case 38:
							if (reviveMenu != null)
								reviveMenu.draw(g);
							break;
						case 39:
							if (optionMenu != null)
								optionMenu.draw(g);
							break;
						case 40:
							if (heroMenu != null)
								heroMenu.draw(g);
							break;
					}
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
				break;
			case 13:
				g.setColor(0);
				g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
				if (scriptEntry != 0)
				{
					int width = loadBarImage.getWidth();
					int height = loadBarImage.getHeight();
					g.setColor(3945008);
					g.fillRect(78, 85, width, height);
					// Both values use integer division; with 3 of 12 loaded and a 40-pixel bar,
					// percent is 25 and fillHeight 10, filled upward from y 115.
					int percent = 100 * scriptPos / scriptEntry;
					int fillHeight = scriptPos * height / scriptEntry;
					g.setColor(9325056);
					g.fillRect(78, 85 + height - fillHeight, width, fillHeight);
					g.drawImage(loadBarImage, 78, 85, Graphics.TOP | Graphics.LEFT);
					g.setColor(16777215);
					String loadingText = new StringBuffer().append("\u6e38\u620f\u8f7d\u5165\u4e2d... ").append(percent).append("%").toString();
					g.drawString(loadingText, ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth(loadingText) >> 1, 260, Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 14:
				if (dialogPanel != null)
					dialogPanel.draw(g);
				break;
			case 17:
				if (endingGroundImage != null)
				{
					g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
					g.setColor(0);
					g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
					// Java's remainder keeps the sign, so scrollX runs from -239 to 0; the second
					// copy at scrollX + 240 covers the gap. At tick 250 the copies sit at -10 and
					// 230.
					int scrollX = -(1 * stateTimer) % 240;
					drawRegion(g, endingBackdropImage, 0, 131, 240, 123, 0, scrollX, 0);
					drawRegion(g, endingBackdropImage, 0, 131, 240, 123, 0, scrollX + 240, 0);
					// Ground tiles scroll four pixels per tick with tileX in -31..0; nine 32-pixel
					// tiles cover 288 pixels from that start.
					int tileX = -(4 * stateTimer) % 32;
					for (int tile = 0; tile < 9; tile++)
						g.drawImage(endingGroundImage, tileX + 32 * tile, 115, Graphics.TOP | Graphics.LEFT);
					if (menuActor != null)
						menuActor.draw(g, 102, 131);
					if (messagePanel != null)
						messagePanel.draw(g);
				}
				break;
			case 33:
			case 34:
			case 102:
			case 103:
			case 105:
			case 106:
			case 110:
				if (backgroundImage != null)
				{
					// The background is centred as if 240 pixels wide.
					g.drawImage(backgroundImage, (ScreenCanvas.screenWidth - 240) / 2, 0, Graphics.TOP | Graphics.LEFT);
				}
				switch (gameState)
				{
					case 33:
						if (aboutMenu != null)
							aboutMenu.draw(g);
						break;
					case 34:
						if (soundMenu != null)
						{
							soundMenu.draw(g);
							// Puts the second choice at the panel's right edge: panel width minus
							// the first label's width and the inset.
							int gap = soundMenu.width - ScreenCanvas.smallFont.stringWidth(onOffOptions[0]) - soundMenu.inset;
							if (recordSettings[0] == 1)
							{
								g.setColor(0);
								g.drawString(onOffOptions[0], soundMenu.x + soundMenu.inset, soundMenu.y + soundMenu.rowOffset + (soundMenu.rowHeight >> 1), Graphics.TOP | Graphics.LEFT);
								// The chosen option gets an outline in 0x00FF00 and the other
								// stays plain black.
								drawOutlinedText(g, onOffOptions[1], soundMenu.x + soundMenu.inset + gap, soundMenu.y + soundMenu.rowOffset + (soundMenu.rowHeight >> 1), 0, 65280);
							} else
							{
								drawOutlinedText(g, onOffOptions[0], soundMenu.x + soundMenu.inset, soundMenu.y + soundMenu.rowOffset + (soundMenu.rowHeight >> 1), 0, 65280);
								g.setColor(0);
								g.drawString(onOffOptions[1], soundMenu.x + soundMenu.inset + gap, soundMenu.y + soundMenu.rowOffset + (soundMenu.rowHeight >> 1), Graphics.TOP | Graphics.LEFT);
							}
						}
						break;
					case 102:
						if (!menusBuilt)
						{
							buildSoundMenu();
							titleMenu = new MenuPanel(mainMenuItems, null, 0, 60, mainMenuItems.length, 116, 30);
							// Returning here skips the header overlay, boost countdown and memory
							// log for this frame.
							return;
						}
						if (cloudImage != null)
						{
							// The reveal edge moves two pixels per tick from 22; with five rows it
							// ends when scrollY reaches 125, at tick 52.
							int scrollY = 22 + (stateTimer << 1);
							// titleCaptionImage holds five stacked frames of height/5; colX centres them
							// across cloudImage and rowOffset centres a frame in a 25-pixel row.
							int colX = cloudImage.getWidth() - titleCaptionImage.getWidth() >> 1;
							int rowOffset = 25 - titleCaptionImage.getHeight() / 5 >> 1;
							int rows = 5;
							if (!GameConfig.fiveRows)
							{
								rows = 4;
							}
							if (scrollY < rows * 25)
							{
								g.setClip(2, 0, cloudImage.getWidth(), scrollY);
								for (int row = 0; row < rows; row++)
								{
									g.clipRect(2, 25 * row, cloudImage.getWidth(), 25);
									g.drawImage(cloudImage, 2, 25 * row, Graphics.TOP | Graphics.LEFT);
									g.clipRect(2 + colX, 25 * row + rowOffset, titleCaptionImage.getWidth(), titleCaptionImage.getHeight() / 5);
									// With four rows the fourth row shifts up one more frame, so
									// it shows the fifth frame and the fourth frame goes unused.
									if (row == 3 && rows == 4)
									{
										rowOffset -= titleCaptionImage.getHeight() / 5;
									}
									// Subtracting frameHeight * row lines up frame number row
									// inside the clip of this row.
									g.drawImage(titleCaptionImage, 2 + colX, 25 * row + rowOffset - titleCaptionImage.getHeight() / 5 * row, Graphics.TOP | Graphics.LEFT);
									g.setClip(2, 0, cloudImage.getWidth(), scrollY);
								}
								// A trailing sliver narrows as the reveal proceeds: scrollY 47
								// gives 22 pixels and 125 gives 0; the cloud offset swaps by 22
								// pixels on odd and even ticks.
								int extra = (125 - scrollY) * 22 / 78;
								g.clipRect(2, scrollY - extra, cloudImage.getWidth(), extra);
								g.drawImage(cloudImage, 2, scrollY - extra - 25 - 22 * (stateTimer & 1), Graphics.TOP | Graphics.LEFT);
							} else
							{
								g.setClip(2, 0, cloudImage.getWidth(), rows * 25);
								for (int row = 0; row < rows; row++)
								{
									g.clipRect(2, 25 * row, cloudImage.getWidth(), 25);
									g.drawImage(cloudImage, 2, 25 * row, Graphics.TOP | Graphics.LEFT);
									g.setClip(2, 0, cloudImage.getWidth(), 125);
									g.clipRect(2 + colX, 25 * row + rowOffset, titleCaptionImage.getWidth(), titleCaptionImage.getHeight() / 5);
									if (row == 3 && rows == 4)
									{
										rowOffset -= titleCaptionImage.getHeight() / 5;
									}
									g.drawImage(titleCaptionImage, 2 + colX, 25 * row + rowOffset - titleCaptionImage.getHeight() / 5 * row, Graphics.TOP | Graphics.LEFT);
									g.setClip(2, 0, cloudImage.getWidth(), 125);
								}
								// When the reveal completes, the final rows are drawn, the menu is
								// built and the state moves to 103, whose branch repaints the same
								// rows each frame.
								titleMenu = new MenuPanel(mainMenuItems, null, 0, 60, mainMenuItems.length, 116, 30);
								gameState = 103;
							}
						}
						break;
					case 103:
						if (titleMenu != null)
						{

							int rows = 5;
							if (!GameConfig.fiveRows)
							{
								rows = 4;
							}
							g.setClip(2, 0, cloudImage.getWidth(), 125);
							int colX = cloudImage.getWidth() - titleCaptionImage.getWidth() >> 1;
							int rowOffset = 25 - titleCaptionImage.getHeight() / 5 >> 1;
							for (int row = 0; row < rows; row++)
							{
								g.clipRect(2, 25 * row, cloudImage.getWidth(), 25);
								g.drawImage(cloudImage, 2, 25 * row, Graphics.TOP | Graphics.LEFT);
								g.setClip(2, 0, cloudImage.getWidth(), 125);
								g.clipRect(2 + colX, 25 * row + rowOffset, titleCaptionImage.getWidth(), titleCaptionImage.getHeight() / 5);
								if (row == 3 && rows == 4)
								{
									rowOffset -= titleCaptionImage.getHeight() / 5;
								}
								g.drawImage(titleCaptionImage, 2 + colX, 25 * row + rowOffset - titleCaptionImage.getHeight() / 5 * row, Graphics.TOP | Graphics.LEFT);
								g.setClip(2, 0, cloudImage.getWidth(), 125);
							}
							int markerOffsetY = 25 - rowMarkerImage.getHeight() >> 1;
							// Markers from frames 0 and 1 of rowMarkerImage bracket the row given by
							// titleSelection, one at x 7 and one at the right edge of the cloud rows.
							drawFrame(g, rowMarkerImage, 7, 25 * titleSelection + markerOffsetY, 0, 7, 18, 0);
							drawFrame(g, rowMarkerImage, 2 + cloudImage.getWidth() - 5 - 7, 25 * titleSelection + markerOffsetY, 1, 7, 18, 0);

						}
						break;
					case 105:
						if (levelMenu != null)
							levelMenu.draw(g);
						break;
					case 106:
						if (chapterMenu != null)
							chapterMenu.draw(g);
						break;
					case 110:
						if (cheatMenu != null)
						{
							g.setColor(0);
							g.fillRect(0, 0, 320, 320);
							cheatMenu.draw(g);
							g.setColor(16776960);
							// The left soft-key label depends on cheatLevel; the right one is
							// fixed and right-aligned four pixels in.
							if (cheatLevel == 127)
							{
								g.drawString("\u4e0b\u4e00\u5173", 4, ScreenCanvas.screenHeight - ScreenCanvas.smallFont.getHeight() - 5, 0);
							} else
							{
								g.drawString("\u7834\u89e3", 4, ScreenCanvas.screenHeight - ScreenCanvas.smallFont.getHeight() - 5, 0);
							}
							g.drawString("\u53d6\u6d88", ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth("\u53d6\u6d88") - 4, ScreenCanvas.screenHeight - ScreenCanvas.smallFont.getHeight() - 5, 0);
						}
						break;
				}

				break;
			case 52:
			{

				g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
				g.setColor(0);

				// For player.animFrame above 3 the screen flashes white on even ticks and shakes by (stateTimer
				// % 3 - 1) * 3, that is -3, 0 or 3 pixels.
				if (player.animFrame > 3 && (stateTimer & 1) == 0)
				{
					g.setColor(16777215);
				}

				g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
				int shake = 0;
				if (player.animFrame > 3)
				{
					shake = (stateTimer % 3 - 1) * 3;
				}
				player.draw(g, cameraX, cameraY + shake);
				int[] dx =
				{ -60, 60, -45, 45, -45, 45 };
				int[] dy =
				{ 0, 0, -32, -32, 32, 32 };

				// player.animFrame 2 moves six copies outward by stateTimer / 3 of each offset; at tick 3 the
				// first copy sits 60 pixels left. Any higher count draws them at full offset.
				if (player.animFrame == 2)
				{

					for (int n = 0; n < 6; n++)
					{
						player.draw(g, cameraX + dx[n] * stateTimer / 3, cameraY + dy[n] * stateTimer / 3 + shake);
					}
				} else if (player.animFrame > 2)
				{

					for (int n = 0; n < 6; n++)
					{
						player.draw(g, cameraX + dx[n], cameraY + dy[n] + shake);
					}
				}

				drawHud(g);
				break;
			}
			case 53:
				g.setColor(0);
				g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
				if (menuImage != null)
					drawFramedPanel(g, menuImage, 20, 20, ScreenCanvas.screenWidth - 40, ScreenCanvas.screenHeight - 40, true);
				g.setColor(16567206);
				g.drawString("\u6e38\u620f\u6682\u505c", ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth("\u6e38\u620f\u6682\u505c") >> 1, (ScreenCanvas.screenHeight >> 1) - 20, Graphics.TOP | Graphics.LEFT);
				g.drawString("\u4efb\u610f\u952e\u8fd4\u56de", ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth("\u4efb\u610f\u952e\u8fd4\u56de") >> 1, ScreenCanvas.screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
				break;
			case 100:
				updateSize();
				g.setColor(16777215);
				g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
				if (hkImage != null)
				{
					// Anchor 3 centres hkImage on the screen middle.
					g.drawImage(hkImage, ScreenCanvas.screenWidth / 2, ScreenCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				}
				break;
			case 101:
				if (introImageA != null && introImageB != null)
				{
					int width = introImageA.getWidth();
					int height = introImageB.getHeight();
					int x0 = ScreenCanvas.screenWidth - width >> 1;
					int y0 = ScreenCanvas.screenHeight - introImageA.getHeight() >> 1;
					// Intro timeline for a 160-pixel introImageA: still until tick 8, reveal of
					// introImageB through tick 29, hold through 35, row fill through 47, then
					// loadMenuAssets.
					if (stateTimer <= 8)
					{
						g.setColor(0);
						g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
						g.drawImage(introImageA, x0, y0, Graphics.TOP | Graphics.LEFT);
					} else if (stateTimer < 8 + (width >> 3) + 2)
					{
						g.setColor(0);
						g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
						int sliceW;
						// (tick - 8) << 3 widens the revealed slice eight pixels per tick, capped
						// at the image width; tick 10 gives 16.
						if ((sliceW = stateTimer - 8 << 3) > width)
						{
							sliceW = width;
						}
						// shift alternates between -1 on even ticks and 1 on odd ticks, jittering
						// both images in opposite directions.
						int shift = ((stateTimer & 1) << 1) - 1;
						g.drawImage(introImageA, x0 + shift, y0 - shift, Graphics.TOP | Graphics.LEFT);
						drawRegion(g, introImageB, width - sliceW, 0, sliceW, introImageB.getHeight(), 0, x0 + width - sliceW + shift, y0 + 35 - shift);
						// The arrow rides the slice's left edge, lowered in proportion to how much
						// is revealed, cycling three frames by tick % 3; frameWidths gives the
						// source x, frameHeights the width and frameHeight the height.
						int bottomY = sliceW * height / width;
						int frameI = stateTimer % 3;
						drawRegion(g, arrowImage, frameOffsets[frameI], 0, frameWidths[frameI], frameHeights[frameI], 0, x0 + width - sliceW + shift, y0 + 35 - shift + bottomY - (frameHeights[frameI] >> 1));
					} else if (stateTimer < 8 + (width >> 3) + 8)
					{
						g.setColor(0);
						g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
						g.drawImage(introImageA, x0, y0, Graphics.TOP | Graphics.LEFT);
						g.drawImage(introImageB, x0, y0 + 35, Graphics.TOP | Graphics.LEFT);
					} else if (stateTimer < 8 + (width >> 3) + 20)
					{
						drawFillRows(g, ScreenCanvas.screenHeight);
					} else
					{
						loadMenuAssets();
					}

				}
				break;
			case 104:
				g.setColor(0);
				g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
				actionPanel.draw(g);
				// menuActor is drawn centred 32 pixels above the panel bottom only
				// while the panel state is 0 to 3.
				switch (actionPanel.selection)
				{
					case 0:
					case 1:
					case 2:
					case 3:
						menuActor.draw(g, ScreenCanvas.screenWidth >> 1, actionPanel.y + actionPanel.totalHeight() - 32);
						break;
				}
				break;
			case 107:
			case 108:
				if (gameState == 107)
				{
					if (backgroundImage != null)
					{
						g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
						// frameIndex[(tick >> 1) & 3] cycles four entries, changing every two
						// ticks; tick 5 picks entry 2.
						drawFrame(g, bgImage2, 123, ScreenCanvas.screenHeight - 196, frameIndex[stateTimer >> 1 & 3], 122, 156, 0);
					}
					drawFillRows(g, ScreenCanvas.screenHeight);
				} else
				{
					g.setColor(0);
					g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
				}
				messagePanel.draw(g);
				break;
		}
		// States 39 and 40 get a one-line banner; 110, 37 and 38 get a two-line header with a
		// title and a note; other states get nothing here.
		if (gameState != 110 && gameState != 37 && gameState != 38)
		{
			if (gameState == 39 || gameState == 40)
			{
				g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.smallFont.getHeight() + 4);
				g.setColor(0);
				g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.smallFont.getHeight() + 4);
				g.setColor(16777215);
				g.drawString("\u6b64\u529f\u80fd\u6682\u672a\u5f00\u653e", ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth("\u6b64\u529f\u80fd\u6682\u672a\u5f00\u653e") >> 1, 2, Graphics.TOP | Graphics.LEFT);
			}
		} else
		{
			g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.smallFont.getHeight() * 2 + 4);
			g.setColor(0);
			g.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.smallFont.getHeight() * 2 + 4);
			g.setColor(16777215);
			String note = "\u4e00\u5207\u514d\u8d39";
			if (gameState == 110)
			{
				g.drawString(new StringBuffer().append("\u7834\u89e3").append(GameConfig.cheatTarget).toString(), ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth(new StringBuffer().append("\u7834\u89e3").append(GameConfig.cheatTarget).toString()) >> 1, 1, Graphics.TOP | Graphics.LEFT);
			} else if (gameState == 37)
			{
				int count = 0;
				// Counts unlocked stages to decide which shop header applies.
				for (int n = 0; n < stageUnlocked.length; n++)
					if (stageUnlocked[n] == 1)
						count++;
				if (shopPanel.getSelection() == 2 && count >= 4)
				{
					g.drawString("\u6240\u6709\u5173\u5361\u5df2\u5f00\u542f", ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth("\u6240\u6709\u5173\u5361\u5df2\u5f00\u542f") >> 1, 1, Graphics.TOP | Graphics.LEFT);
					note = "\uff08\u5df2\u7834\u89e3\uff09";
				} else if (shopPanel.getSelection() == 3 && cheatUnlocked[1] == 1)
				{
					g.drawString("\u8d85\u7ea7\u5fc5\u6740\u5df2\u7834\u89e3", ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth("\u6240\u6709\u5173\u5361\u5df2\u5f00\u542f") >> 1, 1, Graphics.TOP | Graphics.LEFT);
					note = "\uff08\u5df2\u7834\u89e3\uff09";
				} else if (shopPanel.getSelection() == 1)
				{
					g.drawString(new StringBuffer().append(GameConfig.cheatTarget).append("\u7834\u89e3").toString(), ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth(new StringBuffer().append(GameConfig.cheatTarget).append("\u7834\u89e3").toString()) >> 1, 1, Graphics.TOP | Graphics.LEFT);
				} else if (shopPanel.getSelection() == 0)
				{
					g.drawString(new StringBuffer().append(GameConfig.cheatTarget).append("\u7834\u89e3").toString(), ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth(new StringBuffer().append(GameConfig.cheatTarget).append("\u7834\u89e3").toString()) >> 1, 1, Graphics.TOP | Graphics.LEFT);
				} else if (shopPanel.getSelection() == 2)
				{
					g.drawString(new StringBuffer().append(GameConfig.cheatTarget).append("\u5f00\u542f\u6240\u6709\u5173\u5361").toString(), ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth(new StringBuffer().append(GameConfig.cheatTarget).append("\u5f00\u542f\u6240\u6709\u5173\u5361").toString()) >> 1, 1, Graphics.TOP | Graphics.LEFT);
				} else if (shopPanel.getSelection() == 3)
				{
					g.drawString(new StringBuffer().append(GameConfig.cheatTarget).append("\u7834\u89e3").toString(), ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth(new StringBuffer().append(GameConfig.cheatTarget).append("\u7834\u89e3").toString()) >> 1, 1, Graphics.TOP | Graphics.LEFT);
				}
				// The note line is replaced when the shop's first or second item matches an active
				// boost.
				if (shopPanel.getSelection() == 0 && infiniteHealth)
				{
					note = "\uff08\u5df2\u751f\u6548\uff09";
				}
				if (shopPanel.getSelection() == 1 && infiniteRage)
				{
					note = "\uff08\u5df2\u751f\u6548\uff09";
				}
			} else if (gameState == 38)
			{
				g.drawString(new StringBuffer().append(GameConfig.cheatTarget).append("\u590d\u6d3b,\u9001\u6ee1\u8840\u3001\u6ee1\u6012").toString(), ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth(new StringBuffer().append(GameConfig.cheatTarget).append("\u590d\u6d3b,\u9001\u6ee1\u8840\u3001\u6ee1\u6012").toString()) >> 1, 1, Graphics.TOP | Graphics.LEFT);
			} else
			{
				g.drawString(resourcePath, ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth(resourcePath) >> 1, 2, Graphics.TOP | Graphics.LEFT);
			}
			g.drawString(note, ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth(note) >> 1, ScreenCanvas.smallFont.getHeight() + 3, Graphics.TOP | Graphics.LEFT);
		}
		if (infiniteRage || infiniteHealth)
		{
			g.setColor(65280);
			// Tied to paint calls, so 30 seconds lasts 300 repaints; at zero both boosts end
			// together.
			if (++countdownTicks % 10 == 0)
			{
				countdownSeconds--;
				if (countdownSeconds == 0)
				{
					infiniteHealth = false;
					infiniteRage = false;
				}
			}
			// Anchor 17 centres the countdown text horizontally at the top edge.
			g.drawString(new StringBuffer().append("\u8fd8\u5269\u65f6\u95f4:").append(countdownSeconds).toString(), ScreenCanvas.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
		}
		logMemory();
	}

/*
 * Runs the field play of the game canvas: it turns direction input into player movement, scrolls a
 * camera over a tile map, tests actors against map cells and against each other, and settles hits
 * between the player, an optional ally and enemy actors. Movement runs movePlayer → canMove (cells
 * through cellIndex and isPassable, then the active actor list) → scrollView, which either shifts
 * the static cameraX/cameraY through moveCamera or moves the player on screen. resolveCombat is the
 * combat pass over activeIndices and uses overlapsActor for every hit. Methods coordinate through
 * scriptState and gameState: script triggers only fire while scriptState is 5 and then set it to
 * 3, while dialogue, text, animation and auto-scroll set it to 4.
 */
/*描述当前游戏主界面的类*/


    /**
     * Handles one direction input. Directions 1 to 4 are down, left, up and right, matching the
     * offsets in canMove. A value above 4 can still turn the player and fire a cell script, but it
     * returns before any movement.
     */
    private void movePlayer(int direction) {
        // A speed of zero ignores the input completely, including facing and cell triggers.
        if (player.speed == 0)
            return;
        if (Actor.turnableActions[player.action]) {
            player.faceDirection(direction);
        }
        // Uses the centre of the collision box. For example, posX 100, boxX 4 and boxWidth 16 give
        // x = 112.
        int centerX = player.posX + player.boxX + player.boxWidth / 2;        //计算角色中心在地图上的位置
        int centerY = player.posY + player.boxY + player.boxHeight / 2;
        int cell = cellIndex(centerX, centerY);
        int textIndex;
        // A result other than -1 is used as an index into triggerScripts. The lastPlayerCell test makes the
        // script fire once, on entry, and only while scriptState is 5.
        if ((textIndex = findTextIndex(cell)) != -1 && lastPlayerCell != cell) {
            if (scriptState == 5) {
                loadScriptLines(resources, "/" + triggerScripts[textIndex]);
                scriptState = 3;
            }
        }

        // Updated on every call, even without a trigger, so staying in the same cell cannot fire
        // its script again.
        lastPlayerCell = cell;
        if (direction > 4)
            return;
        player.inputDirection = direction;
        if (canMove(player)) {
            scrollView(direction);
        } else {
            player.setAction(1);
            dashing = false;
        }
    }

    /**
     * Tests whether actor can advance one speed step in its current direction. moveState 0 always
     * fails and passThrough 1 always passes. Otherwise the projected box must lie inside the map,
     * must cover only passable cells, and must not overlap an active actor. A call also has side
     * effects: it sets blocked, alertFlag and contactId, and it may load scripts, heal the player,
     * add energy or remove a pickup actor.
     */
    private boolean canMove(Actor actor) {
        if (actor.moveState == 0) {
            return false;
        }
        if (actor.passThrough == 1) {
            return true;
        }
        // These result fields are cleared before every full test, so callers see only the outcome
        // of this call.
        blocked = false;
        alertFlag = false;
        contactId = -1;

        int nextX = actor.posX + actor.boxX;
        int nextY = actor.posY + actor.boxY;
        // Only the projected top-left corner moves. A direction outside 1 to 4 tests the current
        // position.
        switch (actor.direction) {
            case 1:
                nextY += actor.speed;
                break;
            case 2:
                nextX -= actor.speed;
                break;
            case 3:
                nextY -= actor.speed;
                break;
            case 4:
                nextX += actor.speed;
                break;
        }
        // The top edge is y = 25, not 0. The strict < on the far edges keeps the box's right and
        // bottom edges inside the last column and row.
        if (nextX >= 0 && nextY >= 25 && nextX + actor.boxWidth < mapColumns * tileWidth && nextY + actor.boxHeight < mapRows * tileHeight) {
            if (!isPassable(cellIndex(nextX, nextY))) {
                blocked = true;
                return false;
            }
            if (!isPassable(cellIndex(nextX + actor.boxWidth, nextY))) {
                blocked = true;
                return false;
            }
            if (!isPassable(cellIndex(nextX + actor.boxWidth, nextY + actor.boxHeight))) {
                blocked = true;
                return false;
            }
            if (!isPassable(cellIndex(nextX, nextY + actor.boxHeight))) {
                blocked = true;
                return false;
            }

            // Corner samples alone can miss a cell when the box is at least one cell wide. With
            // tileWidth 16 and boxWidth 32, the corners fall in columns 0 and 2, and only the
            // midpoint at +16 tests column 1.
            if (actor.boxWidth >= this.tileWidth) {
                if (!isPassable(cellIndex(nextX + actor.boxWidth / 2, nextY))) {
                    blocked = true;
                    return false;
                }
                if (!isPassable(cellIndex(nextX + actor.boxWidth / 2, nextY + actor.boxHeight))) {
                    blocked = true;
                    return false;
                }
            }

            if (actor.boxHeight >= this.tileHeight) {
                if (!isPassable(cellIndex(nextX, nextY + actor.boxHeight / 2))) {
                    blocked = true;
                    return false;
                }
                if (!isPassable(cellIndex(nextX + actor.boxWidth, nextY + actor.boxHeight / 2))) {
                    blocked = true;
                    return false;
                }
            }

            // The centre point matters only when the box spans at least one cell on both axes.
            if (actor.boxWidth >= tileWidth && actor.boxHeight >= tileHeight) {
                if (!isPassable(cellIndex(nextX + actor.boxWidth / 2, nextY + actor.boxHeight / 2))) {
                    blocked = true;
                    return false;
                }
            }

            // i is a position in activeIndices, not an actor id. The branches below compare i with
            // 0 (the player slot) and with allyIndex.
            int i = 0;
            while (i < activeCount) {
                Actor npc;
                if ((npc = actors[activeIndices[i]]) != null && npc.passThrough != 1) {
                    // A rough filter first: the centre distance shifted right by 4 must be below 4
                    // on both axes, which means less than 64 pixels, before the exact hitTest
                    // runs.
                    int cellDistX = Math.abs(npc.posX + npc.boxX + (npc.boxWidth >> 1) - actor.posX - actor.boxX - (actor.boxWidth >> 1)) >> 4;
                    int cellDistY = Math.abs(npc.posY + npc.boxY + (npc.boxHeight >> 1) - actor.posY - actor.boxY - (actor.boxHeight >> 1)) >> 4;
                    if (npc.id != actor.id && cellDistX < 4 && cellDistY < 4) {
                        // Compares the other actor's current box with this actor's projected box
                        // at nextX and nextY.
                        if (hitTest(npc.posX + npc.boxX, npc.posY + npc.boxY, npc.boxWidth, npc.boxHeight, nextX, nextY, actor.boxWidth, actor.boxHeight)) {
                            // An actor with hp of 0 or less ignores overlaps and is let through.
                            if (actor.hp > 0) {
                                // Camp 0 movers run into the player slot: contactId becomes the
                                // mover's own id, and the mover's own script is loaded if its
                                // talkFlag is 1.
                                if (actor.camp == 0) {
                                    if (i == 0) {
                                        contactId = actor.id;
                                        if (actor.talkFlag == 1) {
                                            if (scriptState == 5) {
                                                if (player.hp > 0) {
                                                    loadScriptLines(resources, actor.script);
                                                }
                                                scriptState = 3;
                                            }
                                        }
                                    } else {
                                        // Touching the ally slot raises alertFlag and still
                                        // blocks. Actors of category 101 are skipped, so the mover
                                        // passes over them.
                                        if (i == allyIndex) {
                                            alertFlag = true;
                                            contactId = actor.id;
                                        } else if (npc.category == 101) {
                                            ++i;
                                            continue;
                                        }
                                    }
                                } else {
                                    // For camp 1, a touched actor with talkFlag 1 starts its
                                    // script. A category 101 actor acts as a pickup: it heals by
                                    // its hp when that is nonzero, adds its energy, is removed,
                                    // and does not block.
                                    if (actor.camp == 1) {
                                        contactId = activeIndices[i];
                                        if ((npc = actors[contactId]) != null) {
                                            if (npc.talkFlag == 1) {
                                                if (scriptState == 5) {
                                                    if (player.hp > 0) {
                                                        loadScriptLines(resources, npc.script);
                                                    }
                                                    scriptState = 3;
                                                }
                                            }
                                            if (npc.category == 101) {
                                                if (npc.hp != 0) {
                                                    healPlayer(npc.hp);
                                                }
                                                addRage(npc.rage);
                                                removeNpc(npc.id);
                                                ++i;
                                                continue;
                                            }
                                        }
                                    } else {
                                        // Camp 2 raises alertFlag on any actor except slot 0. A
                                        // touch on slot 0 still blocks, through the return below.
                                        if (actor.camp == 2) {
                                            if (i != 0) {
                                                alertFlag = true;
                                                contactId = activeIndices[i];
                                                if (npc.category == 101) {
                                                    ++i;
                                                    continue;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Any overlap that none of the continue branches skipped stops the
                                // move.
                                return false;
                            }
                        }
                    }
                }
                ++i;
            }
        } else
            return false;

        return true;
    }

    /**
     * Checks whether actor fits at its current position, with no speed offset and no side effects.
     * Bounds use the current animation frame rectangle, starting at y 0, while cells and overlaps
     * use the collision box. It scans every slot of actors from 0 to actorCount instead of
     * only the active list.
     */
    private boolean canPlace(Actor actor) {

        int boxLeft = actor.posX + actor.boxX;
        int boxTop = actor.posY + actor.boxY;

        // 边界检查使用当前帧的范围，阻挡与碰撞检查使用碰撞框
        int frameX = actor.posX + actor.frameOffsetX[actor.frame];
        int frameY = actor.posY + actor.frameOffsetY[actor.frame];
        // Requires that actor.frame is a valid index into all four per-frame arrays.
        if (frameX >= 0 && frameY >= 0 && frameX + actor.frameWidth[actor.frame] < mapColumns * tileWidth && frameY + actor.frameHeight[actor.frame] < mapRows * tileHeight) {
            if (!isPassable(cellIndex(boxLeft, boxTop))) {
                return false;
            }

            if (!isPassable(cellIndex(boxLeft + actor.boxWidth, boxTop))) {

                return false;
            }

            if (!isPassable(cellIndex(boxLeft + actor.boxWidth, boxTop + actor.boxHeight))) {

                return false;
            }

            if (!isPassable(cellIndex(boxLeft, boxTop + actor.boxHeight))) {

                return false;
            }

            if (actor.boxWidth >= this.tileWidth) {
                if (!isPassable(cellIndex(boxLeft + actor.boxWidth / 2, boxTop))) {

                    return false;
                }
                if (!isPassable(cellIndex(boxLeft + actor.boxWidth / 2, boxTop + actor.boxHeight))) {

                    return false;
                }
            }

            if (actor.boxHeight >= this.tileHeight) {
                if (!isPassable(cellIndex(boxLeft, boxTop + actor.boxHeight / 2))) {

                    return false;
                }
                if (!isPassable(cellIndex(boxLeft + actor.boxWidth, boxTop + actor.boxHeight / 2))) {

                    return false;
                }
            }

            if (actor.boxWidth >= tileWidth && actor.boxHeight >= tileHeight) {
                if (!isPassable(cellIndex(boxLeft + actor.boxWidth / 2, boxTop + actor.boxHeight / 2))) {

                    return false;
                }
            }

            int i = 0;
            while (i <= actorCount) {
                Actor npc;
                if ((npc = actors[i]) != null) {

                    // Unlike canMove, this filter measures top-left corners in whole cells. A gap
                    // of fewer than 4 cells on both axes goes on to hitTest.
                    int cellDistX = Math.abs(npc.posX + npc.boxX - actor.posX - actor.boxX) / tileWidth;
                    int cellDistY = Math.abs(npc.posY + npc.boxY - actor.posY - actor.boxY) / tileHeight;
                    if (npc.id != actor.id && cellDistX < 4 && cellDistY < 4) {
                        if (hitTest(npc.posX + npc.boxX, npc.posY + npc.boxY, npc.boxWidth, npc.boxHeight, boxLeft, boxTop, actor.boxWidth, actor.boxHeight)) {
                            // Only a living actor is blocked by an overlap, the same rule as in
                            // canMove.
                            if (actor.hp > 0) {
                                return false;
                            }
                        }
                    }
                }
                ++i;
            }
        } else
            return false;

        return true;
    }

    /**
     * chance is a percentage: a draw of Math.abs(nextInt()) % 100 below chance turns the actor. A
     * chance of 25 turns it on about a quarter of calls. The new direction is 1 to 4 and may equal
     * the current one.
     */
    private static void randomTurn(Actor actor, int chance) {
        // Actors in action 12 never turn; resolveCombat also treats action 12 as a state that
        // cannot be hit.
        if (actor.action == 12) {
            return;
        }

        if (Math.abs(ScreenCanvas.random.nextInt()) % 100 < chance) {
            actor.faceDirection(Math.abs(ScreenCanvas.random.nextInt() % 4) + 1);
        }
    }

    /**
     * Moves the actor one speed step with no checks, so callers must run canMove first, as
     * resolveCombat does for pushed actors. Only moveState 1 moves, and the action is forced to 0.
     */
    private static void stepActor(Actor actor) {
        if (actor.moveState != 1) {
            return;
        }
        actor.setAction(0);
        switch (actor.direction) {
            case 1:
                actor.posY += actor.speed;
                break;
            case 2:
                actor.posX -= actor.speed;
                break;
            case 3:
                actor.posY -= actor.speed;
                break;
            case 4:
                actor.posX += actor.speed;
                break;
        }
    }

    /**
     * Reads the bytes of a cell from cell * 2 + 4 up to cell * 2 + 3 + cellLayerCount. A zero first
     * byte or any negative byte makes the cell impassable. An index outside mapData, or mapData being
     * null, raises an exception that is caught and treated as a wall.
     */
    private boolean isPassable(int cell) {
        try {
            if (mapData[cell * 2 + 4] == 0) {
                return false;
            }
            for (int i = 0; i < cellLayerCount; i++) {
                if (mapData[cell * 2 + i + 4] < 0) {
                    return false;
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Row-major index. With tileWidth and tileHeight 16 and mapColumns 40, the point (35, 20) gives 2
     * + 1 * 40 = 42. Integer division truncates toward zero, so callers keep coordinates
     * non-negative, as the bounds tests do.
     */
    private int cellIndex(int x, int y) {
        return x / this.tileWidth + y / this.tileHeight * mapColumns;
    }

    /**
     * True when the actor's current frame rectangle meets the visible play area. The camera
     * offsets are zero or negative, so -cameraX and -cameraY are the map coordinates of the
     * screen's top-left corner.
     */
    private static boolean isOnScreen(Actor actor) {
        int frame = actor.frame;
        byte dx = actor.frameOffsetX[frame];
        int baseDx = 0;
        int baseDy = 0;
        int addW = 0;
        int addH = 0;
        switch (actor.kind) {
            // For types 5 and 14 the rectangle is widened: it starts 18 pixels further left and 48
            // higher, grows 26 wider (8 more on the right) and 48 taller, so only the top is
            // extended.
            case 5:
            case 14:
                baseDx = -18;
                baseDy = -48;
                addW = 26;
                addH = 48;
                break;
        }
        if (hitTest(-cameraX, -cameraY, ScreenCanvas.screenWidth, ScreenCanvas.playHeight,
                actor.posX + dx + baseDx, actor.posY + actor.frameOffsetY[frame] + baseDy,
                actor.frameWidth[frame] + addW, actor.frameHeight[frame] + addH)) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether the camera should follow: true when the player's screen position is at or
     * past the centre in the direction of travel. For example, moving right (4) at x 130 with
     * centre 120 lets the camera scroll, while at x 100 the player walks toward the centre
     * instead. Directions other than 1 to 4 always return true.
     */
    private static boolean isPastCenter(int dir) {
        int actorX = player.screenX + player.boxX + player.boxWidth / 2;
        // The vertical reference subtracts the current frame's body height from the box height
        // before halving, so it does not use the plain box centre.
        int actorY = player.screenY + player.boxY + (player.boxHeight - player.bodyHeight[player.frame]) / 2;
        int screenCenterX = ScreenCanvas.screenWidth / 2;
        int screenCenterY = ScreenCanvas.playHeight / 2;

        if (dir == 4) {
            if (actorX < screenCenterX) {
                return false;
            }
            return true;
        } else if (dir == 2) {
            if (actorX > screenCenterX) {
                return false;
            }
            return true;
        } else if (dir == 1) {
            if (actorY < screenCenterY) {
                return false;
            }
            return true;
        } else if (dir == 3) {
            if (actorY > screenCenterY) {
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Keeps cameraX and cameraY between the negative map overflow and 0. Down (1) lowers cameraY
     * no further than playHeight - mapRows * tileHeight; with playHeight 280 and 30 rows of 16
     * pixels that limit is -200. A false result means the map edge was reached and the caller
     * moves the player on screen instead.
     */
    private boolean moveCamera(int dir, int amount) {
        int step;
        step = amount;
        // Only vertical scrolling uses the halved step. The horizontal cases use amount unchanged.
        if (player.inputDirection > 4) {
            step = amount / 2;
        }

        switch (dir) {
            case 1:
                if (cameraY - step >= ScreenCanvas.playHeight - mapRows * tileHeight) {
                    cameraY -= step;
                    return true;
                }
                return false;
            case 2:
                if (cameraX + amount <= 0) {
                    cameraX += amount;
                    return true;
                }
                return false;
            case 3:
                if (cameraY + step <= 0) {
                    cameraY += step;
                    return true;
                }
                return false;
            case 4:
                if (cameraX - amount >= ScreenCanvas.screenWidth - mapColumns * tileWidth) {
                    cameraX -= amount;
                    return true;
                }
                return false;
            // Any other direction reports success without moving the camera.
            default:
                return true;
        }
    }

    /**
     * Moves the player after canMove has already passed. When the camera takes the step,
     * player.move is called; otherwise moveWithin keeps the player inside the rectangle 0, 0,
     * screenWidth, playHeight.
     */
    private void scrollView(int dir) {
        if (dashing) {
            player.setAction(2);
        } else {
            player.setAction(0);
        }
        if (isPastCenter(dir)) {
            if (moveCamera(dir, player.speed)) {
                player.move(dir);
            } else {
                player.moveWithin(dir, 0, 0, ScreenCanvas.screenWidth, ScreenCanvas.playHeight);
            }
        } else {
            player.moveWithin(dir, 0, 0, ScreenCanvas.screenWidth, ScreenCanvas.playHeight);
        }
    }

    /**
     * Moves the view and the player from the map origin right by cols cells and down by rows
     * cells, one whole cell per scrollView call. For example, cols 5 with tileWidth 16 makes five
     * calls. No collision test is done on the way. The player's speed is saved and restored, and
     * scriptState is 4 during the moves and ends at 3.
     */
    private void autoScroll(int cols, int rows) {
        scriptState = 4;
        cameraY = 0;
        cameraX = 0;
        player.resetState();
        // inputDirection 1 keeps moveCamera from halving the vertical steps.
        player.inputDirection = 1;
        int savedSpeed = player.speed;
        player.speed = tileWidth;
        for (int pos = 0; pos < cols * tileWidth; pos += player.speed) {
            scrollView(4);
        }
        player.speed = tileHeight;

        for (int pos = 0; pos < rows * tileHeight; pos += player.speed) {
            scrollView(1);
        }
        player.speed = savedSpeed;
        scriptState = 3;
    }

    /**
     * Starts a scripted animation for actors[actorIndex] and blocks control. animLength = cells *
     * cellWidth / baseSpeed - 1; for example, 2 cells of 16 pixels at baseSpeed 4 give 7.
     * baseSpeed must be nonzero.
     */
    private void setActorAnim(int actorIndex, int actorDir, int cells) {
        this.actorIndex = actorIndex;
        this.actorDir = actorDir;
        animTimer = 0;
        Actor actor;
        // A missing actor leaves actorIndex and actorDir stored but changes neither animating nor
        // scriptState.
        if ((actor = actors[this.actorIndex]) == null) {
            return;
        }

        actor.setDirection((byte) actorDir);
        animLength = cells * this.tileWidth / actor.baseSpeed - 1;
        animating = true;
        scriptState = 4;
    }

    /**
     * headIndex must be within the 14 entries of heads, or the lookup throws. The speaker prefix
     * is put in front of the text before wrapping.
     */
    private void showSpeaker(int headIndex, String text) {
        speechLineIndex = 0;
        final String heads[]={"赵云: ","刘备: ","李典: ","曹操: "
            ,"诸葛亮: ","糜夫人: ","曹仁: ","张飞: ","吕布之魂: "
            ,"阿斗: ","夏侯恩: ","随从: ","曹军小卒: ","部下军士: "};
        speakerPrefix = heads[headIndex];
        headImage = null;
        headImage = commonPack.loadImage("/head" + headIndex + ".png");
        // Falls back to the shared head.png when no portrait exists for this index.
        if (headImage == null) {
            headImage = commonPack.loadImage("/head.png");
        }
        // Wraps the text 50 pixels narrower than the screen to leave room for the portrait.
        speechLines = wrapText(speakerPrefix + text, ScreenCanvas.screenWidth - 50);
        stateTimer = 0;
        previousState = gameState;
        gameState = 12;
        scriptState = 4;
    }

    /**
     * layoutText sets cacheValid to false and this then sets it to true, so true is the final
     * value after a showText call.
     */
    private void showText(String text, int timeoutMs, boolean leadingBlank) {
        layoutText(text, timeoutMs, leadingBlank);
        scriptState = 4;
        cacheValid = true;
    }

    /**
     * Builds a non-selectable MenuPanel from the wrapped text. The panel shows at most 4 rows;
     * longer text keeps all its lines in textLines. Lines wrap at screenWidth - 40 inside a
     * panel screenWidth - 35 wide.
     */
    private void layoutText(String text, int timeoutMs, boolean leadingBlank) {
        textTimeout = timeoutMs;
        // The extra leading newline makes the first wrapped line blank, and leadingBlank tells the
        // panel about it.
        if (leadingBlank) {
            text = "\n" + text;
        }
        textLines = wrapText(text, ScreenCanvas.screenWidth - 40);
        int itemCount;
        if ((itemCount = textLines.length) > 4) {
            itemCount = 4;
        }
        this.dialogPanel = new MenuPanel(textLines, menuImage, 0, 0, itemCount, ScreenCanvas.screenWidth - 35, 26);
        this.dialogPanel.selectable = false;
        dialogPanel.leadingBlank = leadingBlank;
        this.dialogPanel.measure();
        this.dialogPanel.refresh();
        this.dialogPanel.setMargin(2, 5);
        this.dialogPanel.lineGap = 2;
        this.dialogPanel.setVisible(true);
        previousState = gameState;
        gameState = 14;
        cacheValid = false;
    }

    /**
     * Drops the map, the actors, the player and the images, and shuts down Engine. initCaches runs
     * before the garbage collection so that logMemory reports memory after everything has been
     * freed. player and actors are static, so nothing may use them until they are loaded again.
     */
    private void releaseResources() {
        Engine.stopMusic();
        musicPlayer = null;
        tileSheet = null;
        mapData = null;
        triggerScripts = null;
        actors = null;
        menuActor = null;
        player = null;
        currentActor = null;
        initCaches();
        endingBackdropImage = null;
        endingGroundImage = null;
        System.gc();
        logMemory();
    }

    /**
     * Records are saved while gameState is already 109 and before the resources are released;
     * loadIntroAssets then runs on the emptied state.
     */
    private void restartBattle() {
        infiniteHealth = false;
        infiniteRage = false;
        gameState = 109;
        saveRecords();
        stateTimer = 0;
        elapsedTicks = 0;
        releaseResources();
        loadIntroAssets();
    }

    /**
     * Tests whether actor's attack area in its current frame overlaps other's body box; the
     * argument order matters. Frames without hasAttack never hit. When a frame lists attack boxes,
     * the stored ids are 1-based indexes into the shared size tables, and an id of 0 is skipped.
     * Otherwise the frame's single attack rectangle is used.
     */
    private static boolean overlapsActor(Actor actor, Actor other) {
        int frame = actor.frame;
        int otherFrame = other.frame;
        if (actor.hasAttack[frame]) {
            byte otherOffX = other.bodyOffsetX[otherFrame];
            if (actor.attackBoxCount[frame] > 0) {
                for (int idx = 0; idx < actor.attackBoxCount[frame]; idx++) {
                    int boxIdx;
                    if ((boxIdx = actor.attackBoxIds[frame][idx] - 1) >= 0) {
                        byte offX = actor.attackBoxX[frame][idx];
                        if (hitTest(other.posX + otherOffX, other.posY + other.bodyOffsetY[otherFrame],
                                other.bodyWidth[otherFrame], other.bodyHeight[otherFrame],
                                actor.posX + offX, actor.posY + actor.attackBoxY[frame][idx],
                                actor.attackBoxWidths[boxIdx], actor.attackBoxHeights[boxIdx])) {
                            return true;
                        }
                    }
                }
            } else {
                byte offX = actor.attackOffsetX[frame];
                if (hitTest(other.posX + otherOffX, other.posY + other.bodyOffsetY[otherFrame],
                        other.bodyWidth[otherFrame], other.bodyHeight[otherFrame],
                        actor.posX + offX, actor.posY + actor.attackOffsetY[frame],
                        actor.attackWidth[frame], actor.attackHeight[frame])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Combat pass for one tick: camp 0 actors hit the player and the ally, and the player and ally
     * hit camp 0 actors. The player's damage value playerDamage comes from player.attackLevel. For example, attackLevel
     * 4 with baseLimit 10 and power 3 gives 5 + 10 - 3 = 12, and 17 if the player is in action 13.
     * Levels outside 3 to 6 start from 0.
     */
    private void resolveCombat() {
        int playerDamage = 0;
        switch (player.attackLevel) {
            case 3:
                playerDamage = 3 + this.baseLimit - player.power;
                break;
            case 4:
                playerDamage = 5 + this.baseLimit - player.power;
                break;
            case 5:
                playerDamage = 12 + this.baseLimit - player.power;
                break;
            case 6:
                playerDamage = 120;
                break;
        }
        if (player.action == 13) {
            playerDamage += 5;
        }
        // Starts at position 1 because position 0 is the player.
        for (int i = 1; i < activeCount; i++) {
            currentActor = actors[activeIndices[i]];
            if (currentActor == null || currentActor.camp != 0) {
                continue;
            }
            // A player in action 12 cannot be hit.
            if (player.action != 12) {
                if (Actor.hittableActions[currentActor.action]) {
                    if (overlapsActor(currentActor, player)) {
                        // Knockback: the player is pushed one step at the attacker's speed in the
                        // direction from getAttackDirection, through movePlayer and canMove, so
                        // walls still stop it. Direction and speed are restored before the damage
                        // is applied.
                        player.speed = currentActor.baseSpeed;
                        byte savedDirection = player.direction;
                        movePlayer(getAttackDirection(player, currentActor));
                        player.setDirection(savedDirection);
                        player.speed = player.baseSpeed;
                        onPlayerHit(currentActor.power, currentActor);
                        // Records which actor brought the player to zero hp.
                        if (player.hp <= 0) {

                            killerId = currentActor.id;
                        }
                    }
                }
            }
            if (allyIndex != -1) {
                if (actors[allyIndex] != null && actors[allyIndex].action != 12) {
                    if (Actor.hittableActions[currentActor.action]) {
                        if (overlapsActor(currentActor, actors[allyIndex])) {
                            damageAlly(currentActor.power, currentActor);
                        }
                    }
                }
            }
            if (currentActor.action != 12) {
                if (currentActor.interactive == 1) {
                    // A skill attack (action 5 with a nonzero skillMode) reaches only actors with
                    // category below 100 and rank below 10. An actor in action 9 with lastHitWeapon 3
                    // is not affected.
                    if (player.action == 5 && player.skillMode != 0
                            && currentActor.category < 100 && currentActor.rank < 10) {
                        boolean skillImmune = currentActor.action == 9 && currentActor.lastHitWeapon == 3;
                        if (!skillImmune) {
                            if (overlapsActor(player, currentActor) && currentActor.hp > 0) {
                                // skillMode 1 deals the level damage, stops the target, turns it
                                // to face the same way as the player and sets action 10. skillMode
                                // 2 deals the target's own fixedDamage instead.
                                if (player.skillMode == 1) {
                                    damageUnit(currentActor, playerDamage, 0);
                                    currentActor.stop();
                                    currentActor.setDirection(player.direction);
                                    currentActor.setAction(10);
                                }
                                if (player.skillMode == 2) {
                                    damageUnit(currentActor, currentActor.fixedDamage, 0);
                                }
                            }
                        }
                    } else if (Actor.hittableActions[currentActor.action]) {
                        // For category 100 actors, hitCount rises on every overlapping tick, but
                        // effects and the threshold check run only on the tick the actor enters
                        // action 8. The threshold is 5 until the actor is boosted and 30 after;
                        // passing it resets the count and adds the appeal effect.
                        if (currentActor.category == 100) {
                            if (overlapsActor(player, currentActor)) {
                                currentActor.hitCount++;
                                if (currentActor.action != 8) {
                                    currentActor.setAction(8);
                                    if (currentActor.kind == 5 || currentActor.kind == 14) {

                                        if (currentActor.kind == 5) {
                                            newEffect = new Sprite(currentActor, 0, effectImageA, currentActor.posX + currentActor.boxX - 25,
                                                    currentActor.posY + currentActor.boxY + currentActor.boxHeight - 40, 5, 4);
                                        } else {
                                            newEffect = new Sprite(currentActor, 0, effectImageB, currentActor.posX + currentActor.boxX - 25,
                                                    currentActor.posY + currentActor.boxY + currentActor.boxHeight - 40, 5, 4);
                                        }
                                        addEffect(newEffect);
                                        newEffect = null;
                                        int threshold = 30;
                                        if (!currentActor.boosted) {
                                            threshold = 5;
                                        }
                                        if (currentActor.hitCount > threshold) {
                                            currentActor.boosted = true;
                                            currentActor.hitCount = 0;
                                            newEffect = new Sprite(currentActor, 1, appealImage, currentActor.posX + currentActor.boxX - 25,
                                                    currentActor.posY + currentActor.boxY + currentActor.boxHeight - 40, 8, 7);
                                            addEffect(newEffect);
                                            newEffect = null;
                                        }
                                    }
                                }
                            }
                        } else {
                            // The pushed actor moves at player speed + 2 in the player's
                            // direction, but only if canMove allows it. Its own direction and base
                            // speed are restored before damage.
                            if (overlapsActor(player, currentActor)) {
                                // 被玩家推动的角色沿玩家的方向移动一步
                                currentActor.speed = player.speed + 2;
                                byte savedDirection = currentActor.direction;
                                currentActor.setDirection(player.direction);
                                if (canMove(currentActor)) {
                                    stepActor(currentActor);
                                }
                                currentActor.setDirection(savedDirection);
                                currentActor.speed = currentActor.baseSpeed;
                                damageUnit(currentActor, playerDamage, 0);
                            }
                            // The ally damages the actor using the ally's power and source 1,
                            // which sets it apart from the player's hits (source 0).
                            if (allyIndex != -1 && actors[allyIndex] != null) {
                                if (overlapsActor(actors[allyIndex], currentActor)) {
                                    damageUnit(currentActor, actors[allyIndex].power, 1);
                                }
                            }
                        }
                    }
                } else if (currentActor.kind == 37) {
                    if (overlapsActor(player, currentActor) && weaponIndex == 2) {
                        addNpc(38, 1, currentActor.posX >> 4, currentActor.posY >> 4, false);
                        removeNpc(currentActor.id);
                    }
                }
            }
        }
    }

/*
 * Runs the in-game screen, where a line-based script drives each stage: it spawns and removes
 * NPCs, scrolls the camera, shows text and sets named variables. loadScript or loadScriptLines
 * reads a script into scriptLines, and runCommand executes one line at a time, choosing the
 * command by its first character. While a command is building NPCs or waiting on a camera scroll,
 * scriptState is 4; it goes back to 3 when that work ends, and the ';' command sets it to 5 to end
 * the script. NPCs live in the static actors array, indexed by slot from 1 up to actorCount, and are
 * placed by turning tile columns and rows into pixels with tileWidth and tileHeight. Camera
 * scrolls run through startAnim, updateAnim and stopAnim, which lock input and then restore the
 * saved gameState.
 */


	// Places the given number of NPCs on random free tiles.
	private void spawnNpcs(int kind, int count, boolean respawns) {
		// Reset to 0 after each NPC so the next NPC's placement loop runs.
		int placed = 0;
		scriptState = 4;

		for (int n = 0; n < count; ++n) {
			// 119 is the cap on actorCount; the loop stops early and still sets scriptState back to
			// 3.
			if (actorCount >= 119) {
				scriptState = 3;
				return;
			}

			int slot = this.allocNpcSlot();
			Actor npc;
			(npc = new Actor(kind, slot, respawns, 0)).setDirection(
					Math.abs(ScreenCanvas.random.nextInt() % 4) + 1);

			// Tries random tiles until canPlace accepts the NPC there, so spawning only ends once a
			// free tile is found.
			while (placed == 0) {
				int col = Math.abs(ScreenCanvas.random.nextInt() % mapColumns);
				int row = Math.abs(ScreenCanvas.random.nextInt() % mapRows);
				// Offsets by the collision box so the box, not the sprite origin, starts on the
				// tile corner; for example col 3, tileWidth 16 and boxX 4 give x = 44, so the box
				// starts at 48.
				npc.posX = col * tileWidth - npc.boxX;
				npc.posY = row * tileHeight - npc.boxY;
				if (this.canPlace(npc)) {
					placed = 1;
				}
			}

			actors[slot] = npc;
			placed = 0;
		}

		scriptState = 3;
	}

	private Actor addNpc(int kind, int direction, int col, int row, boolean respawns) {
		// Returns null at the cap, and the caller then gets no NPC.
		if (actorCount >= 119) {
			return null;
		} else {
			scriptState = 4;
			int slot = this.allocNpcSlot();
			Actor npc;
			(npc = new Actor(kind, slot, respawns, 0)).setDirection(direction);
			npc.resetState();
			npc.posX = col * tileWidth - npc.boxX;
			npc.posY = row * tileHeight - npc.boxY;
			actors[slot] = npc;
			scriptState = 3;
			return npc;
		}
	}

	private Actor addAllyNpc(int kind, int direction, int col, int row, int role) {
		if (actorCount >= 119) {
			return null;
		} else {
			scriptState = 4;
			int slot = this.allocNpcSlot();
			Actor npc;
			(npc = new Actor(kind, slot, false, 2)).setDirection(direction);
			npc.posX = col * tileWidth - npc.boxX;
			npc.posY = row * tileHeight - npc.boxY;
			actors[slot] = npc;
			npc.role = role;
			// allyIndex is set for any role; role 0 also sets hasHostage and role 1 sets
			// hasEscort.
			this.allyIndex = npc.id;
			if (role == 0) {
				this.hasHostage = true;
			} else if (role == 1) {
				this.hasEscort = true;
			}

			scriptState = 3;
			return npc;
		}
	}

	// Returns the first free NPC slot, growing the used range when none is free.
	private int allocNpcSlot() {
		// Slot 0 is never handed out here, because the search and the growth both start at 1.
		int slot = 1;
		int found = 0;

		// With actorCount 5 and actors[3] null, this returns 3; with no gap, actorCount grows to 6 and 6
		// is returned. actorCount never shrinks here.
		for (int n = 1; n <= actorCount; ++n) {
			if (actors[n] == null) {
				slot = n;
				found = 1;
				break;
			}
		}

		if (found == 0) {
			slot = ++actorCount;
		}

		System.out.println(new StringBuffer().append("npcMax = ").append(actorCount)
				.toString());
		return slot;
	}

	public final void removeNpc(int slot) {
		// Cleared even when the slot is already empty.
		this.contactId = -1;
		Actor npc;
		if ((npc = actors[slot]) != null) {
			// Only NPCs with side 0, state not 13, level under 100 and rank under 10 grant 5
			// energy and can drop an item.
			if (npc.camp == 0 && npc.killerAction != 13 && npc.category < 100 && npc.rank < 10) {
				addRage(5);
				if (Math.abs(ScreenCanvas.random.nextInt() % 100) < 5) {
					// Drop tile is the box's horizontal centre and top edge shifted right by 4,
					// assuming 16-pixel tiles; x 40, boxX 4 and boxWidth 16 give (40+4+8)>>4 = 3.
					// There is a 5% chance of kind 11, otherwise a 50% chance of kind 17 when
					// variable "s" is 42.
					this.addNpc(11, 1, npc.posX + npc.boxX + (npc.boxWidth >> 1) >> 4,
							npc.posY + npc.boxY >> 4, false);
				} else if (getVariable("s") == 42
						&& Math.abs(ScreenCanvas.random.nextInt() % 100) < 50) {
					this.addNpc(17, 1, npc.posX + npc.boxX + (npc.boxWidth >> 1) >> 4,
							npc.posY + npc.boxY >> 4, false);
				}
			}

			// Kind 8 always leaves a kind 12 NPC on its tile, whatever its side.
			if (npc.kind == 8) {
				this.addNpc(12, 1, npc.posX + npc.boxX + (npc.boxWidth >> 1) >> 4,
						npc.posY + npc.boxY >> 4, false);
			}

			if (slot == this.allyIndex) {
				this.allyIndex = -1;
			}

			// "/" means the NPC has no death script; any other name is appended to the running
			// script.
			if (npc.script.compareTo("/") != 0) {
				this.loadScriptLines(resources, npc.script);
			}

			if (this.respawnEnabled && npc.respawns) {
				this.currentActor = null;
				// The replacement reuses the same kind and slot and is itself respawning.
				this.currentActor = new Actor(npc.kind, slot, true, 0);
				int placed = 0;
				int areaCol = this.firstVisibleColumn();
				int areaRow = this.firstVisibleRow();
				int areaWidth = this.visibleColumns();
				int areaHeight = this.visibleRows();

				// Respawn anywhere outside the protected area.
				while (placed == 0) {
					int col = Math.abs(ScreenCanvas.random.nextInt() % mapColumns);
					int row = Math.abs(ScreenCanvas.random.nextInt() % mapRows);
					// Bounds are inclusive, so the protected area covers width + 1 columns and
					// height + 1 rows.
					if (col >= areaCol && row >= areaRow
							&& col <= areaCol + areaWidth && row <= areaRow + areaHeight) {
						continue;
					}
					// Placed on the bare tile corner, without the box offset that spawnNpcs uses.
					this.currentActor.posX = col * tileWidth;
					this.currentActor.posY = row * tileHeight;
					if (this.canPlace(this.currentActor)) {
						placed = 1;
					}
				}

				actors[slot] = this.currentActor;
				// Returns early so the new actor is not overwritten by the null below.
				return;
			}

			actors[slot] = null;
		}
	}

	private void removeSelectedNpc() {
		this.removeNpc(this.contactId);
	}

	private void beginLoading(String name) {
		this.stateTimer = 0;
		// Locks input and clears every escort, hostage, head, dialog and summon flag, and sets the
		// task text back to its default.
		gameState = 13;
		inputLocked = true;
		this.dashing = false;
		this.respawnEnabled = false;
		this.hasHostage = false;
		this.hasEscort = false;
		this.allyIndex = -1;
		this.bossMode = false;
		this.bossIndex = -1;
		this.bossBarShown = false;
		bossBarImage = null;
		this.currentTask = "无";
		this.trackTarget = false;
		this.bossEnraged = false;
	}

	private void finishLoading() {
		// Resets the end counter and stops the player's action before switching to gameState 11
		// with input unlocked.
		this.effectFrame = 0;
		player.stop();
		gameState = 11;
		inputLocked = false;
	}

	private void loadVars() {
		// Fresh vectors drop every earlier variable and script line before "/var.s" is read.
		variables = null;
		variables = new Vector();
		scriptLines = null;
		scriptLines = new Vector();
		this.loadScript(resources, "/var.s");
		scriptState = 3;
		// Calls stepScript until the script itself sets scriptState to 5, so "/var.s" must end
		// with a ';' command.
		while (scriptState != 5) {
			stepScript();
		}
	}

	// Appends the non-empty lines of a script to the current script.
	private boolean loadScriptLines(ResourceLoader loader, String scriptName) {
		// Rejects null and one-character names, such as the "/" used for "no script".
		if (scriptName != null && scriptName.trim().length() != 1) {
			// Falls back to commonPack when the primary loader does not list the name.
			if (loader.indexOf(scriptName) < 0) {
				loader = commonPack;
			}

			scriptState = 4;
			this.scriptName = scriptName;
			// A trailing '\r' makes the last line flush like the others.
			String text = new StringBuffer().append(loader.readText(scriptName))
					.append('\r').toString();
			int start = 0;

			for (int pos = 0; pos < text.length(); ++pos) {
				if (text.charAt(pos) == '\r') {
					String line = new String(text.substring(start, pos).trim());
					// start stays on the '\r', so the next substring begins with it and trim()
					// drops it along with any '\n'; "a\r\nb" yields "a" and then "b".
					start = pos;
					if (line.trim().length() > 0) {
						// Here scriptEntry only counts appended lines; it is not reset.
						++this.scriptEntry;
						scriptLines.addElement(line);
					}
				}
			}

			System.gc();
			scriptState = 3;
			return true;
		} else {
			return false;
		}
	}

	// Replaces the current script with the non-empty lines of a script.
	private boolean loadScript(ResourceLoader loader, String scriptName) {
		// Unlike loadScriptLines, this clears the position, entry and lines even when the name is
		// rejected.
		scriptPos = 0;
		this.scriptEntry = 0;
		scriptLines.removeAllElements();
		if (scriptName != null && scriptName.trim().length() != 1) {
			if (loader.indexOf(scriptName) < 0) {
				loader = commonPack;
			}

			scriptState = 4;
			this.scriptName = scriptName;
			String text = new StringBuffer().append(loader.readText(scriptName))
					.append('\r').toString();
			int start = 0;

			for (int pos = 0; pos < text.length(); ++pos) {
				if (text.charAt(pos) == '\r') {
					String line = new String(text.substring(start, pos).trim());
					start = pos;
					if (line.trim().length() > 0) {
						// scriptEntry becomes the index of the first line starting with 'I'; if
						// that line is at index 0 the value stays 0 and a later 'I' line can set
						// it.
						if (line.charAt(0) == 'I' && this.scriptEntry == 0) {
							this.scriptEntry = scriptLines.size();
						}

						scriptLines.addElement(line);
					}
				}
			}

			System.gc();
			scriptState = 3;
			return true;
		} else {
			return false;
		}
	}

	private void runScript(String scriptName) {
		// The 5 is overwritten by loadScript's 3 when the load succeeds, and stays when the name
		// is rejected.
		scriptState = 5;
		this.loadScript(resources, scriptName);
		// Set after loading because loadScript resets the position to 0; -1 matches what ';'
		// leaves.
		scriptPos = -1;
	}

	private void setVariable(String name, int value) {
		StageInfo variable;
		(variable = (StageInfo) variables.elementAt(indexOfVariable(name))).value = value;
		if (name.compareTo("s") == 0) {
			this.missionType = value;
		}

	}

	// Executes one script line; its first character selects the command.
	private boolean runCommand(String command) {
		// Lines ending in ':' are labels; they do nothing and only serve as jump targets for ':'
		// commands.
		if (command.charAt(command.length() - 1) == ':') {
			return true;
		} else {
			System.out.println(new StringBuffer().append("Cmd:")
					.append((int) command.charAt(0)).append(" [")
					.append(command.substring(1)).append("]").toString());
			// Only command '7' stores this entry; other commands ignore it.
			StageInfo entry = new StageInfo();
			switch (command.charAt(0)) {
				case '0':
					this.autoScroll(getCsvInt(command, 1), getCsvInt(command, 2));
					break;
				case '1':
					this.showSpeaker(getCsvInt(command, 1),
							getCsvField(command, 2));
					break;
				case '2': {
					this.infiniteHealth = false;
					this.infiniteRage = false;
					int unlocked = 0;

					// Counts stages whose unlocked flag is 1; with a positive argument the cheat
					// menu opens only when exactly one is unlocked.
					for (int n = 0; n < stageUnlocked.length; ++n) {
						if (stageUnlocked[n] == 1) {
							++unlocked;
						}
					}

					// A zero or negative argument shows a wait message and goes back to the main
					// menu.
					if (getCsvInt(command, 1) > 0) {
						if (unlocked == 1) {
							scriptState = 4;
							this.buildCheatMenu(127);
						}
					} else {
						this.showText("返回主界面\n请稍候...", 2000, false);
						this.clearKeys();
						this.restartBattle();
					}
					break;
				}
				case '3':
					this.loadLevel(getCsvField(command, 1),
							getCsvField(command, 2));
					break;
				case '4': {
					int duration = getCsvInt(command, 2);
					this.showText(getCsvField(command, 1), duration,
							getCsvBoolean(command, 3));
					break;
				}
				case '5':
					this.showMessagePanel(getCsvField(command, 1), menuImage,
							16567206, false, false, true);
					// The message panel holds the script in state 4 under gameState 108.
					gameState = 108;
					scriptState = 4;
					break;
				case '6':
					this.runScript(getCsvField(command, 1));
					break;
				case '7': {
					String name = getCsvField(command, 1);
					int value = getCsvInt(command, 2);
					entry.name = name;
					entry.value = value;
					variables.addElement(entry);
					break;
				}
				case '8': {
					// Operators are tried in this order and the first one present wins, so
					// "x=a+b-c" is read as "a" plus "b-c".
					String[] operators = { "+", "-", "*", "/", "%" };
					String expr = command.substring(1, command.length());
					// The target name is the text before '='.
					StageInfo target = (StageInfo) variables
							.elementAt(indexOfVariable(splitAt(expr, 1, "=")
									.trim()));
					int equalsPos = expr.indexOf(61);
					int opPos = 0;
					int op = -1;

					for (int n = 0; n < operators.length; ++n) {
						if ((opPos = expr.indexOf(operators[n])) >= 0) {
							op = n;
							break;
						}
					}

					if (op >= 0) {
						String left = expr.substring(equalsPos + 1, opPos).trim();
						String right = expr.substring(opPos + 1, expr.length())
								.trim();
						int leftValue;
						// A name that resolves to 0 through getVariable is parsed as a literal
						// instead, so "x=y-1" with y = 5 stores 4.
						if ((leftValue = getVariable(left)) == 0) {
							leftValue = parseIntSafe(left);
						}

						int rightValue;
						if ((rightValue = getVariable(right)) == 0) {
							rightValue = parseIntSafe(right);
						}

						int result = 0;
						switch (op) {
							case 0:
								result = leftValue + rightValue;
								break;
							case 1:
								result = leftValue - rightValue;
								break;
							case 2:
								result = leftValue * rightValue;
								break;
							case 3:
								// Division or modulo by zero prints an error and stores 0.
								if (rightValue != 0) {
									result = leftValue / rightValue;
									break;
								}
								System.out.println("cmd error!");
								break;
							case 4:
								if (rightValue != 0) {
									result = leftValue % rightValue;
									break;
								}
								System.out.println("cmd error!");
								break;
							default:
								break;
						}
						this.setVariable(target.name, result);
						break;
					}

					// No operator means a plain copy: a known variable's value, else a number.
					String source = expr.substring(equalsPos + 1, expr.length())
							.trim();
					if (indexOfVariable(source) >= 0) {
						this.setVariable(target.name,
								getVariable(source));
					} else {
						this.setVariable(target.name,
								parseIntSafe(source));
					}
					break;
				}
				case '9':
					// When the condition fails, skip ahead to the next "a" line.
					if (!this.evalCondition(getCsvField(command, 1))) {
						for (int pos = scriptPos; pos < scriptLines
								.size()
								&& ((String) scriptLines
										.elementAt(pos)).compareTo("a") != 0; ++pos) {
							++scriptPos;
						}
					}
					break;
				case ':':
					jumpToLabel(getCsvField(command, 1));
					break;
				case ';':
					// Ends the script: state 5, no lines, position -1.
					scriptState = 5;
					scriptLines.removeAllElements();
					this.scriptEntry = 0;
					scriptPos = -1;
					break;
				case '<':
					this.addNpc(
							getCsvInt(command, 1),
							parseDirection(getCsvField(command, 2)
									.toLowerCase()), getCsvInt(command, 3),
							getCsvInt(command, 4), getCsvBoolean(command, 5));
					break;
				case '=':
					this.scrollCameraBy(getCsvInt(command, 1), getCsvInt(command, 2),
							getCsvInt(command, 3));
					break;
				case '>':
					player.setDirection(parseDirection(getCsvField(command, 1)
							.toLowerCase()));
					break;
				case '@':
					this.removeNpc(getCsvInt(command, 1));
					break;
				case 'B':
					this.setActorAnim(getCsvInt(command, 1),
							parseDirection(getCsvField(command, 2).toLowerCase()),
							getCsvInt(command, 3));
					break;
				case 'D':
					this.respawnEnabled = true;
					break;
				case 'E':
					this.removeSelectedNpc();
					break;
				case 'G':
					this.currentTask = getCsvField(command, 1);
					break;
				case 'H':
					this.beginLoading(getCsvField(command, 1));
					break;
				case 'I':
					this.finishLoading();
					break;
				case 'J':
					this.goalAction = getCsvInt(command, 1);
					this.goalPhase = getCsvInt(command, 2);
					this.goalReached = false;
					// A target of -1 records the jump without holding the script in state 4.
					if (this.goalAction != -1) {
						scriptState = 4;
					}
					break;
				case 'K':
					this.showEnding();
					break;
				case 'L':
					this.openTutorialMenu();
					break;
				case 'M':
					this.enterStage(getCsvField(command, 1));
					break;
				case 'V':
					this.healPlayer(player.maxHp);
					addRage(player.maxRage);
					break;
				case '\\':
					// The value read here is discarded.
					getCsvInt(command, 1);
					break;
				case ']':
					boostMorale();
					break;
				case '^':
					this.saveBest(getCsvInt(command, 1));
					break;
				case 'd':
					this.spawnNpcs(getCsvInt(command, 1),
							getCsvInt(command, 2), getCsvBoolean(command, 3));
					break;
				case 'i':
					this.healPlayer(getCsvInt(command, 1));
					break;
				case 'j':
					addRage(getCsvInt(command, 1));
					break;
				case 'k':
					addScore(getCsvInt(command, 1));
					break;
				case 'l':
					addCoins(getCsvInt(command, 1));
					break;
				case 'm':
					this.scrollCameraTo(getCsvInt(command, 1),
							getCsvInt(command, 2), getCsvInt(command, 3));
					break;
				case 'n':
					this.restoreCamera();
					break;
				case 'o':
					this.addAllyNpc(
							getCsvInt(command, 1),
							parseDirection(getCsvField(command, 2)
									.toLowerCase()), getCsvInt(command, 3),
							getCsvInt(command, 4), getCsvInt(command, 5));
					break;
				case 'p':
					// The slot is re-read from the command for each use; an empty slot is skipped.
					if (actors[getCsvInt(command, 1)] != null) {
						actors[getCsvInt(command, 1)].stop();
						actors[getCsvInt(command, 1)].setAction(
								(byte) getCsvInt(command, 2));
					}
					break;
				case 'q':
					this.stateTimer = 0;
					this.stateDuration = getCsvInt(command, 1);
					// Saves the current state and enters gameState 16 with a fresh timer, holding
					// the script in state 4.
					this.previousState = gameState;
					gameState = 16;
					scriptState = 4;
					break;
				case 'r':
					this.setCamera(getCsvInt(command, 1),
							getCsvInt(command, 2));
					break;
				case 's':
					this.loadHead(getCsvInt(command, 1));
					break;
				case 't': {
					int col = getCsvInt(command, 3);
					int row = getCsvInt(command, 4);

					// Clear any NPC standing on the target tile first.
					for (int n = 1; n <= actorCount; ++n) {
						this.currentActor = actors[n];
						if (this.currentActor != null
								&& hitTest(this.currentActor.posX + this.currentActor.boxX,
										this.currentActor.posY + this.currentActor.boxY,
										this.currentActor.boxWidth, this.currentActor.boxHeight,
										col << 4,
										row << 4, 16, 16)) {
							this.removeNpc(this.currentActor.id);
						}
					}

					// The summon is tracked by slot, with waypointIndex restarted at 0.
					Actor summoned = this.addNpc(getCsvInt(command, 1),
							parseDirection(getCsvField(command, 2).toLowerCase()),
							col, row, getCsvBoolean(command, 5));
					// At the NPC cap addNpc adds none, and nothing is tracked.
					if (summoned == null) {
						break;
					}
					this.trackTarget = true;
					this.targetIndex = summoned.id;
					this.waypointIndex = 0;
					break;
				}
				case 'u':
					if (this.allyIndex != -1 && actors[this.allyIndex] != null) {
						// The escort's pixel position is turned into a 16-pixel tile; columns 0 to
						// 6 with rows 1 to 4 set variable "adou" to 1.
						int col = actors[this.allyIndex].posX >> 4;
						int row = actors[this.allyIndex].posY >> 4;
						if (col >= 0 && col < 7 && row > 0
								&& row < 5) {
							this.setVariable("adou", 1);
						}
					}
					break;
				default:
					break;
			}

			return true;
		}
	}

	private void scrollCameraTo(int col, int row, int speed) {
		// cameraX is the negated scroll offset, so -cameraX >> 4 is the camera's tile column;
		// cameraX -160 gives column 10, and a target of column 14 scrolls 4 columns.
		this.savedCameraCol = -cameraX >> 4;
		this.savedCameraRow = -cameraY >> 4;
		this.scrollCameraBy(col - this.savedCameraCol, row - this.savedCameraRow, speed);
	}

	private void restoreCamera() {
		// scrollCameraTo saves the current camera again, so calling this twice swaps between two
		// spots.
		this.scrollCameraTo(this.savedCameraCol, this.savedCameraRow, this.moveSpeed);
	}

	private void scrollCameraBy(int cols, int rows, int moveSpeed) {
		// Tile counts become pixels assuming 16-pixel tiles, so 3 columns is 48.
		this.moveRemainX = cols << 4;
		this.moveRemainY = rows << 4;
		this.moveSpeed = moveSpeed;
		// Saved so stopAnim can return to the state active before the scroll.
		this.previousState = gameState;
		gameState = 15;
		this.startAnim(50);
		// Holds the script until stopAnim sets scriptState back to 3.
		scriptState = 4;
	}

	private void startAnim(int effect) {
		this.clearKeys();
		currentEffect = effect;
		this.effectRunning = true;
		switch (effect) {
			case 50:
				// Effect 50, the camera scroll, locks input for its whole run.
				inputLocked = true;
				break;
			default:
				break;
		}
	}

	private void updateAnim() {
		++this.effectTicks;
		switch (currentEffect) {
			case 50:
				// Scroll the camera until the remaining distance is used up.
				if (this.moveRemainX > 0) {
					// The camera moves against the remaining distance, so a positive moveRemainX
					// scrolls the view right by lowering cameraX.
					int step = Math.min(this.moveSpeed, this.moveRemainX);
					this.moveRemainX -= step;
					cameraX -= step;
				}

				if (this.moveRemainX < 0) {
					int step = Math.min(this.moveSpeed, -this.moveRemainX);
					this.moveRemainX += step;
					cameraX += step;
				}

				if (this.moveRemainY > 0) {
					int step = Math.min(this.moveSpeed, this.moveRemainY);
					this.moveRemainY -= step;
					cameraY -= step;
				}

				if (this.moveRemainY < 0) {
					int step = Math.min(this.moveSpeed, -this.moveRemainY);
					this.moveRemainY += step;
					cameraY += step;
				}

				// The last step is cut to what remains, so zero is always reached: 48 at speed 4
				// ends after 12 ticks, 16 at speed 3 after 6.
				if (this.moveRemainX == 0 && this.moveRemainY == 0) {
					this.stopAnim(50);
				}
				break;
			default:
				break;
		}
	}

	private void stopAnim(int effect) {
		this.effectRunning = false;
		currentEffect = -1;
		switch (effect) {
			case 50:
				inputLocked = false;
				// Returns to the state saved by scrollCameraBy and lets the script continue.
				gameState = this.previousState;
				this.previousState = 15;
				scriptState = 3;
				break;
			default:
				break;
		}
	}

	private void setCamera(int col, int row) {
		// Camera offsets are negative tile positions in pixels; col 5 at width 16 gives cameraX
		// -80.
		cameraX = -col * tileWidth;
		cameraY = -row * tileHeight;
		this.mapDirty = true;
	}

	private void loadHead(int kind) {
		this.bossMode = true;
		this.bossIndex = -1;

		// Uses the first NPC of the kind, scanning from slot 0; with none, the head is hidden.
		for (int n = 0; n <= actorCount; ++n) {
			if (actors[n] != null && actors[n].kind == kind) {
				this.bossIndex = n;
				break;
			}
		}

		if (this.bossIndex == -1) {
			this.bossMode = false;
		} else {
			// Only kinds 3, 13, 16 and 23 load a portrait; other kinds keep whatever headImage
			// holds.
			switch (kind) {
				case 3:
					bossBarImage = commonPack
							.loadImage("/head3.png");
					break;
				case 13:
				case 16:
					bossBarImage = commonPack
							.loadImage("/head2.png");
					break;
				case 23:
					bossBarImage = commonPack
							.loadImage("/head6.png");
					break;
				default:
					break;
			}

		}
	}

	private static int parseDirection(String text) {
		char first;
		// Only the first letter counts: 'l' gives 2, 'r' gives 4, 'u' gives 3, and anything else
		// gives 1.
		if ((first = text.charAt(0)) == 'l') {
			return 2;
		} else if (first == 'r') {
			return 4;
		} else {
			return first == 'u' ? 3 : 1;
		}
	}

	// Compares a variable with a number using <, =, > or !.
	private boolean evalCondition(String condition) {
		String[] operators = { "<", "=", ">", "!" };
		int op = 0;
		int opPos = 0;

		// The first operator found in the order <, =, >, ! is used; "s>3" skips '<' and '=' and
		// splits at '>'.
		for (int n = 0; n < operators.length; ++n) {
			if ((opPos = condition.indexOf(operators[n])) >= 0) {
				op = n;
				break;
			}
		}

		// With no operator, the last indexOf returns -1 and the condition is false.
		if (opPos < 0) {
			return false;
		}

		// The left side is always a variable name and the right side always a number; "s>3" is
		// true when variable s exceeds 3.
		int left = getVariable(condition
				.substring(0, opPos));
		int right = parseIntSafe(condition.substring(opPos + 1,
				condition.length()));
		switch (op) {
			case 0:
				if (left < right) {
					return true;
				}

				return false;
			case 1:
				if (left == right) {
					return true;
				}

				return false;
			case 2:
				if (left > right) {
					return true;
				}

				return false;
			case 3:
				if (left != right) {
					return true;
				}

				return false;
			default:
				return true;
		}
	}

/*
 * Game canvas that keeps menu text tables, shared static state for the player, sprites, script and
 * stage list, and helpers that draw framed panels, digit strings and solid fills. Script lines in
 * scriptLines are stepped one per stepScript call while scriptState is 3, and stopScript
 * clears the script once it runs past the last line. Comma-separated arguments are pulled out by
 * getCsvField through splitAt and its two index helpers, which count fields from 1. hideNotify
 * saves the screen state and parks the canvas in state 53, and restoreState puts it back.
 */
// 游戏画布


    /**
     * Case-insensitive match against label plus ":". The cursor is set to the label line itself, and
     * it is left unchanged when no label matches.
     */
    private static void jumpToLabel(String label) {
        int i = 0;
        while (i < scriptLines.size()) {
            if (((String) scriptLines.elementAt(i)).toLowerCase().compareTo(label.toLowerCase() + ":") == 0) {
                scriptPos = i;
                return;
            }
            i++;
        }
    }

    /**
     * Case-insensitive linear search that returns the list index, or -1 when no name matches.
     */
    private static int indexOfVariable(String name) {
        int i = 0;
        while (i < variables.size()) {
            if (((StageInfo) variables.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Returns the variable's value rather than its index, and 0 both when the list is null and when no
     * name matches.
     */
    private static int getVariable(String name) {
        if (variables != null) {
            for (int i = 0; i < variables.size(); i++) {
                StageInfo variable;
                if ((variable = (StageInfo) variables.elementAt(i)) != null &&
                        variable.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                    return variable.value;
                }
            }
        }
        return 0;
    }

    /**
     * Drops the first character and trims. A trailing comma is added so the last field also ends
     * at a separator. Example: "xa,b" with fieldNumber=2 becomes "a,b,", the start is 2 and the end is 3,
     * giving "b". Any exception, such as a null or empty command, yields null.
     */
    private static String getCsvField(String command, int fieldNumber)
    {
        try
        {
            return splitAt(new String(command.substring(1, command.length()).trim()) + ",", fieldNumber, ",");
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    private boolean getCsvBoolean(String command, int fieldNumber)
    {
        try
        {
            // A missing field gives null, and the resulting exception is caught as false.
            return getCsvField(command, fieldNumber).toLowerCase().compareTo("true") == 0;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    private int getCsvInt(String command, int fieldNumber) {
        try {
            // A null field makes Integer.valueOf throw inside parseIntSafe, which gives 0.
            return parseIntSafe(getCsvField(command, fieldNumber));
        } catch (Exception exception) {
            return 0;
        }
    }

    private void stopScript() {
        // Any value other than 3 stops stepScript, so state 5 halts the script.
        scriptState = 5;
        scriptLines.removeAllElements();
        scriptEntry = 0;
        scriptPos = 0;
    }

    private void stepScript() {
        if (scriptState == 3) {
            if (scriptPos < scriptLines.size()) {
                runCommand((String) scriptLines.elementAt(scriptPos));
                scriptPos++;
                return;
            }
            stopScript();
        }
    }

    /**
     * Width and height are rounded up to whole cells of the image's 3x3 grid. The panel is shifted
     * by half the growth so it stays centred. Example: 16-pixel cells and width=50 give width=64 and x
     * shifted by -7.
     */
    public static void drawFramedPanel(Graphics graphics, Image image, int x, int y, int width, int height, boolean fillInside) {
        int cellWidth = image.getWidth() / 3;
        int cellHeight = image.getHeight() / 3;
        int requestedWidth = width;
        int requestedHeight = height;
        int wholeCols = width / cellWidth;
        int wholeRows = height / cellHeight;
        if (wholeCols * cellWidth < width) {
            width = cellWidth * (wholeCols + 1);
            x += (requestedWidth - width) >> 1;
        }
        if (wholeRows * cellHeight < height) {
            height = cellHeight * (wholeRows + 1);
            y += (requestedHeight - height) >> 1;
        }
        if (fillInside) {
            int tileOffsetX = 0;
            graphics.setClip(x + 8, y + 10, width - 16, height - 20);
            // One extra 32-pixel tile makes the tiles cover the inset area, and a negative offset
            // centres the overhang. Example: an inner width of 100 gives 4 tiles spanning 128
            // pixels and tileOffsetX=-14.
            int tileCols = ((width - 16) >> 5) + 1;
            int tileRows = ((height - 20) >> 5) + 1;
            tileOffsetX = ((width - 16) - (tileCols << 5)) >> 1;
            int tileOffsetY = ((height - 20) - (tileRows << 5)) >> 1;
            for (int tileCol = 0; tileCol < tileCols; tileCol++) {
                for (int tileRow = 0; tileRow < tileRows; tileRow++) {
                    graphics.drawImage(panelFillImage, (x + 8) + (tileCol << 5) + tileOffsetX, (y + 10) + (tileRow << 5) + tileOffsetY, Graphics.TOP | Graphics.LEFT);
                }

            }

        }
        // Edges fill the width/cellWidth - 2 cells between the corners, using frames 1 and 7 on top and
        // bottom and frames 3 and 5 on left and right.
        for (int col = 0; col < width / cellWidth - 2; col++) {
            drawFrame(graphics, image, x + cellWidth * (col + 1), y, 1, cellWidth, cellHeight, 0);
            drawFrame(graphics, image, x + cellWidth * (col + 1), (y + height) - cellHeight, 7, cellWidth, cellHeight, 0);
        }

        for (int row = 0; row < height / cellHeight - 2; row++) {
            drawFrame(graphics, image, x, y + cellHeight * (row + 1), 3, cellWidth, cellHeight, 0);
            drawFrame(graphics, image, (x + width) - cellWidth, y + cellHeight * (row + 1), 5, cellWidth, cellHeight, 0);
        }

        // Corners are drawn last, with frames 0, 2, 6 and 8.
        drawFrame(graphics, image, x, y, 0, cellWidth, cellHeight, 0);
        drawFrame(graphics, image, (x + width) - cellWidth, y, 2, cellWidth, cellHeight, 0);
        drawFrame(graphics, image, x, (y + height) - cellHeight, 6, cellWidth, cellHeight, 0);
        drawFrame(graphics, image, (x + width) - cellWidth, (y + height) - cellHeight, 8, cellWidth, cellHeight, 0);
        graphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
    }

    /**
     * Each character is clipped to a cellWidth-wide cell, and the glyph strip is shifted left by digit
     * times cellWidth. A one-character string's hashCode equals its char code, so subtracting 48 maps
     * '0'-'9' to 0-9. Example: "27" with cellWidth=8 and gap=1 puts '7' at x+9 and draws the strip at
     * x+9-56.
     */
    public static void drawDigitString(Graphics graphics, Image image, String digits, int x, int y, int cellWidth, int gap) {
        int charCode = 0;
        int cellX = 0;
        int digit = 0;
        for (int idx = 0; idx < digits.length(); idx++) {
            charCode = digits.substring(idx, idx + 1).hashCode();
            cellX = idx * (cellWidth + gap) + x;
            digit = charCode - 48;
            graphics.setClip(cellX, y, cellWidth, image.getHeight());
            graphics.drawImage(image, cellX - digit * cellWidth, y, Graphics.TOP | Graphics.LEFT);
        }
        // The clip ends as screenWidth by playHeight, not the full screen height.
        graphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.playHeight);
    }

    private static void drawFillRows(Graphics graphics, int height) {
        // Rounds rows up to a multiple of 16. Example: height=40 draws 3 strips covering 48 rows.
        int strips = height >> 4;
        if ((height & 0xf) != 0) {
            strips++;
        }
        for (int strip = 0; strip < strips; strip++) {
            graphics.drawRGB(fillPixels, 0, ScreenCanvas.screenWidth, 0, strip << 4, ScreenCanvas.screenWidth, 16, true);
        }
    }

    private static void initFillPixels(int color)
    {
        fillPixels = null;
        fillPixels = new int[ScreenCanvas.screenWidth << 4];
        for (int j = 0; j < ScreenCanvas.screenWidth << 4; j++) {
            fillPixels[j] = color;
        }
    }

    private static String splitAt(String text, int fieldNumber, String separator) {
        int start;
        if ((start = indexOfPartStart(text, fieldNumber, separator)) == -1) {
            return null;
        }
        return new String(text.substring(start, indexOfPartEnd(text, fieldNumber, separator)));
    }

    /**
     * Field 1 starts at 0. For fieldNumber>1, the index just past the (fieldNumber-1)th separator is returned, or -1
     * when there are fewer separators.
     */
    private static int indexOfPartStart(String text, int fieldNumber, String separator)
    {
        if (fieldNumber < 1) {
            return -1;
        } else if (fieldNumber == 1) {
            return 0;
        }
        int fieldStart = 0;
        int field = 1;
        do {
            int sepPos = text.indexOf(separator, fieldStart);
            field++;
            if (sepPos == -1) {
                return -1;
            }
            fieldStart = sepPos + separator.length();
            if (field == fieldNumber) {
                return fieldStart;
            }
        }
        while (true);
    }

    /**
     * Returns the fieldNumber-th separator's position, or text.length() when there are fewer, so the final
     * field runs to the end.
     */
    private static int indexOfPartEnd(String text, int fieldNumber, String separator) {
        if (fieldNumber < 1) {
            return -1;
        }
        int sepCount = 0;
        int searchFrom = 0;
        do {
            int sepPos = text.indexOf(separator, searchFrom);
            sepCount++;
            if (sepPos == -1) {
                return text.length();
            }
            if (sepCount == fieldNumber) {
                return sepPos;
            }
            searchFrom = sepPos + separator.length();
        }
        while (true);
    }

    private static int parseIntSafe(String text) {
        try
        {
            return Integer.valueOf(text);
        } catch (Exception e) {
            return 0;
        }
    }

    protected final void hideNotify() {
        // The guard stops a repeated hide from overwriting the saved state with 53.
        if (gameState != 53) {
            stateBeforeHide = gameState;
        }
        // Clearing the direction flags stops a held key from carrying over after the canvas
        // returns.
        dirRight = false;
        dirLeft = false;
        dirDown = false;
        dirUp = false;
        if (musicPlayer != null) {
            musicPlayer.stop();
        }
        gameState = 53;
    }

    private void restoreState() {
        gameState = stateBeforeHide;
        // Engine.playMusic is static and is called only when a music player has been set.
        if (musicPlayer != null) {
            Engine.playMusic();
        }
    }

    /**
     * Drops a key press not yet handled and the held direction flags; the state and the input lock stay.
     */
    private static void clearKeys() {
        keyPending = false;
        dirUp = dirDown = dirLeft = dirRight = false;
    }
}
