package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text box on a 240x320 screen that shows body up to length characters, with an optional label, an
 * icon and a row of choices built from title.
 */
public final class MessageBox {
	
	public ScriptRunner owner;
	
    boolean hidden;
	public boolean selected;
	boolean highlighted;
	public boolean finished;
	public boolean interactive;
	public int x;
	public int y;
    
	String text;
	String body;
	String title;
	
	int columns;
	int choice;
	
	int startIndex;
	int length;
	boolean compact;
	boolean more;
    int shift;
    int width;
    int duration;
	int lineCount;
	
	int boxWidth;
	int boxHeight;
	
    Sprite font;
    
    String iconName = null;
    int iconWidth = 0;
    int[] iconPos = new int[]{ 0, 0 };
    
    byte align;
    byte scale = 1;
    int indent = 0;
    
    //mark position
    public int markX = -1;
    public int markY = -1;
    public int markW = -1;
    public int markH = -1;
    
	public MessageBox(ScriptRunner owner) {
        try {
            this.owner = owner;
        	this.finished =  false;
        	this.interactive = false;
        	this.align = 0;
            this.lineCount = GameConfig.lineLimit;
            this.selected = false;
        } catch (Exception ex) {
            GameCanvas.Fake(ex);
        }
	}
	
    public final boolean isVisible() {
        if(!hidden) return true;
        else return false;
    }
    
	public final void paint(Graphics g) {
        if(!hidden) return;
        // lines laid out so far on this page
        lineCount = 0;

        //set clip
        g.setClip(0, 0, 240, 320);
        //draw panel
        if (highlighted && !finished && compact){
            GameConfig.drawPanel(g, x, y, boxWidth, boxHeight, GameConfig.panelColor);
        }

        g.setColor(GameConfig.normalColor);
        //check align style
        int xStart, yStart;
        // With scale above 1 and a negative indent, text starts off-centre at x plus
        // (boxWidth+indent)/2; e.g. boxWidth 200 and indent -40 give x+80.
        if (scale > 1 && indent < 0){
            xStart = x + (boxWidth + indent) / 2;
        }else if (compact || finished) {
            if (compact) xStart = x + 4 + 1;
            else xStart = x + 4;
        } else xStart = x + GameConfig.dialogMargins[0];
        
        if (compact || finished) yStart = y + 3;
        else yStart = y + GameConfig.dialogMargins[2];
        
        
        //draw icon
        if(iconName != null){
            Sprite icon = ResourceManager.getSheet(iconName);
            g.setClip(0, 0, 240, 320);
            if(icon != null){
                // Anchor mode -1 puts the icon at the left edge just above the box. Mode -2 puts
                // it at the left padding, centres it vertically, and moves the text right by its
                // width plus 1.
                if(GameConfig.anchorModes[0] == -1) iconPos[0] = 3;
                if(GameConfig.anchorModes[1] == -1) iconPos[1] = y-icon.getHeight()-1;
                
                if(GameConfig.anchorModes[0] == -2){
                    iconPos[0] = GameConfig.dialogMargins[0];
                    iconWidth = icon.getWidth() + 1;
                    xStart += iconWidth;
                }
                if(GameConfig.anchorModes[1] == -2){
                    iconPos[1] = y + (boxHeight-icon.getHeight())/2;
                }
                
                icon.draw(g, iconPos[0], iconPos[1]);
            }
        }
        
        //draw label
        if (startIndex == 0 && text != null) {
            g.setColor(GameConfig.highlightColor);
            GameConfig.drawString (g, text, xStart, yStart);
            xStart += GameConfig.stringWidth(text);
            GameConfig.drawChar (g, '：', xStart, yStart, true);
            xStart += GameConfig.charWidth('：');
            g.setColor(GameConfig.normalColor);
        }

        for (int i = 0; i < length; i++) {                
            char c = body.charAt(i);
            // A backslash starts a two-character escape. Digits pick colors entries, b and c
            // switch to highlight or normal colour, n forces a wrap and d draws the speed icon.
            if (c == '\\') {
                char cmd = body.charAt(i + 1);
                if (cmd >= '0' && cmd <= '9') {
                    g.setColor(GameConfig.colors[cmd - '0']);
                }else if(cmd == 'b'){
                    g.setColor(GameConfig.highlightColor);
                }else if(cmd == 'c'){
                    g.setColor(GameConfig.normalColor);
                }
                
                // Adding the full 240-pixel screen width pushes xStart past any wrap edge, so the
                // next drawn character starts a new line.
                if (cmd == 'n' && i >= startIndex)
                    xStart += 240;
                else if (cmd == 'd' && i >= startIndex) {
                    Sprite speed = ResourceManager.getSheet("system_12");
                    speed.drawFrame (g, 0, xStart, yStart + Math.abs(3));
                    xStart += 13;
                    i += 1;
                    continue;
                }
                
                // An escape that reaches the end of length makes length grow by one, so the
                // character after it is still drawn.
                if (i >= length - 1)
                    length++;
                i += 1;
                if (cmd != '"')
                    continue;
            }
            
            if (i >= startIndex) {
                int xWrap = 0;
                //plus 9 , avoid the last letter at the edge
                if (compact)
                    xWrap = boxWidth + x + 4;
                else if (finished) {
                    // A positive markH overrides the right margin. A margin of -1 falls back to
                    // boxWidth minus 12.
                    xWrap = (markH > 0) ? markH : GameConfig.rightMargin;
                    if (xWrap == -1) 
                        xWrap = boxWidth - 8 - 4;
                } else if (!compact) 
                    xWrap = boxWidth + GameConfig.dialogMargins[0] -4;
                
                if (xStart + 9 >= xWrap) {
                    lineCount++;
                    // Once lineCount reaches align, a non-compact box stops here and cuts length
                    // at this character.
                    if (lineCount >= align && !compact) {
                        more = false;
                        length = i + 1;
                        break;
                    }
                    
                    if (scale > 1 && indent > 0){
                        xStart = x + (boxWidth - indent) / 2;
                    }else if (compact || finished) 
                        xStart = x + 4;
                    else 
                        xStart = x + GameConfig.dialogMargins[0] + iconWidth;
                    
                    // Lines are 18 pixels apart.
                    yStart += 18;
                }
                xStart += GameConfig.drawChar (g, c, xStart, yStart, true);
            }
        }

        // more extends length to the whole body for the next paint. It is cleared once nothing is
        // left to show.
        if (more) {
            if (length < body.length())
                length = body.length();
            else
                more = false;
        } else if (title != null) {
            // Row width is one cursor slot (font width + 3) per column plus the title, less the
            // undrawn '|' separators. E.g. 2 columns, font 10, title 60, '|' 4 give 26+60-4 = 82.
            int maxWidth = columns
                * (font.getWidth() + 3)
                + GameConfig.stringWidth(title)
                - GameConfig.stringWidth("|")
                * (columns - 1);
            // >>> 1 halves the height left above screenMargin; e.g. screenMargin 40 gives downY
            // 140.
            int downY = (320 - GameConfig.screenMargin) >>> 1;
            
            int centerPos = (240 - maxWidth)/ 2;
            
            if(highlighted && !finished){
                GameConfig.drawPanel(g, centerPos,
                    downY, maxWidth, 26,GameConfig.panelColor);
            }
            
            //make x not start from left corner
            xStart = centerPos + (font.getWidth() + 1);
            int columnsEnd = 0;
            for (int i = 0; i < title.length(); i++) {
                char c = title.charAt(i);
                if(c != '|'){
                    g.setColor(GameConfig.normalColor);
                    GameConfig.drawChar (g, c, xStart, downY + 3 + 1, true);
                }
                    
                if (c == '|') {
                    columnsEnd += 1;
                    xStart += font.getWidth() + 3;
                } else {
                    // The cursor sits just before the chosen column's first character, and shift %
                    // 4 nudges it by up to 3 pixels. Setting columnsEnd to 255 keeps it from being
                    // drawn again.
                    if (columnsEnd == choice) {
                        font.draw (g, xStart - font.getWidth() + shift % 4 - 2, downY + 3);
                        columnsEnd = 255;
                    }
                    xStart += GameConfig.charWidth(c);
                }
            }
        }
    }
}
