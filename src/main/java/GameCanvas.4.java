import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int[] actionCounters = new int[5];
    private static int[] actionValues = new int[5];
    private static final int[] constants;
    private static final int ROW_LIMIT;
    private static int frameCounter;
    private static int dirY;
    private static int currentMode;
    private static String[] labelTexts;
    private static short[] frameDurations;
    private static short[] frameSequence;
    private String[] labels;
    private short[] gameIcons;
    private int currentState2;
    private boolean needsRedraw;
    private short[][] charAdvances = new short[1][];
    private int[] bubbleTimers = new int[1];
    private int[] bubbleStates = new int[1];
    private Object[] cachedArgs = new Object[4];
    private short[][][] animFrames;
    private Player[] players;
    private int tickCount;
    private int scrollOffset;
    private int cameraY;
    private int cursorX;
    private int cameraX;
    private int cameraY2;
    private char[] charSet = {' ', '^', ' ', '9', '9', ':', '9', '9', ' ', 'W', 'm'};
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
    private int[] unlockFlags;
    private boolean dialogOpen = false;
    private int phase;
    private byte[] ammoCounts;
    private int lastMode;
    private boolean[] activeFlags2;
    private int[][] entities;
    private static int columnIndex;
    private static int defaultColumn;
    private static int defaultValue;
    private int[][] cellState = new int[cellRowCount][cellColumnCount];
    private static int[][] pathCache;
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
    private int fxRemaining;
    private int anchorX;
    private int anchorY;
    private int rightLimit;
    private int bottomTileIndex;
    private static int[][] buttonPositions;
    private static int[][] buttonOptions;
    private int choiceIndex;
    private int fallSpeed;
    private int subState = 1;
    private int dashTimer;
    private int focusedButton;
    private int currentPage;
    private int failCount;
    private boolean[] buttonChecked = {false, false, false};
    private int animFrame;
    private int ammoReserve;
    private int durationTicks;
    private int elapsedTicks;
    private static int[] frameOrder;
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
    private int elapsed;
    private int itemTop;
    private int actionIndex;
    private int[][] iconGroups;
    private int[] playerPos;
    private int actionCount;
    private int[] activeFrames;
    private int actionSubcode;
    private int subMode;
    private boolean boxPending;
    private Vector collectedIds = new Vector();
    private boolean actionPending;
    private int duration = 100;

    private void paintHud(Graphics graphics) {
        if (subState < 5) {
            drawSprite(graphics, 290, 61, 77);
            drawString(graphics, new StringBuffer().append("").append(currentPage).append("/").append(failCount).toString(), 0, 60, 108, 3);
        }
        switch (this.subState) {
            case 1: {
                paintButton(graphics, 0);
                paintButton(graphics, 2);
            }
            case 2: {
                drawSprite(graphics, isSlotLive(choiceIndex) ? sampleCurrentTile(choiceIndex, 0) : 320, 64, 69);
                break;
            }
            case 7:
            case 6:
            case 5: {
                drawSprite(graphics, 281, 57, 60);
                short gaugeSprite = 306;
                if (-1 != ammoReserve && ammoReserve < 400) {
                    gaugeSprite = 307;
                }
                drawSprite(graphics, gaugeSprite, 122, 46);
                drawSprite(graphics, 308, 57, 60);
                int scroll = 25 * elapsedTicks / durationTicks;
                int frame = animFrame % frameOrder.length;
                int nextFrame = frame + 1;
                if (nextFrame >= frameOrder.length) {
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
                    drawSprite(graphics, i == focusedButton ? 310 : 329, buttonPositions[i][0], buttonPositions[i][1]);
                }
                break;
            }
            case 4: {
                if (isSlotLive(choiceIndex)) {
                    drawSprite(graphics, sampleCurrentTile(choiceIndex, 0), buttonPositions[focusedButton][0], buttonPositions[focusedButton][1]);
                }
                for (int i = 0; i < 3; ++i) {
                    if (i != focusedButton) {
                        paintButton(graphics, i);
                        continue;
                    }
                    if (!buttonChecked[i]) {
                        continue;
                    }
                    drawSprite(graphics, 289, buttonPositions[i][0], buttonPositions[i][1]);
                }
                break;
            }
        }
        if (!boxPending) {
            int i = 11;
            drawTitleAndSubtitle(graphics, labels[i], null);
        }
    }

    private void advanceSelection() {
        int pick;
        // pick an option different from the current one
        while ((pick = randomInt(3)) == fallSpeed) {
        }
        fallSpeed = pick;
        choiceIndex = buttonOptions[fallSpeed][0];
        markSlotActive(choiceIndex);
        int i = buttonOptions[fallSpeed][3] - 1;
        int next = buttonOptions[fallSpeed][3] + 1;
        if (i < 0) {
            i = 3 - 1;
        }
        if (next >= 3) {
            next = 0;
        }
        boolean swapped = buttonChecked[i];
        buttonChecked[i] = buttonChecked[next];
        buttonChecked[next] = swapped;
        ++dashTimer;
    }

    private void paintButton(Graphics graphics, int button) {
        drawSprite(graphics, 329, buttonPositions[button][0], buttonPositions[button][1]);
    }

    private boolean hasEventType(int eventType) {
        for (int i = 0; i < entities.length; ++i) {
            if (entities[i][4] == eventType)
                return true;
        }
        return false;
    }

    private boolean hasCompletableEvent(int stateId) {
        for (int i = 0; i < entities.length; ++i) {
            if (entities[i][4] != stateId || !isQuestReady(i) || actionLevels[stateId] != 0)
                continue;
            return true;
        }
        return false;
    }

    private static void readMapLayouts(DataInputStream stream) throws IOException {
        actionTable = new int[stream.readShort()][6];
        for (int i = 0; i < actionTable.length; ++i) {
            stream.readInt();
            for (int column = 0; column < 6; ++column)
                actionTable[i][column] = stream.readInt();
        }
    }

    private int getSpawnRow(int index) {
        return equippedItems[index] >> 8;
    }

    private void readMinigameInfo(DataInputStream stream) throws IOException {
        minigameInfo = new int[stream.readShort()][4];
        cellVisits = new int[minigameInfo.length][];
        enemyHealth = new int[minigameInfo.length];
        new StringBuffer().append("Minigames: ").append(minigameInfo.length).toString();
        for (int i = 0; i < minigameInfo.length; ++i) {
            minigameInfo[i][0] = stream.readInt();
            minigameInfo[i][1] = stream.readInt();
            minigameInfo[i][2] = stream.readInt();
            minigameInfo[i][3] = stream.readInt();
            cellVisits[i] = new int[stream.readShort() << 1];
            for (int pos = 0; pos < cellVisits[i].length; pos += 2) {
                cellVisits[i][pos] = stream.readInt();
                cellVisits[i][pos + 1] = stream.readInt();
            }
            switch (i) {
                case 0: {
                    readResourceRates(stream);
                    break;
                }
                case 2: {
                    readMapLayouts(stream);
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
            insertMessage(labels[i]);
            return false;
        }
        restartState();
        int level = enemyHealth[minigameId] / 5;
        switch (minigameId) {
            case 0: {
                GameCanvas lf = this;
                this.actionPending = false;
                unloadImage(15);
                unloadImage(7);
                unloadImage(12);
                unloadImage(this.soundOn ? 5 : 8);
                loadImage(0);
                loadImage(13);
                this.currentStageRow = this.ammoTable[Math.min(level, this.ammoTable.length - 1)];
                int[] firstPath = pathCache[0];
                int[] secondPath = pathCache[1];
                this.hudMargin = 3;
                this.anchorX = lf.allocateSlot(firstPath[0], firstPath[columnIndex], 0);
                markSlotActive(this.anchorX);
                this.anchorY = lf.allocateSlot(secondPath[0], secondPath[columnIndex], defaultColumn);
                this.rightLimit = lf.allocateSlot(14, 500, defaultColumn);
                this.bottomTileIndex = lf.allocateSlot(13, 500, defaultColumn);
                this.difficulty = 0;
                this.bestTime = 0;
                this.pendingChoice = -1;
                this.bonusTimer = 0;
                this.ammo = 0;
                this.messageQueue = new Vector();
                this.camX = toFixed(randomInt(84) + 22);
                this.camY = toFixed(randomInt(73) + 16 + 22);
                this.fxRemaining = 0;
                break;
            }
            case 1: {
                startGame(0);
                break;
            }
            case 2: {
                GameCanvas lf = this;
                int i = 0;
                GameCanvas lf2 = this;
                loadImage(3);
                currentLayout = actionTable[Math.min(level, actionTable.length - 1)];
                this.pivotWidth = 32 * currentLayout[2] / currentLayout[1];
                if (i <= 0) {
                    lf2.angleLimit = currentLayout[5] * currentLayout[1];
                } else {
                    lf2.angleLimit = i * 1000;
                }
                lf2.equippedItems = new int[lf2.angleLimit / currentLayout[1]];
                for (int slot = 0; slot < lf2.equippedItems.length; ++slot) {
                    lf2.equippedItems[slot] = randomInt(currentLayout[0]);
                    new StringBuffer().append("ds. ").append(lf.equippedItems[slot]).toString();
                }
                lf2.angleAccum = -3000;
                lf2.angleSteps = 32 * lf2.angleAccum / currentLayout[1];
                lf2.checkpointIndex = 50;
                lf2.dropping = false;
                lf2.currentSlot = -1;
                lf2.lastHitSlot = -1;
                lf2.currentRow = lf2.iconGroups[lf2.findObjectIndex(1)];
                setObjectFrozen(lf.playerPos, false);
                break;
            }
            default: {
                return false;
            }
        }
        showMessageOnce(minigameInfo[minigameId][2]);
        this.isLoading = true;
        this.duration = 0;
        GameCanvas lf = this;
        lf.setActivity(6);
        lf.subMode = minigameId;
        lf.actionCount = 1;
        return true;
    }

    private boolean meetsRequirements(int minigameId) {
        int[] requirements = cellVisits[minigameId];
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
        insertMessage(labels[i]);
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
        stopAllPlayers();
        if (1 == result || 0 == result) {
            int i = 1 == result ? 277 : 278;
            insertMessage(labels[i]);
        }
        if (0 != result) {
            enemyHealth[minigameId] = enemyHealth[minigameId] + 1;
        }
        isLoading = false;
        duration = 100;
        setActivity(-1);
        switch (minigameId) {
            case 0: {
                changeStat(4, 30);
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
                        lf.changeActionLevel(18, 1);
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
                lf.changeStat(2, -5);
                if (1 == result) {
                    if (isStateActive(24))
                        lf.completeState(24);
                    if (isStateActive(25))
                        lf.completeState(25);
                    if (dialogOpen)
                        dialogOpen = false;
                    lf.changeStat(4, 20);
                }
                break;
            }
        }
        if (minigameId != 0) {
            setActivity(0);
            handleAction(playerPos, actionIndex);
            activeFrames = iconGroups[findObjectIndex(minigameId == 1 ? 3 : 1)];
            handleCommand((int) (char) 'v');
            actionSubcode = 0;
            actionCount = 7;
            stepState();
        }
    }

    private void resetState() {
        finished = false;
        tickCount = 10200;
        updateClock(0);
        if (0 == this.cameraX) {
            cameraX = textWidth(0, String.valueOf(this.charSet));
            cameraY2 = bubbleTimers[0];
        }
        statusText = labels[140];
        soundOn = false;
        distance = tickCount;
        enemyCount = Integer.MIN_VALUE;
        bestTime3 = Integer.MAX_VALUE;
        scoreTotal = 0;
        ammo2 = 0;
        for (int i = 0; i < entryCounters.length; ++i) {
            entryCounters[i][0] = eventData[i][2];
            entryCounters[i][1] = 0;
        }
        for (int i = 0; i < unlockFlags.length; ++i)
            unlockFlags[i] = 1;
        for (int i = 0; i < actionDefs.length; ++i)
            actionLevels[i] = 0;
        lastMode = -1;
        phase = 0;
        ammoCounts = new byte[5];
        activeFlags2 = new boolean[5];
        ammoCounts[phase] = 1;
        activeFlags2[phase] = true;
        for (int i = 0; i < entities.length; ++i) {
            entities[i][5] = -1;
            entities[i][6] = Integer.MIN_VALUE;
            entities[i][7] = Integer.MIN_VALUE;
            entities[i][8] = 0;
            entities[i][9] = 0;
            entities[i][10] = 0;
        }
        for (int i = 0; i < cellState.length; ++i)
            cellState[i][0] = defaultValue;
        for (int i = 0; i < enemyHealth.length; ++i)
            enemyHealth[i] = 0;
        collectedIds.removeAllElements();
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
            int lineHeight = bubbleTimers[0];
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
                drawString(graphics, label, 0, x + width / 2, itemY + lineHeight / 2, 3);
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
            drawString(graphics, title, 0, 6, 140, 6);
        }
        if (null != subtitle) {
            drawString(graphics, subtitle, 0, 122, 140, 10);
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
            bossPhase = actionStart;
            checkpoints = actionList[actionCursor];
            return checkpoints;
        } else if ((key == 8) || (key == 9) || (key == 10)) {
            return (char) '\u0014';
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
            drawString(graphics, title, 0, 64, 12, 3);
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
        lockedFlags = actionList;
        rankPoints = actionCursor;
        highScore = actionStart;
        bestTime2 = actionEnd;
    }

    private void restoreMenuState() {
        actionList = lockedFlags;
        actionCursor = rankPoints;
        actionStart = highScore;
        actionEnd = bestTime2;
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
        int i = 8;
        drawTitleAndSubtitle(graphics, null, labels[i]);
    }

    private void wrapText(String text, int font, int width, int height) {
        choices = splitLines(text, 0, width);
        itemCount = choices.size();
        elapsed = 0;
        itemTop = Math.min(itemCount, elapsed + height / bubbleTimers[0]);
    }

    private void drawWrappedLines(Graphics graphics, int font, int x, int y, int color) {
        int i = bubbleTimers[0];
        for (int line = elapsed; line < itemTop; ++line)
            drawString(graphics, (String) choices.elementAt(line), 0, x, y + (line - elapsed) * i, 20);
    }
}
