/*
 * Checks walking, gathering and area changes on the beach by presetting the game through
 * continueWith and steering with the arrow keys. column and row turn the player's pixel position
 * into 16-pixel tiles, and tile reads currentTile; each walk stops on one of these. The HUD bar is
 * read through redRows, and messages and currentArea show whether a path opens.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

// The island: walking (collision, camera, clock, needs wearing down), gathering, doors and the Travel overlay.
public class CastawayWorldTest extends Castaway {
	/**
	 * Key code '#' opens the inventory page (282) and closes it again.
	 */
	private static final int HASH = '#';

	private static int column() throws Exception {
		return Castaway.player(game)[0] / 16;
	}

	private static int row() throws Exception {
		return Castaway.player(game)[1] / 16;
	}

	private static int tile() throws Exception {
		return get("currentTile");
	}

	// Red pixels of the HUD bar left of the player's portrait: (100 - average need) * 18 / 100 px.
	@Test
	public void walkingStopsAtBlockedTilesTheCameraFollowsAndTimeWearsTheNeedsDown() throws Exception {
		Castaway.continueWith(game, () -> {
			Castaway.early(game, 0);
			int[][] needs = (int[][]) Phone.get(game, "entryCounters");
			needs[2][0] = 67;
			needs[4][0] = 58;      // average 67: the bar is 33 * 18 / 100 = 5 px
			needs[1][1] = 540;     // hunger wears down by 5 each game hour (600 ticks), 60 ticks from now
		});
		String clock = String.valueOf((char[]) Phone.get(game, "clockText"));
		// Matches the 5 px bar worked out in the preset.
		assertEquals(5, Castaway.redRows(2));
		// The player starts at x 200.
		assertEquals(200, Castaway.player(game)[0]);

		Castaway.walk(game, Phone.LEFT, () -> Castaway.player(game)[0] < 120);
		// Away from the map edge, viewX equals the player's x.
		assertEquals("the camera follows", Castaway.player(game)[0], get("viewX"));
		Castaway.walk(game, Phone.LEFT, () -> column() == 1);
		// Holding LEFT for a second at column 1 must not move the player into column 0.
		Phone.hold(Phone.LEFT, 1000);
		assertEquals("the bushes in column 0 stop the player", 1, column());
		// At the left edge viewX stops at 64 and no longer follows the player.
		assertEquals("the camera stops at the map's edge", 64, get("viewX"));

		// Hunger falls from its start to 65 at the next hour step, 60 ticks after the preset.
		Phone.waitFor("an hour of hunger", 10000, () -> ((int[][]) Phone.get(game, "entryCounters"))[1][0] == 65);
		// The lower average adds one red row, from 5 to 6.
		assertEquals(6, Castaway.redRows(2));
		assertNotEquals("the HUD clock moved on", clock, String.valueOf((char[]) Phone.get(game, "clockText")));
	}

	@Test
	public void gatheringShowsTheItemAndItsCountUpTo30() throws Exception {
		Castaway.continueWith(game, () -> Castaway.early(game, 0));
		Castaway.walk(game, Phone.LEFT, () -> column() == 2);
		assertEquals("the gather prompt", 1, get("activity"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the message", 3000, () -> Castaway.message(game).equals("Driftwood +1"));
		assertEquals(1, ints("actionLevels")[5]);
		Phone.press(HASH);
		// '#' opens the inventory page, and its list shows one item with focus on item 5.
		assertEquals(282, get("chosenMenuItem"));
		Phone.waitFor("the inventory list", 3000, () -> get("itemCount") == 1 && get("focusIndex") == 5);
		Phone.press(HASH);
		assertFalse(paused());

		Castaway.continueWith(game, () -> {
			Castaway.early(game, 0);
			ints("actionLevels")[5] = 30;
		});
		Castaway.walk(game, Phone.LEFT, () -> column() == 2);
		Phone.press(Phone.FIRE);
		// At 30 driftwood the gather is refused and the count stays 30.
		Phone.waitFor("the full message", 3000, () -> Castaway.message(game).equals("Driftwood: you can't carry more."));
		assertEquals(30, ints("actionLevels")[5]);
	}

	@Test
	public void lockedPathsSayWhyAndStayInTheArea() throws Exception {
		Castaway.continueWith(game, () -> Castaway.early(game, 0));
		Castaway.walk(game, Phone.RIGHT, () -> column() == 13);
		// Tile 92 is the jungle path, which shows its locked reason while area 2 is closed.
		Castaway.walk(game, Phone.UP, () -> tile() == 92);
		assertEquals("The jungle path is overgrown. You need a reason to go there first.", Castaway.message(game));
		Castaway.walk(game, Phone.DOWN, () -> row() == 8);
		// Tile 91 gives a different reason, and FIRE there keeps the player in area 0.
		Castaway.walk(game, Phone.LEFT, () -> tile() == 91);
		assertEquals("Get food and a safe place to sleep before you explore.", Castaway.message(game));
		Phone.press(Phone.FIRE);
		assertEquals(0, get("currentArea"));

		Castaway.continueWith(game, () -> {
			Castaway.early(game, 0);
			// With task 3 set to 2, the path at tile 94 still refuses, with its own reason.
			ints("taskStates")[3] = 2;
		});
		Castaway.walk(game, Phone.RIGHT, () -> column() == 14);
		Castaway.walk(game, Phone.UP, () -> row() == 8);
		Castaway.walk(game, Phone.RIGHT, () -> tile() == 94);
		assertEquals("Rocks block the path to the waterfall. Maybe someone can help.", Castaway.message(game));
		assertEquals(0, get("currentArea"));
	}

	@Test
	public void aDoorLeadsToAnUnlockedAreaAndTravelGoesBackToAVisitedOne() throws Exception {
		Castaway.continueWith(game, () -> {
			Castaway.early(game, 0);
			((byte[]) Phone.get(game, "areasOpen"))[2] = 1;
		});
		Castaway.walk(game, Phone.RIGHT, () -> column() == 13);
		Castaway.walk(game, Phone.UP, () -> tile() == 92);
		// Area 2 is now open, so the same tile offers the jungle.
		assertEquals("Go to: Jungle", Castaway.message(game));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the jungle", 10000, () -> get("currentArea") == 2 && Castaway.state(game) == 10);
		int[] at = Castaway.player(game);
		// The objectMap index is row * 26 + column; the player arrives on the jungle cell holding
		// 90, the way back.
		assertEquals("at the path back to the beach", 90, ((byte[]) Phone.get(game, "objectMap"))[at[1] / 16 * 26 + at[0] / 16]);
		assertTrue(((boolean[]) Phone.get(game, "visitedAreas"))[2]);

		Phone.press(Phone.RIGHT_SOFT);
		// One DOWN from Resume reaches Travel.
		Phone.press(Phone.DOWN);
		assertEquals("Travel", Castaway.selected(game));
		Phone.press(Phone.FIRE);
		// From the jungle, the visited beach is the only choice.
		assertEquals(Arrays.asList("Beach"), Castaway.menu(game));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the beach", 10000, () -> get("currentArea") == 0 && Castaway.state(game) == 10);
		at = Castaway.player(game);
		// The return puts the player on the beach cell holding 92, the jungle path used to leave.
		assertEquals("at the jungle path", 92, ((byte[]) Phone.get(game, "objectMap"))[at[1] / 16 * 26 + at[0] / 16]);
		assertFalse(paused());
	}
}
