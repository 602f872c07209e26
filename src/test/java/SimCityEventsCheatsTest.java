import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Random events and cheat codes in a city started from Play (one MIDlet, tests in name order).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SimCityEventsCheatsTest {
	@BeforeClass
	public static void play() throws Exception {
		SimCityCityPlayTest.play();
	}

	static Node root() {
		return CitizenSimulator.getCityRoot();
	}

	static Node force() {
		// Its state is the force toggle: 1 while the cheat is on; set directly by these tests.
		return ((Node[]) root().slots[13])[4];
	}

	static int[] values() {
		return (int[]) NodeUtil.getStats(NodeUtil.model()).slots[3];
	}

	static void keys(String digits) throws Exception {
		for (char c : digits.toCharArray()) Phone.press(c);
	}

	// Forced (the cheat's toggle), day 5 picks the city's event and the next cycle's day 5 starts it with its
	// notice; each day adds 4 to value 2 and takes 100; after 5 days it ends and takes the value back. While it runs,
	// the city record read back into a new model (readNode of the events and the effect) writes the same bytes.
	@Test
	public void a_forcedEventRunsItsDaysAndEnds() throws Exception {
		Node model = NodeUtil.model(), events = (Node) model.slots[3], city = CitizenSimulator.findNode(root());
		Node record = CitizenSimulator.getChildAt(1, (Node) ((Node) root().slots[10]).slots[1]);
		int money = model.ints[0], value = values()[2];
		force().state = 1;
		// Restored in finally with the toggle off, so a failure leaves no forced events or fast
		// days for the next tests.
		NodeUtil.schedule(16000, CitizenSimulator.getScheduler()); // a day is 250 ms
		try {
			Node notice = NodeUtil.getContentNode(CitizenSimulator.focusedOf(root()));
			Phone.waitFor("the event's notice", 15000, () -> notice.state == 1);
			assertEquals("City festival!", String.valueOf(((Node) ((Node) notice.slots[5]).slots[10]).slots[4]));
			Phone.waitFor("a day of the event", 15000, () -> events.slots[2] != null && ((Node) events.slots[2]).ints[0] > 0);
			// Held so the game thread cannot run a day, or see the swapped model, while the values
			// and the record are read.
			synchronized (CitizenSimulator.lock) {
				int days = ((Node) events.slots[2]).ints[0];
				assertEquals(value + 4 * days, values()[2]);
				assertEquals(money - 100 * days, model.ints[0]);
				CitizenSimulator.notifyListeners(city);
				byte[] first = ((byte[]) record.slots[1]).clone();
				city.slots[2] = new Node(city, true, 65);
				// Int 2 of the record is reset before both the read and the write, so each starts
				// at the record's beginning.
				NodeUtil.setInt(2, 0, record);
				CitizenSimulator.readNode(record, (Node) city.slots[2]);
				NodeUtil.setInt(2, 0, record);
				CitizenSimulator.notifyListeners(city);
				// The live model goes back before the bytes are compared; the running city must
				// keep using it.
				city.slots[2] = model;
				assertArrayEquals(first, (byte[]) record.slots[1]);
			}
			Phone.waitFor("its end", 5000, () -> events.slots[2] == null);
		} finally {
			NodeUtil.schedule(1000, CitizenSimulator.getScheduler());
			force().state = 0;
		}
		assertEquals(value, values()[2]);
		// Five days at 100 each: 500 taken, and value 2 is given back in full.
		assertEquals(money - 500, model.ints[0]);
	}

	// Two events still to come: day 5 picks one and the other stays first in the list, to come later.
	@Test
	public void b_thePickLeavesTheOtherEventToCome() throws Exception {
		Node events = (Node) NodeUtil.model().slots[3];
		synchronized (CitizenSimulator.lock) {
			events.slots[1] = new byte[] {0, 0};
			// Two events to come: the byte list holds two entries and int 1 counts them.
			NodeUtil.setInt(1, 2, events);
		}
		force().state = 1;
		NodeUtil.schedule(16000, CitizenSimulator.getScheduler());
		try {
			Phone.waitFor("the pick", 10000, () -> events.state == 1);
		} finally {
			NodeUtil.schedule(1000, CitizenSimulator.getScheduler());
			force().state = 0;
		}
		synchronized (CitizenSimulator.lock) {
			// Cleared under the lock so the picked event does not start and touch later tests.
			events.state = 0; // the picked one does not start
			assertEquals(1, NodeUtil.getIntAt(1, events));
			assertEquals(0, ((byte[]) events.slots[1])[0]);
			// No events left to come, so later tests see none.
			NodeUtil.setInt(1, 0, events);
		}
	}

	// '0' held 3 s starts the entry; 4 4, then value 0 and amount 4 (x 5), adds 20 to value 0; 4 5 4 6 takes
	// 30 from value 4.
	@Test
	public void c_cheatCodesChangeTheValues() throws Exception {
		int[] before = values().clone();
		Phone.hold('0', 3300);
		// 4 4, value 0, amount 4: 4 x 5 = 20 added; 4 5, value 4, amount 6: 6 x 5 = 30 taken.
		keys("44044546");
		assertEquals(before[0] + 20, values()[0]);
		assertEquals(before[4] - 30, values()[4]);
	}

	// The entry: a short hold starts nothing; a wrong digit drops the digits typed (9 9 4, then 9 9 9 still forces the
	// event); the same code again turns the toggle off; 3 s without a key end the entry.
	@Test
	public void d_entryRules() throws Exception {
		Node input = (Node) root().slots[12];
		// Lets the entry left open by test c end first.
		Thread.sleep(3300);
		Phone.hold('0', 1000);
		assertEquals(0, input.state);
		Phone.hold('0', 3300);
		keys("994");
		assertEquals(0, NodeUtil.getIntAt(3, input));
		keys("999");
		assertEquals(1, force().state);
		keys("999");
		assertEquals(0, force().state);
		Thread.sleep(3300);
		assertEquals(0, input.state);
		keys("999");
		assertEquals(0, force().state);
	}

	// 5 5 5 gives the money the game reads: the HUD shows it.
	@Test
	public void e_moneyCheatGivesMoney() throws Exception {
		int money = NodeUtil.model().ints[0];
		Phone.hold('0', 3300);
		keys("555");
		Thread.sleep(200);
		// The code adds exactly 20000.
		assertEquals(money + 20000, NodeUtil.model().ints[0]);
		assertEquals(String.format("$%,d", money + 20000), NodeUtil.toText((Node) ((Node) SimCityLifeTest.hud().slots[10]).slots[4]));
	}

	// 4 6 0 0 sets the city's leaning to -100: the leaning a built school (catalogue stat 4 > 0) then moves by 5.
	@Test
	public void f_leaningCheatSetsWhatBuildingsMove() throws Exception {
		Thread.sleep(3300); // the last code's entry ends
		Phone.hold('0', 3300);
		keys("4600");
		SimCityCityPlayTest.choose(3);
		Phone.press(Phone.FIRE);
		Node b = CitizenSimulator.findNodeAt(SimCityCityPlayTest.cursor().ints[0], SimCityCityPlayTest.cursor().ints[1], NodeUtil.getTile(NodeUtil.model()));
		NodeUtil.schedule(16000, CitizenSimulator.getScheduler());
		try {
			Phone.waitFor("built", 10000, () -> b.y == 2);
		} finally {
			NodeUtil.schedule(1000, CitizenSimulator.getScheduler());
		}
		Node leaning = CitizenSimulator.populationOf(NodeUtil.model());
		// -100 set by the cheat plus 5 from the school: -95.
		assertEquals(-95, leaning.ints[1]);
		assertEquals(3, CitizenSimulator.computeBucket(leaning));
	}
}
