/*
 * Tests GameConfig's script parsing, where one separator splits a string into commands and another
 * splits each command into arguments. It also covers quoting that keeps a nested script as one
 * argument, command names that are trimmed and interned, and lenient reading of integers and
 * tokens. The last two tests check how ObjectQueue carries on after a removal and the order in
 * which ScriptRunner runs prepended and appended commands.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ScriptParserTest {

    @Test
    public void splitsCommandsAndArguments() {
        // The empty command between the two slashes is dropped, so three commands remain, and each
        // is a String array.
        Object[] script = GameConfig.parseScript("say,0,hello/halt//trigger,-2", '/', ',');
        assertEquals(3, script.length);
        assertArrayEquals(new String[]{"say", "0", "hello"}, (String[]) script[0]);
        assertArrayEquals(new String[]{"halt"}, (String[]) script[1]);
        assertArrayEquals(new String[]{"trigger", "-2"}, (String[]) script[2]);
    }

    @Test
    public void quotesKeepANestedScriptWhole() {
        // The outer quotes are stripped but the escaped inner quotes stay as backslash-quote, so
        // the third argument can be parsed again as a script of its own.
        String[] command = (String[]) GameConfig.parseScript("cevent,3,\"say,-1,a \\\"b\\\"/halt\"", '/', ',')[0];
        assertArrayEquals(new String[]{"cevent", "3", "say,-1,a \\\"b\\\"/halt"}, command);
        Object[] inner = GameConfig.parseScript(command[2], '/', ',');
        assertArrayEquals(new String[]{"say", "-1", "a \\\"b\\\""}, (String[]) inner[0]);
    }

    @Test
    public void commandNamesAreInterned() {
        // new String gives a distinct instance with spaces around it, so assertSame passes only if
        // the parser trims the name and interns it.
        String[] command = (String[]) GameConfig.parseScript(new String(" if ") + ",mem[1]", '/', ',')[0];
        assertSame("if", command[0]);
    }

    @Test
    public void numbersAndTokens() {
        // Null and blank text read as zero, and a leading plus or minus sign is accepted.
        assertEquals(0, GameConfig.parseInt(null));
        assertEquals(0, GameConfig.parseInt(" "));
        assertEquals(-12, GameConfig.parseInt("-12"));
        assertEquals(7, GameConfig.parseInt("+7"));
        // readToken starts at index 2, past the two dollar signs, and returns an empty string when
        // no digit follows, even after a lone minus.
        assertEquals("-3", GameConfig.readToken("$$-3 rest", 2));
        assertEquals("", GameConfig.readToken("$$x", 2));
        assertEquals("", GameConfig.readToken("$$-", 2));
    }

    @Test
    public void aCycledQueueGoesOnAfterItsHeadIsRemoved() {
        // The three-item queue is advanced twice and then its head is removed, and the asserted
        // order pins down how next continues and wraps afterwards.
        ObjectQueue queue = new ObjectQueue(new Object[]{"a", "b", "c"});
        queue.next();
        queue.next();
        queue.remove();
        assertEquals("c", queue.next());
        assertEquals("b", queue.next());
    }

    @Test
    public void prependedCommandsRunBeforeQueuedOnes() throws Exception {
        ScriptRunner runner = GameHost.onMap();
        // false appends and true prepends, so the prepended pair runs first and copies 2 into
        // mem[1], then the queued assignment leaves mem[0] at 1.
        runner.enqueueCommands(GameHost.script("var,mem[0]=1"), false);
        runner.enqueueCommands(GameHost.script("var,mem[0]=2/var,mem[1]=mem[0]"), true);
        GameHost.tick(1);
        assertEquals(1, runner.counters[0]);
        assertEquals(2, runner.counters[1]);
    }
}
