/**
 * Stand-in for the SMS billing and portal SDK, which cannot be had: every purchase is declined at
 * once, the game is not hosted by a portal, and no portal branding is shown.
 */
public class GameConfig {
    static String smsPrice = "0";
    static String cheatTarget = "";
    static String unlockCode = "";
    static boolean hostedMode = false;
    static String launchTarget = "";
    static boolean fiveRows = false;
    static boolean showLogo = false;
    static boolean useAltLogo = false;
    static String aboutText = "一款以三国为背景的横版动作游戏。方向键移动，确定键攻击，右软键打开菜单。";
    /**
     * The purchase answer; nothing in the game writes it, only tests set it to true.
     */
    static boolean paid;

    static void init() {
    }

    static boolean confirmPurchase() {
        return paid;
    }
}
