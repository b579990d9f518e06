import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/** Starts SK_MIDlet once in MicroEmulator's headless host and drives its canvas. */
final class Emulator {
    static CardGameCanvas game;
    static int launchState;
    static String launchText;
    static boolean launchTyped;
    static int launchMusic;

    static synchronized CardGameCanvas start() throws InterruptedException {
        if(game == null) {
            Thread host = new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "SK_MIDlet" });
                }
            };
            host.setDaemon(true);
            host.start();
            for(int i = 0; i < 400 && !(SK_MIDlet.instance != null && SK_MIDlet.instance.game != null && SK_MIDlet.instance.game.isShown()); i++)
                Thread.sleep(50);
            game = SK_MIDlet.instance.game;
            launchState = CardGameCanvas.gameState;
            launchText = game.storyView.rows[0];
            // Only the loop's repaints reveal the intro beyond its first character.
            final TypewriterText view = game.storyView;
            launchTyped = await(() -> view.typeRow > 0 || view.typeIndex > 3);
            launchMusic = game.sound.player.getState();
        }
        return game;
    }

    /** Waits up to five seconds for the condition. */
    static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for(int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        return condition.getAsBoolean();
    }

    static Displayable current() {
        return Display.getDisplay(SK_MIDlet.instance).getCurrent();
    }

    /** A key by game action, then one loop step. */
    static void key(int action) {
        game.keyPressed(game.getKeyCode(action));
        game.tick();
    }

    /** Stops the loop and sets up an empty round at the given code, the pivot-rank tiles last in the wall. */
    static void round(int code) {
        game.hideNotify();
        if(game.storyView != null)
            game.disposeStoryView();
        CardGameCanvas.gameState = 27;
        CardRound round = game.gameController;
        for(int i = 0; i < 4; i++) {
            round.players[i].tiles.removeAllElements();
            round.players[i].clear();
        }
        round.reset();
        round.firstDeal = true;
        round.roundState.dealer = 0;
        round.roundState.levelA = 2;
        round.roundState.levelB = 2;
        round.roundState.pivotTile = 2;
        round.roundState.stepCode = code;
        game.cursor = 0;
        // Positions 100 to 107 are the bottom, so no seat is dealt a pivot tile.
        java.util.Vector tiles = round.deck.tiles;
        java.util.Vector pivots = new java.util.Vector();
        for(int i = tiles.size() - 1; i >= 0; i--)
            if(((Tile)tiles.elementAt(i)).rank == 2) {
                pivots.addElement(tiles.elementAt(i));
                tiles.removeElementAt(i);
            }
        for(int i = 0; i < pivots.size(); i++)
            tiles.addElement(pivots.elementAt(i));
    }

    /** Moves a (1, 2) tile to wall position 0, the first tile seat 0 is dealt. */
    static void pivotToSeat0() {
        java.util.Vector tiles = game.gameController.deck.tiles;
        for(int i = 100; i < 108; i++) {
            Tile t = (Tile)tiles.elementAt(i);
            if(t.suit == 1) {
                tiles.removeElementAt(i);
                tiles.insertElementAt(t, 0);
                return;
            }
        }
    }
}
