package unnamed;

/**
 * Three whole numbers. MainPRG's bar keeps its left edge in x, the x it eases toward in y and its
 * top in z.
 */
public final class Vector3 {

    public int x;
    public int y;
    public int z;
}
