package unnamed;

/**
 * One monster: its image slot, its kind (1 to 3), its sideways and downward steps per frame, its
 * position, its animation frame counter, and where it blew up. moving marks a monster in play,
 * exploding one whose blast is showing.
 */
public final class Sprite {

    public int image;
    public int kind;
    public int dx;
    public int dy;
    public int originX;
    public int originY;
    public int frame;
    public int explodeX;
    public int explodeY;
    public boolean moving;
    public boolean exploding;
}
