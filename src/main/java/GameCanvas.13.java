import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas
    implements Drawable, Runnable, Layout {
  // Formats n with a thousands separator chosen by the language index n2
  private static String formatNumber(final int n, final int n2) {
    final String separator = " ";
    if (n < 1000) {
      return (new StringBuffer()).append("").append(n).toString();
    }
    String s = "";
    switch (n2) {
      case 0:
      case 7:
      case 8:
      case 9:
        s = ",";
        break;
      case 1:
      case 3:
      case 5:
        s = ".";
        break;
      case 2:
      case 4:
      case 6:
      case 10:
        if (n >= 10000) {
          s = separator;
        }
        break;
      case 11:
      case 14:
        if (n >= 10000) {
          s = ".";
        }
        break;
      case 12:
      case 13:
        s = separator;
        break;
      default:
        return (new StringBuffer()).append("").append(n).toString();
    }
    String string = "";
    int n3 = (n % 1000 < 0) ? (-(n % 1000)) : (n % 1000);
    int n4 = n / 1000;
    while (n3 != 0 || n4 != 0) {
      if (n3 < 10) {
        string = (new StringBuffer()).append("00").append((n3 < 0) ? (-n3) : n3).append(string).toString();
      } else if (n3 < 100) {
        string = (new StringBuffer()).append("0").append((n3 < 0) ? (-n3) : n3).append(string).toString();
      } else {
        string = (new StringBuffer()).append((n3 < 0) ? (-n3) : n3).append(string).toString();
      }
      n3 = n4 % 1000;
      if ((n4 /= 1000) != 0) {
        string = (new StringBuffer()).append(s).append(string).toString();
        continue;
      }
      if (n3 != 0) {
        string = (new StringBuffer()).append(n3).append(s).append(string).toString();
        n3 = 0;
      }
    }
    return string;
  }

  private static void closeStore() {
    if (recordStore == null) {
      return;
    }
    try {
      recordStore.closeRecordStore();
    }
    catch (RecordStoreException ex) {}
    recordStore = null;
  }

  private static void openStore(final String s) throws RecordStoreException {
    recordStore = RecordStore.openRecordStore(s, true);
  }

  private static byte[] readRecord(final String s) {
    byte[] record = null;
    try {
      openStore(s);
      if (recordStore.getNumRecords() > 0) {
        // Record index is 1 based
        record = recordStore.getRecord(1);
      }
    }
    catch (RecordStoreException recordStoreException) {
      record = null;
    }
    closeStore();
    return record;
  }

  private static void writeRecord(final String s, final byte[] array) {
    final int length = array.length;
    byte[] array2 = array;
    final String s2 = s;
    try {
      openStore(s2);
      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, array2, 0, length);
      } else {
        recordStore.addRecord(array2, 0, length);
      }
    } catch (RecordStoreException ex) {
    }
    closeStore();
  }

  public static void setLayoutKey(final int layoutKey) {
    if (layoutKey != GameCanvas.layoutKey || GameCanvas.pixels == null) {
      GameCanvas.layoutKey = layoutKey;
      if (GameCanvas.pixels == null) {
        GameCanvas.pixels = new int[0];
      }
    }
  }

  public static void paintClipped(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
    final int clipX = graphics.getClipX();
    final int clipY = graphics.getClipY();
    final int clipWidth = graphics.getClipWidth();
    final int clipHeight = graphics.getClipHeight();
    final int clipX2 = (n > clipX) ? n : clipX;
    final int clipY2 = (n2 > clipY) ? n2 : clipY;
    final int n5 = ((n + n3 < clipX + clipWidth) ? (n + n3) : (clipX + clipWidth)) - clipX2;
    final int n6 = ((n2 + n4 < clipY + clipHeight) ? (n2 + n4) : (clipY + clipHeight)) - clipY2;
    if (n5 <= 0 || n6 <= 0) {
      return;
    }
    setClip(graphics, clipX2, clipY2, n5, n6);
    if (n5 * n6 < 0) {
      drawPixels(graphics, GameCanvas.pixels, 0, n5, clipX2, clipY2, n5, n6, true);
    } else {
      for (int i = clipX2, n7 = n5 + clipX2; i < n7; ++i) {
        for (int j = clipY2, n8 = n6 + clipY2; j < n8; ++j) {
          drawPixels(graphics, GameCanvas.pixels, 0, 0, i, j, 0, 0, true);
        }
      }
    }
    setClip(graphics, clipX, clipY, clipWidth, clipHeight);
  }

  public static void fillGradient(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
    final int n8 = n5 >> 16 & 0xFF;
    final int n9 = n5 >> 8 & 0xFF;
    final int n10 = n5 & 0xFF;
    final int n11 = n6 >> 16 & 0xFF;
    final int n12 = n6 >> 8 & 0xFF;
    final int n13 = n6 & 0xFF;
    final int n14 = n11 - n8;
    final int n15 = n12 - n9;
    final int n16 = n13 - n10;
    final int n17 = n + n3 - 1;
    final int n18 = n2 + n4 - 1;
    int n19 = n8 << 16; int n22 = n9 << 16; int n23 = n10 << 16;
    if (n7 == 4) {
      final int n24 = n17 - n;
      final int n25 = (n14 << 16) / n24;
      final int n26 = (n15 << 16) / n24;
      final int n27 = (n16 << 16) / n24;
      for (int i = n17; i >= n; --i) {
        setRgbColor(n19 >> 16, n22 >> 16, n23 >> 16);
        drawLine(i, n2, i, n18);
        n19 += n25;
        n22 += n26;
        n23 += n27;
      }
    } else if (n7 == 8) {
      final int n28 = n17 - n;
      final int n29 = (n14 << 16) / n28;
      final int n30 = (n15 << 16) / n28;
      final int n31 = (n16 << 16) / n28;
      for (int j = n; j <= n17; ++j) {
        setRgbColor(n19 >> 16, n22 >> 16, n23 >> 16);
        drawLine(j, n2, j, n18);
        n19 += n29;
        n22 += n30;
        n23 += n31;
      }
    } else if (n7 == 16) {
      final int n32 = n18 - n2;
      final int n33 = (n14 << 16) / n32;
      final int n34 = (n15 << 16) / n32;
      final int n35 = (n16 << 16) / n32;
      for (int k = n18; k >= n2; --k) {
        setRgbColor(n19 >> 16, n22 >> 16, n23 >> 16);
        drawLine(n, k, n17, k);
        n19 += n33;
        n22 += n34;
        n23 += n35;
      }
    } else if (n7 == 32) {
      final int n36 = n18 - n2;
      final int n37 = (n14 << 16) / n36;
      final int n38 = (n15 << 16) / n36;
      final int n39 = (n16 << 16) / n36;
      for (int n40 = n2; n40 <= n18; ++n40) {
        setRgbColor(n19 >> 16, n22 >> 16, n23 >> 16);
        drawLine(n, n40, n17, n40);
        n19 += n37;
        n22 += n38;
        n23 += n39;
      }
    }
  }

  protected final void pointerDragged(final int n, final int n2) {
  }

  protected final void pointerReleased(final int n, final int n2) {
  }

  protected final void pointerPressed(final int n, final int n2) {
  }


  private static MIDlet midlet;
  private static RecordStore recordStore;
  public static int frameCounter3;
  public static int frameCounter5;
  public static boolean cheatMem;

  private static Image bannerImage = null;
  private static int frameCounter2;
  private static int layoutKey;
  private static int[] pixels;

}
