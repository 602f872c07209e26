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
}
