/*
 * Drives one shared game through the pause menu, the system pause and saving with Continue, and
 * checks that the game's fields come back unchanged. The saved helper builds a snapshot of tick,
 * area, needs, item counts and task states. That snapshot is taken right after pausing, and
 * assertBack compares it again after Continue, either in the same MIDlet or after it exits and a
 * new one starts on the same file record store. Tests run in name order on the game created in
 * start, and each begins with play to rebuild the beach state. removeStore deletes this run's
 * store folder afterwards.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The pause menu and its pages, the system pause, saving and loading (Continue, and a new start of the MIDlet).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CastawayPauseSaveTest extends Castaway {
	/**
	 * Key code sent as the phone's clear key; the pause test expects it to close an open pause
	 * menu and to open a closed one.
	 */
	private static final int CLEAR = -8;
	// The phone keeps its record stores in files, in a folder of this run's own that starts empty, as a phone's
	// memory keeps them between two starts of the MIDlet.
	private static final String ID = "castaway-test-" + ProcessHandle.current().pid();
	/**
	 * MicroEmulator options placed before the MIDlet name; the exit test passes the same array to
	 * the second start, so both starts use one file store.
	 */
	private static final String[] FILE_STORE = {"--id", ID, "--rms", "file"};

	@BeforeClass
	public static void start() throws Exception {
		game = Castaway.toIsland(FILE_STORE);
	}

	@AfterClass
	public static void removeStore() throws Exception {
		File folder = new File(System.getProperty("user.home"), ".microemulator/" + ID);
		if (folder.exists()) {
			// Reverse order puts each entry's path before its parent folder's, since File.delete
			// removes only empty folders; the root folder goes last.
			Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	private static void assertClockStopped() throws Exception {
		// Passes only if the tick reads the same before and after 600 ms of real time.
		int tick = tick();
		Thread.sleep(600);
		assertEquals("the clock stands", tick, tick());
	}

	// On the beach with the jungle reached, 4 coconuts, Reed met; a driftwood gathered on the way.
	private static void play() throws Exception {
		Castaway.continueWith(game, () -> {
			// The edits in this lambda go through continueWith: area 2 is opened and visited, item
			// 1 is set to 4, and field 5 of Reed's record is set to 40.
			Castaway.early(game, 0);
			((byte[]) Phone.get(game, "areasOpen"))[2] = 1;
			((boolean[]) Phone.get(game, "visitedAreas"))[2] = true;
			ints("actionLevels")[1] = 4;
			((int[][]) Phone.get(game, "castawayRecords"))[0][5] = 40;
		});
		// The walk stops at x 242, then goes up onto tile 105, where FIRE gathers; the wait ends
		// when item 5 reaches 1.
		Castaway.walk(game, Phone.RIGHT, () -> Castaway.player(game)[0] >= 242);
		Castaway.walk(game, Phone.UP, () -> get("currentTile") == 105);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the driftwood", 2000, () -> ints("actionLevels")[5] == 1);
	}

	// What Continue must bring back: area, clock (it goes on at once: within a game minute), needs, items and tasks.
	private static void assertBack(List<Object> before, Object game) throws Exception {
		List<Object> after = saved(game);
		// Elements 1 to 4 (area, needs, items, tasks) must match exactly; element 0 is the tick
		// and may only grow by 0 to 10. For example, 3000 then 3007 passes, and 3000 then 3011
		// fails.
		assertEquals(before.subList(1, 5), after.subList(1, 5));
		int ticks = (Integer) after.get(0) - (Integer) before.get(0);
		assertTrue("the clock: " + before.get(0) + " then " + after.get(0), ticks >= 0 && ticks <= 10);
	}

	private static List<Object> saved(Object game) throws Exception {
		// Only column 0 of each need row is kept, the value checked elsewhere as the need; arrays
		// go through Arrays.toString so List.equals compares contents, not array identity.
		int[][] needs = (int[][]) Phone.get(game, "entryCounters");
		int[] values = new int[needs.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = needs[i][0];
		}
		return Arrays.asList(Phone.getInt(game, "tickCount"), Phone.getInt(game, "currentArea"), Arrays.toString(values),
				Arrays.toString((int[]) Phone.get(game, "actionLevels")), Arrays.toString((int[]) Phone.get(game, "taskStates")));
	}

	// Pauses, notes the game, and goes to the main menu.
	private static List<Object> toMainMenu() throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		// The snapshot is taken just after the pause key and before the main menu prompt, so it is
		// the state the save must hold; LEFT_SOFT then answers the prompt.
		List<Object> noted = saved(game);
		pick("Main menu");
		Phone.press(Phone.LEFT_SOFT);
		// State 4 is the main menu, the same state the start test waits for on a fresh start.
		Phone.waitFor("the main menu", 5000, () -> Castaway.state(game) == 4);
		return noted;
	}

	@Test
	public void continueBringsBackTheAreaClockNeedsItemsAndTasks() throws Exception {
		play();
		List<Object> before = toMainMenu();
		// After a save, Continue must head the main menu, where a fresh start shows New game
		// first.
		assertEquals("Continue", Castaway.menu(game).get(0));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the area", 5000, () -> Castaway.state(game) == 10);
		assertBack(before, game);
	}

	@Test
	public void thePauseMenuOpensWithTheRightSoftKeyOrClearAndLeadsToEveryPage() throws Exception {
		play();
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(paused());
		// pick selects by label, but this exact list also pins the order and number of entries.
		assertEquals(Arrays.asList("Resume", "Travel", "Needs", "Tasks", "Inventory", "Castaways", "Options", "Help",
				"Main menu"), Castaway.menu(game));
		assertClockStopped();
		// Each CLEAR toggles the menu: the first closes it, the second opens it again.
		Phone.press(CLEAR);
		assertFalse("CLEAR closes it", paused());
		Phone.press(CLEAR);
		assertTrue("and opens it", paused());

		String[] pages = {"Needs", "Tasks", "Inventory", "Castaways", "Options", "Help"};
		// Expected chosenMenuItem value for each page, paired by index with pages; -1 means no
		// page is open and the menu list shows.
		int[] overlays = {280, 281, 282, 284, 18, 26};
		for (int i = 0; i < pages.length; i++) {
			pick(pages[i]);
			assertEquals(pages[i], overlays[i], get("chosenMenuItem"));
			Phone.press(Phone.RIGHT_SOFT);
			assertEquals("back to the menu from " + pages[i], -1, get("chosenMenuItem"));
			assertTrue(paused());
		}
		pick("Resume");
		assertFalse(paused());
		// tick is captured before the wait so the lambda compares later ticks against it.
		int tick = tick();
		Phone.waitFor("the clock to go on", 2000, () -> tick() > tick);

		Phone.press(Phone.RIGHT_SOFT);
		pick("Main menu");
		// Main menu asks first: dialog 42 with this text; RIGHT_SOFT answers No and leaves the
		// game in state 10, still paused.
		assertEquals("the prompt", 42, get("dialogId"));
		assertEquals("Return to the main menu? Your game is saved.", Phone.get(game, "subtitleText"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("No: the game, paused", 10, Castaway.state(game));
		assertTrue(paused());

		pick("Travel");
		// play opened and visited only area 2, and Travel offers just that one; FIRE takes the
		// player there and closes the pause menu.
		assertEquals(Arrays.asList("Jungle"), Castaway.menu(game));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the jungle", 5000, () -> Castaway.state(game) == 10 && get("currentArea") == 2);
		assertFalse(paused());
	}

	@Test
	public void theSystemPauseOpensThePauseMenuAndTheGameGoesOnAfterIt() throws Exception {
		play();
		// pauseApp is called the way the platform would call it on an interruption; the game must
		// answer by opening its own pause menu with Resume selected.
		MIDletBridge.getMIDletAccess().pauseApp();
		Phone.waitFor("the pause menu", 2000, CastawayPauseSaveTest::paused);
		assertEquals("Resume", Castaway.selected(game));
		assertClockStopped();
		// startApp must not restart the clock on its own: the clock stays stopped and the menu
		// waits until Resume is picked.
		MIDletBridge.getMIDletAccess().startApp();
		assertClockStopped();
		assertTrue("the menu waits for the player", paused());
		pick("Resume");
		int tick = tick(), x = Castaway.player(game)[0];
		Phone.waitFor("the clock to go on", 2000, () -> tick() > tick);
		// Walking more than 10 px left shows key input reaches the player again, not only the
		// clock.
		Castaway.walk(game, Phone.LEFT, () -> Castaway.player(game)[0] < x - 10);
	}

	// The MIDlet starts again in the same phone: the game reads its record when it starts.
	@Test
	public void whenTheMidletStartsAgainContinueBringsBackTheGameSavedOnExit() throws Exception {
		play();
		List<Object> before = toMainMenu();
		pick("Exit");
		// Exit and LEFT_SOFT end the MIDlet; the wait ends when destroyed is true, and a further
		// 500 ms passes before the second start.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the end of the game loop", 5000, () -> (Boolean) Phone.get(game, "destroyed"));
		Thread.sleep(500);

		// The static field named game in SimsCastaway is cleared before the second start, and
		// assertNotSame checks that a different object came back.
		Phone.set(SimsCastaway.class, "game", null);
		Object again = Castaway.toMainMenu(false, FILE_STORE);
		assertNotSame(game, again);
		assertEquals("Continue", Castaway.menu(again).get(0));
		pick(again, "Continue");
		Phone.waitFor("the area", 5000, () -> Castaway.state(again) == 10);
		// The snapshot from the first object is checked against the newly started one, so the only
		// link between them is the file store.
		assertBack(before, again);
	}

}
