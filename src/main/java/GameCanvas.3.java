import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int[] slotValues = new int[5];
    private static int[] slotLimits = new int[5];
    private static final int[] constants;
    private static final int baseValue;
    private static int globalCount;
    private static int globalIndex;
    private static int globalMode;
    private static short[] shortValues;
    private static short[] shortOffsets;
    private String[] labels;
    private String[][] menuItems;
    private int selection;
    private boolean activeFlag;
    private int[] firstHolder = new int[1];
    private int[] secondHolder = new int[1];
    private Image[] sprites = new Image[1];
    private short[][][] animFrames;
    private String[] hintText;
    private String[] buildingNames;
    private int tickCount;
    private int scrollOffset;
    private int cameraY;
    private int cursorX;
    private char[] charSet = new char[]{' ', '^', ' ', '9', '9', ':', '9', '9', ' ', 'W', 'm'};
    private String statusText;
    private int bestTime3;
    private int scoreTotal;
    private int[] actionLevels;
    private int[][] levelGrid;
    private int[] unlockFlags;
    private int phase;
    private byte[] ammoCounts;
    private int lastMode;
    private int[][] entities;
    private static int defaultValue;
    private static int columnIndex;
    private static int flagsIndex;
    private static int progressIndex;
    private static int activeField;
    private static int defaultColumn;
    private int[][] cellState = new int[((GameCanvas)null).columnCount][((GameCanvas)null).stateLoad];
    private static int[][] pathCache;
    private int[][] ammoTable;
    private static int[][] buttonPositions;
    private static int[][] buttonOptions;
    private int defaultPage;
    private int moveY;
    private int subState = 1;
    private int currentPage;
    private int failCount;
    private boolean canAdvance;
    private static int[] indexTable;
    private short tileWidth;
    private short tileHeight;
    private short mapCols;
    private short mapRows;
    private short columns;
    private short gridHeight;
    private byte[] objectMap;
    private int[][] mapObjects;
    private int[] playerPos;
    private int[] activeFrames;
    private int activeAction;
    private String statusText2;
    private boolean gameOver;

    // Each state's effect list is stored as triples of ints: type, target, amount.
    private void readEffects(DataInputStream dis) throws IOException {
        int bytes = dis.readShort();
        this.levelGrid = new int[bytes][];
        this.unlockFlags = new int[bytes];
        int i = 0;
        int count = 0;
        while (i < bytes) {
            this.levelGrid[i] = new int[dis.readShort() * 3];
            int j = count;

            while (j < this.levelGrid[i].length) {
                this.levelGrid[i][j] = dis.readInt();
                this.levelGrid[i][j + 1] = dis.readInt();
                this.levelGrid[i][j + 2] = dis.readInt();
                j += 3;
            }

            i++;
            count = 0;
        }
    }

    private boolean activateState(int state) {
        if (this.unlockFlags[state] >= 2) {
            return false;
        } else {
            this.unlockFlags[state] = 2;
            this.queueStateMessage(state);
            this.showMessageOnce(86);
            this.applyStateEvent(state, 2);
            return true;
        }
    }

    private void queueStateMessage(int state) {
        this.insertMessage(this.formatTwo(this.labels[173], this.labels[178 + state], this.formatOne(this.labels[208 + state], this.statusText)));
    }

    private boolean completeState(int state) {
        if (this.unlockFlags[state] >= 8) {
            return false;
        } else {
            this.unlockFlags[state] = 8;
            if (0 != state && 26 != state && 27 != state && 29 != state && 28 != state) {
                this.insertMessage(this.formatTwo(this.labels[174], this.labels[178 + state], this.formatOne(this.labels[238 + state], this.statusText)));
            }

            int[] effects = this.levelGrid[state];

            for (int i = 0; i < effects.length; i += 3) {
                switch (effects[i]) {
                    case 1:
                        this.changeActionLevel(effects[i + 1], -effects[i + 2]);
                        break;
                    case 2:
                        this.changeActionLevel(effects[i + 1], effects[i + 2]);
                        break;
                }
            }

            this.applyStateEvent(state, 8);
            return true;
        }
    }

    private boolean isStateUnlocked(int state) {
        return 1 < this.unlockFlags[state];
    }

    private boolean isStateActive(int state) {
        return 2 == this.unlockFlags[state] || 4 == this.unlockFlags[state];
    }

    private boolean isStateDone(int state) {
        return 8 == this.unlockFlags[state];
    }

    private boolean canApplyEffect(int state, int effect) {
        int[] effects = this.levelGrid[state];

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
                this.setMapCell(gx, gy, enable ? idx + 26 : 8);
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
                this.setMapCell(gx, gy, enable ? idx + 26 : 8);
                this.setTileAt(gx, gy, enable ? 1 : 5);
                idx++;
            }
        }
    }

    private void setPanelFlag(boolean flag) {
        if (!flag) {
            this.mapObjects[this.findObjectIndex(8)][5] |= 1;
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
        this.setObjectFrozen(this.mapObjects[this.findObjectIndex(5)], true);
    }

    private void updateScreenState() {
        this.playerPos[3] = 1;
        if (this.lastMode != -1) {
            // Place the player at the centre of the door tiles leading back to the previous screen.
            int targetCode = 90 + this.lastMode;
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

        switch (this.phase) {
            case 0:
                boolean allow1 = this.isStateUnlocked(4);
                int idx1 = this.findObjectIndex(1);
                this.setObjectFrozen(this.mapObjects[idx1], allow1);
                this.setTileAt(this.mapObjects[idx1][0], this.mapObjects[idx1][1], allow1 ? 1 : 0);
                this.setMapCell(184, 216, allow1 ? 2 : 8);
                this.setTileAt(184, 216, allow1 ? 1 : 0);
                boolean allow6 = this.isStateDone(6);
                this.setLeftPanelButtons(allow6);
                break;
            case 1:
                boolean allow23 = this.isStateDone(21);
                boolean allow24 = this.isStateDone(23);
                int idx = 0;

                for (int y = 0; y < 3; y++) {
                    int gy = 152 + y * this.tileHeight;

                    for (int x = 0; x < 2; x++) {
                        int gx = 56 + x * this.tileWidth;
                        this.setMapCell(gx, gy, allow23 ? idx + 49 : 8);
                        this.setTileAt(gx, gy, allow23 ? 1 : 0);
                        idx++;
                    }

                    this.setTileAt(56 + 2 * this.tileWidth, gy, allow24 ? 95 : 0);
                }
                break;
            case 2:
                this.showMessageOnce(87);
                boolean allow2 = this.isStateDone(2);
                this.setRightPanelButtons(allow2);
                boolean allow13 = this.isStateDone(13);
                if (!allow13) {
                    for (int y = 0; y < this.mapRows; y++) {
                        for (int x = 0; x < this.mapCols; x++) {
                            int gx = y * this.tileWidth;
                            int gy = x * this.tileHeight;

                            switch (this.tileAt(gx, gy) - 100) {
                                case 14:
                                case 15:
                                    this.setMapCell(gx, gy, 17);
                                    this.setTileAt(gx, gy, 0);
                                    break;
                            }
                        }
                    }
                }

                boolean allow144 = this.isStateActive(1);
                this.setPanelFlag(allow144);
                break;
            case 3:
                break;
            case 4:
                boolean allow1415 = true;
                this.showIconGroup(allow1415);
                boolean allow20 = this.isStateActive(20);
                this.setCornerButtons(allow20 && 0 == this.actionLevels[13]);
                break;
            default:
                break;
        }

        this.lastMode = this.phase;
    }

    private boolean handleAction(int[] arr, int btn) {
        switch (this.phase) {
            case 0:
                switch (btn) {
                    case 4:
                        if (this.isStateUnlocked(4)) {
                            this.completeState(4);
                            this.activateState(5);
                            this.setActivity(0);
                            this.activeFrames = this.mapObjects[this.findObjectIndex(1)];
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
                        this.showMessageOnce(105);
                        this.setActivity(5);
                        break;
                }

                return false;
            case 1:
                switch (btn) {
                    case 4:
                        this.completeState(5);
                        this.setActivity(0);
                        this.activeFrames = this.mapObjects[this.findObjectIndex(2)];
                        this.activeAction = 7;
                        return true;
                    case 7:
                        this.setActivity(7);
                        this.statusText2 = this.formatOne(this.labels[175], new Integer(this.tickCount / 600 / 24));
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
                            boolean allow27 = 4 == this.unlockFlags[2];
                            if (allow27) {
                                this.playerPos[0] = 230;
                                this.playerPos[1] = 198;
                                this.playerPos[3] = 0;
                                this.playerPos[6] = 0;
                                this.setRightPanelButtons(true);
                                this.completeState(2);
                                this.activateState(3);
                                this.insertMessage(this.labels[88]);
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
                            this.activeFrames = this.mapObjects[this.findObjectIndex(4)];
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
                            this.activeFrames = this.mapObjects[this.findObjectIndex(3)];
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
                            this.activeFrames = this.mapObjects[this.findObjectIndex(5)];
                            if (!this.isStateDone(11)) {
                                this.activeAction = 11;
                            } else if (this.isStateUnlocked(17) && !this.isStateDone(18)) {
                                this.activeAction = 18;
                            } else if (!this.isStateDone(21) && this.isStateDone(18)) {
                                this.activeAction = 21;
                            } else if (this.isStateDone(21)) {
                                this.entities[this.findQuestIndex(5)][9] = 1;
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
        switch (this.phase) {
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
                                this.ammoCounts[4] = 1;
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
                                this.ammoCounts[1] = 1;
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
                            this.ammoCounts[3] = 1;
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
                            this.gameOver = true;
                            return;
                        }
                }
        }
    }

    private void readQuestRecords(DataInputStream dis) throws IOException {
        int numRecords = dis.readShort();
        this.entities = new int[numRecords][];

        for (int i = 0; i < this.entities.length; i++) {
            this.entities[i] = new int[11];
            this.entities[i][0] = dis.readInt();
            this.entities[i][1] = dis.readInt();
            this.entities[i][2] = dis.readInt();
            this.entities[i][3] = dis.readShort();
            this.entities[i][4] = dis.readInt();
        }
    }

    private int findQuestIndex(int state) {
        for (int i = 0; i < this.entities.length; i++) {
            if (this.entities[i][0] == state) {
                return i;
            }
        }

        return -1;
    }

    private boolean isQuestReady(int record) {
        return this.entities[record][4] != -1 && this.entities[record][10] == 0 && this.entities[record][5] >= 50;
    }

    private void adjustQuestProgress(int record, int delta) {
        int oldValue = this.entities[record][5];
        int newValue = Math.max(0, Math.min(100, oldValue + delta));
        this.entities[record][5] = newValue;
        if (delta > 0) {
            this.changeStat(3, 20);
        }

        if (oldValue < 50 && newValue >= 50) {
            this.changeStat(4, 20);
        } else if (oldValue >= 50 && newValue < 50) {
            this.changeStat(4, -20);
        }
    }

    // Returns the index of a free slot, or defaultValue when every slot is in use.
    private int allocateSlot(int animIdx, int duration, int mode) {
        int slot = defaultValue;

        for (int i = 0; i < this.cellState.length; i++) {
            if (!this.isSlotExpired(i)) {
                slot = i;
                break;
            }
        }

        if (defaultValue != slot) {
            this.cellState[slot][0] = animIdx;
            this.cellState[slot][columnIndex] = duration;
            this.cellState[slot][flagsIndex] = mode;
            this.cellState[slot][progressIndex] = 0;
            this.cellState[slot][activeField] = 0;
        }

        return slot;
    }

    private void claimSlot(int slotIdx) {
        this.cellState[slotIdx][0] = defaultValue;
    }

    private boolean isSlotExpired(int slotIdx) {
        return defaultValue != this.cellState[slotIdx][0];
    }

    private void markSlotActive(int slotIdx) {
        this.cellState[slotIdx][activeField] = 1;
    }

    private boolean isSlotLive(int slotIdx) {
        return this.isSlotExpired(slotIdx) && 0 != this.cellState[slotIdx][activeField];
    }

    private short sampleTileValue(int slotIdx, int frameOffset, int normTime) {
        if (!this.isSlotLive(slotIdx)) {
            return -1;
        } else {
            int[] cell = this.cellState[slotIdx];
            short[] frset = this.animFrames[cell[0]][frameOffset];
            return frset[normTime % cell[columnIndex] * frset.length / cell[columnIndex]];
        }
    }

    private short sampleCurrentTile(int slotIdx, int offset) {
        return this.sampleTileValue(slotIdx, 0, this.cellState[slotIdx][progressIndex]);
    }

    private void readResourceRates(DataInputStream dis) throws IOException {
        int numRates = dis.readShort();
        this.ammoTable = new int[numRates][3];

        for (int i = 0; i < this.ammoTable.length; i++) {
            dis.readInt();

            for (int j = 0; j < 3; j++) {
                this.ammoTable[i][j] = dis.readInt();
            }
        }
    }

    private void startGame(int mode) {
        loadImage(1);
        loadImage(7);
        this.canAdvance = 1 != mode;
        this.defaultPage = this.allocateSlot(15, 1600, defaultColumn);
        this.moveY = this.allocateSlot(16, 1500, defaultColumn);

        for (int i = 0; i < buttonOptions.length; i++) {
            buttonOptions[i][0] = this.allocateSlot(buttonOptions[i][1], buttonOptions[i][2], defaultColumn);
        }

        this.currentPage = 0;
        this.failCount = 0;
        this.subState = 0;
        this.changeActionLevel(1, -3);
    }

    private void refreshSlots(boolean won) {
        for (int i = 0; i < buttonOptions.length; i++) {
            this.claimSlot(buttonOptions[i][0]);
        }

        this.claimSlot(this.moveY);
        this.claimSlot(this.defaultPage);
        this.finishMinigame(1, won ? 1 : 0);
        releaseImage(7);
        releaseImage(1);
    }
}
