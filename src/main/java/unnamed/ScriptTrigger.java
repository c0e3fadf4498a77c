package unnamed;

/**
 * A script that runs when the player steps on one of its tiles; positions are short[2]{x, y}.
 */
final class ScriptTrigger {
    public Object[] positions;
    public Object[] commands;

    /**
     * Both arrays are kept by reference, so later changes by the caller show here.
     */
    public ScriptTrigger(Object[] positions, Object[] commands) {
        this.positions = positions;
        this.commands = commands;
    }
}
