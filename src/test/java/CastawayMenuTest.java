/*
 * Drives the main menu and its pages on one MIDlet, started once for the class and read through
 * the Castaway helpers. Before each test, the right soft key is pressed up to three times to get
 * back to the main menu (state 4), and the cursor is moved to the top. That way each test's choose
 * starts its downward search from the first item.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The front end of The Sims Castaway: main menu, options, help, about, more games.
public class CastawayMenuTest {
	private static Object game;

	@BeforeClass
	public static void start() throws Exception {
		game = Castaway.toMainMenu(false);
	}

	@Before
	public void backToMenu() throws Exception {
		// Three presses back out of the pages the tests leave open; the assert stops a test that
		// starts anywhere else.
		for (int i = 0; i < 3 && Castaway.state(game) != 4; i++) {
			Phone.press(Phone.RIGHT_SOFT);
		}
		assertEquals(4, Castaway.state(game));
		while (Phone.getInt(game, "actionCursor") > 0) {
			Phone.press(Phone.UP);
		}
	}

	private static void choose(String item) throws Exception {
		// Only moves down, so it relies on backToMenu having put the cursor on the first item.
		while (!Castaway.selected(game).equals(item)) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	@Test
	public void mainMenuMovesWithinItsItemsAndSelectsWithFireOrLeftSoftKey() throws Exception {
		assertFalse("no game in progress, no Continue", Castaway.menu(game).contains("Continue"));
		// UP at the top leaves New game selected: the cursor does not leave the list.
		Phone.press(Phone.UP);
		assertEquals("New game", Castaway.selected(game));
		Phone.press(Phone.DOWN);
		assertEquals("Options", Castaway.selected(game));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(6, Castaway.state(game));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, Castaway.state(game));
		// Eight presses go past the end of the list, and the cursor is held on its last item,
		// Exit.
		for (int i = 0; i < 8; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals("Exit", Castaway.selected(game));
	}

	@Test
	public void optionsSwitchSoundAndTheLabelFollows() throws Exception {
		choose("Options");
		assertEquals(Arrays.asList("Sound: off"), Castaway.menu(game));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the label to follow", 3000, () -> Castaway.menu(game).equals(Arrays.asList("Sound: on")));
		assertTrue((Boolean) Phone.get(game, "m_IsSoundsEnabled"));
		Player jingle = ((Player[]) Phone.get(game, "musicPlayers"))[1];
		assertEquals(Player.STARTED, jingle.getState());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the label to follow", 3000, () -> Castaway.menu(game).equals(Arrays.asList("Sound: off")));
		for (Player player : (Player[]) Phone.get(game, "musicPlayers")) {
			assertTrue(player == null || player.getState() != Player.STARTED);
		}
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, Castaway.state(game));
	}

	@Test
	public void helpIsATextPageThatScrolls() throws Exception {
		choose("Help");
		assertEquals(5, Castaway.state(game));
		assertEquals("Help", Phone.get(game, "titleText"));
		// The screen before scrolling; after one DOWN it must differ, showing the page was redrawn
		// and not only the counter moved.
		int[] top = Phone.screen();
		assertEquals(0, Phone.getInt(game, "itemScroll"));
		Phone.press(Phone.DOWN);
		assertEquals("the first line shown moves down", 1, Phone.getInt(game, "itemScroll"));
		assertFalse(Arrays.equals(top, Phone.screen()));
		Phone.press(Phone.UP);
		assertEquals(0, Phone.getInt(game, "itemScroll"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, Castaway.state(game));
	}

	@Test
	public void aboutShowsTheSuiteVersion() throws Exception {
		choose("About");
		assertEquals(5, Castaway.state(game));
		assertTrue(((String) Phone.get(game, "subtitleText")).contains("1.16.12"));
	}

	@Test
	public void moreGamesOpensItsTextPage() throws Exception {
		choose("More games");
		assertEquals(5, Castaway.state(game));
		assertEquals("More games", Phone.get(game, "titleText"));
		String[] labels = (String[]) Phone.get(game, "labels");
		// The page's text is entry 38 of the game's labels.
		assertEquals(labels[38], Phone.get(game, "subtitleText"));
	}
}
