/*
 * Holds static caches of image sheets, frame layouts and actions keyed by name, plus the data
 * parsed from the event file. readEvents clears and refills the scripts, cards, unit templates,
 * unit fields, inventory and level rewards, so card lookups afterwards return the Card objects it
 * built. The inventory holds those same Card objects and tracks ownership through each card's
 * count, which addItem keeps at zero or above. Saved inventory and card fields are matched back to
 * cards by id, so readEvents has to run before readInventory or readCards.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Caches of image sheets, frame layouts and actions, and the event data: scripts, cards, unit
 * templates and the inventory.
 */
public final class ResourceManager {
    private static final Hashtable sheets = new Hashtable();
    private static final Hashtable layouts = new Hashtable();
    private static final Hashtable actions = new Hashtable();
    private static final Hashtable scripts = new Hashtable();
    private static final Hashtable cards = new Hashtable();
    private static final Hashtable templates = new Hashtable();
    private static final Hashtable units = new Hashtable();
    /** Owned items in the order they were first got; each Card's count is how many are owned. */
    private static final Vector inventory = new Vector();

    /** "system_25" is /system/25.png, "/mappic_2" /mappic/2.png, "system_4_1" /system/4_1.png. */
    private static Image loadImage(String name) {
        // A leading slash is dropped, so "/mappic_2" and "mappic_2" name the same file.
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        // Only the first underscore splits folder from file, so "system_4_1" keeps "4_1" as the
        // file name. Names must contain an underscore, because cut -1 makes substring throw.
        int cut = name.indexOf('_');
        return GameCanvas.loadImage("/" + name.substring(0, cut) + "/" + name.substring(cut + 1) + ".png");
    }

    /** The whole image as one frame. */
    public static void load(String name) {
        // Loads once per name and later calls keep the cached sheet. putImage stores nothing for a
        // null image, so a later call tries again.
        if (sheets.get(name) == null) {
            putImage(loadImage(name), name);
        }
    }

    /** n frames side by side, or -n frames stacked when n is negative. */
    public static void loadFrames(String name, int n) {
        Image image = loadImage(name);
        if (image != null) {
            // Example: a 96 by 32 image with n 3 gives 32 by 32 frames; with n -2 it gives 96 by
            // 16 frames. Unlike load, this replaces any cached sheet.
            if (n > 0) {
                sheets.put(name, new Sprite(image, image.getWidth() / n, image.getHeight()));
            } else {
                sheets.put(name, new Sprite(image, image.getWidth(), image.getHeight() / -n));
            }
        }
    }

    /** Frames of w by h pixels. */
    public static void loadSheet(String name, int w, int h) {
        Image image = loadImage(name);
        if (image != null) {
            sheets.put(name, new Sprite(image, w, h));
        }
    }

    public static void putImage(Image image, String name) {
        if (image != null) {
            sheets.put(name, new Sprite(image, image.getWidth(), image.getHeight()));
        }
    }

    public static Sprite getSheet(String name) {
        // Hashtable rejects null keys, hence the check.
        return name == null ? null : (Sprite) sheets.get(name);
    }

    public static void release(String name) {
        if (name != null) {
            sheets.remove(name);
        }
    }

    public static void putLayout(String name, FrameLayout layout) {
        layouts.put(name, layout);
    }

    public static FrameLayout getLayout(String name) {
        return (FrameLayout) layouts.get(name);
    }

    public static void putAction(String name, Actor action) {
        actions.put(name, action);
    }

    public static Actor getAction(String name) {
        return (Actor) actions.get(name);
    }

    /**
     * Reads /event.bin, UTF-8 text. A line "@script,n" starts script n, and the command lines after
     * it (commands split by '/', arguments by ',') belong to it. "@card,id,name,kind,level,price,
     * type,"values"" is a skill or item, "@unit,id,name,sheet,image,"template","skills","drops"" a
     * unit template and "@reward,value,type,level,unit" a level reward. Lines starting with '#' are
     * comments.
     */
    public static void readEvents(DataInputStream in) throws IOException {
        // The whole stream is read into memory because the file is decoded as one UTF-8 string.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            bytes.write(b);
        }
        in.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        // Every table is emptied first, so a second call replaces the data rather than merging
        // with it.
        scripts.clear();
        cards.clear();
        templates.clear();
        units.clear();
        inventory.removeAllElements();
        GameConfig.levelRewards.removeAllElements();
        Vector script = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            // trim also drops a trailing '\r', so both '\n' and "\r\n" line ends work.
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            // The '@' is cut off before parsing, so f[0] is the record tag.
            Object[] commands = GameConfig.parseScript(line.charAt(0) == '@' ? line.substring(1) : line, '/', ',');
            if (line.charAt(0) != '@') {
                // Command lines that come before any "@script" line, or after another kind of
                // record, are dropped because script is null there.
                for (int i = 0; script != null && i < commands.length; i++) {
                    script.addElement(commands[i]);
                }
                continue;
            }
            String[] f = (String[]) commands[0];
            // Every '@' line ends the current script; only "@script" opens a new one, and an
            // unknown tag is skipped.
            script = null;
            if (f[0].equals("script")) {
                script = new Vector();
                // A repeated script number replaces the earlier list.
                scripts.put(new Integer(GameConfig.parseInt(f[1])), script);
            } else if (f[0].equals("card")) {
                Card card = new Card(GameConfig.parseInt(f[1]), f[2], GameConfig.parseInt(f[3]), GameConfig.parseInt(f[4]),
                        GameConfig.parseInt(f[5]), GameConfig.parseInt(f[6]), toShorts(f[7]));
                // Optional fields f[8] and f[9] become bonuses and effects; when they are absent,
                // those fields keep whatever the constructor set.
                if (f.length > 8) {
                    card.bonuses = toShorts(f[8]);
                }
                if (f.length > 9) {
                    card.effects = toShorts(f[9]);
                }
                cards.put(new Integer(card.cardId), card);
            } else if (f[0].equals("unit")) {
                // f[5] is the template list; the whole field array is also kept for getTemplate.
                templates.put(new Integer(GameConfig.parseInt(f[1])), new SpriteData(toShorts(f[5])));
                units.put(new Integer(GameConfig.parseInt(f[1])), f);
            } else if (f[0].equals("reward")) {
                // Each reward is kept as {value, type, level, unit}, in file order.
                GameConfig.levelRewards.addElement(new int[]{GameConfig.parseInt(f[1]), GameConfig.parseInt(f[2]),
                        GameConfig.parseInt(f[3]), GameConfig.parseInt(f[4])});
            }
        }
    }

    /** "3,0,12" as {3, 0, 12}; an empty text gives an empty array. */
    static short[] toShorts(String list) {
        // Null is treated like empty text.
        if (list == null || list.length() == 0) {
            return new short[0];
        }
        // Only the first command is used, so anything after a '/' is lost. Values are narrowed to
        // short, so numbers outside -32768 to 32767 wrap.
        String[] parts = (String[]) GameConfig.parseScript(list, '/', ',')[0];
        short[] values = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = (short) GameConfig.parseInt(parts[i]);
        }
        return values;
    }

    public static Object[] getScript(int n) {
        Vector script = (Vector) scripts.get(new Integer(n));
        if (script == null) {
            return null;
        }
        // Returns a new array on each call, so callers cannot change the stored list. The command
        // arrays inside it are shared.
        Object[] commands = new Object[script.size()];
        script.copyInto(commands);
        return commands;
    }

    public static Card getCard(int id) {
        return (Card) cards.get(new Integer(id));
    }

    public static SpriteData getSpriteData(int id) {
        return (SpriteData) templates.get(new Integer(id));
    }

    /** The fields of unit template id: name f[2], sheet f[3], image f[4], skills f[6], drops f[7]. */
    static String[] getTemplate(int id) {
        return (String[]) units.get(new Integer(id));
    }

    /** Adds n of item id to the inventory, or takes -n away; n == 0 removes the item. */
    public static void addItem(int id, int n) {
        Card card = getCard(id);
        // Unknown ids are ignored.
        if (card == null) {
            return;
        }
        if (!inventory.contains(card)) {
            // A card that is not owned starts from 0, so a count left over from an earlier removal
            // never carries over.
            card.count = 0;
            inventory.addElement(card);
        }
        card.count += n;
        // Example: owning 2 and calling addItem(id, -3) gives -1, which is set back to 0 and the
        // card is removed; addItem(id, 0) removes the card at once.
        if (n == 0 || card.count <= 0) {
            card.count = 0;
            inventory.removeElement(card);
        }
    }

    /** out becomes the cards of the non-zero ids. */
    public static void fillCards(short[] ids, Vector out, int context) {
        out.removeAllElements();
        for (int i = 0; i < ids.length; i++) {
            Card card;
            // Zero ids and ids with no card are skipped; context is not used.
            if (ids[i] != 0 && (card = getCard(ids[i])) != null) {
                out.addElement(card);
            }
        }
    }

    /** out becomes the owned items whose kind is one of kinds. */
    public static void dealCards(short[] kinds, Vector out, int context) {
        out.removeAllElements();
        for (int i = 0; i < inventory.size(); i++) {
            Card card = (Card) inventory.elementAt(i);
            for (int k = 0; k < kinds.length; k++) {
                if (card.kind == kinds[k]) {
                    out.addElement(card);
                    // The break adds a card only once, even when its kind appears twice in kinds.
                    // The result keeps inventory order.
                    break;
                }
            }
        }
    }

    public static void writeInventory(DataOutputStream out) throws IOException {
        out.writeInt(inventory.size());
        for (int i = 0; i < inventory.size(); i++) {
            Card card = (Card) inventory.elementAt(i);
            out.writeInt(card.cardId);
            out.writeInt(card.count);
        }
    }

    public static void readInventory(DataInputStream in) throws IOException {
        // Counts are zeroed before the list is emptied, so cards missing from the save do not keep
        // their old counts.
        for (int i = 0; i < inventory.size(); i++) {
            ((Card) inventory.elementAt(i)).count = 0;
        }
        inventory.removeAllElements();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            int id = in.readInt();
            // Going through addItem drops unknown ids and entries whose count is zero or less.
            addItem(id, in.readInt());
        }
    }

    /** The fields scripts can change ("setitem", "shop"), for every card. */
    public static void writeCards(DataOutputStream out) throws IOException {
        out.writeInt(cards.size());
        // Cards come out in Hashtable order; readCards finds each one by id, so the order does not
        // matter.
        for (Enumeration e = cards.elements(); e.hasMoreElements(); ) {
            Card card = (Card) e.nextElement();
            out.writeInt(card.cardId);
            out.writeInt(card.state);
            out.writeByte(card.type);
            out.writeInt(card.price);
            writeShorts(out, card.bonuses);
            writeShorts(out, card.effects);
        }
    }

    public static void readCards(DataInputStream in) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            // All fields are read even for an unknown id, so the stream stays aligned for the next
            // record.
            Card card = getCard(in.readInt());
            int state = in.readInt();
            byte type = in.readByte();
            int value = in.readInt();
            short[] primary = GameConfig.readShorts(in);
            short[] secondary = GameConfig.readShorts(in);
            if (card != null) {
                card.state = state;
                card.type = type;
                card.price = value;
                card.bonuses = primary;
                card.effects = secondary;
            }
        }
    }

    /** The counterpart of GameConfig.readShorts: count, then the values; null is written as 0. */
    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        // A null array writes a count of 0 and no values.
        out.writeShort(values == null ? 0 : values.length);
        for (int i = 0; values != null && i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }
}
