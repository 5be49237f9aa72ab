/*
 * Loads the jar's resources from paths of the form /group/index and caches them in static arrays,
 * each filled on its first request. All readers go through readAll, which returns null when a
 * resource is missing or unreadable; each getter turns that into an empty value. Strings come from
 * a single text file that is split into 376 lines on the first request. Images and fonts are
 * handed to ScreenGraphics, and per-id flags record what is loaded so that prefetch and release
 * are not repeated. init reads the strings, then prefetches images 1 to 387 and fonts 1 to 6.
 */
import java.io.InputStream;

/**
 * Reads the jar's resource groups: 0 byte blobs, 1 strings, 2 images, 3 sounds, 4 font records,
 * 5 int tables. Bundle 1 of the pool holds every image and font.
 */
public final class ResourceLoader {
    private static String[] strings;
    /**
     * Ids must lie below these array sizes: blobs 0 to 88, tables 0 to 26, images below 388 and
     * fonts below 7.
     */
    private static byte[][] blobs = new byte[89][];
    private static int[][] tables = new int[27][];
    private static boolean[] imageLoaded = new boolean[388];
    private static boolean[] fontLoaded = new boolean[7];

    public static void init() {
        getString(0);
        for (int id = 1; id < 388; id++) {
            prefetch(2, id);
        }
        for (int id = 1; id < 7; id++) {
            prefetch(4, id);
        }
    }

    private static InputStream open(String path) {
        return ResourceLoader.class.getResourceAsStream(path);
    }

    /**
     * Returns an array of exactly the bytes read. A 1500-byte resource fills the 1024-byte buffer,
     * which doubles to 2048, and the read then ends at 1500.
     */
    private static byte[] readAll(String path) {
        InputStream in = open(path);
        if (in == null) {
            return null;
        }
        try {
            byte[] data = new byte[1024];
            int size = 0;
            int n;
            while ((n = in.read(data, size, data.length - size)) > 0) {
                size += n;
                // The buffer grows as soon as it is full, because a read asked for zero bytes
                // returns 0 and would end the loop early.
                if (size == data.length) {
                    byte[] grown = new byte[size << 1];
                    SystemUtil.copy(data, 0, grown, 0, size);
                    data = grown;
                }
            }
            in.close();
            byte[] result = new byte[size];
            SystemUtil.copy(data, 0, result, 0, size);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /** Line n of /1/strings.txt is string n; a missing line gives "". */
    public static String getString(int id) {
        // The file is split only once, on the first call, and the result serves every later id.
        if (strings == null) {
            String text = "";
            byte[] data = readAll("/1/strings.txt");
            if (data != null) {
                try {
                    text = new String(data, "UTF-8");
                } catch (Exception e) {
                    // If UTF-8 decoding fails, the platform's default charset is used instead.
                    text = new String(data);
                }
            }
            strings = new String[376];
            int start = 0;
            for (int i = 0; i < strings.length; i++) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                strings[i] = start < end ? text.substring(start, end) : "";
                // Clamping start makes every slot past the last line empty. For "a\nb", slot 0 is
                // "a" and slot 1 is "b"; start then stays at 3, so slot 2 and later get "".
                start = end + 1;
                if (start > text.length()) {
                    start = text.length();
                }
            }
        }
        // An id outside 0 to 375 gives "" instead of throwing.
        return id >= 0 && id < strings.length ? strings[id] : "";
    }

    public static int[] getInts(int id) {
        if (tables[id] == null) {
            // A missing file gives a non-null empty array, which is cached, so the file is not
            // looked up again.
            tables[id] = readIntArray(buildPath(5, id));
        }
        return tables[id];
    }

    public static byte[] getBytes(int id) {
        if (blobs[id] == null) {
            blobs[id] = readAll(buildPath(0, id));
            if (blobs[id] == null) {
                // A missing blob is cached as a zero-length array for the same reason.
                blobs[id] = new byte[0];
            }
        }
        return blobs[id];
    }

    public static String buildPath(int group, int index) {
        return "/" + group + "/" + index;
    }

    /** Whitespace or comma separated decimal ints, "0x" for hex; a missing file gives none. */
    public static int[] readIntArray(String path) {
        byte[] data = readAll(path);
        if (data == null) {
            return new int[0];
        }
        // n tokens need at least 2n-1 bytes, so data.length / 2 + 1 slots always suffice. For
        // "1,2,3", five bytes hold three values.
        int[] values = new int[data.length / 2 + 1];
        int count = 0;
        int pos = 0;
        while (pos < data.length) {
            char c = (char) data[pos];
            if (c == '-' || (c >= '0' && c <= '9')) {
                int start = pos;
                // A token runs up to a comma or any byte at or below a space; bytes that cannot
                // start a token are skipped one at a time.
                while (pos < data.length && data[pos] > ' ' && data[pos] != ',') {
                    pos++;
                }
                String token = new String(data, start, pos - start);
                boolean negative = token.startsWith("-");
                if (negative) {
                    token = token.substring(1);
                }
                // Parsing as a long lets hex up to 0xFFFFFFFF fit; the cast keeps the low 32 bits,
                // so 0xFFFFFFFF becomes -1.
                long value = token.startsWith("0x") ? Long.parseLong(token.substring(2), 16) : Long.parseLong(token);
                values[count++] = (int) (negative ? -value : value);
            } else {
                pos++;
            }
        }
        int[] result = new int[count];
        SystemUtil.copy(values, 0, result, 0, count);
        return result;
    }

    public static void prefetch(int group, int index) {
        if (group == 2) {
            if (!imageLoaded[index]) {
                InputStream in = open("/2/" + index + ".png");
                if (in != null) {
                    ScreenGraphics.loadImage(index, in);
                    // An image is marked loaded only when its PNG exists, so a missing one is
                    // looked up again on the next prefetch. A font is marked loaded without that
                    // check.
                    imageLoaded[index] = true;
                }
            }
        } else if (group == 4) {
            if (!fontLoaded[index]) {
                ScreenGraphics.loadFont(index);
                fontLoaded[index] = true;
            }
        } else if (group == 0) {
            getBytes(index);
        } else if (group == 1) {
            getString(index);
        } else if (group == 5) {
            getInts(index);
        }
    }

    /**
     * Strings are never released. A released blob or table is read again on its next get.
     */
    public static void release(int group, int index) {
        if (group == 2) {
            if (imageLoaded[index]) {
                ScreenGraphics.unloadImage(index);
                imageLoaded[index] = false;
            }
        } else if (group == 4) {
            if (fontLoaded[index]) {
                ScreenGraphics.unloadFont(index);
                fontLoaded[index] = false;
            }
        } else if (group == 0) {
            blobs[index] = null;
        } else if (group == 5) {
            tables[index] = null;
        }
    }

    public static boolean isValidGroup(int group) {
        return group == 2 || group == 4;
    }

    /** The next id after "after" that bundle "owner" holds in the group, or 0 at the end. */
    public static int nextIndex(int owner, int group, int after) {
        // Only bundle 1 holds ids, counting from 1. For images, "after" 0 gives 1, 386 gives 387
        // and 387 gives 0. Any group other than 2 uses the font count of 7.
        int size = group == 2 ? 388 : 7;
        if (owner == 1 && after + 1 < size) {
            return after + 1;
        }
        return 0;
    }
}
