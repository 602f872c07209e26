import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int[] spriteRect = new int[5];
    private static int[] clipBounds = new int[5];
    private static Random rng = new Random();
    private static final int[] constants = {
        0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409, 39039,
        41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571, 64276,
        64826, 65220, 65457, 65536
    };
    private static final int ROW_LIMIT = constants.length - 1;
    private static int atanResult;
    private static int vectorLength;
    private static int dirX;
    private static int dirY;
    private static int recordLength;
    private static String[] imageNames;
    private static byte[] imageRefCounts;
    private static Image[] images;
    private static short[] spriteScriptStarts;
    private static short[] spriteScripts;
    private static short[] spriteBounds;
    private String[] labels;
    private String[][] m_stringsList;
    private short[] m_splashSprites;
    private short[] m_titleSprites;
    private int selectedLanguage;
    private boolean m_languageSelected;
    private short[][] m_fontWidths = new short[1][];
    private short[][] m_fontOffsets = new short[1][];
    private int[] m_fontHeights = new int[1];
    private int[] m_fontCharSpace = new int[1];
    private Image[] m_fontGfxList = new Image[1];
    private Object[] formatArgs = new Object[4];
    private short[][][] animFrames;
    private String[] musicList;
    private String[] musicNames;
    private Player[] musicPlayers;
    private int[] musicPriorities;
    private boolean[] musicDynamic;
    private int tickCount;
    private int clockDay;
    private int clockHour;
    private int clockMinute;
    private int clockTextWidth;
    private int clockTextHeight;
    private char[] clockText = {' ', '^', ' ', '9', '9', ':', '9', '9', ' ', 'W', 'm'};
    private int[][] eventData;
    private String playerName;
    private int[][] entryCounters;
    private boolean femaleCharacter;
    private int lastHungerTick;
    private int lastRestTick;
    private int lastFedTick;
    private int scoreTotal;
    private int motiveAverage;
    private int[][] actionDefs;
    private int[] actionLevels;
    private int[][] actionEffects;
    private int[][] taskEffects;
    private int[] taskStates;
    private boolean dancePending = false;
    private int currentArea;
    private byte[] areasOpen;
    private int lastArea;
    private boolean[] visitedAreas;
    private int[][] castawayRecords;
    private static int animSlotCount = 0x19;
    private static int noAnim = -1;
    private static int pixelSize = 0;
    private static int animDurationIndex = 1;
    private static int animFlagsIndex = 2;
    private static int animTimeIndex = 3;
    private static int animPlayingIndex = 4;
    private static int animSlotFields = 5;
    private static int menuItemFirst = 0;
    private static int animOnceFlag = 1;
    private static int animStoppedFlag = 2;
    private int[][] animSlots = new int[animSlotCount][animSlotFields];
    private static int[][] fishingAnims = {{11, 600}, {12, 500}};
    private int[][] fishingLevels;
    private int[] fishingLevel;
    private int shootTime;
    private int shotCooldown;
    private int aimedObject;
    private int hitCount;
    private int spawnedCount;
    private Vector flyingObjects;
    private int rewardItem;
    private int crosshairX;
    private int crosshairY;
    private int crosshairAngle;
    private int crosshairMoveTime;
    private int flyingAnimSlot;
    private int hitAnimSlot;
    private int missAnimSlot;
    private int shotAnimSlot;
    private static int[][] shellPositions = {{34, 69}, {64, 69}, {94, 69}};
    private static int[][] swapAnims = {{0, 17, 1000, 2}, {0, 18, 1000, 0}, {0, 19, 1000, 1}};
    private int roundStartAnimSlot;
    private int revealAnimSlot;
    private int playingAnimSlot;
    private int lastSwap;
    private int subState = 1;
    private int swapCount;
    private int focusedShell;
    private int pearlsFound;
    private int pearlsMissed;
    private boolean[] pearlUnderShell = {false, false, false};
    private boolean bonusRoundAllowed;
    private int wheelStep;
    private int wheelSpinTime;
    private int wheelTargetStep;
    private int wheelStepDuration;
    private int wheelStepTime;
    private int prizeTimer;
    private static int[] wheelItems = {0, 1, 24, 2, 3, 4, 26, 27, 25};
    private static int[][] danceArrows = {{3, 123, 120, 125}, {1, 128, 121, 126}, {0, 129, 122, 127}, {2, 118, 119, 124}, {4, 133, 134, 135}};
    private static int[][] danceLevels;
    private static int[] danceLevel;
    private int hitWindowWidth;
    private int[] danceSteps;
    private int danceScroll;
    private int danceTime;
    private int danceLength;
    private int stepInWindow;
    private int lastStepInWindow;
    private int[] dancePartner;
    private int danceScore;
    private boolean danceOver;
    private int[][] minigameInfo;
    private int[][] minigameRequirements;
    private int[] minigamePlays;
    private boolean isLoading = false;
    private boolean finished = false;
    private int currentState = -1;
    private int splashTime;
    private static int[] mainMenuItems = {0x1E, 0x1F, 0x12, 0x1A, 0x1B, 0x20, 0x10};
    private int[] actionList;
    private int actionCursor;
    private int actionStart;
    private int actionEnd;
    private int chosenMenuItem;
    private int chosenMenuStart;
    private String titleText;
    private int[] savedActionList;
    private int savedActionCursor;
    private int savedActionStart;
    private int savedActionEnd;
    private String subtitleText;
    private Vector choices;
    private int itemCount;
    private int itemSelected;
    private int itemScroll;
    private int itemScrollEnd;
    private int savedEntrySelected;
    private int savedEntryTop;
    private int savedEntryBottom;
    private int savedEntryCount;
    private static int[] optionsMenuItems = {21};
    private static int[] characterMenu = {0x126, 0x127};
    private StringBuffer inputBuffer;
    private int lastTapKey;
    private long lastTapTime;
    private int maxInputLength;
    private char pendingChar;
    private int dialogId;
    private int leftSoftkeyLabel;
    private int rightSoftkeyLabel;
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
    private int currentTile;
    private int walkSpeed = 3;
    private int animation;
    private int blockX;
    private int blockY;
    private byte blockType;
    private int[][] actors;
    private int[] drawOrder;
    private int[][][] levelRoutes;
    private int[] playerPos;
    private static int[] deltaVector = new int[3];
    private int activity;
    private int activityStep;
    private int[] target;
    private int activityTime;
    private int activeAction;
    private String daysMessage;
    private static int[] baseOptions = {0x75, 0x76, 0x77, 0x78, 0x79, 0x7A, 0x7B, 0x7C};
    private static int[] reactionAnimations = {0xDD, 0xE1, 0xE2, 0xDC, 0xDE, 0xDF, 0xE0, 0xE4, 0xE6, 0xE7};
    private static int[] outcomeRewards = {5, -5, 0, 0};
    private int[] options;
    private int animationId;
    private int outcome;
    private int animationFrame;
    private int gatherItem;
    private int exitArea;
    private int subMode;
    private static int visibleLines;
    private Vector messages = new Vector();
    private Vector messageLines;
    private boolean messageBoxed;
    private int messageTimer;
    private Vector shownHints = new Vector();
    private int messageScroll;
    private boolean pendingHint;
    private static int[] pauseMenuItems = {0x11, 0x21, 0x118, 0x119, 0x11A, 0x11C, 0x12, 0x1A, 0x13};
    private int[] currentPauseMenu;
    private boolean paused;
    private int savedTaskSelection;
    private int focusIndex;
    private int linesPerPage = Integer.MAX_VALUE;
    private int shownPanel;
    private int linePage;
    private int[] travelMenu;
    private int[] recipeIds;
    private int[][] recipeRequirements;
    private static int[] areaImages = {2, 9, 11};
    private static int[] area3Images = {6};
    private boolean followCamera;
    private boolean worldVisible;
    private boolean menuOpenedForPanel;
    private int viewX;
    private int viewY;
    private int centerX = 64;
    private int centerY = 74;
    private int halfStep;
    private boolean menuBlocked;
    private int[] summaryValues;
    private int[] summaryLabels;
    private static int[][][] cutscenes = {
        {{0x48, 4000}, {0x49, 3000}, {0x4A, 4000}, {0x4B, 5000}, {0x4C, 5500}, {0x4D, 5500}},
        new int[0][]};
    private int cutsceneIndex;
    private int nextTickTime;
    private int stageStep;
    private static int moreGamesMode = 0;
    private static String moreGamesUrl = null;
    private static MIDlet midlet;
    private static GameCanvas instance;
    private static Display display;
    private static long frameTime;
    private boolean isVibrating;
    private boolean isFirstRun;
    private boolean destroyed;
    private boolean m_IsSoundsEnabled = true;
    private boolean vibraEnabled = true;
    private boolean[] keysDown = new boolean[21];
    private int[] keyQueue = new int[8];
    private int keyQueueCount = 0;
    private boolean isActive = true;
    private int duration = 100;
    final static private int        FONT_COUNT                  = 1;
	private boolean pausedRequest;
	private boolean wasPaused;
    private int effectX;
    private int effectY;
    private long effectStart;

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
            for (int k = 0; k < ROW_LIMIT; k++) {
                int cur = fixedMultiply(xCopy, constants[k + 1]) - fixedMultiply(yCopy, constants[ROW_LIMIT - 1 - k]);
                if (prev <= 0 && cur >= 0) {
                    angle = interpolate(limit + sign * 102944 * k / ROW_LIMIT,
                            limit + sign * 102944 * (k + 1) / ROW_LIMIT, prev, cur, 0);
                    atanResult = angle;
                    vectorLength = approxLength(y, x);
                    return;
                }
                prev = cur;
            }
        }
        angle = Integer.MIN_VALUE;
        atanResult = angle;
        vectorLength = approxLength(y, x);
    }

    // 角度から方向ベクトルへ
    private static void computeDirection(int angle, int scale) {
        int copy = angle;
        dirX = fixedMultiply(scale, sinLookup(angle + 102944));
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
                recordLength = stream.readInt();
                stream.skip(recordLength);
            }
            recordLength = stream.readInt();
        } catch (Exception e1) {
            stream = null;
        }
        return stream;
    }

    private static void loadSpriteData(DataInputStream stream) throws IOException {
        short readShort;
        spriteScriptStarts = new short[(readShort = stream.readShort()) + 1];
        spriteBounds = new short[readShort << 2];
        int index = 0;
        for (int frame = 1; frame <= readShort; frame++) {
            spriteBounds[index++] = stream.readShort();
            spriteBounds[index++] = stream.readShort();
            spriteBounds[index++] = stream.readShort();
            spriteBounds[index++] = stream.readShort();
            spriteScriptStarts[frame] = stream.readShort();
        }
        short count;
        spriteScripts = new short[count = spriteScriptStarts[spriteScriptStarts.length - 1]];
        for (int k = 0; k < count; k++) {
            spriteScripts[k] = stream.readShort();
        }

        imageRefCounts = new byte[16];
        images = new Image[16];
        DataInputStream reader = stream;
        String[] names = new String[stream.readShort()];
        for (int k = 0; k < names.length; k++) {
            names[k] = reader.readUTF();
        }
        imageNames = names;
    }
    private static void loadImage(int index) {
        if (imageRefCounts[index]++ == 0) {
            try {
                new StringBuffer().append("Loading image: ").append(imageNames[index]).toString();
                images[index] = Image.createImage(imageNames[index]);
            } catch (Exception e1) {
            }
        }
    }

    private static void releaseImage(int index) {
        if (imageRefCounts[index] == 0) {
            return;
        }
        if (--imageRefCounts[index] == 0) {
            new StringBuffer().append("Unloading image: ").append(imageNames[index]).toString();
            images[index] = null;
        }
    }

    private static short getSpriteWidth(int index) {
        return spriteBounds[(index << 2) + 2];
    }

    private static short getSpriteHeight(int index) {
        return spriteBounds[(index << 2) + 3];
    }

    private boolean drawSprite(Graphics graphics, int sprite, int x, int y) {
        return runSpriteScript(graphics, sprite, x, y, 0);
    }

    // スプライトの描画命令列を解釈して描く（クリップ外なら何もしない）
    private boolean runSpriteScript(Graphics graphics, int sprite, int x, int y, int flags) {
        int[] rect = spriteRect;
        int initialFlags = flags;
        int[] out = rect;
        int baseY = y;
        int baseX = x;
        int spriteIndex = sprite;
        int pos = sprite << 2;
        int offX = spriteBounds[pos++];
        int offY = spriteBounds[pos++];
        short w = spriteBounds[pos++];
        short h = spriteBounds[pos];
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
        clipBounds[0] = graphics.getClipX();
        clipBounds[1] = graphics.getClipY();
        clipBounds[2] = clipBounds[0] + graphics.getClipWidth();
        clipBounds[3] = clipBounds[1] + graphics.getClipHeight();
        if (Math.max(rect[0], clipBounds[0]) < Math.min(rect[2], clipBounds[2])
                && Math.max(rect[1], clipBounds[1]) < Math.min(rect[3], clipBounds[3])) {
            int offsetX = 0;
            int offsetY = 0;
            short pc = spriteScriptStarts[spriteIndex];
            short end = spriteScriptStarts[spriteIndex + 1];
            while (pc != end) {
                short[] seq = spriteScripts;
                short op = pc;
                pc++;
                short code;
                switch ((code = seq[op]) & 255) {
                    case 0: {
                        Image image = images[code >> 8];
                        if (null == image) {
                            return false;
                        }
                        short[] seqA = spriteScripts;
                        short argIdx = (short) (pc + 1);
                        short srcX = seqA[pc];
                        short[] seqB = spriteScripts;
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
                            short[] seqM = spriteScripts;
                            argG = (short) (pc + 1);
                            valX_val = -seqM[pc];
                        } else {
                            short[] seqM = spriteScripts;
                            argG = (short) (pc + 1);
                            valX_val = seqM[pc];
                        }
                        offsetX = valX_val;
                        int valY;
                        if (0 != (flags & 2)) {
                            short[] seqN = spriteScripts;
                            pc = (short) (argG + 1);
                            valY = -seqN[argG];
                        } else {
                            short[] seqN = spriteScripts;
                            pc = (short) (argG + 1);
                            valY = seqN[argG];
                        }
                        offsetY = valY;
                        continue;
                    }
                    case 4: {
                        if (0 == (flags & 4)) {
                            short[] seqL = spriteScripts;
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
                        short[] seqC = spriteScripts;
                        short argA = (short) (pc + 1);
                        long expected = seqC[pc];
                        long ticks = frameTime;
                        short[] seqD = spriteScripts;
                        short argB = (short) (argA + 1);
                        long scaled = ticks / seqD[argA];
                        short[] seqE = spriteScripts;
                        pc = (short) (argB + 1);
                        if (expected == scaled % seqE[argB]) {
                            flags &= ~4;
                        } else {
                            flags |= 4;
                        }
                        continue;
                    }
                    case 6: {
                        short[] seqF = spriteScripts;
                        short argC = (short) (pc + 1);
                        int color = seqF[pc] << 16;
                        short[] seqG = spriteScripts;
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
                            short[] seqH = spriteScripts;
                            argD = (short) (pc + 1);
                            endX = seqH[pc];
                        } else {
                            short[] seqH = spriteScripts;
                            argD = (short) (pc + 1);
                            endX = -seqH[pc];
                        }
                        endX = endBaseX + endX;
                        int endBaseY = y + offsetY;
                        int endY;
                        if (0 == (flags & 2)) {
                            short[] seqI = spriteScripts;
                            pc = (short) (argD + 1);
                            endY = seqI[argD];
                        } else {
                            short[] seqI = spriteScripts;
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
                        short[] seqJ = spriteScripts;
                        short argE = (short) (pc + 1);
                        short w1 = seqJ[pc];
                        short[] seqK = spriteScripts;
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

    // directions: 0 up, 1 right, 2 down, 3 left, 4 fire
    private int     keyToMeta( int keyCode )
    {
        if ( isActive )
        {
        switch ( keyCode )
        {
            case '2'                    : return( 0 );
            case '4'                    : return( 3 );
            case '5'                    : return( 4 );
            case '6'                    : return( 1 );
            case '8'                    : return( 2 );
        }
        }
        
        switch ( keyCode )
        {
            case -22                    : return( 8 );
            case -7                     : return( 8 );
            case -21                    : return( 7 );
            case -6                     : return( 7 );
            case -11                    : return( 10 );
            case -10                    : return( -1 );
            case -8                     : return( 9 );

            case '#'                    : return( 6 );
            case '*'                    : return( 5 );

            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return( keyCode - '0' + 11 );
        }
        
        try
        {
            switch ( getGameAction( keyCode ) )
            {
                case Canvas.UP          : return( 0 );
                case Canvas.LEFT        : return( 3 );
                case Canvas.RIGHT       : return( 1 );
                case Canvas.DOWN        : return( 2 );
                case Canvas.FIRE        : return( 4 );
            }
        }
        
        catch ( IllegalArgumentException e ){}

        new StringBuffer().append( "Unknown key: " ).append( keyCode ).toString();

        return ( -1 );
    }
    


    
    private void    loadStrings( DataInputStream dataInput )
    {
        try
        {
            String kForceLocale = midlet.getAppProperty( "Force-Locale" );
            if ( null == kForceLocale )
                kForceLocale = "menu";
            
            String systemLocale = System.getProperty( "microedition.locale" );
            try                                                 // property may be missing or too short
            {
                systemLocale = systemLocale.toLowerCase().trim().substring( 0, 2 );
            }
            
            catch ( Exception e )
            {
                systemLocale = "";
            }

            String kStartLanguageID = "", languageIDFallback = systemLocale;
            
            if ( kForceLocale.startsWith( "auto-" ) )
            {
                kStartLanguageID = systemLocale;
                try
                {
                    languageIDFallback = kForceLocale.substring( 5, 7 );
                }
                
                catch ( Exception e )
                {
                    languageIDFallback = "";
                }
            }
            
            else if ( !kForceLocale.equals( "menu" ) )
            {
                try
                {
                    kStartLanguageID = kForceLocale.substring( 0, 2 );
                }
                
                catch ( Exception e )
                {
                    kStartLanguageID = "";
                }
            }

            int languageIndex, langIndexFallback = -1;
            
            m_stringsList = new String[ dataInput.readShort() ][];
            m_splashSprites = new short[ m_stringsList.length ];
            m_titleSprites = new short[ m_stringsList.length ];
            
            for ( int i = 0; i < m_stringsList.length; i ++ )
            {
                dataInput.readInt();

                m_stringsList[i] = new String[ dataInput.readShort() ];

                for ( int j = 0; j < m_stringsList[i].length; j ++ )
                {
                    byte[] bytesArray = new byte[ dataInput.readShort() ];
                    dataInput.readFully( bytesArray );
                    m_stringsList[i][j] = new String( bytesArray, 0, bytesArray.length, "ISO-8859-1" );
                }

                m_splashSprites[i] = dataInput.readShort();
                m_titleSprites[i] = dataInput.readShort();
            }

            if ( kStartLanguageID.length() > 0 )
            {
                langIndexFallback = -1;

                for ( languageIndex = 0; languageIndex < m_stringsList.length; languageIndex ++ )
                {
                    if ( m_stringsList[languageIndex][0].equals( kStartLanguageID ) )
                        break;
                    
                    else if ( m_stringsList[languageIndex][0].equals( languageIDFallback ) )
                        langIndexFallback = languageIndex;
                }
                
                if ( languageIndex >= m_stringsList.length )
                    languageIndex = langIndexFallback;

                if ( languageIndex >= 0 )
                {
                    m_languageSelected = true;
                    selectedLanguage = languageIndex;
                }
            }

            if ( !m_languageSelected )
            {
                setState( 2, false );

                // wait until a language has been picked
                while ( !m_languageSelected )
                {
                    dispatchKeyQueue();
                    repaintNow();
                    
                    try
                    {
                        Thread.sleep( 100L );
                    }
                    
                    catch ( Exception e ){}
                }
            }
            
            new StringBuffer().append( "SaveSettings: m_stringsLangIndex = " ).append( selectedLanguage ).toString();

            new StringBuffer().append( "SaveSettings: m_IsVibraEnabled   = " ).append( vibraEnabled ).toString();

            try
            {
                ByteArrayOutputStream buff = new ByteArrayOutputStream();
                DataOutputStream settings = new DataOutputStream( buff );
                settings.writeByte( (byte) selectedLanguage );
                settings.writeBoolean( vibraEnabled );
                saveRecord( "simscastaway_s", buff );
            }
            
            catch ( Exception e )
            {
            }

            labels = m_stringsList[selectedLanguage];
            m_stringsList = null;

            String version = midlet.getAppProperty( "MIDlet-Version" );
            if ( null == version )
                version = "1.0";

            labels[ 37 ] = formatOne( labels[ 37 ], version );
        }

        catch ( Throwable thrown )
        {
            throw rethrow( thrown );
        }
    }
    

    private void    loadFonts( DataInputStream dataInput )
    {
        try
        {
            for ( int fontIndex = 0; fontIndex < FONT_COUNT; fontIndex ++ )
            {
                short charCount = dataInput.readShort();
                
                short[] charWidths         = m_fontWidths[fontIndex] = new short[charCount];
                short[] charOffsetsIn      = m_fontOffsets[fontIndex] = new short[charCount];
                short   charOffset = 0;
                
                for ( int charIndex = 0; charIndex < charCount; charIndex++ )
                {
                    charOffsetsIn[charIndex] = dataInput.readShort(); // x position in the glyph strip
                    dataInput.readShort();
                    charWidths[charIndex] = dataInput.readShort();
                    dataInput.readShort();
                    charOffset = dataInput.readShort(); // spacing, taken off the width
                    dataInput.readShort();
                    dataInput.readByte();
                    charWidths[charIndex] -= charOffset;
                }
                
                m_fontCharSpace[fontIndex] = charOffset;
                
                dataInput.readShort();
                m_fontGfxList[fontIndex] = Image.createImage( "/Font" + fontIndex + ".png" );
                m_fontHeights[fontIndex] = m_fontGfxList[fontIndex].getHeight();
            }
        }
        
        catch ( Throwable thrown )
        {
            throw rethrow( thrown );
        }
    }
    

    
    private int     stringGetWidth( int fontIndex, String stringLocalized )
    {
        int totalLength = 0;
        
        char[] stringLocalizedChars;
        int    stringLocalizedCount;
        int    stringLocalizedIndex;
        int    charCode;
        short[] charWidths = m_fontWidths[fontIndex];

        stringLocalizedChars = stringLocalized.toCharArray();
        stringLocalizedCount = stringLocalizedChars.length;
        
        for ( stringLocalizedIndex = 0; stringLocalizedIndex < stringLocalizedCount; stringLocalizedIndex++ )
        {
            charCode = stringLocalizedChars[stringLocalizedIndex] & 0xFF;
            totalLength += charWidths[charCode];
        }

        totalLength += m_fontCharSpace[fontIndex];
        
        return ( totalLength );
    }
    

    
    private Vector  stringWrap( String stringLocalized, int fontIndex, int lineLengthMax )
    {
        short[]     charWidths = m_fontWidths[fontIndex];
        Vector      stackStrings = new Vector();

        int         color = 0;
        int         posEndOfLineLast = 0;
        int         posEndOfWordLast = 0;
        int         charCode;
        int         charIndex;
        boolean     processLine;
        int         strLen = stringLocalized.length();
        
        charIndex = 0;
        while ( charIndex <= strLen )
        {
            charCode = '\n';
            processLine = false;
            if ( charIndex < strLen )
            {
                charCode = stringLocalized.charAt( charIndex );
            }

            if ( charCode == ' ' )
            {
                posEndOfWordLast = charIndex;
            }

            if ( charCode == '\n' )
            {
                processLine = true;
            }

            else
            {
                color += charWidths[charCode & 0xff];
                if ( color > lineLengthMax )
                {
                    processLine = true;
                }
            }

            if ( processLine )
            {
                if ( posEndOfWordLast == posEndOfLineLast || charCode == '\n' )
                {
                    posEndOfWordLast = charIndex;
                }

                if ( posEndOfWordLast != posEndOfLineLast )
                {
                    charIndex = posEndOfWordLast;
                }

                if ( charCode == '\n' || charCode == ' ' )
                {
                    charIndex++;
                }

                stackStrings.addElement( stringLocalized.substring( posEndOfLineLast, posEndOfWordLast ).trim() );

                posEndOfWordLast = posEndOfLineLast = charIndex;
                color = 0;
                continue;
            }

            charIndex++;
        }

        return ( stackStrings );
    }
    

    
    private void    drawGfxChar( Graphics graphics, int fontIndex, char[] stringRawChars, int stringOffset, int stringLength, int stringCutX, int stringCutY, int stringCutW, int stringCutH, int beginX, int beginY )
    {
        int endY = Math.min( m_fontHeights[fontIndex], stringCutY + stringCutH );
        int startY = Math.max( 0, stringCutY );
        
        int height = endY - startY;
        if ( height <= 0 )
        {
            return;
        }
        
        Image fontGfxData = m_fontGfxList[fontIndex];
        short[] charWidths = m_fontWidths[fontIndex];
        short[] charOffsets = m_fontOffsets[fontIndex];
        int offsetPrevNext = m_fontCharSpace[fontIndex];

        int stringRawPos = 0;       // x of the current char within the string
        
        for ( int stringRawIndex = 0; stringRawIndex < stringLength; stringRawIndex++ )
        {
            int charCode = stringRawChars[stringRawIndex] & 0xFF;

            short charOffset = charOffsets[charCode];
            short charWidth  = charWidths[charCode];
            
            int realCharX     = stringRawPos;

            int realX = Math.max( realCharX, stringCutX );
            int realEndX = Math.min( realCharX + charWidth, stringCutX + stringCutW );
            int realW = realEndX - realX;
            
            if ( realW > 0 )
            {
                int actualX = charOffset + ( realX - realCharX );
                    
                graphics.setClip( beginX, beginY, realW + offsetPrevNext, height );
                graphics.drawImage( fontGfxData, beginX - actualX, beginY - startY, Graphics.TOP | Graphics.LEFT );
                    
                beginX += realW;
            }
            
            stringRawPos += charWidths[charCode];
        }
    }
    

    
    private void    drawFontString( Graphics graphics, String stringLocalized, int fontIndex, int stringX, int stringY, int anchor )
    {
        int stringLength = stringGetWidth( fontIndex, stringLocalized );
        int stringHeight = m_fontHeights[fontIndex];

        if ( ( anchor & Graphics.HCENTER ) != 0 )
        {
            stringX -= stringLength / 2;
        }
        
        if ( ( anchor & Graphics.RIGHT ) != 0 )
        {
            stringX -= stringLength;
        }
        
        if ( ( anchor & Graphics.VCENTER ) != 0 )
        {
            stringY -= stringHeight / 2;
        }
        
        if ( ( anchor & Graphics.BOTTOM ) != 0 )
        {
            stringY -= stringHeight;
        }
        
        int stringCutX = graphics.getClipX();
        int stringCutY = graphics.getClipY();
        int stringCutW = graphics.getClipWidth();
        int stringCutH = graphics.getClipHeight();
        
        int stringRealX = Math.max( stringCutX, stringX );
        int stringRealY = Math.max( stringCutY, stringY );

        int stringRealRight = Math.min( stringCutX + stringCutW, stringX + stringLength );
        int stringRealBottom = Math.min( stringCutY + stringCutH, stringY + stringHeight );
        
        int stringRealW = stringRealRight - stringRealX;
        int stringRealH = stringRealBottom - stringRealY;
        
        char[] stringRawChars = stringLocalized.toCharArray();
        int stringRawLen = stringLocalized.length();
        int stringRawBegin = 0;
        
        drawGfxChar( graphics, fontIndex, stringRawChars, stringRawBegin, stringRawLen, stringRealX - stringX, stringRealY - stringY, stringRealW, stringRealH, stringRealX, stringRealY );
        graphics.setClip( stringCutX, stringCutY, stringCutW, stringCutH );
    }
    

    
    // lines are always drawn with font 0
    private void    drawText( Graphics graphics, Vector stackStrings, int fontIndex, int stringX, int stringY, int anchor, int type )
    {
        int fontHeight = m_fontHeights[0];
        int stringTotalHeight = fontHeight * stackStrings.size();
        
        if ( ( anchor & Graphics.VCENTER ) != 0 )
            stringY -= stringTotalHeight / 2;
        
        if ( ( anchor & Graphics.BOTTOM ) != 0 )
            stringY -= stringTotalHeight;
        
        if ( ( anchor & Graphics.VCENTER ) != 0 )
            stringY += fontHeight / 2;
        
        if ( ( anchor & Graphics.BOTTOM ) != 0 )
            stringY += fontHeight;

        for ( int stringStackIndex = 0; stringStackIndex < stackStrings.size(); stringStackIndex++ )
            drawFontString( graphics, (String) stackStrings.elementAt( stringStackIndex ), 0, stringX, stringY + stringStackIndex * fontHeight, anchor );
    }
    
    // replaces the first occurrence of %1 .. %count with the given arguments
    private static String   formatString( String str, Object[] args, int count )
    {
        String answer   = new String( str );
        int    pos, index;
        String par;
        String before;
        String after;
            
        if ( null == args )
            return answer;
        
        for ( index = count - 1; index >= 0; index-- )
        {
            par    = "%" + ( index + 1 );
            
            pos    = answer.indexOf( par );
            if ( pos >= 0 )
            {
                after  = answer.substring( pos + par.length() );
                before = answer.substring( 0, pos );
                par    = null == args[index] ? "null" : args[index].toString();
                answer = before + par + after;
            }
        }
        
        return answer;
    }

    private String  formatOne( String str, Object par1 )
    {
        formatArgs[0] = par1;
        return formatString( str, formatArgs, 1 );
    }

    private String  formatTwo( String str, Object par1, Object par2 )
    {
        formatArgs[0] = par1;   formatArgs[1] = par2;
        return formatString( str, formatArgs, 2 );
    }


    private void    soundLoad( DataInputStream dataInput )
    {
        try
        {
            short musicCount = dataInput.readShort();

            musicList = new String[musicCount];
            musicNames = new String[musicCount];
            musicPlayers = new Player[musicCount];
            musicPriorities = new int[musicCount];
            musicDynamic = new boolean[musicCount];
            
            for ( int musicIndex = 0; musicIndex < musicPlayers.length; musicIndex++ )
            {
                musicList[musicIndex] = dataInput.readUTF();
                musicNames[musicIndex] = dataInput.readUTF();
                musicPriorities[musicIndex] = dataInput.readInt();
                musicDynamic[musicIndex] = dataInput.readBoolean();
                if ( !musicDynamic[musicIndex] )
                {
                    soundPlayerLoad( musicIndex );
                }
            }
        }
        
        catch ( Exception e ){}

        soundPlayerInterruptAll( true );
    }
    


    private boolean soundPlayerLoad( int playerID )
    {
        if ( null != musicPlayers[playerID] )
            return true;
        
        if ( musicList[playerID].length() == 0 || musicNames[playerID].length() == 0 )
            return false;
        
        try
        {
            Player newPlayer;
            
            newPlayer = Manager.createPlayer( getClass().getResourceAsStream( "/" + musicList[playerID] ), musicNames[playerID] );
            
            newPlayer.addPlayerListener( instance );
            newPlayer.realize();
            
            musicPlayers[playerID] = newPlayer;
            
            return newPlayer.getState() >= Player.REALIZED;
        }
        
        catch ( Exception e )
        {
        }
        
        return false;
    }
    


    private void    soundPlayerUnload( int playerID )
    {
        if ( null == musicPlayers[playerID] )
            return;
        
        try
        {
            musicPlayers[playerID].close();
        }
        
        catch ( Exception e ){}
        
        musicPlayers[playerID] = null;
    }
    


    private void    soundPlayerInterruptAll( boolean includeDynamic )
    {
        try
        {
            for ( int playerID = 0; playerID < musicPlayers.length; playerID++ )
            {
                Player player = musicPlayers[playerID];
                
                if ( null != player && !includeDynamic )
                {
                    player.stop();
                    if ( player.getState() == Player.PREFETCHED )
                        player.deallocate();
                }
            }
        }
        
        catch ( Exception e ){}
    }
    


    private void    soundPlayerPlay( int playerID )
    {
        if ( !m_IsSoundsEnabled )
            return;
        
        if ( playerID < 0 || playerID >= musicPlayers.length )
            return;
        
        // a playing sound of equal or higher priority is not interrupted
        if ( -1 != soundFindPlaying() && musicPriorities[playerID] <= musicPriorities[soundFindPlaying()] )
            return;
        
        try
        {
            int concurrentSoundsCount = 0;
            
            for ( int i = 0; i < musicPlayers.length; i++ )
                if ( null != musicPlayers[i] )
                    if ( ++ concurrentSoundsCount >= 4 && i != playerID )
                        soundPlayerUnload( i );

            if ( !soundPlayerLoad( playerID ) )
                return;
            
            Player player = musicPlayers[playerID];
            
            for ( int i = 0; i < musicPlayers.length; i++ )
            {
                Player anotherPlayer = musicPlayers[i];
                
                if ( null != anotherPlayer && anotherPlayer != player )
                {
                    if ( anotherPlayer.getState() == Player.STARTED )
                        anotherPlayer.stop();
                    
                    if ( anotherPlayer.getState() == Player.PREFETCHED )
                        anotherPlayer.deallocate();
                }
            }
            
            if ( musicPlayers[playerID] != null )
            {
                soundPlayerUnload( playerID );
                soundPlayerLoad( playerID );
                player = musicPlayers[playerID];
            }
            
            player.setLoopCount( 1 );
            player.prefetch();
            player.start();
        }
        
        catch ( Throwable e )
        {
        }
    }

    private void    soundPlayerStopAll()
    {
        try
        {
            for ( int i = 0; i < musicPlayers.length; i++ )
            {
                Player player = musicPlayers[i];
                
                if ( null != player )
                {
                    if ( player.getState() == Player.STARTED )
                        player.stop();

                    if ( player.getState() == Player.PREFETCHED )
                        player.deallocate();
                }
            }
        }

        catch ( MediaException e )
        {
        }
    }

    private int     soundFindPlaying()
    {
        for ( int soundIndex = musicPlayers.length - 1; soundIndex >= 0; soundIndex-- )
        {
            Player player = musicPlayers[soundIndex];
            
            if ( null != player )
            {
                if ( player.getState() == Player.STARTED )
                    return soundIndex;
            }
        }

        return -1;
    }

    private boolean soundPlayerIsPlaying( int playerID )
    {
        Player player = musicPlayers[playerID];
        
        if ( null == player )
            return false;
        
        else if ( player.getState() == Player.STARTED )
            return( true );

        else
            return false;
    }

    public final void playerUpdate( Player player, String eventName, Object eventData )
    {
        if ( eventName == "endOfMedia" )
        {
            try
            {
                player.stop();
            }
            
            catch ( MediaException e )
            {
            }
        }
        
        if ( eventName == "endOfMedia" || eventName == "stopped" )
        {
            for ( int i = 0; i < musicDynamic.length; i ++ )
                if ( musicDynamic[i] && musicPlayers[i] == player )
                {
                    soundPlayerUnload( i );
                    
                    break;
                }
        }
    }
    


    private void    clockAddTicks( int tickCountIncrement )
    {
        if ( tickCountIncrement > 0 )
            tickCount ++;

        int hours = tickCount / 600;     // 600 ticks per hour

        clockMinute = tickCount / 10 % 60;

        int hoursPrev = clockHour;
        clockHour = hours % 24;
        clockDay = hours / 24;
        
        // running average of the counters, updated on every new hour
        if ( 0 != tickCountIncrement && hoursPrev != clockHour )
        {
            int samples = hours - 17;

            motiveAverage = ( motiveAverage * ( samples - 1 ) + msrCanonicalWgtAverage() ) / samples;
        }
    }
    

    private void    clockAddSeconds( int seconds )
    {
        tickCount += seconds;
        
        clockAddTicks( 0 );
    }
    

    private void    loadWeights( DataInputStream dataInput ) throws IOException
    {
        eventData = new int[dataInput.readShort()][5];
        entryCounters = new int[eventData.length][2];

        for ( int i = 0; i < eventData.length; i++ )
        {
            eventData[i][0] = dataInput.readInt();      // string index of the name
            eventData[i][1] = dataInput.readShort();
            eventData[i][2] = dataInput.readByte();
            eventData[i][3] = dataInput.readByte();
            eventData[i][4] = dataInput.readInt() * 600; // hours in the file, ticks in game
        }
    }
    
    private byte     msrCanonicalWgtAverage()
    {
        int average = 0;
        
        for ( int i = 0; i < entryCounters.length; i++ )
            average += entryCounters[i][0];
        
        average /= entryCounters.length;
        
        return ( byte ) average;
    }
    

    private int     entryCounterGetWeightId( int entryCounterID )
    {
        return eventData[entryCounterID][0];
    }
    

    private int     entryCounterSetModifier( int entryCounterID, int modifier )
    {
    int entryCounterValueMiddle;
        
        entryCounterValueMiddle = entryCounters[entryCounterID][0];
        entryCounters[entryCounterID][0] = ( byte ) Math.max( 0, Math.min( entryCounters[entryCounterID][0] + modifier, 100 ) );

        // actual change after clamping to 0..100
        modifier = entryCounters[entryCounterID][0] - entryCounterValueMiddle;
        
        if ( modifier > 0 )
        {
            entryCounters[entryCounterID][1] = 0;
        }
        
        if ( Math.abs( modifier ) >= 20 )
            addOrMergeMessage( labels[entryCounterGetWeightId( entryCounterID )] + ( modifier > 0 ? " +" : " " ) + modifier );
        
        return modifier;
    }
    

    
    private void    loadEffects( DataInputStream dataInput ) throws IOException
    {
        actionDefs = new int[dataInput.readShort()][3];
        actionLevels   = new int[actionDefs.length];
        actionEffects = new int[actionDefs.length][];
        
        for ( int actionEffectsIndex = 0; actionEffectsIndex < actionDefs.length; actionEffectsIndex++ )
        {
            actionDefs[actionEffectsIndex][0] = dataInput.readInt();
            actionDefs[actionEffectsIndex][1] = dataInput.readInt();
            actionDefs[actionEffectsIndex][2] = dataInput.readShort();
            actionEffects[actionEffectsIndex] = new int[2 * dataInput.readShort()];
            
            // pairs of (int, byte)
            for ( int i = 0; i < actionEffects[actionEffectsIndex].length; )
            {
                actionEffects[actionEffectsIndex][i++] = dataInput.readInt();
                actionEffects[actionEffectsIndex][i++] = dataInput.readByte();
            }
        }
    }
    


    
    private boolean actionSetModifier( int actionLevelID, int level )
    {
    int actionLevelTemp;

        if ( 0 == level )
            return( false );
        
        actionLevelTemp = actionLevels[actionLevelID];
        
        actionLevels[actionLevelID] += level;

            actionLevels[actionLevelID] = Math.max( actionLevels[actionLevelID], 0 );
            actionLevels[actionLevelID] = Math.min( actionLevels[actionLevelID], 30 );

        if ( actionDefs[actionLevelID][0] == 0x8D )
            return ( true );
        

        int actionLevelDown = Math.max( 0, actionLevels[actionLevelID] - actionLevelTemp );
        
        if ( actionLevelDown > 0 )
        {
            scoreTotal        += actionLevelDown;
            
            showHintOnce( 89 );
            
            if ( 17 == actionLevelID )
                addOrMergeMessage( labels[93] );
        }
        
        else if ( level > 0 )
        {
            addOrMergeMessage( formatOne( labels[106], labels[actionDefs[actionLevelID][0]] ) );
            
            return( false );
        }

        addOrMergeMessage( labels[actionDefs[actionLevelID][0]] + " " + ( level > 0 ? "+" : "" ) + level );

        eventTryRaise( actionLevelID );
        
        return( true );
    }
    

    private boolean actionIsAllowed( int actionDefID )
    {
        if ( actionLevels[actionDefID] <= 0 ) return ( false );

        if ( 0 < actionEffects[actionDefID].length ) return ( true );
        
        return ( false );
    }
    

    private void    eventTryRaise( int actionLevelIDAlteredgroup )
    {
        switch ( currentArea )
        {
            case 0:
                switch ( actionLevelIDAlteredgroup )
                {
                    case 1:
                    case 2:
                        showHintOnce( 104 );

                    break;
                }

            break;

            case 4:
                switch ( actionLevelIDAlteredgroup )
                {
                    case 21:
                        setCornerButtons( false );
                        actionSetModifier( 13, 1 );
                    break;
                }

            break;

        }
    }

    // Each state's effect list is stored as triples of ints: type, target, amount.
    private void readEffects(DataInputStream dis) throws IOException {
        int bytes = dis.readShort();
        this.taskEffects = new int[bytes][];
        this.taskStates = new int[bytes];
        int i = 0;
        int count = 0;
        while (i < bytes) {
            this.taskEffects[i] = new int[dis.readShort() * 3];
            int j = count;

            while (j < this.taskEffects[i].length) {
                this.taskEffects[i][j] = dis.readInt();
                this.taskEffects[i][j + 1] = dis.readInt();
                this.taskEffects[i][j + 2] = dis.readInt();
                j += 3;
            }

            i++;
            count = 0;
        }
    }

    private boolean activateState(int state) {
        if (this.taskStates[state] >= 2) {
            return false;
        } else {
            this.taskStates[state] = 2;
            this.queueStateMessage(state);
            this.showHintOnce(86);
            this.applyStateEvent(state, 2);
            return true;
        }
    }

    private void queueStateMessage(int state) {
        this.addBoxedMessage(this.formatTwo(this.labels[173], this.labels[178 + state], this.formatOne(this.labels[208 + state], this.playerName)));
    }

    private boolean completeState(int state) {
        if (this.taskStates[state] >= 8) {
            return false;
        } else {
            this.taskStates[state] = 8;
            if (0 != state && 26 != state && 27 != state && 29 != state && 28 != state) {
                this.addBoxedMessage(this.formatTwo(this.labels[174], this.labels[178 + state], this.formatOne(this.labels[238 + state], this.playerName)));
            }

            int[] effects = this.taskEffects[state];

            for (int i = 0; i < effects.length; i += 3) {
                switch (effects[i]) {
                    case 1:
                        this.actionSetModifier(effects[i + 1], -effects[i + 2]);
                        break;
                    case 2:
                        this.actionSetModifier(effects[i + 1], effects[i + 2]);
                        break;
                }
            }

            this.applyStateEvent(state, 8);
            return true;
        }
    }

    private boolean isStateUnlocked(int state) {
        return 1 < this.taskStates[state];
    }

    private boolean isStateActive(int state) {
        return 2 == this.taskStates[state] || 4 == this.taskStates[state];
    }

    private boolean isStateDone(int state) {
        return 8 == this.taskStates[state];
    }

    private boolean canApplyEffect(int state, int effect) {
        int[] effects = this.taskEffects[state];

        for (int i = 0; i < effects.length; i += 3) {
            if (effect == effects[i]) {
                int idx = effects[i + 1];
                if (idx != -1 && this.actionLevels[idx] < effects[i + 2]) {
                    return false;
                }
            }
        }

        return true;
    }

    private void setLeftPanelButtons(boolean enable) {
        int idx = 0;

        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                int gx = 136 + x * this.tileWidth;
                int gy = 232 + y * this.tileHeight;
                this.setObjectAt(gx, gy, enable ? idx + 26 : 8);
                this.setTileAt(gx, gy, enable ? 1 : 0);
                idx++;
            }
        }
    }

    private void setRightPanelButtons(boolean enable) {
        int idx = 0;

        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                int gx = 248 + x * this.tileWidth;
                int gy = 168 + y * this.tileHeight;
                this.setObjectAt(gx, gy, enable ? idx + 26 : 8);
                this.setTileAt(gx, gy, enable ? 1 : 5);
                idx++;
            }
        }
    }

    private void setPanelFlag(boolean flag) {
        if (!flag) {
            this.actors[this.findActor(8)][5] |= 1;
        }
    }

    private void setCornerButtons(boolean enable) {
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 2; x++) {
                this.setTileAt(344 + x * this.tileWidth, 344 + y * this.tileHeight, enable ? 121 : 0);
            }
        }
    }

    private void showIconGroup(boolean play) {
        this.setActive(this.actors[this.findActor(5)], true);
    }

    private void updateScreenState() {
        this.playerPos[3] = 1;
        if (this.lastArea != -1) {
            // Place the player at the centre of the door tiles leading back to the previous screen.
            int targetCode = 90 + this.lastArea;
            int sumX = 0;
            int sumY = 0;
            int count = 0;

            for (int i = 0; i < this.objectMap.length; i++) {
                if (this.objectMap[i] == targetCode) {
                    sumX += i % this.columns;
                    sumY += i / this.columns;
                    count++;
                }
            }

            if (count > 0) {
                int avgX = sumX / count;
                int avgY = sumY / count;
                this.playerPos[0] = avgX * this.tileWidth + this.tileWidth / 2;
                this.playerPos[1] = avgY * this.tileHeight + this.tileHeight / 2;
                int dx = this.columns / 2 - avgX;
                int dy = this.gridHeight / 2 - avgY;
                this.playerPos[3] = Math.abs(dx) > Math.abs(dy) ? (dx >= 0 ? 0 : 2) : (dy >= 0 ? 1 : 3);
            }
        }

        switch (this.currentArea) {
            case 0:
                boolean state4Unlocked = this.isStateUnlocked(4);
                int actorIndex = this.findActor(1);
                this.setActive(this.actors[actorIndex], state4Unlocked);
                this.setTileAt(this.actors[actorIndex][0], this.actors[actorIndex][1], state4Unlocked ? 1 : 0);
                this.setObjectAt(184, 216, state4Unlocked ? 2 : 8);
                this.setTileAt(184, 216, state4Unlocked ? 1 : 0);
                boolean state6Done = this.isStateDone(6);
                this.setLeftPanelButtons(state6Done);
                break;
            case 1:
                boolean state21Done = this.isStateDone(21);
                boolean state23Done = this.isStateDone(23);
                int idx = 0;

                for (int y = 0; y < 3; y++) {
                    int gy = 152 + y * this.tileHeight;

                    for (int x = 0; x < 2; x++) {
                        int gx = 56 + x * this.tileWidth;
                        this.setObjectAt(gx, gy, state21Done ? idx + 49 : 8);
                        this.setTileAt(gx, gy, state21Done ? 1 : 0);
                        idx++;
                    }

                    this.setTileAt(56 + 2 * this.tileWidth, gy, state23Done ? 95 : 0);
                }
                break;
            case 2:
                this.showHintOnce(87);
                boolean state2Done = this.isStateDone(2);
                this.setRightPanelButtons(state2Done);
                boolean state13Done = this.isStateDone(13);
                if (!state13Done) {
                    for (int y = 0; y < this.mapRows; y++) {
                        for (int x = 0; x < this.mapCols; x++) {
                            int gx = x * this.tileWidth;
                            int gy = y * this.tileHeight;

                            switch (this.tileAt(gx, gy) - 100) {
                                case 14:
                                case 15:
                                    this.setObjectAt(gx, gy, 17);
                                    this.setTileAt(gx, gy, 0);
                                    break;
                            }
                        }
                    }
                }

                boolean state1Active = this.isStateActive(1);
                this.setPanelFlag(state1Active);
                break;
            case 3:
                break;
            case 4:
                this.showIconGroup(true);
                boolean state20Active = this.isStateActive(20);
                this.setCornerButtons(state20Active && 0 == this.actionLevels[13]);
                break;
            default:
                break;
        }

        this.lastArea = this.currentArea;
    }

    private boolean handleAction(int[] arr, int btn) {
        switch (this.currentArea) {
            case 0:
                switch (btn) {
                    case 4:
                        if (this.isStateUnlocked(4)) {
                            this.completeState(4);
                            this.activateState(5);
                            this.setActivity(0);
                            this.target = this.actors[this.findActor(1)];
                            if (!this.isStateDone(6)) {
                                this.activeAction = 6;
                            } else if (this.isStateDone(9) && !this.isStateDone(13)) {
                                this.activeAction = 13;
                            } else if (this.isStateDone(13) && !this.isStateDone(15)) {
                                this.activeAction = 15;
                            } else if (this.isStateDone(15) && !this.isStateDone(24)) {
                                this.activeAction = 24;
                            } else if (this.isStateDone(24) && !this.isStateDone(25)) {
                                this.activeAction = 25;
                            }
                        }

                        return true;
                    case 50:
                        this.showHintOnce(105);
                        this.setActivity(5);
                        break;
                }

                return false;
            case 1:
                switch (btn) {
                    case 4:
                        this.completeState(5);
                        this.setActivity(0);
                        this.target = this.actors[this.findActor(2)];
                        this.activeAction = 7;
                        return true;
                    case 7:
                        this.setActivity(7);
                        this.daysMessage = this.formatOne(this.labels[175], new Integer(this.tickCount / 600 / 24));
                        return true;
                    default:
                        return false;
                }
            case 2:
                switch (btn) {
                    case 4:
                        if (this.isStateActive(1)) {
                            this.completeState(1);
                            this.activateState(2);
                        } else if (this.isStateDone(2)) {
                            this.setActivity(3);
                        }
                        break;
                    case 5:
                        if (this.isStateActive(2)) {
                            boolean state2Completable = 4 == this.taskStates[2];
                            if (state2Completable) {
                                this.playerPos[0] = 230;
                                this.playerPos[1] = 198;
                                this.playerPos[3] = 0;
                                this.playerPos[6] = 0;
                                this.setRightPanelButtons(true);
                                this.completeState(2);
                                this.activateState(3);
                                this.addBoxedMessage(this.labels[88]);
                            }
                        }
                        break;
                }

                return false;
            case 3:
                switch (btn) {
                    case 4:
                        if (this.isStateUnlocked(8)) {
                            this.completeState(8);
                            this.setActivity(0);
                            this.target = this.actors[this.findActor(4)];
                            if (!this.isStateDone(16)) {
                                this.activeAction = 16;
                            } else if (!this.isStateDone(17)) {
                                this.activeAction = 17;
                            } else if (!this.isStateDone(20)) {
                                this.activeAction = 20;
                            }
                        }

                        return true;
                    default:
                        return false;
                }
            case 4:
                switch (btn) {
                    case 4:
                        if (this.isStateDone(9)) {
                            this.setActivity(0);
                            this.target = this.actors[this.findActor(3)];
                        }

                        return true;
                    case 5:
                        if (this.isStateUnlocked(9)) {
                            this.completeState(9);
                            this.activateState(10);
                            this.showIconGroup(true);
                        }

                        return true;
                    case 6:
                        this.activateState(10);
                        this.completeState(10);
                        return true;
                    case 7:
                        if (this.isStateDone(10)) {
                            this.setActivity(0);
                            this.target = this.actors[this.findActor(5)];
                            if (!this.isStateDone(11)) {
                                this.activeAction = 11;
                            } else if (this.isStateUnlocked(17) && !this.isStateDone(18)) {
                                this.activeAction = 18;
                            } else if (!this.isStateDone(21) && this.isStateDone(18)) {
                                this.activeAction = 21;
                            } else if (this.isStateDone(21)) {
                                this.castawayRecords[this.findCastaway(5)][9] = 1;
                                this.activeAction = 23;
                            }
                        }

                        return true;
                    default:
                        return false;
                }
        }

        return false;
    }

    private void applyStateEvent(int index, int type) {
        switch (this.currentArea) {
            case 0:
                switch (type) {
                    case 2:
                        switch (index) {
                            case 13:
                                this.activateState(14);
                                return;
                            default:
                                return;
                        }
                    case 8:
                        switch (index) {
                            case 6:
                                boolean allow = this.isStateDone(6);
                                this.setLeftPanelButtons(allow);
                                this.areasOpen[4] = 1;
                                this.activateState(9);
                                break;
                        }
                        break;
                    default:
                        return;
                }
                break;
            case 1:
                break;
            case 2:
                switch (type) {
                    case 8:
                        switch (index) {
                            case 1:
                                this.setPanelFlag(false);
                                break;
                            case 3:
                                this.activateState(4);
                                this.areasOpen[1] = 1;
                                return;
                        }
                    default:
                        return;
                }
            case 3:
                break;
            case 4:
                switch (index) {
                    case 11:
                        if (2 == type) {
                            this.activateState(12);
                            return;
                        } else if (8 == type) {
                            this.areasOpen[3] = 1;
                            this.activateState(8);
                            return;
                        }
                        break;
                    case 12:
                        if (8 == type) {
                            this.completeState(11);
                            return;
                        }
                        break;
                    case 18:
                        if (2 == type) {
                            this.activateState(19);
                            return;
                        }
                        break;
                    case 21:
                        if (2 == type) {
                            this.activateState(22);
                            return;
                        }
                        break;
                    case 23:
                        if (8 == type) {
                            this.pendingHint = true;
                            return;
                        }
                }
        }
    }

    private void readCastaways(DataInputStream dis) throws IOException {
        int numRecords = dis.readShort();
        this.castawayRecords = new int[numRecords][];

        for (int i = 0; i < this.castawayRecords.length; i++) {
            this.castawayRecords[i] = new int[11];
            this.castawayRecords[i][0] = dis.readInt();
            this.castawayRecords[i][1] = dis.readInt();
            this.castawayRecords[i][2] = dis.readInt();
            this.castawayRecords[i][3] = dis.readShort();
            this.castawayRecords[i][4] = dis.readInt();
        }
    }

    private int findCastaway(int state) {
        for (int i = 0; i < this.castawayRecords.length; i++) {
            if (this.castawayRecords[i][0] == state) {
                return i;
            }
        }

        return -1;
    }

    private boolean isQuestReady(int record) {
        return this.castawayRecords[record][4] != -1 && this.castawayRecords[record][10] == 0 && this.castawayRecords[record][5] >= 50;
    }

    private void adjustFriendship(int record, int delta) {
        int oldValue = this.castawayRecords[record][5];
        int newValue = Math.max(0, Math.min(100, oldValue + delta));
        this.castawayRecords[record][5] = newValue;
        if (delta > 0) {
            this.entryCounterSetModifier(3, 20);
        }

        if (oldValue < 50 && newValue >= 50) {
            this.entryCounterSetModifier(4, 20);
        } else if (oldValue >= 50 && newValue < 50) {
            this.entryCounterSetModifier(4, -20);
        }
    }

    // Returns the index of a free slot, or noAnim when every slot is in use.
    private int allocateSlot(int animIdx, int duration, int mode) {
        int slot = noAnim;

        for (int i = 0; i < this.animSlots.length; i++) {
            if (!this.isSlotInUse(i)) {
                slot = i;
                break;
            }
        }

        if (noAnim != slot) {
            this.animSlots[slot][0] = animIdx;
            this.animSlots[slot][animDurationIndex] = duration;
            this.animSlots[slot][animFlagsIndex] = mode;
            this.animSlots[slot][animTimeIndex] = 0;
            this.animSlots[slot][animPlayingIndex] = 0;
        }

        return slot;
    }

    private void freeSlot(int slotIdx) {
        this.animSlots[slotIdx][0] = noAnim;
    }

    private boolean isSlotInUse(int slotIdx) {
        return noAnim != this.animSlots[slotIdx][0];
    }

    private void markSlotActive(int slotIdx) {
        this.animSlots[slotIdx][animPlayingIndex] = 1;
    }

    private boolean isSlotPlaying(int slotIdx) {
        return this.isSlotInUse(slotIdx) && 0 != this.animSlots[slotIdx][animPlayingIndex];
    }

    private short slotFrameSprite(int slotIdx, int frameOffset, int normTime) {
        if (!this.isSlotPlaying(slotIdx)) {
            return -1;
        } else {
            int[] cell = this.animSlots[slotIdx];
            short[] frset = this.animFrames[cell[0]][frameOffset];
            return frset[normTime % cell[animDurationIndex] * frset.length / cell[animDurationIndex]];
        }
    }

    private short slotCurrentSprite(int slotIdx, int offset) {
        return this.slotFrameSprite(slotIdx, 0, this.animSlots[slotIdx][animTimeIndex]);
    }

    private void readFishingLevels(DataInputStream dis) throws IOException {
        int numRates = dis.readShort();
        this.fishingLevels = new int[numRates][3];

        for (int i = 0; i < this.fishingLevels.length; i++) {
            dis.readInt();

            for (int j = 0; j < 3; j++) {
                this.fishingLevels[i][j] = dis.readInt();
            }
        }
    }

    private void startShellGame(int mode) {
        loadImage(1);
        loadImage(7);
        this.bonusRoundAllowed = 1 != mode;
        this.roundStartAnimSlot = this.allocateSlot(15, 1600, animOnceFlag);
        this.revealAnimSlot = this.allocateSlot(16, 1500, animOnceFlag);

        for (int i = 0; i < swapAnims.length; i++) {
            swapAnims[i][0] = this.allocateSlot(swapAnims[i][1], swapAnims[i][2], animOnceFlag);
        }

        this.pearlsFound = 0;
        this.pearlsMissed = 0;
        this.subState = 0;
        this.actionSetModifier(1, -3);
    }

    private void endShellGame(boolean won) {
        for (int i = 0; i < swapAnims.length; i++) {
            this.freeSlot(swapAnims[i][0]);
        }

        this.freeSlot(this.revealAnimSlot);
        this.freeSlot(this.roundStartAnimSlot);
        this.finishMinigame(1, won ? 1 : 0);
        releaseImage(7);
        releaseImage(1);
    }

    private void paintShellGame(Graphics graphics) {
        if (subState < 5) {
            drawSprite(graphics, 290, 61, 77);
            drawFontString(graphics, new StringBuffer().append("").append(pearlsFound).append("/").append(pearlsMissed).toString(), 0, 60, 108, 3);
        }
        switch (this.subState) {
            case 1: {
                paintShell(graphics, 0);
                paintShell(graphics, 2);
            }
            case 2: {
                drawSprite(graphics, isSlotPlaying(playingAnimSlot) ? slotCurrentSprite(playingAnimSlot, 0) : 320, 64, 69);
                break;
            }
            case 7:
            case 6:
            case 5: {
                drawSprite(graphics, 281, 57, 60);
                short gaugeSprite = 306;
                if (-1 != wheelSpinTime && wheelSpinTime < 400) {
                    gaugeSprite = 307;
                }
                drawSprite(graphics, gaugeSprite, 122, 46);
                drawSprite(graphics, 308, 57, 60);
                int scroll = 25 * wheelStepTime / wheelStepDuration;
                int frame = wheelStep % wheelItems.length;
                int nextFrame = frame + 1;
                if (nextFrame >= wheelItems.length) {
                    nextFrame = 0;
                }
                // draw the two scrolling frames inside a clipped window, then restore the clip
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.clipRect(32, 50, 49, 28);
                drawSprite(graphics, frame + 296, 56, 62 - scroll);
                drawSprite(graphics, nextFrame + 296, 56, 87 - scroll);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                drawSprite(graphics, 295, 57, 60);
                break;
            }
            case 3: {
                for (int i = 0; i < 3; ++i) {
                    drawSprite(graphics, i == focusedShell ? 310 : 329, shellPositions[i][0], shellPositions[i][1]);
                }
                break;
            }
            case 4: {
                if (isSlotPlaying(playingAnimSlot)) {
                    drawSprite(graphics, slotCurrentSprite(playingAnimSlot, 0), shellPositions[focusedShell][0], shellPositions[focusedShell][1]);
                }
                for (int i = 0; i < 3; ++i) {
                    if (i != focusedShell) {
                        paintShell(graphics, i);
                        continue;
                    }
                    if (!pearlUnderShell[i]) {
                        continue;
                    }
                    drawSprite(graphics, 289, shellPositions[i][0], shellPositions[i][1]);
                }
                break;
            }
        }
        if (!messageBoxed) {
            drawTitleAndSubtitle(graphics, labels[11], null);
        }
    }

    private void swapShells() {
        int pick;
        // pick an option different from the current one
        while ((pick = randomInt(3)) == lastSwap) {
        }
        lastSwap = pick;
        playingAnimSlot = swapAnims[lastSwap][0];
        markSlotActive(playingAnimSlot);
        int i = swapAnims[lastSwap][3] - 1;
        int next = swapAnims[lastSwap][3] + 1;
        if (i < 0) {
            i = 3 - 1;
        }
        if (next >= 3) {
            next = 0;
        }
        boolean swapped = pearlUnderShell[i];
        pearlUnderShell[i] = pearlUnderShell[next];
        pearlUnderShell[next] = swapped;
        ++swapCount;
    }

    private void paintShell(Graphics graphics, int button) {
        drawSprite(graphics, 329, shellPositions[button][0], shellPositions[button][1]);
    }

    private boolean hasEventType(int eventType) {
        for (int i = 0; i < castawayRecords.length; ++i) {
            if (castawayRecords[i][4] == eventType)
                return true;
        }
        return false;
    }

    private boolean hasCompletableEvent(int stateId) {
        for (int i = 0; i < castawayRecords.length; ++i) {
            if (castawayRecords[i][4] != stateId || !isQuestReady(i) || actionLevels[stateId] != 0)
                continue;
            return true;
        }
        return false;
    }

    private static void readDanceLevels(DataInputStream stream) throws IOException {
        danceLevels = new int[stream.readShort()][6];
        for (int i = 0; i < danceLevels.length; ++i) {
            stream.readInt();
            for (int column = 0; column < 6; ++column)
                danceLevels[i][column] = stream.readInt();
        }
    }

    private int getStepResult(int index) {
        return danceSteps[index] >> 8;
    }

    private void readMinigameInfo(DataInputStream stream) throws IOException {
        minigameInfo = new int[stream.readShort()][4];
        minigameRequirements = new int[minigameInfo.length][];
        minigamePlays = new int[minigameInfo.length];
        new StringBuffer().append("Minigames: ").append(minigameInfo.length).toString();
        for (int i = 0; i < minigameInfo.length; ++i) {
            minigameInfo[i][0] = stream.readInt();
            minigameInfo[i][1] = stream.readInt();
            minigameInfo[i][2] = stream.readInt();
            minigameInfo[i][3] = stream.readInt();
            minigameRequirements[i] = new int[stream.readShort() << 1];
            for (int pos = 0; pos < minigameRequirements[i].length; pos += 2) {
                minigameRequirements[i][pos] = stream.readInt();
                minigameRequirements[i][pos + 1] = stream.readInt();
            }
            switch (i) {
                case 0: {
                    readFishingLevels(stream);
                    break;
                }
                case 2: {
                    readDanceLevels(stream);
                    break;
                }
                default: {
                    stream.readShort();
                }
            }
        }
    }

    private boolean startMinigame(int minigameId, int source, int extra) {
        if (-1 == source && !meetsRequirements(minigameId)) {
            int i = minigameInfo[minigameId][3];
            addBoxedMessage(labels[i]);
            return false;
        }
        restartState();
        int level = minigamePlays[minigameId] / 5;
        switch (minigameId) {
            case 0: {
                GameCanvas lf = this;
                this.worldVisible = false;
                releaseImage(15);
                releaseImage(7);
                releaseImage(12);
                releaseImage(this.femaleCharacter ? 5 : 8);
                loadImage(0);
                loadImage(13);
                this.fishingLevel = this.fishingLevels[Math.min(level, this.fishingLevels.length - 1)];
                int[] flyingAnim = fishingAnims[0];
                int[] hitAnim = fishingAnims[1];
                this.rewardItem = 3;
                this.flyingAnimSlot = lf.allocateSlot(flyingAnim[0], flyingAnim[animDurationIndex], 0);
                markSlotActive(this.flyingAnimSlot);
                this.hitAnimSlot = lf.allocateSlot(hitAnim[0], hitAnim[animDurationIndex], animOnceFlag);
                this.missAnimSlot = lf.allocateSlot(14, 500, animOnceFlag);
                this.shotAnimSlot = lf.allocateSlot(13, 500, animOnceFlag);
                this.shootTime = 0;
                this.shotCooldown = 0;
                this.aimedObject = -1;
                this.hitCount = 0;
                this.spawnedCount = 0;
                this.flyingObjects = new Vector();
                this.crosshairX = toFixed(randomInt(84) + 22);
                this.crosshairY = toFixed(randomInt(73) + 16 + 22);
                this.crosshairMoveTime = 0;
                break;
            }
            case 1: {
                startShellGame(0);
                break;
            }
            case 2: {
                int i = 0;
                GameCanvas self = this;
                loadImage(3);
                danceLevel = danceLevels[Math.min(level, danceLevels.length - 1)];
                this.hitWindowWidth = 32 * danceLevel[2] / danceLevel[1];
                if (i <= 0) {
                    self.danceLength = danceLevel[5] * danceLevel[1];
                } else {
                    self.danceLength = i * 1000;
                }
                self.danceSteps = new int[self.danceLength / danceLevel[1]];
                for (int slot = 0; slot < self.danceSteps.length; ++slot) {
                    self.danceSteps[slot] = randomInt(danceLevel[0]);
                    new StringBuffer().append("ds. ").append(this.danceSteps[slot]).toString();
                }
                self.danceTime = -3000;
                self.danceScroll = 32 * self.danceTime / danceLevel[1];
                self.danceScore = 50;
                self.danceOver = false;
                self.stepInWindow = -1;
                self.lastStepInWindow = -1;
                self.dancePartner = self.actors[self.findActor(1)];
                setActive(this.playerPos, false);
                break;
            }
            default: {
                return false;
            }
        }
        showHintOnce(minigameInfo[minigameId][2]);
        this.isLoading = true;
        this.duration = 0;
        this.setActivity(6);
        this.subMode = minigameId;
        this.activityStep = 1;
        return true;
    }

    private boolean meetsRequirements(int minigameId) {
        int[] requirements = minigameRequirements[minigameId];
        for (int i = 0; i < requirements.length; i += 2) {
            int actionId;
            if (-1 == (actionId = requirements[i]))
                continue;
            if (actionLevels[actionId] < requirements[i + 1])
                return false;
        }
        return true;
    }

    private void showMinigameTitle(int minigameId) {
        int i = minigameInfo[minigameId][2];
        addBoxedMessage(labels[i]);
    }

    // Left soft key ("Quit") in a minigame: the round ends on the next update, fishing as if its time ran out.
    private void exitMiniGame(int minigameId) {
        switch (minigameId) {
            case 0:
                shootTime = 30000;
                break;
            case 1:
                endShellGame(false);
                break;
            case 2:
                danceScore = 0;
                danceOver = true;
                break;
        }
    }

    private short findPlayableMinigame(int type) {
        int i = 3 == type ? 1 : 0;
        for (short index = 0; index < minigameInfo.length; ++index) {
            if (type != minigameInfo[index][0] || !(meetsRequirements(index) || (i != 0)))
                continue;
            return index;
        }
        return -1;
    }

    private void finishMinigame(int minigameId, int result) {
        soundPlayerStopAll();
        if (1 == result || 0 == result) {
            int i = 1 == result ? 277 : 278;
            addBoxedMessage(labels[i]);
        }
        if (0 != result) {
            minigamePlays[minigameId] = minigamePlays[minigameId] + 1;
        }
        isLoading = false;
        duration = 100;
        setActivity(-1);
        switch (minigameId) {
            case 0: {
                entryCounterSetModifier(4, 30);
                break;
            }
            case 1: {
                GameCanvas lf = this;
                if (1 == result) {
                    if (isStateActive(12)) {
                        lf.completeState(12);
                        break;
                    }
                    if (isStateActive(19)) {
                        lf.completeState(19);
                        break;
                    }
                    if (isStateActive(14)) {
                        lf.actionSetModifier(18, 1);
                        lf.completeState(14);
                        break;
                    }
                    if (isStateActive(22)) {
                        lf.completeState(22);
                        break;
                    }
                }
                break;
            }
            case 2: {
                GameCanvas lf = this;
                lf.entryCounterSetModifier(2, -5);
                if (1 == result) {
                    if (isStateActive(24))
                        lf.completeState(24);
                    if (isStateActive(25))
                        lf.completeState(25);
                    if (dancePending)
                        dancePending = false;
                    lf.entryCounterSetModifier(4, 20);
                }
                break;
            }
        }
        if (minigameId != 0) {
            setActivity(0);
            handleAction(playerPos, currentTile);
            target = actors[findActor(minigameId == 1 ? 3 : 1)];
            handleActivityOption(118);
            outcome = 0;
            activityStep = 7;
            updateActivity();
        }
    }

    private void resetState() {
        finished = false;
        tickCount = 10200;
        clockAddTicks(0);
        if (0 == this.clockTextWidth) {
            clockTextWidth = stringGetWidth(0, String.valueOf(this.clockText));
            clockTextHeight = m_fontHeights[0];
        }
        playerName = labels[140];
        femaleCharacter = false;
        lastHungerTick = tickCount;
        lastRestTick = Integer.MIN_VALUE;
        lastFedTick = Integer.MAX_VALUE;
        scoreTotal = 0;
        motiveAverage = 0;
        for (int i = 0; i < entryCounters.length; ++i) {
            entryCounters[i][0] = eventData[i][2];
            entryCounters[i][1] = 0;
        }
        for (int i = 0; i < taskStates.length; ++i)
            taskStates[i] = 1;
        for (int i = 0; i < actionDefs.length; ++i)
            actionLevels[i] = 0;
        lastArea = -1;
        currentArea = 0;
        areasOpen = new byte[5];
        visitedAreas = new boolean[5];
        areasOpen[currentArea] = 1;
        visitedAreas[currentArea] = true;
        for (int i = 0; i < castawayRecords.length; ++i) {
            castawayRecords[i][5] = -1;
            castawayRecords[i][6] = Integer.MIN_VALUE;
            castawayRecords[i][7] = Integer.MIN_VALUE;
            castawayRecords[i][8] = 0;
            castawayRecords[i][9] = 0;
            castawayRecords[i][10] = 0;
        }
        for (int i = 0; i < animSlots.length; ++i)
            animSlots[i][0] = noAnim;
        for (int i = 0; i < minigamePlays.length; ++i)
            minigamePlays[i] = 0;
        shownHints.removeAllElements();
    }

    private boolean isNotFinished() {
        return finished ? false : true;
    }

    private void setMenuItems(int[] items) {
        actionList = items;
        actionCursor = 0;
        actionStart = 0;
        actionEnd = actionStart;
    }

    private void renderMenu(Graphics graphics, int x, int y, int width, int height) {
        if (null == actionList)
            return;
        try {
            int lineHeight = m_fontHeights[0];
            int visibleCount = Math.min(height / lineHeight, actionList.length);
            int listHeight = visibleCount * lineHeight;
            if (actionCursor < actionStart || (actionCursor > actionEnd))
                actionCursor = 0;
            actionEnd = Math.min(actionStart + visibleCount, actionList.length);
            for (int item = actionStart; item < actionEnd; ++item) {
                int labelIndex = actionList[item];
                String label = labels[labelIndex];
                int itemY = y + (height - listHeight) / 2 + (item - actionStart) * lineHeight;
                int color = actionCursor == item ? 4192823 : 4158375;
                graphics.setColor(color);
                graphics.fillRect(x, itemY, width, lineHeight);
                drawFontString(graphics, label, 0, x + width / 2, itemY + lineHeight / 2, 3);
            }
            if (actionStart > 0)
                drawSprite(graphics, 212, x + width + getSpriteWidth(212) / 2 + 1, y + (getSpriteHeight(212) >> 1));
            if (actionEnd < actionList.length)
                drawSprite(graphics, 211, x + width + getSpriteWidth(211) / 2 + 1, y + height - (getSpriteHeight(211) >> 1));
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Exception in menu_render ").append(e).toString());
        }
    }

    private void drawTitleAndSubtitle(Graphics graphics, String title, String subtitle) {
        if (null != title) {
            drawFontString(graphics, title, 0, 6, 140, 6);
        }
        if (null != subtitle) {
            drawFontString(graphics, subtitle, 0, 122, 140, 10);
        }
    }

    private int handleMenuKey(int key) {
        if ((null == actionList) || (0 == actionList.length) || (0 == actionEnd)) {
            return -1;
        }
        if (key == 2) {
            ++actionCursor;
        } else if (key == 0) {
            --actionCursor;
        } else if ((key == 4) || (key == 7)) {
            chosenMenuStart = actionStart;
            chosenMenuItem = actionList[actionCursor];
            return chosenMenuItem;
        } else if ((key == 8) || (key == 9) || (key == 10)) {
            return 20;
        }
        if (actionCursor < 0) {
            actionCursor = 0;
        } else if (actionCursor > (actionList.length - 1)) {
            actionCursor = actionList.length - 1;
        }
        if (actionCursor < actionStart) {
            actionStart = actionCursor;
        }
        if (actionCursor >= actionEnd) {
            actionStart = actionCursor - ((actionEnd - actionStart) - 1);
        }
        return -1;
    }

    private static int[] removeValue(int[] values, int value) {
        int i = 0;
        for (int index = 0; index < values.length; ++index) {
            if (value == values[index])
                continue;
            ++i;
        }
        int[] result = new int[i];
        int count = 0;
        for (int index = 0; index < values.length; ++index) {
            if (value == values[index])
                continue;
            result[count++] = values[index];
        }
        return result;
    }

    private void drawDialog(Graphics graphics, String title) {
        graphics.setColor(4158375);
        graphics.fillRect(0, 0, 128, 149);
        if (null != title) {
            drawFontString(graphics, title, 0, 64, 12, 3);
            graphics.setColor(0);
            graphics.drawLine(7, 19, 121, 19);
        }
        drawFrame(graphics, 0, 0, 128, 149);
    }

    private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        short tileWidth = getSpriteWidth(215);
        short tileHeight = getSpriteHeight(215);
        int left = 0 + tileHeight / 2;
        int top = 0 + tileHeight / 2;
        int innerWidth = 128 - tileHeight;
        int innerHeight = 149 - tileHeight;
        for (int i = left; i < left + innerWidth + tileWidth; i += tileWidth) {
            drawSprite(graphics, 215, i, top);
            drawSprite(graphics, 215, i, top + innerHeight);
        }
        for (int i = top; i < top + innerHeight + tileWidth; i += tileWidth) {
            drawSprite(graphics, 214, left, i);
            drawSprite(graphics, 214, left + innerWidth, i);
        }
        drawSprite(graphics, 252, left, top);
        drawSprite(graphics, 252, left + innerWidth, top);
        drawSprite(graphics, 252, left, top + innerHeight);
        drawSprite(graphics, 252, left + innerWidth, top + innerHeight);
    }

    private void saveMenuState() {
        savedActionList = actionList;
        savedActionCursor = actionCursor;
        savedActionStart = actionStart;
        savedActionEnd = actionEnd;
    }

    private void restoreMenuState() {
        actionList = savedActionList;
        actionCursor = savedActionCursor;
        actionStart = savedActionStart;
        actionEnd = savedActionEnd;
    }

    private void drawSubtitle() {
        wrapText(subtitleText, 0, 107, null == titleText ? 126 : 109);
    }

    private void clearText() {
        choices = null;
        subtitleText = null;
    }

    private void drawMessageScreen(Graphics graphics) {
        drawDialog(graphics, titleText);
        drawWrappedLines(graphics, 0, 7, titleText == null ? 6 : '\u0017', 16777215);
        drawScrollBar(graphics, 117, 23, 4, 109, 16777215);
        drawTitleAndSubtitle(graphics, null, labels[8]);
    }

    private void wrapText(String text, int font, int width, int height) {
        choices = stringWrap(text, 0, width);
        itemCount = choices.size();
        itemScroll = 0;
        itemScrollEnd = Math.min(itemCount, itemScroll + height / m_fontHeights[0]);
    }

    private void drawWrappedLines(Graphics graphics, int font, int x, int y, int color) {
        int i = m_fontHeights[0];
        for (int line = itemScroll; line < itemScrollEnd; ++line)
            drawFontString(graphics, (String) choices.elementAt(line), 0, x, y + (line - itemScroll) * i, 20);
    }

    // Draws the scroll bar of a list only when not all entries fit on screen.
    private void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int color) {
        if (itemScrollEnd - itemScroll == itemCount) {
            return;
        }
        graphics.setColor(blendColor(0, color, 0, 255, 128));
        graphics.fillRect(x, y, 4, 109);
        graphics.setColor(color);
        graphics.fillRect(x, y + itemScroll * 109 / itemCount, 4, (itemScrollEnd - itemScroll) * 109 / itemCount + 1);
    }

    private boolean scrollList(int direction, boolean keepCursor) {
        if (direction == 2) {
            if (!keepCursor) {
                itemSelected = itemScrollEnd - 1;
            }
            if (itemSelected < itemCount - 1) {
                itemSelected++;
                if (itemSelected >= itemScrollEnd) {
                    itemScroll++;
                    itemScrollEnd++;
                }
                return true;
            }
        } else if (direction == 0) {
            if (!keepCursor) {
                itemSelected = itemScroll;
            }
            if (itemSelected > 0) {
                itemSelected--;
                if (itemSelected < itemScroll) {
                    itemScroll--;
                    itemScrollEnd--;
                }
                return true;
            }
        }
        return false;
    }

    private void resetMenu() {
        setMenuItems(optionsMenuItems);
        actionList = updateSoundItems(actionList);
    }

    private void drawOptionsScreen(Graphics graphics) {
        drawDialog(graphics, labels[18]);
        if (21 == actionList[actionCursor] || 22 == actionList[actionCursor]) {
            drawText(graphics, stringWrap(labels[46], 0, 115), 0, 63, 114, 3, 16777215);
        }
        renderMenu(graphics, 25, 36, 78, 102);
        drawTitleAndSubtitle(graphics, labels[13], labels[8]);
    }

    private void selectMenuItem(int index) {
        switch (handleMenuKey(index)) {
            case 20:
                setState(4, false);
                return;
            case 21:
            case 22:
                m_IsSoundsEnabled = !m_IsSoundsEnabled;
                applySound(m_IsSoundsEnabled);
                if (m_IsSoundsEnabled) {
                    soundPlayerPlay(1);
                }
                actionList = updateSoundItems(actionList);
                break;
            default:
                break;
        }
    }

    // Sound menu entries show 21 when sound is on, 22 when it is off.
    private int[] updateSoundItems(int[] items) {
        for (int i = 0; i < items.length; i++) {
            switch (items[i]) {
                case 21:
                case 22:
                    items[i] = m_IsSoundsEnabled ? 21 : 22;
                    break;
                default:
                    break;
            }
        }
        return items;
    }

    private boolean isNameEmpty() {
        if (inputBuffer.length() == 0) {
            return true;
        }
        return false;
    }

    // Only the first letter of a name stays upper case.
    private boolean appendPendingChar() {
        if (inputBuffer.length() < maxInputLength && '\0' != pendingChar) {
            if (0 == inputBuffer.length()) {
                inputBuffer.append(pendingChar);
            } else {
                inputBuffer.append(Character.toLowerCase(pendingChar));
            }
            pendingChar = '\0';
            return true;
        }
        return false;
    }

    private void showPrompt() {
        subtitleText = labels[dialogId];
        drawSubtitle();
    }

    // A choice of 6 confirms the prompt.
    private void answerPrompt(int choice) {
        switch (dialogId) {
            case 40:
                if (choice == 6) {
                    stopGame();
                    return;
                }
                setState(4, false);
                return;
            case 41:
                if (choice == 6) {
                    setState(7, false);
                    return;
                }
                setState(4, false);
                return;
            case 42:
                clearText();
                currentState = 10;
                if (choice == 6) {
                    setState(4, false);
                    return;
                }
                break;
            case 43:
                clearText();
                currentState = 10;
                activityStep = 0;
                if (choice == 6) {
                    cutsceneIndex = 1;
                    setState(13, false);
                    return;
                }
                break;
            case 44:
                if (choice == 6) {
                    try {
                        soundPlayerStopAll();
                        midlet.platformRequest(moreGamesUrl);
                        stopGame();
                        midlet.notifyDestroyed();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                setState(4, false);
                return;
            case 47:
                m_IsSoundsEnabled = choice == 6;
                applySound(m_IsSoundsEnabled);
                setState(3, false);
                return;
            case 64:
            case 65:
            case 66:
                clearText();
                currentState = 10;
                if (choice == 6) {
                    restartLevel();
                    return;
                }
                setState(4, false);
                break;
            default:
                break;
        }
    }

    // The flag is already set by the caller; switching sound off silences every player.
    private void applySound(boolean on) {
        if (!on) {
            soundPlayerStopAll();
        }
    }

    // Game over: back to the autosave made on entering the area, then re-enter the area.
    private void restartLevel() {
        loadGame();
        resumeScreen();
    }

    // Positions outside the map count as blocked (1).
    private int tileAt(int x, int y) {
        int column = x / tileWidth;
        int row = y / tileHeight;
        if (column >= 0 && row >= 0 && column < columns && row < gridHeight) {
            return objectMap[row * columns + column];
        }
        return 1;
    }

    private void setTileAt(int x, int y, int tile) {
        int column = x / tileWidth;
        int row = y / tileHeight;
        if (column >= 0 && row >= 0 && column < columns && row < gridHeight) {
            objectMap[row * columns + column] = (byte) tile;
        }
    }

    private void setObjectAt(int x, int y, int object) {
        int column = (x - mapOriginX) / tileWidth;
        int row = (y - mapOriginY) / tileHeight;
        mapCells[row * mapCols + column] = (byte) object;
    }

    // Reads path points; entry 3 of each point holds the path length up to it.
    private int[][] readPath(DataInputStream stream) throws IOException {
        int[][] points = new int[stream.readByte()][5];
        for (int i = 0; i < points.length; i++) {
            points[i][0] = stream.readShort();
            points[i][1] = stream.readShort();
            points[i][4] = stream.readUnsignedByte();
        }
        int length = 0;
        for (int i = 1; i < points.length; i++) {
            deltaVector[0] = points[i][0] - points[i - 1][0];
            deltaVector[1] = points[i][1] - points[i - 1][1];
            length += approxLength(deltaVector[0], deltaVector[1]);
            points[i][3] = length;
        }
        return points;
    }

    private void setAnimation(int[] actor, int animation) {
        if (animation == this.animation) {
            return;
        }
        this.animation = animation;
        actor[6] = 0;
    }

    private void updateActors(int step) {
        for (int index = 0; index < actors.length; index++) {
            int[] actor = actors[index];
            if (0 == (actor[5] & 1)) {
                switch (actor[4]) {
                    case 0:
                        if (0 == (actor[5] & 2)) {
                            int direction = -1;
                            if (keysDown[1]) {
                                direction = 0;
                            } else if (keysDown[2]) {
                                direction = 1;
                            } else if (keysDown[3]) {
                                direction = 2;
                            } else if (keysDown[0]) {
                                direction = 3;
                            }
                            boolean moved = -1 != direction;
                            if (moved) {
                                actor[3] = direction;
                                actor[6]++;
                                moveActor(actor, walkSpeed);
                                int tile = tileAt(actor[0], actor[1]);
                                if (tile != currentTile) {
                                    if (tile == 1) {
                                        moveActor(actor, -walkSpeed);
                                        actor[6]--;
                                        moved = false;
                                    } else {
                                        // Leaving the previous tile
                                        int previousTile = currentTile;
                                        boolean handled;
                                        switch (currentArea) {
                                            case 0:
                                                switch (previousTile) {
                                                    case 4:
                                                        if (isStateUnlocked(4)) {
                                                            activateEvent(26);
                                                            setActivity(-1);
                                                        }
                                                        handled = true;
                                                        break;
                                                    case 50:
                                                        setActivity(-1);
                                                        handled = true;
                                                        break;
                                                    default:
                                                        handled = false;
                                                        break;
                                                }
                                                break;
                                            case 1:
                                                switch (previousTile) {
                                                    case 7:
                                                        clearMessages();
                                                        // fall through
                                                    case 4:
                                                        activateEvent(27);
                                                        setActivity(-1);
                                                        handled = true;
                                                        break;
                                                    default:
                                                        handled = false;
                                                        break;
                                                }
                                                break;
                                            case 2:
                                                switch (previousTile) {
                                                    case 4:
                                                        setActivity(-1);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                handled = false;
                                                break;
                                            case 3:
                                                switch (previousTile) {
                                                    case 4:
                                                        activateEvent(29);
                                                        setActivity(-1);
                                                        handled = true;
                                                        break;
                                                    default:
                                                        handled = false;
                                                        break;
                                                }
                                                break;
                                            case 4:
                                                switch (previousTile) {
                                                    case 4:
                                                        setActivity(-1);
                                                        handled = true;
                                                        break;
                                                    case 7:
                                                        activateEvent(28);
                                                        setActivity(-1);
                                                        handled = true;
                                                        break;
                                                    default:
                                                        handled = false;
                                                        break;
                                                }
                                                break;
                                            default:
                                                handled = false;
                                                break;
                                        }
                                        if (!handled) {
                                            if (previousTile >= 100) {
                                                setActivity(-1);
                                            } else if (previousTile >= 90) {
                                                setActivity(-1);
                                                clearMessages();
                                            }
                                        }
                                        // Entering the new tile: 100 and up are exits, 90 to 99 buildings
                                        if (!handleAction(actor, tile)) {
                                            if (tile >= 100) {
                                                gatherItem = tile - 100;
                                                if (gatherItem == 3 && !isStateDone(0)) {
                                                    addMessage(labels[266]);
                                                } else {
                                                    setActivity(1);
                                                }
                                            } else if (tile >= 90) {
                                                exitArea = tile - 90;
                                                if (5 == exitArea) {
                                                    setActivity(2);
                                                } else if (!isStateUnlocked(3) && exitArea != 0 && exitArea != 2) {
                                                    addMessage(labels[101]);
                                                } else if (areasOpen[exitArea] > 0) {
                                                    setActivity(2);
                                                } else {
                                                    switch (exitArea) {
                                                        case 2:
                                                            addMessage(labels[96]);
                                                            break;
                                                        case 3:
                                                            addMessage(labels[97]);
                                                            break;
                                                        case 4:
                                                            addMessage(labels[100]);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                        currentTile = tile;
                                    }
                                }
                            }
                            if (!moved) {
                                setAnimation(actor, femaleCharacter ? 3 : 2);
                                break;
                            }
                            setAnimation(actor, femaleCharacter ? 5 : 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Finds the top left cell of the 3x3 block the player stands on.
        int column = (playerPos[0] - mapOriginX) / tileWidth;
        int row = (playerPos[1] - mapOriginY) / tileHeight;
        if (blockX == Integer.MAX_VALUE) {
            switch (mapCells[row * mapCols + column] & 0xff) {
                case 35:
                    blockX = column;
                    blockY = row;
                    break;
                case 39:
                case 40:
                case 41:
                    blockX = column - 1;
                    blockY = row;
                    break;
                case 42:
                    blockX = column - 2;
                    blockY = row;
                    break;
                case 43:
                    blockX = column;
                    blockY = row - 1;
                    break;
                case 44:
                    blockX = column - 1;
                    blockY = row - 1;
                    break;
                case 45:
                    blockX = column - 2;
                    blockY = row - 1;
                    break;
                case 46:
                    blockX = column;
                    blockY = row - 2;
                    break;
                case 47:
                    blockX = column - 1;
                    blockY = row - 2;
                    break;
                case 48:
                    blockX = column - 2;
                    blockY = row - 2;
                    break;
                default:
                    break;
            }
            if (blockX != Integer.MAX_VALUE) {
                blockType = mapCells[(blockY + 1) * mapCols + blockX + 1];
            }
        } else if (column < blockX || row < blockY || column >= blockX + 3 || row >= blockY + 3) {
            blockX = Integer.MAX_VALUE;
        }
    }

    // Directions: 0 right, 1 down, 2 left, 3 up.
    private static void moveActor(int[] actor, int distance) {
        switch (actor[3]) {
            case 0:
                actor[0] += distance;
                return;
            case 1:
                actor[1] += distance;
                return;
            case 2:
                actor[0] -= distance;
                return;
            case 3:
                actor[1] -= distance;
                break;
            default:
                break;
        }
    }

    private int drawActorFrame(Graphics graphics, int[] actor, int animation, int tick) {
        short[][] directions = animFrames[animation];
        short[] sequence = directions[actor[3] % directions.length];
        short frame = sequence[tick % sequence.length];
        drawSprite(graphics, frame, actor[0], actor[1]);
        return frame;
    }

    private int findActor(int type) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i][4] == type) {
                return i;
            }
        }
        return -1;
    }

    private static void setActive(int[] actor, boolean active) {
        if (active) {
            actor[5] &= ~1;
            return;
        }
        actor[5] |= 1;
    }

    private boolean updateActivity() {
        int creature = findCastaway(target[4]);
        switch (activityStep) {
            case 1:
                {
                    setActivityOptions(baseOptions);
                    if (tickCount > lastRestTick + 14400) {
                        addBoxedMessage(labels[99]);
                        showHintOnce(107);
                        activityStep = 0;
                        break;
                    }
                    if (-1 == castawayRecords[creature][5]) {
                        castawayRecords[creature][5] = 0;
                    }
                    int lastVisit = castawayRecords[creature][6];
                    castawayRecords[creature][6] = tickCount;
                    if (((long) tickCount - lastVisit) / 600L >= 24L) {
                        animationId = 229;
                        outcome = 0;
                        activityStep = 4;
                    } else {
                        if (options.length <= 1) {
                            activityStep = 0;
                            break;
                        }
                        activityStep = 2;
                    }
                    playerPos[0] = target[0] + (tileWidth << 1);
                    playerPos[1] = target[1];
                    playerPos[3] = 2;
                    playerPos[6] = 0;
                    viewX = (playerPos[0] + target[0]) / 2;
                    viewY = (playerPos[1] + target[1]) / 2 - getSpriteHeight(267);
                    break;
                }
            case 2:
                if (dancePending) {
                    startMinigame(2, 0, 0);
                }
                this.actionList = options;
                break;
            case 3:
                {
                    int action = this.activeAction;
                    boolean performed;
                    check: {
                        if (-1 == action) {
                            performed = false;
                        } else if (!isStateActive(action)) {
                            performed = false;
                        } else {
                            if (!canApplyEffect(action, 1)) {
                                performed = false;
                            } else {
                                if (23 == action) {
                                    for (int index = 0; index < castawayRecords.length; index++) {
                                        if (0 == castawayRecords[index][9]) {
                                            performed = false;
                                            break check;
                                        }
                                    }
                                }
                                performed = 24 != action && 25 != action ? completeState(action) : false;
                            }
                        }
                    }
                    if (performed) {
                        handleAction(playerPos, currentTile);
                        setActivityOptions(baseOptions);
                    } else {
                        int pendingAction = this.activeAction;
                        boolean started;
                        if (-1 == pendingAction) {
                            started = false;
                        } else {
                            if (!canApplyEffect(pendingAction, 0)) {
                                started = false;
                            } else {
                                if (24 == pendingAction || 25 == pendingAction) {
                                    dancePending = true;
                                }
                                started = activateState(pendingAction);
                            }
                        }
                        if (started) {
                            switch (target[4]) {
                                case 1:
                                    {
                                        completeState(26);
                                        break;
                                    }
                                case 2:
                                    {
                                        completeState(27);
                                        break;
                                    }
                                case 4:
                                    {
                                        completeState(29);
                                        break;
                                    }
                                case 5:
                                    {
                                        completeState(28);
                                        break;
                                    }
                                default:
                                    break;
                            }
                        } else {
                            queueStateMessage(this.activeAction);
                        }
                    }
                    if (!isLoading) {
                        activityStep = 2;
                        break;
                    }
                    activity = 6;
                    activityStep = 1;
                    break;
                }
            case 4:
                animationFrame = 0;
                activityStep++;
                break;
            case 5:
            case 6:
            case 7:
                animationFrame++;
                if (animationFrame >= animFrames[8][0].length) {
                    animationFrame = 0;
                    activityStep++;
                    if (activityStep == 7) {
                        if (outcome == 3) {
                            int item = castawayRecords[creature][4];
                            if (actionLevels[item] > 0) {
                                actionSetModifier(item, -1);
                                castawayRecords[creature][10]++;
                                addBoxedMessage(formatOne(labels[126], labels[actionDefs[item][0]]));
                                adjustFriendship(creature, 30);
                                outcome = 0;
                            } else {
                                addBoxedMessage(formatOne(labels[125], labels[actionDefs[item][0]]));
                                activityStep = 2;
                            }
                            updateMessages(0);
                        }
                        animationId = outcome + 258;
                        break;
                    }
                    if (activityStep == 8) {
                        if (outcome == 0) {
                            animationId = 8;
                            break;
                        }
                        if (outcome == 1) {
                            animationId = 9;
                            break;
                        }
                        activityStep = 2;
                    }
                }
                break;
            case 8:
                animationFrame++;
                if (animationFrame >= animFrames[animationId][0].length) {
                    adjustFriendship(creature, outcomeRewards[outcome]);
                    setActivityOptions(baseOptions);
                    activityStep = 2;
                }
                break;
            default:
                break;
        }
        if (activityStep != 0) {
            return true;
        }
        return false;
    }

    private boolean handleActivityOption(int option) {
        switch (option) {
            case 117:
                {
                    castawayRecords[findCastaway(this.target[4])][9] = 1;
                    addBoxedMessage(labels[92]);
                    setActivityOptions(baseOptions);
                    return true;
                }
            case 118:
                animationId = reactionAnimations[randomInt(reactionAnimations.length)];
                outcome = rollVisitOutcome(animationId);
                activityStep = 4;
                return true;
            case 119:
                animationId = 217;
                outcome = rollVisitOutcome(animationId);
                activityStep = 4;
                return true;
            case 120:
                animationId = 232;
                outcome = 3;
                activityStep = 4;
                return true;
            case 121:
                activityStep = 3;
                return true;
            case 122:
                {
                    short scene = findPlayableMinigame(this.target[4]);
                    int[] savedTarget = this.target;
                    if (scene != -1) {
                        startMinigame(scene, -1, 0);
                    }
                    this.target = savedTarget;
                    setActivityOptions(baseOptions);
                    return true;
                }
            case 123:
                {
                    activityStep = 9;
                    showHintOnce(95);
                    itemSelected = 0;
                    itemScroll = 0;
                    itemCount = 0;
                    choices = null;
                    followCamera = false;
                    return true;
                }
            case 124:
                activityStep = 0;
                return true;
            default:
                return false;
        }
    }

    private void setActivityOptions(int[] available) {
        options = available;
        if (3 == target[4]) {
            options = removeValue(options, 118);
            options = removeValue(options, 119);
        }
        int creature = findCastaway(target[4]);
        if (castawayRecords[creature][5] < 85) {
            options = removeValue(options, 119);
        }
        if (!isQuestReady(creature)) {
            options = removeValue(options, 120);
        }
        if (-1 == activeAction || isStateDone(activeAction)) {
            options = removeValue(options, 121);
        }
        if (-1 == findPlayableMinigame(target[4])) {
            options = removeValue(options, 122);
        }
        if (1 != target[4] || !isStateDone(6)) {
            options = removeValue(options, 123);
        }
        if (!isStateUnlocked(23) || 0 != castawayRecords[creature][9]) {
            options = removeValue(options, 117);
        }
        actionCursor = 0;
        actionStart = 0;
        actionEnd = 0;
    }

    private void activateEvent(int event) {
        if (-1 != activeAction && !isStateUnlocked(activeAction) && 4 != taskStates[event]) {
            taskStates[event] = 1;
            activateState(event);
        }
    }

    private int rollVisitOutcome(int animation) {
        int creature = findCastaway(target[4]);
        castawayRecords[creature][8]++;
        castawayRecords[creature][7] = tickCount;
        if (castawayRecords[creature][8] <= 5) {
            return 0;
        }
        if (0 == randomInt(2)) {
            return 1;
        }
        return 2;
    }

    private void drawReaction(Graphics graphics, int[] position) {
        drawSprite(graphics, 262, position[0], position[1] - 45);
        drawSprite(graphics, animationId, position[0] - 1, position[1] - 45);
    }

    private void useItem(int item, int delta) {
        if (!actionSetModifier(item, delta)) {
            return;
        }
        entryCounterSetModifier(2, -1);
        spawnEffect(playerPos[0], playerPos[1], -heightAt(playerPos[0], playerPos[1]));
        if (21 != item) {
            // Change the map tile under the companion depending on the item used
            int column = (playerPos[0] - mapOriginX) / tileWidth;
            int row = (playerPos[1] - mapOriginY) / tileHeight;
            int tile = mapCells[row * mapCols + column] & 0xff;
            switch (item) {
                case 0:
                case 4:
                case 14:
                case 15:
                    tile = 17;
                    break;
                case 1:
                case 2:
                    row -= 2;
                    tile = 44;
                    break;
                case 3:
                    {
                        int centerColumn = column;
                        int centerRow = row;
                        for (column = centerColumn - 1; column <= centerColumn + 1; column++) {
                            for (row = centerRow - 1; row <= centerRow + 1; row++) {
                                if ((mapCells[row * mapCols + column] & 0xff) == 78) {
                                    mapCells[row * mapCols + column] = 77;
                                    return;
                                }
                            }
                        }
                        return;
                    }
                case 5:
                    tile = 8;
                    break;
                default:
                    break;
            }
            mapCells[row * mapCols + column] = (byte) tile;
        }
    }

    // Short ring rising from (x, y + z), drawn by paint for 500 ms.
    private void spawnEffect(int x, int y, int z) {
        effectX = x;
        effectY = y + z;
        effectStart = frameTime;
    }

    // Height of the graphic tile at map point (x, y).
    private int heightAt(int x, int y) {
        return getSpriteHeight(mapCells[(y - mapOriginY) / tileHeight * mapCols + (x - mapOriginX) / tileWidth] & 0xff);
    }

    private void setActivity(int activity) {
        this.activity = activity;
        activityStep = 0;
        target = null;
        activeAction = -1;
        activityTime = 0;
        daysMessage = null;
        new StringBuffer().append("Activity_SetCurrent: ").append(activity).toString();
    }

    private void drawHint(Graphics graphics, short animation) {
        if (!messageBoxed) {
            drawSprite(graphics, animation, graphics.getClipX(), graphics.getClipY() + graphics.getClipHeight());
        }
    }

    private void clearMessages() {
        messageLines = null;
        messageBoxed = false;
        messageTimer = 0;
        messageScroll = 0;
        messages.removeAllElements();
        pendingHint = false;
    }

    private void addMessage(String message) {
        messages.addElement(message);
    }

    private void addBoxedMessage(String message) {
        String boxed = new StringBuffer().append(message).append("\n").append("box").toString();
        int index;
        // Boxed messages are queued after the other boxed ones but before plain messages
        for (index = 0; index < messages.size() && ((String) messages.elementAt(index)).endsWith("box"); index++) {}
        messages.insertElementAt(boxed, index);
        if (null != messageLines && !messageBoxed) {
            messageTimer = 0;
        }
    }

    private void showHintOnce(int textId) {
        if (-1 != shownHints.indexOf(new Integer(textId))) {
            return;
        }
        shownHints.addElement(new Integer(textId));
        addBoxedMessage(labels[textId]);
    }

    private void addOrMergeMessage(String message) {
        for (int index = 0; index < messages.size(); index++) {
            String queued = (String) messages.elementAt(index);
            if (toTemplate(message).equals(toTemplate(queued))) {
                String queuedNumber = extractNumber(queued);
                String newNumber = extractNumber(message);
                if (null != queuedNumber && null != newNumber) {
                    messages.setElementAt(formatOne(toTemplate(queued), new Integer(Integer.parseInt(queuedNumber) + Integer.parseInt(newNumber))), index);
                }
                return;
            }
        }
        messages.addElement(message);
    }

    private boolean hasMessage() {
        if (messageLines != null) {
            return true;
        }
        return false;
    }

    private boolean updateMessages(int elapsed) {
        if (0 == messageTimer) {
            messageLines = null;
            messageBoxed = false;
            messageScroll = 0;
            if (!messages.isEmpty()) {
                messageLines = stringWrap((String) messages.firstElement(), 0, 122);
                if (messageLines.lastElement().equals("box")) {
                    messageBoxed = true;
                    messageLines.removeElementAt(messageLines.size() - 1);
                }
                messages.removeElementAt(0);
                messageTimer = messageBoxed ? Integer.MAX_VALUE : 2000;
            }
        }
        if (messageTimer == Integer.MAX_VALUE) {
            return true;
        }
        messageTimer = Math.max(0, messageTimer - elapsed);
        return false;
    }

    private void drawMessages(Graphics graphics) {
        if (null == messageLines) {
            return;
        }
        int lineHeight = m_fontHeights[0];
        int boxHeight = Math.min(visibleLines, messageLines.size()) * lineHeight;
        graphics.setColor(4158375);
        graphics.fillRect(0, 0, 128, boxHeight + 4);
        graphics.setColor(1919859);
        graphics.drawRect(0, 0, 128, boxHeight + 4);
        int end = Math.min(this.messageScroll + visibleLines, messageLines.size());
        for (int line = this.messageScroll; line < end; line++) {
            drawFontString(graphics, (String) messageLines.elementAt(line), 0, 3, 2 + (line - this.messageScroll) * lineHeight, 20);
        }
        if (messageLines.size() > visibleLines) {
            graphics.setColor(blendColor(0, 16777215, 0, 255, 128));
            graphics.fillRect(125, 2, 4, boxHeight);
            graphics.setColor(16777215);
            graphics.fillRect(125, 2 + this.messageScroll * boxHeight / messageLines.size(), 4, visibleLines * boxHeight / messageLines.size() + 1);
        }
        if (messageBoxed) {
            drawTitleAndSubtitle(graphics, labels[3], null);
        }
    }

    // Returns the first run of digits and minus signs in the text, or null if there is none
    private static String extractNumber(String text) {
        int start = -1;
        int end;
        for (end = 0; end < text.length(); end++) {
            char charAt;
            if ((charAt = text.charAt(end)) != '-' && !Character.isDigit(charAt)) {
                if (start != -1) {
                    break;
                }
            } else if (start == -1) {
                start = end;
            }
        }
        if (start == -1) {
            return null;
        }
        return text.substring(start, end);
    }

    // Replaces the number in the text with "%1" so that messages differing only in it can be merged
    private String toTemplate(String text) {
        String number = extractNumber(text);
        if (null == number) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, text.indexOf(number))).append("%1")
                .append(text.substring(text.indexOf(number) + number.length())).toString();
    }

    private boolean setMenuOpen(boolean menuOpen) {
        if (menuOpen && menuBlocked) {
            return false;
        }
        this.paused = menuOpen;
        int overlay = chosenMenuItem;
        chosenMenuItem = -1;
        if (!this.paused) {
            closePanel();
            if (33 == overlay) {
                showSlotMenu(false);
            }
        } else {
            prepareMenu();
            currentPauseMenu = pauseMenuItems;
            if (activityStep != 0) {
                currentPauseMenu = removeValue(currentPauseMenu, 33);
                currentPauseMenu = removeValue(currentPauseMenu, 280);
                currentPauseMenu = removeValue(currentPauseMenu, 281);
                currentPauseMenu = removeValue(currentPauseMenu, 282);
                currentPauseMenu = removeValue(currentPauseMenu, 284);
            }
            setMenuItems(currentPauseMenu);
        }
        return true;
    }

    // Keeps the list state while the pause menu is open; closePanel() restores it.
    private void prepareMenu() {
        savedEntrySelected = itemSelected;
        savedEntryTop = itemScroll;
        savedEntryBottom = itemScrollEnd;
        savedEntryCount = itemCount;
    }

    private static void drawProgressBar(Graphics graphics, int x, int y, int width, int percent) {
        if (percent > 0) {
            graphics.setColor(6736246);
            graphics.fillRect(x, y - 3, percent * width / 100, 7);
        }
        graphics.setColor(0);
        graphics.drawRect(x, y - 3, width, 7);
    }

    private void drawJournal(Graphics graphics) {
        itemScrollEnd = itemScroll + 1;
        int visible = 0;
        for (int index = 0; index < castawayRecords.length; index++) {
            if (castawayRecords[index][5] != -1) {
                if (visible == itemSelected) {
                    drawFontString(graphics, labels[castawayRecords[index][1]], 0, 8, 25, 20);
                    drawProgressBar(graphics, 8, 39, 35, castawayRecords[index][5]);
                    drawSprite(graphics, castawayRecords[index][3], 104, 36);
                    choices = stringWrap(labels[castawayRecords[index][2]], 0, 105);
                    int lineHeight = m_fontHeights[0];
                    linesPerPage = 86 / lineHeight;
                    for (int line = this.linePage; line < Math.min(this.linePage + linesPerPage, choices.size()); line++) {
                        drawFontString(graphics, (String) choices.elementAt(line), 0, 8, 49 + (line - this.linePage) * lineHeight, 20);
                    }
                    if (linesPerPage < choices.size()) {
                        drawTitleAndSubtitle(graphics, labels[4], null);
                    }
                }
                visible++;
            }
        }
        itemCount = visible;
        itemScrollEnd = Math.min(itemScrollEnd, itemCount);
        if (itemCount > 0) {
            drawScrollBar(graphics, 115, 26, 4, 109, 13017615);
        }
    }

    private void openPanel(int openedPanel) {
        savedEntrySelected = itemSelected;
        savedEntryTop = itemScroll;
        savedEntryBottom = itemScrollEnd;
        savedEntryCount = itemCount;
        this.shownPanel = openedPanel;
        chosenMenuItem = openedPanel;
        itemSelected = 0;
        itemScroll = 0;
        itemCount = 0;
        choices = null;
        linePage = 0;
    }

    private void closePanel() {
        shownPanel = 0;
        chosenMenuItem = -1;
        choices = null;
        itemSelected = savedEntrySelected;
        itemScroll = savedEntryTop;
        itemScrollEnd = savedEntryBottom;
        itemCount = savedEntryCount;
    }

    private void drawPanelBackground(Graphics graphics, String title) {
        graphics.setColor(15061324);
        graphics.fillRect(0, 0, 128, 149);
        drawFrame(graphics, 0, 0, 128, 149);
        drawFontString(graphics, title, 0, 61, 16, 3);
        graphics.setColor(0);
        graphics.drawLine(8, 23, 114, 23);
    }

    private void showSlotMenu(boolean show) {
        if (show) {
            int count = 0;
            for (int slot = 0; slot < areasOpen.length; slot++) {
                if (areasOpen[slot] == 1 && visitedAreas[slot] && currentArea != slot) {
                    count++;
                }
            }
            travelMenu = new int[count];
            int next = 0;
            for (int slot = 0; slot < areasOpen.length; slot++) {
                if (areasOpen[slot] == 1 && visitedAreas[slot] && currentArea != slot) {
                    travelMenu[next++] = slot + 108;
                }
            }
            saveMenuState();
            setMenuItems(travelMenu);
            return;
        }
        restoreMenuState();
    }

    private void readRecipes(DataInputStream stream) throws IOException {
        recipeIds = new int[stream.readShort()];
        recipeRequirements = new int[recipeIds.length][];
        for (int recipe = 0; recipe < recipeIds.length; recipe++) {
            recipeIds[recipe] = stream.readInt();
            // Pairs of item index and required count
            recipeRequirements[recipe] = new int[2 * stream.readShort()];
            int position = 0;
            while (position < recipeRequirements[recipe].length) {
                recipeRequirements[recipe][position++] = stream.readInt();
                recipeRequirements[recipe][position++] = stream.readByte();
            }
        }
    }

    private boolean canCraft(int recipe) {
        if (recipe >= 0 && recipe < recipeIds.length) {
            int[] requirements = recipeRequirements[recipe];
            for (int position = 0; position < requirements.length; position += 2) {
                if (actionLevels[requirements[position]] < requirements[position + 1]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private void resumeScreen() {
        paused = false;
        int previousScreen = this.currentState;
        this.currentState = 11;
        soundPlayerStopAll();
        exitState(previousScreen);
        enterState(10);
        this.currentState = 10;
    }

	private void buildSummary()
	{
		int doneCount = 0;
		int fullCount = 0;

		for (int i = 0; i < taskStates.length; i++)
		{
			doneCount += isStateDone(i) ? 1 : 0;
		}

		for (int i = 0; i < castawayRecords.length; i++)
		{
			fullCount += 50 <= castawayRecords[i][5] ? 1 : 0;
		}

		summaryValues = new int[4];
		summaryValues[0] = clockDay;
		summaryValues[1] = scoreTotal;
		summaryValues[2] = doneCount;
		summaryValues[3] = fullCount;
		summaryLabels = new int[] {67, 68, 69, 70};
	}

	private void drawSummary(Graphics g)
	{
		drawDialog(g, titleText);
		
		int spacing = m_fontHeights[0];
		drawFontString(g, labels[71], 0, 64, 36, 33);
		drawProgressBar(g, 15, 41, 95, motiveAverage);

		for (int row = 0; row < summaryLabels.length; row++)
		{			
			int y = 47 + row * spacing;
			int labelId = summaryLabels[row];
			drawFontString(g, labels[labelId], 0, 12, y, 20);
			drawFontString(g, new Integer(summaryValues[row]).toString(), 0, 114, y, 24);
		}
		
		drawTitleAndSubtitle(g, labels[3], null);
	}

	private void updateStage(int elapsed)
	{
		choices = null;

		if (stageStep < cutscenes[cutsceneIndex].length)
		{
			int labelId = cutscenes[cutsceneIndex][stageStep][0];
			choices = stringWrap(labels[labelId], 0, 107);
			
			if (nextTickTime >= cutscenes[cutsceneIndex][stageStep][1])
			{
				nextTickTime -= cutscenes[cutsceneIndex][stageStep][1];
				stageStep++;
			}
		}
		else
			switch (cutsceneIndex)
			{
				case 0:
					repaintNow();
					resumeScreen();

					return;
				case 1:
				{
					titleText = labels[34];
					setState(12, false);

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
				pendingChar = '\u0000';
				this.maxInputLength = 8;
				this.isActive = false;
				this.inputBuffer = new StringBuffer();
				this.inputBuffer.append(this.playerName);

				break;
			}
			case 13:
			{
				GameCanvas self = this;

				if (1 == self.cutsceneIndex)
				{
					if (self.isStateDone(20))
					{
						cutscenes[self.cutsceneIndex] = new int[][] { { 78, 5000 }, { 79, 5000 }, { 80, 5000 }, { 81, 5000 }};
					}
					else
					{
						cutscenes[self.cutsceneIndex] = new int[][] { { 78, 5000 }, { 79, 5000 }, { 81, 5000 }};
					}
				}

				self.nextTickTime = 0;
				self.stageStep = 0;
				self.updateStage(0);

				if (0 == self.cutsceneIndex)
				{
					self.soundPlayerPlay(3);
				}

				break;
			}
			case 6:
			{
				resetMenu();

				break;
			}
			case 5:
			{
				drawSubtitle();

				break;
			}
			case 7:
			{
				loadImage(8);
				loadImage(5);
				this.setMenuItems(characterMenu);

				break;
			}
			case 9:
			{
				showPrompt();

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
				halfStep = getSpriteHeight(267) / 2;
				self.isLoading = false;
				self.followCamera = true;
				self.worldVisible = true;
				self.menuOpenedForPanel = false;
				self.activity = -1;
				this.activityStep = 0;
				GameCanvas self2 = self;
				visibleLines = 132 / self2.m_fontHeights[0];
				self.soundPlayerStopAll();
				Thread.yield();

				try
				{
					DataInputStream levelStream = openResource("/Levels.bin", self.currentArea);
					int[] levelIds = self.currentArea == 3 ? area3Images : areaImages;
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

									if (self4.runSpriteScript(image.getGraphics(), tileIndex, -spriteBounds[tileIndex << 2], -spriteBounds[(tileIndex << 2) + 1], 0))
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
					DataInputStream routeStream = openResource("/Levels.bin", self.currentArea + 6);
					DataInputStream routeReader = routeStream;
					GameCanvas self5 = self;
					self.actors = new int[routeReader.readUnsignedByte()][9];
					self5.drawOrder = new int[self5.actors.length];
					self5.playerPos = self5.actors[0];

					for (int index = 0; index < self5.actors.length; index++)
					{
						int[] objectData;
						(objectData = self5.actors[index])[4] = routeReader.readUnsignedByte();
						objectData[0] = routeReader.readShort();
						objectData[1] = routeReader.readShort();
						objectData[7] = routeReader.readByte();
						self5.drawOrder[index] = index;
					}

					new StringBuffer().append("Objects loaded: ").append(self5.actors.length).toString();
					self5.levelRoutes = new int[routeReader.readShort()][][];

					for (int index = 0; index < self5.levelRoutes.length; index++)
					{
						self5.levelRoutes[index] = self5.readPath(routeReader);
					}

					new StringBuffer().append("Routes loaded: ").append(self5.levelRoutes.length).toString();

					for (int index = 0; index < self5.actors.length; index++)
					{
						int[] objectData = self5.actors[index];
						
						switch (objectData[4])
						{
							case 0:
								this.animation = -1;
								this.setAnimation(objectData, this.femaleCharacter ? 3 : 2);
								
								break;
						}
					}

					self5.blockX = Integer.MAX_VALUE;
					this.blockY = Integer.MAX_VALUE;
					routeStream.close();
				}
				catch (Exception ignored)
				{
				}

				Thread.yield();
				loadImage(12);
				Thread.yield();
				loadImage(self2.femaleCharacter ? 5 : 8);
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
				int[] items = mainMenuItems;

				if (self.isNotFinished())
				{
					items = removeValue(items, 30);
				}

				if (0 == moreGamesMode)
				{
					items = removeValue(items, 32);
				}

				self.setMenuItems(items);

				for (int slot = 0; slot < self.actionList.length; slot++)
				{
					if (self.chosenMenuItem == self.actionList[slot])
					{
						self.actionCursor = slot;
						self.actionStart = self.chosenMenuStart;
					}
				}

				break;
			}
			case 3:
			{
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
				inputBuffer = null;
				this.isActive = true;

				break;
			}
			case 13:
			{
				choices = null;

				break;
			}
			case 9:
			{
				clearText();

				break;
			}
			case 6:
			{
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
				setMenuItems((int[]) null);
				releaseImage(5);
				releaseImage(8);

				break;
			}
			case 10:
			{
				GameCanvas self = this;
				duration = 100;
				self.levelRoutes = null;
				this.playerPos = null;
				this.actors = null;
				this.drawOrder = null;
				self.tileImages = null;
				this.mapCells = null;
				this.objectMap = null;
				self.clearMessages();
				releaseImage(15);
				releaseImage(14);
				releaseImage(self.femaleCharacter ? 5 : 8);
				releaseImage(12);

				break;
			}
			case 12:
			{
				soundPlayerStopAll();
				this.summaryValues = null;
				this.summaryLabels = null;

				break;
			}
			case 4:
			{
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
			repaintNow();
		}

		exitState(previous);
		enterState(newState);
		currentState = newState;
	}

	private void restartState()
	{
		int saved = currentState;
		this.currentState = 0;
		this.repaintNow();
		this.currentState = saved;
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
					self.selectedLanguage = settings.readByte();
					self.vibraEnabled = settings.readBoolean();
					settings.close();
				}
				catch (Exception ignored)
				{
				}

				new StringBuffer().append("LoadSettings: m_stringsLangIndex = ").append(self.selectedLanguage).toString();
				new StringBuffer().append("LoadSettings: m_IsVibraEnabled   = ").append(self.vibraEnabled).toString();
			}

			DataInputStream binStream = new DataInputStream(getClass().getResourceAsStream("/bin.all"));

			loadFonts(binStream);

			loadStrings(binStream);

			setState(1, false);
			repaintNow();

			loadSpriteData(binStream);

			DataInputStream reader = binStream;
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
			new StringBuffer().append(this.animFrames.length).append(" clips loaded").toString();

			soundLoad(binStream);

			loadEffects(binStream);

			readEffects(binStream);

			readCastaways(binStream);

			loadWeights(binStream);

			readRecipes(binStream);

			readMinigameInfo(binStream);

			binStream.close();
			resetState();
			loadGame();
			
			frameTime = System.currentTimeMillis();
			String moreGamesImpl = midlet.getAppProperty("MoreGames-Impl");
			String moreGamesWapUri = midlet.getAppProperty("MoreGames-WAP_URI");

			if (moreGamesImpl != null)
			{
				String mode;
				
				if (!(mode = moreGamesImpl.toLowerCase().trim()).equals("static") && !mode.equals("wap") && !mode.equals("wapstatic"))
				{
					moreGamesMode = 0;
					moreGamesUrl = null;
				}
				else if (mode.equals("wap"))
				{
					if (moreGamesWapUri != null && !moreGamesWapUri.trim().equals(""))
					{
						moreGamesMode = 2;
						moreGamesUrl = moreGamesWapUri.trim();
					}
					else
					{
						moreGamesMode = 0;
						moreGamesUrl = null;
					}
				}
				else if (mode.equals("wapstatic"))
				{
					if (moreGamesWapUri != null && !moreGamesWapUri.trim().equals(""))
					{
						moreGamesMode = 2;
						moreGamesUrl = moreGamesWapUri.trim();
					}
					else
					{
						moreGamesMode = 1;
						moreGamesUrl = null;
					}
				}
				else if (mode.equals("static"))
				{
					moreGamesMode = 1;
					moreGamesUrl = null;
				}
			}

			loadImage(10);
			titleText = null;
			dialogId = 47;
			leftSoftkeyLabel = 6;

			rightSoftkeyLabel = 7;
			setState(9, false);
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	final void setPaused(boolean paused)
	{
		if (destroyed)
		{
			return;
		}

		pausedRequest = paused;

		if (pausedRequest)
		{
			
			switch (currentState)
			{
				case 10:
				case 11:
					this.setMenuOpen(true);
					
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
		menuBlocked = false;
		destroyed = true;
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
					soundPlayerInterruptAll(false);
					this.clearKeyStates();
				}
				else
				{
					soundPlayerInterruptAll(true);
					frameTime = System.currentTimeMillis();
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

				frameTime = System.currentTimeMillis();
			}
			else
			{
				int delta;

				do
				{
					Thread.yield();
				}
				while ((delta = (int)(System.currentTimeMillis() - frameTime)) < (duration));

				frameTime += delta;
				GameCanvas self = this;

				switch (currentState)
				{
					case 4:
					{

						if (!self.soundPlayerIsPlaying(0))
						{
							this.soundPlayerPlay(0);
						}

						break;
					}
					case 3:
					{
						int step = delta;
						self.splashTime += step;

						break;
					}
					case 8:
					{

						if ((int)((frameTime) - this.lastTapTime) >= 1000)
						{
							this.appendPendingChar();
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
				repaintNow();
			}
		}

		saveGame();
		midlet.notifyDestroyed();
	}

	protected final void paint(Graphics g) {
		String str;
		int i, j, k, r, p, q, u, px, py;
		switch (currentState) {
			case 1:
				g.setColor(0);
				g.fillRect(0, 0, 128, 149);
				// falls through: the loading message is drawn over the cleared screen
			case 0:
			case 11: {
				str = labels[2];
				int boxHeight = m_fontHeights[0] << 1;
				int boxWidth = stringGetWidth(0, str) + boxHeight;
				g.setColor(0);
				g.fillRoundRect((128 - boxWidth) / 2, (149 - boxHeight) / 2, boxWidth, boxHeight, boxHeight, boxHeight);
				drawFontString(g, str, 0, 64, 74, 3);
				break;
			}
			case 2: {
				if (null != m_stringsList && null != m_stringsList[0]) {
					int clipX = g.getClipX();
					int clipY = g.getClipY();
					int clipWidth = g.getClipWidth();
					int clipHeight = g.getClipHeight();
					g.setColor(0);
					g.fillRect(clipX, clipY, clipWidth, clipHeight);
					int lineHeight = m_fontHeights[0] + 4;
					int top = clipHeight / 2 - m_stringsList.length * lineHeight / 2;
					for (i = 0; i < m_stringsList.length; ++i) {
						if (i == selectedLanguage) {
							g.setColor(16777215);
							g.fillRect(clipX + (clipWidth - 80) / 2, clipY + top + i * lineHeight, 80, lineHeight);
						}
						drawFontString(g, m_stringsList[i][1], 0, clipX + clipWidth / 2,
								clipY + top + i * lineHeight + lineHeight / 2, 3);
					}
				}
				break;
			}
			case 3:
				g.setColor(0);
				g.fillRect(0, 0, 128, 149);
				switch (splashTime / 3000) {
					case 0:
						drawSprite(g, 346, 64, 74);
						break;
					case 1:
						drawSprite(g, m_splashSprites[selectedLanguage], 64, 74);
						break;
					default:
						setState(4, false);
						break;
				}
				break;
			case 4:
				g.setColor(4158119);
				g.fillRect(0, 0, 128, 149);
				drawSprite(g, m_titleSprites[selectedLanguage], 64, 0);
				renderMenu(g, 25, 36, 78, 102);
				drawTitleAndSubtitle(g, labels[13], null);
				break;
			case 5:
				drawMessageScreen(g);
				break;
			case 6:
				drawOptionsScreen(g);
				break;
			case 7: {
				drawDialog(g, labels[28]);
				renderMenu(g, 31, 26, 66, 31);
				g.setColor(6921417);
				g.fillRect(46, 60, 36, 66);
				g.setColor(1919859);
				g.drawRect(46, 60, 36, 66);
				short[] gr = animFrames[0 == actionCursor ? 0 : 5][1];
				drawSprite(g, gr[(int) (frameTime / 300L % gr.length)], 64, 107);
				drawTitleAndSubtitle(g, labels[13], labels[8]);
				break;
			}
			case 8: {
				drawDialog(g, labels[29]);
				str = inputBuffer.toString();
				int textWidth = stringGetWidth(0, str);
				int textLeft = 64 - textWidth / 2;
				g.setColor(4192823);
				// the cursor box is as wide as the pending character, or a '0' when there is none
				int cursorWidth = stringGetWidth(0, String.valueOf('\0' != pendingChar ? pendingChar : '0'));
				g.fillRect(textLeft + textWidth, 74, cursorWidth, m_fontHeights[0]);
				drawFontString(g, str, 0, textLeft, 74, 20);
				if ('\0' != pendingChar) {
					drawFontString(g, String.valueOf(pendingChar), 0, textLeft + textWidth, 74, 20);
				}
				drawText(g, stringWrap(labels[58], 0, 107), 0, 64, 132, 33, 16777215);
				drawTitleAndSubtitle(g, isNameEmpty() ? null : labels[3], labels[8]);
				break;
			}
			case 9: {
				if (dialogId == 47) {
					g.setColor(0);
					g.fillRect(0, 0, 128, 149);
				} else {
					drawDialog(g, titleText);
				}
				int right = m_fontHeights[0];
				int top = 77 - (titleText == null ? 6 : 0);
				for (int gap = itemScroll; gap < itemScrollEnd; ++gap) {
					drawFontString(g, (String) choices.elementAt(gap), 0, 64,
							top - itemCount * right / 2 + (gap - itemScroll) * right,
							17);
				}
				drawTitleAndSubtitle(g, leftSoftkeyLabel != -1 ? labels[leftSoftkeyLabel] : null,
						rightSoftkeyLabel != -1 ? labels[rightSoftkeyLabel] : null);
				break;
			}
			case 10: {
				if (followCamera) {
					g.translate(centerX - viewX - g.getTranslateX(),
							centerY - viewY - g.getTranslateY());
					if (worldVisible) {
						// only the tiles inside the clip area are drawn
						i = Math.max(0, (g.getClipX() - mapOriginX)
								/ tileWidth);
						j = Math.max(0, (g.getClipY() - mapOriginY)
								/ tileHeight);
						k = Math.min(mapCols, i
								+ (g.getClipWidth() + (tileWidth - 1))
								/ tileWidth + 1);
						r = Math.min(mapRows, j
								+ (g.getClipHeight() + (tileHeight - 1))
								/ tileHeight + 1);
						for (p = j; p < r; ++p) {
							u = p * mapCols + i;
							px = mapOriginX + tileWidth * i;
							py = mapOriginY + tileHeight * p;
							for (q = i; q < k; ++q) {
								g.drawImage(tileImages[mapCells[u] & 0xff],
										px, py, 20);
								++u;
								px += tileWidth;
							}
						}
						// sort the draw order by y so that lower entities are drawn on top
						int length = actors.length;
						boolean sorted;
						do {
							sorted = false;
							for (int idx = 0; idx < length - 1; ++idx) {
								if (actors[drawOrder[idx]][1] > actors[drawOrder[idx + 1]][1]) {
									int side = drawOrder[idx];
									drawOrder[idx] = drawOrder[idx + 1];
									drawOrder[idx + 1] = side;
									sorted = true;
								}
							}
						} while (sorted == true);
						for (int order = 0; order < length; ++order) {
							int[] ed = actors[drawOrder[order]];
							if (0 != (ed[5] & 1)) {
								continue;
							}
							switch (ed[4]) {
								case 0:
									if (0 != (ed[5] & 2)) {
										setAnimation(ed, femaleCharacter ? 6 : 4);
									}
									drawActorFrame(g, ed, animation,
											ed[6]);
									break;
								case 1:
									drawSprite(g, 112, ed[0],
											ed[1]);
									break;
								case 2:
									drawSprite(g, 114, ed[0],
											ed[1]);
									break;
								case 3:
									drawSprite(g, 113, ed[0],
											ed[1]);
									break;
								case 4:
									drawSprite(g, 111, ed[0],
											ed[1]);
									break;
								case 5:
									drawSprite(g, 110, ed[0],
											ed[1]);
									break;
								case 8:
									drawActorFrame(g, ed, 20, tickCount);
									break;
							}
						}
						if (Integer.MAX_VALUE != blockX) {
							i = mapOriginX + blockX
									* tileWidth;
							j = mapOriginY + blockY
									* tileHeight;
							switch (blockType) {
								case 40:
									runSpriteScript(g, 287, i, j, 0);
									break;
								case 41:
									runSpriteScript(g, 288, i, j, 0);
									break;
								case 44:
									runSpriteScript(g, 284, i, j, 0);
									break;
							}
						}
						if (frameTime - effectStart < 500L) {
							k = (int) (frameTime - effectStart);
							r = 2 + k / 50;
							g.setColor(16777215);
							g.drawArc(effectX - r, effectY - k / 25 - r, r << 1, r << 1, 0, 360);
						}
					}
					switch (activity) {
						case 0:
							switch (activityStep) {
								case 0:
									drawHint(g, (short) 204);
									break;
								case 2:
									if (!messageBoxed) {
										g.translate(-g.getTranslateX(),
												-g.getTranslateY());
										renderMenu(g, 25, 36, 78, 102);
										drawTitleAndSubtitle(g,
												labels[13],
												labels[8]);
									}
									break;
								case 5:
									drawReaction(g, playerPos);
									break;
								case 6:
									drawReaction(g, target);
									if (1 == outcome) {
										drawSprite(g, 213, target[0],
												target[1]);
									}
									break;
								case 7:
									drawReaction(g, playerPos);
									drawReaction(g, target);
									break;
								case 8:
									drawActorFrame(g, playerPos, animationId, animationFrame);
									drawActorFrame(g, target, animationId, animationFrame);
									break;
								case 9: {
									g.translate(-g.getTranslateX(),
											-g.getTranslateY());
									drawPanelBackground(g, labels[actionDefs[recipeIds[itemSelected]][0]]);
									int right = m_fontHeights[0];
									itemScrollEnd = itemScroll + 1;
									int recipeCount = 0;
									for (int recipe = 0; recipe < recipeIds.length; recipe++) {
										if (recipeCount == itemSelected) {
											int top = 26;
											for (int req = 0; req < recipeRequirements[recipe].length; req += 2) {
												int action = recipeRequirements[recipe][req];
												drawFontString(g, labels[actionDefs[action][0]], 0,
														12, top, 20);
												int needed = recipeRequirements[recipe][req + 1];
												int owned = Math.min(actionLevels[action], needed);
												drawFontString(g,
														new StringBuffer()
																.append(owned)
																.append(" / ")
																.append(needed)
																.toString(),
														0, 83, top, 20);
												top += right;
											}
											int labelTop = 26 + (right << 2);
											drawFontString(g, labels[279], 0,
													61, labelTop,
													17);
											int effectTop = labelTop + right + right;
											int[] item = actionEffects[recipeIds[recipe]];
											for (int effect = 0; effect < item.length; effect += 2) {
												int spacing = 106 / (item.length / 2);
												int x = 8 + (effect >> 1) * spacing + spacing / 2;
												String name = labels[entryCounterGetWeightId(item[effect])];
												String bonus = new StringBuffer()
														.append("+")
														.append(item[effect + 1])
														.toString();
												drawFontString(g, name, 0,
														x, effectTop,
														17);
												drawFontString(g, bonus, 0,
														x,
														effectTop + right,
														17);
											}
										}
										recipeCount++;
									}
									itemCount = recipeCount;
									itemScrollEnd = Math.min(itemScrollEnd,
											itemCount);
									if (itemCount > 0) {
										drawScrollBar(g, 115, 26, 4,
												109, 13017615);
									}
									if (!messageBoxed) {
										drawTitleAndSubtitle(g, canCraft(itemSelected) ? labels[14] : null,
												labels[8]);
									}
									break;
								}
							}
							if (9 != activityStep) {
								g.translate(-g.getTranslateX(), -g.getTranslateY());
								int[] ah = castawayRecords[findCastaway(target[4])];
								drawSprite(g, 218, 117, 9);
								drawSprite(g, ah[3], 117, 9);
								int barWidth = 100 - ah[5];
								g.setColor(16711680);
								g.fillRect(124, 0, 3, barWidth * 18 / 100);
							}
							break;
						case 1:
							switch (activityStep) {
								case 0:
									drawHint(g, (short) 202);
									break;
							}
							break;
						case 2:
							switch (activityStep) {
								case 0:
									drawHint(g, (short) 205);
									break;
							}
							break;
						case 3:
							switch (activityStep) {
								case 0:
									drawHint(g, (short) 202);
									break;
								case 1:
									drawSprite(g, 203, viewX, viewY);
									drawSprite(g, femaleCharacter ? 143 : 264, viewX, viewY);
									break;
							}
							break;
						case 4:
							switch (activityStep) {
								case 1:
									drawSprite(g, 203, viewX, viewY);
									break;
							}
							break;
						case 5:
							switch (activityStep) {
								case 0:
									drawHint(g, (short) 202);
									break;
								case 2: {
									short[] frames = animFrames[10][0];
									drawSprite(g,
											frames[(int) Math.abs(frameTime
													/ 300L % frames.length)],
											viewX, viewY);
									break;
								}
							}
							break;
						case 6:
							switch (activityStep) {
								case 1:
									g.translate(-g.getTranslateX(),
											-g.getTranslateY());
									switch (subMode) {
										case 0: {
											g.setColor(426937);
											g.fillRect(0, 0, 128, 149);
											for (k = 0; k < flyingObjects.size(); ++k) {
												int[] hk = (int[]) flyingObjects.elementAt(k);
												int sector = hk[2] > 308832 ? 1 : 0;
												drawSprite(g, slotFrameSprite(flyingAnimSlot,
														sector, hk[6]), hk[4], hk[5]);
											}
											short w = getSpriteWidth(200);
											short h = getSpriteHeight(200);
											int mapX = 128 / w + 2;
											int mapY = 149 / h + 2;
											int block = shootTime * 50 / 1000 % w;
											p = shootTime * 25 / 1000 % h;
											for (int col = 0; col < mapX; ++col) {
												for (int row = 0; row < mapY; ++row) {
													drawSprite(g, 200, -block + w * col, p +
															h * row);
												}
											}
											r = crosshairX >> 16;
											int camTileY = crosshairY >> 16;
											if (isSlotPlaying(shotAnimSlot)) {
												drawSprite(g, slotCurrentSprite(shotAnimSlot, 0), r, camTileY);
											} else if (shotCooldown <= 0) {
												drawSprite(g, -1 != aimedObject ? 194 : 193, r, camTileY);
											}
											short tile = 177;
											if (isSlotPlaying(hitAnimSlot)) {
												tile = slotCurrentSprite(hitAnimSlot, 0);
											} else if (isSlotPlaying(missAnimSlot)) {
												tile = slotCurrentSprite(missAnimSlot, 0);
											}
											drawSprite(g, tile, r, camTileY);
											int remaining = 30000 - shootTime;
											str = "";
											int minutes = remaining / 60000;
											if (minutes < 10) {
												str = new StringBuffer().append(str)
														.append("0")
														.toString();
											}
											str = new StringBuffer().append(str)
													.append(minutes)
													.toString();
											str = new StringBuffer().append(str)
													.append(":")
													.toString();
											int seconds = remaining % 60000 / 1000;
											if (seconds < 10) {
												str = new StringBuffer().append(str)
														.append("0")
														.toString();
											}
											str = new StringBuffer().append(str)
													.append(seconds)
													.toString();
											drawFontString(g, str, 0, 56, 2, 17);
											drawFontString(g,
													new StringBuffer().append("x")
															.append(hitCount)
															.toString(),
													0, 104, 2, 20);
											if (!messageBoxed) {
												drawTitleAndSubtitle(g, labels[11], null);
											}
											break;
										}
										case 1:
											paintShellGame(g);
											break;
										case 2: {
											g.translate(centerX - viewX - g.getTranslateX(),
													centerY - viewY - g.getTranslateY());
											int angleIndex = Math.abs(danceTime / 400);
											drawActorFrame(g, playerPos, femaleCharacter ? 7 : 1,
													angleIndex);
											g.translate(-g.getTranslateX(), -g.getTranslateY());
											g.setColor(13416257);
											g.fillRect(5, 102, 117, 28);
											drawSprite(g, 115, 64, 116);
											int clipX = g.getClipX();
											int clipY = g.getClipY();
											int clipWidth = g.getClipWidth();
											int clipHeight = g.getClipHeight();
											g.clipRect(10, 104, 108, 24);
											for (int step = 0; step < danceSteps.length; ++step) {
												drawSprite(g, danceArrows[danceSteps[step] & ~0x300][1],
														64 + (step << 5) - danceScroll + 16, 116);
												if (0 != getStepResult(step)) {
													drawSprite(g, danceArrows[danceSteps[step]
															& ~0x300][1 + getStepResult(step)],
															64 + (step << 5) - danceScroll + 16, 116);
												}
											}
											g.setClip(clipX, clipY, clipWidth, clipHeight);
											drawSprite(g, 130, 64, 116);
											drawSprite(g, -1 == stepInWindow ? 131 : 132, 64, 116);
											// progress bar: the full sprite is clipped to the reached percentage
											int cpLeft = 64 - getSpriteWidth(117) / 2;
											int cpTop = 93 - getSpriteHeight(117) / 2;
											int cpWidth = getSpriteWidth(117)
													* danceScore / 100;
											short cpHeight = getSpriteHeight(117);
											int barClipX = g.getClipX();
											int barClipY = g.getClipY();
											int barClipWidth = g.getClipWidth();
											int barClipHeight = g.getClipHeight();
											drawSprite(g, 116, 64, 93);
											g.clipRect(cpLeft, cpTop, cpWidth, cpHeight);
											drawSprite(g, 117, 64, 93);
											g.setClip(barClipX, barClipY, barClipWidth, barClipHeight);
											if (!messageBoxed) {
												drawTitleAndSubtitle(g, labels[11], null);
											}
											break;
										}
									}
									break;
							}
							break;
					}
					g.translate(-g.getTranslateX(), -g.getTranslateY());
					if (worldVisible) {
						drawSprite(g, 219, 11, 9);
						drawSprite(g, femaleCharacter ? 247 : 248, 11, 9);
						int barWidth = 100 - msrCanonicalWgtAverage();
						g.setColor(16711680);
						g.fillRect(1, 0, 3, barWidth * 18 / 100);
						if (0 == activity
								&& 0 < activityStep) {
						} else {
							// clock in 12-hour format at the bottom of the screen
							int hr = clockHour;
							hr = hr > 12 ? hr - 12 : hr;
							hr = 0 == hr ? 12 : hr;
							clockText[3] = (char) (48 + (hr / 10));
							clockText[4] = (char) (48 + (hr % 10));
							clockText[6] = (char) (48 + (clockMinute / 10));
							clockText[7] = (char) (48 + (clockMinute % 10));
							clockText[9] = clockHour < 12 ? 'a'
									: 'p';
							drawGfxChar(g, 0, clockText, 0,
									clockText.length, 0, 0, clockTextWidth, clockTextHeight, 66
											- (clockTextWidth >> 1),
									146 - clockTextHeight);
							g.setClip(0, 0, 128, 149);
						}
					}
					drawMessages(g);
				}
				switch (chosenMenuItem) {
					case 18:
						drawOptionsScreen(g);
						break;
					case 26:
						drawMessageScreen(g);
						break;
					case 33:
						drawDialog(g, labels[33]);
						renderMenu(g, 25, 23, 78, 109);
						drawTitleAndSubtitle(g, travelMenu.length > 0 ? labels[13] : null, labels[8]);
						break;
					case 280:
					case 281:
					case 282:
					case 284:
						drawPanelBackground(g, labels[shownPanel]);
						switch (shownPanel) {
							case 280: {
								int right = m_fontHeights[0];
								drawFontString(g, labels[286], 0, 64, 40, 33);
								drawProgressBar(g, 15, 43, 99, msrCanonicalWgtAverage());
								for (int need = 0; need < entryCounters.length; ++need) {
									int ro = 26 + (need + 2) * right;
									drawFontString(g, labels[entryCounterGetWeightId(need)], 0,
											12, ro, 20);
									drawProgressBar(g, 79, ro + right / 2, 35,
											entryCounters[need][0]);
								}
								break;
							}
							case 281: {
								int right = m_fontHeights[0];
								focusIndex = -1;
								if (null == choices) {
									itemScrollEnd = itemScroll +
											109 / right;
									int count = 0;
									for (p = 0; p < taskStates.length; ++p) {
										if (!isStateActive(p)) {
											continue;
										}
										if (count >= itemScroll
												&& count < itemScrollEnd) {
											int ro = 26 + (count - itemScroll) * right;
											if (count == itemSelected) {
												g.setColor(2859652);
												g.fillRect(8, ro, 106, right);
												focusIndex =
														p;
											}
											drawFontString(g, labels[p + 178],
													0, 12,
													ro, 20);
										}
										++count;
									}
									if (focusIndex != -1) {
										drawTitleAndSubtitle(g, labels[4],
												null);
									} else {
										drawTitleAndSubtitle(g, null, null);
									}
									itemCount = count;
									itemScrollEnd = Math.min(itemScrollEnd,
											itemCount);
								} else {
									drawWrappedLines(g, 0, 8, 26,
											16777215);
								}
								if (itemCount > 0) {
									drawScrollBar(g, 115, 26, 4, 109,
											13017615);
								}
								break;
							}
							case 282: {
								int right = m_fontHeights[0];
								itemScrollEnd = itemScroll +
										109 / right;
								int count = 0;
								for (p = 0; p < actionDefs.length; ++p) {
									if (0 == actionLevels[p] || 141 == actionDefs[p][0]) {
										continue;
									}
									if (count >= itemScroll
											&& count < itemScrollEnd) {
										int ro = 26 + (count - itemScroll) * right;
										if (count == itemSelected) {
											g.setColor(2859652);
											g.fillRect(8, ro, 106, right);
											focusIndex =
													p;
											if (actionIsAllowed(focusIndex)) {
												drawTitleAndSubtitle(g, labels[14],
														null);
											}
										}
										drawFontString(g, labels[actionDefs[p][0]], 0, 12, ro, 20);
										drawFontString(g, new StringBuffer().append("x ")
												.append(actionLevels[p])
												.toString(), 0, 92, ro, 20);
									}
									++count;
								}
								itemCount = count;
								itemScrollEnd = Math.min(itemScrollEnd,
										itemCount);
								if (itemCount > 0) {
									drawScrollBar(g, 115, 26, 4, 109,
											13017615);
								}
								break;
							}
							case 284:
								drawJournal(g);
								break;
						}
						drawTitleAndSubtitle(g, null, labels[8]);
						break;
					default:
						if (!paused) {
							if (!menuBlocked) {
								drawSprite(g, 261, 128, 149);
							}
						} else {
							drawDialog(g, labels[45]);
							renderMenu(g, 25, 23, 78, 109);
							drawTitleAndSubtitle(g, labels[13], labels[8]);
						}
						break;
				}
				break;
			}
			case 12:
				drawSummary(g);
				break;
			case 13:
				g.setColor(0);
				g.fillRect(0, 0, 128, 149);
				if (null != choices) {
					drawText(g, choices, 0, 64, 74, 3, 16777215);
					if (1 != cutsceneIndex) {
						drawTitleAndSubtitle(g, null, labels[15]);
					}
				}
				break;
		}
	}

	protected final void hideNotify() {
		setPaused(true);
		clearKeyStates();
	}

	protected final void showNotify() {
		setPaused(false);
	}

	protected final void keyPressed(int keyCode) {
		int keyForCode = keyToMeta(keyCode);
		if (-1 == keyForCode) {
			return;
		}
		keysDown[keyForCode] = true;
		synchronized (keyQueue) {
			if (keyQueueCount < keyQueue.length) {
				keyQueue[keyQueueCount++] = keyForCode;
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		int action = keyToMeta(keyCode);
		if (-1 == action) {
			return;
		}
		keysDown[action] = false;
	}

	private void clearKeyStates() {
		for (int key = 0; key < keysDown.length; ++key) {
			keysDown[key] = false;
		}
	}

    private void dispatchKeyQueue() {
        int i;
        for (i = 0; i < keyQueueCount; i++) {
            int n = keyQueue[i];
            GameCanvas self = this;
            switch (currentState) {
                case 2:
                    if (null == self.m_stringsList)
                        break;
                    switch (n) {
                        case 0:
                            self.selectedLanguage = (self.selectedLanguage - 1 + self.m_stringsList.length) % self.m_stringsList.length;
                            break;
                        case 2:
                            self.selectedLanguage = (self.selectedLanguage + 1) % self.m_stringsList.length;
                            break;
                        case 4:
                            self.m_languageSelected = true;
                            break;
                    }
                    break;
                case 4:
                    switch (self.handleMenuKey(n)) {
                        case 18:
                            self.setState(6, false);
                            break;
                        case 26:
                            self.titleText = self.labels[26];
                            self.subtitleText = self.labels[36];
                            self.setState(5, false);
                            break;
                        case 27:
                            self.titleText = self.labels[27];
                            self.subtitleText = self.labels[37];
                            self.setState(5, false);
                            break;
                        case 16:
                            self.titleText = self.labels[16];
                            self.dialogId = 40;
                            self.leftSoftkeyLabel = 6;
                            self.rightSoftkeyLabel = 7;
                            self.setState(9, false);
                            break;
                        case 31:
                            if (self.isNotFinished()) {
                                self.setState(7, true);
                            } else {
                                self.titleText = self.labels[31];
                                self.dialogId = 41;
                                self.leftSoftkeyLabel = 6;
                                self.rightSoftkeyLabel = 7;
                                self.setState(9, false);
                            }
                            break;
                        case 32:
                            if (2 != moreGamesMode) {
                                self.titleText = self.labels[32];
                                self.subtitleText = self.labels[38];
                                self.setState(5, false);
                            } else {
                                self.titleText = self.labels[32];
                                self.dialogId = 44;
                                self.leftSoftkeyLabel = 6;
                                self.rightSoftkeyLabel = 7;
                                self.setState(9, false);
                            }
                            break;
                        case 30:
                            self.resumeScreen();
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    if (!self.scrollList(n, false) && (n == 8 || n == 9 || n == 10)) {
                        self.setState(4, false);
                    }
                    break;
                case 6:
                    self.selectMenuItem(n);
                    break;
                case 7:
                    switch (self.handleMenuKey(n)) {
                        case 295:
                            self.resetState();
                            self.femaleCharacter = true;
                            self.setState(8, false);
                            break;
                        case 294:
                            self.resetState();
                            self.femaleCharacter = false;
                            self.setState(8, false);
                            break;
                        case 20:
                            self.setState(4, false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    int nameAction = -1;
                    switch (n) {
                        case 8:
                        case 10:
                            nameAction = 8;
                            break;
                        case 2:
                        case 3:
                        case 9:
                            if ('\u0000' != self.pendingChar) {
                                self.pendingChar = '\u0000';
                                break;
                            } else {
                                if (self.inputBuffer.length() > 0) {
                                    self.inputBuffer.deleteCharAt(self.inputBuffer.length() - 1);
                                }
                            }
                            break;
                        case 4:
                        case 7:
                            self.appendPendingChar();
                            if (!self.isNameEmpty()) {
                                nameAction = 3;
                                break;
                            } else {
                                break;
                            }
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                            // multi-tap: repeated presses of the same key cycle through its characters
                            String s = self.labels[n - 11 + 48];
                            if (n == self.lastTapKey && '\u0000' != self.pendingChar && 1 < s.length()) {
                                int indexOf = s.indexOf(self.pendingChar);
                                self.pendingChar = s.charAt(-1 == indexOf ? 0 : (indexOf + 1) % s.length());
                            } else {
                                self.appendPendingChar();
                                if (self.inputBuffer.length() < self.maxInputLength) {
                                    self.pendingChar = s.charAt(0);
                                }
                            }
                            self.lastTapKey = n;
                            self.lastTapTime = frameTime;
                            break;
                    }
                    switch (nameAction) {
                        case 3:
                            self.playerName = new String(self.inputBuffer);
                            self.finished = true;
                            self.cutsceneIndex = 0;
                            self.setState(13, true);
                            break;
                        case 8:
                            self.setState(7, true);
                            break;
                    }
                    break;
                case 9:
                    switch (n) {
                        case 4:
                        case 7:
                            self.answerPrompt(self.leftSoftkeyLabel);
                            break;
                        case 8:
                        case 9:
                        case 10:
                            self.answerPrompt(self.rightSoftkeyLabel);
                            break;
                    }
                    break;
                case 10: {
                    if (n == 6) {
                        if (!self.paused) {
                            self.menuOpenedForPanel = true;
                            self.paused = true;
                            self.setMenuOpen(true);
                        } else if (self.chosenMenuItem == 282) {
                            self.setMenuOpen(false);
                            break;
                        }
                        self.openPanel(282);
                        break;
                    } else if (n == 5) {
                        if (!self.paused) {
                            self.menuOpenedForPanel = true;
                            self.paused = true;
                            self.setMenuOpen(true);
                        } else if (self.chosenMenuItem == 280) {
                            self.setMenuOpen(false);
                            break;
                        }
                        self.openPanel(280);
                        break;
                    }
                    int key = n;
                    GameCanvas thisObj = self;
                    boolean handled;
                    int overlay = self.chosenMenuItem;
                    if (key == 8 || key == 9 || key == 10) {
                        self.chosenMenuItem = -1;
                    }
                    menuSwitch:
                    switch (overlay) {
                        case 33:
                            if (key == 8 || key == 9 || key == 10) {
                                thisObj.showSlotMenu(false);
                            } else {
                                int item;
                                if ((item = thisObj.handleMenuKey(key)) != -1) {
                                    thisObj.currentArea = item - 108;
                                    thisObj.resumeScreen();
                                }
                            }
                            handled = true;
                            break;
                        case 281:
                        case 282:
                        case 280:
                        case 284: {
                            boolean panelHandled = false;
                            switch (thisObj.shownPanel) {
                                case 284:
                                    if (thisObj.itemCount > 0 && thisObj.scrollList(key, true)) {
                                        thisObj.linePage = 0;
                                        panelHandled = true;
                                    } else if (null != thisObj.choices && thisObj.linesPerPage < thisObj.choices.size() && key == 7) {
                                        thisObj.linePage += thisObj.linesPerPage;
                                        if (thisObj.linePage >= thisObj.choices.size())
                                            thisObj.linePage = 0;
                                    }
                                    break;
                                case 282:
                                    if (thisObj.itemCount > 0) {
                                        if (thisObj.scrollList(key, true)) {
                                            panelHandled = true;
                                        } else if ((key == 4 || key == 7) && thisObj.actionIsAllowed(thisObj.focusIndex)) {
                                            // Use an action
                                            int action = thisObj.focusIndex;
                                            if (thisObj.actionIsAllowed(action)) {
                                                thisObj.actionLevels[action]--;
                                                int k = 0;
                                                while (k < thisObj.actionEffects[action].length) {
                                                    thisObj.entryCounterSetModifier(thisObj.actionEffects[action][k++], thisObj.actionEffects[action][k++]);
                                                }
                                                thisObj.clockAddSeconds(200);
                                                thisObj.addOrMergeMessage(thisObj.formatOne(thisObj.labels[172], thisObj.labels[thisObj.actionDefs[action][0]]));
                                                switch (thisObj.currentArea) {
                                                    case 0:
                                                        switch (action) {
                                                            case 1:
                                                            case 2:
                                                                thisObj.completeState(0);
                                                                thisObj.showHintOnce(103);
                                                                thisObj.activateState(1);
                                                                thisObj.areasOpen[2] = 1;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            panelHandled = true;
                                        }
                                    }
                                    break;
                                case 281:
                                    if (thisObj.itemCount > 0 && thisObj.scrollList(key, null == thisObj.choices)) {
                                        panelHandled = true;
                                    } else if (key == 4 || key == 7) {
                                        if (null == thisObj.choices) {
                                            if (thisObj.focusIndex != -1) {
                                                thisObj.wrapText(thisObj.formatOne(thisObj.labels[208 + thisObj.focusIndex], thisObj.playerName), 0, 106, 109);
                                                thisObj.savedTaskSelection = thisObj.itemSelected;
                                            }
                                            thisObj.itemScroll = 0;
                                            panelHandled = true;
                                        }
                                    } else if ((key == 8 || key == 9 || key == 10) && null != thisObj.choices) {
                                        thisObj.choices = null;
                                        thisObj.itemScroll = 0;
                                        thisObj.chosenMenuItem = 281;
                                        thisObj.itemSelected = thisObj.savedTaskSelection;
                                        panelHandled = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (!panelHandled && (key == 8 || key == 9 || key == 10)) {
                                thisObj.closePanel();
                                if (thisObj.menuOpenedForPanel) {
                                    thisObj.menuOpenedForPanel = false;
                                    thisObj.setMenuOpen(false);
                                }
                            }
                            handled = true;
                            break;
                        }
                        case 18:
                            if (key == 8 || key == 9 || key == 10) {
                                thisObj.setMenuItems((int[]) null);
                                thisObj.restoreMenuState();
                            } else {
                                thisObj.selectMenuItem(key);
                                thisObj.chosenMenuItem = overlay;
                            }
                            handled = true;
                            break;
                        case 26:
                            if (key == 8 || key == 9 || key == 10) {
                                thisObj.clearText();
                            } else {
                                thisObj.scrollList(key, false);
                            }
                            handled = true;
                            break;
                        default:
                            if (key == 8 || key == 9 || key == 10) {
                                handled = thisObj.setMenuOpen(!thisObj.paused);
                                break;
                            }
                            if (thisObj.paused) {
                                int choice;
                                switch (choice = thisObj.handleMenuKey(key)) {
                                    case 17:
                                        thisObj.paused = false;
                                        handled = true;
                                        break menuSwitch;
                                    case 19:
                                        thisObj.currentState = 9;
                                        thisObj.titleText = self.labels[19];
                                        thisObj.dialogId = 42;
                                        thisObj.leftSoftkeyLabel = 6;
                                        thisObj.rightSoftkeyLabel = 7;
                                        self.showPrompt();
                                        break;
                                    case 18:
                                        thisObj.saveMenuState();
                                        thisObj.resetMenu();
                                        break;
                                    case 33:
                                        thisObj.showSlotMenu(true);
                                        break;
                                    case 280:
                                    case 281:
                                    case 282:
                                    case 284:
                                        thisObj.openPanel(choice);
                                        break;
                                    case 26:
                                        thisObj.titleText = self.labels[26];
                                        thisObj.subtitleText = self.labels[36];
                                        thisObj.drawSubtitle();
                                        break;
                                }
                            }
                            handled = thisObj.paused;
                            break;
                    }
                    if (!handled) {
                        if (thisObj.messageBoxed) {
                            switch (key) {
                                case 0:
                                    if (thisObj.messageScroll > 0) {
                                        thisObj.messageScroll--;
                                    }
                                    break;
                                case 2:
                                    if (thisObj.messageScroll + visibleLines < thisObj.messageLines.size()) {
                                        thisObj.messageScroll++;
                                    }
                                    break;
                                case 4:
                                case 7:
                                    thisObj.messageTimer = 0;
                                    if (thisObj.pendingHint) {
                                        thisObj.pendingHint = false;
                                        thisObj.showHintOnce(102);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        if (thisObj.activity != -1) {
                            if ((key == 4 || key == 7) && thisObj.activityStep == 0 && 7 != thisObj.activity) {
                                thisObj.activityStep = 1;
                                switch (thisObj.activity) {
                                    case 3:
                                        setActive(thisObj.playerPos, false);
                                        thisObj.viewX = 263;
                                        thisObj.viewY = 183;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            switch (thisObj.activity) {
                                case 0:
                                    if (thisObj.activityStep == 9) {
                                        if (key == 8 || key == 9) {
                                            thisObj.followCamera = true;
                                            thisObj.activityStep = 2;
                                        } else if (!(thisObj.itemCount > 0 && thisObj.scrollList(key, true))
                                                && (key == 4 || key == 7) && thisObj.canCraft(thisObj.itemSelected)) {
                                            // consume the recipe's ingredients and grant its result
                                            int recipe = thisObj.itemSelected;
                                            int[] costs = thisObj.recipeRequirements[recipe];
                                            for (int k = 0; k < costs.length; k += 2) {
                                                thisObj.actionSetModifier(costs[k], -costs[k + 1]);
                                            }
                                            thisObj.actionSetModifier(thisObj.recipeIds[recipe], 1);
                                        }
                                    } else if (thisObj.activityStep == 2) {
                                        if (key != 8 && key != 9) {
                                            thisObj.handleActivityOption(thisObj.handleMenuKey(key));
                                        } else {
                                            thisObj.activityStep = 0;
                                        }
                                    }
                                    break;
                                case 6:
                                    switch (thisObj.subMode) {
                                        case 0:
                                            if (key == 4) {
                                                if (thisObj.shotCooldown <= 0) {
                                                    if (thisObj.aimedObject != -1) {
                                                        thisObj.flyingObjects.removeElementAt(thisObj.aimedObject);
                                                        thisObj.hitCount++;
                                                        thisObj.markSlotActive(thisObj.hitAnimSlot);
                                                    } else {
                                                        thisObj.markSlotActive(thisObj.missAnimSlot);
                                                    }
                                                    thisObj.markSlotActive(thisObj.shotAnimSlot);
                                                    thisObj.shotCooldown = 500;
                                                }
                                            } else if (key == 7) {
                                                thisObj.exitMiniGame(0);
                                            }
                                            break;
                                        case 1:
                                            switch (thisObj.subState) {
                                                case 3:
                                                    if (key == 3 && thisObj.focusedShell > 0) {
                                                        thisObj.focusedShell--;
                                                    } else if (key == 1 && thisObj.focusedShell < 2) {
                                                        thisObj.focusedShell++;
                                                    } else {
                                                        if (key != 4) {
                                                            break;
                                                        }
                                                        thisObj.playingAnimSlot = thisObj.revealAnimSlot;
                                                        thisObj.markSlotActive(thisObj.playingAnimSlot);
                                                        thisObj.subState = 4;
                                                    }
                                                    continue;
                                                case 5:
                                                    if (key == 4) {
                                                        thisObj.wheelSpinTime = 0;
                                                        thisObj.wheelStepTime = 0;
                                                        thisObj.subState = 6;
                                                        int base = 35 - 35 % wheelItems.length;
                                                        // an owned new entry wins, otherwise a random one not owned yet
                                                        Vector candidates = new Vector();
                                                        int k = 0;
                                                        int pick;
                                                        while (true) {
                                                            if (k >= wheelItems.length) {
                                                                pick = ((Integer) candidates.elementAt(randomInt(candidates.size()))).intValue();
                                                                break;
                                                            }
                                                            int id = wheelItems[k];
                                                            if (thisObj.hasEventType(id)) {
                                                                if (thisObj.hasCompletableEvent(id)) {
                                                                    pick = k;
                                                                    break;
                                                                }
                                                            } else {
                                                                candidates.addElement(new Integer(k));
                                                            }
                                                            k++;
                                                        }
                                                        thisObj.wheelTargetStep = base + pick;
                                                        continue;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (key == 7) {
                                                if (thisObj.bonusRoundAllowed && thisObj.subState >= 5) {
                                                    thisObj.addBoxedMessage(thisObj.labels[269]);
                                                } else {
                                                    thisObj.exitMiniGame(1);
                                                }
                                            }
                                            break;
                                        case 2:
                                            if (key == 7) {
                                                thisObj.exitMiniGame(2);
                                                break;
                                            }
                                            if (-1 != thisObj.stepInWindow && 0 == thisObj.getStepResult(thisObj.stepInWindow)) {
                                                // 0x100 marks a right answer, 0x200 a wrong one
                                                if (danceArrows[thisObj.danceSteps[thisObj.stepInWindow] & ~0x300][0] == key) {
                                                    thisObj.danceSteps[thisObj.stepInWindow] |= 0x100;
                                                    thisObj.danceScore += danceLevel[3];
                                                } else {
                                                    thisObj.danceSteps[thisObj.stepInWindow] |= 0x200;
                                                    thisObj.danceScore -= danceLevel[4];
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                }
                case 12:
                    if (4 == n || 7 == n) {
                        self.setState(4, false);
                    }
                    break;
                case 13:
                    if (1 != self.cutsceneIndex && (n == 8 || n == 9 || n == 10)) {
                        self.nextTickTime = Integer.MAX_VALUE;
                        break;
                    } else {
                        break;
                    }
                default:
                    break;
            }
        }
        synchronized (keyQueue) {
            // keys pressed since the loop ended stay queued
            System.arraycopy(keyQueue, i, keyQueue, 0, keyQueueCount - i);
            keyQueueCount -= i;
        }
    }

  private void repaintNow() {
    repaint();
    serviceRepaints();
  }

  private void loadGame() {
    DataInputStream dis = loadRecord("simscastaway");

    if (null == dis)
      return;

    try {
      // Only save data written in format version 12 is read
      if (12 == dis.readByte()) {
        finished = dis.readBoolean();
        tickCount = dis.readInt();
        clockAddTicks(0);
        playerName = dis.readUTF();
        femaleCharacter = dis.readBoolean();
        lastHungerTick = dis.readInt();
        lastRestTick = dis.readInt();
        scoreTotal = dis.readInt();
        motiveAverage = dis.readInt();

        for (int i = 0; i < entryCounters.length; i++) {
          for (int n = 0; n < 2; n++)
            entryCounters[i][n] = dis.readInt();
        }

        lastFedTick = Math.max(tickCount - 3000, lastFedTick);

        for (int i = 0; i < taskStates.length; i++) {
          taskStates[i] = dis.readByte();
        }

        for (int i = 0; i < actionDefs.length; i++) {
          actionLevels[i] = dis.readByte();
        }

        currentArea = dis.readByte();
        dis.readFully(areasOpen);

        for (int i = 0; i < visitedAreas.length; i++) {
          visitedAreas[i] = dis.readBoolean();
        }

        for (int i = 0; i < castawayRecords.length; i++) {
          castawayRecords[i][5] = dis.readByte();
          castawayRecords[i][6] = dis.readInt();
          castawayRecords[i][7] = dis.readInt();
          castawayRecords[i][8] = dis.readByte();
          castawayRecords[i][9] = dis.readInt();
          castawayRecords[i][10] = dis.readByte();
        }

        for (int i = 0; i < minigamePlays.length; i++) {
          minigamePlays[i] = dis.readInt();
        }

        shownHints = new Vector();
        short num = dis.readShort();

        for (int i = 0; i < num; i++) {
          shownHints.addElement(new Integer(dis.readInt()));
        }
      }

      dis.close();
    } catch (Exception e) {
      e.toString();
      resetState();
    }
  }

  private void saveGame() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeByte(12);
      dos.writeBoolean(finished);
      dos.writeInt(tickCount);
      dos.writeUTF(playerName);
      dos.writeBoolean(femaleCharacter);
      dos.writeInt(lastHungerTick);
      dos.writeInt(lastRestTick);
      dos.writeInt(scoreTotal);
      dos.writeInt(motiveAverage);

      for (int i = 0; i < entryCounters.length; i++) {
        for (int n = 0; n < 2; n++)
          dos.writeInt(entryCounters[i][n]);
      }

      for (int i = 0; i < taskStates.length; i++) {
        dos.writeByte(taskStates[i]);
      }

      for (int i = 0; i < actionDefs.length; i++) {
        dos.writeByte(actionLevels[i]);
      }

      dos.writeByte(currentArea);
      dos.write(areasOpen);

      for (int i = 0; i < visitedAreas.length; i++) {
        dos.writeBoolean(visitedAreas[i]);
      }

      for (int i = 0; i < castawayRecords.length; i++) {
        dos.writeByte(castawayRecords[i][5]);
        dos.writeInt(castawayRecords[i][6]);
        dos.writeInt(castawayRecords[i][7]);
        dos.writeByte(castawayRecords[i][8]);
        dos.writeInt(castawayRecords[i][9]);
        dos.writeByte(castawayRecords[i][10]);
      }

      for (int i = 0; i < minigamePlays.length; i++) {
        dos.writeInt(minigamePlays[i]);
      }

      dos.writeShort((short) shownHints.size());

      for (int i = 0; i < shownHints.size(); i++) {
        dos.writeInt(((Integer) shownHints.elementAt(i)).intValue());
      }

      saveRecord("simscastaway", baos);
    } catch (Exception e) {
    }
  }

  private static DataInputStream loadRecord(String rsName) {
    new StringBuffer().append("LoadFromRMS: ").append(rsName).toString();
    try {
      RecordStore recordStore = RecordStore.openRecordStore(rsName, true);
      byte[] arr = null;

      try {
        arr = recordStore.getRecord(1);
      } catch (Exception e) {
      }

      recordStore.closeRecordStore();

      if (null == arr)
        return null;

      return new DataInputStream(new ByteArrayInputStream(arr));
    } catch (Exception e) {
      return null;
    }
  }

  private static void saveRecord(String rsName, ByteArrayOutputStream data) {
    new StringBuffer().append("SaveToRMS: ").append(rsName).toString();
    try {
      byte[] bytes = data.toByteArray();
      RecordStore recordStore;

      // The save is always record 1: it is replaced in place, so a failed write keeps the previous save
      recordStore = RecordStore.openRecordStore(rsName, true);
      try {
        if (recordStore.getNumRecords() == 0)
          recordStore.addRecord(bytes, 0, bytes.length);
        else
          recordStore.setRecord(1, bytes, 0, bytes.length);
      } finally {
        recordStore.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  // Throws any throwable without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

    private void updateState(int elapsedMs) {
        followCamera = !paused;
        switch (chosenMenuItem) {
            case 18:
                break;
            case 33:
                actionList = travelMenu;
                break;
            default:
                actionList = paused ? currentPauseMenu : null;
                break;
        }
        boolean blocked;
        if (!paused && !updateMessages(elapsedMs)) {
            if (activityStep > 0) {
                activityTime += elapsedMs;
            }
            boolean busy;
            switch (activity) {
                case 0:
                    busy = updateActivity();
                    break;
                case 1:
                    switch (activityStep) {
                        case 1:
                            if (actionLevels[gatherItem] < 30 && gatherItem == 3) {
                                startMinigame(0, -1, 0);
                                break;
                            }
                            useItem(gatherItem, 1);
                            setActivity(-1);
                            break;
                        default:
                            break;
                    }
                    busy = false;
                    break;
                case 2:
                    busy = false;
                    locationChoice: {
                        switch (activityStep) {
                            case 0:
                                if (exitArea == 5) {
                                    break locationChoice;
                                }
                                if (!hasMessage()) {
                                    StringBuffer stringBuffer = new StringBuffer();
                                    addMessage(stringBuffer.append(labels[116])
                                            .append(labels[108 + exitArea]).toString());
                                    updateMessages(0);
                                }
                                break;
                            case 1:
                                if (exitArea == 5) {
                                    currentState = 9;
                                    titleText = labels[39];
                                    dialogId = 43;
                                    leftSoftkeyLabel = 6;
                                    rightSoftkeyLabel = 7;
                                    showPrompt();
                                    break;
                                }
                                setActivity(-1);
                                currentArea = exitArea;
                                visitedAreas[exitArea] = true;
                                resumeScreen();
                                break;
                            default:
                                break;
                        }
                        busy = activityStep != 0;
                    }
                    break;
                case 3:
                    switch (activityStep) {
                        case 1:
                            clockAddSeconds((elapsedMs << 3) * 600 / 3000);
                            if (activityTime >= 3000) {
                                setActive(playerPos, true);
                                setActivity(-1);
                                if (isStateActive(3)) {
                                    completeState(3);
                                }
                                entryCounterSetModifier(2, 100);
                                entryCounterSetModifier(0, 75);
                                entryCounterSetModifier(1, -25);
                                entryCounterSetModifier(3, -15);
                                entryCounterSetModifier(4, -20);
                                lastHungerTick = tickCount;
                            }
                            break;
                        default:
                            break;
                    }
                    busy = false;
                    break;
                case 4:
                    switch (activityStep) {
                        case 1:
                            playerPos[5] |= 2;
                            clockAddSeconds(elapsedMs * 3 * 600 / 3000);
                            if (activityTime >= 3000) {
                                playerPos[5] &= ~2;
                                setActivity(-1);
                                entryCounterSetModifier(2, 25);
                                entryCounterSetModifier(0, -20);
                                lastHungerTick = tickCount;
                            }
                            break;
                        default:
                            break;
                    }
                    busy = false;
                    break;
                case 5:
                    switch (activityStep) {
                        case 1:
                            activityStep = 2;
                            // fall through
                        case 2:
                            if (tickCount < lastRestTick + 14400) {
                                addBoxedMessage(labels[293]);
                                setActivity(-1);
                            } else {
                                setActive(playerPos, false);
                                viewX = 328;
                                viewY = 120;
                                clockAddSeconds(elapsedMs * 600 / 3000);
                                if (activityTime >= 3000) {
                                    setActive(playerPos, true);
                                    setActivity(-1);
                                    entryCounterSetModifier(2, 20);
                                    entryCounterSetModifier(0, 30);
                                    entryCounterSetModifier(4, 30);
                                    lastRestTick = tickCount;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    busy = false;
                    break;
                case 6:
                    switch (activityStep) {
                        case 1:
                            updateMinigame(elapsedMs);
                            break;
                        default:
                            break;
                    }
                    busy = false;
                    break;
                case 7:
                    if (!hasMessage()) {
                        addMessage(daysMessage);
                        updateMessages(0);
                    }
                    busy = false;
                    break;
                default:
                    busy = false;
                    break;
            }
            blocked = busy;
        } else {
            blocked = true;
        }
        menuBlocked = blocked;
        if (!menuBlocked && activityStep == 0) {
            clockAddTicks(elapsedMs);
            if (!(activityStep > 0 && (activity == 3 || activity == 4))) {
                // Periodic decay of each stat
                for (int i = 0; i < entryCounters.length; i++) {
                    int decay = eventData[i][4];
                    if (0 != decay) {
                        entryCounters[i][1]++;
                        if (entryCounters[i][1] > decay) {
                            entryCounters[i][1] = 0;
                            entryCounterSetModifier(i, -eventData[i][3]);
                        }
                    }
                }
                if (tickCount - lastHungerTick >= 4800) {
                    entryCounterSetModifier(0, -20);
                    lastHungerTick = tickCount;
                }
                if (0 == entryCounters[2][0]) {
                    setActivity(4);
                    activityStep = 1;
                }
                if (0 != entryCounters[1][0]) {
                    lastFedTick = tickCount;
                } else if (lastFedTick + 1 == tickCount) {
                    addBoxedMessage(labels[292]);
                } else if (tickCount - lastFedTick >= 3600) {
                    if (0 == (playerPos[5] & 2)) {
                        playerPos[5] |= 2;
                        repaintNow();
                        repaintNow();
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception ignore) {
                        }
                        currentState = 9;
                        titleText = labels[63];
                        dialogId = 64;
                        leftSoftkeyLabel = 6;
                        rightSoftkeyLabel = 7;
                        showPrompt();
                    }
                }
            }
            int state = tickCount % taskStates.length;
            int status = taskStates[state];
            switch (status) {
                case 2:
                    if (canApplyEffect(state, 1)) {
                        status = 4;
                    }
                    break;
                default:
                    break;
            }
            if (status != taskStates[state]) {
                taskStates[state] = status;
                applyStateEvent(state, status);
            }
            if (tickCount >= 10500 && !isStateUnlocked(0)) {
                activateState(0);
            }
            for (int i = 0; i < castawayRecords.length; i++) {
                if (tickCount - castawayRecords[i][7] > 600) {
                    castawayRecords[i][8] = 0;
                    castawayRecords[i][7] = tickCount;
                    new StringBuffer().append("Castaway reset talks: ")
                            .append(labels[castawayRecords[i][1]]).toString();
                }
            }
            updateActors(elapsedMs);
            // Center the camera on the player, clamped to the map bounds.
            viewX = playerPos[0];
            viewY = playerPos[1] - halfStep;
            viewX = Math.max(centerX, Math.min(columns * tileWidth - centerX, viewX));
            viewY = Math.max(centerY, Math.min(gridHeight * tileHeight - centerY, viewY));
        }
    }

    private void updateMinigame(int elapsedMs) {
        // Advance the running animations
        for (int i = 0; i < animSlots.length; i++) {
            int[] anim = animSlots[i];
            if (isSlotPlaying(i) && (anim[animFlagsIndex] & animStoppedFlag) == 0) {
                anim[animTimeIndex] += elapsedMs;
                if (0 != (anim[animFlagsIndex] & animOnceFlag)) {
                    if (anim[animTimeIndex] >= anim[animDurationIndex]) {
                        animSlots[i][animPlayingIndex] = 0;
                        animSlots[i][animTimeIndex] = 0;
                    }
                } else {
                    anim[animTimeIndex] %= anim[animDurationIndex];
                }
            }
        }
        switch (subMode) {
            case 0:
                {
                    shootTime += elapsedMs;
                    shotCooldown -= elapsedMs;
                    if (shotCooldown <= 0 && (shootTime >= 30000 || hitCount >= 5)) {
                        restartState();
                        freeSlot(flyingAnimSlot);
                        freeSlot(hitAnimSlot);
                        freeSlot(missAnimSlot);
                        freeSlot(shotAnimSlot);
                        useItem(rewardItem, hitCount);
                        flyingObjects = null;
                        finishMinigame(0, 2);
                        worldVisible = true;
                        releaseImage(13);
                        releaseImage(0);
                        loadImage(femaleCharacter ? 5 : 8);
                        loadImage(12);
                        loadImage(7);
                        loadImage(15);
                        break;
                    }
                    if (shotCooldown <= 0) {
                        if (crosshairMoveTime == 0) {
                            // Pick a new random point for the crosshair to move to
                            int targetX = toFixed(randomInt(84) + 22);
                            int targetY = toFixed(randomInt(73) + 16 + 22);
                            atan2Fixed(targetX - crosshairX, targetY - crosshairY);
                            crosshairAngle = atanResult;
                            crosshairMoveTime = clampToInt(((long) vectorLength << 16) / fishingLevel[0]) * 1000 >> 16;
                        } else {
                            int step = Math.min(elapsedMs, crosshairMoveTime);
                            int distance = fishingLevel[0] * step / 1000;
                            computeDirection(crosshairAngle, distance);
                            crosshairX += dirX;
                            crosshairY += dirY;
                            crosshairMoveTime -= step;
                        }
                    }
                    for (int count = 0; count < flyingObjects.size(); count++) {
                        int[] is = (int[]) flyingObjects.elementAt(count);
                        int age = is[6] + elapsedMs;
                        int scale = toFixed(age * fishingLevel[2] / 1000);
                        atan2Fixed(scale, is[3] * sinLookup(fixedMultiply(scale, 3276)));
                        computeDirection(atanResult + is[2], vectorLength);
                        is[4] = (dirX >> 16) + is[0];
                        is[5] = (dirY >> 16) + is[1];
                        is[6] = age;
                    }
                    for (int count = flyingObjects.size() - 1; count >= 0; count--) {
                        int[] is = (int[]) flyingObjects.elementAt(count);
                        if (is[6] > 5000) {
                            flyingObjects.removeElementAt(count);
                        }
                    }
                    if (spawnedCount < shootTime / fishingLevel[1] + 1) {
                        int startX = -20;
                        int endX = 148;
                        if (randomInt(2) == 0) {
                            startX = 148;
                            endX = -20;
                        }
                        atan2Fixed(endX - startX, -189);
                        int angle = floorMod(atanResult, 411776);
                        int vsp = randomInt(30) + 20;
                        if (randomInt(2) == 0) {
                            vsp = -vsp;
                        }
                        flyingObjects.addElement(new int[] {startX, 169, angle, vsp, startX, 169, 0});
                        spawnedCount++;
                    }
                    aimedObject = -1;
                    int minX = (crosshairX >> 16) - 22;
                    int minY = (crosshairY >> 16) - 22;
                    for (int count = 0; count < flyingObjects.size(); count++) {
                        int[] is = (int[]) flyingObjects.elementAt(count);
                        if (is[4] >= minX && is[5] >= minY && is[4] < minX + 44 && is[5] < minY + 44) {
                            aimedObject = count;
                            break;
                        }
                    }
                    break;
                }
            case 1:
                {
                    switch (subState) {
                        case 0:
                            playingAnimSlot = roundStartAnimSlot;
                            markSlotActive(playingAnimSlot);
                            subState = 1;
                            break;
                        case 1:
                            if (!isSlotPlaying(playingAnimSlot)) {
                                pearlUnderShell[0] = false;
                                pearlUnderShell[1] = true;
                                pearlUnderShell[2] = false;
                                swapCount = 0;
                                soundPlayerPlay(4);
                                swapShells();
                                subState = 2;
                            }
                            break;
                        case 2:
                            if (!isSlotPlaying(playingAnimSlot)) {
                                if (swapCount >= 7) {
                                    focusedShell = 1;
                                    subState = 3;
                                } else {
                                    swapShells();
                                }
                            }
                            break;
                        case 4:
                            if (!isSlotPlaying(playingAnimSlot)) {
                                if (pearlUnderShell[focusedShell]) {
                                    pearlsFound++;
                                } else {
                                    pearlsMissed++;
                                }
                                if (pearlsFound < 3 && pearlsMissed < 3) {
                                    playingAnimSlot = roundStartAnimSlot;
                                    markSlotActive(playingAnimSlot);
                                    subState = 1;
                                } else if (pearlsFound >= 3) {
                                    wheelStepDuration = 250;
                                    wheelSpinTime = -1;
                                    wheelStep = 0;
                                    if (bonusRoundAllowed) {
                                        if (!hasMessage()) {
                                            showHintOnce(269);
                                        }
                                        subState = 5;
                                    } else {
                                        endShellGame(true);
                                    }
                                } else {
                                    endShellGame(false);
                                }
                            }
                            break;
                        case 6:
                            {
                                if (wheelStepTime >= wheelStepDuration) {
                                    wheelStepTime -= wheelStepDuration;
                                    wheelStep++;
                                    int left = wheelTargetStep - wheelStep;
                                    // Slow down over the last few steps
                                    if (left <= 5) {
                                        wheelStepDuration = 250 + 750 * (5 - left) / 5;
                                    }
                                }
                                if (wheelStep < wheelTargetStep) {
                                    wheelStepTime += elapsedMs;
                                    wheelSpinTime += elapsedMs;
                                    break;
                                }
                                wheelStepTime = 0;
                                int panel = wheelItems[wheelStep % wheelItems.length];
                                actionSetModifier(panel, 1 == panel ? 5 : 1);
                                subState = 7;
                                prizeTimer = 1000;
                                break;
                            }
                        case 7:
                            prizeTimer -= elapsedMs;
                            if (prizeTimer <= 0) {
                                endShellGame(true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 2:
                {
                    if (!soundPlayerIsPlaying(2)) {
                        soundPlayerPlay(2);
                    }
                    if (danceOver) {
                        boolean won = danceScore > 0;
                        danceSteps = null;
                        setActive(playerPos, true);
                        finishMinigame(2, won ? 1 : 0);
                        releaseImage(3);
                        break;
                    }
                    viewX = (playerPos[0] + dancePartner[0]) / 2;
                    viewY = (playerPos[1] + dancePartner[1]) / 2;
                    danceTime += elapsedMs;
                    danceScroll = (danceTime << 5) / danceLevel[1];
                    int slot;
                    stepInWindow = danceScroll < 0 ? -1
                            : (slot = danceScroll / 32) >= danceSteps.length ? -1
                            : (danceScroll + 2 - (32 - hitWindowWidth) / 2) % 32 > hitWindowWidth ? -1 : slot;
                    if (-1 == stepInWindow && -1 != lastStepInWindow && 0 == getStepResult(lastStepInWindow)) {
                        danceScore -= danceLevel[4];
                        lastStepInWindow = -1;
                    }
                    if (-1 != stepInWindow) {
                        lastStepInWindow = stepInWindow;
                    }
                    if (danceScore >= 100) {
                        danceOver = true;
                        break;
                    }
                    if (danceTime < danceLength && danceScore > 0) {
                        break;
                    }
                    danceScore = 0;
                    danceOver = true;
                    break;
                }
            default:
                break;
        }
    }
}
