/*
 * Launches the shared emulated MIDlet, sends an EXIT-type command straight to the canvas's command
 * handler, then checks that the static instance and the host's context for that MIDlet are both
 * cleared.
 */
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitCommandEndsTheMidlet() throws InterruptedException {
        CardGameCanvas game = Emulator.start();
        // Kept before the command because the exit nulls the static instance, and the context
        // lookup needs the object.
        SK_MIDlet midlet = SK_MIDlet.instance;
        game.commandAction(new Command("\u9000\u51fa", Command.EXIT, 1), game);
        assertNull(SK_MIDlet.instance);
        // The host has destroyed the MIDlet's context.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
