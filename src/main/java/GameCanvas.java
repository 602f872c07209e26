import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int[] actionCounters = new int[5];
    private static int[] actionValues = new int[5];
    private static Random rng = new Random();
    private static final int[] constants = {
        0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039,
        41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276,
        64826, 65220, 65457, 65536
    };
    private static final int ROW_LIMIT = constants.length - 1;
    private static int atanResult;
    private static int cursorY;
    private static int frameCounter;
    private static int dirY;
    private static int currentMode;
    private static String[] labelTexts;
    private static byte[] fontData;
    private static Image[] images;
    private static short[] frameDurations;
    private static short[] frameSequence;
    private static short[] glyphWidthsB;
    private String[] labels;
    private String[][] menuItems;
    private short[] itemData;
    private short[] gameIcons;
    private int currentState2;
    private boolean needsRedraw;
    private short[][] charAdvances = new short[1][];
    private short[][] altFrameTable = new short[1][];
    private int[] bubbleTimers = new int[1];
    private int[] bubbleStates = new int[1];
    private Image[] sprites = new Image[1];
    private Object[] cachedArgs = new Object[4];
    private short[][][] animFrames;
    private String[] hintText;
    private String[] buildingNames;
    private Player[] players;
    private int[] playerPriorities;
    private boolean[] activeFlags;
    private int tickCount;
    private int scrollOffset;
    private int cameraY;
    private int cursorX;
    private int cameraX;
    private int cameraY2;
    private char[] hudTemplateChars = {' ', '^', ' ', '9', '9', ':', '9', '9', ' ', 'W', 'm'};
    private int[][] eventData;
    private String statusText;
    private int[][] entryCounters;
    private boolean soundOn;
    private int distance;
    private int enemyCount;
    private int bestTime3;
    private int scoreTotal;
    private int ammo2;
    private int[][] actionDefs;
    private int[] actionLevels;
    private int[][] actionEffects;
    private int[][] levelGrid;
    private int[] unlockFlags;
    private boolean dialogOpen = false;
    private int phase;
    private byte[] ammoCounts;
    private int lastMode;
    private boolean[] activeFlags2;
    private int[][] entities;
    private static int columnCount = 0x19;
    private static int defaultValue = -1;
    private static int pixelSize = 0;
    private static int columnIndex = 1;
    private static int flagsIndex = 2;
    private static int progressIndex = 3;
    private static int activeField = 4;
    private static int stateLoad = 5;
    private static int menuItemFirst = 0;
    private static int defaultColumn = 1;
    private static int flagActive = 2;
    private int[][] cellState = new int[columnCount][stateLoad];
    private static int[][] pathCache = {{11, 600}, {12, 500}};
    private int[][] ammoTable;
    private int[] currentStageRow;
    private int difficulty;
    private int bestTime;
    private int pendingChoice;
    private int bonusTimer;
    private int ammo;
    private Vector messageQueue;
    private int hudMargin;
    private int camX;
    private int camY;
    private int fxStart;
    private int fxRemaining;
    private int anchorX;
    private int anchorY;
    private int layoutOffset;
    private int bottomTileIndex;
    private static int[][] buttonPositions = {{34, 69}, {64, 69}, {94, 69}};
    private static int[][] buttonOptions = {{0, 17, 1000, 2}, {0, 18, 1000, 0}, {0, 19, 1000, 1}};
    private int defaultPage;
    private int moveY;
    private int choiceIndex;
    private int fallSpeed;
    private int subState = 1;
    private int dashTimer;
    private int focusedButton;
    private int currentPage;
    private int failCount;
    private boolean[] buttonChecked = {false, false, false};
    private boolean canAdvance;
    private int animFrame;
    private int ammoReserve;
    private int randomPick;
    private int durationTicks;
    private int elapsedTicks;
    private int armor;
    private static int[] frameOrder = {0, 1, 24, 2, 3, 4, 26, 27, 25};
    private static int[][] animTable = {{3, 123, 120, 125}, {1, 128, 121, 126}, {0, 129, 122, 127}, {2, 118, 119, 124}, {4, 133, 134, 135}};
    private static int[][] actionTable;
    private static int[] currentLayout;
    private int pivotWidth;
    private int[] equippedItems;
    private int angleSteps;
    private int angleAccum;
    private int angleLimit;
    private int currentSlot;
    private int lastHitSlot;
    private int[] currentRow;
    private int checkpointIndex;
    private boolean dropping;
    private int[][] minigameInfo;
    private int[][] cellVisits;
    private int[] enemyHealth;
    private boolean isLoading = false;
    private boolean finished = false;
    private int currentState = -1;
    private int lastKey;
    private static int[] hudIcons = {0x1E, 0x1F, 0x12, 0x1A, 0x1B, 0x20, 0x10};
    private int[] actionList;
    private int actionCursor;
    private int actionStart;
    private int actionEnd;
    private int checkpoints;
    private int bossPhase;
    private String titleText;
    private int[] lockedFlags;
    private int rankPoints;
    private int highScore;
    private int bestTime2;
    private String subtitleText;
    private Vector choices;
    private int itemCount;
    private int itemSelected;
    private int elapsed;
    private int itemTop;
    private int laserCharge;
    private int laserTimer;
    private int ricochets;
    private int mineCount;
    private static int[] soundMenuIds = {21};
    private static int[] bonusIds = {0x126, 0x127};
    private StringBuffer inputBuffer;
    private int frameSkip;
    private long lastActionTime;
    private int maxInputLength;
    private char currentChar;
    private int dialogId;
    private int fadeSpeed;
    private int fadeTarget;
    private short mapOriginX;
    private short mapOriginY;
    private short tileWidth;
    private short tileHeight;
    private short mapCols;
    private short mapRows;
    private byte[] mapCells;
    private Image[] tileImages;
    private short columns;
    private short gridHeight;
    private byte[] objectMap;
    private int actionIndex;
    private int maxLives = 3;
    private int animDirection;
    private int bossMaxHealth;
    private int bestDist;
    private byte boxCell;
    private int[][] iconGroups;
    private int[] drawOrder;
    private int[][][] levelLayers;
    private int[] playerPos;
    private static int[] deltaBuffer = new int[3];
    private int activityId;
    private int actionCount;
    private int[] activeFrames;
    private int actionResult;
    private int activeAction;
    private String statusText2;
    private static int[] defaultActions = {0x75, 0x76, 0x77, 0x78, 0x79, 0x7A, 0x7B, 0x7C};
    private static int[] actionKeyCodes = {0xDD, 0xE1, 0xE2, 0xDC, 0xDE, 0xDF, 0xE0, 0xE4, 0xE6, 0xE7};
    private static int[] axisSteps = {5, -5, 0, 0};
    private int[] actionMenu;
    private int actionCode;
    private int actionSubcode;
    private int animStep;
    private int currentWave;
    private int bonusIndex;
    private int subMode;
    private static int rowsPerScreen;
    private Vector messageLines = new Vector();
    private Vector listItems;
    private boolean boxPending;
    private int messageTimer;
    private Vector collectedIds = new Vector();
    private int listIndex;
    private boolean gameOver;
    private static int[] enemyTypes = {0x11, 0x21, 0x118, 0x119, 0x11A, 0x11C, 0x12, 0x1A, 0x13};
    private int[] bossPath;
    private boolean paused;
    private int laserAmmo;
    private int focusIndex;
    private int bestDistance = Integer.MAX_VALUE;
    private int distanceTravelled;
    private int linePage;
    private int[] pausedItems;
    private int[] enemyIndices;
    private int[][] enemyDrops;
    private static int[] levelsA = {2, 9, 11};
    private static int[] dropIds = {6};
    private boolean followCamera;
    private boolean actionPending;
    private boolean isMuted;
    private int coinCount;
    private int drawY;
    private int centerX = 64;
    private int centerY = 74;
    private int centerX2;
    private boolean gameOver2;
    private int[] enemyXs;
    private int[] enemyYs;
    private static int[][][] spawnWaves = {
        {{0x48, 4000}, {0x49, 3000}, {0x4A, 4000}, {0x4B, 5000}, {0x4C, 5500}, {0x4D, 5500}},
        new int[0][]};
    private int levelChosen;
    private int nextTickTime;
    private int stageStep;
    private static int activeLevel = 0;
    private static String moreGamesUrl = null;
    private static MIDlet midlet;
    private static GameCanvas instance;
    private static Display display;
    private static long elapsedTicks2;
    private boolean isVibrating;
    private boolean isFirstRun;
    private boolean destroyed;
    private boolean soundEnabled = true;
    private boolean vibraEnabled = true;
    private boolean[] achievementFlags = new boolean[21];
    private int[] keyQueue = new int[8];
    private int bestScore = 0;
    private boolean isActive = true;
    private int duration = 100;

    private static int randomInt(int bound) {
        int result = 0;
        if (bound > 0) {
            int candidate;
            do {
                result = (candidate = rng.nextInt() & 0x7fffffff) % bound;
            } while (candidate - result + bound - 1 < 0);
        }
        return result;
    }

    // floorMod: 양의 나머지
    private static int floorMod(int value, int modulus) {
        int result;
        if ((result = value % modulus) < 0) {
            result += modulus;
        }
        return result;
    }

    private static int interpolate(int start, int end, int from, int to, int value) {
        int result = start;
        int span = end - start;
        int range = to - from;
        if (span != 0 && range != 0) {
            result += (int) ((long) span * (value - from) / range);
        }
        return result;
    }

    // Q16.16:1<<16
    private static int toFixed(int value) {
        long scaled;
        if ((scaled = (long) value << 16) <= Integer.MAX_VALUE
                && scaled >= Integer.MIN_VALUE) {
            return (int) scaled;
        }
        return 0;
    }

    private static int clampToInt(long value) {
        if (value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE) {
            return (int) value;
        }
        return 0;
    }

    // Q16.16の乗算
    private static int fixedMultiply(int x, int y) {
        return clampToInt(((long) x * (long) y + 32768L) >> 16);
    }

    // 近似のhypot：|x|+|y|-m/2-m/4+m/16 (m=min(|x|,|y|))
    private static int approxLength(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        int smaller = x;
        if (y < x) {
            smaller = y;
        }
        return x + y - (smaller >> 1) - (smaller >> 2) + (smaller >> 4);
    }

    // 正弦近似（分段線形）
    private static int sinLookup(int angle) {
        int phase = floorMod(angle, 411776);
        int sign = 1;
        if (phase > 205888) {
            phase -= 205888;
            sign = -1;
        }
        if (phase > 102944) {
            phase = 205888 - phase;
        }
        int low = 0;
        int spare = 0;
        for (int i = 0; i < ROW_LIMIT; i++) {
            int high = 102944 * (i + 1) / ROW_LIMIT;
            if (phase >= low && phase <= high) {
                return interpolate(constants[i], constants[i + 1], low, high, phase) * sign;
            }
            low = high;
        }
        return 0;
    }

    private static void atan2Fixed(int y, int x) {
        int xCopy = x;
        int yCopy = y;
        int angle;
        if (y != 0 || xCopy != 0) {
            int sign = -1;
            int limit = 102944;
            if (yCopy < 0) {
                sign = 1;
                yCopy = -yCopy;
            }
            if (xCopy < 0) {
                sign = -sign;
                limit = -limit;
                xCopy = -xCopy;
            }
            int prev = fixedMultiply(xCopy, constants[0]) - fixedMultiply(yCopy, constants[ROW_LIMIT]);
            int spare = 0;
            for (int k = 0; k < ROW_LIMIT; k++) {
                int cur = fixedMultiply(xCopy, constants[k + 1]) - fixedMultiply(yCopy, constants[ROW_LIMIT - 1 - k]);
                if (prev <= 0 && cur >= 0) {
                    angle = interpolate(limit + sign * 102944 * k / ROW_LIMIT,
                            limit + sign * 102944 * (k + 1) / ROW_LIMIT, prev, cur, 0);
                    atanResult = angle;
                    cursorY = approxLength(y, x);
                    return;
                }
                prev = cur;
            }
        }
        angle = Integer.MIN_VALUE;
        atanResult = angle;
        cursorY = approxLength(y, x);
    }

    // 角度から方向ベクトルへ
    private static void computeDirection(int angle, int scale) {
        int copy = angle;
        frameCounter = fixedMultiply(scale, sinLookup(angle + 102944));
        dirY = fixedMultiply(scale, sinLookup(copy));
    }

    private static int redChannel(int color) {
        return color >> 16 & 255;
    }

    private static int greenChannel(int color) {
        return color >> 8 & 255;
    }

    // 色補間（黒からcolor2への中間色）
    private static int blendColor(int color1, int color2, int t, int maxVal, int tVal) {
        int red = interpolate(redChannel(0), redChannel(color2), 0, 255, 128);
        int green = interpolate(greenChannel(0), greenChannel(color2), 0, 255, 128);
        int blue = interpolate(0 & 255, color2 & 255, 0, 255, 128);
        return (red & 255) << 16 | (green & 255) << 8 | blue & 255;
    }

    // リソースファイル内の指定レコードの先頭へ移動したストリームを返す
    private static DataInputStream openResource(String path, int index) {
        DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
        if (null == stream) {
            return stream;
        }
        try {
            short recordCount = stream.readShort();
            if (index < 0 || index >= recordCount) {
                throw new ArrayIndexOutOfBoundsException(index);
            }
            int skip = index;
            while (skip-- > 0) {
                currentMode = stream.readInt();
                stream.skip(currentMode);
            }
            currentMode = stream.readInt();
        } catch (Exception e1) {
            stream = null;
        }
        return stream;
    }

    private static void loadSpriteData(DataInputStream stream) throws IOException {
        short readShort;
        frameDurations = new short[(readShort = stream.readShort()) + 1];
        glyphWidthsB = new short[readShort << 2];
        int index = 0;
        for (int frame = 1; frame <= readShort; frame++) {
            glyphWidthsB[index++] = stream.readShort();
            glyphWidthsB[index++] = stream.readShort();
            glyphWidthsB[index++] = stream.readShort();
            glyphWidthsB[index++] = stream.readShort();
            frameDurations[frame] = stream.readShort();
        }
        short count;
        frameSequence = new short[count = frameDurations[frameDurations.length - 1]];
        for (int k = 0; k < count; k++) {
            frameSequence[k] = stream.readShort();
        }

        fontData = new byte[16];
        images = new Image[16];
        DataInputStream reader = stream;
        String[] names = new String[stream.readShort()];
        for (int k = 0; k < names.length; k++) {
            names[k] = reader.readUTF();
        }
        labelTexts = names;
    }
    private static void loadImage(int index) {
        if (fontData[index]++ == 0) {
            try {
                new StringBuffer().append("Loading image: ").append(labelTexts[index]).toString();
                images[index] = Image.createImage(labelTexts[index]);
            } catch (Exception e1) {
            }
        }
    }

    private static void releaseImage(int index) {
        if (fontData[index] == 0) {
            return;
        }
        if (--fontData[index] == 0) {
            new StringBuffer().append("Unloading image: ").append(labelTexts[index]).toString();
            images[index] = null;
        }
    }

    private static short getSpriteWidth(int index) {
        return glyphWidthsB[(index << 2) + 2];
    }

    private static short getSpriteHeight(int index) {
        return glyphWidthsB[(index << 2) + 3];
    }

    private boolean drawSprite(Graphics graphics, int sprite, int x, int y) {
        return runSpriteScript(graphics, sprite, x, y, 0);
    }

    // スプライトの描画命令列を解釈して描く（クリップ外なら何もしない）
    private boolean runSpriteScript(Graphics graphics, int sprite, int x, int y, int flags) {
        int[] rect = actionCounters;
        int initialFlags = flags;
        int[] out = rect;
        int baseY = y;
        int baseX = x;
        int spriteIndex = sprite;
        int pos = sprite << 2;
        int offX = glyphWidthsB[pos++];
        int offY = glyphWidthsB[pos++];
        short w = glyphWidthsB[pos++];
        short h = glyphWidthsB[pos];
        if (0 != (initialFlags & 1)) {
            offX = -(offX + w - 1);
        }
        if (0 != (initialFlags & 2)) {
            offY = -(offY + h - 1);
        }
        int left = offX + baseX;
        int top = offY + baseY;
        out[0] = left;
        out[1] = top;
        out[2] = left + w;
        out[3] = top + h;
        actionValues[0] = graphics.getClipX();
        actionValues[1] = graphics.getClipY();
        actionValues[2] = actionValues[0] + graphics.getClipWidth();
        actionValues[3] = actionValues[1] + graphics.getClipHeight();
        if (Math.max(rect[0], actionValues[0]) < Math.min(rect[2], actionValues[2])
                && Math.max(rect[1], actionValues[1]) < Math.min(rect[3], actionValues[3])) {
            int offsetX = 0;
            int offsetY = 0;
            short pc = frameDurations[spriteIndex];
            short end = frameDurations[spriteIndex + 1];
            while (pc != end) {
                short[] seq = frameSequence;
                short op = pc;
                pc++;
                short code;
                switch ((code = seq[op]) & 255) {
                    case 0: {
                        Image image = images[code >> 8];
                        if (null == image) {
                            return false;
                        }
                        short[] seqA = frameSequence;
                        short argIdx = (short) (pc + 1);
                        short srcX = seqA[pc];
                        short[] seqB = frameSequence;
                        pc = (short) (argIdx + 1);
                        graphics.drawRegion(image, srcX, seqB[argIdx],
                                rect[2] - rect[0], rect[3] - rect[1],
                                (0 != (flags & 1) ? 2 : 0) ^ (0 != (flags & 2) ? 1 : 0),
                                rect[0], rect[1], 20);
                        continue;
                    }
                    case 1: {
                        flags ^= 1;
                        continue;
                    }
                    case 2: {
                        flags ^= 2;
                        continue;
                    }
                    case 3: {
                        short argG;
                        int valX_val;
                        if (0 != (flags & 1)) {
                            short[] seqM = frameSequence;
                            argG = (short) (pc + 1);
                            valX_val = -seqM[pc];
                        } else {
                            short[] seqM = frameSequence;
                            argG = (short) (pc + 1);
                            valX_val = seqM[pc];
                        }
                        offsetX = valX_val;
                        int valY;
                        if (0 != (flags & 2)) {
                            short[] seqN = frameSequence;
                            pc = (short) (argG + 1);
                            valY = -seqN[argG];
                        } else {
                            short[] seqN = frameSequence;
                            pc = (short) (argG + 1);
                            valY = seqN[argG];
                        }
                        offsetY = valY;
                        continue;
                    }
                    case 4: {
                        if (0 == (flags & 4)) {
                            short[] seqL = frameSequence;
                            short argF = pc;
                            pc++;
                            if (!runSpriteScript(graphics, seqL[argF], x + offsetX, y + offsetY, flags)) {
                                return false;
                            }
                        } else {
                            pc++;
                        }
                        continue;
                    }
                    case 5: {
                        short[] seqC = frameSequence;
                        short argA = (short) (pc + 1);
                        long expected = seqC[pc];
                        long ticks = elapsedTicks2;
                        short[] seqD = frameSequence;
                        short argB = (short) (argA + 1);
                        long scaled = ticks / seqD[argA];
                        short[] seqE = frameSequence;
                        pc = (short) (argB + 1);
                        if (expected == scaled % seqE[argB]) {
                            flags &= ~4;
                        } else {
                            flags |= 4;
                        }
                        continue;
                    }
                    case 6: {
                        short[] seqF = frameSequence;
                        short argC = (short) (pc + 1);
                        int color = seqF[pc] << 16;
                        short[] seqG = frameSequence;
                        pc = (short) (argC + 1);
                        graphics.setColor(color | seqG[argC] & 65535);
                        continue;
                    }
                    case 10: {
                        int startX = x + offsetX;
                        int startY = y + offsetY;
                        int endBaseX = x + offsetX;
                        int endX;
                        short argD;
                        if (0 == (flags & 1)) {
                            short[] seqH = frameSequence;
                            argD = (short) (pc + 1);
                            endX = seqH[pc];
                        } else {
                            short[] seqH = frameSequence;
                            argD = (short) (pc + 1);
                            endX = -seqH[pc];
                        }
                        endX = endBaseX + endX;
                        int endBaseY = y + offsetY;
                        int endY;
                        if (0 == (flags & 2)) {
                            short[] seqI = frameSequence;
                            pc = (short) (argD + 1);
                            endY = seqI[argD];
                        } else {
                            short[] seqI = frameSequence;
                            pc = (short) (argD + 1);
                            endY = -seqI[argD];
                        }
                        graphics.drawLine(startX, startY, endX, endBaseY + endY);
                        continue;
                    }
                    case 11:
                    case 12:
                    case 13:
                    case 14: {
                        short[] seqJ = frameSequence;
                        short argE = (short) (pc + 1);
                        short w1 = seqJ[pc];
                        short[] seqK = frameSequence;
                        pc = (short) (argE + 1);
                        short h1 = seqK[argE];
                        int dstX = x + offsetX + (0 == (flags & 1) ? 0 : -w1);
                        int dstY = y + offsetY + (0 == (flags & 2) ? 0 : -h1);
                        switch (code & 255) {
                            case 11: {
                                graphics.fillRect(dstX, dstY, w1, h1);
                                continue;
                            }
                            case 12: {
                                graphics.drawRect(dstX, dstY, w1, h1);
                                continue;
                            }
                            case 13: {
                                graphics.fillArc(dstX, dstY, w1, h1, 0, 360);
                                continue;
                            }
                            case 14: {
                                graphics.drawArc(dstX, dstY, w1, h1, 0, 360);
                                continue;
                            }
                        }
                        continue;
                    }
                }
            }
            return true;
        }
        return true;
    }

}
