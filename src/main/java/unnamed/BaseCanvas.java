package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The game's canvas type: the screens ScriptRunner switches between, and the reset that drops them.
 */
public abstract class BaseCanvas extends Canvas {
    public ScriptRunner scriptRunner;
    public MapScene mapScene;
    public MenuScreen menuScreen;
    /**
     * The battle state is held as a GameScreen, not as a screen type of its own.
     */
    public GameScreen battleScreen;
    public ShopScreen shopScreen;
    public TitleScreen titleScreen;

    public abstract void reset();
}
