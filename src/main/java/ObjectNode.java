/**
 * Linked record whose constructor stores the type as a byte and allocates nodes according to it:
 * type 0 gets a secondaryNode, types 1 and 3 get no node, and any other type gets a primaryNode.
 */
public final class ObjectNode
{

	public short[] shortValues;
	public byte type;
	public Frame frame;
	public ObjectNode next;
	public Node primaryNode;

	public Node secondaryNode;
	public ObjectNode parent;
	public short[] extraValues;
	public byte state;

	public ObjectNode(int type)
	{
		this.type = (byte) type;

		switch (type)
		{
			case 0 :
				secondaryNode = new Node(140);
				break;

			case 1 :
				break;

			case 3 :
				extraValues = null;
				break;

			default :
				primaryNode = new Node(24);
				break;
		}
	}
}
