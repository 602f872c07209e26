import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Game canvas: paints every game screen with its overlays and handles key and visibility events.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	private static int[] firstBuffer = new int[5];
	private static int[] secondBuffer = new int[5];
	private static final int[] lookupTable;
	private static int globalState;
	private static int globalFlags;
	private static int globalCounter;
	private static String[] resourceNames;
	private static Image[] images;
	private static short[] spriteTable;
	private String[] labels;
	private String[][] menuItems;
	private short[] itemData;
	private short[] gameIcons;
	private int currentState2;
	private boolean needsRedraw;
	private int[] bubbleTimers = new int[1];
	private short[][][] animFrames;
	private int tickCount;
	private int cameraY;
	private int scrollOffset;
	private int cursorX;
	private int cameraX;
	private int cameraY2;
	private char[] charSet = { ' ', '^', ' ', '9', '9', ':', '9', '9', ' ', 'W', 'm' };
	private String statusText;
	private int[][] entryCounters;
	private boolean soundOn;
	private int[][] actionDefs;
	private int[] actionLevels;
	private int[][] actionEffects;
	private int[] questStates;
	private int storedValue;
	private int[][] unlockFlags;
	private int[][] cellState = new int[rowCount][columnCount];
	private int[] slotFlags;
	private int difficulty;
	private int bonusTimer;
	private int pendingChoice;
	private int multiplier;
	private Vector messageQueue;
	private int camX;
	private int camY;
	private int anchorX;
	private int anchorY;
	private int altTileIndex;
	private int bottomTileIndex;
	private static int[][] animTable;
	private int[] equippedItems;
	private int angleSteps;
	private int angleAccum;
	private int currentSlot;
	private int checkpointIndex;
	private int currentState = -1;
	private int stateTimer;
	private int characterChoice;
	private int checkpoints;
	private String titleText;
	private int[] progressValues;
	private Vector choices;
	private int itemCount;
	private int itemSelected;
	private int elapsed;
	private int itemTop;
	private StringBuffer inputBuffer;
	private char pendingChar;
	private int messageType;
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
	private int animDirection;
	private int bossMaxHealth;
	private int bestDist;
	private byte boxCell;
	private int[][] iconGroups;
	private int[] drawOrder;
	private int[] playerPos;
	private int activityId;
	private int actionCount;
	private int[] activeFrames;
	private int actionCode;
	private int actionSubcode;
	private int animStep;
	private int subMode;
	private boolean showPrompt;
	private boolean paused;
	private int focusIndex;
	private int distanceTravelled;
	private int[] slotEntries;
	private int[] pausedItems;
	private int[][] enemyDrops;
	private boolean followCamera;
	private boolean actionPending;
	private int coinCount;
	private int drawY;
	private int centerX = 64;
	private int centerY = 74;
	private boolean gameOver2;
	private int levelChosen;
	private static long elapsedTicks2;
	private boolean[] achievementFlags = new boolean[21];
	private int[] keyQueue = new int[8];
	private int bestScore = 0;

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
				int en = bubbleTimers[0] << 1;
				int left3 = measureText(0, str) + en;
				g.setColor(0);
				g.fillRoundRect((128 - left3) / 2, (149 - en) / 2, left3, en, en, en);
				drawString(g, str, 0, 64, 74, 3);
				break;
			}
			case 2: {
				if (null != menuItems && null != menuItems[0]) {
					int clipX = g.getClipX();
					int clipY = g.getClipY();
					int clipWidth = g.getClipWidth();
					int clipHeight = g.getClipHeight();
					g.setColor(0);
					g.fillRect(clipX, clipY, clipWidth, clipHeight);
					int lineHeight = bubbleTimers[0] + 4;
					int top = clipHeight / 2 - menuItems.length * lineHeight / 2;
					for (i = 0; i < menuItems.length; ++i) {
						if (i == currentState2) {
							g.setColor(16777215);
							g.fillRect(clipX + (clipWidth - 80) / 2, clipY + top + i * lineHeight, 80, lineHeight);
						}
						drawString(g, menuItems[i][1], 0, clipX + clipWidth / 2,
								clipY + top + i * lineHeight + lineHeight / 2, 3);
					}
				}
				break;
			}
			case 3:
				g.setColor(0);
				g.fillRect(0, 0, 128, 149);
				switch (stateTimer / 3000) {
					case 0:
						drawSprite(g, 346, 64, 74);
						break;
					case 1:
						drawSprite(g, itemData[currentState2], 64, 74);
						break;
					default:
						changeState(4, false);
						break;
				}
				break;
			case 4:
				g.setColor(4158119);
				g.fillRect(0, 0, 128, 149);
				drawSprite(g, gameIcons[currentState2], 64, 0);
				renderMenu(g, 25, 36, 78, 102);
				drawTitleAndSubtitle(g, labels[13], null);
				break;
			case 5:
				drawMessageScreen(g);
				break;
			case 6:
				drawMenuScreen(g);
				break;
			case 7: {
				drawDialog(g, labels[28]);
				renderMenu(g, 31, 26, 66, 31);
				g.setColor(6921417);
				g.fillRect(46, 60, 36, 66);
				g.setColor(1919859);
				g.drawRect(46, 60, 36, 66);
				short[] gr = animFrames[0 == characterChoice ? 0 : 5][1];
				drawSprite(g, gr[(int) (elapsedTicks2 / 300L % gr.length)], 64, 107);
				drawTitleAndSubtitle(g, labels[13], labels[8]);
				break;
			}
			case 8: {
				drawDialog(g, labels[29]);
				str = inputBuffer.toString();
				int textWidth = measureText(0, str);
				int textLeft = 64 - textWidth / 2;
				g.setColor(4192823);
				// the cursor box is as wide as the pending character, or a '0' when there is none
				int cursorWidth = measureText(0, String.valueOf('\0' != pendingChar ? pendingChar : '0'));
				g.fillRect(textLeft + textWidth, 74, cursorWidth, bubbleTimers[0]);
				drawString(g, str, 0, textLeft, 74, 20);
				if ('\0' != pendingChar) {
					drawString(g, String.valueOf(pendingChar), 0, textLeft + textWidth, 74, 20);
				}
				drawLines(g, wrapText(labels[58], 0, 107), 0, 64, 132, 33, 16777215);
				drawTitleAndSubtitle(g, isInputEmpty() ? null : labels[3], labels[8]);
				break;
			}
			case 9: {
				if (messageType == 47) {
					g.setColor(0);
					g.fillRect(0, 0, 128, 149);
				} else {
					drawDialog(g, titleText);
				}
				int right = bubbleTimers[0];
				int top = 77 - (titleText == null ? 6 : 0);
				for (int gap = elapsed; gap < itemTop; ++gap) {
					drawString(g, (String) choices.elementAt(gap), 0, 64,
							top - itemCount * right / 2 + (gap - elapsed) * right,
							17);
				}
				drawTitleAndSubtitle(g, fadeSpeed != -1 ? labels[fadeSpeed] : null,
						fadeTarget != -1 ? labels[fadeTarget] : null);
				break;
			}
			case 10: {
				if (followCamera) {
					g.translate(centerX - coinCount - g.getTranslateX(),
							centerY - drawY - g.getTranslateY());
					if (actionPending) {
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
						int length = iconGroups.length;
						boolean sorted;
						do {
							sorted = false;
							for (int idx = 0; idx < length - 1; ++idx) {
								if (iconGroups[drawOrder[idx]][1] > iconGroups[drawOrder[idx + 1]][1]) {
									int side = drawOrder[idx];
									drawOrder[idx] = drawOrder[idx + 1];
									drawOrder[idx + 1] = side;
									sorted = true;
								}
							}
						} while (sorted == true);
						for (int n3 = 0; n3 < length; ++n3) {
							int[] ed = iconGroups[drawOrder[n3]];
							if (0 != (ed[5] & 1)) {
								continue;
							}
							switch (ed[4]) {
								case 0:
									if (0 != (ed[5] & 2)) {
										setAnimDirection(ed, soundOn ? 6 : 4);
									}
									drawSprite(g, ed, animDirection,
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
									drawSprite(g, ed, 20, tickCount);
									break;
							}
						}
						if (Integer.MAX_VALUE != bossMaxHealth) {
							i = mapOriginX + bossMaxHealth
									* tileWidth;
							j = mapOriginY + bestDist
									* tileHeight;
							switch (boxCell) {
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
					}
					switch (activityId) {
						case 0:
							switch (actionCount) {
								case 0:
									drawBubbles(g, (short) 204);
									break;
								case 2:
									if (!showPrompt) {
										g.translate(-g.getTranslateX(),
												-g.getTranslateY());
										renderMenu(g, 25, 36, 78, 102);
										drawTitleAndSubtitle(g,
												labels[13],
												labels[8]);
									}
									break;
								case 5:
									drawCursor(g, playerPos);
									break;
								case 6:
									drawCursor(g, activeFrames);
									if (1 == actionSubcode) {
										drawSprite(g, 213, activeFrames[0],
												activeFrames[1]);
									}
									break;
								case 7:
									drawCursor(g, playerPos);
									drawCursor(g, activeFrames);
									break;
								case 8:
									drawSprite(g, playerPos, actionCode, animStep);
									drawSprite(g, activeFrames, actionCode, animStep);
									break;
								case 9: {
									g.translate(-g.getTranslateX(),
											-g.getTranslateY());
									drawDialog2(g, labels[actionDefs[pausedItems[itemSelected]][0]]);
									int right = bubbleTimers[0];
									itemTop = elapsed + 1;
									int gap2 = 0;
									for (int gap = 0; gap < pausedItems.length; gap++) {
										if (gap2 == itemSelected) {
											int top = 26;
											for (int n3 = 0; n3 < enemyDrops[gap].length; n3 += 2) {
												int action = enemyDrops[gap][n3];
												drawString(g, labels[actionDefs[action][0]], 0,
														12, top, 20);
												int needed = enemyDrops[gap][n3 + 1];
												int owned = Math.min(actionLevels[action], needed);
												drawString(g,
														new StringBuffer()
																.append(owned)
																.append(" / ")
																.append(needed)
																.toString(),
														0, 83, top, 20);
												top += right;
											}
											int labelTop = 26 + (right << 2);
											drawString(g, labels[279], 0,
													61, labelTop,
													17);
											int effectTop = labelTop + right + right;
											int[] item = actionEffects[pausedItems[gap]];
											for (int n4 = 0; n4 < item.length; n4 += 2) {
												int spacing = 106 / (item.length / 2);
												int x = 8 + n4 * spacing + spacing / 2;
												String name = labels[getStatId(item[n4])];
												String bonus = new StringBuffer()
														.append("+")
														.append(item[n4 + 1])
														.toString();
												drawString(g, name, 0,
														x, effectTop,
														17);
												drawString(g, bonus, 0,
														x,
														effectTop + right,
														17);
											}
										}
										gap2++;
									}
									itemCount = gap2;
									itemTop = Math.min(itemTop,
											itemCount);
									if (itemCount > 0) {
										drawScrollBar(g, 115, 26, 4,
												109, 13017615);
									}
									if (!showPrompt) {
										drawTitleAndSubtitle(g, checkRequirements(itemSelected) ? labels[14] : null,
												labels[8]);
									}
									break;
								}
							}
							if (9 != actionCount) {
								g.translate(-g.getTranslateX(), -g.getTranslateY());
								int[] ah = unlockFlags[findQuestIndex(activeFrames[4])];
								drawSprite(g, 218, 117, 9);
								drawSprite(g, ah[3], 117, 9);
								int barWidth = 100 - ah[5];
								g.setColor(16711680);
								g.fillRect(124, 0, 3, barWidth * 18 / 100);
							}
							break;
						case 1:
							switch (actionCount) {
								case 0:
									drawBubbles(g, (short) 202);
									break;
							}
							break;
						case 2:
							switch (actionCount) {
								case 0:
									drawBubbles(g, (short) 205);
									break;
							}
							break;
						case 3:
							switch (actionCount) {
								case 0:
									drawBubbles(g, (short) 202);
									break;
								case 1:
									drawSprite(g, 203, coinCount, drawY);
									drawSprite(g, soundOn ? 143 : 264, coinCount, drawY);
									break;
							}
							break;
						case 4:
							switch (actionCount) {
								case 1:
									drawSprite(g, 203, coinCount, drawY);
									break;
							}
							break;
						case 5:
							switch (actionCount) {
								case 0:
									drawBubbles(g, (short) 202);
									break;
								case 2: {
									short[] frames = animFrames[10][0];
									drawSprite(g,
											frames[(int) Math.abs(elapsedTicks2
													/ 300L % frames.length)],
											coinCount, drawY);
									break;
								}
							}
							break;
						case 6:
							switch (actionCount) {
								case 1:
									g.translate(-g.getTranslateX(),
											-g.getTranslateY());
									switch (subMode) {
										case 0: {
											g.setColor(426937);
											g.fillRect(0, 0, 128, 149);
											for (k = 0; k < messageQueue.size(); ++k) {
												int[] hk = (int[]) messageQueue.elementAt(k);
												int sector = hk[2] > 308832 ? 1 : 0;
												drawSprite(g, sampleTileValue(anchorX,
														sector, hk[6]), hk[4], hk[5]);
											}
											short w = getSpriteWidth(200);
											short h = getSpriteHeight(200);
											int mapX = 128 / w + 2;
											int mapY = 149 / h + 2;
											int block = difficulty * 50 / 1000 % w;
											p = difficulty * 25 / 1000 % h;
											for (int n3 = 0; n3 < mapX; ++n3) {
												for (int n4 = 0; n4 < mapY; ++n4) {
													drawSprite(g, 200, -block + w * n3, p +
															h * n4);
												}
											}
											r = camX >> 16;
											int camTileY = camY >> 16;
											if (hasAnimation(bottomTileIndex)) {
												drawSprite(g, sampleCurrentTile(bottomTileIndex, 0), r, camTileY);
											} else if (bonusTimer <= 0) {
												drawSprite(g, -1 != pendingChoice ? 194 : 193, r, camTileY);
											}
											short tile = 177;
											if (hasAnimation(anchorY)) {
												tile = sampleCurrentTile(anchorY, 0);
											} else if (hasAnimation(altTileIndex)) {
												tile = sampleCurrentTile(altTileIndex, 0);
											}
											drawSprite(g, tile, r, camTileY);
											int remaining = 30000 - difficulty;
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
											drawString(g, str, 0, 56, 2, 17);
											drawString(g,
													new StringBuffer().append("x")
															.append(multiplier)
															.toString(),
													0, 104, 2, 20);
											if (!showPrompt) {
												drawTitleAndSubtitle(g, labels[11], null);
											}
											break;
										}
										case 1:
											paintHud(g);
											break;
										case 2: {
											g.translate(centerX - coinCount - g.getTranslateX(),
													centerY - drawY - g.getTranslateY());
											int angleIndex = Math.abs(angleAccum / 400);
											drawSprite(g, playerPos, soundOn ? 7 : 1,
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
											for (int n3 = 0; n3 < equippedItems.length; ++n3) {
												drawSprite(g, animTable[equippedItems[n3] & ~0x300][1],
														64 + (n3 << 5) - angleSteps + 16, 116);
												if (0 != getSpawnRow(n3)) {
													drawSprite(g, animTable[equippedItems[n3]
															& ~0x300][1 + getSpawnRow(n3)],
															64 + (n3 << 5) - angleSteps + 16, 116);
												}
											}
											g.setClip(clipX, clipY, clipWidth, clipHeight);
											drawSprite(g, 130, 64, 116);
											drawSprite(g, -1 == currentSlot ? 131 : 132, 64, 116);
											// progress bar: the full sprite is clipped to the reached percentage
											int cpLeft = 64 - getSpriteWidth(117) / 2;
											int cpTop = 93 - getSpriteHeight(117) / 2;
											int cpWidth = getSpriteWidth(117)
													* checkpointIndex / 100;
											short cpHeight = getSpriteHeight(117);
											int barClipX = g.getClipX();
											int barClipY = g.getClipY();
											int barClipWidth = g.getClipWidth();
											int barClipHeight = g.getClipHeight();
											drawSprite(g, 116, 64, 93);
											g.clipRect(cpLeft, cpTop, cpWidth, cpHeight);
											drawSprite(g, 117, 64, 93);
											g.setClip(barClipX, barClipY, barClipWidth, barClipHeight);
											if (!showPrompt) {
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
					if (actionPending) {
						drawSprite(g, 219, 11, 9);
						drawSprite(g, soundOn ? 247 : 248, 11, 9);
						int barWidth = 100 - averageStat();
						g.setColor(16711680);
						g.fillRect(1, 0, 3, barWidth * 18 / 100);
						if (0 == activityId
								&& 0 < actionCount) {
						} else {
							// clock in 12-hour format at the bottom of the screen
							int hr = scrollOffset;
							hr = hr > 12 ? hr - 12 : hr;
							hr = 0 == hr ? 12 : hr;
							charSet[3] = (char) (48 + (hr / 10));
							charSet[4] = (char) (48 + (hr % 10));
							charSet[6] = (char) (48 + (cursorX / 10));
							charSet[7] = (char) (48 + (cursorX % 10));
							charSet[9] = scrollOffset < 12 ? (char) 'a'
									: (char) 'p';
							drawGlyphs(g, 0, charSet, 0,
									charSet.length, 0, 0, cameraX, cameraY2, 66
											- (cameraX >> 1),
									146 - cameraY2);
							g.setClip(0, 0, 128, 149);
						}
					}
					drawMessagePanel(g);
				}
				switch (checkpoints) {
					case 18:
						drawMenuScreen(g);
						break;
					case 26:
						drawMessageScreen(g);
						break;
					case 33:
						drawDialog(g, labels[33]);
						renderMenu(g, 25, 23, 78, 109);
						drawTitleAndSubtitle(g, slotEntries.length > 0 ? labels[13] : null, labels[8]);
						break;
					case 280:
					case 281:
					case 282:
					case 284:
						drawDialog2(g, labels[distanceTravelled]);
						switch (distanceTravelled) {
							case 280: {
								int right = bubbleTimers[0];
								drawString(g, labels[286], 0, 64, 40, 33);
								drawBar(g, 15, 43, 99, averageStat());
								for (int n3 = 0; n3 < entryCounters.length; ++n3) {
									int ro = 26 + (n3 + 2) * right;
									drawString(g, labels[getStatId(n3)], 0,
											12, ro, 20);
									drawBar(g, 79, ro + right / 2, 35,
											entryCounters[n3][0]);
								}
								break;
							}
							case 281: {
								int right = bubbleTimers[0];
								focusIndex = -1;
								if (null == choices) {
									itemTop = elapsed +
											109 / right;
									int count = 0;
									for (p = 0; p < questStates.length; ++p) {
										if (!isStateActive(p)) {
											continue;
										}
										if (count >= elapsed
												&& count < itemTop) {
											int ro = 26 + (count - elapsed) * right;
											if (count == itemSelected) {
												g.setColor(2859652);
												g.fillRect(8, ro, 106, right);
												focusIndex =
														p;
											}
											drawString(g, labels[p + 178],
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
									itemTop = Math.min(itemTop,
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
								int right = bubbleTimers[0];
								itemTop = elapsed +
										109 / right;
								int count = 0;
								for (p = 0; p < actionDefs.length; ++p) {
									if (0 == actionLevels[p] || 141 == actionDefs[p][0]) {
										continue;
									}
									if (count >= elapsed
											&& count < itemTop) {
										int ro = 26 + (count - elapsed) * right;
										if (count == itemSelected) {
											g.setColor(2859652);
											g.fillRect(8, ro, 106, right);
											focusIndex =
													p;
											if (isActionAvailable(focusIndex)) {
												drawTitleAndSubtitle(g, labels[14],
														null);
											}
										}
										drawString(g, labels[actionDefs[p][0]], 0, 12, ro, 20);
										drawString(g, new StringBuffer().append("x ")
												.append(actionLevels[p])
												.toString(), 0, 92, ro, 20);
									}
									++count;
								}
								itemCount = count;
								itemTop = Math.min(itemTop,
										itemCount);
								if (itemCount > 0) {
									drawScrollBar(g, 115, 26, 4, 109,
											13017615);
								}
								break;
							}
							case 284:
								drawList(g);
								break;
						}
						drawTitleAndSubtitle(g, null, labels[8]);
						break;
					default:
						if (!paused) {
							if (!gameOver2) {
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
					drawLines(g, choices, 0, 64, 74, 3, 16777215);
					if (1 != levelChosen) {
						drawTitleAndSubtitle(g, null, labels[15]);
					}
				}
				break;
		}
	}

	protected final void hideNotify() {
		setPaused2(true);
		clearKeyStates();
	}

	protected final void showNotify() {
		setPaused2(false);
	}

	protected final void keyPressed(int keyCode) {
		int keyForCode = keyToAction(keyCode);
		if (-1 == keyForCode) {
			return;
		}
		achievementFlags[keyForCode] = true;
		if (bestScore < keyQueue.length) {
			keyQueue[bestScore++] = keyForCode;
		}
	}

	protected final void keyReleased(int keyCode) {
		int action = keyToAction(keyCode);
		if (-1 == action) {
			return;
		}
		achievementFlags[action] = false;
	}

	private void clearKeyStates() {
		for (int key = 0; key < achievementFlags.length; ++key) {
			achievementFlags[key] = false;
		}
	}
}
