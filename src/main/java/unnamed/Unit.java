package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A party member or an enemy, built from its unit template. Stats: 0 level, 1 exp, 2 max HP, 3 HP,
 * 4 max MP, 5 MP, 6 attack, 7 defence, 8 magic, 9 speed, 11 money given when beaten.
 */
public final class Unit {
    public int id;
    public int dataId;
    public String name;
    public String resourceName;
    public String imageName;
    public int classId;
    public int status;
    public short[] slots;
    public int[] drops;
    public boolean knockedOut;
    public boolean onRight;
    /** Battle effects: [11] < 0 cannot act, [12] < 0 cannot use skills, [50] double exp, [51] double money. */
    public int[] stats = new int[52];
    private final int[] base = new int[12];

    // battle state
    public boolean placed;
    public boolean dead;
    public boolean flagged;
    public boolean selected;
    public boolean highlighted;
    public boolean floating;
    public boolean drawLast;
    public boolean pendingRemove;
    public boolean animating;
    public boolean animHold;
    public int slotIndex;
    public int posX;
    public int posY;
    public int animType;
    public int animArg;
    public int animSpeed;
    public int animStep;
    public int frameState;
    public int sortKey;
    public int cardIndex;
    public int[] stepOffsets = {0, -4, 4, -4, 4, 0};

    /** Template fields: f[2] name, f[3] battle sheet, f[4] image, f[6] skills, f[7] drops (id, chance %). */
    public Unit(int id, boolean onRight) {
        this.id = id;
        this.dataId = id;
        this.onRight = onRight;
        String[] f = ResourceManager.getTemplate(id);
        name = f[2];
        resourceName = f[3];
        imageName = f[4];
        short[] t = ResourceManager.getSpriteData(id).frames;
        classId = t[1];
        for (int i = 0; i < 4; i++) {
            base[i + 6] = t[i + 6];
        }
        base[0] = t[2];
        base[1] = t[3];
        base[2] = base[3] = t[4];
        base[4] = base[5] = t[5];
        base[11] = t[10];
        slots = ResourceManager.toShorts(f[6]);
        short[] d = ResourceManager.toShorts(f[7]);
        drops = new int[d.length];
        for (int i = 0; i < d.length; i++) {
            drops[i] = d[i];
        }
    }

    public int getStat(int i, int j) {
        return base[i];
    }

    /** abs sets the stat, otherwise v is added; HP and MP stay within 0 and their maximum. */
    public void setStat(int i, int j, int v, boolean abs) {
        base[i] = abs ? v : base[i] + v;
        if (i == 3 || i == 5) {
            base[i] = Math.max(0, Math.min(base[i], base[i - 1]));
        }
    }

    public void addCard(Card card, boolean fromInventory) {
    }

    public void write(DataOutputStream out) throws IOException {
        for (int i = 0; i < base.length; i++) {
            out.writeInt(base[i]);
        }
        out.writeShort(slots.length);
        for (int i = 0; i < slots.length; i++) {
            out.writeShort(slots[i]);
        }
        out.writeBoolean(knockedOut);
    }

    public void read(DataInputStream in) throws IOException {
        for (int i = 0; i < base.length; i++) {
            base[i] = in.readInt();
        }
        slots = new short[in.readShort()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = in.readShort();
        }
        knockedOut = in.readBoolean();
    }

    public void updateLayout(boolean all) {
    }

    public boolean reset() {
        animating = false;
        return false;
    }

    public void startAction(int type, int arg, int speed, int delay) {
    }

    public void startAction(int type, ObjectQueue units, int target, boolean onKnockedOut, int cardId) {
    }

    public boolean animate(int target) {
        return true;
    }

    public boolean attack(int target, Card card) {
        return true;
    }

    public boolean defend(int target, Card card) {
        return true;
    }

    public void draw(Graphics g) {
    }
}
