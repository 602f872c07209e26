/*
 * Plays the fishing, shells and dance minigames in the game that Castaway starts for the class.
 * Each test first writes a saved game through continueWith and then walks to the spot. activity 6
 * marks a minigame in progress, and subMode tells which one the tests expect: 0 fishing, 1 shells,
 * 2 dancing. talk and choose open a castaway's menu and pick an option. The shells and dance loops
 * read hidden state (where the pearl is, which arrow is in the window) to press the right or the
 * wrong key on purpose.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

// The three minigames: fishing at the pier, shells (and the bonus wheel) with Koa, dancing with Reed; quitting them.
public class CastawayMinigameTest extends Castaway {
	/**
	 * Indexed by an arrow's direction from danceArrows; index 4 is FIRE, and (key + 1) % 5 is a
	 * different key for each of the five.
	 */
	private static final int[] ARROW_KEYS = {Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.FIRE};
	private static boolean playing() throws Exception {
		return get("activity") == 6;
	}

	// A game on the beach early on day 0 with the first task done: the pier at (18, 19) is for fishing.
	private static void beach(int... doneTasks) throws Exception {
		// The setup runs at the main menu before Continue loads area 0, so the task states written
		// here are the ones the loaded game plays with.
		Castaway.continueWith(game, () -> {
			Castaway.early(game, 0);
			firstTimes();
			for (int task : doneTasks) {
				ints("taskStates")[task] = 8;
			}
		});
	}

	// Each minigame shows its instructions the first time it is played.
	private static void firstTimes() throws Exception {
		for (int[] minigame : (int[][]) Phone.get(game, "minigameInfo")) {
			((Vector) Phone.get(game, "shownHints")).removeElement(minigame[2]);
		}
	}

	/**
	 * Right to x 290, then down onto tile 103, where FIRE starts fishing.
	 */
	private static void toThePier() throws Exception {
		Castaway.walk(game, Phone.RIGHT, () -> Castaway.player(game)[0] >= 290);
		Castaway.walk(game, Phone.DOWN, () -> get("currentTile") == 103);
	}

	// 5 on the talk tile, then the option from the castaway's menu.
	private static void talk(String option) throws Exception {
		okBoxes();
		// activity 0 is the talk prompt; the assert fails early if the walk stopped on another
		// tile.
		assertEquals("the talk prompt", 0, get("activity"));
		Phone.press(Phone.FIRE);
		choose(option);
	}

	private static void choose(String option) throws Exception {
		// The menu is ready once activityStep is 2, actionEnd is set and actionList holds items.
		Phone.waitFor("the castaway menu", 10000, () -> get("activityStep") == 2 && get("actionEnd") > 0
				&& Phone.get(game, "actionList") != null);
		// More than eight presses without reaching the option fails the test instead of cycling
		// forever.
		for (int i = 0; !Castaway.selected(game).equals(option); i++) {
			assertTrue(option + " in " + Castaway.menu(game), i < 8);
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		// Returns when the minigame runs or when a message such as a refusal appears, so callers
		// can check either outcome.
		Phone.waitFor("the game", 3000, () -> playing() || Castaway.message(game).length() > 0);
	}

	// Reed at his fire, talked to a moment ago: up from the start onto the tile in front of him.
	private static void toReed() throws Exception {
		Castaway.continueWith(game, () -> {
			Castaway.early(game, 0);
			firstTimes();
			Arrays.fill(ints("taskStates"), 0, 5, 8);
			ints("taskStates")[5] = 2;
			((int[][]) Phone.get(game, "castawayRecords"))[0][6] = get("tickCount");
		});
		Castaway.walk(game, Phone.UP, () -> get("currentTile") == 4);
	}

	// The waterfall with Koa, after the first waterfall task; Beat Koa is the task; 6 coconuts.
	private static void toKoa() throws Exception {
		Castaway.continueWith(game, () -> {
			Castaway.early(game, 4);
			firstTimes();
			Arrays.fill(ints("taskStates"), 0, 10, 8);
			ints("taskStates")[12] = 2;
			ints("actionLevels")[1] = 6;
			((int[][]) Phone.get(game, "castawayRecords"))[2][6] = get("tickCount");
		});
		Castaway.walk(game, Phone.RIGHT, () -> Castaway.player(game)[0] >= 114);
		Castaway.walk(game, Phone.DOWN, () -> get("currentTile") == 4);
	}

	// Shell rounds: 4/6 to the shell with the pearl (or beside it) and 5, until the rounds end.
	private static void shells(boolean findThePearl) throws Exception {
		okBoxes();
		// subState 3 waits for a pick; 5 and above end the rounds, and the Koa test expects 5, the
		// bonus round, after three pearls.
		while (playing() && get("subState") < 5) {
			Phone.waitFor("the pick", 20000, () -> get("subState") == 3 || get("subState") >= 5 || !playing());
			if (get("subState") != 3) {
				break;
			}
			boolean[] pearl = (boolean[]) Phone.get(game, "pearlUnderShell");
			// When the first two flags are false, the pearl is taken to be under shell 2.
			int shell = pearl[0] ? 0 : pearl[1] ? 1 : 2;
			// A deliberate miss takes the next shell round: with the pearl under 2, pick is (2 +
			// 1) % 3 = 0.
			int pick = findThePearl ? shell : (shell + 1) % 3;
			while (get("focusedShell") != pick) {
				Phone.press(get("focusedShell") < pick ? Phone.RIGHT : Phone.LEFT);
			}
			Phone.press(Phone.FIRE);
			// Waiting for the reveal keeps the loop from picking twice in one round.
			Phone.waitFor("the reveal", 3000, () -> get("subState") != 3);
		}
	}

	private static int fish() throws Exception {
		return ints("actionLevels")[3];
	}

	@Test
	public void fishingAtThePierCatchesFishWithTheSpear() throws Exception {
		beach();
		toThePier();
		// beach() with no tasks marks the first task undone, so the pier gives no activity, only a
		// refusal.
		assertEquals("no fishing before the first task", -1, get("activity"));
		shows("too weak to fish");

		beach(0);
		toThePier();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the fishing screen", 3000, this::isFishing);
		shows("Spear fishing!");
		okBoxes();
		boolean fishSeen = false;
		while (isFishing()) {
			// Fires only with a target in the cross and the cooldown run out; each such moment
			// also scans the screen for the fish colour.
			if (get("aimedObject") != -1 && get("shotCooldown") <= 0) {
				for (int pixel : Phone.screen()) {
					fishSeen |= (pixel & 0xFFFFFF) == 0xF09030;
				}
				Phone.press(Phone.FIRE);   // a fish in the cross
			}
			Thread.sleep(20);
		}
		assertTrue("a fish seen in the cross", fishSeen);
		int caught = get("hitCount");
		assertTrue("caught " + caught, caught > 0 && caught <= 5);
		assertEquals("the catch in the inventory", caught, fish());
		shows("Fish +" + caught);
		shows("Fun +30");
		assertEquals("back on the pier", 0, get("currentArea"));
	}

	private boolean isFishing() throws Exception {
		return playing() && get("subMode") == 0;
	}

	@Test
	public void shellsWithKoaCostThreeCoconutsAndAWinSpinsTheBonusWheel() throws Exception {
		toKoa();
		talk("Play");
		assertEquals(1, get("subMode"));
		// toKoa sets 6 coconuts and the game takes 3 to play: 6 - 3 = 3.
		assertEquals("the price", 3, ints("actionLevels")[1]);
		shows("Shells:");
		shells(true);
		assertEquals("three pearls found: the bonus round", 5, get("subState"));
		okBoxes();
		// The left soft key, which quits the other minigames, does nothing in the bonus round.
		Phone.press(Phone.LEFT_SOFT);
		assertTrue("no quitting in the bonus round", playing());
		shows("Bonus round!");
		okBoxes();
		// Copied so the prize can be compared with the count from before the spin.
		int[] before = ints("actionLevels").clone();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the wheel to stop", 30000, () -> get("subState") == 7);
		int[] wheel = ints("wheelItems");
		// The prize is the wheel item at wheelStep, wrapped by the wheel's length; item 1 comes 5
		// at a time, any other item 1 at a time.
		int prize = wheel[get("wheelStep") % wheel.length];
		assertEquals("the prize", before[prize] + (prize == 1 ? 5 : 1), ints("actionLevels")[prize]);
		okBoxes();
		Phone.waitFor("the end of the game", 5000, () -> !playing());
		shows("You won!");
		shows("Task done: Beat Koa");
		assertEquals(8, ints("taskStates")[12]);
		assertEquals("played once", 1, ints("minigamePlays")[1]);
	}

	@Test
	public void threeWrongShellsLoseAndKoaWantsThreeCoconutsToPlay() throws Exception {
		toKoa();
		// Exactly the price, so after the loss none are left and the second Play is refused.
		ints("actionLevels")[1] = 3;
		talk("Play");
		shells(false);
		Phone.waitFor("the end of the game", 5000, () -> !playing());
		shows("You lost!");
		assertNotEquals("Beat Koa not done", 8, ints("taskStates")[12]);
		assertEquals(0, ints("actionLevels")[1]);
		okBoxes();
		choose("Play");   // again, without coconuts
		shows("Bring 3 coconuts");
		assertFalse(playing());
	}

	@Test
	public void dancingWithReedScoresHitsAndMissesAndWinsAtOneHundred() throws Exception {
		toReed();
		talk("Play");
		assertEquals(2, get("subMode"));
		okBoxes();
		int[][] arrows = (int[][]) Phone.get(game, "danceArrows");
		boolean missed = false;
		int played = -1;
		while (playing()) {
			int slot = get("stepInWindow");
			int[] steps = ints("danceSteps");
			// The low byte of a step indexes danceArrows; played keeps each window slot from being
			// answered twice.
			if (slot > played && steps != null && steps[slot] >> 8 == 0) {   // an arrow just entered the window
				played = slot;
				int score = get("danceScore"), key = arrows[steps[slot] & 0xFF][0];
				// The first arrow gets a wrong key (score -8) and every later one the right key
				// (+10), so the score still climbs to the win.
				Phone.press(ARROW_KEYS[missed ? key : (key + 1) % 5]);
				assertEquals(missed ? "a hit" : "a wrong key", score + (missed ? 10 : -8), get("danceScore"));
				missed = true;
			}
			Thread.sleep(20);
		}
		shows("You won!");
		shows("Fun +20");
		assertEquals("played once", 1, ints("minigamePlays")[2]);
		assertEquals("back to Reed's menu", 0, get("activity"));
	}

	@Test
	public void theDanceIsLostWhenTheArrowsPassUnplayed() throws Exception {
		toReed();
		talk("Play");
		okBoxes();
		// With no key pressed, the score falls and the game ends by itself.
		Phone.waitFor("the score to fall to 0", 20000, () -> !playing());
		shows("You lost!");
		assertEquals("a lost game does not count", 0, ints("minigamePlays")[2]);
	}

	@Test
	public void theLeftSoftKeyQuitsFishingAndDancing() throws Exception {
		beach(0);
		toThePier();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the fishing screen", 3000, this::isFishing);
		okBoxes();
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the beach", 2000, () -> !playing());
		shows("Fun +30");
		// Quitting before any shot leaves no fish but still gives the fun.
		assertEquals(0, fish());

		toReed();
		talk("Play");
		okBoxes();
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("Reed's menu", 2000, () -> !playing());
		shows("You lost!");
		assertEquals(0, get("activity"));
	}
}
