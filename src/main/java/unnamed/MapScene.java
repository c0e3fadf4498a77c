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
    private boolean active = true;

    public MapScene() {
        for (int i = 0; i < 2; i++) {
            images[i] = Image.createImage(272, 352);
            buffers[i] = images[i].getGraphics();
        }
    }

    public Creature findCreature(int id) {
        for (int i = 0; i < creatures.size(); i++) {
            Creature c = (Creature) creatures.elementAt(i);
            if (c.typeId == id) {
                return c;
            }
        }
        return null;
    }

    /** The party member with this id. */
    public Unit findMember(int id) {
        Vector party = canvas.scriptRunner.activeSprites;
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

    public void initView() {
        dirty = true;
    }

    /** Starts a new count of steps to the next random fight. */
    public void refresh() {
        encounterTimer = GameConfig.sceneMode + (GameConfig.sceneVariant > 0 ? GameConfig.random(GameConfig.sceneVariant) : 0);
    }

    public void setActive(boolean on) {
        active = on;
    }

    public void enter() {
        dirty = true;
    }

    public void leave() {
    }

    public void update() {
    }

    public void render(Graphics g) {
        g.drawImage(images[bufferIndex], -16, -16, Graphics.TOP | Graphics.LEFT);
    }

    public void keyPressed(int key) {
    }
}
