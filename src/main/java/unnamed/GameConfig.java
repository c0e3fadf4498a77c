package unnamed;

import Engine.Midlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's settings and shared helpers: script parsing, data streams, text drawing, random
 * numbers, battle and level tables, and the SMS billing.
 */
public final class GameConfig {
    private static final Random rand = new Random();

    /** The stream the last openStream or openEntry opened. */
    public static DataInputStream stream;

    // settings kept in the record store "setting"
    public static int volume = 10;
    /**
     * One flag for each SMS-Billing-Code0..9 property.
     */
    public static byte[] smsPaid = new byte[10];
    public static boolean smsEnabled;
    public static boolean cheatEnabled;
    public static String smsNumber;
    public static String smsText;
    /** Whether WorkerThread sent the last SMS. */
    static boolean smsSent;

    // dialog
    public static int normalColor = 0xFFFFFF;
    public static int highlightColor = 0xFFFF00;
    public static int panelColor = 0x202060;
    public static int[] colors = new int[10];
    public static int[] anchorModes = {-1, -1};
    public static int[] padding = {8, 8, 8, 8};
    public static int dialogHeight;
    public static int dialogLines = 3;
    public static int dialogX = 2;
    public static int dialogY = 2;
    public static int rightMargin = -1;
    public static int screenMargin = 80;
    public static int messageDuration = 30;
    public static int lineLimit = 0;
    public static boolean dialogOption;
    public static byte displayMode;

    // sheets loaded by "init"
    public static int loadingFrames = 0;
    public static int extraFrames = 4;
    public static Sprite loadingAnim;
    public static Sprite extraAnim;
    public static Sprite digitSheet;
    public static Sprite frameSheet;
    public static Image cheatImage;

    // map and script state
    public static boolean altSceneEffect = false;
    public static boolean effectsDisabled = false;
    public static int[] effectParams = new int[3];
    public static int encounterSteps;
    public static int encounterSpread;
    public static String playerSprite;
    public static int playerHeight = 24;
    public static int encounterDelay;
    public static boolean plainScripts = false;

    // the text pages of GameCanvas.createMenu
    public static String helpText = "操作说明\n"
            + "方向键：在地图上行走，在菜单里移动光标。\n"
            + "确定键或左软键：确认，翻开下一页对话。\n"
            + "右软键：返回，关闭这一页。\n"
            + "\n地图\n"
            + "面向人物按确定键和他说话。走到特别的地方会发生事件。野外随时可能遇到妖怪。"
            + "地图上按左软键打开菜单，可以存档。\n"
            + "\n战斗\n"
            + "左右键选择攻击、法术、物品或逃跑，确定键执行，右软键返回上一步。"
            + "法术要消耗法力，被封印时不能使用。物品用掉就没有了。"
            + "打倒所有妖怪就能得到经验、金钱和物品，经验够了就会升级。\n"
            + "\n商店\n"
            + "上下键选择，确定键购买或出售，右软键离开。";
    public static String aboutText = "关于\n一款角色扮演游戏。\n\n版本 1.0";

    // battle
    public static String[] labels = {"", "成功逃跑了", "获得物品", "获得金钱", "", "", "升级了！", "获得经验", "战斗失败",
            "被封印了，不能使用法术", "没有", "没有可选的目标", "逃跑失败"};
    public static String skillLabel = "法术";
    public static boolean usePortraits = false;
    public static boolean allowDetails = true;
    public static int enemyY = -1;
    public static int partyY = -1;
    public static int stagger = 12;
    public static int escapeChance = 50;
    public static int fleeChance = 5;
    public static int statRange = 0;
    public static int listX = -1;
    public static int listY = -1;
    public static int menuHeight;

    // levels
    public static int maxLevel = 20;
    /** HP and MP gained a level, by class; row 0 stands for no class. */
    public static int[][] growthTable = {{0, 0}, {12, 4}, {8, 8}};
    /** Attack, defence, magic and speed gained a level, four a class from class 1. */
    public static int[] statTable = {3, 2, 1, 1, 1, 1, 3, 2};
    /** {value, type (0 skill slot, 1 item), level, unit id}, read from the event data. */
    public static Vector levelRewards = new Vector();

    /** Reads the settings, and sets the values a new game starts with. */
    public static void init(boolean reload, GameCanvas canvas, int slot) {
        playerSprite = "4*2*3";
        encounterSteps = 12;
        encounterSpread = 12;
        encounterDelay = 0;
        int[] palette = {0xFFFFFF, 0xFF4040, 0x40FF40, 0x6080FF, 0xFFFF00, 0xFF80FF, 0x40FFFF, 0xA0A0A0, 0xFFA000, 0x000000};
        System.arraycopy(palette, 0, colors, 0, colors.length);
        // Cheats depend on the property SMS-Cheat-Code0 alone.
        cheatEnabled = Midlet.getProperty("SMS-Cheat-Code0") != null;
        smsEnabled = false;
        // All flags are zeroed before the store is read, so a failed read leaves none paid.
        for (int i = 0; i < smsPaid.length; i++) {
            smsPaid[i] = 0;
            // Billing is on when any of SMS-Billing-Code0..9 is set.
            if (Midlet.getProperty("SMS-Billing-Code" + i) != null) {
                smsEnabled = true;
            }
        }
        try {
            RecordStore store = RecordStore.openRecordStore("setting", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            // Record layout: byte 0 is the volume, then one paid flag each. A shorter record fills
            // fewer flags; an empty or missing one leaves the volume as it was and the flags at 0.
            volume = data[0];
            System.arraycopy(data, 1, smsPaid, 0, Math.min(smsPaid.length, data.length - 1));
        } catch (Exception e) {
            // no settings saved yet
        }
    }

    /** Writes the volume and the paid flags to the record store. */
    public static void saveSettings(boolean paid) {
        // 11 bytes: the volume, then the 10 paid flags, the layout init reads.
        byte[] data = new byte[smsPaid.length + 1];
        data[0] = (byte) volume;
        System.arraycopy(smsPaid, 0, data, 1, smsPaid.length);
        try {
            RecordStore store = RecordStore.openRecordStore("setting", true);
            // A new store's first record gets id 1, which later saves overwrite.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            log("saveSettings:" + e);
        }
    }

    public static void log(String text) {
        System.out.println(text);
    }

    /** A decimal number with an optional sign; null or blank is 0. */
    public static int parseInt(String s) {
        if (s == null || (s = s.trim()).length() == 0) {
            return 0;
        }
        // Text that is not a number still throws NumberFormatException.
        return Integer.parseInt(s.charAt(0) == '+' ? s.substring(1) : s);
    }

    /**
     * Splits text into commands at cmdSep and each command into arguments at argSep. Text in double
     * quotes is kept whole, so an argument can hold a script of its own; a quote after a backslash
     * is text. Returns an Object[] of String[], whose names are interned.
     */
    public static Object[] parseScript(String text, char cmdSep, char argSep) {
        // For example, parseScript("say,\"a/b\"/end", '/', ',') gives {"say", "a/b"} and {"end"}.
        Vector commands = new Vector();
        Vector args = new Vector();
        StringBuffer arg = new StringBuffer();
        boolean quoted = false;
        // Runs one index past the end and reads a cmdSep there, so the last argument and command
        // are kept without a trailing separator.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : cmdSep;
            // Quotes toggle and are dropped, and separators inside them stay text. A quote after a
            // backslash is kept, and so is the backslash.
            if (i < text.length() && c == '"' && (i == 0 || text.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            } else if (i < text.length() && (quoted || c != cmdSep && c != argSep)) {
                arg.append(c);
            } else {
                args.addElement(arg.toString());
                arg.setLength(0);
                if (c == cmdSep) {
                    String[] command = new String[args.size()];
                    args.copyInto(command);
                    args.removeAllElements();
                    // Only the name is trimmed; interning makes equal names the same String
                    // object.
                    command[0] = command[0].trim().intern();
                    // Empty commands, as in "a//b" or from a trailing "/", are dropped; "," alone
                    // still makes a command of two empty arguments.
                    if (command.length > 1 || command[0].length() > 0) {
                        commands.addElement(command);
                    }
                }
            }
        }
        Object[] out = new Object[commands.size()];
        commands.copyInto(out);
        return out;
    }

    /** The [-]digits at from, or "" when there are none. */
    public static String readToken(String s, int from) {
        int end = from;
        if (end < s.length() && s.charAt(end) == '-') {
            end++;
        }
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        // A lone "-" or no digits gives ""; reading from 0, "-12x" gives "-12".
        return end > from && s.charAt(end - 1) != '-' ? s.substring(from, end) : "";
    }

    public static StringBuffer toBuffer(String s) {
        return new StringBuffer(s);
    }

    public static void openStream(String path) {
        stream = new DataInputStream(GameConfig.class.getResourceAsStream(path));
    }

    /** Entry index of a packed file is the resource /<file>/<index>. */
    public static void openEntry(String file, int index) {
        // openEntry("map", 3) opens "/map/3".
        openStream((file.startsWith("/") ? file : "/" + file) + "/" + index);
    }

    public static String readString(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    /** A script written as text; empty text is no script. */
    public static Object[] readScript(DataInputStream in) throws IOException {
        String text = readString(in);
        return text.length() == 0 ? null : parseScript(text, '/', ',');
    }

    public static ObjectQueue readQueue(DataInputStream in) throws IOException {
        Object[] script = readScript(in);
        return script == null ? null : new ObjectQueue(script);
    }

    /** A count, then that many shorts; a count of 0 is no table. */
    public static short[] readShorts(DataInputStream in) throws IOException {
        // The count is a signed short; a negative one also means no table.
        int n = in.readShort();
        if (n <= 0) {
            return null;
        }
        short[] values = new short[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /**
     * Trigger text is a script whose commands are triggers, each written as the arguments of
     * "aplace": count,x1,y1,...,"script".
     */
    public static void parseTriggers(String text, Vector out) {
        Object[] triggers = parseScript(text, '/', ',');
        for (int t = 0; t < triggers.length; t++) {
            String[] f = (String[]) triggers[t];
            // "2,1,3,4,5,\"go\"" gives tiles (1, 3) and (4, 5), with the script "go" at f[1 + 2 *
            // count].
            int count = parseInt(f[0]);
            Object[] positions = new Object[count];
            for (int i = 0; i < count; i++) {
                positions[i] = new short[]{(short) parseInt(f[1 + 2 * i]), (short) parseInt(f[2 + 2 * i])};
            }
            out.addElement(new ScriptTrigger(positions, parseScript(f[1 + 2 * count], '/', ',')));
        }
    }

    public static int random(int n) {
        // >>> 1 clears the sign bit, so the result is 0..n-1; n must be positive, and 0 throws
        // ArithmeticException.
        return (rand.nextInt() >>> 1) % n;
    }

    /** -n..n */
    public static int randomOffset(int n) {
        // n = 2 gives random(5) - 2, so -2..2.
        return random(2 * n + 1) - n;
    }

    public static int charWidth(char c) {
        return GameCanvas.smallFont.charWidth(c);
    }

    public static int stringWidth(String s) {
        return BaseScreen.stringWidth(s);
    }

    /**
     * Width of dialog text: the widest of its lines (split at \n), with \d as its 13 pixel icon and
     * the colour escapes as nothing.
     */
    public static int textWidth(String s) {
        int widest = 0;
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash as the last character is measured as an ordinary one.
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c == 'n') {
                    widest = Math.max(widest, width);
                    width = 0;
                } else if (c == 'd') {
                    width += 13;
                } else if (c == '"') {
                    width += charWidth(c);
                }
                continue;
            }
            width += charWidth(c);
        }
        return Math.max(widest, width);
    }

    public static int drawChar(Graphics g, char c, int x, int y, boolean top) {
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
        // Returns the width so callers can advance x.
        return charWidth(c);
    }

    public static void drawString(Graphics g, String s, int x, int y) {
        BaseScreen.drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(normalColor);
        // Width and height less one keep the border inside the w by h area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Digits from frames 0-9 of a sheet, starting at x, or ending at x when not leftAlign. */
    public static void drawNumber(Graphics g, String sheet, int x, int y, int value, boolean leftAlign, boolean pad) {
        Sprite digits = ResourceManager.getSheet(sheet);
        if (digits == null) {
            return;
        }
        // The sign is not drawn: -5 shows as 5.
        String text = String.valueOf(Math.abs(value));
        if (!leftAlign) {
            // Right alignment: 120 drawn with 8-pixel digits starts 24 pixels left of x.
            x -= text.length() * digits.getWidth();
        }
        for (int i = 0; i < text.length(); i++) {
            digits.drawFrame(g, text.charAt(i) - '0', x, y);
            x += digits.getWidth();
        }
    }

    /** Exp a unit needs to pass this level. */
    public static int expForLevel(int level) {
        // Level 1 needs 30 exp, level 5 needs 270.
        return 10 * level * level + 20;
    }

    /** Exp the unit still lacks to the next level; 0 or less means it levels up. */
    public static int expToNextLevel(Unit unit) {
        return expForLevel(unit.getStat(0, 0)) - unit.getStat(1, 0);
    }

    /** One Pair(name, next menu level) per name. */
    public static void buildMenu(Vector out, String[] names, Object icons, int[] next) {
        out.removeAllElements();
        for (int i = 0; i < names.length; i++) {
            // next needs at least as many entries as names.
            out.addElement(new Pair(names[i], next[i]));
        }
    }

    /** "number,text" of an SMS-Billing-Code property. */
    public static void parseBilling(String code) {
        // The text after the first comma may hold more commas; a code with no comma throws.
        int cut = code.indexOf(',');
        smsNumber = code.substring(0, cut);
        smsText = code.substring(cut + 1);
    }

    /** Sends the SMS on WorkerThread and waits for it; true when it was sent. */
    public static boolean sendSms(String number, String text) {
        smsNumber = number;
        smsText = text;
        // Cleared first, so a result from an earlier send is not returned.
        smsSent = false;
        ScriptRunner.launch();
        // Blocks the calling thread, polling every 50 ms while threadRunning is true; an interrupt
        // stops the wait and returns smsSent as it stands.
        while (ScriptRunner.threadRunning) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                break;
            }
        }
        return smsSent;
    }

    /** Sends the cheat SMS SMS-Cheat-Code<n>; true when it was sent. */
    public static boolean checkFlag(int n) {
        // The property holds "number,text", as parseBilling reads it.
        String code = Midlet.getProperty("SMS-Cheat-Code" + n);
        if (code == null) {
            return false;
        }
        parseBilling(code);
        return sendSms(smsNumber, smsText);
    }
}
