import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules that need the running MIDlet: event bubbling along the widget chain and the record store round trip.
public class SimCityEventsTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start("simcitysocieties");
		Phone.waitFor("the game loop", 10000, () -> CitizenSimulator.pending2 != null
				&& NodeUtil.getCounter(2, (Node) CitizenSimulator.pending2.slots[8]) > 0);
	}

	// A screen as the switcher shows it: controller (54) and view (146) bound through slot 5, the view attached.
	static Node screen(Node parent) {
		Node controller = new Node(54);
		Node view = new Node(146);
		controller.slots[5] = view;
		view.slots[5] = controller;
		CitizenSimulator.attachAll(parent, controller);
		return controller;
	}

	// Back on a button nested in screen A inside screen B: the key goes from the focus up its parent chain to A's
	// controller, which turns it into the back command (pop A); the event stops there, so B never pops as well.
	@Test
	public void backKeyBubblesFromTheFocusToItsScreenAndStopsThere() throws Exception {
		Node stack = (Node) ((Node) CitizenSimulator.getCityRoot().slots[14]).slots[1];
		Node a, b, c;
		synchronized (CitizenSimulator.lock) {
			c = screen(CitizenSimulator.getCityRoot());
			b = screen(CitizenSimulator.getCityRoot());
			a = screen((Node) b.slots[5]);
			Node button = new Node(157);
			CitizenSimulator.attachAll((Node) a.slots[5], button);
			NodeUtil.addChild(c, stack);
			NodeUtil.addChild(b, stack);
			NodeUtil.addChild(a, stack);
			CitizenSimulator.linkTail(button);
		}
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the back command", 3000, () -> NodeUtil.firstChild(stack) != a);
		assertSame(b, NodeUtil.firstChild(stack));
		assertEquals(2, NodeUtil.getCounter(0, stack));
		assertSame(b, ((Node) ((Node) CitizenSimulator.getCityRoot().slots[14]).slots[2]).slots[1]);
	}

	// Save pair manager (root slot 10): a written record is saved by saveState through the game loop into the
	// store, and a load (as the boot drives it) reads the same bytes and flag back.
	@Test
	public void saveManagerWritesRecordsAndLoadsThemBack() throws Exception {
		Node manager = (Node) ((Node) CitizenSimulator.getCityRoot().slots[10]).slots[1];
		Node[] records = (Node[]) manager.slots[2];
		Node values = new Node(91);
		values.slots[5] = new int[] {-5, 1000, 70, 0, 8000};
		byte[] settings = {3, 1, -1, 0, 42}, city;
		synchronized (CitizenSimulator.lock) {
			System.arraycopy(settings, 0, (byte[]) records[0].slots[1], 0, 5);
			records[0].height = 1;
			records[0].state = 1;
			CitizenSimulator.writeNode(records[1], values);
			records[1].height = 1;
			city = ((byte[]) records[1].slots[1]).clone();
			NodeUtil.saveState(CitizenSimulator.getCityRoot());
		}
		Phone.waitFor("the save", 3000, () -> NodeUtil.getCounter(1, manager) == 0);
		assertEquals(3, NodeUtil.getCounter(2, manager));
		assertEquals(1, NodeUtil.getCounter(4, manager));
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("simcitysocieties1"));
		synchronized (CitizenSimulator.lock) {
			for (int i = 0; i < 2; i++) {
				Arrays.fill((byte[]) records[i].slots[1], (byte) 0);
				records[i].height = 0;
			}
			NodeUtil.setInt(4, 0, manager);
			NodeUtil.setInt(1, 1, manager);
			NodeUtil.setInt(2, 4, manager);
			CitizenSimulator.updateNode(0, 0, (Node) manager.slots[1]);
		}
		assertEquals(3, NodeUtil.getCounter(2, manager));
		assertEquals(1, NodeUtil.getCounter(4, manager));
		assertArrayEquals(settings, (byte[]) records[0].slots[1]);
		assertArrayEquals(city, (byte[]) records[1].slots[1]);
		assertEquals(1, records[0].height);
		assertEquals(1, records[1].height);
	}
}
