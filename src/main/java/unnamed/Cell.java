package unnamed;

/**
 * One brick of the wall. MainPRG keeps the centre x in row and the centre y in column, the image
 * slot in weight and the hits taken by a gray brick in color.
 */
public final class Cell {

    public int row;
    public int column;
    public int color;
    public int weight;
    public boolean visible;
}
