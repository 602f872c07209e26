import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// A rule that needs the running MIDlet: event bubbling along the widget chain.
public class SimCityEventsTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start("simcitysocieties");
		Phone.waitFor("the game loop", 10000, () -> CitizenSimulator.appRoot != null
				&& NodeUtil.getIntAt(2, (Node) CitizenSimulator.appRoot.slots[8]) > 0);
	}

	// Back on the Yes button of the real sound question: the key goes from the focused button up its parent chain
	// (list, row, view) to the dialog's controller, which turns it into the back command: exactly one screen is
	// popped (the logo splash comes next) and the sound setting is not touched, so nothing past the screen saw it.
	@Test
	public void backKeyBubblesFromTheFocusToItsScreenAndStopsThere() throws Exception {
		Node manager = (Node) CitizenSimulator.getCityRoot().slots[14], stack = (Node) manager.slots[1];
		Node switcher = (Node) manager.slots[2], session = (Node) CitizenSimulator.getCityRoot().slots[20];
		Phone.waitFor("the sound question", 10000, () -> switcher.slots[0] != null && ((Node) switcher.slots[0]).type == 19);
		Node dialog = NodeUtil.firstChild(stack), yes = (Node) NodeUtil.getLoadedObject(3, (Node) dialog.slots[4]);
		int count = NodeUtil.getIntAt(0, stack), sound = session.ints[0];
		// Set under the game's lock because the game thread runs at the same time.
		synchronized (CitizenSimulator.lock) {
			CitizenSimulator.setKeyFocus(yes);
		}
		assertSame(yes, CitizenSimulator.getCityRoot().slots[6]);
		assertNotSame(dialog.slots[5], NodeUtil.getNext(yes));
		// RIGHT_SOFT is the back key.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the back command", 3000, () -> NodeUtil.firstChild(stack) != dialog);
		// Exactly one screen popped: the count drops by one, not more.
		assertEquals(count - 1, NodeUtil.getIntAt(0, stack));
		assertEquals(107, NodeUtil.firstChild(stack).type);
		// The sound setting is unchanged, so the key stopped at the dialog's controller.
		assertEquals(sound, session.ints[0]);
	}
}
