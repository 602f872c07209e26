/**
 * Render state with three Node links; the constructor builds only flagsNode and turns on its bit
 * 25.
 */
public final class RenderState {
    public int mood;

    public Node jobNode;

    public Node flagsNode;

    public Node homeNode;

    public int counter  = 0;

    public int size;

    public RenderState() {
        this.flagsNode = new Node(17);
        CitizenSimulator.setBit(
            25,
            true,
            this.flagsNode
        );
    }
}
