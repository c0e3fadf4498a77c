/*
 * Drives the game through GameHost to check sound, pausing, the help and about pages, and SMS
 * billing. Scripts run through GameHost.run, keys are sent with press, and single pixels are
 * sampled from rendered frames. The after-test hook puts back an unpaid first item and unmuted
 * audio, because later tests expect that starting state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SoundBillingTest {

    @After
    public void unpaid() {
        // Paid flags are saved and read back when the game starts, so the reset must be saved too
        // or a paid state would carry into the next test.
        GameConfig.smsPaid[0] = 0;
        GameConfig.saveSettings(true);
        GameHost.canvas.audio.setMuted(false);
    }

    @Test
    public void songsPlayStopAndStayOffWhenSoundIsOff() throws Exception {
        GameHost.onMap();
        SoundManager audio = GameHost.canvas.audio;
        GameHost.run("playsound,2,-1", 1);
        assertEquals(2, audio.currentSong);
        assertTrue(audio.isPlaying());
        GameHost.run("stopsound", 1);
        assertFalse(audio.isPlaying());

        GameHost.restart();
        // From the title, four downs and fire reach the entry marked as turning sound off, after
        // which a playsound request starts nothing.
        for (int i = 0; i < 4; i++) {
            GameHost.press(-2);
        }
        GameHost.press(-5); // 音效：关
        assertTrue(audio.isMuted());
        GameHost.run("playsound,2,-1", 1);
        assertFalse(audio.isPlaying());
    }

    @Test
    public void hidingPausesTheGameAndAnyKeyResumesIt() throws Exception {
        GameHost.onMap();
        GameCanvas canvas = GameHost.canvas;
        GameHost.run("playsound,2,-1", 1);
        // Hiding puts the canvas in state 3 and stops playback but keeps currentSong at 2, and the
        // pause screen makes pixel (20,20) black.
        canvas.showNotify();
        canvas.hideNotify();
        assertEquals(3, GameCanvas.getState(canvas));
        assertFalse(canvas.audio.isPlaying());
        assertEquals(2, canvas.audio.currentSong);
        assertEquals("the pause screen", 0, GameHost.pixel(GameHost.frame(), 20, 20));
        canvas.showNotify();
        // A full press and release of a key leaves the pause, moves the state to 4 and plays the
        // kept song again.
        canvas.keyPressed(-2);
        canvas.keyReleased(-2);
        assertEquals(4, GameCanvas.getState(canvas));
        assertTrue("the looping song plays again", canvas.audio.isPlaying());
        GameHost.onMap();
    }

    @Test
    public void helpScrollsAndAboutIsShort() throws Exception {
        GameHost.restart();
        // Two downs and fire open help, and pixel (224,20) is the scrollbar thumb, black at the
        // top and not black once scrolled down.
        GameHost.press(-2);
        GameHost.press(-2);
        GameHost.press(-5); // 帮助
        assertEquals("the scrollbar's thumb at the top", 0, GameHost.pixel(GameHost.frame(), 224, 20));
        GameHost.press(-2);
        assertTrue("scrolled down", GameHost.pixel(GameHost.frame(), 224, 20) != 0);
        // The right soft key closes the page, one tick passes, and one more down selects about,
        // whose page shows its background colour at the same pixel because it has no scrollbar.
        GameHost.press(-7);
        GameHost.tick(1);
        GameHost.press(-2);
        GameHost.press(-5); // 关于
        assertEquals("no scrollbar", 0xA0A0FF, GameHost.pixel(GameHost.frame(), 224, 20));
        GameHost.press(-7);
        GameHost.tick(1);
    }

    @Test
    public void billingAnswersUnpaidHere() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        assertTrue(GameConfig.smsEnabled);
        // Here a send is answered as unpaid: mem[9] receives result+1, which is 1, so result was
        // 0, and the paid flag stays 0.
        GameHost.run("sendmsg,0,1/var,mem[9]=result+1", 3);
        assertEquals(1, runner.counters[9]);
        assertEquals(0, GameConfig.smsPaid[0]);
        // msginfo for item 0 opens the message box with a prompt asking to send one text message.
        GameHost.run("msginfo,0", 2);
        assertTrue(runner.messageBox.text.startsWith("发送一条短信"));
    }

    @Test
    public void aFailedSendCanEndTheGame() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        // With 0 as the second argument the unpaid answer gives a message that the game will exit,
        // and confirming it and ticking ends the game, so GameHost must build a new runner.
        GameHost.run("sendmsg,0,0", 3);
        assertEquals("发送短信失败,无法继续游戏，游戏将退出。", runner.messageBox.text);
        GameHost.press(-5);
        GameHost.tick(3);
        assertNotSame(runner, GameHost.awaitRestart(runner));
    }

    @Test
    public void aPaidItemIsNotSentAgainAndTheFlagIsKept() throws Exception {
        // The flag is set and saved before onMap so that game initialisation reads it back.
        GameConfig.smsPaid[0] = 1;
        GameConfig.saveSettings(true);
        ScriptRunner runner = GameHost.onMap();
        assertEquals("read back by init", 1, GameConfig.smsPaid[0]);
        // For an item already paid, sendmsg leaves result at 3, and msginfo with a trailing 1
        // shows no box, so the next command sets mem[9] to 1 at once.
        GameHost.run("sendmsg,0,0/var,mem[9]=result", 3);
        assertEquals(3, runner.counters[9]);
        GameHost.run("msginfo,0,1/var,mem[9]=1", 3);
        assertTrue(runner.messageBox.isIdle());
        assertEquals(1, runner.counters[9]);
    }

    @Test
    public void theBattleCheatAsksSendsAndGrantsNothingUnpaid() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        GameHost.run("fight,0,0,2,1,102", 40);
        Unit hero = (Unit) runner.party.elementAt(0);
        // In battle the 0 key asks, in the message box, whether to send a message to raise the
        // current character one level.
        GameHost.press('0');
        GameHost.tick(3);
        assertEquals("发送短信让当前角色升一级？", runner.messageBox.text);
        // -4 then fire picks the yes choice, and because billing is unpaid, stat (0,0) stays at 1,
        // the runner returns to state 3 and the box is idle.
        GameHost.press(-4);
        GameHost.press(-5); // 是
        GameHost.tick(20);
        assertEquals(1, hero.getStat(0, 0));
        assertEquals(3, runner.stateIndex);
        assertTrue(runner.messageBox.isIdle());
    }
}
