public final class RenderState {
    public int depth;

    public Node currentNode;

    public Node levelNode;

    public Node pendingNode;

    public int counter  = 0;

    public int size;

    public RenderState() {
        this.levelNode = new Node(17);
        CitizenSimulator.setBit(
            25,
            true,
            this.levelNode
        );
    }
}
