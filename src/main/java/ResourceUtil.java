import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A pack is a classpath folder; entry n of pack "/2" is the resource "/2/n". Only one pack and
 * one sought entry are open at a time, which is all the loaders need.
 */
final class ResourceUtil {
    private static String pack;
    private static DataInputStream entry;
    private static final Random rng = new Random();

    static void openPack(String path) {
        pack = path;
    }

    static void closePack() {
        if (entry != null) {
            try {
                entry.close();
            } catch (IOException ignored) {
            }
            entry = null;
        }
        pack = null;
    }

    private static InputStream open(int n) {
        return ResourceUtil.class.getResourceAsStream(pack + "/" + n);
    }

    // A missing entry gives null: optional entries (sounds) are tested that way.
    static byte[] readEntry(int n) {
        InputStream in = open(n);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int len;
        try {
            while ((len = in.read(chunk)) > 0) {
                out.write(chunk, 0, len);
            }
            in.close();
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    // closePack closes the entry opened here.
    static void seekEntry(int n) {
        entry = new DataInputStream(open(n));
    }

    static short readShort() throws IOException {
        return entry.readShort();
    }

    /**
     * The save is one record (id 1) in the store `name`. Reading a store or record that does not
     * exist yet leaves the buffer zero and sets newGameFlag, which the title takes as the first
     * start.
     */
    static void accessRecord(String name, byte[] buffer, boolean write) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, write);
            try {
                if (!write) {
                    store.getRecord(1, buffer, 0);
                } else if (store.getNumRecords() == 0) {
                    store.addRecord(buffer, 0, buffer.length);
                } else {
                    store.setRecord(1, buffer, 0, buffer.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            if (!write) {
                GameCanvas.newGameFlag = true;
            }
        }
    }

    static byte readByte(byte[] b, int off) {
        return b[off];
    }

    static void writeByte(byte[] b, int off, int value) {
        b[off] = (byte) value;
    }

    static int readInt(byte[] b, int off) {
        return b[off] << 24 | (b[off + 1] & 255) << 16 | (b[off + 2] & 255) << 8 | b[off + 3] & 255;
    }

    static void writeInt(byte[] b, int off, int value) {
        for (int i = 0; i < 4; ++i) {
            b[off + i] = (byte) (value >> 24 - 8 * i);
        }
    }

    static boolean isFlagSet(byte[] bits, int n) {
        return (bits[n >> 3] & 1 << (n & 7)) != 0;
    }

    static void setFlag(byte[] bits, int n, boolean on) {
        if (on) {
            bits[n >> 3] |= 1 << (n & 7);
        } else {
            bits[n >> 3] &= ~(1 << (n & 7));
        }
    }

    // Boxes are x0, y0, x1, y1; touching edges count, so a box that only meets a region triggers it.
    static boolean intersects(short[] a, short[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    // Both ends are included: random(29, 36) picks one of the eight loading tips.
    static int random(int lo, int hi) {
        return lo + rng.nextInt(hi - lo + 1);
    }

    static void collectGarbage() {
        System.gc();
    }

    static void log(String s) {
        System.out.println(s);
    }
}
