package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MapTest {

    @Test
    public void fireFacingACreatureRunsItsEvent() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        for (int i = 0; i < 5; i++) {
            walk(-1);
        }
        Creature player = runner.canvas.mapScene.findCreature(0);
        assertEquals(7, player.animEnd);
        GameHost.press(-5);
        GameHost.tick(3);
        assertFalse("the head of the village talks", runner.messageBox.isVisible());
        assertEquals("村长", runner.messageBox.text);
    }

    /** Holds a direction until the player has walked one tile. */
    static void walk(int key) {
        GameHost.canvas.keyPressed(key);
        GameHost.tick(2);
        GameHost.canvas.keyReleased(key);
        GameHost.tick(4);
    }
}
