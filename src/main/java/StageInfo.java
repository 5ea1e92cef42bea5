/**
 * A script variable: script command '7' appends one to GameScreen.variables, and lookups match
 * the name case-insensitively.
 */
public class StageInfo {
    String name;
    int value;

    public StageInfo() {
    }
}
