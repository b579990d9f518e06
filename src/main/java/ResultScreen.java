/*
 * Draws a black screen with the coin count and a prompt, each centered and outlined. init sets the
 * count and run makes this screen current; any key opens the next intro on the game canvas and
 * switches back to it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the coins after a stage's ending; a key returns to the game with the next stage's intro.
 */
public final class ResultScreen extends Canvas {
    public int coins;

    public void init(int coins) {
        this.coins = coins;
    }

    public void run() {
        Display.getDisplay(SK_MIDlet.instance).setCurrent(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(CardGameCanvas.smallFont);
        CardGameCanvas.drawOutlinedText(g, "\u91d1\u5e01 " + coins, getWidth() / 2, getHeight() / 2 - 20, Graphics.TOP | Graphics.HCENTER, 0xffff00, 0);
        CardGameCanvas.drawOutlinedText(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", getWidth() / 2, getHeight() / 2 + 4, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0);
    }

    /**
     * Any key code counts. startIntro runs before the switch, so the intro is already set when the
     * game canvas shows again.
     */
    protected void keyPressed(int keyCode) {
        CardGameCanvas game = SK_MIDlet.instance.game;
        game.startIntro();
        Display.getDisplay(SK_MIDlet.instance).setCurrent(game);
    }
}
