package unnamed;

/**
 * The player's action: arrow keys walk, fire talks to the creature in front, and each new tile may
 * run a trigger or start a fight.
 */
public final class ManualAction extends Actor {

    public ManualAction(ScriptRunner runner) {
        super(runner);
    }
}
