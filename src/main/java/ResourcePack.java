import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A pack of named entries shipped on the class path: the pack "/co.pak" is the folder co.pak, and
 * its entry "/load1.png" the file co.pak/load1.png. Each pack is its own name space. A missing pack
 * or entry gives null (or -1 from indexOf), never an exception.
 */
public class ResourcePack {

    String packName;

    public ResourcePack(String packName, boolean cached) {
        this.packName = packName;
    }

    /** The entry's bytes, or null when the pack has no such entry. */
    public byte[] readBytes(String name) {
        InputStream in = getClass().getResourceAsStream(packName + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The entry decoded as an image, or null when it is absent or no image. */
    public Image loadImage(String name) {
        byte[] data = readBytes(name);
        if (data == null) {
            return null;
        }
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** The entry as UTF-8 text without a leading byte order mark, or null when it is absent. */
    public String readText(String name) {
        byte[] data = readBytes(name);
        if (data == null) {
            return null;
        }
        try {
            String text = new String(data, "UTF-8");
            return text.length() > 0 && text.charAt(0) == '\uFEFF' ? text.substring(1) : text;
        } catch (Exception e) {
            return null;
        }
    }

    /** 0 when the pack holds the entry, -1 when it does not. */
    public int indexOf(String name) {
        InputStream in = getClass().getResourceAsStream(packName + name);
        if (in == null) {
            return -1;
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        return 0;
    }
}
