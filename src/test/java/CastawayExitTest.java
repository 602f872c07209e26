/*
 * Opens the exit prompt from the main menu twice: the right soft key returns to the menu (state
 * 4), and the left soft key ends the MIDlet, which shows when MIDletBridge reports a different
 * current MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Exit from the main menu: the prompt; no returns, yes destroys the MIDlet.
public class CastawayExitTest {
	@Test
	public void exitAsksAndThenDestroysTheMidlet() throws Exception {
		Object game = Castaway.toMainMenu(false);
		// Kept from before the exit, so the wait can see it replaced.
		Object midlet = MIDletBridge.getCurrentMIDlet();
		chooseExit(game);
		assertEquals(9, Castaway.state(game));
		assertEquals(40, Phone.getInt(game, "dialogId"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(4, Castaway.state(game));

		chooseExit(game);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the MIDlet to be destroyed", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	private static void chooseExit(Object game) throws Exception {
		while (!Castaway.selected(game).equals("Exit")) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}
}
