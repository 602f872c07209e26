import static org.junit.Assert.*;

import org.junit.Test;

// The rules later jobs rest on: the type table walk and the compact short and package reads.
public class SimCityRulesTest {
	@Test
	public void typeTableWalkFindsEveryBaseType() {
		assertTrue(NodeUtil.isKindOf((short) 87, (short) 103));
		assertTrue(NodeUtil.isKindOf((short) 87, (short) 73));
		assertTrue(NodeUtil.isKindOf((short) 168, (short) 168));
		assertFalse(NodeUtil.isKindOf((short) 167, (short) 103));
		assertFalse(NodeUtil.isKindOf((short) 103, (short) 87));
	}

	@Test
	public void packageEntryIsReadWithCompactShorts() {
		// entry header: 1 skipped cshort, 1 object, 0 refs; object: short[] of 5, 1000, 20000, -3
		byte[] entry = {0, 0, 0, 1, 8, 0, 0, 0, 1, 0, 0, 0, 0, 3, 8, 10, -47, 14, 65, 57, 2, -6};
		byte[] data = new byte[3 + entry.length];
		System.arraycopy(entry, 0, data, 3, entry.length);
		Node stream = new Node(141);
		stream.slots[1] = data;
		Node pkg = new Node(9);
		pkg.slots[0] = stream;
		pkg.slots[2] = new int[] {3, 0};
		Node task = new Node(14);
		task.slots[1] = pkg;
		task.state = 1;
		CitizenSimulator.restoreState(task);
		assertTrue(NodeUtil.isDone(task));
		assertArrayEquals(new short[] {5, 1000, 20000, -3}, (short[]) NodeUtil.getLink(-1, task));
	}
}
