import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A figure on the map: the player (kind 0, slot 0), an NPC, a pickup or a piece of scenery. The
 * kind's row of the x.str/x.sts tables gives its constants, its sheet and its .crd animation.
 * Actions 0 walk, 1 idle and 2 dash are free and loop; any other action runs its sequence once and
 * returns to idle, except 12 (dying), which keeps its last frame. While such a busy action runs
 * the AI only lets the actor slide (scriptedMove 1), and its speed is 0 unless it is knocked back
 * (10) or dying (12).
 */
final class Actor {
    static final boolean[] hittableActions = {true, true, true, true, true, true, true, true, true,
        true, true, true, false, false};
    static final boolean[] movableActions = {true, true, true, false, false, false, false, false,
        false, false, false, false, false, false};
    static final boolean[] turnableActions = movableActions;
    static int moraleLimit = 30;
    private static final Animation EMPTY = new Animation(null);

    int kind, id, camp, role, category, rank, aiType, sightRange, reach, attackFlag, attackDelay,
        attackChance, courage, power, fixedDamage, interactive, talkFlag, passThrough, moveState,
        layer, scriptedMove;
    boolean respawns;
    /** Script run on touch (talkFlag 1) and on removal; "/" is none. */
    String script;
    Image image;
    Animation anim;
    int posX, posY, screenX, screenY, boxX, boxY, boxWidth, boxHeight;
    /** Current frame of anim; comboIndex always equals it. */
    int frame, comboIndex;
    byte[] frameOffsetX, frameOffsetY, bodyOffsetX, bodyOffsetY, attackOffsetX, attackOffsetY;
    int[] frameWidth, frameHeight, bodyWidth, bodyHeight, attackWidth, attackHeight, attackBoxCount,
        attackBoxWidths, attackBoxHeights;
    boolean[] hasAttack, comboFlags;
    int[][] attackBoxIds;
    byte[][] attackBoxX, attackBoxY;
    byte action, direction;
    /** Written with action by GameScreen's quit path; nothing reads it. */
    byte dialogLines;
    int animFrame, animFrameCount, stateTimer, inputDirection, speed, baseSpeed;
    int hp, maxHp, rage, maxRage, score, coins, accumulatedDamage;
    int attackTimer, detourSteps, lastHitWeapon, hitDirection, killerAction, launchMode, hitCount;
    /** Damage class of the current attack: 3 to 5 for actions 3 to 5, 3 + specialType in 13. */
    int attackLevel;
    /** Set to 9999 by GameScreen's quit path; nothing reads it. */
    int recordTags;
    boolean weaponMarked, boosted, pushDown, pushUp, pushRight, pushLeft, showHeal;
    int healAmount, healTimer, specialType;
    /** 1 while the player sweeps (action 5): the sweep knocks its targets back. */
    int skillMode;
    /** Ticks left in the current busy action; direction double-taps are ignored until 0. */
    int busyTicks;
    private byte[] sequence;

    /**
     * Reads row kind of the tables: kindCategory category, kindRank rank, kindAiType aiType; kindBoxX..
     * kindBoxHeight the collision box, kindMaxHp maxHp; kindSpeed..kindFixedDamage baseSpeed, power,
     * sightRange, attackChance, attackDelay, reach, courage, attackFlag (also interactive), flags
     * (1 talkFlag, 2 passThrough, 4 front layer), moveState, rage (maxRage), fixedDamage;
     * kindImageNames the sheet, kindAnimNames the .crd (both in co.pak), kindScripts the script. Kind 0
     * takes the player's sheet and frames loaded by GameScreen.
     */
    Actor(int kind, int id, boolean respawns, int camp) {
        this.kind = kind;
        this.id = id;
        this.respawns = respawns;
        this.camp = camp;
        category = GameScreen.kindCategory[kind];
        rank = GameScreen.kindRank[kind];
        aiType = GameScreen.kindAiType[kind];
        boxX = GameScreen.kindBoxX[kind];
        boxY = GameScreen.kindBoxY[kind];
        boxWidth = GameScreen.kindBoxWidth[kind];
        boxHeight = GameScreen.kindBoxHeight[kind];
        hp = maxHp = GameScreen.kindMaxHp[kind];
        speed = baseSpeed = GameScreen.kindSpeed[kind];
        power = GameScreen.kindPower[kind];
        sightRange = GameScreen.kindSightRange[kind];
        attackChance = GameScreen.kindAttackChance[kind];
        attackDelay = GameScreen.kindAttackDelay[kind];
        reach = GameScreen.kindReach[kind];
        courage = GameScreen.kindCourage[kind];
        attackFlag = interactive = GameScreen.kindAttackFlag[kind];
        int flags = GameScreen.kindFlags[kind];
        talkFlag = flags & 1;
        passThrough = flags >> 1 & 1;
        layer = flags >> 2 & 1;
        moveState = GameScreen.kindMoveState[kind];
        rage = maxRage = GameScreen.kindMaxRage[kind];
        fixedDamage = GameScreen.kindFixedDamage[kind];
        script = GameScreen.kindScripts[kind].trim();
        direction = 1;
        if (kind == 0) {
            image = GameScreen.playerImage;
            anim = GameScreen.playerFrameSet;
        } else {
            image = GameScreen.loadImageCached(GameScreen.commonPack, GameScreen.kindImageNames[kind].trim());
            anim = GameScreen.loadAnimCached(GameScreen.commonPack, GameScreen.kindAnimNames[kind].trim());
        }
        setAnim(anim);
    }

    /** Binds the animation's frame arrays and shows the current action's frame from it. */
    void setAnim(Animation a) {
        anim = a == null ? EMPTY : a;
        frameOffsetX = anim.frameOffsetX;
        frameOffsetY = anim.frameOffsetY;
        frameWidth = anim.frameWidth;
        frameHeight = anim.frameHeight;
        bodyOffsetX = anim.bodyOffsetX;
        bodyOffsetY = anim.bodyOffsetY;
        bodyWidth = anim.bodyWidth;
        bodyHeight = anim.bodyHeight;
        hasAttack = anim.hasAttack;
        comboFlags = anim.comboFlags;
        attackOffsetX = anim.attackOffsetX;
        attackOffsetY = anim.attackOffsetY;
        attackWidth = anim.attackWidth;
        attackHeight = anim.attackHeight;
        attackBoxCount = anim.attackBoxCount;
        attackBoxIds = anim.attackBoxIds;
        attackBoxX = anim.attackBoxX;
        attackBoxY = anim.attackBoxY;
        attackBoxWidths = anim.attackBoxWidths;
        attackBoxHeights = anim.attackBoxHeights;
        showFrame();
    }

    /**
     * Starts action a unless it is already running or the current action is busy; free actions
     * can always be replaced. Use stop() first to force a change.
     */
    void setAction(int a) {
        if (a != action && action <= 2) {
            start(a);
        }
        track();
    }

    /** Ends the current action at once: idle from its first frame. A dead NPC stays dead. */
    void stop() {
        if (action != 12 || camp == 1) {
            start(1);
        }
    }

    private void start(int a) {
        if (a > 2 || action > 2) {
            animFrame = 0;
        }
        action = (byte) a;
        stateTimer = 0;
        scriptedMove = a > 2 ? 1 : 0;
        attackLevel = a >= 3 && a <= 5 ? a : a == 13 ? 3 + specialType : 0;
        skillMode = a == 5 && kind == 0 ? 1 : 0;
        pushDown = pushUp = pushLeft = pushRight = false;
        if (a <= 2) {
            speed = a == 2 ? baseSpeed << 1 : baseSpeed;
        } else if (a == 10) {
            speed = baseSpeed << 1;
        }
        showFrame();
        busyTicks = a > 2 ? animFrameCount : 0;
        if (a == 13 && specialType == 3 && this == GameScreen.player) {
            game().startSuperSpecial();
        }
    }

    private void showFrame() {
        sequence = anim.sequences[action][direction - 1];
        animFrameCount = sequence.length;
        animFrame %= animFrameCount;
        frame = comboIndex = sequence[animFrame];
    }

    private void track() {
        screenX = posX + GameScreen.cameraX;
        screenY = posY + GameScreen.cameraY;
    }

    private static GameScreen game() {
        return (GameScreen) Display.getDisplay(AppController.instance).getCurrent();
    }

    /**
     * One frame: timers, the next step of the sequence, the end of one-shot actions, the slide of
     * actions 10 and 12 (the player's through the push flags), and the removal of a dead NPC once
     * it has blinked for eight frames after its last step.
     */
    void update() {
        stateTimer++;
        attackTimer++;
        if (busyTicks > 0) {
            busyTicks--;
        }
        if (showHeal && ++healTimer > 15) {
            showHeal = false;
        }
        pushDown = pushUp = pushLeft = pushRight = false;
        if (animFrame < animFrameCount - 1) {
            animFrame++;
        } else if (action <= 2) {
            animFrame = 0;
        } else if (action != 12) {
            if (action == 13) {
                specialType = 0;
            }
            start(1);
        } else if (id != 0 && stateTimer > animFrameCount + 8) {
            game().removeNpc(id);
            return;
        }
        frame = comboIndex = sequence[animFrame];
        boolean sliding = action == 10 || action == 12 && animFrame < animFrameCount - 1;
        if (action > 2 && !sliding) {
            speed = 0;
        } else if (sliding && camp == 1) {
            pushDown = direction == 1;
            pushLeft = direction == 2;
            pushUp = direction == 3;
            pushRight = direction == 4;
        }
        track();
    }

    /** Draws the current frame at the actor's position plus (ox, oy); changes nothing. */
    void draw(Graphics g, int ox, int oy) {
        if (action == 12 && stateTimer >= animFrameCount && id != 0 && (stateTimer & 1) != 0) {
            return;
        }
        int x = posX + ox;
        int y = posY + oy;
        int top = y + frameOffsetY[frame];
        if (image != null) {
            drawLayer(g, image, anim, x, y);
        } else {
            g.setColor(0xff00ff);
            g.fillRect(x + frameOffsetX[frame], top, frameWidth[frame], frameHeight[frame]);
        }
        if (kind == 0 && GameScreen.characterSprite != null && GameScreen.characterFrames != null) {
            drawLayer(g, GameScreen.characterSprite, GameScreen.characterFrames, x, y);
        }
        if (action == 9) {
            icon(g, lastHitWeapon == 1 ? GameScreen.iceImage : lastHitWeapon == 3 ? GameScreen.electricImage
                    : GameScreen.faintImage, x, top, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (action == 8 && category < 100) {
            icon(g, GameScreen.bloodImage, x, top + (frameHeight[frame] >> 1), Graphics.VCENTER | Graphics.HCENTER);
        } else if (action == 2) {
            icon(g, GameScreen.dustImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (weaponMarked) {
            icon(g, GameScreen.fireImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (showHeal) {
            g.setColor(0x40ff40);
            g.drawString("+" + healAmount, x, top - healTimer, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private void drawLayer(Graphics g, Image img, Animation a, int x, int y) {
        GameScreen.drawRegion(g, img, a.srcX[frame], a.srcY[frame], a.frameWidth[frame], a.frameHeight[frame], 0,
                x + a.frameOffsetX[frame], y + a.frameOffsetY[frame]);
    }

    private static void icon(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    void setDirection(int d) {
        direction = (byte) d;
        showFrame();
    }

    /** Turns to d, as input and random turns ask. */
    void faceDirection(int d) {
        setDirection(d);
    }

    /**
     * The AI passes getAttackDirection(unit, target), which points from the target to the unit, so
     * the actor turns the opposite way, to face its target.
     */
    void faceTarget(int d) {
        setDirection((d + 1) % 4 + 1);
    }

    /** Back to the map origin, idle, with timers, pushes, marks and the heal display cleared. */
    void resetState() {
        posX = posY = 0;
        attackTimer = accumulatedDamage = 0;
        weaponMarked = showHeal = false;
        stop();
        track();
    }

    /** One speed step in world space; the camera has already scrolled by the same amount. */
    void move(int dir) {
        switch (dir) {
            case 1 -> posY += speed;
            case 2 -> posX -= speed;
            case 3 -> posY -= speed;
            case 4 -> posX += speed;
        }
        track();
    }

    /** One speed step, then pulled back so the collision box stays inside the screen rectangle. */
    void moveWithin(int dir, int left, int top, int right, int bottom) {
        move(dir);
        posX += Math.max(left - screenX - boxX, 0) - Math.max(screenX + boxX + boxWidth - right, 0);
        posY += Math.max(top - screenY - boxY, 0) - Math.max(screenY + boxY + boxHeight - bottom, 0);
        track();
    }
}
