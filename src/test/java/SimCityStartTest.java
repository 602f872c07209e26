import static org.junit.Assert.*;

import org.junit.Test;

// Start: the game thread runs its loop (the scheduler's time advances) and the root's boot loads the indicator.
public class SimCityStartTest {
	@Test
	public void startsAndRunsItsLoopWithTheLoaderTaskQueued() throws Exception {
		Throwable[] failure = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failure[0] = e);
		Phone.start("simcitysocieties");
		Phone.waitFor("the game loop", 10000, () -> CitizenSimulator.pending2 != null
				&& NodeUtil.getCounter(2, (Node) CitizenSimulator.pending2.slots[8]) > 1000);
		Node task = (Node) ((Node) ((Node) CitizenSimulator.pending2.slots[18]).slots[0]).slots[1];
		assertEquals(14, task.type);
		assertTrue(NodeUtil.isDone(task));
		assertEquals("the indicator: a container of its panel and label", 117, ((Node) NodeUtil.getLink(0, task)).type);
		int time = NodeUtil.getCounter(2, (Node) CitizenSimulator.pending2.slots[8]);
		Phone.waitFor("more loop time", 3000, () -> NodeUtil.getCounter(2, (Node) CitizenSimulator.pending2.slots[8]) > time + 200);
		assertNull(failure[0]);
	}
}
