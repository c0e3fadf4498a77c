/*
 * Tests of booting and the title menu through GameHost. start must reach the title, restart
 * returns to it, and keys move the menu, open help or begin a new game. Results are checked on
 * runner state and on sampled frame pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletStartsOnTheTitleScreen() throws Exception {
        GameHost.start(); // fails unless the boot reached the title
        GameCanvas canvas = GameHost.canvas;
        GameHost.restart();
        // After restart the script runner is the current screen, in state 0, with the title
        // background colour at pixel (5,5).
        assertSame(canvas.scriptRunner, GameCanvas.getCurrentScreen(canvas));
        assertEquals(0, canvas.scriptRunner.stateIndex);
        assertEquals("title background", 0x183060, GameHost.pixel(GameHost.frame(), 5, 5));
    }

    @Test
    public void titleMenuMovesAndOpensHelp() throws Exception {
        GameHost.restart();
        GameHost.press(-2); // down: continue
        GameHost.press(-2); // down: help
        GameHost.press(-5); // fire
        assertEquals("help page", 0xA0A0FF, GameHost.pixel(GameHost.frame(), 120, 300));
        GameHost.press(-7); // right soft key closes it
        GameHost.tick(1);
        assertEquals("back on the title", 0x183060, GameHost.pixel(GameHost.frame(), 5, 5));
    }

    @Test
    public void newGameRunsScriptZeroOntoTheMap() throws Exception {
        ScriptRunner runner = GameHost.restart();
        // Fire on the first entry starts a new game, and after 60 ticks the party has one member,
        // the runner is in state 4 on scene 1, and the box has a speaker.
        GameHost.press(-5); // new game
        GameHost.tick(60);
        assertEquals(1, runner.party.size());
        assertEquals(4, runner.stateIndex);
        assertEquals(1, runner.canvas.mapScene.sceneId);
        assertEquals("李逍遥", runner.messageBox.speaker);
    }
}
