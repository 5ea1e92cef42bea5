/*
 * Loads a level's text tables and binary map into shared static arrays and per-instance tile
 * grids, builds the pop-up menus for weapons, sound and the cheat list, and records key presses
 * for later handling. loadStringTables fills parallel per-record arrays from a binary .str
 * resource and a text .sts resource, both sized by the same leading 2-byte count kept in gold.
 * loadLevel resets actors and sprites, walks the map bytes with readPos as a cursor into data,
 * then loads the tile image through loadMapImage and sizes the 16-pixel tile tables and the
 * off-screen buffer from it. The menu builders and useItem change behaviour only by writing
 * gameState, menuState and frameMax codes that other code reads.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: loads string tables and levels, builds menus and takes key input.
public final class GameScreen extends ScreenCanvas implements Runnable {
    static final String[] mainMenuItems = {"开始游戏", "帮助信息", "游戏设置", "QQ游戏中心", "退出游戏"};
    static final String[] levelMenuItems = {"关卡选择", "游戏教学"};
    static final String[] pauseMenuItems = {"返回游戏", "操作说明", "游戏设置", "退出游戏"};
    static final String[] onOffOptions = {"关闭", "开启"};
    static final String[] soundLabels = {"音乐音效:"};
    static final String[] itemMenuItems = {"道具装备", "更换武器", "当前任务"};
    static final String[] cheatMenuItems = {"破解所有关卡", "返回主菜单"};
    byte menuState;
    byte effectLevel;
    /**
     * Shared mode code; the builders below set it to 34, 51 or 110 to switch what is shown and
     * handled.
     */
    static byte gameState;
    int cursorIndex2;
    MenuPanel mainMenu;
    MenuPanel soundMenu;
    MenuPanel weaponMenu;
    MenuPanel cheatMenu;
    static Actor player;
    static Sprite[] sprites;
    Sprite currentWeapon;
    static int scrollX;
    static int scrollY;
    String[] lines;
    /**
     * Parallel to lines: entry i holds the 2-byte code read in front of lines[i], which
     * findTextIndex searches.
     */
    int[] menuOffsets;
    /**
     * Cursor into data; readByte and the text-line loop in loadLevel advance it, so every map
     * field must be read in file order.
     */
    int readPos;
    static Actor[] actors;
    int actorCount;
    /**
     * Besides its other uses, loadStringTables stores the record count here, and every per-record
     * array is sized from it.
     */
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
    static int[] battleStage;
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
    Actor selectedActor;
    byte[] data;
    Image backBuffer2;
    int mapWidth;
    int mapHeight;
    int tileWidth;
    int tileHeight;
    int mapCols;
    int mapEndY;
    /**
     * Map width in pixels, mapWidth times tileWidth; for example 40 tiles of 16 pixels give 640.
     */
    static int mapArea;
    static byte[][] spriteData;
    Image backBuffer;
    public boolean levelActive;
    public int tilesPerRow;
    public int screenX;
    public int screenY;
    Graphics backGraphics;
    byte[][] groundLayer;
    byte[][] mapTilesB;
    /**
     * Pixel origin of each 16x16 cell in the tile image, indexed row * tilesPerRow + col.
     */
    public int[] collisionX;
    public int[] collisionY;
    public static int loadPhase;
    static ResourceLoader resources;
    static ResourceLoader textResources;
    static Image menuImage;
    static Image weaponImage;
    static Image effectImage;
    int frameMax;
    public static byte[] recordSettings;
    public static boolean keyPending;
    public static boolean keysLocked;
    public static int lastKey;
    boolean afterSave;
    int cheatLevel;

    private void loadStringTables(String name) {
        byte[] strData;
        // the .str data starts with a 2-byte record count
        GameScreen.gold = ((strData = GameScreen.textResources.loadBytes("/" + name + ".str"))[0] << 8 | (strData[1] & 0xFF));
        GameScreen.dialogLines = new String[GameScreen.gold];
        GameScreen.nameLabels = new String[GameScreen.gold];
        GameScreen.descLabels = new String[GameScreen.gold];
        GameScreen.buttonLabels = new String[GameScreen.gold];
        GameScreen.helpStrings = new String[GameScreen.gold];
        GameScreen.recordTags = new String[GameScreen.gold];
        String text;
        // splitColumns receives the text, the record count and six columns, one target array per
        // column in this order.
        splitColumns(text = GameScreen.textResources.loadText("/" + name + ".sts"), GameScreen.gold, 6, GameScreen.dialogLines, GameScreen.nameLabels, GameScreen.descLabels, GameScreen.buttonLabels, GameScreen.helpStrings, GameScreen.recordTags);
        GameScreen.keyMapA = new byte[GameScreen.gold];
        GameScreen.keyMapB = new byte[GameScreen.gold];
        GameScreen.keyMapC = new byte[GameScreen.gold];
        GameScreen.recordXs = new int[GameScreen.gold];
        GameScreen.recordYs = new int[GameScreen.gold];
        GameScreen.recordWidths = new int[GameScreen.gold];
        GameScreen.recordHeights = new int[GameScreen.gold];
        GameScreen.battleStage = new int[GameScreen.gold];
        GameScreen.mapLayer1 = new byte[GameScreen.gold];
        GameScreen.mapLayer2 = new byte[GameScreen.gold];
        GameScreen.mapLayer3 = new byte[GameScreen.gold];
        GameScreen.mapLayer4 = new byte[GameScreen.gold];
        GameScreen.mapLayer5 = new byte[GameScreen.gold];
        GameScreen.mapLayer6 = new byte[GameScreen.gold];
        GameScreen.mapLayer7 = new byte[GameScreen.gold];
        GameScreen.mapLayer8 = new byte[GameScreen.gold];
        GameScreen.mapLayer9 = new byte[GameScreen.gold];
        GameScreen.mapLayer10 = new byte[GameScreen.gold];
        GameScreen.mapLayer11 = new byte[GameScreen.gold];
        GameScreen.mapLayer12 = new byte[GameScreen.gold];
        try {
            final ByteArrayInputStream byteStream = new ByteArrayInputStream(strData);
            final DataInputStream in;
            (in = new DataInputStream(byteStream)).readShort();
            // Each record is 3 bytes, 5 shorts and 12 bytes, 25 bytes in all, so a .str with 4
            // records is 2 + 100 = 102 bytes long.
            for (int index = 0; index < GameScreen.gold; ++index) {
                GameScreen.keyMapA[index] = in.readByte();
                GameScreen.keyMapB[index] = in.readByte();
                GameScreen.keyMapC[index] = in.readByte();
                GameScreen.recordXs[index] = in.readShort();
                GameScreen.recordYs[index] = in.readShort();
                GameScreen.recordWidths[index] = in.readShort();
                GameScreen.recordHeights[index] = in.readShort();
                GameScreen.battleStage[index] = in.readShort();
                GameScreen.mapLayer1[index] = in.readByte();
                GameScreen.mapLayer2[index] = in.readByte();
                GameScreen.mapLayer3[index] = in.readByte();
                GameScreen.mapLayer4[index] = in.readByte();
                GameScreen.mapLayer5[index] = in.readByte();
                GameScreen.mapLayer6[index] = in.readByte();
                GameScreen.mapLayer7[index] = in.readByte();
                GameScreen.mapLayer8[index] = in.readByte();
                GameScreen.mapLayer9[index] = in.readByte();
                GameScreen.mapLayer10[index] = in.readByte();
                GameScreen.mapLayer11[index] = in.readByte();
                GameScreen.mapLayer12[index] = in.readByte();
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
        GameScreen.loadPhase = 4;
        GameScreen.scrollY = 0;
        GameScreen.scrollX = 0;
        this.levelActive = true;
        this.lines = null;
        this.selectedActor = null;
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
        this.data = GameScreen.resources.loadBytes(mapName);
        // The four header bytes are stored as readByte returns them, unmasked, unlike the counts
        // further on.
        this.mapWidth = this.readByte();
        this.mapHeight = this.readByte();
        this.tileWidth = this.readByte();
        this.tileHeight = this.readByte();
        GameScreen.mapArea = this.mapWidth * this.tileWidth;
        this.groundLayer = new byte[this.mapWidth][this.mapHeight];
        this.mapTilesB = new byte[this.mapWidth][this.mapHeight];
        // two interleaved tile layers, row by row
        for (int y = 0; y < this.mapHeight; ++y) {
            for (int x = 0; x < this.mapWidth; ++x) {
                // Math.abs folds negative tile bytes to positive ones; -128 stays -128 after the
                // cast back to byte.
                this.groundLayer[x][y] = (byte)Math.abs(this.data[this.readPos]);
                ++this.readPos;
                this.mapTilesB[x][y] = (byte)Math.abs(this.data[this.readPos]);
                ++this.readPos;
            }
        }
        GameScreen.spriteData = new byte[this.mapWidth][this.mapHeight];
        // cell entries: 2-byte cell index and a value added to the low bits
        final int count = this.readByte() & 0xFF;
        final byte[] pair = new byte[2];
        for (int n = 0; n < count; ++n) {
            pair[0] = this.readByte();
            pair[1] = this.readByte();
            final int index;
            final int x2 = (index = ((pair[0] << 8) | (pair[1] & 0xFF))) % this.mapWidth;
            final int y2 = index / this.mapWidth;
            final byte value = this.readByte();
            final byte[] spriteData = GameScreen.spriteData[x2];
            // Values are added, not stored, so a cell listed twice gets the sum.
            spriteData[y2] += value;
        }
        // second set of cell entries, added shifted left by 3
        final int count2 = this.readByte() & 0xFF;
        final byte[] pair2 = new byte[2];
        for (int n2 = 0; n2 < count2; ++n2) {
            pair2[0] = this.readByte();
            pair2[1] = this.readByte();
            final int index2;
            final int y3 = (index2 = ((pair2[0] << 8) | (pair2[1] & 0xFF))) % this.mapWidth;
            final int x3 = index2 / this.mapWidth;
            final byte value2 = this.readByte();
            final byte[] spriteData2 = GameScreen.spriteData[y3];
            spriteData2[x3] += (byte)(value2 << 3);
        }
        // Not masked, so more than 127 lines would read as a negative size.
        final byte lineCount = this.readByte();
        this.lines = new String[lineCount];
        this.menuOffsets = new int[lineCount];
        int lineIndex = 0;
        for (int n3 = 0; n3 < lineCount; ++n3) {
            // Each text line is a 2-byte code, a 1-byte length and that many raw bytes, decoded
            // with the platform's default encoding.
            final int offset = (this.readByte() << 8) | (this.readByte() & 0xFF);
            final byte len = this.readByte();
            this.menuOffsets[lineIndex] = offset;
            final String text = new String(this.data, this.readPos, len);
            this.readPos += len;
            this.lines[lineIndex] = text;
            ++lineIndex;
        }
        // One trailing byte is skipped.
        this.readByte();
        this.loadMapImage(imageName);
        // The tile image is cut into 16x16 cells; a 128x64 image gives 8 columns, 4 rows and 32
        // cells, and cell 10 starts at (32, 16).
        final int cols = this.backBuffer2.getWidth() >> 4;
        final int rows = this.backBuffer2.getHeight() >> 4;
        this.tilesPerRow = cols;
        final int cells = cols * rows;
        this.collisionX = new int[cells];
        this.collisionY = new int[cells];
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                this.collisionX[row * cols + col] = col << 4;
                this.collisionY[row * cols + col] = row << 4;
            }
        }
        // View size in whole tiles; the buffer is one tile larger each way, so a 240-pixel width
        // gives 15 tiles and a 256-pixel buffer.
        this.screenX = (this.mapCols = (ScreenCanvas.screenWidth >> 4));
        this.screenY = (this.mapEndY = ScreenCanvas.playHeight >> 4);
        this.backBuffer = Image.createImage(this.screenX + 1 << 4, this.screenY + 1 << 4);
        this.backGraphics = this.backBuffer.getGraphics();
        this.backGraphics.setColor(0);
        // Recomputed from the same image, so it equals cols set above.
        this.tilesPerRow = this.backBuffer2.getWidth() >> 4;
        GameScreen.loadPhase = 3;
        return true;
    }

    private void unloadMap() {
        // Drops the sprites and the old tile image before asking for collection, so both images
        // are not held in memory during the next load.
        GameScreen.sprites = null;
        GameScreen.sprites = new Sprite[20];
        this.backBuffer2 = null;
        System.gc();
    }

    private void loadMapImage(final String imageName) {
        this.unloadMap();
        this.backBuffer2 = GameScreen.resources.loadImage(imageName);
    }

    private int findTextIndex(final int code) {
        // First entry whose code matches and whose line is non-null wins; -1 means none.
        // menuOffsets exists only after loadLevel has run.
        for (int i = 0; i < this.menuOffsets.length; ++i) {
            if (code == this.menuOffsets[i] && this.lines[i] != null) {
                return i;
            }
        }
        return -1;
    }

    public final void keyPressed(final int keyCode) {
        // Key code 11 and any key while keysLocked are ignored; only the latest key is kept, so a
        // second press before it is consumed overwrites the first.
        if (GameScreen.keysLocked || keyCode == 11) {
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
                items[i] = GameScreen.weaponInfos[i] + "该武器尚未获得，破解短信" + SmsConfig.unlockCode + "即可以获得\u201c所有武器\u201d，不含通信费！";
            }
        }
        (this.weaponMenu = new MenuPanel(items, GameScreen.weaponImage, GameScreen.menuImage, 0, 0, rows, ScreenCanvas.screenWidth - 35, 32, 32, 16567206)).highlightColor = 16567206;
        this.weaponMenu.layout();
        this.weaponMenu.reset();
        this.weaponMenu.setMargins(5, 5);
    }

    private void buildSoundMenu() {
        // Shows the single sound option as a centred, active panel and switches to menuState 103
        // and gameState 34.
        this.afterSave = true;
        final int length;
        final String[] items = new String[length = GameScreen.soundLabels.length];
        for (int i = 0; i < length; ++i) {
            items[i] = GameScreen.soundLabels[i];
        }
        (this.soundMenu = new MenuPanel(items, GameScreen.menuImage, 0, 0, length, 100, 50)).layout();
        this.soundMenu.reset();
        this.soundMenu.setMargins(5, 5);
        this.soundMenu.center();
        this.soundMenu.setActive(true);
        this.menuState = 103;
        GameScreen.gameState = 34;
    }

    private void useItem() {
        // The cost depends on the player's battleStage: 25, 50 or 100 rage, with frameMax 7, 18 or
        // 17 and gameState 51. With too little rage a message is shown and rage is unchanged;
        // other stages do nothing.
        switch (GameScreen.player.battleStage) {
            case 1: {
                if (GameScreen.player.rage >= 25) {
                    final Actor actor = GameScreen.player;
                    actor.rage -= 25;
                    this.frameMax = 7;
                    GameScreen.gameState = 51;
                    break;
                }
                this.layoutText("怒气不足，请于道具菜单获取。", 0, false);
                break;
            }
            case 2: {
                if (GameScreen.player.rage >= 50) {
                    final Actor actor = GameScreen.player;
                    actor.rage -= 50;
                    this.frameMax = 18;
                    // Stage 2 also spawns a 26x26 effect sprite centred on the player's current
                    // hitbox: x + boxX + boxWidth / 2, and likewise for y.
                    this.currentWeapon = new Sprite(GameScreen.player, 0, GameScreen.effectImage, GameScreen.player.x + GameScreen.player.boxX[GameScreen.player.frame] + (GameScreen.player.boxWidth[GameScreen.player.frame] >> 1), GameScreen.player.y + GameScreen.player.boxY[GameScreen.player.frame] + (GameScreen.player.boxHeight[GameScreen.player.frame] >> 1), 26, 26);
                    this.addEffect(this.currentWeapon);
                    GameScreen.gameState = 51;
                    break;
                }
                this.layoutText("怒气不足，请于道具菜单获取。", 0, false);
                break;
            }
            case 3: {
                if (GameScreen.player.rage >= 100) {
                    final Actor actor = GameScreen.player;
                    actor.rage -= 100;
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
        (this.cheatMenu = new MenuPanel(GameScreen.cheatMenuItems, GameScreen.menuImage, 0, 100, GameScreen.cheatMenuItems.length, 70, 26)).layout();
        this.cheatMenu.reset();
        this.cheatMenu.center();
        this.cheatMenu.setActive(true);
        GameScreen.gameState = 110;
    }
}
