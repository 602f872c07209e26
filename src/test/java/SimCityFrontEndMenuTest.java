import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

// The main menu as a player drives it (one MIDlet start, tests in name order).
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
		// Screen is 128 px wide; item i's frame pixel is at x 15, y 24 + 16i, e.g. item 2 at index
		// 56 * 128 + 15.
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

	// Down/up move the highlight, wrapping at both ends; a disabled item is skipped.
	@Test
	public void a_menuMovesWrapsAndSkipsDisabled() throws Exception {
		assertEquals(0, highlighted());
		Phone.press(Phone.UP);
		assertEquals("wraps to the last item", 5, highlighted());
		Phone.press(Phone.DOWN);
		assertEquals("wraps to the first item", 0, highlighted());
		Node list = (Node) CitizenSimulator.getCityRoot().slots[6];
		// Key focus is either the list (type 156) or the node just before it.
		list = list.type == 156 ? list : NodeUtil.getNext(list);
		// Short 5 of item 1 set to 0 disables it; set back to 1 below so later tests can open
		// Options.
		NodeUtil.setShortAt(5, (short) 0, NodeUtil.getItem(1, list));
		Phone.press(Phone.DOWN);
		assertEquals("skips the disabled item", 2, highlighted());
		NodeUtil.setShortAt(5, (short) 1, NodeUtil.getItem(1, list));
		Phone.press(Phone.UP);
		// UP lands on item 1 again, so it is enabled once more.
		assertEquals(1, highlighted());
	}

	// Fire opens Options; its toggles flip sound and vibration (bits 0 and 1 of the session) and the items
	// show on or off as they are; vibration turned on vibrates the phone (700 ms reach the device); back returns to the
	// main menu with the cursor where it was.
	@Test
	public void b_optionsToggleSoundAndVibrationAndBackKeepsTheCursor() throws Exception {
		Node session = (Node) CitizenSimulator.getCityRoot().slots[20];
		java.util.List<Object> vibrations = new java.util.ArrayList<>();
		Device phone = DeviceFactory.getDevice();
		// Records the arguments of vibrate and passes every call to the real device; restored in
		// finally.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (p, m, a) -> {
			if (m.getName().equals("vibrate")) vibrations.add(a[0]);
			return m.invoke(phone, a);
		}));
		try {
			open(1, 2);
			assertTrue("sound on from the question", NodeUtil.hasFlag(0, session));
			// Rows 24 to 40: the 16-px row of item 0, the sound toggle.
			int[] on = Arrays.copyOfRange(Phone.screen(), 24 * 128, 40 * 128);
			Phone.press(Phone.FIRE);
			assertFalse("sound off", NodeUtil.hasFlag(0, session));
			assertFalse("shown off", Arrays.equals(on, Arrays.copyOfRange(Phone.screen(), 24 * 128, 40 * 128)));
			Phone.press(Phone.FIRE);
			assertArrayEquals("shown on again", on, Arrays.copyOfRange(Phone.screen(), 24 * 128, 40 * 128));
			Phone.press(Phone.DOWN);
			assertFalse(NodeUtil.hasFlag(1, session));
			// The left soft key toggles the item as FIRE does.
			Phone.press(Phone.LEFT_SOFT);
			assertTrue(NodeUtil.hasFlag(1, session));
			assertEquals("vibrates when turned on", Arrays.asList(700), vibrations);
			Phone.press(Phone.LEFT_SOFT);
			assertEquals("not when turned off", 1, vibrations.size());
		} finally {
			DeviceFactory.setDevice(phone);
		}
		back();
		assertEquals("cursor remembered", 1, highlighted());
	}

	// About lays out the version text; MIDlet-Version is 1.16.12, so no "-Error".
	@Test
	public void c_aboutShowsTheVersion() throws Exception {
		open(3, 111);
		Node text = (Node) ((Node[]) ((Node) shown().slots[7]).slots[6])[0];
		String shownText = NodeUtil.toText((Node) text.slots[4]);
		assertTrue(shownText, shownText.contains("version 1.16.12") && !shownText.contains("-Error"));
		assertTrue("lines laid out", NodeUtil.getShortAt(4, text) > 2);
		back();
	}

	// Help (-14, layout 14) shows its text in a box that down and up scroll a line at a time.
	@Test
	public void d_helpScrollsItsText() throws Exception {
		open(2, 177);
		int[] top = Phone.screen();
		Phone.press(Phone.DOWN);
		assertFalse("scrolled", Arrays.equals(top, Phone.screen()));
		assertEquals("a line", 13, NodeUtil.getShortAt(4, (Node) CitizenSimulator.getCityRoot().slots[6]));
		Phone.press(Phone.UP);
		assertArrayEquals("back at the top", top, Phone.screen());
		back();
	}

	// The loading indicator (root slot 18), as the screen switcher shows it, draws its "Loading..." label over its
	// panel (at 24, 60 over the main menu).
	@Test
	public void h_loadingIndicatorDrawsItsText() throws Exception {
		// Named h so it runs last, after g has returned to the main menu; the panel is drawn over
		// that menu.
		Node indicator = (Node) CitizenSimulator.getCityRoot().slots[18];
		synchronized (CitizenSimulator.lock) {
			// Shown only long enough to take the screen, and switched under the game's lock.
			CitizenSimulator.setActive(true, indicator);
		}
		int[] p = Phone.screen();
		synchronized (CitizenSimulator.lock) {
			CitizenSimulator.setActive(false, indicator);
		}
		int text = 0;
		// Counts near-white label pixels inside the panel; more than 20 means the text was drawn.
		for (int y = 64; y < 84; y++) for (int x = 28; x < 100; x++) text += (p[y * 128 + x] & 0xffffff) > 0xf0f0f0 ? 1 : 0; // inside the panel
		assertEquals("its panel at 24, 60", 0x8dbff2, p[66 * 128 + 28] & 0xffffff);
		assertTrue("label drawn: " + text, text > 20);
	}

	// The suite's MoreGames-Impl is static, so More games opens the text screen with its own text (string 55),
	// not About's version text.
	@Test
	public void e_moreGamesStaticShowsItsOwnText() throws Exception {
		// By name order this runs after d, before f, g and h.
		open(4, 85);
		Node text = (Node) ((Node[]) ((Node) shown().slots[7]).slots[6])[0];
		assertEquals(NodeUtil.toText((Node) NodeUtil.getLoadedObject(55, (Node) shown().slots[4])), NodeUtil.toText((Node) text.slots[4]));
		assertTrue("drawn", SimCityFrontEndStartTest.light(Phone.screen(), 24, 100) > 200);
		back();
	}

	// The city's dialogs answered by their buttons: City > Save city > Yes (-114) saves and returns to the city
	// menu; Leave city > Yes (-99) saves and leaves for the main menu.
	@Test
	public void f_dialogsAnsweredByKeys() throws Exception {
		Node manager = (Node) ((Node) CitizenSimulator.getCityRoot().slots[10]).slots[1];
		int generation = NodeUtil.getIntAt(4, manager);
		while (highlighted() != 0) Phone.press(Phone.UP);
		Phone.press(Phone.FIRE); // Play
		Phone.waitFor("the city", 10000, () -> SimCityCityPlayTest.type() == 178);
		SimCityFrontEndCityTest.pauseMenu();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // City
		Phone.waitFor("the city menu", 5000, () -> SimCityCityPlayTest.type() == 169);
		for (int answer = 0; answer < 2; answer++) {
			int leave = answer;
			if (leave == 1) Phone.press(Phone.DOWN); // Leave city
			Phone.press(Phone.FIRE);
			Phone.waitFor("the dialog", 5000, () -> SimCityCityPlayTest.type() == 92);
			Phone.press(Phone.FIRE); // Yes
			Phone.waitFor("the next screen", 5000, () -> SimCityCityPlayTest.type() == (leave == 0 ? 169 : 179));
			// Waits until int 1 of the save manager is 0 again before reading its count.
			Phone.waitFor("the save", 3000, () -> NodeUtil.getIntAt(1, manager) == 0);
			// One save per Yes: the first answer gives generation + 1, leaving gives generation +
			// 2.
			assertEquals(generation + 1 + leave, NodeUtil.getIntAt(4, manager));
		}
		// Only the main menu remains on the screen stack after leaving.
		assertEquals(1, NodeUtil.getIntAt(0, (Node) ((Node) CitizenSimulator.getCityRoot().slots[14]).slots[1]));
		Thread.sleep(300);
	}

	// Quit asks first (the question drawn over the main menu); No returns to the menu.
	@Test
	public void g_quitAsksAndNoReturns() throws Exception {
		int[] menu = Phone.screen();
		open(5, 92);
		assertEquals("Yes quits (-95)", -95, NodeUtil.getShortAt(8, NodeUtil.getItem(0, (Node) shown().slots[7])));
		assertFalse(Arrays.equals(menu, Phone.screen()));
		// RIGHT moves to No.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", 5000, () -> type() == 179);
		// No pops only the question, leaving one screen.
		assertEquals("only the menu on the stack", 1, NodeUtil.getIntAt(0, (Node) ((Node) CitizenSimulator.getCityRoot().slots[14]).slots[1]));
		Thread.sleep(300);
		assertEquals("cursor remembered", 5, highlighted());
	}
}
