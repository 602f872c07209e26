import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Yes on Quit saves the settings (record 0 of the save pair: sound, vibration, int language, language
// chosen) and exits through notifyDestroyed; MicroEmulator shows its launcher instead. Relaunched through the same
// emulator (Common.initMIDlet, which keeps its in-memory RMS; a second Headless.main starts with empty stores), the
// boot reads the newer store back: sound and vibration are on before the sound question is answered.
public class SimCityFrontEndRestartTest {
	@Test
	public void quitYesSavesTheSettingsAndTheRelaunchReadsThemBack() throws Exception {
		// The store list is read back after the quit, so this test needs an emulator whose record
		// stores hold only what this run writes.
		Phone.start("simcitysocieties");
		Phone.waitFor("the sound question", 10000, () -> SimCityFrontEndMenuTest.type() == 19);
		Phone.press(Phone.FIRE); // sound on
		Phone.waitFor("the main menu", 10000, () -> SimCityFrontEndMenuTest.type() == 179);
		Thread.sleep(300);
		SimCityFrontEndMenuTest.open(1, 2);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // vibration on
		SimCityFrontEndMenuTest.back();
		SimCityFrontEndMenuTest.open(5, 92);
		// Kept so the wait can tell when the emulator has swapped the game for its launcher.
		Object game = MIDletBridge.getCurrentMIDlet();
		Phone.press(Phone.FIRE); // Yes
		Phone.waitFor("the exit", 3000, () -> MIDletBridge.getCurrentMIDlet() != game);
		assertTrue(CitizenSimulator.cityMidlet.destroyed);
		byte[] newest = null;
		// Each store is one copy of the save pair; the copy with the larger generation is the one
		// written last.
		for (String name : RecordStore.listRecordStores()) {
			byte[] b = RecordStore.openRecordStore(name, false).getRecord(1);
			if (newest == null || b[11] > newest[11]) newest = b; // generation (int at 8, after the 4-byte check value)
		}
		// Bytes 12..19 follow the 4-byte check value and the 4-byte generation.
		assertArrayEquals("flag, sound, vibration, language 3 (en), chosen", new byte[] {1, 1, 1, 0, 0, 0, 3, 1},
				java.util.Arrays.copyOfRange(newest, 12, 20));
		relaunch();
		// Sound and vibration both on read back as 3.
		assertEquals("sound and vibration read back", 3, NodeUtil.getIntAt(0, (Node) CitizenSimulator.getCityRoot().slots[20]));
	}

	// Starts the MIDlet again through the same emulator, on its stores, and waits for the new start's sound question.
	static void relaunch() throws Exception {
		// Kept so the wait can't succeed on the old start's question screen before the new start
		// has built its own root.
		Node oldRoot = CitizenSimulator.appRoot;
		Object emulator = Phone.get(org.microemu.app.Common.class, "instance");
		// initMIDlet(true) restarts the MIDlet inside the same emulator, so the in-memory record
		// stores survive.
		emulator.getClass().getMethod("initMIDlet", boolean.class).invoke(emulator, true);
		Phone.waitFor("the sound question again", 10000, () -> CitizenSimulator.appRoot != oldRoot && SimCityFrontEndMenuTest.type() == 19);
	}
}
