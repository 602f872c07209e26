import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	private static GameCanvas instance;
	private static MIDlet midlet;
	private static Display display;

	private int tickCount;

	private boolean destroyed;
	private boolean pausedRequest;
	private boolean wasPaused;
	private boolean paused;

	private boolean gameOver2;

	private int screenWidth;
	private int scoreTotal;
	private static int pixelSize;
	private static int rowsPerScreen;
	private static int currentMode;

	private static int columnCount;
	private int itemWidth;

	private static int frameCounter;
	private static int defaultValue;

	private int duration = 100;
	private int lastTickTime;
	private static long elapsedTicks2;

	private String titleText;
	private String statusText;

	private int currentState = -1;
	private int currentState2;

	private StringBuffer inputBuffer;
	private int maxInputLength;
	private char currentChar;
	private long lastActionTime;

	private int dialogId;
	private int fadeSpeed;
	private int fadeTarget;

	private String[] labels;
	private Vector choices;
	private Image[] tileImages;
	private Player[] players;
	private short[][][] animFrames;
	private static short[] frameSequence;
	private int currentFrame;

	private static final int[] constants;
	private static final int ROW_LIMIT;
	private static int[] bonusIds;
	private static int[] hudIcons;
	private static int[] levelsA;
	private static int[] dropIds;

	private boolean vibraEnabled = true;

	private static int activeLevel;
	private static String moreGamesUrl;
	private byte[] mapCells;
	private short[] itemData;
	private int[][][] levelLayers;
	private int[][] eventData;
	private int[][] entities;
	private int[][] iconGroups;
	private boolean isLoading = false;
	private int[] drawOrder;

	private short mapOriginX;
	private short mapOriginY;
	private short tileWidth;
	private short tileHeight;
	private short mapCols;
	private short mapRows;
	private short columns;
	private short gridHeight;
	private byte[] objectMap;

	private int ammo2;
	private int bossPhase;
	private int checkpoints;
	private int scoreValue;
	private int bestTime3;
	private int distance;
	private int[] actionList;
	private int actionCursor;
	private int actionStart;

	private boolean isMuted;
	private boolean isActive = true;

	private boolean actionPending;

	private int[] unlockFlags;
	private static int[][][] spawnWaves;

	private int scrollOffset;
	private int[] enemyXs;
	private int[] enemyYs;
	private int nextTickTime;
	private int stageStep;
	private int waveSetIndex;
	private int levelChosen;

	private boolean followCamera;
	private boolean soundOn;
	private int bestDist;
	private int animDirection;
	private int startCount;
	private int lastKey;
	private int activityId;
	private int actionCount;
	private int bossMaxHealth;
	private int halfStep;
	private static int visibleRows;
	private int[] playerPos;

	private boolean dialogOpen = false;
	private static int[] actionCounters = new int[5];
	private static int[] actionValues = new int[5];
	private int[] bubbleTimers = new int[1];
	private Object[] cachedArgs = new Object[4];
	private short[][] altFrameTable = new short[1][];
	private static short[] glyphWidthsB;

	private void buildSummary()
	{
		int doneCount = 0;
		int fullCount = 0;

		for (int i = 0; i < unlockFlags.length; i++)
		{
			doneCount += isStateDone(i) ? 1 : 0;
		}

		for (int i = 0; i < entities.length; i++)
		{
			fullCount += 50 <= entities[i][5] ? 1 : 0;
		}

		enemyXs = new int[4];
		enemyXs[0] = scrollOffset;
		enemyXs[1] = scoreTotal;
		enemyXs[2] = doneCount;
		enemyXs[3] = fullCount;
		enemyYs = new int[] {67, 68, 69, 70};
	}

	private void drawSummary(Graphics g)
	{
		drawDialog(g, titleText);
		int base = 0;
		
		GameCanvas self = this;
		int spacing = bubbleTimers[base];
		int labelIndex = 71;		
		GameCanvas self1 = this;
		drawString(g, labels[labelIndex], 0, 64, 36, 33);
		drawBar(g, 15, 41, 95, ammo2);

		for (int row = 0; row < enemyYs.length; row++)
		{			
			int y = 47 + row * spacing;
			int labelId = enemyYs[row];
			GameCanvas self2 = this;
			drawString(g, labels[labelId], 0, 12, y, 20);
			drawString(g, new Integer(enemyXs[row]).toString(), 0, 114, y, 24);
		}
		
		int footerIndex = 3;
		GameCanvas self2 = this;
		drawTitleAndSubtitle(g, labels[footerIndex], null);
	}

	private void updateStage(int elapsed)
	{
		choices = null;

		if (stageStep < spawnWaves[waveSetIndex].length)
		{
			int labelId = spawnWaves[waveSetIndex][stageStep][0];
			GameCanvas self = this;
			choices = wrapText(labels[labelId], 0, 107);
			
			if (nextTickTime >= spawnWaves[waveSetIndex][stageStep][1])
			{
				nextTickTime -= spawnWaves[waveSetIndex][stageStep][1];
				stageStep++;
			}
		}
		else
			switch (waveSetIndex)
			{
				case 0:
					refreshScreen();
					resetLevel();

					return;
				case 1:
				{
					int titleIndex = 34;
					GameCanvas self = this;
					titleText = labels[titleIndex];
					int nextState = 12;
					GameCanvas self1 = this;
					setState(nextState, false);

					return;
				}
			}

		nextTickTime += elapsed;
	}

	private void enterState(int state)
	{
		switch (state)
		{
			case 8:
			{
				GameCanvas self2 = this;
				GameCanvas self3 = this;
				currentChar = '\u0000';
				self3.maxInputLength = 8;
				self3.isActive = false;
				self2.inputBuffer = new StringBuffer();
				self2.inputBuffer.append(self2.statusText);

				break;
			}
			case 13:
			{
				GameCanvas self = this;

				if (1 == self.waveSetIndex)
				{
					if (self.isStateDone(20))
					{
						spawnWaves[self.waveSetIndex] = new int[][] { { 78, 5000 }, { 79, 5000 }, { 80, 5000 }, { 81, 5000 }};
					}
					else
					{
						spawnWaves[self.waveSetIndex] = new int[][] { { 78, 5000 }, { 79, 5000 }, { 81, 5000 }};
					}
				}

				self.nextTickTime = 0;
				self.stageStep = 0;
				self.updateStage(0);

				if (0 == self.waveSetIndex)
				{
					self.playSound(3);
				}

				break;
			}
			case 6:
			{
				reloadSoundOptions();

				break;
			}
			case 5:
			{
				drawSubtitle();

				break;
			}
			case 7:
			{
				GameCanvas self1 = this;
				loadImage(8);
				loadImage(5);
				self1.setMenuItems(bonusIds);

				break;
			}
			case 9:
			{
				selectMenuItem();

				break;
			}
			case 12:
			{
				buildSummary();

				break;
			}
			case 10:
			{
				GameCanvas self = this;
				halfStep = tableValue(267) / 2;
				self.isLoading = false;
				self.followCamera = true;
				self.actionPending = true;
				self.isMuted = false;
				GameCanvas self1 = self;
				self.activityId = -1;
				self1.actionCount = 0;
				GameCanvas self2 = self;
				int levelIndex = 0;
				GameCanvas self3 = self2;
				visibleRows = 132 / self2.bubbleTimers[levelIndex];
				self.stopAllPlayers();
				Thread.yield();

				try
				{
					DataInputStream levelStream = openResource("/Levels.bin", self.levelChosen);
					int[] levelIds = self.levelChosen == 3 ? dropIds : levelsA;
					DataInputStream levelReader = levelStream;
					GameCanvas self4 = self;
					levelReader.readShort();
					self4.mapOriginX = levelReader.readShort();
					self4.mapOriginY = levelReader.readShort();
					self4.tileWidth = levelReader.readShort();
					self4.tileHeight = levelReader.readShort();
					self4.mapCols = levelReader.readShort();
					self4.mapRows = levelReader.readShort();
					self4.mapOriginX -= self4.tileWidth >> 1;
					self4.mapOriginY -= self4.tileHeight >> 1;
					levelReader.skip(levelReader.readUnsignedByte());
					self4.mapCells = new byte[self4.mapCols * self4.mapRows];
					levelReader.readFully(self4.mapCells);
					self4.tileImages = new Image[256];

					for (int idx = 0; idx < levelIds.length; idx++)
					{
						Thread.yield();
						loadImage(levelIds[idx]);
						Image image = null;

						for (int cell = 0; cell < self4.mapCells.length; cell++)
						{
							byte cellValue;
							
							if ((cellValue = self4.mapCells[cell]) != -1)
							{
								int tileIndex = cellValue & 0xff;
								
								if (null == self4.tileImages[tileIndex])
								{
									if (image == null)
									{
										image = Image.createImage(self4.tileWidth, self4.tileHeight);
									}

									if (self4.runSpriteScript(image.getGraphics(), tileIndex, -glyphWidthsB[tileIndex << 2], -glyphWidthsB[(tileIndex << 2) + 1], 0))
									{
										self4.tileImages[tileIndex] = image;
										image = null;
									}
								}
							}
						}

						releaseImage(levelIds[idx]);
					}

					Thread.yield();
					self4.columns = levelReader.readShort();
					self4.gridHeight = levelReader.readShort();
					levelReader.readInt();
					levelReader.readInt();
					byte readByte;
					
					if ((readByte = levelReader.readByte()) > 0)
					{
						levelReader.readByte();
						
						if (self4.columns > 0 && self4.gridHeight > 0)
						{
							self4.objectMap = new byte[self4.columns * self4.gridHeight];
							levelReader.readFully(self4.objectMap);
						}
					}

					levelStream.close();
					Thread.yield();
					DataInputStream routeStream = openResource("/Levels.bin", self.levelChosen + 6);
					DataInputStream routeReader = routeStream;
					GameCanvas self5 = self;
					self.iconGroups = new int[routeReader.readUnsignedByte()][9];
					self5.drawOrder = new int[self5.iconGroups.length];
					self5.playerPos = self5.iconGroups[0];

					for (int index = 0; index < self5.iconGroups.length; index++)
					{
						int[] objectData;
						(objectData = self5.iconGroups[index])[4] = routeReader.readUnsignedByte();
						objectData[0] = routeReader.readShort();
						objectData[1] = routeReader.readShort();
						objectData[7] = routeReader.readByte();
						self5.drawOrder[index] = index;
					}

					new StringBuffer().append("Objects loaded: ").append(self5.iconGroups.length).toString();
					self5.levelLayers = new int[routeReader.readShort()][][];

					for (int index = 0; index < self5.levelLayers.length; index++)
					{
						self5.levelLayers[index] = self5.readPathLinks(routeReader);
					}

					new StringBuffer().append("Routes loaded: ").append(self5.levelLayers.length).toString();

					for (int index = 0; index < self5.iconGroups.length; index++)
					{
						int[] objectData = self5.iconGroups[index];
						GameCanvas self6 = self5;
						
						switch (objectData[4])
						{
							case 0:
								GameCanvas self7 = self6;
								self6.animDirection = -1;
								self7.startCount = self7.soundOn ? 3 : 2;
								
								break;
						}
					}

					GameCanvas self6 = self5;
					self5.bossMaxHealth = Integer.MAX_VALUE;
					self6.bestDist = Integer.MAX_VALUE;
					routeStream.close();
				}
				catch (Exception ignored)
				{
				}

				Thread.yield();
				loadImage(12);
				Thread.yield();
				loadImage(self2.soundOn ? 5 : 8);
				Thread.yield();
				loadImage(14);
				Thread.yield();
				loadImage(15);
				Thread.yield();
				self2.updateState(100);
				self2.updateScreenState();
				Thread.yield();
				self2.saveGame();

				break;
			}
			case 4:
			{
				GameCanvas self = this;
				paused = false;
				loadImage(4);
				int[] items = hudIcons;

				if (self.isNotFinished())
				{
					items = removeValue(items, 30);
				}

				if (0 == activeLevel)
				{
					items = removeValue(items, 32);
				}

				self.setMenuItems(items);

				for (int slot = 0; slot < self.actionList.length; slot++)
				{
					if (self.checkpoints == self.actionList[slot])
					{
						self.actionCursor = slot;
						self.actionStart = self.bossPhase;
					}
				}

				break;
			}
			case 3:
			{
				GameCanvas self = this;
				loadImage(4);

				break;
			}
		}
	}

	private void exitState(int state)
	{
		switch (state)
		{
			case 8:
			{
				GameCanvas self = this;
				GameCanvas self1 = this;
				inputBuffer = null;
				self1.isActive = true;

				break;
			}
			case 13:
			{
				GameCanvas self = this;
				choices = null;

				break;
			}
			case 9:
			{
				GameCanvas self = this;
				clearText();

				break;
			}
			case 6:
			{
				GameCanvas self = this;
				setMenuItems((int[]) null);

				break;
			}
			case 5:
			{
				clearText();

				break;
			}
			case 7:
			{
				GameCanvas self = this;
				setMenuItems((int[]) null);
				releaseImage(5);
				releaseImage(8);

				break;
			}
			case 10:
			{
				GameCanvas self = this;
				duration = 100;
				GameCanvas self1 = self;
				self.levelLayers = null;
				self1.playerPos = null;
				self1.iconGroups = null;
				self1.drawOrder = null;
				GameCanvas self2 = self;
				self.tileImages = null;
				self2.mapCells = null;
				self2.objectMap = null;
				GameCanvas self3 = self;
				self.clearMessages();
				releaseImage(15);
				releaseImage(14);
				releaseImage(self.soundOn ? 5 : 8);
				releaseImage(12);

				break;
			}
			case 12:
			{
				GameCanvas self = this;
				stopAllPlayers();
				self.enemyXs = null;
				self.enemyYs = null;

				break;
			}
			case 4:
			{
				GameCanvas self = this;
				setMenuItems((int[]) null);
				releaseImage(4);

				break;
			}
			case 3:
			{
				releaseImage(4);

				break;
			}
		}
	}

	private void setState(int newState, boolean redraw)
	{
		int previous = currentState;
		currentState = 0;

		if (redraw)
		{
			refreshScreen();
		}

		exitState(previous);
		enterState(newState);
		currentState = newState;
	}

	private void restartState()
	{
		int zero = 0;
		GameCanvas self = this;
		int saved = currentState;
		self.currentState = 0;
		self.refreshScreen();
		self.currentState = saved;
	}

	GameCanvas(MIDlet app)
	{
		setFullScreenMode(true);
		instance = this;
		midlet = app;
		display = Display.getDisplay(app);
		display.setCurrent(this);
	}

	final void initGame()
	{
		try
		{
			GameCanvas self = this;
			DataInputStream settings = loadRecord("simscastaway_s");

			if (null != settings)
			{
				try
				{
					self.currentState2 = settings.readByte();
					self.vibraEnabled = settings.readBoolean();
					settings.close();
				}
				catch (Exception ignored)
				{
				}

				new StringBuffer().append("LoadSettings: m_stringsLangIndex = ").append(self.currentState2).toString();
				new StringBuffer().append("LoadSettings: m_IsVibraEnabled   = ").append(self.vibraEnabled).toString();
			}

			DataInputStream binStream = new DataInputStream(getClass().getResourceAsStream("/bin.all"));

			loadFonts(binStream);

			loadStrings(binStream);

			int startState = 1;
			GameCanvas self1 = this;
			setState(startState, false);
			refreshScreen();

			loadSpriteData(binStream);

			DataInputStream reader = binStream;
			GameCanvas self2 = this;
			DataInputStream readerA = reader;
			short[][][] clips = new short[reader.readShort()][][];
			
			for (int clipIndex = 0; clipIndex < clips.length; clipIndex++)
			{
				int clip = clipIndex;
				DataInputStream readerB = readerA;
				short[][] frames = new short[readerA.readShort()][];
				
				for (int frameIndex = 0; frameIndex < frames.length; frameIndex++)
				{
					int frame = frameIndex;
					DataInputStream readerC = readerB;
					short[] cells = new short[readerB.readShort()];

					for (int cellIndex = 0; cellIndex < cells.length; cellIndex++)
					{
						cells[cellIndex] = readerC.readShort();
					}

					frames[frame] = cells;
				}

				clips[clip] = frames;
			}

			animFrames = clips;
			new StringBuffer().append(self2.animFrames.length).append(" clips loaded").toString();

			loadSounds(binStream);

			loadActions(binStream);

			readEffects(binStream);

			readQuestRecords(binStream);

			loadStats(binStream);

			readTable(binStream);

			readMinigameInfo(binStream);

			binStream.close();
			resetState();
			loadGame();
			
			elapsedTicks2 = System.currentTimeMillis();
			String appProperty = midlet.getAppProperty("MoreGames-Impl");
			String appProperty1 = midlet.getAppProperty("MoreGames-WAP_URI");

			if (appProperty != null)
			{
				String mode;
				
				if (!(mode = appProperty.toLowerCase().trim()).equals("static") && !mode.equals("wap") && !mode.equals("wapstatic"))
				{
					activeLevel = 0;
					moreGamesUrl = null;
				}
				else if (mode.equals("wap"))
				{
					if (appProperty1 != null && !appProperty1.trim().equals(""))
					{
						activeLevel = 2;
						moreGamesUrl = appProperty1.trim();
					}
					else
					{
						activeLevel = 0;
						moreGamesUrl = null;
					}
				}
				else if (mode.equals("wapstatic"))
				{
					if (appProperty1 != null && !appProperty1.trim().equals(""))
					{
						activeLevel = 2;
						moreGamesUrl = appProperty1.trim();
					}
					else
					{
						activeLevel = 1;
						moreGamesUrl = null;
					}
				}
				else if (mode.equals("static"))
				{
					activeLevel = 1;
					moreGamesUrl = null;
				}
			}

			loadImage(10);
			titleText = null;
			dialogId = 47;
			fadeSpeed = 6;

			fadeTarget = 7;
			setState(9, false);
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	final void setPaused2(boolean paused)
	{
		if (destroyed)
		{
			return;
		}

		pausedRequest = paused;

		if (pausedRequest)
		{
			int one = 1;
			GameCanvas self = this;
			
			switch (currentState)
			{
				case 10:
				case 11:
					self.setPaused(true);
					
					break;
			}
		}
	}

	final void runGame()
	{
		run();
	}

	final void stopGame()
	{
		gameOver2 = false;
		destroyed = true;
		GameCanvas self = this;
		saveGame();
	}

	public final void run()
	{
		while (!destroyed)
		{
			if (pausedRequest != wasPaused)
			{
				if (pausedRequest)
				{
					GameCanvas self = this;
					stopPlayers(false);
					self.clearKeyStates();
				}
				else
				{
					GameCanvas self = this;
					stopPlayers(true);
					elapsedTicks2 = System.currentTimeMillis();
				}

				wasPaused = pausedRequest;
			}

			if (pausedRequest)
			{
				try
				{
					Thread.sleep(200L);
				}
				catch (Exception ignored)
				{
				}

				elapsedTicks2 = System.currentTimeMillis();
			}
			else
			{
				int delta;
				int zero = 0;

				do
				{
					Thread.yield();
				}
				while ((delta = (int)(System.currentTimeMillis() - elapsedTicks2)) < (duration));

				elapsedTicks2 += delta;
				GameCanvas self = this;

				switch (currentState)
				{
					case 4:
					{
						GameCanvas self1 = self;

						if (!self.isPlaying(0))
						{
							self1.playSound(0);
						}

						break;
					}
					case 3:
					{
						int step = delta;
						GameCanvas self1 = self;
						self.lastKey += step;

						break;
					}
					case 8:
					{
						GameCanvas self1 = self;
						GameCanvas self2 = self;

						if ((int)((elapsedTicks2) - self2.lastActionTime) >= 1000)
						{
							self2.appendPendingChar();
						}

						break;
					}
					case 10:
						self.updateState(delta);

						break;
					case 13:
						self.updateStage(delta);

						break;
				}

				dispatchKeyQueue();
				refreshScreen();
			}
		}

		GameCanvas self = this;
		saveGame();
		midlet.notifyDestroyed();
	}
}
