import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int[] tempValues = new int[5];
    private static int[] tempValues2 = new int[5];
    private static final int[] constantTable;
    private static int staticState;
    private static int staticFlags;
    private static int staticTimer;
    private static short[] shortTable;
    private String[] texts;
    private short[][] fontGlyphs = new short[1][];
    private int[] fontHeights = new int[1];
    private int[] fontSpacings = new int[1];
    private Image[] fontImages = new Image[1];
    private short[][][] animations;
    private String[] resourceNames;
    private Player[] players;
    private int gameTime;
    private int tickCount;
    private int frameCount;
    private char[] clockChars = {' ', '^', ' ', '9', '9', ':', '9', '9', ' ', 'W', 'm'};
    private int[][] gridData;
    private int statusValue;
    private int startTime;
    private int modeValue;
    private int levelValue;
    private int phaseValue;
    private int[][] itemInfo;
    private int[] itemCounts;
    private int[][] regionData;
    private int[][] pathData;
    private int[] eventStates;
    private boolean eventPending = false;
    private int currentSlot;
    private byte[] slotStates;
    private boolean[] slotEnabled;
    private int[][] creatures;
    private static int gridRows;
    private static int gridLayers;
    private int[][] grid = new int[gridRows][gridColumns];
    private Vector pendingItems;
    private int[] levelData;
    private boolean dataLoaded;
    private int[][] objectData;
    private boolean endAfterAction = false;
    private int screenState = -1;
    private int[] currentOptions;
    private int menuIndex;
    private int menuScroll;
    private int menuOffset;
    private int dialogId;
    private int[] itemOrder;
    private Vector descriptionLines;
    private int entryCount;
    private int entrySelected;
    private int entryTop;
    private int entryBottom;
    private int savedEntrySelected;
    private int savedEntryTop;
    private int savedEntryBottom;
    private int savedEntryCount;
    private short mapOriginX;
    private short mapOriginY;
    private short tileWidth;
    private short tileHeight;
    private short mapColumns;
    private byte[] tiles;
    private int actionParam;
    private int[] companion;
    private int activity;
    private int activityStep;
    private int[] target;
    private int activityTimer;
    private int actionId;
    private String activityLabel;
    private static int[] baseOptions;
    private static int[] reactionAnimations;
    private static int[] outcomeRewards;
    private int[] options;
    private int animationId;
    private int outcome;
    private int animationFrame;
    private static int visibleLines;
    private Vector messages = new Vector<>();
    private Vector messageLines;
    private boolean messageBoxed;
    private int messageTimer;
    private Vector shownHints = new Vector<>();
    private int messageScroll;
    private boolean messageAcknowledged;
    private static int[] pauseOptions;
    private int[] menuOptions;
    private boolean menuOpen;
    private int linesPerPage = Integer.MAX_VALUE;
    private int openedPanel;
    private int descriptionScroll;
    private int[] slotOptions;
    private int[] recipeIds;
    private int[][] recipeRequirements;
    private boolean entryExpanded;
    private int bubbleX;
    private int bubbleY;
    private boolean menuLocked;

    private boolean updateActivity() {
        int creature = creatureIndex(target[4]);
        switch (activityStep) {
            case 1:
                {
                    setActivityOptions(baseOptions);
                    if (gameTime > startTime + 14400) {
                        addBoxedMessage(texts[99]);
                        showHintOnce(107);
                        activityStep = 0;
                        break;
                    }
                    if (-1 == creatures[creature][5]) {
                        creatures[creature][5] = 0;
                    }
                    int lastVisit = creatures[creature][6];
                    creatures[creature][6] = gameTime;
                    if (((long) gameTime - lastVisit) / 600L >= 24L) {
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
                    companion[0] = target[0] + (tileWidth << 1);
                    companion[1] = target[1];
                    companion[3] = 2;
                    companion[6] = 0;
                    bubbleX = (companion[0] + target[0]) / 2;
                    bubbleY = (companion[1] + target[1]) / 2 - animationHeight(267);
                    break;
                }
            case 2:
                if (eventPending) {
                    queueScene(2, 0, 0);
                }
                this.currentOptions = options;
                break;
            case 3:
                {
                    int action = this.actionId;
                    boolean performed;
                    check: {
                        if (-1 == action) {
                            performed = false;
                        } else if (!isEventAvailable(action)) {
                            performed = false;
                        } else {
                            if (!checkEventStage(action, 1)) {
                                performed = false;
                            } else {
                                if (23 == action) {
                                    for (int index = 0; index < creatures.length; index++) {
                                        if (0 == creatures[index][9]) {
                                            performed = false;
                                            break check;
                                        }
                                    }
                                }
                                performed = 24 != action && 25 != action ? runEvent(action) : false;
                            }
                        }
                    }
                    if (performed) {
                        applyAction(companion, actionParam);
                        setActivityOptions(baseOptions);
                    } else {
                        int pendingAction = this.actionId;
                        boolean started;
                        if (-1 == pendingAction) {
                            started = false;
                        } else {
                            if (!checkEventStage(pendingAction, 0)) {
                                started = false;
                            } else {
                                if (24 == pendingAction || 25 == pendingAction) {
                                    eventPending = true;
                                }
                                started = triggerEvent(pendingAction);
                            }
                        }
                        if (started) {
                            switch (target[4]) {
                                case 1:
                                    {
                                        runEvent(26);
                                        break;
                                    }
                                case 2:
                                    {
                                        runEvent(27);
                                        break;
                                    }
                                case 4:
                                    {
                                        runEvent(29);
                                        break;
                                    }
                                case 5:
                                    {
                                        runEvent(28);
                                        break;
                                    }
                                default:
                                    break;
                            }
                        } else {
                            reportFailure(this.actionId);
                        }
                    }
                    if (!endAfterAction) {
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
                if (animationFrame >= animations[8][0].length) {
                    animationFrame = 0;
                    activityStep++;
                    if (activityStep == 7) {
                        if (outcome == 3) {
                            int item = creatures[creature][4];
                            if (itemCounts[item] > 0) {
                                addItem(item, -1);
                                creatures[creature][10]++;
                                addBoxedMessage(formatText(texts[126], texts[itemInfo[item][0]]));
                                addAffection(creature, 30);
                                outcome = 0;
                            } else {
                                addBoxedMessage(formatText(texts[125], texts[itemInfo[item][0]]));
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
                if (animationFrame >= animations[animationId][0].length) {
                    addAffection(creature, outcomeRewards[outcome]);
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
                    creatures[creatureIndex(this.target[4])][9] = 1;
                    addBoxedMessage(texts[92]);
                    setActivityOptions(baseOptions);
                    return true;
                }
            case 118:
                animationId = reactionAnimations[random(reactionAnimations.length)];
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
                    short scene = sceneForType(this.target[4]);
                    int[] savedTarget = this.target;
                    if (scene != -1) {
                        queueScene(scene, -1, 0);
                    }
                    this.target = savedTarget;
                    setActivityOptions(baseOptions);
                    return true;
                }
            case 123:
                {
                    activityStep = 9;
                    showHintOnce(95);
                    entrySelected = 0;
                    entryTop = 0;
                    entryCount = 0;
                    descriptionLines = null;
                    entryExpanded = false;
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
            options = removeOption(options, 118);
            options = removeOption(options, 119);
        }
        int creature = creatureIndex(target[4]);
        if (creatures[creature][5] < 85) {
            options = removeOption(options, 119);
        }
        if (!isCreatureReady(creature)) {
            options = removeOption(options, 120);
        }
        if (-1 == actionId || isEventFinished(actionId)) {
            options = removeOption(options, 121);
        }
        if (-1 == sceneForType(target[4])) {
            options = removeOption(options, 122);
        }
        if (1 != target[4] || !isEventFinished(6)) {
            options = removeOption(options, 123);
        }
        if (!isEventUnlocked(23) || 0 != creatures[creature][9]) {
            options = removeOption(options, 117);
        }
        menuIndex = 0;
        menuScroll = 0;
        menuOffset = 0;
    }

    private void activateEvent(int event) {
        if (-1 != actionId && !isEventUnlocked(actionId) && 4 != eventStates[event]) {
            eventStates[event] = 1;
            triggerEvent(event);
        }
    }

    private int rollVisitOutcome(int animation) {
        int creature = creatureIndex(target[4]);
        creatures[creature][8]++;
        creatures[creature][7] = gameTime;
        if (creatures[creature][8] <= 5) {
            return 0;
        }
        if (0 == random(2)) {
            return 1;
        }
        return 2;
    }

    private void drawReaction(Graphics graphics, int[] position) {
        drawAnimation(graphics, 262, position[0], position[1] - 45);
        drawAnimation(graphics, animationId, position[0] - 1, position[1] - 45);
    }

    private void useItem(int item, int delta) {
        if (!addItem(item, delta)) {
            return;
        }
        adjustStat(2, -1);
        spawnEffect(companion[0], companion[1], -heightAt(companion[0], companion[1]));
        if (21 != item) {
            // Change the map tile under the companion depending on the item used
            int column = (companion[0] - mapOriginX) / tileWidth;
            int row = (companion[1] - mapOriginY) / tileHeight;
            int tile = tiles[row * mapColumns + column] & 0xff;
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
                                if ((tiles[row * mapColumns + column] & 0xff) == 78) {
                                    tiles[row * mapColumns + column] = 77;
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
            tiles[row * mapColumns + column] = (byte) tile;
        }
    }

    private void setActivity(int activity) {
        this.activity = activity;
        activityStep = 0;
        target = null;
        actionId = -1;
        activityTimer = 0;
        activityLabel = null;
        new StringBuffer().append("Activity_SetCurrent: ").append(activity).toString();
    }

    private void drawHint(Graphics graphics, short animation) {
        if (!messageBoxed) {
            drawAnimation(graphics, animation, graphics.getClipX(), graphics.getClipY() + graphics.getClipHeight());
        }
    }

    private void clearMessages() {
        messageLines = null;
        messageBoxed = false;
        messageTimer = 0;
        messageScroll = 0;
        messages.removeAllElements();
        messageAcknowledged = false;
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
        if (null != messageLines && !messageLines.lastElement().equals("box")) {
            messageTimer = 0;
        }
    }

    private void showHintOnce(int textId) {
        if (-1 != shownHints.indexOf(new Integer(textId))) {
            return;
        }
        shownHints.addElement(new Integer(textId));
        addBoxedMessage(texts[textId]);
    }

    private void addOrMergeMessage(String message) {
        for (int index = 0; index < messages.size(); index++) {
            String queued = (String) messages.elementAt(index);
            if (toTemplate(message).equals(toTemplate(queued))) {
                String queuedNumber = extractNumber(queued);
                String newNumber = extractNumber(message);
                if (null != queuedNumber && null != newNumber) {
                    messages.setElementAt(formatText(toTemplate(queued), new Integer(Integer.parseInt(queuedNumber) + Integer.parseInt(newNumber))), index);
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
                messageLines = wrapText((String) messages.firstElement(), 0, 122);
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
        int lineHeight = fontHeights[0];
        int boxHeight = Math.min(visibleLines, messageLines.size()) * lineHeight;
        graphics.setColor(4158375);
        graphics.fillRect(0, 0, 128, boxHeight + 4);
        graphics.setColor(1919859);
        graphics.drawRect(0, 0, 128, boxHeight + 4);
        int end = Math.min(this.messageScroll + visibleLines, messageLines.size());
        for (int line = this.messageScroll; line < end; line++) {
            drawText(graphics, (String) messageLines.elementAt(line), 0, 3, 2 + (line - this.messageScroll) * lineHeight, 20);
        }
        if (messageLines.size() > visibleLines) {
            graphics.setColor(blendColor(0, 16777215, 0, 255, 128));
            graphics.fillRect(125, 2, 4, boxHeight);
            graphics.setColor(16777215);
            graphics.fillRect(125, 2 + this.messageScroll * boxHeight / messageLines.size(), 4, visibleLines * boxHeight / messageLines.size() + 1);
        }
        if (messageBoxed) {
            drawSoftKeys(graphics, texts[3], null);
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
        if (menuOpen && menuLocked) {
            return false;
        }
        this.menuOpen = menuOpen;
        dialogId = -1;
        if (!this.menuOpen) {
            closePanel();
            if (33 == dialogId) {
                showSlotMenu(false);
            }
        } else {
            prepareMenu();
            menuOptions = pauseOptions;
            if (activityStep != 0) {
                menuOptions = removeOption(menuOptions, 33);
                menuOptions = removeOption(menuOptions, 280);
                menuOptions = removeOption(menuOptions, 281);
                menuOptions = removeOption(menuOptions, 282);
                menuOptions = removeOption(menuOptions, 284);
            }
            showMenu(menuOptions);
        }
        return true;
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
        entryBottom = entryTop + 1;
        int visible = 0;
        for (int index = 0; index < creatures.length; index++) {
            if (creatures[index][5] != -1) {
                if (visible == entrySelected) {
                    drawText(graphics, texts[creatures[index][1]], 0, 8, 25, 20);
                    drawProgressBar(graphics, 8, 39, 35, creatures[index][5]);
                    drawAnimation(graphics, creatures[index][3], 104, 36);
                    descriptionLines = wrapText(texts[creatures[index][2]], 0, 105);
                    int lineHeight = fontHeights[0];
                    linesPerPage = 86 / lineHeight;
                    for (int line = this.descriptionScroll; line < Math.min(this.descriptionScroll + linesPerPage, descriptionLines.size()); line++) {
                        drawText(graphics, (String) descriptionLines.elementAt(line), 0, 8, 49 + (line - this.descriptionScroll) * lineHeight, 20);
                    }
                    if (linesPerPage < descriptionLines.size()) {
                        drawSoftKeys(graphics, texts[4], null);
                    }
                }
                visible++;
            }
        }
        entryCount = visible;
        entryBottom = Math.min(entryBottom, entryCount);
        if (entryCount > 0) {
            drawPager(graphics, 115, 26, 4, 109, 13017615);
        }
    }

    private void openPanel(int openedPanel) {
        savedEntrySelected = entrySelected;
        savedEntryTop = entryTop;
        savedEntryBottom = entryBottom;
        savedEntryCount = entryCount;
        this.openedPanel = openedPanel;
        dialogId = openedPanel;
        entrySelected = 0;
        entryTop = 0;
        entryCount = 0;
        descriptionLines = null;
        descriptionScroll = 0;
    }

    private void closePanel() {
        openedPanel = 0;
        dialogId = -1;
        descriptionLines = null;
        entrySelected = savedEntrySelected;
        entryTop = savedEntryTop;
        entryBottom = savedEntryBottom;
        entryCount = savedEntryCount;
    }

    private void drawPanelBackground(Graphics graphics, String title) {
        graphics.setColor(15061324);
        graphics.fillRect(0, 0, 128, 149);
        drawFrame(graphics, 0, 0, 128, 149);
        drawText(graphics, title, 0, 61, 16, 3);
        graphics.setColor(0);
        graphics.drawLine(8, 23, 114, 23);
    }

    private void showSlotMenu(boolean show) {
        if (show) {
            int count = 0;
            for (int slot = 0; slot < slotStates.length; slot++) {
                if (slotStates[slot] == 1 && slotEnabled[slot] && currentSlot != slot) {
                    count++;
                }
            }
            slotOptions = new int[count];
            int next = 0;
            for (int slot = 0; slot < slotStates.length; slot++) {
                if (slotStates[slot] == 1 && slotEnabled[slot] && currentSlot != slot) {
                    slotOptions[next++] = slot + 108;
                }
            }
            openSlotMenu();
            showMenu(slotOptions);
            return;
        }
        closeSlotMenu();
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
                if (itemCounts[requirements[position]] < requirements[position + 1]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private void resumeScreen() {
        menuOpen = false;
        int previousScreen = this.screenState;
        this.screenState = 11;
        stopSounds();
        unloadScreen(previousScreen);
        loadScreen(10);
        this.screenState = 10;
    }
}
