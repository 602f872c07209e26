/*
 * Starts the SimsCastaway MIDlet directly and follows it from the sound prompt through both splash
 * screens to the main menu, then pauses and resumes it there. The two tests share the static game
 * and must run in name order, since b starts from the main menu that a reached. currentState reads
 * 9 for the prompt, 3 for the splashes and 4 for the main menu.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Start: "Enable sound?", both splash screens, then the main menu with its music; a system pause there.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CastawayStartTest {
	private static Object game;

	@Test
	public void a_startsThroughSoundPromptAndSplashesToTheMainMenu() throws Exception {
		Phone.start("SimsCastaway");
		game = Castaway.game();
		Phone.waitFor("the sound prompt", 10000, () -> Phone.getInt(game, "currentState") == 9);
		assertEquals("Enable sound?", Phone.get(game, "subtitleText"));

		Phone.press(Phone.LEFT_SOFT);
		// LEFT_SOFT answers yes to the sound prompt.
		assertTrue((Boolean) Phone.get(game, "m_IsSoundsEnabled"));
		assertEquals(3, Phone.getInt(game, "currentState"));
		int[] logo = Phone.screen();
		// A frame from the first splash is compared with one taken once splashTime reaches 3000.
		Phone.waitFor("the second splash", 5000, () -> Phone.getInt(game, "splashTime") >= 3000);
		int[] second = Phone.screen();
		assertFalse("the two splash screens differ", Arrays.equals(logo, second));

		Phone.waitFor("the main menu", 6000, () -> {
			Phone.screen();
			return Phone.getInt(game, "currentState") == 4;
		});
		assertEquals(Arrays.asList("New game", "Options", "Help", "About", "More games", "Exit"), Castaway.menu(game));
		Phone.waitFor("the menu music", 3000, () -> music() == Player.STARTED);
	}

	@Test
	public void b_systemPauseStopsTheMusicAndResumeGoesOn() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		Phone.waitFor("the music to stop", 3000, () -> music() != Player.STARTED);
		assertEquals(4, Castaway.state(game));
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitFor("the music again", 3000, () -> music() == Player.STARTED);
		Phone.press(Phone.DOWN);
		assertEquals("Options", Castaway.selected(game));
	}

	private static int music() throws Exception {
		Player music = ((Player[]) Phone.get(game, "musicPlayers"))[0];
		// With no player yet, CLOSED is reported, which the waits treat as not playing.
		return music == null ? Player.CLOSED : music.getState();
	}
}
