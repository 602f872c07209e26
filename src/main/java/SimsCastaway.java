/*
 * MIDlet wrapper around one static GameCanvas. The first startApp starts a thread whose run
 * creates, initializes and runs the game, and prints any exception. Later starts and pauses set
 * its paused state, and destroyApp stops it.
 */
import javax.microedition.midlet.MIDlet;

public final class SimsCastaway extends MIDlet implements Runnable {

	private static GameCanvas game;

	protected final void startApp() {
		if (null != game) {

			game.setPaused(false);
		} else {

			new Thread(this).start();
		}
	}

	protected final void pauseApp() {
		if (null != game) {
			game.setPaused(true);
		}
	}

	protected final void destroyApp(boolean unconditional) {
		if (null != game) {
			game.stopGame();
		}
	}

	public final void run() {
		try {

			game = new GameCanvas(this);
			game.initGame();
			game.runGame();
		} catch (Exception error) {
			error.printStackTrace();
		}
	}
}
