import java.util.Vector;
import javax.microedition.rms.RecordStore;

public final class CitizenSimulator {
  public static boolean enabled = true;
  public static boolean dirty;
  private static int[] counters;

  public static simcitysocieties game;
  public static short[] shortBuffer;
  public static boolean gcEnabled;
  public static Node pending2;
  public static Node current;

  public static void updateNode(int tick, int delta, Node node) {
    switch (node.type) {
      case 2:
      case 11:
      case 19:
      case 26:
      case 42:
      case 54:
      case 66:
      case 67:
      case 75:
      case 82:
      case 85:
      case 89:
      case 92:
      case 100:
      case 101:
      case 111:
      case 125:
      case 143:
      case 154:
      case 160:
      case 162:
      case 169:
      case 177:
      case 179:
        Engine.updateBasic(node);
        break;

      case 4:
      case 47:
      case 93:
      case 146:
      case 148:
        updateNode(tick, delta, (Node) node.fields[5]);
        break;

      case 7: {
        if ((Node) node.fields[1] == null)
          break;
        short[] data = (short[]) node.fields[3];
        int[] target = (int[]) node.fields[2];
        int step = tick;
        short count = data[1];
        short wrap = data[5];
        int[] interp = counters;

        if (wrap != 0) {
          step = tick % wrap;
          if (step < 0)
            step += wrap;
        }
        // interpolate between the keyframes around the current step
        int key = Engine.findKeyframe(step, data);
        Engine.loadKeyframe(key, interp, 0, data);
        if (data[4] == 1) {
          Engine.loadKeyframe(key + 1, interp, 4, data);
          int fromIdx = Engine.keyframeSlot(key, data);
          int toIdx = Engine.keyframeSlot(key + 1, data);
          short minT = data[7 + fromIdx];
          int maxT = data[toIdx + 7];
          if (fromIdx > toIdx) {
            if (step < maxT)
              step += wrap;
            maxT += wrap;
          }
          int span = maxT - minT;
          if (span != 0) {
            int half = span >> 1;
            if (half < 0)
              half = -half;
            for (int s = 0; s < count; s++) {
              int num = ((maxT - step) * interp[s]) + ((step - minT) * interp[s + 4]);
              int bias = (num < 0) ? -half + 1 : half;
              interp[s] = (num + bias) / span;
            }
          }
        }
        for (int k = 0; k < count; k++)
          target[k] = interp[k];
        if ((Node) node.fields[1] == null)
          break;
        if ((byte) node.status == 0) {
          Node owner = (Node) node.fields[1];
          Engine.applyTransform(Engine.getInt(0, node), false, node, owner);
          node.status = 1;
        }

        boolean changed;
        if ((byte) node.phase != 0) {
          changed = false;
          for (int k = 0; k < 4; k++) {
            if (((int[]) node.fields[2])[k + 8] != ((int[]) node.fields[2])[k + 0]) {
              changed = true;
              break;
            }
          }
        } else {
          changed = true;
        }
        if (changed) {
          Node owner = (Node) node.fields[1];
          Engine.applyTransform(Engine.getInt(0, node), true, node, owner);
          for (int k = 0; k < 4; k++)
            ((int[]) node.fields[2])[k + 8] = ((int[]) node.fields[2])[k + 0];
          node.phase = 1;
        }
        break;
      }

      case 16:
      case 23:
      case 44:
      case 74:
      case 119: {
        Node child = Engine.getLinked(node);
        if (child != null) {
          short nameIdx = Engine.getShort(0, child);
          short[] rec = Engine.lookupRecord(nameIdx, child.phase);
          Engine.setShort(rec[0], rec[1], node);
        }
        break;
      }

      case 18:
        if ((Node) node.fields[3] != null) {
          Node workerNode = (Node) node.fields[3];
          if (getStage(workerNode) == 4)
            processNode(5, workerNode);
          if (getStage(workerNode) == 5) {
            if ((Node) node.fields[2] != null) {
              Engine.dispose((Node) node.fields[1]);
              node.fields[1] = (Node) node.fields[2];
              node.fields[2] = null;
            }
            Node home = (Node) node.fields[1];
            Node sw = ((Node) getRoot().fields[18]);
            if (home == null || Engine.isLoaded(home) || Engine.isBusy(sw)) {
              Node w = (Node) node.fields[3];
              detachNode((Node) null, w);
              Engine.reset(w);
              processNode(0, w);
              w.fields[5] = null;
              Engine.dispose(w);
              node.fields[3] = null;
            } else {
              setActive(true, sw);
            }
          }
        }
        if (isReadyToRun(node)) {
          boolean hasWorker = ((Node) node.fields[3] != null);
          if (!hasWorker) {
            Node home = (Node) node.fields[1];
            Node root = getRoot();
            if (getStage(home) == 0) {
              Node slot = Engine.getState(root);
              slot.flag = 1;
              Node game = getGameState(getRoot());
              int homeKind = getKind(home);
              if (homeKind != 3) {
                if (game.phase == 0) {
                  Node r = Engine.getState(getRoot());
                  Engine.removeElement(2, r);
                  Engine.removeElement(32, r);
                  Engine.removeElement(21, r);
                  game.phase = 1;
                }
              } else if (game.phase != 0) {
                Node top = getRoot();
                Node r = Engine.getState(top);
                Node extra = (Node) top.fields[20];
                Engine.clearNode(extra);
                appendChild(2, r);
                Node slotNode = (Node) ((Node) top.fields[20]).fields[1];
                if ((Node) slotNode.fields[1] != null) {
                  Node added = Engine.getState(getRoot());
                  transferChildren((Node) slotNode.fields[1], added);
                  slotNode.fields[1] = null;
                }
                appendChild(32, r);
                appendChild(21, r);
                game.phase = 0;
              }
              Engine.requestLoad(home);
              processNode(1, home);
              slot.flag = 0;
            }
            if (getStage(home) == 1 && Engine.isLoaded(home)) {
              Engine.prepare(home);
              Engine.getOwner(home).fields[5] = home;
              Node ref = Engine.getOwner(home);
              Node parent = Engine.getLayer(getRoot());
              detachNode(parent, ref);
              Engine.finishLoad(home);
              detachNode(getRoot(), home);
              Engine.activate(home);
              processNode(2, home);
            }
            if (getStage(home) == 2) {
              processNode(3, home);
              setActive(false, (Node) root.fields[18]);
            }
            if (getStage(home) == 3) {
              setStatus(1, 0, root);
              node.fields[0] = home;
              node.fields[1] = null;
              processNode(4, home);
              if ((Node) node.fields[2] != null) {
                attachNode((Node) node.fields[2], home, node);
                node.fields[2] = null;
              } else {
                switch (home.type) {
                  case 11:
                  case 26:
                  case 42:
                  case 54:
                  case 58:
                  case 101:
                  case 107:
                    freeNode((Node) home.fields[5]);
                    break;
                  case 75:
                  case 85:
                  case 89:
                  case 111:
                  case 177:
                    freeNode((Node) home.fields[5]);
                    freeNode((Node) home.fields[7]);
                    break;
                  case 178:
                    freeNode((Node) home.fields[5]);
                    ((short[]) home.fields[8])[0] = 1;
                    break;
                  default: {
                    Node child = (Node) home.fields[7];
                    int field = Engine.getInt(5, home);
                    Node group = Engine.childAt(field, child);
                    freeNode(group);
                  }
                }
              }
            }
          }
        }
        if (isDetachedEmpty(node) == false) {
          Node p = (Node) node.fields[4];
          Engine.release(p);
        }
        break;

      case 34: {
        // record store check, load and save steps
        if (Engine.getInt(1, node) == 1) {
          Node w = (Node) node.fields[4];
          RecordStore store = null;
          boolean ok = true;
          try {
            store = RecordStore.openRecordStore(Engine.getStoreName(w), false);
          } catch (Throwable ex) {
            ok = false;
          }
          try {
            if (store != null)
              store.closeRecordStore();
          } catch (Throwable ex) {
            ok = false;
          }
          if (ok) {
            Engine.setInt(1, 3, node);
            Node reader = new Node((Node) node.fields[4], (byte) 0, createTimer(node), 50);
            node.fields[3] = reader;
          } else {
            Engine.setInt(2, 1, node);
            Engine.setInt(1, 0, node);
            Engine.release((Node) node.fields[1]);
          }
        }
        if (Engine.getInt(1, node) == 2) {
          Engine.setInt(1, 4, node);
          Node writer = new Node((Node) node.fields[4], (byte) 1, createTimer(node), 50);
          node.fields[3] = writer;
        }
        if (Engine.getInt(1, node) == 3 && Engine.isRunning((Node) node.fields[3])) {
          Engine.setInt(1, 8, node);
        }
        if (Engine.getInt(1, node) == 8) {
          if (((Node) node.fields[3]).flag != 0) {
            int tmp = Engine.readInt((Node) node.fields[3]);
            Engine.setInt(4, Engine.readInt((Node) node.fields[3]), node);
            if (tmp == Engine.getInt(3, node)) {
              for (int idx = 0; idx < (Engine.getInt(0, node)); idx++)
                Engine.copyData((Node) node.fields[3], ((Node[]) node.fields[2])[idx]);
            } else {
              refreshChildren(node);
              Engine.setInt(2, 2, node);
            }
          } else {
            refreshChildren(node);
            Engine.setInt(2, 2, node);
          }
          flushNode((Node) node.fields[3]);
          Engine.setInt(1, 6, node);
        }
        if (Engine.getInt(1, node) == 4 && Engine.isRunning((Node) node.fields[3]))
          Engine.setInt(1, 7, node);
        if (Engine.getInt(1, node) == 7) {
          Node extra = (Node) node.fields[3];
          int newVer = Engine.getInt(3, node);
          Engine.writeInt(newVer, extra);
          extra = (Node) node.fields[3];
          int inc = Engine.getInt(4, node) + 1;
          Engine.setInt(4, inc, node);
          Engine.writeInt(inc, extra);
          for (int idx = 0; idx < (Engine.getInt(0, node)); idx++) {
            writeRecord((Node) node.fields[3], ((Node[]) node.fields[2])[idx]);
          }
          flushNode((Node) node.fields[3]);
          Engine.setInt(1, 6, node);
          node.fields[3] = null;
          Node check = new Node((Node) node.fields[4], (byte) 0, createTimer(node), 50);
          node.fields[3] = check;
          short bFlag = ((Node) node.fields[3]).flag;
          flushNode((Node) node.fields[3]);
          if (bFlag == 0) {
            Node w = (Node) node.fields[4];
            try {
              RecordStore.deleteRecordStore(Engine.getStoreName(w));
            } catch (Throwable ex) {
            }
            node.fields[3] = null;
            Engine.setInt(2, 0, node);
            Engine.setInt(1, 0, node);
            Engine.release((Node) node.fields[1]);
          }
        }
        if (Engine.getInt(1, node) == 6 && Engine.isRunning((Node) node.fields[3]) == false) {
          if (Engine.getInt(2, node) == 4)
            Engine.setInt(2, 3, node);
          node.fields[3] = null;
          Engine.setInt(1, 0, node);
          Engine.release((Node) node.fields[1]);
        }
        break;
      }

      case 37: {
        Node inner = (Node) node.fields[3];
        updateNode(0, delta, inner);
        if (-1 != Engine.getInt(1, node)) {
          boolean negative = Engine.getInt(1, inner) < 0;
          if (!negative && Engine.getInt(2, inner) >= Engine.getInt(1, node)) {
            Engine.trigger(node);
            if ((Node) node.fields[1] != null) {
              Node listener = (Node) node.fields[1];
              notifyListener(null, 1, Engine.getInt(0, node), listener);
            }
          }
        }
        break;
      }

      case 48:
        if (!isFrozen(node)) {
          Engine.setInt(1, Engine.getInt(1, node) - delta, node);
          if (Engine.getInt(1, node) <= 0) {
            setFinished(true, node);
          }
        }
        break;

      case 57:
        Engine.advance(tick, delta, node);
        break;

      case 58:
      case 107: {
        int dec = delta;
        Engine.updateBasic(node);
        if (delta > 200)
          dec = 200;
        Engine.setInt(5, Engine.getInt(5, node) - dec, node);
        if (Engine.getInt(5, node) <= 0) {
          Node part = (Node) node.fields[5];
          Engine.release(part);
          Engine.setInt(5, 0, node);
          int msgId = -106;
          checkAction(msgId, node);
        }
        break;
      }

      case 64:
      case 95: {
        byte st = (byte) Engine.getShort(6, node);
        switch (st) {
          case 0:
          case 1:
            if (Engine.getCounter(2, node) <= delta) {
              Engine.setShort(6, (short) 2, node);
              // fallthrough handled below
            } else {
              applyCounter(2, Engine.getCounter(2, node) - delta, node);
              break;
            }
          case 2:
            applyCounter(2, Engine.getCounter(2, node) - delta, node);
            while (Engine.getCounter(2, node) <= 0) {
              short vW = (short) (Engine.getCounter(0, node) + Engine.getStep(node));
              scrollByStep(vW, node);
              applyCounter(2, Engine.getCounter(2, node) + Engine.getCounter(1, node), node);
            }
            break;
          default:
            break;
        }
        break;
      }

      case 80: {
        Node slot = findNode(getRoot());
        boolean ok = !isValid(slot);
        node.flag = (short) (ok ? 1 : 0);
        Node left = (Node) node.fields[1];
        Node dest = (Node) node.fields[2];
        Node extra = (Node) node.fields[5];
        Node parent = (Node) node.fields[3];
        byte st = (byte) node.phase;
        switch (st) {
          case 1:
            if (node.flag != 0) {
              Node nn = new Node(left, false, 25);
              node.fields[2] = nn;
            } else {
              Node nn = Engine.getModel(slot);
              node.fields[2] = nn;
            }
            node.phase = 2;
            break;
          case 2:
            Engine.requestLoad(left);
            if (node.flag != 0) {
              Engine.requestLoad(dest);
            }
            Engine.requestLoad(parent);
            Engine.requestLoad(extra);
            node.phase = 3;
            break;
          case 3:
            if (Engine.isLoaded(dest) && Engine.isLoaded(extra)
                && Engine.isLoaded(parent) && Engine.isLoaded(left)) {
              Engine.finishLoad(left);
              if (node.flag != 0) {
                Engine.finishLoad(dest);
                updateHouseholds(null, dest);
              } else {
                Node g = Engine.getTile((Node) node.fields[2]);
                int val = Engine.getTileX(g);
                Engine.setInt(1, val, node);
                int off = offsetOf(g);
                Engine.setInt(2, off, node);
                Node t = Engine.getTile(dest);
                Engine.hideTile(t);
              }
              Engine.finishLoad(parent);
              Engine.finishLoad(extra);
              Node t = Engine.getTile(dest);
              Node x = (Node) node.fields[6];
              setupTile(Engine.getTileX(t), offsetOf(t), 1, true, x);
              node.phase = 4;
            }
            break;
          case 4:
            Engine.release((Node) node.fields[4]);
            break;
          default:
            break;
        }
        break;
      }

      case 87: {
        Node pref;
        if ((Node) node.fields[11] != null) {
          pref = (Node) node.fields[11];
        } else {
          pref = null;
        }
        int pk = pref.type;
        if (pk != 1) {
          Node prefNode = pref;
          Node root = getRoot();
          Node cfg = (Node) root.fields[18];
          Node p2 = findSiblingNode(root);
          if (getStage(prefNode) == 0) {
            Engine.requestLoad(cfg);
            processNode(1, prefNode);
          }
          if (getStage(prefNode) == 1) {
            if (Engine.isLoaded(cfg)) {
              setActive(true, cfg);
              processNode(2, prefNode);
            }
          } else {
            if (getStage(prefNode) == 2) {
              Node snames = (Node) (root.fields[10]);
              Node nameA = (Node) snames.fields[1];
              Node nameB = (Node) snames.fields[2];
              if (Engine.getInt(0, snames) == 3) {
                refreshChildren(nameA);
                Engine.setInt(1, 1, nameA);
                Engine.setInt(2, 4, nameA);
                Node ch = (Node) nameA.fields[1];
                updateNode(0, 0, ch);
                refreshChildren(nameB);
                Engine.setInt(1, 1, nameB);
                Engine.setInt(2, 4, nameB);
                ch = (Node) nameB.fields[1];
                updateNode(0, 0, ch);
                Engine.setInt(0, 2, snames);
              }
              if (Engine.getInt(0, snames) == 2) {
                int kindA = Engine.getResult(nameA);
                int kindB = Engine.getResult(nameB);
                if (((kindA == 4) || (kindB == 4)) == false) {
                  if (((kindA == 0) || (kindB == 0)) == false) {
                    if (((kindA == 3 && kindB == 3) || (kindA == 2) || (kindB == 2)) == false) {
                      if (kindA == 1) {
                        refreshChildren(nameA);
                        Engine.setInt(1, 2, nameA);
                        Engine.setInt(2, 4, nameA);
                        updateNode(0, 0, (Node) nameA.fields[1]);
                      }
                      if (kindB == 1) {
                        refreshChildren(nameB);
                        Engine.setInt(1, 2, nameB);
                        Engine.setInt(2, 4, nameB);
                        updateNode(0, 0, (Node) nameB.fields[1]);
                      }
                    } else {
                      Node temp1 = (Node) snames.fields[1];
                      Node temp2 = (Node) snames.fields[2];
                      Node leftM = temp1;
                      Node rightM = temp2;
                      int k1 = Engine.getResult(temp1);
                      int k2 = Engine.getResult(temp2);
                      if (((k1 == 3) && (k2 == 3))) {
                        if (Engine.getInt(4, temp1) < Engine.getInt(4, temp2)) {
                          leftM = temp2;
                          rightM = temp1;
                        }
                      } else {
                        if ((k1 == 2) && (k2 == 3)) {
                          leftM = temp2;
                          rightM = temp1;
                        }
                      }
                      Node fromData = (Node) rightM.fields[4];
                      Node toData = (Node) leftM.fields[4];
                      copyBytesInto(fromData, toData);
                      snames.fields[1] = leftM;
                      snames.fields[2] = rightM;
                      snames.fields[2] = null;
                      Engine.setInt(0, 1, snames);
                    }
                  } else {
                    Engine.setInt(0, 0, snames);
                  }
                }
              }
              int chs = Engine.getInt(0, snames);
              if (chs == 1) {
                Node firstChild = getChildAt(0, (Node) ((Node) root.fields[10]).fields[1]);
                Engine.copyData(firstChild, p2);
                processNode(3, prefNode);
              } else {
                if (chs == 0) {
                  processNode(3, prefNode);
                }
              }
            }
          }
          if (getStage(prefNode) == 3) {
            Engine.refreshState(getGameState(root));
            Engine.sendEvent(-105, (Node) root.fields[14]);
            prefNode.flag = 1;
          }
        }
        if (pref.flag != 0) {
          Engine.release(node);
          node.fields[11] = null;
        }
        break;
      }

      case 105:
        Engine.setInt(3, Engine.getInt(3, node) - delta, node);
        if (Engine.getInt(3, node) <= 0) {
          Engine.setInt(3, 0, node);
          Engine.expire(node);
        }
        break;

      case 121:
        Engine.prepareFrame(node);
        for (int ii = 0; ii < 4; ii++) {
          updateNode(tick, delta, ((Node[]) node.fields[0])[ii]);
        }
        break;

      case 135:
        if (node.flag != 0) {
          if (node.phase != 0) {
            setActive(true, (Node) node.fields[0]);
            node.phase = (short) (node.phase == 0 ? 1 : 0);
          } else {
            setActive(false, (Node) node.fields[0]);
            Engine.release(node);
          }
        }
        break;

      case 137:
        if (Engine.isLoaded(node)) {
          if (3 == (byte) node.phase) {
            Engine.finishLoad(node);
            Engine.activate(node);
            Engine.release((Node) node.fields[3]);
          } else {
            if ((byte) node.phase == 0) {
              Engine.finishLoad((Node) node.fields[0]);
              Engine.finishLoad((Node) node.fields[1]);
              if (node.flag != 0) {
                Engine.resetState(node);
              } else {
                Node n = new Node(node, true, 65);
                node.fields[2] = n;
              }
              Engine.requestLoad(node);
              node.phase = 3;
            } else {
              if (1 == (byte) node.phase) {
                Engine.finishLoad((Node) node.fields[0]);
                Engine.finishLoad((Node) node.fields[1]);
                if (node.flag != 0) {
                  Engine.resetState(node);
                } else {
                  Node n = new Node(node, true, 65);
                  node.fields[2] = n;
                }
                Engine.requestLoad(node);
                node.phase = 2;
              } else {
                if (2 == (byte) node.phase) {
                  Engine.finishLoad((Node) node.fields[2]);
                  Node city = (Node) node.fields[1];
                  updateHouseholds(Engine.getDistricts(Engine.getLand((Node) node.fields[2])), city);
                  Node res = (Node) node.fields[2];
                  if (node.flag == 0) {
                    Engine.activate((Node) res.fields[1]);
                    stepState((byte) 0, res);
                  }
                  node.flag = 0;
                  node.phase = 4;
                  Engine.release((Node) node.fields[3]);
                }
              }
            }
          }
        }
        break;

      case 144: {
        if (Engine.isLoaded((Node) node.fields[1])) {
          Node city = findNode(getRoot());
          int np = indexOfNode(Engine.getStats(city));
          if ((np != Engine.getInt(0, node))) {
            Node textStyle = (Node) ((Node) node.fields[1]).fields[10];
            Engine.setLabel(formatNumber(np), textStyle);
            Engine.setInt(0, np, node);
            refreshNode((Node) node.fields[1]);
          }
          Node st = Engine.getStats(findNode(getRoot()));
          int val = Engine.getInt(2, st);
          val %= 12;
          int sval = Engine.getInt(1, st);
          if (val != Engine.getInt(2, node)) {
            Node label = (Node) ((Node) node.fields[1]).fields[11];
            Engine.setLabel(((Node[]) ((Node) node.fields[1]).fields[9])[val], label);
            Engine.setInt(2, val, node);
            refreshNode((Node) node.fields[1]);
          }
          if (sval != Engine.getInt(1, node)) {
            updateSlots(sval, (Node) node.fields[1]);
            Engine.setInt(1, sval, node);
            refreshNode((Node) node.fields[1]);
          }
        }
        break;
      }

      case 163: {
        int delta2 = delta;
        if (!Engine.isSuspended(node)) {
          // scale the step by a 16.16 fixed-point speed, keeping the fraction
          boolean full = Engine.getInt(1, node) == (1 << 16);
          if (full == false) {
            int mul = (int) (((long) (delta2 << 16) * (long) Engine.getInt(1, node)) >> 16);
            int inc = (Engine.getInt(0, node) + mul);
            delta2 = inc >> 16;
            int frac = inc - (delta2 << 16);
            Engine.setInt(0, frac, node);
          }
          Engine.setInt(2, Engine.getInt(2, node) + delta2, node);
          int tt = Engine.getInt(2, node);
          int count = (((Vector) node.fields[1]).size());
          for (int i = 0; i < (((Vector) node.fields[1]).size()); i++) {
            Node child = (Node) ((Vector) node.fields[1]).elementAt(i);
            if (child != null) {
              int d;
              if (i >= count) {
                d = 0;
              } else {
                d = delta2;
              }
              updateNode(tt, d, child);
            }
          }
        }
        if (node.flag != 0) {
          // drop removed children by moving the last one into each gap
          Vector v = (Vector) node.fields[1];
          int rm;
          while ((rm = v.indexOf(null)) != -1) {
            int s = v.size() - 1;
            v.setElementAt(v.elementAt(s), rm);
            v.removeElementAt(s);
          }
          node.flag = 0;
        }
        break;
      }

      case 174: {
        if (Engine.isLoaded((Node) node.fields[8]))
          Engine.advance(tick, delta, node);
        setFlagged(true, getRoot());
        if (Engine.getShort(7, node) != 0) {
          Node city = getRoot();
          Node city2 = findNode(city);
          Node st2 = Engine.getStats(city2);
          Node info = (Node) st2.fields[3];
          Node menu = (Node) node.fields[7];
          if (Engine.isIdle(st2) && (Node) info.fields[2] != null && getKind((Node) info.fields[2]) == 0) {
            byte st = (byte) Engine.getShort(6, node);
            if (st == 0) {
              Engine.setShort(6, (short) 1, node);
              if (1 != (byte) menu.status) {
                menu.status = 1;
                Engine.setInt(6, 0, menu);
              }
              Node hoods = Engine.getDistricts(Engine.getLand(st2));
              Node targetTown = null;
              int col = 0;
              outer:
              while (col < 3) {
                short count = ((short[]) hoods.fields[4])[col];
                int row = 0;
                while (row < count) {
                  byte dt = (byte) ((Node[][]) hoods.fields[3])[col][row].mode;
                  if (dt == 1) {
                    targetTown = ((Node[][]) hoods.fields[3])[col][row];
                    break outer;
                  }
                  row++;
                }
                col++;
              }
              Node town = targetTown;
              if (town != null) {
                short b = town.flag;
                short d = town.phase;
                int level = Engine.getLevel(town);
                setupTile(b, d, level, true, menu);
                menu.phase = 1;
              }
              Node paused = (Node) city.fields[20];
              if (isPaused(paused) && isPaused(paused)) {
                Engine.schedule(1000, getScheduler());
              }
            }
          } else {
            Engine.setShort(6, (short) 0, node);
            menu.status = 0;
          }
          Engine.updateEffects(node);
          if (updateTimers(delta, (Node) node.fields[7])) {
            setFlagged(true, getRoot());
            setFlagged(true, getRoot());
            Engine.close(node);
          }
        }
        break;
      }

      case 176:
        if ((Engine.getInt(0, node) == (2 + 5) && node.flag == 0)) {
          Engine.setInt(1, Engine.getInt(1, node) + delta, node);
          if (Engine.getInt(1, node) >= 3000) {
            node.flag = 1;
            Engine.setInt(3, 0, node);
            Engine.setInt(2, 0, node);
          }
        } else {
          if ((Engine.getInt(0, node) != (2 + 5) && node.flag == 0)) {
            Engine.release((Node) node.fields[1]);
          } else {
            Engine.setInt(2, Engine.getInt(2, node) + delta, node);
            if (Engine.getInt(2, node) >= 3000) {
              Engine.finish(node);
            }
          }
        }
        break;

      case 178: {
        int dl = delta;
        if (((short[]) node.fields[8])[0] != 0) {
          int use = delta;
          if (dl > 500)
            use = 500;
          Node state = (Node) node.fields[14];
          if (canAdvanceTo(tick, use, (Node) node.fields[15])) {
            updateMuteState(true, node);
            if (hasChanged((Node) node.fields[15])) {
              boolean flag = false;
              Engine.setVisible(flag, (Node) node.fields[18]);
              Engine.close((Node) node.fields[13]);
            }
            Engine.stop((Node) node.fields[11]);
          } else {
            updateNode(tick, use, (Node) node.fields[11]);
            if (Engine.needsPopup(node)) {
              Node p = new Node(node, (byte) 0, 105);
              node.fields[17] = p;
              Engine.attach((Node) node.fields[17], node);
              node.mode = 1;
              applyDefault((byte) 4);
              Engine.start(node);
            }
            int lev = Engine.getInt(0, (Node) node.fields[15]);
            boolean flag = lev > 0;
            if ((flag == false && node.mode != 0) || Engine.getStats(state).flag != 0) {
              if (Engine.getStats(state).flag != 0) {
                Engine.restart((Node) node.fields[11]);
                node.mode = 1;
                Engine.getStats(state).flag = 0;
              }
              updateMuteState(false, node);
              if (isReady((Node) node.fields[13])) {
                Engine.resume((Node) node.fields[11]);
              }
            }
            Node st = Engine.getStats(state);
            int old = Engine.getInt(2, st);
            if (advanceTick(use, (Node) state.fields[2])) {
              Node st2 = Engine.getStats(state);
              if (Engine.getInt(2, st2) != old) {
                node.mode = 0;
              }
              Engine.restart((Node) node.fields[11]);
            }
            if (updateTimers(use,
                Engine.getTile(Engine.getModel((Node) node.fields[14])))) {
              Engine.setPlaying(false, node);
            }
            Engine.updateBasic(node);
          }
        }
        break;
      }

      default:
        break;
    }
  }

}
