package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletStartsOnTheTitleScreen() throws Exception {
        GameCanvas canvas = GameHost.start();
        assertSame(canvas.scriptRunner, GameCanvas.getCurrentScreen(canvas));
        assertEquals(0, canvas.scriptRunner.stateIndex);
        Image frame = Image.createImage(240, 320);
        canvas.paint(frame.getGraphics());
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        assertEquals("title background", 0x183060, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void titleMenuMovesAndOpensHelp() throws Exception {
        GameCanvas canvas = GameHost.start();
        GameHost.press(-2); // down: continue
        GameHost.press(-2); // down: help
        GameHost.press(-5); // fire
        Image frame = Image.createImage(240, 320);
        canvas.paint(frame.getGraphics());
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, 120, 300, 1, 1);
        assertEquals("help page", 0xA0A0FF, pixel[0] & 0xFFFFFF);
        GameHost.press(-7); // right soft key closes it
        GameHost.tick(1);
        canvas.paint(frame.getGraphics());
        frame.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        assertEquals("back on the title", 0x183060, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void newGameRunsScriptZero() throws Exception {
        ScriptRunner runner = GameHost.restart();
        GameHost.press(-5); // new game
        GameHost.tick(2);
        assertEquals(1, runner.activeSprites.size());
    }
}
