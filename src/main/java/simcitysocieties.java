/*
 * Runs the game on one background thread that wakes every 10 ms. Events reach this thread through
 * the eight-entry eventQueue as longs, with a type in the high 32 bits and an argument in the low
 * 32, and the loop drains them under CitizenSimulator.lock. It then advances the game clock,
 * handles key auto-repeat, asks the canvas to repaint and runs queued tasks, all skipped while a
 * pause transition runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class simcitysocieties extends MIDlet implements Runnable {private boolean startupPending;
	public volatile boolean destroyed;
	private Thread gameThread;
	public volatile boolean transitioning;
	public boolean soundWasPlaying;
	public boolean restartRequested;
	public int queueSize;
	public long[] eventQueue;
	public boolean inputLocked;
	private int startTime;
	private int pauseStartTime;
	public String statusText;
	public boolean justResumed;
	public boolean resumePending;
	public boolean pauseRequested;
	public boolean redrawPending;
	public int pendingCommand;

	public simcitysocieties()
	{
		// Eight slots; the dequeue shifts a fixed seven entries, so this length and that bound
		// must change together.
		eventQueue = new long[8];
		inputLocked = false;
		statusText = "";
		justResumed = false;
		resumePending = false;
		pauseStartTime = -1;
		pendingCommand = -1;
		startTime = (int) System.currentTimeMillis();
		startupPending = true;
		CitizenSimulator.cityMidlet = this;
	}

	public final void startApp()
	{
		if (pauseStartTime != -1)
		{
			// Shifts startTime by the paused span: with startTime 1000, a pause at 5000 and a
			// resume at 8000, startTime becomes 4000, so game time reads 4000 on both sides of the
			// pause.
			startTime = startTime + (int) System.currentTimeMillis() - pauseStartTime;
			pauseStartTime = -1;
		}

		// Only the first start, before run clears startupPending, builds the root nodes and the
		// screen context that the GameCanvas2 constructor reads, then starts the loop thread.
		if (gameThread == null && startupPending)
		{
			gameThread = new Thread(this);
			Node startAppRoot = new Node(167);
			startAppRoot.slots[5] = this;
			int[] dimensionData = new int[]
			{128, 149, 16};

			CitizenSimulator.current = startAppRoot;
			CitizenSimulator.screenContext = null;
			CitizenSimulator.screenContext = new Node(dimensionData, 138);
			CitizenSimulator.appRoot = new Node(87);
			gameThread.start();

		}
		else if (restartRequested || transitioning)
		{
			// Later starts while restarting or transitioning queue a type 4 event, which ends the
			// transition.
			CitizenSimulator.postCommand(-1, 4, this);
		}
	}

	public final void pauseApp()
	{
		int pauseStart = (int) System.currentTimeMillis();
		if (pauseStartTime == -1)
			pauseStartTime = pauseStart;
		if (transitioning || startupPending || destroyed)
			return;
		pauseRequested = true;
		CitizenSimulator.postCommand(-1, 2, this);
	}

	public final void destroyApp(boolean unconditional)
	{
		if (!destroyed)
		{
			destroyed = true;
			NodeUtil.destroy(CitizenSimulator.appRoot);
		}
	}

	public void run()
	{
		CitizenSimulator.cityMap = new GameCanvas2();
		CitizenSimulator.enabled = true;
		Display.getDisplay(this).setCurrent(CitizenSimulator.cityMap);
		startupPending = false;
		while (!destroyed)
		{
			try
			{
				Thread.sleep(10L);
			}
			catch (Exception exception)
			{
			}
			synchronized (CitizenSimulator.lock)
			{
				while (queueSize > 0)
				{
					int arg;
					int eventType;
					synchronized (eventQueue)
					{
						long event = eventQueue[0];
						arg = (int) event;
						// The high half gives the type and the int cast keeps the low half as the
						// argument.
						eventType = (int) (event >> 32);
						if (queueSize > 1)
						{
							for (int i = 0; i < 7; i++)
							{
								eventQueue[i] = eventQueue[i + 1];

							}
						}

						queueSize--;
					}
					switch (eventType)
					{
					case 1:
					{
						int releasedKey = CitizenSimulator.toGameAction(arg, CitizenSimulator.cityMap);
						CitizenSimulator.setSelectedId(releasedKey, true, CitizenSimulator.appRoot);
						break;
					}
					case 0:
					{
						int mappedKey = CitizenSimulator.toGameAction(arg, CitizenSimulator.cityMap);
						// A press whose mapped action equals the int at index 1 of appRoot is not
						// passed on.
						if (NodeUtil.getIntAt(1, CitizenSimulator.appRoot) != mappedKey)
						{
							CitizenSimulator.setSelectedId(mappedKey, false, CitizenSimulator.appRoot);
						}
						break;
					}
					case 2:
					{
						restartRequested = false;
						// While transitioning, the loop skips clock updates, repaints and tasks
						// until a type 4 event clears this flag.
						transitioning = true;
						Node soundManager = (Node) CitizenSimulator.current.slots[1];
						CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
						soundWasPlaying = CitizenSimulator.isLoaded(((ObjectNode[]) soundManager.slots[1])[0].secondaryNode); // the tune plays
						CitizenSimulator.setSoundPaused(true, soundManager);
						CitizenSimulator.releaseResources(CitizenSimulator.getCityRoot()); // -97: the game pushes its pause menu
						pauseRequested = true;
						break;
					}
					case 4:
					{
						redrawPending = false;

						if (this.transitioning)
						{
							CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
							Node soundManager = (Node) CitizenSimulator.current.slots[1];
							CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
							CitizenSimulator.setSoundPaused(false, soundManager);
							Node manager = CitizenSimulator.getSoundManager();
							CitizenSimulator.resumeTrack(soundWasPlaying, manager);
							try
							{
								Thread.sleep(1L);
							}
							catch (InterruptedException exception)
							{
							}
							transitioning = false;
							justResumed = true;
						}
						break;
					}
					}
				}
				CitizenSimulator.dirty = false;
			}
			if (this.transitioning)
			{
				// A resume that hideNotify deferred is replayed once the canvas is visible again;
				// startApp then queues type 4.
				if (this.resumePending && CitizenSimulator.cityMap.isShown())
				{
					this.resumePending = false;
					this.startApp();
				}
				continue;
			}
			System.currentTimeMillis();
			synchronized (CitizenSimulator.lock)
			{
				GameCanvas2 canvas = CitizenSimulator.cityMap;
				int time;
				if (this.pauseStartTime == -1)
				{
					time = (int) System.currentTimeMillis() - this.startTime;
				}
				else
				{
					time = this.pauseStartTime - this.startTime;
				}
				int currentTime = time;
				Node city = CitizenSimulator.getCityRoot();
				int elapsed = currentTime - canvas.lastUpdateTime;
				int pressedKey = NodeUtil.getIntAt(1, city);
				int repeatTimer = NodeUtil.getIntAt(0, city);
				if (pressedKey != 0)
				{
					// Integer.MAX_VALUE in int 0 sets the timer to -350, so the first repeat needs
					// over 500 ms of elapsed time and each later one over 150 ms.
					if (repeatTimer == Integer.MAX_VALUE)
					{
						repeatTimer = -350;
					}
					else
					{
						repeatTimer += elapsed;
						if (repeatTimer > 150)
						{
							Node focused = (Node) city.slots[6];
							// Sends a repeat of the held key through walkCandidates on the node in
							// slot 6, then restarts the timer.
							CitizenSimulator.walkCandidates((Node) city.slots[6], -120, NodeUtil.buildKey(pressedKey, city), focused);
							repeatTimer = 0;
						}
					}
				}
				NodeUtil.setInt(0, repeatTimer, city);
				CitizenSimulator.updateNode(currentTime, elapsed, (Node) city.slots[8]);
				canvas.lastUpdateTime = currentTime;
				CitizenSimulator.enabled = true;
			}
			if (destroyed)
			{
				return;
			}
			if (CitizenSimulator.enabled && NodeUtil.getShortAt(6, CitizenSimulator.getCityRoot()) != 0)
			{
				CitizenSimulator.cityMap.repaint();
				try
				{
					CitizenSimulator.cityMap.serviceRepaints();
				}
				catch (Exception exception)
				{
				}
			}
			synchronized (CitizenSimulator.lock)
			{
				Vector tasks = (Vector) CitizenSimulator.current.slots[4];
				// Tasks run in order from the head; one that is not done stops this loop and is
				// retried on the next pass, and a finished one is removed.
				while (!tasks.isEmpty())
				{
					Node task = (Node) tasks.elementAt(0);
					CitizenSimulator.restoreState(task);
					if (!NodeUtil.isDone(task))
					{
						break;
					}
					tasks.removeElement(task);
				}
			}
		}
	}
}
