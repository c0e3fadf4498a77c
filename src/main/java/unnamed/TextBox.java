/*
 * Breaks a string into lines no wider than a pixel width, kept as start and end index pairs, and
 * keeps a window of the lines that fit a given height; scroll moves that window one line at a time
 * without leaving the text.
 */
package unnamed;

/**
 * Word-wrapped text with a scroll position; line n is text.substring(lineBreaks[2n],
 * lineBreaks[2n+1]).
 */
final class TextBox {
    public String text;
    public int[] lineBreaks;
    public int lineCount;
    public int firstLine;
    public int visibleLines;
    public int x = 5;
    public int y = 5;
    public int width;
    public int contentWidth;
    public int paddingTop = 4;
    public int lineSpacing = 2;
    public int align = 4;
    public int textColor = 0x000000;
    public int barColor = 0x404080;
    public int arrowColor = 0xFFFFFF;
    public boolean scrollable;
    public int barWidth = 8;
    public int barHeight;
    public int trackHeight;
    public int arrowWidth = 6;
    public int arrowHeight = 4;
    public int arrowSize = 8;

    /** Wraps text into lines that fit width; '\n' starts a new line. */
    TextBox(String text, int width, int height) {
        this.text = text;
        this.width = width;
        IntList breaks = new IntList(32);
        int start = 0;
        int lineWidth = 0;
        // The loop runs one index past the end with a made-up '\n' so the last line is always
        // closed.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            int w = c == '\n' ? 0 : BaseScreen.stringWidth(String.valueOf(c));
            // A character that would overflow ends the line before it and opens the next one; a
            // real '\n' is skipped by starting after it.
            if (c == '\n' || lineWidth + w > width) {
                breaks.add(start);
                breaks.add(i);
                contentWidth = Math.max(contentWidth, lineWidth);
                start = c == '\n' ? i + 1 : i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        lineBreaks = breaks.data;
        lineCount = breaks.size / 2;
        // Each line takes 18 pixels plus spacing: height 100 gives (100 - 4) / 20 = 4 lines.
        visibleLines = (height - paddingTop) / (18 + lineSpacing);
        scrollable = lineCount > visibleLines;
        barHeight = height;
    }

    void scroll(boolean up) {
        if (up) {
            if (firstLine > 0) {
                firstLine--;
            }
        } else if (firstLine + visibleLines < lineCount) {
            firstLine++;
        }
    }
}
