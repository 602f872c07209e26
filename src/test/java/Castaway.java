import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;

// Test helper: reaches The Sims Castaway's canvas and reads what its menus show. The tests that play on the island
// extend it: each class starts a new game and reads it through the helpers below.
public class Castaway {
	static Object game;

	@BeforeClass
	public static void start() throws Exception {
		game = toIsland();
	}

	static int[] ints(String name) throws Exception {
		return (int[]) Phone.get(game, name);
	}

	static int get(String name) throws Exception {
		return Phone.getInt(game, name);
	}

	static int tick() throws Exception {
		return Phone.getInt(game, "tickCount");
	}

	static boolean paused() throws Exception {
		return (Boolean) Phone.get(game, "paused");
	}

	static void okBoxes() throws Exception {
		// The pause lets a message box that is about to open appear before the check. The 10-press
		// limit stops a box that keeps coming back from hanging the test.
		Thread.sleep(300);
		for (int i = 0; i < 10 && (Boolean) Phone.get(game, "messageBoxed"); i++) {
			Phone.press(Phone.LEFT_SOFT);
		}
	}

	// Waits until the message panel shows the text, or it is queued behind the one shown.
	static void shows(String text) throws Exception {
		Phone.waitFor("the message " + text, 8000, () -> message(game).contains(text)
				|| ((Vector) Phone.get(game, "messages")).toString().contains(text));
	}

	static void pick(String item) throws Exception {
		pick(game, item);
	}

	static void pick(Object game, String item) throws Exception {
		int index = menu(game).indexOf(item);
		assertTrue(item + " in " + menu(game), index >= 0);
		// One press moves the cursor one step toward the index. The assert above makes sure the
		// item exists, so the loop has an end.
		while (Phone.getInt(game, "actionCursor") != index) {
			Phone.press(Phone.getInt(game, "actionCursor") < index ? Phone.DOWN : Phone.UP);
		}
		Phone.press(Phone.FIRE);
	}

	static Object game() throws Exception {
		Phone.waitFor("the game canvas", 10000, () -> Phone.get(SimsCastaway.class, "game") != null);
		return Phone.get(SimsCastaway.class, "game");
	}

	// Starts the MIDlet (with the phone's options, if any), answers the sound prompt and waits for the main menu.
	static Object toMainMenu(boolean sound, String... options) throws Exception {
		Phone.start("SimsCastaway", options);
		Object game = game();
		Phone.waitFor("the sound prompt", 10000, () -> Phone.getInt(game, "currentState") == 9);
		// State 9 is the sound prompt: the left soft key answers yes, the right one no.
		Phone.press(sound ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", 10000, () -> {
			Phone.screen();
			return Phone.getInt(game, "currentState") == 4;
		});
		return game;
	}

	// A new game with the default character and name, intro skipped: the player stands in the first area.
	static Object toIsland(String... options) throws Exception {
		Object game = toMainMenu(false, options);
		// FIRE picks New game, then the first character; the left soft key accepts the name
		// already filled in.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the intro", 5000, () -> state(game) == 13);
		// The right soft key skips the intro pages.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the first area", 10000, () -> state(game) == 10);
		return game;
	}

	static List<String> menu(Object game) throws Exception {
		String[] labels = (String[]) Phone.get(game, "labels");
		List<String> items = new ArrayList<String>();
		// actionList holds label ids in screen order, and actionCursor indexes that order.
		for (int id : (int[]) Phone.get(game, "actionList")) {
			items.add(labels[id]);
		}
		return items;
	}

	static String selected(Object game) throws Exception {
		return menu(game).get(Phone.getInt(game, "actionCursor"));
	}

	static int state(Object game) throws Exception {
		return Phone.getInt(game, "currentState");
	}

	interface Setup {
		void apply() throws Exception;
	}

	// MicroEmulator's headless phone starts with an empty record store: the main menu starts with "New game".
	// From play, through the pause menu to the main menu (the game is saved); setup then changes the game as a
	// saved game would hold it, and Continue loads the area in "currentArea" again.
	static void continueWith(Object game, Setup setup) throws Exception {
		// The right soft key opens the pause menu. While a message box is up, the left soft key
		// has to close it first.
		while (!(Boolean) Phone.get(game, "paused") || !menu(game).contains("Main menu")) {
			Phone.press((Boolean) Phone.get(game, "messageBoxed") ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
		}
		while (!selected(game).equals("Main menu")) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		// The left soft key confirms leaving to the main menu, and the game is saved.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the main menu", 5000, () -> state(game) == 4);
		setup.apply();
		// After a save, Continue is the first main menu item, so FIRE loads the game that setup
		// changed.
		Phone.press(Phone.FIRE);
		Phone.waitFor("the area", 10000, () -> state(game) == 10);
	}

	// For continueWith: a game early on day 0 in the given area (reached and unlocked), rested, needs at 70, no items,
	// the first task begun and the first tips already read.
	static void early(Object game, int area) throws Exception {
		Phone.set(game, "currentArea", area);
		Phone.set(game, "lastArea", -1);
		Phone.set(game, "currentTile", 0);     // these two as a new MIDlet start holds them
		Phone.set(game, "activeAction", 0);
		// Hunger and rest are counted from now. A test that needs a rest today moves lastRestTick
		// back.
		int tick = Phone.getInt(game, "tickCount");
		Phone.set(game, "lastHungerTick", tick);
		Phone.set(game, "lastRestTick", tick);
		int[] tasks = (int[]) Phone.get(game, "taskStates");
		java.util.Arrays.fill(tasks, 1);
		// Finished tasks are 8; the tests set that value and assert it.
		tasks[0] = 2;
		java.util.Arrays.fill((int[]) Phone.get(game, "actionLevels"), 0);
		byte[] unlocked = (byte[]) Phone.get(game, "areasOpen");
		boolean[] visited = (boolean[]) Phone.get(game, "visitedAreas");
		// There are five areas. Area 0 is always open and visited, plus the given one.
		for (int i = 0; i < 5; i++) {
			unlocked[i] = (byte) (i == 0 || i == area ? 1 : 0);
			visited[i] = i == 0 || i == area;
		}
		// Entry [0] of each need is its value; 100 is the highest value the tests see.
		for (int[] need : (int[][]) Phone.get(game, "entryCounters")) {
			need[0] = 70;
			need[1] = 0;
		}
		java.util.Vector shown = (java.util.Vector) Phone.get(game, "shownHints");
		for (int hint : new int[] {86, 87, 89, 95, 103, 104, 105, 107}) {
			shown.addElement(hint);
		}
	}

	// Holds a direction key until the condition holds (the player walks 3 px per 100 ms frame).
	static void walk(Object game, int key, Phone.Condition until) throws Exception {
		// The key is held rather than pressed, so the player keeps walking across frames. The
		// finally releases it even when the wait fails, so later tests don't start with the key
		// down.
		Phone.display().keyPressed(key);
		try {
			Phone.waitFor("the walk", 20000, until);
		} finally {
			Phone.display().keyReleased(key);
		}
		// Lets the frame under way finish after the release.
		Thread.sleep(150);
	}

	static int[] player(Object game) throws Exception {
		return (int[]) Phone.get(game, "playerPos");
	}

	// Red pixels in the top 20 rows of a screen column: the length of a red bar drawn there (motives, affection).
	static int redRows(int x) {
		int[] screen = Phone.screen();
		int width = ((javax.microedition.lcdui.Canvas) Phone.display().getCurrent()).getWidth();
		int red = 0;
		for (int y = 0; y < 20; y++) {
			// Pixels are ARGB in rows of width: alpha is masked off before comparing.
			red += (screen[y * width + x] & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
		}
		return red;
	}

	// The text of the message panel, its wrapped lines joined, or "" when none is shown.
	static String message(Object game) throws Exception {
		java.util.Vector lines = (java.util.Vector) Phone.get(game, "messageLines");
		return lines == null ? "" : String.join(" ", lines);
	}
}
