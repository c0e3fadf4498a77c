/*
 * Runs the game's top-level loop around a queue of script commands, where each command is a String
 * array whose first element names the operation. enter builds the five screens and queues the
 * first command, enqueueCommands adds commands at the back or the front, and update runs
 * executeCommands once per frame, unless loadDepth is above zero or pauseFrames is still counting
 * down. executeCommands maps each command name to an opcode through its hash and runs commands
 * until one needs to wait for a later frame. The counters loadDepth and waitCount are shared
 * between dialogs, scene loads, camera scrolls and slide animations, and each one that is raised
 * must be lowered again for scripts to continue. The rest of the class switches screen states,
 * saves and loads the game in a record store, rolls random encounters, and draws the active state
 * with animations, effects and the message box on top.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the root screen: it owns the list of child screens and forwards update, render and key
 * events to whichever one is active, while running scripts and the message box itself.
 */
public final class ScriptRunner extends BaseScreen {
    /**
     * Frame counter for the loading animation in drawLoading. It wraps from 127 back to 0.
     */
    private int loadingTick = 0;
    /**
     * Value read from a "mem[N]" expression by opcode 77. It is saved and loaded with the game and
     * starts at 99.
     */
    private int memValue = 99;
    /**
     * Set by launch just before the worker thread starts.
     */
    public static boolean threadRunning = false;
    /**
     * True while setState is switching screens, so update, render and the key handlers skip the
     * active state during that time.
     */
    private boolean transitioning = false;
    /**
     * Lets the first "scene" command through enqueueCommands without a transition effect. Every
     * later scene gets one.
     */
    private boolean firstScene = true;
    /**
     * Holds 40 entries, which form 20 pairs of a zone box and an encounter table. They are set by
     * opcode 73, cleared by loadScene and read by checkEncounter.
     */
    private Object[] zones;
    /**
     * Recomputed at the start of every update as loadDepth > 0. showDialog also sets it to true.
     */
    private boolean dialogActive;
    /**
     * Set by opcode 48. While it is true, each executeCommands call only checks whether a
     * non-blocking message box has become idle.
     */
    private boolean waitingDialog = false;
    /**
     * Set by opcode 63 together with waitCreatureId. executeCommands then does nothing else until
     * that creature reports finished.
     */
    private boolean waitingCreature = false;
    private int waitCreatureId = 0;
    /**
     * Nesting counter of blocking work: blocking dialogs, scene loads and camera scrolls raise it.
     * While it is above zero, update sets dialogActive and runs no script commands.
     */
    public int loadDepth;
    /**
     * Number of frames to hold the queue. update counts it down, and commands run again on the
     * frame where it reaches 0.
     */
    public int pauseFrames;
    /**
     * Count of things still pending, such as dialogs, creature waits and slides. While it is above
     * zero, update keeps the map scene inactive.
     */
    public int waitCount;
    /**
     * Remembers whether update has already told the map scene to stop, so setActive is called only
     * when waitCount crosses zero.
     */
    private boolean frozen;
    /**
     * Active party of Unit objects. loadScene names the player creature after element 0, so the
     * party must not be empty when a scene loads.
     */
    public Vector party = new Vector();
    /**
     * Units kept outside the active party. Opcode 23 moves them back, and they are saved after the
     * party.
     */
    private Vector reserve = new Vector();
    /**
     * Sprite sheet name of the player, as "sprite_" plus the id from opcode 28. It is saved and
     * reused by every loadScene.
     */
    private String playerSheet;
    private byte playerSpeed = 2;
    /**
     * Clamped to the range 0 to 99999 at the start of every update, so a script may push it out of
     * range for at most one frame.
     */
    public int gold;
    /**
     * Escape flag taken from args[1] of the battle command in loadMap.
     */
    public int canEscape;
    /**
     * Shared result register that scripts can test. Save and load put 1 or 0 here, the SMS opcode
     * puts 0, 1 or 3, and a closed choice dialog puts the selected option index.
     */
    public int checkResult;
    /**
     * Defeat flag taken from args[2] of the battle command in loadMap.
     */
    public int defeatResets;
    /**
     * Set by triggerEvent so that only one creature event starts. update clears it right before it
     * runs commands.
     */
    public boolean eventBusy;
    /**
     * Script storage: opcode 5 stores parsed command lists and opcode 15 stores ObjectQueue move
     * lists. Opcode 4 with a negative slot, opcode 16 and createCreature read them back by index.
     */
    public Object[] dataSlots = new Object[32];
    /**
     * Main FIFO of pending commands, each a String array.
     */
    private ObjectQueue commandQueue = new ObjectQueue(5);
    private ObjectQueue waitQueue = new ObjectQueue(5);
    /**
     * Ids of portrait images loaded by opcode 24 under "say_head" keys, so that opcode 58 can
     * release one or all of them.
     */
    private IntList portraitIds = new IntList(50);
    /**
     * Script counter array with 100 entries at first. Opcode 79 and loadGame can replace it with a
     * different length, and saveGame writes its length first.
     */
    public int[] counters = new int[100];
    /**
     * Set to true whenever a command is dispatched. update uses it to hide the dialog background
     * once the queue is empty and the box is idle.
     */
    private boolean choiceArmed;
    /**
     * Reused one-element array that lets enqueueCommands treat a single String[] command like a
     * list of commands.
     */
    private Object[] cmdWrapper = new Object[1];
    int requestedState = -1;
    /**
     * Index into states of the active screen, or -1 before the first setState.
     */
    public int stateIndex = -1;
    public MessageBox messageBox;
    private Image dialogImage;
    public EffectLayer effectLayer;
    private GameContext animator;
    private ConditionEvaluator conditionEvaluator;
    /**
     * Child screens in the order that enter adds them, so the index passed to setState selects the
     * screen.
     */
    private Vector states;
    private BaseScreen activeState = null;
    /**
     * Random screen offset recomputed every frame while shaking. render applies it except in
     * states 1 and 3.
     */
    private int shakeX = 0;
    private int shakeY = 0;
    private boolean shaking = false;
    /**
     * Turned on or off by opcode 70. When it is false, checkEncounter does nothing, including the
     * delay countdown.
     */
    private boolean encountersEnabled = true;
    /**
     * Loaded in enter. A failed load is ignored, and the field then keeps whatever it held before.
     */
    public static Image titleImage;
    public static Image footerImage;
    // maps the hash code of a command name to its opcode
    private static final int[][] opcodeTable = {{113643, 0}, {-1361218025, 1}, {3237038, 2}, {97429520, 3}, {-1059891784, 4},
            {-1363789801, 5}, {3194945, 6}, {1004631328, 7}, {-5706639, 10}, {3242771, 11}, {104079552, 12},
            {2121976803, 13}, {107868, 14}, {1057679383, 15}, {-1922130905, 16}, {1914661512, 17}, {-747849531, 18},
            {1067838696, 19}, {1955342377, 20}, {951543133, 21}, {1352940914, 22}, {-797241726, 23}, {1985579330, 24},
            {-1800520736, 25}, {1865269317, 26}, {861990307, 27}, {-2002044652, 28}, {109757585, 29}, {3237136, 30},
            {109757182, 31}, {109254796, 32}, {-1306084975, 33}, {3522941, 34}, {3327206, 35}, {108404047, 36},
            {3529462, 37}, {103655853, 38}, {96757808, 39}, {-1859183013, 40}, {1648456269, 41}, {1986030133, 42},
            {-909705013, 43}, {585718215, 44}, {1419108417, 45}, {111187026, 46}, {112201342, 47}, {-679366008, 48},
            {-679560777, 49}, {-679560776, 50}, {-1378228891, 51}, {-1313396661, 52}, {97755795, 53}, {1428457786, 54},
            {1344365487, 55}, {1979927289, 56}, {95467907, 57}, {-840570887, 58}, {3322014, 59}, {336650525, 60},
            {2067300262, 61}, {-603792937, 62}, {-323968908, 63}, {-934610812, 64}, {-899749135, 65}, {-1411191482, 66},
            {109356383, 67}, {116519, 68}, {1972590532, 69}, {-120288704, 70}, {550689101, 71}, {3344108, 72},
            {1236617178, 73}, {1910066442, 74}, {1985702912, 75}, {1985623669, 76}, {1431111278, 77}, {949392214, 79}};

    public final void leave() {
    }

    /**
     * Builds all screens and helpers, gives each screen the shared canvas, and registers them in
     * the fixed order title, menu, shop, battle, map. It then clears the queues and queues a
     * single "init" command, which the first update runs. setRedraw(true) at the start and
     * setRedraw(false) at the end frame the whole setup.
     */
    public final void enter() {
        try {
            // A collection is requested before the large allocations below.
            System.gc();
            Thread.yield();
            canvas.setRedraw(true);
            conditionEvaluator = new ConditionEvaluator(canvas);
            effectLayer = new EffectLayer(canvas);
            animator = new GameContext(canvas);
            messageBox = new MessageBox(this);
            states = new Vector();
            zones = new Object[40];
            canvas.menuScreen = new MenuScreen();
            canvas.battleScreen = new GameScreen();
            canvas.shopScreen = new ShopScreen();
            canvas.mapScene = new MapScene();
            canvas.titleScreen = new TitleScreen();
            canvas.menuScreen.canvas = canvas;
            canvas.battleScreen.canvas = canvas;
            canvas.shopScreen.canvas = canvas;
            canvas.mapScene.canvas = canvas;
            canvas.titleScreen.canvas = canvas;
            // The order of these five additions fixes the state numbers that setState and the
            // scripts use: 0 title, 1 menu, 2 shop, 3 battle, 4 map.
            states.addElement(canvas.titleScreen);
            states.addElement(canvas.menuScreen);
            states.addElement(canvas.shopScreen);
            states.addElement(canvas.battleScreen);
            states.addElement(canvas.mapScene);
            activeState = null;
            // Clearing both queues first means only the "init" command is pending after enter,
            // even when enter runs again.
            commandQueue.clear();
            waitQueue.clear();
            commandQueue.add(new String[]{"init"});
            GameConfig.init(false, canvas, -1);
            // The stored volume setting is multiplied by 10 before it is passed to the audio
            // player, so a setting of 7 gives 70.
            canvas.audio.setVolume(GameConfig.volume * 10);
            try {
                titleImage = Image.createImage("/tok.png");
                footerImage = Image.createImage("/tce.png");
            } catch (Exception e) {
            }
            canvas.setRedraw(false);
        } catch (Exception e) {
            // Any failure during setup is logged and swallowed. Screens created before the failure
            // stay assigned.
            GameCanvas.logError(e);
        }
    }

    public final void shutdown() {
        // Audio is stopped before the midlet shuts down.
        canvas.audio.stop();
        Midlet.shutdown();
    }

    /**
     * Sets the static flag first and then starts the worker thread.
     */
    public static void launch() {
        threadRunning = true;
        new WorkerThread().start();
    }

    /**
     * Returns false and changes nothing for a null or empty array. Otherwise it queues each
     * command. A "scene" command is preceded by effect 0 or 6 (except the very first scene), and a
     * "fight" command is preceded by effect 2. With prepend, the existing queue is drained into
     * pending and appended again afterwards, so the new commands run first. For example, with
     * queue [A, B] and prepend of ["fight", ...], the result is [effect 2, fight, A, B].
     */
    public final boolean enqueueCommands(Object[] commands, boolean prepend) {
        if (commands != null && commands.length >= 1) {
            // A lone command arrives as a String[], while a list arrives as an Object[] of
            // String[]. Wrapping the lone command in cmdWrapper lets the loop below handle both
            // forms.
            if (commands instanceof String[]) {
                cmdWrapper[0] = commands;
                commands = cmdWrapper;
            }
            Object[] pending = null;
            // Draining is needed only when prepending onto a non-empty queue. Without prepend, the
            // new commands simply go to the back.
            if (prepend && commandQueue.items.count > 0) {
                pending = new Object[commandQueue.items.count];
                for (int i = 0; i < pending.length; i++) {
                    // Removing from the front keeps the old commands in their original order
                    // inside pending.
                    pending[i] = commandQueue.remove();
                }
            }
            for (int i = 0; i < commands.length; i++) {
                String[] args;
                if ((args = (String[]) commands[i])[0].equals("scene")) {
                    // The first scene loaded after startup gets no transition. Later scenes get
                    // effect 6 when GameConfig.altSceneEffect is set, and effect 0 otherwise.
                    if (firstScene) {
                        firstScene = false;
                    } else if (GameConfig.altSceneEffect) {
                        commandQueue.add(new String[]{"effect", "6"});
                    } else {
                        commandQueue.add(new String[]{"effect", "0"});
                    }
                } else if (args[0].equals("fight")) {
                    commandQueue.add(new String[]{"effect", "2"});
                }
                commandQueue.add(args);
            }
            // The drained commands go back behind the new ones, which completes the prepend.
            if (pending != null) {
                for (int i = 0; i < pending.length; i++) {
                    commandQueue.items.add(pending[i]);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Handles the "if" and "end" markers. It returns true when it has consumed the command, which
     * happens for a failing "if" (together with everything up to its matching "end") and for a
     * bare "end". A passing "if" returns false, so the caller treats it like any other command and
     * the commands that follow run normally. With nested, the "if" is still at the head of the
     * queue, so counting starts at 0 and the first command removed (that same "if") raises it to
     * 1.
     */
    private boolean handleCondition(String[] args, boolean nested) {
        if (args[0].equals("if")) {
            // Depth counts open blocks while commands are skipped. For example, with the queue
            // [say, if, say, end, end, x] after a failing outer "if" at depth 1: the inner "if"
            // raises depth to 2, the first "end" lowers it to 1, and the second "end" lowers it to
            // 0 and stops the loop, so x runs next.
            int depth = 1;
            if (nested) {
                depth = 0;
            }
            if (!conditionEvaluator.evaluate(args[1])) {
                // skip commands up to the matching "end"
                String[] next;
                // Skipped commands are removed from commandQueue itself, not from args. The loop
                // also stops when remove yields null, so an "if" with no matching "end" empties
                // the queue.
                while ((next = (String[]) commandQueue.remove()) != null) {
                    if (next[0].equals("if")) {
                        depth++;
                    }
                    if (next[0].equals("end")) {
                        depth--;
                    }
                    if (depth == 0) {
                        break;
                    }
                }
                return true;
            }
        }
        if (args[0].equals("end")) {
            return true;
        }
        return false;
    }

    /**
     * Runs queued commands for one frame. A pending creature wait or dialog wait takes the whole
     * call. Otherwise commands are removed and dispatched one after another until the queue
     * empties or a command leaves the switch through a plain break, which marks it as needing
     * later frames. Any exception ends the call silently, and the command that threw has already
     * been removed.
     */
    public final void executeCommands() {
        try {
            if (waitingCreature) {
                Creature creature = this.canvas.mapScene.findCreature(waitCreatureId);
                // When the awaited creature finishes, the wait ends, but the next commands run
                // only on a later call.
                if (creature.finished) {
                    waitCount--;
                    waitingCreature = false;
                }
                return;
            }
            if (waitingDialog) {
                // Opcode 48 waits here only while a non-blocking box is still busy. Once it is
                // idle, one call clears the flag, and the queue resumes on the following call.
                if (messageBox.nonBlocking && !messageBox.isIdle()) {
                    return;
                }
                waitingDialog = false;
                return;
            }
            while (true) {
                // An empty queue also hides the dialog background, so a finished conversation
                // leaves no empty frame behind.
                if (commandQueue.items.count < 1) {
                    messageBox.showBackground = false;
                    return;
                }
                String[] cmd = (String[]) commandQueue.remove();
                if (!handleCondition(cmd, false)) {
                    String[] next;
                    // The dialog background stays up only when the next command is another "say"
                    // or "info", so a run of messages shares one background without flicker.
                    if (messageBox.showBackground && (next = (String[]) commandQueue.peek()) != null
                            && (!next[0].equals("say") && !next[0].equals("info"))) {
                        messageBox.showBackground = false;
                    }
                    choiceArmed = true;
                    int op = -1;
                    // Lookup compares String.hashCode with the first column of opcodeTable and
                    // takes the first match. Two names with the same hash therefore map to the
                    // same opcode.
                    int hashCode = cmd[0].hashCode();
                    for (int k = 0; k < opcodeTable.length; k++) {
                        if (hashCode == opcodeTable[k][0]) {
                            op = opcodeTable[k][1];
                            break;
                        }
                    }
                    // A name not found in the table leaves op at -1. The command is dropped, and
                    // the loop goes on to the next one.
                    if (op != -1) {
                        ScriptRunner runner = this;
                        Unit unit = null;
                        int handled;
                        // Cases that end with "break op" set handled to 1, and the loop goes
                        // straight to the next command in the same frame. Cases that end with a
                        // plain "break" fall through to handled = 0, and the method returns,
                        // leaving the rest of the queue for a later frame, usually until a dialog,
                        // effect or scene change is done.
                        op: {
                            switch (op) {
                                case 0:
                                    // Opens a standard message for speaker cmd[1] with text cmd[2]
                                    // and the default duration, with no options and no popup.
                                    runner.showMessage(GameConfig.parseInt(cmd[1]), cmd[2], null, false);
                                    break;
                                case 1: {
                                    String text;
                                    // When a fifth element is present, the text in cmd[2] is
                                    // replaced by the application property "GameInfo-Text"
                                    // followed by that number, if the property exists. cmd[3]
                                    // holds the '|'-separated options that the box counts and the
                                    // player picks from.
                                    if (cmd.length >= 5 && (text = Midlet.getProperty(new StringBuffer().append("GameInfo-Text")
                                            .append(GameConfig.parseInt(cmd[4])).toString())) != null) {
                                        cmd[2] = text;
                                    }
                                    runner.showMessage(GameConfig.parseInt(cmd[1]), cmd[2], cmd[3], false);
                                    break;
                                }
                                case 2:
                                    // Popup forms depend on the length: ["x", text] uses speaker
                                    // -1 and the default duration. ["x", text, d] uses speaker -2,
                                    // which has no panel, for d frames. ["x", text, d, s] uses
                                    // speaker -1 when s is 1 and -2 otherwise. Longer commands
                                    // show nothing.
                                    if (cmd.length <= 2) {
                                        runner.showMessage(-1, cmd[1], null, true);
                                        break;
                                    }
                                    if (cmd.length <= 3) {
                                        runner.showDialog(-2, cmd[1], null, true, GameConfig.parseInt(cmd[2]));
                                        break;
                                    }
                                    if (cmd.length <= 4) {
                                        runner.showDialog(GameConfig.parseInt(cmd[3]) == 1 ? -1 : -2, cmd[1], null, true,
                                                GameConfig.parseInt(cmd[2]));
                                    }
                                    break;
                                case 3:
                                    // Sets up and enters the battle screen. loadMap's own setState
                                    // and the plain break make the queue wait for later frames.
                                    runner.loadMap(cmd);
                                    break;
                                case 4: {
                                    int slot;
                                    // A negative slot runs the command list stored in
                                    // dataSlots[-slot], so "-3" runs dataSlots[3]. A slot of zero
                                    // or more runs the script from ResourceManager, and slot 0
                                    // first empties both party and reserve. Both forms are
                                    // prepended, so the called script runs before the rest of the
                                    // caller's queue.
                                    if ((slot = GameConfig.parseInt(cmd[1])) < 0) {
                                        runner.enqueueCommands((Object[]) runner.dataSlots[Math.abs(slot)], true);
                                    } else {
                                        if (slot == 0) {
                                            runner.party.removeAllElements();
                                            runner.reserve.removeAllElements();
                                        }
                                        runner.enqueueCommands(ResourceManager.getScript(slot), true);
                                    }
                                    handled = 1;
                                    break op;
                                }
                                case 5:
                                    // Stores a command list parsed from cmd[2] with '/' and ',' as
                                    // separators. It does not run until opcode 4 calls it with the
                                    // negative slot number.
                                    runner.dataSlots[GameConfig.parseInt(cmd[1])] = GameConfig.parseScript(cmd[2], '/', ',');
                                    handled = 1;
                                    break op;
                                case 6:
                                    // Drops every pending command, including any "end" that a
                                    // block was waiting for.
                                    runner.commandQueue.clear();
                                    break;
                                case 7:
                                    // Sets the encounter step values and restarts the map's
                                    // encounter countdown so the new values apply at once.
                                    GameConfig.encounterSteps = GameConfig.parseInt(cmd[1]);
                                    GameConfig.encounterSpread = GameConfig.parseInt(cmd[2]);
                                    runner.canvas.mapScene.resetEncounterTimer();
                                    handled = 1;
                                    break op;
                                case 10: {
                                    GameConfig.playerSprite = null;
                                    FrameLayout sprite;
                                    // The assignment inside the call records cmd[1] as the player
                                    // sprite layout even when no layout of that name exists. The
                                    // live player frames change only when the lookup succeeds.
                                    if ((sprite = ResourceManager.getLayout(GameConfig.playerSprite = cmd[1])) != null) {
                                        runner.canvas.mapScene.findCreature(0).setFrames(sprite);
                                    }
                                    handled = 1;
                                    break op;
                                }
                                case 11:
                                    ResourceManager.addItem(GameConfig.parseInt(cmd[1]), GameConfig.parseInt(cmd[2]));
                                    handled = 1;
                                    break op;
                                case 12:
                                    runner.gold += GameConfig.parseInt(cmd[1]);
                                    handled = 1;
                                    break op;
                                case 13: {
                                    Creature creature = runner.canvas.mapScene.findCreature(GameConfig.parseInt(cmd[1]));
                                    // Marks the creature as backward and restarts the encounter
                                    // timer. The plain break ends the batch for this frame.
                                    creature.backward = true;
                                    runner.canvas.mapScene.resetEncounterTimer();
                                    break;
                                }
                                case 14: {
                                    // Writes one cell of a map layer: mode 0 is the tile layer, 1
                                    // the decor layer, and any other mode the block layer. The
                                    // index is row * mapWidth + col with no range check, so an
                                    // out-of-range cell throws and ends the batch.
                                    MapScene scene = runner.canvas.mapScene;
                                    int mode = GameConfig.parseInt(cmd[1]);
                                    int col = GameConfig.parseInt(cmd[2]);
                                    int row = GameConfig.parseInt(cmd[3]);
                                    int value = GameConfig.parseInt(cmd[4]);
                                    byte[] layer;
                                    switch (mode) {
                                        case 0:
                                            layer = scene.tileLayer;
                                            if (value > 0) {
                                                // Addition binds tighter than the shift, so the
                                                // pixel is (col + 1) * 16 plus the offset. For col 2
                                                // and offsetX -8 it is 48 - 8 = 40. A value of 0 or
                                                // less is stored but nothing is drawn.
                                                int px = scene.offsetX + (col + 1 << 4);
                                                int py = scene.offsetY + (row + 1 << 4);
                                                ResourceManager.getSheet(scene.tilesetName)
                                                        .drawFrame(scene.buffers[scene.bufferIndex], value, px, py);
                                            }
                                            break;
                                        case 1:
                                            layer = scene.decorLayer;
                                            break;
                                        default:
                                            layer = scene.blockLayer;
                                            break;
                                    }
                                    layer[row * scene.mapWidth + col] = (byte) value;
                                    // dirty tells the map scene to redraw with the changed layers.
                                    scene.dirty = true;
                                    handled = 1;
                                    break op;
                                }
                                case 15:
                                    // Wraps the parsed list in an ObjectQueue. Opcode 16 and
                                    // createCreature use these slots as creature move lists.
                                    runner.dataSlots[GameConfig.parseInt(cmd[1])] = new ObjectQueue(GameConfig.parseScript(cmd[2], '/', ','));
                                    handled = 1;
                                    break op;
                                case 16:
                                    // Hands the creature the ObjectQueue object held in the slot.
                                    // Storing a new queue in the slot later replaces the slot's
                                    // reference but not the creature's. The plain break ends the
                                    // batch.
                                    runner.canvas.mapScene.findCreature(GameConfig.parseInt(cmd[1]))
                                            .setScript((ObjectQueue) runner.dataSlots[GameConfig.parseInt(cmd[2])]);
                                    break;
                                case 17: {
                                    runner.canvas.mapScene.focus =
                                            runner.canvas.mapScene.findCreature(GameConfig.parseInt(cmd[1]));
                                    handled = 1;
                                    break op;
                                }
                                // Starts a camera scroll. ["x", col, row, speed] aims at a tile,
                                // and ["x", id, speed] aims at that creature's tile. A -1
                                // coordinate in the four-element form falls back to creature 0.
                                // The target is the tile's pixel position plus 8 in x and plus
                                // playerHeight/2 in y, so column 5 gives 88.
                                case 18: {
                                    int creatureId = 0;
                                    int sx;
                                    int sy;
                                    int speed;
                                    if (cmd.length == 4) {
                                        sx = GameConfig.parseInt(cmd[1]);
                                        sy = GameConfig.parseInt(cmd[2]);
                                        speed = GameConfig.parseInt(cmd[3]);
                                    } else {
                                        creatureId = GameConfig.parseInt(cmd[1]);
                                        sx = -1;
                                        sy = -1;
                                        speed = GameConfig.parseInt(cmd[2]);
                                    }
                                    if (sx == -1) {
                                        sx = runner.canvas.mapScene.findCreature(creatureId).tileX;
                                    }
                                    if (sy == -1) {
                                        sy = runner.canvas.mapScene.findCreature(creatureId).tileY;
                                    }
                                    MapScene scene = runner.canvas.mapScene;
                                    int targetY = (sy << 4) + GameConfig.playerHeight / 2;
                                    int targetX = (sx << 4) + 8;
                                    // A scroll that is already running is left alone. A new one
                                    // detaches the camera from its focus creature and raises
                                    // loadDepth, which holds the script until the scroll lowers it
                                    // again.
                                    if (!scene.scrolling) {
                                        scene.scrollX = targetX;
                                        scene.scrollY = targetY;
                                        scene.scrollSpeed = speed;
                                        scene.focus = null;
                                        scene.scrolling = true;
                                        scene.canvas.scriptRunner.loadDepth++;
                                    }
                                    break;
                                }
                                case 19:
                                    // createCreature returns false only when the new creature has a
                                    // move queue. In that case the batch stops here for this
                                    // frame.
                                    if (runner.createCreature(cmd)) {
                                        handled = 1;
                                        break op;
                                    }
                                    break;
                                case 20: {
                                    int id = GameConfig.parseInt(cmd[1]);
                                    MapScene scene = runner.canvas.mapScene;
                                    Creature creature;
                                    // A missing creature is ignored. Otherwise it is detached
                                    // before it is taken out of the creatures list.
                                    if ((creature = scene.findCreature(id)) != null) {
                                        creature.detach();
                                        scene.creatures.removeElementAt(scene.creatures.indexOf(creature));
                                    }
                                    handled = 1;
                                    break op;
                                }
                                case 21:
                                    // Replaces the creature's action with the one registered under
                                    // cmd[2].
                                    runner.canvas.mapScene.findCreature(GameConfig.parseInt(cmd[1]))
                                            .setAction(ResourceManager.getAction(cmd[2]));
                                    handled = 1;
                                    break op;
                                case 22: {
                                    // Teleports a creature to tile (cmd[2], cmd[3]) and faces it
                                    // by cmd[4]. The creature is detached before its pixel
                                    // position becomes tile * 16, and its action attaches it again
                                    // at the new spot. Column 3 gives pixelX 48.
                                    int id = GameConfig.parseInt(cmd[1]);
                                    int col = GameConfig.parseInt(cmd[2]);
                                    int row = GameConfig.parseInt(cmd[3]);
                                    byte style = (byte) GameConfig.parseInt(cmd[4]);
                                    Creature target = runner.canvas.mapScene.findCreature(id);
                                    target.detach();
                                    target.pixelX = col << 4;
                                    target.pixelY = row << 4;
                                    target.action.attach(target);
                                    target.direction = style;
                                    target.turn(style);
                                    handled = 1;
                                    break op;
                                }
                                case 23: {
                                    int found = 0;
                                    int id = GameConfig.parseInt(cmd[1]);
                                    // Moves a unit from the reserve back to the party.
                                    // If it is not found there, a fresh unit with that id is
                                    // created instead.
                                    for (int i = 0; i < runner.reserve.size(); i++) {
                                        if (((Unit) runner.reserve.elementAt(i)).id == id) {
                                            runner.party.addElement(runner.reserve.elementAt(i));
                                            runner.reserve.removeElementAt(i);
                                            found = 1;
                                            break;
                                        }
                                    }
                                    if (found == 0) {
                                        runner.party.addElement(new Unit(id, false));
                                    }
                                    handled = 1;
                                    break op;
                                }
                                case 24: {
                                    // Loads a speaker portrait from /system/4_N.png, where N is
                                    // cmd[2] when given and cmd[1] otherwise. It is always stored
                                    // under "say_head" plus cmd[1], which is the key showDialog
                                    // uses for that speaker. The id is recorded in portraitIds so
                                    // that opcode 58 can release it.
                                    String path;
                                    if (cmd.length > 2) {
                                        path = new StringBuffer().append("/system/4_").append(cmd[2]).append(".png").toString();
                                    } else {
                                        path = new StringBuffer().append("/system/4_").append(cmd[1]).append(".png").toString();
                                    }
                                    Image image = GameCanvas.loadImage(path);
                                    ResourceManager.putImage(image, new StringBuffer().append("say_head").append(cmd[1]).toString());
                                    runner.portraitIds.add(GameConfig.parseInt(cmd[1]));
                                    handled = 1;
                                    break op;
                                }
                                case 25: {
                                    int id = GameConfig.parseInt(cmd[1]);
                                    // Copies the matching party member into the reserve
                                    // without removing it from the party.
                                    for (int i = 0; i < runner.party.size(); i++) {
                                        if (((Unit) runner.party.elementAt(i)).id == id) {
                                            // The same Unit object then sits in both vectors, so a
                                            // change made through one is seen through the other.
                                            runner.reserve.addElement(runner.party.elementAt(i));
                                            break;
                                        }
                                    }
                                    handled = 1;
                                    break op;
                                }
                                case 26: {
                                    // Removes only the first party member with that id. An absent
                                    // id changes nothing.
                                    int id = GameConfig.parseInt(cmd[1]);
                                    for (int i = 0; i < runner.party.size(); i++) {
                                        if (((Unit) runner.party.elementAt(i)).id == id) {
                                            runner.party.removeElementAt(i);
                                            break;
                                        }
                                    }
                                    handled = 1;
                                    break op;
                                }
                                case 27: {
                                    // Removes only the first reserve unit with that id.
                                    int id = GameConfig.parseInt(cmd[1]);
                                    for (int i = 0; i < runner.reserve.size(); i++) {
                                        if (((Unit) runner.reserve.elementAt(i)).id == id) {
                                            runner.reserve.removeElementAt(i);
                                            break;
                                        }
                                    }
                                    handled = 1;
                                    break op;
                                }
                                case 28: {
                                    // The new sheet name is stored even when creature 0 does not
                                    // exist, and loadScene uses it for the next player. The sheet
                                    // is loaded only if the map has not already listed it in
                                    // loadedSheets.
                                    runner.playerSheet = new StringBuffer().append("sprite_").append(cmd[1]).toString();
                                    MapScene scene = runner.canvas.mapScene;
                                    String name = runner.playerSheet;
                                    Creature creature;
                                    if ((creature = scene.findCreature(0)) != null) {
                                        creature.sheetName = name;
                                        if (scene.loadedSheets.indexOf(name) == -1) {
                                            ResourceManager.loadSheet(name, creature.frameWidth, creature.frameHeight);
                                            scene.loadedSheets.addElement(name);
                                        }
                                    }
                                    handled = 1;
                                    break op;
                                }
                                case 29:
                                    // Arguments are hp and mp, where -1 means restore to the
                                    // maximum and other negative values leave the stat unchanged.
                                    runner.setHpMp(GameConfig.parseInt(cmd[1]), GameConfig.parseInt(cmd[2]));
                                    handled = 1;
                                    break op;
                                case 30: {
                                    // One-time startup: registers the frame layouts under their
                                    // own spec strings and the four action names that scenes and
                                    // commands look up, loads the shared sheets and the event
                                    // table, and opens the title state. The plain break ends the
                                    // batch, so the commands queued by the title screen run on
                                    // later frames. A failure is logged with a fixed prefix.
                                    ScriptRunner owner = runner;
                                    runner.canvas.setRedraw(true);
                                    try {
                                        ResourceManager.putLayout("1*1*1", new FrameLayout("1*1*1"));
                                        ResourceManager.putLayout("4*1*1", new FrameLayout("4*1*1"));
                                        ResourceManager.putLayout("4*2*2", new FrameLayout("4*2*2"));
                                        ResourceManager.putLayout("4*2*3", new FrameLayout("4*2*3"));
                                        ResourceManager.putLayout("4*2*4", new FrameLayout("4*2*4"));
                                        ResourceManager.putLayout("0*0*0", new FrameLayout("0*0*0"));
                                        ResourceManager.putLayout("0*0*1", new FrameLayout("0*0*1"));
                                        // Actions are registered under "still", "manual", "auto"
                                        // and "serial". loadScene gives the player "manual", and
                                        // opcode 53 falls back to "still".
                                        ResourceManager.putAction("still", new Actor(owner));
                                        ResourceManager.putAction("manual", new ManualAction(owner));
                                        ResourceManager.putAction("auto", new SteerAction(owner));
                                        ResourceManager.putAction("serial", new SerialAction(owner));
                                        // The loading and extra animations load only when their
                                        // frame counts are positive. drawLoading checks
                                        // loadingFrames again before it draws.
                                        if (GameConfig.loadingFrames > 0) {
                                            ResourceManager.loadFrames("system_18", GameConfig.loadingFrames);
                                            GameConfig.loadingAnim = ResourceManager.getSheet("system_18");
                                        }
                                        if (GameConfig.extraFrames > 0) {
                                            ResourceManager.loadFrames("system_19", GameConfig.extraFrames);
                                            GameConfig.extraAnim = ResourceManager.getSheet("system_19");
                                        }
                                        // The event stream is opened, read and dropped before the
                                        // collection, so its buffer can be reclaimed before the
                                        // sheets load.
                                        GameConfig.openStream("/event.bin");
                                        ResourceManager.readEvents(GameConfig.stream);
                                        GameConfig.stream = null;
                                        System.gc();
                                        ResourceManager.loadSheet("system_10", 12, 12);
                                        ResourceManager.loadSheet("system_11", 7, 11);
                                        ResourceManager.loadFrames("system_12", 4);
                                        ResourceManager.load("system_14");
                                        ResourceManager.load("system_15");
                                        ResourceManager.loadFrames("system_16", 3);
                                        ResourceManager.load("system_1");
                                        ResourceManager.load("system_8");
                                        ResourceManager.load("system_9");
                                        ResourceManager.loadFrames("system_5", 11);
                                        // The digit sheet, frame sheet and dialog height are
                                        // cached in GameConfig for the other screens.
                                        GameConfig.digitSheet = ResourceManager.getSheet("system_10");
                                        if (GameConfig.smsEnabled) {
                                            ResourceManager.load("system_27");
                                            GameConfig.cheatImage = ResourceManager.getSheet("system_27").image;
                                        }
                                        ResourceManager.load("system_25");
                                        ResourceManager.load("system_26");
                                        GameConfig.frameSheet = ResourceManager.getSheet("system_26");
                                        GameConfig.dialogHeight = ResourceManager.getSheet("system_25").getHeight();
                                        // The dialog background image is taken only once, so
                                        // running the startup command again keeps the first image.
                                        if (owner.dialogImage == null) {
                                            owner.dialogImage = ResourceManager.getSheet("system_25").image;
                                        }
                                        owner.canvas.setRedraw(false);
                                        owner.setState(0, 0);
                                        break;
                                    } catch (Exception e) {
                                        GameConfig.log(new StringBuffer().append("cmdInitialize ").append(e).toString());
                                        break;
                                    }
                                }
                                case 31: {
                                    // Switches to screen cmd[1] with parameter cmd[2]. Music stops
                                    // on every switch except to state 4 with parameter 1, which
                                    // keeps the current track playing.
                                    int state = GameConfig.parseInt(cmd[1]);
                                    int param = GameConfig.parseInt(cmd[2]);
                                    if (state != 4 || param != 1) {
                                        runner.canvas.audio.stop();
                                    }
                                    runner.setState(state, param);
                                    handled = 1;
                                    break op;
                                }
                                case 32:
                                    // ["scene", id, col, row, dir] loads scene id with the player
                                    // at (col, row). The same tile is passed as the origin. For
                                    // example, ["scene", "3", "5", "7", "2"] calls loadScene(3, 5,
                                    // 7, 5, 7, 2).
                                    runner.canvas.audio.stop();
                                    runner.loadScene(GameConfig.parseInt(cmd[1]), GameConfig.parseInt(cmd[2]), GameConfig.parseInt(cmd[3]),
                                            GameConfig.parseInt(cmd[2]), GameConfig.parseInt(cmd[3]), GameConfig.parseInt(cmd[4]));
                                    handled = 1;
                                    break op;
                                case 33:
                                    // Effects take frames, so the plain break holds the rest of
                                    // the queue.
                                    runner.startEffect(GameConfig.parseInt(cmd[1]));
                                    break;
                                case 34: {
                                    // Saves to slot cmd[1] (default 4) with force set, which skips
                                    // the saveAllowed check but not the noSavePoints check.
                                    // checkResult becomes 1 on success and 0 on refusal or error.
                                    int slot = 4;
                                    if (cmd.length >= 2) {
                                        slot = GameConfig.parseInt(cmd[1]);
                                    }
                                    runner.checkResult = runner.saveGame(slot, true) ? 1 : 0;
                                    handled = 1;
                                    break op;
                                }
                                case 35: {
                                    // Loads slot cmd[1] (default 4). checkResult becomes 1 when
                                    // the slot held data and everything loaded, and 0 otherwise.
                                    int slot = 4;
                                    if (cmd.length >= 2) {
                                        slot = GameConfig.parseInt(cmd[1]);
                                    }
                                    runner.checkResult = runner.loadGame(slot) ? 1 : 0;
                                    handled = 1;
                                    break op;
                                }
                                case 36:
                                    // Stops audio and resets the canvas. The plain break leaves
                                    // whatever remains in the queue for later frames.
                                    runner.canvas.audio.stop();
                                    runner.canvas.reset();
                                    break;
                                case 37:
                                    runner.openShop(cmd);
                                    break;
                                case 38:
                                    runner.addToSlot(GameConfig.parseInt(cmd[1]), GameConfig.parseInt(cmd[2]));
                                    handled = 1;
                                    break op;
                                case 39: {
                                    // Looks up party member cmd[2]. Card cmd[1] is then added to
                                    // the inventory once and given to that member. If the id is
                                    // not in the party, nothing changes.
                                    int id = GameConfig.parseInt(cmd[2]);
                                    for (int i = 0; i < runner.party.size(); i++) {
                                        if (((Unit) runner.party.elementAt(i)).id == id) {
                                            unit = (Unit) runner.party.elementAt(i);
                                            break;
                                        }
                                    }
                                    if (unit != null) {
                                        ResourceManager.addItem(GameConfig.parseInt(cmd[1]), 1);
                                        unit.addCard(ResourceManager.getCard(GameConfig.parseInt(cmd[1])), true);
                                    }
                                    handled = 1;
                                    break op;
                                }
                                case 40:
                                    runner.canvas.audio.play(GameConfig.parseInt(cmd[1]), GameConfig.parseInt(cmd[2]));
                                    handled = 1;
                                    break op;
                                case 41:
                                    runner.canvas.audio.stop();
                                    handled = 1;
                                    break op;
                                case 42:
                                    // Starts effect 5 with cmd[1] as its value. The plain break
                                    // holds the queue while it plays.
                                    if (cmd[1] != null) {
                                        runner.effectLayer.start(5, GameConfig.parseInt(cmd[1]), 0, null);
                                    }
                                    break;
                                case 43: {
                                    // When effects are disabled, the command is skipped and the
                                    // batch goes on. Arguments after the id fill
                                    // effectParams[0..2] from cmd[2..4], with cmd[5] as an
                                    // optional repeat count (default 1), and start effect 7. A
                                    // lone id of 0 turns the map effect flag off.
                                    if (GameConfig.effectsDisabled) {
                                        handled = 1;
                                        break op;
                                    }
                                    int repeat = 1;
                                    int id = GameConfig.parseInt(cmd[1]);
                                    if (cmd.length >= 3) {
                                        GameConfig.effectParams[0] = GameConfig.parseInt(cmd[2]);
                                        GameConfig.effectParams[1] = GameConfig.parseInt(cmd[3]);
                                        GameConfig.effectParams[2] = GameConfig.parseInt(cmd[4]);
                                        if (cmd.length >= 6) {
                                            repeat = GameConfig.parseInt(cmd[5]);
                                        }
                                        runner.effectLayer.start(7, id, repeat, null);
                                        break;
                                    }
                                    if (id == 0) {
                                        runner.canvas.mapScene.effectOn = false;
                                    }
                                    break;
                                }
                                case 44: {
                                    // Shows (any non-zero value) or hides (0) creature cmd[1].
                                    MapScene scene = runner.canvas.mapScene;
                                    int id = GameConfig.parseInt(cmd[1]);
                                    boolean flag = GameConfig.parseInt(cmd[2]) != 0;
                                    scene.findCreature(id).shown = flag;
                                    handled = 1;
                                    break op;
                                }
                                case 45:
                                    // Shifts bind tighter than |, so the red, green and blue
                                    // values pack as 0xRRGGBB. For example, 255, 128, 0 gives
                                    // 16711680 + 32768 + 0 = 16744448. The color table is also
                                    // saved with the game.
                                    GameConfig.colors[GameConfig.parseInt(cmd[1])] = GameConfig.parseInt(cmd[2]) << 16
                                            | GameConfig.parseInt(cmd[3]) << 8 | GameConfig.parseInt(cmd[4]);
                                    handled = 1;
                                    break op;
                                case 46: {
                                    Creature creature;
                                    // Sets the creature's face frame from cmd[2], and optionally
                                    // its face ticks from cmd[3]. A missing creature is ignored.
                                    if ((creature = runner.canvas.mapScene.findCreature(GameConfig.parseInt(cmd[1]))) != null) {
                                        creature.faceFrame = (byte) GameConfig.parseInt(cmd[2]);
                                        if (cmd.length >= 4) {
                                            creature.faceTicks = (byte) GameConfig.parseInt(cmd[3]);
                                        }
                                    }
                                    handled = 1;
                                    break op;
                                }
                                case 47:
                                    runner.shaking = GameConfig.parseInt(cmd[1]) != 0;
                                    handled = 1;
                                    break op;
                                case 48:
                                    // The plain break returns at once, and the flag makes later
                                    // calls wait on the message box.
                                    runner.waitingDialog = true;
                                    break;
                                case 49:
                                    // These custom values are used by showDialog only when
                                    // customBox is on, and only when they are above 0. Otherwise
                                    // the GameConfig defaults apply.
                                    runner.messageBox.customX = GameConfig.parseInt(cmd[1]);
                                    handled = 1;
                                    break op;
                                case 50:
                                    runner.messageBox.customY = GameConfig.parseInt(cmd[1]);
                                    handled = 1;
                                    break op;
                                case 51:
                                    runner.messageBox.customLines = GameConfig.parseInt(cmd[1]);
                                    handled = 1;
                                    break op;
                                case 52:
                                    runner.messageBox.customWrapX = GameConfig.parseInt(cmd[1]);
                                    handled = 1;
                                    break op;
                                case 53:
                                    // Turns the custom box on or off. cmd[2] sets
                                    // GameConfig.dialogOption and cmd[3] sets nonBlocking. A
                                    // non-blocking box does not raise loadDepth, so the player is
                                    // switched to the "still" action. A two-element command turns
                                    // both flags off again.
                                    runner.messageBox.customBox = GameConfig.parseInt(cmd[1]) != 0;
                                    if (cmd.length >= 3 && cmd[2] != null) {
                                        GameConfig.dialogOption = GameConfig.parseInt(cmd[2]) != 0;
                                    }
                                    if (cmd.length >= 4 && cmd[3] != null) {
                                        runner.messageBox.nonBlocking = GameConfig.parseInt(cmd[3]) != 0;
                                        if (runner.messageBox.nonBlocking) {
                                            runner.canvas.mapScene.findCreature(0).setAction(ResourceManager.getAction("still"));
                                        }
                                    }
                                    if (cmd.length < 3) {
                                        GameConfig.dialogOption = false;
                                        runner.messageBox.nonBlocking = false;
                                    }
                                    break;
                                case 54:
                                    GameConfig.displayMode = (byte) GameConfig.parseInt(cmd[1]);
                                    handled = 1;
                                    break op;
                                case 55: {
                                    // Without SMS support, nothing happens. With cmd[2] equal to 1
                                    // and item cmd[1] already paid, nothing happens either.
                                    // Otherwise the "SMS-Intro" property for that id, if present,
                                    // is prepended as a speaker -1 message.
                                    if (!GameConfig.smsEnabled) {
                                        handled = 1;
                                        break op;
                                    }
                                    int id = GameConfig.parseInt(cmd[1]);
                                    if (cmd.length > 2 && GameConfig.parseInt(cmd[2]) == 1 && GameConfig.smsPaid[id] == 1) {
                                        handled = 1;
                                        break op;
                                    }
                                    String text;
                                    if ((text = Midlet.getProperty(new StringBuffer().append("SMS-Intro").append(id).toString()))
                                            != null) {
                                        runner.enqueueCommands((Object[]) new String[]{"say", "-1", text}, true);
                                    }
                                    handled = 1;
                                    break op;
                                }
                                case 56: {
                                    // checkResult ends as 0 when SMS is unsupported, 3 when item
                                    // cmd[1] was already paid, 1 when a message was sent, and 0
                                    // when there is no billing property or sending fails. A send
                                    // is recorded as paid and saved unless cmd[3] is given as
                                    // something other than 1.
                                    runner.checkResult = 0;
                                    if (!GameConfig.smsEnabled) {
                                        handled = 1;
                                        break op;
                                    }
                                    runner.checkResult = 3;
                                    int remember = 1;
                                    int id = GameConfig.parseInt(cmd[1]);
                                    if (GameConfig.smsPaid[id] == 0) {
                                        String code1;
                                        if ((code1 = Midlet.getProperty(new StringBuffer().append("SMS-Billing-Code").append(id)
                                                .toString())) != null) {
                                            // The billing property is parsed first, and then the
                                            // text and number stored in GameConfig are rebuilt
                                            // through toBuffer before sendSms receives them.
                                            GameConfig.parseBilling(code1);
                                            GameConfig.smsText = GameConfig.toBuffer(GameConfig.smsText).toString();
                                            if (GameConfig.sendSms(GameConfig.smsNumber = GameConfig.toBuffer(GameConfig.smsNumber).toString(),
                                                    GameConfig.smsText)) {
                                                if (cmd.length >= 4) {
                                                    if (GameConfig.parseInt(cmd[3]) == 1) {
                                                        remember = 1;
                                                    } else {
                                                        remember = 0;
                                                    }
                                                }
                                                if (remember != 0) {
                                                    GameConfig.smsPaid[id] = 1;
                                                    GameConfig.saveSettings(true);
                                                }
                                                runner.checkResult = 1;
                                            } else {
                                                runner.checkResult = 0;
                                            }
                                        } else {
                                            runner.checkResult = 0;
                                        }
                                    }
                                    // On failure with cmd[2] equal to 0, "reset" is prepended and
                                    // then a message is prepended in front of it, so the queue
                                    // becomes [say, reset, ...] and the player sees the message
                                    // before the reset. The message comes from the "SMS-Faile"
                                    // property when present, and from a fixed built-in text
                                    // otherwise.
                                    if (runner.checkResult == 0 && GameConfig.parseInt(cmd[2]) == 0) {
                                        runner.enqueueCommands((Object[]) new String[]{"reset"}, true);
                                        String text;
                                        if ((text = Midlet.getProperty("SMS-Faile")) == null) {
                                            runner.enqueueCommands((Object[]) new String[]{"say", "-1",
                                                    "\u53d1\u9001\u77ed\u4fe1\u5931\u8d25,\u65e0\u6cd5\u7ee7\u7eed\u6e38\u620f\uff0c\u6e38\u620f\u5c06\u9000\u51fa\u3002"},
                                                    true);
                                        } else {
                                            runner.enqueueCommands((Object[]) new String[]{"say", "-1", text}, true);
                                        }
                                    }
                                    handled = 1;
                                    break op;
                                }
                                case 57:
                                    // The plain break ends the batch, and update counts
                                    // pauseFrames down once per frame. A value of 30 lets commands
                                    // run again on the 30th update after this one.
                                    runner.pauseFrames = GameConfig.parseInt(cmd[1]);
                                    break;
                                case 58: {
                                    int id;
                                    // An id releases that one portrait and removes its first entry
                                    // from portraitIds. -1 releases every recorded portrait and
                                    // empties the list by setting its size to 0.
                                    if ((id = GameConfig.parseInt(cmd[1])) != -1) {
                                        ResourceManager.release(new StringBuffer().append("say_head").append(id).toString());
                                        for (int i = 0; i < runner.portraitIds.size; i++) {
                                            if (runner.portraitIds.data[i] == id) {
                                                runner.portraitIds.removeAt(i);
                                                break;
                                            }
                                        }
                                    } else {
                                        for (int i = 0; i < runner.portraitIds.size; i++) {
                                            ResourceManager.release(new StringBuffer().append("say_head").append(runner.portraitIds.data[i])
                                                    .toString());
                                        }
                                        runner.portraitIds.size = 0;
                                    }
                                    handled = 1;
                                    break op;
                                }
                                case 59:
                                    // Starts effect 20 and hands over the whole command, so the
                                    // effect can read its own arguments.
                                    runner.effectLayer.start(20, 0, 0, cmd);
                                    break;
                                case 60:
                                    // Loads /sN.png and stores it under the same path string,
                                    // which is the key that opcode 62 releases.
                                    ResourceManager.putImage(GameCanvas.loadImage(new StringBuffer().append("/s").append(GameConfig.parseInt(cmd[1]))
                                            .append(".png").toString()),
                                            new StringBuffer().append("/s").append(GameConfig.parseInt(cmd[1])).append(".png").toString());
                                    handled = 1;
                                    break op;
                                case 61:
                                    // ["x", id] stops animation id. Up to five elements start a
                                    // type 1 animation, which render draws as a sheet at params[0]
                                    // and params[1]. Longer commands start a type 2 slide, which
                                    // update moves and render crops. cmd[2] and cmd[3] are the two
                                    // leading values and cmd[1] is the id.
                                    if (cmd.length <= 2) {
                                        runner.animator.stop(GameConfig.parseInt(cmd[1]));
                                        break;
                                    }
                                    if (cmd.length <= 5) {
                                        runner.animator.start(1, GameConfig.parseInt(cmd[2]), GameConfig.parseInt(cmd[3]), GameConfig.parseInt(cmd[1]), cmd);
                                        break;
                                    }
                                    runner.animator.start(2, GameConfig.parseInt(cmd[2]), GameConfig.parseInt(cmd[3]), GameConfig.parseInt(cmd[1]), cmd);
                                    break;
                                case 62:
                                    ResourceManager.release(new StringBuffer().append("/s").append(GameConfig.parseInt(cmd[1])).append(".png").toString());
                                    handled = 1;
                                    break op;
                                case 63:
                                    // Waits for creature cmd[1] to report finished. waitCount
                                    // rises, so update keeps the map scene inactive until the wait
                                    // ends.
                                    runner.waitingCreature = true;
                                    runner.waitCreatureId = GameConfig.parseInt(cmd[1]);
                                    runner.waitCount++;
                                    break;
                                case 64:
                                    // With one argument, item cmd[1] is passed to addItem with an
                                    // amount of 0. With two, value cmd[2] is cleared from a slot
                                    // of party member cmd[1].
                                    if (cmd.length == 2) {
                                        ResourceManager.addItem(GameConfig.parseInt(cmd[1]), 0);
                                    } else if (cmd.length == 3) {
                                        runner.removeFromSlot(GameConfig.parseInt(cmd[1]), GameConfig.parseInt(cmd[2]));
                                    }
                                    handled = 1;
                                    break op;
                                case 65: {
                                    // Raises member cmd[1] to level cmd[2], or by one level when
                                    // cmd[2] is absent. raiseLevel then refills hp and mp.
                                    Unit target = runner.canvas.mapScene.findMember(GameConfig.parseInt(cmd[1]));
                                    if (cmd.length >= 3) {
                                        runner.raiseLevel(target, GameConfig.parseInt(cmd[2]));
                                    } else {
                                        runner.raiseLevel(target, -1);
                                    }
                                    handled = 1;
                                    break op;
                                }
                                case 66: {
                                    // ["x", n, c1, r1, ..., cn, rn, script]: count is 2n, so the
                                    // script sits at cmd[2n + 2]. For example, n = 2 with tiles
                                    // (3, 4) and (5, 6) reads the script from cmd[6]. runTrigger
                                    // later matches the player's tile against these pairs.
                                    int found = 0;
                                    int count;
                                    Object[] positions = new Object[(count = GameConfig.parseInt(cmd[1]) << 1) / 2];
                                    for (int i = 0; i < count; i += 2) {
                                        short[] pair;
                                        (pair = new short[2])[0] = (short) GameConfig.parseInt(cmd[i + 2]);
                                        pair[1] = (short) GameConfig.parseInt(cmd[i + 3]);
                                        positions[found++] = pair;
                                    }
                                    Object[] script = GameConfig.parseScript(cmd[count + 2], '/', ',');
                                    runner.canvas.mapScene.triggers.addElement(new ScriptTrigger(positions, script));
                                    handled = 1;
                                    break op;
                                }
                                case 67: {
                                    Creature target = runner.canvas.mapScene.findCreature(GameConfig.parseInt(cmd[1]));
                                    boolean flag = GameConfig.parseInt(cmd[2]) != 0;
                                    target.blocking = flag;
                                    if (flag) {
                                        // The block map uses id+10 to mark a tile taken by a
                                        // passable creature and blockValue for a blocking one.
                                        // Only a tile that currently holds the other marker is
                                        // switched.
                                        if (target.blockMap[target.tileY * target.mapWidth + target.tileX] == (byte) (target.id + 10)) {
                                            target.blockMap[target.tileY * target.mapWidth + target.tileX] = (byte) target.blockValue;
                                        }
                                    } else if (target.blockMap[target.tileY * target.mapWidth + target.tileX] == (byte) target.blockValue) {
                                        target.blockMap[target.tileY * target.mapWidth + target.tileX] = (byte) (target.id + 10);
                                    }
                                    handled = 1;
                                    break op;
                                }
                                case 68:
                                    // Hands the expression text to the condition evaluator to
                                    // execute, for example to change script state.
                                    runner.conditionEvaluator.execute(cmd[1]);
                                    handled = 1;
                                    break op;
                                case 69:
                                    // Mode 0 with cmd[2] equal to 1 stops the animation under the
                                    // fixed id that mode 1 starts. Mode 1 starts a type 3
                                    // animation with value cmd[2] and id cmd[3] (default 70).
                                    // render draws that many falling lines, plus flashes when
                                    // params[4] is non-zero. loadGame restarts the same fixed id
                                    // after loading.
                                    switch (GameConfig.parseInt(cmd[1])) {
                                        case 0: {
                                            int mode = GameConfig.parseInt(cmd[2]);
                                            int id;
                                            switch (mode) {
                                                case 1:
                                                    id = 2147483646;
                                                    break;
                                                default:
                                                    id = -1;
                                                    break;
                                            }
                                            if (id != -1) {
                                                runner.animator.stop(id);
                                            }
                                            break;
                                        }
                                        case 1: {
                                            int id = 70;
                                            if (cmd.length >= 4) {
                                                id = GameConfig.parseInt(cmd[3]);
                                            }
                                            runner.animator.start(3, 2147483646, GameConfig.parseInt(cmd[2]), id, null);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    break;
                                case 70:
                                    // Only a value of exactly 1 turns encounters on. The timer
                                    // restarts either way, and the plain break ends the batch.
                                    runner.encountersEnabled = GameConfig.parseInt(cmd[1]) == 1;
                                    runner.canvas.mapScene.resetEncounterTimer();
                                    break;
                                case 71:
                                    runner.canvas.mapScene.saveAllowed = GameConfig.parseInt(cmd[1]) != 0;
                                    handled = 1;
                                    break op;
                                case 72: {
                                    // cmd[1] equal to 1 turns the overlay on with mode cmd[2]
                                    // (default 0), and any other value removes it.
                                    int mode = 0;
                                    if (cmd.length > 2) {
                                        mode = GameConfig.parseInt(cmd[2]);
                                    }
                                    runner.setMask(GameConfig.parseInt(cmd[1]) == 1, mode);
                                    break;
                                }
                                case 73: {
                                    int id = GameConfig.parseInt(cmd[1]);
                                    // zones holds 20 zones, each as a pair: the box at index
                                    // 2*id and the encounter table at 2*id+1. So id must be in 0
                                    // to 19. Calling with fewer than 4 arguments just clears the
                                    // zone.
                                    runner.zones[id << 1] = null;
                                    runner.zones[(id << 1) + 1] = null;
                                    if (cmd.length >= 4) {
                                        short[] box;
                                        (box = new short[4])[0] = (short) GameConfig.parseInt(cmd[2]);
                                        box[1] = (short) GameConfig.parseInt(cmd[3]);
                                        box[2] = (short) GameConfig.parseInt(cmd[4]);
                                        box[3] = (short) GameConfig.parseInt(cmd[5]);
                                        // The values after the box become the zone's encounter
                                        // table. checkEncounter reads element 0 as the battle map
                                        // entry and then pairs of unit id and weight, so a command
                                        // with exactly six elements stores an empty table.
                                        short[] extra = new short[cmd.length - 6];
                                        for (int i = 0; i < cmd.length - 6; i++) {
                                            extra[i] = (short) GameConfig.parseInt(cmd[i + 6]);
                                        }
                                        runner.zones[id << 1] = box;
                                        runner.zones[(id << 1) + 1] = extra;
                                    }
                                    break;
                                }
                                case 74:
                                    // cmd[1] turns the menu screen on or off, and the optional
                                    // cmd[2] does the same for the map scene. A value of -1 leaves
                                    // that screen's flag unchanged.
                                    if (GameConfig.parseInt(cmd[1]) != -1) {
                                        runner.canvas.menuScreen.enabled = GameConfig.parseInt(cmd[1]) == 1;
                                    }
                                    if (cmd.length >= 3 && GameConfig.parseInt(cmd[2]) != -1) {
                                        runner.canvas.mapScene.enabled = GameConfig.parseInt(cmd[2]) == 1;
                                    }
                                    break;
                                case 75:
                                    // "reset" stores the defaults 0 and 5 and fills the rest with
                                    // -1. Otherwise settings[0] becomes 1, settings[i] is taken
                                    // from cmd[i - 1], and settings[1] is settings[5] / 20, so
                                    // cmd[4] = 100 gives 5.
                                    if (cmd[1].equals("reset")) {
                                        EffectLayer.settings[0] = 0;
                                        EffectLayer.settings[1] = 5;
                                        for (int i = 2; i < EffectLayer.settings.length; i++) {
                                            EffectLayer.settings[i] = -1;
                                        }
                                        break;
                                    }
                                    EffectLayer.settings[0] = 1;
                                    for (int i = 2; i < EffectLayer.settings.length; i++) {
                                        EffectLayer.settings[i] = GameConfig.parseInt(cmd[i - 1]);
                                    }
                                    EffectLayer.settings[1] = EffectLayer.settings[5] / 20;
                                    break;
                                case 76: {
                                    // Edits card cmd[1] in place: field 0 sets type, 1 sets price,
                                    // and 2 or 3 rebuild the bonuses or effects array from every
                                    // remaining argument. A command with only three elements
                                    // leaves an empty array.
                                    Card card = ResourceManager.getCard(GameConfig.parseInt(cmd[1]));
                                    switch (GameConfig.parseInt(cmd[2])) {
                                        case 0:
                                            card.type = (byte) GameConfig.parseInt(cmd[3]);
                                            break;
                                        case 1:
                                            card.price = GameConfig.parseInt(cmd[3]);
                                            break;
                                        case 2:
                                            card.bonuses = null;
                                            card.bonuses = new short[cmd.length - 3];
                                            for (int i = 0; i < cmd.length - 3; i++) {
                                                card.bonuses[i] = (short) GameConfig.parseInt(cmd[i + 3]);
                                            }
                                            break;
                                        case 3:
                                            card.effects = null;
                                            card.effects = new short[cmd.length - 3];
                                            for (int i = 0; i < cmd.length - 3; i++) {
                                                card.effects[i] = (short) GameConfig.parseInt(cmd[i + 3]);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 77: {
                                    // Reads N from "mem[N]" in cmd[1], looking for ']' in the
                                    // three characters after the bracket. For "v=mem[12]", tag
                                    // points at '1', end lands on ']', and memValue becomes 12.
                                    // Without a ']' there, end stays 0 and the substring call
                                    // throws, which ends the batch.
                                    int end = 0;
                                    int tag;
                                    if ((tag = cmd[1].indexOf("mem[")) != -1) {
                                        tag += 4;
                                        for (int i = tag; i < tag + 3; i++) {
                                            if (cmd[1].charAt(i) == ']') {
                                                end = i;
                                                break;
                                            }
                                        }
                                        runner.memValue = Integer.parseInt(cmd[1].substring(tag, end));
                                    }
                                    break;
                                }
                                case 78:
                                    handled = 1;
                                    break op;
                                case 79: {
                                    int size;
                                    // The counter array is replaced, not resized, so every stored
                                    // value is lost. A size of 0 or less becomes 1.
                                    if ((size = GameConfig.parseInt(cmd[1])) <= 0) {
                                        size = 1;
                                    }
                                    runner.counters = null;
                                    runner.counters = new int[size];
                                    break;
                                }
                                default:
                                    // Opcodes with no case fall here and are treated as done, so
                                    // the batch continues.
                                    handled = 1;
                                    break op;
                            }
                            // Reached only by cases that left the switch through a plain break.
                            // handled 0 makes the method return, so those commands always end the
                            // frame's batch.
                            handled = 0;
                        }
                        if (handled == 0) {
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception, for example from a missing argument or creature, silently ends this
            // frame's batch. The command that failed is not retried.
            return;
        }
    }

    /**
     * Puts value into the first empty (zero) slot of the matching party member. If every slot is
     * full, nothing changes.
     */
    private void addToSlot(int id, int value) {
        for (int i = 0; i < party.size(); i++) {
            Unit unit;
            if ((unit = (Unit) party.elementAt(i)).id == id) {
                for (int j = 0; j < unit.slots.length; j++) {
                    if (unit.slots[j] == 0) {
                        unit.slots[j] = (short) value;
                        return;
                    }
                }
                // Only the first party member with a matching id is examined, even if others share
                // it.
                return;
            }
        }
    }

    /**
     * Clears the first slot of the matching party member that equals value.
     */
    private void removeFromSlot(int id, int value) {
        for (int i = 0; i < party.size(); i++) {
            Unit unit;
            if ((unit = (Unit) party.elementAt(i)).id == id) {
                for (int j = 0; j < unit.slots.length; j++) {
                    if (unit.slots[j] == value) {
                        unit.slots[j] = 0;
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * args[1] and args[2] are the escape and defeat flags, args[3] is the map entry, and args[4] is
     * the number of extra units, whose ids follow. A negative map entry makes the screen use its own
     * /mappic_ sheet instead of the current tileset.
     */
    private void loadMap(String[] args) {
        canEscape = GameConfig.parseInt(args[1]);
        defeatResets = GameConfig.parseInt(args[2]);
        // The map data entry is opened by its absolute value, so -7 and 7 read the same layout.
        // The sign only chooses the tile sheet.
        GameConfig.openEntry("/mapdata", Math.abs(GameConfig.parseInt(args[3])));
        // mapId is written only for a negative entry and is made positive again once its sheet
        // loads. A later call with a positive entry therefore falls to the tileset branch.
        if (GameConfig.parseInt(args[3]) < 0) {
            this.canvas.battleScreen.mapId = GameConfig.parseInt(args[3]);
        }
        this.canvas.battleScreen.tilesetName = null;
        this.canvas.battleScreen.tilesetName = this.canvas.mapScene.tilesetName;
        GameScreen screen = this.canvas.battleScreen;
        DataInputStream input = GameConfig.stream;
        try {
            // Layout: width int, height int, one skipped byte, then width * height tile bytes in
            // row order.
            screen.mapWidth = input.readInt();
            screen.mapHeight = input.readInt();
            input.readByte();
            int visibleWidth = screen.mapWidth;
            int visibleHeight = screen.mapHeight;
            // The drawn area is capped at 240 columns and 320 rows of tiles, while the whole map
            // is still stored in tiles.
            if (screen.mapWidth > 240) {
                visibleWidth = 240;
            }
            if (screen.mapHeight > 320) {
                visibleHeight = 320;
            }
            int size = screen.mapHeight * screen.mapWidth;
            screen.tiles = null;
            screen.tiles = new byte[size];
            input.read(screen.tiles, 0, screen.mapWidth * screen.mapHeight);
            screen.tileSheet = null;
            if (screen.mapId < 0) {
                screen.mapId = -screen.mapId;
                ResourceManager.loadSheet(new StringBuffer().append("/mappic_").append(screen.mapId).toString(), 16, 16);
                screen.tileSheet = ResourceManager.getSheet(new StringBuffer().append("/mappic_").append(screen.mapId).toString());
            } else {
                screen.tileSheet = ResourceManager.getSheet(screen.tilesetName);
            }
            int py = 0;
            for (int row = 0; row < visibleHeight; row++) {
                int px = 0;
                int index = row * screen.mapWidth;
                for (int col = 0; col < visibleWidth; col++) {
                    byte tile = screen.tiles[index + col];
                    int frame;
                    // Each tile with a positive frame is drawn into map buffer 0 on a 16-pixel
                    // grid. Row 2, column 3 lands at (48, 32).
                    if ((frame = screen.canvas.mapScene.tileFrame(tile)) > 0) {
                        screen.tileSheet.drawFrame(screen.canvas.mapScene.buffers[0], frame, px, py);
                    }
                    px += 16;
                }
                py += 16;
            }
        } catch (Exception e) {
        }
        // Read errors are ignored, and the shared stream is cleared whether or not the read
        // succeeded.
        GameConfig.stream = null;
        // Every party member is re-added with status 0 before the extra units listed in the
        // command.
        for (int i = 0; i < party.size(); i++) {
            Unit unit;
            (unit = (Unit) party.elementAt(i)).status = 0;
            this.canvas.battleScreen.addUnit(unit);
        }
        // args[4] is the number of extra unit ids that follow from args[5]. checkEncounter builds
        // its "fight" commands in this same layout.
        int count = GameConfig.parseInt(args[4]);
        for (int i = 0; i < count; i++) {
            this.canvas.battleScreen.addUnit(new Unit(GameConfig.parseInt(args[i + 5]), true));
        }
        // The 20-frame pause holds the command queue while the battle starts.
        pauseFrames = 20;
        // Switching from the map (state 4) to battle (state 3) also makes setState play effect 3.
        setState(3, 0);
    }

    private void openShop(String[] args) {
        // Mode 0 replaces the shop screen's cards with the listed ids, each set to state 2. Any
        // other mode returns to the default party.
        if (GameConfig.parseInt(args[1]) == 0) {
            ShopScreen.customStock = true;
            canvas.shopScreen.cards.removeAllElements();
            for (int i = 2; i < args.length; i++) {
                Card card;
                (card = ResourceManager.getCard(GameConfig.parseInt(args[i]))).state = 2;
                canvas.shopScreen.cards.addElement(card);
            }
        } else {
            ShopScreen.customStock = false;
        }
        // Both modes open state 2, and customStock tells the shop which list to show.
        setState(2, 0);
    }

    /**
     * For each party member, a non-negative hp sets stat 3 directly and -1 restores it from stat
     * (2,3). In the same way, mp sets stat 5 or, at -1, restores it from stat (4,3). Other
     * negative values leave the stat unchanged.
     */
    private void setHpMp(int hp, int mp) {
        for (int i = 0; i < party.size(); i++) {
            Unit unit = (Unit) party.elementAt(i);
            if (hp >= 0) {
                unit.setStat(3, 0, hp, true);
                if (hp >= 0) {
                    unit.knockedOut = false;
                } else {
                    unit.knockedOut = true;
                }
            }
            if (hp == -1) {
                unit.setStat(3, 0, unit.getStat(2, 3), true);
                unit.knockedOut = false;
            }
            if (mp >= 0) {
                unit.setStat(5, 0, mp, true);
            }
            if (mp == -1) {
                unit.setStat(5, 0, unit.getStat(4, 3), true);
            }
        }
    }

    /**
     * Modes 0 and 1 are centered on the player's tile in screen coordinates: offsetX + tileX * 16
     * + 8, so tileX 3 with offsetX -16 gives 40. Modes 2 and 3 start at 0, mode 4 passes 40 and
     * mode 6 passes 1. Any other mode starts nothing.
     */
    private void startEffect(int mode) {
        if (mode == 0 || mode == 1) {
            Creature creature = null;
            if (canvas.mapScene != null) {
                creature = canvas.mapScene.findCreature(0);
            }
            if (creature != null) {
                effectLayer.start(mode, canvas.mapScene.offsetX + (creature.tileX << 4) + 8,
                        canvas.mapScene.offsetY + (creature.tileY << 4) + 8, null);
            }
        }
        if (mode == 2 || mode == 3) {
            effectLayer.start(mode, 0, 0, null);
        }
        if (mode == 4) {
            effectLayer.start(mode, 40, 0, null);
        }
        if (mode == 6) {
            effectLayer.start(mode, 1, 0, null);
        }
    }

    /**
     * Replaces the map scene with the scene stored under entry sceneId. loadDepth stays raised for
     * the whole load so that no script runs on a half-built map. The player becomes creature 0 at
     * (tileX, tileY), with the given origin and facing. Sheets the new scene does not need are
     * released before the needed ones are loaded, and the scene's entry script is prepended to the
     * queue at the end.
     */
    private void loadScene(int sceneId, int tileX, int tileY, int originX, int originY, int direction) {
        try {
            canvas.setRedraw(true);
            loadDepth++;
            GameConfig.openEntry("scene", sceneId);
            MapScene scene = canvas.mapScene;
            DataInputStream stream = GameConfig.stream;
            try {
                scene.canvas.setRedraw(true);
                // All animations are stopped, which is why loadGame starts its saved weather again
                // only after loading the scene.
                scene.canvas.scriptRunner.animator.stop(-1);
                if (scene.creatures != null) {
                    scene.creatures.removeAllElements();
                }
                if (scene.pending != null) {
                    scene.pending.clear();
                }
                if (scene.triggers != null) {
                    scene.triggers.removeAllElements();
                    scene.triggers = null;
                    scene.entryScript = null;
                }
                scene.blockLayer = null;
                scene.decorLayer = null;
                scene.tileLayer = null;
                scene.encounters = null;
                // Zone boxes from opcode 73 belong to one scene, so all 40 zones entries are
                // cleared.
                for (int i = 0; i < 40; i++) {
                    scene.canvas.scriptRunner.zones[i] = null;
                }
                System.gc();
                scene.sceneId = sceneId;
                Vector vector = new Vector();
                // Scene entry layout: tileset picture id, map data entry id, default encounter
                // table, save flag, trigger text, entry script, creature count, then one record
                // per creature.
                int picId = stream.readUnsignedShort();
                scene.tilesetName = new StringBuffer().append("mappic_").append(picId).toString();
                vector.addElement(scene.tilesetName);
                // Opening the map data replaces GameConfig.stream. The local stream still points
                // at the scene entry, so reading continues there once the map data is loaded.
                GameConfig.openEntry("/mapdata", stream.readUnsignedShort());
                scene.loadMapData(GameConfig.stream);
                GameConfig.stream = null;
                // This table is used by checkEncounter wherever no opcode 73 zone covers the
                // player.
                scene.defaultEncounters = GameConfig.readShorts(stream);
                scene.saveAllowed = stream.readBoolean();
                if (scene.triggers != null) {
                    scene.triggers.removeAllElements();
                    scene.triggers = null;
                }
                scene.triggers = new Vector();
                Vector triggers = scene.triggers;
                String triggerText = GameConfig.readString(stream);
                GameConfig.parseTriggers(triggerText, triggers);
                scene.entryScript = GameConfig.readScript(stream);
                int count = stream.readInt();
                scene.noSavePoints = null;
                if (count > 0) {
                    // Two shorts per creature hold its start tile. saveGame refuses to save while
                    // the player stands on any of them, so a count of 3 gives 6 entries.
                    scene.noSavePoints = new short[count << 1];
                }
                for (int i = 0; i < count; i++) {
                    // Creature record fields in order: id, name, x, y, facing, variant, speed,
                    // frame delay, layout name, sheet id, action name, move queue, range, event
                    // script and height.
                    byte id = stream.readByte();
                    String name = GameConfig.readString(stream);
                    short x = stream.readShort();
                    scene.noSavePoints[i << 1] = x;
                    short y = stream.readShort();
                    scene.noSavePoints[(i << 1) + 1] = y;
                    byte facing = stream.readByte();
                    byte variant = stream.readByte();
                    byte speed = stream.readByte();
                    byte frameDelay = stream.readByte();
                    FrameLayout sprite = ResourceManager.getLayout(GameConfig.readString(stream));
                    String sheet = new StringBuffer().append("sprite_").append(GameConfig.readString(stream)).toString();
                    // vector gathers every sheet name the new scene needs, and the release pass
                    // below keeps exactly those.
                    vector.addElement(sheet);
                    Actor actor = ResourceManager.getAction(GameConfig.readString(stream));
                    ObjectQueue queue = GameConfig.readQueue(stream);
                    byte range = stream.readByte();
                    Object[] events = GameConfig.readScript(stream);
                    byte height = (byte) stream.readUnsignedByte();
                    Creature creature;
                    (creature = new Creature(id, name, x, y, facing, variant, speed, frameDelay, sprite, sheet, actor, queue, range, events, 16, height))
                            .place(scene.mapWidth, scene.mapHeight, scene.blockLayer);
                    scene.creatures.addElement(creature);
                }
                vector.addElement(scene.canvas.scriptRunner.playerSheet);
                // The player is always creature 0, named after the first party member.
                // party must therefore not be empty when a scene loads.
                Creature player = new Creature(0, ((Unit) scene.canvas.scriptRunner.party.elementAt(0)).name,
                        tileX, tileY, (byte) direction, (byte) 0, scene.canvas.scriptRunner.playerSpeed, (byte) 2,
                        ResourceManager.getLayout(GameConfig.playerSprite), scene.canvas.scriptRunner.playerSheet,
                        ResourceManager.getAction("manual"), null, (byte) 0, null, 16, GameConfig.playerHeight);
                // Each creature is placed on the map size and block layer after creation, so
                // blocking is marked on the map.
                player.place(scene.mapWidth, scene.mapHeight, scene.blockLayer);
                player.originX = (short) originX;
                player.originY = (short) originY;
                scene.creatures.addElement(player);
                scene.focus = player;
                scene.initView();
                stream.close();
                // release sheets that the new scene does not use
                for (int i = 0; i < scene.loadedSheets.size(); i++) {
                    if (vector.indexOf(scene.loadedSheets.elementAt(i)) == -1) {
                        ResourceManager.release((String) scene.loadedSheets.elementAt(i));
                        // The index steps back after a removal so the element that moved into slot
                        // i is checked too.
                        scene.loadedSheets.removeElementAt(i--);
                    }
                }
                System.gc();
                for (int i = 0; i < vector.size(); i++) {
                    String name;
                    // Only tileset sheets load here, at 16 by 16. Creature sheets are loaded in
                    // the next loop with each creature's own frame size.
                    if ((name = (String) vector.elementAt(i)).indexOf("mappic") > -1) {
                        ResourceManager.loadSheet(name, 16, 16);
                    }
                    if (scene.loadedSheets.indexOf(name) == -1) {
                        scene.loadedSheets.addElement(name);
                    }
                }
                for (int i = 0; i < scene.creatures.size(); i++) {
                    Creature creature;
                    ResourceManager.loadSheet((creature = (Creature) scene.creatures.elementAt(i)).sheetName, creature.frameWidth,
                            creature.frameHeight);
                }
                vector.removeAllElements();
                scene.resetEncounterTimer();
                scene.dirty = true;
                scene.bufferIndex = 0;
                if (scene.buffers != null) {
                    scene.buffers[scene.bufferIndex].setClip(0, 0, 240, 320);
                }
                scene.canvas.setRedraw(false);
            } catch (Exception e) {
                GameConfig.log(new StringBuffer().append("loadScene:").append(e).toString());
            }
            // Prepending makes the entry script run before any commands that were already waiting.
            if (canvas.mapScene.entryScript != null) {
                enqueueCommands(canvas.mapScene.entryScript, true);
            }
            loadDepth--;
            // frozen is cleared so that the next update calls setActive again if waitCount is
            // still above zero.
            frozen = false;
            GameConfig.stream = null;
            Keys.reset();
            System.gc();
            Thread.yield();
            canvas.setRedraw(false);
        } catch (Exception e) {
            GameConfig.log(new StringBuffer().append("cmdSetScene:").append(e).toString());
        }
    }

    /**
     * State indices follow the order in which states were added in enter(): 0 title, 1 menu, 2
     * shop, 3 battle, 4 map. transitioning stops update, render and key input from reaching a
     * state that is half switched. The short redraw pause is skipped when moving to or from the
     * shop screen.
     */
    public final void setState(int state, int i) {
        transitioning = true;
        Keys.reset();
        try {
            requestedState = state;
            // The pause is skipped when either the old or the new state is 2.
            if (requestedState != 2 && stateIndex != 2) {
                canvas.setRedraw(true);
                Thread.sleep(30L);
            }
            // The old screen's leave runs before the new screen's enter.
            if (stateIndex != -1 && activeState != null) {
                activeState.leave();
            }
            int previous = stateIndex;
            stateIndex = state;
            activeState = (BaseScreen) states.elementAt(state);
            if (activeState != null) {
                activeState.enter();
            }
            // From the map into a battle, the battle opens with effect 3.
            if (previous == 4 && state == 3) {
                startEffect(3);
            }
        } catch (Exception e) {
            // The finally block still runs after an error here, so transitioning is always cleared
            // and key state is reset.
            return;
        } finally {
            transitioning = false;
            Keys.reset();
            canvas.setRedraw(false);
        }
    }

    /**
     * Builds a creature from a script command: id, name, x, y, facing, variant, speed, frame
     * delay, layout, sheet id, action, move queue slot, range and event slot, with optional size
     * arguments. A slot of -1 or an empty slot means none. Frames default to 16 by 24. A
     * 16-element command sets the height from args[15], and a 17-element one sets the width from
     * args[15] and the height from args[16].
     */
    private boolean createCreature(String[] args) {
        try {
            int id = GameConfig.parseInt(args[1]);
            String name = args[2];
            int x = GameConfig.parseInt(args[3]);
            int y = GameConfig.parseInt(args[4]);
            byte facing = (byte) GameConfig.parseInt(args[5]);
            byte variant = (byte) GameConfig.parseInt(args[6]);
            byte speed = (byte) GameConfig.parseInt(args[7]);
            byte frameDelay = (byte) GameConfig.parseInt(args[8]);
            FrameLayout sprite = ResourceManager.getLayout(args[9]);
            String sheet = new StringBuffer().append("sprite_").append(GameConfig.parseInt(args[10])).toString();
            Actor actor = ResourceManager.getAction(args[11]);
            ObjectQueue queue;
            if (GameConfig.parseInt(args[12]) != -1 && dataSlots[GameConfig.parseInt(args[12])] != null) {
                queue = (ObjectQueue) dataSlots[GameConfig.parseInt(args[12])];
            } else {
                queue = null;
            }
            byte range = (byte) GameConfig.parseInt(args[13]);
            Object[] events;
            if (GameConfig.parseInt(args[14]) != -1 && dataSlots[GameConfig.parseInt(args[14])] != null) {
                events = (Object[]) dataSlots[GameConfig.parseInt(args[14])];
            } else {
                events = null;
            }
            int h = 24;
            int w = 16;
            if (args.length == 16 && args[15] != null) {
                h = GameConfig.parseInt(args[15]);
            }
            if (args.length == 17 && args[16] != null) {
                w = GameConfig.parseInt(args[15]);
                h = GameConfig.parseInt(args[16]);
            }
            // The sheet is recorded in loadedSheets, so the next loadScene releases it if the new
            // scene does not use it.
            canvas.mapScene.loadedSheets.addElement(sheet);
            ResourceManager.loadSheet(sheet, w, h);
            Creature creature;
            (creature = new Creature(id, name, x, y, facing, variant, speed, frameDelay, sprite, sheet, actor, queue, range, events, w, h))
                    .place(canvas.mapScene.mapWidth, canvas.mapScene.mapHeight,
                            canvas.mapScene.blockLayer);
            MapScene mapScene;
            // A creature equal to one already in the list is not added again.
            if ((mapScene = canvas.mapScene).creatures.indexOf(creature) < 0) {
                mapScene.creatures.addElement(creature);
            }
            // True means the creature has no move queue. An exception also returns true, so a
            // failing command does not end the batch.
            return queue == null;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Uses the configured message duration.
     */
    public final void showMessage(int speakerId, String text, String options, boolean popup) {
        showDialog(speakerId, text, options, popup, GameConfig.messageDuration);
    }

    /**
     * Fills the message box and adds one to waitCount, and to loadDepth as well unless the box is
     * non-blocking. The close logic in update removes the same amounts. If the box is already
     * visible, only dialogActive is set. A speaker name is shown only for an id of 0 or more that
     * matches a creature. -2 hides the side panel, and -1 sets no portrait.
     */
    private void showDialog(int speakerId, String text, String options, boolean popup, int duration) {
        Creature speaker;
        String senderName = (speaker = canvas.mapScene.findCreature(speakerId)) != null && speakerId >= 0
                ? speaker.name : null;
        MessageBox box = messageBox;
        if (!box.visible) {
            if (!box.nonBlocking) {
                box.runner.loadDepth++;
            }
            box.runner.waitCount++;
            if (speakerId != -1) {
                box.iconName = new StringBuffer().append("say_head").append(speakerId).toString();
            }
            box.showPanel = speakerId != -2;
            box.speaker = senderName;
            box.text = text;
            box.options = options;
            box.popup = popup;
            box.lineCount = 1;
            box.iconWidth = 0;
            box.iconPos[0] = GameConfig.anchorModes[0];
            box.iconPos[1] = GameConfig.anchorModes[1];
            int pos = 0;
            StringBuffer buffer = GameConfig.toBuffer(box.text);
            // replace "$$id" placeholders with item or creature names
            while (true) {
                box.text = buffer.toString();
                if ((pos = box.text.indexOf("$$", pos)) == -1) {
                    break;
                }
                String token;
                if ((token = GameConfig.readToken(box.text, pos + 2)).length() > 0) {
                    buffer.delete(pos, pos + (token.length() + 2));
                    int ref;
                    String replacement;
                    if ((ref = GameConfig.parseInt(token)) > 0) {
                        replacement = ResourceManager.getCard(ref).name;
                    } else {
                        replacement = box.runner.canvas.mapScene.findCreature(-ref).name;
                    }
                    buffer.insert(pos, replacement);
                } else {
                    pos += 2;
                }
            }
            // Only the first literal backslash followed by 'n' counts, so a popup has one or two
            // lines. With two lines, lineWidth is the second line's width when that is narrower,
            // and otherwise the first line's width negated. Widths 80 and 60 give 60, and widths
            // 60 and 80 give -60.
            if (box.popup) {
                int split;
                for (split = 0; split < box.text.length(); split++) {
                    if (box.text.charAt(split) == '\\' && box.text.charAt(split + 1) == 'n') {
                        box.lineCount++;
                        break;
                    }
                }
                if (box.lineCount > 1) {
                    int secondWidth = GameConfig.textWidth(box.text.substring(split + 2, box.text.length()));
                    box.lineWidth = GameConfig.textWidth(box.text.substring(0, split));
                    box.lineWidth = secondWidth < box.lineWidth ? secondWidth : -box.lineWidth;
                } else {
                    box.lineWidth = GameConfig.textWidth(box.text);
                }
            }
            // A duration of 0 means the default.
            box.duration = duration == 0 ? GameConfig.messageDuration : duration;
            box.more = true;
            box.visible = true;
            box.timer = 0;
            box.startIndex = 0;
            box.length = box.text.length();
            if (box.options != null) {
                box.optionSheet = ResourceManager.getSheet("system_9");
            }
            // A popup is centered on the 240 by 320 screen. Text 100 pixels wide on one line gives
            // a 108 by 26 box at (66, 147). In battle it is centered in the area above the battle
            // panel instead.
            if (box.popup) {
                box.showBackground = false;
                box.boxWidth = GameConfig.textWidth(box.text) + 8;
                box.boxHeight = 18 * box.lineCount + 8;
                box.x = (240 - box.boxWidth) / 2;
                box.y = (320 - box.boxHeight) / 2;
                box.length = box.text.length();
                if (box.runner.stateIndex == 3) {
                    box.y = (320 - box.runner.canvas.battleScreen.getPanelHeight() - box.boxHeight) / 2;
                }
            } else {
                // The standard box spans the bottom of the screen, with the background image
                // height. Each 20 pixels of inner height is one visible line, plus one more when
                // at least 18 pixels are left over. An inner height of 78 gives 3 lines with 18
                // left over, so 4 lines.
                if (!box.customBox) {
                    box.boxWidth = 240 - GameConfig.padding[0] - GameConfig.padding[1];
                    int innerHeight = GameConfig.dialogHeight - GameConfig.padding[2] - GameConfig.padding[3];
                    box.visibleLines = (byte) (innerHeight / 20);
                    if (innerHeight - box.visibleLines * 20 >= 18) {
                        box.visibleLines++;
                    }
                    box.showBackground = true;
                    box.boxHeight = GameConfig.dialogHeight;
                    box.x = 0;
                    box.y = 320 - box.boxHeight;
                } else {
                    // A custom box is 236 pixels wide and 18 pixels per line plus 10. With 3 lines
                    // it is 64 pixels tall.
                    box.showBackground = false;
                    box.boxWidth = 236;
                    box.visibleLines = (byte) (box.customLines > 0 ? box.customLines : GameConfig.dialogLines);
                    box.boxHeight = 18 * box.visibleLines + 10;
                    box.x = box.customX > 0 ? box.customX : GameConfig.dialogX;
                    box.y = box.customY > 0 ? box.customY : GameConfig.dialogY;
                }
            }
            // Options are separated by '|', so "a|b|c" gives 3. Counting stops once the count
            // passes 4, so no more than 5 are counted.
            if (box.options != null) {
                box.optionCount = 1;
                box.selectedOption = 0;
                for (int i = 0; i < box.options.length(); i++) {
                    if (box.options.charAt(i) == '|') {
                        box.optionCount++;
                        if (box.optionCount > 4) {
                            break;
                        }
                    }
                }
            }
        }
        dialogActive = true;
    }

    /**
     * The record store holds five records, numbered 1 to 5. The first save creates all five, with
     * 4-byte placeholders in every slot except the one being saved, and later saves overwrite only
     * the given slot. loadGame reads these fields back in exactly this order, so the two methods
     * must change together. The method returns false when writing throws.
     */
    public final boolean saveGame(int slot, boolean force) {
        Creature creature = canvas.mapScene.findCreature(0);
        // force skips only the saveAllowed check. A player standing on any noSavePoints tile still
        // blocks the save.
        if (!canvas.mapScene.saveAllowed && !force) {
            return false;
        }
        if (canvas.mapScene.noSavePoints != null) {
            for (int i = 0; i < canvas.mapScene.noSavePoints.length / 2; i++) {
                if (creature.tileX == canvas.mapScene.noSavePoints[i << 1]
                        && creature.tileY == canvas.mapScene.noSavePoints[(i << 1) + 1]) {
                    return false;
                }
            }
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            // The store is created if it does not exist yet.
            RecordStore store = RecordStore.openRecordStore("record", true);
            // Field order: color table, party, reserve, inventory, cards, gold, sprite, sheet,
            // speed, scene and player position, encounter state, counters, animations, overlay,
            // memValue.
            for (int i = 0; i < GameConfig.colors.length; i++) {
                output.writeInt(GameConfig.colors[i]);
            }
            output.writeInt(party.size());
            for (int i = 0; i < party.size(); i++) {
                Unit unit = (Unit) party.elementAt(i);
                output.writeInt(unit.id);
                unit.write(output);
            }
            output.writeInt(reserve.size());
            for (int i = 0; i < reserve.size(); i++) {
                Unit unit = (Unit) reserve.elementAt(i);
                output.writeInt(unit.id);
                unit.write(output);
            }
            ResourceManager.writeInventory(output);
            ResourceManager.writeCards(output);
            output.writeInt(gold);
            output.writeUTF(GameConfig.playerSprite);
            output.writeUTF(playerSheet);
            output.writeByte(playerSpeed);
            output.writeInt(canvas.mapScene.sceneId);
            output.writeInt(creature.tileX);
            output.writeInt(creature.tileY);
            output.writeInt(creature.originX);
            output.writeInt(creature.originY);
            output.writeInt(creature.direction);
            output.writeInt(canvas.mapScene.encounterTimer);
            output.writeInt(GameConfig.encounterDelay);
            output.writeByte(GameConfig.encounterSteps);
            output.writeByte(GameConfig.encounterSpread);
            output.writeInt(counters.length);
            for (int i = 0; i < counters.length; i++) {
                output.writeInt(counters[i]);
            }
            canvas.scriptRunner.animator.write(output);
            output.writeBoolean(canvas.mapScene.overlayOn);
            output.writeByte(canvas.mapScene.overlayMode);
            output.writeInt(memValue);
            byte[] data = stream.toByteArray();
            // A store with more than two records counts as set up, and only the given slot is
            // overwritten. Otherwise five records are added. For example, a first save to slot 4
            // writes data to record 4 and four zero bytes to records 1, 2, 3 and 5, which loadGame
            // reads as empty because they are no longer than 4 bytes.
            if (store.getNumRecords() > 2) {
                store.setRecord(slot, data, 0, data.length);
            } else {
                for (int i = 1; i < 6; i++) {
                    if (i == slot) {
                        store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
                    } else {
                        store.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
                    }
                }
            }
            stream.close();
            store.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Reads the fields in saveGame's order, then rebuilds the world: it loads the scene at the
     * saved position, switches to the map state, and restores the encounter countdown afterwards,
     * because loadScene resets it. A record of 4 bytes or fewer counts as an empty slot and
     * returns false. After an error, the encounter timer is set to 0 and false is returned.
     */
    public final boolean loadGame(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("record", false);
            ByteArrayInputStream stream;
            if ((stream = new ByteArrayInputStream(store.getRecord(slot))).available() <= 4) {
                store.closeRecordStore();
                return false;
            }
            DataInputStream input = new DataInputStream(stream);
            for (int i = 0; i < GameConfig.colors.length; i++) {
                GameConfig.colors[i] = input.readInt();
            }
            int activeCount;
            // The party and reserve are replaced only when the saved count is above zero. A saved
            // count of 0 keeps the current list.
            if ((activeCount = input.readInt()) > 0) {
                System.gc();
                party.removeAllElements();
                for (int i = 0; i < activeCount; i++) {
                    Unit unit;
                    (unit = new Unit(input.readInt(), false)).read(input);
                    party.addElement(unit);
                }
            }
            int inactiveCount;
            if ((inactiveCount = input.readInt()) > 0) {
                System.gc();
                reserve.removeAllElements();
                for (int i = 0; i < inactiveCount; i++) {
                    Unit unit;
                    (unit = new Unit(input.readInt(), false)).read(input);
                    reserve.addElement(unit);
                }
            }
            ResourceManager.readInventory(input);
            ResourceManager.readCards(input);
            gold = input.readInt();
            GameConfig.playerSprite = null;
            GameConfig.playerSprite = input.readUTF();
            playerSheet = input.readUTF();
            playerSpeed = input.readByte();
            int sceneId = input.readInt();
            int tileX = input.readInt();
            int tileY = input.readInt();
            int originX = input.readInt();
            int originY = input.readInt();
            int direction = input.readInt();
            int encounterTimer = input.readInt();
            GameConfig.encounterDelay = input.readInt();
            GameConfig.encounterSteps = input.readByte();
            GameConfig.encounterSpread = input.readByte();
            int counterCount = input.readInt();
            // The counter array takes the saved length, so an array resized by opcode 79 comes
            // back with its saved size.
            if (counters.length != counterCount) {
                counters = null;
                counters = new int[counterCount];
            }
            for (int i = 0; i < counterCount; i++) {
                counters[i] = input.readInt();
            }
            // The saved weather values are held until the scene has loaded, because loadScene
            // stops every animation.
            int[] weather = animator.read(input);
            // This reads back the overlay flag and mode that saveGame wrote, through setMask.
            setMask(input.readBoolean(), input.readByte());
            memValue = input.readInt();
            stream.close();
            store.closeRecordStore();
            System.gc();
            loadScene(sceneId, tileX, tileY, originX, originY, direction);
            System.gc();
            setState(4, 0);
            canvas.mapScene.encounterTimer = encounterTimer;
            if (weather != null) {
                // The weather restarts under the same fixed id that opcode 69 uses, with the saved
                // values at indices 2 and 4.
                animator.start(3, 2147483646, weather[2], weather[4], null);
            }
            return true;
        } catch (Exception e) {
            canvas.mapScene.encounterTimer = 0;
            GameConfig.log(new StringBuffer().append("load game=").append(e).toString());
            return false;
        }
    }

    /**
     * eventBusy lets only one creature event start until update clears the flag before it runs
     * the next commands. The flag is released at once when there is no event to run.
     */
    public final void triggerEvent(int creatureId, int eventId) {
        if (!eventBusy) {
            eventBusy = true;
            Creature creature;
            if ((creature = canvas.mapScene.findCreature(creatureId)) != null && creature.events != null
                    && creature.events.length > 0) {
                creature.runEvent(eventId);
                return;
            }
            eventBusy = false;
        }
    }

    public final void resetEncounterTimer() {
        canvas.mapScene.resetEncounterTimer();
    }

    /**
     * Finds the first trigger with a position equal to (x, y) and appends its commands to the back
     * of the queue. The head of the queue is then offered to handleCondition in nested mode, so a
     * leading "if" whose condition fails is consumed together with its block, and false is
     * returned. true means commands are waiting, and key state is reset.
     */
    public final boolean runTrigger(int x, int y) {
        MapScene scene = canvas.mapScene;
        Object[] commands;
        found: {
            if (scene.triggers != null) {
                for (int i = 0; i < scene.triggers.size(); i++) {
                    ScriptTrigger trigger = (ScriptTrigger) scene.triggers.elementAt(i);
                    int k = 0;
                    Object[] script;
                    while (true) {
                        if (k >= trigger.positions.length) {
                            script = null;
                            break;
                        }
                        short[] pair;
                        if ((pair = (short[]) trigger.positions[k])[0] == x && pair[1] == y) {
                            script = trigger.commands;
                            break;
                        }
                        k++;
                    }
                    if (script != null) {
                        commands = script;
                        break found;
                    }
                }
            }
            commands = null;
        }
        if (commands != null) {
            enqueueCommands(commands, false);
            String[] args;
            if ((args = (String[]) commandQueue.peek()) != null) {
                if (args[0] == "if" && handleCondition(args, true)) {
                    return false;
                }
                Keys.reset();
                return true;
            }
        }
        return false;
    }

    /**
     * Runs once the encounter delay and then the per-scene timer have counted down. The zone
     * lookup uses the first zones box that contains the focus tile, or the scene default
     * otherwise.
     */
    public final void checkEncounter() {
        MapScene mapScene;
        if ((mapScene = canvas.mapScene).canvas.scriptRunner.encountersEnabled) {
            if (GameConfig.encounterDelay > 0) {
                GameConfig.encounterDelay--;
                return;
            }
            // The post-decrement compares the old value, so a timer of 2 fires on the fourth call:
            // 2, 1, 0, then -1.
            if (mapScene.encounterTimer-- < 0) {
                mapScene.resetEncounterTimer();
                // zones always has 40 entries, so the scan covers all 20 pairs and stops at the
                // first box that contains the focus tile.
                mapScene.zoneCount = mapScene.canvas.scriptRunner.zones.length;
                short[] table = mapScene.defaultEncounters;
                if (mapScene.zoneCount > 0) {
                    for (int i = 0; i < mapScene.zoneCount / 2; i++) {
                        if (mapScene.canvas.scriptRunner.zones[i << 1] != null) {
                            short[] box = (short[]) mapScene.canvas.scriptRunner.zones[i << 1];
                            if (mapScene.focus.tileX >= box[0] && mapScene.focus.tileY >= box[1]
                                    && mapScene.focus.tileX <= box[2] && mapScene.focus.tileY <= box[3]) {
                                table = (short[]) mapScene.canvas.scriptRunner.zones[(i << 1) + 1];
                                break;
                            }
                        }
                    }
                }
                // The tables are compared by reference, so the weights are rebuilt only when a
                // different table object is chosen.
                if (mapScene.encounters == table) {
                    mapScene.encountersChanged = false;
                } else {
                    mapScene.encounters = table;
                    mapScene.encountersChanged = true;
                }
                if (mapScene.encounters != null) {
                    MapScene scene = mapScene;
                    if (mapScene.encountersChanged) {
                        // cumulative weights of the encounter table
                        scene.encounterWeights = null;
                        scene.encounterWeights = new byte[scene.encounters.length / 2];
                        byte total = 0;
                        for (int i = 0; i < scene.encounters.length / 2; i++) {
                            scene.encounterWeights[i] = (byte) (total + scene.encounters[(i << 1) + 2]);
                            total = scene.encounterWeights[i];
                        }
                    }
                    // More enemies mean a smaller roll range: one enemy rolls below 100, two below
                    // 80, three below 60. Every entry whose cumulative weight is above the roll
                    // becomes a candidate, and one of those is picked at random. With weights 30
                    // and 80, a roll of 50 gives entry 1 and a roll of 10 gives either entry. When
                    // no weight is above the roll, candidates[0] is used as it stands.
                    int count = GameConfig.random(3) + 1;
                    int[] candidates = new int[mapScene.encounterWeights.length + 1];
                    String[] fight;
                    (fight = new String[count + 5])[0] = "fight";
                    fight[1] = "1";
                    fight[2] = "1";
                    fight[3] = String.valueOf(mapScene.encounters[0]);
                    fight[4] = String.valueOf(count);
                    for (int n = 0; n < count; n++) {
                        int roll = GameConfig.random(120 - count * 20);
                        int found = 0;
                        for (int i = 0; i < mapScene.encounterWeights.length; i++) {
                            if (roll < mapScene.encounterWeights[i]) {
                                candidates[found] = i;
                                found++;
                            }
                        }
                        int pick = 0;
                        if (found > 1) {
                            pick = GameConfig.random(found);
                        }
                        fight[n + 5] = String.valueOf(mapScene.encounters[(candidates[pick] << 1) + 1]);
                    }
                    Keys.reset();
                    mapScene.canvas.scriptRunner.enqueueCommands(fight, false);
                }
            }
        }
    }

    /**
     * Per-frame order: clamp gold, derive dialogActive from loadDepth, count pauseFrames down, run
     * commands when nothing blocks, freeze or unfreeze the map on waitCount, update the shake, the
     * active state, the slide animations and the effects, and finally handle the message box keys
     * and timer. Exceptions end the frame quietly.
     */
    public final void update() {
        try {
            if (gold > 99999) {
                gold = 99999;
            }
            if (gold < 0) {
                gold = 0;
            }
            dialogActive = loadDepth > 0;
            if (pauseFrames > 0) {
                pauseFrames--;
            }
            if (!dialogActive && pauseFrames == 0) {
                if (commandQueue.items.count > 0 || waitingCreature) {
                    // eventBusy is released before commands run, so a creature event may start
                    // again while they run.
                    eventBusy = false;
                    executeCommands();
                }
                // Once the last command has run and the box is idle, the dialog background is
                // hidden even without a following command.
                if (choiceArmed && messageBox.showBackground && commandQueue.items.count <= 0 && messageBox.isIdle()) {
                    messageBox.showBackground = false;
                }
            }
            // setActive is called only when waitCount crosses zero, not on every frame.
            if (waitCount > 0 && !frozen) {
                canvas.mapScene.setActive(false);
                frozen = true;
            }
            if (waitCount == 0 && frozen) {
                canvas.mapScene.setActive(true);
                frozen = false;
            }
            if (shaking) {
                shakeX = GameConfig.randomOffset(4);
                shakeY = GameConfig.randomOffset(4);
            }
            if (stateIndex != -1 && !transitioning && activeState != null) {
                activeState.update();
            }
            GameContext ctx;
            if (!(ctx = this.animator).paused) {
                for (int i = 0; i < ctx.effects.size(); i++) {
                    ctx.current = (SpriteSlot) ctx.effects.elementAt(i);
                    switch (ctx.current.type) {
                        case 2:
                            // Slide animation: every params[6]+1 frames, offset params[5] moves by
                            // params[8], up to params[7] less the extent or down to 0. params[9]
                            // set means finished. The load and wait taken when the slide started are
                            // released exactly once.
                            if (ctx.current.counter++ >= ctx.current.params[6]) {
                                ctx.current.counter = 0;
                                if (ctx.current.params[9] == 0) {
                                    switch (ctx.current.params[2]) {
                                        case 0:
                                        case 2: {
                                            int extent;
                                            if (ctx.current.params[2] == 0) {
                                                extent = ctx.current.params[4];
                                            } else {
                                                extent = ctx.current.params[3];
                                            }
                                            // Worked example with step 10, extent 40 and limit
                                            // 100: the offset goes 10, 20 up to 60. At 60, 60 + 10
                                            // + 40 = 110 is more than 100, so the offset is set to
                                            // 100 - 40 = 60 and the slide is marked finished.
                                            if (ctx.current.params[5] + ctx.current.params[8] + extent <= ctx.current.params[7]) {
                                                ctx.current.params[5] += ctx.current.params[8];
                                                break;
                                            }
                                            ctx.current.params[5] = ctx.current.params[7] - extent;
                                            ctx.current.params[9] = 1;
                                            break;
                                        }
                                        case 1:
                                        case 3:
                                            if (ctx.current.params[5] - ctx.current.params[8] > 0) {
                                                ctx.current.params[5] -= ctx.current.params[8];
                                                break;
                                            }
                                            ctx.current.params[5] = 0;
                                            ctx.current.params[9] = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (ctx.current.params[9] == 1) {
                                        ctx.canvas.scriptRunner.loadDepth--;
                                        ctx.canvas.scriptRunner.waitCount--;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            effectLayer.update();
            MessageBox box;
            // While more is true, the timer stays at 0. Once it is false, a popup closes after
            // duration frames. A normal box closes on key 4 or 5 when its length reaches the end
            // of the text, and otherwise the key moves startIndex to length - 1 for the next page.
            if ((box = this.messageBox).visible) {
                if (!box.more) {
                    int close = 0;
                    if (box.popup) {
                        if (++box.timer > box.duration) {
                            close = 1;
                        }
                    } else {
                        if (Keys.isPressed(4, false) || Keys.isPressed(5, false)) {
                            box.more = true;
                            box.startIndex = box.length - 1;
                            if (box.length >= box.text.length()) {
                                close = 1;
                            }
                        }
                        if (box.options != null) {
                            // Options wrap around: with 3 options, key 3 moves from 0 to 2, and
                            // key 1 moves from 2 to 0.
                            if (Keys.isPressed(3, true) && --box.selectedOption < 0) {
                                box.selectedOption = box.optionCount - 1;
                            }
                            if (Keys.isPressed(1, true) && ++box.selectedOption >= box.optionCount) {
                                box.selectedOption = 0;
                            }
                        }
                        Keys.reset();
                    }
                    // On close, the chosen option index goes into checkResult for scripts to test.
                    // loadDepth and waitCount drop by the same amounts showDialog added.
                    if (close != 0) {
                        if (box.options != null) {
                            box.runner.checkResult = box.selectedOption;
                            box.optionSheet = null;
                        }
                        box.visible = false;
                        box.iconName = null;
                        if (!box.nonBlocking) {
                            box.runner.loadDepth--;
                        }
                        box.runner.waitCount--;
                    }
                } else {
                    box.timer = 0;
                }
                box.frame++;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Keys are routed only to a fully switched active state. The key table is reset so it holds
     * this one key, mapped by keyCode.
     */
    public final void keyPressed(int key) {
        if (stateIndex != -1 && !transitioning && activeState != null) {
            Keys.reset();
            Keys.setKey(true, keyCode(key));
            activeState.keyPressed(key);
        }
    }

    public final void keyReleased(int key) {
        if (stateIndex != -1 && !transitioning && activeState != null) {
            Keys.reset();
            Keys.setKey(false, keyCode(key));
            activeState.keyReleased(key);
        }
    }

    public final void onHide() {
        Keys.reset();
    }

    /**
     * Marking the map dirty makes it redraw fully after the display returns.
     */
    public final void onShow() {
        if (canvas.mapScene != null) {
            canvas.mapScene.dirty = true;
        }
        Keys.reset();
    }

    /**
     * Draws in layers: the active state (shaken except in states 1 and 3), then the map animations
     * when the map is active, then the effects, the dialog background and the message box. The
     * translation is reset after the state draws, so the layers above it do not shake.
     */
    public final void render(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (shaking && stateIndex != 1 && stateIndex != 3) {
            graphics.translate(shakeX, shakeY);
        }
        if (stateIndex != -1 && !transitioning && activeState != null) {
            activeState.render(graphics);
        }
        if (shaking) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        }
        if (activeState == canvas.mapScene) {
            GameContext ctx = this.animator;
            if (!ctx.paused) {
                try {
                    for (int i = 0; i < ctx.effects.size(); i++) {
                        ctx.current = (SpriteSlot) ctx.effects.elementAt(i);
                        switch (ctx.current.type) {
                            case 1:
                                if (ctx.current.sheet != null) {
                                    ctx.current.sheet.draw(graphics, ctx.current.params[0], ctx.current.params[1]);
                                }
                                break;
                            case 2:
                                if (ctx.current.sheet != null) {
                                    int srcX = 0;
                                    int srcY = 0;
                                    // Values 0 and 1 of params[2] slide along y, and other values
                                    // slide along x, cropping a params[3] by params[4] region.
                                    if (ctx.current.params[2] != 0 && ctx.current.params[2] != 1) {
                                        srcX = ctx.current.params[5];
                                    } else {
                                        srcY = ctx.current.params[5];
                                    }
                                    DrawUtil.drawRegion(graphics, ctx.current.sheet.image, ctx.current.params[0], ctx.current.params[1],
                                            srcX, srcY, ctx.current.params[3], ctx.current.params[4], 0);
                                }
                                break;
                            case 3:
                                // When params[4] is non-zero, a flash sequence starts once counter
                                // reaches params[0]. The overlay is drawn on steps 0, 3 and 4 of
                                // five, and then the next delay is random(params[4]) + 20.
                                if (ctx.current.params[4] != 0) {
                                    if (ctx.current.counter >= ctx.current.params[0] && ctx.current.params[1] < 5) {
                                        graphics.setColor(255, 255, 255);
                                        if (ctx.current.params[1] >= 0 && ctx.current.params[1] < 1
                                                || ctx.current.params[1] >= 3 && ctx.current.params[1] <= 4) {
                                            graphics.setClip(0, 0, 240, 320);
                                            DrawUtil.fillOverlay(graphics, 0, 0, 240, 320, 12);
                                        }
                                        ctx.current.params[1]++;
                                    }
                                    ctx.current.counter++;
                                    if (ctx.current.params[1] >= 5) {
                                        ctx.current.counter = 0;
                                        ctx.current.params[1] = 0;
                                        ctx.current.params[0] = GameConfig.random(ctx.current.params[4]) + 20;
                                    }
                                }
                                graphics.setClip(0, 0, 240, 320);
                                graphics.setColor(255, 255, 255);
                                // params[2] gives the number of short slanted lines, drawn at
                                // random spots each frame from (x, y) to (x - 5, y + 15).
                                for (int k = 0; k < ctx.current.params[2]; k++) {
                                    int x = GameConfig.random(240);
                                    int y = GameConfig.random(320);
                                    graphics.drawLine(x, y, x - 5, y + 15);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    GameConfig.log(new StringBuffer().append("Extends:").append(e).toString());
                }
            }
        }
        effectLayer.draw(graphics);
        if (messageBox.showBackground) {
            graphics.drawImage(dialogImage, messageBox.x, messageBox.y, Graphics.TOP | Graphics.LEFT);
        }
        messageBox.paint(graphics);
        // When scripts are stored in plain form, a fixed notice is drawn in red on a black strip
        // at the top-left corner.
        if (GameConfig.plainScripts) {
            graphics.setClip(0, 0, 240, 320);
            String text = "\u811a\u672c\u6587\u4ef6\u672a\u52a0\u5bc6\uff01\uff01";
            graphics.setColor(0);
            graphics.fillRect(0, 0, BaseScreen.stringWidth(text), 18);
            graphics.setColor(255, 0, 0);
            BaseScreen.drawString(graphics, text, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns false, drawing nothing, unless a loading animation was loaded. Otherwise it clears
     * the screen to black, draws a fixed caption centered near the middle with the animation to
     * its left, and advances the frame, so with 6 frames a tick of 127 shows frame 1.
     */
    public final boolean drawLoading(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (GameConfig.loadingFrames > 0 && GameConfig.loadingAnim != null) {
            int x = (240 - GameConfig.textWidth("\u8bfb\u53d6\u4e2d")) / 2;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(255, 255, 255);
            graphics.drawString("\u8bfb\u53d6\u4e2d", x + 4, 155, Graphics.TOP | Graphics.LEFT);
            GameConfig.loadingAnim.drawFrame(graphics, loadingTick % GameConfig.loadingFrames, x - GameConfig.loadingAnim.getWidth(),
                    164 - GameConfig.loadingAnim.getHeight() / 2);
            loadingTick++;
            if (loadingTick > 127) {
                loadingTick = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Sets stat 3 from stat (2, 3) and stat 5 from stat (4, 3), just as setHpMp does for -1.
     */
    public final void restoreHpMp(Unit unit) {
        unit.setStat(3, 0, unit.getStat(2, 3), true);
        unit.setStat(5, 0, unit.getStat(4, 3), true);
    }

    /**
     * Level -1 means one level above the current one. A target below the current level changes
     * nothing, and the current level itself still refills hp and mp. The same experience step,
     * taken from the target level, is used for every level gained, so going from 5 to 8 calls
     * levelUp three times.
     */
    public final void raiseLevel(Unit unit, int level) {
        if (level == -1) {
            level = unit.getStat(0, 0) + 1;
        }
        if (level < unit.getStat(0, 0)) {
            return;
        }
        int step = GameConfig.expForLevel(level) - GameConfig.expForLevel(level + 1);
        int count = level - unit.getStat(0, 0);
        for (int k = 0; k < count; k++) {
            levelUp(unit, step);
        }
        restoreHpMp(unit);
    }

    public final boolean levelUp(Unit unit, int exp) {
        // The level cannot reach maxLevel: with a maximum of 50, a unit at level 49 gets false and
        // no change.
        if (unit.getStat(0, 0) + 1 >= GameConfig.maxLevel) {
            return false;
        }
        unit.setStat(0, 0, 1, false);
        unit.setStat(1, 0, Math.abs(exp), true);
        unit.setStat(2, 3, GameConfig.growthTable[unit.classId][0], false);
        unit.setStat(4, 3, GameConfig.growthTable[unit.classId][1], false);
        // Subtraction binds tighter than the shift, so class 2 reads statTable entries 4 to 7,
        // four per class.
        unit.setStat(6, 0, GameConfig.statTable[unit.classId - 1 << 2], false);
        unit.setStat(7, 0, GameConfig.statTable[(unit.classId - 1 << 2) + 1], false);
        unit.setStat(8, 0, GameConfig.statTable[(unit.classId - 1 << 2) + 2], false);
        unit.setStat(9, 0, GameConfig.statTable[(unit.classId - 1 << 2) + 3], false);
        for (int i = 0; i < GameConfig.levelRewards.size(); i++) {
            int[] reward;
            // Each reward holds a value, a kind, a level and a unit id. It applies when the level
            // read after the increment and the unit id both match. Kind 0 puts the value into a
            // free slot, and kind 1 adds the value as one item.
            if ((reward = (int[]) GameConfig.levelRewards.elementAt(i)) != null && unit.getStat(0, 0) == reward[2] && unit.id == reward[3]) {
                switch (reward[1]) {
                    case 0:
                        addToSlot(unit.id, reward[0]);
                        break;
                    case 1:
                        ResourceManager.addItem(reward[0], 1);
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Turning the overlay on loads its sheet and stores the mode. Turning it off keeps the old
     * mode but releases the sheet.
     */
    private void setMask(boolean on, int mode) {
        canvas.mapScene.overlayOn = on;
        if (on) {
            canvas.mapScene.overlayMode = mode;
            ResourceManager.load("system_28");
            canvas.mapScene.overlaySheet = ResourceManager.getSheet("system_28");
            return;
        }
        ResourceManager.release("system_28");
    }
}
