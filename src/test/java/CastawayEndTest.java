import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

// How a game ends: collapsing from hunger (try again or not), and leaving the island on the raft.
public class CastawayEndTest extends Castaway {
	// Each test ends at the main menu: Continue leads back into the game, where the next one sets up its own.
	private static void backToTheGame() throws Exception {
		// State 4 is the main menu, and FIRE there picks Continue, its first item.
		if (Castaway.state(game) == 4) {
			Phone.press(Phone.FIRE);
			Phone.waitFor("the game", 5000, () -> Castaway.state(game) == 10);
			okBoxes();
		}
	}

	// From the jungle path up to the shelter door and to sleep; with nothing eaten for 8 hours the player collapses.
	private static void sleepHungry() throws Exception {
		okBoxes();
		Castaway.walk(game, Phone.UP, () -> Castaway.player(game)[1] < 222);
		Castaway.walk(game, Phone.RIGHT, () -> get("currentTile") == 4);
		okBoxes();
		Phone.press(Phone.FIRE);
		// State 9 with dialog 64 is the try-again prompt.
		Phone.waitFor("the try-again prompt", 10000, () -> Castaway.state(game) == 9);
		assertEquals(64, get("dialogId"));
		assertEquals("Game over", Phone.get(game, "titleText"));
		assertEquals("You collapsed from hunger. Try again?", Phone.get(game, "subtitleText"));
	}

	@Test
	public void sixHoursWithoutFoodEndInTheTryAgainPrompt() throws Exception {
		backToTheGame();
		Castaway.continueWith(game, () -> {
			// The jungle with tasks 0 to 2 done and task 3 begun; entryCounters[1] is hunger, set
			// to 0.
			Castaway.early(game, 2);
			Arrays.fill(ints("taskStates"), 0, 3, 8);
			ints("taskStates")[3] = 2;
			((int[][]) Phone.get(game, "entryCounters"))[1][0] = 0;
		});
		int saved = get("tickCount");
		sleepHungry();
		// 4800 ticks are 8 hours at 600 ticks an hour.
		assertTrue("8 hours asleep", get("tickCount") - saved >= 4800);

		// Yes reloads the game saved when continueWith left to the main menu: the same area, the
		// same time, hunger still 0.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the saved game", 5000, () -> Castaway.state(game) == 10);
		assertEquals("yes: the jungle again", 2, get("currentArea"));
		assertTrue("at the time it was saved", Math.abs(get("tickCount") - saved) <= 5);
		assertEquals(0, ((int[][]) Phone.get(game, "entryCounters"))[1][0]);

		sleepHungry();
		// No returns to the main menu, and the save is kept: Continue is still first.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", 5000, () -> Castaway.state(game) == 4);
		assertEquals("Continue", Castaway.menu(game).get(0));
	}

	@Test
	public void afterTheLastTaskTheRaftTakesEveryoneHome() throws Exception {
		backToTheGame();
		Castaway.continueWith(game, () -> {
			Castaway.early(game, 4);
			// Every task done except 23 (begun) and 20 (not yet begun). Once 23 is done the
			// summary counts 29.
			Arrays.fill(ints("taskStates"), 8);
			ints("taskStates")[23] = 2;
			ints("taskStates")[20] = 1;
			for (int[] castaway : (int[][]) Phone.get(game, "castawayRecords")) {
				castaway[5] = 60;
				// Set to now, as toReed does for a castaway talked to a moment ago.
				castaway[6] = get("tickCount");
				castaway[9] = 1;
			}
			byte[] unlocked = (byte[]) Phone.get(game, "areasOpen");
			boolean[] visited = (boolean[]) Phone.get(game, "visitedAreas");
			Arrays.fill(unlocked, (byte) 1);
			Arrays.fill(visited, true);
			// The two items the last task takes, 3 of each: after the task, item 10 is 0.
			ints("actionLevels")[10] = 3;
			ints("actionLevels")[12] = 3;
		});
		// Lani at the ruins takes the last task: 3 coconut milk and 3 grilled fish for the trip.
		Castaway.walk(game, Phone.RIGHT, () -> Castaway.player(game)[0] >= 322);
		Castaway.walk(game, Phone.DOWN, () -> get("currentTile") == 7);
		Phone.press(Phone.FIRE);
		// The menu has fully opened only when all three hold; pick reads it at once.
		Phone.waitFor("Lani's menu", 10000, () -> get("activityStep") == 2 && get("actionEnd") > 0
				&& Phone.get(game, "actionList") != null);
		pick("Task");
		Phone.waitFor("the last task done", 3000, () -> ints("taskStates")[23] == 8);
		assertTrue(Castaway.message(game).startsWith("Task done: Leave the island"));
		assertEquals(0, ints("actionLevels")[10]);
		okBoxes();
		// Closes Lani's menu; the next press opens the pause menu, which holds Travel.
		Phone.press(Phone.RIGHT_SOFT);

		// The raft below the cliffs: the tile beside it leads off the island.
		Phone.press(Phone.RIGHT_SOFT);
		pick("Travel");
		pick("Cliffs");
		Phone.waitFor("the cliffs", 5000, () -> Castaway.state(game) == 10 && get("currentArea") == 1);
		okBoxes();
		Castaway.walk(game, Phone.LEFT, () -> Castaway.player(game)[0] < 96);
		Castaway.walk(game, Phone.DOWN, () -> get("currentTile") == 95);
		Phone.press(Phone.FIRE);
		assertEquals("the leave-island prompt", 43, get("dialogId"));
		assertEquals("Leave the island", Phone.get(game, "titleText"));
		Phone.press(Phone.LEFT_SOFT);

		Phone.waitFor("the ending pages", 2000, () -> Castaway.state(game) == 13);
		Vector<String> pages = new Vector<String>();
		// The same page is seen on many polls, so a page is added only when its text differs from
		// the last one kept. State 12 is the summary.
		Phone.waitFor("the summary", 30000, () -> {
			Vector lines = (Vector) Phone.get(game, "choices");
			if (lines != null && (pages.isEmpty() || !pages.lastElement().equals(String.join(" ", lines)))) {
				pages.add(String.join(" ", lines));
			}
			return Castaway.state(game) == 12;
		});
		assertEquals(3, pages.size());   // no pirate gold page: that task is not done
		assertTrue(pages.get(0).startsWith("The raft is loaded"));
		assertEquals("Rescued!", Phone.get(game, "titleText"));
		int[] summary = ints("summaryValues");   // days, items found, tasks done, friends
		assertEquals(0, summary[0]);
		assertEquals(29, summary[2]);
		assertEquals(5, summary[3]);
		Phone.press(Phone.RIGHT_SOFT);
		// The right soft key does nothing on the summary.
		assertEquals("only OK leaves the summary", 12, Castaway.state(game));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the main menu", 3000, () -> Castaway.state(game) == 4);
	}
}
