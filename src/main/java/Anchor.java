/**
 * Abstract base that holds a pair of public short coordinates, x and y.
 */
public abstract class Anchor {
    public short x;
    public short y;
}
