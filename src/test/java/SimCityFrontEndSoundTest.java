import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// With sound on, the front end's tune (mode 1) plays through MMAPI, looping at the channel's volume; sound off
// in Options stops it; pause closes every player and resume plays the tune again. The system pause stops the
// clock and drops the keys; resume draws the screen again as it was. MicroEmulator's headless audio/midi players
// start but never reach the end of media, so the tests read the player's state.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SimCityFrontEndSoundTest {
	/**
	 * Shared by the tests, which run in name order on one start; c relies on a having left Options
	 * open.
	 */
	static Node session;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("simcitysocieties");
		Phone.waitFor("the sound question", 10000, () -> SimCityFrontEndMenuTest.type() == 19);
		session = (Node) CitizenSimulator.getCityRoot().slots[20];
	}

	/**
	 * Int 2 of root slot 8 advances while the game runs; the pause test compares it across time.
	 */
	static int clock() {
		return NodeUtil.getIntAt(2, (Node) CitizenSimulator.getCityRoot().slots[8]);
	}

	static Node channel() {
		return ((ObjectNode[]) CitizenSimulator.getSoundManager().slots[1])[0].secondaryNode;
	}

	/**
	 * Null while the channel has no clip loaded; slot 2 of the clip holds its MMAPI player.
	 */
	static Player player() {
		Node clip = (Node) channel().slots[0];
		return clip == null ? null : (Player) clip.slots[2];
	}

	// Tune i of bank b (0 = modes 2..6, 1 = mode 0, 2 = mode 1).
	static ObjectNode tune(int b, int i) {
		return (ObjectNode) NodeUtil.getLoadedObject(i, (Node) ((Node) ((Node) session.slots[1]).slots[b]).slots[1]);
	}

	@Test
	public void a_tunePlaysLoopingStopsWithSoundOffAndOnPause() throws Exception {
		// The tune must not start before the sound question is answered.
		assertNull("silent before the answer", player());
		Phone.press(Phone.FIRE); // Yes
		Phone.waitFor("the main menu", 10000, () -> SimCityFrontEndMenuTest.type() == 179);
		Player tune = player();
		assertEquals(Player.STARTED, tune.getState());
		assertEquals("audio/midi", tune.getContentType());
		assertSame("the front end's tune", tune(2, 0).primaryNode, channel().slots[0]);
		// A loop count of -1 is MMAPI's "loop without end".
		assertEquals("loops", -1, Phone.getInt(tune, "iLoopCount"));
		assertEquals("full volume", 255, channel().y);
		SimCityFrontEndMenuTest.open(1, 2);
		// Stopping a started MMAPI player returns it to PREFETCHED; it stays open for the next
		// start.
		Phone.press(Phone.FIRE); // sound off
		assertEquals("stopped", Player.PREFETCHED, tune.getState());
		assertNull(player());
		Phone.press(Phone.FIRE); // sound on
		// Sound on reuses the same player instead of creating a new one.
		assertSame(tune, player());
		assertEquals(Player.STARTED, tune.getState());
		// Taken before the pause so the screen after resume can be compared pixel for pixel.
		int[] options = Phone.screen();
		SimCityCityPlayTest.call("pauseApp");
		// A nonzero sound manager state marks that the pause has been handled.
		Phone.waitFor("the pause", 8000, () -> CitizenSimulator.getSoundManager().state != 0);
		assertEquals("closed on pause", Player.CLOSED, tune.getState());
		assertNull(player());
		// Lets a clock tick already under way finish before the paused value is read.
		Thread.sleep(300);
		int paused = clock();
		// A key pressed during the pause must neither move the cursor nor stay queued for the
		// resume.
		Phone.press(Phone.DOWN);
		Thread.sleep(500);
		assertEquals("clock stopped", paused, clock());
		assertEquals("keys dropped", 0, CitizenSimulator.cityMidlet.queueSize);
		SimCityCityPlayTest.call("startApp");
		Phone.waitFor("the tune again", 8000, () -> player() != null && player().getState() == Player.STARTED);
		assertSame("the same tune", tune(2, 0).primaryNode, channel().slots[0]);
		// More than 100 ahead shows the clock is running again, not merely drawn.
		Phone.waitFor("the clock", 3000, () -> clock() > paused + 100);
		assertArrayEquals("the screen as before, cursor not moved", options, Phone.screen());
	}

	// setRoute: mode 0 plays bank 1, mode 1 bank 2, modes 2..6 the tunes 0..4 of bank 0.
	@Test
	public void b_routeChoosesTheTuneByMode() {
		// Row index is the mode; each row is {bank, tune index}.
		int[][] expected = {{1, 0}, {2, 0}, {0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 4}};
		for (byte mode = 0; mode < 7; mode++) {
			CitizenSimulator.setRoute(mode, false, session);
			assertSame("mode " + mode, tune(expected[mode][0], expected[mode][1]), ((ObjectNode) session.slots[0]).next);
		}
	}

	// Sound saved on (Yes on Quit saves the settings): the second start on those stores plays nothing while the sound
	// question is shown, nor after No.
	@Test
	public void c_soundSavedOnStaysSilentAtTheQuestionAndAfterNo() throws Exception {
		// Leaves the Options screen that test a ended on, back to the main menu.
		SimCityFrontEndMenuTest.back();
		SimCityFrontEndMenuTest.open(5, 92);
		Object game = MIDletBridge.getCurrentMIDlet();
		Phone.press(Phone.FIRE); // Yes
		Phone.waitFor("the exit", 3000, () -> MIDletBridge.getCurrentMIDlet() != game);
		SimCityFrontEndRestartTest.relaunch();
		// Gives a tune that might start on relaunch time to appear.
		Thread.sleep(500);
		assertNull("silent at the question", player());
		// Right switches the shown answer from Yes to No.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE); // No
		Phone.waitFor("the main menu", 10000, () -> SimCityFrontEndMenuTest.type() == 179);
		Thread.sleep(300);
		assertNull("silent after No", player());
	}
}
