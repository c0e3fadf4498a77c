/*
 * Checks the map scene through GameHost. It covers loading scene 1's tiles and creatures, draw
 * order, tile-by-tile walking with blocking, camera moves, wandering and scripted creatures,
 * trigger tiles, random encounters and the menu keys. Positions are read from creature tile
 * coordinates, from blockLayer, and from pixel colours, which at() finds from the scene's offsetX
 * and offsetY with 16-pixel tiles. blockLayer holds one byte per tile in rows of 20, where a
 * creature marks its tile with id + 10 unless it is blocking, in which case it uses its
 * blockValue.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {
    /**
     * Colours expected at the centre of a grass tile, of the player's sprite and of creature 1's
     * sprite.
     */
    private static final int GRASS = 0x3c8c3c;
    private static final int PLAYER = 0x3060e0;
    private static final int ELDER = 0xa05020;

    private static MapScene scene() {
        return GameHost.canvas.mapScene;
    }

    private static Creature creature(int id) {
        return scene().findCreature(id);
    }

    /** The colour on the screen at a point of a map tile (dx, dy pixels into it). */
    private static int at(int col, int row, int dx, int dy) {
        // For example, tile (9, 12) with dx = dy = 8 is read at screen point (offsetX + 152,
        // offsetY + 200).
        return GameHost.pixel(GameHost.frame(), scene().offsetX + col * 16 + dx, scene().offsetY + row * 16 + dy);
    }

    /** Holds a direction until the player has walked one tile. */
    static void walk(int key) {
        // The key is held for two ticks and then released for four. The tests rely on this moving
        // the player exactly one tile.
        GameHost.canvas.keyPressed(key);
        GameHost.tick(2);
        GameHost.canvas.keyReleased(key);
        GameHost.tick(4);
    }

    @Test
    public void sceneLoadsFromItsDataAndDraws() throws Exception {
        GameHost.onMap();
        MapScene scene = scene();
        assertEquals(20, scene.mapWidth);
        assertEquals(24, scene.mapHeight);
        assertEquals("村长", creature(1).name);
        assertEquals(9, creature(1).tileX);
        assertEquals(6, creature(1).tileY);
        // Creature 1 marks its tile (9, 6) with 1 + 10 = 11, at index 6 * 20 + 9 = 129.
        assertEquals("the creature marks its tile", 11, scene.blockLayer[6 * 20 + 9]);
        assertSame(creature(0), scene.focus);
        assertEquals(PLAYER, at(9, 12, 8, 8));
        assertEquals(GRASS, at(8, 12, 8, 8));
        // Colour 0 here means the pond tile at (12, 13) is left unpainted.
        assertEquals("the pond is not drawn", 0, at(12, 13, 8, 8));
    }

    @Test
    public void creaturesAreDrawnByTheirYAndTheDecorLayerOnTop() throws Exception {
        GameHost.onMap();
        GameHost.run("msprite,1,9,13,0", 2);
        // Creature 1, moved to row 13, is drawn after the player on row 12 because it is lower.
        // Its sprite therefore covers the lower part of the player's tile.
        assertEquals("the lower creature covers the upper one", ELDER, at(9, 12, 8, 12));
        // The decor tile placed on (9, 12) is painted over creatures, so grass shows over the
        // player's tile.
        GameHost.run("map,1,9,12,1", 2);
        assertEquals(GRASS, at(9, 12, 8, 4));
    }

    @Test
    public void thePlayerWalksTileByTileAndIsStoppedByWallsAndCreatures() throws Exception {
        GameHost.onMap();
        Creature player = creature(0);
        int offsetY = scene().offsetY;
        walk(-1);
        assertEquals(11, player.tileY);
        // One step up moves offsetY by +16 as the camera follows the player.
        assertEquals("the camera follows", offsetY + 16, scene().offsetY);
        // The old tile is cleared to 0, and the new tile gets the player's mark, 0 + 10.
        assertEquals(0, scene().blockLayer[12 * 20 + 9]);
        assertEquals(10, scene().blockLayer[11 * 20 + 9]);
        // The player is placed at (1, 12) facing direction 3. The step to the left must be
        // refused.
        GameHost.run("msprite,0,1,12,3", 2);
        walk(-3);
        assertEquals("the wall stops it", 1, player.tileX);
        GameHost.run("msprite,0,9,7,0", 2);
        walk(-1);
        assertEquals("the head of the village stops it", 7, player.tileY);
        // Once sfree has been applied to creature 1, the player may step onto its row 6.
        GameHost.run("sfree,1,1", 1);
        walk(-1);
        assertEquals("a free creature does not", 6, player.tileY);
    }

    @Test
    public void pcenterScrollsTheCameraAndHoldsTheScriptUntilItArrives() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        // pcenter clears the focus and scrolls the camera. money,1 runs only once the camera
        // arrives at offsetY 0. scenter,0 then puts the camera back on the player, where offsetY
        // is expected to be -44.
        GameHost.run("pcenter,4,3,4/money,1", 3);
        assertEquals(0, runner.gold);
        assertNull(scene().focus);
        GameHost.tick(30);
        assertEquals(1, runner.gold);
        assertEquals(0, scene().offsetY);
        GameHost.run("scenter,0", 2);
        assertEquals(-44, scene().offsetY);
    }

    @Test
    public void aWanderingCreatureStaysWithinItsRange() throws Exception {
        GameHost.onMap();
        Creature child = creature(2);
        boolean moved = false;
        // Over 300 ticks creature 2, which starts at (5, 16), must stay within 2 tiles on each
        // axis and must move at least once.
        for (int i = 0; i < 300; i++) {
            GameHost.tick(1);
            assertTrue(Math.abs(child.tileX - 5) <= 2 && Math.abs(child.tileY - 16) <= 2);
            moved |= child.tileX != 5 || child.tileY != 16;
        }
        assertTrue(moved);
    }

    @Test
    public void aWalkerCannotStepIntoTheTileAnotherIsSteppingInto() throws Exception {
        GameHost.onMap();
        Creature child = creature(2);
        Creature player = creature(0);
        // The loop waits while both pixel coordinates are multiples of 16, and stops once the
        // child is part-way through a step.
        for (int i = 0; i < 300 && ((child.pixelX | child.pixelY) & 15) == 0; i++) {
            GameHost.tick(1);
        }
        int d = child.direction;
        // This finds the tile the child is stepping into by rounding toward its direction. For
        // example, pixelX 37 moving right gives (37 + 15) >> 4 = 3, while moving left gives 37 >>
        // 4 = 2.
        int col = (child.pixelX + (Actor.DX[d] > 0 ? 15 : 0)) >> 4;
        int row = (child.pixelY + (Actor.DY[d] > 0 ? 15 : 0)) >> 4;
        // the player stands beyond the child's next tile and walks towards it
        GameHost.run("msprite,0," + (col + Actor.DX[d]) + "," + (row + Actor.DY[d]) + "," + ((d + 2) & 3), 1);
        // Keys -1, -4, -2, -3 match directions 0 to 3. (d + 2) & 3 is the opposite of d, so the
        // player walks back toward the child's next tile.
        walk(new int[]{-1, -4, -2, -3}[(d + 2) & 3]);
        // The player must not move, because the child has already claimed the tile between them.
        assertEquals(col + Actor.DX[d], player.tileX);
        assertEquals(row + Actor.DY[d], player.tileY);
        GameHost.tick(20);
        byte[] block = scene().blockLayer;
        // Every creature mark must lie on its owner's current tile. In the next loop, every
        // creature's tile must hold its own mark or blockValue, so the contested step leaves no
        // stale or missing mark.
        for (int i = 0; i < block.length; i++) {
            Creature c = block[i] >= 10 ? creature(block[i] - 10) : null;
            assertTrue("a mark on an empty tile", block[i] < 10 || c != null && c.tileX == i % 20 && c.tileY == i / 20);
        }
        for (int i = 0; i < scene().creatures.size(); i++) {
            Creature c = (Creature) scene().creatures.elementAt(i);
            assertEquals("the tile of " + c.name, c.blocking ? c.blockValue : c.id + 10, block[c.tileY * 20 + c.tileX]);
        }
    }

    @Test
    public void aSerialCreatureWalksItsQueueWhileTheScriptWaits() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        // Serial 7 moves x by 2, waits, moves y by -1, turns and ends. csprite creates walker 9 at
        // (3, 8) running serial 7, and swaitani holds money,1 until the queue is done. The walker
        // should end at (5, 7).
        GameHost.run("cserial,7,\"xmove,2/wait,2/ymove,-1/turn,2/over\"/csprite,9,旅人,3,8,2,0,2,2,4*2*3,3,serial,7,0,-1"
                + "/swaitani,9/money,1", 4);
        Creature walker = creature(9);
        assertNotNull(walker);
        assertEquals(0, runner.gold);
        GameHost.tick(40);
        assertTrue(walker.finished);
        assertEquals(5, walker.tileX);
        assertEquals(7, walker.tileY);
        assertEquals(1, runner.gold);
        // xmoveto,3 puts the walker on column 3, and the later xmove,1 is relative, giving column
        // 4.
        GameHost.run("cserial,8,\"xmoveto,3/over\"/sserial,9,8", 20);
        assertEquals(3, walker.tileX);
        GameHost.run("cserial,6,\"xmove,1/over\"/sserial,9,6/swaitani,9", 20);
        assertEquals(4, walker.tileX);
        // Here swaitani is the last queued command. The scene must still become active once the
        // wait ends.
        assertTrue("a wait that ends the script is released", scene().active);
    }

    @Test
    public void creatureCommands() throws Exception {
        GameHost.onMap();
        Creature elder = creature(1);
        // setSprite,1,0 hides creature 1, so grass shows on its tile.
        GameHost.run("setSprite,1,0", 1);
        assertEquals("hidden", GRASS, at(9, 6, 8, 8));
        GameHost.run("setSprite,1,1/backward,1", 12);
        assertEquals("stepped back", 5, elder.tileY);
        // uface draws an icon 12 pixels above the tile's top edge, white at this point. A
        // faceFrame of -1 after 6 ticks means the icon has ended.
        GameHost.run("uface,1,2,5", 1);
        assertEquals("the icon over it", 0xFFFFFF, at(9, 5, 8, -12));
        GameHost.tick(6);
        assertEquals(-1, elder.faceFrame);
        GameHost.run("control,1,auto", 1);
        assertTrue(elder.action instanceof SteerAction);
        GameHost.run("dsprite,1", 1);
        assertNull(creature(1));
        // dsprite removes creature 1 and clears its mark at (9, 5), the tile it stepped back to.
        assertEquals(0, scene().blockLayer[5 * 20 + 9]);
        // sanimation is stored in GameConfig.playerSprite. splayer,3 switches the player to sheet
        // sprite_3, which has another colour at its centre.
        GameHost.run("sanimation,4*1*1/splayer,3", 1);
        assertEquals("4*1*1", GameConfig.playerSprite);
        assertEquals("sprite_3", creature(0).sheetName);
        assertEquals(0xe0a020, at(9, 12, 8, 8));
    }

    @Test
    public void steppingOnATriggerTileRunsItsScript() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        // From (12, 19), one step down runs the tile's script. It opens a message, takes the
        // player off ManualAction and disables the scene's menu.
        GameHost.run("msprite,0,12,19,2", 1);
        walk(-2);
        GameHost.tick(2);
        assertFalse(runner.messageBox.isIdle());
        assertTrue(runner.messageBox.text.startsWith("这里好像"));
        assertFalse("the player is held", creature(0).action instanceof ManualAction);
        assertFalse("the menu is locked", scene().enabled);

        runner = GameHost.onMap();
        // With mem[3] set to 1 first, the tile opens no message, and the player ends on row 20.
        GameHost.run("var,mem[3]=1/msprite,0,12,19,2", 1);
        walk(-2);
        GameHost.tick(2);
        assertTrue("it plays once", runner.messageBox.isIdle());
        assertEquals(20, creature(0).tileY);
    }

    @Test
    public void stepsStartAFightFromTheSceneOrTheZoneTable() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        GameHost.run("canfight,1", 1);
        // With encounterTimer at 0, stateIndex is still 4 after one step. After the second step
        // the default table is in use, and 20 ticks later the fight state 3 is reached.
        scene().encounterTimer = 0;
        walk(-1);
        assertEquals(4, runner.stateIndex);
        walk(-1);
        assertSame(scene().defaultEncounters, scene().encounters);
        GameHost.tick(20);
        assertEquals("the fight began", 3, runner.stateIndex);

        GameHost.onMap();
        GameHost.run("canfight,1/msprite,0,4,20,0", 2);
        // With encounterTimer at -1, the step up to (4, 19) uses that zone's table, whose entry 1
        // is expected to be 102.
        scene().encounterTimer = -1;
        walk(-1);
        assertEquals(102, scene().encounters[1]);
    }

    @Test
    public void maskAndLockmenu() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        GameHost.run("say,1,你好/money,1", 2);
        // -6 closes the open box without opening the menu. lockmenu,-1,0 then keeps -6 from
        // opening it (state 4), lockmenu,-1,1 lets it open (state 1), and -7 goes back to state 4.
        GameHost.press(-6);
        GameHost.tick(2);
        assertTrue("the left soft key closes the box", runner.messageBox.isIdle());
        assertEquals("and opens no menu", 4, runner.stateIndex);
        assertEquals(1, runner.gold);
        // mask,1 covers the map so the grass point changes colour, and mask,0 restores it.
        GameHost.run("mask,1", 1);
        assertTrue(GRASS != at(8, 12, 8, 8));
        GameHost.run("mask,0", 1);
        assertEquals(GRASS, at(8, 12, 8, 8));
        GameHost.run("lockmenu,-1,0", 1);
        GameHost.press(-6);
        GameHost.tick(1);
        assertEquals(4, runner.stateIndex);
        GameHost.run("lockmenu,-1,1", 1);
        GameHost.press(-6);
        GameHost.tick(1);
        assertEquals(1, runner.stateIndex);
        GameHost.press(-7);
        GameHost.tick(1);
        assertEquals(4, runner.stateIndex);
    }
}
