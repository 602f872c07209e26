public final class CitizenSimulator {
	public static Node current;
	public static simcitysocieties cityMidlet;
	public static boolean dirty;
	public static Node pending2;

	public static void drawItem(Node node, Node item) {
		switch (item.type) {
			case 16:
			case 44: {
				short[] b = NodeUtil.getBounds(item);
				NodeUtil.drawRect((short) 0, (short) 0, b[2], b[3], true, 222, 222, 220, node);
				return;
			}
			case 23: {
				short[] b = NodeUtil.getBounds(item);
				int w = b[2] - 6;
				int h = b[3] - 6;
				NodeUtil.drawRect((short) 3, (short) 3, (short) w, (short) h, true, 77, 137, 225, node);
				NodeUtil.drawRect((short) 4, (short) 4, (short) (w - 2), (short) (h - 2), true, 104, 160, 237, node);
				return;
			}
			case 45: {
				if (item.slots[5] == null) {
					return;
				}
				Entity frames = (Entity) item.slots[5];
				short index = NodeUtil.getParam(0, item);
				NodeUtil.drawMapCell(cellWidth(0, item), node, item.x, item.y, index, item.height, NodeUtil.getParam(1, item) != 0, NodeUtil.getParam(2, item) != 0, (Frame) frames);
				return;
			}
			case 74: {
				short[] b = NodeUtil.getBounds(item);
				short h = b[3];
				short[] b2 = NodeUtil.getBounds(item);
				short w = b2[2];
				NodeUtil.drawRect((short) 0, (short) 0, w, h, true, 222, 222, 220, node);
				NodeUtil.drawRect((short) 3, (short) 3, (short) (w - 6), (short) (h - 6), true, 85, 143, 227, node);
				NodeUtil.drawRect((short) 4, (short) 5, (short) (w - 6 - 2), (short) (h - 6 - 6), true, 141, 191, 242, node);
				return;
			}
			case 83:
				NodeUtil.drawColored(item.x, item.y, NodeUtil.getParam(0, item), item.height, NodeUtil.getParam(1, item) != 0, ((short[]) item.slots[3])[0], ((short[]) item.slots[3])[1], ((short[]) item.slots[3])[2], node);
				return;
			case 104: {
				Node grid = (Node) item.slots[5];
				int cols = NodeUtil.countOf(grid);
				int rows = cellHeight(grid);
				int cells = cellCount((Node) item.slots[5]);
				int last = cells - 1;
				int[][] layoutY = (int[][]) item.slots[7];
				int[][] layoutX = (int[][]) item.slots[6];
				int offX = -41 + ((cols << 3) - (rows << 2) - NodeUtil.originX((Node) item.slots[4]));
				int offY = -141 + ((cols << 1) + (rows << 3) - cellOffsetY((Node) item.slots[4]));
				Entity frames = (Entity) item.slots[3];
				int kindBase;
				if ((byte) grid.height == 0) {
					kindBase = 23;
				} else if (hasVisits(grid)) {
					kindBase = 20;
				} else {
					kindBase = 21;
				}
				// first of the four edge frames; ground level keeps frame 0
				int frameBase = 0;
				if ((byte) grid.height != 0) {
					if (kindBase == 21) {
						frameBase = 12;
					} else {
						frameBase = 4;
					}
				}
				for (int i = 0; i < cells; i++) {
					NodeUtil.drawMapCell(frameBase, node, (short) (offX + layoutX[i][last]), (short) (offY + layoutY[i][last]), (short) 0, (short) 0, false, false, (Frame) frames);
					NodeUtil.drawMapCell(frameBase + 1, node, (short) (offX + layoutX[last][i]), (short) (offY + layoutY[last][i]), (short) 0, (short) 0, false, false, (Frame) frames);
					NodeUtil.drawMapCell(frameBase + 2, node, (short) (offX + layoutX[i][0]), (short) (offY + layoutY[i][0]), (short) 0, (short) 0, false, false, (Frame) frames);
					NodeUtil.drawMapCell(frameBase + 3, node, (short) (offX + layoutX[0][i]), (short) (offY + layoutY[0][i]), (short) 0, (short) 0, false, false, (Frame) frames);
					if (kindBase != 23) {
						for (int j = 0; j < cells; j++) {
							NodeUtil.drawMapCell(kindBase, node, (short) (offX + layoutX[i][j]), (short) (offY + layoutY[i][j]), (short) 0, (short) 0, false, false, (Frame) frames);
						}
					}
				}
				return;
			}
			case 131: {
				Node root2 = (Node) item.slots[5];
				int rootX = NodeUtil.originX(root2);
				int rootY = cellOffsetY(root2);
				Node mask = (Node) item.slots[9];
				short left = mask.x;
				short top = mask.y;
				short bottom = NodeUtil.getBottom(mask);
				short right = NodeUtil.getRight(mask);
				short w = (short) NodeUtil.getParam(0, mask);
				short h = mask.height;
				NodeUtil.drawRect(left, top, w, h, true, 124, 138, 77, node);
				int x0 = (scaledValue(left + rootX, top + rootY, item) - 1);
				int x1 = (scaledOffset(bottom + rootX, rootY + top, item) - 1);
				int x2 = (scaledValue(bottom + rootX, right + rootY, item) + 1);
				int x3 = (scaledOffset(left + rootX, right + rootY, item) + 1);
				if (x0 < 0) {
					x0 = 0;
				}
				if (x2 > 95) {
					x2 = 95;
				}
				if (x1 < 0) {
					x1 = 0;
				}
				if (x3 > 70) {
					x3 = 70;
				}
				// active cells first, the rest drawn over them
				for (int y = x1; y < x3; y++) {
					for (int x = x0; x < x2; x++) {
						if (NodeUtil.isActive(NodeUtil.cellAt(x, y, (Node) item.slots[6]))) {
							drawCell(node, x, y, rootX, rootY, item);
						}
					}
				}
				for (int y = x1; y < x3; y++) {
					for (int x = x0; x < x2; x++) {
						if (!NodeUtil.isActive(NodeUtil.cellAt(x, y, (Node) item.slots[6]))) {
							drawCell(node, x, y, rootX, rootY, item);
						}
					}
				}
				return;
			}
			case 134: {
				Anchor anchor = (Anchor) item.slots[3];
				if (anchor == null) {
					return;
				}
				if (NodeUtil.getParam(1, item) != 0 || NodeUtil.getParam(2, item) != 0) {
					drawTiled(anchor, anchor.originX, anchor.originY, (short) 0, (short) 0, (short) 0, (short) 0, anchor.originX, anchor.originY, item.x, item.y, NodeUtil.getParam(0, item), item.height, node);
					return;
				}
				NodeUtil.drawAnchored(anchor, item.x, item.y, (short) 0, (short) 0, (short) NodeUtil.getParam(0, item), item.height, node);
				return;
			}
			case 149: {
				Node mapNode = (Node) item.slots[5];
				Node src = (Node) ((Node) mapNode.slots[6]).slots[0];
				Node src2 = getHeadNode(NodeUtil.parentOf(mapNode));
				while (src != null) {
					if (src != src2) {
						NodeUtil.copyNodeLinks(node, src, item);
					}
					src = (Node) src.slots[0];
				}
				return;
			}
			case 168: {
				Node ctrl = (Node) item.slots[4];
				ObjectNode style = (ObjectNode) item.slots[3];
				if (!NodeUtil.isEmpty(ctrl)) {
					if (style == null) {
						return;
					}
					if (NodeUtil.getParam(1, item) != 0 && NodeUtil.getParam(4, item) > 1) {
						// multi-part text: draw only the parts that fall inside the target's visible rows
						short[] partLeft = (short[]) item.slots[5];
						short partCount = NodeUtil.getParam(4, item);
						short x = item.x;
						short y = item.y;
						short w = NodeUtil.getParam(0, item);
						short h = item.height;
						short index = NodeUtil.getParam(3, item);
						byte aspect = (byte) NodeUtil.getParam(2, item);
						short[] offsetValue = (short[]) item.slots[6];
						if (style == null) {
							return;
						}
						int step = spanOf(style);
						int rowStep = step;
						int stride = step + style.step;
						short min = (short) (x + NodeUtil.getParam(1, node));
						short scrollY = NodeUtil.getParam(2, node);
						short stripTop = (short) (y + scrollY);
						int fitsHorizontally = (min >= node.x && ((short) (min + w - 1)) <= ((short) ((node.x + NodeUtil.getParam(0, node)) - 1))) ? 1 : 0;
						int targetTop = node.y;
						int targetBottom = (short) (node.y + node.height - 1);
						int drawTop = stripTop;
						int drawBottom = (short) (stripTop + h - 1);
						int startPartIndex = index;
						int topInset = targetTop - stripTop;
						if (topInset > 0) {
							drawTop += topInset;
							if (topInset > step) {
								startPartIndex += 1 + ((topInset - step) / stride);
								rowStep = stride;
							}
						}
						if (startPartIndex > partCount - 1) {
							return;
						}
						if (drawBottom > targetBottom) {
							drawBottom = targetBottom;
						}
						int partIndex = startPartIndex;
						int skipped = stride * (startPartIndex - index);
						int localTop = stripTop - NodeUtil.getParam(2, node) + skipped;
						int scanTop = drawTop - scrollY;
						int scanBottom = drawBottom - scrollY;
						int currentY = y + skipped;
						int nextY = currentY + rowStep;
						while (true) {
							int inside = (fitsHorizontally == 0 || currentY < scanTop || (nextY - 1) > scanBottom) ? 0 : 1;
							node.flag = (short) inside;
							int segmentHeight = partLeft[partIndex + 1] - partLeft[partIndex];
							drawStrip(node, ctrl, (short) (x + mapValue(aspect, w, offsetValue[partIndex])), (short) localTop, partLeft[partIndex], segmentHeight, style);
							localTop += stride;
							partIndex++;
							currentY = nextY;
							nextY += stride;
							if (partIndex >= partCount || currentY > scanBottom) {
								node.flag = 0;
								return;
							}
						}
					} else {
						short left = item.x;
						short top = item.y;
						short width = NodeUtil.getParam(0, item);
						short height = item.height;
						byte aspect = (byte) NodeUtil.getParam(2, item);
						int length = lengthOf((byte[]) ((Node) item.slots[4]).slots[0]);
						short size = ((short[]) item.slots[6])[0];
						if (((byte[]) ctrl.slots[0])[0] == 0) {
							return;
						}
						short drawX = (short) (left + NodeUtil.getParam(1, node));
						short drawY = (short) (top + NodeUtil.getParam(2, node));
						short targetLeft = node.x;
						short targetTop = node.y;
						short targetWidth = NodeUtil.getParam(0, node);
						short targetHeight = node.height;
						if (drawX >= targetLeft && drawY >= targetTop && ((short) (drawX + width - 1)) <= ((short) (targetLeft + targetWidth - 1)) && ((short) (drawY + height - 1)) <= ((short) (targetTop + targetHeight - 1))) {
							node.flag = 1;
						} else {
							int overlaps = ((drawX + width) >= targetLeft && (drawY + height) >= targetTop && (targetLeft + targetWidth) >= drawX && (targetTop + targetHeight) >= drawY) ? 1 : 0;
							if (overlaps == 0) {
								return;
							}
						}
						drawStrip(node, ctrl, (short) (left + mapValue(aspect, width, size)), top, 0, length, style);
						node.flag = 0;
						return;
					}
				}
				return;
			}
			case 174: {
				if (!isReady(item)) {
					return;
				}
				Node inputField = NodeUtil.cellStateOf(findNode(selectedNode()));
				Node editStyle = (Node) item.slots[17];
				int oldHeight = editStyle.height;
				int changed = (oldHeight != NodeUtil.getParam(8, item) ? 1 : 0);
				NodeUtil.setField(8, (short) oldHeight, item);
				boolean needsRedraw = NodeUtil.getParam(5, item) != 0 || inputField.flag != 0 || changed != 0;
				NodeUtil.setField(5, (short) 0, item);
				inputField.flag = 0;
				Node box = (Node) item.slots[9];
				Node grid = (Node) box.slots[5];
				int cols = NodeUtil.countOf(grid);
				int rows = cellHeight(grid);
				int cells = cellCount((Node) box.slots[5]);
				int last = cells - 1;
				int[][] layoutY = (int[][]) box.slots[7];
				int[][] layoutX = (int[][]) box.slots[6];
				int offX = -41 + ((cols << 3) - (rows << 2) - NodeUtil.originX((Node) box.slots[4]));
				int offY = -141 + ((cols << 1) + (rows << 3) - cellOffsetY((Node) box.slots[4]));
				Frame frames = (Frame) box.slots[3];
				short rectLeft = (short) ((offX + layoutX[last][0]) + frameOffset(2, frames));
				short rectTop = (short) ((offY + layoutY[last][last]) + NodeUtil.frameValue(1, frames));
				int rectRight = (offX + layoutX[0][last]) + frameOffset(0, frames);
				short rectBottom = (short) ((offY + layoutY[0][0]) + NodeUtil.frameValue(3, frames));
				short[] bounds = NodeUtil.normalizeRect(makeRect(rectLeft, rectTop, (short) (rectRight + frames.offsets[2] - rectLeft), (short) ((rectBottom + frameSpan(3, frames)) - rectTop)));
				Node selector = getHeadNode((Node) item.slots[9]);
				if (selector != null) {
					// grow the bounds to also cover the selected cell
					Node selected = (Node) item.slots[8];
					int selectedRootX = NodeUtil.originX((Node) selected.slots[4]);
					int selectedRootY = cellOffsetY((Node) selected.slots[4]);
					Frame[] selectedFrames = (Frame[]) ((Node) selected.slots[3]).slots[1];
					Frame selectedFrame = selectedFrames[selector.x];
					int selectedPad = frameOffset(0, selectedFrame);
					int selectedX = (selector.flag << 3) - (selector.height << 2) - selectedRootX + selectedPad - 41;
					int selectedY = -141 + ((selector.flag << 1) + (selector.height << 3) - selectedRootY + NodeUtil.frameValue(0, selectedFrame));
					short[] combined = NodeUtil.normalizeRect(makeRect((short) selectedX, (short) selectedY, selectedFrame.offsets[2], frameSpan(0, selectedFrame)));
					short minLeft = bounds[0];
					short minTop = bounds[1];
					short maxRight = (short) (bounds[0] + bounds[2]);
					short maxBottom = (short) (bounds[1] + bounds[3]);
					short selLeft = combined[0];
					short selTop = combined[1];
					short selRight = (short) (combined[0] + combined[2]);
					short selBottom = (short) (combined[1] + combined[3]);
					if (minLeft >= selLeft) {
						minLeft = selLeft;
					}
					if (minTop >= selTop) {
						minTop = selTop;
					} else {
						selTop = minTop;
					}
					if (maxRight > selRight) {
						selRight = maxRight;
					}
					short unionRight = selRight;
					short unionBottom = maxBottom > selBottom ? maxBottom : selBottom;
					copyShorts(makeRect(minLeft, selTop, (short) (unionRight - minLeft), (short) (unionBottom - selTop)), bounds);
				}
				short[] currentBounds = NodeUtil.normalizeRect(bounds);
				short[] previousBounds = NodeUtil.normalizeRect(NodeUtil.getBounds((Node) item.slots[17]));
				if (!needsRedraw) {
					// redraw only the union of the old and new bounds, clipped to the view
					Node viewport = (Node) item.slots[17];
					short[] oldBounds = (short[]) item.slots[18];
					short viewLeft = viewport.x;
					short viewTop = viewport.y;
					short viewWidth = NodeUtil.getParam(0, viewport);
					short viewHeight = viewport.height;
					short clipLeft = oldBounds[0];
					if (currentBounds[0] < oldBounds[0]) {
						clipLeft = currentBounds[0];
					}
					short clipTop = oldBounds[1];
					if (currentBounds[1] < oldBounds[1]) {
						clipTop = currentBounds[1];
					}
					short currentRight = (short) (currentBounds[0] + currentBounds[2]);
					short oldRight = (short) (oldBounds[0] + oldBounds[2]);
					short unionRight = currentRight > oldRight ? currentRight : oldRight;
					short currentBottom = (short) (currentBounds[1] + currentBounds[3]);
					short oldBottom = (short) (oldBounds[1] + oldBounds[3]);
					short unionBottom = currentBottom > oldBottom ? currentBottom : oldBottom;
					int viewRight = viewLeft + viewWidth;
					int clipRight = clipLeft + (short) (unionRight - clipLeft);
					int viewBottom = viewTop + viewHeight;
					int clipBottom = clipTop + (short) (unionBottom - clipTop);
					if (viewLeft > clipLeft) {
						clipLeft = viewLeft;
					}
					if (viewTop > clipTop) {
						clipTop = viewTop;
					}
					if (viewRight < clipRight) {
						clipRight = viewRight;
					}
					if (viewBottom < clipBottom) {
						clipBottom = viewBottom;
					}
					short clipWidth = (short) (clipRight - clipLeft);
					short clipHeight = (short) (clipBottom - clipTop);
					short[] clip;
					if (clipWidth > 0 && clipHeight > 0) {
						clip = makeRect(clipLeft, clipTop, clipWidth, clipHeight);
					} else {
						clip = makeRect(viewLeft, viewTop, viewWidth, viewHeight);
					}
					applyValues(clip, viewport);
				}
				copyShorts(currentBounds, (short[]) item.slots[18]);
				Node redrawSource = (Node) item.slots[17];
				short targetLeft = redrawSource.x;
				short targetTop = redrawSource.y;
				short targetWidth = NodeUtil.getParam(0, redrawSource);
				drawBox(targetLeft, targetTop, targetWidth, redrawSource.height, node);
				applyIfMatch(node);
				drawItem(node, (Node) item.slots[10]);
				drawItem(node, (Node) item.slots[8]);
				drawItem(node, (Node) item.slots[9]);
				Node activeSelector = getHeadNode((Node) item.slots[9]);
				if (activeSelector != null) {
					NodeUtil.copyNodeLinks(node, activeSelector, (Node) item.slots[8]);
				}
				drawBox((short) 0, (short) 0, (short) 128, (short) 149, node);
				if (!needsRedraw) {
					applyValues(previousBounds, (Node) item.slots[17]);
				}
				NodeUtil.defaultUpdate(node, item);
				return;
			}
			default:
				NodeUtil.defaultUpdate(node, item);
				return;
		}
	}
}
