import static org.junit.Assert.*;

import org.junit.Test;

// Start: the sound question (19) shows its question text and one of Yes/No at a time (left/right switch);
// back answers it, the logo splash (107) and the title splash (58) follow, 3 s each, then the main menu (179).
public class SimCityFrontEndStartTest {
	static Node shown() {
		// The screen node currently shown; its type tells which front-end screen is up.
		return (Node) ((Node) ((Node) CitizenSimulator.getCityRoot().slots[14]).slots[2]).slots[0];
	}

	// Light (text) pixels in rows [fromRow, toRow).
	static int light(int[] p, int fromRow, int toRow) {
		int n = 0;
		// 128 is the screen width in pixels; alpha is masked off before the compare.
		for (int i = fromRow * 128; i < toRow * 128; i++) n += (p[i] & 0xffffff) > 0xf0f0f0 ? 1 : 0;
		return n;
	}

	static int[] rows(int[] p, int from, int to) {
		return java.util.Arrays.copyOfRange(p, from * 128, to * 128);
	}

	@Test
	public void soundQuestionThenLogoThenMainMenu() throws Exception {
		Throwable[] failure = new Throwable[1];
		// Exceptions thrown on game threads don't fail the test by themselves, so they are caught
		// here and checked at the end.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failure[0] = e);
		Phone.start("simcitysocieties");
		Phone.waitFor("the sound question", 10000, () -> shown() != null && shown().type == 19);
		Thread.sleep(300);
		int[] yes = Phone.screen();
		assertTrue("question text drawn", light(yes, 30, 45) > 20);
		assertTrue("button text drawn", light(yes, 120, 136) > 10);
		Phone.press(Phone.RIGHT);
		Thread.sleep(200);
		int[] no = Phone.screen();
		// Rows 0..109 hold the question, rows 118..137 the single answer button.
		assertArrayEquals("the question stays", rows(yes, 0, 110), rows(no, 0, 110));
		assertFalse("No replaces Yes", java.util.Arrays.equals(rows(yes, 118, 138), rows(no, 118, 138)));
		// The right soft key answers with the answer on screen.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the logo splash", 3000, () -> shown() != null && shown().type == 107);
		long shownAt = System.currentTimeMillis();
		Phone.waitFor("the title splash", 6000, () -> shown() != null && shown().type == 58);
		// 2500 leaves room for polling delay under the 3 s splash.
		assertTrue("logo splash about 3 s", System.currentTimeMillis() - shownAt > 2500);
		long titleAt = System.currentTimeMillis();
		Phone.waitFor("the main menu", 6000, () -> shown() != null && shown().type == 179);
		assertTrue("title splash about 3 s", System.currentTimeMillis() - titleAt > 2500);
		Thread.sleep(300);
		assertTrue("menu labels drawn", light(Phone.screen(), 24, 140) > 100);
		assertNull(failure[0]);
	}
}
