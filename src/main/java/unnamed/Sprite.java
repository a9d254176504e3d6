package unnamed;

/**
 * One monster. MainPRG keeps its image slot in health, its kind in width, its sideways and
 * downward steps in angle and speed, its position in originX and originY, its animation frame
 * counter in lives, and where it blew up in explodeX and explodeY. done marks a moving monster,
 * hidden an exploding one.
 */
public final class Sprite {

    public int health;
    public int width;
    public int angle;
    public int speed;
    public int originX;
    public int originY;
    public int lives;
    public int explodeX;
    public int explodeY;
    public boolean done;
    public boolean hidden;
}
