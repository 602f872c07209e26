import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class simcitysocieties extends MIDlet implements Runnable {private boolean startupPending;
	public volatile boolean destroyed;
	private Thread gameThread;
	public volatile boolean transitioning;
	public boolean flag;
	public boolean restartRequested;
	public int queueSize;
	public long[] eventQueue;
	public boolean inputLocked;
	private int startTime;
	private int pauseStartTime;
	public String statusText;
	public boolean loaded;
	public boolean resumePending;
	public boolean pauseRequested;
	public boolean redrawPending;
	public int pendingCommand;

	public simcitysocieties()
	{
		eventQueue = new long[8];
		inputLocked = false;
		statusText = "";
		loaded = false;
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
			startTime = startTime + (int) System.currentTimeMillis() - pauseStartTime;
			pauseStartTime = -1;
		}

		if (gameThread == null && startupPending)
		{
			gameThread = new Thread(this);
			Node startAppRoot = new Node(167);
			startAppRoot.slots[5] = this;
			int[] dimensionData = new int[]
			{128, 149, 16};

			CitizenSimulator.current = startAppRoot;
			CitizenSimulator.pending = null;
			CitizenSimulator.pending = new Node(dimensionData, 138);
			CitizenSimulator.pending2 = new Node(87);
			gameThread.start();

		}
		else if (restartRequested || transitioning)
		{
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
			NodeUtil.destroy(CitizenSimulator.pending2);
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
					int value;
					int eventType;
					synchronized (eventQueue)
					{
						long event = eventQueue[0];
						value = (int) event;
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
						int mappedKey1 = CitizenSimulator.toGameAction(value, CitizenSimulator.cityMap);
						CitizenSimulator.setSelectedId(mappedKey1, true, CitizenSimulator.pending2);
						break;
					}
					case 0:
					{
						int mappedKey = CitizenSimulator.toGameAction(value, CitizenSimulator.cityMap);
						if (NodeUtil.getCounter(1, CitizenSimulator.pending2) != mappedKey)
						{
							CitizenSimulator.setSelectedId(mappedKey, false, CitizenSimulator.pending2);
						}
						break;
					}
					case 2:
					{
						restartRequested = false;
						transitioning = true;
						Node storedGameState = (Node) CitizenSimulator.current.slots[1];
						CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
						flag = CitizenSimulator.isLoaded(((ObjectNode[]) storedGameState.slots[1])[0].secondaryNode); // the tune plays
						CitizenSimulator.setMainFlag(true, storedGameState);
						CitizenSimulator.releaseResources(CitizenSimulator.getCityRoot()); // -97: the game pushes its pause menu
						pauseRequested = true;
						break;
					}
					case 4:
					{
						redrawPending = false;

						if (this.transitioning)
						{
							Object unused = null;
							CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
							Node sourceNode = (Node) CitizenSimulator.current.slots[1];
							CitizenSimulator.refreshScreen(true, CitizenSimulator.getCityRoot());
							CitizenSimulator.setMainFlag(false, sourceNode);
							Node savedNode = CitizenSimulator.getLock();
							CitizenSimulator.setEnabledState(flag, savedNode);
							try
							{
								Thread.sleep(1L);
							}
							catch (InterruptedException exception)
							{
							}
							transitioning = false;
							loaded = true;
						}
						break;
					}
					}
				}
				CitizenSimulator.dirty = false;
			}
			if (this.transitioning)
			{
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
				GameCanvas2 boxVR = CitizenSimulator.cityMap;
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
				int elapsed = currentTime - boxVR.elapsed;
				int pressedKey = NodeUtil.getCounter(1, city);
				int sleepTime = NodeUtil.getCounter(0, city);
				if (pressedKey != 0)
				{
					if (sleepTime == Integer.MAX_VALUE)
					{
						sleepTime = -350;
					}
					else
					{
						sleepTime += elapsed;
						if (sleepTime > 150)
						{
							Node sessionState = (Node) city.slots[6];
							CitizenSimulator.walkCandidates((Node) city.slots[6], -120, NodeUtil.buildKey(pressedKey, city), sessionState);
							sleepTime = 0;
						}
					}
				}
				NodeUtil.setInt(0, sleepTime, city);
				CitizenSimulator.updateNode(currentTime, elapsed, (Node) city.slots[8]);
				boxVR.elapsed = currentTime;
				CitizenSimulator.enabled = true;
			}
			if (destroyed)
			{
				return;
			}
			if (CitizenSimulator.enabled && NodeUtil.getParam(6, CitizenSimulator.getCityRoot()) != 0)
			{
				CitizenSimulator.cityMap.repaint();
				try
				{
					CitizenSimulator.cityMap.serviceRepaints();
				}
				catch (Exception exception1)
				{
				}
			}
			synchronized (CitizenSimulator.lock)
			{
				Vector tasks = (Vector) CitizenSimulator.current.slots[4];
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
