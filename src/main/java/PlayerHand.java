import java.util.Vector;

/**
 * One seat's hand: tiles as dealt, then split by CardRound.collectTiles into five suits with
 * their 20-slot counts.
 */
public final class PlayerHand {
    public int seat;
    public boolean computer;
    public Vector tiles = new Vector();
    public Vector[] suits = new Vector[5];
    public int[][] counts = new int[5][20];

    public PlayerHand(int seat) {
        this.seat = seat;
        this.computer = seat != 0;
        for(int i = 0; i < 5; i++)
            suits[i] = new Vector();
    }

    /** Empties suits and counts; tiles stay. */
    public void clear() {
        for(int i = 0; i < 5; i++) {
            suits[i].removeAllElements();
            for(int j = 0; j < 20; j++)
                counts[i][j] = 0;
        }
    }
}
