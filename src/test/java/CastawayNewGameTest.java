/*
 * Goes through a new game on a fresh MIDlet: state 7 picks Man or Woman, state 8 takes a name
 * typed on the keypad, state 13 shows the intro, and state 10 is the first area. The pause menu
 * then saves and returns to the main menu, which now starts with Continue. From there, the next
 * item opens the overwrite prompt, dialog 41.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

// New game: character, multi-tap name (an empty one is refused), skippable intro, the first area; then Continue
// and the overwrite prompt.
public class CastawayNewGameTest {
	/**
	 * CLEAR is the key code that deletes a letter from inputBuffer; the other two are keypad
	 * digits.
	 */
	private static final int CLEAR = -8, KEY_2 = '2', KEY_6 = '6';

	@Test
	public void newGameGoesFromCharacterAndNameThroughTheIntroToTheIsland() throws Exception {
		Object game = Castaway.toMainMenu(false);
		Phone.press(Phone.FIRE);
		assertEquals(7, Castaway.state(game));
		assertEquals(Arrays.asList("Man", "Woman"), Castaway.menu(game));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(8, Castaway.state(game));

		// Deletes any name already filled in, so the empty name can be tried.
		while (Phone.get(game, "inputBuffer").toString().length() > 0) {
			Phone.press(CLEAR);
		}
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("an empty name is refused", 8, Castaway.state(game));
		Phone.press(KEY_2);
		// One press of 2 commits A; two presses of 6 then commit n, as the waits show.
		Phone.waitFor("the letter to commit", 3000, () -> Phone.get(game, "inputBuffer").toString().equals("A"));
		Phone.press(KEY_6);
		Phone.press(KEY_6);
		Phone.waitFor("the letter to commit", 3000, () -> Phone.get(game, "inputBuffer").toString().equals("An"));
		Phone.press(KEY_6);
		Phone.press(KEY_6);
		// Two more presses of 6 give the second n, committed by the left soft key without a wait.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("Ann", Phone.get(game, "playerName"));

		assertEquals("the intro pages", 13, Castaway.state(game));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the first area", 10000, () -> Castaway.state(game) == 10);
		assertEquals(0, Phone.getInt(game, "currentArea"));
		assertTrue((Boolean) Phone.get(game, "femaleCharacter"));

		Phone.press(Phone.RIGHT_SOFT);
		assertTrue("the pause menu", (Boolean) Phone.get(game, "paused"));
		while (!Castaway.selected(game).equals("Main menu")) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the main menu", 5000, () -> Castaway.state(game) == 4);
		assertEquals("Continue", Castaway.menu(game).get(0));

		// DOWN moves past Continue to the item that opens the overwrite prompt.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("the overwrite prompt", 9, Castaway.state(game));
		assertEquals(41, Phone.getInt(game, "dialogId"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, Castaway.state(game));
	}
}
