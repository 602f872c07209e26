import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

// The city screen, as a player drives it from Play (one MIDlet start, tests in name order).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SimCityCityPlayTest {
	@BeforeClass
	public static void play() throws Exception {
		Phone.start("simcitysocieties");
		Phone.waitFor("the main menu", 15000, () -> {
			// Screen 19 before the menu is passed with the right soft key. 179 is the main menu.
			if (type() == 19) Phone.press(Phone.RIGHT_SOFT);
			return type() == 179;
		});
		Phone.press(Phone.FIRE); // Play
		// 178 is the city screen.
		Phone.waitFor("the city", 10000, () -> type() == 178);
		Thread.sleep(500);
	}

	static Node shown() {
		return CitizenSimulator.focusedOf(CitizenSimulator.getCityRoot());
	}

	static int type() {
		// -1 when nothing has the focus.
		return shown() == null ? -1 : shown().type;
	}

	static Node model() {
		return NodeUtil.model();
	}

	static Node cursor() {
		return NodeUtil.cursorOf(model());
	}

	static Node registry() {
		return NodeUtil.getLand(model());
	}

	// What the player sees: the phone's display (the map view redraws only what changed, onto the last frame).
	static int[] seen() throws Exception {
		// The headless device keeps its display image in the context. It is reached by reflection.
		EmulatorContext context = (EmulatorContext) Phone.get(DeviceFactory.getDevice().getDeviceDisplay(), "context");
		MutableImage image = ((NoUiDisplayComponent) context.getDisplayComponent()).getDisplayImage();
		Rectangle at = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayPaintable();
		// region holds the offset of the map view on the display. The 128 x 149 px read starts
		// there.
		short[] region = (short[]) CitizenSimulator.screenContext.slots[1];
		int[] p = new int[128 * 149];
		image.getRGB(p, 0, 128, at.x + region[0], at.y + region[1], 128, 149);
		return p;
	}

	static int rgb(int x, int y) throws Exception {
		// The alpha byte is dropped, so colours compare as 0xRRGGBB.
		return seen()[y * 128 + x] & 0xffffff;
	}

	// The catalogue's choice of building id: the cursor places it (x, height) and the chosen item (127) holds its price.
	static void choose(int id) {
		Node item = NodeUtil.chosenItemOf(model());
		cursor().x = (short) id;
		// Height 1 makes the cursor place the building.
		cursor().height = 1;
		NodeUtil.setShortAt(0, (short) id, item);
		((int[]) item.slots[2])[1] = CitizenSimulator.getBuildCost((short) id, CitizenSimulator.getGrid(null));
	}

	static void call(String name) throws Exception {
		// Looked up on simcitysocieties itself, so pauseApp and startApp are called on the MIDlet
		// as the phone would call them.
		Method m = simcitysocieties.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(CitizenSimulator.cityMidlet);
	}

	// A new city; the cursor on the first free 5 x 5 square of the window; the map, HUD and panel are drawn.
	@Test
	public void a_playMakesANewCity() throws Exception {
		assertTrue(CitizenSimulator.isValid(CitizenSimulator.findNode(CitizenSimulator.getCityRoot())));
		assertEquals(20000, NodeUtil.getIntAt(0, model()));
		// The cursor's column and row: 27, 17.
		assertEquals(27, NodeUtil.getIntAt(0, cursor()));
		assertEquals(17, NodeUtil.getIntAt(1, cursor()));
		assertEquals("HUD", 0x2850a0, rgb(1, 1));
		assertEquals("land", 0x4f9a3a, rgb(30, 40));
		assertEquals("water", 0x2a62c8, rgb(2, 80));
		assertEquals("bottom panel", 0xdededc, rgb(1, 95));
		int white = 0;
		// The money text is white in the HUD's top-left 60 x 14 px.
		for (int x = 0; x < 60; x++) for (int y = 0; y < 14; y++) white += rgb(x, y) == 0xffffff ? 1 : 0;
		assertTrue("$20,000 written", white > 20);
	}

	// Arrows move the cursor (held: again after 500 ms, then every 150 ms) and the camera follows.
	@Test
	public void b_cursorRepeatsAndTheCameraFollows() throws Exception {
		int[] before = seen();
		Phone.press(Phone.DOWN);
		assertEquals(18, NodeUtil.getIntAt(1, cursor()));
		assertFalse("the cursor box moved", java.util.Arrays.equals(before, seen()));
		int camera = NodeUtil.originX((Node) ((Node) shown().slots[13]).slots[7]);
		// Moves at 0, 500, 650, 800 and 950 ms: 5 steps, 27 to 32. 31 to 33 allows one step either
		// way.
		Phone.hold(Phone.RIGHT, 1050); // press, 500, 650, 800, 950
		int x = NodeUtil.getIntAt(0, cursor());
		assertTrue("moved " + x, x >= 31 && x <= 33);
		Phone.hold(Phone.RIGHT, 1050);
		// The camera moves after the cursor, so it gets 300 ms to catch up.
		Thread.sleep(300);
		assertTrue("camera followed", NodeUtil.originX((Node) ((Node) shown().slots[13]).slots[7]) > camera);
	}

	// Keys 1, 2, 3 open their tab; the open tab's key collapses the panel to 17 px and opens it again.
	@Test
	public void c_panelTabsAndCollapse() throws Exception {
		Node panel = (Node) ((Node) shown().slots[11]).slots[1], session = (Node) CitizenSimulator.getCityRoot().slots[20];
		int[] tab1 = seen();
		int sound = session.ints[0];
		Phone.press('2');
		// The tab change must not touch the sound flags in the session's ints[0].
		assertEquals("the tab is the city's, the session keeps its sound flags", sound, session.ints[0]);
		assertEquals(1, NodeUtil.getIntAt(0, panel));
		assertFalse(java.util.Arrays.equals(tab1, seen()));
		Phone.press('2');
		// Pressing the open tab's key again shrinks the panel to 17 px. It is 44 px open.
		assertEquals("collapsed", 17, ((Node) panel.slots[4]).height);
		assertNotEquals("map where the panel was", 0xdededc, rgb(1, 100));
		Phone.press('2');
		Phone.press('1');
		assertEquals(44, ((Node) panel.slots[4]).height);
		assertArrayEquals("tab 1 again", panelRows(tab1), panelRows(seen()));
	}

	static int[] panelRows(int[] p) {
		// Rows 94 to 135 of the 128 px wide view: the panel.
		return java.util.Arrays.copyOfRange(p, 94 * 128, 136 * 128);
	}

	// On free land a building is paid for and takes its tiles; without the money it is refused.
	@Test
	public void d_actionPopup() throws Exception {
		// The land colour is noted before the popup covers it.
		int land = rgb(64, 58);
		Phone.press(Phone.FIRE); // nothing chosen: the action popup, a cross of arrows over the map
		assertEquals(0x14285a, rgb(64, 58));
		assertEquals("left arrow", 0x5a78c8, rgb(44, 58));
		// Held without release, so the lit arrow can be seen before the popup closes.
		Phone.display().keyPressed(Phone.LEFT); // LEFT chooses action 4: its arrow is lit, then the popup closes
		Thread.sleep(100);
		assertEquals(4, NodeUtil.getIntAt(2, (Node) shown().slots[9]));
		assertEquals("lit", 0xffdc5a, rgb(44, 58));
		Phone.display().keyReleased(Phone.LEFT);
		// The popup closes within 600 ms of the release.
		Thread.sleep(600);
		assertNull(shown().slots[9]);
		assertEquals(land, rgb(64, 58));
		Phone.press(Phone.RIGHT_SOFT); // action 4 opened a tool panel: back returns to the popup
		assertEquals(0x14285a, rgb(64, 58));
		Phone.press(Phone.RIGHT_SOFT); // back closes it; the arrows move the cursor again
		assertNull(shown().slots[9]);
		assertEquals(land, rgb(64, 58));
		int x = cursor().ints[0];
		Phone.press(Phone.LEFT);
		assertEquals(x - 1, cursor().ints[0]);
		// Back to the column it started on, for the tests after this one.
		Phone.press(Phone.RIGHT);
	}

	@Test
	public void e_placeABuilding() throws Exception {
		int x = NodeUtil.getIntAt(0, cursor()), y = NodeUtil.getIntAt(1, cursor());
		choose(1); // town house, 900, size 2
		Phone.press(Phone.FIRE);
		// 20000 - 900 = 19100.
		assertEquals(19100, NodeUtil.getIntAt(0, model()));
		Node b = ((Node[][]) registry().slots[3])[0][0];
		assertEquals(1, b.x);
		assertEquals(x, b.state);
		assertEquals(y, b.height);
		// The 2 x 2 house covers the cursor's tile and the tiles up and to the left of it.
		for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) assertEquals(43, NodeUtil.getCell(x - i, y - j, NodeUtil.getTile(model())));
		assertEquals("the cursor stops placing", 0, cursor().height);
		Phone.press(Phone.RIGHT);
		// Two steps move past the house's size of 2.
		Phone.press(Phone.RIGHT); // off the house
		NodeUtil.setInt(0, 100, model());
		choose(0); // cottage, 300
		Phone.press(Phone.FIRE);
		// 100 is less than the cottage's 300: the money stays and the registry still counts 1.
		assertEquals("refused: too little money", 100, NodeUtil.getIntAt(0, model()));
		assertEquals(1, ((short[]) registry().slots[4])[0]);
		// Money and cursor put back for the tests after this one.
		NodeUtil.setInt(0, 19100, model());
		cursor().height = 0;
	}

	// A building under construction is built within days; an empty built one ages and is abandoned at 45.
	@Test
	public void f_buildingsAgeAndAreAbandoned() throws Exception {
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		choose(2); // clinic: a service, nobody lives there
		Phone.press(Phone.FIRE);
		Node clinic = ((Node[][]) registry().slots[3])[1][0];
		NodeUtil.schedule(8000, CitizenSimulator.getScheduler()); // 8 times faster: a day is 0.5 s
		Phone.waitFor("built", 5000, () -> clinic.y == 2);
		// Age 44, one short of the 45 that abandons it.
		NodeUtil.setEntry(0, (byte) 44, clinic);
		// It may be removed before a poll sees state 3, so either ends the wait.
		Phone.waitFor("abandoned", 3000, () -> clinic.y == 3 || ((short[]) registry().slots[4])[1] == 0);
		Phone.waitFor("removed", 3000, () -> ((short[]) registry().slots[4])[1] == 0);
		// Back to the normal rate.
		NodeUtil.schedule(1000, CitizenSimulator.getScheduler());
	}

	// Rule: the city record read back (readNode, the load-city task's reader) writes the same bytes again.
	@Test
	public void g_recordRoundTrip() throws Exception {
		Node city = CitizenSimulator.findNode(CitizenSimulator.getCityRoot());
		Node record = CitizenSimulator.getChildAt(1, (Node) ((Node) CitizenSimulator.getCityRoot().slots[10]).slots[1]);
		byte[] first, second;
		// Under the lock, nothing changes the city between the two writes.
		synchronized (CitizenSimulator.lock) {
			CitizenSimulator.notifyListeners(city);
			first = ((byte[]) record.slots[1]).clone();
			// The read goes into a copy, so the live city is left alone. finally puts the original
			// back even if an assert fails.
			Node saved = (Node) city.slots[2], copy = new Node(city, true, 65);
			city.slots[2] = copy;
			try {
				// Int 2 of the record is set to 0 before the read and again before the second
				// write, so both start alike.
				NodeUtil.setInt(2, 0, record);
				CitizenSimulator.readNode(record, copy);
				NodeUtil.setInt(2, 0, record);
				assertEquals(NodeUtil.getIntAt(0, saved), NodeUtil.getIntAt(0, copy));
				assertEquals(NodeUtil.getIntAt(3, (Node) saved.slots[1]), NodeUtil.getIntAt(3, (Node) copy.slots[1]));
				CitizenSimulator.notifyListeners(city);
				second = ((byte[]) record.slots[1]).clone();
			} finally {
				city.slots[2] = saved;
			}
		}
		assertArrayEquals(first, second);
	}

	// The system pause pushes the pause menu and Resume returns; City > Leave city > Yes saves
	// (-99) and goes to the main menu; Play loads the same buildings, money and date (the load-city task).
	@Test
	public void h_pauseThenSaveLeaveAndLoad() throws Exception {
		Thread.sleep(300);
		call("pauseApp");
		Thread.sleep(300);
		// pauseApp then startApp pushes the pause menu (82).
		call("startApp");
		Phone.waitFor("the pause menu", 5000, () -> type() == 82);
		Phone.press(Phone.FIRE); // Resume
		Phone.waitFor("the city", 5000, () -> type() == 178);
		call("pauseApp");
		Thread.sleep(300);
		call("startApp");
		Phone.waitFor("the pause menu", 5000, () -> type() == 82);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // City
		Phone.waitFor("the city menu", 5000, () -> type() == 169);
		// Noted before leaving, to be compared after the load.
		int money = NodeUtil.getIntAt(0, model()), day = NodeUtil.getIntAt(1, model());
		int months = NodeUtil.getIntAt(2, model()), people = NodeUtil.getIntAt(3, (Node) model().slots[1]);
		Node house = ((Node[][]) registry().slots[3])[0][0];
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // Leave city
		Phone.waitFor("the dialog", 5000, () -> type() == 92);
		Phone.press(Phone.FIRE); // Yes: save and leave
		Phone.waitFor("the main menu", 5000, () -> type() == 179);
		Phone.press(Phone.FIRE); // Play
		Phone.waitFor("the city", 10000, () -> type() == 178 && model().slots[5] != null);
		Node loaded = ((Node[][]) registry().slots[3])[0][0];
		// A new building object, with the same id and tiles.
		assertNotSame(house, loaded);
		assertEquals(house.x, loaded.x);
		assertEquals(house.state, loaded.state);
		assertEquals(house.height, loaded.height);
		assertEquals(money, NodeUtil.getIntAt(0, model()));
		assertEquals(day, NodeUtil.getIntAt(1, model()));
		assertEquals(months, NodeUtil.getIntAt(2, model()));
		assertEquals(people, NodeUtil.getIntAt(3, (Node) model().slots[1]));
		assertEquals(43, NodeUtil.getCell(loaded.state, loaded.height, NodeUtil.getTile(model())));
	}

	// Quit (pause menu, Yes: -95) saves the city first when a save slot is valid, then the MIDlet ends.
	@Test
	public void i_quitSavesTheCity() throws Exception {
		NodeUtil.setInt(0, 12345, model());
		call("pauseApp");
		Thread.sleep(300);
		call("startApp");
		Phone.waitFor("the pause menu", 5000, () -> type() == 82);
		// Four DOWN presses from Resume reach Quit.
		for (int i = 0; i < 4; i++) Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // Quit
		// The prompt may come as either dialog type, 92 or 67.
		Phone.waitFor("the dialog", 5000, () -> type() == 92 || type() == 67);
		Phone.press(Phone.FIRE); // Yes
		Phone.waitFor("the end", 5000, () -> CitizenSimulator.cityMidlet.destroyed);
		int m = model().ints[0]; // 12345 and what the day's ends brought since (one a citizen)
		// Money big-endian after the flag byte: 12345 would be 1, 0, 0, 48, 57.
		byte[] money = {1, (byte) (m >> 24), (byte) (m >> 16), (byte) (m >> 8), (byte) m}; // record 1: its flag byte, then the money
		boolean found = false;
		// The city may be saved in either store, so both are searched.
		for (String name : new String[] {"simcitysocieties1", "simcitysocieties2"}) {
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
			byte[] b = store.getRecord(1);
			store.closeRecordStore();
			// The five bytes may sit at any offset in record 1.
			for (int i = 0; i + 5 <= b.length && !found; i++) found = java.util.Arrays.equals(money, java.util.Arrays.copyOfRange(b, i, i + 5));
		}
		assertTrue("the city with $" + m + " is in a store", found);
	}
}
