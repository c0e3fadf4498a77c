/*
 * Drives the game through GameHost scripts and key presses to check message box commands (say,
 * choose, info, list), control flow (if, cevent and trigger, halt, memsize), delay and items,
 * screen effects, sliding images and weather. Each test starts from GameHost.onMap, queues a
 * script with run, ticks, then checks the ScriptRunner's gold, counters or checkResult, or pixels
 * of a painted frame. A trailing money command serves as a marker: a change in gold shows the
 * script has moved past the command before it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DialogueTest {
    /** Text three boxes long, whatever the font. */
    private static String longText() {
        String text = "";
        // The sentence is appended until GameConfig.stringWidth reaches 3 * 3 * 240 = 2160 pixels.
        // This makes the length follow the font's metrics rather than a fixed character count.
        while (GameConfig.stringWidth(text) < 3 * 3 * 240) {
            text += "这句话说得很长很长，要占好几行才能说完。";
        }
        return text;
    }

    @Test
    public void sayNamesTheSpeakerShowsThePortraitAndPagesOnFire() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        MessageBox box = runner.messageBox;
        // The box must name speaker 1 and show portrait say_head1. The $$1 in the text comes out
        // as card 1's name followed by the colon.
        GameHost.run("sethead,1,2/say,1,$$1：" + longText() + "/money,5", 2);
        assertEquals("村长", box.speaker);
        assertEquals("say_head1", box.iconName);
        assertTrue(box.text.startsWith("止血草："));
        // box.length marks the end of the shown page. Since it is shorter than the whole text, the
        // text was split into pages.
        int pageEnd = box.length;
        assertTrue("the text pages", pageEnd < box.text.length());
        GameHost.tick(3);
        assertEquals("the page keeps its lines after the first frame", pageEnd, box.length);
        assertEquals("dialogue background", 0x303050, GameHost.pixel(GameHost.frame(), 120, 300));
        int pages = 1;
        // Each fire press (-5) turns a page. Gold must stay 0 while the box is open and become 5
        // once it is idle, so the expected value flips on the last pass.
        while (!box.isIdle()) {
            GameHost.press(-5);
            GameHost.tick(2);
            pages++;
            assertEquals("the script waits while the box is open", box.isIdle() ? 5 : 0, runner.gold);
        }
        // pages counts the first page too, so text three boxes long must take more than two pages.
        assertTrue(pages > 2);
        assertEquals(0, runner.loadDepth);
    }

    @Test
    public void chooseMovesWithLeftRightAndReturnsThePick() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        GameHost.run("choose,1,去哪里？,东|西|南", 2);
        assertEquals(3, runner.messageBox.optionCount);
        // From the first option, two presses right and one left end on index 1. The fire press
        // stores that index in checkResult.
        GameHost.press(-4); // right
        GameHost.press(-4);
        GameHost.press(-3); // left
        GameHost.tick(1);
        GameHost.press(-5);
        GameHost.tick(1);
        assertEquals(1, runner.checkResult);
        assertTrue(runner.messageBox.isIdle());
    }

    @Test
    public void infoIsACentredPopupThatClosesByItself() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        MessageBox box = runner.messageBox;
        // The Java escape leaves a backslash followed by n in the script. info is expected to
        // split the text there into two lines.
        GameHost.run("info,上一行\\n下一行很长很长/money,1", 2);
        assertTrue(box.popup);
        assertEquals(2, box.lineCount);
        // The popup is centred on the 240×320 screen, at x = (240 - boxWidth) / 2 and y = (320 -
        // boxHeight) / 2.
        assertEquals((240 - box.boxWidth) / 2, box.x);
        assertEquals((320 - box.boxHeight) / 2, box.y);
        assertEquals(0, runner.gold);
        // No key is pressed. After messageDuration ticks the popup closes itself, and the queued
        // money,1 runs.
        GameHost.tick(GameConfig.messageDuration + 2);
        assertTrue(box.isIdle());
        assertEquals(1, runner.gold);
    }

    @Test
    public void listWindowHoldsTheScriptUntilFire() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        // After 20 ticks the list is still open and gold is still 0. Only the fire press lets
        // money,7 run.
        GameHost.run("list,-1,获得物品,1,2/money,7", 20);
        assertEquals("list panel", GameConfig.panelColor, GameHost.pixel(GameHost.frame(), 120, 160));
        assertEquals(0, runner.gold);
        GameHost.press(-5);
        GameHost.tick(2);
        assertEquals(7, runner.gold);
        // setlist places the list in a custom rectangle from (10, 20), so the point (12, 30) shows
        // the panel colour. EffectLayer.settings[1] is expected to read 3 with this layout and 5
        // after setlist,reset.
        GameHost.run("setlist,10,20,100,60/list,-1,x,1,2", 2);
        assertEquals(3, EffectLayer.settings[1]);
        assertEquals("custom list panel", GameConfig.panelColor, GameHost.pixel(GameHost.frame(), 12, 30));
        GameHost.press(-5);
        GameHost.run("setlist,reset", 2);
        assertEquals(5, EffectLayer.settings[1]);
    }

    @Test
    public void ifSkipsToTheMatchingEndAndVarSetsCounters() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        // The outer if holds because mem[2] is 1. The inner if fails, so the script skips to its
        // own end and passes over money,1, then runs money,10. The last if tests result==9, which
        // is false, so money,100 is skipped and gold ends at 10.
        GameHost.run("var,mem[2]=1/if,mem[2]==1/if,mem[2]==2/money,1/end/money,10/end/if,result==9/money,100/end", 3);
        assertEquals(10, runner.gold);
        // cevent stores script 5, and each trigger,-5 runs it. Two runs add 3 + 3 gold (10 → 16)
        // and 2 + 2 to mem[4].
        GameHost.run("cevent,5,\"money,3/var,mem[4]+=2\"/trigger,-5/trigger,-5", 3);
        assertEquals(16, runner.gold);
        assertEquals(4, runner.counters[4]);
        // After halt, the queued money,50 never runs.
        GameHost.run("halt/money,50", 3);
        assertEquals(16, runner.gold);
        GameHost.run("memsize,5", 1);
        assertEquals(5, runner.counters.length);
    }

    @Test
    public void delayItemAndRemove() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        // delay,6 holds the script: gold is still 0 after 4 ticks, and 4 more ticks pass the
        // delay.
        GameHost.run("delay,6/money,1", 4);
        assertEquals(0, runner.gold);
        GameHost.tick(4);
        assertEquals(1, runner.gold);
        Card herb = ResourceManager.getCard(1);
        GameHost.run("item,1,3", 1);
        assertEquals(3, herb.count);
        GameHost.run("remove,1", 1);
        assertEquals(0, herb.count);
    }

    @Test
    public void effectsHoldTheScriptUntilTheyEnd() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        // Effect 4 still holds the script after 20 ticks, and 25 more ticks finish it.
        GameHost.run("effect,4/money,1", 20);
        assertEquals(0, runner.gold);
        GameHost.tick(25);
        assertEquals(1, runner.gold);
        // every scene after the first is closed by effect 0 before it loads
        GameHost.run("msprite,0,3,3,0/scene,1,9,12,0", 3);
        Creature player = runner.canvas.mapScene.findCreature(0);
        assertEquals(3, player.tileX);
        // Right after the scene command the player is still on its old column 3. Column 9 of the
        // new scene applies only after the closing effect has run.
        GameHost.tick(15);
        assertEquals(9, runner.canvas.mapScene.findCreature(0).tileX);
    }

    @Test
    public void wideBarsAndTint() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        int before = GameHost.pixel(GameHost.frame(), 120, 200);
        // With setwide,30 the pixel at y 310 turns to 0, and salpha tints the map, changing the
        // pixel at y 200 and setting effectOn. setwide,0 and salpha,0 must undo both.
        GameHost.run("setwide,30/salpha,8,255,0,0,1", 40);
        assertEquals(0, GameHost.pixel(GameHost.frame(), 120, 310));
        assertTrue(runner.canvas.mapScene.effectOn);
        assertTrue(before != GameHost.pixel(GameHost.frame(), 120, 200));
        GameHost.run("setwide,0/salpha,0", 30);
        assertFalse(runner.canvas.mapScene.effectOn);
        assertEquals(before, GameHost.pixel(GameHost.frame(), 120, 200));
    }

    @Test
    public void slidingImageHoldsTheScriptAndStaysInsideItsImage() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        // The map's own colour at this point, kept so the test can check that freeimg restores it.
        int map = GameHost.pixel(GameHost.frame(), 20, 48);
        // The slide holds the script: gold is still 0 after 30 ticks, and 20 more ticks end the
        // slide and run money,1.
        GameHost.run("loadimg,1/showimg,1,0,0,0,40,96,1,7/money,1", 30);
        assertEquals(0, runner.gold);
        GameHost.tick(20);
        assertEquals(1, runner.gold);
        assertEquals("still drawn once the slide has ended", 0x8060c0, GameHost.pixel(GameHost.frame(), 20, 48));
        // A second slide with other arguments also holds the script until it ends, and leaves the
        // image at the same point.
        GameHost.run("showimg,1/showimg,1,0,0,1,40,96,0,8/money,1", 25);
        assertEquals(2, runner.gold);
        assertEquals(0x8060c0, GameHost.pixel(GameHost.frame(), 20, 48));
        GameHost.run("showimg,1/freeimg,1", 2);
        assertEquals(map, GameHost.pixel(GameHost.frame(), 20, 48));
    }

    @Test
    public void weatherDrawsRainUntilStopped() throws Exception {
        GameHost.onMap();
        // Rain is counted as pure white pixels. After seffect,0 none may remain, so the map itself
        // must have no pure white pixel.
        GameHost.run("seffect,1,40,0", 2);
        assertTrue(whitePixels() > 0);
        GameHost.run("seffect,0,1", 2);
        assertEquals(0, whitePixels());
    }

    /**
     * Counts pixels whose RGB, with alpha masked off, is exactly white in a newly painted 240×320
     * frame.
     */
    private static int whitePixels() {
        javax.microedition.lcdui.Image frame = GameHost.frame();
        int[] rgb = new int[240 * 320];
        frame.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int white = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
                white++;
            }
        }
        return white;
    }
}
