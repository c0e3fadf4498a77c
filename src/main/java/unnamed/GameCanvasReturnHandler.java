package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The full-screen help or about page, closed with the right soft key ("返回").
 */
final class GameCanvasReturnHandler {
    public GameCanvas owner;
    public TextBox textBox;
    public boolean closeRequested = false;
    /**
     * Field initialisers run before the constructor body, so these read the footer image and font
     * width at creation.
     */
    public Image backImage = ScriptRunner.footerImage;
    public int buttonWidth = BaseScreen.stringWidth("返回") + 4;
    public int buttonHeight = 20;

    GameCanvasReturnHandler(GameCanvas owner, boolean help) {
        this.owner = owner;
        // A 216 by 290 text area inside the 240 by 320 screen.
        textBox = new TextBox(help ? GameConfig.helpText : GameConfig.aboutText, 216, 290);
        owner.setSuppressed(true);
    }
}
