import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 2, 3, 4 and 6 from the main menu as a player drives it (one MIDlet start, tests in name order).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SimCityFrontEndMenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start("simcitysocieties");
		Phone.waitFor("the sound question", 10000, () -> type() == 19);
		Phone.press(Phone.FIRE); // Yes: sound on
		Phone.waitFor("the main menu", 10000, () -> type() == 179);
		Thread.sleep(300);
	}

	static Node shown() {
		return (Node) ((Node) ((Node) CitizenSimulator.getCityRoot().slots[14]).slots[2]).slots[0];
	}

	static int type() {
		return shown() == null ? -1 : shown().type;
	}

	// Index of the menu item drawn with the yellow highlight frame (items 16 px apart from y 24), -1 if none.
	static int highlighted() {
		int[] p = Phone.screen();
		for (int i = 0; i < 6; i++) if ((p[(24 + 16 * i) * 128 + 15] & 0xffffff) == 0xffdc5a) return i;
		return -1;
	}

	static void open(int item, int type) throws Exception {
		while (highlighted() != item) Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("screen " + type, 5000, () -> type() == type);
		Thread.sleep(300);
	}

	static void back() throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", 5000, () -> type() == 179);
		Thread.sleep(300);
	}

	// Job 2: down/up move the highlight, wrapping at both ends; a disabled item is skipped.
	@Test
	public void job2MenuMovesWrapsAndSkipsDisabled() throws Exception {
		assertEquals(0, highlighted());
		Phone.press(Phone.UP);
		assertEquals("wraps to the last item", 5, highlighted());
		Phone.press(Phone.DOWN);
		assertEquals("wraps to the first item", 0, highlighted());
		Node list = (Node) CitizenSimulator.getCityRoot().slots[6];
		list = list.type == 156 ? list : NodeUtil.getNext(list);
		NodeUtil.setField(5, (short) 0, NodeUtil.getItem(1, list));
		Phone.press(Phone.DOWN);
		assertEquals("skips the disabled item", 2, highlighted());
		NodeUtil.setField(5, (short) 1, NodeUtil.getItem(1, list));
		Phone.press(Phone.UP);
		assertEquals(1, highlighted());
	}

	// Job 2 and 3: fire opens Options; its toggles flip sound and vibration (bits 0 and 1 of the session); back
	// returns to the main menu with the cursor where it was.
	@Test
	public void job3OptionsToggleSoundAndVibrationAndBackKeepsTheCursor() throws Exception {
		Node session = (Node) CitizenSimulator.getCityRoot().slots[20];
		open(1, 2);
		assertTrue("sound on from the question", NodeUtil.hasFlag(0, session));
		Phone.press(Phone.FIRE);
		assertFalse("sound off", NodeUtil.hasFlag(0, session));
		Phone.press(Phone.DOWN);
		boolean vibration = NodeUtil.hasFlag(1, session);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(!vibration, NodeUtil.hasFlag(1, session));
		back();
		assertEquals("cursor remembered", 1, highlighted());
	}

	// Job 4: About lays out the version text; MIDlet-Version is 1.16.12, so no "-Error".
	@Test
	public void job4AboutShowsTheVersion() throws Exception {
		open(3, 111);
		Node text = (Node) ((Node[]) ((Node) shown().slots[7]).slots[6])[0];
		String shownText = NodeUtil.toText((Node) text.slots[4]);
		assertTrue(shownText, shownText.contains("version 1.16.12") && !shownText.contains("-Error"));
		assertTrue("lines laid out", NodeUtil.getParam(4, text) > 2);
		back();
	}

	// Job 6: Quit asks first (the question drawn over the main menu); No returns to the menu.
	@Test
	public void job6QuitAsksAndNoReturns() throws Exception {
		int[] menu = Phone.screen();
		open(5, 92);
		assertEquals("Yes quits (-95)", -95, NodeUtil.getParam(8, NodeUtil.getItem(0, (Node) shown().slots[7])));
		assertFalse(java.util.Arrays.equals(menu, Phone.screen()));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", 5000, () -> type() == 179);
		assertEquals("only the menu on the stack", 1, NodeUtil.getCounter(0, (Node) ((Node) CitizenSimulator.getCityRoot().slots[14]).slots[1]));
		Thread.sleep(300);
		assertEquals("cursor remembered", 5, highlighted());
	}
}
