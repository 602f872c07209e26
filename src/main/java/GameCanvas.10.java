import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  private static int[] modeSetIndex = new int[5];

  private static int menuBgWidth;

  private short[] gameIcons;

  private int currentState;

  private int tickCount;

  private int selectedIndex;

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

  private int[] unlockFlags;

  private int phase;

  private byte[] ammoCounts;

  private boolean[] activeFlags2;

  private int[][] entities;

  private static int fontSpacing;

  private static int columnCount;

  private static int defaultValue;

  private int currentIndex;

  private int[] enemyHealth;

  private boolean finished = false;

  private short storedShort;

  private Vector collectedIds = new Vector();

  private int bestScore = 0;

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
        updateClock(0);
        statusText = dis.readUTF();
        soundOn = dis.readBoolean();
        distance = dis.readInt();
        enemyCount = dis.readInt();
        scoreTotal = dis.readInt();
        ammo2 = dis.readInt();

        for (int i = 0; i < entryCounters.length; i++) {
          for (int n = 0; n < 2; n++)
            entryCounters[i][n] = dis.readInt();
        }

        bestTime3 = Math.max(tickCount - 3000, bestTime3);

        for (int i = 0; i < unlockFlags.length; i++) {
          unlockFlags[i] = dis.readByte();
        }

        for (int i = 0; i < actionDefs.length; i++) {
          actionLevels[i] = dis.readByte();
        }

        phase = dis.readByte();
        dis.readFully(ammoCounts);

        for (int i = 0; i < activeFlags2.length; i++) {
          activeFlags2[i] = dis.readBoolean();
        }

        for (int i = 0; i < entities.length; i++) {
          entities[i][5] = dis.readByte();
          entities[i][6] = dis.readInt();
          entities[i][7] = dis.readInt();
          entities[i][8] = dis.readByte();
          entities[i][9] = dis.readInt();
          entities[i][10] = dis.readByte();
        }

        for (int i = 0; i < enemyHealth.length; i++) {
          enemyHealth[i] = dis.readInt();
        }

        collectedIds = new Vector();
        short num = dis.readShort();

        for (int i = 0; i < num; i++) {
          collectedIds.addElement(new Integer(dis.readInt()));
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
      dos.writeUTF(statusText);
      dos.writeBoolean(soundOn);
      dos.writeInt(distance);
      dos.writeInt(enemyCount);
      dos.writeInt(scoreTotal);
      dos.writeInt(ammo2);

      for (int i = 0; i < entryCounters.length; i++) {
        for (int n = 0; n < 2; n++)
          dos.writeInt(entryCounters[i][n]);
      }

      for (int i = 0; i < unlockFlags.length; i++) {
        dos.writeByte(unlockFlags[i]);
      }

      for (int i = 0; i < actionDefs.length; i++) {
        dos.writeByte(actionLevels[i]);
      }

      dos.writeByte(phase);
      dos.write(ammoCounts);

      for (int i = 0; i < activeFlags2.length; i++) {
        dos.writeBoolean(activeFlags2[i]);
      }

      for (int i = 0; i < entities.length; i++) {
        dos.writeByte(entities[i][5]);
        dos.writeInt(entities[i][6]);
        dos.writeInt(entities[i][7]);
        dos.writeByte(entities[i][8]);
        dos.writeInt(entities[i][9]);
        dos.writeByte(entities[i][10]);
      }

      for (int i = 0; i < enemyHealth.length; i++) {
        dos.writeInt(enemyHealth[i]);
      }

      dos.writeShort((short) collectedIds.size());

      for (int i = 0; i < collectedIds.size(); i++) {
        dos.writeInt(((Integer) collectedIds.elementAt(i)).intValue());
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

      // The store is recreated so the save is always record 1
      try {
        RecordStore.deleteRecordStore(rsName);
      } catch (Exception e) {
      }

      recordStore = RecordStore.openRecordStore(rsName, true);
      recordStore.addRecord(bytes, 0, bytes.length);
      recordStore.closeRecordStore();
    } catch (Exception e) {
    }
  }

  // Throws any throwable without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
