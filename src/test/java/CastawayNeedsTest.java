/*
 * Writes saved games with chosen needs, items and tasks, then checks how eating, sleeping, resting
 * and passing out change the five needs, the clock and the tasks. Each need is the first field of
 * its entryCounters row, read by needs and written by setNeeds. The tests count 10 ticks of
 * tickCount to a game minute: 200 for 20 minutes, 4800 for 8 hours. needsBar counts pixels on the
 * drawn Needs page to check that the bars follow the values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The five needs: using items from the inventory, the Needs page, sleeping, resting and passing out.
public class CastawayNeedsTest extends Castaway {
	/**
	 * Key codes for the star and hash keys: hash opens the inventory, star the Needs page.
	 */
	private static final int STAR = '*', HASH = '#';

	private static int[] needs() throws Exception {
		int[][] needs = (int[][]) Phone.get(game, "entryCounters");
		int[] values = new int[needs.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = needs[i][0];
		}
		return values;
	}

	/**
	 * Writes only as many needs as values given and leaves the rest unchanged.
	 */
	private static void setNeeds(int... values) throws Exception {
		int[][] needs = (int[][]) Phone.get(game, "entryCounters");
		for (int i = 0; i < values.length; i++) {
			needs[i][0] = values[i];
		}
	}

	// An activity ends (activity -1) a moment before its needs change, in the same frame: wait for them.
	private static void needsBecome(int... expected) throws Exception {
		try {
			Phone.waitFor("the needs", 1000, () -> java.util.Arrays.equals(expected, needs()));
		} catch (AssertionError late) {
			// After a timeout, the assert repeats the check so the failure shows the expected and
			// actual arrays.
			assertArrayEquals(expected, needs());
		}
	}

	private static int activity() throws Exception {
		return get("activity");
	}

	// Green pixels in the bar of need n on the Needs page: need * 35 / 100 wide, less the frame's left edge.
	private static int needsBar(int n) throws Exception {
		int[] screen = Phone.screen();
		int width = ((javax.microedition.lcdui.Canvas) Phone.display().getCurrent()).getWidth();
		// The bar's row is 26 px down, then n + 2 text lines of the first font, then half a line
		// to reach the bar's middle; with a 12 px line, need 1 is at 26 + 36 + 6 = 68.
		int line = ints("m_fontHeights")[0], y = 26 + (n + 2) * line + line / 2, green = 0;
		for (int x = 70; x < 128; x++) {
			green += (screen[y * width + x] & 0xFFFFFF) == 0x66C976 ? 1 : 0;
		}
		return green;
	}

	@Test
	public void foodFromTheInventoryFeedsThePlayerAndTheNeedsPageShowsIt() throws Exception {
		Castaway.continueWith(game, () -> {
			Castaway.early(game, 0);
			// The three items the inventory wait expects: index 1 is the coconut, and index 5 is
			// the driftwood picked later.
			ints("actionLevels")[0] = 1;
			ints("actionLevels")[1] = 1;
			ints("actionLevels")[5] = 2;
			setNeeds(70, 50, 70, 70, 70);
		});
		int before = tick();
		Phone.press(HASH);
		Phone.waitFor("shell, coconut, driftwood", 3000, () -> get("itemCount") == 3);
		Phone.press(Phone.DOWN);
		Phone.waitFor("the coconut", 3000, () -> get("focusIndex") == 1);
		Phone.press(Phone.FIRE);
		assertEquals(0, ints("actionLevels")[1]);
		// From 70, 50, 70, 70, 70 the coconut gives need 1 50 + 20 = 70 and need 2 70 + 5 = 75.
		assertArrayEquals("hunger +20, energy +5", new int[] {70, 70, 75, 70, 70}, needs());
		assertTrue("20 game minutes", tick() >= before + 200);
		assertEquals("the first task is done", 8, ints("taskStates")[0]);
		assertEquals("the jungle is open", 1, ((byte[]) Phone.get(game, "areasOpen"))[2]);

		// The list drops to two items once the coconut count reaches 0.
		Phone.waitFor("the list", 3000, () -> get("itemCount") == 2);
		Phone.press(Phone.DOWN);
		Phone.waitFor("the driftwood", 3000, () -> get("focusIndex") == 5);
		Phone.press(Phone.FIRE);
		assertEquals("nothing to use driftwood for", 2, ints("actionLevels")[5]);

		Phone.press(STAR);
		assertEquals(280, get("chosenMenuItem"));
		// Need 1 at 70 is 70 * 35 / 100 = 24 px, less one for the frame: 23 green pixels; need 2
		// at 75 gives 26 - 1 = 25.
		Phone.waitFor("the hunger bar", 3000, () -> needsBar(1) == 70 * 35 / 100 - 1);
		assertEquals(75 * 35 / 100 - 1, needsBar(2));
		Phone.press(STAR);
		assertFalse(paused());
		Phone.waitFor("the new task", 3000, () -> Castaway.message(game).equals(
				"New task: Explore the jungle Head north into the jungle and look for a clearing for your camp."));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the message", 3000, () -> Castaway.message(game).equals("Hunger +20"));
		Phone.waitFor("the message", 5000, () -> Castaway.message(game).equals("You used Coconut"));
	}

	@Test
	public void sleepingInTheShelterPassesTheNight() throws Exception {
		Castaway.continueWith(game, () -> {
			Castaway.early(game, 2);
			int[] tasks = ints("taskStates");
			tasks[0] = tasks[1] = tasks[2] = 8;
			tasks[3] = 2;
			setNeeds(40, 60, 30, 50, 60);
		});
		// Positions are divided into 16 px tiles: row 13, then column 16, reaches the shelter
		// door.
		Castaway.walk(game, Phone.UP, () -> Castaway.player(game)[1] / 16 == 13);
		Castaway.walk(game, Phone.RIGHT, () -> Castaway.player(game)[0] / 16 == 16);
		assertEquals("the shelter's door", 3, activity());
		int before = tick();
		Phone.press(Phone.FIRE);
		assertEquals("asleep", 1, get("activityStep"));
		Phone.waitFor("the morning", 10000, () -> activity() == -1);
		// Within 300 ticks of 4800, the 8 hours of sleep.
		assertTrue("8 hours", Math.abs(tick() - before - 4800) < 300);
		// From 40, 60, 30, 50, 60, sleep raises needs 0 and 2 to 100 and lowers the others to 35,
		// 35 and 40.
		needsBecome(100, 35, 100, 35, 40);
		Phone.waitFor("the task done", 3000, () -> Castaway.message(game).equals("Task done: Sleep You feel fresh and ready to explore."));
		assertEquals(2, ints("taskStates")[4]);
		assertEquals("the cliffs are open", 1, ((byte[]) Phone.get(game, "areasOpen"))[1]);
	}

	@Test
	public void restingInTheHammockOnceADayAndPassingOutWithoutEnergy() throws Exception {
		Castaway.continueWith(game, () -> {
			Castaway.early(game, 0);
			// The last rest is 14400 ticks back, so the hammock can be used; a second try right
			// after is refused.
			Phone.set(game, "lastRestTick", tick() - 14400);
			setNeeds(40, 70, 50, 70, 30);
		});
		Castaway.walk(game, Phone.RIGHT, () -> Castaway.player(game)[0] / 16 == 14);
		Castaway.walk(game, Phone.UP, () -> Castaway.player(game)[1] / 16 == 8);
		Castaway.walk(game, Phone.RIGHT, () -> Castaway.player(game)[0] / 16 == 20);
		assertEquals("the hammock", 5, activity());
		int before = tick();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the rest", 10000, () -> activity() == -1);
		assertTrue("an hour", Math.abs(tick() - before - 600) < 150);
		// An hour in the hammock raises needs 0 and 4 by 30 and need 2 by 20, and leaves needs 1
		// and 3 unchanged.
		needsBecome(70, 70, 70, 70, 60);
		Castaway.walk(game, Phone.LEFT, () -> Castaway.player(game)[0] / 16 == 19);
		Castaway.walk(game, Phone.RIGHT, () -> Castaway.player(game)[0] / 16 == 20);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the refusal", 3000, () -> Castaway.message(game).equals("You already rested today."));
		Phone.press(Phone.LEFT_SOFT);

		// An array, so the setup lambda can store the start tick.
		int[] start = new int[1];
		Castaway.continueWith(game, () -> {
			Castaway.early(game, 0);
			// With need 2 at 0, the player passes out (activity 4) without a key being pressed.
			setNeeds(70, 70, 0, 70, 70);
			start[0] = tick();
		});
		Phone.waitFor("passing out", 3000, () -> activity() == 4);
		// Bit 1 of playerPos[5] is set while the player lies down and is cleared again after
		// waking.
		assertEquals("lying", 2, Castaway.player(game)[5] & 2);
		Phone.waitFor("waking up", 10000, () -> activity() == -1);
		assertTrue("three hours", Math.abs(tick() - start[0] - 1800) < 300);
		// Three hours out: need 0 falls from 70 to 50, and need 2 rises from 0 to 25.
		needsBecome(50, 70, 25, 70, 70);
		assertEquals(0, Castaway.player(game)[5] & 2);
	}
}
