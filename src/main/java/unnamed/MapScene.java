package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map the player walks (state 4): three layers of 16 pixel tiles, the creatures on them, the
 * camera, tile triggers and random encounters.
 */
public final class MapScene extends BaseScreen {
    public Vector creatures = new Vector();
    public ObjectQueue pending = new ObjectQueue();
    public Vector triggers;
    public Object[] entryScript;
    public byte[] tileLayer;
    public byte[] decorLayer;
    public byte[] blockLayer;
    public int mapWidth;
    public int mapHeight;
    public Image[] images = new Image[2];
    public Graphics[] buffers = new Graphics[2];
    public int bufferIndex;
    public int offsetX;
    public int offsetY;
    public boolean dirty;
    public Creature focus;
    public boolean scrolling;
    public int scrollX;
    public int scrollY;
    public int scrollSpeed;
    public Vector loadedSheets = new Vector();
    public String tilesetName;
    public int sceneId;
    public short[] noSavePoints;
    public short[] encounters;
    public short[] defaultEncounters;
    public byte[] encounterWeights;
    public boolean encountersChanged;
    public int zoneCount;
    public int encounterTimer;
    public boolean saveAllowed = true;
    public boolean overlayOn;
    public int overlayMode;
    public Sprite overlaySheet;
    public boolean effectOn;
    /** The battle's first highlighted target; -3 is none. */
    public int[] targetIds = {-3};
    boolean active = true;

    public MapScene() {
        for (int i = 0; i < 2; i++) {
            // 272 by 352 is the 240 by 320 screen plus a 16 pixel margin on each side, which is
            // why render draws the buffer at -16, -16.
            images[i] = Image.createImage(272, 352);
            buffers[i] = images[i].getGraphics();
        }
    }

    public Creature findCreature(int id) {
        for (int i = 0; i < creatures.size(); i++) {
            Creature c = (Creature) creatures.elementAt(i);
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** The party member with this id. */
    public Unit findMember(int id) {
        Vector party = canvas.scriptRunner.party;
        for (int i = 0; i < party.size(); i++) {
            if (((Unit) party.elementAt(i)).id == id) {
                return (Unit) party.elementAt(i);
            }
        }
        return null;
    }

    /**
     * A "/mapdata" entry: width and height in tiles, the number of layers, then each layer's bytes
     * row by row: tiles, decor, block. Missing layers are empty.
     */
    public void loadMapData(DataInputStream in) throws IOException {
        mapWidth = in.readInt();
        mapHeight = in.readInt();
        int layers = in.readByte();
        // All three layers are allocated. A missing layer stays all 0, which tileFrame leaves
        // undrawn.
        tileLayer = new byte[mapWidth * mapHeight];
        decorLayer = new byte[mapWidth * mapHeight];
        blockLayer = new byte[mapWidth * mapHeight];
        in.readFully(tileLayer);
        if (layers > 1) {
            in.readFully(decorLayer);
        }
        if (layers > 2) {
            in.readFully(blockLayer);
        }
        in.close();
    }

    /** The sheet frame of a tile byte; 0 or less is not drawn. */
    public int tileFrame(byte tile) {
        return tile;
    }

    /** Centres the camera on the focus at once. */
    public void initView() {
        follow();
        dirty = true;
    }

    /** Starts a new count of steps to the next random fight. */
    public void resetEncounterTimer() {
        // With no spread the count is exactly encounterSteps.
        encounterTimer = GameConfig.encounterSteps + (GameConfig.encounterSpread > 0 ? GameConfig.random(GameConfig.encounterSpread) : 0);
    }

    /** While inactive (a dialogue or a wait is open) the player stands still; the others go on. */
    public void setActive(boolean on) {
        active = on;
    }

    public void enter() {
        dirty = true;
    }

    public void leave() {
    }

    /**
     * Scrolls the camera ("pcenter"), moves and animates the creatures, runs the event of a creature
     * that was talked to, and keeps the camera on the focus. The left soft key opens the menu (state
     * 1) while "lockmenu" allows it.
     */
    public void update() {
        ScriptRunner runner = canvas.scriptRunner;
        if (scrolling) {
            int x = offsetX;
            int y = offsetY;
            // approach moves at most scrollSpeed a tick and never overshoots. For example, 0
            // toward -50 at speed 16 goes -16, -32, -48, -50.
            offsetX = approach(offsetX, clampX(120 - scrollX), scrollSpeed);
            offsetY = approach(offsetY, clampY(160 - scrollY), scrollSpeed);
            if (offsetX == clampX(120 - scrollX) && offsetY == clampY(160 - scrollY)) {
                scrolling = false;
                // The hold the scroll keeps on the script is released once, when both axes reach
                // the target.
                runner.loadDepth--;
            }
            // The camera marks the tile buffer dirty only when it moved, so a still view is not
            // redrawn.
            dirty |= x != offsetX || y != offsetY;
        }
        for (int i = 0; i < creatures.size(); i++) {
            Creature c = (Creature) creatures.elementAt(i);
            c.action.advance(c);
            if (c.eventPending) {
                c.eventPending = false;
                if (c.autoTurn) {
                    c.turn(c.eventDirection);
                }
                // The event's commands are queued here, in update, not when the creature is talked
                // to.
                runner.enqueueCommands(c.events, false);
            }
            short[] row = frameRow(c);
            // row[2] is the frame count of the row. For example, 4 frames with frameDelay 3 show
            // each frame 3 ticks and wrap to 0 after the fourth.
            if (row != null && row[2] > 1 && --c.frameTimer <= 0) {
                c.frameTimer = c.frameDelay;
                c.frameIndex = (byte) ((c.frameIndex + 1) % row[2]);
            }
            // faceTicks counts down and hides the face frame when it reaches 0; 0 or less leaves
            // the face frame as it is.
            if (c.faceTicks > 0 && --c.faceTicks == 0) {
                c.faceFrame = -1;
            }
        }
        // Following is skipped while scrolling, so it does not undo "pcenter".
        if (!scrolling) {
            follow();
        }
        // Key 5 is read last and consumed only when every other condition holds; otherwise its
        // press stays set.
        if (enabled && canvas.menuScreen.enabled && active && runner.messageBox.isIdle() && runner.loadDepth == 0
                && Keys.isPressed(5, true)) {
            runner.setState(1, 0);
        }
    }

    private static int approach(int value, int target, int speed) {
        return value < target ? Math.min(target, value + speed) : Math.max(target, value - speed);
    }

    private int clampX(int x) {
        // A map 240 pixels wide or less is centred. For example, 10 tiles (160 pixels) gives 40. A
        // wider map keeps the offset between 240 minus its width and 0.
        return mapWidth * 16 <= 240 ? (240 - mapWidth * 16) / 2 : Math.max(240 - mapWidth * 16, Math.min(0, x));
    }

    private int clampY(int y) {
        return mapHeight * 16 <= 320 ? (320 - mapHeight * 16) / 2 : Math.max(320 - mapHeight * 16, Math.min(0, y));
    }

    private void follow() {
        if (focus != null) {
            // Puts the middle of the focus tile at screen column 120.
            int x = clampX(120 - focus.pixelX - 8);
            int y = clampY(160 - focus.pixelY - GameConfig.playerHeight / 2);
            dirty |= x != offsetX || y != offsetY;
            offsetX = x;
            offsetY = y;
        }
    }

    private static short[] frameRow(Creature c) {
        return c.frames == null || c.frames.framesByKey == null ? null : (short[]) c.frames.framesByKey.get(c.animKey);
    }

    /** The tile layer into the buffer, the creatures by their y, the decor layer and the mask. */
    public void render(Graphics g) {
        Sprite tiles = ResourceManager.getSheet(tilesetName);
        // The tile layer is drawn into the buffer only when dirty; otherwise the last buffer image
        // is reused.
        if (dirty && tileLayer != null) {
            Graphics buffer = buffers[bufferIndex];
            buffer.setClip(0, 0, 272, 352);
            buffer.setColor(0);
            buffer.fillRect(0, 0, 272, 352);
            drawLayer(buffer, tiles, tileLayer, 16);
            dirty = false;
        }
        g.drawImage(images[bufferIndex], -16, -16, Graphics.TOP | Graphics.LEFT);
        Creature[] sorted = new Creature[creatures.size()];
        creatures.copyInto(sorted);
        // Insertion sort by pixelY, so creatures lower on the map draw over higher ones. Creatures
        // with equal y keep their list order.
        for (int i = 1; i < sorted.length; i++) {
            for (int k = i; k > 0 && sorted[k - 1].pixelY > sorted[k].pixelY; k--) {
                Creature c = sorted[k];
                sorted[k] = sorted[k - 1];
                sorted[k - 1] = c;
            }
        }
        for (int i = 0; i < sorted.length; i++) {
            Creature c = sorted[i];
            short[] row = frameRow(c);
            Sprite sheet = ResourceManager.getSheet(c.sheetName);
            // A frame is centred across the tile and its bottom sits on the tile's bottom. For
            // example, a 24 by 32 frame at pixel (0, 0) draws at (offsetX - 4, offsetY - 16).
            int x = offsetX + c.pixelX + (16 - c.frameWidth) / 2;
            int y = offsetY + c.pixelY + 16 - c.frameHeight;
            if (c.shown && row != null && sheet != null) {
                // row[3] is the row's first frame in the sheet.
                sheet.drawFrame(g, row[3] + c.frameIndex, x, y);
            }
            if (c.faceFrame >= 0 && GameConfig.extraAnim != null) {
                GameConfig.extraAnim.drawFrame(g, c.faceFrame, x, y - GameConfig.extraAnim.getHeight());
            }
        }
        // Decor is drawn after the creatures so that it covers them.
        if (decorLayer != null) {
            drawLayer(g, tiles, decorLayer, 0);
        }
        if (overlayOn && overlaySheet != null) {
            int x = overlayMode == 0 && focus != null ? offsetX + focus.pixelX + 8 : 120;
            int y = overlayMode == 0 && focus != null ? offsetY + focus.pixelY + 8 : 160;
            overlaySheet.draw(g, x - overlaySheet.getWidth() / 2, y - overlaySheet.getHeight() / 2);
        }
    }

    /** The tiles of a layer that are on the screen; margin is where the screen's left edge is in g. */
    private void drawLayer(Graphics g, Sprite tiles, byte[] layer, int margin) {
        // Starts one row above the first visible one and stops at the last partly visible one. For
        // example, offsetY -40 draws rows 1 to 22.
        for (int row = Math.max(0, -offsetY / 16 - 1); row < mapHeight && row <= (320 - offsetY) / 16; row++) {
            for (int col = Math.max(0, -offsetX / 16 - 1); col < mapWidth && col <= (240 - offsetX) / 16; col++) {
                int frame = tileFrame(layer[row * mapWidth + col]);
                if (frame > 0 && tiles != null) {
                    tiles.drawFrame(g, frame, margin + offsetX + col * 16, margin + offsetY + row * 16);
                }
            }
        }
    }

    public void keyPressed(int key) {
    }
}
