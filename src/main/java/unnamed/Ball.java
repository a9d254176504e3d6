package unnamed;

/**
 * One ball. Position, previous position and velocity are fixed point, 128 units per pixel.
 */
public final class Ball {

    public int x;
    public int y;
    public int prevX;
    public int prevY;
    public int dx;
    public int dy;
    public boolean active;
}
