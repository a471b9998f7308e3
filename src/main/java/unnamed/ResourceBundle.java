package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the bundled resources by their index into GameAssets.resourcePaths.
 */
public final class ResourceBundle implements ResourceLoader {

    /**
     * Returns null when the resource does not exist.
     */
    public InputStream openStream(int index) {
        // An index outside GameAssets.resourcePaths throws ArrayIndexOutOfBoundsException from
        // getPath; it does not give null.
        return getClass().getResourceAsStream(getPath(index));
    }

    /**
     * Returns the whole resource, or null when it does not exist or cannot be read.
     */
    public byte[] load(int index) {
        InputStream in = openStream(index);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int read;
            // A read may fill only part of the chunk, so only the count it returns is copied. -1
            // marks the end of the stream.
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns null when the image does not exist or cannot be decoded.
     */
    public static Image loadImage(int index) {
        try {
            return Image.createImage(getPath(index));
        } catch (IOException e) {
            return null;
        }
    }

    public static String getPath(int index) {
        return GameAssets.resourcePaths[index];
    }

    /**
     * Returns the resource's text, read as UTF-8, or null when it does not exist.
     */
    public String getString(int index) {
        byte[] data = load(index);
        if (data == null) {
            return null;
        }
        try {
            // UnsupportedEncodingException is an IOException, which is why the catch sits here.
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
