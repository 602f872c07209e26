/**
 * Final Entity subtype that pairs a short array with an Anchor reference.
 */
public final class Frame extends Entity
{

    public short[] data;

    public Anchor anchor;

}
