/*
 * Drawing hooks for a list, one indexed item at x,y, and a text string.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Callback {
	public boolean drawList (Graphics g, Vector data);
	public boolean drawItem (Graphics g, int index, Object name, int x, int y);
    public boolean drawText(Graphics g, String text);
}
