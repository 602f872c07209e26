/*
 * Exercises castaway talk, task rewards and crafting by presetting fields through continueWith and
 * then pressing keys. beachWithReed and talkToReed put the player in front of Reed with a known
 * affection. choose moves the menu cursor to a named option, and reaction waits until the menu is
 * back after a response. Asserts read Reed's affection in field 5 of his record, item counts in
 * actionLevels and task states in taskStates. Task states show 2 when a task is given, 4 when all
 * its items are held and 8 when it is done. Each test builds its own preset, so none relies on
 * another's end state.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

// Castaways (talk options and the affection rules), tasks and their rewards, crafting with Reed.
public class CastawayPeopleTest extends Castaway {
	private static int[] reed() throws Exception {
		// Row 0 of castawayRecords is Reed's: field 5 holds affection, field 9 becomes 1 when he
		// joins, and fields 6 to 8 are set by beachWithReed.
		return ((int[][]) Phone.get(game, "castawayRecords"))[0];
	}

	private static int step() throws Exception {
		return get("activityStep");
	}

	// The beach after the first night: Reed is at his fire, the player rested, talked to him a moment ago.
	private static void beachWithReed(int affection) throws Exception {
		Castaway.early(game, 0);
		int[] tasks = ints("taskStates");
		// Tasks 0 to 4 done (8) and task 5 given (2).
		Arrays.fill(tasks, 0, 5, 8);
		tasks[5] = 2;
		int[] reed = reed();
		int tick = tick();
		reed[5] = affection;
		// Field 6 gets the current tick; the day-away case moves it back a game day to earn a
		// greeting.
		reed[6] = tick;
		reed[7] = tick;
		// Field 8 starts at 0; the rule test sets it to 5 so further chats count as more than five
		// within the hour.
		reed[8] = 0;
		reed[9] = 0;
		reed[10] = 0;
	}

	// Up from the start onto the tile in front of Reed, then 5: his menu.
	private static void talkToReed() throws Exception {
		// Walking stops once y is below 240; activity 0 there is the talk prompt, and FIRE opens
		// Reed's menu.
		Castaway.walk(game, Phone.UP, () -> Castaway.player(game)[1] < 240);
		assertEquals("the talk prompt", 0, get("activity"));
		Phone.press(Phone.FIRE);
	}

	private static void choose(String option) throws Exception {
		Phone.waitFor("the castaway menu", 5000, () -> step() == 2 && Phone.get(game, "actionList") != null);
		// UP is pressed until actionCursor is 0, so every search starts from the first option
		// whatever the last choice was.
		while (get("actionCursor") > 0) {
			Phone.press(Phone.UP);
		}
		for (int i = 0; !Castaway.selected(game).equals(option); i++) {
			// Fails with the shown menu after 8 steps instead of looping forever when the option
			// is absent.
			assertTrue(option + " in " + Castaway.menu(game), i < 8);
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	private static void reaction() throws Exception {
		// Step 2 with an action list means the menu is back; the 10 s limit covers the reaction's
		// messages.
		Phone.waitFor("the reaction and the menu", 10000, () -> step() == 2 && Phone.get(game, "actionList") != null);
	}

	// Red pixels of the affection bar beside the castaway's portrait: (100 - affection) * 18 / 100 px.
	@Test
	public void talkingToReedChatsConfidesTakesAGiftJoinsGivesATaskAndLeaves() throws Exception {
		Castaway.continueWith(game, () -> {
			beachWithReed(85);
			// Item 10 is the grilled fish Reed takes as a gift.
			ints("actionLevels")[10] = 1;
			ints("taskStates")[23] = 2;
		});
		talkToReed();
		reaction();
		assertEquals(Arrays.asList("Join me", "Chat", "Share a secret", "Give gift", "Task", "Play", "Leave"), Castaway.menu(game));
		// At 85 affection the bar is (100 - 85) * 18 / 100 = 2.7 px, cut to 2 rows; at 100 it is
		// 0.
		assertEquals(2, Castaway.redRows(125));
		choose("Chat");
		reaction();
		// Chat and Share a secret each add 5 here, 85 to 90 to 95; the gift then reaches 100 and
		// uses up the fish.
		assertEquals(90, reed()[5]);
		choose("Share a secret");
		reaction();
		assertEquals(95, reed()[5]);
		choose("Give gift");
		Phone.waitFor("the thanks", 5000, () -> Castaway.message(game).equals("You give a Grilled fish. What a lovely gift!"));
		Phone.press(Phone.LEFT_SOFT);
		reaction();
		assertEquals(0, ints("actionLevels")[10]);
		assertEquals(100, reed()[5]);
		// The pixel check waits until no message is left.
		Phone.waitFor("the messages to pass", 10000, () -> Castaway.message(game).isEmpty());
		assertEquals(0, Castaway.redRows(125));
		choose("Join me");
		assertEquals("Count me in! I will be on the raft when it sails.", Castaway.message(game));
		assertEquals(1, reed()[9]);
		Phone.press(Phone.LEFT_SOFT);
		choose("Task");
		assertEquals("New task: The workshop Reed wants a workshop by his fire: bring 5 driftwood, 3 vines and 2 flints.",
				Castaway.message(game));
		// Accepting the task gives task 6 (state 2) and marks task 26 done.
		assertEquals(2, ints("taskStates")[6]);
		assertEquals("met Reed", 8, ints("taskStates")[26]);
		Phone.press(Phone.LEFT_SOFT);
		// After he joins and the fish is spent, Join me and Give gift are no longer offered.
		assertEquals(Arrays.asList("Chat", "Share a secret", "Task", "Play", "Leave"), Castaway.menu(game));
		choose("Leave");
		// Leave sets activityStep back to 0, where RIGHT_SOFT opens the pause menu.
		assertEquals(0, step());
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue("the pause menu", paused());
	}

	@Test
	public void affectionFollowsTheTalkRules() throws Exception {
		// more than five chats within the hour: never better, sometimes worse
		Castaway.continueWith(game, () -> {
			beachWithReed(65);
			reed()[8] = 5;
		});
		talkToReed();
		// before starts at 65 and then takes the last value; each chat must keep it or take 5 off,
		// for example 65 then 65 or 60.
		for (int i = 0, before = 65; i < 3; i++, before = reed()[5]) {
			choose("Chat");
			reaction();
			assertTrue(reed()[5] == before || reed()[5] == before - 5);
		}
		// a gift he likes, but none in the bag
		choose("Give gift");
		Phone.waitFor("the refusal", 5000, () -> Castaway.message(game).equals("You have no Grilled fish to give."));
		int affection = reed()[5];
		Phone.press(Phone.LEFT_SOFT);
		reaction();
		// A refused gift leaves affection unchanged.
		assertEquals(affection, reed()[5]);

		// a day away: he greets the player at once, +5
		Castaway.continueWith(game, () -> {
			beachWithReed(40);
			// 24 * 600 ticks is one game day, at the 600 ticks per game hour the world test's
			// hunger step uses.
			reed()[6] -= 24 * 600;
		});
		talkToReed();
		reaction();
		// 40 + 5 = 45 as soon as the menu opens, before any option is chosen.
		assertEquals(45, reed()[5]);
		assertFalse("no gift below 50", Castaway.menu(game).contains("Give gift"));

		// no rest for a day: no talk
		Castaway.continueWith(game, () -> {
			beachWithReed(40);
			// 14401 ticks is one more than 24 * 600, so the last rest lies just over a day back.
			Phone.set(game, "lastRestTick", tick() - 14401);
		});
		talkToReed();
		Phone.waitFor("the refusal", 5000, () -> Castaway.message(game).startsWith("You are too tired and grumpy to chat."));
		assertEquals(0, step());
		assertEquals(40, reed()[5]);
	}

	@Test
	public void aTaskStartsItsRequirementsReadyItAndFinishingItBuildsTheShelter() throws Exception {
		Castaway.continueWith(game, () -> {
			Castaway.early(game, 2);
			int[] tasks = ints("taskStates");
			tasks[0] = tasks[1] = 8;
			tasks[2] = 2;
			// Item 5 at 5 is one short of the task's 6 driftwood, and item 4 is at 4.
			ints("actionLevels")[4] = 4;
			ints("actionLevels")[5] = 5;
		});
		Phone.press(Phone.RIGHT_SOFT);
		// Three DOWNs from the first entry of the pause menu reach Tasks.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals("Tasks", Castaway.selected(game));
		Phone.press(Phone.FIRE);
		// One task is listed, with focus on task 2.
		Phone.waitFor("the task list", 3000, () -> get("itemCount") == 1 && get("focusIndex") == 2);
		Phone.press(Phone.FIRE);
		assertTrue(String.join(" ", (java.util.Vector<String>) Phone.get(game, "choices")).startsWith("Collect 6 driftwood"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		// After backing out of the list, menu and pause, the task must still be 2 after 3.5 s
		// because one driftwood is missing.
		Thread.sleep(3500);
		assertEquals("one driftwood short", 2, ints("taskStates")[2]);

		Castaway.walk(game, Phone.UP, () -> Castaway.player(game)[1] / 16 == 8);
		Castaway.walk(game, Phone.RIGHT, () -> Castaway.player(game)[0] / 16 == 16);
		// FIRE at column 16, row 8 gathers the sixth driftwood, and task 2 moves to 4.
		Phone.press(Phone.FIRE);
		Phone.waitFor("all needed", 5000, () -> ints("taskStates")[2] == 4);

		byte[] attributes = (byte[]) Phone.get(game, "objectMap");
		// objectMap rows are 26 cells wide, so index 10 * 26 + 16 is column 16, row 10, which
		// holds 5 before building and 1 once the hut stands.
		assertEquals("the building plot", 5, attributes[10 * 26 + 16]);
		// Walking down onto the plot finishes the task: items 4 and 5 drop to 0, task 2 becomes 8,
		// task 3 becomes 2, and mapCells there becomes 27.
		Castaway.walk(game, Phone.DOWN, () -> (Boolean) Phone.get(game, "messageBoxed"));
		assertEquals("Task done: Build a shelter A roof over your head, Sam!", Castaway.message(game));
		assertEquals(0, ints("actionLevels")[4]);
		assertEquals(0, ints("actionLevels")[5]);
		assertEquals(8, ints("taskStates")[2]);
		assertEquals(2, ints("taskStates")[3]);
		assertEquals("the hut stands", 1, attributes[10 * 26 + 16]);
		assertEquals(27, ((byte[]) Phone.get(game, "mapCells"))[10 * 26 + 16]);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("New task: Sleep Night is coming. Go to the door of your shelter and sleep.", Castaway.message(game));
	}

	// The pirate gold task: the X at the waterfall gives the buried chest (and its gold), Otto in the cave takes the chest.
	@Test
	public void thePirateGoldTaskTakesTheChestDugUpAtTheWaterfall() throws Exception {
		Castaway.continueWith(game, () -> {
			Castaway.early(game, 4);
			// Tasks 0 to 19 done and task 20 given; area 3 is opened and visited so Travel can
			// offer the cave.
			Arrays.fill(ints("taskStates"), 0, 20, 8);
			ints("taskStates")[20] = 2;
			((byte[]) Phone.get(game, "areasOpen"))[3] = 1;
			((boolean[]) Phone.get(game, "visitedAreas"))[3] = true;
		});
		Castaway.walk(game, Phone.RIGHT, () -> Castaway.player(game)[0] / 16 == 21);
		Castaway.walk(game, Phone.DOWN, () -> get("currentTile") == 121);
		Phone.press(Phone.FIRE);
		// Digging at tile 121 gives item 21 and makes item 13 equal to 1.
		Phone.waitFor("the chest", 3000, () -> ints("actionLevels")[21] == 1);
		assertEquals(1, ints("actionLevels")[13]);
		okBoxes();

		Phone.press(Phone.RIGHT_SOFT);
		pick("Travel");
		pick("Cave");
		Phone.waitFor("the cave", 5000, () -> Castaway.state(game) == 10 && get("currentArea") == 3);
		okBoxes();
		Castaway.walk(game, Phone.RIGHT, () -> Castaway.player(game)[0] / 16 == 17);
		Castaway.walk(game, Phone.UP, () -> Castaway.player(game)[1] / 16 == 7);
		// The walk ends on tile 4, where FIRE opens Otto's talk menu.
		Castaway.walk(game, Phone.LEFT, () -> get("currentTile") == 4);
		Phone.press(Phone.FIRE);
		choose("Task");
		Phone.waitFor("the task done", 3000, () -> ints("taskStates")[20] == 8);
		assertTrue(Castaway.message(game).startsWith("Task done: Pirate gold"));
		// Finishing the task takes item 21, keeps item 13 at 1 and leaves item 9 at 3.
		assertEquals(0, ints("actionLevels")[21]);
		assertEquals(1, ints("actionLevels")[13]);
		assertEquals(3, ints("actionLevels")[9]);
	}

	@Test
	public void craftingWithReedUsesUpTheRecipesItems() throws Exception {
		Castaway.continueWith(game, () -> {
			beachWithReed(60);
			// Task 6 is marked done; item 3 at 2 and item 5 at 1 are what the grilled fish recipe
			// uses.
			ints("taskStates")[6] = 8;
			ints("actionLevels")[3] = 2;
			ints("actionLevels")[5] = 1;
		});
		talkToReed();
		choose("Craft");
		// Step 9 is the recipe list; recipeIds maps the selected row to recipe id 10.
		assertEquals(9, step());
		assertEquals("the first recipe: grilled fish", 10, ints("recipeIds")[get("itemSelected")]);
		Phone.press(Phone.LEFT_SOFT);
		// LEFT_SOFT crafts once: items 3 and 5 drop to 0 and item 10, the fish, rises to 1.
		assertEquals(0, ints("actionLevels")[3]);
		assertEquals(0, ints("actionLevels")[5]);
		assertEquals(1, ints("actionLevels")[10]);
		Phone.waitFor("the message", 8000, () -> Castaway.message(game).equals("Grilled fish +1"));
		Phone.press(Phone.LEFT_SOFT);
		// A second LEFT_SOFT makes nothing more, because the ingredients are gone.
		assertEquals("nothing left to make it from", 1, ints("actionLevels")[10]);
		Phone.press(Phone.DOWN);
		assertEquals(11, ints("recipeIds")[get("itemSelected")]);
		Phone.press(Phone.RIGHT_SOFT);
		// RIGHT_SOFT leaves the recipe list and returns to step 2.
		assertEquals("back to Reed's menu", 2, step());
	}
}
