package kd.bos.cache.bigkey;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 between strings and bytes; null stays null.
 */
public class ByteCoder {

    public static byte[] encode(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    public static String decode(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
