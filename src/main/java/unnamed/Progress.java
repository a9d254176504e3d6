package unnamed;

/**
 * One laser shot. MainPRG marks a shot in flight with done and keeps its image slot in total,
 * its x in count, its y in limit and its step per frame in index.
 */
public final class Progress {

    public boolean done;
    public int total;
    public int count;
    public int limit;
    public int index;
}
