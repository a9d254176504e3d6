package unnamed;

/**
 * One power-up capsule. valid marks a falling capsule; label is its letter, x and y its position.
 */
public final class Record {

    public boolean valid;
    public String label;
    public int x;
    public int y;
}
