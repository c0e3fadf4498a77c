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
    /**
     * Stats 0 to 11 as listed above; stats[] holds the battle effects separately.
     */
    private final int[] base = new int[12];

    // battle state
    public boolean placed;
    public boolean dead;
    public boolean flagged;
    public boolean selected;
    public boolean highlighted;
    public boolean floating;
    public boolean drawLast;
    public boolean leveledUp;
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
    /** Queued steps, three ints each: type, arg, speed. */
    private final IntList steps = new IntList(12);
    private ObjectQueue units;
    private boolean onKnockedOut;
    private int shownValue;
    private int shownTicks;
    private boolean shownHeal;
    private final IntList equipment = new IntList(4);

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
        // Template entries 6 to 9 become attack, defence, magic and speed.
        for (int i = 0; i < 4; i++) {
            base[i + 6] = t[i + 6];
        }
        base[0] = t[2];
        base[1] = t[3];
        // HP and MP start at their maximum.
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
            // base[i - 1] is the maximum, so it must be set first: max HP 50 with HP 45 plus 20
            // gives 50, minus 60 gives 0.
            base[i] = Math.max(0, Math.min(base[i], base[i - 1]));
        }
    }

    /**
     * Equips a card, taken from the inventory when fromInventory: its bonuses hold (stat,
     * bonus) pairs added to the stats, its effects (effect, value) pairs set in stats[], such as
     * 50 double exp and 51 double money.
     */
    public void addCard(Card card, boolean fromInventory) {
        if (card == null) {
            return;
        }
        if (fromInventory) {
            ResourceManager.addItem(card.cardId, -1);
        }
        equipment.add(card.cardId);
        // An odd trailing entry is ignored.
        for (int i = 0; card.bonuses != null && i + 1 < card.bonuses.length; i += 2) {
            // Bonuses go into base and are saved by write; read therefore reapplies only the
            // effects.
            setStat(card.bonuses[i], 3, card.bonuses[i + 1], false);
        }
        applyEffects(card);
    }

    private void applyEffects(Card card) {
        for (int i = 0; card.effects != null && i + 1 < card.effects.length; i += 2) {
            // Effects overwrite the entry rather than add to it.
            stats[card.effects[i]] = card.effects[i + 1];
        }
    }

    /** Stats, skills, knock-out and equipment; the caller writes the id first. */
    public void write(DataOutputStream out) throws IOException {
        for (int i = 0; i < base.length; i++) {
            out.writeInt(base[i]);
        }
        out.writeShort(slots.length);
        for (int i = 0; i < slots.length; i++) {
            out.writeShort(slots[i]);
        }
        out.writeBoolean(knockedOut);
        out.writeShort(equipment.size);
        for (int i = 0; i < equipment.size; i++) {
            out.writeShort(equipment.data[i]);
        }
    }

    public void read(DataInputStream in) throws IOException {
        // Reads in the order write wrote.
        for (int i = 0; i < base.length; i++) {
            base[i] = in.readInt();
        }
        slots = new short[in.readShort()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = in.readShort();
        }
        knockedOut = in.readBoolean();
        // Equipment is cleared first, so reading twice does not duplicate it.
        equipment.size = 0;
        for (int n = in.readShort(); n > 0; n--) {
            equipment.add(in.readShort());
            Card card = ResourceManager.getCard(equipment.data[equipment.size - 1]);
            if (card != null) {
                applyEffects(card);
            }
        }
    }

    /** all clears the battle effects ([11] stunned, [12] sealed); otherwise a round of them passes. */
    public void updateEffects(boolean all) {
        for (int i = 11; i <= 12; i++) {
            // Negative counts rise by one per round: -2 clears after two rounds; positive values
            // stay.
            stats[i] = all ? 0 : stats[i] < 0 ? stats[i] + 1 : stats[i];
        }
    }

    /** Starts the next queued step; false, and no longer animating, when none is left. */
    public boolean reset() {
        if (steps.size == 0) {
            animating = false;
            floating = false;
            return false;
        }
        // Steps run in the order queued.
        animType = steps.data[0];
        animArg = steps.data[1];
        animSpeed = steps.data[2];
        for (int i = 0; i < 3; i++) {
            steps.removeAt(0);
        }
        animStep = 0;
        animating = true;
        return true;
    }

    /**
     * Queues one step: 1 attack, 2 skill, 3 item (arg the target, speed the card), 4 hold, 5 and 6
     * step sideways or forward by speed, 7 hit, 8 dodge, 9 leave the battle.
     */
    public void startAction(int type, int arg, int speed, int delay) {
        steps.add(type);
        steps.add(arg);
        steps.add(speed);
    }

    /**
     * Queues a turn: step forward, attack (1), use a skill (2) or an item (3) with cardId on target (a
     * unit's slotIndex, -1 all left units, -2 all right ones; knocked-out ones when onKnockedOut),
     * step back.
     */
    public void startAction(int type, ObjectQueue units, int target, boolean onKnockedOut, int cardId) {
        this.units = units;
        this.onKnockedOut = onKnockedOut;
        // Forward by speed 1, the action, then back by speed -1.
        startAction(6, 0, 1, 0);
        startAction(type, target, cardId, 0);
        startAction(6, 0, -1, 0);
        floating = true;
        drawLast = true;
    }

    /** A plain attack; true when it is over. */
    public boolean strike(int target) {
        // The party uses frames 1, 2, 3 for animStep 0 to 1, 2 to 3 and 4 onwards; right-side
        // units stay on frame 0.
        frameState = onRight ? 0 : 1 + Math.min(2, animStep / 2);
        // The hit lands only on the tick animStep equals 3.
        if (animStep == 3) {
            hit(target, null);
        }
        return animStep >= 6;
    }

    /** A skill: costs its MP (values[2]); true when it is over. */
    public boolean useSkill(int target, Card card) {
        frameState = onRight ? 0 : 5;
        if (animStep == 3) {
            // MP is taken when the skill lands, and setStat keeps it at 0 or more.
            setStat(5, 0, -card.values[2], false);
            hit(target, card);
        }
        return animStep >= 6;
    }

    /** An item, used up from the inventory by the party; true when it is over. */
    public boolean useItem(int target, Card card) {
        frameState = onRight ? 0 : 5;
        if (animStep == 3) {
            // Only the left side uses up inventory items.
            if (!onRight) {
                ResourceManager.addItem(card.cardId, -1);
            }
            hit(target, card);
        }
        return animStep >= 6;
    }

    /**
     * Applies an attack (card null) or a card to the targets. Opponents take damage: the attack
     * stat, or the card's power plus magic for a skill, less half their defence; 0 HP knocks them
     * out, and a card of type 1 stuns, type 2 seals them for values[1] rounds. Allies are healed by
     * the card's power (plus magic for a skill) and brought back when knocked out. A plain attack
     * misses one time in ten.
     */
    private void hit(int target, Card card) {
        for (int i = 0; i < units.items.count; i++) {
            Unit u = (Unit) units.get(i);
            boolean chosen = target == -1 ? !u.onRight : target == -2 ? u.onRight : u.slotIndex == target;
            // onKnockedOut picks knocked-out targets instead of standing ones, for revival.
            if (!chosen || u.dead || u.knockedOut != onKnockedOut) {
                continue;
            }
            // Magic is added only for a skill (animType 2).
            int bonus = card != null && animType == 2 ? getStat(8, 0) : 0;
            if (u.onRight == onRight) {
                u.knockedOut = false;
                u.setStat(3, 0, card.values[0] + bonus, false);
                u.show(card.values[0] + bonus, true);
            } else if (card == null && GameConfig.random(10) == 0) {
                u.startAction(8, 0, 0, 0);
            } else {
                // Attack 20 against defence 10 gives 20 - 5 plus GameConfig.random(3), and never
                // less than 1.
                int damage = Math.max(1, (card == null ? getStat(6, 0) : card.values[0] + bonus) - u.getStat(7, 0) / 2
                        + GameConfig.random(3));
                u.setStat(3, 0, -damage, false);
                u.show(damage, false);
                u.knockedOut = u.getStat(3, 0) <= 0;
                if (card != null && (card.type == 1 || card.type == 2)) {
                    // Type 1 sets stats[11], type 2 stats[12]; values[1] of 2 gives -2, cleared
                    // after two rounds.
                    u.stats[10 + card.type] = -card.values[1];
                }
                u.startAction(7, 0, 0, 0);
            }
            // Only an idle unit starts the queued step now; a busy one keeps it queued.
            if (!u.animating) {
                u.reset();
            }
        }
    }

    private void show(int value, boolean heal) {
        shownValue = value;
        shownHeal = heal;
        // Shown for 12 draws.
        shownTicks = 12;
    }

    /**
     * Enemies stand with their top at posY, the party with its feet there. A knocked-out enemy is
     * gone once its hit is shown; marks show the acting unit and the targets, and damage or healing
     * rises over the unit.
     */
    public void draw(Graphics g) {
        Sprite sheet = ResourceManager.getSheet(resourceName);
        // A knocked-out enemy stays visible until its animation ends.
        if (sheet == null || dead || onRight && knockedOut && !animating) {
            return;
        }
        int x = posX;
        int y = onRight ? posY : posY - sheet.getHeight();
        // Resets the clip so an earlier clip cannot cut off the unit.
        g.setClip(0, 0, 240, 320);
        sheet.drawFrame(g, onRight ? 0 : frameState, x, y);
        Sprite mark = ResourceManager.getSheet(selected ? "system_9" : "system_8");
        if ((selected || highlighted) && mark != null) {
            mark.draw(g, x + (sheet.getWidth() - mark.getWidth()) / 2, y - mark.getHeight() - 2);
        }
        if (shownTicks > 0) {
            shownTicks--;
            // shownTicks falls by one per draw, so the number rises 1 px each time.
            GameConfig.drawNumber(g, shownHeal ? "system_7" : "system_6", x + sheet.getWidth() / 2 + 6,
                    y + sheet.getHeight() / 2 - 12 + shownTicks, shownValue, false, false);
        }
    }
}
