import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static int[] actionCounters = new int[5];
    private static int[] actionValues = new int[5];
    private static final int[] constants;
    private static int frameCounter;
    private static int currentMode;
    private static short[] frameDurations;
    private static short[] glyphWidthsB;
    private String[] labels;
    private String[][] menuItems;
    private int currentState2;
    private boolean needsRedraw;
    private int[] bubbleTimers = new int[1];
    private int[] bubbleStates = new int[1];
    private Object[] cachedArgs = new Object[4];
    private int[] equippedItems;
    private int moveY;
    private int anchorY;
    private int bottomTileIndex;
    private int choiceIndex;
    private int pendingChoice;
    private int lastMode;
    private String statusText;
    private boolean soundOn;
    private int scrollOffset;
    private int focusedButton;
    private int selectedOption;
    private int activityId;
    private int[][] actionDefs;
    private int[] actionLevels;
    private int[][] actionEffects;
    private int phase;
    private byte[] ammoCounts;
    private int checkpointIndex;
    private int[][] ammoTable;
    private int[] currentStageRow;
    private int cooldownTimer;
    private int selectedEntry;
    private int removedCount;
    private Vector entries;
    private int hitEffectId;
    private int missEffectId;
    private int confirmEffectId;
    private static int[][] miniGameTable;
    private int pendingEffectId;
    private int selectedEffectId;
    private int miniGameStep = 1;
    private int cursorColumn;
    private boolean exitBlocked;
    private int roundTimer;
    private int targetIndex;
    private int roundScore;
    private static int[] candidateIds;
    private static int[][] answerTable;
    private static int[][] choiceTable;
    private static int[] scoreRules;
    private int[] questionFlags;
    private int currentQuestion;
    private int quizScore;
    private boolean finished = false;
    private int currentState = -1;
    private int checkpoints;
    private String titleText;
    private int[] optionValues;
    private String subtitleText;
    private Vector choices;
    private int itemCount;
    private int itemSelected;
    private int elapsed;
    private StringBuffer inputBuffer;
    private int frameSkip;
    private long lastActionTime;
    private int maxInputLength;
    private char currentChar;
    private int dialogId;
    private int fadeSpeed;
    private int fadeTarget;
    private int[] tileValues;
    private int activityType;
    private int activityStage;
    private int miniGameType;
    private static int visibleRows;
    private Vector messageLines;
    private boolean messageShown;
    private int messageTimer;
    private int messageScroll;
    private boolean pendingHint;
    private boolean paused;
    private int laserAmmo;
    private int focusIndex;
    private int bestDistance = Integer.MAX_VALUE;
    private int distanceTravelled;
    private int linePage;
    private int[] rewardIds;
    private int[][] recipeCosts;
    private boolean craftingOpen;
    private boolean isMuted;
    private int markerX;
    private int markerY;
    private int levelChosen;
    private int nextTickTime;
    private static int activeLevel;
    private static long elapsedTicks2;
    private int[] keyQueue = new int[8];
    private int bestScore = 0;

    private void dispatchKeyQueue() {
        for (int i = 0; i < bestScore; i++) {
            int n = keyQueue[i];
            GameCanvas self = this;
            switch (currentState) {
                case 2:
                    if (null == self.menuItems)
                        break;
                    switch (n) {
                        case 0:
                            self.currentState2 = (self.currentState2 - 1 + self.menuItems.length) % self.menuItems.length;
                            break;
                        case 2:
                            self.currentState2 = (self.currentState2 + 1) % self.menuItems.length;
                            break;
                        case 4:
                            self.needsRedraw = true;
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
                            self.fadeSpeed = 6;
                            self.fadeTarget = 7;
                            self.setState(9, false);
                            break;
                        case 31:
                            if (self.isNotFinished()) {
                                self.setState(7, true);
                            } else {
                                self.titleText = self.labels[31];
                                self.dialogId = 41;
                                self.fadeSpeed = 6;
                                self.fadeTarget = 7;
                                self.setState(9, false);
                            }
                            break;
                        case 32:
                            if (2 != activeLevel) {
                                self.titleText = self.labels[32];
                                self.subtitleText = self.labels[38];
                                self.setState(5, false);
                            } else {
                                self.titleText = self.labels[32];
                                self.dialogId = 44;
                                self.fadeSpeed = 6;
                                self.fadeTarget = 7;
                                self.setState(9, false);
                            }
                            break;
                        case 30:
                            self.resetLevel();
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    if (!self.moveListCursor(n, false) && (n == 8 || n == 9 || n == 10)) {
                        self.setState(4, false);
                    }
                    break;
                case 6:
                    self.handleOptionsKey(n);
                    break;
                case 7:
                    switch (self.handleMenuKey(n)) {
                        case 295:
                            self.resetState();
                            self.soundOn = true;
                            self.setState(8, false);
                            break;
                        case 294:
                            self.resetState();
                            self.soundOn = false;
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
                    int n2 = -1;
                    switch (n) {
                        case 8:
                        case 10:
                            n2 = 8;
                            break;
                        case 2:
                        case 3:
                        case 9:
                            if ('\u0000' != self.currentChar) {
                                self.currentChar = '\u0000';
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
                            if (!self.isInputEmpty()) {
                                n2 = 3;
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
                            if (n == self.frameSkip && '\u0000' != self.currentChar && 1 < s.length()) {
                                int indexOf = s.indexOf(self.currentChar);
                                self.currentChar = s.charAt(-1 == indexOf ? 0 : (indexOf + 1) % s.length());
                            } else {
                                self.appendPendingChar();
                                if (self.inputBuffer.length() < self.maxInputLength) {
                                    self.currentChar = s.charAt(0);
                                }
                            }
                            self.frameSkip = n;
                            self.lastActionTime = elapsedTicks2;
                            break;
                    }
                    switch (n2) {
                        case 3:
                            self.statusText = new String(self.inputBuffer);
                            self.finished = true;
                            self.levelChosen = 0;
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
                            self.handleMenuKey2(self.fadeSpeed);
                            break;
                        case 8:
                        case 9:
                        case 10:
                            self.handleMenuKey2(self.fadeTarget);
                            break;
                    }
                    break;
                case 10: {
                    if (n == 6) {
                        if (!self.paused) {
                            self.isMuted = true;
                            self.paused = true;
                            self.setPaused(true);
                        } else if (self.checkpoints == 282) {
                            self.setPaused(false);
                            break;
                        }
                        self.pushMenu(282);
                        break;
                    } else if (n == 5) {
                        if (!self.paused) {
                            self.isMuted = true;
                            self.paused = true;
                            self.setPaused(true);
                        } else if (self.checkpoints == 280) {
                            self.setPaused(false);
                            break;
                        }
                        self.pushMenu(280);
                        break;
                    }
                    int n3 = n;
                    GameCanvas thisObj = self;
                    boolean b;
                    int n4 = self.checkpoints;
                    if (n3 == 8 || n3 == 9 || n3 == 10) {
                        self.checkpoints = -1;
                    }
                    menuSwitch:
                    switch (n4) {
                        case 33:
                            if (n3 == 8 || n3 == 9 || n3 == 10) {
                                thisObj.setSelection(false);
                            } else {
                                int n5;
                                if ((n5 = thisObj.handleMenuKey(n3)) != -1) {
                                    thisObj.phase = n5 - 108;
                                    thisObj.resetLevel();
                                }
                            }
                            b = true;
                            break;
                        case 281:
                        case 282:
                        case 280:
                        case 284: {
                            boolean b2 = false;
                            switch (thisObj.distanceTravelled) {
                                case 284:
                                    if (thisObj.itemCount > 0 && thisObj.moveListCursor(n3, true)) {
                                        thisObj.linePage = 0;
                                        b2 = true;
                                    } else if (null != thisObj.choices && thisObj.bestDistance < thisObj.choices.size() && n3 == 7) {
                                        thisObj.linePage += thisObj.bestDistance;
                                        if (thisObj.linePage >= thisObj.choices.size())
                                            thisObj.linePage = 0;
                                    }
                                    break;
                                case 282:
                                    if (thisObj.itemCount > 0) {
                                        if (thisObj.moveListCursor(n3, true)) {
                                            b2 = true;
                                        } else if ((n3 == 4 || n3 == 7) && thisObj.isActionAvailable(thisObj.focusIndex)) {
                                            // Use an action
                                            int action = thisObj.focusIndex;
                                            if (thisObj.isActionAvailable(action)) {
                                                thisObj.actionLevels[action]--;
                                                int k = 0;
                                                while (k < thisObj.actionEffects[action].length) {
                                                    thisObj.applyEffect(thisObj.actionEffects[action][k++], thisObj.actionEffects[action][k++]);
                                                }
                                                thisObj.addTime(200);
                                                thisObj.addMessageMerged(thisObj.formatOne(thisObj.labels[172], thisObj.labels[thisObj.actionDefs[action][0]]));
                                                switch (thisObj.phase) {
                                                    case 0:
                                                        switch (action) {
                                                            case 1:
                                                            case 2:
                                                                thisObj.completeState(0);
                                                                thisObj.showMessageOnce(103);
                                                                thisObj.activateState(1);
                                                                thisObj.ammoCounts[2] = 1;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            b2 = true;
                                        }
                                    }
                                    break;
                                case 281:
                                    if (thisObj.itemCount > 0 && thisObj.moveListCursor(n3, null == thisObj.choices)) {
                                        b2 = true;
                                    } else if (n3 == 4 || n3 == 7) {
                                        if (null == thisObj.choices) {
                                            if (thisObj.focusIndex != -1) {
                                                thisObj.wrapText(thisObj.formatOne(thisObj.labels[208 + thisObj.focusIndex], thisObj.statusText), 0, 106, 109);
                                                thisObj.laserAmmo = thisObj.itemSelected;
                                            }
                                            thisObj.elapsed = 0;
                                            b2 = true;
                                        }
                                    } else if ((n3 == 8 || n3 == 9 || n3 == 10) && null != thisObj.choices) {
                                        thisObj.choices = null;
                                        thisObj.elapsed = 0;
                                        thisObj.checkpoints = 281;
                                        thisObj.itemSelected = thisObj.laserAmmo;
                                        b2 = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (!b2 && (n3 == 8 || n3 == 9 || n3 == 10)) {
                                thisObj.popMenu();
                                if (thisObj.isMuted) {
                                    thisObj.isMuted = false;
                                    thisObj.setPaused(false);
                                }
                            }
                            b = true;
                            break;
                        }
                        case 18:
                            if (n3 == 8 || n3 == 9 || n3 == 10) {
                                thisObj.setMenuItems((int[]) null);
                                thisObj.restoreMenuState();
                            } else {
                                thisObj.handleOptionsKey(n3);
                                thisObj.checkpoints = n4;
                            }
                            b = true;
                            break;
                        case 26:
                            if (n3 == 8 || n3 == 9 || n3 == 10) {
                                thisObj.clearText();
                            } else {
                                thisObj.moveListCursor(n3, false);
                            }
                            b = true;
                            break;
                        default:
                            if (n3 == 8 || n3 == 9 || n3 == 10) {
                                b = thisObj.setPaused(!thisObj.paused);
                                break;
                            }
                            if (thisObj.paused) {
                                int n6;
                                switch (n6 = thisObj.handleMenuKey(n3)) {
                                    case 17:
                                        thisObj.paused = false;
                                        b = true;
                                        break menuSwitch;
                                    case 19:
                                        thisObj.currentState = 9;
                                        thisObj.titleText = self.labels[19];
                                        thisObj.dialogId = 42;
                                        thisObj.fadeSpeed = 6;
                                        thisObj.fadeTarget = 7;
                                        self.selectMenuItem();
                                        break;
                                    case 18:
                                        thisObj.saveMenuState();
                                        thisObj.reloadSoundOptions();
                                        break;
                                    case 33:
                                        thisObj.setSelection(true);
                                        break;
                                    case 280:
                                    case 281:
                                    case 282:
                                    case 284:
                                        thisObj.pushMenu(n6);
                                        break;
                                    case 26:
                                        thisObj.titleText = self.labels[26];
                                        thisObj.subtitleText = self.labels[36];
                                        thisObj.drawSubtitle();
                                        break;
                                }
                            }
                            b = thisObj.paused;
                            break;
                    }
                    if (!b) {
                        if (thisObj.messageShown) {
                            switch (n3) {
                                case 0:
                                    if (thisObj.messageScroll > 0) {
                                        thisObj.messageScroll--;
                                    }
                                    break;
                                case 2:
                                    if (thisObj.messageScroll + visibleRows < thisObj.messageLines.size()) {
                                        thisObj.messageScroll++;
                                    }
                                    break;
                                case 4:
                                case 7:
                                    thisObj.messageTimer = 0;
                                    if (thisObj.pendingHint) {
                                        thisObj.pendingHint = false;
                                        thisObj.showMessageOnce(102);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        if (thisObj.activityType != -1) {
                            if ((n3 == 4 || n3 == 7) && thisObj.activityStage == 0 && 7 != thisObj.activityType) {
                                thisObj.activityStage = 1;
                                switch (thisObj.activityType) {
                                    case 3:
                                        shuffle(thisObj.tileValues, false);
                                        thisObj.markerX = 263;
                                        thisObj.markerY = 183;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            switch (thisObj.activityType) {
                                case 0:
                                    if (thisObj.activityStage == 9) {
                                        if (n3 == 8 || n3 == 9) {
                                            thisObj.craftingOpen = true;
                                            thisObj.activityStage = 2;
                                        } else if (!(thisObj.itemCount > 0 && thisObj.moveListCursor(n3, true))
                                                && (n3 == 4 || n3 == 7) && thisObj.canCraft(thisObj.itemSelected)) {
                                            // consume the recipe's ingredients and grant its result
                                            int recipe = thisObj.itemSelected;
                                            int[] costs = thisObj.recipeCosts[recipe];
                                            for (int k = 0; k < costs.length; k += 2) {
                                                thisObj.addItem(costs[k], -costs[k + 1]);
                                            }
                                            thisObj.addItem(thisObj.rewardIds[recipe], 1);
                                        }
                                    } else if (thisObj.activityStage == 2) {
                                        if (n3 != 8 && n3 != 9) {
                                            thisObj.handleCraftKey(thisObj.handleMenuKey(n3));
                                        } else {
                                            thisObj.activityStage = 0;
                                        }
                                    }
                                    break;
                                case 6:
                                    switch (thisObj.miniGameType) {
                                        case 0:
                                            if (n3 == 4) {
                                                if (thisObj.cooldownTimer <= 0) {
                                                    if (thisObj.selectedEntry != -1) {
                                                        thisObj.entries.removeElementAt(thisObj.selectedEntry);
                                                        thisObj.removedCount++;
                                                        thisObj.playEffect(thisObj.hitEffectId);
                                                    } else {
                                                        thisObj.playEffect(thisObj.missEffectId);
                                                    }
                                                    thisObj.playEffect(thisObj.confirmEffectId);
                                                    thisObj.cooldownTimer = 500;
                                                }
                                            } else if (n3 == 7) {
                                                thisObj.exitMiniGame(0);
                                            }
                                            break;
                                        case 1:
                                            switch (thisObj.miniGameStep) {
                                                case 3:
                                                    if (n3 == 3 && thisObj.cursorColumn > 0) {
                                                        thisObj.cursorColumn--;
                                                    } else if (n3 == 1 && thisObj.cursorColumn < 2) {
                                                        thisObj.cursorColumn++;
                                                    } else {
                                                        if (n3 != 4) {
                                                            break;
                                                        }
                                                        thisObj.selectedEffectId = thisObj.pendingEffectId;
                                                        thisObj.playEffect(thisObj.selectedEffectId);
                                                        thisObj.miniGameStep = 4;
                                                    }
                                                    continue;
                                                case 5:
                                                    if (n3 == 4) {
                                                        thisObj.roundTimer = 0;
                                                        thisObj.roundScore = 0;
                                                        thisObj.miniGameStep = 6;
                                                        int base = 35 - 35 % candidateIds.length;
                                                        // an owned new entry wins, otherwise a random one not owned yet
                                                        Vector candidates = new Vector();
                                                        int k = 0;
                                                        int pick;
                                                        while (true) {
                                                            if (k >= candidateIds.length) {
                                                                pick = ((Integer) candidates.elementAt(random(candidates.size()))).intValue();
                                                                break;
                                                            }
                                                            int id = candidateIds[k];
                                                            if (thisObj.hasItem(id)) {
                                                                if (thisObj.isItemNew(id)) {
                                                                    pick = k;
                                                                    break;
                                                                }
                                                            } else {
                                                                candidates.addElement(new Integer(k));
                                                            }
                                                            k++;
                                                        }
                                                        thisObj.targetIndex = base + pick;
                                                        continue;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (n3 == 7) {
                                                if (thisObj.exitBlocked && thisObj.miniGameStep >= 5) {
                                                    thisObj.showNotice(thisObj.labels[269]);
                                                } else {
                                                    thisObj.exitMiniGame(1);
                                                }
                                            }
                                            break;
                                        case 2:
                                            if (n3 == 7) {
                                                thisObj.exitMiniGame(2);
                                                break;
                                            }
                                            if (-1 != thisObj.currentQuestion && 0 == thisObj.getAnswerState(thisObj.currentQuestion)) {
                                                // 0x100 marks a right answer, 0x200 a wrong one
                                                if (answerTable[thisObj.questionFlags[thisObj.currentQuestion] & ~0x300][0] == n3) {
                                                    thisObj.questionFlags[thisObj.currentQuestion] |= 0x100;
                                                    thisObj.quizScore += scoreRules[3];
                                                } else {
                                                    thisObj.questionFlags[thisObj.currentQuestion] |= 0x200;
                                                    thisObj.quizScore -= scoreRules[4];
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
                    if (1 != self.levelChosen && (n == 8 || n == 9 || n == 10)) {
                        self.nextTickTime = Integer.MAX_VALUE;
                        break;
                    } else {
                        break;
                    }
                default:
                    break;
            }
        }
        bestScore = 0;
    }
}
