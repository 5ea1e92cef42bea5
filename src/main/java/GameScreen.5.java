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
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenCanvas implements Runnable {
    /**
     * Fixed label arrays for the main, level, pause, tutorial, item and revive menus and the stage
     * list; being static, every panel built from them shares one copy.
     */
    static final String[] mainMenuItems = {"开始游戏", "帮助信息", "游戏设置", "QQ游戏中心", "退出游戏"};
    static final String[] levelMenuItems = {"关卡选择", "游戏教学"};
    static final String[] pauseMenuItems = {"返回游戏", "操作说明", "游戏设置", "退出游戏"};
    static final String[] stageNames = {"破阵退曹军", "纵火焚新野", "长坂救幼主", "赤壁震奸雄"};
    /**
     * Index 0 is the off label and index 1 the on label.
     */
    static final String[] onOffOptions = {"关闭", "开启"};
    static final String[] tutorialMenuItems = {"继续本教学", "进入第一关"};
    static final String[] itemMenuItems = {"道具装备", "更换武器", "当前任务"};
    static final String[] reviveMenuItems = {"破解复活", "退出游戏"};
    /**
     * Holds the screen state that was current when a panel opened; showMessagePanel and
     * initActionPanel save it before switching screenState.
     */
    byte lastScreenState;
    /**
     * Current screen mode shared by all instances; keyReleased acts only in state 11, and the
     * panel builders switch it to 107 or 104.
     */
    static byte screenState;
    MenuPanel ingameMenu;
    MenuPanel subMenuPanel;
    MenuPanel aboutMenu;
    MenuPanel actionPanel;
    MenuPanel messagePanel;
    MenuPanel popupPanel;
    MenuPanel dialogPanel;
    static Actor player;
    /**
     * Camera offsets in pixels; the boss summon uses -cameraX >> 4 and -cameraY >> 4 as the tile
     * where the visible area starts.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Read after canMove fails: for aiType 0 it starts a detour, for aiType 2 it makes the unit
     * idle and turn.
     */
    boolean blocked;
    /**
     * Id of the last unit found in attack range of the player or hostage; team 1 units of aiType 2
     * use it as an index into actors to pick their own target.
     */
    int cursorX;
    boolean hasHostage;
    boolean hasSoldier;
    /**
     * Slot in actors of the escorted ally, or -1 when there is none; hasHostage and hasSoldier
     * tell which of the two behaviours applies.
     */
    int allyIndex;
    boolean alertFlag;
    /**
     * Shared actor table indexed by slot; the boss summon adds no more once actorCount reaches
     * 119.
     */
    static Actor[] actors;
    int actorCount;
    static String[] dialogLines;
    static String[] helpStrings;
    int damageTaken;
    int exitTileX;
    int tileWidth;
    int tileHeight;
    int mapCols;
    int mapEndY;
    /**
     * damageUnit sets this to 4 while it places summoned actors and back to 3 on every way out of
     * that block.
     */
    public static int phase;
    static ResourceLoader loader;
    static Image panelImage;
    static Image optionImage;
    static Image characterSprite;
    static Animation characterFrames;
    Actor battleSound;
    /**
     * Held-direction flags, all cleared on any key release and read each frame by handleInput,
     * where cheatEnabled acts as the positive-x direction.
     */
    public static boolean dirUp;
    public static boolean dirDown;
    public static boolean dirLeft;
    public static boolean cheatEnabled;
    boolean holdingKey;
    /**
     * Level last passed to loadCharacter; damageUnit copies it into lastHitWeapon and uses it to
     * choose the stun chance.
     */
    int characterLevel;
    /**
     * Set to score plus a per-level offset by loadCharacter; initPlayer starts it equal to score.
     */
    int baseLimit;
    /**
     * Ensures the boss summons reinforcements only once.
     */
    boolean bossEnraged;
    /**
     * Cleared when the waypoint-following unit reaches its last waypoint.
     */
    boolean guideActive;
    /**
     * Index of the last waypoint reached by the aiType 33 unit; it heads for the next one.
     */
    int waypointIndex;

    /**
     * Wraps the text to the screen width less 40 pixels, builds a style-2 panel with the given
     * icon and colour, then records the current screen state and switches to state 107. The panel
     * is built and laid out before the margin and the blocking, framed and closable flags are
     * applied.
     */
    private void showMessagePanel(String text, Image icon, int color, boolean blocking, boolean framed, boolean closable) {
        String[] lines = wrapText(text, screenWidth - 40);
        int visibleRows = 12;
        int lineHeight = smallFont.getHeight() * 6 / 6;
        // On a 208-pixel-wide screen only 5 rows are visible instead of 12.
        if (screenWidth == 208) {
            visibleRows = 5;
        }

        this.messagePanel = new MenuPanel(lines, icon, 0, 0, visibleRows, screenWidth - 35, lineHeight);
        this.messagePanel.color = color;
        this.messagePanel.style = 2;
        this.messagePanel.build();
        this.messagePanel.layout();
        this.messagePanel.setMargin(2, 5);
        this.messagePanel.blocking = blocking;
        this.messagePanel.framed = framed;
        this.messagePanel.closable = closable;
        // Saving must come before the switch, or lastScreenState would hold 107 itself.
        this.lastScreenState = screenState;
        screenState = 107;
    }

    /**
     * Builds the action menu from actionItems with the option and panel images, 6 visible rows and
     * 32-pixel cells, then saves the screen state and switches to state 104, in the same order as
     * showMessagePanel.
     */
    private void initActionPanel() {
        this.actionPanel = new MenuPanel(actionItems, optionImage, panelImage, 0, 0, 6, screenWidth - 35, 32, 32, 16567206);
        this.actionPanel.color = 16567206;
        this.actionPanel.build();
        this.actionPanel.layout();
        this.actionPanel.setMargin(5, 5);
        this.lastScreenState = screenState;
        screenState = 104;
    }

    /**
     * Any release clears all four direction flags, so letting go of one key while another is held
     * stops movement in every direction.
     */
    protected final void keyReleased(int keyCode) {
        Math.abs(keyCode);
        cheatEnabled = false;
        dirLeft = false;
        dirDown = false;
        dirUp = false;
        switch (screenState) {
            // In screen state 11 the player also returns to state 1 and holdingKey is cleared.
            case 11 -> {
                player.setState((byte) 1);
                if (this.holdingKey) {
                    this.holdingKey = false;
                }
            }

        }
    }

    /**
     * Damage applies only when the player's current state is marked hittable. A fatal hit hands
     * over to moveUnit and returns before any hit reaction; otherwise the player enters state 8
     * unless already there, then rolls for a stun.
     */
    public final void onPlayerHit(int damage, Actor attacker) {
        if (Actor.hittableStates[player.state]) {
            player.hp -= damage;
            player.accumulatedDamage += damage;
            if (player.hp <= 0) {
                moveUnit();
                return;
            }

            if (player.state != 8) {
                player.stop();
                player.setState((byte) 8);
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
                player.setState((byte) 9);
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

            if (actors[this.allyIndex].state == 12) {
                return;
            }

            actors[this.allyIndex].hp -= damage;
            if (actors[this.allyIndex].state != 8) {
                actors[this.allyIndex].setState((byte) 8);
            }

            if (actors[this.allyIndex].hp <= 0) {
                if (this.hasHostage) {
                    System.out.println("Hostage Die");
                } else if (this.hasSoldier) {
                    System.out.println("Soldier Die");
                }

                actors[this.allyIndex].stop();
                actors[this.allyIndex].setState((byte) 12);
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
            if (target.state == 12) {
                return;
            }

            // A target in state 9 whose last hit came from weapon 3 ignores further damage.
            if (target.state == 9 && target.lastHitWeapon == 3) {
                return;
            }

            target.hp -= damage;
            target.accumulatedDamage += damage;
            if (source == 0) {
                // Only category below 100 and rank below 10 record the weapon level; higher ranks
                // keep their previous lastHitWeapon, which the flee and mark checks below still
                // read.
                if (target.category < 100 && target.rank < 10) {
                    target.lastHitWeapon = this.characterLevel;
                }

                target.hitDirection = player.direction;
            }

            // Fatal hit: hp is clamped at 0 and the target enters state 12, moving along the
            // killer's facing one speed step faster than the killer.
            if (target.hp <= 0) {
                target.hp = 0;
                target.stop();
                target.setState((byte) 12);
                // source 1 reads actors[allyIndex], so it expects a valid ally slot.
                if (source == 1) {
                    target.setDirection(actors[this.allyIndex].direction);
                    target.speed = actors[this.allyIndex].speed + 1;
                } else {
                    target.setDirection(player.direction);
                    // A kill while the player is in state 13 launches the target at fixed speed 16
                    // with launchMode 1 instead.
                    if (player.state == 13) {
                        target.speed = 16;
                        target.launchMode = 1;
                    } else {
                        target.speed = player.speed + 1;
                    }

                    target.killerState = player.state;
                }
            } else {
                if (target.state != 8) {
                    target.setState((byte) 8);
                }

                if (source == 0) {
                    // Flee test: once accumulated damage reaches moraleLimit (90 for rank 10 and
                    // above) and the player is in attackMode 1, the target flees to state 10 when
                    // a 0..99 roll exceeds its courage, unless its last weapon was 1 or 3.
                    // Example: courage 70 flees on rolls 71 to 99, 29 of 100.
                    int fleeLimit = Actor.moraleLimit;
                    if (target.category < 100 && target.rank >= 10) {
                        fleeLimit = 90;
                    }

                    if (target.accumulatedDamage >= fleeLimit && player.attackMode == 1 && Math.abs(random.nextInt()) % 100 > target.courage && target.lastHitWeapon != 1 && target.lastHitWeapon != 3) {
                        target.stop();
                        target.setDirection(player.direction);
                        target.setState((byte) 10);
                    } else if (target.state == 9 && target.stateTimer > 5 && target.lastHitWeapon != 1 && target.lastHitWeapon != 3) {
                        target.stop();
                        target.setDirection(player.direction);
                        target.setState((byte) 10);
                    } else {
                        // Otherwise roll a stun: 5 percent, 20 at weapon level 1, 25 at level 3,
                        // but 2 for rank 10 and above whatever the level.
                        int stunChance = 5;
                        if (this.characterLevel == 1) {
                            stunChance = 20;
                        } else if (this.characterLevel == 3) {
                            stunChance = 25;
                        }

                        if (target.category < 100 && target.rank >= 10) {
                            stunChance = 2;
                        }

                        if (Math.abs(random.nextInt()) % 100 < stunChance) {
                            target.stop();
                            target.setState((byte) 9);
                        }
                    }
                }
            }

            // A player hit with weapon 2 that left the target fleeing or defeated marks it.
            if (source == 0 && target.lastHitWeapon == 2 && (target.state == 10 || target.state == 12)) {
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
                phase = 4;

                for (int count = 0; count < 2; count++) {
                    // A full table stops summoning, so zero or one helper may be placed instead of
                    // two.
                    if (this.actorCount >= 119) {
                        phase = 3;
                        return;
                    }

                    // Each helper is built with 41 as its first constructor argument and a random
                    // facing of 1 to 4, since abs of nextInt % 4 is 0..3.
                    int slot = allocNpcSlot();
                    Actor summoned;
                    (summoned = new Actor(41, slot, false, 0)).setDirection(Math.abs(random.nextInt() % 4) + 1);

                    // Picks random tiles inside the visible area, one tile in from each edge,
                    // until canStep accepts the spot. Example: mapCols 15 and cameraX -160 give
                    // 0..12, plus 1, plus 10, so columns 11 to 23.
                    while (placed == 0) {
                        tileX = Math.abs(random.nextInt()) % (this.mapCols - 2) + 1 + (-cameraX >> 4);
                        tileY = Math.abs(random.nextInt()) % (this.mapEndY - 2) + 1 + (-cameraY >> 4);
                        // The collision box offset is subtracted so the box, not the sprite
                        // origin, lands on the tile corner.
                        summoned.posX = tileX * this.tileWidth - summoned.boxX;
                        summoned.posY = tileY * this.tileHeight - summoned.boxY;
                        if (this.canStep(summoned)) {
                            placed = 1;
                        }
                    }

                    actors[slot] = summoned;
                    // Reset so the next helper searches for its own spot.
                    placed = 0;
                }

                phase = 3;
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
     * Energy is capped at maxEnergy.
     */
    private static void addEnergy(int amount) {
        player.energy += amount;
        if (player.energy >= player.maxEnergy) {
            player.energy = player.maxEnergy;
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
     * x, only one applying and only in states that allow movement; then player.tick; then any push
     * flag moves it again in the same priority; then the other actors update.
     */
    private void handleInput() {
        if (Actor.movableStates[player.state]) {
            if (dirDown) {
                this.movePlayer(1);
            } else if (dirUp) {
                this.movePlayer(3);
            } else if (cheatEnabled) {
                this.movePlayer(4);
            } else if (dirLeft) {
                this.movePlayer(2);
            }
        }

        // Push movement runs even in states where held input is ignored.
        player.tick();
        if (player.pushDown) {
            this.movePlayer(1);
        } else if (player.pushUp) {
            this.movePlayer(3);
        } else if (player.pushRight) {
            this.movePlayer(4);
        } else if (player.pushLeft) {
            this.movePlayer(2);
        }

        this.updateActors();
    }

    /**
     * Creates a fresh player at level 0 with full energy; baseLimit equal to score matches level 0
     * in loadCharacter.
     */
    private void initPlayer() {
        player = new Actor(0, 0, false, 1);
        this.characterLevel = 0;
        this.baseLimit = player.score;
        player.energy = player.maxEnergy;
    }

    /**
     * The shared plw sprite and frames load only when the level changes, and level 3 reuses the
     * level 1 files. The rl and rllt player image and animation are always reloaded and also given
     * to battleSound, so both draw from the same image and frames; battleSound must already exist.
     */
    private void loadCharacter(int level) {
        if (this.characterLevel != level) {
            switch (level) {
                case 3 -> {
                    // Dropping the old reference first lets its memory be reclaimed before the new
                    // image is allocated.
                    characterSprite = null;
                    characterSprite = loader.loadImage("/plw1.png");
                    characterFrames = null;
                    characterFrames = loadAnimCached(loader, "/plw1.crd");
                }
                default -> {
                    characterSprite = null;
                    characterSprite = loader.loadImage(new StringBuffer().append("/plw").append(level).append(".png").toString());
                    characterFrames = null;
                    characterFrames = loadAnimCached(loader, new StringBuffer().append("/plw").append(level).append(".crd").toString());
                }
            }
        }

        // Stored even when nothing above was reloaded.
        this.characterLevel = level;
        player.image = null;
        player.anim = null;
        this.battleSound.image = null;
        this.battleSound.anim = null;
        player.image = loader.loadImage(new StringBuffer().append("/rllt").append(level).append(".png").toString());
        player.anim = new Animation(loader.loadText(new StringBuffer().append("/rl").append(level).append(".crd").toString()));
        player.setAnim(player.anim);
        this.battleSound.image = player.image;
        this.battleSound.anim = player.anim;
        this.battleSound.setAnim(this.battleSound.anim);
        // baseLimit is score plus 0, 4, 12 or 22 for levels 0 to 3; score 10 at level 2 gives 22.
        switch (this.characterLevel) {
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
                        this.cursorX = unit.id;
                        // The timer resets on every try, so a failed roll waits a full attackDelay
                        // again.
                        if (unit.attackFlag == 1 && unit.attackTimer > unit.attackDelay) {
                            unit.attackTimer = 0;
                            if (Math.abs(random.nextInt() % 100) < unit.attackChance) {
                                unit.stop();
                                unit.faceTarget(getAttackDirection(unit, actors[this.allyIndex]));
                                unit.setState((byte) 3);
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
                                unit.setState((byte) 1);
                                this.randomTurn(unit, 3);
                            } else {
                                stepActor(unit);
                            }
                        }

                        // cursorX records this unit even when its attack timer is not ready.
                        if (distX < reachX + unit.reach && distY < reachY + unit.reach) {
                            this.cursorX = unit.id;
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
                                            if (roll < 40) unit.setState((byte) 3);
                                            else if (roll < 70) unit.setState((byte) 4);
                                            else {
                                                unit.setDirection(1);
                                                unit.setState((byte) 5);
                                            }
                                        }
                                        case 13, 16 -> {
                                            if (roll < 40) unit.setState((byte) 3);
                                            else if (roll < 80) unit.setState((byte) 4);
                                            else unit.setState((byte) 5);
                                        }
                                        case 23, 41 -> {
                                            if (roll < 60) unit.setState((byte) 3);
                                            else unit.setState((byte) 4);
                                        }
                                        default -> unit.setState((byte) 3);
                                    }

                                    return true;
                                }
                            }
                        }
                    } else {
                        // Out of sight on either axis the unit idles and may turn.
                        unit.setState((byte) 1);
                        this.randomTurn(unit, 5);
                    }

                    // After moving, a unit overlapping a soldier ally may strike it under the same
                    // timer and chance rules.
                    if (this.allyIndex != -1 && this.hasSoldier && actors[this.allyIndex] != null && unitsOverlap(unit, actors[this.allyIndex])) {
                        this.cursorX = unit.id;
                        if (unit.attackFlag == 1 && unit.attackTimer > unit.attackDelay) {
                            unit.attackTimer = 0;
                            if (Math.abs(random.nextInt() % 100) < unit.attackChance) {
                                unit.stop();
                                unit.faceTarget(getAttackDirection(unit, actors[this.allyIndex]));
                                unit.setState((byte) 3);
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
                                unit.setState((byte) 1);
                                this.randomTurn(unit, 3);
                            } else if (this.alertFlag) {
                            }
                        } else {
                            stepActor(unit);
                        }
                    } else {
                        unit.setState((byte) 1);
                        this.randomTurn(unit, 5);
                    }

                    // cursorX 0 is skipped; no return follows, so this branch still ends with
                    // false.
                    if (unit.team == 1 && this.cursorX > 0 && actors[this.cursorX] != null && unitsOverlap(unit, actors[this.cursorX]) && unit.attackFlag == 1 && unit.attackTimer > unit.attackDelay) {
                        unit.attackTimer = 0;
                        if (Math.abs(random.nextInt() % 100) < unit.attackChance) {
                            unit.stop();
                            unit.faceTarget(getAttackDirection(unit, actors[this.cursorX]));
                            unit.setState((byte) 3);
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
                        // + binds tighter than <<, so x becomes (exitTileX + 2) * 16, 800 for
                        // exitTileX 48.
                        unit.posX = this.exitTileX + 2 << 4;
                        this.guideActive = false;
                    }

                }
            }
        }

        // Reached when no attack began this frame.
        return false;
    }
}
