package unnamed;

/**
 * One brick of the wall: its centre x and y in pixels, the hits taken by a gray brick, and its
 * image slot.
 */
public final class Cell {

    public int x;
    public int y;
    public int hits;
    public int image;
    public boolean visible;
}
