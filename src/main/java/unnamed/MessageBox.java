package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text box on a 240x320 screen that shows text up to length characters, with an optional speaker, an
 * icon and a row of choices built from options.
 */
public final class MessageBox {
	
	public ScriptRunner runner;
	
    boolean visible;
	public boolean showBackground;
	boolean showPanel;
	public boolean customBox;
	public boolean nonBlocking;
	public int x;
	public int y;
    
	String speaker;
	String text;
	String options;
	
	int optionCount;
	int selectedOption;
	
	int startIndex;
	int length;
	boolean popup;
	boolean more;
    int frame;
    int timer;
    int duration;
	int linesDrawn;
	
	int boxWidth;
	int boxHeight;
	
    Sprite optionSheet;
    
    String iconName = null;
    int iconWidth = 0;
    int[] iconPos = new int[]{ 0, 0 };
    
    byte visibleLines;
    byte lineCount = 1;
    int lineWidth = 0;
    
    //custom box position
    public int customX = -1;
    public int customY = -1;
    public int customLines = -1;
    public int customWrapX = -1;
    
	public MessageBox(ScriptRunner runner) {
        try {
            this.runner = runner;
        	this.customBox =  false;
        	this.nonBlocking = false;
        	this.visibleLines = 0;
            this.linesDrawn = GameConfig.lineLimit;
            this.showBackground = false;
        } catch (Exception ex) {
            GameCanvas.logError(ex);
        }
	}
	
    public final boolean isIdle() {
        return !visible;
    }
    
	public final void paint(Graphics g) {
        if(!visible) return;
        // lines laid out so far on this page
        linesDrawn = 0;

        //set clip
        g.setClip(0, 0, 240, 320);
        //draw panel
        if (showPanel && !customBox && popup){
            GameConfig.drawPanel(g, x, y, boxWidth, boxHeight, GameConfig.panelColor);
        }

        g.setColor(GameConfig.normalColor);
        //check box style
        int xStart, yStart;
        // With lineCount above 1 and a negative lineWidth, text starts off-centre at x plus
        // (boxWidth+lineWidth)/2; e.g. boxWidth 200 and lineWidth -40 give x+80.
        if (lineCount > 1 && lineWidth < 0){
            xStart = x + (boxWidth + lineWidth) / 2;
        }else if (popup || customBox) {
            if (popup) xStart = x + 4 + 1;
            else xStart = x + 4;
        } else xStart = x + GameConfig.padding[0];
        
        if (popup || customBox) yStart = y + 3;
        else yStart = y + GameConfig.padding[2];
        
        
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
                    iconPos[0] = GameConfig.padding[0];
                    iconWidth = icon.getWidth() + 1;
                    xStart += iconWidth;
                }
                if(GameConfig.anchorModes[1] == -2){
                    iconPos[1] = y + (boxHeight-icon.getHeight())/2;
                }
                
                icon.draw(g, iconPos[0], iconPos[1]);
            }
        }
        
        //draw speaker
        if (startIndex == 0 && speaker != null) {
            g.setColor(GameConfig.highlightColor);
            GameConfig.drawString (g, speaker, xStart, yStart);
            xStart += GameConfig.stringWidth(speaker);
            GameConfig.drawChar (g, '：', xStart, yStart, true);
            xStart += GameConfig.charWidth('：');
            g.setColor(GameConfig.normalColor);
        }

        for (int i = 0; i < length; i++) {                
            char c = text.charAt(i);
            // A backslash starts a two-character escape. Digits pick colors entries, b and c
            // switch to highlight or normal colour, n forces a wrap and d draws the speed icon.
            if (c == '\\') {
                char cmd = text.charAt(i + 1);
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
                    speed.drawFrame (g, 0, xStart, yStart + 3);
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
                if (popup)
                    xWrap = boxWidth + x + 4;
                else if (customBox) {
                    // A positive customWrapX overrides the right margin. A margin of -1 falls back to
                    // boxWidth minus 12.
                    xWrap = (customWrapX > 0) ? customWrapX : GameConfig.rightMargin;
                    if (xWrap == -1) 
                        xWrap = boxWidth - 8 - 4;
                } else if (!popup) 
                    xWrap = boxWidth + GameConfig.padding[0] -4;
                
                if (xStart + 9 >= xWrap) {
                    linesDrawn++;
                    // Once linesDrawn reaches visibleLines, a non-popup box stops here and cuts length
                    // at this character.
                    if (linesDrawn >= visibleLines && !popup) {
                        more = false;
                        length = i + 1;
                        break;
                    }
                    
                    if (lineCount > 1 && lineWidth > 0){
                        xStart = x + (boxWidth - lineWidth) / 2;
                    }else if (popup || customBox) 
                        xStart = x + 4;
                    else 
                        xStart = x + GameConfig.padding[0] + iconWidth;
                    
                    // Lines are 18 pixels apart.
                    yStart += 18;
                }
                xStart += GameConfig.drawChar (g, c, xStart, yStart, true);
            }
        }

        // more extends length to the whole text for the next paint. It is cleared once nothing is
        // left to show.
        if (more) {
            if (length < text.length())
                length = text.length();
            else
                more = false;
        } else if (options != null) {
            // Row width is one cursor slot (optionSheet width + 3) per option plus the options text, less
            // the undrawn '|' separators. E.g. 2 options, optionSheet 10, text 60, '|' 4 give 26+60-4 = 82.
            int maxWidth = optionCount
                * (optionSheet.getWidth() + 3)
                + GameConfig.stringWidth(options)
                - GameConfig.stringWidth("|")
                * (optionCount - 1);
            // >>> 1 halves the height left above screenMargin; e.g. screenMargin 40 gives downY
            // 140.
            int downY = (320 - GameConfig.screenMargin) >>> 1;
            
            int centerPos = (240 - maxWidth)/ 2;
            
            if(showPanel && !customBox){
                GameConfig.drawPanel(g, centerPos,
                    downY, maxWidth, 26,GameConfig.panelColor);
            }
            
            //make x not start from left corner
            xStart = centerPos + (optionSheet.getWidth() + 1);
            int optionIndex = 0;
            for (int i = 0; i < options.length(); i++) {
                char c = options.charAt(i);
                if(c != '|'){
                    g.setColor(GameConfig.normalColor);
                    GameConfig.drawChar (g, c, xStart, downY + 3 + 1, true);
                }
                    
                if (c == '|') {
                    optionIndex += 1;
                    xStart += optionSheet.getWidth() + 3;
                } else {
                    // The cursor sits just before the chosen option's first character, and frame %
                    // 4 nudges it by up to 3 pixels. Setting optionIndex to 255 keeps it from being
                    // drawn again.
                    if (optionIndex == selectedOption) {
                        optionSheet.draw (g, xStart - optionSheet.getWidth() + frame % 4 - 2, downY + 3);
                        optionIndex = 255;
                    }
                    xStart += GameConfig.charWidth(c);
                }
            }
        }
    }
}
