import java.util.ArrayList;
import java.util.List;

// Test helper: reaches The Sims Castaway's canvas and reads what its menus show.
final class Castaway {
	static Object game() throws Exception {
		Phone.waitFor("the game canvas", 10000, () -> Phone.get(SimsCastaway.class, "game") != null);
		return Phone.get(SimsCastaway.class, "game");
	}

	// Starts the MIDlet, answers the sound prompt and waits for the main menu.
	static Object toMainMenu(boolean sound) throws Exception {
		Phone.start("SimsCastaway");
		Object game = game();
		Phone.waitFor("the sound prompt", 10000, () -> Phone.getInt(game, "currentState") == 9);
		Phone.press(sound ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", 10000, () -> {
			Phone.screen();
			return Phone.getInt(game, "currentState") == 4;
		});
		return game;
	}

	// A new game with the default character and name, intro skipped: the player stands in the first area.
	static Object toIsland() throws Exception {
		Object game = toMainMenu(false);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the intro", 5000, () -> state(game) == 13);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the first area", 10000, () -> state(game) == 10);
		return game;
	}

	static List<String> menu(Object game) throws Exception {
		String[] labels = (String[]) Phone.get(game, "labels");
		List<String> items = new ArrayList<String>();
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

	// MicroEmulator keeps record stores in files: without the saved game the main menu starts with "New game".
	// From play, through the pause menu to the main menu (the game is saved); setup then changes the game as a
	// saved game would hold it, and Continue loads the area in "phase" again.
	static void continueWith(Object game, Setup setup) throws Exception {
		while (!(Boolean) Phone.get(game, "paused") || !menu(game).contains("Main menu")) {
			Phone.press((Boolean) Phone.get(game, "messageBoxed") ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
		}
		while (!selected(game).equals("Main menu")) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the main menu", 5000, () -> state(game) == 4);
		setup.apply();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the area", 10000, () -> state(game) == 10);
	}

	// For continueWith: a game early on day 0 in the given area (reached and unlocked), rested, needs at 70, no items,
	// the first task begun and the first tips already read.
	static void early(Object game, int area) throws Exception {
		Phone.set(game, "phase", area);
		Phone.set(game, "lastMode", -1);
		Phone.set(game, "currentTile", 0);     // these two as a new MIDlet start holds them
		Phone.set(game, "activeAction", 0);
		int tick = Phone.getInt(game, "tickCount");
		Phone.set(game, "lastHungerTick", tick);
		Phone.set(game, "enemyCount", tick);
		int[] tasks = (int[]) Phone.get(game, "unlockFlags");
		java.util.Arrays.fill(tasks, 1);
		tasks[0] = 2;
		java.util.Arrays.fill((int[]) Phone.get(game, "actionLevels"), 0);
		byte[] unlocked = (byte[]) Phone.get(game, "ammoCounts");
		boolean[] visited = (boolean[]) Phone.get(game, "activeFlags2");
		for (int i = 0; i < 5; i++) {
			unlocked[i] = (byte) (i == 0 || i == area ? 1 : 0);
			visited[i] = i == 0 || i == area;
		}
		for (int[] need : (int[][]) Phone.get(game, "entryCounters")) {
			need[0] = 70;
			need[1] = 0;
		}
		java.util.Vector shown = (java.util.Vector) Phone.get(game, "collectedIds");
		for (int hint : new int[] {86, 87, 89, 95, 103, 104, 105, 107}) {
			shown.addElement(hint);
		}
	}

	// Holds a direction key until the condition holds (the player walks 3 px per 100 ms frame).
	static void walk(Object game, int key, Phone.Condition until) throws Exception {
		Phone.display().keyPressed(key);
		try {
			Phone.waitFor("the walk", 20000, until);
		} finally {
			Phone.display().keyReleased(key);
		}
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
