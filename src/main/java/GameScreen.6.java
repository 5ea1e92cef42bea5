/*
 * Draws the in-game playfield: a tile map kept in an off-screen ring buffer, depth-sorted actors,
 * and the bottom HUD with an optional boss bar. scrollMap compares the view's tile origin with the
 * origin last drawn. It repaints only the columns and rows that scrolled in, rotating colOrder and
 * pathY so buffer slots are reused. drawMapBuffer then blits that buffer in up to four clipped
 * pieces so the wrapped slots appear in map order. drawActors sorts actors by foot depth, draws
 * the back layer and collects front-layer actors for drawFrontActors, while drawHud paints bars, a
 * minimap and the boss bar. Map positions use fixed 16-pixel tile steps.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenCanvas implements Runnable {


    static final String[] mainMenuItems = {"开始游戏", "帮助信息", "游戏设置", "QQ游戏中心", "退出游戏"};       //主菜单
    static final String[] levelMenuItems = {"关卡选择", "游戏教学"};      //开始子菜单
    static final String[] onOffOptions = {"关闭", "开启"};                                    //设置选择
    static final String[] soundLabels = {"音乐音效:"};                    //设置

    /**
     * State that resetState returns to; if state already equals it, resetState switches to state
     * 11 instead.
     */
    byte returnState;
    static byte state;
    MenuPanel activeMenu;
    MenuPanel itemMenu;
    MenuPanel soundMenu;

    MenuPanel bottomPanel;
    static Actor player;                  //当前游戏角色
    /**
     * View offset in pixels that positions are shifted by, so it goes negative as the view moves
     * right or down, and -viewX >> 4 is the first visible tile column.
     */
    static int viewX;
    static int viewY;

    /**
     * Parity counter for HUD effects: even values show the red minimap dot and low-HP red, odd
     * values the green MP overlay; values up to 3 flash the portrait in state 12.
     */
    int blinkTimer;

    /**
     * Boss bar control: once bossMode is on and actors[bossIndex] is in attack range, drawHud sets
     * bossBarShown and never clears it.
     */
    boolean bossMode;
    int bossIndex;
    boolean bossBarShown;

    /**
     * Entries activeIndices[0..activeCount) are indices into actors that drawActors sorts and
     * draws each frame.
     */
    static Actor[] actors;
    static int[] activeIndices;
    static int activeCount;

    Actor currentActor;

    int damageTaken;
    int heroY;
    int minOrder;
    int sortCount;
    int frontCount;

    /**
     * Per-frame scratch rebuilt by drawActors: depth keys, the activeIndices positions they belong
     * to, and in enemyHp the positions of front-layer actors.
     */
    int[] depthKeys;
    int[] depthOrder;
    int[] enemyHp;
    /**
     * Tile sheet that map tiles are copied from.
     */
    Image backBuffer2;
    /**
     * Map size in tiles; groundLayer, mapTilesB and spriteData are indexed [column][row].
     */
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    /**
     * Per cell, the low 3 bits give the ground tile's transform and the bits above them give the
     * overlay tile's transform.
     */
    static byte[][] spriteData;
    /**
     * Ring buffer of (screenX + 1) by (screenY + 1) slots of 16 pixels, one more than the visible
     * tiles, so a partly shown edge tile is always present.
     */
    Image backBuffer;
    /**
     * When true, scrollMap redraws the whole buffer and resets the slot maps instead of scrolling.
     */
    public boolean mapDirty;
    /**
     * Tile column currently held by the buffer's logical column 0; colCount plays the same role
     * for rows.
     */
    int lastOriginX;
    int colCount;
    /**
     * Reused by the map code as scratch: keyCode and keyState are the origin tile column and row,
     * keyRepeat a loop bound, keyLast and keyPressed the column and row deltas, keyReleased a tile
     * id.
     */
    public int keyCode;
    public int keyState;
    public int keyRepeat;
    public int keyLast;
    public int keyPressed;
    public int keyReleased;
    /**
     * Tiles per row of the sheet; redrawMap uses it to derive a tile's source position.
     */
    public int tilesPerRow;
    /**
     * Scratch for drawMapBuffer's four-piece case: seam coordinates and the shifted origin.
     */
    int clipX;
    int clipY;
    int hudW;
    int hudH;
    /**
     * barW and barH hold the sub-tile pixel offset of the view; barX and barY hold the wrap slots.
     */
    int barX;
    int barY;
    int barW;
    int barH;
    int iconX;
    int iconY;
    int destX;
    int destY;
    /**
     * Visible tiles across and down minus one; the buffer holds one extra of each.
     */
    public int screenX;
    public int screenY;
    /**
     * colOrder[slot] is the column offset from the origin held in that buffer column, and pathY
     * the same for rows; both are identity after a full redraw.
     */
    public int[] colOrder;
    public int[] pathY;

    /**
     * Advanced or retreated by one slot per scroll step; drawMapBuffer uses it as the buffer
     * column shown first.
     */
    int colWrap;

    int rowWrap;

    /**
     * Context scrollMap draws new strips through; its fill sizes come from backBuffer.
     */
    Graphics backGraphics;
    byte[][] groundLayer;
    byte[][] mapTilesB;
    /**
     * Indexed by tile id minus 1, these give the source x and y in backBuffer2; scrollMap uses
     * them while redrawMap computes positions from tilesPerRow.
     */
    public int[] collisionX;
    public int[] collisionY;
    int choiceCount;

    static String[] choiceLabels;
    public static int resumeMode;

    /**
     * When true, resetState sets resumeMode to 3.
     */
    boolean cacheValid;

    static Image mapImage;
    static Image homeImage;
    static Image dialogImage;
    static Image hudStripImage;
    static Image weaponImage;
    static Image headImage;
    static Image bossBarImage;
    static Image barHeadImage;
    static Image barShadowImage;


    /**
     * Frame index handed to drawFrame for the weapon icon.
     */
    int characterLevel;

    /**
     * Counts drawHud calls only while the boss bar is shown and paces the boss regeneration.
     */
    int frameCounter;

    /**
     * Drops any pending choice list and active menu, then returns to returnState, or to state 11
     * if already there.
     */
    private void resetState() {
        choiceCount = 0;
        activeMenu = null;
        choiceLabels = null;
        if (cacheValid) {
            resumeMode = 3;
        }
        if (state == returnState) {
            state = 11;
            return;
        }
        state = returnState;
    }

    /**
     * Brings backBuffer in line with the view origin. Column strips are drawn first with the old
     * row origin and unrotated pathY. Only then is keyState updated and rows drawn with the
     * rotated colOrder and new keyCode, so a diagonal move fills both strips consistently.
     */
    private void scrollMap() {             //地图滚动
        if (mapDirty) {                //地图重新刷新处理
            // Slot i starts out holding offset i along both axes.
            colOrder = new int[screenX + 1];
            pathY = new int[screenY + 1];
            keyRepeat = colOrder.length;
            for (int i = 0; i < keyRepeat; i++) {
                colOrder[i] = i;
            }
            keyRepeat = pathY.length;
            for (int i = 0; i < keyRepeat; i++) {
                pathY[i] = i;
            }
            keyCode = -viewX >> 4;               //滚动坐标
            keyState = -viewY >> 4;
            redrawMap();
            // With identity maps slot 0 comes first, so both wrap offsets are reset.
            colWrap = 0;
            rowWrap = 0;
            mapDirty = false;
        } else {                             //滚动处理
            // Column delta since the last draw: an origin of 12 after 10 means two new columns on
            // the right.
            keyLast = -viewX >> 4;                 //当前滚动列
            keyLast -= lastOriginX;            //上次滚动位置
            keyPressed = -viewY >> 4;
            keyPressed -= colCount;
            if (keyLast != 0 || keyPressed != 0) {
                int drawCol = 0;
                int lastRow = 0;
                int addcol = 0;
                keyCode = -viewX >> 4;                       //滚动坐标
                if (keyLast > 0)          //x方向地图重绘
                {                     //地图向右滚动
                    keyRepeat = screenY + 1;
                    for (int q = 0; q < keyLast; q++) {
                        // Reuses the slot that held a column leaving on the left: with keyLast 2,
                        // q = 0 takes offset 1 and q = 1 takes offset 0, filled with map columns
                        // keyCode + screenX and keyCode + screenX - 1.
                        drawCol = findColumnSlot(keyLast - 1 - q);
                        drawCol <<= 4;
                        lastRow = keyCode + screenX - addcol;
                        // Blanks the whole slot with the current colour first, so empty cells and
                        // cells outside the map show no stale tile.
                        backGraphics.fillRect(drawCol, 0, tileWidth, backBuffer.getHeight());
                        if (lastRow >= 0 && lastRow < mapCols) {
                            for (int q2 = 0; q2 < keyRepeat; q2++) {
                                // pathY gives each buffer row its map row, so tiles land in the
                                // slot rows that drawMapBuffer will place in order.
                                if (keyState + pathY[q2] >= 0 && keyState + pathY[q2] < mapRows) {
                                    // Tile ids are 1-based; 0 means no tile and is skipped.
                                    keyReleased = groundLayer[lastRow][keyState + pathY[q2]];
                                    if (keyReleased != 0) {
                                        drawRegion(backGraphics, backBuffer2, collisionX[keyReleased - 1], collisionY[keyReleased - 1], tileWidth, tileHeight,
                                                spriteData[lastRow][keyState + pathY[q2]] & 7, drawCol, q2 << 4);
                                    }
                                    // The overlay tile is drawn over the ground tile in the same
                                    // cell.
                                    keyReleased = mapTilesB[lastRow][keyState + pathY[q2]];
                                    if (keyReleased != 0) {
                                        drawRegion(backGraphics, backBuffer2, collisionX[keyReleased - 1], collisionY[keyReleased - 1], tileWidth, tileHeight,
                                                spriteData[lastRow][keyState + pathY[q2]] >> 3, drawCol, q2 << 4);
                                    }
                                }
                            }
                        }
                        addcol++;
                    }
                    keyRepeat = colOrder.length;
                    colWrap = (colWrap + 1) % keyRepeat;
                    for (int q = 0; q < keyRepeat; q++) {
                        // Rotates offsets: with 16 slots and keyLast 1, offset 0 becomes 15, so
                        // the refilled slot becomes the rightmost column and the others shift left
                        // by one.
                        colOrder[q] = (colOrder[q] + keyRepeat - keyLast) % keyRepeat;
                    }
                    lastOriginX = keyCode;
                } else if (keyLast < 0) {
                    keyRepeat = screenY + 1;
                    //地图向左滚动
                    for (int q1 = screenX; q1 > screenX + keyLast; q1--) {
                        // Refills the slots holding offsets screenX + keyLast + 1 up to screenX,
                        // the columns leaving on the right, with map columns keyCode, keyCode + 1
                        // and onward; with keyLast -1 and screenX 15 only offset 15 is refilled,
                        // with column keyCode.
                        drawCol = findColumnSlot(screenX + keyLast + 1 + addcol);
                        drawCol <<= 4;
                        lastRow = keyCode + addcol;
                        backGraphics.fillRect(drawCol, 0, tileWidth, backBuffer.getHeight());
                        if (lastRow >= 0 && lastRow < mapCols) {
                            for (int yT = 0; yT < keyRepeat; yT++) {
                                if (keyState + pathY[yT] >= 0 && keyState + pathY[yT] < mapRows) {
                                    keyReleased = groundLayer[lastRow][keyState + pathY[yT]];
                                    if (keyReleased != 0) {
                                        drawRegion(backGraphics, backBuffer2, collisionX[keyReleased - 1], collisionY[keyReleased - 1], tileWidth, tileHeight,
                                                spriteData[lastRow][keyState + pathY[yT]] & 7, drawCol, yT << 4);
                                    }
                                    keyReleased = mapTilesB[lastRow][keyState + pathY[yT]];
                                    if (keyReleased != 0) {
                                        drawRegion(backGraphics, backBuffer2, collisionX[keyReleased - 1], collisionY[keyReleased - 1], tileWidth, tileHeight,
                                                spriteData[lastRow][keyState + pathY[yT]] >> 3, drawCol, yT << 4);
                                    }
                                }
                            }
                        }
                        addcol++;
                    }
                    keyRepeat = colOrder.length;
                    colWrap = (colWrap + keyRepeat - 1) % keyRepeat;
                    for (int iT = 0; iT < keyRepeat; iT++) {
                        // keyLast is negative here, so offsets grow: with 16 slots and keyLast -1,
                        // offset 15 becomes 16 % 16 = 0, the new left column.
                        colOrder[iT] = (colOrder[iT] - keyLast) % keyRepeat;
                    }
                    lastOriginX = keyCode;
                }
                // The row origin is updated only now, after the column strips used the old one.
                keyState = -viewY >> 4;
                addcol = 0;
                if (keyPressed > 0) {
                    keyRepeat = screenX + 1;
                    //地图向下滚动
                    for (int iT = 0; iT < keyPressed; iT++) {
                        // Row version of the right-scroll case: slots holding the top rows that
                        // leave are refilled from the bottom up with rows keyState + screenY
                        // downward.
                        drawCol = findRowSlot(keyPressed - 1 - iT);
                        drawCol <<= 4;
                        lastRow = keyState + screenY - addcol;
                        backGraphics.fillRect(0, drawCol, backBuffer.getWidth(), tileHeight);
                        if (lastRow >= 0 && lastRow < mapRows) {
                            for (int xT = 0; xT < keyRepeat; xT++) {
                                // colOrder is already rotated and keyCode is current, so row
                                // strips match the new column layout.
                                if (keyCode + colOrder[xT] >= 0 && keyCode + colOrder[xT] < mapCols) {
                                    keyReleased = groundLayer[keyCode + colOrder[xT]][lastRow];
                                    if (keyReleased != 0) {
                                        drawRegion(backGraphics, backBuffer2, collisionX[keyReleased - 1], collisionY[keyReleased - 1], tileWidth, tileHeight,
                                                spriteData[keyCode + colOrder[xT]][lastRow] & 7, xT << 4, drawCol);
                                    }
                                    keyReleased = mapTilesB[keyCode + colOrder[xT]][lastRow];
                                    if (keyReleased != 0) {
                                        drawRegion(backGraphics, backBuffer2, collisionX[keyReleased - 1], collisionY[keyReleased - 1], tileWidth, tileHeight,
                                                spriteData[keyCode + colOrder[xT]][lastRow] >> 3, xT << 4, drawCol);
                                    }
                                }
                            }
                        }
                        addcol++;
                    }
                    keyRepeat = pathY.length;
                    rowWrap = (rowWrap + 1) % keyRepeat;
                    for (int yT = 0; yT < keyRepeat; yT++) {
                        // Same rotation as for columns: offset 0 becomes the last row.
                        pathY[yT] = (pathY[yT] + keyRepeat - keyPressed) % keyRepeat;
                    }
                    colCount = keyState;
                } else {
                    if (keyPressed < 0) {
                        keyRepeat = screenX + 1;
                        //地图向上滚动
                        for (int yT = screenY; yT > screenY + keyPressed; yT--) {
                            // Slots holding the bottom rows that leave are refilled with rows
                            // keyState, keyState + 1 and onward.
                            drawCol = findRowSlot(screenY + keyPressed + 1 + addcol);
                            drawCol <<= 4;
                            lastRow = keyState + addcol;
                            backGraphics.fillRect(0, drawCol, backBuffer.getWidth(), tileHeight);
                            if (lastRow >= 0 && lastRow < mapRows) {
                                for (int xT = 0; xT < keyRepeat; xT++) {
                                    if (keyCode + colOrder[xT] >= 0 && keyCode + colOrder[xT] < mapCols) {
                                        keyReleased = groundLayer[keyCode + colOrder[xT]][lastRow];
                                        if (keyReleased != 0) {
                                            drawRegion(backGraphics, backBuffer2, collisionX[keyReleased - 1], collisionY[keyReleased - 1], tileWidth, tileHeight,
                                                    spriteData[keyCode + colOrder[xT]][lastRow] & 7, xT << 4, drawCol);
                                        }
                                        keyReleased = mapTilesB[keyCode + colOrder[xT]][lastRow];
                                        if (keyReleased != 0) {
                                            drawRegion(backGraphics, backBuffer2, collisionX[keyReleased - 1], collisionY[keyReleased - 1], tileWidth, tileHeight,
                                                    spriteData[keyCode + colOrder[xT]][lastRow] >> 3, xT << 4, drawCol);
                                        }
                                    }
                                }
                            }
                            addcol++;
                        }
                        keyRepeat = pathY.length;
                        rowWrap = (rowWrap + keyRepeat - 1) % keyRepeat;
                        for (int i2 = 0; i2 < keyRepeat; i2++) {
                            pathY[i2] = (pathY[i2] - keyPressed) % keyRepeat;
                        }
                        colCount = keyState;
                    }
                }
            }
        }
    }

    /**
     * Linear search for the slot whose colOrder entry equals the given offset; returns -1 when no
     * slot holds it.
     */
    private int findColumnSlot(int keyRepeat) {
        //取列
        for (int i = 0; i < colOrder.length; i++) {
            if (colOrder[i] == keyRepeat) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search over pathY for rows.
     */
    private int findRowSlot(int keyRepeat) {
        //取行
        for (int i = 0; i < pathY.length; i++) {
            if (pathY[i] == keyRepeat) {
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
        int posX = 0;
        int posY = 0;
        int c = screenX + 1;
        int r = screenY + 1;
        for (int x = 0; x < c; x++) {
            if (keyCode + x >= 0 && keyCode + x < mapCols) {
                for (int y = 0; y < r; y++) {
                    if (keyState + y >= 0 && keyState + y < mapRows) {
                        keyReleased = groundLayer[keyCode + x][keyState + y];
                        destX = x << 4;
                        destY = y << 4;
                        if (keyReleased != 0) {
                            iconX = (keyReleased - 1) % tilesPerRow << 4;
                            iconY = (keyReleased - 1) / tilesPerRow << 4;
                            drawRegion(g, backBuffer2, iconX, iconY, tileWidth, tileHeight,
                                    spriteData[keyCode + x][keyState + y] & 7, destX, destY);
                        }
                        keyReleased = mapTilesB[keyCode + x][keyState + y];
                        if (keyReleased != 0) {
                            iconX = (keyReleased - 1) % tilesPerRow << 4;
                            iconY = (keyReleased - 1) / tilesPerRow << 4;
                            drawRegion(g, backBuffer2, iconX, iconY, tileWidth, tileHeight,
                                    spriteData[keyCode + x][keyState + y] >> 3, destX, destY);
                        }
                    }
                }
            }
        }
        // Records the drawn origin so the next scrollMap measures deltas from it.
        lastOriginX = keyCode;
        colCount = keyState;
    }

    private void drawMapBuffer(Graphics g) {
        //按环形缓冲偏移分块绘制地图缓存
        barW = viewX + (-viewX >> 4 << 4);
        barH = viewY + (-viewY >> 4 << 4);
        barX = colWrap;
        barY = rowWrap;
        // Unwrapped buffer: a single blit.
        if (barX == 0 && barY == 0) {
            g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.playHeight);
            g.drawImage(backBuffer, barW, barH, Graphics.TOP | Graphics.LEFT);
        } else if (barY == 0) {
            // Seam where slot 0 must follow the last slot: with screenX 15, colWrap 3 and barW -5,
            // m = 13 * 16 - 5 = 203. The first blit shifts the buffer left by 48 so slot 3 lands
            // at barW, clipped below 203; the second draws the buffer from slot 0 at 203.
            int m = (screenX + 1 - barX << 4) + barW;
            g.setClip(0, 0, m, ScreenCanvas.playHeight);
            g.drawImage(backBuffer, barW - (barX << 4), barH, Graphics.TOP | Graphics.LEFT);
            g.setClip(m, 0, ScreenCanvas.screenWidth - m, ScreenCanvas.playHeight);
            g.drawImage(backBuffer, m, barH, Graphics.TOP | Graphics.LEFT);
        } else if (barX == 0) {
            // Vertical form of the same seam, using rowWrap and barH.
            int n = (screenY + 1 - barY << 4) + barH;
            g.setClip(0, 0, ScreenCanvas.screenWidth, n);
            g.drawImage(backBuffer, barW, barH - (barY << 4), Graphics.TOP | Graphics.LEFT);
            g.setClip(0, n, ScreenCanvas.screenWidth, ScreenCanvas.playHeight - n);
            g.drawImage(backBuffer, barW, n, Graphics.TOP | Graphics.LEFT);
        } else {
            // Both axes are wrapped, so the four quadrants are placed around the seam point
            // (clipX, clipY).
            clipX = (screenX + 1 - barX << 4) + barW;
            clipY = (screenY + 1 - barY << 4) + barH;
            hudW = barW - (barX << 4);
            hudH = barH - (barY << 4);
            g.setClip(0, 0, clipX, clipY);
            g.drawImage(backBuffer, hudW, hudH, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, 0, ScreenCanvas.screenWidth - clipX, clipY);
            g.drawImage(backBuffer, clipX, hudH, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, clipY, clipX, ScreenCanvas.playHeight - clipY);
            g.drawImage(backBuffer, hudW, clipY, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, ScreenCanvas.screenWidth - clipX, ScreenCanvas.playHeight - clipY);
            g.drawImage(backBuffer, clipX, clipY, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full-screen clip so later drawing is not confined to the last piece.
        g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
    }

    /**
     * Selection sort over active actors by posY + depthOffset + footOffset, drawing each layer-0
     * actor as soon as it is placed, so smaller keys draw first and end up behind. activeCount
     * must be at least 1, because slot 0 is written unconditionally with the player's key.
     */
    private void drawActors(Graphics g) {
        //绘制所有角色
        damageTaken = 0;
        heroY = 0;
        minOrder = 0;
        frontCount = 0;
        sortCount = activeCount;
        currentActor = null;

        depthKeys = null;
        depthOrder = null;
        enemyHp = null;

        depthKeys = new int[sortCount];
        depthOrder = new int[sortCount];
        enemyHp = new int[sortCount];
        // Keys for entries from 1 on are computed only during the first outer pass (i = 0); later
        // passes reuse the stored keys.
        int needSort = 1;
        depthKeys[0] = player.posY + player.depthOffset + player.footOffset;
        depthOrder[0] = 0;
        for (int i = 0; i < sortCount; i++) {
            currentActor = null;
            currentActor = actors[activeIndices[i]];
            if (currentActor != null && currentActor.layer == 1) {
                // Front-layer actors are stored by unsorted position i, so drawFrontActors draws
                // them in activeIndices order rather than depth order.
                enemyHp[frontCount] = i;
                frontCount++;
            }
            if (i < sortCount - 1) {
                damageTaken = depthKeys[i];
                minOrder = depthOrder[i];
                heroY = i;
                for (int m = i + 1; m < sortCount; m++) {
                    if (needSort != 0) {
                        currentActor = null;
                        currentActor = actors[activeIndices[m]];
                        if (currentActor == null) {
                            continue;
                        }
                        depthKeys[m] = currentActor.posY + currentActor.depthOffset + currentActor.footOffset;
                        depthOrder[m] = m;
                    }
                    // Strict less-than keeps the earlier entry when keys tie.
                    if (depthKeys[m] < damageTaken) {
                        damageTaken = depthKeys[m];
                        minOrder = depthOrder[m];
                        heroY = m;
                    }
                }
                needSort = 0;
                // Swaps the smallest remaining key and its position into place i.
                depthKeys[heroY] = depthKeys[i];
                depthKeys[i] = damageTaken;
                depthOrder[heroY] = depthOrder[i];
                depthOrder[i] = minOrder;
            }
            // depthOrder[i] now names the actor with the i-th smallest key.
            currentActor = actors[activeIndices[depthOrder[i]]];
            if (currentActor != null && currentActor.layer == 0) {
                currentActor.draw(g, viewX, viewY);
            }
        }
        g.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
    }

    /**
     * Reads frontCount and enemyHp as left by drawActors, so it has to follow drawActors in the
     * same frame to draw the current front layer.
     */
    private void drawFrontActors(Graphics g) {
        //绘制前层角色
        if (frontCount != 0) {
            for (int i = 0; i < frontCount; i++) {
                currentActor = actors[activeIndices[enemyHp[i]]];
                if (currentActor != null) {
                    currentActor.draw(g, viewX, viewY);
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
        if (state == 12) {
            g.drawImage(hudStripImage, 0, ScreenCanvas.screenHeight - 32, Graphics.TOP | Graphics.LEFT);
            drawRegion(g, hudStripImage, 0, 0, 32, 16, 1, 0, ScreenCanvas.screenHeight - 16);
            // Middle strip tile count: screenWidth 240 gives (176 >> 4) + 1 = 12 tiles from x 32,
            // reaching x 224 under the corner image drawn next.
            int xx = (ScreenCanvas.screenWidth - 64 >> 4) + 1;
            int xLen = xx;
            for (int i = 0; i < xLen; i++) {
                drawRegion(g, hudStripImage, 16, 0, 16, 16, 0, 32 + (i << 4), ScreenCanvas.screenHeight - 32);
                drawRegion(g, hudStripImage, 16, 0, 16, 16, 1, 32 + (i << 4), ScreenCanvas.screenHeight - 16);
            }
            g.drawImage(mapImage, ScreenCanvas.screenWidth - 32, ScreenCanvas.screenHeight - 32, Graphics.TOP | Graphics.LEFT);
            if (headImage != null) {
                g.drawImage(headImage, ScreenCanvas.screenWidth - 29, ScreenCanvas.screenHeight - 29, Graphics.TOP | Graphics.LEFT);
            }
            // Portrait flash: black on odd values (colour still 0) and white on even ones.
            if (blinkTimer <= 3) {
                if ((blinkTimer & 1) == 0) g.setColor(0xffffff);
                g.fillRect(ScreenCanvas.screenWidth - 29, ScreenCanvas.screenHeight - 29, 26, 26);
            }
        } else {
            int ii = 0;
            // Bars scale to 165 pixels with integer division: hp 50 of 200 gives 41.
            int tW = player.hp * 165 / player.maxHp;
            int mW = player.mp * 165 / player.maxMp;
            g.setColor(0xffff00);
            // Below a quarter of maxHp, such as under 50 of 200, the bar turns red on even frames.
            if (player.hp < player.maxHp >> 2) {
                if ((blinkTimer & 1) == 0) g.setColor(0xff0000);
            }
            g.fillRect(37, ScreenCanvas.screenHeight - 21, tW, 3);
            g.setColor(0xff);
            g.fillRect(37, ScreenCanvas.screenHeight - 14, mW, 3);
            // On odd frames the MP bar is redrawn green when mp is at least 25.
            if ((blinkTimer & 1) != 0) {
                g.setColor(0xff00);
                if (player.mp >= 25)
                    g.fillRect(37, ScreenCanvas.screenHeight - 14, mW, 3);
            }
            g.drawImage(mapImage, ScreenCanvas.screenWidth - 32, ScreenCanvas.screenHeight - 32, Graphics.TOP | Graphics.LEFT);
            g.drawImage(dialogImage, 0, ScreenCanvas.screenHeight - 50, Graphics.TOP | Graphics.LEFT);
            //小地图
            int mapWidth = 0;
            int mapHeight = 0;
            // The longer map side gets 26 pixels: 100 by 50 tiles gives 26 by 13, centred with
            // offset (26 - 13) >> 1 = 6.
            if (mapCols >= mapRows) {
                mapWidth = 26;
                mapHeight = 26 * mapRows / mapCols;
            } else {
                mapHeight = 26;
                mapWidth = 26 * mapCols / mapRows;
            }
            int mapX = (ScreenCanvas.screenWidth - 29) + (26 - mapWidth >> 1);
            int mapY = (ScreenCanvas.screenHeight - 29) + (26 - mapHeight >> 1);
            // Player tile position is scaled by the same ratio as the minimap box.
            int roleX = player.posX >> 4;
            int roleY = player.posY >> 4;
            roleX = roleX * mapWidth / mapCols;
            roleY = roleY * mapHeight / mapRows;

            g.setColor(0x0);
            g.fillRect(mapX, mapY, mapWidth, mapHeight);
            if ((blinkTimer & 1) == 0) {
                g.setColor(0xff0000);
                g.fillRect(mapX + roleX, mapY + roleY, 2, 2);
            }
            g.drawImage(homeImage, 0, ScreenCanvas.screenHeight - 32, Graphics.TOP | Graphics.LEFT);
            drawFrame(g, weaponImage, 1, ScreenCanvas.screenHeight - 29, characterLevel, 26, 26, 0);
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
                g.drawImage(barShadowImage, 9, 5, Graphics.TOP | Graphics.LEFT);
                g.drawImage(barHeadImage, 37, 8, Graphics.TOP | Graphics.LEFT);
                // Boss bar is 100 pixels at full hp.
                int tW = actors[bossIndex].hp * 100 / actors[bossIndex].maxHp;
                g.setColor(0xff0000);
                g.fillRect(49, 13, tW, 3);
            } else {
                // The bar is shown from the first call in which inAttackRange returns true for the
                // boss.
                if (inAttackRange(actors[bossIndex])) {
                    bossBarShown = true;
                }
            }
        }
    }

}
