/*
 * Evaluates and runs the expressions of script commands by recursive descent over one string.
 * Parsing state is the shared cursor text and pos, which start resets before each call, so the
 * instance reads one expression at a time. A condition goes through or, and, compare, expr, term
 * and number, with each level calling the one below. Any parse failure surfaces as a
 * RuntimeException that only evaluate and execute catch.
 */
package unnamed;

/**
 * The expressions of "if" and "var". Values are numbers, mem[N] (counter N), result (the last
 * choose, fight, save or load result) and money (gold), joined by + and -. A condition compares
 * two values with == = != >= <= > <, or tests one value against 0, and conditions join with && and
 * ||. A statement is mem[N] = value, mem[N] += value or mem[N] -= value.
 */
final class ConditionEvaluator {
    private final GameCanvas canvas;
    private String text;
    private int pos;

    ConditionEvaluator(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** False also when the condition cannot be read. */
    public boolean evaluate(String condition) {
        try {
            start(condition);
            boolean value = or();
            // end() rejects leftover text, so "mem[1] 5" is false rather than just the value of
            // mem[1].
            return end() && value;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Does nothing when the statement cannot be read. */
    public void execute(String statement) {
        try {
            start(statement);
            int index = counter();
            int op = 0;
            if (accept("+=")) {
                op = 1;
            } else if (accept("-=")) {
                op = -1;
            } else {
                // When none of +=, -= or = follows the target, expect throws and the catch below
                // logs the statement.
                expect("=");
            }
            int value = expr();
            // A statement with trailing text is dropped before any counter changes.
            if (!end()) {
                return;
            }
            int[] counters = canvas.scriptRunner.counters;
            // For example, with counters[3] = 5, "mem[3] -= 2" has op -1 and stores 5 + -1 * 2 =
            // 3; an index outside the array throws and is logged.
            counters[index] = op == 0 ? value : counters[index] + op * value;
        } catch (RuntimeException e) {
            GameConfig.log("var:" + statement);
        }
    }

    private void start(String s) {
        text = s;
        pos = 0;
    }

    private boolean end() {
        skip();
        return pos == text.length();
    }

    private void skip() {
        while (pos < text.length() && text.charAt(pos) == ' ') {
            pos++;
        }
    }

    private boolean accept(String token) {
        skip();
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException(token);
        }
    }

    private boolean or() {
        boolean value = and();
        while (accept("||")) {
            // The non-short-circuit | is needed so and() always runs and moves pos past the right
            // operand.
            value = and() | value;
        }
        return value;
    }

    private boolean and() {
        boolean value = compare();
        while (accept("&&")) {
            // & is used for the same reason as | in or().
            value = compare() & value;
        }
        return value;
    }

    private boolean compare() {
        int left = expr();
        // "==" is tried before "=", and ">=" and "<=" before ">" and "<", so a two-character
        // operator is never split.
        if (accept("==") || accept("=")) {
            return left == expr();
        }
        if (accept("!=")) {
            return left != expr();
        }
        if (accept(">=")) {
            return left >= expr();
        }
        if (accept("<=")) {
            return left <= expr();
        }
        if (accept(">")) {
            return left > expr();
        }
        if (accept("<")) {
            return left < expr();
        }
        // With no operator, "mem[2]" alone is true whenever counter 2 is nonzero.
        return left != 0;
    }

    private int expr() {
        int value = term();
        while (true) {
            if (accept("+")) {
                value += term();
            } else if (accept("-")) {
                value -= term();
            } else {
                return value;
            }
        }
    }

    private int term() {
        ScriptRunner runner = canvas.scriptRunner;
        if (accept("-")) {
            // Unary minus nests, so "--3" reads as 3.
            return -term();
        }
        if (accept("result")) {
            return runner.checkResult;
        }
        if (accept("money")) {
            return runner.gold;
        }
        // startsWith checks exactly at pos, so the spaces have to be skipped first.
        skip();
        if (text.startsWith("mem[", pos)) {
            return runner.counters[counter()];
        }
        return number();
    }

    private int counter() {
        expect("mem[");
        int index = number();
        expect("]");
        return index;
    }

    private int number() {
        skip();
        int start = pos;
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            pos++;
        }
        // No digits gives an empty substring, which makes parseInt throw NumberFormatException.
        return Integer.parseInt(text.substring(start, pos));
    }
}
