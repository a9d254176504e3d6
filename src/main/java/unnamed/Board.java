package unnamed;

/**
 * One player's state. MainPRG keeps the lives in score, the points in level, the stage in turn,
 * the background pattern in moves, and a copy of the player's wall in cells.
 */
public final class Board {

    public boolean ready;
    public boolean active;
    public int score;
    public int level;
    public int turn;
    public int moves;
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
