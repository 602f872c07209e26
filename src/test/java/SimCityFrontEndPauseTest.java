import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

// Job 9, system pause and resume: the clock stops, keys pressed while paused are dropped (the queue is empty), and on
// resume the whole screen is drawn again as it was.
public class SimCityFrontEndPauseTest {
	static int clock() {
		return NodeUtil.getCounter(2, (Node) CitizenSimulator.getCityRoot().slots[8]);
	}

	static void call(String name) throws Exception {
		Method m = simcitysocieties.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(CitizenSimulator.cityMidlet);
	}

	@Test
	public void pauseStopsTheClockDropsKeysAndResumeRepaintsTheScreen() throws Exception {
		Phone.start("simcitysocieties");
		Phone.waitFor("the main menu", 15000, () -> {
			Node shown = (Node) ((Node) ((Node) CitizenSimulator.getCityRoot().slots[14]).slots[2]).slots[0];
			if (shown != null && shown.type == 19) Phone.press(Phone.RIGHT_SOFT);
			return shown != null && shown.type == 179;
		});
		Thread.sleep(300);
		int[] menu = Phone.screen();
		call("pauseApp");
		Thread.sleep(300);
		int paused = clock();
		Phone.press(Phone.DOWN);
		Thread.sleep(500);
		assertEquals("clock stopped", paused, clock());
		assertEquals("queue empty", 0, CitizenSimulator.cityMidlet.queueSize);
		call("startApp");
		Phone.waitFor("the clock", 3000, () -> clock() > paused + 100);
		assertArrayEquals("the menu as before, cursor not moved", menu, Phone.screen());
	}
}
