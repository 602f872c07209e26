import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends Canvas implements Runnable, PlayerListener {
    private static int[] savedStats = new int[5];
    private static int[] pendingStats = new int[5];
    private static Random random = new Random();
    private static final int[] lookupTable;
    private static final int configValue;
    // Results of atan2Fixed: angle and length of the vector
    private static int atanResult;
    private static int vectorLength;
    // Results of computeDirection: x and y offsets in 16.16 fixed point
    private static int frameCounter;
    private static int dirY;
    private static int globalState;
    private static short[] tileData;
    private static short[] tileFlags;
    private String[] labels;
    private short[] itemData;
    private short[] gameIcons;
    private short[][] setPayloads = new short[1][];
    private short[][] titlePayloads = new short[1][];
    private int[] wayPriorities = new int[1];
    private int[] portalDestinations = new int[1];
    private Image[] sprites = new Image[1];
    private String[] actionLabels;
    private int[] playerPriorities;
    private int tickCount;
    private int cursorX;
    private int cursorY;
    private int[][] eventData;
    private int[][] entryCounters;
    private boolean invert;
    private int lastHungerTick;
    private int lastRestTick;
    private int bestTime3;
    private int enemyCount;
    private int scoreTotal;
    private int[] itAnswer;
    private int[][] actionEffects;
    private int[] quipsSent;
    private int cannons;
    private boolean[] visitedLocations;
    private int[][] entities;
    private static int animSlotCount;
    private static int animExtraIndex;
    private static int animLengthIndex;
    private static int animFlagsIndex;
    private static int animTimeIndex;
    private static int animIdIndex;
    private static int animOnceFlag;
    private static int animStoppedFlag;
    private int[][] animations = new int[animSlotCount][animFieldCount];
    private static int[][] animDefinitions;
    private int[][] spriteRects;
    private int[] currentStageRow;
    private int criticalStat2;
    private int messagePanelHeight;
    private int targetIndex;
    private int auto;
    private int ammo;
    private Vector messages;
    private int p1;
    private int camX;
    private int camY;
    private int iX;
    private int offset;
    private int slotFirst;
    private int slotSecond;
    private int slotThird;
    private int slotFourth;
    private int defaultPage;
    private int choiceIndex;
    private int subState = 1;
    private int dashTimer;
    private int focusedButton;
    private int currentPage;
    private int failCount;
    private boolean[] buttonChecked = {false, false, false};
    private boolean bonusRound;
    private int animFrame;
    private int ammoReserve;
    private int randomPick;
    private int durationTicks;
    private int elapsedTicks;
    private int armor;
    private static int[] frameOrder;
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
    private int[][] slotGrid;
    private int currentState = -1;
    private int[] slotBox;
    private int checkpoints;
    private String centerText;
    private int imgChar;
    private int mboxLen;
    private int scrollSpeed;
    private short tileWidth;
    private short tileHeight;
    private short columns;
    private short rows;
    private int[] player;
    private int activity;
    private int activityPhase;
    private int activityTime;
    private String msg1;
    private int stage;
    private int usedSpace;
    private int minigameType;
    private int[] menuSoftkeys;
    private boolean menuVisible;
    private int[] altSoftkeys;
    private boolean gameActive;
    private boolean adShown;
    private int cX;
    private int cY;
    private int iW = 64;
    private int iH = 74;
    private int bYellow;
    private boolean gameOver2;

    private void updateState(int LT_DT_MS) {
        gameActive = !menuVisible;
        switch (checkpoints) {
            case 18:
                break;
            case 33:
                slotBox = altSoftkeys;
                break;
            default:
                slotBox = menuVisible ? menuSoftkeys : null;
                break;
        }
        boolean blocked;
        if (!menuVisible && !advanceMessages(LT_DT_MS)) {
            if (activityPhase > 0) {
                activityTime += LT_DT_MS;
            }
            boolean busy;
            switch (activity) {
                case 0:
                    busy = stepState();
                    break;
                case 1:
                    switch (activityPhase) {
                        case 1:
                            if (itAnswer[stage] < 30 && stage == 3) {
                                startMinigame(0, -1, 0);
                                break;
                            }
                            applyBrush(stage, 1);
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
                        switch (activityPhase) {
                            case 0:
                                if (usedSpace == 5) {
                                    break locationChoice;
                                }
                                if (!hasPanel()) {
                                    StringBuffer stringBuffer = new StringBuffer();
                                    addMessage(stringBuffer.append(labels[116])
                                            .append(labels[108 + usedSpace]).toString());
                                    advanceMessages(0);
                                }
                                break;
                            case 1:
                                if (usedSpace == 5) {
                                    currentState = 9;
                                    centerText = labels[39];
                                    imgChar = 43;
                                    mboxLen = 6;
                                    scrollSpeed = 7;
                                    selectMenuItem();
                                    break;
                                }
                                setActivity(-1);
                                cannons = usedSpace;
                                visitedLocations[usedSpace] = true;
                                resetLevel();
                                break;
                            default:
                                break;
                        }
                        busy = activityPhase != 0;
                    }
                    break;
                case 3:
                    switch (activityPhase) {
                        case 1:
                            advanceProgress((LT_DT_MS << 3) * 600 / 3000);
                            if (activityTime >= 3000) {
                                setObjectFrozen(player, true);
                                setActivity(-1);
                                if (isStateActive(3)) {
                                    completeState(3);
                                }
                                changeStat(2, 100);
                                changeStat(0, 75);
                                changeStat(1, -25);
                                changeStat(3, -15);
                                changeStat(4, -20);
                                lastHungerTick = tickCount;
                            }
                            break;
                        default:
                            break;
                    }
                    busy = false;
                    break;
                case 4:
                    switch (activityPhase) {
                        case 1:
                            player[5] |= 2;
                            advanceProgress(LT_DT_MS * 3 * 600 / 3000);
                            if (activityTime >= 3000) {
                                player[5] &= ~2;
                                setActivity(-1);
                                changeStat(2, 25);
                                changeStat(0, -20);
                                lastHungerTick = tickCount;
                            }
                            break;
                        default:
                            break;
                    }
                    busy = false;
                    break;
                case 5:
                    switch (activityPhase) {
                        case 1:
                            activityPhase = 2;
                            // fall through
                        case 2:
                            if (tickCount < lastRestTick + 14400) {
                                insertMessage(labels[293]);
                                setActivity(-1);
                            } else {
                                setObjectFrozen(player, false);
                                cX = 328;
                                cY = 120;
                                advanceProgress(LT_DT_MS * 600 / 3000);
                                if (activityTime >= 3000) {
                                    setObjectFrozen(player, true);
                                    setActivity(-1);
                                    changeStat(2, 20);
                                    changeStat(0, 30);
                                    changeStat(4, 30);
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
                    switch (activityPhase) {
                        case 1:
                            updateMinigame(LT_DT_MS);
                            break;
                        default:
                            break;
                    }
                    busy = false;
                    break;
                case 7:
                    if (!hasPanel()) {
                        addMessage(msg1);
                        advanceMessages(0);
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
        gameOver2 = blocked;
        if (!gameOver2 && activityPhase == 0) {
            updateClock(LT_DT_MS);
            if (!(activityPhase > 0 && (activity == 3 || activity == 4))) {
                // Periodic decay of each stat
                for (int i = 0; i < entryCounters.length; i++) {
                    int decay = eventData[i][4];
                    if (0 != decay) {
                        entryCounters[i][1]++;
                        if (entryCounters[i][1] > decay) {
                            entryCounters[i][1] = 0;
                            changeStat(i, -eventData[i][3]);
                        }
                    }
                }
                if (tickCount - lastHungerTick >= 4800) {
                    changeStat(0, -20);
                    lastHungerTick = tickCount;
                }
                if (0 == entryCounters[2][0]) {
                    setActivity(4);
                    activityPhase = 1;
                }
                if (0 != entryCounters[1][0]) {
                    bestTime3 = tickCount;
                } else if (bestTime3 + 1 == tickCount) {
                    insertMessage(labels[292]);
                } else if (tickCount - bestTime3 >= 3600) {
                    if (0 == (player[5] & 2)) {
                        player[5] |= 2;
                        draw();
                        flushScreen();
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception ignore) {
                        }
                        currentState = 9;
                        centerText = labels[63];
                        imgChar = 64;
                        mboxLen = 6;
                        scrollSpeed = 7;
                        selectMenuItem();
                    }
                }
            }
            int ii = tickCount % quipsSent.length;
            int dialogIndex = quipsSent[ii];
            switch (dialogIndex) {
                case 2:
                    if (canApplyEffect(ii, 1)) {
                        dialogIndex = 4;
                    }
                    break;
                default:
                    break;
            }
            if (dialogIndex != quipsSent[ii]) {
                quipsSent[ii] = dialogIndex;
                applyStateEvent(ii, dialogIndex);
            }
            if (tickCount >= 10500 && !isStateUnlocked(0)) {
                activateState(0);
            }
            for (int i = 0; i < entities.length; i++) {
                if (tickCount - entities[i][7] > 600) {
                    entities[i][8] = 0;
                    entities[i][7] = tickCount;
                    new StringBuffer().append("Castaway reset talks: ")
                            .append(labels[entities[i][1]]).toString();
                }
            }
            updateBoxes(LT_DT_MS);
            // Center the camera on the player, clamped to the map bounds.
            cX = player[0];
            cY = player[1] - bYellow;
            cX = Math.max(iW, Math.min(columns * tileWidth - iW, cX));
            cY = Math.max(iH, Math.min(rows * tileHeight - iH, cY));
        }
    }

    private void updateMinigame(int LT_DT_MS) {
        // Advance the running animations
        for (int i = 0; i < animations.length; i++) {
            int[] anim = animations[i];
            if (isAnimationActive(i) && (anim[animFlagsIndex] & animStoppedFlag) == 0) {
                anim[animTimeIndex] += LT_DT_MS;
                if (0 != (anim[animFlagsIndex] & animOnceFlag)) {
                    if (anim[animTimeIndex] >= anim[animLengthIndex]) {
                        animations[i][animIdIndex] = 0;
                        animations[i][animTimeIndex] = 0;
                    }
                } else {
                    anim[animTimeIndex] %= anim[animLengthIndex];
                }
            }
        }
        switch (minigameType) {
            case 0:
                {
                    criticalStat2 += LT_DT_MS;
                    messagePanelHeight -= LT_DT_MS;
                    if (messagePanelHeight <= 0 && (criticalStat2 >= 30000 || auto >= 5)) {
                        restartState();
                        claimSlot(slotFirst);
                        claimSlot(slotSecond);
                        claimSlot(slotThird);
                        claimSlot(slotFourth);
                        applyBrush(p1, auto);
                        messages = null;
                        finishMinigame(0, 2);
                        adShown = true;
                        releaseImage(13);
                        releaseImage(0);
                        loadImage(invert ? 5 : 8);
                        loadImage(12);
                        loadImage(7);
                        loadImage(15);
                        break;
                    }
                    if (messagePanelHeight <= 0) {
                        if (offset == 0) {
                            // Pick a new random point for the crosshair to move to
                            int targetX = toFixed(randomInt(84) + 22);
                            int targetY = toFixed(randomInt(73) + 16 + 22);
                            atan2Fixed(targetX - camX, targetY - camY);
                            iX = atanResult;
                            offset = clampToInt(((long) vectorLength << 16) / currentStageRow[0]) * 1000 >> 16;
                        } else {
                            int step = Math.min(LT_DT_MS, offset);
                            int distance = currentStageRow[0] * step / 1000;
                            computeDirection(iX, distance);
                            camX += frameCounter;
                            camY += dirY;
                            offset -= step;
                        }
                    }
                    for (int count = 0; count < messages.size(); count++) {
                        int[] is = (int[]) messages.elementAt(count);
                        int age = is[6] + LT_DT_MS;
                        int scale = toFixed(age * currentStageRow[2] / 1000);
                        atan2Fixed(scale, is[3] * sinLookup(fixedMultiply(scale, 3276)));
                        computeDirection(atanResult + is[2], vectorLength);
                        is[4] = (frameCounter >> 16) + is[0];
                        is[5] = (dirY >> 16) + is[1];
                        is[6] = age;
                    }
                    for (int count = messages.size() - 1; count >= 0; count--) {
                        int[] is = (int[]) messages.elementAt(count);
                        if (is[6] > 5000) {
                            messages.removeElementAt(count);
                        }
                    }
                    if (ammo < criticalStat2 / currentStageRow[1] + 1) {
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
                        messages.addElement(new int[] {startX, 169, angle, vsp, startX, 169, 0});
                        ammo++;
                    }
                    targetIndex = -1;
                    int minX = (camX >> 16) - 22;
                    int minY = (camY >> 16) - 22;
                    for (int count = 0; count < messages.size(); count++) {
                        int[] is = (int[]) messages.elementAt(count);
                        if (is[4] >= minX && is[5] >= minY && is[4] < minX + 44 && is[5] < minY + 44) {
                            targetIndex = count;
                            break;
                        }
                    }
                    break;
                }
            case 1:
                {
                    switch (subState) {
                        case 0:
                            choiceIndex = defaultPage;
                            markSlotActive(choiceIndex);
                            subState = 1;
                            break;
                        case 1:
                            if (!isAnimationActive(choiceIndex)) {
                                buttonChecked[0] = false;
                                buttonChecked[1] = true;
                                buttonChecked[2] = false;
                                dashTimer = 0;
                                playSound(4);
                                advanceSelection();
                                subState = 2;
                            }
                            break;
                        case 2:
                            if (!isAnimationActive(choiceIndex)) {
                                if (dashTimer >= 7) {
                                    focusedButton = 1;
                                    subState = 3;
                                } else {
                                    advanceSelection();
                                }
                            }
                            break;
                        case 4:
                            if (!isAnimationActive(choiceIndex)) {
                                if (buttonChecked[focusedButton]) {
                                    currentPage++;
                                } else {
                                    failCount++;
                                }
                                if (currentPage < 3 && failCount < 3) {
                                    choiceIndex = defaultPage;
                                    markSlotActive(choiceIndex);
                                    subState = 1;
                                } else if (currentPage >= 3) {
                                    durationTicks = 250;
                                    ammoReserve = -1;
                                    animFrame = 0;
                                    if (bonusRound) {
                                        if (!hasPanel()) {
                                            showMessageOnce(269);
                                        }
                                        subState = 5;
                                    } else {
                                        refreshSlots(true);
                                    }
                                } else {
                                    refreshSlots(false);
                                }
                            }
                            break;
                        case 6:
                            {
                                if (elapsedTicks >= durationTicks) {
                                    elapsedTicks -= durationTicks;
                                    animFrame++;
                                    int left = randomPick - animFrame;
                                    // Slow down over the last few steps
                                    if (left <= 5) {
                                        durationTicks = 250 + 750 * (5 - left) / 5;
                                    }
                                }
                                if (animFrame < randomPick) {
                                    elapsedTicks += LT_DT_MS;
                                    ammoReserve += LT_DT_MS;
                                    break;
                                }
                                elapsedTicks = 0;
                                int panel = frameOrder[animFrame % frameOrder.length];
                                changeActionLevel(panel, 1 == panel ? 5 : 1);
                                subState = 7;
                                armor = 1000;
                                break;
                            }
                        case 7:
                            armor -= LT_DT_MS;
                            if (armor <= 0) {
                                refreshSlots(true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 2:
                {
                    if (!isPlaying(2)) {
                        playSound(2);
                    }
                    if (dropping) {
                        boolean won = checkpointIndex > 0;
                        equippedItems = null;
                        setObjectFrozen(player, true);
                        finishMinigame(2, won ? 1 : 0);
                        releaseImage(3);
                        break;
                    }
                    cX = (player[0] + currentRow[0]) / 2;
                    cY = (player[1] + currentRow[1]) / 2;
                    angleAccum += LT_DT_MS;
                    angleSteps = (angleAccum << 5) / currentLayout[1];
                    int slot;
                    currentSlot = angleSteps < 0 ? -1
                            : (slot = angleSteps / 32) >= equippedItems.length ? -1
                            : (angleSteps + 2 - (32 - pivotWidth) / 2) % 32 > pivotWidth ? -1 : slot;
                    if (-1 == currentSlot && -1 != lastHitSlot && 0 == getSpawnRow(lastHitSlot)) {
                        checkpointIndex -= currentLayout[4];
                        lastHitSlot = -1;
                    }
                    if (-1 != currentSlot) {
                        lastHitSlot = currentSlot;
                    }
                    if (checkpointIndex >= 100) {
                        dropping = true;
                        break;
                    }
                    if (angleAccum < angleLimit && checkpointIndex > 0) {
                        break;
                    }
                    checkpointIndex = 0;
                    dropping = true;
                    break;
                }
            default:
                break;
        }
    }
}
