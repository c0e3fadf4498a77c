/*
 * Tests battles end to end through GameHost: each test starts on the map, runs a setup script and
 * a fight command until battle state 3 is reached, then presses keys and advances ticks. The
 * checks read drawn pixels, stats, gold, inventory counts, counters, music and the runner's state.
 * Some tests change the static escape odds and stat range, which are put back after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BattleTest {
    private ScriptRunner runner;

    /**
     * Tests change these statics; resetting them to 50 and 0 keeps later tests on the same odds.
     */
    @After
    public void restoreOdds() {
        GameConfig.escapeChance = 50;
        GameConfig.statRange = 0;
    }

    private Unit hero() {
        return (Unit) runner.party.elementAt(0);
    }

    /** Starts a fight from the map and waits for the party's first turn (enemies may flee only when escape is allowed). */
    private void fight(String setup, String fight) throws Exception {
        // Setup and fight run as one script joined by '/' for 40 ticks; the assert then requires
        // the battle to have begun.
        runner = GameHost.onMap();
        GameHost.run(setup + "/" + fight, 40);
        assertEquals(3, runner.stateIndex);
    }

    /** Presses fire until the battle is over and the map is back. */
    private void fightToTheEnd() {
        // At most 200 presses, so a battle that never ends stops the loop instead of hanging; 40
        // more ticks let the map come back.
        for (int i = 0; i < 200 && runner.stateIndex == 3; i++) {
            GameHost.press(-5);
            GameHost.tick(8);
        }
        GameHost.tick(40);
    }

    @Test
    public void fightDrawsTheBackgroundTheUnitsAndThePanel() throws Exception {
        fight("playsound,5,-1", "fight,1,0,2,1,101");
        javax.microedition.lcdui.Image frame = GameHost.frame();
        assertEquals("battle ground", 0x3c8c3c, GameHost.pixel(frame, 10, 150));
        assertEquals("enemy", 0x60a040, GameHost.pixel(frame, 120, 80));
        assertEquals("party", 0x3060e0, GameHost.pixel(frame, 120, 225));
        assertEquals("panel", 0x404060, GameHost.pixel(frame, 200, 300));
        assertEquals("battle music", 1, GameHost.canvas.audio.currentSong);
        assertEquals("the 0 key's hint", 0x40a040, GameHost.pixel(frame, 235, 5));
        GameHost.press(-5); // 攻击
        GameHost.tick(2);
        frame = GameHost.frame();
        assertEquals("the target list", GameConfig.panelColor, GameHost.pixel(frame, 30, 112));
        assertEquals("tok", 0x2060c0, GameHost.pixel(frame, 5, 310));
        assertEquals("tce", 0xc02020, GameHost.pixel(frame, 235, 310));
        assertEquals("the hint while aiming", 0x40a040, GameHost.pixel(GameHost.frame(), 235, 5));
    }

    @Test
    public void winningGivesExpGoldAndReturnsToTheMapAndItsMusic() throws Exception {
        // mem[9] stores the battle result plus one: a win leaves counters[9] at 2, while escape
        // and defeat leave 1.
        fight("playsound,5,-1", "fight,0,0,2,1,101/var,mem[9]=result+1");
        fightToTheEnd();
        assertEquals(4, runner.stateIndex);
        assertEquals(2, runner.counters[9]);
        assertEquals(20, runner.gold);
        assertEquals(12, hero().getStat(1, 0));
        assertEquals(5, GameHost.canvas.audio.currentSong);
    }

    @Test
    public void levelUpGrowsTheUnitRefillsItAndGivesItsRewards() throws Exception {
        fight("", "fight,0,0,2,1,101");
        fightToTheEnd();
        // The second and third fights against the same enemy bring the hero to level 1, then level
        // 2 with 6 exp left over.
        GameHost.run("state,-1,-1/fight,0,0,2,1,101", 40);
        fightToTheEnd();
        assertEquals(1, hero().getStat(0, 0));
        GameHost.run("state,-1,-1/fight,0,0,2,1,101", 40);
        fightToTheEnd();
        assertEquals(2, hero().getStat(0, 0));
        assertEquals("exp over the level's need", 6, hero().getStat(1, 0));
        assertEquals(72, hero().getStat(2, 3));
        assertEquals("refilled", 72, hero().getStat(3, 0));
        assertEquals(15, hero().getStat(6, 0));
        assertEquals("reward skill", 13, hero().slots[1]);
        assertTrue("reward item", ResourceManager.getCard(3).count > 0);
    }

    @Test
    public void enemiesFarFromTheUnitsLevelGiveOneExpUnderALevelRange() throws Exception {
        fight("slevel,1,5", "fight,0,0,2,1,101");
        // Set after the fight has started but before it is fought, so only the exp reward is
        // affected.
        GameConfig.statRange = 1;
        int exp = hero().getStat(1, 0);
        fightToTheEnd();
        assertEquals(exp + 1, hero().getStat(1, 0));
    }

    @Test
    public void skillsCostMpAndAreRefusedWhenTooDearOrSealed() throws Exception {
        fight("", "fight,1,0,2,1,102");
        GameHost.press(-4); // 法术
        GameHost.press(-5);
        GameHost.tick(2);
        GameHost.press(-5); // 剑气
        GameHost.tick(2);
        GameHost.press(-5); // on the enemy
        GameHost.tick(20);
        assertEquals(16, hero().getStat(5, 0));

        // A second fight in the same test; fight() replaces runner, so hero() reads the new party.
        fight("state,-1,2", "fight,1,0,2,1,102");
        GameHost.press(-4);
        GameHost.press(-5);
        GameHost.tick(2);
        assertEquals(GameConfig.labels[11], runner.messageBox.text);

        fight("", "fight,1,0,2,1,102");
        // A negative stats[12] seals skills; -2 lasts two rounds.
        hero().stats[12] = -2;
        GameHost.press(-4);
        GameHost.press(-5);
        GameHost.tick(2);
        assertEquals(GameConfig.labels[9], runner.messageBox.text);
        // Waits out the refusal, then checks that the next fire does not open the skill list.
        GameHost.tick(GameConfig.messageDuration + 2);
        GameHost.press(-5);
        GameHost.tick(2);
        assertFalse("the skill list stays shut", runner.messageBox.isIdle());
    }

    @Test
    public void itemsComeFromTheInventoryAndAreUsedUp() throws Exception {
        fight("item,4,1", "fight,1,0,2,1,101");
        GameHost.press(-4);
        GameHost.press(-4); // 物品
        GameHost.press(-5);
        GameHost.tick(2);
        GameHost.press(-5); // 飞刀
        GameHost.tick(2);
        GameHost.press(-5);
        GameHost.tick(20);
        assertEquals(0, ResourceManager.getCard(4).count);
    }

    @Test
    public void escapeSucceedsOrFailsByTheOdds() throws Exception {
        fight("", "fight,1,0,2,1,102");
        // With the chance at -1 the escape fails, the label 12 message shows and the battle goes
        // on.
        GameConfig.escapeChance = -1;
        escape();
        assertEquals(GameConfig.labels[12], runner.messageBox.text);
        assertEquals(3, runner.stateIndex);

        fight("", "fight,1,0,2,1,102/var,mem[9]=result+1");
        // With the chance at 100 the party gets away: the result is 0, so counters[9] is 1, and no
        // exp is given.
        GameConfig.escapeChance = 100;
        escape();
        fightToTheEnd();
        assertEquals(4, runner.stateIndex);
        assertEquals(1, runner.counters[9]);
        assertEquals(0, hero().getStat(1, 0));
    }

    /**
     * Three presses of -4 move the command cursor from attack past skill and item to escape, then
     * fire chooses it.
     */
    private static void escape() {
        for (int i = 0; i < 3; i++) {
            GameHost.press(-4);
        }
        GameHost.press(-5);
        GameHost.tick(3);
    }

    @Test
    public void defeatGoesOnWithResultZeroOrResetsToTheTitle() throws Exception {
        // A lost fight continues the script on the map with result 0 and leaves the hero knocked
        // out.
        fight("state,1,-1", "fight,0,0,2,1,102/var,mem[9]=result+1");
        fightToTheEnd();
        assertEquals(4, runner.stateIndex);
        assertEquals(1, runner.counters[9]);
        assertTrue(hero().knockedOut);

        // With the fight's second argument at 1, a defeat restarts the game: a new ScriptRunner
        // replaces the old one and shows the title, state 0.
        fight("state,1,-1", "fight,0,1,2,1,102");
        fightToTheEnd();
        assertNotSame(runner, GameHost.awaitRestart(runner));
        assertEquals(0, GameHost.canvas.scriptRunner.stateIndex);
    }

    @Test
    public void enemiesUseTheirCardsInTurn() throws Exception {
        // Two rounds of attacking, then 30 more ticks, give the enemy turns to use its card on the
        // two-member party.
        fight("aplayer,2", "fight,0,0,2,1,102");
        Unit second = (Unit) runner.party.elementAt(1);
        for (int i = 0; i < 2; i++) {
            GameHost.press(-5);
            GameHost.tick(2);
            GameHost.press(-5);
            GameHost.tick(25);
        }
        GameHost.tick(30);
        assertTrue("the enemy's 毒雾 hits the whole party", hero().getStat(3, 0) < 60 && second.getStat(3, 0) < 45);
    }
}
