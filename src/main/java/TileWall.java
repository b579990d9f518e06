/*
 * Builds the 108 tiles in a fixed order, two copies of each, and reorders them in place with a
 * Fisher-Yates pass.
 */
import java.util.Random;
import java.util.Vector;

/**
 * Two sets of 54 tiles: four suits of ranks 2 to 14 and the two suit-4 tiles 15 and 16.
 */
public final class TileWall {
    public Vector tiles = new Vector();
    private Random random = new Random();

    public TileWall() {
        for(int set = 0; set < 2; set++) {
            for(int suit = 0; suit < 4; suit++)
                for(int rank = 2; rank <= 14; rank++)
                    tiles.addElement(new Tile(suit, rank));
            tiles.addElement(new Tile(4, 15));
            tiles.addElement(new Tile(4, 16));
        }
    }

    public void shuffle() {
        // Working down from the end, each position swaps with a random index at or below it, so no
        // position is picked twice.
        for(int i = tiles.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            Object t = tiles.elementAt(i);
            tiles.setElementAt(tiles.elementAt(j), i);
            tiles.setElementAt(t, j);
        }
    }
}
