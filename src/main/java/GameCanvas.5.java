import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int[] scratch = new int[5];
    private static int[] scratchAlt = new int[5];
    private static final int[] staticTable;
    private static int globalValue;
    private static int globalState;
    private String[] texts;
    private short[] shortData;
    private short[][][] animationFrames;
    private boolean[] flags;
    private int ticks;
    private int elapsed;
    private int timeLeft;
    private int viewX;
    private int viewY;
    private int stateTimer;
    private char[] timeChars = {' ', '^', ' ', '9', '9', ':', '9', '9', ' ', 'W', 'm'};
    private int[][] routeData;
    private String pendingText;
    private boolean carrying;
    private int menuIndex;
    private int menuCount;
    private int[][] objectData;
    private boolean exiting = false;
    private int scene;
    private byte[] itemCounts;
    private int[][] slotData;
    private static int[] staticIds;
    private static int[][] staticGrid;
    private static int[][] spriteOffsets;
    private static int[] typeList;
    private int[][] doorData;
    private int[][] exitData;
    private int pendingState = -1;
    private int[] menuItems;
    private int menuSelection;
    private String promptText;
    private int listSize;
    private int listCursor;
    private int listTop;
    private int listBottom;
    private static int[] defaultMenu;
    private StringBuffer nameBuffer;
    private int maxNameLength;
    private char pendingChar;
    private int promptId;
    private short gridOriginX;
    private short gridOriginY;
    private short cellWidth;
    private short cellHeight;
    private short gridColumns;
    private byte[] objectGrid;
    private short mapColumns;
    private short mapRows;
    private byte[] collisionMap;
    private int currentTile;
    private int walkSpeed = 3;
    private int animation;
    private int blockX;
    private int blockY;
    private byte blockType;
    private int[][] actors;
    private int[] playerPoint;
    private static int[] deltaVector;
    private int stageIndex;
    private int exitTarget;
    private int buildingIndex;
    private int startMode;
    private static String moreGamesUrl;
    private static MIDlet midlet;
    private boolean soundOn = true;
    private boolean[] keysDown = new boolean[21];

    // Draws the scroll bar of a list only when not all entries fit on screen.
    private void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int color) {
        if (listBottom - listTop == listSize) {
            return;
        }
        graphics.setColor(blendColor(0, color, 0, 255, 128));
        graphics.fillRect(x, y, 4, 109);
        graphics.setColor(color);
        graphics.fillRect(x, y + listTop * 109 / listSize, 4, (listBottom - listTop) * 109 / listSize + 1);
    }

    private boolean scrollList(int direction, boolean keepCursor) {
        if (direction == 2) {
            if (!keepCursor) {
                listCursor = listBottom - 1;
            }
            if (listCursor < listSize - 1) {
                listCursor++;
                if (listCursor >= listBottom) {
                    listTop++;
                    listBottom++;
                }
                return true;
            }
        } else if (direction == 0) {
            if (!keepCursor) {
                listCursor = listTop;
            }
            if (listCursor > 0) {
                listCursor--;
                if (listCursor < listTop) {
                    listTop--;
                    listBottom--;
                }
                return true;
            }
        }
        return false;
    }

    private void resetMenu() {
        setMenu(defaultMenu);
        menuItems = updateSoundItems(menuItems);
    }

    private void drawOptionsScreen(Graphics graphics) {
        drawTitle(graphics, texts[18]);
        if (21 == menuItems[menuSelection] || 22 == menuItems[menuSelection]) {
            drawTextBlock(graphics, wrapText(texts[46], 0, 115), 0, 63, 114, 3, 16777215);
        }
        drawMenu(graphics, 25, 36, 78, 102);
        drawSoftKeys(graphics, texts[13], texts[8]);
    }

    private void selectMenuItem(int index) {
        switch (menuItemAt(index)) {
            case 20:
                setState(4, false);
                return;
            case 21:
            case 22:
                soundOn = !soundOn;
                applySound(soundOn);
                if (soundOn) {
                    playMusic(1);
                }
                menuItems = updateSoundItems(menuItems);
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
                    items[i] = soundOn ? 21 : 22;
                    break;
                default:
                    break;
            }
        }
        return items;
    }

    private boolean isNameEmpty() {
        if (nameBuffer.length() == 0) {
            return true;
        }
        return false;
    }

    // Only the first letter of a name stays upper case.
    private boolean appendPendingChar() {
        if (nameBuffer.length() < maxNameLength && '\0' != pendingChar) {
            if (0 == nameBuffer.length()) {
                nameBuffer.append(pendingChar);
            } else {
                nameBuffer.append(Character.toLowerCase(pendingChar));
            }
            pendingChar = '\0';
            return true;
        }
        return false;
    }

    private void showPrompt() {
        promptText = texts[promptId];
        openPrompt();
    }

    // A choice of 6 confirms the prompt.
    private void answerPrompt(int choice) {
        switch (promptId) {
            case 40:
                if (choice == 6) {
                    quit();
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
                hidePrompt();
                pendingState = 10;
                if (choice == 6) {
                    setState(4, false);
                    return;
                }
                break;
            case 43:
                hidePrompt();
                pendingState = 10;
                stageIndex = 0;
                if (choice == 6) {
                    startMode = 1;
                    setState(13, false);
                    return;
                }
                break;
            case 44:
                if (choice == 6) {
                    try {
                        stopAudio();
                        midlet.platformRequest(moreGamesUrl);
                        quit();
                        midlet.notifyDestroyed();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                setState(4, false);
                return;
            case 47:
                soundOn = choice == 6;
                applySound(soundOn);
                setState(3, false);
                return;
            case 64:
            case 65:
            case 66:
                hidePrompt();
                pendingState = 10;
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

    // Positions outside the map count as blocked (1).
    private int tileAt(int x, int y) {
        int column = x / cellWidth;
        int row = y / cellHeight;
        if (column >= 0 && row >= 0 && column < mapColumns && row < mapRows) {
            return collisionMap[row * mapColumns + column];
        }
        return 1;
    }

    private void setTileAt(int x, int y, int tile) {
        int column = x / cellWidth;
        int row = y / cellHeight;
        if (column >= 0 && row >= 0 && column < mapColumns && row < mapRows) {
            collisionMap[row * mapColumns + column] = (byte) tile;
        }
    }

    private void setObjectAt(int x, int y, int object) {
        int column = (x - gridOriginX) / cellWidth;
        int row = (y - gridOriginY) / cellHeight;
        objectGrid[row * gridColumns + column] = (byte) object;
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
            length += distance(deltaVector[0], deltaVector[1]);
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
                                        switch (scene) {
                                            case 0:
                                                switch (previousTile) {
                                                    case 4:
                                                        if (hasFlag(4)) {
                                                            raiseEvent(26);
                                                            changeArea(-1);
                                                        }
                                                        handled = true;
                                                        break;
                                                    case 50:
                                                        changeArea(-1);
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
                                                        advanceStory();
                                                        // fall through
                                                    case 4:
                                                        raiseEvent(27);
                                                        changeArea(-1);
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
                                                        changeArea(-1);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                handled = false;
                                                break;
                                            case 3:
                                                switch (previousTile) {
                                                    case 4:
                                                        raiseEvent(29);
                                                        changeArea(-1);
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
                                                        changeArea(-1);
                                                        handled = true;
                                                        break;
                                                    case 7:
                                                        raiseEvent(28);
                                                        changeArea(-1);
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
                                                changeArea(-1);
                                            } else if (previousTile >= 90) {
                                                changeArea(-1);
                                                advanceStory();
                                            }
                                        }
                                        // Entering the new tile: 100 and up are exits, 90 to 99 buildings
                                        if (!handleTile(actor, tile)) {
                                            if (tile >= 100) {
                                                exitTarget = tile - 100;
                                                if (exitTarget == 3 && !isTaskDone(0)) {
                                                    showMessage(texts[266]);
                                                } else {
                                                    changeArea(1);
                                                }
                                            } else if (tile >= 90) {
                                                buildingIndex = tile - 90;
                                                if (5 == buildingIndex) {
                                                    changeArea(2);
                                                } else if (!isUnlocked(3) && buildingIndex != 0 && buildingIndex != 2) {
                                                    showMessage(texts[101]);
                                                } else if (itemCounts[buildingIndex] > 0) {
                                                    changeArea(2);
                                                } else {
                                                    switch (buildingIndex) {
                                                        case 2:
                                                            showMessage(texts[96]);
                                                            break;
                                                        case 3:
                                                            showMessage(texts[97]);
                                                            break;
                                                        case 4:
                                                            showMessage(texts[100]);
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
                                setAnimation(actor, carrying ? 3 : 2);
                                break;
                            }
                            setAnimation(actor, carrying ? 5 : 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Finds the top left cell of the 3x3 block the player stands on.
        int column = (playerPoint[0] - gridOriginX) / cellWidth;
        int row = (playerPoint[1] - gridOriginY) / cellHeight;
        if (blockX == Integer.MAX_VALUE) {
            switch (objectGrid[row * gridColumns + column] & 0xff) {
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
                blockType = objectGrid[(blockY + 1) * gridColumns + blockX + 1];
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
        short[][] directions = animationFrames[animation];
        short[] sequence = directions[actor[3] % directions.length];
        short frame = sequence[tick % sequence.length];
        drawFrame(graphics, frame, actor[0], actor[1]);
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
}
