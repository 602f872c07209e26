import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The pause menu and its pages, the system pause, saving and loading (Continue, and a new start of the MIDlet).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CastawayPauseSaveTest {
	private static final int CLEAR = -8;
	private static Object game;

	@BeforeClass
	public static void start() throws Exception {
		game = Castaway.toIsland();
	}

	private static int[] ints(String name) throws Exception {
		return (int[]) Phone.get(game, name);
	}

	private static int tick() throws Exception {
		return Phone.getInt(game, "tickCount");
	}

	private static boolean paused() throws Exception {
		return (Boolean) Phone.get(game, "paused");
	}

	private static void pick(String item) throws Exception {
		pick(game, item);
	}

	private static void pick(Object game, String item) throws Exception {
		int index = Castaway.menu(game).indexOf(item);
		assertTrue(item + " in " + Castaway.menu(game), index >= 0);
		while (Phone.getInt(game, "actionCursor") != index) {
			Phone.press(Phone.getInt(game, "actionCursor") < index ? Phone.DOWN : Phone.UP);
		}
		Phone.press(Phone.FIRE);
	}

	private static void assertClockStopped() throws Exception {
		int tick = tick();
		Thread.sleep(600);
		assertEquals("the clock stands", tick, tick());
	}

	// On the beach with the jungle reached, 4 coconuts, Reed met; a driftwood gathered on the way.
	private static void play() throws Exception {
		Castaway.continueWith(game, () -> {
			Castaway.early(game, 0);
			((byte[]) Phone.get(game, "ammoCounts"))[2] = 1;
			((boolean[]) Phone.get(game, "activeFlags2"))[2] = true;
			ints("actionLevels")[1] = 4;
			((int[][]) Phone.get(game, "entities"))[0][5] = 40;
		});
		Castaway.walk(game, Phone.RIGHT, () -> Castaway.player(game)[0] >= 242);
		Castaway.walk(game, Phone.UP, () -> Phone.getInt(game, "currentTile") == 105);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the driftwood", 2000, () -> ints("actionLevels")[5] == 1);
	}

	// What Continue must bring back: area, clock (it goes on at once: within a game minute), needs, items and tasks.
	private static void assertBack(List<Object> before, Object game) throws Exception {
		List<Object> after = saved(game);
		assertEquals(before.subList(1, 5), after.subList(1, 5));
		int ticks = (Integer) after.get(0) - (Integer) before.get(0);
		assertTrue("the clock: " + before.get(0) + " then " + after.get(0), ticks >= 0 && ticks <= 10);
	}

	private static List<Object> saved(Object game) throws Exception {
		int[][] needs = (int[][]) Phone.get(game, "entryCounters");
		int[] values = new int[needs.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = needs[i][0];
		}
		return Arrays.asList(Phone.getInt(game, "tickCount"), Phone.getInt(game, "phase"), Arrays.toString(values),
				Arrays.toString((int[]) Phone.get(game, "actionLevels")), Arrays.toString((int[]) Phone.get(game, "unlockFlags")));
	}

	// Pauses, notes the game, and goes to the main menu.
	private static List<Object> toMainMenu() throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		List<Object> noted = saved(game);
		pick("Main menu");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the main menu", 5000, () -> Castaway.state(game) == 4);
		return noted;
	}

	@Test
	public void continueBringsBackTheAreaClockNeedsItemsAndTasks() throws Exception {
		play();
		List<Object> before = toMainMenu();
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
		assertEquals(Arrays.asList("Resume", "Travel", "Needs", "Tasks", "Inventory", "Castaways", "Options", "Help",
				"Main menu"), Castaway.menu(game));
		assertClockStopped();
		Phone.press(CLEAR);
		assertFalse("CLEAR closes it", paused());
		Phone.press(CLEAR);
		assertTrue("and opens it", paused());

		String[] pages = {"Needs", "Tasks", "Inventory", "Castaways", "Options", "Help"};
		int[] overlays = {280, 281, 282, 284, 18, 26};
		for (int i = 0; i < pages.length; i++) {
			pick(pages[i]);
			assertEquals(pages[i], overlays[i], Phone.getInt(game, "checkpoints"));
			Phone.press(Phone.RIGHT_SOFT);
			assertEquals("back to the menu from " + pages[i], -1, Phone.getInt(game, "checkpoints"));
			assertTrue(paused());
		}
		pick("Resume");
		assertFalse(paused());
		int tick = tick();
		Phone.waitFor("the clock to go on", 2000, () -> tick() > tick);

		Phone.press(Phone.RIGHT_SOFT);
		pick("Main menu");
		assertEquals("the prompt", 42, Phone.getInt(game, "dialogId"));
		assertEquals("Return to the main menu? Your game is saved.", Phone.get(game, "subtitleText"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("No: the game, paused", 10, Castaway.state(game));
		assertTrue(paused());

		pick("Travel");
		assertEquals(Arrays.asList("Jungle"), Castaway.menu(game));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the jungle", 5000, () -> Castaway.state(game) == 10 && Phone.getInt(game, "phase") == 2);
		assertFalse(paused());
	}

	@Test
	public void theSystemPauseOpensThePauseMenuAndTheGameGoesOnAfterIt() throws Exception {
		play();
		MIDletBridge.getMIDletAccess().pauseApp();
		Phone.waitFor("the pause menu", 2000, CastawayPauseSaveTest::paused);
		assertEquals("Resume", Castaway.selected(game));
		assertClockStopped();
		MIDletBridge.getMIDletAccess().startApp();
		assertClockStopped();
		assertTrue("the menu waits for the player", paused());
		pick("Resume");
		int tick = tick(), x = Castaway.player(game)[0];
		Phone.waitFor("the clock to go on", 2000, () -> tick() > tick);
		Castaway.walk(game, Phone.LEFT, () -> Castaway.player(game)[0] < x - 10);
	}

	// MicroEmulator's headless record store lives in memory: a second start of the MIDlet begins with an empty one.
	// As a phone keeps it, the test carries the record over and loads it as the game does when it starts.
	@Test
	public void whenTheMidletStartsAgainContinueBringsBackTheGameSavedOnExit() throws Exception {
		play();
		List<Object> before = toMainMenu();
		pick("Exit");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the end of the game loop", 5000, () -> (Boolean) Phone.get(game, "destroyed"));
		Thread.sleep(500);
		RecordStore store = RecordStore.openRecordStore("simscastaway", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();

		Phone.set(SimsCastaway.class, "game", null);
		Object again = Castaway.toMainMenu(false);
		assertNotSame(game, again);
		store = RecordStore.openRecordStore("simscastaway", true);
		store.addRecord(record, 0, record.length);
		store.closeRecordStore();
		Method load = again.getClass().getDeclaredMethod("loadGame");
		load.setAccessible(true);
		load.invoke(again);
		pick(again, "Options");
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", 2000, () -> Castaway.state(again) == 4);
		assertEquals("Continue", Castaway.menu(again).get(0));
		pick(again, "Continue");
		Phone.waitFor("the area", 5000, () -> Castaway.state(again) == 10);
		assertBack(before, again);
	}

}
