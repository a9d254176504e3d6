package unnamed;

/**
 * One laser shot: flying marks a shot in flight; image is its image slot, x and y its position
 * and step its move per frame.
 */
public final class Progress {

    public boolean flying;
    public int image;
    public int x;
    public int y;
    public int step;
}
