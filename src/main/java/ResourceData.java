import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ResourceData {

    public static LruCache cacheLarge = new LruCache(64);
    public static LruCache cacheSmall = new LruCache(32);
    public static LruCache cacheMedium = new LruCache(64);
    public static Vector pendingRequests = new Vector();
    public byte[] tileIndices;
    public byte[] paletteIndices;
    public byte[] colorData;
    public byte[] maskData;
    public byte[] flipData;
    public byte[] alphaData;
    public byte[] extraData;
    public byte version;
    public short[] shortData;
    public String resourceBase;

    public static void ensureLoaded(int id) {
        if (loadAndCache("/mo/", id % 100, cacheSmall) == null) {
            addUniqueEntry(pendingRequests, id % 100, 1);
        }
    }

    public static void collectIds(ResourceData data, Vector requests, int type) {
        for (int i = 0; i < data.tileIndices.length; i++) {
            if ((type != 0 || SpriteRenderer.smallImageCache.get(new Integer(data.tileIndices[i] & 0xFF)) == null)
                    && (type != 2 || Actors.imageCache.get(new Integer(data.tileIndices[i] & 0xFF)) == null)) {
                addUniqueEntry(requests, data.tileIndices[i] & 0xFF, type);
            }
        }
    }

    public static void addUniqueEntry(Vector requests, int id, int type) {
        boolean bool = false;

        // 检查是否已存在
        for (int i = 0; i < requests.size(); i++) {
            int[] entry = (int[]) requests.elementAt(i);
            if (entry[0] == id && entry[1] == type) {
                bool = true;
                break;
            }
        }

        // 如果不存在，则添加
        if (!bool) {
            requests.addElement(new int[]{id, type});
        }
    }

    public static ResourceData loadAndCache(String base, int index, LruCache cache) {
        ResourceData data;
        Object obj;
        if ((obj = cache.get(new Integer(index))) != null) {
            return (ResourceData) obj;
        }
        if (cache.containsKey(new Integer(index))) {
            return null;
        }
        data = new ResourceData();
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(GameDraw.openResource(base + index + ".bin"));
            data.resourceBase = base;
            data.readFrom(dis);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception ignored) {
            }
        }
        cache.put(new Integer(index), data);
        return data;
    }

    public void readFrom(DataInputStream dis) {
        try {
            version = dis.readByte();
            byte len1 = dis.readByte();
            colorData = new byte[len1];
            for (int k = 0; k < len1; k++) {
                colorData[k] = dis.readByte();
            }
            len1 = dis.readByte();
            tileIndices = new byte[len1];
            for (int k = 0; k < len1; k++) {
                tileIndices[k] = dis.readByte();
            }
            len1 = dis.readByte();
            paletteIndices = new byte[len1];
            for (int k = 0; k < len1; k++) {
                paletteIndices[k] = dis.readByte();
            }
            int len = dis.readShort();
            maskData = new byte[len];
            for (int k = 0; k < len; k++) {
                maskData[k] = dis.readByte();
            }
            len1 = dis.readByte();
            flipData = new byte[len1];
            for (int k = 0; k < len1; k++) {
                flipData[k] = dis.readByte();
            }
            len1 = dis.readByte();
            alphaData = new byte[len1];
            for (int k = 0; k < len1; k++) {
                alphaData[k] = dis.readByte();
            }
            len = dis.readShort();
            extraData = new byte[len];
            for (int k = 0; k < len; k++) {
                extraData[k] = dis.readByte();
            }
            len = dis.readShort();
            shortData = new short[len];
            for (int k = 0; k < len; k++) {
                shortData[k] = (short) dis.readByte();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
