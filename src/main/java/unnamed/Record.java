package unnamed;

/**
 * One power-up capsule. MainPRG marks a falling capsule with valid and keeps its letter in label,
 * its x in code and its y in length.
 */
public final class Record {

    public boolean valid;
    public String label;
    public int code;
    public int length;
}
