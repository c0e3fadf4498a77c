/*
 * Checks ConditionEvaluator against the running game's ScriptRunner. setUp seeds counters[3] with
 * 7, checkResult with 2 and gold with 150. Conditions read these back as mem[3], result and money,
 * and execute writes counters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ConditionTest {
    private ScriptRunner runner;
    private ConditionEvaluator conditions;

    @Before
    public void setUp() throws Exception {
        GameCanvas canvas = GameHost.start();
        runner = canvas.scriptRunner;
        conditions = new ConditionEvaluator(canvas);
        // GameHost.start returns the same canvas each time, so these values are set again before
        // every test.
        runner.counters[3] = 7;
        runner.checkResult = 2;
        runner.gold = 150;
    }

    @Test
    public void comparisons() {
        assertTrue(conditions.evaluate("mem[3]==7"));
        assertTrue(conditions.evaluate("mem[3] = 7"));
        assertTrue(conditions.evaluate("mem[3]!=8"));
        assertTrue(conditions.evaluate("mem[3]>=7"));
        assertFalse(conditions.evaluate("mem[3]>7"));
        assertTrue(conditions.evaluate("mem[3]<=7"));
        assertFalse(conditions.evaluate("mem[3]<7"));
        assertTrue(conditions.evaluate("result==2"));
        // The name money reads gold. The name gold itself is expected to be rejected further down.
        assertTrue(conditions.evaluate("money>=100"));
    }

    @Test
    public void valueAloneIsTestedAgainstZero() {
        // A bare value is true when it is nonzero. mem[3] is 7, and mem[4] is expected to read 0.
        assertTrue(conditions.evaluate("mem[3]"));
        assertFalse(conditions.evaluate("mem[4]"));
    }

    @Test
    public void arithmeticAndLogic() {
        // 7 + 2 - 1 = 8, and -7 < 0.
        assertTrue(conditions.evaluate("mem[3]+result-1==8"));
        assertTrue(conditions.evaluate("-mem[3]<0"));
        // false || true gives true, and true && false gives false.
        assertTrue(conditions.evaluate("mem[3]==0||result==2"));
        assertFalse(conditions.evaluate("mem[3]==7&&result==0"));
    }

    @Test
    public void unreadableConditionsAreFalse() {
        // Trailing text, an index past the counters, an unknown name and an empty string must each
        // yield false.
        assertFalse(conditions.evaluate("mem[3]==7 junk"));
        assertFalse(conditions.evaluate("mem[300]==0"));
        assertFalse(conditions.evaluate("gold>1"));
        assertFalse(conditions.evaluate(""));
    }

    @Test
    public void statements() {
        conditions.execute("mem[5]=mem[3]+1");
        assertEquals(8, runner.counters[5]);
        // The compound forms update in place: 8 + 2 = 10, then 10 - result (2) = 8.
        conditions.execute("mem[5]+=2");
        assertEquals(10, runner.counters[5]);
        conditions.execute("mem[5]-=result");
        assertEquals(8, runner.counters[5]);
        // An assignment with no right side, a bare comparison and a write to result are expected
        // to change neither counters[5] nor checkResult.
        conditions.execute("mem[5]=");
        conditions.execute("mem[5]==1");
        conditions.execute("result=1");
        assertEquals(8, runner.counters[5]);
        assertEquals(2, runner.checkResult);
    }
}
