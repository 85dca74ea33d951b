/*
 * Loads binary descriptor tables from bundled .bin files and keeps them in LRU caches keyed by
 * index. Ids that are still to be fetched are collected as {id, type} pairs in request vectors.
 * loadAndCache reads a file once per cache, and readFrom fills the byte and short tables in a
 * fixed order. ensureLoaded and collectIds record what is missing, without duplicates, through
 * addUniqueEntry.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ResourceData {

    public static LruCache cacheLarge = new LruCache(64);
    public static LruCache cacheSmall = new LruCache(32);
    public static LruCache cacheMedium = new LruCache(64);
    public static Vector pendingRequests = new Vector();
    public byte[] imageIds;
    public byte[] clipCounts;
    public byte[] actionImageCounts;
    public byte[] clipRecords;
    public byte[] sequenceCounts;
    public byte[] frameCounts;
    public byte[] partCounts;
    public byte actionCount;
    public short[] partRecords;
    public String resourceBase;

    /**
     * Only id modulo 100 is used: id 1234 loads /mo/34.bin into cacheSmall, and on failure adds
     * {34, 1} to pendingRequests.
     */
    public static void ensureLoaded(int id) {
        if (loadAndCache("/mo/", id % 100, cacheSmall) == null) {
            addUniqueEntry(pendingRequests, id % 100, 1);
        }
    }

    public static void collectIds(ResourceData data, Vector requests, int type) {
        for (int i = 0; i < data.imageIds.length; i++) {
            // Image ids are read as unsigned bytes. Type 0 skips ids already in the small image
            // cache, type 2 skips those in the actor image cache, and any other type adds every
            // id.
            if ((type != 0 || SpriteRenderer.smallImageCache.get(new Integer(data.imageIds[i] & 0xFF)) == null)
                    && (type != 2 || Actors.imageCache.get(new Integer(data.imageIds[i] & 0xFF)) == null)) {
                addUniqueEntry(requests, data.imageIds[i] & 0xFF, type);
            }
        }
    }

    /**
     * A linear scan, so a pair already present is never added twice.
     */
    public static void addUniqueEntry(Vector requests, int id, int type) {
        boolean found = false;

        // 检查是否已存在
        for (int i = 0; i < requests.size(); i++) {
            int[] entry = (int[]) requests.elementAt(i);
            if (entry[0] == id && entry[1] == type) {
                found = true;
                break;
            }
        }

        // 如果不存在，则添加
        if (!found) {
            requests.addElement(new int[]{id, type});
        }
    }

    public static ResourceData loadAndCache(String base, int index, LruCache cache) {
        ResourceData data;
        Object obj;
        if ((obj = cache.get(new Integer(index))) != null) {
            return (ResourceData) obj;
        }
        // A key present with no value makes this return null without opening the file.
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

    /**
     * The byte-counted tables come first, then the short-counted clip records, two more
     * byte-counted tables and the short-counted part tables. Byte counts are signed, so those
     * tables hold at most 127 entries.
     */
    public void readFrom(DataInputStream dis) {
        try {
            actionCount = dis.readByte();
            byte count = dis.readByte();
            actionImageCounts = new byte[count];
            for (int k = 0; k < count; k++) {
                actionImageCounts[k] = dis.readByte();
            }
            count = dis.readByte();
            imageIds = new byte[count];
            for (int k = 0; k < count; k++) {
                imageIds[k] = dis.readByte();
            }
            count = dis.readByte();
            clipCounts = new byte[count];
            for (int k = 0; k < count; k++) {
                clipCounts[k] = dis.readByte();
            }
            int len = dis.readShort();
            clipRecords = new byte[len];
            for (int k = 0; k < len; k++) {
                clipRecords[k] = dis.readByte();
            }
            count = dis.readByte();
            sequenceCounts = new byte[count];
            for (int k = 0; k < count; k++) {
                sequenceCounts[k] = dis.readByte();
            }
            count = dis.readByte();
            frameCounts = new byte[count];
            for (int k = 0; k < count; k++) {
                frameCounts[k] = dis.readByte();
            }
            len = dis.readShort();
            partCounts = new byte[len];
            for (int k = 0; k < len; k++) {
                partCounts[k] = dis.readByte();
            }
            len = dis.readShort();
            partRecords = new short[len];
            for (int k = 0; k < len; k++) {
                // Each part record is one signed byte widened to a short.
                partRecords[k] = (short) dis.readByte();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
