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

	// Back on the Yes button of the real sound question: the key goes from the focused button up its parent chain
	// (list, row, view) to the dialog's controller, which turns it into the back command: exactly one screen is
	// popped (the logo splash comes next) and the sound setting is not touched, so nothing past the screen saw it.
	@Test
	public void backKeyBubblesFromTheFocusToItsScreenAndStopsThere() throws Exception {
		Node manager = (Node) CitizenSimulator.getCityRoot().slots[14], stack = (Node) manager.slots[1];
		Node switcher = (Node) manager.slots[2], session = (Node) CitizenSimulator.getCityRoot().slots[20];
		Phone.waitFor("the sound question", 10000, () -> switcher.slots[0] != null && ((Node) switcher.slots[0]).type == 19);
		Node dialog = NodeUtil.firstChild(stack), yes = (Node) NodeUtil.getLink(3, (Node) dialog.slots[4]);
		int count = NodeUtil.getCounter(0, stack), sound = session.ints[0];
		synchronized (CitizenSimulator.lock) {
			CitizenSimulator.linkTail(yes);
		}
		assertSame(yes, CitizenSimulator.getCityRoot().slots[6]);
		assertNotSame(dialog.slots[5], NodeUtil.getNext(yes));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the back command", 3000, () -> NodeUtil.firstChild(stack) != dialog);
		assertEquals(count - 1, NodeUtil.getCounter(0, stack));
		assertEquals(107, NodeUtil.firstChild(stack).type);
		assertEquals(sound, session.ints[0]);
	}

	// Save pair manager (root slot 10): a written record is saved by saveState through the game loop into the
	// store, and a load (as the boot drives it) reads the same bytes and flag back.
	@Test
	public void saveManagerWritesRecordsAndLoadsThemBack() throws Exception {
		Node manager = (Node) ((Node) CitizenSimulator.getCityRoot().slots[10]).slots[1];
		Node[] records = (Node[]) manager.slots[2];
		Node values = new Node(91);
		values.slots[5] = new int[] {-5, 1000, 70, 0, 8000};
		byte[] settings = {1, 0, 0, 0, 0, 3, 1}, city;
		int generation;
		synchronized (CitizenSimulator.lock) {
			generation = NodeUtil.getCounter(4, manager) + 1;
			System.arraycopy(settings, 0, (byte[]) records[0].slots[1], 0, 7);
			records[0].height = 1;
			records[0].state = 1;
			CitizenSimulator.getCursorNode(CitizenSimulator.getCityRoot()).height = 0; // settings unchanged
			CitizenSimulator.writeNode(records[1], values);
			records[1].height = 1;
			city = ((byte[]) records[1].slots[1]).clone();
			NodeUtil.saveState(CitizenSimulator.getCityRoot());
		}
		Phone.waitFor("the save", 3000, () -> NodeUtil.getCounter(1, manager) == 0);
		assertEquals(3, NodeUtil.getCounter(2, manager));
		assertEquals(generation, NodeUtil.getCounter(4, manager));
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("simcitysocieties1"));
		synchronized (CitizenSimulator.lock) {
			for (int i = 0; i < 2; i++) {
				Arrays.fill((byte[]) records[i].slots[1], (byte) 0);
				records[i].height = 0;
			}
			NodeUtil.setInt(1, 1, manager);
			NodeUtil.setInt(2, 4, manager);
			CitizenSimulator.updateNode(0, 0, (Node) manager.slots[1]);
		}
		assertEquals(3, NodeUtil.getCounter(2, manager));
		assertEquals(generation, NodeUtil.getCounter(4, manager));
		assertArrayEquals(settings, (byte[]) records[0].slots[1]);
		assertArrayEquals(city, (byte[]) records[1].slots[1]);
		assertEquals(1, records[0].height);
		assertEquals(1, records[1].height);
	}
}
