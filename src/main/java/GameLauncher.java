/*
 * Starts a thread from the constructor that reads the story resource into the canvas's string
 * table, opens stage 0's intro, and then has the MIDlet show the game. If reading throws an
 * IOException, the stack trace is printed and the intro is neither opened nor shown.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Loads the story strings in its own thread, sets up stage 0's intro and shows the game.
 */
public final class GameLauncher implements Runnable {
    private SK_MIDlet midlet;
    private CardGameCanvas canvas;

    public GameLauncher(SK_MIDlet midlet, CardGameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        new Thread(this).start();
    }

    public void run() {
        try {
            // The table must be set before startIntro, which lays out stringTable[first].
            canvas.stringTable = loadStrings("/story.txt");
        } catch(IOException e) {
            e.printStackTrace();
            return;
        }
        canvas.startIntro();
        midlet.showGame();
    }

    /** One string a line of a UTF-8 text resource. */
    private static String[] loadStrings(String name) throws IOException {
        InputStream in = GameLauncher.class.getResourceAsStream(name);
        StringBuffer buf = new StringBuffer();
        byte[] chunk = new byte[512];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads 512 bytes at a time until read reports no more, then decodes everything at once,
        // so multi-byte UTF-8 characters split across chunks stay whole.
        for(int n; (n = in.read(chunk)) > 0; )
            out.write(chunk, 0, n);
        in.close();
        String text = new String(out.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        // Lines end at \n and each \r is dropped, so CRLF files give the same strings; a final
        // line with no \n is kept, while a trailing \n adds no empty string.
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if(c == '\n') {
                lines.addElement(buf.toString());
                buf.setLength(0);
            } else if(c != '\r')
                buf.append(c);
        }
        if(buf.length() > 0)
            lines.addElement(buf.toString());
        String[] table = new String[lines.size()];
        lines.copyInto(table);
        return table;
    }
}
