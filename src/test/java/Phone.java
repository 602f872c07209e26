/*
 * Wraps MicroEmulator's headless runner and display so tests can start a MIDlet, press and hold
 * keys, poll for conditions, grab the screen, and read or write private fields by reflection. Key
 * and screen calls go to the display of the MIDlet that MIDletBridge currently holds, so start
 * must run first.
 */
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts a MIDlet of the suite in MicroEmulator's headless phone and drives it as a player would.
final class Phone {
	static final String MANIFEST = "src/main/resources/META-INF/MANIFEST.MF";
	/**
	 * Negative key codes for the arrows, fire and soft keys; tests also send positive character
	 * codes such as '#' or '2'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition {
		boolean holds() throws Exception;
	}

	// Options of MicroEmulator's command line (e.g. "--rms", "file") go before the MIDlet's.
	static void start(String midlet, String... options) {
		// Options come first, then the four fixed arguments: {"--rms","file"} becomes
		// {"--rms","file","--usesystemclassloader",midlet,"--propertiesjad",MANIFEST}.
		String[] args = Arrays.copyOf(options, options.length + 4);
		System.arraycopy(new String[] {"--usesystemclassloader", midlet, "--propertiesjad", MANIFEST}, 0, args, options.length, 4);
		Headless.main(args);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		// The 150 ms pauses after press and after release let the game see each event before the
		// caller reads its state.
		Thread.sleep(150);
		display().keyReleased(keyCode);
		Thread.sleep(150);
	}

	static void hold(int keyCode, long millis) throws InterruptedException {
		display().keyPressed(keyCode);
		Thread.sleep(millis);
		display().keyReleased(keyCode);
		Thread.sleep(150);
	}

	static void waitFor(String what, long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before the deadline, so one already true returns at once;
		// polling is every 50 ms, and exceptions thrown by the condition reach the caller.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	// What the player sees: the current screen painted into an image of the phone's size.
	static int[] screen() {
		// The current displayable must be a Canvas, or the cast fails.
		Canvas canvas = (Canvas) display().getCurrent();
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		display().paint(image.getGraphics());
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return pixels;
	}

	static Object get(Object owner, String name) throws Exception {
		// A Class owner means a static field is read with null as the target; getDeclaredField
		// finds only fields declared on that exact class, not inherited ones.
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner instanceof Class ? null : owner);
	}

	static int getInt(Object owner, String name) throws Exception {
		// Any Number field, whether byte, short or long, is converted to int.
		return ((Number) get(owner, name)).intValue();
	}

	static void set(Object owner, String name, Object value) throws Exception {
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner instanceof Class ? null : owner, value);
	}
}
