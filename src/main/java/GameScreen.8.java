/*
 * Runs the field play of the game canvas: it turns direction input into player movement, scrolls a
 * camera over a tile map, tests actors against map cells and against each other, and settles hits
 * between the player, an optional ally and enemy actors. Movement runs movePlayer → canMove (cells
 * through cellIndex and isPassable, then the active actor list) → scrollView, which either shifts
 * the static cameraX/cameraY through moveCamera or moves the player on screen. updateActors is the
 * combat pass over activeIndices and uses overlapsActor for every hit. Methods coordinate through
 * controlState and gameState: script triggers only fire while controlState is 5 and then set it to
 * 3, while dialogue, text, animation and auto-scroll set it to 4.
 */
import javax.microedition.lcdui.Image;

/*描述当前游戏主界面的类*/
public  final class GameScreen extends ScreenCanvas implements Runnable {
    static final String mainMenuItems[] = {"开始游戏", "帮助信息", "游戏设置", "QQ游戏中心", "退出游戏"};//主菜单
    static final String levelMenuItems[] = {"关卡选择", "游戏教学"};//开始游戏子菜单
    static final String pauseMenuItems[] = {"返回游戏", "操作说明", "游戏设置", "退出游戏"};//暂停菜单
    static final String onOffOptions[] = {"关闭", "开启"};//开关选项
    static final String itemMenuItems[] = {"道具装备", "更换武器", "当前任务"};//道具装备菜单
    static final String cheatMenuItems[] = {"破解所有关卡", "返回主菜单"};//破解菜单
    static final String cheatMenuItems2[] = {"血值满60秒内不减", "愤怒满60秒内不减", "开启所有关卡", "破解终极必杀"};//破解菜单
    static final String reviveMenuItems[] = {"破解复活", "退出游戏"};//复活菜单
    /**
     * Saved by showSpeaker and layoutText just before they replace gameState, so the earlier state
     * can be restored once the dialogue or text is closed.
     */
    byte prevState;//切换前的状态
    /**
     * Values set in the code shown: 12 for a speaker dialogue, 14 for a text panel, 109 when a
     * battle restarts.
     */
    static byte gameState;//当前状态
    MenuPanel menuPanel;
    MenuPanel chapterMenu;//关卡子菜单
    MenuPanel itemMenu;//道具栏菜单
    MenuPanel playMenu;//游戏进行时菜单
    static Actor player;//角色
    Sprite currentWeapon;//特效精灵
    static int cameraX;//摄影机X座标
    static int cameraY;//摄影机Y座标
    String lines[];//情节脚本文件名
    /**
     * Reset to false on each canMove call that reaches the map test, and set true only when a map
     * cell stops the move. An actor overlap leaves it false.
     */
    boolean blocked; //角色堵塞检查结果
    /**
     * Stays -1 when the last canMove touched no actor. Under camp 1 and camp 2 it holds an index
     * into actors; under camp 0 it holds the moving actor's own id.
     */
    int contactId;//碰撞到的角色ID
    int currentIndex;  //击倒玩家的角色ID
    int eventCounter;
    long now;
    /**
     * Holds a map cell index, not a Y coordinate. movePlayer compares it with the current cell so
     * a cell's script fires only on the step that enters the cell, not on every step inside it.
     */
    int dragStartY;  //上次所在的地图单元格索引
    /**
     * -1 means there is no ally; updateActors tests for this before it reads actors[allyIndex].
     */
    int allyIndex;    //当前队友索引
    boolean alertFlag;    //碰撞检查时是否碰到了同伴
    static Actor[] actors;//所有角色
    int lastActorIndex;
    /**
     * Slot 0 is treated as the player: canMove handles i == 0 as the player contact, and
     * updateActors starts its loop at 1.
     */
    static int[] activeIndices;      //当前有效的Npc的索引数组
    static int activeCount;  //当前有效NPC的数量
    Actor currentActor;  //当前处理的角色
    boolean battleFlag;
    boolean resultFlag;
    /**
     * isPassable reads a cell's layer bytes starting at offset cell * 2 + 4.
     */
    byte[] data;//缓存地图原始数据
    Image backBuffer2;//缓冲背景
    /**
     * isPassable uses this as the number of layer bytes it checks for each cell.
     */
    byte lastState;//每个地图单元格的数据层数
    /**
     * The map is mapCols * cellWidth pixels wide and mapRows * cellHeight pixels high. canMove,
     * canStep and moveCamera all take their limits from these products.
     */
    int mapCols;//缓冲背景横向单元格数量
    int mapRows;//缓冲背景纵向单元格数量
    int cellWidth;//缓冲背景横向单元格的固定大小
    int cellHeight;//缓冲背景纵向单元格的固定大小
    static String chapterList[];//当前对话的分行文本
    String pendingDialog;//说话人前缀
    int cursorIndex;//箭头指针当前列表项索引号
    int actorIndex;  //播放动画的角色索引
    int actorDir; //播放动画的角色方向
    int animTimer;//角色动画的计时
    int animLength;//角色动画的长度
    boolean animating;//是否正在播放角色动画
    int choiceIndex;
    static String choiceLabels[];//文本框的分行文本
    /**
     * 5 lets a cell or an actor start a script, 3 follows a script load, and 4 is set while
     * dialogue, text, an actor animation or autoScroll is running.
     */
    public static int controlState;//控制状态
    boolean cacheValid;
    static ResourceLoader scriptLoader;  //脚本资源加载器
    static ResourceLoader imageLoader;//图片资源加载器
    static Image panelImage;//文本框图片
    static Image headImage;//当前说话人头像
    static Image cacheImageA;
    static Image actionImage;
    static Image effectImageA;//特效A
    static Image effectImageB;//特效B
    static Image appealImage;//士气
    Actor battleSound;
    public static Engine musicPlayer;
    /**
     * movePlayer clears it whenever a step is blocked, so the player falls back to action 0 on the
     * next successful move.
     */
    boolean walkMode;//为真时移动使用动作2，否则使用动作0
    int characterLevel;
    /**
     * Added to the level base in updateActors to give the player's damage value.
     */
    int baseLimit;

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
        int newDx = player.posX + player.boxX + player.boxWidth / 2;        //计算角色中心在地图上的位置
        int newDy = player.posY + player.boxY + player.boxHeight / 2;
        int cell = cellIndex(newDx, newDy);
        int ti;
        // A result other than -1 is used as an index into lines. The dragStartY test makes the
        // script fire once, on entry, and only while controlState is 5.
        if ((ti = findTextIndex(cell)) != -1 && dragStartY != cell) {
            if (controlState == 5) {
                loadScriptLines(scriptLoader, "/" + lines[ti]);
                controlState = 3;
            }
        }

        // Updated on every call, even without a trigger, so staying in the same cell cannot fire
        // its script again.
        dragStartY = cell;
        if (direction > 4)
            return;
        player.inputDirection = direction;
        if (canMove(player)) {
            scrollView(direction);
        } else {
            player.setAction((byte) 1);
            walkMode = false;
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

        int intersectionCount = 0;
        int newDx = actor.posX + actor.boxX;
        int newDy = actor.posY + actor.boxY;
        // Only the projected top-left corner moves. A direction outside 1 to 4 tests the current
        // position.
        switch (actor.direction) {
            case 1:
                newDy += actor.speed;
                break;
            case 2:
                newDx -= actor.speed;
                break;
            case 3:
                newDy -= actor.speed;
                break;
            case 4:
                newDx += actor.speed;
                break;
        }
        // The top edge is y = 25, not 0. The strict < on the far edges keeps the box's right and
        // bottom edges inside the last column and row.
        if (newDx >= 0 && newDy >= 25 && newDx + actor.boxWidth < mapCols * cellWidth && newDy + actor.boxHeight < mapRows * cellHeight) {
            if (!isPassable(cellIndex(newDx, newDy))) {
                blocked = true;
                return false;
            }
            if (!isPassable(cellIndex(newDx + actor.boxWidth, newDy))) {
                blocked = true;
                return false;
            }
            if (!isPassable(cellIndex(newDx + actor.boxWidth, newDy + actor.boxHeight))) {
                blocked = true;
                return false;
            }
            if (!isPassable(cellIndex(newDx, newDy + actor.boxHeight))) {
                blocked = true;
                return false;
            }

            // Corner samples alone can miss a cell when the box is at least one cell wide. With
            // cellWidth 16 and boxWidth 32, the corners fall in columns 0 and 2, and only the
            // midpoint at +16 tests column 1.
            if (actor.boxWidth >= this.cellWidth) {
                if (!isPassable(cellIndex(newDx + actor.boxWidth / 2, newDy))) {
                    blocked = true;
                    return false;
                }
                if (!isPassable(cellIndex(newDx + actor.boxWidth / 2, newDy + actor.boxHeight))) {
                    blocked = true;
                    return false;
                }
            }

            if (actor.boxHeight >= this.cellHeight) {
                if (!isPassable(cellIndex(newDx, newDy + actor.boxHeight / 2))) {
                    blocked = true;
                    return false;
                }
                if (!isPassable(cellIndex(newDx + actor.boxWidth, newDy + actor.boxHeight / 2))) {
                    blocked = true;
                    return false;
                }
            }

            // The centre point matters only when the box spans at least one cell on both axes.
            if (actor.boxWidth >= cellWidth && actor.boxHeight >= cellHeight) {
                if (!isPassable(cellIndex(newDx + actor.boxWidth / 2, newDy + actor.boxHeight / 2))) {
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
                    int colDet0 = Math.abs(npc.posX + npc.boxX + (npc.boxWidth >> 1) - actor.posX - actor.boxX - (actor.boxWidth >> 1)) >> 4;
                    int colDet1 = Math.abs(npc.posY + npc.boxY + (npc.boxHeight >> 1) - actor.posY - actor.boxY - (actor.boxHeight >> 1)) >> 4;
                    boolean noCollision;
                    if (npc.id != actor.id && colDet0 < 4 && colDet1 < 4) {
                        // Compares the other actor's current box with this actor's projected box
                        // at newDx and newDy.
                        if (!(noCollision = !hitTest(npc.posX + npc.boxX, npc.posY + npc.boxY, npc.boxWidth, npc.boxHeight, newDx, newDy, actor.boxWidth, actor.boxHeight))) {
                            // An actor with hp of 0 or less ignores overlaps and is let through.
                            if (actor.hp > 0) {
                                // Camp 0 movers run into the player slot: contactId becomes the
                                // mover's own id, and the mover's own script is loaded if its
                                // talkFlag is 1.
                                if (actor.camp == 0) {
                                    if (i == 0) {
                                        contactId = actor.id;
                                        if (actor.talkFlag == 1) {
                                            if (controlState == 5) {
                                                if (player.hp > 0) {
                                                    loadScriptLines(scriptLoader, actor.script);
                                                }
                                                controlState = 3;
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
                                                if (controlState == 5) {
                                                    if (player.hp > 0) {
                                                        loadScriptLines(scriptLoader, npc.script);
                                                    }
                                                    controlState = 3;
                                                }
                                            }
                                            if (npc.category == 101) {
                                                if (npc.hp != 0) {
                                                    healPlayer(npc.hp);
                                                }
                                                addEnergy(npc.energy);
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
     * use the collision box. It scans every slot of actors from 0 to lastActorIndex instead of
     * only the active list.
     */
    private boolean canStep(Actor actor) {

        int intersectionCount = 0;
        int newDx = actor.posX + actor.boxX;
        int newDy = actor.posY + actor.boxY;

        // 边界检查使用当前帧的范围，阻挡与碰撞检查使用碰撞框
        int frameX = actor.posX + actor.frameOffsetX[actor.frame];
        int frameY = actor.posY + actor.frameOffsetY[actor.frame];
        // Requires that actor.frame is a valid index into all four per-frame arrays.
        if (frameX >= 0 && frameY >= 0 && frameX + actor.frameWidth[actor.frame] < mapCols * cellWidth && frameY + actor.frameHeight[actor.frame] < mapRows * cellHeight) {
            if (!isPassable(cellIndex(newDx, newDy))) {
                return false;
            }

            if (!isPassable(cellIndex(newDx + actor.boxWidth, newDy))) {

                return false;
            }

            if (!isPassable(cellIndex(newDx + actor.boxWidth, newDy + actor.boxHeight))) {

                return false;
            }

            if (!isPassable(cellIndex(newDx, newDy + actor.boxHeight))) {

                return false;
            }

            if (actor.boxWidth >= this.cellWidth) {
                if (!isPassable(cellIndex(newDx + actor.boxWidth / 2, newDy))) {

                    return false;
                }
                if (!isPassable(cellIndex(newDx + actor.boxWidth / 2, newDy + actor.boxHeight))) {

                    return false;
                }
            }

            if (actor.boxHeight >= this.cellHeight) {
                if (!isPassable(cellIndex(newDx, newDy + actor.boxHeight / 2))) {

                    return false;
                }
                if (!isPassable(cellIndex(newDx + actor.boxWidth, newDy + actor.boxHeight / 2))) {

                    return false;
                }
            }

            if (actor.boxWidth >= cellWidth && actor.boxHeight >= cellHeight) {
                if (!isPassable(cellIndex(newDx + actor.boxWidth / 2, newDy + actor.boxHeight / 2))) {

                    return false;
                }
            }

            int i = 0;
            while (i <= lastActorIndex) {
                Actor npc;
                if ((npc = actors[i]) != null) {

                    // Unlike canMove, this filter measures top-left corners in whole cells. A gap
                    // of fewer than 4 cells on both axes goes on to hitTest.
                    int colDet0 = Math.abs(npc.posX + npc.boxX - actor.posX - actor.boxX) / cellWidth;
                    int colDet1 = Math.abs(npc.posY + npc.boxY - actor.posY - actor.boxY) / cellHeight;
                    boolean noCollision;
                    if (npc.id != actor.id && colDet0 < 4 && colDet1 < 4) {
                        if (!(noCollision = !hitTest(npc.posX + npc.boxX, npc.posY + npc.boxY, npc.boxWidth, npc.boxHeight, newDx, newDy, actor.boxWidth, actor.boxHeight))) {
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
        // Actors in action 12 never turn; updateActors also treats action 12 as a state that
        // cannot be hit.
        if (actor.action == 12) {
            return;
        }
        int tmp = 0;

        if (Math.abs(ScreenCanvas.random.nextInt()) % 100 < chance) {
            actor.faceDirection(Math.abs(ScreenCanvas.random.nextInt() % 4) + 1);
        }
    }

    /**
     * Moves the actor one speed step with no checks, so callers must run canMove first, as
     * updateActors does for pushed actors. Only moveState 1 moves, and the action is forced to 0.
     */
    private static void stepActor(Actor actor) {
        if (actor.moveState != 1) {
            return;
        }
        actor.setAction((byte) 0);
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
     * Reads the bytes of a cell from cell * 2 + 4 up to cell * 2 + 3 + lastState. A zero first
     * byte or any negative byte makes the cell impassable. An index outside data, or data being
     * null, raises an exception that is caught and treated as a wall.
     */
    private boolean isPassable(int cell) {
        try {
            if (data[cell * 2 + 4] == 0) {
                return false;
            }
            for (int i = 0; i < lastState; i++) {
                if (data[cell * 2 + i + 4] < 0) {
                    return false;
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Row-major index. With cellWidth and cellHeight 16 and mapCols 40, the point (35, 20) gives 2
     * + 1 * 40 = 42. Integer division truncates toward zero, so callers keep coordinates
     * non-negative, as the bounds tests do.
     */
    private int cellIndex(int x, int y) {
        return x / this.cellWidth + y / this.cellHeight * mapCols;
    }

    /**
     * True when the actor's current frame rectangle meets the visible play area. The camera
     * offsets are zero or negative, so -cameraX and -cameraY are the map coordinates of the
     * screen's top-left corner.
     */
    private static boolean inAttackRange(Actor actor) {
        int frame = actor.frame;
        byte dx = actor.frameOffsetX[frame];
        int baseDx = 0;
        int baseDy = 0;
        int addW = 0;
        int addH = 0;
        switch (actor.type) {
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
    private static boolean isTowardCenter(int dir) {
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
     * no further than playHeight - mapRows * cellHeight; with playHeight 280 and 30 rows of 16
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
                if (cameraY - step >= ScreenCanvas.playHeight - mapRows * cellHeight) {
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
                if (cameraX - amount >= ScreenCanvas.screenWidth - mapCols * cellWidth) {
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
        if (walkMode) {
            player.setAction((byte) 2);
        } else {
            player.setAction((byte) 0);
        }
        if (isTowardCenter(dir)) {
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
     * cells, one whole cell per scrollView call. For example, cols 5 with cellWidth 16 makes five
     * calls. No collision test is done on the way. The player's speed is saved and restored, and
     * controlState is 4 during the moves and ends at 3.
     */
    private void autoScroll(int cols, int rows) {
        controlState = 4;
        cameraY = 0;
        cameraX = 0;
        player.reset();
        // inputDirection 1 keeps moveCamera from halving the vertical steps.
        player.inputDirection = 1;
        int tmp = player.speed;
        player.speed = cellWidth;
        for (int pos = 0; pos < cols * cellWidth; pos += player.speed) {
            scrollView(4);
        }
        player.speed = cellHeight;

        for (int pos = 0; pos < rows * cellHeight; pos += player.speed) {
            scrollView(1);
        }
        player.speed = tmp;
        controlState = 3;
    }

    /**
     * Starts a scripted animation for actors[actorIndex] and blocks control. animLength = frames *
     * cellWidth / baseSpeed - 1; for example, 2 cells of 16 pixels at baseSpeed 4 give 7.
     * baseSpeed must be nonzero.
     */
    private void setActorAnim(int actorIndex, int actorDir, int frames) {
        this.actorIndex = actorIndex;
        this.actorDir = actorDir;
        animTimer = 0;
        Actor actor;
        // A missing actor leaves actorIndex and actorDir stored but changes neither animating nor
        // controlState.
        if ((actor = actors[this.actorIndex]) == null) {
            return;
        }

        actor.setDirection((byte) actorDir);
        animLength = frames * this.cellWidth / actor.baseSpeed - 1;
        animating = true;
        controlState = 4;
    }

    /**
     * headIndex must be within the 14 entries of heads, or the lookup throws. The speaker prefix
     * is put in front of the text before wrapping.
     */
    private void showSpeaker(int headIndex, String text) {
        cursorIndex = 0;
        final String heads[]={"赵云: ","刘备: ","李典: ","曹操: "
            ,"诸葛亮: ","糜夫人: ","曹仁: ","张飞: ","吕布之魂: "
            ,"阿斗: ","夏侯恩: ","随从: ","曹军小卒: ","部下军士: "};
        pendingDialog = heads[headIndex];
        headImage = null;
        headImage = imageLoader.loadImage("/head" + headIndex + ".png");
        // Falls back to the shared head.png when no portrait exists for this index.
        if (headImage == null) {
            headImage = imageLoader.loadImage("/head.png");
        }
        // Wraps the text 50 pixels narrower than the screen to leave room for the portrait.
        chapterList = wrapText(pendingDialog + text, ScreenCanvas.screenWidth - 50);
        eventCounter = 0;
        prevState = gameState;
        gameState = 12;
        controlState = 4;
    }

    /**
     * layoutText sets cacheValid to false and this then sets it to true, so true is the final
     * value after a showText call.
     */
    private void showText(String text, int choice, boolean lineBreak) {
        layoutText(text, choice, lineBreak);
        controlState = 4;
        cacheValid = true;
    }

    /**
     * Builds a non-selectable MenuPanel from the wrapped text. The panel shows at most 4 rows;
     * longer text keeps all its lines in choiceLabels. Lines wrap at screenWidth - 40 inside a
     * panel screenWidth - 35 wide.
     */
    private void layoutText(String line, int choice, boolean multiline) {
        choiceIndex = choice;
        // The extra leading newline makes the first wrapped line blank, and leadingBlank tells the
        // panel about it.
        if (multiline) {
            line = "\n" + line;
        }
        choiceLabels = wrapText(line, ScreenCanvas.screenWidth - 40);
        int itemCount;
        if ((itemCount = choiceLabels.length) > 4) {
            itemCount = 4;
        }
        this.menuPanel = new MenuPanel(choiceLabels, panelImage, 0, 0, itemCount, ScreenCanvas.screenWidth - 35, 26);
        this.menuPanel.selectable = false;
        menuPanel.leadingBlank = multiline;
        this.menuPanel.prepare();
        this.menuPanel.reset();
        this.menuPanel.setMargin(2, 5);
        this.menuPanel.lineGap = 2;
        this.menuPanel.setVisible(true);
        prevState = gameState;
        gameState = 14;
        cacheValid = false;
    }

    /**
     * Drops the map, the actors, the player and the images, and shuts down Engine. initCaches runs
     * before the garbage collection so that logMemory reports memory after everything has been
     * freed. player and actors are static, so nothing may use them until they are loaded again.
     */
    private void releaseResources() {
        Engine.shutdown();
        musicPlayer = null;
        backBuffer2 = null;
        data = null;
        lines = null;
        actors = null;
        battleSound = null;
        player = null;
        currentActor = null;
        initCaches();
        cacheImageA = null;
        actionImage = null;
        System.gc();
        logMemory();
    }

    /**
     * Records are saved while gameState is already 109 and before the resources are released;
     * loadBattleAssets then runs on the emptied state.
     */
    private void restartBattle() {
        battleFlag = false;
        resultFlag = false;
        gameState = 109;
        saveRecords();
        eventCounter = 0;
        now = 0;
        releaseResources();
        loadBattleAssets();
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
     * hit camp 0 actors. The player's damage value limit comes from the level. For example, level
     * 4 with baseLimit 10 and power 3 gives 5 + 10 - 3 = 12, and 17 if the player is in action 13.
     * Levels outside 3 to 6 start from 0.
     */
    private void updateActors() {
        int limit = 0;
        switch (player.level) {
            case 3:
                limit = 3 + this.baseLimit - player.power;
                break;
            case 4:
                limit = 5 + this.baseLimit - player.power;
                break;
            case 5:
                limit = 12 + this.baseLimit - player.power;
                break;
            case 6:
                limit = 120;
                break;
        }
        if (player.action == 13) {
            limit += 5;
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
                        byte tmp = player.direction;
                        movePlayer(getAttackDirection(player, currentActor));
                        player.setDirection(tmp);
                        player.speed = player.baseSpeed;
                        onPlayerHit(currentActor.power, currentActor);
                        // Records which actor brought the player to zero hp.
                        if (player.hp <= 0) {

                            currentIndex = currentActor.id;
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
                    // category below 100 and rank below 10. An actor in action 9 with subState 3
                    // is not affected.
                    if (player.action == 5 && player.skillMode != 0
                            && currentActor.category < 100 && currentActor.rank < 10) {
                        boolean blocked = currentActor.action == 9 && currentActor.subState == 3;
                        if (!blocked) {
                            if (overlapsActor(player, currentActor) && currentActor.hp > 0) {
                                // skillMode 1 deals the level damage, stops the target, turns it
                                // to face the same way as the player and sets action 10. skillMode
                                // 2 deals the target's own fixedDamage instead.
                                if (player.skillMode == 1) {
                                    damageUnit(currentActor, limit, 0);
                                    currentActor.stopMoving();
                                    currentActor.setDirection(player.direction);
                                    currentActor.setAction((byte) 10);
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
                                    currentActor.setAction((byte) 8);
                                    if (currentActor.type == 5 || currentActor.type == 14) {

                                        if (currentActor.type == 5) {
                                            currentWeapon = new Sprite(currentActor, 0, effectImageA, currentActor.posX + currentActor.boxX - 25,
                                                    currentActor.posY + currentActor.boxY + currentActor.boxHeight - 40, 5, 4);
                                        } else {
                                            currentWeapon = new Sprite(currentActor, 0, effectImageB, currentActor.posX + currentActor.boxX - 25,
                                                    currentActor.posY + currentActor.boxY + currentActor.boxHeight - 40, 5, 4);
                                        }
                                        addEffect(currentWeapon);
                                        currentWeapon = null;
                                        int threshold = 30;
                                        if (!currentActor.boosted) {
                                            threshold = 5;
                                        }
                                        if (currentActor.hitCount > threshold) {
                                            currentActor.boosted = true;
                                            currentActor.hitCount = 0;
                                            currentWeapon = new Sprite(currentActor, 1, appealImage, currentActor.posX + currentActor.boxX - 25,
                                                    currentActor.posY + currentActor.boxY + currentActor.boxHeight - 40, 8, 7);
                                            addEffect(currentWeapon);
                                            currentWeapon = null;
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
                                byte tmp = currentActor.direction;
                                currentActor.setDirection(player.direction);
                                if (canMove(currentActor)) {
                                    stepActor(currentActor);
                                }
                                currentActor.setDirection(tmp);
                                currentActor.speed = currentActor.baseSpeed;
                                damageUnit(currentActor, limit, 0);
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
                } else if (currentActor.type == 37) {
                    if (overlapsActor(player, currentActor) && characterLevel == 2) {
                        addNpc(38, 1, currentActor.posX >> 4, currentActor.posY >> 4, false);
                        removeNpc(currentActor.id);
                    }
                }
            }
        }
    }

}
