import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The city's popups as a player drives them: the action popup, the catalogue, notices, tool panels.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SimCityCityToolsTest {
	@BeforeClass
	public static void play() throws Exception {
		// Starts the same shared city as the play tests; the wait holds until key focus (root slot
		// 6) is the game's slot 13, so the keys these tests press reach the map.
		SimCityCityPlayTest.play();
		Phone.waitFor("the map's keys", 5000, () -> CitizenSimulator.getCityRoot().slots[6] == slot(13));
	}

	static Node game() {
		return SimCityCityPlayTest.shown();
	}

	static Node slot(int i) {
		return (Node) game().slots[i];
	}

	static Node model() {
		return NodeUtil.model();
	}

	static Node cursor() {
		return NodeUtil.cursorOf(model());
	}

	static int rgb(int x, int y) throws Exception {
		return SimCityCityPlayTest.rgb(x, y);
	}

	// Waits until the game has drawn the pixel (the map view repaints on its own frame).
	static void drawn(String what, int x, int y, int rgb) throws Exception {
		Phone.waitFor(what, 2000, () -> rgb(x, y) == rgb);
	}

	// Text of a label of the catalogue's info panel (slot 28).
	static String info(int i) {
		// Slot 10 is non-null only while the catalogue is open (test a asserts it null after
		// back), so this is read only between opening and choosing.
		return String.valueOf(((Node[]) slot(10).slots[28])[i].slots[4]);
	}

	// FIRE on free land, then an arrow: the action of that arrow runs once the popup has closed.
	static void action(int key) throws Exception {
		Phone.press(Phone.FIRE);
		Phone.press(key);
		// The callers assert on the action's result right away; 300 ms lets the popup close and
		// its action run first.
		Thread.sleep(300);
	}

	// '#' opens the action popup; UP (action 5) runs performAction 2, the catalogue; back leads to the popup again.
	@Test
	public void a_hashOpensThePopupAndTheChosenActionRuns() throws Exception {
		int land = rgb(100, 40);
		Phone.press('#');
		drawn("the popup", 64, 58, 0x14285a);
		Phone.press(Phone.UP);
		Thread.sleep(300);
		assertNull(slot(9));
		assertEquals(81, slot(10).type);
		drawn("its list over the map", 100, 40, 0x2850a0);
		Phone.press(Phone.RIGHT_SOFT);
		assertNull(slot(10));
		assertEquals(6, slot(9).type);
		Phone.press(Phone.RIGHT_SOFT);
		assertNull(slot(9));
		drawn("the map again", 100, 40, land);
	}

	// The catalogue lists the open tab's category; moving in it shows price, money, text or lock state; FIRE
	// chooses: the cursor places that building (x, placing) and the chosen item holds id and price.
	@Test
	public void b_catalogueBrowseAndChoose() throws Exception {
		// 1000 makes the cottage (300) affordable while the third item down costs more, so the
		// money message and the warning mark can be checked.
		NodeUtil.setInt(0, 1000, model());
		action(Phone.UP);
		assertEquals("300", info(3));
		assertEquals("1000", info(0));
		assertEquals("Cottage: a home.", info(1));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN); // Hut, Apartments, Villa: ids 8, 9, 10
		Phone.press(Phone.DOWN);
		assertEquals("Not enough money.", info(1));
		assertEquals("the warning mark", 1, ((Node) slot(10).slots[22]).state);
		Phone.press(Phone.DOWN);
		assertEquals("Locked.", info(1));
		// Four DOWNs reached index 4 (locked); three UPs land on index 1, the town house, whose id
		// is 1 and price 900.
		for (int i = 0; i < 3; i++) Phone.press(Phone.UP);
		assertEquals("Town house: a home.", info(1));
		assertEquals(0, ((Node) slot(10).slots[22]).state);
		Phone.press(Phone.FIRE);
		assertNull(slot(10));
		Node chosen = NodeUtil.chosenItemOf(model());
		assertEquals(1, cursor().x);
		assertEquals(1, cursor().height);
		assertEquals(1, NodeUtil.getShortAt(0, chosen));
		assertEquals(900, ((int[]) chosen.slots[2])[1]);
		Phone.press(Phone.FIRE);
		// 1000 - 900 = 100 is left after placing the town house; test c relies on this 100.
		assertEquals(100, NodeUtil.getIntAt(0, model()));
		house = CitizenSimulator.findNodeAt(cursor().ints[0], cursor().ints[1], (Node) cursor().slots[1]);
		// Test c looks for its own notice box at 10, 52, so this one must have gone first.
		Thread.sleep(3200); // its notice has gone
	}

	/**
	 * Shared between tests: b sets it and e overwrites it, which only holds because the methods
	 * run in name order.
	 */
	static Node house;

	// Too little money: the code's message (showGameNotice 3) is shown without taking the keys, for 3 s.
	@Test
	public void c_refusalNotice() throws Exception {
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		int x = cursor().ints[0];
		action(Phone.UP);
		Phone.press(Phone.FIRE); // the cottage, 300
		Phone.press(Phone.FIRE);
		// 300 is more than the 100 left, so nothing is paid.
		assertEquals(100, NodeUtil.getIntAt(0, model()));
		assertEquals("Not enough money!", String.valueOf(((Node) ((Node) slot(23).slots[5]).slots[10]).slots[4]));
		drawn("the notice box", 10, 52, 0xdededc);
		Phone.press(Phone.RIGHT);
		// The cursor still moves while the notice is shown: the notice does not take the keys.
		assertEquals(x + 1, cursor().ints[0]);
		Thread.sleep(3200);
		assertNotEquals("gone", 0xdededc, rgb(10, 52));
		// Clears placing and gives 20000 so test e can pay: 20000 - 900 (town house) - 300
		// (cottage) = 18800.
		cursor().height = 0;
		NodeUtil.setInt(0, 20000, model());
	}

	// LEFT and DOWN open tool panels of kinds 0 and 1 (their buttons send the game's codes 19 and 17, back 18);
	// "Pause" (19) shows the paused message and the city waits while it is shown; back returns to the popup.
	@Test
	public void d_toolPanels() throws Exception {
		action(Phone.DOWN);
		assertEquals(28, slot(16).type);
		assertEquals(1, slot(16).x);
		drawn("its first button, selected", 15, 100, 0xffdc5a);
		Phone.press(Phone.RIGHT_SOFT);
		Thread.sleep(100);
		assertNull(slot(16));
		assertEquals(6, slot(9).type);
		Phone.press(Phone.LEFT);
		Thread.sleep(300);
		assertEquals(0, slot(16).x);
		Phone.press(Phone.FIRE); // Pause
		int time = NodeUtil.getIntAt(3, model());
		assertEquals("The city is paused.", String.valueOf(((Node) ((Node) slot(23).slots[5]).slots[10]).slots[4]));
		Thread.sleep(1500);
		// 1.5 s after Pause the day's time has not moved; 4 s after it, with the message gone, it
		// has.
		assertEquals("waits", time, NodeUtil.getIntAt(3, model()));
		Thread.sleep(2500);
		assertNotEquals("goes on", time, NodeUtil.getIntAt(3, model()));
	}

	// Rule (kind 2 and performAction 8): the building just placed is the cursor's (resetTimer, recalcNext); on
	// it RIGHT opens the panel of kind 2; its "Replace it" (20) marks the chosen item pending and opens the catalogue;
	// the choice is paid and the building becomes the one chosen, in its place, where it stands when the cursor moves
	// on. Nothing pending: the choice changes nothing.
	@Test
	public void e_replaceTheBuildingTheCursorHolds() throws Exception {
		action(Phone.UP);
		Phone.press(Phone.FIRE); // the town house (the list keeps its place)
		assertEquals(1, cursor().x);
		// Press and release are sent apart so the new building can be marked (entry 0 set) before
		// the release reaches the game.
		Phone.display().keyPressed(Phone.FIRE); // placed here
		Phone.waitFor("placed", 1000, () -> CitizenSimulator.findNodeAt(cursor().ints[0], cursor().ints[1], (Node) cursor().slots[1]) != null);
		house = CitizenSimulator.findNodeAt(cursor().ints[0], cursor().ints[1], (Node) cursor().slots[1]);
		NodeUtil.setEntry(0, (byte) -100, house); // under construction while the test runs (built, the cursor lets it go)
		Phone.display().keyReleased(Phone.FIRE);
		Thread.sleep(150);
		assertSame(house, cursor().slots[2]);
		Phone.press(Phone.FIRE);
		assertEquals(1, slot(9).x);
		Phone.press(Phone.RIGHT);
		Thread.sleep(300);
		assertEquals(2, slot(16).x);
		Phone.press(Phone.FIRE); // Replace it
		Thread.sleep(100);
		assertEquals(1, NodeUtil.chosenItemOf(model()).state);
		Phone.press(Phone.FIRE); // the cottage
		// x is the building's id: the town house's 1 (as in test b) is now the cottage's 0, on the
		// same node.
		assertEquals(0, house.x);
		assertEquals(18800, NodeUtil.getIntAt(0, model()));
		assertEquals(0, NodeUtil.chosenItemOf(model()).state);
		assertSame(house, cursor().slots[2]);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		Thread.sleep(300);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // the town house, not pending
		assertEquals(0, house.x);
		// Still 18800: with nothing pending the second choice neither pays nor changes the
		// building.
		assertEquals(18800, NodeUtil.getIntAt(0, model()));
		Phone.press(Phone.LEFT);
		// state and height are the building's cell; LEFT puts the cursor one column left of it and
		// lets the building go.
		assertEquals(house.state - 1, cursor().ints[0]);
		assertNull(cursor().slots[2]);
		assertSame(house, CitizenSimulator.findNodeAt(house.state, house.height, (Node) cursor().slots[1]));
	}

	// Pixels of the cursor's footprint (its frames: plain, and a good or bad spot for the building placed).
	static int footprint() throws Exception {
		int n = 0;
		// The top byte is masked off so only the RGB of the three footprint frames is compared.
		for (int p : SimCityCityPlayTest.seen()) n += (p & 0xffffff) == 0xffe060 || (p & 0xffffff) == 0x60e060 || (p & 0xffffff) == 0xe04040 ? 1 : 0;
		return n;
	}

	static int count(int rgb) throws Exception {
		int n = 0;
		for (int p : SimCityCityPlayTest.seen()) n += (p & 0xffffff) == rgb ? 1 : 0;
		return n;
	}

	// City screen: a 2 x 2 footprint moved by a key is drawn whole at its new place and nowhere else.
	@Test
	public void f_footprintMovesWhole() throws Exception {
		Phone.waitFor("the notice gone", 4000, () -> rgb(10, 52) != 0xdededc);
		Phone.press(Phone.UP);
		for (int i = 0; i < 4; i++) Phone.press(Phone.RIGHT); // free land around
		SimCityCityPlayTest.choose(1); // the town house
		Phone.press(Phone.DOWN);
		Phone.waitFor("the footprint", 2000, () -> footprint() > 0);
		int x = cursor().ints[0], drawn = footprint();
		Phone.press(Phone.RIGHT);
		assertEquals(x + 1, cursor().ints[0]);
		// The count matches the count before the move: no part of the footprint is missing and no
		// copy is left behind.
		Phone.waitFor("the footprint whole after RIGHT", 2000, () -> footprint() == drawn);
		Phone.press(Phone.DOWN);
		Phone.waitFor("the footprint whole after DOWN", 2000, () -> footprint() == drawn);
	}

	// City screen: a footprint on a spot the code rates bad (isSurrounded false, frame 21) shows it.
	@Test
	public void g_badSpotFrame() throws Exception {
		SimCityCityPlayTest.choose(0); // the cottage, away from roads
		Phone.press(Phone.DOWN);
		assertTrue(count(0xe04040) > 0);
		assertEquals(0, count(0x60e060));
		// Stops placing so the next test starts from a plain cursor.
		cursor().height = 0;
		cursor().x = 0;
	}

	// City life: a building abandoned and removed leaves the map on screen at once.
	@Test
	public void h_removedBuildingLeavesTheScreen() throws Exception {
		SimCityCityPlayTest.choose(2); // the clinic: nobody lives there
		Phone.press(Phone.FIRE);
		Node clinic = CitizenSimulator.findNodeAt(cursor().ints[0], cursor().ints[1], (Node) cursor().slots[1]);
		for (int i = 0; i < 4; i++) Phone.press(Phone.DOWN);
		Phone.waitFor("the notice gone", 4000, () -> rgb(10, 52) != 0xdededc);
		int colour = 0xc0a040; // its placeholder
		assertTrue(count(colour) > 0);
		NodeUtil.schedule(8000, CitizenSimulator.getScheduler()); // a day is 0.5 s
		try {
			Phone.waitFor("built", 5000, () -> clinic.y == 2);
			// Entry 0 of the built clinic is set to 44; the next wait expects the game to clear
			// its slot 1.
			NodeUtil.setEntry(0, (byte) 44, clinic);
			Phone.waitFor("removed", 5000, () -> clinic.slots[1] == null);
		} finally {
			// Restored in finally so a failed wait does not leave later tests at the fast pace.
			NodeUtil.schedule(1000, CitizenSimulator.getScheduler());
		}
		// Gives the map view a frame to repaint before the colour is counted.
		Thread.sleep(300);
		assertEquals(0, count(colour));
	}

	// Rule: the catalogue lists a category, or (kind 1) the other buildings of the same group as a building.
	@Test
	public void i_scanCandidates() {
		Node byCategory = new Node(86), likeTownHouse = new Node(86);
		CitizenSimulator.scanCandidates(byCategory, (byte) 1, false, (short) -1, null);
		CitizenSimulator.scanCandidates(likeTownHouse, (byte) 0, true, (short) 1, null);
		assertArrayEquals(new short[] {2, 3, 6, 11, 12}, (short[]) byCategory.slots[1]);
		assertArrayEquals(new short[] {0, 4, 8, 11, 13}, (short[]) likeTownHouse.slots[1]);
	}
}
