import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Actor {
    static boolean[] hittableActions = new boolean[14];
    static boolean[] hittableStates = hittableActions;
    static boolean[] movableStates = new boolean[14];
    static boolean[] turnableActions = new boolean[14];
    static int moraleLimit = 30;
    int kind, id, camp, role, category, rank, aiType, sightRange, reach, attackFlag, attackDelay,
        attackChance, courage, power, fixedDamage, interactive, talkFlag, passThrough, moveState,
        layer, scriptedMove;
    boolean respawns;
    String script = "/";
    Image image;
    Animation anim;
    int posX, posY, screenX, screenY, boxX, boxY, boxWidth, boxHeight, frame, comboIndex;
    byte[] frameOffsetX = new byte[1], frameOffsetY = new byte[1], bodyOffsetX = new byte[1],
        bodyOffsetY = new byte[1], attackOffsetX = new byte[1], attackOffsetY = new byte[1];
    int[] frameWidth = new int[1], frameHeight = new int[1], bodyWidth = new int[1], bodyHeight = new int[1],
        attackWidth = new int[1], attackHeight = new int[1], attackBoxCount = new int[1],
        attackBoxWidths = new int[1], attackBoxHeights = new int[1];
    boolean[] hasAttack = new boolean[1], comboFlags = new boolean[1];
    int[][] attackBoxIds = new int[1][0];
    byte[][] attackBoxX = new byte[1][0], attackBoxY = new byte[1][0];
    byte action, direction, dialogLines;
    int animFrame, animFrameCount, stateTimer, inputDirection, speed, baseSpeed;
    int hp, maxHp, rage, maxRage, score, coins, accumulatedDamage;
    int attackTimer, detourSteps, lastHitWeapon, hitDirection, killerState, launchMode, hitCount, level, recordTags;
    boolean weaponMarked, boosted, pushDown, pushUp, pushRight, pushLeft, showHeal;
    int healAmount, healTimer, specialType, skillMode, busyTicks;

    Actor(int kind, int id, boolean respawns, int camp) {
        this.kind = kind;
        this.id = id;
        this.respawns = respawns;
        this.camp = camp;
        action = 1;
        direction = 1;
    }

    void setAction(int a) {
        action = (byte) a;
    }

    void stop() {
        action = 1;
    }

    void update() {
    }

    void draw(Graphics g, int ox, int oy) {
    }

    void setDirection(int d) {
        direction = (byte) d;
    }

    void faceTarget(int d) {
        direction = (byte) d;
    }

    void resetState() {
    }

    void reset() {
        resetState();
    }

    void move(int dir) {
    }

    void moveWithin(int dir, int left, int top, int right, int bottom) {
    }

    void setAnim(Animation a) {
        anim = a;
    }
}
