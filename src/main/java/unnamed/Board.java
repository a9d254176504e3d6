package unnamed;

/**
 * One player's state: lives, points, stage, background pattern, and a copy of the player's wall
 * in cells. cleared marks a stage whose bricks are all gone.
 */
public final class Board {

    public boolean ready;
    public boolean cleared;
    public int lives;
    public int points;
    public int stage;
    public int pattern;
    public Cell[][] cells;

    /**
     * The wall copy holds 10 columns and the most rows MainPRG.maxSize gives: the field ends at
     * y 320, so 320 / 30 + 4 = 14.
     */
    public Board() {
        cells = new Cell[10][320 / 30 + 4];
        for (short col = 0; col < cells.length; col++) {
            for (short row = 0; row < cells[col].length; row++) {
                cells[col][row] = new Cell();
            }
        }
    }
}
