package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Online helpers: the encodings ServerRequest puts on the wire, the device-bound check value of
 * the progress record, the session strings of the server's game config, and the social-network
 * hooks of the race result screen.
 *
 * No social-network account is ever linked: the sign-in service is not part of this build and
 * nothing hands CloudClient an account (ServerRequest's twitter_token request only reports to
 * the game's server, and the stand-in server refuses it). So isConnected() is always false and
 * every send() fails, which poll() reports as -1.
 */
public final class CloudClient {
    private static final String HEX_DIGITS = "0123456789ABCDEF";
    private static final String BASE64_DIGITS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /** Session id and key from the last game config; saved with the progress record. */
    private static String sessionId = "";
    private static String sessionKey = "";
    /** Outcome of the last send: -1 failed, 4 done, anything else pending. */
    private static int sendResult;

    public static void resetState() {
        sessionId = "";
        sessionKey = "";
    }

    /**
     * Reads in the order saveState writes: id first, then key.
     */
    public static void loadState(DataInputStream in) throws IOException {
        sessionId = in.readUTF();
        sessionKey = in.readUTF();
    }

    public static void saveState(DataOutputStream out) throws IOException {
        out.writeUTF(sessionId);
        out.writeUTF(sessionKey);
    }

    /** Section 9 of the settings upload carries the same state as the progress record. */
    public static void writeSyncState(DataOutputStream out) throws IOException {
        saveState(out);
    }

    public static void readSyncState(DataInputStream in) throws IOException {
        loadState(in);
    }

    /**
     * Neither value may be null: saveState's writeUTF throws NullPointerException on null.
     */
    public static void setSession(String id, String key) {
        sessionId = id;
        sessionKey = key;
    }

    /**
     * Percent-encodes text as UTF-8, keeping only the unreserved characters A-Z a-z 0-9 - _ . ~
     * as they are. Characters outside the BMP are not combined from their surrogate pairs.
     */
    public static String urlEncode(String text) {
        // The capacity covers a text of only escaped ASCII characters, three output characters
        // each; longer output makes the buffer grow.
        StringBuffer out = new StringBuffer(text.length() * 3);
        for (int i = 0; i < text.length(); i++) {
            // A surrogate half takes the three-byte branch on its own, so a character outside the
            // BMP comes out as six escapes.
            int c = text.charAt(i);
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                out.append((char) c);
            } else if (c < 0x80) {
                appendEscape(out, c);
            } else if (c < 0x800) {
                // Two UTF-8 bytes for 0x80..0x7FF, for example 0xE9 gives 0xC3 0xA9, so "%C3%A9".
                appendEscape(out, 0xC0 | c >> 6);
                appendEscape(out, 0x80 | c & 0x3F);
            } else {
                // Three UTF-8 bytes for 0x800..0xFFFF; c >> 12 is at most 0xF, so the lead byte
                // stays within 0xE0..0xEF.
                appendEscape(out, 0xE0 | c >> 12);
                appendEscape(out, 0x80 | c >> 6 & 0x3F);
                appendEscape(out, 0x80 | c & 0x3F);
            }
        }
        return out.toString();
    }

    private static void appendEscape(StringBuffer out, int b) {
        out.append('%');
        // b is below 0x100 in every call, so b >> 4 is a single hex digit; the digits come out
        // upper case.
        out.append(HEX_DIGITS.charAt(b >> 4));
        out.append(HEX_DIGITS.charAt(b & 0xF));
    }

    /** The POST body: key=value pairs joined by '&', both sides url-encoded. */
    public static String buildQuery(Hashtable params) {
        StringBuffer out = new StringBuffer();
        // A Hashtable enumerates its keys in no fixed order, so the pairs may come in any order.
        // Keys and values must be Strings or the casts throw ClassCastException.
        for (Enumeration keys = params.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            // '&' goes before every pair but the first; an empty table gives "".
            if (out.length() > 0) {
                out.append('&');
            }
            out.append(urlEncode(key));
            out.append('=');
            out.append(urlEncode((String) params.get(key)));
        }
        return out.toString();
    }

    /**
     * The check value that ServerRequest both XORs the progress record with and compares on
     * load: two 32-bit FNV-1a hashes, one over deviceId then data, one over data then deviceId,
     * as 8 bytes. A record therefore loads only on the device that wrote it.
     */
    public static byte[] cipherBytes(byte[] data, String deviceId) {
        // getBytes uses the platform's default encoding, so a non-ASCII device id gives the same
        // bytes only where that encoding is the same.
        byte[] id = deviceId.getBytes();
        // 0x811C9DC5 is the FNV offset basis. The second hash takes the same bytes in the other
        // order, so the two halves differ whenever data and id do not commute.
        int first = hash(hash(0x811C9DC5, id), data);
        int second = hash(hash(0x811C9DC5, data), id);
        // Each hash goes in big-endian order: bytes 0..3 hold first, 4..7 hold second.
        return new byte[] {
            (byte) (first >> 24), (byte) (first >> 16), (byte) (first >> 8), (byte) first,
            (byte) (second >> 24), (byte) (second >> 16), (byte) (second >> 8), (byte) second};
    }

    private static int hash(int h, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            // & binds before ^, so each byte is taken unsigned; the product with the FNV prime
            // wraps modulo 2^32.
            h = (h ^ bytes[i] & 0xFF) * 16777619;
        }
        return h;
    }

    /** The client_settings value: the settings bytes in base64 (standard alphabet, padded). */
    public static String encodeSettings(byte[] data) {
        // Every started group of three bytes gives four characters, for example 4 bytes give (6 /
        // 3) * 4 = 8.
        StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            // Bytes past the end count as zero in the 24 bits of the group.
            int bits = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                bits |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                bits |= data[i + 2] & 0xFF;
            }
            out.append(BASE64_DIGITS.charAt(bits >> 18));
            out.append(BASE64_DIGITS.charAt(bits >> 12 & 0x3F));
            // With one byte left the last two characters are '=', with two left only the last, for
            // example {0x4D} gives "TQ==".
            out.append(i + 1 < data.length ? BASE64_DIGITS.charAt(bits >> 6 & 0x3F) : '=');
            out.append(i + 2 < data.length ? BASE64_DIGITS.charAt(bits & 0x3F) : '=');
        }
        return out.toString();
    }

    /** Posts a message to the linked social-network account; with none linked it fails. */
    public static void send(String message) {
        // The result is set at once, so the next poll() returns -1.
        sendResult = -1;
    }

    /** Whether a social-network account is linked: never, see the class comment. */
    public static boolean isConnected() {
        return false;
    }

    public static int poll() {
        return sendResult;
    }
}
