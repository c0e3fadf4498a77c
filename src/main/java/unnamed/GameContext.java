package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The pictures and weather shown over the map: kind 1 an image, kind 2 an image sliding inside a
 * window, kind 3 rain with lightning. ScriptRunner updates and draws the slots.
 */
final class GameContext {
    public GameCanvas canvas;
    public boolean paused;
    public Vector effects = new Vector();
    public SpriteSlot current;

    GameContext(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Kind 1 shows the "loadimg" image c at (a, b); kind 2 slides it inside a w by h window at (a,
     * b), from cmd: direction (0 down, 1 up, 2 right, 3 left), w, h, frame delay, step, and holds the
     * script until it ends. Kind 3 is weather a with b streaks a frame and lightning about every c
     * frames (0 = none).
     */
    public void start(int kind, int a, int b, int c, String[] cmd) {
        // Each call adds a new slot; only weather (kind 3) first removes the slots that share its
        // id.
        SpriteSlot slot = new SpriteSlot(this);
        slot.type = kind;
        if (kind == 3) {
            // A new weather with id a replaces the old one instead of stacking on it.
            stop(a);
            slot.id = a;
            slot.params[2] = b;
            slot.params[4] = c;
            // params[0] counts down to the next flash: the first is 20 frames plus
            // GameConfig.random(c) away, and with c 0 it stays 0.
            slot.params[0] = c > 0 ? GameConfig.random(c) + 20 : 0;
        } else {
            slot.id = c;
            slot.sheet = ResourceManager.getSheet("/s" + c + ".png");
            slot.params[0] = a;
            slot.params[1] = b;
            if (kind == 2) {
                int dir = GameConfig.parseInt(cmd[4]);
                slot.params[2] = dir;
                slot.params[3] = GameConfig.parseInt(cmd[5]);
                slot.params[4] = GameConfig.parseInt(cmd[6]);
                slot.params[6] = GameConfig.parseInt(cmd[7]);
                slot.params[8] = GameConfig.parseInt(cmd[8]);
                // params[7] is the image length along the slide: its height for up or down, its
                // width for left or right.
                slot.params[7] = dir < 2 ? slot.sheet.image.getHeight() : slot.sheet.image.getWidth();
                if (dir == 1 || dir == 3) {
                    // Slides up or left start at the far end. For example, a 200 pixel tall image
                    // in an 80 pixel window starts at 120.
                    slot.params[5] = slot.params[7] - (dir == 1 ? slot.params[4] : slot.params[3]);
                }
                // These two raises hold the script until the slide ends, so stop must lower them
                // again if the slide is removed early.
                canvas.scriptRunner.loadDepth++;
                canvas.scriptRunner.waitCount++;
            }
        }
        effects.addElement(slot);
    }

    /** Removes the slots of id, or all of them for -1; a slide stopped early lets the script go on. */
    public void stop(int id) {
        // Walks backwards so that removeElementAt does not skip the slot after a removed one.
        for (int i = effects.size() - 1; i >= 0; i--) {
            SpriteSlot slot = (SpriteSlot) effects.elementAt(i);
            if (id == -1 || slot.id == id) {
                // Only a slide whose params[9] is still 0 lowers the counters that start raised.
                if (slot.type == 2 && slot.params[9] == 0) {
                    canvas.scriptRunner.loadDepth--;
                    canvas.scriptRunner.waitCount--;
                }
                effects.removeElementAt(i);
            }
        }
    }

    /** Saves the weather: a flag, then its values. */
    public void write(DataOutputStream out) throws IOException {
        for (int i = 0; i < effects.size(); i++) {
            SpriteSlot slot = (SpriteSlot) effects.elementAt(i);
            if (slot.type == 3) {
                out.writeBoolean(true);
                // params[0] to params[4], in the order read returns them.
                for (int k = 0; k < 5; k++) {
                    out.writeInt(slot.params[k]);
                }
                // Only the first weather slot is saved.
                return;
            }
        }
        out.writeBoolean(false);
    }

    /** The saved weather values, or null when there was none. */
    public int[] read(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        int[] values = new int[5];
        for (int k = 0; k < 5; k++) {
            values[k] = in.readInt();
        }
        return values;
    }
}
