import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The city behind the front end (one MIDlet start with sound on, tests in name order): a save on the city's first
// day, the clock standing while the city is covered or left, Resume keeping the city, and the tune of each mode.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SimCityFrontEndCityTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start("simcitysocieties");
		Phone.waitFor("the sound question", 10000, () -> SimCityFrontEndMenuTest.type() == 19);
		// Kept for the sound test's helpers used by test b.
		SimCityFrontEndSoundTest.session = (Node) CitizenSimulator.getCityRoot().slots[20];
		Phone.press(Phone.FIRE); // Yes: sound on
		Phone.waitFor("the main menu", 10000, () -> SimCityFrontEndMenuTest.type() == 179);
		Phone.press(Phone.FIRE); // Play
		Phone.waitFor("the city", 10000, () -> SimCityCityPlayTest.type() == 178);
	}

	static Node model() {
		return NodeUtil.model();
	}

	// The system pause and resume push the pause menu over the city.
	static void pauseMenu() throws Exception {
		// pauseApp then startApp, as the system sends them; the game answers with the pause menu
		// over the city.
		SimCityCityPlayTest.call("pauseApp");
		Thread.sleep(300);
		SimCityCityPlayTest.call("startApp");
		Phone.waitFor("the pause menu", 5000, () -> SimCityCityPlayTest.type() == 82);
	}

	// The city's clock (the day's time, int 3 of the model) stands for a second.
	static void assertClockStands(String where) throws Exception {
		int time = NodeUtil.getIntAt(3, model()), day = NodeUtil.getIntAt(1, model());
		// A running clock would move well within a second.
		Thread.sleep(1000);
		assertEquals(where, time, NodeUtil.getIntAt(3, model()));
		assertEquals(where, day, NodeUtil.getIntAt(1, model()));
	}

	// City > Leave city > Yes on day 0 saves (the thread lives on) and goes to the main menu, where the
	// left city's clock stands; Play loads the saved money.
	@Test
	public void a_dayZeroSaveLeavesTheClockStandingAndLoads() throws Exception {
		NodeUtil.setInt(0, 12345, model());
		pauseMenu();
		// Precondition: the save must happen on the city's first day.
		assertEquals("day 0", 0, NodeUtil.getIntAt(1, model()));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // City
		Phone.waitFor("the city menu", 5000, () -> SimCityCityPlayTest.type() == 169);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // Leave city
		Phone.waitFor("the dialog", 5000, () -> SimCityCityPlayTest.type() == 92);
		// Kept to check that the old city's clock stands after it is left.
		Node left = model();
		Phone.press(Phone.FIRE); // Yes: save and leave
		Phone.waitFor("the main menu", 5000, () -> SimCityFrontEndMenuTest.type() == 179);
		int time = NodeUtil.getIntAt(3, left);
		Thread.sleep(1000);
		assertEquals("the left city stands", time, NodeUtil.getIntAt(3, left));
		Phone.press(Phone.FIRE); // Play
		// Needs a different model with slot 5 set: the loaded city, not the one left behind.
		Phone.waitFor("the saved city", 10000, () -> SimCityCityPlayTest.type() == 178 && model() != left && model().slots[5] != null);
		assertEquals(12345, NodeUtil.getIntAt(0, model()));
	}

	// The city plays its tune (mode 3); the pause menu stands the clock and plays the front end's tune
	// (mode 1); Resume brings back the same city, its tune and its clock (once: the covered view left the scheduler).
	@Test
	public void b_pauseStandsResumeKeepsTheCityAndTheTunes() throws Exception {
		Phone.waitFor("the city's tune", 3000, () -> SimCityFrontEndSoundTest.channel().slots[0] == SimCityFrontEndSoundTest.tune(0, 1).primaryNode);
		assertEquals(Player.STARTED, SimCityFrontEndSoundTest.player().getState());
		Node city = model(), buildings = NodeUtil.getLand(model());
		NodeUtil.setInt(0, 23456, model());
		pauseMenu();
		assertClockStands("behind the pause menu");
		Phone.waitFor("the front end's tune", 3000, () -> SimCityFrontEndSoundTest.channel().slots[0] == SimCityFrontEndSoundTest.tune(2, 0).primaryNode);
		Phone.press(Phone.FIRE); // Resume
		Phone.waitFor("the city", 5000, () -> SimCityCityPlayTest.type() == 178);
		assertTrue("the same city", city == model());
		assertTrue("its buildings", buildings == NodeUtil.getLand(model()));
		assertEquals(23456, NodeUtil.getIntAt(0, model()));
		Phone.waitFor("the city's tune", 3000, () -> SimCityFrontEndSoundTest.channel().slots[0] == SimCityFrontEndSoundTest.tune(0, 1).primaryNode);
		int time = NodeUtil.getIntAt(3, model()), day = NodeUtil.getIntAt(1, model());
		Thread.sleep(1000);
		// A day is 4000 ms, so a day change is added back: time 3800 then 800 the next day gives
		// 800 - 3800 + 4000 = 1000.
		int ran = NodeUtil.getIntAt(3, model()) - time + 4000 * (NodeUtil.getIntAt(1, model()) - day); // 4 s a day
		// About 1000 expected; a clock run twice would give about 2000.
		assertTrue("the clock runs at its pace again: " + ran, ran > 700 && ran < 1300);
	}
}
