import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * A resource pack, kept as a folder of the same name among the jar's resources: entry "/x.str" of
 * pack "/co.pak" is the resource "/co.pak/x.str". A missing pack acts as an empty pack.
 */
public class ResourceLoader {
    private final String packName;

    /**
     * The flag is true at every call site and changes nothing here.
     */
    public ResourceLoader(String packName, boolean flag) {
        this.packName = packName;
    }

    /**
     * Returns the whole entry, or null when it is missing or cannot be read.
     */
    public byte[] loadBytes(String name) {
        InputStream in = ResourceLoader.class.getResourceAsStream(packName + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns null when the entry is missing.
     */
    public Image loadImage(String name) {
        byte[] data = loadBytes(name);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    /**
     * Decodes the entry as UTF-8; a missing entry gives "", so a script built from it is empty.
     */
    public String readText(String name) {
        byte[] data = loadBytes(name);
        try {
            return data == null ? "" : new String(data, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Returns 0 when the entry is present and -1 when it is not.
     */
    public int indexOf(String name) {
        return loadBytes(name) == null ? -1 : 0;
    }
}
