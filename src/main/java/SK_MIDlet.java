/*
 * MIDlet entry point. The first construction creates the single CardGameCanvas and passes it to
 * GameLauncher; showGame later makes the canvas current, starts its thread and plays sound when
 * soundToggle is on.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SK_MIDlet extends MIDlet {
    public static SK_MIDlet instance;
    public CardGameCanvas game;

    public boolean started = false;

    public final void startApp()  {}
    public final void pauseApp()  { game.hideNotify(); }
    public final void destroyApp(boolean unconditional) {}

    public static void shutdown() {
        instance.notifyDestroyed();
        instance = null;
    }
    
    public final void showGame()  {
        Display.getDisplay(this).setCurrent(this.game);
        this.game.startThread();
        if(this.game.soundToggle){
            this.game.sound.play();
        }
    }

    public SK_MIDlet() {
        // Only the first MIDlet instance creates the canvas; instance is the handle shutdown uses.
        if (instance == null) {
            instance = this;
            this.game = new CardGameCanvas();
        }  
        // the launcher shows the game once its data is loaded
        if(!started)
        {
            started = true;
            new GameLauncher(this, this.game);
        }
    }

}
