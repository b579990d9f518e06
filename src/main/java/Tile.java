/**
 * One of the 108 tiles: suit 0 to 3 with rank 2 to 14, or suit 4 with rank 15 or 16.
 */
public final class Tile {
    public int suit;
    public int rank;
    public boolean marked;
    public int special;
    public int index;

    public Tile(int suit, int rank) {
        this.suit = suit;
        this.rank = rank;
    }

    public Tile copy() {
        return new Tile(suit, rank);
    }
}
