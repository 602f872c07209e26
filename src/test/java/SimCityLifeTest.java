import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The city lives: time, immigration, households, values and budget (one MIDlet start, tests in name order).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SimCityLifeTest {
	static Node farm, factory;

	// The daily leave and join rolls (catalogue rows 1 and 2) never win here, but in the test of leaving.
	@BeforeClass
	public static void play() throws Exception {
		SimCityCityPlayTest.play();
		((int[][]) CitizenSimulator.getGrid(null).slots[2])[1] = new int[5];
		((int[][]) CitizenSimulator.getGrid(null).slots[2])[2] = new int[5];
	}

	static Node model() {
		return NodeUtil.model();
	}

	static Node households() {
		return (Node) model().slots[1];
	}

	static RenderState[] citizens() {
		// The array has spare room; int 3 is the number of citizens in use.
		return java.util.Arrays.copyOf((RenderState[]) households().slots[1], households().ints[3]);
	}

	static Node hud() {
		return (Node) ((Node) SimCityCityPlayTest.shown().slots[13]).slots[6];
	}

	static String label(int slot) {
		return NodeUtil.toText((Node) ((Node) hud().slots[slot]).slots[4]);
	}

	// Some pixel of the HUD between x0 and x1 changed.
	static boolean drawn(int[] before, int x0, int x1) throws Exception {
		int[] after = SimCityCityPlayTest.seen();
		// Rows 1..12 of the 128-pixel-wide screen are the HUD strip.
		for (int x = x0; x < x1; x++) for (int y = 1; y < 13; y++) if (before[y * 128 + x] != after[y * 128 + x]) return true;
		return false;
	}

	static int[] values() {
		return (int[]) NodeUtil.getStats(model()).slots[3];
	}

	static long nextDay() throws Exception {
		int day = model().ints[1];
		Phone.waitFor("a day", 10000, () -> model().ints[1] != day);
		// The day's end runs under the lock, so taking it here waits until that end has finished.
		synchronized (CitizenSimulator.lock) { // the day's end is over
			return System.currentTimeMillis();
		}
	}

	static Node place(int id, int x, int y) throws Exception {
		Node b;
		synchronized (CitizenSimulator.lock) {
			// placeAt takes the row before the column; findNodeAt takes x then y.
			NodeUtil.placeAt(id, y, x, null);
			b = CitizenSimulator.findNodeAt(x, y, NodeUtil.getTile(model()));
		}
		// State 2 is a finished building; newly placed ones count nothing until then.
		Phone.waitFor("built", 10000, () -> b.y == 2);
		return b;
	}

	static int count(java.util.function.Predicate<RenderState> p) {
		int n = 0;
		for (RenderState c : citizens()) n += p.test(c) ? 1 : 0;
		return n;
	}

	// A day is 4000 ms of game time (2 s at speed x2); after day 14 the month advances and the HUD shows it.
	@Test
	public void a_daysAndMonths() throws Exception {
		// 2000 gives speed x2: a 4000 ms day takes about 2000 ms, hence the 1750..2450 window.
		NodeUtil.schedule(2000, CitizenSimulator.getScheduler());
		long start = nextDay(), length = nextDay() - start;
		assertTrue("a day lasted " + length + " ms", length > 1750 && length < 2450);
		int months = model().ints[2];
		int[] before = SimCityCityPlayTest.seen();
		// Day 14 is the last of a month, so the next day's end turns the month and resets the day
		// to 0.
		model().ints[1] = 14;
		nextDay();
		Thread.sleep(200);
		assertEquals(0, model().ints[1]);
		assertEquals(months + 1, model().ints[2]);
		// Month names cycle over 12 entries.
		assertEquals(NodeUtil.toText(((Node[]) hud().slots[9])[(months + 1) % 12]), label(11));
		assertTrue("the month drawn anew", drawn(before, 64, 92));
	}

	// Houses with room for 14 and no workplace yet: the 14 arrive (under 20 all come) and find homes, none
	// finds work. They are content (mood 60): the days at home never run out.
	@Test
	public void b_citizensArriveAndFindHomes() throws Exception {
		// A fast schedule so arrivals and building take few seconds of real time.
		NodeUtil.schedule(16000, CitizenSimulator.getScheduler());
		place(0, 40, 40);
		place(1, 43, 40);
		Phone.waitFor("homes", 10000, () -> {
			// Moods are reset on every poll so no one leaves unhappy before all 14 are housed.
			for (RenderState c : citizens()) c.mood = 60;
			return count(c -> c.homeNode != null) == 14;
		});
		// Two more days prove the 14 stay and still find no work.
		nextDay();
		nextDay();
		assertEquals(14, households().ints[3]);
		assertEquals(0, count(c -> c.jobNode != null));
	}

	// The citizens who came when there was no workplace get jobs once one is built, played through the game's
	// days: 6 at the farm, the other 8 at the factory. The daily pass (here once a day: pass speed 0) moves moods by
	// the day's work.
	@Test
	public void c_householdsWorkAndMood() throws Exception {
		// Pass speed 0 runs the daily pass once a day, so each day moves moods exactly once.
		model().ints[4] = 0;
		farm = place(4, 46, 40);
		nextDay();
		assertEquals(6, count(c -> c.jobNode == farm));
		assertEquals(6, ((int[]) farm.slots[2])[1]);
		factory = place(5, 42, 45);
		nextDay();
		assertEquals(14, count(c -> c.jobNode != null));
		RenderState[] c = citizens();
		int[] mood = new int[c.length];
		for (int i = 0; i < c.length; i++) mood[i] = c[i].mood;
		nextDay();
		// A day at the farm adds 1 to the mood, a day at the factory 2.
		for (int i = 0; i < c.length; i++) assertEquals(mood[i] + (c[i].jobNode == farm ? 1 : 2), c[i].mood);
	}

	// The factory chosen at the cursor is paid at once and the HUD money follows; built, it produces
	// values 0 and 1 and costs value 4 (catalogue stats 7..11): the values the game reads. No day ends while it is
	// paid (a day's end brings one a citizen).
	@Test
	public void d_budgetAndValues() throws Exception {
		// A slow schedule so no day ends between paying and reading the money.
		NodeUtil.schedule(1000, CitizenSimulator.getScheduler());
		nextDay();
		int money = model().ints[0];
		int[] totals = values().clone(), before = SimCityCityPlayTest.seen();
		SimCityCityPlayTest.choose(5);
		Phone.press(Phone.FIRE);
		// The factory costs 2500.
		assertEquals(money - 2500, model().ints[0]);
		Thread.sleep(200);
		// Uses the default locale's grouping, as the HUD label does.
		assertEquals(String.format("$%,d", money - 2500), label(10));
		assertTrue("the money drawn anew", drawn(before, 2, 62));
		// Fast again so the paid factory finishes building within the wait.
		NodeUtil.schedule(16000, CitizenSimulator.getScheduler());
		Node b = CitizenSimulator.findNodeAt(SimCityCityPlayTest.cursor().ints[0], SimCityCityPlayTest.cursor().ints[1], NodeUtil.getTile(model()));
		Phone.waitFor("built", 10000, () -> b.y == 2);
		// The factory adds 3 to value 0 and 1 to value 1 and takes 1 from value 4; values 2 and 3
		// don't change.
		assertArrayEquals(new int[] {totals[0] + 3, totals[1] + 1, totals[2], totals[3], totals[4] - 1}, java.util.Arrays.copyOf(values(), 5));
	}

	// Rule: the share of sick citizens (bit 27) is the share value 4 leaves empty of value 0.
	@Test
	public void e_sickShare() throws Exception {
		NodeUtil.schedule(4000, CitizenSimulator.getScheduler());
		// 51 of 101 leaves 50 empty, about half: 7 of the 14 citizens fall sick.
		values()[4] = 51; // 50 % empty of 101
		nextDay();
		Thread.sleep(100);
		assertEquals(7, count(c -> NodeUtil.hasFlag(27, c.flagsNode)));
		// Full value 4 leaves nothing empty, so nobody stays sick.
		values()[4] = 101;
		nextDay();
		Thread.sleep(100);
		assertEquals(0, count(c -> NodeUtil.hasFlag(27, c.flagsNode)));
	}

	// Rule: a worker without a home lets his job go after 12, 8 or 5 days by the job's type (stat 1), not
	// before; an unhappy one (mood 0..5) lets his go after 4 days at home and keeps his home. The same pass finds them
	// work again where there is room, not at the farm, which has 8 workers for its 6 places.
	@Test
	public void f_daysWithoutAHome() throws Exception {
		Node tower = place(7, 46, 45);
		Node[] jobs = {farm, factory, tower};
		RenderState[] c;
		RenderState unhappy = null;
		synchronized (CitizenSimulator.lock) {
			// The 6 new citizens have no home; they get jobs by hand below.
			CitizenSimulator.spawnCitizens(6, households());
			for (RenderState r : citizens()) {
				r.mood = 100; // the housed stay: no place frees up
				if (r.jobNode == farm) unhappy = r;
			}
			unhappy.mood = 0;
			// 3 days at home already, so the coming day is the fourth and he lets his job go.
			NodeUtil.setEntry(0, (byte) 3, unhappy.flagsNode);
			c = java.util.Arrays.copyOfRange(citizens(), 14, 20);
			for (int i = 0; i < 6; i++) {
				// Counted at the job too, so the farm then holds 8 workers for its 6 places.
				c[i].jobNode = jobs[i % 3];
				((int[]) jobs[i % 3].slots[2])[1]++;
				// Days without a home: the first three start one short of their limit, the next
				// three two short (farm: 11 and 10 of 12).
				NodeUtil.setEntry(2, (byte) (new int[] {12, 8, 5}[i % 3] - 1 - i / 3), c[i].flagsNode);
			}
		}
		Node home = unhappy.homeNode;
		nextDay();
		for (int i = 0; i < 6; i++) {
			// The three at their limit reset to 0 and find work off the farm; the other three
			// reach limit minus 1 and keep their jobs.
			assertEquals(i / 3 == 0 ? 0 : new int[] {12, 8, 5}[i % 3] - 1, CitizenSimulator.getByteShift(2, c[i].flagsNode));
			assertNull(c[i].homeNode);
			assertTrue("the job of " + i, i / 3 == 0 ? c[i].jobNode != null && c[i].jobNode != farm : c[i].jobNode == jobs[i % 3]);
		}
		assertTrue("the unhappy one's job", unhappy.jobNode != null && unhappy.jobNode != farm);
		assertTrue("the unhappy one's home", unhappy.homeNode == home);
	}

	// Rule: past 20 citizens the mood enters the chance to come. With a free house, high values and everyone at
	// work, unhappy citizens (mood -100) draw nobody; happy ones (100) draw newcomers.
	@Test
	public void g_moodDrawsCitizens() throws Exception {
		place(1, 43, 50);
		int before;
		synchronized (CitizenSimulator.lock) {
			for (RenderState r : citizens()) {
				if (r.jobNode == null) {
					// Counted at the factory so the place totals stay in step with the citizens.
					r.jobNode = factory;
					((int[]) factory.slots[2])[1]++;
				}
				r.mood = -100;
			}
			// Values high enough that only the mood can stop newcomers.
			System.arraycopy(new int[] {500, 15000, 500, 500, 500}, 0, values(), 0, 5);
			before = households().ints[3];
		}
		nextDay();
		// With everyone at -100 nobody comes, although a house is free.
		assertEquals(before, households().ints[3]);
		synchronized (CitizenSimulator.lock) {
			for (RenderState r : citizens()) r.mood = 100;
		}
		nextDay();
		assertTrue(households().ints[3] > before);
	}

	// Rule: a citizen with a home who wins the daily leave roll (here it always wins) leaves the city: he is
	// no longer listed, and the homes and jobs count only the citizens that are left.
	@Test
	public void h_citizensLeave() throws Exception {
		java.util.List<RenderState> housed = new java.util.ArrayList<>();
		synchronized (CitizenSimulator.lock) {
			// Only the housed can leave, so only they are recorded.
			for (RenderState r : citizens()) if (r.homeNode != null) housed.add(r);
			((int[][]) CitizenSimulator.getGrid(null).slots[2])[1] = new int[] {100, 100, 100, 100, 100};
		}
		// The row is put back to zeros even if the wait fails, so later tests don't lose their
		// citizens to the roll.
		try {
			nextDay();
		} finally {
			((int[][]) CitizenSimulator.getGrid(null).slots[2])[1] = new int[5];
		}
		synchronized (CitizenSimulator.lock) {
			java.util.List<RenderState> left = java.util.Arrays.asList(citizens());
			for (RenderState r : housed) assertFalse(left.contains(r));
			Node registry = NodeUtil.getLand(model());
			// Group 0 holds the houses and group 2 the workplaces; each building's count must
			// equal its listed citizens.
			for (int g = 0; g <= 2; g += 2) {
				for (int i = 0; i < ((short[]) registry.slots[4])[g]; i++) {
					Node b = ((Node[][]) registry.slots[3])[g][i];
					boolean home = g == 0;
					assertEquals(count(c -> (home ? c.homeNode : c.jobNode) == b), ((int[]) b.slots[2])[1]);
				}
			}
		}
	}

	// Rule: with high values every free home is taken, but never past 500 citizens.
	@Test
	public void i_immigrationStopsAt500() throws Exception {
		synchronized (CitizenSimulator.lock) {
			int n = households().ints[3];
			// Tops the list up to 495, five short of the cap.
			CitizenSimulator.spawnCitizens(495 - n, households());
			for (RenderState r : citizens()) {
				// The farm is no house, so homing citizens there fills no house place.
				if (r.homeNode == null) r.homeNode = farm; // counted nowhere: the new house keeps its 10 places
				r.jobNode = farm;
				r.mood = 100;
			}
			System.arraycopy(new int[] {500, 50000, 500, 500, 500}, 0, values(), 0, 5);
			Node registry = NodeUtil.getLand(model());
			for (int i = 0; i < ((short[]) registry.slots[4])[0]; i++) {
				// Every existing house is marked full, so only the new house offers room.
				Node house = ((Node[][]) registry.slots[3])[0][i];
				((int[]) house.slots[2])[1] = NodeUtil.getCapacity(house); // every place taken
			}
		}
		// If built before the day's arrivals, its places would already count on the first day.
		place(1, 40, 50); // built after the day's arrivals: its 10 places count from the next day
		assertEquals(495, households().ints[3]);
		nextDay();
		// The new house has 10 places but only 5 are let in: 495 + 5 = 500.
		assertEquals(500, households().ints[3]);
		nextDay();
		assertEquals(500, households().ints[3]);
	}
}
